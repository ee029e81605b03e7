package com.talbero.yard.business.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.Yard;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's decking result for one container (the chosen slot, its score and details): only what this module calls. */
public class ChosenSlot {

    private Serializable _stackKey;
    private String _slotName;
    private long _tier;
    private long _score;
    private long _rowIndex;
    private boolean _failToDeck;
    private ChosenSlot _chosenTwinSlot;
    private DeckingTypeEnum _deckingType;
    private Long _executionTime;
    private final Map<String, String> _deckingDetailsMap = new LinkedHashMap<>();

    /** Creates a failed or empty choice. */
    public ChosenSlot(final boolean inFailToDeck) {
        _failToDeck = inFailToDeck;
    }

    /** Creates the choice of a slot of the stack. */
    public ChosenSlot(final Serializable inStackKey, final String inSlotName, final long inTier, final long inScore, final long inRowIndex, final boolean inFailToDeck) {
        _stackKey = inStackKey;
        _slotName = inSlotName;
        _tier = inTier;
        _score = inScore;
        _rowIndex = inRowIndex;
        _failToDeck = inFailToDeck;
    }

    /** Creates the choice of a slot of the stack bin. */
    public ChosenSlot(final AbstractBin inStack, final long inTier, final long inScore, final String inSlotName) {
        this(inStack == null ? null : inStack.getPrimaryKey(), inSlotName, inTier, inScore, -1L, inStack == null);
    }

    /** @return the key of the chosen stack */
    public Serializable getStackKey() {
        return _stackKey;
    }

    /** @return the name of the chosen slot */
    public String getSlotName() {
        return _slotName;
    }

    /** @return the chosen tier */
    public long getTier() {
        return _tier;
    }

    /** Sets the chosen tier. */
    public void setScTier(final long inTier) {
        _tier = inTier;
    }

    /** @return the score of the choice */
    public long getScore() {
        return _score;
    }

    /** @return the row index of the chosen stack */
    public long getRowIndex() {
        return _rowIndex;
    }

    /** @return whether decking failed */
    public boolean isFailToDeck() {
        return _failToDeck;
    }

    /** @return the slot chosen for the twin, or null */
    public ChosenSlot getChosenTwinSlot() {
        return _chosenTwinSlot;
    }

    /** @return the key of the twin's stack, or null */
    public Serializable getTwinStackKey() {
        return _chosenTwinSlot == null ? null : _chosenTwinSlot.getStackKey();
    }

    /** @return the name of the twin's slot, or null */
    public String getTwinSlotName() {
        return _chosenTwinSlot == null ? null : _chosenTwinSlot.getSlotName();
    }

    /** @return the decking details by field key */
    public Map<String, String> getDeckingDetailsMap() {
        return _deckingDetailsMap;
    }

    /** Records the scores of the alternative slots in the decking details. */
    public void addPenaltiesAndAlternativeSlotsToDeckingDetails(final List<ChosenSlot> inAlternatives) {
        StringBuilder alternatives = new StringBuilder();
        for (ChosenSlot slot : inAlternatives) {
            if (slot != this) {
                alternatives.append(alternatives.length() == 0 ? "" : ", ").append(slot.getSlotName()).append('=').append(slot.getScore());
            }
        }
        _deckingDetailsMap.put("ALTERNATIVE_SLOTS", alternatives.toString());
    }

    /** @return the slot and score */
    public String toString() {
        return "ChosenSlot[" + _slotName + ", tier=" + _tier + ", score=" + _score + (_failToDeck ? ", failed" : "") + ']';
    }

    /** Sets the kind of decking that chose the slot. */
    public void setDeckingType(final DeckingTypeEnum inType) {
        _deckingType = inType;
    }

    /** Sets the time the decking took, in milliseconds. */
    public void setExecutionTime(final long inExecutionTimeMillis) {
        _executionTime = inExecutionTimeMillis;
    }

    /** @return a new stored decking-history record of the choice for the unit's visit to the thread's yard */
    public DeckingHistory createDeckingHistoryRecord(final UnitFacilityVisit inUfv) {
        return createDeckingHistoryRecord(inUfv, false);
    }

    /**
     * @return a new stored decking-history record of the choice for the unit's visit to the thread's yard (the to-position is
     * left to the caller; the twin-move flag is not kept by the stand-in)
     */
    public DeckingHistory createDeckingHistoryRecord(final UnitFacilityVisit inUfv, final boolean inTwinMove) {
        Yard yard = ContextHelper.getThreadYard();
        return DeckingHistory.create(inUfv.getUyvForYard(yard), new Date(), _deckingType == null ? null : _deckingType.getKey(), null, yard, null,
                _score, _executionTime, _deckingDetailsMap.isEmpty() ? null : _deckingDetailsMap.toString(), null);
    }
}
