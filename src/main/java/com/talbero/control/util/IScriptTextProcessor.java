package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;

/**
 * Takes script text piece by piece and executes what has been submitted.
 */
public interface IScriptTextProcessor {

    /**
     * Submits a piece of script text.
     *
     * @param inScript the script text
     */
    void submitScriptText(@NotNull String inScript);

    /**
     * Executes the script text submitted and still pending.
     */
    void execute();

    /**
     * @return {@code true} if submitted script text waits to be executed
     */
    boolean isPending();
}
