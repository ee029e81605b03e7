package com.talbero.control.eci.api;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Converts dates between their N4 and ECI representations; the message type is passed as a hint.
 */
public interface IEciDateConverter {

    /**
     * Both directions take the message type, so the conversion may differ per message type.
     */
    Date getN4DateFromEciDate(@NotNull final String inMessageType, @NotNull final Date inEciDate);

    Date getEciDateFromN4Date(@NotNull final String inMessageType, @NotNull final Date inN4Date);
}
