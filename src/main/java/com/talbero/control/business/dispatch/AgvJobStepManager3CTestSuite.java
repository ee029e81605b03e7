/*
 * Builds an automated guided vehicle (AGV) yard-move work assignment in a yard switched to the
 * "AJSM3C" model, then checks the job step projections created for it. The constructor loads job
 * step configurations, changes the yard model and builds a system user context, and every session
 * in the test opens with that context. The test runs as a chain of short Hibernate sessions: purge
 * old data, open waterside transfer zones to move kinds, set AGV velocities, create the visit,
 * unit and work instruction (WI), create the work assignment (WA), project it, then read the
 * projections back. The projections must cover five job step states with fixed durations in
 * seconds. `getDefaultAgvChe` stores `_pointOfWork`, which `createTestWorkInstructionForAgv`
 * reads, so the CHE must be fetched first.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvSchedulerDbHelper;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is a test suite for AgvJobStepManager to test '3C' related stuff.
 */
public class AgvJobStepManager3CTestSuite extends BaseControlTestCase {

	/**
	 * Constructor
	 *
	 * @param inS String name
	 */
	public AgvJobStepManager3CTestSuite(@NotNull String inS) {
		super(inS);
		// A `BizViolation` from any of the three setup steps is only logged, so the object is
		// still built and any failure shows up later in the tests.
		try {
			ControlTestUtils.loadSystemProvidedJobStepConfigurations();
			// Some of our tests rely on terminal model related details
			super.changeModelForYard1111("AJSM3C");
			// `_userContext` is assigned here, and every `startHibernateWithUser` call in the test
			// depends on it.
			initiateUserContextFor3C();
		} catch (BizViolation inBizViolation) {
			LOGGER.error("Error initializing test yard for 3C.", inBizViolation);
		}

	}

