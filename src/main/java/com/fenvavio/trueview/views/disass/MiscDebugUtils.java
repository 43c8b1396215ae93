/*
 * Runs GDB/MI disassembly and address lookups for one launch and turns the results into display
 * text and address breakpoints. The constructor finds the launch's GDB process and takes its MI
 * session, command factory and an expression evaluator; later calls all post commands through that
 * session. Address strings are decoded as numbers or, failing that, evaluated in GDB as the
 * address of a symbol. Mixed-mode results become a source-text line followed by its instruction
 * lines, with source text read from files found through the launch's source locator.
 */
package com.fenvavio.trueview.views.disass;

import com.fenvavio.debugmgr.mihelpers.MIExpression;
import com.fenvavio.trueview.Activator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.debug.core.CDIDebugModel;
import org.eclipse.cdt.debug.core.sourcelookup.ICSourceLocator;
import org.eclipse.cdt.debug.internal.core.model.CDebugTarget;
import org.eclipse.cdt.debug.mi.core.GDBProcess;
import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.CommandFactory;
import org.eclipse.cdt.debug.mi.core.command.MIDataDisassemble;
import org.eclipse.cdt.debug.mi.core.output.MIAsm;
import org.eclipse.cdt.debug.mi.core.output.MIDataDisassembleInfo;
import org.eclipse.cdt.debug.mi.core.output.MISrcAsm;
import org.eclipse.cdt.utils.Addr32Factory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;

public class MiscDebugUtils {
	public final static String SPACE = " ";
	/**
	 * Wrapped around a symbol name so GDB evaluates the symbol's address rather than its value.
	 */
	private final static String ADDRESS_OF_FORMAT = "&%s";
	MIExpression miExpression;
	MISession miSession;
	CommandFactory cmdFactory;
	ILaunch launch;
	ISourceLocator locator;

	/**
	 * Source position of an address; fileName, file and lineNumber stay unset when no source block
	 * names a file.
	 */
	public class AddressInfo {
		public String fileName;
		public File file;
		public long address;
		public int lineNumber;
	}

	public MiscDebugUtils(ILaunch launch) throws Exception{
		this.launch = launch;

		this.locator = launch.getSourceLocator();
		GDBProcess gdb = getGdbProcess(launch);
		if (gdb != null) {
			miSession = gdb.getTarget().getMISession();
			cmdFactory = miSession.getCommandFactory();
			miExpression = new MIExpression(miSession);
			return;
		}

		// Reached only when the launch has no GDB process child.
		throw new Exception("Cannot locate debug session");
	}

	/**
	 * Convert an address to the info about the address
	 *
	 * @param startString
	 * The string to look for
	 * @return
	 * The address info; the source fields stay unset if no source is found
	 * @throws Exception
	 */
	public AddressInfo addressToInfo(String startString) throws Exception {
		AddressInfo info = new AddressInfo();
		info.address = stringToAddress(startString);
		try {
			// Disassembles ten bytes from the address in mixed mode and takes the first source
			// block that names a file.
			MIDataDisassembleInfo middi = getMIDataDisassembleInfo(info.address, 10, true);
			for (MISrcAsm srcAsmItem : middi.getMISrcAsms()) {
				String fileName = srcAsmItem.getFile();
				if (fileName != null) {
					info.fileName = fileName;
					info.file = locateFile(locator, fileName);
					info.lineNumber = srcAsmItem.getLine();
					break;
				}
			}
		} catch (MIException e) {
			Activator.getDefault().reportException(e);
		} catch (Exception e) {
			Activator.getDefault().trace(e);
		}
		return info;
	}

	/**
	 * Errors are reported or traced rather than thrown, so a failure yields an empty or partial
	 * list; source blocks come before plain instruction lines.
	 */
	private ArrayList<String> disassemble(long start, long len, boolean mixed){

		ArrayList<String> lines = new ArrayList<String>();
		try {
			MIDataDisassembleInfo middi = getMIDataDisassembleInfo(start, len, mixed);

			lines.addAll( formatSrcAsm( middi.getMISrcAsms() ) );
			lines.addAll( formatMIAsm( middi.getMIAsms() ) );
		} catch (MIException e) {
			Activator.getDefault().reportException(e);
		} catch (Exception e) {
			Activator.getDefault().trace(e);
		}
		return lines;
	}

