/*
 * Holds one planned RTG move as plain fields with getter and setter pairs; the class is abstract,
 * so only subclasses are created. A move records where it happens (yard, lane, block), which crane
 * and sequence position it has, the work instruction and unit it lifts, and its origin and
 * destination stack, tier and bin name. Identity is the gkey alone: getPrimaryKey returns it, and
 * equals and hashCode compare it, using object identity while it is still null. Apart from the
 * yard, related records are held as Long gkeys and names rather than object references.
 */
package com.talbero.control.business.rtg.hbr;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * Persistent fields of an RTG move: one move of a yard crane's sequence as the RTG sequencer
 * planned it.
 */
public abstract class RtgMoveHbr extends HibernatingEntity implements Serializable {

    /** @return the gkey, which is null until the entity is saved */
    @Override
    public Serializable getPrimaryKey() {
        return getRtgmoveGkey();
    }

    /**
     * Instances are equal when they are the same object or have the same gkey; an instance without a
     * gkey equals only itself.
     */
    @Override
    public boolean equals(final Object inOther) {
        // Checking the reference first means an unsaved move still equals itself.
        if (this == inOther) {
            return true;
        }
        // Reading the gkey through its getter means a subclass overriding getRtgmoveGkey changes
        // equality as well.
        final Object id = getRtgmoveGkey();
        // An unsaved move is never equal to another object, and neither is a non-RtgMoveHbr or
        // null. Two distinct unsaved moves therefore differ even if every other field matches.
        if (id == null || !(inOther instanceof RtgMoveHbr)) {
            return false;
        }
        // Long.equals compares values: two moves each loaded with gkey 123456 are equal even as
        // separate boxed objects, which == would not ensure.
        return id.equals(((RtgMoveHbr) inOther).getRtgmoveGkey());
    }

