package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoControlManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.agv.TestAgvSchedulerSolveCompletionEvent;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class AgvRedispatchSaTestSuite extends SchedulerIntegrationTestCase
{

	public AgvRedispatchSaTestSuite(@NotNull String inS)
	{
		super(inS);
		// Set in the constructor, so verbose logging is on for every test in the suite.
		AgvTestUtils.setMoreVerboseLogging(true);
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	/**
	 * Returns the gkey of the AGV pool to schedule.
	 */
	@Override
	protected Serializable getAhtPoolToSchedule()
	{
		// Null until a scenario reads the pool from its first carry CHE.
		return _agvPoolGkey;
	}

	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues()
	{
		// No checklist items are defined, and evaluateEventChecklist below does nothing, so no
		// event checks are made.
		return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage  inMessage) throws BizViolation
	{

	}

	/**
	 * This testing scenario simulates an AGV swinging off from the container intended for it to an
	 * opportunistic different container while the other AGV is idle in the AGV Zone.
	 *
	 * The test data for this is testdata/integration/single/AgvRedispatchVesselDischargeTestData.xml.
	 *   .6TEST0000001 - originally intended for AGV01, assigned to AGV02 by a swing
	 *   .6TEST0000002 - originally intended for AGV02, doesn't have carry plan by default
	 *
	 *   Run 1
	 *   AGV positions: AGV01 is at ASC Zone, AGV02 is at QC Zone
	 *   WIs: TEST0000001 WI is at QC Zone, TEST0000002 is at ASC Zone, pickup time at QC is around 3 mins from now
	 *   Expected: Both AGV01 and AGV02 are parked
	 *
	 *   Run 2
	 *   AGV positions: AGV01 is at ASC Zone, AGV02 is cancelling swing ufv at QC
	 *    WIs: TEST0000001 is at assigned to AGV01, TEST0000002 WI is at QC Zone with Swing Ufv bypassed and with pullout time at QC around 1.5 mins
	 *   Expected: AGV02 is parked. AGV01 is swings off to ufv at qc.
	 */

	public void fixmetestAgvPendingDischargeStealAtQc() throws Exception
	{
		failIfNoAutoDbOrTeamsEci();

		ControlTestUtils.setAhtPoolName("AGVREDISPATCH");

		// load vessel discharge test data from xml
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(TEST_REDISPATCH_DISCHARGE_DATA_XML);

		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Take a new YardContext
		startHibernateAtYard1111();

		// Get the AGV pool of the carry che.
		ChePool pool = _dschList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		// Must follow the test data load, because it reads _allMoveList and uses the pool of its
		// first entry.
		assignAgvPoolToPow();

		// The session is closed here because rebuildECIDTMCache opens its own.
		endHibernate();

		rebuildECIDTMCache();

		startHibernateAtYard1111();

		String ascTzName = null;
		String qcPositionName = null;
		for (BasicVesselDschOnAgvJobTestData moveTestData : _dschList)
		{
			/**
			 *            ASC
			 *   QC ----> AGV01->AGV02
			 *
			 */

			ascTzName = moveTestData.getDestinationTzPosition();
			qcPositionName = moveTestData.getLocSlotQcTz();

			// Bypassing the second unit's WI leaves only one move to pre-dispatch, which is why
			// exactly one WA is asserted after pre-dispatch.
			if (CNTR2.equals(moveTestData.getUnitId()))
			{
				// make the unit2 unfinished so that the agv has nothing to do and park itself
				moveTestData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
			}

			WorkInstruction carryWi = moveTestData.getCarryWi();

			// Each WI's estimated move time is set to now plus 3 minutes, for example 10:00
			// becomes 10:03.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 3);

			carryWi.setEstimatedMoveTime(calendar.getTime());
		}

		//Get the AGV
		Che agv01 = Che.findCheByShortName(AGV01, ContextHelper.getThreadYard());
		Che agv02 = Che.findCheByShortName(AGV02, ContextHelper.getThreadYard());

		LocPosition ascTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
			LocTypeEnum.YARD,
			ContextHelper.getThreadYard().getYrdId(),
			ascTzName, null, EquipBasicLengthEnum.BASIC20);
		LocPosition qcPosition = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
			LocTypeEnum.YARD,
			ContextHelper.getThreadYard().getYrdId(),
			qcPositionName, null, EquipBasicLengthEnum.BASIC20);

		// AGV02 starts at the QC TZ and AGV01 at the ASC TZ, matching the Run 1 layout described
		// above.
		agv02.setCheLastKnownLocPos(qcPosition);
		agv01.setCheLastKnownLocPos(ascTzPosiion);

		endHibernate();

		/**
		 *   Run 1
		 *   AGV positions: AGV01 is at ASC Zone, AGV02 is at QC Zone
		 *   WIs: TEST0000001 WI is at QC Zone, TEST0000002 is at ASC Zone, pickup time at QC is around 3 mins from now
		 *   Expected: Both AGV01 and AGV02 are parked
		 */

		// Predispatch the currently defined jobs
		List<WorkAssignment> was = preDispatchAgvMoves();
		assertTrue("More than one WA is predispatched despite of WI suspension", was.size() == 1);
		ISolveStatusEvent solveStatusEvent = null;
		// Scheduler exceptions are only logged. If the call throws before returning,
		// solveStatusEvent stays null and the assertNotNull below is what fails the test.
		try
		{
			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ",e);
		}

		assertNotNull(solveStatusEvent);

		Collection<IAhtControlAction> controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		// Every action must be KEEP or PARK. An empty action collection also passes, since the
		// loop then checks nothing.
		List<ControlCommandType> keepsAndParks = Arrays.asList(ControlCommandType.KEEP, ControlCommandType.PARK);
		for (IAhtControlAction action : controlActions)
		{
			assertTrue("The control action returned from solve completion event is not Keep or Park",
				keepsAndParks.contains(action.getControlCommandType()));
		}

		/**
		 *  Run 2
		 *   AGV positions: AGV01 is at ASC Zone, AGV02 is cancelling swing ufv at QC
		 *    WIs: TEST0000001 is at assigned to AGV01, TEST0000002 WI is at QC Zone with Swing Ufv bypassed and with pullout time at QC around 1.5 mins
		 *   Expected: AGV02 is parked. AGV01 is swings off to ufv at qc.
		 */
		// There should be a reposition work assignment
		startHibernateAtYard1111();

		// Only reposition WAs in the thread yard are selected.
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
						.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
						.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM,
							WaMovePurposeEnum.ITV_REPOSITION));

		List<WorkAssignment> parkingWorkAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		// The key of the single reposition WA is kept so its final WA and DI status can be checked
		// after the dispatcher runs.
		Serializable parkingWaKey = parkingWorkAssignments.get(0).getPrimaryKey();
		assertTrue("No repositioning move is created", parkingWorkAssignments.size() == 1);
		endHibernate();

		// Make agv01 available to accept new task.
		startHibernateAtYard1111();
		agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
		// AGV01's dispatch time is pushed to now plus 5 minutes.
		agv01.setCheTimeDispatch(DateUtils.addMinutes(new Date(), 5));

		// Listen to the agvRest event
		ControlTestUtils.listenForCheEvent(AGV02, BusEventTypeEnum.ECI_CHE_RESET.getName(),
			ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
		endHibernate();

		try
		{
			// If we wanted, we could also assertJobStepManager is invoked with right inputs

			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ",e);
		}

		assertNotNull(solveStatusEvent);

		// validate the actions to cancel and then are there parkings.
		controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		List<ControlCommandType> cancelsParksAndDispatches = Arrays
			.asList(ControlCommandType.CANCEL, ControlCommandType.PARK, ControlCommandType.DISPATCH);
		for (IAhtControlAction action : controlActions)
		{

			// An action passes if its command is CANCEL, PARK or DISPATCH, or if its move's
			// instruction type name key is "Park".
			assertTrue("The control action returned from solve completion event is not Cancel, Dispatch or Park",
				cancelsParksAndDispatches.contains(action.getControlCommandType()) || action.getMove()
					.getInstructionType().getNameKey().equals("Park"));
		}

		// All other AGV's wa's cancelled and reposition work assignment given to one other agv.
		startHibernateAtYard1111();
		dq = QueryUtils.createDomainQuery("WorkAssignment")
			.addDqPredicate(
				PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
		List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		// After the second solve the yard must hold exactly 3 WAs in total, of any purpose.
		assertTrue("The size of work assignemnts returned from pre-dispatch is not 3",
			workAssignments.size() == 3);

		// the AGV2 should swing of its container and carry unit1 from ASC ujntil Park is issues. Check the opportunistic Plans for A'GV2
		Che agv = _dschList.get(1).getCarryChe();

		List<WorkInstruction> workInstructions = getControlFinder()
			.findUnladenWisIntendedForADifferentItv(agv);
		assertTrue("The opportunistic plans for Che[" + agv.getCheShortName()
			+ "] do not exist", !workInstructions.isEmpty());

		runCheDispatcher();

		endHibernate();

		// The final status of the reposition work assignment is rejected.
		startHibernateAtYard1111();

		WorkAssignment parkingWa = WorkAssignment.hydrate(parkingWaKey);
		// The DI is looked up with the WA's primary key cast to Long, so that key must be a Long.
		DriveInstruction di = DriveInstruction.findBy((Long)parkingWaKey);

		assertTrue("The repositioning WA status is not Rejected", WaStatusEnum.REJECTED.equals(parkingWa.getWorkassignmentStatusEnum()));
		assertTrue("The repositioning DI status is not Canceled", DriveInstructionStatusEnum.CANCELED.equals(di.getDiStatus()));

		endHibernate();
	}

	/**
	 * Creates emulated drive times for every AGV and WI of the scheduled pool and for all TZs and
	 * PBs, then drops the cached provider data. It opens and closes its own session and reads
	 * _agvPoolGkey, so a scenario must set the pool gkey and close its session before calling
	 * this.
	 */
	private void rebuildECIDTMCache()
	{
		startHibernateAtYard1111();

		// Inject swing times to EciDTM
		AutoDbDriveTimeEmulationHelper driveTimeEmulation = new AutoDbDriveTimeEmulationHelper();
		driveTimeEmulation.createDriveTimesForAllAgvsAndWis(getAhtPoolToSchedule());
		driveTimeEmulation.createDriveTimesForAllWsTzsAndPbs();

		// Invalidation comes after the drive times are written, so later reads of the cache see
		// the newly created times.
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);

		endHibernate();

		EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
		// The auto-enable option is unset before the emulation helper is torn down.
		eciEmulationTestHelper.unsetTestingOptions(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
		eciEmulationTestHelper.tearDown();

	}

	/**
	 *   Scenario:
	 *   AGV01 - TEST0000001(Pick,Asc1,Slot16,Bay11)
	 *   AGV02 - TEST0000002(Pick,Asc1,Slot15,Bay11)
	 * - Move the AGV02 further after predispatching moves for AGV01 and AGV02.
	 * - Wait until both WI's are created and assigned for AGV01 and AGV02.
	 * - use command to dispatch TEST00000001.
	 * - Move the TEST00000002 about 4 minutes.
	 * Expectation:
	 *  Solve should happen automatically after dispatch of TEST00000002 and schedule should cancel the job step for TEST0000001 and
	 *  Must create a Drive instruction TEST0000001 to AGV02. TEST0000002 should remain as before(assigned)
	 */
	public void fixmetestAgvLoadSwapAtAsc() throws Exception
	{
		failIfNoAutoDbOrTeamsEci();
		// Moves, history and all AHTs are purged before new test data is loaded.
		purgeData();

		ControlTestUtils.setAhtPoolName("AGVREDISPATCH");
		// load vessel load test data from xml
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_REDISPATCH_LOAD_DATA_XML);

		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Take a new YardContext
		startHibernateAtYard1111();

		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow();

		endHibernate();

		rebuildECIDTMCache();

		startHibernateAtYard1111();

		String qcTzName = null;
		String ascTzName = null;
		Serializable wi1Gkey = null;
		Serializable wi2Gkey = null;
		for (BasicVesselLoadJobTestData moveTestData : _loadList)
		{
			/**
			 *            ASC
			 *   QC ----> AGV01->AGV02
			 *
			 */

			if(qcTzName == null || ascTzName == null)
			{
				qcTzName = moveTestData.getLocSlotQcTz();
				ascTzName = moveTestData.getOriginTzPosition();
			}
			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();

			Calendar calendar = Calendar.getInstance();

			if (CNTR1.equals(unitId))
			{
				wi1Gkey = carryWi.getWiGkey();

			}
			else
			{
				wi2Gkey = carryWi.getWiGkey();
				// CNTR1's WI keeps an estimated move time of now, and every other WI gets now plus
				// 4 minutes.
				calendar.add(Calendar.MINUTE, 4);
			}

			carryWi.setEstimatedMoveTime(calendar.getTime());
		}

		//Get the AGV
		Che agv01 = Che.findCheByShortName(AGV01, ContextHelper.getThreadYard());
		Che agv02 = Che.findCheByShortName(AGV02, ContextHelper.getThreadYard());
		Che asc01 = Che.findCheByShortName(ASC1, ContextHelper.getThreadYard());

		LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
			LocTypeEnum.YARD,
			ContextHelper.getThreadYard().getYrdId(),
			qcTzName, null, EquipBasicLengthEnum.BASIC20);
		LocPosition ascTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
			LocTypeEnum.YARD,
			ContextHelper.getThreadYard().getYrdId(),
			ascTzName, null, EquipBasicLengthEnum.BASIC20);
		agv01.setCheLastKnownLocPos(qcTzPosiion);
		// AGV01 waits at the QC TZ while AGV02 and ASC01 sit at the ASC TZ.
		agv02.setCheLastKnownLocPos(ascTzPosiion);
        asc01.setCheLastKnownLocPos(ascTzPosiion);

        // Leave only ASC01 available in the block of the ASC TZ
        IArgoControlManager manager = (IArgoControlManager) Roastery.getBean("controlManager");
        // Level 2 ancestor of the TZ bin is used as the block. All other ASCs working zones in it
        // are made UNAVAIL, so the ASC scheduler and the manual dispatch below can only use ASC01.
        List<Che> chesForAscZone1 = manager.getChesWithZonesInBlock(ascTzPosiion.getPosBin().findAncestorBinAtLevel(2L), CheKindEnum.ASC);
        for (Che che : chesForAscZone1)
        {
            if(!che.equals(asc01))
            {
                che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
            }
        }

		endHibernate();

		// Predispatch the currently defined jobs
		preDispatchAgvMoves();

		startHibernateAtYard1111();
		WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
		WorkAssignment agvWa = wi1.getWiItvWorkAssignment();
		// WI1's WA is dispatched from pending before its timing is changed, so the next solve sees
		// it as an active job.
		getControlDispatcher().dispatchPendingWorkAssignment(agvWa);

		endHibernate();

		startHibernateAtYard1111();

		wi1 = WorkInstruction.hydrate(wi1Gkey);

		Date oldEmt = wi1.getWiEstimatedMoveTime();

		// WI1's stored estimated move time moves 6 minutes later, and AGV01's dispatch time is set
		// to now plus 4 minutes.
		wi1.setEstimatedMoveTime(DateUtils.addMinutes(oldEmt, 6));
		//Get the AGV
		agv01 = Che.findCheByShortName(AGV01, ContextHelper.getThreadYard());
		agv01.setCheTimeDispatch(DateUtils.addMinutes(new Date(), 4));

		endHibernate();

		ISolveStatusEvent solveStatusEvent = null;
		try
		{
			// If we wanted, we could also assertJobStepManager is invoked with right inputs

			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}

		assertNotNull(solveStatusEvent);

		 Collection<IAhtControlAction> controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		List<ControlCommandType> keepsAndParks = Arrays.asList(ControlCommandType.KEEP,
															   ControlCommandType.PARK);
		for (IAhtControlAction action : controlActions)
		{
			assertTrue("The control action returned from solve completion event is not Keep or Park",
				keepsAndParks.contains(action.getControlCommandType()));
		}

		startHibernateAtYard1111();

		WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
		oldEmt = wi2.getWiEstimatedMoveTime();
		// WI2's time moves 4 more minutes, so now plus 4 becomes now plus 8 relative to setup.
		wi2.setEstimatedMoveTime(DateUtils.addMinutes(oldEmt, 4));


		endHibernate();

		startHibernateAtYard1111();

		List<Serializable> blockGkeys = getAscBlocksToSchedule();
		for (Serializable blockGkey : blockGkeys)
		{
			runAscScheduler(blockGkey);
		}

		endHibernate();

		startHibernateAtYard1111();


		wi1 = WorkInstruction.hydrate(wi1Gkey);
		asc01 = Che.findCheByShortName(ASC1, ContextHelper.getThreadYard());

		// ASC01 is told to move WI1's unit to the WI's to-position as a TRANSFER_OUT, so the unit
		// becomes ready at the ASC TZ.
		CheUnitAssignment cua1 = new CheUnitAssignment(wi1.getWiUyv().getPrimaryKey(), wi1.getWiToPosition());
		CheAssignment c1 = new CheAssignment(asc01.getPrimaryKey(), Arrays.asList(cua1), WaMovePurposeEnum.TRANSFER_OUT);

		getControlDispatcher().dispatch(c1);

		endHibernate();

		solveStatusEvent = null;
		try
		{
			// If we wanted, we could also assertJobStepManager is invoked with right inputs

			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}

		assertNotNull(solveStatusEvent);

		// Expect TEST0000001 to be cancelled for AGV01 and re-dispatched to AGV02.
		controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();

		// Only the first matching action is checked. The Cancel for CNTR1 must belong to AGV01,
		// and the Dispatch for CNTR1 must go to AGV02.
		Collection<IAhtControlAction> result =
			AgvTestUtils.findControlActionForMove(controlActions, CNTR1, Arrays.asList("Cancel"));
		assertTrue("No cancel action found for move=" + CNTR1,  !result.isEmpty());
		assertEquals("Job assignment " + CNTR1 + " should be cancelled for AGV01", "AGV01",
					 result.iterator().next().getWorker().getNameKey());

		result = AgvTestUtils.findControlActionForMove(controlActions, CNTR1, Arrays.asList("Dispatch"));
		assertTrue("No dispatch action found for move=" + CNTR1,  !result.isEmpty());
		assertEquals("Move " + CNTR1 + " should be re-dispatched to AGV02", "AGV02",
					 result.iterator().next().getWorker().getNameKey());

		startHibernateAtYard1111();
		Che agv    = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
		// AGV02 must now have at least one unladen WI intended for a different ITV.
		List<WorkInstruction>workInstructions = getControlFinder().findUnladenWisIntendedForADifferentItv(agv);
		assertTrue("The opportunistic plans for Che[" + agv.getCheShortName() + "] do not exist",
		  !workInstructions.isEmpty());

		endHibernate();
	}

	/**
	 *   Scenario:
	 *   AGV01 - TEST0000001(Pick,Asc1,Slot16,Bay11,Block-A)
	 *   AGV02 - TEST0000002(Pick,Asc2,Slot15,Bay11,Block-C)
	 * - Move the AGV01 and AGV02 further from way they are. So re-scheduler also thinks that a different agv can do the job.
	 * - Wait until both WI's are created and assigned for AGV01 and AGV02.
	 * - Make one of the AGV because in schedule and make pending.
	 * - run scheduler to make sure redispatch is happening.
	 * Expectation:
	 *  Solve should happen automatically and schedule should cancel the job step for the longest shuffle move and
	 *  Must create a Drive instruction to the another AGV to pickup the container.
	 */
	public void notestAgvEfficiencyRedispatchForLongShuffles() throws Exception
	{
		failIfNoAutoDbOrTeamsEci();
		purgeData();

		ControlTestUtils.setAhtPoolName("AGVREDISPATCH");
		// load inter-block test data from xml
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider(TEST_REDISPATCH_INTERBLOCK_DATA_XML);

		_interList = testdataProvider.getInterBlockMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Take a new YardContext
		startHibernateAtYard1111();

		// Get the AGV pool of the carry che.
		ChePool pool = _interList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow();

		endHibernate();

		rebuildECIDTMCache();

		startHibernateAtYard1111();

		String ascTzName1 = null;
		String ascTzName2 = null;
		Serializable wi1Gkey = null;
		for (BasicInterBlockJobTestData moveTestData : _interList)
		{
			if(ascTzName1 == null)
			{
				// The first entry's origin TZ goes to ascTzName1, and each later entry overwrites
				// ascTzName2, so the last entry wins.
				ascTzName1 = moveTestData.getOriginTzPosition();
			}
			else
			{
				ascTzName2 = moveTestData.getOriginTzPosition();
			}

			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();

			Calendar calendar = Calendar.getInstance();

			if (CNTR1.equals(unitId))
			{
				wi1Gkey = carryWi.getWiGkey();
			}

			// Every WI gets now plus 4 minutes, and only CNTR1's gkey is kept.
			calendar.add(Calendar.MINUTE, 4);

			carryWi.setEstimatedMoveTime(calendar.getTime());
		}

		//Get the AGV's
		Che agv01 = Che.findCheByShortName(AGV01, ContextHelper.getThreadYard());
		Che agv02 = Che.findCheByShortName(AGV02, ContextHelper.getThreadYard());

		LocPosition ascTzPosiion1 = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
																LocTypeEnum.YARD,
																ContextHelper.getThreadYard().getYrdId(),
																ascTzName1, null, EquipBasicLengthEnum.BASIC20);
		LocPosition ascTzPosiion2 = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
																LocTypeEnum.YARD,
																ContextHelper.getThreadYard().getYrdId(),
																ascTzName2, null, EquipBasicLengthEnum.BASIC20);
		// The AGVs are placed crosswise: AGV01 at the second TZ and AGV02 at the first, each away
		// from the pickup predispatched to it.
		agv01.setCheLastKnownLocPos(ascTzPosiion2);
		agv02.setCheLastKnownLocPos(ascTzPosiion1);

		endHibernate();

		// Predispatch the currently defined jobs
		List<WorkAssignment> agvWas = preDispatchAgvMoves();
		ISolveStatusEvent solveStatusEvent = null;
		try
		{
			// If we wanted, we could also assertJobStepManager is invoked with right inputs

			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}

		assertNotNull(solveStatusEvent);

		Collection<IAhtControlAction> controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		List<ControlCommandType> keepsAndParks = Arrays.asList(ControlCommandType.KEEP, ControlCommandType.PARK);
		for (IAhtControlAction action : controlActions)
		{
			assertTrue("The control action returned from solve completion event is not Keep or Park",
					   keepsAndParks.contains(action.getControlCommandType()));
		}

		startHibernateAtYard1111();

		WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
		WorkAssignment agvWa = wi1.getWiItvWorkAssignment();
		getControlDispatcher().dispatchPendingWorkAssignment(agvWa);

		endHibernate();

		startHibernateAtYard1111();

		// The first pre-dispatched WA is reloaded in the new session before its projection is
		// revised.
		WorkAssignment wa = WorkAssignment.hydrate(agvWas.get(0).getPrimaryKey());

		// Delay the job step projection of the move by 10 minutes.
		Date delayedStart = DateUtils.addMinutes(new Date(), 10);
		// The window starts 10 minutes from now and lasts 600 seconds, for example 12:10 to 12:20
		// when now is 12:00.
		QueueTimeWindow window = new QueueTimeWindow(delayedStart, DateUtils.addSeconds(delayedStart, 10 * 60));

		getJobStepManager().reviseJobStepProjection(wa, window, new Date());

		endHibernate();

		solveStatusEvent = null;
		try
		{
			// If we wanted, we could also assertJobStepManager is invoked with right inputs

			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}

		assertNotNull(solveStatusEvent);

		controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		List<ControlCommandType>
			cancelsAndDispatches = Arrays.asList(ControlCommandType.CANCEL,
												 ControlCommandType.DISPATCH);
		for (IAhtControlAction action : controlActions)
		{

			assertTrue("The control action returned from solve completion event is not Cancel or Dispatch",
					   cancelsAndDispatches.contains(action.getControlCommandType()));
		}

		// Check the AGV row receive work assignments.
		startHibernateAtYard1111();
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
			.addDqPredicate(
				PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()))
			.addDqPredicate(
				PredicateFactory.eq(ArgoField.WORKASSIGNMENT_JOB_TYPE, CheInstructionTypeEnum.AGV_ROW_RECEIVE));
		List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		// Exactly 4 AGV_ROW_RECEIVE WAs must exist in the yard after the redispatch.
		assertTrue("The size of work assignemnts returned from pre-dispatch is not 4",
				   workAssignments.size() == 4);

		for(BaseSingleCntrMoveTestData data : _interList)
		{
			Che agv    = data.getCarryChe();
			List<WorkInstruction>workInstructions = getControlFinder().findUnladenWisIntendedForADifferentItv(agv);
			assertTrue("The opportunistic plans for Che[" + agv.getCheShortName() + "] do not exist",
					   !workInstructions.isEmpty());
		}

		endHibernate();
	}


	/**
	 * Collects the gkeys of the distinct origin ASC blocks of _loadList, in first-seen order,
	 * skipping repeated block names. It is empty when _loadList is empty. It opens and closes its
	 * own session.
	 */
	@Override
	protected List<Serializable> getAscBlocksToSchedule()
	{
		List<Serializable> blockGkeys = new ArrayList<Serializable>();

		startHibernateAtYard1111();

		// Block names are resolved within the "STOWAGE_CONTAINERS" bin context of the thread
		// yard's bin model.
		BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

		List<String> blocksAlreadyHandled = new ArrayList<String>();
		for (BasicVesselLoadJobTestData testData : _loadList)
		{
			String originAscBlockName = testData.getOriginAscBlockName();
			if(!blocksAlreadyHandled.contains(originAscBlockName))
			{
				AbstractBin originAscBlock = model
					.findDescendantBinFromInternalSlotString(originAscBlockName,
															 binContext);
				blockGkeys.add(originAscBlock.getAbnGkey());
				blocksAlreadyHandled.add(originAscBlockName);
			}

		}

		endHibernate();

		return blockGkeys;
	}

	/**
	 *   Scenario:
	 * - Place all carry AGVs at the QC TZ.
	 * - Run the scheduler and expect a single dispatch.
	 * - Delay WI1 and set the QC push rate to 40.
	 * - run scheduler to make sure the load is deferred.
	 * Expectation:
	 *  One work assignment is pending rejection and the other AGV is parked at the ASC TZ.
	 */
	public void notestAgvLoadDefer() throws Exception
	{
		failIfNoAutoDbOrTeamsEci();
		purgeData();

		ControlTestUtils.setAhtPoolName("AGVLOADDEFER");
		// load vessel load test data from xml
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DEFER_DATA_XML);

		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Take a new YardContext
		startHibernateAtYard1111();

		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow();

		endHibernate();

		rebuildECIDTMCache();

		startHibernateAtYard1111();

		String qcTzName = null;
		String ascTzName = null;
		for (BasicVesselLoadJobTestData moveTestData : _loadList)
		{
			/**
			 *            ASC
			 *   QC ----> AGV01->AGV02
			 *
			 */

			if(qcTzName == null || ascTzName == null)
			{
				qcTzName = moveTestData.getLocSlotQcTz();
				ascTzName = moveTestData.getOriginAscBlockTzName();
			}
			String unitId = moveTestData.getUnitId();

			// When the first entry lacks a QC TZ name the next entry is tried. Every carry CHE
			// with a resolved name is placed at that QC TZ.
			if (qcTzName != null)
			{
				LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(),
																	  LocTypeEnum.YARD,
																	  ContextHelper.getThreadYard().getYrdId(),
																	  qcTzName, null, EquipBasicLengthEnum.BASIC20);
				moveTestData.getCarryChe().setCheLastKnownLocPos(qcTzPosiion);
			}
		}

		endHibernate();

		/**
		 *   Run 1
		 *   AGV positions: all carry AGVs are at the QC TZ
		 *   Expected: a single dispatch.
		 */
        ISolveStatusEvent solveStatusEvent = null;
		try
		{
			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ",e);
		}

		assertNotNull(solveStatusEvent);

		Collection<IAhtControlAction> controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();

		// Run 1 must return exactly one action, and it must be a DISPATCH.
		assertEquals("The size of control actions returned from solve completion event is not 1", controlActions
			.size(), 1);

		List<ControlCommandType> dispatches = Arrays.asList(ControlCommandType.DISPATCH);
		for (IAhtControlAction action : controlActions)
		{
			assertTrue("The control action returned from solve completion event is not Dispatch",
				dispatches.contains(action.getControlCommandType()));
		}

		startHibernateAtYard1111();

		for (BasicVesselLoadJobTestData moveTestData : _loadList)
		{
			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();

			Calendar calendar = Calendar.getInstance();

			if (CNTR1.equals(unitId))
			{
				// make unit1 to have huge time so that agv2 will swap that job.
				calendar.add(Calendar.MINUTE, 11);
			}

			carryWi.setEstimatedMoveTime(calendar.getTime());
			// A push rate of 40 is set on each WI's point of work, reached through its work
			// queue's work shift.
			carryWi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkPushRate(40L);
		}

		endHibernate();

			solveStatusEvent = null;
		try
		{
			solveStatusEvent = runAdvancedAgvScheduler();
		}
		catch (Exception e)
		{
			// By default predispatch will happen here and then completer will give a error.
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ",e);
		}

		assertNotNull(solveStatusEvent);

		controlActions
			= ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();

		// Run 2 must return exactly two actions, each CANCEL or PARK.
		assertEquals("The size of control actions returned from solve completion event is not 2", controlActions
			.size(), 2);

		List<ControlCommandType>
			cancelsDeferalsAndParkings = Arrays.asList(ControlCommandType.CANCEL,
												 ControlCommandType.PARK);
		for (IAhtControlAction action : controlActions)
		{
			assertTrue("The control action returned from solve completion event is not Cancel or Defer or Park",
				cancelsDeferalsAndParkings.contains(action.getControlCommandType()));
		}



		// All other AGV's wa's cancelled and reposition work assignment given to one other agv.
		startHibernateAtYard1111();
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
			.addDqPredicate(
				PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
		List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);


		assertEquals("The size of work assignemnts returned from pre-dispatch is not 2",
				   workAssignments.size(), 2);

		int pendingRejectedWAsCount = 0;
		int parkWAsCount = 0;
		for(WorkAssignment workAssignment : workAssignments)
		{
			// A reposition WA whose CHE has no unladen WIs intended for another ITV counts as a
			// park. Its DI must lead into the block whose name matches ascTzName, compared
			// case-insensitively.
			if(WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum() && getControlFinder()
						.findUnladenWisIntendedForADifferentItv(workAssignment.getWorkassignmentChe()).isEmpty())
			{
				parkWAsCount++;
				DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(workAssignment);

				assertNotNull("Drive Instruction is null", di);
				AbstractBin tzBlock = di.getDiPosition().getPosBin().findAncestorBinAtLevel(2L);
				assertNotNull("Drive Instruction destination TZ is null", tzBlock);
				assertTrue("Drive Instruction destination is not " + ascTzName,
							tzBlock.getAbnName().equalsIgnoreCase(ascTzName));

			}
			else if(WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum() && ControlUtils
				.isN4InitiatedItvCancelInProgress(ControlUtils.listWisForWa(workAssignment).get(0)) )
			{
				pendingRejectedWAsCount++;
			}
		}

		// Exactly one WA of each kind is required among the two in the yard.
		assertEquals("The size of pending rejection work assignemnts is not 1",
					 pendingRejectedWAsCount, 1);

		assertEquals("The size of park work assignemnts is not 1",
					 parkWAsCount, 1);

		endHibernate();

	}

	public void testResetSchedulerPreferencesForManualCancel() throws BizViolation
	{
		//Prepare yard
		changeModelForYard1111("663881");
		purgeData();
		startHibernateAtYard1111();

		//Prepare move
		BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		loadData.reset();
        endHibernate();

		startHibernateAtYard1111();
		//Assign the AGV pool for the POW
		Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForPow(loadData);
		endHibernate();

		// just run the scheduler
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		startHibernateAtYard1111();
		//Confirm that there's a pending WorkAssignment first
		WorkAssignment pendingWa = getControlFinder().findFirstPendingWorkAssignmentForChe(loadData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull(pendingWa);

		//Confirm that there's a WorkInstructions and the decking restrictions and stowage requirements are properly set
		assertTransferTypePreferences(loadData.getCarryWi(), DeckingRestrictionEnum.TRANSFER_DIRECT, YardStowRqmntEnum.TRANSFER_DIRECT, TransferLocationEnum.ROWHIGH);
		endHibernate();

		startHibernateAtYard1111();
		//Now, act as ECI responding to a N4 AHTCancelMessage
		IAgvTaskDelegate agvTaskDelegate = (IAgvTaskDelegate) Roastery.getBean("agvTasks");
		//Process the accepted cancel for the carry work assignment
		agvTaskDelegate.processAhtCancelAccepted(loadData.getCarryWaFromWi(), "TESTING", new Date());

		endHibernate();

		startHibernateAtYard1111();
		//Now, verify that the WorkInstruction's decking preferences and stowage requirements are reset
		assertTransferTypePreferences(loadData.getCarryWi(), DeckingRestrictionEnum.NONE, YardStowRqmntEnum.EITHER, null);

		endHibernate();
	}

	/**
	 * Checks the WI's decking restriction together with its UFV's yard stowage type and preferred
	 * transfer location. A null expected location means none may be set.
	 */
	private static void assertTransferTypePreferences(WorkInstruction inWorkInstruction, DeckingRestrictionEnum inDeckingRestrictionEnum, YardStowRqmntEnum inYardStowRqmntEnum,
													  TransferLocationEnum inLocationEnum)
	{
		assertEquals("Invalid deckting restriction", inDeckingRestrictionEnum, inWorkInstruction.getWiDeckingRestrict());
		assertEquals("Invalid stow requirement", inYardStowRqmntEnum, inWorkInstruction.getWiUfv().getUfvYardStowageType());
		assertEquals("Invalid transfer location", inLocationEnum, inWorkInstruction.getWiUfv().getUfvPreferredTransferLocation());
	}

	/**
	 * Needs an open session and a non-empty _allMoveList. Every move's point of work gets its ITV
	 * pool, and the "YARD" point of work is owned by the first move's carry pool in dispatch mode
	 * A4.
	 */
	private void assignAgvPoolToPow()
	{
		ChePool agvPool = _allMoveList.get(0).getCarryChe().getChePool();
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList)
		{
			AgvTestUtils.assignItvPoolForPow(moveTestData);
		}

		PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
		ascPow.updatePointofworkOwnerPool(agvPool);
		ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
	}

	private void purgeData()
	{
		startHibernateAtYard1111();

		ControlTestUtils.purgeMovesAndHistory();

		ControlTestUtils.purgeAllAhts();

		endHibernate();
	}

	/**
	 * Builds the scheduler snapshot from the configuration script plus the model read from the
	 * database. It then hand-makes "DispatchIdleSingleDirect" actions and pre-dispatches them. It
	 * opens and closes its own sessions, so it must be called with no session open. It returns
	 * null when the configuration read throws BizViolation.
	 */
	private List<WorkAssignment> preDispatchAgvMoves()
	{
		startHibernateAtYard1111();

		 IAhtJobStepProjectionsProvider agvJobStepProjectionsProvider =
			 (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

		//Create the snapshot to use
		AhtProblemSnapshot snapshot = null;
		try
		{
			snapshot =  AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(),
				READ_CONFIGURATION_LIBRARY_NAME, READ_CONFIGURATION_LIBRARY_FILE);
			AhtSnapshotReader reader = new AhtSnapshotReader(_agvPoolGkey);
			IAhtModel modelData = reader.readModelFromDatabase();

			// The session is closed after the database read and reopened before the job step
			// planner is created and the actions are built.
			endHibernate();

			snapshot.setSnapshotTime(modelData.getSnapshotTime());
			snapshot.setMoves(modelData.getMoves());

			// Resolve each move kind against the snapshot's move kinds.
            for (IAhtMove move : snapshot.getMoves())
            {
                move.setMoveKind(snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
            }

			snapshot.setWorkers(modelData.getWorkers());
			snapshot.setZones(modelData.getZones());

            // Resolve each zone type against the snapshot's zone types.
            for (IAhtZone zone : snapshot.getZones())
            {
                ((AhtZone) zone).setZoneType((ZoneType) snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
            }

			// Start from no control actions; the pre-dispatch ones are added below.
			if (snapshot.getControlActions() != null)
			{
				snapshot.getControlActions().clear();
			}

			ControlActionJobStepModelConfigurator jobStepConfig =
				new ControlActionJobStepModelConfigurator(snapshot.getJobStepModels().getCollection());

			// Provide a test version of the agv scheduler solve completion event
			TestAgvSchedulerSolveCompletionEvent
				agvSolveCompletionEvent = new TestAgvSchedulerSolveCompletionEvent();

			startHibernateAtYard1111();

			//Create the job step planner to use
			IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean(
				"agvJobStepPlanner");

			jobStepPlanner.init(agvJobStepProjectionsProvider, snapshot);

			List<IAhtControlAction> controlActionsList = new ArrayList<IAhtControlAction>();
			IndexSet<IAhtWorker>  agvWorkers = snapshot.getWorkers();
			IndexSet<IAhtMove> agvMoves = snapshot.getMoves();

			// Move index 1 goes to AGV01, and move index 2 goes to AGV02 only when there is more
			// than one move. The check further down pairs WA i with worker index i + 1, so WAs,
			// workers and moves are expected in the same order.
			AhtControlAction agvControlAction =
				new AhtControlAction(agvWorkers.findByNameKey(AGV01), agvMoves.getByIndex(1),
					new AhtControlActionType("DispatchIdleSingleDirect"));
			agvControlAction.setJobStepModelContext(jobStepConfig.findJobStepModel(agvControlAction));
			agvControlAction.markAssigned();
			controlActionsList.add(agvControlAction);

			// The move is also queued on the worker itself, not only held by the action, before
			// the actions are handed to pre-dispatch.
			agvControlAction.getWorker().addNextAssignedMove(agvControlAction.getMove());


			if(agvMoves.size() > 1)
			{
				AhtControlAction agvControlAction2 =
					new AhtControlAction(agvWorkers.findByNameKey(AGV02), agvMoves.getByIndex(2),
						new AhtControlActionType("DispatchIdleSingleDirect"));
				agvControlAction2.setJobStepModelContext(jobStepConfig.findJobStepModel(agvControlAction2));
				agvControlAction2.markAssigned();
				controlActionsList.add(agvControlAction2);

				agvControlAction2.getWorker().addNextAssignedMove(agvControlAction2.getMove());

			}

			agvSolveCompletionEvent.setControlActions(controlActionsList);

			List<WorkAssignment> workAssignments =
				AgvTestUtils.preDispatch(agvSolveCompletionEvent);
			assertNotNull("The null workassignment list returned by predispatch", workAssignments);
			// Pre-dispatch must yield exactly one WA per move in the snapshot, and each must be
			// PENDING_DISPATCH on the CHE whose gkey matches the paired worker.
			assertTrue("The size of workassignment list returned by predispatch is !=" + agvMoves.size(),
				workAssignments.size() == agvMoves.size());
			for (int i = 0; i < workAssignments.size(); i++)
			{
				WorkAssignment workAssignment = workAssignments.get(i);
				assertTrue(
					"The status of wa is not pending dispatch[waStatus=" +
					workAssignment.getWorkassignmentStatusEnum() + "]",
					workAssignment.getWorkassignmentStatusEnum().equals(WaStatusEnum.PENDING_DISPATCH));
				IAhtWorker worker = agvWorkers.getByIndex(i + 1);
				assertTrue(
					"The che for WA[cheName=" + workAssignment.getWorkassignmentChe().getCheShortName() +
					"] is different from intended che[name=" + worker.getNameKey() + "]",
					workAssignment.getWorkassignmentChe().getCheGkey().equals(worker.getGkey()));
			}
			endHibernate();

			return workAssignments;
		}
		catch (BizViolation inBizViolation)
		{
			LOGGER.error("Eror while reading configuration", inBizViolation);
			return null;
		}
	}

	PbEnabledEciDriveDataProvider getEciDriveDataProvider()
	{
		return (PbEnabledEciDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
	}

	/**
	 * Convenience method for gaining access to the job step manager.
	 *
	 * @return - the system's {@link IJobStepManager}
	 */
	@NotNull
	public static IJobStepManager getJobStepManager()
	{
		// Looked up by bean name on each call.
		return (IJobStepManager) Roastery.getBean("jobStepManager");
	}

	/**
	 * Each list is replaced by the scenario that loads its data, and lists not loaded stay empty.
	 */
	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
	private List<BasicInterBlockJobTestData> _interList = new ArrayList<BasicInterBlockJobTestData>();

	private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

	private static final String TEST_REDISPATCH_DISCHARGE_DATA_XML = "testdata/integration/single/AgvRedispatchVesselDischargeTestData.xml";
	private static final String TEST_REDISPATCH_LOAD_DATA_XML = "testdata/integration/single/AgvRedispatchVesselLoadTestData.xml";
	private static final String TEST_REDISPATCH_INTERBLOCK_DATA_XML = "testdata/integration/single/AgvRedispatchInterBlockTestData.xml";

	private static final String TEST_LOAD_DEFER_DATA_XML = "testdata/integration/single/AgvVesselLoadDeferTestData.xml";

	private static final String READ_CONFIGURATION_LIBRARY_NAME = "AgvModelAdvancedConfigurationReader";
	private static final String READ_CONFIGURATION_LIBRARY_FILE =
		"extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";

    private static final String YARD_MODEL_CODE = "45004D";

	private static final String AGV01 = "AGV01";
	private static final String AGV02 = "AGV02";
	private static final String ASC1 = "ASC01";

	private static final String CNTR1 = "TEST0000001";
	private static final String CNTR2 = "TEST0000002";

	/**
	 * Set by each scenario from the carry CHE's pool before the drive-time cache is rebuilt.
	 */
	private Serializable _agvPoolGkey;

	private static final Logger LOGGER = Logger.getLogger(AgvRedispatchSaTestSuite.class);

}
