/*
 * Integration tests that change carrier visits and vessel visit berthings through Hibernate
 * sessions, then poll the BERTH_STATUS table until a query returns the expected number of rows.
 * Each test returns early unless setUp found ECI initialized. resetData empties BERTH_STATUS,
 * creates a fresh vessel visit with a starboard berthing and sets the requested phase. It keeps
 * the visit and berthing keys in fields, so later sessions can reload the same entities. Changes
 * reach the database only when endHibernate runs, so every assertUpdatedData call comes after an
 * endHibernate.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.data.BasicTruckDeliveryTestData;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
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

    /**
     * Poll limit in seconds when rows are expected; assertUpdatedData multiplies it by 1000 before
     * passing it to waitForQueryResult.
     */
    private static final int MAX_TEST_COMPLETION_TIME_SECS=120;
    /**
     * Shorter poll limit, used only when the expected row count is zero.
     */
    private static final int MAX_TEST_COMPLETION_TIME_SECS_FOR_NOT_EQUAL=45;

    public BerthStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Checks two things. Arriving a truck visit must leave no BERTH_STATUS row with another phase,
     * and a vessel visit moved from INBOUND to ARRIVED must give exactly one ARRIVED row.
     */
    public void testTruckCarrierVisit() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        // Emptying the table first means any row counted below comes from this test.
        getAutoDbEciTestMethods().truncateDbEcsTables("BERTH_STATUS");
        startHibernateAtYard1111();
        BasicTruckDeliveryTestData testData = BasicTruckDeliveryTestData.getTestData();

        startHibernateAtYard1111();
        Facility threadFacility = ContextHelper.getThreadFacility();
        assertNotNull("threadFacility is null", threadFacility);

        // The truck visit is looked up or created by the test data's truck id or licence number,
        // then marked arrived with the current time.
        CarrierVisit tv = CarrierVisit.findOrCreateActiveTruckVisit(threadFacility, testData.getTruckIdOrLicenseNbr());
        assertNotNull("tv is null", tv);
        tv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        tv.setCvATA(ArgoUtils.timeNow());
        _hibernateApi.save(tv);
        endHibernate();

        // A "!=" comparison in SQL does not match rows whose phase is NULL, so this counts only
        // rows carrying a phase other than ARRIVED.
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S_NOT_EQUAL, "ARRIVED"), 0);

        // resetData empties BERTH_STATUS again and builds a new vessel visit, so the expected
        // count of 1 below refers only to that visit.
        resetData(CarrierVisitPhaseEnum.INBOUND);
        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull("cv is null", cv);
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        endHibernate();
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);

    }
    /**
     * A visit moved to ARRIVED gives one row. Archiving it afterwards must not change that row's
     * phase away from ARRIVED.
     */
    public void testBerthStatusUpdatesOnceOnlyVisitPhaseChanges() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        LOGGER.debug("Start to reset data");
        resetData(CarrierVisitPhaseEnum.INBOUND);
        LOGGER.debug("finish setting data");
        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull("cv is null", cv);
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);

        // This flushes the change to the database.
        endHibernate();

        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);
        startHibernateAtYard1111();
        CarrierVisit cv2 = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull("cv2 is null", cv2);
        cv2.setCvVisitPhase(CarrierVisitPhaseEnum.ARCHIVED);

        // This flushes the change to the database.
        endHibernate();
        // Zero rows with a phase other than ARRIVED shows that the ARCHIVED change was not written
        // to the phase column.
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S_NOT_EQUAL, "ARRIVED"), 0);
    }

    /**
     * Starts from an ARRIVED visit, changes the berthing's aft bollard and expects stern_bollard
     * to follow. Then it cancels the visit.
     */
    public void testBerthStatusMerge() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        LOGGER.debug("Start to reset data");
        resetData(CarrierVisitPhaseEnum.ARRIVED);
        LOGGER.debug("finish setting data");
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);

        startHibernateAtYard1111();
        Entity vvb = (Entity) _hibernateApi.get(VesselVisitBerthing.class, _berthingGkey);
        assertNotNull(vvb);
        String bollardAft = "Aft1";
        // resetData set this field to "UAft", so the stern_bollard query below can only match
        // after this change is flushed.
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, bollardAft);
        endHibernate();
         assertUpdatedData(String.format("select * from BERTH_STATUS where stern_bollard = '%s'", bollardAft), 1);

        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull("cv is null", cv);
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.CANCELED);

        // This flushes the change to the database.
        endHibernate();

        // A canceled visit shows up as DEPARTED in BERTH_STATUS
       assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "DEPARTED"), 1);

    }
    /**
     * Sets the aft bollard and the distance from dock in one session, then expects a single row
     * that carries both values.
     */
    public void testAutoDbBerthStatusDistanceFromDockField() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        LOGGER.debug("Start to reset data");
        resetData(CarrierVisitPhaseEnum.ARRIVED);
        LOGGER.debug("finish setting data");
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "ARRIVED"), 1);

        startHibernateAtYard1111();
        Entity vvb = (Entity) _hibernateApi.get(VesselVisitBerthing.class, _berthingGkey);
        assertNotNull(vvb);
        String bollardAft = "Aft1";
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, bollardAft);
        // 296789 centimetres, about 2967.89 metres; the value is only checked for being copied
        // through.
        long distFrmDockCm = 296789;
        vvb.setFieldValue(VesselField.BRTHG_DISTANCE_FROM_DOCK_CM, distFrmDockCm);

       endHibernate();
       // Both values are formatted with %s inside quotes, so the distance is compared as the
       // literal '296789'.
       String unformatedSqlString = "select * from BERTH_STATUS where stern_bollard = '%s' and distance_from_dock_cm = '%s'";
        String sqlStmt =String.format(unformatedSqlString, bollardAft, distFrmDockCm);
        assertUpdatedData(sqlStmt, 1);
     }

    /**
     * Test method for testing "testBerthStatusJustUpdateTheVisitPhaseToArrived"
     * scenario is:
     * carrierVisitPhase = INBOUND in Navis and null in AutoDB
     * carrierVisitPhase changed to ARRIVED in Navis and
     * test asserts carrierVisitPhase = ARRIVED in AutoDB
     *
     * @throws BizViolation
     */
    public void testBerthStatusJustUpdateTheVisitPhaseToArrived() throws BizViolation {

        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        // The helper first confirms that no row exists while the visit is INBOUND, then sets
        // ARRIVED and expects one ARRIVED row.
        assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(CarrierVisitPhaseEnum.ARRIVED, "ARRIVED");
    }

    /**
     * Test method for testing "testBerthStatusJustUpdateTheVisitPhaseToWorking"
     * scenario is:
     * carrierVisitPhase = INBOUND in Navis and null in AutoDB
     * carrierVisitPhase changed to WORKING in Navis and
     * test asserts carrierVisitPhase = WORKING in AutoDB
     *
     * @throws BizViolation
     */
    public void testBerthStatusJustUpdateTheVisitPhaseToWorking() throws BizViolation {

        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        // Same flow as the ARRIVED case, with WORKING as the target phase and the expected column
        // value.
        assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(CarrierVisitPhaseEnum.WORKING, "WORKING");
    }

    /**
     * Test method for testing testVisitPhaseIsArrivedInAutoDbThenChangingToInboundInN4 .
     * scenario is:
     * carrierVisitPhase = INBOUND in Navis and null in AutoDB
     * carrierVisitPhase changed to Arrived in Navis and
     * test asserts carrierVisitPhase = Arrived in AutoDB
     * then test changes the phase to INBOUND in Navis
     * then test asserts carrierVisitPhase = DEPARTED in AutoDB
     *
     * @throws BizViolation
     */
    public void testVisitPhaseIsArrivedInAutoDbThenChangingToInboundInN4() throws BizViolation {

        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(CarrierVisitPhaseEnum.ARRIVED, "ARRIVED");
        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);

        // Moving an arrived visit back to INBOUND is expected to appear as DEPARTED in
        // BERTH_STATUS.
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.INBOUND);
        _hibernateApi.update(cv);
        // This flushes the change to the database.
        endHibernate();
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "DEPARTED"), 1);
    }

    /**
     * createCarrierVisit first sets the new visit to ARRIVED, and resetData then changes it to
     * DEPARTED in a later session; one DEPARTED row is expected.
     */
    public void testBerthStatusDeparted() throws BizViolation {
        if(!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        LOGGER.debug("started reset data");
        resetData(CarrierVisitPhaseEnum.DEPARTED);
        LOGGER.debug("finished reset data");
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, "DEPARTED"), 1);
    }

    @Override
    protected void setUp() throws Exception {
        // The BEGIN line goes through the timer built at field initialisation at WARN level. The
        // test body is then timed by a fresh timer.
        _codeTimer.report("BEGIN test: " + getName());
        _codeTimer = new CodeTimer(LOGGER);
        super.setUp();
        // _isInitialized stays false unless ECI is ready, and each test method checks it and
        // returns early when it is false.
        if(isEciInitialized())
            _isInitialized = true;
     }

    @Override
    protected void tearDown() throws Exception {
        // Cleared after every test, so a later setUp must set it again.
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }

    /**
     * Creates a vessel visit with unique ids and stores its key in _cvGkey for reloading in later
     * sessions.
     */
    private void createCarrierVisit() {
        startHibernateAtYard1111();
        String vvId = ArgoTestUtil.getUniqueId("VVID", 4);
        String lineId = ArgoTestUtil.getUniqueId("VVIN", 4);
        CarrierVisit cv = createTestVesselVisit(vvId,lineId);
        assertNotNull("cv is null", cv);
        // Overwritten by resetData with the requested phase in the next session.
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        _cvGkey =cv.getPrimaryKey();
        endHibernate();
    }

    /**
     * Order matters. The table is emptied before the visit exists, and the phase and berthing are
     * set in the same session. The endHibernate at the end therefore flushes the phase and
     * berthing changes together.
     */
    private void resetData(CarrierVisitPhaseEnum inCarrierVisitPhaseEnum)  {
        LOGGER.debug("in resetData()");
        getAutoDbEciTestMethods().truncateDbEcsTables("BERTH_STATUS");
        LOGGER.debug("Delete successful");
        createCarrierVisit();
        startHibernateAtYard1111();
        // The domain query has no filter, so every WorkInstruction row is deleted.
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        endHibernate();

        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull("cv is null", cv);
        cv.setCvVisitPhase(inCarrierVisitPhaseEnum);
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("vvd is null",vvd);
        // Every reset visit is classified as a barge.
        vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);
        findOrCreateVVB(vvd);
        endHibernate();
        LOGGER.debug("finish to create test data");
    }

    /**
     * Gets or creates quay "Q_ID" at the visit's facility and a starboard berthing from source
     * XPS. It then sets fixed bollard names and offsets and keeps the berthing key in
     * _berthingGkey.
     */
    private void findOrCreateVVB(@NotNull final VesselVisitDetails inVvd) {
        Quay quay = Quay.findOrCreateQuay(inVvd.getCvdCv().getCvFacility(), "Q_ID");
        assertNotNull("quay is null",quay);
        VesselVisitBerthing vvb = VesselVisitBerthing.findOrCreateBerthing(quay, inVvd, BerthSideTypeEnum.STARBOARD,
                DataSourceEnum.XPS);
        assertNotNull("vvb is null",vvb);
        _berthingGkey = vvb.getBrthgGkey();
        // Fixed baseline values that the tests change and then query for.
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT,"UAft");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET,"100");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE,"UFore");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET,"100");
    }

    /**
     * Polls the query and asserts that the row count equals the expected size. For example,
     * expecting 1 allows 120 × 1000 = 120000 ms, while expecting 0 allows 45 × 1000 = 45000 ms.
     */
    private void assertUpdatedData(@NotNull final String inSql, final int inExpectedResultSetSize){
        /**
         * If expected query result size is zero, the maxWait time when doing the query is less. If expected query size is greater than zero then
         * the maxWait time when doing the query is greater.
         */
        long maxWaitTimeInMilliSecs = inExpectedResultSetSize > 0 ? MAX_TEST_COMPLETION_TIME_SECS * 1000 : MAX_TEST_COMPLETION_TIME_SECS_FOR_NOT_EQUAL * 1000;
        assertEquals(inExpectedResultSetSize,
                getAutoDbEciTestMethods().waitForQueryResult(inSql, maxWaitTimeInMilliSecs, inExpectedResultSetSize).size());
    }

    /**
     * Resets to INBOUND and checks that the reloaded phase is INBOUND and BERTH_STATUS is empty.
     * It then sets the given phase and expects one row whose vessel_visit_phase equals the given
     * text.
     */
    private void assertBerthStatusRecordInsertedViaOnlyCarrierVisitPhaseUpdate(@NotNull final CarrierVisitPhaseEnum inCarrierVisitPhaseEnum, @NotNull final String inAutoDbVesselVisitPhase) {
        LOGGER.debug("Start to reset data");
        resetData(CarrierVisitPhaseEnum.INBOUND);
        LOGGER.debug("finish setting data");
        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        CarrierVisitPhaseEnum carrierVisitPhaseEnum = cv.getCvVisitPhase();
        assertNotNull("carrierVisitPhaseEnum is null", carrierVisitPhaseEnum);
        assertEquals("carrierVisitPhaseEnum is not INBOUND", CarrierVisitPhaseEnum.INBOUND, carrierVisitPhaseEnum);
        endHibernate();
        // With no filter, this proves that an INBOUND visit alone produces no row.
        assertUpdatedData("select * from BERTH_STATUS", 0);
        startHibernateAtYard1111();
        CarrierVisit cvArrived = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);

        cvArrived.setCvVisitPhase(inCarrierVisitPhaseEnum);
        // This flushes the change to the database.
        endHibernate();
        assertUpdatedData(String.format(SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S, inAutoDbVesselVisitPhase), 1);
    }
    /**
     * Replaced in setUp; this instance is used only for the BEGIN report.
     */
    private CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
    private boolean _isInitialized;
    /**
     * Key of the berthing made by findOrCreateVVB, reloaded by the bollard and distance tests.
     */
    private Serializable _berthingGkey;
    /**
     * Key of the vessel visit from the latest createCarrierVisit call; every reload uses it.
     */
    private Serializable _cvGkey;
    private static final Logger LOGGER = Logger.getLogger(BerthStatusEventBusProcessorSaTestSuite.class);
    /**
     * Template filled through String.format with the expected phase text, which is quoted as an
     * SQL literal.
     */
    private static final String SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S = "select * from BERTH_STATUS where vessel_visit_phase = '%s'";
    private static final String SQL_FOR_BERTH_STATUS_WHERE_VESSEL_VISIT_PHASE_S_NOT_EQUAL = "select * from BERTH_STATUS where vessel_visit_phase != '%s'";
}
