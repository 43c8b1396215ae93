/*
 * Starts one simulated debug session and checks the state a fresh launch is in. It then does a
 * resume and suspend round trip, and after terminating it checks that the target and its
 * peripheral database are both gone.
 */
package com.fenvavio.trueview.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvavio.debugmgr.memory.ICRTMemoryBlockExtensionAddition;
import com.fenvavio.debugmgr.mi.CRTDebugManager;

import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.debug.core.model.IThread;
import org.junit.jupiter.api.Test;

/** J2: a debug session on the simulated target. */
class DebugSessionTest {

	@Test
	void launchStartsSuspendedTargetWithItsPeripheralDatabase() throws Exception {
		Session session = Session.start();
		try {
			assertTrue(session.target.isSuspended());
			IThread[] threads = session.target.getThreads();
			assertEquals(1, threads.length);
			assertNotNull(threads[0].getTopStackFrame());
			assertTrue(session.launch.getProcesses()[0] instanceof GDBProcess);
			assertNotNull(session.database());
			// The database that Session exposes is the same object the target returns as its
			// memory-block extension adapter, so code holding only the target reaches the same
			// database.
			assertSame(session.database(), session.target.getAdapter(ICRTMemoryBlockExtensionAddition.class));
			assertSame(session.target, CRTDebugManager.getDefault().getDebugTarget());

			session.target.resume();
			assertFalse(session.target.isSuspended());
			session.target.suspend();
			assertTrue(session.target.isSuspended());
		}
		finally {
			session.terminate();
		}
		// This runs after the finally block, so it holds only once terminate has run, and the
		// database is expected to be cleared along with the target.
		assertTrue(session.target.isTerminated());
		assertNull(session.database());
	}
}
