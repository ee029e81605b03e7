/*
 * Builds and checks the crane-assignment decision variable from YardCraneProblemData. createDv
 * sizes the variable by job and crane counts and pins every ongoing move to its current crane at
 * time slot 0. assignToEmptyNbhd passes the same problem data and this factory's dv index to a
 * neighbourhood. checkState runs the superclass checks, then checks precedence, ongoing moves and
 * crane assignability, throwing IllegalStateException on the first failure.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.dv.AbstractDecisionVariableFactory;
import com.talbero.optimization.rise.dv.DecisionVariable;

public class CraneAssignmentDvFactory extends AbstractDecisionVariableFactory {

	final YardCraneProblemData _problemData;

	public CraneAssignmentDvFactory(YardCraneProblemData inProblemData) {
		super("craneAssignment", 0);
		_problemData = inProblemData;
	}

	@Override
	public CraneAssignmentDv createDv() {
		CraneAssignmentDv dv = new CraneAssignmentDv(_problemData.getJobCount(), _problemData.getCraneCount());
		// add locked moves that were already started by some crane
		for (IRtgMove move : _problemData.getOngoingMoves()) {
			// Slot 0 puts the ongoing move first in its crane's sequence. assignToEmpty requires
			// both the job and that crane's slot 0 to be empty, which a fresh variable gives for
			// the first ongoing move of each crane.
			dv.assignToEmpty(move.getIndex(), move.getAssignment().getCrane().getIndex(), 0);
		}
		return dv;
	}

	public AssignToEmptyNbhd assignToEmptyNbhd() {
		return new AssignToEmptyNbhd(getDvIndex(), _problemData);
	}

	@Override
	public void checkState(DecisionVariable inValue) {
		super.checkState(inValue);
		CraneAssignmentDv dv = (CraneAssignmentDv) inValue;

		// check precedence
		for (PrecedenceModel.Relation<IRtgMove> r : _problemData.getModel().getPrecedenceModel().getAllRelations()) {
			CraneAssignmentDv.Assignment before = dv.getAssignment(r.getBefore().getIndex());
			CraneAssignmentDv.Assignment after = dv.getAssignment(r.getAfter().getIndex());

			// Checked only when the later move is assigned. Slots are compared by index regardless
			// of crane, so before in slot 1 and after in slot 0 fails, and equal slots fail too.
			if(after.isAssigned()) {
				Preconditions.checkState(before.isAssigned(), "precedence is violated, preceding move is not assigned");
				Preconditions.checkState(before._assignedTimeSlot < after.getAssignedTimeSlot(),
				                         "precedence violated, moves are out of sequence");
			}
		}

		// check ongoing moves
		for (IRtgMove move : _problemData.getOngoingMoves()) {
			int expectedCrane = move.getAssignment().getCrane().getIndex();
			CraneAssignmentDv.Assignment assignment = dv.getAssignment(move.getIndex());
			Preconditions.checkState(assignment.isAssigned(), "ongoing move must be assigned");
			Preconditions.checkState(expectedCrane == assignment.getAssignedCrane(),
			                         "ongoing move assigned to wrong crane");
		}

		// check assignability
		for (CraneAssignmentDv.Assignment assignment : dv.getAssignments()) {
			if(assignment.isAssigned()) {
				Preconditions.checkState(_problemData.isAssignable(assignment._jobIndex, assignment._assignedCrane),
				                         "che assignability is violated");
			}
		}
	}
}
