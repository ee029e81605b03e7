/*
 * Holds the persistent state of one ItvMove record as a plain mutable bean: a Long surrogate key,
 * many Long keys that point at related records, names stored next to some of those keys,
 * timestamps, enum-typed purpose, status, twin-carry and transfer-location values, nullable
 * Boolean flags and audit fields. Persistence identity, equality and hashing all rest on
 * itvmoveGkey, which getPrimaryKey returns. Every getter returns its field as stored and every
 * setter assigns without any check. Any rule about which fields must be set together is therefore
 * kept by callers, not by this class.
 */
package com.talbero.control.business.itv.hbr;

import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * base class for entity ItvMove
 */
public abstract class ItvMoveHbr extends HibernatingEntity implements Serializable {
    

    /*
     * (non-Javadoc)
     * 
     * @see com.talbero.framework.persistence.HibernatingEntity#getPrimaryKey()
     */
    public Serializable getPrimaryKey() {

        // The key is null until setItvmoveGkey assigns one, so callers of getPrimaryKey must allow
        // for a null result on a new instance.
        return getItvmoveGkey();
    }

    /**
     * Equality is by surrogate key only; no other field takes part, so two instances that differ
     * in every other field still compare equal if both hold key 42.
     */
    public boolean equals(Object other) {
        // Without this identity shortcut, an instance with no key yet would not be equal to
        // itself, because the null-key branch below returns false.
        if (this == other) {
            return true;
        }
        Object id = getItvmoveGkey();
        // Two fresh instances with a null key are never equal, even if all their other fields
        // match; each one equals only itself.
        if (id == null) {
            return false;
        }
        // The test uses instanceof rather than an exact class match, so instances of different
        // subclasses of ItvMoveHbr compare equal when their keys match.
        if (!(other instanceof ItvMoveHbr)) {
            return false;
        }
        ItvMoveHbr that = (ItvMoveHbr)other;
        // Long.equals compares by value, so two distinct Long objects that both hold 42 match.
        return id.equals(that.getItvmoveGkey());
    }

    /**
     * Keyed instances hash by their Long value, so equal instances share a hash. Unkeyed instances
     * fall back to the identity hash, which fits equals treating them as equal only to themselves.
     * The hash therefore changes when a key is first set, so give an instance its key before
     * putting it in a hash-based collection.
     */
    public int hashCode() {
        Object id = getItvmoveGkey();
        return id == null? System.identityHashCode(this) : id.hashCode();
    }

    /**
     * Surrogate key that drives getPrimaryKey, equals and hashCode; changing it on an instance
     * already held in a set or map changes its identity there.
     */
    private Long            itvmoveGkey;
    public Long getItvmoveGkey() {
        return itvmoveGkey;
    }
    public void setItvmoveGkey(Long inItvmoveGkey) {
        this.itvmoveGkey = inItvmoveGkey;
    }

    /**
     * Stored as a raw Long key rather than an object reference, like most links in this class;
     * nothing here checks that it points at an existing record.
     */
    private Long            itvmoveWiGkey;
    public Long getItvmoveWiGkey() {
        return itvmoveWiGkey;
    }
    public void setItvmoveWiGkey(Long inItvmoveWiGkey) {
        this.itvmoveWiGkey = inItvmoveWiGkey;
    }

    /**
     * Typed as Long rather than a primitive, so an unset sequence stays null instead of defaulting
     * to zero.
     */
    private Long            itvmoveWiSequence;
    public Long getItvmoveWiSequence() {
        return itvmoveWiSequence;
    }
    public void setItvmoveWiSequence(Long inItvmoveWiSequence) {
        this.itvmoveWiSequence = inItvmoveWiSequence;
    }

    /**
     * Date fields hold the caller's object as given, and getters hand back that same object, so
     * mutating a returned Date changes the entity's state.
     */
    private Date            itvmoveWiPushRateTime;
    public Date getItvmoveWiPushRateTime() {
        return itvmoveWiPushRateTime;
    }
    public void setItvmoveWiPushRateTime(Date inItvmoveWiPushRateTime) {
        this.itvmoveWiPushRateTime = inItvmoveWiPushRateTime;
    }

    private Long            itvmoveWorkQueueGkey;
    public Long getItvmoveWorkQueueGkey() {
        return itvmoveWorkQueueGkey;
    }
    public void setItvmoveWorkQueueGkey(Long inItvmoveWorkQueueGkey) {
        this.itvmoveWorkQueueGkey = inItvmoveWorkQueueGkey;
    }

    /**
     * The queue name sits beside itvmoveWorkQueueGkey, but the two setters are independent, so
     * nothing here keeps the name in step with the key.
     */
    private String            itvmoveWorkQueueName;
    public String getItvmoveWorkQueueName() {
        return itvmoveWorkQueueName;
    }
    public void setItvmoveWorkQueueName(String inItvmoveWorkQueueName) {
        this.itvmoveWorkQueueName = inItvmoveWorkQueueName;
    }

    private String            itvmoveQcName;
    public String getItvmoveQcName() {
        return itvmoveQcName;
    }
    public void setItvmoveQcName(String inItvmoveQcName) {
        this.itvmoveQcName = inItvmoveQcName;
    }

