package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EcAlarmPriorityEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.xmlrdt.XmlRdtCommand;
import com.talbero.argo.xmlrdt.XmlRdtMessageProcessor;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.asc.util.RecordServiceEventOnDispatchErrorJob;
import com.talbero.control.portal.optimization.asc.util.RecordServiceEventOnTzDeckerFTDJob;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.triggers.TriggerHelper;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.InventoryServicesUtils;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.LiftModeEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeProvider;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.security.license.feature.FeatureIdFactory;
import com.talbero.security.license.feature.IFeatureId;
import com.talbero.services.ServicesField;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.business.operation.ShipBlock;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.DeckingDoorOrientationUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.math3.util.Precision;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.Trigger;

/**
 * Control related utility functions.
 */
public final class ControlUtils {
	/**
	 * This class is meant to be consumed statically.
	 */
	private ControlUtils() {
	}

	/**
	 * Return a list of ASC instruction types
	 *
	 * @return List of Values
	 */
	public static List<CheInstructionTypeEnum> getAscInstructionTypes() {
		// getEnumList() is untyped, so each entry is type-checked before the cast, and anything
		// else is skipped.
		List<CheInstructionTypeEnum> agvInstructionTypes = new ArrayList<CheInstructionTypeEnum>();
		for (Object cheInstructionTypeObject : CheInstructionTypeEnum.getEnumList()) {
			if (cheInstructionTypeObject instanceof CheInstructionTypeEnum) {
				CheInstructionTypeEnum cheInstructionType = (CheInstructionTypeEnum) cheInstructionTypeObject;
				if (cheInstructionType.isAscInstructionType()) {
					agvInstructionTypes.add(cheInstructionType);
				}
			}
		}
		return agvInstructionTypes;
	}

	/**
	 * Determine whether an ITV is too far in the progress of picking up a container for the work
	 * instruction to be cancelled opportunistically without it being a "forced" cancel. This is determined
	 * by the current job step state of the ITV, whether the transfer point is too far gone, etc.
	 *
	 * @param inWorkInstruction the {@link WorkInstruction} which can be cancelled
	 * @return true if the work instruction on the ITV is too far along to eligible for an opportunistic cancellation
	 */
	public static boolean isTooLateForOpportunisticItvCancel(@NotNull WorkInstruction inWorkInstruction) {
		return isTooLateForItvCancel(inWorkInstruction);
	}

