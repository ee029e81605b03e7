/*
 * Tests three TZLanePriorityComponent helpers in isolation with EasyMock mocks instead of a loaded
 * model. Each case records expectations and switches the mocks to replay. It then calls the
 * helper, verifies that every recorded call happened at least once and checks the result. The
 * horizontal-transport test covers a missing, a false and a true property. The same-AGV test
 * covers one shared Che and two distinct ones, and the priority test captures what
 * addTZLanePriority writes onto the favoured move.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import junit.framework.TestCase;

import org.easymock.Capture;
import org.easymock.EasyMock;

public class TZLanePriorityComponentMockSaTestSuite extends TestCase {

  public void testIsHorizontalTransportReadyForMove() {
    IAscMove ascMove = EasyMock.createMock(IAscMove.class);
    // First case: the property lookup yields null, which must count as not ready.
    EasyMock.expect(ascMove.getOptionalProperty("HORIZONTAL_TRANSPORT_READY")).andReturn(null).atLeastOnce();
    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove.getSnapshotMove()).andReturn(ascMove).atLeastOnce();
    TZLanePriorityComponent tzLanePriorityComponent = new TZLanePriorityComponent();
    // Replay has to follow all expectations. Calls made before it are recorded, not answered.
    EasyMock.replay(ascMove, candidateMove);
    assertFalse("move does not have the property IAscMove.HORIZONTAL_TRANSPORT_READY",
      tzLanePriorityComponent.isHorizontalTransportReadyForMove(candidateMove));
    EasyMock.verify(ascMove, candidateMove);

    IAscMove ascMove1 = EasyMock.createMock(IAscMove.class);
    // Second case: an explicit false must also give false.
    EasyMock.expect(ascMove1.getOptionalProperty("HORIZONTAL_TRANSPORT_READY")).andReturn(false).atLeastOnce();
    ICandidateMove candidateMove1 = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove1.getSnapshotMove()).andReturn(ascMove1).atLeastOnce();
    TZLanePriorityComponent tzLanePriorityComponent1 = new TZLanePriorityComponent();
    EasyMock.replay(ascMove1, candidateMove1);
    assertFalse("move does not have the property IAscMove.HORIZONTAL_TRANSPORT_READY",
      tzLanePriorityComponent1.isHorizontalTransportReadyForMove(candidateMove1));
    EasyMock.verify(ascMove1, candidateMove1);

    IAscMove ascMove2 = EasyMock.createMock(IAscMove.class);
    // Third case: only an explicit true gives true.
    EasyMock.expect(ascMove2.getOptionalProperty("HORIZONTAL_TRANSPORT_READY")).andReturn(true).atLeastOnce();
    ICandidateMove candidateMove2 = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove2.getSnapshotMove()).andReturn(ascMove2).atLeastOnce();
    TZLanePriorityComponent tzLanePriorityComponent2 = new TZLanePriorityComponent();
    EasyMock.replay(ascMove2, candidateMove2);
    assertTrue("move has the property IAscMove.HORIZONTAL_TRANSPORT_READY",
      tzLanePriorityComponent2.isHorizontalTransportReadyForMove(candidateMove2));
    EasyMock.verify(ascMove2, candidateMove2);
  }

  public void testIsSameAgvForBothMoves() {
    // Both work instructions return this one Che, so the equals comparison in
    // isSameAgvForBothMoves gets identical objects.
    Che agv = new Che();
    //moves uses the same agv
    ICandidateMove m1 = EasyMock.createMock(ICandidateMove.class);
    WorkInstruction wi1 = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(m1.getRelatedAgvWi()).andReturn(wi1).atLeastOnce();
    EasyMock.expect(wi1.getWiItv()).andReturn(agv).atLeastOnce();
    EasyMock.replay(m1, wi1);

    ICandidateMove m2 = EasyMock.createMock(ICandidateMove.class);
    WorkInstruction wi2 = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(m2.getRelatedAgvWi()).andReturn(wi2).atLeastOnce();
    EasyMock.expect(wi2.getWiItv()).andReturn(agv).atLeastOnce();
    EasyMock.replay(m2, wi2);

    TZLanePriorityComponent tzLanePriorityComponent = new TZLanePriorityComponent();
    assertTrue("moves use the same agv", tzLanePriorityComponent.isSameAgvForBothMoves(m1, m2));
    // Verification confirms that each move's related AGV WI and its ITV were actually read.
    EasyMock.verify(m1, m2, wi1, wi2);

    //move does not use the same agv
    Che agv1 = new Che();
    ICandidateMove m11 = EasyMock.createMock(ICandidateMove.class);
    WorkInstruction wi11 = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(m11.getRelatedAgvWi()).andReturn(wi11).atLeastOnce();
    EasyMock.expect(wi11.getWiItv()).andReturn(agv1).atLeastOnce();
    EasyMock.replay(m11, wi11);

    // A second, separately built Che. The false result below relies on two fresh Che instances not
    // being equal.
    Che agv2 = new Che();
    ICandidateMove m21 = EasyMock.createMock(ICandidateMove.class);
    WorkInstruction wi21 = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(m21.getRelatedAgvWi()).andReturn(wi21).atLeastOnce();
    EasyMock.expect(wi21.getWiItv()).andReturn(agv2).atLeastOnce();
    EasyMock.replay(m21, wi21);

    TZLanePriorityComponent tzLanePriorityComponent1 = new TZLanePriorityComponent();
    assertFalse("moves use the same agv", tzLanePriorityComponent1.isSameAgvForBothMoves(m11, m21));
    EasyMock.verify(m11, m21, wi11, wi21);
  }

  public void testAddTZLanePriority() {
    IAscMove a1 = EasyMock.createMock("a1", IAscMove.class);
    IAscMove a2 = EasyMock.createMock("a2", IAscMove.class);
    ICandidateMove m1 = EasyMock.createMock("move1", ICandidateMove.class);
    ICandidateMove m2 = EasyMock.createMock("move2", ICandidateMove.class);

    // Reporting no existing list sends addTZLanePriority down the branch that builds a new one.
    EasyMock.expect(a1.containsOptionalProperty("TZLANE_PRIORITY", List.class)).andReturn(false).atLeastOnce();
    EasyMock.expect(m1.getSnapshotMove()).andReturn(a1).atLeastOnce();
    EasyMock.expect(m2.getSnapshotMove()).andReturn(a2).atLeastOnce();
    TZLanePriorityComponent tzlpComponent = new TZLanePriorityComponent();
    // The captures keep the key and list passed to setOptionalProperty so they can be checked
    // after the call.
    Capture<String> keyCapture = new Capture<>();
    Capture<List<IAscMove>> valueCapture = new Capture<>();
    // Calling this void method while recording registers it as an expected call whose arguments go
    // into the captures.
    a1.setOptionalProperty(EasyMock.capture(keyCapture),
      EasyMock.capture(valueCapture));
    // a2 has no recorded expectations. It only has to travel into the new list as a value.
    EasyMock.replay(m1, m2, a1, a2);

    tzlpComponent.addTZLanePriority(m1, m2);
    EasyMock.verify(m1, m2, a1, a2);
    assertEquals("unexpected optional property being set", "TZLANE_PRIORITY",
      keyCapture.getValue());
    // The new list holds the outranked move as its first element.
    assertEquals("a1 should be prioritized over a2", a2, valueCapture.getValue().get(0));
  }

}
