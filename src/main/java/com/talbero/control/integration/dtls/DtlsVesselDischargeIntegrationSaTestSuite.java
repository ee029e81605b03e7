/*
 * Runs integration tests of a quay-crane discharge followed by an automated carrier move into the
 * yard. Each test injects simulated DTLS events, CAS calls and Hessian identification calls, then
 * checks the results three ways: captured bus events against a checklist, database state, and the
 * exact order of outbound DTLS requests. Each public variant sets one or more boolean scenario
 * fields and calls testVesselDischarge. That method resets the data, may rewire the work
 * instruction onto another work queue, then runs performTestScenario (which begins with
 * performQcDischarge) and verifyTestOutcome. evaluateEventChecklist marks the checklist items that
 * the scenario steps block on, and checkEciRequests walks the captured requests in order with a
 * single running index.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlConfig;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CancelContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveRefinementResponse;
import com.talbero.control.beans.dtls.ContainerMoveRefinementStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.NoPosition;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.dtls.DtlsVesselDischargeTestData;
import com.talbero.control.esb.basetls.transformers.inbound.BaseTlsEventGeneratorUtils;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * The scenario fields at the end of the class steer each of performQcDischarge,
 * performTestScenario and checkEciRequests. Several variants combine two or three flags, so any
 * branch added for one flag must be checked against every combination the public tests use.
 */
public class DtlsVesselDischargeIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {

