/*
 * Checks the precedence relations and move counts in the input model the QC scheduler builds from
 * persisted load moves. Each test describes load-through-platform moves with a QcModelBuilder,
 * stores them with writeModelToDatabase, runs the scheduler on the returned key and reads back
 * getInputModel(). Two tests switch flex sequencing on in the shared config provider and pass that
 * provider to the run; the others call the one-argument run. Relations are checked with
 * assertPrecedenceRelation on pairs of move numbers, some with a third argument of false, while
 * the tandem tests only compare the model's move count.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.BaseQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveRelations;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;

import org.jetbrains.annotations.NotNull;

public class LoadMovePrecedenceComponentSaTestSuite extends BaseQcSchedulerTestCase {

    public LoadMovePrecedenceComponentSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Flex sequencing is on and every move gets its own vessel position. The test expects a
     * non-empty precedence set and checks the chain 2 to 1, 3 to 2 and 4 to 3 with the
     * two-argument assertion form.
     */
    public void testFlexSequencingWithPhysicalPredecessors() throws Exception {
        QcSchedulerTestConfigurationProvider config = getConfigProvider();
        // The flag is set on the same provider object that is later passed to
        // runQcSchedulerForPow, so it has to be set before that run.
        config.setFlexSequecing(true);
        QcModelBuilder builder = new QcModelBuilder();

        // shiftTime is called once, after the first move and before its position is set, so moves
        // 2 to 4 are all added after the shift. Each withPosOnVessel call directly follows an
        // addMoveWithArrival call.
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 300, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.shiftTime();
        builder.withPosOnVessel("010382");
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withPosOnVessel("010384");
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 200, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withPosOnVessel("010386");
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 400, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withPosOnVessel("010388");

        // The key returned by writeModelToDatabase is the only link between the built moves and
        // the scheduler run that reads them back.
        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey, config).getInputModel();

        IQcMoveRelations moveRelations = model.getMoveRelations();
        assertTrue("No move precedence data found", !(moveRelations.getPrecedenceRelations()).isEmpty());

        assertPrecedenceRelation(model, 2, 1);
        assertPrecedenceRelation(model, 3, 2);
        assertPrecedenceRelation(model, 4, 3);
    }

    /**
     * Uses the same four moves and the same flex flag as the physical-predecessor test but sets no
     * vessel positions. Every pair is checked with the false form, including 3 to 1, which the
     * physical chain test does not check.
     */
    public void testFlexSequencingWithLogicalPredecessors() throws Exception {
        QcSchedulerTestConfigurationProvider config = getConfigProvider();
        config.setFlexSequecing(true);
        QcModelBuilder builder = new QcModelBuilder();

        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 300, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.shiftTime();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 200, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 400, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey, config).getInputModel();

        model.getMoveRelations();

        assertPrecedenceRelation(model, 2, 1, false);
        assertPrecedenceRelation(model, 3, 1, false);
        assertPrecedenceRelation(model, 3, 2, false);
        assertPrecedenceRelation(model, 4, 3, false);
    }

    /**
     * Uses the same moves as the flex logical test but leaves the config unchanged and calls the
     * one-argument runQcSchedulerForPow. Because the moves are identical, the config is the only
     * difference. Here 2 to 1 and 3 to 1 use the two-argument form, while 3 to 2 and 4 to 3 keep
     * false.
     */
    public void testPrecedenceOfLogicalPredecessorsWithStrictLoading() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 300, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.shiftTime();
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 200, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 400, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

        IQcMoveRelations moveRelations = model.getMoveRelations();
        assertTrue("No move precedence data found", !moveRelations.getPrecedenceRelations().isEmpty());

        assertPrecedenceRelation(model, 2, 1);
        assertPrecedenceRelation(model, 3, 1);
        assertPrecedenceRelation(model, 3, 2, false);
        assertPrecedenceRelation(model, 4, 3, false);
    }

    /**
     * Gives each move a vessel position and stow factor "MT" but runs with the default config. All
     * four pairs are checked with the false form.
     */
    public void testPrecedenceOfLogicalPredecessorsWithFlexLoading() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 300, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.shiftTime();
        // withStowFactor is chained on the result of withPosOnVessel, so both settings are applied
        // in one statement after the move is added.
        builder.withPosOnVessel("010382").withStowFactor("MT");
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 30, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withPosOnVessel("010384").withStowFactor("MT");
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 200, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withPosOnVessel("010386").withStowFactor("MT");
        builder.addMoveWithArrival(QcMoveFlow.LOAD_THROUGH_PLATFORM, 400, ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
        builder.withPosOnVessel("010388").withStowFactor("MT");

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

        model.getMoveRelations();

        assertPrecedenceRelation(model, 2, 1, false);
        assertPrecedenceRelation(model, 3, 1, false);
        assertPrecedenceRelation(model, 3, 2, false);
        assertPrecedenceRelation(model, 4, 3, false);
    }

    /**
     * Builds five load moves and sets equipment type "2200" on the first four. It groups those
     * four with tandemMoves and expects the input model to hold 4 moves.
     */
    public void testPrecedenceRelationForTandemMoves() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMove move1 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("2200");
        IQcMove move2 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("2200");
        IQcMove move3 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("2200");
        IQcMove move4 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("2200");
        IQcMove move5 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM); //This 5th move is completely un-related and shouldn't matter at all.

        // tandemMoves takes four slots, and here every slot is filled with a move.
        builder.tandemMoves(move1, move2, move3, move4);

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

        assertEquals("Model has wrong number of moves ", 4, model.getMoves().size());

    }

    /**
     * Two "4200" moves go into the first and third slots, with null in the second and fourth. The
     * model is still expected to hold 4 moves, although only three were added.
     */
    public void testPrecedenceRelationForTandemMovesWith40s() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMove move1 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");
        IQcMove move2 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");
        IQcMove move3 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM); //This 3rd move is completely un-related and shouldn't matter at all.

        builder.tandemMoves(move1, null, move2, null);

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

        assertEquals("Model has wrong number of moves ", 4, model.getMoves().size());
    }

    /**
     * Puts one "4200" move in the first slot and two "2200" moves in the third and fourth slots.
     * Four moves are added and 4 are expected.
     */
    public void testPrecedenceRelationForTandemMovesWith40And20s() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMove move1 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");
        IQcMove move2 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("2200");
        IQcMove move3 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("2200");
        IQcMove move4 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM); //This 4th move is completely un-related and shouldn't matter at all.

        builder.tandemMoves(move1, null, move2, move3);

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

        assertEquals("Model has wrong number of moves ", 4, model.getMoves().size());
    }

    /**
     * Four "4200" moves form two tandem groups with the same null pattern. Six moves are expected,
     * although only four were added.
     */
    public void testPrecedenceRelationForTandemMovesWithTwoPairsOf40s() throws Exception {
        QcModelBuilder builder = new QcModelBuilder();

        IQcMove move1 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");
        IQcMove move2 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");
        IQcMove move3 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");
        IQcMove move4 = builder.addMove(QcMoveFlow.LOAD_THROUGH_PLATFORM);
        builder.withEqType("4200");

        builder.tandemMoves(move1, null, move2, null);
        builder.tandemMoves(move3, null, move4, null);

        Long powGkey = writeModelToDatabase(builder);
        IQcModel model = runQcSchedulerForPow(powGkey).getInputModel();

        assertEquals("Model has wrong number of moves ", 6, model.getMoves().size());
    }
}
