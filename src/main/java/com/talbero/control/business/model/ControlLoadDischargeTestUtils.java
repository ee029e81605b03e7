/*
 * Builds test fixtures for vessel load, discharge and shift-on-board planning: it creates and
 * advances vessel visits, berths them, creates units with planned work instructions, links those
 * instructions as twins or tandems, and assigns estimated move times. Every lookup goes through
 * the thread's facility, complex and yard from ContextHelper, so callers must set that context
 * before any call. The single-unit planners share one path: purge any unit with the same id,
 * create the unit visit, build vessel or yard positions, create a work queue on the vessel visit
 * at the point of work, then create a PLANNED work instruction. The multi-unit helpers call
 * planUnitLoad or planUnitDsch once per unit and only then set twin and tandem flags, through
 * ControlTestUtils.twinUpPlans or tandemPlans. Failures surface as JUnit assertion failures, Guava
 * precondition exceptions or BizViolation.
 */
package com.talbero.control.business.model;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the JUnit Assert class so its static fail and assert methods can be called unqualified
 * from these static helpers.
 */
public class ControlLoadDischargeTestUtils extends Assert {
	private static final Logger LOGGER = Logger.getLogger(ControlLoadDischargeTestUtils.class);

	/**
	 * Guava Preconditions template with three placeholders filled as expected count, label and
	 * supplied count; three unit ids passed to a quad planner give "expected 4 Unit Ids; 3
	 * supplied".
	 */
	private static final String EXPECTED_ARRAY_LEGNTH_S_SUPPLIED = "expected %s %s; %s supplied";

	/**
	 * Thin wrapper around BaseArgoTest util
	 *
	 * @param inCvId        carrier visit ID
	 * @param inVesselClassId vessel class id
	 * @param inLineId      line ID
	 * @return CarrierVisit
	 */
	public static CarrierVisit createTestVesselVisit(@NotNull final String inCvId, @NotNull final String inVesselClassId, @NotNull final String inLineId) {
		// Logged at forced info both before and after the delegated call, so the inputs and the
		// resulting visit appear together in test logs.
		LogUtils.forceLogAtInfo(LOGGER, String.format("doCreateTestVesselVisit(%s,%s,%s)", inCvId, inVesselClassId, inLineId));
		final CarrierVisit testVesselVisit = BaseArgoTestCase.createTestVesselVisit(inCvId, inVesselClassId, inLineId);
		LogUtils.forceLogAtInfo(LOGGER, String.format("doCreateTestVesselVisit(%s,%s,%s) => %s", inCvId, inVesselClassId, inLineId, testVesselVisit));
		return testVesselVisit;
	}

