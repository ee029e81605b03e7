/*
 * Runs and verifies an automated vessel load of one container: an ASC fetch job, an unladen AGV
 * job, a laden AGV job and a QC put job. Each test sets scenario flags, and
 * assertProperQcLoadJobExecution resets the data and starts the base-class run; call() runs
 * performTestScenario and then verifyTestOutcome. While the scenario runs, evaluateEventChecklist
 * receives bus messages, learns the four work assignment keys from them and ticks the checklist
 * items that performTestScenario waits on. verifyTestOutcome reads the same learned keys to check
 * work assignments, work instructions, EC events and the AutoDB order and command tables, so it
 * depends on the event pass having filled them.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.services.ServicesField;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Implements Callable so call() can run the scenario and its verification and then always detach
 * this instance from the test component's event callbacks.
 */
public class BasicQcLoadJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

    /**
     * @param inTestName used for junit's test name
     */
    public BasicQcLoadJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {
        // When this check returns true, setup returns before test data, the emulation scenario or
        // the base setUp are configured.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }

        // setTestData asserts that _data is still null, so test data can be attached only once per
        // instance.
        setTestData(BasicVesselLoadJobTestData.getVesselLoadJobTestData());

        // The scenario maps the QC reference id to three QC steps in order (platform with transfer
        // point, main trolley, destination) and links the transfer-point handoff key back to that
        // reference id; it reads _data, which must already be set above.
        setSetupEciEmulationScenarioFn(new Runnable() {
            @Override
            public void run() {
                EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
                EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
                eciEmulationContext
                    .setEciEmulationScenario(getEciEmulationTestHelper().createStandardEmulationScenario()
                        .setReferenceIdToQcSteps(_data.getQcRefId(),
                            new EciEmulationQcStepData(_data.getAutoDbPosQcPlatform(), _data.getAutoDbPosQcTp()),
                            new EciEmulationQcStepData(_data.getAutoDbPosQcMainTrolley()),
                            new EciEmulationQcStepData(_data.getDestinationPositionEcsFormat())
                        ).setHandoffVisitKeyToReferenceIds(_data.getAutoDbPosQcTp(), _data.getQcRefId())
                    );
            }
        });

        // The command helper is built after super.setUp because it reads the ESB configuration
        // type from the emulation context and asserts that it is non-null.
        super.setUp();
        setUpAutoDbCommandEmulationHelper();
    }

    /**
     * Basic test for a single container load job
     */
    public void testQcLoad() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        assertProperQcLoadJobExecution();
    }

    /**
     * Tests the load job with the laden AGV work assignment expedited
     */
    public void testQcLoadForExpeditedLadenAgv() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // Makes performTestScenario expedite the laden AGV assignment once it enters the parallel
        // buffer, and makes checkAutoDbAgvOrders expect BYPASS_SEQUENCE to be YES instead of NO.
        _expediteAgvOrderFlag = true;
        assertProperQcLoadJobExecution();
    }

    /**
     * Tests the scenario where an presumed cntr id is not provided by the AGV
     */
    public void testQcLoadFromUnknownAgv() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // With this flag the QC command is sent with a null presumed container id and AGV.UNKNOWN
        // as the position on the AGV.
        _presumedCntrIdIsAbsent = true;
        assertProperQcLoadJobExecution();
    }

    /**
     * Tests the scenario where the unit is captured and identified before a completed QC command is inserted
     */
    public void testQcLoadOcrBeforeQcCommands() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        // Together these flags move image capture and identification ahead of the QC command, send
        // that command as COMPLETE, drop QC_LOAD_ON_PLATFORM from the checklist and switch
        // checkEcEvents and assertQcTimeFields to their alternate expectations.
        _identifyBeforeQcLoadCommand = true;
        _insertCompletedQcCommand = true;
        assertProperQcLoadJobExecution();
    }

    private void assertProperQcLoadJobExecution() throws Exception {
        // _data.reset() runs inside its own ECI-user Hibernate session before the base run starts.
        resetTestData();
        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void performTestScenario() throws Exception {
        _timer.reportInterval("Start Execution Timer", true /* report on init */);

        // Nothing is sent to the QC until LADEN_AGV_LOAD_JOB_ARRIVED, which is ticked only after
        // the laden key is learned and a CHE job step reaches ATSHIPTODROPCNTR; each wait is
        // bounded by MAX_TESTCOMPLETION_TIME_SECS.
        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Early-identify path: both capture operations run before any QC command exists, so the
        // UCIM and UCID assertions pass null in the third argument, the slot that checkEcEvents
        // later fills with _qcLoadWaGkey.
        if (_identifyBeforeQcLoadCommand) {
            triggerLoadUnitCapture(UNITCAPTUREOPERATION_IMAGE);
            triggerLoadUnitCapture(UNITCAPTUREOPERATION_IDENTIFY);
            // Pauses between the capture web-service calls and the EC event assertions.
            sleep(15);
            startHibernateWithEciUser();
            assertEcEvent(_data.getPutCheName(), "UCIM", null, null, _data.getQcRefId(), null, null, true);
            assertEcEvent(_data.getPutCheName(), "UCID", null, null, _data.getQcRefId(), null, null, true);
            endHibernate();
        }

        insertQcLoadCommand();

        // Waiting for LADEN_AGV_ENTERED_PARALLEL_BUFFER also ensures _ladenAgvLoadWaGkey has been
        // learned, since that item is ticked only by matching against it; the expedite then runs
        // under the admin context.
        if (_expediteAgvOrderFlag) {
            waitForCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, MAX_TESTCOMPLETION_TIME_SECS);
            signalExpediteWorkAssignment(getAdminUserContextAtYrd1111(), _ladenAgvLoadWaGkey);
        }

        // Normal path: waits for the QCPL platform EC event, checks that the QC order is still
        // WORKING with the NO flag, and only then triggers image capture and identification.
        if (!_identifyBeforeQcLoadCommand) {
            waitForCheckListItem(CheckListItem.QC_LOAD_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
            sleep(1);
            checkAutoDbQcOrderProgressBeforeImageCapture();
            triggerLoadUnitCapture(UNITCAPTUREOPERATION_IMAGE);
            triggerLoadUnitCapture(UNITCAPTUREOPERATION_IDENTIFY);
            sleep(15);
            startHibernateWithEciUser();
            assertEcEvent(_data.getPutCheName(), "UCIM", null, null, _data.getQcRefId(), null, null, true);
            assertEcEvent(_data.getPutCheName(), "UCID", null, null, _data.getQcRefId(), null, null, true);
            endHibernate();
        }

        // Both the laden AGV job and the QC job must complete before the checklist is reported and
        // asserted for the unit.
        waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");

        reportAndAssertCheckList(_data.getUnitId());
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // Entity-level checks run first and the AutoDB table checks after; checkChes runs only
        // when _standAlone is true, and setTestData sets it to false.
        checkWorkAssignments();

        checkWorkInstructions();
        checkUnitFacilityVisit();
        if (_standAlone) {
            checkChes();
        }
        checkEcEvents();

        checkAutoDbAscOrders();
        checkAutoDbAscCommands();
        checkAutoDbAgvOrders();
        checkAutoDbAgvCommands();
        checkAutoDbQcOrders();
        checkAutoDbQcCommands();
        checkAutoDbWorkInstructionStatus();
    }

    private void insertQcLoadCommand() {
        LOGGER.info("triggering workflow for " + _data.getQcRefId() + " at " + _data.getPutCheName());
        // Creates the helper on demand if setUp has not created it.
        if (_autodbCommandEmulationHelper == null) {
            setUpAutoDbCommandEmulationHelper();
        }

        assertNotNull(_autodbCommandEmulationHelper);

        // Example: with _presumedCntrIdIsAbsent true the command carries presumedCntrId null and
        // posOnAgv "AGV.UNKNOWN"; otherwise it carries the unit id and the position on the ITV in
        // ECS format.
        String presumedCntrId = _presumedCntrIdIsAbsent ? null : _data.getUnitId();
        String posOnAgv = _presumedCntrIdIsAbsent ? "AGV.UNKNOWN" : _data.getPosOnItvEcsFormat();

        // The COMPLETE variant uses fixed spreader and vessel positions instead of posOnAgv;
        // checkEcEvents later expects that same vessel slot on the QCPL event. The WORKING variant
        // names posOnAgv as its source.
        if (_insertCompletedQcCommand) {
            _autodbCommandEmulationHelper.emulateQcCommand(
                _data.getPutCheName(),
                _data.getQcRefId(),
                _data.getQcTransId(),
                presumedCntrId, /* presumed cntr id (based on the ensuing AGV) */

                "QCSPREADER.QC101.M.C.C",
                "VESSEL.C11.01.01.82",
                _data.getContainerLength(),
                _data.getContainerMeasuredWeightKg(),
                "COMPLETE"
            );
        } else {
            _autodbCommandEmulationHelper.emulateQcCommand(
                _data.getPutCheName(),
                _data.getQcRefId(),
                _data.getQcTransId(),

                presumedCntrId, /* presumed cntr id (based on the ensuing AGV) */

                posOnAgv,
                "QCSPREADER.QC101.P.C.C",
                _data.getContainerLength(),
                _data.getContainerMeasuredWeightKg(),
                "WORKING"
            );
        }
    }

    private void setUpAutoDbCommandEmulationHelper() {
        // The helper is bound to the emulation context's ESB configuration type and to this test's
        // ECI adapter id.
        EciEmulationContext inEciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
        EsbConfigurationTypeEnum esbConfigurationTypeEnum = inEciEmulationContext.getEsbConfigurationTypeEnum();
        assertNotNull(esbConfigurationTypeEnum);

        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    private void triggerLoadUnitCapture(@NotNull String inUnitCaptureOperation) throws Exception {
        LOGGER.info("triggering capture (" + _data.getUnitId() + ") for " +
            _data.getQcRefId() + " at " + _data.getPutCheName());

        // Authenticates as admin with empty scope coordinates. The capture operation is passed
        // twice, as the operation and as the final argument, and the QC transaction id is sent as
        // a string.
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        CasTestUtils.invokeWSForUnitCaptureAndVerify(
            _data.getCvId(),
            _data.getQcRefId(),
            String.valueOf(_data.getQcTransId()),
            _data.getPutCheName(), inUnitCaptureOperation, _data.getUnitId(), String.valueOf(7000),
            adminUserContext, _scopeCoordinatesWSType, inUnitCaptureOperation);
    }

    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _data.reset();
        endHibernate();
    }


    // --------------------------------------------------------------------------
    // Test Data Related Methods
    // --------------------------------------------------------------------------
    public void setTestData(@NotNull BasicVesselLoadJobTestData inData) {
        // Clears _standAlone, empties the checklist and restarts the execution timer.
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true /* report on init */);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        CheckListItem.values();

        // When identification precedes a completed command, no QC_LOAD_ON_PLATFORM mark is
        // expected; complementOf returns the other 26 of the 27 items in declaration order.
        if (_identifyBeforeQcLoadCommand && _insertCompletedQcCommand) {
            EnumSet<CheckListItem> values = EnumSet.complementOf(EnumSet.of(CheckListItem.QC_LOAD_ON_PLATFORM));
            return values.toArray(new ICheckListItem[values.size()]);
        }

        return CheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast to BaseBusEvent; the debug line is logged only if LOGGER's level is
        // lowered below INFO.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "]" +
            " CorrelationId[" + inMessage.getCorrelationId() + "]" +
            " Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // isEventOfInterest filters on the learned keys, the carry CHE and the test unit before
        // any checklist item is considered.
        if (!isEventOfInterest(inEvent)) {
            return;
        }
        // A work assignment event whose CHE is the fetch CHE gives its primary key as the ASC
        // assignment key; every later matching event overwrites it with its own key.
        if (_data.getFetchCheGkey() != null && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            _fetchAscLoadWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.ASC_LOAD_JOB_DISPATCHED, _data.getUnitId());
        }

        // Likewise, the put CHE's assignment key becomes _qcLoadWaGkey and QC_LOAD_JOB_STARTED is
        // ticked.
        if (_data.getPutCheGkey() != null && _data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            _qcLoadWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            markCheckListItem(CheckListItem.QC_LOAD_JOB_STARTED, _data.getUnitId());
        }

        // The carry CHE serves two assignments, which are told apart only by order: the first
        // matching event sets the unladen key, and a later one, while the laden key is still -1,
        // sets the laden key.
        if (_data.getCarryCheGkey() != null && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // unladen must precede laden
            if (_unladenAgvLoadWaGkey.equals(-1L)) { // not yet set
                _unladenAgvLoadWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED, _data.getUnitId());
            } else if (!_unladenAgvLoadWaGkey.equals(-1L) && _ladenAgvLoadWaGkey.equals(-1L) /* laden not yet set */) {
                _ladenAgvLoadWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED, _data.getUnitId());
            }
        }

        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

        // The ASC pickup is detected when a work instruction reaches CARRY_UNDERWAY under the ASC
        // assignment; its key is the only source of _fetchLoadWiGkey, which the work instruction
        // checks later hydrate.
        if (wiVao != null &&
            WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
            _fetchAscLoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
            _fetchLoadWiGkey = wiVao.getEntityPrimaryKey();
            markCheckListItem(CheckListItem.ASC_LOAD_JOB_LIFTED, _data.getUnitId());
        }

        // The else-if means one event can tick at most one arrival item, and the unladen test
        // comes first.
        if (!_unladenAgvLoadWaGkey.equals(-1L) && CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED, _data.getUnitId());
        } else if (!_ladenAgvLoadWaGkey.equals(-1L) && CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
            markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, _data.getUnitId());
        }

        // UCIM and UCID EC events count only when they are on the put CHE, linked to the QC
        // assignment and have a sub type other than 44; the sub type is cast to Long here.
        if (_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
            "UCIM".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
            _qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
            !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
            markCheckListItem(CheckListItem.QC_LOAD_IMG_CAPTURED, _data.getUnitId());
        }

        if (_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
            "UCID".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
            _qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
            !((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
            markCheckListItem(CheckListItem.QC_LOAD_IDENTIFIED, _data.getUnitId());
        }

        // Bus-level ECI capture events can tick the same items by reference id alone, independent
        // of the EC event path above.
        if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
            String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
            if (_data.getQcRefId().equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_LOAD_IMG_CAPTURED);
            }
        }

        if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
            String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
            String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
            if (_data.getUnitId().equals(eventEquipmentId) && _data.getQcRefId().equals(eventRefId)) {
                markCheckListItem(CheckListItem.QC_LOAD_IDENTIFIED, _data.getUnitId());
            }
        }


        // Each learned assignment key routes its status changes to four items given in
        // initialized, sent, accepted, completed order.
        if (_fetchAscLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                _data.getUnitId(),
                CheckListItem.ASC_LOAD_JOB_INITIALIZED,
                CheckListItem.ASC_LOAD_JOB_SENT,
                CheckListItem.ASC_LOAD_JOB_ACCEPTED,
                CheckListItem.ASC_LOAD_JOB_COMPLETED);
        }

        if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                _data.getUnitId(),
                CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
                CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
                CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
                CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
        }

        if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent,
                _data.getUnitId(),
                CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED,
                CheckListItem.LADEN_AGV_LOAD_JOB_SENT,
                CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED,
                CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
        }

        // Parallel-buffer entry and exit are attributed by comparing the event's key with the
        // unladen key first and then with the laden key.
        if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())) {
            if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
            } else if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, _data.getUnitId());
            }
        }

        if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())) {
            if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
            } else if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.LADEN_AGV_EXITED_PARALLEL_BUFFER, _data.getUnitId());
            }
        }

        // The QCPL event must be at the QC platform slot; comparing through Long.valueOf(44L) also
        // accepts a null sub type without error.
        if (_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
            _data.getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
            "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
            _qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
            !Long.valueOf(44L).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {
            markCheckListItem(CheckListItem.QC_LOAD_ON_PLATFORM, _data.getUnitId());
        }

        // QC job completion is taken only from an entity update that carries the COMPLETED status
        // on the QC assignment.
        if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
            _qcLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
            WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            markCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, _data.getUnitId());
        }
    }

    private void signalExpediteWorkAssignment(@NotNull UserContext inUserContext, @NotNull Serializable inWaGkey) throws BizViolation {
        LogUtils.forceLogAtInfo(LOGGER, String.format("signaling expedite work assignment(%s)", inWaGkey));

        // Errors are gathered in the collector and thrown as one BizViolation qualified at SEVERE,
        // so a rejected expedite fails the test.
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        getControlBizFacade().expediteWorkAssignment(inUserContext, messageCollector, inWaGkey);
        if (messageCollector.hasError()) {
            throw ArgoUtils.unWrapAsSingleBizViolation(messageCollector, MessageLevel.SEVERE /* qualifying level */);
        }
    }

    /**
     * WorkAssignment events pass only if their key equals one of the four learned keys, each of
     * which is -1 until learned; Che events pass only for the carry CHE; anything not matched
     * falls back to isEventForTestUnit with the unit yard visit key.
     */
    private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            isOfInterest = waGkey != null && (waGkey.equals(_unladenAgvLoadWaGkey)
                || waGkey.equals(_fetchAscLoadWaGkey) || waGkey.equals(_ladenAgvLoadWaGkey)
                || waGkey.equals(_qcLoadWaGkey));
        }

        else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }

        return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
    }

    @Override
    public boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey) throws BizViolation {
        // Starts from the base-class answer and only tries to widen it for work assignments.
        Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
        // A work assignment the base class did not match counts if at least one EC event exists
        // for the put CHE, the QC reference id and that assignment key; this runs a domain query
        // per such event.
        if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {

            Serializable waGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
            if (waGkey != null) {

                DomainQuery domainQuery = QueryUtils
                    .createDomainQuery("EcEvent")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, _data.getPutCheName()))
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, _data.getQcRefId()))
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));

                BizResponse response = CrudDelegate.doDomainQuery(inEvent.getUserContext(), domainQuery);
                isForTestUnit = response.getQueryResult() != null && response.getQueryResult().getCurrentResultCount() > 0;
            }
        }

        else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
            isForTestUnit = _data.getQcRefId().equals(
                inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
        } else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
            isForTestUnit = _data.getQcRefId().equals(
                inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
        }

        return isForTestUnit;
    }

    // --------------------------------------------------------------------------
    // Assertions and Checks
    // --------------------------------------------------------------------------
    private void checkWorkInstructions() {
        // Both the ASC and the carry work instructions must be COMPLETE; the time-field helpers
        // run after this session ends and each opens its own.
        startHibernateWithEciUser();

        WorkInstruction wi = WorkInstruction.hydrate(_fetchLoadWiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

        wi = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

        endHibernate();

        assertFetchCheTimeFields(_data.getFetchCheName(), _fetchLoadWiGkey, _fetchAscLoadWaGkey);
        assertCarryCheTimeFields();
        assertQcTimeFields();
        assertWiMvhsCheIdFields();
    }

    private void checkWorkAssignments() {
        // All four learned assignments must be complete; a key still at -1 means its dispatch
        // event was never seen.
        startHibernateWithEciUser();
        assertWaComplete(_fetchAscLoadWaGkey);
        assertWaComplete(_unladenAgvLoadWaGkey);
        assertWaComplete(_ladenAgvLoadWaGkey);
        assertWaComplete(_qcLoadWaGkey);
        endHibernate();
    }

    private void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        WorkInstruction fetchWi = WorkInstruction.hydrate(_fetchLoadWiGkey);
        WorkInstruction carryWi = _data.getCarryWi();
        // The carry instruction's move history must name the fetch, carry and put CHEs in turn,
        // while the ASC instruction names the fetch CHE in all three places.
        assertMoveHistoryCheId(carryWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
        assertMoveHistoryCheId(fetchWi, _data.getFetchCheName(), _data.getFetchCheName(), _data.getFetchCheName());
        endHibernate();
    }

    private void assertCarryCheTimeFields() {
        startHibernateWithEciUser();
        WorkInstruction carryWi = _data.getCarryWi();
        String fetchChe = _data.getFetchCheName();
        String carryChe = _data.getCarryCheName();
        String putChe = _data.getPutCheName();

        // Each time field is matched against the EC event type named here on the given CHE and
        // assignment: AYCO for the unladen leg, DSPT and AVDR for the laden leg, and DSPT for the
        // ASC and QC dispatches.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryChe, "AYCO", _unladenAgvLoadWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryChe, "AYCO", _unladenAgvLoadWaGkey);

        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE)); // AGVFetched

        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryChe, "DSPT", _ladenAgvLoadWaGkey); // AGVDispatch (Laden Operation)
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, ServicesMovesField.MVE_TIME_CARRY_CHE_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE)); // AGVCarryCheDispatched

        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryChe, "AVDR", _ladenAgvLoadWaGkey); // Laden Operation
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryChe, "AVDR", _ladenAgvLoadWaGkey); // Laden Operation

        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchChe, "DSPT", _fetchAscLoadWaGkey); // ASC dispatch
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, putChe, "DSPT", _qcLoadWaGkey); // QC dispatch
        endHibernate();
    }

    private void assertQcTimeFields() {
        startHibernateWithEciUser();
        WorkInstruction carryWi = _data.getCarryWi();
        String putChe = _data.getPutCheName();
        // The QC dispatch time is compared with the earliest PUT-role move event by applied date.
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, ServicesMovesField.MVE_TIME_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));  // QCDispatched

        // Only in the plain scenario: per the trailing notes, the earliest QCFL and QCPL events
        // are the portal trolley's and the latest are the main trolley's, checked against
        // ascending and descending move events respectively.
        if (!_identifyBeforeQcLoadCommand && !_insertCompletedQcCommand) {
            EcEvent portalQCFL = EcEvent.findEarliestEcEventOfType(putChe, "QCFL", (Long)_qcLoadWaGkey);
            assertEcEventMvEventTimeField(portalQCFL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));      // portal trolley, earliest

            EcEvent portalQCPL = EcEvent.findEarliestEcEventOfType(putChe, "QCPL", (Long)_qcLoadWaGkey);
            assertEcEventMvEventTimeField(portalQCPL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));      // portal trolley, earliest

            EcEvent mainQCFL = EcEvent.findLatestEcEventOfType(putChe, "QCFL", (Long)_qcLoadWaGkey);
            assertEcEventMvEventTimeField(mainQCFL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_FETCH, Ordering.desc(ServicesField.EVNT_APPLIED_DATE));         // main trolley, latest

            EcEvent mainQCPL = EcEvent.findLatestEcEventOfType(putChe, "QCPL", (Long)_qcLoadWaGkey);
            assertEcEventMvEventTimeField(mainQCPL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.desc(ServicesField.EVNT_APPLIED_DATE));         // main trolley, latest
        }

        endHibernate();
    }

    private void checkChes() {
        startHibernateWithEciUser();
        // Both the fetch CHE and the carry CHE must have returned to IDLE.
        assertEquals(CheJobStepStateEnum.IDLE, _data.getFetchChe().getCheJobStepStateEnum());
        assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();
        // The unit's last known slot must equal the destination, and its transit state must be
        // S60_LOADED.
        assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());
        assertEquals("Unit facility visit's transit state should be ",
            UfvTransitStateEnum.S60_LOADED, _data.getUfv().getUfvTransitState());
        endHibernate();
    }

    private void checkEcEvents() {
        startHibernateWithEciUser();
        // Checks the EC events of each job in the order of the move, and an EXPB check for each of
        // the two AGV assignments.
        checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchAscLoadWaGkey, _data.getUnitId());
        checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenAgvLoadWaGkey, _data.getUnitId());
        assertEcEvents(_data.getCarryCheName(), _unladenAgvLoadWaGkey, "EXPB", 1);
        checkAgvDeliverToQcEvents(_data.getCarryCheName(), _ladenAgvLoadWaGkey, _data.getUnitId());
        assertEcEvents(_data.getCarryCheName(), _ladenAgvLoadWaGkey, "EXPB", 1);

        // The completed-command scenario expects DSPT, QCPL at the fixed vessel slot, TROK and
        // CMPL on the QC assignment instead of the full platform sequence.
        if (_identifyBeforeQcLoadCommand && _insertCompletedQcCommand) {
            assertEcEvent(_data.getPutCheName(), "DSPT", _qcLoadWaGkey, _data.getUnitId(), _data.getQcRefId(),
                null, null, null, true);
            assertEcEvent(_data.getPutCheName(), "QCPL", _qcLoadWaGkey, _data.getUnitId(), _data.getQcRefId(),
                null, "VESSEL.C11.01.01.82", null, true);
            assertEcEvent(_data.getPutCheName(), "TROK", _qcLoadWaGkey, null, _data.getQcRefId(),
                null, null, null, true);
            assertEcEvent(_data.getPutCheName(), "CMPL", _qcLoadWaGkey, _data.getUnitId(), _data.getQcRefId(),
                null, null, null, null, true);
        } else {
            checkQcKnownCntrMoveViaPlatformEvents(_data.getPutCheName(), _qcLoadWaGkey, _data.getUnitId(), _data.getQcRefId(),
                _data.getQcPortalTrolleyPositionEcsFormat(), _data.getAutoDbPosQcPlatform(), _data.getAutoDbPosQcMainTrolley(), _data.getDestinationPositionEcsFormat());
        }

        // In every scenario UCIM and UCID must finally be linked to the QC assignment, including
        // the early-identify case where they were first asserted without one; remaining unchecked
        // events are then reported.
        assertEcEvent(_data.getPutCheName(), "UCIM", _qcLoadWaGkey, null, _data.getQcRefId(), null, null, true);
        assertEcEvent(_data.getPutCheName(), "UCID", _qcLoadWaGkey, null, _data.getQcRefId(), null, null, true);
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    private void checkAutoDbAscOrders() throws BizViolation {
        // The ASC order must run from the origin position to the AutoDB waterside transfer-zone
        // slot.
        getEciAssertionHelper().assertAscOrderCompleted(_fetchAscLoadWaGkey, _data.getFetchCheName(), _data.getUnitId(),
            _data.getOriginPositionEcsFormat(), _data.getAutoDbAscPosWsTzSlot(), null);
    }

    private void checkAutoDbAscCommands() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_fetchAscLoadWaGkey, _data.getFetchCheName(), _data.getUnitId(),
            _data.getOriginPositionEcsFormat(), _data.getAutoDbAscPosWsTzSlot());
    }

    /**
     * The unladen order is a RECEIVE ending at the waterside transfer-zone slot; the laden order
     * is a DELIVER to the QC transfer point with LOWBOLLARD; both reference the carry instruction
     * and its work queue name.
     */
    private void checkAutoDbAgvOrders() throws BizViolation {
        getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvLoadWaGkey, _data.getCarryCheName(), "RECEIVE",
            _data.getUnitId(), (Long)_data.getCarryWiGkey(), "UNKNOWN",
            null, null, null, _data.getAutoDbPosWsTzSlot(), getWqNameFromWiGkey(_data.getCarryWiGkey()));

        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvLoadWaGkey, _data.getCarryCheName(), "DELIVER",
            _data.getUnitId(), (Long)_data.getCarryWiGkey(), "LOWBOLLARD",
            null, null, null, _data.getAutoDbPosQcTp(), getWqNameFromWiGkey(_data.getCarryWiGkey()));

        // the laden order bypasses the sequence only when expedited
        getEciAssertionHelper().assertWaRefTableValue(
            _expediteAgvOrderFlag ? "YES" : "NO",
            "AGV_ORDERS", "BYPASS_SEQUENCE", _ladenAgvLoadWaGkey
        );
    }

    private void checkAutoDbAgvCommands() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvLoadWaGkey, _data.getCarryCheName(), "RECEIVE",
            _data.getUnitId(), null, _data.getAutoDbPosWsTzSlot());
        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvLoadWaGkey, _data.getCarryCheName(), "DELIVER",
            _data.getUnitId(), null, _data.getAutoDbPosQcTp());
    }

    private void checkAutoDbQcOrders() throws BizViolation {
        // The QC order must complete with LOWBOLLARD and the carry instruction's key.
        getEciAssertionHelper().assertQcOrderCompleted(_qcLoadWaGkey, _data.getPutCheName(), _data.getUnitId(),
            _data.getQcRefId(), _data.getQcTransId(), "LOWBOLLARD", (Long)_data.getCarryWiGkey());
    }

    private void checkAutoDbQcOrderProgressBeforeImageCapture() throws BizViolation {
        // Before capture the order is WORKING with no unit id and the NO flag.
        getEciAssertionHelper().assertQcOrderState(_qcLoadWaGkey, _data.getPutCheName(), null,
            _data.getQcRefId(), _data.getQcTransId(), "WORKING", null, "NO", null, null);
    }

    private void checkAutoDbQcOrderProgressBeforeIdentification() throws BizViolation {
        // Between image capture and identification the order is IMAGE_CAPTURED, with YES unless
        // the presumed container id was left out.
        getEciAssertionHelper().assertQcOrderState(_qcLoadWaGkey, _data.getPutCheName(), null,
            _data.getQcRefId(), _data.getQcTransId(),
            "WORKING", "IMAGE_CAPTURED",
            _presumedCntrIdIsAbsent ? "NO" : "YES",
            null, null);
    }

    private void checkAutoDbQcOrderProgressAfterIdentification() throws BizViolation {
        // After identification the order carries the unit id, UNIT_IDENTIFIED, YES, LOWBOLLARD and
        // the carry instruction's key.
        getEciAssertionHelper().assertQcOrderState(_qcLoadWaGkey, _data.getPutCheName(), _data.getUnitId(),
            _data.getQcRefId(), _data.getQcTransId(), "WORKING",
            "UNIT_IDENTIFIED", "YES", "LOWBOLLARD", (Long)_data.getCarryWiGkey());
    }

    private void checkAutoDbQcCommands() throws BizViolation {
        getEciAssertionHelper().assertQcCommandCompleted(_qcLoadWaGkey, _data.getPutCheName(), _data.getUnitId(),
            _data.getQcRefId(), _data.getQcTransId());
    }

    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        // AutoDB must report both the ASC and the carry work instructions as COMPLETE.
        getEciAssertionHelper().assertWorkInstructionStatus(_fetchLoadWiGkey, "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
    }

    // --------------------------------------------------------------------------
    // Executor methods
    // --------------------------------------------------------------------------
    @Override
    public Object call() throws Exception {
        // The callback is removed in finally, so this instance stops receiving events even when
        // the scenario or the verification throws.
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        try {
            LOGGER.info("Loading Unit " + _data.getUnitId());
            performTestScenario();
            verifyTestOutcome();
        } finally {
            testComponent.removeEventCallback(this);
        }

        return new Object(); // dummy return needed to satisfy Callable<Object>
    }

    // --------------------------------------------------------------------------
    // Inner Class
    // --------------------------------------------------------------------------
    private enum CheckListItem implements ICheckListItem {
        UNLADEN_AGV_LOAD_JOB_DISPATCHED,
        UNLADEN_AGV_LOAD_JOB_INITIALIZED,
        UNLADEN_AGV_LOAD_JOB_SENT,
        UNLADEN_AGV_LOAD_JOB_ACCEPTED,
        UNLADEN_AGV_ENTERED_PARALLEL_BUFFER,
        UNLADEN_AGV_EXITED_PARALLEL_BUFFER,
        UNLADEN_AGV_LOAD_JOB_ARRIVED,
        UNLADEN_AGV_LOAD_JOB_COMPLETED,

        ASC_LOAD_JOB_DISPATCHED,
        ASC_LOAD_JOB_INITIALIZED,
        ASC_LOAD_JOB_SENT,
        ASC_LOAD_JOB_ACCEPTED,
        ASC_LOAD_JOB_LIFTED,
        ASC_LOAD_JOB_COMPLETED,

        LADEN_AGV_LOAD_JOB_DISPATCHED,
        LADEN_AGV_LOAD_JOB_INITIALIZED,
        LADEN_AGV_LOAD_JOB_SENT,
        LADEN_AGV_LOAD_JOB_ACCEPTED,
        LADEN_AGV_ENTERED_PARALLEL_BUFFER,
        LADEN_AGV_EXITED_PARALLEL_BUFFER,
        LADEN_AGV_LOAD_JOB_ARRIVED,
        LADEN_AGV_LOAD_JOB_COMPLETED,

        QC_LOAD_JOB_STARTED,
        QC_LOAD_ON_PLATFORM,
        QC_LOAD_IMG_CAPTURED,
        QC_LOAD_IDENTIFIED,
        QC_LOAD_JOB_COMPLETED
    }

    public BasicVesselLoadJobTestData getTestData() {
        return _data;
    }
    // --------------------------------------------------------------------------
    // MEMBER VARIABLES
    // --------------------------------------------------------------------------
    private static final Logger LOGGER = Logger.getLogger(BasicQcLoadJobExecutionSaTestSuite.class);
    static {
        // Fixed at INFO, so debug lines are not logged unless the level is changed elsewhere.
        LOGGER.setLevel(Level.INFO);
    }
    /**
     * Upper bound in seconds passed to each waitForCheckListItem call.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
    /**
     * Operation names sent to the unit-capture web service, image first and identify second in
     * both capture paths.
     */
    private static final String UNITCAPTUREOPERATION_IMAGE = "Image";
    private static final String UNITCAPTUREOPERATION_IDENTIFY = "Identify";

    /**
     * Scenario flags default to false and are set by the test methods before
     * assertProperQcLoadJobExecution runs.
     */
    private boolean _expediteAgvOrderFlag;
    private boolean _presumedCntrIdIsAbsent; // false default : initial and most common scenario
    private boolean _identifyBeforeQcLoadCommand;
    private boolean _insertCompletedQcCommand;

    /**
     * Stays null until ASC_LOAD_JOB_LIFTED is ticked in evaluateEventChecklist.
     */
    private Serializable _fetchLoadWiGkey;

    /**
     * -1L marks an assignment key not yet learned; equals(-1L) compares against a boxed Long.
     */
    private Serializable _fetchAscLoadWaGkey = -1L;
    private Serializable _unladenAgvLoadWaGkey = -1L;
    private Serializable _ladenAgvLoadWaGkey = -1L;
    private Serializable _qcLoadWaGkey = -1L;

    private BasicVesselLoadJobTestData _data;
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType;

    {
        // Scope ids passed with every unit-capture web-service call.
        _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
    }

    /**
     * Created in setUp, or on demand in insertQcLoadCommand, and used only to emulate QC commands.
     */
    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
