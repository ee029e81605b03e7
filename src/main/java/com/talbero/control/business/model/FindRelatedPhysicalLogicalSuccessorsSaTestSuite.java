/*
 * Checks which work instructions the vessel-load successor finder reports for selected load WIs,
 * first while they are planned and then after they are marked complete. setUp builds the vessel
 * visit, the QC CHE and the bin model once, and purges units before every test. Each test plans
 * the 24 units onto a slot list in load order, maps each WI sequence to its WI gkey, and ends that
 * session. A new session then passes single WIs to getPhysicalAndLogicalSuccessors, compares the
 * result with the expected gkeys, completes the same WIs with completeWi and repeats the identical
 * checks, so completing the queried WI must not change its successors.
 */
package com.talbero.control.business.model;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.BaseVesselLoadPositionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SA test case for finding the physical and logical successor work instructions of vessel load work instructions,
 * before and after the work instructions are completed.
 *
 * @see VesselLoadWiSuccessorFinder
 */
public class FindRelatedPhysicalLogicalSuccessorsSaTestSuite extends BaseVesselLoadPositionTestCase {

  /**
   * Used only to force-log the actual and expected successors at info level in each comparison.
   */
  private static final Logger LOGGER = Logger.getLogger(FindRelatedPhysicalLogicalSuccessorsSaTestSuite.class);
  /**
   * Static, so the vessel visit, CHE and bin model are built by the first setUp only and reused by
   * later tests in the same JVM.
   */
  private static boolean _testEnvInitialized;

  /**
   * CHE name passed to initQcChe and planSingleLoad; QCTP is the second name given to initQcChe.
   */
  private static final String QC101 = "QC101";
  private static final String QCTP = "QC101T";

  /**
   * Slots planned for the units, in load sequence order. The predecessor and successor sequences are not used.
   */
  private static final List<SlotSequence> TIER_OUTBOARD_SEQ
          = ImmutableList.<SlotSequence>builder()
          .add(new SlotSequence(1, "070104", null, 3))
          .add(new SlotSequence(2, "070204", null, 4))
          .add(new SlotSequence(3, "070106", 1, 5))
          .add(new SlotSequence(4, "070206", 2, 6))
          .add(new SlotSequence(5, "070108", 3, 8))
          .add(new SlotSequence(6, "070208", 4, 9))
          .add(new SlotSequence(7, "070310", null, 12))
          .add(new SlotSequence(8, "070110", 5, 13))
          .add(new SlotSequence(9, "070210", 6, 14))
          .add(new SlotSequence(10, "070410", null, 15))
          .add(new SlotSequence(11, "070512", null, 18))
          .add(new SlotSequence(12, "070312", 7, 19))
          .add(new SlotSequence(13, "070112", 8, 20))
          .add(new SlotSequence(14, "070212", 9, 21))
          .add(new SlotSequence(15, "070412", 10, 22))
          .add(new SlotSequence(16, "070612", null, 23))
          .add(new SlotSequence(17, "070714", null, null))
          .add(new SlotSequence(18, "070514", 11, null))
          .add(new SlotSequence(19, "070314", 12, null))
          .add(new SlotSequence(20, "070114", 13, null))
          .add(new SlotSequence(21, "070214", 14, null))
          .add(new SlotSequence(22, "070414", 15, null))
          .add(new SlotSequence(23, "070614", 16, null))
          .add(new SlotSequence(24, "070814", null, null))
          .build();

  /**
   * Holds the same 24 slots as TIER_OUTBOARD_SEQ in a different load order, and entry i is the
   * slot for UNITS[i]; for example 070714 is loaded first here but seventeenth in the other list.
   */
  private static final List<SlotSequence> STACK_INBOARD_SEQ
          = ImmutableList.<SlotSequence>builder()
          .add(new SlotSequence(1, "070714", null, null))
          .add(new SlotSequence(2, "070512", null, 3))
          .add(new SlotSequence(3, "070514", 2, null))
          .add(new SlotSequence(4, "070310", null, 5))
          .add(new SlotSequence(5, "070312", 4, 6))
          .add(new SlotSequence(6, "070314", 5, null))
          .add(new SlotSequence(7, "070104", null, 8))
          .add(new SlotSequence(8, "070106", 7, 9))
          .add(new SlotSequence(9, "070108", 8, 10))
          .add(new SlotSequence(10, "070110", 9, 11))
          .add(new SlotSequence(11, "070112", 10, 12))
          .add(new SlotSequence(12, "070114", 11, null))
          .add(new SlotSequence(13, "070204", null, 14))
          .add(new SlotSequence(14, "070206", 13, 15))
          .add(new SlotSequence(15, "070208", 14, 16))
          .add(new SlotSequence(16, "070210", 15, 17))
          .add(new SlotSequence(17, "070212", 16, 18))
          .add(new SlotSequence(18, "070214", 17, null))
          .add(new SlotSequence(19, "070410", null, 20))
          .add(new SlotSequence(20, "070412", 19, 21))
          .add(new SlotSequence(21, "070414", 20, null))
          .add(new SlotSequence(22, "070612", null, 23))
          .add(new SlotSequence(23, "070614", 22, null))
          .add(new SlotSequence(24, "070814", null, null))
          .build();

