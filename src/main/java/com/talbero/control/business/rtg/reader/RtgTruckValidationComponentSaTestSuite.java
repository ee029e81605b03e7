/*
 * Tests RtgTruckValidationComponent in two ways. The first calls checkTruckPosition directly on
 * EasyMock mocks and captures the message it sets. The second runs the full sequencer on a model
 * whose arrived truck cannot serve its move. Both check that the not-ready-for-transfer message
 * key reaches the move.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.util.internationalization.UserMessage;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgTruckValidationComponentSaTestSuite extends BaseN4Test implements RtgMixin {

  /** Need to test updating of user message. */
  @Test
  public void testMessageUpdateIfTruckNotReady() {
    // Holds the UserMessage passed to setUserMessage, so its key can be checked after the call.
    Capture<UserMessage> errorMessageCapture = new Capture<>();
    IRtgMove mockMove = EasyMock.createMock(IRtgMove.class);
    EasyMock.expect(mockMove.isTruckReadyForTransfer()).andReturn(false).once();

    mockMove.setUserMessage(EasyMock.capture(errorMessageCapture));
    EasyMock.expectLastCall();

    ITruck mockTruck = EasyMock.createMock(ITruck.class);
    // atLeastOnce is needed because checkTruckPosition reads the move set twice, once for
    // noneMatch and once to set the message.
    EasyMock.expect(mockTruck.getTruckMoves()).andReturn(Sets.newHashSet(mockMove)).atLeastOnce();
    // The position only feeds the message arguments, so null is enough; once() makes the test fail
    // if the message is built more than one time.
    EasyMock.expect(mockTruck.getTruckPosition()).andReturn(null).once();

    // Switches both mocks from recording to replay; verify at the end fails if any expected call
    // was not made.
    EasyMock.replay(mockMove, mockTruck);

    RtgTruckValidationComponent component = new RtgTruckValidationComponent();
    component.checkTruckPosition(mockTruck);

    Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_NOT_READY_FOR_TRANSFER,
        errorMessageCapture.getValue().getMessageKey());

    EasyMock.verify(mockMove, mockTruck);
  }

  @Test
  public void testInboundMoveTruckNotReadyForTransfer() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

    builder.createCrane()
        .withCheRange(builder.range("T1", 4, 8, 1, 1))
        .withCheRange(builder.range("A1", 4, 8, 1, 4));

    // The truck arrives at T1 position 1 while the move starts at T1 position 6, and the test
    // expects that mismatch to leave the move not ready for transfer.
    builder.createInboundMove()
        .withMoveKind(WiMoveKindEnum.VeslDisch)
        .from(builder.coordinate("T1", 6, 1, 1))
        .to(builder.coordinate("A1", 6, 1, 1))
        .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
        .assignTo(builder.lastCrane())
        .writeRtgMoveEntity();

    harness().writeModel(builder);

    RtgSequencerResults result = runRtgSequencer(builder.getLaneName());
    UserMessage message = result.getOnlyMove().getUserMessage();

    Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_TRUCK_NOT_READY_FOR_TRANSFER,
        message.getMessageKey());
  }
}
