/*
 * Runs a yard-crane search over a small lane-A scenario in which every move is marked as blocked,
 * then writes the visualization HTML for the result. The model holds two cranes covering the whole
 * lane and four intrastack moves, and one of those moves carries a hold message. Because the
 * blocked-move list is non-empty, the page's blocked-move section is not hidden.
 */
package com.talbero.control.rise.visualization;

import com.google.common.collect.Lists;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.reader.RtgModelComponent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.List;

import org.junit.Test;

public class YardCraneHtmlBuilderSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testBlockedMoves() throws Exception {

        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // Both cranes cover the entire lane but start at different stacks, so the search has to
        // split the moves between them.
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("A1", 5, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("A1", 1, 3, 1));
        // Attaches a hold user message with two arguments to this move only, so the blocked-move
        // output has one move that carries a message.
        builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 4, 4, 1))
                .setUserMessage(BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_MOVE_HAS_HOLD, "A", "B"));

        // A copy of all four moves is stored as BLOCKED_MOVES, which keeps that resource
        // non-empty.
        List<IRtgMove> blockedMoves = Lists.newArrayList(builder.getMoves());
        builder.putValue(RtgModelComponent.BLOCKED_MOVES, blockedMoves);

        // The shell is built from the finished model, so the blocked-move list has to be stored
        // before this call.
        RiseTestShell shell = createTestShell(builder);

        SearchResult searchResult = runSearch(shell);

        // Writes the page for this shell and the search result just obtained.
        writeHtmlFile(shell, searchResult);
    }
}
