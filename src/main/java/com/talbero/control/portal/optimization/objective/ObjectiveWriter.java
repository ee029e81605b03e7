/*
 * Prints a score as a tab-separated report: the objective name and total on their own lines, a
 * column header row, then one row per criterion. Row i pairs criterion i with index i of the
 * score's measure, scaled and weighted arrays, so those arrays must line up with the criteria
 * list.
 */
package com.talbero.control.portal.optimization.objective;

import java.io.PrintStream;
import java.util.List;

public class ObjectiveWriter {

	private static char DELIMITER = '\t';

	public void writeObjectiveScore(MultiCriteriaObjectiveScore inScore, PrintStream inPrintStream) {
		inPrintStream.println("objective: " + inScore.getObjectiveName());
		inPrintStream.println("score: " + inScore.getScore());

		// Each header and row ends with a delimiter before the line break, leaving a trailing
		// empty field on every line.
		inPrintStream.append("action").append(DELIMITER)
			.append("measure name").append(DELIMITER)
			.append("measure value").append(DELIMITER)
			.append("category name").append(DELIMITER)
			.append("category weight").append(DELIMITER)
			.append("scaled value").append(DELIMITER)
			.append("weighted value").append(DELIMITER)
			.append("lower bound").append(DELIMITER)
			.append("upper bound").append(DELIMITER);
		inPrintStream.println();

		List<Criterion> myList = inScore.getCriterion();
		int n = myList.size();
		for (int i = 0; i < n; i++) {
			Criterion c = myList.get(i);
			inPrintStream.append(c.getScaling().getDisplayName()).append(DELIMITER);
			inPrintStream.append(c.getMeasure().getName()).append(DELIMITER);
			// Numbers go through print, which writes the double's string form, since append
			// accepts only character data.
			inPrintStream.print(inScore.getMeasureValues()[i]);
			inPrintStream.append(DELIMITER);
			inPrintStream.append(c.getName()).append(DELIMITER);
			inPrintStream.print(c.getWeight());
			inPrintStream.append(DELIMITER);
			inPrintStream.print(inScore.getScaledValues()[i]);
			inPrintStream.append(DELIMITER);
			inPrintStream.print(inScore.getWeightedValues()[i]);
			inPrintStream.append(DELIMITER);
			inPrintStream.print(c.getScaling().getLowerBound());
			inPrintStream.append(DELIMITER);
			inPrintStream.print(c.getScaling().getUpperBound());
			inPrintStream.append(DELIMITER);
			inPrintStream.println();
		}
	}
}