    private Long            itvmoveUfvGkey;
    public Long getItvmoveUfvGkey() {
        return itvmoveUfvGkey;
    }
    public void setItvmoveUfvGkey(Long inItvmoveUfvGkey) {
        this.itvmoveUfvGkey = inItvmoveUfvGkey;
    }

    private String            itvmoveContainerId;
    public String getItvmoveContainerId() {
        return itvmoveContainerId;
    }
    public void setItvmoveContainerId(String inItvmoveContainerId) {
        this.itvmoveContainerId = inItvmoveContainerId;
    }

    private Long            itvmoveDiGkey;
    public Long getItvmoveDiGkey() {
        return itvmoveDiGkey;
    }
    public void setItvmoveDiGkey(Long inItvmoveDiGkey) {
        this.itvmoveDiGkey = inItvmoveDiGkey;
    }

    private Long            itvmoveCheGkey;
    public Long getItvmoveCheGkey() {
        return itvmoveCheGkey;
    }
    public void setItvmoveCheGkey(Long inItvmoveCheGkey) {
        this.itvmoveCheGkey = inItvmoveCheGkey;
    }

    private String            itvmoveCheShortName;
    public String getItvmoveCheShortName() {
        return itvmoveCheShortName;
    }
    public void setItvmoveCheShortName(String inItvmoveCheShortName) {
        this.itvmoveCheShortName = inItvmoveCheShortName;
    }

    private Long            itvmoveChePoolGkey;
    public Long getItvmoveChePoolGkey() {
        return itvmoveChePoolGkey;
    }
    public void setItvmoveChePoolGkey(Long inItvmoveChePoolGkey) {
        this.itvmoveChePoolGkey = inItvmoveChePoolGkey;
    }

    private Date            itvmoveStartTime;
    public Date getItvmoveStartTime() {
        return itvmoveStartTime;
    }
    public void setItvmoveStartTime(Date inItvmoveStartTime) {
        this.itvmoveStartTime = inItvmoveStartTime;
    }

    /**
     * Enum-typed fields such as purpose, status, twin-carry type and transfer locations accept
     * null, since no setter checks its argument.
     */
    private WaMovePurposeEnum            itvmovePurpose;
    public WaMovePurposeEnum getItvmovePurpose() {
        return itvmovePurpose;
    }
    public void setItvmovePurpose(WaMovePurposeEnum inItvmovePurpose) {
        this.itvmovePurpose = inItvmovePurpose;
    }

    private Date            itvmoveSnapshotTime;
    public Date getItvmoveSnapshotTime() {
        return itvmoveSnapshotTime;
    }
    public void setItvmoveSnapshotTime(Date inItvmoveSnapshotTime) {
        this.itvmoveSnapshotTime = inItvmoveSnapshotTime;
    }

    private Long            itvmoveWorkAssignmentGkey;
    public Long getItvmoveWorkAssignmentGkey() {
        return itvmoveWorkAssignmentGkey;
    }
    public void setItvmoveWorkAssignmentGkey(Long inItvmoveWorkAssignmentGkey) {
        this.itvmoveWorkAssignmentGkey = inItvmoveWorkAssignmentGkey;
    }

    private ControlItvMoveStatusEnum            itvmoveStatus;
    public ControlItvMoveStatusEnum getItvmoveStatus() {
        return itvmoveStatus;
    }
    public void setItvmoveStatus(ControlItvMoveStatusEnum inItvmoveStatus) {
        this.itvmoveStatus = inItvmoveStatus;
    }

    /**
     * Error details are separate from itvmoveStatus; no code in this class ties setting one to the
     * other.
     */
    private String            itvmoveErrorDetails;
    public String getItvmoveErrorDetails() {
        return itvmoveErrorDetails;
    }
    public void setItvmoveErrorDetails(String inItvmoveErrorDetails) {
        this.itvmoveErrorDetails = inItvmoveErrorDetails;
    }

    /**
     * Origin and destination positions are each kept as a pair of bin key and name. Each setter
     * writes one half only, so callers must update both halves of a pair together.
     */
    private Long            itvmoveOriginPosBinGkey;
    public Long getItvmoveOriginPosBinGkey() {
        return itvmoveOriginPosBinGkey;
    }
    public void setItvmoveOriginPosBinGkey(Long inItvmoveOriginPosBinGkey) {
        this.itvmoveOriginPosBinGkey = inItvmoveOriginPosBinGkey;
    }

    private String            itvmoveOriginPosName;
    public String getItvmoveOriginPosName() {
        return itvmoveOriginPosName;
    }
    public void setItvmoveOriginPosName(String inItvmoveOriginPosName) {
        this.itvmoveOriginPosName = inItvmoveOriginPosName;
    }

    private Long            itvmoveDestPosBinGkey;
    public Long getItvmoveDestPosBinGkey() {
        return itvmoveDestPosBinGkey;
    }
    public void setItvmoveDestPosBinGkey(Long inItvmoveDestPosBinGkey) {
        this.itvmoveDestPosBinGkey = inItvmoveDestPosBinGkey;
    }