    public DtlsVesselDischargeIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Shared driver for every discharge variant. The flags must already be set by the caller. The
     * outbound listener is armed before resetTestData so that the AddContainerMoveRequest expected
     * to follow the data reset is not missed. checkEciRequests later asserts that request as entry
     * 0.
     */
    public void testVesselDischarge() throws Exception {
        failIfNoDtlsEci();
        // This stays null unless the background-job variant runs. The finally block passes it to
        // deleteQuartzJobIfScheduled either way.
        QuartzJobDetail vesselDischargeBentoJob = null;
        try {
            purgeTestData();
            sleep(2);
            if (_runDischargeBentoBgndJob) {
                // The background Bento job is scheduled before the test data exists, so it is
                // already polling when the discharge happens.
                vesselDischargeBentoJob = startVesselDischargeBentoJob();
            }
            startOutboundDtlsMessageCapture();
            listenForOutboundMsg(AddContainerMoveRequest.class);
            resetTestData();
            resetCheckList();                               // must be after resetTestData//
            waitForOutboundMsg(AddContainerMoveRequest.class, 5);
            // For the orphan case the unit is purged, so no unit exists for the discharged
            // container. performQcDischarge then has CAS create one with performCasUnitCreate
            // instead of identifying an existing unit.
            if (_orphan) {
                startHibernateWithEciUser();
                ControlTestUtils.purgeUnit(_data.getUnitId());
                endHibernate();
            }
            // Rewires the carry work instruction onto a freshly created work queue at vessel
            // position 050182 (aft door). The original queue's key was already saved as
            // _origWqGkey by resetTestData. checkEciRequests compares the requests against both
            // queues.
            if (_dischFromInactiveWq || _dischFromWqOfDiffPow) {
                startHibernateWithEciUser();
                CarrierVisit cv = _data.getUfv().getInboundCarrierVisit();
                WorkInstruction wi = _data.getCarryWi();
                LocPosition altVesselPosition = LocPosition.createVesselPosition(cv, "050182", DoorDirectionEnum.AFT.getKey());
                // By default the new queue keeps the work instruction's own point of work. Only
                // the different-POW variant swaps in the point of work of QC103 and sets its
                // dispatch mode to A4.
                PointOfWork diffWqPow = wi.getWiWqShiftPow();
                if (_dischFromWqOfDiffPow) {
                    Che diffQcChe = ControlTestUtils.initQcChe(DIFF_QC_CHE, DIFF_QC_CHE + "T", TlsControlTestUtils.getQcTzBlockFieldChanges(), true);
                    diffWqPow = PointOfWork.findPointOfWorkByQCCheId(diffQcChe.getCheId(), ContextHelper.getThreadYard());
                    diffWqPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
                }
                WorkQueue diffWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, altVesselPosition, diffWqPow, false, 0, false);
                // The inactive-queue variant leaves the new queue inactive. With only the
                // different-POW flag set, the queue stays active.
                diffWq.setActive(!_dischFromInactiveWq);
                // The new queue's key is kept so checkEciRequests can hydrate it and assert its
                // name and order in the UpdateContainerMoveRequest.
                _diffWqGkey = (Long) diffWq.getWqGkey();
                // Both the work-queue relation and the WI_WQ_PKEY field are updated, so the work
                // instruction points at the new queue through both.
                wi.updateWiWorkQueue(diffWq);
                wi.setFieldValue(MovesField.WI_WQ_PKEY, diffWq.getWqPkey());
                endHibernate();
                sleep(2);
            }
            // The Mule test component is switched on only around the scenario and its checks. The
            // finally block switches it off even when an assertion fails.
            useMuleTestComponent(this, true);
            performTestScenario();
            verifyTestOutcome();
        } finally {
            useMuleTestComponent(this, false);
            deleteQuartzJobIfScheduled(vesselDischargeBentoJob);
        }
    }

    /**
     * With the background job running, performQcDischarge skips its direct Bento job runs.
     * checkEciRequests then expects the ContainerUpdateRequest right after the move requests, and
     * skips all request checks entirely when this is combined with the orphan or inactive-queue
     * flags.
     */
    public void testDischBentoViaBgndJob() throws Exception {
        _runDischargeBentoBgndJob = true;
        testVesselDischarge();
    }

    /**
     * Here the container is moved from the trolley to the QC lane before CAS identifies it,
     * instead of after.
     */
    public void testDischIddAfterQcGnd() throws Exception {
        _identifyAfterGrounding = true;
        testVesselDischarge();
    }

    /**
     * Combines the background Bento job with identification after the move to the QC lane.
     */
    public void testDischIddAfterQcGndBentoViaBgndJob() throws Exception {
        _runDischargeBentoBgndJob = true;
        _identifyAfterGrounding = true;
        testVesselDischarge();
    }

    /**
     * The ADDED container event is sent before identification and again right after it. The late
     * ADDED step and its ContainerUpdateRequest are then skipped, so checkEciRequests expects one
     * request fewer.
     */
    public void testDischWithContainerAddEventBeforeQcGnd() throws Exception {
        _containerAddBeforeGrounding = true;
        testVesselDischarge();
    }

    /**
     * The destination stack is reported temporarily blocked after the pick. A refinement request
     * is then answered with REFINED_DESTINATION, so grounding and the final yard position use
     * A003004.1 rather than the planned destination.
     */
    public void testDischWithRefinement() throws Exception {
        _performRefinement = true;
        testVesselDischarge();
    }

    /**
     * performQcDischarge stops after the move to the QC lane. The automated carrier picks the
     * container by its QC GUID while its identity is still unknown, and identification happens
     * only afterwards in performTestScenario.
     */
    public void testDischIdentifiedAfterLiftByAutostrad() throws Exception {
        _identifyAfterLiftByAutostrad = true;
        testVesselDischarge();
    }

    /**
     * Orphan discharge: the unit is purged before the discharge, so CAS creates it. The test then
     * follows the new unit's work instruction and expects the cancel, add, bypass and
     * posless-update requests in checkEciRequests.
     */
    public void testOrphanDischarge() throws Exception {
        _orphan = true;
        testVesselDischarge();
    }

    /**
     * Orphan discharge where the unit is created only after the container is moved to the QC lane.
     */
    public void testOrphanDischIddAfterQcGnd() throws Exception {
        _orphan = true;
        _identifyAfterGrounding = true;
        testVesselDischarge();
    }

    /**
     * The work instruction sits on an inactive queue. checkEciRequests therefore expects a cancel,
     * a queue removal and a new non-tentative AddContainerMoveRequest in place of an
     * UpdateContainerMoveRequest.
     */
    public void testDischFromInactiveWq() throws Exception {
        _dischFromInactiveWq = true;
        testVesselDischarge();
    }

    /**
     * Inactive queue combined with identification after the move to the QC lane.
     */
    public void testDischFromInactiveWqIddAfterQcGnd() throws Exception {
        _dischFromInactiveWq = true;
        _identifyAfterGrounding = true;
        testVesselDischarge();
    }

    /**
     * The work instruction sits on an active queue of QC103. performQcDischarge switches Bento
     * processing to XPS_SERVER and tells MockEcHandler to switch the next discharge back to the
     * original queue.
     */
    public void testDischFromActiveWqOfDiffPow() throws Exception {
        _dischFromWqOfDiffPow = true;
        testVesselDischarge();
    }

    /**
     * Different-POW active queue combined with identification after the move to the QC lane.
     */
    public void testDischFromActiveWqOfDiffPowIddAfterQcGnd() throws Exception {
        _dischFromWqOfDiffPow = true;
        _identifyAfterGrounding = true;
        testVesselDischarge();
    }

    /**
     * When both queue flags are set, the inactive-queue request sequence is expected and the
     * different-POW UpdateContainerMoveRequest check is skipped.
     */
    public void testDischFromInactiveWqOfDiffPow() throws Exception {
        _dischFromInactiveWq = true;
        _dischFromWqOfDiffPow = true;
        testVesselDischarge();
    }

    /**
     * All three flags together: inactive queue of a different point of work, identified after the
     * move to the QC lane.
     */
    public void testDischFromInactiveWqOfDiffPowIddAfterQcGnd() throws Exception {
        _dischFromInactiveWq = true;
        _dischFromWqOfDiffPow = true;
        _identifyAfterGrounding = true;
        testVesselDischarge();
    }

    /**
     * Outbound capture is not started here. All assertions live in performWiUpdatesAndAssert,
     * which runs after the same purge, reset and checklist reset as the discharge tests.
     */
    public void testWiUpdates() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            resetTestData();
            resetCheckList();                               // must be after resetTestData//
            sleep(5);
            useMuleTestComponent(this, true);
            performWiUpdatesAndAssert();
        } finally {
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Same preparation as testWiUpdates, with cycleWiThroughDiffWqsAndAssert as the body.
     */
    public void testCycleWiThroughDiffWqs() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            resetTestData();
            resetCheckList();                               // must be after resetTestData//
            sleep(5);
            useMuleTestComponent(this, true);
            cycleWiThroughDiffWqsAndAssert();
        } finally {
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Same preparation as testWiUpdates, with performManualWiCompletionAndAssert as the body.
     */
    public void testManualWiCompletion() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            resetTestData();
            resetCheckList();                               // must be after resetTestData//
            sleep(5);
            useMuleTestComponent(this, true);
            performManualWiCompletionAndAssert();
        } finally {
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Flags, vetoes and rules are purged both before and after the test, so holds applied here
     * cannot leak into other tests. The yard work instruction is inserted for the carry CHE before
     * the checklist is reset. The hold checks run against the UNIT_DISCH and UNIT_RAMP events.
     */
    public void testUnitHoldForVesselDischargeMoves() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            purgeFlagsVetosRules();
            startOutboundDtlsMessageCapture();
            resetTestData();
            // The work instruction is inserted in a yard-1111 session, and throwIfError turns a
            // failure inside the runnable into a test failure.
            sessionForYard1111().invokeRunnable(() -> DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName())).throwIfError();
            resetCheckList();                               // must be after resetTestData//
            sleep(5);
            useMuleTestComponent(this, true);
            performHoldUpdatesAndAssert(EventEnum.UNIT_DISCH, EventEnum.UNIT_RAMP);
        } finally {
            purgeFlagsVetosRules();
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Mirrors the hold test, but exercises permissions through performPermissionUpdatesAndAssert
     * with the same two events.
     */
    public void testUnitPermissionForVesselDischargeMoves() throws Exception {
        failIfNoDtlsEci();
        try {
            purgeTestData();
            purgeFlagsVetosRules();
            startOutboundDtlsMessageCapture();
            resetTestData();
            // Same yard work instruction insertion as in the hold test, run before resetCheckList.
            sessionForYard1111().invokeRunnable(() -> DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName())).throwIfError();
            resetCheckList();                               // must be after resetTestData//
            sleep(5);
            useMuleTestComponent(this, true);
            performPermissionUpdatesAndAssert(EventEnum.UNIT_DISCH, EventEnum.UNIT_RAMP);
        } finally {
            purgeFlagsVetosRules();
            useMuleTestComponent(this, false);
        }
    }

    /**
     * Drives steps 9 to 12: the automated carrier's pick, optional refinement, grounding and
     * completion. Each step waits for the checklist item that evaluateEventChecklist marks from
     * the resulting bus events. By default the PROCESSING status comes before a PICKED event keyed
     * by ISO id. With _identifyAfterLiftByAutostrad, the PICKED event is keyed by the QC GUID and
     * comes first; identification, ADDED and its ContainerUpdateRequest follow, and PROCESSING
     * comes last.
     */
    @Override
    protected void performTestScenario() throws Exception {
        performQcDischarge(); // STEPS 1 through 8 //

        // The cast holds because resetTestData loads DtlsVesselDischargeTestData into _data.
        DtlsVesselDischargeTestData dtlsData = (DtlsVesselDischargeTestData) _data;

        if (_identifyAfterLiftByAutostrad) {
            // 9.  Autostrad->service, container picked. //
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.PICKED,
                            _data.getCarryCheName(),
                            DtlsInboundTestMessageFactory.createContainerWithGuid(dtlsData.getQcRefId()),
                            DtlsInboundTestMessageFactory.createQCSlotPosition(DtlsVesselDischargeTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
                    )
            );

            // ---------------------------------------------------
            // 10. Identification of the container after the Autostrad moves it to the QC Lane //

            // CAS image processing and Hessian identification call //
            sleep(3);
            // Identification happens only now, with the door facing EAST at the QC lane. That is
            // the same door direction later expected as DoorOrientation in ContainerUpdateRequest.
            dtlsData.performCasImageIdentify(DOOR_DIR_AT_QC_LANE);
            // Both QC items were left unmarked by performQcDischarge's early return, so they are
            // awaited here.
            waitForCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS);
            waitForCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

            // DTLS acknowledges to add container to QC Lane //
            sleep(3);
            // Armed before the ADDED event, which is what makes a ContainerUpdateRequest go out.
            listenForOutboundMsg(ContainerUpdateRequest.class);
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.ADDED,
                        null,
                        DtlsInboundTestMessageFactory.createContainerWithGuid(((BasicVesselDschToYardJobTestData) _data).getQcRefId()),
                        DtlsInboundTestMessageFactory.createQCPosition(DtlsVesselDischargeTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
                    )
            );

            // ----------------------------------------------------------
            // 11. Autostrad begins AHT move, container move event, processing //
            waitForOutboundMsg(ContainerUpdateRequest.class, 5);

            // 11.
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                            _data.getCarryCheName(),
                            ContainerMoveStatusEnum.PROCESSING,
                            String.valueOf(_data.getCarryWiGkey()),
                            DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
                    )
            );

            // In this order the job is accepted only after the pick and the identification.
            waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
        } else {
            // 9.  Autostrad begins AHT move, container move event, processing //
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                            _data.getCarryCheName(),
                            ContainerMoveStatusEnum.PROCESSING,
                            String.valueOf(_data.getCarryWiGkey()),
                            DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
                    )
            );

            // Default order: the job must be accepted before the PICKED event for the unit's ISO
            // id is sent.
            waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

            // 10. Autostrad->service, container picked. //
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.PICKED,
                            _data.getCarryCheName(),
                            DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
                            DtlsInboundTestMessageFactory.createQCSlotPosition(DtlsVesselDischargeTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
                    )
            );
        }
        // Both branches meet here. Refinement and grounding require the pick to be recorded first.
        waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

        // ---------------------------------------------------
        // (OPTIONAL 11a - 11b, refinement)
        // 11a. Stack blocked
        if (_performRefinement) {
            // This is a precondition: the planned destination stack must not already be blocked.
            // resetTestData purges stack status records for this reason.
            assertStackStatusTempBlocked(_data.getDestination(), false);
            // Marks the planned destination's fixed stack as blocked. The pause gives the event
            // time to be processed before the status is read back from the bin.
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createStackBlockedEvent(
                            DtlsInboundTestMessageFactory.createFixedStack(_data.getDestinationParts().getParts()),
                            true));
            sleep(3);
            assertStackStatusTempBlocked(_data.getDestination(), true);

            // 11b. Refinement - new position //
            TestXpsTpcServer.setReplyPositionForNextRequest(REFINED_DESTINATION, null);
            // The request uses REFINEMENT_REQ_ID, which checkEciRequests expects echoed back in
            // ContainerMoveRefinementResponse.
            receiveRequestFromDtls(
                    DtlsInboundTestMessageFactory.createMoveRefinementRequest(REFINEMENT_REQ_ID, _data.getFetchCheName(), String.valueOf(_data.getCarryWiGkey())));

            // This item is marked by evaluateEventChecklist on the refinement response event.
            waitForCheckListItem(CheckListItem.AHT_JOB_REFINED, MAX_TESTCOMPLETION_TIME_SECS);


            // ---------------------------------------------------
        } else {
            // Without refinement the item is marked directly, so the final
            // reportAndAssertCheckList does not count it as missing.
            markCheckListItem(CheckListItem.AHT_JOB_REFINED);
        }
        // Autostrad reports the container grounded at its target location //
        receiveEventFromDtls(
                DtlsInboundTestMessageFactory.createContainerEvent(
                        ContainerActionEnum.GROUNDED,
                        _data.getCarryCheName(),
                        DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
                        DtlsInboundTestMessageFactory.createFixedStackSlotPosition(getDestPosParts(), DtlsCompassDirectionUtil.convertCompass2Cardinal(dtlsData.getDestDoorDir()))
                )
        );

        // Grounding is reported at getDestPosParts, which gives the refined parts when refinement
        // ran. The door direction is the test data's destination door direction converted from
        // compass to cardinal.
        waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

        // ----------------------------------------------------------
        // 12. Autostrad reports job completed.
        receiveEventFromDtls(
                DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
                        _data.getCarryCheName(),
                        ContainerMoveStatusEnum.COMPLETED,
                        String.valueOf(_data.getCarryWiGkey()),
                        DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())
                )
        );
        // The COMPLETED move status for the carry work instruction must mark this item before the
        // checklist is reported.
        waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // The block set during refinement is cleared again. The assertion confirms the planned
        // destination stack ends up unblocked.
        if (_performRefinement) {
            // IMPORTANT: Cleanup -- unflag the destination as "temporarily blocked".
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createStackBlockedEvent(
                            DtlsInboundTestMessageFactory.createFixedStack(_data.getDestinationParts().getParts()),
                            false));
            sleep(3);
            assertStackStatusTempBlocked(_data.getDestination(), false);
        }
        // Fails the test if any checklist item was never marked, so every optional step must
        // either be awaited or marked by hand.
        reportAndAssertCheckList();
    }

    /**
     * Builds a 20-foot yard position for inPos, requires that it resolves to a bin, and compares
     * the bin's temporary-block state with the expected flag. Callers pass the planned
     * destination, not the refined one.
     */
    protected void assertStackStatusTempBlocked(String inPos, boolean inExpectedTempBlocked) throws BizViolation {
        startHibernateWithEciUser();
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPos, "", EquipBasicLengthEnum.BASIC20, true);
        assertNotNull("bin for " + inPos, pos.getPosBin());
        assertEquals("temp. blocked status of " + inPos, inExpectedTempBlocked, StackStatusUtils.isTempBlocked(pos.getPosBin()));
        endHibernate();
    }

    /**
     * Drives steps 1 to 8, the quay-crane side. In order: the CAS move onto the main trolley,
     * image capture, optional early ADDED event, settings per variant, identification or unit
     * creation, the move to the QC lane, waiting for the work-assignment completion and the
     * outbound move request, and the late ADDED event. _identifyAfterLiftByAutostrad returns right
     * after the trolley-to-lane move and leaves identification to performTestScenario.
     */
    protected void performQcDischarge() {
        BasicVesselDschToYardJobTestData testData = (BasicVesselDschToYardJobTestData) _data;

        // 1. CAS -> service, position update via IPS, //CAS reports moving of container & uploads image
        testData.performCasMoveFromVesselToMainTrolley();

        // The QC work assignment's key is captured by evaluateEventChecklist when this item is
        // marked. Later QC checklist items are matched against that key.
        waitForCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED, MAX_TESTCOMPLETION_TIME_SECS);

        // 2. QC image captured //
        testData.performCasImageCapture();

        // Early variant of the ADDED event, sent before identification. It is sent a second time
        // after identification, further down.
        if (_containerAddBeforeGrounding) {
            // 3. Identification of the container human operator's feedback //
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.ADDED,
                            null,
                            DtlsInboundTestMessageFactory.createContainerWithGuid(((BasicVesselDschToYardJobTestData) _data).getQcRefId()),
                            DtlsInboundTestMessageFactory.createQCPosition(DtlsVesselDischargeTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
                    )
            );
            sleep(3);
        }
        if (_identifyAfterLiftByAutostrad) {
            testData.performCasMoveFromTrolleyToQcLane();
            return; // the rest of the tasks occur only after automated pick by autostrad
        } else {
            // Settings are written inside their own session. The orphan flag wins over the
            // different-POW flag when both are set, so only one of the two setting changes is
            // applied.
            startHibernateWithEciUser();
            if (_orphan) {
                setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true);
            } else if (_dischFromWqOfDiffPow) {
                setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER");
                // The original queue's key is handed to the mock so the next discharge moves the
                // work instruction back from QC103's queue.
                MockEcHandler.setSwitchWqGkeyForNextVesselDischarge(_origWqGkey);
            }
            endHibernate();
        }
        // Armed before identification, because the identification triggers the expected move
        // request: an add for an inactive queue, an update otherwise.
        if (_dischFromInactiveWq) {
            listenForOutboundMsg(AddContainerMoveRequest.class);
        } else {
            listenForOutboundMsg(UpdateContainerMoveRequest.class);
        }

        // Moving to the QC lane before identification is what distinguishes the
        // identify-after-grounding variants. Step 6 below is then skipped so the move happens only
        // once.
        if (_identifyAfterGrounding) {
            // 4. Autostrad->service, picks container from QC trolley and puts at its target position //
            testData.performCasMoveFromTrolleyToQcLane();
            sleep(3);
        }
        // For an orphan, CAS creates the unit with ISO code 4200, which later appears as ISOCode
        // in every asserted ContainerUpdateRequest.
        if (_orphan) {
            // 4&5. CAS image processing and Hessian unit identify call //
            testData.performCasUnitCreate(null, DOOR_DIR_AT_QC_LANE, "4200");
        } else {
            // 4&5. CAS image processing and Hessian identification call //
            testData.performCasImageIdentify(DOOR_DIR_AT_QC_LANE);
        }
        // Marked by evaluateEventChecklist when an EcEvent row with type UCID is created.
        waitForCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS);

        // ---------------------
        sleep(3);

        if (_containerAddBeforeGrounding) {
            // 3. Identification of the container human operator's feedback //
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.ADDED,
                            null,
                            DtlsInboundTestMessageFactory.createContainerWithGuid(((BasicVesselDschToYardJobTestData) _data).getQcRefId()),
                            DtlsInboundTestMessageFactory.createQCPosition(DtlsVesselDischargeTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
                    )
            );
            sleep(3);
        }
        // Once the unit has been created, the test data is switched to that unit and its next work
        // instruction. All later carry-WI assertions target this new instruction rather than the
        // purged one.
        if (_orphan) {
            startHibernateWithEciUser();
            UnitFacilityVisit orphanUfv = BaseTlsEventGeneratorUtils.findUfv(testData.getUnitId());
            _data.switchToADiffWiAndUnit(orphanUfv.getNextWorkInstruction());
            endHibernate();
        }

        if (!_identifyAfterGrounding) {
            // 6. CAS -> service, position update via IPS, //CAS reports moving of container & uploads image
            testData.performCasMoveFromTrolleyToQcLane();
        }
        // The QC work assignment's status change to COMPLETED marks this item.
        waitForCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // Runs the Bento job by hand three times and checks the WI's actual sequence each time.
        // With the XPS reply "???", the sequence stays blank. With the planned destination as
        // reply, it is filled in. The third run passes 0 and 0 instead of 1 and 1, where the first
        // two runs passed 1 and 1. The first two runs are each followed by a wait for an
        // UpdateContainerMoveRequest.
        if (_orphan && !_runDischargeBentoBgndJob) {
            // Run the discharge Bento job directly and check the sequence on the WI itself
            sleep(3);
            startHibernateWithEciUser();
            assertTrue(_data.getCarryWi().isActualSequenceBlank());
            TestXpsTpcServer.setReplyPositionForNextRequest("???", null);
            VesselDischargeBentoJobTester vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
            vesselDischargeBentoJobTester.runAndAssert(getYrd1111Gkey(), 1, 1);
            assertTrue(_data.getCarryWi().isActualSequenceBlank());
            endHibernate();
            waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
            sleep(3);
            // Re-armed after the first update arrived, so the second run's update is awaited
            // separately.
            listenForOutboundMsg(UpdateContainerMoveRequest.class);
            startHibernateWithEciUser();
            TestXpsTpcServer.setReplyPositionForNextRequest(_data.getDestination(), null);
            vesselDischargeBentoJobTester.runAndAssert(getYrd1111Gkey(), 1, 1);
            assertFalse(_data.getCarryWi().isActualSequenceBlank());
            endHibernate();
            waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
            startHibernateWithEciUser();
            // Re-read in a fresh session to confirm the sequence persisted after the second run.
            if (_data.getCarryWi().isActualSequenceBlank()) {
                fail();
            }
            vesselDischargeBentoJobTester.runAndAssert(getYrd1111Gkey(), 0, 0);
            endHibernate();
            sleep(3);
        } else if (_dischFromInactiveWq) {
            // Only reached for non-orphan runs or with the background job. This waits for the
            // request armed earlier, with a longer timeout than elsewhere.
            waitForOutboundMsg(AddContainerMoveRequest.class, 10);
        } else {
            waitForOutboundMsg(UpdateContainerMoveRequest.class, 10);
        }

        // ---------------------
        if (!_containerAddBeforeGrounding) {
            // 3. Identification of the container human operator's feedback //
            listenForOutboundMsg(ContainerUpdateRequest.class);
            // Unless it was already sent before identification, the ADDED event keyed by the QC
            // GUID is sent now. Its ContainerUpdateRequest is awaited on a listener armed just
            // before the event.
            receiveEventFromDtls(
                    DtlsInboundTestMessageFactory.createContainerEvent(
                            ContainerActionEnum.ADDED,
                            null,
                            DtlsInboundTestMessageFactory.createContainerWithGuid(((BasicVesselDschToYardJobTestData) _data).getQcRefId()),
                            DtlsInboundTestMessageFactory.createQCPosition(DtlsVesselDischargeTestData.QC_TP_POS_PARTS, CardinalDirectionEnum.SOUTH)
                    )
            );
            waitForOutboundMsg(ContainerUpdateRequest.class, 5);
        }
    }

    /**
     * Both helpers pick the refined destination whenever refinement ran. They are used for
     * grounding and for the final yard-slot check.
     */
    private String[] getDestPosParts() {
        return _performRefinement ? REFINED_DEST_FIXED_STACK_POS_PARTS : _data.getDestinationParts().getParts();
    }

    /**
     * For example, with refinement this returns A003004.1, which checkUnitFacilityVisit compares
     * against the unit's last yard slot.
     */
    private String getDestination() {
        return _performRefinement ? REFINED_DESTINATION : _data.getDestination();
    }

    @NotNull
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // The checklist is exactly the ten CheckListItem constants.
        return CheckListItem.values();
    }

    /**
     * Called for each bus event the Mule test component captures. The first event whose
     * work-assignment CHE is the fetch CHE records the QC work assignment's key. Events carrying
     * that key can mark image capture or completion. Any other event can mark identification when
     * it is a created EcEvent of type UCID. Events for the test unit go to
     * markedSomeAhtCheckListItem for the five carrier phases, and the refinement response event
     * marks AHT_JOB_REFINED.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("Evaluate->" + inEvent);

        // Fires only once, because the item is marked immediately. Until then _qcDschWaGkey is -1,
        // so no primary key compared at the next step can match it.
        if (! isCheckListItemMarked(CheckListItem.QC_DSCH_JOB_STARTED) && _data.getFetchCheGkey() != null && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            // QC discharge WA is started and assigned to the fetch CHE.
            setQcDschWaGkey((Long) inEvent.getFieldValue(inEvent.getPrimaryKeyField()));
            markCheckListItem(CheckListItem.QC_DSCH_JOB_STARTED);
            return;
        }
        // The long field is boxed to Long by the getter, so equals matches only a Long key of the
        // same value.
        if (getQcDschWaGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            if (! isCheckListItemMarked(CheckListItem.QC_DSCH_IMAGE_CAPTURED) && BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())) {
                // CAS service captured image, now Hessian will identify the unit //
                markCheckListItem(CheckListItem.QC_DSCH_IMAGE_CAPTURED);
                return;
            }
            // Only an update event with status COMPLETED counts; other updates to the same
            // assignment fall through.
            if (! isCheckListItemMarked(CheckListItem.QC_DSCH_JOB_COMPLETED) && BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
                    WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                // QC discharge WA completed.
                markCheckListItem(CheckListItem.QC_DSCH_JOB_COMPLETED);
                return;
            }
        } else if (! isCheckListItemMarked(CheckListItem.QC_DSCH_IDENTIFIED) && BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals(inEvent.getEventType()) &&
                "EcEvent".equals(inEvent.getPrimaryEntityName()) && "UCID".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))) {
            // HESSIAN identification of the unit is done.
            markCheckListItem(CheckListItem.QC_DSCH_IDENTIFIED);
            return;
        }


        // Autostrad AHT job phases for the test unit //
        if (isEventForTestUnit(inEvent, _data.getUyvGkey()) &&
                markedSomeAhtCheckListItem(inEvent,
                        CheckListItem.AHT_JOB_DISPATCHED,
                        CheckListItem.AHT_JOB_ACCEPTED,
                        CheckListItem.AHT_JOB_PICKED,
                        CheckListItem.AHT_JOB_GROUNDED,
                        CheckListItem.AHT_JOB_COMPLETED)) {
            // Returns only when the event belongs to the unit and one of the five carrier items
            // was marked. Otherwise the refinement check below still runs.
            return;
        }
        if (BusEventTypeEnum.ECI_REFINEMENT_REQUEST_RESPONSE.getName().equals(inEvent.getEventType())) {
            markCheckListItem(CheckListItem.AHT_JOB_REFINED);
        }

    }

    /**
     * Each check opens and closes its own ECI session. checkEciRequests may return early for
     * background-job combinations it does not assert.
     */
    @Override
    protected void verifyTestOutcome() throws BizViolation {
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkEciRequests();
    }

    private void checkWorkAssignments() {
        startHibernateWithEciUser();

        // The carrier's work assignment, the same key checkAstrEvents uses for the carry CHE, must
        // end COMPLETED.
        WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

        endHibernate();
    }

    private void checkWorkInstructions() {
        startHibernateWithEciUser();

        WorkInstruction wi = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());      // unit stage is complete
        // The move history must record the fetch, carry and put CHE names of the carry work
        // instruction.
        assertMoveHistoryCheId(_data.getCarryWi(), _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());

        endHibernate();
    }

    private void checkUnitFacilityVisit() {
        startHibernateWithEciUser();

        UnitFacilityVisit ufv = _data.getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        // A Java assert only runs with assertions enabled. Without it, a missing position fails at
        // the next line with a NullPointerException instead.
        assert lastYardPosition != null : "last yard position missing";
        // Expects the refined slot when refinement ran, otherwise the planned destination.
        assertEquals(getDestination(), lastYardPosition.getPosSlot());      // move location was updated
        DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
        assertNotNull("null ufvDoorDirection", ufvDoorDirection);
        assertEquals(DoorDirectionEnum.SOUTH, ufvDoorDirection);  // uses args from createContainerEvent call
        // The unit's ECS reference must equal this fixed value.
        assertEquals("ASTR001_TEST40FT001_REF", ufv.getUfvEcsUnitReference());

        endHibernate();
    }

    private void checkChes() {
        startHibernateWithEciUser();

        Che carryChe = _data.getCarryChe();
        // After the COMPLETED status, the carrier CHE must be back to IDLE.
        assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());

        endHibernate();
    }

    private void checkEcEvents() {
        startHibernateWithEciUser();

        // Verify CAS handling recorded for move
        DtlsVesselDischargeTestData dtlsData = (DtlsVesselDischargeTestData) _data;
        // Carrier events are checked against the carry WA, and QC events against the captured QC
        // WA with its main-trolley and transfer-point positions. reportUncheckedEcEvents then
        // reports events for the unit that neither check covered.
        checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
        checkQcUnknownCntrMoveEvents(_data.getFetchCheName(), _qcDschWaGkey, _data.getUnitId(), dtlsData.getQcRefId(), dtlsData.getAutoDbPosQcMainTrolley(), dtlsData.getAutoDbPosQcTp(), false, true);
        reportUncheckedEcEvents(_data.getUnitId());

        endHibernate();
    }

    /**
     * When the carrier lifts the container before identification, ETSH is asserted with false
     * instead of true. Two FTCH events are also required, one keyed by the QC reference id and one
     * by the unit id.
     */
    protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
        // AUTOSTRAD series of events: DSPT, ETSH, LTRW, IDLE, CMPL
        assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
        if (_identifyAfterLiftByAutostrad) {
            assertEcEvent(inCheName, "ETSH", inWaGkey, inUnitId, false);
            assertEcEvent(inCheName, "FTCH", null, null, ((DtlsVesselDischargeTestData) _data).getQcRefId(), null, null, null, true);
            assertEcEvent(inCheName, "FTCH", null, inUnitId, true);
        } else {
            assertEcEvent(inCheName, "ETSH", inWaGkey, inUnitId, true);
        }
        assertEcEvent(inCheName, "LTRW", inWaGkey, inUnitId, true);
        assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
        assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
    }

    /**
     * Walks the captured outbound requests with nextReqIndex. Each block asserts the next expected
     * requests and advances the index, and the final assertRequestCount rejects any extras. Traced
     * with every flag off, four requests are expected: index 0 the tentative add, 1 the final
     * update, 2 and 3 two ContainerUpdateRequests. With only the inactive-queue flag, six are
     * expected: add, cancel, queue removal, add, and two ContainerUpdateRequests.
     */
    protected void checkEciRequests() {
        _dtlsRequests.log();
        // For these background-job combinations the requests are only logged, not asserted.
        if (_runDischargeBentoBgndJob && (_dischFromInactiveWq || _orphan)) {
            LOGGER.info("skipping checkEciRequests for this test configuration with the vessel discharge Bento background job");
            return;
        }
        startHibernateWithEciUser();

        WorkQueue origWq = WorkQueue.hydrate(_origWqGkey);
        WorkQueue diffWq = WorkQueue.hydrate(_diffWqGkey);
        WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
        DtlsVesselDischargeTestData dtlsData = (DtlsVesselDischargeTestData) _data;
        int nextReqIndex = 0;
        // Entry 0 is always the tentative add from resetTestData. It carries the original work
        // instruction's key and sequence and the original queue's name, order and point of work.
        _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
                .assertElement("ContainerMove")
                .assertElement("ContainerMoveID").assertValue(Long.valueOf(_origWiGkey)).up()
                .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
                .assertAttribute("Tentative", true)
                .assertTypeInstance("Stack", FixedStack.class)
                .assertElement("AreaID").assertValue(_data.getDestinationPart(0)).up()
                .assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up()
                .assertElement("BayID").assertValue(_data.getDestinationPart(2)).up().up()
                .assertElement("Tier").assertValue(_data.getDestinationPart(3)).up().up()
                .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                .assertElement("SequencingInformation")
                .assertAttribute("Sequence", String.valueOf(_origWiSeq))
                .assertAttribute("QueueID", origWq.getWqName())
                .assertAttribute("QueueSequence", String.valueOf(origWq.getWqOrder()))
                .assertAttribute("VirtualBufferID", origWq.getWqPowViaWorkShift().getPointofworkName()).up().up()
                .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up()
                .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber()));

        // Inactive queue: the original move is cancelled, the queue removed, and the move added
        // again as non-tentative. This time it carries the current queue's values while keeping
        // the original sequence.
        if (_dischFromInactiveWq) {
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
                    .assertElement("ContainerMoveID").assertValue(Long.valueOf(_origWiGkey)).up();
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(RemoveWorkQueueRequest.class);
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(Long.valueOf(_origWiGkey)).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertAttribute("Tentative", false)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(_data.getDestinationPart(0)).up()
                    .assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up()
                    .assertElement("BayID").assertValue(_data.getDestinationPart(2)).up().up()
                    .assertElement("Tier").assertValue(_data.getDestinationPart(3)).up().up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_origWiSeq))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
                    .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up()
                    .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber()));
        }
        // Active queue of a different point of work: a tentative update names the new queue. Its
        // VirtualBufferID is the QC CHE name itself.
        if (_dischFromWqOfDiffPow && !_dischFromInactiveWq) {
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertAttribute("Tentative", true)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(_data.getDestinationPart(0)).up()
                    .assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up()
                    .assertElement("BayID").assertValue(_data.getDestinationPart(2)).up().up()
                    .assertElement("Tier").assertValue(_data.getDestinationPart(3)).up().up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", diffWq.getWqName())
                    .assertAttribute("QueueSequence", String.valueOf(diffWq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", DIFF_QC_CHE).up().up();
        }
        // With the background job, this ContainerUpdateRequest comes right after the move
        // requests. Without it, the same request is asserted further down, after the final update.
        if (_runDischargeBentoBgndJob) {
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
                    .assertElement("ContainerGUID").assertAttribute("GUID", dtlsData.getQcRefId()).up()
                    .assertElement("UpdatedInformation")
                    .assertElement("ContainerID").assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("ISOCode").assertValue("4200").up()
                    .assertElement("Height").up()
                    .assertElement("Width").up()
                    .assertElement("Weight").assertValue(String.valueOf(_data.getContainerMeasuredWeightKg())).up()
                    .assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DOOR_DIR_AT_QC_LANE, null).value()).up()
                    .assertElement("Metadata")
                    .assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.IMPORT.value()).up()
                    .assertElement("CustomAttribute").assertAttribute("Key", "N4UfvGkey").up()
                    .assertNoElement("PlugStatus", 0).up();
        }
        // Orphan: the original work instruction's move is cancelled and the new one added with no
        // position, as tentative, with Bypass true.
        if (_orphan) {
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(CancelContainerMoveRequest.class)
                    .assertElement("ContainerMoveID").assertValue(Long.valueOf(_origWiGkey)).up();
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWi().getWiGkey()).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", NoPosition.class)
                    .assertAttribute("Tentative", true).up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
                    .assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up()
                    .assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber())).up()
                    .assertElement("Bypass").assertValue(String.valueOf(true)).up();
        } else if (!_dischFromInactiveWq) {
            // Non-orphan, active-queue runs expect one non-tentative update to the planned
            // destination, carrying the current queue's values.
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertAttribute("Tentative", false)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(_data.getDestinationPart(0)).up()
                    .assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up()
                    .assertElement("BayID").assertValue(_data.getDestinationPart(2)).up().up()
                    .assertElement("Tier").assertValue(_data.getDestinationPart(3)).up().up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up();
        }
        if (!_runDischargeBentoBgndJob) {
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
                    .assertElement("ContainerGUID").assertAttribute("GUID", dtlsData.getQcRefId()).up()
                    .assertElement("UpdatedInformation")
                    .assertElement("ContainerID").assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("ISOCode").assertValue("4200").up()
                    .assertElement("Height").up()
                    .assertElement("Width").up()
                    .assertElement("Weight").assertValue(String.valueOf(_data.getContainerMeasuredWeightKg())).up()
                    .assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DOOR_DIR_AT_QC_LANE, null).value()).up()
                    .assertElement("Metadata")
                    .assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.IMPORT.value()).up()
                    .assertElement("CustomAttribute").assertAttribute("Key", "N4UfvGkey").up()
                    .assertNoElement("PlugStatus", 0).up();
        }
        if (_orphan) {
            // Orphan path says "posless" only. But the remaining test flows allow for possibility of the bento moving
            // the temp position of the renamed container to the real position before the grounding takes place.
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", NoPosition.class)
                    .assertAttribute("Tentative", true).up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up();

            // Skip any further updates that still carry no position
            while (true) {
                // Peeks at the request at nextReqIndex without advancing. Only updates whose
                // handling position is NoPosition are skipped.
                _dtlsRequests.assertRequestSent(nextReqIndex)
                        .assertRootType(UpdateContainerMoveRequest.class)
                        .assertElement("ContainerMove")
                        .assertTypeInstance("Target", SingleTarget.class).assertElement("HandlingPosition");
                if (_dtlsRequests.isTypeInstance(NoPosition.class)) {
                    // The potential duplicate sequence //
                    LOGGER.info("skipping past requests[" + nextReqIndex + "] -- UpdateContainerMoveRequest with FailedToDeckPosition, for an orphan case");
                    nextReqIndex++;
                } else {
                    break;
                }
            }
            // After the posless updates, a non-tentative update to the planned destination slot is
            // required.
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertAttribute("Tentative", false)
                    .assertTypeInstance("Stack", FixedStack.class)
                    .assertElement("AreaID").assertValue(_data.getDestinationPart(0)).up()
                    .assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up()
                    .assertElement("BayID").assertValue(_data.getDestinationPart(2)).up().up()
                    .assertElement("Tier").assertValue(_data.getDestinationPart(3)).up().up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("SequencingInformation")
                    .assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence()))
                    .assertAttribute("QueueID", wq.getWqName())
                    .assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
                    .assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up();
            // And if there's any Updates of this type to the final deck position, skip those even if you find them.
            while (true) {
                // Every further UpdateContainerMoveRequest is skipped, and the loop stops at the
                // first request of another root type.
                _dtlsRequests.assertRequestSent(nextReqIndex);
                if (_dtlsRequests.isRootType(UpdateContainerMoveRequest.class)) {
                    LOGGER.info("skipping past requests[" + nextReqIndex + "] -- UpdateContainerMoveRequest with SlotPosition, for an orphan case");
                    nextReqIndex++;
                } else {
                    break;
                }
            }
        }
        // The late ADDED event in performQcDischarge produces this request, so it is expected only
        // when ADDED was not sent early.
        if (!_containerAddBeforeGrounding) {
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerUpdateRequest.class)
                    .assertElement("ContainerGUID").assertAttribute("GUID", dtlsData.getQcRefId()).up()
                    .assertElement("UpdatedInformation")
                    .assertElement("ContainerID").assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("ISOCode").assertValue("4200").up()
                    .assertElement("Height").up()
                    .assertElement("Width").up()
                    .assertElement("Weight").assertValue(String.valueOf(_data.getContainerMeasuredWeightKg())).up()
                    .assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DOOR_DIR_AT_QC_LANE, null).value()).up()
                    .assertElement("Metadata")
                    .assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.IMPORT.value()).up()
                    .assertElement("CustomAttribute").assertAttribute("Key", "N4UfvGkey").up()
                    .assertNoElement("PlugStatus", 0).up();
        }
        // The refinement response and its UpdateContainerMoveRequest may arrive in either order.
        // sawContainerMoveRefinementResponse records which came first, so the other is asserted
        // afterwards.
        if (_performRefinement) {
            // Selects request n and advances. If n is the response, the update is then selected at
            // n+1. Otherwise n is the update and the response is required at n+1. Either way the
            // index ends at n+2.
            _dtlsRequests.assertRequestSent(nextReqIndex++);
            // 7. Refinement response
            boolean sawContainerMoveRefinementResponse = false;
            if (_dtlsRequests.isRootType(ContainerMoveRefinementResponse.class)) {
                sawContainerMoveRefinementResponse = true;
                _dtlsRequests.assertRootType(ContainerMoveRefinementResponse.class)
                        .assertAttribute("RequestID", REFINEMENT_REQ_ID)
                        .assertElement("Status").assertValue(ContainerMoveRefinementStatusEnum.SUCCESS.value()).up();
                _dtlsRequests.assertRequestSent(nextReqIndex++);
            } else {
                LOGGER.info("This is a case of UpdateContainerMoveRequest trailing ContainerMoveRefinementResponse");
            }

            // 8. Refinement's UpdateContainerMoveRequest with new position //
            _dtlsRequests.assertRootType(UpdateContainerMoveRequest.class).assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
                    .assertAttribute("Tentative", false)
                    .assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertCompass2Cardinal(dtlsData.getDestDoorDir()).value()).up().up()
                    .assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
                    .assertElement("SequencingInformation").up();

            if (! sawContainerMoveRefinementResponse) {
                // Request Response //
                _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(ContainerMoveRefinementResponse.class)
                        .assertAttribute("RequestID", REFINEMENT_REQ_ID)
                        .assertElement("Status").assertValue(ContainerMoveRefinementStatusEnum.SUCCESS.value()).up();
            }
        }
        // Orphan runs end with an update for the carry work instruction whose Bypass is false.
        if (_orphan) {
            // 9. Final "Bypass" update is sent directly to DTLS.  //
            _dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
                    .assertElement("ContainerMove")
                    .assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
                    .assertElement("Bypass").assertValue(String.valueOf(false)).up();
        }
        endHibernate();
        // The count must equal the number of requests consumed, so any unexpected trailing request
        // fails the test.
        _dtlsRequests.assertRequestCount(nextReqIndex);
    }

    /**
     * Loads fresh test data after purging all stack status records and unit RENU40FT001. The
     * original work instruction's key, sequence and queue key are saved before any variant rewires
     * or replaces the work instruction. checkEciRequests needs these originals for the first add
     * and for the cancel requests.
     */
    protected void resetTestData() throws BizViolation {
        startHibernateWithEciUser();

        ControlTestUtils.purgeAllStackStatusRecords();
        ControlTestUtils.purgeUnit("RENU40FT001");
        _data = DtlsVesselDischargeTestData.getTestData();
        _data.reset(false);
        _origWiGkey = (Long) _data.getCarryWiGkey();
        _origWiSeq = _data.getCarryWi().getWiSequence();
        _origWqGkey = (Long) _data.getCarryWi().getWiWorkQueue().getWqGkey();

        endHibernate();
    }

    /**
     * Set once from the first event assigned to the fetch CHE. Later QC events are matched against
     * this key.
     */
    protected void setQcDschWaGkey(long inQcDschWaGkey) {
        _qcDschWaGkey = inQcDschWaGkey;
    }

    /**
     * The value is boxed to Long, which is the type the primary keys are compared as.
     */
    protected Serializable getQcDschWaGkey() {
        return _qcDschWaGkey;
    }


    /**
     * The items are awaited or marked in scenario order, but reportAndAssertCheckList only
     * requires that all of them end up marked. AHT_JOB_REFINED is marked by hand when refinement
     * is off.
     */
    protected enum CheckListItem implements ICheckListItem {
        QC_DSCH_JOB_STARTED, QC_DSCH_IMAGE_CAPTURED, QC_DSCH_IDENTIFIED, QC_DSCH_JOB_COMPLETED,
        AHT_JOB_DISPATCHED, AHT_JOB_ACCEPTED, AHT_JOB_REFINED, AHT_JOB_PICKED, AHT_JOB_GROUNDED, AHT_JOB_COMPLETED
    }

    /**
     * -1 means no QC work assignment has been seen yet, so no event key matches until one is
     * recorded.
     */
    private long _qcDschWaGkey = -1;
    /**
     * The original work instruction's key, sequence and queue, captured by resetTestData before
     * any scenario changes them.
     */
    private long _origWiGkey = -1;
    private long _origWiSeq = -1;
    private long _origWqGkey = -1;
    /**
     * Stays -1 unless a variant created a second queue.
     */
    private long _diffWqGkey = -1;
    /**
     * The scenario flags all start false. Each public test sets its flags before calling
     * testVesselDischarge, and the helpers read them throughout the run.
     */
    private boolean _runDischargeBentoBgndJob;
    private boolean _dischFromInactiveWq;
    private boolean _dischFromWqOfDiffPow;
    private boolean _containerAddBeforeGrounding;
    private boolean _performRefinement;
    private boolean _identifyAfterGrounding;
    private boolean _identifyAfterLiftByAutostrad;
    private boolean _orphan;

    /**
     * The door direction passed to CAS identification, and the basis for the DoorOrientation
     * expected in every ContainerUpdateRequest.
     */
    private static final DoorDirectionEnum DOOR_DIR_AT_QC_LANE = DoorDirectionEnum.EAST;

    /**
     * The parts must describe the same slot as the string. Area A, lane 003, bay 004 and tier 1
     * are sent as the fixed-stack grounding position.
     */
    private static final String REFINED_DESTINATION = "A003004.1";
    private static final String[] REFINED_DEST_FIXED_STACK_POS_PARTS = {"A", "003", "004", "1"};

    private static final String RENAMED_UNIT_ID = "RENU40FT001";
    /**
     * The second QC CHE whose point of work owns the rewired queue. Its name is also the expected
     * VirtualBufferID.
     */
    private static final String DIFF_QC_CHE = "QC103";

    /**
     * Upper bound passed to every checklist wait.
     */
    protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

    /**
     * Sent in the refinement request and expected back as RequestID in the response.
     */
    protected static String REFINEMENT_REQ_ID = "ECS_REF_REQ_ID";
    protected static final Logger LOGGER = Logger.getLogger(DtlsVesselDischargeIntegrationSaTestSuite.class);

    static {
        // The logger is forced to DEBUG, so each event evaluated by evaluateEventChecklist is
        // logged.
        LOGGER.setLevel(Level.DEBUG);
    }
}
