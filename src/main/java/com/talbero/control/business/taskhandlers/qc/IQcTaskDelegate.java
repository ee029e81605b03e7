/*
 * Declares the operations the QC task handlers call, one per event type, plus capacity and weight
 * checks, service-event recording and discharge support. Event methods take the work assignment
 * first, then the fields a handler reads from the event map. All of them except
 * processQcOrderProgressUpdated declare BizViolation, whereas the capacity checks take a
 * MessageCollector and return a String. The nullness annotations state which arguments callers may
 * leave null.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.qc.dischargebento.DischargeEventInfo;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.business.rules.EventType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IQcTaskDelegate {
	/**
	 * Bean identifier string for this delegate; any lookup by name must use exactly this value.
	 */
	public static final String BEAN_ID = "qcTasks";

	/**
	 * Takes the origin and current positions, the lift mode and a nullable weight, and requires a
	 * non-null event time; the reference, transaction id and positions carry no nullness
	 * annotation.
	 */
	void processQcKnownCntrHandled(@NotNull WorkAssignment inWorkAssignment,
								   String inEquipmentReference,
								   String inTransactionId,
								   EciPosition inOriginPos,
								   EciPosition inCurrPos,
								   EciCraneLiftMode inLiftMode,
								   @Nullable Double inWeight,
								   @NotNull Date inEventTime) throws BizViolation;

	/**
	 * HandleQcUnknownCntrHandled supplies the event's previous position as inOrigPos, which may be
	 * null, and its current position as inCurrPos, which must not be null.
	 */
	void processQcUnknownCntrHandled(@NotNull WorkAssignment inWorkAssignment,
									 String inUnitReference,
									 String inTransactionId,
									 @Nullable EciPosition inOrigPos,
									 @NotNull EciPosition inCurrPos,
									 EciCraneLiftMode inLiftMode,
									 @NotNull Date inEventTime) throws BizViolation;

	void processQcKnownCntrImgCaptured(@NotNull WorkAssignment inWorkAssignment,
									   @NotNull String inUnitReference,
									   Integer inLenFt,
									   @Nullable Double inWeight,
									   @Nullable EciCraneLiftMode inLiftMode) throws BizViolation;

	/**
	 * HandleQcUnknownCntrImgCaptured fills these from the event map, and only the assignment and
	 * unit reference are declared non-null.
	 */
	void processQcUnknownCntrImgCaptured(@NotNull WorkAssignment inWorkAssignment,
										 @NotNull String inUnitReference,
										 @Nullable Integer inLenFt,
										 @Nullable Double inWeight,
										 @Nullable EciCraneLiftMode inLiftMode) throws BizViolation;

	void processQcUnknownCntrMisidentified(@NotNull WorkAssignment inWorkAssignment,
										   @NotNull String inUnitReference) throws BizViolation;

	void processQcKnownCntrMisidentified(@NotNull WorkAssignment inWorkAssignment,
										 @NotNull String unitReference) throws BizViolation;

	/**
	 * Compared with processQcUnknownCntrIdentified, this adds a nullable current position; the
	 * unit reference and transaction id are required.
	 */
	void processQcKnownCntrIdentified(@NotNull WorkAssignment inWorkAssignment,
									  @NotNull String inUnitReference,
									  @NotNull String inTransactionId,
									  String inDesignation,
									  Integer inLenFt,
									  @Nullable Double inWeight,
									  @Nullable EciCraneLiftMode inLiftMode,
									  @Nullable EciPosition inCurrPos) throws BizViolation;

	/**
	 * HandleQcKnownCntrUpdated passes the ECI_UNIT_ID value as inDesignation. There is no
	 * transaction id, and the length, weight, lift mode and position may all be null.
	 */
	void processQcKnownCntrUpdated(@NotNull WorkAssignment inWorkAssignment,
								   @NotNull String inUnitReference,
								   String inDesignation,
								   @Nullable Integer inLenFt,
								   @Nullable Double inWeight,
								   @Nullable EciCraneLiftMode inLiftMode,
								   @Nullable EciPosition inCurrPos) throws BizViolation;

	/**
	 * HandleQcUnknownCntrIdentified supplies the captured unit id as inDesignation, and the
	 * reference and transaction id must be non-null.
	 */
	void processQcUnknownCntrIdentified(@NotNull WorkAssignment inWorkAssignment,
										@NotNull String inUnitReference,
										@NotNull String inTransactionId,
										String inDesignation,
										Integer inLenFt,
										@Nullable Double inWeight,
										EciCraneLiftMode inLiftMode) throws BizViolation;

	/**
	 * HandleQcKnownCntrOnQc calls this with a null unit reference and transaction id, so from that
	 * handler only the assignment and event time carry values.
	 */
	void processQcKnownCntrOnQc(@NotNull WorkAssignment inWorkAssignment,
								String inUnitReference,
								String inTransactionId,
								@NotNull Date inEventTime) throws BizViolation;

	void processQcKnownCntrOffQc(@NotNull WorkAssignment inWorkAssignment,
								 String inUnitReference,
								 String inTransactionId,
								 @NotNull Date inEventTime) throws BizViolation;

	/**
	 * Requires three non-null positions and a non-null command reference. HandleQcUnknownCntrOffQc
	 * passes the unit reference as inQcCmdRef and the unit id as the nullable inQcOrdCtr.
	 */
	void processQcUnknownCntrOffQc(@NotNull WorkAssignment inWorkAssignment,
								   String inUnitReference,
								   String inTransactionId,
								   @NotNull Date inEventTime,
								   @NotNull String inQcCmdRef,
								   @Nullable String inQcOrdCtr,
								   @NotNull EciPosition inOriginPos,
								   @NotNull EciPosition inPrevPos,
								   @NotNull EciPosition inCurrPos) throws BizViolation;

	/**
	 * The key is a primitive long, so a caller holding a Long must make sure it is non-null before
	 * calling.
	 */
	void processQcTargetLockedByAht(WorkAssignment inWorkAssignment,
									String inUnitReferenceIds,
									long inAhtGkey,
									Date inEventTime) throws BizViolation;

	/**
	 * Like processQcTargetLockedByAht, this takes the unit reference ids as one string, but with
	 * an equipment id string in place of a numeric key.
	 */
	void processUnknownCntrLiftedByYardChe(WorkAssignment inWorkAssignment,
										   String inUnitReferenceIds,
										   String inCheId,
										   Date inEventTime) throws BizViolation;

	/**
	 * Declares no BizViolation and returns a MessageCollector; its length is an
	 * EquipNominalLengthEnum rather than feet as an Integer.
	 */
	MessageCollector ensureWeightValidForDestination(WorkAssignment inWorkAssignment, UnitFacilityVisit inUfv,
													 EquipNominalLengthEnum inLenFt,
													 Double inWeight,
													 EciCraneLiftMode inLiftMode,
													 boolean canAddError);

	/**
	 * Each validate method takes the equipment state, a length enum, a non-null weight, an
	 * optional lift type and a non-null MessageCollector, returns a String and declares no
	 * BizViolation.
	 */
	String validateQcCapacity(@NotNull Che inEquipmentState,
							  EquipNominalLengthEnum inFt,
							  @NotNull Double inWeight,
							  @Nullable EciCraneLiftMode inLiftType,
							  @NotNull MessageCollector inMessageCollector);

	String validateAscCapacity(@NotNull Che inEquipmentState,
							   EquipNominalLengthEnum inCntrLength,
							   @NotNull Double inWeight,
							   @Nullable EciCraneLiftMode inLiftType,
							   @NotNull MessageCollector inMessageCollector);

	/**
	 * Adds the unit facility visit to the shared validate parameters.
	 */
	String validateAgvCarryCapacity(@NotNull Che inEquipmentState,
									EquipNominalLengthEnum inFt,
									@NotNull Double inWeight,
									@Nullable EciCraneLiftMode inLiftType,
									UnitFacilityVisit inUfv,
									@NotNull MessageCollector inMessageCollector);

	/**
	 * Also takes an optional work instruction after the unit facility visit; it is the only
	 * validate method that does.
	 */
	String validateAgvLiftCapacity(@NotNull Che inEquipmentState,
								   EquipNominalLengthEnum inFt,
								   @NotNull Double inWeight,
								   @Nullable EciCraneLiftMode inLiftType,
								   UnitFacilityVisit inUfv,
								   @Nullable WorkInstruction wi,
								   @NotNull MessageCollector inMessageCollector);

	/**
	 * @param inEquipmentState
	 * @param entity  work assignment
	 * @param inEventType event type to record
	 * @param inMessage message
	 */
	void recordServiceEventOnCheException(@NotNull Che inEquipmentState, @Nullable Entity entity, @Nullable EventType inEventType, @NotNull String inMessage) throws BizViolation;

	/**
	 * Processing of WorkAssignment (WA) events for tasks for QC.
	 * @param inWorkAssignment      - The work assignment for the task.
	 * @param inOrderProgress       - The work assignment command progress.
	 * @param inEventTime           - The time when the event was generated.
	 */
	void processQcOrderProgressUpdated(@NotNull WorkAssignment inWorkAssignment,
	                                   @Nullable String inOrderProgress,
	                                   @NotNull Date inEventTime);

	/**
	 * Takes the discharge details in one non-null DischargeEventInfo, plus a lift mode whose
	 * nullness is not stated.
	 */
	void dischargeUnit(@NotNull DischargeEventInfo info, EciCraneLiftMode inEciCraneLiftMode) throws BizViolation;

	/**
	 * Finds the reconciled puts onto the quay of a QC transaction, one per unit, once all units of the transaction
	 * have one. Null while none is reconciled, or when the given WA is not the sibling that discharges; a
	 * WorkflowCannotProceedException while some sibling still awaits its put.
	 */
	@Nullable
	Collection<EcEvent> findQcPutOnQuayEventsReadyForDischarge(@NotNull WorkAssignment inWorkAssignment,
															   @NotNull Serializable inQcCheId,
															   String inTransactionId) throws BizViolation;
}
