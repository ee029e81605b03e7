/*
 * Checks the structural invariants of a QC model: index sets, moves, states, flows, trolleys,
 * arrivals, ongoing moves, precedence relations, tandem moves and uniqueness of database keys.
 * doAssertProtected, the AssertionCollector hook, runs these checks in a fixed order, and each one
 * walks _model and fails through the collector's assertion methods. Several checks share rules. An
 * arrival implies a flow through TZ. Ongoing moves carry a current state and a last known time
 * that other moves lack. Every state, move or arrival a model object refers to must belong to the
 * model's own collections. assertPrecedenceRelation is not part of that sequence and is available
 * to callers that expect specific relations.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveRelations;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class asserts invariant conditions of the QC model.
 *
 */
public class QcModelAssertions extends AssertionCollector {

  private static final Logger LOGGER = Logger.getLogger(QcModelAssertions.class);
  protected final IQcModel _model;

  public QcModelAssertions(final IQcModel inModel) {
    _model = inModel;
  }

  @Override
  protected void doAssertProtected() {
    LOGGER.debug("performing model assertions: " + _model);
    validateIndexSets();
    validateMoves();
    validateStates();
    validateFlows();
    validateTrolleys(_model.getTrolleys());
    validateArrivals();
    validateOngoingMoves();
    validateRelations();
    validateTandemMoves();
    validateUniqueDbEntities();
  }

  /**
   * Validates that the index-set sequences are sequential, so that indexes in a set do not coincide with
   * another index in the set.  Also, every index in the set must have non-null name keys, and non-null primary keys.
   */
  protected void validateIndexSets() {
    // Calls every no-argument getter declared on IQcModel by reflection and checks the result if
    // it is an IndexSet, so a new index-set getter is covered without changing this method. An
    // exception thrown by the getter arrives wrapped in InvocationTargetException, which is why
    // its cause is reported.
    for (Method m : IQcModel.class.getDeclaredMethods()) {
      if (m.getName().startsWith("get") && m.getParameterTypes().length == 0) {
        try {
          final Object o = m.invoke(_model);
          if (o instanceof IndexSet) {
            LOGGER.trace("validating index set: " + m.getName());
            validateIndexSet((IndexSet<? extends IIndexableObject>)o, m.getName());
          }
        } catch (InvocationTargetException e) {
          fail("method fails: " + m.getName() + ": " + e.getCause().toString());
        } catch (Exception e) {
          fail("method fails: " + m.getName() + ": " + e.toString());
        }
      }
    }
  }

  /**
   * Validates an individual index set
   */
  protected void validateIndexSet(final IndexSet<? extends IIndexableObject> inSet, final String inMethodName) {
    // Indexes must rise by one from the set's base index, and zero-based indexes must rise from 0.
    // With a base index of 1, three objects must carry 1, 2, 3 and 0, 1, 2.
    int expectedIndex = inSet.getBaseIndex();
    int zeroBasedIndex = 0;
    for (IIndexableObject o : inSet) {
      assertNotNull("null name key in " + inMethodName, o.getNameKey());
      assertNotNull("null primary key " + inMethodName, o.getGkey());
      assertEquals("indexed objects must appear in sequential order " + inMethodName, expectedIndex++, o.getIndex());
      assertEquals("zero based index must appear in sequential order", zeroBasedIndex++, o.getZeroBasedIndex());
    }
  }

  protected void validateMoves() {
    for (IQcMove m : _model.getMoves()) {
      assertNotNull("move must have move flow", m.getMoveFlow());
      assertTrue("move flow is invalid reference", _model.getMoveFlows().containsReference(m.getMoveFlow()));
      final ITransportArrival a = m.getTransportArrival();
      // A load through TZ must already know its arrival. In the other direction, any move with an
      // arrival must pass through TZ, and that arrival must be one of the model's arrivals.
      if (m.getMoveFlow().contains(QcMoveState.TZ) && m.getMoveFlow().isLoad()) {
        assertNotNull("for loads involving the tz, the transport arrival should be known", a);
      }
      if (a != null) {
        assertTrue(m.getMoveFlow().contains(QcMoveState.TZ));
        assertTrue("invalid arrival reference", _model.getTransportArrivals().containsReference(a));
      }
      // On a single-trolley crane, moves that are not yet ongoing cannot use PLATFORM or PORTAL;
      // ongoing moves are exempt from this check.
      if (_model.isSingleTrolleyCrane() && !m.isOngoingMove()) {
        assertFalse("singleTrolleyCrane cannot support PLATFORM", m.getMoveFlow().contains(QcMoveState.PLATFORM));
        assertFalse("singleTrolleyCrane cannot support PORTAL", m.getMoveFlow().contains(QcMoveState.PORTAL));
      }
    }
  }

