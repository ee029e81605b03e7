/*
 * Builds SingleUnassignMove candidates for one CraneAssignmentDv in a solution. The constructor
 * records once the indices of jobs whose isCurrentMove is false. generateMoves keeps those that
 * are assigned and have no directly following job assigned. isProductive compares the assigned
 * count with the number of ongoing moves.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.Predicates;
import com.talbero.optimization.rise.nbhd.AbstractNbhd;
import com.talbero.optimization.rise.nbhd.SingleDvNbhd;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleUnassignNbhd extends AbstractNbhd implements SingleDvNbhd
{

	final int _dvIndex;
	final YardCraneProblemData _problemData;
	/**
	 * This list is reused across calls: generateMoves clears and refills the same list, so a list
	 * returned earlier changes on the next call.
	 */
	final List<SingleUnassignMove> _moves = new ArrayList<>();
	final int[] _jobsWhichCanBeUnassigned;

	public SingleUnassignNbhd(int inDvIndex,
							  YardCraneProblemData inProblemData)
	{
		super("singleUnassignNbhd-" + inDvIndex);
		_dvIndex = inDvIndex;
		_problemData = inProblemData;
		_jobsWhichCanBeUnassigned = Arrays.stream(inProblemData.getJobs())
										  .filter(Predicates.not(IRtgMove::isCurrentMove))
										  .mapToInt(IIndexableObject::getIndex)
										  .toArray();
	}

	@Override
	protected List<SingleUnassignMove> generateMoves(Solution inSolution)
	{
		_moves.clear();
		CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(_dvIndex);

		for(int j : _jobsWhichCanBeUnassigned)
		{
			//is the job currently assigned and not directly followed by another assigned job
			if (dv.isAssigned(j) && !dv.isAnyAssigned(_problemData.getDirectlyFollowingJobs(j)))
			{
				_moves.add(new SingleUnassignMove(_dvIndex, j));
			}
		}

		return _moves;
	}

	public int getDvIndex()
	{
		return _dvIndex;
	}

	@Override
	public boolean isProductive(Solution inSolution)
	{
		CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(_dvIndex);
		// True when more jobs are assigned than there are ongoing moves, for example 3 assigned
		// against 2 ongoing; with equal counts it returns false.
		return dv.getAssignedCount() > _problemData.getOngoingMoves().size();
	}
}
