package com.talbero.control.util;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown when execution of some script fails for an unspecified reason.
 * 
 */
public class ScriptExecutionException extends Exception {

	public ScriptExecutionException(@NotNull String inMessage) {
		super(inMessage);
	}

	public ScriptExecutionException(@NotNull String inMessage, @NotNull Throwable inThrowable) {
		super(inMessage, inThrowable);
	}

	/**
	 * A fixed serial version keeps serialized instances readable after recompiling this class.
	 */
	private static final long serialVersionUID = 7424460943222837757L;
}
