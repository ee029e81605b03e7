/*
 * Tests SingleUnassignMove on a decision state holding the variable: unassigning and restoring a
 * job, finding the variable by its position, and dropping a time slot that the move leaves empty.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.optimization.rise.dv.BasicDecisionState;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;

import org.junit.Assert;
import org.junit.Test;

public class SingleUnassignMoveSaTestSuite extends BaseN4Test 
{

	@Test
	public void testExecuteAndUndo()
	{
		// Only job 1 is assigned, at crane 1 and slot 1. No job lies after slot 1, so execute
		// keeps the slot and undo puts the job back in the same cell.
		CraneAssignmentDv dv = createDv(2,2);
		dv.assign(1, 1, 1);
		
		DecisionState state = BasicDecisionState.create(new DecisionVariable[]{dv});
		
		/*
		 * Execute
		 */
		SingleUnassignMove move = new SingleUnassignMove(0, 1);
		Assert.assertEquals("unexpected dv index", 0, move._dvIndex);
		Assert.assertEquals("unexpected job index", 1, move._jobIndex);
		
		move.executeMove(state);
		
		Assert.assertEquals("unexpected job index", 1, move.getJobIndex());
		Assert.assertEquals("unexpected crane index", 1, move.getCraneIndex());
		Assert.assertEquals("unexpected time slot", 1, move.getTimeSlot());
		Assert.assertFalse(dv.isAssigned(1));			
		Assert.assertEquals("unexpected assigned count", 0, dv.getAssignedCount());

		/*
		 * Undo
		 */
		move.undoMove(state);
		Assert.assertTrue(dv.isAssigned(1));
		Assert.assertEquals("unexepcted crane index", 1, dv.getAssignment(1).getAssignedCrane());
		Assert.assertEquals("unexpected time slot", 1, dv.getAssignment(1).getAssignedTimeSlot());
		Assert.assertEquals("unexpected assigned count", 1, dv.getAssignedCount());
	}
	
	@Test
	public void testDvIndex()
	{
		CraneAssignmentDv dv = createDv(2,2);
		dv.assign(1, 1, 1);
		
		// The variable sits at position 1 behind a null entry, so the move must fetch it by its
		// own dv index; fetching position 0 would hand it the null.
		DecisionState state = BasicDecisionState.create(new DecisionVariable[]{null, dv});
		
		/*
		 * Execute
		 */
		SingleUnassignMove move = new SingleUnassignMove(1, 1);
		Assert.assertEquals("unexpected dv index", 1, move._dvIndex);
		
		move.executeMove(state);
		move.undoMove(state);
	}
	
	@Test 
	public void testUnassignWithEmptyTimeSlot()
	{
		// Job 0 is at slot 0 and job 1 at slot 1 on the other crane. Unassigning job 0 empties
		// slot 0 while a later job exists, so slot 0 is removed and job 1 drops to slot 0.
		CraneAssignmentDv dv = createDv(2,2);
		dv.assign(0, 0, 0);
		dv.assign(1, 1, 1);
		
		DecisionState state = BasicDecisionState.create(new DecisionVariable[]{dv});
		
		/*
		 * Execute
		 */
		SingleUnassignMove move = new SingleUnassignMove(0, 0);
		move.executeMove(state);
		
		Assert.assertFalse(dv.isAssigned(0));
		Assert.assertEquals(0, dv.getAssignment(1).getAssignedTimeSlot());
	}
	
	
	CraneAssignmentDv createDv(int inJobCount, int inCraneCount)
	{
		return new CraneAssignmentDv(inJobCount, inCraneCount);
	}

}
