/*
 * Checks an RTG model for internal consistency after a solve: each validate step walks the model's
 * cranes, moves, current moves and assignments and records failures through the inherited assert
 * methods. The constructor snapshots every crane, move and assignment into an identity set, and
 * later steps use it to confirm that links between objects point at instances actually held by the
 * model. doAssertProtected runs the steps in a fixed order, starting with a null check on the
 * model's getters.
 */
package com.talbero.control.business.rtg.harness;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.yard.business.layout.IBlockGroup;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class RtgModelAssertions extends AssertionCollector {

  private static final Logger LOGGER = Logger.getLogger(RtgModelAssertions.class);

  protected final IRtgModel _model;
  /**
   * Identity-based, so an object that is equal to a model member but is a different instance still
   * fails the membership checks; it is filled once in the constructor, so objects added to the
   * model afterwards are not included.
   */
  protected final Set<Object> _validObjects;

  public RtgModelAssertions(IRtgModel inModel) {
    _validObjects = Sets.newIdentityHashSet();
    _model = inModel;
    _validObjects.addAll(_model.getCranes());
    _validObjects.addAll(_model.getMoves());
    _validObjects.addAll(_model.getRtgAssignments());
  }

  @Override
  protected void doAssertProtected() {
    assertNotNullGetters(_model, BasicRtgModel.class);
    validateCranes();
    validateMoves();
    validateBlockIndex();
    validateCurrentMoves();
    validateAssignments();
    validateUniqueContainers();
    validateTrucks();
  }

  @Override
  protected Logger getDefaultLogger() {
    return LOGGER;
  }


  /**
   * Intrastack moves must have neither truck flag set and are skipped, as are moves whose truck is
   * the NO_TRUCK sentinel. For a real truck the move must appear in its truck moves, and each
   * arrival stage fixes which of arrival time and position must be present or absent.
   */
  protected void validateTrucks() {
    for (IRtgMove move : _model.getMoves()) {
      if (move.isIntrastack()) {
        assertFalse(move.isTruckDispatched());
        assertFalse(move.isTruckReadyForTransfer());
        continue;
      }
      ITruck truck = move.getTruck();
      if (ITruck.NO_TRUCK.equals(truck)) {
        continue;
      }
      // the move should be one of the truck's moves
      assertTrue(truck.getTruckMoves().contains(move));

      if (truck.isTruckArrivalStageAtTp()) {
        assertNotNull("truck is arrived, must have arrival time", truck.getTruckTpArrivalTime());
        assertNotNull("truck is arrived, must have a position", truck.getTruckPosition());
      }

      if (truck.isTruckArrivalStageTransit()) {
        assertNull("truck in transit cannot have arrival time", truck.getTruckTpArrivalTime());
        assertNull("truck in transit cannot have position", truck.getTruckPosition());
      }

      if (truck.isTruckArrivalStageInTz()) {
        assertNotNull("truck in TZ must have arrival time", truck.getTruckTzArrivalTime());
        assertNotNull("truck is arrived, must have a position", truck.getTruckPosition());
      }

      if (truck.getTruckPosition() != null) {
        // Any position that is present, whatever the stage, must name a bin.
        assertNotNull("truck position should have a specific bin", truck.getTruckPosition().getBinGkey());
      }
    }
  }

  /**
   * Besides non-null crane fields, every assignment listed on a crane must belong to the model and
   * point back to that same crane instance, the reverse of the link checked in
   * validateAssignments.
   */
  protected void validateCranes() {
    List<IRtgCrane> cranes = _model.getCranes();
    for (IRtgCrane crane : cranes) {
      assertNotNull("null assignment ", crane.getAssignments());
      assertNotNull("null crane cheGkey", crane.getCheGkey());
      assertNotNull("null che ranges", crane.getCheRanges());
      assertNotNull("null last known position", crane.getLastKnownPosition());
      assertNotNull("null start coordinate", crane.getStartCoordinate());
      for (IRtgAssignment a : crane.getAssignments()) {
        assertTrue("invalid object", _validObjects.contains(a));
        assertSame("invalid link between crane and assignment", crane, a.getCrane());
      }
    }

  }

  protected void validateMoves() {
    for (IRtgMove move : _model.getMoves()) {
      assertNotNull("null container id", move.getContainerId());
      assertNotNull("null end coordinate", move.getEndCoordinate());
      assertNotNull("null start coordinate", move.getStartCoordinate());
      assertNotNull("null move purpose", move.getWaMovePurpose());
      assertNotNull("null ufv gkey", move.getUfvGkey());
      assertNotNull("null move kind", move.getWiMoveKind());
      // The two checks together require a carry work instruction key exactly when the move has a
      // truck, and a truck only for inbound or outbound moves.
      if (move.hasTruck()) {
        assertTrue("moves with a truck must be inbound or outbound", move.isInbound() || move.isOutbound());
        assertNotNull("null carry wi gkey", move.getCarryWiGkey());
      }
      if (move.getCarryWiGkey() != null) {
        assertTrue("expecting a truck", move.hasTruck());
      }
      assertTrue("at least one crane must be able to do move: " + move, atLeastOneCraneCanPerformMove(move));
    }
    // only one move for each ufv
    Multimap<Long, IRtgMove> ufvToMoves = Multimaps.index(_model.getMoves(), (move) -> move.getUfvGkey());
    for (Collection<IRtgMove> moves : ufvToMoves.asMap().values()) {
      if (moves.size() > 1) {
        fail("found more than one move for a specific UFV: " + moves);
      }
    }
  }

  /**
   * Current moves carry an assignment marked by sequence 0 and time slot 0 that must stay out of
   * the crane's planned assignment list, whose sequence numbers start at 1 (see
   * validateAssignmentSequence).
   */
  protected void validateCurrentMoves() {
    for (IRtgMove move : _model.getCurrentMoves()) {
      assertNotNull("null container id", move.getContainerId());
      assertNotNull("null end coordinate", move.getEndCoordinate());
      assertNotNull("null start coordinate", move.getStartCoordinate());
      assertNotNull("null move purpose", move.getWaMovePurpose());
      assertNotNull("null ufv gkey", move.getUfvGkey());
      assertNotNull("null lift wigkey", move.getLiftWiGkey());
      // A carry work instruction key is required only for inbound or outbound current moves; other
      // kinds may leave it null.
      if (move.isInbound() || move.isOutbound()) {
        assertNotNull("null carry wigkey", move.getCarryWiGkey());
      }
      IRtgAssignment assignment = move.getAssignment();
      assertNotNull("current move should have assignment", assignment);
      assertEquals("sequence number for current move should be 0", 0, assignment.getSequence());
      assertEquals("time slot for current move should be 0", 0, assignment.getTimeSlot());
      assertFalse("current assignment should not appear in getAssignments()", assignment.getCrane().getAssignments().contains(assignment));
    }
  }


  /**
   * Returns true for a model with no cranes, so a crane-less model never fails the move check;
   * otherwise stops at the first crane the move is accessible to.
   */
  protected boolean atLeastOneCraneCanPerformMove(IRtgMove inMove) {
    if (_model.getCranes().isEmpty()) return true;
    for (IRtgCrane c : _model.getCranes()) {
      if (inMove.isMoveAccessibleToCrane(c)) {
        return true;
      }
    }
    return false;
  }

  protected void validateAssignments() {
    // Every move and crane named in the illegal-assignment table must be an instance held by the
    // model.
    IllegalAssignments<IRtgMove, IRtgCrane> illegalAssignments = _model.getIllegalAssignments();
    for (Table.Cell<IRtgMove, IRtgCrane, ?> c : illegalAssignments.getTableCells()) {
      assertTrue("invalid object", _validObjects.contains(c.getRowKey()));
      assertTrue("invalid object", _validObjects.contains(c.getColumnKey()));
    }

    // Each assignment must point to a model crane whose list contains it, and each of its moves
    // must point back to the same assignment object and be allowed on that crane.
    for (IRtgAssignment assignment : _model.getRtgAssignments()) {
      IRtgCrane crane = assignment.getCrane();
      assertNotNull("null rtg crane", crane);
      assertNotNull("null sequence", assignment.getSequence());
      assertNotNull("null rtg moves", assignment.getMoves());
      assertTrue("invalid crane on assignment", _validObjects.contains(assignment.getCrane()));
      assertTrue("invalid link between crane and assignment", assignment.getCrane().getAssignments().contains(assignment));
      for (IRtgMove m : assignment.getMoves()) {
        assertTrue("invalid moves on assignment", _validObjects.contains(m));
        assertSame("invalid link between moves and assignment", assignment, m.getAssignment());
        assertTrue("illegal assignment", illegalAssignments.isAssignmentAllowed(m, crane));

      }
    }

    for (IRtgCrane crane : _model.getCranes()) {
      validateAssignmentSequence(crane.getAssignments());
      validateAssignmentPrecedence(crane.getAssignments());
    }
  }

  /**
   * The list position fixes the sequence: the first assignment must have sequence 1, the second 2,
   * and so on. Time slots must rise strictly, so slots 0, 2, 5 pass while 0, 2, 2 fail on the
   * equal pair.
   */
  protected void validateAssignmentSequence(List<IRtgAssignment> inAssignments) {
    int sequenceNumber = 1;
    for (IRtgAssignment rtgAssignment : inAssignments) {
      assertEquals("assignment out of sequence " + rtgAssignment, sequenceNumber, rtgAssignment.getSequence());
      sequenceNumber++;
    }
    final Ordering<IRtgAssignment> orderByTimeSlot = Ordering.from(Comparator.comparingInt(IRtgAssignment::getTimeSlot));
    assertTrue("moves must have ascending timeslot", orderByTimeSlot.isStrictlyOrdered(inAssignments));
  }

  /**
   * Walks the crane's assignments in order, keeping the set of moves not yet reached; for every
   * move of the current assignment it asserts the precedence model reports no relation from any
   * later move to it.
   */
  protected void validateAssignmentPrecedence(List<IRtgAssignment> inAssignments) {
    if (inAssignments.isEmpty()) return;
    final PrecedenceModel<IRtgMove> precedence = _model.getPrecedenceModel();
    final Set<IRtgMove> movesLaterInSequence = inAssignments.stream().map(IRtgAssignment::getMoves).flatMap(Collection::stream).collect(Collectors.toSet());
    for (IRtgAssignment a : inAssignments) {
      // Removing the current assignment's own moves first means moves sharing one assignment are
      // never checked against each other.
      movesLaterInSequence.removeAll(a.getMoves());
      for (IRtgMove myMove : a.getMoves()) {
        for (IRtgMove laterMove : movesLaterInSequence) {
          assertFalse("assigned moves validate precedence constraints", precedence.isAnyPrecedenceRelation(laterMove, myMove));
        }
      }
    }
  }

  protected void validateUniqueContainers() {
    // A set collapses repeated ids, so three moves with ids A, A, B give a set of two and fail the
    // size comparison.
    Set<String> ids = Sets.newHashSet(Lists.transform(_model.getMoves(), (move) -> move.getContainerId()));
    assertTrue("Every move must have a unique container id", _model.getMoves().size() == ids.size());
  }

  /**
   * Maps each move's and each crane's block index to the name of the stowage block at its
   * location. No assertion is made on the map; the check relies on HashBiMap.put throwing
   * IllegalArgumentException when a block name is already bound to a different index, while a
   * repeated index is simply overwritten.
   */
  protected void validateBlockIndex() {
    Map<Integer, String> biMap = HashBiMap.create();
    for (IRtgMove move : _model.getMoves()) {
      biMap.put(move.getBlockIndex(), move.getStowageBlockCoordinate().getBlockName());
    }
    IBlockGroup blockGroup = _model.getRtgLane();
    for (IRtgCrane crane : _model.getCranes()) {
      // A crane's block is found from its last known position within the model's RTG lane block
      // group.
      biMap.put(crane.getBlockIndex(), blockGroup.findRelatedStowageBlock(crane.getLastKnownPosition()).getBlockName());
    }
  }
}
