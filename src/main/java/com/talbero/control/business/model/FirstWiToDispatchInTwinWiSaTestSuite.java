package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the method {@link TwinWiFromDifferentBlockDispatchOrderSelector#getWiToDispatchFirst()}.
 * <p>
 * Each case is checked with the twins passed in both orders; the result must not depend on that order.
 */
public class FirstWiToDispatchInTwinWiSaTestSuite {

  /**
   * 1) Test that both must fetch direct if second twin. In this case {@link
   * TwinWiFromDifferentBlockDispatchOrderSelector#getWiToDispatchFirst()} will always return the same wi.
   */
  @Test
  public void testBothMustFetchDirectIfSecondTwin() {
    WorkInstruction wi = getMockWi(1);
    WorkInstruction twinWi = getMockWi(2);
    // Until replay, the mocks are still recording and do not return the values set up in
    // getMockWi.
    EasyMock.replay(wi, twinWi);

    TestTwinWiFromDifferetBlockDispatchOrderSelector orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(
        wi,
        twinWi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(true);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(true);
    assertWiToDispatchFirstMatches(orderSelector, wi, true);

    // With both flags equal, swapping order changes nothing else, so the expected wi is the one
    // with sequence 1 in both orders.
    orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(twinWi, wi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(true);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(true);
    assertWiToDispatchFirstMatches(orderSelector, wi, true);
  }

  /**
   * 2) Only test that the twin is requested first. In this case {@link TwinWiFromDifferentBlockDispatchOrderSelector#getWiToDispatchFirst()}
   * will always return the twin.
   */
  @Test
  public void testTwinMustFetchDirectButNotFirst() {
    WorkInstruction wi = getMockWi(1);
    WorkInstruction twinWi = getMockWi(2);
    EasyMock.replay(wi, twinWi);

    TestTwinWiFromDifferetBlockDispatchOrderSelector orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(
        wi,
        twinWi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(false);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(true);
    assertWiToDispatchFirstMatches(orderSelector, twinWi, true);

    // Constructor order is swapped here; the setters below are also swapped so twinWi keeps true
    // and wi keeps false.
    orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(twinWi, wi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(true);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(false);
    assertWiToDispatchFirstMatches(orderSelector, twinWi, true);
  }

  /**
   * 3) Only the (original) 1st wi must fetch direct. In this test {@link TwinWiFromDifferentBlockDispatchOrderSelector#getWiToDispatchFirst()}
   * will always return the (original) 1st wi.
   */
  @Test
  public void testFirstTwinMustFetchDirectButNotSecond() {
    WorkInstruction wi = getMockWi(1);
    WorkInstruction twinWi = getMockWi(2);
    EasyMock.replay(wi, twinWi);

    TestTwinWiFromDifferetBlockDispatchOrderSelector orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(
        wi, twinWi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(true);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(false);
    assertWiToDispatchFirstMatches(orderSelector, wi, true);

    // The setters below are swapped with the order, so wi alone must still fetch direct.
    orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(twinWi, wi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(false);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(true);
    assertWiToDispatchFirstMatches(orderSelector, wi, true);
  }

  /**
   * 4) Test neither must fetch direct. In this case {@link TwinWiFromDifferentBlockDispatchOrderSelector#getWiToDispatchFirst()}
   * will return the  (original) 1st wi and the order is not enforced.
   */
  @Test
  public void testNoneMustFetchDirect() {
    WorkInstruction wi = getMockWi(1);
    WorkInstruction twinWi = getMockWi(2);
    EasyMock.replay(wi, twinWi);

    TestTwinWiFromDifferetBlockDispatchOrderSelector orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(
        wi,
        twinWi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(false);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(false);
    assertWiToDispatchFirstMatches(orderSelector, wi, false);

    // As in case 1, the tie leaves sequence 1 first whatever the order, but without enforcing it.
    orderSelector = new TestTwinWiFromDifferetBlockDispatchOrderSelector(twinWi, wi);
    orderSelector.setWiMustFetchDirectIfSecondTwin(false);
    orderSelector.setTwinWiMustFetchDirectIfSecondTwin(false);
    assertWiToDispatchFirstMatches(orderSelector, wi, false);
  }

  private static WorkInstruction getMockWi(long inWiSeq) {
    // On a nice mock, calls with no expectation return defaults (null, 0, false) instead of
    // failing.
    WorkInstruction wi = EasyMock.createNiceMock(WorkInstruction.class);
    // Each mock serves both selectors in a test, so recorded counts cover both. No verify is
    // called, so fewer calls do not fail.
    EasyMock.expect(wi.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(2);
    // The two mocks differ only in this sequence (1 or 2), which is the only data that can break a
    // tie between them.
    EasyMock.expect(wi.getWiSequence()).andReturn(inWiSeq).times(2);
    return wi;
  }

  private static void assertWiToDispatchFirstMatches(TwinWiFromDifferentBlockDispatchOrderSelector inOrderSelector,
      @NotNull WorkInstruction inExpectedWi, boolean inExpectedEnforceSeq)
  {
    WorkInstruction wiToDispatchFirst = inOrderSelector.getWiToDispatchFirst();
    WorkInstruction wiToDispatchSecond = inOrderSelector.getWiToDispatchSecond();
    boolean shouldEnforceSeq = inOrderSelector.shouldEnforceOrder();
    Assert.assertEquals("Expecting the work instruction to be dispatch first", inExpectedWi, wiToDispatchFirst);
    // Checks only that the second wi differs from the expected one, not which wi it is.
    Assert.assertNotEquals("Expecting the work instruction to be dispatch second", inExpectedWi, wiToDispatchSecond);
    Assert.assertEquals("Expecting enforce sequence to be ", inExpectedEnforceSeq, shouldEnforceSeq);
  }

  /**
   * Test subclass that lets each test set whether each wi must fetch direct if it is the second twin.
   */
  private static class TestTwinWiFromDifferetBlockDispatchOrderSelector extends TwinWiFromDifferentBlockDispatchOrderSelector {

    private WorkInstruction _wi;
    private WorkInstruction _twinWi;
    private boolean _wiMustFetchDirectIfSecondTwin;
    private boolean _twinWiMustFetchDirectIfSecondTwin;

    TestTwinWiFromDifferetBlockDispatchOrderSelector(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
      super(inWi, inTwinWi);
      // Kept so the override can tell whether a wi was passed as the first or the second argument.
      _wi = inWi;
      _twinWi = inTwinWi;
    }

    TwinWiFromDifferentBlockDispatchOrderSelector setWiMustFetchDirectIfSecondTwin(boolean inWiMustFetchDirectIfSecondTwin) {
      _wiMustFetchDirectIfSecondTwin = inWiMustFetchDirectIfSecondTwin;
      return this;
    }

    TwinWiFromDifferentBlockDispatchOrderSelector setTwinWiMustFetchDirectIfSecondTwin(boolean inWiMustFetchDirectIfSecondTwin) {
      _twinWiMustFetchDirectIfSecondTwin = inWiMustFetchDirectIfSecondTwin;
      return this;
    }

    @Override
    boolean isWiMustFetchDirectIfSecondTwin(WorkInstruction inWi, WorkInstruction inTwinWi) {
      // Flags are keyed by constructor position, not by mock. The first argument gets
      // _wiMustFetchDirectIfSecondTwin, so the swapped selectors below must swap the setter values
      // to keep each mock's flag.
      return inWi.equals(_wi)
          ? _wiMustFetchDirectIfSecondTwin
          : _twinWiMustFetchDirectIfSecondTwin;
    }
  }
}