	/**
	 * Determine whether a given ITV and WA that ensued of that ITV's Work instruction is eligible for cancellation.
	 *
	 * @param inChe - the CHE that has the WA assigned
	 * @param inWa  - the WA whose work instruction assignment is being checked
	 * @return whether the given constraints hold true yielding the receive WA eligible.
	 */
	public static boolean isItvReceiveWaEligibleForCancellation(Che inChe, WorkAssignment inWa) {
		// Only AGVs and auto trucks qualify. The WA must be an ACCEPTED ITV_RECEIVE, and the
		// carrier must be at a parallel buffer or driving to, or standing at, the ship to collect.
		return inChe.isAgvOrAutoTruck() && (WaStatusEnum.ACCEPTED.equals(inWa.getWorkassignmentStatusEnum()) &&
				WaMovePurposeEnum.ITV_RECEIVE.equals(inWa.getWorkassignmentMovePurposeEnum()) &&
				(CheJobStepStateEnum.ATPARALLELBUFFER.equals(inChe.getCheJobStepStateEnum()) ||
						CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.equals(inChe.getCheJobStepStateEnum()) ||
						CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inChe.getCheJobStepStateEnum())));
	}

	/**
	 * Determines whether an ITV is too far in the progress of picking up a container for the work
	 * instruction to be cancelled opportunistically without it being a "forced" cancel. This is determined
	 * by the dispatch state of the work instruction, shuttle specific checks, the dispatch state of the crane
	 * and the job step state and last known position of the ITV.
	 *
	 * @param inWorkInstruction - the {@link WorkInstruction} which can be cancelled
	 * @return true - if the work instruction on the ITV is too far along to eligible for an opportunistic cancellation
	 */
	private static boolean isTooLateForItvCancel(@NotNull WorkInstruction inWorkInstruction) {
		// The order of these checks fixes the result. An undispatched WI is never too late. A
		// dispatched WI that has left PLANNED always is. Only after that do the ITV, shuttle,
		// crane and position checks apply.
		if (!Boolean.TRUE.equals(inWorkInstruction.getWiEcStateItvDispatch())) {
			//Not yet dispatched
			return false;
		}
		if (!WiMoveStageEnum.PLANNED.equals(inWorkInstruction.getWiMoveStage())) {
			//No longer planned
			return true;
		}
		Che itv = inWorkInstruction.getWiItv();
		if (itv == null) {
			return false;
		}
		// Shuttle (ASH) specific checks
		if (isTooLateForShuttleCancel(inWorkInstruction)) {
			return true;
		}
		// For a discharge the crane counts as dispatched when its work queue is active. The crane
		// itself is the CHE of the POW reached through the work shift, if there is one.
		boolean isCraneDispatched = false;
		Che crane = null;
		if (WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind())) {
			isCraneDispatched = Boolean.TRUE.equals(inWorkInstruction.getWiWorkQueue().getActive());
			PointOfWork pow = inWorkInstruction.getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null) {
				crane = Che.findChe(pow.getPointofworkCheId(), ContextHelper.getThreadYard());
			}
		}

		// Otherwise, when the previous WI drops into a transfer zone, the crane of interest is
		// that WI's CHE. It counts as dispatched once that WI is dispatched or already complete.
		// Failing that, this WI's own CHE and dispatch flag are used.
		if (!isCraneDispatched) {
			WorkInstruction previousWi = inWorkInstruction.getPreviousWorkInstruction();
			LocPosition toPosition = previousWi != null ? previousWi.getWiToPosition() : null;

			if (toPosition != null && toPosition.isTransferZone()) {
				isCraneDispatched = Boolean.TRUE.equals(previousWi.getWiEcStateDispatch()) || previousWi.isWiMoveComplete();
				crane = previousWi.getWiChe();
			} else {
				isCraneDispatched = Boolean.TRUE.equals(inWorkInstruction.getWiEcStateDispatch());
				crane = inWorkInstruction.getWiChe();
			}
		}
		// Without a resolved, dispatched crane none of the checks below apply, and the cancel is
		// still allowed.
		if (isCraneDispatched && crane != null) {

			AhtJobStepTypeAdapter adaptedItvJobStepState = AhtJobStepTypeAdapter.getAdapter(itv.getCheJobStepStateEnum());
			// Any job step the adapter groups as empty at origin makes the cancel too late once
			// the crane is dispatched.
			if (AhtJobStepTypeAdapter.EmptyAtOrig.equals(adaptedItvJobStepState)) {
				//ITV is empty at origin in some way.
				return true;
			}

			// For a discharge, an ITV still reporting ATPARALLELBUFFER but with an exit event
			// recorded on its WA counts as having left the buffer.
			if (WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind()) &&
					CheJobStepStateEnum.ATPARALLELBUFFER.equals(itv.getCheJobStepStateEnum()) &&
					hasCheExitedParallelBuffer(inWorkInstruction.getWiItvWorkAssignment())) {
				return true;
			}
			LocPosition lastAgvPos = itv.getCheLastKnownLocPos();
			if (lastAgvPos != null && lastAgvPos.isTransferZone()) {
				// The level 2 ancestor bin is the block, as throughout this class. An ITV in a
				// transfer zone of a block where the crane has a zone is treated as committed to
				// that crane.
				AbstractBin parent = itv.getCheLastKnownLocPos().getPosBin().findAncestorBinAtLevel(2L);
				IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
				List<Che> ches = manager.getChesWithZonesInBlock(parent, crane.getCheKindEnum());
				if (ches.contains(crane)) { //Means that the crane has a zone here..!
					return true;
				}
			}
			// An ITV driving to the ship to collect, but already inside a block of parallel
			// buffers, is also past an opportunistic cancel.
			if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.equals(itv.getCheJobStepStateEnum()) &&
					(lastAgvPos != null && lastAgvPos.getPosBin() != null &&
							getYardUtils().isBinWithinBlockOfParallelBuffers(lastAgvPos.getPosBin()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether an ITV ({@link CheKindEnum#ASH}) is too far in the progress of picking up a container for
	 * the work instruction to be cancelled opportunistically without it being a "forced" cancel.
	 *
	 * @param inWorkInstruction - the {@link WorkInstruction} which can be cancelled
	 * @return true - if the work instruction on the ITV is too far along to eligible for an opportunistic cancellation
	 */
	private static boolean isTooLateForShuttleCancel(@NotNull WorkInstruction inWorkInstruction) {

		// Reached only after the caller has checked that the WI has an ITV, so getWiItv() is not
		// checked again. ITVs other than ASH never fail these checks.
		if (CheKindEnum.ASH != inWorkInstruction.getWiItv().getCheKindEnum()) {
			return false;
		}
		if (isPnrPassedForShuttle(inWorkInstruction)) {
			return true;
		}
		if (isShuttleDrivingToCollectCtrReadyAtWsTz(inWorkInstruction)) {
			return true;
		}
		if (isShuttleReachedBackreachForDischarge(inWorkInstruction)) {
			return true;
		}
		return false;
	}

	/**
	 * Determines whether ASH is driving to collect a container from a WS TZ (Buffer).
	 *
	 * @param inWorkInstruction - the {@link WorkInstruction} for which the nature of assignment on the ASH is to
	 *                          be evaluated
	 * @return whether ASH is driving to collect a container from a WS TZ (Buffer)
	 */
	private static boolean isShuttleDrivingToCollectCtrReadyAtWsTz(@NotNull WorkInstruction inWorkInstruction) {
		// Applies only once the previous move into a transfer zone is complete and the shuttle is
		// driving to the row to collect.
		WorkInstruction prevWi = inWorkInstruction.getPreviousWorkInstruction();
		LocPosition toPos = prevWi != null ? prevWi.getWiToPosition() : null;
		if (toPos != null && toPos.isTransferZone() && prevWi.isWiMoveComplete()) {
			return CheJobStepStateEnum.TOROWTOCOLLECTCNTR == inWorkInstruction.getWiItv().getCheJobStepStateEnum();
		}
		return false;
	}

	/**
	 * Determines whether ASH has reached Back Reach for an outbound ({@link WiMoveKindEnum#VeslDisch}
	 * {@link WorkInstruction}
	 *
	 * @param inWorkInstruction - the {@link WorkInstruction} for which the nature of assignment on the ASH is to
	 *                          be evaluated
	 * @return whether ASH has reached Back Reach for a TZ Fetch
	 */
	private static boolean isShuttleReachedBackreachForDischarge(@NotNull WorkInstruction inWorkInstruction) {
		// Only discharges with an active work queue count. A shuttle at back reach for any other
		// move kind can still be cancelled.
		if (WiMoveKindEnum.VeslDisch == inWorkInstruction.getWiMoveKind()) {
			boolean isCraneDispatched = Boolean.TRUE.equals(inWorkInstruction.getWiWorkQueue().getActive());
			LocPosition cheLastPos = inWorkInstruction.getWiItv().getCheLastKnownLocPos();
			return (isCraneDispatched && cheLastPos != null && cheLastPos.isBackReach());
		}
		return false;
	}

	/**
	 * Determines whether an {@link CheKindEnum#ASH} is past its Parallel Buffer Position Request. This is arrived at
	 * if either of the following conditions is met
	 * * the wi has a dispatch request
	 * * the status of the ASH's work assignment is {@link WaStatusEnum#PENDING_COMPLETION}
	 *
	 * @param inWorkInstruction {@link WorkInstruction} for which the Parallel Buffer Position Request cancel is being checked
	 * @return whether the {@link CheKindEnum#ASH} is past its Parallel Buffer Position Request
	 */
	private static boolean isPnrPassedForShuttle(@NotNull WorkInstruction inWorkInstruction) {
		// Either signal is enough: a dispatch request already raised for the WI, or the shuttle's
		// WA at PENDING_COMPLETION.
		WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
		return (Boolean.TRUE.equals(inWorkInstruction.getWiEcStateDispatchRequest()) ||
				(itvWa != null && WaStatusEnum.PENDING_COMPLETION.equals(itvWa.getWorkassignmentStatusEnum())));
	}

	/**
	 * Determine whether an ITV is past the point where it can be unassigned from a yard WA, because it want
	 * to a discharge move from the vessel
	 *
	 * @param inVictimWA The yard WA on the ITV that we want to cancel
	 * @return true if the WA is too late to cancel
	 */
	public static boolean isTooLateForDischargeStealItvCancel(@NotNull WorkAssignment inVictimWA) {
		// A WA that is already ITV_DELIVER is never taken. Beyond that, only active
		// AGV_VSL_RECEIVE WAs with an ITV are examined; any other WA may be cancelled.
		Che itv = inVictimWA.getWorkassignmentChe();

		if (WaMovePurposeEnum.ITV_DELIVER.equals(inVictimWA.getWorkassignmentMovePurposeEnum())) {
			//Already going somewhere with the container.
			return true;
		}
		if (itv != null && inVictimWA.hasSomeActiveStatus() &&
				CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals(inVictimWA.getWorkassignmentJobType())) {

			AhtJobStepTypeAdapter adaptedItvJobStepState = AhtJobStepTypeAdapter.getAdapter(itv.getCheJobStepStateEnum());

			if (AhtJobStepTypeAdapter.EmptyAtOrig.equals(adaptedItvJobStepState)) {
				//We are too late to move the ITV. No point in cancelling the old task.
				return true;
			}

			if (CheJobStepStateEnum.ATPARALLELBUFFER.equals(itv.getCheJobStepStateEnum()) && hasCheExitedParallelBuffer(inVictimWA)) {
				return true;
			}

			// A WA at PENDING_COMPLETION can no longer be given up.
			if (inVictimWA.getWorkassignmentStatusEnum() == WaStatusEnum.PENDING_COMPLETION) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does this WA's ITV have an event for EXPB?
	 *
	 * @param inWorkAssignment the WA to check
	 * @return true if the ITV has moved past the parallel buffers.
	 */
	public static boolean hasCheExitedParallelBuffer(WorkAssignment inWorkAssignment) {
		// The event type constant is matched as given against the EC event type description.
		return existsAnyEcEvent(inWorkAssignment, "EXPB");
	}

	/**
	 * Has this WA's ITV updated yet that it has arrived at the transfer zone to collect the container?
	 *
	 * @param inAhtWa the WA to check
	 * @return true if the ITV has updated that it has arrived at the transfer zone to collect the container
	 */
	public static boolean hasAhtArrivedAtTzToCollect(@NotNull WorkAssignment inAhtWa) {
		// Same lookup as hasCheExitedParallelBuffer, with a different event type constant.
		return existsAnyEcEvent(inAhtWa, "AYCO");
	}

	/**
	 * Does an EC event of any of the given types exist for this WA and its CHE?
	 *
	 * @return true if at least one matching EC event exists
	 */
	public static boolean existsAnyEcEvent(WorkAssignment inWorkAssignment, String... inEcEventTypeConstants) {
		final CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		// Returns false without querying when there is no WA, the WA has no CHE, or no event types
		// were given. An event matches only if it carries both this CHE id and this WA gkey, and
		// any one of the given type descriptions.
		if (inWorkAssignment == null || inWorkAssignment.getWorkassignmentChe() == null || ArrayUtils.isEmpty(inEcEventTypeConstants)) {
			return false;
		}
		DomainQuery dq = QueryUtils.createDomainQuery("EcEvent")
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inWorkAssignment.getWorkassignmentChe().getCheId()))
				.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, inWorkAssignment.getWorkassignmentGkey()))
				.addDqPredicate(PredicateFactory.in(ArgoField.ECEVENT_TYPE_DESCRIPTION, inEcEventTypeConstants));
		boolean exists = HibernateApi.getInstance().existsByDomainQuery(dq);
		ct.reportInterval("Time taken to query EcEvent table");
		return exists;
	}

	/**
	 * Return a list of AGV instruction types
	 *
	 * @return List of Values
	 */
	public static List<CheInstructionTypeEnum> getAgvInstructionTypes() {
		// Same filter as getAscInstructionTypes, but using isAgvInstructionType.
		List<CheInstructionTypeEnum> ascInstructionTypes = new ArrayList<CheInstructionTypeEnum>();
		for (Object cheInstructionTypeObject : CheInstructionTypeEnum.getEnumList()) {
			if (cheInstructionTypeObject instanceof CheInstructionTypeEnum) {
				CheInstructionTypeEnum cheInstructionType = (CheInstructionTypeEnum) cheInstructionTypeObject;
				if (cheInstructionType.isAgvInstructionType()) {
					ascInstructionTypes.add(cheInstructionType);
				}
			}
		}
		return ascInstructionTypes;
	}


	/**
	 * Returns a list of job types in the category of the given one.
	 */
	public static List<CheInstructionTypeEnum> getRelatedJobTypes( CheInstructionTypeEnum inJobType ) {
		// A type is included when isCategory accepts it against the given job type. A new list is
		// built on every call.
		List<CheInstructionTypeEnum> relatedInstructionTypes = new ArrayList<CheInstructionTypeEnum>();
		for (Object cheInstructionTypeObject : CheInstructionTypeEnum.getEnumList()) {
			if (cheInstructionTypeObject instanceof CheInstructionTypeEnum) {
				CheInstructionTypeEnum cheInstructionType = (CheInstructionTypeEnum) cheInstructionTypeObject;
				if (cheInstructionType.isCategory(inJobType)) {
					relatedInstructionTypes.add(cheInstructionType);
				}
			}
		}
		return relatedInstructionTypes;
	}


	/**
	 * Returns the CHE statuses that make the CHE online.
	 *
	 * @return a modifiable List of CHE statuses
	 */
	@NotNull
	public static List<CheStatusEnum> getOnlineCheStatusEnums() {
		// A copy is returned so that callers may change it without touching
		// Che.ONLINE_CHE_STATUSES.
		return new ArrayList<CheStatusEnum>(Che.ONLINE_CHE_STATUSES);
	}

	/**
	 * Is the CHE online?
	 *
	 * @param inChe the CHE
	 * @return true if the status is one that makes it online
	 */
	public static boolean isCheOnline(@NotNull Che inChe) {
		// A null CHE is reported as offline.
		if (inChe == null) {
			return false;
		}
		return inChe.isOnline();
	}

	/**
	 * Remove some of the EquipmentUnitManager complexities by isolating them here.
	 *
	 * @param inPrimaryUyvGkey
	 * @param inAttachedUyvGkey
	 * @throws BizViolation
	 */
	public static void equipmentMarryRequest(Serializable inPrimaryUyvGkey, Serializable inAttachedUyvGkey) throws BizViolation {
		getUnitManager().marryRequest(inPrimaryUyvGkey, inAttachedUyvGkey);
	}

	public static void equipmentMarryRequest(Serializable inPrimaryUyvGkey, Serializable inAttachedUyvGkey, int inSlotIndex) throws BizViolation {
		// The unit manager takes the slot as a string. marryUtrChassis passes 0 when no valid
		// carriage slot is known.
		getUnitManager().marryRequest(inPrimaryUyvGkey, inAttachedUyvGkey, String.valueOf(inSlotIndex));
	}

	public static void equipmentDivorceRequest(Serializable inPrimaryUyvGkey, String inYardPosition) throws BizViolation {
		getUnitManager().divorceRequest(inPrimaryUyvGkey, inYardPosition);

	}

	/**
	 * Can the trailer marry the container? Just a wrapper to make it easier to call the
	 * lower level code.
	 *
	 * @param inChe
	 * @param inUfv
	 * @throws BizViolation
	 */
	public static boolean canTrailerMarryContainer(@NotNull Che inChe, @NotNull UnitFacilityVisit inUfv) throws BizViolation {
		// With no specific trailer, or no attached chassis id, there is nothing to validate, so
		// the marry is allowed.
		String chassisId = inChe.getCheAttachedChassisId();

		if (inChe.hasSpecificTrailer() && !StringUtils.isEmpty(chassisId)) {
			UnitManager um = getUnitManager();
			UnitFacilityVisit chsUfv = um.findActiveUfvForUnitDigits(chassisId);
			if (chsUfv == null) {
				LOGGER.warn("canTrailerMarryContainer: No active unit facility visit found for chassis id " + chassisId);
				return false;
			}

			return canChassisMarryToContainer(inUfv, chsUfv);
		}
		return true;
	}


	/**
	 * Validates whether the chassis can be married to the container; validation errors are logged and yield false.
	 */
	public static boolean canChassisMarryToContainer(@NotNull UnitFacilityVisit inCtrUfv, @NotNull UnitFacilityVisit inChsUfv) {

		// Both visits are resolved for the thread's yard. If either is missing, or validation
		// reports an error or throws, the answer is false and the reasons are only logged.
		@Nullable UnitYardVisit ctrUyv = inCtrUfv.getUyvForYard(ContextHelper.getThreadYard());
		@Nullable UnitYardVisit chsUyv = inChsUfv.getUyvForYard(ContextHelper.getThreadYard());
		if (ctrUyv != null && chsUyv != null) {
			try {
				MessageCollector mc = getUnitManager().validateMarryRequest(ctrUyv.getPrimaryKey(), chsUyv.getPrimaryKey());

				if (!mc.hasError()) {
					return true;
				}
				List<String> messages = getMessageStrings(mc);
				for (String msg : messages) {
					LOGGER.warn("canChassisMarryToContainer: Equipment marry validation failed with error:" + msg);
				}
			} catch (BizViolation inBizViolation) {
				LOGGER.warn("canChassisMarryToContainer: Error while processing validating equipment marry request:" + inBizViolation.getMessage());
			}

		} else {
			LOGGER.warn("canChassisMarryToContainer: Container or Chassis unit yard visit not found.");
		}
		return false;
	}

	/**
	 * Validates whether the two unit yard visits can be married; validation errors are logged and yield false.
	 * @param inPrimaryUyvGkey    Primary UYV Key. Container or Chassis
	 * @param inAttachedUyvGkey   Other/Second UYV. Container or Chassis
	 * @return true or false
	 */
	public static boolean canChassisMarryToContainer(@NotNull Serializable inPrimaryUyvGkey, @NotNull Serializable inAttachedUyvGkey) {
		// Same validation as the UFV overload, on keys supplied by the caller. It never throws:
		// failures are logged and give false.
		try {
			MessageCollector mc = getUnitManager().validateMarryRequest(inPrimaryUyvGkey, inAttachedUyvGkey);

			if (!mc.hasError()) {
				return true;
			}
			List<String> messages = getMessageStrings(mc);
			for (String msg : messages) {
				LOGGER.warn("canChassisMarryToContainer: Equipment marry validation failed with error:" + msg);
			}
		} catch (BizViolation inBizViolation) {
			LOGGER.warn("canChassisMarryToContainer: Error while processing validating equipment marry request:" + inBizViolation.getMessage());
		}
		return false;
	}

	/**
	 * Check whether a CHE is a UTR or not.
	 * @param inCheShortName
	 * @param inYard
	 * @return
	 */
	public static boolean isUtrChe(@Nullable String inCheShortName,@NotNull Yard inYard) {
		// A blank or unknown short name is not a UTR.
		if (inCheShortName != null && !inCheShortName.trim().isEmpty()) {
			Che cheByShortName =  Che.findCheByShortName(inCheShortName ,inYard );
			if(cheByShortName == null){
				return false;
			}
			return cheByShortName.isUtrChe();
		}
		return false;
	}

	/**
	 * Returns the yard of the WI's unit yard visit, or null.
	 *
	 * @param inWorkInstruction
	 * @return
	 */
	@Nullable
	public static Yard getWiYard(@Nullable WorkInstruction inWorkInstruction) {
		if (inWorkInstruction == null) {
			return null;
		}
		UnitYardVisit wiUyv = inWorkInstruction.getWiUyv();
		if (wiUyv == null) {
			return null;
		}
		return wiUyv.getUyvYard();
	}

	/**
	 * Determine whether the WI is a UTR (i.e. not an AGV)
	 * 
	 * @param inWorkInstruction
	 * @return
	 */
	public static boolean isUtrWorkInstruction(@Nullable WorkInstruction inWorkInstruction) {
		// The first conclusive check wins, in this order: an assigned chassis on the WI; a chassis
		// attached to the unit while the WI has no transaction gkey; the CHE of the ITV WA. Only
		// when there is no ITV WA is the POW's pool inspected.
		if (inWorkInstruction == null) {
			LOGGER.debug("isUtrWorkInstruction=false: The work instruction passed to this method is null");
			return false;
		}
		String assignedChassis = inWorkInstruction.getWiAssignedChassId();
		if (assignedChassis != null && !assignedChassis.trim().isEmpty()) {
			LOGGER.debug("isUtrWorkInstruction=true: " + assignedChassis + " is the assigned chassis id on " + inWorkInstruction.describeWi());
			return true;
		}

		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		if (ufv != null && ufv.getUfvUnit() != null) {
			String chassisId = ufv.getUfvUnit().getUnitCurrentlyAttachedChassisId();
			if (chassisId != null && inWorkInstruction.getWiTranGkeyOrNull() == null) {
				LOGGER.debug("isUtrWorkInstruction=true: the unit is attached to chassis id " 
						+ chassisId + " for " + describeWi(inWorkInstruction));
				return true;
			}

		}
		WorkAssignment wa = inWorkInstruction.findAndUpdateItvWaFromGkeyOrPkey();
		if (wa == null) {
			LOGGER.debug(inWorkInstruction + " is not dispatched to any ITV; Will check if it could be handled by an AGV/ASH");
			PointOfWork pointOfWork = inWorkInstruction.getWiWorkQueue() != null ?	inWorkInstruction.getWiWorkQueue().getWqPowViaWorkShift() : null;
			if (pointOfWork == null) {
				LOGGER.info("isUtrWorkInstruction=false: POW is null, cannot determine the carry CHE kind for " + inWorkInstruction);
				return false;
			}
			PowDispatchModeEnum dispatchMode = pointOfWork.getPointofworkDispatchModeEnum();
			// The empty defaults cover a POW without an owner pool, which then ends in the
			// neither-kind case below.
			Collection<CheKindEnum> distinctAutoCheKinds = Collections.emptyList();
			Collection<CheKindEnum> distinctMannedCheKinds = Collections.emptyList();
			ChePool pool = pointOfWork.getPointofworkOwnerPool();
			if (pool != null) {
				distinctAutoCheKinds = ChePool.getDistinctAutoCheKindsInPool(pool);
				distinctMannedCheKinds = ChePool.getDistinctMannedCheKindsInPool(pool);
			}
			if (distinctAutoCheKinds.isEmpty() && distinctMannedCheKinds.isEmpty()) {
				LOGGER.debug("isUtrWorkInstruction=false: Neither auto CHE nor manned CHE kinds found in the " + pool);
				return false;
			}
			
			LOGGER.trace("Found auto CHE kinds " + distinctAutoCheKinds + " in the " + pool);
			// Any automated AGV, ASH or ITV kind in the pool rules out a UTR, even when manned
			// ITVs are present as well.
			boolean poolContainsAht = distinctAutoCheKinds.contains(CheKindEnum.AGV) ||
									  distinctAutoCheKinds.contains(CheKindEnum.ASH) ||
									  distinctAutoCheKinds.contains(CheKindEnum.ITV);
			
			LOGGER.trace("Found manned CHE kinds " + distinctMannedCheKinds + " in the " + pool);
			boolean poolContainsUtr = distinctMannedCheKinds.contains(CheKindEnum.ITV);
			
			// Note : The below condition is very basic. If need be, we need to implement logic to
			// identify if a WI can be handled by UTR or not.
			LOGGER.debug("isUtrWorkInstruction: dispatchMode [" + dispatchMode + ", poolContainsAht[" + poolContainsAht + "], poolContainsUtr [" + poolContainsUtr +  "]");
			// Example: a pool with auto kinds {ASH} and manned kinds {ITV} gives false, while a
			// pool with only manned {ITV} gives true. The dispatch mode is logged but plays no
			// part.
			return !poolContainsAht && poolContainsUtr;
		}

		Che che = wa.getWorkassignmentChe();
		// A WA without a CHE is logged as an error and treated as not UTR.
		if (che == null) {
			LOGGER.error("isUtrWorkInstruction=false: Che for " + wa + " is null");
			return false;
		}
		boolean isCheUtr = che.isUtrChe();
		String isCheUtrDescr = isCheUtr ? " is a " : " is not a ";
		LOGGER.debug("isUtrWorkInstruction=" + isCheUtr + ": the che " + che.getCheShortName() +
				isCheUtrDescr + "UTR for " + inWorkInstruction.describeWi());
		return isCheUtr;
	}

	/**
	 * Get a user message string translated for the thread user's locale.
	 *
	 * @param inKey   property key of the message
	 * @param inParms optional object substitution parameters
	 * @return a translated string for displaying to the user.
	 */
	public static String getMessage(PropertyKey inKey, Object[] inParms) {
		MessageTranslator mt = getMessageTranslator();
		return mt.getMessage(inKey, inParms);
	}

	public static String getMessage(@NotNull UserMessage inMessage) {
		PropertyKey reasonKey = inMessage.getMessageKey();
		Object[] reasonParams = inMessage.getParms();
		return ControlUtils.getMessage(reasonKey, reasonParams);
	}

	/**
	 * The locale comes from the thread user context, so this needs a thread that has one.
	 */
	private static MessageTranslator getMessageTranslator() {
		Locale locale = ContextHelper.getThreadUserContext().getUserLocale();
		IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
		return translatorProvider.getMessageTranslator(locale);
	}

	/**
	 * Get a user message string translated for the locale of the given user in place of the
	 * thread user.
	 *
	 * @param inUserContext the user whose local properties are to be used
	 * @param inKey         property key of the message
	 * @param inParms       optional object substitution parameters
	 * @return a translated string for displaying to the user.
	 */
	public static String getMessage(@NotNull UserContext inUserContext, PropertyKey inKey, Object[] inParms) {
		IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
		MessageTranslator mt = translatorProvider.getMessageTranslator(inUserContext.getUserLocale());
		return mt.getMessage(inKey, inParms);
	}


	/**
	 * Convert a message collector into a list of user messages.
	 *
	 * @param inMessageCollector - input message collector with a list of user messages.
	 */
	public static List<String> getMessageStrings(MessageCollector inMessageCollector) {
		return getMessageStrings(inMessageCollector, false);
	}

	/**
	 * Convert a message collector into a list of user messages.
	 *
	 * @param inMessageCollector  - input message collector with a list of user messages.
	 * @param inIncludeAllMessages - whether to include all the messages or restrict to just bad ones.
	 */
	public static List<String> getMessageStrings(MessageCollector inMessageCollector, boolean inIncludeAllMessages) {
		// By default only SEVERE messages are translated. Null entries are skipped.
		MessageTranslator mt = getMessageTranslator();
		List<UserMessage> userMsgs = null;
		userMsgs = inIncludeAllMessages ? inMessageCollector.getMessages() : inMessageCollector
				.getMessages(MessageLevel.SEVERE);

		List<String> translatedMessages = new ArrayList<String>();
		for (UserMessage um : userMsgs) {
			if (um == null) {
				continue;
			}
			Object[] umParms = um.getParms();
			Object[] parms;

			// The metafield id becomes parameter 0. Example: parms [A, B] on a message for field F
			// become [F, A, B], so the message's placeholders count that leading entry.
			if (MetafieldUserMessage.class.isAssignableFrom(um.getClass()) &&
			    ((MetafieldUserMessage) um).getMetafieldId() != null) {
				//A metafield user message includes a leading parm for the metafield
				parms = new Object[umParms.length + 1];
				parms[0] = ((MetafieldUserMessage) um).getMetafieldId();
				System.arraycopy(umParms, 0, parms, 1, umParms.length);

			} else {
				parms = umParms;
			}
			String message = mt.getMessage(um.getMessageKey(), parms);
			translatedMessages.add(message);
		}
		return translatedMessages;
	}

	/**
	 * Outbound portion of UTR-ASC integration.
	 *
	 * @param inWorkAssignment - An ASC WA thats completed
	 */
	public static void handleUtrInterationsForAscContainerLanded(@NotNull WorkAssignment inWorkAssignment) {
		// Only TRANSFER_OUT and SPLIT_TRANSFER_OUT moves are handled.
		if (!isAscOutbound(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
			LOGGER.debug("Direction is not outbound for :" + inWorkAssignment.describeWa());
			return;
		}
		WorkInstruction workInstruction = getUtrWorkInstructionForOutboundMove(inWorkAssignment);
		if (workInstruction == null) {
			LOGGER.debug(inWorkAssignment.describeWa() + " is not related to UTR move");
			return;
		}
		// In decoupled operation the UTR chassis is married to the landed container. A failed
		// marry is logged and not rethrown, so the caller carries on. In coupled operation the UTR
		// waiting at the transfer point is recorded as the carry CHE instead.
		if (ArgoXpsUtils.isDecoupledTruckOperation()) {
			LOGGER.debug("Decoupled Operation: Marrying UTR chassis for " + workInstruction.describeWi());
			// Trigger marry for chassis to container
			try {
				marryUtrChassis(workInstruction);
			} catch (BizViolation bv) {
				LOGGER.error(bv.getLocalizedMessage() + " for " + inWorkAssignment.describeWa());
			}
		} else {
			// Coupled Operation
			LocPosition fromPos = workInstruction.getWiFromPosition();
			Che utrChe = getControlFinder().findItvAtTpToCollectContainer(fromPos);
			LOGGER.info(String.format("ASC landed container on coupled UTR (%s) for (%s)", utrChe, workInstruction));
			if (utrChe != null) {
				IControlManager manager = (IControlManager) Roastery.getBean("controlManager");
				manager.updateHistoryChesForCarryOnly(workInstruction, utrChe);
			}
		}
	}

	/**
	 * UTR-ASC integration : Inbound portion driver method
	 *
	 * @param inWorkAssignment -An ASC WA thats completed
	 * @throws BizViolation BizViolation
	 */
	public static void handleUtrOtrInteractionsForAscContainerLifted(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
		// Only TRANSFER_IN and SPLIT_TRANSFER_IN moves are handled. Only the first WI whose unit
		// has a carriage unit is divorced; the rest are left alone.
		if (!isAscInbound(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
			LOGGER.debug(inWorkAssignment.describeWa() + " is not an inbound move");
			return;
		}

		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);

		if (wiList == null) {
			LOGGER.warn("Could not find related work instructions for this work assignment: " + inWorkAssignment.describeWa());
			return;
		}
		WorkInstruction workInstruction = null;
		for (WorkInstruction wi : wiList) {
			UnitFacilityVisit ufv = wi.getWiUfv();
			// WIs without a UFV or unit are skipped rather than failing the whole WA.
			if (ufv == null || ufv.getUfvUnit() == null) {
				LOGGER.error("Found " + wi.describeWi() + " with UFV[" + ufv + "], Unit:"
						+ (ufv != null ? ufv.getUfvUnit() : "NULL") + ", cannot invoke divorce request");
				continue;
			}
			Unit unit = ufv.getUfvUnit();
			if (unit.getCarriageUnit() != null) {
				LOGGER.debug("Found a " + wi.describeWi() + " for: " + inWorkAssignment.describeWa()
						+ ", with an attached carriage equipment");
				workInstruction = wi;
				break;
			}
		}
		if (workInstruction == null) {
			LOGGER.debug("Inbound " + inWorkAssignment.describeWa() + " does not have any UFV with a carriage equipment");
			return;
		}
		divorceChassis(workInstruction);
	}

	/**
	 * To divorce the chassis mounted on trailer from the container
	 * @param inWorkInstruction
	 * @throws BizViolation
	 */
	private static void divorceChassis(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		// In decoupled operation the chassis is put at the yard position of the ufv, if it is in the yard.
		String slotToUseForDismountedEquipment = null;
		//Important to not set yard slot for gate receive.
		if (inWorkInstruction.isGateReceive() || !ArgoXpsUtils.isDecoupledTruckOperation()) {
			slotToUseForDismountedEquipment = null;

		} else {
			LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
			if (ufvPosition != null && ufvPosition.isYardPosition()) {
				slotToUseForDismountedEquipment = ufvPosition.getPosSlot();
			} else {
				LOGGER.debug("Unit is not in yard :" + ufv.getPrimaryEqId());
			}
		}
		LOGGER.debug("Calling divorce request for " + ufv);
		equipmentDivorceRequest(inWorkInstruction.getWiUyv().getPrimaryKey(), slotToUseForDismountedEquipment);
	}

	/**
	 * Unit property update events on a unit whose note marks them as interleaving work instruction events.
	 *
	 * @param inUnit given unit to filter the servicing events including event of UNIT_PROPERTY_UPDATE type
	 * @return non null list of servicing events including event of UNIT_PROPERTY_UPDATE type
	 */
	@NotNull
	public static List<Event> getUnitPropertyUpdateEventsForUnit(@NotNull Unit inUnit) {
		ServicesManager sm = (ServicesManager) Roastery.getBean("servicesManager");
		List<?> eventsFromService = sm.getEventHistory(inUnit);
		if (eventsFromService != null && !eventsFromService.isEmpty()) {
			// Only UNIT_PROPERTY_UPDATE events that have field changes and a note starting with
			// EVENT_NOTE are kept. Entries that are not Event instances are dropped.
			return (List<Event>) eventsFromService
					.stream()
					.filter(Event.class::isInstance)
					.map(Event.class::cast)
					.filter(inEvent -> EventEnum.UNIT_PROPERTY_UPDATE.getId().equals(inEvent.getEventTypeId()))
					.filter(inEvent -> {
						String eventNote = inEvent.getEventNote();
						List eventFieldChanges = inEvent.getEventFieldChanges();
						return eventFieldChanges != null && eventNote != null && eventNote.startsWith(EVENT_NOTE);
					})
					.collect(Collectors.toList());
		}
		// An empty or null history gives an immutable empty list.
		return Collections.emptyList();
	}

	/**
	 * Finds all the planned (not dispatched) WIs for a given work queue.
	 *
	 * @param inWorkQueue - target work queue
	 * @return List of WIs
	 */
	public static List<WorkInstruction> findPlannedNotDispatchedWIsForWorkQueue(@NotNull WorkQueue inWorkQueue) {
		// Both dispatch flags must be false and the stage PLANNED. The WI must match the queue by
		// gkey and by pkey. Results come in ascending WI sequence.
		DomainQuery dqWorkQueueWIs = QueryUtils
				.createDomainQuery("WorkInstruction")
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_DISPATCH, Boolean.FALSE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_EC_STATE_ITV_DISPATCH, Boolean.FALSE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, inWorkQueue.getWqGkey()))
				.addDqPredicate(PredicateFactory.eq(MovesField.WI_WQ_PKEY, inWorkQueue.getWqPkey()))
				.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
		return HibernateApi.getInstance().findEntitiesByDomainQuery(dqWorkQueueWIs);
	}

	@NotNull
	public static List<Set<WorkInstruction>> getListOfWorkInstructionsWithTwinSet(@NotNull List<WorkInstruction> inWorkInstructions) {
		// Each WI appears in exactly one set. A twin present in the input is paired with its
		// companion, lower WI sequence first and this WI first on a tie. A twin absent from the
		// input is not pulled in, and the WI stands alone. Example: twins [W2 seq 5, W1 seq 3]
		// give [[W1, W2]].
		if (inWorkInstructions.isEmpty()) {
			return Collections.emptyList();
		}
		List<Set<WorkInstruction>> workInstructionList = new ArrayList<>();
		Set<WorkInstruction> visitedWIs = new HashSet<>();
		for (WorkInstruction wi : inWorkInstructions) {
			if (!visitedWIs.contains(wi)) {
				WorkInstruction twinWI = wi.getTwinCompanion();
				// The LinkedHashSet keeps the insertion order that carries the sequence ordering.
				HashSet<WorkInstruction> twinWISet = new LinkedHashSet<>(2);
				if (twinWI != null) {
					if (inWorkInstructions.contains(twinWI)) {
						// Order the set by Wi sequence with lower sequence first.
						if (wi.getWiSequence() <= twinWI.getWiSequence()) {
							twinWISet.add(wi);
							twinWISet.add(twinWI);
						} else {
							twinWISet.add(twinWI);
							twinWISet.add(wi);
						}
						// Marking the twin stops it from opening a second set when the loop
						// reaches it.
						visitedWIs.add(twinWI);
					} else {
						twinWISet.add(wi);
					}
				} else {
					twinWISet.add(wi);
				}
				workInstructionList.add(twinWISet);
				visitedWIs.add(wi);
			}
		}
		return workInstructionList;
	}

	/**
	 * Based on the given ASC work assignment, fetch the associated UTR work instruction for outbound move
	 *
	 * @param inWorkAssignment ASC Work Assignment
	 * @return UTR work instruction
	 */
	@Nullable
	private static WorkInstruction getUtrWorkInstructionForOutboundMove(@NotNull WorkAssignment inWorkAssignment) {
		WorkInstruction workInstruction = null;
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);

		if (wiList == null) {
			LOGGER.warn("Could not find related WorkInstructions for this WorkAssignment:" + inWorkAssignment.describeWa());
			return null;
		}

		// The first WI whose next WI is a UTR WI is used. A WI with no next WI ends the search
		// with null, even when later WIs in the list could match.
		for (WorkInstruction wi : wiList) {
			WorkInstruction itvWi = wi.getNextWorkInstruction();
			if (itvWi == null) {
				LOGGER.warn("Could not find ITV related WorkInstruction for ITV WorkInstruction:" + wi.describeWi());
				return null;
			}
			if (isUtrWorkInstruction(itvWi)) {
				LOGGER.debug("Found UTR related WorkInstruction:" + itvWi.describeWi() + " for this WorkAssignment:" + inWorkAssignment.describeWa());
				workInstruction = itvWi;
				break;
			} else {
				LOGGER.debug("Listed ITV WorkInstruction is not a UTR WorkInstruction:" + itvWi.describeWi());
			}
		}
		return workInstruction;
	}

	/**
	 * Helper method for triggering marry request for chassis to container
	 *
	 * @param inWorkInstruction UTR work instruction
	 * @throws BizViolation if the chassis could not be married to the container
	 */
	private static void marryUtrChassis(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
		// Each step must succeed: chassis id to chassis, active unit, active UFV, and the thread
		// yard's UYV, with the WI's own UYV present. Any gap is logged and ends in the
		// BizViolation below, so callers get either a marry request or an exception.
		String chsId = inWorkInstruction.getWiAssignedChassId();
		boolean married = false;
		if (chsId != null) {
			LOGGER.debug("Chassis assigned to WorkInstruction is:" + chsId);
			Chassis chassis = Chassis.findChassis(chsId);
			if (chassis != null) {
				UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
				Unit chsUnit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), chassis);
				if (chsUnit != null) {
					UnitFacilityVisit chsUfv = chsUnit.getUnitActiveUfvNowActive();
					if (chsUfv != null) {
						UnitYardVisit chsUyv = chsUfv.getUyvForYard(ContextHelper.getThreadYard());
						if(chsUyv != null && inWorkInstruction.getWiUyv() != null) {
							LOGGER.debug("Calling marry request for chassis :" + chsId + " for WorkInstruction:"	+ inWorkInstruction.describeWi());
							// 0 is used as the carriage slot when the WI position has none or an
							// invalid one.
							int posSlotOnCarriage = 0;
							if (inWorkInstruction.getWiPosition() != null  && ArgoUtils.isValidPosSlotOnCarriage(inWorkInstruction.getWiPosition().getPosSlotOnCarriage())) {
								posSlotOnCarriage = Integer.valueOf(inWorkInstruction.getWiPosition().getPosSlotOnCarriage());
							}
							equipmentMarryRequest(inWorkInstruction.getWiUyv().getPrimaryKey(), chsUyv.getUyvGkey(), posSlotOnCarriage );
							married = true;
						} else {
							LOGGER.debug("Chassis unit yard visit not found for chassis id :" + chsId);
						}
					} else {
						LOGGER.debug("Chassis unit facility visit not found for chassis id :" + chsId);
					}
				} else {
					LOGGER.debug("Chassis unit not found for chassis id :" + chsId);
				}
			} else {
				LOGGER.debug("Chassis not found for chassis id :" + chsId);
			}
		} else {
			LOGGER.debug("Chassis is not assigned to WorkInstruction:" + inWorkInstruction.describeWi());
		}

		if (!married) {
			String containerNbr = inWorkInstruction.getWiUfv() != null ?
					inWorkInstruction.getWiUfv().getUfvUnit().getPrimaryEq().getEqIdFull() : null;
			throw BizViolation.createFieldViolation(ControlPropertyKeys.CHASSIS_FAILED_TO_MARRY_CONTAINER, null, null,
					new Object[] {chsId, containerNbr});
		}
	}

	/**
	 * Check if the given transfer move is inbound one
	 *
	 * @param inMovePurpose moves
	 * @return true if the move is inbound (i.e TransferIn or SplitTransferIn)
	 */
	private static boolean isAscInbound(@NotNull WaMovePurposeEnum inMovePurpose) {
		return WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(inMovePurpose);
	}

	/**
	 * Check if the given transfer move is outbound one
	 *
	 * @param inMovePurpose moves
	 * @return true if the move is outbound (i.e TransferOut or SplitTransferOut)
	 */
	private static boolean isAscOutbound(@NotNull WaMovePurposeEnum inMovePurpose) {
		return WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inMovePurpose);
	}

	/**
	 * Send an XML RDT message.
	 *
	 * @param inCheId      CHE ID to send a message to
	 * @param inActionCode Action code for the message ("L" lift, "D" drop)
	 * @throws BizViolation an exception
	 */
	public static void sendXmlRdtMessage(@NotNull String inCheId, @NotNull String inActionCode) throws BizViolation {
		LOGGER.debug("Sending XMLRDT message for CHE:" + inCheId + " and Action Code:" + inActionCode);
		String xmlRdtMessage = null;
		// Only "L" and "D" are mapped to a message.
		if ("L".equals(inActionCode)) {
			xmlRdtMessage = XmlRdtCommand.getCheLiftMessage(inCheId);
		} else if ("D".equals(inActionCode)) {
			xmlRdtMessage = XmlRdtCommand.getCheDropMessage(inCheId);
		}
		XmlRdtMessageProcessor.sendXmlRdtMessage(xmlRdtMessage, ContextHelper.getThreadYard());
	}

	private static final IFeatureId AUTOMATION_FEATURE_ID = FeatureIdFactory.valueOf("AUTOMATION");
	private static final IFeatureId AUTOMATED_FEATURE_ID = FeatureIdFactory.valueOf("AUTOMATED");
	private static final Logger LOGGER = Logger.getLogger(ControlUtils.class);

	/**
	 * Returns whether a user has a feature permission to use some part of the Automation feature
	 * (either the AUTOMATION or the AUTOMATED feature).
	 *
	 * @param inUserContext
	 * @return true if feature is licensed
	 */
	public static boolean isAutomationLicensed(@NotNull UserContext inUserContext) {
		// Either feature on its own is enough.
		return AUTOMATION_FEATURE_ID.isEnabled(inUserContext) ||
				AUTOMATED_FEATURE_ID.isEnabled(inUserContext);
	}

	/**
	 * Check if the ITV can pick/collect the container from the current position, drive & drop at the
	 * yard target position. If the positions are in different blocks (and not associated transfer zones),
	 * the ITV can do it; within the same block only TZ to TZ moves or moves from an exchange lane qualify.
	 *
	 * @param inWi
	 * @return
	 */
	public static boolean isItvSuitablePlan(@NotNull WorkInstruction inWi) {
		// Both ends must be known and different. The move suits an ITV when the ends lie in
		// unrelated blocks. Within one block or its associated transfer zones, it suits an ITV
		// only when both ends are transfer zones, or when the origin is a transfer zone bin
		// sitting at level 2, which the code treats as an exchange lane.
		LocPosition from = inWi.getWiFromPosition();
		LocPosition to = inWi.getWiToPosition();
		return from != null && to != null
				&& !from.isSamePosition(to)
				&& (!doPositionsBelongToSameBlockOrItsTransferZones(from, to)
				|| (from.isTransferZone() && to.isTransferZone()) //TZ to TZ is ITV Move
				|| (from.isTransferZone() && from.getPosBin().getBinLevel() == 2L)); //Exchange lane
	}

	/**
	 * Check that the move specified by the work instruction either starts or is destined for a location
	 * that comprises the same ASC block.
	 */
	public static boolean isAscSuitablePlan(@NotNull WorkInstruction inWi) {
		LocPosition from = inWi.getWiFromPosition();
		LocPosition to = inWi.getWiToPosition();
		// Both ends need a bin and must differ. They must share an ASC block directly or through a
		// transfer zone association.
		return from != null && to != null && from.getPosBin() != null && to.getPosBin() != null
				&& !from.isSamePosition(to)
				&& doPositionsBelongToSameAscBlock(from, to);
	}

	/**
	 * Update the destination on the WI to be the FDEC, or 'failed to deck' block, and mark it for laden dispatch
	 * so that redecking is triggered by XPS. Throws if the WI is followed by further moves that prevent this.
	 *
	 * @param inWi - WI to be updated; TO position be updated to FDEC block
	 */
	public static void updateWiForXPSRedeck(WorkInstruction inWi) throws BizViolation {
		// Redecking is triggered only when the WI is last in its chain, or is followed by exactly
		// one more WI that is an ASC-suitable discharge, which is deleted first. Any other chain
		// throws TZWI_NO_SOLUTIONS_FOUND and leaves the WI's destination as it was.
		boolean xpsShouldRedeck = false;
		List<WorkInstruction> wisToDelete = new ArrayList<WorkInstruction>();
		WorkInstruction nextWi = inWi.getNextWorkInstruction();

		if (nextWi == null) {
			// There is no next wi. Trigger redecking
			xpsShouldRedeck = true;
		} else if (nextWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch && ControlUtils.isAscSuitablePlan(nextWi)) {
			WorkInstruction nextNextWi = nextWi.getNextWorkInstruction();
			if (nextNextWi == null) {
				// The next WI is the last one; remove it and trigger redecking
				xpsShouldRedeck = true;
				// Only one trailing ASC discharge can be dropped. It is deleted below, before the
				// destination changes.
				wisToDelete.add(nextWi);
			} else { //nextNextWi != null
				LOGGER.warn("Not changing destination of " + inWi.describeWi()
				+ " to FDEC because it's followed by " + nextWi.describeWi()
				+ " followed by " + nextNextWi.describeWi());
			}
		} else { //nextWi != null and is not an ASC plan
			LOGGER.warn("Not changing destination of " + inWi.describeWi()  + " to FDEC because it's followed by " + nextWi.describeWi());
		}

		if (xpsShouldRedeck) {
			if (!wisToDelete.isEmpty()) {
				LOGGER.warn("Marked for laden dispatch, changed destination of " + inWi.describeWi() +
						" to FDEC, removed " + WorkInstruction.listOfWisAsString(wisToDelete) + " to trigger redecking by XPS");
				inWi.getWiUyv().deleteWis(wisToDelete);
			} else {
				LOGGER.warn("Marked for laden dispatch, changed destination of " + inWi.describeWi() +
						" to FDEC to trigger redecking by XPS");
			}
			// The FDEC lookup runs after any follow-up WI has been deleted. The WI is then pointed
			// at the block, flagged for laden dispatch and saved.
			LocPosition fdec = getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC);
			inWi.updateWiPosition(fdec);
			inWi.setLadenDispatchRequested(true);
			HibernateApi.getInstance().saveOrUpdate(inWi);
		} else {
			throw BizViolation.create(ControlPropertyKeys.TZWI_NO_SOLUTIONS_FOUND, null, inWi.describeWi());
		}
	}


	/**
	 * Check that the move specified by the work instruction is within the same ASC stowage.
	 *
	 * @param inWi - work instruction to be considered
	 * @return true if the move is within the same ASC stowage
	 */
	public static boolean isIntraStackPlan(@NotNull WorkInstruction inWi) {
		LocPosition from = inWi.getWiFromPosition();
		LocPosition to = inWi.getWiToPosition();
		return from != null && to != null && from.getPosBin() != null && to.getPosBin() != null
				&& !from.isSamePosition(to)
				&& doPositionsBelongToSameAscStowage(from, to);
	}


	/**
	 * Do the two positions reference locations within the same ASC block
	 *
	 * @param inPos1 - first position
	 * @param inPos2 - second position
	 * @return true - both positions are in the same block, or one is in a transfer zone associated with the other's block
	 */
	public static boolean doPositionsBelongToSameAscBlock(LocPosition inPos1, LocPosition inPos2) {
		// Positions outside the yard, other than exchange-lane truck positions, have no owner
		// block and never match.
		AbstractYardBlock yardBlock1 = getOwnerBlock(inPos1);
		AbstractYardBlock yardBlock2 = getOwnerBlock(inPos2);

		// Location must be in yard
		if (yardBlock1 == null || yardBlock2 == null) {
			return false;
		}

		if (yardBlock1.equals(yardBlock2)) {
			return true;
		}

		// The association is always queried as (storage block, transfer zone block). When both are
		// transfer zone blocks, only this branch is tried.
		if (yardBlock1.isTransferZoneBlock()) {
			return TransferZoneAssociation.existsTransferZoneAssociation(yardBlock2, yardBlock1);
		}
		if (yardBlock2.isTransferZoneBlock()) {
			return TransferZoneAssociation.existsTransferZoneAssociation(yardBlock1, yardBlock2);
		}
		return false;
	}

	/**
	 * Do the two positions reference locations within the same ASC stowage
	 *
	 * @param inPos1 - first position
	 * @param inPos2 - second position
	 * @return true - both positions are in the same block and neither is a transfer zone block
	 */
	public static boolean doPositionsBelongToSameAscStowage(LocPosition inPos1, LocPosition inPos2) {
		AbstractYardBlock yardBlock1 = getOwnerBlock(inPos1);
		AbstractYardBlock yardBlock2 = getOwnerBlock(inPos2);

		// Location must be in yard
		if (yardBlock1 == null || yardBlock2 == null) {
			return false;
		}

		// Transfer zone blocks never count as stowage, even when both positions lie in the same
		// one.
		if (yardBlock1.isTransferZoneBlock() || yardBlock2.isTransferZoneBlock()) {
			return false;
		}

		if (yardBlock1.equals(yardBlock2)) {
			return true;
		}

		return false;
	}


	/**
	 * Do the two positions reference locations within the same ASC block or one or more of their transfer zones
	 *
	 * @param inPos1 - first position
	 * @param inPos2 - second position
	 * @return true - both positions are in the same block or in blocks with a transfer zone association
	 */
	public static boolean doPositionsBelongToSameBlockOrItsTransferZones(LocPosition inPos1, LocPosition inPos2) {
		if (inPos1 == null || inPos2 == null) {
			return false;
		}


		// Rail positions are replaced by the trackspot bin of their railcar, so rail moves compare
		// by track location.
		AbstractBin posBin1 = resolveRailcarBinFromPosition(inPos1);
		AbstractBin posBin2 = resolveRailcarBinFromPosition(inPos2);

		//ShipBlock/Bay isn't the same as any other block, ever.
		AbstractBin parentBlock1 = posBin1 != null ? posBin1.findAncestorBinAtLevel(2L) : null;
		AbstractBin parentBlock2 = posBin2 != null ? posBin2.findAncestorBinAtLevel(2L) : null;

		if (AbstractBin.isBinInstanceOf(parentBlock1, ShipBlock.class) || AbstractBin.isBinInstanceOf(parentBlock2, ShipBlock.class)) {
			return false;
		}

		if (parentBlock1 == null || parentBlock2 == null) {
			return false;
		}
		if (parentBlock1.equals(parentBlock2)) {
			return true;
		}

		return TransferZoneAssociation.existsTransferZoneAssociationBetweenBlocks(parentBlock1, parentBlock2);
	}


	/**
	 * Returns whether a Opportunistic AGV cancel of a dispatched Work Instruction is in progress. Opportunistic
	 * here means that N4 initiates the cancel but the underlying system ends up deciding not to cancel and stick
	 * with the original ITV assignment.
	 *
	 * @param inWorkInstruction The work instruction who's status we're checking.
	 * @return true if:
	 *         {@link #isN4InitiatedItvCancelInProgress(WorkInstruction)} returns true and
	 *         the currently assigned ITV is absent or not involved with a swap.
	 */
	public static boolean isOpportunisticItvCancelInProgress(@NotNull WorkInstruction inWorkInstruction) {

		// An ITV taking part in an active swap makes this a forced cancel, not an opportunistic
		// one. A WI without an ITV counts as opportunistic.
		if (isN4InitiatedItvCancelInProgress(inWorkInstruction)) {
			Che agv = inWorkInstruction.getWiItv();

			// We're opportunistic if there is no ITV or it is not involved in a swap.
			return (agv == null || getControlFinder().findActiveSwapForFromOrToChe(agv.getCheGkey()) == null);
		}
		return false;
	}

	/**
	 * Returns whether an N4-initiated ITV cancel of a dispatched Work Instruction is in progress.
	 *
	 * @param inWorkInstruction The work instruction who's status we're checking.
	 * @return true if:
	 *         The Work Assignment on the WI is incomplete and not an ITV deliver.
	 *         The WI is not being carried.
	 *         The currently assigned Che is an ITV.
	 *         The ITV's auto dispatch is not suspended, or the WA is pending dispatch.
	 *         The Work Instruction has been marked by the scheduler and the intended CHE differs from the assigned ITV.
	 */
	public static boolean isN4InitiatedItvCancelInProgress(@NotNull WorkInstruction inWorkInstruction) {

		WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
		Che intendedChe = inWorkInstruction.getWiIntendedChe();

		// Every condition must hold. Example: an ACCEPTED ITV_RECEIVE WA whose ITV is not
		// auto-dispatch suspended, on an uncarried WI marked by the scheduler with another
		// intended CHE, qualifies. The same WA as ITV_DELIVER does not.
		return (itvWa != null &&
				!inWorkInstruction.isBeingCarried() &&
				itvWa.getWorkassignmentChe().isItv() &&
				(WaStatusEnum.PENDING_DISPATCH.equals(itvWa.getWorkassignmentStatusEnum()) ||
						!Boolean.TRUE.equals(itvWa.getWorkassignmentChe().getCheSuspendAutoDispatch())) &&
				itvWa.isWorkAssignmentIncomplete() &&
				isWiMarkedByScheduler(inWorkInstruction) &&
				!itvWa.getWorkassignmentChe().equals(intendedChe) &&
				!WaMovePurposeEnum.ITV_DELIVER.equals(itvWa.getWorkassignmentMovePurposeEnum()));
	}

	/**
	 * Give a WA and it's work instructions, should we clear the AHT scheduling fields from the WIs?
	 *
	 * @param inWorkAssignment   is the WA being aborted
	 * @param inWorkInstructions is the list of WIs on the WA
	 * @return false if we have a WI that is an N4-initiated ITV cancel with an intended CHE
	 */
	public static boolean shouldClearAhtSchedulingFieldsForWaCancellation(@NotNull WorkAssignment inWorkAssignment,
																		  @NotNull List<WorkInstruction> inWorkInstructions) {
		// One WI with an intended CHE awaiting re-dispatch keeps the fields on every WI of the WA,
		// not only on itself.
		for (WorkInstruction wi : inWorkInstructions) {
			if (isN4InitiatedItvCancelInProgress(wi)) {
				if (wi.getWiIntendedChe() != null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Not clearing ITV scheduling WI fields of %s " +
								"because it is an N4-initiated ITV cancel with pending re-dispatch",
								inWorkAssignment.describeWa()));
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * When an ITV WA is cancelled, we wipe the fields which were initialized by the scheduler as part of the
	 * work-instruction creation, unless an N4-initiated ITV cancel with pending re-dispatch is in progress.
	 * This method wipes the following fields
	 * 1. {@link WorkInstruction#wiIntendedChe}
	 * 2. {@link WorkInstruction#wiDeckingRestrict} - reset to "NONE"
	 * 3. {@link WorkInstruction#wiPreferredTransferLocation}
	 * 4. {@link UnitFacilityVisit#ufvYardStowageType} - reset to "EITHER"
	 * 5. {@link UnitFacilityVisit#ufvPreferredTransferLocation}
	 *
	 * @param inWa - Ref to the WA which is being cancelled
	 */
	public static void cancelAhtSchedulingFieldsIfNeeded(@NotNull WorkAssignment inWa) {

		// The list covers WIs carried by the CHE as well as those linked to the WA.
		List<WorkInstruction> wisToReset = listWisForWaAbortRejectOrCancel(inWa);

		boolean clearItvSchedulingValues = shouldClearAhtSchedulingFieldsForWaCancellation(inWa, wisToReset);

		if (clearItvSchedulingValues) {
			for (WorkInstruction wi : wisToReset) {
				clearWiItvSchedulingFields(wi);
			}
		}
	}

	/**
	 * Whether the means by which the WI values are filled is the scheduler (either by the main N4 one
	 * or by another scheduler)
	 *
	 * @param inWi states the Work instruction who's values we are examining.
	 * @return whether the WI has an intended CHE or its scheduling fields are all at their defaults.
	 */
	public static boolean isWiMarkedByScheduler(@NotNull final WorkInstruction inWi) {
		// && binds tighter than ||. The result is true when an intended CHE is set, or when all
		// four scheduling fields hold their defaults: both transfer locations NONE, decking NONE
		// and stowage EITHER.
		return inWi.getWiIntendedChe() != null || (
				TransferLocationEnum.NONE.equals(inWi.getWiPreferredTransferLocation()) &&
						TransferLocationEnum.NONE.equals(inWi.getWiUfv().getUfvPreferredTransferLocation())) &&
				DeckingRestrictionEnum.NONE.equals(inWi.getWiDeckingRestrict()) &&
				YardStowRqmntEnum.EITHER.equals(inWi.getWiUfv().getUfvYardStowageType());
	}

	/**
	 * Resolve a railcar bin for the specified location; for non-rail locations the position's bin is returned.
	 *
	 * @param inWiPosition the position to find the railcar for
	 * @return null if none is found
	 */
	@Nullable
	public static AbstractBin resolveRailcarBinFromPosition(@NotNull LocPosition inWiPosition) {
		//Resolve railcar position
		if (inWiPosition.isRailPosition()) {
			// For rail positions the location gkey is the railcar visit. A missing visit gives
			// null instead of the position's own bin.
			Serializable railcarVisitGKey = inWiPosition.getPosLocGkey();
			RailcarVisit railcarVisit = (RailcarVisit) HibernateApi.getInstance().get(RailcarVisit.class, railcarVisitGKey);
			if (railcarVisit == null) {
				return null;
			}
			LocPosition railcarPosition = railcarVisit.getRcarvPosition();
			return railcarPosition.getPosBin();
		}
		return inWiPosition.getPosBin();
	}

	/**
	 * Get the block for the given position
	 *
	 * @param inPos given position
	 * @return block of position if the specified position is in the yard or exchange truck position, otherwise null
	 */
	public static AbstractYardBlock getOwnerBlock(LocPosition inPos) {
		// Only yard positions and exchange-lane truck positions resolve to a block. The block is
		// the level 2 ancestor and must be an AbstractYardBlock.
		if (inPos == null || !(LocTypeEnum.YARD.equals(inPos.getPosLocType())
				|| inPos.isTruckPositionInExchangeLane())) {
			return null;
		}

		AbstractBin bin = inPos.getPosBin();

		if (bin == null) {
			return null;
		}

		AbstractBin blockBin = bin.findAncestorBinAtLevel(2L);

		if (blockBin != null && AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
			return (AbstractYardBlock)HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class);
		}

		return null;
	}

	/**
	 * Check whether the CheJobStepState enum is equal to or comes before a given one in the chain of
	 * claim/start << arrival << collect pickup << move to destination << terminate
	 *
	 * @param inTheBeforeJobStepState
	 * @param inTheAfterJobStepState
	 * @return
	 */
	public static boolean cheJobStepStateEqualsOrComesBefore(CheJobStepStateEnum inTheBeforeJobStepState,
															 CheJobStepStateEnum inTheAfterJobStepState) {
		// The order is a tree rooted at IDLE, not a list. Its branches are EMPTYTOROW then
		// LADENTOROW; TOROWTOCOLLECTCNTR then ATROWTOCOLLECTCNTR; TOSHIPTOCOLLECTCNTR then
		// ATSHIPTOCOLLECTCNTR. Either collect arrival is followed by TOROWTODROPCNTR or
		// TOSHIPTODROPCNTR, and each of those by its own AT drop state. States on different
		// branches, and states outside the tree, compare false unless they are equal. Example:
		// (TOSHIPTOCOLLECTCNTR, TOROWTODROPCNTR) is true through the ship-collect branch, while
		// (EMPTYTOROW, TOROWTOCOLLECTCNTR) is false.
		if (inTheAfterJobStepState == inTheBeforeJobStepState) {
			return true;
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.EMPTYTOROW) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.IDLE);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.LADENTOROW) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.EMPTYTOROW);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.TOROWTOCOLLECTCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.IDLE);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.IDLE);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.ATROWTOCOLLECTCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
		}
		// A drop leg may follow either a row collection or a ship collection, so both predecessors
		// are tried.
		if (inTheAfterJobStepState == CheJobStepStateEnum.TOROWTODROPCNTR || inTheAfterJobStepState == CheJobStepStateEnum.TOSHIPTODROPCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.ATROWTOCOLLECTCNTR)
				|| cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.ATROWTODROPCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.TOROWTODROPCNTR);
		}
		if (inTheAfterJobStepState == CheJobStepStateEnum.ATSHIPTODROPCNTR) {
			return cheJobStepStateEqualsOrComesBefore(inTheBeforeJobStepState, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		}

		return false;
	}

	/**
	 * Check whether the WiMoveStageEnum is equal to or comes before a given one in the order of
	 * the WiMoveStageEnum enum list.
	 *
	 * @param inTheBeforeMoveStage - state of a WiMoveStage that is equal to or before
	 * @param inTheAfterMoveStage  - target state of a WiMoveStage
	 * @return true - inTheBeforeMoveStage equal to or comes before inTheAfterMoveStage in the wi move stage pecking order <br/>
	 *         false - otherwise
	 */
	public static boolean wiMoveStageEqualsOrComesBefore(
			@NotNull WiMoveStageEnum inTheBeforeMoveStage,
			@NotNull WiMoveStageEnum inTheAfterMoveStage) {

		// The order here is just the order of WiMoveStageEnum.getEnumList().
		return doesEnumValEqualOrComeBefore(inTheBeforeMoveStage, inTheAfterMoveStage, WiMoveStageEnum.getEnumList());
	}

	/**
	 * Check whether the WaStatusEnum is equal to or comes before a given one in the chain of work assignment statuses.
	 *
	 * @param inTheBeforeStatus - state of a {@link WaStatusEnum} that is equal to or before
	 * @param inTheAfterStatus  - target state of a {@link WaStatusEnum}
	 * @return true - inTheBeforeStatus equal to or comes before inTheAfterStatus in the Work Assignment status pecking order <br/>
	 *         false - otherwise
	 */
	public static boolean waStatusEqualsOrComesBefore(
			@NotNull WaStatusEnum inTheBeforeStatus,
			@NotNull WaStatusEnum inTheAfterStatus) {

		// Statuses form the chain PENDING_DISPATCH, UNKNOWN, SENDING, SENT, ACCEPTED,
		// PENDING_COMPLETION, COMPLETED, with REJECTED as a second branch off SENT. Example:
		// (SENT, COMPLETED) walks back through PENDING_COMPLETION and ACCEPTED to SENT and returns
		// true. (ACCEPTED, REJECTED) is false because neither lies on the other's branch.
		if (inTheAfterStatus == inTheBeforeStatus) {
			return true;
		}
		// Every status counts as at or before PENDING_REJECTION, so that status is reachable from
		// anywhere in the chain.
		if (inTheAfterStatus == WaStatusEnum.PENDING_REJECTION) {
			return true;
		}
		if (inTheAfterStatus == WaStatusEnum.UNKNOWN) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.PENDING_DISPATCH);
		}
		if (inTheAfterStatus == WaStatusEnum.SENDING) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.UNKNOWN);
		}
		if (inTheAfterStatus == WaStatusEnum.SENT) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.SENDING);
		}
		if (inTheAfterStatus == WaStatusEnum.REJECTED) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.SENT);
		}
		if (inTheAfterStatus == WaStatusEnum.ACCEPTED) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.SENT);
		}
		if (inTheAfterStatus == WaStatusEnum.PENDING_COMPLETION) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.ACCEPTED);
		}
		if (inTheAfterStatus == WaStatusEnum.COMPLETED) {
			return waStatusEqualsOrComesBefore(inTheBeforeStatus, WaStatusEnum.PENDING_COMPLETION);
		}
		// Reached for PENDING_DISPATCH as the after-status and for any status outside the chain,
		// when the two differ.
		return false;
	}

	/**
	 * Get a logical block given its purpose so you don't have to pass along
	 * the block name.
	 *
	 * @param inBlockPurpose ex: LandedContainer
	 * @return the named block.
	 */
	@NotNull
	public static AbstractYardBlock getAybForLogicalBlock(YardBlockPurposeEnum inBlockPurpose) throws BizViolation {
		// A missing logical block is reported as a BizFailure naming the purpose.
		AbstractYardBlock ayb = getControlFinder().findLogicalBlock(inBlockPurpose);
		if (ayb == null) {

			throw BizFailure.create(inBlockPurpose.getName() + " block not found");
		}
		return ayb;
	}

	/**
	 * Get the LocPosition for a block give the block purpose without having to pass in addition data.
	 *
	 * @param inBlockPurpose ex: LandedContainer
	 * @return LocPosition for the yard block corresponding to the purpose.
	 */
	@NotNull
	public static LocPosition getLocPosForLogicalBlock(YardBlockPurposeEnum inBlockPurpose) throws BizViolation {
		AbstractYardBlock block = getAybForLogicalBlock(inBlockPurpose);
		Yard yard = ContextHelper.getThreadYard();
		// The position addresses the whole block, with no slot below it and a 20' basic length.
		return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, yard.getYrdId(), block.getAbnName(), null, EquipBasicLengthEnum.BASIC20);
	}

	/**
	 * Get the name of a yard block given its purpose..
	 *
	 * @param inBlockPurpose ex: LandedContainer
	 * @return a string block name
	 */
	@NotNull
	public static String getNameForLogicalBlock(YardBlockPurposeEnum inBlockPurpose) throws BizViolation {
		return getAybForLogicalBlock(inBlockPurpose).getAbnName();
	}

	@NotNull
	public static String describeDi(@NotNull DriveInstruction inDi) {
		return "DriveInstruction[" + inDi.getDiGkey() + ":" + inDi.getDiPosition().getPosName() + ']';
	}

	@NotNull
	public static String describeWi(@NotNull WorkInstruction inWorkInstruction) {
		return inWorkInstruction.describeWi();
	}

	@NotNull
	public static String describeWi(@NotNull ValueSource inWiValueSource) {
		// Gives an empty string when the value source carries no WI gkey.
		Serializable wiGkey = (Serializable) inWiValueSource.getFieldValue(MovesField.WI_GKEY);
		if (wiGkey != null) {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
			return describeWi(wi);
		}
		return "";
	}

    public static String describeQueueTimeWindow(@NotNull QueueTimeWindow inTimeWindow) {
        return "Time Window [" + inTimeWindow.getStart() + " to " + inTimeWindow.getEnd() + "]";
    }

    public static String describeQueueJob(@NotNull QueueJob inQueueJob) {
        return "Reservation " +
                "[wi gkey=" + inQueueJob.getClientKey() +
                ", tp=" + inQueueJob.getServerKey() +
                ", time window=" + inQueueJob.getReservationStart() + " to " + inQueueJob.getReservationEnd() +
                "]";
    }

    public static String describeQueueServerClass(@NotNull QueueServerClass inServerClass) {
        return
                "Transfer Type " +
                "[" + inServerClass.getPreferrableTransferTypeAsString() +
                ", hard requirement=" + inServerClass.isHardTransferTypeRequirement() +
                "]";
    }

	@NotNull
	public static String describeChe(@NotNull Che inChe) {
		return inChe.toString();
	}

	@NotNull
	public static String describeWa(@NotNull WorkAssignment inWa) {
		return inWa.describeWa();
	}

	@NotNull
	public static String describeWaInclWi(@NotNull WorkAssignment inWa) {
		// The format is WorkAssignment[gkey:che:purpose:status:eqId...:->>slot]. The purpose is
		// left out when UNKNOWN, and one equipment id is added per WI. The drive instruction's
		// slot, or its full position when the slot is empty, comes last.
		StringBuilder sb = new StringBuilder("WorkAssignment[" + inWa.getWorkassignmentGkey() + ':' + inWa.getWorkassignmentChe().getCheShortName());
		if (!WaMovePurposeEnum.UNKNOWN.equals(inWa.getWorkassignmentMovePurposeEnum())) {
			sb.append(":" + inWa.getWorkassignmentMovePurposeEnum().getName());
		}
		if (inWa.getWorkassignmentStatusEnum() != null) {
			sb.append(':').append(inWa.getWorkassignmentStatusEnum().getName());
		}
		for (WorkInstruction wi : listWisForWa(inWa)) {
			sb.append(":" + wi.getWiUfv().getPrimaryEqId());
		}
		DriveInstruction di = DriveInstruction.findBy(inWa);
		if (di != null) {
			String posStr = StringUtils.isNotEmpty(di.getDiPosition().getPosSlot())
				? di.getDiPosition().getPosSlot()
				: di.getDiPosition().toString();
			sb.append(":->>" + posStr);
		}
		return sb.append("]").toString();
	}

	/**
	 * Get the Work Instruction that is (only) executed when this QC work assignment completes.
	 *
	 * @param inQcWa the WA to find the WI for
	 * @return the first WI on the WA, or null if there is none
	 */
	@NotNull
	public static WorkInstruction getWiOnQcWa(@NotNull WorkAssignment inQcWa) {
		// The assert fires only with assertions enabled. Otherwise the mismatch is logged and the
		// first WI is still returned.
		if (inQcWa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.QC_MOVE) {
        	LOGGER.error(
					"Expecting " + WaMovePurposeEnum.QC_MOVE.getName() +
							" type of WA, found " + inQcWa.describeWa() + " in getWiOnQcWa()");
        	assert false;
        }
		WorkInstruction wi = null;
		List<WorkInstruction> wiList = listWisForWa(inQcWa);
		if (wiList != null && !wiList.isEmpty()) {
			wi = wiList.get(0);
            if (wiList.size() > 1) {
				// Multiple WIs on a QC WA are unexpected; the first one is returned.
				LOGGER.warn("Found multiple WIs where expected one for " + inQcWa.describeWa() + ", returning " + wi);
			}
		}
		return wi;
	}

	public static StackBlock getQcPlatformBlock(String inQcName) throws BizViolation {
		// Null when the crane has no platform block.
		Serializable blockGkey = getYardUtils().getQcPlatformBlockGkey(inQcName);
		return blockGkey != null ? StackBlock.hydrate(blockGkey) : null;
	}

	public static StackBlock getQcTransferZoneBlock(String inQcName) throws BizViolation {
		Serializable blockGkey = getYardUtils().getQcTransferZoneBlockGkey(inQcName);
		return blockGkey != null ? StackBlock.hydrate(blockGkey) : null;
	}

	/**
	 * Get the position of a QC's TZ row 1 LP
	 *
	 * @param inQcName a crane who's TZ row1 we're looking for
	 * @return null if crane doesn't have TZ
	 */
	@Nullable
	public static LocPosition getQcTpLocPosition(String inQcName) throws BizViolation {
		AbstractBin firstTzSection = getFirstTzSectionForQc(inQcName);
		Yard yard = ContextHelper.getThreadYard();
		// Null when the crane has no TZ section or the thread has no yard.
		return firstTzSection != null && yard != null ? LocPosition.createYardPosition(yard, firstTzSection, "", EquipBasicLengthEnum.BASIC20, null) : null;
	}

	private static YardSection getFirstTzSectionForQc(String inQcName) throws BizViolation {
		YardSection firstSection = null;
		for (Serializable gkey : getYardUtils().getQcTransferZoneSectionGkeys(inQcName)) {
			YardSection section = YardSection.hydrate(gkey);
			// The section with the lowest row index is taken as TZ row 1. On equal indexes the
			// first one found is kept.
			if (firstSection == null || section.getAsnRowIndex() < firstSection.getAsnRowIndex()) {
				firstSection = section;
			}
		}
		return firstSection;
	}

	public static List<YardSection> getQcTransferZoneSections(String inQcName) throws BizViolation {
		List<Serializable> sectionGkeys = getYardUtils().getQcTransferZoneSectionGkeys(inQcName);
		List<YardSection> sections = new ArrayList<YardSection>(sectionGkeys.size());
		for (Serializable gkey : sectionGkeys) {
			sections.add(YardSection.hydrate(gkey));
		}
		return sections;
	}

	public static boolean doesEnumValEqualOrComeBefore(
			@NotNull AtomizedEnum inBeforeVal,
			@NotNull AtomizedEnum inAfterVal,
			@NotNull List<AtomizedEnum> inEnumList) {
		// indexOf gives -1 for a value missing from the list. A missing before-value therefore
		// always compares true, and a missing after-value compares true only when the before-value
		// is missing as well.
		return inEnumList.indexOf(inBeforeVal) <= inEnumList.indexOf(inAfterVal);
	}

	/**
	 * For trying to decide if we should send a SYNC ITV or an ASC ITV
	 *
	 * @param inIsRack - if decker wants to asign a rack TP
	 * @param inIsPut  - if decker wants to use an in-bound TZ
	 * @return the transfer type
	 */
	public static ControlHorizTransferTypeEnum getHorizTransferTypeForTpOcc(boolean inIsRack, boolean inIsPut) {
		// A non-rack TP always means a synchronous transfer, whatever inIsPut says.
		if (!inIsRack) {
			return ControlHorizTransferTypeEnum.SYNC_SOFT;
		} else {
			if (inIsPut) {
				return ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT;
			} else {
				return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
			}
		}
	}

	/**
	 * @param inHTrType based on the horizontal transfer type, is it inbound?
	 * @return true for asynchronous put transfers
	 */
	public static boolean isInboundTransfer(ControlHorizTransferTypeEnum inHTrType) {
		return ControlHorizTransferTypeEnum.ASYNC_PUT_SOFT.equals(inHTrType) ||
				ControlHorizTransferTypeEnum.ASYNC_PUT_HARD.equals(inHTrType);
	}

	/**
	 * @param inHTrType based on the horizontal transfer type, is it outbound?
	 * @return true for asynchronous fetch transfers
	 */
	public static boolean isOutboundTransfer(ControlHorizTransferTypeEnum inHTrType) {
		return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(inHTrType) ||
				ControlHorizTransferTypeEnum.ASYNC_FETCH_HARD.equals(inHTrType);
	}

	/**
	 * @param inHTrType based on the horizontal transfer type, is it a sync transfer?
	 * @return true for synchronous transfers
	 */
	public static boolean isSyncTransfer(ControlHorizTransferTypeEnum inHTrType) {
		return ControlHorizTransferTypeEnum.SYNC_SOFT.equals(inHTrType) ||
				ControlHorizTransferTypeEnum.SYNC_HARD.equals(inHTrType);
	}

	public static String getCheJobStepStateEnumNames(List<CheJobStepStateEnum> inExpectedCurStepList) {
		// Example: [A] gives "A" without brackets. [A, B] gives "[A, B]" once the trailing ", " is
		// replaced by "]". An empty list gives "".
		if (inExpectedCurStepList.isEmpty()) {
			return "";
		}
		if (inExpectedCurStepList.size() == 1) {
			return inExpectedCurStepList.get(0).getName();
		}
		StringBuilder ret = new StringBuilder("[");
		for (CheJobStepStateEnum val : inExpectedCurStepList) {
			ret.append(val.getName());
			ret.append(", ");
		}
		ret.replace(ret.length() - 2, ret.length(), "]");
		return ret.toString();
	}

	/**
	 * Pick the MTS job step for a strad based on the load/discharge/rail/yard/grid nature
	 * of the strad work instructions
	 *
	 * @param inWa a strad work assignment
	 * @return the new job step
	 */
	@NotNull
	public static CheJobStepStateEnum pickJobStepForStrad(WorkAssignment inWa) {
		// A carried WI decides the laden step and ends the loop. Otherwise the last uncarried WI
		// seen decides the empty step. With no WIs the result stays IDLE.
		CheJobStepStateEnum jss = CheJobStepStateEnum.IDLE;
		List<WorkInstruction> wis = getControlFinder().findWisForWaOrWaChe(inWa);
		for (WorkInstruction wi : wis) {
			if (!wi.isBeingCarried()) {
				if (wi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
					jss = CheJobStepStateEnum.EMPTYTOSHIP;
				} else if (wi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
					jss = CheJobStepStateEnum.EMPTYTORAIL;
				} else if (wi.getWiMoveKind() == WiMoveKindEnum.Receival) {
					jss = CheJobStepStateEnum.EMPTYTOGRID;
				} else {
					jss = CheJobStepStateEnum.EMPTYTOROW;
				}
			} else {
				if (wi.getWiMoveKind() == WiMoveKindEnum.VeslLoad) {
					jss = CheJobStepStateEnum.LADENTOSHIP;
				} else if (wi.getWiMoveKind() == WiMoveKindEnum.RailLoad) {
					jss = CheJobStepStateEnum.LADENTORAIL;
				} else if (wi.getWiMoveKind() == WiMoveKindEnum.Delivery) {
					jss = CheJobStepStateEnum.LADENTOGRID;
				} else {
					jss = CheJobStepStateEnum.LADENTOROW;
				}
				//Don't use any further WIs because the strad is either laden or not.
				break;
			}
		}
		return jss;
	}

	@NotNull
	public static String getEcEventTypeForStradJobStep(CheJobStepStateEnum inJss) {
		// Each strad travel step maps to one EC event type constant. Any other step gives an empty
		// string.
		String result = "";
		if (inJss == CheJobStepStateEnum.EMPTYTOROW) {
			result = "ETRW";
		} else if (inJss == CheJobStepStateEnum.EMPTYTOSHIP) {
			result = "ETSH";
		} else if (inJss == CheJobStepStateEnum.EMPTYTORAIL) {
			result = "ETRL";
		} else if (inJss == CheJobStepStateEnum.EMPTYTOGRID) {
			result = "ETGD";
		} else if (inJss == CheJobStepStateEnum.LADENTOROW) {
			result = "LTRW";
		} else if (inJss == CheJobStepStateEnum.LADENTOSHIP) {
			result = "LTSH";
		} else if (inJss == CheJobStepStateEnum.LADENTORAIL) {
			result = "LTRL";
		} else if (inJss == CheJobStepStateEnum.LADENTOGRID) {
			result = "LTGD";
		}
		return result;
	}

	/**
	 * Execute the cleanup required for a WI that may have been changed or created for dispatch for a CHE.
	 * The method handles both ITV as well as other CHE dispatch
	 *
	 * @param inChe
	 * @param inWi
	 */
	public static void clearWiDispatchFields(@NotNull Che inChe, @NotNull WorkInstruction inWi) {
		if (inChe.isItv()) {
			clearWiItvDispatchFields(inWi);
		}else {
			clearWiCheDispatchFields(inWi);
		}
	}

	public static void clearWiCheDispatchFields(WorkInstruction inWi) {
		LOGGER.info("Clearing CHE dispatch fields for " + inWi.describeWi());
		inWi.updateWiEcStateDispatch(false);
		inWi.setCheFromCheId(null);
	}

	public static void clearWiItvSchedulingFields(WorkInstruction inWi) {
		LOGGER.info("Clearing ITV scheduling fields for " + inWi.describeWi());
		// These five fields are the ones isWiMarkedByScheduler inspects. The WI must have a UFV.
		inWi.updateIntendedChe(null);
		// Reset the decking restriction and preferred transfer location of the WI
		inWi.setFieldValue(MovesField.WI_DECKING_RESTRICT, DeckingRestrictionEnum.NONE);
		inWi.setFieldValue(MovesField.WI_PREFERRED_TRANSFER_LOCATION, null);

		UnitFacilityVisit ufv = inWi.getWiUfv();
		// Reset the yard stowage type and preferred transfer location of the UFV
		ufv.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.EITHER);
		ufv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, null);
	}

	public static void revertWorkInstructionToPlanned(WorkInstruction inWi, boolean inClearItvFields, boolean inClearCheFields) {
		// The flush makes the reverted stage and cleared fields visible to later queries in the
		// same session.
		inWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		if(inClearItvFields) {
			clearWiItvDispatchFields(inWi);
			clearWiItvSchedulingFields(inWi);
		}
		if(inClearCheFields) {
			clearWiCheDispatchFields(inWi);
		}
		HibernateApi.getInstance().flush();
	}

	public static void clearWiItvDispatchFields(WorkInstruction inWi) {
		LOGGER.info("Clearing ITV dispatch fields for " + inWi.describeWi());
		inWi.updateWiEcStateItvDispatch(false);
		inWi.setItvFromItvId(null);
	}

	public static void clearWiItvAutoDispatchFields(@NotNull WorkInstruction inWi) {
		inWi.updateWiItvWorkAssignment(null);
		clearWiItvDispatchFields(inWi);
		clearWiItvSchedulingFields(inWi);
	}

	/**
	 * Remove the CHE from the WI's dispatch history (for fetch, carry and put).
	 *
	 * @param inChe
	 * @param inWi
	 */
	public static void clearCheOffWiHistory(@NotNull Che inChe, @NotNull WorkInstruction inWi) {
		// The CHE id is compared with each role's index field. A match resets the index to 0 and
		// the id to an empty string, and one CHE may be cleared from several roles.
		if (inChe.getCheId().equals(inWi.getMvhsFetchCheIndex())) {
			inWi.updateMvhsFetchCheIndex(0L);
			inWi.updateMvhsFetchCheId("");
			LOGGER.info("Clearing " + inChe.getCheShortName() + " as the fetch CHE for " + inWi.describeWi());
		}
		if (inChe.getCheId().equals(inWi.getMvhsCarryCheIndex())) {
			inWi.updateMvhsCarryCheIndex(0L);
			inWi.updateMvhsCarryCheId("");
			LOGGER.info("Clearing " + inChe.getCheShortName() + " as the carry CHE for " + inWi.describeWi());
		}
		if (inChe.getCheId().equals(inWi.getMvhsPutCheIndex())) {
			inWi.updateMvhsPutCheIndex(0L);
			inWi.updateMvhsPutCheId("");
			LOGGER.info("Clearing " + inChe.getCheShortName() + " as the put CHE for " + inWi.describeWi());
		}
	}

	public static void deleteDriveInstructionIfAny(@NotNull WorkAssignment inWorkAssignment) {
		DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);

		if (driveInstruction != null) {
			LOGGER.info(inWorkAssignment.describeWa() + " is " + inWorkAssignment.getWorkassignmentStatusEnum() + ", thus deleting " + driveInstruction);
			HibernateApi.getInstance().delete(driveInstruction); // Removing any Drive Instruction it may have had
		}

	}


	/**
	 * What kind of positions can the AGV be sent to?
	 *
	 * @param inPos
	 * @return
	 */
	public static boolean canAgvDriveToThisPos(LocPosition inPos) {
		return inPos.isTransferZoneWithAssociations() || inPos.isApron() || inPos.isQcTransferZonePosition();
	}


	/**
	 * Get the work instructions within the work assignment.
	 */
	public static List<WorkInstruction> listWisForWa(@Nullable WorkAssignment inWa) {
		return getControlFinder().findWorkInstructionsForWorkAssignment(inWa);
	}

	/**
	 * Get the work instructions keys within the work assignment.
	 */
	public static Serializable[] listWiKeysForWa(@NotNull WorkAssignment inWa) {
		return getControlFinder().findWorkInstructionKeysForWorkAssignment(inWa);
	}

	/**
	 * Get the work instructions by Move Kind. within the work assignment.
	 */
	public static List<WorkInstruction> listWisByMovekindForWa(@NotNull WorkAssignment inWa,@NotNull WiMoveKindEnum inMoveKind) {
		return getControlFinder().findWorkInstructionsForWorkAssignment(inWa, inMoveKind);
	}

	/**
	 * Get the work instruction by unit id for a work assignment.
	 */
	@Nullable
	public static WorkInstruction findWorkInstructionForWaUnitId(@NotNull String inUnitId, @NotNull Serializable inWaGkey) {
		return getControlFinder().findWorkInstructionForWaUnitId(inUnitId, inWaGkey);
	}


	/**
	 * Helper method to find the wi for the combination of WA and the carried job
	 *
	 * @param inWa
	 * @return
	 */
	public static List<WorkInstruction> listWisForWaAbortRejectOrCancel(@NotNull WorkAssignment inWa) {
		// Get both the work instructions that have standard FK to the work assignment
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWa);

		Che che = inWa.getWorkassignmentChe();

		// Also include the CHE's carried work instructions because theoretically
		// it's possible these are carried but the WI back-ptr is not set to them.
		List<WorkInstruction> wiOnCheList = getControlFinder().findWorkInstructionsCarriedByItvOrChe(che);

		// Carried WIs are appended only when absent, so each WI occurs once, with the WA's own WIs
		// first.
		for (WorkInstruction wi : wiOnCheList) {
			if (!wiList.contains(wi)) {
				wiList.add(wi);
			}
		}

		return wiList;
	}


	/**
	 * Try to clarify the rules involved for decked laden dispatch.
	 *
	 * @param inOutReason filled with the reason when the WI is not ready
	 * @return true if it's ready to go
	 */
	public static boolean isWiReadyForLadenDispatch(WorkInstruction inWi, StringBuilder inOutReason) {
		// The buffer is emptied first and then holds only the first failing check.
		inOutReason.setLength(0);

		if (doesWiRequireActualSeqForLadenDisp(inWi) && inWi.isActualSequenceBlank()) {
			inOutReason.append("ActualSequence = " + inWi.getWiActualSequence());
			return false;
		}
		LocPosition wiPos = inWi.getWiPosition();
		if (!wiPos.isYardPosition()) {
			inOutReason.append("not a plan to yard");
			return false;
		}
		AbstractBin wiBin = wiPos.getPosBin();
		if (wiBin == null) {
			inOutReason.append("not a plan to bin");
			return false;
		}
		AbstractBin blockBin = wiBin.findAncestorBinAtLevel(2L);
		if (blockBin == null) {
			inOutReason.append(wiBin.getAbnName() + " has no block");
			return false;
		}
		if (!AbstractBin.isBinInstanceOf(blockBin, AbstractYardBlock.class)) {
			inOutReason.append(wiBin.getAbnName() + " has no AbstractYardBlock");
			return false;
		}
		AbstractYardBlock ayblock = (AbstractYardBlock) HibernateApi.getInstance().downcast(blockBin, AbstractYardBlock.class);
		// A logical block is accepted only for an apron position.
		if (ayblock.isLogicalBlock() && !wiPos.isApron()) {
			inOutReason.append(ayblock.getAbnName() + " is a logical block");
			return false;
		}
		// The final test accepts transfer zones with associations, apron positions and QC transfer
		// zone positions.
		if (!canAgvDriveToThisPos(wiPos)) {
			inOutReason.append(wiPos + " is not accessible by AGV");
			return false;
		}
		return true;
	}

	public static boolean doesWiRequireActualSeqForLadenDisp(WorkInstruction inWorkInstruction) {
		// Only discharges need an actual sequence. A discharge without one is excused when its
		// previous WI already has one.
		boolean required = inWorkInstruction.getWiMoveKind() == WiMoveKindEnum.VeslDisch;

		if (!required || !inWorkInstruction.isActualSequenceBlank()) {
			return required;
		}
		else {
			// it's a VeslDisch with no actual sequence yet, but can it inherit?
			WorkInstruction prevWi = inWorkInstruction.getPreviousWorkInstruction();
			if (prevWi != null && !prevWi.isActualSequenceBlank()) {
				LOGGER.debug(inWorkInstruction.describeWi() + " doesWiRequireActualSeqForLadenDisp found prev WI with actual sequence ("
						+ prevWi.getWiActualSequence() + ") of the previous " + prevWi.describeWi());
				required = false;
			}
			return required;
		}
	}

	@NotNull
	public static QueueServerClass getQueueServerClassFor(@Nullable DeckingRestrictionEnum inDeckingRestrictionEnum) {
		// Direct transfer maps to a synchronous request and rack transfer to an asynchronous one,
		// both soft. Anything else, null included, is undefined.
		if (DeckingRestrictionEnum.TRANSFER_DIRECT.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getSynchronousTransferTypeRequest(false);
		}
		if (DeckingRestrictionEnum.TRANSFER_RACK.equals(inDeckingRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(false);
		}
		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	@NotNull
	public static QueueServerClass getQueueServerClassFor(@Nullable YardStowRqmntEnum inRestrictionEnum) {
		if (YardStowRqmntEnum.TRANSFER_DIRECT.equals(inRestrictionEnum)) {
			return QueueServerClass.getSynchronousTransferTypeRequest(false);
		}
		if (YardStowRqmntEnum.TRANSFER_RACK.equals(inRestrictionEnum)) {
			return QueueServerClass.getAsynchronousTransferTypeRequest(false);
		}
		return QueueServerClass.getUndefinedTransferTypeRequest();
	}

	@Nullable
	public static DeckingRestrictionEnum getDeckingRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		// The reverse mapping: null gives null, and a type that is neither synchronous nor
		// asynchronous gives NONE.
		if (inPreferableTransferType == null) {
			return null;
		}
		if (inPreferableTransferType.isSynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_DIRECT;
		}
		if (inPreferableTransferType.isAsynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_RACK;
		}
		return DeckingRestrictionEnum.NONE;
	}

	@Nullable
	public static YardStowRqmntEnum getStowageRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		// Same rule as getDeckingRestrictionEnum, with EITHER as the fallback.
		if (inPreferableTransferType == null) {
			return null;
		}
		if (inPreferableTransferType.isSynchronous()) {
			return YardStowRqmntEnum.TRANSFER_DIRECT;
		}
		if (inPreferableTransferType.isAsynchronous()) {
			return YardStowRqmntEnum.TRANSFER_RACK;
		}
		return YardStowRqmntEnum.EITHER;
	}

	public static boolean isTheCheLaden(Che inChe) {
		return getControlFinder().isWorkInstructionCarriedByItvOrChe(inChe);
	}

	/**
	 * Find the estimated move time of a wi at a given time.
	 *
	 * @param inSnapShotTime time at which the query is to be made.
	 * @return time estimated for the WI transfer
	 */
	@Nullable
	public static Date findEstimatedMoveTime(@NotNull Date inSnapShotTime, @NotNull WorkInstruction inWorkInstruction) {
		IWiMoveTimeProvider wiMoveTimeProvider = (IWiMoveTimeProvider) Roastery.getBean("wiMoveTimeProvider");
		// The provider checks the estimate as of the given time. The result may be null.
		return wiMoveTimeProvider.getValidatedWiMoveTime(inWorkInstruction, inSnapShotTime);
	}

	/**
	 * Returns the estimated move time for the specified work-instruction at this time
	 *
	 * @param inWorkInstruction to be used to resolve the transfer-point
	 * @return
	 */
	@Nullable
	public static Date findEstimatedMoveTime(@NotNull WorkInstruction inWorkInstruction) {
		return findEstimatedMoveTime(ArgoUtils.timeNow(), inWorkInstruction);
	}

	/**
	 * Check whether these positions can be handled by an automated yard crane based on
	 * its zone boundaries.
	 *
	 * @return true if the positions along with the {@link CheZone}s of the automated CHE
	 *         satisfy this requirement
	 */
	public static boolean canBeHandledByAyc(LocPosition inFromPosition, LocPosition inToPosition,
											@NotNull Long inCheGkey) {
		// With only one position given, only that one is checked. A CHE that is not an automated
		// yard crane handles neither.
		if ((inFromPosition == null && inToPosition == null) || inCheGkey == null) {
			return false;
		}

		Che che = Che.hydrate(inCheGkey);
		if (!che.isAutomatedYardCrane()) {
			return false;
		}

		boolean canBeHandledByChe = true;

		// Each non null position must be accessible by the CHE
		if (inFromPosition != null) {
			canBeHandledByChe = isYardPositionAccessibleByAyc(che, inFromPosition);
		}
		if (inToPosition != null) {
			canBeHandledByChe = canBeHandledByChe && isYardPositionAccessibleByAyc(che, inToPosition);
		}
		return canBeHandledByChe;
	}

	/**
	 * Is either of these positions blocked for a move, i.e. physically obstructed or temporarily blocked?
	 *
	 * @param inFromPosition
	 * @param inToPosition
	 * @return true, if either of postions is blocked
	 */
	public static boolean arePositionsBlocked(@Nullable LocPosition inFromPosition, @Nullable LocPosition inToPosition) {
		if (inFromPosition == null && inToPosition == null) {
			return false;
		}

		// The origin is checked when it is a yard or transfer zone position, the destination only
		// when it is a yard position.
		if (inFromPosition != null &&
				(inFromPosition.isYardPosition() || inFromPosition.isTransferZone()) && isBlocked(inFromPosition)) {
			return true;
		}

		if (inToPosition != null && inToPosition.isYardPosition()) {
			return isBlocked(inToPosition);
		}
		return false;
	}

	private static boolean isBlocked(@NotNull LocPosition inPosition) {

		// A position without a bin, or whose bin has no stack status, is not blocked.
		if (inPosition.getPosBin() != null) {

			String stackStatus = StackStatus.findStackStatusChar(inPosition.getPosBin(), ContextHelper.getThreadYardKey());

			if (stackStatus != null && (StackStatusUtils.isPhysicalObstruction(stackStatus) ||
					StackStatusUtils.isTempBlocked(stackStatus))) {
				return true;
			}
		}
		return false;
	}

	public static boolean isYardStackBlocked(@Nullable LocPosition inPosition) {
		if (inPosition == null || inPosition.getPosBin() == null) {
			return false;
		}
		String stackStatus = StackStatus.findStackStatusChar(inPosition.getPosBin(), ContextHelper.getThreadYardKey());
		// By operator precedence, a temporary block counts for any position with a bin, while a
		// physical obstruction counts only for a yard position.
		if ((inPosition.isYardPosition() && StackStatusUtils.isPhysicalObstruction(stackStatus)) || StackStatusUtils.isTempBlocked(stackStatus)) {
			return true;
		}
		return false;
	}

	public static boolean isFailToDeck(@Nullable ChosenSlot inChosenSlot) {
		// A missing slot, a slot flagged fail-to-deck, or a slot without a stack key all count as
		// failing to deck.
		return inChosenSlot == null || inChosenSlot.isFailToDeck() || inChosenSlot.getStackKey() == null;
	}

	/**
	 * Check if the position is accessible by the AYC given the zone configuration of the AYC and
	 * the position itself.
	 *
	 * @param inChe      CHE
	 * @param inPosition position which needs to be validated
	 * @return true CHE can access the position, false otherwise
	 */
	public static boolean isYardPositionAccessibleByAyc(@NotNull Che inChe, @NotNull LocPosition inPosition) {

		if (!inChe.isAutomatedYardCrane()) {
			LOGGER.error(String.format("Tried to determine automated CHE coverage for >%s< for non " +
							"automated CHE %s", inPosition, inChe));
			return false;
		}

		AbstractBin posBin = inPosition.getPosBin();
		if (posBin == null) {
			LOGGER.warn("Cannot determine if location is accessible because bin is null " + posBin + " for " + inChe);
			return false;
		}

		// Transfer zones are matched by block name only. Stacks must also fall inside a zone's
		// rows and columns.
		return inPosition.isTransferZone() ?
				isTransferZoneAccessibleByAyc(inChe, inPosition) : isYardStackAccessibleByAyc(inChe, inPosition);
	}

	/**
	 * Can the AYC access this TZ block, depending on it's zone boundary?
	 *
	 * @param inChe
	 * @param inPosition
	 * @return
	 */
	private static boolean isTransferZoneAccessibleByAyc(@NotNull Che inChe, @NotNull LocPosition inPosition) {
		List<CheZone> cheZones = CheZone.queryAllCheZonesForChe(inChe);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Found CheZones associated with Che " + inChe + " : " + cheZones);
		}
		for (CheZone cheZone : cheZones) {
			String cheZoneSelectedBlock = cheZone.getChezoneSelBlock();
			if (StringUtils.isBlank(cheZoneSelectedBlock)) {
				LOGGER.error("Found a CHE zone will blank CHE" + cheZone);
				continue;
			}
			// Zone block names are trimmed and compared ignoring case. Zones with a blank block
			// are skipped.
			if (cheZoneSelectedBlock.trim().equalsIgnoreCase(inPosition.getBlockName())) {
				return true;
			}
		}
		LOGGER.warn("Could not find a CheZone that Che " + inChe.getCheShortName() +
				" is assigned to and covers position: " + inPosition.getPosSlot());
		return false;
	}

	/**
	 * Check if the stack holding the YardPosition is accessible by the automated yard crane.
	 *
	 * @param inChe Automated Crane
	 * @param inPosition Position of the stack thats to be checked for the Automated Crane.
	 * @return true if yes. No otherwise.
	 */
	public static boolean isYardStackAccessibleByAyc(@NotNull Che inChe, @NotNull LocPosition inPosition) {
		if (!inChe.isAutomatedYardCrane()) {
			return false;
		}

		AbstractBin posBin = inPosition.getPosBin();
		if (posBin == null || !AbstractBin.isBinInstanceOf(posBin, YardStack.class)) {
			LOGGER.warn("Cannot determine if locaiton is accessible because bin is null or not a YardStack "
					+ posBin);
			return false;
		}

		YardStack myStack = YardStack.downcast(posBin);
		YardSection section = (YardSection) HibernateApi.getInstance().downcast(myStack.getAbnParentBin(),
				YardSection.class);
		// The column comes from the stack and the row index from its parent section.
		int cellIndex = myStack.getAstColIndex().intValue();
		int bayIndex = section.getAsnRowIndex().intValue();
		String owningBlockName = myStack.getOwningBlock().getAbnName();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Location " + inPosition + " has ColIndex: " + cellIndex + " and RowIndex: " + bayIndex);
		}

		List<CheZone> cheZones = CheZone.queryAllCheZonesForChe(inChe);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Found CheZones associated with Che " + inChe + " : " + cheZones);
		}
		for (CheZone cheZone : cheZones) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Processing CheZone: " + cheZone);
			}
			// If the name of the Block that owns our yardstack is not the same as the CheZone's block
			// We can say for sure it's not valid.
			if (cheZone.getChezoneSelBlock() == null || !owningBlockName.equals(cheZone.getChezoneSelBlock().trim())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(cheZone + " covers a different block " + cheZone.getChezoneSelBlock() + " than the one the position is in (" + owningBlockName + ")");
				}
				continue;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("CheZone: " + cheZone +
						" has FirstRow: " + cheZone.getChezoneOrdFirstRow() + " LastRow: " + cheZone.getChezoneOrdLastRow() +
						" FirstCol: " + cheZone.getChezoneOrdFirstColumn() + " LastCol:" + cheZone.getChezoneOrdLastColumn());
			}
			// Bounds are inclusive. Example: a zone with rows 3 to 10 and columns 1 to 6 covers a
			// stack at row 10, column 6, but not one at row 11.
			if ((bayIndex >= cheZone.getChezoneOrdFirstRow() && bayIndex <= cheZone.getChezoneOrdLastRow())
					&& (cellIndex >= cheZone.getChezoneOrdFirstColumn() && cellIndex <= cheZone.getChezoneOrdLastColumn())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Found CheZone " + cheZone + " that covers the yardstack " + myStack.getAbnName()
							+ " and has Che " + inChe + " assigned.");
				}
				return true;
			}
		}
		LOGGER.warn("Could not find a CheZone that Che " + inChe.getCheShortName() +
				" is assigned to and covers position: " + inPosition.getPosSlot());
		return false;
	}

	/**
	 * Mapping method for Lift modes. Conventions are different!
	 *
	 * @param inCraneLiftMode
	 * @return
	 */
	public static LiftModeEnum mapToLiftModeEnum(@Nullable EciCraneLiftMode inCraneLiftMode) {
		// Null and any other crane mode map to UNKNOWN.
		if (EciCraneLiftMode.SINGLE.equals(inCraneLiftMode)) {
			return LiftModeEnum.SINGLE;
		}
		if (EciCraneLiftMode.TWIN.equals(inCraneLiftMode)) {
			return LiftModeEnum.TWIN;
		}

		if (EciCraneLiftMode.TANDEM.equals(inCraneLiftMode)) {
			return LiftModeEnum.TANDEM;
		}

		if (EciCraneLiftMode.QUAD.equals(inCraneLiftMode)) {
			return LiftModeEnum.QUAD;
		}

		return LiftModeEnum.UNKNOWN;

	}

	private static IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}


	/**
	 * Check if a work instruction needs decking for transfer zone decker,
	 * based on the TZ redecking preference associated with the vessel visit.
	 *
	 * @param inRedeckingPreference redecking preference of the vessel visit
	 * @param inDeckedWi            work instruction which was decked previously
	 * @param inRequestedTransferType transfer type that is requested in the previous deck run
	 * @return true if the work instruction requires decking, otherwise false
	 */
	public static boolean tzRedeckingPreferenceRequiresDecking(TransferZoneRedeckingPreference inRedeckingPreference,
															   @NotNull WorkInstruction inDeckedWi,
															   QueueServerClass inRequestedTransferType) {
		// AVOID_CURRENT always redecks and NONE never does; REFINE depends on the plan. Any other
		// preference, null included, does not redeck.
		if (TransferZoneRedeckingPreference.AVOID_CURRENT.equals(inRedeckingPreference)) {
			LOGGER.debug("For " + inDeckedWi.describeWi() + " redecking preference is AVOID_CURRENT - TZ Decking required");
			return true;
		}
		if (TransferZoneRedeckingPreference.NONE.equals(inRedeckingPreference)) {
			LOGGER.debug("For " + inDeckedWi.describeWi() + " redecking preference is NONE - TZ Decking NOT required");
			return false;
		}

		if (TransferZoneRedeckingPreference.REFINE.equals(inRedeckingPreference)) {
			return tzRefinePreferenceRequiresDecking(inDeckedWi, inRequestedTransferType);
		}

		return false;
	}

	/**
	 * Check if the decked REFINE TZ preferred planned work instruction requires decking, depending on the 'from' and 'to' positions,
	 * the type of the plan: definite vs tentative, etc
	 *
	 * @param inDeckedWi            work instruction, which was decked previously
	 * @param inRequestedTransferType
	 * @return true if decking required, otherwise false
	 */
	private static boolean tzRefinePreferenceRequiresDecking(@NotNull WorkInstruction inDeckedWi,
															 QueueServerClass inRequestedTransferType) {
		// If the destination stack is blocked, decking is always required
		if (isPlannedToBlockedStack(inDeckedWi)) {
			LOGGER.debug("For " + inDeckedWi.describeWi() + " destination is BLOCKED - TZ Decking required");
			return true;
		}

		// If position's paired work instruction is dispatched and completed, then no redecking; otherwise, redecking is required
		if (!tzDeckingRequiredConsiderTwins(inDeckedWi, inRequestedTransferType)) {
			LOGGER.debug("For " + inDeckedWi.describeWi() + " twin WI is completed to same TZ - TZ Decking NOT required");
			return false;
		}

		// From here on the order matters. A tentative plan always redecks, and a definite plan to
		// a non-TZ redecks. A definite plan to a TZ keeps its decking when it stays within one ASC
		// block, starts off the yard, or starts in another TZ.
		boolean wiIsDefinite = inDeckedWi.getWiIsDefiniteMove();
		// Tentative plan
		if (!wiIsDefinite) {
			LOGGER.debug("For TENTATIVE " + inDeckedWi.describeWi() + " redecking preference is REFINE - TZ Decking required");
			return true;
		}
		String forDefiniteLiteral = "For DEFINITE ";
		if (!inDeckedWi.getWiToPosition().isTransferZone()) {
			LOGGER.debug(forDefiniteLiteral + inDeckedWi.describeWi() + " redecking preference is REFINE and 'to' position is not TZ - TZ Decking required");
			return true;
		} else if (doPositionsBelongToSameAscBlock(inDeckedWi.getWiFromPosition(), inDeckedWi.getWiToPosition())) {
			LOGGER.debug(forDefiniteLiteral + inDeckedWi.describeWi() + " redecking preference is REFINE and 'from' and 'to' positions belong to same ASC block  - TZ Decking NOT required");
			return false;
		} else if (!LocTypeEnum.YARD.equals(inDeckedWi.getWiFromPosition().getPosLocType())) {
			LOGGER.debug(forDefiniteLiteral + inDeckedWi.describeWi() + " redecking preference is REFINE, FROM location is V/R/T and 'to' position is TZ  - TZ Decking NOT required");
			return false;
		} else if (inDeckedWi.getWiFromPosition().isTransferZone()) {
			LOGGER.debug(forDefiniteLiteral + inDeckedWi.describeWi() + " redecking preference is REFINE and 'from' and 'to' positions are different TZs - TZ Decking NOT required");
			return false;
		}
		LOGGER.debug(forDefiniteLiteral + inDeckedWi.describeWi() + " redecking preference is REFINE; condition require redecking");
		// What remains is a definite plan from a non-TZ yard position to a TZ of an unrelated
		// block.
		return true;
	}

	/**
	 * Check it the planned stack of the work instruction is BLOCKED
	 *
	 * @param inWi work instruction
	 * @return true if the planned stack of the work instruction is BLOCKED
	 */
	private static boolean isPlannedToBlockedStack(@NotNull WorkInstruction inWi) {
		AbstractBin toBin = inWi.getWiToPosition().getPosBin();
		if (AbstractBin.isBinInstanceOf(toBin, YardStack.class)) {
			YardStack toStack = (YardStack) HibernateApi.getInstance().downcast(toBin, YardStack.class);
			String stackStatusString = toStack.getStackStatusChars();
			// Only the first status character is tested for a temporary block.
			if (stackStatusString != null && StackStatusUtils.isTempBlocked(stackStatusString.charAt(0))) {
				return true;
			}
		}
		return false;
	}

	private static boolean tzDeckingRequiredConsiderTwins(@NotNull WorkInstruction inDeckedWi,
														  QueueServerClass inRequestedTransferType) {
		// Completed twins are included, so a twin already put down can keep this WI's plan in
		// place.
		WorkInstruction pairedWi = getPairedWIConsiderCompleted(inDeckedWi, true);
		// If the WI does not have a twin, then it requires decking
		if (pairedWi == null) {
			LOGGER.debug("No paired WI for " + inDeckedWi.describeWi() + " - TZ decking required");
			return true;
		}
		// If the decked WI has twin, check if the twin WI is complete
		if (!pairedWi.isCarryOrPutComplete()) {
			// find out if paired WI is dispatched to same ITV as my parent
			WorkAssignment wa = inDeckedWi.getWiItvWorkAssignment();
			// When both twins are on the same ITV WA, the decision is made for the pair. If that
			// evaluation throws, decking is treated as required.
			if (wa != null) {
				List<WorkInstruction> wis = listWisForWa(wa);
				if (wis.contains(pairedWi)) {
					LOGGER.debug(inDeckedWi + " and " + pairedWi + " are dispatched to same ITV, checking both WIs if TZ redecking is required");
					List<ValueObject> wiVoList = TransferZoneDeckerUtils
							.createContextValueObjectListForTzDecking(wis, true);
					try {
						boolean isRequired = TransferZoneDeckerUtils
								.dispatchedListWisRequiresTzRedecking(wiVoList, inRequestedTransferType);
						LOGGER.debug("tzDeckingRequiredConsiderTwins for " + inDeckedWi.describeWi() + " and " +
						pairedWi.describeWi() + " returning " + isRequired);
						return isRequired;
					} catch (BizViolation inViolation) {
						LOGGER.debug("Exception invoking dispatchedListWisRequiresTzRedecking " + inViolation);
					}
				}
			}
			LOGGER.debug("Paired WI for " + inDeckedWi.describeWi() + ": " + pairedWi.describeWi() + " is not complete - TZ decking required");
			return true;
		}
		WorkInstruction curMasterWi = TransferZoneDeckerUtils.getMasterWorkInstruction(inDeckedWi.getWiUyv());
		WorkInstruction pairedMasterWi = TransferZoneDeckerUtils.getMasterWorkInstruction(pairedWi.getWiUyv());
		// Twins whose master WIs have door directions that do not correspond must be redecked.
		boolean doorDirCorrespond = DeckingDoorOrientationUtils.doTwinDoorDirectionsCorrespond(curMasterWi, pairedMasterWi);
		if (!doorDirCorrespond) {
			LOGGER.debug("Door directions of  " + inDeckedWi.describeWi()
					+ " and paired " + pairedWi.describeWi() + " do not correspond - TZ decking required");
			return true;
		}

		return tzDeckingRequiredIfPairedWiIsComplete(inDeckedWi, pairedWi, inRequestedTransferType);
	}

	/**
	 * Returns true if paired WI is NOT completed or the completed paired WI is not in a matching TZ of the block
	 * the decked WI is planned to.
	 *
	 * @param inDeckedWi
	 * @param inPairedWi
	 * @param inRequestedTransferType
	 * @return
	 */
	private static boolean tzDeckingRequiredIfPairedWiIsComplete(@NotNull WorkInstruction inDeckedWi,
																 @NotNull WorkInstruction inPairedWi,
																 QueueServerClass inRequestedTransferType) {
		if (inPairedWi == null || !inPairedWi.isCarryOrPutComplete()) {
			// Decking required
			return true;
		}

		UnitFacilityVisit pairedUfv = inPairedWi.getWiUfv();
		LocPosition pairedCurPos = pairedUfv.getUfvLastKnownPosition();
		// Decking is skipped only when the completed twin now sits in a TZ of matching transfer
		// type, and this WI is planned to a stack in that same block.
		if (pairedCurPos != null && pairedCurPos.isTransferZone() && isTransferTypeMatch(pairedCurPos, inRequestedTransferType)) {
			AbstractBin pairedBin = pairedCurPos.getPosBin();
			AbstractBin pairedBlock = pairedBin.findAncestorBinAtLevel(2L);
			LocPosition curPlanPos = inDeckedWi.getWiToPosition();
			AbstractBin curPlanBin = curPlanPos.getPosBin();
			if (AbstractBin.isBinInstanceOf(curPlanBin, YardStack.class)) {
				AbstractBin curBlock = curPlanBin.findAncestorBinAtLevel(2L);
				if (pairedBlock != null && pairedBlock.equals(curBlock)) {
					// Paired WI position and the TO of the current work instruction are inside the same block; so, no decking required
					return false;
				}
			}
		}
		return true;
	}

	private static boolean isTransferTypeMatch(LocPosition inTpPosition, QueueServerClass inRequestedTransferType) {
		// Example: an async TP matches an async or undefined request, but not a sync one. A sync
		// TP matches a sync or undefined request.
		boolean tpIsAsynchronous = inTpPosition.isAsynchronousTp();
		// An async TP matches a non-sync request, a sync TP matches a non-async request
		return (tpIsAsynchronous && !inRequestedTransferType.isSynchronous()) ||
				(!tpIsAsynchronous && !inRequestedTransferType.isAsynchronous());
	}

	public static boolean doesWiHaveValidPoW(@NotNull WorkInstruction inWI) {
		Object powObject = inWI.getFieldValue(MovesCompoundField.WI_WQ_SHIFT_POW);
		if (powObject != null) {
			return true;
		}
		return false;
	}

	/**
	 * The scheduled twin carry companion is tried first, then a pair found through the next WI in
	 * the chain. A lookup error is logged and gives null.
	 */
	public static WorkInstruction getPairedWIConsiderCompleted(@NotNull WorkInstruction inWI, boolean inAllowCompleted) {
		if (inWI == null) {
			return null;
		}
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		try {
			WorkInstruction pairedWi = controlFinder.findScheduledTwinCarryCompanion(inWI);
			if (pairedWi != null) {
				if (!inAllowCompleted && pairedWi.isCarryOrPutComplete()) {
					pairedWi = null;
				}
			}
			if (pairedWi == null) {
				pairedWi = getPairedWiConsiderNextInChain(inWI, inAllowCompleted);
			}
			return pairedWi;
		} catch (BizViolation e) {
			LOGGER.error(e + "\nUnable to get paired WI for " + inWI.describeWi());
			return null;
		}
	}


	@Nullable
	private static WorkInstruction getPairedWiConsiderNextInChain(@NotNull WorkInstruction inWI,
																  boolean inAllowCompleted) throws BizViolation {
		// The candidate is the previous WI of the next WI's twin. It is dropped when this WI goes
		// to a TZ and the candidate does not, or when it is complete and completed pairs are not
		// allowed. The next WI's twin itself is the fallback, when the move kinds match and this
		// is not an ITV inbound transfer.
		WorkInstruction nextWi = inWI.getNextWorkInstruction();
		IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		if (nextWi != null) {
			WorkInstruction nextPairedWi = controlFinder.findScheduledTwinCarryCompanion(nextWi);
			if (nextPairedWi == null) {
				return null;
			}
			WorkInstruction pairedWi = nextPairedWi.getPreviousWorkInstruction();
			if (pairedWi != null) {
				boolean curWiIsTransfer = inWI.getWiToPosition().isTransferZone();
				boolean pairedWiIsTransfer = pairedWi.getWiToPosition().isTransferZone();
				// If current WI is transfer to transfer zone, paired WI not in TZ, discard.
				if ((curWiIsTransfer && !pairedWiIsTransfer)
						// If paired is completed and we don't want to allow completed, discard
						|| (!inAllowCompleted && pairedWi.isCarryOrPutComplete())) {
					pairedWi = null;
				}
			}

			// Otherwise fall back to the twin of the next WI if it has the same move kind and this is not an
			// ITV inbound transfer.
			if (pairedWi == null && !TransferZoneDeckerUtils.isItvInboundTransfer(inWI.getWiUyv(), false)
					&& inWI.getWiMoveKind().equals(nextPairedWi.getWiMoveKind())) {
				pairedWi = nextPairedWi;
			}
			return pairedWi;
		}
		return null;
	}

	/**
	 * Lookup the CarrierVisit for the WI.
	 * @param inWi
	 * @return CarrierVisit
	 */
	@Nullable
	public static CarrierVisit findCarrierVisit(@NotNull final WorkInstruction inWi,
												@NotNull final LocPosition inLocPosition,
												@Nullable final UnitFacilityVisit inUnitFacilityVisit) {

		CarrierVisit carrierVisit;
		@NotNull UnitFacilityVisit ufv;
		if (null != inUnitFacilityVisit) {
			ufv = inUnitFacilityVisit;
		} else {
			ufv = inWi.getWiUfv();
		}
		@NotNull WiMoveKindEnum wiMoveKindEnum = inWi.getWiMoveKind();
		// Only discharges and loads resolve a carrier visit here. Any other move kind gives null
		// with a warning.
		if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
			carrierVisit = findOriginCarrierVisit(inLocPosition, ufv);
		} else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
			carrierVisit = findDestinationCarrierVisit(inLocPosition, ufv);
		} else {
			carrierVisit = null;
		}
		if (carrierVisit == null) {
			LOGGER.warn(String.format("CarrierVisit is null for the inWi: %s", describeWi(inWi)));
		}
		return carrierVisit;
	}

	public static void setAsyncWaErrorDetails(final Serializable inWaGkey, final String inError, final UserContext inUserContext) {
		// Runs in its own transaction under the given user. A WA that no longer exists is skipped,
		// and failures are logged rather than thrown.
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
				if (workAssignment != null) {
					workAssignment.setWorkassignmentErrorDetails(inError);
				}
			}
		});

		if (messageCollector.hasError()) {
			LOGGER.error("An error occurred while Seeting Error details of the WorkAssignment for [WA:" + inWaGkey +", " + messageCollector.toString() + "]");
		}
	}

	public static void recordServiceEventForDispatchErrors(Che inChe, WorkInstruction inWi, String inReason) {
		if (inWi != null) {
			// 0 for the UFV gkey stands for none.
			recordServiceEventForDispatchErrors(inChe.getCheGkey().toString(), 0L, inWi.getWiGkey(), inReason);
		}
	}

	public static void recordServiceEventForDispatchErrors(Che inChe, UnitFacilityVisit inUfv, String inReason) {
		if (inUfv != null) {
			recordServiceEventForDispatchErrors(inChe.getCheGkey().toString(), inUfv.getUfvGkey(), inReason);
		}
	}

	public static void recordServiceEventForDispatchErrors(String inCheGkey, Long inUfvGkey, String inReason) {
		recordServiceEventForDispatchErrors(inCheGkey, inUfvGkey, 0L, inReason);
	}

	public static void recordServiceEventForDispatchErrors(final String inCheGkey, @NotNull final Long inUfvGkey, @NotNull final Long inWiGkey, final String inReason) {
		// Nothing is scheduled when neither a UFV nor a WI gkey is given, with 0 counting as
		// absent.
		if ((inUfvGkey == null || inUfvGkey.equals(0L)) && (inWiGkey == null || inWiGkey.equals(0L))) {
			return;
		}
		// The thread name and both gkeys keep the job name distinct per caller and unit, so
		// concurrent jobs do not share a name.
		String jobName = "RECORD_SRV_EVNT_DISPATCH_ERROR_JOB" + Thread.currentThread().getName() + inUfvGkey + "," + inWiGkey;
		QuartzJobDetail jobDetail = new QuartzJobDetail(jobName, RecordServiceEventOnDispatchErrorJob.class);
		jobDetail.setJobParm("CHE", inCheGkey);
		jobDetail.setJobParm("UFV", inUfvGkey);
		jobDetail.setJobParm("WI", inWiGkey);
		jobDetail.setJobParm("REASON", inReason);
		// The user context goes with the job because the job runs on a scheduler thread, not this
		// one.
		jobDetail.setJobParm("USER_CONTEXT", ContextHelper.getThreadUserContext());
		jobDetail.setJobClustered(false);
		Trigger trigger = TriggerHelper.makeSecondlyTriggerInMillis(jobName, "DEFAULT", 10000L, 0, 5);
		jobDetail.setTrigger(trigger);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("firing quartz job: " + jobDetail);
		}
		jobDetail.fire();
	}

	public static void recordServiceEventForTzDeckerFTD(final Long inWiGkey, final String inReason) {
		if (inWiGkey == null) {
			return;
		}
		// Same scheduling as the dispatch-error job, keyed by thread name and WI gkey.
		String jobName = "RECORD_SRV_EVNT_TZ_DECKER_FAIL_TO_DECK" + Thread.currentThread().getName() + inWiGkey;
		QuartzJobDetail jobDetail = new QuartzJobDetail(jobName, RecordServiceEventOnTzDeckerFTDJob.class);
		jobDetail.setJobParm("WI", inWiGkey);
		jobDetail.setJobParm("REASON", inReason);
		jobDetail.setJobParm("USER_CONTEXT", ContextHelper.getThreadUserContext());
		jobDetail.setJobClustered(false);
		Trigger trigger = TriggerHelper.makeSecondlyTriggerInMillis(jobName, "DEFAULT", 10000L, 0, 5);
		jobDetail.setTrigger(trigger);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("firing quartz job: " + jobDetail);
		}
		jobDetail.fire();
	}

	public static String getReasonForDispatchValidationErrors(String inReason, WorkInstruction inWi, WorkAssignment inWa){
		String wiInfo = "";
		String waInfo = "";
		if(inWi != null){
			String unitId = inWi.getWiUfv().getUfvUnit().getUnitId();
			wiInfo = "Container: " + unitId + "; WQ: " + inWi.getWiWorkQueue().getWqName() + "; ";
		}
		if(inWa != null){
			waInfo = "WA[Gkey/Number: " + inWa.getPrimaryKey() + "]; Move Purpose: " + inWa.getWorkassignmentMovePurposeEnum().getName();
		}
		return "DISPATCH Failure: " + inReason + "; " + wiInfo + waInfo;
	}

	/**
	 * Builds the reason text of a dispatch validation failure from the given UFV, work queue and WA.
	 *
	 * @param inReason validation failure
	 * @param inUfv related UFV
	 * @param inWq Work Queue for the WA
	 * @param inWa
	 * @return The reason that is passed to event
	 */
	public static String getReasonForDispatchValidationErrors(String inReason, UnitFacilityVisit inUfv, String inWq,WorkAssignment inWa){
		String ufvInfo = "";
		String wqInfo = "";
		String waInfo = "";
		if(inUfv != null){
			String unitId = inUfv.getUfvUnit().getUnitId();
			ufvInfo = "Container: " + unitId + "; ";
		}
		if(inWq != null){
			wqInfo = "WQ: " + inWq + "; ";
		}
		if(inWa != null){
			waInfo = "WA:" + inWa.getPrimaryKey() +"; Move Purpose: " + inWa.getWorkassignmentMovePurposeEnum().getName();
		}
		return "DISPATCH VALIDATION: Reason - " + inReason + "; " + ufvInfo +wqInfo  + waInfo;
	}

	@Nullable
	private static UnitFacilityVisit getUfvForChe(@NotNull Long inCheGkey) {
		UnitFacilityVisit ufv = null;
		// The UFV comes only from the CHE's most recent ACCEPTED WA.
		WorkAssignment workAssignment = getControlFinder().findMostRecentWorkAssignmentForChe(inCheGkey, new WaStatusEnum[]{WaStatusEnum.ACCEPTED});
		if (workAssignment != null) {
			WorkInstruction workInstruction = getControlFinder().findWiForWa(workAssignment);
			if (workInstruction != null) {
				ufv = workInstruction.getWiUfv();
			}
		}
		return ufv;
	}

	@Nullable
	private static CarrierVisit findDestinationCarrierVisit(@Nullable LocPosition inLocPosition, @NotNull UnitFacilityVisit inUfv) {
		// A generic carrier visit is ignored, and the one resolved from the position is used
		// instead.
		CarrierVisit carrierVisit = inUfv.getUfvIntendedObCv();
		if (carrierVisit != null && !carrierVisit.isGenericCv()) {
			return carrierVisit;
		}
		if (inLocPosition == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("ufvGkey(%s).ufvIntendedObCv is %s, and inLocPosition is null; no destination carrier visit available",
						inUfv.getUfvGkey(), (carrierVisit == null ? "null" : carrierVisit.toString())));
			}
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("outbound carrier visit is null for ufvGkey(%s), so returning location(%s).resolveOutboundCarrierVisit", inUfv.getUfvGkey(), inLocPosition));
		}
		return inLocPosition.resolveOutboundCarrierVisit();
	}

	@Nullable
	private static CarrierVisit findOriginCarrierVisit(@Nullable LocPosition inLocPosition, @NotNull UnitFacilityVisit inUfv) {
		CarrierVisit carrierVisit = inUfv.getUfvActualIbCv();
		if (carrierVisit != null && !carrierVisit.isGenericCv()) {
			return carrierVisit;
		}
		if (inLocPosition == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("ufvGkey(%s).getUfvActualIbCv is %s, and inLocPosition is null; no origin carrier visit available",
						inUfv.getUfvGkey(), (carrierVisit == null ? "null" : carrierVisit.toString())));
			}
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("inbound carrier visit is null for ufvGkey(%s), so returning location(%s).resolveInboundCarrierVisit", inUfv.getUfvGkey(), inLocPosition));
		}
		return inLocPosition.resolveInboundCarrierVisit();
	}

	public static void recordServiceEventCheOffline(Long inCheGkey, UserContext inUserContext) {
		recordServiceEventForChe(inUserContext, inCheGkey, EventEnum.CHE_DISPATCH_ERROR, "CHE operational status is offline- ", null, null);
	}

	public static void recordServiceEventCheIdle(Long inCheGkey, UserContext inUserContext) {
		recordServiceEventForChe(inUserContext, inCheGkey, EventEnum.CHE_IDLE, "CHE has been idle ", null, null);
	}

	/**
	 * Record a service event with the given priority for a CHE
	 *
	 * @param inCheGkey     - the CHE
	 * @param inUserContext
	 * @param inEventType
	 * @param inPriorityEnum
	 * @param inAlarmDesc
	 * @return the gkey of the recorded event, or null
	 */
	@Nullable
	public static Long recordServiceEventForCheWithPriority(@NotNull Long inCheGkey, @NotNull UserContext inUserContext,
															@NotNull EventEnum inEventType,
															@NotNull EcAlarmPriorityEnum inPriorityEnum, @NotNull String inAlarmDesc) {
		return recordServiceEventForChe(inUserContext, inCheGkey, inEventType, "", inPriorityEnum, inAlarmDesc);
	}

	/**
	 * Find the CHE, and get the latest UFV handled by the CHE. Record a service event for that
	 * UFV or, if there is none, for the CHE.
	 * @param inUserContext
	 * @param inCheGkey
	 * @param inEventEnum
	 * @param inReasonPrefix - prefix of the reason, followed by the CHE short name
	 * @return the gkey of the recorded event, or null
	 */
	@Nullable
	private static Long recordServiceEventForChe(@NotNull UserContext inUserContext , @NotNull final Long inCheGkey ,
											   @NotNull final EventEnum inEventEnum, @Nullable final String inReasonPrefix,
											   @Nullable final EcAlarmPriorityEnum inPriorityEnum,
											   @Nullable final String inAlarmDesc) {

		PersistenceTemplate<Long> persistenceTemplate = new PersistenceTemplate(inUserContext);
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback<Long>() {
			@Override
			protected void doInTransaction() {
				// Runs in its own transaction. The event is tied to the UFV of the CHE's current
				// accepted WA when there is one, otherwise to the CHE. A non-null alarm
				// description replaces the whole built reason.
				try {
					Che che = Che.findByGkey(inCheGkey);
					EventType eventType =  EventType.resolveIEventType(inEventEnum);
					if (che == null) {
						LOGGER.error("No che found for the given gkey: " + inCheGkey);
						return;
					}

					if (eventType == null) {
						LOGGER.error("Cannot resolve the EventType based on EventEnum.");
						return;
					}
					UnitFacilityVisit ufv = getUfvForChe(inCheGkey);
					Entity relatedEntity = che;
					String reason = inReasonPrefix + "Che:" + che.getCheShortName();
					if (ufv != null) {
						relatedEntity = ufv;
						reason = reason + "For " + ufv.toString();
					}
					if (inAlarmDesc != null) {
						reason = inAlarmDesc;
					}
					Event event = null;
					if (inPriorityEnum == null) {
						event = InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, relatedEntity, eventType, reason);
					} else {
						event = InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(che, relatedEntity, eventType, inPriorityEnum, reason);
					}
					if (event != null) {
						// The event's key is returned through the template and stays null when no
						// event comes back.
						setResult((Long) event.getPrimaryKey());
					}
				} catch (BizViolation bv) {
					// A BizViolation is registered on the thread's message collector instead of
					// propagating.
					ContextHelper.getThreadMessageCollector().
							registerExceptions(bv);
				}
			}
		});
		if (messageCollector.hasError()) {
			LOGGER.error(messageCollector.toLoggableString(inUserContext));
		}
		return (Long)persistenceTemplate.getResult();
	}

	public static void acknowledgeServiceEventOnCheOnline(Long inCheGkey, UserContext inUserContext) {
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(inUserContext);
		persistenceTemplate.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				List<Event> events;
				// Uses the same related-entity choice as recordServiceEventForChe: the UFV of the
				// current accepted WA, otherwise the CHE.
				UnitFacilityVisit ufv = getUfvForChe(inCheGkey);
				if (ufv != null) {
					events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(ufv.getEntityName(), ufv.getPrimaryKey(),
							EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR));
				} else {
					events = getServicesFinder().findUnacknowledgedEventByRelatedEntity(Che.class.getSimpleName(), inCheGkey,
							EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR));
				}
				for (Event event : events) {
					event.updateEventAcknowledged("Via Dispatcher");
				}
				LOGGER.info("Service event for dispatch error is acknowledged as CHE is back online");
			}
		});
	}

	/**
	 * Returns true for a 45' container when the yard respects partial overhang, see {@link YardUtils#yardRespectsPartialOverhang()}.
	 *
	 * @param inUnitLength
	 * @return
	 */
	public static boolean isContainerOverhangsInto3rdBay(@NotNull EquipNominalLengthEnum inUnitLength) {
		// Without a thread user context the yard setting is not read, and the result is false.
		if (ContextHelper.getThreadUserContext() != null) {
			return EquipNominalLengthEnum.NOM45.equals(inUnitLength) && YardUtils.yardRespectsPartialOverhang();
		}
		return false;
	}

	/**
	 * Return true if the container's basic length is not basic20, false otherwise.
	 *
	 * @param inUnitLength
	 * @return
	 */
	public static boolean isContainerOverhangs(@NotNull EquipBasicLengthEnum inUnitLength) {
		// Every basic length other than BASIC20 counts as overhanging.
		return !EquipBasicLengthEnum.BASIC20.equals(inUnitLength);
	}

	/**
	 * Returns the ServicesFinder bean
	 *
	 * @return
	 */
	@NotNull
	public static IServicesFinder getServicesFinder() {
		return (IServicesFinder) Roastery.getBean("servicesFinder");
	}

	@NotNull
	private static IQcMoveManager getQcMoveManager() {
		return (IQcMoveManager)Roastery.getBean("qcMoveManager");
	}

	private static IArgoYardUtils getYardUtils() {
		return (IArgoYardUtils)Roastery.getBean("argoYardUtils");
	}

	private static UnitManager getUnitManager() {
		return (UnitManager)Roastery.getBean("unitManager");
	}

	/**
	 * Check if position is in a multi-tier block
	 *
	 * @param inLocPosition position to be checked
	 * @return true if the position is in multi-tier block
	 */
	public static boolean isPosInMultiTierBlock(LocPosition inLocPosition) {
		if (inLocPosition != null && inLocPosition.isYardPosition()) {
			AbstractBlock block = BinModelHelper.getBlockFromModelBin(inLocPosition.getPosBin());
			// More than one tier makes a multi-tier block. A position without a block gives false.
			return block != null && block.getMaxTier() > 1;
		}
		return false;
	}

	/**
	 * @param inEventTypeGkeys  collection of service event type gkeys, to be auto acknowledged.
	 * @param inAppliedAfter    expired events to be for the range of dates
	 * @param inAppliedBefore	expired events to be for the range of dates
	 */
	public static void autoAcknowledgeServiceEventsInRange(@NotNull List inEventTypeGkeys, @NotNull Date inAppliedAfter,
														   @NotNull Date inAppliedBefore) {
		// Fetch events of the given types
		DomainQuery dqEvents = QueryUtils.createDomainQuery("Event");
		dqEvents.addDqPredicate(PredicateFactory.in(ServicesField.EVNT_EVENT_TYPE, inEventTypeGkeys));
		// Ensure acknowledged is null.
		dqEvents.addDqPredicate(PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED));
		// Ensure events considered were applied within the date range.
		dqEvents.addDqPredicate(PredicateFactory.between(ServicesField.EVNT_APPLIED_DATE, inAppliedAfter, inAppliedBefore));
		//Execute query
		List<Event> events = HibernateApi.getInstance().findEntitiesByDomainQuery(dqEvents);
		// loop through events to auto acknowledge each one.
		for (Event event : events) {
			// The acknowledger is "-system-" plus the thread name, cut to 50 characters.
			event.updateEventAcknowledged(StringUtils.left("-system-" + Thread.currentThread().getName(), 50));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Auto-acknowledged exprired event [type=" + event.getEventTypeId() +
						", servicable name=" + event.getEventAppliedToNaturalKey() +
						", related entity name =" + event.getEvntRelatedEntityId());
			}
		}


	}

	/**
	 * Does the move go from a protected yard position to a transfer zone of the same ASC block?
	 * @param inFromPosition
	 * @param inToPosition
	 * @return
	 */
	public static boolean isOutboundAscMove(@NotNull LocPosition inFromPosition, @NotNull LocPosition inToPosition) {
		// The origin must be a protected yard position and the destination a transfer zone of the
		// same ASC block, or one associated with it.
		return inFromPosition.isProtectedYardPosition() && inToPosition.isTransferZone() && doPositionsBelongToSameAscBlock(inFromPosition, inToPosition);
	}

	/**
	 * Find all related QC move work assignments for the inQcWa, based on scheduled Tandem/twinCarry partner moves.
	 *
	 * @param inQcWaGkey The gkey of the QC WA to make the distinction
	 * @return the set of found QC WA keys, possibly empty
	 */
	@Nullable
	public static Set<Long> findScheduledQcCompanionWaGkeys(@NotNull Long inQcWaGkey) {
		// A tandem set takes precedence over a twin, and the given WA itself is excluded. Results
		// follow estimated start time, with duplicates collapsed by the LinkedHashSet. The set is
		// empty, not null, when nothing is found.
		Set<Long> result = new LinkedHashSet<>();
		QcMove move = getQcMoveManager().findQcMoveByWorkAssignment(inQcWaGkey);
		if (move != null && move.getQcmoveWorkInstructionGkey() != null) {
			WorkInstruction wi = move.getQcMoveWorkInstruction();
			if (wi != null) {
				List<Long> relatedWiGkeys = new ArrayList<>();
				if (wi.isPartOfTandemSet()) {
					Set<WorkInstruction> others = wi.getOtherWorkInstructionsInTandemSet();
					for (WorkInstruction item : others) {
						relatedWiGkeys.add(item.getWiGkey());
					}
				} else {
					WorkInstruction twin = wi.getTwinCompanion();
					if (twin != null) {
						relatedWiGkeys.add(twin.getWiGkey());
					}
				}
				if (relatedWiGkeys.isEmpty()) {
					return result;
				}
				DomainQuery dq = QueryUtils.createDomainQuery("QcMove")
						.addDqPredicate(PredicateFactory.in(ControlField.QCMOVE_WORK_INSTRUCTION_GKEY, relatedWiGkeys))
						.addDqPredicate(PredicateFactory.ne(ControlField.QCMOVE_QC_WORK_ASSIGNMENT_GKEY, inQcWaGkey))
						.addDqOrdering(Ordering.asc(ControlField.QCMOVE_EST_START_TIME));
				List<QcMove> moves = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
				for (QcMove item : moves) {
					result.add(item.getQcmoveQcWorkAssignmentGkey());
				}
			}
		}
		return result;
	}


	/**
	 * Pass the measured weight to the invocation of {@link #processUpdateUnitGoodsAndCtrWtKgYardMeasured( WorkInstruction , Double ,String)}
	 * for all the work instructions on the given work assignment
	 *
	 * @param inWorkAssignment        - the ASC work assignment which made the measurement
	 * @param inMeasuredWeightKg         - the most recent non null measure of the twistlock load cell
	 * @param inDuringTheAscOperation - only for describing what operation was being done simultaneously to
	 *                                logging messages so that testing is easy
	 */
	public static void processUpdateUnitGoodsAndCtrWtKgYardMeasured(@NotNull WorkAssignment inWorkAssignment, @Nullable Double inMeasuredWeightKg,
																	String inDuringTheAscOperation) {
		// A null or zero measurement counts as no reading and changes nothing.
		if (inMeasuredWeightKg != null && inMeasuredWeightKg != 0) {
			for (WorkInstruction wi : listWisForWa(inWorkAssignment)) {
				processUpdateUnitGoodsAndCtrWtKgYardMeasured(wi, inMeasuredWeightKg, inDuringTheAscOperation);
			}
		}
	}

	/**
	 * Lookup the UFV of the given work instruction and
	 *  pass the measured weight to the invocation of {@link #processUpdateUnitGoodsAndCtrWtKgYardMeasured(UnitFacilityVisit, Double, String)}
	 *
	 * @param inWi
	 * @param inMeasuredWeightKg
	 * @param inDuringTheAscOperation
	 */
	public static void processUpdateUnitGoodsAndCtrWtKgYardMeasured(@NotNull WorkInstruction inWi,
																	@Nullable Double inMeasuredWeightKg,
																	@NotNull String inDuringTheAscOperation) {
		processUpdateUnitGoodsAndCtrWtKgYardMeasured(inWi.getWiUfv(), inMeasuredWeightKg, inDuringTheAscOperation);
	}

	/**
	 * Lookup the Unit of the given UnitFacilityVisit (UFV) if not null, and pass control to
	 *  {@link Unit#updateUnitGoodsAndCtrWtKgYardMeasured(Double)}
	 *
	 * @param inUfv
	 * @param inMeasuredWeightKg
	 * @param inDuringTheAscOperation
	 */
	public static void processUpdateUnitGoodsAndCtrWtKgYardMeasured(@Nullable UnitFacilityVisit inUfv, @Nullable Double inMeasuredWeightKg,
				@NotNull String inDuringTheAscOperation) {
		// The UFV and its unit must exist as well. Each update is logged at info.
		if (inMeasuredWeightKg != null && (inMeasuredWeightKg != 0) && inUfv != null && inUfv.getUfvUnit() != null) {
			inUfv.getUfvUnit().updateUnitGoodsAndCtrWtKgYardMeasured(inMeasuredWeightKg);
			LogUtils.forceLogAtInfo(LOGGER, " updated " + inUfv + " with measured weight " + inMeasuredWeightKg + inDuringTheAscOperation);
		}
	}

	/**
	 * Cycle time in seconds derived from the push rate, else the productivity, else the default productivity
	 * (moves per hour); doubled rate for twins.
	 */
	public static int computeAscCycleTimeSecs(@NotNull final Long inPushRate, @NotNull final Long inProductivityBph, boolean inIsTwin) {
		// Push rate wins, then productivity, then DEFAULT_ASC_PRODUCTIVITY_BPH, and a twin doubles
		// the rate. The division is integer division. Example: 0, 0 and twin give 3600 / 60 = 60
		// s, while a push rate of 7 gives 514 s.
		Long pushRate = inPushRate != 0 ? inPushRate : inProductivityBph != 0 ? inProductivityBph : DEFAULT_ASC_PRODUCTIVITY_BPH;
		pushRate = inIsTwin ? 2 * pushRate : pushRate;
		Long cycleTime = 3600 / pushRate;
		return cycleTime.intValue();
	}

	public static boolean isAgvPos(@Nullable String inPosString) {
		// Either an AHT-typed position or any string starting with "AGV" counts.
		return inPosString != null && (isAhtPosition(inPosString) || inPosString.startsWith("AGV"));
	}

	public static boolean isAhtPosition(String inPosition) {
		String posType = getPosPrefix(inPosition);
		return posType != null && EciPosType.AHT.name().equals(posType);
	}

	private static String getPosPrefix(String inPosition) {
		if (inPosition == null) {
			return null;
		}
		// The prefix is the text before the first dot, so "AHT.X1" gives "AHT". A string without
		// dots is its own prefix.
		String[] parts = inPosition.split(LOC_DELIMITER_REGEXP);
		return parts.length > 0 ? parts[0] : null;
	}

	public static final String LOC_DELIMITER_REGEXP = "\\.";

	/**
	 * Calculate the Stow Factor for the given WI.
	 * @param inWi
	 * @return the Stow Factor string
	 */
	@Nullable
	public static String calculateWiStowFactor(@NotNull WorkInstruction inWi) throws BizViolation {
		UnitFacilityVisit ufv = inWi.getWiUfv();
		if (ufv == null) {
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("No Ufv found for WorkInstruction(%s)", inWi.describeWi()));
		}

		Unit unit = ufv.getUfvUnit();
		if (unit == null) {
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("No UfvUnit found for %s", ufv));
		}

		Equipment eq = unit.getPrimaryEq();
		if (eq == null) {
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("No PrimaryEq found for %s", unit));
		}

		return calculateWiStowFactor(inWi, ufv, unit, eq.getEqIdFull());
	}

	/**
	 * Calculate the Stow Factor for the given work instruction. Strict load and hazardous units use the
	 * equipment id; otherwise the UFV stow factor is used, built from POD/equipment type/freight kind when missing.
	 * @param  inWi
	 * @param  inUfv
	 * @param  inUnit
	 * @param  inEqId
	 * @return the Stow Factor string
	 */
	@SuppressWarnings("UnusedAssignment")
	@Nullable
	public static String calculateWiStowFactor(@NotNull WorkInstruction inWi, @Nullable UnitFacilityVisit inUfv, @Nullable Unit inUnit, @Nullable String inEqId) throws BizViolation {
		// Strict load and hazardous units use their equipment id as the stow factor.
		if (inWi.getWiIsStrictLoad()) {
			return inEqId;
		}
		if (inUnit != null) {
			GoodsBase goodsBase = inUnit.getUnitGoods();
			if (goodsBase != null) {
				Boolean isHazardous = goodsBase.getGdsIsHazardous();
				if (isHazardous != null && isHazardous) {
					return inEqId;
				}
			}
		}
		if(inUfv != null) {
			String ufvStowFactor = inUfv.getUfvStowFactor();
			if(ufvStowFactor == null && inUnit != null) {
				RoutingPoint unitPOD1 = null;
				if (inUnit.getUnitRouting() != null) {
					unitPOD1 = inUnit.getUnitRouting().getRtgPOD1();
				}
				EquipType unitEquipType = null;
				if (inUnit.getUnitEquipment() != null) {
					unitEquipType = inUnit.getUnitEquipment().getEqEquipType();
				}
				FreightKindEnum unitFreightKind = inUnit.getUnitFreightKind();
				String pointId = unitPOD1 == null ? "" : unitPOD1.getPointId();
				String eqtypId = unitEquipType == null ? "" : unitEquipType.getEqtypId();
				String freightKind = unitFreightKind == null ? "" : unitFreightKind.getKey();
				// Built as POD/equipment type/freight kind, with missing parts left empty. "/R" is
				// added for reefers, or else "/O" for out of gauge. Example: POD P1, type T1 and
				// freight key K on a reefer give "P1/T1/K/R".
				ufvStowFactor = pointId + "/" + eqtypId + "/" + freightKind;
				if (inUnit.isReefer()) {
					ufvStowFactor = ufvStowFactor + "/R";
				} else if (inUnit.isOutOfGuage()) {
					ufvStowFactor = ufvStowFactor + "/O";
				}
				EventType eventType = EventType.resolveIEventType(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED);
				String eventDescription = "Unit " + inUnit.getUnitId()
						+ " Stow Factor is Null: Check that XPS Client user running the Crane Scheduler has the N4FACT privilege";
				// Preconditions throws IllegalStateException when the event type or the WI's
				// destination is missing. The assert lines repeat the check when assertions are
				// enabled.
				Preconditions.checkState(eventType != null);
				assert eventType != null;
				LocPosition wiToPosition = inWi.getWiToPosition();
				Preconditions.checkState(wiToPosition != null);
				assert wiToPosition != null;
				InventoryServicesUtils.recordServiceEventAfterCheckingForDuplicates(inUnit, inUfv,
						eventType, wiToPosition, eventDescription);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("stowFactor is null for WI:" + inWi + " and the newly created stowfactor is:" + ufvStowFactor);
			}
			return ufvStowFactor;
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("stowFactor is null for WI:" + inWi);
			}
			return null;
		}
	}

	/**
	 * Determine whether the WI is a UTR (i.e. not an AGV) in coupled operation
	 *
	 * @param inWorkInstruction
	 * @return
	 */
	public static boolean isCoupledUtrOperation(@NotNull WorkInstruction inWorkInstruction) {
		return isUtrWorkInstruction(inWorkInstruction) && !ArgoXpsUtils.isDecoupledTruckOperation();
	}

	public static boolean isAscDispatched(List<WorkInstruction> inAhtWiList) {
		boolean ascDispatched = false;
		for (WorkInstruction ahtWi : inAhtWiList) {
			WorkInstruction ascWi = ahtWi.getNextWorkInstruction();
			// Skip if the next (ASC) WI is not dispatched
			if (ascWi == null || !ascWi.getWiEcStateDispatch()) {
				continue;
			}
			WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
			boolean isAscWaActive = ascWa != null && !ascWa.isWorkAssignmentAbortedOrRejected();
			if (!isAscWaActive) {
				continue;
			}
			if (LOGGER.isTraceEnabled()) {
				String msg = String.format("Active Asc dispatch %s found for %s", ascWa.describeWa(),
						ahtWi.describeWiInclDispatchStateInfo());
				LOGGER.trace(msg);
			}
			ascDispatched = true;
			break;
		}
		return ascDispatched;
	}


	public static boolean isRackSuitable(@NotNull UnitFacilityVisit inUfv,
										 @Nullable UnitFacilityVisit inTwinUfv,
										 @Nullable CheLiftOperationalStatusEnum inAgvLiftMode) {
		UnitManager um = (UnitManager)Roastery.getBean("unitManager");
		Map<String,Object> rackValidationProperties = new HashMap<>();
		rackValidationProperties.put("agvLiftMode", inAgvLiftMode);
		rackValidationProperties.put("twinUFV", inTwinUfv);
		return um.isUnitRackSuitable(inUfv, rackValidationProperties);
	}

	public static boolean shouldAhtMoveBetweenPositions(AbstractBin inBin1, AbstractBin inBin2) {
		IAgvSchedulerDbHelper agvSchedulerDbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
		return agvSchedulerDbHelper.mayPositionsRequireHorizontalTransfer(inBin1, inBin2);
	}

	public static boolean shouldAhtMoveBetweenOrigins(@NotNull  WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
		Roastery.getBean("agvDbHelper");
		LocPosition origin1 = inWi1.getWiFromPosition();
		LocPosition origin2 = inWi2.getWiFromPosition();
		// A missing origin is treated as requiring a move.
		if (origin1 == null || origin2 == null) {
			return true;
		}
		return ControlUtils.shouldAhtMoveBetweenPositions(origin1.getPosBin(), origin2.getPosBin());
	}



	/**
	 * Finds a TP in the transfer zone block that is in the same (or the other) lane as the reference TP and is
	 * (or is not) a rack.
	 *
	 * @param inReferenceTp the reference TP
	 * @param inTzBlockGkey Optional parameter whose absence default to finding destination block that owns the reference block.
	 * @param inIsRack    - whether a rack TP is wanted
	 * @param inIsSameLane - same, or other lane
	 * @return the desired TP, or null
	 */
	public static AbstractBin getTpByTypeAndLane(AbstractBin inReferenceTp, @Nullable Serializable inTzBlockGkey, boolean inIsRack, boolean inIsSameLane) {

		// Without a block gkey, the block that owns the reference TP is searched.
		AbstractBin tzBlock = inTzBlockGkey != null ? StackBlock.hydrate(inTzBlockGkey): BinModelHelper.getBlockFromModelBin(inReferenceTp);

		assert tzBlock != null;

		List<AbstractBin> tpBins = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));

		for(AbstractBin bin: tpBins) {

			YardStack otherStack = YardStack.hydrate(bin.getAbnGkey());

			// The first matching stack in descendant order is returned, never the reference TP
			// itself.
			if (!inReferenceTp.equals(bin) &&
					YardStack.isStackInSameTzLane(inReferenceTp.getAbnGkey(), bin.getAbnGkey()) == inIsSameLane
					&& otherStack.isRack() == inIsRack) {
				return bin;
			}
		}


		return null;
	}


	/**
	 * Checks whether the gross weight difference of the twin UFVs is within the CHE's allowance;
	 * returns true when any of the values needed is missing or zero.
	 */
	public static boolean isTwinWeightDiffWithinAllowedLimit(@Nullable UnitFacilityVisit inUfv,
															 @Nullable UnitFacilityVisit inTwinUfv,
															 @NotNull Che inChe) {
		// if ufv is not provided or twin ufv is not provided, return true
		if (inUfv == null || inTwinUfv == null) {
			// Missing data never blocks a twin. No twin, no or zero allowance, or a missing or
			// zero weight on either unit all give true.
			LOGGER.debug(String.format("isTwinWeightDiffWithinAllowedLimit- WI UFV (%s) or Twin WI UFV (%s) is null, " +
					"returning without validating", inUfv, inTwinUfv));
			return true;
		}

		Double twinWeightDiffAllowance = inChe.getCheTwinDiffWgtAllowanceInKg();
		if (twinWeightDiffAllowance == null || Precision.equals(twinWeightDiffAllowance.doubleValue(), 0.0, 0.0)) {
			LOGGER.debug(String.format("getCheTwinDiffWgtAllowanceInKg is %s for %s, returning without validating", twinWeightDiffAllowance, inChe));
			return true;
		}

		Double ufvGrossWt = (Double) inUfv.getFieldValue(UnitField.UFV_GOODS_AND_CTR_WT_KG);

		if (ufvGrossWt == null || Precision.equals(ufvGrossWt.doubleValue(), 0.0, 0.0)) {
			LOGGER.debug(String.format("%s gross weight is %s, returning without validating", inUfv, ufvGrossWt));
			return true;
		}


		Double twinUfvGrossWt =  inTwinUfv.getFieldValue(UnitField.UFV_GOODS_AND_CTR_WT_KG) != null ?
								 (Double)inTwinUfv.getFieldValue(UnitField.UFV_GOODS_AND_CTR_WT_KG) :
								  0.0;

		if (twinUfvGrossWt == null || Precision.equals(twinUfvGrossWt.doubleValue(), 0.0, 0.0)) {
			LOGGER.debug(String.format("%s gross weight is %s, returning without validating", inTwinUfv, twinUfvGrossWt));
			return true;
		}


		// The limit is inclusive. Example: 20000 kg and 24500 kg differ by 4500 kg, which passes
		// an allowance of 4500 kg and fails one of 4000 kg.
		double weightDiff =  Math.abs(ufvGrossWt - twinUfvGrossWt);
		boolean isWithinLimit = Precision.compareTo(weightDiff, twinWeightDiffAllowance, 0.0) <= 0;
		if (!isWithinLimit) {
			LOGGER.debug(String.format("Weight difference (%s) between %s with unit gross weight (%s), " +
							"and %s with unit gross weight (%s), is above the allowable limit specified (%s) for %s",
					weightDiff, inUfv, ufvGrossWt, inTwinUfv, twinUfvGrossWt, inChe.getCheTwinDiffWgtAllowanceInKg(), inChe));
		}
		return isWithinLimit;
	}

	/**
	 * Checks the twin weight difference for the WI and its scheduled twin carry companion.
	 */
	public static boolean isTwinWeightDiffWithinAllowedLimit(@NotNull WorkInstruction inWi, @NotNull Che inChe) {
		// Unlike missing data, a failed twin lookup gives false.
		if (inChe.getCheTwinDiffWgtAllowanceInKg() == null) {
			LOGGER.debug(String.format("getCheTwinDiffWgtAllowanceInKg is null for %s, returning without validating", inChe));
			return true;
		}
		if (!inWi.getWiTwinIntendedCarry()) {
			LOGGER.debug(String.format("%s is not intended for twinCarry, returning without validating", describeWi(inWi)));
			return true;
		}
		WorkInstruction twinWi = null;
		try {
			twinWi = getControlFinder().findScheduledTwinCarryCompanion(inWi);
		} catch (BizViolation inBv) {
			LOGGER.warn(String.format("BizViolation caught while finding the twin companion for %s - %s", describeWi(inWi), inBv));
			return false;
		}
		if (twinWi == null) {
			LOGGER.debug(String.format("Twin companion is null for %s", describeWi(inWi)));
			return true;
		}
		return ControlUtils.isTwinWeightDiffWithinAllowedLimit(inWi.getWiUfv(), twinWi.getWiUfv(), inChe);
	}

	/**
	 * Decides whether a door turn is needed or not for a pair of twin move
	 * A door turn is needed if the UFV door directions agree but the WI door directions do not (or vice versa),
	 * or, when configured, if the UFV door directions differ.
	 * @param inFirstWi
	 * @param inSecondWi
	 * @return
	 */
	public static boolean shouldItvMakeDoorTurnForTwins(WorkInstruction inFirstWi,
													  WorkInstruction inSecondWi) {

		DoorDirectionEnum firstUfvDoorDir = inFirstWi.getWiUfv().getUfvDoorDirection();
		if (firstUfvDoorDir == null) {
			firstUfvDoorDir = DoorDirectionEnum.UNKNOWN;
		}
		DoorDirectionEnum firstWiDoorDir = inFirstWi.getWiDoorDirection();
		if((firstWiDoorDir) == null){
			firstWiDoorDir = DoorDirectionEnum.UNKNOWN;
		}
		DoorDirectionEnum secondUfvDoorDir = inSecondWi.getWiUfv().getUfvDoorDirection();
		if (secondUfvDoorDir == null) {
			secondUfvDoorDir = DoorDirectionEnum.UNKNOWN;
		}
		DoorDirectionEnum secondWiDoorDir = inSecondWi.getWiDoorDirection();
		if((secondWiDoorDir) == null){
			secondWiDoorDir = DoorDirectionEnum.UNKNOWN;
		}

		// A turn is needed when exactly one of the two pairs agrees: the UFV door directions or
		// the WI door directions. Example: both UFVs face the same way but the WIs ask for
		// opposite ones, which gives true; if both pairs agree, the result is false. Null
		// directions count as UNKNOWN and match each other.
		boolean doorTurnRequired  =firstUfvDoorDir.equals(secondUfvDoorDir) != firstWiDoorDir.equals(secondWiDoorDir);
		if(doorTurnRequired == false){

			// With this setting on, twins whose UFV doors differ need a turn even when the WIs
			// already reflect that difference.
			boolean twinsWithDiffDoorsRequires2WaSetting = ControlConfig.CONTROL_TWINS_WITH_DIFF_DOORS_REQUIRES_TWO_WA.isOn(ContextHelper.getThreadUserContext());
			if(twinsWithDiffDoorsRequires2WaSetting && !firstUfvDoorDir.equals(secondUfvDoorDir)){
				doorTurnRequired = true;
			}
		}

		if (LOGGER.isInfoEnabled()) {
			String message = String.format("Door turn required = %s for the twin receive pair [%s <> %s]"
				, doorTurnRequired, inFirstWi.getWiUfv().getUfvUnit().getUnitId(), inSecondWi.getWiUfv().getUfvUnit().getUnitId());
			LOGGER.info(message);
		}
		return doorTurnRequired;
	}



	public static String getFailedToPickAsTwinMsg(){

		return getMessageTranslator().getMessage(ControlPropertyKeys.FAILED_TO_PICK_AS_TWIN);
	}


	public static boolean isFailedToPickAsTwinError(String inErrorMsg){

		// The comparison is exact and uses the thread user's locale, so text translated for
		// another locale does not match.
		return getFailedToPickAsTwinMsg().equals(inErrorMsg);
	}

	/**
	 * Check whether the reason for an ASC WA cancellation is due to an AGV or ASH's delay, i.e. whether it starts
	 * with the translated {@link ControlPropertyKeys#CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN} message.
	 * @param inReason - Reason for the cancellation of a ASC WA
	 * @return true if the reason matches an AGV/ASH delay.
	 */
	public static boolean isAscWaCancelledDueToDelayedAgv(String inReason){
		String agvDelayedMsg = ControlUtils.getMessage(ControlPropertyKeys.CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN, null);
		// A prefix match, so a reason with extra text after the message still counts. A null
		// reason gives false.
		return inReason != null && inReason.startsWith(agvDelayedMsg);
	}

	public static String getUnknownPositionFormat() {
		// The result is the UNKNOWN location prefix character followed by ":UNDEFINED".
		return new StringBuilder(String.valueOf(LocPosition.getPositionPrefixChar(LocTypeEnum.UNKNOWN))).append(":").append("UNDEFINED").toString();
	}



	/**
	 * Used by computeAscCycleTimeSecs when neither push rate nor productivity is set.
	 */
	public static final Long DEFAULT_ASC_PRODUCTIVITY_BPH = 30L;

	/**
	 * The prefix that getUnitPropertyUpdateEventsForUnit requires on an event note.
	 */
	private static final String EVENT_NOTE = "Interleaving work instructions event";
}
