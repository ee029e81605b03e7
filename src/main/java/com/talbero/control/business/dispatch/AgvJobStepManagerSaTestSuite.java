/*
 * Integration tests for AGV job step projections. Each scenario builds units, work instructions
 * and work assignments in a test yard, moves an AGV through dispatch, travel or scheduler steps,
 * then reads back the JobStepProjection rows of the work assignment and checks that the expected
 * job step states have both a start and an end time. Every unit of work runs between a
 * startHibernate call and endHibernate, so entities cross sessions as primary keys and are re-read
 * with hydrate or findAllProjections. Further tests check which drive time manager the resolved
 * job step context uses for a given AGV pool, and whether the AGV scheduler answers with a Keep
 * action for a move already under way. Shared state is _userContext, built in setUp, plus _ufv and
 * _wiGkey, which createData writes and getDschWi reads.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.api.IJobStepContextProvider;
import com.talbero.control.business.dtm.DriveTimeManager;
import com.talbero.control.business.dtm.EciDriveTimeManager;
import com.talbero.control.business.jsm.AhtJobStepProjectionsProvider;
import com.talbero.control.business.taskhandlers.aht.IAhtTaskDelegate;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.eventbus.processors.JobStepProjectionsProcessor;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardTestScope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Most tests begin by purging moves or the unit they use and then rebuild their own data, so rows
 * left behind by an earlier test are cleared before the same names are reused.
 */
public class AgvJobStepManagerSaTestSuite extends BaseControlTestCase {
	/**
	 * XML sources for InterBlockTestDataProvider; records in them are picked by id, such as "101"
	 * in the first file and "5101" in the second.
	 */
	private static final String INTER_BLOCK_MOVE_TEST_DATA = "testdata/jsm/InterBlockMoveWithBlockedAgvTestData.xml";
	private static final String INTER_BLOCK_MOVE_TEST_DATA_EXT = "testdata/jsm/InterBlockMoveWithBlockedAgvTestDataEXT.xml";
	/**
	 * Name of the YARD-type work queue that the position-based createTestWorkAssignmentForAgv
	 * finds or creates for its work instructions.
	 */
	private static final String TEST_WORK_QUEUE = "AGV_WQ";
	/**
	 * Quay crane CHE passed to ControlTestUtils.initQcChe with LOC_SLOT_QC_TZ; createData then
	 * resolves the point of work through this CHE's id.
	 */
	public static final String PUT_CHE_NAME = "QC31";
	public static final String LOC_SLOT_QC_TZ = "QC31TP";
	/**
	 * Slot where getDefaultAgvChe parks each AGV it prepares, stored both as the last position
	 * string and as a yard LocPosition.
	 */
	private static final String PARKING_LOCATION = "A050WS1.1";

	/**
	 * JUnit 3 style constructor; the test name is passed to the base case unchanged.
	 */
	public AgvJobStepManagerSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	protected void setUp() throws Exception {
		// The order matters: the user context has to exist before
		// setWatersideTransferZoneMoveKindsAllowed opens a session with it, and event distribution
		// is switched off last so that tearDown can restore it.
		super.setUp();
		try {
			ControlTestUtils.loadSystemProvidedJobStepConfigurations();
			OptimizationTestUtils.loadSystemProvidedProblemSolutions();
			resetWorkflowRulesArtifacts();
			super.changeModelForYard1111("AJSM01");
			initiateUserContextForEuroMAX();
			// Turns off the push rate time setting for the yard user context before any move is
			// planned.
			ControlTestUtils.setUseOfPushRateTime(_userContext, false);
			setWatersideTransferZoneMoveKindsAllowed();
			EventBusTestUtils.setEventDistribution(false);
		} catch (BizViolation e) {
			LOGGER.error("Error initializing test yard for EuroMAX.", e);
		}
	}

	@Override
	protected void tearDown() throws Exception {
		// Event distribution is switched back on after the base teardown, undoing the last step of
		// setUp.
		super.tearDown();
		EventBusTestUtils.setEventDistribution(true);
	}

	/**
	 * Yard-to-yard move: a 20 ft unit born at A025WS1.1 is given to AGV AGVY1 with a planned
	 * target of A026WS6.1, the AGV is sent to the ASC to load, and the projections must cover the
	 * unladen trip to the source row and the laden trip to the target row.
	 */
	public void testProjectionsForInterBlockMoveInEMAXYard() throws Exception{

	    String ascBlockIdSrc = "A1SC";
	    String wsTzIdSrc = "W1STZ";
	    String ascIdSrc = "ASC1";
	    String ascBlockIdTrgt = "A2SC";
	    String wsTzIdTrgt = "W2STZ";
	    String ascIdTrgt = "ASC1";

	    String ctrId = "AGVL00002200";

	    Serializable waGkey = null;
	    Double agvvl = 0.0;


	    startHibernateWithUser(_userContext);
	    // Removes work instructions, assignments and projections left by earlier runs so
	    // findAllProjections below sees only this test's rows.
	    purgeWiDiJspAndWa();
	    // getDefaultAgv puts AGVY1 in pool POOL00011 at the parking slot and wraps it in a worker;
	    // the cast relies on AgvModelHelper returning an AhtWorker.
	    AhtWorker agv = (AhtWorker)(getDefaultAgv("AGVY1"));
	    // Both velocity fields start at 3 and 5 and are not reassigned here, so this override
	    // runs; a negative value in either would leave the worker's own kinematic constants in
	    // place.
	    if (_agvUnladenVelocity >= 0 && _agvLadenVelocity >= 0) {
	      agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
	      agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
	    }
	    endHibernate();

	    startHibernateWithUser(_userContext);
	    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	    endHibernate();

	    startHibernateWithUser(_userContext);
	    // Purging the unit in its own committed session lets findOrCreateContainer below create it
	    // fresh under the same id.
	    ControlTestUtils.purgeUnit(ctrId);
	    endHibernate();

	    startHibernateWithUser(_userContext);
	    // The container is found or created under the TESTING source, then the thread switches to
	    // AUTOMATION so the unit, target position and work assignment that follow are made under
	    // that source.
	    Container ctr = Container.findOrCreateContainer(ctrId, "2200", DataSourceEnum.TESTING);
	    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	    UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, "A025WS1.1", null);
	    LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A026WS6.1", null, EquipBasicLengthEnum.BASIC20,true);
	    // The position-based overload creates a planned YardMove instruction in AGV_WQ and an
	    // ITV_RECEIVE assignment for AGVY1.
	    WorkAssignment wa = createTestWorkAssignmentForAgv(ufv, "AGVY1", WiMoveKindEnum.YardMove, wsAscTzPos);
	    // Only the gkey outlives this session; later sessions reach the assignment and its
	    // projections through it.
	    waGkey = wa.getPrimaryKey();
	    // Handling the AGV's travel to the ASC to load is the step expected to write the
	    // projections read below.
	    getAgvTasks().processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
	    endHibernate();

	    startHibernateWithUser(_userContext);
	    // Re-reads the committed assignment in a fresh session.
	    wa = WorkAssignment.hydrate(waGkey);
	    endHibernate();

	    startHibernateWithUser(_userContext);
	    List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
	    assertTrue("No Job step projections created", !projections.isEmpty());
	    endHibernate();

