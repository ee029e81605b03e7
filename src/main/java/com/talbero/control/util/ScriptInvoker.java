package com.talbero.control.util;

import java.util.Collections;
import java.util.Map;

import javax.script.ScriptException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>{@link ScriptInvoker} provides a simple facade for evaluating a script in a named script language.
 * </p>
 * <p>Static method {@link #invokeScript} evaluates a script, optionally with a map of bindings.
 * </p>
 * <p>Static method {@link #invokeScriptWithArguments} additionally passes a varargs array of String arguments.
 * </p>
 */
public final class ScriptInvoker {
    /**
     * Delegates to {@link #invokeScriptWithArguments(String, String, Map, String...)}
     *
     * @param inScriptLanguage language of the script to evaluate
     * @param inScriptText script text to evaluate
     * @return result of script evaluation; implementation-specific
     * @throws ScriptException if script evaluation fails
     */
    @Nullable
    public static Object invokeScript(@NotNull String inScriptLanguage, @NotNull String inScriptText)
            throws ScriptException {
        // An empty map means the script runs with no bindings and, through the next overload, with
        // no string arguments.
        return invokeScript(inScriptLanguage, inScriptText, Collections.<String, Object>emptyMap());
    }

    /**
     * Delegates to {@link #invokeScriptWithArguments(String, String, Map, String...)}
     *
     * @param inScriptLanguage language of the script to evaluate
     * @param inScriptText script text to evaluate
     * @param inScriptProperties a map of bindings to be passed to the script
     * @return result of script evaluation; implementation-specific
     * @throws ScriptException if script evaluation fails
     */
    @Nullable
    public static Object invokeScript(@NotNull String inScriptLanguage, @NotNull String inScriptText, @NotNull Map<String, Object> inScriptProperties)
            throws ScriptException {
        // Calling the varargs method with no trailing arguments passes an empty String array, not
        // null.
        return invokeScriptWithArguments(inScriptLanguage, inScriptText, inScriptProperties);
    }

    /**
     * Evaluate a script via a {@link ScriptEvaluator} for the given language, passing a varargs array of String arguments.
     *
     * @param inScriptLanguage language of the script to evaluate
     * @param inScriptText script text to evaluate
     * @param inScriptProperties a map of bindings to be passed to the script
     * @param inScriptArguments optional string arguments (equivalent to command-line arguments)
     * @return result of script evaluation; implementation-specific
     * @throws ScriptException if script evaluation fails
     */
    @Nullable
    public static Object invokeScriptWithArguments(@NotNull String inScriptLanguage, @NotNull String inScriptText,
                                                   @NotNull Map<String, Object> inScriptProperties, @NotNull String... inScriptArguments)
            throws ScriptException {
        // A fresh ScriptEvaluator is created on every call, so this facade keeps no state between
        // invocations and each call pays the setup cost.
        ScriptEvaluator scriptEvaluator = new ScriptEvaluator(inScriptLanguage);
        // ScriptException is not caught here; it propagates to the caller, unlike in
        // ScriptFunction.apply.
        return scriptEvaluator.executeScript(inScriptText, inScriptProperties, inScriptArguments);
    }
}
