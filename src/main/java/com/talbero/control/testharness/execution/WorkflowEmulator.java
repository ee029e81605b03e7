package com.talbero.control.testharness.execution;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Plays the part of the equipment in a workflow execution: it answers the workflow's tasks for one work
 * assignment as the equipment would.
 */
public interface WorkflowEmulator {

  /**
   * Prepares the emulator for a work assignment.
   *
   * @param inWaGkey the key of the work assignment
   * @param inOverrides suppliers of field values that replace those the emulator would report
   */
  void init(Long inWaGkey, Map<MetafieldId, Supplier> inOverrides);
}
