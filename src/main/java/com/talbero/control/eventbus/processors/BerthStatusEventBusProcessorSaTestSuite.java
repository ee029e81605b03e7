/*
 * Integration test that changes vessel visit and berthing data through Hibernate, then polls the
 * BERTH_STATUS table until the expected row shows up or a timeout passes. setUp saves one carrier
 * visit per test and keeps its key. resetData empties the table, puts the visit details into
 * WORKING with a BARGE classification and a starboard berthing that has all four bollard values,
 * then sets the carrier visit phase it is given. Each test returns at once, checking nothing, when
 * setUp found ECI not initialized.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizFailure;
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

public class BerthStatusEventBusProcessorSaTestSuite extends TeamsTestCase {

    private static final Logger LOGGER = Logger.getLogger(BerthStatusEventBusProcessorSaTestSuite.class);
    /**
     * Bound for the polling in checkUpdatedData: 120 seconds gives a deadline 120000 ms after the
     * first query.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 120;

    /**
     * setUp reports the BEGIN line through this WARN-level timer and then replaces it, so tearDown
     * reports END through the replacement.
     */
    private CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);

    /**
     * Set only in setUp when isEciInitialized returns true, and cleared in tearDown, so no value
     * carries over from one test to the next.
     */
    private boolean _isInitialized;
    /**
     * Filled by resetData and used by testBerthStatusMerge to reload the same berthing in a later
     * session.
     */
    private Serializable _berthingGkey;
    private Serializable _cvGkey;

    /**
     * Assigned only on the initialized path of setUp; checkUpdatedData dereferences it, so it runs
     * only after that path.
     */
    private DatabaseHelper _databaseHelper;

    public BerthStatusEventBusProcessorSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Starts from an ARRIVED visit, moves the aft bollard to Aft1 and expects exactly one row
     * whose stern_bollard is Aft1, because the aft bollard is sent as STERNBOLLARD.
     */
    public void testBerthStatusMerge() throws BizViolation {

        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        LOGGER.debug("Start to reset data");
        resetData(CarrierVisitPhaseEnum.ARRIVED);
        LOGGER.debug("finish setting data");

        final String sqlStatment = "select * from berth_status";
        // The result is ignored; the call only waits until the table has rows again.
        checkUpdatedData(sqlStatment);

        startHibernateAtYard1111();
        VesselVisitBerthing vvb = (VesselVisitBerthing) _hibernateApi.get(VesselVisitBerthing.class, _berthingGkey);
        assertNotNull(vvb);
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, "Aft1");
        _hibernateApi.update(vvb);
        endHibernate();

        final String sqlStatment2 = String.format("select * from BERTH_STATUS where stern_bollard = '%s'", "Aft1");
        // Fails on a timeout and also when two or more rows match.
        assertTrue("no single BERTH_STATUS row with stern_bollard Aft1", checkUpdatedData(sqlStatment2));
    }

    /**
     * Sets the visit to DEPARTED after the berthing row exists and expects exactly one row whose
     * vessel_visit_phase is DEPARTED.
     */
    public void testBerthStatusDelete() throws BizViolation {

        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        LOGGER.debug("Start to reset data");
        resetData(CarrierVisitPhaseEnum.DEPARTED);
        LOGGER.debug("finish setting data");
        final String sqlStatment = String.format("select * from BERTH_STATUS where vessel_visit_phase = '%s'", "DEPARTED");

        assertTrue("no single BERTH_STATUS row with vessel_visit_phase DEPARTED", checkUpdatedData(sqlStatment));
    }

    private void resetData(CarrierVisitPhaseEnum inCarrierVisitPhaseEnum) {
        LOGGER.debug("in resetData()");
        LOGGER.info("truncate berth_status table");
        // Emptied first so that every later poll sees only rows written after this reset.
        getDatabaseHelper().execute("truncate TABLE BERTH_STATUS");
        LOGGER.debug("Delete successful");

        startHibernateAtYard1111();
        CarrierVisit cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull(cv);

        VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("Vessel Visit Details is null.", vvd);

        // WORKING phase, a classification and all four bollard values are needed, because the
        // transformer builds a berth_status message only when all of them are set and the phase is
        // ARRIVED or WORKING.
        vvd.setVvdVisitPhase(CarrierVisitPhaseEnum.WORKING);
        vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);

        Quay quay = Quay.findOrCreateQuay(vvd.getCvdCv().getCvFacility(), "Q_ID");
        VesselVisitBerthing vvb = VesselVisitBerthing.findOrCreateBerthing(quay, vvd, BerthSideTypeEnum.STARBOARD, DataSourceEnum.XPS);
        assertNotNull("vvb is null", vvb);
        _berthingGkey = vvb.getBrthgGkey();
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, "UAft");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "100");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, "UFore");
        vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "100");

        endHibernate();

        // Waits for the berthing row before the phase change below, so the phase update is applied
        // to an existing row; the result is ignored.
        checkUpdatedData("select * from berth_status");

        startHibernateAtYard1111();

        cv = (CarrierVisit) _hibernateApi.get(CarrierVisit.class, _cvGkey);
        assertNotNull("CarrierVisit could not be found.", cv);
        // Set in its own session after the berthing row exists; for DEPARTED or COMPLETE the
        // transformer sends a phase-only message.
        cv.setCvVisitPhase(inCarrierVisitPhaseEnum);
        endHibernate();
        LOGGER.debug("finish to create test data");
    }

    /**
     * Re-runs the query every 2 s until it returns rows, then returns true only for exactly one
     * row. Example: a first non-empty answer of 2 rows returns false at once, with no further
     * waiting. The count comes from a second query, which can differ from the first.
     */
    private boolean checkUpdatedData(@NotNull String inSql) {
        // poll until the query returns rows or the timeout passes
        long giveUpTimeMillis = System.currentTimeMillis() + MAX_TESTCOMPLETION_TIME_SECS * 1000;
        while (_databaseHelper.queryForList(inSql).isEmpty()) {
            if (System.currentTimeMillis() >= giveUpTimeMillis) {
                return false;
            }
            try {
                LOGGER.debug(String.format("no results from(%s); sleeping...", inSql));
                // With a 2 s sleep and a 120 s limit, there are about 60 polls before giving up.
                Thread.sleep(2000);
            } catch (InterruptedException interruptedException) {
                LOGGER.error("wait interrupted", interruptedException);
                // Wraps the interruption as a BizFailure, which ends the test as an error rather
                // than a false result.
                throw BizFailure.wrap(interruptedException);
            }
        }
        // exactly one matching record is expected
        return _databaseHelper.queryForList(inSql).size() == 1;
    }

    @Override
    protected void setUp() throws Exception {
        // Uses the timer left by the previous test's setUp, or the initial WARN one, before
        // swapping in a new timer for this test.
        _codeTimer.report("BEGIN test: " + getName());
        _codeTimer = new CodeTimer(LOGGER);
        super.setUp();
        if (isEciInitialized()) {
            _isInitialized = true;
            _databaseHelper = getDatabaseHelper();
            assertNotNull(_databaseHelper);
            setData();
        }

        // WorkInstruction and WorkQueue rows are deleted even when ECI is not initialized.
        startHibernateAtYard1111();
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
        endHibernate();
    }


    /**
     * Creates a vessel visit with unique ids from the VVID and VVIN prefixes, saves it as ARRIVED
     * and keeps its primary key for resetData.
     */
    private void setData() {
        startHibernateAtYard1111();
        String vvId = ArgoTestUtil.getUniqueId("VVID", 4);
        String lineId = ArgoTestUtil.getUniqueId("VVIN", 4);

        CarrierVisit cv = createTestVesselVisit(vvId, lineId);
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        assertNotNull("CarrierVisit could not be created.", cv);
        _hibernateApi.saveOrUpdate(cv);
        _cvGkey = cv.getPrimaryKey();

        endHibernate();
    }

    @Override
    protected void tearDown() throws Exception {
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());
        super.tearDown();
    }
}
