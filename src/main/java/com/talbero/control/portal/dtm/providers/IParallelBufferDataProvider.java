/*
 * Declares a source of parallel buffer data: rows as string-keyed maps for a list of gkeys, and
 * the active range of a given entry, exit or combined type for a work queue.
 */
package com.talbero.control.portal.dtm.providers;

import com.talbero.inventory.business.moves.WorkQueue;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IParallelBufferDataProvider {

  List<Map<String, Object>> getParallelBufferData(@NotNull List<Long> inGkeys);

  Map<String, Object> getActiveParallelBufferRange(@NotNull WorkQueue inWorkInstruction, @NotNull ParallelBufferRangeType inRangeType);

  enum ParallelBufferRangeType {
    ENTRY,
    EXIT,
    ENTRYANDEXIT,
    UNDEFINED
  }
}
