/*
 * Sets up an automated QC twin-job test against the AutoDb emulator. It registers a custom
 * emulation scenario, runs the base setup, and then builds a command emulation helper from the ESB
 * configuration type that the base setup leaves in the emulation context. The scenario maps four
 * reference ids to ordered QC step lists and pairs them under two handoff visit keys, one per QC.
 * resetTestData prepares twin load and twin discharge job data inside one Hibernate session and
 * passes both to the base class through setData.
 */
package com.talbero.control.integration.autodb;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseQcTwinJobExecutionTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;

import org.jetbrains.annotations.NotNull;

/**
 * Run suite of simulated automated QC twin job tests against the AutoDb simulator, using a custom emulation scenario setup.
 */
public class AutoDbQcTwinJobExecutionSaTestSuite extends BaseQcTwinJobExecutionTestCase {


    public AutoDbQcTwinJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void setUp() throws Exception {

        // Check if the test is available based on having the ECI adapter types configured or not.  If not, don't do anything.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            // Returning before super.setUp() means no scenario function is registered, no base
            // setup runs and no command helper is built for this run.
            return;
        }

        // Set the custom scenario setup method.
        setSetupEciEmulationScenarioFn(new Runnable() {
            @Override
            public void run() {
                // The scenario function is registered before super.setUp() so the base setup can
                // find it; the helper and context are read only when the function runs, not when
                // it is registered.
                final EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
                // On QC101 the handoff key QCTP.QC101 rides on the first platform step and the
                // last step is a load destination position; on QC102 it rides on the last AGV step
                // instead. Each setter returns the scenario so the calls chain into one argument.
                final EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();

                // Define the scenario where we have some visits and steps.
                eciEmulationContext.setEciEmulationScenario(eciEmulationTestHelper
                        .createStandardEmulationScenario()

                        .setReferenceIdToQcSteps(
                                "QC101_TEST0000011_REF",
                                new EciEmulationQcStepData(
                                        "QCPLATFORM.QC101.WS.L",
                                        "QCTP.QC101"),
                                new EciEmulationQcStepData(
                                        "QCSPREADER.QC101.M.C.L"),
                                new EciEmulationQcStepData(
                                        BasicVesselTwinLoadJobTestData.AUTODB_POS_1_DESTINATION)
                        )


                        .setReferenceIdToQcSteps(
                                "QC101_TEST0000012_REF",
                                new EciEmulationQcStepData(
                                        "QCPLATFORM.QC101.WS.H",
                                        "QCTP.QC101"),
                                new EciEmulationQcStepData(
                                        "QCSPREADER.QC101.M.C.H"),
                                new EciEmulationQcStepData(
                                        BasicVesselTwinLoadJobTestData.AUTODB_POS_2_DESTINATION)
                        )

                        .setHandoffVisitKeyToReferenceIds(
                                "QCTP.QC101",
                                "QC101_TEST0000011_REF",
                                "QC101_TEST0000012_REF"
                        )

                        .setReferenceIdToQcSteps(
                                "QC102_TEST0000021_REF",
                                new EciEmulationQcStepData(
                                        "QCPLATFORM.QC102.WS.L"),
                                new EciEmulationQcStepData(
                                        "QCSPREADER.QC102.P.C.L"),
                                new EciEmulationQcStepData(
                                        "AGV.AGV01.F.F",
                                        "QCTP.QC102")
                        )

                        .setReferenceIdToQcSteps(
                                "QC102_TEST0000022_REF",
                                new EciEmulationQcStepData(
                                        "QCPLATFORM.QC102.WS.H"),
                                new EciEmulationQcStepData(
                                        "QCSPREADER.QC102.P.C.H"),
                                new EciEmulationQcStepData(
                                        "AGV.AGV01.R.F",
                                        "QCTP.QC102")
                        )
                        .setHandoffVisitKeyToReferenceIds(
                                "QCTP.QC102",
                                "QC102_TEST0000021_REF",
                                "QC102_TEST0000022_REF"
                        )
                );
            }
        });

        // Must come after the scenario function is set and before the ESB configuration type is
        // read, since that value is taken from the context the base setup prepares.
        super.setUp();

        // Set up the command emulation helper.
        final EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();

        // Fails setup at this point if the context holds no ESB configuration type, instead of
        // handing null to the helper constructor.
        assertNotNull(esbConfigurationTypeEnum);

        // The helper is tied to both the ESB configuration type and this test's ECI adapter id.
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, this.getEciAdapterId());

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetTestData() throws BizViolation {

        // All data resets below run in one Hibernate session opened as the ECI user and closed by
        // endHibernate at the end.
        startHibernateWithEciUser();

        // Reset/cleanup all AGVs from previous runs.
        ControlTestUtils.purgeAllAgvs();

        final BasicVesselTwinLoadJobTestData twinLoadJobTestData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        // Both data sets are fetched before either is reset so the load job can be created first,
        // as the comment below requires.
        final BasicVesselTwinDschJobTestData twinDschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

        // Create this twin load job first.
        twinLoadJobTestData.reset();
        // Mark both dsch twin WIs as intended fetch before laying out the yard with bollards.
        twinDschJobTestData.reset(false);
        // Intended fetch is set on both discharge twin instructions after their reset and before
        // the yard layout step.
        twinDschJobTestData.getCarryWi1().updateWiTwinIntendedFetch(true);
        twinDschJobTestData.getCarryWi2().updateWiTwinIntendedFetch(true);
        ControlTestUtils.layoutYardWithBollards();
        // Clear the intended CHE on both dsch twin WIs.
        twinDschJobTestData.getCarryWi1().setFieldValue(MovesField.WI_INTENDED_CHE,null);
        twinDschJobTestData.getCarryWi2().setFieldValue(MovesField.WI_INTENDED_CHE,null);

        // Hands both the load and discharge job data to the base class in one call.
        setData(twinLoadJobTestData,twinDschJobTestData);

        endHibernate();

    }
}
