/*
 * Runs a yard crane search on a small lane A model and writes the HTML report for it.
 * writeHtmlFileSuffix overrides the mixin hook: it renders a YardCraneHtmlBuilder2 into
 * build/testresults, in a file named after the current test plus the suffix. testBlockedMoves
 * builds two cranes and four intrastack moves, marks every move as blocked, runs the search and
 * writes the report. The test passes whenever building, searching and writing finish without an
 * exception.
 */
package com.talbero.control.rise.visualization2;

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

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.junit.Test;

public class YardCraneHtmlBuilder2Test extends BaseN4Test implements YardCraneOptimizationMixin {
  @Override
  public File writeHtmlFileSuffix(RiseTestShell inShell, SearchResult inSearchResult, String inSuffix) {
    File outputDir = new File("build/testresults");
    String filename = BaseN4Test.getTestName() + inSuffix + ".html";

    File targetFile = new File(outputDir, filename);
    try {
      new YardCraneHtmlBuilder2(inShell, inSearchResult).write(targetFile);
      return targetFile;
    } catch (IOException e) {
      // The overridden method declares no checked exceptions, so write failures are rethrown as
      // unchecked exceptions.
      throw new UncheckedIOException(e);
    }
  }

  @Test
  public void testBlockedMoves() throws Exception {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // The two cranes both cover the whole lane and start at different stacks in block A1, rows 1
    // and 5.
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
    builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 5, 1));
    builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1))
            .withEmt(builder.now());
    builder.createIntrastackMove().from(builder.coordinate("A1", 5, 1, 1)).to(builder.coordinate("A1", 5, 2, 1));
    builder.createIntrastackMove().from(builder.coordinate("A1", 3, 1, 1)).to(builder.coordinate("A1", 1, 3, 1));
    // Only this move carries a hold message; the other three have none.
    builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 4, 4, 1))
            .setUserMessage(BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_MOVE_HAS_HOLD, "A", "B"));

    // The list copies all four moves, so each move is registered as blocked.
    List<IRtgMove> blockedMoves = Lists.newArrayList(builder.getMoves());
    builder.putValue(RtgModelComponent.BLOCKED_MOVES, blockedMoves);

    RiseTestShell shell = createTestShell(builder);
    SearchResult searchResult = runSearch(shell);
    writeHtmlFile(shell, searchResult);
  }
}
