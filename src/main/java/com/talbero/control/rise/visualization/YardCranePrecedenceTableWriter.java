/*
 * Builds a table of the precedence constraints on the problem's jobs, adding a row only for jobs
 * that have at least one preceding relation. Each row names the job's container, lists its direct
 * preceding relations, and, for each direct predecessor, lists every move found before that
 * predecessor in the precedence graph. Multi-entry cells are joined with <BR> so each entry
 * renders on its own line.
 */
package com.talbero.control.rise.visualization;

import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.search.future.SearchResult;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class YardCranePrecedenceTableWriter extends AbstractGoogleTableWriter {

    public YardCranePrecedenceTableWriter(YardCraneProblemData inProblemData, SearchResult inSearchResults) {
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
            Collection<PrecedenceModel.Relation<IRtgMove>> precedingRelations = _precedenceModel.getAllRelationsPreceding(rtgMove);
            // Jobs with no preceding relations get no row at all, so the table can be empty.
            if (!precedingRelations.isEmpty()) {
                rowStart();
                addStringCell(rtgMove.getContainerId());
                // One line per direct relation, giving the earlier move's container followed by
                // its relation types.
                String secondColumn = precedingRelations.stream().map(this::relationToString).collect(Collectors.joining("<BR>"));
                // Built from the same relations in the same order, so line n here describes the
                // predecessors of the move named on line n of the second column.
                String thirdColumn = precedingRelations.stream().map(r -> r.getBefore()).map(this::buildFullPrecedenceString)
                        .collect(Collectors.joining("<BR>"));
                addStringCell(secondColumn);
                addStringCell(thirdColumn);
                rowEnd();
            }
        }
    }

    String relationToString(PrecedenceModel.Relation<IRtgMove> inMove) {
        // The relation types are appended with no separator, directly after the container ID.
        return inMove.getBefore().getContainerId() + inMove.getRelationTypes();
    }

    private String buildFullPrecedenceString(IRtgMove inRtgMove) {
        // Walks the whole precedence graph from this move, not just its direct relations.
        Collection<IRtgMove> allPrecedents = _precedenceModel.getGraph().findAllPrecedingNodes(inRtgMove);
        String fullPrecedenceString = allPrecedents.stream().map(rtgMove -> rtgMove.getContainerId()).collect(Collectors.joining(","));
        // A move with nothing before it is shown as "--" rather than as an empty line, keeping the
        // <BR> lines aligned with the second column.
        return fullPrecedenceString.isEmpty() ? "--" : fullPrecedenceString;
    }

    private final SearchResult _searchResults;
    private final YardCraneProblemData _problemData;
    private final PrecedenceModel<IRtgMove> _precedenceModel;


    private static final Logger LOGGER = LogManager.getLogger(YardCranePrecedenceTableWriter.class);
}
