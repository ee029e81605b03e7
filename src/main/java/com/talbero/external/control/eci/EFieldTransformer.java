package com.talbero.external.control.eci;

/**
 * TODO_DOC
 */
public interface EFieldTransformer {
}