  protected void validateOngoingMoves() {
    for (IQcMove m : _model.getMoves()) {
      if (m.isOngoingMove()) {
        assertNotNull("ongoing move must have current move state", m.getCurrentMoveState());
        assertTrue("current move state must be present in the move flow",
          m.getMoveFlow().getStates().contains(m.getCurrentMoveState()));
        assertTrue("current move state is invalid reference",
          _model.getMoveStates().containsReference(m.getCurrentMoveState()));
        assertNotNull("ongoing move must have last known move time", m.getLastKnownMoveTime());
        assertFalse("last known move time cannot be after snapshot time",
          m.getLastKnownMoveTime().after(_model.getReferenceTime()));
        // An ongoing discharge may not sit in TZ. An ongoing move in TZ needs an arrival that has
        // not departed, and for a load that arrival must be no later than the last known move
        // time.
        assertFalse("an ongoing discharge cannot list TZ as current state",
          m.isDischarge() && m.getCurrentMoveState() == QcMoveState.TZ);
        final ITransportArrival arrival = m.getTransportArrival();
        if (m.getCurrentMoveState() == QcMoveState.TZ) {
          assertNotNull("ongoing move in the transfer zone must have an arrival " + m, arrival);
          assertFalse("unexpected arrival state",
            ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE.equals(arrival.getArrivalState()));
          if (m.isLoad()) {
            //an ongoing load in the tz must have an arrival time that is at or before the ongoing move time
            assertFalse("arrival time must preceed last known move time for Load " + m,
              arrival.getArrivalTime().after(m.getLastKnownMoveTime()));
          }
        }
        if (arrival != null) {
          final List<QcMoveState> states = m.getMoveFlow().getStates();
          // The current state was already checked to be in the flow. If TZ comes at or before the
          // current state, the transport should have arrived. For example, TZ at position 1 and
          // the current state at position 2 give true, so the arrival cannot be
          // HAS_NOT_ARRIVED_YET and the last known move time must not precede the arrival time.
          final boolean arrivalShouldBeInPast = states.indexOf(QcMoveState.TZ) <=
                                                states.indexOf(m.getCurrentMoveState());
          if (arrivalShouldBeInPast) {
            assertFalse("invalid arrival state for ongoing move " + m,
              arrival.getArrivalState() == ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET);
            assertTrue("last known move time should not be before arrival time",
              !m.getLastKnownMoveTime().before(arrival.getArrivalTime()));
          }
        }
      } else {
        // Moves that are not ongoing must carry neither a current state nor a last known move
        // time.
        assertNull("cannot have a current move state", m.getCurrentMoveState());
        assertNull("cannot have a last known move time", m.getLastKnownMoveTime());
      }
    }
  }

  protected void validateTandemMoves() {
    for (IQcMove m : _model.getMoves()) {
      if (!m.isTandem()) {
        continue;
      }
      // A tandem move needs a reference id and may use only one of the MAIN and PORTAL trolleys.
      assertNotNull("A move marked as tandem must have a valid tandem reference Id", m.getTandemRefId());
      assertFalse("A tandem move cannot have both trolleys", m.getMoveFlow().contains(QcMoveState.MAIN)
                                                             && m.getMoveFlow().contains(QcMoveState.PORTAL));
    }
  }

  protected void validateStates() {
    int zeroBasedIndex = 0;
    // Trolley states must hold zero-based indexes 0, 1, ... in listing order, so a non-trolley
    // state listed before a trolley breaks the sequence. The model must hold exactly four move
    // states.
    for (QcMoveState s : Iterables.filter(_model.getMoveStates(), QcMoveState.predIsTrolley())) {
      assertEquals("trolleys must appear first in move states", zeroBasedIndex++, s.getZeroBasedIndex());
    }
    assertEquals("unexpected number of move states", 4, _model.getMoveStates().size());
  }

  protected void validateFlows() {
    for (QcMoveFlow f : _model.getMoveFlows()) {
      final List<QcMoveState> states = f.getStates();
      assertNotNull("states cannot be null", states);
      // Emptiness is checked before EnumSet.copyOf, which throws on an empty collection. Comparing
      // the set size with the list size then catches a repeated state: [MAIN, TZ, MAIN] gives 2
      // against 3.
      assertFalse("states cannot be empty", states.isEmpty());
      // first() and last() must return the same instances as the ends of the state list.
      assertSame("unexpected first element", states.get(0), f.first());
      assertSame("unexpected last element", states.get(states.size() - 1), f.last());
      for (QcMoveState s : states) {
        assertTrue("invalid reference: " + s, _model.getMoveStates().containsReference(s));
      }
      final EnumSet<QcMoveState> set = EnumSet.copyOf(states);
      assertEquals("flows cannot repeat states", set.size(), states.size());
      validateTrolleys(f.trolleys());
      final int trolleyCount = Iterables.size(Iterables.filter(states, QcMoveState.predIsTrolley()));
      assertTrue("every flow must contain at least one trolley", trolleyCount >= 1);
    }
  }