	/**
	 * Disassemble a block of memory
	 *
	 * @param startString
	 *            The address to start disassembly
	 * @param lenString
	 *            The number of locations to disassemble
	 * @param mixed
	 *            Generate mixed source/assembly info
	 * @return
	 *         The disassembly text
	 * @throws Exception
	 */
	public ArrayList<String> disassemble(String startString, String lenString, boolean mixed) throws Exception{
		long start = stringToAddress(startString);
		long len;
		// A blank length defaults to 16; otherwise it is decoded like an address, so "0x10" also
		// means 16.
		if (lenString.trim().length() == 0)
			len = 16;
		else
			len = stringToAddress(lenString);
		return disassemble(start, len, mixed);
	}

	/**
	 * Evaluate an expression using {@link MIExpression}
	 *
	 * @param expression
	 * @return
	 * @throws MIException
	 */
	private String evaluateExpression(String expression) throws MIException {
		return miExpression.evaluateExpression(expression);
	}

	private String formatMIAsm(MIAsm miasm) {
		String address = miasm.getAddress();
		String args = miasm.getArgs();
		String opcode = miasm.getOpcode();
		String function = miasm.getFunction();
		long offset = miasm.getOffset();
		// Produces address, function and offset, a tab, then opcode and arguments, e.g. "0x1000
		// <main+4>:\tmov eax, 1".
		return String.format("%3$s <%1$s+%2$d>:\t%4$s %5$s",
				function, offset, address, opcode, args);
	}

	private ArrayList<String> formatMIAsm(MIAsm[] miasm) {
		ArrayList<String> lines = new ArrayList<String>(miasm.length);
		for (int j = 0; j < miasm.length; j++) {
			lines.add( formatMIAsm( miasm[j] ) );
		}
		return lines;
	}

	private ArrayList<String> formatSrcAsm(MISrcAsm srcAsm) {
		ArrayList<String> lines = new ArrayList<String>();

		String fileName = srcAsm.getFile();
		int lineNumber = srcAsm.getLine();
		String text = getSourceLine(locator, fileName, lineNumber);
		// An unreadable or out-of-range source line is shown as an empty line before its
		// instructions.
		if ( text == null ) { text = ""; }

		// The line carries only the source text; file and line number are passed but not placed in
		// it.
		String srcLine = String.format("%3$s",
				srcAsm.getFile(), srcAsm.getLine(), text);
		lines.add( srcLine );
		lines.addAll( formatMIAsm( srcAsm.getMIAsms() ) );

		return lines;
	}

	private ArrayList<String> formatSrcAsm(MISrcAsm[] srcAsm) {
		ArrayList<String> lines = new ArrayList<String>();

		for (int j = 0; j < srcAsm.length; j++) {
			lines.addAll( formatSrcAsm( srcAsm[j] ) );
		}
		return lines;
	}

