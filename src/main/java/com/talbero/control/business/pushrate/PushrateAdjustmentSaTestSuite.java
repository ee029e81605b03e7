package com.talbero.control.business.pushrate;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.craneactivity.CraneActivityModel;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

public class PushrateAdjustmentSaTestSuite extends BasePushrateOffsetDbTestCase {
  /**
   * Delay type code created with dispatch stopped in createCraneDelayTypes.
   */
  private static final String CDT_DISP_STOPPPED = "CDTDS";
  private static final String CDT_DISP_NOT_STOPPPED = "CDTDNS";

  public PushrateAdjustmentSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }


  /**
   * Creates the crane delay types used by the suite and enables debug logging for the control business package.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    sessionForYard1111().invokeRunnable(() -> createCraneDelayTypes()).throwIfError();
    LogUtils.setLogLevel("com.talbero.control.business", Level.DEBUG);
  }

  public void testLoadPushrateOffsetAdjustment() {
    //Let's create load WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 10))).throwIfError();

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10);
    // With no WI underway, the offset is 240. Each load WI moved to PUT_UNDERWAY adds 120: one
    // gives 360, and four give 720.
    assertPowBasePushrateOffset("POW1", 240l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);

    // if push rate changed again, but to zero, all the updates will be skipped
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 240l);
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);

    //Move some wis to PUT underway
    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    //Move more wis to PUT underway
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.PUT_UNDERWAY);
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 720l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(4), -20l);
    assertRelativePushrate(wiGkey.get().get(5), -10l);
    assertRelativePushrate(wiGkey.get().get(6), 0l);
  }

  public void testTwinLoadPushrateOffsetAdjustment() {
    //Let's create load WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 10))).throwIfError();

    //Plan work instructions - twin
    twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
    twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
    twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
    twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 240l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), -10l);
    assertRelativePushrate(wiGkey.get().get(4), 0l);
    assertRelativePushrate(wiGkey.get().get(5), 0l);

    // if push rate changed again, but to zero, all the updates will be skipped
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 240l);

    //Move some wis to PUT underway
    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY);
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    // A twin pair going underway together adds one 120 s step (240 to 360), not two.
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(2), -20l);
    assertRelativePushrate(wiGkey.get().get(3), -20l);
    assertRelativePushrate(wiGkey.get().get(4), -10l);
    assertRelativePushrate(wiGkey.get().get(5), -10l);
    assertRelativePushrate(wiGkey.get().get(6), 0l);
    assertRelativePushrate(wiGkey.get().get(7), 0l);
  }

  public void testTandLoadPushrateOffsetAdjustment() {
    //Let's create load WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 10))).throwIfError();

    //Plan work instructions - tandem
    tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
    tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
    tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
    tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    // if push rate changed again, but to zero, all the updates will be skipped
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 360l);

    //Move some wis to PUT underway
    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY);
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    // Two tandem WIs going underway add 240 (360 to 600), one step each, unlike a twin pair.
    assertPowBasePushrateOffset("POW1", 600l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(2), -30l);
    assertRelativePushrate(wiGkey.get().get(3), -20l);
    assertRelativePushrate(wiGkey.get().get(4), -10l);
    assertRelativePushrate(wiGkey.get().get(5), 0l);

    //Move more wis to PUT underway
    updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(3), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(4), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(5), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(6), WiMoveStageEnum.PUT_UNDERWAY);
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 1080l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(7), -20l);
    assertRelativePushrate(wiGkey.get().get(8), -10l);
    assertRelativePushrate(wiGkey.get().get(9), 0l);
  }

  public void testTandLoadPushrateOffsetAdjustmentFirstThreeBypassed() {
    //Let's create load WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 10))).throwIfError();

    //Plan work instructions - tandem
    tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
    tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
    tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
    tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    // if push rate changed again, but to zero, all the updates will be skipped
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 360l);

    //Set first 3 wis as bypassed
    updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);
    updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);
    updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(3), -30l);
    assertRelativePushrate(wiGkey.get().get(4), -20l);
    assertRelativePushrate(wiGkey.get().get(5), -10l);
    assertRelativePushrate(wiGkey.get().get(6), 0l);

    // if push rate changed again, but to zero, all the updates will be skipped
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 360l);
    assertRelativePushrate(wiGkey.get().get(3), -30l);
    assertRelativePushrate(wiGkey.get().get(4), -20l);
    assertRelativePushrate(wiGkey.get().get(5), -10l);
    assertRelativePushrate(wiGkey.get().get(6), 0l);

    //move bypassed wis to none state
    updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.NONE);
    updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.NONE);
    updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.NONE);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);

    //previously bypassed wis now have the lowest pushrates
    assertPowBasePushrateOffset("POW1", 360l);
    // Once back in NONE, WIs 0–3 regain the window and WIs 4–6 follow in 120 s steps.
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);
    assertRelativePushrate(wiGkey.get().get(4), 120l);
    assertRelativePushrate(wiGkey.get().get(5), 240l);
    assertRelativePushrate(wiGkey.get().get(6), 360l);
  }

  public void testQuadLoadPushrateOffsetAdjustment() {
    //Let's create load WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 10))).throwIfError();
    Date refTime = ArgoUtils.timeNow();

    // create crane activity
    AtomicLong caGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      Date startTime = DateUtils.addMinutes(refTime, 30);
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 60);
      caGkey.set(ca.getCraneactivityGkey());
    }).throwIfError();

    //Plan work instructions - quad
    tandemPlans(wiGkey.get().get(0), wiGkey.get().get(1), wiGkey.get().get(2), wiGkey.get().get(3));
    tandemPlans(wiGkey.get().get(4), wiGkey.get().get(5), wiGkey.get().get(6), wiGkey.get().get(7));

    //Push rate is changed so pow pushrate offset is recalculated
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -30l);
    assertRelativePushrate(wiGkey.get().get(2), -20l);
    assertRelativePushrate(wiGkey.get().get(3), -20l);
    assertRelativePushrate(wiGkey.get().get(4), -10l);
    assertRelativePushrate(wiGkey.get().get(5), -10l);
    assertRelativePushrate(wiGkey.get().get(6), 0l);
    assertRelativePushrate(wiGkey.get().get(7), 0l);

    //change crane activity time to start after 4 minutes
    updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 4));
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6);
    assertPowBasePushrateOffset("POW1", 120l);

    //WIs before the crane activity get a negative offset
    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    //WIs after the crane activity start are pushed by the crane activity duration
    assertRelativePushrate(wiGkey.get().get(4), 120 * 32);
    assertRelativePushrate(wiGkey.get().get(5), 120 * 32);
    assertRelativePushrate(wiGkey.get().get(6), 120 * 33);
    assertRelativePushrate(wiGkey.get().get(7), 120 * 33);
    // WI8 and WI9 were not passed to tandemPlans, so each takes its own 2-minute step (68 and 70
    // min) instead of sharing one.
    assertRelativePushrate(wiGkey.get().get(8), 120 * 34);
    assertRelativePushrate(wiGkey.get().get(9), 120 * 35);

    // if push rate changed again, but to zero, all the updates will be skipped
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 120l);

    //change crane activity time to start after 6 minutes
    updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 6));
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6);
    assertPowBasePushrateOffset("POW1", 240l);

    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), -10l);
    assertRelativePushrate(wiGkey.get().get(4), 0l);
    assertRelativePushrate(wiGkey.get().get(5), 0l);
    //same old offset is applied on WIs with pushrates more than 6 minutes
    assertRelativePushrate(wiGkey.get().get(6), 120l * 33);
    assertRelativePushrate(wiGkey.get().get(7), 120l * 33);
    assertRelativePushrate(wiGkey.get().get(8), 120l * 34);
    assertRelativePushrate(wiGkey.get().get(9), 120l * 35);

    //Bypass first 3 wis
    updateWiSuspendState(wiGkey.get().get(0), WiSuspendStateEnum.BYPASS);
    updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);
    updateWiSuspendState(wiGkey.get().get(2), WiSuspendStateEnum.BYPASS);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 240l);

    //bypassed WIs and their quad partner have a relative pushrate of -1
    assertRelativePushrate(wiGkey.get().get(0), -1l);
    assertRelativePushrate(wiGkey.get().get(1), -1l);
    assertRelativePushrate(wiGkey.get().get(2), -1l);
    assertRelativePushrate(wiGkey.get().get(3), -1l);
    assertRelativePushrate(wiGkey.get().get(4), -20l);
    assertRelativePushrate(wiGkey.get().get(5), -20l);
    assertRelativePushrate(wiGkey.get().get(6), -10l);
    assertRelativePushrate(wiGkey.get().get(7), -10l);
    assertRelativePushrate(wiGkey.get().get(8), 0l);
    // The bypassed WIs leave the window, so WIs 4–8 move into it. WI9 stays at 3960 s, after the
    // crane activity.
    assertRelativePushrate(wiGkey.get().get(9), 120l * 33);
  }

  public void testDischPushrateOffsetAdjustment() {
    //Let's create disch WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 10))).throwIfError();

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 240l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);

    //Move 2nd disch wi to bypass
    updateWiSuspendState(wiGkey.get().get(1), WiSuspendStateEnum.BYPASS);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 9);
    //pow offset will be same but WIs offset can be changed
    assertPowBasePushrateOffset("POW1", 240l);
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    // -1 marks the bypassed WI. WI2 moves up into its -10 slot.
    assertRelativePushrate(wiGkey.get().get(1), -1l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    //let' move disch plans to underway
    for (int ii = 0; ii < 9; ii++) {
      updateWiMoveStage(wiGkey.get().get(ii), WiMoveStageEnum.CARRY_UNDERWAY);
    }
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 960l);
    //10th WI will have synchronized pushrate , 0 offset
    assertRelativePushrate(wiGkey.get().get(9), 0l);
  }

  public void testDischPushrateOffsetAdjustmentOneOccupied() {
    //Let's create disch WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 10))).throwIfError();
    Date refTime = ArgoUtils.timeNow();

    AtomicLong ca1Gkey = new AtomicLong();
    AtomicLong ca2Gkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      //Add a pre WQ CA with duration of 20 minutes
      WorkQueue dischWq1 = findWq("DWQ1");
      CraneActivity ca1 = createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 20);
      ca1Gkey.set(ca1.getCraneactivityGkey());

      //Add a shift CA with duration of 10 minutes
      Date startTime = DateUtils.addMinutes(refTime, 25);
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      CraneActivity ca2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 10);
      ca2Gkey.set(ca2.getCraneactivityGkey());
    }).throwIfError();

    //Push rate is changed so pow pushrate offset is recalculated
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 0l);

    //update pushrate of all the planned work instruction based
    assertRelativePushrate(wiGkey.get().get(0), 1200l);
    assertRelativePushrate(wiGkey.get().get(1), 1320l);
    assertRelativePushrate(wiGkey.get().get(2), 1440l);
    // 2100 s = 35 min, the end of the 25–35 min shift crane activity.
    assertRelativePushrate(wiGkey.get().get(3), 2100l);
    assertRelativePushrate(wiGkey.get().get(4), 2220l);
    assertRelativePushrate(wiGkey.get().get(5), 2340l);
    assertRelativePushrate(wiGkey.get().get(6), 2460l);
    assertRelativePushrate(wiGkey.get().get(7), 2580l);
    assertRelativePushrate(wiGkey.get().get(8), 2700l);
    assertRelativePushrate(wiGkey.get().get(9), 2820l);

    //change pre WQ crane activity status to CLERK STOPPED
    updateCraneActivityStatus(ca1Gkey.get(), CaPlanStatusEnum.CLERK_STOPPED);
    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 7);
    assertPowBasePushrateOffset("POW1", 1320l);

    assertRelativePushrate(wiGkey.get().get(0), -10);
    assertRelativePushrate(wiGkey.get().get(1), 0);
    assertRelativePushrate(wiGkey.get().get(2), 120l);
    assertRelativePushrate(wiGkey.get().get(3), 240l);
    assertRelativePushrate(wiGkey.get().get(4), 360l);
    assertRelativePushrate(wiGkey.get().get(5), 480l);
    assertRelativePushrate(wiGkey.get().get(6), 600l);
    assertRelativePushrate(wiGkey.get().get(7), 720l);
    assertRelativePushrate(wiGkey.get().get(8), 840l);
    assertRelativePushrate(wiGkey.get().get(9), 960l);

    //let' change the startTime of shift ca to more recent time
    updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 5));

    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 7);

    assertPowBasePushrateOffset("POW1", 1320l);
    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), 0l);
    assertRelativePushrate(wiGkey.get().get(2), 120l);
    assertRelativePushrate(wiGkey.get().get(3), 900l);
    assertRelativePushrate(wiGkey.get().get(4), 1020l);
    assertRelativePushrate(wiGkey.get().get(5), 1140l);
    assertRelativePushrate(wiGkey.get().get(6), 1260l);
    assertRelativePushrate(wiGkey.get().get(7), 1380l);
    assertRelativePushrate(wiGkey.get().get(8), 1500l);
    assertRelativePushrate(wiGkey.get().get(9), 1620l);

    //Set the shift CA start time again
    updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 5));

    //move few WIs to carry underway , which should lead to greater adjustment
    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);

    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 4);
    assertPowBasePushrateOffset("POW1", 2340l);

    assertRelativePushrate(wiGkey.get().get(3), -10l);
    assertRelativePushrate(wiGkey.get().get(4), 0l);
    assertRelativePushrate(wiGkey.get().get(5), 120l);
    assertRelativePushrate(wiGkey.get().get(6), 900l);
    assertRelativePushrate(wiGkey.get().get(7), 1020l);
    assertRelativePushrate(wiGkey.get().get(8), 1140l);
    assertRelativePushrate(wiGkey.get().get(9), 1260l);

    //now move CA to start after 1 minute
    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 2340l);

    updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 1));

    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 6);
    assertPowBasePushrateOffset("POW1", 2220l);

    assertRelativePushrate(wiGkey.get().get(3), 0l);
    assertRelativePushrate(wiGkey.get().get(4), 660l);
    assertRelativePushrate(wiGkey.get().get(5), 780l);
    assertRelativePushrate(wiGkey.get().get(6), 900l);
    assertRelativePushrate(wiGkey.get().get(7), 1020l);
    assertRelativePushrate(wiGkey.get().get(8), 1140l);
    assertRelativePushrate(wiGkey.get().get(9), 1260l);
  }

  public void testTwinDischPushrateOffsetAdjustmentAllOccupied() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 10))).throwIfError();

    //Plan work instructions - twin
    twinPlans(wiGkey.get().get(0), wiGkey.get().get(1));
    twinPlans(wiGkey.get().get(2), wiGkey.get().get(3));
    twinPlans(wiGkey.get().get(4), wiGkey.get().get(5));
    twinPlans(wiGkey.get().get(6), wiGkey.get().get(7));

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -30l);
    assertRelativePushrate(wiGkey.get().get(2), -20l);
    assertRelativePushrate(wiGkey.get().get(3), -20l);
    assertRelativePushrate(wiGkey.get().get(4), -10l);
    assertRelativePushrate(wiGkey.get().get(5), -10l);
    assertRelativePushrate(wiGkey.get().get(6), 0l);
    assertRelativePushrate(wiGkey.get().get(7), 0l);
  }

  public void testTandemDschPushrateOffsetAdjustmentFullOccupancy() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 10))).throwIfError();

    //Plan work instructions - tandem
    tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
    tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
    tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
    tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    //remaining WIs follow with one cycle per WI
    assertRelativePushrate(wiGkey.get().get(4), 12l * 10);
    assertRelativePushrate(wiGkey.get().get(5), 12l * 20);
  }

  public void testTandemDschPushrateOffsetAdjustmentChangingOccupancy() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 10))).throwIfError();

    //Plan work instructions - tandem
    tandemPlans(wiGkey.get().get(0), null, wiGkey.get().get(1), null);
    tandemPlans(wiGkey.get().get(2), null, wiGkey.get().get(3), null);
    tandemPlans(wiGkey.get().get(4), null, wiGkey.get().get(5), null);
    tandemPlans(wiGkey.get().get(6), null, wiGkey.get().get(7), null);

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 360l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -30l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), 0l);

    //Recalculate with a smaller occupancy
    invokePushrateUpdateAndAssertUpdateCount(2, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 120l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), 0l);
    assertRelativePushrate(wiGkey.get().get(2), 12l * 10);
    assertRelativePushrate(wiGkey.get().get(3), 12l * 20);
  }

  public void testQuadDischPushrateOffsetAdjustment() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 10))).throwIfError();

    //Plan work instructions - quad
    tandemPlans(wiGkey.get().get(0), wiGkey.get().get(1), wiGkey.get().get(2), wiGkey.get().get(3));
    tandemPlans(wiGkey.get().get(4), wiGkey.get().get(5), wiGkey.get().get(6), wiGkey.get().get(7));

    //Push rate is changed so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 240l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -20l);
    assertRelativePushrate(wiGkey.get().get(2), -10l);
    assertRelativePushrate(wiGkey.get().get(3), -10l);
    assertRelativePushrate(wiGkey.get().get(4), 0l);
    assertRelativePushrate(wiGkey.get().get(5), 0l);
  }

  public void testLoadAdjustmentWithShiftCaFromNow() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    Map<String, String> properties = new HashMap<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 4))).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    AtomicLong caGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      Date startTime = DateUtils.addMinutes(refTime, 4);
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 5);
      caGkey.set(ca.getCraneactivityGkey());
    }).throwIfError();

    //Push rate is changed so pow pushrate offset is recalculated
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 4);
    assertPowBasePushrateOffset("POW1", 120l);

    //update pushrate of all the planned work instruction based on shift load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), 0l);
    assertRelativePushrate(wiGkey.get().get(2), 135l * 4);
    assertRelativePushrate(wiGkey.get().get(3), 110l * 6);

    // now try to move shift CA to recent time
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 120l);

    updateCraneActivityStartTime(caGkey.get(), DateUtils.addMinutes(refTime, 1));
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3);
    assertPowBasePushrateOffset("POW1", 0l);

    assertRelativePushrate(wiGkey.get().get(0), 0l);
    assertRelativePushrate(wiGkey.get().get(1), 120 * 3);
    assertRelativePushrate(wiGkey.get().get(2), 120 * 4);
    assertRelativePushrate(wiGkey.get().get(3), 120 * 5);

    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 0l);
  }

  public void testDschAdjustmentWithShiftCaInFuture() {
    //Let's create disch WQ with 6 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 6))).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    AtomicLong caGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      Date startTime = DateUtils.addMinutes(refTime, 6);
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, startTime, 60);
      caGkey.set(ca.getCraneactivityGkey());
    }).throwIfError();

    //Push rate is changed so pow pushrate offset is recalculated
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 6);
    assertPowBasePushrateOffset("POW1", 240l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);

    //For WIs after the crane activity start system has recalculated the pushrates
    assertRelativePushrate(wiGkey.get().get(3), 12 * 330l);
    assertRelativePushrate(wiGkey.get().get(4), 12 * 340l);
    assertRelativePushrate(wiGkey.get().get(5), 12 * 350l);

    //Now move some WIs to underway
    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
    // Each disch WI moved to CARRY_UNDERWAY adds 120 to the offset: two give 480, and one more
    // gives 600.
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 2);
    assertPowBasePushrateOffset("POW1", 480l);

    assertRelativePushrate(wiGkey.get().get(2), -20l);
    assertRelativePushrate(wiGkey.get().get(3), -10l);
    assertRelativePushrate(wiGkey.get().get(4), 0l);
    assertRelativePushrate(wiGkey.get().get(5), 12 * 330l);

    updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 1);
    assertPowBasePushrateOffset("POW1", 600l);

    assertRelativePushrate(wiGkey.get().get(3), -20l);
    assertRelativePushrate(wiGkey.get().get(4), -10l);
    assertRelativePushrate(wiGkey.get().get(5), 0l);

    //Now let's move crane activity time to now. Negative adjustment will be cancelled out
    updateCraneActivityStartTime(caGkey.get(), refTime);
    // With the crane activity starting at refTime, WI3, the first still planned, waits the full 60
    // minutes: 12 * 300 = 3600 s. The pow offset falls to 0.
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 3);
    assertPowBasePushrateOffset("POW1", 0l);

    assertRelativePushrate(wiGkey.get().get(3), 12 * 300l);
  }

  public void testWithShiftCaStatusStoppedAdjustmentFewWis() {
    //Let's create load WQ with 2 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("LWQ1", 2))).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    AtomicLong caGkey = new AtomicLong();
    sessionForYard1111().invokeRunnable(() -> {
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      CraneActivity ca = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 60);
      caGkey.set(ca.getCraneactivityGkey());
    }).throwIfError();

    //Push rate is changed so pow pushrate offset is recalculated
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 2);
    assertPowBasePushrateOffset("POW1", 0l);

    //update pushrate of all the planned work instruction based on shift load cycle time
    assertRelativePushrate(wiGkey.get().get(0), 60l * 60);
    assertRelativePushrate(wiGkey.get().get(1), 62l * 60);

    updateCraneActivityStatus(caGkey.get(), CaPlanStatusEnum.CLERK_STARTED);
    // pushrate will be same which will be skipped
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 0l);

    //remain same.
    assertRelativePushrate(wiGkey.get().get(0), 60l * 60);
    assertRelativePushrate(wiGkey.get().get(1), 62l * 60);

    //change shift CA status to CLERK STOPPED
    updateCraneActivityStatus(caGkey.get(), CaPlanStatusEnum.CLERK_STOPPED);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    //CA offset is added to the pow offset
    assertPowBasePushrateOffset("POW1", 62l * 60);
    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), 0l);

    //once the CA moved to started status, offset is gone
    updateCraneActivityStatus(caGkey.get(), CaPlanStatusEnum.CLERK_STARTED);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 0l);
    // Back in CLERK_STARTED, the offset returns to 0 and the absolute pushrates are 60 and 62
    // minutes again.
    assertPushrate(60l * 60, wiGkey.get().get(0));
    assertPushrate(62l * 60, wiGkey.get().get(1));
  }

  public void testLoadMultipleShiftCaAdjustment() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      PointOfWork pow = findPow("POW1");
      pow.setPointofworkPushRate((long) 10);
      wiGkey.set(createLoadWorkInstructions("LWQ1", 4));
    }).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      CraneActivity shiftCa1 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 5);
      CraneActivity shiftCa2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 10), 10);
    }).throwIfError();

    //now run immediate push rate update
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 4);
    assertPowBasePushrateOffset("POW1", 0l);

    // WI0 starts at 5 min, when the crane activity beginning at refTime ends. WI1 starts at 20
    // min, when the 10–20 min crane activity ends.
    assertPushrate(5 * 60l, wiGkey.get().get(0));
    assertPushrate(20 * 60l, wiGkey.get().get(1));
    // Here the WIs are 6 minutes apart, not the 2 minutes seen in other tests. This test also sets
    // the pow pushrate to 10 before creating its WIs.
    assertPushrate(26 * 60l, wiGkey.get().get(2));
    assertPushrate(32 * 60l, wiGkey.get().get(3));
  }

  public void testMultipleContinuousShiftCa() {
    //Let's create disch WQ with 3 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ3", 3))).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkShift ws = findWorkShift("POW2_WS", "POW2");
      CraneActivity shiftCa1 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, refTime, 5);
      CraneActivity shiftCa2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10);
    }).throwIfError();

    //now run immediate push rate update
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW2", 3);
    assertPowBasePushrateOffset("POW2", 0l);

    assertPushrate(5 * 60l * 3, wiGkey.get().get(0));
    // The back-to-back crane activities 0–5 and 5–15 min act as one 15-minute stop, so the first
    // WI is at 900 s and the next two follow 2 minutes apart.
    assertPushrate(17 * 60l, wiGkey.get().get(1));
    assertPushrate(19 * 60l, wiGkey.get().get(2));
  }

  public void testDischPreWqCaAdjustmentOverlapping() {
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    //Let's create disch WQ with 8 wis
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("DWQ1", 8))).throwIfError();

    AtomicLong ca1Gkey = new AtomicLong();
    AtomicLong ca2Gkey = new AtomicLong();
    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue dischWq1 = findWq("DWQ1");
      //Add a pre WQ CA with duration of 10 minutes
      createPreWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 10);

      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      //Add two shift CAs with duration of 10 minutes
      CraneActivity ca1 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10);
      CraneActivity ca2 = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 20), 10);
      ca1Gkey.set(ca1.getCraneactivityGkey());
      ca2Gkey.set(ca2.getCraneactivityGkey());
    }).throwIfError();

    //update push rate for all work instruction now
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 8);
    assertPowBasePushrateOffset("POW1", 0l);


    //WI pushrates skip the time the crane activities are stopped
    assertPushrate(5 * 60l * 3, wiGkey.get().get(0));
    assertPushrate(17 * 60l, wiGkey.get().get(1));
    assertPushrate(19 * 60l, wiGkey.get().get(2));
    // WI3 lands at 30 min, the end of the second shift crane activity (20–30 min), not 2 minutes
    // after WI2.
    assertPushrate(30 * 60l, wiGkey.get().get(3));
    assertPushrate(32 * 60l, wiGkey.get().get(4));
    assertPushrate(34 * 60l, wiGkey.get().get(5));
    assertPushrate(36 * 60l, wiGkey.get().get(6));
    assertPushrate(38 * 60l, wiGkey.get().get(7));

    //Push rate is unchanged - nothing changes on recalculation
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 0l);

    //planned one WI will go underway
    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.CARRY_UNDERWAY);

    updateCraneActivityStartTime(ca1Gkey.get(), DateUtils.addMinutes(refTime, 5));
    updateCraneActivityStartTime(ca2Gkey.get(), DateUtils.addMinutes(refTime, 20));

    //Push rate is changed now so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 1);
    assertPowBasePushrateOffset("POW1", 120l);

    assertPushrate(17 * 60l, wiGkey.get().get(1));
    assertPushrate(19 * 60l, wiGkey.get().get(2));
    assertPushrate(21 * 60l, wiGkey.get().get(3));

    assertPushrate(32 * 60l, wiGkey.get().get(4));
    assertPushrate(34 * 60l, wiGkey.get().get(5));
    assertPushrate(36 * 60l, wiGkey.get().get(6));
    assertPushrate(38 * 60l, wiGkey.get().get(7));

    //Two more planned will go underway
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.CARRY_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.CARRY_UNDERWAY);

    //Push rate is changed now so pow pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 2);
    assertPowBasePushrateOffset("POW1", 360l);

    assertPushrate(21 * 60l, wiGkey.get().get(3));
    assertPushrate(23 * 60l, wiGkey.get().get(4));
    assertPushrate(25 * 60l, wiGkey.get().get(5));
    assertPushrate(36 * 60l, wiGkey.get().get(6));
    assertPushrate(38 * 60l, wiGkey.get().get(7));
  }

  public void testDischLoadPostWqCaAdjustment() {
    AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      // DWQ1 is worked before LWQ1 on POW1. Disch WIs are added to the list first, so indices 0–2
      // are disch and 3–5 are load.
      setWqOrder("POW1", "DWQ1", "LWQ1");
      List<Long> wiGkeys = new ArrayList<>();
      wiGkeys.addAll(createDischWorkInstructions("DWQ1", 3));
      wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));
      allWiGkeys.set(wiGkeys);
    }).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue dischWq1 = findWq("DWQ1");
      //Add a post WQ CA with duration of 30 minutes
      CraneActivity ca1 = createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 30);
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      //Add a shift CA with duration of 10 minutes
      CraneActivity shiftCa = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 34), 10);
    }).throwIfError();

    //update push rate for all work instruction now
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6);
    assertPowBasePushrateOffset("POW1", 240l);

    assertRelativePushrate(allWiGkeys.get().get(0), -20l);
    assertRelativePushrate(allWiGkeys.get().get(1), -10l);
    assertRelativePushrate(allWiGkeys.get().get(2), 00l);

    // With the extra 34–44 min shift crane activity, each load WI is 720 s later than in
    // testDischLoadPostWqCa (2640 against 1920).
    assertRelativePushrate(allWiGkeys.get().get(3), 12l * 220);
    assertRelativePushrate(allWiGkeys.get().get(4), 12l * 230);
    assertRelativePushrate(allWiGkeys.get().get(5), 12l * 240);

    //Push rate is unchanged now so pow pushrate offset is not recalculated
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 240l);
  }

  public void testShiftPrePostWqCaAdjustment() {
    AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      List<Long> wiGkeys = new ArrayList<>();
      wiGkeys.addAll(createDischWorkInstructions("DWQ1", 6));
      wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 5));
      allWiGkeys.set(wiGkeys);
    }).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      WorkQueue dischWq1 = findWq("DWQ1");
      WorkQueue loadWq1 = findWq("LWQ1");
      //Add a shift CA with duration of 10 minutes
      CraneActivity shiftCa = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10);
      CraneActivity post = createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 5);
      CraneActivity pre = createPreWqCraneActivity(loadWq1, CDT_DISP_STOPPPED, 5);
    }).throwIfError();

    //update push rate for all work instruction now
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 11);
    assertPowBasePushrateOffset("POW1", 240l);

    assertRelativePushrate(allWiGkeys.get().get(0), -20l);
    assertRelativePushrate(allWiGkeys.get().get(1), -10l);
    assertRelativePushrate(allWiGkeys.get().get(2), 00l);

    // Disch WIs after the 5–15 min shift crane activity sit 2 minutes apart.
    assertRelativePushrate(allWiGkeys.get().get(3), 15l * 60);
    assertRelativePushrate(allWiGkeys.get().get(4), 17l * 60);
    assertRelativePushrate(allWiGkeys.get().get(5), 19l * 60);

    // The last disch WI (19 min) and the first load WI (31 min) are 12 minutes apart. That equals
    // the 2-minute step plus the 5-minute post-WQ and 5-minute pre-WQ crane activities.
    assertRelativePushrate(allWiGkeys.get().get(6), 31l * 60);
    assertRelativePushrate(allWiGkeys.get().get(7), 33l * 60);
    assertRelativePushrate(allWiGkeys.get().get(8), 35l * 60);
    assertRelativePushrate(allWiGkeys.get().get(9), 37l * 60);
    assertRelativePushrate(allWiGkeys.get().get(10), 39l * 60);

    //Push rate is unchanged now so pow pushrate offset is not recalculated
    invokePushrateUpdateAndAssertUpdateCount(3, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 240l);
  }

  public void testShiftCaLoadAdjustment() {
    AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "LWQ1");
      List<Long> wiGkeys = new ArrayList<>();
      wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 10));
      allWiGkeys.set(wiGkeys);
    }).throwIfError();

    // The start and end times are logged at error level, so they still print after LOGGER is
    // raised to ERROR.
    LOGGER.setLevel(Level.ERROR);
    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue dischWq1 = findWq("DWQ1");
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
      //Add a shift CA with duration of 10 minutes
      CraneActivity shiftCa = createShiftCraneActivity(ws, CDT_DISP_STOPPPED, DateUtils.addMinutes(refTime, 5), 10);
      LOGGER.error("Crane activity start time " + shiftCa.getCraneactivityAbsoluteStartTime());
      LOGGER.error("Crane activity end time " + new Date(shiftCa.getCraneactivityAbsoluteStartTime().getTime() + shiftCa.getCraneactivityDuration()));
    }).throwIfError();

    //update push rate for all work instruction now
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 10);
    assertPowBasePushrateOffset("POW1", 240l);

    assertPushrate(00l, allWiGkeys.get().get(0));
    assertPushrate(02l * 60, allWiGkeys.get().get(1));
    assertPushrate(04l * 60, allWiGkeys.get().get(2));

    assertPushrate(19 * 60l, allWiGkeys.get().get(3));
    assertPushrate(21 * 60l, allWiGkeys.get().get(4));
    assertPushrate(23 * 60l, allWiGkeys.get().get(5));
    assertPushrate(25 * 60l, allWiGkeys.get().get(6));

    assertRelativePushrate(allWiGkeys.get().get(0), -20l);
    assertRelativePushrate(allWiGkeys.get().get(1), -10l);
    assertRelativePushrate(allWiGkeys.get().get(2), 00l);

    // Past the window, relative = absolute − pow base offset: 19 * 60 − 240 = 15 * 60, the value
    // asserted for WI3 above. Window WIs use the -20/-10/0 slot values instead.
    assertRelativePushrate(allWiGkeys.get().get(3), 15l * 60);
    assertRelativePushrate(allWiGkeys.get().get(4), 17l * 60);
    assertRelativePushrate(allWiGkeys.get().get(5), 19l * 60);

    //Push rate is same and change is skipped
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 240l);
  }

  public void testDischLoadPostWqCa() {
    AtomicReference<List<Long>> allWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      List<Long> wiGkeys = new ArrayList<>();
      wiGkeys.addAll(createDischWorkInstructions("DWQ1", 3));
      wiGkeys.addAll(createLoadWorkInstructions("LWQ1", 3));
      allWiGkeys.set(wiGkeys);
    }).throwIfError();

    Date refTime = ArgoUtils.timeNow();
    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue dischWq1 = findWq("DWQ1");
      CraneActivity ca1 = createPostWqCraneActivity(dischWq1, CDT_DISP_STOPPPED, 30);
      WorkShift ws = findWorkShift("POW1_WS", "POW1");
    }).throwIfError();

    //update push rate for all work instruction now
    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 6);
    assertPowBasePushrateOffset("POW1", 240l);

    assertRelativePushrate(allWiGkeys.get().get(0), -20l);
    assertRelativePushrate(allWiGkeys.get().get(1), -10l);
    assertRelativePushrate(allWiGkeys.get().get(2), 00l);

    // 1920 + 240 offset = 2160 s = 36 min. That matches disch ending at 6 min plus the 30-minute
    // post-WQ crane activity.
    assertRelativePushrate(allWiGkeys.get().get(3), 12l * 160);
    assertRelativePushrate(allWiGkeys.get().get(4), 12l * 170);
    assertRelativePushrate(allWiGkeys.get().get(5), 12l * 180);

    //Push rate is same and pushrate are not changed
    invokePushrateUpdateAndAssertUpdateCount(4, "POW1", 0);
    assertPowBasePushrateOffset("POW1", 240l);
  }


  /***************Tests for single merged POW *************/
  public void testLoadPushrateOffsetAdjustmentForSingleTrolleyQc() {
    //Let's create single merged POW - load WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createLoadWorkInstructions("BCLOADWQ1", 10))).throwIfError();

    //Push rate is changed so block pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(new PushRateTimeGeneratorTestConfigProvider(), 10);
    assertPowBasePushrateOffset("BC01", 240l);

    //update pushrate of all the planned work instruction based on assigned pow shift Load cycle time
    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);

    /**
     * Reduce discharge plan count to 3, no extra push rate offset is added to the load plans
     * */
    Table<String, WiMoveKindEnum, Integer> powAdjustmentTable = HashBasedTable.create();
    // A VeslDisch entry leaves the load window of BC01 unchanged.
    powAdjustmentTable.put("BC01", WiMoveKindEnum.VeslDisch, 3);
    IPushRateTimeGeneratorConfigProvider configProvider = getTestConfigProvider(powAdjustmentTable,
        HashBasedTable.create());

    invokePushrateUpdateAndAssertUpdateCount(configProvider, 0);
    assertPowBasePushrateOffset("BC01", 240l);

    assertRelativePushrate(wiGkey.get().get(0), -20l);
    assertRelativePushrate(wiGkey.get().get(1), -10l);
    assertRelativePushrate(wiGkey.get().get(2), 0l);

    /**
     * Now also reduce load plan capacity of the pow to 2, the pow offset is reduced accordingly
     * */
    powAdjustmentTable.put("BC01", WiMoveKindEnum.VeslLoad, 2);
    IPushRateTimeGeneratorConfigProvider configProvider1 = getTestConfigProvider(powAdjustmentTable,
        HashBasedTable.create());

    invokePushrateUpdateAndAssertUpdateCount(configProvider1, 0);
    assertPowBasePushrateOffset("BC01", 120l);
    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), 0l);
    assertRelativePushrate(wiGkey.get().get(2), 120l);

    updateWiMoveStage(wiGkey.get().get(0), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(1), WiMoveStageEnum.PUT_UNDERWAY);
    updateWiMoveStage(wiGkey.get().get(2), WiMoveStageEnum.PUT_UNDERWAY);

    //Push rate is changed so block pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(configProvider1, 0);
    //pushrate offset is changed for the 3 WIs going underway
    assertPowBasePushrateOffset("BC01", 480l);

    //update pushrate of the next 3 planned work
    assertRelativePushrate(wiGkey.get().get(3), -10l);
    assertRelativePushrate(wiGkey.get().get(4), 0l);
    assertRelativePushrate(wiGkey.get().get(5), 120l);
  }

  /**
   * Discharge validation for single merged config
   * */
  public void testDischPushrateOffsetAdjustmentSingleTrolleyQc() {
    //Let's create disch WQ with 10 wis
    AtomicReference<List<Long>> wiGkey = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> wiGkey.set(createDischWorkInstructions("BCDISCHWQ1", 10))).throwIfError();

    //Push rate is changed so block pushrate offset is recalculated
    invokePushrateUpdateAndAssertUpdateCount(10);
    // Disch on BC01 starts with no window: offset 0 and WIs at 0, 120 and 240.
    assertPowBasePushrateOffset("BC01", 0l);

    //update pushrate of all the planned work instruction based on assigned pow shift disch cycle time
    assertRelativePushrate(wiGkey.get().get(0), 0l);
    assertRelativePushrate(wiGkey.get().get(1), 120l);
    assertRelativePushrate(wiGkey.get().get(2), 240l);

    /**
     * Reduce load plan count to 3, discharge pushrates are not changed
     * */
    Table<String, WiMoveKindEnum, Integer> powAdjustmentTable = HashBasedTable.create();
    powAdjustmentTable.put("BC01", WiMoveKindEnum.VeslLoad, 3);
    IPushRateTimeGeneratorConfigProvider configProvider = getTestConfigProvider(powAdjustmentTable,
        HashBasedTable.create());

    invokePushrateUpdateAndAssertUpdateCount(configProvider, 0);
    assertPowBasePushrateOffset("BC01", 0l);

    assertRelativePushrate(wiGkey.get().get(0), 0l);
    assertRelativePushrate(wiGkey.get().get(1), 120l);
    assertRelativePushrate(wiGkey.get().get(2), 240l);
    assertRelativePushrate(wiGkey.get().get(3), 360l);

    /**
     * Now also reduce discharge plan capacity of the pow to 2, the pow offset is recalculated
     * */
    powAdjustmentTable.put("BC01", WiMoveKindEnum.VeslDisch, 2);
    IPushRateTimeGeneratorConfigProvider configProvider1 = getTestConfigProvider(powAdjustmentTable,
        HashBasedTable.create());

    invokePushrateUpdateAndAssertUpdateCount(configProvider1, 0);
    // A VeslDisch entry of 2 gives disch a two-WI window: offset 120, slots -10 and 0, then 120 s
    // steps.
    assertPowBasePushrateOffset("BC01", 120l);

    assertRelativePushrate(wiGkey.get().get(0), -10l);
    assertRelativePushrate(wiGkey.get().get(1), 0l);
    assertRelativePushrate(wiGkey.get().get(2), 120l);
    assertRelativePushrate(wiGkey.get().get(3), 240l);
  }

  public void testPostAdjustmentOffsetForPow() {
    Date refTime = ArgoUtils.timeNow();
    AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
    AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
      loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
    }).throwIfError();

    // This table is keyed by pow name and move kind. getTestConfigProvider receives it together
    // with the post offset table.
    Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    //over planning is not allowed
    adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 0);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    //wi has to be pushed for 1min 30 seconds after pow completion
    postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 1 * 60 + 30);

    setRefTime(refTime);
    // The expected count of 8 is the 3 disch plus 5 load WIs.
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 8);
    assertPowBasePushrateOffset("POW1", 0l);

    //all disch has post adjustment added in the offset
    assertPushrate(1 * 60l + 30l, dischWiGkeys.get().get(0));
    assertPushrate(3 * 60l + 30l, dischWiGkeys.get().get(1));
    assertPushrate(5 * 60l + 30l, dischWiGkeys.get().get(2));
    //load plans follow the disch plans
    assertPushrate(7 * 60l + 30l, loadWiGkeys.get().get(0));
    assertPushrate(9 * 60l + 30l, loadWiGkeys.get().get(1));
    assertPushrate(11 * 60l + 30l, loadWiGkeys.get().get(2));
    assertPushrate(13 * 60l + 30l, loadWiGkeys.get().get(3));
    assertPushrate(15 * 60l + 30l, loadWiGkeys.get().get(4));

    //push rate will not be changed now
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("POW1", 0l);

    //Move 1st disch WI to complete
    updateWiMoveStage(dischWiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);

    //update push rate for all WI and POW
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    // Completing one disch WI adds 120 to the offset. The remaining disch WIs keep the 90 s shift
    // (90, 210).
    assertPowBasePushrateOffset("POW1", 2 * 60l);

    //relative pushrate for disch WIs which are left
    assertRelativePushrate(dischWiGkeys.get().get(1), 90);
    assertRelativePushrate(dischWiGkeys.get().get(2), 210);

    //Change state for next 2 wis
    updateWiMoveStage(dischWiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
    updateWiMoveStage(dischWiGkeys.get().get(2), WiMoveStageEnum.COMPLETE);

    //update push rate for all WI and POW
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    // 690 s once all three disch WIs are complete. The load WIs then take the window from -20.
    assertPowBasePushrateOffset("POW1", 11 * 60l + 30);

    //now load wis should have synch pushrate
    assertRelativePushrate(loadWiGkeys.get().get(0), -20l);
    assertRelativePushrate(loadWiGkeys.get().get(1), -10l);
    assertRelativePushrate(loadWiGkeys.get().get(2), 00l);
    assertRelativePushrate(loadWiGkeys.get().get(3), 120l);
    assertRelativePushrate(loadWiGkeys.get().get(4), 240l);
  }

  public void testPostAdjustmentOffsetLessThanCycleTimeSameMoveKind() {
    Date refTime = ArgoUtils.timeNow();
    AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      dischWiGkeys.set(createDischWorkInstructions("DWQ1", 6));
    }).throwIfError();

    Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    //discharge adjustment of 2 for the pow
    adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 2);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    //wi has to be pushed for 1min 30 seconds after pow completion, which is smaller than avg cycle time of POW
    postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 1 * 60 + 30);

    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 6);
    assertPowBasePushrateOffset("POW1", 120l);

    //all disch got pushrate as per above ^ plan,  extra added offset is handled below
    assertPushrate(00l, dischWiGkeys.get().get(0));
    assertPushrate(02l * 60, dischWiGkeys.get().get(1));
    // With a 90 s post adjustment and a two-WI window, the third disch WI sits at 120 + 90 = 210
    // s. The gap after the window is the post offset even when it is shorter than the 120 s cycle.
    // Later WIs follow at 330, 450 and 570.
    assertPushrate(03l * 60 + 30l, dischWiGkeys.get().get(2));
    assertPushrate(05l * 60 + 30, dischWiGkeys.get().get(3));
    assertPushrate(07l * 60 + 30l, dischWiGkeys.get().get(4));
    assertPushrate(9l * 60 + 30l, dischWiGkeys.get().get(5));

    //push rate will not be changed now
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("POW1", 120l);

    //Move 1st disch WI to complete
    updateWiMoveStage(dischWiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);

    //update push rate for all WI and POW
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 1);
    assertPowBasePushrateOffset("POW1", 4 * 60l);

    //pushrate for disch WIs which are left is changed as 2nd WI is moved up now as 1st has completed
    assertRelativePushrate(dischWiGkeys.get().get(1), -10l);
    assertRelativePushrate(dischWiGkeys.get().get(2), 00l);
    // WI3 sits 90 past the window end, again the post offset, and later WIs follow at 120 s steps.
    assertRelativePushrate(dischWiGkeys.get().get(3), 90l);
    assertRelativePushrate(dischWiGkeys.get().get(4), 210l);
    assertRelativePushrate(dischWiGkeys.get().get(5), 330l);

    //Move 2nd and 3rd disch WI to complete
    updateWiMoveStage(dischWiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
    updateWiMoveStage(dischWiGkeys.get().get(2), WiMoveStageEnum.COMPLETE);

    //update push rate for all WI and POW
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 1);
    // 450 s equals WI4's earlier absolute pushrate (7 * 60 + 30).
    assertPowBasePushrateOffset("POW1", 7 * 60l + 30);

    //Next wis will have synch pushrates
    assertRelativePushrate(dischWiGkeys.get().get(3), -10l);
    assertRelativePushrate(dischWiGkeys.get().get(4), 00l);
    assertRelativePushrate(dischWiGkeys.get().get(5), 90l);
  }

  public void testPostAdjustmentOffsetGreaterThanCycleTimeSameMoveKind() {
    Date refTime = ArgoUtils.timeNow();
    AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      dischWiGkeys.set(createDischWorkInstructions("DWQ1", 6));
    }).throwIfError();

    Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    //discharge adjustment of 2 for the pow
    adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 2);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    //wi has to be pushed for 3min 20 seconds after pow completion, which is greater than avg cycle time of POW
    postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 3 * 60 + 20);

    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 6);
    assertPowBasePushrateOffset("POW1", 120l);

    //all disch got pushrate as per above ^ plan,  extra added offset is handled below
    assertPushrate(00l, dischWiGkeys.get().get(0));
    assertPushrate(02l * 60, dischWiGkeys.get().get(1));
    // With a 200 s post adjustment and a two-WI window, the third disch WI sits at 120 + 200 = 320
    // s. So the gap after the window is the post offset, even when it is longer than the 120 s
    // cycle. Later WIs keep 120 s steps: 440, 560, 680.
    assertPushrate(05l * 60 + 20, dischWiGkeys.get().get(2));
    assertPushrate(07l * 60 + 20, dischWiGkeys.get().get(3));
    assertPushrate(9l * 60 + 20l, dischWiGkeys.get().get(4));
    assertPushrate(11l * 60 + 20, dischWiGkeys.get().get(5));

    //push rate will not be changed now
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("POW1", 120l);

    //Move 1st disch WI to complete
    updateWiMoveStage(dischWiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);

    //update push rate for all WI and POW
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 1);
    assertPowBasePushrateOffset("POW1", 4 * 60l);

    //pushrate for disch WIs which are left is changed as 2nd WI is moved up now as 1st has completed
    assertRelativePushrate(dischWiGkeys.get().get(1), -10l);
    assertRelativePushrate(dischWiGkeys.get().get(2), 00l);
    // WI3 sits 200 past the window end, the post offset, and later WIs follow at 120 s steps.
    assertRelativePushrate(dischWiGkeys.get().get(3), 200l);
    assertRelativePushrate(dischWiGkeys.get().get(4), 320l);
    assertRelativePushrate(dischWiGkeys.get().get(5), 440l);

    //Move 2nd and 3rd disch WI to complete
    updateWiMoveStage(dischWiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
    updateWiMoveStage(dischWiGkeys.get().get(2), WiMoveStageEnum.COMPLETE);

    //update push rate for all WI and POW
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 1);
    // 560 s equals WI4's earlier absolute pushrate (9 * 60 + 20).
    assertPowBasePushrateOffset("POW1", 9 * 60l + 20);

    //Next wis will have synch pushrates
    assertRelativePushrate(dischWiGkeys.get().get(3), -10l);
    assertRelativePushrate(dischWiGkeys.get().get(4), 00l);
    assertRelativePushrate(dischWiGkeys.get().get(5), 200l);
  }

  public void testPostAdjustmentOffsetForPowWithAdjustment() {
    Date refTime = ArgoUtils.timeNow();
    AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
    AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
      loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
    }).throwIfError();

    Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    //discharge adjustment of 2 for the pow
    adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 2);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    //wi has to be pushed for 1min 30 seconds after pow completion
    postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 1 * 60 + 30);

    setRefTime(refTime);
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 8);
    assertPowBasePushrateOffset("POW1", 2 * 60l);

    //disch got pushrate as planned
    assertPushrate(00l, dischWiGkeys.get().get(0));
    assertPushrate(02l * 60, dischWiGkeys.get().get(1));
    //3rd disch WI gets the post adjustment offset
    assertPushrate(03l * 60 + 30, dischWiGkeys.get().get(2));

    //load is blocked till disch completes plus post adjustment
    assertPushrate(05l * 60 + 30, loadWiGkeys.get().get(0));
    assertPushrate(07l * 60 + 30, loadWiGkeys.get().get(1));
    assertPushrate(9l * 60 + 30, loadWiGkeys.get().get(2));
    assertPushrate(11l * 60 + 30, loadWiGkeys.get().get(3));
    assertPushrate(13l * 60 + 30, loadWiGkeys.get().get(4));

    //push rate will not be changed now
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("POW1", 2 * 60l);

    //Move 1st disch WI to complete
    updateWiMoveStage(dischWiGkeys.get().get(0), WiMoveStageEnum.COMPLETE);

    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 6);
    //Pow pushrate offset is recalculated and disch wis pushrates are adjusted
    assertPowBasePushrateOffset("POW1", 4 * 60l);

    assertRelativePushrate(dischWiGkeys.get().get(1), -10l);
    assertRelativePushrate(dischWiGkeys.get().get(2), 00l);

    //now load wis will have relative pushrates considering post adjustment still added
    assertRelativePushrate(loadWiGkeys.get().get(0), 120l);
    assertRelativePushrate(loadWiGkeys.get().get(1), 240l);
    assertRelativePushrate(loadWiGkeys.get().get(2), 360l);
    assertRelativePushrate(loadWiGkeys.get().get(3), 480l);
    assertRelativePushrate(loadWiGkeys.get().get(4), 600l);

    updateWiMoveStage(dischWiGkeys.get().get(1), WiMoveStageEnum.COMPLETE);
    updateWiMoveStage(dischWiGkeys.get().get(2), WiMoveStageEnum.COMPLETE);

    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    //Pow pushrate offset is recalculated, load wi pushrates are unchanged
    assertPowBasePushrateOffset("POW1", 10 * 60l);

    assertRelativePushrate(loadWiGkeys.get().get(0), -20l);
    assertRelativePushrate(loadWiGkeys.get().get(1), -10l);
    assertRelativePushrate(loadWiGkeys.get().get(2), 00l);
    assertRelativePushrate(loadWiGkeys.get().get(3), 120l);
    assertRelativePushrate(loadWiGkeys.get().get(4), 240l);

    //recalculation will not change push rate now
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("POW1", 10 * 60l);
  }

  public void testPostAdjustmentOffsetForPowDifferentMoveKind() {
    Date refTime = ArgoUtils.timeNow();
    AtomicReference<List<Long>> dischWiGkeys = new AtomicReference<>();
    AtomicReference<List<Long>> loadWiGkeys = new AtomicReference<>();
    sessionForYard1111().invokeRunnable(() -> {
      setWqOrder("POW1", "DWQ1", "LWQ1");
      dischWiGkeys.set(createDischWorkInstructions("DWQ1", 3));
      loadWiGkeys.set(createLoadWorkInstructions("LWQ1", 5));
    }).throwIfError();

    Table<String, WiMoveKindEnum, Integer> adjustmentTable = HashBasedTable.create();
    //discharge adjustment of 3 for the pow
    adjustmentTable.put("POW1", WiMoveKindEnum.VeslDisch, 3);

    Table<String, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = HashBasedTable.create();
    //wi has to be pushed for 1min 30 seconds after pow completion
    postAdjustmentOffsetTable.put("POW1", WiMoveKindEnum.VeslDisch, 1 * 60 + 30);

    setRefTime(refTime);
    //pushrate is not affected by the post adjustment here
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 8);
    assertPowBasePushrateOffset("POW1", 4 * 60l);

    //disch got pushrate without adjustment
    assertPushrate(00l, dischWiGkeys.get().get(0));
    assertPushrate(02l * 60, dischWiGkeys.get().get(1));
    assertPushrate(04l * 60, dischWiGkeys.get().get(2));

    //load follows disch without post adjustment
    assertPushrate(06l * 60, loadWiGkeys.get().get(0));
    assertPushrate(8l * 60, loadWiGkeys.get().get(1));
    assertPushrate(10l * 60, loadWiGkeys.get().get(2));
    assertPushrate(12l * 60, loadWiGkeys.get().get(3));
    assertPushrate(14l * 60, loadWiGkeys.get().get(4));

    //push rate will not be changed now
    invokePushrateUpdateAndAssertUpdateCount(getTestConfigProvider(adjustmentTable, postAdjustmentOffsetTable), 0);
    assertPowBasePushrateOffset("POW1", 4 * 60l);
  }

  /**
   * Registers both delay type codes for the suite and runs before each test from setUp. Every
   * crane activity in these tests uses CDT_DISP_STOPPPED, the dispatch-stopped type.
   */
  private static void createCraneDelayTypes() {
    CraneActivityModel craneActivityModel = new CraneActivityModel();
    craneActivityModel.createShiftWqCdt(CDT_DISP_STOPPPED).setIsDispatchStopped(true).build();
    craneActivityModel.createShiftWqCdt(CDT_DISP_NOT_STOPPPED).setIsDispatchStopped(false).build();
  }
}
