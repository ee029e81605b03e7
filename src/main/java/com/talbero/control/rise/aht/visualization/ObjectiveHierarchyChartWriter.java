/*
 * Builds the rows of a Google chart data table that draws an objective hierarchy as a tree, with
 * one row per node holding its name, its parent's name and a tooltip. The constructor looks up the
 * shell's single objective and the ObjectiveHierarchy resource it exposes. The base writer then
 * calls addColumns and addData, and addData walks the tree from the root node down.
 */
package com.talbero.control.rise.aht.visualization;

import com.google.common.collect.Iterables;
import com.talbero.control.timelines.report.AbstractGoogleTableWriter;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy.Node;
import com.talbero.optimization.rise.util.typedkey.ResourceFinder;
import com.talbero.optimization.rise.util.typedkey.TypedKey;

import java.util.Comparator;

public class ObjectiveHierarchyChartWriter extends AbstractGoogleTableWriter {
	public ObjectiveHierarchyChartWriter(RiseTestShell inShell) {
		_shell = inShell;
		// Guava's getOnlyElement throws unless exactly one objective is registered, and the cast
		// below fails if that objective is not a ResourceFinder.
		String objName = Iterables.getOnlyElement(_shell.getObjectiveService().getObjectives());
		_objective = _shell.getObjective(objName );
		_hierarchy = ((ResourceFinder)_objective).findResource(TypedKey.forClass(ObjectiveHierarchy.class));
	}

	final RiseTestShell _shell;
	final Objective _objective;
	final ObjectiveHierarchy _hierarchy;
	
	@Override
	protected void addColumns() {
		addStringColumn("name");
		addStringColumn("parent");
		addStringColumn("tooltip");
	}
	@Override
	protected void addData() {
		addNodeRecursive(_hierarchy.getRootNode());
	}
	protected void addNodeRecursive(ObjectiveHierarchy.Node inNode) {
		// Only the root is written here; every other node is written once, by its parent's call,
		// so the recursion below adds no duplicate rows. Siblings are written heaviest first with
		// ties broken by name, so children weighted 0.5, 0.3 and 0.3 give the 0.5 child first,
		// then the two 0.3 children alphabetically.
		if (inNode.getParent() == null) {
			addNode(inNode);
		}
		/**
		 *  add children and sort sibling nodes by weight
		 */
		inNode.getChildren().stream()
				.sorted(Comparator.comparingDouble(ObjectiveHierarchy.Node::getNodeWeight).reversed()
				.thenComparing(ObjectiveHierarchy.Node::getName))
				.forEachOrdered(this::addNode);
		/**
		 * then recur
		 */
		for(Node n:inNode.getChildren()) {
			addNodeRecursive(n);
		}
	}
	/**
	 * Adds a node to the table. 
	 */
	protected void addNode(ObjectiveHierarchy.Node inNode) {
		final ObjectiveHierarchy.Node parent = inNode.getParent();
		rowStart();
		// name
		addStringCellWithFormat(inNode.getName(), inNode.getName() + "<div style=\"font-style:italic\">w="+((float)inNode.getNodeWeight())+"</div>");
		// parent
		addStringCell(parent==null?"":parent.getName());
		// tooltip
		addStringCell(getTooltip(inNode));
		rowEnd();
	}
	final String getTooltip(Node inNode) {
		return "cumulative weight="+((float)inNode.getCumulativeWeight());
	}
	/**
	 * utility method in order to set "f" property so formatting works
	 */
	protected void addStringCellWithFormat(String inString, String inFormat) {
		// The cell object's v is the plain name, which matches the parent column of child rows,
		// while f is the HTML shown in the chart. The weight in it is cast to float so fewer
		// digits print.
		_stringBuilder.append("{v:'");
		_stringBuilder.append(inString);
		_stringBuilder.append("', f:'");
		_stringBuilder.append(inFormat);
		_stringBuilder.append("'}");
		nextCell();

	}
}
