package com.talbero.control.util;

import java.io.IOException;
import java.io.Reader;

import org.jetbrains.annotations.NotNull;

/**
 * Reads a script and hands its text to a script text processor.
 *
 * @param <P> the type of the script text processor
 */
public interface IScriptFileProcessor<P extends IScriptTextProcessor> {

    /**
     * Processes the whole script.
     *
     * @param inScriptReader the reader of the script
     * @param inScriptTextProcessor the processor the script text is submitted to
     * @throws IOException when the script cannot be read
     * @throws ScriptExecutionException when the script fails
     */
    void processScriptFile(@NotNull Reader inScriptReader, @NotNull P inScriptTextProcessor)
        throws IOException, ScriptExecutionException;
}
