/*
 * Evaluates one gdb expression per call over an MI session. It returns gdb's printed value with
 * any leading parenthesised type removed. CRTLaunchDelegate uses it to find main's address.
 */
package com.fenvavio.debugmgr.mihelpers;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.cdt.debug.mi.core.command.Command;

/**
 * Evaluates expressions in gdb through -data-evaluate-expression.
 */
public class MIExpression
{
	private final MISession session;

	/**
	 * @param session the MI session to evaluate in
	 */
	public MIExpression(MISession session)
	{
		this.session = session;
	}

	/**
	 * Evaluates an expression. A leading pointer type, as in "(int (*)(void)) 0x1149 &lt;main&gt;",
	 * is left off, giving "0x1149 &lt;main&gt;".
	 *
	 * @param expression the gdb expression, for example "&amp;main"
	 * @return the value
	 * @throws MIException if gdb reports an error
	 */
	public String evaluateExpression(String expression) throws MIException
	{
		// The expression is put in a quoted string. Backslashes are escaped before quotes, so the
		// backslash added for a quote is not doubled. Example: a"b becomes "a\"b".
		String quoted = '"' + expression.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Command command = new Command("-data-evaluate-expression " + quoted) //$NON-NLS-1$
		{
		};
		session.postCommand(command);
		// A reply without a value field raises an MIException, just as gdb's own errors do.
		String value = command.getMIInfo().getMIOutput().getResultValue("value"); //$NON-NLS-1$
		if (value == null)
		{
			throw new MIException("No value for " + expression); //$NON-NLS-1$
		}
		if (value.startsWith("(")) //$NON-NLS-1$
		{
			int depth = 0;
			// Counts nesting to find the parenthesis that closes the first one. For "(int
			// (*)(void)) 0x1149 <main>" the depth goes 1,2,1,2,1,0, reaching 0 at the ')' before
			// the space, and the rest is trimmed to "0x1149 <main>". Unbalanced text falls through
			// and is returned whole.
			for (int i = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);
				depth += (c == '(') ? 1 : (c == ')') ? -1 : 0;
				if (depth == 0)
				{
					return value.substring(i + 1).trim();
				}
			}
		}
		return value;
	}
}
