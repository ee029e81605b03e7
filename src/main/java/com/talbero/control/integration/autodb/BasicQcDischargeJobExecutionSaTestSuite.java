/*
 * Drives one container's discharge end to end through the QC, the carry CHE (first unladen, then
 * laden) and the ASC, then checks the records left behind. Each test method sets a few flags and
 * prepares the data, then calls the inherited runner. performTestScenario moves the scenario
 * forward and blocks on checklist items. evaluateEventChecklist receives bus events from Mule,
 * records the work assignment gkeys (with -1L meaning "not yet seen") and marks the checklist
 * items those waits depend on. After the run, checkEcEvents and checkAutoDbAgvOrders check the
 * stored EC events and AGV orders against the recorded gkeys and the two flags.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.vessel.business.operation.VesselClass;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Implementing Callable lets several instances run the scenario at the same time, each one
 * handling its own unit's events and checklist.
 */
public class BasicQcDischargeJobExecutionSaTestSuite extends BaseAutoDischJobExecutionTestCase implements Callable<Object> {

    public BasicQcDischargeJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }


    /**
     * Baseline scenario with both flags false. The variant tests set their flag first and then
     * call this method, so the sequence is the same for all of them: check the environment, set up
     * emulation, reset data, run.
     */
    public void testQcDischarge() throws BizViolation {
        failIfNoAutoDbOrTeamsEci();

        setupTestSpecificEciEmulation();
        // The reset comes after the emulation setup, so the data is rebuilt under the
        // configuration this test has just chosen.
        resetTestData();

        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Both captures are triggered before any QC discharge command exists. The flag stays set on
     * this instance for the rest of its life.
     */
    public void testQcDischargeOcrBeforeQcCommands() throws BizViolation  {
        _identifyBeforeQcDschCommand = true;
        testQcDischarge();
    }

    public void testQcDischargeBentoViaBgndJob() throws BizViolation  {
        setRunDischargeBentoBgndJob(true);
        testQcDischarge();
    }

    /**
     * The carry CHE is held out of service, so the unladen job cannot be dispatched at the start.
     * performTestScenario puts it back to WORKING after the container has been identified on the
     * platform.
     */
    public void testQcDischargeAgvDispatchAfterDischOnPlatform() throws DeleteJobException, IOException, BizViolation {
        failIfNoAutoDbOrTeamsEci();
        try {
            _dispatchAgvAfterDschOnPlatform = true;
            setupTestSpecificEciEmulation();
            resetTestData();

            startHibernateWithEciUser();
            getTestData().getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
            endHibernate();

            // The finally block first closes any session a failure may have left open, then
            // restores WORKING in a new session. This keeps the out-of-service state from leaking
            // into later tests that share the data.
            runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
        } finally {
            endHibernate();
            startHibernateWithEciUser();
            getTestData().getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
            endHibernate();
        }
    }

    public void testQcDischargeOntoUnknownAgv() throws DeleteJobException, IOException, BizViolation {
        failIfNoAutoDbOrTeamsEci();

        // The flag changes the expected outcome in several places: the unladen job is counted as
        // completed when it is rejected, the ITV position is "AGV.UNKNOWN", the completion event
        // is ABCN and the RECEIVE order is expected to be canceled.
        setDischargeOnUnknownAgv(true);
        setupTestSpecificEciEmulation();
        resetTestData();

        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Moves the unit's actual inbound carrier visit to a new vessel visit in phase ARRIVED, then
     * runs the identify-first flow against that changed visit.
     */
    public void testQcDischargeOfUnitWithDifferentIbCV() throws DeleteJobException, IOException, BizViolation {
        failIfNoAutoDbOrTeamsEci();

        _identifyBeforeQcDschCommand = true;
        setupTestSpecificEciEmulation();
        resetTestData();

        startHibernateWithEciUser();

        VesselClass vesselClass = ControlTestUtils.setupDefaultVesselClass();
        CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit("DiffVV", vesselClass.getVesclassId(), "POPEYE", ContextHelper.getThreadFacility());
        vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
        // These two assertions make sure the unit already had an inbound visit and that the new
        // one differs from it, so the update below really changes something.
        assertNotNull(getTestData().getUfv().getUfvActualIbCv());
        assertFalse(getTestData().getUfv().getUfvActualIbCv().equals(vesselVisit));
        getTestData().getUfv().updateActualIbCv(vesselVisit);

        endHibernate();

        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Each waitForCheckListItem blocks until evaluateEventChecklist, running on the event path,
     * marks that item, with MAX_TESTCOMPLETION_TIME_SECS as the limit. The order of the waits
     * follows the order of the physical steps. The last wait is for the ASC completion
     * acknowledgement, and only then is the checklist reported.
     */
    protected void performTestScenario() throws Exception {
        _timer.reportInterval("Start Execution Timer", true);

        // Unless dispatch is delayed until the discharge is on the platform, the unladen job is dispatched at start
        if (!_dispatchAgvAfterDschOnPlatform) {
            // Wait for the unladen discharge job to arrive at the truck
            waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        }

        //test before discharge operations
        String unitCaptureOperationImage = "Image";
        // These operation names are passed to triggerDschUnitCapture. In the identify-first case
        // the matching UCIM and UCID EC events are asserted right away.
        String unitCaptureOperationIdentify = "Identify";

        // No QC work assignment exists yet in this branch, so both EC events are asserted with a
        // null work assignment argument. checkEcEvents later asserts them again against the QC job
        // gkey.
        if (_identifyBeforeQcDschCommand){
            triggerDschUnitCapture(unitCaptureOperationImage);
            triggerDschUnitCapture(unitCaptureOperationIdentify);
            // give the asynchronous capture processing time to finish
            sleep(2);
            startHibernateWithEciUser();
            assertEcEvent(getTestData().getFetchCheName(), "UCIM", null, null, getTestData().getQcRefId(), null, null, true);
            assertEcEvent(getTestData().getFetchCheName(), "UCID", null, null, getTestData().getQcRefId(), null, null, true);
            endHibernate();
        }

        // Place a QC Discharge order
        insertQcDschCommand();
        // In the normal order, the capture can only be triggered once the platform EC event has
        // marked QC_DSCH_ON_PLATFORM.
        if (!_identifyBeforeQcDschCommand){
            // Wait for the discharge to reach the QC platform
            waitForCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
            triggerDschUnitCapture(unitCaptureOperationImage);
            triggerDschUnitCapture(unitCaptureOperationIdentify);
        }

        // Discharge job should be dispatched now if dispatch occurs after discharge on platform
        if (_dispatchAgvAfterDschOnPlatform) {
            // The CHE is re-enabled only if no unladen job has been dispatched yet. The unit's
            // door direction is set to AFT in the same session.
            if (!isCheckListItemMarked(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED)) {
                LOGGER.info("Enabling the AGV to allow its dispatch after the discharge has been identified " +
                        "on the platform");
                startHibernateWithEciUser();
                getTestData().getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
                getTestData().getUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
                endHibernate();

            }
            // Wait for the unladen discharge job to arrive at the truck
            waitForCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        }


        // if discharge on UNKNOWN agv and the carry is still ready after the discharge step completes, cancel the
        // job, rewire the unknown discharge to the fore deck and dispatch the laden truck manually
        if (isDischargeOnUnknownAgv()) {
            // Waits until the QC job is complete. If the carry WI is still at CARRY_READY, the
            // unladen job is canceled, the WI is corrected onto the ITV at FWD with an AFT door,
            // and the laden ITV is dispatched by hand. Each dispatcher call runs in its own
            // session.
            waitForCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
            startHibernateWithEciUser();
            if (getTestData().getCarryWi().getWiMoveStage() == WiMoveStageEnum.CARRY_READY) {
                endHibernate();
                startHibernateWithEciUser();
                // cancel the current job
                getControlDispatcher().cancelDispatch(
                        WorkAssignment.hydrate(getUnladenAgvDschWaGkey()),
                        "Manually canceled", new Date());
                endHibernate();
                startHibernateWithEciUser();
                // Change the position, door and be done...
                getControlDispatcher().correctWiOnItv(getTestData().getCarryChe(),
                        getTestData().getCarryWi(), CarryPositionEnum.FWD, DoorDirectionEnum.AFT);
                endHibernate();
                startHibernateWithEciUser();
                // now send it
                getControlDispatcher().manuallyDispatchLadenItv(getTestData().getCarryChe());
            }
            // Closes whichever session is still open: the one from the stage check if the WI had
            // moved on, otherwise the one opened before the manual dispatch.
            endHibernate();
        }

        // Wait for the truck to receive a laden discharge job
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Correct the position
        startHibernateWithEciUser();
        // Rebuilds the unit's last known position with the same location type, id, gkey and slot,
        // but with the AFT key as its orientation. It then applies that position and the AFT door
        // direction and saves the unit before the laden job goes on.
        UnitFacilityVisit ufv = getTestData().getCarryWi().getWiUfv();
        assertNotNull(ufv);
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(),
                ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(),
                DoorDirectionEnum.AFT.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        HibernateApi.getInstance().saveOrUpdate(ufv);
        endHibernate();

        // Wait until the laden discharge completes
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);


        // Wait for the ASC Discharge to complete
        waitForCheckListItem(CheckListItem.ASC_DSCH_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        // The test is finished
        _timer.reportTotalInterval("End Execution Timer");

        // Pour the checklist report into the log.  Nothing beyond this point should add to the checklist.
        reportAndAssertCheckList(getTestData().getUnitId());
    }

    /**
     * Wraps the data reset in its own session so the reset state is in place before the scenario
     * opens any session of its own.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        getTestData().reset();
        endHibernate();
    }

    /**
     * @see com.talbero.control.integration.autodb.BaseAutoDischJobExecutionTestCase#evaluateEventChecklist(MuleMessage)
     */
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // The payload is cast without a check, so a message carrying anything other than a
        // BaseBusEvent throws a ClassCastException here.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] " + "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        if (isEventOfInterest(inEvent)) {
            ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

            // Find the QC discharge job
            if (getTestData().getFetchCheGkey() != null && getTestData().getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                setQcDschWaGkey((Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, getTestData().getUnitId());
            }

            // Find the ASC Discharge Job
            if (getTestData().getPutCheGkey() != null && getTestData().getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                setPutAscDschWaGkey((Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                markCheckListItem(CheckListItem.ASC_DSCH_JOB_DISPATCHED, getTestData().getUnitId());
            }

            // Find any truck work assignments. Unladen discharge first, then tracking laden discharges
            if (getTestData().getCarryCheGkey() != null && getTestData().getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                // -1L means "not yet recorded". The first event for the carry CHE gives the
                // unladen job gkey, the next gives the laden one, and later events change neither.
                // For example, events with primary keys 101 and then 102 leave unladen = 101 and
                // laden = 102.
                if (getUnladenAgvDschWaGkey().equals(-1L)) {
                    setUnladenAgvDschWaGkey((Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED, getTestData().getUnitId());
                } else if (!getUnladenAgvDschWaGkey().equals(-1L) && getLadenAgvDschWaGkey().equals(-1L)) {
                    setLadenAgvDschWaGkey((Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                    markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_DISPATCHED, getTestData().getUnitId());
                }
            }

            // is this the asc job's wi in a carry underway?
            if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && getPutAscDschWaGkey().equals(wiVao
                    .getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                setPutDischWiGkey(wiVao.getEntityPrimaryKey());
                markCheckListItem(CheckListItem.ASC_DSCH_JOB_LIFTED, getTestData().getUnitId());
            }

            // Mark unladen job arrival
            if (!getUnladenAgvDschWaGkey().equals(-1L) && CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, getTestData().getUnitId());
            }
            // Mark laden job arrival
            else if (!getLadenAgvDschWaGkey().equals(-1L) && CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_ARRIVED, getTestData().getUnitId());
            }

            // An image capture is matched on the QC reference id alone. An identification has to
            // match both the unit id and the reference id.
            if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())){
                String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
                if (getTestData().getQcRefId().equals(eventRefId)) {
                    markCheckListItem(CheckListItem.QC_DSCH_IMAGE_CAPATURED);
                }
            }

            if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())){
                String eventEquipmentId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
                String eventRefId = (String)inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
                if (getTestData().getUnitId().equals(eventEquipmentId) && getTestData().getQcRefId().equals(eventRefId)) {
                    markCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, getTestData().getUnitId());
                }
            }

            // Track the unladen AGV job to completion
            if (getUnladenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, getTestData().getUnitId(), CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT,
                        CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);

                // a rejected discharge job sent to an unknown agv counts as completed
                if (isDischargeOnUnknownAgv() && WaStatusEnum.REJECTED.equals((WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED, getTestData().getUnitId());
                }
            }

            // Track parallel buffer entries / exits for ITVs
            if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())) {
                if (getUnladenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
                } else if (getLadenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, getTestData().getUnitId());
                }
            }
            if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())) {
                if (getUnladenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
                } else if (getLadenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.LADEN_AGV_EXITED_PARALLEL_BUFFER, getTestData().getUnitId());
                }
            }

            // Mark the discharge on the QC platform
            if (getTestData().getFetchCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
                    getTestData().getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
                    "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
                    getQcDschWaGkey().equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
                    !Long.valueOf(44L).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {
                markCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, getTestData().getUnitId());
            }

            // Track the qc's progress
            if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
                    getQcDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
                    WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, getTestData().getUnitId());
            }

            // Track the laden AGV job to completion
            if (getLadenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, getTestData().getUnitId(), CheckListItem.LADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.LADEN_AGV_DSCH_JOB_SENT,
                        CheckListItem.LADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.LADEN_AGV_DSCH_JOB_COMPLETED);
            }

            // Track the asc Discharge Job
            if (getPutAscDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, getTestData().getUnitId(), CheckListItem.ASC_DSCH_JOB_INITIALIZED, CheckListItem.ASC_DSCH_JOB_SENT,
                        CheckListItem.ASC_DSCH_JOB_ACCEPTED, CheckListItem.ASC_DSCH_JOB_COMPLETED);
                // The final wait in performTestScenario depends on this item. It needs an ECS
                // update acknowledgement whose ECI bus event type field names the ASC order
                // completion.
                if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals
                        (inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                    markCheckListItem(CheckListItem.ASC_DSCH_JOB_COMPLETED_ACK, getTestData().getUnitId());
                }
            }
        }
    }

    /**
     * Determine if the supplied event is of interest for processing the result of the QC discharge test.  In short, that
     * gate now filters for the jobs in the test, the carry tractor, or the unit from the test.
     *
     * @param inEvent the event to examine
     * @return true if the event has some impact on the test
     */
    private boolean isEventOfInterest(@NotNull final BaseBusEvent inEvent) throws BizViolation {
        // Work assignment events are compared against all four recorded gkeys, and unset ones hold
        // -1L. Events with a null key are rejected without the unit check. If neither branch
        // applies, the result depends on whether the event concerns the test unit's visit.
        boolean isOfInterest = false;
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            if (waGkey == null) {
                LOGGER.info("Ignoring event for WA with null gkey: " + inEvent);
                return false;
            }
            isOfInterest = waGkey.equals(getQcDschWaGkey()) || waGkey.equals(getUnladenAgvDschWaGkey()) || waGkey.equals(getLadenAgvDschWaGkey()) || waGkey.equals
                    (getPutAscDschWaGkey());
        } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = getTestData().getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }
        return isOfInterest || isEventForTestUnit(inEvent, getTestData().getUyvGkey());
    }

    /**
     * In the unknown case the literal "AGV.UNKNOWN" is expected; otherwise it is the carry
     * position in ECS format.
     */
    private String getPosOnItv() {
        return isDischargeOnUnknownAgv() ? "AGV.UNKNOWN" : getTestData().getPosOnItvEcsFormat(true);
    }


    /**
     * Runs inside one session. Every expected event is checked first, and then
     * reportUncheckedEcEvents lists whatever is left for the unit.
     */
    protected void checkEcEvents() {
        startHibernateWithEciUser();
        // Legal completed event is an abort
        String inCompletionEcEventType = isDischargeOnUnknownAgv() ? "ABCN" : "CMPL";
        // When the container goes onto an unknown AGV, the unladen job ends with ABCN instead of
        // CMPL.
        checkAgvReceiveFromQcEvents(getTestData().getCarryCheName(), getUnladenAgvDschWaGkey(), getTestData().getUnitId(), inCompletionEcEventType);

        // use the exportable count as a flag to make sure we get only the unladen move events and not the laden!
        assertEcEvents(getTestData().getCarryCheName(), getUnladenAgvDschWaGkey(), "EXPB", 1);

        // The position on the ITV comes from getPosOnItv, so the expected value follows the
        // unknown-AGV flag.
        checkQcUnknownCntrMoveViaPlatformEvents(getTestData().getFetchCheName(), getQcDschWaGkey(), getTestData().getUnitId(), getTestData().getQcRefId(), getTestData
                ().getAutoDbPosQcMainTrolley(), getTestData().getAutoDbPosQcPlatform(), getTestData().getQcPortalTrolleyPositionEcsFormat(), getPosOnItv());

        assertEcEvent(getTestData().getFetchCheName(), "UCIM", getQcDschWaGkey(), null, getTestData().getQcRefId(), null, null, true);
        assertEcEvent(getTestData().getFetchCheName(), "UCID", getQcDschWaGkey(), null, getTestData().getQcRefId(), null, null, true);

        // UC1C should only appear when the unit is discharged onto an unknown agv
        if (isDischargeOnUnknownAgv()) {
            // The UC1C event is asserted only in the unknown-AGV case, matched by the unit id and
            // no work assignment.
            assertEcEvent(getTestData().getCarryCheName(), "UC1C", null, getTestData().getUnitId(), true);
        }

        // Truck Job 2 Events
        checkAgvDeliverToAscEvents(getTestData().getCarryCheName(), getLadenAgvDschWaGkey(), getTestData().getUnitId());

        // use the exportable count as a flag to make sure we get only the laden move events and not the unladen
        assertEcEvents(getTestData().getCarryCheName(), getLadenAgvDschWaGkey(), "EXPB", 1);

        // Asc Job Events
        checkAscContainerMoveEvents(getTestData().getPutCheName(), getPutAscDschWaGkey(), getTestData().getUnitId());

        // Report any events that weren't checked
        reportUncheckedEcEvents(getTestData().getUnitId());
        endHibernate();
    }

    /**
     * The RECEIVE order for the unladen job is expected to be canceled in the unknown-AGV case and
     * completed otherwise. The laden DELIVER order is always expected to complete, carrying the
     * unit id, the carry WI gkey and the transfer-zone slot.
     */
    protected void checkAutoDbAgvOrders() throws BizViolation {

        if (isDischargeOnUnknownAgv()) {
            getEciAssertionHelper().assertAgvOrderCanceled(getUnladenAgvDschWaGkey(),
                    getTestData().getCarryCheName(),
                    "RECEIVE",
                    null,
                    null,
                    getTestData().getAutoDbPosQcTp(),
                    null);

        } else {
            // A completed RECEIVE order expects "UNKNOWN" where the laden DELIVER order expects
            // the real unit id. The work queue name is looked up from the carry WI in both cases.
            getEciAssertionHelper().assertAgvOrderCompleted(getUnladenAgvDschWaGkey(),
                    getTestData().getCarryCheName(),
                    "RECEIVE",
                    null,
                    null,
                    "UNKNOWN",
                    null,
                    null,
                    null,
                    getTestData().getAutoDbPosQcTp(),
                    getWqNameFromWiGkey(getTestData().getCarryWiGkey()));
        }

        // The carry WI gkey is cast to Long, so the test data must store it as a Long.
        getEciAssertionHelper().assertAgvOrderCompleted(getLadenAgvDschWaGkey(),
                getTestData().getCarryCheName(),
                "DELIVER",
                getTestData().getUnitId(),
                (Long) getTestData().getCarryWiGkey(),
                "LOWROW",
                null,
                null,
                null,
                getTestData().getAutoDbPosWsTzSlot(),
                getWqNameFromWiGkey(getTestData().getCarryWiGkey()));
    }


    /**
     * Enables parallel execution of tests.
     *
     * @return Always returns a new Object.
     * @throws Exception
     */
    public Object call() throws Exception {
        // The component is fetched before the scenario runs, so the finally block can always
        // deregister this instance, even when the scenario or the verification throws.
        final MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        try {
            LOGGER.info("Performing discharge for " + getTestData().getUnitId());
            performTestScenario();
            verifyTestOutcome();
        } finally {
            testComponent.removeEventCallback(this);
        }

        // The returned object carries no result; failures reach the caller only as exceptions.
        return new Object();
    }


    /**
     * Both fields default to false. Test methods set them before the run, and performTestScenario
     * reads them to choose its branches.
     */
    private boolean _identifyBeforeQcDschCommand;
    private boolean _dispatchAgvAfterDschOnPlatform;
    /**
     * Static, so it is shared by every instance running in parallel.
     */
    private static final Category LOGGER = Logger.getLogger(BasicQcDischargeJobExecutionSaTestSuite.class);

    static {
        // With the level fixed at INFO, the debug trace in evaluateEventChecklist is not written.
        LOGGER.setLevel(Level.INFO);
    }

}
