/*
 * Persists an RTG planning model from RtgModelBuilder into the database using the platform's test
 * utilities, then writes the generated keys back into the model's moves, containers, cranes and
 * trucks through typed keys. writeModelToDatabase validates the model and runs a one-time setup
 * once per JVM. It then runs three separate persistence transactions: exchange areas, road truck
 * visits, and a main transaction that creates carrier visits, units, equipment, work instructions
 * and RTG move rows in a fixed order. Later steps read keys that earlier steps stored on the
 * model, so that order matters. Static fields share the gate keys, one test vessel visit per
 * facility and a road truck name counter across all writers.
 */
package com.talbero.control.business.rtg.builder;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.reference.CarrierItinerary;
import com.talbero.argo.business.reference.CarrierService;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.argo.testharness.UniquePkeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.ycbalancer.reservationlessdecking.ReservationlessDeckingCacheAdapter;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.TransactionParms;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.ResourceFinder;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedKeyGetter;
import com.talbero.inventory.business.api.CarrierManager;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiEcStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.atoms.TrainDirectionEnum;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarType;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.rail.business.entity.Railroad;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadFacade;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.GateLaneClassEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.GateLane;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.business.model.TruckingCompany;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.AbstractBinHbr;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Responsible for persisting the model to the database. Sets the resulting
 * keys in the various input structs.
 *
 */
public class RtgModelWriter implements N4Resolver
{

	private static final Logger LOGGER = Logger.getLogger(RtgModelWriter.class);
	/**
	 * Shared by every writer in the JVM: the first writeModelToDatabase call flips it and runs
	 * oneTimeSetup; every later call skips that setup.
	 */
	private static final AtomicBoolean ONE_TIME_SETUP = new AtomicBoolean();
	/**
	 * Numbers road trucks across all writers, so names run ROAD-0, ROAD-1 and so on and never
	 * repeat within one JVM.
	 */
	private static final AtomicInteger ROAD_TRUCK_COUNTER = new AtomicInteger();
	/**
	 * Set on each move and container by the UFV creation steps from the chosen equipment type, and
	 * read by every later step that builds a yard position or a truck slot.
	 */
	protected static final TypedKey<EquipBasicLengthEnum> EQUIP_BASIC_LENGTH = TypedKey.forClass(EquipBasicLengthEnum.class).avoidKeyCollisions();
	/**
	 * Equipment type id chosen for a move; the receival truck transaction reads it as the
	 * container type id.
	 */
	protected static final TypedKey<String> EQUIP_TYPE_ID = TypedKey.stringKey("EQUIP_TYPE_ID").avoidKeyCollisions();
	/**
	 * Limits both the equipment types created in oneTimeSetup and the candidates findEquipmentType
	 * may return, so those two steps must use the same set.
	 */
	private static final Set<String> ISO_CODES = ImmutableSet.<String>builder()
			  .add("2200", "4200", "L500", "21R0", "42R9", "40CB")
			  .build();
	/**
	 * Stored on a road truck once its visit exists; its presence is how createRoadTruckVisits
	 * skips a truck that another writer already wrote.
	 */
	public static final TypedKey<Long> TRUCK_VISIT_DETAILS_GKEY = TypedKey.longKey("TRUCK_VISIT_DETAILS_GKEY").avoidKeyCollisions();
	/**
	 * Stored on a gate move once its receival or delivery transaction is created; the transaction
	 * builders refuse a move that already has one.
	 */
	public static final TypedKey<Long> TRUCK_TRANSACTION_GKEY = TypedKey.longKey("TRUCK_TRANSACTION_GKEY").avoidKeyCollisions();
	/**
	 * Transfer point chosen for a gate move, stored by setLikelyExchangeLane.
	 */
	public static final TypedKey<ICoordinate> ROAD_TRUCK_EXCHANGE_LANE = TypedKey.create("ROAD_TRUCK_EXCHANGE_LANE", ICoordinate.class);
	/**
	 * Facility gkey to test vessel visit gkey, shared by all writers so each facility gets a
	 * single test vessel visit per JVM.
	 */
	private static final Map<Long, Long> FACILITY_TO_VESSEL_VISIT_MAP = new HashMap<>();
	/**
	 * Written only by installGate during the one-time setup; later writers read these statics when
	 * they build truck visits and transactions.
	 */
	protected static Long GATE_GKEY;
	protected static Long GATE_LANE_GKEY;



	/**
	 * createVesselObjects names the quay crane point of work QC plus the move's POW number, and
	 * its crane shift CS plus that POW name.
	 */
	private static final String OUR_POW_NAME_PREFIX = "QC";
	private static final String OUR_CRANESHIFT_NAME_PREFIX = "CS";

	/**
	 * User context handed to every PersistenceTemplate this writer opens.
	 */
	final UserContext _userContext;
	/**
	 * Source model; the writer reads it and writes generated gkeys back onto its moves,
	 * containers, cranes and trucks.
	 */
	final RtgModelBuilder _model;
	/**
	 * Collected in createRoadTruckVisits and finished only after the main transaction has
	 * committed.
	 */
	final List<RoadTruckHelper> _roadTrucks = new LinkedList<>();

	// each writer can point to their own set of generic carrier visits
	CarrierVisit _genericTruckVisit;
	CarrierVisit _genericVesselVisit;
	RailcarVisit _genericRailVisit;
	CarrierVisit _testVesselVisit;

	/**
	 * The transfer queue receives the split lift work instructions, the yard queue the yard move
	 * instructions and the rail queue both rail move kinds; all three are filled inside
	 * mainTransaction or its rail step.
	 */
	WorkQueue _transferQueue;
	WorkQueue _yardQueue;
	WorkQueue _railQueue;


	/**
	 * Only stores the inputs; nothing touches the database until writeModelToDatabase runs.
	 */
	public RtgModelWriter(RtgModelBuilder inModel, UserContext inUserContext)
	{
		_model = inModel;
		_userContext = inUserContext;
	}


	/**
	 * Runs the whole write. Each phase gets its own PersistenceTemplate, and its result goes
	 * through throwIfError before the next phase starts, so later phases can find the entities the
	 * earlier ones committed.
	 */
	public void writeModelToDatabase()
	{
		// Each phase opens its own transaction, so calling this inside one is rejected with
		// IllegalStateException.
		Preconditions.checkState(!TransactionParms.isBound(), "cannot be called from inside a transaction");
		checkModel();
		// The flag is set before the setup runs, so even a setup that fails is not repeated by
		// later writers in the same JVM.
		if (ONE_TIME_SETUP.compareAndSet(false, true))
		{
			new PersistenceTemplate(_userContext).invokeRunnable(this::oneTimeSetup).throwIfError();
		}

		// Exchange areas and road truck visits are committed first because the gate transactions
		// in the main transaction look them up by id and key.
		new PersistenceTemplate(_userContext).invokeRunnable(this::createExchangeAreas).throwIfError();
		new PersistenceTemplate(_userContext).invokeRunnable(this::createRoadTruckVisits).throwIfError();
		new PersistenceTemplate(_userContext).invokeRunnable(this::mainTransaction).throwIfError();
		// Road truck helpers are finished outside any transaction, after every entity the trucks
		// refer to exists.
		_roadTrucks.forEach(RoadTruckHelper::finishSetup);
	}


	/**
	 * Rejects models the writer cannot express as database rows, before anything is written. Each
	 * violation throws IllegalStateException.
	 */
	protected void checkModel()
	{
		// Container ids are shared between moves and free-standing containers: a move with id C1
		// and a container with id C1 fails the second add.
		Set<String> ids = new HashSet<>();
		for (IRtgMove move : _model.getMoves())
		{
			Preconditions.checkState(ids.add(move.getContainerId()), "container ids must be unique");
		}
		for (RtgModelBuilder.RtgContainer c : _model._containers)
		{
			Preconditions.checkState(ids.add(c.findResource(RtgModelBuilder.CONTAINER_ID)), "container ids must be unique");
		}
		// A move with neither coordinate has no yard position to write.
		for (IRtgMove move : _model.getMoves())
		{
			Preconditions.checkState(move.getStartCoordinate() != null || move.getEndCoordinate() != null,
					  "move must have start or end coordinate");
		}
		// Precedence has no database form here, so any relation aborts the write.
		Preconditions.checkState(_model.getPrecedenceModel().getAllRelations().isEmpty(), "precedence relations cannot be written to db");

		// A crane that already holds a current assignment fails the check; only unassigned cranes
		// can be written.
		Optional<IRtgAssignment> currentAssignment = _model.getCranes().stream()
				  .map(IRtgCrane::getCurrentAssignment)
				  .filter(Objects::nonNull)
				  .findAny();
		Preconditions.checkState(!currentAssignment.isPresent(), "unable to write cranes with current job to the database");

		// Moves flagged readyToExecute are likewise refused.
		boolean readyToExecute = _model.getMoves().stream().anyMatch(IRtgMoveCommon::isReadyToExecute);
		Preconditions.checkState(!readyToExecute, "RtgModelWriter does not support moves marked 'readyToExecute'");

	}


	/**
	 * Runs once per JVM inside its own transaction: equipment types, the yard background queue and
	 * the test gate with its lane keys.
	 */
	protected void oneTimeSetup()
	{
		createEquipmentTypes();
		createBackgroundWorkQueue();
		installGate();
	}


