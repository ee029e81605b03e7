/*
 * Builds a table of moves that have predecessors. Each row holds the move's container id, its
 * direct preceding relations, and for each direct predecessor every node before it in the
 * precedence graph. addColumns and addData are the hooks filled in for AbstractDataTableWriter.
 * addData wraps each row in rowStart and rowEnd and adds exactly three cells, matching the three
 * columns.
 */
package com.talbero.control.rise.visualization2;

import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.Collection;
import java.util.stream.Collectors;

public class YardCranePrecedenceTableWriter2 extends AbstractDataTableWriter {
  public YardCranePrecedenceTableWriter2(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
    _searchResults = inSearchResults;
    _problemData = inProblemData;
    _precedenceModel = inProblemData.getModel().getPrecedenceModel();
  }

  @Override
  protected void addColumns() {
    addStringColumn("unit");
    addStringColumn("immediately preceding moves");
    addStringColumn("other preceding moves");
  }

  @Override
  protected void addData() {
    for (IRtgMove rtgMove : _problemData.getJobs()) {
      Collection<PrecedenceModel.Relation<IRtgMove>> precedingRelations = _precedenceModel.getAllRelationsPreceding(
              rtgMove);

        // Moves with no preceding relations are skipped, so they get no row.
        if (precedingRelations.isEmpty()) {
          continue;
        }

      rowStart();

      addCell(rtgMove.getContainerId());
      // Relations are joined with <BR>, so each one appears on its own line within the cell.
      String secondColumn = precedingRelations.stream()
              .map(this::relationToString)
              .collect(Collectors.joining("<BR>"));
      // This column lists, for each direct predecessor, all nodes before that predecessor, not
      // before the move itself.
      String thirdColumn = precedingRelations.stream()
              .map(relation -> relation.getBefore())
              .map(this::buildFullPrecedenceString)
              .collect(Collectors.joining("<BR>"));
      addCell(secondColumn);
      addCell(thirdColumn);

      rowEnd();
    }
  }

  String relationToString(PrecedenceModel.Relation<IRtgMove> inMove) {
    // Gives the predecessor's container id with the relation types appended directly, with no
    // separator.
    return inMove.getBefore().getContainerId() + inMove.getRelationTypes();
  }

  private String buildFullPrecedenceString(IRtgMove inRtgMove) {
    Collection<IRtgMove> allPrecedents = _precedenceModel.getGraph().findAllPrecedingNodes(inRtgMove);

    String fullPrecedenceString = allPrecedents.stream()
            .map((rtgMove) -> rtgMove.getContainerId())
            .collect(Collectors.joining(","));
    // "--" marks a direct predecessor that has no predecessors of its own.
    if (fullPrecedenceString.isEmpty()) {
      fullPrecedenceString = "--";
    }
    return fullPrecedenceString;
  }

  private final SearchResult _searchResults;
  private final YardCraneProblemData _problemData;
  private final PrecedenceModel<IRtgMove> _precedenceModel;
}
