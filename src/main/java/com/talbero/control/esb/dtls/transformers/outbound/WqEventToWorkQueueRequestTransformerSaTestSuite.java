/*
 * Drives the outbound work-queue event transformer through
 * DtlsControlTestUtils.executeWqEventTransformer and checks the ECI messages it produces for yard
 * singles, yard twins, vessel load, twin vessel load, rail discharge and road moves, plus hold and
 * permission flags. Each test prepares data inside a yard session callable or runnable and copies
 * work queue keys, names, orders and point-of-work names out through AtomicReference holders,
 * because the lambdas cannot assign captured locals. It then calls generateEciMessages outside the
 * session with an activation flag and an expected message count. The returned map is checked by
 * assertAddWorkQueueRequest or assertRemoveWorkQueueRequest, and each move by assertContainerMove,
 * which returns the target for the inherited position and sequencing checks. Between calls the
 * tests change work instructions, queues, points of work or visit phases, showing which changes
 * yield a fresh add request and which yield no message at all.
 */
package com.talbero.control.esb.dtls.transformers.outbound;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.beans.dtls.AddWorkQueueRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ChassisRelativePositionEnum;
import com.talbero.control.beans.dtls.ContainerMove;
import com.talbero.control.beans.dtls.ContainerMovePriorityEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.FailedToDeckPosition;
import com.talbero.control.beans.dtls.NoPosition;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.TargetBase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsRailDschTestData;
import com.talbero.control.data.dtls.DtlsTruckDeliveryWithTvAndTranTestData;
import com.talbero.control.data.dtls.DtlsTwinVesselLoadTestData;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.control.data.dtls.DtlsVesselLoadTestData;
import com.talbero.control.data.dtls.DtlsYardMoveTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests Work Queue Event Transformation into AddWorkQueueRequest and RemoveWorkQueueRequest requests.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class WqEventToWorkQueueRequestTransformerSaTestSuite extends DtlsOutboundTransformerTestBase {

  public WqEventToWorkQueueRequestTransformerSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  // A single yard carry work instruction is followed through activation, deactivation and a
  // no-change call, then through successive changes to move number, suspend state, move kind,
  // position, move stage and dispatch mode. The changes pile up, because nothing resets the data
  // between steps: later expectations still carry the 1.5 sequence and bypass flag set earlier.
  public void testWqActivationRequestForSingles() throws BizViolation, TimeoutException, InterruptedException {

    // These holders are the only channel from the session lambdas back to the test body. Each is
    // set once in setup and read by every later generateEciMessages and assert call.
    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> wqName = new AtomicReference<String>();
    final AtomicReference<String> powName = new AtomicReference<String>();

    // Moves, history and all work queues are purged first, so the transformer only sees the queue
    // built by this scenario's reset test data.
    final DtlsYardMoveTestData data = (DtlsYardMoveTestData) sessionForYard1111().invokeCallable(
            () -> {

              ControlTestUtils.purgeMovesAndHistory();
              ControlTestUtils.purgeAllWorkQueues();
              resetVesselVisitBerth();

              DtlsYardMoveTestData data1 = DtlsYardMoveTestData.getTestData();
              data1.reset();
              WorkInstruction wiCarry = data1.getCarryWi();
              wqGkey.set(wiCarry.getWiWorkQueue().getWqGkey());
              wqOrder.set(wiCarry.getWiWorkQueue().getWqOrder());
              wqName.set(wiCarry.getWiWorkQueue().getWqName());

              // The point-of-work name is captured because every assertAddWorkQueueRequest call in
              // this test passes it as the expected virtual buffer id.
              powName.set(wiCarry.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());

              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              PointOfWork pow = wq.getWqPowViaWorkShift();
              assertNotNull("Expecting a POW", pow);
              // With dispatch mode A4 each activation here expects one message. After the final
              // switch to AUTO the same activation expects none.
              pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

              return data1;
            }).throwIfError().getResult();

    // activate work queue
    Map<String, Object> eciActivationMessage = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // For a yard move the meter mark is expected to be null and the queue sequence must equal the
    // work queue order captured in setup. Exactly one container move is expected.
    List<ContainerMove> moves = assertAddWorkQueueRequest(eciActivationMessage, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    // The carry move is expected with sequence 1.0 and type HOUSEKEEPING, not bypassed and without
    // a hold; the returned target feeds the position and sequencing checks.
    TargetBase target1Base = assertContainerMove(moves.get(0), (Long) data.getCarryWiGkey(), 1.0, ContainerMoveTypeEnum.HOUSEKEEPING, ContainerMovePriorityEnum.NORMAL, false, false);
    //noinspection deprecation
    assertFixedStackSlotPosition(assertSingleTarget(target1Base, data.getUnitId()).getHandlingPosition().get(0), "Yard position", data.getDestinationParts(), CardinalDirectionEnum.SOUTH, false);
    // The sequencing expectations for the lone yard move are a "YARD" label, sequence 1.0 and
    // position 1, with both optional values null.
    assertSequencingInformation(target1Base, "YARD", 1.0, 1L, null, null);

    // deactivate work queue
    Map<String, Object> eciDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 1);
    // Passing FALSE as the activation flag must yield exactly one RemoveWorkQueueRequest naming
    // the same queue. The following call with a null flag must yield nothing, since the queue has
    // not changed.
    assertRemoveWorkQueueRequest(eciDeactivationMessage, wqName.get());

    // re-activation without change - should not generate any message
    generateEciMessages(wqGkey.get(), null, 0);

    //
    // change wi related data: sequence #, status
    //
    sessionForYard1111().invokeRunnable(
            () -> {
              // The instruction is reloaded by gkey and given move number 1.5 and suspend state
              // BYPASS. The next activation therefore expects sequence 1.5 and bypass true, so the
              // move sequence follows the instruction's move number.
              WorkInstruction carryWi = WorkInstruction.hydrate(data.getCarryWiGkey());
              carryWi.updateWiMoveNumber(1.5);
              carryWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
            }
    ).throwIfError();
    // activate work queue
    Map<String, Object> eciActivationMessage2 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // The queue-level fields are unchanged, so the same queue id, order, null meter mark and
    // virtual buffer are expected, still with one move.
    List<ContainerMove> moves2 = assertAddWorkQueueRequest(eciActivationMessage2, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    // Both changed values appear on the move: sequence 1.5 and bypass true, while the type is
    // still HOUSEKEEPING.
    assertContainerMove(moves2.get(0), (Long) data.getCarryWiGkey(), 1.5, ContainerMoveTypeEnum.HOUSEKEEPING, ContainerMovePriorityEnum.NORMAL, true, false);

    //
    // move kind changed
    //
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction carryWi = data.getCarryWi();
              // Changing the move kind to VeslLoad is expected to turn the move type from
              // HOUSEKEEPING into PRODUCTIVE. The earlier 1.5 sequence and bypass flag remain in
              // force.
              carryWi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
            }
    ).throwIfError();
    // activate work queue
    Map<String, Object> eciActivationMessage3 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    List<ContainerMove> moves3 = assertAddWorkQueueRequest(eciActivationMessage3, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    assertContainerMove(moves3.get(0), (Long) data.getCarryWiGkey(), 1.5, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, true, false);

    //
    // position changed e.g. - logical position
    //
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction carryWi = data.getCarryWi();
              // The instruction is given the position of the logical EQPC block, for which the
              // next move target is expected to hold a NoPosition.
              carryWi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
            }
    ).throwIfError();
    // activate work queue
    Map<String, Object> eciActivationMessage4 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    List<ContainerMove> moves4 = assertAddWorkQueueRequest(eciActivationMessage4, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    TargetBase target4Base = assertContainerMove(moves4.get(0), (Long) data.getCarryWiGkey(), 1.5, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, true, false);
    // Here only the class of the single logical position is checked, not its content.
    assertSingleLogicalPosition(target4Base, NoPosition.class);

    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction carryWi = data.getCarryWi();
              // A logical FDEC block position is expected to come out as a FailedToDeckPosition in
              // the target.
              carryWi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC));
            }
    ).throwIfError();
    // activate work queue
    Map<String, Object> eciActivationMessage5 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    List<ContainerMove> moves5 = assertAddWorkQueueRequest(eciActivationMessage5, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    TargetBase target5Base = assertContainerMove(moves5.get(0), (Long) data.getCarryWiGkey(), 1.5, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, true, false);
    // The move type and bypass state checked just before are still those from the move-kind and
    // suspend-state steps.
    assertSingleLogicalPosition(target5Base, FailedToDeckPosition.class);

    //
    // move stage changed
    //
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction carryWi = data.getCarryWi();
              // With move stage COMPLETE the activation still produces one add request, but with
              // zero container moves. The queue is still sent, but the completed instruction is
              // left out.
              carryWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            }
    ).throwIfError();
    // activate work queue
    Map<String, Object> eciActivationMessage6 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // The returned move list is empty here, so no per-move checks follow.
    assertAddWorkQueueRequest(eciActivationMessage6, wqName.get(), wqOrder.get(), null, powName.get(), 0);

    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction carryWi = data.getCarryWi();
              carryWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            }
    ).throwIfError();
    // change POW mode
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              PointOfWork pow = wq.getWqPowViaWorkShift();
              assertNotNull("Expecting a POW", pow);
              // After the dispatch mode becomes AUTO, an activation is expected to produce no
              // message at all, unlike the A4 calls before it.
              pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.AUTO);
            }
    ).throwIfError();
    // activate work queue
    generateEciMessages(wqGkey.get(), Boolean.TRUE, 0);
  }

  // Twin yard moves are tested in two sessions: the first purges and resets the single-move yard
  // data, and the second builds the twin data and captures the queue values from the first carry
  // instruction.
  public void testWqActivationForYardTwins() throws BizViolation, TimeoutException, InterruptedException {

    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> wqName = new AtomicReference<String>();
    final AtomicReference<String> powName = new AtomicReference<String>();

    sessionForYard1111().invokeRunnable(
            () -> {
              ControlTestUtils.purgeMovesAndHistory();
              ControlTestUtils.purgeAllWorkQueues();
              resetVesselVisitBerth();


              // The single-move yard data is reset here even though only twin data is used
              // afterwards, so both data sets start from a known state before the twin units are
              // initialised.
              DtlsYardMoveTestData data = DtlsYardMoveTestData.getTestData();
              data.reset();
            }
    ).throwIfError();

    final DtlsTwinYardMoveTestData data = (DtlsTwinYardMoveTestData) sessionForYard1111().invokeCallable(
            () -> {
              DtlsTwinYardMoveTestData data1 = DtlsTwinYardMoveTestData.getTestData();
              // Twin data is prepared with initUnits rather than reset. The queue values then come
              // from the first carry instruction, whose queue both twins share in the checks
              // below.
              data1.initUnits();
              WorkInstruction wiCarry1 = data1.getCarryWi1();
              wqGkey.set(wiCarry1.getWiWorkQueue().getWqGkey());
              wqOrder.set(wiCarry1.getWiWorkQueue().getWqOrder());
              wqName.set(wiCarry1.getWiWorkQueue().getWqName());

              powName.set(wiCarry1.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());

              // The queue is hydrated by the captured gkey so its point of work can be switched to
              // A4 before any activation.
              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              PointOfWork pow = wq.getWqPowViaWorkShift();
              assertNotNull("Expecting a POW", pow);
              pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

              return data1;
            }
    ).throwIfError().getResult();

    // activate work queue
    Map<String, Object> eciActivationMessage1 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // Three moves are expected. The two twin carries sit at indexes 1 and 2, and the move at index
    // 0 is not checked here.
    List<ContainerMove> moves1 = assertAddWorkQueueRequest(eciActivationMessage1, wqName.get(), wqOrder.get(), null, powName.get(), 3);
    TargetBase target11Base = assertContainerMove(moves1.get(1), (Long) data.getCarryWi1Gkey(), 1.0, ContainerMoveTypeEnum.HOUSEKEEPING, ContainerMovePriorityEnum.NORMAL, false, false);
    assertFixedStackSlotPosition(assertSingleTarget(target11Base, data.getUnit1Id()).getHandlingPosition().get(0), "Yard position", data.getDest1PosParts(), CardinalDirectionEnum.SOUTH, false);
    // The first twin carries sequence 1.0 with sequencing position 2, one after the unchecked move
    // at index 0.
    assertSequencingInformation(target11Base, "YARD", 1.0, 2L, "TEST40FT001", null);

    // The second twin shares sequence 1.0 and the southward destination check, but with its own
    // unit and destination parts.
    TargetBase target12Base = assertContainerMove(moves1.get(2), (Long) data.getCarryWi2Gkey(), 1.0, ContainerMoveTypeEnum.HOUSEKEEPING, ContainerMovePriorityEnum.NORMAL, false, false);
    assertFixedStackSlotPosition(assertSingleTarget(target12Base, data.getUnit2Id()).getHandlingPosition().get(0), "Yard position", data.getDest2PosParts(), CardinalDirectionEnum.SOUTH, false);
    //noinspection deprecation
    assertSequencingInformation(target12Base, "YARD", 1.0, 3L, data.getUnit1Id(), null);

    // deactivate work queue
    Map<String, Object> eciDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 1);
    // The deactivation and no-change checks are the same as in the singles test, now for the twin
    // queue.
    assertRemoveWorkQueueRequest(eciDeactivationMessage, wqName.get());

    // re-activation without change - should not generate any message
    generateEciMessages(wqGkey.get(), null, 0);
  }

  // This vessel load test shows that nothing is sent while the owning carrier visit is ARRIVED.
  // After the visit moves to WORKING, deactivation and activation produce messages, and the add
  // request carries a meter mark.
  public void testWqActivationRequestForVesselLoad() throws BizViolation, TimeoutException, InterruptedException {

    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> powName = new AtomicReference<String>();
    final AtomicReference<Long> cvGkey = new AtomicReference<Long>();

    final DtlsVesselLoadTestData data = (DtlsVesselLoadTestData) sessionForYard1111().invokeCallable(
            () -> {

              ControlTestUtils.purgeMovesAndHistory();
              ControlTestUtils.purgeAllWorkQueues();
              resetVesselVisitBerth();

              DtlsVesselLoadTestData data1 = DtlsVesselLoadTestData.getTestData();
              data1.reset();
              WorkInstruction wiCarry = data1.getCarryWi();
              wqGkey.set(wiCarry.getWiWorkQueue().getWqGkey());
              wqOrder.set(wiCarry.getWiWorkQueue().getWqOrder());
              powName.set(wiCarry.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());

              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              // The queue's owner visit is resolved from its location and set straight to ARRIVED
              // with the setter. Later the phase is moved on with safelyUpdateVisitPhase instead.
              CarrierVisit cv = wq.getOwnerFromLocation();
              assertNotNull("Expecting a CarrierVisit", cv);
              cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
              cvGkey.set(cv.getCvGkey());

              PointOfWork pow = wq.getWqPowViaWorkShift();
              assertNotNull("Expecting a POW", pow);
              pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

              return data1;
            }).throwIfError().getResult();

    // Activation while the visit is ARRIVED must produce zero messages.
    generateEciMessages(wqGkey.get(), Boolean.TRUE, 0); // not generating when visit phase is ARRIVED
    // de-activate, should not generate any message
    Map<String, Object> eciNotWorkingDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 0);
    // With zero messages, generateEciMessages returns null, which this assertion confirms.
    assertNull("eciMessage is Null", eciNotWorkingDeactivationMessage);

    // change the vessel visit phase from ARRIVED to WORKING
    final AtomicReference<String> wqName = new AtomicReference<String>();
    final AtomicReference<String> wqPosLocId = new AtomicReference<String>();
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              wqName.set(wq.getWqName());
              wqPosLocId.set(wq.getWqPosLocId());
              CarrierVisit cv = wq.getOwnerFromLocation();
              // Once the phase is WORKING, the same activation and deactivation calls are expected
              // to produce one message each.
              cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
            }
    ).throwIfError();

    // de-activate work queue
    Map<String, Object> eciWorkingDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 1);
    // The queue name used here was read in the same session that changed the phase, after setup.
    assertRemoveWorkQueueRequest(eciWorkingDeactivationMessage, wqName.get());

    // activate work queue
    Map<String, Object> eciActivationMessage = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // Unlike the yard tests, a meter mark of 76000 is expected on the request, and the same value
    // is expected again in the move's sequencing information.
    List<ContainerMove> moves = assertAddWorkQueueRequest(eciActivationMessage, wqName.get(), wqOrder.get(), 76000L, powName.get(), 1);
    TargetBase target1Base = assertContainerMove(moves.get(0), (Long) data.getCarryWiGkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);
    // The handling position must be a QC load position built from the put CHE name, the queue's
    // position location id, the queue name and the first destination part, facing south.
    assertQcPosition(assertSingleTarget(target1Base, data.getUnitId()).getHandlingPosition().get(0), "QC load position", data.getPutCheName(), wqPosLocId.get(), wqName.get(), data.getDestinationPart(0), CardinalDirectionEnum.SOUTH);
    assertSequencingInformation(target1Base, data.getPutCheName(), 1.0, 1L, null, 76000L);
  }

  // For rail discharge the queue is moved onto the inbound train visit before any activation. As
  // with the vessel load, nothing is sent until that visit is WORKING.
  public void testWqActivationRequestForRailDisch() throws BizViolation, TimeoutException, InterruptedException {

    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> powName = new AtomicReference<String>();
    final AtomicReference<Long> cvGkey = new AtomicReference<Long>();

    final DtlsRailDschTestData data = (DtlsRailDschTestData) sessionForYard1111().invokeCallable(
            () -> {
              ControlTestUtils.purgeMovesAndHistory();
              ControlTestUtils.purgeAllWorkQueues();

              DtlsRailDschTestData data1 = DtlsRailDschTestData.getTestData();
              data1.reset();
              WorkInstruction wiCarry = data1.getCarryWi();
              wqGkey.set(wiCarry.getWiWorkQueue().getWqGkey());
              powName.set(wiCarry.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());

              // The visit is taken from the unit facility visit's actual inbound carrier rather
              // than from the queue, and its key is recorded in cvGkey.
              CarrierVisit cv = data1.getUfv().getUfvActualIbCv();
              assertNotNull("Expecting a CarrierVisit", cv);
              cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
              cvGkey.set(cv.getCvGkey());

              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              // The queue's location type, id and order are rewritten to point at the train visit,
              // before the later getOwnerFromLocation lookup that asserts a visit is found.
              wq.updateWqPosLocType(LocTypeEnum.TRAIN);
              wq.updateWqPosLocId(cv.getCvId());
              // The order is forced to 1.0, and wqOrder is only captured after this, inside the
              // later session.
              wq.updateWqOrder(1.0);

              PointOfWork pow = wq.getWqPowViaWorkShift();
              assertNotNull("Expecting a POW", pow);
              pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

              return data1;
            }).throwIfError().getResult();

    // As with the vessel load, the ARRIVED phase must suppress both activation and deactivation
    // messages.
    generateEciMessages(wqGkey.get(), Boolean.TRUE, 0); // not generating when visit phase is ARRIVED
    // de-activate, should not generate any message
    Map<String, Object> eciNotWorkingDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 0);
    assertNull("eciMessage is Null", eciNotWorkingDeactivationMessage);

    // change the visit phase from ARRIVED to WORKING
    final AtomicReference<String> wqName = new AtomicReference<String>();
    final AtomicReference<String> wqPosLocId = new AtomicReference<String>();
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              wqName.set(wq.getWqName());
              wqPosLocId.set(wq.getWqPosLocId());
              CarrierVisit cv = wq.getOwnerFromLocation();
              assertNotNull(cv);
              cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
              // The order is read here rather than in setup, so the expected queue sequence
              // reflects the 1.0 set earlier.
              wqOrder.set(wq.getWqOrder());
            }
    ).throwIfError();

    // de-activate work queue
    Map<String, Object> eciWorkingDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 1);
    assertRemoveWorkQueueRequest(eciWorkingDeactivationMessage, wqName.get());

    // activate work queue
    Map<String, Object> eciActivationMessage = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // A rail move expects no meter mark, one PRODUCTIVE move and a "RAIL" sequencing label. Only
    // the target's unit is checked, not its handling position.
    assertNotNull(eciActivationMessage);
    List<ContainerMove> moves = assertAddWorkQueueRequest(eciActivationMessage, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    TargetBase target1Base = assertContainerMove(moves.get(0), (Long) data.getCarryWiGkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);
    assertSingleTarget(target1Base, data.getUnitId());
    assertSequencingInformation(target1Base, "RAIL", 1.0, 1L, null, null);
  }

  // A twinned vessel load is checked first as twin build targets and then, after both instructions
  // are untwinned, as two single targets with unchanged sequencing.
  public void testWqActivationRequestForTwinVesselLoad() throws BizViolation, TimeoutException, InterruptedException {

    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> powName = new AtomicReference<String>();
    final AtomicReference<Long> cvGkey = new AtomicReference<Long>();
    final AtomicReference<String> wqName = new AtomicReference<String>();
    final AtomicReference<String> wqPosLocId = new AtomicReference<String>();

    final DtlsTwinVesselLoadTestData data = (DtlsTwinVesselLoadTestData) sessionForYard1111().invokeCallable(
            () -> {
              ControlTestUtils.purgeMovesAndHistory();
              ControlTestUtils.purgeAllWorkQueues();

              DtlsTwinVesselLoadTestData data1 = DtlsTwinVesselLoadTestData.getTestData();
              data1.reset();
              WorkInstruction wiCarry = data1.getCarryWi1();
              wqGkey.set(wiCarry.getWiWorkQueue().getWqGkey());
              wqOrder.set(wiCarry.getWiWorkQueue().getWqOrder());
              powName.set(wiCarry.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());

              WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
              wqName.set(wq.getWqName());
              wqPosLocId.set(wq.getWqPosLocId());
              CarrierVisit cv = wq.getOwnerFromLocation();
              assertNotNull("Expecting a CarrierVisit", cv);
              // The visit is set directly to WORKING during setup, so the first activation already
              // produces one message.
              cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
              cvGkey.set(cv.getCvGkey());

              PointOfWork pow = wq.getWqPowViaWorkShift();
              assertNotNull("Expecting a POW", pow);
              pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

              return data1;
            }).throwIfError().getResult();

    // activate work queue
    Map<String, Object> eciActivationMessage1 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // Two moves are expected, both with the 76000 meter mark.
    List<ContainerMove> moves1 = assertAddWorkQueueRequest(eciActivationMessage1, wqName.get(), wqOrder.get(), 76000L, powName.get(), 2);
    TargetBase target11Base = assertContainerMove(moves1.get(0), (Long) data.getCarryWi1Gkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);
    //noinspection deprecation
    assertQcPosition(assertSingleTwinBuildTarget(target11Base, data.getPutChe1Name(), wqPosLocId.get(), wqName.get(), data.getUnit1Id(), data.getDest1PosParts().getPart(0),
            CardinalDirectionEnum.SOUTH, data.getUnit2Id(), data.getDest2PosParts().getPart(0), CardinalDirectionEnum.SOUTH, CardinalDirectionEnum.SOUTH).getHandlingPosition().get(0),
            "1st twinned QC Load Position", data.getPutChe1Name(), wqPosLocId.get(), wqName.get(), data.getDest1PosParts().getPart(0), CardinalDirectionEnum.SOUTH);
    // The first twin's sequencing uses put CHE 1 with position 1. Its twin build target pairs unit
    // 1 with unit 2, and the final direction argument is SOUTH.
    assertSequencingInformation(target11Base, data.getPutChe1Name(), 1.0, 1L, null, 76000L);

    // The second twin's build target is checked with put CHE 1 and a NORTH final direction. Its QC
    // handling position, though, is expected to name put CHE 2.
    TargetBase target12Base = assertContainerMove(moves1.get(1), (Long) data.getCarryWi2Gkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);
    //noinspection deprecation
    assertQcPosition(assertSingleTwinBuildTarget(target12Base, data.getPutChe1Name(), wqPosLocId.get(), wqName.get(), data.getUnit2Id(), data.getDest2PosParts().getPart(0),
            CardinalDirectionEnum.SOUTH, data.getUnit1Id(), data.getDest1PosParts().getPart(0), CardinalDirectionEnum.SOUTH, CardinalDirectionEnum.NORTH).getHandlingPosition().get(0),
            "2nd twinned QC load Position", data.getPutChe2Name(), wqPosLocId.get(), wqName.get(), data.getDest2PosParts().getPart(0), CardinalDirectionEnum.SOUTH);
    // The second move is expected at position 2 under put CHE 2, with the same meter mark.
    assertSequencingInformation(target12Base, data.getPutChe2Name(), 1.0, 2L, null, 76000L);

    // deactivate work queue
    Map<String, Object> eciDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 1);
    // The deactivation and no-change reactivation follow the same pattern as the other tests.
    assertRemoveWorkQueueRequest(eciDeactivationMessage, wqName.get());

    // re-activation without change - should not generate any message
    generateEciMessages(wqGkey.get(), null, 0);

    //
    // change twin wi infos
    //
    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction carryWi = WorkInstruction.hydrate(data.getCarryWi1Gkey());
              // Both instructions are set to TwinWithEnum.NONE, so the next activation expects
              // plain single targets instead of twin build targets.
              carryWi.updateWiTwinWith(TwinWithEnum.NONE);

              carryWi = WorkInstruction.hydrate(data.getCarryWi2Gkey());
              carryWi.updateWiTwinWith(TwinWithEnum.NONE);
            }
    ).throwIfError();
    // activate work queue
    Map<String, Object> eciActivationMessage2 = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // The move count, meter mark and queue values are unchanged by untwinning; only the target
    // shape changes.
    List<ContainerMove> moves2 = assertAddWorkQueueRequest(eciActivationMessage2, wqName.get(), wqOrder.get(), 76000L, powName.get(), 2);
    TargetBase target21Base = assertContainerMove(moves2.get(0), (Long) data.getCarryWi1Gkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);
    assertQcPosition(assertSingleTarget(target21Base, data.getUnit1Id()).getHandlingPosition().get(0),
            "1st untwinned QC load position", data.getPutChe1Name(), wqPosLocId.get(), wqName.get(), data.getDest1PosParts().getPart(0), CardinalDirectionEnum.SOUTH);
    // The first untwinned move keeps position 1 under put CHE 1 and the meter mark, with a null
    // fourth argument.
    assertSequencingInformation(target21Base, data.getPutChe1Name(), 1.0, 1L, null, 76000L);

    TargetBase target22Base = assertContainerMove(moves2.get(1), (Long) data.getCarryWi2Gkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);
    // The second untwinned move keeps position 2 under put CHE 2. Its sequencing check passes unit
    // 1's id as the fourth argument.
    assertQcPosition(assertSingleTarget(target22Base, data.getUnit2Id()).getHandlingPosition().get(0),
            "2nd untwinned QC load Position", data.getPutChe2Name(), wqPosLocId.get(), wqName.get(), data.getDest2PosParts().getPart(0), CardinalDirectionEnum.SOUTH);

    //noinspection deprecation
    assertSequencingInformation(target22Base, data.getPutChe2Name(), 1.0, 2L, data.getUnit1Id(), 76000L);

  }

  // A truck delivery is checked in four sessions: a gate and truck exchange area are set up, a
  // truck visit is placed in an exchange lane, a transaction is submitted at the gate, and the
  // queue of the fetch instruction is captured. The activation is then checked against a chassis
  // handling position.
  @SuppressWarnings({"OverlyLongMethod"})
  public void testWqActivationRequestForRoad() throws BizViolation, TimeoutException, InterruptedException {

    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> wqName = new AtomicReference<String>();
    final AtomicReference<String> powName = new AtomicReference<String>();

    new HashMap<Object, Object>(5);
    final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) sessionForYard1111().invokeCallable(
            () -> {
             DtlsTruckDeliveryWithTvAndTranTestData data1 = DtlsTruckDeliveryWithTvAndTranTestData.getTestData();
             data1.reset();
             DtlsControlTestUtils.setupTestGate();
             // The exchange area is built from the origin block, the origin ASC LS TZ name and its
             // position. The same name and a part of that position reappear in the chassis
             // position check.
             DtlsControlTestUtils.setupTruckExchangeArea(data1.getOriginBlockName(), data1.getOriginAscLsTzName(), data1.getOriginLsTzPos(), true);
             return data1;

            }).throwIfError().getResult();

    sessionForYard1111().invokeRunnable(
            () -> {

              TruckVisitDetails tvdtls = data.createTruckVisit();
              // The lane is looked up by the origin LS TZ position and must have a yard stack. The
              // truck visit is then given that lane and the lane's exchange area as its next
              // exchange area.
              ExchangeLane lane = ExchangeLane.findById(data.getOriginLsTzPos());
              assertNotNull("Expect lane to be defined", lane);
              assertNotNull("Expect lane.yardStack to be defined", lane.getYardStack());
              tvdtls.setTvdtlsExchangeLane(lane);
              tvdtls.setTvdtlsNextExchangeArea(lane.getXchlnXcharea());
            }).throwIfError();

    sessionForYard1111().invokeRunnable(
          () -> {
            TruckVisitDetails tvdtls = data.getTvdtls();
            // Transaction 1 is created on the truck visit and submitted as done at the gate. The
            // unit's equipment-control reference is then updated in the same session.
            TruckTransaction tran = data.createTransaction(tvdtls, 1);

            data.submitTransactionDoneForGate(tvdtls, tran);
            // while still at gate:  Updates ufv unit's equipment ctrl unit info;
            data.getUfv().updateEcsUnitReference("set-by-other-event");

          }).throwIfError();

    sessionForYard1111().invokeRunnable(
            () -> {
              WorkInstruction wiFetch = data.getFetchWi();
              WorkQueue wq = wiFetch.getWiWorkQueue();
              // The fetch queue's order is set to 1.0 before it is captured, so the expected queue
              // sequence is 1.0.
              wq.updateWqOrder(1.0);

              wqGkey.set(wq.getWqGkey());
              wqName.set(wq.getWqName());
              wqOrder.set(wq.getWqOrder());
              powName.set(wq.getWqPowViaWorkShift().getPointofworkName());
            }).throwIfError().getResult();

    // activate work queue
    Map<String, Object> eciActivationMessage = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
    // A road move expects no meter mark and one PRODUCTIVE fetch move with sequence 1.0.
    List<ContainerMove> moves = assertAddWorkQueueRequest(eciActivationMessage, wqName.get(), wqOrder.get(), null, powName.get(), 1);
    TargetBase target1Base = assertContainerMove(moves.get(0), (Long) data.getFetchWiGkey(), 1.0, ContainerMoveTypeEnum.PRODUCTIVE, ContainerMovePriorityEnum.NORMAL, false, false);

    // The chassis position must show the unit, the truck id or licence, the position on the truck
    // as a string, and a slot string ending in "." plus the FRONT value. It also expects a 40 ft
    // chassis at FRONT, three nulls, the ASC LS TZ name with the second origin position part, and
    // direction UNKNOWN.
    assertChassisPosition(assertSingleTarget(target1Base, data.getUnitId()).getHandlingPosition().get(0), data.getUnitId(), data.getTruckIdOrLicenseNbr(), String.valueOf(data.getPositionOnTruck()), "4200" + "." + ChassisRelativePositionEnum.FRONT.value(),
            ChassisLengthEnum.FEET_40, ChassisRelativePositionEnum.FRONT, null, null, null, data.getOriginAscLsTzName(), data.getOriginLsTzPosPart(1), CardinalDirectionEnum.UNKNOWN);

    // deactivate work queue
    Map<String, Object> eciDeactivationMessage = generateEciMessages(wqGkey.get(), Boolean.FALSE, 1);
    // Deactivating the road queue must give a RemoveWorkQueueRequest for it, just as for the other
    // move kinds.
    assertRemoveWorkQueueRequest(eciDeactivationMessage, wqName.get());

  }

  /**
   * Creates Unit Deliver Hold and Service for the VesselLoad Scenarios.
   * - The Scenario move is a Vessel Load with a Hold on Deliver.
   * - The Eci message for a Work Queue is generated initially and then sets a Hold on Load the Unit and then another message
   *   is generated which should indicate that there is a Hold.
   */
  public void testWqActivationRequestForVesselLoadWithHold() throws BizViolation, TimeoutException, InterruptedException {
    // Passing true makes the shared scenario create hold rules rather than permission rules.
    performHoldOrPermissionScenario(true);
  }

  /**
   * Creates Unit Deliver Permission and Service for the VesselLoad Scenarios.
   * - The Scenario move is a Vessel Load with a Permission on Deliver.
   * - The Eci message for a Work Queue is generated initially and then sets a Permission on Load the Unit and then another
   *   message is generated which should indicate that there is a Hold.
   */
  public void testWqActivationRequestForVesselLoadWithPermission() throws BizViolation, TimeoutException, InterruptedException {
    // Passing false makes the shared scenario create permission rules. The final check still
    // expects the move to be flagged with isHold.
    performHoldOrPermissionScenario(false);
  }

  // A vessel load gets a rule on UNIT_DELIVER during setup, and the first activation must show no
  // hold. A rule on UNIT_LOAD is then added, and the next activation must show a hold. The finally
  // block purges the flag data whatever the outcome.
  protected void performHoldOrPermissionScenario(boolean inIsHold) throws BizViolation, TimeoutException, InterruptedException {

    final AtomicReference<Long> wqGkey = new AtomicReference<Long>();
    final AtomicReference<Double> wqOrder = new AtomicReference<Double>();
    final AtomicReference<String> powName = new AtomicReference<String>();

    try {

      final DtlsVesselLoadTestData data = (DtlsVesselLoadTestData) sessionForYard1111().invokeCallable(
              () -> {

                ControlTestUtils.purgeMovesAndHistory();
                ControlTestUtils.purgeAllWorkQueues();

                // Flag data is purged before setup so that rules left by an earlier test cannot
                // set isHold on the first activation.
                purgeFlagRelatedData();

                resetVesselVisitBerth();

                DtlsVesselLoadTestData data1 = DtlsVesselLoadTestData.getTestData();
                data1.reset();
                WorkInstruction wiCarry = data1.getCarryWi();
                wqGkey.set(wiCarry.getWiWorkQueue().getWqGkey());
                wqOrder.set(wiCarry.getWiWorkQueue().getWqOrder());
                powName.set(wiCarry.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName());

                WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
                CarrierVisit cv = wq.getOwnerFromLocation();
                assertNotNull("Expecting a CarrierVisit", cv);
                // The visit starts as ARRIVED and is moved to WORKING in the next session, so the
                // first activation already produces a message.
                cv.setCvVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
                PointOfWork pow = wq.getWqPowViaWorkShift();
                assertNotNull("Expecting a POW", pow);
                pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

                // The rule is tied to UNIT_DELIVER, and the first activation then expects isHold
                // false. A deliver-side rule on its own is therefore not expected to flag this
                // load move.
                if (inIsHold) {
                  createHoldAndServiceBusinessRule(EventEnum.UNIT_DELIVER, wiCarry.getWiUfv().getUfvUnit());
                } else {
                  createPermissionAndServiceBusinessRule(EventEnum.UNIT_DELIVER, wiCarry.getWiUfv().getUfvUnit());
                }

                return data1;
              }).throwIfError().getResult();

      // change the vessel visit phase from ARRIVED to WORKING
      final AtomicReference<String> wqName = new AtomicReference<String>();
      sessionForYard1111().invokeRunnable(
              () -> {
                WorkQueue wq = WorkQueue.hydrate(wqGkey.get());
                wqName.set(wq.getWqName());
                CarrierVisit cv = wq.getOwnerFromLocation();
                cv.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
              }
      ).throwIfError();

      // activate work queue
      Map<String, Object> eciMessageNoHold = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
      // A meter mark of 76000 and one move are expected, as in the plain vessel load test.
      List<ContainerMove> noHoldMoves = assertAddWorkQueueRequest(eciMessageNoHold, wqName.get(), wqOrder.get(), 76000L, powName.get(), 1);
      // Hold is read straight from the move instead of through assertContainerMove, so the move
      // id, type and bypass are not checked in this scenario.
      assertFalse("Hold applied", noHoldMoves.get(0).isHold());

      sessionForYard1111().invokeRunnable(
              () -> {
                if (inIsHold) {
                  // The second rule targets UNIT_LOAD for the same unit. The next activation
                  // expects isHold true for both the hold and the permission variant.
                  createHoldAndServiceBusinessRule(EventEnum.UNIT_LOAD, data.getCarryWi().getWiUfv().getUfvUnit());
                } else {
                  createPermissionAndServiceBusinessRule(EventEnum.UNIT_LOAD, data.getCarryWi().getWiUfv().getUfvUnit());
                }
              }
      ).throwIfError();

      // Check if there is a hold
      Map<String, Object> eciMessageWithHold = generateEciMessages(wqGkey.get(), Boolean.TRUE, 1);
      List<ContainerMove> holdMoves = assertAddWorkQueueRequest(eciMessageWithHold, wqName.get(), wqOrder.get(), 76000L, powName.get(), 1);

      assertTrue("No Hold", holdMoves.get(0).isHold());
    } finally {
      // Cleanup business rules applied
      sessionForYard1111().invokeRunnable(
              () -> {
                // Running the purge in finally removes the rules even when an assertion above
                // fails, so later tests start without flags.
                purgeFlagRelatedData();
              }).throwIfError();
    }
  }

  // The transformer runs with the yard user context, the queue gkey and the activation flag: TRUE
  // for activation, FALSE for deactivation and null for the no-change calls. Only the first
  // message the iterator yields is returned, or null when there are none.
  @Nullable
  protected Map<String, Object> generateEciMessages(@NotNull Serializable inWqGkey, @Nullable Boolean inIsActive, int inExpectedMsgCount) throws BizViolation {

    Collection<Map<String, Object>> generatedEciMessages = DtlsControlTestUtils.executeWqEventTransformer(
            getTestUserContextAtYrd1111(), inWqGkey, inIsActive);

    // The count is asserted before any message is read. A test expecting 0 therefore gets null
    // back, and a test expecting 1 gets that single message.
    assertEquals(inExpectedMsgCount, generatedEciMessages.size());

    Map<String, Object> eciMessages;
    if (!generatedEciMessages.isEmpty()) {
      eciMessages = generatedEciMessages.iterator().next();
      assertNotNull(eciMessages);
    } else {
      eciMessages = null;
    }

    return eciMessages;
  }

  // A null message fails at once. Otherwise the map must carry the "dtls_request" type, a non-null
  // adapter id and an AddWorkQueueRequest payload whose meter mark, queue id, sequence, virtual
  // buffer and move count match. The move list is returned for per-move checks.
  @NotNull
  protected static List<ContainerMove> assertAddWorkQueueRequest(@Nullable Map<String, Object> inEciMessage,
                                                         @NotNull String inQueueId,
                                                         @NotNull Double inQueueSequence,
                                                         @Nullable Long inMeterMark,
                                                         @Nullable String inVirtualBufferId,
                                                         int inMoveCount) {
    assertNotNull("eciMessage Not Null", inEciMessage);
    assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
    assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));
    AddWorkQueueRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), AddWorkQueueRequest.class);
    // A null expected meter mark means the request must have none; the yard, rail and road tests
    // pass null. A non-null value such as 76000 must be present and equal.
    if (inMeterMark == null) {
      assertNull("MeterMark should be null", tlsReq.getMeterMark());
    } else {
      assertNotNull("MeterMark should be set", tlsReq.getMeterMark());
      assertEquals("MeterMark", inMeterMark, tlsReq.getMeterMark());
    }
    assertEquals("QueueID", inQueueId, tlsReq.getQueueID());
    assertEquals("QueueSequence", inQueueSequence, tlsReq.getQueueSequence());
    // Every caller passes the point-of-work name captured from the queue's work shift as the
    // expected virtual buffer id.
    assertEquals("VirtualBuffer", inVirtualBufferId, tlsReq.getVirtualBufferID());
    // The moves are read through the request's container-move wrapper. An empty list passes when a
    // count of 0 is expected, as for the completed-stage step.
    List<ContainerMove> moves = tlsReq.getContainerMoves().getContainerMove();
    assertEquals("ContainerMove count", inMoveCount, moves.size());
    return moves;
  }

  // A remove request is checked for the same message type and adapter id keys as an add request,
  // plus a RemoveWorkQueueRequest payload naming the expected queue.
  protected static void assertRemoveWorkQueueRequest(@NotNull Map<String, Object> inEciMessage, @NotNull String inQueueId) {
    assertNotNull("eciMessage Not Null", inEciMessage);

    assertEquals("TLS request type", "dtls_request", inEciMessage.get("ECIMESSAGETYPE"));
    assertNotNull("TLS adapter id not null", inEciMessage.get("eciAdapterId"));

    RemoveWorkQueueRequest tlsReq = assertInstanceOfType(inEciMessage.get("dtls_request_message"), RemoveWorkQueueRequest.class);
    assertEquals(inQueueId, tlsReq.getQueueID());
  }

  // Asserts common attributes of a move and returns the Target
  @NotNull
  protected static TargetBase assertContainerMove(@NotNull ContainerMove inMove, @NotNull Long inMoveId, @NotNull Double inSequence, @NotNull ContainerMoveTypeEnum inType, @NotNull ContainerMovePriorityEnum inPriority,
                                                  boolean inIsBypassed, boolean inIsHoldApplicable) {
    // The move id is compared as the string form of the instruction gkey; for example a gkey of
    // 1234 must appear as "1234".
    assertEquals("MoveID", String.valueOf(inMoveId), inMove.getContainerMoveID());
    assertEquals("MoveSequenceIdentifier", inSequence, inMove.getMoveSequenceIdentifier());
    assertEquals("MoveType", inType, inMove.getMoveType());
    assertEquals("Priorty", inPriority, inMove.getPriority());
    // The expected flags are boxed with Boolean.valueOf so they are compared as objects against
    // the values returned by isBypass and isHold.
    assertEquals("Bypass", Boolean.valueOf(inIsBypassed), inMove.isBypass());
    assertEquals("Hold", Boolean.valueOf(inIsHoldApplicable), inMove.isHold());
    // The target must be non-null before it is returned, because callers pass it straight into
    // position and sequencing checks.
    TargetBase targetBase = inMove.getTarget();
    assertNotNull("Target", targetBase);
    return targetBase;
  }
}