	/**
	 * This is a convenience method only! Do not use this on any live servers.
	 * Wraps the necessary code for advance a carrier visit from Created/Inbound to Working phase.
	 *
	 * @param inCvId
	 */
	public static void advanceCarrierVisitToWorking(@NotNull final String inCvId) {
		try {
			// Only the thread facility is searched, and the id is resolved as a vessel-type
			// carrier visit.
			final CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, inCvId);
			// The two checks run in order within the same call, so a CREATED or INBOUND visit
			// moves to ARRIVED and then straight on to WORKING; a visit already WORKING or in any
			// other phase is left unchanged.
			if (CarrierVisitPhaseEnum.CREATED.equals(cv.getCvVisitPhase()) || CarrierVisitPhaseEnum.INBOUND.equals(cv.getCvVisitPhase())) {
				cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
			}
			if (CarrierVisitPhaseEnum.ARRIVED.equals(cv.getCvVisitPhase())) {
				cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
			}
		} catch (BizViolation inBv) {
			// A BizViolation from either phase change becomes a test failure carrying its
			// localized message instead of propagating to the caller.
			fail(inBv.getLocalizedMessage());
		}
	}

	/**
	 * Berth VesselVisit at a given berth using the given vessel visit details.
	 *
	 * @param inCvId               CarrierVisit ID
	 * @param inBerthName          Berth name
	 * @param inForeBollardName    Fore Bollard Name
	 * @param inForeBollardOffset  Fore Bollard Offset relative to Berth
	 * @param inAftBollardName     Aft Bollard Name
	 * @param inAftBollardOffset   Aft Bollard Offset relative to Berth
	 * @param inBerthSideTypeEnum  Berth Side Type
	 */
	public static void berthVessel(@NotNull final String inCvId,
								   @NotNull final String inBerthName,
								   @NotNull final String inForeBollardName,
								   @NotNull final Long inForeBollardOffset,
								   @NotNull final String inAftBollardName,
								   @NotNull final Long inAftBollardOffset,
								   @NotNull final BerthSideTypeEnum inBerthSideTypeEnum) {
		LogUtils.forceLogAtInfo(LOGGER, String.format("berthVessel(%s,%s,%s)", inCvId, inBerthName, inBerthSideTypeEnum));
		// checkNotNull makes a missing thread facility fail with a NullPointerException here
		// rather than inside the lookup.
		final Facility threadFacility = Preconditions.checkNotNull(ContextHelper.getThreadFacility());
		final CarrierVisit cv = CarrierVisit.findVesselVisit(threadFacility, inCvId);
		// Berthing is recorded against the vessel visit details resolved from the carrier visit,
		// so a visit without details fails at this check before anything is created.
		final VesselVisitDetails vvd = Preconditions.checkNotNull(VesselVisitDetails.resolveVvdFromCv(cv));
		LogUtils.forceLogAtDebug(LOGGER, String.format("found vvd(%s) for cv(%s) for inCvId(%s)", vvd, cv, inCvId));

		// Berth, bollard names, offsets and side are passed through unchanged; this method only
		// resolves the details from the visit id.
		ControlTestUtils.createVesselVisitBerthing(vvd,
				inBerthName, inForeBollardName, inForeBollardOffset, inAftBollardName, inAftBollardOffset, inBerthSideTypeEnum);
	}

	/**
	 * Creates a work-instruction for a unit to load on a given carrier-visit.
	 *
	 * @param inCvId        carrier visit by id
	 * @param inPow
	 * @param inPlanDetails
	 * @return WorkInstruction that points to the new unit's yard visit
	 * @throws BizViolation
	 */
	@NotNull
	public static WorkInstruction planUnitLoad(@NotNull final String inCvId, @NotNull final PointOfWork inPow, @NotNull final UnitPlanDetails inPlanDetails) throws BizViolation {
		final String unitId = inPlanDetails.getUnitId();
		final String equipTypeId = inPlanDetails.getEqTypeId();
		final String origin = inPlanDetails.getOrigin();
		final String destination = inPlanDetails.getDestination();
		final boolean planAsTwin = inPlanDetails.isPlanAsTwins();
		// Door direction falls back to AFT when the plan details leave it null; the same value
		// builds the vessel position and is stored on the work instruction.
		final DoorDirectionEnum planDoorDirection = inPlanDetails.getDoorDirectionEnum() != null ? inPlanDetails.getDoorDirectionEnum() : DoorDirectionEnum.AFT;

		// Removes any existing unit with this id first, so the unit below is always created anew
		// and repeated calls with one id do not collide.
		ControlTestUtils.purgeUnit(unitId);

		// Find the carrier
		final CarrierVisit vesselVisit = CarrierVisit.findVesselVisit(Preconditions.checkNotNull(ContextHelper.getThreadFacility()), inCvId);

		// Find the truck visit
		final Complex complex = ContextHelper.getThreadComplex();
		// The generic truck visit of the thread complex is given to the unit as its other carrier
		// alongside the vessel visit.
		final CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(complex);

		// create the unit in the yard at the origin position
		final UnitYardVisit uyv = ControlTestUtils.createUnitInYard(unitId, equipTypeId, origin, UfvTransitStateEnum.S40_YARD, truckVisit, vesselVisit);

		// xform the position into the destination carrier
		final LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, destination, planDoorDirection.getKey(), true);

		// The work queue is keyed to the destination vessel position; the last argument is true
		// here, while planUnitDsch and planShobMove pass false.
		final WorkQueue loadWq = ControlTestUtils.createWorkQueueForVesselVisit(vesselVisit, vesselPosition, inPow, planAsTwin, 0L, true);

		// Create the work instruction
		final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, loadWq, WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, vesselPosition);
		wi.setFieldValue(MovesField.WI_DOOR_DIRECTION, planDoorDirection);
		// Sequence and estimated move time are only written when setSequence was called on the
		// plan details; otherwise both stay as created.
		if (inPlanDetails.isSequenceSet()) {
			wi.setFieldValue(MovesField.WI_SEQUENCE, inPlanDetails.getSequence());
			// Estimated move time is now plus the sequence in minutes; sequence 5 gives now + 5 *
			// 60 * 1000 = 300000 ms. getSequence returns a long, so the product is computed in
			// long arithmetic.
			Date time = new Date(System.currentTimeMillis() + inPlanDetails.getSequence() * 60 * 1000);
			wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, time);
		}
		return wi;
	}

	/**
	 * Resolves the point of work by name in the thread yard, failing the test if it is absent,
	 * then delegates to the PointOfWork overload.
	 */
	@NotNull
	public static WorkInstruction planUnitDsch(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final UnitPlanDetails inUnitPlanDetails) throws BizViolation {
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		return planUnitDsch(inCvId, pow, inUnitPlanDetails);
	}

	@NotNull
	public static WorkInstruction planUnitDsch(@NotNull final String inCvId, @NotNull final PointOfWork inPow, @NotNull final UnitPlanDetails inUnitPlanDetails) throws BizViolation {
		final String unitId = inUnitPlanDetails.getUnitId();
		final String origin = inUnitPlanDetails.getOrigin();
		final String dest = inUnitPlanDetails.getDestination();
		// Equipment type falls back to "4200" when the plan details give none.
		final String eqTypeId = inUnitPlanDetails.getEqTypeId() != null ? inUnitPlanDetails.getEqTypeId() : "4200";

		ControlTestUtils.purgeUnit(unitId);

		// Find the carrier
		final CarrierVisit cv = CarrierVisit.findVesselVisit(Preconditions.checkNotNull(ContextHelper.getThreadFacility()), inCvId);
		final CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
		// The unit is created S20_INBOUND on the vessel visit at the origin slot, with the generic
		// truck visit of the thread complex as its other carrier.
		final UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(unitId, eqTypeId, UfvTransitStateEnum.S20_INBOUND, cv, truckVisit, origin);
		assertNotNull(ufv);

		// the unit's visit in the thread yard
		final Yard threadYard = Preconditions.checkNotNull(ContextHelper.getThreadYard());
		// The work instruction hangs off the unit's yard visit for the thread yard; the assertion
		// fails the test if none exists.
		final UnitYardVisit uyv = ufv.getUyvForYard(threadYard);
		assertNotNull(uyv);

		// For discharge, origin names the slot on the vessel and destination names the yard slot:
		// the vessel position anchors the work queue while the yard position becomes the
		// instruction's target.
		final LocPosition vesselPosition = LocPosition.createVesselPosition(cv, origin, DoorDirectionEnum.AFT.getKey(), true);

		// The yard position is sized with the unit's basic length and always uses AFT door
		// direction; the plan details' door direction is not read here.
		final LocPosition yardPos = LocPosition.createYardPosition(threadYard, dest, DoorDirectionEnum.AFT.getKey(), ufv.getBasicLength(), false);

		final WorkQueue wq = ControlTestUtils.createWorkQueueForVesselVisit(cv, vesselPosition, inPow, inUnitPlanDetails.isPlanAsTwins(), 0L, false);

		// Create the work instruction
		final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, yardPos);
		// Same sequence handling as planUnitLoad: the sequence is stored and the estimated move
		// time set to now plus that many minutes.
		if (inUnitPlanDetails.isSequenceSet()) {
			wi.setFieldValue(MovesField.WI_SEQUENCE, inUnitPlanDetails.getSequence());
			Date time = new Date(System.currentTimeMillis() + inUnitPlanDetails.getSequence() * 60 * 1000);
			wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, time);
		}
		return wi;
	}

	/**
	 * Creates plan for a shift on board move for a given unit.
	 *
	 * @param inCvId            Carrier visit Id
	 * @param inPow             PoW
	 * @param inUnitPlanDetails plan details
	 * @return Work Instruction object
	 * @throws BizViolation
	 */
	@NotNull
	public static WorkInstruction planShobMove(@NotNull final String inCvId, @NotNull final PointOfWork inPow, @NotNull final UnitPlanDetails inUnitPlanDetails) throws BizViolation {
		final String unitId = inUnitPlanDetails.getUnitId();
		final String origin = inUnitPlanDetails.getOrigin();
		final String dest = inUnitPlanDetails.getDestination();

		ControlTestUtils.purgeUnit(unitId);

		// Find the carrier
		final CarrierVisit cv = CarrierVisit.findVesselVisit(Preconditions.checkNotNull(ContextHelper.getThreadFacility()), inCvId);
		// Both carrier arguments are the same vessel visit because the unit starts and ends on
		// board; no equipment type is passed here.
		final UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(unitId, UfvTransitStateEnum.S20_INBOUND, cv, cv, origin);
		assertNotNull(ufv);

		// the unit's visit in the thread yard
		final Yard threadYard = Preconditions.checkNotNull(ContextHelper.getThreadYard());
		final UnitYardVisit uyv = ufv.getUyvForYard(threadYard);
		assertNotNull(uyv);

		final LocPosition vesselPosition = LocPosition.createVesselPosition(cv, origin, DoorDirectionEnum.AFT.getKey(), true);

		// Origin and destination are both vessel positions on the same visit; the queue is keyed
		// to the origin and the instruction targets the destination.
		final LocPosition destinationPos = LocPosition.createVesselPosition(cv, dest, DoorDirectionEnum.AFT.getKey(), true);
		final WorkQueue wq = ControlTestUtils.createWorkQueueForVesselVisit(cv, vesselPosition, inPow, inUnitPlanDetails.isPlanAsTwins(), 0L, false);
		// Create the work instruction
		final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.ShiftOnBoard, WiMoveStageEnum.PLANNED, destinationPos);
		// Only the sequence is set; unlike load and discharge, no estimated move time is derived
		// from it.
		if (inUnitPlanDetails.isSequenceSet()) {
			wi.setFieldValue(MovesField.WI_SEQUENCE, inUnitPlanDetails.getSequence());
		}
		return wi;
	}

	@NotNull
	public static Serializable planSingleLoad(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String inUnitId, @Nullable final String inPos) throws BizViolation {
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		// Equipment type "2200", null origin, inPos as the destination vessel slot and no twin
		// flag; the primary key is returned rather than the instruction itself.
		final UnitPlanDetails unitPlanDetails = new UnitPlanDetails(inUnitId, "2200", null, inPos, false);
		final WorkInstruction wi = planUnitLoad(inCvId, pow, unitPlanDetails);
		return wi.getPrimaryKey();
	}

	/**
	 * Creates and returns an array of the 2 WIs which are now TWINs. Use the
	 * resultant array to perform twin-specific functions (like juggling)
	 *
	 * @param inCvId CarrierVisit ID
	 * @param inPowName PoW Name
	 * @param inUnitId1
	 * @param inUnitId2
	 * @param inPos1
	 * @param inPos2
	 * @return
	 * @throws BizViolation
	 */
	@NotNull
	public static Serializable[] planTwinLoad(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String inUnitId1, @NotNull final String inUnitId2, @NotNull final String inPos1,
											  @NotNull final String inPos2) throws BizViolation {
		LogUtils.forceLogAtInfo(LOGGER, String.format("planTwinLoad(%s,%s,%s)", inCvId, inPos1, inPos2));
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		// Both plans carry the twin flag, so each work queue is created with it.
		final UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(inUnitId1, "2200", null, inPos1, true);
		final UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(inUnitId2, "2200", null, inPos2, true);

		final WorkInstruction wi1 = planUnitLoad(inCvId, pow, unitPlanDetails1);
		final WorkInstruction wi2 = planUnitLoad(inCvId, pow, unitPlanDetails2);

		// Linking happens only after both instructions exist; each is then marked as an intended
		// twin put.
		ControlTestUtils.twinUpPlans(wi1, wi2);
		wi1.updateWiTwinIntendedPut(true);
		wi2.updateWiTwinIntendedPut(true);
		// Keys come back in the order the unit ids were given, so index 0 is inUnitId1.
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey()};
	}

	@NotNull
	public static Serializable[] planTandemLoad(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String inUnitId1, @NotNull final String inUnitId2, @NotNull final String inPos1,
											  @NotNull final String inPos2) throws BizViolation {
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		// Both units use "4200" and are joined only as tandem partners, with no twin companions.
		final UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(inUnitId1, "4200", null, inPos1, true);
		final UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(inUnitId2, "4200", null, inPos2, true);

		final WorkInstruction wi1 = planUnitLoad(inCvId, pow, unitPlanDetails1);
		final WorkInstruction wi2 = planUnitLoad(inCvId, pow, unitPlanDetails2);

		// With both twin arguments null, wi1 becomes tandem-with-next and wi2
		// tandem-with-previous, and no twin-with values are set.
		tandemPlans(wi1, null, wi2, null);
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey()};
	}

	public static Serializable[] planTwinDsch(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final UnitPlanDetails inPlanDetails1, @NotNull final UnitPlanDetails inUnitDetails2) throws BizViolation {
		// Discharge counterpart of planTwinLoad: each plan detail goes through planUnitDsch, then
		// the pair is twinned and both are marked as intended twin fetches.
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		final WorkInstruction wi1 = planUnitDsch(inCvId, pow, inPlanDetails1);
		final WorkInstruction wi2 = planUnitDsch(inCvId, pow, inUnitDetails2);

		ControlTestUtils.twinUpPlans(wi1, wi2);
		wi1.updateWiTwinIntendedFetch(true);
		wi2.updateWiTwinIntendedFetch(true);
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey()};
	}

	private static PointOfWork findPointOfWorkByName(final String inPowName) {
		// An unknown name fails the test through assertNotNull instead of returning null to the
		// planners.
		final PointOfWork pow = PointOfWork.findPointOfWorkByName(inPowName, ContextHelper.getThreadYard());
		assertNotNull(pow);
		return pow;
	}

	@NotNull
	public static Serializable[] planTandemDisch(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final UnitPlanDetails inPlanDetails1, @NotNull final UnitPlanDetails inPlanDetails2) throws BizViolation {
		// Two discharges linked as a tandem pair with no twin companions, mirroring
		// planTandemLoad.
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		final WorkInstruction wi1 = planUnitDsch(inCvId, pow, inPlanDetails1);
		final WorkInstruction wi2 = planUnitDsch(inCvId, pow, inPlanDetails2);

		tandemPlans(wi1, null, wi2, null);
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey()};
	}

	/**
	 * Plans two twinned 20s in tandem with a 40 - explicitly get the Gkeys for each WI.
	 *
	 * @param inCvId
	 * @param inPowName
	 * @param inUnit201
	 * @param inUnit202
	 * @param inUnit40
	 * @param inWi20Pos1
	 * @param inWi20Pos2
	 * @param inWi40Pos
	 * @return
	 * @throws BizViolation
	 */
	@NotNull
	public static Serializable[] planTriplet(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String inUnit201, @NotNull final String inUnit202, @NotNull final String inUnit40, @Nullable final String inWi20Pos1, @Nullable final String inWi20Pos2, @Nullable final String inWi40Pos) throws BizViolation {
		// Each unit is planned as a separate load first, so all three instructions exist before
		// any flag is set.
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		final UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(inUnit201, "2200", null, inWi20Pos1, true);
		final UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(inUnit202, "2200", null, inWi20Pos2, true);
		final UnitPlanDetails unitPlanDetails3 = new UnitPlanDetails(inUnit40, "4200", null, inWi40Pos, true);

		final WorkInstruction wi1 = planUnitLoad(inCvId, pow, unitPlanDetails1);
		final WorkInstruction wi2 = planUnitLoad(inCvId, pow, unitPlanDetails2);
		final WorkInstruction wi3 = planUnitLoad(inCvId, pow, unitPlanDetails3);

		// All three instructions are marked as intended twin puts, including the one planned with
		// "4200".
		wi1.updateWiTwinIntendedPut(true);
		wi2.updateWiTwinIntendedPut(true);
		wi3.updateWiTwinIntendedPut(true);

		// With wi1 and wi2 as the twin pair and wi3 as the tandem partner, tandemPlans sets wi1
		// NEXT and wi2 PREV, wi1 tandem-with-next, wi2 both tandem flags and wi3
		// tandem-with-previous.
		tandemPlans(wi1, wi2, wi3, null);
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey(), wi3.getPrimaryKey()};
	}

	/**
	 * @param inCvId
	 * @param inPowName
	 * @param inUnitIds
	 * @param inPos
	 * @return
	 * @throws BizViolation
	 */
	@NotNull
	public static Serializable[] planQuadLoad(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String[] inUnitIds, @NotNull final String[] inPos) throws BizViolation {
		// Both arrays must hold exactly four entries; any other length throws
		// IllegalArgumentException with the shared message before any unit is purged or created.
		Preconditions.checkArgument(inUnitIds.length == 4, EXPECTED_ARRAY_LEGNTH_S_SUPPLIED, 4, "Unit Ids", inUnitIds.length);
		Preconditions.checkArgument(inPos.length == 4, EXPECTED_ARRAY_LEGNTH_S_SUPPLIED, 4, "Positions", inPos.length);

		final PointOfWork pow = findPointOfWorkByName(inPowName);
		// Element i of inUnitIds is paired with element i of inPos, which becomes that unit's
		// destination slot.
		final UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(inUnitIds[0], "2200", null, inPos[0], true);
		final UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(inUnitIds[1], "2200", null, inPos[1], true);
		final UnitPlanDetails unitPlanDetails3 = new UnitPlanDetails(inUnitIds[2], "2200", null, inPos[2], true);
		final UnitPlanDetails unitPlanDetails4 = new UnitPlanDetails(inUnitIds[3], "2200", null, inPos[3], true);

		final WorkInstruction wi1 = planUnitLoad(inCvId, pow, unitPlanDetails1);
		final WorkInstruction wi2 = planUnitLoad(inCvId, pow, unitPlanDetails2);
		final WorkInstruction wi3 = planUnitLoad(inCvId, pow, unitPlanDetails3);
		final WorkInstruction wi4 = planUnitLoad(inCvId, pow, unitPlanDetails4);

		wi1.updateWiTwinIntendedPut(true);
		wi2.updateWiTwinIntendedPut(true);
		wi3.updateWiTwinIntendedPut(true);
		wi4.updateWiTwinIntendedPut(true);

		// Argument order fixes the roles: units 0 and 1 form the first twin pair, units 2 and 3
		// the second, and the two pairs are joined as a tandem.
		tandemPlans(wi1, wi2, wi3, wi4);
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey(), wi3.getPrimaryKey(), wi4.getPrimaryKey()};
	}

	@NotNull
	public static Serializable[] planQuadDisch(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String[] inUnitIds, @NotNull final String[] inPos) throws BizViolation {
		// Delegates with a null starting sequence, so no sequence or estimated move time is set on
		// any of the four instructions.
		return planQuadDisch(inCvId, inPowName, inUnitIds, inPos, null);
	}

	/**
	 * @param inCvId
	 * @param inPowName
	 * @param inUnitIds
	 * @param inPos
	 * @param inSeq     for which unit starts the sequence - returns gkeys of all 4 units
	 * @return
	 * @throws BizViolation
	 */
	@NotNull
	public static Serializable[] planQuadDisch(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String[] inUnitIds, @NotNull final String[] inPos, final Long inSeq) throws BizViolation {
		Preconditions.checkArgument(inUnitIds.length == 4, EXPECTED_ARRAY_LEGNTH_S_SUPPLIED, 4, "Unit Ids", inUnitIds.length);
		Preconditions.checkArgument(inPos.length == 4, EXPECTED_ARRAY_LEGNTH_S_SUPPLIED, 4, "Positions", inPos.length);

		final PointOfWork pow = findPointOfWorkByName(inPowName);

		// Parallel arrays: index i holds the instruction and gkey planned for inUnitIds[i].
		WorkInstruction[] wis = new WorkInstruction[4];
		Serializable[] wiGkeys = new Serializable[4];

		// Local copy so the counter can advance per unit while inSeq itself stays unchanged.
		Long seq = inSeq;
		for (int i = 0; i < inUnitIds.length; i++) {
			// Each entry of inPos is used as that unit's vessel origin, and every unit gets the
			// same destination string.
			final UnitPlanDetails unitPlanDetails = new UnitPlanDetails(inUnitIds[i], "2200", inPos[i], "EQPC", true);
			if (seq != null) {
				// Post-increment gives consecutive sequences: inSeq 10 yields 10, 11, 12 and 13
				// for units 0 to 3, and estimated move times one minute apart.
				unitPlanDetails.setSequence(seq++);
			}
			wis[i] = planUnitDsch(inCvId, pow, unitPlanDetails);
			// Gkeys are collected here, so this overload returns gkeys rather than primary keys.
			wiGkeys[i] = wis[i].getWiGkey();
		}

		// Flags are set only after all four instructions exist.
		for (int i = 0; i < inUnitIds.length; i++) {
			wis[i].updateWiTwinIntendedPut(true);
		}

		// Same role assignment as planQuadLoad: indices 0 and 1 are the first twin pair, 2 and 3
		// the second.
		tandemPlans(wis[0], wis[1], wis[2], wis[3]);
		return wiGkeys;
	}

	@NotNull
	public static Serializable[] planQuadDischarge(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String[] inUnitIds, @NotNull final String[] inPos) throws BizViolation {
		Preconditions.checkArgument(inUnitIds.length == 4, EXPECTED_ARRAY_LEGNTH_S_SUPPLIED, 4, "Unit Ids", inUnitIds.length);
		Preconditions.checkArgument(inPos.length == 4, EXPECTED_ARRAY_LEGNTH_S_SUPPLIED, 4, "Positions", inPos.length);

		final PointOfWork pow = findPointOfWorkByName(inPowName);
		// Here inPos entries are passed as destinations with a null origin.
		final UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(inUnitIds[0], "2200", null, inPos[0], true);
		final UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(inUnitIds[1], "2200", null, inPos[1], true);
		final UnitPlanDetails unitPlanDetails3 = new UnitPlanDetails(inUnitIds[2], "2200", null, inPos[2], true);
		final UnitPlanDetails unitPlanDetails4 = new UnitPlanDetails(inUnitIds[3], "2200", null, inPos[3], true);

		final WorkInstruction wi1 = planUnitDsch(inCvId, pow, unitPlanDetails1);
		final WorkInstruction wi2 = planUnitDsch(inCvId, pow, unitPlanDetails2);
		final WorkInstruction wi3 = planUnitDsch(inCvId, pow, unitPlanDetails3);
		final WorkInstruction wi4 = planUnitDsch(inCvId, pow, unitPlanDetails4);

		wi1.updateWiTwinIntendedPut(true);
		wi2.updateWiTwinIntendedPut(true);
		wi3.updateWiTwinIntendedPut(true);
		wi4.updateWiTwinIntendedPut(true);

		// Same twin and tandem linkage as planQuadLoad, applied to the four discharge
		// instructions.
		tandemPlans(wi1, wi2, wi3, wi4);
		return new Serializable[] {wi1.getPrimaryKey(), wi2.getPrimaryKey(), wi3.getPrimaryKey(), wi4.getPrimaryKey()};
	}

	@NotNull
	public static Long[] planTripletDischarge(@NotNull final String inCvId, @NotNull final String inPowName, @NotNull final String inUnit201, @NotNull final String inUnit202, @NotNull final String inUnit40, @Nullable final String inWi20Pos1, @Nullable final String inWi20Pos2, @Nullable final String inWi40Pos) throws BizViolation {
		// Discharge counterpart of planTriplet with the same twin and tandem roles.
		final PointOfWork pow = findPointOfWorkByName(inPowName);
		final UnitPlanDetails unitPlanDetails1 = new UnitPlanDetails(inUnit201, "2200", null, inWi20Pos1, true);
		final UnitPlanDetails unitPlanDetails2 = new UnitPlanDetails(inUnit202, "2200", null, inWi20Pos2, true);
		final UnitPlanDetails unitPlanDetails3 = new UnitPlanDetails(inUnit40, "4200", null, inWi40Pos, true);

		final WorkInstruction wi1 = planUnitDsch(inCvId, pow, unitPlanDetails1);
		final WorkInstruction wi2 = planUnitDsch(inCvId, pow, unitPlanDetails2);
		final WorkInstruction wi3 = planUnitDsch(inCvId, pow, unitPlanDetails3);

		wi1.updateWiTwinIntendedPut(true);
		wi2.updateWiTwinIntendedPut(true);
		wi3.updateWiTwinIntendedPut(true);

		tandemPlans(wi1, wi2, wi3, null);

		// Returns gkeys typed as Long rather than Serializable primary keys.
		return new Long[] {wi1.getWiGkey(), wi2.getWiGkey(), wi3.getWiGkey()};
	}

	/**
	 *
	 * @param inWorkInstruction first WI in the plan
	 * @param inTwinWi twin, if there is one
	 * @param inTandemWi second WI - if there is a twin, that's the driving de of the tandem
	 * @param inTandemTwinWi twin of the second de, if present
	 */
	public static void tandemPlans(@NotNull final WorkInstruction inWorkInstruction, @Nullable final WorkInstruction inTwinWi, @NotNull final WorkInstruction inTandemWi, @Nullable final WorkInstruction inTandemTwinWi) {
		// update twin-with
		if (inTwinWi != null) {
			// Twin-with marks the order within each pair: the first instruction NEXT and its
			// companion PREV.
			inWorkInstruction.updateWiTwinWith(TwinWithEnum.NEXT);
			inTwinWi.updateWiTwinWith(TwinWithEnum.PREV);
		}
		if (inTandemTwinWi != null) {
			inTandemWi.updateWiTwinWith(TwinWithEnum.NEXT);
			inTandemTwinWi.updateWiTwinWith(TwinWithEnum.PREV);
		}

		// update tandem flags
		inWorkInstruction.updateWiIsTandemWithNext(true);
		if (inTwinWi != null) {
			inTwinWi.updateWiIsTandemWithPrevious(true);
			inTwinWi.updateWiIsTandemWithNext(true);
		}
		inTandemWi.updateWiIsTandemWithPrevious(true);
		if (inTandemTwinWi != null) {
			// The second pair's driving instruction only links forward when that pair has a twin
			// companion.
			inTandemWi.updateWiIsTandemWithNext(true);
			inTandemTwinWi.updateWiIsTandemWithPrevious(true);
		}
	}

	/**
	 * Given a work queue this method will assign EMT to the WIs in that work queue.
	 * EMT for each move will be separated with each other by the given number of minutes.
	 * For twin moves EMTs will be set to be the same as the previous move within the twin.
	 * @param inWq
	 * @param inCycleMinutes
	 */
	public static void generateEmtsForWq(WorkQueue inWq, int inCycleMinutes) {
		// Selects every work instruction of the queue in ascending sequence, so the loop visits
		// them in planned order.
		DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWq.getPrimaryKey()))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));

		// The first non-PREV instruction gets the current time; later ones are spaced from it.
		Date emtForNextCycle = ArgoUtils.timeNow();

		for (WorkInstruction wi : (List<WorkInstruction>)HibernateApi.getInstance().findEntitiesByDomainQuery(dq)) {
			WorkInstruction twinWi = wi.getTwinCompanion();
			// An instruction marked PREV with a companion copies the companion's time; the
			// assertion requires the companion to have a time already, which holds when it sorts
			// earlier. With 2-minute cycles, sequence 1 (NEXT) gets t, sequence 2 (PREV) copies t,
			// and sequence 3 gets t plus 2 minutes.
			if (twinWi != null && wi.getWiTwinWith() == TwinWithEnum.PREV) {
				assertNotNull(twinWi.getWiEstimatedMoveTime());

				wi.setEstimatedMoveTime(twinWi.getWiEstimatedMoveTime());
			} else {
				wi.setEstimatedMoveTime(emtForNextCycle);
				// Only non-PREV instructions advance the clock, so a twin pair uses one cycle
				// between them.
				emtForNextCycle = DateUtils.addMinutes(emtForNextCycle, inCycleMinutes);
			}
		}
	}

	/**
	 * Private constructor: the class is used only through its static helpers.
	 */
	private ControlLoadDischargeTestUtils() {
	}

	public static void purgeAllUnitsOnVessel(String inCvId) {
		// Matches unit facility visits whose position location id equals the given carrier visit
		// id; an empty result purges nothing.
		DomainQuery dq = QueryUtils.createDomainQuery("UnitFacilityVisit")
				.addDqPredicate(PredicateFactory.eq(UnitField.UFV_POS_LOC_ID, inCvId));
		List<UnitFacilityVisit> ufvList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for (UnitFacilityVisit ufv : ufvList) {
			// Purges the whole unit through the unit manager, not just the facility visit.
			ControlTestUtils.getUnitManager().purgeUnit(ufv.getUfvUnit());
		}
	}

	/**
	 * Holds one unit's planning inputs; every field is set by the constructors except the
	 * sequence, which is optional.
	 */
	public static class UnitPlanDetails {

		public UnitPlanDetails(String inUnitId, String inOrigin, String inDestination) {
			// Equipment type null, which planUnitDsch replaces with "4200", door direction AFT and
			// no twin flag.
			this(inUnitId, null, inOrigin, inDestination, DoorDirectionEnum.AFT, false);
		}

		public UnitPlanDetails(String inUnitId, String inEqTypeId, String inOrigin, String inDestination, boolean inPlanAsTwins) {
			this(inUnitId, inEqTypeId, inOrigin, inDestination, DoorDirectionEnum.AFT, inPlanAsTwins);
		}

		public UnitPlanDetails(String inUnitId, String inOrigin, String inDestination, boolean inPlanAsTwin) {
			this(inUnitId, null, inOrigin, inDestination, DoorDirectionEnum.AFT, inPlanAsTwin);
		}

		public UnitPlanDetails(String inUnitId, String inEqTypeId, String inOrigin, String inDestination, DoorDirectionEnum inPlannedDd, boolean inPlanAsTwins) {
			_unitId = inUnitId;
			_eqTypeId = inEqTypeId;
			_origin = inOrigin;
			_destination = inDestination;
			_doorDirectionEnum = inPlannedDd;
			_planAsTwins = inPlanAsTwins;
		}

		/**
		 * Returns this so the sequence can be chained onto construction.
		 */
		public UnitPlanDetails setSequence(long inSeq) {
			_seq = inSeq;
			return this;
		}

		public boolean isSequenceSet() {
			return _seq != null;
		}

		public long getSequence() {
			// -1 stands for unset; the planners call isSequenceSet before reading this.
			return _seq != null ? _seq : -1;
		}

		public String getUnitId() {
			return _unitId;
		}

		public String getOrigin() {
			return _origin;
		}

		public String getDestination() {
			return _destination;
		}

		public boolean isPlanAsTwins() {
			return _planAsTwins;
		}

		public String getEqTypeId() {
			return _eqTypeId;
		}

		public DoorDirectionEnum getDoorDirectionEnum() {
			return _doorDirectionEnum;
		}

		private final String _unitId;
		private final String _origin;
		private final String _destination;
		private final boolean _planAsTwins;
		private final DoorDirectionEnum _doorDirectionEnum;
		private String _eqTypeId;
		/**
		 * Null means no sequence has been set; setSequence boxes the value into it.
		 */
		private Long _seq = null;
	}

	public static EcEvent createEcEventForDischargeFetchFromVessel(String inUnitIdName, Che inQc, String inSpreaderPosDetails) {
		// The event carries the current time, the QC and the unit id; the remaining arguments are
		// passed as null, empty, false or zero.
		EcEvent evt = EcEvent.create(
				"QCFL", new Date(), inQc, inUnitIdName,
				null, null, false, 0l, "", "", "", null, null, false
		);

		String posOpPrefix = EciPosType.QCSPREADER.toString();
		// operational position id: <prefix>.<che short name>.<spreader details>
		String posOpPosId = posOpPrefix + "." + inQc.getCheShortName() + "." + inSpreaderPosDetails;
		evt.setEceventPosOperationalPosId(posOpPosId);

		// Saved and flushed at once so later queries in the same session can find the event.
		HibernateApi.getInstance().save(evt);
		HibernateApi.getInstance().flush();

		return evt;
	}
}
