/*
 * Checks that createScheduledItvMove copies every field of a single, non-twin assignment onto a
 * new ItvMove. A partial mock of RecordItvMovesComponent replaces the database and context
 * lookups. Every collaborator is an EasyMock mock: its stubs are recorded, then it is switched to
 * replay, exercised once and verified. Most stubbed values are distinct, so most assertions can
 * tell which source a field was read from.
 */
package com.talbero.control.business.htscheduler.itvstraddle;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.AhtMoveTransientCache;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.itv.ItvMove;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.HtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.control.portal.optimization.qc.QcPowOccupancyStatus;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RecordItvMovesComponentMockSaTestSuite {

  /**
   * createScheduledItvMove()
   */
  @Test
  public void testMockCreateScheduledItvMove() {

    // createMock gives default mocks: a call with no recorded expectation throws an AssertionError
    // instead of returning a default value, so every getter that createItvMove touches must be
    // stubbed below.
    IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
    WorkInstruction wi = EasyMock.createMock(WorkInstruction.class);
    IWorkerJobAssignment workerJobAssignment = EasyMock.createMock(WorkerJobAssignment.class);
    IQcPowOccupancyStatus qcStatus = EasyMock.createMock(QcPowOccupancyStatus.class);
    IHtCandidateMove candidateMove = EasyMock.createMock(HtCandidateMove.class);
    IAhtMove ahtMove = EasyMock.createMock(AhtMove.class);
    IAhtWorker ahtWorker = EasyMock.createMock(AhtWorker.class);
    UnitFacilityVisit ufv = EasyMock.createMock(UnitFacilityVisit.class);
    WorkQueue workQueue = EasyMock.createMock(WorkQueue.class);
    LocPosition toPosition = EasyMock.createMock(LocPosition.class);
    LocPosition fromPosition = EasyMock.createMock(LocPosition.class);
    AbstractBin toPosBin = EasyMock.createMock(AbstractBin.class);
    AbstractBin fromPosBin = EasyMock.createMock(AbstractBin.class);
    IAhtWaypoint startWaypoint = EasyMock.createMock(AhtWaypoint.class);
    IAhtWaypoint endWaypoint = EasyMock.createMock(AhtWaypoint.class);
    Che straddle = EasyMock.createMock(Che.class);
    IAhtMoveTransientCache ahtMoveCache = EasyMock.createMock(AhtMoveTransientCache.class);
    Date timeNow = ArgoUtils.timeNow();
    // Only the listed methods are mocked. createScheduledItvMove, createItvMove, setDispatchOrder
    // and resolveTwinCompanionMove keep their real bodies, so the production mapping code runs
    // against the stubbed lookups.
    RecordItvMovesComponent component = EasyMock.createMockBuilder(RecordItvMovesComponent.class)
        .addMockedMethod("getWi")
        .addMockedMethod("getModel")
        .addMockedMethod("getThreadYard")
        .addMockedMethod("getChe")
        .addMockedMethod("save")
        .addMockedMethod("getAhtMoveCache")
        .createMock();
    // resolveTwinCompanionMove is not mocked, so it sees this move with an empty related-key list.
    // A twin would cause a second save call beyond the one recorded below and fail the test.
    EasyMock.expect(ahtMove.getRelatedMoveKeys()).andReturn(ImmutableList.of()).anyTimes();
    // getWi is called with this value cast to Long, so the stub must return a Long; 10 becomes the
    // WI lookup key.
    EasyMock.expect(ahtMove.getGkey()).andReturn(WI_GKEY).anyTimes();
    EasyMock.expect(component.getAhtMoveCache()).andReturn(ahtMoveCache).anyTimes();
    // Any key returns the same move, so the move gkey used throughout createItvMove comes from
    // getMoveGkey, stubbed further down, not from wi.getWiGkey.
    EasyMock.expect(ahtMoveCache.getMove((Serializable) EasyMock.anyObject())).andReturn(ahtMove).anyTimes();
    EasyMock.expect(wi.getWiGkey()).andReturn(WI_GKEY).anyTimes();
    EasyMock.expect(component.getWi(EasyMock.anyObject())).andReturn(wi).anyTimes();
    EasyMock.expect(component.getModel()).andReturn(model).anyTimes();
    // POW gkey 20 is only passed on to getPowStatus, which accepts any argument and yields the QC
    // name QC101 checked by the second assertion.
    EasyMock.expect(model.resolvePowForWi((Serializable) EasyMock.anyObject())).andReturn((Long)20l).anyTimes();
    EasyMock.expect(model.getPowStatus(EasyMock.anyObject())).andReturn(qcStatus).anyTimes();
    EasyMock.expect(qcStatus.getQcName()).andReturn(QC_NAME).anyTimes();
    EasyMock.expect(model.getSnapshotTime()).andReturn(timeNow).anyTimes();
    // createItvMove casts the pool gkey to Long, so a long literal is needed here; 5 is checked
    // against getItvmoveChePoolGkey.
    EasyMock.expect(model.getChePoolGkey()).andReturn(5l).anyTimes();
    // Unlike the other stubs this one matches the exact key 10, so it also checks that the
    // candidate move is looked up by the move gkey; any other key would throw.
    EasyMock.expect(model.getMove(WI_GKEY)).andReturn(candidateMove).anyTimes();
    EasyMock.expect(candidateMove.getMoveTime()).andReturn(timeNow).anyTimes();
    EasyMock.expect(candidateMove.getPrimaryEqId()).andReturn(EQUIP_ID_FOR_MOCK_MOVE).anyTimes();
    EasyMock.expect(workerJobAssignment.getMove()).andReturn(ahtMove).anyTimes();
    EasyMock.expect(ahtMove.getMoveGkey()).andReturn(WI_GKEY).anyTimes();
    EasyMock.expect(workerJobAssignment.getWorker()).andReturn(ahtWorker).anyTimes();
    // Worker gkey 40 is only passed to getChe, which ignores its argument and returns the straddle
    // whose gkey 100 and name STR101 go into the constructor.
    EasyMock.expect(ahtWorker.getGkey()).andReturn(40l).anyTimes();
    EasyMock.expect(workerJobAssignment.getStartTime()).andReturn(timeNow).anyTimes();
    EasyMock.expect(wi.getWiSequence()).andReturn(50l).anyTimes();
    EasyMock.expect(wi.getWiUfv()).andReturn(ufv).anyTimes();
    EasyMock.expect(ufv.getUfvGkey()).andReturn(60l).anyTimes();
    EasyMock.expect(wi.getWiWorkQueue()).andReturn(workQueue).anyTimes();
    EasyMock.expect(workQueue.getWqName()).andReturn("WQ1").anyTimes();
    EasyMock.expect(workQueue.getWqGkey()).andReturn(70l).anyTimes();
    // Both positions are non-null, so every null check in createItvMove takes the value branch:
    // names BIN1 and BIN2, bin gkeys 80 and 90.
    EasyMock.expect(wi.getWiToPosition()).andReturn(toPosition).anyTimes();
    EasyMock.expect(wi.getWiFromPosition()).andReturn(fromPosition).anyTimes();
    EasyMock.expect(fromPosition.getPosBin()).andReturn(fromPosBin).anyTimes();
    EasyMock.expect(toPosition.getPosBin()).andReturn(toPosBin).anyTimes();
    EasyMock.expect(fromPosition.getPosName()).andReturn("BIN1").anyTimes();
    EasyMock.expect(toPosition.getPosName()).andReturn("BIN2").anyTimes();
    EasyMock.expect(fromPosBin.getAbnGkey()).andReturn(80l).anyTimes();
    EasyMock.expect(toPosBin.getAbnGkey()).andReturn(90l).anyTimes();
    EasyMock.expect(ahtMove.getStartWaypoint()).andReturn(startWaypoint).anyTimes();
    EasyMock.expect(ahtMove.getEndWaypoint()).andReturn(endWaypoint).anyTimes();
    EasyMock.expect(startWaypoint.getTransferLocationEnum()).andReturn(TransferLocationEnum.NONE).anyTimes();
    EasyMock.expect(endWaypoint.getTransferLocationEnum()).andReturn(TransferLocationEnum.NONE).anyTimes();
    // A null yard goes to both the constructor and setItvmoveYard; no assertion reads it back.
    EasyMock.expect(component.getThreadYard()).andReturn(null).anyTimes();
    EasyMock.expect(component.getChe(EasyMock.anyObject())).andReturn(straddle).anyTimes();
    EasyMock.expect(straddle.getCheGkey()).andReturn(100l).anyTimes();
    EasyMock.expect(straddle.getCheShortName()).andReturn("STR101").anyTimes();
    // Recording a void call followed by expectLastCall expects save exactly once, which verify
    // enforces.
    component.save(EasyMock.anyObject(ItvMove.class));
    EasyMock.expectLastCall();
    // replay ends recording; a mock left out of this list would still be recording and return null
    // instead of its stub.
    EasyMock.replay(component, model, wi, workerJobAssignment, qcStatus, candidateMove, straddle, ahtMoveCache,
        ahtMove, ahtWorker, ufv, workQueue, toPosition, fromPosition, toPosBin, fromPosBin,
        startWaypoint, endWaypoint);
    // createScheduledItvMove catches any Exception and returns null, so a stub that makes it
    // throw, such as a wrong cast, surfaces as a NullPointerException at the first assertion with
    // the cause only in the log. An AssertionError from an unexpected mock call is not an
    // Exception and escapes directly.
    ItvMove move = component.createScheduledItvMove(workerJobAssignment);
    Assert.assertEquals("WI Gkey should match the expected one", WI_GKEY, move.getItvmoveWiGkey());
    Assert.assertEquals("QC name should match the expected one", QC_NAME, move.getItvmoveQcName());
    Assert.assertEquals("Snapshot time should match the expected one", timeNow, move.getItvmoveSnapshotTime());
    Assert.assertEquals("Che Pool should match the expected one", Long.valueOf(5l), move.getItvmoveChePoolGkey());
    // Purpose, status and twin carry type come from fixed constructor arguments, not from any
    // mock.
    Assert.assertEquals("WA move purpose should be UNKNOWN", WaMovePurposeEnum.UNKNOWN, move.getItvmovePurpose());
    Assert.assertEquals("Move should have ControlItvMoveStatusEnum set to SCHEDULED", ControlItvMoveStatusEnum.SCHEDULED, move.getItvmoveStatus());
    Assert.assertEquals("Move should have ControlItvMoveTwinCarryTypeEnum set to NONE", ControlItvMoveTwinCarryTypeEnum.NONE, move.getItvmoveTwinCarryType());
    Assert.assertEquals("Move should have Container ID as expected", EQUIP_ID_FOR_MOCK_MOVE, move.getItvmoveContainerId());
    // Push rate time comes from the candidate move and start time from the assignment; both stubs
    // return the same timeNow, so these two checks cannot tell the sources apart.
    Assert.assertEquals("Move's push rate time should match expected", timeNow, move.getItvmoveWiPushRateTime());
    Assert.assertEquals("Move's start time should match expected", timeNow, move.getItvmoveStartTime());
    Assert.assertEquals("Move's Che GKey should match expected", Long.valueOf(100l), move.getItvmoveCheGkey());
    Assert.assertEquals("Move's wi sequence should match expected", Long.valueOf(50l), move.getItvmoveWiSequence());
    Assert.assertEquals("Move's Ufv GKey should match expected", Long.valueOf(60l), move.getItvmoveUfvGkey());
    Assert.assertEquals("Move's Work queue GKey should match expected", Long.valueOf(70l), move.getItvmoveWorkQueueGkey());
    Assert.assertEquals("Move's Work queue name should match expected", "WQ1", move.getItvmoveWorkQueueName());
    Assert.assertEquals("Move's from Position Bin name should match expected", "BIN1", move.getItvmoveOriginPosName());
    Assert.assertEquals("Move's to Position Bin name should match expected", "BIN2", move.getItvmoveDestPosName());
    Assert.assertEquals("Move's from Position Abn Gkey should match expected", Long.valueOf(80l), move.getItvmoveOriginPosBinGkey());
    Assert.assertEquals("Move's to Position Abn Gkey should match expected", Long.valueOf(90l), move.getItvmoveDestPosBinGkey());
    Assert.assertEquals("Move's Start waypoint transfer type should be None", TransferLocationEnum.NONE, move.getItvmoveOriginTransferLocation());
    Assert.assertEquals("Move's end waypoint transfer type should be None", TransferLocationEnum.NONE,move.getItvmoveDestTransferLocation());
    // verify fails if a recorded expectation was not met; since every stub is marked anyTimes, the
    // only count it checks is the single save call.
    EasyMock.verify(component, model, wi, workerJobAssignment, qcStatus, candidateMove, ahtMove,
        ahtWorker, ufv, workQueue, toPosition, fromPosition, toPosBin, fromPosBin,
        startWaypoint, endWaypoint, straddle);
  }

  /**
   * Serves as both the WI gkey and the move gkey, so the gkey assertion holds whichever of the two
   * the component reads.
   */
  private static final Long WI_GKEY = 10l;
  private static final String QC_NAME  = "QC101";
  private static final String EQUIP_ID_FOR_MOCK_MOVE = "LOAD0020022";
}
