package com.talbero.control.business.model;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoBerthModelUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.DischargeMisidentificationResolver;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.unit.LengthUnit;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {
	private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	/**
	 * <p>Calculates the compass direction of a bollard-side spreader position from the vessel's
	 * forward direction and which side the high bollard is on</p>
	 *
	 * @param inCv Carrier visit
	 * @param inSpreaderPos A defined spreader position
	 * @return A compass direction for the spreader position, or UNKNOWN if it could not be determined
	 */
	@Override
	public CompassDirectionEnum calcSpreaderPosCompDirection(
			@NotNull CarrierVisit inCv,
			@NotNull SpreaderOrientation.SpreaderPositionEnum inSpreaderPos) {
		CompassDirectionEnum result = CompassDirectionEnum.UNKNOWN;

		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inCv);
		// Uses the last berthing only, so earlier berthings of the same visit are ignored.
		VesselVisitBerthing vvb = vvd.getLastBerthing();
		if (vvb == null) {
			LOGGER.error("calcSpreaderPosCompDirection() - vvb == null for " + inCv.getCvId());
		} else {
			// Only the two bollard positions have a direction. CENTER and any other value return
			// UNKNOWN.
			if (SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPos) ||
					SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD.equals(inSpreaderPos)) {

				IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
				// Calculate compass direction of high bollard
				Boolean highBollardIsFwdOnVessel = controlManager.getHighBollardForwardIndicator(vvb);
				if (highBollardIsFwdOnVessel == null) {
					LOGGER.error("calcSpreaderPosCompDirection() - highBollardIsFwdOnVessel is null for " + vvb);
				} else {
					CompassDirectionEnum fwdOnVesselCompDir = controlManager.getVesselCompassDirection(vvb);
					// The high bollard lies at the vessel's forward direction or at its opposite.
					// Example: if the vessel faces NORTH and the high bollard is aft, the high
					// bollard is SOUTH, HIGHBOLLARD gives SOUTH and LOWBOLLARD gives NORTH.
					CompassDirectionEnum highBollardCompDir =
							highBollardIsFwdOnVessel ? fwdOnVesselCompDir : CompassDirectionUtils.getOppositeDirection(fwdOnVesselCompDir);

					result = SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPos) ?
							highBollardCompDir :
							CompassDirectionUtils.getOppositeDirection(highBollardCompDir);
				}
			}
		}

		return result;
	}


	/**
	 * Fixes a discharge misidentification by resolving the misidentified UFV against the actual UFV.
	 * Specifies carry position and door direction for creating any additional moves.
	 * @param inMisidentifiedUfvGkey
	 * @param inActualUfvGkey
	 * @param inCarryPositionIndicator can be null, then UNKNOWN is used
	 * @param inDoorDirectionIndicator can be null, then UNKNOWN is used
	 */
	@Override
	public void fixMisidentificationOfDischargeUnit(
			@NotNull Long inMisidentifiedUfvGkey,
			@NotNull Long inActualUfvGkey,
			@Nullable String inCarryPositionIndicator,
			@Nullable String inDoorDirectionIndicator) throws BizViolation {
		UnitFacilityVisit misidentifiedUfv = UnitFacilityVisit.hydrate(inMisidentifiedUfvGkey);
		UnitFacilityVisit actualUfv = UnitFacilityVisit.hydrate(inActualUfvGkey);
		// A null indicator becomes UNKNOWN. Non-null strings are mapped by the enum's own lookup.
		CarryPositionEnum carryPositionEnum = (inCarryPositionIndicator == null) ?
				CarryPositionEnum.UNKNOWN :
				CarryPositionEnum.getEnum(inCarryPositionIndicator);
		DoorDirectionEnum doorDirectionEnum = (inDoorDirectionIndicator == null) ?
				DoorDirectionEnum.UNKNOWN :
				DoorDirectionEnum.getEnum(inDoorDirectionIndicator);

		// Do the fix!
		new DischargeMisidentificationResolver().resolveDischargeMisidentification(
				misidentifiedUfv, actualUfv, carryPositionEnum, doorDirectionEnum);
	}


	/**
	 * Gets pair wi gkey if exists and unfinished
	 */
	@Nullable
	public Serializable getNonCompletePairedWI(@NotNull Serializable inWiKey) {
		// The result is null when no WI exists for the key.
		WorkInstruction wi = WorkInstruction.hydrate(inWiKey);
		if (wi != null) {
			// Passing false ignores a completed pair, so null means either no pair exists or the
			// pair is done.
			WorkInstruction pairedWi = ControlUtils.getPairedWIConsiderCompleted(wi, false);
			if (pairedWi != null) {
				return pairedWi.getPrimaryKey();
			}
		}
		return null;
	}

	/**
	 * Gets pair wi gkey if exists
	 */
	@Nullable
	public Serializable getPairedWI(@NotNull Serializable inWiKey) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiKey);
		if (wi != null) {
			// Passing true returns the pair even when it is completed.
			WorkInstruction pairedWi = ControlUtils.getPairedWIConsiderCompleted(wi, true);
			if (pairedWi != null) {
				return pairedWi.getPrimaryKey();
			}
		}
		return null;
	}

	/**
	 * Requests laden dispatch for, or idles, the ITV based on its most recent inactive work assignment,
	 * provided it has no active work assignment.
	 */
	public void requestLadenDispOrMakeItvIdle(@NotNull Che inChe) throws BizViolation {
		WorkAssignment wa = getControlFinder().findMostRecentInactiveItvWorkAssignment(inChe);
		if (wa != null) {

			// Only act when the CHE has no active work assignment
			if (!getControlFinder().activeWorkAssignmentKeysForCheExist(inChe.getCheGkey(), inChe.getCheShortName(), null)) {
				requestLadenDispOrMakeItvIdle(wa);
			} else {
				LOGGER.debug("Not requesting laden dispatch on resuming auto-dispatch for " + inChe + " -- it has an active WA");
			}
		} else {
			LOGGER.debug("Not requesting laden dispatch on resuming auto-dispatch -- no previous inactive WA found for " + inChe);
		}
	}

	@Override
	public void requestLadenDispOrMakeItvIdle(final WorkAssignment inPrevWa) throws BizViolation {
		Che itv = inPrevWa.getWorkassignmentChe();
		// This is only checked when assertions are enabled. Otherwise a non-ITV CHE proceeds.
		assert (itv.isItv());
		// Find laden wis carried by the previous WA's ITV and mark them for laden dispatch,
		// skipping those on the just-completed deliver WA.
		// If none are left, force the ITV to IDLE.
		boolean makeItIdle = true;
		List<WorkInstruction> ladenWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(itv);
		for (WorkInstruction wi : ladenWis) {
			// Skip only WIs that belong to this same WA, and only when that WA is a completed ITV
			// deliver. Those containers are being put down and need no laden dispatch. WIs on any
			// other WA, or on an unfinished one, still keep the ITV busy.
			if (inPrevWa.equals(wi.getWiItvWorkAssignment()) &&
					WaMovePurposeEnum.ITV_DELIVER == inPrevWa.getWorkassignmentMovePurposeEnum() &&
					WaStatusEnum.COMPLETED == inPrevWa.getWorkassignmentStatusEnum()) {
				LOGGER.debug("Not marking for laden dispatch " + wi.describeWi() +
						" carried on " + itv + ", because it is on just-completed " +
						inPrevWa.describeWa());
				continue;
			}
			// At least one carried WI still needs dispatch, so the ITV must not be forced to IDLE.
			makeItIdle = false;
			if (wi.isLadenDispatchRequested()) {
				LOGGER.debug("Already marked for laden dispatch " + wi.describeWi() + " carried on " + itv);
			} else {
				wi.setLadenDispatchRequested(true);
				_persister.saveOrUpdateEntity(wi);
				LOGGER.debug("Marked for laden dispatch " + wi.describeWi() + " carried on " + itv);
			}
		}
		// Reached with makeItIdle true when the ITV carries nothing or only WIs skipped above.
		if (makeItIdle) {
			// An already-IDLE ITV is left alone, so no duplicate IDLE event is registered.
			if (itv.getCheJobStepStateEnum() != CheJobStepStateEnum.IDLE) {
				advanceCheJobStepState(itv, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);
				registerEcEvent("IDLE", new Date(), itv);
				// Flushes the state change and event to the database before this call returns.
				_hibernateApi.flush();
			} else {
				LOGGER.debug("Found no laden WIs to mark for laden dispatch of IDLE " + itv);
			}
		}
	}


	/**
	 * Return Boolean to indicate if the CHE is in the UNAVAIL status
	 * @param inCheGkey serializable key of CHE to be queried
	 * @return whether or not the CHE is UNAVAIL
	 */
	@Override
	public Boolean isCHEStatusUnavailable(@NotNull Serializable inCheGkey) {
		Che che = (Che) HibernateApi.getInstance().load(Che.class, inCheGkey);
		// The result is false for any status other than UNAVAIL.
		return CheStatusEnum.UNAVAIL.equals(che.getCheStatusEnum());
	}


	@Override
	public String getConfigurationIdControlTzDeckerTemporalModel() {
		return ControlConfig.CONTROL_USE_TZ_DECKING_TEMPORAL_MODEL.getConfigId();
	}


	/**
	 * @return whether to prefer ascending lane order, as set in the TZ decker setting
	 */
	public boolean isAscendingLaneOrderPreferred() {
		return ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER.isOn(ContextHelper.getThreadUserContext());
	}

	/**
	 * Creates an ITV receive DI on the WQ's vessel to request an additional AHT for the WQ
	 * @param inWorkQueue AHT WQ
	 * @throws BizViolation if the WQ has no owning carrier visit
	 */
	@Override
	public void requestAdditionalAhtForWorkQueue(@NotNull WorkQueue inWorkQueue) throws BizViolation {
		CarrierVisit cv = inWorkQueue.getOwnerFromLocation();
		if (cv == null) {
			throw dataNotFoundException("getOwnerFromLocation()", inWorkQueue.toString());
		}
		// This is a vessel position with no slot detail, so the DI targets the visit as a whole.
		LocPosition pos = LocPosition.createVesselPosition(cv, null, null);

		DriveInstruction di = DriveInstruction.createDriveInstruction(pos, DriveInstructionTypeEnum.ITV_RECEIVE);
		// Linking the DI to the WQ gkey is what findDriveInstructionCountsByStatus filters on, so
		// the new DI is counted there.
		di.setDiWorkQueueGkey(inWorkQueue.getWqGkey());

		LOGGER.debug(String.format("Created (%s) to send additional AHT for (%s)", di, inWorkQueue));
	}


	/**
	 * Retrieves all drive instructions for the given workQueueGkey and arranges them into counts based on their Status
	 * @param inWqGkey search key
	 * @return Multiset containing counts of DIs grouped by status
	 */
	public Multiset<String> findDriveInstructionCountsByStatus(Serializable inWqGkey) {
		// The result holds one count per status key. It is empty when the WQ has no DIs.
		Multiset<String> result = HashMultiset.create();
		DomainQuery dq = QueryUtils.createDomainQuery(DriveInstruction.class.getSimpleName())
							.addDqField(ControlField.DI_STATUS)
							.addDqPredicate(PredicateFactory.eq(ControlField.DI_WORK_QUEUE_GKEY, inWqGkey));

		QueryResult qr = _hibernateApi.findValuesByDomainQuery(dq);
		for (int i = 0; i < qr.getCurrentResultCount(); i++) {
			DriveInstructionStatusEnum status = (DriveInstructionStatusEnum) qr.getValue(i, ControlField.DI_STATUS);
			result.add(status.getKey());
		}

		return result;
	}

	@Override
	public void updateWiToN4MoveCompletionForWa(@NotNull WorkAssignment inWorkAssignment) {
		List<WorkInstruction> wis = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
		InventoryControlUtils.performN4ToCompleteFlagSet(wis);
	}

	public Optional<Boolean> isPos1HigherOnQuay(@NotNull Long inWiGkey,
	                                                   @NotNull LocPosition inVesselPos1,
	                                                   @NotNull LocPosition inVesselPos2) {
		WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		if (wi == null) {
			LOGGER.warn("Cannot find a WorkInstruction for gkey " + inWiGkey);
			return Optional.absent();
		}

		VesselVisitBerthing vvb = getVesselVisitBerthing(wi);
		if (vvb == null) {
			LOGGER.warn("Cannot find a VesselVisitBerthing for WI " + wi.describeWi());
			return Optional.absent();
		}

		String aftBollardName = vvb.getBrthgAbsBollardAft();
		String foreBollardName = vvb.getBrthgAbsBollardFore();
		if (aftBollardName == null || foreBollardName == null) {
			LOGGER.warn("Missing aft or fore bollard name " +
					"Aft: " + aftBollardName + " Fore: " + foreBollardName);
			return Optional.absent();
		}

		IArgoBerthModelUtils argoBerthModelUtils = (IArgoBerthModelUtils) Roastery.getBean("argoBerthModelUtils");
		double aftOffset = argoBerthModelUtils.calculateBollardTo1dOffsetCm(ContextHelper.getThreadYard().getYrdBinModel(), aftBollardName);
		// A negative offset is treated as a failed lookup, not as a real position.
		if (aftOffset < 0) {
			LOGGER.warn("Failed to calculate 1d offset from aft bollard " + aftBollardName);
			return Optional.absent();
		}

		double foreOffset = argoBerthModelUtils.calculateBollardTo1dOffsetCm(ContextHelper.getThreadYard().getYrdBinModel(), foreBollardName);
		if (foreOffset < 0) {
			LOGGER.warn("Failed to calculate 1d offset from fore bollard " + foreBollardName);
			return Optional.absent();
		}

		// The fore end counts as the high bollard only when its 1d offset is strictly greater.
		// Equal offsets fall through to the aft case, which inverts the answer. Example: fore 5000
		// cm and aft 2000 cm means a position further forward on the vessel is higher on the quay.
		boolean fwdIsHighBollard = Double.compare(foreOffset, aftOffset) > 0;
		if (fwdIsHighBollard) {
			return Optional.of(isPos1FwdOnVessel(inVesselPos1, inVesselPos2));
		}

		return Optional.of(!isPos1FwdOnVessel(inVesselPos1, inVesselPos2));
	}


	public boolean isOpsPosIdQclane(@NotNull String inOpsPosId) {
		return EciPositionSerializer.isSerializedPosOfType(inOpsPosId, EciPosType.QCLANE);
	}


	public boolean isOpsPosIdApron(@NotNull String inOpsPosId) {
		return EciPositionSerializer.isSerializedPosOfType(inOpsPosId, EciPosType.QCSTACK);
	}


	@Nullable
	public Long getBinGkeyOfEciPosition(@NotNull String inOperationalPosId) {
		UserContext uc = ContextHelper.getThreadUserContext();
		// Parses the id using a 20-foot basic length. The result is null when there is no thread
		// user context or the position has no bin.
		EciPosition eciPos = uc != null ? new EciPosition(uc, inOperationalPosId, EquipBasicLengthEnum.BASIC20) : null;
		AbstractBin bin = eciPos != null ? eciPos.getLocPosition().getPosBin() : null;

		return bin != null ? bin.getAbnGkey() : null;
	}

	/**
	 * From LocPosition (used to instantiate EciPosition) gets formatted position.
	 * @param inLocPosition
	 */
	@Nullable
	public String resolveOpsPosIdFromLocPosition(@NotNull LocPosition inLocPosition) {
		final EciPosition eciPos = new EciPosition(ContextHelper.getThreadUserContext(), inLocPosition);
		return eciPos.getFormattedPosition();
	}

	/**
	 * Retrieves the PointOfWork gkey and spreader orientation for the given qclane_offset_mm
	 * @param inQclaneOffset qclane offset in mm
	 * @return a Tuple of the PowGkey and spreader orientation for the QCLANE that was passed to it, or null if none matches
	 * */
	@Override
	@Nullable
	public Tuple<Long, SpreaderOrientation.SpreaderPositionEnum> findPowAndSpreaderPositionFromLaneOffset(long inQclaneOffset) {
		DomainQuery dq = QueryUtils
				.createDomainQuery(PointOfWork.class.getSimpleName())
				.addDqField(ArgoField.POINTOFWORK_QCLANE_OFFSET_MM)
				.addDqPredicate(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_QCLANE_OFFSET_MM));
		// Obsolete POWs are excluded, so a retired POW cannot match.
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
		// Returns the first active POW whose band contains the offset, in whatever order the query
		// yields rows. If the bands of two POWs overlap, which one wins is not fixed by this code.
		for (int i = 0; i < qr.getCurrentResultCount(); i++) {
			Long powQclaneOffset = (Long) qr.getValue(i, ArgoField.POINTOFWORK_QCLANE_OFFSET_MM);
			SpreaderOrientation.SpreaderPositionEnum qcSpreaderPos = resolveQCSpreaderPosFromPowQclaneOffset(powQclaneOffset, inQclaneOffset);
			if (qcSpreaderPos != null) {
				Long powGkey = (Long) qr.getValue(i, ArgoField.POINTOFWORK_GKEY);
				LOGGER.debug("qclane offset " + inQclaneOffset + " matched pow gkey " + powGkey + " and spreader pos " + qcSpreaderPos);
				return Tuple.create(powGkey, qcSpreaderPos);
			}
		}

		LOGGER.warn("No PointOfWork found with a qclane_offset_mm near the qclane offset of " + inQclaneOffset + " mm");
		return null;
	}


	/**
	 * Retrieves the PointofWorkName and spreader orientation for the given qclaneOffset
	 * @param inQclaneOffset
	 * @return a Tuple of the PowName and spreader orientation for the QCLANE that was passed to it, or null if none matches
	 */
	@Override
	@Nullable
	public Tuple<String, SpreaderOrientation.SpreaderPositionEnum> findPowNameAndSpreaderPositionFromLaneOffset(long inQclaneOffset) {
		// When nothing matches, the warning is logged both here and by the lookup it delegates to.
		Tuple<Long, SpreaderOrientation.SpreaderPositionEnum> powAndSpreader = findPowAndSpreaderPositionFromLaneOffset(inQclaneOffset);

		if (powAndSpreader != null) {
			PointOfWork pow = PointOfWork.hydrate(powAndSpreader.getFirst());
			LOGGER.debug("qclane offset of " + inQclaneOffset + " mm matched pow name " + pow.getPointofworkName() +
					" and QC spreader pos " + powAndSpreader.getSecond());
			return Tuple.create(pow.getPointofworkName(), powAndSpreader.getSecond());
		}

		LOGGER.warn("No PointOfWork found with a qclane_offset_mm near the qclane offset of " + inQclaneOffset + " mm");
		return null;
	}

	/**
	 * Resolves the QC spreader position taking the QCLANE and comparing it to the POW Qclane_offset to determine if
	 * believed to be CENTER, LOWBOLLARD or HIGHBOLLARD.
	 * @param inPowQclaneOffset
	 * @param inQclaneOffset
	 * @return spreader position CENTER, LOWBOLLARD or HIGHBOLLARD, or null if none applies
	 */
	SpreaderOrientation.SpreaderPositionEnum resolveQCSpreaderPosFromPowQclaneOffset(long inPowQclaneOffset, long inQclaneOffset) {
		// Each bound is cast to long, so any fractional millimetres are dropped. Worked example,
		// taking five feet as 1524 mm and a POW offset of 10000: CENTER covers 8476..11524,
		// HIGHBOLLARD covers 11525..14572 and LOWBOLLARD covers 5428..8475. Anything outside
		// 5428..14572 returns null.
		long fiveFtInMm = (long) EquipNominalLengthEnum.NOM05.getValueInUnits(LengthUnit.MILLIMETERS);
		long tenFtInMm =(long) EquipNominalLengthEnum.NOM10.getValueInUnits(LengthUnit.MILLIMETERS);

		// Check if within +/- five feet of the POW qclane offset
		long centerUpperBound = inPowQclaneOffset + fiveFtInMm;
		long centerLowerBound = inPowQclaneOffset - fiveFtInMm;
		// CENTER is tested first and includes both of its bounds. A lane offset lying exactly five
		// feet from the POW offset is therefore CENTER, never a bollard position.
		if(inQclaneOffset <= centerUpperBound && inQclaneOffset >= centerLowerBound) {
			return SpreaderOrientation.SpreaderPositionEnum.CENTER;
		}

		// Check if within +/- five feet of ten feet above the POW qclane offset
		long highBollard = inPowQclaneOffset  + tenFtInMm;
		long highBollardUpperBound = highBollard + fiveFtInMm;
		long highBollardLowerBound = highBollard - fiveFtInMm;
		// The lower bound is exclusive because it equals the CENTER upper bound, so the two bands
		// never overlap. Reordering these checks would not change any result.
		if(inQclaneOffset <= highBollardUpperBound && inQclaneOffset > highBollardLowerBound) {
			return SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD;
		}

		// Check if within +/- five feet of ten feet below the POW qclane offset
		long lowBollard = inPowQclaneOffset - tenFtInMm;
		long lowBollardUpperBound = lowBollard + fiveFtInMm;
		long lowBollardLowerBound = lowBollard - fiveFtInMm;
		// The upper bound is exclusive because it equals the CENTER lower bound.
		if(inQclaneOffset < lowBollardUpperBound && inQclaneOffset >= lowBollardLowerBound) {
			return SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD;
		}

		// if we have not been able to return center, high bollard or low bollard, then:
		return null;
	}


	@Override
	public void deleteRtgMoves() {
		LOGGER.debug("Clearing RTG moves table");
		// The query has no predicate, so every RtgMove row is deleted.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("RtgMove"));
	}

	@Override
	public void handleQcStartedOperationEvent(@NotNull String inQcCheShortName,
											  @NotNull Long inQclaneOffsetMm,
											  @NotNull String inWorkQueueName,
											  @NotNull String inVesselVisitId) {
		Yard threadYard = ContextHelper.getThreadYard();
		// Any missing link, whether no thread yard, no CHE or no POW, ends as a null POW and leads
		// to the early return below.
		Che qcChe = threadYard != null ? Che.findCheByShortName(inQcCheShortName, threadYard) : null;
		PointOfWork pointOfWork = qcChe != null ? PointOfWork.findPowByChe(qcChe) : null;

		// if we could not resolve the QC Che to a POW, bail
		if (pointOfWork == null) {
			LOGGER.warn("qcid[" + inQcCheShortName + "] matches no POW." +
					" QC lane offset " + inQclaneOffsetMm + " not updated on any POW");
			return;
		}

		// Update the qc lane offset on the POW
		LogUtils.forceLogAtInfo(LOGGER, "Setting qclane_offset_mm on " + pointOfWork + " to " + inQclaneOffsetMm);
		// The lane offset is saved before the WQ lookup, so it is updated even when no WQ matches.
		pointOfWork.updateQcLaneOffset(inQclaneOffsetMm);

		// Set the wqhasWisSentToTLS flag on the named WorkQueue unless it is a discharge WorkQueue
		IWorkFinder workFinder = (IWorkFinder) Roastery.getBean("workFinder");
		WorkQueue workQueue = workFinder.findWqByNameAndVesselVisitId(inWorkQueueName, inVesselVisitId);
		if (workQueue == null) {
			LOGGER.warn("Cannot update WqhasWisSentToTLS flag. No WorkQueue with name[" +
					inWorkQueueName + "] matches vesselId[" + inVesselVisitId + "]");
		}
		else if (WqTypeEnum.DISCH.equals(workQueue.getWqType())) {
			LOGGER.trace(workQueue + " is a discharge WorkQueue. Not updating WqhasWisSentToTLS field.");
		}
		else {
			LogUtils.forceLogAtInfo(LOGGER, "Setting wqhasWisSentToTLS to true on " + workQueue);
			workQueue.updateWqhasWisSentToTLS(true);
		}
	}
}