  /**
   * Used both for the model's trolley list and for each flow's trolleys: every entry must be a
   * trolley state held by the model.
   */
  protected void validateTrolleys(final Iterable<QcMoveState> inTrolleys) {
    for (QcMoveState t : inTrolleys) {
      assertTrue("expected trolley state", t.isTrolley());
      assertTrue("invalid reference for trolley", _model.getMoveStates().containsReference(t));
    }
  }

  protected void validateArrivals() {
    for (ITransportArrival a : _model.getTransportArrivals()) {
      assertNotNull("arrival must have non-null arrival state", a.getArrivalState());
      assertNotNull("arrival must have non-null arrival time", a.getArrivalTime());
      if (a.getArrivalState() == ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) {
        // An AGV already in the transfer zone must have arrived at or before the model's reference
        // time, so its relative time must be 0 or less.
        assertTrue("if agv is in transfer zone, then arrival time must be in past",
          _model.toRelativeTime(a.getArrivalTime()) <= 0);
      } else if (a.getArrivalState() == ITransportArrival.ArrivalState.DEPARTED_TRANSFER_ZONE) {
        // For a departed arrival, every move that points at it must still be ongoing; all moves
        // are scanned for each departed arrival.
        for (IQcMove move : _model.getMoves()) {
          if (a.equals(move.getTransportArrival())) {
            assertTrue("move must be ongoing", move.isOngoingMove());
          }
        }
      }
    }
  }

  protected void validateRelations() {
    final IQcMoveRelations relations = _model.getMoveRelations();
    assertNotNull("relations cannot be null", relations);
    for (QcMoveRelation r : Iterables.concat(
      relations.getDirectPrecedenceRelations(), relations.getPrecedenceRelations())
    ) {
      // Direct and general precedence relations are checked alike: each must pass its own state
      // check, and both of its moves must belong to the model.
      r.checkValidState();
      assertTrue("unrecognized move: " + r.getMove1(), _model.getMoves().containsReference(r.getMove1()));
      assertTrue("unrecognized move: " + r.getMove2(), _model.getMoves().containsReference(r.getMove2()));
    }
  }

  /**
   * Precondition1: Relations are already loaded onto model.  Precondition2: Model is not null; inAssertionMessage is not null
   *
   * @param inMove                The move occurring on the crane
   * @param inPredecessorMove     The presumed predecessor move
   * @param inAssertionMessage    The already build, diagnostic message to display on failure
   */
  protected void assertPrecedenceRelation(final IQcMove inMove, final IQcMove inPredecessorMove, final String inAssertionMessage) {
    // Searches only the general precedence relations, not the direct ones. move1 is the
    // predecessor and move2 the successor, and a single match is enough.
    boolean relationFound = false;
    for (QcMoveRelation relation : _model.getMoveRelations().getPrecedenceRelations()) {
      if (inPredecessorMove.equals(relation.getMove1()) && inMove.equals(relation.getMove2())) {
        relationFound = true;
      }
    }
    assertTrue(inAssertionMessage, relationFound);
  }

  protected void validateUniqueDbEntities() {
    // Each WI, WA, and Move should be unique--i.e., only one should refer to the same WI/WA/move in the database
    Set<Long> wiGkeys = new HashSet<>(_model.getMoves().size());
    Set<Long> waGkeys = new HashSet<>(_model.getMoves().size());
    Set<Long> moveGkeys = new HashSet<>(_model.getMoves().size());
    for (IQcMove m : _model.getMoves()) {
      final Long wiGkey = m.getWiGkey();
      // Set.add returns false on a repeat, which fails the assertion. Null keys are skipped, and
      // tandem main-trolley moves are exempt from the wi and wa checks, so they may share those
      // keys with another move. Qc move keys must be unique for every move.
      if (wiGkey != null && !m.isTandemMainTrolleyMove()) {
        assertTrue("two moves refer to the same wi gkey: " + wiGkey, wiGkeys.add(wiGkey));
      }

      final Long waGkey = m.getWaGkey();
      if (waGkey != null && !m.isTandemMainTrolleyMove()) {
        assertTrue("two moves refer to the same wa gkey: " + waGkey, waGkeys.add(waGkey));
      }

      final Long qcMoveGkey = m.getQcMoveGkey();
      if (qcMoveGkey != null) {
        assertTrue("two moves refer to the same qc move: " + qcMoveGkey, moveGkeys.add(qcMoveGkey));
      }
    }

    // Each arrival should correspond to one unique Wa as well
    Set<Long> arrivalGkeys = new HashSet<>(_model.getTransportArrivals().size());
    // Arrival wa keys are collected in their own set, so an arrival may share a wa key with a move
    // but not with another arrival.
    for (ITransportArrival arr : _model.getTransportArrivals()) {
      final Long waGkey = arr.getArrivalWaGkey();
      if (waGkey != null) {
        assertTrue("two arrivals reference the same work assignment: " + waGkey, arrivalGkeys.add(waGkey));
      }
    }
  }
}
