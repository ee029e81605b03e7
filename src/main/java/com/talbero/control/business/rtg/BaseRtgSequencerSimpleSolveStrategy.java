package com.talbero.control.business.rtg;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.util.context.BeanFactoryKeyEnum;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.optimization.rise.util.graph.DirectedGraph;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Assigns each move to one crane, then orders that crane's moves by the precedence graph and the
 * configured sort comparator.
 */
public class BaseRtgSequencerSimpleSolveStrategy extends AbstractSolveStrategy implements IRtgSequencerSolveStrategy {

    private static final Logger LOGGER = Logger.getLogger(BaseRtgSequencerSimpleSolveStrategy.class);

    private IRtgModel _model;
    private Comparator<IRtgMove> _sortStrategyComparator;

    protected IRtgSequencerDataProvider getDataProvider() {
        return (IRtgSequencerDataProvider) getProblemSolver().getDataProvider();
    }

    @Override
    public IRtgSolveCompletionEvent executeStrategy() {
        IRtgSequencerDataProvider dataProvider = getDataProvider();
        setModel(dataProvider.getRtgModel());

        assignMovesToAllCranes();
        return new BasicRtgSolveCompletionEvent(getModel());
    }

    /**
     * This guy does the dirty work of actually filling the RTG assignment lists with pertinent data
     */
    void assignMovesToAllCranes() {
        SetMultimap<IRtgCrane, IRtgMove> map = groupMovesByCrane();
        for (IRtgCrane c : map.keySet()) {
            assignMovesToCrane(c, map.get(c));
        }
    }

    /**
     * Initial grouping of moves and cranes to reduce the work one crane has to do in sequencing,
     * as well as identifying any orphaned moves (i.e., moves that the solver work should not try to assign).
     *
     * @return A double map grouping.
     */
    protected SetMultimap<IRtgCrane, IRtgMove> groupMovesByCrane() {
        SetMultimap<IRtgCrane, IRtgMove> map = HashMultimap.create();
        for (IRtgMove m : getModel().getMoves()) {
            // What cranes (if any) contain this move
            for (IRtgCrane c : getModel().getCranes()) {
                // A move goes only to the first accessible crane in model order; the break keeps
                // it off other cranes. A move no crane can reach is left out of the map, so it is
                // never assigned and gets no message.
                if (m.isMoveAccessibleToCrane(c)) {
                    // Add the move to the crane's set
                    map.put(c, m);
                    // Move onto to the next move
                    break;
                }
            }
        }
        return map;
    }