	/**
	 * Builds the train, railcar and rail queue that rail load and rail discharge instructions
	 * need. Runs before createWorkInstructions, which reads _genericRailVisit and _railQueue.
	 */
	protected void createRailEntities() throws Exception
	{
		// Only need to create rail entities if the model contains rail moves
		if(_model.getMoves().stream()
				  .noneMatch(m -> m.isRailMove()))
		{
			return;
		}
		// Railroad, itinerary, service and train visit are all found or created, so a second rail
		// model in the same database reuses them.
		Facility fcy = ContextHelper.getThreadFacility();
		Railroad rr = Railroad.findOrCreateRailroad("SPN", "Spoornet");
		CarrierItinerary itinerary = CarrierItinerary.findOrCreateCarrierItinerary("SA1",null);
		CarrierService service = CarrierService.findOrCreateCarrierService("SA1", "Southern Africa 1", LocTypeEnum.TRAIN, itinerary);
		TrainVisitDetails rvdIn = TrainVisitDetails.findOrCreateTrainVisit(fcy, "T-IN", rr, service, itinerary, TrainDirectionEnum.THROUGH);
		CarrierVisit cv = rvdIn.getCvdCv();
		// The train visit is forced back to CREATED and then moved to ARRIVED at the model's
		// reference date together with its units.
		cv.setCvVisitPhase(CarrierVisitPhaseEnum.CREATED);
		CarrierManager cm = (CarrierManager) Roastery.getBean("carrierManager");
		cm.transitionCarrierAndUnitsOnboard(CarrierVisitPhaseEnum.ARRIVED, cv, _model.getReferenceDate(),false);
		String rCAR1ID = "car1";

		// A flat car type is created with two slots, plus one railcar on the train between two
		// routing points.
		RailcarType rcartype  = RailcarType.createFlatCarType("STD", 2L, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
		Railcar car1 = Railcar.findOrCreateRailcar(rCAR1ID, rcartype, rr);
		RoutingPoint dur = RoutingPoint.findOrCreateRoutingPoint("DUR", "ZADUR");
		RoutingPoint har = RoutingPoint.findOrCreateRoutingPoint("HAR","ZIHAR");
		RailManager railmgr = (RailManager) Roastery.getBean("railManager");
		// The railcar visit becomes the origin or destination position for rail moves.
		_genericRailVisit = railmgr.findOrCreateActiveRailcarVisit(rvdIn,null,car1, dur, har,1L,null);
		_railQueue = InventoryTestUtils.findOrCreateWorkQueue("RAILTEST", WqTypeEnum.YARD);


	}


	/**
	 * Finds or creates the test gate, adjusts its task configuration for both receival and
	 * delivery, and adds one in-out lane.
	 */
	private void installGate()
	{
		Gate gate = RoadTestUtils.findOrCreateTestGate();
		RtgTestUtils.adjustGateConfigurationForTruckVisit(gate);
		ControlTestUtils.includeExcludeNecessaryTasksForReceival(gate);
		ControlTestUtils.includeExcludeNecessaryTasksForDelivery(gate);

		GateLane gateLane = GateLane.findOrCreateLane("INL1", GateLaneClassEnum.INOUT, gate);
		// Kept in statics because the road truck visits and transactions built by later writers
		// need these keys but do not rerun installGate.
		GATE_GKEY = gate.getGateGkey();
		GATE_LANE_GKEY = gateLane.getLaneGkey();
	}




	/**
	 * Creates one exchange area per transfer zone block, named after the block, unless an area
	 * with that id already exists from an earlier writer.
	 */
	protected void createExchangeAreas()
	{
		for (IBlock tzBlock : _model.getRtgLane().getAllBlocks())
		{
			if (tzBlock.isTransferZone())
			{
				// The gate transactions later find the area by the block name of their transfer
				// coordinate, so the area id must equal the block name.
				ExchangeArea area = ExchangeArea.findById(tzBlock.getBlockName());
				if (area == null)
				{
					initExchangeArea(tzBlock);
				}
			}
		}
	}


	/**
	 * Creates the area and one exchange lane for each transfer point, named after the yard stack
	 * behind that point.
	 */
	protected void initExchangeArea(IBlock inTzBlock)
	{
		ExchangeArea area = ExchangeArea.create(inTzBlock.getBlockName());
		Collection<ICoordinate> tps = inTzBlock.getTransferPoints();
		// Transfer points must already carry their bin gkeys here; the bin gkey update in the main
		// transaction touches only move and truck coordinates. Two points on the same stack would
		// yield two lanes with the same name.
		Set<ExchangeLane> lanes = tps.stream()
				  .map(ICoordinate::getBinGkey)
				  .map(ysGkey -> (YardStack) getEntity(YardStack.class, ysGkey))
				  .map(AbstractBinHbr::getAbnName)
				  .map(laneName -> ExchangeLane.create(laneName, area))
				  .collect(Collectors.toSet());
		// Lanes are named after stacks so a truck transaction can later appoint a lane by looking
		// up the stack name of its transfer point.
		area.setXchareaLanes(lanes);
		LOGGER.debug("created exchange area and lanes: " + area + " for " + inTzBlock + " with " + tps.size() + " lanes");
	}


	/**
	 * Ensures the yard has its background work queue; only called from the one-time setup.
	 */
	protected void createBackgroundWorkQueue()
	{
		Serializable yardGkey = ContextHelper.getThreadYardKey();
		WorkQueue backgroundQueue = WorkQueue.findOrCreateWorkQueue(yardGkey, WorkQueue.getBackgroundWqName());
		LOGGER.debug("created background work queue: " + backgroundQueue);
	}


	/**
	 * Creates the bulk of the model in one transaction, in dependency order. Bin gkeys come first,
	 * then queues and carrier visits, then the units, then the equipment that the work
	 * instructions, twin pairing and crane dispatch build on.
	 */
	protected void mainTransaction() throws Exception
	{
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		ContextHelper.setThreadSuppressNotices(true);
		// Must run first: all yard positions and RTG move rows below read the bin gkeys it stores
		// on move and truck coordinates.
		updateCoordinateBinGkeys();
		createWorkQueues();
		createGenericCarrierVisits();
		createTestVesselVisit();
		setupBerthIfRequired();
		// Both UFV steps need the carrier visits created above. The move step also stores
		// equipment length and type id, which every work instruction builder reads.
		createUfvsForContainers();
		createUfvsForMoves();
		createRtgs();
		createTerminalTrucks();
		// Rail entities must exist before the work instructions, since the rail builders use the
		// rail visit and rail queue.
		createRailEntities();
		// The builders store carry and lift gkeys on each move; RTG move rows, truck work
		// assignments, twin pairing and crane dispatch all read them.
		createWorkInstructions();
		createRtgMoves();
		updateTerminalTruckWaAndState();
		pairUpTwinCarryWisForTerminalTrucks();
		createMoveKindsAllowed();
		new RtgModelReeferHelper(_model).addReeferCompatabilityToModel();
		// Parameters and configuration are reset after the entities are written and before cranes
		// are dispatched.
		resetSharedParams();
		resetConfig();
		// Dispatch and slot choices run last because they need the lift and carry gkeys of the
		// finished instructions.
		dispatchMovesToCrane();
		createRdSlotChoices();
	}


	/**
	 * Creates the RD slot choice
	 */
	protected void createRdSlotChoices()
	{
		// only vessel and rail discharge moves with a known destination bin are cached
		Map<Long, Long> wiGkeysChosenBinGkeys = _model.getMoves().stream()
				  .filter(m -> m.getWiMoveKind() == WiMoveKindEnum.VeslDisch || m.getWiMoveKind() == WiMoveKindEnum.RailDisch)
				  .filter(m -> m.getEndCoordinate().getBinGkey() != null)
				  .collect(Collectors.toMap(m -> m.getCarryWiGkey(), m -> m.getEndCoordinate().getBinGkey()));
		// The gkey map is built with Collectors.toMap, which throws IllegalStateException if two
		// moves share a carry gkey. The chosen bin for each vessel or rail discharge is handed to
		// the decking cache.
		new ReservationlessDeckingCacheAdapter().writeResultsToCache(wiGkeysChosenBinGkeys);
	}


	/**
	 * Assigns dispatched moves to the same crane to which it was assigned.
	 *
	 * @throws BizViolation
	 */
	protected void dispatchMovesToCrane() throws BizViolation
	{
		// Each crane may receive at most one dispatched move; a second move naming the same crane
		// throws IllegalStateException.
		Set<IRtgCrane> dispatchedCranes = new HashSet<>();
		for (IRtgMove move : _model.getMoves())
		{
			if (move.containsKey(RtgModelBuilder.DISPATCH_TO_CRANE))
			{
				IRtgCrane crane = move.findResource(RtgModelBuilder.DISPATCH_TO_CRANE);
				// Only moves carrying DISPATCH_TO_CRANE are dispatched; all others stay
				// unassigned.
				if (!dispatchedCranes.add(crane))
				{
					throw new IllegalStateException("crane " + crane + " is already dispatched");
				}

				// The lift instruction is assigned because the crane performs the lift; for split
				// moves that is the transfer zone instruction, not the carry. The resulting work
				// assignment gkey is stored back on the move.
				WorkInstruction wi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
				Che che = getEntity(Che.class, crane.getCheGkey());
				WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(che, wi);
				move.putValue(RtgModelBuilder.CHE_WA_GKEY, wa.getWorkassignmentGkey());
			}
		}
	}


	/**
	 * Resolves each move coordinate to its yard stack gkey, and each positioned truck to a bin
	 * according to its arrival stage.
	 */
	private void updateCoordinateBinGkeys()
	{
		_model.getMoves().stream()
				  .flatMap(m -> Stream.of(m.getStartCoordinate(), m.getEndCoordinate()))
				  .filter(Objects::nonNull)
				  .forEach(coord ->
				  {
					  // Coordinates that are null are filtered out above, so a move with only an
					  // end coordinate resolves just that one.
					  Long binGkey = getBinGkeyForStackCoordinate(coord);
					  coord.setBinGkey(binGkey);
				  });
		for (ITruck truck : _model.getTrucks())
		{
			ICoordinate truckPos = truck.getTruckPosition();
			if (truckPos == null)
			{
				continue;
			}
			// Trucks at a transfer point get that point's yard stack, and trucks inside the
			// transfer zone get the whole stack block's gkey. Any other stage leaves the bin gkey
			// untouched.
			switch (truck.getTruckArrivalStage())
			{
				case AT_TP:
					truckPos.setBinGkey(RtgTestUtils.getBinGkeyForYardStack(truckPos));
					break;
				// The block-level gkey is what createLocPositionForTruck later turns into the
				// truck's last known position.
				case IN_TZ:
					truckPos.setBinGkey(findStackBlockContaining(truckPos).getAbnGkey());
					break;
			}
		}
	}


	/**
	 * Looks up the stack block by the coordinate's block name only; bay and cell are ignored.
	 */
	protected StackBlock findStackBlockContaining(ICoordinate inCoordinate)
	{
		return StackBlock.findStackBlock(inCoordinate.getBlockName());
	}


	/**
	 * A stack gkey names exactly one bay and cell, so a coordinate spanning several is rejected
	 * with IllegalArgumentException; tiers are not checked.
	 */
	private Long getBinGkeyForStackCoordinate(ICoordinate inCoordinate)
	{
		Preconditions.checkArgument(inCoordinate.getFirstBayIndex() == inCoordinate.getLastBayIndex(), "coordinate spans multiple bays");
		Preconditions.checkArgument(inCoordinate.getFirstCellIndex() == inCoordinate.getLastCellIndex(), "coordinate spans multiple cells");
		return _model.yard().getStackGkey(inCoordinate.getBlockName(), inCoordinate.getFirstBayIndex(), inCoordinate.getFirstCellIndex());
	}


	/**
	 * Clears the partial-overhang setting and persists the live data caching flags at yard scope
	 * according to the model's data source.
	 */
	private void resetConfig()
	{
		ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
		cp.clearConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);

		UserContext context = ContextHelper.getThreadUserContext();
		Yard yard = ContextHelper.getThreadYard();

		boolean enableLiveDataCaching;
		// RANDOM picks the caching flag at random on each run, DATABASE turns it off, and every
		// other source turns it on.
		switch ((RtgModelDataSourceEnum) _model.findResource(RtgModelBuilder.MODEL_DATA_SOURCE))
		{
			case RANDOM:
				Random r = new Random();
				enableLiveDataCaching = r.nextBoolean();
				break;
			case DATABASE:
				enableLiveDataCaching = false;
				break;
			default:
				enableLiveDataCaching = true;
				break;
		}
		LOGGER.warn("setting enableLiveDataCaching = " + enableLiveDataCaching);
		// The same value drives both caching settings, so they cannot diverge.
		cp.persistConfigSetting(context, FrameworkConfig.ENABLE_LIVE_DATA_CACHING, enableLiveDataCaching, ArgoScope.YARD, yard.getYrdGkey());
		cp.persistConfigSetting(context, FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS, enableLiveDataCaching, ArgoScope.YARD, yard.getYrdGkey());
	}


	/**
	 * Sets three shared parameters to "0" and the decking row tolerance to 1 before cranes are
	 * dispatched.
	 */
	protected void resetSharedParams()
	{
		ArgoTestUtil.setTRKSSQEcParameter("0");
		ArgoTestUtil.setTRKDIREcParameter("0");
		ArgoTestUtil.setPTTDTREcParameter("0");

		ControlTestUtils.createOrUpdateDeckingRowTolerance(1);
	}


