package com.talbero.control.business.agv;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.jsm.JsmUtils;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.BollardBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtKinematicConstants;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtFinder;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.CarrierIncompatibilityReasonEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinIdentity;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.ArgoYardUtils;
import com.talbero.yard.business.YardDataAccessorProviderHelper;
import com.talbero.yard.business.atoms.BerthMarkerTypeEnum;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.portal.ILivePositionableCache;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;
import com.talbero.yard.portal.yardbinstore.response.IYardStoreStack;
import com.talbero.yard.portal.yardbinstore.response.YardStoreBlock;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgvModelHelper {

	private static final int NUMBER_OF_MINUTES_PER_SEQUENCE = 2;

	/**
	 * Creates an Agv Move from the work instruction.
	 *
	 * @param inWorkInstruction the work instruction
	 * @return an Agv Move
	 */
	@NotNull
	public static IAhtMove createAgvMove(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		return createAgvMove(inWorkInstruction, true);
	}

	/**
	 * Creates an Agv Move from the work instruction.
	 *
	 * @param inWorkInstruction the work instruction
	 * @return an Agv Move
	 */

	@NotNull
	public static IAhtMove createAgvMove(@NotNull WorkInstruction inWorkInstruction, boolean inIsVerbose) throws BizViolation {
		// Allows twins from different origins and uses no drive data provider.
		return createAgvMove(inWorkInstruction, true, null, inIsVerbose);
	}

	/**
	 * Creates an Agv Move from the work instruction.
	 *
	 * @param inWorkInstruction the work instruction
	 * @return an Agv MOve
	 */

	@NotNull
	public static IAhtMove createAgvMove(@NotNull WorkInstruction inWorkInstruction, boolean inAllowTwinsFromDiffOrigins, @Nullable IDriveDataProvider inDriveDataProvider, boolean inIsVerbose) throws BizViolation {
		// The QC transfer type is always synchronous here, and the move is marked as in the first
		// active work queue.
		return createAhtMove(inWorkInstruction, inAllowTwinsFromDiffOrigins, QueueServerClass.getSynchronousTransferType(), inDriveDataProvider, inIsVerbose, true);
	}

	/**
	 * Creates an Aht Move from the work instruction. This allows the true transfer type to be received, instead of the default value.
	 * This allows the scheduler to use the true transfer type during scheduling process.
	 */
	@NotNull
	public static IAhtMove createAhtMove(@NotNull WorkInstruction inWorkInstruction, boolean inAllowTwinsFromDiffOrigins,
										 @Nullable QueueServerClass inTransferTypeAtQc,
										 @Nullable IDriveDataProvider inDriveDataProvider,
										 final boolean inIsVerbose, boolean inIsInFirstActiveWorkqueue, @Nullable Date inEmt) throws BizViolation {
		// First let us verify that both from and to positions are not null
		LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
		if (fromPosition == null) {
			throw BizViolation.create(ControlPropertyKeys.WI_FROM_POSITION_NULL, null, inWorkInstruction.describeWi());
		}

		LocPosition toPosition = inWorkInstruction.getWiToPosition();
		if (toPosition == null) {
			throw BizViolation.create(ControlPropertyKeys.WI_TO_POSITION_NULL, null, inWorkInstruction.describeWi());
		}

		// To avoid error, checking whether from position or to position contains a non-ITV move.
		if (!isValidAgvMove(inWorkInstruction)) {
			throw BizViolation.create(ControlPropertyKeys.ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV, null, inWorkInstruction.describeWi());
		}

		// The move is keyed by the WI gkey. processWorkerAssignment finds moves by this same key.
		AhtMove agvMove = new AhtMove(inWorkInstruction.getWiGkey(), inWorkInstruction.getWiUfv().getUfvUnit().getUnitId());
		// This must happen early in the method, since many subsequent operations are dependent
		// on the acquired origin and destination waypoints.
		updateAgvMoveWaypoints(agvMove, inWorkInstruction, inDriveDataProvider, fromPosition, toPosition, inTransferTypeAtQc);

		// Same effective move kind as derived inside updateAgvMoveWaypoints, from the WI kind and
		// the destination.
		WiMoveKindEnum moveKindEnum = InventoryUtil.getEffectiveMoveKind(inWorkInstruction.getWiMoveKind(), toPosition);
		agvMove.setMoveKind(new MoveKind(moveKindEnum.getName()));

		// Change the status of this move to reflect the original Argo move status
		updateAgvMoveStatus(agvMove, inWorkInstruction);
		// Must follow updateAgvMoveStatus. The suspend step reads the Dispatched status set there
		// and may replace it with Suspended or Protected.
		updateAgvMoveSuspendStatus(agvMove, inWorkInstruction);

		// Set move twinning eligibility
		updateTwinCarryEligibility(agvMove, inWorkInstruction);

		updateRackSuitability(agvMove, inWorkInstruction);

		// Add the estimated move time at the crane, and the preferred transfer type, to the move.
		// Determine the drive stage based on the move kind of the work instruction.
		IAhtDriveStage craneMoveStage = resolveDriveStage(moveKindEnum);
		// Use the given estimated crane move time if any, otherwise try to infer one.
		Date emt = inEmt != null ? inEmt : inferCraneEMT(inWorkInstruction, craneMoveStage);
		if (craneMoveStage != null) {
			if (emt != null) {
				agvMove.setEstimatedCraneMoveTime(craneMoveStage, emt);
			}

			// Set preferred transfer type for the crane stage.
			updatePreferredCraneTransferType(agvMove, craneMoveStage, inTransferTypeAtQc);

			// Set the intended crane to be used to access the origin or destination
			updateAgvMoveIntendedCrane(agvMove, craneMoveStage, inWorkInstruction);
		}
		// Set job gkey on move
		WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
		Serializable jobGKey = itvWa != null ? itvWa.getPrimaryKey() : null;
		agvMove.setJobGKey(jobGKey);

		// Set the dispatch-to-busy flags of the move.
		agvMove.setDispatchToBusyFlags(inWorkInstruction, moveKindEnum);

		//Set twinnable flags and twin move key, if possible
		updateTwinCompanion(agvMove, inWorkInstruction, inAllowTwinsFromDiffOrigins);

		agvMove.setInFirstActiveWq(inIsInFirstActiveWorkqueue);

		log(agvMove, inIsVerbose);

		return agvMove;
	}

	public static IAhtMove createAhtMove(@NotNull WorkInstruction inWorkInstruction, boolean inAllowTwinsFromDiffOrigins, @Nullable QueueServerClass inTransferTypeAtQc, @Nullable IDriveDataProvider inDriveDataProvider, final boolean inIsVerbose, boolean inIsInFirstActiveWorkqueue) throws BizViolation {
		return createAhtMove(inWorkInstruction, inAllowTwinsFromDiffOrigins, inTransferTypeAtQc,
				inDriveDataProvider, inIsVerbose, inIsInFirstActiveWorkqueue, null);
	}
	/**
	 * Set the preferred transfer type for the crane transfer move stage. It is a soft synchronous transfer unless
	 * the transfer type at the QC is asynchronous, in which case it is a hard asynchronous fetch or put.
	 *
	 * @param inAhtMove
	 * @param inDriveStage
	 */
	private static void updatePreferredCraneTransferType(@NotNull IAhtMove inAhtMove, @NotNull IAhtDriveStage inDriveStage, QueueServerClass inTtAtQc) {
		// The receive stage fetches from the QC, so an asynchronous QC gives a hard fetch there
		// and a hard put for any other stage.
		ControlHorizTransferTypeEnum hTransferType = ControlHorizTransferTypeEnum.SYNC_SOFT;
		if (inTtAtQc != null && inTtAtQc.isAsynchronous()) {
			hTransferType = AhtDriveStage.RECEIVE_STAGE.equals(inDriveStage) ? ControlHorizTransferTypeEnum.ASYNC_FETCH_HARD : ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
		}
		inAhtMove.setPreferedCraneTransferType(inDriveStage, hTransferType);
	}

	/**
	 * Find and set information regarding twin companion move (if any)
	 *
	 * @param inAhtMove
	 * @param inPrimaryWi
	 * @param inAllowTwinsFromDiffOrigins
	 */
	private static void updateTwinCompanion(@NotNull AhtMove inAhtMove, @NotNull WorkInstruction inPrimaryWi, boolean inAllowTwinsFromDiffOrigins) throws BizViolation {

		WorkAssignment itvWa = inPrimaryWi.getWiItvWorkAssignment();
		Serializable jobGKey = itvWa != null ? itvWa.getPrimaryKey() : null;
		//If the most important twin flags are set, check whether this move lines up with one of the other moves
		//The relative move order(dispatch order) is needed by the scheduler model transform operations.
		if (inAhtMove.isTwinnable()) {
			WorkInstruction twin = findTwinCompanionUsingTwinRelation(inPrimaryWi);
			// No twin via the twin relation: look for a scheduled twin carry companion of the work assignment.
			if (twin == null && jobGKey != null && inAllowTwinsFromDiffOrigins) {
				// Tried only when there is no twin relation, there is an ITV WA, and twins from
				// different origins are allowed. A non-null jobGKey implies itvWa is non-null,
				// which the incomplete check relies on. A twin found here is marked opportunistic;
				// finding none on an incomplete WA clears twinnability.
				twin = getControlFinder().findScheduledTwinCarryCompanion(inPrimaryWi);
				if (twin != null) {
					inAhtMove.setOpportunisticTwin(true);
				}else if (itvWa.isWorkAssignmentIncomplete()){
					// No companion for an incomplete work assignment: the move is no longer twinnable.
					inAhtMove.setTwinnable(false);
				}
			}

			// A twin found either way must still pass the eligibility check before it is linked.
			// The primary WI's ITV dispatch order becomes the relative move order.
			if ((twin != null)
					&& (checkTwinCompanionEligibility(inPrimaryWi, twin, inAllowTwinsFromDiffOrigins))) {
				inAhtMove.addRelatedMoveKey(twin.getPrimaryKey());
				inAhtMove.setRelativeMoveOrder(inPrimaryWi.getWiItvDispatchOrder());
				updateTransferTypeForTwin(inAhtMove, inPrimaryWi, twin);
			}
		}
	}

	/**
	 * Locate the twin companion if existing.
	 *
	 * @param inPrimaryWi
	 * @return
	 */
	public static WorkInstruction findTwinCompanionUsingTwinRelation(WorkInstruction inPrimaryWi) {
		WorkInstruction twinWi = null;
		LocPosition fromPos = inPrimaryWi.getWiFromPosition();
		// A back-reach origin is matched by the finder; any other origin uses the twin relation
		// restricted to twin carry.
		boolean isFromBackReach = fromPos != null && fromPos.isBackReach();
		if (isFromBackReach) {
			// Find the twin companion at the back reach.
			twinWi = getControlFinder().findTwinCompanionAtBackreach(inPrimaryWi);
		} else {
			// Retrieve twin with twin_carry flag set
			twinWi = inPrimaryWi.getTwinCompanion(true);
		}

		// A twin is returned only if it is in an active ITV move stage and not dispatched to a
		// different shuttle; otherwise the result is null.
		return (twinWi != null

				// Check if the twin is active.
				&& AgvSchedulerDbHelper.ITV_ACTIVE_MOVE_STAGES.contains(twinWi.getWiMoveStage())
				&&
				// Check whether the twins are assigned to different ITVs.
				!getControlFinder().isTwinDispatchedToDifferentShuttles(inPrimaryWi, twinWi))
				? twinWi : null;
	}

	/**
	 * Check whether the twin companion move found needs to be excluded as a twin carry.
	 *
	 * @param inPrimaryWi
	 * @param inTwinCompanion
	 * @param inAllowTwinsFromDiffOrigins
	 * @return
	 */
	public static boolean checkTwinCompanionEligibility(@NotNull WorkInstruction inPrimaryWi, @NotNull WorkInstruction inTwinCompanion, boolean inAllowTwinsFromDiffOrigins) {

		// Check if it is single-carry-AND-twin-lift
		boolean isTwinLiftWithoutTwinCarry = !inPrimaryWi.getWiTwinIntendedCarry() && inPrimaryWi.getWiTwinIntendedPut();
		// Checked before the allow flag, so a single-carry twin lift is refused even when twins
		// from different origins are allowed.
		if (isTwinLiftWithoutTwinCarry) {
			LOGGER.warn(String.format("Twin moves {%s <> %s} are marked as single-carry-and-twin-lift", inPrimaryWi.describeWi(), inTwinCompanion.describeWi()));
			return false;
		} else if (inAllowTwinsFromDiffOrigins) {
			return true;
		} else {
			// Otherwise, if sequential twins from different blocks or different door directions or requires
			// driving to collect other container, mark them as single for AHTs.
			boolean eligibility = true;
			boolean driveRequiredToCollectSecondTwin = horizontalTransportMustDriveToCollectSecondTwin(inPrimaryWi, inTwinCompanion);
			boolean doorTurnRequired = ControlUtils.shouldItvMakeDoorTurnForTwins(inPrimaryWi, inTwinCompanion);
			// Door direction only matters for yard origins, meaning vessel loads and yard moves. A
			// required drive between origins refuses the pair for any move kind.
			boolean isOriginAtYard = WiMoveKindEnum.VeslLoad.equals(inPrimaryWi.getWiMoveKind())
											 || WiMoveKindEnum.YardMove.equals(inPrimaryWi.getWiMoveKind());
			if (driveRequiredToCollectSecondTwin || (isOriginAtYard && doorTurnRequired)) {
				eligibility = false;
				LOGGER.warn(String.format("Twin moves {%s <> %s} %s from different origin/destination blocks, " +
												  "%s door directions...and will be processed as single-carry instead of twin-carry",
						inPrimaryWi.describeWi(),
						inTwinCompanion.describeWi(),
						(driveRequiredToCollectSecondTwin ? "ARE" : "not"),
						(isOriginAtYard && doorTurnRequired ? "MISMATCHED" : "matched")
				));
			}
			return eligibility;
		}
	}

	/**
	 * Determine whether the horizontal transport must drive between the origins of the two twins. Only yard origins
	 * are checked; if either origin is unknown, driving is assumed to be required.
	 *
	 * @param inWi
	 * @param inTwinCompanion
	 * @return
	 */
	public static boolean horizontalTransportMustDriveToCollectSecondTwin(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinCompanion) {
		boolean driveRequiredToCollectSecondTwin = false;

		LocPosition wiFromLoc = inWi.getWiFromPosition();
		LocPosition twinWiFromLoc = inTwinCompanion.getWiFromPosition();

		if (wiFromLoc != null && twinWiFromLoc != null) {
			IAgvSchedulerDbHelper schedulerDbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
			// Only the primary WI's origin is tested for being in the yard. A non-yard origin
			// leaves the result false.
			if (wiFromLoc.isYardPosition()) {
				driveRequiredToCollectSecondTwin = schedulerDbHelper.mayPositionsRequireHorizontalTransfer(wiFromLoc.getPosBin(), twinWiFromLoc.getPosBin());
			}
		} else {
			LOGGER.warn("wiFromLoc or twinWiFromLoc null, return horizontalTransportMustDriveToCollectSecondTwin=true");
			driveRequiredToCollectSecondTwin = true;
		}

		return driveRequiredToCollectSecondTwin;
	}

	/**
	 * Check if the container is 20ft, since we consider only 20ft containers to be capable of being twin-carried.
	 *
	 * @param inOutAgvMove
	 * @param inWorkInstruction
	 */
	private static void updateTwinCarryEligibility(AhtMove inOutAgvMove, @NotNull WorkInstruction inWorkInstruction) {
		// Set the flag on move for a twin-carry eligible
		Container ctr = Container.resolveCtrFromEq(inWorkInstruction.getWiUfv().getUfvUnit().getPrimaryEq());
		// Without a resolvable container, the twinnable flag is left as it was. With one, only a
		// 20 ft basic length makes the move twinnable.
		if (ctr != null) {
			inOutAgvMove.setTwinnable(EquipBasicLengthEnum.BASIC20.equals(ctr.getEqEquipType().getEqtypBasicLength()));
		}
	}

	/**
	 * Calculate with rack and ctr to check for rack suitability for container as per the validation rule
	 * @param inOutAhtMove
	 * @param inWorkInstruction
	 */
	private static void updateRackSuitability(@NotNull AhtMove inOutAhtMove,@NotNull WorkInstruction inWorkInstruction) {
		if (shouldCheckRackSuitability(inWorkInstruction)) {
			UnitManager um = (UnitManager) Roastery.getBean("unitManager");
			Map<String, Object> rackValidationProperties = new HashMap<>();
			boolean isRackSuitable = um.isUnitRackSuitable(inWorkInstruction.getWiUfv(), rackValidationProperties);
			inOutAhtMove.setRackSuitable(isRackSuitable);
		}
	}

	private static boolean shouldCheckRackSuitability(@NotNull WorkInstruction inWorkInstruction) {
		WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
		// Rack suitability is checked when there is no ITV WA, or when its CHE is not an ASH.
		return itvWa == null || !CheKindEnum.ASH.equals(itvWa.getWorkassignmentChe().getCheKindEnum());
	}


	/**
	 * For non-opportunistic vessel load twins with known origins, determine whether the move must fetch
	 * directly if it is the second twin.
	 */
	private static void updateTransferTypeForTwin(AhtMove inAgvMove, WorkInstruction inWorkInstruction, WorkInstruction inTwinWi) {
		logDebug("updateTransferTypeForTwin() :: " + inWorkInstruction.describeWi() + "~" + inTwinWi.describeWi());
		// Opportunistic twins are left alone, and a missing origin bin on either WI stops the
		// check.
		if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) && !inAgvMove.isOpportunisticTwin()) {
			if ((inWorkInstruction.getWiFromPosition() == null) || (inWorkInstruction.getWiFromPosition().getPosBin() == null) ||
						(inTwinWi.getWiFromPosition() == null) || (inTwinWi.getWiFromPosition().getPosBin() == null)) {
				return;
			}
			StackBlock tzBlock = null;
			StackBlock stowBlock = null;

			// If the start waypoint lies in a TZ block, the stowage block is the one associated
			// with it. Otherwise the start block is the stowage block, and the TZ comes from the
			// origin waypoints: the only one, or the WATERSIDE one when there are several, which
			// may be absent.
			StackBlock block = resolveBlockFromWaypoint(inAgvMove.getStartWaypoint());
			if ((block != null) && (block.isTransferZoneBlock())) {
				tzBlock = block;
				stowBlock = TransferZoneAssociation.getStowageBlockAssociatedToTransferZone(tzBlock);
			} else {
				stowBlock = block;
				if (inAgvMove.getEligibleTransferZonesAtOrigin().size() == 1) {
					IAhtWaypoint theWaypoint = inAgvMove.getEligibleTransferZonesAtOrigin().values().iterator().next();
					tzBlock = resolveBlockFromWaypoint(theWaypoint);
				}else if (inAgvMove.getEligibleTransferZonesAtOrigin().size() > 1){
					IAhtWaypoint theWaypoint = inAgvMove.getEligibleTransferZonesAtOrigin().get(ZoneLocationGroupType.WATERSIDE);
					tzBlock = resolveBlockFromWaypoint(theWaypoint);
				}
			}

			TwinTransferTypeResolver transferTypeResolver = new TwinTransferTypeResolver(inWorkInstruction, inTwinWi, stowBlock, tzBlock);
			inAgvMove.setMustFetchDirectIfSecondTwin(transferTypeResolver.mustFetchDirectIfSecondTwin());
		}
	}

	@Nullable
	private static StackBlock resolveBlockFromWaypoint(IAhtWaypoint inWaypoint) {
		AbstractBin posBin = inWaypoint instanceof BinBackedAhtWaypoint? ((BinBackedAhtWaypoint) inWaypoint).getBin():null;
		// The level 2 ancestor is taken as the block, as in doesBinAdmitAgv. Waypoints not backed
		// by a bin give null.
		AbstractBin blockBin = posBin != null ? posBin.findAncestorBinAtLevel(2L) : null;
		return blockBin != null ? StackBlock.downcast(blockBin) : null;
	}

	/**
	 * Set the origin and destination waypoints of an AHT move.
	 *  @param inOutAgvMove
	 * @param inWorkInstruction
	 * @param inFromPosition
	 * @param inToPosition
	 * @param inTransferTypeAtQc
	 */
	public static void updateAgvMoveWaypoints(@NotNull AhtMove inOutAgvMove, WorkInstruction inWorkInstruction, @Nullable IDriveDataProvider inDriveDataProvider, @NotNull LocPosition inFromPosition, @NotNull LocPosition inToPosition, @Nullable QueueServerClass inTransferTypeAtQc) throws BizViolation {
		WorkQueue workQueue = inWorkInstruction.getWiWorkQueue();
		WiMoveKindEnum effectiveMoveKindEnum = InventoryUtil.getEffectiveMoveKind(inWorkInstruction.getWiMoveKind(), inToPosition);
		// wrapWaypointIntoMap throws on a null QC waypoint, so the origin map holds exactly one
		// entry and next() below cannot fail.
		if (inFromPosition.isVesselPosition()) {
			//Create a waypoint at the QC work queue location.
			inOutAgvMove.setOrigTZWaypoints(
					wrapWaypointIntoMap(getQcWaypoint(workQueue, inTransferTypeAtQc, inDriveDataProvider)));
			inOutAgvMove.setStartWaypoint(inOutAgvMove.getEligibleTransferZonesAtOrigin().values().iterator().next());
		} else {
			AbstractBin posBin = inFromPosition.getPosBin();
			// Rail positions are mapped to the railcar bin. If that fails, the same error as for a
			// missing bin is thrown.
			if (inFromPosition.isRailPosition() || inFromPosition.isRailTransferPoint()) {
				posBin = ControlUtils.resolveRailcarBinFromPosition(inFromPosition);
				if (posBin == null) {
					throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION, null, inWorkInstruction.describeWi());
				}
			}
			if (posBin == null) {
				throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_FROM_POSITION, null, inWorkInstruction.describeWi());
			}
			inOutAgvMove.setOrigTZWaypoints(
					findRelevantYardTransferZones(posBin, effectiveMoveKindEnum,
							resolveTransferLocationAtOrigin(inWorkInstruction),
							resolveTransferTypeAtOrigin(inWorkInstruction),
							inTransferTypeAtQc,
							inDriveDataProvider)
			);

			// The QC transfer type only influences the yard origin waypoint of a discharge and the
			// yard destination waypoint of a load; otherwise null is passed.
			QueueServerClass transferTypeAtQc = WiMoveKindEnum.VeslDisch.equals(effectiveMoveKindEnum) ? inTransferTypeAtQc : null;
			inOutAgvMove.setStartWaypoint(selectAgvWaypoint(posBin, inOutAgvMove.getEligibleTransferZonesAtOrigin(), transferTypeAtQc));
		}

		if (inToPosition.isVesselPosition()) {
			inOutAgvMove.setDestTZWaypoints(
					wrapWaypointIntoMap(getQcWaypoint(workQueue, inTransferTypeAtQc, inDriveDataProvider)));
			inOutAgvMove.setEndWaypoint(inOutAgvMove.getEligibleTransferZonesAtDestination().values().iterator().next());
		} else {
			AbstractBin posBin = inToPosition.getPosBin();
			if (inToPosition.isRailPosition() || inToPosition.isRailTransferPoint()) {
				posBin = ControlUtils.resolveRailcarBinFromPosition(inToPosition);
				if (posBin == null) {
					throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_TO_POSITION, null, inWorkInstruction.describeWi());
				}
			}
			if (posBin == null) {
				throw BizViolation.create(ControlPropertyKeys.NO_BIN_FOUND_FOR_WI_TO_POSITION, null, inWorkInstruction.describeWi());
			}
			// The destination filters on the WI's own preferred transfer location. The origin uses
			// the unit visit's, through resolveTransferLocationAtOrigin.
			inOutAgvMove.setDestTZWaypoints(findRelevantYardTransferZones(posBin, effectiveMoveKindEnum,
					inWorkInstruction.getWiPreferredTransferLocation(),
					resolveTransferTypeAtDestination(inWorkInstruction),
					inTransferTypeAtQc,
					inDriveDataProvider)
			);

			QueueServerClass transferTypeAtQc = WiMoveKindEnum.VeslLoad.equals(effectiveMoveKindEnum) ? inTransferTypeAtQc : null;
			inOutAgvMove.setEndWaypoint(selectAgvWaypoint(posBin, inOutAgvMove.getEligibleTransferZonesAtDestination(), transferTypeAtQc));
		}
	}

	private static TransferLocationEnum resolveTransferLocationAtOrigin(WorkInstruction inWi) {
		// The WI preference only gates the lookup; the value used is the unit visit's. Without a
		// WI preference, no location filter applies at the origin.
		return inWi.getWiPreferredTransferLocation() != null ? inWi.getWiUfv().getUfvPreferredTransferLocation() : null;
	}

	private static QueueServerClass resolveTransferTypeAtOrigin(WorkInstruction inWi) {
		// Same gate as the transfer location: without a WI preferred location, no transfer-type
		// filter applies at the origin.
		return inWi.getWiPreferredTransferLocation() != null ? ControlUtils.getQueueServerClassFor(inWi.getWiUfv().getUfvYardStowageType()) : null;
	}

	private static QueueServerClass resolveTransferTypeAtDestination(WorkInstruction inWi) {
		return ControlUtils.getQueueServerClassFor(inWi.getWiDeckingRestrict());
	}

	/**
	 * Resolve what the drive stage should be for this move.
	 *
	 * @param inMoveKind
	 * @return
	 */
	public static IAhtDriveStage resolveDriveStage(WiMoveKindEnum inMoveKind) {
		// Vessel and rail discharges pick up at the crane, so they use the RECEIVE stage. Every
		// other kind, including yard moves, uses DELIVER.
		return !WiMoveKindEnum.VeslDisch.equals(inMoveKind) && !WiMoveKindEnum.RailDisch.equals(inMoveKind) ? AhtDriveStage.DELIVER_STAGE : AhtDriveStage.RECEIVE_STAGE;
	}

	/**
	 * Later checks overwrite earlier ones, so the order sets precedence: Planned, then Dispatched,
	 * then Carried, then Complete. A completed stage still reports Carried while its ITV WA is
	 * incomplete.
	 */
	public static void updateAgvMoveStatus(AhtMove inOutAgvMove, WorkInstruction inWorkInstruction) {
		inOutAgvMove.setStatus(new AhtMoveStatus("Planned"));
		if (inWorkInstruction.getWiEcStateItvDispatch()) {
			inOutAgvMove.setStatus(new AhtMoveStatus("Dispatched"));
			// The dispatch time is kept even when a later check replaces the Dispatched status.
			inOutAgvMove.setItvDispatchedTime(inWorkInstruction.getMvhsTimeCarryCheDispatch());
		}

		if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWorkInstruction.getWiMoveStage())) {
			inOutAgvMove.setStatus(new AhtMoveStatus("Carried"));
		}

		if (AGV_COMPLETE_STAGES.contains(inWorkInstruction.getWiMoveStage())) {
			if (inWorkInstruction.getWiItvWorkAssignment() != null && inWorkInstruction.getWiItvWorkAssignment().isWorkAssignmentIncomplete()) {
				inOutAgvMove.setStatus(new AhtMoveStatus("Carried"));
			} else {
				inOutAgvMove.setStatus(new AhtMoveStatus("Complete"));
			}
		}
	}

	/**
	 * Update the status of the move with current suspension state of the WI. If WI suspended in N4, or the goes into PROTECTED state if
	 * WI is bypassed in N4, or part of ongoing in-flight movements.
	 * @param inOutAgvMove
	 * @param inWorkInstruction
	 */
	public static void updateAgvMoveSuspendStatus(AhtMove inOutAgvMove, WorkInstruction inWorkInstruction){

		// Suspend wins over everything. A Dispatched move becomes Protected unless the scheduler
		// marked the WI and it is not yet too late for an opportunistic ITV cancel.
		if (WiSuspendStateEnum.SUSPEND.equals(inWorkInstruction.getWiSuspendState())) {
			inOutAgvMove.setStatus(new AhtMoveStatus("Suspended"));
		}else{
			// mark move as PROTECTED if WI bypassed in N4 GUI
			if(WiSuspendStateEnum.BYPASS.equals(inWorkInstruction.getWiSuspendState()) ||
					WiSuspendStateEnum.SYSTEM_BYPASS.equals(inWorkInstruction.getWiSuspendState())||
					ControlUtils.isN4InitiatedItvCancelInProgress(inWorkInstruction) ||
					("Dispatched".equals(inOutAgvMove.getStatus().getNameKey())
							&& (!ControlUtils.isWiMarkedByScheduler(inWorkInstruction)
							|| ControlUtils.isTooLateForOpportunisticItvCancel(inWorkInstruction)))){
				inOutAgvMove.setStatus(new AhtMoveStatus("Protected"));
			}
		}

	}

	/**
	 * Retrieve the crane corresponding to this work instruction in case of ship moves, and set this crane key on the move.
	 * At the same time, set the estimated move time of that same transaction & preferred transfer type.
	 *
	 * @param inOutAgvMove
	 * @param inCraneMoveStage
	 * @param inWorkInstruction
	 * @throws BizViolation
	 */
	private static void updateAgvMoveIntendedCrane(AhtMove inOutAgvMove, IAhtDriveStage inCraneMoveStage, WorkInstruction inWorkInstruction) throws BizViolation {
		// Crane for the primary stage comes from the WI first (the vessel POW's crane or the rail
		// CHE). Failing that, it comes from the only, or WATERSIDE, transfer-zone waypoint of that
		// stage.
		Serializable craneKey = findIntendedCraneGkey(inWorkInstruction);
		if (craneKey != null) {
			logTrace(String.format("Set intended crane gkey %s for drive stage %s", craneKey, inCraneMoveStage.getNameKey()));
			inOutAgvMove.setIntendedCraneGkey(inCraneMoveStage, craneKey);
		}else{

			craneKey = resolveUniqueIntendedCraneKeyForTransferZone(inOutAgvMove, inCraneMoveStage);
			if (craneKey != null){
				logTrace(String.format("Set intended crane gkey %s for drive stage %s", craneKey, inCraneMoveStage.getNameKey()));
				inOutAgvMove.setIntendedCraneGkey(inCraneMoveStage, craneKey);
			}
		}

		IJobStepModelInstruction ascIns = JsmUtils.getAssociatedAscInsturction(inWorkInstruction);
		WorkAssignment ascWa = null;
		if (ascIns != null) {
			ascWa = JsmUtils.resolveAscWaFromAscInstruction(ascIns);
		}

		IAhtDriveStage ascStage = null;
		CheJobStepStateEnum ascMoveStepType = null;

		Serializable ascCranePrimaryKey = null;
		if (ascWa != null) {
			logTrace("Asc WorkAssignment found to be " + ascWa.describeWa());
			ascCranePrimaryKey = ascWa.getWorkassignmentChe().getPrimaryKey();
			// Out-transfers, plain or split, map to the receive stage with the LADENATROW wait
			// step. In-transfers map to the deliver stage with EMPTYATROW. Any other purpose sets
			// neither, so no ASC time or crane is recorded.
			if (WaMovePurposeEnum.TRANSFER_OUT.equals(ascWa.getWorkassignmentMovePurposeEnum()) || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(ascWa.getWorkassignmentMovePurposeEnum())) {
				ascStage = AhtDriveStage.RECEIVE_STAGE;
				ascMoveStepType = CheJobStepStateEnum.LADENATROW;
			}else if (WaMovePurposeEnum.TRANSFER_IN.equals(ascWa.getWorkassignmentMovePurposeEnum()) || WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(ascWa.getWorkassignmentMovePurposeEnum())){
				ascStage = AhtDriveStage.DELIVER_STAGE;
				ascMoveStepType = CheJobStepStateEnum.EMPTYATROW;
			}

			logTrace(String.format("Asc che %s, move stage %s, wait step %s", ascWa.getWorkassignmentChe().getCheShortName(), ascStage, ascMoveStepType));
			if (ascMoveStepType != null) {
				JobStepProjection ascStep = JobStepProjection.findJobStepProjection(ascWa.getPrimaryKey(), ascMoveStepType, JobExecutionOrderEnum.SINGLE);
				logTrace("Asc wait step projection " + ascStep);
				if (ascStep != null && ascStage != null && ascCranePrimaryKey != null) {
					// The start of the ASC wait step becomes the estimated crane move time of the
					// ASC stage. Transfer type and origin waypoints are taken only from an AscMove
					// instruction.
					inOutAgvMove.setEstimatedCraneMoveTime(ascStage, ascStep.getStartTime());
					if (ascIns instanceof AscMove) {
						AscMove ascMove = (AscMove)ascIns;
						inOutAgvMove.setPreferedCraneTransferType(ascStage, ascMove.getAscmoveTransferType());
						updateAhtMoveOriginWaypointsIfNecessary(inOutAgvMove, ascMove, ascWa.getWorkassignmentMovePurposeEnum());
					}
				}
			}

			if (ascStage != null && ascCranePrimaryKey != null) {
				logTrace(String.format("Set intended crane gkey %s for drive stage %s", ascCranePrimaryKey, ascStage.getNameKey()));
				inOutAgvMove.setIntendedCraneGkey(ascStage, ascCranePrimaryKey);
			}
		} else {

			//If there is no ASC WA, try and use the only one allowed crane for the waypoint of the other stage
			if (AhtDriveStage.RECEIVE_STAGE.equals(inCraneMoveStage)){
				// Without an ASC WA, the other stage of the move gets the crane of its unique
				// transfer-zone waypoint, if any.
				ascStage = AhtDriveStage.DELIVER_STAGE;
				ascCranePrimaryKey = resolveUniqueIntendedCraneKeyForTransferZone(inOutAgvMove, ascStage);
			}else{
				ascStage = AhtDriveStage.RECEIVE_STAGE;
				ascCranePrimaryKey = resolveUniqueIntendedCraneKeyForTransferZone(inOutAgvMove, ascStage);
			}
			if (ascCranePrimaryKey != null){
				logTrace(String.format("Set intended Asc crane for drive stage %s to %s", ascStage, ascCranePrimaryKey));
				inOutAgvMove.setIntendedCraneGkey(ascStage, ascCranePrimaryKey);
			}
		}
	}

	/**
	 * For a transfer-out ASC move, restrict the origin waypoints of the AHT move to the transfer point the ASC move goes to.
	 *
	 * @param inOutAgvMove
	 * @param inAscMove
	 * @param inWaPurpose
	 */
	public static void updateAhtMoveOriginWaypointsIfNecessary(@NotNull AhtMove inOutAgvMove, @NotNull AscMove inAscMove, @NotNull WaMovePurposeEnum inWaPurpose) {
		// Only plain TRANSFER_OUT. SPLIT_TRANSFER_OUT leaves the origin waypoints unchanged.
		if (WaMovePurposeEnum.TRANSFER_OUT.equals(inWaPurpose)) {
			YardStack ascMoveTp = getDestinationTP(inAscMove);
			if (ascMoveTp != null) {
				StackBlock ascMoveTz = ascMoveTp.getOwningBlock();
				if (ascMoveTz != null && ascMoveTz.isTransferZoneBlock()) {
					List<TransferZoneAssociation> tzaList = getAllTransferZoneAssociations(ascMoveTz);
					if (!tzaList.isEmpty()) {
						TransferZoneAssociation tzAssoc = tzaList.get(0);
						IAhtWaypoint waypoint = createAgvWaypoint(ascMoveTp, AhtWaypointTypeEnum.YARD_TZ, tzAssoc, null, null);

						// An existing origin waypoint of the same location group is reused, so the
						// start waypoint and the map entry are the object already held by the
						// move.
						IAhtWaypoint existingWaypointAtThisLocation = inOutAgvMove.getEligibleTransferZonesAtOrigin().get(waypoint.getTransferPositionType());
						if (existingWaypointAtThisLocation != null) {
							waypoint = existingWaypointAtThisLocation;
						}
						inOutAgvMove.setStartWaypoint(waypoint);
						Map<ZoneLocationGroupType, IAhtWaypoint> waypoints = new HashMap<>();
						waypoints.put(waypoint.getTransferPositionType(), waypoint);
						LOGGER.debug("Origin waypoints collection overridden from AscMove; only one location " + waypoint.getTransferPositionType() + " left");
						// Replaces all origin waypoints with this single location group.
						inOutAgvMove.setOrigTZWaypoints(waypoints);
					}
				}
			}
		}
	}

	/**
	 * Get stack object from ASC move
	 *
	 * @param inAscMove
	 * @return
	 */
	private static YardStack getDestinationTP(@NotNull AscMove inAscMove) {
		return (YardStack) Roastery.getHibernateApi().get(YardStack.class, inAscMove.getAscmoveDestYardStackGkey());
	}

	@Nullable
	private static Serializable resolveUniqueIntendedCraneKeyForTransferZone(IAhtMove inMove, IAhtDriveStage inStage) {
		IAhtWaypoint waypoint = null;

		Map<ZoneLocationGroupType, IAhtWaypoint> waypoints = AhtDriveStage.RECEIVE_STAGE.equals(inStage) ? inMove.getEligibleTransferZonesAtOrigin() : inMove.getEligibleTransferZonesAtDestination();
		// One waypoint is used directly. With several, the WATERSIDE one is used and may be
		// absent; with none, the result is null. Only quarantine-aware waypoints yield a CHE key.
		if (!waypoints.isEmpty()) {
			if (waypoints.size() == 1) {
				waypoint = waypoints.values().iterator().next();
			} else {
				waypoint = waypoints.get(ZoneLocationGroupType.WATERSIDE);
			}
		}

		logTrace("Resolve crane for waypoint " + waypoint);
		if (waypoint instanceof IAhtQuarantineExceptionAware) {
			return ((IAhtQuarantineExceptionAware) waypoint).getEcAlarmCheKey();
		}
		return null;
	}

	/**
	 * The crane move estimated time should be deduced based on the timestamp of the other completed move. If there is no such timestamp,
	 * we can use the estimated move time that may have been stored on the work instruction. If we didn't find any time we will return null.
	 *
	 * @param inAgvWi
	 * @param inStage
	 * @return
	 * @throws BizViolation
	 */
	@Nullable
	private static Date inferCraneEMT(@NotNull WorkInstruction inAgvWi, IAhtDriveStage inStage) throws BizViolation {
		Date mvhsStamp = null;
		// Crane times are inferred only when the unit was last in a TZ or logical block.
		AbstractYardBlock lastPos = getParentBlock(inAgvWi.getWiUfv().getUfvLastKnownPosition().getPosBin(), HibernateApi.getInstance());

		if (lastPos != null && (lastPos.isTransferZoneBlock() || lastPos.isLogicalBlock())) {
			// For the Fetch stage, the put time of a completed previous WI is used. For any other
			// stage, the fetch time of the next WI is used once it has left PLANNED.
			if ("Fetch".equals(inStage.getNameKey())) {
				WorkInstruction previousWi = inAgvWi.getPreviousWorkInstruction();
				if (previousWi != null) {
					if (previousWi.isWiMoveComplete()) {
						mvhsStamp = previousWi.getMvhsTimePut();
					}
				}
			} else {
				WorkInstruction nextWi = inAgvWi.getNextWorkInstruction();
				if (nextWi != null) {
					if (!WiMoveStageEnum.PLANNED.equals(nextWi.getWiMoveStage())) {
						mvhsStamp = nextWi.getMvhsTimeFetch();
					}

				}
			}
		}

		//Check the dates validity and use the WI estimated time if possible
		Date result = returnIfNotADefaultDate(mvhsStamp);
		// Inferred timestamps take priority over the WI estimate. Both pass the baseline date
		// filter, so a placeholder date gives null.
		result = result == null ? returnIfNotADefaultDate(ControlUtils.findEstimatedMoveTime(inAgvWi)) : result;
		return result;
	}

	private static AbstractYardBlock getParentBlock(AbstractBin inBin, HibernateApi inHapi) {
		AbstractYardBlock result = null;
		if (inBin != null) {
			AbstractBin parent = null;
			// Bins nest stack, then section, then block. A stack's block is its grandparent and a
			// section's block is its parent; other bin kinds give null.
			if (AbstractBin.isBinInstanceOf(inBin, YardStack.class)) {
				//stack objects - look to grandparent
				parent = inBin.getAbnParentBin().getAbnParentBin();
			}
			else if (AbstractBin.isBinInstanceOf(inBin, AbstractYardBlock.class)) {
				parent = inBin;
			}
			else if (AbstractBin.isBinInstanceOf(inBin, YardSection.class)) {
				parent = inBin.getAbnParentBin();
			}

			if (parent != null && AbstractBin.isBinInstanceOf(parent, AbstractYardBlock.class)) {
				result = (AbstractYardBlock) inHapi.downcast(parent, AbstractYardBlock.class);
			}
		}
		return result;
	}

	/**
	 * Returns the date unless it is null or not after the XPS baseline placeholder date.
	 *
	 * @param inDate
	 * @return
	 */
	@Nullable
	private static Date returnIfNotADefaultDate(@Nullable Date inDate) {
		// Strictly after the proxy, so a date exactly two days after the epoch is rejected as
		// well.
		return inDate != null && INVALID_XPS_BASELINE_DATE_PROXY.before(inDate) ? inDate : null;
	}

	/**
	 * Sort transfer zone associations so that the ones relevant for vessel load or discharge come first in the list.
	 *
	 * @param inTzaList
	 * @return
	 */
	public static List<TransferZoneAssociation> getSortedTzaList(List<TransferZoneAssociation> inTzaList) {
		// A single-entry list is returned as is. Otherwise a new list puts vessel-relevant TZAs
		// first, each group keeping input order; for example, [A rail, B vessel, C rail] becomes
		// [B, A, C].
		if (inTzaList.size() == 1) {
			return inTzaList;
		}

		List<TransferZoneAssociation> sortedTzaList = new ArrayList<>();

		for (TransferZoneAssociation tza : inTzaList) {
			if (isTZARelevant(tza, ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch))) {
				sortedTzaList.add(tza);
			}
		}

		for (TransferZoneAssociation tza : inTzaList) {
			if (!sortedTzaList.contains(tza)) {
				sortedTzaList.add(tza);
			}
		}

		return sortedTzaList;
	}

	/**
	 * This method returns true if the work instruction is a valid one for the AGV scheduling phase
	 * and false if not.
	 *
	 * @param inWorkInstruction
	 * @return
	 */
	public static boolean isValidAgvMove(WorkInstruction inWorkInstruction) {
		boolean considerMove = false;

		if (inWorkInstruction == null) {
			return false;
		}
		// If the work instruction has an assigned CHE, only consider it if it is an automated itv.
		Che itv = null;
		// An incomplete ITV WA decides alone. The move is valid only if its CHE is an automated
		// ITV, and no position check is made.
		if (inWorkInstruction.getWiItvWorkAssignment() != null && inWorkInstruction.getWiItvWorkAssignment().isWorkAssignmentIncomplete()) {
			itv = inWorkInstruction.getWiItvWorkAssignment().getWorkassignmentChe();
		}

		if (itv != null) {
			return itv.isAutomatedItv();
		}

		if (ControlUtils.isItvSuitablePlan(inWorkInstruction)) {
			LocPosition fromPos = inWorkInstruction.getWiFromPosition();
			LocPosition toPos = inWorkInstruction.getWiToPosition();
			if (inWorkInstruction.isYardMove()) {
				considerMove = (doesYardPositionAdmitAGVs(fromPos) && doesYardPositionAdmitAGVs(toPos));
			} else if (fromPos.isVesselPosition()) {
				considerMove = doesYardPositionAdmitAGVs(toPos);
			} else if (toPos.isVesselPosition()) {
				considerMove = doesYardPositionAdmitAGVs(fromPos);
			} else if (fromPos.isRailPosition()) {
				considerMove = doesYardPositionAdmitAGVs(toPos);
			}else if(toPos.isRailPosition()){
				considerMove = doesYardPositionAdmitAGVs(fromPos);
			} else {
				// For any other position pair, a discharge does not need an AGV-admitting origin
				// and a load does not need an AGV-admitting destination.
				considerMove = (WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind()) || doesYardPositionAdmitAGVs(fromPos)) && (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) || doesYardPositionAdmitAGVs(toPos));
			}
			// With the pin-to-TZ setting on, rail loads are refused when the unit has a pin
			// mismatch.
			if(considerMove && WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind()) && ArgoXpsUtils.isRailPinSendtoTZSettingOn()){
				CarrierIncompatibilityReasonEnum ufvCarrierIncompatibleReason =  inWorkInstruction.getWiUfv().getUfvCarrierIncompatibleReason();
				if(CarrierIncompatibilityReasonEnum.PIN_MISMATCHED == ufvCarrierIncompatibleReason) {
					considerMove = false;
				}
			}
		}

		return considerMove;
	}

	/**
	 * Determine if the past in Location Position is a yard position and if its bin allows AGV access.
	 *
	 * @param inLocPosition
	 * @return
	 */
	public static boolean doesYardPositionAdmitAGVs(@NotNull LocPosition inLocPosition) {
		if (inLocPosition.isYardPosition() && inLocPosition.getPosBin() != null) {
			return doesBinAdmitAgv(inLocPosition.getPosBin());
		}
		return false;
	}

	/**
	 * Determine if the particular type of stowage block allows AGV access.
	 *
	 * @param inBlock
	 * @return
	 */
	public static boolean doesBlockAdmitAgv(@NotNull AbstractYardBlock inBlock) {
		return AGV_SERVED_STOWAGE_BLOCK_TYPES.contains(inBlock.getAyblkBlockType());
	}

	/**
	 * Determine of the past in Abstract Bin allows AGV access.
	 *
	 * @param inBin
	 * @return
	 */
	public static boolean doesBinAdmitAgv(@NotNull AbstractBin inBin) {
		// The level 2 ancestor is taken as the yard block. A bin without such a block does not
		// admit AGVs.
		AbstractBin blockBin = inBin.findAncestorBinAtLevel(2L);
		if (blockBin != null && AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
			AbstractYardBlock block = (AbstractYardBlock) HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class);
			return doesBlockAdmitAgv(block);
		}
		return false;
	}

	/**
	 * Checks if the WI is a vessel discharge whose ITV receive work assignment is eligible for cancellation.
	 *
	 * @param inChe
	 * @param inWi
	 * @return
	 */
	public static boolean isCompletedItvReceiveWiEligibleForWaCancellation(Che inChe, WorkInstruction inWi) {
		return WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind()) &&
					   ControlUtils.isItvReceiveWaEligibleForCancellation(inChe, inWi.getWiItvWorkAssignment());
	}

	/**
	 * Map a WorkAssignment to AGV moves and in turn to a worker. A WorkAssignment may be associated with several
	 * work instructions or a drive instruction; the corresponding moves are assigned to the worker of the WA's CHE.
	 *
	 * @param inWorkAssignment the work assignment.
	 * @param inAgvFinder      the AGV finder
	 * @return false if the worker is in limbo; true otherwise
	 * @throws BizViolation if undefined behavior occurs during the mapping process
	 */
	public static boolean processWorkerAssignment(WorkAssignment inWorkAssignment, IAhtFinder inAgvFinder) throws BizViolation {
		// Returns false only when the worker must stay in limbo. A null WA or a WA without a CHE
		// also gives false. An unknown worker gives true, so the WA is simply skipped.
		if (inWorkAssignment == null || inWorkAssignment.getWorkassignmentChe() == null) {
			return false;
		}
		Che che = inWorkAssignment.getWorkassignmentChe();
		IAhtWorker worker = inAgvFinder.findWorker(che.getPrimaryKey());

		if (worker == null) {
			LOGGER.warn("Could not find an AGV worker for the CHE[" + che.getCheShortName() + "]: ignoring the WA[" + inWorkAssignment.describeWa());
			return true;
		}
		// Queue size before any move of this WA is added. The check at the end compares against it
		// to tell whether the WA yielded a move.
		int assignedMovesQueueSize = worker.getAssignedMoves().size();

		// If the WA is pending rejection, return false
		if (WaStatusEnum.PENDING_REJECTION.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Encountered a pending cancel/rejection " + inWorkAssignment.describeWa());
			}
			LOGGER.debug(worker.getNameKey() + "is in limbo due to pending cancel/rejection" + inWorkAssignment.describeWa());
			return false;
		}

		IControlFinder finder = getControlFinder();
		List<WorkInstruction> workInstructions = finder.findWorkInstructionsForWorkAssignment(inWorkAssignment);

		if (workInstructions.isEmpty()) {
			LOGGER.debug("No work instructions associated with " + inWorkAssignment + " for " + worker.getNameKey());
		}

		adjustWorkerJobStepStateIfNecessary(worker, workInstructions);

		Serializable jobGKey = inWorkAssignment.getPrimaryKey();
		// The scheduled twin-carry companion is only looked up when the WA has exactly one WI.
		// With two WIs, both moves are found directly by the loop.
		boolean shouldLoookupTwin = workInstructions.size() == 1;
		//If an incomplete ITV_RECEIVE WA has all completed WIs, don't process this WA & worker, the WA is expected to be cancelled by the che dispatcher
		int wiItvReceiveCompleteCount = 0;
		// Several branches return from inside the loop. Once a twin pair is assigned, the worker
		// is reset, or a move is already in the queue, later WIs of the WA are not visited.
		for (WorkInstruction wi : workInstructions) {
			IAhtMove move = inAgvFinder.findMove(wi.getWiGkey());
			if (move == null) {
				String containerId = wi.getWiUfv().getUfvUnit().getUnitId();
				LOGGER.debug(containerId + " was not found in the registered move list");
				// The WI has no registered move of its own. If its scheduled twin-carry companion
				// has one, that move is assigned in its place and gets the job key.
				WorkInstruction twin = getControlFinder().findScheduledTwinCarryCompanion(wi);
				if (twin != null) {
					IAhtMove twinMove = inAgvFinder.findMove(twin.getWiGkey());
					if (twinMove != null) {
						worker.addNextAssignedMove(twinMove);
						twinMove.setJobGKey(jobGKey);
						return true;
					}
				}
				// A completed WI without a move means the job is over, so the worker is reset
				// through resetAssignedWorker. The exception is a vessel-discharge ITV receive WA
				// eligible for cancellation: it is only counted and the loop goes on.
				if (wi.isCarryOrPutComplete()) {
					if (!isCompletedItvReceiveWiEligibleForWaCancellation(che, wi)) {
						resetAssignedWorker(inWorkAssignment, inAgvFinder);
						return true;
					} else {
						LOGGER.warn("Encountered an ITV_RECEIVE WA " + inWorkAssignment.describeWa() + " with completed WI " + wi.describeWi());
						wiItvReceiveCompleteCount++;
						continue;
					}
				}
			} else if (!worker.getAssignedMoves().contains(move)) {
				// Both moves of the twin pair get the same job key and are queued in order, this
				// move first and then its companion.
				if (shouldLoookupTwin) {
					WorkInstruction twin = getControlFinder().findScheduledTwinCarryCompanion(wi);
					if (twin != null) {
						IAhtMove twinMove = inAgvFinder.findMove(twin.getWiGkey());
						if (twinMove != null) {
							move.setJobGKey(jobGKey); //Set job for both
							twinMove.setJobGKey(jobGKey);
							worker.addNextAssignedMove(move);
							worker.addNextAssignedMove(twinMove);
							return true;
						}
					}
				}
				worker.addNextAssignedMove(move);
				move.setJobGKey(jobGKey);
			} else {
				// We have already added this move.
				return true;
			}
		}
		// Every WI was a completed ITV receive WI, for example 2 WIs with a count of 2. The WA is
		// waiting to be cancelled, so the worker stays in limbo.
		if (!workInstructions.isEmpty() && wiItvReceiveCompleteCount == workInstructions.size()) {
			LOGGER.warn(worker.getNameKey() + " is in limbo due to all work instructions are COMPLETED for ITV_RECEIVE WA, expect WA to be cancelled by the che dispatcher");
			return false;
		}

		if (workInstructions.isEmpty()) {
			// With no WIs, the WA may belong to a drive instruction. Without one, the WA is reread
			// before deciding whether it is orphaned.
			DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
			if (driveInstruction == null) {

				//No DRIs and No WIs - this is probably an orphaned WA.
				//Re-load the WA in case the data read is stale.
				HibernateApi.getInstance().refresh(inWorkAssignment);

				if (inWorkAssignment.isWorkAssignmentIncomplete()) { //WA is still incomplete
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Encountered an orphaned/de-referenced " + inWorkAssignment.describeWa());
					}
					// A pending orphaned WA puts the worker in limbo.
					if (WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
						if (LOGGER.isInfoEnabled()) {
							LOGGER.info(worker.getNameKey() + " is in limbo due to the orphaned WA is pending which indicates a move being re-dispatched");
						}
						return false;
					}
					// An accepted orphaned WA while the CHE is at the ship to collect a container
					// also keeps the worker in limbo.
					if (WaStatusEnum.ACCEPTED.equals(inWorkAssignment.getWorkassignmentStatusEnum())
								&& CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(che.getCheJobStepStateEnum())) {
						if (LOGGER.isInfoEnabled()) {
							LOGGER.info(worker.getNameKey() + " is in limbo due to Orphaned WA with CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR, AGV may have swapped the WI's");
						}
						return false;
					}

					// Otherwise the orphaned WA is ignored and the worker can be dispatched again.
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info("Ignoring the orphaned WA and keep dispatching to " + worker);
					}
					return true;
				} else {
					// The refreshed WA is already complete, so it no longer binds the worker.
					return true;
				}

			} else {
				// The key is synthesized from the DRI key and the Park instruction type, as in
				// createAgvMove(DriveInstruction). Both places must build it the same way or the
				// move is not found.
				IAhtMove move = inAgvFinder.findMove(AhtMove.synthesizeKey(driveInstruction.getDiGkey(), new AhtInstructionType("Park")));
				if (move != null) {
					if (!worker.getAssignedMoves().contains(move)) {
						move.setJobGKey(jobGKey);
						worker.addNextAssignedMove(move);
						return true;
					} else {
						return true;
					}
				}
			}
		}

		// Nothing was queued. For example, WIs exist but none had a move, or a DRI exists without
		// a registered Park move.
		if (assignedMovesQueueSize == worker.getAssignedMoves().size()) {
			// The worker's assignment did not yield any move from a work instruction or drive instruction.
			LOGGER.info(worker.getNameKey() + " is in limbo due having a WA" + inWorkAssignment + "that did not have an accompanying move or WI");
			return false;
		}
		return true;
	}

	/**
	 * If the worker is at row to drop a container while one of the work instructions is still being carried and
	 * awaiting laden dispatch, correct the job step to be to row to drop.
	 *
	 * @param inWorker
	 * @param inWorkInstructions
	 */
	public static void adjustWorkerJobStepStateIfNecessary(IAhtWorker inWorker, List<WorkInstruction> inWorkInstructions) {
		// Only the first WI still carried and awaiting laden dispatch matters. The job step is
		// moved back to TOROWTODROPCNTR once, and the method returns.
		if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inWorker.getJobStepType().getEnum())) {
			for (WorkInstruction wi : inWorkInstructions) {
				if (wi.isBeingCarried() && wi.isLadenDispatchRequested()) {
					LogUtils.forceLogAtInfo(LOGGER, "Adjusting CheJobStepState for " + inWorker.toString() + " since it is ATROWTODROPCNTR but " + wi.toString() + " is still awaiting laden dispatch");
					inWorker.setJobStepType(new AhtJobStepType(CheJobStepStateEnum.TOROWTODROPCNTR.getName()));
					return;
				}
			}
		}
	}

	/**
	 * When a CHE is in a transient state ( not IDLE)
	 * it should be able to process the updates that will apply to it.
	 *
	 * @param inCheGkey the che gkey
	 * @param inAgvFinder the finder
	 * @param inConfigProvider the configuration provider
	 * @return a worker in transient poll state has processed its work instructions if any
	 * @throws BizViolation if an error occurs during the processing
	 */
	public static boolean processWorkerIfInTransientState(Serializable inCheGkey, IAhtFinder inAgvFinder, IAhtSchedulerConfigurationProvider inConfigProvider)
			throws BizViolation {
		IAhtWorker worker = inAgvFinder.findWorker(inCheGkey);
		if (worker == null) {
			LOGGER.warn("Could not find an AGV worker for the CHE gkey = " + inCheGkey);
			return true;
		}

		// Only a non-busy worker is examined here. A busy worker skips both branches and meets
		// only the battery check at the end.
		if (!("IDLE".equals(worker.getJobStepType().getNameKey())) && !worker.isBusy()) {
			List<WorkInstruction> dispatchedWis = findActiveWorkInstruction(inCheGkey);
			WorkAssignment wa = null;
			for (WorkInstruction wi : dispatchedWis) {
				IAhtMove move = inAgvFinder.findMove(wi.getWiGkey());
				if (move != null && wi.getWiEcStateItvDispatch() && (wi.getWiItvWorkAssignment() != null)) {
					WorkAssignment waCandidate = wi.getWiItvWorkAssignment();
					if (waCandidate != null && !waCandidate.isWorkAssignmentAbortedOrRejected()) {
						// A candidate WA comes from a dispatched WI with a registered move, and
						// must not be aborted or rejected. The first usable WA is kept unless a
						// later one is incomplete, so with several incomplete WAs the last one
						// wins.
						if (wa == null || waCandidate.isWorkAssignmentIncomplete()) {
							wa = waCandidate;
						}
					}
				}
			}

			if (wa == null) {
				//No WA found via the WIs, so try to find the active WA of the CHE directly
				LOGGER.debug("Could not find WAs via WIs and agv move finder for " + worker.getNameKey());
				HibernateApi hb = HibernateApi.getInstance();
				// The CHE is reread and refreshed from the database, so an IDLE state written
				// after the worker was built is seen.
				Che che = (Che) hb.get(Che.class, worker.getGkey());

				if (che != null) {
					// If the refreshed CHE is IDLE, do not put it into limbo.
					hb.refresh(che);
					if (CheJobStepStateEnum.IDLE.equals(che.getCheJobStepStateEnum())) {
						return true;
					}

					wa = getControlFinder().findActiveWorkAssignmentForChe(che);
				}
			}

			// Every path of this non-IDLE branch returns, so the battery check at the end never
			// applies to it.
			if (wa != null) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Found " + wa.describeWa());
				}
				return processWorkerAssignment(wa, inAgvFinder);
			} else {
				LOGGER.debug(worker.getNameKey() + " is in limbo due to transient state of NOT IDLE but has no assigned moves or WAs");
				return false;
			}
		} else if (("IDLE".equals(worker.getJobStepType().getNameKey())) && !worker.isBusy()) {
			//Check for work instructions still carried by an IDLE CHE.
			Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
			CheJobStepStateEnum realCheJss = che != null ? che.getCheJobStepStateEnum() : null;
			if (che != null
						&& (CheJobStepStateEnum.IDLE.equals(realCheJss))) {
				// Only the first WI key found for the carrying CHE is examined.
				Serializable wiGkey[] = getControlFinder().findPrimaryKeyForaWICarriedByItvOrChe(che.getCheId(), che.getCheKindEnum());
				if (wiGkey != null && wiGkey.length > 0) {
					WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, (Long) wiGkey[0]);
					if (workInstruction != null) {
						UnitFacilityVisit wiUfv = workInstruction.getWiUfv();
						try {
							Entity relatedEntity = che;
							String reason = che.getCheShortName() + " has a IDLE job step state, but has CARRY UNDERWAY work instructions ";
							if (wiUfv != null) {
								relatedEntity = wiUfv;
								reason = reason + "For UFV:" + wiUfv.getUfvUnit();
							}

							// The event is recorded whenever an IDLE CHE still carries a WI, even
							// before the limbo threshold below has passed.
							InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, relatedEntity, EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR), reason);

							// Seconds; 600 is 10 minutes. Limbo only applies if the CHE's last
							// time is strictly before now minus this value. With 600, a last time
							// 11 minutes ago gives limbo and 9 minutes ago does not. A null last
							// time never does.
							int limboThreshold = 600;
							if (inConfigProvider != null) {
								limboThreshold = inConfigProvider.getIdleWorkerInLimboThreshold();
							}
							//Limbo the CHE only if it has sat in a IDLE state for longer than the threshold (default 10 minutes)
							if (che.getCheLastTime() != null && che.getCheLastTime().before(DateUtils.addSeconds(ArgoUtils.timeNow(), -limboThreshold))) {
								LOGGER.debug(worker.getNameKey() + " is in limbo due being carry underway and stuck in IDLE state for over " + (limboThreshold) + " seconds");
								return false;
							}
						} catch (BizViolation bv) {
							// A failure to record the event is only logged, and processing
							// continues to the battery check.
							LOGGER.error(bv.getMessage());
						}
					}
				}
			}
		}

		//Yellow AGVs that are charging or at a recharge TP are left where they are.
		if (isAgvWithYellowBatteryAndChargingOrAtRechargeTp(worker.getGkey())) {
			return false;
		}

		return true;
	}

	/**
	 * @param inCheGkey AGV GKey
	 * @return true if battery is yellow and CHE is charging or IDLE and at a charging TP
	 */
	public static boolean isAgvWithYellowBatteryAndChargingOrAtRechargeTp(@NotNull Serializable inCheGkey) {
		Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
		if (che != null
					&& CheKindEnum.AGV == che.getCheKindEnum()
					&& BatteryStateEnum.YELLOW == che.getCheEnergyStateEnum()) {
			// Charging alone is enough. Otherwise only an IDLE AGV counts, and only if its last
			// known bin is a charging TP or its position is marked as recharge.
			if (che.getCheIsCharging()) {
				return true;
			}
			if (CheJobStepStateEnum.IDLE == che.getCheJobStepStateEnum() &&
						che.getCheLastKnownLocPos() != null &&
						che.getCheLastKnownLocPos().getPosBin() != null) {
				IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
				if (yardUtils.isBinChargingTp(che.getCheLastKnownLocPos().getPosBin())) {
					return true;
				}
				if (che.getCheLastKnownLocPos().isRecharge()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reset the assigned worker from the AHT Model to be IDLE.
	 *
	 * @param inWorkAssignment
	 */
	public static void resetAssignedWorker(WorkAssignment inWorkAssignment, IAhtFinder inAgvFinder) {
		if (inWorkAssignment == null || inWorkAssignment.getWorkassignmentChe() == null) {
			return;
		}

		IAhtWorker worker = inAgvFinder.findWorker(inWorkAssignment.getWorkassignmentChe().getPrimaryKey());
		if (worker == null) {
			LOGGER.warn("Could not find an AGV worker for the CHE[" + inWorkAssignment.getWorkassignmentChe().getCheShortName() + "]: ignoring the WA[" + inWorkAssignment.describeWa());
			return;
		}

		// Verify that worker is not busy and job step state is not considered idle.
		if (worker.isBusy() || ("IDLE".equals(worker.getJobStepType().getNameKey()))) {
			return;
		}

		worker.setJobStepType(AhtJobStepType.IDLE);

		// The projection query uses the worker's job step, which is IDLE after the line above. The
		// end of the last projection in the returned list becomes the start time; with none, the
		// worker starts now.
		List<JobStepProjection> jsps = JobStepProjection.findJobStepProjection(inWorkAssignment.getWorkassignmentGkey(), worker.getJobStepType().getEnum());
		if (!jsps.isEmpty()) {
			worker.setStartTime(jsps.get(jsps.size() - 1).getEndTime());
		} else {
			worker.setStartTime(ArgoUtils.timeNow());
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Reset the AGV worker[" + worker.getNameKey() + "] to be: " + worker);
		}
	}

	/**
	 * This method checks whether AHT Move's source/destination is suitable for Asynchronous transfer or not.
	 *
	 * @param inAhtMove
	 * @return
	 */
	public static boolean validateTransferTypeForAshMove(IAhtMove inAhtMove) {

		// Both start and end must be asynchronous. Otherwise a move creation failure event is
		// recorded for the unit and false is returned.
		if (inAhtMove.getStartWaypoint().getTransferType().isAsynchronous() && inAhtMove.getEndWaypoint().getTransferType().isAsynchronous()) {
			return true;
		}

		LOGGER.warn("Invalid transfer type move will not be considered for scheduling - " + inAhtMove);


		WorkInstruction wi = WorkInstruction.hydrate(inAhtMove.getGkey());
		EventType eventType = EventType.resolveIEventType(EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE);

		if (wi != null && eventType != null) {
			try {
				InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(
						wi.getWiUfv().getUfvUnit(),
						wi,
						eventType,
						wi.getWiPosition(),
						ControlUtils.getMessage(ControlPropertyKeys.ERROR_TRANSFER_TYPE_NOT_VALID_FOR_MOVE, null));
			} catch (BizViolation bizViolation) {
				LOGGER.error(bizViolation.getMessage());
			}
		}

		return false;
	}

	private static List<WorkInstruction> findActiveWorkInstruction(Serializable inCheGkey) {
		Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
		if (che == null) {
			return Collections.emptyList();
		}
		// Stages that still count as active for the CHE, from planned through fetch and carry.
		return getControlFinder().findWisDispatchedToItvOrChe(che, Arrays.asList(
				WiMoveStageEnum.PLANNED,
				WiMoveStageEnum.CARRY_READY,
				WiMoveStageEnum.CARRY_UNDERWAY,
				WiMoveStageEnum.FETCH_UNDERWAY
		));
	}

	/**
	 * Find a key to a crane to be used to derive an estimated time of arrival or completion of a move
	 *
	 * @param inWi
	 * @return
	 * @throws BizViolation
	 */
	@Nullable
	private static Serializable findIntendedCraneGkey(@NotNull WorkInstruction inWi) throws BizViolation {
		Serializable craneKey = null;
		if (WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())
					|| WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())) {
			// A vessel move without a POW throws, which aborts createAhtMove. Rail moves fall back
			// from the assigned CHE to the nominated one, and may give null.
			PointOfWork pow = inWi.getWiWorkQueue() != null ? inWi.getWiWorkQueue().getWqPowViaWorkShift() : null;
			if (pow == null) {
				throw BizViolation.create(ControlPropertyKeys.NO_POW_FOR_VESSEL_MOVE, (BizViolation) null, inWi.describeWi());
			}

			craneKey = getControlFinder().findAssociatedCraneCheKeyForPOW(pow);
		} else if (WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())
						   || WiMoveKindEnum.RailDisch.equals(inWi.getWiMoveKind())) {
			Che crane = inWi.getWiChe() != null ? inWi.getWiChe() : inWi.getWiNominatedChe();
			if (crane != null) {
				craneKey = crane.getPrimaryKey();
			}
		}
		return craneKey;
	}

	/**
	 * Creates an Agv Move from the DRI.
	 *
	 * @param inDriveInstruction the DRI
	 * @return an Agv Move
	 */
	public static IAhtMove createAgvMove(@NotNull DriveInstruction inDriveInstruction) {
		return createAgvMove(inDriveInstruction, true);
	}

	public static IAhtMove createAgvMove(@NotNull DriveInstruction inDriveInstruction, boolean inIsVerbose) {
		IAhtInstructionType type = new AhtInstructionType("Park");
		// The key combines the DRI key with the Park type. processWorkerAssignment rebuilds it the
		// same way.
		Serializable syntheticKey = AhtMove.synthesizeKey(inDriveInstruction.getPrimaryKey(), type);
		AhtMove agvMove = new AhtMove(syntheticKey, inDriveInstruction.getDiType().getName() + "." + syntheticKey.toString(), type);
		// Set origin and destination waypoints
		Map<ZoneLocationGroupType, IAhtWaypoint> waypoints = new HashMap<ZoneLocationGroupType, IAhtWaypoint>();
		// Origin and destination are the same waypoint, at the DRI position.
		IAhtWaypoint waypoint = createAgvWaypoint(inDriveInstruction.getDiPosition().getPosBin());
		waypoints.put(waypoint.getTransferPositionType(), waypoint);
		agvMove.setStartWaypoint(waypoint);
		agvMove.setEndWaypoint(waypoint);
		agvMove.setOrigTZWaypoints(waypoints);
		agvMove.setDestTZWaypoints(waypoints);
		Serializable jobGKey = inDriveInstruction.getDiWorkAssignment() != null ? inDriveInstruction.getDiWorkAssignment().getPrimaryKey() : null;
		agvMove.setJobGKey(jobGKey);
		agvMove.setMoveKind(new MoveKind("YARD"));
		JobStepProjection lastStep = JobStepProjection.findJobStepProjection(jobGKey, CheJobStepStateEnum.REPOSITIONING, JobExecutionOrderEnum.SINGLE);

		// The REPOSITIONING projection end is used as the deliver-stage time only while its WA is
		// incomplete.
		if (lastStep != null && lastStep.getJspWorkAssignment().isWorkAssignmentIncomplete()) {
			agvMove.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, lastStep.getEndTime());
		}

		// Any DRI status other than planned, complete or underway makes the move Suspended.
		if (inDriveInstruction.getDiStatus().equals(DriveInstructionStatusEnum.PLANNED)) {
			agvMove.setStatus(new AhtMoveStatus("Planned"));
		} else if (inDriveInstruction.getDiStatus().equals(DriveInstructionStatusEnum.COMPLETE)) {
			agvMove.setStatus(new AhtMoveStatus("Complete"));
		} else if (inDriveInstruction.getDiStatus().equals(DriveInstructionStatusEnum.UNDERWAY)) {
			agvMove.setStatus(new AhtMoveStatus("Dispatched"));
		} else {
			// Set status to suspended if the DRI status is other than the ones above.
			agvMove.setStatus(new AhtMoveStatus("Suspended"));
		}

		log(agvMove, inIsVerbose);

		return agvMove;
	}

	/**
	 * Creates an AhtWorker from the CHE.
	 *
	 * @param inChe
	 * @return
	 * @throws BizViolation
	 */
	public static IAhtWorker createAgvWorker(@NotNull Che inChe) throws BizViolation {
		return createAgvWorker(inChe, true);
	}

	public static IAhtWorker createAgvWorker(@NotNull Che inChe, boolean inIsVerbose) {
		AhtWorker agvWorker = new AhtWorker(inChe.getCheGkey(), inChe.getCheShortName());
		agvWorker.setKinematicConstants(new AhtKinematicConstants(1.0, 2.0));
		LocPosition cheLastPosition = inChe.getCheLastKnownLocPos();
		String cheStartPosition = inChe.getChePlanPosition();

		AbstractBin lastKnownBin = cheLastPosition != null ? cheLastPosition.getPosBin() : null;
		// Without a last known bin, the root of the yard bin model is used as the position.
		if (lastKnownBin == null) {
			LOGGER.warn("Last known bin is null for the AGV Worker[" + agvWorker.getNameKey() + "]");
			lastKnownBin = ContextHelper.getThreadYard().getYrdBinModel();
		}

		AbstractBin startBin = ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(cheStartPosition, null);

		// The planned position is used only while the CHE is not IDLE and its slot string
		// resolves. Otherwise the start is the last known bin.
		if (startBin == null || CheJobStepStateEnum.IDLE.equals(inChe.getCheJobStepStateEnum())) {
			startBin = lastKnownBin;
		}

		IAhtWaypoint lastWaypoint = createAgvWaypoint(lastKnownBin);
		IAhtWaypoint startWaypoint = createAgvWaypoint(startBin);
		agvWorker.setStartWaypoint(startWaypoint);
		agvWorker.setLastKnownWaypoint(lastWaypoint);
		agvWorker.setJobStepType(new AhtJobStepType(inChe.getCheJobStepStateEnum().getName()));

		if (inChe.getCheTimeDispatch() != null) {
			agvWorker.setStartTime(inChe.getCheTimeDispatch());
		}

		if (inChe.isCheOfKind(CheKindEnum.ASH)) {
			agvWorker.setTransferTypeAtQc(QueueServerClass.getAsynchronousTransferTypeRequest(true));
		}

		// The last known time falls back to the start time, which is set only when the CHE has a
		// dispatch time.
		Date lastTime = null;
		if (inChe.getCheLastTime() != null) {
			lastTime = inChe.getCheLastTime();
		} else {
			lastTime = agvWorker.getStartTime();
		}
		agvWorker.setLastKnownTime(lastTime);

		log(agvWorker, inIsVerbose);
		return agvWorker;
	}

	/**
	 * Indicate if any of the given EC events exists for the ITV work assignment.
	 *
	 * @param inItvWa the ITV work assignment.
	 * @return true if such an event exists.
	 */
	public static boolean isDispatchedAgvEnrouteOrArrivedAtRow(@Nullable WorkAssignment inItvWa) {
		return ControlUtils.existsAnyEcEvent(inItvWa,
				"EXPB",
				"AYDR",
				"LARW");
	}

	/**
	 * Indicate if the state of a CHE job step is that the CHE is driving with a autonomous CHE.
	 *
	 * @param inJobStepStateEnum the CHE job step state.
	 * @return true if the ITV is arriving.
	 */
	public static boolean isItvDrivingStep(@NotNull CheJobStepStateEnum inJobStepStateEnum) {
		return AHT_DRIVING_STEPS.contains(AhtJobStepTypeAdapter.getAdapter(inJobStepStateEnum));
	}

	/**
	 * Creates an Agv Waypoint from the internal slot string of a yard position.
	 *
	 * @param inAgvWaypointName the yard position
	 * @return an Agv Move Waypoint or null
	 */
	public static IAhtWaypoint createAgvWaypoint(@NotNull String inAgvWaypointName) {
		Yard yard = ContextHelper.getThreadYard();
		AbstractBin yardModel = yard.getYrdBinModel();
		// Looked up in the stowage container context. An unresolved slot string gives null.
		AbstractBin bin = yardModel.findDescendantBinFromInternalSlotString(inAgvWaypointName, BinContext.findBinContext("STOWAGE_CONTAINERS"));
		if (bin == null) {
			LOGGER.warn("Bin for " + inAgvWaypointName + " is Null! Cannot create a valid waypoint.");
			return null;
		}
		return createAgvWaypoint(bin);
	}

	/**
	 * Creates an Agv Waypoint from the bin of the LocPosition; the MoveKind enum is only logged.
	 *
	 * @param inLocPosition the LocPosition
	 * @param inMoveKindEnum the WiMoveKindEnum
	 * @return an Agv Move Waypoint
	 */
	public static IAhtWaypoint createAgvWaypoint(@NotNull LocPosition inLocPosition, @NotNull WiMoveKindEnum inMoveKindEnum) {
		IAhtWaypoint waypoint = null;

		LOGGER.info("Creating BinBackedAhtWaypoint for position: " + inLocPosition + " with MoveKind allowed: " + inMoveKindEnum);

		waypoint = createAgvWaypoint(inLocPosition.getPosBin());
		return waypoint;
	}

	/**
	 * Creates an Agv Waypoint from the Abstract Bin.
	 *
	 * @param inAbstractBin the AbstractBin
	 * @return an Agv Move Waypoint or null
	 */
	@NotNull
	public static IAhtWaypoint createAgvWaypoint(@NotNull AbstractBin inAbstractBin) {
		return createAgvWaypoint(inAbstractBin, null, null, null, null);
	}

	/**
	 * Create a QcWayPoint
	 *
	 * @param inQC
	 * @param inPreferredTransferType
	 * @return
	 */
	@NotNull
	public static QcWorkQueueAhtWaypoint getQcWaypoint(@NotNull Che inQC, @Nullable QueueServerClass inPreferredTransferType) {
		// Without a preferred transfer type, the QC waypoint carries the undefined transfer type
		// request.
		QueueServerClass transferType = inPreferredTransferType != null ? inPreferredTransferType : QueueServerClass.getUndefinedTransferTypeRequest();
		if (CheKindEnum.QC.equals(inQC.getCheKindEnum())) {
			PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inQC.getCheId(), inQC.getCheYard());
			if (pow != null) {
				IWorkFinder finder = (IWorkFinder) Roastery.getBean("workFinder");
				WorkQueue queue = finder.findEarliestActiveWorkQueueForPOW(pow);
				if (queue != null) {
					return new QcWorkQueueAhtWaypoint(
							queue.getPrimaryKey(),
							queue.getWqName(),
							inQC.getPrimaryKey(),
							inQC.getCheShortName(),
							transferType);
				}
			}
		}

		LOGGER.warn("Could not resolve last known position for QC[" + inQC + "] - returning a default work queue location for this QC");
		// Fallback waypoint that uses the QC's own key and short name as the work queue key and
		// name.
		return new QcWorkQueueAhtWaypoint(
				inQC.getPrimaryKey(),
				inQC.getCheShortName(),
				inQC.getPrimaryKey(),
				inQC.getCheShortName(),
				transferType);
	}

	/**
	 * Get the berth marker associated with the QC CHE
	 *
	 * @param inQC
	 * @return
	 */
	@NotNull
	public static BollardBackedAhtWaypoint getBollardWaypoint(@NotNull Che inQC) throws BizViolation {

		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		BerthMarker marker = controlFinder.findClosestBollardForQC(inQC);
		if (marker != null && BerthMarkerTypeEnum.BOLLARD.equals(marker.getBhmType())) {
			return new BollardBackedAhtWaypoint(marker);
		}

		LOGGER.error("Could not resolve last known position for QC[" + inQC.getCheShortName() + "] - returning a default bollard location");
		// Fallback is the first bollard of the yard model. With none, a BizViolation is thrown.
		List<BerthMarker> bollards = BerthMarker.findAllBollardsInYardModel(YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel()).getAbnGkey());
		if (!bollards.isEmpty()) {
			return new BollardBackedAhtWaypoint(bollards.get(0));
		}
		throw BizViolation.create(ControlPropertyKeys.NO_BOLLARDS_FOUND_IN_YARD, null);
	}

	/**
	 * Find the QC CHE whose zone contains the given TZ stack.
	 *
	 * @param inBin
	 * @return
	 */

	public static Che getOwnerCheOfQuayCraneBin (@NotNull AhtTzStack inBin) {
		IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
		// Only stacks are looked up. The first QC among the CHEs whose zone contains the stack is
		// returned.
		if (inBin.getBinType().equals("ABM_STACK")) {
			LOGGER.trace("Searching for owner CHE for QC bin using stack " + inBin.getAbnName());
			List<Che> ches = manager.findAllCheWithZoneInStack(inBin.getColumnIndex(), inBin.getRowIndex(), inBin.getOwningBlockName(), inBin.getAbnName());
			return getQcCheFromList(ches);
		}
		return null;
	}

	private static Che getQcCheFromList(@Nullable List<Che> inChes) {
		if (inChes != null) {
			for (Che c : inChes) {
				if (CheKindEnum.QC.equals(c.getCheKindEnum())) {
					return c;
				}
			}
		}
		return null;
	}

	@NotNull
	public static IAhtWaypoint createAgvWaypoint(@NotNull AhtTzStack inAhtTzStack, @Nullable AhtWaypointTypeEnum inAhtWaypointTypeEnum, @Nullable TransferZoneAssociation inTZA, @Nullable QueueServerClass inPrefQueueServerClass, @Nullable QueueServerClass inTransferTypeAtQc) {
		AhtWaypointTypeEnum type = inAhtWaypointTypeEnum;
		Che qc = getOwnerCheOfQuayCraneBin(inAhtTzStack);
		// Without a type, the owner QC decides: a QC waypoint if there is one, otherwise a bin
		// waypoint.
		if (inAhtWaypointTypeEnum == null) {
			if (qc != null) {
				return getQcWaypoint(qc, inTransferTypeAtQc);
			} else {
				return new BinBackedAhtWaypoint(inAhtTzStack, inTZA, inPrefQueueServerClass);
			}
		}

		// The cases have no break. QUAY_CRANE without an owner QC continues into BOLLARD. BOLLARD,
		// with no QC or when the bollard lookup throws, continues into default and returns a bin
		// waypoint.
		switch (type) {
			case QUAY_CRANE:
				if (qc != null) {
					return getQcWaypoint(qc, inTransferTypeAtQc);
				}
			case BOLLARD:
				if (qc != null){
					try {
						return getBollardWaypoint(qc);
					} catch (BizViolation bv) {
						LOGGER.error("could not get bollard waypoint for QC " + qc.getCheShortName() + ", returning a bollard waypoint for the QC bin instead, " + bv.getLocalizedMessage());
					}
				}

			default:
				return new BinBackedAhtWaypoint(inAhtTzStack, inTZA, inPrefQueueServerClass);
		}
	}

	@NotNull
	public static IAhtWaypoint createAgvWaypoint(@NotNull AbstractBin inBin, @Nullable AhtWaypointTypeEnum inAhtWaypointTypeEnum, @Nullable TransferZoneAssociation inTZA, @Nullable QueueServerClass inPrefQueueServerClass, @Nullable QueueServerClass inTransferTypeAtQc) {
		IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		AhtWaypointTypeEnum type = inAhtWaypointTypeEnum;
		// With no type given, a QC owner returns at once. Otherwise the switch sees UNDEFINED and
		// returns a bin waypoint.
		if (inAhtWaypointTypeEnum == null) {
			Che qc = yardUtils.getOwnerCheOfQuayCraneBin(inBin);
			if (qc != null) {
				type = AhtWaypointTypeEnum.QUAY_CRANE;
				return getQcWaypoint(qc, inTransferTypeAtQc);
			} else {
				type = AhtWaypointTypeEnum.UNDEFINED;
			}
		}

		// Same fall-through as the AhtTzStack overload. QUAY_CRANE returns on both of its paths,
		// and BOLLARD falls into default when there is no QC or the lookup fails.
		switch (type) {
			case QUAY_CRANE:
				Che qc = yardUtils.getOwnerCheOfQuayCraneBin(inBin);
				if (qc != null) {
					return getQcWaypoint(qc, inTransferTypeAtQc);
				} else {
					return new BinBackedAhtWaypoint(inBin, inTZA, inPrefQueueServerClass);
				}
			case BOLLARD:
				Che qc2 = yardUtils.getOwnerCheOfQuayCraneBin(inBin);
				if (qc2 != null){
					try {
						return getBollardWaypoint(qc2);
					} catch (BizViolation bv) {
						LOGGER.error("could not get bollard waypoint for QC " + qc2.getCheShortName() + ", returning a bollard waypoint for the QC bin instead, " + bv.getLocalizedMessage());
					}
				}

			default:
				return new BinBackedAhtWaypoint(inBin, inTZA, inPrefQueueServerClass);
		}
	}

	/**
	 * Simple zone representation of a point of work's dispatch capability
	 *
	 * @param inPointOfWork
	 * @return
	 */
	@Nullable
	public static IAhtZone createAgvZone(@NotNull PointOfWork inPointOfWork) {
		AhtZone agvZone = new AhtZone(inPointOfWork.getPointofworkGkey(), inPointOfWork.getPointofworkName());
		// Rail POWs become Rail zones and road POWs get no zone (null). Any other POW is Quay when
		// its associated CHE is a QC, and ASC otherwise.
		if (inPointOfWork.getPointofworkIsRailPow() != null && inPointOfWork.getPointofworkIsRailPow()) {
			ZoneType zoneType = new ZoneType("Rail");
			agvZone.setZoneType(zoneType);
		} else if (inPointOfWork.getPointofworkIsRoadPow() != null && inPointOfWork.getPointofworkIsRoadPow()) {
			// No zone is created for a road point of work.
			return null;
		} else {
			//now get the associated QC, if there is one
			IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
			Che qc = finder.findAssociatedCraneCheForPOW(inPointOfWork);
			if (qc != null && CheKindEnum.QC.equals(qc.getCheKindEnum())) {
				ZoneType zoneType = new ZoneType("Quay");
				agvZone.setZoneType(zoneType);
			} else {
				ZoneType zoneType = new ZoneType("ASC");
				agvZone.setZoneType(zoneType);
			}
		}

		// The last dispatch time is used when the POW has no last quay or rail access.
		if (inPointOfWork.getPointofworkLastQuayOrRailAccess() != null) {
			agvZone.setLastActivityTime(inPointOfWork.getPointofworkLastQuayOrRailAccess());
		} else {
			agvZone.setLastActivityTime(inPointOfWork.getPointofworkLastDispatchTime());
		}

		LOGGER.info("Created:  " + agvZone);
		return agvZone;
	}

	/**
	 * Creates a map from a QC waypoint as returned by {@link #getQcWaypoint(WorkQueue, QueueServerClass, IDriveDataProvider)}.
	 *
	 * @param inWaypoint the QC waypoint.
	 * @return a map with the waypoint as its single entry.
	 * @throws BizViolation if the waypoint is null.
	 */
	public static Map<ZoneLocationGroupType, IAhtWaypoint> wrapWaypointIntoMap(@Nullable IAhtWaypoint inWaypoint) throws BizViolation {
		if (inWaypoint == null) {
			throw BizViolation.create(ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND, null, "quay crane");
		}
		Map<ZoneLocationGroupType, IAhtWaypoint> map = new HashMap<ZoneLocationGroupType, IAhtWaypoint>();
		// The map's single entry is keyed by the waypoint's location group.
		map.put(inWaypoint.getTransferPositionType(), inWaypoint);
		return map;
	}

	/**
	 * Find the bollard closest to the bay berth location of the work queue.
	 *
	 * @param inWorkQueue the work queue.
	 * @return our bollard BerthMarker.
	 * @throws BizViolation if a systematic error occurs.
	 */
	@Nullable
	public static BerthMarker findBollard(@Nullable WorkQueue inWorkQueue) throws BizViolation {
		if (inWorkQueue == null) {
			LOGGER.error("cannot find bollard for null work queue");
			return null;
		}
		BerthMarker retBollard = null;
		IControlManager controlManager = (IControlManager)Roastery.getBean("controlManager");
		try {
			long wqBayBerthLocCm = controlManager.findWQBayBerthLocationCm(inWorkQueue);
			retBollard  = BerthMarker.findClosestBollard(wqBayBerthLocCm, inWorkQueue.getWqYard());
		} catch (BizViolation bizViolation) {
			LOGGER.error(String.format("caught exception produced while retrieving closest bollard for WQ(%s)", inWorkQueue), bizViolation);
			// Logged, then rethrown to the caller. Null is returned only for a null work queue or
			// when no bollard is found.
			throw bizViolation;
		}
		return retBollard;
	}

	/**
	 * Created and return a bollard waypoint for a bollard found near the specified bay/berth.
	 *
	 * @param inWorkQueue the work queue.
	 * @return our bollard waypoint.
	 * @throws BizViolation if a systematic error occurs.
	 */
	@NotNull
	public static BollardBackedAhtWaypoint getBollardWaypoint(@NotNull WorkQueue inWorkQueue) throws BizViolation {
		BollardBackedAhtWaypoint bollardWaypoint = null;

		// Get the Bollard
		BerthMarker berthMarker = findBollard(inWorkQueue);

		// Create the waypoint
		if (berthMarker != null) {
			// Create an Aht Waypoint
			bollardWaypoint = new BollardBackedAhtWaypoint(berthMarker);
			LOGGER.info("Created bollard waypoint: " + bollardWaypoint + " for work queue:" + inWorkQueue);
		}
		return bollardWaypoint;
	}

	/**
	 * Get the QC waypoint from the drive data provider if any, otherwise from the work queue.
	 * @param inWorkQueue
	 * @param inTransferType
	 * @return
	 */
	@Nullable
	public static IAhtWaypoint getQcWaypoint(@Nullable WorkQueue inWorkQueue, @Nullable QueueServerClass inTransferType, @Nullable IDriveDataProvider inDriveDataProvider) {
		IAhtWaypoint waypoint = null;
		// The drive data provider is keyed by work queue name and wins when it has a waypoint. In
		// that case inTransferType is not applied.
		if (inDriveDataProvider != null && inWorkQueue != null) {
			waypoint = inDriveDataProvider.getWaypoint(inWorkQueue.getWqName());
		}

		if (waypoint == null) {
			waypoint = getQcWaypoint(inWorkQueue, inTransferType);
		}

		return waypoint;
	}

	/**
	 * Get the QC given the POW
	 *
	 * @param inWorkQueue
	 * @return
	 */
	@Nullable
	public static QcWorkQueueAhtWaypoint getQcWaypoint(@Nullable WorkQueue inWorkQueue) {
		return getQcWaypoint(inWorkQueue, QueueServerClass.getSynchronousTransferType());
	}

	/**
	 * Returns a QC waypoint if the work queue given is indeed for ship move and null
	 * if the work queue is not for a ship move, or the queue is a QC queue and if the QC
	 * has not been nominated for the queue.
	 *
	 * @param inWorkQueue
	 * @param inTransferType
	 * @return
	 */
	@Nullable
	public static QcWorkQueueAhtWaypoint getQcWaypoint(@Nullable WorkQueue inWorkQueue, @Nullable QueueServerClass inTransferType) {
		if (inWorkQueue == null || inWorkQueue.getWqPowViaWorkShift() == null) {
			LOGGER.error("Couldn't resolve QC waypoint: work queue[" + inWorkQueue + "] data is corrupted or null - no waypoint can be created");
			return null;
		}
		IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
		Che qc = finder.findAssociatedCraneCheForPOW(inWorkQueue.getWqPowViaWorkShift());
		if (qc != null && CheKindEnum.QC.equals(qc.getCheKindEnum())) {
			// Without a transfer type, synchronous is assumed.
			QueueServerClass transferType = inTransferType != null ? inTransferType : QueueServerClass.getSynchronousTransferType();

			return new QcWorkQueueAhtWaypoint(inWorkQueue.getPrimaryKey(),
					inWorkQueue.getWqName(),
					inWorkQueue.getWqOrder().doubleValue(),
					qc.getPrimaryKey(),
					qc.getCheShortName(),
					transferType);
		}
		LOGGER.error("Couldn't resolve QC waypoint: work queue[" + inWorkQueue + "] is not a vessel queue - no waypoint can be created");
		return null;
	}

	/**
	 * Returns a map of waypoints correspoding to the zones relevant for a given source or destination waypoint for an AGV.
	 *
	 * @param inPosBin
	 * @param inMoveKindEnum
	 * @param inTZType
	 * @param inPrefTransferType
	 * @param inTransferTypeAtQc
	 * @return
	 */
	public static Map<ZoneLocationGroupType, IAhtWaypoint> findRelevantYardTransferZones(AbstractBin inPosBin,
																						 @NotNull WiMoveKindEnum inMoveKindEnum,
																						 @Nullable TransferLocationEnum inTZType,
																						 @Nullable QueueServerClass inPrefTransferType,
																						 @Nullable QueueServerClass inTransferTypeAtQc,
																						 @Nullable IDriveDataProvider inDriveDataProvider) {
		// The result maps each location group to exactly one waypoint. Insertion order is kept, so
		// groups appear in the order they were found.
		if (inPosBin == null) {
			LOGGER.warn("parameter inPosBin is null, returning empty map");
			return Collections.emptyMap();
		}
		try {

			AbstractBin blockBin = inPosBin.findAncestorBinAtLevel(2l);
			Map<ZoneLocationGroupType, IAhtWaypoint> relevantTZs = new LinkedHashMap<>();

			if (AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
				// Get the current position block
				AbstractYardBlock block = (AbstractYardBlock) HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class);
				// A block that does not admit AGVs gets one waypoint for the block itself instead
				// of a transfer zone.
				if (!doesBlockAdmitAgv(block)) {
					String message = "findRelevantYardTransferZones: The stowage block[name=" + blockBin.getAbnName() + "] does not allow AHTs; cannot find a relevant transfer zone";
					if (LOGGER.isInfoEnabled()) {
						LOGGER.info(message);
					}
					IAhtWaypoint waypoint = createAgvWaypoint(blockBin);
					relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
					return relevantTZs;
				}

				// If the position is in a TZ block, return a waypoint for the current position.
				if (block.isTransferZoneBlock()) {
					List<TransferZoneAssociation> tzaList = getAllTransferZoneAssociations(blockBin);
					if (!tzaList.isEmpty()) {
						// Use the first transfer zone association.
						TransferZoneAssociation firstTza = tzaList.get(0);
						// For a QC-associated TZA the type is left null, so createAgvWaypoint may
						// return a QC waypoint. Otherwise the type is YARD_TZ.
						AhtWaypointTypeEnum expectedWaypointType = isAssociatedToQc(firstTza) ? null : AhtWaypointTypeEnum.YARD_TZ;
						IAhtWaypoint waypoint = createAgvWaypoint(inPosBin, expectedWaypointType, firstTza, inPrefTransferType, inTransferTypeAtQc);
						if (waypoint != null) {
							relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
						}
					}
					return relevantTZs;
				}

			}

			// Sorting puts vessel-relevant TZAs first. They therefore win distance ties and are
			// the first imperfect fallback.
			List<TransferZoneAssociation> tzaList = getSortedTzaList(
					TransferZoneAssociation.findAllTZAssociationsForStowageBin(blockBin.getAbnGkey()));


			//Find all the relevant transfer zones of the stowage block
			List<TransferZoneAssociation> imperfectMatches = new ArrayList<TransferZoneAssociation>();
			for (TransferZoneAssociation tza : tzaList) {
				// A perfect match fits move kind, transfer location and transfer type. A TZA
				// fitting only the move kind is kept aside as an imperfect match.
				if (isTZARelevant(tza, ImmutableList.of(inMoveKindEnum))) {
					if (isTZARelevant(tza, inTZType) && isTZARelevant(tza, inPrefTransferType)) {
						//We have a relevant TZ
						IAhtWaypoint waypoint = createAgvWaypoint(tza.getTzaTransferZoneBin(), AhtWaypointTypeEnum.YARD_TZ, tza, inPrefTransferType, inTransferTypeAtQc);
						// Waypoints of type UNDEFINED are never added.
						if (!AhtWaypointTypeEnum.UNDEFINED.equals(waypoint.getAgvWaypointType())) {

							if (!relevantTZs.containsKey(waypoint.getTransferPositionType())) {
								relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
							} else {
								//Keep the TZ closest to the position.
								IAhtWaypoint oldWaypoint = relevantTZs.get(waypoint.getTransferPositionType());
								// Within a location group, the TZ strictly nearer to the position
								// replaces the earlier one. An earlier waypoint not backed by a
								// bin is always replaced.
								if (oldWaypoint instanceof BinBackedAhtWaypoint) {
									double distanceOld = 0.0;
									double distanceNew = 0.0;

									try {
										distanceOld = getDistanceBetweenBins(((BinBackedAhtWaypoint) oldWaypoint).getBin(), inPosBin);
										distanceNew = getDistanceBetweenBins(tza.getTzaTransferZoneBin(), inPosBin);
										if (distanceNew < distanceOld) {
											relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
										}
									} catch (java.lang.IllegalArgumentException e) {
										//The distance could not be computed; keep the existing waypoint.
										continue;
									}
								} else {
									relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
								}
							}
						}
					} else {
						imperfectMatches.add(tza);
					}
				}
			}

			if (relevantTZs.isEmpty()) {
				//No TZ matched all the input parameters.

				LOGGER.warn("Could not find a perfectly matching relevant AGV trasnfer zone for the location " + inPosBin.getAbnName() + ", move kind=" + inMoveKindEnum + " and prefered transfer parameters[" + inTZType + "," + inPrefTransferType + "]");
				// Only the first imperfect match is used.
				if (!imperfectMatches.isEmpty()) {
					TransferZoneAssociation tza = imperfectMatches.get(0);
					IAhtWaypoint waypoint = createAgvWaypoint(tza.getTzaTransferZoneBin(), AhtWaypointTypeEnum.YARD_TZ, tza, inPrefTransferType, inTransferTypeAtQc);
					LOGGER.warn("Falling back on imprefect matching transfer zone: " + waypoint);
					relevantTZs.put(waypoint.getTransferPositionType(), waypoint);

				}


				// For a discharge with no TZA of the right move kind, every TZA of the block is
				// tried. A later TZA overwrites an earlier one in the same UNSPECIFIED or
				// WATERSIDE group, and other groups are dropped.
				if (imperfectMatches.isEmpty() && WiMoveKindEnum.VeslDisch.equals(inMoveKindEnum)) {
					//No relevant TZs for a discharge: use the unspecified or waterside TZs of the stowage block.

					for (TransferZoneAssociation tza : tzaList) {
						IAhtWaypoint waypoint = createAgvWaypoint(tza.getTzaTransferZoneBin(), AhtWaypointTypeEnum.YARD_TZ, tza, inPrefTransferType, inTransferTypeAtQc);
						if (ZoneLocationGroupType.UNSPECIFIED.equals(waypoint.getTransferPositionType())) {
							((BinBackedAhtWaypoint) waypoint).setFieldsForUndefinedWatersideWaypoint(tza.getTzaTransferZoneBin());
							relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
						}else if (ZoneLocationGroupType.WATERSIDE.equals(waypoint.getTransferPositionType())){
							relevantTZs.put(waypoint.getTransferPositionType(), waypoint);
						}
					}
				}
			}
			return relevantTZs;
		} catch (Exception e) {
			// Any exception gives an empty map. selectAgvWaypoint then throws unless the position
			// bin belongs to a QC.
			LOGGER.warn("Could not find any relevant AGV transfer zone for a destination: " + inPosBin.getAbnName());
			return Collections.emptyMap();
		}
	}

	public static boolean isAssociatedToQc(@NotNull TransferZoneAssociation inTza){
		AbstractBin tzaStowBin = inTza.getTzaStowageBin();
		// A TZA counts as QC-associated if it has no location, its stowage bin is a non-stack
		// block, or it is tied to a back-reach block.
		return (TZBlockAssociationEnum.NONE.equals(inTza.getTzaLocation())) ||
					   (AbstractBin.isBinInstanceOf(tzaStowBin, NonStackBlock.class)) ||
					   (inTza.isAssociatedToBackReachBlock());

	}

	/**
	 * Find all transfer zone associations of a transfer zone bin.
	 *
	 * @param inBlockBin
	 * @return
	 */
	public static List<TransferZoneAssociation> getAllTransferZoneAssociations(@NotNull  AbstractBin inBlockBin) {
		return  TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(inBlockBin.getAbnGkey());
	}

	/**
	 * Determine if the TZ is relevant for the Moke Kind Enums.
	 *
	 * @param inTZA
	 * @param inMoveKindEnums
	 * @return
	 */
	public static boolean isTZARelevant(TransferZoneAssociation inTZA, Collection<WiMoveKindEnum> inMoveKindEnums) {
		boolean isRelevant = false;
		List<WiMoveKindEnum> moveKindsAllowed = new ArrayList<>(getMoveKindsAllowedForTza(inTZA));
		// Relevance means the TZA allows at least one of the requested move kinds.
		moveKindsAllowed.retainAll(inMoveKindEnums);
		if (!moveKindsAllowed.isEmpty()) {
			isRelevant = true;
		}
		if (LOGGER.isTraceEnabled()) {
			if (isRelevant) {
				LOGGER.trace("isTZARelevant: The TZA is relevant for the MoveKind[TZA gkey=" + inTZA.getTzaGkey() + ", MoveKindEnum=" + Joiner.on(", ").skipNulls().join(inMoveKindEnums));
			} else {
				LOGGER.trace("isTZARelevant: The TZA is not relevant for the MoveKind[TZA gkey=" + inTZA.getTzaGkey() + ", MoveKindEnum=" + Joiner.on(", ").skipNulls().join(inMoveKindEnums));
			}
		}
		return isRelevant;
	}

	/**
	 * Return a list of the supported move kinds by the TZ for its TPs
	 *
	 * @param inTza
	 * @return
	 */
	public static List<WiMoveKindEnum> getMoveKindsAllowedForTzaDB(TransferZoneAssociation inTza) {
		CodeTimer ct = new CodeTimer(LOGGER);

		// Get the TPs to check the move kinds allowed for them.
		AbstractBin tzbin = inTza.getTzaTransferZoneBin();
		List<BinIdentity> stacksBinIdentities = tzbin.findDescendantBinIdentitiesOfBinType(BinType.findBinType("ABM_STACK"));
		List<Serializable> stackGkeys = stacksBinIdentities.stream().map((BinIdentity inStack) -> inStack.getAbnGkey()).collect(Collectors.toList());

		Long yardKey = (Long) ContextHelper.getThreadYardKey();
		if (!stackGkeys.isEmpty() && yardKey != null) {
			List<WiMoveKindEnum> moveKindsAllowed = new ArrayList<>();

			QueryResult queryResult = MoveKindAllowed.findMoveKindAllowedForBins(stackGkeys.toArray(new Long[0]), yardKey);
			// One result row per stack, so a kind allowed on several stacks can appear several
			// times. The shown callers only test membership.
			for (int i = 0; i < queryResult.getTotalResultCount(); i++) {
				String moveKindAllowed = (String) queryResult.getValue(i, ArgoField.MOVEKINDALLOWED_MOVE_KINDS);
				for (WiMoveKindEnum moveKindEnum : WiMoveKindEnum.getEnumList()) {
					if (moveKindAllowed != null && StackStatusUtils.isMoveKindAllowed(moveKindEnum, moveKindAllowed))
						moveKindsAllowed.add(moveKindEnum);
				}
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Move kinds allowed for " + inTza.getEntityName() + ": " + Joiner.on(", ").skipNulls().join(moveKindsAllowed));
			}

			ct.report(Level.INFO, " AgvModelHelper.getMoveKindsAllowedForTzaDB finished generating the moveKindsAllowed list[" + moveKindsAllowed.size() + "].");
			return moveKindsAllowed;
		}
		// No stacks or no yard key gives an empty list.
		return ImmutableList.of();
	}

	/**
	 * Return a list of the supported move kinds by the TZ for its TPs
	 *
	 * @param inTza
	 * @return
	 */

	public static List<WiMoveKindEnum> getMoveKindsAllowedForTza(TransferZoneAssociation inTza) {
		CodeTimer ct = new CodeTimer(LOGGER);

		List<WiMoveKindEnum> moveKindsAllowed = new ArrayList<>();
		IYardStore yardStore = getYardStore();

		// Without a yard store the database is queried. With one, each move kind is added only
		// once.
		if(yardStore == null) {

			return getMoveKindsAllowedForTzaDB(inTza);
		} else {
			List<IYardStoreStack> allStacksForBlock = yardStore.findAllStacksForBlock(inTza.getTzaTransferZoneBin().getAbnGkey());
			List<WiMoveKindEnum> moveKinds = WiMoveKindEnum.getEnumList();

			for (IYardStoreStack stack : allStacksForBlock) {
				for (WiMoveKindEnum moveKindEnum : moveKinds) {
					String moveKindAllowed = yardStore.findMoveKindAllowed(stack.getBinGKey());
					if (moveKindAllowed != null && StackStatusUtils.isMoveKindAllowed(moveKindEnum, moveKindAllowed)) {
						if (!moveKindsAllowed.contains(moveKindEnum)) {
							moveKindsAllowed.add(moveKindEnum);
						}
					}
				}
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Move kinds allows for " + inTza.getEntityName() + ": " + moveKindsAllowed.toString());
			}

			ct.report(" AgvModelHelper.getMoveKindsAllowedForTza finished generating the moveKindsAllowed list[" + moveKindsAllowed.size() + "].");
			return moveKindsAllowed;
		}
	}
	@Nullable
	private static ILivePositionableCache getLivePositionableCache() {
		YardDataAccessorProviderHelper helper = (YardDataAccessorProviderHelper) PortalApplicationContext.getBean(
				"yardDataAccessorProviderHelper");
		return helper.getLivePositionableCache(
				ContextHelper.getThreadUserContext(), (Long) ContextHelper.getThreadYardKey());
	}

	@Nullable
	private static IYardStore getYardStore() {
		// No live positionable cache means no yard store. Every caller then falls back to database
		// queries.
		if (getLivePositionableCache() == null) {
			return null;
		}

		YardDataAccessorProviderHelper helper = (YardDataAccessorProviderHelper) PortalApplicationContext.getBean("yardDataAccessorProviderHelper");
		return helper.getYardStore(ContextHelper.getThreadUserContext(), (Long) ContextHelper.getThreadYardKey());
	}
	@NotNull
	private static List<AhtTzStack> createAhtTzStacksFromDb(AbstractBin inTzBin) {
		List<AhtTzStack> results;
		LOGGER.debug("Find descendants query via DB" + inTzBin);
		List<AbstractBin> tps = inTzBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		results = new ArrayList<>();

		for(AbstractBin stack: tps) {
			AhtTzStack ahtTzStack = createAhtTzStack(stack, inTzBin);
			results.add(ahtTzStack);
		}

		return results;
	}

	@NotNull
	private static List<BinIdentity> getTzStackBinIdentitiesFromDb(AbstractBin inTzBin) {
		List<BinIdentity>	results;
		LOGGER.debug("Find descendants BinIdentity query via DB" + inTzBin);
		results = inTzBin.findDescendantBinIdentitiesOfBinType(BinType.findBinType("ABM_STACK"));
		return results;
	}

	@NotNull
	private static AhtTzStack createAhtTzStack(AbstractBin inYardStack, AbstractBin inTzBin) {
		// The stack's parent must be a section. Its row index and the stack's column index locate
		// the stack.
		AbstractSection section = (AbstractSection)HibernateApi.getInstance().downcast(inYardStack.getAbnParentBin(), AbstractSection.class);
		AbstractStack yardStack = (AbstractStack)HibernateApi.getInstance().downcast(inYardStack, AbstractStack.class);
		return new AhtTzStack(inYardStack.getAbnGkey(), inYardStack.getAbnName(),
				section.getAbnGkey(), section.getAbnName(), yardStack.getAstColIndex(),
				section.getAsnRowIndex(), inYardStack.getAbnPolygon(),
				inTzBin == null ? null : inTzBin.getAbnGkey(),
				inTzBin == null ? null : inTzBin.getAbnName(),
				"ABM_STACK");
	}

	@NotNull
	private static AhtTzStack createAhtTzStack(@NotNull IYardStoreStack inYardStack) {
		Long sectionRowIndex = inYardStack.getSection().getRowIndex();
		Polygon ownPolygon = (Polygon) inYardStack.getFieldValue(BinField.ABN_POLYGON);
		// A missing polygon is only logged, and the stack is still created.
		if (ownPolygon == null) {
			LOGGER.debug("getAhtTzStacks: ownPolygon == null");
		}
		YardStoreBlock block = inYardStack.getBlock();

		return new AhtTzStack(inYardStack.getBinGKey(), inYardStack.getBinName(),
				inYardStack.getParentBinGKey(), inYardStack.getSection().getBinName(),
				inYardStack.getColumnIndex(), sectionRowIndex, ownPolygon, block == null ? null : block.getBinGKey(), block == null ? null : block.getBinName(), "ABM_STACK");
	}

	@NotNull
	public static List<AhtTzStack> createAhtTzStacksForTzBlock(@NotNull Serializable inTzBlockGkey) {
		IYardStore yardStore = getYardStore();
		if(yardStore == null){
			AbstractBin tzBin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, inTzBlockGkey);
			return createAhtTzStacksFromDb(tzBin);
		}else{
			List<AhtTzStack> results = new ArrayList<>();
			List<IYardStoreStack> allStacks = yardStore.findAllStacksForBlock((Long) inTzBlockGkey);
			for(IYardStoreStack stack : allStacks)
			{
				AhtTzStack ahtTzStack = createAhtTzStack(stack);
				results.add(ahtTzStack);
			}
			return results;
		}
	}

	/**
	 * Create the ATC tz stacks using the yard store, if available, or the DB.
	 *
	 * @param inTzBin
	 * @param inBinTypeId
	 * @return
	 */
	@NotNull
	public static List<AhtTzStack> createAhtTzStacksForTz(AbstractBin inTzBin, String inBinTypeId) {
		//inBinType -> TZ type  ABM_BLOCK or ABM_SECTION

		List<AhtTzStack> results = new ArrayList<>();
		IYardStore yardStore = getYardStore();
		// The database fallback ignores inBinTypeId and collects every stack below the bin.
		if(yardStore == null){
			return createAhtTzStacksFromDb(inTzBin);
		}

		LOGGER.debug("Find descendants query via LDC" + inTzBin);
		List<IYardStoreStack> allStacks;

		if ("ABM_BLOCK".equals(inBinTypeId)) {
			//TZ block case
			allStacks = yardStore.findAllStacksForBlock(inTzBin.getAbnGkey());
		}
		else if ("ABM_SECTION".equals(inBinTypeId)) {
			//TZ section case
			YardSection section = YardSection.downcast(inTzBin);
			// For a TZ section, the stacks of the parent block in the section's row are used.
			Long rowIndex = section.getAsnRowIndex();
			allStacks = new ArrayList<>(yardStore.findAllStacks(inTzBin.getAbnParentBin().getAbnGkey(), rowIndex));
		}
		else {
			//Other bin types are not supported
			return results;
		}
		for(IYardStoreStack stack : allStacks)
		{
			AhtTzStack ahtTzStack = createAhtTzStack(stack);
			results.add(ahtTzStack);
		}
		return results;
	}

	/**
	 * Returns a bin identity for every stack of a transfer zone block, using the yard store if available, or the DB.
	 *
	 * @param inTzBin
	 * @return
	 */
	@NotNull
	public static List<BinIdentity> findStackBinIdentitiesForTz(AbstractBin inTzBin) {
		List<BinIdentity> results = new ArrayList<>();
		IYardStore yardStore = getYardStore();

		if(yardStore == null){
			return getTzStackBinIdentitiesFromDb(inTzBin);
		}else{

			LOGGER.debug("Find descendant stack bin identities via LDC" + inTzBin);
			List<IYardStoreStack> allStacksForBlock = yardStore.findAllStacksForBlock(inTzBin.getAbnGkey());
			for(IYardStoreStack stack : allStacksForBlock)
			{
				BinIdentity binIdentity = new BinIdentity(stack.getBinGKey(),stack.getBinName());
				results.add(binIdentity);
			}

			return results;
		}
	}

	/**
	 * Determine the the TZ is relevant for the QseverServerClass.
	 *
	 * @param inTZA
	 * @param inQueueServerClass
	 * @return
	 */
	public static boolean isTZARelevant(TransferZoneAssociation inTZA, @Nullable QueueServerClass inQueueServerClass) {
		// Null, undefined and synchronous requests match every TZ. Only an asynchronous request
		// needs a stack that supports it.
		boolean isRelevant = false;

		// If the transfer type is not specified or synchronous, the transfer zone type does not apply.
		if (inQueueServerClass == null || inQueueServerClass.isUndefined() || inQueueServerClass.isSynchronous()) {
			isRelevant = true;
		} else {

			isRelevant = getSupportedSpecifiedTransferTypes(inTZA).contains(inQueueServerClass);
		}

		if (LOGGER.isTraceEnabled()) {
			String transferType = null;
			if (inQueueServerClass != null) {
				transferType = inQueueServerClass.getPreferrableTransferTypeAsString();
			}

			if (isRelevant) {
				LOGGER.trace("isTZARelevant: The TZA is relevant for the QueueServerClass[TZA gkey=" + inTZA.getTzaGkey() + ", QueueServerClass=" + transferType);
			} else {
				LOGGER.trace("isTZARelevant: The TZA is not relevant for the QueueServerClass[TZA gkey=" + inTZA.getTzaGkey() + ", QueueServerClass=" + transferType);
			}
		}
		return isRelevant;
	}

	/**
	 * Returns a collection of transfer types that are relevant for a transfer zone
	 *
	 * @param inTZA
	 * @return
	 */
	public static Collection<QueueServerClass> getSupportedSpecifiedTransferTypes(TransferZoneAssociation inTZA) {
		// Get all stacks for this TZ
		AbstractBin tzbin = inTZA.getTzaTransferZoneBin();
		List<BinIdentity> stackBinIdentity = findStackBinIdentitiesForTz(tzbin);
		List<Serializable> stackGkeys = stackBinIdentity.stream().map((BinIdentity inStack) -> inStack.getAbnGkey()).collect(Collectors.toList());
		return getTransferTypes(stackGkeys);
	}

	private static Collection<QueueServerClass> getTransferTypes(@NotNull List<Serializable> inStackGkeys) {
		Collection<QueueServerClass> result = new ArrayList<>();
		// A TZ with no stacks is treated as asynchronous only, as is one whose stacks have no
		// stack status rows in the database.
		if (inStackGkeys.isEmpty()) {
			result.add(QueueServerClass.getAsynchronousTransferType());
			return result;
		} else {
			IYardStore yardStore = getYardStore();
			if (yardStore == null) {
				QueryResult qr = StackStatus.findStackStatusForBins(inStackGkeys.toArray(new Long[0]), ContextHelper
						.getThreadYardKey());
				QueueServerClass transferType = null;
				if (qr.getTotalResultCount() == 0) {
					result.add(QueueServerClass.getAsynchronousTransferType());
					return result;
				} else {
					for (int i = 0; i < qr.getTotalResultCount(); i++) {
						String stackStatus = (String) qr.getValue(i, ArgoField.STACKSTATUS_STATUS_CHARS);
						if (StackStatusUtils.isTpTransferTypeAsync(stackStatus)) {
							transferType = QueueServerClass.getAsynchronousTransferType();
						} else {
							transferType = QueueServerClass.getSynchronousTransferType();
						}
						if (!result.contains(transferType)) {
							result.add(transferType);
						}
						// Only two distinct types exist, so the scan stops once both are found.
						if (result.size() == 2) {
							break;
						}
					}
				}
			} else {
				for (Serializable stackGkey : inStackGkeys) {
					QueueServerClass transferType = null;
					if (StackStatusUtils.isTpTransferTypeAsync(yardStore.findStackStatus(stackGkey))) {
						transferType = QueueServerClass.getAsynchronousTransferType();
					} else {
						transferType = QueueServerClass.getSynchronousTransferType();
					}

					if (!result.contains(transferType)) {
						result.add(transferType);
					}

					if (result.size() == 2) {
						break;
					}
				}
			}
		}
		return result;
	}

	public static String getStackStatusString(@NotNull Serializable inStackGkey) {
		IYardStore yardStore = getYardStore();
		if (yardStore == null) {
			return StackStatus.findStackStatusChar((Long) inStackGkey, ContextHelper.getThreadYardKey());
		} else {
			return yardStore.findStackStatus(inStackGkey);
		}
	}

	/**
	 * Find the closest transfer zone to a particular location. (Used for operations requiring exact locations such as import moves.)
	 *
	 * @param inBin
	 * @param inMoveKindEnum
	 * @param inTZPositionType
	 * @return
	 */
	private static AbstractBin findClosestTransferZone(@NotNull AbstractBin inBin, @NotNull WiMoveKindEnum inMoveKindEnum, @NotNull ZoneLocationGroupType inTZPositionType) {
		AbstractBin blockBin = inBin.findAncestorBinAtLevel(2l);
		List<AhtTzStack> associatedUsableTransferZones = new ArrayList<>();
		assert blockBin != null;
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(blockBin.getAbnGkey());
		if (tzaList != null) {
			for (TransferZoneAssociation tza : tzaList) {
				AbstractBin tzbin = tza.getTzaTransferZoneBin();
				LOGGER.warn("Processing transferZone bin " + tzbin.getAbnName() + " from TZAssoc: " + tza);
				List<AhtTzStack> stacks = createAhtTzStacksForTz(tzbin, "ABM_BLOCK");
				if (!stacks.isEmpty()) {
					List<Serializable> stackGkeys = stacks.stream().map((AhtTzStack inStack) -> inStack.getPrimaryKey()).collect(Collectors.toList());
					Map<Serializable, AhtTzStack> stackNames = stacks.stream().collect(Collectors.toMap((AhtTzStack inStack) -> inStack.getPrimaryKey(), (AhtTzStack inStack) -> inStack));
					QueryResult queryResult = MoveKindAllowed.findMoveKindAllowedForBins(stackGkeys.toArray(new Long[0]), ContextHelper.getThreadYardKey());

					for (int i = 0; i < queryResult.getTotalResultCount(); i++) {
						String moveKindAllowed = (String) queryResult.getValue(i, ArgoField.MOVEKINDALLOWED_MOVE_KINDS);
						Serializable binGkey = (Serializable) queryResult.getValue(i, ArgoField.MOVEKINDALLOWED_BIN);
						if (moveKindAllowed != null && StackStatusUtils.isMoveKindAllowed(inMoveKindEnum, moveKindAllowed)) {
							// Only stacks allowing the requested move kind qualify, gathered
							// across all TZs of the block.
							associatedUsableTransferZones.add(stackNames.get(binGkey));
						}
					}
				}
			}

			if (!associatedUsableTransferZones.isEmpty()) {
				AhtTzStack foundTransferZone = associatedUsableTransferZones.get(0);
				// Nearest by polygon distance, with ties keeping the earlier stack. The result is
				// the stack's section, not the stack.
				double minimumDistance = new DistanceOp(inBin.getAbnPolygon(), foundTransferZone.getBinPolygon()).distance();
				for (AhtTzStack tzBin : associatedUsableTransferZones) {
					double distance = new DistanceOp(inBin.getAbnPolygon(), tzBin.getBinPolygon()).distance();
					if (distance < minimumDistance) {
						foundTransferZone = tzBin;
						minimumDistance = distance;
					}
				}
				return (AbstractBin)HibernateApi.getInstance().get(AbstractBin.class, foundTransferZone.getSectionGkey());
			}
		}
		// Null when the block has no qualifying stack. The public overload then returns the
		// position bin.
		return null;
	}

	/**
	 * Distance between the polygons of two bins.
	 *
	 * @param inBin1 a bin, which may have no polygon
	 * @param inBin2 a bin, which may have no polygon
	 */
	public static double getDistanceBetweenBins(AbstractBin inBin1, AbstractBin inBin2) throws java.lang.IllegalArgumentException {
		// A bin without a polygon makes DistanceOp throw IllegalArgumentException.
		// findRelevantYardTransferZones catches it and keeps its earlier waypoint.
		return new DistanceOp(inBin1.getAbnPolygon(), inBin2.getAbnPolygon()).distance();
	}

	/**
	 * Determine the the TZ is relevant for the TZLocationTypeEnum.
	 *
	 * @param inTZA
	 * @param inTZLocTypeEnum
	 * @return
	 */
	private static boolean isTZARelevant(@NotNull TransferZoneAssociation inTZA, @Nullable TransferLocationEnum inTZLocTypeEnum) {
		// A null or NONE location matches every TZA. Otherwise the TZA location, converted, must
		// be equal.
		boolean isRelevant = false;

		// If the  TZLocationType is not specified, the TZLocationTypeEnum criteria does not apply.
		if (inTZLocTypeEnum == null || inTZLocTypeEnum.equals(TransferLocationEnum.NONE)) {
			isRelevant = true;
		} else {
			isRelevant = convertToTransferLocationEnum(inTZA.getTzaLocation()).equals(inTZLocTypeEnum);
		}

		if (LOGGER.isTraceEnabled()) {
			if (isRelevant) {
				LOGGER.trace("isTZARelevant: The TZA is relevant for the TZLocType[TZA gkey=" + inTZA.getTzaGkey() + ", TZLocType=" + inTZLocTypeEnum);

			} else {
				LOGGER.trace("isTZARelevant: The TZA is not relevant for the TZLocType[TZA gkey=" + inTZA.getTzaGkey() + ", TZLocType=" + inTZLocTypeEnum);

			}
		}
		return isRelevant;
	}

	/**
	 * Determine the TZ position type.
	 *
	 * @param inTza
	 * @return
	 */
	public static ZoneLocationGroupType getTZPositionType(TransferZoneAssociation inTza) {

		// Column high and low give CANTILEVER. Otherwise the first match in this order decides, so
		// a TZ allowing both vessel load and delivery is WATERSIDE.
		if (inTza == null || inTza.getTzaLocation().equals(TZBlockAssociationEnum.NONE)) {
			// To avoid errors, if the TZ location is nor specified, set it to undefined.
			return ZoneLocationGroupType.UNSPECIFIED;
		} else if (inTza.getTzaLocation().equals(TZBlockAssociationEnum.COLHIGH) || inTza.getTzaLocation().equals(TZBlockAssociationEnum.COLLOW)) {
			return ZoneLocationGroupType.CANTILEVER;
		} else {
			// Determine the Transfer type by the move kind.
			List<WiMoveKindEnum> moveKindsAllowed = getMoveKindsAllowedForTza(inTza);
			// If it is a quay crane type, return waterside
			if (moveKindsAllowed.contains(WiMoveKindEnum.VeslLoad)) {
				return ZoneLocationGroupType.WATERSIDE;
			} else if (moveKindsAllowed.contains(WiMoveKindEnum.Delivery)) {
				return ZoneLocationGroupType.LANDSIDE;
			} else if (moveKindsAllowed.contains(WiMoveKindEnum.VeslDisch)) {
				return ZoneLocationGroupType.WATERSIDE;
			} else if (moveKindsAllowed.contains(WiMoveKindEnum.Receival)) {
				return ZoneLocationGroupType.LANDSIDE;
			} else if (moveKindsAllowed.contains(WiMoveKindEnum.RailLoad)) {
				return ZoneLocationGroupType.LANDSIDE;
			} else if (moveKindsAllowed.contains(WiMoveKindEnum.RailDisch)) {
				return ZoneLocationGroupType.LANDSIDE;
			} else {
				return ZoneLocationGroupType.UNSPECIFIED;
			}
		}
	}

	/**
	 * Find the closest transfer zone to a particular location. (Used for operations requiring exact locations such as import moves.)
	 *
	 * @param inLocPosition
	 * @param inMoveKindEnum
	 * @param inTZPositionType
	 * @return
	 */
	public static AbstractBin findClosestTransferZone(@NotNull LocPosition inLocPosition, @NotNull WiMoveKindEnum inMoveKindEnum, @NotNull ZoneLocationGroupType inTZPositionType) {
		AbstractBin posBin = inLocPosition.getPosBin();
		AbstractBin tzBin = findClosestTransferZone(posBin, inMoveKindEnum, inTZPositionType);

		LOGGER.warn("Found nearest TZ Bin " + tzBin + "  for location: " + posBin.getAbnName());
		return tzBin != null ? tzBin : posBin;

	}

	@NotNull
	public static IAhtWaypoint selectAgvWaypoint(@NotNull AbstractBin inBin, @NotNull Map<ZoneLocationGroupType, IAhtWaypoint> inTZs, @Nullable QueueServerClass inTransferTypeAtQc) throws BizViolation {
		IAhtWaypoint waypoint;
		// A single TZ is the waypoint. With none or several, a waypoint for the bin itself is
		// built, and it becomes a QC waypoint if a QC owns the bin.
		if (inTZs.size() == 1) {
			waypoint = inTZs.values().iterator().next();
		} else {
			waypoint = createAgvWaypoint(inBin, null, null, null, inTransferTypeAtQc);
		}

		// An empty TZ map receives that QC waypoint. An empty map for a non-QC bin throws below.
		if (inTZs.isEmpty() && AhtWaypointTypeEnum.QUAY_CRANE.equals(waypoint.getAgvWaypointType())) {
			inTZs.put(waypoint.getTransferPositionType(), waypoint);
		}

		if (inTZs.isEmpty()) {
			String binDescription = (inBin == null ? "null bin" : inBin.getAbnName() + "/" + inBin.getAbnNameAlt());
			throw BizViolation.create(ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND, null, binDescription);

		}

		return waypoint;
	}

	public static TZBlockAssociationEnum convertToTZBlockAssociationEnum(TransferLocationEnum inTransferLocationEnum) {
		return ArgoYardUtils.convertToTZBlockAssociationEnum(inTransferLocationEnum);
	}

	public static TransferLocationEnum convertToTransferLocationEnum(TZBlockAssociationEnum inTZBlockAssociationEnum) {
		return ArgoYardUtils.convertToTransferLocationEnum(inTZBlockAssociationEnum);
	}

	/**
	 * Calculate the latest fetch time for yard only move, based on the plan sequence and crane productivity, assuming it will be a laden move.
	 *
	 * @param inWorkInstructionSequence
	 * @return
	 */
	public static Date calculateLatestFetchTimeForYardMove(@Nullable Long inWorkInstructionSequence) {
		// Fix it to 30 lifts per hour for now.
		return calculateLatestFetchTimeForYardMove(inWorkInstructionSequence, new Double(30).longValue());
	}

	/**
	 * Calculate the latest fetch time for yard only move, based on the plan sequence and crane productivity, assuming it will be a laden move.
	 * If the push rate is zero, a fixed delay of 10 hours is used.
	 *
	 * @param inWorkInstructionSequence
	 * @param inPushRate
	 * @return
	 */
	@NotNull
	public static Date calculateLatestFetchTimeForYardMove(@Nullable Long inWorkInstructionSequence, @NotNull Long inPushRate) {
		// Default delay in seconds used when the push rate is zero.
		int invalidTime = 36000;
		// Sequence used when the WI has none. With the 30 lifts per hour overload this puts the
		// latest fetch 600 s ahead of now.
		int sequence = 5;
		if (inWorkInstructionSequence != null) {
			sequence = inWorkInstructionSequence.intValue();
		}

		int numberOfSecondsAheadOfCurrentTime;
		if (inPushRate.intValue() == 0) {
			// A zero push rate would divide by zero, so the fixed 36000 s (10 hours) is used
			// instead.
			numberOfSecondsAheadOfCurrentTime = invalidTime;
		} else {

			// The delay is the time needed to process the sequence at the given number of lifts per hour.
			numberOfSecondsAheadOfCurrentTime = new Double(sequence * 60 * 60 / inPushRate.longValue()).intValue();
		}

		return DateUtils.addSeconds(ArgoUtils.timeNow(), numberOfSecondsAheadOfCurrentTime);
	}

	public static
	@NotNull
	QueueServerClass getQueueServerClass(@NotNull ControlHorizTransferTypeEnum inHorizTransferType) {
		if (inHorizTransferType != null) {
			// Decided by the enum name prefix. Null or any other name gives the undefined request.
			if (inHorizTransferType.getName().startsWith("ASYNC")) {
				return QueueServerClass.getAsynchronousTransferType();
			} else if (inHorizTransferType.getName().startsWith("SYNC")) {
				return QueueServerClass.getSynchronousTransferType();
			}
		}
		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	public static
	@NotNull
	ControlHorizTransferTypeEnum getControlHorizTransferType(@Nullable QueueServerClass inQueueServerClass) {
		// Asynchronous always maps to the soft fetch variant, never to a put.
		if (inQueueServerClass.isAsynchronous()) {
			return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
		} else if (inQueueServerClass.isSynchronous()) {
			return ControlHorizTransferTypeEnum.SYNC_SOFT;
		} else {
			return ControlHorizTransferTypeEnum.NO_TRANSFER;
		}
	}

	/**
	 * Basic configuration defined for simple modelling
	 *
	 * @return basic configuration
	 * @throws BizViolation
	 */
	@Nullable
	public static IAhtProblemSnapshot readAgvModelBasicConfiguration() throws BizViolation {
		return readAgvModelConfiguration("AgvModelBasicConfigurationReader");
	}

	/**
	 * Read the AGV model configuration from the extension library of the given name.
	 *
	 * @param inModelLibraryName
	 * @return
	 * @throws BizViolation
	 */
	public static IAhtProblemSnapshot readAgvModelConfiguration(@NotNull String inModelLibraryName) throws BizViolation {
		IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>) PortalApplicationContext.getBean("extensionService");
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		UserContext userContext = ContextHelper.getThreadUserContext();

		// Without a user context on the thread, null is returned and no extension is looked up.
		if (userContext == null) {
			//no user context on this thread
			return null;
		}

		IExtension extension = extensionService.findLibraryByName(userContext, mc, inModelLibraryName);

		if (extension == null) {
			throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, inModelLibraryName);
		} else {
			IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");

			Object extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);
			// An extension whose class is not a configuration reader also yields null. Only a
			// missing library throws.
			if (extensionClassInstance instanceof IAgvModelConfigurationReader) {
				IAgvModelConfigurationReader library = (IAgvModelConfigurationReader) extensionClassInstance;
				return library.readAgvModelConfiguration();
			}
			return null;
		}
	}

	/**
	 * Record a service event for a quarantined scheduling model object.
	 *
	 * @param inModelObject
	 * @param inExceptionSource
	 * @param inEcAlarmChe
	 * @throws BizViolation
	 */
	public static void recordServiceEventForSchedulingQuarantineException(@NotNull IAhtQuarantineExceptionAware inModelObject, @Nullable String inExceptionSource, @Nullable Che inEcAlarmChe) throws BizViolation {
		Che che = inEcAlarmChe;
		Entity relatedEntity = null;
		// A failed lookup leaves the CHE or the entity null, and then no event is recorded; these
		// failures are not thrown.
		try {
			if (che == null) {
				che = (Che) HibernateApi.getInstance().get(Che.class, inModelObject.getEcAlarmCheKey());
			}
			relatedEntity = (Entity)HibernateApi.getInstance().get(inModelObject.getRelatedEntityClass(), inModelObject.getRelatedEntityPrimaryKey());
		} catch (Exception e) {
			//No event is generated if the CHE or the related entity cannot be loaded
		}


		EventType eventType = EventType.resolveIEventType(EventEnum.CHE_SCHEDULER_QUARANTINE);

		if (eventType != null && che != null && relatedEntity != null) {

			LOGGER.warn("Recording an AGV Scheduler quarantine event for " + che + " and " + relatedEntity);
			Event result = InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, relatedEntity, eventType, "Quarantined " + inModelObject.getQuarantineDescription() + " via " + inExceptionSource);
			// The applied date is set to now, and the event is saved again.
			result.setFieldValue(ServicesField.EVNT_APPLIED_DATE, ArgoUtils.timeNow());
			HibernateApi.getInstance().saveOrUpdate(result);

		}

	}


	/**
	 * Advanced Agv Model Configuration processing
	 *
	 * @return  advanced configuration
	 * @throws BizViolation
	 */
	@Nullable
	public static IAhtProblemSnapshot readAgvModelAdvancedConfiguration() throws BizViolation {
		return readAgvModelConfiguration("AgvModelAdvancedConfigurationReader");
	}

	/**
	 * Returns the only origin waypoint of the move, or its waterside origin waypoint if there are several,
	 * or null if there is none.
	 *
	 * @param inAhtMove
	 * @return
	 */
	@Nullable
	public static IAhtWaypoint getAhtTzWaypointAtOrigin(@NotNull IAhtMove inAhtMove) {
		// Same choice as for the intended crane: the only origin waypoint, else the WATERSIDE one,
		// else null.
		if (inAhtMove.getEligibleTransferZonesAtOrigin().size() == 1) {
			return inAhtMove.getEligibleTransferZonesAtOrigin().values().iterator().next();
		} else {
			if (inAhtMove.getEligibleTransferZonesAtOrigin().size() > 1) {
				return inAhtMove.getEligibleTransferZonesAtOrigin().get(ZoneLocationGroupType.WATERSIDE);
			} else {
				return null;
			}
		}
	}

	public static boolean doesActiveItvWaExistForMove(IAhtMove inMove) throws BizViolation {

		if (inMove.isDispatchable()) {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inMove.getGkey());
			if (wi != null) {
				WorkAssignment activeWa = getControlFinder().findActiveItvWorkAssignment(wi);
				// A WA still pending dispatch does not count as active.
				if (activeWa != null && !WaStatusEnum.PENDING_DISPATCH.equals(activeWa.getWorkassignmentStatusEnum())) {
					return true;
				}
			}
		}

		return false;
	}

	private static void logDebug(String inMessage) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(inMessage);
		}
	}

	private static void logTrace(String inMessage) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(inMessage);
		}
	}

	private AgvModelHelper() {
	}

	private static IArgoYardUtils getYardUtils() {
		return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
	}

	private static IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	private static void log(Object inObject, boolean inIsVerbose) {
		// Verbose creation logs at info; otherwise the same message goes to trace.
		if (inIsVerbose) {

			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Created: " + inObject);
			}
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Created: " + inObject);
			}
		}
	}

	/**
	 * Logger instance
	 */
	private static final Logger LOGGER = LogManager.getLogger(AgvModelHelper.class);
	/**
	 * The stowage block types that admit AGVs.
	 */
	private static final List<YardBlockTypeEnum> AGV_SERVED_STOWAGE_BLOCK_TYPES = Arrays.asList(YardBlockTypeEnum.ASC,
			YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE,
			YardBlockTypeEnum.TRANSFER_ZONE_WHEELED,
			YardBlockTypeEnum.BUFFER_PARALLEL,
			YardBlockTypeEnum.FORKLIFT,
			YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER,
			YardBlockTypeEnum.TRANSTAINER);
	/**
	 * Dates not after this one (2 days after the epoch) are treated as unset XPS baseline dates.
	 */
	private static final Date INVALID_XPS_BASELINE_DATE_PROXY = DateUtils.addDays(new Date(0), 2);

	/**
	 * Includes PUT_UNDERWAY. Once the put has begun, updateAgvMoveStatus reports the move as
	 * Complete, or as Carried while its ITV WA is incomplete.
	 */
	public static final List<WiMoveStageEnum> AGV_COMPLETE_STAGES = Arrays.asList(
			WiMoveStageEnum.CARRY_COMPLETE,
			WiMoveStageEnum.PUT_UNDERWAY,
			WiMoveStageEnum.PUT_COMPLETE,
			WiMoveStageEnum.COMPLETE);

	/**
	 * Job steps that isItvDrivingStep treats as driving.
	 */
	private static final List<AhtJobStepTypeAdapter> AHT_DRIVING_STEPS = Arrays.asList(
			AhtJobStepTypeAdapter.EmptyToOrig,
			AhtJobStepTypeAdapter.LadenToDest,
			AhtJobStepTypeAdapter.WaitAtPBuffer
	);
}
