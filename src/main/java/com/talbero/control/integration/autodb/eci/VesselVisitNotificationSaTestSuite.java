/*
 * Checks that the bollard columns of the automation database table qc_work_queue_status change
 * after a vessel berthing is edited and the vessel visit departs. setUp prepares the emulation
 * helper with database reset and automation features, unless a missing-adapter warning makes it
 * return early. The test clears three automation tables, then removes N4 berthings, work
 * instructions and non-permanent work queues. It rebuilds twin discharge test data and waits 65
 * seconds before reading the first status row. It then sets fixed bollard values on the berthing
 * at quay C3, marks the visit DEPARTED, waits again and asserts that both bollard and offset
 * differ. _cvId is set by createWorkQueue and read by updateVVB and vesselLeavingQuay, so
 * createWorkQueue has to run first.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Quay;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VesselVisitNotificationSaTestSuite extends AutoDbTestCase {

    public VesselVisitNotificationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * If a configuration is present, execute the test.
     *
     * @throws BizViolation
     */
    public void testVesselVisitNotification() throws BizViolation, InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        // The helper is looked up by the adapter id configured for the "autodb" and "teams" types,
        // the same types that setUp passes to the emulation helper.
        EcsDbDatabaseHelper databaseHelper = _autodbEmulationTestHelper.getEciDatabaseHelper(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));

        // Automation tables are cleared before N4 data is rebuilt, so any qc_work_queue_status row
        // read later was written after this reset.
        resetAutoDbData(databaseHelper);
        resetN4Data(databaseHelper);
    }

    /**
     * Empties berth_status, work_instruction_status and qc_work_queue_status with raw TRUNCATE
     * statements through the given helper.
     */
    private static void resetAutoDbData(@NotNull final EcsDbDatabaseHelper inDatabaseHelper) {
        LOGGER.info("truncate berth_status table");
        inDatabaseHelper.execute( "truncate TABLE BERTH_STATUS");
        LOGGER.debug("Delete successful for berth_status table.");

        LOGGER.info("Deleting work_instruction_status");
        inDatabaseHelper.execute("truncate TABLE work_instruction_status");

        LOGGER.info("Deleting qc_work_queue_status");
        inDatabaseHelper.execute("truncate TABLE qc_work_queue_status");
    }

    /*
    1. delete N4 berthings, work instructions and non-permanent work queues
    2. create new work queue
    3. wait 65 sec
    4. read qc_work_queue_status
    5. updateVvb
    6. vessel leaves quay
    7. wait 65 sec
    8. compare bollard values
     */
    private void resetN4Data(@NotNull final EcsDbDatabaseHelper inDatabaseHelper) throws BizViolation, InterruptedException {
        LOGGER.debug("Start to reset N4 data...");
        deleteN4Data();
        createWorkQueue();
        // Nothing is polled here: a qc_work_queue_status row must appear within the fixed 65000 ms
        // (65 s) pause, or the assertion below fails.
        Thread.sleep(SLEEP_TIME);

        List wqWorkStatusList = inDatabaseHelper.queryForList("select * from qc_work_queue_status");
        assertTrue("qc_work_queue_status does not have any record.", !wqWorkStatusList.isEmpty());
        // queryForList returns a raw List, so the first row is cast to a column-name map; only
        // that first row is compared later.
        Map<String, Object> qcWqStatus = (Map<String, Object>) wqWorkStatusList.get(0);
        String bollard1 = (String) qcWqStatus.get("qc_bollard");
        // A column of another Java type would make these casts throw ClassCastException rather
        // than fail an assertion.
        Integer bollardOffset1 = (Integer) qcWqStatus.get("qc_bollard_offset_cm");

        updateVVB();
        vesselLeavingQuay();
        Thread.sleep(SLEEP_TIME);
        // The table is read again after the second pause, and its first row is taken as the same
        // work queue's status; an empty table makes get(0) throw.
        Map<String, Object> qcWqStatus2 = inDatabaseHelper.queryForList("select * from qc_work_queue_status").get(0);
        String bollard2 = (String) qcWqStatus2.get("qc_bollard");
        Integer bollardOffset2 = (Integer) qcWqStatus2.get("qc_bollard_offset_cm");

        // Objects.equals treats two nulls as equal, so a bollard that is null both before and
        // after fails the test; for example null before and "BAft" after passes.
        assertFalse("Bollard does not updated.", Objects.equals(bollard1, bollard2));
        assertFalse("Bollard offset does not updated.", Objects.equals(bollardOffset1, bollardOffset2));
    }

    /**
     * Marks the visit DEPARTED and saves it, then asserts that a berthing at quay "C3" still
     * resolves for the visit details.
     */
    private void vesselLeavingQuay() {
        startHibernateAtYard1111();
        CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(getFcy111(), _cvId);
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
        assertNotNull("Vessel Visit Details is null.", vvd);
        carrierVisit.setCvVisitPhase(CarrierVisitPhaseEnum.DEPARTED);
        _hibernateApi.saveOrUpdate(carrierVisit);

        Facility facility = vvd.getCvdCv().getCvFacility();
        Quay quay = Quay.findOrCreateQuay(facility, "C3");
        VesselVisitBerthing vvb = VesselVisitBerthing.findBerthing(quay, vvd);
        assertNotNull("VVB is null", vvb);
        endHibernate();
    }

    /**
     * Writes fixed aft and fore bollard names ("BAft", "BFore") and offsets ("100", "200", passed
     * as strings) onto the berthing at quay "C3", then flushes before the session ends.
     */
    private void updateVVB() {
        startHibernateAtYard1111();
        CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(getFcy111(), _cvId);
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
        assertNotNull("VVD is null", vvd);

        Facility facility = vvd.getCvdCv().getCvFacility();
        Quay quay = Quay.findOrCreateQuay(facility, "C3");
        VesselVisitBerthing vvb = VesselVisitBerthing.findBerthing(quay, vvd);
        assertNotNull("VVB is null", vvb);
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, "BAft");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "100");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, "BFore");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "200");
        _hibernateApi.saveOrUpdate(vvb);
        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Resets the twin discharge test data, records its origin visit id in _cvId and sets estimated
     * move times on its two carry work instructions.
     */
    private void createWorkQueue() throws BizViolation {
        startHibernateAtYard1111();
        _basicVesselDschJobTestData.reset();
        assertNotNull("_basicVesselDschJobTestData is null", _basicVesselDschJobTestData);
        _cvId = _basicVesselDschJobTestData.getOrigin1CvId();

        WorkInstruction wi1 = _basicVesselDschJobTestData.getCarryWi1();
        assertNotNull("Work Instruction is null.", wi1);
        Calendar calendar = Calendar.getInstance();
        // One Calendar is reused for both times: starting at 10:00, wi1 gets 10:30 (WQ_M = 30),
        // and adding WQ_M2 = 100 later gives 12:10 for wi2.
        calendar.add(Calendar.MINUTE, WQ_M);
        wi1.setEstimatedMoveTime(calendar.getTime());
        _hibernateApi.update(wi1);

        WorkInstruction wi2 = _basicVesselDschJobTestData.getCarryWi2();
        assertNotNull("Work Instruction is null.", wi2);
        // offset is added on top of the first work instruction's time
        calendar.add(Calendar.MINUTE, WQ_M2);
        wi2.setEstimatedMoveTime(calendar.getTime());
        _hibernateApi.update(wi1);

        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Deletes every berthing and work instruction, but only work queues whose WQ_PERMANENT flag is
     * false, then flushes in the same session.
     */
    private void deleteN4Data() {
        startHibernateAtYard1111();
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("VesselVisitBerthing"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue").addDqPredicate(PredicateFactory.eq(MovesField.WQ_PERMANENT, Boolean.FALSE)));
        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());
        final String[] supportedEciAdapterTypes = new String[]{"autodb", "teams"};
        // When the supported adapter types are not configured, setUp returns before the helper is
        // set up and _isInitialized stays false.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
            return;
        }
        // ENABLE_DBRESET and AUTOENABLE_AUTOMATION_FEATURES must be set before helper setUp, which
        // receives the test class, test name and adapter id.
        _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        _autodbEmulationTestHelper.setUp(getClass(), getName(), EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes));
        LOGGER.setLevel(Level.DEBUG);
        _isInitialized = true;

    }

    @Override
    protected void tearDown() throws Exception {
        // The helper's tearDown runs even when setUp returned early.
        _autodbEmulationTestHelper.tearDown();
        _isInitialized = false;
        _codeTimer.report("End test " + getName());
        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(VesselVisitNotificationSaTestSuite.class);

    /**
     * Reports the begin and end markers of each test at WARN level.
     */
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
    private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
    /**
     * The test data object is obtained when the test instance is created and is reset inside
     * createWorkQueue.
     */
    private final BasicVesselTwinDschJobTestData _basicVesselDschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    private boolean _isInitialized;
    /**
     * Minutes added to the current time for the first work instruction; WQ_M2 is then added on top
     * of it for the second.
     */
    private static final int WQ_M = 30;
    private static final int WQ_M2 = 100;
    private String _cvId;
    /**
     * Pause in milliseconds (65 s) that the test allows the adapter to refresh
     * qc_work_queue_status.
     */
    private static final int SLEEP_TIME = 65000;

}
