package com.talbero.control.business.asc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.List;

import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

/**
 * This is the unit tests class. We directly call the setWorkQueuePriority for a load move
 * and finally verify that the move got the work queue priority property.
 */
public class WorkQueuePriorityComponentMockSaTestSuite extends TestCase {

	public void testSetWorkQueuePriority() {
		long wqGkey = 11L;
		// Create a load queue
		WorkQueue loadQueue = EasyMock.createNiceMock(WorkQueue.class);
		EasyMock.expect(loadQueue.getWqGkey()).andReturn(wqGkey).atLeastOnce();

		// Create some WorkInstructions
		WorkInstruction agvWorkInstruction = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(agvWorkInstruction.getWiWorkQueue()).andReturn(loadQueue).atLeastOnce();
		EasyMock.expect(agvWorkInstruction.getWiGkey()).andReturn(1L).anyTimes();
		WorkInstruction secondWI = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(secondWI.getWiGkey()).andReturn(2L).anyTimes();
		WorkInstruction thirdWI = EasyMock.createNiceMock(WorkInstruction.class);
		EasyMock.expect(thirdWI.getWiGkey()).andReturn(3L).anyTimes();

		// Setup IAscMove so that we can verify WORK_QUEUE_PRIORITY property
		Capture<String> keyCapture = new Capture<String>();
		Capture<Boolean> valueCapture = new Capture<Boolean>();
		IAscMove ascMove = EasyMock.createNiceMock(IAscMove.class);
		ascMove.setOptionalProperty(EasyMock.capture(keyCapture), EasyMock.capture(valueCapture));

		//Setup the candidate move
		ICandidateMove candidateMove = EasyMock.createNiceMock(ICandidateMove.class);
		EasyMock.expect(candidateMove.getRelatedAgvWi()).andReturn(agvWorkInstruction).atLeastOnce();
		EasyMock.expect(candidateMove.getSnapshotMove()).andReturn(ascMove).atLeastOnce();
		EasyMock.expect(agvWorkInstruction.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad);

		// Partial mock: only getWisForActiveLoadWq and isAgvArrived are stubbed, so
		// setWorkQueuePriority runs its real code. createMock() here does not run the constructor,
		// so field initializers are skipped.
		WorkQueuePriorityComponent workQueuePriorityComponent = EasyMock.createMockBuilder(WorkQueuePriorityComponent.class)
				.addMockedMethod("getWisForActiveLoadWq").addMockedMethod("isAgvArrived").createMock();

		// Pre-arrange mocker for work queue priority
		List<WorkInstruction> wiList = Lists.newArrayList(secondWI, agvWorkInstruction, thirdWI);
		// The AGV WI is placed in the middle of the list rather than first, and the move is still
		// expected to get the priority.
		EasyMock.expect(workQueuePriorityComponent.getWisForActiveLoadWq(loadQueue))
				.andReturn(wiList);

		EasyMock.expect(workQueuePriorityComponent.isAgvArrived(candidateMove)).andReturn(true);

		// Playback the arranged scenario
		EasyMock.replay(loadQueue, agvWorkInstruction, secondWI, thirdWI, candidateMove, workQueuePriorityComponent, ascMove);

		// Assigned by hand because the constructor was bypassed. Leaving it null would break the
		// real method. This is a plain field write, not a recorded call, so it can follow replay.
		workQueuePriorityComponent._wisByActiveLoadWQGkeys = ArrayListMultimap.create();

		workQueuePriorityComponent.setWorkQueuePriority(candidateMove);

		// Fails unless each atLeastOnce expectation, and the single default-count expectations,
		// were actually exercised.
		EasyMock.verify(loadQueue, agvWorkInstruction, secondWI, thirdWI, candidateMove, workQueuePriorityComponent, ascMove);

		// Verify that the correct WORK_QUEUE_PRIORITY property was set.
		assertNotNull(keyCapture.getValue());
		assertNotNull(valueCapture.getValue());
		assertEquals("WORK_QUEUE_PRIORITY", keyCapture.getValue());
		// Both the key and the Boolean value must match.
		assertTrue(valueCapture.getValue());
	}

}
