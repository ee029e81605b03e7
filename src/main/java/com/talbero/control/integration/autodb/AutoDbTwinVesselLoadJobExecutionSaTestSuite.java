/*
 * Runs an end-to-end twin vessel load against an emulated AutoDb interface, where one AGV carries
 * two containers to quay crane QC101. setUp registers an emulation scenario that maps each
 * container's QC reference id to its crane steps, then runs the base setup and builds the AutoDb
 * command helper from the ESB configuration it produced. performTestScenario drives the run by
 * waiting on checklist items and emulating each step: two QC command inserts, then platform
 * captures. verifyTestOutcome then checks the completed ASC, AGV and QC orders and commands, and
 * the final work instruction statuses. All of these use work assignment and work instruction keys
 * held by the base test case.
 */
package com.talbero.control.integration.autodb;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseTwinVesselLoadJobSchedulerTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suite is to verify the twin vessel load jobs.
 *
 */

public class AutoDbTwinVesselLoadJobExecutionSaTestSuite extends BaseTwinVesselLoadJobSchedulerTestCase {
    private static final Category LOGGER = Logger.getLogger(AutoDbTwinVesselLoadJobExecutionSaTestSuite.class);

    static {
        LOGGER.setLevel(Level.INFO);
    }
    
    public AutoDbTwinVesselLoadJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        // When the candidate ECI adapter types are not configured, setUp returns here, so neither
        // super.setUp nor the command helper creation runs.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }
        // Setup AutoDb emulation scenario before super.setUp() runs.
        setSetupEciEmulationScenarioFn(new Runnable() {
            @Override
            public void run() {
                // The Runnable is only stored at this point, so these helper lookups happen when
                // the base setup invokes it, not while this method runs.
                EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
                EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
                // Each reference id gets three QC steps in order: platform with the QCTP.QC101
                // transfer point, spreader, then final vessel position. The handoff entry ties
                // both references to QCTP.QC101 so the two units are handled as one twin pair.
                eciEmulationContext.setEciEmulationScenario(
                        eciEmulationTestHelper.createStandardEmulationScenario()
                                .setReferenceIdToQcSteps("QC101_TEST0000011_REF",
                                        new EciEmulationQcStepData("QCPLATFORM.QC101.WS.L", "QCTP.QC101"),
                                        new EciEmulationQcStepData("QCSPREADER.QC101.M.C.L"),
                                        new EciEmulationQcStepData(BasicVesselTwinLoadJobTestData.AUTODB_POS_1_DESTINATION)
                                )
                                .setReferenceIdToQcSteps("QC101_TEST0000012_REF",
                                        new EciEmulationQcStepData("QCPLATFORM.QC101.WS.H", "QCTP.QC101"),
                                        new EciEmulationQcStepData("QCSPREADER.QC101.M.C.H"),
                                        new EciEmulationQcStepData(BasicVesselTwinLoadJobTestData.AUTODB_POS_2_DESTINATION)
                                )
                                .setHandoffVisitKeyToReferenceIds("QCTP.QC101", "QC101_TEST0000011_REF", "QC101_TEST0000012_REF")
                );
            }
        });
        // Must come before the lines below, because the ESB configuration type is read from the
        // emulation context that this base setup prepares.
        super.setUp();
        final EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext()
                .getEsbConfigurationTypeEnum();
        // Fails setup rather than building the command helper with a null configuration type.
        assertNotNull(esbConfigurationTypeEnum);
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    /**
     * Basic scenario testing for twin vessel load jobs.
     *
     * @throws BizViolation
     */
    public void testTwinLoad() throws BizViolation {
        // Checks the AutoDb or TEAMS ECI precondition before any checklist or data reset is done.
        failIfNoAutoDbOrTeamsEci();

        resetCheckList();
        resetTestData();
        // Checklist and data are reset first so the scenario starts from a known yard state.
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void resetTestData() throws BizViolation {
        // All data preparation below runs inside one Hibernate session opened with the ECI user
        // and closed by endHibernate.
        changeModelForYard1111("AdbTwVl");
        startHibernateWithEciUser();
        // Existing AHT records are purged before the twin load data is reset, so earlier runs do
        // not leave stale records behind.
        ControlTestUtils.purgeAllAhts();
        BasicVesselTwinLoadJobTestData twinLoadJobTestData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        twinLoadJobTestData.reset();
        ControlTestUtils.layoutYardWithBollards();
        // Hands the freshly reset data to the base test case while the session is still open.
        setData(twinLoadJobTestData);
        endHibernate();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // Each wait below allows up to 120 for its checklist item. The timer measures the span up
        // to the total reported at the end.
        _timer.reportInterval("Start Execution Timer", true);

        // wait for the load job to arrive
        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, 120L);

        // QC command inserts are submitted now.
        insertQcLoad1Command();
        // Pauses between the two QC inserts so the second command is submitted after the first.
        sleep(2);
        insertQcLoad2Command();

        // wait for the QC to move to the platform
        waitForCheckListItem(CheckListItem.QC_LOAD_1_ON_PLATFORM, 120L);

      // Simulate the platform capturing the first unit
        triggerLoadUnitCapture("Image", "TEST0000011", "QC101_TEST0000011_REF");
        // The first unit gets both an Image and an Identify capture, while the second unit below
        // gets only Identify.
        triggerLoadUnitCapture("Identify", "TEST0000011", "QC101_TEST0000011_REF");

      // wait for the QC to move to the platform
        waitForCheckListItem(CheckListItem.QC_LOAD_2_ON_PLATFORM, 120L);

      // Simulate the platform capturing the second unit
        triggerLoadUnitCapture("Identify", "TEST0000012", "QC101_TEST0000012_REF");

        // Wait for the AGV fetch and deliver jobs to complete
        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED, 120L);

