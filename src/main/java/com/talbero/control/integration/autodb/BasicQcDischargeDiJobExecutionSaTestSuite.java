/*
 * Integration test for a QC discharge in which a single AGV is pre-dispatched and its discharge
 * job is dispatched as part of the carry work instruction. resetTestData prepares the data and the
 * scenario runner drives performTestScenario, which inserts the QC command, triggers unit capture
 * and corrects the unit's door orientation. It waits on checklist items that
 * evaluateEventChecklist marks from Mule bus events. That handler records the QC, unladen AGV,
 * laden AGV and put ASC work assignment gkeys through setters, and later checks read them back.
 * After the run, checkEcEvents and checkAutoDbAgvOrders verify the persisted EC events and AGV
 * orders against those recorded gkeys.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Basic QC Discharge event flow using a single ALT.  Contains integration tests for the following scenarios:
 * - Single ALT; DI brings discharge container; ALT discharge job is dispatched as part of Di job
 */
public class BasicQcDischargeDiJobExecutionSaTestSuite extends BaseAutoDischJobExecutionTestCase {

    /**
     * Passes the test name straight to the base case; no other state is set here.
     */
    public BasicQcDischargeDiJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @SuppressWarnings("unused")
    public void doNotTestQcDischargeToAgvBroughtByDi()
        throws DeleteJobException, IOException, BizViolation {
        // Fails the test before any emulation or data setup when the AutoDb or Teams ECI
        // environment is unavailable.
        failIfNoAutoDbOrTeamsEci();

        // The order matters: emulation is configured first, then the carry CHE is pre-dispatched
        // in resetTestData, and only then does the scenario run.
        setupTestSpecificEciEmulation();
        resetTestData();
        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    @Override
    protected void performTestScenario() throws Exception {
        // Starts the timer that reportTotalInterval closes at the end of this method.
        _timer.reportInterval("Start Execution Timer", true);

        // The operation names are passed to triggerDschUnitCapture in order: image first, then
        // identify. The handler marks them as QC_DSCH_IMAGE_CAPATURED and QC_DSCH_IDENTIFIED.
        String unitCaptureOperationImage = "Image";
        String unitCaptureOperationIdentify = "Identify";

        insertQcDschCommand();
        // Blocks until the handler sees the QCPL platform EC event, so unit capture is only
        // triggered once the container is on the platform.
        waitForCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
        triggerDschUnitCapture(unitCaptureOperationImage);
        triggerDschUnitCapture(unitCaptureOperationIdentify);

        // The orientation is corrected only after the laden AGV job is accepted, so that job
        // already exists when the position changes.
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Place the carried unit with an AFT door orientation, as the equipment would report once the carrier is placed
        startHibernateWithEciUser();
        // The carry work instruction's unit visit must exist; otherwise the position lookup below
        // would dereference null.
        UnitFacilityVisit ufv = getTestData().getCarryWi().getWiUfv();
        assertNotNull(ufv);
        LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
        // Rebuilds the last known position with the same type, id, gkey and slot, changing only
        // the orientation to the AFT door key.
        LocPosition ufvPositionWithPosOrientation = LocPosition.createLocPosition(ufvPosition.getPosLocType(), ufvPosition.getPosLocId(), ufvPosition.getPosLocGkey(), ufvPosition.getPosSlot(), DoorDirectionEnum.AFT.getKey());
        ufv.correctPosition(ufvPositionWithPosOrientation, true);
        ufv.updateCurrentDoorDir(DoorDirectionEnum.AFT);
        // The corrected visit is saved within the session opened by startHibernateWithEciUser and
        // closed by endHibernate.
        HibernateApi.getInstance().saveOrUpdate(ufv);
        endHibernate();

        // The scenario ends only after the laden AGV job completes and the ECS update
        // acknowledging the ASC order completion arrives.
        waitForCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.ASC_DSCH_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");

        // Reports the checklist for the test unit and asserts on it after all waits have passed.
        reportAndAssertCheckList(getTestData().getUnitId());
    }

    /**
     * Runs the reset, the AGV pre-dispatch and the additional AHT request for the carry work queue
     * in one session.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        getTestData().reset();
        preDispatchAgv(getTestData().getCarryChe(), getTestData().getCarryWi());
        getControlManager().requestAdditionalAhtForWorkQueue(getTestData().getCarryWi().getWiWorkQueue());
        endHibernate();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast without a check, so a message whose payload is not a BaseBusEvent
        // throws ClassCastException.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Filtered events are ignored entirely; no checklist item can be marked from them.
        if (isEventOfInterest(inEvent)) {
            ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

            // Each matching work assignment event for the fetch CHE overwrites the stored QC work
            // assignment gkey with the event's primary key.
            if (getTestData().getFetchCheGkey() != null && getTestData().getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                setQcDschWaGkey((Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, getTestData().getUnitId());
            }

            // Work assignment events for the put CHE record the ASC discharge work assignment gkey
            // in the same way.
            if (getTestData().getPutCheGkey() != null && getTestData().getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                setPutAscDschWaGkey((Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField()));                                                         
                markCheckListItem(CheckListItem.ASC_DSCH_JOB_DISPATCHED, getTestData().getUnitId());                 
            }

            // A -1L value means the slot is unset. The first matching carry CHE event fills the
            // unladen slot, and the next one fills the laden slot while it is still -1L. For
            // example, keys 101 and then 102 give unladen 101 and laden 102, and later events
            // change nothing.
            if (getTestData().getCarryCheGkey() != null && getTestData().getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                if (getUnladenAgvDschWaGkey().equals(-1L)) {
                    setUnladenAgvDschWaGkey((Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                    markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_DISPATCHED, getTestData().getUnitId());
                } else if (!getUnladenAgvDschWaGkey().equals(-1L) && getLadenAgvDschWaGkey().equals(-1L)) {
                    setLadenAgvDschWaGkey((Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
                    markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_DISPATCHED, getTestData().getUnitId());
                }
            }
            // A work instruction in the CARRY_UNDERWAY stage that is assigned to the put ASC work
            // assignment counts as the unit being lifted, and its gkey is stored as the put
            // discharge WI.
            if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && getPutAscDschWaGkey().equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                setPutDischWiGkey(wiVao.getEntityPrimaryKey());
                markCheckListItem(CheckListItem.ASC_DSCH_JOB_LIFTED, getTestData().getUnitId());
            }
            // Because of the else-if, an event in the ATSHIPTOCOLLECTCNTR state is checked first
            // once the unladen gkey is known. The laden ATROWTODROPCNTR arrival is tested only
            // when the first condition fails.
            if (!getUnladenAgvDschWaGkey().equals(-1L) && CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.UNLADEN_AGV_DSCH_JOB_ARRIVED, getTestData().getUnitId());
            } else if (!getLadenAgvDschWaGkey().equals(-1L) && CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markCheckListItem(CheckListItem.LADEN_AGV_DSCH_JOB_ARRIVED, getTestData().getUnitId());
            }
            // An image capture is matched by QC reference only, while identification below also
            // requires the unit id to match.
            if (BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
                String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
                if (getTestData().getQcRefId().equals(eventRefId)) {
                    markCheckListItem(CheckListItem.QC_DSCH_IMAGE_CAPATURED);
                }
            }
            if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
                String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
                String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
                if (getTestData().getUnitId().equals(eventEquipmentId) && getTestData().getQcRefId().equals(eventRefId)) {
                    markCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, getTestData().getUnitId());
                }
            }
            // Events on the unladen AGV work assignment map its status changes onto the four
            // unladen checklist items.
            if (getUnladenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, getTestData().getUnitId(), CheckListItem.UNLADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.UNLADEN_AGV_DSCH_JOB_SENT,
                        CheckListItem.UNLADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.UNLADEN_AGV_DSCH_JOB_COMPLETED);
            }
            // Parallel buffer entry is assigned to the unladen or laden AGV by comparing the
            // event's primary key with each stored gkey.
            if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())) {
                if (getUnladenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
                } else if (getLadenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, getTestData().getUnitId());
                }
            }
            // Buffer exit is matched the same way as entry.
            if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())) {
                if (getUnladenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
                } else if (getLadenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    markCheckListItem(CheckListItem.LADEN_AGV_EXITED_PARALLEL_BUFFER, getTestData().getUnitId());
                }
            }
            // The platform arrival requires all of the following: the fetch CHE name, the QC
            // platform slot, type description QCPL and the QC work assignment gkey. Events whose
            // sub type is 44 are excluded.
            if (getTestData().getFetchCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
                    getTestData().getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
                    "QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
                    getQcDschWaGkey().equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) && !Long.valueOf(44).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {
                markCheckListItem(CheckListItem.QC_DSCH_ON_PLATFORM, getTestData().getUnitId());
            }
            // The QC job counts as complete only on an entity update event whose work assignment
            // status is COMPLETED.
            if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) && getQcDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))
                            && WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                markCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, getTestData().getUnitId());
            }
            if (getLadenAgvDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, getTestData().getUnitId(), CheckListItem.LADEN_AGV_DSCH_JOB_INITIALIZED, CheckListItem.LADEN_AGV_DSCH_JOB_SENT,
                        CheckListItem.LADEN_AGV_DSCH_JOB_ACCEPTED, CheckListItem.LADEN_AGV_DSCH_JOB_COMPLETED );
            }
            // Status changes of the put ASC work assignment fill the ASC checklist items, and the
            // nested check marks the ASC order completion acknowledgement.
            if (getPutAscDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListWaStatusChange(inEvent, getTestData().getUnitId(), CheckListItem.ASC_DSCH_JOB_INITIALIZED, CheckListItem.ASC_DSCH_JOB_SENT,
                        CheckListItem.ASC_DSCH_JOB_ACCEPTED, CheckListItem.ASC_DSCH_JOB_COMPLETED );
                // The acknowledgement is an ECS update acknowledged event whose carried bus event
                // type is the ASC order completion.
                if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                        BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                    markCheckListItem(CheckListItem.ASC_DSCH_JOB_COMPLETED_ACK, getTestData().getUnitId());
                }
            }
        }
    }

    /**
     * Every work assignment event with a non-null key is of interest regardless of unit. A Che
     * event is of interest only for the carry CHE. Any other event falls back to the test unit
     * check using the unit yard visit gkey.
     */
    private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;

        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            if (waGkey == null) {
                LOGGER.info("Ignoring event for WA with null gkey: " + inEvent);
                return false;
            }
            return true;
        } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = getTestData().getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }

        return isOfInterest || isEventForTestUnit(inEvent, getTestData().getUyvGkey());
    }

    @Override
    protected void checkEcEvents() {
        // Verifies persisted EC events within one session: the unladen AGV receive with CMPL
        // completion, and one EXPB event for each AGV work assignment. It also checks the QC
        // platform move, the UCIM and UCID capture events for the QC reference, the AGV delivery
        // and the ASC move. Finally it reports any EC events left unchecked.
        startHibernateWithEciUser();
        String inCompletionEcEventType = "CMPL";
        checkAgvReceiveFromQcEvents(getTestData().getCarryCheName(), getUnladenAgvDschWaGkey(), null, inCompletionEcEventType);
        assertEcEvents(getTestData().getCarryCheName(), getUnladenAgvDschWaGkey(), "EXPB", 1);
        checkQcUnknownCntrMoveViaPlatformEvents(getTestData().getFetchCheName(), getQcDschWaGkey(), getTestData().getUnitId(), getTestData().getQcRefId(), getTestData().getAutoDbPosQcMainTrolley(), getTestData().getAutoDbPosQcPlatform(), getTestData().getQcPortalTrolleyPositionEcsFormat(), getTestData().getPosOnItvEcsFormat(true));
        assertEcEvent(getTestData().getFetchCheName(), "UCIM", getQcDschWaGkey(), null, getTestData().getQcRefId(), null, null, true);
        assertEcEvent(getTestData().getFetchCheName(), "UCID", getQcDschWaGkey(), null, getTestData().getQcRefId(), null, null, true);
        checkAgvDeliverToAscEvents(getTestData().getCarryCheName(), getLadenAgvDschWaGkey(), getTestData().getUnitId());
        assertEcEvents(getTestData().getCarryCheName(), getLadenAgvDschWaGkey(), "EXPB", 1);
        checkAscContainerMoveEvents(getTestData().getPutCheName(), getPutAscDschWaGkey(), getTestData().getUnitId());
        reportUncheckedEcEvents(getTestData().getUnitId());
        endHibernate();
    }

    @Override
    protected void checkAutoDbAgvOrders() throws BizViolation {
        // The unladen order is a RECEIVE without a unit, ending at the QC TP position. The laden
        // order is a DELIVER carrying the unit and carry WI gkey, with LOWROW, ending at the WS TZ
        // slot. Both use the carry WI's work queue name.
        getEciAssertionHelper().assertAgvOrderCompleted(getUnladenAgvDschWaGkey(), getTestData().getCarryCheName(),
                "RECEIVE", null, null, null, null, null, null, getTestData().getAutoDbPosQcTp(),
                getWqNameFromWiGkey(getTestData().getCarryWiGkey()));
        getEciAssertionHelper().assertAgvOrderCompleted(getLadenAgvDschWaGkey(), getTestData().getCarryCheName(),
                "DELIVER", getTestData().getUnitId(), (Long) getTestData().getCarryWiGkey(), "LOWROW", null, null, null,
                getTestData().getAutoDbPosWsTzSlot(), getWqNameFromWiGkey(getTestData().getCarryWiGkey()));
    }

    /**
     * The AHT scheduler is not started for this test.
     * @return false
     */
    @Override
    protected boolean shouldStartAhtScheduler() {
        return false;
    }

    /**
     * The static block sets this logger to INFO, so the debug trace of every incoming event in
     * evaluateEventChecklist is not written unless the level is lowered.
     */
    private static final Category LOGGER = Logger.getLogger(BasicQcDischargeDiJobExecutionSaTestSuite.class);

    static { LOGGER.setLevel(Level.INFO); }
}