	    // validateJobStepChecklist checks presence only, so the order of this list does not
	    // matter.
	    ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
	    jobStepList.add(CheJobStepStateEnum.IDLE);
	    jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR); // For tractor move.
	    jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	    jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR); // For Laden move.
	    jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
	    validateJobStepChecklist(jobStepList, projections);
	}

	/**
	 * Checks that revising the projections after the first job step's end time
	 * never moves the start time of any job step earlier.
	 */
	public void notestReviseProjections() throws BizViolation{
	    // Identifiers for the ASC block, waterside transfer zone, ASC, AGV, carrier visit,
	    // container and vessel slot used only by this scenario.
	    String ascBlockId = "ASC01";
	    String wsTzId = "WSTZ01";
	    String ascId = "ASC1";
	    String agvId = "AGV01";
	    String cvId = "AGVL011";
	    String ctrId = "KRKW3905424";
	    String vslPos = "223458";

	    Serializable waGkey = null;
	    Serializable cheGkey = null;

	    // Switches the shared yard to a model keyed for this scenario before any data is created
	    // in it.
	    changeModelForYard1111("39054");
	    startHibernateAtYard1111();
	    ControlTestUtils.purgeUnit(ctrId);
	    ControlTestUtils.initQcChe(PUT_CHE_NAME, LOC_SLOT_QC_TZ);
	    // Purges the carrier visit named by cvId in the thread's complex so a stale visit cannot
	    // be reused.
	    ArgoTestUtil.purgeCarrierVisit(ContextHelper.getThreadComplex().getPrimaryKey(),  cvId);
	    endHibernate();

	    startHibernateAtYard1111();
	    // Creates the ASC block, its transfer zone and the ASC, keeping only the CHE gkey.
	    cheGkey = ControlTestUtils.initAscBlockAndChe(ascBlockId, wsTzId, null, ascId).getCheGkey();
	    endHibernate();

	    startHibernateAtYard1111();
	    Container ctr = Container.findOrCreateContainer(ctrId, "2200",DataSourceEnum.TESTING);
	    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	    UnitFacilityVisit ufv =  getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, "WS0411.1", null);
	    LocPosition qcLocPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "QC31", null, EquipBasicLengthEnum.BASIC20, true);
	    // A VeslLoad instruction from yard slot WS0411.1 to the QC31 position, assigned to AGV01.
	    WorkAssignment wa = createTestWorkAssignmentForAgv(ufv, agvId, WiMoveKindEnum.VeslLoad, qcLocPos);
	    waGkey = wa.getPrimaryKey();
	    endHibernate();

	    startHibernateAtYard1111();
	    wa = WorkAssignment.hydrate(waGkey);
	    // First projection pass at the current time with the WA_DISPATCH reason; its start times
	    // are the baseline for the revision check.
	    getJobStepManager().createOrUpdateJobStepProjection(wa, Calendar.getInstance().getTime(), JobStepRevisionReasonEnum.WA_DISPATCH);
	    endHibernate();

	    startHibernateAtYard1111();
	    List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
	    assertTrue("No Job step projections created", !projections.isEmpty());
	    // The first step's end time and every step's start time are captured before the session
	    // ends, indexed by their position in the returned list.
	    Date firstJobStepEndTime = projections.get(0).getEndTime();
	    Date[] startTimes = new Date[projections.size()];
	    for (int index = 0; index < projections.size(); index++) {
	        startTimes[index] = projections.get(index).getStartTime();
	    }
	    endHibernate();

	    startHibernateAtYard1111();
	    // The end of the first step is moved 10 ms later and passed as the reference time of a
	    // JOB_STEP_PROGRESSION revision; the Date object is changed in place.
	    firstJobStepEndTime.setTime(firstJobStepEndTime.getTime() + 10);
	    //Update the job step projections (revising the reverse scheduled timestamps of the first job step in this case):
	    wa = WorkAssignment.hydrate(waGkey);
	    getJobStepManager().createOrUpdateJobStepProjection(wa, firstJobStepEndTime, JobStepRevisionReasonEnum.JOB_STEP_PROGRESSION);
	    endHibernate();

	    startHibernateAtYard1111();
	    projections = JobStepProjection.findAllProjections(waGkey);
	    assertTrue("No Job step projections created", !projections.isEmpty());

	    // Pairs steps by list index, which assumes both reads return the same steps in the same
	    // order; for example a baseline start of 12:00:00.000 revised to 12:00:00.010 passes,
	    // while 11:59:59.990 fails.
	    for (int index = 0; index < projections.size(); index++) {
	        Date revisedStartTime = projections.get(index).getStartTime();
	        assertTrue( "Job step projection start time is NOT updated for step " + projections.get(index).getJobStep(),
	        		revisedStartTime.equals(startTimes[index]) || revisedStartTime.after(startTimes[index]));
	    }
	    endHibernate();
	}

	/**
	 * Vessel load with a vessel bin model: the unit sits in the yard, AGVL1 is sent to the ASC to
	 * collect it, and the projections must reach the steps at the ship.
	 */
	public void testProjectionsForVesselLoad() throws BizViolation {

	      startHibernateWithUser(_userContext);
	      try {
	    	purgeWiDiJspAndWa();
	        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	      } finally {endHibernate();}

	      startHibernateWithUser(_userContext);
	      try {
	        // createData plans a load of UNIT_ID from YARD_POS to VSL_POS and sets _ufv and
	        // _wiGkey, which getDschWi reads below.
	        createData("LOAD", true);
	      } finally {endHibernate();}

	      String agvName = null;
	      String bin1Name = VSL_POS;
	      startHibernateWithUser(_userContext);
	      try {
	          WorkQueue wq = getDschWi().getWiWorkQueue();
	          assertNotNull("WorkQueue associated with WI: " + getDschWi() + " is null.", wq);
	          // The bay's berth location depends on the berthing location and work queue LCG set
	          // by createLocationsAndBollards; a bollard must be found near it.
	          long wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(wq);
	          BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, getDschWi().getWiWorkQueue().getWqYard());
	          assertNotNull(closestBollard);

	          AhtWorker agv = (AhtWorker)(getDefaultAgv("AGVL1"));
	          if (_agvUnladenVelocity >= 0 && _agvLadenVelocity >= 0) {
	            agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
	            agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
	          }
	          agvName = agv.getNameKey();

	          // The bin lookups act as preconditions: the test stops here if the instruction's
	          // from-position or slot A026WS6 has no bin in its model.
	          AbstractBin bin1 = null;
	          WorkInstruction dschWI = getDschWi();
	          bin1 = dschWI.getWiFromPosition().getPosBin();
	          assertNotNull("No bin found for location: " + bin1Name + ". Does the vessel have a bin model?", bin1);

	          WorkQueue dschWQ = dschWI.getWiWorkQueue();
	          PointOfWork pow1 = dschWQ.getWqPowViaWorkShift();
	          assertNotNull(pow1);
	          AbstractBin bin2 = null;
	          String bin2Name = "A026WS6";
	          Yard yard = ContextHelper.getThreadDefaultYard();
	          YardBinModel yardBinModel = null;
	          // With no default yard the yard bin check is skipped rather than failed.
	          if (yard != null) {
	            yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
	            bin2 = yardBinModel.findDescendantBinFromInternalSlotString(bin2Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
	            assertNotNull("No bin found for location: " + bin2Name + ". Does the location represent a valid bin in the YardBinModel?", bin2);
	          }
	      } finally {
	          endHibernate();
	      }

	      // agvName is set only if the session block above finished, so it stays null when that
	      // block threw.
	      assertNotNull("The agv could not be configured (name is null)", agvName);

	      Serializable waGkey = null;
	      startHibernateWithUser(_userContext);
	      try {
	          // Container, vessel visit CV_ID and the vessel position at bin1Name are found or
	          // created before the assignment is built.
	          Container ctr = Container.findOrCreateContainer(UNIT_ID, "2200", DataSourceEnum.TESTING);
	          ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	          CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
	          LocPosition.createVesselPosition(cv, bin1Name, "");
	          // The instruction-based overload reuses the planned instruction from createData and
	          // links the new assignment back to it.
	          WorkAssignment wa = createTestWorkAssignmentForAgv(_ufv, agvName, getDschWi());
	          // As in the yard move test, processing travel to the ASC is what writes the
	          // projections.
	          getAgvTasks().processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
	          waGkey = wa.getPrimaryKey();
	      } finally {
	          endHibernate();
	      }

	      assertNotNull("The work assignment gkey should not be null.", waGkey);

	      List<JobStepProjection> projections = null;
	      startHibernateWithUser(_userContext);
	      try {
	         projections = JobStepProjection.findAllProjections(waGkey);
	         assertTrue("No Job step projections created", !projections.isEmpty());
	      } finally {
	          endHibernate();
	      }

	      // Repeats the in-session checks outside the session, so a null list is reported by its
	      // own message.
	      assertNotNull("No job step projections were created (list is null)", projections);
	      assertFalse("No job step projections were created (list is empty)", projections.isEmpty());

	      // Laden steps end at the ship because the load instruction targets VSL_POS.
	      ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
	      jobStepList.add(CheJobStepStateEnum.IDLE);
	      jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR); // For tractor move.
	      jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
	      jobStepList.add(CheJobStepStateEnum.TOSHIPTODROPCNTR); // For Laden move.
	      jobStepList.add(CheJobStepStateEnum.ATSHIPTODROPCNTR);
	      validateJobStepChecklist(jobStepList, projections);
	}

	/**
	 * Vessel discharge with a vessel bin model: the unit is on the vessel, AGVD1 goes to the quay
	 * crane first, then carries the unit to a yard row.
	 */
	public void testProjectionsForVesselDischarge() throws BizViolation {

	  startHibernateWithUser(_userContext);
	  try {
		purgeWiDiJspAndWa();
	    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	  } finally {endHibernate();}

	  startHibernateWithUser(_userContext);
	  try {
	    // The DISCHARGE branch of createData creates the unit on the vessel and plans it to
	    // YARD_POS.
	    createData("DISCHARGE", true);
	  } finally {endHibernate();}

	  String agvName = null;
	  startHibernateWithUser(_userContext);
	  try {
	      WorkQueue wq = getDschWi().getWiWorkQueue();
	      assertNotNull("WorkQueue associated with WI: " + getDschWi() + " is null.", wq);
	      long wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(wq);
	      BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, getDschWi().getWiWorkQueue().getWqYard());
	      assertNotNull(closestBollard);

	      AhtWorker agv = (AhtWorker)(getDefaultAgv("AGVD1"));
	      if (_agvUnladenVelocity >= 0 && _agvLadenVelocity >= 0) {
	         agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
	         agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
	      }
	      agvName = agv.getNameKey();
	  } finally {
	      endHibernate();
	  }

	  assertNotNull("The AGV Worker could not be created or found [id=AGVD1]", agvName);

	  Serializable waGkey = null;
	  startHibernateWithUser(_userContext);
	  try {

	      String bin1Name = VSL_POS;
	      WorkInstruction dschWI = getDschWi();
	      WorkQueue dschWQ = dschWI.getWiWorkQueue();
	      PointOfWork pow1 = dschWQ.getWqPowViaWorkShift();
	      assertNotNull(pow1);

	      AbstractBin bin2 = null;
	      String bin2Name = "A026WS6";
	      Yard yard = ContextHelper.getThreadDefaultYard();
	      YardBinModel yardBinModel = null;
	      if (yard != null) {
	        yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
	        bin2 = yardBinModel.findDescendantBinFromInternalSlotString(bin2Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
	        assertNotNull("No bin found for location: " + bin2Name + ". Does the location represent a valid bin in the YardBinModel?", bin2);
	      }

	      Container ctr = Container.findOrCreateContainer(UNIT_ID, "2200", DataSourceEnum.TESTING);
	      ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	      CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
	      LocPosition.createVesselPosition(cv, bin1Name, "");
	      WorkAssignment wa = createTestWorkAssignmentForAgv(_ufv, agvName, dschWI);
	      // The AGV is sent to the quay crane to be loaded, so the expected steps begin at the
	      // ship and end at a row.
	      getAgvTasks().processAhtTravelToQcToLoad(wa, ArgoUtils.timeNow());
	      waGkey = wa.getPrimaryKey();
	  } finally {
	      endHibernate();
	  }

	  assertNotNull("The work assignment gkey should not be null", waGkey);

	  List<JobStepProjection> projections = null;
	  startHibernateWithUser(_userContext);
	  try {
	     projections = JobStepProjection.findAllProjections(waGkey);
	  } finally {
	     endHibernate();
	  }

	  assertNotNull("No Job step projections created (list is null)", projections);
	  assertTrue("No Job step projections created (list is empty)", !projections.isEmpty());

	  ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
	  jobStepList.add(CheJobStepStateEnum.IDLE);
	  jobStepList.add(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR); // For tractor move.
	  jobStepList.add(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
	  jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR); // For Laden move.
	  jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
	  validateJobStepChecklist(jobStepList, projections);
	}

	/**
	 * Vessel load as in testProjectionsForVesselLoad, but createData is told not to keep a bin
	 * model on the vessel class.
	 */
	public void testProjectionsForVesselLoadWithoutVesselBinModel() throws BizViolation {


		startHibernateWithUser(_userContext);
		purgeWiDiJspAndWa();
		endHibernate();

		// Called outside a session because createData opens and closes its own.
		createData("LOAD", false);

		startHibernateWithUser(_userContext);

		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		Yard yard = ContextHelper.getThreadDefaultYard();

		WorkQueue wq = getDschWi().getWiWorkQueue();
		assertNotNull("WorkQueue associated with WI: " + getDschWi() + " is null.", wq);
		long wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(wq);
		BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, getDschWi().getWiWorkQueue().getWqYard());
		assertNotNull(closestBollard);

		AhtWorker agv = (AhtWorker)(getDefaultAgv("AGVL1"));
		if (_agvUnladenVelocity >= 0 && _agvLadenVelocity >= 0) {
			agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
			agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
		}

		AbstractBin bin1 = null;
		String bin1Name = VSL_POS;
		WorkInstruction dschWI = getDschWi();
		bin1 = dschWI.getWiFromPosition().getPosBin();
		assertNotNull("No bin found for location: " + bin1Name + ". Does the vessel have a bin model?", bin1);

		WorkQueue dschWQ = dschWI.getWiWorkQueue();
		PointOfWork pow1 = dschWQ.getWqPowViaWorkShift();
		assertNotNull(pow1);
		AbstractBin bin2 = null;
		String bin2Name = "A026WS6";
		yard = ContextHelper.getThreadDefaultYard();
		YardBinModel yardBinModel = null;
		if (yard != null) {
			yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
			bin2 = yardBinModel.findDescendantBinFromInternalSlotString(bin2Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
			assertNotNull("No bin found for location: " + bin2Name + ". Does the location represent a valid bin in the YardBinModel?", bin2);
		}

		endHibernate();

		startHibernateWithUser(_userContext);
		Container ctr = Container.findOrCreateContainer(UNIT_ID, "2200", DataSourceEnum.TESTING);
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
		LocPosition.createVesselPosition(cv, bin1Name, "");
		// The name key is read from the worker built in the previous session and used to find the
		// same CHE again.
		WorkAssignment wa = createTestWorkAssignmentForAgv(_ufv, agv.getNameKey(), getDschWi());
		getAgvTasks().processAhtTravelToAscToLoad(wa, ArgoUtils.timeNow());
		Serializable waGkey = wa.getPrimaryKey();
		endHibernate();

		startHibernateWithUser(_userContext);
		wa = WorkAssignment.hydrate(waGkey);
		endHibernate();

		startHibernateWithUser(_userContext);
		List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
		assertTrue("No Job step projections created", !projections.isEmpty());
		endHibernate();

		ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
		jobStepList.add(CheJobStepStateEnum.IDLE);
		jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR); // For tractor move.
		jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.TOSHIPTODROPCNTR); // For Laden move.
		jobStepList.add(CheJobStepStateEnum.ATSHIPTODROPCNTR);
		validateJobStepChecklist(jobStepList, projections);
	}

	/**
	 * Vessel discharge as in testProjectionsForVesselDischarge, with the vessel class bin model
	 * removed by createData.
	 */
	public void testProjectionsForVesselDischargeVesselWithoutBinModel() throws BizViolation {
	    startHibernateWithUser(_userContext);
	    try {
	    	purgeWiDiJspAndWa();
	    	ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	    } finally {endHibernate();}

	    startHibernateWithUser(_userContext);
	    try {
	      createData("DISCHARGE", false);
	    } finally {endHibernate();}

	    Serializable waGkey = null;

	    startHibernateWithUser(_userContext);
	    try {
	        WorkQueue wq = getDschWi().getWiWorkQueue();
	        assertNotNull("WorkQueue associated with WI: " + getDschWi() + " is null.", wq);
	        long wqBayBerthLocCm = getControlManager().findWQBayBerthLocationCm(wq);
	        BerthMarker closestBollard = BerthMarker.findClosestBollard(wqBayBerthLocCm, getDschWi().getWiWorkQueue().getWqYard());
	        assertNotNull(closestBollard);

	        AhtWorker agv = (AhtWorker)(getDefaultAgv("AGVD1"));
	        if (_agvUnladenVelocity >= 0 && _agvLadenVelocity >= 0) {
	          agv.getKinematicConstants().setUnladenAverageVelocity(_agvUnladenVelocity);
	          agv.getKinematicConstants().setLadenAverageVelocity(_agvLadenVelocity);
	        }

	        // Unlike the load variant, the vessel-side bin is not looked up here, since the vessel
	        // class carries no bin model.
	        String bin1Name = VSL_POS;
	        WorkInstruction dschWI = getDschWi();
	        WorkQueue dschWQ = dschWI.getWiWorkQueue();
	        PointOfWork pow1 = dschWQ.getWqPowViaWorkShift();
	        assertNotNull(pow1);

	        AbstractBin bin2 = null;
	        String bin2Name = "A026WS6";
	        Yard yard = ContextHelper.getThreadDefaultYard();
	        YardBinModel yardBinModel = null;
	        if (yard != null) {
	          yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
	          bin2 = yardBinModel.findDescendantBinFromInternalSlotString(bin2Name, BinContext.findBinContext("STOWAGE_CONTAINERS"));
	          assertNotNull("No bin found for location: " + bin2Name + ". Does the location represent a valid bin in the YardBinModel?", bin2);
	        }

	        Container ctr = Container.findOrCreateContainer(UNIT_ID, "2200", DataSourceEnum.TESTING);
	        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
	        CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(ContextHelper.getThreadFacility(), CV_ID);
	        LocPosition.createVesselPosition(cv, bin1Name, "");
	        WorkAssignment wa = createTestWorkAssignmentForAgv(_ufv, agv.getNameKey(), dschWI);
	        // Discharge again starts at the quay crane, so travel to the QC is processed.
	        getAgvTasks().processAhtTravelToQcToLoad(wa, ArgoUtils.timeNow());
	        waGkey = wa.getPrimaryKey();
	    } finally {
	        endHibernate();
	    }

	    assertNotNull("The WA gkey was not set - errors occurred before this assert", waGkey);

	    List<JobStepProjection> projections = null;
	    startHibernateWithUser(_userContext);
	    try {
	       projections = JobStepProjection.findAllProjections(waGkey);
	    } finally {
	       endHibernate();
	    }

	    // Projections are read in a separate session after the assignment is committed.
	    assertNotNull("No Job Step Prjoections created (list is null", projections);
	    assertTrue("No Job step projections created (list is empty", !projections.isEmpty());

	    ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
	    jobStepList.add(CheJobStepStateEnum.IDLE);
	    jobStepList.add(CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR); // For tractor move.
	    jobStepList.add(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
	    jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR); // For Laden move.
	    jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
	    validateJobStepChecklist(jobStepList, projections);
	}

	/**
	 * Two inter-block moves share one AGV: the first is scheduled and dispatched, the second is
	 * then pulled forward, and a second scheduler run must answer with Keep for the first move's
	 * unit.
	 */
	public void testJobStepProgressionForBusyAgv() throws BizViolation, InterruptedException {

	    // Resets workflow rule artifacts again because the model change below starts from a
	    // different yard than setUp left.
	    resetWorkflowRulesArtifacts();

	    changeModelForYard1111("478351");
	    startHibernateAtYard1111();
	    ControlTestUtils.purgeMovesAndHistory();
	    ControlTestUtils.purgeAllAgvs();
	    endHibernate();

	    startHibernateAtYard1111();
	    BasicInterBlockJobTestData data101 = new InterBlockTestDataProvider().getTestData(INTER_BLOCK_MOVE_TEST_DATA, "101");
	    BasicInterBlockJobTestData data102 = new InterBlockTestDataProvider().getTestData(INTER_BLOCK_MOVE_TEST_DATA, "102");
	    data101.reset(false);
	    Serializable agvPoolGKey = data101.getCarryChe().getChePool().getPrimaryKey();
	    // data102 reuses data101's fetch, carry and put CHE gkeys, so both moves compete for the
	    // same AGV.
	    data102.initUnits(data101.getFetchCheGkey(), data101.getCarryCheGkey(), data101.getPutCheGkey());
	    List<BasicInterBlockJobTestData> dataList = Arrays.asList(data101, data102);
	    // Writes pending rows to the database before the yard layout step runs in this session.
	    _hibernateApi.flush();
	    ControlTestUtils.layoutYard();

	    // data101 is due one minute ago and data102 sixty minutes ahead, so data101 is the earlier
	    // move.
	    data101.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -1));
	    data102.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 60));

	    endHibernate();

	    // Taken before scheduling: every projection of a scheduled move must end after this time,
	    // and the null cutoff means none is skipped.
	    Date referenceTime = new Date();
	    ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
	    validateProjections(dataList, referenceTime, null);

	    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

	    startHibernateAtYard1111();
	    // Finds the AGV's active ITV_RECEIVE assignment and marks the AGV as arrived at the ASC
	    // for that move.
	    WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(data101.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
	    data101.arriveAgvAtAscToLoad(wa);
	    // data102 is moved to one minute from now so the second scheduler run sees a rival move
	    // for the busy AGV.
	    data102.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 1));
	    endHibernate();

	    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
	    // The completion event is cast to the AGV scheduler type to reach its control actions.
	    Collection controlActions = ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
	    // Passes when a Keep action exists for data101's unit, meaning the AGV is left on its
	    // current move.
	    assertNotNull("AGV scheduler did not return KEEP type control action",
	    		AgvTestUtils.findControlActionForMove(controlActions, data101.getUnitId(), Collections.singletonList("Keep")));
	}

	/**
	 * Rail load over two assignments: an unladen one from dispatch through pickup at the ASC, then
	 * a laden one once an RGC instruction follows the carry instruction.
	 */
	public void testJspForRailLoad() throws BizViolation{
	    changeModelForYard1111("479831");

	    // The unladen assignment is expected to project all the way to the rail drop, while the
	    // laden one covers only the rail drop steps.
	    List<CheJobStepStateEnum> unladenWaJobSteps = Arrays.asList(CheJobStepStateEnum.IDLE,
		    CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
		    CheJobStepStateEnum.TORAILTODROPCNTR, CheJobStepStateEnum.ATRAILTODROPCNTR);
	    List<CheJobStepStateEnum> ladenWaJobSteps = Arrays.asList(CheJobStepStateEnum.TORAILTODROPCNTR,
		    CheJobStepStateEnum.ATRAILTODROPCNTR);
	    BasicRailLoadJobTestData railLoadData = BasicRailLoadJobTestData.getDefaultData();

	    startHibernateAtYard1111();
	    railLoadData.reset();
	    ControlRailTestUtils.layoutRailYard(false);
	    endHibernate();

	    startHibernateAtYard1111();
	    // Dispatches the carry instruction, then runs travel, arrival and the ASC putting the
	    // container on the AGV in one session.
	    WorkAssignment unladenWa = railLoadData.dispatchCarryWi();
	    Serializable unladenWaGKey = unladenWa.getPrimaryKey();
	    getAgvTasks().processAhtTravelToAscToLoad(unladenWa, ArgoUtils.timeNow());
	    railLoadData.arriveAgvAtAscToLoad(unladenWa);
	    railLoadData.completeAscLoadContainerOnAgv(unladenWa);
	    endHibernate();

	    startHibernateAtYard1111();
	    validateJobStepChecklist(unladenWaJobSteps, JobStepProjection.findAllProjections(unladenWaGKey));
	    endHibernate();

	    Serializable rgcWiGkey = null;
	    startHibernateAtYard1111();
	    try{
	    // An RGC RailLoad instruction is planned at the track plan transfer zone slot, whatever
	    // that slot holds.
	    WorkInstruction rgcWi = ControlTestUtils.createWorkInstructionRegardlessOfSlot(
		    railLoadData.getUyv(),
		    railLoadData.getCarryWi().getWiWorkQueue(),
		    WiMoveKindEnum.RailLoad,
		    WiMoveStageEnum.PLANNED,
		    railLoadData.getTrackPlanTzSlot());
	    rgcWiGkey = rgcWi.getWiGkey();
	    // The new move number is taken right after the carry instruction's, and marking it
	    // definite fixes that sequence; the assertion below checks the order.
	    Double nextMoveNumber = railLoadData.getCarryWi().calculateNewWiMoveNumberNext();
	    rgcWi.updateWiMoveNumber(nextMoveNumber);
	    rgcWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, Boolean.TRUE);
	    assertTrue("The rgc wi should be planned next to the original wi",
		    rgcWi.getWiMoveNumber() > railLoadData.getCarryWi().getWiMoveNumber());}finally{
	    endHibernate();}

	    startHibernateAtYard1111();
	    // Dispatches the laden AGV for the carry assignment taken from the instruction; the
	    // assignment returned is where the laden projections are read.
	    WorkAssignment ladenWa = getControlDispatcher().dispatchItvIfLaden(railLoadData.getCarryWaFromWi(), true);
	    Serializable ladenWaGKey = ladenWa.getPrimaryKey();
	    endHibernate();

	    startHibernateAtYard1111();
	    validateJobStepChecklist(ladenWaJobSteps, JobStepProjection.findAllProjections(ladenWaGKey));
	    endHibernate();
	}

	/**
	 * Rail discharge over two assignments: the RGC instruction is planned before the carry
	 * instruction, the AGV collects at the rail, and the laden assignment goes to a row.
	 */
	public void testJspForRailDischarge() throws BizViolation {
	    changeModelForYard1111("479832");

	    List<CheJobStepStateEnum> unladenWaJobSteps = Arrays.asList(CheJobStepStateEnum.IDLE,
		    CheJobStepStateEnum.TORAILTOCOLLECTCNTR, CheJobStepStateEnum.ATRAILTOCOLLECTCNTR,
		    CheJobStepStateEnum.TOROWTODROPCNTR, CheJobStepStateEnum.ATROWTODROPCNTR);
	    List<CheJobStepStateEnum> ladenWaJobSteps = Arrays.asList(CheJobStepStateEnum.TOROWTODROPCNTR,
		    CheJobStepStateEnum.ATROWTODROPCNTR);
	    BasicRailDschJobTestData railDischData = BasicRailDschJobTestData.getDefaultData();

	    startHibernateAtYard1111();
	    railDischData.reset();
	    ControlRailTestUtils.layoutRailYard(false);
	    endHibernate();

	    Long rgcWiGkey = null;
	    startHibernateAtYard1111();try {
	    WorkInstruction rgcWi = ControlTestUtils.createWorkInstructionRegardlessOfSlot(
		    railDischData.getUyv(),
		    railDischData.getCarryWi().getWiWorkQueue(),
		    WiMoveKindEnum.RailDisch,
		    WiMoveStageEnum.PLANNED,
		    railDischData.getTrackPlanTzSlot());
	    rgcWiGkey = rgcWi.getWiGkey();
	    // Opposite of rail load: the RGC move number is placed just before the carry
	    // instruction's, so the container reaches the AGV before it is carried.
	    Double previousMoveNumber = railDischData.getCarryWi().calculateNewWiMoveNumberPrev();
	    rgcWi.updateWiMoveNumber(previousMoveNumber);
	    rgcWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, Boolean.TRUE);
	    assertTrue("The rgc wi should be planned before the original wi",
		    rgcWi.getWiMoveNumber() < railDischData.getCarryWi().getWiMoveNumber()); } finally {endHibernate();}

	    startHibernateAtYard1111();
	    Serializable unladenWaGKey;
	    try {
		WorkAssignment unladenWa = railDischData.dispatchCarryWi();
		// The unladen AGV travels to the RGC, the RGC fetch is started and lifts the container
		// from the rail onto the AGV.
		getAgvTasks().processAhtTravelToRgcToLoad(unladenWa, ArgoUtils.timeNow());
		unladenWaGKey = unladenWa.getPrimaryKey();
		WorkAssignment fetchWa = railDischData.initiateRgcMove();
		railDischData.completeRgcMoveCtrFromRailToAgv(fetchWa);
		// Advances the fetch assignment's instruction from CARRY_UNDERWAY to COMPLETE so the fetch
		// counts as finished.
		getControlManager().advanceWiMoveStageForWa(fetchWa, WiMoveStageEnum.CARRY_UNDERWAY, WiMoveStageEnum.COMPLETE);
	    } finally {
		endHibernate();
	    }

	    startHibernateAtYard1111();
	    try {
		UnitFacilityVisit ufv = railDischData.getUfv();
		// Places the unit at the track plan transfer zone slot as a 40 ft position, tied to where
		// the RGC put it.
		LocPosition railTp = LocPosition.createYardPosition(
			ContextHelper.getThreadYard(),
			railDischData.getTrackPlanTzSlot(),
			"",
			EquipBasicLengthEnum.BASIC40,
			true);
		ufv.correctPosition(railTp, false);
	    } finally {
		endHibernate();
	    }

	    startHibernateAtYard1111();
	    validateJobStepChecklist(unladenWaJobSteps, JobStepProjection.findAllProjections(unladenWaGKey));
	    endHibernate();

	    startHibernateAtYard1111();
	    // The AGV is marked loaded at the RGC before the laden dispatch, which the laden
	    // assignment depends on.
	    railDischData.processAgvLoadedAtRgc();
	    WorkAssignment ladenWa = getControlDispatcher().dispatchItvIfLaden(railDischData.getCarryWaFromWi(), true);
	    Serializable ladenWaGKey = ladenWa.getPrimaryKey();
	    endHibernate();

	    startHibernateAtYard1111();
	    validateJobStepChecklist(ladenWaJobSteps, JobStepProjection.findAllProjections(ladenWaGKey));
	    endHibernate();
	}

	/**
	 * Advanced pool: after the advanced scheduler assigns the move, the job step context resolved
	 * for the AGV assignment must use EciDriveTimeManager.
	 */
	public void testJsmShouldUseEciDtm() throws BizViolation{

	    changeModelForYard1111("597011");

	    startHibernateAtYard1111();

	    // Keeps the provider in a field; the data set comes from one inter-block record in
	    // TEST_DATA_XML's file.
	    _testDataProvider = new InterBlockTestDataProvider();
	    List<BasicInterBlockJobTestData> testDataList = _testDataProvider.setUpDataFromXml("testdata/OneInterBlockTestData.xml");

	    BasicInterBlockJobTestData interBlockJobTestData = testDataList.get(0);

	    ChePool basicPool = interBlockJobTestData.getCarryChe().getChePool();
	    // The carry CHE's pool is renamed ADV_AGV, and the point of work is given that pool as
	    // owner.
	    basicPool.setPoolName("ADV_AGV");
	    Serializable agvPoolGKey = basicPool.getPrimaryKey();


	    PointOfWork pow = interBlockJobTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
	    pow.setPointofworkOwnerPool(interBlockJobTestData.getCarryChe().getChePool());

	    // When an ADVANCED AGV scheduler solution exists, its filter predicate is limited to this
	    // pool; otherwise the scheduler runs without that predicate.
	    Serializable solutionGKey = ControlTestUtils.findAgvSchedulerProblemSolutionGkey(ContextHelper.getThreadUserContext(), "ADVANCED");
	    if (solutionGKey != null) {
	      ControlTestUtils.setupPredicateForAgvSchedulerProblemSolution(solutionGKey, basicPool.getPrimaryKey());
	    }

	    endHibernate();

	    // The scheduler runs outside a session with the admin user context for the yard.
	    ControlTestUtils.runAdvancedAgvScheduler(getAdminUserContextAtYrd1111(), agvPoolGKey);

	    startHibernateAtYard1111();

	    assertNotNull("Agv scheduler did not scheduled the move.", interBlockJobTestData.getCarryWi().getWiItvWorkAssignment());

	    // Resolves the job step model for the carry instruction's ITV assignment with the
	    // RESCHEDULING reason, then checks the drive time manager of its projections provider.
	    IJobStepContextProvider contextProvider = (IJobStepContextProvider)Roastery.getBean("jobStepContextProvider");

	    JobStepContext jsc = contextProvider.resolveJobStepModel(interBlockJobTestData.getCarryWi().getWiItvWorkAssignment(),
	    		JobStepRevisionReasonEnum.RESCHEDULING);

	    AhtJobStepProjectionsProvider projectionsProvider = (AhtJobStepProjectionsProvider)jsc.getJobStepProjectionsProvider();

	    assertTrue("Job step manager uses wrong Drive time manager", projectionsProvider.getDriveTimeManager() instanceof EciDriveTimeManager);

	    // Clears the predicate set above in this session so later use of the ADVANCED solution is
	    // not limited to this pool.
	    if (solutionGKey != null) {
	      ProblemSolution ps = (ProblemSolution) HibernateApi.getInstance().get(ProblemSolution.class, solutionGKey);
	      ps.updateFilterPredicate(null);
	    }

	    endHibernate();
	}

	/**
	 * Basic pool: the same check as the advanced case, but with a pool named BASIC_AGV, the basic
	 * scheduler, and DriveTimeManager as the expected type.
	 */
	public void testJsmShouldUseDefaultDtm() throws BizViolation{

	    changeModelForYard1111("597012");

	    startHibernateAtYard1111();

	    List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().setUpDataFromXml("testdata/OneInterBlockTestData.xml");

	    BasicInterBlockJobTestData interBlockJobTestData = testDataList.get(0);

	    ChePool basicPool = interBlockJobTestData.getCarryChe().getChePool();
	    basicPool.setPoolName("BASIC_AGV");
	    Serializable agvPoolGKey = basicPool.getPrimaryKey();

	    PointOfWork pow = interBlockJobTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
	    pow.setPointofworkOwnerPool(interBlockJobTestData.getCarryChe().getChePool());

	    endHibernate();

	    ControlTestUtils.runBasicAgvScheduler(getAdminUserContextAtYrd1111(), agvPoolGKey);

	    startHibernateAtYard1111();

	    assertNotNull("Agv scheduler did not scheduled the move.", interBlockJobTestData.getCarryWi().getWiItvWorkAssignment());

	    IJobStepContextProvider contextProvider = (IJobStepContextProvider)Roastery.getBean("jobStepContextProvider");
	    JobStepContext jsc = contextProvider.resolveJobStepModel(interBlockJobTestData.getCarryWi().getWiItvWorkAssignment(),
	    		JobStepRevisionReasonEnum.RESCHEDULING);

	    AhtJobStepProjectionsProvider projectionsProvider = (AhtJobStepProjectionsProvider)jsc.getJobStepProjectionsProvider();

	    assertTrue("Job step manager uses wrong Drive time manager", projectionsProvider.getDriveTimeManager() instanceof DriveTimeManager);

	    endHibernate();
	}

	/**
	 * Twin Keep case: one AGV finishes a vessel discharge, a twin load is pre-dispatched to it,
	 * its projections are shifted into the past, and a rerun of the advanced scheduler must return
	 * Keep for the first twin unit.
	 */
	public void fixmetestJspUpdateForTwinKeepActionOfPendingDispatchWa() throws BizViolation, InterruptedException {

	    changeModelForYard1111("702291");

	    startHibernateAtYard1111();

	    BasicVesselDschOnAgvJobTestData dischargeData = BasicVesselDschOnAgvJobTestData.getDefaultData();
	    dischargeData.reset();

	    BasicVesselTwinLoadJobTestData twinLoadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
	    twinLoadData.reset(false);

	    ControlTestUtils.layoutYardWithParallelBuffers();

	    // The discharge data takes the twin load's carry CHE, so both jobs use the same AGV.
	    dischargeData.setCarryCheGkey(twinLoadData.getCarryCheGkey());

	    AgvTestUtils.assignItvPoolForPow(dischargeData);
	    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);

	    endHibernate();

	    startHibernateAtYard1111();
	    // Discharge path in order: dispatch, travel to the QC, QC move through the platform onto
	    // the AGV, then AGV loaded at the QC.
	    WorkAssignment dischargeReceiveWa = dischargeData.dispatchCarryWi();
	    assertNotNull("Discharge move not dispatched", dischargeReceiveWa);
	    dischargeData.processAgvTravelToQcToLoad();
	    WorkAssignment fetchWa = dischargeData.initiateQcMove();
	    dischargeData.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
	    dischargeData.completeAgvLoadedAtQc(dischargeReceiveWa);

	    endHibernate();

	    startHibernateAtYard1111();
	    // The laden AGV is dispatched and brought to the ASC to unload, leaving it busy when the
	    // scheduler runs.
	    WorkAssignment dischargeDeliveryWa = getControlDispatcher().attemptLadenItvDispatch(dischargeData.getCarryChe());
	    assertNotNull("Laden Agv not dispatched", dischargeDeliveryWa);
	    dischargeData.arriveAgvAtAscToUnload();
	    endHibernate();

	    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

	    startHibernateAtYard1111();
	    assertNotNull("Twin move not pre-dispatched", twinLoadData.getCarryWi1().getWiItvWorkAssignment());
	    // Rebuilds the twin assignment's projections to start 15 minutes ago while keeping each
	    // step's length.
	    updateJsps(twinLoadData.getCarryWi1().getWiItvWorkAssignment(), ControlTestUtils.incrementByMinute(new Date(), -15));

	    endHibernate();

	    // The second run sees the pre-dispatched twin move with projections already under way and
	    // is expected to keep it.
	    ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
	    Collection controlActions = ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
	    assertNotNull("AGV scheduler did not return KEEP type control action",
	    		AgvTestUtils.findControlActionForMove(controlActions, twinLoadData.getUnit1Id(), Collections.singletonList("Keep")));
	}

	/**
	 * An AGV that has picked up its container is forced back to IDLE, and the snapshot read must
	 * record exactly one unacknowledged CHE_SCHEDULE_ERROR event on the unit's facility visit.
	 */
	public void testTransientStateForIDLEAgv() throws BizViolation, InterruptedException {

	    resetWorkflowRulesArtifacts();
	    changeModelForYard1111("94780");
	    startHibernateAtYard1111();
	    ControlTestUtils.purgeMovesAndHistory();
	    ControlTestUtils.purgeAllAgvs();
	    endHibernate();

	    startHibernateAtYard1111();
	    // Uses the EXT data file; data101 builds yard, CHEs and units itself, and data102 reuses
	    // its CHEs.
	    BasicInterBlockJobTestData data101 = new InterBlockTestDataProvider().getTestData(INTER_BLOCK_MOVE_TEST_DATA_EXT, "5101");
	    BasicInterBlockJobTestData data102 = new InterBlockTestDataProvider().getTestData(INTER_BLOCK_MOVE_TEST_DATA_EXT, "5102");
	    data101.initYardAndChes();
	    data101.initUnits();
	    Serializable agvPoolGKey = data101.getCarryChe().getChePool().getPrimaryKey();
	    data102.initUnits(data101.getFetchCheGkey(), data101.getCarryCheGkey(), data101.getPutCheGkey());
	    List<BasicInterBlockJobTestData> dataList = Arrays.asList(data101, data102);
	    _hibernateApi.flush();
	    ControlTestUtils.layoutYard();

	    // data101 is due in five minutes, data102 in sixty.
	    data101.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 5));
	    data102.getCarryWi().setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 60));
	    endHibernate();

	    ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
	    // Fixed sleeps give asynchronous event and notification handling time to finish before the
	    // next step.
	    Thread.sleep(1000);//Provide some time for Completion of event processing

	    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(),240000);
	    Thread.sleep(10000);//Wait for asynchronous notification processing

	    startHibernateAtYard1111();
	    WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(data101.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
	    //Test cannot proceed if the WA is deleted
	    if(wa != null){
	    	data101.arriveAgvAtAscToLoad(wa);
	    	data101.completeAscLoadContainerOnAgv();
	    	// The job step state is set to IDLE although the ASC has just loaded the container,
	    	// giving the snapshot read a state that does not match the move.
	    	data101.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
	    	// Reads the pool model from the database, which is expected to raise the schedule
	    	// error event checked below.
	    	AhtSnapshotReader   dbReader = new AhtSnapshotReader(agvPoolGKey);
	    	dbReader.readModelFromDatabase();
	    	endHibernate();
	    	Thread.sleep(1000);//Wait for event notifications to arrive
	    	startHibernateAtYard1111();
	    	UnitFacilityVisit ufv = data101.getCarryWi().getWiUfv();
		    // Counts only unacknowledged CHE_SCHEDULE_ERROR events tied to this unit's facility
		    // visit; exactly one is required.
		    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
		    		ufv.getEntityName(), ufv.getPrimaryKey(), EventType.resolveIEventType(EventEnum.CHE_SCHEDULE_ERROR));
		    assertFalse(events.isEmpty());
		    assertEquals("Incorrect Number of Service events recorded",1,events.size());
		    endHibernate();
	    }
	}

	/**
	 * Reads the number of events counted by the job step projections processor bean.
	 */
	protected int getEventCount() {
	    return getProcessor().getEventCount();
	  }

	  /**
	   * Sleeps for the given span, then compares the processor's event count; for example 2 with
	   * TimeUnit.SECONDS waits 2000 ms.
	   */
	  protected void assertEventCountWithSleep(int inExpectedCount, long inTime, TimeUnit inUnit) throws InterruptedException {
	    long millis = inUnit.toMillis(inTime);
	    Thread.sleep(millis);
	    int eventCount = getEventCount();
		assertEquals("unexpected event count after " + millis + " ms wait", inExpectedCount, eventCount);
	  }


	/**
	 * Looks the processor up by bean name on each call.
	 */
	protected static JobStepProjectionsProcessor getProcessor() {
		return (JobStepProjectionsProcessor) PortalApplicationContext.getBean("jobStepProjectionsProcessor");
	}

	/**
	 * Scans the completion event's control actions and returns true at the first KEEP command, or
	 * false once the list is exhausted.
	 */
	private boolean assertKeepTypeControlAction(IAgvSchedulerSolveCompletionEvent inCompletionEvent) {
	    Iterator<IAhtControlAction> itr = inCompletionEvent.getControlActions().iterator();
	    while (itr.hasNext()) {
	      if (ControlCommandType.KEEP.equals(itr.next().getControlCommandType())) {
	      return true;
	    }
	    }
	    return false;
	}

	/**
	 * Checks the projections of every move's carry assignment in one session; moves with no
	 * assignment yet are skipped.
	 */
	private void validateProjections(List<BasicInterBlockJobTestData> inDataList, Date inReferenceTime, Date inCutOffTime) {

	    startHibernateAtYard1111();
	    for (BasicInterBlockJobTestData data : inDataList) {
	      WorkAssignment wa = data.getCarryWaFromWi();
	      if (wa != null) {
	        assertJspUpdateForWa(wa, inReferenceTime, inCutOffTime);
	      }
	    }
	    endHibernate();
	}

	/**
	 * With a cutoff, projections ending before it are skipped; every other projection must end
	 * strictly after the reference time, and a null cutoff checks them all.
	 */
	private static void assertJspUpdateForWa(WorkAssignment inWorkAssignment, Date inReferenceTime, Date inCutOffTime) {
		  Iterator itr = inWorkAssignment.getWorkassignmentJobStepProjections().iterator();
	    while (itr.hasNext()) {
	      JobStepProjection jsp = (JobStepProjection) itr.next();
	      if (inCutOffTime != null && jsp.getEndTime().before(inCutOffTime)) {
	        continue;
	      }
	      assertTrue("Projection is not rescheduled", jsp.getEndTime().after(inReferenceTime));
	    }
	}

	/**
	 * Chains the projections from the reference time, keeping each duration: for steps of 2 and 3
	 * minutes starting at T, the new spans are T to T+2 and T+2 to T+5.
	 */
	private static void updateJsps(WorkAssignment inWorkAssignment, Date inReferenceTime){
	    List<JobStepProjection> jspList = JobStepProjection.findAllProjections(inWorkAssignment.getWorkassignmentGkey());
	    Date startTime = inReferenceTime;
	    for (JobStepProjection jsp : jspList) {
	      Long duration = jsp.getEndTime().getTime() - jsp.getStartTime().getTime();
	      Date newEndTime = new Date(startTime.getTime() + duration);
	      jsp.updateTimeStamps(startTime, newEndTime);
	      startTime = newEndTime;
	    }
	}

    /**
     * Rehydrates whichever instruction the last createData call planned, load or discharge, from
     * _wiGkey.
     */
    @NotNull
    private WorkInstruction getDschWi() {
        return WorkInstruction.hydrate(_wiGkey);
    }

    /**
     * With the flag set, a vessel class with a bin model is first set up for CV_ID; without it,
     * any bin model already on the found class is cleared and saved, so earlier runs cannot leave
     * one behind.
     */
    private void createVesselClass(boolean inCreateVesselBinModel) {
        VesselClass vesClass = null;
        if (inCreateVesselBinModel) {
            vesClass = ControlTestUtils.setUpVesselClassWithBinModel(CV_ID);
        }

        // The variable is reassigned here, so the later check applies to the class found under
        // CV_ID in both cases.
        vesClass = VesselClass.findOrCreateVesselClass(CV_ID, CV_ID, VesselTypeEnum.CELL);
        if (!inCreateVesselBinModel && vesClass.getVesclassBinModel() != null) {
            vesClass.setFieldValue(VesselField.VESCLASS_BIN_MODEL, null);
            _hibernateApi.saveOrUpdate(vesClass);
        }
        _hibernateApi.flush();
    }

    /**
     * Scenario "DISCHARGE" puts UNIT_ID on the vessel and plans it to YARD_POS, "LOAD" puts it in
     * the yard and plans it to VSL_POS, and any other value plans a discharge to A025WS1.1; _ufv
     * and _wiGkey are stored for later steps.
     */
    public void createData(String inScenario, boolean inCreateVesselBinModel) throws BizViolation {

          startHibernateWithUser(_userContext);
          // Every work instruction and the test unit are purged first so planning starts from an
          // empty slot.
          ControlTestUtils.purgeAllWorkInstructions();
          ControlTestUtils.purgeUnit(UNIT_ID);
          endHibernate();

          startHibernateWithUser(_userContext);
          createVesselClass(inCreateVesselBinModel);
          // The QC CHE is set up before the point of work is found by its id, which the planning
          // calls need.
          Che qcChe = ControlTestUtils.initQcChe(PUT_CHE_NAME, LOC_SLOT_QC_TZ);
          PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());

          if ("DISCHARGE".equals(inScenario)) {
              UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(UNIT_ID, "2200",CV_ID, VSL_POS);
              _ufv = uyv.getUyvUfv();
              _wiGkey = ControlTestUtils.planUnitDsch(uyv,YARD_POS, pow).getWiGkey();
          } else if ("LOAD".equals(inScenario)){
              UnitYardVisit uyv = ControlTestUtils.createUnitInYard(UNIT_ID, "2200", YARD_POS);
              _ufv = uyv.getUyvUfv();
              _wiGkey = ControlTestUtils.planUnitLoad(uyv, CV_ID, VSL_POS, pow).getWiGkey();
          } else {
              UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(UNIT_ID, "2200",CV_ID, VSL_POS);
              _ufv = uyv.getUyvUfv();
              _wiGkey = ControlTestUtils.planUnitDsch(uyv, "A025WS1.1", pow).getWiGkey();
          }

          // The planned instruction and its work queue must exist before berth data is attached to
          // the queue.
          WorkInstruction dschWI = getDschWi();
          assertNotNull(dschWI);
          WorkQueue dschWQ = dschWI.getWiWorkQueue();
          assertNotNull(dschWQ);
          endHibernate();

          startHibernateWithUser(_userContext);
          // Berth and LCG data are written in a separate session after the plan is committed.
          createLocationsAndBollards(dschWQ);
          endHibernate();

      }

    /**
     * Sets berth data only where missing: berthing at 10000 cm, vessel length 10000 cm, and a work
     * queue LCG of a quarter of the length, 10000 / 4 = 2500 cm.
     */
    public static void createLocationsAndBollards(WorkQueue inVslWq) {

        long berthLocCm = 10000;
        long shipLenCm = 10000;
        long wqLcg = shipLenCm / 4;
        String quayName = "EMAX";

        // The carrier visit comes from the work queue's location owner, so the queue must belong
        // to a vessel visit.
        CarrierVisit dschVisit = inVslWq.getOwnerFromLocation();
        assertNotNull(dschVisit);
        Yard yard = ContextHelper.getThreadYard();
        Facility facility = yard.getYrdFacility();

        // test facility, quay, and vessel visit details
        Quay quay = Quay.findOrCreateQuay(facility, quayName);
        assertNotNull(quay);
        VesselVisitDetails setupVisitDetails = VesselVisitDetails.resolveVvdFromCv(dschVisit);
        assertNotNull(setupVisitDetails);
        // Finds or creates a starboard berthing of the visit at the EMAX quay; an existing berth
        // location is kept.
        VesselVisitBerthing setupVisitBerthing = VesselVisitBerthing.findOrCreateBerthing(quay, setupVisitDetails, BerthSideTypeEnum.STARBOARD, DataSourceEnum.XPS);
        assertNotNull(setupVisitBerthing);
        if (setupVisitBerthing.getBrthgBerthLocationCm() == null) {
            setupVisitBerthing.updateBrthgBerthLocationCm(berthLocCm);
        }

        // vessel and lcg setup
        VesselClass vesselClass = setupVisitDetails.getVvdVessel().getVesVesselClass();
        assertNotNull(vesselClass);
        if (vesselClass.getVesclassLoaCm() == null) {
            vesselClass.updateVesclassLoaCm(shipLenCm);
        }

        if (inVslWq.getWqVesselLcg() == null) {
            inVslWq.updateWqVesselLcg(wqLcg);
        }

        // Flushes so the berth location, length and LCG are in the database before the next
        // session reads them.
        HibernateApi.getInstance().flush();
    }

	/**
	 * Finds or creates an ITV_RECEIVE assignment for the AGV on a planned instruction; the inUfv
	 * argument is not read.
	 */
	private WorkAssignment createTestWorkAssignmentForAgv(UnitFacilityVisit inUfv, String inCheId, WorkInstruction inWi) throws BizViolation {
	    WorkAssignment testWA = ControlTestUtils.findOrCreateWorkAssignment(getDefaultAgvChe(inCheId), inWi);
	    testWA.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
	    inWi.updateWiItvWorkAssignment(testWA); // Saving state.
		return testWA;
	}

	/**
	 * Builds a planned instruction of the given move kind to inPosition for the unit's yard visit
	 * in AGV_WQ, then an ITV_RECEIVE assignment for the AGV; unlike the other overload, the
	 * assignment is not set on the instruction.
	 */
	private WorkAssignment createTestWorkAssignmentForAgv(UnitFacilityVisit inUfv, String inCheId, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
	   WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
	   WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()), wq, inMoveKindEnum, WiMoveStageEnum.PLANNED, inPosition);
	   // The estimated move time is set to now, and the flush writes the instruction before the
	   // assignment is found or created for it.
	   wi.setEstimatedMoveTime(new Date());
	   HibernateApi.getInstance().flush();
	   WorkAssignment testWA = ControlTestUtils.findOrCreateWorkAssignment(getDefaultAgvChe(inCheId), wi);
	   testWA.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
	   return testWA;
	}

	/**
	 * Prepares the AGV CHE, then builds an AHT worker model from it.
	 */
	private IAhtWorker getDefaultAgv(String inAgvId) throws BizViolation {
		Che agvChe = getDefaultAgvChe(inAgvId);
	    return AgvModelHelper.createAgvWorker(agvChe);
	}

	/**
	 * Every AGV set up here joins pool POOL00011 and point of work POW00011, is set to WORKING,
	 * and is parked at PARKING_LOCATION.
	 */
	private Che getDefaultAgvChe(String inAgvId) throws BizViolation {
	    ChePool chePool = ControlTestUtils.findOrCreateChePool("POOL00011");
	    assertNotNull(chePool);
	    PointOfWork pow = ControlTestUtils.findOrCreatePow("POW00011", chePool);
	    assertNotNull(pow);
	    Che che = ControlTestUtils.findOrCreateChe(inAgvId, CheKindEnum.AGV, chePool, pow);
	    che.setCheStatusEnum(CheStatusEnum.WORKING);
	    che.setCheLastPosition(PARKING_LOCATION);
	    LocPosition cheLastLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(),PARKING_LOCATION, "",EquipBasicLengthEnum.BASIC20, true);
	    che.setCheLastKnownLocPos(cheLastLocation);
	    return che;
	}

    /**
     * Loads the yard model from AGV_YARD_FILE under AGV_YARD_ID, then builds a system user context
     * scoped to that yard and stores it in _userContext.
     */
    private void initiateUserContextForEuroMAX() throws BizViolation {

      YardTestScope yts = YardTestUtils.initYardTestScopeWithYardModel(AGV_YARD_ID, AGV_YARD_FILE);
      ArgoUserContextProvider contextProvider = (ArgoUserContextProvider)PortalApplicationContext.getBean("userContextProvider");
      _userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, yts.getYrdGkey(), Roastery.getBeanFactory());
    }


    /**
     * Lets every ABM_STACK bin under a transfer zone whose name matches the pattern accept vessel
     * discharge, vessel load and yard moves.
     */
    private void setWatersideTransferZoneMoveKindsAllowed() {
        startHibernateWithUser(_userContext);
        List<TransferZoneAssociation> tza = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel()));
        for (TransferZoneAssociation tz : tza) {
            AbstractBin tzBlock =  tz.getTzaTransferZoneBin();
            // The whole name must match: "A026WS6" and "A025WS" pass, while "A1SC" or "A026WS12"
            // do not.
            if (tzBlock.getAbnName().matches("A0[0-9][0-9]WS([0-9])?")) {
                List<AbstractBin> tpoints =  tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                if (tpoints != null) {
                    for (AbstractBin tpoint : tpoints) {
                        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                        mka.setMovekindallowedMoveKinds(StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[] {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove}));
                        _hibernateApi.update(mka);
                    }
                }
            }

        }
        endHibernate();
    }


    /**
     * Builds a set of the states whose projection has both start and end times, then fails once,
     * listing every expected state that is absent; extra states and order are ignored, and
     * duplicates count once.
     */
    private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList, List<JobStepProjection> inProjections) {
        HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<CheJobStepStateEnum, Boolean>();

        for (JobStepProjection projection : inProjections) {
            // A projection with only one of its two times set does not count toward its state.
            if (projection.getStartTime() != null && projection.getEndTime() != null) {
                jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
            }
        }

        ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();
        for (CheJobStepStateEnum jobStep : inJobStepList) {
            if (!jobStepChecklist.containsKey(jobStep)) {
                LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
                missingEstimates.add(jobStep);
            }
        }

        if (!missingEstimates.isEmpty()) {
            // Each missing state is logged first, so the failure message lists all of them
            // together, for example [TOSHIPTODROPCNTR, ATSHIPTODROPCNTR].
            fail("Estimates are missing for the following JobSteps: " + missingEstimates);
        }
    }

	/**
	 * Looks up the AHT task delegate bean by name on each call.
	 */
	private static IAhtTaskDelegate getAgvTasks() {
		return (IAhtTaskDelegate) Roastery.getBean("agvTasks");
	}

	/**
	 * Delegates to purgeMovesAndHistory, which covers instructions, assignments and projections in
	 * one call.
	 */
	private static void purgeWiDiJspAndWa() {
		ControlTestUtils.purgeMovesAndHistory();
	}
	/**
	 * Average AGV velocities written to the kinematic constants when both are zero or more.
	 */
	private Double _agvLadenVelocity = 3D;
	private Double _agvUnladenVelocity = 5D;
    /**
     * Yard model file and yard id loaded in initiateUserContextForEuroMAX.
     */
    private static final String AGV_YARD_FILE = new String("testdata/EuromaxYard/emax_all_blks_ig_eg_laid.nyd");
    private static final String AGV_YARD_ID = new String("STW24");
    /**
     * System user context for the loaded yard, set in setUp and used by startHibernateWithUser
     * throughout.
     */
    private UserContext _userContext;
    /**
     * Facility visit and instruction gkey of the unit planned by the last createData call.
     */
    private UnitFacilityVisit _ufv = null;
    private final String _berthFile = new String("testdata/EuromaxYard/Berths.txt");
    private Serializable _wiGkey;

    private InterBlockTestDataProvider _testDataProvider;

    private static final String AGV_VL_ID = "AGVL1";
    private static final String AGV_VD_ID = "AGVD1";
    private static final String AGV_IB_ID = "AGVY1";
    /**
     * Unit, vessel visit, vessel slot and yard slot used by createData and the vessel tests.
     */
    private static final String UNIT_ID = "JSMU0000001";
    private static final String CV_ID = "JSMX01";
    private static final String VSL_POS = "010282";
    private static final String YARD_POS = "A025WS1.1";
    private static final Long THIRTY_SEC_IN_M_SECS = 30000L;
    private static final String TEST_DATA_XML = "testdata/OneInterBlockTestData.xml";

    /**
     * Logger for setup failures and missing job step estimates.
     */
    private static Logger LOGGER = LogManager.getLogger(AgvJobStepManagerSaTestSuite.class);
}
