/*
 * Implements the control manager that the dispatch, equipment-event and crane layers call. It
 * moves work instructions (WIs), work assignments, drive instructions and CHEs through their
 * lifecycles, and it answers yard, berth and vessel questions. Most methods load entities through
 * Hibernate, change them with update or set calls, and save through the inherited persister or
 * HibernateApi inside the caller's transaction. Yard, facility and user come from the thread
 * context. Status and stage changes share ordered-transition checks that ignore repeats and refuse
 * backward moves, and every EcEvent path ends in one private registerEcEvent. Solver lookups build
 * a solve context, start a client and wait with a timeout.
 */
package com.talbero.control.business.model;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.api.IArgoBerthModelUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.bento.processor.CheAvailability;
import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.argo.business.bento.processor.CheJobsListRequest;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.EcEventMapper;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.UnitTransferAllowedCheck;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.DischargeMisidentificationResolver;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.api.IWqBerthDetails;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.atoms.TransferTimeHistoryTypeEnum;
import com.talbero.control.business.autotruck.AutoTruckTwinDispatchOrderComponent;
import com.talbero.control.business.rtg.RtgConfigurationUtils;
import com.talbero.control.business.rtg.survey.RtgSurveyWeightsCalculator;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.EciPositionSerializer;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.portal.DefaultWQInterleavingStrategyValuesProvider;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.TransferZoneRedeckingPreference;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.ExpediterUtils;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.external.control.IUnitTransferAllowedValidationHandler;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.external.control.UnitTransferAllowedExtensionContext;
import com.talbero.external.control.UnitTransferAllowedExtensionResponse;
import com.talbero.external.control.dtm.DriveTimeRefinementContext;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChange;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.Tuple;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.AtomizedEnum;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.unit.LengthUnit;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.services.business.ServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.AbstractSection;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.VesselConfig;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.CellSection;
import com.talbero.vessel.business.operation.CellStack;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.ArgoBerthModelUtils;
import com.talbero.yard.business.atoms.LinearOriginEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.atoms.YardProblemTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IIntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.PreferredTpCollector;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.BerthModel;
import com.talbero.yard.business.model.StackBlock;

import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control manager for CHE events and yard work: registers EcEvents for CHEs and work assignments,
 * finds or creates transfer-zone work instructions, and runs the intra-block and rehandle decking
 * solvers.
 * <p>
 * The berth offsets here are in centimetres along the quay's 1d axis. Ship offsets are mapped onto
 * that axis, and from there into the axis the bollards count along.
 * <p>
 * Control-side transfer-point bookkeeping, TZ traffic-regime queries, berth and vessel compass
 * directions and TZ Decking dispatch checks. Transfer-point occupancy is kept as
 * TransferTimeHistory records per bin: OCCUPANCY windows plus ARRIVAL and DEPARTURE records.
 * <p>
 * Control-side answers about work assignments, work instructions and vessel berthing, used to
 * decide transfers, cancellation, door direction and drive feasibility.
 * <p>
 * Control manager entry points. Most methods delegate to helpers or entity classes, and lookups
 * use the thread's yard and user context.
 */