    /**
     * Assigns and sequences a set of moves to a single yard crane under consideration of the number of cranes available.
     */
    protected void assignMovesToCrane(IRtgCrane inCrane, Set<IRtgMove> inMoves) {
        PrecedenceModel<IRtgMove> precedence = getModel().getPrecedenceModel();
        DirectedGraph<IRtgMove> graph = precedence.getGraph();

        // In-degree 0 means the move has no predecessors in the precedence graph.
        Set<IRtgMove> readyToAssign = inMoves.stream()
                .filter(move -> graph.getInDegree(move) == 0)
                .collect(Collectors.toSet());
        Set<IRtgMove> notReadyToAssign = Sets.newHashSet(inMoves);
        notReadyToAssign.removeAll(readyToAssign);
        Set<IRtgMove> assignedMoves = Sets.newHashSet();

        // Each pass of pickNext returns exactly one move and removes it from the ready set. Newly
        // ready moves are added back, so the loop stops once nothing more can be unblocked.
        while (!readyToAssign.isEmpty()) {
            // Find all the next available moves for the given crane
            for (IRtgMove nextMove : pickNext(graph, readyToAssign)) {
                // Assign the move to the crane
                _model.assignMove(inCrane, nextMove);

                readyToAssign.remove(nextMove);
                assignedMoves.add(nextMove);
                for (IRtgMove m : notReadyToAssign) {
                    // If the move's container set is a subset of the assigned moves then we are ready to assign
                    if (assignedMoves.containsAll(graph.getIncomingNodes(m))) {
                        // Add the move to the set of moves ready to assign
                        readyToAssign.add(m);
                    }
                }
                // Newly ready moves leave the not-ready set so they are not re-added or reported
                // as unassigned.
                notReadyToAssign.removeAll(readyToAssign);
            }
        }

        // Set user message for moves not assigned
        for (IRtgMove m : notReadyToAssign) {
            UserMessage message = BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_MOVE_NOT_ASSIGNED, new Object[]{});
            m.setUserMessage(message);
        }
    }

    /**
     * Select the moves to be assigned to the current crane
     * Although the comparator could select a move, multiple competing moves may be from different IRtgItems,
     * and/or may also be ready. Thus, we need to find every possible set of moves and find the dominate one for each set.
     *
     * @param inGraph       precedence graph
     * @param inReadyMoves  incoming move list
     * @return move list
     */
    protected List<IRtgMove> pickNext(DirectedGraph<IRtgMove> inGraph, @NotNull Collection<IRtgMove> inReadyMoves) {
        Multimap<IRtgMove, IRtgMove> dominantMoveForEachReadyMove = HashMultimap.create();

        for (IRtgMove readyMove : inReadyMoves) {
            // Find information for each of the incoming nodes
            Collection<IRtgMove> allMovesInPath = inGraph.findAllReachableNodes(readyMove);
            allMovesInPath.add(readyMove); // Include itself in the path
            dominantMoveForEachReadyMove.put(selectDominantMove(allMovesInPath), readyMove);
        }

        // Find the overall dominant move, including all possible ready moves and all moves in paths
        IRtgMove overallDominantMove = selectDominantMove(dominantMoveForEachReadyMove.keySet());
        // Now pick the dominant of the ready moves for the overall dominant move
        Collection<IRtgMove> readyMovesForOverallDominantMove = dominantMoveForEachReadyMove.get(overallDominantMove);
        return Collections.singletonList(selectDominantMove(readyMovesForOverallDominantMove));
    }

    /**
     * Picks the dominant move choosing the low valued the move by the assigned move sorter comparator.
     *
     * @param inCandidateMoves  list of moves to choose from
     * @return move
     */
    protected IRtgMove selectDominantMove(Collection<IRtgMove> inCandidateMoves) {
        // get() throws on an empty collection. Here it is only called with non-empty sets, because
        // pickNext runs only while the ready set has moves.
        return inCandidateMoves.stream()
                .min(getSortStrategyComparator())
                .get();
    }

    IRtgModel getModel() {
        return _model;
    }

    void setModel(IRtgModel inModel) {
        _model = inModel;
    }

    protected Comparator<IRtgMove> getSortStrategyComparator() {
        // The comparator is built once per strategy instance, so the config setting is read only
        // the first time.
        if (_sortStrategyComparator == null) {
            _sortStrategyComparator = generateSortStrategyComparator();
        }
        return _sortStrategyComparator;
    }

    protected Comparator<IRtgMove> generateSortStrategyComparator() {
        String sortStrategy = getSortStrategyConfigSetting();
        LOGGER.info("Sort Strategy used: [" + sortStrategy + "].");
        // Any unrecognised value, including ARRIVAL_TIME itself, falls back to the arrival-time
        // comparator.
        switch (sortStrategy) {
            case "PRIORITY":        return RtgMoveSorter.SORT_STRATEGY_PRIORITY;
            case "MOVEKIND_EMT":    return RtgMoveSorter.SORT_STRATEGY_MOVEKIND_EMT;
            case "MOVEKIND_SEQ":    return RtgMoveSorter.SORT_STRATEGY_MOVEKIND_SEQ;
            case "MOVEKIND_TTDT":   return RtgMoveSorter.SORT_STRATEGY_MOVEKIND_TTDT;
            default:                return RtgMoveSorter.SORT_STRATEGY_ARRIVAL_TIME;
        }
    }

    protected String getSortStrategyConfigSetting() {
        ConfigProvider configProvider = (ConfigProvider) getBean(BeanFactoryKeyEnum.ROASTERY, "configProvider");
        String[] setting = (String[]) configProvider.getEffectiveSetting(getProblemSolver().getUserContext(), ControlConfig.CONTROL_RTG_SEQUENCER_SORT_STRATEGY);
        // Only the first configured value is used. A missing or empty setting defaults to
        // ARRIVAL_TIME.
        return (setting != null && setting.length > 0) ? setting[0]: "ARRIVAL_TIME";
    }
}
