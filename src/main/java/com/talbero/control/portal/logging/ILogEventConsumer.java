package com.talbero.control.portal.logging;

/**
 * TODO
 */
public interface ILogEventConsumer {
}