        // Wait for the QC jobs to complete
        waitForCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED, 120L);
        // Both QC jobs must complete before the timer stops and the checklist is asserted.
        waitForCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED, 120L);

        _timer.reportTotalInterval("End Execution Timer");
        reportAndAssertCheckList();
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // Base verification runs first, then the AutoDb-specific order, command and status checks.
        super.verifyTestOutcome();
  
        // verify the AutoDb communication result
        checkAutoDbAscOrders();
        checkAutoDbAscCommands();

        checkAutoDbAgvOrders();
        checkAutoDbAgvCommands();

        checkAutoDbQcOrders();
        checkAutoDbQcCommands();

        checkAutoDbWorkInstructionStatus();
    }

    private void insertQcLoad1Command() {
        LOGGER.info("triggering workflow for " + "QC101_TEST0000011_REF" + " at " + "QC101");
        // Both twin inserts use the same QC and the shared QC_TRANS_ID. They differ in container,
        // AGV slot (F.F here, R.F for the second) and spreader position (L here, H for the
        // second). Length and measured weight come from the loaded test data.
        _autodbCommandEmulationHelper.emulateQcCommandInsert("QC101", "QC101_TEST0000011_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "TEST0000011", "AGV.AGV01.F.F", "QCSPREADER.QC101.P.C.L", _loadData.getContainer1Length(), _loadData.getContainer1MeasuredWeightKg()
        );
    }

    private void insertQcLoad2Command() {
        LOGGER.info("triggering workflow for " + "QC101_TEST0000012_REF" + " at " + "QC101");
        _autodbCommandEmulationHelper.emulateQcCommandInsert("QC101", "QC101_TEST0000012_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "TEST0000012", "AGV.AGV01.R.F", "QCSPREADER.QC101.P.C.H", _loadData.getContainer2Length(), _loadData.getContainer2MeasuredWeightKg()
        );
    }

    // --------------------------------
    // -- BEGIN: Assertion Methods
    // --------------------------------

    protected void checkAutoDbAscOrders() throws BizViolation {
        // Each fetch work assignment must show ASC01 moving its container from its yard slot to a
        // workstation transfer slot, with null as the last argument.
        getEciAssertionHelper().assertAscOrderCompleted(_fetchAscLoad1WaGkey,
                "ASC01",
                "TEST0000011", "YARD.01ASC.1.011.1",
                "WSTP.01WS.1.043.1",
                null
        );

        getEciAssertionHelper().assertAscOrderCompleted(_fetchAscLoad2WaGkey,
                "ASC01",
                "TEST0000012", "YARD.01ASC.3.013.1",
                "WSTP.01WS.1.041.1",
                null
        );
    }

    protected void checkAutoDbAscCommands() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_fetchAscLoad1WaGkey,
                "ASC01",
                "TEST0000011", "YARD.01ASC.1.011.1",
                "WSTP.01WS.1.043.1"
        );

        getEciAssertionHelper().assertAscCommandCompleted(_fetchAscLoad2WaGkey,
                "ASC01",
                "TEST0000012", "YARD.01ASC.3.013.1",
                "WSTP.01WS.1.041.1"
        );
    }

    /**
     * The unladen RECEIVE order expects both containers at WSTP.01WS.1 with UNKNOWN position and
     * the first carry WI's work queue. The laden DELIVER order expects them at QCTP.QC101 as
     * LOWBOLLARD with the second carry WI's work queue.
     */
    protected void checkAutoDbAgvOrders() throws BizViolation {
        getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvLoadWaGkey,
                "AGV01", "RECEIVE",
                "TEST0000011", (Long) _loadData.getCarryWi1Gkey(), "UNKNOWN",
                "TEST0000012", (Long) _loadData.getCarryWi2Gkey(), "UNKNOWN",
                "WSTP.01WS.1",    // dest_tp
                getWqNameFromWiGkey(_loadData.getCarryWi1Gkey())
        );

        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvLoadWaGkey,
                "AGV01", "DELIVER",
                "TEST0000011", (Long) _loadData.getCarryWi1Gkey(), "LOWBOLLARD",
                "TEST0000012", (Long) _loadData.getCarryWi2Gkey(), "LOWBOLLARD",
                "QCTP.QC101",    // dest_tp
                getWqNameFromWiGkey(_loadData.getCarryWi2Gkey())
        );
    }

    /**
     * Command checks mirror the AGV orders: the same AGV, action, container pair and destination
     * transfer point for each work assignment.
     */
    protected void checkAutoDbAgvCommands() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvLoadWaGkey,
                "AGV01", "RECEIVE",
                "TEST0000011", "TEST0000012",
                "WSTP.01WS.1"
        );

        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvLoadWaGkey,
                "AGV01", "DELIVER",
                "TEST0000011", "TEST0000012",
                "QCTP.QC101"
        );
    }

    private void checkAutoDbQcOrders() throws BizViolation {
        // Both QC orders expect LOWBOLLARD and the shared transaction id, each linked to its own
        // carry work instruction key.
        getEciAssertionHelper().assertQcOrderCompleted(_qcLoad1WaGkey,
                "QC101",
                "TEST0000011", "QC101_TEST0000011_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "LOWBOLLARD", (Long) _loadData.getCarryWi1Gkey()
        );

        getEciAssertionHelper().assertQcOrderCompleted(_qcLoad2WaGkey,
                "QC101",
                "TEST0000012", "QC101_TEST0000012_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID,
                "LOWBOLLARD", (Long) _loadData.getCarryWi2Gkey()
        );
    }

    private void checkAutoDbQcCommands() throws BizViolation {
        getEciAssertionHelper().assertQcCommandCompleted(_qcLoad1WaGkey,
                "QC101",
                "TEST0000011", "QC101_TEST0000011_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID
        );

        getEciAssertionHelper().assertQcCommandCompleted(_qcLoad2WaGkey,
                "QC101",
                "TEST0000012", "QC101_TEST0000012_REF", BasicVesselTwinLoadJobTestData.QC_TRANS_ID
        );
    }

    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        // All four work instructions, the two fetch and the two carry, must end in COMPLETE.
        getEciAssertionHelper().assertWorkInstructionStatus(_fetchLoad1WiGkey, "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(_fetchLoad2WiGkey, "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(_loadData.getCarryWi1Gkey(), "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(_loadData.getCarryWi2Gkey(), "COMPLETE");
    }

	/**
	 * Created in setUp and used by both insert methods; it stays null if setUp returned early.
	 */
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

}
