package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.integration.autodb.AutoDbTestCase;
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

public class MannedEquipmentDiscAndLoadSaTestSuite
        extends AutoDbTestCase {

    /**
     * Creates the test.
     *
     * @param inName - name of the test
     */
    public MannedEquipmentDiscAndLoadSaTestSuite(String inName) {
        super(inName);
    }

    /**
     * Discharge Move Test.
     * <p>
     * Steps
     * 1 reset data
     * 2 update WI in N4
     * 3 assert container in case 2 changed to next move real.
     * </p>
     *
     * @throws Exception - exception while testing
     */
    public void testMannedEquipmentDsch() throws Exception {
        failIfNoAutoDbOrTeamsEci();

        //Truncate db
        LOGGER.debug("truncate autodb tables");
        // Both status tables are emptied first so the single-row assertion at the end counts only
        // rows written after this run's update.
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");

        LOGGER.debug("reset N4 data");
        // Resetting also stores the carry WI gkey in _wiGkeyDsch, which updateWI and the final
        // assertion depend on.
        resetTestData(DataSetType.DSCH);

        LOGGER.debug("wait for background job (qc_work_queue_status)");
        // The pause (65 000 ms) lets the background job fill qc_work_queue_status for the reset
        // data before the WI is changed.
        Thread.sleep(WAIT_BACKGROUND_JOB);

        LOGGER.debug("update disc move in N4");
        // true also marks the WI's unit as OOG before the move stage changes.
        updateWI(DataSetType.DSCH, true);

        LOGGER.debug("assert manned equipment dish.");
        // Passes only if exactly one work_instruction_status row references this WI.
        assertWiContainerNextMove(_wiGkeyDsch);
    }

    /**
     * Load Move test
     * <p>
     * Steps
     * 1 reset data
     * 2 update WI in N4
     * 3 assert container in case 2 changed to next move real.
     * </p>
     *
     * @throws Exception - exception while testing
     */
    public void testMannedEquipmentLoad() throws Exception {
        failIfNoAutoDbOrTeamsEci();

        LOGGER.debug("truncate autodb table");
        // Same as the discharge test: empty the status tables so the final row count belongs to
        // this run.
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

    /**
     * The method is called before a test is executed.
     *
     * @throws Exception if an exception occurs
     */
    @Override
    protected void setUp() throws Exception {
        _codeTimer.report("BEGIN test: " + getName());
        super.setUp();
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

    /**
     * The method is called after a test is executed.
     *
     * @throws Exception if an exception occurs
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        _codeTimer.report("END test: " + getName());
    }

    /**
     * Reset WI data for load and disc test.
     *
     * @param inDataSetType - containing the data set type - {@link DataSetType}
     * @throws BizViolation - exceptions while calling business methods
     */
    private void resetTestData(DataSetType inDataSetType)
            throws BizViolation {

        // The session is always ended in the finally block, even when an assertion fails.
        startHibernateWithUser(getEciUserContext());
        try {
            // Only the branch for the given type runs; the other gkey field keeps its earlier
            // value.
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
        }
        finally {
            endHibernate();
        }
    }

    /**
     * Update the WI in N4 moving the container to next step and marking the container as oversize.
     *
     * @param inDataSetType - wi data set type - {@link DataSetType}
     * @param inIsUnitOOG - flag for unit is oog or not.
     */
    private void updateWI(DataSetType inDataSetType, boolean inIsUnitOOG) {

        startHibernateWithUser(getEciUserContext());

        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
        // DataSetType has only these two values, so exactly one gkey predicate is always added.
        if (DataSetType.DSCH == inDataSetType) {
            dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, _wiGkeyDsch));
        }
        if (DataSetType.LOAD == inDataSetType) {
            dq.addDqPredicate(PredicateFactory.eq(MovesField.WI_GKEY, _wiGkeyLoad));
        }
        List<WorkInstruction> wiList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
        assertNotNull("work instruction list is null", wiList);
        assertTrue("there is not any work instruction", !wiList.isEmpty());
        // Only the first matching WI is updated.
        WorkInstruction workInstruction = wiList.get(0);

        assertNotNull("carry work instruction is null", workInstruction);

        // The changes below are made with XPS as this thread's data source.
        ContextHelper.setThreadDataSource(DataSourceEnum.XPS);

        // OOG extents are 2 cm at back, top and front, and the left extent is cleared to null.
        if (inIsUnitOOG) {
            UnitFacilityVisit ufv = workInstruction.getWiUfv();
            assertNotNull(String.format("wi(%s) ufv is null", workInstruction), ufv);

            Unit unit = ufv.getUfvUnit();
            assertNotNull(String.format("wi(%s) - ufv(%s)'s unit is null", workInstruction, ufv), unit);

            unit.setFieldValue(InventoryField.UNIT_IS_OOG, true);
            unit.setFieldValue(UnitField.UNIT_OOG_BACK_CM, new Long(2));
            unit.setFieldValue(UnitField.UNIT_OOG_TOP_CM, new Long(2));
            unit.setFieldValue(UnitField.UNIT_OOG_FRONT_CM, new Long(2));
            unit.setFieldValue(UnitField.UNIT_OOG_LEFT_CM, null);
        }

        WorkQueue dschWq = workInstruction.getWiWorkQueue();
        // The WI's work queue is set active before the WI's move stage is advanced.
        dschWq.setActive(true);

        //Update the WI.
        workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
        Calendar calendar = Calendar.getInstance();
        // The estimated move time is two hours from now, e.g. 10:00 becomes 12:00.
        calendar.add(Calendar.HOUR, 2);
        Date estMoveTime = calendar.getTime();
        workInstruction.setEstimatedMoveTime(estMoveTime);

        endHibernate();
    }

    /**
     * Assert next move real of case 2 changed
     *
     * @param inWiGkey - Serializable work instruction Gkey
     */
    private void assertWiContainerNextMove(Serializable inWiGkey) {
        // The gkey is formatted into the SQL as a quoted string through its toString value.
        String sqlStatement = String.format("select * from work_instruction_status where container_wi_ref = '%s'", inWiGkey);
        LOGGER.debug(String.format("executing(%s)", sqlStatement));
        Collection resultWi = getAutoDbEciTestMethods().getDatabaseHelper().queryForList(sqlStatement);
        assertEquals(1, resultWi.size());
    }

    private enum DataSetType {
        DSCH,
        LOAD
    }

    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    private boolean _isInitialized;
    private Serializable _wiGkeyDsch;
    private Serializable _wiGkeyLoad;

    private static final Logger LOGGER = Logger.getLogger(MannedEquipmentDiscAndLoadSaTestSuite.class);
    /**
     * 65 * 1000 ms = 65 seconds.
     */
    private static final int WAIT_BACKGROUND_JOB = 65 * 1000; //65 SEC

    static {
        // DEBUG is forced so the step-by-step debug messages of these tests are always written.
        if (!LOGGER.isDebugEnabled()) {
            LOGGER.setLevel(Level.DEBUG);
        }
    }
}
