package com.talbero.control.integration.autodb;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.agv.TestAgvSchedulerSolveCompletionEvent;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.control.business.dispatch.DispatchValidatorImpl;
import com.talbero.control.business.dtm.providers.AbstractDriveDataProvider;
import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.VesselDischargeTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.BaseEciEmulationTestCase;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.DBBackedAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AgvParkingMoveBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvParkingMoveBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.parking.IParkingDeckerConfigurationProvider;
import com.talbero.control.portal.parking.ParkingDeckerTestConfigurationProvider;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.GraphField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.graph.GraphPath;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.api.IYardManager;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * Call Order is: constructor, (setUp(), test*) exactly once per test*, tearDown()
 */
public class SmartParkingIntegrationSaTestSuite extends SchedulerIntegrationTestCase {

	public SmartParkingIntegrationSaTestSuite(@NotNull String inS) {
		super(inS);
		LogUtils.setLogLevel("system.agv.basic", Level.DEBUG);
		LogUtils.setLogLevel("system.agv.advanced", Level.DEBUG);
	}

	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
	}

	@Override
	protected List<Serializable> getAscBlocksToSchedule() {
		// No ASC blocks are scheduled by this suite.
		return null;
	}

	@Override
	protected Serializable getAhtPoolToSchedule() {
		// Stays null until assignAgvPool has run, so every test must assign the pool before
		// anything asks for the pool to schedule.
		return _agvPoolGkey;
	}

	public void fixmetestManualParkingMoveDispatch() throws BizViolation {
		// Setup yard, Vessel-Load move configuration and create 2 Load move. Assign one AGV pool.
		changeModelForYard1111("404781");
		List<BasicVesselLoadJobTestData> loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
		resetLoadMoveData(loadDataList);
		startHibernateAtYard1111();
		assignAgvPool(loadDataList);
		endHibernate();

		startHibernateAtYard1111();

		AhtProblemSnapshot snapshot = (AhtProblemSnapshot) AgvModelHelper.readAgvModelAdvancedConfiguration();
		snapshot.setAgvPoolKey(getAhtPoolToSchedule());
		AhtZoneProvider zoneProvider = new AhtZoneProvider();
		zoneProvider.provideAgvZones(snapshot);

		// Two load moves are expected to register two ASC zones and two QC zones.
		assertTrue("There should be 4 zones - 2 ASC zones & 2 QC zones; but found=" + zoneProvider.getRegisteredZones().size(), zoneProvider.getRegisteredZones().size() == 4);
		assertTrue("There should be 2 moves for 2 Load moves", zoneProvider.getRegisteredMoves().size() == 2);

		Collection<IAhtInstructionType> parkingTypes = new ArrayList(1);
		parkingTypes.add(new AhtInstructionType(IAhtInstructionType.PARKING_AT_WATERSIDE_ASC));

		IAgvParkingMoveBuilder parkingMoveBuilder = new AgvParkingMoveBuilder();
		Collection<IAhtMove> parkingMoves = parkingMoveBuilder.buildAgvParkingMoves(parkingTypes, zoneProvider.getRegisteredZones());
		// One parking move is expected per ASC zone for the PARKING_AT_WATERSIDE_ASC type.
		assertEquals("No parking moves generated", 2, parkingMoves.size());

		IAhtWorker worker = AgvModelHelper.createAgvWorker(loadDataList.get(0).getCarryChe());
		TestAgvSchedulerSolveCompletionEvent solveCompletionEvent = new TestAgvSchedulerSolveCompletionEvent();
		List<IAhtControlAction> parkingControlActions = new ArrayList<IAhtControlAction>();
		// Every parking move gets its own control action for the same single worker. This is why
		// two reposition assignments are expected for one AGV afterwards.
		for (IAhtMove move : parkingMoves) {
			parkingControlActions.add(buildParkingAction(worker, move));
		}
		solveCompletionEvent.setControlActions(parkingControlActions);
		// preDispatch turns the control actions into work assignments. They are read back in a
		// separate session below.
		AgvTestUtils.preDispatch(solveCompletionEvent);
		endHibernate();

		startHibernateAtYard1111();
		// getting work assignment for agv
		Che agv = loadDataList.get(0).getCarryChe();

		List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
		assertNotNull("No driving assignments found for AGV=" + agv.getCheShortName(), waList);
		assertEquals("There should be 2 driving assignments for 2 ASC parking zones", 2, waList.size());

		endHibernate();
	}

	/**
	 * Test that exit parallel buffer waypoints are not eligible for parking near the QC load zone
	 * Simulation steps
	 * <p/>
	 * Create 2 Vessel-Load moves and assign them to one AGV pool
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Build the AGV zones and check that no eligible parking waypoint of the QC zone is an exit PB
	 */
	public void fixmetestPrepositioningIdleAgvAtInActivePbForQcLoad() throws BizViolation {
		changeModelForYard1111("404784");
		List<BasicVesselLoadJobTestData> loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
		resetLoadMoveData(loadDataList);
		startHibernateAtYard1111();
		assignAgvPool(loadDataList);
		endHibernate();

		AutoDbDriveTimeEmulationHelper dteh = null;
		startHibernateAtYard1111();
		dteh = new AutoDbDriveTimeEmulationHelper();
		// Set drive time values
		dteh.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
		dteh.createDriveTimesForAllWsTzsAndPbs();
		// The drive data provider cache is invalidated after the emulated times are written, so
		// the zone provider built next reads the new drive times.
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		endHibernate();

		startHibernateAtYard1111();
		AhtProblemSnapshot snapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(),
				"AgvModelAdvancedConfigurationReader",
				"extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy");
		snapshot.setAgvPoolKey(loadDataList.get(0).getCarryChe().getChePool().getPoolGkey());
		AhtZoneProvider agvZoneProvider = new AhtZoneProvider();
		agvZoneProvider.provideAgvZones(snapshot);

		assertTrue("There should be 4 zones - 2 ASC zones & 2 QC zones; but found=" + agvZoneProvider.getRegisteredZones().size(), agvZoneProvider.getRegisteredZones().size() == 4);

		Collection<IAhtWaypoint> pbExitWaypoints = dteh.getPbAllExitWaypoints();
		Collection<IAhtWaypoint> transferZoneWaypoints = new ArrayList<IAhtWaypoint>();
		for (IAhtZone zone : agvZoneProvider.getRegisteredZones()) {
			// Only the QC01TP quay zone is examined. None of its PARKING_NEAR_QUAY eligible
			// waypoints may be an exit parallel buffer waypoint.
			if (new ZoneType("Quay").equals(zone.getZoneType()) && zone.getNameKey().equals("QC01TP")) {
				transferZoneWaypoints = zone.getEligibleWaypoints(new AhtInstructionType(IAhtInstructionType.PARKING_NEAR_QUAY));
				for (IAhtWaypoint waypoint : transferZoneWaypoints) {
					assertTrue("Exit PB should not be picked at " + waypoint, !pbExitWaypoints.contains(waypoint));
				}
			}
		}
		endHibernate();
	}

	/**
	 * Test that exit parallel buffer waypoints are not eligible for parking near the QC discharge zone
	 * Simulation steps
	 * <p/>
	 * Create 1 Vessel-Discharge move and assign it to the AGV pool
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Place AGVs in the exit parallel buffers
	 * Build the AGV zones and check that no eligible parking waypoint of the QC zone is an exit PB
	 */
	public void fixmetestPrepositioningIdleAgvAtInActivePbForQcDischarge() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		setLoggerLevels(Level.DEBUG);

		changeModelForYard1111("404784");
		BasicVesselDschOnAgvJobTestData data
					= VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "201");
		List<BasicVesselDschOnAgvJobTestData> dataList = Arrays.asList(data);
		initDischargeData(data, true);
		layoutYard();

		startHibernateAtYard1111();
		assignAgvPool(dataList);
		Calendar now = Calendar.getInstance();
		updateWiEmt(data, ControlTestUtils.incrementByMinute(now.getTime(), 10)); //change estimated move time on 1 work instruction
		endHibernate();

		startHibernateAtYard1111();
		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		dteh.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
		dteh.createDriveTimesForAllWsTzsAndPbs();
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		endHibernate();

		startHibernateWithEciUser();
		List<YardSection> parallelBuffers = getParallelBuffers();
		IAhtWaypoint pbExitStartWaypoint = dteh.getPbExitStartWaypoint();
		IAhtWaypoint pbExitEndWaypoint = dteh.getPbExitEndWaypoint();
		endHibernate();
		// now park AGVs in the exit parallel buffers
		startHibernateAtYard1111();
		// Section indexes are used as 1-based positions in the parallel buffer list, so k starts
		// one below the start index. For example, a start index of 3 and an end index of 5 give k
		// = 2, 3, 4, which places an AGV in each of the three exit buffers, ends included.
		int iStartEnd = ((BinBackedAhtWaypoint) pbExitStartWaypoint).getSectionIndex().intValue();
		int iExitEnd = ((BinBackedAhtWaypoint) pbExitEndWaypoint).getSectionIndex().intValue();
		for (int k = iStartEnd - 1; k < iExitEnd; k++) {
			// Each AGV is named after its buffer section, so every exit buffer gets a distinct
			// CHE.
			Che tmpAgv = ControlTestUtils.initAgvChe("AGV" + parallelBuffers.get(k).getAbnName());
			DriveTimeTestUtils.placeAgvInPosition(tmpAgv, parallelBuffers.get(k).getAbnName());
		}
		AhtProblemSnapshot snapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(),
				"AgvModelAdvancedConfigurationReader",
				"extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy");
		snapshot.setAgvPoolKey(data.getCarryChe().getChePool().getPoolGkey());
		AhtZoneProvider agvZoneProvider = (AhtZoneProvider) Roastery.getBean("agvZoneProvider");
		agvZoneProvider.provideAgvZones(snapshot);
		// A single discharge move gives one QC zone alongside the two ASC zones.
		assertTrue("There should be 3 zones - 2 ASC zones & 1 QC zones; but found=" + agvZoneProvider.getRegisteredZones().size()
						, agvZoneProvider.getRegisteredZones().size() == 3);

		Collection<IAhtWaypoint> pbExitWaypoints = dteh.getPbAllExitWaypoints();
		Collection<IAhtWaypoint> transferZoneWaypoints = new ArrayList<IAhtWaypoint>();
		for (IAhtZone zone : agvZoneProvider.getRegisteredZones()) {
			// Only the QC02TP quay zone is examined for exit buffer waypoints.
			if (new ZoneType("Quay").equals(zone.getZoneType()) && zone.getNameKey().equals("QC02TP")) {
				transferZoneWaypoints = zone.getEligibleWaypoints(new AhtInstructionType(IAhtInstructionType.PARKING_NEAR_QUAY));
				for (IAhtWaypoint waypoint : transferZoneWaypoints) {
					assertTrue("Exit PB should not be picked ", !pbExitWaypoints.contains(waypoint));
				}
			}
		}

		endHibernate();
		setLoggerLevels(Level.INFO);
	}
    
	/**
	 * Test for Idle AGVs near a QC to be dispatched for Vessel-Load moves
	 * Simulation steps
	 * <p/>
	 * Create 2 Vessel-Load moves to two ASC zones and make the WSTz of move 2 farther
	 * Assign both moves to same AGV pool
	 * Put both AGVs near the QC
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that control action has dispatch directive
	 *
	 */
	public void testPrepositioningIdleAgvAtAscForLoad() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		setLoggerLevels(Level.DEBUG);

		changeModelForYard1111("404784");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		endHibernate();
		BasicVesselLoadJobTestData data101
				= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData data102
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");
		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);

		resetLoadMoveData(loadDataList);
		layoutYard();
		// The second move's WS TZ is made farther, so the two moves differ in drive distance.
		makeTzFarther(data102);

		startHibernateAtYard1111();
		assignAgvPool(loadDataList);
		endHibernate();
		startHibernateAtYard1111();
		updateCheLastPos(data101.getCarryChe(), "QC02"); // put one AGV near QC zone
		updateCheLastPos(data102.getCarryChe(), "QC02"); // put other AGV near QC zone
		endHibernate();
		runAutoDbDriveTimeEmulation(loadDataList);

		startHibernateWithEciUser();
		Calendar now = Calendar.getInstance();
		// The two WIs are due 2 and 9 minutes from now, so the moves differ in urgency.
		updateWiEmt(data101, ControlTestUtils.incrementByMinute(now.getTime(), 2));
		updateWiEmt(data102, ControlTestUtils.incrementByMinute(now.getTime(), 9));

		endHibernate();
		ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
		assertDispatchControlAction(solveStatusEvent);
		setLoggerLevels(Level.INFO);
	}

	/**
	 * Test for an AGV to park in a PB near a congested TZ
	 * Simulation steps
	 *
	 * Create 2 Vessel-Load moves and assign them to one AGV pool
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Plan both moves to the same transfer point and dispatch both AGVs
	 * Check that the second AGV is not dispatched but parked in the PB range of the transfer point
	 */
	public void fixmetestPrepositioningInPBNearbyCongestedTZ() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		setLoggerLevels(Level.DEBUG);

		// Setup yard and create 2 Load Moves
		changeModelForYard1111("404786");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_DATA_LOAD_CONGESTION);
		List<BasicVesselLoadJobTestData> loadDataList = testdataProvider.getVesselLoadMoveList();
		BasicVesselLoadJobTestData data101 = loadDataList.get(0);
		BasicVesselLoadJobTestData data102 = loadDataList.get(1);
		startHibernateAtYard1111();
		assignAgvPool(loadDataList);
		endHibernate();

		startHibernateAtYard1111();
		runAutoDbDriveTimeEmulation(loadDataList);
		endHibernate();

		// Dispatch both AGVs to the same transfer point; the second one is not dispatched
		// and is sent to park in a parallel buffer nearby instead
		startHibernateAtYard1111();
		WorkInstruction wi1 = WorkInstruction.hydrate(data101.getCarryWi().getPrimaryKey());
		WorkInstruction wi2 = WorkInstruction.hydrate(data102.getCarryWi().getPrimaryKey());
		WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
		// Both WIs are planned to this single transfer point. That makes the second dispatch
		// collide with the first one's claim.
		LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), data101.getOriginTzPosition(), null,
				EquipBasicLengthEnum.BASIC20, true);
		Che agv1 = data101.getCarryChe();
		Che agv2 = data102.getCarryChe();
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi1, transferQueue, tpPos, true);
		// Flushed between the two transfer plans, so the first WI's claim on the transfer point is
		// stored before the second WI is planned to the same point.
		HibernateApi.getInstance().flush();
		TransferZoneWorkInstructionProvider.createTransferPlanForWi(wi2, transferQueue, tpPos, true);
		WorkAssignment itvWa1 = dispatchCarryWi(wi1, agv1);
		HibernateApi.getInstance().flush();
		assertNotNull(itvWa1);
		// The second AGV targets a transfer point already claimed by the first. Its transfer claim
		// is rejected, so dispatchCarryWi returns null and sends the AGV to a buffer instead.
		WorkAssignment itvWa2 = dispatchCarryWi(wi2, agv2);
		HibernateApi.getInstance().flush();
		assertNull(itvWa2);
		assertParkingJobInParallelBufferRange(tpPos, agv2);
		endHibernate();

		setLoggerLevels(Level.INFO);
	}

	/**
	 * Test that a laden AGV carrying a twin discharge is sent to park at a PB when its destination TP is occupied
	 * <p/>
	 * Execute twin Vessel-Discharge move
	 * Occupy the destination rack TP with a dummy AGV and temp-block the other TPs
	 * Execute QC move to place both the carry wis as twin on top of AGV
	 * Check that the laden AGV is not dispatched and has an active parking assignment
	 */
	public void fixmetestAgvLadenWithTwinDschSentToParkAtPb() throws Exception {
		failIfNoAutoDbOrTeamsEci();
		changeModelForYard1111("692571");
		startHibernateAtYard1111();
		Map<String, BasicVesselTwinDschJobTestData> twinDataMap =
				TwinCntrMoveDataProvider.getVesselTwinDischargeTestData("testdata/jsm/VesselTwinDischargeDifferentDestinationTestData.xml");
		BasicVesselTwinDschJobTestData twinDschData = twinDataMap.get("101");
		twinDschData.reset();
		ControlTestUtils.setupRacks(twinDschData.getDest1AscBlockTzName());
		ControlTestUtils.layoutYardWithParallelBuffers();
		Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinDschData);
		endHibernate();
		sleep(10);
		startHibernateAtYard1111();

		ControlTestUtils.createAndRunAutoDbDriveTimeEmulationHelper(ahtPoolGkey);

		endHibernate();
		sleep(10);

		startHibernateAtYard1111();
		DriveTimeCacheAccessor.invalidate(ContextHelper.getThreadYardKey(), true);
		QcWorkQueueAhtWaypoint qcWorkQueueAhtWaypoint = new QcWorkQueueAhtWaypoint(
				twinDschData.getCarryWi1().getWiWorkQueue().getWqGkey(),
				twinDschData.getCarryWi1().getWiWorkQueue().getWqName(),
				twinDschData.getFetchChe1Gkey(), twinDschData.getFetchChe1Name());
		PbEnabledEciDriveDataProvider eciDdp = (PbEnabledEciDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
		eciDdp.getWaypoint(qcWorkQueueAhtWaypoint.getNameKey());
		endHibernate();
		// Event distribution stays off from here until the end of the test, where it is turned
		// back on.
		EventBusTestUtils.setEventDistribution(false);
		startHibernateAtYard1111();
		Che dummyAgv = ControlTestUtils.initAgvChe("692571");
		StackBlock tz1 = StackBlock.findStackBlock(twinDschData.getDest1AscBlockTzName());
		List<AbstractBin> tpSlots = tz1.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin tp : tpSlots) {
			YardStack stack = YardStack.downcast(tp);
			// Rack transfer points in column 1 are occupied by the dummy AGV, and all stacks in
			// later columns are temp-blocked. This leaves no free destination transfer point for
			// the laden AGV.
			if (stack.isRack() && stack.getAstColIndex().longValue() == 1L) {
				DriveTimeTestUtils.placeAgvInPosition(dummyAgv, tp.getAbnName());
			} else if (stack.getAstColIndex() > 1L) {
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testAgvLadenWithTwinDschSentToParkAtPb");
			}
		}
		endHibernate();
		startHibernateAtYard1111();
		twinDschData.dispatchTwinnedCarryWi();
		twinDschData.processAgvTravelToQcToLoad();
		twinDschData.moveContainerFromVesselToAgvViaPlatform(twinDschData.dispatchQcMove());
		endHibernate();
		startHibernateAtYard1111();
		IAgvTaskDelegate agvTasks = (IAgvTaskDelegate) Roastery.getBean("agvTasks");
		// Both carry WIs are reported as loaded in a single TWIN lift.
		agvTasks.processAhtLoadedAtQc(twinDschData.getCarryWaFromWi(), new Date(), EciCraneLiftMode.TWIN);
		
		endHibernate();
		startHibernateAtYard1111();
		assertCheIsCarryingWis(twinDschData.getCarryChe(), twinDschData.getCarryWi1(), twinDschData.getCarryWi2());

		// With the destination transfer point occupied, the laden dispatch must return null and an
		// active reposition assignment must exist instead.
		WorkAssignment ladenWa = getControlDispatcher().attemptLadenItvDispatch(twinDschData.getCarryChe());
		assertNull("Laden Agv should NOT be dispatched as the destination TP is occupied", ladenWa);

		WorkAssignment parkingWa = getControlFinder().findActiveWorkAssignmentForChe
				(twinDschData.getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
		assertNotNull("Laden Agv should be sent park at PB as the destination TP is occupied", parkingWa);
		endHibernate();
		EventBusTestUtils.setEventDistribution(true);
	}

	@Nullable
	public static WorkAssignment dispatchCarryWi(WorkInstruction inWorkInstruction, Che inCarryChe) throws BizViolation {
		// The CHE is forced to IDLE before validating, so the unladen validator judges it as a
		// free AGV whatever state earlier steps left it in.
		inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		WorkAssignment wa = WorkAssignment.create(inCarryChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
		inWorkInstruction.updateWiItvWorkAssignment(wa);
		// Flushed so that the new ITV_RECEIVE assignment, linked to the WI, is in the database
		// before the validators look the dispatch up.
		HibernateApi.getInstance().flush();
		DispatchValidatorImpl validator = getUnLadenDispatchValidator();
		BizViolation bv = validator.validateDispatch(inCarryChe, inWorkInstruction);
		// reject the dispatch if the unladen validation fails
		if (bv != null) {
			throw bv;
		}
		CompositeValidatorContext context = new CompositeValidatorContext();
		TransferClaimsManagerPea transferClaimsManagerPea = new TransferClaimsManagerPea();
		bv = transferClaimsManagerPea.validateDispatch(context, inCarryChe, inWorkInstruction, wa);
		// transfer claim rejected: preposition the agv to a buffer instead of dispatching it
		if (bv != null) {
			getControlDispatcher().dispatchItvPrepositioningToBufferFor(wa);
			return null;
		}
		// Reached only after both checks pass. The pending assignment becomes UNKNOWN, the WI
		// dispatch fields are filled, and a job step projection is written with reason
		// WA_DISPATCH, in that order.
		wa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
		getControlDispatcher().updateWorkInstructionDispatchFields(inWorkInstruction, wa.getWorkassignmentChe(), null);
		IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
		jsm.createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.WA_DISPATCH);
		HibernateApi.getInstance().flush();
		return wa;
	}

	public static DispatchValidatorImpl getUnLadenDispatchValidator() {
		return (DispatchValidatorImpl) Roastery.getBean("unladenDispatchValidator");
	}

	/**
	 * Test for Idle AGV to be dispatched for a Vessel-Discharge move
	 * Simulation steps
	 *
	 * Create 1 Vessel-Disch move
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that control action has dispatch directive
	 */
	public void testPrepositioningIdleAgvAtQcForDischarge() throws BizViolation {

		failIfNoAutoDbOrTeamsEci();
		setLoggerLevels(Level.DEBUG);

		changeModelForYard1111("404787");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		endHibernate();
		BasicVesselDschOnAgvJobTestData data
					= VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "201");
		List<BasicVesselDschOnAgvJobTestData> dataList = Arrays.asList(data);

		initDischargeData(data, true);
		layoutYard();

		startHibernateAtYard1111();

		assignAgvPool(dataList);
		Calendar now = Calendar.getInstance();
		updateWiEmt(data, ControlTestUtils.incrementByMinute(now.getTime(), 10)); //change estimated move time on 1 work instruction

		endHibernate();
		runAutoDbDriveTimeEmulation(new ArrayList<BasicVesselLoadJobTestData>());
		ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
		assertDispatchControlAction(solveStatusEvent);
	}

	private IParallelBufferDataProvider getPbDataProvider() {
		return (IParallelBufferDataProvider)Roastery.getBean("pbEnabledEciDriveDataProvider");
	}

	/**
	 * Test that prepositioning is satisfied by an Idle AGV at WS TZ
	 * Simulation steps
	 *
	 * Create 2 Vessel-Load moves and make the WSTz of move 2 farther
	 * Put one AGV at A001001 and the other near the QC
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that control action has parking directive
	 *
	 * check that no parking job is generated for the AGV of move 1
	 */

	public void testPrepositioningSatisfiedByIdleAgvAtWsTz() throws BizViolation {

		failIfNoAutoDbOrTeamsEci();
		changeModelForYard1111("404783");
		startHibernateAtYard1111();
		ControlTestUtils.purgeAllAhts();
		endHibernate();

		BasicVesselLoadJobTestData data101
				= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData data102
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");
		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);

		resetLoadMoveData(loadDataList);
		layoutYard();
		makeTzFarther(data102);

		startHibernateAtYard1111();

		assignAgvPool(loadDataList);
		Calendar now = Calendar.getInstance();
		// The WIs are due 9 and 30 minutes from now.
		updateWiEmt(data101, ControlTestUtils.incrementByMinute(now.getTime(), 9)); // change estimated move time on 1 work instruction
		updateWiEmt(data102, ControlTestUtils.incrementByMinute(now.getTime(), 30)); // change estimated move time on the other work instruction
		endHibernate();
		startHibernateAtYard1111();
		// The AGV of move 101 already stands at a WS TZ location. It is expected to get no parking
		// job while another action parks.
		updateCheLastPos(data101.getCarryChe(), "A001001");
		updateCheLastPos(data102.getCarryChe(), "QC01TP"); // put other AGV near QC zone


		endHibernate();
		runAutoDbDriveTimeEmulation(loadDataList);
		ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
		assertParkingControlAction(solveStatusEvent);
		assertNoParkingJobForChe(data101.getCarryCheGkey());

	}

	/**
	 * Test that prepositioning is satisfied by an AGV delivering at WS TZ
	 * Simulation steps
	 *
	 * Create 2 Vessel-Load moves and 1 Vessel-Discharge move served by the AGV of load move 2
	 * Put the AGV of load move 1 near the QC
	 * Execute the discharge move so that its AGV is delivering at the WSTz
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that control action has parking directive
	 *
	 * check that no parking job is generated for the delivering AGV
	 */

	public void fixmetestPrepositioningSatisfiedByAgvDeliveringAtWsTz() throws BizViolation {

		failIfNoAutoDbOrTeamsEci();
		changeModelForYard1111("404784");

		BasicVesselLoadJobTestData loadData101
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData loadData102
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(loadData101, loadData102);

		resetLoadMoveData(loadDataList);

		// create a Vessel-Discharge move served by the QC, AGV and ASC of load move 102
		BasicVesselDschOnAgvJobTestData dischargeData201
					= VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "201");
		startHibernateAtYard1111();
		// Roles swap for the discharge direction. The QC that puts for load 102 fetches here, the
		// same AGV carries, and the ASC that fetches for load 102 puts here.
		dischargeData201.setFetchCheGkey(loadData102.getPutCheGkey());
		dischargeData201.setCarryCheGkey(loadData102.getCarryCheGkey());
		dischargeData201.setPutCheGkey(loadData102.getFetchCheGkey()); // the loading Agv of move 102 will now carry the discharge move to WS
		dischargeData201.initUnits();
		endHibernate();

		layoutYard();

		startHibernateAtYard1111();
		assignAgvPool(loadDataList);
		Calendar now = Calendar.getInstance();
		updateWiEmt(loadData101, ControlTestUtils.incrementByMinute(now.getTime(), 8)); // change estimated move time on 1 work instruction
		updateWiEmt(loadData102, ControlTestUtils.incrementByMinute(now.getTime(), 30)); // change estimated move time on the other work instruction
		endHibernate();
		startHibernateAtYard1111();
		updateCheLastPos(loadData101.getCarryChe(), "QC0011"); // put one Agv near QC zone which is serving Load move 101

		endHibernate();

		// After this call the AGV of load 102 is busy delivering at the WS TZ. It is expected to
		// receive no parking job.
		executeDischargeJob(dischargeData201); // execute discharge move 1, so that the Agv would be delivering the move at WSTz
		runAutoDbDriveTimeEmulation(new ArrayList<BasicVesselLoadJobTestData>());
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), getAhtPoolToSchedule());
		assertParkingControlAction(solveStatusEvent);
		assertNoParkingJobForChe(loadData102.getCarryCheGkey());
	}

	/**
	 * Test for Idle AGV with Unknown Last Location to reposition
	 * Simulation steps
	 *
	 * Create 2 Vessel-Load moves and make the WSTz of move 2 farther
	 * Make one of the AGVs with Unknown Location.
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that a park order is generated
	 */
	public void doNotTestPrepositioningAgvWithUnknownLastPosition() throws BizViolation {

		failIfNoAutoDbOrTeamsEci();
		setLoggerLevels(Level.DEBUG);

		changeModelForYard1111("404785");

		BasicVesselLoadJobTestData data101
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData data102
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");
		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);

		resetLoadMoveData(loadDataList);

		layoutYard();
		makeTzFarther(data102);

		startHibernateAtYard1111();

		assignAgvPool(loadDataList);
		Calendar now = Calendar.getInstance();
		updateWiEmt(data101, ControlTestUtils.incrementByMinute(now.getTime(), 8)); // change estimated move time on one work instruction
		updateWiEmt(data102, ControlTestUtils.incrementByMinute(now.getTime(), 30)); // change estimated move time on other work instruction
		endHibernate();
		startHibernateAtYard1111();
		updateCheLastPos(data101.getCarryChe(), "QC0011"); // put one AGV near QC
		// put the other AGV at an unknown location
		Che agv02 = data102.getCarryChe();
		// The other AGV gets the unknown position, so the scheduler has to park it without a known
		// start point.
		agv02.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
		_hibernateApi.update(agv02);
		endHibernate();
		runAutoDbDriveTimeEmulation(loadDataList);
		ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
		assertParkingControlAction(solveStatusEvent);
		assertParkingJob(loadDataList, data102.getOriginAscBlockTzName());
		setLoggerLevels(Level.INFO);
	}

    
	/**
	 * Test for an AGV in an exit PB to be parked within the PB range after a load move is planned
	 * Simulation steps
	 *
	 * Create 1 Vessel-Load move
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Place the AGV in the last exit parallel buffer
	 * Run Advanced AGV Scheduler and check that control action has parking directive
	 *
	 * check that the AGV gets a parking job in the parallel buffer range
	 */

	public void testParkAgvAtInactivePbAfterLoadMove() throws BizViolation {

		failIfNoAutoDbOrTeamsEci();

		changeModelForYard1111("404786");
		// Errors thrown inside the runnable are raised by throwIfError after the session ends.
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.purgeAllAhts();
			ControlTestUtils.deleteParallelBuffersBlock();
		}).throwIfError();
		BasicVesselLoadJobTestData loadData101
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(loadData101);

		resetLoadMoveData(loadDataList);

		startHibernateAtYard1111();
		assignAgvPool(loadDataList);
		Calendar now = Calendar.getInstance();
		updateWiEmt(loadData101, ControlTestUtils.incrementByMinute(now.getTime(), 20)); // change estimated move time on 1 work instruction
		_hibernateApi.flush();

		endHibernate();
		layoutYard();
		startHibernateAtYard1111();
		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		dteh.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());

		dteh.createDriveTimesForAllWsTzsAndPbs();
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		endHibernate();


		startHibernateWithEciUser();
		List<YardSection> parallelBuffers = getParallelBuffers();
		dteh.getPbExitStartWaypoint();
		IAhtWaypoint pbExitEndWaypoint = dteh.getPbExitEndWaypoint();
		endHibernate();
		startHibernateAtYard1111();
		// The same 1-based index is shifted by one below, so the AGV lands in the last exit
		// parallel buffer rather than the section after it.
		int iExitPb = ((BinBackedAhtWaypoint) pbExitEndWaypoint).getSectionIndex().intValue();

		DriveTimeTestUtils.placeAgvInPosition(loadData101.getCarryChe(), parallelBuffers.get(iExitPb - 1).getAbnName());
		endHibernate();

		ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
		assertParkingControlAction(solveStatusEvent);
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();

		// getting park assignment for agv
		Che agv = loadDataList.get(0).getCarryChe();

		String pbSlot = "P017"; // reference slot for the parallel buffer range
		LocPosition pbPos = LocPosition.createYardPosition(getYrd1111(), pbSlot, null, EquipBasicLengthEnum.BASIC20, true);
		assertParkingJobInParallelBufferRange(pbPos, agv);

		endHibernate();
	}

	/**
	 * Test for an AGV to be parked while another AGV is busy with a discharge move
	 * Simulation steps
	 *
	 * Create 2 Vessel-Load moves and 1 Vessel-Discharge move
	 * Execute the discharge move
	 * Run Advanced AGV Scheduler and check that a park order is generated at the WSTz of load move 2
	 */
	public void doNotTestPrepositioningEvictedAgv() throws BizViolation {

		changeModelForYard1111("404786");

		BasicVesselLoadJobTestData loadData101
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData loadData102
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");

		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(loadData101, loadData102);

		resetLoadMoveData(loadDataList);

		// create an Vessel-Discharge move
		// the AGV will be blocked as it is delivering it
		BasicVesselDschOnAgvJobTestData dischargeData201
					= VesselDischargeTestDataProvider.getTestData(TEST_DATA_DISCH, "201");
		initDischargeData(dischargeData201, false);

		startHibernateAtYard1111();

		assignAgvPool(loadDataList);
		Calendar now = Calendar.getInstance();
		updateWiEmt(loadData101, ControlTestUtils.incrementByMinute(now.getTime(), 20)); // change estimated move time on 1 work instruction
		updateWiEmt(loadData102, ControlTestUtils.incrementByMinute(now.getTime(), 8)); // change estimated move time on the other work instruction
		endHibernate();
		layoutYard();
		startHibernateAtYard1111();
		updateCheLastPos(loadData101.getCarryChe(), "C001001");
		updateCheLastPos(loadData102.getCarryChe(), "C002001");

		endHibernate();
		executeDischargeJob(dischargeData201); // execute one discharge move
		ISolveStatusEvent solveStatusEvent = runAdvancedAgvScheduler();
		assertParkingControlAction(solveStatusEvent);
		assertParkingJob(loadDataList, loadData102.getOriginAscBlockTzName());
	}

    
    
    
	/**
	 * Test that an Idle AGV at a PB outside the active QC zone is not repositioned
	 * Simulation steps
	 *
	 * Create 1 Vessel-Load move and a parallel buffers block
	 * Place two extra idle AGVs in the parallel buffers
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that AGV100 gets no work assignment
	 */

	public void testUnnecessaryRepositionOfIdleAgvAtPbOutsideActiveQcZone() {
		failIfNoAutoDbOrTeamsEci();

		ControlTestUtils.setAhtPoolName("ARGO124810");
		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.deleteParallelBuffersBlock()).throwIfError();

		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML);

		testdataProvider.getAllMoveList();
		List<BasicVesselLoadJobTestData> loadList = testdataProvider.getVesselLoadMoveList();
		sessionForYard1111().invokeRunnable(() -> assignAgvPool(loadList)).throwIfError();
		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.createParallelBuffersBlock("PBB1", 26, 5)).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			ChePool pool = loadList.get(0).getCarryChe().getChePool();
			Che extraAgv = ControlTestUtils.initAhtChe("AGV100", CheKindEnum.AGV, pool.getPoolName());
			// AGV100 starts at P001 and AGV099 at P027, both idle in the same pool.
			LocPosition pbLoc = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "P001", null, EquipBasicLengthEnum.BASIC20);
			extraAgv.setCheLastKnownLocPos(pbLoc);
			Che extraAgv1 = ControlTestUtils.initAhtChe("AGV099", CheKindEnum.AGV, pool.getPoolName());
			LocPosition pbLoc1 = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "P027", null, EquipBasicLengthEnum.BASIC20);
			extraAgv1.setCheLastKnownLocPos(pbLoc1);
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
			dteh.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
			dteh.createDriveTimesForAllWsTzsAndPbs();
			AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		}).throwIfError();
		BasicVesselLoadJobTestData moveData1 = loadList.get(0);
		// The move is dispatched before its WS TZ block is removed below.
		sessionForYard1111().invokeRunnable(() -> moveData1.dispatchCarryWi()).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			StackBlock wsBlock = StackBlock.findStackBlock(loadList.get(0).getOriginAscBlockTzName());
			if (wsBlock != null) {
				// The path model is purged before the block is deleted, so no graph edges still
				// point at the deleted WS TZ.
				YardTestUtils.purgeYardPathModel(ControlTestUtils.getYardBinModel());  // delete graph edges connected with WS-TZ
				AbstractBin.deleteBinAndOwnedObjects(wsBlock.getAbnGkey(), false);
			}
		}).throwIfError();

		IAgvSchedulerSolveCompletionEvent solveCompletionEvent = (IAgvSchedulerSolveCompletionEvent) ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey,
				"Advanced AGV", getParkingDeckerOverrideConfigProvider(), null, null).getCompletionEvent();
		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> was = AgvTestUtils.preDispatch(solveCompletionEvent);
			for (WorkAssignment wa : was) {
				// AGV100 must not appear as the worker of any assignment produced from the solve.
				assertTrue("The AGV should stay at the original location.", !wa.getWorkassignmentChe().getCheShortName().equals("AGV100"));
			}
		}).throwIfError();
	}

	/**
	 * Test for AGV to reposition at WSTz from PB place
	 * Simulation steps
	 *
	 * Create 2 Vessel-Load moves and make the WSTz of move 2 farther
	 * Add two extra AGVs in the parallel buffers
	 * Temp-block the stacks of the WSTz of move 2, except stack 1
	 * Run AutoDriveTimeEmulation to set drive time values
	 * Run Advanced AGV Scheduler and check that no parking order to the WSTz is generated
	 * Remove temp blocks of previously marked stacks
	 * Run Advanced AGV Scheduler and check that parking orders to the WSTz are generated
	 */

	public void testParkIdleAgvFromPbLocationToWsTz() throws Exception {

		failIfNoAutoDbOrTeamsEci();
		sessionForYard1111().invokeRunnable(() -> {
			ControlTestUtils.purgeAllAhts();
			ControlTestUtils.deleteParallelBuffersBlock();
		}).throwIfError();
		changeModelForYard1111("404784");

		BasicVesselLoadJobTestData data101
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "101");
		BasicVesselLoadJobTestData data102
					= VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD, "102");
		List<BasicVesselLoadJobTestData> loadDataList = Arrays.asList(data101, data102);

		resetLoadMoveData(loadDataList);

		layoutYard();
		makeTzFarther(data102);
		sessionForYard1111().invokeRunnable(() -> assignAgvPool(loadDataList)).throwIfError();
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.addPbBlockToYard("BP", 3, () -> ControlTestUtils.resetDriveTimeManagerData())).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
			dteh.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
			dteh.createDriveTimesForAllWsTzsAndPbs();
			ChePool pool = loadDataList.get(0).getCarryChe().getChePool();
			Che agv100 = ControlTestUtils.initAhtChe("AGV100", CheKindEnum.AGV, pool.getPoolName());
			assertNotNull(agv100);
			Che agv101 = ControlTestUtils.initAhtChe("AGV101", CheKindEnum.AGV, pool.getPoolName());
			assertNotNull(agv101);
			IAhtWaypoint pbExitEndWaypoint = dteh.getPbExitEndWaypoint();
			IAhtWaypoint pbEntryStartWaypoint = dteh.getPbEntryStartWaypoint();
			// AGV100 sits at the end of the exit buffers and AGV101 at the start of the entry
			// buffers. The two load AGVs are placed at the first WS TZ and at B002.
			DriveTimeTestUtils.placeAgvInPosition(agv100, ((BinBackedAhtWaypoint) pbExitEndWaypoint).getNameKey());
			DriveTimeTestUtils.placeAgvInPosition(agv101, ((BinBackedAhtWaypoint) pbEntryStartWaypoint).getNameKey());
			DriveTimeTestUtils.placeAgvInPosition(loadDataList.get(0).getCarryChe(), loadDataList.get(0).getOriginAscBlockTzName());
			DriveTimeTestUtils.placeAgvInPosition(loadDataList.get(1).getCarryChe(), "B002");
		}).throwIfError();

		// temp-block the stacks of the second WsTz, except stack 1
		sessionForYard1111().invokeRunnable(() -> {
			List<Serializable> excludedStackList = new ArrayList<Serializable>();
			// Stack 1 of the second WS TZ stays open, and every other stack is temp-blocked.
			excludedStackList.add(1L);
			ControlTestUtils.tempBlockStacksInBlock(loadDataList.get(1).getOriginAscBlockTzName(), excludedStackList, "Testing");
		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			StackBlock wsBlock = StackBlock.findStackBlock(loadDataList.get(0).getOriginAscBlockTzName());
			if (wsBlock != null) {
				YardTestUtils.purgeYardPathModel(ControlTestUtils.getYardBinModel());  // delete graph edges connected with WS-TZ
				AbstractBin.deleteBinAndOwnedObjects(wsBlock.getAbnGkey(), false);
			}
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			loadDataList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
			loadDataList.get(1).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		}).throwIfError();

		IAgvSchedulerSolveCompletionEvent solveCompletionEvent = (IAgvSchedulerSolveCompletionEvent) ControlTestUtils.runAdvancedAgvScheduler(
				getTestUserContextAtYrd1111(),
				_agvPoolGkey, "Advanced AGV", getParkingDeckerOverrideConfigProvider(), null, null).getCompletionEvent();
		assertNotNull(solveCompletionEvent);
		IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
		sessionForYard1111().throwIfError().invokeRunnable(() -> {
			Collection<IAhtControlAction> ahtControlActions = solveCompletionEvent.getControlActions();
			assertTrue(!ahtControlActions.isEmpty());
			for (IAhtControlAction ca : ahtControlActions) {
				// Only actions whose name key contains PARKING_AT_WATERSIDE_ASC are checked. While
				// the stacks are blocked, their workers must have no pending assignments.
				if (ca.getNameKey().contains(IAhtInstructionType.PARKING_AT_WATERSIDE_ASC)) {
					List<WorkAssignment> was = finder.findPendingWAsForChe((Che) HibernateApi.getInstance().get(Che.class, ca.getWorker().getGkey()));
					assertTrue("Not expected Parking order to the WSTZ for any AGVs",was.isEmpty());
				}
			}
		}).throwIfError();

		// Removing every temp block reopens the WS TZ. The second solve must then give each
		// WS-parking worker a pending assignment.
		sessionForYard1111().throwIfError().invokeRunnable(() -> {
			// now free the temp blocking of stacks so that the WsTz is available again
			StackBlock wsTz = StackBlock.findStackBlock(loadDataList.get(1).getOriginAscBlockTzName());
			assertNotNull(wsTz);
			List<YardSection> sections = YardSection.findAllYardSectionsFromBlockGkey(wsTz.getPrimaryKey());
			for (YardSection section : sections) {
				List<AbstractBin> stacks = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
				for (AbstractBin stack : stacks) {
					StackStatusUtils.removeTempBlock(stack);
				}
			}
		}).throwIfError();
		IAgvSchedulerSolveCompletionEvent solveCompletionEvent1 = (IAgvSchedulerSolveCompletionEvent) ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
				_agvPoolGkey, "Advanced AGV", getParkingDeckerOverrideConfigProvider(), null, null).getCompletionEvent();
		assertNotNull(solveCompletionEvent1);
		sessionForYard1111().throwIfError().invokeRunnable(() -> {
			Collection<IAhtControlAction> ahtControlActions = solveCompletionEvent1.getControlActions();
			for (IAhtControlAction ca : ahtControlActions) {
				if (ca.getNameKey().contains(IAhtInstructionType.PARKING_AT_WATERSIDE_ASC)) {
					Che aht = (Che) HibernateApi.getInstance().get(Che.class, ca.getWorker().getGkey());
					List<WorkAssignment> was = finder.findPendingWAsForChe(aht);
					assertTrue("Expected Parking order for the AGV " + aht, !was.isEmpty());
				}
			}
		}).throwIfError();

		// The buffer block added for this test is deleted, so it does not carry over into later
		// tests.
		sessionForYard1111().invokeRunnable(() -> ControlTestUtils.deleteParallelBuffersBlock()).throwIfError();
	}

	/**
	 * Asserts that the first AGV carried by the data objects with a pending parking
	 * job is parked in the entry parallel buffer range of its QC.
	 */
	private void assertParkingJobInParallelBufferRange(List inDataList) throws BizViolation {

		startHibernateAtYard1111();

		for (Object dataObject : inDataList) {
			boolean parkingJobFound = false;
			List<WorkAssignment> waList
					= getControlFinder().findPendingWAsForChe(((BaseSingleCntrMoveTestData) dataObject).getCarryChe(),
					WaMovePurposeEnum.ITV_REPOSITION);

			if (waList == null || waList.isEmpty()) {
				continue;
			}

			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
			assertNotNull(di);

			Serializable binName = di.getDiPosition().getPosBin().getAbnName();
			try {
				List<Map<String, Object>> pbRecords = getPbDataProvider().findParallelBufferRange
						(AgvModelHelper.getQcWaypoint(((BaseSingleCntrMoveTestData) dataObject).getCarryWi().getWiWorkQueue()),
								null, IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY, Arrays.asList(QueueingModel.TrafficRegime.LIGHT));
				for (Map<String, Object> _pbRecord : pbRecords) {
					if (binName.equals(_pbRecord.get("NAME"))) {
						parkingJobFound = true;
						break;
					}
				}
			} catch (Exception e) {
				fail(e.getMessage());
			}
			assertTrue("AGV is not parked at expected zone, instead parked at="
					+ di.getDiPosition().getPosSlot(), parkingJobFound);
			break;
		}

		endHibernate();
	}

	/**
	 * Asserts that the AGV has an active parking assignment to a bin within the
	 * parallel buffer range of the given transfer zone position.
	 */
	private void assertParkingJobInParallelBufferRange(LocPosition inTzPosition, Che inAgv) throws BizViolation {
		IAhtWaypoint waypoint = AgvModelHelper.createAgvWaypoint(inTzPosition.getPosBin());
		List<WorkAssignment> waList
				= getControlFinder().findActiveWAsForChe(inAgv, WaMovePurposeEnum.ITV_REPOSITION);
		assertTrue(!waList.isEmpty());
		DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
		assertNotNull(di);

		Serializable binName = di.getDiPosition().getPosBin().getAbnName();
		boolean parkingJobFound = false;
		try {
			List<Map<String, Object>> pbRecords = getPbDataProvider().findParallelBufferRange(waypoint, null, null, null);
			for (Map<String, Object> _pbRecord : pbRecords) {
				if (binName.equals(_pbRecord.get("NAME"))) {
					parkingJobFound = true;
					break;
				}
			}
		} catch (Exception e) {
			fail(e.getMessage());
		}
		assertTrue("AGV is not parked at expected zone, instead parked at="
				+ di.getDiPosition().getPosSlot(), parkingJobFound);
	}

	/**
	 * Only the first data object with a pending reposition assignment is inspected. Its drive
	 * target's ancestor bin at level 2 must carry the expected block name. The test fails with "No
	 * parking job generated" when no data object has such an assignment.
	 */
	private void assertParkingJob(List inDataList, String inParkedBlock)
			throws BizViolation {

		boolean parkingJobFound = false;
		startHibernateAtYard1111();
		for (Object dataObject : inDataList) {
			List<WorkAssignment> waList
					= getControlFinder().findPendingWAsForChe(((BaseSingleCntrMoveTestData) dataObject).getCarryChe(), WaMovePurposeEnum.ITV_REPOSITION);
			if (waList == null || waList.isEmpty()) {
				continue;
			}
			parkingJobFound = true;

			WorkAssignment wa = waList.get(0);
			DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(wa);
			assertNotNull(di);
			AbstractBin parkedBlock = di.getDiPosition().getPosBin().findAncestorBinAtLevel(2L);
			assertNotNull(parkedBlock);
			assertTrue(wa.getWorkassignmentChe().getCheShortName() + " is not parked at expected zone, instead parked at="
					+ di.getDiPosition().getPosSlot(), inParkedBlock.equals(parkedBlock.getAbnName()));
			break;
		}
		endHibernate();
		assertTrue("No parking job generated", parkingJobFound);
	}

	private void assertPendingParkingJobForChe(Serializable inAgvGKey, String inParkedBlockCode)
			throws BizViolation {
		startHibernateAtYard1111();
		Che agv = Che.hydrate(inAgvGKey);
		List<WorkAssignment> waList
				= getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
		assertTrue("System should have generated a parking move for AGV=" + agv.getCheShortName(), !waList.isEmpty());

		DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
		assertNotNull(di);
		AbstractBin parkedBlock = di.getDiPosition().getPosBin().findAncestorBinAtLevel(2L);
		assertNotNull(parkedBlock);
		assertTrue("AGV is not parked at expected zone, instead parked at="
				+ di.getDiPosition().getPosSlot(), inParkedBlockCode.equals(parkedBlock.getAbnName()));
		endHibernate();
	}


	/**
	 * Looks only at pending reposition assignments. An active parking assignment for the same CHE
	 * does not fail this check.
	 */
	private void assertNoParkingJobForChe(Serializable inAgvGKey)
			throws BizViolation {
		startHibernateAtYard1111();
		Che agv = Che.hydrate(inAgvGKey);
		List<WorkAssignment> waList
				= getControlFinder().findPendingWAsForChe(agv, WaMovePurposeEnum.ITV_REPOSITION);
		assertTrue("System should not try to move/park the AGV=" + agv.getCheShortName(), waList.isEmpty());
		endHibernate();
	}

	/**
	 * Only the first transfer zone association of the WS TZ is given the group name. The WS TZ
	 * must have at least one association.
	 */
	private void assignTzaGroup(BasicVesselLoadJobTestData inLoadData, String inGroupName) {
		startHibernateAtYard1111();
		StackBlock tzBlock = StackBlock.findStackBlock(inLoadData.getOriginAscBlockTzName());
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(tzBlock.getAbnGkey());
		assertTrue(!tzaList.isEmpty());

		TransferZoneAssociation tza = tzaList.get(0);
		tza.setFieldValue(YardField.TZA_GROUP_NAME, inGroupName);
		_hibernateApi.update(tza);
		endHibernate();
	}

	/**
	 * Executes the Discharge Move in Yard1111 up to the AGV arriving at the ASC to unload,
	 * so that the AGV is busy delivering the container.
	 */
	private void executeDischargeJob(BasicVesselDschOnAgvJobTestData inDischargeData) throws BizViolation {
		startHibernateAtYard1111();
		WorkAssignment agvReceiveWa = inDischargeData.dispatchCarryWi();
		WorkAssignment fetchWa = inDischargeData.initiateQcMove();
		inDischargeData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
		inDischargeData.completeAgvLoadedAtQc(agvReceiveWa);
		endHibernate();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		WorkAssignment deliveryWa = getControlFinder().findActiveItvWorkAssignment(inDischargeData.getCarryWi());
		assertNotNull(deliveryWa);
		inDischargeData.arriveAgvAtAscToUnload(deliveryWa);
		endHibernate();
	}

	private void layoutYard() throws BizViolation {
		startHibernateAtYard1111();
		ControlTestUtils.layoutYardWithParallelBuffers();
		endHibernate();
	}

	/**
	 * Creates drive times for every AGV paired with every WS TZ of the given moves. Two load moves
	 * give 2 AGVs × 2 TZs = 4 calls. An empty list creates only the pool-wide AGV/WI times and the
	 * WS TZ/PB times.
	 */
	private void runAutoDbDriveTimeEmulation(List<BasicVesselLoadJobTestData> inLoadDataList) {
		startHibernateAtYard1111();
		AutoDbDriveTimeEmulationHelper driveTimeEmulation = new AutoDbDriveTimeEmulationHelper();
		driveTimeEmulation.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
		sleep(10);
		List<Che> agvs = new ArrayList<Che>();
		List<AbstractBin> transferZones = new ArrayList<AbstractBin>();
		for (BasicVesselLoadJobTestData loadData : inLoadDataList) {
			StackBlock tz = StackBlock.findStackBlock(loadData.getOriginAscBlockTzName());
			transferZones.add(tz);
			agvs.add(loadData.getCarryChe());
		}

		for (Che agv : agvs) {
			for (AbstractBin tz : transferZones) {
				driveTimeEmulation.createDriveTimesForAgvAndTz(agv, tz);
			}
		}

		driveTimeEmulation.createDriveTimesForAllWsTzsAndPbs();
		sleep(10);
		endHibernate();

		// The drive data cache is invalidated in a fresh session, after the session that wrote the
		// emulated drive times has ended.
		startHibernateAtYard1111();
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		endHibernate();
	}

	/**
	 * Sets the direct distance of every active path at the WS TZ's ingress vertex to
	 * FARTHER_DISTANCE_M (500 m). A block without an ingress vertex is left unchanged.
	 */
	private void makeTzFarther(BasicVesselLoadJobTestData inLoadData) {
		startHibernateAtYard1111();
		IYardManager yardManager = (IYardManager) Roastery.getBean("yardManager");
		StackBlock tzBlock = StackBlock.findStackBlock(inLoadData.getOriginAscBlockTzName());
		GraphVertex ingressVtx = yardManager.getVertexForBin(tzBlock, true);
		if (ingressVtx != null) {
			Serializable[] pathKeys = GraphPath.getActivePathsLinkedToVertex(ingressVtx.getGrvGkey());
			for (Serializable key : pathKeys) {
				GraphPath path = (GraphPath) _hibernateApi.load(GraphPath.class, key);
				path.setFieldValue(GraphField.GRE_DIRECT_DISTANCE_M, FARTHER_DISTANCE_M);
				_hibernateApi.update(path);
			}
		}
		endHibernate();
	}

	/**
	 * inReset is passed through to the data's own reset. Each stage is flushed before the next one
	 * reads the bins it created. Stack names are refreshed after the stacks are created.
	 */
	private void initDischargeData(BasicVesselDschOnAgvJobTestData inDischargeData, boolean inReset) throws BizViolation {
		startHibernateAtYard1111();

		inDischargeData.reset(inReset);
		_hibernateApi.flush();

		StackBlock wsTz = StackBlock.findStackBlock(inDischargeData.getDestinationAscBlockTzName());
		YardTestUtils.createOrUpdateSectionsAndStacks(wsTz, 1, 2, 1, 1, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
		_hibernateApi.flush();
		List<AbstractBin> wsStacks = wsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin stack : wsStacks) {
			stack.updateCachedBinName();
		}
		_hibernateApi.flush();
		YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, new WiMoveKindEnum[] {
				WiMoveKindEnum.VeslLoad,
				WiMoveKindEnum.VeslDisch,
				WiMoveKindEnum.YardMove
		});

		endHibernate();
	}

	/**
	 * Only the first control action in the collection's iteration order must be a PARK command.
	 * Any others are not checked.
	 */
	private void assertParkingControlAction(ISolveStatusEvent inSolveStatusEvent) {
		assertTrue(inSolveStatusEvent.isSuccess());
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent()).getControlActions();
		assertTrue(!controlActions.isEmpty());
		assertTrue(ControlCommandType.PARK.equals(controlActions.iterator().next().getControlCommandType()));
	}

	/**
	 * Only the first control action in the collection's iteration order must be a DISPATCH
	 * command. Any others are not checked.
	 */
	private void assertDispatchControlAction(ISolveStatusEvent inSolveStatusEvent) {
		assertTrue(inSolveStatusEvent.isSuccess());
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent()).getControlActions();
		assertTrue(!controlActions.isEmpty());
		assertTrue(ControlCommandType.DISPATCH.equals(controlActions.iterator().next().getControlCommandType()));
	}

	private void makeCheUnavailable(Che inChe) {
		inChe.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		_hibernateApi.update(inChe);
	}

	/**
	 * The position is a yard-1111 bin with no slot, and the change is written through the open
	 * session.
	 */
	private void updateCheLastPos(Che inAgv, String inBinName) {
		LocPosition lastPos = LocPosition.createLocPosition(
				LocTypeEnum.YARD,
				getYrd1111().getYrdId(),
				getYrd1111().getYrdGkey(),
				inBinName, null);
		inAgv.setCheLastKnownLocPos(lastPos);
		_hibernateApi.update(inAgv);
	}

	/**
	 * The pool is taken from the first data object's carry CHE, so an empty list throws. Each
	 * move's point of work is the carry WI's work queue POW via its work shift when a carry WI key
	 * exists, and otherwise the put CHE's own POW. The pool key is kept for getAhtPoolToSchedule.
	 */
	private Serializable assignAgvPool(List inLoadDataList) {
		ChePool agvPool = ((BaseSingleCntrMoveTestData) inLoadDataList.get(0)).getCarryChe().getChePool();
		for (Object dataObj : inLoadDataList) {
			BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) dataObj;
			PointOfWork pow = data.getCarryWiGkey() != null
					? data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift() : data.getPutChe().getChePointOfWork();
			pow.setPointofworkOwnerPool(agvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
		_agvPoolGkey = agvPool.getPrimaryKey();
		return _agvPoolGkey;
	}

	/**
	 * Must be called inside an open session, because the WI is updated through it.
	 */
	private void updateWiEmt(BaseSingleCntrMoveTestData inData, Date inEmt) {
		WorkInstruction wi = inData.getCarryWi();
		wi.setEstimatedMoveTime(inEmt);
		_hibernateApi.update(wi);
	}

	private void purgeMoveHistory() {
		startHibernateAtYard1111();
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		ControlTestUtils.purgeAllAscs();
		endHibernate();
	}

	/**
	 * Moves, history, AGVs and ASCs are purged in their own session before the data is rebuilt. An
	 * empty list fails when the YARD point of work is looked up.
	 */
	private void resetLoadMoveData(List<BasicVesselLoadJobTestData> inLoadDataList) throws BizViolation {
		purgeMoveHistory();

		startHibernateAtYard1111();

		for (BasicVesselLoadJobTestData data : inLoadDataList) {
			initYardAndChes(data);
			data.initUnits();
		}
		ControlTestUtils.findOrCreatePow("YARD", inLoadDataList.get(0).getCarryChe().getChePool());
		endHibernate();
	}

	/**
	 * CHEs with the same names are purged before they are re-created. The flush lands the new CHEs
	 * before the WS TZ is built.
	 */
	private void initYardAndChes(BasicVesselLoadJobTestData inLoadJobTestData) {
		ControlTestUtils.purgeChes(inLoadJobTestData.getFetchCheName(),
				inLoadJobTestData.getCarryCheName(), inLoadJobTestData.getPutCheName());
		Serializable fetchCheGkey = ControlTestUtils.initAscBlockAndChe(
				inLoadJobTestData.getOriginAscBlockName(), null, null, inLoadJobTestData.getFetchCheName()).getCheGkey();
		inLoadJobTestData.setFetchCheGkey(fetchCheGkey);

		Serializable carryCheGkey = ControlTestUtils.initAhtChe(inLoadJobTestData.getCarryCheName(), CheKindEnum.AGV).getCheGkey();
		inLoadJobTestData.setCarryCheGkey(carryCheGkey);

		Che qcChe = ControlTestUtils.initQcChe(inLoadJobTestData.getPutCheName(), inLoadJobTestData.getLocSlotQcTz());
		inLoadJobTestData.setPutCheGkey(qcChe.getCheGkey());

		_hibernateApi.flush();

		initWsTz(inLoadJobTestData);
	}

	/**
	 * Create the WSTz of the load move and associate it with the origin ASC block
	 */
	private void initWsTz(BasicVesselLoadJobTestData inLoadJobTestData) {
		StackBlock ascBlock = StackBlock.findStackBlock(inLoadJobTestData.getOriginAscBlockName());
		assertNotNull(ascBlock);

		StackBlock wsTz = YardTestUtils.findOrCreateStackBlock(inLoadJobTestData.getOriginAscBlockTzName(), YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
		assertNotNull(wsTz);

		YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{wsTz.getAbnGkey()}));
		YardTestUtils.clearChesReferencingBins(Arrays.asList(new Serializable[]{ascBlock.getAbnGkey(), wsTz.getAbnGkey()}));

		YardTestUtils.createOrUpdateSectionsAndStacks(wsTz, 1, 8, 1, 2, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), true);
		assertTrue(wsTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

		TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, wsTz, TZBlockAssociationEnum.ROWHIGH, ascBlock.getAbnName());
		assertNotNull(association);

		YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, new WiMoveKindEnum[] {
				WiMoveKindEnum.VeslLoad,
				WiMoveKindEnum.VeslDisch,
				WiMoveKindEnum.YardMove
		});

		YardTestUtils.initializeStackStatusForBlock(wsTz);
		_hibernateApi.flush();
	}


	private IAhtControlAction buildParkingAction(IAhtWorker inWorker, IAhtMove inParkingMove) {
		IAhtControlAction controlAction = new AhtControlAction(inWorker, inParkingMove, new AhtControlActionType("Park"),
				getParkingJobStepModel());
		// Marked assigned before estimates are attached, so the control action is treated as
		// already given to this worker.
		controlAction.markAssigned();

		setDefaultEstimates(controlAction);
		return controlAction;
	}

	/**
	 * The idle step has zero length at the current time. The reposition step runs one minute from
	 * the current time, for example 10:00 to 10:01.
	 */
	private void setDefaultEstimates(IAhtControlAction inControlAction) {
		Calendar now = Calendar.getInstance();
		AhtJobStep idleStep = new AhtJobStep(inControlAction.getWorker().getGkey(), inControlAction.getMove().getJobId(),
				new AhtJobStepType(CheJobStepStateEnum.IDLE.getName()));
		idleStep.setEstimates(now.getTime(), now.getTime());
		AhtJobStep reposStep = new AhtJobStep(inControlAction.getWorker().getGkey(), inControlAction.getMove().getJobId(),
				new AhtJobStepType(CheJobStepStateEnum.REPOSITIONING.getName()));
		reposStep.setEstimates(now.getTime(), ControlTestUtils.incrementByMinute(now.getTime(), 1));
		inControlAction.setJobStepEstimate(idleStep);
		inControlAction.setJobStepEstimate(reposStep);
	}

	private IAhtJobStepModelContext getParkingJobStepModel() {
		List<IAhtJobStepType> parkingJobSteps = new ArrayList<IAhtJobStepType>();
		parkingJobSteps.add(new AhtJobStepType(CheJobStepStateEnum.IDLE.getName()));
		parkingJobSteps.add(new AhtJobStepType(CheJobStepStateEnum.REPOSITIONING.getName()));
		// A JobStepConfiguration for AGV_REPOSITION must exist in the thread's user context,
		// because its filter predicate is read without a null check.
		JobStepConfiguration parkingJsc = JobStepConfiguration.findJobStepConfigurationBy(ContextHelper.getThreadUserContext(), CheInstructionTypeEnum.AGV_REPOSITION);

		IAhtControlActionPredicate caPredicate = new DBBackedAhtControlActionPredicate(parkingJsc.getJscFilterPredicate());
		return new AhtJobStepModelContext(CheInstructionTypeEnum.AGV_REPOSITION.getName(), CheInstructionTypeEnum.AGV_REPOSITION.getName(), caPredicate, parkingJobSteps);
	}

	@NotNull
	private List<YardSection> getParallelBuffers() {
		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(ControlTestUtils.getYardBinModel());
		assertNotNull(parallelBuffersBlock);
		List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		assertNotNull(parallelBuffers);
		return parallelBuffers;
	}

	private AgvTestConfigurationProvider getParkingDeckerOverrideConfigProvider() {
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED) {
			@Override
			public IParkingDeckerConfigurationProvider getParkingDeckerConfigurationProviderOverride() {
				ParkingDeckerTestConfigurationProvider deckerConfig =
						DriveTimeTestUtils.getParkingDeckerTestConfigurationProvider();
				// Both parallel buffer and transfer point prepositioning are switched on for
				// solves that use this provider.
				deckerConfig.setParallelBufferPrepositioning(true);
				deckerConfig.setTransferPointPrepositioning(true);
				return deckerConfig;
			}
		};
		assertNotNull(configProvider);
		return configProvider;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		AgvTestUtils.setMoreVerboseLogging(true);
	}


	// ------------------------ Member Variables -----------------------------------------------

	private Serializable _agvPoolGkey = null;
	private final static Double FARTHER_DISTANCE_M = 500.0;


	private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForSmartParking.xml";
	private static final String TEST_DATA_DISCH = "testdata/steadystate/VesselDischTestDataForSmartParking.xml";
	private static final String TEST_DATA_LOAD_CONGESTION = "testdata/steadystate/VesselLoadTestDataForSmartParkingCongestion.xml";
	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";


	private static Logger LOGGER = LogManager.getLogger(SmartParkingIntegrationSaTestSuite.class);


		/**
		 * Sets the same level on this suite's logger and on the drive data and emulation loggers
		 * listed here.
		 */
		protected static void setLoggerLevels(Level inLevel) {
		LOGGER.setLevel(inLevel);
		Logger.getLogger(AbstractDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(BaseEciEmulationTestCase.class).setLevel(inLevel);
		Logger.getLogger(AutomationEciEmulationTestCase.class).setLevel(inLevel);
		Logger.getLogger(BinBackedDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(ControlTestUtils.class).setLevel(inLevel);
		Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(inLevel);
		Logger.getLogger(AutoDbDriveTimeEmulationHelper.class).setLevel(inLevel);
	}



}
