/*
 * Checks bollard values in the autodb qc_work_queue_status table around a change to a vessel
 * visit's berthing. setUp prepares an AutoDb emulation helper for the autodb and teams adapters
 * and flags readiness. The test truncates three autodb tables and deletes berthings, work
 * instructions and work queues in N4. It then resets the twin discharge data set and gives two
 * carry work instructions estimated move times, waits, and reads bollard and offset from the first
 * status row. Next it changes the berthing bollards, sets the visit phase to DEPARTED, waits
 * again, and asserts that the first row's bollard and offset equal the earlier values. _cvId, set
 * in createWorkQueue, is what updateVVB and vesselLeavingQuay look up, so createWorkQueue must run
 * before them.
 */
package com.talbero.control.esb.autodb.interactions;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VesselVisitNotificationSaTestSuite extends BaseArgoTestCase {

    public VesselVisitNotificationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testVesselVisitNotification() throws BizViolation, InterruptedException {
        // The flag is false when setUp returned early because the adapter types were not
        // configured, so the test passes without checks.
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        // This helper, built for the configured adapter id, runs every autodb SQL statement in the
        // test.
        EcsDbDatabaseHelper databaseHelper = _autodbEmulationTestHelper.getEciDatabaseHelper(
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));

        // The autodb tables are cleared before the N4 data is rebuilt, so the rows read later come
        // from this run.
        resetAutoDbData(databaseHelper);

        resetN4Data(databaseHelper);
    }

    /**
     * Truncates berth_status, work_instruction_status and qc_work_queue_status, in that order.
     */
    private static void resetAutoDbData(@NotNull EcsDbDatabaseHelper inDatabaseHelper) {
        LOGGER.info("truncate berth_status table");
        inDatabaseHelper.execute("truncate TABLE BERTH_STATUS");
        LOGGER.debug("Delete successful for berth_status table.");

        LOGGER.info("Deleting work_instruction_status");
        inDatabaseHelper.execute("truncate TABLE work_instruction_status");

        LOGGER.info("Deleting qc_work_queue_status");
        inDatabaseHelper.execute("truncate TABLE qc_work_queue_status");
    }

    private void resetN4Data(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws BizViolation, InterruptedException {
        LOGGER.debug("Start to reset N4 data...");

        // delete data from N4 first.
        deleteN4Data();

        // reset the twin discharge test data and set the work instructions' estimated move times.
        createWorkQueue();
        // Wait for automation
        Thread.sleep(VesselVisitNotificationSaTestSuite.SLEEP_TIME);
        // qc_work_queue_status should have records now
        List wqWorkStatusList = inDatabaseHelper.queryForList("select * from qc_work_queue_status");
        // At least one row must exist after the first wait. Row 0 is taken without ORDER BY, so
        // when there are several rows the database decides which one is read.
        assertTrue("qc_work_queue_status does not have any record.", !wqWorkStatusList.isEmpty());

        // The columns are cast to String and Integer, so a column of another type raises
        // ClassCastException here.
        Map<String, Object> qcWqStatus = (Map) wqWorkStatusList.get(0);
        String bollard1 = (String) qcWqStatus.get("qc_bollard");
        Integer bollardOffset1 = (Integer) qcWqStatus.get("qc_bollard_offset_cm");

        // change vvb data.
        updateVVB();

        // set the vessel visit phase to DEPARTED.
        vesselLeavingQuay();
        // Wait for automation
        Thread.sleep(VesselVisitNotificationSaTestSuite.SLEEP_TIME);
        // Reads the first row again after the second wait, and throws IndexOutOfBoundsException if
        // the table is empty by then.
        Map<String, Object> qcWqStatus2 = (Map) inDatabaseHelper.queryForList("select * from qc_work_queue_status").get(0);
        String bollard2 = (String) qcWqStatus2.get("qc_bollard");
        Integer bollardOffset2 = (Integer) qcWqStatus2.get("qc_bollard_offset_cm");
        // Both assertions require equality: the bollard and offset after the berthing edit and
        // departure must match the values read before.
        assertEquals("Bollard does not updated.", bollard1, bollard2);
        assertEquals("Bollard offset does not updated.", bollardOffset1, bollardOffset2);
    }


    /**
     * Saves the DEPARTED phase, then looks up the quay C3 berthing only to assert that it still
     * exists.
     */
    private void vesselLeavingQuay() {
        startHibernateAtYard1111();

        CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(getFcy111(), _cvId);
        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
        assertNotNull("Vessel Visit Details is null.", vvd);
        carrierVisit.setCvVisitPhase(CarrierVisitPhaseEnum.DEPARTED);
        _hibernateApi.saveOrUpdate(carrierVisit);

        // get vvb object and verify it exists
        Facility facility = vvd.getCvdCv().getCvFacility();
        // Quay C3 is the same quay updateVVB edits, so both methods reach the same berthing.
        Quay quay = Quay.findOrCreateQuay(facility, "C3");
        VesselVisitBerthing vvb = VesselVisitBerthing.findBerthing(quay, vvd);

        assertNotNull("VVB is null", vvb);

        endHibernate();
    }

    /**
     * Writes aft and fore bollard names and their offsets as strings, then flushes them before the
     * session ends.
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
     * Resets the twin discharge data and records its origin carrier visit id in _cvId for the
     * later lookups.
     */
    private void createWorkQueue() throws BizViolation {
        startHibernateAtYard1111();

        // This does a bunch of setup of the test objects
        _basicVesselDschJobTestData.reset();
        assertNotNull("_basicVesselDschJobTestData is null", _basicVesselDschJobTestData);
        _cvId = _basicVesselDschJobTestData.getOrigin1CvId();

        WorkInstruction wi1 = _basicVesselDschJobTestData.getCarryWi1();
        assertNotNull("Work Instruction is null.", wi1);
        // moving position's estimate time.
        Calendar calendar = Calendar.getInstance();
        // wi1 is due 30 minutes from now.
        calendar.add(Calendar.MINUTE, 30);
        wi1.setEstimatedMoveTime(calendar.getTime());
        _hibernateApi.update(wi1);

        WorkInstruction wi2 = _basicVesselDschJobTestData.getCarryWi2();
        assertNotNull("Work Instruction is null.", wi2);
        // The calendar is not reset, so wi2 gets 30 + 100 = 130 minutes from now. A run at 10:00
        // gives 10:30 and 12:10.
        calendar.add(Calendar.MINUTE, 100);
        wi2.setEstimatedMoveTime(calendar.getTime());
        _hibernateApi.update(wi2);

        _hibernateApi.flush();

        endHibernate();
    }

    /**
     * Each delete query has no predicate, so it removes every row the session can reach for that
     * entity. Berthings are deleted first, then work instructions, then work queues.
     */
    private void deleteN4Data() {
        startHibernateAtYard1111();
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("VesselVisitBerthing"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
        _hibernateApi.flush();
        endHibernate();
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());

        String[] supportedEciAdapterTypes = new String[] { "autodb", "teams" };
        // When the adapter types are not configured, setUp returns before the helper is set up and
        // before _isInitialized is set.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
            return;
        }
        _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        // The helper is set up with the unique adapter id for the supported types, the same lookup
        // the test uses to get its database helper.
        _autodbEmulationTestHelper.setUp(this.getClass(), getName(),
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes));

        // DEBUG is forced only once the emulation is set up.
        LOGGER.setLevel(Level.DEBUG);
        _isInitialized = true;
    }

    @Override
    protected void tearDown() throws Exception {
        // The helper is torn down even when setUp returned before setting it up. The flag is then
        // cleared.
        _autodbEmulationTestHelper.tearDown();
        _isInitialized = false;
        _codeTimer.report("End test " + getName());
        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(VesselVisitNotificationSaTestSuite.class);

    /**
     * Milliseconds, 65 seconds, used for both waits on the automation.
     */
    private static final int SLEEP_TIME = 65000;
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
    private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
    /**
     * The data set object is fetched once per instance. createWorkQueue resets its contents on
     * each run.
     */
    private final BasicVesselTwinDschJobTestData _basicVesselDschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    private boolean _isInitialized;
    private String _cvId;
}
