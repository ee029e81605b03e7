package com.talbero.control.util;

import com.google.common.base.Supplier;
import com.talbero.framework.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>{@code SqlplusScriptTextProcessor} processes script lines according to the SQL*Plus scripting language.
 * <br/>The public {@code processScriptLine} entry point thus adds SQL*Plus support
 * to base-class processing of SQL directives.
 * </p>
 */
public class SqlplusScriptTextProcessor extends ExtendedScriptTextProcessor<AbstractScriptTextProcessor> {
    /**
     * Constructor.
     *
     * @param inScriptFolderVarname script folder variable name
     * @param inOutScriptVars script variables (will be modified in place)
     * @param inSqlScriptTextProcessorFactory factory to create SQL script text processors
     * @param inSqlScriptFileProcessor SQL script file processor
     */
    public SqlplusScriptTextProcessor(@Nullable String inScriptFolderVarname,
                                      @NotNull Map<String, Object> inOutScriptVars,
                                      @NotNull Supplier<AbstractScriptTextProcessor> inSqlScriptTextProcessorFactory,
                                      @NotNull IScriptFileProcessor<AbstractScriptTextProcessor> inSqlScriptFileProcessor) {
        // Same structure as the sqlcmd processor: the factory gives the base-class delegate and is
        // kept for nested runs.
        super(inSqlScriptTextProcessorFactory.get(), inOutScriptVars);
        _scriptFolderVarname = inScriptFolderVarname;
        _sqlScriptFileProcessor = inSqlScriptFileProcessor;
        _sqlScriptTextProcessorFactory = inSqlScriptTextProcessorFactory;

        // Runs after the fields are set so the registered handlers see a fully built instance.
        processAnnotations(this);
    }

    /**
     * Performs variable substitution with placeholder value from script var, empty string if var is not defined.
     *
     * @param inPlaceholderPrefix  either "&amp;&amp;" or '&amp;'
     * @param inPlaceholderParameter parameter for processing the & or &&, e.g., variable name
     * @return substituted value in place of the placeholder; empty string if substitution yields null value
     */
    @SubstitutionPlaceholder(syntax = "(&|&&)([\\w]+)")
    public String processAmpersandSubstitution(@NotNull String inPlaceholderPrefix, @NotNull String inPlaceholderParameter) {
        // "&&" is handled exactly like "&". The value is only read, never defined here.
        if ("&&".equals(inPlaceholderPrefix)) {
            LOGGER.warn(String.format(S_NOT_SUPPORTED, DOUBLE_AMPERSAND));
        }
        Object subValue = getVar(inPlaceholderParameter);
        // The pattern needs one or more word characters, so the name is never empty. An undefined
        // variable substitutes as empty text.
        return (subValue == null ? "" : String.valueOf(subValue));
    }

    /**
     * Turns the display of commands on or off.
     * <pre>
     * SET ECHO OFF
     * </pre>
     *
     * @param inSetEchoKind {@code SET ECHO ON|OFF}
     * @return result of this statement; {@code false} if the kind is neither on nor off
     */
    @ExtendedCommand(syntax = "set\\s+echo\\s+(on|off)\\s*;?")
    public boolean setEcho(@NotNull String inSetEchoKind) {
        // Rejects any value that is not exactly "on" or "off", and leaves the echo setting
        // unchanged in that case.
        if (!SQLPLUSTOKEN_ON.equals(inSetEchoKind) && !SQLPLUSTOKEN_OFF.equals(inSetEchoKind)) {
            // theoretically not possible due to regex syntax
            return false;
        }

        getContext().setEchoOn(SQLPLUSTOKEN_ON.equals(inSetEchoKind));
        LogUtils.forceLogAtInfo(LOGGER, String.format("echo is now(%s)", (getContext().isEchoOn() ? SQLPLUSTOKEN_ON : SQLPLUSTOKEN_OFF)));
        return true;
    }

    /**
     * Accepts the server output switch but ignores it, logging a warning.
     * <pre>
     * SET SERVEROUTPUT ON
     * </pre>
     *
     * @param inSetServerOutputKind either {@code "on"} or {@code "off"} as pre-validated by regex match
     * @return result of this statement; {@code false} if the kind is neither on nor off
     */
    @ExtendedCommand(syntax = "set\\s+serveroutput\\s+(on|off)\\s*;?")
    static public boolean setServerOutput(@NotNull String inSetServerOutputKind) {
        // Static because it touches no context. The switch is accepted and validated but has no
        // effect beyond the warning.
        if (!SQLPLUSTOKEN_ON.equals(inSetServerOutputKind) && !SQLPLUSTOKEN_OFF.equals(inSetServerOutputKind)) {
            // theoretically not possible due to regex syntax
            return false;
        }

        LOGGER.warn(String.format(S_NOT_SUPPORTED, SERVEROUTPUT_DIRECTIVE));
        return true;
    }

    /**
     * Logs the script context's error(s).
     *
     * @return result of this statement, always {@code true}
     */
    @ExtendedCommand(syntax = "show\\s+errors?\\s*;?")
    public boolean showErrors() {
        // A null error string is reported as "No errors".
        String errors = getContext().getErrors();
        LogUtils.forceLogAtInfo(LOGGER, (errors == null ? "No errors" : String.format("errors(%s)", errors)));
        return true;
    }

