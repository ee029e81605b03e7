/*
 * Abstract persistent base for a crane instruction. It stores a generated key, where the
 * instruction sits in a slot (sequence, location, tier, tandem and twin flags, bin), keys of the
 * related work assignment and presumed work instruction, a presumed unit id, and the status,
 * suspend state and work queue. Identity comes only from the key returned by getCiGkey: equals,
 * hashCode and getPrimaryKey all read it. Setters are protected, so values can only be written
 * from subclasses or this package.
 */
package com.talbero.control.business.model;

import com.talbero.control.business.atoms.CraneInstructionStatusEnum;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;

@SuppressWarnings({"AbstractClassWithoutAbstractMethods"})
public abstract class CraneInstructionHbr extends HibernatingEntity implements Serializable {

	// Hands the generated key to the persistence layer as the primary key, so it is null until a
	// key has been assigned.
	@Override
	public Serializable getPrimaryKey() {

		return getCiGkey();

	}

	// Two instances are equal only when both carry the same non-null key. An instance without a
	// key equals only itself, even when another keyless instance has identical field values.
	// Because the check is instanceof, instances of different subclasses with the same key also
	// compare equal.
	public boolean equals(Object inObject) {

		if (this == inObject)
			return true;
		final Object id = getCiGkey();
		// The identity case has already returned true above, so a null key here means the object
		// is unequal to everything else. This keeps unsaved entities distinct from one another.
		if (id == null)
			return false;
		if (!(inObject instanceof CraneInstructionHbr))
			return false;
		final CraneInstructionHbr that = (CraneInstructionHbr) inObject;
		return id.equals(that.getCiGkey());

	}

	// While the key is null this uses the identity hash, which matches equals. The hash therefore
	// changes when a key is first assigned, which matters for an object already held in a
	// hash-based collection.
	public int hashCode() {

		final Object id = getCiGkey();
		return id == null ? System.identityHashCode(this) : id.hashCode();

	}

	// Generated key that defines identity for equals, hashCode and getPrimaryKey.
	private Long ciGkey;

	public Long getCiGkey() {

		return ciGkey;

	}

	protected void setCiGkey(final Long inCiGkey) {

		this.ciGkey = inCiGkey;

	}

	private Long ciSlotSequence;

	public Long getCiSlotSequence() {

		return ciSlotSequence;

	}

	protected void setCiSlotSequence(final Long inCiSlotSequence) {

		this.ciSlotSequence = inCiSlotSequence;

	}

	private String ciSlotLocId;

	public String getCiSlotLocId() {

		return ciSlotLocId;

	}

	protected void setCiSlotLocId(final String inCiSlotLocId) {

		this.ciSlotLocId = inCiSlotLocId;

	}

	private Long ciSlotLocGkey;

	public Long getCiSlotLocGkey() {

		return ciSlotLocGkey;

	}

	protected void setCiSlotLocGkey(final Long inCiSlotLocGkey) {

		this.ciSlotLocGkey = inCiSlotLocGkey;

	}

	private String ciSlotName;

	public String getCiSlotName() {

		return ciSlotName;

	}

	protected void setCiSlotName(final String inCiSlotName) {

		this.ciSlotName = inCiSlotName;

	}

	private Long ciSlotPosTier;

	public Long getCiSlotPosTier() {

		return ciSlotPosTier;

	}

	protected void setCiSlotPosTier(final Long inCiSlotPosTier) {

		this.ciSlotPosTier = inCiSlotPosTier;

	}

	// A Boolean object rather than a primitive, so null is a possible value besides true and
	// false, and unboxing it needs a null check.
	private Boolean ciSlotIsTandemWithNext;

	public Boolean getCiSlotIsTandemWithNext() {

		return ciSlotIsTandemWithNext;

	}

	protected void setCiSlotIsTandemWithNext(final Boolean inCiSlotIsTandemWithNext) {

		this.ciSlotIsTandemWithNext = inCiSlotIsTandemWithNext;

	}

	private Boolean ciSlotIsTandemWithPrevious;

	public Boolean getCiSlotIsTandemWithPrevious() {

		return ciSlotIsTandemWithPrevious;

	}

	protected void setCiSlotIsTandemWithPrevious(final Boolean inCiSlotIsTandemWithPrevious) {

		this.ciSlotIsTandemWithPrevious = inCiSlotIsTandemWithPrevious;

	}

	private TwinWithEnum ciSlotTwinWith;

	public TwinWithEnum getCiSlotTwinWith() {

		return ciSlotTwinWith;

	}

	protected void setCiSlotTwinWith(final TwinWithEnum inCiSlotTwinWith) {

		this.ciSlotTwinWith = inCiSlotTwinWith;

	}

	// Held as a raw key, whereas the work queue and slot bin below are held as entity references.
	private Long ciQcWorkAssignmentGkey;

	public Long getCiQcWorkAssignmentGkey() {

		return ciQcWorkAssignmentGkey;

	}

	protected void setCiQcWorkAssignmentGkey(final Long inCiQcWorkAssignmentGkey) {

		this.ciQcWorkAssignmentGkey = inCiQcWorkAssignmentGkey;

	}

	private Long ciPresumedWiGkey;

	public Long getCiPresumedWiGkey() {

		return ciPresumedWiGkey;

	}

	protected void setCiPresumedWiGkey(final Long inCiPresumedWiGkey) {

		this.ciPresumedWiGkey = inCiPresumedWiGkey;

	}

	private String ciPresumedUnitId;

	public String getCiPresumedUnitId() {

		return ciPresumedUnitId;

	}

	protected void setCiPresumedUnitId(final String inCiPresumedUnitId) {

		this.ciPresumedUnitId = inCiPresumedUnitId;

	}

	private CraneInstructionStatusEnum ciStatus;

	public CraneInstructionStatusEnum getCiStatus() {

		return ciStatus;

	}

	protected void setCiStatus(final CraneInstructionStatusEnum inCiStatus) {

		this.ciStatus = inCiStatus;

	}

	private WiSuspendStateEnum ciSuspendState;

	public WiSuspendStateEnum getCiSuspendState() {

		return ciSuspendState;

	}

	protected void setCiSuspendState(final WiSuspendStateEnum inCiSuspendState) {

		this.ciSuspendState = inCiSuspendState;

	}

	private WorkQueue ciWorkQueue;

	public WorkQueue getCiWorkQueue() {

		return ciWorkQueue;

	}

	protected void setCiWorkQueue(final WorkQueue inCiWorkQueue) {

		this.ciWorkQueue = inCiWorkQueue;

	}

	private AbstractBin ciSlotBin;

	public AbstractBin getCiSlotBin() {

		return ciSlotBin;

	}

	protected void setCiSlotBin(final AbstractBin inCiSlotBin) {

		this.ciSlotBin = inCiSlotBin;

	}

}
