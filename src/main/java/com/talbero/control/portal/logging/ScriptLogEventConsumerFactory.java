/*
 * Loads a log event consumer by running a script file and checking that the script's result
 * implements ILogEventConsumer. The main method loads a Groovy consumer from a fixed path, wraps
 * it in a LogEventEmitter and feeds it each log file named on the command line, one after another.
 */
package com.talbero.control.portal.logging;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.util.ScriptExecutor;
import com.talbero.framework.util.LogUtils;

import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Basic {@link ILogEventConsumer} factory for dynamic scripting languages supported through
 * the {@link ScriptExecutor} entry point.
 *
 * Use {@link #createLogEventConsumer} to build a consumer out of a script file and its language.
 *
 * @see ScriptExecutor
 * @see ArgoUtils#loadFileAsString
 */
public class ScriptLogEventConsumerFactory {

    /**
     * With no arguments the consumer is still loaded and closed, but no lines are emitted.
     */
    public static void main(@NotNull final String[] inArgs) throws Exception {
        String consumerFilename = "testdata/esb/logging/MuleJdbcTxDeadlockFinder.groovy";

        ScriptLogEventConsumerFactory slecf = new ScriptLogEventConsumerFactory();

        // Try-with-resources closes the consumer once, after all files, even if reading a file
        // throws an IOException.
        try(ILogEventConsumer logEventConsumer = slecf.createLogEventConsumer("groovy", consumerFilename)) {
            LogEventEmitter logEventEmitter = new LogEventEmitter(logEventConsumer);

            for (String logFileName : inArgs) {
                LogUtils.forceLogAtInfo(LOGGER, String.format("processing(%s)", logFileName));
                logEventEmitter.emitFromLogFile(logFileName);
            }
        }
    }

    @NotNull
    public ILogEventConsumer createLogEventConsumer(@NotNull final String inConsumerScriptLanguage,
            @NotNull final String inConsumerScriptFilename) throws ScriptException {
        LogUtils.forceLogAtInfo(LOGGER, String.format("loading %s log event consumer from(%s)",
                inConsumerScriptLanguage, inConsumerScriptFilename));
        // The whole script file is read into one string before execution.
        ScriptExecutor scriptExecutor = new ScriptExecutor(inConsumerScriptLanguage, ArgoUtils.loadFileAsString(inConsumerScriptFilename));
        Object scriptResult = scriptExecutor.executeScript();
        // Any other result, including null, fails here with an IllegalArgumentException naming the
        // file; the assert below adds nothing unless assertions are enabled.
        Preconditions.checkArgument(scriptResult instanceof ILogEventConsumer, "incompatible result from execution of(%s)", inConsumerScriptFilename);
        assert scriptResult instanceof ILogEventConsumer;
        return (ILogEventConsumer)scriptResult;
    }

    private static final Logger LOGGER = Logger.getLogger(ScriptLogEventConsumerFactory.class);
}
