/*
 * Tests the advanced LOAD plan swap strategy. Each test builds a scenario (QC moves, stage
 * changes, AGV work assignments with job step times, detwinned WIs), lifts a container from an AGV
 * at the QC spreader, and then checks the WI sequences and slots that result. setUp switches the
 * yard model to "ADVLOSWAP", runs the base setup, and installs the advanced strategy into the
 * shared "loadPlanSwapHandler" bean before every test. The assertion overrides reopen the
 * Hibernate session so they read stored values rather than cached ones.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.model.QcMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class to drive advanced LOAD swap strategy test suites.
 *
 */
public class AdvancedStrategyLoadSwapSaTestSuite extends BaseLoadSwapTestCase {

  /**
   * Passes the test name through to the base test case.
   */
  public AdvancedStrategyLoadSwapSaTestSuite(@NotNull String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    // Called before super.setUp() so the base setup runs against this yard configuration.
    changeModelForYard1111("ADVLOSWAP"); // Change yard Config
    super.setUp();

    // The flag is static because JUnit builds a new instance for each test method, so the one-time
    // setup runs once per loaded class rather than once per test.
    if (!_testEnvInitialized) {
      performOneTimeSetup();
      _testEnvInitialized = true;
    }

    // The handler bean is shared, so its strategy is reset on every setUp; the casts throw
    // ClassCastException if the beans are of other types.
    BasicFlexiblePlanSwapHandler loadSwapHandler = (BasicFlexiblePlanSwapHandler) Roastery.getBean("loadPlanSwapHandler");
    loadSwapHandler.setStrategy((IFlexiblePlanSwapStrategy) Roastery.getBean("advancedLoadPlanSwapStrategy"));
  }

  /**
   * Scheduled moves looks like:  14 - 1 - 2
   */
  public void testBadSequenceSwapImprovedWithQcScheduler() throws Exception {
    // QC scheduled order is WI14 (1), WI1 (3), WI2 (13); after lifting WI14, it is expected to
    // take sequence 1 and slot 110382, with WI1 at 2 and WI2 at 14.
    setupTestPlans();
    startHibernateAtYard1111();
    createQcMove(_wi14, 1L); // schedule move 14 first
    createQcMove(_wi1, 3L);
    createQcMove(_wi2, 13L);
    // Commits the QC moves before a new session changes WI14's move stage.
    endHibernate();

    startHibernateAtYard1111();
    updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
    endHibernate();

    performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
    assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", null, null, null);
    assertSequencesAndPositions(_wi1.getWiGkey(), 2L, "110182", _wi2.getWiGkey(), 14L, "110582");
  }

  /**
   * Same expectations as the QC scheduler test, but no QC moves are created, so the swap has to
   * come from the AGV-based ordering.
   */
  public void testBadSequenceSwapImprovedWithAgvHeuristic() throws Exception {
    setupTestPlans();
    startHibernateAtYard1111();
    updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
    endHibernate();

    performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
    assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", null, null, null);
    assertSequencesAndPositions(_wi1.getWiGkey(), 2L, "110182", _wi2.getWiGkey(), 14L, "110582");
    // Closes the session that assertSequencesAndPositions leaves open.
    endHibernate();
  }

  public void testSwapImprovementIgnoresSwapActor() throws Exception {
    // Ensure that if there is an in progress move on a swap actor, it is ignored.
    setupTestPlans();
    // WI2 is made a put-underway move and WI3 gets a forward door direction in one session,
    // committed before the dispatches below.
    sessionForYard1111().invokeRunnable(() -> {
      WorkInstruction wi2 = WorkInstruction.hydrate(_wi2.getPrimaryKey());
      wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);

      WorkInstruction wi3 = WorkInstruction.hydrate(_wi3.getPrimaryKey());
      wi3.updateWiDoorDirection(DoorDirectionEnum.FWD);
    });
    // Breaks WI4's twin pair so it can be lifted and swapped as a single move.
    deTwin(_wi4.getWiGkey());

    // Do the unladen WI first, and make its start time 15 minutes after the laden one
    AtomicReference<Long> wa3Gkey = unladenDispatchWi(_wi3.getWiGkey(), _agv04Gkey);
    AtomicReference<Long> wa4Gkey = ladenDispatchWi(_wi4.getWiGkey(), _agv01Gkey);
    // WA4's job step starts now and WA3's starts 15 minutes later, so the laden AGV is the earlier
    // one.
    updateJobStepTime(wa4Gkey.get(), 0);
    updateJobStepTime(wa3Gkey.get(), 15);

    performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.C");
    // Expect no change
    super.assertSequencesAndPositions(_wi4.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 5L, "131282");
    // Repeats the WI4 check with WI5 as candidate; |1 - 4| = 3 is also above the threshold.
    super.assertSequencesAndPositions(_wi4.getWiGkey(), 1L, "110382", _wi5.getWiGkey(), 4L, "111282");
  }

  /**
   * Saves through the current session, so the caller must have one open, as the test does between
   * startHibernateAtYard1111 and endHibernate. Planned sequence copies the WI's sequence, while
   * the scheduled sequence is the order given by the test.
   */
  protected QcMove createQcMove(WorkInstruction inWorkInstruction, Long inScheduledSeq) {
    QcMove result = new QcMove();

    result.setQcmoveYard(ContextHelper.getThreadYard());
    result.setQcmoveQcGkey(qcChe.getCheGkey());
    result.setQcmoveWorkInstructionGkey(inWorkInstruction.getWiGkey());
    result.setQcmoveWorkQueueGkey(wq.getWqGkey());
    result.setQcmovePlannedSequence(inWorkInstruction.getWiSequence());
    result.setQcmoveMoveKindEnum(inWorkInstruction.getWiMoveKind());
    result.setQcmoveScheduledSequence(inScheduledSeq);

    WorkAssignment wa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(qcChe, WaMovePurposeEnum.QC_MOVE);
    // This Java assert only fires when assertions are enabled with -ea.
    assert wa != null;
    result.setQcmoveQcWorkAssignmentGkey(wa.getWorkassignmentGkey());

    _hibernateApi.save(result);

    return result;
  }

  /**
   * Ends and restarts the session before reading, and leaves the new session open for the caller.
   * The QC WI is checked if it is on the QC, or if a candidate is given and the two expected
   * sequences are within the threshold; e.g. 1 versus 14 gives 13 > 2, so only the QC rule
   * applies.
   */
  @Override
  protected void assertSequencesAndPositions(@NotNull Long inWiGkey1,
                                             @NotNull Long inExpectedWISequence,
                                             @NotNull String inExpectedWIPosition,
                                             @Nullable Long inWiGkey2,
                                             Long inExpectedCandidateSequence,
                                             String inExpectedCandidatePosition) {
    endHibernate();
    startHibernateAtYard1111(); // Avoid any caching of sequences & slots

    WorkInstruction wiOnQc = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey1);
    // The null check on inWiGkey2 runs first, so a null expected candidate sequence is never
    // unboxed when no candidate is given.
    boolean shouldAssert = FlexiblePlanSwapUtils.isHandledByQc(wiOnQc)
        || inWiGkey2 != null && Math.abs(inExpectedWISequence - inExpectedCandidateSequence) <= TEST_SEQ_DIFF_ASSERT_THRESHOLD;
    if (shouldAssert) {
      assertEquals("WI on QC has unexpected sequence number.", inExpectedWISequence, wiOnQc.getWiSequence());
      assertEquals("WI on QC has unexpected position.", inExpectedWIPosition, wiOnQc.getWiPosition().getPosSlot());
    }

    if (inWiGkey2 != null) {
      WorkInstruction wiCandidate = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey2);
      // When inWiGkey2 is given, inExpectedCandidateSequence must be non-null, or unboxing it
      // throws NullPointerException.
      shouldAssert = FlexiblePlanSwapUtils.isHandledByQc(wiCandidate)
          || Math.abs(inExpectedWISequence - inExpectedCandidateSequence) <= TEST_SEQ_DIFF_ASSERT_THRESHOLD;

      if (shouldAssert) {
        assertEquals("WI on QC has unexpected sequence number.", inExpectedCandidateSequence, wiCandidate.getWiSequence());
        assertEquals("Candidate WI has unexpected position.", inExpectedCandidatePosition, wiCandidate.getWiPosition().getPosSlot());
      }
    }
  }

  /**
   * The pair checks always run: sequences must differ by exactly 1, the first WI must be NEXT and
   * the second PREV. The expected sequence numbers are checked only for WIs handled by the QC.
   */
  @Override
  protected void assertSequencesAndPair(@NotNull Long inWIGkey, // sequence validate
                                        @NotNull Long inExpectedWISequence,
                                        @Nullable Long inTwinWiGkey, // twin validate
                                        Long inTwinWiSequence) {
    endHibernate();
    startHibernateAtYard1111(); // Avoid any caching of sequences & slots

    WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWIGkey);
    WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, inTwinWiGkey);

    assertTrue("WI is pair was broken:", Math.abs(wi1.getWiSequence().longValue() - wi2.getWiSequence().longValue()) == 1);
    assertTrue("WI is pair was broken:", wi1.getWiTwinWith() == TwinWithEnum.NEXT);
    assertTrue("WI is pair was broken:", wi2.getWiTwinWith() == TwinWithEnum.PREV);

    boolean shouldAssert = FlexiblePlanSwapUtils.isHandledByQc(wi1);

    if (shouldAssert) {
      assertEquals("WI on QC has unexpected sequence number.", inExpectedWISequence, wi1.getWiSequence());
    }

    shouldAssert = FlexiblePlanSwapUtils.isHandledByQc(wi2);

    if (shouldAssert) {
      assertEquals("WI on QC has unexpected sequence number.", inTwinWiSequence, wi2.getWiSequence());
    }
  }


  /**
   * Puts the WI on the AGV, gives it an accepted ITV_DELIVER assignment, and projects the
   * ship-to-drop step 7 to 9 minutes from now. The key is returned through an AtomicReference
   * because the lambda cannot assign a local variable, and throwIfError rethrows any failure from
   * the session.
   */
  private AtomicReference<Long> ladenDispatchWi(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
    final AtomicReference<Long> waGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      final Che che = Che.hydrate(inCheGkey);
      getControlDispatcher().correctWiOnItv(che, wi, CarryPositionEnum.UNKNOWN, DoorDirectionEnum.ANY);
      // Pushes the on-ITV correction to the database before the work assignment is created in the
      // same session.
      HibernateApi.getInstance().flush();
      WorkAssignment wa = WorkAssignment.create(che, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER);
      assertNotNull("Expecting a work assignment ", wa);
      wi.updateWiItvWorkAssignment(wa);
      Date timeNow = ArgoUtils.timeNow();
      JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.ATSHIPTODROPCNTR, JobExecutionOrderEnum.SINGLE, DateUtils.addMinutes(timeNow, 7), DateUtils.addMinutes(timeNow, 9));
      waGkey.set(wa.getWorkassignmentGkey());
    }).throwIfError();
    return waGkey;
  }

  /**
   * Only the first ATSHIPTODROPCNTR projection is moved, to now plus inDeltaMins; e.g. 15 sets it
   * a quarter hour ahead. The assertion fails if the assignment has none.
   */
  private void updateJobStepTime(@NotNull Long inWaGkey, @NotNull int inDeltaMins) {
    sessionForYard1111().invokeRunnable(() -> {
      List<JobStepProjection> jsp = JobStepProjection.findJobStepProjection(inWaGkey, CheJobStepStateEnum.ATSHIPTODROPCNTR);
      assertFalse("Expecting non empty job step projections for work assignment ", jsp.isEmpty());
      JobStepProjection jobStepProjection = jsp.get(0);
      jobStepProjection.updateStartTime(DateUtils.addMinutes(ArgoUtils.timeNow(), inDeltaMins));
    }).throwIfError();
  }

  /**
   * Unlike the laden dispatch, the WI is not corrected onto the AGV; it only gets an accepted
   * ITV_RECEIVE assignment with the same 7 to 9 minute projection.
   */
  private AtomicReference<Long> unladenDispatchWi(@NotNull Long inWiGkey, @NotNull Long inCheGkey) {
    final AtomicReference<Long> waGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      final Che che = Che.hydrate(inCheGkey);
      WorkAssignment wa = WorkAssignment.create(che, WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);
      assertNotNull("Expecting a work assignment ", wa);
      wi.updateWiItvWorkAssignment(wa);
      Date timeNow = ArgoUtils.timeNow();
      JobStepProjection.createJobStepProjection(wa, CheJobStepStateEnum.ATSHIPTODROPCNTR, JobExecutionOrderEnum.SINGLE, DateUtils.addMinutes(timeNow, 7), DateUtils.addMinutes(timeNow, 9));
      waGkey.set(wa.getWorkassignmentGkey());
    }).throwIfError();
    return waGkey;
  }

  /**
   * Clears the twin link and intended-put flag on both sides; does nothing when the WI has no twin
   * companion.
   */
  private void deTwin(@NotNull Long inWiGkey) {
    sessionForYard1111().invokeRunnable(() -> {
        final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
        final WorkInstruction twinWi = wi.getTwinCompanion();
        if (twinWi == null) {
          return; // nothing to do
        }
        wi.updateWiTwinWith(TwinWithEnum.NONE);
        twinWi.updateWiTwinWith(TwinWithEnum.NONE);
        wi.updateWiTwinIntendedPut(false);
        twinWi.updateWiTwinIntendedPut(false);
    }).throwIfError();
  }

  /**
   * Number of cntr difference threshold to assert position / sequence for WIs not handled at QC
   */
  private static int TEST_SEQ_DIFF_ASSERT_THRESHOLD = 2;

  /**
   * Static so the guard in setUp survives across test instances.
   */
  private static boolean _testEnvInitialized = false;

  private static final Logger LOGGER = LogManager.getLogger(AdvancedLoadPlanSwapStrategy.class);
}
