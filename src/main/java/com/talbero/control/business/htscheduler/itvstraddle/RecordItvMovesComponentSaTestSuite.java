/*
 * Checks that RecordItvMovesComponent.createScheduledItvMove persists a SCHEDULED ItvMove for a
 * straddle job. One test covers a single load move and the other covers a twin pair. Each test
 * writes a crane-inventory model and then builds a partial mock of the component in which only
 * getModel and getAhtMoveCache are stubbed, so the real creation logic runs against EasyMock
 * collaborators. The move is created inside one session and read back by gkey in a second session,
 * where the WI, CHE, status and twin-carry fields are asserted. Both tests end with verify, which
 * fails if a call expected exactly once was never made.
 */
package com.talbero.control.business.htscheduler.itvstraddle;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.AhtMoveTransientCache;
import com.talbero.control.business.atoms.ControlItvMoveStatusEnum;
import com.talbero.control.business.atoms.ControlItvMoveTwinCarryTypeEnum;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.harness.HtSchedulerMixin;
import com.talbero.control.business.itv.HtWorkflowMixin;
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
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.yard.testharness.YardFixture;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

public class RecordItvMovesComponentSaTestSuite extends BaseN4Test implements HtSchedulerMixin, HtWorkflowMixin {

  /**
   * These fixtures are handed to the BaseN4Test harness, which sets up the CHE, crane inventory,
   * yard and work-instruction data that the model builders and ItvMove.hydrate rely on.
   */
  protected Collection<TestFixture> getFixtures() {
    return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, YardFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
  }

