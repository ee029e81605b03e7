/*
 * Holds the stored state of a lane change plan as plain fields with getter and setter pairs: the
 * crane, yard and origin lane, the blocks the crane leaves and reaches, the status and time frame,
 * and free text for criteria and messages. The class is abstract, so only subclasses are
 * instantiated, and the accessors only store and return values, with no checks. Identity rests on
 * the gkey alone: getPrimaryKey returns it, and equals and hashCode compare it, falling back to
 * object identity while it is null.
 */
package com.talbero.control.business.rtg.hbr;

import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.atoms.LaneChangePlanStatusEnum;
import com.talbero.control.business.atoms.LaneChangePlanTimeFrameEnum;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;

import java.io.Serializable;
import java.util.Date;

/**
 * Persistent fields of a lane change plan: the plan to move a yard crane from its lane to another
 * block.
 */
public abstract class LaneChangePlanHbr extends HibernatingEntity implements Serializable {

    /** @return the gkey, which is null until the entity is saved */
    @Override
    public Serializable getPrimaryKey() {
        return getLaneChangePlanGkey();
    }

    /**
     * Instances are equal when they are the same object or have the same gkey; an instance without a
     * gkey equals only itself.
     */
    @Override
    public boolean equals(final Object inOther) {
        // Checking the reference first keeps an unsaved plan equal to itself.
        if (this == inOther) {
            return true;
        }
        // Reading the gkey through the getter means a subclass override of getLaneChangePlanGkey
        // also changes equality.
        final Object id = getLaneChangePlanGkey();
        // With no gkey, or when the other object is null or not a LaneChangePlanHbr, the result is
        // false, so two distinct unsaved plans never match.
        if (id == null || !(inOther instanceof LaneChangePlanHbr)) {
            return false;
        }
        // Long.equals compares values: two separate plans loaded with gkey 5000 are equal even
        // though their Long objects differ.
        return id.equals(((LaneChangePlanHbr) inOther).getLaneChangePlanGkey());
    }

    /** @return the hash of the gkey, or the identity hash while there is no gkey */
    @Override
    public int hashCode() {
        // Uses the same getter as equals, so equal plans always share a hash.
        final Object id = getLaneChangePlanGkey();
        // Example: gkey 42 gives Long.hashCode 42. While the gkey is null the identity hash is
        // used, so the hash changes once a gkey is assigned.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    /**
     * Sole input to equals, hashCode and getPrimaryKey.
     */
    private Long _laneChangePlanGkey;
    /**
     * The yard, crane, lane and blocks are held as entity references, not as gkeys.
     */
    private Yard _lcpYard;
    /**
     * Stored by reference: the setter keeps the caller's Date and the getter hands back the same
     * object.
     */
    private Date _lcpCreated;
    /**
     * Plain string; nothing here checks it against any user record.
     */
    private String _lcpCreator;
    private Che _lcpChe;
    private LaneChangePlanStatusEnum _lcpStatus;
    /**
     * The origin lane is a BinGroup, while both blocks are AbstractBin.
     */
    private BinGroup _lcpOriginLane;
    private AbstractBin _lcpOriginBlock;
    private AbstractBin _lcpDestinationBlock;
    private LaneChangePlanTimeFrameEnum _lcpTimeFrame;
    /**
     * Kept as the raw string; this class neither parses nor validates the JSON.
     */
    private String _lcpExecutionCriteria;
    /**
     * Message and path message are independent texts, and each setter replaces its value whole.
     */
    private String _lcpMessage;
    private String _lcpPathMessage;

    /** @return the gkey of the entity */
    public Long getLaneChangePlanGkey() {
        return _laneChangePlanGkey;
    }

    /** Sets the gkey of the entity. */
    public void setLaneChangePlanGkey(final Long inLaneChangePlanGkey) {
        // Assigning a gkey changes what equals and hashCode return for this plan from then on.
        _laneChangePlanGkey = inLaneChangePlanGkey;
    }

    /** @return the yard of the plan */
    public Yard getLcpYard() {
        return _lcpYard;
    }

    /** Sets the yard of the plan. */
    public void setLcpYard(final Yard inLcpYard) {
        _lcpYard = inLcpYard;
    }

    /** @return the time the plan was created */
    public Date getLcpCreated() {
        return _lcpCreated;
    }

    /** Sets the time the plan was created. */
    public void setLcpCreated(final Date inLcpCreated) {
        _lcpCreated = inLcpCreated;
    }

    /** @return the id of the user who created the plan */
    public String getLcpCreator() {
        return _lcpCreator;
    }

    /** Sets the id of the user who created the plan. */
    public void setLcpCreator(final String inLcpCreator) {
        _lcpCreator = inLcpCreator;
    }

    /** @return the crane that changes lane */
    public Che getLcpChe() {
        return _lcpChe;
    }

    /** Sets the crane that changes lane. */
    public void setLcpChe(final Che inLcpChe) {
        _lcpChe = inLcpChe;
    }

    /** @return the status of the plan */
    public LaneChangePlanStatusEnum getLcpStatus() {
        return _lcpStatus;
    }

    /** Sets the status of the plan. */
    public void setLcpStatus(final LaneChangePlanStatusEnum inLcpStatus) {
        _lcpStatus = inLcpStatus;
    }

    /** @return the lane the crane leaves */
    public BinGroup getLcpOriginLane() {
        return _lcpOriginLane;
    }

    /** Sets the lane the crane leaves. */
    public void setLcpOriginLane(final BinGroup inLcpOriginLane) {
        _lcpOriginLane = inLcpOriginLane;
    }

    /** @return the block the crane leaves, or null */
    public AbstractBin getLcpOriginBlock() {
        return _lcpOriginBlock;
    }

    /** Sets the block the crane leaves, or null. */
    public void setLcpOriginBlock(final AbstractBin inLcpOriginBlock) {
        _lcpOriginBlock = inLcpOriginBlock;
    }

    /** @return the block the crane goes to */
    public AbstractBin getLcpDestinationBlock() {
        return _lcpDestinationBlock;
    }

    /** Sets the block the crane goes to. */
    public void setLcpDestinationBlock(final AbstractBin inLcpDestinationBlock) {
        _lcpDestinationBlock = inLcpDestinationBlock;
    }

    /** @return the time frame of the plan */
    public LaneChangePlanTimeFrameEnum getLcpTimeFrame() {
        return _lcpTimeFrame;
    }

    /** Sets the time frame of the plan. */
    public void setLcpTimeFrame(final LaneChangePlanTimeFrameEnum inLcpTimeFrame) {
        _lcpTimeFrame = inLcpTimeFrame;
    }

    /** @return the execution criteria of the plan, as JSON */
    public String getLcpExecutionCriteria() {
        return _lcpExecutionCriteria;
    }

    /** Sets the execution criteria of the plan, as JSON. */
    public void setLcpExecutionCriteria(final String inLcpExecutionCriteria) {
        _lcpExecutionCriteria = inLcpExecutionCriteria;
    }

    /** @return the message of the plan */
    public String getLcpMessage() {
        return _lcpMessage;
    }

    /** Sets the message of the plan. */
    public void setLcpMessage(final String inLcpMessage) {
        _lcpMessage = inLcpMessage;
    }

    /** @return the description of the crane's path */
    public String getLcpPathMessage() {
        return _lcpPathMessage;
    }

    /** Sets the description of the crane's path. */
    public void setLcpPathMessage(final String inLcpPathMessage) {
        _lcpPathMessage = inLcpPathMessage;
    }

}
