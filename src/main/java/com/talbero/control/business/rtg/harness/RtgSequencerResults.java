/*
 * Wraps the outcome of an RTG solve for tests: construction immediately validates a successful
 * result, and the instance then offers fluent count assertions and lookups into the solved model
 * and the data provider's candidate moves. Model access goes through delegate, which refuses to
 * return results unless the solve succeeded, while candidate data is read from the solver's data
 * provider context. Each assert method returns this so checks can be chained.
 */
package com.talbero.control.business.rtg.harness;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.rtg.IRtgSequencerDataProvider;
import com.talbero.control.business.rtg.IRtgSolveCompletionEvent;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Assert;

/**
 *
 * 1. provides RtgModel for analysis and manipulation
 * 2. provides assertions that static RTG-related counts match expectations
 * 3. provides direct access to RTG moves based on move container
 *
 */
public class RtgSequencerResults implements IRtgSolveCompletionEvent {

  final ISolveStatusEvent _event;
  final IProblemSolver _problemSolver;
  final IRtgSolveCompletionEvent _delegate;

  public RtgSequencerResults(ISolveStatusEvent inEvent, IProblemSolver inProblemSolver) {
    _event = inEvent;
    _problemSolver = inProblemSolver;
    // The cast happens before any success check, so a completion event of another type fails here
    // with a ClassCastException; a null event passes the cast and is caught later by delegate.
    _delegate = (IRtgSolveCompletionEvent) inEvent.getCompletionEvent();
    // Runs only when the solve succeeded; failures surface as AssertionError from the constructor.
    doAsserts();
  }

  /**
   * Guards every model accessor: throws IllegalStateException when the solve failed and
   * NullPointerException when no completion event is present.
   */
  IRtgSolveCompletionEvent delegate() {
    Preconditions.checkState(_event.isSuccess(), "solve status must indicate success in order to access results");
    Preconditions.checkNotNull(_delegate, "dispatch completion event is not present");
    return _delegate;
  }

  public ISolveStatusEvent getSolveStatusEvent() {
    return _event;
  }

  @Override
  public IRtgModel getModel() {
    return delegate().getModel();
  }

  public RtgSequencerResults assertCraneCount(int inExpected) {
    Assert.assertEquals("unexpected number of cranes", inExpected, getModel().getCranes().size());
    return this;
  }

  public RtgSequencerResults assertMoveCount(int inExpected) {
    Assert.assertEquals("unexpected number of moves", inExpected, getModel().getMoves().size());
    return this;
  }

  public RtgSequencerResults assertMoveCount(int inExpected, WaMovePurposeEnum inMovePurpose) {
    long count = getModel().getMoves().stream()
      .map(IRtgMoveCommon::getWaMovePurpose)
      .filter(Predicate.isEqual(inMovePurpose))
      .count();
    Assert.assertEquals("unexpected number of " + inMovePurpose.getName(), inExpected, count);
    return this;
  }

  public RtgSequencerResults assertCandidateMoveCount(int inExpected, IRtgCandidateMove.State inState) {
    long count = getCandidateMoves().stream()
      .filter(move -> move.getState().equals(inState))
      .count();
    Assert.assertEquals("unexpected number of " + inState.name(), inExpected, count);
    return this;
  }

  /**
   * Checks the same expected count against both the data provider context and the solved model, so
   * the two sources must agree.
   */
  public RtgSequencerResults assertCurrentMoveCount(int inExpected){
    IRtgSequencerDataProvider dataProvider = (IRtgSequencerDataProvider) _problemSolver.getDataProvider();
    Assert.assertEquals("unexpected number of current moves (DataProvider)", inExpected, dataProvider.getContext().getCurrentMoves().size());
    Assert.assertEquals("unexpected number of current moves (RtgModel)", inExpected, getModel().getCurrentMoves().size());
    return this;
  }

  /**
   * Asserts exactly one move before indexing, so a wrong count fails with a count message rather
   * than an index error.
   */
  public IRtgMove getOnlyMove() {
    assertMoveCount(1);
    return getModel().getMoves().get(0);
  }

  /**
   * Iterables.getOnlyElement throws when the list is empty or holds more than one candidate.
   */
  public IRtgCandidateMove getOnlyCandidateMove(){
    return Iterables.getOnlyElement(getCandidateMoves());
  }

  public IRtgCrane getOnlyCrane() {
    assertCraneCount(1);
    return getModel().getCranes().get(0);
  }

  public IRtgMove move(int inIndex) {
    return getModel().getMoves().get(inIndex);
  }

  /**
   * Convenience accessor for retrieving a move that corresponds to the supplied container.
   */
  public IRtgMove getMoveForContainer(String inContainer) {
    return getModel().getMoves().stream()
      .filter(m -> m.getContainerId().equals(inContainer))
      .findFirst()
      .orElseThrow(() -> new IllegalStateException("cannot locate move for " + inContainer));
  }

  /**
   * Convenience accessor for retrieving the candidate move associated with the specified container.
   */
  public IRtgCandidateMove getCandidateMoveForContainer(String inContainer) {
    // The equals call is on the argument, so candidates with a null container id are skipped
    // rather than throwing.
    return getCandidateMoves().stream()
      .filter(m -> inContainer.equals(m.getContainerId()))
      .findFirst()
      .orElseThrow(() -> new IllegalStateException("cannot locate candidate move for " + inContainer));
  }

  /**
   * Provides unmodifiable access to candidate move list payload
   */
  public List<IRtgCandidateMove> getCandidateMoves() {
    return Collections.unmodifiableList(getDataProviderContext().getCandidateMoves());
  }

  /**
   * Provides unmodifiable access to blocked candidate moves list payload
   */
  public List<IRtgCandidateMove> getBlockedCandidateMoves() {
    List<IRtgCandidateMove> candidateMoves = getCandidateMoves();
    // Builds a new filtered snapshot of the BLOCKED candidates on each call.
    return Collections.unmodifiableList(candidateMoves.stream()
                                          .filter(m -> m.getState() == IRtgCandidateMove.State.BLOCKED)
                                          .collect(Collectors.toList()));
  }

  public PrecedenceModel<IRtgCandidateMove> getCandidateMovePrecedenceModel() {
    // Raw cast of the context resource; the element type is not checked at runtime.
    return (PrecedenceModel) getDataProviderContext().findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
  }

  public IRtgDataProviderContext getDataProviderContext() {
    IRtgSequencerDataProvider dataProvider = (IRtgSequencerDataProvider) _problemSolver.getDataProvider();
    return dataProvider.getContext();
  }

  private void doAsserts() {
    // Failed solves skip validation, since delegate would throw for them.
    if (getSolveStatusEvent().isSuccess()) {
      checkModel();
      checkMoveTotals();
      checkModelSerializability();
    }
  }

  private void checkModel() {
    try {
      new RtgModelAssertions(getModel()).doAssert();
    } catch (AssertionCollectorException inE) {
      throw new AssertionError(inE);
    }
  }

  private void checkMoveTotals() {
    // The number of ACCEPTED candidate moves must equal the number of moves in the model; for
    // example 5 accepted candidates require exactly 5 model moves.
    int includedMoves = (int) getCandidateMoves()
      .stream().filter(IRtgCandidateMove.State.ACCEPTED).count();
    assertMoveCount(includedMoves);
  }

  private void checkModelSerializability() {
    RtgTestUtils.checkForSerializability(getModel());
  }
}