	/**
	 * Writes one MoveKindAllowed row per transfer point of every transfer zone block, limiting
	 * that stack to vessel loads and yard moves.
	 */
	protected void createMoveKindsAllowed()
	{

		// we assume that if a tz block exists then it is part of this model
		WiMoveKindEnum[] allowedMoveKinds = {WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove};
		// The allowed kinds are encoded once and reused for every row.
		String allowedMoveKindString = StackStatusUtils.getMoveKindAllowedString(allowedMoveKinds);
		Yard yard = ContextHelper.getThreadYard();
		HibernateApi hibernateApi = getHibernateApi();

		for (IBlock b : _model.getRtgLane().getAllBlocks())
		{
			if (b.isTransferZone())
			{
				for (ICoordinate tp : b.getTransferPoints())
				{
					YardStack stack = getEntity(YardStack.class, tp.getBinGkey());
					MoveKindAllowed moveKindAllowed = new MoveKindAllowed();
					moveKindAllowed.setMovekindallowedYard(yard);
					moveKindAllowed.setMovekindallowedBinName(stack.getAbnName());
					moveKindAllowed.setMovekindallowedBin(stack);
					moveKindAllowed.setMovekindallowedMoveKinds(allowedMoveKindString);
					// A fresh row with a new pkey is saved each time; no existing row is looked
					// up, so repeated writes add more rows.
					moveKindAllowed.setMovekindallowedPkey(UniquePkeys.next());
					hibernateApi.save(moveKindAllowed);
				}
			}
		}

	}


	/**
	 * Finds or creates an equipment type for each code in ISO_CODES; findEquipmentType can later
	 * return only these.
	 */
	protected void createEquipmentTypes()
	{
		for (String code : ISO_CODES)
		{
			EquipType eqType = EquipType.findOrCreateEquipType(code);
			// Only the 40CB code gets its chassis slot label updated.
			if ("40CB".equals(code))
			{
				eqType.updateChsSlotLabel("1,2,3,,");
			}
		}
	}


	/**
	 * Both visits are the complex's generic ones; they act as the default inbound and outbound
	 * carriers of units.
	 */
	private void createGenericCarrierVisits()
	{
		_genericTruckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
		_genericVesselVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
	}


	/**
	 * The yard queue is looked up by name and YARD type, so yard instructions never land on the
	 * transfer queue.
	 */
	private void createWorkQueues()
	{
		Serializable yardGkey = ContextHelper.getThreadYardKey();
		_transferQueue = WorkQueue.findOrCreateWorkQueue(yardGkey, WorkQueue.getTransferWqName());
		_yardQueue = InventoryTestUtils.findOrCreateWorkQueue("YARDTEST", WqTypeEnum.YARD); // ensure we have the correct queue (not transfer)
	}


	/**
	 * Create a non-generic test vessel visit
	 */
	private void createTestVesselVisit()
	{
		// The map caches the vessel visit gkey per facility, so only the first writer for a
		// facility creates a vessel; later writers reload it by key.
		Long facilityGkey = (Long) ContextHelper.getThreadFacilityKey();
		Long vvGkey = FACILITY_TO_VESSEL_VISIT_MAP.computeIfAbsent(facilityGkey, this::createTestVesselForFacility);
		_testVesselVisit = (CarrierVisit) getEntity(CarrierVisit.class, vvGkey);
	}