    /**
     * <p>
     * &nbsp;&nbsp;{@code @<filename>[.ext] [arg...]} performs a nested ("child") run of the named
     * <br/>SQL*Plus script; {@code @@} is treated the same as {@code @}.
     * <br/>If the filename has no extension, ".sql" is appended.
     * <br/>The nested script starts with a copy of this script's variables, plus the arguments as variables "1", "2", ...
     * </p>
     *
     * @param inArgs String varargs of the capturing groups: prefix, script name and optional arguments
     * @return result of this statement, always {@code true}
     * @throws IOException on failure to process referent file into an {@link InputStream}
     */
    @ExtendedCommand(syntax = "(@@|@)([^\\s;]+)\\s*((?:.*[^\\s;])?)\\s*;?")
    public boolean executeNestedScript(@NotNull final String... inArgs)
            throws IOException, ScriptExecutionException {
        // The pattern has three groups. At least the prefix and the script name at index 1 are
        // required.
        if (inArgs.length<2) {
            throw new IllegalArgumentException(String.format("syntax error; received(%s)", Arrays.asList(inArgs)));
        }

        if ("@@".equals(inArgs[0])) {
            LOGGER.warn(String.format(S_NOT_SUPPORTED, DOUBLE_AT_SIGN_PREFIX_IGNORED));
        }

        // A fourth element would be an argument this method has no place for, so it is rejected
        // rather than dropped.
        if (inArgs.length > 3) {
            throw new UnsupportedOperationException(String.format(S_NOT_SUPPORTED, MORE_THAN_TWO_CAPTURING_GROUPS));
        }

        String scriptDescriptor = inArgs[1];
        // A dot anywhere in the descriptor counts as an extension. For example, "setup" becomes
        // "setup.sql" while "setup.txt" stays as is.
        int lastSeparator = scriptDescriptor.lastIndexOf('.');
        String scriptFilename = ((lastSeparator < 0) ? scriptDescriptor + SQLPLUS_SUFFIX_SQL : scriptDescriptor);

        // The child starts from a copy of this script's variables. The positional arguments
        // overwrite any "1", "2", ... entries in the copy only.
        Map<String,Object> argsMap = new LinkedHashMap<>(getVars());
        if (inArgs.length > 2) {
            int i = 1;
            // Numbering starts at 1. For example, "@load a b" gives "1"="a" and "2"="b", as split
            // by CmdlineTokens.
            for (String arg : new CmdlineTokens(inArgs[2])) {
                argsMap.put(String.valueOf(i++), arg);
            }
        }

        String filePathString = getFilePathString(_scriptFolderVarname, scriptFilename);
        // The child processor gets argsMap itself, which is already a private copy, and closes
        // before the stream.
        try (InputStream scriptInputStream = ControlFileUtils.getFileInputStreamSupportingClasspath(filePathString);
             AbstractScriptTextProcessor scriptTextProcessor = new SqlplusScriptTextProcessor(
                     _scriptFolderVarname,
                     argsMap,
                     _sqlScriptTextProcessorFactory,
                     _sqlScriptFileProcessor);
             Reader scriptReader = new InputStreamReader(scriptInputStream)) {
            _sqlScriptFileProcessor.processScriptFile(scriptReader, scriptTextProcessor);
        }
        return true;
    }

    @ExtendedCommand(syntax = "exit\\s*;?")
    public boolean exit() {
        // Only records a success exit code. Unlike the sqlcmd variant, nothing is logged.
        getContext().setExitCode(RC_EXIT_SUCCESS);
        return true;
    }

    /**
     * Returns false with no side effects if pending text exists and we are not at the start of a SQL*Plus command;
     * this helps distinguish between internal SQL*Plus commands
     * and SQL statements that reference SQL*Plus scripting variables.
     *
     * @param inCandidateSqlplusCmdText text to evaluate as a candidate internal command
     * @return {@code true} if evaluated as internal command and processed successfully, {@code false} otherwise
     */
    @Override
    protected boolean handledAsInternalCommand(@NotNull String inCandidateSqlplusCmdText) {
        // While statement text is pending, a line is part of that SQL statement. Returning false
        // keeps a line such as "exit" or "@x" from being taken as a command.
        if (isPending()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("not considering(%s) as candidate internal command because not at the start of a batch", inCandidateSqlplusCmdText));
            }
            return false;
        }
        return super.handledAsInternalCommand(inCandidateSqlplusCmdText);
    }

    //
    // private statics
    //
    private static final Logger LOGGER = Logger.getLogger(SqlplusScriptTextProcessor.class);
    //
    // private constants
    //
    private static final String SQLPLUSTOKEN_ON = "on";
    private static final String SQLPLUSTOKEN_OFF = "off";
    private static final String SQLPLUS_SUFFIX_SQL = ".sql";

    private static final String S_NOT_SUPPORTED = "unsupported: %s";
    private static final String DOUBLE_AMPERSAND = "double ampersand (&&) prefix; treated same as single ampersand";
    private static final String SERVEROUTPUT_DIRECTIVE = "'set serveroutput' directive; ignored";
    private static final String DOUBLE_AT_SIGN_PREFIX_IGNORED = "double 'at' sign (@@) prefix; treated same as single 'at' sign";
    private static final String MORE_THAN_TWO_CAPTURING_GROUPS = "more than two capturing groups";
    //
    // private members
    //
    private final IScriptFileProcessor<AbstractScriptTextProcessor> _sqlScriptFileProcessor;
    private final Supplier<AbstractScriptTextProcessor> _sqlScriptTextProcessorFactory;
    @Nullable
    private final String _scriptFolderVarname;
}
