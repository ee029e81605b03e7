package com.talbero.control.testharness.execution;

/**
 * WorkflowEmulator.
 */
public interface WorkflowEmulator {

}
