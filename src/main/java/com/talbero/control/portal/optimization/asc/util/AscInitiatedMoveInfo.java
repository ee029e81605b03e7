/*
 * Carries the result of a move started from a slot choice. It holds the slot choice event, the
 * input queue time window, an optional updated queue job, and a destination position set after
 * construction. hasUpdatedWindow tells whether the updated job is present, since it may be null.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscInitiatedMoveInfo {
  public AscInitiatedMoveInfo(@NotNull SlotChoiceCompletionEvent inSlotChoice, @NotNull QueueTimeWindow inInputWindow, @Nullable QueueJob inUpdatedTimeWindow) {
    _inputWindow = inInputWindow;
    _slotChoice = inSlotChoice;
    _updatedWindow = inUpdatedTimeWindow;
  }

  public SlotChoiceCompletionEvent getSlotChoice() {
    return _slotChoice;
  }

  public QueueTimeWindow getInputWindow() {
    return _inputWindow;
  }

  public QueueJob getUpdatedWindow() {
    return _updatedWindow;
  }

  public boolean hasUpdatedWindow() {
    return _updatedWindow != null;
  }

  /**
   * Null until setLocPosition is called.
   */
  public LocPosition getLocPosition() {
    return _locPosition;
  }

  public void setLocPosition(LocPosition inDestination) {
    _locPosition = inDestination;
  }

  private QueueTimeWindow _inputWindow;
  private SlotChoiceCompletionEvent _slotChoice;
  private LocPosition _locPosition;
  private QueueJob _updatedWindow;
}
