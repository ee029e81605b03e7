package com.talbero.yard.business.decking;

import com.talbero.optimization.portal.queueing.QueueJob;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's decking completion event (the slot chosen by a decker run): only what this module calls. */
public class SlotChoiceCompletionEvent {

    private final String _chosenSlotName;
    private final Serializable _stackKey;
    private final long _slotScore;
    private final long _rowIndex;
    private final long _tier;
    private Serializable _pairedStackKey;
    private boolean _failedToDeck;
    private final Map<Serializable, List<ChosenSlot>> _chosenSlotMap = new LinkedHashMap<>();
    private final List<QueueJob> _updatedReservations = new ArrayList<>();

    /** Creates the event of the chosen slot of the stack. */
    public SlotChoiceCompletionEvent(final String inChosenSlotName, final Serializable inStackKey, final long inSlotScore, final long inRowIndex, final long inTier) {
        _chosenSlotName = inChosenSlotName;
        _stackKey = inStackKey;
        _slotScore = inSlotScore;
        _rowIndex = inRowIndex;
        _tier = inTier;
    }

    /** @return the name of the chosen slot */
    public String getChosenSlot() {
        return _chosenSlotName;
    }

    /** @return the name of the chosen slot */
    public String getChosenSlotName() {
        return _chosenSlotName;
    }

    /** @return the key of the chosen stack */
    public Serializable getStackKey() {
        return _stackKey;
    }

    /** @return the score of the slot */
    public long getSlotScore() {
        return _slotScore;
    }

    /** @return the row index of the chosen stack */
    public long getRowIndex() {
        return _rowIndex;
    }

    /** @return the chosen tier */
    public long getTier() {
        return _tier;
    }

    /** @return the key of the paired (twin) stack, or null */
    public Serializable getPairedStackKey() {
        return _pairedStackKey;
    }

    /** @return whether decking failed */
    public boolean isFailedToDeck() {
        return _failedToDeck;
    }

    /** Sets whether decking failed. */
    public void setFailedToDeck(final boolean inFailed) {
        _failedToDeck = inFailed;
    }

    /** @return the slots chosen by unit key */
    public Map<Serializable, List<ChosenSlot>> getChosenSlotMap() {
        return _chosenSlotMap;
    }

    /** @return the reservations the decker updated */
    public List<QueueJob> getUpdatedReservations() {
        return _updatedReservations;
    }
}
