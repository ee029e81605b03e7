/*
 * Builds a Google data table that lists each node of the objective hierarchy with its weights and,
 * for scaling leaves, how the best search result's score becomes a score contribution. The
 * constructor resolves the shell's single objective, its ObjectiveHierarchy resource and the best
 * score of the given result. addData then walks the tree depth-first from the root, writing a
 * parent's row before its children's rows.
 */
package com.talbero.control.rise.aht.visualization;

import com.google.common.collect.Iterables;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.util.typedkey.ResourceFinder;
import com.talbero.optimization.rise.util.typedkey.TypedKey;

import java.util.Collection;
import java.util.Comparator;

public class ObjectiveTableWriter extends AbstractGoogleTableWriter {
	public ObjectiveTableWriter(RiseTestShell inShell, SearchResult inResults) {
		_shell = inShell;
		_results = inResults;
		String objName = Iterables.getOnlyElement(_shell.getObjectiveService().getObjectives());
		_objective = _shell.getObjective(objName );
		_hierarchy = ((ResourceFinder)_objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
		// The best score is read once here, so every leaf row reflects the same result.
		_score = _results.getBestScore();
	}

	final RiseTestShell _shell;
	final SearchResult _results;
	final Objective _objective;
	final ObjectiveHierarchy _hierarchy;
	final ObjectiveScore _score;
	static final String FLOAT_FORMAT = "%f";
	
	@Override
	protected void addColumns() {
		addStringColumn("name");
        addNumberColumn("node weight");
        addNumberColumn("cumulative weight");
		addNumberColumn("measure value");
		addNumberColumn("normalized value");
		addStringColumn("normalization scaling");
		addNumberColumn("score contribution");
	}
	@Override
	protected void addData() {
		addNodeRecursive(_hierarchy.getRootNode());
	}
	protected void addNodeRecursive(ObjectiveHierarchy.Node inNode) {
		// Scaling nodes are treated as leaves and not descended into. Other nodes write their own
		// row and then recurse into their children, sorted heaviest first with ties broken by
		// name, which gives a pre-order listing.
		if(inNode.isScaling()) {
			addLeafNode(inNode);
		} else {
			addIntermediateNode(inNode);
			Collection<ObjectiveHierarchy.Node> children = inNode.getChildren();
			children.stream()
					.sorted(Comparator.comparingDouble(ObjectiveHierarchy.Node::getNodeWeight).reversed()
							.thenComparing(ObjectiveHierarchy.Node::getName))
					.forEachOrdered(this::addNodeRecursive);
		}
		/**
		 *  add children and sort sibling nodes by weight, then recur on children
		 */
	}
	protected void addIntermediateNode(ObjectiveHierarchy.Node inNode) {
		rowStart();
		addStringCell(getName(inNode));
		addNumberCellWithFormat(inNode.getNodeWeight(),FLOAT_FORMAT);
        addNumberCellWithFormat(inNode.getCumulativeWeight(),FLOAT_FORMAT);
		// Intermediate nodes have no measure of their own, so each of the four score columns gets
		// a zero value with the format "--".
		addNumberCellWithFormat(0,"--");
        addNumberCellWithFormat(0,"--");
        addStringCell("--");
        addNumberCellWithFormat(0,"--");
		rowEnd();		
	}
	protected void addLeafNode(ObjectiveHierarchy.Node inNode) {
		getDepth(inNode);
		rowStart();
		// The node's score index picks its raw measure out of the best score. The row then shows
		// that raw value, its normalized form with the normalization's description, and the scaled
		// value as the score contribution.
		final int scoreIndex = inNode.getScoreIndex();
        final double rawScore = _score.getScore(scoreIndex);
		addStringCell(getName(inNode));
		addNumberCellWithFormat(inNode.getNodeWeight(),FLOAT_FORMAT);
		addNumberCellWithFormat(inNode.getCumulativeWeight(),FLOAT_FORMAT);
		addNumberCellWithFormat(rawScore,FLOAT_FORMAT);
        addNumberCellWithFormat(inNode.getNormalization().applyAsDouble(rawScore),FLOAT_FORMAT);
        addStringCell(inNode.getNormalization().toString());
        addNumberCellWithFormat(inNode.getScaling().applyAsDouble(rawScore),FLOAT_FORMAT);
		rowEnd();
	}
	protected String getName(ObjectiveHierarchy.Node inNode) {
		getDepth(inNode);
		StringBuilder sb = new StringBuilder();
		sb.append(inNode.getName());
		return sb.toString();
	}
	protected int getDepth(ObjectiveHierarchy.Node inNode) {
		// Counts ancestors by following parent links: the root gives 0, and a grandchild of the
		// root gives 2.
		int i = 0;
		while((inNode = inNode.getParent()) != null) {
			i++;
		}
		return i;
	}


}
