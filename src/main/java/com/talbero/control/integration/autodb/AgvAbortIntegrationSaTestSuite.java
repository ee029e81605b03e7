/*
 * Runs an automated AGV discharge carry job in abort mode and then verifies that the work
 * assignment ends ABORTED and that the ECS order and command for the carry CHE are aborted. Bus
 * events come into evaluateEventChecklist, which marks checklist items only for the carry work
 * assignment. An ESB test component callback, active only while the scenario runs, holds any
 * payload whose AGVORD_STATUS is ABORTED until a shared future is set. That future is set either
 * by an ECI_AGV_ORDER_ENTERED event seen after the abort or by the callback's own 25-second
 * timeout. The final item is marked only when the abort acknowledgement arrives after that, and
 * performTestScenario waits up to 300 seconds for it.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

public class AgvAbortIntegrationSaTestSuite extends BaseAutoJobExecutionTestCase {
    /**
     * Seconds performTestScenario waits for UNLADEN_ABORT_JOB_COMPLETED before the checklist is
     * reported and asserted.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
    /**
     * Bean id looked up in the CONTROL ESB configuration to find the component whose callback
     * intercepts AGV order payloads.
     */
    private static final String AGV_ORDER_ACK_GEN_TEST_COMP_BEAN_ID = "eciAgvOrderAckWorkerFlowTestComponent";

    public AgvAbortIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Fails at once without an auto DB or TEAMS ECI setup, resets the carry data and turns the
     * abort scenario on before running the full Mule, scheduling and dispatching scenario.
     */
    public void testNoEciUpdateMessagedGeneratedForAbortedWa()
            throws BizViolation {
        failIfNoAutoDbOrTeamsEci();
        resetTestData();
        setAbortScenario(true);

        // The callback is installed before the component is activated, so the first ABORTED
        // payload is already held; the finally block deactivates it even when the scenario's
        // assertions fail.
        MuleTestComponent agvOrderAckGeneratorTestComp = attachListenerToAutoDbAcknowledgementTestComponent();
        try {
            agvOrderAckGeneratorTestComp.setActive(true);
            assertScenarioWithMuleAndSchedulingAndDispatching();
        }
        finally {
            agvOrderAckGeneratorTestComp.setActive(false);
        }
    }

    /**
     * The assertNull makes a second call fail, so data can be assigned only once per instance; it
     * also clears the checklist and restarts the execution timer.
     */
    public void setTestData(@NotNull BasicVesselDschOnAgvJobTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    protected void setUp() throws Exception {

        // When the helper returns true for the candidate adapter types, setUp returns before test
        // data is assigned and before super.setUp runs.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }

        // Test data is assigned before the base class setup runs.
        setTestData(BasicVesselDschOnAgvJobTestData.getDefaultData());
        super.setUp();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // The carry work instruction is dispatched inside a yard-1111 session, and the session is
        // closed before the wait, so the rest of the run is driven only by incoming events.
        startHibernateAtYard1111();
        _data.dispatchCarryWi();
        endHibernate();

        waitForCheckListItem(CheckListItem.UNLADEN_ABORT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");
        reportAndAssertCheckList();
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }
    
    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // All three checks run against the carry work assignment gkey and the carry CHE name from
        // the shared test data.
        checkWorkAssignment();
        checkEcsOrder();
        checkEcsCommand();
    }

    protected void checkWorkAssignment() {
        try {
            // The session is ended in the finally block even when hydration or the status
            // assertion fails.
            startHibernateWithEciUser();
            WorkAssignment wa = WorkAssignment.hydrate(_data.getCarryWaGkey());
            assertEquals(WaStatusEnum.ABORTED, wa.getWorkassignmentStatusEnum());
        } finally {
            endHibernate();
        }
    }

    protected void checkEcsOrder() throws BizViolation {
        getEciAssertionHelper().assertAgvOrderAborted(_data.getCarryWaGkey(), _data.getCarryCheName(), "RECEIVE");
    }

    protected void checkEcsCommand() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandAborted(_data.getCarryWaGkey(), _data.getCarryCheName(), "RECEIVE");
    }

    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // The payload is cast straight to BaseBusEvent, so any other payload type throws
        // ClassCastException here.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Only events of the carry work assignment are evaluated
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            // Events with a null key or for another work assignment are logged and skipped.
            if (waGkey != null && _data.getCarryWaGkey().equals(waGkey)) {
                WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
                if (WaStatusEnum.ABORTED.equals(statusChange)) {
                    // The flag stays true for the rest of the test, so a later
                    // ECI_AGV_ORDER_ENTERED event of any entity type completes the future.
                    _waAborted = true;
                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ABORTED);
                } else {
                    // Status changes other than ABORTED are mapped to the initialized, sent and
                    // accepted items.
                    markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED,
                                                CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT, CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED, null);
                }

                // Only an acknowledgement whose ECI bus event type is AGV order aborted counts.
                // For example, if an ABORTED status event and then an order-entered event have
                // arrived, the future is done and this acknowledgement marks both COMPLETED_ACK
                // and ABORT_JOB_COMPLETED; if the future is not done, only COMPLETED_ACK is
                // marked.
                if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {
                    if(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED.getName().equals(inEvent.getFieldValue(EciBizMetafield
                            .ECI_BUS_EVENT_TYPE))) {
                        markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED_ACK);
                        if(_jobCompletedFuture.isDone()){
                            markCheckListItem(CheckListItem.UNLADEN_ABORT_JOB_COMPLETED);
                        }
                    }
                }
            } else {
                LOGGER.info("Ignoring event for WA with gkey: " + waGkey + "for " + inEvent);
            }
        }
        // This check runs for every event, not only work assignment events, and setting the future
        // releases the ESB callback that is waiting on it.
        if(_waAborted && BusEventTypeEnum.ECI_AGV_ORDER_ENTERED.getName().equals(inEvent.getEventType())){
            _jobCompletedFuture.setValue(true);
        }
    }

    /**
     * The ASC scheduler, the AHT scheduler and the CHE dispatcher are all left off, so the only
     * dispatch is the direct one in performTestScenario.
     */
    @Override
    protected boolean shouldStartAscScheduler() {
        return false;
    }

    @Override
    protected boolean shouldStartAhtScheduler() {
        return false;
    }

    @Override
    protected boolean shouldStartCheDispatcher() {
        return false;
    }

    /**
     * Resets the carry job data inside an ECI-user session before the abort scenario is enabled.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _data.reset();
        endHibernate();
    }

    /**
     * Checklist milestones of the aborted unladen discharge job; getCheckListItemValues hands all
     * of them to the base class.
     */
    private enum CheckListItem implements ICheckListItem {
        UNLADEN_AGV_DSCH_JOB_INITIALIZED,
        UNLADEN_AGV_DSCH_JOB_SENT,
        UNLADEN_AGV_DSCH_JOB_ACCEPTED,
        UNLADEN_AGV_DSCH_JOB_ABORTED,
        UNLADEN_AGV_DSCH_JOB_COMPLETED_ACK,
        UNLADEN_ABORT_JOB_COMPLETED
    }

    private static final Logger LOGGER = Logger.getLogger(AgvAbortIntegrationSaTestSuite.class);

    private BasicVesselDschOnAgvJobTestData _data;
    /**
     * Shared between the bus-event handler, which sets it after the abort and order-entered
     * events, and the ESB callback, which waits on it; it is created once per test instance.
     */
    private SimpleFuture<Object> _jobCompletedFuture = new SimpleFuture<Object>();
    private boolean _waAborted = false;

    /**
     * Looks up the component and asserts that it exists, then installs the callback. The component
     * is returned still inactive, and the caller activates it.
     */
    private MuleTestComponent attachListenerToAutoDbAcknowledgementTestComponent(){
        MuleTestComponent ackGeneratorTestComp =
                (MuleTestComponent) ESBServerHelper.getBean(EsbConfigurationTypeEnum.CONTROL, AGV_ORDER_ACK_GEN_TEST_COMP_BEAN_ID);
        assertNotNull(ackGeneratorTestComp);

        ackGeneratorTestComp.setEventCallback(new EventCallback() {
            @Override public void eventReceived(MuleEventContext inContext, Object inComponent) throws Exception {
                MuleMessage message = inContext.getMessage();
                // A payload that is not a Map fails the assertion inside the callback rather than
                // in the test method.
                TestCase.assertTrue(message.getPayload() instanceof Map);

                Map values = (Map) message.getPayload();
                String agvOrderStatus =  (String) values.get("AGVORD_STATUS");
                // Payloads with any other status pass through without waiting.
                if ("ABORTED".equals(agvOrderStatus)) {
                    try {
                        // Waits up to 25 seconds for the order-entered event. On timeout the
                        // callback sets the future itself, so the abort acknowledgement can still
                        // complete the checklist.
                        _jobCompletedFuture.get(25, TimeUnit.SECONDS);
                    } catch(TimeoutException inException){
                        _jobCompletedFuture.setValue(true);
                        LOGGER.info("timed out while waiting to get the ECI_AGV_ORDER_ENTERED event");
                    }
                }
            }
        });

        return ackGeneratorTestComp;
    }
}
