/*
 * Checks that an automation database records a changed work instruction, once for a discharge data
 * set and once for a load data set. Each test empties two autodb status tables and resets the
 * chosen N4 data set inside a Hibernate session, keeping the carry work instruction gkey in a
 * field. It then waits for a background job, edits that work instruction, and expects exactly one
 * work_instruction_status row that refers to the gkey. The gkey fields tie resetTestData, updateWI
 * and assertWiContainerNextMove together, so the reset must run first for the same data set type.
 */
package com.talbero.control.esb.autodb.interactions;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MannedEquipmentDiscAndLoadSaTestSuite extends AutoDbTestCase {

    public MannedEquipmentDiscAndLoadSaTestSuite(String inName) {
        super(inName);
    }

    /*
       - Delete records from autodb work_instruction_status, qc_work_queue_status
       - Reset N4 data
       - Assert that the carry work instruction gkey is loaded
       - Update disc move in N4.
       - Assert manned equipment message.
     */
    public void testMannedEquipmentDsch() throws Exception {
        // Returns without any assertion when setUp did not find ECI initialized, so the test
        // passes without checking anything.
        if (!_isInitialized) {
            LOGGER.debug("skipping the test");
            return;
        }

        LOGGER.debug("truncate autodb tables");
        // Emptying both status tables first means the single-row check at the end counts only rows
        // written during this run.
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");

        LOGGER.debug("reset N4 data");
        resetTestData(DataSetType.DSCH);

        LOGGER.debug("wait for background job (qc_work_queue_status)");
        // The wait is a fixed 65 seconds, not a poll, so a background job slower than that leaves
        // its table unfilled when the update runs.
        Thread.sleep(WAIT_BACKGROUND_JOB);

        LOGGER.debug("update disc move in N4");
        // Passing true also marks the unit as out of gauge before the move update.
        updateWI(DataSetType.DSCH, true);

        LOGGER.debug("assert manned equipment dish.");
        // Uses the gkey stored by resetTestData for the discharge set.
        assertWiContainerNextMove(_wiGkeyDsch);
    }

    /*
      - Delete records from autodb work_instruction_status, qc_work_queue_status.
      - Reset N4 data
      - Assert that the carry work instruction gkey is loaded
      - Update load move in N4.
      - Assert manned equipment message.
    */
    public void testMannedEquipmentLoad() throws Exception {
        if (!_isInitialized) {
            LOGGER.debug("skipping the test");
            return;
        }

        LOGGER.debug("truncate autodb table");
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");

        LOGGER.debug("reset N4 data");
        resetTestData(DataSetType.LOAD);

        LOGGER.debug("wait for background job (qc_work_queue_status)");
        Thread.sleep(WAIT_BACKGROUND_JOB);

        LOGGER.debug("update load move in N4");
        updateWI(DataSetType.LOAD, true);

        LOGGER.debug("assert manned equipment load.");
        assertWiContainerNextMove(_wiGkeyLoad);
    }

    @Override
    protected void setUp() throws Exception {
        // Reported before super.setUp, so the BEGIN mark comes before the base set-up work.
        _codeTimer.report("BEGIN test: " + getName());
        super.setUp();
        // The flag starts false and is set only here, so a failed ECI check makes both tests
        // return early.
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        _codeTimer.report("END test: " + getName());
    }

    private void resetTestData(DataSetType inDataSetType) throws BizViolation {
        // The session is ended in the finally block even when an assertion or reset throws.
        startHibernateWithUser(getEciUserContext());

        try {
            // Only the branch for the given type runs, so only that type's gkey field is
            // refreshed. The other field keeps its earlier value or stays null.
            if (DataSetType.DSCH == inDataSetType) {

                BasicVesselDschOnAgvJobTestData dataDsch = BasicVesselDschOnAgvJobTestData.getDefaultData();
                assertNotNull(dataDsch);

                dataDsch.reset();
                _wiGkeyDsch = dataDsch.getCarryWiGkey();
                assertNotNull(_wiGkeyDsch);
            }

            if (DataSetType.LOAD == inDataSetType) {

                BasicVesselLoadJobTestData dataLoad = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
                assertNotNull(dataLoad);

                dataLoad.reset();
                _wiGkeyLoad = dataLoad.getCarryWiGkey();
                assertNotNull(_wiGkeyLoad);
            }
        } finally {
            endHibernate();
        }

    }

    /**
     * Precondition: resetTestData ran for the same type, since the query filters on the gkey field
     * it set. With inIsUnitOOG true, the unit is flagged out of gauge before the move stage is
     * changed.
     */
    private void updateWI(DataSetType inDataSetType, boolean inIsUnitOOG) {
        startHibernateWithUser(getEciUserContext());

        // The query has one gkey predicate for the given type. The first row found is the one
        // edited.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
        if (DataSetType.DSCH == inDataSetType) {
            dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, _wiGkeyDsch));
        }

        if (DataSetType.LOAD == inDataSetType) {
            dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, _wiGkeyLoad));
        }

        List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

        assertNotNull("work instruction list is null", wiList);
        assertTrue("there is not any work instruction", !wiList.isEmpty());

        WorkInstruction workInstruction = wiList.get(0);

        assertNotNull("carry work instruction is null", workInstruction);

        if (inIsUnitOOG) {
            // set unit is OOG, and OOG dimensions.

            UnitFacilityVisit ufv = workInstruction.getWiUfv();
            assertNotNull(String.format("wi(%s) ufv is null", workInstruction), ufv);

            Unit unit = ufv.getUfvUnit();
            assertNotNull(String.format("wi(%s) - ufv(%s)'s unit is null", workInstruction, ufv), unit);

            // Sets 2 cm of overhang at back, top and front, and clears the left overhang to null.
            unit.setFieldValue(InventoryField.UNIT_IS_OOG, true);
            unit.setFieldValue(UnitField.UNIT_OOG_BACK_CM, new Long(2));
            unit.setFieldValue(UnitField.UNIT_OOG_TOP_CM, new Long(2));
            unit.setFieldValue(UnitField.UNIT_OOG_FRONT_CM, new Long(2));
            unit.setFieldValue(UnitField.UNIT_OOG_LEFT_CM, null);
        }

        // The work queue is activated for both data set types, not only for discharge.
        WorkQueue dschWq = workInstruction.getWiWorkQueue();
        dschWq.setActive(true);

        // The move stage is set to FETCH_UNDERWAY.
        workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, 2);
        Date estMoveTime = calendar.getTime();
        workInstruction.setEstimatedMoveTime(estMoveTime); // 2 hours from now.

        endHibernate();
    }

    private void assertWiContainerNextMove(Serializable inWiGkey) {
        // The gkey is formatted with its string form into a quoted literal compared with
        // container_wi_ref.
        String sqlStatement = String.format("select * from work_instruction_status where container_wi_ref = '%s'",
                inWiGkey);

        LOGGER.debug(String.format("executing(%s)", sqlStatement));
        Collection resultWi = getAutoDbEciTestMethods().getDatabaseHelper().queryForList(sqlStatement);

        // Zero rows means the automation side has not recorded the instruction, and two or more
        // rows also fail.
        assertEquals(1, resultWi.size());
    }

    /**
     * Selects which test data set is reset and which gkey field is set and read.
     */
    private enum DataSetType { DSCH, LOAD }

    private static final Logger LOGGER = Logger.getLogger(MannedEquipmentDiscAndLoadSaTestSuite.class);

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    private boolean _isInitialized;
    private Serializable _wiGkeyDsch;
    private Serializable _wiGkeyLoad;

    private static final int WAIT_BACKGROUND_JOB = 65000; // one minute + 5 seconds

    static {
        // Forces DEBUG when the class loads, so the step messages in the tests are logged.
        if (!LOGGER.isDebugEnabled()) {
            LOGGER.setLevel(Level.DEBUG);
        }
    }
}
