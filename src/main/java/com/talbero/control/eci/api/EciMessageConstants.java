package com.talbero.control.eci.api;

/**
 * Base of the interfaces holding the names of the fields and messages that an adapter exchanges with its
 * equipment control system.
 */
public interface EciMessageConstants {
}
