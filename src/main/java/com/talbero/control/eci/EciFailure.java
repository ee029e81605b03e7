package com.talbero.control.eci;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.PropertyKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps an integration error to be reported back to the caller.
 */

public class EciFailure extends BizFailure
{

	@SuppressWarnings({"ConstantConditions"})
	@NotNull
	public static EciFailure wrap(@NotNull final Throwable inCause)
	{
		// Uses the generic processing-error key with no parameters; the cause carries the detail.
		return new EciFailure(ControlPropertyKeys.ECI_PROCESSING_ERROR, inCause);
	}


	@NotNull
	public static EciFailure createFailure(@NotNull final PropertyKey inKey,
										   @Nullable final Throwable inCause,
										   @NotNull final Object... inParms)
	{
		return new EciFailure(inKey, inCause, inParms);
	}

	/**
	 * Convenience to report a simple message
	 * @param inFailureMessage the message to report
	 */
	@NotNull
	public static EciFailure createFailure(@NotNull final String inFailureMessage, @Nullable final Throwable inCause)
	{
		// The text is passed as the only parameter of the generic processing-error key.
		return new EciFailure(ControlPropertyKeys.ECI_PROCESSING_ERROR, inCause, inFailureMessage);
	}

	@NotNull
	public static EciFailure createFailure(@NotNull final String inFailureMessage)
	{
		return new EciFailure(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, inFailureMessage);
	}

	@Override
	@NotNull
	public String getLocalizedMessage()
	{
		// In detached mode the raw message is returned, so no i18n lookup is attempted.
		if (_isDetachedMode)
		{
			//if detached, mock context might be un-initialized
			//destroy context might be in process, so that i18n class cannot work
			return getMessage();
		}
		else
		{
			return super.getLocalizedMessage();
		}
	}

	public static void setDetachedMode(boolean inDetachedFlag)
	{
		_isDetachedMode = inDetachedFlag;
	}

	private EciFailure(@NotNull final PropertyKey inPropertyKey,
					   @Nullable final Throwable inCause,
					   @NotNull Object... inParms)
	{
		super(inPropertyKey, inCause, inParms);
	}

	/**
	 * One flag for the whole class, not per instance. Changing it alters getLocalizedMessage for
	 * every EciFailure, including ones already thrown.
	 */
	private static boolean _isDetachedMode;

}
