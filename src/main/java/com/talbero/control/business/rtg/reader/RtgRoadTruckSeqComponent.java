package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.road.business.model.TruckTransaction;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * Adds precedence relations capturing sequence constraints between gate moves that use the same truck.
 *
 */
public class RtgRoadTruckSeqComponent extends AbstractRtgDataProviderComponent {

  @Override
  protected void doRun() {
    // Relations are added to the shared precedence model taken from the run context.
    PrecedenceModel precedence = (PrecedenceModel) findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);

    // Moves are related only within one truck's group; moves of different trucks get no relation
    // here.
    Multimap<String, IRtgCandidateMove> groups = groupByTruckName();
    for (Collection<IRtgCandidateMove> group : groups.asMap().values()) {
      List<IRtgCandidateMove> inboundMoves = Lists.newArrayList(Iterables.filter(group, move -> move.isInbound()));
      List<IRtgCandidateMove> outboundMoves = Lists.newArrayList(Iterables.filter(group, move -> move.isOutbound()));

      for (IRtgCandidateMove inbound : inboundMoves) {
        // An inbound move precedes every outbound move that uses the same truck
        for (IRtgCandidateMove outbound : outboundMoves) {
          // This relation does not depend on sequence numbers: every inbound move of a truck
          // precedes every outbound move of that truck.
          precedence.addPrecedenceRelation(inbound, outbound, "INBOUND_BEFORE_OUTBOUND");
        }

        // An inbound move precedes every inbound move that has a sequence number greater than that of the first
        for (IRtgCandidateMove inbound2 : inboundMoves) {
          // The strict comparison means each pair gets at most one direction, and pairs with equal
          // sequence numbers get none.
          if (hasSequenceConstraint(inbound, inbound2)) {
            precedence.addPrecedenceRelation(inbound, inbound2, "TRUCK_SEQ");
          }
        }
      }

      // An outbound move precedes every outbound move that has a sequence number greater than that of the first
      for (IRtgCandidateMove outbound : outboundMoves) {
        for (IRtgCandidateMove outbound2 : outboundMoves) {
          if (hasSequenceConstraint(outbound, outbound2)) {
            precedence.addPrecedenceRelation(outbound, outbound2, "TRUCK_SEQ");
          }
        }
      }
    }
  }

  protected Predicate<IRtgCandidateMove> filter() {
    return IRtgMoveCommon::isGateMove;
  }

  protected Multimap<String, IRtgCandidateMove> groupByTruckName() {
    // Multimaps.index rejects null keys, so every gate move needs a truck with a non-null name.
    return Multimaps.index(getCandidateMoves(filter()), move -> move.getTruck().getTruckName());
  }

  protected boolean hasSequenceConstraint(IRtgCandidateMove inMoveA, IRtgCandidateMove inMoveB) {
    // A move is never related to itself.
    if (inMoveA == inMoveB) {
      return false;
    }
    TruckTransaction tranA = (TruckTransaction) inMoveA.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null);
    TruckTransaction tranB = (TruckTransaction) inMoveB.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null);

    if (tranA != null && tranB != null) {
      Integer seqA = tranA.getTranSeqNbr();
      Integer seqB = tranB.getTranSeqNbr();
      // A missing transaction or sequence number on either side yields no constraint. For example,
      // sequence numbers 1 and 2 give A before B, and 2 and 2 give nothing.
      return ((seqA != null && seqB != null) && seqA.compareTo(seqB) < 0);
    }
    return false;
  }
}