@SuppressWarnings({"rawtypes", "CanBeFinal"})
public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

	private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	private static final String CONFIGERROR_MSG_TEMPLATE = "returning WQ(%s) as unconfigured because %s";


	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isPos1FwdOnVessel(@NotNull LocPosition inVesselPos1, @NotNull LocPosition inVesselPos2) {
		// Both positions must sit in CellStack bins; if either does not, an error is logged and
		// false is returned, so false can also mean unusable input. Otherwise the row index of
		// each stack's parent section decides: pos1 is forward when its section's index is
		// smaller. Example: sections with row indexes 3 and 7 give true, 7 and 3 give false, and
		// equal indexes give false.
		AbstractBin bin1 = inVesselPos1.getPosBin();
		if (bin1 == null || !AbstractBin.isBinInstanceOf(bin1, CellStack.class)) {
			LOGGER.error("isPos1FwdOnVessel() inVesselPos1 pos bin is not useable - " + inVesselPos1);
			return false;
		}

		AbstractBin bin2 = inVesselPos2.getPosBin();
		if (bin2 == null || !AbstractBin.isBinInstanceOf(bin2, CellStack.class)) {
			LOGGER.error("isPos1FwdOnVessel() inVesselPos2 pos bin is not useable - " + inVesselPos2);
			return false;
		}

		// The stack's parent bin is loaded as an AbstractSection by its gkey, because the generic
		// bin does not expose the row index.
		AbstractSection sect1 = (AbstractSection) HibernateApi.getInstance().load(AbstractSection.class, bin1.getAbnParentBin().getAbnGkey());
		AbstractSection sect2 = (AbstractSection) HibernateApi.getInstance().load(AbstractSection.class, bin2.getAbnParentBin().getAbnGkey());
		return (sect1.getAsnRowIndex() < sect2.getAsnRowIndex());
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public void repairItvDispatchOrderForLinkedWis(@NotNull WorkAssignment inWorkAssignment) {
		// Rewrites the ITV dispatch order of every WI on the work assignment. For an automated
		// truck only the first two WIs go to the twin dispatch-order component, and a single WI is
		// left untouched. For other CHEs each WI gets a number derived from its list position and
		// is logged and saved at once.
		List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
		Che itvChe = inWorkAssignment.getWorkassignmentChe();

		if (itvChe != null && itvChe.isAutoTruck()) {
			if (wis.size() > 1) {
				AutoTruckTwinDispatchOrderComponent dispatchOrderComponent =
						new AutoTruckTwinDispatchOrderComponent(wis.get(0), wis.get(1));
				dispatchOrderComponent.updateTwinDispatchOrder();
			}
		} else {
			for (WorkInstruction wi : wis) {
				// The order is lastIndexOf(wi) + size - 1. With two WIs the first gets 1 and the
				// second 2; a lone WI gets 0; three WIs get 2, 3 and 4. Because of lastIndexOf, a
				// WI listed twice takes the number of its later slot.
				Long newOrder = new Long(wis.lastIndexOf(wi) + wis.size() - 1);

				if (LOGGER.isInfoEnabled()) {
					// Both orders are converted to enum values only when info logging is on, since
					// they are used only in the log line.
					JobExecutionOrderEnum newEnumOrder = AbstractJobExecutionOrderEnum.convertFrom(newOrder);
					JobExecutionOrderEnum oldEnumOrder = AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder());

					LOGGER.info("discharge swap: repaired ITV dispatch order for " + wi.describeWi() + " from " + oldEnumOrder + " to " + newEnumOrder);
				}

				wi.updateWiItvDispatchOrder(newOrder);
				// Each WI is saved as soon as its order changes. There is no flush here, so the
				// write reaches the database with the caller's transaction.
				HibernateApi.getInstance().saveOrUpdate(wi);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	@Nullable
	public WorkInstruction findOrCreateWIForCheUnitAssignment(@NotNull final CheUnitAssignment inCheUnitAssignment, @NotNull final Che inChe, final boolean inConsiderTwinDoorDirections) throws BizViolation {
		// Resolves the WI that the CHE should actually be dispatched to for a dispatcher's unit
		// assignment. It checks that the unit yard visit exists, finds or creates the WI matching
		// the destination and flushes it. When a WI in the chain needs transfer-zone decking and
		// the CHE both requires it and is compatible with it, the decker runs and the move chain
		// is walked again. Returns null only when decking produced no transfer WIs; any other
		// missing WI ends in a BizViolation.
		Long uyvGkey = (Long) inCheUnitAssignment.getUyvGkey();
		UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, uyvGkey);
		if (uyv == null) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE, null, inChe.toString(), uyvGkey);
		}

		final WorkInstruction wiMatchedToDest = findOrCreateWiMatchedToCheUnitAssignmentDest(inCheUnitAssignment, inChe.toString());
		WorkInstruction dispatchableWi = wiMatchedToDest;

		// Persist work instruction before TZ decking
		HibernateApi.getInstance().flush();

		// A null result means no WI in the chain needs decking yet, for example an outbound move
		// whose TZ leg is complete, so the destination-matched WI is used as is.
		final WorkInstruction wiForTzDecking = this.getWiInChainThatRequiresTzDecking(wiMatchedToDest);
		if (wiForTzDecking != null) {
			TransferZoneRedeckingPreference redeckPreference = inCheUnitAssignment.getRedeckPreference();

			// Decking is needed only when all three checks pass: the CHE kind needs TZ access for
			// this WI, dispatching to the other CHE does not conflict with TZ decking, and the
			// redecking preference and preferred transfer type call for decking.
			boolean requiresTzDecking = dispatchRequiresTzAccess(inChe, wiForTzDecking);
			requiresTzDecking = requiresTzDecking && !dispatchToOtherCheIncompatibleWithTzDecking(inChe, wiForTzDecking);
			requiresTzDecking = requiresTzDecking && ControlUtils.tzRedeckingPreferenceRequiresDecking(redeckPreference, wiForTzDecking, inCheUnitAssignment.getPreferableTransferType());

			if (requiresTzDecking) {
				LOGGER.debug("Identifying correct WI for [" + inChe + ", " + wiForTzDecking.describeWi() + "]");
				Collection<QueueJob> updatedReservations = this.transferZoneDeck(wiForTzDecking, inChe, inCheUnitAssignment, inConsiderTwinDoorDirections);
				// A null collection from transferZoneDeck means the provider found or created no
				// transfer WIs. The caller gets null rather than an exception, so it can treat the
				// assignment as not dispatchable now.
				if (updatedReservations == null) {
					return null;
				}
			} else {
				// we aren't going to create a tz move, so at least set the lockPosn for shuffle decking.
				TransferZoneDeckerUtils.setTzDeckingLockForLocPosition(wiForTzDecking.getWiToPosition());
				LOGGER.debug("No TZ Decking is required [" + wiMatchedToDest.describeWi() + "]");
			}

			// The chain is walked again from the destination WI because decking may have found or
			// created transfer WIs in between, so the WI suitable for this CHE may now be a
			// different link.
			dispatchableWi = findWorkInstructionDispatchableToChe(wiMatchedToDest, inChe); // de-stale
			// The destination WI is an acceptable fallback only when no decking was attempted.
			// After decking, a null result stays null and ends in the violation below.
			if (!requiresTzDecking && dispatchableWi == null) {
				// Without decking, fall back to the WI matched to the destination
				dispatchableWi = wiMatchedToDest;
			}
		}

		if (dispatchableWi == null) {
			throw BizViolation.create(ControlPropertyKeys.NO_VALID_WI_FOUND_TO_DISPATCH, null, uyv.getUyvUfv(), inChe.toString());
		}

		return dispatchableWi;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	@Nullable
	public WorkInstruction findOrCreateWIForCheUnitAssignment(@NotNull final CheUnitAssignment inCheUnitAssignment, @NotNull final Che inChe) throws BizViolation {
		// Delegates with twin door directions taken into account, which is the default of the
		// three-argument form.
		return findOrCreateWIForCheUnitAssignment(inCheUnitAssignment, inChe, true);

	}

	//-----------------------------------------------------------------------------------------------------------------------
	@NotNull
	WorkInstruction findOrCreateWiMatchedToCheUnitAssignmentDest(@NotNull CheUnitAssignment inCheUnitAssignment, @NotNull String inCheDescr) throws BizViolation {
		// A null destination is rejected up front because both the TZ check and WI creation below
		// read it. The unit yard visit is fetched here without a null check; the public caller has
		// already verified that it exists.
		LocPosition destination = inCheUnitAssignment.getDestination();
		if (destination == null) {
			throw BizViolation.create(ControlPropertyKeys.DISPATCH_VALIDATE__NULL_DESTINATION, null, inCheDescr);
		}

		LOGGER.debug("Attempting to find or create a work instruction with a che unit assignment [" + inCheUnitAssignment.describeUnitAssignment() + "]");

		final UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, inCheUnitAssignment.getUyvGkey());

		WorkInstruction wiMatchedToDest = null;
		// For a transfer-zone destination, the unit's existing next WI is reused when it is a
		// delivery already planned into a TZ block, so a second WI to the TZ is not created.
		if (destination.isTransferZone()) {
			WorkInstruction nextActiveWi = uyv.getNextWorkInstruction();
			if (isDeliveryPlannedToTz(nextActiveWi)) {
				// if the next WI is to the TZ, use it.
				wiMatchedToDest = nextActiveWi;
			}
		}

		// Otherwise find or create a WI to the destination in the dispatch work queue
		if (wiMatchedToDest == null) {
			// The WI goes into the work queue named by the assignment, or into the background
			// queue when none is named, and takes that queue's next free sequence number. The
			// yard-shift target WI gkey from the assignment is passed through.
			WorkQueue wq = findOrCreateWorkQueueForDispatch(inCheUnitAssignment, uyv);
			LOGGER.debug("The work instruction will be added to the work queue " + wq.getWqName());
			wiMatchedToDest = WorkInstruction.findOrCreateWorkInstructionToPosition(uyv, destination, null, wq, wq.getNextSequenceNbrForNewWi(), inCheUnitAssignment.getYardShiftTargetWiGkey(), true);
		}

		return wiMatchedToDest;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	private boolean isDeliveryPlannedToTz(WorkInstruction inNextActiveWi) {
		// A missing next WI gives false. Otherwise the WI must be a Delivery, and its position's
		// bin must be a transfer-zone block according to the yard utilities bean.
		return inNextActiveWi != null
				&& WiMoveKindEnum.Delivery.equals(inNextActiveWi.getWiMoveKind())
				&& ((IArgoYardUtils) Roastery.getBean("argoYardUtils")).isBlockTransferZone(inNextActiveWi.getWiPosition().getPosBin());
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Override
	public WorkInstruction getWiInChainThatRequiresTzDecking(@NotNull final WorkInstruction inWi) {

		// Decides which WI in the unit's chain, if any, should be decked into the transfer zone.
		// For moves that are not ITV-inbound transfers, a previous WI that ends in a TZ takes
		// over. If that previous WI is complete, the outbound TZ leg is done and null is returned;
		// otherwise the previous WI is decked. A vessel discharge still at the apron or back reach
		// and not being carried also gives null.
		if (inWi == null) return null;

		final UnitYardVisit uyv = inWi.getWiUyv();

		WorkInstruction wiToBeTzDecked = inWi;
		if (!TransferZoneDeckerUtils.isItvInboundTransfer(uyv)) {
			WorkInstruction prevWi = inWi.getPreviousWorkInstruction();
			if (prevWi != null) {
				// For a completed previous WI the planned position may no longer hold, so the
				// unit's last known position is checked instead. For an incomplete one the planned
				// position is used.
				LocPosition prevPosition = prevWi.isWiMoveComplete() ? inWi.getWiUfv().getUfvLastKnownPosition() : prevWi.getWiPosition();
				if (prevPosition.isTransferZone()) {
					if (prevWi.isWiMoveComplete()) {
						// Outbound case: the previous WI at the TZ is already complete
						LOGGER.info(inWi.describeWi() + ": Outbound case. None of WIs in chain require decking yet.");
						return null;
					} else {
						wiToBeTzDecked = prevWi;
					}
				}
			}
		}

		// A discharge still at the apron or back reach and not being carried needs no decking yet
		WiMoveKindEnum moveKind = wiToBeTzDecked.getWiMoveKind();
		if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
			LocPosition fromPos = wiToBeTzDecked.getWiFromPosition();
			if (fromPos != null && (fromPos.isApron() || fromPos.isBackReach()) && !wiToBeTzDecked.isBeingCarried()) {
				LOGGER.info(wiToBeTzDecked.describeWi() + ": At Apron not being carried (" + wiToBeTzDecked.getWiMoveStage().getName() + "). So no WIs in chain require decking yet.");
				return null;
			}
		}

		return wiToBeTzDecked;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@NotNull
	private WorkQueue findOrCreateWorkQueueForDispatch(@NotNull CheUnitAssignment inCheUnitAssignment, @NotNull UnitYardVisit inUyv) {
		// When the assignment has no work queue name, the background queue name is used. The queue
		// is looked up or created in the yard of the unit yard visit.
		String wqName = inCheUnitAssignment.getWorkQueueName();
		if (wqName == null) {
			wqName = WorkQueue.getBackgroundWqName();
		}
		return WorkQueue.findOrCreateWorkQueue(inUyv.getUyvYard().getYrdGkey(), wqName);
	}


	//-----------------------------------------------------------------------------------------------------------------------
	private EcEvent createEcEventForDriveInstruction(@NotNull DriveInstruction inDriveInstruction,
			@NotNull String inEceventTypeDescription,
			@Nullable  Date inEventTime,
			@NotNull   WorkAssignment inWorkAssignment,
			@Nullable  String inUnitReference,
			@Nullable  String inTransactionId,
			@Nullable  LocPosition inPosition,
			boolean inIsTwinMove,
			@Nullable String inTrolleyType,
			boolean inSuppressDuplicates) {

		// Builds an EcEvent for a work assignment that has no WIs but does have a drive
		// instruction. No unit id is set. The move kind is set to vessel discharge only when the
		// drive instruction's position is a vessel position. The work queue and point-of-work
		// names come from the drive instruction's queue through its work shift, and stay null when
		// absent.
		Che che = inWorkAssignment.getWorkassignmentChe();
		Long waGkey = inWorkAssignment.getWorkassignmentGkey();
		String waId = inWorkAssignment.getWorkassignmentIdentifier();
		String moveKind = null;
		String wqName = null;
		String powName = null;

		// Tasks starting at a vessel position get the discharge move kind
		LocPosition diPosition = inDriveInstruction.getDiPosition();
		if (diPosition != null && diPosition.isVesselPosition()) {
			moveKind = WiMoveKindEnum.VeslDisch.getName();
		}

		WorkQueue wq = inDriveInstruction.getDiWorkQueue();
		if (wq != null) {
			wqName = wq.getWqName();
			PointOfWork pow = wq.getWqPowViaWorkShift();
			if (pow != null) {
				powName = pow.getPointofworkName();
			}
		}

		return EcEvent.create(inEceventTypeDescription,
				inEventTime,
				che,
				null,
				wqName,
				powName,
				moveKind,
				inIsTwinMove,
				waGkey,
				waId,
				inUnitReference,
				inTransactionId,
				inPosition,
				inTrolleyType,
				inSuppressDuplicates);
	}

	//-----------------------------------------------------------------------------------------------------------------------
	@Nullable
	private Collection<QueueJob> transferZoneDeck(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Che inChe, @NotNull final CheUnitAssignment inCheUnitAssignment, final boolean inConsiderTwinDoorDirections) throws BizViolation {
		// Runs transfer-zone decking for one WI. The first reservation job for the WI supplies the
		// time window and urgency, and the preferred TZ blocks come from the unit's preferred
		// transfer location. The transfer-WI provider is called only when the WI is ready for
		// decking and an anchor bin is found. Returns the reservations the provider updated, an
		// empty collection when decking was skipped, or null when the provider produced no
		// transfer WIs.
		final List<WorkInstruction> wiList = Lists.newArrayList(inWorkInstruction);
		// The lookup is keyed by the WI's primary key, and the key list holds only that WI, so at
		// most its own reservations come back.
		QueueJob queueJob = findQueueJob(inWorkInstruction, Arrays.asList(inWorkInstruction.getPrimaryKey()));

		List<StackBlock> preferredTzBlocksForDecking = findPreferredTzBlocksForWi(inWorkInstruction);
		Collection<QueueJob> updatedReservations = new ArrayList<>();
		if (isWiReadyForTzDecking(inWorkInstruction)) {
			// The anchor bin tells the provider where to search nearby. A rail position without a
			// bin falls back to the railcar visit position bin.
			LocPosition anchorPos = TransferZoneDeckerUtils.getPositionForTzDecking(inWorkInstruction);
			AbstractBin anchorBin = null;
			if (anchorPos != null) {
				anchorBin = anchorPos.getPosBin();
				if (anchorBin == null && anchorPos.isRailPosition()) {
					anchorBin = TransferZoneDeckerUtils.getRailcarVisitPositionBin(anchorPos);
				}
			}

			Serializable anchorBinKey = (anchorBin != null) ? anchorBin.getAbnGkey() : null;

			// For a non-ITV che, decking is done for the che of the first ITV work assignment found
			Che theAhtForDecking = inChe;
			// For a non-ITV CHE, the AHT for decking is the CHE of the first ITV work assignment
			// found on the WIs. With the single-WI list built above, this is the ITV assignment of
			// the given WI, and it stays null when there is none.
			if (!inChe.isItv()) {
				theAhtForDecking = null;
				for (WorkInstruction wi : wiList) {
					WorkAssignment wa = wi.getWiItvWorkAssignment();
					if (wa != null) {
						Che agvForWi = wa.getWorkassignmentChe();
						if (agvForWi != null) {
							theAhtForDecking = agvForWi;
							break;
						}
					}
				}
			}

			// Without an anchor bin no transfer WI is sought, and the still-empty reservation
			// collection is returned, which the caller treats as success.
			if (anchorBin != null) {
				QueueServerClass preferableTransferType = inCheUnitAssignment.getPreferableTransferType();
				List<WorkInstruction> tzWis = new ArrayList<>();
				// Urgency falls back to NON_URGENT and the time window to null when no reservation
				// job was found. The hard TZ preference is false on this path.
				tzWis =findOrCreateRequiredTransferWorkInstruction(wiList,
						queueJob != null ? queueJob.getReservationWindow() : null,
						updatedReservations, anchorBinKey, preferableTransferType,
						preferredTzBlocksForDecking,
						false,
						inCheUnitAssignment.getRedeckPreference(),
						theAhtForDecking,
						queueJob != null ? queueJob.getUrgency() : QueueJob.JobUrgency.NON_URGENT,
						inConsiderTwinDoorDirections);

				if (tzWis == null) {
					LOGGER.debug("Abandoning findOrCreateWIForCheUnitAssignment(), no TZ WIs found/created, " + WorkInstruction.listOfWisAsString(wiList));
					return null;
				}

				// Writes the new or changed transfer WIs to the database before the caller walks
				// the move chain again.
				HibernateApi.getInstance().flush();
			}
		}
		return updatedReservations;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Nullable
	private QueueJob findQueueJob(@NotNull WorkInstruction inWorkInstruction, @NotNull List<Serializable> inWorkInstructionKeys) {
		// Asks the job step manager for transfer-point reservations with SANITY time-window
		// validation and takes the first job for this WI. An empty or missing list gives null. A
		// null first entry is logged as an error and also gives null.
		QueueJob queueJob = null;
		List<QueueJob> reservationJobs = findReservationJobsForWorkInstructions(inWorkInstructionKeys, QueueTimeWindow.ValidationOption.SANITY).get(inWorkInstruction.getPrimaryKey());
		if ((reservationJobs != null) && (!reservationJobs.isEmpty())) {
			QueueJob job = reservationJobs.get(0);
			if (job == null) {
				LOGGER.error("The reservation time windows function returned results, but the first entry in the map is null [" + inWorkInstruction.describeWi() + "]");
			} else {
				queueJob = job;
				LOGGER.debug("Found at least one reservation time window for the work instruction. Using the first time window returned [" +
						inWorkInstruction.describeWi() + ", " + ControlUtils.describeQueueTimeWindow(queueJob.getReservationWindow()));
			}
		} else {
			LOGGER.debug("Found no reservation time windows for " + inWorkInstruction.describeWi());
		}
		return queueJob;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	private List<WorkInstruction> findWorkInstructionsDispatchableToCheKind(@NotNull List<WorkInstruction> inWorkInstructions,
																			final @NotNull CheKindEnum inCheKind,
																			final boolean inBreakAtFirstHit,
																			final boolean inIsAutomatedChe) {
		// Filters the given WIs to those an automated CHE of the given kind could be dispatched
		// to. Completed WIs are skipped. Automated ITV kinds need an ITV-suitable plan; yard crane
		// kinds need the automated flag and an ASC-suitable plan; every other kind never matches.
		// With inBreakAtFirstHit the scan stops after the first match, keeping list order.
		List<WorkInstruction> dispatchableWis = new ArrayList<>();

		for (WorkInstruction wi : inWorkInstructions) {

			if (wi.isWiMoveComplete()) {
				continue;
			}

			if (Che.isAutomatedItv(inCheKind, inIsAutomatedChe)) {
				if (ControlUtils.isItvSuitablePlan(wi)) {
					dispatchableWis.add(wi);
				}
			} else if (Che.isYardCrane(inCheKind)) {
				if (inIsAutomatedChe && ControlUtils.isAscSuitablePlan(wi)) {
					dispatchableWis.add(wi);
				}
			}

			if (inBreakAtFirstHit && (!dispatchableWis.isEmpty())) {
				break;
			}
		}
		return dispatchableWis;
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public List<WorkInstruction> findWorkInstructionsDispatchableToCheKind(
			@NotNull List<WorkInstruction> inWorkInstructions, @NotNull final CheKindEnum inCheKind) {
		// Treats the CHE as automated and returns every match in input order.
		return findWorkInstructionsDispatchableToCheKind(inWorkInstructions, inCheKind, false, true);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public WorkInstruction findWorkInstructionDispatchableToCheKind(
			@NotNull List<WorkInstruction> inWorkInstructions, @NotNull final CheKindEnum inCheKind) {

		// Stops at the first match and returns it, or returns null when nothing in the list fits.
		List<WorkInstruction> results =
				findWorkInstructionsDispatchableToCheKind(inWorkInstructions, inCheKind, true, true);
		return results.isEmpty() ? null : results.get(0);
	}
    // Each mergeWorkQueuesWithRatio call replaces this with a provider built from that call's
    // ratios, so it holds the provider of the most recent merge on this instance.
    private DefaultWQInterleavingStrategyValuesProvider _defaultWQInterleavingStrategyValuesProvider;

    // Characters of the interleaving strategy telling which work queue the next WI set comes from
    private enum InterleavingStrategyEnum {
        /**
         * Only the PRIMARY character is compared during merging. Any other character in the
         * strategy, including 'S', takes the next set from the secondary queue.
         */
        PRIMARY('P'),
        SECONDARY('S');

        private final Character _strategy;

        InterleavingStrategyEnum(Character inStrategy) {
            _strategy = inStrategy;
        }

        public Character getValue() {
            return _strategy;
        }
    }

    /**
     * For automated devices only. Yard cranes and ITVs.
     * For yard cranes, validates that the work instruction is an ASC-suitable plan.
     * For ITVs, validates that the work instruction is an ITV-suitable plan and that the ITV can drive to its position.
     * Otherwise walks the move chain to find another work instruction.
     *
     * @return A dispatchable work instruction. If none is found, returns null
     */
    @Nullable
    protected WorkInstruction findWorkInstructionDispatchableToChe(@Nullable final WorkInstruction inCandidateWorkInstruction, @NotNull final Che inChe) {
        // The rejected WIs' gkeys are recorded and revisiting one returns null, so a chain whose
        // next and previous links point back and forth cannot loop forever.
        WorkInstruction dispatchableWi = inCandidateWorkInstruction;
        final Set<Long> validatedWi = new HashSet<Long>(); //Keep track of the work instructions we already visited
        LocPosition pos = null;
        boolean found = false;
        while (!found && dispatchableWi != null) {
            //Be careful of getting caught in a endless cycle
            if (validatedWi.contains(dispatchableWi.getWiGkey())) {
                return null;
            }
            LOGGER.debug("Evaluating [" + dispatchableWi.describeWi() + ", move stage=" + dispatchableWi.getWiMoveStage() + "] " +
                    "and [" + inChe.getCheShortName() + "]");

            // A completed WI ends the search with null instead of looking further along the chain.
            if(dispatchableWi.isWiMoveComplete()){
                LOGGER.warn(dispatchableWi.describeWi() + " is already "+dispatchableWi.getWiMoveStage().getName()+", no attempt will be made further to iterate through the chain");
                dispatchableWi = null;
                break;
            }
            if (inChe.isItv()) {
                // For an ITV, the position to drive to is the to-position while the unit is being
                // carried, and the from-position otherwise.
                pos = getWiPositionForAhtToDriveTo(dispatchableWi);
                if (pos == null) {
                    LOGGER.warn("Could not determine the destination position an ITV for " + dispatchableWi.describeWi());
                }

                //Validate that the ITV can drive to the position.
                if (ControlUtils.isItvSuitablePlan(dispatchableWi) && (pos == null || !pos.isYardPosition() || ControlUtils.canAgvDriveToThisPos(pos) || pos.isQcPlatformPosition())) {
                    LOGGER.debug("Found a WI dispatchable to the che [" + dispatchableWi.describeWi() + ", " + ControlUtils.describeChe(inChe) + "]");
                    found = true;
                }else{
                    validatedWi.add(dispatchableWi.getWiGkey());
                    StringBuilder message =new StringBuilder(dispatchableWi.describeWi() + " will not be dispatched to " + inChe + (pos!= null ? ", because ["+pos.getPosName()+"]" +" is not a TZ position [is yard position="+pos.isYardPosition()+", is tz="+pos.isTransferZone()+"], an APRON [is Apron="+pos.isApron()+"], or QC platform [is qc platform="+pos.isQcPlatformPosition()+"].":"."));
                    // A rejected WI hands over to its next WI when one exists, and otherwise to
                    // its previous WI. A null previous WI ends the loop, and the method returns
                    // null.
                    WorkInstruction nextWi = dispatchableWi.getNextWorkInstruction();
                    if (nextWi != null) {
                        message.append("Using the next WI in the chain: ").append(nextWi.describeWi());
                        LOGGER.warn(message);
                        dispatchableWi = nextWi;
                    } else {
                        WorkInstruction previousWi = dispatchableWi.getPreviousWorkInstruction();
                        message.append("Using the previous WI in the chain: ").append(previousWi == null ? "NULL" : previousWi.describeWi());
                        LOGGER.warn(message);
                        dispatchableWi = previousWi;
                    }
                }
            } else if (inChe.isAutomatedYardCrane()) {
                // For an automated yard crane, a WI that is neither carried by an automated ITV
                // nor carry/put complete sends the search back to the previous WI. A WI already
                // carried or completed sends it forward to the next WI.
                if (!ControlUtils.isAscSuitablePlan(dispatchableWi)) {

                    if (!dispatchableWi.isBeingCarriedByAutomatedItv() && !dispatchableWi.isCarryOrPutComplete()) {
                        WorkInstruction previousWi = dispatchableWi.getPreviousWorkInstruction();
                        validatedWi.add(dispatchableWi.getWiGkey());
                        LOGGER.warn(dispatchableWi.describeWi() + " will not be dispatched to " + inChe + ", because it is not ASC-suitable." +
                                " Using the previous work instruction in the move chain: " + (previousWi == null ? "null" : previousWi.describeWi()));
                        dispatchableWi = previousWi;
                    } else {
                        //WI is being carried or its carry/put is complete. Try the next WI in the chain
                        WorkInstruction nextWi = dispatchableWi.getNextWorkInstruction();
                        validatedWi.add(dispatchableWi.getWiGkey());
                        LOGGER.warn(dispatchableWi.describeWi() + " will not be dispatched to " + inChe + ", using the next work instruction in the move chain: " + (nextWi == null ? "null" : nextWi.describeWi()));
                        dispatchableWi = nextWi;

                    }

                } else {
                    LOGGER.debug("Found " + dispatchableWi.describeWi() + " dispatchable to " + inChe);
                    found = true;
                }
            } else {
                // Any other CHE kind leaves the loop at once, so the candidate is returned
                // unchecked.
                break;
            }
        }
        return dispatchableWi;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<StackBlock> findPreferredTzBlocksForWi(WorkInstruction inWorkInstruction) {
        // Returns null rather than an empty list in each failure case: a null WI, no preferred
        // transfer location or NONE, no position, no bin, or no stowage block or TZ associations.
        // A non-null result may still be empty when no associated bin is a StackBlock.
        if (inWorkInstruction == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - null WI");
            return null;
        }
        TransferLocationEnum preferredTrLoc = inWorkInstruction.getWiUfv().getUfvPreferredTransferLocation();
        if (preferredTrLoc == null || TransferLocationEnum.NONE.equals(preferredTrLoc)) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Preferred Transfer Location is [" + preferredTrLoc + "]");
            return null;
        }

        // If the wi is being carried or located in the TZ, use its to position (or the next WI position if that is a TZ), else the from position
        LocPosition position = inWorkInstruction.getWiFromPosition();
        // When the unit is moving or already sits in a TZ, the to-position is used instead. If
        // that is itself a TZ, the next WI's position is taken; it may be null, which is caught
        // below.
        if(inWorkInstruction.isBeingCarried()|| isLocatedInTz(inWorkInstruction)){
            position =inWorkInstruction.getWiToPosition();
            if(position.isTransferZone()){
                position=inWorkInstruction.getNextWiPosition();
            }
        }
        if (position == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Position to use for decking is null");
            return null;
        }

        // Move up the chain to find the Stowage Block
        AbstractBin bin = position.getPosBin();
        if (bin == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Position does not have a valid bin");
            return null;
        }
        AbstractBin stowageBin = bin.findAncestorBinAtLevel(2L); //The stowage Block level is at 2
        if (stowageBin == null) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Stowage Block is null");
            return null;
        }
        List<TransferZoneAssociation> tzs;

        // A twin vessel load looks up associations that reference the stowage block, filtered by
        // the preferred transfer location converted to a TZ block association type. Other moves
        // take every TZ association of the stowage block.
        if(isTwinLoad(inWorkInstruction)){
            tzs = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(stowageBin, AgvModelHelper.convertToTZBlockAssociationEnum(preferredTrLoc));
        }else {
             tzs = TransferZoneAssociation.findAllTZAssociationsForStowageBin(stowageBin.getAbnGkey());
        }


        if (tzs == null || tzs.isEmpty()) {
            LOGGER.debug("Unable to determine preferred Tz Blocks for Decking - Stowage Block does not have any TZ Associations");
            return null;
        }

        List<StackBlock> preferredTzs = new ArrayList<StackBlock>();
        for (TransferZoneAssociation tzAssociation : tzs) {
            AbstractBin tzBlockBin = tzAssociation.getTzaTransferZoneBin();
            StackBlock tzBlock = null;
            // Only associations whose TZ bin is a StackBlock are kept, downcast so that callers
            // get the block type directly.
            if (AbstractBin.isBinInstanceOf(tzBlockBin, StackBlock.class)) {
                tzBlock = (StackBlock) HibernateApi.getInstance().downcast(tzBlockBin, StackBlock.class);
                if (tzBlock != null) {
                    preferredTzs.add(tzBlock);
                }
            }
        }
        LOGGER.debug("Found preferred TZ Blocks " + preferredTzs);
        return preferredTzs;
    }

    private boolean isTwinLoad(@NotNull WorkInstruction inWi) {
        // A vessel load counts as a twin load when its twin partner is anything other than NONE.
        return WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind()) && !TwinWithEnum.NONE.equals(inWi.getWiTwinWith());
    }

    /*
    * Interleaves the WIs of the secondary work queue into the primary work queue by the given ratios.
     */
    @Override
    public void mergeWorkQueuesWithRatio(@NotNull WorkQueue inPrimaryWorkQueue, @NotNull WorkQueue inSecondaryWorkQueue,
            @NotNull WorkInstruction inStartingWI, int inFirstRatio, int inSecondRatio, @NotNull MessageCollector inOutMessageCollector) {

        // Both ratios are capped at 12 before use. Smaller values, including zero, pass through
        // unchanged.
        inFirstRatio = resetBargeRatio(inFirstRatio, true);
        inSecondRatio = resetBargeRatio(inSecondRatio, false);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Starting work instruction interleaving with first barge's ratio %s to second barge's ratio %s", inFirstRatio, inSecondRatio));
        }

        // Only planned, not yet dispatched WIs are resequenced. An empty primary or secondary
        // queue appends a failure message and returns without changing anything.
        List<WorkInstruction> primaryBargeWIs = ControlUtils.findPlannedNotDispatchedWIsForWorkQueue(inPrimaryWorkQueue);
        if (primaryBargeWIs.isEmpty()) {
            inOutMessageCollector.appendMessage(BizFailure.create(String.format("No work instructions found in the primary barge's workQueue with WQGkey: %s", inPrimaryWorkQueue.getWqGkey())));
            return;
        }

        List<WorkInstruction> secondaryBargeWIs = ControlUtils.findPlannedNotDispatchedWIsForWorkQueue(inSecondaryWorkQueue);
        if (secondaryBargeWIs.isEmpty()) {
            inOutMessageCollector.appendMessage(BizFailure.create(String.format("No work instructions found in the secondary barge's workQueue with WQGkey: %s", inSecondaryWorkQueue.getWqGkey())));
            return;
        }

        // WIs are grouped into twin sets so that twins are never split. The starting index counts
        // sets, not WIs, and is the position of the set containing the starting WI.
        List<Set<WorkInstruction>> primariesWithTwins = ControlUtils.getListOfWorkInstructionsWithTwinSet(primaryBargeWIs);
        Optional<Set<WorkInstruction>> foundWISet = Iterables.tryFind(primariesWithTwins, new Predicate<Set<WorkInstruction>>() {
            @Override
            public boolean apply(Set<WorkInstruction> inWorkInstructions) {
                return inWorkInstructions.contains(inStartingWI);
            }
        });

        int startingIndex = -1;
        if(foundWISet.isPresent()){
            startingIndex = primariesWithTwins.indexOf(foundWISet.get());
        }

        if (startingIndex < 0) {
            inOutMessageCollector.appendMessage(BizFailure.create(String.format("Starting work instruction with WI-Gkey: %s is not found in the primary barge's workQueue ", inStartingWI.getWiGkey())));
            return;
        }


        Iterator<Set<WorkInstruction>> primaryIterator = primariesWithTwins.iterator();
        LOGGER.info(String.format("Starting WI index: %s  and starting WI Sequence: %s",inStartingWI.toString(),inStartingWI.getWiSequence()));

        List<WorkInstruction> mixedWorkInstructions = new ArrayList<WorkInstruction>(primaryBargeWIs.size() + secondaryBargeWIs.size());

        // Sets before the starting one are copied into the result list as they are, without new
        // sequence numbers or saves, so later sequence numbers continue from the last of them.
        for (int i = 0; (i < startingIndex) && primaryIterator.hasNext(); i++) {
            Set<WorkInstruction> twinSet = primaryIterator.next();
            mixedWorkInstructions.addAll(twinSet);
        }

        // Nothing has been saved at this point, so returning on a blank strategy leaves both
        // queues as they were.
        _defaultWQInterleavingStrategyValuesProvider = new DefaultWQInterleavingStrategyValuesProvider(ContextHelper.getThreadUserContext(), inFirstRatio, inSecondRatio);

        String interleavingStrategy = _defaultWQInterleavingStrategyValuesProvider.getResultingInterleavingStrategy();
        if (StringUtils.isBlank(interleavingStrategy)) {
            inOutMessageCollector.appendMessage(BizFailure.create("Default WQ Interleaving Strategy Extension is either not present or not returning value from the algorithm provided in your groovy extension"));
            return;
        }

        int encodeTimes = (primaryBargeWIs.size() + secondaryBargeWIs.size()- startingIndex+1)/(inFirstRatio+inSecondRatio);
        LOGGER.info(String.format("Interleaving Strategy: %s  to be used to encode %s times for total of %s containers", interleavingStrategy, encodeTimes, encodeTimes*(inFirstRatio+inSecondRatio)));


        char[] strategies = interleavingStrategy.toCharArray();
        List<Set<WorkInstruction>> secondariesWithTwins = ControlUtils.getListOfWorkInstructionsWithTwinSet(secondaryBargeWIs);
        Iterator<Set<WorkInstruction>> secondaryIterator = secondariesWithTwins.iterator();

        //Interleave the WI sets per the strategy while both work queues have WIs left
        while (primaryIterator.hasNext() && secondaryIterator.hasNext()){
            for (char strategy : strategies) {

                if (primaryIterator.hasNext() && secondaryIterator.hasNext()) {
                    boolean isPrimaryEncode = (strategy == InterleavingStrategyEnum.PRIMARY.getValue());
                    Set<WorkInstruction> currentWISet = isPrimaryEncode ? primaryIterator.next() : secondaryIterator.next();
                    updateAndAddWorkInstruction(mixedWorkInstructions, currentWISet, inPrimaryWorkQueue, isPrimaryEncode);
                }
                else{
                    break;
                }
            }
        }

        //Append the remaining primary WIs
        while (primaryIterator.hasNext()) {
            updateAndAddWorkInstruction(mixedWorkInstructions, primaryIterator.next(), inPrimaryWorkQueue, true);
        }
        //Append the remaining secondary WIs
        while (secondaryIterator.hasNext()) {
            updateAndAddWorkInstruction(mixedWorkInstructions, secondaryIterator.next(), inPrimaryWorkQueue, false);
        }

        // Flushes the resequenced and moved WIs once at the end rather than after each set.
        HibernateApi.getInstance().flush();

    }

    /**
     * Assigns new sequence numbers to a set of work instructions, moves them to the primary work queue if needed
     * and appends them to the given list.
     */
    private void updateAndAddWorkInstruction(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull Set<WorkInstruction> inWorkInstructionSet,
            @NotNull WorkQueue inPrimaryWorkQueue, boolean inIsWIFromPrimaryWQ) {

        // Sequence numbers continue from the last WI already in the list, or start at 1 when the
        // list is empty. Within a twin set the running number grows by the set index. So a pair
        // after sequence 40 gets 41 and 42, and a pair added to an empty list gets 1 and 2.
        FieldChanges wiChanges = new FieldChanges();
        //Start the Sequence from last item or from beginning.
        long newSequenceNo = inWorkInstructions.isEmpty() ? 1 : (inWorkInstructions.get(inWorkInstructions.size() - 1).getWiSequence() + 1);

        int twinIndex =0;
        for(WorkInstruction workInstruction : inWorkInstructionSet) {
            newSequenceNo+=twinIndex;

            FieldChange sequenceNoUpdate = new FieldChange(MovesField.WI_SEQUENCE, workInstruction.getWiSequence(), newSequenceNo);
            wiChanges.setFieldChange(sequenceNoUpdate);
            workInstruction.setFieldValue(MovesField.WI_SEQUENCE, newSequenceNo);

            // Only the secondary WQ WIs need to be moved to the primary WQ
            if (!inIsWIFromPrimaryWQ) {
                // Only WIs from the secondary queue change queue. Both the pkey and the work queue
                // reference are set and recorded with their old values, which splitWorkQueue later
                // reads back from the unit property update event to revert them.
                FieldChange wiWorkQueuePKeyUpdate = new FieldChange(MovesField.WI_WQ_PKEY, workInstruction.getWiWqPkey(), inPrimaryWorkQueue.getWqPkey());
                FieldChange wiWorkQueueChange = new FieldChange(MovesField.WI_WORK_QUEUE, workInstruction.getWiWorkQueue(), inPrimaryWorkQueue);
                wiChanges.setFieldChange(wiWorkQueuePKeyUpdate);
                wiChanges.setFieldChange(wiWorkQueueChange);
                workInstruction.setFieldValue(MovesField.WI_WQ_PKEY, inPrimaryWorkQueue.getWqPkey());
                workInstruction.setFieldValue(MovesField.WI_WORK_QUEUE, inPrimaryWorkQueue);
            }
            // The event is recorded before the save, using the field changes gathered so far.
            recordWorkInstructionFieldChanges(workInstruction, wiChanges);
            inWorkInstructions.add(workInstruction);
            twinIndex++;
            HibernateApi.getInstance().save(workInstruction);
        }
    }

    /**
     * Logs the field changes for the given work instruction by recording a UNIT_PROPERTY_UPDATE event.
     */
    private void recordWorkInstructionFieldChanges(@NotNull WorkInstruction inWorkInstruction, @NotNull FieldChanges inWiChanges) {
        // Records the WI's sequence and queue changes as a UNIT_PROPERTY_UPDATE event on the
        // active unit holding the WI's container in the thread's complex. A missing container or
        // unit skips the event with only a trace log. A BizViolation from recording is logged, not
        // rethrown, so interleaving goes on either way.
        Container container = inWorkInstruction.getContainer();
        if(container == null) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Couldn't find container for the work instruction %s", inWorkInstruction.toString()));
            }
            return;
        }
        UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
        Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), container);
        if(unit == null) {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Couldn't find unit for the work instruction %s", inWorkInstruction.toString()));
            }
            return;
        }
        ServicesManager sm = (ServicesManager)Roastery.getBean("servicesManager");
        try {
            sm.recordEvent(EventEnum.UNIT_PROPERTY_UPDATE, "Interleaving work instructions event", null, null, unit, inWiChanges, ArgoUtils.timeNow(), inWorkInstruction);
        } catch(BizViolation inBizViolation) {
            LOGGER.error(String.format("Error recording a unit property update for Unit %s", unit.toString()), inBizViolation);
        }
    }

    /**
     * Role of a CHE in the move history of a work instruction.
     * Selects which MVHS index and id pair setHistoryChe writes.
     */
    private enum CheMoveRoleTypeEnum {FETCH, CARRY, PUT};

	/**
	 * This function reverts the work queue for mutually interleaved jobs.
	 * 1. Get the list of WIs based on the WQKey of the primary job
	 * 2. For each WI, get the relevant UPU events
	 * 3. For each change, go back to the value it had before the change
	 * 4. Revert the changes made to both fields in one shot
	 */
	 @Override
	 public void splitWorkQueue(@NotNull MessageCollector inOutMessageCollector, @NotNull WorkQueue inPrimaryBargeWorkQueue, @NotNull WorkInstruction inStartingWI) {

	 	//Get the WorkInstruction List in order of sequence in that workQueue
		List<WorkInstruction> primaryBargeWIs = ControlUtils.findPlannedNotDispatchedWIsForWorkQueue(inPrimaryBargeWorkQueue);

		// An empty queue appends a failure and returns. Unlike merging, the start index here
		// counts single WIs, not twin sets.
		if (primaryBargeWIs.isEmpty()) {
			inOutMessageCollector.appendMessage(BizFailure.create("No work instructions found in the primary barge's workQueue with WQGkey: " + inPrimaryBargeWorkQueue.getWqGkey()));
			return;
		}
		//Find the index for the given starting WI
		int startingIndex = primaryBargeWIs.indexOf(inStartingWI);
		if (startingIndex < 0) {
			inOutMessageCollector.appendMessage(BizFailure.create
					(String.format("Starting work instruction with WI-GKey: %s is not found in the primary barge's workQueue ", inStartingWI.getWiGkey())));
			return;
		}
		//Set the unit finder
		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");

		//Process each work instruction from the starting index till the end
		int revertedWICounter = 0;
		// Every WI from the starting one to the end of the queue is examined. WIs without a
		// container, without an effective work shift now, without an active unit, or without any
		// property update event are skipped silently.
		for (int i = startingIndex; i < primaryBargeWIs.size(); i++) {
			WorkInstruction wi = primaryBargeWIs.get(i);
			Container container = wi.getContainer();
			if (container != null) {

				//Get the current workshift
				WorkShift currentWorkShift = inPrimaryBargeWorkQueue.getEffectiveWorkShift(ArgoUtils.timeNow());
				if (currentWorkShift != null) {
					//Get the unit for container
					Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), container);
					if (unit != null) {
						//Get the recently made changes in last UPU
						List<Event> eventList = ControlUtils.getUnitPropertyUpdateEventsForUnit(unit);
						if (!eventList.isEmpty()) {
							// Sorting newest first makes the unit's latest property update event
							// the one whose changes are reverted.
							Collections.sort(eventList, new Comparator<Event>() {
								@Override
								public int compare(@NotNull Event inEvent1, @NotNull Event inEvent2) {
									return inEvent2.getEventTime().compareTo(inEvent1.getEventTime());
								}
							});
							// Changes older than the start of the queue's current work shift are
							// not reverted, so only interleaving done in this shift is undone.
							Event recentUnitPropertyUpdateEvent = eventList.get(0);
							// Process this change only if it was made during the current WorkShift or later
							if (recentUnitPropertyUpdateEvent.getEventTime().before(currentWorkShift.getWorkshiftStartTime())) {
								if (LOGGER.isTraceEnabled()) {
									LOGGER.trace(String.format("Skipping changes as the latest event date %s is before the current Work Shift > %s < 's starting time %s",
											recentUnitPropertyUpdateEvent.getEventTime(), currentWorkShift.toString(), currentWorkShift.getWorkshiftStartTime()));
								}
							} else {
								Set eventFields = recentUnitPropertyUpdateEvent.getFieldChanges();
								// Check the changes made. If it involves WI_SEQUENCE, revert it
								// If it involves the WQ PKey, revert it to the previous WorkQueue
								for (Object change : eventFields) {
									if (!(change instanceof EventFieldChange)) {
										LOGGER.error("Recent change is not type of event field change");
										continue;
									}
									String changedMetafieldId = ((EventFieldChange) change).getMetafieldId();
									String previousValue = ((EventFieldChange) change).getPrevVal();
									// Changes without a previous value cannot be undone and are
									// skipped.
									if (previousValue == null) {
										continue;
									}
									// The sequence number is reset from the stored previous value
									// as text, which is the form in which the event keeps it.
									if (MovesField.WI_SEQUENCE.getFieldId().equals(changedMetafieldId)) {
										wi.setFieldValue(MovesField.WI_SEQUENCE, previousValue);
										HibernateApi.getInstance().save(wi);
									}
									if (MovesField.WI_WQ_PKEY.getFieldId().equals(changedMetafieldId)) {
										// The previous queue is found by a pkey parsed from the
										// stored text. If that queue no longer exists, a severe
										// message is added and the method returns at once, before
										// the final flush. WIs already reverted in this call stay
										// changed in the session.
										WorkQueue previousWQ = getControlFinder().findWorkQueueByGkeyOrPkey(null, Long.parseLong(previousValue));
										if (previousWQ == null) {
											inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.FAILED_TO_REVERT_INTERLEAVED_WQ, null, new Object[]{inPrimaryBargeWorkQueue.getWqName(), previousValue});
											LOGGER.error(String.format("Failed to revert as previous WorkQueue with WQ-PKey: %s is not found", previousValue));
											return;
										}
										if (LOGGER.isTraceEnabled()) {
											LOGGER.trace(String.format("Reverting the WorkQueue for > %s <  from %s to %s", wi.toString(), inPrimaryBargeWorkQueue.toString(), previousWQ.toString()));
										}
										wi.setFieldValue(MovesField.WI_WQ_PKEY, previousValue);
										wi.setFieldValue(MovesField.WI_WORK_QUEUE, previousWQ);
										HibernateApi.getInstance().save(wi);
									}
								}
								// Counts each WI whose latest event fell in the current shift,
								// whether or not any of its field changes matched.
								revertedWICounter++;
							}
						}
					}
				}
			}
		}
		HibernateApi.getInstance().flush();
		if(revertedWICounter > 0 && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Reverted total of %s work instructions to their original WQ", revertedWICounter));
		}
	}


	@SuppressWarnings({"UnusedDeclaration"})
	private static int resetBargeRatio(int inRatio, boolean inIsPrimaryBarge) {
		// Caps a barge ratio at 12, so 15 becomes 12 and 7 stays 7. The flag only picks the word
		// used in the debug log.
		if (inRatio > 12) {
			String logMessage = inIsPrimaryBarge ? "First" : "Second";
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s barge's ratio %s is greater than 12. Resetting it to 12", logMessage, inRatio));
			}
			return 12;
		}
		return inRatio;
	}


	/**
	 * True if the WI pick location is also a transfer zone.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	private static boolean isLocatedInTz(WorkInstruction inWorkInstruction) {
    	// The WI's from-position must be a TZ position and must be the same position as the unit's
    	// last known position.
    	LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
        return fromPosition.isTransferZone() &&
            fromPosition.isSamePosition(inWorkInstruction.getWiUfv().getUfvLastKnownPosition());
    }

    @Override
    public DriveInstruction findOrCreateDriveInstructionFor(@NotNull Che inChe, @NotNull LocPosition inPosition, @NotNull
        DriveInstructionTypeEnum inType) {
        // Delegates to the drive instruction entity for the CHE, position and type.
        return DriveInstruction.findOrCreateDriveInstructionToPosition(
            inChe, inPosition, inType);
    }

    @Override
    public void advanceCheJobStepState(
            @NotNull Che inChe,
            @Nullable CheJobStepStateEnum inExpectedCurStep,
            @NotNull CheJobStepStateEnum inNewStep) throws BizViolation {

        // A null expected step becomes an empty list, which the list form treats as no constraint.
        List<CheJobStepStateEnum> expectedCurStepList = new ArrayList<>();
        if (inExpectedCurStep != null) {
            expectedCurStepList.add(inExpectedCurStep);
        }
        advanceCheJobStepState(inChe, expectedCurStepList, inNewStep);
    }

    @Override
    public void advanceCheJobStepState(
            @NotNull Che inChe,
            @NotNull List<CheJobStepStateEnum> inExpectedCurStepList,
            @NotNull CheJobStepStateEnum inNewStep) throws BizViolation {

        // Moving to the step the CHE is already in is a no-op. If expected steps are given and the
        // current step is not among them, the change is allowed only when the current step equals
        // or comes before at least one expected step. Otherwise an error is logged and the method
        // returns without throwing.
        if (inChe.getCheJobStepStateEnum() == inNewStep) {
            LOGGER.debug("advanceCheJobStepState() ignored attempt to change to " + inNewStep.getName() + " which was already current for " + inChe);
            return;
        }

        if (!inExpectedCurStepList.isEmpty() && !inExpectedCurStepList.contains(inChe.getCheJobStepStateEnum())) {
            // allow the update if the current step equals or comes before one of the expected steps
            boolean allowUpdate = false;
            for (CheJobStepStateEnum inExpectedCurStep : inExpectedCurStepList) {
                if (ControlUtils.cheJobStepStateEqualsOrComesBefore(inChe.getCheJobStepStateEnum(), inExpectedCurStep)) {
                    // was previous skipping some steps, but still a valid progression
                    LOGGER.debug("advanceCheJobStepState() allowed skipping from " + inChe.getCheJobStepStateEnum().getName()
                            + " to " + inNewStep.getName() + ", " + inChe);
                    allowUpdate = true;
                    break;
                }
            }
            if (!allowUpdate) {
                LOGGER.error("advanceCheJobStepState() did NOT change from " + inChe.getCheJobStepStateEnum().getName()
                        + " to " + inNewStep.getName() + ", only allowed from "
                        + ControlUtils.getCheJobStepStateEnumNames(inExpectedCurStepList) + ", "
                        + ControlUtils.describeChe(inChe));
                return;
            }
        }
        LOGGER.debug("JobStepState " + inChe.getCheJobStepStateEnum().getName() + " >> " + inNewStep.getName() + ", " + inChe);
        // On a change, the job step transition time and the last time are both set to the same
        // current time before the CHE is saved.
        inChe.setCheJobStepStateEnum(inNewStep);
        Date now = ArgoUtils.timeNow();
        inChe.setCheLastJobstepTransition(now);
        inChe.setCheLastTime(now);
        _persister.saveOrUpdateEntity(inChe);
    }

    @Override
    public void advanceDiStatusForWa(
            @NotNull WorkAssignment inWorkAssignment, @Nullable DriveInstructionStatusEnum inExpectedCurStatus, @NotNull DriveInstructionStatusEnum inNewStatus)
            throws BizViolation {
        // A work assignment without a drive instruction is not an error; the method just returns.
        // Otherwise the ordered transition check decides, and the status is saved only when it
        // allows the change.
        DriveInstruction di = DriveInstruction.findBy(inWorkAssignment);
        if (di == null) {
            LOGGER.debug("No DriveInstruction found for " + inWorkAssignment.describeWa());
            return;
        }
        if (isValidTransitionToNewOrderedState(di.getDiStatus(), inExpectedCurStatus, inNewStatus, ControlUtils.describeDi(di), DriveInstructionStatusEnum.getEnumList())) {
            di.setDiStatus(inNewStatus);
            _persister.saveOrUpdateEntity(di);
        }
    }

    @Override
    public void rollBackDispatchedWisIfSafe(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis) {
        // An empty list only causes a warning. WIs already being carried, or with carry or put
        // complete, are left alone. Every other WI has its dispatch fields and this CHE's history
        // cleared and is saved.
        if (inWis.isEmpty()) {
            LOGGER.warn("rollBackDispatchedWisIfSafe() invoked with empty WI list");
            return;
        }
        for (WorkInstruction wi : inWis) {
            if (wi.isBeingCarried() || wi.isCarryOrPutComplete()) {
                LOGGER.info("rollBackDispatchedWisIfSafe() skipping " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
            } else {
                // Only an automated yard crane WI at CARRY_READY moves back to PLANNED. Other
                // stages keep their move stage, though their dispatch fields are still cleared.
                if (inChe.isAutomatedYardCrane() && wi.getWiMoveStage() == WiMoveStageEnum.CARRY_READY) {
                    // automated yard crane WI that reached CARRY_READY goes back to Planned
                    LOGGER.info("Rolling back MoveStage " + wi.getWiMoveStage().getName() + " >> " + WiMoveStageEnum.PLANNED.getName() + ", " + wi.describeWi());
                    wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
                } else {
                    LOGGER.info("Not rolling back " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                }
                ControlUtils.clearWiDispatchFields(inChe, wi);
                ControlUtils.clearCheOffWiHistory(inChe, wi);
                _persister.saveOrUpdateEntity(wi);
            }
        }
    }

    @Override
    public void systemBypassWis(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis) {
        // A WI bypassed by the user (BYPASS) keeps that state. Every other WI, including one
        // already at SYSTEM_BYPASS, is set to SYSTEM_BYPASS and saved.
        for (WorkInstruction wi : inWis) {
            if (wi.getWiSuspendState() == WiSuspendStateEnum.BYPASS) {
                LOGGER.info("Not Marking SystemBypassed (already bypassed) " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
            } else {
                LOGGER.info("Marking SystemBypassed " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
                _persister.saveOrUpdateEntity(wi);
            }
        }
    }

    @Override
    public void systemBypassIncompleteWis(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis) {
        // Works like systemBypassWis, except that WIs whose move stage does not allow a system
        // bypass for this CHE are skipped first.
        for (WorkInstruction wi : inWis) {
            if (!allowSystemBypassBasedOnWiMoveStage(inChe, wi)) {
                LOGGER.info("Not marking System-Bypassed " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                continue;
            }
            if (wi.getWiSuspendState() == WiSuspendStateEnum.BYPASS) {
                LOGGER.info("Not marking System-Bypassed (already user-bypassed) " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
            } else {
                LOGGER.info("Marking System-Bypassed " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
                _persister.saveOrUpdateEntity(wi);
            }
        }
    }

    // Completed WIs never qualify. For a vessel discharge, a straddle carrier (SC) qualifies only
    // past PLANNED and FETCH_UNDERWAY, and an ITV only while carrying the unit. Every other CHE
    // kind and move kind qualifies.
    private boolean allowSystemBypassBasedOnWiMoveStage(Che inChe, WorkInstruction inWi) {
        if (inWi.isWiMoveComplete()) {
            return false;
        } else {
            if (inWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
                if (CheKindEnum.SC.equals(inChe.getCheKindEnum())) {
                    return inWi.getWiMoveStage() != WiMoveStageEnum.PLANNED && inWi.getWiMoveStage() != WiMoveStageEnum.FETCH_UNDERWAY;
                } else if (inChe.isItv()) {
                    return inWi.isBeingCarried();
                }
            }
            return true;
        }
    }

    @Override
    public void setSingleCarryTwinLiftFlags(@NotNull List<WorkInstruction> inWis) {
        // Each WI is marked as not a twin carry but still a twin put, then saved. No check is made
        // that the WIs are twins.
        for (WorkInstruction wi : inWis) {
            LOGGER.info("Change twin flags for Carry WI to Twin Put only: " + wi.describeWi());
            wi.updateWiTwinIntendedCarry(false);
            wi.updateWiTwinIntendedPut(true);
            _persister.saveOrUpdateEntity(wi);
        }
    }

    @Override
    public void deTwinWis(@NotNull List<WorkInstruction> inWis) throws BizViolation {
        // Delegates to the unit manager bean, which may throw a BizViolation.
        getUnitManager().deTwinWis(inWis);
    }

    @Override
    public void advanceWiMoveStageForWa(
            @NotNull WorkAssignment inWorkAssignment,
            @Nullable WiMoveStageEnum inExpectedCurMoveStage, @NotNull WiMoveStageEnum inNewMoveStage) {
        // Each WI of the assignment is checked and advanced on its own, so some may move and
        // others not. A single flush follows.
        for (WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
            advanceWiMoveStage(wi, inExpectedCurMoveStage, inNewMoveStage);
        }
        _hibernateApi.flush();
    }

    @Override
    public void advanceWiMoveStage(
            @NotNull WorkInstruction inWorkInstruction,
            @Nullable WiMoveStageEnum inExpectedCurMoveStage, @NotNull WiMoveStageEnum inNewMoveStage) {
        // The WI's move stage changes and is saved only when the ordered transition check allows
        // it.
        if (isValidTransitionToNewOrderedState(inWorkInstruction.getWiMoveStage(), inExpectedCurMoveStage, inNewMoveStage,
                inWorkInstruction.describeWi(), WiMoveStageEnum.getEnumList())) {
            inWorkInstruction.updateWiMoveStage(inNewMoveStage);
            _persister.saveOrUpdateEntity(inWorkInstruction);
        }
    }

    /**
     * Based on the WorkAssignment Che, sets the history fetch/carry/put CHEs of the assignment's WIs on lift.
     * An automated yard crane becomes the put CHE (and fetch/carry CHE where not yet set);
     * a QC becomes the fetch CHE for discharges and the put CHE for loads.
     */
    @Override
    public void updateHistoryChesForLift(@NotNull WorkAssignment inWorkAssignment) {
        // If the assignment has no CHE, nothing is recorded. CHE kinds other than an automated
        // yard crane or a QC, and QC moves other than vessel discharge or load, leave the history
        // unchanged.
        Che che = inWorkAssignment.getWorkassignmentChe();
        if (che == null) {
            return;
        }

        CheKindEnum cheKind = che.getCheKindEnum();
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        for (WorkInstruction wi : wis) {
            if (che.isAutomatedYardCrane()) {
                // Fetch and carry are filled only when empty, so a value already recorded by
                // another CHE is kept. The put CHE is always overwritten.
                if (wi.getMvhsFetchCheId() == null) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.FETCH);
                }
                if (wi.getMvhsCarryCheId() == null) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.CARRY);
                }
                setHistoryChe(wi, che, CheMoveRoleTypeEnum.PUT);
            } else if (cheKind == CheKindEnum.QC) {
                if (wi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.FETCH);
                } else if (wi.getWiMoveKind() == WiMoveKindEnum.VeslLoad) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.PUT);
                }
            }
        }
    }

    // Change the history carry che to this reported carry che.
    @Override
    public void updateHistoryChesForCarry(@NotNull WorkAssignment inWorkAssignment) {
        // If the assignment has no CHE, there is nothing to record. A different carry CHE already
        // on a WI is logged as an error but still overwritten.
        Che che = inWorkAssignment.getWorkassignmentChe();
        if (che == null) {
            return;
        }

        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        for (WorkInstruction wi : wis) {
            if (wi.getMvhsCarryChe() != null && !che.equals(wi.getMvhsCarryChe())) {
                // this is unexpected, alert
                LOGGER.error(wi.describeWi() + " is being carried by " + wi.getMvhsCarryChe() + " but updating history carry che to " + che);
            }
            updateHistoryChesForCarry(wi, che);
        }
    }


    @Override
    public void updateHistoryChesForCarry(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inCarryChe) {

        // Stores in the WI the FETCH, CARRY and PUT CHEs, based on the move purpose of its ITV WA.
        if (!inCarryChe.isItv()) {
            // Only ITVs are recorded here; other CHE kinds trigger a warning and are ignored.
            LOGGER.warn("Not updating move history for " + inCarryChe + " with " + inCarryChe.getCheKindEnum());
            return;
        }
        setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.CARRY);

        // The point-of-work CHE is found through the WI's work queue and work shift, and is used
        // as the fetch or put CHE for vessel and rail moves. It stays null when the point of work
        // has no CHE id.
        PointOfWork pow = inWorkInstruction.getWiWorkQueue().getWqPowViaWorkShift();
        Che powChe = null;
        if (pow != null) {
            Long powCheId = pow.getPointofworkCheId();
            if (powCheId != null) {
                powChe = Che.findChe(powCheId, ContextHelper.getThreadYard());
            }
        }

        WorkAssignment itvWa = inWorkInstruction.getWiItvWorkAssignment();
        if (itvWa == null) {
            LOGGER.debug("No ITV WA on " + inWorkInstruction.describeWi() + " for setting the FETCH/PUT CHE");
        } else if (WaMovePurposeEnum.ITV_RECEIVE.equals(itvWa.getWorkassignmentMovePurposeEnum())) {
            LocPosition fromPos = inWorkInstruction.getWiFromPosition();
            WorkInstruction prevWorkInstruction = inWorkInstruction.getPreviousWorkInstruction();
            if (fromPos.isAsynchronousTp() && prevWorkInstruction != null) {
                //The carry CHE also fetched from the asynchronous transfer point, so it is the FETCH CHE
                setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.FETCH);
            } else if (!inWorkInstruction.isYardMove() && !WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())
                    && !WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
                if (WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind()) || WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
                    //Set POW CHE in place of FETCH CHE
                    if (powChe != null) {
                        setHistoryChe(inWorkInstruction, powChe, CheMoveRoleTypeEnum.FETCH);
                    }
                }
            } else if (prevWorkInstruction != null) {
                //set the previous carry CHE as the FETCH CHE
                Che fetchChe = prevWorkInstruction.getWiChe();
                setHistoryChe(inWorkInstruction, fetchChe, CheMoveRoleTypeEnum.FETCH);
            }

        } else if (WaMovePurposeEnum.ITV_DELIVER.equals(itvWa.getWorkassignmentMovePurposeEnum())) {
            LocPosition toPos = inWorkInstruction.getWiToPosition();
            if (toPos.isAsynchronousTp()) {
                setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.PUT);
            } else if (!inWorkInstruction.isYardMove() && !WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind())
                    && !WiMoveKindEnum.RailDisch.equals(inWorkInstruction.getWiMoveKind())) {
                if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
                    //Set POW CHE in place of PUT CHE
                    if (powChe != null) {
                        setHistoryChe(inWorkInstruction, powChe, CheMoveRoleTypeEnum.PUT);
                    }
                }
            } else {
                //set the next carry CHE as the PUT CHE
                WorkInstruction nextWorkInstruction = inWorkInstruction.getNextWorkInstruction();
                if (nextWorkInstruction != null) {
                    Che putChe = nextWorkInstruction.getWiChe();
                    setHistoryChe(inWorkInstruction, putChe, CheMoveRoleTypeEnum.PUT);
                }
            }
        } else if (WaMovePurposeEnum.ECS_MOVE.equals(itvWa.getWorkassignmentMovePurposeEnum())) {
            if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) || WiMoveKindEnum.RailLoad.equals(inWorkInstruction.getWiMoveKind())) {
                //Set POW CHE in place of PUT CHE
                if (powChe != null) {
                    setHistoryChe(inWorkInstruction, powChe, CheMoveRoleTypeEnum.PUT);
                }
            } else {
                setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.PUT);
            }
        }


        // Flushes so the history written for this WI is in the database before the caller
        // continues.
        HibernateApi.getInstance().flush();
    }

    @Override
    public void updateHistoryChesForCarryOnly(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inCarryChe) {

        // Only ITV and automated straddle carriers are recorded as the CARRY CHE
        if (!inCarryChe.isItv() && !inCarryChe.isAutoStrad()) {
            // ITVs and automated straddle carriers are accepted; any other kind triggers a warning
            // and is skipped.
            LOGGER.warn("Not updating move history for " + inCarryChe + " with " + inCarryChe.getCheKindEnum());
            return;
        }
        setHistoryChe(inWorkInstruction, inCarryChe, CheMoveRoleTypeEnum.CARRY);
    }

    // A null CHE clears the role's index to 0 and clears its id, unless the index is already 0. A
    // non-null CHE writes its id as the index and its short name as the id, but only when the
    // index differs, so an unchanged CHE makes no update call.
    private void setHistoryChe(@NotNull WorkInstruction inWi, Che inChe, CheMoveRoleTypeEnum inCheMoveRole) {
        if (inChe == null) {
            Long zeroValue = 0L;
            if (inCheMoveRole.equals(CheMoveRoleTypeEnum.FETCH)) {
                if (!zeroValue.equals(inWi.getMvhsFetchCheIndex())) {
                    inWi.updateMvhsFetchCheIndex(0L);
                    inWi.updateMvhsFetchCheId("");
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.CARRY)) {
                if (!zeroValue.equals(inWi.getMvhsCarryCheIndex())) {
                    inWi.updateMvhsCarryCheIndex(0L);
                    inWi.updateMvhsCarryCheId("");
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.PUT)) {
                if (!zeroValue.equals(inWi.getMvhsPutCheIndex())) {
                    inWi.updateMvhsPutCheIndex(0L);
                    inWi.updateMvhsPutCheId("");
                }
            }
        } else {
            if (inCheMoveRole.equals(CheMoveRoleTypeEnum.FETCH)) {
                if (inWi.getMvhsFetchCheIndex() == null || !inWi.getMvhsFetchCheIndex().equals(inChe.getCheId())) {
                    inWi.updateMvhsFetchCheIndex(inChe.getCheId());
                    inWi.updateMvhsFetchCheId(inChe.getCheShortName());
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.CARRY)) {
                if (inWi.getMvhsCarryCheIndex() == null || !inWi.getMvhsCarryCheIndex().equals(inChe.getCheId())) {
                    inWi.updateMvhsCarryCheIndex(inChe.getCheId());
                    inWi.updateMvhsCarryCheId(inChe.getCheShortName());
                }
            } else if (inCheMoveRole.equals(CheMoveRoleTypeEnum.PUT)) {
                if (inWi.getMvhsPutCheIndex() == null || !inWi.getMvhsPutCheIndex().equals(inChe.getCheId())) {
                    inWi.updateMvhsPutCheIndex(inChe.getCheId());
                    inWi.updateMvhsPutCheId(inChe.getCheShortName());
                }
            }
        }
    }

    // Resets the decking restriction, yard stowage type and preferred transfer locations of the WI and its UFV.
    @Override
    public void resetPrefTransferFields(@NotNull WorkInstruction inWorkInstruction) {
        // The values are set on the WI and its facility visit but not saved here; the caller's
        // transaction persists them.
        inWorkInstruction.setFieldValue(MovesField.WI_DECKING_RESTRICT, DeckingRestrictionEnum.NONE);
        inWorkInstruction.setFieldValue(MovesField.WI_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.NONE);
        UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
        ufv.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.EITHER);
        ufv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, TransferLocationEnum.NONE);
    }

    @Override
    public void updateWiMoveHistoryTimeField(@NotNull WorkAssignment inWorkAssignment, @NotNull MetafieldId inMetafieldId, @Nullable Date inNewTime) {
        // Uses the WIs of the work assignment or of its CHE. The assignment's move purpose is
        // passed on so that fetch and put times can be backfilled from neighbouring WIs.
        List<WorkInstruction> wiList = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
        if (wiList.isEmpty()) {
            LOGGER.debug("update " + inMetafieldId + ": no WIs for " + inWorkAssignment.describeWa());
        } else {
            this.updateWiMoveHistoryTimeField(wiList, inMetafieldId, inWorkAssignment.getWorkassignmentMovePurposeEnum(), inNewTime);
        }
    }

    @Override
    public void updateWiMoveHistoryTimeField(@NotNull List<WorkInstruction> inWorkInstructionList, @NotNull MetafieldId inMetafieldId, @NotNull WaMovePurposeEnum inMovePurposeEnum, @Nullable Date inNewTime) {
        // Only the listed move-history time fields are handled; any other metafield id is ignored
        // without a message. Nothing is saved explicitly here.
        for (WorkInstruction wi : inWorkInstructionList) {
            LOGGER.trace("setting " + inMetafieldId.getFieldId() + " of " + wi.describeWi() + " to " + inNewTime);
            if (MovesField.MVHS_TIME_CARRY_CHE_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryCheDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryCheFetchReady(inNewTime);
            } else if (MovesField.MVHS_TIME_CARRY_CHE_PUT_READY.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryChePutReady(inNewTime);
            } else if (MovesField.MVHS_TIME_CARRY_COMPLETE.equals(inMetafieldId)) {
                wi.updateMvhsTimeCarryComplete(inNewTime);
            } else if (MovesField.MVHS_TIME_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_FETCH_CHE_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeFetchCheDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_FETCH.equals(inMetafieldId)) {
                wi.updateMvhsTimeFetch(inNewTime);
                // For an ITV receive whose fetch-CHE dispatch time is still empty, the previous
                // WI's put-CHE dispatch time is copied in. With no previous WI it stays empty.
                if (WaMovePurposeEnum.ITV_RECEIVE.equals(inMovePurposeEnum) && wi.getMvhsTimeFetchCheDispatch() == null) {
                    //If the FETCH CHE dispatch is null and move purpose is "ITV Receive", populate FETCH CHE dispatch from previous WI PUT CHE dispatch.
                    WorkInstruction prevWi = wi.getPreviousWorkInstruction();
                    if (prevWi != null) {
                        //Checking the null wi, as previous WI can be null
                        wi.updateMvhsTimeFetchCheDispatch(prevWi.getMvhsTimePutCheDispatch());
                    }
                }
            } else if (MovesField.MVHS_TIME_PUT_CHE_DISPATCH.equals(inMetafieldId)) {
                wi.updateMvhsTimePutCheDispatch(inNewTime);
            } else if (MovesField.MVHS_TIME_PUT.equals(inMetafieldId)) {
                wi.updateMvhsTimePut(inNewTime);
                // Mirrors the fetch case: for an ITV deliver with no put-CHE dispatch time, the
                // next WI's fetch-CHE dispatch time is copied when a next WI exists.
                if (WaMovePurposeEnum.ITV_DELIVER.equals(inMovePurposeEnum) && wi.getMvhsTimePutCheDispatch() == null) {
                    WorkInstruction nextWi = wi.getNextWorkInstruction();
                    if (nextWi != null) {
                        //If the PUT CHE dispatch is null and move purpose is "ITV Deliver", populate PUT CHE dispatch from next WI FETCH CHE dispatch.
                        //Checking the null wi, as next WI can be null
                        wi.updateMvhsTimePutCheDispatch(nextWi.getMvhsTimeFetchCheDispatch());
                    }
                }
            } else if (MovesField.MVHS_T_Z_ARRIVAL_TIME.equals(inMetafieldId)) {
                wi.updateMvhsTZArrivalTime(inNewTime);
            } else if (MovesField.MVHS_TIME_DISCHARGE.equals(inMetafieldId)) {
                wi.updateMvhsTimeDischarge(inNewTime);
            }
        }

    }

    @Override
    public void recordWaMoveEvent(@NotNull WorkAssignment inWorkAssignment, @NotNull LocPosition inNewPos) throws BizViolation {
        // The position is checked only when WIs exist; a null position or one without a bin fails
        // with a BizFailure. With no WIs the call only logs a warning.
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        if (wiList != null && !wiList.isEmpty()) {
            if (!isValidLocPositionForYardMove(inNewPos)) {
                String posDiagnosticStr = inNewPos != null ? "invalid position [" + inNewPos.toString() + "]" : "null position";
                String error = "Unable to record move with " + posDiagnosticStr;
                LOGGER.error(error);
                throw BizFailure.create(error);
            }

            for (WorkInstruction wi : wiList) {
                //inNewPos may not have the orientation. In that case we decorate the inNewPos with wi's door direction
                LocPosition newPos = decoratePositionWithOrientationBasedOnWiDoorDirection(inNewPos, wi);
                getUnitManager().recordAutomatedUnitYardMove(wi.getWiUfv(), newPos);
            }
        } else {
            LOGGER.warn("No WIs found in recordWaMoveEvent(), " + inWorkAssignment.describeWa());
        }
    }


    @Override
    public void rollbackWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        // With no expected status, PENDING_REJECTION is still the one accepted starting point. A
        // rejection therefore succeeds from PENDING_REJECTION or from any status that comes before
        // it.
        advanceWorkAssignmentStatus(inWorkAssignment, (WaStatusEnum) null, WaStatusEnum.REJECTED);
    }

    @Override
    public void advanceWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment, @Nullable WaStatusEnum inExpectedCurStatus, @NotNull WaStatusEnum inNewStatus) throws BizViolation {
        // PENDING_REJECTION is added to the expected statuses, so an assignment pending rejection
        // can move on to the new status.
        advanceWorkAssignmentStatus(inWorkAssignment, getValidCurrentWaStatuses(inExpectedCurStatus), inNewStatus);
    }

    @Override
    public void ensureWorkAssignmentStatusAtMost(@NotNull WorkAssignment inWorkAssignment, @Nullable WaStatusEnum inExpectedCurStatus) throws BizViolation {
        // Checks the same expected statuses as the advance form, PENDING_REJECTION included,
        // without changing anything.
        ensureWorkAssignmentStatusAtMost(inWorkAssignment, getValidCurrentWaStatuses(inExpectedCurStatus));
    }

    @Nullable
    @Override
    public LocPosition recordUfvYardMove(@Nullable LocPosition inActualPos, @NotNull UnitFacilityVisit inUfv) throws BizViolation {
        // Without a WI, the given position is used as is and must be valid.
        return recordUfvYardMove(inUfv, inActualPos, null);
    }

    @Override
    public LocPosition recordWaYardMove(@NotNull WorkAssignment inWorkAssignment, @NotNull WiMoveStageEnum inNewWiMoveStage, LocPosition inActualPos) throws BizViolation {
        // Every WI is processed even when one fails; the violations are merged and thrown together
        // at the end. The returned position is that of the last WI processed successfully, or null
        // when there are no WIs.
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        if (wis.isEmpty()) {
            LOGGER.warn
                    ("No WIs found in recordWaYardMove(), " +
                            inWorkAssignment.describeWa());
            return null;
        } else {
            BizViolation bv = null;
            LocPosition finalPos = null;
            for (WorkInstruction wi : wis) {
                try {
                    finalPos = recordWiYardMove(wi, inNewWiMoveStage, inActualPos);
                } catch (BizViolation inViolation) {
                    bv = BizViolation.appendViolations(bv, inViolation);
                }
            }
            if (bv != null) {
                throw bv;
            }
            return finalPos;
        }
    }

    @Override
    public LocPosition recordCntrYardMove(@NotNull Serializable inWaGkey, @NotNull String inCntrId, @NotNull WiMoveStageEnum inNewWiMoveStage, LocPosition inActualCntrPos) throws BizViolation {
        // Finds the WI for the container id within the work assignment. If none is found, an error
        // is logged and null is returned.
        WorkInstruction wi = ControlUtils.findWorkInstructionForWaUnitId(inCntrId, inWaGkey);
        if (wi == null) {
            LOGGER.error(String.format("the work instruction is null for cntrGkey='%s' and waGkey='%s'", inCntrId, inWaGkey));
            return null;
        }
        return recordWiYardMove(wi, inNewWiMoveStage, inActualCntrPos);
    }

    @Override
    public LocPosition recordWiYardMove(@NotNull WorkInstruction inWi, @Nullable WiMoveStageEnum inNewWiMoveStage, LocPosition inActualPos) throws BizViolation {
        // Used when no move is recorded: the ECI position if one is given, else the planned
        // to-position.
        LocPosition posInCaseOfEarlyReturn = inActualPos != null ? inActualPos : inWi.getWiToPosition();  // default
        if (inNewWiMoveStage != null) {
            if (inWi.isCarryOrPutComplete()) {
                // A WI already at CARRY_COMPLETE may still go to PUT_COMPLETE. Any other move of a
                // finished WI is skipped with a warning.
                if (inWi.getWiMoveStage() == WiMoveStageEnum.CARRY_COMPLETE && inNewWiMoveStage == WiMoveStageEnum.PUT_COMPLETE) {
                    // Fall through and repeat the PUT COMPLETE.
                } else {
                    LOGGER.warn("Skipping completion of " + inWi.describeWi() + " as " + inNewWiMoveStage.getName() + ", already " + inWi.getWiMoveStage().getName());
                    return posInCaseOfEarlyReturn;
                }
            }
            // The stage advance expects CARRY_UNDERWAY. Other current stages go through the
            // ordered transition check, which allows forward skips and refuses backward moves.
            advanceWiMoveStage(inWi, WiMoveStageEnum.CARRY_UNDERWAY, inNewWiMoveStage);
        }

        // Checks if the WI following this one is already complete.
        WorkInstruction followingWi = inWi.getNextWorkInstruction();
        // When the following WI is already complete, the unit has gone on past this WI's
        // destination, so it is not moved back there.
        if (followingWi != null && followingWi.isCarryOrPutComplete()) {
            // The unit is not moved to this WI's destination; only log here.
            LOGGER.warn("Not moving cntr to dest. of " + inWi.describeWi() + ", because the next " +
                    followingWi.describeWi() + " is already " + followingWi.getWiMoveStage().getName());
            // In auto-simulation test mode, complete this yard WI as well.
            completeIfMockTestYardWi(inWi, inActualPos);
            return posInCaseOfEarlyReturn;
        }
        return recordUfvYardMove(inWi.getWiUfv(), inActualPos, inWi);
    }

    @NotNull
    private static LocPosition
    decoratePositionWithOrientationBasedOnWiDoorDirection(@NotNull LocPosition inNewPos, @NotNull WorkInstruction inWi) {
        // Only a position with no orientation is rebuilt. The new position copies type, id, gkey,
        // slot and operational id and takes the WI's door direction key. A WI without a door
        // direction leaves the position unchanged and only logs.
        LocPosition posWithOrientation = inNewPos;
        //inNewPos may not have the orientation. In that case we decorate the inNewPos with wi's door direction
        if (posWithOrientation.getPosOrientation() == null || posWithOrientation.getPosOrientation().isEmpty()) {
            if (inWi.getWiDoorDirection() != null) {
                posWithOrientation = LocPosition.createLocPosition(inNewPos.getPosLocType(), inNewPos.getPosLocId(), inNewPos.getPosLocGkey(), inNewPos.getPosSlot(), inWi.getWiDoorDirection().getKey());
                posWithOrientation.updatePosOperationalPosId(inNewPos.getPosOperationalPosId());
            }
            if (posWithOrientation.getPosOrientation() == null || posWithOrientation.getPosOrientation().isEmpty()) {
                LOGGER.debug(String.format("Cannot resolve orientation for position [%s]", posWithOrientation.toString()));
            }
        }

        return posWithOrientation;
    }

    @Override
    public void recordWiYardMoveForIncompletePrevWi(@NotNull WorkInstruction inWi, @NotNull WiMoveStageEnum inNewWiMoveStage) throws BizViolation {

        WorkInstruction prevWi = inWi.getPreviousWorkInstruction();
        if (prevWi != null && !prevWi.isCarryOrPutComplete()) {
            LOGGER.warn("Completing " + prevWi.getWiMoveStage().getName() + " " + prevWi.describeWi() + " which precedes " + inWi.describeWi());
            recordWiYardMove(prevWi, inNewWiMoveStage, null);
        }
    }

    @Nullable
    private static LocPosition recordUfvYardMove(@NotNull UnitFacilityVisit inUfv, LocPosition inActualPos,
                                                 @Nullable WorkInstruction inWi) throws BizViolation {

        // With a WI, the position is chosen by pickPositionForRecordingYardMove, and a test unit's
        // WI may be completed first. Without a WI the given position is used. Either way, a
        // position without a bin fails with a BizFailure.
        LocPosition finalPos;
        if (inWi != null) {
            finalPos = pickPositionForRecordingYardMove(inWi, inActualPos);
            completeIfMockTestYardWi(inWi, finalPos);
        } else {
            finalPos = inActualPos;
        }
        if (!isValidLocPositionForYardMove(finalPos)) {
            String error = "Unable to record move against ECI position [" + finalPos + "] because it is invalid, and we don't have a WI";
            LOGGER.error(error);
            throw BizFailure.create(error);
        }
        String orientation = null;
        /*
          If the position has no orientation, fall back to the WI's door direction.
         */
        if (finalPos.getPosOrientation() != null && !finalPos.getPosOrientation().isEmpty()) {
            orientation = finalPos.getPosOrientation();
        } else if (inWi != null && inWi.getWiDoorDirection() != null) {
            orientation = inWi.getWiDoorDirection().getKey();
        }
        if ((orientation == null || orientation.isEmpty()) && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Cannot resolve orientation for position[%s]", finalPos.toString()));
        }
        // The slot on the carriage is taken only from the reported position, never from the WI's
        // plan.
        String slotOnCarriage = (inActualPos != null && StringUtils.isNotEmpty(inActualPos.getPosSlotOnCarriage()))
                ? inActualPos.getPosSlotOnCarriage() : null;

        // A fresh position is built so the orientation and carriage slot chosen above can be set
        // without changing the caller's position object.
        LocPosition posToUseForYardMove = LocPosition.createLocPosition(finalPos.getPosLocType(), finalPos.getPosLocId(),
                finalPos.getPosLocGkey(), finalPos.getPosSlot(), orientation, slotOnCarriage);
        posToUseForYardMove.updatePosOperationalPosId(finalPos.getPosOperationalPosId());
        // The orientation may be replaced or cleared here, based on the move kind and
        // transfer-zone rules, before the unit manager records the move.
        updatePosOrientationIfNecessary(posToUseForYardMove, inWi, inUfv.getUfvDoorDirection());
        getUnitManager().recordAutomatedUnitYardMove(inUfv, posToUseForYardMove);

        return finalPos;
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe) {
        // These convenience forms of registerEcEvent each fill defaults: no WI, no unit reference,
        // the CHE's last known position, and duplicates not suppressed. All of them end in the
        // private form that resolves work queue, point of work and move kind.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, false);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, boolean inSuppressDuplicates) {
        // The position defaults to the CHE's last known location.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, null, null,
                inChe.getCheLastKnownLocPos(), inSuppressDuplicates);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, @Nullable WorkInstruction inWi) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWi, null);
    }

    @Override
    @NotNull
    public List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitReference) {
        // Registers for the assignment with a unit reference only: no transaction id, position,
        // trolley type or twin flag, and duplicates are not suppressed.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference, null, null, false,null);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, @Nullable WorkInstruction inWi, @Nullable String inUnitReference) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWi, inUnitReference, null, false);
    }

    @Override
    @NotNull
    public EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                   @NotNull Che inChe, @Nullable WorkInstruction inWi, @Nullable String inUnitReference,
                                   @Nullable LocPosition inPosition, boolean inSuppressDuplicates) {
        // The unit id is the WI's primary equipment id; with no WI it stays null.
        String unitIdName = (inWi == null) ? null : inWi.getPrimaryEqId();
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, unitIdName, inWi, inUnitReference, inPosition, false, inSuppressDuplicates);
    }

    @NotNull
    private EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                    @NotNull Che inChe, @Nullable String inUnitId, @Nullable WorkInstruction inWi,
                                    @Nullable String inUnitReference, @Nullable LocPosition inPosition, boolean inIsTwin,
                                    boolean inSuppressDuplicates) {
        // An ITV event is tied to the WI's ITV work assignment; an event for any other CHE is tied
        // to the WI's CHE work assignment.
        WorkAssignment workAssignment = null;
        if (inWi != null) {
            if (inChe.isItv()) {
                workAssignment = inWi.getWiItvWorkAssignment();
            } else {
                workAssignment = inWi.getWiCheWorkAssignment();
            }
        }
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inUnitId, inWi, workAssignment,
                               inUnitReference, null, inPosition, inIsTwin, null, inSuppressDuplicates);
    }

    @NotNull
    private EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                    @NotNull Che inChe, @Nullable String inUnitId, @Nullable WorkInstruction inWi,
                                    @Nullable WorkAssignment inWa, @Nullable String inUnitReference,
                                    @Nullable String inTransactionId, @Nullable LocPosition inPosition, boolean inIsTwinMove,
                                    @Nullable String inTrolleyType, boolean inSuppressDuplicates) {

        // The work queue comes from the WI, and the point of work from that queue's work shift.
        // When either is missing, the CHE's own point of work is used.
        WorkQueue wq = (inWi == null || inWi.getWiWorkQueue() == null) ? null : inWi.getWiWorkQueue();
        String workQueueName = (wq == null) ? null : wq.getWqName();
        PointOfWork pow = (wq == null) ? null : wq.getWqPowViaWorkShift();
        if (pow == null) {
            pow = inChe.getChePointOfWork();
        }
        String powName = (pow == null) ? null : pow.getPointofworkName();
        String wiMoveKind = (inWi == null || inWi.getWiMoveKind() == null) ? null : inWi.getWiMoveKind().getKey();
        Long waGkey = (inWa == null) ? null : inWa.getWorkassignmentGkey();
        String waId = (inWa == null) ? null : inWa.getWorkassignmentIdentifier();

        EcEvent ece = EcEvent.create(inEceventTypeDescription,
                inEventTime,
                inChe,
                inUnitId,
                workQueueName,
                powName,
                wiMoveKind,
                inIsTwinMove,
                waGkey,
                waId,
                inUnitReference,
                inTransactionId,
                inPosition,
                inTrolleyType,
                inSuppressDuplicates);

        // Distances and the estimated move time are copied from the WI after creation, so events
        // without a WI carry none.
        if (inWi != null) {
            ece.setEceventStartDistance(inWi.getMvhsDistToStart());
            ece.setEceventTravelDistance(inWi.getMvhsDistOfCarry());
            ece.setEceventLastEstMoveTime(inWi.getWiEstimatedMoveTime());
        }

        StringBuilder stringBuilder = new StringBuilder("registered " + ece);

        if (inWa != null) {
            stringBuilder.append(" " + inWa.describeWa());
        }
        if (inWi != null) {
            stringBuilder.append(" " + inWi.describeWi());
        }
        if (inUnitReference != null) {
            stringBuilder.append(" UnitRef:" + inUnitReference);
        }
        if (inPosition != null) {
            stringBuilder.append(" LocPos:" + inPosition);
            if (inPosition.getPosOperationalPosId() != null) {
                stringBuilder.append(" OperationalPos:" + inPosition.getPosOperationalPosId());
            }
        }
        if (inIsTwinMove) {
            stringBuilder.append(" Twin");
        }
        LOGGER.debug(stringBuilder.toString());

        return ece;
    }

    @Override
    @NotNull
    public List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                         @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList) {
        // Registers for a list of WIs with no unit reference or position.
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWiList, null, null);
    }

    @Override
    @NotNull
    public List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
                                         @NotNull Che inChe, @NotNull List<WorkInstruction> inWiList,
                                         @Nullable String inUnitReference) {
        return registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWiList, inUnitReference, null);
    }

    private static void updatePosOrientationIfNecessary(@NotNull LocPosition inLocPosition,
                                                        @Nullable WorkInstruction inWi,
                                                        @Nullable DoorDirectionEnum inCurrentDoorDirection) {

        // Adjusts the orientation of the position about to be recorded. Returns early without a
        // WI, without the unit's current door direction, or for move kinds other than vessel
        // discharge, receival, yard move and yard shift. The remaining rules cover intra-block ANY
        // moves, yard moves onto a cantilever transfer point, non-receival moves, and moves out of
        // a transtainer transfer zone.
        if (inWi == null) {
            return;
        }
        if (inCurrentDoorDirection == null) {
            LOGGER.trace("Null door direction on CHE inside updatePosOrientationIfNecessary");
            return;
        }
        //Process only those wi move kinds for which orientation must be calculated
        List<WiMoveKindEnum> expectedWiKind = Arrays.asList(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.Receival, WiMoveKindEnum.YardMove, WiMoveKindEnum.YardShift);
        if (!expectedWiKind.contains(inWi.getWiMoveKind())) {
            LOGGER.trace("Irrelevant movekind " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }

        //If door direction is any and from and to positions are in same block, maintain the current door direction
        if (DoorDirectionEnum.ANY.equals(inWi.getWiDoorDirection()) && inWi.getWiFromPosition().isSameBlock(inLocPosition)) {
            // With door direction ANY and a move that stays in the from-position's block, the
            // unit's current door direction is written as the orientation.
            inLocPosition.setPosOrientation(inCurrentDoorDirection.getName());
            LOGGER.trace("Keeping the door direction " + inCurrentDoorDirection.getName() + " for the intra block move " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }
        // For yard moves onto a cantilever transfer point, recompute the door direction on the ITV
        if (WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind())) {
            // A yard move onto a cantilever transfer point from a position that is not one sets
            // the unit's current door direction from the TZ traffic direction and clears the
            // orientation. It returns whether or not a direction was found.
            boolean isWiFromPositionCltp = inWi.getWiFromPosition().isCantileverTransferPoint();
            boolean isFinalPositionCltp = inLocPosition.isCantileverTransferPoint();
            if (!isWiFromPositionCltp && isFinalPositionCltp) {
                DoorDirectionEnum doorDirection = computeDoorDirectionOnItvIfApplicable(inLocPosition, inCurrentDoorDirection);
                if (doorDirection != null) {
                    inWi.getWiUfv().updateCurrentDoorDir(doorDirection);
                    //Reset orientation
                    inLocPosition.setPosOrientation(null);
                    LOGGER.trace("Computed door direction on che " + doorDirection.getName() + " for the inter block move " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
                }
                return;
            }
        }
        // For moves other than receivals, a specific door direction leaves the position alone. ANY
        // clears the orientation unless the target is a protected yard position.
        if (!WiMoveKindEnum.Receival.equals(inWi.getWiMoveKind())) {
            if (!DoorDirectionEnum.ANY.equals(inWi.getWiDoorDirection())) {
                LOGGER.trace("Door direction is not ANY for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
                return;
            } else if (!inLocPosition.isProtectedYardPosition()) {
                inLocPosition.setPosOrientation(null);
                LOGGER.trace("Keeping the door direction " + inCurrentDoorDirection.getName() + " for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
                return;
            }
        }
        // What remains are receivals and ANY moves into protected yard positions. They get a
        // direction only when the from-position's block is a transtainer transfer zone.
        AbstractBin wiBlockBin = TransferZoneDeckerUtils.getBinLevelBlock(inWi.getWiFromPosition());
        StackBlock tzBlock = StackBlock.downcast(wiBlockBin);
        if (tzBlock == null) {
            LOGGER.debug("Block not found for " + inWi.getWiFromPosition()  + " for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }
        if (!tzBlock.isTranstainerTransferZoneBlock()) {
            LOGGER.debug("Block " + tzBlock + " is not a transtainer TZ for " + inWi.describeWi() + " inside updatePosOrientationIfNecessary");
            return;
        }
        // The door direction for a move from a transtainer TZ to stowage is derived from the TZ
        // block and the current direction. A null result leaves the orientation unchanged.
        DoorDirectionEnum ufvDoorDirection = DoorDirectionUtil.computeDoorDirectionForMoveFromTzToStowage(
                tzBlock, inCurrentDoorDirection);
        // Door direction for moves from a transtainer TZ to stowage
        if (ufvDoorDirection != null) {
            inLocPosition.setPosOrientation(ufvDoorDirection.getName());
        }
    }

    @Nullable
    private static DoorDirectionEnum computeDoorDirectionOnItvIfApplicable(@NotNull LocPosition inTzPosition, @NotNull DoorDirectionEnum inCurrentDoorDirection) {
        // Returns null unless the position's block is a transtainer transfer zone with a known
        // block direction and an ASCENDING or DESCENDING traffic direction. In that case the
        // direction on the ITV comes from the block direction, the traffic direction and the
        // current door direction.
        StackBlock tzBlock = StackBlock.downcast(TransferZoneDeckerUtils.getBinLevelBlock(inTzPosition));
        if (tzBlock == null) {
            LOGGER.trace("Block not found for " + inTzPosition + " inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        if (!tzBlock.isTranstainerTransferZoneBlock()) {
            LOGGER.trace("Block " + tzBlock + " is not a transtainer TZ inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        CompassDirectionEnum tzBlockDoorDirection = tzBlock.getStkblkDirection();
        TrafficDirectionEnum tzTrafficDirection = tzBlock.queryTrafficDirection();
        if(tzBlockDoorDirection == null || tzTrafficDirection == null) {
            LOGGER.trace("Could not determine door direction, returning null for TZ block direction " + tzBlockDoorDirection + ", traffic direction " + tzTrafficDirection + ", " + inCurrentDoorDirection + " inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        if (!(TrafficDirectionEnum.ASCENDING.equals(tzTrafficDirection) || TrafficDirectionEnum.DESCENDING.equals(tzTrafficDirection))) {
            LOGGER.trace("Unsupported traffic direction " + tzTrafficDirection + " for " + tzBlock.getBlockName() + ", returning null inside computeDoorDirectionOnItvIfApplicable");
            return null;
        }
        DoorDirectionEnum doorDir = DoorDirectionUtil.computeDoorDirOnItvBasedOnTzTrafficDir(tzBlockDoorDirection, tzTrafficDirection, inCurrentDoorDirection);
        LOGGER.trace("Door direction on ITV " + doorDir + " inside computeDoorDirectionOnItvIfApplicable");
        return doorDir;
    }

    /**
     * Record work assignment yard move for any incomplete previous WIs
     */
    @Override
    public void recordWaYardMoveForAnyIncompletePrevWis(@NotNull WorkAssignment inWorkAssignment, @NotNull WiMoveStageEnum inNewWiMoveStage) throws BizViolation {

        // Each WI of the assignment completes its own previous WI if that one is not yet carry or
        // put complete.
        for (WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
            recordWiYardMoveForIncompletePrevWi(wi, inNewWiMoveStage);
        }
    }

    /**
     * Plan carry WIs from previous WA, if any.
     */
    @Override
    public void planCarryWisFromPrevWa(@NotNull WorkAssignment inWorkAssignment, @NotNull LocPosition inPlanPos) {

        // For each WI of the assignment, a WI to the plan position is found or created in the same
        // work queue. It is marked CARRY_UNDERWAY, given the ITV id and carry CHE of the original
        // WI, and saved. One flush follows.
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        if (wis.isEmpty()) {
            LOGGER.warn("planCarryWisFromPrevWa found no WIs on " + inWorkAssignment.describeWa());
            return;
        }
        for (WorkInstruction wi : wis) {
            WorkInstruction wiToEc = WorkInstruction.findOrCreateWorkInstructionToPosition(wi.getWiUyv(), inPlanPos, wi.getWiWorkQueue());
            wiToEc.setItvFromItvId(wi.getWiItvId());
            wiToEc.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
            wiToEc.updateMvhsCarryCheId(wi.getMvhsCarryCheId());
            wiToEc.updateMvhsCarryCheIndex(wi.getMvhsCarryCheIndex());
            HibernateApi.getInstance().saveOrUpdate(wiToEc);
            LOGGER.debug("Created " + wiToEc.getWiMoveStage().getName() + " " + wiToEc.describeWi());
        }
        HibernateApi.getInstance().flush();
    }

    /**
     * Completes the yard WI of a test unit unless N4 is configured to complete moves.
     */
    private static void completeIfMockTestYardWi(@NotNull WorkInstruction inWi, @Nullable LocPosition inLocPosition) {
        // Runs only when there is no user context or the setting to complete moves is off, and
        // only for test units. The WI must already be carry or put complete; otherwise a
        // BizFailure is thrown. A reported position of another location type, or a yard position
        // in a block that does not match, leaves the WI incomplete with a warning.
        UserContext uc = ContextHelper.getThreadUserContext();
        if (uc == null || !InventoryConfig.N4_TO_COMPLETE_MOVES.isOn(uc)) {
            UnitFacilityVisit ufv = inWi.getWiUfv();
            if (ufv.getUfvUnit().isUnitTestUnit()) {
                if (!inWi.isCarryOrPutComplete()) {
                    throw BizFailure.create("Expecting to find " + inWi.describeWi() + " carry or put complete, actual " + inWi.getWiMoveStage().getName());
                }
                assert inWi.getWiToPosition() != null;
                LocTypeEnum toPosLocType = inWi.getWiToPosition().getPosLocType();
                if (inLocPosition != null && !inLocPosition.getPosLocType().equals(toPosLocType)) {
                    LOGGER.warn("Not completing yard move " + inWi.describeWi() + " complete position has a different locType than plan position [planLocType=" + toPosLocType + " completeLocType=" + inLocPosition.getPosLocType() + "]");
                    return;
                }
                if (inLocPosition != null && LocTypeEnum.YARD.equals(inLocPosition.getPosLocType())
                        && !matchLocation(inWi.getWiToPosition(), inLocPosition)) {
                    LOGGER.warn("Move is not compelte. Planned and actual locations do not match for " + inWi.describeWi());
                    return;
                }
                LOGGER.info("Completing yard move for TestUnit: " + inWi.describeWi());
                inWi.completeForMockTestUnit();
                HibernateApi.getInstance().saveOrUpdate(inWi);
            }
        }
    }

    private static boolean matchLocation(LocPosition inWiToPosition, LocPosition inCompletePosition) {
        // A planned position without a block matches anything. Different block names never match
        // for a transfer-zone plan. Otherwise different blocks match when both have the same block
        // code characters.
        AbstractBlock plannedblock = BinModelHelper.getBlockFromModelBin(inWiToPosition.getPosBin());
        AbstractBlock actualBlock = BinModelHelper.getBlockFromModelBin(inCompletePosition.getPosBin());
        assert actualBlock != null;
        if (plannedblock == null) {
            return true;
        }
        if (!plannedblock.getBlockName().equals(actualBlock.getBlockName())) {
            if (inWiToPosition.isTransferZone()) {
                return false;
            }
            // Different blocks still match when they share the same block code chars
            String plannedBlockCodeChar = String.valueOf(plannedblock.getField(YardField.AYBLK_CODE_CHARS));
            String actualBlockCodeChar = String.valueOf(actualBlock.getField(YardField.AYBLK_CODE_CHARS));
            return plannedBlockCodeChar.equals(actualBlockCodeChar);
        }
        return true;
    }

	/**
	 * Registers EcEvents for the given CHE and list of work instructions.
	 * 
	 * @param inEceventTypeDescription - Description of EcEventType - CHE Action by which EcEventTypeId is derived using EcEventMapper
	 * @param inEventTime - Time of the Transaction
	 * @param inChe - Che for which the events are registered
	 * @param inWiList - Wis for which this transaction was performed (may be empty)
	 * @param inUnitReference - transaction dependent reference value
	 * @param inPosition - position of the transaction
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
						@Nullable Date inEventTime,
		    			@NotNull Che inChe,
		    			@NotNull List<WorkInstruction> inWiList,
		    			@Nullable String inUnitReference,
						@Nullable LocPosition inPosition){
		// Zero or one WI gives one event, with that WI or with none. For an ITV or a twin-capable
		// automated yard crane, several WIs give a single event keyed on the first WI, with unit
		// ids joined by commas and the twin flag set when there are exactly two. Other CHEs get
		// one event per WI.
		List<EcEvent> result =  new ArrayList<EcEvent>();
		//special case when 0 or 1 wis are in the list.
		if(inWiList.size() <=1){
			if(inWiList.isEmpty()){
				WorkInstruction wi = null;
				result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, wi, inUnitReference, inPosition, false));							
			} else if (inWiList.size() ==1) {
				result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, inWiList.get(0) , inUnitReference, inPosition, false));		
			}
			return result;
		}
		
		/* 
		 * ITVs and twin capable automated yard cranes get a single event covering all units,
		 * keyed on the first work instruction.
		 */
		if ((inChe.isItv()) || ((inChe.isTwinCapableAutomatedYardCrane()))) {
			StringBuilder unitIdName = new StringBuilder("");
			for (WorkInstruction wi : inWiList) {
				if (unitIdName.length() != 0) {
					unitIdName.append(",");
				}
				unitIdName.append(wi.getPrimaryEqId());
			}
			result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, unitIdName.toString(), inWiList.get(0), inUnitReference, inPosition, (inWiList.size() == 2), false));
		} else {
			for (WorkInstruction wi : inWiList) {
				result.add(registerEcEvent(inEceventTypeDescription, inEventTime, inChe, wi, inUnitReference, inPosition, false));
			}
		}
		return result;
	}

	/**
	 * Register an EcEvent for the given work assignment at the given position.
	 * @param inEceventTypeDescription
	 * @param inEventTime
	 * @param inWorkAssignment
	 * @param inPosition
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(	@NotNull String inEceventTypeDescription,
					@Nullable Date inEventTime,
					@NotNull WorkAssignment inWorkAssignment,
					@Nullable LocPosition inPosition){
		// Delegates with no unit reference, transaction id or trolley type, the twin flag off, and
		// duplicates not suppressed.
		return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, null, null, inPosition, false, null);
	}
	
	/**
	 * Registers an EcEvent for a unit of the given work assignment
	 * 
	 * @param inEceventTypeDescription
	 * @param inEventTime
	 * @param inWorkAssignment
	 * @param inUnitId
	 * @param inPosition
	 * @return the registered event
	 */
	@Override
	public @NotNull EcEvent registerEcEvent(@NotNull String inEceventTypeDescription, @Nullable Date inEventTime,
			@NotNull WorkAssignment inWorkAssignment, @NotNull String inUnitId, @Nullable LocPosition inPosition) {
		// The event is keyed on the first WI found for the assignment or its CHE, flagged as twin
		// when there are exactly two WIs, and registered with duplicates suppressed. If there are
		// no WIs, only a warning is logged and the event has no WI.
		Che che = inWorkAssignment.getWorkassignmentChe();
		Long waGkey = inWorkAssignment.getWorkassignmentGkey();
		inWorkAssignment.getWorkassignmentIdentifier();

			List<WorkInstruction> wiList = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
			boolean isTwinMove = (wiList.size() == 2);
			WorkInstruction wi = null;		
			if (wiList.isEmpty()) {
				//No WIs found for the WA; log it with the WA gkey.
				LOGGER.warn("CraneInventory: Attempt to registerEcEvent of type " + inEceventTypeDescription + " for a WA (" + waGkey + ") with no WIs");
			} else {
				wi = wiList.get(0);
			}
			
			LOGGER.debug("CraneInventory: Recorded an EcEvent of typr " + inEceventTypeDescription + " for unit " + inUnitId  + " and Che " + che.getCheShortName());
			return registerEcEvent(inEceventTypeDescription, inEventTime, che, inUnitId.toString(), wi,  inWorkAssignment, null, null, inPosition, isTwinMove, null, true);
	}
	
	/**
	 * Registers EcEvents for the given work assignment without suppressing duplicates
	 * 
	 * @param inEceventTypeDescription
	 * @param inEventTime
	 * @param inWorkAssignment
	 * @param inUnitReference
	 * @param inTransactionId
	 * @param inPosition
	 * @param inIsTwinMove
	 * @param inTrolleyType
	 * @return the registered events
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
						@Nullable Date inEventTime,
						@NotNull WorkAssignment inWorkAssignment,
						@Nullable String inUnitReference,
						@Nullable String inTransactionId,
						@Nullable LocPosition inPosition,
						boolean inIsTwinMove,
						@Nullable String inTrolleyType) {
		// Delegates with duplicates not suppressed.
		return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference, inTransactionId, inPosition, inIsTwinMove, inTrolleyType, false/*dont suppress duplicates by default*/);
	}
	
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
						@Nullable Date inEventTime,
						@NotNull WorkAssignment inWorkAssignment,
						@Nullable String inUnitReference,
						@Nullable String inTransactionId,
						@Nullable LocPosition inPosition,
						boolean inIsTwinMove,
						@Nullable String inTrolleyType,
						boolean inSuppressDuplicates) {

		// Delegates with no previous position.
		return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference, inTransactionId, inPosition, null, inIsTwinMove, inTrolleyType, inSuppressDuplicates);
	}
	
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
                                  @Nullable Date inEventTime,
                                  @NotNull WorkAssignment inWorkAssignment,
                                  @Nullable String inUnitReference,
                                  @Nullable String inTransactionId,
                                  @Nullable LocPosition inPosition,
                                  @Nullable LocPosition inPrevPosition,
                                  boolean inIsTwinMove,
                                  @Nullable String inTrolleyType,
                                  boolean inSuppressDuplicates) {
		// With no WIs for the assignment or its CHE, the event comes from the assignment's drive
		// instruction if there is one. Otherwise it is built directly with the CHE's point of work
		// and with event and sub-event types mapped from the description and trolley type. The
		// previous position is used only in that direct case. With WIs, one event covers all of
		// them, keyed on the first.
		List<EcEvent> result =  new ArrayList<EcEvent>();
		Che che = inWorkAssignment.getWorkassignmentChe();
		Long waGkey = inWorkAssignment.getWorkassignmentGkey();
		String waId = inWorkAssignment.getWorkassignmentIdentifier();

		List<WorkInstruction> wiList = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
		// The twin flag is set when the caller says so or when exactly two WIs are found. The
		// drive-instruction path below is given only the caller's flag.
		boolean isTwinMove = (inIsTwinMove || wiList.size() == 2);
		if (wiList.isEmpty()) {

			EcEvent ece = null;
			DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
			if (driveInstruction != null) {
				ece = createEcEventForDriveInstruction(driveInstruction, inEceventTypeDescription, inEventTime, inWorkAssignment, inUnitReference,
						inTransactionId, inPosition, inIsTwinMove, inTrolleyType, inSuppressDuplicates);
			} else {
				ece = EcEvent.create(inEceventTypeDescription,
						inEventTime,
						che,
						null,
						null,
						che.getChePointOfWork() == null ? null : che.getChePointOfWork().getPointofworkName(),
						null,
						isTwinMove,
						waGkey,
						waId,
						inUnitReference,
						inTransactionId,
						inPosition,
						inPrevPosition,
						EcEventMapper.getEcEventType(inEceventTypeDescription),
						EcEventMapper.getSubEcEventType(inEceventTypeDescription, inTrolleyType),
						inSuppressDuplicates
				);
			}
			StringBuilder stringBuilder = new StringBuilder("registered " + ece);
			if (inUnitReference != null) {
				stringBuilder.append(" UnitRef:" + inUnitReference);
			}
			if (inTransactionId != null) {
				stringBuilder.append(" TranId:" + inTransactionId);
			}
			if (inPosition != null) {
				stringBuilder.append(" LocPos:" + inPosition);
				if (inPosition.getPosOperationalPosId() != null) {
					stringBuilder.append(" OperationalPos:" + inPosition.getPosOperationalPosId());
				}
			}
			if (isTwinMove) {
				stringBuilder.append(" Twin");
			}
			LOGGER.debug(stringBuilder.toString());
			result.add(ece);
		} else {
			// Unit ids are joined by commas, so two WIs give "ID1,ID2" as the event's unit id.
			StringBuilder unitIdName = new StringBuilder("");
			for (WorkInstruction wi : wiList) {
				if (unitIdName.length() != 0) {
					unitIdName.append(",");
				}
				unitIdName.append(wi.getPrimaryEqId());
			}
			result.add(registerEcEvent(inEceventTypeDescription, inEventTime, che, unitIdName.toString(), wiList.get(0),
							inWorkAssignment, inUnitReference, inTransactionId, inPosition, isTwinMove, inTrolleyType, inSuppressDuplicates));

		}
		return result;
	}

	/**
	 * Registers EcEvents for the given work assignment without unit reference, transaction id or position.
	 */
	@Override
	public @NotNull
	List<EcEvent> registerEcEvent(@NotNull String inEceventTypeDescription,
								 @Nullable Date inEventTime,
								 @NotNull WorkAssignment inWorkAssignment){
		 // Delegates with no unit reference, transaction id, position or trolley type.
		 return registerEcEvent(inEceventTypeDescription, inEventTime, inWorkAssignment, null, null, null, false, null);
	}

	/**
	 * Creates an EcEvent for the given unit id and unit reference.
	 */
	@Override
	public @NotNull
	EcEvent registerEcEvent(@NotNull String inEceventTypeDescription,
			 			    @Nullable Date inEventTime,
			                @NotNull Che inChe,
			                @NotNull String inUnitReference,
			    			@NotNull String inUnitId){
		// Builds the event directly from the CHE, unit id and unit reference, with no WI, work
		// queue, point of work, move kind or work assignment.
		return EcEvent.create(inEceventTypeDescription, inEventTime, inChe, inUnitId, null, null,
				null, null, null, inUnitReference, null, null, null, false);
	}

	/**
	 * Registers an EcEvent when the given object is a work instruction; always returns null.
	 */
	public @Nullable
	EcEvent registerEcEvent(@NotNull String inEceventTypeDescription,
							@Nullable Date inEventTime,
							@NotNull Che inChe,
							@Nullable Object inWi) {
		// Accepts any object but registers only for a WorkInstruction; other types do nothing.
		if (inWi instanceof WorkInstruction) {
			registerEcEvent(inEceventTypeDescription, inEventTime, inChe, (WorkInstruction) inWi);
		}
		return null;
	}

	@Override
	public @Nullable
	List<WorkInstruction> findOrCreateRequiredTransferWorkInstruction(@NotNull List<WorkInstruction> inContextWorkInstructionList,
								 QueueTimeWindow inTimeWindow,
								 @NotNull Collection<QueueJob> inOutUpdatedReservations,
								 Serializable inFindNearBinGKey,
								 QueueServerClass inPreferableTransferType,
								 List<StackBlock> inPreferredTZs,
								 boolean inHardTzPreference,
								 final TransferZoneRedeckingPreference inTransferZoneRedeckingPreference,
								 Che inAht,
								 final QueueJob.JobUrgency inUrgency,
								 boolean inConsiderTwinDoorDirections) throws BizViolation {
		// Finds or creates the transfer WI for decking. Unless the preference is AVOID_CURRENT, a
		// dispatched list whose transfer type needs no redecking is returned unchanged. Otherwise
		// preferred TZ blocks, then preferred transfer points, are passed to the provider, and its
		// updated reservations are added to the caller's collection. If the provider took no lock,
		// the TZ of the new transfer WI is locked here.
		LOGGER.debug("Find or create work instruction involving a transfer " + WorkInstruction.listOfWisAsString(inContextWorkInstructionList) + ", " + (inTimeWindow == null ? "null" : ControlUtils.describeQueueTimeWindow(inTimeWindow)) + ", queue job count=" + inOutUpdatedReservations.size() + ", nearby bin gkey=" + inFindNearBinGKey + ", preferable transfer type=" + (inPreferableTransferType == null ? "null" : ControlUtils.describeQueueServerClass(inPreferableTransferType)) + ", preferred stack blocks=" + (inPreferredTZs == null ? "null" : Arrays.toString(inPreferredTZs.toArray())) + ", hard preference=" + inHardTzPreference + "]");
		List<ValueObject> contextWiVoList = TransferZoneDeckerUtils.createContextValueObjectListForTzDecking(inContextWorkInstructionList, true);
		if(!TransferZoneRedeckingPreference.AVOID_CURRENT.equals(inTransferZoneRedeckingPreference) &&
				!TransferZoneDeckerUtils.dispatchedListWisRequiresTzRedecking(contextWiVoList, inPreferableTransferType)){
			LOGGER.debug("Not redecking dispatched WI with transfer type change");
			return inContextWorkInstructionList;
		}
		// The order matters to the provider: the preferred blocks come first, and the transfer
		// points added below follow them.
		List<AbstractBin> preferredTZsAndTPs = new ArrayList<>();
		if(inPreferredTZs != null){
			preferredTZsAndTPs.addAll(inPreferredTZs);
		}
		//Add the TP's for the TZs after the preferred TZs.
		addPreferredTPsForTZDecking(preferredTZsAndTPs, inContextWorkInstructionList.get(0), inAht, inPreferableTransferType, inTransferZoneRedeckingPreference);
		//find the work instruction
		TransferZoneWorkInstructionProvider tzwiProvider = getTzWorkInstructionProvider(inContextWorkInstructionList, inTimeWindow,
				inFindNearBinGKey, inPreferableTransferType, preferredTZsAndTPs, inHardTzPreference, inAht, inUrgency);
		tzwiProvider.setTransferZoneRedeckingPreference(inTransferZoneRedeckingPreference);
		tzwiProvider.setConsiderTwinDoorDirections(inConsiderTwinDoorDirections);
		List<WorkInstruction> tzWiList =  tzwiProvider.findOrCreateTransferWorkInstruction();
		// Reservations are taken only when a transfer WI list came back.
		if(tzWiList != null){
			if(tzwiProvider.getUpdatedReservations() != null){
				inOutUpdatedReservations.addAll(tzwiProvider.getUpdatedReservations());
			}
		}
		// The lock uses the first context WI and the first transfer WI. When either list is empty
		// or null, no lock is set.
		if(!tzwiProvider.isLockObtained()){
			//apply lock to block
			StackBlock tzToApplyLock = null;
			if(!inContextWorkInstructionList.isEmpty() && tzWiList != null && !tzWiList.isEmpty()){
				WorkInstruction contextWi = inContextWorkInstructionList.get(0);
				WorkInstruction tzWi = tzWiList.get(0);
				tzToApplyLock = getTzToLock(contextWi, tzWi);
			}
			if(tzToApplyLock != null) {
				TransferZoneDeckerUtils.setTzDeckingLockForBlock(tzToApplyLock);
			}
		}

		return tzWiList;
	}

	@Override
	public @Nullable
	List<WorkInstruction> findOrCreateRequiredTransferWorkInstruction(@NotNull List<WorkInstruction> inContextWorkInstructionList,
	 QueueTimeWindow inTimeWindow,
	 @NotNull Collection<QueueJob> inOutUpdatedReservations,
	 Serializable inFindNearBinGKey,
	 QueueServerClass inPreferableTransferType,
	 List<StackBlock> inPreferredTZs,
	 boolean inHardTzPreference,
	 final TransferZoneRedeckingPreference inTransferZoneRedeckingPreference,
	 Che inAht,
	 final QueueJob.JobUrgency inUrgency) throws BizViolation {
		// Delegates with twin door directions considered.
		return findOrCreateRequiredTransferWorkInstruction(inContextWorkInstructionList, inTimeWindow, inOutUpdatedReservations, inFindNearBinGKey,
				inPreferableTransferType, inPreferredTZs, inHardTzPreference,
				inTransferZoneRedeckingPreference, inAht, inUrgency, true);
	}

	// Creates the provider. The method is protected so a subclass can supply a different provider.
	protected TransferZoneWorkInstructionProvider getTzWorkInstructionProvider(@NotNull List<WorkInstruction> inContextWorkInstructionList, QueueTimeWindow inTimeWindow, Serializable inFindNearBinGKey,
	QueueServerClass inPreferableTransferType, List<AbstractBin> inPreferredTZsAndTPs, boolean inHardTzPreference, Che inAht, final QueueJob.JobUrgency inUrgency) {
		return new TransferZoneWorkInstructionProvider(inContextWorkInstructionList, inTimeWindow, inFindNearBinGKey,
				inPreferableTransferType, inPreferredTZsAndTPs, inHardTzPreference, inAht, inUrgency);
	}

	/**
	 * get the TZ to lock
	 * @param inContextWi - wi for retrieve from yard to apply lock.
	 * @param inTzWi - wi to TZ
	 * @return TZ to apply lock to.
	 */
	private StackBlock getTzToLock(@NotNull WorkInstruction inContextWi, @NotNull WorkInstruction inTzWi){

		// For an ITV-inbound transfer the transfer point is the transfer WI's from-position;
		// otherwise it is the to-position. Only a bin that is not itself a StackBlock leads to a
		// lock, placed on its ancestor at level 2 downcast to a StackBlock. Anything else gives
		// null.
		StackBlock tzToApplyLock = null;
		LocPosition tpPos = null;
		if(TransferZoneDeckerUtils.isItvInboundTransfer(inContextWi.getWiUyv())){
			tpPos = inTzWi.getWiFromPosition();
		}else {
			tpPos = inTzWi.getWiToPosition();
		}
		if(tpPos != null){
			AbstractBin tpBin = tpPos.getPosBin();
			if(tpBin != null && !AbstractBin.isBinInstanceOf(tpBin, StackBlock.class)){
				AbstractBin tzBin = tpBin.findAncestorBinAtLevel(2L);
				tzToApplyLock = StackBlock.downcast(tzBin);
			}
		}

		return tzToApplyLock;
	}

    @Override
    public @Nullable Map<Serializable, List<ChosenSlot>> findIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey,
                                                                                       long inMinRow, long inMaxRow,
                                                                                       long inMinColumn, long inMaxColumn,
                                                                                       List<Serializable> inExcludedStacks,
                                                                                       TimeFrame inTimeFrame,
                                                                                       boolean inSkipReeferValidation,
                                                                                       boolean inIsDumpItClose,
                                                                                       boolean inIsCntrFromWS,
                                                                                       Boolean inIsCntrFromLS,
                                                                                       long inNumberCheJobs,
                                                                                       double inCheMaxOverheightLimit,
                                                                                       boolean inUseExtendedLogging,
                                                                                       boolean inConsiderAllocations,
                                                                                       boolean inIsTwinDecking) throws BizViolation {
        ContextHelper.getThreadUserContext();
        // Wraps the arguments into an intra-block solve context with no avoided stacks and runs
        // the intra-block decker. Null means the solver gave no usable completion event.
        IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(inUfvGkeyList, inBlockKey, inMinRow, inMaxRow,
                inMinColumn, inMaxColumn, inExcludedStacks, null, inTimeFrame, inSkipReeferValidation,
                false, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberCheJobs, inCheMaxOverheightLimit, inUseExtendedLogging, inConsiderAllocations, inIsTwinDecking);
        SlotChoiceCompletionEvent event = findOptimalDeckingSolution(solveContext, YardProblemTypeEnum.INTRA_BLOCK_DECKER);
        return event != null ? event.getChosenSlotMap() : null;
    }

	@Override
	public Map<Serializable, List<ChosenSlot>> findRehandleDeckingSolution(List<Serializable> inUfvGkeyList,
                                                                           long inMinRow, long inMaxRow,
                                                                           long inMinColumn, long inMaxColumn,
                                                                           List<Serializable> inExcludedStacks,
                                                                           List<Serializable> inAvoidStacks,
                                                                           TimeFrame inTimeFrame,
                                                                           double inCheMaxOverheightLimit,
                                                                           boolean inUseExtendedLogging,
                                                                           List<RowColumnRange> inCheRanges, boolean inIsTwinDecking) throws BizViolation {
        ContextHelper.getThreadUserContext();
		// No block key is given, so the block comes from where the first unit resides. An empty
		// slot map is turned into null.
		IntraBlockDeckerSolveContext solveContext = prepareSolveContextForRehandle(null, inUfvGkeyList, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks,
				inTimeFrame, inCheMaxOverheightLimit, inUseExtendedLogging, inCheRanges, false, false, inIsTwinDecking);
		SlotChoiceCompletionEvent slotChoiceCompletionEvent = findRehandleDeckingSolution(solveContext);
		if (slotChoiceCompletionEvent != null && !slotChoiceCompletionEvent.getChosenSlotMap().isEmpty()) {
			return slotChoiceCompletionEvent.getChosenSlotMap();
		}
        return null;
	}


    /**
     * Finds an intra block decking solution as the full form does, with allocations not considered and no twin decking.
     *
     * @return the first chosen slot of each unit that has one, or null when the decker gives no result
     */
    @Override
    public @Nullable Map<Serializable, ChosenSlot> findIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey,
                                                                                 long inMinRow, long inMaxRow,
                                                                                 long inMinColumn, long inMaxColumn,
                                                                                 List<Serializable> inExcludedStacks,
                                                                                 TimeFrame inTimeFrame,
                                                                                 boolean inSkipReeferValidation,
                                                                                 boolean inIsDumpItClose,
                                                                                 boolean inIsCntrFromWS,
                                                                                 Boolean inIsCntrFromLS,
                                                                                 long inNumberCheJobs,
                                                                                 double inCheMaxOverheightLimit,
                                                                                 boolean inUseExtendedLogging) throws BizViolation {
        // Passes false for allocations and twin decking, then keeps only the first slot of each
        // unit.
        return firstChosenSlots(findIntraBlockDeckingSolution(inUfvGkeyList, inBlockKey, inMinRow, inMaxRow, inMinColumn, inMaxColumn,
                inExcludedStacks, inTimeFrame, inSkipReeferValidation, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberCheJobs,
                inCheMaxOverheightLimit, inUseExtendedLogging, false, false));
    }

    /**
     * Finds a rehandle decking solution as the full form does, with no CHE ranges given and no twin decking.
     *
     * @return the first chosen slot of each unit that has one, or null when the decker gives no slot
     */
    @Override
    public @Nullable Map<Serializable, ChosenSlot> findRehandleDeckingSolution(List<Serializable> inUfvGkeyList,
                                                                               long inMinRow, long inMaxRow,
                                                                               long inMinColumn, long inMaxColumn,
                                                                               List<Serializable> inExcludedStacks,
                                                                               List<Serializable> inAvoidStacks,
                                                                               TimeFrame inTimeFrame,
                                                                               double inCheMaxOverheightLimit,
                                                                               boolean inUseExtendedLogging) throws BizViolation {
        // Passes no CHE ranges and no twin decking, then keeps only the first slot of each unit.
        return firstChosenSlots(findRehandleDeckingSolution(inUfvGkeyList, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks,
                inAvoidStacks, inTimeFrame, inCheMaxOverheightLimit, inUseExtendedLogging, null, false));
    }

    /**
     * The first slot of each unit's list; units with an empty list are left out. Null gives null.
     */
    @Nullable
    private static Map<Serializable, ChosenSlot> firstChosenSlots(@Nullable final Map<Serializable, List<ChosenSlot>> inSlotMap) {
        // Example: {u1: [s1, s2], u2: []} becomes {u1: s1}; u2 is dropped.
        if (inSlotMap == null) {
            return null;
        }
        Map<Serializable, ChosenSlot> result = new HashMap<>();
        for (Map.Entry<Serializable, List<ChosenSlot>> entry : inSlotMap.entrySet()) {
            List<ChosenSlot> slots = entry.getValue();
            if (slots != null && !slots.isEmpty()) {
                result.put(entry.getKey(), slots.get(0));
            }
        }
        return result;
    }

	@Override
	public Map<Serializable, List<ChosenSlot>> findProximityIntraBlockDeckingSolution(List<Serializable> inUfvGkeyList, Serializable inBlockKey,
			long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn, List<Serializable> inExcludedStacks,
			List<Serializable> inAvoidStacks, TimeFrame inTimeFrame, double inCheMaxOverheightLimit, boolean inUseExtendedLogging, List<RowColumnRange> inCheRanges, boolean inConsiderAllocations) throws BizViolation {

        ContextHelper.getThreadUserContext();
		// The given block is used, falling back to the first unit's residing block, and proximity
		// decking is switched on. An empty slot map gives null.
		IntraBlockDeckerSolveContext solveContext = prepareSolveContextForRehandle(inBlockKey, inUfvGkeyList, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks,
				inTimeFrame, inCheMaxOverheightLimit, inUseExtendedLogging, inCheRanges, inConsiderAllocations,true, false);

		SlotChoiceCompletionEvent slotChoiceCompletionEvent = findRehandleDeckingSolution(solveContext);
		if (slotChoiceCompletionEvent != null && !slotChoiceCompletionEvent.getChosenSlotMap().isEmpty()) {
			return slotChoiceCompletionEvent.getChosenSlotMap();
		}

		return null;

	}


	@Override
	public @Nullable SlotChoiceCompletionEvent findRehandleDeckingSolution(IIntraBlockDeckerSolveContext inSolveContext) throws BizViolation {
		// Runs the rehandle decker with the given context.
		return findOptimalDeckingSolution(inSolveContext, YardProblemTypeEnum.REHANDLE_DECKER);
	}


    /**
     * To populate elapsed time
     *
     * @param inSlotMap
     * @param inElapsedTotalMillis
     */
    private void populateElapsedTime(final Map<Serializable, List<ChosenSlot>> inSlotMap, final long inElapsedTotalMillis) {
        // Every chosen slot receives the same total solve time.
        for (List<ChosenSlot> slots : inSlotMap.values()) {
            for (ChosenSlot aCSlot : slots) {
                aCSlot.setExecutionTime(inElapsedTotalMillis);
            }
        }
    }

    /**
     * Prepare solve context for automated rehandling
     *
     * @param inBlockKey
     * @param inUfvGkeyList
     * @param inMinRow
     * @param inMaxRow
     * @param inMinColumn
     * @param inMaxColumn
     * @param inExcludedStacks
     * @param inAvoidStacks
     * @param inTimeFrame
     * @param inCheHeight
     * @param inUseExtendedLogging
     * @param inCheRanges
     * @param inConsiderAllocations
     * @param inIsProximityDecking
     * @param inIsTwinDecking
     * @return
     */
    @NotNull
    private IntraBlockDeckerSolveContext prepareSolveContextForRehandle(final Serializable inBlockKey,
                                                                        final List<Serializable> inUfvGkeyList,
                                                                        final long inMinRow,
                                                                        final long inMaxRow,
                                                                        final long inMinColumn,
                                                                        final long inMaxColumn,
                                                                        final List<Serializable> inExcludedStacks,
                                                                        final List<Serializable> inAvoidStacks,
                                                                        final TimeFrame inTimeFrame,
                                                                        final double inCheHeight,
                                                                        final boolean inUseExtendedLogging,
                                                                        final List<RowColumnRange> inCheRanges,
                                                                        boolean inConsiderAllocations,
                                                                        boolean inIsProximityDecking,
                                                                        boolean inIsTwinDecking) {
        // Builds a rehandle solve context. The UFV list must not be empty, because its first unit
        // supplies the block when no block key is given or the block cannot be loaded.
        long numOfCheJobs = 0;
        boolean rehandle = true;
        UnitFacilityVisit firstUfv = UnitFacilityVisit.hydrate(inUfvGkeyList.get(0));

        AbstractBin block = null;
        if (inBlockKey != null) {
            block = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inBlockKey);
        }

        if (block == null) {
            block = firstUfv.getResidingYardBlock();
        }

        // Matching the argument positions used in findIntraBlockDeckingSolution, this call passes:
        // reefer validation not skipped, dump-it-close off, both container-origin flags false, and
        // zero CHE jobs. The flag just before dump-it-close is true here, where the intra-block
        // call passes false.
        IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(inUfvGkeyList, block.getPrimaryKey(),
                inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks,
                inAvoidStacks, inTimeFrame, !rehandle, true, false, false, !rehandle, numOfCheJobs, inCheHeight, inUseExtendedLogging, inConsiderAllocations, inIsTwinDecking);
        // CHE ranges are set only when given; otherwise the context default stays.
        if(inCheRanges != null){
            solveContext.setCheRanges(inCheRanges);
        }
        solveContext.setIsProximityDecking(inIsProximityDecking);
        return solveContext;
    }

    /**
     * Find optimal solutions
     *
     * @param inSolveContext
     * @param inDeckingProblemType
     * @return
     */
    @Nullable
    private SlotChoiceCompletionEvent findOptimalDeckingSolution(final ISolveContext inSolveContext, final YardProblemTypeEnum inDeckingProblemType) {
        // Starts the solver for the problem type with the thread's user context and waits up to
        // INTRA_BLOCK_DECKER_TIMEOUT_MINUTES. Only a SlotChoiceCompletionEvent is returned, with
        // the elapsed time stamped on its slots. Any other completion event, an execution failure,
        // an interrupt or a timeout returns null. Timeouts and interrupts also cancel the client.
        long mark = System.currentTimeMillis();
        SlotChoiceCompletionEvent e = null;
        IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(ContextHelper.getThreadUserContext(),
                inDeckingProblemType.getId(),
                inSolveContext).buildClientAndStart();
        try {
            ISolveStatusEvent event = client.get(INTRA_BLOCK_DECKER_TIMEOUT_MINUTES, TimeUnit.MINUTES);
            Object completionEvent = event.getCompletionEvent();
            if(completionEvent instanceof SlotChoiceCompletionEvent) {
                // Clamped at zero so that a clock stepping backwards cannot give a negative time.
                final long elapsed = Math.max(System.currentTimeMillis() - mark, 0L);
                e = (SlotChoiceCompletionEvent) completionEvent;
                Map<Serializable, List<ChosenSlot>> cSlotMap = e.getChosenSlotMap();
                populateElapsedTime(cSlotMap, elapsed);
            }else{
                LOGGER.error("Completion event is not a SlotChoiceCompletionEvent");
            }
        } catch (ExecutionException e2) {
            LOGGER.error("exception while calling " + inDeckingProblemType, e2.getCause());
        } catch (InterruptedException e2) {
            LOGGER.info("thread is interrupted while waiting for " + inDeckingProblemType);
            client.cancel(true);

            // reset the interrupt after we handle it
            Thread.currentThread().interrupt();
        } catch (TimeoutException e2) {
            client.cancel(true);
            LOGGER.error("decker fails to complete in specified time " + inDeckingProblemType, e2);
        }


        return e;
    }

    /**
     * Get diagnostic message (for zero offset substitution)
     * @param inShipOffsetCm
     * @param inShipBerthingQuay1dOffsetCm
     * @param inVvb
     * @param inParticularDetails
     * @return
     */
    @NotNull
    private static String getDiagnosticMessageForZeroOffsetSubstitution(@Nullable final Long inShipOffsetCm,
                                                                        @NotNull final Long inShipBerthingQuay1dOffsetCm,
                                                                        @NotNull final VesselVisitBerthing inVvb,
                                                                        @NotNull final String inParticularDetails) {
        // Example output: "using zero cm offset (instead of null) from berth quay 1d
        // offset(12000cm) for(<berthing>): <reason>".
        return String.format("using zero cm offset (instead of %s) from berth quay 1d offset(%scm) for(%s): %s",
                inShipOffsetCm,
                inShipBerthingQuay1dOffsetCm,
                inVvb,
                inParticularDetails);
    }

    @Override
    @NotNull
    public IWqBerthDetails getWqBerthDetails(@NotNull WorkQueue inWorkQueue) throws BizViolation {
        // Builds the bay identifier, the nearest bollard, and the offset from that bollard for a
        // vessel work queue. The bay is the queue's row, replaced by the section's user row name
        // when the deck plus padded row is found in the vessel's bin model. The queue's vessel
        // offset is mapped to the quay axis, the nearest bollard is found, and the difference is
        // signed to the bollards' counting direction.
        String row = inWorkQueue.getWqRow();
        String deckRow = inWorkQueue.getWqDeck() + CellSection.calcPaddedRowName(row);
        final CarrierVisit visit = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), inWorkQueue.getWqPosLocType(), inWorkQueue.getWqPosLocId());
        if (visit != null) {
            VesselClass vesClass = (VesselClass) visit.getCarrierVesselClass();
            BinType SECTION_BIN_TYPE = BinType.findBinType("ABM_SECTION");
            BinContext STOWAGE_BIN_CONTEXT = BinContext.findBinContext("STOWAGE_CONTAINERS");
            AbstractBin binModel = vesClass.getVesclassBinModel();
            if (binModel != null) {
                AbstractBin binWithDeckAndRow = binModel.findDescendantBinByNameAndType(deckRow, STOWAGE_BIN_CONTEXT, SECTION_BIN_TYPE);
                if (binWithDeckAndRow != null) {
                    CellSection section = (CellSection) HibernateApi.getInstance().load(CellSection.class, binWithDeckAndRow.getPrimaryKey());
                    // use the alternate row name when the WQ has any 40s or twins
                    boolean hasAny40sOrTwins = inWorkQueue.doesWqHaveAny40sOrTwins();
                    BinNameTypeEnum binType = hasAny40sOrTwins ? BinNameTypeEnum.ALTERNATE : BinNameTypeEnum.STANDARD;
                    row = section.getUserRowName(binType);
                } else {
                    LOGGER.error("getWqBerthDetails(" + inWorkQueue + "): " +
                            binModel + " does not contain deck+row " + deckRow);
                }
            } else {
                LOGGER.error("getWqBerthDetails(" + inWorkQueue + "): vessel class " +
                        vesClass.getVesclassId() + " has no ship bin model");
            }
        } else {
            LOGGER.error("getWqBerthDetails(" + inWorkQueue + "): invalid vessel " + inWorkQueue.getWqPosLocId());
        }


        // If the carrier visit, bin model or section is missing, the error is logged and the raw
        // work queue row is kept as the bay identifier.
        final String vesselBay = row;
        final String wqName = inWorkQueue.getWqName();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has vessel bay(%s)",
                    wqName,
                    vesselBay));
        }

        // 1. ship offset
        final VesselVisitBerthing vvb = findBerthingForVesselWorkQueue(inWorkQueue);
        // Throws a BizViolation if the queue has no berthing; getQuay1dOffsetForShipOffset shows
        // how the vessel offset is mapped.
        final long wqQuay1dOffsetCm = getQuay1dOffsetForShipOffset(vvb, inWorkQueue.getWqVesselLcg());

        // 2. quay offset to bollard
        final Yard wqYard = inWorkQueue.getWqYard();
        // The bollard nearest to the queue's quay position, in the queue's yard.
        final BerthMarker closestBollard = BerthMarker.findClosestBollard(wqQuay1dOffsetCm, wqYard);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has closest bollard(%s) for quay 1d offset(%scm)",
                    wqName,
                    closestBollard,
                    wqQuay1dOffsetCm));
        }

        // 3. bollard name and position
        final String bollardName = closestBollard.getBhmName();
        final Point bollardLoc = (Point) closestBollard.getBhmLocation();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has closest bollard location(%s)",
                    wqName,
                    bollardLoc));
        }

        // 4. wq offset to bollard
        final Long bollardToWqOffsetInBollard1dCm;
        // A bollard without a location gives a null offset but keeps its name.
        if (bollardLoc == null) {
            bollardToWqOffsetInBollard1dCm = null;
        } else {
            final ArgoBerthModelUtils argoBerthModelUtils = new ArgoBerthModelUtils();
            // The bollard's yard point is mapped to the quay axis in the same units as the queue
            // offset, then rounded.
            final double bollardQuay1dOffsetCmDbl = argoBerthModelUtils.mapYardXyTo1dOffsetCm(wqYard.getYrdBinModel(), bollardLoc);
            final LinearOriginEnum berthingBollardsLinearOrigin = getBerthingBollardsLinearOrigin(vvb);

            // what direction does the quay's berth model position (1d offset along quay in cm) increase to:
            final LinearOriginEnum berthingModelLinearOrigin = getBerthModelLinearOrigin(vvb,
                    LinearOriginEnum.LEFT,  //don't care
                    LinearOriginEnum.RIGHT //don't care
                    );

            // What direction does the bollard 1d offset in cm with origin at facility position:
            final Long bollardToWqOffsetInBollard1dCmValue;
            // If either origin is missing, the offset is null rather than an error.
            if (berthingBollardsLinearOrigin == null || berthingModelLinearOrigin == null) {
                LOGGER.warn(String.format("could not determine bollardOffsetCm due to lack of linear origin information for(%s)", vvb));
                bollardToWqOffsetInBollard1dCmValue = null;
            } else {
                final long bollardQuay1dOffsetCm = Math.round(bollardQuay1dOffsetCmDbl);
                // Example: a queue at 12500 cm and a bollard at 12000 cm give 500 when the
                // bollards count the same way as the quay axis, and -500 when they count the other
                // way.
                final long bollardToWqOffsetInQuay1dCm = wqQuay1dOffsetCm - bollardQuay1dOffsetCm;
                if (berthingBollardsLinearOrigin.equals(berthingModelLinearOrigin)) {
                    bollardToWqOffsetInBollard1dCmValue = bollardToWqOffsetInQuay1dCm;
                } else {
                    bollardToWqOffsetInBollard1dCmValue = -bollardToWqOffsetInQuay1dCm;
                }
            }


           bollardToWqOffsetInBollard1dCm = bollardToWqOffsetInBollard1dCmValue;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug (String.format("WQ(%s) has bollard name(%s), bollard 1d offsetCm(%s)",
                    wqName,
                    bollardName,
                    bollardToWqOffsetInBollard1dCm));
        }
        final Long bollard1dOffsetCm = bollardToWqOffsetInBollard1dCm;
        // The returned object captures the three values computed above; calls to it do no further
        // lookups.
        return new IWqBerthDetails() {
            @Override
            @Nullable
            public String getBayIdentifier() {
                return vesselBay;
            }

            @Override
            @Nullable
            public String getBollardName() {
                return bollardName;
            }

            @Override
            @Nullable
            public Long getBollard1dOffsetCm() {
                return bollard1dOffsetCm;
            }

            @Override
            @NotNull
            public String toString() {
                return String.format("{bayIdentifier(%s),bollardName(%s),bollard1dOffsetCm(%s)}",
                        getBayIdentifier(),
                        getBollardName(),
                        getBollard1dOffsetCm());
            }
        };
    }

    /**
     * To get Quay 1d offset
     * @param inWq
     * @return
     * @throws BizViolation
     */
    @Override
    public long findWQBayBerthLocationCm(@NotNull final WorkQueue inWq) throws BizViolation {
        // Combines the queue's last berthing with its vessel offset; see
        // getQuay1dOffsetForShipOffset.
        return getQuay1dOffsetForShipOffset(findBerthingForVesselWorkQueue(inWq), inWq.getWqVesselLcg());
    }

    /**
     * To find Berthing details(VesselVisitBerthing)
     * @param inWq
     * @return
     * @throws BizViolation
     */
    @Override
    @NotNull
    public VesselVisitBerthing findBerthingForVesselWorkQueue(@NotNull final WorkQueue inWq) throws BizViolation {
        // Uses the last berthing of the vessel visit that owns the queue's location. Each missing
        // link throws a REFERENCED_ENTITY_NOT_FOUND violation naming the lookup.
        final CarrierVisit shipVisit = inWq.getOwnerFromLocation();
        if (shipVisit == null) {
            throw dataNotFoundException("getOwnerFromLocation()", inWq.toString());
        }
        final VesselVisitDetails visitDetails = VesselVisitDetails.resolveVvdFromCv(shipVisit);
        if (visitDetails == null) {
            throw dataNotFoundException("VesselVisitDetails.resolveVvdFromCv(shipVisit)", shipVisit.toString());
        }
        final VesselVisitBerthing visitBerthing = visitDetails.getLastBerthing();
        if (visitBerthing == null) {
            throw dataNotFoundException("getLastBerthing()", visitDetails.toString());
        }
        return visitBerthing;
    }

    /**
     * To get Quay1dOffset For ShipOffset
     * @param inVvb
     * @param inXpsShipOffset
     * @return
     * @throws BizViolation
     */
    @Override
    public long getQuay1dOffsetForShipOffset(@NotNull final VesselVisitBerthing inVvb, @Nullable final Long inXpsShipOffset) throws BizViolation {
        //get the berth location of the ship along the quay:
        final Long shipBerthQuay1dOffsetCm = inVvb.getBrthgBerthLocationCm();
        // A berthing without a berth location is a hard error. An undefined vessel offset, an
        // unsupported berth side, or a quay origin other than LEFT or RIGHT each falls back to the
        // berth location itself, with a warning.
        if (shipBerthQuay1dOffsetCm == null) {
            throw dataNotFoundException("getBrthgBerthLocationCm()", inVvb.toString());
        }

        if (isUndefinedWqVesselBayLcgValue(inXpsShipOffset)) {
            // the vessel bay offset is undefined, so the berth location itself is used
            LOGGER.warn(getDiagnosticMessageForZeroOffsetSubstitution(inXpsShipOffset,
                    shipBerthQuay1dOffsetCm,
                    inVvb,
                    "calculated offset determined to be an 'undefined' value"));
            return shipBerthQuay1dOffsetCm;
        }

        assert inXpsShipOffset != null : "invariant violated";

        // next logic about whether ship is aligned left or right, and whether quay 1d increases to the left or right
        final BerthSideTypeEnum berthSideTypeEnum = inVvb.getBrthgShipSideTo(); //example values starboard or port
        if (berthSideTypeEnum == null) {
            throw dataNotFoundException("getBrthgShipSideTo()", inVvb.toString());
        }
        if (!(BerthSideTypeEnum.STARBOARD.equals(berthSideTypeEnum) || BerthSideTypeEnum.PORTSIDE.equals(berthSideTypeEnum))) {
            LOGGER.warn(getDiagnosticMessageForZeroOffsetSubstitution(inXpsShipOffset,
                    shipBerthQuay1dOffsetCm,
                    inVvb,
                    String.format("unsupported berthing side(%s)", berthSideTypeEnum)));
            return shipBerthQuay1dOffsetCm;
        }
        // A starboard berthing counts the vessel's offsets as growing to the right; a port-side
        // berthing counts them as growing to the left.
        final boolean isVesselOffsetsIncreasingToTheRight = BerthSideTypeEnum.STARBOARD.equals(berthSideTypeEnum);

        final LinearOriginEnum linearOriginEnum = getBerthModelLinearOrigin(inVvb, LinearOriginEnum.RIGHT, LinearOriginEnum.LEFT);
        if (linearOriginEnum == null) {
            LOGGER.warn(getDiagnosticMessageForZeroOffsetSubstitution(inXpsShipOffset,
                    shipBerthQuay1dOffsetCm,
                    inVvb,
                    "unsupported quay 1d linear origin type(null)"));
            return shipBerthQuay1dOffsetCm;
        }
        final boolean isBerthModelOffsetsIncreasingToTheRight = LinearOriginEnum.RIGHT.equals(linearOriginEnum);

        // we determined ship and quay offsets increase to the left or right.

        // if they are the same direction, then add the ship's offset to the quay:
        final boolean isVesselAndBerthModelSameOffsetDirection = isVesselOffsetsIncreasingToTheRight == isBerthModelOffsetsIncreasingToTheRight;
        final long quay1dOffsetForShipOffset;
        // Example: berth location 10000 cm and vessel offset 2500 give 12500 when both count the
        // same direction, and 7500 when they count opposite directions.
        if (isVesselAndBerthModelSameOffsetDirection) {
            quay1dOffsetForShipOffset = shipBerthQuay1dOffsetCm + inXpsShipOffset;
        } else {
            quay1dOffsetForShipOffset = shipBerthQuay1dOffsetCm - inXpsShipOffset;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("returning quay1dOffsetForShipOffset(%s) as (shipBerthQuay1dOffsetCm(%s) %s shipOffset(%s)) from berthSideTypeEnum(%s), linearOriginEnum(%s) for(%s)",
                    quay1dOffsetForShipOffset,
                    shipBerthQuay1dOffsetCm,
                    isVesselAndBerthModelSameOffsetDirection ? "+" : "-",
                    inXpsShipOffset,
                    berthSideTypeEnum,
                    linearOriginEnum,
                    inVvb));
        }
        return quay1dOffsetForShipOffset;
    }

    /**
     * To get Linear Origin for Berth Model
     * @param inVvb
     * @param inAllowedLinearOrigins
     * @return
     * @throws BizViolation
     */
    @Override
    @Nullable
    public LinearOriginEnum getBerthModelLinearOrigin(@NotNull final VesselVisitBerthing inVvb, @NotNull final LinearOriginEnum... inAllowedLinearOrigins) throws BizViolation {
        // Follows berthing, quay, facility, complex and the complex's berth model gkey to the
        // berth model, throwing a REFERENCED_ENTITY_NOT_FOUND violation at the first missing link.
        // When allowed origins are given, an origin outside them returns null. When none are
        // given, any origin, even null, is returned.
        final Quay quay = inVvb.getBrthgQuay();
        if (quay == null) {
            throw dataNotFoundException("getBrthgQuay()", inVvb.toString());
        }
        final Facility facility = quay.getQuayFacility();
        if (facility == null) {
            throw dataNotFoundException("getQuayFacility()", quay.toString());
        }
        final Complex complex = facility.getFcyComplex();
        if (complex == null) {
            throw dataNotFoundException("getFcyComplex()", facility.toString());
        }
        final Long berthModelGkey = complex.getCpxBerthModelGkey();
        if (berthModelGkey == null) {
            throw dataNotFoundException("getCpxBerthModelGkey()", complex.toString());
        }
        final BerthModel berthModel = (BerthModel) HibernateApi.getInstance().get(BerthModel.class, berthModelGkey);
        if (berthModel == null) {
            throw dataNotFoundException("HibernateApi.getInstance().get(BerthModel.class)", berthModelGkey.toString());
        }
        final LinearOriginEnum linearOriginEnum = berthModel.getBrmLinearOrigin(); //example values left or right
        if ((inAllowedLinearOrigins.length > 0) && !Arrays.asList(inAllowedLinearOrigins).contains(linearOriginEnum)) {
            return null;
        }
        return linearOriginEnum;
    }

    /**
     * Get diagnostic details about why bollard linear origin can't be determined
     * @param inVesselVisitBerthing
     * @return
     */
    private static String getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(
            @NotNull final VesselVisitBerthing inVesselVisitBerthing,
            @NotNull final String inDetailMessage) {
        return String.format("berthing bollard linear origin could not be determined for(%s) because %s",
                inVesselVisitBerthing,
                inDetailMessage);
    }

    /**
     * To get Berthing Bollards Linear Origin
     * @param inVesselVisitBerthing
     * @return
     */
    @Override
    @Nullable
    public LinearOriginEnum getBerthingBollardsLinearOrigin(@NotNull final VesselVisitBerthing inVesselVisitBerthing) {
        // Combines the high-bollard indicator with the berth side. A missing indicator, a missing
        // side, or a side other than starboard or port side gives null with an error log.
        // Starboard with the high bollard forward, or port side with it aft, gives RIGHT; the
        // other two cases give LEFT.
        final Boolean highBollardForwardIndicator = getHighBollardForwardIndicator(inVesselVisitBerthing);

        if (highBollardForwardIndicator == null) {
            LOGGER.error(getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(inVesselVisitBerthing,
                    "can't determine high bollard"));
            return null;
        }

        final BerthSideTypeEnum berthSideTypeEnum = inVesselVisitBerthing.getBrthgShipSideTo();
        if (berthSideTypeEnum == null) {
            LOGGER.error(getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(inVesselVisitBerthing,
                    "can't determine berthing side"));
            return null;
        }
        final boolean isStarboardBerthing = BerthSideTypeEnum.STARBOARD.equals(berthSideTypeEnum);
        if (!(isStarboardBerthing || BerthSideTypeEnum.PORTSIDE.equals(berthSideTypeEnum))) {
            LOGGER.error(getDiagnosticMessageWhyBerthingBollardsLinearOriginCantBeDetermined(inVesselVisitBerthing,
                    "unsupported berthing side"));
            return null;
        }

        // we don't care whether bollards are on the quay side here:
        final LinearOriginEnum berthingBollardsLinearOrigin;
        if (isStarboardBerthing == highBollardForwardIndicator) {
            berthingBollardsLinearOrigin = LinearOriginEnum.RIGHT;
        } else {
            berthingBollardsLinearOrigin = LinearOriginEnum.LEFT;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("returning berthingBollardsLinearOrigin(%s) from berthSideTypeEnum(%s) and highBollardForwardIndicator(%s)",
                    berthingBollardsLinearOrigin,
                    berthSideTypeEnum,
                    highBollardForwardIndicator));
        }
        return berthingBollardsLinearOrigin;
    }

    /**
     * To get Bollard Number
     * @param inBollardName
     * @return
     */
    @Nullable
    private static Long getBollardNumber(@Nullable final String inBollardName) {
        // Only leading non-digits are stripped, so "B12" gives 12, while "12A" or a name with no
        // digits fails to parse and gives null.
        if (inBollardName == null) {
            LOGGER.error("can't parse bollard number for null value");
            return null;
        }
        try {
            return Long.parseLong(inBollardName.replaceFirst("[^0-9]*", ""));
        } catch (NumberFormatException e) {
            LOGGER.error(String.format("can't parse bollard number for(%s): %s(%s)",
                    inBollardName,
                    e.getClass().getSimpleName(),
                    e.getMessage()));
            return null;
        }
    }

	@Override
	@Nullable
	public Boolean getHighBollardForwardIndicator(@NotNull VesselVisitBerthing inVesselVisitBerthing) {
		// Compares the numbers of the fore and aft bollards: a higher fore number gives TRUE and a
		// lower one gives FALSE. Equal numbers or an unparsable name give null with an error log.
		// Example: aft "B10" and fore "B15" give TRUE.
		String aftBollardName = inVesselVisitBerthing.getBrthgAbsBollardAft();
		String foreBollardName = inVesselVisitBerthing.getBrthgAbsBollardFore();
		Long aftBollardNumber = getBollardNumber(aftBollardName);
		Long foreBollardNumber = getBollardNumber(foreBollardName);
		if (foreBollardNumber != null && aftBollardNumber != null) {
			if (foreBollardNumber > aftBollardNumber) {
				return Boolean.TRUE;
			} else if (foreBollardNumber < aftBollardNumber) {
				return Boolean.FALSE;
			}
		}
		LOGGER.error(String.format("unable to determine HIGHBOLLARD indicator from aft(%s) and fore(%s) bollards",
				aftBollardName, foreBollardName));
		return null;
	}

	@Override
	@Nullable
	public LocPosition findParkingSolution(Serializable inAgvCheGkey, List<Serializable> inTZList) throws BizViolation {
		// Runs the parking decker without optional properties.
		return findParkingSolution(inAgvCheGkey, inTZList, null);
	}

	@Override
	@Nullable
	public LocPosition findParkingSolution(@NotNull Serializable inAgvCheGkey, @NotNull List<Serializable> inTZList,
	                                       @Nullable IOptionalProperties inParkingOptionalProperties) throws BizViolation {
		// Starts the AGV parking decker and waits up to 120 seconds. A successful run yields a new
		// yard position or null. A failed run, a timeout or any other exception gives null with a
		// log entry, while a BizViolation is logged and rethrown.
		try {
			Che.hydrate(inAgvCheGkey);

			// The solve context names, as a string, the drive time manager bean it uses.
			ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(inAgvCheGkey, inTZList, "pbEnabledEciDriveTimeManager", inParkingOptionalProperties);

			IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(ContextHelper.getThreadUserContext(), ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), solveContext)
			                                            .buildClientAndStart();

			ISolveStatusEvent statusEvent = (ISolveStatusEvent) client.get(120L, TimeUnit.SECONDS);

			if (statusEvent.isSuccess()) {
				ParkingSpotCompletionEvent event = (ParkingSpotCompletionEvent) statusEvent.getCompletionEvent();
				return getLocPositionFromParkingSpotCompletionEvent(event);

			} else {
				LOGGER.error("Parking Decker strategy failed for context: " + solveContext);
			}
		} catch (TimeoutException e) {
			LOGGER.info("TimeoutException getting a solution from intermediate events");
			return null;
		} catch (BizViolation bv) {
			LOGGER.error("Error getting parking location from parking decker", bv);
			throw bv;
		} catch (Exception e) {
			LOGGER.error("exception caught", e);
		}
		return null;
	}

	@Nullable
	private static LocPosition getLocPositionFromParkingSpotCompletionEvent(@NotNull ParkingSpotCompletionEvent inEvent)
			throws BizViolation {
		// Both a failure to deck and "current position is OK" return null, so callers see no new
		// position either way.
		if (inEvent.isFailedToDeck()) {
			LOGGER.error("Parking Decker returned status FailedToDeck");
			return null;
		}

		if (inEvent.isCurrentPositionOK()) {
			LOGGER.debug("Parking Decker returned current position is OK");
			return null;
		}

		Serializable binGkey = inEvent.getBinGkey();

		AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey);

		// The position is built in the thread's yard from the bin's alternate name, with BASIC40
		// as the basic length.
		return LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin.getAbnNameAlt(), "", EquipBasicLengthEnum.BASIC40, true);
	}

	private boolean isUndefinedWqVesselBayLcgValue(@Nullable Long inWqVesselBayLcg) {
		// A null value and the invalid-offset token both count as undefined.
		return inWqVesselBayLcg == null || inWqVesselBayLcg.equals(XPS_INVALIDQUAY1DOFFSET_TOKEN);
	}

	@Override
	@Nullable
	public LocPosition getWiPositionForAhtToDriveTo(WorkInstruction inWorkInstruction) {

		// While the unit is carried, the AHT goes to the to-position; otherwise it goes to the
		// from-position to pick the unit up. A null WI gives null.
		if (inWorkInstruction == null) {
			return null;
		}

		if (inWorkInstruction.isBeingCarried()) {
			return inWorkInstruction.getWiToPosition();
		}

		return inWorkInstruction.getWiFromPosition();
	}

	@Override
	@NotNull
	public Map<Serializable, List<QueueJob>> findReservationJobsForWorkInstructions(List<Serializable> inWiGKeys,
	                                                                                QueueTimeWindow.ValidationOption inTwValidationOption) {

		// Delegates to the job step manager bean; the returned map is keyed by WI primary key.
		IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");

		return jobStepManager.findTransferPointReservations(inWiGKeys, inTwValidationOption);
	}

	@NotNull
	public IControlFinder getControlFinder() {
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	@NotNull
	private static UnitManager getUnitManager() {
		return (UnitManager) Roastery.getBean("unitManager");
	}

	@Override
	@Nullable
	public ValueObject[] getActiveDriveWorkAssignments(List<Serializable> inBinGkeys) {
		// Lists planned or underway drive instructions in the given bins whose work assignment is
		// neither aborted nor rejected. Each result becomes a WorkAssignment value object holding
		// the assignment gkey and the bin's gkey and name.
		DriveInstructionStatusEnum[] activeStatus = {DriveInstructionStatusEnum.PLANNED, DriveInstructionStatusEnum.UNDERWAY};
		DomainQuery dq = QueryUtils.createDomainQuery("DriveInstruction").addDqField(ControlField.DI_WORK_ASSIGNMENT).
				addDqField(ControlCompoundField.DI_POS_BIN_GKEY).addDqField(ControlCompoundField.DI_POS_BIN_NAME)
				.addDqPredicate(PredicateFactory.in(ControlCompoundField.DI_POS_BIN_GKEY, inBinGkeys))
				.addDqPredicate(PredicateFactory.in(ControlField.DI_STATUS, activeStatus))
				.addDqPredicate(PredicateFactory.ne(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, WaStatusEnum.ABORTED))
				.addDqPredicate(PredicateFactory.ne(ControlCompoundField.DI_WORK_ASSIGNMENT_STATUS_ENUM, WaStatusEnum.REJECTED));

		QueryResult qr = Roastery.getHibernateApi().findValuesByDomainQuery(dq);

		int index = 0;
		ValueObject[] valueObjects = new ValueObject[qr.getTotalResultCount()];
		while (index < qr.getTotalResultCount()) {
			ValueObject vo = new ValueObject("WorkAssignment");
			vo.setFieldValue(ArgoField.WORKASSIGNMENT_GKEY, qr.getValue(index, ControlField.DI_WORK_ASSIGNMENT));
			vo.setFieldValue(BinField.ABN_GKEY, qr.getValue(index, ControlCompoundField.DI_POS_BIN_GKEY));
			vo.setFieldValue(BinField.ABN_NAME, qr.getValue(index, ControlCompoundField.DI_POS_BIN_NAME));
			valueObjects[index] = vo;

			index++;
		}

		return valueObjects;
	}

	/**
	 * Moves the work assignment to a new status, provided its current status is one of the expected ones or
	 * comes before all of them. Throws a BizViolation if the change is not allowed. Just returns if the work
	 * assignment is already in the target status. Saves the work assignment itself; the caller need not do so.
	 *
	 * @param inWorkAssignment
	 * @param inOneOfExpectedCurStatus: null if no constraint
	 * @param inNewStatus
	 * @throws BizViolation
	 */
	private void advanceWorkAssignmentStatus(@NotNull WorkAssignment inWorkAssignment,
	                                         @Nullable List<WaStatusEnum> inOneOfExpectedCurStatus,
	                                         @NotNull WaStatusEnum inNewStatus) throws BizViolation {

		// The error details and abort type are read before the refresh. The refresh reloads the
		// assignment from the database and would otherwise discard values set on it earlier in
		// this transaction; they are written back below.
		String waErrorMsg = inWorkAssignment.getWorkassignmentErrorDetails();
		WaAbortTypeEnum waAbortTypeEnum = inWorkAssignment.getWorkassignmentAbortTypeEnum();
		HibernateApi.getInstance().refresh(inWorkAssignment);

		if (inWorkAssignment.getWorkassignmentStatusEnum() == inNewStatus) {
			LOGGER.debug("advanceWorkAssignmentStatus() ignored attempt to change to " + inNewStatus.getName()
					+ " which was already current, " + inWorkAssignment.describeWa());
			return;
		}

		// Decide whether it's ok to transition to the new state, based on the expected current statuses.
		Optional<Boolean> validTransition = waStatusEqualsOrComesBefore(inWorkAssignment.getWorkassignmentStatusEnum(), inOneOfExpectedCurStatus);
		// An absent result means no check applies. TRUE means a forward skip, which is only
		// logged. FALSE means the status would go backwards, and it ends in a violation listing
		// the expected statuses.
		if (validTransition.isPresent()) {
			if (Boolean.TRUE.equals(validTransition.get())) {
				LOGGER.debug("advanceWorkAssignmentStatus() allowed skipping from " + inWorkAssignment.getWorkassignmentStatusEnum().getName()
						+ " to " + inNewStatus.getName() + ", " + inWorkAssignment.describeWa());
			} else {
				StringBuilder sb = new StringBuilder();
				for (WaStatusEnum status : inOneOfExpectedCurStatus) {
					sb.append(status.getName());
					sb.append(" ");
				}
				throw new BizViolation(ControlPropertyKeys.WFTH_WRONG_WA_STATUS_FOR_CHANGE, null, null, null,
						new Object[]{inWorkAssignment.describeWa(), inNewStatus.getName(), sb.toString().trim(), inWorkAssignment.getWorkassignmentStatusEnum().getName()});
			}
		}
		LOGGER.debug("Status " + inWorkAssignment.getWorkassignmentStatusEnum().getName() + " >> " + inNewStatus.getName() + ", " + inWorkAssignment.describeWa());

		inWorkAssignment.setWorkassignmentStatusEnum(inNewStatus);

		inWorkAssignment.setWorkassignmentLastStatusUpdate(new Date());

		// For statuses other than UNKNOWN and COMPLETED, the saved error details are restored, and
		// the abort type is kept only for ABORTED. For UNKNOWN and COMPLETED, the error details
		// are cleared unless they equal the VSL_DSCH_BENTO_JOB_NOT_LAUNCHED message, and the abort
		// type is cleared.
		if ((inNewStatus != WaStatusEnum.UNKNOWN) && (inNewStatus != WaStatusEnum.COMPLETED)) {

			if (inNewStatus == WaStatusEnum.ABORTED) {
				inWorkAssignment.setWorkassignmentErrorDetails(waErrorMsg);
				inWorkAssignment.setWorkassignmentAbortTypeEnum(waAbortTypeEnum);
			} else {
				inWorkAssignment.setWorkassignmentErrorDetails(waErrorMsg);
				inWorkAssignment.setWorkassignmentAbortTypeEnum(null);
			}
		} else {
			String vslDschBentoJobNotLaunched = ControlUtils.getMessage(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_LAUNCHED, null);
			if (!vslDschBentoJobNotLaunched.equals(waErrorMsg)) {
				inWorkAssignment.setWorkassignmentErrorDetails(null);
			}
			inWorkAssignment.setWorkassignmentAbortTypeEnum(null);

			if (WaStatusEnum.COMPLETED.equals(inNewStatus)) {
				updateCheOnWaCompletion(inWorkAssignment);
			}
		}

		_persister.saveOrUpdateEntity(inWorkAssignment);
	}

	/**
	 * Records the completion time on the che and, after a manually dispatched work assignment, resumes auto dispatch
	 * for an automated ITV or automated yard crane when the matching setting is on.
	 *
	 * @param inWorkAssignment
	 */
	protected void updateCheOnWaCompletion(WorkAssignment inWorkAssignment) {

		// Acts only when the assignment is already COMPLETED and sets the CHE's last completion
		// time. After a MANUAL dispatch, an automated ITV or automated yard crane resumes auto
		// dispatch only when its own setting is on. The CHE is not saved here.
		if (!WaStatusEnum.COMPLETED.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
			return;
		}

		Che che = inWorkAssignment.getWorkassignmentChe();
		che.setCheTimeCompleteLastJob(new Date());
		WaDispatchTypeEnum dispatchType = inWorkAssignment.getWorkassignmentDispatchTypeEnum();

		boolean resumeCheAutoDispatch = false;
		if (WaDispatchTypeEnum.MANUAL.equals(dispatchType)) {
			if (che.isAutomatedItv()) {
				resumeCheAutoDispatch = ControlConfig.CONTROL_RESUME_AHT_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH.isOn(ContextHelper.getThreadUserContext());
			} else if (che.isAutomatedYardCrane()) {
				resumeCheAutoDispatch = ControlConfig.CONTROL_RESUME_AYC_AUTO_DISPATCH_AFTER_MANUAL_DISPATCH.isOn(ContextHelper.getThreadUserContext());
			}
			if (resumeCheAutoDispatch) {
				che.setCheSuspendAutoDispatch(false);
				LOGGER.debug("Auto Dispatch for : " + che + " is resumed");
			}
		}
	}

	/**
	 * Throws a BizViolation if the work assignment's current status is not one of the expected statuses and does not
	 * come before all of them.
	 */
	private static void ensureWorkAssignmentStatusAtMost(@NotNull WorkAssignment inWorkAssignment,
	                                                     @Nullable List<WaStatusEnum> inOneOfExpectedCurStatus) throws BizViolation {

		// Runs the same check as advancing, without changing anything. It throws only for a status
		// that comes after an expected one and is not one of them.
		Optional<Boolean> validTransition = waStatusEqualsOrComesBefore(inWorkAssignment.getWorkassignmentStatusEnum(), inOneOfExpectedCurStatus);
		if (validTransition.isPresent()) {
			if (Boolean.FALSE.equals(validTransition.get())) {
				StringBuilder sb = new StringBuilder();
				for (WaStatusEnum status : inOneOfExpectedCurStatus) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(status.getName());
				}
				throw BizViolation.create(ControlPropertyKeys.WFTH_WRONG_WA_STATUS, null, inWorkAssignment.describeWa(),
						sb.toString().trim(), inWorkAssignment.getWorkassignmentStatusEnum().getName());
			}
		}
	}

	/**
	 * Decides whether an ordered state may change to a new state. Logs a debug message and refuses if the new state is
	 * already current; logs a warning and refuses if the current state differs from the expected one and the change
	 * would go backwards.
	 *
	 * @param inCurrState
	 * @param inExpectedCurrState: null if not expecting a specific state
	 * @param inStateTransitioningTo
	 * @param inDomainObjDebug  Used in the messages string to describe the object
	 * @param inEnumList  the legal states in progressive order
	 * @return: true if it's OK to set new state. Else false
	 */
	private static boolean isValidTransitionToNewOrderedState(@NotNull AtomizedEnum inCurrState, @Nullable AtomizedEnum inExpectedCurrState,
	                                                          @NotNull AtomizedEnum inStateTransitioningTo, @NotNull String inDomainObjDebug, @NotNull List<AtomizedEnum> inEnumList) {
		// The expected state is checked only when it is given and differs from the current one;
		// then the change is allowed unless it would move backwards in list order. Example with
		// order A, B, C: current B, expected A, new C is allowed as a skip; current C, expected A,
		// new B is refused.
		if (inCurrState == inStateTransitioningTo) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("ignored attempt to change to state " + inStateTransitioningTo.getName() + " which was already current, " + inDomainObjDebug);
			}
			return false;
		}

		// Refuse a move backwards when the current state is not the expected one.
		if (inExpectedCurrState != null) {
			if (inCurrState != inExpectedCurrState) {
				boolean isValid = ControlUtils.doesEnumValEqualOrComeBefore(inCurrState, inStateTransitioningTo, inEnumList);
				if (!isValid) {
					StringBuilder sb = new StringBuilder("ignored attempt to change state of " + inDomainObjDebug)
							.append(" to " + inStateTransitioningTo.getName()).append(" which would be backwards from the current " + inCurrState.getName());
					sb.append(" (expected " + inExpectedCurrState.getName() + ")");
					LOGGER.warn(sb.toString());
					return false;
				}
				LOGGER.debug("allowed skipping from " + inCurrState.getName() + " (differs from expected " + inExpectedCurrState.getName() + ") to " + inStateTransitioningTo.getName() + ", " + inDomainObjDebug);
			}
		}
		LOGGER.debug("Status " + inCurrState.getName() + " >> " + inStateTransitioningTo.getName() + ", " + inDomainObjDebug);
		return true;
	}

	/**
	 * Tells whether the current WA status comes before a set of expected statuses:
	 *  1) absent: no expected statuses given, or the current status is one of them
	 *  2) true: the current status is not one of the expected and equals or comes before all of them
	 *  3) false: the current status is not one of the expected and comes after at least one of them
	 *
	 * @param inCurrentWaStatus the current WA status
	 * @param inOneOfExpectedCurStatus the expected statuses
	 * @return described above.
	 */
	private static Optional<Boolean> waStatusEqualsOrComesBefore(@NotNull WaStatusEnum inCurrentWaStatus,
	                                                             @Nullable List<WaStatusEnum> inOneOfExpectedCurStatus) {
		// Example: with expected statuses X and Y and current status W, the result is TRUE if W
		// equals or comes before both, and FALSE if it comes after either. A null list, or a
		// current status that is in the list, gives absent.
		if ((inOneOfExpectedCurStatus != null) && (!inOneOfExpectedCurStatus.contains(inCurrentWaStatus))) {
			boolean validTransition = true;
			for (WaStatusEnum status : inOneOfExpectedCurStatus) {
				if (!ControlUtils.waStatusEqualsOrComesBefore(inCurrentWaStatus, status)) {
					validTransition = false;
					break;
				}
			}
			return Optional.of(validTransition);
		}

		// Be ambiguous if no verification performed
		return Optional.absent();
	}

	/**
	 * @param inExpectedCurStatus added to the list when not null; PENDING_REJECTION is always added
	 */
	@NotNull
	private static List<WaStatusEnum> getValidCurrentWaStatuses(@Nullable WaStatusEnum inExpectedCurStatus) {
		// Example: ACCEPTED gives [ACCEPTED, PENDING_REJECTION], and null gives
		// [PENDING_REJECTION].
		List<WaStatusEnum> statuses = new ArrayList<WaStatusEnum>();
		if (inExpectedCurStatus != null) {
			statuses.add(inExpectedCurStatus);
		}
		statuses.add(WaStatusEnum.PENDING_REJECTION);
		return statuses;
	}

	@NotNull
	private static BizViolation dataNotFoundException(@NotNull String inDescription, @NotNull String inIdentifier) {
		// Builds the violation for a failed lookup; callers throw it.
		return BizViolation.create(ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, inDescription, inIdentifier);
	}

	/**
	 * True if the position is not null and has a bin.
	 */
	private static boolean isValidLocPositionForYardMove(LocPosition inLocPosition) {
		// A position can be used to record a move only when it resolves to a bin.
		return ((inLocPosition != null) && (inLocPosition.getPosBin() != null));
	}

	/**
	 * Picks the position to record a yard move against: the ECI position if it is valid, even when it differs from the
	 * WI destination (logged as a warning), otherwise the WI's position.
	 */
	private static LocPosition pickPositionForRecordingYardMove(@NotNull WorkInstruction inWi, LocPosition inActualPos) {
		// A valid ECI position wins even when it differs from the plan. An invalid or missing one
		// falls back to the WI's position.
		if (inActualPos != null) {
			if (isValidLocPositionForYardMove(inActualPos)) {
				if (!inActualPos.isSamePosition(inWi.getWiToPosition())) {
					LOGGER.warn("Recording move to ECI position [" + inActualPos + "]" + ", which differs from original destination of " + inWi.describeWi());
				}
				return inActualPos;
			} else {
				LOGGER.warn("Recording move against " + inWi.describeWi() + " as-is, because ECI position [" + inActualPos + "] is invalid");
			}
		}
		return inWi.getWiPosition();
	}

    /**
     * TransferPoint Report - begin/end
	 * Register a given TP occupancy "period", i.e., a period of busy/occupied TP.
     * For each TP occupancy, we should get "begin" notification followed by "end" one.
     * Within the 'exclusive' world of the EC, we can safely ignore timestamps,
     * and thus -- process incoming "tp occupancy begin/end" based on the sequence
     */
	@Override
	public void registerTpOccupancyBegin(@NotNull final LocPosition inPosition, @NotNull final Che inChe, boolean inIsPut, String inEcEvent) {
        // Works only for transfer-zone positions that have a bin. If there is no occupancy record
        // yet, or the latest one is closed, a new occupancy window and an arrival record are
        // opened at the current time. An open window is left as it is.
        AbstractBin theBin = inPosition.getPosBin();
        if (theBin != null && inPosition.isTransferZone()) {
            final ControlHorizTransferTypeEnum trType = ControlUtils.getHorizTransferTypeForTpOcc(inPosition.isAsynchronousTp(), inIsPut);
            TransferTimeHistory tthistoryRec = TransferTimeHistory.findLatestRecord(theBin, TransferTimeHistoryTypeEnum.OCCUPANCY);

            //if tthistory rec does not exist, create new occupancy and new arrival rec
            if (tthistoryRec == null) {
                //we don't have info about tp occupancy, so set begin time = now;
                // END_TIME - is set by TP END event handler.
                final Date now = new Date();
                TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.OCCUPANCY); // OCCUPANCY
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP occupancy TTHISTORY_BEGIN_TIME " + now);

                TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.ARRIVAL); // ARRIVAL
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY arrival time " + now);

            } else {
                //TP occupancy record already exist. Make sure time window is closed (END_TIME exists), and then start the new window.
                if (tthistoryRec.getTthistoryEndTime() != null) {
                    final Date now = new Date();
                    // The horizon is 60000 ms compared against millisecond times, that is, one
                    // minute.
                    final long agvEventDelayHorizon = 60000;
                    // Do not create new records if the last inbound or synchronous record was ended by an ASC within the delay horizon
                    if ("AYDR".equals(inEcEvent)
                        && isInboundOrSyncTransfer(tthistoryRec.getTthistoryTransferType())
                        && now.getTime() - tthistoryRec.getTthistoryEndTime().getTime() <= agvEventDelayHorizon) {
                        // Only for the AYDR event: if the last inbound or synchronous window was
                        // closed by an automated yard crane within that minute, no new window is
                        // opened.
                        Che prevChe = tthistoryRec.getTthistoryChe();
                        if (prevChe != null && prevChe.isAutomatedYardCrane()) {
                            LOGGER.debug(inEcEvent + "  TP " + theBin.getAbnName() + " TP occupancy TTHISTORY_BEGIN_TIME not registered: there was a recent ASC event ended at " + tthistoryRec.getTthistoryEndTime());
                            return;
                        }
                    }


                    TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.OCCUPANCY);
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP occupancy TTHISTORY_BEGIN_TIME " + now);

                    TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.ARRIVAL);
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY arrival time " + now);
                } else {
                    //no action, TP occupancy period already recorded (BEGIN_TIME exists but doe snot yet have END_TIME)
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " TP occupancy TTHISTORY_BEGIN_TIME not registered: time window exists  started at " + tthistoryRec.getTthistoryBeginTime());
                }
            }
        }
    }


	/*
		Closes the latest TP occupancy time window (setting END_TIME and the given CHE) and
		updates or creates the matching departure record.
	 */
	@Override
	public void registerTpOccupancyEnd(@NotNull final LocPosition inPosition, @NotNull final Che inChe, String inEcEvent) {
		// Closes the latest occupancy window at the current time and records the CHE. The latest
		// departure record gets the CHE and start time, or is created when missing. If there is no
		// occupancy record at all, a window with equal begin and end times and a departure record
		// are created. In every case, duplicate occupancy and arrival records sharing the window's
		// begin time are then removed.
		AbstractBin theBin = inPosition.getPosBin();
        TransferTimeHistory updatedOccupancyRec = null;
        if (theBin != null && inPosition.isTransferZone()) {
            final TransferTimeHistory tthOccupancyRec = TransferTimeHistory.findLatestRecord(theBin, TransferTimeHistoryTypeEnum.OCCUPANCY);
            final Date now = new Date();
            if (tthOccupancyRec != null) {
                tthOccupancyRec.updateEndTime();
                tthOccupancyRec.setTthistoryChe(inChe);
				updatedOccupancyRec = tthOccupancyRec;
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP occupancy TTHISTORY_END_TIME " + now);

                TransferTimeHistory departureHistoryRec = TransferTimeHistory.findLatestRecord(theBin, TransferTimeHistoryTypeEnum.DEPARTURE);
                if (departureHistoryRec != null) {
                    departureHistoryRec.updateStartTimeAndChe(inChe); // Always sets che and begin time
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Updating TP TTHISTORY departure time " + now);
                } else {
                    // The transfer type is worked out as for a non-put, because this event carries
                    // no put flag.
                    final ControlHorizTransferTypeEnum trType = ControlUtils.getHorizTransferTypeForTpOcc(inPosition.isAsynchronousTp(), false);
                    TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.DEPARTURE); // end time = null
                    LOGGER.error("Could not find TransferTimeHistory departure event when occupancy time window already exists");
                    LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY departure time " + now);
                }
            } else {
                //couldn't find TTH OCCUPANCY record. Create a new one, with identical begin/end times
                final ControlHorizTransferTypeEnum trType = ControlUtils.getHorizTransferTypeForTpOcc(inPosition.isAsynchronousTp(), false);
                TransferTimeHistory newTthOccRec = TransferTimeHistory.create(theBin, inChe, now, now, trType, TransferTimeHistoryTypeEnum.OCCUPANCY);
                updatedOccupancyRec = newTthOccRec;
                LOGGER.error(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " About to register TTHISTORY_END_TIME. Time window not found; creating new one with BEGIN=END");
                TransferTimeHistory.create(theBin, inChe, now, null, trType, TransferTimeHistoryTypeEnum.DEPARTURE); // end time = null
                LOGGER.debug(inEcEvent + " " + inChe + " TP " + theBin.getAbnName() + " Register TP TTHISTORY departure time " + now);
            }

			if (updatedOccupancyRec != null) {
				// Removes other occupancy and arrival records for this transfer point that share
				// the window's begin time.
				boolean duplicatesDeleted = TransferTimeHistory.deleteDuplicateOccupancyAndArrivalRecords(updatedOccupancyRec);
				if (duplicatesDeleted) {
					LOGGER.debug("Deleted duplicate TTH OCCUPANCY and ARRIVAL records with same BEGIN_TIME as occupancy for TP " + theBin.getAbnName() + " started at " + updatedOccupancyRec.getTthistoryBeginTime());
				}
			}

        }

    }

	@Override
	public QueueingModel.TrafficRegime getTzTrafficRegime(@NotNull final Serializable inTzBlockKey,
											@Nullable final List<QueueJob> inFutureJobs,
											@NotNull final QueueServerClass inQueueServerClass,
											@NotNull final List<Serializable> inUnusableTpKeys) {
		// The calculator bean is loaded with the block, future jobs and unusable transfer points,
		// then pre-calculated, then queried. The regime is only valid after both earlier steps.
		StackBlock tzBlock = (StackBlock) _hibernateApi.get(StackBlock.class, inTzBlockKey);
		ITzStatisticCalculator tzsCalculator = (ITzStatisticCalculator) Roastery.getBean("tzStatisticCalculator");
		tzsCalculator.populateTzBlockAndFetchStatData(tzBlock, inFutureJobs, inUnusableTpKeys);
		tzsCalculator.preCalculateStatData(true);
		return tzsCalculator.getStatTzTrafficRegime(inQueueServerClass);
	}

	@Override
	public Map<String, QueueingModel.TrafficRegime> getAllTzTrafficRegimes(@NotNull final Serializable inTzBlockKey,
															 @Nullable final List<QueueJob> inFutureJobs,
															 @NotNull final List<Serializable> inUnusableTpKeys,
															 boolean inTransferTypesRequired) {
		// The undefined transfer type is always in the map. The asynchronous and synchronous
		// regimes are added only when transfer types are required, matching how the statistics
		// were pre-calculated. Keys are the server classes' transfer type strings.
		Map<String, QueueingModel.TrafficRegime> resultMap = new HashMap<String, QueueingModel.TrafficRegime>();
		StackBlock tzBlock = (StackBlock) _hibernateApi.get(StackBlock.class, inTzBlockKey);
		ITzStatisticCalculator tzsCalculator = (ITzStatisticCalculator) Roastery.getBean("tzStatisticCalculator");
		tzsCalculator.populateTzBlockAndFetchStatData(tzBlock, inFutureJobs, inUnusableTpKeys);
		tzsCalculator.preCalculateStatData(inTransferTypesRequired);
		QueueServerClass serverClass = QueueServerClass.getUndefinedTransferTypeRequest();
		resultMap.put(serverClass.getPreferrableTransferTypeAsString(), tzsCalculator.getStatTzTrafficRegime(serverClass));
		if (inTransferTypesRequired) {
			serverClass = QueueServerClass.getAsynchronousTransferType();
			resultMap.put(serverClass.getPreferrableTransferTypeAsString(), tzsCalculator.getStatTzTrafficRegime(serverClass));
			serverClass = QueueServerClass.getSynchronousTransferType();
			resultMap.put(serverClass.getPreferrableTransferTypeAsString(), tzsCalculator.getStatTzTrafficRegime(serverClass));
		}
		return resultMap;
	}

    @Override
	@NotNull
	public CompassDirectionEnum getBerthCompassDirection(@NotNull VesselVisitBerthing inVvb) {
		// Maps the berth bin's facing direction in degrees to a compass point: 0 to 45 and above
		// 315 give NORTH, above 45 to 135 EAST, above 135 to 225 SOUTH, and above 225 to 315 WEST.
		// Example: 45 gives NORTH, 90 EAST, 315 WEST, 350 NORTH. A negative value, a missing berth
		// position, side or facing, or a bin that is not a Berth gives UNKNOWN.
		LocPosition berthPosition = inVvb.getBrthgPosition();
		if (berthPosition == null) {
			LOGGER.debug("Can't find berth position for vessel visit berthing: " + inVvb);
			return CompassDirectionEnum.UNKNOWN;
		}
		BerthSideTypeEnum berthSideTypeEnum = inVvb.getBrthgShipSideTo();
		if (berthSideTypeEnum == null) {
			LOGGER.debug("Can't find shipSideTo for vessel visit berthing: " + inVvb);
			return CompassDirectionEnum.UNKNOWN;
		}
		AbstractBin posBin = berthPosition.getPosBin();
		if (!AbstractBin.isBinInstanceOf(posBin, Berth.class)) {
			LOGGER.debug("Vessel visit berthing position bin is not a Berth: " + inVvb + " bin=" + (posBin != null ? posBin.toString() : "null"));
			return CompassDirectionEnum.UNKNOWN;
		}
		Berth vesselBerth = Berth.downcast(posBin);
		Double facingDirection = vesselBerth.getBthFacingDirectionDeg();//degree equivalent of compass direction

		CompassDirectionEnum facingDirectionEnum = CompassDirectionEnum.UNKNOWN;
		if (facingDirection != null) {//[0-360]
			if (	(NumberUtils.compare(facingDirection,0d)>=0 && NumberUtils.compare(facingDirection,45d)<=0)
					||(NumberUtils.compare(facingDirection,315d)==1)
			){
				facingDirectionEnum = CompassDirectionEnum.NORTH;
			}else if (NumberUtils.compare(facingDirection,45d)==1 && NumberUtils.compare(facingDirection,135d)<=0){
				facingDirectionEnum = CompassDirectionEnum.EAST;
			}else if (NumberUtils.compare(facingDirection,135d)==1 && NumberUtils.compare(facingDirection,225d)<=0 ){
				facingDirectionEnum =CompassDirectionEnum.SOUTH;
			}else if (NumberUtils.compare(facingDirection,225d)==1 && NumberUtils.compare(facingDirection,315d)<=0 ){
				facingDirectionEnum =CompassDirectionEnum.WEST;
			}
			return facingDirectionEnum;
		}else{
			LOGGER.debug("Can't resolve facing direction for berth bin: " + vesselBerth);
			return CompassDirectionEnum.UNKNOWN;
		}
	}

	@Override
	@NotNull
	public CompassDirectionEnum getVesselCompassDirection(@NotNull VesselVisitBerthing inVvb) {
		// A missing berth side gives UNKNOWN before the berth direction is looked up.
		BerthSideTypeEnum berthSideTypeEnum = inVvb.getBrthgShipSideTo();
		if (berthSideTypeEnum == null) {
			LOGGER.debug("Can't find shipSideTo for vessel visit berthing: " + inVvb);
			return CompassDirectionEnum.UNKNOWN;
		}
		return this.getVesselCompassDirection(getBerthCompassDirection(inVvb), berthSideTypeEnum);
	}

	private CompassDirectionEnum getVesselCompassDirection(@NotNull CompassDirectionEnum inFacingDirection, @NotNull BerthSideTypeEnum inBerthSideTypeEnum) {
		// Starboard turns the berth's facing direction a quarter turn clockwise, port side a
		// quarter turn counter-clockwise, and stern-side-to keeps it. Example: a berth facing
		// NORTH gives EAST for starboard and WEST for port side. Any other side, or an UNKNOWN
		// facing, gives UNKNOWN with a warning.
		CompassDirectionEnum compassDirection = CompassDirectionEnum.UNKNOWN;
		if (BerthSideTypeEnum.STARBOARD.equals(inBerthSideTypeEnum)) {
			if (CompassDirectionEnum.NORTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.EAST;
			} else if (CompassDirectionEnum.EAST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.SOUTH;
			} else if (CompassDirectionEnum.SOUTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.WEST;
			} else if (CompassDirectionEnum.WEST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.NORTH;
			}
		} else if (BerthSideTypeEnum.PORTSIDE.equals(inBerthSideTypeEnum)) {
			if (CompassDirectionEnum.NORTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.WEST;
			} else if (CompassDirectionEnum.WEST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.SOUTH;
			} else if (CompassDirectionEnum.SOUTH.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.EAST;
			} else if (CompassDirectionEnum.EAST.equals(inFacingDirection)) {
				compassDirection = CompassDirectionEnum.NORTH;
			}
		} else if (BerthSideTypeEnum.STERNSIDETO.equals(inBerthSideTypeEnum)) {
			compassDirection = inFacingDirection;
		}

		if (CompassDirectionEnum.UNKNOWN.equals(compassDirection)) {
			LOGGER.warn("Could not determine vessel compass direction[facingDirection=" + inFacingDirection + " berthSideTo=" + inBerthSideTypeEnum + "]");
		}

		return compassDirection;
	}


	private static boolean isInboundOrSyncTransfer(ControlHorizTransferTypeEnum inHTrType) {
        // True for inbound or synchronous transfer types.
        return ControlUtils.isInboundTransfer(inHTrType) || ControlUtils.isSyncTransfer(inHTrType);
    }


	/**
	 *	For ASC, only moves to a TZ position or moves crossing block borders require TZDecking ranges; gate moves never do
	 *	For ITV we always have to check if ASC is working the WI to TZ q position
	 *	Other CHEs do not require TZ access
	 */
	private boolean dispatchRequiresTzAccess(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
		// ITVs always need TZ access. Automated yard cranes need it unless the WI is a gate
		// delivery or receive, and then only for moves into a transfer zone or between different
		// ASC blocks. Other CHEs never need it.
		if (inChe.isItv()) {
			return true;//even if wi from or to is not TZ, ASC sharing TZ Decking range might be using this q, so we have to consider this
		} else if (inChe.isAutomatedYardCrane()) {

			if (inWorkInstruction.isGateDelivery() || inWorkInstruction.isGateReceive()) {
				return false;
			}

			/*
			For ASC we have to check if 'To' position is TZ-related, or if the move crosses block borders.
			 */
			if (inWorkInstruction.getWiToPosition().isTransferZone()) {
				return true;
			}
			if (!ControlUtils.doPositionsBelongToSameAscBlock(inWorkInstruction.getWiToPosition(), inWorkInstruction.getWiFromPosition())) {//we are crossing block borders
				return true;//need TZ Decking access
			}

		}

		return false;
	}

	/**
	 * Same as the three-argument variant, with the paired WI looked up when needed.
	 * @param inChe
	 * @param inWorkInstruction
	 * @return
	 */
	static boolean dispatchToOtherCheIncompatibleWithTzDecking(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {

        // Passes no paired WI, so one is looked up if needed.
        return dispatchToOtherCheIncompatibleWithTzDecking(inChe, inWorkInstruction, null);
    }


    /**
	 * Attempt to dispatch a job to a requesting resource incompatible with the TZ Decking mechanism
	 * Step 1: If other CHE is not an automated yard crane, it is incompatible only when the ASC working the WI or its paired WI is laden at row.
	 * Step 2: If other CHE is an RTG or RMG, incompatible with TZ Decking mechanism. Return true.
	 * Step 3: Otherwise:
	 *	3.1 Determine master WI; if none, return false.
	 *	3.2 If master WI is dispatched to a chassis or yard truck, it is NOT compatible with the TZ Decking mechanism. Return true.
	 *	3.3 If master WI is not dispatched to an ITV, return false.
	 * 	3.4 Otherwise return true.
	 *
	 * @param inChe
	 * @param inWorkInstruction
	 * @param inPairedWorkInstruction
     * @return
     */
    static boolean dispatchToOtherCheIncompatibleWithTzDecking(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @Nullable  WorkInstruction inPairedWorkInstruction) {

		if (inChe.isAutomatedYardCrane()) {
		    // For an automated yard crane, RTG or RMG kinds are always incompatible. Otherwise, no
		    // master WI means compatible; a master WI dispatched to a chassis or yard truck means
		    // incompatible; an ITV-dispatch flag that is off means compatible. Any other case is
		    // incompatible.
		    if (inChe.getCheKindEnum()==CheKindEnum.RTG || inChe.getCheKindEnum()==CheKindEnum.RMG){
                return true;
            }

			UnitYardVisit uyv = inWorkInstruction.getWiUyv();
			WorkInstruction masterWi = TransferZoneDeckerUtils.getMasterWorkInstruction(uyv);
			if (masterWi == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("dispatchToOtherCheIncompatibleWithTzDecking (false): no master wi could be determined " + inWorkInstruction.describeWi());
				}
				return false;
			}
			if (ControlUtils.isUtrWorkInstruction(masterWi)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("dispatchToOtherCheIncompatibleWithTzDecking (true): master wi is dispatched to a chassis or tt " + masterWi.describeWi());
				}
				return true;
			}
			if (!masterWi.getWiEcStateItvDispatch()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("dispatchToOtherCheIncompatibleWithTzDecking (false): master wi EcStateItvDispatch flag = false" + masterWi.describeWi());
				}
				return false;
			}

		} else {
			// For any other CHE, dispatch is incompatible only when the ASC dispatched to the WI,
			// or to its paired WI, is laden at the row.
			Che theAsc = getAscForWiOrItsTwin(inWorkInstruction, inPairedWorkInstruction);
			return theAsc != null && CheJobStepStateEnum.LADENATROW.equals(theAsc.getCheJobStepStateEnum());
		}

		return  true;
	}


	private static Che getAscForWiOrItsTwin(@NotNull WorkInstruction inWiForDecking, @Nullable WorkInstruction inPairedWorkInstruction) {
		// The WI's own CHE counts only when the WI is dispatched. Otherwise the given paired WI,
		// or one looked up ignoring completed ones, supplies its CHE if dispatched. Returns null
		// when neither is dispatched.
		Che ascChe = null;
		if (inWiForDecking.getWiEcStateDispatch()) {
			ascChe = inWiForDecking.getWiChe();
		} else {
			WorkInstruction pairedWi = inPairedWorkInstruction != null ? inPairedWorkInstruction : ControlUtils.getPairedWIConsiderCompleted(inWiForDecking, false);
			if (pairedWi != null) {
				if (pairedWi.getWiEcStateDispatch()) {
					ascChe = pairedWi.getWiChe();
				}
			}
		}
		return ascChe;
	}

	boolean isWiReadyForTzDecking(@NotNull WorkInstruction inWI) {
		// Yard moves not from a QC platform are ready, and so are rail moves. From a QC
		// transfer-zone platform the WI must be CARRY_UNDERWAY. All other cases, including other
		// QC platform positions, need CARRY_READY or CARRY_UNDERWAY.
		if (inWI.getWiFromPosition().isYardPosition()) {
			if (!inWI.getWiFromPosition().isQcPlatformPosition()) {
				return true;    //otherwise block PU
			} else {
				if (inWI.getWiFromPosition().isQcTransferZonePosition()) {//otherwise block PU
					return WiMoveStageEnum.CARRY_UNDERWAY.equals(inWI.getWiMoveStage()); //otherwise block regular PU
				}
			}
		}

		if (inWI.getWiFromPosition().isRailPosition()) {
			return true;
		}

		if (WiMoveStageEnum.CARRY_READY.equals(inWI.getWiMoveStage())) {
			return true;
		}

		if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWI.getWiMoveStage())) {
			return true;
		}

		LOGGER.debug("WI NOT ready for TZ Decking; probably wrong move stage:" + inWI.describeWi());
		return false;
	}

	/**
	 * This method retrieves and adds the list of preferred transfer point locations for given work instruction (from).
	 * See the preferred transfer point manager for details on how it is determined.
	 */
	private void addPreferredTPsForTZDecking(List<AbstractBin> inPreferredBinList, WorkInstruction inContextWI, Che inAGV, QueueServerClass inQueueServerClass, TransferZoneRedeckingPreference inRedeckingPreference) {
		// Adds up to two transfer points through the collector. The first is the AHT's current
		// transfer point, when its TZ is associated with the WI's from-block. The second, for a
		// REFINE preference, is the WI's planned TZ transfer point. The collector decides which
		// are kept.
		if (inPreferredBinList == null || inContextWI == null) {
			return;
		}
		PreferredTpCollector preferredTzManager = new PreferredTpCollector(inQueueServerClass);
		LocPosition fromPos = inContextWI.getWiFromPosition();
		AbstractBin fromBin = fromPos != null ? fromPos.getPosBin() : null;
		AbstractBin fromBlock = fromBin != null ? fromBin.findAncestorBinAtLevel(Long.valueOf(2L)) : null;
		// Attempt to add the TP where the AGV is located
		if (inAGV != null) { // if there is an AGV
			LocPosition agvPos = inAGV.getCheLastKnownLocPos();
			AbstractBin agvBin = agvPos != null ? agvPos.getPosBin() : null;
			if (AbstractBin.isBinInstanceOf(agvBin, YardStack.class)) {
				YardStack agvTP = (YardStack)HibernateApi.getInstance().downcast(agvBin, YardStack.class);
				AbstractBin agvBlock = agvBin != null ? agvBin.findAncestorBinAtLevel(Long.valueOf(2L)) : null;
				StackBlock agvTZ = (StackBlock)HibernateApi.getInstance().downcast(agvBlock, StackBlock.class);
				// If AGV is at a pad from which WI.level3block can rehandle to AGV, add that pad as a preference.
				if (fromBlock != null && agvTZ != null && TransferZoneAssociation.existsTransferZoneAssociation(fromBlock, agvTZ)) {
					preferredTzManager.attemptAddTpLane(agvTP, PreferredTpCollector.PreferredTpReason.AGV_AT_TP);
				}
			}
		}
		// Attempt to add the intended pad
		if (TransferZoneRedeckingPreference.REFINE.equals(inRedeckingPreference)) {
			LocPosition wiPos = inContextWI.getWiToPosition();
			// if the intended position is a TP in a transfer zone, then get the bin and add it.
			if (wiPos.isTransferZone() && AbstractBin.isBinInstanceOf(wiPos.getPosBin(), YardStack.class)) {
				YardStack tp = (YardStack)_hibernateApi.downcast(wiPos.getPosBin(), YardStack.class);
				preferredTzManager.attemptAddTpLane(tp, PreferredTpCollector.PreferredTpReason.PLAN_TO_TP);
			}
		}
		// Get the preferred TPs
		inPreferredBinList.addAll(preferredTzManager.getPreferredTpList());
	}

	/**
	 * Finds the active WorkInstruction that correlates with input WorkAssignment.
	 * Null can be returned if no result found.
	 *
	 * @param inWa a WorkAssignment
	 * @return a WorkInstruction found by the WorkAssignment
	 */
	@Override
	@Nullable
	public WorkInstruction findActiveWorkInstructionForWorkAssignment(@Nullable WorkAssignment inWa) {
		// Only WIs linked through their CHE work assignment are searched, not those linked through
		// the ITV assignment. The first one not considered complete, in query order, is returned.
		if (inWa == null) {
			return null;
		}

		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
		dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, inWa.getWorkassignmentGkey()));
		List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		for (WorkInstruction wi : wiList) {
			if (wi.mayConsiderComplete()) {
				continue;
			}

			return wi;
		}

		return null;
	}

	@Override
	/**
	 * Checks if the WorkAssignment is expeditable.
	 * Reasons why it is not expeditable are returned as warnings in the message collector;
	 * an empty collector means the WorkAssignment is expeditable.
	 */
	public MessageCollector isExpeditableWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
		// Checks in order, stopping at the first failure with one warning: the assignment must be
		// ACCEPTED, and its CHE must be an AGV or automated truck parked at the parallel buffer.
		// Any AGV then passes if the setting allows it. Otherwise the primary queue's WIs must be
		// loadable as planned, or, if the stow-factor setting allows it, swappable with another WI
		// in that queue.
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		WaStatusEnum waStatusEnum = inWorkAssignment.getWorkassignmentStatusEnum();
		if (!WaStatusEnum.ACCEPTED.equals(waStatusEnum)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("WA(%s) is not expeditable since WaStatusEnum(%s)", inWorkAssignment.describeWa(), waStatusEnum));
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WA_STATUS, null, new Object[]{inWorkAssignment, waStatusEnum});
			return mc;
		}

		// Checking that the CHE is an AGV or automated truck.

		Che che = inWorkAssignment.getWorkassignmentChe();
		CheKindEnum cheKindEnum = che.getCheKindEnum();
		if (!che.isAgvOrAutoTruck()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("WA(%s) is not expeditable since CheKindEnum(%s)", inWorkAssignment.describeWa(), cheKindEnum));
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_CHE_KIND, null, new Object[]{inWorkAssignment, cheKindEnum});
			return mc;
		}

		// ITV parked at parallel buffer : CheJobStepStateEnum.ATPARALLELBUFFER
		CheJobStepStateEnum cheJobStepStateEnum = che.getCheJobStepStateEnum();
		if (!CheJobStepStateEnum.ATPARALLELBUFFER.equals(che.getCheJobStepStateEnum())) {
			if (LOGGER.isDebugEnabled()) {
				String cause = String.format("CheJobStepState(%s) is not 'AT_PARALLELBUFFER'", cheJobStepStateEnum);
				LOGGER.debug(String.format("WA(%s) is not expeditable since %s", inWorkAssignment.describeWa(), cause));
			}
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_CHE_NOT_AT_PARALLELBUFFER, null, new Object[]{inWorkAssignment, cheJobStepStateEnum});
			return mc;
		}

		ConfigProvider configProvider = (ConfigProvider)Roastery.getBean("configProvider");
		Boolean allowAnyAgv = (Boolean)configProvider.getEffectiveSetting(ContextHelper.getThreadUserContext(), VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER);
		// The setting is unboxed directly, so it must resolve to a value.
		if (allowAnyAgv) { //if the setting is set to true any agv that is at the parallel buffer will be considered expeditable
			if (LOGGER.isDebugEnabled()) {
				String cause = String
						.format("setting %s is set to true and Agv: %s is at the parallel buffer", VesselConfig.CRANE_HATCHCLERK_ALLOW_ANY_AGV_FROM_PARALLELBUFFER, che.getCheShortName());
				LOGGER.debug(String.format("WA(%s) is expeditable since %s", inWorkAssignment.describeWa(), cause));
			}
			return mc;
		}

		IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
		List<WorkInstruction> wis = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Found WIs " + WorkInstruction.listOfWisAsString(wis) + " related to " + inWorkAssignment.describeWa());
		}
		// If there are no WIs then this ItvWA is not expediting QC.
		// Hence should not be allowed to pickup at the parallel buffer.
		if (wis == null || wis.isEmpty()) {
			LOGGER.debug(String.format("WA(%s) is not expeditable since  related WorkInstruction or WorkQueue not found", inWorkAssignment.describeWa()));
			mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_RELATED_ENTITY_NOT_FOUND, null, new Object[]{inWorkAssignment});
			return mc;
		} else {
			WorkQueue primaryWorkQueue = null;
			//find primary order
			for (WorkInstruction wi : wis) {
				// The primary queue is that of the first WI whose ITV dispatch order is SINGLE or
				// TWIN_FIRST.
				JobExecutionOrderEnum jobExecutionOrder = AbstractJobExecutionOrderEnum.convertFrom(wi.getWiItvDispatchOrder());
				if (JobExecutionOrderEnum.SINGLE.equals(jobExecutionOrder) || JobExecutionOrderEnum.TWIN_FIRST.equals(jobExecutionOrder)) {
					primaryWorkQueue = wi.getWiWorkQueue();
					break;
				}
			}

			if (primaryWorkQueue == null) {
				if (LOGGER.isDebugEnabled()) {
					String cause = " the 'primary' workqueue could not be determined";
					LOGGER.debug(String.format("WA(%s) is not expeditable since %s", inWorkAssignment.describeWa(), cause));
				}
				mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WQ_NOT_DETERMINED, null, new Object[]{inWorkAssignment});
				return mc;
			}

			List<WorkInstruction> applicableWIs = new ArrayList<>();
			for (WorkInstruction wi : wis) {
				if (primaryWorkQueue.equals(wi.getWiWorkQueue())) {
					applicableWIs.add(wi);
				}
			}

			// Because of the short-circuit, once one WI is found not loadable the later WIs are
			// not checked.
			boolean canBeLoaded = true;
			for (WorkInstruction wi : applicableWIs) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Checking if " + wi.describeWi() + " can be loaded to " + wi.getWiToPosition());
				}
				try {
					canBeLoaded = canBeLoaded && ExpediterUtils.isLoadable(wi, wi.getWiToPosition());
				}
				catch (BizViolation bv) {
					LOGGER.debug("Exception occurred determining if WI " + wi + " can be loaded: " + bv.getMessage());
					canBeLoaded = false;
				}
			}
			if (canBeLoaded) {
				if (LOGGER.isDebugEnabled()) {
					String cause = String.format("Work instructions %s can be loaded to their planned location.", WorkInstruction.listOfWisAsString(applicableWIs));
					LOGGER.debug(String.format("WA(%s) is expeditable since %s", inWorkAssignment.describeWa(), cause));
				}
				return mc;
			}
			Boolean allowUnitWithMatchingStowFactor = (Boolean)configProvider.getEffectiveSetting(ContextHelper.getThreadUserContext(),
					VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS);
			if (!allowUnitWithMatchingStowFactor) {
				if (LOGGER.isDebugEnabled()) {
					String cause = String
							.format("setting %s is set to false and the units at parallel buffer cannot currently be loaded as planned", VesselConfig.CRANE_HATCHCLERK_ALLOW_UNIT_LOAD_WITH_MATCHING_STOWFACTORS);
					LOGGER.debug(String.format("WA(%s) is not expeditable since %s", inWorkAssignment.describeWa(), cause));
				}
				mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_UNITS_NOT_LOADABLE_TO_PLAN, null, new Object[]{inWorkAssignment});
				return mc;
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Checking if WIs are swappable with another in queue: " + primaryWorkQueue);
			}
			try {
				// Only warning messages from the swap check are copied. A BizViolation is
				// registered and reported as an unknown reason.
				MessageCollector mcSwap = ExpediterUtils.isSwappable(applicableWIs, primaryWorkQueue, inWorkAssignment);
				if(mcSwap.containsMessageLevel(MessageLevel.WARNING)){
					for (Object message : mcSwap.getMessages()) {
						mc.appendMessage((UserMessage) message);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("isSwappable MessageCollector has message: " + message.toString());
						}
					}
				}
			}
			catch (BizViolation bv) {
				LOGGER.debug("Exception occurred determining if WIs for " + inWorkAssignment.describeWa() + " can be swapped: " + bv.getMessage());
				mc.registerExceptions(bv);
				mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_UNKNOWN_REASON, null, new Object[]{inWorkAssignment});
			}
			return mc;
		}
	}

	/**
	 * Prepares the work assignment for deletion: work instructions and drive instructions drop their links to it.
	 *
	 *  @param inWorkAssignmentKey gkey of the work assignment
	 */
	public void prepareWorkAssignmentForDelete(@NotNull Serializable inWorkAssignmentKey) {

		// Runs in its own persistence transaction. Each associated WI drops the assignment from
		// its CHE or ITV link when that link is this assignment, and the assignment's drive
		// instruction is detached. Severe errors go to the thread's message collector, or to the
		// bound transaction parameters when there is no collector.
		PersistenceTemplate persistenceTemplate = new PersistenceTemplate(ContextHelper.getThreadUserContext() );
		MessageCollector messageCollector = persistenceTemplate.invoke(new CarinaPersistenceCallback() {

			protected void doInTransaction() {

				List<WorkInstruction> workInstructions = WorkInstruction.findAssociatedWorkInstruction(inWorkAssignmentKey);
				for(WorkInstruction wi : workInstructions){
					if(wi != null) {
						if (wi.getWiCheWorkAssignment() != null && inWorkAssignmentKey.equals(wi.getWiCheWorkAssignment().getWorkassignmentGkey())) {
							wi.setFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT, null);
						}
						if (wi.getWiItvWorkAssignment() != null && inWorkAssignmentKey.equals(wi.getWiItvWorkAssignment().getWorkassignmentGkey())) {
							wi.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT, null);
						}
					}
				}

				//reset the work assignment in the DI
				DriveInstruction driveInstruction = DriveInstruction.findBy((Long)inWorkAssignmentKey);
				if(driveInstruction != null){
					driveInstruction.setDiWorkAssignment(null);
				}
			}
		});

		if (messageCollector.hasError()) {
			MessageCollector mainMc = ContextHelper.getThreadMessageCollector();
			List<UserMessage> errList = messageCollector.getMessages(MessageLevel.SEVERE);
			if (mainMc != null) {
				for (UserMessage um : errList) {
					mainMc.appendMessage(um);
				}
			} else { // Context MC is not available. Log it to the transaction parms.
				TransactionParms parms = TransactionParms.getBoundParms();
				if (parms != null) { // Transaction is available.
					parms.setMessageCollector(messageCollector);
				}
			}
		}
	}

	/**
	 * Pre-dispatch unit to move starts.
	 *
	 * @param inWorkInstruction     Pre-dispatched work instruction
	 * @param inWorkAssignment      WA correlating with inWorkInstruction
	 * @param inJobExecutionOrderEnum The order (single, twin first, etc.) that the passed WorkInstruction may or must be executed in.
	 * @param inAssignWiToWa        Whether or not to update intended assignment.
	 * @param inPrefTransferLocationAtOrigin UFV's preferred transfer location when construct unit move
	 * @param inPreferableTransferTypeAtOrigin queueServerClass of yard stowage rqmnt
	 * @param inPrefTransferLocationAtDest WI's preferred transfer location when construct unit move
	 * @param inPreferableTransferTypeAtDest WI's decking restrict
	 */
	@Override
	public void preDispatchUnitMoveToPendingAssignment(@NotNull WorkInstruction inWorkInstruction,
													   @NotNull WorkAssignment inWorkAssignment,
													   @NotNull JobExecutionOrderEnum inJobExecutionOrderEnum,
													   boolean inAssignWiToWa,
													   TransferLocationEnum inPrefTransferLocationAtOrigin,
													   QueueServerClass inPreferableTransferTypeAtOrigin,
													   TransferLocationEnum inPrefTransferLocationAtDest,
													   QueueServerClass inPreferableTransferTypeAtDest) {

		// Acts only on assignments in PENDING_DISPATCH; other statuses leave everything unchanged.
		// Nothing here changes the assignment's own status.
		if (!WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum())) {
			return;
		}

		String currentWaMsg = "";
		String prevWaMsg = "";
		String intendedCheMsg = "";
		if (inWorkAssignment.getWorkassignmentChe().isItv()) {
			intendedCheMsg = " and updated the intended CHE to: " + inWorkAssignment.getWorkassignmentChe().getCheShortName();

			// For ITVs the intended CHE is updated, and the dispatch order whenever it converts to
			// a value. The ITV assignment link is updated only when requested.
			inWorkInstruction.updateIntendedChe(inWorkAssignment.getWorkassignmentChe());

			if (inAssignWiToWa) {
				WorkAssignment wa = inWorkInstruction.getWiItvWorkAssignment();
				// An existing ITV assignment that is still incomplete is never replaced.
				if (wa == null || !wa.isWorkAssignmentIncomplete()) {
					prevWaMsg = (inWorkInstruction.getWiItvWorkAssignment() != null) ? ", replacing previous " + inWorkInstruction.getWiItvWorkAssignment().describeWa() : "";
					inWorkInstruction.updateWiItvWorkAssignment(inWorkAssignment);
					currentWaMsg = ", to " + inWorkAssignment.describeWa();
				}
			}

			// A null dispatch order leaves the current order in place.
			Long dispatchOrder = inJobExecutionOrderEnum.convertTo();
			if (dispatchOrder != null) {
				inWorkInstruction.updateWiItvDispatchOrder(dispatchOrder);
			}
		} else {
			inWorkInstruction.updateWiCheWorkAssignment(inWorkAssignment);
		}

		// StowageRestriction refers to the origin. DeckingRestriction refers to the destination.
		// In order to remain compliant with both, UFV.YardStowageType and the WI's decking restriction can be set when construct unit move.
		UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
		// Each of the four transfer preferences is written only when given. For an ASH CHE, a
		// given transfer type always sets the stowage and decking restrictions to GROUND.
		if (inPreferableTransferTypeAtOrigin != null ) {
			ufv.setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, getStowageRestrictionEnum(inWorkAssignment, inPreferableTransferTypeAtOrigin));
		}
		if (inPrefTransferLocationAtOrigin != null) {
			ufv.setFieldValue(InventoryField.UFV_PREFERRED_TRANSFER_LOCATION, inPrefTransferLocationAtOrigin);
		}
		
		if (inPreferableTransferTypeAtDest != null) {
			inWorkInstruction.setFieldValue(MovesField.WI_DECKING_RESTRICT, getDeckingRestrictionEnum(inWorkAssignment, inPreferableTransferTypeAtDest));
		}
		if (inPrefTransferLocationAtDest!= null) {
			inWorkInstruction.setFieldValue(MovesField.WI_PREFERRED_TRANSFER_LOCATION, inPrefTransferLocationAtDest);
		}

		// Both the WI and the facility visit are saved and flushed at once.
		_hibernateApi.saveOrUpdate(inWorkInstruction);
		_hibernateApi.saveOrUpdate(ufv);
		_hibernateApi.flush();
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Pre-dispatched " + inWorkInstruction.describeWi() + currentWaMsg + prevWaMsg + intendedCheMsg);
		}
	}
	/**
	 * Returns the UnitFacilityVisits of the units in the latest QC dispatch transaction of the given WorkInstruction's
	 * QC work assignment.
	 * @param inWorkInstruction the work instruction whose CHE work assignment is checked
	 * @return the UFVs in the same QC transaction, empty if none are found
	 */
	private List<UnitFacilityVisit> getUfvsInSameQcTran(@NotNull WorkInstruction inWorkInstruction) {
		// Looks up, in turn, the latest DSPT transaction id among the QC assignment's events, the
		// UCID unit references in that transaction, and the facility visits with those references.
		// An assignment that is not a QC move, or any step that comes back empty, gives an empty
		// list.
		List<UnitFacilityVisit> ufvsInTran = new ArrayList<>();
		WorkAssignment qcWa = inWorkInstruction.getWiCheWorkAssignment();
		if (qcWa != null && qcWa.getWorkassignmentMovePurposeEnum() == WaMovePurposeEnum.QC_MOVE){
			String tranId = getControlFinder().findLatestEcEventTransactionId(qcWa, "DSPT");
			if (tranId != null && !tranId.isEmpty()){
				List<String> unitRefs = getControlFinder().findUnitRefsFromQcTranEcEvents(tranId, "UCID");
				if (!unitRefs.isEmpty()) {
					ufvsInTran = getControlFinder().findUfvsWithUnitRefs(unitRefs.toArray(new String[unitRefs.size()]));
				}
			}
		}
		return ufvsInTran;
	}
	@Override
	public boolean isAnyOtherWiInSameQcTranToApron(@NotNull WorkInstruction inWorkInstruction) {
		// Companions are the other units of the same QC transaction; one without a next WI is
		// skipped with a warning. Returns true as soon as one companion's next WI goes to the
		// apron.
		List<UnitFacilityVisit> ufvsInTran = getUfvsInSameQcTran(inWorkInstruction);
		for(UnitFacilityVisit ufv: ufvsInTran){
			if(ufv.equals(inWorkInstruction.getWiUfv())){
				continue;
			}
			WorkInstruction companionWi = ufv.getNextWorkInstruction();
			if(companionWi == null){
				LOGGER.warn(ufv.toString() + ", companion of " + inWorkInstruction.describeWi() +  " in same QC transaction has no plan");
				continue;
			}
			if(companionWi.getWiToPosition().isApron()){
				return true;
			}
		}
		return false;
	}


  /**
   * Diverts the given wi and the other wis of the same QC transaction to the apron.
   *
   * @param inWorkInstruction The input wi
   */
  @Override
  public void divertWisOfSameQcTranToApron(@NotNull WorkInstruction inWorkInstruction) {
    // The given WI is diverted first, then each companion's next WI. Companions without a plan are
    // skipped.
    updateMoveToApron(inWorkInstruction);
    List<UnitFacilityVisit> ufvsInTran = getUfvsInSameQcTran(inWorkInstruction);
    for (UnitFacilityVisit ufv : ufvsInTran) {
      // no change to the originating move itself
      if (ufv.equals(inWorkInstruction.getWiUfv())) {
        continue;
      }
      WorkInstruction companionWi = ufv.getNextWorkInstruction();
      if (companionWi == null) {
        LOGGER.warn(ufv.toString() + ", companion of " + inWorkInstruction.describeWi() + " in same QC transaction has no plan");
        continue;
      }
      updateMoveToApron(companionWi);
    }
  }

  @Override
  @Nullable
  public WorkInstruction updateMoveToApron(@NotNull WorkInstruction inWorkInstruction) {
    // Handles only vessel load, vessel discharge and shift-on-board WIs that are not already
    // planned to the apron. When an apron block exists, a WI starting at the apron is bypassed
    // instead, and any other WI is redirected there, with a load becoming a yard move. If the
    // original destination was a vessel or protected yard position, a bypassed new WI to it is
    // created with the next move number and returned.
    LocPosition originalPlannedPos = inWorkInstruction.getWiToPosition();
    if (originalPlannedPos.isApron()) {
      LogUtils.forceLogAtInfo(LOGGER, inWorkInstruction.describeWi() + " is already planned to Apron");
      return null;
    }
    if (!WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())
            && !WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind())
            && !WiMoveKindEnum.ShiftOnBoard.equals(inWorkInstruction.getWiMoveKind())) {
      LogUtils.forceLogAtInfo(LOGGER, "Invalid attempt to update a move with movekind "
              + inWorkInstruction.getWiMoveKind() + " to apron. Doing nothing");
      return null;
    }

    LocPosition alternatePosition = getApronBlockPosition();
    if (alternatePosition != null) {
      LocPosition fromPos = inWorkInstruction.getWiFromPosition();
      if (fromPos.isApron()) {
        LogUtils.forceLogAtInfo(LOGGER, "Not diverting " + inWorkInstruction.describeWi() + " to apron, bypassing it");
        inWorkInstruction.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        // The WI itself is returned so callers know it was bypassed rather than diverted.
        return inWorkInstruction;
      }
      LogUtils.forceLogAtInfo(LOGGER, "Diverting " + inWorkInstruction.describeWi() + " to apron");
      inWorkInstruction.updateWiPosition(alternatePosition);
      //change kind of a load to YARDMOVE
      if (WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind())) {
        LogUtils.forceLogAtInfo(LOGGER, "Updating move kind " + inWorkInstruction.describeWi() + " to ["
                + WiMoveKindEnum.YardMove + "]");
        inWorkInstruction.updateWiMoveKind(WiMoveKindEnum.YardMove);
      }
    }

    //Append a new bypassed plan to the original planned position
    if (originalPlannedPos.isVesselPosition() || originalPlannedPos.isProtectedYardPosition()) {
      // The new plan keeps the original queue, sequence and estimated time, so the move to the
      // original destination stays recorded in a bypassed state.
      WorkInstruction newWi = WorkInstruction.createWorkInstruction(inWorkInstruction.getWiUyv(),
              inWorkInstruction.calculateNewWiMoveNumberNext(),
              inWorkInstruction.getWiWorkQueue(),
              inWorkInstruction.getWiSequence().intValue(),
              originalPlannedPos
      );
      LogUtils.forceLogAtInfo(LOGGER, "Appended a new plan " + newWi.describeWi() + ", and Bypassing it");
      newWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
      newWi.setEstimatedMoveTime(inWorkInstruction.getWiEstimatedMoveTime());
      HibernateApi.getInstance().saveOrUpdate(newWi);
      return newWi;
    }
    return null;
  }

  @Nullable
  private static LocPosition getApronBlockPosition() {
    // Resolves the yard's apron block as a BASIC20 yard position in the thread's facility. Returns
    // null when the yard has no apron block.
    Yard yard = ContextHelper.getThreadYard();
    AbstractBin ybm = yard.getYrdBinModel();
    AbstractBin apronBin = YardBinModel.findApronBlock(ybm.getAbnGkey());
    if (apronBin != null) {
      return LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
              LocTypeEnum.YARD,
              yard.getYrdId(),
              apronBin.getAbnName(),
              null,
              EquipBasicLengthEnum.BASIC20);
    }
    return null;
  }

  @Nullable
  private static DeckingRestrictionEnum getDeckingRestrictionEnum(@Nullable WorkAssignment inWorkAssignment, @Nullable QueueServerClass inPreferableTransferType) {
    if (inWorkAssignment != null) {
      if (CheKindEnum.ASH.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum())) {
        return DeckingRestrictionEnum.GROUND;
      }
    }
    if (inPreferableTransferType == null) {
      return null;
    }
    if (inPreferableTransferType.isSynchronous()) {
      return DeckingRestrictionEnum.TRANSFER_DIRECT;
    } else if (inPreferableTransferType.isAsynchronous()) {
      return DeckingRestrictionEnum.TRANSFER_RACK;
    } else {
      return DeckingRestrictionEnum.NONE;
    }
  }

  @Nullable
  private static YardStowRqmntEnum getStowageRestrictionEnum(@Nullable WorkAssignment inWorkAssignment, @Nullable QueueServerClass inPreferableTransferType) {
    if (inWorkAssignment != null) {
      if (CheKindEnum.ASH.equals(inWorkAssignment.getWorkassignmentChe().getCheKindEnum())) {
        return YardStowRqmntEnum.GROUND;
      }
    }
    if (inPreferableTransferType == null) {
      return null;
    }
    if (inPreferableTransferType.isSynchronous()) {
      return YardStowRqmntEnum.TRANSFER_DIRECT;
    } else if (inPreferableTransferType.isAsynchronous()) {
      return YardStowRqmntEnum.TRANSFER_RACK;
    } else {
      return YardStowRqmntEnum.EITHER;
    }
  }

  @Override
  public boolean isWorkQueueConfigured(@NotNull WorkQueue inWq, @Nullable CarrierVisit inCarrierVisit) {
    // A queue counts as configured only when it has a carrier visit whose ship bin model has an
    // LCG mode other than ESTIMATED, and a vessel offset that is not the invalid-offset token.
    // Each failure returns false, with its reason in the debug log.
    if (inCarrierVisit == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "no carrier visit was found"));
      }
      return false;
    }
    ShipBinModel shipBinModel = (ShipBinModel) inCarrierVisit.getCarrierBinModel();
    if (shipBinModel == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "no ship bin model was found"));
      }
      return false;
    }

    ShipLcgsModeEnum lcgModeEnum = shipBinModel.getLcgModeEnum();
    if (lcgModeEnum == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "no ShipLcgsModeEnum was found"));
      }
      return false;
    }
    if (lcgModeEnum == ShipLcgsModeEnum.ESTIMATED) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "ShipLcgsModeEnum was Estimated"));
      }
      return false;
    }

    if (XPS_INVALIDQUAY1DOFFSET_TOKEN.equals(inWq.getWqVesselLcg())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("returning WQ(%s) as unconfigured because %s", inWq.getWqName(), "vessel LCG == XPS_INVALIDQUAY1DOFFSET_TOKEN"));
      }
      return false;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("WQ(%s) is configured", inWq.getWqName()));
    }
    return true;
  }

  /**
   * Find Work Instruction offset from WQ centre in cm.
   *
   * @param inWorkInstruction     The input wi
   * @param inVesselVisitBerthing The input carrier visit berthing
   * @return Work Instruction offset from WQ centre in cm
   */
  @Override
  public long findWiOffsetFromWqCenterInCm(@NotNull WorkInstruction inWorkInstruction, @Nullable VesselVisitBerthing inVesselVisitBerthing) {
    // Only a 20' unit in a queue that allows 40' units gets an offset. The paired row of its
    // section tells which side of the queue centre it is on, and the high-bollard indicator gives
    // the sign: 305 when they agree, -305 otherwise. Every lookup failure returns 0.
    final long RACK_WIDTH = 305;
    final long NO_OFFSET = 0;


    final WorkQueue vesselWorkQueue = inWorkInstruction.getWiWorkQueue();
    if (vesselWorkQueue == null) {
      LOGGER.warn("findWiOffsetFromWqCenterInCm: Work queue is null for WI[gkey=" + inWorkInstruction + "]");
      return NO_OFFSET;
    }

    // retrieve the container length
    final UnitFacilityVisit wiUfv = inWorkInstruction.getWiUfv();
    if (wiUfv == null) {
      LOGGER.error("findWiOffsetFromWqCenterInCm: Unit Facility Visit is null for WI[gkey=" + inWorkInstruction + "]");
      return NO_OFFSET;
    }
    final EquipBasicLengthEnum basicLength = wiUfv.getBasicLength();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("WQ allows 40' containers(%s) and container length(%s)",
          vesselWorkQueue.getWqAllowCntr40(),
          basicLength != null ? basicLength.getKey() : null));
    }

    // 20' containers in a WQ that allows 40's only
    if (vesselWorkQueue.getWqAllowCntr40() && EquipBasicLengthEnum.BASIC20 == basicLength) {
      VesselVisitBerthing berthingForVesselWorkQueue;
      // A given berthing is used as is. Otherwise it is looked up, and any exception gives 0.
      if (inVesselVisitBerthing == null) {
        try {
          berthingForVesselWorkQueue = findBerthingForVesselWorkQueue(vesselWorkQueue);
        } catch (Exception e) {
          LOGGER.error(
              ExceptionUtils.getCaughtThrowableMessage(e, String.format("findBerthingForVesselWorkQueue(%s)", vesselWorkQueue)),
              e);
          return NO_OFFSET;
        }
      } else {
        berthingForVesselWorkQueue = inVesselVisitBerthing;
      }
      final CarrierVisit carrierVisit = berthingForVesselWorkQueue.getBrthgVvd().getCvdCv();
      // this validates that the workQueue and the ShipBinModel are configured
      if (isWorkQueueConfigured(vesselWorkQueue, carrierVisit)) {
        if (vesselWorkQueue.getWqAllowCntr40() && EquipBasicLengthEnum.BASIC20 == basicLength) {
          // now we need to know which side of the WQ centre is the WI
          // use the actual discharge or planned load location
          final LocPosition locPosition;
          // A discharge uses where the unit actually is; a load uses the planned vessel position.
          if (WiMoveKindEnum.VeslDisch == inWorkInstruction.getWiMoveKind()) {
            locPosition = wiUfv.getUfvLastKnownPosition();
          } else if (WiMoveKindEnum.VeslLoad == inWorkInstruction.getWiMoveKind()) {
            locPosition = inWorkInstruction.getWiPosition();
          } else {
            LOGGER.error(String.format("findWiOffsetFromWqCenterInCm: WI(%s) move kind(%s) is not as expected(Vessel Discharge/Load).",
                inWorkInstruction.getWiGkey(), inWorkInstruction.getWiMoveKind()));
            return NO_OFFSET;
          }

          if (locPosition == null) {
            LOGGER.error(String.format("findWiOffsetFromWqCenterInCm: LocPosition is null for WI(%s)", inWorkInstruction.getWiGkey()));
            return NO_OFFSET;
          }
          final AbstractBin posBin = locPosition.getPosBin();
          final AbstractBin parentBin;
          if (AbstractBin.isBinInstanceOf(posBin, CellStack.class)) { //if stack, get parent
            parentBin = posBin.getAbnParentBin();
          } else if (AbstractBin.isBinInstanceOf(posBin, CellSection.class)) { //if section, use as is
            parentBin = posBin;
          } else {
            LOGGER.error(String.format("findWiOffsetFromWqCenterInCm: ParentBin is null for WI(%s)", inWorkInstruction.getWiGkey()));
            return NO_OFFSET;
          }
          final AbstractSection section = (AbstractSection) HibernateApi.getInstance().downcast(parentBin, AbstractSection.class);
          if (section == null) {
            LOGGER.error(
                String.format("findWiOffsetFromWqCenterInCm: Section is null for WI(%s) and parentBin(%s)", inWorkInstruction.getWiGkey(),
                    parentBin.getAbnGkey())
            );
            return NO_OFFSET;
          }


          //if the paired-into/paired-from value is more than the section slot value,
          //it means the Foreside direction
          final boolean isOffsetToForeside;
          // Paired-into is checked first, then paired-from. A pair index above the section's own
          // row index means the foreside. Example: row index 5 paired into 6 is foreside; paired
          // into 4 is not.
          if (section.getAsnRowPairedInto() != null && section.getAsnRowPairedInto() != 0) {
            isOffsetToForeside = (section.getAsnRowPairedInto() > section.getAsnRowIndex()); //isOffsetToFwd
          } else if (section.getAsnRowPairedFrom() != null && section.getAsnRowPairedFrom() != 0) {
            isOffsetToForeside = (section.getAsnRowPairedFrom() > section.getAsnRowIndex());
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("the section(%s) rowPairedInto and rowPairedFrom values are null/zero", section.getAbnGkey()));
            }
            return NO_OFFSET;
          }
          Boolean bollardForwardIndicator = getHighBollardForwardIndicator(berthingForVesselWorkQueue);
          if (bollardForwardIndicator == null) {
            return NO_OFFSET;
          }
          //if the BfvsForwardIndicator matches with the current WI position, the result is positive
          if (bollardForwardIndicator.equals(isOffsetToForeside)) {
            // Example: foreside with the high bollard forward gives 305, and foreside with the
            // high bollard aft gives -305.
            return RACK_WIDTH;
          } else {
            return (-1) * RACK_WIDTH;
          }
        }
      }
    }
    return NO_OFFSET;
  }

  @Override
  public List<Event> findDischargeSwapEventsFor(@NotNull WorkAssignment inItvReceiveWa) {
    // Looks up CHE_DISCHARGE_SWAP events on the assignment's CHE that are related to this
    // assignment.
    List<EventType> eventTypes = new ArrayList<EventType>();
    eventTypes.add(EventType.findEventType(EventEnum.CHE_DISCHARGE_SWAP.getId()));
    Map<Class, Long> relatedEntities = new HashMap<Class, Long>();
    relatedEntities.put(WorkAssignment.class, inItvReceiveWa.getWorkassignmentGkey());
    ServicesFinder servicesFinder = (ServicesFinder) Roastery.getBean("servicesFinder");
    return servicesFinder.findEventsWithRelatedEntities(inItvReceiveWa.getWorkassignmentChe(), relatedEntities, eventTypes, false);
  }

  /**
   * Validates and logs the auto-transfer event.
   */
  @Override
  public boolean validateAndRecordUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent,
                                                      @NotNull String inUnitRef,
                                                      @NotNull WorkAssignment inWorkAssignment,
                                                      @Nullable UnitFacilityVisit inUfv,
                                                      @Nullable EquipNominalLengthEnum inContainerLength,
                                                      @Nullable Double inMeasuredWeightKg,
                                                      @Nullable EciCraneLiftMode inLiftMode,
                                                      @Nullable EciPosition inCurrentPosition) throws BizViolation {
    // A passing check registers a TROK event and, for a unit capture identify, also records a unit
    // transfer allowed event with the unit reference. A failing check registers TRNO.
    boolean unitTransferAllowed = validateUnitTransferAllowed(inOcrEvent, inUnitRef, inWorkAssignment, inUfv, inContainerLength,
        inMeasuredWeightKg, inLiftMode, inCurrentPosition);
    if (unitTransferAllowed) {
      registerEcEvent("TROK", new Date(), inWorkAssignment, inUnitRef, null, null, false, null);
      if (TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_IDENTIFY.equals(inOcrEvent)) {
        recordServiceEventForIdentify(inUfv, inUnitRef, inWorkAssignment);
      }
    } else {
      registerEcEvent("TRNO", new Date(), inWorkAssignment, inUnitRef, null, null, false, null);
    }
    return unitTransferAllowed;
  }

  /**
   * Validates the unit transfer event.
   */
  @Override
  public boolean validateUnitTransferAllowed(@NotNull TransferAllowedValidatorPropertyMappings.OcrEvent inOcrEvent,
                                             @NotNull String inUnitRef,
                                             @NotNull WorkAssignment inWorkAssignment,
                                             @Nullable UnitFacilityVisit inUfv,
                                             @Nullable EquipNominalLengthEnum inContainerLength,
                                             @Nullable Double inMeasuredWeightKg,
                                             @Nullable EciCraneLiftMode inLiftMode,
                                             @Nullable EciPosition inCurrentPosition) throws BizViolation {
    // Collects the validator inputs. Lift mode defaults to SINGLE, spreader orientation is added
    // only for QC platform or spreader positions, and the visit ids come from the QC location of
    // the assignment's CHE.
    Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> properties = new EnumMap<>(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.class);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.OCR_EVENT_TYPE, inOcrEvent);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.UNIT_FACILITY_VISIT, inUfv);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.UNIT_REF_ID, inUnitRef);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.WORK_ASSIGNMENT, inWorkAssignment);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.CONTAINER_LENGTH, inContainerLength);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.MEASURED_WEIGHT_KG, inMeasuredWeightKg);
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.LIFT_MODE, inLiftMode != null ? inLiftMode : EciCraneLiftMode.SINGLE);

    if (inCurrentPosition != null && (EciPosition.isQcPlatformPosition(inCurrentPosition) || EciPosition.isQcSpreaderPosition(inCurrentPosition))) {
      SpreaderOrientation actualOrientation = inCurrentPosition.getQcSpreaderOrientation();
      properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.ACTUAL_SPREADER_ORIENTATION, actualOrientation);
    }
    Collection<String> cvIdList = getControlFinder().findCarrierVisitIDsByQcLocation(inWorkAssignment.getWorkassignmentChe());
    properties.put(TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey.VISIT_ID, cvIdList);

    return isUnitTransferAllowed(properties);
  }

  @Override
  public boolean isUnitTransferAllowed(@NotNull final Map<TransferAllowedValidatorPropertyMappings.TransferAllowedValidatorPropKey, Object> inProperties) {

    // The extension handler decides. The built-in check runs only when no extension exists or the
    // extension is disabled.
    IUnitTransferAllowedValidationHandler validator = (IUnitTransferAllowedValidationHandler) PortalApplicationContext.getBean("unitTransferAllowedValidationHandler");
    UnitTransferAllowedExtensionContext context = new UnitTransferAllowedExtensionContext(inProperties);
    UnitTransferAllowedExtensionResponse response = (UnitTransferAllowedExtensionResponse) (Object) validator.invoke(context);

    if (response.hasStatus(ExtensionResponseStatus.NO_EXTENSION) || response.hasStatus(ExtensionResponseStatus.EXTENSION_DISABLED)) {
      LOGGER.debug("No Extension Available or Extension Disabled for UnitTransferAllowedValidator, executing default implementation.");
      return new UnitTransferAllowedCheck(inProperties).validateUnitTransferAllowed();
    }

    return response.isUnitTransferAllowed();
  }

  @Override
  public WorkInstruction createNextWiForUnitDischargeOnQc(@NotNull WorkAssignment inQcWorkAssignment, @NotNull UnitYardVisit inUyv,
                                                          @NotNull LocPosition inDestPosition) throws BizViolation {
    // The WI is put into the QC's current discharge queue for the unit's inbound visit and gets
    // the current time as its estimated move time.
    WorkQueue wq = findCurrentDischargeWorkQueueForPow(inQcWorkAssignment, inUyv.getUyvUfv());
    WorkInstruction workInstruction = WorkInstruction.findOrCreateWorkInstructionToPosition(inUyv, inDestPosition, wq);
    workInstruction.setEstimatedMoveTime(ArgoUtils.timeNow());
    return workInstruction;
  }

  @Override
  public WorkQueue findCurrentDischargeWorkQueueForPow(@NotNull WorkAssignment inQcWorkAssignment, @NotNull UnitFacilityVisit inUnitFacilityVisit) {
    // The point of work is found by the QC's CHE id in the assignment's yard. The visit id is null
    // when the unit's arrive position has no inbound visit.
    IWorkFinder workFinder = (IWorkFinder) Roastery.getBean("workFinder");

    PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(inQcWorkAssignment.getWorkassignmentChe().getCheId(), inQcWorkAssignment.getWorkassignmentYard());
    LocPosition arrivePosition = inUnitFacilityVisit.getUfvArrivePosition();
    CarrierVisit cv = arrivePosition.resolveInboundCarrierVisit();
    String cvId = (cv != null) ? cv.getCvId() : null;
    return workFinder.findCurrentDischWorkQueueForPOW(qcPow, cvId);
  }

  @Override
  public boolean isCancellableAgvWorkAssignment(@NotNull WorkAssignment inWorkAssignment) {
    // Every check runs and adds its own warning to the thread's message collector. The assignment
    // must be ACCEPTED, and the CHE must be an AGV or automated truck, not laden, and last seen at
    // a QC transfer zone. A warning already in that collector also makes the answer false.
    MessageCollector mc = ContextHelper.getThreadMessageCollector();
    String notCancellableMessageString = "WA(%s) is not cancellable since %s";

    // Check that the workAssignment is accepted
    WaStatusEnum waStatusEnum = inWorkAssignment.getWorkassignmentStatusEnum();
    if (!WaStatusEnum.ACCEPTED.equals(waStatusEnum)) {
      if (LOGGER.isDebugEnabled()) {
        String cause = String.format("WorkAsssignment Status is %s", waStatusEnum);
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_EXPEDITABLE_WA_STATUS, null, inWorkAssignment.describeWa(), waStatusEnum);
    }

    // Check that the CHE is an AGV or auto truck
    Che che = inWorkAssignment.getWorkassignmentChe();
    CheKindEnum cheKindEnum = che.getCheKindEnum();
    if (!che.isAgvOrAutoTruck()) {
      if (LOGGER.isDebugEnabled()) {
        String cause = String.format("Che kind is %s", cheKindEnum);
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_CANCELLABLE_CHE_KIND, null, inWorkAssignment.describeWa(), cheKindEnum);
    }

    // Check if the AGV is laden
    if (ControlUtils.isTheCheLaden(che)) {
      if (LOGGER.isDebugEnabled()) {
        String cause = "Che is laden";
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_CANCELLABLE_CHE_LADEN, null, inWorkAssignment.describeWa(), true);
    }

    // Check that AGV's last known position is QC transfer zone
    LocPosition cheLastKnownPosition = che.getCheLastKnownLocPos();
    if (!cheLastKnownPosition.isQcTransferZonePosition()) {
      if (LOGGER.isDebugEnabled()) {
        String cause = String.format("CheLastKnownPosition(%s) is not QCTP", che.getCheLastKnownLocPos());
        LOGGER.debug(String.format(notCancellableMessageString, inWorkAssignment.describeWa(), cause));
      }
      mc.appendMessage(MessageLevel.WARNING, ControlPropertyKeys.WA_NOT_CANCELLABLE_CHE_NOT_AT_QCTP, null, inWorkAssignment.describeWa(), che.getCheLastKnownLocPos());
    }
    return !mc.containsMessageLevel(MessageLevel.WARNING);
  }

  /**
   * Records a unit transfer allowed event for an identify during a QC move, including the unit reference.
   *
   * @param inUfv - The UnitFacilityVisit of the container being identified.
   * @param unitRef - The reference on the container that the user types into the Control Terminal.
   * @param inQcWorkAssignment - The WorkAssignment for the identified container.
   * @throws BizViolation If the EventType could not be resolved.
   */
  private static void recordServiceEventForIdentify(final UnitFacilityVisit inUfv, final String unitRef, final WorkAssignment inQcWorkAssignment) throws BizViolation {
    // The unit reference is passed as an extra field change on the event, which is tied to the QC
    // assignment.
    EventType eType = EventType.resolveIEventType(EventEnum.UNIT_TRANSFER_ALLOWED);
    FieldChanges extraFieldChanges = new FieldChanges();
    extraFieldChanges.setFieldChange(new FieldChange(ControlBizMetafield.QC_UNIT_REFERENCE, unitRef));
    getServicesManager().recordEvent(eType, null, null, null, null, inUfv.getUfvUnit(), null, extraFieldChanges, null, inQcWorkAssignment, null);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public LinearOriginEnum findLinearOriginForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
    // Returns null when no berthing can be resolved for the WI.
    VesselVisitBerthing vvb = getVesselVisitBerthing(inWorkInstruction);
    if (vvb == null) {
      return null;
    }

    return getBerthingBollardsLinearOrigin(vvb);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public CompassDirectionEnum findVesselCompassDirectionForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
    // Returns UNKNOWN when no berthing can be resolved.
    VesselVisitBerthing vvb = getVesselVisitBerthing( inWorkInstruction );
    if( vvb == null ) {
      return CompassDirectionEnum.UNKNOWN;
    }

    CompassDirectionEnum vcd = getVesselCompassDirection( vvb );
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("findVesselCompassDirectionForWorkInstruction(" +inWorkInstruction.describeWi() +
                         ") returning " + vcd + ", VesselVisitBerthing BrthgPosition = " + vvb.getBrthgPosition()
                         +", BrthgShipSideTo = " + vvb.getBrthgShipSideTo() +
                         ", BerthCompassDirection = " + getBerthCompassDirection(vvb));
    }
    return vcd;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public Boolean findVesselHighBollardForwardIndicatorForWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {

    // Returns null when no berthing can be resolved or the bollards give no indicator.
    VesselVisitBerthing vvb = getVesselVisitBerthing(inWorkInstruction);
    if (vvb == null) {
      return null;
    }

    return getHighBollardForwardIndicator(vvb);
  }

  @Override
  @Nullable
  public VesselVisitBerthing getVesselVisitBerthing(@Nullable WorkInstruction inWorkInstruction) {
    // Only vessel moves resolve. A discharge uses the unit's effective inbound visit, with a
    // warning when the queue's visit differs. A load uses the intended outbound visit, or the
    // visit from the planned position for flex empties or when none is intended. Any missing link
    // returns null.
    if(inWorkInstruction == null) {
      return null;
    }
    // Find the UFV referred by the WI
    UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();
    if (ufv == null) {
      LOGGER.debug("ufv is null");
      return null;
    }
    WiMoveKindEnum wiMoveKindEnum = inWorkInstruction.getWiMoveKind();
    if (wiMoveKindEnum == null) {
      LOGGER.debug("wiMoveKindEnum is null");
      return null;
    }
    CarrierVisit carrierVisit = null;
    LocPosition locPosition = null;
    if (WiMoveKindEnum.VeslDisch.equals(wiMoveKindEnum)) {
      // for discharge moves, the LocPosition is from the UFV
      locPosition = ufv.getUfvLastKnownPosition();
      if (locPosition == null) {
        LOGGER.debug("locPosition for WI " + inWorkInstruction.describeWi() + " is null");
        return null;
      }
      try {
        carrierVisit = InventoryControlUtils.getEffectiveInboundCarrierVisitForDischarge(ufv);

        WorkQueue wiWq = inWorkInstruction.getWiWorkQueue();
        // Not expected to be null; logged to help diagnose this scenario.
        if (wiWq == null) {
          LOGGER.error("getVesselVisitBerthing() found NULL WQ for : " + inWorkInstruction.describeWi());
          return null;
        }
        CarrierVisit wqCarrierVisit = wiWq.getOwnerFromLocation();
        // Log when the WQ's carrier visit differs from the effective inbound carrier visit.
        if ((wqCarrierVisit != null) && !wqCarrierVisit.equals(carrierVisit)) {
          LOGGER.warn("getVesselVisitBerthing() found CV " + wqCarrierVisit + " determined via WQ " + inWorkInstruction.getWiWorkQueue() + " of " +
                            inWorkInstruction.describeWi() + " to be different from CV " + carrierVisit + " returned by getEffectiveInboundCarrierVisitForDischarge(); "
                            + "UFV lastKnownPos = " + locPosition + ", UfvActualIbCv = " + ufv.getUfvActualIbCv());
        }
      } catch (BizViolation inBizViolation) {
        LOGGER.error("Exception determining effective InboundCarrierVisit for discharge move: " +
                           inWorkInstruction.describeWi() + " - " + inBizViolation.getLocalizedMessage());
        return null;
      }
    } else if (WiMoveKindEnum.VeslLoad.equals(wiMoveKindEnum)) {
      // for load moves, the LocPosition is from the WI
      locPosition = inWorkInstruction.getWiPosition();
      if (locPosition == null) {
        return null;
      }
      // find the outbound carrier visit, falling back to the position
      if (ufv.treatAsFlexLoadEmpty()) {
        carrierVisit = locPosition.resolveOutboundCarrierVisit();
      } else {
        carrierVisit = ufv.getUfvIntendedObCv();
        if (carrierVisit == null) {
          LOGGER.debug("Outbound carrierVisit for " + ufv + " is null. Attempting to obtain it from position");
          carrierVisit = locPosition.resolveOutboundCarrierVisit();
        }
      }
    } else {
      // for non vessel moves, there is no loc position
      LOGGER.debug("for non-vessel moves, there is no loc position");
      return null;
    }

    if (carrierVisit == null) {
      LOGGER.debug("carrierVisit is null");
      return null;
    }

    VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
    if (vvd == null) {
      LOGGER.debug("VesselVisitDetails for " + carrierVisit + " is null");
      return null;
    }

    VesselVisitBerthing vvb = vvd.getLastBerthing();
    if (vvb == null) {
      LOGGER.debug("VesselVisitBerthing for " + vvd + "(for visit " + carrierVisit + ") is null");
      return null;
    }
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("Visit berthing found: " + vvb.toString());
    }
    return vvb;
  }

  @NotNull
  private static ServicesManager getServicesManager() {
    return (ServicesManager)Roastery.getBean("servicesManager");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public CompassDirectionEnum getPlannedDoorDirectionOnVessel(@NotNull WorkInstruction inWorkInstruction) {
    // A forward door direction gives the vessel's bow direction, and aft gives the opposite.
    // Example: bow EAST with door AFT gives WEST. A missing visit, details or berthing, an unknown
    // bow direction, or any other door direction gives UNKNOWN.
    CarrierVisit cv = ControlUtils.findCarrierVisit(inWorkInstruction, inWorkInstruction.getWiToPosition(), inWorkInstruction.getWiUfv());
    if (cv == null) {
      LOGGER.warn(String.format("unknown door direction since unknown CarrierVisit referenced for WI(%s)", inWorkInstruction));
      return CompassDirectionEnum.UNKNOWN;
    }

    VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
    if (vvd == null) {
      LOGGER.warn("unknown door direction since VesselVisitDetail is null for CarrierVisit: " + cv);
      return CompassDirectionEnum.UNKNOWN;
    }

    VesselVisitBerthing vvb = vvd.getLastBerthing();
    if (vvb == null) {
      LOGGER.warn("unknown door direction since VesselVisitBerthing is null for CarrierVisit: " + cv);
      return CompassDirectionEnum.UNKNOWN;
    }

    CompassDirectionEnum compassDirectionBow = getVesselCompassDirection(vvb);
    CompassDirectionEnum compassDirectionStern = CompassDirectionUtils.getOppositeDirection(compassDirectionBow);

    DoorDirectionEnum doorDirectionEnum = inWorkInstruction.getWiDoorDirection();
    boolean doorDirectionIsAft = DoorDirectionEnum.AFT.equals(doorDirectionEnum);
    boolean doorDirectionIsFwd = DoorDirectionEnum.FWD.equals(doorDirectionEnum);
    if (CompassDirectionEnum.UNKNOWN.equals(compassDirectionBow) || !(doorDirectionIsAft || doorDirectionIsFwd)) {
      LOGGER.debug(String.format("door direction(%s) for WI(%s) is unknown", doorDirectionEnum != null ? doorDirectionEnum.getKey() : null,
                                 ControlUtils.describeWi(inWorkInstruction)));
      return CompassDirectionEnum.UNKNOWN;
    }

    return doorDirectionIsFwd ? compassDirectionBow : compassDirectionStern;
  }

  @Override
  public void cancelDriveInstruction(@NotNull WorkAssignment inWorkAssignment) {
    // Find any drive instructions associated with the WA; If present, cancel their status
    DriveInstruction driveInstruction = getControlFinder().findDriveInstructionForWorkAssignment(inWorkAssignment);
    // Only the status changes; the drive instruction is not saved here.
    if (driveInstruction != null) {
      LOGGER.info(inWorkAssignment.describeWa() + " is " + inWorkAssignment.getWorkassignmentStatusEnum() + ", marking " + driveInstruction + "," + DriveInstructionStatusEnum.CANCELED.getKey());
      driveInstruction.updateDiStatus(DriveInstructionStatusEnum.CANCELED);
    }
  }

  @Override
  public boolean isUtrDispatchedToCollectWiConfirmedInTz(@NotNull WorkInstruction inWorkInstruction,
                                                         @NotNull CheJobStepStateEnum inExpectedInJobStepState) {
    // True only when the WI's ITV assignment is active, its CHE is in the expected job step, and
    // the CHE was last seen in a transfer zone belonging to the WI's from-block or its TZs.
    WorkAssignment utrWa = inWorkInstruction.getWiItvWorkAssignment();
    if (utrWa == null) {
      LOGGER.debug("There is no work assignment referenced by the work instruction for this UTR move [" + inWorkInstruction.describeWi() + "]");
      return false;
    }
    if (!utrWa.hasSomeActiveStatus()) { //if not complete or expired
      LOGGER.debug(utrWa.describeWa() + " has status " + utrWa.getWorkassignmentStatusEnum());
      return false;
    }
    Che utr = utrWa.getWorkassignmentChe();
    if (utr == null) {
      LOGGER.debug("There is no CHE referenced by the work assignment which is referenced by the wi [" + inWorkInstruction.describeWi() + ", " + utrWa.describeWa() + "]");
      return false;
    }
    CheJobStepStateEnum utrJobStepState = utr.getCheJobStepStateEnum();
    if (!inExpectedInJobStepState.equals(utrJobStepState)) {
      LOGGER.debug("The job step state " + utrJobStepState + " of " + utr + " is not as expected [" + inExpectedInJobStepState + "]");
      return false;
    }
    LocPosition utrLastKnownPosition = utr.getCheLastKnownLocPos();
    if (utrLastKnownPosition == null || utrLastKnownPosition.getPosBin() == null) {
      LOGGER.debug("The UTR's last known position is null or has no bin [" + utr + ", " + inWorkInstruction.describeWi() + ", " + utrWa.describeWa() + ", last known position=" + utrLastKnownPosition + "]");
      return false;
    }
    if (!utrLastKnownPosition.isTransferZone()) {
      return false;
    }
    return ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(inWorkInstruction.getWiFromPosition(), utrLastKnownPosition);
  }

  @Override
  public boolean existsValidItvDriveTimeBetween(AbstractBin inOrigin, AbstractBin inDestination) throws BizViolation {
    // Asks the drive time manager using a placeholder worker and the REPOSITIONING step. Any time
    // at or above INVALID_DRIVE_TIME means there is no valid route.
    IAhtWaypoint origWp = AgvModelHelper.createAgvWaypoint(inOrigin);
    IAhtWaypoint destWp = AgvModelHelper.createAgvWaypoint(inDestination);

    IDriveTimeManager driveTimeManager = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
    IAhtWorker dummyWorker = new AhtWorker("DUMMY_WORKER", "DUMMY_WORKER");
    double distance = driveTimeManager.getDriveTime(dummyWorker, origWp, destWp, CheJobStepStateEnum.REPOSITIONING, null, null);
    if (IDriveModel.INVALID_DRIVE_TIME <= distance) {
      return false;
    } else {
      return true;
    }
  }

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
		// Only HIGHBOLLARD and LOWBOLLARD are resolved; other positions give UNKNOWN. The high
		// bollard lies toward the bow when it is forward and toward the stern otherwise, and the
		// low bollard is the opposite. Example: bow NORTH with the high bollard forward gives
		// NORTH for HIGHBOLLARD and SOUTH for LOWBOLLARD.
		CompassDirectionEnum result = CompassDirectionEnum.UNKNOWN;

		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(inCv);
		VesselVisitBerthing vvb = vvd.getLastBerthing();
		if (vvb == null) {
			LOGGER.error("calcSpreaderPosCompDirection() - vvb == null for " + inCv.getCvId());
		} else {
			if (SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD.equals(inSpreaderPos) ||
					SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD.equals(inSpreaderPos)) {

				// The lookups go through the controlManager bean rather than this instance, so the
				// bean's implementation of both methods is used.
				IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
				// Calculate compass direction of high bollard
				Boolean highBollardIsFwdOnVessel = controlManager.getHighBollardForwardIndicator(vvb);
				if (highBollardIsFwdOnVessel == null) {
					LOGGER.error("calcSpreaderPosCompDirection() - highBollardIsFwdOnVessel is null for " + vvb);
				} else {
					CompassDirectionEnum fwdOnVesselCompDir = controlManager.getVesselCompassDirection(vvb);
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
		// Null indicators become UNKNOWN; given strings are converted to enums before the resolver
		// fixes the misidentification.
		UnitFacilityVisit misidentifiedUfv = UnitFacilityVisit.hydrate(inMisidentifiedUfvGkey);
		UnitFacilityVisit actualUfv = UnitFacilityVisit.hydrate(inActualUfvGkey);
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
		// Completed paired WIs are ignored. Returns null when the WI or an unfinished pair is
		// missing.
		WorkInstruction wi = WorkInstruction.hydrate(inWiKey);
		if (wi != null) {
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
		// Completed paired WIs count here too.
		WorkInstruction wi = WorkInstruction.hydrate(inWiKey);
		if (wi != null) {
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
		// Acts on the most recent inactive ITV assignment only when the CHE has no active
		// assignment; otherwise it just logs.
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
		// Laden WIs on the just-completed deliver assignment are skipped, and every other laden WI
		// carried by the ITV is marked for laden dispatch. If none are left, an ITV not already
		// IDLE is moved to IDLE, an IDLE event is registered and the session is flushed.
		Che itv = inPrevWa.getWorkassignmentChe();
		assert (itv.isItv());
		// Find laden wis carried by the previous WA's ITV and mark them for laden dispatch,
		// skipping those on the just-completed deliver WA.
		// If none are left, force the ITV to IDLE.
		boolean makeItIdle = true;
		List<WorkInstruction> ladenWis = getControlFinder().findWorkInstructionsCarriedByItvOrChe(itv);
		for (WorkInstruction wi : ladenWis) {
			if (inPrevWa.equals(wi.getWiItvWorkAssignment()) &&
					WaMovePurposeEnum.ITV_DELIVER == inPrevWa.getWorkassignmentMovePurposeEnum() &&
					WaStatusEnum.COMPLETED == inPrevWa.getWorkassignmentStatusEnum()) {
				LOGGER.debug("Not marking for laden dispatch " + wi.describeWi() +
						" carried on " + itv + ", because it is on just-completed " +
						inPrevWa.describeWa());
				continue;
			}
			makeItIdle = false;
			if (wi.isLadenDispatchRequested()) {
				LOGGER.debug("Already marked for laden dispatch " + wi.describeWi() + " carried on " + itv);
			} else {
				wi.setLadenDispatchRequested(true);
				_persister.saveOrUpdateEntity(wi);
				LOGGER.debug("Marked for laden dispatch " + wi.describeWi() + " carried on " + itv);
			}
		}
		if (makeItIdle) {
			if (itv.getCheJobStepStateEnum() != CheJobStepStateEnum.IDLE) {
				advanceCheJobStepState(itv, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);
				registerEcEvent("IDLE", new Date(), itv);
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
		// Loads the CHE by key and compares its status with UNAVAIL.
		Che che = (Che) HibernateApi.getInstance().load(Che.class, inCheGkey);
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
		// Reads the setting for the thread's user context on each call.
		return ControlConfig.TZ_DECKER_USES_ASCENDING_LANE_ORDER.isOn(ContextHelper.getThreadUserContext());
	}

	/**
	 * Creates an ITV receive DI on the WQ's vessel to request an additional AHT for the WQ
	 * @param inWorkQueue AHT WQ
	 * @throws BizViolation if the WQ has no owning carrier visit
	 */
	@Override
	public void requestAdditionalAhtForWorkQueue(@NotNull WorkQueue inWorkQueue) throws BizViolation {
		// Creates an ITV receive drive instruction at the vessel position of the queue's owning
		// visit and links it to the queue by gkey. Nothing else is done here to dispatch it.
		CarrierVisit cv = inWorkQueue.getOwnerFromLocation();
		if (cv == null) {
			throw dataNotFoundException("getOwnerFromLocation()", inWorkQueue.toString());
		}
		LocPosition pos = LocPosition.createVesselPosition(cv, null, null);

		DriveInstruction di = DriveInstruction.createDriveInstruction(pos, DriveInstructionTypeEnum.ITV_RECEIVE);
		di.setDiWorkQueueGkey(inWorkQueue.getWqGkey());

		LOGGER.debug(String.format("Created (%s) to send additional AHT for (%s)", di, inWorkQueue));
	}


	/**
	 * Retrieves all drive instructions for the given workQueueGkey and arranges them into counts based on their Status
	 * @param inWqGkey search key
	 * @return Multiset containing counts of DIs grouped by status
	 */
	public Multiset<String> findDriveInstructionCountsByStatus(Serializable inWqGkey) {
		// Example: three PLANNED and one UNDERWAY drive instructions give counts of 3 and 1 under
		// their status keys.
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
		// Sets the completion flag on the WIs of the assignment or of its CHE.
		List<WorkInstruction> wis = getControlFinder().findWisForWaOrWaChe(inWorkAssignment);
		InventoryControlUtils.performN4ToCompleteFlagSet(wis);
	}

	public Optional<Boolean> isPos1HigherOnQuay(@NotNull Long inWiGkey,
	                                                   @NotNull LocPosition inVesselPos1,
	                                                   @NotNull LocPosition inVesselPos2) {
		// Absent when the WI, its berthing, a bollard name or a bollard offset is missing; a
		// negative offset means the lookup failed. If the fore bollard is further along the quay
		// axis, the answer is isPos1FwdOnVessel, otherwise its inverse. Example: fore at 20000 cm
		// and aft at 15000 cm, with pos1 forward, gives true.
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
		if (aftOffset < 0) {
			LOGGER.warn("Failed to calculate 1d offset from aft bollard " + aftBollardName);
			return Optional.absent();
		}

		double foreOffset = argoBerthModelUtils.calculateBollardTo1dOffsetCm(ContextHelper.getThreadYard().getYrdBinModel(), foreBollardName);
		if (foreOffset < 0) {
			LOGGER.warn("Failed to calculate 1d offset from fore bollard " + foreBollardName);
			return Optional.absent();
		}

		boolean fwdIsHighBollard = Double.compare(foreOffset, aftOffset) > 0;
		if (fwdIsHighBollard) {
			return Optional.of(isPos1FwdOnVessel(inVesselPos1, inVesselPos2));
		}

		return Optional.of(!isPos1FwdOnVessel(inVesselPos1, inVesselPos2));
	}


	public boolean isOpsPosIdQclane(@NotNull String inOpsPosId) {
		// True when the operational position id is serialized as a QCLANE position.
		return EciPositionSerializer.isSerializedPosOfType(inOpsPosId, EciPosType.QCLANE);
	}


	public boolean isOpsPosIdApron(@NotNull String inOpsPosId) {
		// True when the operational position id is serialized as a QCSTACK position.
		return EciPositionSerializer.isSerializedPosOfType(inOpsPosId, EciPosType.QCSTACK);
	}


	@Nullable
	public Long getBinGkeyOfEciPosition(@NotNull String inOperationalPosId) {
		// Without a user context no position is built, and null is returned.
		UserContext uc = ContextHelper.getThreadUserContext();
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
		// Scans active points of work that have a lane offset and returns the first, in query
		// order, whose offset places the given lane at CENTER, HIGHBOLLARD or LOWBOLLARD. Returns
		// null when none matches.
		DomainQuery dq = QueryUtils
				.createDomainQuery(PointOfWork.class.getSimpleName())
				.addDqField(ArgoField.POINTOFWORK_QCLANE_OFFSET_MM)
				.addDqPredicate(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_QCLANE_OFFSET_MM));
		dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());

		QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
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
		Tuple<Long, SpreaderOrientation.SpreaderPositionEnum> powAndSpreader = findPowAndSpreaderPositionFromLaneOffset(inQclaneOffset);

		if (powAndSpreader != null) {
			// The gkey from the lane match is turned back into the point of work so its name can
			// be returned.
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
		// Let P be the point-of-work offset, and F and T the five-foot and ten-foot lengths in
		// millimetres. [P-F, P+F] is CENTER, (P+T-F, P+T+F] is HIGHBOLLARD, and [P-T-F, P-T+F) is
		// LOWBOLLARD. CENTER is tested first, then HIGHBOLLARD, then LOWBOLLARD; anything else
		// gives null.
		long fiveFtInMm = (long) EquipNominalLengthEnum.NOM05.getValueInUnits(LengthUnit.MILLIMETERS);
		long tenFtInMm =(long) EquipNominalLengthEnum.NOM10.getValueInUnits(LengthUnit.MILLIMETERS);

		// Check if within +/- five feet of the POW qclane offset
		long centerUpperBound = inPowQclaneOffset + fiveFtInMm;
		long centerLowerBound = inPowQclaneOffset - fiveFtInMm;
		if(inQclaneOffset <= centerUpperBound && inQclaneOffset >= centerLowerBound) {
			return SpreaderOrientation.SpreaderPositionEnum.CENTER;
		}

		// Check if within +/- five feet of ten feet above the POW qclane offset
		long highBollard = inPowQclaneOffset  + tenFtInMm;
		long highBollardUpperBound = highBollard + fiveFtInMm;
		long highBollardLowerBound = highBollard - fiveFtInMm;
		if(inQclaneOffset <= highBollardUpperBound && inQclaneOffset > highBollardLowerBound) {
			return SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD;
		}

		// Check if within +/- five feet of ten feet below the POW qclane offset
		long lowBollard = inPowQclaneOffset - tenFtInMm;
		long lowBollardUpperBound = lowBollard + fiveFtInMm;
		long lowBollardLowerBound = lowBollard - fiveFtInMm;
		if(inQclaneOffset < lowBollardUpperBound && inQclaneOffset >= lowBollardLowerBound) {
			return SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD;
		}

		// if we have not been able to return center, high bollard or low bollard, then:
		return null;
	}


	@Override
	public void deleteRtgMoves() {
		// Deletes every RtgMove row, not only those of one CHE or yard.
		LOGGER.debug("Clearing RTG moves table");
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("RtgMove"));
	}

	@Override
	public void handleQcStartedOperationEvent(@NotNull String inQcCheShortName,
											  @NotNull Long inQclaneOffsetMm,
											  @NotNull String inWorkQueueName,
											  @NotNull String inVesselVisitId) {
		// Sets the lane offset on the QC's point of work, then flags the named queue as having WIs
		// sent to TLS unless it is a discharge queue. An unknown QC or point of work stops before
		// anything is changed; an unknown queue only causes a warning.
		Yard threadYard = ContextHelper.getThreadYard();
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

	/**
	 * Validate before invoking. So QC che short name is valid and exists
	 */
	@Override
	public void handleQcStoppedOperationEvent(@NotNull String inQcCheShortName) {
		// Clears the flag on the point of work's LOAD queues that have it. With one such queue,
		// both the flag and the lane offset are cleared. With several, the most recently activated
		// keeps its flag and the offset is kept. With none, only the offset is cleared.
		Yard yard = ContextHelper.getThreadYard();
		Che qcChe = yard != null ? Che.findCheByShortName(inQcCheShortName, yard) : null;
		PointOfWork pointOfWork = qcChe != null ? PointOfWork.findPowByChe(qcChe) : null;
		if (pointOfWork == null) {
			LOGGER.warn("PointOfWork was null for QcStoppedOperationEvent given QC che short name[" + inQcCheShortName + "]");
			return;
		}

		// ordered with the most recently activated WorkQueue first
		List<WorkQueue> workQueues = findLoadWorkQueuesWithSentToTLSFlagSet(pointOfWork.getPointofworkGkey());
		if (workQueues.isEmpty()) {
			LOGGER.warn("No LOAD WorkQueue matched " + pointOfWork + " cannot update WorkQueue on QcStoppedOperationEvent for " + inQcCheShortName);
			pointOfWork.updateQcLaneOffset(null);
		} else if (workQueues.size() == 1) {
			WorkQueue workQueue = workQueues.get(0);
			LogUtils.forceLogAtInfo(LOGGER, "Setting WqhasWisSentToTLS to false on " + workQueue + " and QclaneOffsetMm from " + pointOfWork.getPointofworkQclaneOffsetMm() + " to null on " + pointOfWork);
			workQueue.updateWqhasWisSentToTLS(false);
			pointOfWork.updateQcLaneOffset(null);
		} else {
			LOGGER.warn("Multiple WorkQueues[" + Joiner.on(',').join(workQueues) + "] matched " + pointOfWork + " Setting WqhasWisSentToTLS to false on all WorkQueues except most recently activated: " + workQueues.get(0));
			for (int i = 1; i < workQueues.size(); i++) {
				WorkQueue workQueue = workQueues.get(i);
				LogUtils.forceLogAtInfo(LOGGER, "Setting WqhasWisSentToTLS to false on " + workQueue);
				workQueue.updateWqhasWisSentToTLS(false);
			}
		}
	}

	@Override
	public Double getRefinedDriveTime(@NotNull IAhtWorker inWorker, @NotNull CheJobStepStateEnum inJobStepState, @NotNull IAhtWaypoint inStartWaypoint, @NotNull IAhtWaypoint inEndWaypoint, @Nullable Date inTimeAtOrigin, @Nullable Date inTimeAtDestination) throws BizViolation {
		// Passes the worker, job step, waypoints and times to the DriveTimeRefinementHandler
		// extension under REFINEMENT_CONTEXT and returns its result as a Double.
		DriveTimeRefinementContext context = new DriveTimeRefinementContext(ContextHelper.getThreadUserContext());
		context.withAhtWorker(inWorker)
				.withWorkerJobStep(inJobStepState)
				.withStartWaypoint(inStartWaypoint)
				.withEndWaypoint(inEndWaypoint)
				.withTimeAtOrigin(inTimeAtOrigin)
				.withTimeAtDestination(inTimeAtDestination);
		Map<String, Object> params = new HashMap<>();
		params.put("REFINEMENT_CONTEXT", context);
		GeneralN4CodeExtensionResponse response = ArgoExtensionUtils.invokeGeneralN4CodeExtension("DriveTimeRefinementHandler", params);
		return (Double) response.getResult();
	}

	@Override
	public void messageChe(@NotNull Long inCheGkey, @NotNull String inMessage) throws BizViolation {
		CheMessenger cheMessenger = new CheMessenger(inCheGkey);
		cheMessenger.messageCheOperator(inMessage);
	}

	@Override
	public List<CheJobs> getCheJobsListFromEcn4(@NotNull List<Long> inCheGkeys) throws BizViolation {
		// An empty key list returns at once without a request. Without a thread yard, the error is
		// logged and an empty list is returned.
		if (inCheGkeys.isEmpty()) {
			return Collections.emptyList();
		}
		CheJobsListRequest cheJobListRequest = new CheJobsListRequest();
		Yard threadYard = ContextHelper.getThreadYard();
		if (threadYard != null) {
			Map<String, Long> cheShortNameGkeyMap = generateCheShortNameGkeyMap(inCheGkeys);
			return cheJobListRequest.sendMessage(cheShortNameGkeyMap, Objects.requireNonNull(threadYard.getId()), threadYard.getScopeName());
		} else {
			LOGGER.error("ThreadYard could not be retrieved");
			return Collections.emptyList();
		}
	}

	private static Map<String, Long> generateCheShortNameGkeyMap(@NotNull List<Long> inCheGkeys) throws BizViolation {
		// Maps short names to gkeys. Any gkey with no CHE ends in a BizViolation that lists the
		// missing keys.
		Map<String, Long> cheShortNameGkeyMap = new HashMap<>();
		Set<Long> cheGkeys = new HashSet<>(inCheGkeys);
		DomainQuery dq = QueryUtils.createDomainQuery("Che")
				.addDqPredicate(PredicateFactory.in(ArgoField.CHE_GKEY, cheGkeys));

		List<Che> ches = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for (Che che : ches) {
			cheShortNameGkeyMap.put(che.getCheShortName(), che.getCheGkey());
			cheGkeys.remove(che.getCheGkey());
		}

		if (!cheGkeys.isEmpty()) {
			throw BizViolation.create(ArgoPropertyKeys.CHE_JOBS_LIST_REQUEST_CHE_NOT_FOUND, null, StringUtils.join(cheGkeys,','));
		}
		return cheShortNameGkeyMap;
	}

	@Override
	public void makeCheUnavailable(@NotNull Long inCheGkey) throws BizViolation {
		// Both availability changes are delegated to the CheAvailability helper for the CHE.
		CheAvailability cheAvailability = new CheAvailability(inCheGkey);
		cheAvailability.makeCheUnavailable();
	}

	@Override
	public void makeCheAvailable(@NotNull Long inCheGkey) throws BizViolation {
		CheAvailability cheAvailability = new CheAvailability(inCheGkey);
		cheAvailability.makeCheAvailable();
	}

	@Override
	public RtgSequencerQuestionnaire getRtgSequencerQuestionnaire() {
		return new RtgSequencerQuestionnaire();
	}
	@Override
	public Long createRtgSequencerConfigurationFromSurveyResult(String inConfigurationName, String inSurveyResult) {
		// Refuses a name that already exists and returns null. Otherwise it starts from the
		// default strategy, overlays the weights computed from the survey result on its objective
		// overrides, saves it under the name, and returns the new resource's gkey.
		IJsonResourceManager jsonManager = (IJsonResourceManager) Roastery.getBean("jsonResourceManager");
		if (jsonManager.findByName(BasicRtgConfigStrategy.class, inConfigurationName).isPresent()) {
			LOGGER.error("BasicRtgConfigStrategy " + inConfigurationName + " already existed, can not create a new one");
			return null;
		}
		BasicRtgConfigStrategy strategy = (BasicRtgConfigStrategy) jsonManager.getDefaultFor(BasicRtgConfigStrategy.class);
		RtgSurveyWeightsCalculator calculator = new RtgSurveyWeightsCalculator();
		Map<String,Double> weights = calculator.calculate(inSurveyResult);
		strategy.getObjectiveOverrides().putAll(weights);
		JsonResource<BasicRtgConfigStrategy> jsonResource = jsonManager.createNew(strategy, inConfigurationName);
		return jsonResource.getJsonresGkey();
	}
	@Override
	public RtgSequencerConfiguration getRtgSequencerConfiguration(@Nullable String inConfigurationName) {
		// This method and the sequencer configuration and profile methods below delegate to
		// RtgConfigurationUtils.
		return RtgConfigurationUtils.getRtgSequencerConfigurationWithName(inConfigurationName);
	}

	@Override
	public String updateRtgSequencerConfiguration(@Nullable String inConfigurationName, @NotNull String inRtgSequencerConfig) {
		return RtgConfigurationUtils.updateRtgSequencerConfiguration(inConfigurationName, inRtgSequencerConfig);
	}

	@Override
	public List<RtgSequencerConfiguration> getRtgSequencerConfigurations(String inFirstConfiguration) {
			return RtgConfigurationUtils.getAllRtgSequencerConfigurations(inFirstConfiguration);
	}

	@Override
	public String deleteRtgSequencerConfiguration(String inConfigurationName) {
		return RtgConfigurationUtils.deleteRtgSequencerConfiguration(inConfigurationName);
	}

	@Override
	public List<RtgSequencerProfile> getAllRtgSequencerProfiles() {
		return RtgConfigurationUtils.getAllRtgSequencerProfiles();
	}

	@Override
	public String activateRtgSequencerProfile(String inProfileName) {
		return RtgConfigurationUtils.activateRtgSequencerProfile(inProfileName);
	}

	@Override
	public String updateRtgSequencerProfile(@Nullable String inProfileName, @NotNull String inRtgSequencerProfileString) {
		return RtgConfigurationUtils.updateRtgSequencerProfile(inProfileName, inRtgSequencerProfileString);
	}

	@Override
	public String deleteRtgSequencerProfile(String inProfileName) {
		return RtgConfigurationUtils.deleteRtgSequencerProfile(inProfileName);
	}

	@Override
	public boolean shouldTaskHandlerSendVesselDischargeBento() {
		// The task handler sends when there is no user context or the background-job setting is
		// off.
		UserContext userContext = ContextHelper.getThreadUserContext();
		return userContext == null || !ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB.isOn(userContext);
	}

	/**
	 * Decides whether the front (cab) position of the ITV is loaded first for a twin load, based on the
	 * door directions, the berth side, the relative vessel positions and the transfer zone traffic direction.
	 * Falls back to the default set-on order when any of these is not supported.
	 */
	public boolean shouldLoadItvFrontPositionFirst(@NotNull Long inWiGKey, @NotNull Long inTwinWiGKey) {
		// Starts from the default set-on order and falls back to it at each guard: non-specific WI
		// or unit door directions; a berth side that is missing, UNKNOWN or stern-side-to; or a TZ
		// traffic direction other than ASCENDING or DESCENDING. Otherwise the answer combines four
		// things: whether unit 1's door already matches its plan, the traffic direction, the berth
		// side, and whether pos1 is forward.
		WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
		WorkInstruction twinWi = WorkInstruction.hydrate(inTwinWiGKey);
		boolean isLoadCabFirst = !ArgoXpsUtils.isSetOnTTRearFirst();
		DoorDirectionEnum wi1DoorDir = wi.getWiDoorDirection();
		DoorDirectionEnum wi2DoorDir = twinWi.getWiDoorDirection();
		if (DoorDirectionUtil.isNonSpecificDoorDirection(wi1DoorDir)
				|| DoorDirectionUtil.isNonSpecificDoorDirection(wi2DoorDir)) {
			LOGGER.trace("Unsupported WI door directions in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}
		CompassDirectionEnum vesselDirection = findVesselCompassDirectionForWorkInstruction(wi);
		DoorDirectionEnum ufv1DoorDir = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(wi.getWiUfv(), wi, vesselDirection);
		DoorDirectionEnum ufv2DoorDir = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(twinWi.getWiUfv(), twinWi, vesselDirection);

		if (DoorDirectionUtil.isNonSpecificDoorDirection(ufv1DoorDir)
				|| DoorDirectionUtil.isNonSpecificDoorDirection(ufv2DoorDir)) {
			LOGGER.trace("Unsupported UFV door directions in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}

		LOGGER.trace("Ufv1 door direction = " + ufv1DoorDir + ", Ufv2 door direction = "
				+ ufv2DoorDir + ", Wi1 door direction = " + wi1DoorDir + ", Wi2 door direction = "
				+ wi2DoorDir + " in shouldLoadItvFrontPositionFirst()");
		VesselVisitBerthing vesselBerth = getVesselVisitBerthing(wi);
		BerthSideTypeEnum berthSide = vesselBerth == null ? null : vesselBerth.getBrthgShipSideTo();
		if (berthSide == null || BerthSideTypeEnum.UNKNOWN.equals(berthSide)
				|| BerthSideTypeEnum.STERNSIDETO.equals(berthSide)) {
			LOGGER.warn("Unsupported berth type in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}

		boolean isPos1FwdOnVessel = isPos1FwdOnVessel(wi.getWiToPosition(), twinWi.getWiToPosition());
		boolean isSameDoor = ufv1DoorDir.equals(wi1DoorDir);
		LOGGER.trace("Berth direction = " + berthSide.getKey() + ", isSameDoor = " + isSameDoor + ", isPos1FwdOnVessel = "
				+ isPos1FwdOnVessel + " in shouldLoadItvFrontPositionFirst()");
		TrafficDirectionEnum trafficDirection = findTzTrafficDirection(wi.getWiFromPosition());
		if (!isSupportedTrafficDir(trafficDirection)) {
			LOGGER.warn("Unsupported traffic direction " + trafficDirection
					+ " in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}
		boolean isTrkDirAscending = TrafficDirectionEnum.ASCENDING.equals(trafficDirection);
		LOGGER.trace("Traffic direction ascending = " + isTrkDirAscending);
		if (BerthSideTypeEnum.PORTSIDE.equals(berthSide)) {
			// Example on port side: a matching door with ascending traffic makes the XOR false, so
			// the cab is loaded first when pos1 is not forward. Starboard inverts both branches.
			isLoadCabFirst = (isSameDoor ^ isTrkDirAscending) ? isPos1FwdOnVessel : !isPos1FwdOnVessel;
		} else {
			isLoadCabFirst = (isSameDoor ^ isTrkDirAscending) ? !isPos1FwdOnVessel : isPos1FwdOnVessel;
		}

		return isLoadCabFirst;
	}

	/**
	 * Finds the traffic direction of the transfer zone block owning the position, or else of the first
	 * automated transfer zone associated with that block.
	 */
	private TrafficDirectionEnum findTzTrafficDirection(@NotNull LocPosition inPosition) {
		// Returns UNKNOWN when nothing is found. A position in a TZ block takes that block's
		// direction; otherwise the first automated TZ associated with the owning block is used.
		AbstractBin posBin = inPosition.getPosBin();
		TrafficDirectionEnum trafficDirectionEnum = TrafficDirectionEnum.UNKNOWN;
		if (posBin != null) {
			StackBlock yardBlock = AscSchedulerUtils.getOwningBlock(posBin);
			if (yardBlock != null && yardBlock.isTransferZoneBlock()) {
				trafficDirectionEnum = yardBlock.queryTrafficDirection();
				LOGGER.debug("Traffic direction for " + yardBlock + " is " + trafficDirectionEnum);
			} else {
				List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(yardBlock);
				if (!tzList.isEmpty()) {
					for (TransferZoneAssociation tz : tzList) {
						AbstractBin tzBin = tz.getTzaTransferZoneBin();
						if (tzBin != null && AbstractYardBlock.isBlockAutomated(tzBin)) {
							StackBlock tzBlock = AscSchedulerUtils.getOwningBlock(tzBin);
							trafficDirectionEnum = tzBlock.queryTrafficDirection();
							LOGGER.info("Traffic direction for " + tzBlock + " is " + trafficDirectionEnum);
							break;
						}
					}
				}
			}
		}
		return trafficDirectionEnum;
	}

	private boolean isSupportedTrafficDir(@Nullable TrafficDirectionEnum inTrafficDirection) {
		return TrafficDirectionEnum.ASCENDING.equals(inTrafficDirection) || TrafficDirectionEnum.DESCENDING.equals(inTrafficDirection);
	}

	/**
	 * Finds the LOAD work queues of the point of work that have the sent-to-TLS flag set,
	 * most recently activated first.
	 */
	private List<WorkQueue> findLoadWorkQueuesWithSentToTLSFlagSet(long inPowGkey) {
		// Ordered by last activation change, newest first, which handleQcStoppedOperationEvent
		// relies on.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkQueue")
				.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WQ_SHIFT_POW, inPowGkey))
				.addDqPredicate(PredicateFactory.eq(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WQ_TYPE, WqTypeEnum.LOAD))
				.addDqOrdering(Ordering.desc(MovesField.WQ_LAST_ACTIVATION_CHANGE));
		return (_hibernateApi.findEntitiesByDomainQuery(dq));
	}

	/**
	 * Same as {@link ControlUtils#describeWi(WorkInstruction)}.
	 */
	public static String describeWi(@NotNull WorkInstruction inWorkInstruction) {
		return ControlUtils.describeWi(inWorkInstruction);
	}

	/**
	 * Same as {@link ControlUtils#describeWi(ValueSource)}.
	 */
	public static String describeWi(@NotNull ValueSource inWiValueSource) {
		return ControlUtils.describeWi(inWiValueSource);
	}

	/**
	 * Same as {@link ControlUtils#describeWa(WorkAssignment)}.
	 */
	public static String describeWa(@NotNull WorkAssignment inWa) {
		return ControlUtils.describeWa(inWa);
	}

	/**
	 * Same as {@link ControlUtils#describeQueueTimeWindow(QueueTimeWindow)}.
	 */
	public static String describeQueueTimeWindow(@NotNull QueueTimeWindow inTimeWindow) {
		return ControlUtils.describeQueueTimeWindow(inTimeWindow);
	}

	/**
	 * Same as {@link ControlUtils#listWisForWa(WorkAssignment)}.
	 */
	public static List<WorkInstruction> listWisForWa(@Nullable WorkAssignment inWa) {
		return ControlUtils.listWisForWa(inWa);
	}

	/**
	 * Same as {@link ControlUtils#isAscSuitablePlan(WorkInstruction)}.
	 */
	public static boolean isAscSuitablePlan(@NotNull WorkInstruction inWi) {
		return ControlUtils.isAscSuitablePlan(inWi);
	}

	/**
	 * Finds the stack block of a QC by its name and block type (a transfer zone block of the QC).
	 *
	 * @return the block, or null if there is none with that name and type
	 */
	@Nullable
	public static StackBlock getQcStackBlock(@NotNull String inBlockName, @NotNull YardBlockTypeEnum inBlockType) {
		// Matches both the bin name and the block type. Returns null when nothing matches.
		DomainQuery dq = QueryUtils.createDomainQuery("StackBlock")
				.addDqPredicate(PredicateFactory.eq(BinField.ABN_NAME, inBlockName))
				.addDqPredicate(PredicateFactory.eq(YardField.AYBLK_BLOCK_TYPE, inBlockType));
		return (StackBlock) HibernateApi.getInstance().getUniqueEntityByDomainQuery(dq);
	}

	// The wait limit used for both the intra-block and the rehandle deckers.
	private static final long INTRA_BLOCK_DECKER_TIMEOUT_MINUTES = 10L;
	private static final String EVENT_NOTE = "Interleaving work instructions event";
	private static final long OFFSET_TEN_FT_POSITIVE_VALUE = 305L;
	private static final long OFFSET_CENTER = 0L;
	private static final long OFFSET_TEN_FT_NEGATIVE_VALUE = -305L;
}
