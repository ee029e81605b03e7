/*
 * Wraps a script as a Guava Function. The constructor builds one ScriptExecutor from the script
 * text and language, and each apply call runs it with a single binding that holds the input. A
 * null binding name means "payload", and failures are logged and returned as null, so callers
 * cannot tell a failed run from a script that returned null.
 */
package com.talbero.control.util;

import com.google.common.base.Function;

import java.util.Collections;

import javax.script.ScriptException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>{@link ScriptFunction} implements {@link Function} by evaluating a script, passing the input as a script variable.
 * </p>
 */
public class ScriptFunction implements Function<Object, Object> {
    public ScriptFunction(@NotNull String inScript, @NotNull String inLanguage)
            throws ScriptException {
        _scriptExecutor = new ScriptExecutor(inLanguage, inScript);
    }

    public void setInputVariableName(@Nullable String inInputVariableName) {
        _inputVariableName = inInputVariableName;
    }

    @Nullable
    @Override
    public Object apply(@Nullable Object inPayload) {
        // The name is resolved on every call, so a setter call affects the next apply.
        String inputVariableName = (_inputVariableName == null ? DEFAULT_INPUT_VARIABLE_NAME
                                                               : _inputVariableName);
        try {
            // singletonMap accepts a null payload, so the variable is still bound, with a null
            // value.
            return _scriptExecutor.executeScript(Collections.singletonMap(inputVariableName, inPayload));
        } catch (ScriptException e) {
            // just log failure and return null
            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(e, "returning null"), e);
            return null;
        }
    }

    //
    // private statics
    //
    private static final Category LOGGER = Logger.getLogger(ScriptFunction.class);
    //
    // private constants
    //
    private static final String DEFAULT_INPUT_VARIABLE_NAME = "payload";
    //
    // private members
    //
    private final ScriptExecutor _scriptExecutor;
    /**
     * Not final and may be null; null selects the default name.
     */
    private String _inputVariableName;
}
