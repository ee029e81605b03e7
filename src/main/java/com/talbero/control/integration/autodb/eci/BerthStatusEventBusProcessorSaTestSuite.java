/*
 * Checks that changes made through Hibernate to carrier visits and vessel visit berthings show up
 * as rows in the AutoDb BERTH_STATUS table. Most tests call resetData first, which empties
 * BERTH_STATUS, creates a fresh vessel visit with a berthing and stores their keys in _cvGkey and
 * _berthingGkey. Later steps reload those entities by key in their own
 * startHibernateAtYard1111/endHibernate pairs. Each step then calls assertUpdatedData, which polls
 * BERTH_STATUS with SQL until the expected row count appears or the wait limit passes.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.data.BasicTruckDeliveryTestData;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BerthStatusEventBusProcessorSaTestSuite extends AutoDbTestCase {

	private static final Logger LOGGER = Logger.getLogger(BerthStatusEventBusProcessorSaTestSuite.class);
	/**
	 * The %s takes the AutoDb phase text, such as "ARRIVED", through String.format.
	 */
	private static final String SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S = "select * from BERTH_STATUS where vessel_visit_phase = '%s'";
	private static final String SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S_NOT_EQUAL = "select * from BERTH_STATUS where vessel_visit_phase != '%s'";
	/**
	 * Seconds. assertUpdatedData multiplies by 1000, so 20 becomes a 20000 ms wait.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC = 20;
	/**
	 * Used whenever the expected row count is zero, not only for the != query. Both limits are 20,
	 * so both branches wait 20000 ms.
	 */
	private static final int MAX_TEST_WAIT_TIME_SEC_FOR_NOT_EQUAL = 20;
	
	/**
	 * Starts at WARN level. setUp reports BEGIN with this timer and then replaces it with a
	 * default-level one, which tearDown uses for END.
	 */
	private CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
	/**
	 * Set in setUp only when ECI is initialized, and cleared in tearDown.
	 */
	private boolean _isInitialized;

	/**
	 * Key of the berthing made by findOrCreateVVB, used to reload it in later sessions.
	 */
	private Serializable _berthingGkey;
	/**
	 * Key of the vessel visit made by createCarrierVisit, used to reload it in later sessions.
	 */
	private Serializable _cvGkey;

	public BerthStatusEventBusProcessorSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * An arrived truck visit must add no BERTH_STATUS row with a phase other than ARRIVED. After
	 * that, a vessel visit moved from INBOUND to ARRIVED must add exactly one ARRIVED row.
	 */
	public void testTruckCarrierVisit() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		startHibernateAtYard1111();

		// create trucking company and driver with restrictions
		BasicTruckDeliveryTestData testData = BasicTruckDeliveryTestData.getTestData();
		startHibernateAtYard1111();

		Facility threadFacility = ContextHelper.getThreadFacility();
		assertNotNull("threadFacility is null", threadFacility);

		// create the truck
		CarrierVisit truckVisit = CarrierVisit.findOrCreateActiveTruckVisit(threadFacility, testData.getTruckIdOrLicenseNbr());
		assertNotNull("tv is null", truckVisit);
		// The phase and the actual arrival time are set before the save, so the saved truck visit
		// is already ARRIVED.
		truckVisit.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		truckVisit.setCvATA(ArgoUtils.timeNow());
		_hibernateApi.save(truckVisit);
		endHibernate();

		// The query leaves out ARRIVED rows, so a zero count means the truck produced no row in
		// any other phase.
		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S_NOT_EQUAL, "ARRIVED"), 0);
		
		// Empties BERTH_STATUS again, so the count of one below can only come from the new vessel
		// visit.
		resetData(CarrierVisitPhaseEnum.INBOUND);
		
		startHibernateAtYard1111();
		// Reloaded by key because the session that created the visit has already ended.
		CarrierVisit cv = (CarrierVisit)_hibernateApi.get(CarrierVisit.class, _cvGkey);
		assertNotNull("cv is null", cv);
		cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		endHibernate();

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);
	}

	/**
	 * After the ARRIVED row appears, moving the visit to ARCHIVED must leave no row in any phase
	 * other than ARRIVED.
	 */
	public void testBerthStatusUpdatesOnceOnlyVisitPhaseChanges() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		LOGGER.debug("Start to reset data");
		// actual test preparation
		resetData(CarrierVisitPhaseEnum.INBOUND);
		LOGGER.debug("finish setting data");

		startHibernateAtYard1111();
		CarrierVisit cv = (CarrierVisit)_hibernateApi.get(CarrierVisit.class, _cvGkey);
		assertNotNull("cv is null", cv);
		cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		endHibernate();

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);

		startHibernateAtYard1111();
		CarrierVisit cv2 = (CarrierVisit)_hibernateApi.get(CarrierVisit.class, _cvGkey);
		assertNotNull("cv2 is null", cv2);
		cv2.setCvVisitPhase(CarrierVisitPhaseEnum.ARCHIVED);
		endHibernate();

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S_NOT_EQUAL, "ARRIVED"), 0);
	}

	/**
	 * Starts from an ARRIVED berthing that already has one row. Changing the aft bollard must
	 * update that row's stern_bollard, and cancelling the visit must turn its phase into DEPARTED.
	 */
	public void testBerthStatusMerge() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		LOGGER.debug("Start to reset data");
		// actual test preparation
		resetData(CarrierVisitPhaseEnum.ARRIVED);
		LOGGER.debug("finish setting data");

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);

		startHibernateAtYard1111();
		Entity vvb = (Entity)_hibernateApi.get(VesselVisitBerthing.class, _berthingGkey);
		assertNotNull(vvb);
		String bollardAft = "Aft1";
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, bollardAft);
		endHibernate();

		// resetData left the aft bollard at "UAft", so a row matching "Aft1" shows the berthing
		// edit reached the table.
		assertUpdatedData(String.format("select * from BERTH_STATUS where stern_bollard = '%s'", bollardAft), 1);
		
		startHibernateAtYard1111();
		CarrierVisit cv = (CarrierVisit)_hibernateApi.get(CarrierVisit.class, _cvGkey);
		assertNotNull("cv is null", cv);
		cv.setCvVisitPhase(CarrierVisitPhaseEnum.CANCELED);
		endHibernate();

		// A CANCELED visit in N4 is expected to appear as DEPARTED in BERTH_STATUS.
		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "DEPARTED"), 1);
	}

	/**
	 * Checks that the distance from dock, set together with the aft bollard, is written into the
	 * same BERTH_STATUS row.
	 */
	public void testAutoDbBerthStatusDistanceFromDockField() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		LOGGER.debug("Start to reset data");
		// actual test preparation
		resetData(CarrierVisitPhaseEnum.ARRIVED);
		LOGGER.debug("finish setting data");

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);

		startHibernateAtYard1111();
		Entity vvb = (Entity)_hibernateApi.get(VesselVisitBerthing.class, _berthingGkey);
		assertNotNull(vvb);
		String bollardAft = "Aft1";
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, bollardAft);
		// The value is in centimetres and goes straight into the berthing field of that name.
		long distFrmDockCm = 296789L;
		vvb.setFieldValue(VesselField.BRTHG_DISTANCE_FROM_DOCK_CM, distFrmDockCm);
		endHibernate();


		final String unformatedSqlString = "select * from BERTH_STATUS where stern_bollard = '%s' and distance_from_dock_cm = '%s'";
		// The long 296789 formats as "296789" and is compared as a quoted value.
		final String sqlStmt = String.format(unformatedSqlString, bollardAft, distFrmDockCm);
		assertUpdatedData(sqlStmt, 1);
	}

	/**
	 * Delegates to the shared helper: INBOUND gives no row, and ARRIVED gives one ARRIVED row.
	 */
	public void testBerthStatusJustUpdateTheVisitPhaseToArrived() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(CarrierVisitPhaseEnum.ARRIVED, "ARRIVED");
	}

	/**
	 * Same flow as the ARRIVED test, but the WORKING phase must give one WORKING row.
	 */
	public void testBerthStatusJustUpdateTheVisitPhaseToWorking() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(CarrierVisitPhaseEnum.WORKING, "WORKING");
	}

	/**
	 * Once an ARRIVED row exists, moving the visit back to INBOUND in N4 is expected to mark the
	 * row DEPARTED.
	 */
	public void testVisitPhaseIsArrivedInAutoDbThenChangingToInboundInN4() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(CarrierVisitPhaseEnum.ARRIVED, "ARRIVED");

		//Now changing the Carrier Visit Phase in N4 from ARRIVED to INBOUND
		startHibernateAtYard1111();
		final CarrierVisit cv = (CarrierVisit)_hibernateApi.get(CarrierVisit.class, _cvGkey);
		cv.setCvVisitPhase(CarrierVisitPhaseEnum.INBOUND);
		// Unlike the other phase changes in this class, this one calls update explicitly before
		// the session ends.
		_hibernateApi.update(cv);
		endHibernate();

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "DEPARTED"), 1);
	}

	/**
	 * A visit set up directly as DEPARTED must give exactly one DEPARTED row.
	 */
	public void testBerthStatusDeparted() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		LOGGER.debug("started reset data");
		// actual test preparation
		resetData(CarrierVisitPhaseEnum.DEPARTED);
		LOGGER.debug("finished reset data");

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "DEPARTED"), 1);
	}

	@SuppressWarnings({ "MethodDoesntCallSuperMethod" })
	@Override
	protected void setUp() throws Exception {
		// Reports with the WARN-level timer before it is replaced on the next line.
		_codeTimer.report("BEGIN test: " + getName());
		_codeTimer = new CodeTimer(LOGGER);
		super.setUp();

		// The flag is set only when ECI is active, because some tests here need no running ECI.
		if (isEciInitialized()) {
			/**
			 * Tests in this test-case simulates scenarios with ECI in play - tests simulate an AutoDb update and verifies that an
			 * expected AUTO_DB_ECS update occurs. For some tests, we don't need ECI running for event processing - <BR/>
			 * so we set the indicator to true if ECI is active.
			 */
			_isInitialized = true;
		}
	}

	@Override
	@SuppressWarnings({ "MethodDoesntCallSuperMethod" })
	protected void tearDown() throws Exception {
		// Cleared first, so the flag does not carry over into the next test.
		_isInitialized = false;
		
		_codeTimer.report("END test: " + getName());
		super.tearDown();
	}

	/**
	 * Creates an INBOUND vessel visit with unique visit and line ids, so repeated runs do not
	 * reuse an earlier visit.
	 */
	private void createCarrierVisit() {
		startHibernateAtYard1111();

		String vvId = ArgoTestUtil.getUniqueId("VVID", 4);
		String lineId = ArgoTestUtil.getUniqueId("VVIN", 4);
		CarrierVisit cv = createTestVesselVisit(vvId, lineId);
		assertNotNull("cv is null", cv);
		cv.setCvVisitPhase(CarrierVisitPhaseEnum.INBOUND);

		// Taken before endHibernate, so later sessions can reload the visit by key.
		_cvGkey = cv.getPrimaryKey();

		endHibernate();
	}

	/**
	 * Create VV, then update its phase as passed in
	 * @param inCarrierVisitPhaseEnum - The phase to set the carrier visit to
	 */
	private void resetData(CarrierVisitPhaseEnum inCarrierVisitPhaseEnum) {
		LOGGER.debug("in resetData()");
		
		// Emptying the table first keeps rows from earlier tests out of this test's counts.
		getAutoDbEciTestMethods().truncateDbEcsTables("BERTH_STATUS");
		LOGGER.debug("Delete successful");
		
		createCarrierVisit();

		startHibernateAtYard1111();
		// The domain query has no filter, so every WorkInstruction it returns is deleted.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		endHibernate();

		startHibernateAtYard1111();
		CarrierVisit cv = (CarrierVisit)_hibernateApi.get(CarrierVisit.class, _cvGkey);
		assertNotNull("cv is null", cv);
		// The requested phase, the BARGE classification and the berthing are all set in one
		// session, before endHibernate.
		cv.setCvVisitPhase(inCarrierVisitPhaseEnum);

		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);

		vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);

		findOrCreateVVB(vvd);
		
		endHibernate();
		LOGGER.debug("finish to create test data");
	}

	/**
	 * Finds or creates quay "Q_ID" on the visit's facility and a STARBOARD berthing with data
	 * source XPS for it. It stores the berthing key and gives the berthing baseline bollard
	 * values, so later edits such as "Aft1" are visible as changes.
	 */
	private void findOrCreateVVB(@NotNull VesselVisitDetails inVvd) {
		Quay quay = Quay.findOrCreateQuay(inVvd.getCvdCv().getCvFacility(), "Q_ID");
		assertNotNull("quay is null", quay);

		VesselVisitBerthing vvb = VesselVisitBerthing.findOrCreateBerthing(quay, inVvd, BerthSideTypeEnum.STARBOARD,
				DataSourceEnum.XPS);
		assertNotNull("vvb is null", vvb);

		_berthingGkey = vvb.getBrthgGkey();

		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, "UAft");
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "100");
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, "UFore");
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "100");
	}

	private void assertUpdatedData(@NotNull final String inSql, int inExpectedResultSetSize) {
		// The wait is chosen by expected count: a count of 1 uses MAX_TEST_WAIT_TIME_SEC, giving
		// 20000 ms.
		long maxWaitTime = inExpectedResultSetSize > 0 ? MAX_TEST_WAIT_TIME_SEC * 1000 : MAX_TEST_WAIT_TIME_SEC_FOR_NOT_EQUAL * 1000;
		// waitForQueryResult gets the expected count and the wait time, and this line asserts on
		// the size of the list it returns.
		assertEquals(inExpectedResultSetSize, getAutoDbEciTestMethods().waitForQueryResult(inSql, maxWaitTime, inExpectedResultSetSize).size());

	}

	/**
	 * Shared flow: reset to INBOUND, confirm the visit is still INBOUND and the table is empty,
	 * then set the given phase and expect one row with the given AutoDb phase text.
	 */
	private void assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(@NotNull CarrierVisitPhaseEnum inCarrierVisitPhaseEnum,
																				@NotNull String inAutoDbVesselVisitPhase) {
		LOGGER.debug("Start to reset data");
		// actual test preparation
		resetData(CarrierVisitPhaseEnum.INBOUND);
		LOGGER.debug("finish setting data");

		startHibernateAtYard1111();
		CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
		CarrierVisitPhaseEnum carrierVisitPhaseEnum = cv.getCvVisitPhase();
		assertNotNull("carrierVisitPhaseEnum is null", carrierVisitPhaseEnum);
		assertEquals("carrierVisitPhaseEnum is not INBOUND", CarrierVisitPhaseEnum.INBOUND, carrierVisitPhaseEnum);
		endHibernate();

		//Verifying No record to be inserted into the table for CarrierVisitPhase INBOUND
		assertUpdatedData("select * from BERTH_STATUS", 0);

		startHibernateAtYard1111();
		cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
		// Only the phase changes here, so the row is expected to come from the phase update alone.
		cv.setCvVisitPhase(inCarrierVisitPhaseEnum);
		endHibernate();

		assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, inAutoDbVesselVisitPhase), 1);
	}
}
