/*
 * Runs an end-to-end transfer-allowed discharge and checks the resulting work instruction status
 * row in the autodb database. setUp records the vessel discharge test data and registers a
 * Runnable that builds the ECI emulation scenario from that data. It then runs the base setup and
 * builds the command emulation helper from the resulting ESB configuration. The test resets the
 * unit in a Hibernate session and runs the base scenario. The overridden hooks insert a QC
 * discharge command and invoke the unit-capture web service with Identify. verifyTestOutcome then
 * polls WORK_INSTRUCTION_STATUS for up to 20 seconds and expects FETCH_UNDERWAY and BYPASSED for
 * the test container.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.security.test.AuthenticationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 *
 * Standalone tests for the work instruction status update of a transfer allowed discharge
 *
 */
public class TransferAllowedWiUpdateSaTestSuite extends BaseAutoJobExecutionTestCase {

    public TransferAllowedWiUpdateSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testTransferAllowedWiUpdate() throws DeleteJobException, IOException, BizViolation {
        // The adapter check comes first, so the data reset and scenario only run with an autodb or
        // teams adapter.
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void setUp() throws Exception {
        // Returning here also skips super.setUp, so none of the base setup runs when the adapter
        // types are missing.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb", "teams")) {
            return;
        }
        // setTestData asserts _data is still null, so it can run only once per test instance, and
        // it must run before the Runnable below reads _data.
        setTestData(BasicVesselDschOnAgvJobTestData.getDefaultData());
        // Set Emulation Scenario
        setSetupEciEmulationScenarioFn(new Runnable() {
                @Override
                public void run() {
                    EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
                    EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
                    EciEmulationScenario eciEmulationScenario = eciEmulationTestHelper.createStandardEmulationScenario().
                            setReferenceIdToQcSteps(_data.getQcRefId(),
                                    new EciEmulationQcStepData(_data.getAutoDbPosQcPlatform()),
                                    new EciEmulationQcStepData(_data.getQcPortalTrolleyPositionEcsFormat()),
                                    new EciEmulationQcStepData(_data.getPosOnItvEcsFormat()),
                                    new EciEmulationQcStepData(_data.getPosOnItvEcsFormat(), _data.getAutoDbPosQcTp())).
                            setHandoffVisitKeyToReferenceIds(_data.getAutoDbPosQcTp(), _data.getQcRefId());

                    eciEmulationContext.setEciEmulationScenario(eciEmulationScenario);
                }
            }
        );
        super.setUp();
        // Read only after super.setUp, which has set up the emulation context this configuration
        // comes from.
        EsbConfigurationTypeEnum esbConfigurationTypeEnum =
                getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
        assertNotNull(esbConfigurationTypeEnum);
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    //-------------------------------------
    // Validation
    //-------------------------------------

    @Override
    protected void performTestScenario() throws Exception {
        _timer.reportInterval("Start Execution Timer", true);
        insertQcDschCommand();
        String unitCaptureOperationIdentify = "Identify";
        // The capture uses the unit reference TEST9900990, the same container id the verification
        // query looks for.
        triggerDschUnitCapture(unitCaptureOperationIdentify, ROB_WI_UNIT_REF);
        _timer.reportTotalInterval("End Execution Timer");
        // give the fetch time to complete
        Thread.sleep(1000);
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // No checklist items and a no-op event evaluation leave the database query in
        // verifyTestOutcome as the only outcome check.
        return new ICheckListItem[]{
        };
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // no operation
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        checkAutoDbWorkInstructionStatus();
    }

    @Nullable
    private List checkUpdatedRecordFromSqlStatement(final @NotNull String inSqlStatment) throws BizViolation {
        EcsDbDatabaseHelper databaseHelper = getEciDbHelper();
        // With MAX_TEST_WAIT_TIME_SEC at 20 the deadline is 20000 ms from now.
        long giveUpTimeMillis = System.currentTimeMillis() + MAX_TEST_WAIT_TIME_SEC * 1000;
        // The loop checks the deadline only after an empty result and sleeps 2 s between queries.
        // Ignoring query time, that is about eleven reads before it gives up and returns null.
        while (databaseHelper.queryForList(inSqlStatment).isEmpty()) {
            if (System.currentTimeMillis() >= giveUpTimeMillis) {
                return null;
            }
            waitForDatabaseUpdate(inSqlStatment);
        }

        // The rows returned come from a fresh query after the loop, not from the one that ended
        // it.
        return databaseHelper.queryForList(inSqlStatment);
    }

    private static void waitForDatabaseUpdate(String inSqlStatment) {
        try {
            LOGGER.debug(String.format("no results from(%s); sleeping...", inSqlStatment));
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            LOGGER.error("wait interrupted", e);
            // The method declares no checked exceptions, so the interruption is wrapped by
            // BizFailure and rethrown, ending the poll.
            throw BizFailure.wrap(e);
        }
    }

    private void insertQcDschCommand() {
        LOGGER.info("triggering workflow for " + _data.getQcRefId() + " at " + _data.getFetchCheName());
        // The emulated command carries the fetch CHE, QC reference and transaction ids, origin
        // position, main-trolley position, container length and measured weight, with null for the
        // fourth argument.
        _autodbCommandEmulationHelper.emulateQcCommandInsert(_data.getFetchCheName(), _data.getQcRefId(),
                _data.getQcTransId(), null, _data.getOriginPositionEcsFormat(), _data.getAutoDbPosQcMainTrolley(),
                _data.getContainerLength(), _data.getContainerMeasuredWeightKg());
    }

    private void triggerDschUnitCapture(@NotNull final String inUnitCaptureOperation, @NotNull final String inUnitId) {
        LOGGER.info("triggering capture ( operation = " + inUnitCaptureOperation +
                " : " + _data.getUnitId() + ") for " + _data.getQcRefId() +
                " at " + _data.getFetchCheName());

        // The web service is called as admin with an empty scope in the user context, while the
        // scope coordinates field supplies the web-service scope.
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
                new ScopeCoordinates(new Serializable[0]));
        // The transaction id and the 6000 kg weight are passed as strings.
        CasTestUtils.invokeWSForUnitCapture(_data.getCvId(), _data.getQcRefId(),
                String.valueOf(_data.getQcTransId()), _data.getFetchCheName(), inUnitCaptureOperation,
                inUnitId, String.valueOf(MEASURED_WEIGHT_KG), null, null, adminUserContext, _scopeCoordinatesWSType, "N");
    }

