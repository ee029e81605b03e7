/*
 * Unit tests for CarmgTargetTimeComponent built on EasyMock mocks of candidate moves, work
 * instructions and snapshot moves. Most tests record the calls they expect, switch the mocks to
 * replay, call one component method, assert on its result, then verify that each recorded call
 * happened. They check that twin detection answers false when the related work instruction, the
 * twin companion or any road partner is missing. They also check that partner lookup gives an
 * empty list without a truck visit gkey, that bay index lookup is empty for null or bare
 * positions, that the base offset is keyed by move category, and that the target time takes the
 * intrastack deadline when no interchange time exists.
 */
package com.talbero.control.business.asc.reader.carmg;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.easymock.EasyMock;

public class CarmgTargetTimeComponentMockSaTestSuite extends TestCase {

  public CarmgTargetTimeComponentMockSaTestSuite(String inS) { super(inS); }

  /**
   * 1. candidateMove.getRelatedUtrWi() --> null
   * - expect candidateMove.addAuditMessage() to be called
   */
  public void testIsSecondTwinUtrNullRelatedUtrWi() {
    // 1. candidateMove.getRelatedUtrWi() --> null
    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove.getRelatedUtrWi()).andReturn(null).once();
    // A void call is recorded by making it on the mock, and expectLastCall confirms it; the level
    // and message must match exactly, or the strict mock rejects the call.
    candidateMove.addAuditMessage(Level.WARN, "cannot find utr wi");
    EasyMock.expectLastCall();

    // Replay ends recording, so from here any call not recorded above fails on this strict mock.
    EasyMock.replay(candidateMove);

    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    assertFalse(component.isSecondTwinUtr(candidateMove));

    EasyMock.verify(candidateMove);
  }

  /**
   * 1. workInstruction.getTwinCompanion() --> null
   * 2. candidateMove.getRelatedUtrWi() --> utrWi
   */
  public void testIsSecondTwinUtrNoCarryTwin() {
    // 1. workInstruction.getTwinCompanion() --> null
    WorkInstruction utrWi = EasyMock.createMock(WorkInstruction.class);
    // A null twin companion means no carried twin, so the component must answer false; once()
    // makes a second lookup fail.
    EasyMock.expect(utrWi.getTwinCompanion()).andReturn(null).once();

    // 2. candidateMove.getRelatedUtrWi() --> utrWi
    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove.getRelatedUtrWi()).andReturn(utrWi).once();

    EasyMock.replay(candidateMove, utrWi);

    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    assertFalse(component.isSecondTwinUtr(candidateMove));

    EasyMock.verify(candidateMove, utrWi);
  }

  /**
   * Checks that a move that is neither road transport nor UTR-related is never treated as a second
   * twin.
   */
  public void testIsSecondTwinAtThisBlock(ICandidateMove inCandidateMove) {
    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove.isTransportTypeRoad()).andReturn(false).once();
    EasyMock.expect(candidateMove.isUtrRelatedMove()).andReturn(false).once();

    EasyMock.replay(candidateMove);

    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    assertFalse(component.isSecondTwinAtThisBlock(candidateMove));

    EasyMock.verify(candidateMove);
  }

  public void testIsSecondTwinRoadNoPartners() {
    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);

    // Partial mock: only getPartnerRoadWis is stubbed, while isSecondTwinRoad runs its real code
    // against that stub.
    CarmgTargetTimeComponent component
      = EasyMock.createMockBuilder(CarmgTargetTimeComponent.class).addMockedMethod("getPartnerRoadWis").createMock();
    EasyMock.expect(component.getPartnerRoadWis(candidateMove)).andReturn(Collections.emptyList()).once();

    // candidateMove records nothing, so any direct call on it would fail; an empty partner list
    // alone must give false.
    EasyMock.replay(candidateMove, component);

    assertFalse(component.isSecondTwinRoad(candidateMove));

    EasyMock.verify(candidateMove, component);
  }

  public void testGetPartnerRoadWisNullTruckVisitGkey() {
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(wi.getWiTvGkey()).andReturn(null).once();

    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove.getWorkInstruction()).andReturn(wi).once();
    // With no truck visit gkey, partners cannot be found, so a warning is expected before the
    // empty list is returned.
    candidateMove.addAuditMessage(Level.WARN, "cannot find truck visit gkey");
    EasyMock.expectLastCall();

    EasyMock.replay(wi, candidateMove);

    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    List<WorkInstruction> wis = component.getPartnerRoadWis(candidateMove);
    assertTrue(wis.isEmpty());

    EasyMock.verify(wi, candidateMove);
  }

  public void testGetSectionIndexForPositionNull() {
    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    // A null position must give an empty OptionalInt, not null.
    OptionalInt response = component.getBayIndexForPositionInStowageBlock(null);
    assertNotNull(response);
    assertFalse(response.isPresent());
  }

  public void testGetSectionIndexForNullPosBin(){
    // A LocPosition from the no-arg constructor must also give an empty result.
    LocPosition position = new LocPosition();
    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    OptionalInt response = component.getBayIndexForPositionInStowageBlock(position);
    assertNotNull(response);
    assertFalse(response.isPresent());
  }

  public void testGetBaseOffset() {
    String categoryName = "categoryName";

    BasicAscMove move = new BasicAscMove("move1", "move1");
    move.setMoveCategory(new BasicAscMoveCategory(categoryName));
    ICandidateMove candidate = createMockCandidateMove(move);

    Map<String,Number> offsets = new HashMap<String,Number>();
    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    // The map is held by reference, so the puts below change what getBaseOffset sees: empty gives
    // 0, only otherCategory=390 still gives 0, and categoryName=1090 gives 1090.
    component._latenessOffsets = offsets;

    assertEquals(0, component.getBaseOffset(candidate));

    offsets.put("otherCategory", 390);
    assertEquals(0, component.getBaseOffset(candidate));

    offsets.put(categoryName, 1090);
    assertEquals(1090, component.getBaseOffset(candidate));

    // The candidate was already replayed in the helper, so it is only verified here.
    EasyMock.verify(candidate);
  }

  public void testGetTargetTimeIntrastackDeadline() {
    Date date = new Date();
    
    IAscMove move = EasyMock.createMock(IAscMove.class);
    // A null interchange time sends the component to the intrastack deadline, and the same Date
    // instance is expected back.
    EasyMock.expect(move.getTransportInterchangeTime()).andReturn(null).once();
    EasyMock.expect(move.getIntrastackDeadline()).andReturn(date).once();

    EasyMock.replay(move);

    CarmgTargetTimeComponent component = new CarmgTargetTimeComponent();
    Date targetTime = component.getTargetTimeMaybeNull(createMockCandidateMove(move));

    assertEquals("unexpected target time with intrastack deadline", date, targetTime);

    EasyMock.verify(move);
  }

  /**
   * Returns a nice mock already in replay, so unrecorded calls get defaults (null, false, 0)
   * instead of failing, and callers must not replay it again.
   */
  ICandidateMove createMockCandidateMove(IAscMove inMove) {
    ICandidateMove cMove =
        (ICandidateMove) EasyMock.createNiceMock(ICandidateMove.class);

    EasyMock.expect(cMove.getSnapshotMove()).andReturn(inMove).anyTimes();

    EasyMock.replay(cMove);

    return cMove;
  }
}
