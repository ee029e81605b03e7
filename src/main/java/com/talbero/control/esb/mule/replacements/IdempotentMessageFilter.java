package com.talbero.control.esb.mule.replacements;

/**
 * TODO_DOC
 */
public class IdempotentMessageFilter {
}