	/**
	 * Adds nothing to the base setup; all yard and context preparation is done once in the
	 * constructor.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCreateProjectionsForAgvInterBlockMoveWorkAssignmentIn3CYard() throws Exception {
		Double estimateVPM = 0.0;
		// Removes the AGV and the container left by earlier runs, so the find-or-create helpers
		// below start from fresh records.
		startHibernateWithUser(_userContext);
		ControlTestUtils.purgeChe(TEST_AGV_ID);
		InventoryTestUtils.purgeUnitsByEqId(TEST_CTR_ID);
		endHibernate();

		startHibernateWithUser(_userContext);

		// dbhelper
		AgvSchedulerDbHelper dbHelper = (AgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

		// TZ positions join (TPOINTS) have MoveKindsAllowed.
		List<TransferZoneAssociation> wsTZs = dbHelper.listAscWaterSideTransferZones();

		// Gives each waterside ASC transfer zone bin a `MoveKindAllowed` record that allows vessel
		// discharge, vessel load and yard moves. The updates are committed when this session ends.
		for (TransferZoneAssociation tpoint : wsTZs) {
			MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint.getTzaTransferZoneBin());
			mka.setMovekindallowedMoveKinds(StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove}));
			_hibernateApi.update(mka);
			LOGGER.warn("Updating TPoint: " + mka.getMovekindallowedBinName() + " with movekindsallowed: " + mka.getMovekindallowedMoveKinds());
		}
		endHibernate();

		startHibernateWithUser(_userContext);
		// Besides building the worker, this call sets the CHE to WORKING at the parking slot and
		// stores `_pointOfWork`, which the WI helper needs further down.
		AhtWorker agv = (AhtWorker) getDefaultAgv(TEST_AGV_ID);
		agv.getKinematicConstants().setUnladenAverageVelocity(6.0);
		agv.getKinematicConstants().setLadenAverageVelocity(5.0);
		endHibernate();

		startHibernateWithUser(_userContext);
		// The thread data source is switched to AUTOMATION in a session of its own before any test
		// entity is created.
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
		endHibernate();

		startHibernateWithUser(_userContext);
		createCarrierVisitWithArrivedPhase(TEST_VV_ID);
		// The container is created under the TESTING data source, and the next line switches back
		// to AUTOMATION before the unit is born.
		Container ctr = Container.findOrCreateContainer(TEST_CTR_ID, CONTAINER_EQ_TYPE, DataSourceEnum.TESTING);
		ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

		UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(),
		                                                            ctr,
		                                                            CONTAINER_LOCATION,
		                                                            null);

		// The 20-foot destination position for the yard move is the drop point the AGV drives to
		// in the expected job steps.
		LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
		                                                        DESTINATION_LOCATION,
		                                                        null,
		                                                        EquipBasicLengthEnum.BASIC20,
		                                                        true);


		// Creates a PLANNED `YardMove` WI for the unit's yard visit toward that destination.
		WorkInstruction wi = createTestWorkInstructionForAgv(ufv, TEST_AGV_ID, WiMoveKindEnum.YardMove, wsAscTzPos);
		endHibernate();

		startHibernateWithUser(_userContext);
		WorkAssignment wa = createTestWorkAssignmentForAgv(TEST_AGV_ID, wi);
		// Only the primary key is kept across sessions, and the WA is rehydrated from it in the
		// next session.
		Serializable waGkey = wa.getPrimaryKey();
		endHibernate();

		startHibernateWithUser(_userContext);
		wa = WorkAssignment.hydrate(waGkey);
		// Projects job steps for the dispatched WA, starting from the current time, with
		// `WA_DISPATCH` as the revision reason.
		getJobStepManager().createOrUpdateJobStepProjection(wa, Calendar.getInstance().getTime(), JobStepRevisionReasonEnum.WA_DISPATCH);
		endHibernate();

		startHibernateWithUser(_userContext);
		List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
		assertTrue("No Job step projections created", !projections.isEmpty());
		endHibernate();

		// These are the five states expected in the projections. The index-based reads below
		// assume the projections come back in this order.
		ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
		jobStepList.add(CheJobStepStateEnum.IDLE);
		jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
		jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
		// validate projections(jobStep list and durations)
		validateJobStepChecklist(jobStepList, projections);

		// `get(0)` to `get(4)` need at least five projections; fewer would throw
		// `IndexOutOfBoundsException` before any duration check.
		int duration0 = getProjectionDurationInSecs(projections.get(0));
		int duration1 = getProjectionDurationInSecs(projections.get(1));
		int duration2 = getProjectionDurationInSecs(projections.get(2));
		int duration3 = getProjectionDurationInSecs(projections.get(3));
		int duration4 = getProjectionDurationInSecs(projections.get(4));

		// Check the values for each jobstep duration in projections
		assertEquals(duration0, 2);
		// Durations are whole seconds, truncated by `getProjectionDurationInSecs`. For example, a
		// projection lasting 138.9 s yields 138.
		assertEquals(duration1, 138);
		assertEquals(duration2, 9);
		assertEquals(duration3, 123);
		assertEquals(duration4, 7);
	}


	/**
	 * Finds or creates a YARD work queue, points its position at the test vessel visit, and links
	 * an 8-hour shift at `_pointOfWork` starting now. It then creates the WI against the unit's
	 * visit in the thread yard. `_pointOfWork` must already be set by `getDefaultAgvChe`.
	 */
	private WorkInstruction createTestWorkInstructionForAgv(UnitFacilityVisit inUfv, String inCheId, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(TEST_WORK_QUEUE, WqTypeEnum.YARD);
		wq.updateWqPosLocType(LocTypeEnum.VESSEL);
		wq.updateWqPosLocId(TEST_VV_ID);
		// `TimeUnit.HOURS.toMillis(8)` gives a shift length of 28,800,000 ms.
		WorkShift shift = InventoryTestUtils.findOrCreateWorkShift("DEFAULT", _pointOfWork, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
		wq.updateWqFirstRelatedShift(shift);

		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()),
		                                                              wq,
		                                                              inMoveKindEnum,
		                                                              WiMoveStageEnum.PLANNED,
		                                                              inPosition);
		wi.setEstimatedMoveTime(new Date());
		return wi;
	}

	/**
	 * Finds or creates a WA for the AGV CHE and this WI. `getDefaultAgvChe` also resets the CHE
	 * status and position, and the WA purpose is set to `ITV_RECEIVE`.
	 */
	private WorkAssignment createTestWorkAssignmentForAgv(String inCheId, WorkInstruction inWorkInstruction) throws BizViolation {
		WorkAssignment testWA = ControlTestUtils.findOrCreateWorkAssignment(getDefaultAgvChe(inCheId), inWorkInstruction);
		testWA.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_RECEIVE);
		return testWA;
	}


	/**
	 * Creates the test vessel visit with two itinerary calls, then arrives it at the facility so
	 * the visit is in its arrived phase.
	 */
	private CarrierVisit createCarrierVisitWithArrivedPhase(String inCvId) {
		CarrierVisit cv = createTestVesselVisit(inCvId, TEST_LINE_OP);
		cv.getCvCvd().getCvdItinerary().addCarrierCall("HJH", "1", new String[0]);
		cv.getCvCvd().getCvdItinerary().addCarrierCall("NYC", "2", new String[0]);
		cv.arriveToFacility(null);
		return cv;
	}


	/**
	 * Wraps the prepared CHE in the AGV scheduler's worker model via `AgvModelHelper`.
	 */
	private IAhtWorker getDefaultAgv(String inAgvId) throws BizViolation {
		Che agvChe = getDefaultAgvChe(inAgvId);
		return AgvModelHelper.createAgvWorker(agvChe);
	}


	/**
	 * Finds or creates the pool, then the point of work inside it, then the AGV CHE bound to both;
	 * a missing pool or point of work fails the test. As a side effect, this overwrites
	 * `_pointOfWork`.
	 */
	private Che getDefaultAgvChe(String inAgvId) throws BizViolation {
		ChePool chePool = ControlTestUtils.findOrCreateChePool(TEST_AGV_POOL);
		assertNotNull(chePool);

		_pointOfWork = ControlTestUtils.findOrCreatePow(TEST_POW, chePool);
		assertNotNull(_pointOfWork);

		Che che = ControlTestUtils.findOrCreateChe(inAgvId, CheKindEnum.AGV, chePool, _pointOfWork);
		che.setCheStatusEnum(CheStatusEnum.WORKING);
		// The parking slot is stored both as a position string and, below, as a yard
		// `LocPosition`.
		che.setCheLastPosition(PARKING_LOCATION);

		LocPosition cheLastLocation = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
		                                                             PARKING_LOCATION,
		                                                             "",
		                                                             EquipBasicLengthEnum.BASIC20,
		                                                             true);

		che.setCheLastKnownLocPos(cheLastLocation);
		return che;
	}

	private void displayBinStructure() {
	}

	/**
	 * Creates the PAS context
	 *
	 */
	private void initiateUserContextFor3C() throws BizViolation {
		// Generate the user context
		ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
		// Builds a system user context scoped to the yard whose gkey is `AGV_YARD_GKEY`.
		_userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD,
		                                                            AGV_YARD_GKEY,
		                                                            Roastery.getBeanFactory());

	}

	/**
	 * Finds a bin of the default yard by its internal slot name
	 *
	 * @param inBinName String
	 * @throws BizViolation if the bin is not found
	 */
	private AbstractBin getBinWithName(String inBinName) throws BizViolation {

		// Looks up the bin through the default yard's bin model by its internal slot string.
		Yard yard = ContextHelper.getThreadDefaultYard();
		YardBinModel yardBinModel = null;
		if (yard != null) {
			yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		}
		AbstractBin bin = yardBinModel.findDescendantBinFromInternalSlotString(inBinName, null);
		// A missing bin becomes a `BizViolation` under `ControlPropertyKeys.INFO`, with the bin
		// name in the message parameters.
		if (bin == null) {
			// bin was not found
			throw BizViolation.create(
					ControlPropertyKeys.INFO,
					new Exception(),
					null,
					null,
					new Object[]{new String("Drive time manager: Failure to find origin bin: " + inBinName)});
		} else {
			return bin;
		}

	}

	/**
	 * @param inJobStepList List<CheJobStepStateEnum>
	 * @param inProjections List<JobStepProjection>
	 */
	private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList, List<JobStepProjection> inProjections) {
		// Only projections that have both a start and an end time count as covering their state.
		// Several projections for one state collapse into one map entry.
		HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<CheJobStepStateEnum, Boolean>();
		for (JobStepProjection projection : inProjections) {
			if (projection.getStartTime() != null && projection.getEndTime() != null) {
				jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
			}
		}

		ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();

		// Collects every missing state rather than stopping at the first, so a single failure
		// message lists all of them.
		for (CheJobStepStateEnum jobStep : inJobStepList) {
			if (!jobStepChecklist.containsKey(jobStep)) {
				LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
				missingEstimates.add(jobStep);
			}
		}

		if (!missingEstimates.isEmpty()) {
			fail("Estimates are missing for the following JobSteps: " + missingEstimates);
		}
	}

	/**
	 * Given a jobstep projection, returns duration in seconds
	 *
	 * @param inProjection
	 * @return projection duration in seconds
	 */
	private int getProjectionDurationInSecs(JobStepProjection inProjection) {
		// Takes the end minus start in milliseconds and divides by 1000 with integer truncation,
		// e.g. 7,400 ms gives 7. A null start or end time throws, and the checklist only ensures
		// one projection per state has both.
		int projectionDuration = (int) ((inProjection.getEndTime().getTime() - inProjection.getStartTime().getTime()) / 1000);
		LOGGER.info("projection duration for state: " + inProjection.getJspJobStepState() + " is " + projectionDuration);
		return projectionDuration;
	}

	/**
	 * Set by `getDefaultAgvChe` and read by `createTestWorkInstructionForAgv` when it creates the
	 * work shift.
	 */
	private PointOfWork _pointOfWork       = null;
	private static final String TEST_CTR_ID           = "AGVU10000010";
	private static final String TEST_AGV_ID           = "AGV001";
	private static final String TEST_VSL_ID           = "TESTV001";
	private static final String TEST_VV_ID            = "TVIS001";
	private static final String TEST_LINE_OP          = "KHS";
	public static final String PUT_CHE_NAME          = "QC102";
	public static final String LOC_SLOT_QC_TZ        = "QC102TP";
	private static final String TEST_WORK_QUEUE       = "AGV_WQ";
	private static final String TEST_AGV_POOL         = "AGVPOOL";
	private static final String TEST_POW              = "TPOW01";
	private static final String PARKING_LOCATION      = "WS17A02";
	private static final String CONTAINER_LOCATION    = "AS03G21";
	private static final String DESTINATION_LOCATION  = "AS08H27";
	private static final String CONTAINER_EQ_TYPE     = "2200";
	private static final String AGV_YARD_ID           = new String("RWG");
	/**
	 * The scope key used for the yard-scoped system user context built in the constructor.
	 */
	private static final Serializable AGV_YARD_GKEY        = 1L;
	private UserContext           _userContext;
	private static Logger LOGGER = LogManager.getLogger(AgvJobStepManager3CTestSuite.class);

}