    private void resetTestData() throws BizViolation {
        // All unit changes happen between startHibernateWithEciUser and endHibernate. Any stale
        // unit and reference are purged before the unit is recreated on the vessel, and then _data
        // is reset.
        startHibernateWithEciUser();
        ControlTestUtils.purgeUnitAndRef(ROB_WI_UNIT_REF, ROB_WI_UNIT_ID);
        ControlTestUtils.createUnitOnVessel(ROB_WI_UNIT_REF, "4200", _data.getCvId(), _data.getOrigin());
        _data.reset();
        endHibernate();
    }

    private void setTestData(@NotNull BasicVesselDschJobTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();

        _timer.reportInterval("Start Execution Timer", true);
    }
    //-------------------------------------
    // Helpers
    //-------------------------------------

    private void checkAutoDbWorkInstructionStatus() throws BizViolation{
        // The container id literal equals ROB_WI_UNIT_REF.
        String sql = "SELECT MOVE_STAGE, HOLD FROM WORK_INSTRUCTION_STATUS WHERE CONTAINER_ID = 'TEST9900990'";
        List qr = checkUpdatedRecordFromSqlStatement(sql);
        // A timeout yields null here. The assert statement checks this only when Java assertions
        // are enabled; otherwise the size call below fails on the null.
        assert qr != null;
        assertEquals(1, qr.size());
        Map entry = (Map) qr.get(0);
        assertNotNull(entry);
        LOGGER.debug("query work_instruction_status result: " + entry);
        assertEquals("FETCH_UNDERWAY", entry.get("MOVE_STAGE"));
        assertEquals("BYPASSED", entry.get("HOLD"));
    }

    private static final Category LOGGER = Logger.getLogger(TransferAllowedWiUpdateSaTestSuite.class);
    /**
     * The unit reference and unit id share one value, which the status query also matches.
     */
    private static final String ROB_WI_UNIT_REF = "TEST9900990";
    private static final String ROB_WI_UNIT_ID = "TEST9900990";
    private static final int MEASURED_WEIGHT_KG = 6000;
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;

    private BasicVesselDschJobTestData _data;

    /**
     * Scope used for every unit-capture web-service call made by this instance.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType =
            ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

}
