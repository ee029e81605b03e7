package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.webservice.qrcas.QrcasTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Simulates a QC discharge job. The workflow for the discharge is: <br>
 * 1. Unladen AGV Discharge Job <br>
 * 2. QC Job <br>
 * 3. Laden AGV Discharge Job <br>
 * 4. ASC Discharge Job <br>
 * <p>
 * The workflow for the Discharge Import is tested.
 * 
 */
public class BasicQcDischargeJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements
    Callable<Object> {

    public BasicQcDischargeJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    public BasicQcDischargeJobExecutionSaTestSuite(@NotNull final String inTestName,
                                                   @NotNull final EciEmulationTestHelper inEciEmulationTestHelper) {
        super(inTestName, inEciEmulationTestHelper);
    }

    @Override
    protected void setUp() throws Exception {
        // _data must be set before the scenario is built, because the QC steps read their
        // positions from it. setTestData asserts that _data is null, so this instance cannot take
        // other data afterwards.
        setTestData(BasicVesselDschOnAgvJobTestData.getDefaultData());

        // The QC reference id maps to four emulated steps in this order: platform, portal trolley,
        // AGV, and AGV with the QC TP position. The TP handoff key resolves back to the same
        // reference id.
        getEciEmulationTestHelper()
            .getEciEmulationContext()
            .setEciEmulationScenario(
                getEciEmulationTestHelper().createStandardEmulationScenario()
                    .setReferenceIdToQcSteps(_data.getQcRefId(),
                        new EciEmulationQcStepData(_data.getTeamsPosQcPlatform()),
                        new EciEmulationQcStepData(_data.getTeamsPosQcPortalTrolley()),
                        new EciEmulationQcStepData(_data.getTeamsPosAgv()),
                        new EciEmulationQcStepData(_data.getTeamsPosAgv(), _data.getTeamsPosQcTp()))
                    .setHandoffVisitKeyToReferenceIds(_data.getTeamsPosQcTp(), _data.getQcRefId()));

        super.setUp();
    }

    /**
     * Perform the discharge operation and assert expectations.
     * 
     * @throws DeleteJobException Not supposed to happen.
     * @throws IOException Usually an exception during JMS handling.
     * @throws BizViolation The event has a business logic violation - perhaps it's not expected in this test.
     */
    public void testQcDischargeJobExecution() throws DeleteJobException, IOException, BizViolation {
        // Without ECI the test returns early and passes. The skip is logged at debug level, which
        // the static block keeps from being written.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }
        this.resetTestData();

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // The callback is installed before the dispatch jobs start, so events raised once dispatch
        // begins are evaluated.
        muleComponent.setEventCallback(this);
        muleComponent.setActive(true);

        // get handle to quartz jobs so that they can be deleted once the execution is done
        QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        QuartzJobDetail agvScheduleJob = startAgvAutoDispatch();

        try {
            executeQcDischarge();

        } finally {
            // Jobs are deleted and the callback is removed even when execution fails. A job that
            // is no longer scheduled is left alone.
            if (ascScheduleJob.isJobScheduled()) {
                assertTrue("AscManagerScheduleJob has not been deleted.", ascScheduleJob.deleteJob());
            }

            if (agvScheduleJob.isJobScheduled()) {
                assertTrue("AgvManagerScheduleJob has not been deleted.", agvScheduleJob.deleteJob());
            }

            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }

    }

    /**
     * Discharges the unit with the initialized testdata
     * 
     * @throws IOException Usually an exception due to problem with JMS
     * @throws BizViolation A requested operation cannot be performed as expected
     */
    public void executeQcDischarge() throws IOException, BizViolation {
        performScenario();

        // These database checks rely on the WA and WI keys captured by evaluateEventChecklist
        // during performScenario.
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        // CHE idle checks run only when _standAlone is set, and setTestData clears it.
        if (_standAlone) {
            checkChes();
        }

        checkEcEvents();
        checkTeamsAscOrders();
        checkTeamsAscCommands();
        checkTeamsAgvOrders();
        checkTeamsAgvCommands();
        checkTeamsQcOrders();
        checkTeamsQcCommands();
        checkTeamsWorkInstructionStatus();
    }

    /**
     * Performs discharge scenario. Following checkpoints are waited for:
     * <ol>
     * <li>Unladen AGV Discharge Job - Arrived
     * <li>QC is on Platform
     * <li>Unladen AGV Discharge Job - Completed
     * <li>Laden AGV Discharge Job - Dispatched
     * <li>Laden AGV Discharge Job - Completed
     * <li>ASC Discharge Job - Completion acknowledged
     * </ol>
     * 
     * @throws IOException Usually an exception during JMS handling.
     */
    private void performScenario() throws IOException {
        _timer.reportInterval("Start Execution Timer", true);

        // wait for unladen AGV Dsch job arrival at QC platform
        waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // insert command to simulate QC present on platform with unit
        insertQcDschCommand();

        // wait for QC Dsch job to reach on Platform
        waitForCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger identification of QCDsch unit
        triggerDschUnitCapture(_unitCaptureOperationImage);
        // Image capture must precede identify. Each has its own checklist item, and each call
        // checks its own web service response.
        triggerDschUnitCapture(_unitCaptureOperationIdentify);

        // wait for unladen AGV completion
        waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Runs only after the unladen AGV job has completed. The next wait expects the laden AGV
        // job for the same carry CHE to be dispatched.
        runCheDispatcher();

        // wait for laden AGV Dsch job dispatch
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);

        // wait for laden AGV Dsch job completion
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // wait for ASC Dsch job completion
        waitForCheckListItem(CheckListItem.ASC_DSCH_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList(_data.getUnitId());
    }

    /**
     * Creates a QC Discharge Job for the container.
     */
    private void insertQcDschCommand() {
        LOGGER.info("triggering workflow for " + _data.getQcRefId() + " at " + _data.getFetchCheName());

        TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper().getEciEmulationContext()
            .getActiveEsbConfigurationTypeEnum(), _data.getFetchCheName(), _data.getQcRefId(), _data.getQcTransId(),
            null, _data.getTeamsPosOrigin(), _data.getTeamsPosQcMainTrolley(), _data.getContainerLength(),
            _data.getContainerMeasuredWeightKg());
    }

    private void triggerDschUnitCapture(@NotNull String inUnitCaptureOperation) throws IOException {
        LOGGER.info("triggering capture ( operation = " + inUnitCaptureOperation + " : " + _data.getUnitId() + ") for "
            + _data.getQcRefId() + " at " + _data.getFetchCheName());

        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
            new ScopeCoordinates());
        QrcasTestUtils.invokeWSForUnitCaptureAndVerify(
            _data.getCvId(),
            _data.getQcRefId(),
            String.valueOf(_data.getQcTransId()),
            _data.getFetchCheName(),
            inUnitCaptureOperation,
            _data.getUnitId(),
            String.valueOf(6000),
            adminUserContext,
            _scopeCoordinatesWSType,
            inUnitCaptureOperation);
    }

    /**
     * Resets the test data within a session.
     */
    private void resetTestData() throws BizViolation {
        // Initialize session and transaction
        startHibernateWithEciUser();
        // The reset runs inside its own session, opened and closed here.
        _data.reset();
        endHibernate();
    }

    /**
     * Initialize the testdata to be used while testing
     * 
     * @param inData Testdata from the integration test
     */
    public void setTestData(@NotNull final BasicVesselDschOnAgvJobTestData inData) {
        // Test data can be set only once per instance.
        assertNull(_data);
        _data = inData;

        // Clears stand-alone mode, resets the checklist and restarts the execution timer.
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Every constant of the enum below is handed to the base class as a checklist item.
        return CheckListItem.values();
    }

    // Check List Item
    private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
        // Unladen AGV Discharge job
        UNLADEN_AGV_DSCH_JOB_DISPATCHED,
        UNLADEN_AGV_DSCH_JOB_INITIALIZED,
        UNLADEN_AGV_DSCH_JOB_SENT,
        UNLADEN_AGV_DSCH_JOB_ACCEPTED,
        UNLADEN_AGV_ENTERED_PARALLEL_BUFFER,
        UNLADEN_AGV_EXITED_PARALLEL_BUFFER,
        UNLADEN_AGV_DSCH_JOB_ARRIVED,
        UNLADEN_AGV_DSCH_JOB_COMPLETED,

        // QC discharge job
        QC_DSCH_JOB_STARTED,
        QC_DSCH_ON_PLATFORM,
        QC_DSCH_IMAGE_CAPATURED,
        QC_DSCH_IDENTIFIED,
        QC_DSCH_JOB_COMPLETED,

        // Laden AGV discharge job
        LADEN_AGV_DSCH_JOB_DISPATCHED,
        LADEN_AGV_DSCH_JOB_INITIALIZED,
        LADEN_AGV_DSCH_JOB_SENT,
        LADEN_AGV_DSCH_JOB_ACCEPTED,
        LADEN_AGV_ENTERED_PARALLEL_BUFFER,
        LADEN_AGV_EXITED_PARALLEL_BUFFER,
        LADEN_AGV_DSCH_JOB_ARRIVED,
        LADEN_AGV_DSCH_JOB_COMPLETED,

        // Asc Discharge Job
        ASC_DSCH_JOB_DISPATCHED,
        ASC_DSCH_JOB_INITIALIZED,
        ASC_DSCH_JOB_SENT,
        ASC_DSCH_JOB_ACCEPTED,
        ASC_DSCH_JOB_LIFTED,
        ASC_DSCH_JOB_COMPLETED,
        ASC_DSCH_JOB_COMPLETED_ACK
    }

    /**
     * Checks the event to see if it is of interest to this test case.
     * 
     * @param inMessage the message carrying the event to be checked.
     * @throws BizViolation a business rule violation.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // Every payload must be a BaseBusEvent, or this cast fails.
        final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] " + "CorrelationId[" + inMessage.getCorrelationId()
            + "] " + "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        if (isEventOfInterest(inEvent)) {

            ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

            // qc
            if (_data.getFetchCheGkey() != null
                && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {

                // Every matching event overwrites the key, so the last QC WA seen for the fetch
                // CHE is the one kept.
                _qcDschWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, _data.getUnitId());
            }

            // asc
            if (_data.getPutCheGkey() != null
                && _data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                // Same rule as for the QC: the last WA seen for the put CHE is kept.
                _putAscDschWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.ASC_DSCH_JOB_DISPATCHED, _data.getUnitId());
            }

            // carry: the first job is the unladen AGV job, the second the laden one
            if (_data.getCarryCheGkey() != null
                && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                // Carry-CHE events are told apart by arrival order. The first one seen fixes the
                // unladen WA key, the next one after that fixes the laden WA key, and later ones
                // change neither. The -1L value is what marks "not seen yet".
                if (_unladenAgvDschWaGkey.equals(-1L)) {
                    _unladenAgvDschWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED, _data.getUnitId());
                } else if (!_unladenAgvDschWaGkey.equals(-1L) && _ladenAgvDschWaGkey.equals(-1L)) {
                    _ladenAgvDschWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                    markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_DISPATCHED, _data.getUnitId());
                }
            }

            // ASC put start, after AGV deliver
            if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))
                && _putAscDschWaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putDischWiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.ASC_DSCH_JOB_LIFTED, _data.getUnitId());
            }

            // look for agv arrived to QC
            if (!_unladenAgvDschWaGkey.equals(-1L)
                && CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent
                    .getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, _data.getUnitId());
            }
            // look for agv deliver to ASC
            else if (!_ladenAgvDschWaGkey.equals(-1L)
                && CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent
                    .getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_ARRIVED, _data.getUnitId());
            }

            // check for image captured event
            if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
                String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
                if (_data.getQcRefId().equals(eventRefId)) {
                    // Matched by the QC reference id alone and marked without the unit id.
                    // Identification, by contrast, needs both the unit id and the reference id.
                    markCheckListItem(CheckListItem.QC_DSCH_IMAGE_CAPATURED);
                }
            }

            // check for unit identified event
            if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
                String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
                String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
                if (_data.getUnitId().equals(eventEquipmentId) && _data.getQcRefId().equals(eventRefId)) {
                    markCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, _data.getUnitId());
                }
            }

            // Unladen Agv
            if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                    CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT,
                    CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
            }

            // agv parallel buffer entered and exit - unladen items are not dependent on unit id
            if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())) {
                if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
                } else if (_ladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, _data.getUnitId());
                }
            }
            if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())) {
                if (_unladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
                } else if (_ladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.LADEN_AGV_EXITED_PARALLEL_BUFFER, _data.getUnitId());
                }
            }

            // qc on platform details are in an EC Event
            if (_data.getFetchCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))
                && _data.getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT))
                && "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))
                && _qcDschWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY))
                && !Long.valueOf(44L).equals(
                    inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {
                markCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, _data.getUnitId());
            }

            // QC job completes
            if (_qcDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, _data.getUnitId());
            }

            // Laden Agv
            if (_ladenAgvDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.LADEN_AGV_DSCH_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_DSCH_JOB_SENT, CheckListItem.LADEN_AGV_DSCH_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_DSCH_JOB_COMPLETED);
            }

            // ASC job completes
            if (_putAscDschWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.ASC_DSCH_JOB_INITIALIZED,
                    CheckListItem.ASC_DSCH_JOB_SENT, CheckListItem.ASC_DSCH_JOB_ACCEPTED,
                    CheckListItem.ASC_DSCH_JOB_COMPLETED);

                // check for ack.
                if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(
                        inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                    markCheckListItem(CheckListItem.ASC_DSCH_JOB_COMPLETED_ACK, _data.getUnitId());
                }

            }
        }

    }

    /**
     * Indicates if the specified event is of interest to this test case.
     * 
     * @param inEvent The bus event instance.
     * @return true if the event is of interest to this test.
     */
    private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
        // Until a job's WA key has been captured, its field still holds -1L, so the first events
        // of each job get through only via the unit check at the end of this method.
        boolean isOfInterest = false;

        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            // This assertion is checked only when Java assertions are enabled.
            assert waGkey != null : "null primary key value received";

            isOfInterest = waGkey.equals(_qcDschWaGkey) || waGkey.equals(_unladenAgvDschWaGkey)
                || waGkey.equals(_ladenAgvDschWaGkey) || waGkey.equals(_putAscDschWaGkey);
        } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            // Che events count only for the carry CHE, matched by its primary key.
            isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }
        // If the above were not true then don't know if event is of interest,
        // fall back to unit.
        return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
    }

    /**
     * Checks whether event is for our unit (one way or the other).
     * 
     * @param inEvent A bus event.
     * @param inUyvGkey The unit's unit facility visit primary key value.
     * @return True if event is for our unit.
     */
    @Override
    public boolean isEventForTestUnit(@NotNull final BaseBusEvent inEvent,
                                      @NotNull Serializable... inUyvGkey) throws BizViolation {
        Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
        Serializable waGkey = null;

        // For QC-identified and EcEvent events, the branches below replace the base result with a
        // QC reference id comparison, whether the base call returned true or false. WorkAssignment
        // events that the base call already accepted skip the query.
        if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {

            waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            if (waGkey != null) {
                // A WorkAssignment counts as this unit's when at least one EcEvent row links it to
                // the fetch CHE name and the QC reference id. The query runs under the event's
                // user context.
                DomainQuery domainQuery = QueryUtils
                    .createDomainQuery("EcEvent")
                    .addDqPredicate(
                        PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, _data.getFetchCheName()))
                    .addDqPredicate(
                        PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, _data.getQcRefId()))
                    .addDqPredicate(
                        PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));

                BizResponse response = CrudDelegate.doDomainQuery(inEvent.getUserContext(), domainQuery);
                // A missing query result is treated the same as an empty one.
                isForTestUnit = response.getQueryResult() != null && response.getQueryResult().getCurrentResultCount() > 0;

            }
        }
        // QC identification and EC events are matched by the QC reference id
        else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
            isForTestUnit = _data.getQcRefId().equals(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
        } else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
            isForTestUnit = _data.getQcRefId().equals(inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
        }

        return isForTestUnit;
    }

    /**
     * Checks that the WAs of all discharge jobs are completed
     */
    private void checkWorkAssignments() {

        startHibernateWithEciUser();
        WorkAssignment wa;

        // QC Discharge job
        wa = WorkAssignment.hydrate(_qcDschWaGkey);
        // Each hydrate uses a key captured from events. A job that was never seen leaves -1L in
        // its field.
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        // Unladen Agv Discharge job
        wa = WorkAssignment.hydrate(_unladenAgvDschWaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        // Laden Agv Discharge job
        wa = WorkAssignment.hydrate(_ladenAgvDschWaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        // ASC Discharge job
        wa = WorkAssignment.hydrate(_putAscDschWaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        // Transactionize
        endHibernate();
    }

    /**
     * Checks whether the discharge work instructions are completed
     */
    private void checkWorkInstructions() {
        // Transactionize
        startHibernateWithEciUser();

        WorkInstruction wi;

        // The carry WI comes from the test data, while the put WI key was captured during the
        // scenario.
        wi = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

        wi = WorkInstruction.hydrate(_putDischWiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

        // Transactionize
        endHibernate();
    }

    /**
     * Checks that the CHEs are idle
     */
    private void checkChes() {

        startHibernateWithEciUser();

        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _data.getPutChe().getCheJobStepStateEnum());

        // Transactionize
        endHibernate();
    }

    /**
     * Checks if the unit facility visit is correct after transfer
     */
    private void checkUnitFacilityVisit() {

        startHibernateWithEciUser();

        // the unit's last known slot should be its planned destination
        assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());

        // Transactionize
        endHibernate();
    }

    /**
     * Checks the events regarding the unit.
     */
    private void checkEcEvents() {

        startHibernateWithEciUser();

        checkAgvReceiveFromQcEvents(_data.getCarryCheName(), _unladenAgvDschWaGkey, _data.getUnitId());
        checkQcUnknownCntrMoveViaPlatformEvents(_data.getFetchCheName(), _qcDschWaGkey, _data.getUnitId(),
            _data.getQcRefId(), _data.getTeamsPosQcMainTrolley(), _data.getTeamsPosQcPlatform(),
            _data.getTeamsPosQcPortalTrolley(), _data.getTeamsPosAgv());
        // These three EC events are asserted against the QC WA and the QC reference id. Only QCFL
        // also carries a slot, the AGV slot.
        assertEcEvent(_data.getFetchCheName(), "UCIM", _qcDschWaGkey, null,
            _data.getQcRefId(), null, null, true);
        assertEcEvent(_data.getFetchCheName(), "UCID", _qcDschWaGkey, null,
            _data.getQcRefId(), null, null, true);

        assertEcEvent(_data.getFetchCheName(), "QCFL", _qcDschWaGkey, null,
            _data.getQcRefId(), _data.getLocSlotAgv(), null, true);

        checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvDschWaGkey, _data.getUnitId());
        checkAscContainerMoveEvents(_data.getPutCheName(), _putAscDschWaGkey, _data.getUnitId());

        reportUncheckedEcEvents(_data.getUnitId());

        // Transactionize
        endHibernate();
    }

    /**
     * The checks for the emulated ECI TEAMS orders.
     * 
     * @throws BizViolation What is says.
     */
    private void checkTeamsAscOrders() throws BizViolation {
        assertTeamsAscOrderCompleted(_putAscDschWaGkey, _data.getPutCheName(), _data
            .getUnitId(), _data.getTeamsAscPosWsTzSlot(), _data.getTeamsPosDestination());
    }

    /**
     * The checks for the emulated ECI TEAMS commands.
     * 
     * @throws BizViolation What is says.
     */
    private void checkTeamsAscCommands() throws BizViolation {
        assertTeamsAscCommandCompleted(_putAscDschWaGkey, _data.getPutCheName(), _data
            .getUnitId(), _data.getTeamsAscPosWsTzSlot(), _data.getTeamsPosDestination());
    }

    /**
     * The checks for the emulated ECI TEAMS orders.
     * 
     * @throws BizViolation What is says.
     */
    private void checkTeamsAgvOrders() throws BizViolation {
        // The unladen order is a RECEIVE with no unit and door UNKNOWN, ending at the QC TP
        // position. The laden order is a DELIVER with the unit and door WATERSIDE, ending at the
        // WS TZ slot. Both use the WQ of the carry WI.
        assertTeamsAgvOrderCompleted(_unladenAgvDschWaGkey, _data.getCarryCheName(),
            "RECEIVE", null, DEST_DOOR_RECEIVE, null, null, _data.getTeamsPosQcTp(), getWqNameFromWiGkey(_data
                .getCarryWiGkey()));
        assertTeamsAgvOrderCompleted(_ladenAgvDschWaGkey, _data.getCarryCheName(),
            "DELIVER", _data.getUnitId(), DEST_DOOR_DELIVER, null, null, _data.getTeamsPosWsTzSlot(),
            getWqNameFromWiGkey(_data.getCarryWiGkey()));
    }

    /**
     * The checks for the emulated ECI TEAMS commands.
     *
     * @throws BizViolation What is says.
     */
    private void checkTeamsAgvCommands() throws BizViolation {
        assertTeamsAgvCommandCompleted(_unladenAgvDschWaGkey, _data.getCarryCheName(), "RECEIVE", null, null,
            _data.getTeamsPosQcTp());
        assertTeamsAgvCommandCompleted(_ladenAgvDschWaGkey, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), null,
            _data.getTeamsPosWsTzSlot());
    }

    /**
     * The checks for the emulated ECI TEAMS orders.
     * 
     * @throws BizViolation What is says.
     */
    private void checkTeamsQcOrders() throws BizViolation {
        assertTeamsQcOrderCompleted(_qcDschWaGkey, _data.getFetchCheName(), _data
            .getUnitId(), _data.getQcRefId(), _data.getQcTransId());
    }

    /**
     * The checks for the emulated ECI TEAMS commands.
     *
     * @throws BizViolation What is says.
     */
    private void checkTeamsQcCommands() throws BizViolation {
        assertTeamsQcCommandCompleted(_qcDschWaGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getQcRefId(), _data.getQcTransId());
    }

    /**
     * The checks for the emulated ECI TEAMS work instruction.
     *
     * @throws BizViolation if it fails.
     */
    private void checkTeamsWorkInstructionStatus() throws BizViolation {
        assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
        assertTeamsWorkInstructionStatus(_putDischWiGkey, WiMoveStageEnum.COMPLETE);
    }

    /** {@inheritDoc} */
    @Override
    public Object call() throws Exception {
        // Unlike testQcDischargeJobExecution, this path starts no dispatch jobs and installs no
        // callback. It only removes the callback when done.
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        try {
            LOGGER.info("Performing discharge for " + _data.getUnitId());
            executeQcDischarge();
        } finally {
            testComponent.removeEventCallback(this);
        }
        // A new Object is returned only as a non-null result.
        return new Object();
    }

    /**
     * Accessor for the BasicVesselDschOnAgv test data.
     * 
     * @return this class' test data.
     */
    public BasicVesselDschOnAgvJobTestData getTestData() {
        return _data;
    }

    // Logger instance
    private static final Logger LOGGER          = Logger.getLogger(BasicQcDischargeJobExecutionSaTestSuite.class);

    // Primary key of the ASC put work instruction
    private Serializable        _putDischWiGkey;

    // Linked primary keys
    private Serializable        _qcDschWaGkey        = -1L;
    /**
     * -1L marks a job whose WA key has not been seen yet. It also keeps the equals calls on these
     * fields from ever being made on null.
     */
    private Serializable        _unladenAgvDschWaGkey = -1L;
    private Serializable        _ladenAgvDschWaGkey   = -1L;
    private Serializable        _putAscDschWaGkey    = -1L;

    // Test data to be used during testing
    private BasicVesselDschOnAgvJobTestData _data;

    /**
     * Sent as the capture operation, Image first and then Identify.
     */
    private String              _unitCaptureOperationImage = "Image";
    private String              _unitCaptureOperationIdentify = "Identify";

    // scopecoordinates to be passed over web service
    private ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

    private static final String DEST_DOOR_RECEIVE = "UNKNOWN";
    private static final String DEST_DOOR_DELIVER = "WATERSIDE";

    /**
     * Each waitForCheckListItem call in performScenario gets 180 seconds, so the six waits
     * together allow up to 1080 seconds.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180; 

    static {
        // At INFO level, the debug lines in this class are not logged.
        LOGGER.setLevel(Level.INFO);
    }
}