	/**
	 * Returns the first workspace file whose location matches the path, or the workspace root when
	 * there is no match or no name.
	 */
	private IResource getAddressBreakpointResource(String fileName) {
		if (fileName != null) {
			IPath path = new Path(fileName);
			if (path.isValidPath(fileName)) {
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(path.toFile().toURI());
				if (files.length > 0) {
					return files[0];
				}
			}
		}
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	private CDebugTarget getDebugTarget() {
		IDebugTarget[] targets = launch.getDebugTargets();
		for (IDebugTarget debugTarget : targets) {
			if (debugTarget instanceof CDebugTarget) {
				return (CDebugTarget) debugTarget;
			}
		}
		return null;
	}

	private GDBProcess getGdbProcess(ILaunch launch) {
		GDBProcess gdbProcess = null;
		Object[] launchKids = launch.getChildren();
		for (int i = 0; i < launchKids.length; i++) {
			if (launchKids[i] instanceof GDBProcess) {
				gdbProcess = (GDBProcess) launchKids[i];
				break;
			}
		}
		return gdbProcess;
	}

	/**
	 * Get the result of an data disassemble command
	 *
	 * @param start
	 * @param len
	 * @param mixed
	 * @return
	 * @throws Exception
	 */
	private MIDataDisassembleInfo getMIDataDisassembleInfo(long start, long len,
			boolean mixed) throws Exception {

		// The range runs from start to start + len, both in hex; start 0x1000 with len 16 asks for
		// 0x1000 to 0x1010.
		MIDataDisassemble midd = cmdFactory.createMIDataDisassemble("0x"
				+ Long.toHexString(start), "0x"
				+ Long.toHexString(start + len), mixed);
		// The info is read right after posting, so it relies on postCommand waiting for GDB's
		// reply.
		miSession.postCommand(midd);
		return midd.getMIDataDisassembleInfo();
	}

	private String getSourceLine(ISourceLocator locator, String fileName,
			int lineNumber) {
		LineNumberReader reader = null;
		String text = null;

		File file = locateFile(locator, fileName);

		if (file != null) {
			try {
				reader = new LineNumberReader(new FileReader(file));
			} catch (FileNotFoundException e) {
			}
		}

		if (reader != null) {
			boolean failed = false;
			while (reader.getLineNumber() + 1 < lineNumber) {
				try {
					if (reader.readLine() == null) {
						// A file shorter than the requested line yields null text.
						failed = true;
						break;
					}
				} catch (IOException e) {
				}
			}
			if (!failed && reader.getLineNumber() + 1 == lineNumber) {
				try {
					text = reader.readLine();
				} catch (IOException e) {
				}
			}
		} else {
			// A file that cannot be found or opened yields a message naming the file and line
			// instead of source text.
			text = String.format("Unable to open source file %s (line %d)",
					fileName, lineNumber);
		}

		return text;
	}

	private File locateFile(ISourceLocator locator, String fileName) {
		Object element = null;
		File file = null;

		if (locator instanceof ISourceLookupDirector) {
			element = ((ISourceLookupDirector)locator).getSourceElement(fileName);
		}

		// When the locator is both kinds, this lookup overrides the director's result.
		if (locator instanceof ICSourceLocator) {
			element = ((ICSourceLocator)locator).findSourceElement(fileName);
		}

		// Workspace files and translation units give filesystem locations; other storage gives its
		// full path.
		if (element instanceof IFile) {
			file = ((IFile)element).getLocation().toFile();
		} else if (element instanceof ITranslationUnit) {
			file = ((ITranslationUnit)element).getLocation().toFile();
		}
		else if (element instanceof IStorage) {
			file = ((IStorage)element).getFullPath().toFile();
		}
		return file;
	}

	/**
	 * Returns the first space-separated field, so a result such as "0x400560 <main>" yields
	 * "0x400560"; null input gives null.
	 */
	private String parseNumberFromInfo(String expression) {
		String addressField = null;
		if (expression != null) {
			String fields[] = expression.split(SPACE);
			addressField = fields[0];
		}
		return addressField;
	}

	/**
	 * Set an address breakpoint
	 *
	 * @param start
	 * @throws Exception
	 */
	public void setAddressBreakpoint(String start) throws Exception {
		// A fresh helper on the same launch resolves the address and its source file and line.
		AddressInfo info = new MiscDebugUtils(launch).addressToInfo(start);

		String module = getDebugTarget().getExecFile().getPath().toOSString();
		// Stays empty when the address has no located source file, which makes the resource the
		// workspace root.
		String sourceHandle = new String();
		if (info.file != null)
			sourceHandle = info.file.getAbsolutePath();

		IResource resource = getAddressBreakpointResource(sourceHandle);
		// The address is rebuilt from its hex text in radix 16 as a 32-bit address.
		IAddress address = new Addr32Factory().createAddress(Long
				.toHexString(info.address), 16);

		CDIDebugModel.createAddressBreakpoint(module, sourceHandle, resource,
				0, address, true, 0, "", true);
	}

	/**
	 * This function either looks up the address of a function, or converts a
	 * string to a long
	 *
	 * @param symbol
	 * @return
	 * @throws Exception
	 */
	private long stringToAddress(String symbol) throws Exception{
		long address = 0;
		try {
			try {
				// Long.decode accepts decimal, "0x" hex and leading-zero octal, so "0x400" and
				// "1024" both give 1024.
				address = Long.decode(symbol);
			} catch (NumberFormatException e) {
				String result = evaluateExpression(String.format(
						ADDRESS_OF_FORMAT, symbol));
				String field = parseNumberFromInfo(result);
				try {
					// If the evaluated text's first field is not a number, the address stays 0.
					address = Long.decode(field);
				} catch (NumberFormatException ee) {
				}
			}
		} catch (MIException e) {
			// Any MI failure during evaluation is reported as the symbol not being found.
			throw new Exception(String.format("Function '%s' not found", symbol));
		}
		return address;
	}

}