  @Test
  public void testCreateScheduledItvMove() {
    // The factory model holds one load move, and lastMove() later supplies the WI gkey that the
    // created ItvMove must carry.
    var modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneLoadMoveForStraddles();

    var cheBuilder = modelBuilder.getCheModel()
            .createStraddle()
            .withPool("SC_POOL");

    harness().writeModels(modelBuilder);

    // Turning the empty Optional into null lets requireNonNull fail at once with a readable
    // message if the straddle got no pool.
    Long chePoolGkey = Objects.requireNonNull(cheBuilder.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    Date timeNow = ArgoUtils.timeNow();

    // EasyMock:
    var component = createMockBuilder(RecordItvMovesComponent.class)
            .addMockedMethod("getModel")
            .addMockedMethod("getAhtMoveCache")
            .createMock();
    IWorkerJobAssignment jobAssignment = EasyMock.createMock(WorkerJobAssignment.class);
    IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
    IQcPowOccupancyStatus powStatus = EasyMock.createMock(QcPowOccupancyStatus.class);
    IHtCandidateMove candidateMove = EasyMock.createMock(HtCandidateMove.class);
    IAhtMove ahtMove = EasyMock.createMock(AhtMove.class);
    IAhtWorker ahtWorker = EasyMock.createMock(AhtWorker.class);
    IAhtWaypoint ahtWaypoint = EasyMock.createMock(AhtWaypoint.class);
    IAhtMoveTransientCache ahtMoveCache = EasyMock.createMock(AhtMoveTransientCache.class);

    // Calls that carry anyTimes() may happen zero or more times, while calls without it must
    // happen exactly once before verify.
    expect(jobAssignment.getMove()).andReturn(ahtMove).anyTimes();
    // No count is given, so getMoveGkey must be called exactly once during creation.
    expect(ahtMove.getMoveGkey()).andReturn(modelBuilder.lastMove().getWiGkey());
    // Start and end return the same waypoint mock at TransferLocationEnum.NONE, so both ends of
    // the move see the same transfer location.
    expect(ahtMove.getStartWaypoint()).andReturn(ahtWaypoint).anyTimes();
    expect(ahtMove.getEndWaypoint()).andReturn(ahtWaypoint).anyTimes();
    expect(ahtMove.getGkey()).andReturn(modelBuilder.lastMove().getWiGkey()).anyTimes();
    expect(component.getAhtMoveCache()).andReturn(ahtMoveCache).anyTimes();
    // Any key looked up in the cache returns the same AhtMove, so related-move lookups resolve
    // back to this move.
    expect(ahtMoveCache.getMove(anyObject())).andReturn(ahtMove).anyTimes();
    // With no related move keys, the component has nothing to twin with and creates a single move.
    expect(ahtMove.getRelatedMoveKeys()).andReturn(ImmutableList.of()).anyTimes();
    expect(ahtWaypoint.getTransferLocationEnum()).andReturn(TransferLocationEnum.NONE).anyTimes();

    expect(jobAssignment.getStartTime()).andReturn(timeNow).anyTimes();
    expect(jobAssignment.getWorker()).andReturn(ahtWorker).anyTimes();
    // The worker gkey is expected exactly once, and it becomes the CHE gkey asserted on the stored
    // move.
    expect(ahtWorker.getGkey()).andReturn(cheBuilder.getCheGkey());
    expect(component.getModel()).andReturn(model).anyTimes();
    expect(model.getChePoolGkey()).andReturn(chePoolGkey).anyTimes();
    expect(model.getSnapshotTime()).andReturn(timeNow).anyTimes();
    // Any WI resolves to the builder's PoW, whose status mock names the crane "QC_101".
    expect(model.resolvePowForWi(anyObject())).andReturn(modelBuilder.getPowGkey()).anyTimes();
    expect(model.getPowStatus(anyObject())).andReturn(powStatus).anyTimes();
    expect(powStatus.getQcName()).andReturn("QC_101").anyTimes();

    // Every candidate-move lookup returns the same mock, so the move time and primary equipment id
    // are fixed for any key.
    expect(model.getMove(anyObject())).andReturn(candidateMove).anyTimes();
    expect(candidateMove.getMoveTime()).andReturn(timeNow).anyTimes();
    expect(candidateMove.getPrimaryEqId()).andReturn("LOAD0020022").anyTimes();

    // replay ends the recording phase, and from here on any call that was not recorded on these
    // default mocks throws an AssertionError.
    replay(component, model, powStatus, candidateMove, jobAssignment, ahtMove, ahtWorker, ahtWaypoint, ahtMoveCache);

    // Scenario:
    Long itvMoveGkey = session().openAndGet(() -> {
      return component.createScheduledItvMove(jobAssignment).getItvmoveGkey();
    });

    session().openAndRun(() -> {
      // hydrate reloads the move by gkey, so the checks see the stored field values.
      var move = ItvMove.hydrate(itvMoveGkey);
      Assert.assertEquals("WI Gkey on the ItvMove should match the model's", modelBuilder.lastMove().getWiGkey(), move.getItvmoveWiGkey());
      Assert.assertEquals("Che Gkey on the ItvMove should match the model's", cheBuilder.getCheGkey(), move.getItvmoveCheGkey());
      Assert.assertEquals("ITV move's status should match expected", ControlItvMoveStatusEnum.SCHEDULED, move.getItvmoveStatus());

    });

    // verify checks the exactly-once expectations above; if getMoveGkey or the worker's getGkey
    // was never called, the test fails here.
    verify(component, model, powStatus, candidateMove, jobAssignment, ahtMove, ahtWorker, ahtWaypoint);
  }

  @Test
  public void testCreateScheduledTwinItvMoves() {
    var modelBuilder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolleyForStraddles();
    var yardModel = modelBuilder.getYardModel();
    var strad = modelBuilder.getCheModel().createStraddle().withPool("GLOBAL_POOL");
    // The two 20-foot load moves sit at yard coordinates T/1/1/1 and T/1/2/1 before twinWith pairs
    // them.
    var loadMove1 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 1, 1, 1));
    var loadMove2 = modelBuilder.createLoadMoveLength20().withCurrentYardPosition(yardModel.coordinate("T", 1, 2, 1));
    loadMove1.twinWith(loadMove2);

    harness().writeModels(modelBuilder);

    // layoutYard runs after the models are written, so it acts on the persisted yard.
    layoutYard();

    Long chePoolGkey = Objects.requireNonNull(strad.getPool().orElse(null), "Unexpected null ChePool").getPoolGkey();
    Date timeNow = ArgoUtils.timeNow();

    // EasyMock:
    var component = createMockBuilder(RecordItvMovesComponent.class)
            .addMockedMethod("getModel")
            .addMockedMethod("getAhtMoveCache")
            .createMock();
    IWorkerJobAssignment jobAssignment = EasyMock.createMock(WorkerJobAssignment.class);
    IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
    IQcPowOccupancyStatus powStatus = EasyMock.createMock(QcPowOccupancyStatus.class);
    IHtCandidateMove candidateMove = EasyMock.createMock(HtCandidateMove.class);
    IAhtMove ahtMove = EasyMock.createMock(AhtMove.class);
    IAhtWorker ahtWorker = EasyMock.createMock(AhtWorker.class);
    IAhtWaypoint ahtWaypoint = EasyMock.createMock(AhtWaypoint.class);
    IAhtMoveTransientCache ahtMoveCache = EasyMock.createMock(AhtMoveTransientCache.class);

