package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the result of one slot choice together with its input time window, an optional updated
 * window, and a destination position set after construction.
 */
public class AscInitiatedMoveInfo {

    /**
     * The updated window may be null; callers should check hasUpdatedWindow before using
     * getUpdatedWindow.
     */
    public AscInitiatedMoveInfo(@NotNull SlotChoiceCompletionEvent inSlotChoice,
                                @NotNull QueueTimeWindow inInputWindow, @Nullable QueueJob inUpdatedTimeWindow) {
        _inputWindow = inInputWindow;
        _slotChoice = inSlotChoice;
        _updatedWindow = inUpdatedTimeWindow;
    }

    /**
     * Get the result from slot choice.
     * @return the slot choice result
     */
    public SlotChoiceCompletionEvent getSlotChoice() {
        return _slotChoice;
    }

    /**
     * Get the time window which was input to slot choice.
     * @return the input time window
     */
    public QueueTimeWindow getInputWindow() {
        return _inputWindow;
    }

    /**
     * Get the updated time window.
     * @return the updated time window, may be null
     */
    public QueueJob getUpdatedWindow() {
        return _updatedWindow;
    }

    /**
     * Check whether the updated window is not null.
     *
     * @return <code>true</code> if the {@link com.talbero.optimization.portal.queueing.QueueJob} is not null
     */
    public boolean hasUpdatedWindow() {
        return _updatedWindow != null;
    }

    /**
     * The constructor does not set this, so getLocPosition returns null until it is called.
     */
    public void setLocPosition(LocPosition inDestinationPos){
        _locPosition = inDestinationPos;
    }

    public LocPosition getLocPosition(){
        return _locPosition;
    }

    private QueueTimeWindow _inputWindow;
    private SlotChoiceCompletionEvent _slotChoice;
    private LocPosition _locPosition;
    private QueueJob _updatedWindow;
}
