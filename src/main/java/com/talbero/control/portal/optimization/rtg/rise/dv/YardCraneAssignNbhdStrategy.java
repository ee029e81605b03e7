package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.nbhd.strategy.AbstractNbhdStrategy;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

import org.apache.log4j.Logger;

/**
 * An implementation of NbhdStrategy for the RTG search. Selects two neighborhood operators. One for assigning a job to a crane and one for clearing all the jobs.
 * The assign neighborhood is used until all the moves are assigned.
 */
public class YardCraneAssignNbhdStrategy extends AbstractNbhdStrategy {

  @Override
  protected void initSub(AppContext inContext) {
    super.initSub(inContext);
    // The cast requires the context to hold YardCraneProblemData under PROBLEM_DATA before init;
    // any other type fails here with a ClassCastException.
    _problemData = (YardCraneProblemData) inContext.findResource(RiseResources.PROBLEM_DATA);
    // Both neighborhoods are built once per init, and nextNbhd returns these same instances, which
    // the tests check by identity.
    _assignNbhd = new AssignToEmptyNbhd(0, _problemData);
    _clearNbhd = new ClearAssignmentsNbhd(0,_problemData);
  }

  @Override
  public Nbhd nextNbhd(Solution inSolution) {
    // Only the first decision variable is read, and it must be a CraneAssignmentDv.
    CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
    // The clear neighborhood is chosen only once every job is assigned; any shortfall keeps the
    // search assigning.
    if (dv.getAssignedCount() == _problemData.getJobCount()) {
      return _clearNbhd;
    }
    return _assignNbhd;
  }

  @Override
  public void afterIteration(IterationRecord inRecord) {
    // Zero candidates also satisfies this equality, so an iteration with nothing to evaluate stops
    // the search too.
    if (inRecord.getTabuCount() == inRecord.getCandidateCount()) {
      StopCondition stopCondition = (StopCondition) findResource(SearchResources.STOP_CONDITION);
      stopCondition.setStopFlag("all moves are tabu, search space has been exhausted");
    }
  }

  Nbhd _assignNbhd;
  Nbhd _clearNbhd;
  YardCraneProblemData _problemData;

  private static final Logger LOGGER = Logger.getLogger(YardCraneAssignNbhdStrategy.class);
}
