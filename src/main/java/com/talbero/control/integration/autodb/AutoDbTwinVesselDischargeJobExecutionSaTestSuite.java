/*
 * Runs one twin vessel discharge end to end against emulated AutoDB commands. setUp registers an
 * emulation scenario before the base setup and builds the command helper after it. resetTestData
 * loads the yard and job data. performTestScenario injects the QC commands and unit captures,
 * waiting on checklist items between steps. verifyTestOutcome then checks the completed QC, AGV
 * and ASC orders and commands. The work assignment gkeys and _dschData used by the checks are
 * inherited and are not assigned in this class.
 */
package com.talbero.control.integration.autodb;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseTwinVesselDischargeJobSchedulerTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Twin vessel discharge job execution tests with the AutoDB adapter: QC102 discharges two units
 * onto one AGV, which carries both to the ASC02 block.
 */
public class AutoDbTwinVesselDischargeJobExecutionSaTestSuite extends BaseTwinVesselDischargeJobSchedulerTestCase {
    /**
     * Used only for the info traces written before each QC command insert.
     */
    private static final Category LOGGER = Logger.getLogger(AutoDbTwinVesselDischargeJobExecutionSaTestSuite.class);

    static {
        // Setting INFO on this logger keeps those traces from being suppressed by a higher
        // inherited level.
        LOGGER.setLevel(Level.INFO);
    }

    public AutoDbTwinVesselDischargeJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // Without a configured adapter type super.setUp() is skipped and no command emulation
        // helper is created.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }
        // Each reference id gets the QC platform, the portal trolley and the AGV slot; the last
        // step names the QC transfer point as the handoff.
        setSetupEciEmulationScenarioFn(new Runnable() {
            // The runnable is only stored at this point. It fetches the emulation helper and
            // context when it is run, so those need to exist then, not now.
            @Override
            public void run() {
                EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
                EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
                // Each setter returns the scenario, so the calls chain into one argument. Both
                // reference ids map to the same handoff visit key, AUTODB_POS_QC_TP, so both units
                // are handed off at one QC transfer point.
                eciEmulationContext.setEciEmulationScenario(
                        eciEmulationTestHelper.createStandardEmulationScenario()
                                .setReferenceIdToQcSteps(BasicVesselTwinDschJobTestData.QC_REF_1_ID,
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_1_QC_PLATFORM),
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_1_QC_PORTAL_TROLLEY),
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_1_AGV),
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_1_AGV,
                                                BasicVesselTwinDschJobTestData.AUTODB_POS_QC_TP)
                                )
                                .setReferenceIdToQcSteps(BasicVesselTwinDschJobTestData.QC_REF_2_ID,
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_2_QC_PLATFORM),
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_2_QC_PORTAL_TROLLEY),
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_2_AGV),
                                        new EciEmulationQcStepData(BasicVesselTwinDschJobTestData.AUTODB_POS_2_AGV,
                                                BasicVesselTwinDschJobTestData.AUTODB_POS_QC_TP)
                                )
                                .setHandoffVisitKeyToReferenceIds(BasicVesselTwinDschJobTestData.AUTODB_POS_QC_TP,
                                        BasicVesselTwinDschJobTestData.QC_REF_1_ID, BasicVesselTwinDschJobTestData.QC_REF_2_ID)
                );
            }
        });
        // Runs after the scenario function is registered and before the ESB configuration type and
        // adapter id are read, so whatever the base setup prepares is in place for both.
        super.setUp();
        final EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext()
                .getEsbConfigurationTypeEnum();
        // A missing configuration type fails the test here, not later inside the helper.
        assertNotNull(esbConfigurationTypeEnum);
        // This helper is bound to the configuration type and the adapter id. Both insert methods
        // use it, so they only work after a full setUp.
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    /**
     * Basic scenario for twin vessel discharge jobs.
     *
     * @throws BizViolation
     */
    public void testTwinDischarge() throws BizViolation {
        // Fails at once when no AutoDB or TEAMS ECI is configured, before any data is touched.
        failIfNoAutoDbOrTeamsEci();

        // Checklist and data are reset on every call. testTwinDischargeBentoViaBgndJob reuses this
        // method, so both variants start from the same state.
        resetCheckList();
        resetTestData();
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * The same scenario, with the discharge bento handled by a background job.
     *
     * @throws BizViolation
     */
    public void testTwinDischargeBentoViaBgndJob() throws BizViolation {
        // The flag must be set before delegating; the scenario itself is shared unchanged.
        setRunDischargeBentoBgndJob(true);
        testTwinDischarge();
    }

    @Override
    protected void resetTestData() throws BizViolation {
        // The model switch happens before the Hibernate session opens. The purge, reset, yard
        // layout and setData all run inside that session as the ECI user, and endHibernate closes
        // it.
        changeModelForYard1111("AdbTwVd");
        startHibernateWithEciUser();
        ControlTestUtils.purgeAllAhts();
        BasicVesselTwinDschJobTestData twinDschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        twinDschJobTestData.reset();
        ControlTestUtils.layoutYardWithBollards();
        setData(twinDschJobTestData);
        endHibernate();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // Opens the interval that reportTotalInterval closes at the end of this method.
        _timer.reportInterval("Start Execution Timer", true);

        // wait for the unladen AGV to arrive under the QC
        waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // The QC commands are inserted only once the unladen AGV is under the QC. Both use
        // FETCH_CHE_NAME and QC_TRANS_ID and differ in reference id and positions.
        insertQcDsch1Command();
        // The pause keeps the second insert strictly after the first.
        sleep(2);
        insertQcDsch2Command();

        // the first unit reaches the platform: image capture, then identify
        waitForCheckListItem(CheckListItem.QC_DSCH_1_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
        // Only unit 1 gets an image capture, and it comes before identification. Each capture is
        // tied to the unit's QC reference id.
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IMAGE, BasicVesselTwinDschJobTestData.UNIT_1_ID,
                BasicVesselTwinDschJobTestData.QC_REF_1_ID);
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY, BasicVesselTwinDschJobTestData.UNIT_1_ID,
                BasicVesselTwinDschJobTestData.QC_REF_1_ID);

        // the second unit is only identified
        waitForCheckListItem(CheckListItem.QC_DSCH_2_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY, BasicVesselTwinDschJobTestData.UNIT_2_ID,
                BasicVesselTwinDschJobTestData.QC_REF_2_ID);

        // the laden AGV carries both units to the block
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_1_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // both ASC discharges complete and are acknowledged
        waitForCheckListItem(CheckListItem.ASC_DSCH_1_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        // Every wait gets the full MAX_TESTCOMPLETION_TIME_SECS, so the worst-case run time grows
        // with each wait in this method.
        waitForCheckListItem(CheckListItem.ASC_DSCH_2_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");
        // The checklist is asserted after the timer closes, so the reported interval does not
        // include these assertions.
        reportAndAssertCheckList();
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // The base outcome checks run first; the AutoDB checks below then compare the recorded
        // orders and commands per equipment type.
        super.verifyTestOutcome();

        // verify the AutoDb communication result
        checkAutoDbAscOrders();
        checkAutoDbAscCommands();

        checkAutoDbAgvOrders();
        checkAutoDbAgvCommands();

        checkAutoDbQcOrders();
        checkAutoDbQcCommands();
    }

    /**
     * Emulates unit 1's QC command from AUTODB_POS_1_ORIGIN to the QC main trolley position, using
     * container 1's length and measured weight from _dschData.
     */
    private void insertQcDsch1Command() {
        LOGGER.info("triggering workflow for " + BasicVesselTwinDschJobTestData.QC_REF_1_ID + " at " + BasicVesselTwinDschJobTestData.FETCH_CHE_NAME);
        _autodbCommandEmulationHelper.emulateQcCommandInsert(BasicVesselTwinDschJobTestData.FETCH_CHE_NAME,
                BasicVesselTwinDschJobTestData.QC_REF_1_ID, BasicVesselTwinDschJobTestData.QC_TRANS_ID, null,
                BasicVesselTwinDschJobTestData.AUTODB_POS_1_ORIGIN, BasicVesselTwinDschJobTestData.AUTODB_POS_1_QC_MAIN_TROLLEY,
                _dschData.getContainer1Length(), _dschData.getContainer1MeasuredWeightKg());
    }

    /**
     * Same as the unit 1 insert, but with reference id 2, position 2 constants and container 2
     * data.
     */
    private void insertQcDsch2Command() {
        LOGGER.info("triggering workflow for " + BasicVesselTwinDschJobTestData.QC_REF_2_ID + " at " + BasicVesselTwinDschJobTestData.FETCH_CHE_NAME);
        _autodbCommandEmulationHelper.emulateQcCommandInsert(BasicVesselTwinDschJobTestData.FETCH_CHE_NAME,
                BasicVesselTwinDschJobTestData.QC_REF_2_ID, BasicVesselTwinDschJobTestData.QC_TRANS_ID, null,
                BasicVesselTwinDschJobTestData.AUTODB_POS_2_ORIGIN, BasicVesselTwinDschJobTestData.AUTODB_POS_2_QC_MAIN_TROLLEY,
                _dschData.getContainer2Length(), _dschData.getContainer2MeasuredWeightKg());
    }

    // --------------------------------
    // -- BEGIN: Assertion Methods
    // --------------------------------

    protected void checkAutoDbAscOrders() throws BizViolation {
        // Each unit is put by ASC02 into its own yard slot; the transfer zone slot is not checked.
        getEciAssertionHelper().assertAscOrderCompleted(_putAscDsch1WaGkey, BasicVesselTwinDschJobTestData.PUT_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_1_ID, null, BasicVesselTwinDschJobTestData.AUTODB_POS_1_DESTINATION, null);
        // Unit 2 goes through the same put CHE as unit 1 but to AUTODB_POS_2_DESTINATION.
        getEciAssertionHelper().assertAscOrderCompleted(_putAscDsch2WaGkey, BasicVesselTwinDschJobTestData.PUT_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_2_ID, null, BasicVesselTwinDschJobTestData.AUTODB_POS_2_DESTINATION, null);
    }

    /**
     * Checks the same two put work assignments as the order check, at command level, without that
     * check's trailing argument.
     */
    protected void checkAutoDbAscCommands() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_putAscDsch1WaGkey, BasicVesselTwinDschJobTestData.PUT_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_1_ID, null, BasicVesselTwinDschJobTestData.AUTODB_POS_1_DESTINATION);
        getEciAssertionHelper().assertAscCommandCompleted(_putAscDsch2WaGkey, BasicVesselTwinDschJobTestData.PUT_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_2_ID, null, BasicVesselTwinDschJobTestData.AUTODB_POS_2_DESTINATION);
    }

    protected void checkAutoDbAgvOrders() throws BizViolation {
        // The unladen RECEIVE order goes to the QC transfer point; the laden DELIVER order carries
        // both units to the working stack transfer point.
        getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvDschWaGkey,
                BasicVesselTwinDschJobTestData.CARRY_CHE_NAME, "RECEIVE",
                null, null, null,
                null, null, null,
                BasicVesselTwinDschJobTestData.AUTODB_POS_QC_TP,
                getWqNameFromWiGkey(_dschData.getCarryWi1Gkey()));
        // The laden DELIVER order lists both units, each with its own carry work instruction gkey,
        // and expects the work queue of carry WI 2. The unladen order expects the work queue of
        // carry WI 1.
        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvDsch1WaGkey,
                BasicVesselTwinDschJobTestData.CARRY_CHE_NAME, "DELIVER",
                BasicVesselTwinDschJobTestData.UNIT_1_ID, (Long) _dschData.getCarryWi1Gkey(), null,
                BasicVesselTwinDschJobTestData.UNIT_2_ID, (Long) _dschData.getCarryWi2Gkey(), null,
                BasicVesselTwinDschJobTestData.AUTODB_POS_WSTZ_SLOT,
                getWqNameFromWiGkey(_dschData.getCarryWi2Gkey()));
    }

    protected void checkAutoDbAgvCommands() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvDschWaGkey,
                BasicVesselTwinDschJobTestData.CARRY_CHE_NAME, "RECEIVE", null, null,
                BasicVesselTwinDschJobTestData.AUTODB_POS_QC_TP);
        // Mirrors the orders at command level: RECEIVE carries no unit ids, while DELIVER names
        // both units and the AUTODB_POS_WSTZ_SLOT destination.
        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvDsch1WaGkey,
                BasicVesselTwinDschJobTestData.CARRY_CHE_NAME, "DELIVER",
                BasicVesselTwinDschJobTestData.UNIT_1_ID, BasicVesselTwinDschJobTestData.UNIT_2_ID,
                BasicVesselTwinDschJobTestData.AUTODB_POS_WSTZ_SLOT);
    }

    /**
     * Each QC work assignment must show the reference id and transaction id it was inserted with
     * in the emulated command.
     */
    private void checkAutoDbQcCommands() throws BizViolation {
        getEciAssertionHelper().assertQcCommandCompleted(_qcDsch1WaGkey, BasicVesselTwinDschJobTestData.FETCH_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_1_ID, BasicVesselTwinDschJobTestData.QC_REF_1_ID,
                BasicVesselTwinDschJobTestData.QC_TRANS_ID);
        getEciAssertionHelper().assertQcCommandCompleted(_qcDsch2WaGkey, BasicVesselTwinDschJobTestData.FETCH_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_2_ID, BasicVesselTwinDschJobTestData.QC_REF_2_ID,
                BasicVesselTwinDschJobTestData.QC_TRANS_ID);
    }

    private void checkAutoDbQcOrders() throws BizViolation {
        getEciAssertionHelper().assertQcOrderCompleted(_qcDsch1WaGkey, BasicVesselTwinDschJobTestData.FETCH_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_1_ID, BasicVesselTwinDschJobTestData.QC_REF_1_ID,
                BasicVesselTwinDschJobTestData.QC_TRANS_ID, null, (Long) _dschData.getCarryWi1Gkey());
        // QC orders also carry the carry work instruction gkey, linking QC order 2 to carry WI 2,
        // just as QC order 1 links to carry WI 1.
        getEciAssertionHelper().assertQcOrderCompleted(_qcDsch2WaGkey, BasicVesselTwinDschJobTestData.FETCH_CHE_NAME,
                BasicVesselTwinDschJobTestData.UNIT_2_ID, BasicVesselTwinDschJobTestData.QC_REF_2_ID,
                BasicVesselTwinDschJobTestData.QC_TRANS_ID, null, (Long) _dschData.getCarryWi2Gkey());
    }

    /**
     * Stays null when setUp returns early.
     */
    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
