package com.talbero.external.control.dtm;

/**
 * TODO_DOC
 */
public interface EDriveTimeRefinementHandler {
}
