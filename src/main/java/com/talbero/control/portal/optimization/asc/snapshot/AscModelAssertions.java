/*
 * Checks an ASC optimization snapshot (IAscModel) for internal consistency before it is used.
 * doAssertProtected runs a fixed series of protected validators covering index sets, layout,
 * moves, worker sequences, units, workflows, move steps, operation and transfer types, categories,
 * home waypoints and ongoing moves. Each validator reads the shared _model and records failures
 * through the inherited assert and fail methods. checkForExceptions then either hands off to the
 * superclass or throws an AssertionCollectorException built from the collected failures, depending
 * on _printErrors. Several checks use reflection, either to find every IndexSet getter on
 * IAscModel or to read the allowed name constants declared on IAscOperationType and ITransferType.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class AscModelAssertions extends AssertionCollector {

  private static final Logger LOGGER = Logger.getLogger(AscModelAssertions.class);

  /**
   * Snapshot under validation; the validators here only call getters on it.
   */
  protected final IAscModel _model;
  /**
   * Defaults to true; only checkForExceptions reads it.
   */
  protected boolean _printErrors = true;

  public AscModelAssertions(IAscModel inModel) {
    _model = inModel;
  }

  /**
   * Control automatic logging of detailed results.
   *
   * @param inPrintErrors if true (default), the superclass reports the detailed assertion failures before an
   * {@link AssertionCollectorException} is thrown.  If false, the exception is thrown without logging.
   */
  public void setPrintErrors(boolean inPrintErrors) {
    _printErrors = inPrintErrors;
  }

  @Override
  protected void checkForExceptions(Logger inLogger) throws AssertionCollectorException {
    // With printing on, reporting is left entirely to the superclass.
    if (_printErrors) {
      super.checkForExceptions(inLogger);
    }
    else if (!_failuresAndUncaughtThrowables.isEmpty()) {
      throw new AssertionCollectorException("AscModelAssertions", _failuresAndUncaughtThrowables);
    }
  }

  protected void doAssertProtected() {
    // The getter check on the whole model runs first, ahead of the validators that follow.
    assertNotNullGetters(_model, IAscModel.class);
    validateIndexSets();
    validateBlockLayout();
    validateMoves();
    validateSequences();
    validateWorkers();
    validateUnits();
    validateWorkflows();
    validateMoveSteps();
    validateOperationTypes();
    validateCategories();
    validateHomeWaypoints();
    validateTransferTypes();
    validateOngoingMoves();
  }

  @Override
  protected Logger getDefaultLogger() {
    return LOGGER;
  }

  protected boolean isImminentDispatch() {
    // A model with no time buckets counts as imminent dispatch; it is protected so subclasses can
    // branch on it.
    return _model.getTimeBuckets().isEmpty();
  }

  protected void validateIndexSets() {
    // Only methods declared directly on IAscModel are scanned, and getDeclaredMethods returns them
    // in no fixed order, so failure messages may come out in a different order from run to run.
    for (Method m : IAscModel.class.getDeclaredMethods()) {
      if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
        try {
          // Every no-argument "get" method is invoked, not just the ones that return an IndexSet;
          // the instanceof test then keeps only the index sets.
          Object o = m.invoke(_model);
          if (o instanceof IndexSet) {
            LOGGER.trace("validating index set: " + m.getName());
            // The cast is unchecked, so a set holding non-indexable elements throws
            // ClassCastException while validateIndexSet iterates it; the generic catch below
            // reports that as a method failure.
            validateIndexSet((IndexSet<? extends IIndexableObject>) o, m.getName());
          }
        } catch (InvocationTargetException e) {
          // InvocationTargetException wraps whatever the getter itself threw, so its cause is
          // reported rather than the wrapper.
          fail("method fails: " + m.getName() + ": " + e.getCause().toString());
        } catch (Exception e) {
          fail("method fails: " + m.getName() + ": " + e.toString());
        }
      }
    }
  }

  /**
   * Checks that all indexed objects must have a primary and name key.
   * Index must start from {@link IndexSet#getBaseIndex()} and increase sequentially.
   */
  protected void validateIndexSet(IndexSet<? extends IIndexableObject> inSet, String inMethodName) {
    // This hook does nothing by default, so an empty set passes here unless a subclass overrides
    // it.
    validateIndexSetNotEmpty(inSet, inMethodName);
    // The expected index advances on every element whether or not the element matched. For
    // example, with base 0 and indices 0, 2, 2, only the second element fails, because the third
    // still meets the expected value 2.
    int expectedIndex = inSet.getBaseIndex();
    for (IIndexableObject o : inSet) {
      assertNotNull("null name key in " + inMethodName, o.getNameKey());
      assertNotNull("null primary key " + inMethodName, o.getGkey());
      assertEquals("indexed objects must appear in sequential order " + inMethodName, expectedIndex++, o.getIndex());
    }
  }

  /**
   * Hook for subclasses that must reject empty index sets; the default accepts them.
   */
  protected void validateIndexSetNotEmpty(IndexSet<? extends IIndexableObject> inSet, String inMethodName) {
    // override this if necessary
  }

  protected void validateBlockLayout() {
    IAscLayout layout = _model.getASCLayout();
    // Returns on the first transfer-zone block, so the fail below is reached only when no block is
    // a transfer zone, and also when the layout has no blocks at all.
    for (IAscBlock b : layout.getBlocks()) {
      if (b.isTransferZone()) {
        return;
      }
    }
    fail("block must have at least one transfer zone");
  }

  /**
   * Checks that worker and move agree on the assignments and that assigned sequence numbers are consecutive.
   * <p>
   * The algorithm tests that all moves with time horizon value of
   * {@link com.talbero.control.business.atoms.ControlAscTimeHorizonEnum#IMMINENT} come before any other moves.
   */
  protected void validateSequences() {
    // Moves are ordered by assigned worker index, then by sequence. The TreeSet treats two moves
    // with the same worker and sequence as equal, so the second add returns false and that
    // collision is reported. This comparator needs a non-null assigned worker for every move
    // added.
    Comparator<IAscMove> myComparator = new Comparator<IAscMove>() {
      @Override
      public int compare(IAscMove inMove1, IAscMove inMove2) {
        int myCompare = Integer.compare(inMove1.getAssignedWorker().getIndex(), inMove2.getAssignedWorker().getIndex());
        if (myCompare != 0) {
          return myCompare;
        }
        return Integer.compare(inMove1.getAssignedSequence(), inMove2.getAssignedSequence());
      }
    };
    Set<IAscMove> assignedMoves = new TreeSet<>(myComparator);
    // first build a set of all assigned moves based on the worker index and the move's sequence number
    for (IAscMove m : _model.getMoves()) {
      if (m.isAssigned()) {
        assertTrue(
          "snapshot reports two moves assigned to the same worker at the same sequence number",
          assignedMoves.add(m)
        );
      }
    }
    // Second pass: each worker's list must number its moves 1, 2, 3 in list order and point back
    // to that worker. Each move is removed from the set through the same comparator key.
    for (IAscWorker w : _model.getWorkers()) {
      int expectedSequence = 1;
      for (IAscMove m : w.getAssignedMoves()) {
        assertEquals(
          "move " + m.getNameKey() + " AssignedSequence() must appear in order",
          expectedSequence++,
          m.getAssignedSequence()
        );
        assertSame("worker and move do not agree on the move assignment", m.getAssignedWorker(), w);
        // If a move appears in two workers' lists, the second removal finds nothing and this
        // assertion fails.
        assertTrue("move may be assigned to more than one worker", assignedMoves.remove(m));
      }
    }
    // Whatever is left over claims to be assigned, but no worker lists it.
    assertTrue("some assigned moves are not assigned to any worker", assignedMoves.isEmpty());

    // horizons collects the distinct horizons seen so far in the worker's list. When an IMMINENT
    // move is reached, the set must contain only IMMINENT. For example, IMMINENT, IMMINENT, then
    // another horizon passes, but any other horizon followed by IMMINENT makes the set size 2 and
    // fails.
    for (IAscWorker worker : _model.getWorkers()) {
      Set<ControlAscTimeHorizonEnum> horizons = new HashSet<>();
      for (IAscMove move : worker.getAssignedMoves()) {
        ControlAscTimeHorizonEnum e = move.getTimeHorizon();
        horizons.add(e);
        if (ControlAscTimeHorizonEnum.IMMINENT.equals(e)) {
          assertTrue(
            "IMMINENT moves must come before CANDIDATE or FAR_AHEAD",
            horizons.size() == 1
          );
        }
      }
    }
  }


  /**
   * Checks each move on its own: required fields, membership of its references in the model's
   * index sets, consistency of assignment fields, and agreement between move purpose and
   * direction.
   */
  protected void validateMoves() {
    for (IAscMove m : _model.getMoves()) {
      assertNotNull("null start waypoint", m.getStartWaypoint());
      assertNotNull("null end waypoint", m.getEndWaypoint());
      assertNotNull("null time horizon", m.getTimeHorizon());
      assertNotNull("null block gkey", m.getBlockGkey());
      assertNotNull("null unit", m.getUnit());
      assertNotNull("null move purpose", m.getMovePurpose());
      IAscWaypoint startWaypoint = m.getStartWaypoint();
      // containsReference is used so that the waypoint must belong to the model's waypoint set,
      // not just resemble one.
      assertTrue("unknown start waypoint", _model.getWaypoints().containsReference(startWaypoint));
      IAscWaypoint endWaypoint = m.getEndWaypoint();
      assertTrue("unknown end waypoint", _model.getWaypoints().containsReference(endWaypoint));

      if (m.isAssigned()) {
        IAscWorker w = m.getAssignedWorker();
        assertNotNull("move is assigned but does not report an assigned worker", w);
        assertTrue("unknown worker", _model.getWorkers().containsReference(w));
        // Assigned moves use sequence numbers starting at 1, which matches the counting in
        // validateSequences.
        assertTrue("invalid sequence number", m.getAssignedSequence() > 0);
      }
      else {
        assertNull("move is not assigned, but reports an assinged worker", m.getAssignedWorker());
        // Integer.MIN_VALUE is the sequence value expected for every unassigned move.
        assertEquals(
          "invalid sequence number for unassigned move",
          Integer.MIN_VALUE,
          m.getAssignedSequence()
        );
      }

      // specifically calling this out... not an error, just a warning
      if (m.getStartWaypoint().isSameStack(m.getEndWaypoint())) {
        LOGGER.warn("move " + m.getGkey() + "  starts and ends in the same stack");
      }

      // A move between two transfer-zone waypoints is rejected, while a same-stack move above only
      // logs a warning.
      assertFalse(
        "move " + m.getGkey() + " starts and ends in a transfer zone",
        m.getStartWaypoint().isInTransferZone() && m.getEndWaypoint().isInTransferZone()
      );
      IAscUnit unit = m.getUnit();
      assertTrue("unknown move", _model.getUnits().containsReference(unit));
      // Checks the back-link: the move's unit must list this move.
      assertTrue("unit " + unit.getUfvGkey() + " must point to move ", unit.getMoves().contains(m));

      WaMovePurposeEnum movePurpose = m.getMovePurpose();
      // An unrecognized purpose is reported, and the direction check below still runs.
      if (!AscMove.isRecognizedAscMovePurpose(movePurpose)) {
        fail("invalid move purpose " + movePurpose);
      }

      // The purpose must match the move's direction. A move that is neither inbound nor outbound
      // is checked as intrastack.
      if (m.isInboundMove()) {
        assertTrue("invalid move purpose for inbound move: " + m, AscMove.isInbound(movePurpose));
      }
      else if (m.isOutboundMove()) {
        assertTrue("invalid move purpose for outbound move: " + m, AscMove.isOutbound(movePurpose));
      }
      else {
        assertTrue("invalid move purpose for intrastack move: " + m, AscMove.isIntrastack(movePurpose));
      }

      // This uses isIntraStackMove, a test separate from the inbound/outbound classification
      // above.
      if (m.getIntrastackDeadline() != null) {
        assertTrue("intrastack deadline can only appear on intrastack moves", m.isIntraStackMove());
      }
    }
  }


  /**
   * Collects the in-progress moves once, then runs one pass per rule, so each rule reports its
   * failures as a group. The rules are: every step is timed, sequence 1 is assigned, the first
   * step starts no later than the snapshot, the worker's job step state appears in the workflow
   * (warning only), and the worker's start time matches the snapshot or the move end.
   */
  protected void validateOngoingMoves(){
    Date snapshotTime = _model.getSnapshotTime();
    List<IAscMove> ongoingMoves = new LinkedList<>();
    for (IAscMove move : _model.getMoves()) {
      if(move.isMoveInProgress()){
        ongoingMoves.add(move);
      }
    }

    for (IAscMove move : ongoingMoves) {
        for(IAscMoveStep step : move.getMoveSteps()){
          assertNotNull("all steps in ongoing move must have start time", step.getStartTime());
          assertNotNull("all steps in ongoing move must have end time", step.getEndTime());
        }
    }

    for (IAscMove move : ongoingMoves) {
      // An in-progress move must be first in its worker's queue, which matches the busy-worker
      // check in validateWorkers.
      assertEquals("move in progress must have assigned sequence number of 1", 1, move.getAssignedSequence());
    }

    for (IAscMove move : ongoingMoves) {
      // Relies on every ongoing move having at least one step.
      IAscMoveStep firstStep = move.getMoveSteps().get(0);
      Date startTime = firstStep.getStartTime();
      assertTrue("start time for first move step of an ongoing move must come before snapshot time " + move, startTime.compareTo(snapshotTime) <= 0);
    }

    // A job step state missing from the move's workflow is only logged, so it never fails
    // validation.
    for (IAscMove move : ongoingMoves) {
      IAscWorker worker = move.getAssignedWorker();
      CheJobStepStateEnum workerJobStepState = worker.getJobStepState();
      IMoveWorkflow workflow = move.getMoveWorkflow();
      Set<CheJobStepStateEnum> possibleCheJobStates = new HashSet<>();
      for (IAscOperationType type : workflow) {
        possibleCheJobStates.add(workflow.getJobStepStateEnum(type));
      }
      if(!possibleCheJobStates.contains(workerJobStepState)){
        LOGGER.warn("Worker must have a job step state that can be found somewhere in the ongoing move. Current job step state " + workerJobStepState);
      }
    }

    for (IAscMove move : ongoingMoves) {
      IAscWorker worker = move.getAssignedWorker();
      Date workerStartTime = worker.getStartTime();
      Date moveEndTime = move.getEndTime();
      // Example: with the snapshot at t=100, a move ending at t=90 requires the worker start to be
      // 100, and a move ending at t=130 requires it to be 130. The worker becomes free at
      // whichever comes later.
      if(moveEndTime.compareTo(snapshotTime) <= 0){
        assertEquals("worker " + worker.getGkey() + " start time should match the snapshot time", snapshotTime, workerStartTime);
      }else{
        assertEquals("worker " + worker.getGkey() + " start time should match the end of the last move step from the ongoing job", moveEndTime, workerStartTime);
      }
    }
  }


  /**
   * foundMoves gathers the moves listed across all units, so it can both catch a move listed by
   * two units and confirm that every model move is covered.
   */
  protected void validateUnits() {
    Set<IAscMove> foundMoves = new HashSet<>();
    for (IAscUnit unit : _model.getUnits()) {
      assertNotNull("null ufvGkey", unit.getUfvGkey());
      assertNotNull("null move list", unit.getMoves());
      assertNotNull("null last known waypoint", unit.getLastKnownWaypoint());
      assertTrue("unit points to invalid waypoint", _model.getWaypoints().containsReference(unit.getLastKnownWaypoint()));

      for (IAscMove m : unit.getMoves()) {
        assertTrue(
          "unit " + unit.getUfvGkey() + " points to invalid move " + m.getGkey(),
          _model.getMoves().containsReference(m)
        );
      }

      // A second add of the same move returns false, which means another unit already listed it.
      for (IAscMove m : unit.getMoves()) {
        assertTrue(
          "move " + m.getGkey() + " may be associated with more than one unit ",
          foundMoves.add(m)
        );
      }

      // Consecutive moves of one unit must chain: if A ends at coordinate X, the next move B must
      // start at X. isSameCoordinate compares positions, not object identity.
      if (unit.getMoves().size() > 1) {
        Iterator<IAscMove> it = unit.getMoves().iterator();
        IAscMove prev = it.next();
        while (it.hasNext()) {
          IAscMove next = it.next();
          assertTrue(
            "end point of previous move must match start point of next move for unit: " + unit.getNameKey() + " prev="
            + prev.getEndWaypoint() + ",next=" + next.getStartWaypoint(),
            prev.getEndWaypoint().isSameCoordinate(next.getStartWaypoint())
          );
          prev = next;
        }
      }
    }

    // The moves were already checked to be known model moves, and duplicates were caught above. So
    // equal sizes mean every model move belongs to some unit, while a smaller set means some move
    // has no unit.
    assertTrue(
      "some moves may not be assigned to units",
      foundMoves.size() == _model.getMoves().size()
    );
  }


  /**
   * Checks each worker's required fields, waypoints, ranges, busy/idle consistency and assigned
   * moves.
   */
  protected void validateWorkers() {
    for (IAscWorker w : _model.getWorkers()) {
      assertNotNull("null start waypoint for worker " + w, w.getStartWaypoint());
      assertNotNull("null start time for worker " + w, w.getStartTime());
      assertNotNull("null last known waypoint for worker " + w, w.getLastKnownWaypoint());
      assertNotNull("null kinematic constants", w.getKinematicConstants());
      assertNotNull("null ranges", w.getRanges());
      assertNotNull("null assigned moves", w.getAssignedMoves());
      assertNotNull("null job step state", w.getJobStepState());
      IAscWaypoint startWaypoint = w.getStartWaypoint();
      assertTrue(
        "unknown waypoint " + startWaypoint.getGkey(),
        _model.getWaypoints().containsReference(startWaypoint)
      );

      // this shouldn't stop the solver.  Just print a warning.
      if (!w.isAccessible(startWaypoint)) {
        LOGGER.warn("worker cannot access starting waypoint: " + w + ", waypoint: " + startWaypoint);
      }

      IAscWaypoint lastKnownWaypoint = w.getLastKnownWaypoint();
      assertTrue(
        "last known waypoint is not included in index set " + lastKnownWaypoint,
        _model.getWaypoints().containsReference(lastKnownWaypoint)
      );

      w.getHomeWaypoint();

      // A worker needs at least one range, and each range must lie inside at least one layout
      // block; the inner loop stops at the first block that contains it.
      assertFalse(w.getRanges().isEmpty());
      for (IAscBlockRange r : w.getRanges()) {
        boolean isContainedInLayout = false;
        for (IAscBlock b : _model.getASCLayout().getBlocks()) {
          if (b.contains(r)) {
            isContainedInLayout = true;
            break;
          }
        }
        assertTrue(
          "found a che range that does not fit in the layout: " + r,
          isContainedInLayout
        );
      }

      // A busy worker must hold an in-progress current move that is assigned back to it and sits
      // first in its assigned list. An idle worker must have no current move and the IDLE state.
      if (w.isBusy()) {
        IAscMove currentMove = w.getCurrentMove();
        assertNotNull("if worker is busy, current move cannot be null", currentMove);
        assertFalse(
          "if worker is busy, job step state cannot be IDLE", CheJobStepStateEnum.IDLE.equals(w.getJobStepState()));
        assertTrue(
          "worker reports current move, but that move is not in progress " + currentMove.getGkey(),
          currentMove.isMoveInProgress()
        );
        assertSame("currentMove.getWorker() does not agree with the assigned worker", w, currentMove.getAssignedWorker());
        assertFalse(
          "worker is busy but does not have any assigned moves",
          w.getAssignedMoves().isEmpty()
        );
        assertSame(
          "the current move must be the first move in the assigned moves list",
          currentMove,
          w.getAssignedMoves().get(0)
        );
      }
      else {
        assertNull("worker is not busy, but it has a current move", w.getCurrentMove());
        assertEquals(
          "worker is not busy, must have IDLE job step state",
          CheJobStepStateEnum.IDLE,
          w.getJobStepState()
        );
      }
      // Every queued move must belong to the model's move set.
      for(IAscMove m : w.getAssignedMoves()){
        assertTrue("unknown move " + m.getGkey(), _model.getMoves().containsReference(m));
      }
    }
  }


  /**
   * Confirms that every move has a known workflow and that every workflow consists of known, non-repeated operations,
   * each mapped to a job step state.  Does not check specific for particular combinations of move source,
   * move destination and container size.
   */
  protected void validateWorkflows() {
    assertFalse("workflows cannot be empty", _model.getMoveWorkflows().isEmpty());
    for (IAscMove m : _model.getMoves()) {
      // Each move needs a workflow taken from the model's own workflow set.
      IMoveWorkflow moveWorkflow = m.getMoveWorkflow();
      assertNotNull("null workflow not allowed", moveWorkflow);
      assertTrue(
        "unrecognized move workflow",
        _model.getMoveWorkflows().containsReference(moveWorkflow)
      );
    }

    for (IMoveWorkflow workflow : _model.getMoveWorkflows()) {
      // Iterating a workflow yields its operation types, and each must be a known operation type.
      for (IAscOperationType operation : workflow) {
        assertTrue(
          "workflow contains unknown move operation",
          _model.getOperationTypes().containsReference(operation)
        );
      }
      assertFalse("workflow has no operations", workflow.getOperations().isEmpty());

      // workflow must have no repeated instances of the operation type.
      Set<IAscOperationType> mySet = new HashSet<>(workflow.getOperations());
      // The HashSet removes duplicates by equals, so the sizes differ exactly when an operation
      // repeats.
      assertEquals(
        "workflow has repeated move operations",
        workflow.getOperations().size(),
        mySet.size()
      );

      for(IAscOperationType operationType : workflow){
        assertNotNull("workflow must map operation type to cheJobStepState", workflow.getJobStepStateEnum(operationType));
      }

    }

    // every workflow must include the laden move operation
    IAscOperationType ladenOperation = _model.getOperationTypes().getByKey("Laden");
    for (IMoveWorkflow workflow : _model.getMoveWorkflows()) {
      assertTrue("all workflows should contain the laden move operation", workflow.getOperations().indexOf(ladenOperation)>=0);
    }

  }

  /**
   * Fields declared on an interface are implicitly public static final, so get(null) reads each
   * constant value. Those values form the set of allowed operation name keys, and every operation
   * type in the model must use one of them.
   */
  protected void validateOperationTypes() {
    assertFalse("operation types cannot be empty", _model.getOperationTypes().isEmpty());

    Set<String> allowedStrings = new HashSet<>();
    try {
      for (Field f : IAscOperationType.class.getDeclaredFields()) {
        allowedStrings.add((String) f.get(null));
      }
    } catch (IllegalAccessException e) {
      fail("cannot validate move operation types: " + e.toString());
    }
    for (IAscOperationType operation : _model.getOperationTypes()) {
      assertTrue(allowedStrings.contains(operation.getNameKey()));
    }
  }

  /**
   * Checks that move steps and workflow operations correspond both ways, then checks step timing
   * within each move.
   */
  protected void validateMoveSteps() {
    if (!_model.getMoves().isEmpty()) {
      assertFalse("move steps cannot be empty", _model.getMoveSteps().isEmpty());
    }

    for (IAscMoveStep step : _model.getMoveSteps()) {
      IAscMove move = step.getMove();
      assertTrue(
        "move step references unknown move",
        _model.getMoves().containsReference(move)
      );
      IAscOperationType operationType = step.getOperationType();
      assertTrue(
        "move step references unknown operation type",
        _model.getOperationTypes().containsReference(operationType)
      );
      List<IAscOperationType> operations = move.getMoveWorkflow().getOperations();
      // The step's stored index must equal the position of its operation in the move's workflow,
      // and the move's step list must hold this same step at that position.
      int index = operations.indexOf(operationType);
      assertEquals(
        "move step reports incorrect operation index",
        index,
        step.getIndexInWorkflow()
      );
      IAscMoveStep otherStep = move.getMoveSteps().get(index);
      assertSame(
        "link between move and move step is broken",
        otherStep,
        step
      );
    }

    for (IAscMove move : _model.getMoves()) {
      List<IAscOperationType> operations = move.getMoveWorkflow().getOperations();
      List<IAscMoveStep> moveSteps = move.getMoveSteps();
      boolean atLeastOneStepHasTimes = false;
      // n comes from the workflow, so a move's steps must line up with its operations one for one,
      // in the same order.
      int n = operations.size();
      for (int i = 0; i < n; i++) {
        IAscMoveStep myStep = moveSteps.get(i);
        assertSame(
          "move steps must appear in the same sequence as workflow operations",
          operations.get(i),
          myStep.getOperationType()
        );
        // Timing is all or nothing: if any step of a move has a start or end time, every step must
        // have both.
        atLeastOneStepHasTimes |= myStep.getStartTime() != null;
        atLeastOneStepHasTimes |= myStep.getEndTime() != null;
      }

      if (atLeastOneStepHasTimes) {
        // prevTime starts at the first step's start, so the first comparison always holds. After
        // that, each step must start no earlier than the previous step ended. For example, steps
        // [0,5], [5,9], [8,12] fail on the third step, because 8 < 9.
        Date prevTime = moveSteps.get(0).getStartTime();
        for (IAscMoveStep step : moveSteps) {
          assertNotNull("all move steps in this move should have a start time " + move, step.getStartTime());
          assertNotNull("all move steps in this move should have an end time " + move, step.getEndTime());

          assertTrue(
            "move step times out of order " + step + ", " + move,
            prevTime.compareTo(step.getStartTime()) <= 0
          );

          assertTrue(
            "start time after end time " + step + ", " + move,
            step.getStartTime().compareTo(step.getEndTime()) <= 0
          );

          prevTime = step.getEndTime();
        }
      }
    }

  }

  /**
   * Every move that is not in progress needs a known transfer type other than "AsyncPutSoft". The
   * extra rules apply only to IMMINENT moves.
   */
  protected void validateTransferTypes() {
    assertFalse("transfer types cannot be empty", _model.getTransferTypes().isEmpty());
    for (IAscMove m : _model.getMoves()) {
      if(m.isMoveInProgress()){
        // Ongoing moves are left out of every per-move transfer check in this loop.
        continue; // ongoing moves are skipped
      }
      ITransferType transferType = m.getTransferType();
      assertNotNull("every move must have a transfer type", transferType);
      assertTrue(
        "unrecognized transfer type",
        _model.getTransferTypes().containsReference(transferType)
      );

      assertFalse(
        "ASYNC_PUT_SOFT not allowed",
        "AsyncPutSoft".equals(transferType.getNameKey())
      );

      if(m.getTimeHorizon().equals(ControlAscTimeHorizonEnum.IMMINENT)){
        if(!m.getTransferType().getEnum().equals(ControlHorizTransferTypeEnum.NO_TRANSFER)){
        }
      }

      // For IMMINENT moves: intrastack moves must use NO_TRANSFER. Inbound or outbound moves not
      // served from a transfer zone need a real transfer type and a transport interchange time.
      // Transfer-zone moves must use NO_TRANSFER.
      if (ControlAscTimeHorizonEnum.IMMINENT.equals(m.getTimeHorizon())) {
        if (!m.isInboundMove() && !m.isOutboundMove()) {
          assertEquals(
            "intrastack moves must have NO_TRANSFER transfer type",
            ControlHorizTransferTypeEnum.NO_TRANSFER,
            m.getTransferType().getEnum()
          );
        }
        else {
          if (!m.isTransferZoneMove()) {
            assertFalse(
              "inbound/outbound moves must have a transfer type other than NO_TRANSFER: " + m,
              ControlHorizTransferTypeEnum.NO_TRANSFER.equals(m.getTransferType().getEnum())
            );
            assertNotNull(
              "inbound/outbound moves must specify a transport interchange time",
              m.getTransportInterchangeTime()
            );
          }
          else {
            assertTrue(
              "moves inbound/outbound from a transfer zone with no AGV move must have the transfer type NO_TRANSFER: " + m,
              ControlHorizTransferTypeEnum.NO_TRANSFER.equals(m.getTransferType().getEnum())
            );
          }
        }
      }
    }

    // Uses the same reflection pattern as validateOperationTypes. This time the allowed name keys
    // are the constants declared on ITransferType.
    Set<String> allowedStrings = new HashSet<>();
    try {
      for (Field f : ITransferType.class.getDeclaredFields()) {
        allowedStrings.add((String) f.get(null));
      }
    } catch (IllegalAccessException e) {
      fail("cannot validate transfer types: " + e.toString());
    }

    // This pass covers every transfer type in the model, including types that only in-progress
    // moves use.
    for (ITransferType t : _model.getTransferTypes()) {
      assertNotNull(t.getEnum());
      assertTrue(allowedStrings.contains(t.getNameKey()));
    }
  }


  protected void validateCategories() {
    IndexSet<IAscMoveCategory> categories = _model.getMoveCategories();
    // The category set must not be empty, and every move must point to a category from that set.
    assertFalse("move categories cannot be empty", categories.isEmpty());

    for (IAscMove move : _model.getMoves()) {
      IAscMoveCategory category = move.getMoveCategory();
      assertNotNull("every move must have a move category", category);
      assertTrue("unrecognized move category", categories.containsReference(category));
    }
  }

  protected void validateHomeWaypoints() {
    for (IAscWorker w : _model.getWorkers()) {
      IAscWaypoint homeWaypoint = w.getHomeWaypoint();
      assertNotNull("home waypoint cannot be null", homeWaypoint);
      // The explicit null test keeps the lookups below from dereferencing a missing home waypoint.
      if (homeWaypoint != null) {
        assertTrue(
          "unknown waypoint " + homeWaypoint.getGkey(),
          _model.getWaypoints().containsReference(homeWaypoint)
        );
        // Unlike a start waypoint, which only triggers a warning, an inaccessible home waypoint
        // counts as a failure.
        assertTrue("worker cannot access home waypoint " + homeWaypoint, w.isAccessible(homeWaypoint));
      }
    }

  }


}
