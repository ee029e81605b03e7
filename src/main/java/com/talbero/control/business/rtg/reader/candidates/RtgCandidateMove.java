/*
 * Wraps an IRtgMove as a candidate that can be included, excluded, accepted or blocked, and keeps
 * a small state machine, an audit trail and the unit visit, work instructions and carry CHE found
 * for the move. Most move properties are read from and written to the wrapped move directly.
 * setUfv, setLiftWi and setCarryWi also copy derived values (gkeys, pkey, lengths, reefer flag,
 * move kind) onto it, so the wrapped move itself carries them. Every state change goes through
 * setState, which checks ALLOWED_STATE_TRANSITIONS and records the change through addAuditMessage;
 * extra per-candidate values can be kept in the typed map.
 */
package com.talbero.control.business.rtg.reader.candidates;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.IHasTruckProperties;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtgCandidateMove implements IRtgCandidateMove, HasTypedMap, IHasTruckProperties {
    private static final Logger LOGGER = Logger.getLogger(RtgCandidateMove.class);

    /**
     * Lists, for each state, the states it may change to: INCLUDED may go to EXCLUDED, BLOCKED or
     * ACCEPTED, and EXCLUDED only to BLOCKED. The table has no entry out of ACCEPTED or BLOCKED.
     * setState consults it with containsEntry, so the order of the entries does not matter.
     */
    protected static final Multimap<State, State> ALLOWED_STATE_TRANSITIONS = LinkedListMultimap.create();

    static {
        ALLOWED_STATE_TRANSITIONS.put(State.INCLUDED, State.EXCLUDED);
        ALLOWED_STATE_TRANSITIONS.put(State.INCLUDED, State.BLOCKED);
        ALLOWED_STATE_TRANSITIONS.put(State.INCLUDED, State.ACCEPTED);
        ALLOWED_STATE_TRANSITIONS.put(State.INCLUDED, State.BLOCKED);
        ALLOWED_STATE_TRANSITIONS.put(State.EXCLUDED, State.BLOCKED);
    }

    /**
     * Shared by all instances: getAndIncrement gives each candidate a distinct _id, starting at 0,
     * which toString uses to tell candidates apart in log lines.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    protected final int _id = COUNTER.getAndIncrement();
    protected final TypedMap _map = TypedMap.create();
    /**
     * Every addAuditMessage call appends here, whatever the log level. getAuditMessages returns
     * this list itself, not a copy, so callers see later additions.
     */
    protected final List<String> _auditMessages = Lists.newLinkedList();
    protected final IRtgMove _move;

    /**
     * Starts as INCLUDED in the constructor and is changed by setState.
     */
    protected State _state;
    protected UnitFacilityVisit _ufv;
    protected WorkInstruction _liftWi;
    protected WorkInstruction _carryWi;
    protected Che _carryChe;
    /**
     * Empty until setCarryPartners replaces it with an immutable copy.
     */
    protected Collection<IRtgCandidateMove> _carryPartners = Collections.emptySet();
    /**
     * Written by setStateBlocked before the transition is checked, so it holds the last reason
     * given even if that transition was rejected.
     */
    protected UserMessage _blockedReason;

    /**
     * Constructs a new instance with the specified underlying {@link IRtgMove}.
     *
     * @param inMove the underlying IRtgMove instance
     */
    public RtgCandidateMove(IRtgMove inMove) {
        _move = inMove;
        _state = State.INCLUDED;
    }


    public TypedMap getTypedMap() {
        return _map;
    }

    @Override
    @NotNull
    public IRtgMove getMove() {
        return _move;
    }

    @Override
    public void setStartCoordinate(ICoordinate inCoordinate) {
        // Records the new coordinate in the audit trail at DEBUG before forwarding it;
        // setEndCoordinate does the same, and the other forwarding setters add no audit entry.
        addAuditMessage(Level.DEBUG, "setStartCoordinate: " + inCoordinate);
        _move.setStartCoordinate(inCoordinate);
    }

    @Override
    public void setEndCoordinate(ICoordinate inCoordinate) {
        addAuditMessage(Level.DEBUG, "setEndCoordinate: " + inCoordinate);
        _move.setEndCoordinate(inCoordinate);
    }

    @Override
    public WorkInstruction getLiftWi() {
        return _liftWi;
    }

    @Override
    public WorkInstruction getCarryWi() {
        return _carryWi;
    }

    @Override
    public boolean isTruckReadyForTransfer() {
        return _move.isTruckReadyForTransfer();
    }

    @Override
    public void setTruckReadyForTransfer(boolean inReady) {
        _move.setTruckReadyForTransfer(inReady);
    }

    @Override
    public Che getCarryChe() {
        return _carryChe;
    }

    @Override
    public void setCarryChe(Che inCarryChe) {
        _carryChe = inCarryChe;
    }

    @Override
    public String getContainerId() {
        return _move.getContainerId();
    }

    /**
     * Only transitions listed in {@link #ALLOWED_STATE_TRANSITIONS} are allowed; setting the current state
     * again only logs a warning.
     *
     * @param inState   the new state
     * @param inLevel   the log level
     * @param inMessage explains what happened
     */
    void setState(State inState, Level inLevel, String inMessage) {
        // The same-state check runs before the table lookup. So, for example, BLOCKED to BLOCKED
        // only warns and returns, adds no audit message, and does not throw.
        if (_state == inState) {
            LOGGER.warn("setState() does not change the current state=" + _state + ": " + inMessage);
            return;
        }
        // Example: going from ACCEPTED to EXCLUDED finds no entry, so it throws and leaves _state
        // unchanged.
        if (!ALLOWED_STATE_TRANSITIONS.containsEntry(_state, inState)) {
            throw new IllegalArgumentException(
                    "cannot transition from: " + _state + " to " + inState + ": " + inMessage);
        }
        // The audit entry is written before the assignment, so it can name both the old state and
        // the new one.
        addAuditMessage(inLevel, "changes from " + _state + " to " + inState + ": " + inMessage);
        _state = inState;
    }

    @Override
    public void setStateExcluded(Level inLevel, String inMessage) {
        setState(State.EXCLUDED, inLevel, inMessage);
    }

    @Override
    public void setStateBlocked(Level inLevel, UserMessage inMessage) {
        // The reason and the wrapped move's user message are stored before setState runs. They
        // therefore change even when setState only warns (already BLOCKED) or throws (from
        // ACCEPTED).
        _blockedReason = inMessage;
        setUserMessage(inMessage);
        setState(State.BLOCKED, inLevel, inMessage.toString());
    }

    @Override
    public void setStateAccepted(Level inLevel, String inMessage) {
        setState(State.ACCEPTED, inLevel, inMessage);
    }

    @Override
    public UserMessage getBlockedReason() {
        return _blockedReason;
    }

    @Override
    public List<String> getAuditMessages() {
        return _auditMessages;
    }

    @Override
    public CheInstructionTypeEnum getInstructionType() {
        return _move.getInstructionType();
    }

    @Override
    public boolean isInbound() {
        return _move.isInbound();
    }

    @Override
    public boolean isIntrastack() {
        return _move.isIntrastack();
    }

    @Override
    public boolean isOutbound() {
        return _move.isOutbound();
    }

    @Override
    public ICoordinate getEndCoordinate() {
        return _move.getEndCoordinate();
    }

    @Override
    public void setLiftWi(WorkInstruction inWi) {
        // Copies the WI's gkey and pkey onto the wrapped move. The move kind is copied here only
        // for intrastack moves, while setCarryWi always copies it, so for an intrastack move
        // whichever of the two runs last decides the move kind.
        _move.setLiftWiGkey(inWi.getWiGkey());
        _move.putValue(IRtgMove.LIFT_WI_PKEY, inWi.getWiPkey());
        _liftWi = inWi;
        if (_move.isIntrastack()) {
            _move.setWiMoveKind(inWi.getWiMoveKind());
        }
    }

    @Override
    public void setCarryWi(WorkInstruction inWi) {
        // A null carry WI is ignored, which leaves any earlier carry WI and its gkey in place.
        if (inWi == null) {
            return;
        }
        _move.setCarryWiGkey(inWi.getWiGkey());
        _move.setWiMoveKind(inWi.getWiMoveKind());
        _carryWi = inWi;
    }


    @Override
    public ICoordinate getStartCoordinate() {
        return _move.getStartCoordinate();
    }

    @Override
    public void setContainerId(String inPrimaryEqId) {
        _move.setContainerId(inPrimaryEqId);
    }

    @Override
    public void setWaMovePurpose(@NotNull WaMovePurposeEnum inWaMovePurpose) {
        _move.setWaMovePurpose(inWaMovePurpose);
    }

    @Override
    @NotNull
    public WaMovePurposeEnum getWaMovePurpose() {
        return _move.getWaMovePurpose();
    }

    @Override
    public UnitFacilityVisit getUfv() {
        return _ufv;
    }

    @Override
    public EquipType getEquipType() {
        // Needs setUfv to have run first, because _ufv is read here through the unit's equipment.
        return _ufv.getUfvUnit().getUnitEquipment().getEqEquipType();
    }

    @Override
    public Long getUfvGkey() {
        return _move.getUfvGkey();
    }

    @Override
    public ITruckProperties getTruckProperties() {
        // Returns the wrapped move itself, so truck properties set through either reference end up
        // on the same object.
        return _move;
    }

    @Override
    public ITruck getTruck() {
        return _move.getTruck();
    }

    @Override
    public void setUserMessage(UserMessage inUserMessage) {
        _move.setUserMessage(inUserMessage);
    }

    @Override
    public UserMessage getUserMessage() {
        return _move.getUserMessage();
    }

    @Override
    public void setTruck(ITruck inTruck) {
        _move.setTruck(inTruck);
    }

    @Override
    @Nullable
    public WiMoveKindEnum getWiMoveKind() {
        return _move.getWiMoveKind();
    }

    @Override
    public void setUfv(UnitFacilityVisit inUfv) {
        // setUfv may succeed only once: a second call fails with IllegalStateException, and a null
        // argument fails with NullPointerException from checkNotNull.
        Preconditions.checkState(_ufv == null, "ufv has already been set");
        _ufv = Preconditions.checkNotNull(inUfv);
        _move.setUfvGkey(inUfv.getUfvGkey());
        // Runs after _ufv is assigned above, because getEquipType reads that field. The nominal
        // and basic lengths are then copied from the unit's equipment type.
        EquipType type = getEquipType();
        _move.setNominalLength(type.getEqtypNominalLength());
        _move.setBasicLength(type.getEqtypBasicLength());
        _move.putValue(IRtgMove.IS_REEFER, inUfv.getUfvUnit().isReefer());
        // The container ID comes from the unit visit's primary equipment ID and is stored on the
        // wrapped move.
        setContainerId(inUfv.getPrimaryEqId());
    }

    @Override
    public void setCarryPartners(@NotNull Collection<IRtgCandidateMove> inPartners) {
        // Rejects a collection that contains this move. contains relies on equals, which this
        // class does not override, so the check compares object identity.
        Preconditions.checkArgument(!inPartners.contains(this));
        // The immutable copy drops duplicates, and it keeps later changes to the caller's
        // collection from reaching this move.
        _carryPartners = ImmutableSet.copyOf(inPartners);
    }

    @Override
    public Collection<IRtgCandidateMove> getCarryPartners() {
        return _carryPartners;
    }

    @Override
    public State getState() {
        return _state;
    }

    @Override
    public void addAuditMessage(Level inLevel, String inMessage) {
        // The message is stored without its level or a prefix. The log line adds toString in
        // front, for example "RtgCandidateMove-3" followed by the container ID and the message.
        _auditMessages.add(inMessage);
        // Checking the level first avoids building the log string when that level is disabled.
        if (LOGGER.isEnabledFor(inLevel)) {
            LOGGER.log(inLevel, toString() + ' ' + inMessage);
        }
    }

    @Override
    public boolean isReadyToExecute() {
        return _move.isReadyToExecute();
    }

    @Override
    public void setReadyToExecute(boolean inReady) {
        _move.setReadyToExecute(inReady);
    }

    @Override
    public String toString() {
        // The container ID is read from the wrapped move at call time, so the text changes after
        // setContainerId or setUfv.
        return "RtgCandidateMove-" + _id +
                ' ' + _move.getContainerId();
    }

}
