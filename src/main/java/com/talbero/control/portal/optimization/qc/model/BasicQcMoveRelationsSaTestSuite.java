/*
 * Unit tests for the move-relation model: each test builds a few moves through QcModelBuilder,
 * takes its shared IQcMoveRelations, creates relations with createRelation and checks either the
 * fields of the relation or how many relations addPrecedence and addDirectPrecedence keep. Moves
 * that touch the transfer zone get an arrival at time 0 already IN_TRANSFER_ZONE, while moves that
 * start or end on the platform are added without an arrival. No test depends on another, since
 * each one starts from a fresh builder.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;

public class BasicQcMoveRelationsSaTestSuite extends FastQcSchedulerTestCase
{

    /**
     * A direct discharge followed by a direct load: both moves run only on the main trolley, so
     * the relation is expected to link MAIN to MAIN and keep the given duration of 10 unchanged.
     */
    public void testRelationDirectDischargeBeforeDirectLoad() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) ;
        IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        // createRelation keeps the argument order, so move1 is the predecessor side and move2 the
        // successor side of the relation.
        QcMoveRelation r = relations.createRelation(move1, move2, 10);
        assertSame("unexpected move1", move1, r.getMove1());
        assertSame("unexpected move2", move2, r.getMove2());
        assertSame("unexpected trolley1", QcMoveState.MAIN, r.getTrolley1());
        assertSame("unexpected trolley2", QcMoveState.MAIN, r.getTrolley2());
        assertEquals("unexpected duration", 10, r.getDuration());
    }

    /**
     * Two direct loads give the same MAIN to MAIN trolley pairing as a discharge followed by a
     * load, so the flow kind alone does not change which trolleys are linked.
     */
    public void testRelationTwoLoads() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) ;
        IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        QcMoveRelation r = relations.createRelation(move1, move2, 10);
        assertSame("unexpected move1", move1, r.getMove1());
        assertSame("unexpected move2", move2, r.getMove2());
        assertSame("unexpected trolley1", QcMoveState.MAIN, r.getTrolley1());
        assertSame("unexpected trolley2", QcMoveState.MAIN, r.getTrolley2());
        assertEquals("unexpected duration", 10, r.getDuration());
    }

    /**
     * Two direct discharges are likewise expected to relate through the main trolley on both
     * sides.
     */
    public void testRelationTwoDischarges() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) ;
        IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        QcMoveRelation r = relations.createRelation(move1, move2, 10);
        assertSame("unexpected move1", move1, r.getMove1());
        assertSame("unexpected move2", move2, r.getMove2());
        assertSame("unexpected trolley1", QcMoveState.MAIN, r.getTrolley1());
        assertSame("unexpected trolley2", QcMoveState.MAIN, r.getTrolley2());
        assertEquals("unexpected duration", 10, r.getDuration());
    }

    /**
     * The first move carries the box to the platform and the second lifts it from the platform to
     * the vessel, so the relation is expected to join the portal side of move1 to the main side of
     * move2.
     */
    public void testRelationLoadToPlatformBeforeLoadVessel() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMoveWithArrival(QcMoveFlow.LOAD_TO_PLATFORM, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) ;
        IQcMove move2 = builder.addMove(QcMoveFlow.LOAD_FROM_PLATFORM);

        QcMoveRelation r = relations.createRelation(move1, move2, 10);
        assertSame("unexpected move1", move1, r.getMove1());
        assertSame("unexpected move2", move2, r.getMove2());
        // Only the trolleys differ from the direct cases: PORTAL for the move that ends on the
        // platform, MAIN for the move that continues from it.
        assertSame("unexpected trolley1", QcMoveState.PORTAL, r.getTrolley1());
        assertSame("unexpected trolley2", QcMoveState.MAIN, r.getTrolley2());
        assertEquals("unexpected duration", 10, r.getDuration());
    }

    /**
     * The reverse of the platform load case: the main trolley sets the box on the platform and the
     * portal trolley takes it on to the transport, so the expected pairing is MAIN then PORTAL.
     */
    public void testRelationDischargeToPlatformThenToAgv() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMove(QcMoveFlow.DSCH_TO_PLATFORM);
        IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DSCH_FROM_PLATFORM, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);


        QcMoveRelation r = relations.createRelation(move1, move2, 10);
        assertSame("unexpected move1", move1, r.getMove1());
        assertSame("unexpected move2", move2, r.getMove2());
        assertSame("unexpected trolley1", QcMoveState.MAIN, r.getTrolley1());
        assertSame("unexpected trolley2", QcMoveState.PORTAL, r.getTrolley2());
        assertEquals("unexpected duration", 10, r.getDuration());
    }

    /**
     * A precedence move1 before move2 followed by move2 before move1 would form a cycle; the test
     * expects the second one to be dropped without an exception, leaving a count of 1.
     */
    public void testCycleDetectionPrecedence() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMove(QcMoveFlow.DIRECT_DSCH) ;
        IQcMove move2 = builder.addMove(QcMoveFlow.DIRECT_DSCH);

        relations.addPrecedence(relations.createRelation(move1, move2, 0));

        assertEquals("unepxected number of relationships", 1, relations.getPrecedenceRelations().size());

        // The same two moves in reverse order; this is the relation that would close the cycle.
        relations.addPrecedence(relations.createRelation(move2, move1, 0));

        assertEquals("unepxected number of relationships", 1, relations.getPrecedenceRelations().size());
    }

    /**
     * Cycle detection has to span both kinds of relation: a plain precedence that reverses an
     * existing direct precedence is expected to be refused as well.
     */
    public void testCycleDetectionDirectPrecedence() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 = builder.addMove(QcMoveFlow.DIRECT_DSCH) ;
        IQcMove move2 = builder.addMove(QcMoveFlow.DIRECT_DSCH);

        relations.addDirectPrecedence(relations.createRelation(move1, move2, 0));

        assertEquals("unepxected number of relationships", 1, relations.getDirectPrecedenceRelations().size());

        // Even though this goes through addPrecedence, the check reads the direct-precedence list,
        // which must still hold only the first relation.
        relations.addPrecedence(relations.createRelation(move2, move1, 0));

        assertEquals("unepxected number of relationships", 1, relations.getDirectPrecedenceRelations().size());
    }

    /**
     * Adding the same precedence twice is not merged: three calls, two of them identical, are
     * expected to leave three relations.
     */
    public void testAddRelationshipTwice() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 =  builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) ;
        IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        IQcMove move3 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        relations.addPrecedence(relations.createRelation(move1, move2, 0));
        relations.addPrecedence(relations.createRelation(move1, move2, 0));
        relations.addPrecedence(relations.createRelation(move1, move3, 10));

        // The count is 3 because the repeated move1 to move2 relation is kept next to the first
        // one.
        assertEquals("unepxected number of relationships", 3, relations.getPrecedenceRelations().size());
    }

    /**
     * Direct precedence is stricter than plain precedence; the test expects IllegalStateException
     * with a message containing "conflict" in both failing cases below.
     */
    public void testAddDirectPrecedenceTwice() {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMoveRelations relations = builder.getMoveRelations();

        IQcMove move1 =  builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) ;
        IQcMove move2 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        IQcMove move3 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);
        IQcMove move4 = builder.addMoveWithArrival(QcMoveFlow.DIRECT_DSCH, 0, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        relations.addDirectPrecedence(relations.createRelation(move1, move2, 10));
        // After these two calls the chain is move1 then move2 then move3, with each move having
        // one direct successor and one direct predecessor.
        relations.addDirectPrecedence(relations.createRelation(move2, move3, 10));

        try {
            // Repeating move1 to move2 must fail, where the same repeat with addPrecedence was
            // accepted.
            relations.addDirectPrecedence(relations.createRelation(move1, move2, 10));
            fail("should have thrown exception");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("conflict"));
        }

        try {
            // move3 already has move2 as its direct predecessor, so giving it move4 as a second
            // one is expected to be a conflict.
            relations.addDirectPrecedence(relations.createRelation(move4, move3, 10));
            fail("should have thrown exception");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("conflict"));
        }
    }




}