  /**
   * One unit per slot entry, in load order. planUnits asserts that this array and the slot list
   * have equal length, so both lists must keep 24 entries.
   */
  private static final String[] UNITS = {
          "RMCU1000001"
          , "RMCU2000002"
          , "RMCU3000003"
          , "RMCU4000004"
          , "RMCU5000005"
          , "RMCU6000006"
          , "RMCU7000007"
          , "RMCU8000008"
          , "RMCU9000009"
          , "RMCU1000010"
          , "RMCU1100011"
          , "RMCU1200012"
          , "RMCU1300013"
          , "RMCU1400014"
          , "RMCU1500015"
          , "RMCU1600016"
          , "RMCU1700017"
          , "RMCU1800018"
          , "RMCU1900019"
          , "RMCU2000020"
          , "RMCU2100021"
          , "RMCU2200022"
          , "RMCU2300023"
          , "RMCU2400024"
  };

  public FindRelatedPhysicalLogicalSuccessorsSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Each expected set here is the WI next in load sequence plus the WI whose sequence
   * TIER_OUTBOARD_SEQ gives as the last constructor argument. WI 5 expects 6 and 8; WI 17 has no
   * such entry and expects only 18; WI 24 is last and has none, so it expects nothing.
   */
  public void testRelatedPhysicalLogicalSuccessorsTierOutboard() throws BizViolation {
    // Planning runs in its own session; the checks below open a new one and reach the WIs only
    // through the gkeys in wiMap.
    startHibernateAtYard1111();
    // Plan all units from scratch
    final Map<Serializable, Serializable> wiMap = planUnits(UNITS, TIER_OUTBOARD_SEQ);
    endHibernate();

    startHibernateAtYard1111();
    // WI >> 1
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(1L)),
            Arrays.asList(wiMap.get(2L), wiMap.get(3L))
    );
    // WI >> 5
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(5L)),
            Arrays.asList(wiMap.get(6L), wiMap.get(8L)));

    // WI >> 15
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(15L)),
            Arrays.asList(wiMap.get(16L), wiMap.get(22L)));

    // WI >> 17
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(17L)),
            Collections.singletonList(wiMap.get(18L)));

    // WI >> 24
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(24L)),
            Collections.emptyList());

    /*
     * Move WI gkey 1, 5, 15, 17 & 24 to state COMPLETE
     * And verify successors again
     * WI >> 1, 5, 15, 17
     * They should report the same successors
     * WI >> 24 should still report no successors
     */

    completeWi(wiMap.get(1L));
    // Only the queried WIs are completed, and none of them is an expected successor. The checks
    // that follow run in the same session and expect the same sets as before completion.
    completeWi(wiMap.get(5L));
    completeWi(wiMap.get(15L));
    completeWi(wiMap.get(17L));
    completeWi(wiMap.get(24L));

    // WI >> 1
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(1L)),
            Arrays.asList(wiMap.get(2L), wiMap.get(3L))
    );
    // WI >> 5
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(5L)),
            Arrays.asList(wiMap.get(6L), wiMap.get(8L)));

    // WI >> 15
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(15L)),
            Arrays.asList(wiMap.get(16L), wiMap.get(22L)));

    // WI >> 17
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(17L)),
            Collections.singletonList(wiMap.get(18L)));

    // WI >> 24
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(24L)),
            Collections.emptyList());
    endHibernate();
  }

  /**
   * Here the next WI in sequence and the last constructor argument often coincide: WI 5's entry
   * names 6, which is also next, so a single gkey is expected. WI 1 and WI 18 name none and expect
   * only the next WI, 2 and 19.
   */
  public void testRelatedPhysicalLogicalSuccessorsStackInboard() throws BizViolation {
    startHibernateAtYard1111();
    // Plan all units from scratch
    final Map<Serializable, Serializable> wiMap = planUnits(UNITS, STACK_INBOARD_SEQ);
    endHibernate();

    startHibernateAtYard1111();
    // WI # 1
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(1L)),
            Collections.singletonList(wiMap.get(2L))
    );

    // WI # 3
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(3L)),
            Collections.singletonList(wiMap.get(4L)));

    // WI # 5
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(5L)),
            Collections.singletonList(wiMap.get(6L)));

    // WI # 9
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(9L)),
            Collections.singletonList(wiMap.get(10L)));

    // WI # 13
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(13L)),
            Collections.singletonList(wiMap.get(14L)));

    // WI # 18
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(18L)),
            Collections.singletonList(wiMap.get(19L)));

    // WI # 19
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(19L)),
             Collections.singletonList(wiMap.get(20L)));

    // WI # 24
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(24L)),
            Collections.emptyList());

    /*
     * Move WI gkey 1, 3, 5, 9, 13, 18, 19 & 24 to state COMPLETE
     * And verify successors again
     */

    completeWi(wiMap.get(1L));
    // WI 19 is both queried and the expected successor of WI 18, so after 19 is completed WI 18
    // must still report it.
    completeWi(wiMap.get(3L));
    completeWi(wiMap.get(5L));
    completeWi(wiMap.get(9L));
    completeWi(wiMap.get(13L));
    completeWi(wiMap.get(18L));
    completeWi(wiMap.get(19L));
    completeWi(wiMap.get(24L));

    // WI # 1
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(1L)),
            Collections.singletonList(wiMap.get(2L))
    );

    // WI # 3
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(3L)),
            Collections.singletonList(wiMap.get(4L)));

    // WI # 5
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(5L)),
            Collections.singletonList(wiMap.get(6L)));

    // WI # 9
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(9L)),
            Collections.singletonList(wiMap.get(10L)));

    // WI # 13
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(13L)),
            Collections.singletonList(wiMap.get(14L)));

    // WI # 18
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(18L)),
            Collections.singletonList(wiMap.get(19L)));

    // WI # 19
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(19L)),
            Collections.singletonList(wiMap.get(20L)));

    // WI # 24
    assertPhysicalAndLogicalSuccessorMatches(getPhysicalAndLogicalSuccessors(wiMap.get(24L)),
            Collections.emptyList());
    endHibernate();
  }

  /**
   * A Simple helper method to get (hydrate) WIs and find physical and logical successors of these WIs
   */
  @NotNull
  private static Collection<Serializable> getPhysicalAndLogicalSuccessors(@NotNull final Serializable... inWiGkeys) {
    // Accepts several gkeys, though the tests pass one; all hydrated WIs go into one collection,
    // so the finder is called once for the whole set.
    final Collection<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>(inWiGkeys.length);
    for (Serializable wiGkey : inWiGkeys) {
      workInstructions.add(WorkInstruction.hydrate(wiGkey));
    }
    // Find physical and logical successor WI Gkeys
    final Collection<Serializable> physicalAndLogicalSuccessors = new LinkedList<Serializable>();
    // The finder fills the supplied collection rather than returning one, so the result is
    // whatever it adds to this empty LinkedList.
    VesselLoadWiSuccessorFinder.loadVesselLoadSuccessorWiGkeysForWis(physicalAndLogicalSuccessors, workInstructions);
    return physicalAndLogicalSuccessors;
  }

  @NotNull
  private static Map<Serializable, Serializable> planUnits(@NotNull final String[] inUnits, @NotNull final List<SlotSequence> inSlotSequences)
          throws BizViolation {

    // The loop pairs UNITS[i] with slot entry i, so a length mismatch would plan units against the
    // wrong slots or make get(i) run past the list; failing here stops that early.
    assertEquals("Number of slot sequences should match the number of units",
            inUnits.length,
            inSlotSequences.size());
    final Map<Serializable, Serializable> wiMap = new LinkedHashMap<>(inUnits.length);
    for (int i = 0; i < inUnits.length; i++) {
      SlotSequence slotSequence = inSlotSequences.get(i);
      final Serializable wiGkey = ControlLoadDischargeTestUtils.planSingleLoad("DLTR01", QC101, inUnits[i], slotSequence.getSlot());
      WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
      assertNotNull("WorkInstruction should not be null", wi);
      // The i-th planned unit must get sequence i+1, so the first planSingleLoad call yields 1.
      // setUp purges the earlier units before each test, and the tests' lookups such as
      // wiMap.get(1L) depend on this numbering.
      assertEquals("Work instruction sequence should match ", Long.valueOf(i + 1), wi.getWiSequence());
      // Keys are the Long sequences from getWiSequence, so lookups must use long literals like 1L;
      // an Integer key 1 does not equal Long 1 and would return null.
      wiMap.put(wi.getWiSequence(), wi.getWiGkey());
    }
    return wiMap;
  }

  private static void assertPhysicalAndLogicalSuccessorMatches(@NotNull final Collection<Serializable> inActualPhysicalAndLogicalSuccessors,
                                                               @NotNull final Collection<Serializable> inExpectedWorkInstructions) {

    LogUtils.forceLogAtInfo(LOGGER,
            String.format("inActualPhysicalAndLogicalSuccessors(%s), inExpectedWorkInstructions(%s)",
                    inActualPhysicalAndLogicalSuccessors,
                    inExpectedWorkInstructions));
    // Sizes must match and every actual gkey must appear among the expected ones, and order is
    // ignored, so the finder may return successors in any order. An empty expected list therefore
    // requires an empty result, as for WI 24.
    assertEquals("Actual physical and logical successor size does not match expected ",
            inExpectedWorkInstructions.size(),
            inActualPhysicalAndLogicalSuccessors.size());

    assertTrue("Actual physical and logical successor does not match expected ",
            inExpectedWorkInstructions.containsAll(inActualPhysicalAndLogicalSuccessors));
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // The one-time block creates the vessel visit, the QC CHE with its point of work and the bin
    // model from the test data file, then sets the flag so later tests skip it.
    if (!_testEnvInitialized) {
      startHibernateAtYard1111();
      ControlLoadDischargeTestUtils.createTestVesselVisit("DLTR01", "HNKO", "HANJIN");
      Che qcChe = ControlTestUtils.initQcChe(QC101, QCTP);
      assertNotNull(qcChe);
      PointOfWork pow = PointOfWork.findPowByChe(qcChe);
      assertNotNull(pow);
      endHibernate();
      generateBinModelAndAssociateToVisit("HNKO", "testdata/HAN.HNKO.HANJIN KOBE.nsd", ShipLcgsModeEnum.KNOWN);
      _testEnvInitialized = true;
    }
    // Runs before every test, not only the first, so each test plans its 24 units onto a vessel
    // that holds none of the units left from earlier tests.
    purgeAllUnitsOnVessel("DLTR01");
    purgeUnits(UNITS);

    // Disable event distribution
    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   * A data only class to hold sequence data to pass to {@link FindRelatedPhysicalLogicalSuccessorsSaTestSuite#planUnits(String[], List)}.
   */
  private static class SlotSequence {
    final private String _slot;
    final private int _sequence;

    /**
     * Only the sequence and the slot are kept and the last two arguments are discarded, so
     * changing the tables' last two columns affects neither planning nor the finder's result.
     */
    SlotSequence(
            int inSequence,
            @NotNull String inSlot,
            @Nullable Integer inPhysicalPredecessorSeq, // currently unused
            @Nullable Integer inPhysicalSucessorSeq) // currently unused
    {
      _sequence = inSequence;
      _slot = inSlot;
    }

    int getSequence() {
      return _sequence;
    }

    @NotNull
    String getSlot() {
      return _slot;
    }
  }

  /**
   * A Simple helper method to complete a wi
   */
  private static void completeWi(@NotNull final Serializable inWiGkey) {
    // Both positions are asserted to be present, but only the to position is then used to move the
    // WI and its unit.
    final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
    assertNotNull(wi);
    LocPosition fromPos = wi.getWiFromPosition();
    assertNotNull(fromPos);
    LocPosition toPos = wi.getWiToPosition();
    assertNotNull(toPos);
    // Move the unit to the WI's target position and mark the WI complete
    wi.updateWiPosition(toPos);
    wi.getWiUfv().updateLastKnownPosition(toPos, new Date());
    // Nothing here ends the session, so the completed state is what the successor checks that
    // follow in the same session see.
    wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
  }
}
