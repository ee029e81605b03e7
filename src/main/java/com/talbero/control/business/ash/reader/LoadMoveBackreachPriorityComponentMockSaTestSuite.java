/*
 * Tests adjustBackreachAvailabilityByPnrCarryCompleteMoves in isolation, for one POW that starts
 * with 3 lanes. A subclass replaces the query, the POW lookup and the backreach check with a fixed
 * list, so each test only chooses which mock WIs are pending CARRY_COMPLETE and how they are
 * twinned, then checks how many lanes are left. Every expectation, including those added when a
 * twin is paired, must be recorded before replay is called.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

public class LoadMoveBackreachPriorityComponentMockSaTestSuite extends TestCase {

  /**
   * With no fetched moves the count map stays empty, and the 0 default leaves all 3 lanes.
   */
  public void testAdjustBackreachAvailabilityNoFakeCarryCompleteMoves() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);

    new TestLoadMoveBackreachPriorityComponent(powGkey, Collections.emptyList()).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 3);
  }

  /**
   * Two single moves count once each: 3 − 2 = 1.
   */
  public void testAdjustBackreachAvailabilityForSingleMoves() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsSingle(1L, WiMoveStageEnum.CARRY_COMPLETE);
    WorkInstruction wi2 = createWiAsSingle(2L, WiMoveStageEnum.CARRY_COMPLETE);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi1, wi2)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 1);
  }

  /**
   * Both twins are fetched: wi1 counts and records wi2, then wi2 is skipped as an already-counted
   * companion, so 3 − 1 = 2.
   */
  public void testAdjustBackreachAvailabilityForTwinMoves() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsTwin(1L, WiMoveStageEnum.CARRY_COMPLETE, null);
    WorkInstruction wi2 = createWiAsTwin(2L, WiMoveStageEnum.CARRY_COMPLETE, wi1);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi1, wi2)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 2);
  }

  /**
   * Only wi2 is fetched; its companion wi1 is outside the list but at CARRY_COMPLETE, so the pair
   * still takes one lane and 2 remain.
   */
  public void testAdjustBackreachAvailabilityForFirstTwinAtBackreach() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsTwin(1L, WiMoveStageEnum.CARRY_COMPLETE, null);
    WorkInstruction wi2 = createWiAsTwin(2L, WiMoveStageEnum.CARRY_COMPLETE, wi1);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi2)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 2);
  }

  /**
   * A companion at PUT_UNDERWAY also makes wi2 count, leaving 2.
   */
  public void testAdjustBackreachAvailabilityForFirstTwinBeyondCarryComplete() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsTwin(1L, WiMoveStageEnum.PUT_UNDERWAY, null);
    WorkInstruction wi2 = createWiAsTwin(2L, WiMoveStageEnum.CARRY_COMPLETE, wi1);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi2)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 2);
  }

  /**
   * wi1 is fetched but its companion is still PLANNED, so nothing is counted and 3 lanes remain.
   */
  public void testAdjustBackreachAvailabilityForFirstTwinBecomesCarryComplete() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsTwin(1L, WiMoveStageEnum.CARRY_COMPLETE, null);
    WorkInstruction wi2 = createWiAsTwin(2L, WiMoveStageEnum.PLANNED, wi1);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi1)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 3);
  }

  /**
   * A companion at CARRY_READY fails the stage checks, so the count stays at 3.
   */
  public void testAdjustBackreachAvailabilityForFirstCarryCompleteSecondCarryReady() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsTwin(1L, WiMoveStageEnum.CARRY_COMPLETE, null);
    WorkInstruction wi2 = createWiAsTwin(2L, WiMoveStageEnum.CARRY_READY, wi1);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi1)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 3);
  }

  /**
   * CARRY_UNDERWAY is the boundary: a companion at that stage is not counted, so 3 lanes remain.
   */
  public void testAdjustBackreachAvailabilityForFirstCarryCompleteSecondCarryUnderway() {
    Long powGkey = 1L;
    Map<Long, Long> backreachAvailabilityMap = new HashMap<>();
    backreachAvailabilityMap.put(powGkey, 3L);
    WorkInstruction wi1 = createWiAsTwin(1L, WiMoveStageEnum.CARRY_COMPLETE, null);
    WorkInstruction wi2 = createWiAsTwin(2L, WiMoveStageEnum.CARRY_UNDERWAY, wi1);
    EasyMock.replay(wi1, wi2);

    new TestLoadMoveBackreachPriorityComponent(powGkey, ImmutableList.of(wi1)).adjustBackreachAvailabilityByPnrCarryCompleteMoves(backreachAvailabilityMap);

    Assert.assertTrue("", backreachAvailabilityMap.get(powGkey) == 3);
  }

  /**
   * Pairs the new mock with inTwinWi: the new WI reports PREV and the given twin NEXT, and each
   * returns the other from getTwinCompanion for either flag value. With a null twin only stage and
   * gkey are set, so the first twin is created that way and completed when its partner is made.
   */
  private WorkInstruction createWiAsTwin(Long inWiGkey, WiMoveStageEnum inWiMoveStage, WorkInstruction inTwinWi) {
    WorkInstruction mockWi = mockWi(inWiGkey, inWiMoveStage);
    if (inTwinWi != null) {
      EasyMock.expect(mockWi.getWiTwinWith()).andReturn(TwinWithEnum.PREV).anyTimes();
      EasyMock.expect(mockWi.getTwinCompanion(EasyMock.anyBoolean())).andReturn(inTwinWi).anyTimes();
      EasyMock.expect(inTwinWi.getWiTwinWith()).andReturn(TwinWithEnum.NEXT).anyTimes();
      EasyMock.expect(inTwinWi.getTwinCompanion(EasyMock.anyBoolean())).andReturn(mockWi).anyTimes();
    }

    return mockWi;
  }

  /**
   * A single reports TwinWithEnum.NONE, which sends it down the single-move branch of
   * countPnrCarryCompleteMoves.
   */
  private WorkInstruction createWiAsSingle(Long inWiGkey, WiMoveStageEnum inWiMoveStage) {
    WorkInstruction mockWi = mockWi(inWiGkey, inWiMoveStage);
    EasyMock.expect(mockWi.getWiTwinWith()).andReturn(TwinWithEnum.NONE).anyTimes();

    return mockWi;
  }

  private WorkInstruction mockWi(Long inWiGkey, WiMoveStageEnum inWiMoveStage) {
    // After replay, a default mock fails the test on any call without an expectation, so stage and
    // gkey are allowed any number of times.
    WorkInstruction mockWi = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(mockWi.getWiMoveStage()).andReturn(inWiMoveStage).anyTimes();
    EasyMock.expect(mockWi.getWiGkey()).andReturn(inWiGkey).anyTimes();

    return mockWi;
  }

  /**
   * Overrides the three data-access hooks so the counting logic runs on the fake list, with no
   * query or crane inventory lookup.
   */
  private static class TestLoadMoveBackreachPriorityComponent extends LoadMoveBackreachPriorityComponent {
    private TestLoadMoveBackreachPriorityComponent(Long inPowGkey, List<WorkInstruction> inFakeCarryCompleteWiList) {
      _powGkey = inPowGkey;
      _fakeCarryCompleteWiList.addAll(inFakeCarryCompleteWiList);
    }

    @Override
    protected Long resolvePowGkey(@NotNull WorkInstruction inWi) {
      // Every WI maps to the single POW under test.
      return _powGkey;
    }

    @Override
    protected boolean isContainerAtBackreach(@NotNull WorkInstruction inWi) {
      // Listed WIs are reported as not at the backreach, so each of them is eligible for counting.
      return !_fakeCarryCompleteWiList.contains(inWi);
    }

    @Override
    protected List<WorkInstruction> fetchPendingCarryCompleteMoves(@NotNull Set<Long> inPowGkeys) {
      // Ignores the POW set and returns the fake list itself, which handleTwinCarryCompleteMove
      // also uses for its companion membership check.
      return _fakeCarryCompleteWiList;
    }

    final List<WorkInstruction> _fakeCarryCompleteWiList = new ArrayList<>();
    Long _powGkey = -1L;
  }
}
