package com.talbero.control.portal.jsm;

/**
 * TODO
 */
public interface IJobStepProjectionsProvider {
}
