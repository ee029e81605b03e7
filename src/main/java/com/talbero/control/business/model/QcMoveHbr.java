/*
 * Persistent state for a QC move, held as plain fields with accessors, whose identity comes from
 * the gkey. Most links to other records are stored as Long gkeys that QcMove resolves on demand;
 * only the yard is held as an entity. equals and hashCode both read the gkey, so instances compare
 * by database key once they have one and by object identity before that.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

public abstract class QcMoveHbr extends HibernatingEntity implements Serializable{

	@Override
	public Serializable getPrimaryKey() {
		// The gkey is also the primary key reported to the persistence framework.
		return getQcmoveGkey();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		final Object id = getQcmoveGkey();
		// An instance without a gkey is equal only to itself, through the identity check above;
		// otherwise equality needs the same non-null gkey on both sides.
		if (id == null) {
			return false;
		}
		// instanceof accepts any subclass, so a QcMove and another QcMoveHbr subclass with the
		// same gkey count as equal.
		if (!(other instanceof QcMoveHbr)) {
			return false;
		}
		QcMoveHbr that = (QcMoveHbr) other;
		return id.equals(that.getQcmoveGkey());
	}

	@Override
	public int hashCode() {
		final Object id = getQcmoveGkey();
		// Instances without a key hash by identity and keyed ones hash by gkey, so the hash
		// changes when a gkey is set; an instance placed in a hash-based collection before it gets
		// its key must be removed and re-added afterwards to be found.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public Long getQcmoveGkey() {
		return qcmoveGkey;
	}

	public void setQcmoveGkey(Long qcmoveGkey) {
		this.qcmoveGkey = qcmoveGkey;
	}

	public Date getQcmoveSnapshotTime() {
		return qcmoveSnapshotTime;
	}

	public void setQcmoveSnapshotTime(Date qcmoveSnapshotTime) {
		this.qcmoveSnapshotTime = qcmoveSnapshotTime;
	}

	public String getQcmovePlannedCtrId() {
		return qcmovePlannedCtrId;
	}

	public void setQcmovePlannedCtrId(String qcmovePlannedCtrId) {
		this.qcmovePlannedCtrId = qcmovePlannedCtrId;
	}

	public Long getQcmoveQcGkey() {
		return qcmoveQcGkey;
	}

	public void setQcmoveQcGkey(Long qcmoveQcGkey) {
		this.qcmoveQcGkey = qcmoveQcGkey;
	}

	public WiMoveKindEnum getQcmoveMoveKindEnum() {
		return qcmoveMoveKindEnum;
	}

	public void setQcmoveMoveKindEnum(WiMoveKindEnum qcmoveMoveKindEnum) {
		this.qcmoveMoveKindEnum = qcmoveMoveKindEnum;
	}

	public String getQcmoveQcMoveFlowName() {
		return qcmoveQcMoveFlowName;
	}

	public void setQcmoveQcMoveFlowName(String qcmoveQcMoveFlowName) {
		this.qcmoveQcMoveFlowName = qcmoveQcMoveFlowName;
	}

	public Long getQcmoveWorkQueueGkey() {
		return qcmoveWorkQueueGkey;
	}

	public void setQcmoveWorkQueueGkey(Long qcmoveWorkQueueGkey) {
		this.qcmoveWorkQueueGkey = qcmoveWorkQueueGkey;
	}

	public Long getQcmovePlannedSequence() {
		return qcmovePlannedSequence;
	}

	public void setQcmovePlannedSequence(Long qcmovePlannedSequence) {
		this.qcmovePlannedSequence = qcmovePlannedSequence;
	}

	public Long getQcmoveScheduledSequence() {
		return qcmoveScheduledSequence;
	}

	public void setQcmoveScheduledSequence(Long qcmoveScheduledSequence) {
		this.qcmoveScheduledSequence = qcmoveScheduledSequence;
	}

	public Long getQcmoveWorkInstructionGkey() {
		return qcmoveWorkInstructionGkey;
	}

	public void setQcmoveWorkInstructionGkey(Long qcmoveWorkInstructionGkey) {
		this.qcmoveWorkInstructionGkey = qcmoveWorkInstructionGkey;
	}

	public Long getQcmoveQcWorkAssignmentGkey() {
		return qcmoveQcWorkAssignmentGkey;
	}

	public void setQcmoveQcWorkAssignmentGkey(Long qcmoveQcWorkAssignmentGkey) {
		this.qcmoveQcWorkAssignmentGkey = qcmoveQcWorkAssignmentGkey;
	}

	public Long getQcmoveTransportWorkAssignmentGkey() {
		return qcmoveTransportWorkAssignmentGkey;
	}

	public void setQcmoveTransportWorkAssignmentGkey(Long qcmoveTransportWorkAssignmentGkey) {
		this.qcmoveTransportWorkAssignmentGkey = qcmoveTransportWorkAssignmentGkey;
	}

	public Long getQcmoveRelatedQcMoveGkey() {
		return qcmoveRelatedQcMoveGkey;
	}

	public void setQcmoveRelatedQcMoveGkey(Long qcmoveRelatedQcMoveGkey) {
		this.qcmoveRelatedQcMoveGkey = qcmoveRelatedQcMoveGkey;
	}

	public String getQcmoveDelayingActivityId() {
		return qcmoveDelayingActivityId;
	}

	public void setQcmoveDelayingActivityId(String qcmoveDelayingActivityId) {
		this.qcmoveDelayingActivityId = qcmoveDelayingActivityId;
	}

	public CheJobStepStateEnum getQcmoveJobStepStateEnum() {
		return qcmoveJobStepStateEnum;
	}

	public void setQcmoveJobStepStateEnum(CheJobStepStateEnum qcmoveJobStepStateEnum) {
		this.qcmoveJobStepStateEnum = qcmoveJobStepStateEnum;
	}

	public Date getQcmoveTransportArrivalTime() {
		return qcmoveTransportArrivalTime;
	}

	public void setQcmoveTransportArrivalTime(Date qcmoveTransportArrivalTime) {
		this.qcmoveTransportArrivalTime = qcmoveTransportArrivalTime;
	}

	public Date getQcmoveTargetMoveTime() {
		return qcmoveTargetMoveTime;
	}

	public void setQcmoveTargetMoveTime(Date qcmoveTargetMoveTime) {
		this.qcmoveTargetMoveTime = qcmoveTargetMoveTime;
	}

	public Date getQcmoveEstStartTime() {
		return qcmoveEstStartTime;
	}

	public void setQcmoveEstStartTime(Date qcmoveEstStartTime) {
		this.qcmoveEstStartTime = qcmoveEstStartTime;
	}

	public Date getQcmoveEstEndTime() {
		return qcmoveEstEndTime;
	}

	public void setQcmoveEstEndTime(Date qcmoveEstEndTime) {
		this.qcmoveEstEndTime = qcmoveEstEndTime;
	}

	public Date getQcmoveLastKnownMoveTime() {
		return qcmoveLastKnownMoveTime;
	}

	public void setQcmoveLastKnownMoveTime(Date qcmoveLastKnownMoveTime) {
		this.qcmoveLastKnownMoveTime = qcmoveLastKnownMoveTime;
	}

	public String getQcmoveNote() {
		return qcmoveNote;
	}

	public void setQcmoveNote(String qcmoveNote) {
		this.qcmoveNote = qcmoveNote;
	}

	public Yard getQcmoveYard() {
		return qcmoveYard;
	}

	public void setQcmoveYard(Yard qcmoveYard) {
		this.qcmoveYard = qcmoveYard;
	}

	private Long qcmoveGkey;
	/**
	 * Set by QcMove's constructor and compared by isStale.
	 */
	private Date qcmoveSnapshotTime;
	private String qcmovePlannedCtrId;
	/**
	 * Gkey of the QC CHE; getQcmoveQcShortName resolves it, and the short-name predicate matches
	 * against it.
	 */
	private Long qcmoveQcGkey;
	private WiMoveKindEnum qcmoveMoveKindEnum;
	private String qcmoveQcMoveFlowName;
	/**
	 * Work queue gkey, resolved by getQcmoveWorkQueueName and matched by the work-queue-name
	 * predicate.
	 */
	private Long qcmoveWorkQueueGkey;
	private Long qcmovePlannedSequence;
	private Long qcmoveScheduledSequence;
	/**
	 * Work instruction gkey; QcMove loads the instruction from it to read the estimated move time.
	 */
	private Long qcmoveWorkInstructionGkey;
	/**
	 * Gkey of the QC's own work assignment, set by the keyed constructor.
	 */
	private Long qcmoveQcWorkAssignmentGkey;
	/**
	 * Gkey of the transport's work assignment, which getQcmoveTransportName follows to the CHE
	 * name.
	 */
	private Long qcmoveTransportWorkAssignmentGkey;
	private Long qcmoveRelatedQcMoveGkey;
	private String qcmoveDelayingActivityId;
	private CheJobStepStateEnum qcmoveJobStepStateEnum;
	private Date qcmoveTransportArrivalTime;
	private Date qcmoveTargetMoveTime;
	private Date qcmoveEstStartTime;
	private Date qcmoveEstEndTime;
	private Date qcmoveLastKnownMoveTime;
	private String qcmoveNote;

	/**
	 * The only relation held as an entity rather than as a gkey.
	 */
	private Yard qcmoveYard;
}
