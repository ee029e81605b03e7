package com.talbero.control.util;

import com.google.common.base.Preconditions;
import com.talbero.control.database.IScriptTextProcessorFactory;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DistributionFolderBuilderFactory implements IScriptTextProcessorFactory<AbstractScriptTextProcessor>
{
	@Override
	@NotNull
	public AbstractScriptTextProcessor createScriptTextProcessor(@NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inScriptFileProcessor
			,
																@NotNull Map<String, Object> inOutScriptVars, @Nullable String inScriptsDirVarname)
			throws ScriptExecutionException
	{
		// The scripts-directory variable is checked only when a name is given. A missing value
		// throws IllegalArgumentException, not ScriptExecutionException.
		if (inScriptsDirVarname != null)
			Preconditions.checkArgument(inOutScriptVars.get(inScriptsDirVarname) != null, "no value provided for scripts directory variable(%s)", inScriptsDirVarname);

		// This context is passed only to getPassthruScriptTextProcessor; the builder itself is
		// created without it.
		AbstractScriptTextProcessor.Context context = new AbstractScriptTextProcessor.Context();
		context.setEchoOn(true);

		// Distribution folder build scripts always exit on error.
		context.setExitOnError(true);

		// With the default null passthru, lines that are neither commands nor conditionals have no
		// passthru processor to receive them.
		DistFolderBuilder distFolderBuilder = new DistFolderBuilder(inOutScriptVars, getPassthruScriptTextProcessor(inScriptFileProcessor, inOutScriptVars, inScriptsDirVarname, context), inScriptFileProcessor);

		// Wrapping the builder lets scripts place .if constructs around any command.
		return new IfThenElseScriptTextProcessor(distFolderBuilder);
	}


	/**
	 * Derived implementations can override this method to provide auxiliary AbstractScriptTextProcessor instances.
	 * The default implementation always returns null.
	 *
	 * @param inSqlScriptFileProcessor
	 *          a script file processor to be used if a script file can be processed by another processor
	 * @param inOutScriptVars
	 *          script variables
	 * @param inScriptsDirVarname
	 *          the script directory name variable to use when setting the current script filename variable value before forwarding a script statement to the passthru processor
	 * @param inContext
	 *          a context object for the use of the factory method when deciding whether to apply a context to the returned AbstractScriptTextProcessor
	 * @return AbstractScriptTextProcessor, possibly decorated, which will receive any undecorated script lines nested within an <br/>
	 *         .if .endif construct and which is the lowest level in a chain of AbstractScriptTextProcessor instances that eventually arrives at a final LineWriterScriptTextProcessor instance
	 * @throws com.talbero.control.util.ScriptExecutionException
	 *          thrown in the event of an anticipated script-related
	 *          problem
	 */
	@Nullable
	protected AbstractScriptTextProcessor getPassthruScriptTextProcessor(@NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inSqlScriptFileProcessor
			,
																		@NotNull Map<String, Object> inOutScriptVars, @Nullable String inScriptsDirVarname
			, @NotNull AbstractScriptTextProcessor.Context inContext) throws ScriptExecutionException
	{
		// There is no passthru by default; subclasses override this to route non-command lines
		// elsewhere.
		return null;
	}
}
