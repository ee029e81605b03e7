package com.talbero.control.util;

import com.google.common.base.Supplier;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>{@link SqlcmdScriptTextProcessor} processes script lines according to the sqlcmd scripting language.
 * <br/>The public {@link #processScriptLine} entry point thus adds sqlcmd support
 * to base-class processing of SQL directives.
 * </p>
 */
@SuppressWarnings("WeakerAccess")
public class SqlcmdScriptTextProcessor extends ExtendedScriptTextProcessor<AbstractScriptTextProcessor> {
    public SqlcmdScriptTextProcessor(@Nullable String inScriptFolderVarname,
                                     @NotNull Map<String, Object> inOutScriptVars,
                                     @NotNull Supplier<AbstractScriptTextProcessor> inSqlScriptTextProcessorFactory,
                                     @NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inSqlScriptFileProcessor) {
        // The factory supplies the delegate processor for the base class. The factory itself is
        // kept so each nested script gets its own delegate.
        super(inSqlScriptTextProcessorFactory.get(), inOutScriptVars);
        _scriptFolderVarname = inScriptFolderVarname;
        _sqlScriptTextProcessorFactory = inSqlScriptTextProcessorFactory;
        _sqlScriptFileProcessor = inSqlScriptFileProcessor;

        // Registers the annotated command and placeholder handlers on this instance. It runs last,
        // after all fields are assigned.
        processAnnotations(this);
    }

    /**
     * <p>
     * Unsets (undefines) a scripting variable.
     * </p>
     * <p>
     * Example:
     * </p>
     * <p>
     * {@code :setvar VarName}
     * </p>
     *
     * @param inName name of the variable to undefine
     * @return result of handling the variable removal statement, always true
     * @see #unsetVar
     */
    @ExtendedCommand(syntax = ":setvar\\s+([^\\s]+)\\s*$")
    public boolean processUnsetvarCommand(@NotNull String inName) {
        // Matches only when nothing but whitespace follows the name, so ":setvar Name" undefines
        // rather than setting an empty value.
        LogUtils.forceLogAtInfo(LOGGER, String.format("unsetvar(%s)", inName));
        unsetVar(inName);
        return true;
    }

    /**
     * <p>
     * Defines a scripting variable; the value is everything following the first whitespace after the name.
     * </p>
     * <p>
     * {@code :setvar Name Value}
     * </p>
     *
     * @param inName  name of the variable to set
     * @param inValue value of the variable to set
     * @return result of handling the variable definition statement, always true
     * @see #setVar
     */
    @ExtendedCommand(syntax = ":setvar\\s+([^\\s]+)\\s(.*)")
    public boolean processSetvarCommand(@NotNull String inName, @NotNull String inValue) {
        // The value is everything after the single whitespace following the name, so ":setvar A
        // x" stores " x" with its leading space.
        LogUtils.forceLogAtInfo(LOGGER, String.format("setvar(%s,%s)", inName, inValue));
        setVar(inName, inValue);
        return true;
    }

    /**
     * Substitutes a scripting variable placeholder of the format {@code $(VarName)}.
     * <p>The value is taken from the scripting variable if defined, else from the system property,
     * else from the environment variable; otherwise an empty string is returned.</p>
     *
     * @param inPlaceholderParameter variable name
     * @return value of the var name which is passed in parameter {@code inPlaceholderParameter}.
     * @see SubstitutionPlaceholder
     * @see #processUnsetvarCommand
     * @see #processSetvarCommand
     */
    @SubstitutionPlaceholder(syntax = "\\$\\((\\w*)\\)")
    @NotNull
    public String processVariableSubstitution(@NotNull String inPlaceholderParameter) {
        //
        // check scripting var if available, else check user and system environment vars next
        //
        Object sqlcmdVariableValue = getVar(inPlaceholderParameter);
        // A defined scripting variable wins even when its value is an empty string.
        if (sqlcmdVariableValue != null) {
            return String.valueOf(sqlcmdVariableValue);
        }
        // System.getProperty throws IllegalArgumentException for an empty key, and the \w* pattern
        // lets "$()" produce one.
        if (!inPlaceholderParameter.isEmpty()) {
            String userEnvironmentValue = System.getProperty(inPlaceholderParameter);
            if (userEnvironmentValue != null) {
                return userEnvironmentValue;
            }
        }
        String systemEnvironmentValue = System.getenv(inPlaceholderParameter);
        if (systemEnvironmentValue != null) {
            return systemEnvironmentValue;
        }
        // An unresolved placeholder becomes empty text rather than being left in the line.
        return "";
    }

    /**
     * <p>
     * Sets whether script execution exits on error ({@code exit}) or ignores the error ({@code ignore}).
     * </p>
     * <p>
     * {@code :on error exit} {@code :on error ignore}
     * </p>
     *
     * @param inErrorAction action to take, either {@code "exit"} or {@code "ignore"}
     * @return result of handling this statement, always {@code true}
     * @see #getContext
     */
    @ExtendedCommand(syntax = ":on\\s+error\\s(exit|ignore)\\s*;?")
    public boolean setOnErrorAction(@NotNull String inErrorAction) {
        // Only "exit" enables exit-on-error; the pattern allows just "exit" or "ignore", so
        // anything else means ignore.
        getContext().setExitOnError("exit".equals(inErrorAction));
        LogUtils.forceLogAtInfo(LOGGER, String.format("set exitOnError(%s)", getContext().isExitOnError()));
        return true;
    }

    /**
     * Reads and processes a nested sqlcmd script from the named file, starting with a copy of the current scripting variables.
     *
     * @param inNestedScriptFilename &lt;filename&gt;
     * @return result of handling this statement, always {@code true}
     * @throws IOException on failure to process {@code inNestedScriptFilename} into an {@link InputStream}
     */
    @ExtendedCommand(syntax = ":r\\s+(.*?)\\s*;?")
    public boolean executeNestedScript(@NotNull final String inNestedScriptFilename)
            throws IOException, ScriptExecutionException {
        // Resolved against the folder variable name, which may be null.
        String filePathString = getFilePathString(_scriptFolderVarname, inNestedScriptFilename);
        // The nested processor receives a copy of the variables, so :setvar in the child never
        // changes this script's variables. The resources close in reverse order: reader,
        // processor, stream.
        try (InputStream nestedScriptInputStream = ControlFileUtils.getFileInputStreamSupportingClasspath(filePathString);
             AbstractScriptTextProcessor scriptTextProcessor = new SqlcmdScriptTextProcessor(
                     _scriptFolderVarname,
                     new LinkedHashMap<>(getVars()),
                     _sqlScriptTextProcessorFactory,
                     _sqlScriptFileProcessor);
             Reader nestedScriptReader = new InputStreamReader(nestedScriptInputStream)) {
            // Any failure in the nested run propagates, so true is returned only after the child
            // script has finished.
            _sqlScriptFileProcessor.processScriptFile(nestedScriptReader, scriptTextProcessor);
        }
        return true;
    }

    @ExtendedCommand(syntax = ":exit\\s*;?")
    public boolean exit() {
        // Only the exit code is recorded; this method does not itself stop line processing.
        getContext().setExitCode(RC_EXIT_SUCCESS);
        LogUtils.forceLogAtInfo(LOGGER, "exiting");
        return true;
    }

    //
    // private statics
    //
    private static final Logger LOGGER = Logger.getLogger(SqlcmdScriptTextProcessor.class);
    //
    // private members
    //
    private final Supplier<AbstractScriptTextProcessor> _sqlScriptTextProcessorFactory;
    private final IScriptFileProcessor<AbstractScriptTextProcessor> _sqlScriptFileProcessor;
    @Nullable
    private final String _scriptFolderVarname;

}
