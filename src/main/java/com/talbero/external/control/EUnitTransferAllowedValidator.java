package com.talbero.external.control;

/**
 * TODO_DOC
 */
public interface EUnitTransferAllowedValidator {
}