    expect(jobAssignment.getMove()).andReturn(ahtMove).anyTimes();
    // getMoveGkey is allowed any number of times here, unlike the single-move test, because the
    // twin path may read it again.
    expect(ahtMove.getMoveGkey()).andReturn(loadMove1.getWiGkey()).anyTimes();
    expect(ahtMove.getStartWaypoint()).andReturn(ahtWaypoint).anyTimes();
    expect(ahtMove.getEndWaypoint()).andReturn(ahtWaypoint).anyTimes();
    expect(ahtMove.getGkey()).andReturn(loadMove1.getWiGkey()).anyTimes();
    expect(component.getAhtMoveCache()).andReturn(ahtMoveCache).anyTimes();
    expect(ahtMoveCache.getMove(anyObject())).andReturn(ahtMove).anyTimes();
    // Returning loadMove2's WI gkey as the related key is what leads the component to create the
    // twin ItvMove.
    expect(ahtMove.getRelatedMoveKeys()).andReturn(ImmutableList.of(loadMove2.getWiGkey())).anyTimes();
    expect(ahtWaypoint.getTransferLocationEnum()).andReturn(TransferLocationEnum.NONE).anyTimes();

    expect(jobAssignment.getStartTime()).andReturn(timeNow).anyTimes();
    expect(jobAssignment.getWorker()).andReturn(ahtWorker).anyTimes();
    // anyTimes is needed because both the main move and its twin take their CHE from this worker.
    expect(ahtWorker.getGkey()).andReturn(strad.getCheGkey()).anyTimes();
    expect(component.getModel()).andReturn(model).anyTimes();
    expect(model.getChePoolGkey()).andReturn(chePoolGkey).anyTimes();
    expect(model.getSnapshotTime()).andReturn(timeNow).anyTimes();
    expect(model.resolvePowForWi(anyObject())).andReturn(modelBuilder.getPowGkey()).anyTimes();
    expect(model.getPowStatus(anyObject())).andReturn(powStatus).anyTimes();
    expect(powStatus.getQcName()).andReturn("QC_101").anyTimes();

    expect(model.getMove(anyObject())).andReturn(candidateMove).anyTimes();
    expect(candidateMove.getMoveTime()).andReturn(timeNow).anyTimes();
    expect(candidateMove.getPrimaryEqId()).andReturn("LOAD0020022").anyTimes();

    replay(component, model, powStatus, candidateMove, jobAssignment, ahtMove, ahtWorker, ahtWaypoint, ahtMoveCache);

    // Scenario:
    Long itvMoveGkey = session().openAndGet(() -> {
      return component.createScheduledItvMove(jobAssignment).getItvmoveGkey();
    });

    session().openAndRun(() -> {
      var move = ItvMove.hydrate(itvMoveGkey);
      // The twin is found through the gkey stored on the main move, so this lookup also checks
      // that the link was saved.
      var twinMove = ItvMove.hydrate(move.getItvmoveTwinItvMoveGkey());
      Assert.assertEquals("WI Gkey on the ItvMove should match the model's", loadMove1.getWiGkey(), move.getItvmoveWiGkey());
      Assert.assertEquals("Che Gkey on the ItvMove should match the model's", strad.getCheGkey(), move.getItvmoveCheGkey());
      Assert.assertEquals("Che Gkey on the TwinItvMove should match the model's", strad.getCheGkey(), twinMove.getItvmoveCheGkey());
      Assert.assertEquals("ITV move's status should match expected", ControlItvMoveStatusEnum.SCHEDULED, move.getItvmoveStatus());
      Assert.assertEquals("Twin ITV move's status should match expected", ControlItvMoveStatusEnum.SCHEDULED, twinMove.getItvmoveStatus());
      // Both moves must carry TWIN_COLLECT_TWIN_CARRY, meaning the pair is collected and carried
      // together.
      Assert.assertEquals("ITV move's twin carry type should match expected", ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY, move.getItvmoveTwinCarryType());
      Assert.assertEquals("Twin ITV move's twin carry type should match expected", ControlItvMoveTwinCarryTypeEnum.TWIN_COLLECT_TWIN_CARRY, twinMove.getItvmoveTwinCarryType());
    });

    verify(component, model, powStatus, candidateMove, jobAssignment, ahtMove, ahtWorker, ahtWaypoint);
  }

  /**
   * Class-level log4j logger named after this suite.
   */
  protected static final Logger LOGGER = Logger.getLogger(RecordItvMovesComponentSaTestSuite.class);
}
