package com.talbero.control.business.qc.reader;

import com.google.common.collect.ListMultimap;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Contract for a work instruction entity provider. Scheduler and post-scheduler must operate on
 * WIs tracked during scheduling window.
 *
 */
public interface IQcWorkInstructionEntityProvider {

  /**
   * Keyed by string, and one key may map to several work queues.
   */
  ListMultimap<String, WorkQueue> findActiveWorkQueues();

  /**
   * Returns the remaining work instructions of a single work queue.
   */
  List<WorkInstruction> findRemainingWork(@NotNull WorkQueue inWorkQueue);

}
