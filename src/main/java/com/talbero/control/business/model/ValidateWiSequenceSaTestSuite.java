/*
 * Tests how a work queue decides whether a work instruction is next in sequence, using discharge
 * and load plans made at the point of work of crane QC501. Each planning helper runs in its own
 * Hibernate session and returns only the WI gkey. The tests then open fresh sessions, rehydrate
 * the WIs from those gkeys, change move stage, suspend state, twinning, queue or sequence, and end
 * the session so that the next session rereads the saved state. setUp builds the yard and crane
 * CHEs only while a cached point-of-work gkey is null, and it purges moves before every test.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Each test states the expected next-in-sequence result for one arrangement of WIs in a single
 * queue. The gkeys it needs are kept in static fields shared by all instances.
 */
public class ValidateWiSequenceSaTestSuite extends BaseControlTestCase {

    public ValidateWiSequenceSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();

        // The static gkeys outlive a single test instance, so the yard, block and crane setup runs
        // only while either gkey is still null.
        if (_qc501PowGkey == null || _qc502PowGkey == null) {
            initYardAndChe();
        }

        // Moves and history are purged in a separate committed session, so each test starts with
        // an empty queue and sequences are not left over from earlier tests.
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        endHibernate();

    }

    public void testDischargeOneInWq() throws Exception {
        // Only the gkey comes back because the planning session has already ended; the entity must
        // be rehydrated inside a new session before use.
        Serializable wiGkey = planUnitDisch("TEST0000012", "010282", "010202.1", _qc501PowGkey);
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        // A queue that holds a single WI is expected to report that WI as next.
        assertNextInSequence(wq, wi);
        endHibernate();
    }


    public void testDischargeTwoInWq() throws Exception {
        Serializable wi1Gkey = planUnitDisch("TEST0000012", "010282", "010202.1", _qc501PowGkey);
        Serializable wi2Gkey = planUnitDisch("TEST0000015", "010292", "010121.1", _qc501PowGkey);
        startHibernateAtYard1111();
        WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
        WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
        // Both units were planned at the same point of work, so they are expected to share one
        // queue before sequence is checked.
        assertSameWorkQueue(wi1, wi2);
        WorkQueue wq = wi1.getWiWorkQueue();
        // The WI that was planned first is expected ahead of the second one.
        assertNextInSequence(wq, wi1);
        assertNotNextInSequence(wq, wi2);
        //Bypass the WI 1 and see the sequence of WI 2
        bypassWi(wi1);
        // Ending the session commits the bypass. The next session rehydrates both WIs, so the
        // queue reflects the new suspend state.
        endHibernate();

        startHibernateAtYard1111();
        wi1 = WorkInstruction.hydrate(wi1Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wq = wi1.getWiWorkQueue();
        // Once wi1 is bypassed, wi2 is expected to become next.
        assertNextInSequence(wq, wi2);
        endHibernate();
    }

    public void testDischargeMultipleInWq() throws Exception {
        Serializable wi1Gkey = planUnitDisch("TEST0000011", "010282", "010201.1", _qc501PowGkey);
        Serializable wi2Gkey = planUnitDisch("TEST0000022", "010292", "010121.1", _qc501PowGkey);
        Serializable wi3Gkey = planUnitDisch("TEST0000033", "010294", "010207.1", _qc501PowGkey);
        Serializable wi4Gkey = planUnitDisch("TEST0000044", "010286", "010042.1", _qc501PowGkey);

        //Twin up wi 2 and wi 3
        startHibernateAtYard1111();
        WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
        WorkInstruction wi3 = WorkInstruction.hydrate(wi3Gkey);
        // Twinning runs and commits in its own session before any sequence check, so the later
        // sessions see wi2 and wi3 as a pair.
        ControlTestUtils.twinUpPlans(wi2, wi3);
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
        WorkInstruction wi4 = WorkInstruction.hydrate(wi4Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);

        assertSameWorkQueue(wi1, wi2, wi3, wi4);
        WorkQueue wq = wi1.getWiWorkQueue();
        // While wi1 has not started, the twinned wi3 is not next.
        assertNotNextInSequence(wq, wi3);
        // For a discharge, moving wi1 to FETCH_UNDERWAY is enough to pass the turn to the
        // following WIs.
        advanceWiMoveStage(wi1, WiMoveStageEnum.FETCH_UNDERWAY);
        endHibernate();

        startHibernateAtYard1111();
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);
        wi4 = WorkInstruction.hydrate(wi4Gkey);
        wq = wi2.getWiWorkQueue();
        // After wi1 is fetched, wi3, the second half of the twin pair, is expected next, while the
        // single wi4 is not.
        assertNextInSequence(wq, wi3);
        assertNotNextInSequence(wq, wi4);
        endHibernate();
    }

    public void testLoadOneInWq() throws Exception {
        Serializable wiGkey = planUnitLoad("TEST0000012", "010202.1", "010282", _qc501PowGkey);
        startHibernateAtYard1111();
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        WorkQueue wq = wi.getWiWorkQueue();
        assertNextInSequence(wq, wi);
        endHibernate();
    }

    public void testLoadTwoInWq() throws Exception {
        Serializable wi1Gkey = planUnitLoad("TEST0000012", "010202.1", "010282", _qc501PowGkey);
        Serializable wi2Gkey = planUnitLoad("TEST0000015", "010121.1", "010292", _qc501PowGkey);
        startHibernateAtYard1111();
        WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
        WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
        assertSameWorkQueue(wi1, wi2);
        WorkQueue wq = wi2.getWiWorkQueue();
        // In a load queue wi2 waits behind wi1. This stays so while wi1 is only at CARRY_UNDERWAY.
        assertNotNextInSequence(wq, wi2);
        advanceWiMoveStage(wi1, WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();

        startHibernateAtYard1111();
        wi1 = WorkInstruction.hydrate(wi1Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wq = wi2.getWiWorkQueue();
        assertNotNextInSequence(wq, wi2);
        // The load turn passes only when wi1 reaches PUT_UNDERWAY, which is a later stage than the
        // FETCH_UNDERWAY used in the discharge test.
        advanceWiMoveStage(wi1, WiMoveStageEnum.PUT_UNDERWAY);
        endHibernate();

        startHibernateAtYard1111();
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wq = wi2.getWiWorkQueue();
        assertNextInSequence(wq, wi2);
        endHibernate();
    }

    public void testLoadMultipleInWq() throws Exception {
        Serializable wi1Gkey = planUnitLoad("TEST0000011", "010201.1", "010282", _qc501PowGkey);
        Serializable wi2Gkey = planUnitLoad("TEST0000022", "010121.1", "010292", _qc501PowGkey);
        Serializable wi3Gkey = planUnitLoad("TEST0000033", "010207.1", "010294", _qc501PowGkey);
        Serializable wi4Gkey = planUnitLoad("TEST0000044", "010042.1", "010286", _qc501PowGkey);

        //Twin up wi 2 and wi 3
        startHibernateAtYard1111();
        WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
        WorkInstruction wi3 = WorkInstruction.hydrate(wi3Gkey);
        ControlTestUtils.twinUpPlans(wi2, wi3);
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
        WorkInstruction wi4 = WorkInstruction.hydrate(wi4Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);

        assertSameWorkQueue(wi1, wi2, wi3, wi4);
        WorkQueue wq = wi1.getWiWorkQueue();
        // Before any move starts, only wi1 is next; neither member of the twin pair nor wi4 is.
        assertNextInSequence(wq, wi1);
        assertNotNextInSequence(wq, wi2);
        assertNotNextInSequence(wq, wi3);
        assertNotNextInSequence(wq, wi4);
        advanceWiMoveStage(wi1, WiMoveStageEnum.PUT_UNDERWAY);
        endHibernate();

        startHibernateAtYard1111();
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);
        wi4 = WorkInstruction.hydrate(wi4Gkey);
        // With wi1 at PUT_UNDERWAY, wi3 of the twin pair is expected next and wi4 is not.
        assertNextInSequence(wq, wi3);
        assertNotNextInSequence(wq, wi4);
        endHibernate();
    }

    /**
     * Two load WIs are moved into a queue created by a discharge plan, to check sequencing when
     * the WI kind does not match the queue type.
     */
    public void testWqTypeDischWiLoad() throws Exception {
        Serializable wi1Gkey = planUnitLoad("TEST0000011", "010201.1", "010282", _qc501PowGkey);
        Serializable wi2Gkey = planUnitLoad("TEST0000022", "010121.1", "010292", _qc501PowGkey);
        Serializable wi3Gkey = planUnitDisch("TEST0000033", "010207.1", "010294", _qc501PowGkey);

        startHibernateAtYard1111();
        WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
        WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
        WorkInstruction wi3 = WorkInstruction.hydrate(wi3Gkey);
        WorkQueue wq = wi3.getWiWorkQueue();
        Long wqGkey = wq.getWqGkey();
        // Guards the premise: the queue taken from the discharge WI must be of type DISCH.
        assertTrue(WqTypeEnum.DISCH.equals(wq.getWqType()));
        // Sequences 1, 2, 3 are set explicitly so the order no longer depends on planning order.
        // The flush writes them before the session ends.
        wi1.updateWiWorkQueue(wq);
        wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
        wi2.updateWiWorkQueue(wq);
        wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
        wi3.setFieldValue(MovesField.WI_SEQUENCE, 3);
        _hibernateApi.flush();
        endHibernate();

        startHibernateAtYard1111();
        wi1 = WorkInstruction.hydrate(wi1Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);
        wq = WorkQueue.hydrate(wqGkey);
        // Confirms the queue moves and sequences were saved before relying on them.
        assertTrue(wq.equals(wi1.getWiWorkQueue()));
        assertTrue(wq.equals(wi2.getWiWorkQueue()));
        assertTrue(wq.equals(wi3.getWiWorkQueue()));
        assertNextInSequence(wq, wi1);
        assertNotNextInSequence(wq, wi2);
        // In this DISCH queue, putting load wi1 at CARRY_UNDERWAY in the same session leaves wi1
        // next and wi2 still waiting.
        wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        assertNextInSequence(wq, wi1);
        assertNotNextInSequence(wq, wi2);
        endHibernate();
    }

    /**
     * wi1 and wi2 belong to visit CV_ID and wi3 and wi4 to CV_ID1. All four are forced into wi1's
     * queue to check that each visit keeps its own next WI.
     */
    public void testWisForDifferentVesselsInOneWQ() throws Exception {
        Serializable wi1Gkey = planUnitLoad("TEST0000011", "010201.1", "010282", _qc501PowGkey, CV_ID);
        Serializable wi2Gkey = planUnitLoad("TEST0000022", "010121.1", "010292", _qc501PowGkey, CV_ID);
        Serializable wi3Gkey = planUnitLoad("TEST0000033", "010207.1", "010294", _qc501PowGkey, CV_ID1);
        Serializable wi4Gkey = planUnitLoad("TEST0000044", "010207.1", "010296", _qc501PowGkey, CV_ID1);

        startHibernateAtYard1111();
        WorkInstruction wi1 = WorkInstruction.hydrate(wi1Gkey);
        WorkInstruction wi2 = WorkInstruction.hydrate(wi2Gkey);
        WorkInstruction wi3 = WorkInstruction.hydrate(wi3Gkey);
        WorkInstruction wi4 = WorkInstruction.hydrate(wi4Gkey);
        WorkQueue wq = wi1.getWiWorkQueue();
        Long wqGkey = wq.getWqGkey();
        wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
        wi2.setFieldValue(MovesField.WI_SEQUENCE, 2);
        // wi3 and wi4 are reassigned to wi1's queue, and sequences 1 to 4 run across both visits.
        wi3.updateWiWorkQueue(wq);
        wi3.setFieldValue(MovesField.WI_SEQUENCE, 3);
        wi4.updateWiWorkQueue(wq);
        wi4.setFieldValue(MovesField.WI_SEQUENCE, 4);
        _hibernateApi.flush();
        endHibernate();

        startHibernateAtYard1111();
        wi1 = WorkInstruction.hydrate(wi1Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);
        wi4 = WorkInstruction.hydrate(wi4Gkey);
        wq = WorkQueue.hydrate(wqGkey);
        assertTrue(wq.equals(wi1.getWiWorkQueue()));
        assertTrue(wq.equals(wi2.getWiWorkQueue()));
        assertTrue(wq.equals(wi3.getWiWorkQueue()));
        assertTrue(wq.equals(wi4.getWiWorkQueue()));

        // Two WIs are next at once, one for each visit: wi1 for CV_ID and wi3 for CV_ID1.
        assertNextInSequence(wq, wi1);
        assertNotNextInSequence(wq, wi2);
        assertNextInSequence(wq, wi3);
        assertNotNextInSequence(wq, wi4);
        endHibernate();

        startHibernateAtYard1111();
        wi1 = WorkInstruction.hydrate(wi1Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);
        wi4 = WorkInstruction.hydrate(wi4Gkey);

        // The sequence is reordered to 1, 3, 2, 4, which interleaves the visits. Within each visit
        // the order stays the same, so the expected next WIs do not change.
        wi1.setFieldValue(MovesField.WI_SEQUENCE, 1);
        wi2.setFieldValue(MovesField.WI_SEQUENCE, 3);
        wi3.setFieldValue(MovesField.WI_SEQUENCE, 2);
        wi4.setFieldValue(MovesField.WI_SEQUENCE, 4);
        _hibernateApi.flush();
        endHibernate();

        startHibernateAtYard1111();
        wi1 = WorkInstruction.hydrate(wi1Gkey);
        wi2 = WorkInstruction.hydrate(wi2Gkey);
        wi3 = WorkInstruction.hydrate(wi3Gkey);
        wi4 = WorkInstruction.hydrate(wi4Gkey);
        wq = WorkQueue.hydrate(wqGkey);
        // The same per-visit result holds after the reorder: wi1 and wi3 are next, and wi2 and wi4
        // are not.
        assertNextInSequence(wq, wi1);
        assertNotNextInSequence(wq, wi2);
        assertNextInSequence(wq, wi3);
        assertNotNextInSequence(wq, wi4);
        endHibernate();

    }

    /**
     * Builds the ASC block and two quay crane CHEs in one session and caches each crane's
     * point-of-work gkey for later sessions to load.
     */
    private void initYardAndChe() {
        startHibernateAtYard1111();
        ControlTestUtils.initAscBlockAndChe("01ASC", "01WS", null, "ASC01");
        Che qc501Che = ControlTestUtils.initQcChe(QC501, QC501_TZ);
        Che qc502Che = ControlTestUtils.initQcChe(QC502, QC502_TZ);

        // The point of work is looked up by the crane's CHE id within the yard bound to the
        // current thread.
        _qc501PowGkey = PointOfWork.findPointOfWorkByQCCheId(qc501Che.getCheId(), ContextHelper.getThreadYard()).getPointofworkGkey();
        _qc502PowGkey = PointOfWork.findPointOfWorkByQCCheId(qc502Che.getCheId(), ContextHelper.getThreadYard()).getPointofworkGkey();

        assertNotNull(_qc501PowGkey);
        assertNotNull(_qc502PowGkey);
        endHibernate();
    }

    /**
     * Plans the discharge against the default visit CV_ID.
     */
    private Serializable planUnitDisch(String inUnitId, String inOrigin, String inYardSlot, Serializable inPowGkey) throws BizViolation {
        return planUnitDisch(inUnitId, inOrigin, inYardSlot, inPowGkey, CV_ID);
    }

    /**
     * Purging the unit id first lets tests reuse the same ids, for example TEST0000012, without
     * running into a unit from an earlier run.
     */
    private Serializable planUnitDisch(String inUnitId, String inOrigin, String inYardSlot, Serializable inPowGkey, String inVisitId) throws BizViolation {
        startHibernateAtYard1111();
        // The point of work is loaded by gkey because the entity cached at setup belonged to an
        // earlier, closed session.
        PointOfWork pow = (PointOfWork) _hibernateApi.load(PointOfWork.class, inPowGkey);
        //Create a Unit on the vessel and plan it for discharge from the QC
        ControlTestUtils.purgeUnit(inUnitId);
        UnitYardVisit uyv = ControlTestUtils.createUnitOnVessel(inUnitId, "4200", inVisitId, inOrigin);
        Serializable wiGkey = ControlTestUtils.planUnitDsch(uyv, inYardSlot, pow).getWiGkey();
        endHibernate();
        return wiGkey;
    }

    /**
     * Plans the load for the default visit CV_ID.
     */
    private Serializable planUnitLoad(String inUnitId, String inOrigin,
                                      String inVesselSlot, Serializable inPowGkey) throws BizViolation {
        return planUnitLoad(inUnitId, inOrigin, inVesselSlot, inPowGkey, CV_ID);
    }

    private Serializable planUnitLoad(String inUnitId, String inOrigin,
                                      String inVesselSlot, Serializable inPowGkey, String inVisitId) throws BizViolation {
        startHibernateAtYard1111();
        PointOfWork pow = (PointOfWork) _hibernateApi.load(PointOfWork.class, inPowGkey);
        //Create a Unit and Plan it for loading onto the Vessel
        ControlTestUtils.purgeUnit(inUnitId);
        // The unit starts in the yard at inOrigin and is planned to inVesselSlot on visit
        // inVisitId at the given point of work.
        UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, "4200", inOrigin);
        Serializable wiGkey = ControlTestUtils.planUnitLoad(uyv, inVisitId, inVesselSlot, pow).getWiGkey();
        endHibernate();
        return wiGkey;
    }

    private void advanceWiMoveStage(WorkInstruction inWi, WiMoveStageEnum inWiMoveStageEnum) {
        inWi.updateWiMoveStage(inWiMoveStageEnum);
    }

    private void bypassWi(WorkInstruction inWi) {
        inWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
    }

    /**
     * The first WI's queue becomes the baseline, and every WI, including the first, is compared
     * with it. Empty input asserts nothing. If the first queue is null, the baseline is taken from
     * the next WI.
     */
    private void assertSameWorkQueue(WorkInstruction... inWi) {
        WorkQueue wq = null;
        for (WorkInstruction wi : inWi) {
            if (wq == null) {
                wq = wi.getWiWorkQueue();
            }
            assertEquals(wq, wi.getWiWorkQueue());
        }
    }


    /**
     * Puts the WI's toString in the failure message so a failing run shows which instruction broke
     * the expectation.
     */
    private void assertNextInSequence(WorkQueue inWq,
                                      WorkInstruction inWorkInstruction) {
        assertTrue("Expecting " + inWorkInstruction
                + " to be next in sequence", getIsNextInSequence(inWq, inWorkInstruction));
    }

    private void assertNotNextInSequence(WorkQueue inWq,
                                         WorkInstruction inWorkInstruction) {
        assertFalse("Not Expecting " + inWorkInstruction
                + " to be next in sequence", getIsNextInSequence(inWq, inWorkInstruction));
    }

    /**
     * Both assert helpers go through this single call, so the queue's own isWiNextInSequence is
     * the only rule being tested.
     */
    private boolean
    getIsNextInSequence(@NotNull WorkQueue inWq,
                        WorkInstruction inWorkInstruction) {
        return inWq.isWiNextInSequence(inWorkInstruction);
    }

    /**
     * Shared by all test instances. Once set, these gkeys stop initYardAndChe from running again.
     */
    private static Serializable _qc501PowGkey = null;
    private static Serializable _qc502PowGkey = null;

    private static final String QC501 = "QC501";
    private static final String QC502 = "QC502";
    private static final String QC501_TZ = "QC501T";
    private static final String QC502_TZ = "QC502T";
    /**
     * Two carrier visit ids. CV_ID is the default, and CV_ID1 gives a second visit so WIs from
     * different vessels can share one queue.
     */
    private static final String CV_ID = "IISVV";
    private static final String CV_ID1 = "IISVV1";

}
