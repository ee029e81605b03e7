package com.talbero.control.database;

import com.talbero.control.util.IScriptFileProcessor;
import com.talbero.control.util.IScriptTextProcessor;
import com.talbero.control.util.ScriptExecutionException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the text processor that receives the lines of a script.
 */
public interface IScriptTextProcessorFactory<T extends IScriptTextProcessor> {

    /**
     * @param inScriptFileProcessor the processor of the script files the script may include
     * @param inOutScriptVars       the script variables
     * @param inScriptsDirVarname   the name of the variable holding the scripts directory; or null
     * @return a new text processor
     */
    @NotNull
    T createScriptTextProcessor(@NotNull IScriptFileProcessor<T> inScriptFileProcessor,
                                @NotNull Map<String, Object> inOutScriptVars,
                                @Nullable String inScriptsDirVarname) throws ScriptExecutionException;
}
