/*
 * Mock-based tests that check TwinMoveSequenceComponent's first-twin detection and companion
 * linking apart from any database. The first test feeds isFirstTwin a move whose related AGV work
 * instruction twins with NEXT. The second links two work instructions as twins and makes the
 * static weight check report them over the limit. It also stubs resolveSnapshotMove on a partial
 * mock, then captures the key and value written onto the first snapshot move. PowerMock runs the
 * suite so the static call can be stubbed.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.easymock.IMockBuilder;
import org.jetbrains.annotations.NotNull;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit3.PowerMockSuite;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * Mock based tests for {@link com.talbero.control.business.asc.reader.TwinMoveSequenceComponent}
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({
    // The class holding the static weight check must be prepared here, or PowerMock cannot stub
    // isWeightWithinLimitForHandling in the second test.
    InventoryControlUtils.class,
})
public class TwinMoveSequenceComponentMockSaTestSuite extends TestCase {

  public TwinMoveSequenceComponentMockSaTestSuite(@NotNull final String inS) {
    super(inS);
  }

  // The PowerMockSuite wrapper loads the JUnit 3 tests through PowerMock's class loader, which the
  // static mocking needs.
  public static TestSuite suite() throws Exception {
    return new PowerMockSuite(TwinMoveSequenceComponentMockSaTestSuite.class.getSimpleName(), TwinMoveSequenceComponentMockSaTestSuite.class);
  }

  public void testIsFirstTwin() {
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(wi.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).atLeastOnce();

    ICandidateMove candidateMove = EasyMock.createMock(ICandidateMove.class);
    // resolveAhtWi asks getRelatedAgvWi first and only falls back to getWorkInstruction on null,
    // so this one expectation covers the lookup.
    EasyMock.expect(candidateMove.getRelatedAgvWi()).andReturn(wi).atLeastOnce();

    EasyMock.replay(wi, candidateMove);

    // isFirstTwin does not read _candidateMoves, so beforeProcess need not run before the call.
    TwinMoveSequenceComponent component = new TwinMoveSequenceComponent();
    assertTrue("Move is first twin", component.isFirstTwin(candidateMove));
  }

  @SuppressWarnings("ConstantConditions")
  public void testSetSingleCarryCompanionIfTotalWeightExceedsLimit() {
    // first twin
    UnitFacilityVisit ufv1 = EasyMock.createMock(UnitFacilityVisit.class);
    UnitFacilityVisit ufv2 = EasyMock.createMock(UnitFacilityVisit.class);

    WorkInstruction wi1 = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(wi1.getWiGkey()).andReturn(1L).anyTimes();
    EasyMock.expect(wi1.getWiUfv()).andReturn(ufv1).anyTimes();

    IAscMove ascMove1 = EasyMock.createMock(IAscMove.class);

    ICandidateMove candidateMove1 = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove1.getSnapshotMove()).andReturn(ascMove1).anyTimes();
    EasyMock.expect(candidateMove1.getRelatedAgvWi()).andReturn(wi1).anyTimes();
    // Both sources return wi1, so resolveAhtWi yields wi1 whichever branch it takes.
    EasyMock.expect(candidateMove1.getWorkInstruction()).andReturn(wi1).anyTimes();

    // sneak in test for Snapshot move resolution
    WorkInstruction wi2 = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(wi2.getWiGkey()).andReturn(2L).anyTimes();
    EasyMock.expect(wi2.getWiUfv()).andReturn(ufv2).anyTimes();

    IAscMove ascMove2 = EasyMock.createMock(IAscMove.class);

    ICandidateMove candidateMove2 = EasyMock.createMock(ICandidateMove.class);
    EasyMock.expect(candidateMove2.getSnapshotMove()).andReturn(ascMove2).anyTimes();
    EasyMock.expect(candidateMove2.getWorkInstruction()).andReturn(wi2).anyTimes();

    // setSingleCarryCompanionIfTotalWeightExceedsLimit reads this companion and then its unit
    // facility visit, ufv2.
    EasyMock.expect(wi1.getTwinCompanion()).andReturn(wi2).anyTimes();

    Capture<String> keyCapture = new Capture<String>();
    Capture<IAscMove> valueCapture = new Capture<IAscMove>();
    // While the mock is recording, this call registers the expected setter and captures the
    // arguments setCompanion passes.
    ascMove1.setOptionalProperty(EasyMock.capture(keyCapture), EasyMock.capture(valueCapture));

    IMockBuilder<TwinMoveSequenceComponent> componentMockBuilder = EasyMock.createMockBuilder(TwinMoveSequenceComponent.class);
    // Only resolveSnapshotMove is mocked; the other methods run for real, and the stub means
    // _candidateMoves is never consulted.
    TwinMoveSequenceComponent component = componentMockBuilder.addMockedMethod("resolveSnapshotMove").createMock();
    EasyMock.expect(component.resolveSnapshotMove(wi2)).andReturn(ascMove2);

    // sneak in weight limit test for candidate moves
    PowerMock.mockStatic(InventoryControlUtils.class);
    // Returning false means "not within limit", so the component takes the branch that calls
    // setCompanion and returns true.
    EasyMock.expect(InventoryControlUtils.isWeightWithinLimitForHandling(
        EasyMock.<CheKindEnum>anyObject(),
        EasyMock.<CheUnitHandlingTypeEnum>anyObject(),
        EasyMock.<UnitFacilityVisit>anyObject(),
        EasyMock.<UnitFacilityVisit>anyObject())).andReturn(false).anyTimes();

    EasyMock.replay(wi1, ascMove1, candidateMove1,
                    wi2, ascMove2, candidateMove2,
                    component);
    // replayAll switches the static mock to replay mode; the instance mocks were switched by
    // EasyMock.replay above.
    PowerMock.replayAll();

    // when
    assertTrue("Move should have the property IAscMove.TWIN_COMPANION", component.setSingleCarryCompanionIfTotalWeightExceedsLimit(candidateMove1));

    // then
    assertEquals("Twin companion property NOT set", "TWIN_COMPANION", keyCapture.getValue());
    // The stored value must be the move the stubbed resolveSnapshotMove returned for wi2.
    assertEquals("Move1 must have twin companion set as = ", ascMove2, valueCapture.getValue());
  }

}