    /** @return the hash of the gkey, or the identity hash while there is no gkey */
    @Override
    public int hashCode() {
        // Uses the same getter as equals, so the two stay consistent.
        final Object id = getRtgmoveGkey();
        // Example: gkey 7 hashes to 7. Before a gkey is set the identity hash is used, and the
        // hash changes once the gkey is assigned.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    /**
     * Sole source of identity for equals, hashCode and getPrimaryKey.
     */
    private Long _rtgmoveGkey;
    /**
     * Stored by reference: the setter keeps the caller's Date and the getter returns it, so
     * changing that Date later alters this field.
     */
    private Date _rtgmoveCreationTime;
    /**
     * The only entity reference here; the block, crane, work instruction, unit, stacks and problem
     * solution are kept as bare gkeys.
     */
    private Yard _rtgmoveYard;
    /**
     * The lane is kept by name only, with no gkey alongside.
     */
    private String _rtgmoveLaneName;
    /**
     * Block gkey and block name are separate fields, and nothing in this class keeps them in step.
     */
    private Long _rtgmoveBlockGkey;
    private String _rtgmoveBlockName;
    /**
     * Crane gkey and short name are likewise independent fields, with no check that they match.
     */
    private Long _rtgmoveCheGkey;
    private String _rtgmoveCheShortName;
    /**
     * Boxed Long, so an unset index is null rather than zero; unboxing it without a check throws
     * NullPointerException.
     */
    private Long _rtgmoveSequenceIndex;
    /**
     * Also boxed, so it may be null.
     */
    private Long _rtgmoveTimeSlot;
    /**
     * Links the move to its work instruction by gkey only; loading the instruction is left to
     * callers.
     */
    private Long _rtgmoveWorkInstructionGkey;
    private WaMovePurposeEnum _rtgmovePurpose;
    /**
     * Unlike its neighbours, this field and its accessors spell the prefix with a capital M
     * (getRtgMoveKind, setRtgMoveKind).
     */
    private WiMoveKindEnum _rtgMoveKind;
    /**
     * Unit visit gkey and container id are separate copies of the unit's identity; neither is
     * derived from the other.
     */
    private Long _rtgmoveUfvGkey;
    private String _rtgmoveContainerId;
    /**
     * Free text; this class puts no format on it and does not resolve it to other moves.
     */
    private String _rtgmovePrecedingMoves;
    /**
     * The origin is described three ways, as stack gkey, tier and bin name, and each is set on its
     * own.
     */
    private Long _rtgmoveOriginYardStackGkey;
    private Long _rtgmoveOriginTier;
    private String _rtgmoveOriginBinName;
    /**
     * The destination mirrors the origin triple, but its name field is spelled DestinationBinName
     * while the gkey and tier fields use Dest.
     */
    private Long _rtgmoveDestYardStackGkey;
    private Long _rtgmoveDestTier;
    private String _rtgmoveDestinationBinName;
    /**
     * Boxed Boolean, so it has three states: true, false and null.
     */
    private Boolean _rtgmoveTruckReadyForTransfer;
    /**
     * Two independent text fields, and each setter replaces its value whole.
     */
    private String _rtgmoveMessage;
    private String _rtgmoveDispatcherMessage;
    /**
     * Nothing in this class increments it; the setter only stores the given value.
     */
    private Integer _rtgmoveVersionNumber;
    /**
     * Ties the move to the problem solution by gkey; like the others, it is not resolved here.
     */
    private Long _rtgmoveProblemSolutionGkey;

    /** @return the gkey of the entity */
    public Long getRtgmoveGkey() {
        return _rtgmoveGkey;
    }

    /** Sets the gkey of the entity. */
    public void setRtgmoveGkey(final Long inRtgmoveGkey) {
        // Assigning a gkey changes what equals and hashCode return for this move from then on.
        _rtgmoveGkey = inRtgmoveGkey;
    }

    /** @return the time the move was created */
    public Date getRtgmoveCreationTime() {
        return _rtgmoveCreationTime;
    }

    /** Sets the time the move was created. */
    public void setRtgmoveCreationTime(final Date inRtgmoveCreationTime) {
        _rtgmoveCreationTime = inRtgmoveCreationTime;
    }

    /** @return the yard of the move */
    public Yard getRtgmoveYard() {
        return _rtgmoveYard;
    }

    /** Sets the yard of the move. */
    public void setRtgmoveYard(final Yard inRtgmoveYard) {
        _rtgmoveYard = inRtgmoveYard;
    }

    /** @return the name of the lane the move belongs to */
    public String getRtgmoveLaneName() {
        return _rtgmoveLaneName;
    }

    /** Sets the name of the lane the move belongs to. */
    public void setRtgmoveLaneName(final String inRtgmoveLaneName) {
        _rtgmoveLaneName = inRtgmoveLaneName;
    }

    /** @return the gkey of the block of the move */
    public Long getRtgmoveBlockGkey() {
        return _rtgmoveBlockGkey;
    }

    /** Sets the gkey of the block of the move. */
    public void setRtgmoveBlockGkey(final Long inRtgmoveBlockGkey) {
        _rtgmoveBlockGkey = inRtgmoveBlockGkey;
    }

    /** @return the name of the block of the move */
    public String getRtgmoveBlockName() {
        return _rtgmoveBlockName;
    }

    /** Sets the name of the block of the move. */
    public void setRtgmoveBlockName(final String inRtgmoveBlockName) {
        _rtgmoveBlockName = inRtgmoveBlockName;
    }

    /** @return the gkey of the crane the move is assigned to, or null */
    public Long getRtgmoveCheGkey() {
        return _rtgmoveCheGkey;
    }

    /** Sets the gkey of the crane the move is assigned to, or null. */
    public void setRtgmoveCheGkey(final Long inRtgmoveCheGkey) {
        _rtgmoveCheGkey = inRtgmoveCheGkey;
    }

    /** @return the short name of the crane the move is assigned to, or null */
    public String getRtgmoveCheShortName() {
        return _rtgmoveCheShortName;
    }

    /** Sets the short name of the crane the move is assigned to, or null. */
    public void setRtgmoveCheShortName(final String inRtgmoveCheShortName) {
        _rtgmoveCheShortName = inRtgmoveCheShortName;
    }

    /** @return the index of the move in its crane's sequence */
    public Long getRtgmoveSequenceIndex() {
        return _rtgmoveSequenceIndex;
    }

    /** Sets the index of the move in its crane's sequence. */
    public void setRtgmoveSequenceIndex(final Long inRtgmoveSequenceIndex) {
        _rtgmoveSequenceIndex = inRtgmoveSequenceIndex;
    }

    /** @return the time slot of the move */
    public Long getRtgmoveTimeSlot() {
        return _rtgmoveTimeSlot;
    }

    /** Sets the time slot of the move. */
    public void setRtgmoveTimeSlot(final Long inRtgmoveTimeSlot) {
        _rtgmoveTimeSlot = inRtgmoveTimeSlot;
    }

    /** @return the gkey of the work instruction the crane lifts */
    public Long getRtgmoveWorkInstructionGkey() {
        return _rtgmoveWorkInstructionGkey;
    }

    /** Sets the gkey of the work instruction the crane lifts. */
    public void setRtgmoveWorkInstructionGkey(final Long inRtgmoveWorkInstructionGkey) {
        _rtgmoveWorkInstructionGkey = inRtgmoveWorkInstructionGkey;
    }

    /** @return the purpose of the move */
    public WaMovePurposeEnum getRtgmovePurpose() {
        return _rtgmovePurpose;
    }

    /** Sets the purpose of the move. */
    public void setRtgmovePurpose(final WaMovePurposeEnum inRtgmovePurpose) {
        _rtgmovePurpose = inRtgmovePurpose;
    }

    /** @return the move kind of the work instruction */
    public WiMoveKindEnum getRtgMoveKind() {
        return _rtgMoveKind;
    }

    /** Sets the move kind of the work instruction. */
    public void setRtgMoveKind(final WiMoveKindEnum inRtgMoveKind) {
        _rtgMoveKind = inRtgMoveKind;
    }

    /** @return the gkey of the unit facility visit moved */
    public Long getRtgmoveUfvGkey() {
        return _rtgmoveUfvGkey;
    }

    /** Sets the gkey of the unit facility visit moved. */
    public void setRtgmoveUfvGkey(final Long inRtgmoveUfvGkey) {
        _rtgmoveUfvGkey = inRtgmoveUfvGkey;
    }

    /** @return the id of the container moved */
    public String getRtgmoveContainerId() {
        return _rtgmoveContainerId;
    }

    /** Sets the id of the container moved. */
    public void setRtgmoveContainerId(final String inRtgmoveContainerId) {
        _rtgmoveContainerId = inRtgmoveContainerId;
    }

    /** @return the description of the moves that precede this one */
    public String getRtgmovePrecedingMoves() {
        return _rtgmovePrecedingMoves;
    }

    /** Sets the description of the moves that precede this one. */
    public void setRtgmovePrecedingMoves(final String inRtgmovePrecedingMoves) {
        _rtgmovePrecedingMoves = inRtgmovePrecedingMoves;
    }

    /** @return the gkey of the yard stack the move starts at */
    public Long getRtgmoveOriginYardStackGkey() {
        return _rtgmoveOriginYardStackGkey;
    }

    /** Sets the gkey of the yard stack the move starts at. */
    public void setRtgmoveOriginYardStackGkey(final Long inRtgmoveOriginYardStackGkey) {
        _rtgmoveOriginYardStackGkey = inRtgmoveOriginYardStackGkey;
    }

    /** @return the tier the move starts at */
    public Long getRtgmoveOriginTier() {
        return _rtgmoveOriginTier;
    }

    /** Sets the tier the move starts at. */
    public void setRtgmoveOriginTier(final Long inRtgmoveOriginTier) {
        _rtgmoveOriginTier = inRtgmoveOriginTier;
    }

    /** @return the name of the bin the move starts at */
    public String getRtgmoveOriginBinName() {
        return _rtgmoveOriginBinName;
    }

    /** Sets the name of the bin the move starts at. */
    public void setRtgmoveOriginBinName(final String inRtgmoveOriginBinName) {
        _rtgmoveOriginBinName = inRtgmoveOriginBinName;
    }

    /** @return the gkey of the yard stack the move ends at */
    public Long getRtgmoveDestYardStackGkey() {
        return _rtgmoveDestYardStackGkey;
    }

    /** Sets the gkey of the yard stack the move ends at. */
    public void setRtgmoveDestYardStackGkey(final Long inRtgmoveDestYardStackGkey) {
        _rtgmoveDestYardStackGkey = inRtgmoveDestYardStackGkey;
    }

    /** @return the tier the move ends at */
    public Long getRtgmoveDestTier() {
        return _rtgmoveDestTier;
    }

    /** Sets the tier the move ends at. */
    public void setRtgmoveDestTier(final Long inRtgmoveDestTier) {
        _rtgmoveDestTier = inRtgmoveDestTier;
    }

    /** @return the name of the bin the move ends at */
    public String getRtgmoveDestinationBinName() {
        return _rtgmoveDestinationBinName;
    }

    /** Sets the name of the bin the move ends at. */
    public void setRtgmoveDestinationBinName(final String inRtgmoveDestinationBinName) {
        _rtgmoveDestinationBinName = inRtgmoveDestinationBinName;
    }

    /** @return whether the truck is ready for the transfer */
    public Boolean getRtgmoveTruckReadyForTransfer() {
        return _rtgmoveTruckReadyForTransfer;
    }

    /** Sets whether the truck is ready for the transfer. */
    public void setRtgmoveTruckReadyForTransfer(final Boolean inRtgmoveTruckReadyForTransfer) {
        _rtgmoveTruckReadyForTransfer = inRtgmoveTruckReadyForTransfer;
    }

    /** @return the message shown to the user for the move */
    public String getRtgmoveMessage() {
        return _rtgmoveMessage;
    }

    /** Sets the message shown to the user for the move. */
    public void setRtgmoveMessage(final String inRtgmoveMessage) {
        _rtgmoveMessage = inRtgmoveMessage;
    }

    /** @return the message of the dispatcher for the move */
    public String getRtgmoveDispatcherMessage() {
        return _rtgmoveDispatcherMessage;
    }

    /** Sets the message of the dispatcher for the move. */
    public void setRtgmoveDispatcherMessage(final String inRtgmoveDispatcherMessage) {
        _rtgmoveDispatcherMessage = inRtgmoveDispatcherMessage;
    }

    /** @return the number of times the move has been written */
    public Integer getRtgmoveVersionNumber() {
        return _rtgmoveVersionNumber;
    }

    /** Sets the number of times the move has been written. */
    public void setRtgmoveVersionNumber(final Integer inRtgmoveVersionNumber) {
        _rtgmoveVersionNumber = inRtgmoveVersionNumber;
    }

    /** @return the gkey of the problem solution that planned the move */
    public Long getRtgmoveProblemSolutionGkey() {
        return _rtgmoveProblemSolutionGkey;
    }

    /** Sets the gkey of the problem solution that planned the move. */
    public void setRtgmoveProblemSolutionGkey(final Long inRtgmoveProblemSolutionGkey) {
        _rtgmoveProblemSolutionGkey = inRtgmoveProblemSolutionGkey;
    }

}
