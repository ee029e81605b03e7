package com.talbero.control.business.dispatch;

import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.autotruck.AutoTruckTwinFeasibilityComponent;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.esb.autodb.util.DoorDirectionCommon;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.framework.business.BaseSessionPea;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControlDispatcherPea extends BaseSessionPea implements IControlDispatcher {

	private static final Logger LOGGER = Logger.getLogger(ControlDispatcherPea.class);

/**
	 * Selects, from the WorkInstructions currently carried by the Che, those that can be delivered together.
	 * The first accepted WI defines the destination (work queue for vessel-bound WIs, otherwise block, transfer
	 * zone lane and door direction); further WIs are accepted only if they match it. At most two WIs are selected.
	 * @param inItv				The Che for which to find laden WI candidates
	 * @return					The list of currently-carried WorkInstructions that are ready for delivery on this Che
	 */
	@NotNull
	private List<WorkInstruction> selectDispLadenWiCandidatesToDeliver(@NotNull Che inItv) {
		List<WorkInstruction> candidateWis = new ArrayList<WorkInstruction>();
		List<WorkInstruction> carriedWiList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(inItv);
		if (carriedWiList.size() > 2) {
			// Only logged; dispatch continues with the carried WIs.
			LOGGER.error("selectDispLadenWiCandidatesToDeliver saw " + carriedWiList.size() + " WIs carried by ITV "
					+ inItv.getCheShortName() +
					": " + WorkInstruction.listOfWisAsString(carriedWiList));
		}
		AbstractYardBlock waDestBlock = null;
		Long waDestTpGkey = null;
		DoorDirectionEnum waCurDoorDir = null;
		WorkQueue waWq = null;
		for (WorkInstruction wi : carriedWiList) {
			StringBuilder inOutReason = new StringBuilder();
			// The check appends its reason to inOutReason, which is logged only when the WI is
			// skipped.
			if (!isWiCarryStatusCandidateForLadenDispatch(wi, inOutReason)) {
				LOGGER.warn("selectDispLadenWiCandidatesToDeliver skipping " + wi.describeWi()
					+ ", " + inOutReason);
				continue;
			} else if (wi.getWiToPosition() != null && wi.getWiToPosition().isVesselPosition()) {
				// For vessel-bound containers, it's ok for them to have diverse destinations within the vessel.
				// For the 1st vessel-bound container we deliver, store the associated WorkQueue and then for
				// further vessel-bound containers make sure they match.
				if (waWq == null) {
					// The first vessel-bound WI fixes the work queue even when that queue is null;
					// a null queue is then replaced by the next vessel-bound WI's queue. A later
					// WI with no queue is accepted against any stored queue.
					waWq = wi.getWiWorkQueue();
				} else if (wi.getWiWorkQueue() != null) {
					if (!waWq.equals(wi.getWiWorkQueue())) {
						LOGGER.info("selectDispLadenWiCandidatesToDeliver skipping " + wi.describeWi()
							+ " planned in " + wi.getWiWorkQueue().getWqName() + ", because new WA for "
							+ inItv.getCheShortName() + " has WI in " + waWq.getWqName());
						continue;
					}
				}
			} else {
				AbstractYardBlock thisWiDestBlock = ControlUtils.getOwnerBlock(wi.getWiToPosition());
				// Null unless the to-position is a transfer point.
				Long thisWiTpGkey = getTpGkeyIfPosIsTp(wi.getWiToPosition());
				// An UNKNOWN door direction is treated the same as no door direction.
				DoorDirectionEnum thisWiCurDoorDir = wi.getWiUfv().getUfvDoorDirection();
				if (thisWiCurDoorDir == DoorDirectionEnum.UNKNOWN) {
					thisWiCurDoorDir = null;
				}
				// waDestBlock stays null after an accepted WI with no block, so each later
				// non-vessel WI is handled as the first again. Vessel-bound candidates also count
				// here, so a block-bound WI is refused after any vessel-bound candidate.
				if (waDestBlock == null) {
					// 1st WI.  This will define the destination block, and all WorkInstructions to be carried by this
					// WorkAssignment must go to this block.
					if (thisWiDestBlock != null && !candidateWis.isEmpty()) {
						// A WI with a block cannot join candidates that have no block.
						LOGGER.info("selectDispLadenWiCandidatesToDeliver skipping " + wi.describeWi()
							+ " planned to block " + thisWiDestBlock.getAbnName() + ", because "
							+ inItv.getCheShortName()
							+ " already has candidate WIs with no block " + WorkInstruction.listOfWisAsString(candidateWis));
						continue;
					}
					waDestBlock = thisWiDestBlock;
					// Destination transfer point, if the WI goes to one
					waDestTpGkey = thisWiTpGkey;
					waCurDoorDir = thisWiCurDoorDir;
				} else if (inItv.isAutoShuttle()) {
					// Auto shuttles skip the destination checks below
				} else if (thisWiDestBlock == null) {
					// While we are delivering multiple containers, consider the destination of anything moving to a real block
					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" with NO block, because new WA for ").append(inItv.getCheShortName())
							  .append(" is destined for ").append(waDestBlock.getAbnName());
						LOGGER.info(logMsg.toString());
					}
					continue;
				} else if (!thisWiDestBlock.equals(waDestBlock)) {
					// While we are delivering multiple containers, consider the destination of anything moving to a real block
					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" planned to block ").append(thisWiDestBlock.getAbnName())
							  .append(", because new WA for ").append(inItv.getCheShortName())
							  .append(" has cntr destined for ").append(waDestBlock.getAbnName());
						LOGGER.info(logMsg.toString());
					}
					continue;
				} else if (thisWiTpGkey != null && waDestTpGkey != null
						&& !YardStack.isStackInSameTzLane(thisWiTpGkey, waDestTpGkey)) {
					// Skip WIs destined for a different lane of the Transfer Zone

					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" planned to lane ").append(thisWiTpGkey)
							  .append(", because new WA for ").append(inItv.getCheShortName())
							  .append(" has cntr destined for lane ").append(waDestTpGkey);
						LOGGER.info(logMsg.toString());
					}
					continue;
				} else if (inItv.isAutoTruck() ) {
					// Check that assigned twins should be delivered together
					WorkInstruction twinWi = carriedWiList.get(0);
					// The twin is always the first carried WI, whether or not that one was
					// accepted. Only a TWIN_SECOND WI is dropped, and only when the component says
					// the pair must run separately.
					AutoTruckTwinFeasibilityComponent dispatchOrderSelector = new AutoTruckTwinFeasibilityComponent(wi, twinWi);
					// An auto truck never reaches the door direction branch below, so its WIs are
					// not compared by door direction.
					if (JobExecutionOrderEnum.TWIN_SECOND.convertTo().equals(wi.getWiItvDispatchOrder())&&dispatchOrderSelector.shouldExecuteTwinsSeparately())								{
							{
								StringBuilder logMsg = new StringBuilder();
								logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi()).append(" as twins should be delivered separately and the wi dispatch order is ").append(wi.getWiItvDispatchOrder());
								LOGGER.info(logMsg.toString());
							}
							continue;
						}
				} else if (thisWiCurDoorDir != null && waCurDoorDir != null && !thisWiCurDoorDir.equals(waCurDoorDir)) {
					// While we are delivering multiple containers, consider block and DOOR_DIRECTION.  Note this doesn't look at
					// requested door direction
					{
						StringBuilder logMsg = new StringBuilder();
						logMsg.append("selectDispLadenWiCandidatesToDeliver skipping ").append(wi.describeWi())
							  .append(" with cur.door ").append(thisWiCurDoorDir.getKey())
							  .append(", because new WA for ").append(inItv.getCheShortName())
							  .append(" has cntr with door ").append(waCurDoorDir.getKey());
						LOGGER.info(logMsg.toString());
					}
					continue;
				}
			}
			// The size check runs only after a WI has passed every filter, so a third accepted WI
			// ends the loop and at most two are returned; any WIs after it are never examined.
			if (candidateWis.size() > 1) {
				// enough
				break;
			}
			candidateWis.add(wi);
		}
		logSelectDispLadenWiCandidatesToDeliverResult(inItv.getCheShortName(), candidateWis, waWq, waDestBlock, waDestTpGkey, waCurDoorDir);
		return candidateWis;
	}

	private static void logSelectDispLadenWiCandidatesToDeliverResult(
		@NotNull String inAgvName, @NotNull List<WorkInstruction> inCandidatesList, @Nullable WorkQueue inWq,
		@Nullable AbstractYardBlock inDestBlock, @Nullable Long inDestLane, @Nullable DoorDirectionEnum inDoorDirection) {
		// Returns before any string is built, so the list formatting costs nothing unless debug
		// logging is on.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		if (inCandidatesList.isEmpty()) {
			LOGGER.debug("selectDispLadenWiCandidatesToDeliver found no WIs to deliver on " + inAgvName);
			return;
		}
		// When a work queue was fixed, only the point of work is logged. Any block, lane or door
		// found for yard-bound candidates is left out of this line.
		if (inWq != null) {
			PointOfWork pow = inWq.getWqPowViaWorkShift();
			String wqPowName = pow == null ? "undefined POW (no work shift)" : pow.getPointofworkName();
			LOGGER.debug("selectDispLadenWiCandidatesToDeliver considering "
					+ WorkInstruction.listOfWisAsString(inCandidatesList, true)
					+ " to deliver on " + inAgvName + " to " + wqPowName +
					" (" + inWq.getWqName() + ")"
			);
			return;
		}
		String destStr = "";
		if (inDestBlock != null) {
			if (inDestLane != null) {
				destStr = " to lane " + inDestLane + " of " + inDestBlock.getAbnName();
			} else {
				destStr = " to " + inDestBlock.getAbnName();
			}
		}
		if (inDoorDirection != null) {
			destStr += ", cur.door " + inDoorDirection.getKey();
		}
		LOGGER.debug("selectDispLadenWiCandidatesToDeliver considering "
				+ WorkInstruction.listOfWisAsString(inCandidatesList, true)
				+ " to deliver on " + inAgvName + destStr);
	}

	private void validateMoveStageForLadenDispatch(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {

		WorkInstruction twinWi = getControlFinder().findScheduledTwinCarryCompanion(inWorkInstruction);

		// With a twin, it is enough that either WI is being carried; if neither is, only a warning
		// is logged. Without a twin, the WI itself must be carried or a BizViolation is thrown.
		if (twinWi != null) {
			if (!inWorkInstruction.isBeingCarried() && !twinWi.isBeingCarried()) {
				LOGGER.warn("validateMoveStageForLadenDispatch encountered "
					+ inWorkInstruction.getWiMoveStage().getName() + " " + inWorkInstruction.describeWi()
					+ " and its twin "
					+ twinWi.getWiMoveStage().getName() + " " + twinWi.describeWi()
					+ ", expected at least one of them CARRY_UNDERWAY, proceeding with dispatch");
			}
		} else {
			if(!inWorkInstruction.isBeingCarried()) {
				throw BizViolation.create(ControlPropertyKeys.WFTH_WRONG_WI_MOVE_STAGE_FOR_LADEN_DISP, null, inWorkInstruction.getWiMoveStage().getName(), inWorkInstruction.describeWi());
			}
		}
		// The position check below applies only to a WI that is itself being carried. An uncarried
		// WI that passed the twin check returns here.
		if (!inWorkInstruction.isBeingCarried()) {
			return;
		}
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		if (fromPosition != null) {
			// A unit whose last known position differs from the from-position is still dispatched;
			// the previous WI's stage is logged to show why.
			if (!inWorkInstruction.getWiUfv().getUfvLastKnownPosition().equals(fromPosition)) {
				String unitAtName = inWorkInstruction.getWiUfv().getUfvLastKnownPosition().getPosName();
				// The unit is not at the WI's from-position; dispatch is still allowed, only a warning is logged.
				WorkInstruction prevWi = inWorkInstruction.getPreviousWorkInstruction();
				String prevWiStr = "no prev. WI";
				if (prevWi != null) {
					prevWiStr = "prev. " + prevWi.describeWi() + " is " + prevWi.getWiMoveStage().getName();
				}
				LOGGER.warn("validateMoveStageForLadenDispatch allowing dispatch of " + inWorkInstruction.describeWi()
						+ " although unit not yet at " + fromPosition.getPosName() + ", " + prevWiStr);
			}
		}
	}

	/**
	 * @return true if the Che is laden
	 */
	public boolean isTheCheLaden(Che inChe) {
		return ControlUtils.isTheCheLaden(inChe);
	}

	private IJobStepManager getJobStepManager() {
		// Beans are looked up from Roastery on every call; none of these getters keeps a
		// reference.
		return (IJobStepManager) Roastery.getBean("jobStepManager");
	}

	/**
	 * @return Returns control manager.
	 */
	@NotNull
	protected IControlManager getControlManager() {
		return (IControlManager) Roastery.getBean("controlManager");
	}

	@NotNull
	protected IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	private static IQcMoveManager getQcMoveManager() {
		return (IQcMoveManager) Roastery.getBean("qcMoveManager");
	}

	@NotNull
	private static IServicesFinder getServicesFinder() {
		return (IServicesFinder) Roastery.getBean("servicesFinder");
	}

	@NotNull
	private static IWorkAssignmentManager getWorkAssignmentManager() {
		return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
	}

	@NotNull
	private static UnitFinder getUnitFinder() {
		return (UnitFinder) Roastery.getBean("unitFinder");
	}

	@NotNull
	private static IYardManager getYardManager() {
		return (IYardManager) Roastery.getBean("yardManager");
	}

	public IDispatchValidator getLadenDispatchValidator() {
		return (IDispatchValidator) Roastery.getBean("ladenDispatchValidator");
	}

	public IDispatchValidator getUnLadenDispatchValidator() {
		return (IDispatchValidator) Roastery.getBean("unladenDispatchValidator");
	}

	/**
	 * @return get enriched drive provider
	 */
	public static IParallelBufferDataProvider getParallelBufferDataProvider() {
		return (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
	}

	/**
	 * @return get the work finder PEA
	 */
	public static IWorkFinder getWorkFinder() {
		return (IWorkFinder) Roastery.getBean("workFinder");
	}

	private void recordServiceEventOnFailedMaintenanceService(@NotNull Che inChe,
			@NotNull StackBlock inTransferZoneBlock)
			throws BizViolation {
		// Raised as a TZ_DECKER_FAIL_TO_DECK event on the Che. Duplicates are checked before
		// recording.
		String errorMsg = "Cannot send " + inChe.getCheShortName() + " to maintenance, no TP slot is available";
		EventType eventType = EventType.resolveIEventType(EventEnum.TZ_DECKER_FAIL_TO_DECK);
		InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inChe, inTransferZoneBlock, eventType,
				errorMsg);
	}

	/**
	 * For an assignment that is not the first one, sets the transfer zone redecking preference to NONE unless the
	 * unit sits in a regular yard position with no non-intrastack ASC WI ahead, or is planned from the QC transfer
	 * zone to a regular block.
	 *
	 * @param inUnitAssignment	The unit we're going to move
	 * @param inIsFirstAssignment True if this is the 1st container being moved in the assignment.
	 * @throws BizViolation	If the unit yard visit is not in the database
	 */
	protected void refineRedeckingPreferenceForSecondTwin(CheUnitAssignment inUnitAssignment,
														  boolean inIsFirstAssignment) throws BizViolation {

		// The first assignment keeps whatever redecking preference it already has.
		if (!inIsFirstAssignment) {
			Long uyvGkey = (Long) inUnitAssignment.getUyvGkey();
			UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, uyvGkey);
			if (uyv == null) {
				throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE,
						null, "UFV key " + uyvGkey);
			}
			// Find the WIs of this unit that an ASC can handle.
			List<WorkInstruction> wisForDecking = getControlManager().findWorkInstructionsDispatchableToCheKind(
					uyv.getSortedMoveChain(), CheKindEnum.ASC);
			WorkInstruction wiForDecking = null;
			// wiForDecking ends as the last ASC-dispatchable WI in the move chain that is not an
			// intra-stack plan, or null if there is none.
			for (WorkInstruction wi : wisForDecking) {
				if (ControlUtils.isIntraStackPlan(wi)) {
					// Intra-stack moves are not considered for decking
					continue;
				}
				wiForDecking = wi;
			}
			LocPosition ufvPosition = uyv.getUyvUfv().getUfvLastKnownPosition();
			boolean isYardPosition = ufvPosition.isYardPosition() && !ufvPosition.isTransferZone();
			// This starts as true for any unit in the QC transfer zone. It stays true when the
			// chain is empty or the next WI has no to-position.
			boolean plannedFromQcTzToBlock = ufvPosition.isQcTransferZonePosition();
			// If the unit is in the QC transfer zone, check whether its next move goes to a regular yard block.
			List<WorkInstruction> plans = uyv.getSortedMoveChain();
			if (plannedFromQcTzToBlock && !plans.isEmpty()) {
				// just look at the next WI
				WorkInstruction nextWi = plans.get(0);
				if (nextWi != null && nextWi.getWiToPosition() != null) {
					plannedFromQcTzToBlock = nextWi.getWiToPosition().isYardPosition() && !nextWi.getWiToPosition().isTransferZone();
				}
			}
			// The preference is cleared when an ASC WI remains or the unit is not in a regular
			// yard position. It is never cleared when the unit is going from the QC transfer zone
			// to a regular block. For example, a unit in a regular stack with no ASC WI keeps its
			// preference.
			if ((wiForDecking != null || !isYardPosition) && !plannedFromQcTzToBlock) {
				inUnitAssignment.setTransferZoneRedeckingPreference(TransferZoneRedeckingPreference.NONE);
			}
		}
	}

	/**
	 * For intrastack moves, the door direction is taken from the orientation of the from-position.
	 * For outbound and inbound moves, the door direction is resolved only if it is currently ANY.
	 */
	private void updateDoorDirectionForAscMovesIfNecessary(
		@NotNull WorkInstruction inWi,
		WaMovePurposeEnum inWaMovePurposeEnum) {
		// For intrastack moves the door direction is overwritten from the from-position
		// orientation whatever its current value. It is left unchanged if the orientation has no
		// matching door direction.
		if (AscMove.isIntrastack(inWaMovePurposeEnum)) {
			LocPosition fromPos = inWi.getWiFromPosition();
			DoorDirectionEnum doorDirection = DoorDirectionEnum.getEnum(fromPos.getPosOrientation());
			if (doorDirection == null) {
				LOGGER.warn(inWi.describeWi() + " fromPosition orientation cannot be translated to door direction: "
					+ fromPos.getPosOrientation());
				return;
			}
			if (!Objects.equals(inWi.getWiDoorDirection(), doorDirection)) {
				LOGGER.info("updating " + inWi + " door direction from " + inWi.getWiDoorDirection() + " to " + doorDirection);
				inWi.updateWiDoorDirection(doorDirection);
			}
		} else if (DoorDirectionEnum.ANY.equals(inWi.getWiDoorDirection())) {
			if (AscMove.isOutbound(inWaMovePurposeEnum)) {
				setDoorDirectionForOutboundAscMoves(inWi);
			} else if (AscMove.isInbound(inWaMovePurposeEnum)) {
				// Updating the AscDoorDirection attribute to the proper Door Direction
				// based on the door direction of the respective transfer zone WI of the inbound WI.

				WorkInstruction tzWi = inWi.getPreviousWorkInstruction();
				// Without a previous WI there is no transfer zone direction to copy, so ANY is
				// kept.
				if (tzWi != null) {
					setDoorDirectionForInboundAscMoves(inWi, tzWi);
				} else {
					LOGGER.debug("Unable to update the DoorDirection for " + inWi + " and leaving it as " + inWi.getWiDoorDirection());
				}
			}
		}
	}

	private void setDoorDirectionForInboundAscMoves(@NotNull WorkInstruction inAscWi,
													@NotNull WorkInstruction inTzWi) {
		DoorDirectionEnum tzWiDoorDirection = inTzWi.getWiDoorDirection();
		// An absolute direction does not depend on how the blocks face, so it is copied to the ASC
		// WI unchanged.
		if (!DoorDirectionCommon.isRelativeDirection(tzWiDoorDirection)) {
			LOGGER.debug("Transfer WI door direction " + tzWiDoorDirection + " is not a relative direction, setting "
				+ inAscWi.describeWi() + " door direction to the same value");
			inAscWi.updateWiDoorDirection(tzWiDoorDirection);
			HibernateApi.getInstance().saveOrUpdate(inAscWi);
			return;
		}

		AbstractBin transferWiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inTzWi.getWiToPosition());
		AbstractBin contextWiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inAscWi.getWiToPosition());
		StackBlock ascBlock = StackBlock.downcast(contextWiBlockBin);
		StackBlock tzBlock = StackBlock.downcast(transferWiBlockBin);
		CompassDirectionEnum ascBlockDoorDirection = ascBlock.getStkblkDirection();
		CompassDirectionEnum tzBlockDoorDirection = tzBlock.getStkblkDirection();

		// the logic only applies to transfer zone blocks
		if (tzBlock.isTransferZoneBlock()) {
			DoorDirectionEnum doorDirectionToSet;
			// If either block has no stack direction, nothing is changed and only a debug line is
			// written.
			if (ascBlockDoorDirection != null && tzBlockDoorDirection != null) {
				// If the two blocks face different compass directions, the relative direction is
				// flipped. For example, a TZ WI with AFT becomes FWD, and any other relative value
				// becomes AFT. If the blocks face the same way, the TZ WI's direction is used as
				// is.
				if (!ascBlockDoorDirection.equals(tzBlockDoorDirection)) {
					if (DoorDirectionEnum.AFT.equals(tzWiDoorDirection)) {
						doorDirectionToSet = DoorDirectionEnum.FWD;
					} else {
						doorDirectionToSet = DoorDirectionEnum.AFT;
					}
				} else {
					doorDirectionToSet = tzWiDoorDirection;
				}
				LOGGER.debug(
					"Updating " + inAscWi.describeWi() + " door direction from "
						+ inAscWi.getWiDoorDirection() + "to " + doorDirectionToSet);

				inAscWi.updateWiDoorDirection(doorDirectionToSet);
				HibernateApi.getInstance().saveOrUpdate(inAscWi);
			} else {
				LOGGER.debug("Unable to set the door direction for " + inAscWi.describeWi() + " due to stack direction not found");
			}
		}
	}
}