    private String            itvmoveDestPosName;
    public String getItvmoveDestPosName() {
        return itvmoveDestPosName;
    }
    public void setItvmoveDestPosName(String inItvmoveDestPosName) {
        this.itvmoveDestPosName = inItvmoveDestPosName;
    }

    private ControlItvMoveTwinCarryTypeEnum itvmoveTwinCarryType;
    public ControlItvMoveTwinCarryTypeEnum getItvmoveTwinCarryType() {
        return itvmoveTwinCarryType;
    }
    public void setItvmoveTwinCarryType(ControlItvMoveTwinCarryTypeEnum inItvmoveTwinCarryType) {
        this.itvmoveTwinCarryType = inItvmoveTwinCarryType;
    }

    /**
     * The twin link is a raw Long key; setting itvmoveTwinCarryType does not set or clear it, or
     * the other way round.
     */
    private Long itvmoveTwinItvMoveGkey;
    public Long getItvmoveTwinItvMoveGkey() {
        return itvmoveTwinItvMoveGkey;
    }
    public void setItvmoveTwinItvMoveGkey(Long inItvmoveTwinItvMoveGkey) {
        this.itvmoveTwinItvMoveGkey = inItvmoveTwinItvMoveGkey;
    }

    /**
     * Integer rather than int, so null means no dispatch order is set, as distinct from order 0.
     */
    private Integer itvmoveDispatchOrder;
    public Integer getItvmoveDispatchOrder() {
        return itvmoveDispatchOrder;
    }
    public void setItvmoveDispatchOrder(Integer inItvmoveDispatchOrder) {
        this.itvmoveDispatchOrder = inItvmoveDispatchOrder;
    }

    /**
     * Boolean wrapper flags have three states: TRUE, FALSE and null. Unboxing a null one into a
     * primitive boolean throws NullPointerException.
     */
    private Boolean         itvmoveIsSynchronousTransferAtOrigin;
    public Boolean getItvmoveIsSynchronousTransferAtOrigin() {
        return itvmoveIsSynchronousTransferAtOrigin;
    }
    public void setItvmoveIsSynchronousTransferAtOrigin(Boolean inItvmoveIsSynchronousTransferAtOrigin) {
        this.itvmoveIsSynchronousTransferAtOrigin = inItvmoveIsSynchronousTransferAtOrigin;
    }

    private Boolean         itvmoveIsSynchronousTransferAtDest;
    public Boolean getItvmoveIsSynchronousTransferAtDest() {
        return itvmoveIsSynchronousTransferAtDest;
    }
    public void setItvmoveIsSynchronousTransferAtDest(Boolean inItvmoveIsSynchronousTransferAtDest) {
        this.itvmoveIsSynchronousTransferAtDest = inItvmoveIsSynchronousTransferAtDest;
    }

    private TransferLocationEnum itvmoveOriginTransferLocation;
    public TransferLocationEnum getItvmoveOriginTransferLocation() {
        return itvmoveOriginTransferLocation;
    }
    public void setItvmoveOriginTransferLocation(TransferLocationEnum inItvmoveOriginTransferLocation) {
        this.itvmoveOriginTransferLocation = inItvmoveOriginTransferLocation;
    }

    private TransferLocationEnum itvmoveDestTransferLocation;
    public TransferLocationEnum getItvmoveDestTransferLocation() {
        return itvmoveDestTransferLocation;
    }
    public void setItvmoveDestTransferLocation(TransferLocationEnum inItvmoveDestTransferLocation) {
        this.itvmoveDestTransferLocation = inItvmoveDestTransferLocation;
    }

    /**
     * The audit fields for created, creator, changed and changer are plain values; no code in this
     * class fills them in.
     */
    private Date            itvmoveCreated;
    public Date getItvmoveCreated() {
        return itvmoveCreated;
    }
    public void setItvmoveCreated(Date inItvmoveCreated) {
        this.itvmoveCreated = inItvmoveCreated;
    }

    private String            itvmoveCreator;
    public String getItvmoveCreator() {
        return itvmoveCreator;
    }
    public void setItvmoveCreator(String inItvmoveCreator) {
        this.itvmoveCreator = inItvmoveCreator;
    }

    private Date            itvmoveChanged;
    public Date getItvmoveChanged() {
        return itvmoveChanged;
    }
    public void setItvmoveChanged(Date inItvmoveChanged) {
        this.itvmoveChanged = inItvmoveChanged;
    }

    private String            itvmoveChanger;
    public String getItvmoveChanger() {
        return itvmoveChanger;
    }
    public void setItvmoveChanger(String inItvmoveChanger) {
        this.itvmoveChanger = inItvmoveChanger;
    }

    // Reference fields.

    private Yard            itvmoveYard;
    /**
     * The Yard field is the only object reference in this class; every other link to a related
     * record is held as a raw Long key.
     */
    public Yard getItvmoveYard() {
        return itvmoveYard;
    }
    public void setItvmoveYard(Yard inItvmoveYard) {
        this.itvmoveYard = inItvmoveYard;
    }
}
