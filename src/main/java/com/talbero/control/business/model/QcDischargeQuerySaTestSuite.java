/*
 * Integration tests for the QC task delegate's finder that returns put-on-quay events ready for
 * discharge. Each test opens a session, creates accepted QC-move work assignments for one shared
 * QC CHE, and registers fetch ("QCFL") and put ("QCPL") events. Most events are then reconciled by
 * saving a clone that carries a unit id. After the session ends, a helper opens a fresh session,
 * hydrates one assignment and queries the finder with the transaction id of the last event
 * returned. setUp must run first: it purges old moves and creates the CHE and the apron logical
 * block that event registration depends on.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.taskhandlers.qc.IQcTaskDelegate;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.workflow.business.WorkflowCannotProceedException;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class QcDischargeQuerySaTestSuite extends BaseControlTestCase {

    public QcDischargeQuerySaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The model change is made before setupData, so the CHE, the block and every event in the
        // test are created after it.
        changeModelForYard1111("QCFX1");
        setupData();
    }

    // Tests for single unit moves.
    // 1. Under-reconciliations
    public void testFinderWithPlainSingleUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        // The assignment is tied to _qcChe; the query helper later reads the CHE id back from this
        // assignment rather than from the field.
        WorkAssignment wa = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        EcEvent event = registerAndReconcileEvent(wa, "QCFL", UNIT_REF_1, UNIT_ID_1);

        event = registerAndReconcileEvent(wa, "QCPL", UNIT_REF_1, UNIT_ID_1);
        endHibernate();
 
        // `event` now holds the reconciled put, so its transaction id is the one the finder is
        // asked about. A plain fetch-then-put on one assignment must yield exactly one event.
        Collection<EcEvent> events = getQcPutEventsReadyForDischarge(wa, event.getEceventTransactionId());
        assertNotNull("No units are ready to be discharged.", events);
        assertEquals("Too many units are ready to be discharged.", 1, events.size());
    }
    
    public void testFinderWithUnReconciledPutForSingleUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        // Register and reconcile a pick
        EcEvent event = registerAndReconcileEvent(wa, "QCFL", UNIT_REF_1, UNIT_ID_1);
        // Register put event but don't reconcile
        event = registerEvent(wa, "QCPL", UNIT_REF_1);
        // Ending the session here leaves the query helper to work in a session of its own.
        endHibernate();
 
        Collection<EcEvent> events = getQcPutEventsReadyForDischarge(wa, event.getEceventTransactionId());
        // With the put only registered, the finder is expected to return null rather than an empty
        // collection.
        assertNull("Units are ready to be discharged when none were expected.", events);
    }
    
    // 2. Over reconciled fetches should result in only one discharge
    public void testFinderWithExcessFetchesForSingleUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        // Three reconciled fetches for the same unit precede a single put; the expected count is
        // still 1, so repeated fetches must not multiply the result.
        EcEvent event = registerAndReconcileEvent(wa, "QCFL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa, "QCFL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa, "QCFL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa, "QCPL", UNIT_REF_1, UNIT_ID_1);
        endHibernate();
 
        Collection<EcEvent> events = getQcPutEventsReadyForDischarge(wa, event.getEceventTransactionId());
        assertNotNull("No units are ready to be discharged.", events);
        assertEquals("Too many units are ready to be discharged.", 1, events.size());
    }
    
    // 3. Over reconciled puts should result in only one discharge
    public void testFinderWithExcessPutsForSingleUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        EcEvent event = registerAndReconcileEvent(wa, "QCFL", UNIT_REF_1, UNIT_ID_1);
        // Here one fetch is followed by three reconciled puts for the same unit, and the finder
        // must still return a single event.
        event = registerAndReconcileEvent(wa, "QCPL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa, "QCPL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa, "QCPL", UNIT_REF_1, UNIT_ID_1);
        endHibernate();
 
        Collection<EcEvent> events = getQcPutEventsReadyForDischarge(wa, event.getEceventTransactionId());
        assertNotNull("No units are ready to be discharged.", events);
        assertEquals("Too many units are ready to be discharged.", 1, events.size());
    }
    
    // End of single move tests.
    
    // TWIN moves
    public void testFinderWithPlainTwinUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa2 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        // Two assignments on the same CHE act as twin siblings: both fetches are reconciled first,
        // then both puts, with wa2's put last.
        EcEvent event = registerAndReconcileEvent(wa1, "QCFL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa2, "QCFL", UNIT_REF_2, UNIT_ID_2);
        event = registerAndReconcileEvent(wa1, "QCPL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa2, "QCPL", UNIT_REF_2, UNIT_ID_2);
        endHibernate();
        // Querying for the first sibling must not yield anything
        Collection<EcEvent> events = getQcPutEventsReadyForDischarge(wa1, event.getEceventTransactionId());
        assertNull("No dischargable events should be found for the first twin", events);
        // Querying for the second sibling must yield 2
        events = getQcPutEventsReadyForDischarge(wa2, event.getEceventTransactionId());
        assertNotNull("No units are ready to be discharged.", events);
        assertEquals("Unexpexted number of units ready to be discharged.", 2, events.size());
    }
    
    // QUAD moves
    public void testFinderWithPlainQuadUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa2 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa3 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa4 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        // Four siblings follow the twin pattern: all fetches are reconciled, then all puts in
        // order wa1 to wa4.
        EcEvent event = registerAndReconcileEvent(wa1, "QCFL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa2, "QCFL", UNIT_REF_2, UNIT_ID_2);
        event = registerAndReconcileEvent(wa3, "QCFL", UNIT_REF_3, UNIT_ID_3);
        event = registerAndReconcileEvent(wa4, "QCFL", UNIT_REF_4, UNIT_ID_4);

        event = registerAndReconcileEvent(wa1, "QCPL", UNIT_REF_1, UNIT_ID_1);
        event = registerAndReconcileEvent(wa2, "QCPL", UNIT_REF_2, UNIT_ID_2);
        event = registerAndReconcileEvent(wa3, "QCPL", UNIT_REF_3, UNIT_ID_3);
        event = registerAndReconcileEvent(wa4, "QCPL", UNIT_REF_4, UNIT_ID_4);
        endHibernate();
        // Query for all but the last sibling must not yield anything
        Collection<EcEvent> events = getQcPutEventsReadyForDischarge(wa1, event.getEceventTransactionId());
        assertNull("No dischargable events should be found for the first twin", events);
        events = getQcPutEventsReadyForDischarge(wa2, event.getEceventTransactionId());
        assertNull("No dischargable events should be found for the first twin", events);
        events = getQcPutEventsReadyForDischarge(wa3, event.getEceventTransactionId());
        assertNull("No dischargable events should be found for the first twin", events);
        // Query for last sibling must return 4
        events = getQcPutEventsReadyForDischarge(wa4, event.getEceventTransactionId());
        assertNotNull("No units are ready to be discharged.", events);
        assertEquals("Unexpexted number of units ready to be discharged.", 4, events.size());
    }
    
    // Raise a bizViolation when an undefined sibling is found in the twin/tandom
    public void testFinderWithUnidentifiedQuadUnitMove() throws BizViolation {
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa2 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa3 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        WorkAssignment wa4 = WorkAssignment.create(_qcChe, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.QC_MOVE);
        // The middle two siblings are registered but not reconciled
        EcEvent event = registerAndReconcileEvent(wa1, "QCFL", UNIT_REF_1, UNIT_ID_1);
        event = registerEvent(wa2, "QCFL", UNIT_REF_2);
        event = registerEvent(wa3, "QCFL", UNIT_REF_3);
        event = registerAndReconcileEvent(wa4, "QCFL", UNIT_REF_4, UNIT_ID_4);

        event = registerAndReconcileEvent(wa1, "QCPL", UNIT_REF_1, UNIT_ID_1);
        event = registerEvent(wa2, "QCPL", UNIT_REF_2);
        event = registerEvent(wa3, "QCPL", UNIT_REF_3);
        event = registerAndReconcileEvent(wa4, "QCPL", UNIT_REF_4, UNIT_ID_4);
        endHibernate();
        // Querying as wa4 must raise WorkflowCannotProceedException keyed as awaiting put events
        // for siblings, not return a partial group.
        getQcPutEventsReadyForDischargeThrowsBizViolation(wa4, event.getEceventTransactionId());
    }

    /**
     * Hydrates the assignment by primary key inside a new session, because the object passed in
     * came from a session that has already ended. The finally block ends the session even when the
     * finder throws, so a later query in the same test can open its own.
     */
    private Collection<EcEvent> getQcPutEventsReadyForDischarge(WorkAssignment inWorkAssignment,
                                                                String inEceventTransactionId) throws BizViolation {
        try {
            startHibernateAtYard1111();
            WorkAssignment wa = WorkAssignment.hydrate(inWorkAssignment.getPrimaryKey());
            Serializable cheId = wa.getWorkassignmentChe().getCheId();
            LOGGER.debug("Looking for dischargable events for QC: " + cheId +
                         " and TransactionId: " + inEceventTransactionId);
            // The CHE id passed in is read from the hydrated assignment, so it always matches the
            // assignment's own CHE.
            Collection<EcEvent> events = _qcTasks.findQcPutOnQuayEventsReadyForDischarge(wa, cheId, inEceventTransactionId);
            LOGGER.debug("Found dischargable events: " + events);
            return events;
        } catch (BizViolation inBizViolation) {
            throw inBizViolation;
        } finally {
            endHibernate();
        }
    }

    /**
     * Succeeds only when WorkflowCannotProceedException is thrown with the expected message key. A
     * normal return reaches fail, and any other BizViolation propagates and fails the test.
     */
    private void getQcPutEventsReadyForDischargeThrowsBizViolation(WorkAssignment inWorkAssignment,
                                                                   String inEceventTransactionId) throws
                                                                                                  BizViolation {
        try {
            getQcPutEventsReadyForDischarge(inWorkAssignment, inEceventTransactionId);
            fail("Expecting a biz violation");
        } catch (WorkflowCannotProceedException bv) {
            assertEquals(ControlPropertyKeys.CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS,
                                bv.getMessageKey());
        }
    }

    /**
     * Registers an unreconciled event through the control manager and returns it. A BizViolation
     * turns into a test failure, so this method does not return null through that path.
     */
    private EcEvent registerEvent(WorkAssignment inWorkAssignment,
                                  String inEcEventType,
                                  String inUnitReference) {
        Che qcChe = inWorkAssignment.getWorkassignmentChe();
        LOGGER.info("Registering " + inEcEventType + " for " + qcChe.getCheShortName());

        EcEvent event = null;
        // The CHE is looked up again by short name within the current session instead of reusing
        // the assignment's instance.
        Che che = Che.findCheByShortNameProxy(qcChe.getCheShortName());
        WorkInstruction wi = null;
        try {
            // The position comes from the APRN logical block, which setupData creates; without
            // that block this lookup has nothing to resolve.
            LocPosition apronPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN);
            event = getControlManager().registerEcEvent(inEcEventType, new Date(), che, wi, inUnitReference,
                                                               apronPos, true);
            // Linking the event to the assignment's gkey after registration is what lets the
            // finder group events by assignment.
            event.setEceventWorkAssignmentGkey(inWorkAssignment.getWorkassignmentGkey());
        } catch (BizViolation bv) {
            fail(bv.getMessage());
        }
        return event;
    }

    /**
     * Reconciles by cloning the event, setting a subtype and the unit id, and saving the clone.
     * The saved clone, not the input, is returned, so callers take their transaction id from the
     * clone.
     */
    private EcEvent reconcileEventWithIdentifiedUnit(EcEvent inEcEvent, String inUnitId) {
        EcEvent ecEvent = null;
        try {
            ecEvent = (EcEvent)inEcEvent.clone();
            // The subtype is set on the clone only, so the event that was passed in keeps its
            // original subtype.
            ecEvent.setEceventSubType(44L);
            ecEvent.setEceventUnitIdName(inUnitId);
            _hibernateApi.save(ecEvent);
        } catch (CloneNotSupportedException e) {
            LOGGER.error(e.getMessage(), e);
            throw BizFailure.wrap(e);
        }
        return ecEvent;
    }

    /**
     * The unit reference is used at registration and the unit id at reconciliation, so each pair
     * must describe the same unit, as UNIT_REF_n and UNIT_ID_n do.
     */
    private EcEvent registerAndReconcileEvent(WorkAssignment inWorkAssignment,
                                              String inEcEventType,
                                              String inUnitReference,
                                              String inUnitId) {
        EcEvent event = registerEvent(inWorkAssignment, inEcEventType, inUnitReference);
        return reconcileEventWithIdentifiedUnit(event, inUnitId);
    }

    /**
     * Purging moves and history first keeps events from earlier runs out of the finder's results;
     * the counts asserted above assume only this test's events exist.
     */
    private void setupData() {
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        // Creates the QC CHE that every work assignment in the suite is bound to.
        _qcChe = ControlTestUtils.initQcChe("QCF1", "QCF1TP");
        // Finds or creates the apron block, so a block left over from an earlier run is not
        // duplicated.
        YardTestUtils.findOrCreateLogicalBlock(APRON_BLOCK_ID, YardBlockPurposeEnum.APRN);
        endHibernate();
    }

    /**
     * Set by setupData before each test and shared by every assignment that test creates.
     */
    private Che _qcChe = null;
    /**
     * The delegate is looked up when the test instance is created, before setUp runs.
     */
    private IQcTaskDelegate _qcTasks = (IQcTaskDelegate)Roastery.getBean("qcTasks");

    /**
     * References are given at registration, before any unit id is known; each number matches the
     * same number among the ids below.
     */
    private static final String UNIT_REF_1 = "QCF1_TEST11000010_REF";
    private static final String UNIT_REF_2 = "QCF1_TEST22000020_REF";
    private static final String UNIT_REF_3 = "QCF1_TEST33000030_REF";
    private static final String UNIT_REF_4 = "QCF1_TEST44000040_REF";

    /**
     * Unit ids are given only when an event is reconciled; events registered without reconciling
     * never carry one.
     */
    private static final String UNIT_ID_1 = "TSTU11000010";
    private static final String UNIT_ID_2 = "TSTU22000020";
    private static final String UNIT_ID_3 = "TSTU33000030";
    private static final String UNIT_ID_4 = "TSTU44000040";

    /**
     * Id of the logical block that registerEvent reads its event position from.
     */
    private static final String APRON_BLOCK_ID = "APRN";

    /**
     * Logs registrations, queries and clone failures for this suite.
     */
    private static final Logger LOGGER = LogManager.getLogger(QcDischargeQuerySaTestSuite.class);
}
