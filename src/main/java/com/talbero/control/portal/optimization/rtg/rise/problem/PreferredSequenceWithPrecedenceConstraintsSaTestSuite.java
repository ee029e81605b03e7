/*
 * Checks how a preferred sequence, which ranks moves by estimated move time (EMT), is adjusted by
 * precedence constraints, and in a few cases what slot order a full search then assigns. Each test
 * starts from the model built in createModel (moves A to D with EMTs 1 to 4, moves V to Z with
 * none), adds precedences, then calls createPreferredSequence once; that call indexes the moves,
 * builds the sequence and applies the flattened precedences. The assert helpers read the result
 * through isIncluded and through compare, which the tests expect to return -1 when the first move
 * is preferred and 0 for indifference. After every test checkInvariants inspects the sequence's
 * internal arrays if one was built. The WithSearch tests instead build their own model with
 * createModelForSearch and read time slots from the best solution's crane assignment.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.FlattenedPrecedence;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

@SuppressWarnings ( "WeakerAccess" )
public class PreferredSequenceWithPrecedenceConstraintsSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  // X precedes the included move A, and X is expected to join at A's rank: indifferent to A and,
  // like A, ahead of B, C and D.
  @Test
  public void test001a() {
    // wave at end
    _model.addPrecedence( _moveX, _moveA );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertPreference( _moveX, Arrays.asList( _moveB, _moveC, _moveD ) );
  }

  // Here X only follows the included move A, and the test expects that this alone does not bring X
  // into the sequence.
  @Test
  public void test001b() {
    // wave at end
    _model.addPrecedence( _moveA, _moveX );
    createPreferredSequence();
    assertNotIncluded( _moveX );
  }

  // X precedes B, so X is expected to take B's place: after A, level with B, and ahead of C and D.
  @Test
  public void test001c() {
    // gate at start
    addPrecedence( _moveX, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, _moveX );
    assertIndifference( _moveB, _moveX );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
  }

  // B precedes X; as in test001b, a move that only follows an included move stays out.
  @Test
  public void test001d() {
    // gate at start
    addPrecedence( _moveB, _moveX );
    createPreferredSequence();
    assertNotIncluded( _moveX );
  }

  // With EMTs cleared on B, C and D, A is the only move PREDICATE accepts. Even though X precedes
  // A, zero jobs are expected. This matches the after-test rule that each included job has a
  // non-zero comparison, because A alone has nothing to be ranked against.
  @Test
  public void test001e() {
    // no jobs with emt
    _moveB.setEstimatedMoveTime( null );
    _moveC.setEstimatedMoveTime( null );
    _moveD.setEstimatedMoveTime( null );
    addPrecedence( _moveX, _moveA );
    createPreferredSequence();
    assertNotIncluded( _moveX );
    assertNotIncluded( _moveA );
    Assert.assertEquals( "unexpected number of jobs in preferred sequence", 0L, _preferredSequence.getIncludedJobs().length );
  }

  // The same empty result is expected with the constraint reversed, so direction makes no
  // difference when only one move has an EMT.
  @Test
  public void test001f() {
    // no jobs with emt
    _moveB.setEstimatedMoveTime( null );
    _moveC.setEstimatedMoveTime( null );
    _moveD.setEstimatedMoveTime( null );
    addPrecedence( _moveA, _moveX );
    createPreferredSequence();
    assertNotIncluded( _moveX );
    assertNotIncluded( _moveA );
    Assert.assertEquals( "unexpected number of jobs in preferred sequence", 0L, _preferredSequence.getIncludedJobs().length );
  }

  // A before B already agrees with the EMT order, yet the pair is expected to become indifferent.
  // A constraint between two included moves drops the preference between them and leaves their
  // order to the constraint, while each keeps its preference against C and D.
  @Test
  public void test001g() {
    // redundant constraint
    addPrecedence( _moveA, _moveB );
    createPreferredSequence();
    assertIndifference( _moveA, _moveB );
    assertPreference( _moveA, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // B before A contradicts the EMT order. The expected result is the same as test001g:
  // indifference between the two, not a reversed preference.
  @Test
  public void test001h() {
    // over-ridden preference
    addPrecedence( _moveB, _moveA );
    createPreferredSequence();
    assertIndifference( _moveA, _moveB );
    assertPreference( _moveA, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // The constrained pair B, C becomes indifferent, each still ahead of D, and A keeps its lead
  // over both.
  @Test
  public void test001i() {
    addPrecedence( _moveB, _moveC );
    createPreferredSequence();
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertIndifference( _moveB, _moveC );
    assertPreference( _moveB, _moveD );
    assertPreference( _moveC, _moveD );
  }

  // The reversed B/C constraint gives the same expectations as test001i.
  @Test
  public void test001j() {
    addPrecedence( _moveC, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertIndifference( _moveB, _moveC );
    assertPreference( _moveB, _moveD );
    assertPreference( _moveC, _moveD );
  }

  // A and C become indifferent while B stays strictly between them (A<B and B<C), so compare is
  // not expected to be transitive after an update.
  @Test
  public void test001k() {
    addPrecedence( _moveA, _moveC );
    createPreferredSequence();
    assertIndifference( _moveA, _moveC );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveD ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // The reversed A/C constraint gives the same expectations as test001k.
  @Test
  public void test001m() {
    addPrecedence( _moveC, _moveA );
    createPreferredSequence();
    assertIndifference( _moveA, _moveC );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveD ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // X takes A's rank and Y takes B's rank, so A<Y holds. Yet X and Y, both brought in by
  // constraints, are expected to be indifferent to each other. The final check confirms that
  // adding moves leaves A<B<C<D intact.
  @Test
  public void test002a() {
    // wave at end
    _model.addPrecedence( _moveX, _moveA );
    _model.addPrecedence( _moveY, _moveB );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveY, _moveB );
    assertPreference( _moveX, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertPreference( _moveA, _moveY);
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveX, _moveY);
    assertOriginalPreferenceNotModified();
  }

  // X is brought in ahead of A, while Y, which only follows B, stays out.
  @Test
  public void test002b() {
    // gate at start
    addPrecedence( _moveX, _moveA );
    addPrecedence( _moveB, _moveY );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertPreference( _moveX, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertNotIncluded( _moveY );
    assertOriginalPreferenceNotModified();
  }

  // X precedes both A and B and is level with each. A and B still keep their own order A<B, as the
  // final check confirms.
  @Test
  public void test002c() {
    // common gate at start
    addPrecedence( _moveX, _moveA );
    addPrecedence( _moveX, _moveB );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveB );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertOriginalPreferenceNotModified();
  }

  // addPrecedence(B, X, A) adds B before X and X before A. All three end up mutually indifferent,
  // so B and A lose their direct preference even though they are linked only through X.
  @Test
  public void test002d() {
    // common wave
    addPrecedence( _moveB, _moveX, _moveA );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveB );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveA, _moveB );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // In the chain A, X, C, X is expected to rank with C rather than A (B<X). A and C, linked
  // through X, become indifferent.
  @Test
  public void test002e() {
    // gate at start, wave at end
    addPrecedence( _moveA, _moveX, _moveC );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveC );
    assertIndifference( _moveA, _moveC );
    assertPreference( _moveB, _moveX );
    assertPreference( _moveX, _moveD );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveD ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // X precedes A and C. It is expected to be level with A, with C and also with B, which lies
  // between them in EMT order, while staying ahead of D.
  @Test
  public void test002f() {
    // common gate at start
    addPrecedence( _moveX, _moveA );
    addPrecedence( _moveX, _moveC );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveC );
    assertIndifference( _moveX, _moveB );
    assertPreference( _moveX, _moveD );
    assertOriginalPreferenceNotModified();
  }

  // In the chain Y, X, B, both moves without an EMT take B's rank: behind A and ahead of C and D.
  @Test
  public void test002g() {
    // wave at start and end
    addPrecedence( _moveY, _moveX, _moveB );
    createPreferredSequence();
    assertIndifference( _moveX, _moveY );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveY, _moveB );
    assertPreference( _moveA, _moveX );
    assertPreference( _moveA, _moveY );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertOriginalPreferenceNotModified();
  }

  // Two moves precede B directly. Both take B's rank and are indifferent to each other.
  @Test
  public void test002h() {
    // common wave
    addPrecedence( _moveY, _moveB );
    addPrecedence( _moveX, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, _moveX );
    assertPreference( _moveA, _moveY );
    assertIndifference( _moveX, _moveY );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveY, _moveB );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertOriginalPreferenceNotModified();
  }

  // moveE is created in the test body, after createModel. createPreferredSequence still indexes
  // it, because assignIndex runs over all moves at that point. X precedes E and Y precedes B, and
  // X and Y are each expected to be indifferent to the other, to B and to E.
  @Test
  public void test002j() {
    // gate at start, wave at end
    IRtgMove moveE = _model.createIntrastackMove().withEmt( _moveB.getEstimatedMoveTime() );
    addPrecedence( _moveX, moveE );
    addPrecedence( _moveY, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, _moveX );
    assertPreference( _moveA, _moveY );
    assertIndifference( _moveX, Arrays.asList( _moveY, _moveB, moveE ) );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveY, Arrays.asList( _moveX, _moveB, moveE ) );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertOriginalPreferenceNotModified();
  }

  // X ranks with A and Y with C. A<Y, B<Y and Y<D place Y exactly at C's rank, while X and Y stay
  // indifferent.
  @Test
  public void test002k() {
    // gate at start, gate at end
    addPrecedence( _moveX, _moveA );
    addPrecedence( _moveY, _moveC );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveC, _moveY );
    assertPreference( _moveX, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertPreference( _moveA, _moveY );
    assertPreference( _moveB, _moveY );
    assertPreference( _moveY, _moveD );
    assertIndifference( _moveX, _moveY );
    assertOriginalPreferenceNotModified();
  }

  // The chain A, C, B among included moves makes all three mutually indifferent, all still ahead
  // of D.
  @Test
  public void test002m() {
    // wave at end, gate at end
    addPrecedence( _moveA, _moveC, _moveB );
    createPreferredSequence();
    assertIndifference( _moveA, _moveC );
    assertIndifference( _moveB, _moveC );
    assertIndifference( _moveA, _moveB );
    assertPreference( _moveA, _moveD );
    assertPreference( _moveB, _moveD );
    assertPreference( _moveC, _moveD );
  }

  // C precedes both B and D, so B~C and C~D, yet B<D remains: another non-transitive case.
  @Test
  public void test002n() {
    // wave at start, wave at end
    addPrecedence( _moveC, _moveB );
    addPrecedence( _moveC, _moveD );
    createPreferredSequence();
    assertIndifference( _moveB, _moveC );
    assertIndifference( _moveC, _moveD );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertPreference( _moveB, _moveD );
  }

  // In the chain X, B, A, X joins the indifferent group of A and B, and all three stay ahead of C
  // and D.
  @Test
  public void test002p() {
    // gate at start, common wave
    addPrecedence( _moveX, _moveB, _moveA );
    createPreferredSequence();
    assertIndifference( _moveA, _moveB );
    assertIndifference( _moveA, _moveX );
    assertIndifference( _moveB, _moveX );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveA, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // X and C both precede B. X is level with B and with C, and both X and C stay ahead of D.
  @Test
  public void test002q() {
    // gate at start, wave at start
    addPrecedence( _moveX, _moveB );
    addPrecedence( _moveC, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, _moveX );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveX, _moveC );
    assertPreference( _moveX, _moveD );
    assertIndifference( _moveB, _moveC );
    assertPreference( _moveC, _moveD );
  }

  // X and D both precede B. X is level with B and D, B and D become indifferent, and A stays ahead
  // of all of them.
  @Test
  public void test002r() {
    // wave at end, wave at end
    addPrecedence( _moveX, _moveB );
    addPrecedence( _moveD, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, Arrays.asList( _moveX, _moveB, _moveC, _moveD ) );
    assertIndifference( _moveX, Arrays.asList( _moveB, _moveD ) );
    assertIndifference( _moveB, _moveD );
  }

  // In the chain X, A, B, Y, X and the included A and B form an indifferent group. Y, reached only
  // after B, stays out.
  @Test
  public void test003a() {
    // gate at start, two wave constraints
    addPrecedence( _moveX, _moveA, _moveB, _moveY );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveA, _moveB );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertNotIncluded( _moveY );
  }

  // Chains X, A, B and Y, B. A<Y is still expected even though Y~B and A~B.
  @Test
  public void test003b() {
    // wave at start, double wave at end
    addPrecedence( _moveX, _moveA, _moveB );
    addPrecedence( _moveY, _moveB );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveA, _moveB );
    assertIndifference( _moveY, _moveB );
    assertIndifference( _moveX, _moveY );
    assertPreference( _moveA, _moveY );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
  }

  // The constraint B before A joins the two branches, so X, Y, A and B are all expected to be
  // mutually indifferent.
  @Test
  public void test003c() {
    // common wave
    addPrecedence( _moveX, _moveA );
    addPrecedence( _moveY, _moveB );
    addPrecedence( _moveB, _moveA );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveX, _moveY );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveY, _moveX );
    assertIndifference( _moveY, _moveA );
    assertIndifference( _moveY, _moveB );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveA, _moveB );
  }

  // Each move without an EMT takes the rank of the move it precedes (X with A, Y with B, Z with
  // C). The assertions walk the resulting order.
  @Test
  public void test003d() {
    // two wave constraints at end
    addPrecedence( _moveX, _moveA );
    addPrecedence( _moveY, _moveB );
    addPrecedence( _moveZ, _moveC );
    createPreferredSequence();
    assertIndifference( _moveX, _moveA );
    assertPreference( _moveX, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertPreference( _moveA, _moveY );
    assertIndifference( _moveY, _moveB );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveA, _moveZ );
    assertPreference( _moveB, _moveZ );
    assertIndifference( _moveZ, _moveC );
    assertPreference( _moveZ, _moveD );
    assertOriginalPreferenceNotModified();
  }

  // The chain Z, X, A ranks both Z and X with A, and the separate constraint Y before B ranks Y
  // with B.
  @Test
  public void test003e() {
    // common wave with drop-off branch
    addPrecedence( _moveZ, _moveX, _moveA );
    addPrecedence( _moveY, _moveB );
    createPreferredSequence();
    assertIndifference( _moveZ, _moveX );
    assertIndifference( _moveA, Arrays.asList( _moveX, _moveZ ) );
    assertPreference( _moveA, Arrays.asList( _moveY, _moveB, _moveC, _moveD ) );
    assertIndifference( _moveY, _moveB );
    assertPreference( _moveY, Arrays.asList( _moveC, _moveD ) );
    assertOriginalPreferenceNotModified();
  }

  // Y only follows B, so it is not included. compare still returns 0 for pairs involving Y, and
  // assertIndifference accepts that because it does not check inclusion.
  @Test
  public void test003f() {
    // common wave with single pickup branch
    addPrecedence( _moveZ, _moveX, _moveA );
    addPrecedence( _moveB, _moveY );
    createPreferredSequence();
    assertIndifference( _moveX, _moveZ );
    assertIndifference( _moveZ, _moveY );
    assertIndifference( _moveX, _moveY );
    assertIndifference( _moveA, Arrays.asList( _moveX, _moveZ, _moveY ) );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertNotIncluded( _moveY );
    assertOriginalPreferenceNotModified();
  }

  // X precedes Y, which precedes A, and X also precedes C. X is level with A, B and C but ahead of
  // D. Y, reaching the sequence only through A, ranks with A.
  @Test
  public void test003g() {
    // common wave with single drop-off branch
    addPrecedence( _moveX, _moveY, _moveA );
    addPrecedence( _moveX, _moveC );
    createPreferredSequence();
    assertIndifference( _moveX, _moveY );
    assertIndifference( _moveA, Arrays.asList( _moveX, _moveY ) );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertPreference( _moveY, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertIndifference( _moveX, _moveA );
    assertIndifference( _moveX, _moveB );
    assertIndifference( _moveX, _moveC );
    assertPreference( _moveX, _moveD );
    assertOriginalPreferenceNotModified();
  }

  // X and Y each reach both A and C (Y directly, X via Y), so both are level with A, B and C and
  // ahead of D.
  @Test
  public void test003h() {
    // common wave with two branches
    addPrecedence( _moveX, _moveY, _moveA );
    addPrecedence( _moveY, _moveC );
    createPreferredSequence();
    assertIndifference( _moveX, Arrays.asList( _moveA, _moveB, _moveC, _moveY ) );
    assertIndifference( _moveY, Arrays.asList( _moveA, _moveB, _moveC, _moveX ) );
    assertPreference( _moveX, _moveD );
    assertPreference( _moveY, _moveD );
    assertOriginalPreferenceNotModified();
  }

  // Y is reached from C and leads to A, so X, Y, A and C are all mutually indifferent, with B and
  // D behind them.
  @Test
  public void test003j() {
    // common wave with a convergent branch
    addPrecedence( _moveX, _moveY, _moveA );
    addPrecedence( _moveC, _moveY );
    createPreferredSequence();
    assertIndifference( _moveX, Arrays.asList( _moveY, _moveA, _moveC ) );
    assertPreference( _moveX, _moveB );
    assertPreference( _moveX, _moveD );
    assertIndifference( _moveY, Arrays.asList( _moveX, _moveA, _moveC ) );
    assertPreference( _moveY, _moveB );
    assertPreference( _moveY, _moveD );
    assertIndifference( _moveA, Arrays.asList( _moveX, _moveY, _moveC ) );
    assertPreference( _moveA, Arrays.asList( _moveB, _moveD ) );
  }

  // This is the search counterpart of test003j. createModelForSearch(3, 2) makes moves 0 to 2
  // vessel loads with EMTs now, now+1 and now+2 minutes, used as A, B and C, and moves 3 and 4
  // without an EMT, used as X and Y. The expected slots X, C, Y, A, B keep X before Y, C before Y
  // and Y before A, then put B last.
  @Test
  public void test003jWithSearch() throws IOException {
    RtgModelBuilder builder = createModelForSearch( 3, 2 );
    // Adds another crane covering the lane, in addition to the one createModelForSearch already
    // made.
    builder.createCrane().coveringEntireLane().withLastKnownPosition( builder.stack( "A1", 1, 1 ) );
    IRtgMove moveA = builder.move( 0 );
    IRtgMove moveB = builder.move( 1 );
    IRtgMove moveC = builder.move( 2 );
    IRtgMove moveX = builder.move( 3 );
    IRtgMove moveY = builder.move( 4 );

    // common wave with a convergent branch
    builder.addPrecedence( moveX, moveY );
    builder.addPrecedence( moveY, moveA );
    builder.addPrecedence( moveC, moveY );
    // The assertions below look moves up by getIndex rather than by list position.
    builder.shuffleMovesList();
    RiseTestShell shell = createTestShell( builder );
    SearchResult searchResult = runSearch( shell );
    // The first decision variable of the best solution is cast to CraneAssignmentDv;
    // getAssignedTimeSlot then gives each move's slot, counting from 0.
    final CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get( 0 );
    Assert.assertEquals( 0, dv.getAssignment( moveX.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 1, dv.getAssignment( moveC.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 2, dv.getAssignment( moveY.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 3, dv.getAssignment( moveA.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 4, dv.getAssignment( moveB.getIndex() ).getAssignedTimeSlot() );
  }

  // In the chain A, W, B, W is level with A, B and X. X, which precedes C, still follows both A
  // and B.
  @Test
  public void test003k() {
    // advance wave ahead of start waves
    addPrecedence( _moveA, _moveW, _moveB );
    addPrecedence( _moveX, _moveC );
    createPreferredSequence();
    assertIndifference( _moveW, Arrays.asList( _moveA, _moveB, _moveX ) );
    assertPreference( _moveW, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveA, _moveX );
    assertPreference( _moveB, _moveX );
    assertIndifference( _moveX, _moveC );
    assertPreference( _moveX, _moveD );
    assertIndifference( _moveA, _moveB );
  }

  // The chain Y, C, A brings C to A's rank and Y with it, while X takes B's rank. So A<X is
  // expected, yet X<C even though A~C.
  @Test
  public void test003m() {
    // advance wave ahead of start wave and end wave
    addPrecedence( _moveY, _moveC, _moveA );
    addPrecedence( _moveX, _moveB );
    createPreferredSequence();
    assertPreference( _moveA, Arrays.asList( _moveX, _moveB, _moveD ) );
    assertIndifference( _moveA, Arrays.asList( _moveC, _moveY ) );
    assertIndifference( _moveB, _moveY );
    assertPreference( _moveX, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveX, _moveY );
  }

  // This is the search variant of test003m, with X before B, Y before C and C before A. Only Y's
  // slot is checked: Y starts the chain that ends at A, which has the earliest EMT.
  @Test
  public void test003mWithSearch() throws Exception {
    RtgModelBuilder builder = createModelForSearch( 3, 2 );
    builder.createCrane().coveringEntireLane().withLastKnownPosition( builder.stack( "A1", 1, 1 ) );
    // WV@0 advance wave on far side, (2) with gate at start (3,4) and one in middle of wave
    IRtgMove moveA = builder.move( 0 );
    IRtgMove moveB = builder.move( 1 );
    IRtgMove moveC = builder.move( 2 );
    IRtgMove moveX = builder.move( 3 );
    IRtgMove moveY = builder.move( 4 );

    // two constraints on middle of advance wave
    builder.addPrecedence( moveX, moveB );
    builder.addPrecedence( moveY, moveC );
    builder.addPrecedence( moveC, moveA );
    builder.shuffleMovesList();
    RiseTestShell shell = createTestShell( builder );
    SearchResult searchResult = runSearch( shell );
    final CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get( 0 );
    Assert.assertEquals( 0, dv.getAssignment( moveY.getIndex() ).getAssignedTimeSlot() );
  }

  @Test
  public void test004a() {
    // two split waves
    addPrecedence( _moveA, _moveW, _moveB );
    addPrecedence( _moveX, _moveB );
    addPrecedence( _moveX, _moveC );
    createPreferredSequence();
    assertIndifference( _moveA, Arrays.asList( _moveW, _moveB ) );
    assertPreference( _moveA, Arrays.asList( _moveX, _moveC, _moveD ) );
    assertIndifference( _moveW, Arrays.asList( _moveA, _moveB, _moveX ) );
    assertPreference( _moveW, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveB, Arrays.asList( _moveA, _moveX, _moveW ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertIndifference( _moveX, Arrays.asList( _moveB, _moveC, _moveW ) );
    assertPreference( _moveX, _moveD );
  }

  @Test
  public void test004b() {
    // double wave split at start and end
    addPrecedence( _moveW, _moveA );
    addPrecedence( _moveW, _moveB );
    addPrecedence( _moveX, _moveB );
    addPrecedence( _moveX, _moveC );
    createPreferredSequence();
    assertIndifference( _moveW, Arrays.asList( _moveA, _moveB, _moveX ) );
    assertPreference( _moveW, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveA, _moveX );
    assertPreference( _moveX, _moveD );
    assertIndifference( _moveX, Arrays.asList( _moveW, _moveB, _moveC ) );
  }

  // Two EMT moves (A now, B at now+1 minute) and three without. The chains X, Y, A and X, Z, B are
  // expected to give the slots X, Y, A, Z, B: X leads both chains, and A's chain comes before B's,
  // as in EMT order.
  @Test
  public void test004cWithSearch() {
    RtgModelBuilder builder = createModelForSearch( 2, 3 );
    IRtgMove moveA = builder.move( 0 );
    IRtgMove moveB = builder.move( 1 );
    IRtgMove moveX = builder.move( 2 );
    IRtgMove moveY = builder.move( 3 );
    IRtgMove moveZ = builder.move( 4 );

    // two constraints on wave edges
    builder.addPrecedence( moveX, moveY );
    builder.addPrecedence( moveY, moveA );
    builder.addPrecedence( moveX, moveZ );
    builder.addPrecedence( moveZ, moveB );
    builder.shuffleMovesList();
    RiseTestShell shell = createTestShell( builder );
    SearchResult searchResult = runSearch( shell );
    final CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get( 0 );
    Assert.assertEquals( 0, dv.getAssignment( moveX.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 1, dv.getAssignment( moveY.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 2, dv.getAssignment( moveA.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 3, dv.getAssignment( moveZ.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 4, dv.getAssignment( moveB.getIndex() ).getAssignedTimeSlot() );
  }

  // Three EMT moves, with chains X, Y, A and X, Z, C. B has no constraint, and it is expected to
  // run before Z and C, giving X, Y, A, B, Z, C.
  @Test
  public void test004dWithSearch() throws IOException {
    RtgModelBuilder builder = createModelForSearch( 3, 3 );
    IRtgMove moveA = builder.move( 0 );
    IRtgMove moveB = builder.move( 1 );
    IRtgMove moveC = builder.move( 2 );
    IRtgMove moveX = builder.move( 3 );
    IRtgMove moveY = builder.move( 4 );
    IRtgMove moveZ = builder.move( 5 );

    // two constraints on wave edges
    builder.addPrecedence( moveX, moveY );
    builder.addPrecedence( moveY, moveA );
    builder.addPrecedence( moveX, moveZ );
    builder.addPrecedence( moveZ, moveC );
    builder.shuffleMovesList();
    RiseTestShell shell = createTestShell( builder );
    SearchResult searchResult = runSearch( shell);
    final CraneAssignmentDv dv = (CraneAssignmentDv) searchResult.getBestSolution().getDecisionState().get( 0 );
    Assert.assertEquals( 0, dv.getAssignment( moveX.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 1, dv.getAssignment( moveY.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 2, dv.getAssignment( moveA.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 3, dv.getAssignment( moveB.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 4, dv.getAssignment( moveZ.getIndex() ).getAssignedTimeSlot() );
    Assert.assertEquals( 5, dv.getAssignment( moveC.getIndex() ).getAssignedTimeSlot() );
  }

  // Builds the sequence with no constraints, clears the matrix, sets a cyclic order directly, then
  // applies a second update. W is expected to copy B's comparisons: after A, before C, and level
  // with D, with which B has no comparison. X is expected to copy C's comparisons: after B, before
  // D, and level with A. Each is also indifferent to the move it precedes.
  @Test
  public void test005a() {
    /*
     * Initially
     * (A) -> (B) -> (C) -> (D) -> (A)
     * addPrecedence( w, b ) -> (A) -> (W) -> (C) -> (D) -> (A)
     * addPrecedence( x, c ) -> (X) -> (A) -> (W) -> (C) -> (D)
     */
    createPreferredSequence();
    // Clears every comparison that came from EMT order, so only the four set below remain.
    for ( int[] arr : _preferredSequence._comparisons ) {
      Arrays.fill( arr, 0 );
    }

    // Each call sets one pair to -1. checkInvariants later requires the mirror entry to be +1, so
    // setComparsion has to keep the matrix skew-symmetric.
    _preferredSequence.setComparsion( _moveA.getIndex(), _moveB.getIndex(), -1 );
    _preferredSequence.setComparsion( _moveB.getIndex(), _moveC.getIndex(), -1 );
    _preferredSequence.setComparsion( _moveC.getIndex(), _moveD.getIndex(), -1 );
    _preferredSequence.setComparsion( _moveD.getIndex(), _moveA.getIndex(), -1 );

    addPrecedence( _moveW, _moveB );
    addPrecedence( _moveX, _moveC );

    // Flattens the precedences again, because the two new constraints were added after the first
    // update.
    FlattenedPrecedence precedence = new FlattenedPrecedence( _model.getMoves(), _model.getPrecedenceModel() );
    _preferredSequence.updateWithPrecedenceConstraints( precedence );
    assertPreference( _moveA, _moveW );
    assertPreference( _moveW, _moveC );
    assertIndifference( _moveW, Arrays.asList( _moveB, _moveD ) );
    assertPreference( _moveB, _moveX );
    assertPreference( _moveX, _moveD );
    assertIndifference( _moveX, Arrays.asList( _moveC, _moveA ) );
  }

  // With PREFERRED_SEQUENCE_CONSIDERS_PRECEDENCE set to false, the sequence "order vessel loads by
  // emt" is expected to hold only the three EMT vessel loads. X (move 3, no EMT) is not added,
  // even though it precedes A.
  @Test
  public void testFeatureFlag() {
    RtgModelBuilder builder = createModelForSearch( 3, 1 );
    builder.putValue( IRtgModel.PREFERRED_SEQUENCE_CONSIDERS_PRECEDENCE, Boolean.FALSE );
    IRtgMove moveA = builder.move( 0 );
    IRtgMove moveX = builder.move( 3 );
    builder.addPrecedence( moveX, moveA );
    createProblemData( builder );
    PreferredSequence ps = builder.getPreferredSequences().get( "order vessel loads by emt" );
    Assert.assertNotNull( "cannot locate preferred sequence", ps );
    Assert.assertEquals( "unexpected number of jobs", 3L, ps.getIncludedJobs().length );
  }

  // Requires both moves to be included and compare to return exactly -1, not merely any negative
  // value.
  protected void assertPreference( IRtgMove inMoveOne, IRtgMove inMoveTwo ) {
    assertPreferredSequenceExists();
    assertIncluded( inMoveOne );
    assertIncluded( inMoveTwo );
    String message = "expecting " + inMoveOne.getContainerId() + " < " + inMoveTwo.getContainerId();
    Assert.assertEquals( message, -1, _preferredSequence.compare( inMoveOne, inMoveTwo ) );
  }

  protected void assertPreference( IRtgMove inMoveOne, Collection<IRtgMove> inMoves ) {
    for ( IRtgMove other : inMoves ) {
      assertPreference( inMoveOne, other );
    }
  }

  protected void assertIncluded( IRtgMove inMove ) {
    assertPreferredSequenceExists();
    Assert.assertTrue( inMove.getContainerId() + " should be included in the preferred sequence",
                       _preferredSequence.isIncluded( inMove ) );
  }

  // Unlike assertPreference, this does not check inclusion, so a pair involving an excluded move
  // passes whenever compare returns 0.
  protected void assertIndifference( IRtgMove inMoveOne, IRtgMove inMoveTwo ) {
    assertPreferredSequenceExists();
    String message = "expecting indifference between [" + inMoveOne.getContainerId() + ", " +
                     inMoveTwo.getContainerId() + ']';
    Assert.assertEquals( message, 0, _preferredSequence.compare( inMoveOne, inMoveTwo ) );
  }

  // Checks every pair in the cross product. A move present in both collections is compared with
  // itself.
  protected void assertIndifference( Collection<IRtgMove> inMoves, Collection<IRtgMove> inOther ) {
    for ( IRtgMove m1 : inMoves ) {
      for ( IRtgMove m2 : inOther ) {
        assertIndifference( m1, m2 );
      }
    }
  }

  // Wraps the single move so it is checked against each move in inOther.
  protected void assertIndifference( IRtgMove inMove, Collection<IRtgMove> inOther ) {
    assertIndifference( Collections.singleton( inMove ), inOther );
  }

  protected void assertPreferredSequenceExists() {
    Assert.assertNotNull( "preferred sequence has not been created", _preferredSequence );
  }

  // Does not call assertPreferredSequenceExists first, so it must only be called after
  // createPreferredSequence.
  protected void assertNotIncluded( IRtgMove inMove ) {
    String message = inMove.getContainerId() + " should not be included in the preferred sequence";
    Assert.assertFalse( message, _preferredSequence.isIncluded( inMove ) );
  }

  // EMTs 1 to 4 give A<B<C<D. Tests that bring in extra moves call this to confirm every original
  // pair is still strictly ordered.
  protected void assertOriginalPreferenceNotModified() {
    assertPreference( _moveA, Arrays.asList( _moveB, _moveC, _moveD ) );
    assertPreference( _moveB, Arrays.asList( _moveC, _moveD ) );
    assertPreference( _moveC, _moveD );
  }

  // Runs before every test, so each test starts with a fresh model and no preferred sequence. EMTs
  // 1 to 4 make COMPARATOR order A<B<C<D. V to Z get no EMT, so PREDICATE rejects them. Container
  // ids only label failure messages.
  @Before
  public void createModel() {
    _model = RtgModelFactory.newBuilderForLaneA();
    _model.createCrane().coveringEntireLane().withLastKnownPosition( _model.stack( "A1", 1, 1 ) );
    _moveA = _model.createIntrastackMove().withEmt( 1L );
    _moveB = _model.createIntrastackMove().withEmt( 2L );
    _moveC = _model.createIntrastackMove().withEmt( 3L );
    _moveD = _model.createIntrastackMove().withEmt( 4L );
    _moveV = _model.createIntrastackMove();
    _moveW = _model.createIntrastackMove();
    _moveX = _model.createIntrastackMove();
    _moveY = _model.createIntrastackMove();
    _moveZ = _model.createIntrastackMove();
    _moveA.setContainerId( "moveA" );
    _moveB.setContainerId( "moveB" );
    _moveC.setContainerId( "moveC" );
    _moveD.setContainerId( "moveD" );
    _moveV.setContainerId( "moveV" );
    _moveW.setContainerId( "moveW" );
    _moveX.setContainerId( "moveX" );
    _moveY.setContainerId( "moveY" );
    _moveZ.setContainerId( "moveZ" );
  }

  // Builds a separate model for the search tests with one crane. The first loop creates
  // inJobsPreferredSequence vessel loads with EMT now+i minutes, so three jobs get now, now+1 and
  // now+2. The second loop creates inOtherJobs loads that differ only by having no EMT. The tests
  // take builder.move(0) onward as the EMT loads.
  RtgModelBuilder createModelForSearch( int inJobsPreferredSequence, int inOtherJobs ) {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane().withLastKnownPosition( builder.stack( "A1", 1, 1 ) );
    for ( int i = 0; i < inJobsPreferredSequence; i++ ) {
      builder.createOutboundMove()
             .withMoveKind( WiMoveKindEnum.VeslLoad )
             .from( builder.coordinate( "A1", 1, 1, 1 ) )
             .to( builder.coordinate( "T1", 1, 1, 1 ) )
             .withEmt( builder.nowPlus( i, TimeUnit.MINUTES ) )
             .withReadyToExecute( true )
             .withTruckArrivedAt( builder.coordinate( "T1", 1, 1, 1 ) );
    }
    for ( int j = 0; j < inOtherJobs; j++ ) {
      builder.createOutboundMove()
             .withMoveKind( WiMoveKindEnum.VeslLoad )
             .from( builder.coordinate( "A1", 1, 1, 1 ) )
             .to( builder.coordinate( "T1", 1, 1, 1 ) )
             .withReadyToExecute( true )
             .withTruckArrivedAt( builder.coordinate( "T1", 1, 1, 1 ) )
             ;
    }
    return builder;
  }

  // Skipped when no sequence was built, as in the search tests and testFeatureFlag.
  @After
  public void checkInvariants() {
    if ( _preferredSequence != null ) {
      // Verify that the jobIndexToIncludes Index map is consistent
      int nJobs = _preferredSequence._jobIndexToIncludedIndexMap.length;
      for ( int i = 0; i < nJobs; i++ ) {
        int includedIndex = _preferredSequence._jobIndexToIncludedIndexMap[ i ];
        if ( includedIndex >= 0 ) {
          Assert.assertEquals( i, _preferredSequence._included[ includedIndex ] );
        }
      }

      // verify comparison matrix is a skew-symmetric matrix
      int[][] comparisons = _preferredSequence._comparisons;
      for ( int i = 0; i < nJobs; i++ ) {
        for ( int j = 0; j < nJobs; j++ ) {
          Assert.assertEquals( comparisons[ i ][ j ], -comparisons[ j ][ i ] );
        }
      }

      // verify each included index is associated with a non-zero element in the matrix
      for ( int i : _preferredSequence._included ) {
        Assert.assertTrue( _preferredSequence.containsNonZeroComparison( i ) );
      }
    }
  }

  // PREDICATE admits moves that have an EMT, and COMPARATOR orders them by ascending EMT: with
  // createModel's values, A(1) < B(2) < C(3) < D(4).
  static final Predicate<IRtgMove> PREDICATE = m -> m.getEstimatedMoveTime() != null;
  static final Comparator<IRtgMove> COMPARATOR = Comparator.comparing( IRtgMove::getEstimatedMoveTime );

  // Stays null until createPreferredSequence, which may run once per test. checkInvariants uses
  // null to skip its checks.
  protected PreferredSequence _preferredSequence;
  protected RtgModelBuilder _model;
  protected IRtgMove _moveA;
  protected IRtgMove _moveB;
  protected IRtgMove _moveC;
  protected IRtgMove _moveD;
  protected IRtgMove _moveV;
  protected IRtgMove _moveW;
  protected IRtgMove _moveX;
  protected IRtgMove _moveY;
  protected IRtgMove _moveZ;


  // Indexes every move first, because the sequence and checkInvariants address their arrays by
  // getIndex. Running it here also covers moves created in a test body, such as moveE. The null
  // check enforces a single call per test.
  void createPreferredSequence() {
    Assert.assertNull( "preferred sequences already created", _preferredSequence );
    IIndexableObject.assignIndex( _model.getMoves().toArray( new IIndexableObject[ 0 ] ) );

    _preferredSequence = new PreferredSequence(
        "moveTime", 0, COMPARATOR, PREDICATE, _model.getMoves() );
    // Flattening reads the precedences added so far, so every addPrecedence call must come before
    // this method.
    FlattenedPrecedence precedence = new FlattenedPrecedence( _model.getMoves(), _model.getPrecedenceModel() );
    _preferredSequence.updateWithPrecedenceConstraints( precedence );
  }

  // Chains consecutive pairs, so (A, X, C) adds A before X and X before C. The search tests'
  // expected slots show the first move of each pair running before the second. Fewer than two
  // moves add nothing.
  void addPrecedence( IRtgMove... inMoves ) {
    for ( int i = 0; i < inMoves.length - 1; i++ ) {
      _model.addPrecedence( inMoves[ i ], inMoves[ i + 1 ] );
    }
  }


}
