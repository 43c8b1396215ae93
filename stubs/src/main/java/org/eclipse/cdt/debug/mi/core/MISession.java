/*
 * Stand-in for CDT's org.eclipse.cdt.debug.mi.core.MISession: a gdb/MI session on a real gdb
 * (run with --interpreter=mi2), whose stub commands ("monitor ...") go to the simulated target.
 */
package org.eclipse.cdt.debug.mi.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.debug.mi.core.command.CLICommand;
import org.eclipse.cdt.debug.mi.core.command.Command;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.output.MIOutput;

import trueview.stubs.target.SimulatedTarget;

/**
 * A gdb/MI session. Commands are sent one at a time as "token operation"; a reader thread collects
 * the console stream records (~) of the command and completes it with its result record (^). The
 * session's console shows gdb's console text that belongs to no command, and in verbose mode the
 * commands sent and every record received.
 */
public class MISession {

	private static final long TIMEOUT_SECONDS = 10;
	private static final String MONITOR = "monitor ";

	private final Process gdb;
	private final Writer gdbInput;
	private final CommandFactory factory;
	private final SimulatedTarget target;
	private final ConsoleStream console = new ConsoleStream();
	private final Process sessionProcess = new SessionProcess();
	private final CompletableFuture<Void> prompt = new CompletableFuture<Void>();
	private final Object sending = new Object();
	private volatile boolean verbose = false;
	// the command waiting for its result (guarded by this)
	private int nextToken = 1;
	private String pendingToken = null;
	private StringBuilder pendingConsole = null;
	private CompletableFuture<MIOutput> pendingResult = null;

