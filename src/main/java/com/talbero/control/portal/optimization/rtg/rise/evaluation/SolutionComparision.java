package com.talbero.control.portal.optimization.rtg.rise.evaluation;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.Solution;

/**
 * Helper class for comparing two assignment solutions.
 * Decision variables are compared to one another to find the edit distance between them.
 * The edit distance finds the number of edits required to transform a sequence to another given characters can be added, removed or substituted. In our case its jobIndex.
 * Since there are multiple cranes, each crane's sequence is compared with the same crane's sequence in the other solution and the values are added up.
 */
public class SolutionComparision {

    /**
     * Compares two DV solutions
     *
     * @param inSolutionA Solution which needs to be compared
     * @param inSolutionB Solution you need to be compared with
     * @return the edit distances of all cranes added up
     */
    public static int findEditDistance(Solution inSolutionA, Solution inSolutionB) {
        // This is a running sum of per-crane distances, not a maximum.
        int max = 0;
        DecisionState expDecision = inSolutionA.getDecisionState();
        DecisionState baseDecision = inSolutionB.getDecisionState();
        // Only the first decision variable of each solution is compared.
        CraneAssignmentDv expected = (CraneAssignmentDv) expDecision.get(0);
        CraneAssignmentDv base = (CraneAssignmentDv) baseDecision.get(0);

        CraneAssignmentDv.Assignment[][] expSched = expected.getCraneTimeSlots();
        CraneAssignmentDv.Assignment[][] baseSched = base.getCraneTimeSlots();

        // The crane counts must match, or an IllegalStateException is thrown. Per-crane slot
        // arrays may differ in length.
        Preconditions.checkState(expSched.length == baseSched.length, "Solutions should be for the same problem");

        // Crane i is compared only with crane i. The same schedules placed on swapped cranes
        // therefore count as differences.
        for (int i = 0; i < baseSched.length; i++) {
            max += compareCranes(expSched[i], baseSched[i]);
        }

        return max;
    }


    /**
     * Uses Levenshtein edit distance
     */
    protected static int compareCranes(CraneAssignmentDv.Assignment[] inExpCrane, CraneAssignmentDv.Assignment[] inBaseCrane) {
        int m = inExpCrane.length;
        int n = inBaseCrane.length;
        // table[i][j] holds the distance between the first i slots of one crane and the first j
        // slots of the other. For example, jobs [3, 5] against [3, 7] gives 1.
        int table[][] = new int[m + 1][n + 1];
        for (int i = 0; i <= m; i += 1) {
            for (int j = 0; j <= n; j += 1) {
                // The first row and column are the cost of inserting or deleting every slot. Two
                // empty arrays give 0.
                if (i == 0) {
                    table[i][j] = j;
                } else if (j == 0) {
                    table[i][j] = i;
                } else {
                    // The three terms are substitute, delete and insert, in that order.
                    table[i][j] = Ints.min(table[i - 1][j - 1] + substitutionCost(inExpCrane[i - 1], inBaseCrane[j - 1]),
                            table[i - 1][j] + 1, table[i][j - 1] + 1);
                }
            }
        }
        return table[m][n];
    }

    /**
     * Null slots count as elements. For example, [job 3, null] against [job 3] is distance 1.
     * Non-null slots are compared by job index only.
     */
    protected static int substitutionCost(CraneAssignmentDv.Assignment inA, CraneAssignmentDv.Assignment inB) {
        // consider null assignments as equal
        if (inA == null && inB == null) {
            return 0;
        }

        if (inA == null || inB == null) {
            return 1;
        }
        if (inA.getJobIndex() == inB.getJobIndex()) {
            return 0;
        } else {
            return 1;
        }
    }

}