	/**
	 * Creates the test vessel visit and advances its phase to WORKING, then returns its gkey for
	 * the shared map.
	 */
	protected Long createTestVesselForFacility(Long inFacilityGkey)
	{
		VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("RTG_TEST_VESSEL", vesselClass.getVesclassId(), "POPEYE", ContextHelper.getThreadFacility());
		// The two checks run in sequence: a visit in CREATED or INBOUND moves to ARRIVED, and the
		// second check rereads the phase, so it then moves to WORKING.
		if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND)
		{
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		}
		if (vesselVisit.getCvVisitPhase().equals(CarrierVisitPhaseEnum.ARRIVED))
		{
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
		}
		return vesselVisit.getCvGkey();
	}


	/**
	 * A berth is created and the test vessel placed on it only when CREATE_BERTH is exactly
	 * Boolean.TRUE; absent or false skips it.
	 */
	protected void setupBerthIfRequired()
	{
		if (Boolean.TRUE.equals(_model.getValue(RtgModelBuilder.CREATE_BERTH)))
		{
			Berth berth = ControlTestUtils.createBerth();
			ControlTestUtils.placeVesselVisitOnBerth(_testVesselVisit, berth);
			LOGGER.debug("placing vessel visit: " + _testVesselVisit + " on berth " + berth);
		}
	}


	/**
	 * A move is split into a lift at the transfer zone and a separate carry only when it crosses
	 * stacks and has both ends. Intrastack moves and moves missing either coordinate stay single.
	 */
	protected boolean isWorkInstructionSplitRequired(IRtgMove inMove)
	{
		return !inMove.isIntrastack()
				  && inMove.getStartCoordinate() != null
				  && inMove.getEndCoordinate() != null;
	}


	/**
	 * Gives each dispatched terminal truck a carry work assignment and moves its instructions and
	 * arrival state forward.
	 */
	private void updateTerminalTruckWaAndState()
	{
		for (ITruck truck : getTerminalTrucks())
		{
			// Trucks with any move lacking a carry instruction are skipped, as are trucks that are
			// not dispatched.
			if (isEveryMovePresentInDb(truck) && truck.isTruckDispatched())
			{
				// The first move's direction decides the handling for every move the truck holds.
				IRtgMove move = Iterables.get(truck.getTruckMoves(), 0);
				if (move.isInbound())
				{
					updateItvForInbound(truck);
				} else
				{
					updateItvForOutbound(truck);
				}
			}
		}
	}


	/**
	 * An inbound truck already carries its containers, so each carry instruction is set to
	 * CARRY_UNDERWAY and bound to the new work assignment.
	 */
	protected void updateItvForInbound(ITruck inTruck)
	{
		Che itv = getEntity(Che.class, inTruck.findResource(RtgModelBuilder.TT_GKEY));
		// One work assignment is shared by all moves of the truck, and its gkey is stored on each
		// move.
		WorkAssignment ttWa = createCarryWa(itv, true);
		for (IRtgMove m : inTruck.getTruckMoves())
		{
			m.putValue(RtgModelBuilder.ITV_WA_GKEY, ttWa.getWorkassignmentGkey());
			String slotOnCarriage = (String) m.getValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE);
			// The slot on carriage comes from the model and may be null.
			createCarryWi(m.getCarryWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY, ttWa, slotOnCarriage);
		}
		// Runs after the instructions are updated; it sets only the truck's job step state and
		// position.
		updateInboundItvArrivalStage(inTruck, itv);
	}


	/**
	 * Builds a yard position from the truck's bin gkey. For trucks inside the transfer zone that
	 * is the stack block gkey stored by updateCoordinateBinGkeys.
	 */
	protected LocPosition createLocPositionForTruck(ITruck inTruck)
	{
		return LocPosition.createYardPosition(ContextHelper.getThreadYard(), getEntity(AbstractBin.class, inTruck.getTruckPosition().getBinGkey()), "",
				  EquipBasicLengthEnum.BASIC20, null);
	}


	/**
	 * An outbound truck has not yet collected, so its carry instructions stay PLANNED but are
	 * still bound to the truck's work assignment.
	 */
	protected void updateItvForOutbound(ITruck inTruck)
	{
		Che itv = getEntity(Che.class, inTruck.findResource(RtgModelBuilder.TT_GKEY));
		WorkAssignment ttWa = createCarryWa(itv, false);
		for (IRtgMove m : inTruck.getTruckMoves())
		{
			m.putValue(RtgModelBuilder.ITV_WA_GKEY, ttWa.getWorkassignmentGkey());
			String slotOnCarriage = (String) m.getValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE);
			createCarryWi(m.getCarryWiGkey(), WiMoveStageEnum.PLANNED, ttWa, slotOnCarriage);
		}
		updateOutboundItvArrivalStage(inTruck, itv);
	}


	/**
	 * Queries for a container equipment type with the requested nominal length and reefer type
	 * among ISO_CODES. It fails the JUnit assertion when none match.
	 */
	protected EquipType findEquipmentType(ResourceFinder inMove)
	{
		DomainQuery dq = QueryUtils.createDomainQuery("EquipType");
		dq.addDqPredicate(PredicateFactory.eq(ArgoRefField.EQTYP_NOMINAL_LENGTH, inMove.findResource(RtgModelBuilder.NOMINAL_LENGTH)));
		dq.addDqPredicate(PredicateFactory.eq(ArgoRefField.EQTYP_RFR_TYPE, inMove.findResource(RtgModelBuilder.REEFER_TYPE)));
		dq.addDqPredicate(PredicateFactory.eq(ArgoRefField.EQTYP_CLASS, EquipClassEnum.CONTAINER));
		dq.addDqPredicate(PredicateFactory.in(ArgoRefField.EQTYP_ID, ISO_CODES));
		// Only one row is fetched and no ordering is set, so when several codes match, which one
		// comes back is up to the database.
		dq.setDqMaxResults(1);
		List<EquipType> results = getHibernateApi().findEntitiesByDomainQuery(dq);
		Assert.assertFalse("cannot find equipment type for " + dq, results.isEmpty());
		return results.get(0);
	}


	/**
	 * Creates a unit and facility visit for every move, records its equipment length and type id,
	 * and stores the UFV gkey on the move.
	 */
	protected void createUfvsForMoves() throws BizViolation
	{
		for (IRtgMove move : _model.getMoves())
		{
			final String containerId = move.getContainerId();
			EquipType equipType = findEquipmentType(move);
			// These two values are needed by every later position and truck slot calculation for
			// this move.
			move.putValue(EQUIP_BASIC_LENGTH, equipType.getEqtypBasicLength());
			move.putValue(EQUIP_TYPE_ID, equipType.getEqtypId());
			UfvTransitStateEnum transitState = getTransitStateForMove(move);
			CarrierVisit inboundCarrier = getInboundCarrierForMove(move);
			CarrierVisit outboundCarrier = getOutboundCarrierForMove(move);
			// Transit state and carriers both follow from the move kind; see the two helper
			// methods below.
			UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(containerId, equipType.getEqtypId(), transitState, inboundCarrier, outboundCarrier, null);
			Unit unit = ufv.getUfvUnit();
			addReeferInfoToUnit(unit, move);
			// The door direction defaults to AFT when the move does not specify one.
			ufv.updateCurrentDoorDir(move.findResource(RtgModelBuilder.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.AFT));
			LOGGER.debug("created ufv " + ufv + " eqType= " + equipType.getEqtypId() + " inbound=" + inboundCarrier + " outbound=" + outboundCarrier);
			move.setUfvGkey(ufv.getUfvGkey());
		}

	}


	/**
	 * Sets the UFV transit state based upon the move kind
	 *
	 * @param inMove
	 * @return
	 */
	protected UfvTransitStateEnum getTransitStateForMove(IRtgMove inMove)
	{
		// Receivals and vessel discharges start as inbound units, and every other kind starts in
		// the yard.
		if (inMove.getWiMoveKind() == WiMoveKindEnum.Receival || inMove.getWiMoveKind() == WiMoveKindEnum.VeslDisch)
		{
			return UfvTransitStateEnum.S20_INBOUND;
		} else
		{
			return UfvTransitStateEnum.S40_YARD;
		}
	}


	/**
	 * Deliveries and vessel discharges arrive on the test vessel; every other kind arrives on the
	 * generic truck visit.
	 */
	protected CarrierVisit getInboundCarrierForMove(IRtgMove inMove)
	{
		return inMove.getWiMoveKind() == WiMoveKindEnum.Delivery || inMove.getWiMoveKind() == WiMoveKindEnum.VeslDisch ? _testVesselVisit : _genericTruckVisit;
	}


	/**
	 * Deliveries and discharges leave on the generic truck, vessel loads on the test vessel, and
	 * all others on the generic vessel. A vessel load therefore arrives by truck and leaves by the
	 * test vessel.
	 */
	protected CarrierVisit getOutboundCarrierForMove(IRtgMove inMove)
	{
		return inMove.getWiMoveKind() == WiMoveKindEnum.Delivery || inMove.getWiMoveKind() == WiMoveKindEnum.VeslDisch ? _genericTruckVisit :
				  (inMove.getWiMoveKind() == WiMoveKindEnum.VeslLoad ? _testVesselVisit : _genericVesselVisit);
	}


	/**
	 * Places each free-standing container in the yard at its model position as a yard unit between
	 * the generic truck and vessel visits. Its UFV gkey is stored back on the container.
	 */
	protected void createUfvsForContainers() throws BizViolation
	{
		for (RtgModelBuilder.RtgContainer c : _model._containers)
		{
			final String containerId = c.findResource(RtgModelBuilder.CONTAINER_ID);
			EquipType equipType = findEquipmentType(c);
			c.putValue(EQUIP_BASIC_LENGTH, equipType.getEqtypBasicLength());
			// Containers always start in the yard state, unlike moves whose state depends on their
			// kind.
			UnitFacilityVisit ufv = InventoryTestUtils.makeUfv(containerId, equipType.getEqtypId(), UfvTransitStateEnum.S40_YARD, _genericTruckVisit,
					  _genericVesselVisit, null);
			Unit unit = ufv.getUfvUnit();
			addReeferInfoToUnit(unit, c);
			ICoordinate coordinate = c.findResource(RtgModelBuilder.CONTAINER_POSITION);
			// Builds the yard slot from the container's coordinate and the equipment length just
			// chosen.
			LocPosition pos = RtgTestUtils.getYardPositionForCoordinate(coordinate, equipType.getEqtypBasicLength());
			ufv.correctPosition(pos, false);
			ufv.updateCurrentDoorDir(c.findResource(RtgModelBuilder.CURRENT_DOOR_DIRECTION, DoorDirectionEnum.AFT));
			LOGGER.info("created ufv " + ufv);
			// Stored under CONTAINER_UFV_GKEY, a different key from the one moves use.
			c.putValue(RtgModelBuilder.CONTAINER_UFV_GKEY, ufv.getUfvGkey());
		}
	}


	/**
	 * Copies reefer power flags from a move or container to its unit, but only when REQUIRES_POWER
	 * was set. The plugged and wants-power values are read whenever that key is present.
	 */
	protected void addReeferInfoToUnit(Unit inUnit, TypedKeyGetter inTypedMap)
	{

		if (!inTypedMap.containsKey(RtgModelBuilder.REQUIRES_POWER))
		{
			return;
		}

		inUnit.updateRequiresPower((Boolean) inTypedMap.getValue(RtgModelBuilder.REQUIRES_POWER));
		// A violation while updating the power status is logged, and the write continues without
		// it.
		try
		{
			inUnit.updateOnPowerStatus((Boolean) inTypedMap.getValue(RtgModelBuilder.REEFER_IS_PLUGGED), (Boolean) inTypedMap.getValue(RtgModelBuilder.REEFER_WANTS_POWER), false);
		} catch (BizViolation inViolation)
		{
			LOGGER.error("could not update unit power status", inViolation);
		}

	}


	/**
	 * Dispatches each move to the builder for its kind; every builder stores the resulting carry
	 * and lift gkeys on the move.
	 */
	protected void createWorkInstructions() throws Exception
	{
		for (IRtgMove move : _model.getMoves())
		{
			WiMoveKindEnum moveKind = move.getWiMoveKind();
			if (WiMoveKindEnum.VeslDisch.equals(moveKind))
			{
				createWorkInstructionsForVesselDischarge(move);
			} else if (WiMoveKindEnum.VeslLoad.equals(moveKind))
			{
				createWorkInstructionsForVesselLoad(move);
			} else if (WiMoveKindEnum.Delivery.equals(moveKind))
			{
				createWorkInstructionsForDelivery(move);
			} else if (WiMoveKindEnum.Receival.equals(moveKind))
			{
				createWorkInstructionsForReceival(move);
			} else if (WiMoveKindEnum.RailLoad.equals(moveKind))
			{
				createWorkInstructionsForRailLoad(move);
			} else if (WiMoveKindEnum.RailDisch.equals(moveKind))
			{
				createWorkInstructionsForRailDischarge(move);
			} else if (WiMoveKindEnum.YardMove.equals(moveKind) || WiMoveKindEnum.YardShift.equals(moveKind))
			{
				// Yard moves and shifts choose by shape; one that is neither intrastack, inbound
				// nor outbound creates no instruction and leaves its gkeys unset.
				if (move.isIntrastack())
				{
					createIntrastackWorkInstruction(move);

				} else if (move.isInbound())
				{
					createInboundYardWorkInstruction(move);

				} else if (move.isOutbound())
				{
					createOutboundYardWorkInstruction(move);
				}
			} else
			{
				// Move kinds without a builder stop the whole main transaction.
				throw new IllegalArgumentException("RtgModelWriter does not know how to write this move: " + moveKind + " " + move);
			}
		}
	}


	/**
	 * Create a work instruction which loads containers from the yard onto the train
	 *
	 * @param inMove
	 * @return
	 * @throws Exception
	 */
	protected WorkInstruction createWorkInstructionsForRailLoad(IRtgMove inMove) throws Exception
	{
		// Places the unit at its start coordinate in the yard and plans a carry to the railcar on
		// the rail queue.
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition originPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
		ufv.correctPosition(originPosition, false);
		// The railcar position leaves its two optional arguments null.
		LocPosition destinationPosition = LocPosition.createRailcarPosition(_genericRailVisit,null,null);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()),
				  _railQueue, inMove.getWiMoveKind(), WiMoveStageEnum.PLANNED, destinationPosition);
		// Priority moves are flagged for priority fetch, and all others reset the fetch state to
		// NONE.
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		setWiEstimatedMoveTime(wi, inMove);
		inMove.setCarryWiGkey(wi.getWiGkey());
		LOGGER.debug("created carry work instruction: " + wi.describeWi() + " for move " + inMove);

		// A split adds a lift at the end coordinate; the true flag is passed for this outbound
		// direction.
		if (isWorkInstructionSplitRequired(inMove))
		{
			LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
			// The lift instruction becomes the move's lift and its pkey is stored too; the rail
			// instruction stays the carry.
			WorkInstruction liftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi, _transferQueue, splitTransferZone, true);
			inMove.setLiftWiGkey(liftWi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, liftWi.getWiPkey());

			LOGGER.debug("created lift work instruction: " + liftWi.describeWi() + " for move " + inMove);
		}
		return wi;
	}


	/**
	 * Create a work instruction which pulls containers from the train
	 *
	 * @param inMove
	 * @return
	 * @throws Exception
	 */
	protected WorkInstruction createWorkInstructionsForRailDischarge(IRtgMove inMove) throws Exception
	{
		// Mirrors rail load: the unit starts on the railcar and the carry goes to the end
		// coordinate.
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		// Same railcar visit as the load case, so both rail kinds share the one railcar.
		LocPosition originPosition = LocPosition.createRailcarPosition(_genericRailVisit,null,null);

		ufv.correctPosition(originPosition, false);
		LocPosition destinationPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()),
				  _railQueue, inMove.getWiMoveKind(), WiMoveStageEnum.PLANNED, destinationPosition);
		setWiEstimatedMoveTime(wi, inMove);
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		inMove.setCarryWiGkey(wi.getWiGkey());
		LOGGER.debug("created carry work instruction: " + wi.describeWi() + " for move " + inMove);

		if (isWorkInstructionSplitRequired(inMove))
		{
			// The split lift is placed at the start coordinate with the false flag, as in the
			// other inbound builders.
			LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
			WorkInstruction liftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi, _transferQueue, splitTransferZone, false);
			inMove.setLiftWiGkey(liftWi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, liftWi.getWiPkey());
			LOGGER.debug("created lift work instruction: " + liftWi.describeWi() + " for move " + inMove);
		}
		return wi;
	}


	/**
	 * For a delivery, the work instruction is created by submitting a gate transaction rather than
	 * directly. The next instruction of the yard visit is then taken as both carry and lift.
	 */
	private void createWorkInstructionsForDelivery(IRtgMove inMove) throws Exception
	{
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition originPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
		ufv.correctPosition(originPosition, false);

		// The unit must be in the yard at its start position before the transaction, which plans
		// the yard-to-truck instruction.
		createDeliveryTruckTransaction(inMove);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		// Relies on the transaction having planned exactly the instruction for this move as the
		// visit's next one.
		WorkInstruction wi = uyv.getNextWorkInstruction();
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		LOGGER.debug("created carry work instruction: " + wi.describeWi() + " for move " + inMove);
		inMove.setCarryWiGkey(wi.getWiGkey());
		// A gate move has a single instruction, so lift and carry gkeys are the same.
		inMove.setLiftWiGkey(wi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, wi.getWiPkey());
	}


	/**
	 * Like delivery, but the unit starts at the yard level with no slot, and a receival
	 * transaction creates the instruction.
	 */
	private void createWorkInstructionsForReceival(IRtgMove inMove) throws Exception
	{
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		// The generic yard position stands in until the receival lands the unit.
		ufv.correctPosition(getYardPosition(), false);
		createReceivalTruckTransaction(inMove);
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		WorkInstruction wi = uyv.getNextWorkInstruction();
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		LOGGER.debug("created carry work instruction: " + wi.describeWi() + " for move " + inMove);
		inMove.setCarryWiGkey(wi.getWiGkey());
		inMove.setLiftWiGkey(wi.getWiGkey());
		inMove.putValue(IRtgMove.LIFT_WI_PKEY, wi.getWiPkey());
	}


	/**
	 * Creates a truck visit for each road truck that has none, and wraps every road truck, new or
	 * reused, in a helper finished later.
	 */
	private void createRoadTruckVisits()
	{
		for (ITruck truck : getRoadTrucks())
		{
			// A truck already holding a visit gkey was written by an earlier model, so it keeps
			// its name and visit.
			if (!truck.containsKey(TRUCK_VISIT_DETAILS_GKEY))
			{
				// Names come from the JVM-wide counter, so two writers never give two trucks the
				// same name.
				truck.setTruckName("ROAD-" + ROAD_TRUCK_COUNTER.getAndIncrement());
				new PersistenceTemplate(_userContext).throwIfError().invokeRunnable(() ->
				{
					createRoadTruckVisit(truck);
				});
			}
			// The helper is added for every road truck, including reused ones, so finishSetup runs
			// for each.
			_roadTrucks.add(new RoadTruckHelper(truck, _model, _userContext));
			// road truck visits need to be pre-created; RoadTruckHelper finishes the setup afterwards
		}
	}


	/**
	 * Creates the gate truck visit for a truck that has none, using the truck name for license,
	 * driver and trucking company fields.
	 */
	private void createRoadTruckVisit(ITruck inTruck)
	{
		// Fails with IllegalArgumentException for a truck that already has a visit.
		Preconditions.checkArgument(!inTruck.containsKey(TRUCK_VISIT_DETAILS_GKEY));
		String truckId = inTruck.getTruckName();
		// truck id, license, truck company
		TruckingCompany tc = TruckingCompany.findOrCreateTruckingCompany(truckId);
		FieldChanges fields = new FieldChanges();
		fields.setFieldChange(RoadField.TVDTLS_TRUCK_LICENSE_NBR, truckId);
		fields.setFieldChange(RoadField.TVDTLS_TRUCK_ID, truckId);
		fields.setFieldChange(RoadField.TVDTLS_DRIVER_LICENSE_NBR, truckId);
		fields.setFieldChange(RoadField.TVDTLS_DRIVER_CARD_ID, truckId);
		fields.setFieldChange(RoadField.TVDTLS_ENTRY_LANE, GATE_LANE_GKEY);
		fields.setFieldChange(RoadField.TVDTLS_EXIT_LANE, GATE_LANE_GKEY);
		fields.setFieldChange(RoadField.TVDTLS_GATE, GATE_GKEY);
		fields.setFieldChange(RoadField.TVDTLS_DRIVER_NAME, truckId);
		fields.setFieldChange(RoadField.TVDTLS_CREATED, new Date());
		fields.setFieldChange(RoadField.TVDTLS_CREATOR, ContextHelper.getThreadUserContext().getUserId());
		fields.setFieldChange(RoadField.TVDTLS_TRK_COMPANY, tc.getBzuGkey());
		// The lane and gate gkeys come from the statics set during the one-time setup.
		fields.setFieldChange(ArgoField.CVD_DATA_SOURCE, DataSourceEnum.TESTING);

		try
		{
			Long tvdGkey = insertTruckVisit(fields);
			inTruck.putValue(TRUCK_VISIT_DETAILS_GKEY, tvdGkey);
			TruckVisitDetails tvd = (TruckVisitDetails) getEntity(TruckVisitDetails.class, tvdGkey);
			LOGGER.debug("created " + tvd + " for " + inTruck);
		} catch (Exception e)
		{
			// Checked exceptions are wrapped so the runnable can raise them.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Submits one CRUD create of TruckVisitDetails through the road facade and returns the new
	 * primary key.
	 */
	private Long insertTruckVisit(FieldChanges inFields) throws Exception
	{
		BizRequest req = new BizRequest(ContextHelper.getThreadUserContext());
		// The CRUD operation is built with null first and last arguments.
		CrudOperation crud = new CrudOperation(null, 1, "TruckVisitDetails", inFields, null);
		req.addCrudOperation(crud);
		// The gate id and the next stage id are passed as request parameters.
		req.setParameter(RoadField.GATE_ID.getFieldId(), "TEST_GATE");
		req.setParameter(RoadField.TVDTLS_NEXT_STAGE_ID.getFieldId(), "ingate");
		BizResponse response = new BizResponse();

		RoadFacade roadFacade = (RoadFacade) Roastery.getBean("roadFacade");
		roadFacade.createTruckVisit(req, response);

		// A response without a created key throws NullPointerException through checkNotNull.
		return (Long) Preconditions.checkNotNull(response.getCreatedPrimaryKey());
	}


	/**
	 * Creates a receival truck transaction for a transfer zone and appoints the exchange lane (stack name) matching our chosen TP.
	 *
	 * @param inMove
	 */
	protected void createReceivalTruckTransaction(IRtgMove inMove)
	{
		// Builds a receival truck transaction at the transfer zone. It appoints the exchange lane
		// whose name matches the chosen transfer point's stack.
		Preconditions.checkState(!inMove.containsKey(TRUCK_TRANSACTION_GKEY), "move already has a TruckTransaction");
		// Chooses and records the transfer point first; its block name selects the exchange area
		// and its stack selects the lane.
		ICoordinate tzCoord = setLikelyExchangeLane(inMove);
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition stowPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
		Gate gate = getEntity(Gate.class, GATE_GKEY);
		ExchangeArea exchangeArea = ExchangeArea.findById(tzCoord.getBlockName());
		Assert.assertNotNull("could not locate exchange area for " + tzCoord, exchangeArea);
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inMove.getTruck().findResource(TRUCK_VISIT_DETAILS_GKEY));
		String truckCompanyBzuKey = truckVisitDetails.getTvdtlsTrkCompany().getBzuGkey().toString();
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());

		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		CarrierVisit vv = _genericVesselVisit;
		String stageId = "ingate";

		FieldChanges fcs = new FieldChanges();
		fcs.setFieldChange(RoadField.TRAN_CTR_NBR, inMove.getContainerId());
		fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
		// custom notes to help with debugging
		fcs.setFieldChange(RoadField.TRAN_NOTES, "QAPOS#" + stowPosition.getPosSlot() + ";CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
		fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, inMove.findResource(EQUIP_TYPE_ID));
		fcs.setFieldChange(RoadField.TRAN_EXCHANGE_AREA_ID, exchangeArea.getXchareaId());
		fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, getSlotOnCarriageForRoadMove(inMove));
		fcs.setFieldChange(RoadField.TRAN_SUB_TYPE, "RE"); // receival
		fcs.setFieldChange(RoadField.TRAN_TRKC_ID, truckCompanyBzuKey);
		fcs.setFieldChange(RoadField.TRAN_CARRIER_VISIT, vv.getCvGkey());
		fcs.setFieldChange(RoadField.TRAN_TRUCK_VISIT, truckVisitDetails.getPrimaryKey());
		fcs.setFieldChange(RoadField.TRAN_CREATED, new Date());
		fcs.setFieldChange(RoadField.TRAN_CREATOR, ContextHelper.getThreadUserContext().getUserId());
		fcs.setFieldChange(RoadField.TRAN_CTR_DOOR_DIRECTION, inMove.findResourceOptional(RtgModelBuilder.CURRENT_DOOR_DIRECTION).orElse(null));
		// Pending changes are flushed so the transaction submitted in the separate template below
		// can see the units and visits created so far.
		getHibernateApi().flush();

		// The key is stored on the move, so a second call for the same move trips the state check
		// at the top.
		Long transactionGkey = (Long) new PersistenceTemplate(_userContext).throwIfError().invokeCallable(() -> insertTruckTransaction(fcs)).getResult();
		inMove.putValue(TRUCK_TRANSACTION_GKEY, transactionGkey);
		TruckTransaction transaction = getEntity(TruckTransaction.class, transactionGkey);
		LOGGER.debug("created " + transaction);
		// the transfer point stack name identifies the exchange lane
		YardStack stack = getEntity(YardStack.class, tzCoord.getBinGkey());
		// Lane names equal stack names because initExchangeArea created them that way; a stack
		// without a matching lane gives a null lookup.
		transaction.setTranAppointedExchangeLane(ExchangeLane.findById(stack.getAbnName()));

	}


	/**
	 * Creates a delivery truck transaction for a transfer zone and appoints the exchange lane (stack name) matching our chosen TP.
	 *
	 * @param inMove
	 */
	protected void createDeliveryTruckTransaction(IRtgMove inMove)
	{
		// Same steps as the receival builder, but with an assigned container number, sub-type DI
		// and no carrier visit or type.
		Preconditions.checkState(!inMove.containsKey(TRUCK_TRANSACTION_GKEY), "move already has a TruckTransaction");
		ICoordinate tzCoord = setLikelyExchangeLane(inMove);
		Gate gate = getEntity(Gate.class, GATE_GKEY);
		ExchangeArea exchangeArea = ExchangeArea.findById(tzCoord.getBlockName());
		Assert.assertNotNull("could not locate exchange area for " + tzCoord, exchangeArea);
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inMove.getTruck().findResource(TRUCK_VISIT_DETAILS_GKEY));
		String stageId = "ingate";
		String containerId = inMove.getContainerId();

		FieldChanges fcs = new FieldChanges();
		// The container number goes in the assigned-number field, not the one the receival uses.
		fcs.setFieldChange(RoadField.TRAN_CTR_NBR_ASSIGNED, containerId);
		fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
		fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, getSlotOnCarriageForRoadMove(inMove));
		// custom notes to help with debugging
		fcs.setFieldChange(RoadField.TRAN_NOTES, "QACTR#" + containerId + ";CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
		fcs.setFieldChange(RoadField.TRAN_SUB_TYPE, "DI"); // delivery

		fcs.setFieldChange(RoadField.TRAN_TRUCK_VISIT, truckVisitDetails.getPrimaryKey());
		fcs.setFieldChange(RoadField.TRAN_CREATED, new Date());
		fcs.setFieldChange(RoadField.TRAN_CREATOR, ContextHelper.getThreadUserContext().getUserId());
		// Flushed for the same reason as in the receival builder.
		getHibernateApi().flush();

		Long transactionGkey = (Long) new PersistenceTemplate(_userContext).throwIfError().invokeCallable(() -> insertTruckTransaction(fcs)).getResult();
		inMove.putValue(TRUCK_TRANSACTION_GKEY, transactionGkey);
		TruckTransaction transaction = getEntity(TruckTransaction.class, transactionGkey);
		LOGGER.debug("created " + transaction);
		// the transfer point stack name identifies the exchange lane
		YardStack stack = getEntity(YardStack.class, tzCoord.getBinGkey());
		transaction.setTranAppointedExchangeLane(ExchangeLane.findById(stack.getAbnName()));
	}


	/**
	 * Sets move attribute that identifies the likely exchange lane.
	 *
	 * @param inMove
	 * @return
	 */
	private ICoordinate setLikelyExchangeLane(IRtgMove inMove)
	{
		// Only gate moves may choose an exchange lane; others throw IllegalStateException.
		Preconditions.checkState(inMove.isGateMove());
		ICoordinate transferCoordinate = inMove.getTransferZoneCoordinate();
		// An explicit transfer zone coordinate on the move wins; otherwise the transfer point
		// closest to the stowage block is used.
		if (transferCoordinate == null)
		{
			transferCoordinate = getClosestTpForMove(inMove);
		}
		// The chosen point is also stored on the move under ROAD_TRUCK_EXCHANGE_LANE.
		inMove.putValue(ROAD_TRUCK_EXCHANGE_LANE, transferCoordinate);
		return transferCoordinate;
	}


	/**
	 * Gets closest tp coordinate for a move.
	 *
	 * @param inMove
	 * @return
	 */
	private ICoordinate getClosestTpForMove(IRtgMove inMove)
	{
		// Maps the stowage block gkey back to a yard coordinate and asks the lane for its closest
		// transfer point. Either lookup failing throws IllegalArgumentException.
		Long stowGkey = inMove.getStowageBlockCoordinate().getBinGkey();
		ICoordinate stowCoordinate = _model._yardModel.getCoordinate(stowGkey).orElseThrow(() -> new IllegalArgumentException("cannot locate coordinate for bin gkey: " + stowGkey));
		return _model.getRtgLane().findClosestTransferPoint(stowCoordinate).orElseThrow(() -> new IllegalArgumentException("could not find adjacent tz position"));
	}


	/**
	 * Returns the truck slot for a road move: the model's slot string parsed as an integer,
	 * otherwise one derived from the length.
	 */
	protected Integer getSlotOnCarriageForRoadMove(IRtgMove inMove)
	{
		Optional<String> slot = inMove.findResourceOptional(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE);
		if (slot.isPresent())
		{
			return Integer.valueOf(slot.get());
		} else
		{
			// With no slot given, a 20-foot unit takes slot 1 and every other length slot 2; a
			// slot of "2" in the model returns 2 directly.
			return inMove.findResource(EQUIP_BASIC_LENGTH) == EquipBasicLengthEnum.BASIC20 ? 1 : 2;
		}
	}


	/**
	 * Creates a truck transaction via RoadFacade.submitTransaction
	 *
	 * @param inFieldChanges
	 * @return
	 * @throws Exception
	 */
	protected Long insertTruckTransaction(FieldChanges inFieldChanges) throws Exception
	{
		// Submits a single TruckTransaction create through the road facade and returns its primary
		// key.
		BizRequest req = new BizRequest(ContextHelper.getThreadUserContext());
		CrudOperation crud = new CrudOperation(null, 1, "TruckTransaction", inFieldChanges, null);
		req.addCrudOperation(crud);
		// The stage parameter is read back from the field changes, so callers must set
		// TRAN_STAGE_ID; both builders set it to ingate.
		req.setParameter(RoadField.TRAN_STAGE_ID.getFieldId(), (String) inFieldChanges.getFieldChange(RoadField.TRAN_STAGE_ID).getNewValue());
		req.setParameter(RoadField.GATE_ID.getFieldId(), "TEST_GATE");

		RoadFacade roadFacade = (RoadFacade) Roastery.getBean("roadFacade");
		BizResponse response = new BizResponse();
		roadFacade.submitTransaction(req, response);

		// As with truck visits, a response without a created key throws NullPointerException.
		return (Long) Preconditions.checkNotNull(response.getCreatedPrimaryKey());
	}


	/**
	 * Creates an intrastack work instruction. If a tp exists we may create multiple instructions.
	 *
	 * @param inMove
	 * @return
	 * @throws Exception
	 */
	protected WorkInstruction createIntrastackWorkInstruction(IRtgMove inMove) throws Exception
	{
		// Plans a yard instruction from the start to the end coordinate on the yard queue.
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition originPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
		ufv.correctPosition(originPosition, false);
		LocPosition destinationPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()),
				  _yardQueue, inMove.getWiMoveKind(), WiMoveStageEnum.PLANNED, destinationPosition);
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		LOGGER.debug("created intrastack work instruction: " + wi.describeWi() + " for move " + inMove);

		// the move is carried by a truck; create a split job if a tp is given
		if (inMove.containsKey(RtgModelBuilder.INTRASTACK_MOVE_WITH_TRUCK))
		{
			// When a truck carries an intrastack move, this instruction is the carry, and a lift
			// is added only if a transfer point is given.
			inMove.setCarryWiGkey(wi.getWiGkey());
			Optional<ICoordinate> tp = inMove.findResourceOptional(RtgModelBuilder.INTRASTACK_MOVE_TP);
			if (tp.isPresent())
			{
				LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(tp.get(), length);
				WorkInstruction liftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi, _transferQueue, splitTransferZone, true);
				inMove.setLiftWiGkey(liftWi.getWiGkey());
				LOGGER.debug("created lift work instruction: " + liftWi.describeWi() + " for move " + inMove);
			}
		} else
		{
			// Without a truck the crane performs the whole move, so the single instruction is the
			// lift and the carry gkey stays unset.
			inMove.setLiftWiGkey(wi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, wi.getWiPkey());
		}
		return wi;
	}


	/**
	 * Creates and inbound work instruction. If the inMove has a startCoordinate a split job is also created.
	 *
	 * @param inMove
	 * @return
	 * @throws Exception
	 */
	protected WorkInstruction createInboundYardWorkInstruction(IRtgMove inMove) throws Exception
	{
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		// An inbound yard move starts at the yard level position; its real origin is the transfer
		// zone handled by the split below.
		LocPosition originPosition = getYardPosition();
		ufv.correctPosition(originPosition, false);
		LocPosition destinationPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()),
				  _yardQueue, inMove.getWiMoveKind(), WiMoveStageEnum.PLANNED, destinationPosition);
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		inMove.setCarryWiGkey(wi.getWiGkey());
		LOGGER.debug("created carry work instruction: " + wi.describeWi() + " for move " + inMove);

		if (isWorkInstructionSplitRequired(inMove))
		{
			// The lift is placed at the start coordinate with the false flag, as for the other
			// inbound moves.
			LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
			WorkInstruction liftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi, _transferQueue, splitTransferZone, false);
			inMove.setLiftWiGkey(liftWi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, liftWi.getWiPkey());
			LOGGER.debug("created lift work instruction: " + liftWi.describeWi() + " for move " + inMove);
		}

		return wi;
	}


	/**
	 * Creates an outbound work instruction. If the inMove contains a YARD_MOVE_DESTINATION
	 * coordinate the work instruction is planned to that destination, otherwise to the
	 * generic yard position.
	 *
	 * @param inMove
	 * @return
	 * @throws Exception
	 */
	protected WorkInstruction createOutboundYardWorkInstruction(IRtgMove inMove) throws Exception
	{
		// Plans a yard instruction from the start coordinate to an explicit destination, or to the
		// yard level position when none is given.
		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition originPosition = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
		ufv.correctPosition(originPosition, false);
		LocPosition destinationPosition;
		// A null default makes a missing YARD_MOVE_DESTINATION fall through to the generic yard
		// position.
		ICoordinate coordinate = inMove.findResource(RtgModelBuilder.YARD_MOVE_DESTINATION, null);
		if (coordinate != null)
		{
			destinationPosition = RtgTestUtils.getYardPositionForCoordinate(coordinate, length);
		} else
		{
			destinationPosition = getYardPosition();
		}
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(ufv.getUyvForYard(ContextHelper.getThreadYard()),
				  _yardQueue, inMove.getWiMoveKind(), WiMoveStageEnum.PLANNED, destinationPosition);
		wi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		inMove.setCarryWiGkey(wi.getWiGkey());
		LOGGER.debug("created carry work instruction: " + wi.describeWi() + " for move " + inMove);

		if (isWorkInstructionSplitRequired(inMove))
		{
			LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
			WorkInstruction liftWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi, _transferQueue, splitTransferZone, true);
			inMove.setLiftWiGkey(liftWi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, liftWi.getWiPkey());
			LOGGER.debug("created lift work instruction: " + liftWi.describeWi() + " for move " + inMove);
		}

		return wi;
	}


	/**
	 * Builds the vessel work queue name for a vessel discharge or load move.
	 *
	 * @param inMove
	 */
	@NotNull
	static String getVesselQueueNameForRtgMove(@NotNull IRtgMove inMove)
	{
		// Builds the vessel queue name as the generic vessel carrier key, a direction marker and
		// the queue number. For example, a discharge with queue number 3 becomes the generic key
		// followed by -dsch-3.
		String queueDelim;
		WqTypeEnum wqType;
		if (WiMoveKindEnum.VeslDisch.equals(inMove.getWiMoveKind()))
		{
			queueDelim = "-dsch-";
			wqType = WqTypeEnum.DISCH;
		} else if (WiMoveKindEnum.VeslLoad.equals(inMove.getWiMoveKind()))
		{
			queueDelim = "-load-";
			wqType = WqTypeEnum.LOAD;
		} else
		{
			throw BizFailure.create("Wrong move kind " + inMove.getWiMoveKind());
		}
		// QUEUE_NUMBER must be set on vessel moves; it is unboxed into an int here.
		int queueNumber = inMove.findResource(RtgModelBuilder.QUEUE_NUMBER);
		String genericVesselCvKey = CarrierVisit.getGenericCvKey(LocTypeEnum.VESSEL);
		// The local wqType is not part of the name; findOrCreateVesselObjects sets the type
		// separately.
		return genericVesselCvKey + queueDelim + queueNumber;
	}


	@NotNull
	static String getQcPowNameForRtgMove(@NotNull IRtgMove inMove)
	{
		// POW number 2 gives the name QC2.
		int qcPowNumber = inMove.findResource(RtgModelBuilder.POW_NUMBER);
		return OUR_POW_NAME_PREFIX + qcPowNumber;
	}


	@NotNull
	static String getQcCraneShiftNameForQcPow(@NotNull PointOfWork inPow)
	{
		// A point of work named QC2 gives the shift name CSQC2.
		String qcPowName = inPow.getPointofworkName();
		return OUR_CRANESHIFT_NAME_PREFIX + qcPowName;
	}

	/**
	 * Finds or creates the entities for a vessel move and returns the vessel work queue.
	 */
	private static WorkQueue findOrCreateVesselObjectsAndGetVesselWq(@NotNull IRtgMove inMove)
	{
		// Finds or creates the QC point of work in the UNASSIGNED pool and the named vessel queue,
		// links them, and adds a crane shift. Any other move kind fails in
		// getVesselQueueNameForRtgMove.
		String qcPowName = getQcPowNameForRtgMove(inMove);
		ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
		Assert.assertNotNull(chePool);
		PointOfWork qcPow = ControlTestUtils.findOrCreatePow(qcPowName, chePool);
		Assert.assertNotNull(qcPow);

		String queueName = getVesselQueueNameForRtgMove(inMove);
		// Discharge moves get a DISCH queue and everything else a LOAD queue; only those two kinds
		// reach this line.
		WqTypeEnum wqType = WiMoveKindEnum.VeslDisch.equals(inMove.getWiMoveKind()) ? WqTypeEnum.DISCH : WqTypeEnum.LOAD;
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(queueName, wqType);
		Assert.assertNotNull(wq);
		// The queue is tied to the QC point of work before the shift is created for it.
		wq.updateWqPow(qcPow);
		// just make a crane shift for the POW (named  our default way)
		createWorkShift(getQcCraneShiftNameForQcPow(qcPow), qcPow, wq, ContextHelper.getThreadYard());
		return wq;
	}


	/**
	 * Create a work instruction to discharge a container from a vessel into the yard.
	 */
	protected WorkInstruction createWorkInstructionsForVesselDischarge(@NotNull IRtgMove inMove)
	{

		// Plans a carry from the test vessel slot to the end coordinate on the vessel queue, plus
		// a split lift at the start when required.
		WorkQueue vesselWq = findOrCreateVesselObjectsAndGetVesselWq(inMove);

		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		CarrierVisit vesselVisit = _testVesselVisit;
		// The vessel slot defaults to 010101 when the move has none.
		String vesselSlot = inMove.findResource(RtgModelBuilder.VESSEL_SLOT, "010101");
		LocPosition vesselPosition = LocPosition.createLocPosition(vesselVisit, vesselSlot, DoorDirectionEnum.AFT.getKey());
		// The unit is given the vessel slot as both arrival and last known position, so it reads
		// as still aboard.
		ufv.updateArrivePosition(vesselPosition);
		ufv.updateLastKnownPositionForCargo(vesselPosition);
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);

		// create vessel carry job
		LocPosition destination = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
		WorkInstruction carryWi = InventoryTestUtils.createWorkInstruction(uyv, vesselWq,
				  WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, destination);
		setWiEstimatedMoveTime(carryWi, inMove);
		carryWi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);
		inMove.setCarryWiGkey(carryWi.getWiGkey());
		LOGGER.debug("created carry work instruction: " + carryWi.describeWi() + " for move " + inMove);

		if (isWorkInstructionSplitRequired(inMove))
		{
			// The split lift sits at the start coordinate, the transfer point where the vessel
			// carry drops the unit.
			LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
			WorkInstruction splitWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, _transferQueue, splitTransferZone, false);
			LOGGER.debug("created lift work instruction: " + splitWi.describeWi() + " for move " + inMove);
			inMove.setLiftWiGkey(splitWi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, splitWi.getWiPkey());
		}

		return carryWi;
	}


	/**
	 * Create a work instruction to load a container from the yard onto a vessel.
	 */
	protected WorkInstruction createWorkInstructionsForVesselLoad(@NotNull IRtgMove inMove) throws Exception
	{
		// Plans a carry from the yard start coordinate to the vessel slot, with a split lift at
		// the end coordinate when required.
		WorkQueue vesselWq = findOrCreateVesselObjectsAndGetVesselWq(inMove);

		UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
		UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
		EquipBasicLengthEnum length = inMove.findResource(EQUIP_BASIC_LENGTH);
		LocPosition origin = RtgTestUtils.getYardPositionForCoordinate(inMove.getStartCoordinate(), length);
		ufv.correctPosition(origin, false);

		CarrierVisit vesselVisit = _testVesselVisit;
		// Uses the same default vessel slot as discharge.
		String vesselSlot = inMove.findResource(RtgModelBuilder.VESSEL_SLOT, "010101");
		LocPosition vesselPosition = LocPosition.createLocPosition(vesselVisit, vesselSlot, DoorDirectionEnum.AFT.getKey()); //Destination
		WorkInstruction carryWi = InventoryTestUtils.createWorkInstruction(uyv, vesselWq,
				  WiMoveKindEnum.VeslLoad, WiMoveStageEnum.PLANNED, vesselPosition);
		setWiEstimatedMoveTime(carryWi, inMove);
		carryWi.updateWiEcStateFetch(inMove.isMarkedForPriority() ? WiEcStateEnum.PRIORITY_FETCH : WiEcStateEnum.NONE);

		// The planned door direction defaults to AFT when the model gives none.
		DoorDirectionEnum doorDirection = inMove.findResource(RtgModelBuilder.PLANNED_DOOR_DIRECTION, DoorDirectionEnum.AFT);
		carryWi.updateWiDoorDirection(doorDirection);
		inMove.setCarryWiGkey(carryWi.getWiGkey());
		LOGGER.debug("created carry work instruction: " + carryWi.describeWi() + " for move " + inMove);

		if (isWorkInstructionSplitRequired(inMove))
		{
			LocPosition splitTransferZone = RtgTestUtils.getYardPositionForCoordinate(inMove.getEndCoordinate(), length);
			WorkInstruction splitWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi, _transferQueue, splitTransferZone, true);
			LOGGER.debug("created lift work instruction: " + splitWi.describeWi() + " for move " + inMove);
			inMove.setLiftWiGkey(splitWi.getWiGkey());
			inMove.putValue(IRtgMove.LIFT_WI_PKEY, splitWi.getWiPkey());
		}

		return carryWi;
	}


	/**
	 * Sets the instruction's estimated move time and push rate offset when the move has an
	 * estimated time; otherwise leaves both untouched.
	 */
	protected void setWiEstimatedMoveTime(WorkInstruction inWi, IRtgMove inMove)
	{
		Long emt = inMove.getEstimatedMoveTime();
		if (emt != null)
		{
			inWi.setEstimatedMoveTime(new Date(emt));
			// A POW seen for the first time gets base offset 0, and later instructions reuse
			// whatever base it already holds.
			Long powBaseOffset = 0L;
			PointOfWork pow = inWi.getWiWqShiftPow();
			if (pow != null)
			{
				if (pow.getPointofworkBasePushrateOffset() == null)
				{
					pow.setPointofworkBasePushrateOffset(powBaseOffset); // set the offset for the first time
				} else
				{
					powBaseOffset = inWi.getWiWqShiftPow().getPointofworkBasePushrateOffset();
				}
			}
			// the push rate offset is computed from the emt and the pow base offset
			inWi.updateWiPushrateTimeOffset(getCalculatedPushRateOffsetBasedOnEmt(powBaseOffset, emt));
		}
	}


	/**
	 * Seconds from the model's now to the estimate, minus the base offset. With the estimate
	 * 90,000 ms after now and base 30 this gives 90 - 30 = 60; integer division truncates toward
	 * zero, so -1,500 ms gives -1.
	 */
	private Long getCalculatedPushRateOffsetBasedOnEmt(@NotNull Long inBaseOffset, @NotNull Long inEmt)
	{
		return (inEmt - _model.now().getTime()) / 1000 - inBaseOffset;
	}


	/**
	 * Saves an RtgMove row for every move flagged WRITE_RTG_MOVE_ENTITY and stores the saved gkey
	 * on the move.
	 */
	protected void createRtgMoves()
	{

		for (IRtgMove move : _model.getMoves())
		{
			// Unflagged moves keep their work instructions but get no RTG move row.
			if (!move.containsKey(RtgModelBuilder.WRITE_RTG_MOVE_ENTITY))
			{
				continue;
			}
			RtgMove moveEntity = new RtgMove();
			moveEntity.setRtgmoveCreationTime(_model.getReferenceDate());
			moveEntity.setRtgmoveYard(ContextHelper.getThreadYard());
			moveEntity.setRtgmoveLaneName(_model.getRtgLane().getGroupName());

			// Crane, sequence and time slot are filled only for moves that already carry an
			// assignment.
			IRtgAssignment assignment = move.getAssignment();
			if (assignment != null)
			{
				moveEntity.setRtgmoveCheGkey(assignment.getCrane().getCheGkey());
				moveEntity.setRtgmoveCheShortName(assignment.getCrane().getCheName());
				moveEntity.setRtgmoveSequenceIndex((long) assignment.getSequence());
				moveEntity.setRtgmoveTimeSlot((long) assignment.getTimeSlot());
			}

			// The row points at the lift instruction, the one the crane performs.
			moveEntity.setRtgmoveWorkInstructionGkey(move.getLiftWiGkey());

			moveEntity.setRtgmovePurpose(move.getWaMovePurpose());
			moveEntity.setRtgmoveUfvGkey(move.getUfvGkey());
			moveEntity.setRtgmoveContainerId(move.getContainerId());
			moveEntity.setRtgmovePrecedingMoves(""); // at the moment, our model has no description of preceding moves
			moveEntity.setRtgMoveKind(move.getWiMoveKind());

			// Both coordinates are dereferenced here, so flagged moves need a start and an end
			// coordinate.
			moveEntity.setRtgmoveOriginYardStackGkey(move.getStartCoordinate().getBinGkey());
			moveEntity.setRtgmoveOriginTier((long) move.getStartCoordinate().getFirstTierIndex());
			moveEntity.setRtgmoveDestYardStackGkey(move.getEndCoordinate().getBinGkey());
			moveEntity.setRtgmoveDestTier((long) move.getEndCoordinate().getFirstTierIndex());

			// rtgmove requires blockGkey and name
			ICoordinate blockCoord = move.isInbound() ? move.getEndCoordinate() : move.getStartCoordinate();
			// Inbound moves are attributed to the block of their end coordinate, all others to
			// their start block.
			IBlock block = _model.getRtgLane().findBlockContaining(blockCoord);
			moveEntity.setRtgmoveBlockGkey(block.getBlockGkey());
			moveEntity.setRtgmoveBlockName(block.getBlockName());
			// The truck counts as ready when it is at the transfer point or the move says it is
			// ready.
			moveEntity.setRtgmoveTruckReadyForTransfer(move.isTruckArrivalStageAtTp() || move.isTruckReadyForTransfer());

			Long moveEntityGkey = (Long) getHibernateApi().save(moveEntity);
			move.setRtgMoveGkey(moveEntityGkey);
		}
	}


	/**
	 * Default automation flag for every RTG created by initRtgChe; a crane's IS_AUTO resource can
	 * still override it afterwards.
	 */
	protected boolean isUsingAutoRtgs()
	{
		return true; // default to automated
	}


	/**
	 * Creates a CHE for each crane, applies optional overrides, writes its block range zones and
	 * last known position, and stores the CHE gkey on the crane.
	 */
	private void createRtgs()
	{
		for (IRtgCrane crane : _model.getCranes())
		{
			String rtgPoolName = crane.findResource(RtgModelBuilder.RTG_CHE_POOL_NAME, "UNASSIGNED");
			Che rtg = initRtgChe(crane.getCheName(), rtgPoolName);
			// Each optional resource overrides the value initRtgChe set, and absent ones keep the
			// defaults.
			crane.findResourceOptional(RtgModelBuilder.RTG_CHE_STATUS_ENUM).ifPresent(rtg::setCheStatusEnum);
			crane.findResourceOptional(RtgModelBuilder.RTG_CHE_SUSPEND_AUTO_DISPATCH).ifPresent(rtg::setCheSuspendAutoDispatch);
			crane.findResourceOptional(RtgModelBuilder.IS_AUTO).ifPresent(rtg::setCheIsAutomated);
			crane.findResourceOptional(RtgModelBuilder.CHE_KIND).ifPresent(rtg::setCheKindEnum);
			crane.findResourceOptional(RtgModelBuilder.CHE_TIME_AVAILABLE_UNAVAILABLE).ifPresent(rtg::setCheTimeAvailableUnavailable);
			crane.findResourceOptional(RtgModelBuilder.CHE_HEIGHT_CM).ifPresent(rtg::setCheMaximumHeight);
			// Stored after the overrides, so IS_AUTOMATED reflects the final entity value.
			crane.setCheGkey(rtg.getCheGkey());
			crane.putValue(IRtgCrane.IS_AUTOMATED, rtg.isAutomatedChe());
			// One zone is written per block range.
			for (IBlockRange range : crane.getCheRanges())
			{
				createRtgCheZone(rtg, range);
			}
			setLastKnownPosition(crane, rtg);
		}
	}


	/**
	 * Gives the CHE a last known position: the crane's own, or else the first bay and cell of its
	 * alphabetically first stowage block range.
	 */
	private void setLastKnownPosition(IRtgCrane inCrane, Che inCheEntity)
	{
		ICoordinate lastKnownPosition = inCrane.getLastKnownPosition();
		if (lastKnownPosition == null)
		{
			// if no last known position exists, choose the first stowage block
			lastKnownPosition = inCrane.getCheRanges().stream()
					  .filter(IBlockRange::isStowageBlock)
					  .min(Comparator.comparing(IBlockRange::getBlockName))
					  .map(r -> _model.stack(r.getBlockName(), r.getFirstBayIndex(), r.getFirstCellIndex()))
					  .orElse(null);
		}
		// A crane with no position and no stowage range is left without a last known position.
		if (lastKnownPosition != null)
		{
			// set last-known-position for Che
			YardStack stack = RtgTestUtils.getYardStackForCoordinate(lastKnownPosition);
			LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), stack, "", EquipBasicLengthEnum.BASIC20, null);
			inCheEntity.setCheLastKnownLocPos(position);
		}
	}


	/**
	 * Marks the first two carry instructions of each twin-carry terminal truck as a twin pair,
	 * after asserting they can be paired.
	 */
	private void pairUpTwinCarryWisForTerminalTrucks()
	{
		for (ITruck t : getTerminalTrucks())
		{
			// Only trucks whose moves all have carry instructions are paired.
			if (t.isTruckTwinCarry() && isEveryMovePresentInDb(t))
			{
				// Pairing uses the first two moves; Iterables.get throws IndexOutOfBoundsException
				// if the truck holds fewer.
				IRtgMove move0 = Iterables.get(t.getTruckMoves(), 0);
				IRtgMove move1 = Iterables.get(t.getTruckMoves(), 1);
				LOGGER.debug("twinning moves: " + Arrays.asList(move0, move1));
				WorkInstruction wi0 = getEntity(WorkInstruction.class, move0.getCarryWiGkey());
				WorkInstruction wi1 = getEntity(WorkInstruction.class, move1.getCarryWiGkey());
				Assert.assertNotSame("twinCarry wi must be different", wi0, wi1);
				// The two instructions must be consecutive in their queue, for example sequences 5
				// and 6.
				Assert.assertEquals("twinCarry wi must be in sequential order", 1, wi1.getWiSequence() - wi0.getWiSequence());
				Assert.assertEquals("twinCarry wi must be in same queue", wi0.getWiWorkQueue(), wi1.getWiWorkQueue());
				Assert.assertEquals("twinCarry wi must have same move kind", wi0.getWiMoveKind(), wi1.getWiMoveKind());
				// The first instruction points to the next one, and the second points back.
				wi0.updateWiTwinWith(TwinWithEnum.NEXT);
				wi1.updateWiTwinWith(TwinWithEnum.PREV);
				wi0.updateWiTwinIntendedCarry(true);
				wi1.updateWiTwinIntendedCarry(true);

				// twinned wis should arrive with same tpl, we can set the slot to match the meta value added during model build
				if (move0.isInbound())
				{
					wi0.getWiUfv().getUfvLastKnownPosition().setPosSlotOnCarriage((String) move0.getValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE));
					wi1.getWiUfv().getUfvLastKnownPosition().setPosSlotOnCarriage((String) move1.getValue(RtgModelBuilder.TT_POS_SLOT_ON_CARRIAGE));
				}
			}
		}
	}


	/**
	 * A live filtered view over the model's trucks, re-evaluated on each iteration.
	 */
	private Iterable<ITruck> getTerminalTrucks()
	{
		return Iterables.filter(_model.getTrucks(), t -> !t.isRoadTruck());
	}


	/**
	 * Likewise a live view, holding only the road trucks.
	 */
	private Iterable<ITruck> getRoadTrucks()
	{
		return Iterables.filter(_model.getTrucks(), ITruck::isRoadTruck);
	}


	/**
	 * Reports whether every move of the truck already has a carry instruction; a truck with no
	 * moves passes.
	 */
	private boolean isEveryMovePresentInDb(ITruck inTruck)
	{
		for (IRtgMove move : inTruck.getTruckMoves())
		{
			if (move.getCarryWiGkey() == null)
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Creates and saves a working RTG CHE in the named pool, attached to an RTG point of work in
	 * that pool.
	 */
	@NotNull
	private Che initRtgChe(@NotNull String inRtgCheName, @NotNull String inRtgChePoolName)
	{
		ChePool chePool = ControlTestUtils.findOrCreateChePool(inRtgChePoolName);
		Assert.assertNotNull(chePool);
		PointOfWork pow = ControlTestUtils.findOrCreatePow("RTG", chePool);
		Assert.assertNotNull(pow);

		Che rtg = new Che();
		rtg.setCheYard(ContextHelper.getThreadYard());
		// The pkey is 0 and the CHE id takes the next unique pkey.
		rtg.setChePkey(0L);
		rtg.setCheId(UniquePkeys.next());
		rtg.setCheShortName(inRtgCheName);
		rtg.updateCheKindEnum(CheKindEnum.RTG);
		rtg.updateChePoolEntity(chePool);
		rtg.updateChePointOfWork(pow);
		rtg.setCheOperatingModeEnum(CheOperatingModeEnum.REQUIREHANDLER);
		rtg.setCheStatusEnum(CheStatusEnum.WORKING);
		// Uses the overridable default; createRtgs may change it afterwards.
		rtg.setCheIsAutomated(isUsingAutoRtgs());
		getHibernateApi().save(rtg);
		LOGGER.debug("created che " + rtg + " in pool " + chePool);
		return rtg;
	}


	/**
	 * Saves one CHE zone for a block range, keyed by CHE id, mapping bays to rows and cells to
	 * columns.
	 */
	private static CheZone createRtgCheZone(Che inChe, IBlockRange inBlockRange)
	{

		Yard yard = ContextHelper.getThreadYard();
		CheZone zone = new CheZone();
		zone.setChezoneCheId(inChe.getCheId());
		zone.setChezoneSelBlock(inBlockRange.getBlockName());
		// A range over bays 2 to 5 and cells 1 to 3 is stored as rows 2 to 5 and columns 1 to 3.
		zone.setChezoneOrdFirstRow((long) inBlockRange.getFirstBayIndex());
		zone.setChezoneOrdLastRow((long) inBlockRange.getLastBayIndex());
		zone.setChezoneOrdFirstColumn((long) inBlockRange.getFirstCellIndex());
		zone.setChezoneOrdLastColumn((long) inBlockRange.getLastCellIndex());
		zone.setChezoneYard(yard);
		zone.setChezonePkey(UniquePkeys.next());
		HibernateApi.getInstance().save(zone);
		return zone;
	}


	/**
	 * Creates a CHE for each terminal truck that has not been written yet.
	 */
	private void createTerminalTrucks()
	{
		for (ITruck truck : getTerminalTrucks())
		{
			// A truck that already carries TT_GKEY belongs to several models and is written only
			// once.
			if (!truck.containsKey(RtgModelBuilder.TT_GKEY))
			{
				createTerminalTruck(truck);
			} else
			{
				// the truck has already been written by another model
				LOGGER.debug("truck is used in multiple models: " + truck);
			}
		}
	}


	/**
	 * Builds a working terminal truck CHE in its pool with a trailer, and stores its gkey on the
	 * truck as TT_GKEY.
	 */
	private Che createTerminalTruck(ITruck inTruck)
	{
		Preconditions.checkArgument(!inTruck.containsKey(RtgModelBuilder.TT_GKEY), "terminal truck has already been written to the DB");
		String poolName = inTruck.getTruckChePoolName();
		ChePool chePool = ControlTestUtils.findOrCreateChePool(poolName);
		String name = inTruck.getTruckName();

		Che che = new Che();
		che.setCheYard(ContextHelper.getThreadYard());
		che.setChePkey(0L);
		che.setCheShortName(name);
		Optional<Boolean> isAutoTruck = inTruck.findResourceOptional(RtgModelBuilder.IS_AUTO_TRUCK);
		// Only an explicit TRUE makes an automated truck; absent or false gives a manual ITV.
		if (isAutoTruck.isPresent() && Boolean.TRUE.equals(isAutoTruck.get()))
		{
			ControlTestUtils.convertToAutoTruck(che);
		} else
		{
			che.updateCheKindEnum(CheKindEnum.ITV);
		}

		che.setCheId(UniquePkeys.next());
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		che.setChePool(chePool);
		// Every terminal truck is created with a trailer.
		che.setHasTrailer((long) HasTrailer.HAS_A_TRAILER.toSerialValue());

		getHibernateApi().save(che);
		// Stored so updateItvForInbound and updateItvForOutbound can load this CHE later.
		inTruck.putValue(RtgModelBuilder.TT_GKEY, che.getCheGkey());
		return che;
	}


	/**
	 * Used as the placeholder origin or destination wherever a move has no precise yard slot.
	 */
	public static LocPosition getYardPosition()
	{
		Yard yard = ContextHelper.getThreadYard();
		AbstractBin bin = yard.getYrdBinModel();
		// yard-level position without a specific slot
		return LocPosition.createYardPosition(yard, bin, null, null, null);
	}


	/**
	 * Creates a shift owned by the point of work, starting now, and makes it the queue's first
	 * related shift. Each vessel move calls this, so every call adds another shift.
	 */
	private static void createWorkShift(String inName, PointOfWork inPow, WorkQueue inWq, Yard inYard)
	{
		WorkShift workShift = new WorkShift();
		workShift.setWorkshiftShiftName(inName);
		workShift.setWorkshiftYard(inYard);
		workShift.updateWorkshiftOwnerPow(inPow);
		workShift.setWorkshiftPkey(UniquePkeys.next());
		workShift.setWorkshiftStartTime(ArgoUtils.timeNow());
		// Duration is 30 minutes in milliseconds.
		workShift.setWorkshiftDuration(TimeUnit.MINUTES.toMillis(30));
		HibernateApi.getInstance().save(workShift);
		// The queue link is made after the shift is saved, and the flush writes both.
		inWq.updateWqFirstRelatedShift(workShift);
		HibernateApi.getInstance().flush();
	}


	/**
	 * Picks the work assignment purpose from the truck's automation and direction.
	 */
	@NotNull
	private WorkAssignment createCarryWa(@NotNull Che inItv, boolean inIsInbound)
	{
		WaMovePurposeEnum waMovePurposeEnum;
		// Automated inbound trucks deliver and automated outbound trucks receive; manual trucks
		// always get UNKNOWN.
		if (inItv.isAutomatedChe())
		{
			waMovePurposeEnum = inIsInbound ? WaMovePurposeEnum.ITV_DELIVER : WaMovePurposeEnum.ITV_RECEIVE;
		} else
		{
			waMovePurposeEnum = WaMovePurposeEnum.UNKNOWN;
		}
		return WorkAssignment.create(inItv, WaStatusEnum.UNKNOWN, waMovePurposeEnum);
	}


	/**
	 * Reloads an existing carry instruction and binds it to the truck's work assignment and CHE
	 * with the given stage.
	 */
	private void createCarryWi(@NotNull Long inWiGkey,
										@NotNull WiMoveStageEnum inWiMoveStage,
										@NotNull WorkAssignment inItvWa,
										@Nullable String inSlotOnCarriage)
	{
		WorkInstruction itvWi = WorkInstruction.hydrate(inWiGkey);
		// The slot on carriage is written on the instruction's from position and may be null.
		itvWi.getWiFromPosition().setPosSlotOnCarriage(inSlotOnCarriage);
		itvWi.updateWiItvWorkAssignment(inItvWa);
		itvWi.updateWiEcStateItvDispatch(true);
		itvWi.updateWiMoveStage(inWiMoveStage);
		itvWi.updateWiItv(inItvWa.getWorkassignmentChe());
		// Only instructions already under way record the carrying CHE id.
		if (WiMoveStageEnum.CARRY_UNDERWAY == inWiMoveStage)
		{
			itvWi.updateMvhsCarryCheIndex(inItvWa.getWorkassignmentChe().getCheId());
		}
	}


	/**
	 * Sets the inbound truck's job step state and last known position from its arrival stage;
	 * other stages leave the CHE unchanged.
	 */
	private void updateInboundItvArrivalStage(@NotNull ITruck inTruck, @NotNull Che inChe)
	{
		// At the transfer point the truck is at the row to drop and positioned at its own
		// coordinate as a 20-foot slot.
		if (inTruck.isTruckArrivalStageAtTp())
		{
			inChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
			inChe.setCheLastTime(inTruck.getTruckTzArrivalTime());
			inChe.setCheLastJobstepTransition(inTruck.getTruckTpArrivalTime());
			inChe.setCheLastKnownLocPos(RtgTestUtils.getYardPositionForCoordinate(inTruck.getTruckPosition(), EquipBasicLengthEnum.BASIC20));
		} else if (inTruck.isTruckArrivalStageInTz())
		{
			// Inside the transfer zone it is heading to the row, positioned at the block-level bin
			// found earlier.
			inChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
			inChe.setCheLastTime(inTruck.getTruckTzArrivalTime());
			inChe.setCheLastJobstepTransition(inTruck.getTruckTpArrivalTime());
			inChe.setCheLastKnownLocPos(createLocPositionForTruck(inTruck));
		} else if (inTruck.isTruckArrivalStageTransit())
		{
			// while in transit use the default yard position
			inChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
			inChe.setCheLastKnownLocPos(getYardPosition());
		}
	}


	/**
	 * Mirrors the inbound version with collect states instead of drop states, since an outbound
	 * truck arrives empty to pick up.
	 */
	private void updateOutboundItvArrivalStage(@NotNull ITruck inTruck, @NotNull Che inChe)
	{
		if (inTruck.isTruckArrivalStageAtTp())
		{
			inChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			inChe.setCheLastTime(inTruck.getTruckTzArrivalTime());
			inChe.setCheLastJobstepTransition(inTruck.getTruckTpArrivalTime());
			inChe.setCheLastKnownLocPos(RtgTestUtils.getYardPositionForCoordinate(inTruck.getTruckPosition(), EquipBasicLengthEnum.BASIC20));
		} else if (inTruck.isTruckArrivalStageInTz())
		{
			inChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
			inChe.setCheLastTime(inTruck.getTruckTzArrivalTime());
			inChe.setCheLastJobstepTransition(inTruck.getTruckTpArrivalTime());
			inChe.setCheLastKnownLocPos(createLocPositionForTruck(inTruck));
		} else if (inTruck.isTruckArrivalStageTransit())
		{
			// while in transit use the default yard position
			inChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
			inChe.setCheLastKnownLocPos(getYardPosition());
		}
	}
}
