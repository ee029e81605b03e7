package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Assert;
import org.junit.Test;

/**
 * A unit test for the {@link SequenceMetrics} class.
 * <p>
 * The metrics are obtained after building the solution from the given DV.
 *
 * @see SequenceMetrics
 */
public class SequenceMetricsSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  /**
   * This stays null until addPreferredSequence runs through the model's provider. Each test's
   * shell replaces it, and every helper asserts that it is set before use.
   */
  PreferredSequence _preferredSequence;

  /**
   * Creates a {@link PreferredSequence} of all moves that have an EMT, ordered by EMT, and adds it to the model.
   */
  void addPreferredSequence(IRtgModel inModel) {
    // Moves without an EMT are left out of the sequence, which is why tests with EMT-less moves
    // expect a smaller sequence size.
    Predicate<IRtgMove> hasEmt = m -> m.getEstimatedMoveTime() != null;
    // Comparator.comparing throws on a null key, so the hasEmt filter is what keeps moves without
    // an EMT out of the ordering. Moves with equal EMTs compare as equal, and the equivalent-job
    // tests rely on this to see no violation in either order.
    _preferredSequence = new PreferredSequence("testOnlyEmt", 0,
        Comparator.comparing(IRtgMove::getEstimatedMoveTime), hasEmt, inModel.getMoves());
    inModel.addPreferredSequence(_preferredSequence);
  }

  /**
   * Construct a {@link Solution}, extract the {@link SequenceMetrics}, and verify that exactly one exists.
   *
   * @see RiseTestShell#buildSolution(DecisionVariable, DecisionVariable[])
   * @see SequenceMetrics
   */
  SequenceMetrics calculateMetrics(RiseTestShell inShell, CraneAssignmentDv inDv) {
    // The empty array makes the crane assignment DV the only decision variable the solution is
    // built from.
    final Solution solution = inShell.buildSolution(inDv, new DecisionVariable[0]);
    final YardCraneResults results = (YardCraneResults)solution.getResults();
    // addPreferredSequence adds exactly one preferred sequence, so exactly one metrics entry is
    // expected, and index 0 belongs to it.
    Assert.assertEquals(1, results._sequenceMetrics.length);
    return results.getSequenceMetrics(0);
  }

  /**
   * Move0 and Move1 are equivalent moves with respect to their EMT values.  They are assigned to the same crane in
   * either order, and no violations should be flagged.
   */
  @Test
  public void testTwoEquivalentJobsAssignedToSingleCrane() {
    // Move 2 gets a later EMT, so the sequence holds three moves while only two are assigned.
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
    builder.move(0).withEmt(builder.now());
    builder.move(1).withEmt(builder.now());
    builder.move(2).withEmt(builder.nowPlus(1, TimeUnit.MINUTES));
    // The cast gives the method reference the functional type it needs in order to compile. This
    // callback is what fills _preferredSequence while the shell is created.
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(3);

    //
    // Assign the two equivalent moves in index order
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(0, 0, 0);
    dv.assign(1, 0, 1);

    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    //
    // Assign them in the reverse order
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // Moves with equal EMTs may be assigned in either order, because a tie never counts as a
    // violation.
    dv.assign(0, 0, 1);
    dv.assign(1, 0, 0);

    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);
  }

  /**
   * Two moves are assigned to the same crane, in and out of sequence.  Out of sequence, a single violation should be
   * generated.
   */
  @Test
  public void testSequentialJobsAssignedToSingleCrane() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    IRtgMove moveA = builder.move(0).withEmt(1L);
    IRtgMove moveB = builder.move(1).withEmt(2L);
    // After shuffling, list position no longer matches creation order, so moves are addressed
    // through getIndex() on the held references.
    builder.shuffleMovesList();
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(2);

    /*
     * With the moves sequenced in the same order, there should be no violations.
     */
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 0, 0);
    dv.assign(moveB.getIndex(), 0, 1);

    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    /*
     * Now assign those two moves in opposite order...
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 0, 1);
    dv.assign(moveB.getIndex(), 0, 0);

    // there should be exactly one violation between moveA and moveB
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 0, metrics);
    assertViolationCountInTimeslot(0, 1, metrics);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);
    assertViolationExists(moveA, moveB, metrics);

    /*
     * Finally, assign only one of the moves
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 0, 0);

    // with just moveA added to the assignment, there should be no violations
    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    // with just moveB added to the assignment, there should be one violation
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // moveB alone still violates, because moveA comes earlier in the sequence and is unassigned.
    // That is counted as magnitude 1 in moveB's slot 0.
    dv.assign(moveB.getIndex(), 0, 0);
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 0, metrics);
    assertViolationCountInTimeslot(0, 1, metrics);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);
    assertViolationExists(moveA, moveB, metrics);
  }

  /**
   * Four moves on a single crane, where only moveA and moveB have EMT values and thus take part in the preferred
   * sequence.
   */
  @Test
  public void testFourJobsSingleCrane() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(4);
    IRtgMove moveA = builder.move(0).withEmt(1L);
    IRtgMove moveB = builder.move(1).withEmt(2L);
    IRtgMove moveC = builder.move(2);
    IRtgMove moveD = builder.move(3);
    builder.shuffleMovesList();
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(2);

    /*
     * Assign only moveC to the single crane.  No violations, since moveC is not in the preferred sequence.
     */
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // moveC has no EMT and is not in the sequence, so assigning it alone cannot produce a
    // violation.
    dv.assign(moveC.getIndex(), 0, 0);

    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    /*
     * Assign just MoveA.  No violations, order is correct without MoveB.
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 0, 0);

    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    /*
     * Now assign just MoveB to the crane.  This generates a single violation of magnitude one, since MoveA is
     * unassigned.
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveB.getIndex(), 0, 0);

    metrics = calculateMetrics(shell, dv);
    // no violation is counted in slot-1
    assertViolationCountInTimeslot(0, 1, metrics);
    assertViolationExists(moveB, moveA, metrics);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);

    /*
     * Assign MoveB to slot-1 and MoveA to slot-3.  The result is expected to be a single violation of magnitude two.
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveB.getIndex(), 0, 1);
    // Magnitude is the slot gap between the out-of-order pair: moveA in slot 3 minus moveB in slot
    // 1 gives 2. The count is booked in slot 1, where the early moveB sits.
    dv.assign(moveA.getIndex(), 0, 3);
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 1, metrics);
    assertViolationExists(moveB, moveA, metrics);
    Assert.assertEquals(2, metrics._maxViolationMagnitude);

    /*
     * Fill the remaining slots with MoveC and MoveD, which are not in the preferred sequence.  The results are
     * expected to be the same.
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // Moves outside the sequence in slots 0 and 2 change neither the count nor the magnitude,
    // because the gap is still 3 minus 1.
    dv.assign(moveC.getIndex(), 0, 0);
    dv.assign(moveB.getIndex(), 0, 1);
    dv.assign(moveD.getIndex(), 0, 2);
    dv.assign(moveA.getIndex(), 0, 3);
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 1, metrics);
    assertViolationExists(moveB, moveA, metrics);
    Assert.assertEquals(2, metrics._maxViolationMagnitude);
  }

  /**
   * Two moves that are equivalent in EMT values are assigned to one or two cranes.  No violations should be expected.
   */
  @Test
  public void testTwoEquivalentJobsWithTwoCranes() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("A1", 5));
    IRtgMove moveA = builder.move(0).withEmt(builder.now());
    IRtgMove moveB = builder.move(1).withEmt(builder.now());
    builder.move(2).withEmt(builder.nowPlus(1, TimeUnit.MINUTES));
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(3);

    //
    // Assign the two equivalent moves to the same crane
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 0, 0); // crane-0
    dv.assign(moveB.getIndex(), 0, 1); // crane-0

    // there should not be any violations
    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    //
    // Assign the two equivalent moves to the separate cranes
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // Equal EMTs on different cranes in the same slot also give no violation.
    dv.assign(moveA.getIndex(), 0, 0); // crane-0
    dv.assign(moveB.getIndex(), 1, 0); // crane-1

    // there should not be any violations
    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);


    // swap the cranes of the two moves, but still do not expect any violations
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 1, 0); // crane-1
    dv.assign(moveB.getIndex(), 0, 1); // crane-0

    // there should not be any violations
    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);
  }


  /**
   * Two moves with specific EMT values are assigned to two cranes.  Order-preservation within each crane schedule
   * should be maintained.
   */
  @Test
  public void testSequentialJobsAssignedWithTwoCranes() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    IRtgCrane crane0 = builder.crane(0);
    IRtgCrane crane1 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("A1", 5));
    IRtgMove moveA = builder.move(0).withEmt(1L);
    IRtgMove moveB = builder.move(1).withEmt(2L);
    builder.shuffleMovesList();
    // Crane order is shuffled too, so crane indices come from getIndex() on crane0 and crane1
    // rather than from literals.
    builder.shuffleCranesList();
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(2);
    Assert.assertEquals(2, builder.getCranes().size());

    //
    // put moveA in crane0, by itself
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // moveA is first in the sequence, so on its own it has nothing to be out of order with.
    dv.assign(moveA.getIndex(), crane0.getIndex(), 0);
    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    //
    // put only moveB in crane0, which should be a single violation in slot-0
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveB.getIndex(), crane0.getIndex(), 0);
    metrics = calculateMetrics(shell, dv);
    assertViolationExists(moveA, moveB, metrics);
    assertViolationCountInTimeslot(1, 0, metrics);

    //
    // put moveA in crane0 first again, this time with moveB also assigned to crane0.  This generates no
    // violations.
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), crane0.getIndex(), 0);
    dv.assign(moveB.getIndex(), crane0.getIndex(), 1); // positioned correctly in the sequence
    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    //
    // put moveA and moveB in separate crane slots, one slot per crane.  In this sub-test, moveA is assigned to
    // crane0, while moveB is assigned to crane1.
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // The same slot on different cranes is not a violation, even though moveB comes later in the
    // sequence.
    dv.assign(moveA.getIndex(), crane0.getIndex(), 0);
    dv.assign(moveB.getIndex(), crane1.getIndex(), 0);
    metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);


    //
    // the opposite sub-test: moveA is now assigned to crane1 in slot-1, while moveB is assigned to crane0 in slot-0.
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // Slots are compared across cranes. moveB in slot 0 on crane0 comes before moveA in slot 1 on
    // crane1, giving magnitude 1 - 0 = 1.
    dv.assign(moveA.getIndex(), crane1.getIndex(), 1);
    dv.assign(moveB.getIndex(), crane0.getIndex(), 0);
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 0, metrics);
    assertViolationCountInTimeslot(0, 1, metrics);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);
    assertViolationExists(moveA, moveB, metrics);

    //
    // assign both moves to crane0 in reverse order
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveB.getIndex(), crane0.getIndex(), 0);
    dv.assign(moveA.getIndex(), crane0.getIndex(), 1);
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 0, metrics);
    assertViolationExists(moveA, moveB, metrics);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);
  }

  /**
   * Three moves over two cranes, where only moveA and moveB have EMT values and thus take part in the preferred
   * sequence.
   */
  @Test
  public void testMultipleJobsMultipleCranes() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.row("A1", 5));
    // EMT sets sequence order, not move index, so move 2 comes first in the preferred sequence
    // here.
    IRtgMove moveA = builder.move(2).withEmt(1L);
    IRtgMove moveB = builder.move(0).withEmt(2L);
    IRtgMove moveC = builder.move(1);
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(2);
    Assert.assertEquals(2, builder.getCranes().size());
    Assert.assertEquals(3, builder.getMoves().size());

    //
    // assign the moves in order:
    // - crane0 handles moveA in slot-0
    // - crane1 handles moveB and moveC in the later slots
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    dv.assign(moveA.getIndex(), 0, 0);
    dv.assign(moveB.getIndex(), 1, 1);
    dv.assign(moveC.getIndex(), 1, 2);
    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertNoViolations(metrics);

    //
    // moveB goes first on crane1 while moveA is last on crane0, which generates a violation of magnitude two
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // moveB in slot 0 on crane1 against moveA in slot 2 on crane0 gives magnitude 2 - 0 = 2,
    // counted in slot 0.
    dv.assign(moveB.getIndex(), 1, 0);
    dv.assign(moveC.getIndex(), 0, 1);
    dv.assign(moveA.getIndex(), 0, 2);
    metrics = calculateMetrics(shell, dv);
    Assert.assertEquals(2, metrics._maxViolationMagnitude);
    assertViolationExists(moveA, moveB, metrics);
    assertViolationCountInTimeslot(1, 0, metrics);
    assertViolationCountInTimeslot(0, 1, metrics);
    assertViolationCountInTimeslot(0, 2, metrics);

    //
    // moveB in slot-1 on crane1 while moveA is in slot-2 on crane0, which generates a violation of magnitude one
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // With moveB in slot 1 the gap shrinks to 2 - 1 = 1, and the count moves to slot 1.
    dv.assign(moveC.getIndex(), 0, 0);
    dv.assign(moveB.getIndex(), 1, 1);
    dv.assign(moveA.getIndex(), 0, 2);
    metrics = calculateMetrics(shell, dv);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);
    assertViolationExists(moveA, moveB, metrics);
    assertViolationCountInTimeslot(0, 0, metrics);
    assertViolationCountInTimeslot(1, 1, metrics);
    assertViolationCountInTimeslot(0, 2, metrics);
  }

  /**
   * Three moves with distinct EMT values assigned to a single crane in different orders.
   */
  @Test
  public void testThreeJobsSingleCrane() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
    builder.shuffleMovesList();
    IRtgMove moveA = builder.move(0).withEmt(1L);
    IRtgMove moveB = builder.move(1).withEmt(2L);
    IRtgMove moveC = builder.move(2).withEmt(3L);
    builder.shuffleMovesList();
    builder.putValue(IRtgModel.PREFERRED_SEQUENCE_PROVIDER, (Consumer<IRtgModel>) this::addPreferredSequence);

    RiseTestShell shell = createTestShell(builder);

    assertPreferredSequenceSize(3);
    Assert.assertEquals(1, builder.getCranes().size());

    /*
     * Assign moves in order B-A-C:
     * - the pair [A,B] is out of sequence
     * - the pair [A,C] is in sequence
     */
    CraneAssignmentDv dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // Only the [A,B] pair is reversed, so there is one violation in slot 0 with magnitude 1 - 0 =
    // 1.
    dv.assign(moveB.getIndex(), 0, 0);
    dv.assign(moveA.getIndex(), 0, 1);
    dv.assign(moveC.getIndex(), 0, 2);
    SequenceMetrics metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(1, 0, metrics);
    assertViolationCountInTimeslot(0, 1, metrics);
    assertViolationCountInTimeslot(0, 2, metrics);
    Assert.assertEquals(1, metrics._maxViolationMagnitude);

    assertViolationExists(moveA, moveB, metrics);
    assertNoViolationBetween(moveA, moveC, metrics);

    /*
     * Now assign moves in order C-B-A, where every pair is out of sequence:
     * - the pair [A,B]
     * - the pair [A,C]
     * - the pair [B,C]
     */
    dv = (CraneAssignmentDv)shell.createDecisionVariable();
    // In reverse order, slot 0 holds moveC, which comes before both others, so slot 0 counts 2 and
    // slot 1 counts 1. The largest gap is moveC at 0 to moveA at 2, magnitude 2.
    dv.assign(moveC.getIndex(), 0, 0);
    dv.assign(moveB.getIndex(), 0, 1);
    dv.assign(moveA.getIndex(), 0, 2);
    metrics = calculateMetrics(shell, dv);
    assertViolationCountInTimeslot(2, 0, metrics);
    assertViolationCountInTimeslot(1, 1, metrics);
    assertViolationCountInTimeslot(0, 2, metrics);
    Assert.assertEquals(2, metrics._maxViolationMagnitude);

    assertViolationExists(moveA, moveB, metrics);
    assertViolationExists(moveA, moveC, metrics);
    assertViolationExists(moveB, moveC, metrics);
  }

  /**
   * Magnitude testing of the Sequence part of the SequenceMetrics class
   */
  @Test
  public void testCountSequenceViolations() {
    SequenceMetrics metrics = new SequenceMetrics(3, 3);
    Assert.assertEquals(0, metrics.countSequenceViolations(0));
    Assert.assertEquals(0, metrics.countSequenceViolations(1));
    Assert.assertEquals(0, metrics.countSequenceViolations(2));

    metrics.recordSequenceViolation(0, 1, 1, 0);
    metrics.recordSequenceViolation(1, 2, 2, 2);
    // The counts rise with the argument: neither recorded violation is counted at 1, one is
    // counted at 2 and both are counted at 3.
    Assert.assertEquals(0, metrics.countSequenceViolations(1));
    Assert.assertEquals(1, metrics.countSequenceViolations(2));
    Assert.assertEquals(2, metrics.countSequenceViolations(3));
  }


  void assertNoViolations(final SequenceMetrics inMetrics) {
    Assert.assertEquals("_maxViolationMagnitude", 0, inMetrics._maxViolationMagnitude);
    for (int value : inMetrics._countSequenceViolations) {
      Assert.assertEquals("_countSequenceViolations", 0, value);
    }
    // An entry of -1 in _violationByIncludedIndex means no violation between that pair of included
    // indices, so a result with no violations has every cell at -1.
    for (int[] arr : inMetrics._violationByIncludedIndex) {
      for (int value : arr) {
        Assert.assertEquals("_violationByIncludedIndex", -1, value);
      }
    }
  }

  /**
   * A timeslot past the end of the per-timeslot array throws an exception instead of failing the
   * assertion.
   */
  void assertViolationCountInTimeslot(final int inViolationCount, final int inTimeslot, final SequenceMetrics inMetrics) {
    Assert.assertEquals("unexpected violation count in timelsot-" + inTimeslot, inViolationCount,
        inMetrics._countSequenceViolations[inTimeslot]);
  }

  void assertPreferredSequenceSize(int inExpectedSize) {
    Assert.assertNotNull("preferred sequence has not been created yet", _preferredSequence);
    Assert.assertEquals("unexpected number of moves in preferred sequence", inExpectedSize,
        _preferredSequence.size());
  }

  /**
   * Asserts that a sequence violation exists between two moves
   */
  void assertViolationExists(final IRtgMove inMoveA, final IRtgMove inMoveB, final SequenceMetrics inMetrics) {
    Assert.assertNotNull("preferred sequence has not been created yet", _preferredSequence);
    // Both moves must belong to the sequence before their included indices are read.
    Assert.assertTrue("moveA does not participate in preferred sequence", _preferredSequence.isIncluded(inMoveA));
    Assert.assertTrue("moveB does not participate in preferred sequence", _preferredSequence.isIncluded(inMoveB));
    // Included indices are passed with the lower one first, so callers can name the two moves in
    // either order. testFourJobsSingleCrane relies on this by passing moveB before moveA.
    final int indexLow = Math.min(_preferredSequence.getIncludedIndex(inMoveA), _preferredSequence.getIncludedIndex(inMoveB));
    final int indexHigh = Math.max(_preferredSequence.getIncludedIndex(inMoveA), _preferredSequence.getIncludedIndex(inMoveB));
    Assert.assertTrue("expecting a violation", inMetrics.doesSequenceViolationExist(indexLow, indexHigh));
  }

  void assertNoViolationBetween(final IRtgMove inMoveA, final IRtgMove inMoveB, final SequenceMetrics inMetrics) {
    Assert.assertNotNull("preferred sequence has not been created yet", _preferredSequence);
    Assert.assertTrue("moveA does not participate in preferred sequence", _preferredSequence.isIncluded(inMoveA));
    Assert.assertTrue("moveB does not participate in preferred sequence", _preferredSequence.isIncluded(inMoveB));
    final int indexLow = Math.min(_preferredSequence.getIncludedIndex(inMoveA), _preferredSequence.getIncludedIndex(inMoveB));
    final int indexHigh = Math.max(_preferredSequence.getIncludedIndex(inMoveA), _preferredSequence.getIncludedIndex(inMoveB));
    Assert.assertFalse("expecting no violation", inMetrics.doesSequenceViolationExist(indexLow, indexHigh));
  }

}
