/*
 * Checks which ordered pairs of moves the ASC move precedence tree links, using tiny hand-built
 * snapshots and models read from spreadsheet test data. setUp gives each test fresh, empty move
 * and unit index sets and six waypoints in one block, and wires the sets into a
 * BasicAscProblemSnapshot. createUnit and createMove append to those shared sets, so the snapshot
 * sees every move a test creates. Each test builds all its moves before createPrecedenceTree hands
 * the model to init. The time-based tests either re-enable time constraints on such a tree or use
 * a bare tree whose _snapshotTime is assigned directly, with EasyMock moves whose expected call
 * counts are checked by verify.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.BasicPrecedenceTree;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveMutator;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * Tests the {@link AscMovePrecedenceTree}
 */
public class BasicMovePrecedenceTreeSaTestSuite extends TestCase {
    /**
     * Holds the moves shared with _testModel; createMove uses its current size as the next move
     * id, so ids run 0, 1, 2 in creation order.
     */
    private IndexSet<BasicAscMove> _moves;
    private IndexSet<BasicAscUnit> _units;
    /**
     * Each waypoint name spells its bay, cell and tier digits, so _waypoint112 sits at tier 2
     * directly above _waypoint111 in bay 1, cell 1.
     */
    private IAscWaypoint _waypoint111;
    private IAscWaypoint _waypoint112;
    private IAscWaypoint _waypoint113;
    private IAscWaypoint _waypoint121;
    private IAscWaypoint _waypoint122;
    private IAscWaypoint _waypoint131;
    /**
     * Rebuilt in every setUp and given _moves and _units, so moves and units created later in a
     * test are reachable through it.
     */
    private BasicAscProblemSnapshot _testModel;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // INFO level lets the cycle-detection message and printMovePrecedence output reach the
        // log.
        LOGGER.setLevel(Level.INFO);
        _moves = new IndexSet<BasicAscMove>();
        _units = new IndexSet<BasicAscUnit>();
        // All six waypoints share id 0 and an empty name; only their coordinates tell them apart.
        _waypoint111 = new BasicAscWaypoint(0L, "", createCoordinates(1, 1, 1));
        _waypoint112 = new BasicAscWaypoint(0L, "", createCoordinates(1, 1, 2));
        _waypoint113 = new BasicAscWaypoint(0L, "", createCoordinates(1, 1, 3));
        _waypoint121 = new BasicAscWaypoint(0L, "", createCoordinates(1, 2, 1));
        _waypoint122 = new BasicAscWaypoint(0L, "", createCoordinates(1, 2, 2));
        _waypoint131 = new BasicAscWaypoint(0L, "", createCoordinates(1, 3, 1));
        _testModel = new BasicAscProblemSnapshot();
        _testModel.setMoves(_moves);
        _testModel.setUnits(_units);
    }

    /**
     * Builds a one-position range in block "block1" with no transfer-zone association, so every
     * test position lies in the same block.
     */
    private static IAscCoordinates createCoordinates(int inBayIndex, int inCellIndex, int inTierIndex) {
        return new BasicAscCoordinates(new BasicAscBlockRange("block1", TZBlockAssociationEnum.NONE, inBayIndex,
                inCellIndex, inTierIndex));
    }


    /**
     * Uses the default configuration provider from AscTestUtils and turns time-based constraints
     * off after init, so callers get positional and unit relations unless they switch the flag
     * back on. Tests chain the setter because it returns the tree.
     */
    private static AscMovePrecedenceTree createPrecedenceTree(IAscModel inModel) {
        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();
        IAscConfigurationProvider configProvider = AscTestUtils.getDefaultCarmgConfigProvider();
        tree.init(inModel, configProvider );
        tree.setTimeBasedConstraintsEnabled(false);
        return tree;
    }

    /**
     * Links the move and its unit both ways: the move records its unit and the unit's move list
     * gains the move. Passing the same unit twice therefore gives that unit two moves.
     */
    private BasicAscMove createMove(IAscWaypoint inStartWaypoint, IAscWaypoint inEndWaypoint, BasicAscUnit inUnit) {
        Long currentSize = new Long(_moves.size());
        // The id and the name both come from the pre-add count, so the third move gets id 2 and
        // name "2".
        BasicAscMove myMove = new BasicAscMove(currentSize, currentSize.toString());
        _moves.add(myMove);
        myMove.setStartWaypoint(inStartWaypoint);
        myMove.setEndWaypoint(inEndWaypoint);
        myMove.setUnit(inUnit);
        inUnit.addMove(myMove);
        return myMove;
    }

    private BasicAscUnit createUnit() {
        // Same numbering as createMove: the first unit is 0 with name "0".
        Long currentSize = new Long(_units.size());
        BasicAscUnit myUnit = new BasicAscUnit(currentSize, currentSize.toString());
        _units.add(myUnit);
        return myUnit;
    }

    /**
     * Both moves leave cell 1 of bay 1. The top one starts at tier 2 and the bottom one at tier 1,
     * so the top move must come first and never the reverse.
     */
    public void testStartPositionPrecedence() {
        BasicAscMove bottomMove = createMove(_waypoint111, _waypoint121, createUnit());
        BasicAscMove topMove = createMove(_waypoint112, _waypoint131, createUnit());
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue(tree.hasPrecedenceRelation(topMove, bottomMove));
        assertFalse(tree.hasPrecedenceRelation(bottomMove, topMove));
    }

    /**
     * One unit, two legs: the second leg starts at 121, where the first leg ends, so the first leg
     * must come first.
     */
    public void testUnitBasedPrecedence() {
        BasicAscUnit unitA = createUnit();
        BasicAscMove firstMove = createMove(_waypoint111, _waypoint121, unitA);
        BasicAscMove secondMove = createMove(_waypoint121, _waypoint131, unitA);
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue(tree.hasPrecedenceRelation(firstMove, secondMove));
        assertFalse(tree.hasPrecedenceRelation(secondMove, firstMove));
    }

    /**
     * Adding a relation the tree already derived leaves it unchanged in both directions.
     */
    public void testDoubleAdd() {
        BasicAscMove bottomMove = createMove(_waypoint111, _waypoint121, createUnit());
        BasicAscMove topMove = createMove(_waypoint112, _waypoint131, createUnit());
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue(tree.hasPrecedenceRelation(topMove, bottomMove));
        assertFalse(tree.hasPrecedenceRelation(bottomMove, topMove));
        tree.addPrecedenceRelation(topMove, bottomMove);
        assertTrue(tree.hasPrecedenceRelation(topMove, bottomMove));
        assertFalse(tree.hasPrecedenceRelation(bottomMove, topMove));
    }

    /**
     * Different units. The first move drops at 122 (cell 2, tier 2) and the second picks up from
     * that same position; the tree is expected to order the second move first.
     */
    public void testLastMovePrecdence() {
        IAscMove firstMove = createMove(_waypoint111, _waypoint122, createUnit());
        IAscMove secondMove = createMove(_waypoint122, _waypoint131, createUnit());
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue(tree.hasPrecedenceRelation(secondMove, firstMove));
    }

    /**
     * Uses a bare BasicPrecedenceTree with no model. Adding the reverse of an existing relation
     * must throw IllegalStateException; reaching fail means no exception was thrown.
     */
    public void testCycleDetection() {
        BasicAscMove bottomMove = createMove(_waypoint111, _waypoint121, createUnit());
        BasicAscMove topMove = createMove(_waypoint112, _waypoint131, createUnit());
        BasicPrecedenceTree tree = new BasicPrecedenceTree();
        try {
            tree.addPrecedenceRelation(bottomMove, topMove);
            tree.addPrecedenceRelation(topMove, bottomMove);
            fail("should have thrown exception for cyclic dependencies");
        } catch (IllegalStateException e) {
            LOGGER.info("we expected this exception: " + e.toString());
        }
    }

    /**
     * Unlike the bare tree, a model-built tree already holds top-before-bottom. Here adding
     * bottom-before-top must neither throw nor record the relation.
     */
    public void testCycleAvoidance() {
        BasicAscMove bottomMove = createMove(_waypoint111, _waypoint121, createUnit());
        BasicAscMove topMove = createMove(_waypoint112, _waypoint131, createUnit());
        BasicPrecedenceTree tree = createPrecedenceTree(_testModel);
        tree.addPrecedenceRelation(bottomMove, topMove);
        assertFalse("precedence constraint should not have been created", tree.hasPrecedenceRelation(bottomMove, topMove));
    }

    /**
     * A goes 111 to 122 and B goes 121 to 112, so each move lands on top of the other's start
     * cell. The tree must flag the cycle and keep exactly one direction, which the exclusive-or
     * checks.
     */
    public void testTierCycle() {
        BasicAscMove moveA = createMove(_waypoint111, _waypoint122, createUnit());
        BasicAscMove moveB = createMove(_waypoint121, _waypoint112, createUnit());
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue("cycle should have been detected", tree.isCycleDetected());
        boolean onlyOneDetected = tree.hasPrecedenceRelation(moveA, moveB) ^ tree.hasPrecedenceRelation(moveB, moveA);
        assertTrue("only one precedence relationship should have been created", onlyOneDetected);
    }

    /**
     * The two moves swap positions 111 and 121, a two-move cycle on tier 1. Exactly one direction
     * may survive.
     */
    public void testSamePositionCycle() {
        BasicAscMove moveA = createMove(_waypoint111, _waypoint121, createUnit());
        BasicAscMove moveB = createMove(_waypoint121, _waypoint111, createUnit());
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue("cycle should have been detected", tree.isCycleDetected());
        boolean onlyOneDetected = tree.hasPrecedenceRelation(moveA, moveB) ^ tree.hasPrecedenceRelation(moveB, moveA);
        assertTrue("only one precedence relationship should have been created", onlyOneDetected);
    }

    /**
     * Loops over every pair, a move with itself included, and expects no relation in either
     * direction for this transfer-zone data.
     */
    public void testTransferZonePrecedence() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/BasicMovePrecedenceTreeSaTestSuite.testTransferZonePrecedence.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        AscMovePrecedenceTree tree = createPrecedenceTree(excelModel);
        for (IAscMove m1 : excelModel.getMoves()) {
            for (IAscMove m2 : excelModel.getMoves()) {
                assertFalse("no precedence relations should be detected", tree.hasPrecedenceRelation(m1, m2));
            }
        }
    }

    public void testMultipleMovesOnUnit() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/BasicMovePrecedenceTreeSaTestSuite.testMultipleMovesOnUnit.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        List<IAscMove> moves = new ArrayList<IAscMove>(excelModel.getMoves().getCollection()); //Make a copy
        // m1 to m3 are taken by position in the model's move collection order, so the assertions
        // depend on the order the spreadsheet yields.
        IAscMove m1 = moves.get(0);
        IAscMove m2 = moves.get(1);
        IAscMove m3 = moves.get(2);

        AscMovePrecedenceTree tree = createPrecedenceTree(excelModel);

        printMovePrecedence(excelModel, tree); //TODO: remove log statements 
        // Expected order: m1 before m2 and m3, m3 before m2, and nothing from m2.
        assertTrue(tree.hasPrecedenceRelation(m1, m3));
        assertTrue(tree.hasPrecedenceRelation(m1, m2));
        assertFalse(tree.hasPrecedenceRelation(m2, m1));
        assertFalse(tree.hasPrecedenceRelation(m2, m3));
        assertTrue(tree.hasPrecedenceRelation(m3, m2));
        assertFalse(tree.hasPrecedenceRelation(m3, m1));
    }

    /**
     * Expects m1 and m2 both to precede m3, with no relation between m1 and m2.
     */
    public void testEndOfMultipleMoves() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/BasicMovePrecedenceTreeSaTestSuite.testEndOfMultipleMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        List<IAscMove> moves = new ArrayList<IAscMove>(excelModel.getMoves().getCollection()); //Make a copy
        IAscMove m1 = moves.get(0);
        IAscMove m2 = moves.get(1);
        IAscMove m3 = moves.get(2);

        AscMovePrecedenceTree tree = createPrecedenceTree(excelModel);

        printMovePrecedence(excelModel, tree); //TODO: remove log statements 
        assertTrue(tree.hasPrecedenceRelation(m1, m3));
        assertFalse(tree.hasPrecedenceRelation(m1, m2));
        assertFalse(tree.hasPrecedenceRelation(m2, m1));
        assertTrue(tree.hasPrecedenceRelation(m2, m3));
        assertFalse(tree.hasPrecedenceRelation(m3, m2));
    }

    /**
     * Same expectations as testEndOfMultipleMoves, run on a second data file.
     */
    public void testEndOfMultipleMoves2() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/BasicMovePrecedenceTreeSaTestSuite.testEndOfMultipleMoves2.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        List<IAscMove> moves = new ArrayList<IAscMove>(excelModel.getMoves().getCollection()); //Make a copy
        IAscMove m1 = moves.get(0);
        IAscMove m2 = moves.get(1);
        IAscMove m3 = moves.get(2);

        AscMovePrecedenceTree tree = createPrecedenceTree(excelModel);

        printMovePrecedence(excelModel, tree); //TODO: remove log statements 
        assertTrue(tree.hasPrecedenceRelation(m1, m3));
        assertFalse(tree.hasPrecedenceRelation(m1, m2));
        assertFalse(tree.hasPrecedenceRelation(m2, m1));
        assertTrue(tree.hasPrecedenceRelation(m2, m3));
        assertFalse(tree.hasPrecedenceRelation(m3, m2));
    }

    /**
     * After m2-before-m1 is added by hand, the tree must not report m1 before m2.
     */
    public void testOngoingMove() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/BasicMovePrecedenceTreeSaTestSuite.testOngoingMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        List<IAscMove> moves = new ArrayList<IAscMove>(excelModel.getMoves().getCollection()); //Make a copy
        IAscMove m1 = moves.get(0);
        IAscMove m2 = moves.get(1);

        AscMovePrecedenceTree tree = createPrecedenceTree(excelModel);
        // The added relation may conflict with what init derived; the test only checks that the
        // opposite direction is absent afterwards.
        tree.addPrecedenceRelation(m2, m1);

        assertFalse(tree.hasPrecedenceRelation(m1, m2));
    }

    /** This test ensures multi-move units do their job */
    public void testPrecedenceNotEnforcedForIntermediatePosition() {
        // Unit A passes through 121 on its way from 111 to 131. Unit B comes from bay 1, cell 4
        // and also ends at 121. B1 must stay unordered against both A legs, while A1 directly
        // precedes A2.
        BasicAscUnit unitA = createUnit();
        BasicAscUnit unitB = createUnit();
        IAscWaypoint waypoint4 = new BasicAscWaypoint(0L, "", createCoordinates(1, 4, 1));
        IAscMove moveA1 = createMove(_waypoint111, _waypoint121, unitA);
        IAscMove moveA2 = createMove(_waypoint121, _waypoint131, unitA);
        IAscMove moveB1 = createMove(waypoint4, _waypoint121, unitB);
        AscMovePrecedenceTree tree = createPrecedenceTree(_testModel);
        assertTrue(tree.hasDirectPrecedenceRelation(moveA1, moveA2)); //A1 directly precedes A2
        assertFalse(tree.hasPrecedenceRelation(moveA2, moveA1)); //A2 does not precede A1
        assertFalse(tree.hasPrecedenceRelation(moveA1, moveB1)); //A1 does not precede B1
        assertFalse(tree.hasPrecedenceRelation(moveA2, moveB1)); //A2 does not precede B1
        assertFalse(tree.hasPrecedenceRelation(moveB1, moveA1)); //B1 does not precede A1
        assertFalse(tree.hasPrecedenceRelation(moveB1, moveA2)); //B1 does not precede A2
    }

    /**
     * Both moves share a category and pair vessel discharge with vessel load, which
     * testIsSameMoveKind treats as one kind. The gaps are in seconds from the snapshot time: 301
     * true, 299 false; 201 true, 199 false in the past; 205 true, 199 false across the snapshot
     * time.
     */
    public void testIsMoveDeadlineSignificantlyBefore() throws BizViolation {
        IAscMoveCategory category = new BasicAscMoveCategory("myCategory");
        Date snapshotTime = new Date();
        IAscMoveMutator move1 = createMove(_waypoint111, _waypoint121, createUnit()).getMutator();
        move1.setMoveCategory(category);
        IAscMoveMutator move2 = createMove(_waypoint111, _waypoint121, createUnit()).getMutator();
        move2.setMoveCategory(category);
        _testModel.setSnapshotTime(snapshotTime);
        // Time-based constraints are switched on after init, overriding the default from
        // createPrecedenceTree.
        AscMovePrecedenceTree pTree = createPrecedenceTree(_testModel).setTimeBasedConstraintsEnabled(true);

        //Two moves with the same move kind > time criteria should come before
        move1.setTargetTime(addSeconds(snapshotTime, 1));
        // move1 due 1 s after the snapshot and move2 due 302 s after it: a 301 s gap.
        move2.setTargetTime(addSeconds(snapshotTime, 302));
        move1.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslDisch);
        move2.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);

        assertTrue("moves should come before", pTree.isMoveDeadlineSignificantlyBefore(move1, move2));

        //Two moves with the same move kind that is < time criteria should not come before
        move1.setTargetTime(addSeconds(snapshotTime, 3));
        // move1 moved to +3 s shrinks the gap to 299 s, which must not count.
        assertFalse("move should not come before", pTree.isMoveDeadlineSignificantlyBefore(move1, move2));

        //Two moves with the same move kind in the past > time criteria should come before
        move1.setTargetTime(addSeconds(snapshotTime, -202));
        // Both in the past: -202 s and -1 s give a 201 s gap.
        move2.setTargetTime(addSeconds(snapshotTime, -1));
        assertTrue("moves should come before", pTree.isMoveDeadlineSignificantlyBefore(move1, move2));

        //Two moves with the same move kind in the past < time criteria should not come before
        move2.setTargetTime(addSeconds(snapshotTime, -3));
        // move2 at -3 s cuts the past gap to 199 s.
        assertFalse("move should not come before", pTree.isMoveDeadlineSignificantlyBefore(move1, move2));

        // Past and future target times, difference > time criteria
        move1.setTargetTime(addSeconds(snapshotTime, -5));
        // -5 s against +200 s gives a 205 s gap spanning the snapshot time.
        move2.setTargetTime(addSeconds(snapshotTime, 200));
        assertTrue("moves should come before", pTree.isMoveDeadlineSignificantlyBefore(move1, move2));

        // Past and future target times, difference < time criteria
        move2.setTargetTime(addSeconds(snapshotTime, 194));
        // +194 s against -5 s leaves 199 s.
        assertFalse("move should not come before", pTree.isMoveDeadlineSignificantlyBefore(move1, move2));
    }

    /**
     * Every move is forced to vessel load so all pairs share a kind. Moves are then looked up by
     * unit id, and the results depend on target times in the data file.
     */
    public void testTimeBasedPrecedence() {
        String filePath = "testdata/ascdata/id/singleTestCases/AscidLatenessPenaltySaTestSuite.testArgo85168.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        for (IAscMove move : excelModel.getMoves()) {
            move.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
        }
        // Only this tree has time-based constraints on; the relations below are read after
        // enabling them.
        AscMovePrecedenceTree pTree = createPrecedenceTree(excelModel).setTimeBasedConstraintsEnabled(true);

        IAscMove move2 = excelModel.findFirstMoveForUnit("03XY000002");
        IAscMove move5 = excelModel.findFirstMoveForUnit("03XY000005");
        IAscMove move6 = excelModel.findFirstMoveForUnit("03XY000006");
        IAscMove move7 = excelModel.findFirstMoveForUnit("03XY000007");
        IAscMove move8 = excelModel.findFirstMoveForUnit("03XY000008");
        IAscMove move9 = excelModel.findFirstMoveForUnit("03XY000009");

        //Precedence due to time criteria
        assertTrue(pTree.hasPrecedenceRelation(move8, move2));
        assertTrue(pTree.hasPrecedenceRelation(move8, move6));

        //No precedence due to same order
        assertFalse(pTree.hasPrecedenceRelation(move5, move7));
        assertFalse(pTree.hasPrecedenceRelation(move2, move6));

        //Precedence due to time criteria
        assertTrue(pTree.hasPrecedenceRelation(move6, move9));
    }

    /**
     * The tree is built without init; only _snapshotTime is assigned. Both mocks are road moves,
     * Delivery and Receival. moveA is due 20 s plus 1 ms before moveB, and that 1 ms over 20 s
     * must count as significant.
     */
    public void testTimeBasedPrecedenceRoadMovesPositive() {
        Date dateAfter = new Date();
        Date dateBefore = new Date(dateAfter.getTime() - TimeUnit.SECONDS.toMillis(20) - 1);

        IAscMove moveA = createMock(IAscMove.class);
        // once() together with verify means the method must read each move's target time exactly
        // one time.
        expect(moveA.getTargetTime()).andReturn(dateBefore).once();
        expect(moveA.isTransportTypeRoad()).andReturn(true).anyTimes();
        expect(moveA.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.Delivery).anyTimes();

        IAscMove moveB = createMock(IAscMove.class);
        expect(moveB.getTargetTime()).andReturn(dateAfter).once();
        expect(moveB.isTransportTypeRoad()).andReturn(true).anyTimes();
        expect(moveB.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.Receival).anyTimes();

        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();
        // Direct field access works because the test shares the tree's package. It replaces the
        // snapshot time that init would otherwise take from a model.
        tree._snapshotTime = dateAfter;
        replay(moveA, moveB);

        assertTrue("moveA should come before moveB", tree.isMoveDeadlineSignificantlyBefore(moveA, moveB));

        verify(moveA, moveB);
    }

    /**
     * Same road pair, but the gap is exactly 20 s. The result must be false, so the boundary lies
     * between 20 s and 20 s plus 1 ms.
     */
    public void testTimeBasedPrecedenceRoadMovesNegative() {
        Date dateAfter = new Date();
        Date dateBefore = new Date(dateAfter.getTime() - TimeUnit.SECONDS.toMillis(20));

        IAscMove moveA = createMock(IAscMove.class);
        expect(moveA.getTargetTime()).andReturn(dateBefore).once();
        expect(moveA.isTransportTypeRoad()).andReturn(true).anyTimes();
        // Stubs getOptionalProperty for arbitrary keys as well as the move-kind key, for both
        // mocks.
        expect(moveA.getOptionalProperty(anyString())).andReturn(null).anyTimes();
        expect(moveA.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.Delivery).anyTimes();

        IAscMove moveB = createMock(IAscMove.class);
        expect(moveB.getTargetTime()).andReturn(dateAfter).once();
        expect(moveB.isTransportTypeRoad()).andReturn(true).anyTimes();
        expect(moveB.getOptionalProperty(anyString())).andReturn(true).anyTimes();
        expect(moveB.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.Receival).anyTimes();

        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();
        tree._snapshotTime = dateAfter;
        replay(moveA, moveB);

        assertFalse("moveA should not come before moveB", tree.isMoveDeadlineSignificantlyBefore(moveA, moveB));

        verify(moveA, moveB);
    }

    /**
     * moveA is a vessel-load move that is not a road move. Its first target-time read returns a
     * date 20 s plus 1 ms before the snapshot, and its second read returns one exactly 20 s
     * before. So two identical calls are expected to give true and then false.
     */
    public void testTimeBasedPrecedenceVesselLoadMoves() {
        Date snapshotTime = new Date();
        Date validDate = new Date(snapshotTime.getTime() - TimeUnit.SECONDS.toMillis(20) - 1);
        Date invalidDate = new Date(snapshotTime.getTime() - TimeUnit.SECONDS.toMillis(20));
        IAscMove moveA = createMock(IAscMove.class);
        // Two once() results in sequence plus verify require each call to read moveA's target time
        // exactly once; reading it twice in one call would use up the second date early.
        expect(moveA.getTargetTime()).andReturn(validDate).once();
        expect(moveA.getTargetTime()).andReturn(invalidDate).once();
        expect(moveA.isTransportTypeRoad()).andReturn(false).anyTimes();
        expect(moveA.getOptionalProperty(eq("WORK_INSTRUCTION_MOVE_KIND"))).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

        IAscMove moveB = createMock(IAscMove.class);
        expect(moveB.getTargetTime()).andReturn(snapshotTime).anyTimes();
        expect(moveB.isTransportTypeRoad()).andReturn(false).anyTimes();
        expect(moveB.getOptionalProperty(eq("WORK_INSTRUCTION_MOVE_KIND"))).andReturn(WiMoveKindEnum.VeslDisch).anyTimes();

        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();
        tree._snapshotTime = snapshotTime;

        replay(moveA, moveB);

        assertTrue("moveA should come before moveB", tree.isMoveDeadlineSignificantlyBefore(moveA, moveB));
        assertFalse("moveA should not come before moveB", tree.isMoveDeadlineSignificantlyBefore(moveA, moveB));

        verify(moveA, moveB);

        // Second scenario: moveA1's date stays valid, but moveB1 reports VeslDisch on the first
        // kind lookup and VeslLoad on the second. The first call must be true and the second
        // false, and verify shows each call read moveB1's kind exactly once.
        IAscMove moveA1 = createMock(IAscMove.class);
        expect(moveA1.getTargetTime()).andReturn(validDate).anyTimes();
        expect(moveA1.isTransportTypeRoad()).andReturn(false).anyTimes();
        expect(moveA1.getOptionalProperty(eq("WORK_INSTRUCTION_MOVE_KIND"))).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();

        IAscMove moveB1 = createMock(IAscMove.class);
        expect(moveB1.getTargetTime()).andReturn(snapshotTime).anyTimes();
        expect(moveB1.isTransportTypeRoad()).andReturn(false).anyTimes();
        expect(moveB1.getOptionalProperty(eq("WORK_INSTRUCTION_MOVE_KIND"))).andReturn(WiMoveKindEnum.VeslDisch).once();
        expect(moveB1.getOptionalProperty(eq("WORK_INSTRUCTION_MOVE_KIND"))).andReturn(WiMoveKindEnum.VeslLoad).once();

        AscMovePrecedenceTree tree1 = new AscMovePrecedenceTree();
        tree1._snapshotTime = snapshotTime;

        replay(moveA1, moveB1);

        assertTrue("moveA should come before moveB", tree1.isMoveDeadlineSignificantlyBefore(moveA1, moveB1));
        assertFalse("moveA should not come before moveB", tree1.isMoveDeadlineSignificantlyBefore(moveA1, moveB1));

        verify(moveA1, moveB1);
    }

    /**
     * Discharge and load pair up within one transport mode (vessel, rail, road) but not across
     * modes.
     */
    public void testIsSameMoveKind() {
        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();

        assertTrue("VeslDisch should be the same type as VeslLoad", tree.isSameMoveKind(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad));
        assertFalse("VeslDisch should not be the same type as Delivery", tree.isSameMoveKind(WiMoveKindEnum.VeslDisch, WiMoveKindEnum.Delivery));
        assertTrue("RailDsch should be the same type as RailLoad", tree.isSameMoveKind(WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad));
        assertFalse("RailDsch should not be the same type as VeslLoad", tree.isSameMoveKind(WiMoveKindEnum.RailDisch, WiMoveKindEnum.VeslLoad));
        assertTrue("Road Delivery should be the same type as Road Receival", tree.isSameMoveKind(WiMoveKindEnum.Delivery, WiMoveKindEnum.Receival));
        assertFalse("Road Delivery should not be the same type as RailLoad", tree.isSameMoveKind(WiMoveKindEnum.Delivery, WiMoveKindEnum.RailLoad));
    }

    /**
     * A null second move must yield false rather than an exception. moveA's stubs use anyTimes, so
     * the method may skip reading moveA entirely.
     */
    public void testNullInputToIsMoveDeadlineSignificantlyBefore() {
        Date dateBefore = new Date();

        IAscMove moveA = createMock(IAscMove.class);
        expect(moveA.getTargetTime()).andReturn(dateBefore).anyTimes();
        expect(moveA.isTransportTypeRoad()).andReturn(true).anyTimes();
        expect(moveA.getOptionalProperty(anyString())).andReturn(null).anyTimes();
        expect(moveA.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND")).andReturn(WiMoveKindEnum.Delivery).anyTimes();

        IAscMove moveB = null;

        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();
        tree._snapshotTime = dateBefore;
        replay(moveA);

        assertFalse("moveA should not come before moveB", tree.isMoveDeadlineSignificantlyBefore(moveA, moveB));

        verify(moveA);
    }

    /**
     * A null on either side, or on both, must give false.
     */
    public void testNullInputToIsSameMoveKind() {
        AscMovePrecedenceTree tree = new AscMovePrecedenceTree();

        assertFalse("Null is not a valid Work Instruction type", tree.isSameMoveKind(WiMoveKindEnum.Delivery, null));
        assertFalse("Null is not a valid Work Instruction type", tree.isSameMoveKind(null, WiMoveKindEnum.VeslLoad));
        assertFalse("Null is not a valid Work Instruction type", tree.isSameMoveKind(null, null));
    }

    /**
     * Calls addLoadWorkQueueSeqContraints on trees that were never initialised, so _model is
     * assigned directly. Each case uses a fresh tree so relations do not carry over, but all three
     * look up moves of the same two units in the shared model and overwrite their properties.
     */
    public void testAddLoadWorkQueueSeqConstraints() {
        String filePath = "testdata/ascdata/id/singleTestCases/BasicMovePrecedenceTreeSaTestSuite.testTransferZonePrecedence.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        AscMovePrecedenceTree ascMovePrecedenceTree = new AscMovePrecedenceTree();
        // To use this method a model should be present in the tree.
        ascMovePrecedenceTree._model = excelModel;
        
        //valid test case
        IAscMove m1 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(m1);
        // Case one: both moves are vessel loads and only m1 has work-queue priority, so m1 must
        // precede m2.
        m1.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
        m1.setOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.TRUE);
        IAscMove m2 = excelModel.findFirstMoveForUnit("04XY000002");
        m2.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
        m2.setOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.FALSE);
        assertNotNull(m2);
        ascMovePrecedenceTree.addLoadWorkQueueSeqContraints();
        assertTrue("first move should happen before the second move", ascMovePrecedenceTree.hasPrecedenceRelation(m1, m2));

        //invalid test case
        AscMovePrecedenceTree ascMovePrecedenceTree1 = new AscMovePrecedenceTree();
        ascMovePrecedenceTree1._model = excelModel;
        IAscMove m11 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(m11);
        m11.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
        m11.setOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.TRUE);
        IAscMove m21 = excelModel.findFirstMoveForUnit("04XY000002");
        m21.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
        // Case two: both moves have priority TRUE, so no relation may form.
        m21.setOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.TRUE);
        assertNotNull(m21);
        ascMovePrecedenceTree1.addLoadWorkQueueSeqContraints();
        assertFalse("both moves have work queue priority, so a precedence relation should not exist", ascMovePrecedenceTree1.hasPrecedenceRelation(m11, m21));

        //valid test case, but move types are different
        AscMovePrecedenceTree ascMovePrecedenceTree2 = new AscMovePrecedenceTree();
        ascMovePrecedenceTree2._model = excelModel;
        IAscMove m12 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(m12);
        m12.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.VeslLoad);
        m12.setOptionalProperty("WORK_QUEUE_PRIORITY", Boolean.TRUE);
        IAscMove m22 = excelModel.findFirstMoveForUnit("04XY000002");
        // Case three sets no WORK_QUEUE_PRIORITY on the second unit's move, so whatever the
        // earlier cases stored on it stays in place. Only the differing move kind is meant to
        // block the relation.
        m22.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", WiMoveKindEnum.RailDisch);
        assertNotNull(m22);
        ascMovePrecedenceTree2.addLoadWorkQueueSeqContraints();
        assertFalse("precedence relation should only exist between moves assigned to the same crane", ascMovePrecedenceTree2.hasPrecedenceRelation(m12, m22));

    }

    /**
     * Logs one line per move, e.g. "move 3 preceded by: 0, 1, " with a trailing separator. A
     * single StringBuilder is reused and cleared by setLength(0) before each move.
     */
    private static void printMovePrecedence(IAscModel inModel, IPrecedenceTree inTree) {
        StringBuilder sb = new StringBuilder();
        for (IMove m : inModel.getMoves()) {
            sb.setLength(0);
            Collection<IMove> precedingJobs = inTree.findAllPrecedingElements(m);
            sb.append("move " + m.getIndex() + " preceded by: ");
            for (IMove p : precedingJobs) {
                sb.append(p.getIndex());
                sb.append(", ");
            }
            LOGGER.info(sb.toString());
        }
    }


    private static Date addSeconds(Date inDate, int inSeconds) {
        // A negative count moves the date back, so -202 gives a time 202,000 ms earlier.
        return new Date(inDate.getTime() + TimeUnit.SECONDS.toMillis(inSeconds));
    }

    /**
     * Being static, it is set up when the class loads, so setUp and the tests can use it even
     * though it is declared last.
     */
    private static final Logger LOGGER = Logger.getLogger(BasicMovePrecedenceTreeSaTestSuite.class);
}
