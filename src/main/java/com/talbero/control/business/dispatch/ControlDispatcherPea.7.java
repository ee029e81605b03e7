package com.talbero.control.business.dispatch;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.eci.autodb.N4EciPositionOnCheAdapter;
import com.talbero.control.portal.dispatch.DispatchResult;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.util.Date;
import java.util.List;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Session pea behind IControlDispatcher. It dispatches laden ITVs, moves a WI onto a different ITV
 * and turns an automated vessel load back into a yard move on the same ITV.
 */
public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {
    private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

	@Override
	@NotNull
    public DispatchResult attemptLadenItvDispatchAndReturnDr(@NotNull Che inChe) throws BizViolation {
		// Only the first carried WI drives the attempt. The others are checked as its companions
		// inside attemptLadenItvDispatch.
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inChe);
        if(wiList.isEmpty()) {
			LOGGER.error("No laden WIs found while attempting to dispatch the laden " + inChe);
			return new DispatchResult();
		}
		WorkInstruction wi = wiList.get(0);

		DispatchResult dr = attemptLadenItvDispatch(wi);
		// Callers always get a DispatchResult, never null. An empty one means nothing was
		// dispatched.
		if(dr == null) {
			return new DispatchResult();
		}
		return dr;
	}

	/**
	 * If the internal state of entities necessary for being able to dispatch the ITV is known, then dispatch.
	 * @param inWi
	 * @return the dispatch result, empty if nothing was dispatched
	 * @throws BizViolation
	 */
	@NotNull
	private DispatchResult attemptLadenItvDispatch(WorkInstruction inWi) throws BizViolation {
		// The same two builders are passed to every check, for the WI and for each companion, so
		// one log line can carry text from several checks.
		StringBuilder inOutReasonForLog = new StringBuilder();
		StringBuilder inOutReasonForUser = new StringBuilder();

		Che itv = inWi.getMvhsCarryChe();
		String carriedOn = " carried on " + (itv == null ? "NULL" : itv.getCheShortName());
		if( itv == null) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn);
			return new DispatchResult();
		}

		if( ! isWiTypeCandidateForAutoLadenDispatch(inWi, inOutReasonForLog)) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}
		if( ! inWi.isLadenDispatchRequested() ) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn + ", isLadenDispatchRequested = NO");
			return new DispatchResult();
		}
		List<WorkAssignment> activeWas = getControlFinder().findActiveWAsForChe(itv);
		// An active WA blocks dispatch unless shouldAttemptLadenDispatchWithActiveWa allows it.
		// This check runs before the carry and readiness checks, so WIs can be unmarked even when
		// those checks would also have failed.
		if(!activeWas.isEmpty() &&  !shouldAttemptLadenDispatchWithActiveWa(activeWas)) {
			LOGGER.info("attemptLadenItvDispatch ignoring, Found at least one active work assignment for " + ControlUtils.describeChe(itv));
			// Only the first active WA decides whether the WIs on the ITV lose their
			// laden-dispatch request.
			if (shouldUnmarkForLadenDispatch(activeWas.get(0))){
				unmarkForLadenDispatchWisOnItv(itv);
			}
			return new DispatchResult();
		}

		if( ! isWiCarryStatusCandidateForLadenDispatch(inWi, inOutReasonForLog)) {
			LOGGER.trace("attemptLadenItvDispatch ignoring " + inWi + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}
		if( ! isWiReadyForAutoLadenDispatch(inWi, inOutReasonForLog)) {
			LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}

		if( ! isWiReadyForLadenDispatch(inWi, inOutReasonForLog, inOutReasonForUser)) {
			LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + ", " + inOutReasonForLog);
			return new DispatchResult();
		}

		//Checks on companion wis if there is any: they should have the same previous WA and such.
		WorkAssignment prevWa = inWi.getWiItvWorkAssignment();
        // Companions come from the previous ITV WA. If it is null or yields nothing, every WI
        // carried by the ITV is checked instead.
        List<WorkInstruction> wiList = selectDispLadenWiCandidatesToReceive(prevWa);

		if(wiList.isEmpty()) {
			//Fall back to all WIs carried by the ITV.
			wiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(itv);
		}

		// All WIs travel together, so any one companion failing a check aborts the whole dispatch.
		for(WorkInstruction candidateWi : wiList) {
			if(candidateWi.equals(inWi)) {
				//the WI itself is not its own companion
				continue;
			}
			if( ! isWiTypeCandidateForAutoLadenDispatch(candidateWi, inOutReasonForLog)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}
			if( ! isWiCarryStatusCandidateForLadenDispatch(candidateWi, inOutReasonForLog)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}
			if( ! isWiReadyForAutoLadenDispatch(candidateWi, inOutReasonForLog)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}
			if( ! isWiReadyForLadenDispatch(candidateWi, inOutReasonForLog, inOutReasonForUser)) {
				LOGGER.info("attemptLadenItvDispatch ignoring " + inWi.describeWi() + carriedOn + " due to companion " + candidateWi.describeWi() + ", " + inOutReasonForLog);
				return new DispatchResult();
			}

			LOGGER.trace("attemptLadenItvDispatch: " + candidateWi.describeWi() + " - companion of " + inWi.describeWi() + carriedOn + " is in good state to dispatch");
			// If the WI had no previous WA, the first companion that has one supplies it. Later
			// companions are then compared against that WA.
			if(prevWa == null) {
				prevWa = candidateWi.getWiItvWorkAssignment();
				if(prevWa == null) {
					LOGGER.warn("attemptLadenItvDispatch found no previous ITV WA on " + inWi.describeWi() + " nor its companion " + candidateWi.describeWi() + carriedOn);
				} else {
					LOGGER.warn("attemptLadenItvDispatch found no previous ITV WA on " + inWi.describeWi() + ", but did on its companion " + candidateWi.describeWi() + carriedOn);
				}
			} else if (!prevWa.equals(candidateWi.getWiItvWorkAssignment())) {
				LOGGER.warn("attemptLadenItvDispatch: previous ITV " + prevWa.describeWa() + " on " + inWi.describeWi() + " differs from that of its companion " + candidateWi.describeWi()
								+ " - " + candidateWi.getWiItvWorkAssignment());
			}
		}

		// The previous WA belongs to this ITV: dispatch through it.
		if(prevWa != null && prevWa.getWorkassignmentChe().equals(itv)) {
			// Reusing the previous WA is allowed only when that WA's CHE is this same ITV.
			// Otherwise new deliver candidates are selected below.
			LOGGER.info("attemptLadenItvDispatch invoking the background dispatch of " + inWi.describeWiInclDispatchStateInfo() + carriedOn + " with prev.ITV " + prevWa.describeWa());
			return dispatchItvIfLadenAndReturnDispatchAction(prevWa, true);
		}

		if(prevWa == null) {
			LOGGER.warn("attemptLadenItvDispatch found no previous ITV WA on " + inWi.describeWiInclDispatchStateInfo() + carriedOn + ", proceeding to dispatch without the WA");
		} else {
			LOGGER.warn("attemptLadenItvDispatch found different previous ITV " + prevWa.describeWa() + " for " + inWi.describeWi() + carriedOn + ", proceeding to dispatch to " + itv);

		}

        wiList = selectDispLadenWiCandidatesToDeliver(itv);
		return dispatchCandidateWisIfItvLaden(itv, wiList, TransferZoneRedeckingPreference.REFINE);
	}

	/**
	 * Returns true for a null or empty list. It returns false for two or more WAs. A single WA
	 * passes only if its CHE is of kind ASH, its purpose is ITV_RECEIVE, and it either has no WIs
	 * or at least one of its WIs requests laden dispatch.
	 */
	private boolean shouldAttemptLadenDispatchWithActiveWa(List<WorkAssignment> inActiveWas) {
		if(inActiveWas != null && !inActiveWas.isEmpty()){
			if(inActiveWas.size() > 1){
				return false;
			}else{
				WorkAssignment wa = inActiveWas.get(0);
				// This tests the kind of the WA's own CHE, not the kind of the ITV being
				// dispatched.
				if(!CheKindEnum.ASH.equals(wa.getWorkassignmentChe().getCheKindEnum())){
					return false;
				}else if(!WaMovePurposeEnum.ITV_RECEIVE.equals(wa.getWorkassignmentMovePurposeEnum())){
					return false;
				}else{
					List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
					if(wis != null && !wis.isEmpty()){
						for(WorkInstruction wi : wis){
							if(wi.isLadenDispatchRequested()){
								return true;
							}
						}
						return false;
					}else{
						return true;
					}

				}
			}
		}
		return true;
	}

	/**
	 * A deliver WA that is pending rejection after a failed twin pick never unmarks. Any other WA
	 * unmarks only if it is a productive AHT assignment.
	 */
	protected boolean shouldUnmarkForLadenDispatch(@NotNull WorkAssignment inActiveWa) {
		return isDeliverWaRejectedAfterFailedToPickAsTwin(inActiveWa) ? false : inActiveWa.isProductiveAhtWorkAssignment() ? true : false;
	}

	/**
	 * True only when both hold: the purpose is ITV_DELIVER, and the status is PENDING_REJECTION
	 * with a failed-to-pick-as-twin error.
	 */
	private static boolean isDeliverWaRejectedAfterFailedToPickAsTwin(@NotNull WorkAssignment inWa){
		boolean isDeliverWa = WaMovePurposeEnum.ITV_DELIVER.equals(inWa.getWorkassignmentMovePurposeEnum());
		boolean isRejectedAfterFailedToPickAsTwin = WaStatusEnum.PENDING_REJECTION.equals(inWa.getWorkassignmentStatusEnum()) && ControlUtils.isFailedToPickAsTwinError(inWa.getWorkassignmentErrorDetails());
		return isDeliverWa && isRejectedAfterFailedToPickAsTwin;
	}


    /**
	 * Call this when you notice a WI was moved onto an ITV. It detaches the WI from the ITV work assignment
	 * of its former carrier, requesting cancel of that assignment once no other WI is on it, and puts the WI
	 * onto the new ITV.
	 *
	 * @param inNewChe
	 * @param inWorkInstruction
	 * @param inCarryPosition
	 * @param inDoorDirectionEnum
	 * @throws BizViolation
	 */
	@Override
	public void correctWiOnItv(@NotNull Che inNewChe,
							   @NotNull WorkInstruction inWorkInstruction,
							   @NotNull CarryPositionEnum inCarryPosition,
							   @NotNull DoorDirectionEnum inDoorDirectionEnum) throws BizViolation {
		// Only evaluated when the JVM runs with assertions enabled. Otherwise a non-ITV CHE passes
		// this line.
		assert(inNewChe.isItv());

		WorkInstruction previousWi = inWorkInstruction.getPreviousWorkInstruction();
        LOGGER.info("correctWiOnItv: " + inNewChe + ", " + inWorkInstruction.getWiMoveStage().getName() + " " + inWorkInstruction.describeWi() + ", prev WI: "
                + (previousWi == null ? "null" : previousWi.describeWiInclDispatchStateInfo()));

        // A previous WI that is not yet carry- or put-complete blocks the correction, because the
        // unit has not yet arrived where this WI starts.
        if (previousWi != null && !previousWi.isCarryOrPutComplete()) {
			throw BizFailure.create("correctWiOnItv: " + inWorkInstruction.getPrimaryEqId() + " has an incomplete previous WI");
		}

      	if(inWorkInstruction.getWiFromPosition().isProtectedYardPosition()) {
      		throw BizFailure.create(inWorkInstruction.getPrimaryEqId() + " currently in a protected area, should be repositioned to a TZ first");
      	}
      	if(!ControlUtils.isItvSuitablePlan(inWorkInstruction)){
			LOGGER.warn("correctWiOnItv: isItvSuitablePlan=false for " + inWorkInstruction.describeWi() + "; from.isSamePosition(to)=" + inWorkInstruction.getWiFromPosition().equals(inWorkInstruction.getWiToPosition()) + ", doPositionsBelongToSameBlockOrItsTransferZones(from, to)="
					+ ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(inWorkInstruction.getWiFromPosition(), inWorkInstruction.getWiToPosition()));
			// Diagnostics only. The bins two and one levels up are logged as block and model
			// before the failure is thrown.
			AbstractBin fromBin = inWorkInstruction.getWiFromPosition().getPosBin();
			if(fromBin != null) {
				AbstractBin fromBlock = fromBin.findAncestorBinAtLevel(2L);
				AbstractBin fromModel = fromBin.findAncestorBinAtLevel((long) 1);
				LOGGER.warn("correctWiOnItv: fromBin=" + fromBin + ", fromBlock=" + fromBlock + ", fromModel=" + fromModel);
			}
			AbstractBin toBin = inWorkInstruction.getWiToPosition().getPosBin();
			if(toBin != null) {
				AbstractBin toBlock = toBin.findAncestorBinAtLevel(2L);
				AbstractBin toModel = toBin.findAncestorBinAtLevel((long) 1);
				LOGGER.warn("correctWiOnItv: toBin=" + toBin + ", toBlock=" + toBlock + ", toModel=" + toModel);
			}
      		throw BizFailure.create("correctWiOnItv: next WI of " + inWorkInstruction.getPrimaryEqId() + " not ITV-suitable");
      	}
      	// The WI must be at one of these four stages. Anything else fails before the old carrier's
      	// WA is touched.
      	if( inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.PLANNED
                && inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_UNDERWAY
                && inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_READY
                && inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_COMPLETE) {
            throw BizFailure.create("next WI of " + inWorkInstruction.getPrimaryEqId()
                    + " has unexpected move stage " + inWorkInstruction.getWiMoveStage().getName()
                    + ", only PLANNED/CARRY_READY/CARRY_UNDERWAY/CARRY_COMPLETE are allowed");
        }

        WorkAssignment carryWa = inWorkInstruction.getWiItvWorkAssignment();
        if(carryWa == null){
            LOGGER.warn(inWorkInstruction.describeWi() + " has no ITV WA to cancel upon move to " + inNewChe);
        }else {
			LocPosition locPos = new N4EciPositionOnCheAdapter(
                    ContextHelper.getThreadUserContext(), carryWa.getWorkassignmentChe().getCheGkey(), null, null).getLocPosition();
			// UC0C is registered against the old carrier at its current position while the WI is
			// still linked to that carrier's WA.
			getControlManager().registerEcEvent("UC0C", new Date(), carryWa.getWorkassignmentChe(), inWorkInstruction, null, locPos, false);
			inWorkInstruction.updateWiItvWorkAssignment(null);
			// The detach is flushed before the WA's WIs are listed, so this WI is no longer
			// counted as still on it.
			_hibernateApi.flush();

			//Must not cancel the WA while other WIs are still on it.
			List<WorkInstruction> ladenWis = ControlUtils.listWisForWa(carryWa);

			if(ladenWis.isEmpty()) {
				LOGGER.info("Requesting cancel of " + carryWa.describeWa() + " upon move of laden " + inWorkInstruction.describeWi() + " to " + inNewChe);
				// The cancel request is queued only when no WI is left on the old WA.
				enqueueCancelRequest(carryWa, false, "Container corrected onto another AGV");
			} else {
				LOGGER.info("Not canceling " + carryWa.describeWa() + " upon move of laden " + inWorkInstruction.describeWi() + " to " + inNewChe.getCheShortName() + ", other WI(-s) still on " + carryWa.getWorkassignmentChe().getCheShortName() + ": " + WorkInstruction.listOfWisAsString(ladenWis));
			}
        }

		N4EciPositionOnCheAdapter positionOnCheAdapter = new N4EciPositionOnCheAdapter(
        		ContextHelper.getThreadUserContext(), inNewChe.getCheGkey(), inCarryPosition, inDoorDirectionEnum);
    	// The operational position and carriage slot come from the new CHE together with the
    	// requested carry position and door direction.
    	String eciPosOnItv = positionOnCheAdapter.getPosition();
    	String slotOnCarriage = positionOnCheAdapter.getSlotOnCarriage();
		updateWorkInstructionDispatchFields(inWorkInstruction, inNewChe, null);
		inWorkInstruction.updateCarryPosition(inCarryPosition);

		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		ufv.updateCurrentDoorDir(inDoorDirectionEnum);

		LocPosition ufvPos = ufv.getUfvLastKnownPosition();
		ufvPos.updatePosOperationalPosId(eciPosOnItv);
		// The carriage slot is written only for auto trucks. Other ITVs keep whatever slot value
		// the position already had.
		if(inNewChe.isAutoTruck()) {
			ufvPos.setPosSlotOnCarriage(slotOnCarriage);
		}

		if(inCarryPosition == CarryPositionEnum.UNKNOWN) {
			LOGGER.info("skipping UC1C in order to suppress agv_container_update to ECS");
		} else {
			getControlManager().registerEcEvent("UC1C", new Date(), inNewChe, inWorkInstruction, null, ufvPos, false);
		}
		// The stage is advanced only when it differs, so a WI already at CARRY_UNDERWAY is not
		// advanced again.
		if( inWorkInstruction.getWiMoveStage() != WiMoveStageEnum.CARRY_UNDERWAY){
			getControlManager().advanceWiMoveStage(inWorkInstruction, null, WiMoveStageEnum.CARRY_UNDERWAY);
		}
		getControlManager().updateHistoryChesForCarryOnly(inWorkInstruction, inNewChe);
	}


	/**
	 * Undispatches the given vessel load wi back to PLANNED and creates a new wi from the given position,
	 * which is then corrected onto the same automated ITV.
	 *
	 * @param inVesselLoadWi
	 * @param inWorkQueue the work queue of the new wi.
	 * @param inPosition the position of the new wi.
	 * @return the new wi, or null if inVesselLoadWi is not a vessel load
	 * @throws BizViolation if the wi is not on an automated ITV
	 */
	@Override
	@Nullable
	public WorkInstruction unDispatchLoadAndAssignNewYardMove(@NotNull WorkInstruction inVesselLoadWi,
															  @NotNull WorkQueue inWorkQueue,
															  @NotNull LocPosition inPosition) throws BizViolation {
		// A WI that is not a vessel load returns null. A vessel load on a missing or non-automated
		// ITV throws BizViolation at the end.
		if (!WiMoveKindEnum.VeslLoad.equals(inVesselLoadWi.getWiMoveKind())) {
			LOGGER.error("unDispatchLoadAndAssignNewYardMove() - inVesselLoadWi not a vessel load" + inVesselLoadWi.describeWi());
			return null;
		}

		Che che = inVesselLoadWi.getWiItv();
		if(che != null && che.isAgvOrAutoTruck()) {
			// With a twin, this WI goes FWD if its vessel position is forward of the twin's,
			// otherwise AFT. Without a twin it stays UNKNOWN, which makes correctWiOnItv skip
			// UC1C.
			WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(inVesselLoadWi);
			CarryPositionEnum carryPositionEnum = CarryPositionEnum.UNKNOWN;
			if(twinWi != null) {
				carryPositionEnum = getControlManager().isPos1FwdOnVessel(inVesselLoadWi.getWiPosition(), twinWi.getWiPosition()) ? CarryPositionEnum.FWD : CarryPositionEnum.AFT;
			}

			DoorDirectionEnum newWiDoorDirection = DoorDirectionEnum.UNKNOWN;
			SectionDoorDirectionEnum sectionDoorDirectionEnum = null;
			// A door direction is derived only when the target bin is a yard stack. Its parent bin
			// is then downcast to a YardSection.
			if(AbstractBin.isBinInstanceOf(inPosition.getPosBin(), YardStack.class)){
				YardSection section = (YardSection) HibernateApi.getInstance().downcast(inPosition.getPosBin().getAbnParentBin(), YardSection.class);
				sectionDoorDirectionEnum = section.getAcnsnDefaultDoorDirections();

			}
			if(sectionDoorDirectionEnum != null){
				// SAME maps to FWD and any other non-null section value maps to AFT. With no
				// section value the direction stays UNKNOWN.
				if(SectionDoorDirectionEnum.SAME.equals(sectionDoorDirectionEnum)){
					newWiDoorDirection = DoorDirectionEnum.FWD;
				}else{
					newWiDoorDirection = DoorDirectionEnum.AFT;
				}
			}


			ControlUtils.clearWiDispatchFields(che, inVesselLoadWi);
			//Only do this when wiItvWA exists and inactive; an active wiItvWA is left as it is.
			if(inVesselLoadWi.getWiItvWorkAssignment()!=null && !inVesselLoadWi.getWiItvWorkAssignment().hasSomeActiveStatus()) {
				inVesselLoadWi.updateWiItvWorkAssignment(null);
			}

			// The vessel load goes back to PLANNED before the replacement WI is created.
			getControlManager().advanceWiMoveStage(inVesselLoadWi, null, WiMoveStageEnum.PLANNED);

			// The new WI takes the queue's last sequence number as its sequence, and the move
			// number comes from calculateNewWiMoveNumberPrev.
			WorkInstruction wiToBeCreated = WorkInstruction.createWorkInstruction(inVesselLoadWi.getWiUyv(), inVesselLoadWi.calculateNewWiMoveNumberPrev(),
					inWorkQueue, inWorkQueue.getLastSequenceNbr().intValue(), inPosition);

			wiToBeCreated.updateWiMoveHistory(inVesselLoadWi.getWiMoveHistory());

			// The new WI stores the section-derived door direction. The unit's current door
			// direction is set in correctWiOnItv from the vessel load's door direction.
			wiToBeCreated.updateWiDoorDirection(newWiDoorDirection);
			ControlUtils.clearCheOffWiHistory(che, inVesselLoadWi);
			// The checks in correctWiOnItv apply to the new WI, so it can still throw BizFailure
			// here, after the vessel load has already been reverted.
			correctWiOnItv( che, wiToBeCreated, carryPositionEnum, inVesselLoadWi.getWiDoorDirection());

			return wiToBeCreated;
		}
		throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__NOT_AUTO_CHE, null, inVesselLoadWi.getPrimaryEqId());
	}
}
