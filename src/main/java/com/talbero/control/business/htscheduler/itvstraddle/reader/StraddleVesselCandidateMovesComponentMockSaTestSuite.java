/*
 * Exercises StraddleVesselCandidateMovesComponent against a real HtSchedulerModel and
 * HtSchedulerDataProviderContext, with EasyMock mocks for the data accessor, the config provider,
 * CHEs and each candidate move. A typical test seeds the model with one ready CHE, WIs filed under
 * a single POW gkey and a matching POW status map, and wires the context in through setContext. It
 * then calls shouldRun and doRun, or isMoveNotYetScheduled directly, and reads the kept moves back
 * from model.getCandidateWiMap(). Most tests use a partial mock of the component, so capacity
 * lookups such as getMaxPmForPow and getMaxJobCount return fixed numbers while the selection code
 * runs for real. Mocks are replayed before use, and most are verified at the end, so an unexpected
 * call or a missing required call fails the test.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.business.htscheduler.reader.HtSchedulerDataProviderContext;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.control.portal.optimization.qc.QcPowOccupancyStatus;
import com.talbero.inventory.business.atoms.TwinWithEnum;

import java.util.Date;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

/**
 * Keeps the named inspection quiet for the assertions below, which pair !result.isEmpty() with an
 * exact size check in one boolean expression.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class StraddleVesselCandidateMovesComponentMockSaTestSuite {

  /**
   * With a CHE ready but no WIs in the model, shouldRun must return false. The accessor and CHE
   * mocks record no expectations, so any call on them during shouldRun throws and fails the test.
   * The final verify then has nothing outstanding to report.
   */
  @Test
  public void testComponentRunNeedsWi() {

    // This context is built by hand instead of through createSchedulerProviderContext, so
    // CONFIG_PROVIDER is never put into it; only the accessor and the model are registered.
    IHtSchedulerDataProviderContext inContext = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    inContext.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
    inContext.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    // replay runs before setContext and before the model is filled, so any call the component
    // makes on the accessor is checked against the empty expectation set.
    EasyMock.replay(accessor);

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(inContext);
    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    // The CHE mock is already in the model before it is replayed, which is harmless: adding it to
    // a list makes no call on it, and after replay any real call on it would fail.
    EasyMock.replay(rsCheMock);
    Assert.assertFalse("StraddleVesselCandidateMovesComponent should not run without any WI", component.shouldRun());
    EasyMock.verify(accessor, rsCheMock);
  }

  /**
   * Counterpart of the test above. A WI and its POW status exist, but no CHE is ready, so
   * shouldRun must return false.
   */
  @Test
  public void testComponentRunNeedsChe() {

    IHtSchedulerDataProviderContext inContext = new HtSchedulerDataProviderContext();
    IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    inContext.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
    inContext.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
    EasyMock.replay(accessor);

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(inContext);

    IHtCandidateMove yardMoveMoveMock = EasyMock.createMock(IHtCandidateMove.class);
    // once() combined with the verify at the end means getWiGkey must be called exactly one time
    // across addWis, setPowStatusMap and shouldRun. Zero calls or two calls both fail the test.
    EasyMock.expect(yardMoveMoveMock.getWiGkey()).andReturn(WI_GKEY_FOR_MOCK_YARD_MOVE).once();

    EasyMock.replay(yardMoveMoveMock);
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, yardMoveMoveMock));
    // The status map key is the same DUMMY_POW_GKEY the WI multimap uses, so the model can match
    // the WIs to a POW status. The remaining constructor arguments are the fixed values repeated
    // throughout this suite.
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertFalse("StraddleVesselCandidateMovesComponent should not run without any CHEs", component.shouldRun());
    EasyMock.verify(accessor, yardMoveMoveMock);
  }

  /**
   * A single PLANNED YardMove, with no intended CHE, no WA and no rejection, goes through the full
   * shouldRun/doRun cycle in runOneMoveKind and must leave the candidate map empty. Load and
   * discharge moves built the same way in the next two tests are kept.
   */
  @Test
  public void testYardMovesExcluded() {

    IHtCandidateMove yardMoveMoveMock =
        createMockMove(WI_GKEY_FOR_MOCK_YARD_MOVE, EQUIP_ID_FOR_MOCK_YARD_MOVE,
                       WiMoveKindEnum.YardMove, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    ImmutableMultimap<Long, IHtCandidateMove> result = runOneMoveKind(yardMoveMoveMock);
    Assert.assertTrue("Expect Yard move not included", result.isEmpty());
  }

  @Test
  public void testDischargeMovesIncluded() {

    // The same flags as the yard case, but with VeslDisch, must yield exactly one candidate, and
    // that candidate must be this very mock instance.
    IHtCandidateMove dischargeMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    ImmutableMultimap<Long, IHtCandidateMove> result = runOneMoveKind(dischargeMove);
    Assert.assertTrue("Expect Discharge move included", result.size() == 1);
    Assert.assertTrue("Load move provided wrong move", result.containsValue(dischargeMove));
  }

  @Test
  public void testLoadMovesIncluded() {

    // VeslLoad counterpart: one PLANNED load with no WA must come back as the only candidate.
    IHtCandidateMove loadMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    ImmutableMultimap<Long, IHtCandidateMove> result = runOneMoveKind(loadMove);
    Assert.assertTrue("Expect Load move included", result.size() == 1);
    Assert.assertTrue("Load move provided wrong move", result.containsValue(loadMove));
  }

  /**
   * isMoveNotYetScheduled is called directly, without shouldRun or doRun and with no CHE in the
   * model. The move has an intended CHE and WA_GKEY, but its WA is flagged aborted or rejected,
   * and it must still count as not yet scheduled.
   */
  @Test
  public void testSingleLoadAfterAbortReadyForScheduling() {
    IHtSchedulerModel model = createSchedulerModel();

    IHtCandidateMove aLoadSingleRejectedMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadSingleRejectedMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(createSchedulerProviderContext(model));
    // The move mock is never verified in this test. The upper bounds from createMockMove still
    // apply, but the minimum of one getWiGkey call is not enforced.
    Assert.assertTrue(component.isMoveNotYetScheduled(aLoadSingleRejectedMove));
  }

  @Test
  public void testTwinLoadAfterAbortReadyForScheduling() {
    IHtSchedulerModel model = createSchedulerModel();

    // Twin pair: the NEXT half has gkey 2, so createMockMove gives it companion gkey 3. The PREV
    // half has gkey 3 and companion 2, so the two halves point at each other.
    IHtCandidateMove aLoadTwinRejectedNextMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    IHtCandidateMove aLoadTwinRejectedPrevMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1L, EQUIP_ID2_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    // Both halves are filed under the same POW key. Each must individually pass
    // isMoveNotYetScheduled, because both carry the same rejected WA.
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadTwinRejectedNextMove,
                                      DUMMY_POW_GKEY, aLoadTwinRejectedPrevMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(createSchedulerProviderContext(model));
    Assert.assertTrue(component.isMoveNotYetScheduled(aLoadTwinRejectedNextMove));
    Assert.assertTrue(component.isMoveNotYetScheduled(aLoadTwinRejectedPrevMove));
  }

  /**
   * Mixed pair: the NEXT half (gkey 2) has a rejected WA_GKEY. The PREV half (gkey 3) has an
   * intended CHE but no WA and no rejection flag. The assertions expect both halves to be reported
   * as not yet scheduled.
   */
  @Test
  public void testTwinLoadFromDiffOriginAfterAbortReadyForScheduling() {
    IHtSchedulerModel model = createSchedulerModel();

    IHtCandidateMove aLoadTwinRejectedNextMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    IHtCandidateMove aLoadTwinPrevMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1L, EQUIP_ID2_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadTwinRejectedNextMove,
                                      DUMMY_POW_GKEY, aLoadTwinPrevMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(createSchedulerProviderContext(model));
    Assert.assertTrue(component.isMoveNotYetScheduled(aLoadTwinRejectedNextMove));
    Assert.assertTrue(component.isMoveNotYetScheduled(aLoadTwinPrevMove));
  }

  /**
   * Discharge counterpart of the single-load abort case: VeslDisch, gkey 3, intended CHE, WA_GKEY
   * rejected, so the move must be reported as not yet scheduled.
   */
  @Test
  public void testSingleDischargeAfterAbortReadyForScheduling() {
    IHtSchedulerModel model = createSchedulerModel();

    IHtCandidateMove aDischSingleRejectedMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischSingleRejectedMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(createSchedulerProviderContext(model));
    Assert.assertTrue(component.isMoveNotYetScheduled(aDischSingleRejectedMove));
  }

  @Test
  public void testTwinDischargeAfterAbortReadyForScheduling() {
    IHtSchedulerModel model = createSchedulerModel();

    // Discharge twin pair: NEXT at gkey 3 with companion 4, PREV at gkey 4 with companion 3, both
    // sharing the rejected WA_GKEY.
    IHtCandidateMove aDischTwinRejectedNextMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    IHtCandidateMove aDischTwinRejectedPrevMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1L, EQUIP_ID2_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, true, WA_GKEY, true);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischTwinRejectedNextMove,
                                      DUMMY_POW_GKEY, aDischTwinRejectedPrevMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));

    StraddleVesselCandidateMovesComponent component = new StraddleVesselCandidateMovesComponent();
    component.setContext(createSchedulerProviderContext(model));
    Assert.assertTrue(component.isMoveNotYetScheduled(aDischTwinRejectedNextMove));
    Assert.assertTrue(component.isMoveNotYetScheduled(aDischTwinRejectedPrevMove));
  }

  /**
   * Load listed before discharge on the same POW, with both caps at 5. The result must hold only
   * the load, so the later discharge is dropped, and the capacities are not what limits it.
   */
  @Test
  public void testDischargeAfterLoad() {
    IHtSchedulerModel model = createSchedulerModel();

    // Partial mock: only the methods named here are replaced, and shouldRun, doRun, setContext and
    // the selection helpers run their real code. The names are matched as strings, so they must
    // follow any rename of these methods.
    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    // anyObject() accepts any two arguments. With once() and the final verify, doRun and shouldRun
    // together must call each capacity method exactly one time.
    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_AVAILABLE_LANES_IN_BR).once();
    // setContext is not mocked, so it runs for real even though the mock is still recording. This
    // is why it can be called before replay without being taken as an expectation.
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    // Switching the component to replay is what makes the two mocked methods return 5 instead of
    // recording further expectations.
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aDischMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    // The load is inserted first and the discharge second. The next test reverses this order and
    // expects the opposite outcome, so the WI order under the POW decides which move survives.
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadMove, DUMMY_POW_GKEY, aDischMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect one candidate move", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect the Load move is provided for scheduling", result.containsValue(aLoadMove));
    EasyMock.verify(aLoadMove, aDischMove, rsCheMock, component);
  }

  /**
   * Discharge listed first, still PLANNED (not dispatched), with both caps at 5. Only the
   * discharge must be returned, and the load behind it is held back.
   */
  @Test
  public void testLoadIgnoredAfterNotDispatchedDischarge() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_AVAILABLE_LANES_IN_BR).once();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aDischMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischMove, DUMMY_POW_GKEY, aLoadMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect only one candidate move", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect the Discharge move is provided for scheduling", result.containsValue(aDischMove));
    EasyMock.verify(aLoadMove, aDischMove, rsCheMock, component);
  }

  /**
   * Same order as the previous test, but isDischargeMoveNotYetDispatched is forced to false for
   * any argument and any number of calls. The discharge is also already PUT_UNDERWAY with WA gkey
   * 1.
   */
  @Test
  public void testLoadAfterDispatchedDischarge() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            addMockedMethod("isDischargeMoveNotYetDispatched").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_AVAILABLE_LANES_IN_BR).once();
    // anyTimes() means this stub is never a verify failure, however often the component consults
    // it, including zero calls.
    EasyMock.expect(component.isDischargeMoveNotYetDispatched(EasyMock.anyObject())).andReturn(false).anyTimes();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    // The discharge is PUT_UNDERWAY and holds WA gkey 1 without a rejection. The assertions expect
    // it to be left out and the load behind it to be kept as the single candidate.
    IHtCandidateMove aDischMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PUT_UNDERWAY, false, 1L, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischMove, DUMMY_POW_GKEY, aLoadMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect one candidate move", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect the Load move is provided for scheduling", result.containsValue(aLoadMove));
    EasyMock.verify(aLoadMove, aDischMove, rsCheMock, component);
  }

  /**
   * getMaxJobCount returns 1 with discharge then load, both PLANNED. Only one move comes back, and
   * the assertion checks that it is the discharge.
   */
  @Test
  public void testLoadAfterDischargeAvailableLanesInBrViolation() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(1).once();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMove =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aDischMove =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE, EQUIP_ID_FOR_MOCK_DSCH_MOVE,
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischMove, DUMMY_POW_GKEY, aLoadMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect one candidate move matching Available Lanes", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect the Load move is provided for scheduling", result.containsValue(aDischMove));
    EasyMock.verify(aLoadMove, aDischMove, rsCheMock, component);
  }

  /**
   * getMaxJobCount returns 0 and getMaxPmForPow returns 5. Both PLANNED discharges must still be
   * returned, so a zero job count does not block PLANNED discharges here.
   */
  @Test
  public void testDischargeMovesWithNoAvailableLanes() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            addMockedMethod("isDischargeMoveNotYetDispatched").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(0).once();
    EasyMock.expect(component.isDischargeMoveNotYetDispatched(EasyMock.anyObject())).andReturn(false).anyTimes();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aDischMoveOne =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '1',
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aDischMoveTwo =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '2',
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischMoveOne, DUMMY_POW_GKEY, aDischMoveTwo));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect both planned candidate to be scheduled", !result.isEmpty()
        && result.size() == 2);
    Assert.assertTrue("Expect first discharge move is provided for scheduling", result.containsValue(aDischMoveOne));
    Assert.assertTrue("Expect second discharge move is provided for scheduling", result.containsValue(aDischMoveTwo));
    EasyMock.verify(aDischMoveOne, aDischMoveTwo, rsCheMock, component);
  }

  /**
   * Job count 0 and max PM 1, with two CARRY_READY discharges. Only the first inserted one (gkey
   * 4) is kept, unlike the PLANNED pair above, which kept both with max PM 5.
   */
  @Test
  public void testDischargeMovesWithNoAvailableLanesAndMaxPmOfOne() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            addMockedMethod("isDischargeMoveNotYetDispatched").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(1).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(0).once();
    EasyMock.expect(component.isDischargeMoveNotYetDispatched(EasyMock.anyObject())).andReturn(false).anyTimes();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aDischMoveOne =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '1',
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.CARRY_READY, false, null, false);

    IHtCandidateMove aDischMoveTwo =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '2',
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.CARRY_READY, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischMoveOne, DUMMY_POW_GKEY, aDischMoveTwo));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect One planned candidate to be scheduled", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect first discharge move is provided for scheduling", result.containsValue(aDischMoveOne));
    Assert.assertFalse("Expect second discharge move NOT to be provided for scheduling", result.containsValue(aDischMoveTwo));
    EasyMock.verify(aDischMoveOne, aDischMoveTwo, rsCheMock, component);
  }

  /**
   * Max PM 2, job count 0, one PLANNED and one CARRY_READY discharge. Both are expected, in
   * contrast to the max-PM-1 case above, where one of two CARRY_READY discharges was cut.
   */
  @Test
  public void testDischargeMovesPlannedVsCarryUnderway() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            addMockedMethod("isDischargeMoveNotYetDispatched").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(2).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(0).once();
    EasyMock.expect(component.isDischargeMoveNotYetDispatched(EasyMock.anyObject())).andReturn(false).anyTimes();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aDischMoveOne =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '1',
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aDischMoveTwo =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '2',
                       WiMoveKindEnum.VeslDisch, TwinWithEnum.NONE, WiMoveStageEnum.CARRY_READY, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aDischMoveOne, DUMMY_POW_GKEY, aDischMoveTwo));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect One planned candidate to be scheduled", !result.isEmpty()
        && result.size() == 2);
    Assert.assertTrue("Expect first discharge move is provided for scheduling", result.containsValue(aDischMoveOne));
    Assert.assertTrue("Expect second discharge move is provided for scheduling", result.containsValue(aDischMoveTwo));
    EasyMock.verify(aDischMoveOne, aDischMoveTwo, rsCheMock, component);
  }

  /**
   * Five loads in different move stages, with both caps at 5. The gkeys run from 2 (first PLANNED)
   * through 3 (second PLANNED), 4 (PUT_UNDERWAY), 5 (PUT_COMPLETE) and 6 (CARRY_COMPLETE).
   */
  @Test
  public void testLoadsWithVariousMoveStages() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_AVAILABLE_LANES_IN_BR).once();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMoveMoveOne =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
    IHtCandidateMove aLoadMoveMoveTwo =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-1",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);


    IHtCandidateMove aLoadMovePutUnderway =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PUT_UNDERWAY, false, null, false);

    IHtCandidateMove aLoadMovePutComplete =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 3L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-3",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PUT_COMPLETE, false, null, false);

    IHtCandidateMove aLoadMoveCarryComplete =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 4L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-4",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.CARRY_COMPLETE, false, null, false);

    // Inserted out of gkey order: 5, 6, 3, 4, 2. The assertions only check membership, not
    // position, so order does not matter to this test.
    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadMovePutComplete,
                                      DUMMY_POW_GKEY, aLoadMoveCarryComplete,
                                      DUMMY_POW_GKEY, aLoadMoveMoveTwo,
                                      DUMMY_POW_GKEY, aLoadMovePutUnderway,
                                      DUMMY_POW_GKEY, aLoadMoveMoveOne));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    // The expected set is the two PLANNED loads and the CARRY_COMPLETE load. The PUT_UNDERWAY and
    // PUT_COMPLETE loads must be absent, for a total of three.
    Assert.assertTrue("Expect 3 Loads (MSTG less than PutUnderway)", !result.isEmpty()
        && result.size() == 3);
    Assert.assertTrue("Expect the first Planned Load move is provided for scheduling", result.containsValue(aLoadMoveMoveOne));
    Assert.assertTrue("Expect the second Planned Load move is provided for scheduling", result.containsValue(aLoadMoveMoveTwo));
    Assert.assertTrue("Expect the CarryComplete Load move is provided for scheduling", result.containsValue(aLoadMoveCarryComplete));
    EasyMock.verify(rsCheMock, aLoadMoveMoveOne, aLoadMoveMoveTwo, aLoadMovePutUnderway, aLoadMovePutComplete, aLoadMoveCarryComplete, component);
  }


  /**
   * Job count 2 with one single load (gkey 2) and a twin pair: NEXT at gkey 3 with companion 4,
   * and PREV at gkey 4 with companion 3. All three moves are expected, which fits only if the pair
   * uses one of the two slots.
   */
  @Test
  public void testTwinsCountedOnce() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(2).once();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMoveSingle =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);
    IHtCandidateMove aLoadMoveTwinNext =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 1L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-1",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NEXT, WiMoveStageEnum.PLANNED, false, null, false);
    IHtCandidateMove aLoadMoveTwinPrev =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.PREV, WiMoveStageEnum.PLANNED, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadMoveSingle, DUMMY_POW_GKEY, aLoadMoveTwinNext, DUMMY_POW_GKEY, aLoadMoveTwinPrev));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect 3 Loads (More than Available Lanes because twins count as 1)", !result.isEmpty()
        && result.size() == 3);
    Assert.assertTrue("Expect the Planned Load move is provided for scheduling", result.containsValue(aLoadMoveSingle));
    Assert.assertTrue("Expect the Twin-Next Load move is provided for scheduling", result.containsValue(aLoadMoveTwinNext));
    Assert.assertTrue("Expect the the Twin-Prev Load move is provided for scheduling", result.containsValue(aLoadMoveTwinPrev));
    EasyMock.verify(rsCheMock, aLoadMoveSingle, aLoadMoveTwinNext, aLoadMoveTwinPrev, component);
  }

  /**
   * Four PLANNED loads that differ only in their WA flags. The expected result keeps the one with
   * no WA and the one whose WA is rejected. It drops both the one holding an unrejected WA with an
   * intended CHE and the one holding an unrejected WA without one.
   */
  @Test
  public void testMoveAlreadyScheduled() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_AVAILABLE_LANES_IN_BR).once();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aLoadMovePlanned =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE, EQUIP_ID_FOR_MOCK_LOAD_MOVE,
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    // Gkey 4: intended CHE true, WA gkey 1, not rejected, so it is expected to be excluded.
    IHtCandidateMove aLoadMoveHasWa =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 2L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-2",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, true, 1L, false);

    // Gkey 5: no intended CHE, but WA gkey 1 and not rejected, so it is still expected to be
    // excluded; a live WA is enough.
    IHtCandidateMove aLoadMoveWaButNoChe =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 3L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-3",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, 1L, false);

    // Gkey 6: WA gkey 1 but flagged aborted or rejected, so it is expected to be a candidate
    // again.
    IHtCandidateMove aLoadMoveHasRejectedWa =
        createMockMove(WI_GKEY_FOR_MOCK_LOAD_MOVE + 4L, EQUIP_ID_FOR_MOCK_LOAD_MOVE + "-4",
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, 1L, true);


    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aLoadMovePlanned,
                                      DUMMY_POW_GKEY, aLoadMoveHasWa,
                                      DUMMY_POW_GKEY, aLoadMoveWaButNoChe,
                                      DUMMY_POW_GKEY, aLoadMoveHasRejectedWa));

    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("2 Moves should be included", !result.isEmpty()
        && result.size() == 2);
    Assert.assertTrue("Expect the normal Planned Load move is provided for scheduling", result.containsValue(aLoadMovePlanned));
    Assert.assertTrue("Expect the Rejected WA move is provided for scheduling", result.containsValue(aLoadMoveHasRejectedWa));
    EasyMock.verify(rsCheMock, aLoadMovePlanned, aLoadMoveHasWa, aLoadMoveWaButNoChe, aLoadMoveHasRejectedWa, component);
  }

  /**
   * getMaxJobCount is left unmocked here, so its real code runs. getBackreachLaneCountMap supplies
   * 5 lanes under key 1 and getMaxPmForPow returns 1. With two PLANNED loads, exactly one (the
   * first inserted) must be kept.
   */
  @Test
  public void testMinMaxPmVsAvailableLanes() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("isDischargeMoveNotYetDispatched").addMockedMethod("getMaxPmForPow").addMockedMethod("getBackreachLaneCountMap").
            createMock();

    // times(2) requires exactly two calls to getMaxPmForPow during shouldRun and doRun, one more
    // than the tests that also mock getMaxJobCount.
    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(1).times(2);
    // The map is read exactly once. It is the only lane data the test supplies, and its key 1L
    // equals the gkey values used throughout this fixture.
    EasyMock.expect(component.getBackreachLaneCountMap()).andReturn(ImmutableMap.of(1L,5L)).times(1);
    EasyMock.expect(component.isDischargeMoveNotYetDispatched(EasyMock.anyObject())).andReturn(false).anyTimes();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aMoveOne =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '1',
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aMoveTwo =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '2',
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aMoveOne, DUMMY_POW_GKEY, aMoveTwo));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect one planned candidate to be scheduled", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect first load move is provided for scheduling", result.containsValue(aMoveOne));
    Assert.assertFalse("Expect second load move is NOT provided for scheduling", result.containsValue(aMoveTwo));
    EasyMock.verify(aMoveOne, aMoveTwo, rsCheMock, component);
  }

  /**
   * The reverse of the previous test: max PM 5 and 1 lane. One of the two loads is still expected,
   * so whichever of the two values is smaller, 1 in both tests, matches the number kept.
   */
  @Test
  public void testMinAvailableLanesVsMaxPm() {
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("isDischargeMoveNotYetDispatched").addMockedMethod("getMaxPmForPow").addMockedMethod("getBackreachLaneCountMap").
            createMock();

    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(5).times(2);
    EasyMock.expect(component.getBackreachLaneCountMap()).andReturn(ImmutableMap.of(1L,1L)).times(1);
    EasyMock.expect(component.isDischargeMoveNotYetDispatched(EasyMock.anyObject())).andReturn(false).anyTimes();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    IHtCandidateMove aMoveOne =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 1L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '1',
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    IHtCandidateMove aMoveTwo =
        createMockMove(WI_GKEY_FOR_MOCK_DSCH_MOVE + 2L, EQUIP_ID_FOR_MOCK_DSCH_MOVE + '2',
                       WiMoveKindEnum.VeslLoad, TwinWithEnum.NONE, WiMoveStageEnum.PLANNED, false, null, false);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, aMoveOne, DUMMY_POW_GKEY, aMoveTwo));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    ImmutableMultimap<Long, IHtCandidateMove> result = model.getCandidateWiMap();
    Assert.assertTrue("Expect one planned candidate to be scheduled", !result.isEmpty()
        && result.size() == 1);
    Assert.assertTrue("Expect first load move is provided for scheduling", result.containsValue(aMoveOne));
    Assert.assertFalse("Expect second load move is NOT provided for scheduling", result.containsValue(aMoveTwo));
    EasyMock.verify(aMoveOne, aMoveTwo, rsCheMock, component);
  }

  // ********  Static methods *********
  static IHtSchedulerModel createSchedulerModel() {
    // Each call returns a new model for DUMMY_CHE_POOL_GKEY and the current time, so tests never
    // share WIs, CHEs or candidate maps.
    return new HtSchedulerModel(DUMMY_CHE_POOL_GKEY, new Date());
  }

  /**
   * Builds a fresh context holding the given model, an accessor mock with no expectations, and a
   * config provider mock. Any component call on the accessor therefore fails the test.
   */
  static IHtSchedulerDataProviderContext createSchedulerProviderContext(@NotNull IHtSchedulerModel inModel) {
    IHtSchedulerDataProviderContext inContext = new HtSchedulerDataProviderContext();
    IHtSchedulerDataAccessor accessor = EasyMock.createMock(IHtSchedulerDataAccessor.class);
    IHtSchedulerConfigProvider configProvider = EasyMock.createMock(IHtSchedulerConfigProvider.class);
    // once() allows at most one call. Because this config provider is never verified, zero calls
    // also pass. Returning false keeps backreach availability unadjusted in every test that uses
    // this helper.
    EasyMock.expect(configProvider.shouldAdjustBackreachAvailability()).andReturn(false).once();
    // Supported CHE kinds are fixed to SC, and may be asked for any number of times.
    EasyMock.expect(configProvider.getSupportedCheKinds()).
        andReturn(ImmutableList.of(CheKindEnum.SC)).anyTimes();

    inContext.putValue(IHtSchedulerDataProviderContext.DATA_ACCESSOR, accessor);
    inContext.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, inModel);
    inContext.putValue(IHtSchedulerDataProviderContext.CONFIG_PROVIDER, configProvider);
    // Both mocks are replayed before the context is returned, so callers receive them ready for
    // use and must not record expectations on them.
    EasyMock.replay(accessor, configProvider);
    return inContext;
  }

  /**
   * Builds a replayed move mock whose getters return the given values within bounded call counts,
   * set with times(min, max). getWiGkey is the only getter with a nonzero minimum. Every other
   * getter may go unused, but any call beyond its maximum throws at once.
   */
  static IHtCandidateMove createMockMove(@NotNull Long inGkey, @NotNull String inTargetEquipId,
                                         @NotNull WiMoveKindEnum inMoveKind,
                                         @Nullable TwinWithEnum inTwinWithEnum,
                                         @NotNull WiMoveStageEnum inMoveStage,
                                         @NotNull Boolean inWiHasIntendedChe,
                                         @Nullable Long inWaGkey,
                                         @NotNull Boolean inWaIsRejected) {
    IHtCandidateMove mockMove = EasyMock.createMock(IHtCandidateMove.class);

    // Between 1 and 5 calls: a verify fails if nothing ever reads the gkey, and a sixth read fails
    // immediately.
    EasyMock.expect(mockMove.getWiGkey()).andReturn(inGkey).times(1, 5);
    EasyMock.expect(mockMove.getPrimaryEqId()).andReturn(inTargetEquipId).times(0, 1);
    EasyMock.expect(mockMove.getWiMoveKind()).andReturn(inMoveKind).times(0, 3);
    // The effective move kind is the same as the plain move kind, so these mocks never model a
    // move whose effective kind differs from its WI kind.
    EasyMock.expect(mockMove.getWiEffectiveMoveKind()).andReturn(inMoveKind).times(0, 4);
    EasyMock.expect(mockMove.getWiTwinWith()).andReturn(inTwinWithEnum).times(0, 1);
    // The last known position is always null here, so no test covers a unit with a known position.
    EasyMock.expect(mockMove.getUfvLastKnownPosition()).andReturn(null).times(0, 1);
    // twin companions are expected at the adjacent WI gkey
    Long companionWiGkey = null;
    // Example: NEXT at gkey 3 gives companion 4, and PREV at gkey 4 gives companion 3. A NONE or
    // null twin value leaves the companion null.
    if (TwinWithEnum.PREV.equals(inTwinWithEnum)) {
      companionWiGkey = inGkey - 1;
    } else if (TwinWithEnum.NEXT.equals(inTwinWithEnum)) {
      companionWiGkey = inGkey + 1;
    }
    EasyMock.expect(mockMove.getTwinCompanionWiGkey()).andReturn(companionWiGkey).times(0, 2);


    EasyMock.expect(mockMove.getWiMoveStage()).andReturn(inMoveStage).times(0, 2);
    // The aborted-or-rejected flag, the WA gkey and the intended-CHE flag are independent inputs.
    // Tests combine them freely, for example a rejected WA with no intended CHE.
    EasyMock.expect(mockMove.isWiItvWorkAssignmentAbortedOrRejected()).andReturn(inWaIsRejected).times(0, 2);
    EasyMock.expect(mockMove.getWiItvWorkAssignmentGkey()).andReturn(inWaGkey).times(0, 3);
    EasyMock.expect(mockMove.doesWiHaveIntendedChe()).andReturn(inWiHasIntendedChe).times(0, 1);

    // A readable label built from the move-kind key and the gkey, used only if the component asks
    // for a description, up to twice.
    EasyMock.expect(mockMove.describeWi()).andReturn("MockMove-" + inMoveKind.getKey() + '-' + inGkey).times(0, 2);
    // Replayed here, so callers hand the mock straight to model.addWis; recording more
    // expectations on it afterwards is not possible.
    EasyMock.replay(mockMove);
    return mockMove;
  }

  // ********  Private methods *********
  private static ImmutableMultimap<Long, IHtCandidateMove> runOneMoveKind(@NotNull IHtCandidateMove inMockMove) {
    // Shared harness for the yard, discharge and load inclusion tests: one ready CHE, one WI under
    // DUMMY_POW_GKEY, both caps at 5, then a full shouldRun and doRun.
    IHtSchedulerModel model = createSchedulerModel();

    StraddleVesselCandidateMovesComponent component =
        EasyMock.createMockBuilder(StraddleVesselCandidateMovesComponent.class).
            addMockedMethod("getMaxJobCount").addMockedMethod("getMaxPmForPow").
            createMock();

    // Exactly one call to each capacity method is required, as in the standalone doRun tests.
    EasyMock.expect(component.getMaxPmForPow(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_MAX_PM).once();
    EasyMock.expect(component.getMaxJobCount(EasyMock.anyObject(), EasyMock.anyObject())).andReturn(DEFAULT_AVAILABLE_LANES_IN_BR).once();
    component.setContext(createSchedulerProviderContext(model));

    IHtChe rsCheMock = EasyMock.createMock(IHtChe.class);
    model.addChesReadyForScheduling(ImmutableList.of(rsCheMock));
    EasyMock.replay(rsCheMock, component);

    model.addWis(ImmutableMultimap.of(DUMMY_POW_GKEY, inMockMove));
    model.setPowStatusMap(
        ImmutableMap.of(DUMMY_POW_GKEY, new QcPowOccupancyStatus(DUMMY_POW_GKEY, "TEST_QC", 1L, null)));
    Assert.assertTrue("StraddleVesselCandidateMovesComponent should run", component.shouldRun());
    component.doRun();

    // Verify runs before the map is returned, so a missing gkey read or a miscounted capacity call
    // fails inside the helper, before the caller's own assertions run.
    EasyMock.verify(inMockMove, rsCheMock, component);
    return model.getCandidateWiMap();
  }

  /**
   * Both defaults are 5, above the three moves that the largest result using them keeps, so
   * neither cap trims those tests.
   */
  private static final Integer DEFAULT_AVAILABLE_LANES_IN_BR = 5;
  private static final Integer DEFAULT_MAX_PM = 5;

  /**
   * The single POW key used for every WI multimap and status map, and inside each
   * QcPowOccupancyStatus.
   */
  private static final Long DUMMY_POW_GKEY = 1L;
  private final static Long DUMMY_CHE_POOL_GKEY = 1L;

  /**
   * WI gkeys 1, 2 and 3 separate the move kinds. Tests add offsets (+1 to +4) to make more moves,
   * so the load and discharge ranges can overlap, but never within one test.
   */
  private static final Long WI_GKEY_FOR_MOCK_YARD_MOVE = 1L;
  private static final String EQUIP_ID_FOR_MOCK_YARD_MOVE = "YRDM0010011";

  private static final Long WI_GKEY_FOR_MOCK_LOAD_MOVE = 2L;
  private static final String EQUIP_ID_FOR_MOCK_LOAD_MOVE = "LOAD0010011";

  private static final Long WI_GKEY_FOR_MOCK_DSCH_MOVE = 3L;
  private static final String EQUIP_ID_FOR_MOCK_DSCH_MOVE = "DSCH0010011";
  private static final String EQUIP_ID2_FOR_MOCK_DSCH_MOVE = "DSCH0010021";
  private static final String EQUIP_ID2_FOR_MOCK_LOAD_MOVE = "LOAD0010021";
  /**
   * Used as the WA gkey in the abort-and-reject tests. Other tests pass 1L directly for a WA that
   * is still live.
   */
  private static final Long WA_GKEY = 10L;
}