	/**
	 * Starts gdb and waits for its first prompt.
	 *
	 * @param gdbCommandLine gdb's command line, such as
	 *            <code>gdb --interpreter=mi2 -nx -q program</code>
	 * @param factory the session's command factory
	 * @param target the simulated target that answers stub commands
	 * @throws MIException if gdb does not start
	 */
	public MISession(String[] gdbCommandLine, CommandFactory factory, SimulatedTarget target) throws MIException {
		this.factory = factory;
		this.target = target;
		try {
			gdb = new ProcessBuilder(gdbCommandLine).redirectErrorStream(true).start();
		}
		catch (IOException e) {
			throw new MIException("Cannot start gdb: " + e.getMessage());
		}
		gdbInput = new OutputStreamWriter(gdb.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(this::readRecords, "gdb MI reader");
		reader.setDaemon(true);
		reader.start();
		try {
			prompt.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		}
		catch (Exception e) {
			terminate();
			throw new MIException("gdb did not start: " + e);
		}
	}

	/**
	 * @return the session's command factory
	 */
	public CommandFactory getCommandFactory() {
		return factory;
	}

	/**
	 * @return the simulated target that answers stub commands
	 */
	public SimulatedTarget getSimulatedTarget() {
		return target;
	}

	/**
	 * @return true if the console echoes the commands and records
	 */
	public boolean isVerboseModeEnabled() {
		return verbose;
	}

	/**
	 * @param on true to echo the commands and records to the console
	 */
	public void enableVerboseMode(boolean on) {
		verbose = on;
	}

	/**
	 * @return a view of gdb's process: its input stream is the session's console text, and
	 *         destroy() ends gdb
	 */
	public Process getSessionProcess() {
		return sessionProcess;
	}

	/**
	 * Sends a command and waits for its result, which the command then holds. A console command
	 * "monitor ..." is answered by the simulated target's stub, as gdb would pass it on.
	 *
	 * @param command the command
	 * @throws MIException if gdb has exited or does not answer in time
	 */
	public void postCommand(Command command) throws MIException {
		// Callers are serialized here, with only one command in flight at a time. CDT's MISession
		// hands commands to a transmit thread, so several can be pending at once.
		synchronized (sending) {
			if (!gdb.isAlive()) {
				throw new MIException("gdb has exited");
			}
			if (command instanceof CLICommand cli && cli.getConsoleCommand().startsWith(MONITOR)) {
				String reply = target.command(cli.getConsoleCommand().substring(MONITOR.length()));
				if (verbose) {
					console.append(cli.getConsoleCommand() + '\n' + reply + (reply.endsWith("\n") ? "" : "\n"));
				}
				command.setMIOutput(new MIOutput("^done", reply));
				return;
			}
			CompletableFuture<MIOutput> result = new CompletableFuture<MIOutput>();
			String line;
			synchronized (this) {
				pendingToken = Integer.toString(nextToken++);
				pendingConsole = new StringBuilder();
				pendingResult = result;
				line = pendingToken + command.getOperation();
			}
			if (verbose) {
				console.append(line + '\n');
			}
			try {
				gdbInput.write(line + '\n');
				gdbInput.flush();
				command.setMIOutput(result.get(TIMEOUT_SECONDS, TimeUnit.SECONDS));
			}
			catch (ExecutionException e) {
				throw new MIException(e.getCause().getMessage());
			}
			catch (Exception e) {
				throw new MIException("No answer from gdb to " + command.getOperation() + ": " + e);
			}
			finally {
				synchronized (this) {
					pendingResult = null;
				}
			}
		}
	}

	/**
	 * Ends gdb: asks it to exit, and destroys it if it does not.
	 */
	public void terminate() {
		try {
			gdbInput.write("-gdb-exit\n");
			gdbInput.flush();
			if (gdb.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				return;
			}
		}
		catch (IOException | InterruptedException e) {
			console.append("gdb: " + e + '\n');
		}
		gdb.destroy();
	}

	private void readRecords() {
		try (BufferedReader records = new BufferedReader(new InputStreamReader(gdb.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = records.readLine(); line != null; line = records.readLine()) {
				handleRecord(line);
			}
		}
		catch (IOException e) {
			console.append("gdb: " + e + '\n');
		}
		MIException exited = new MIException("gdb has exited");
		synchronized (this) {
			if (pendingResult != null) {
				pendingResult.completeExceptionally(exited);
			}
		}
		prompt.completeExceptionally(exited);
		console.end();
	}

	/**
	 * Async exec and notify records (* and =) are only echoed in verbose mode here and never
	 * become events. CDT's MISession turns out-of-band records into MI events for its observers.
	 */
	private synchronized void handleRecord(String line) {
		if (verbose) {
			console.append(line + '\n');
		}
		int start = 0;
		while (start < line.length() && Character.isDigit(line.charAt(start))) {
			start++;
		}
		String token = line.substring(0, start);
		String record = line.substring(start);
		char kind = record.isEmpty() ? '\0' : record.charAt(0);
		boolean stream = kind == '~' || kind == '@' || kind == '&';
		if (record.startsWith("(gdb)")) {
			prompt.complete(null);
		}
		else if (kind == '^' && pendingResult != null && token.equals(pendingToken)) {
			pendingResult.complete(new MIOutput(record, pendingConsole.toString()));
			pendingResult = null;
		}
		else if (kind == '~' && pendingResult != null) {
			pendingConsole.append(MIOutput.decode(record.substring(1)));
		}
		else if (stream && pendingResult == null && !verbose) {
			console.append(MIOutput.decode(record.substring(1)));
		}
		else if ("^*=~@&".indexOf(kind) < 0 && !verbose) {
			// not an MI record: gdb's error output
			console.append(line + '\n');
		}
	}

	/** Text for the console: read() blocks until text arrives, and ends when gdb has exited. */
	private static final class ConsoleStream extends InputStream {

		private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();
		private byte[] chunk = new byte[0];
		private int pos = 0;

		void append(String text) {
			if (!text.isEmpty()) {
				chunks.add(text.getBytes(StandardCharsets.UTF_8));
			}
		}

		void end() {
			chunks.add(new byte[0]);
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return (read(one, 0, 1) < 0) ? -1 : (one[0] & 0xFF);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (length == 0) {
				return 0;
			}
			if (pos == chunk.length) {
				try {
					chunk = chunks.take();
				}
				catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				pos = 0;
				if (chunk.length == 0) {
					// the end: left in place for later reads
					chunks.add(chunk);
					return -1;
				}
			}
			int count = Math.min(length, chunk.length - pos);
			System.arraycopy(chunk, pos, buffer, offset, count);
			pos += count;
			return count;
		}
	}

	/** gdb's process as the launch sees it: its output is the session's console text. */
	private final class SessionProcess extends Process {

		@Override
		public OutputStream getOutputStream() {
			return OutputStream.nullOutputStream();
		}

		@Override
		public InputStream getInputStream() {
			return console;
		}

		@Override
		public InputStream getErrorStream() {
			return InputStream.nullInputStream();
		}

		@Override
		public int waitFor() throws InterruptedException {
			return gdb.waitFor();
		}

		@Override
		public int exitValue() {
			return gdb.exitValue();
		}

		@Override
		public void destroy() {
			terminate();
		}

		@Override
		public long pid() {
			return gdb.pid();
		}
	}
}
