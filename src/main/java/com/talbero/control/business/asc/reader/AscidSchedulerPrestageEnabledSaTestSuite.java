/*
 * Tests the ASC ID scheduler under the prestage-enabled Groovy configuration provider, on yard
 * 1111 after switching it to another yard model. Each test runs its steps in separate
 * sessionForYard1111().invokeRunnable calls, and throwIfError stops the test at the first failing
 * step. Values that later steps need are passed out of the lambdas through one-element arrays. Two
 * tests put an inbound reefer move and a planned outbound vessel load in the same block, set every
 * move's target time to the snapshot time, run the scheduler, and expect the reefer to be
 * sequenced first. A third test expects a move to be excluded when its work instruction points at
 * transaction and visit gkey -1.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.taskhandlers.ash.AshTasks;
import com.talbero.control.data.BasicTruckReceivalTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.business.model.TruckTransaction;

import org.jetbrains.annotations.NotNull;

public class AscidSchedulerPrestageEnabledSaTestSuite extends BaseControlTestCase {

  /**
   * Groovy script path that each test loads with GroovyHelper.create and adapts to
   * IAscConfigurationProvider, so all three tests read the model with the same prestage-enabled
   * settings.
   */
  private static final String ASCID_CONFIG_PROVIDER_PRESTAGE_ENABLED = "extension/system/asc/id/AscidSchedulerConfigProviderPrestageEnabled.groovy";
  /**
   * Yard model code that setUp passes to changeModelForYard1111; every test runs against this
   * model.
   */
  private static final String YARD_MODEL_CODE = "106516";


  public AscidSchedulerPrestageEnabledSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Runs the base setUp first, so the yard model is switched only after the base fixture is in
   * place.
   */
  @Override
  public void setUp() throws Exception {
    super.setUp();
    changeModelForYard1111(YARD_MODEL_CODE);
  }

  /**
   * Expects setTransportDetailsIfAvailable to mark a candidate move as excluded when its work
   * instruction refers to truck transaction gkey -1 and truck visit gkey -1.
   */
  public void testMoveWithStaleTruckTransactionExcluded() {
    BasicTruckReceivalTestData truckReceivalTestData = BasicTruckReceivalTestData.getTestData();
    sessionForYard1111().invokeRunnable(() -> truckReceivalTestData.reset()).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // Runs in its own session, after the reset session, so the gkey updates land on data that
      // has already been reset.
      truckReceivalTestData.getPutWi().updateWiTranGkey(-1L);
      truckReceivalTestData.getPutWi().updateWiTvGkey(-1L);
    }).throwIfError();

    // build an ASC move from the work instruction and provide way to exclude the ASC move from ASC
    sessionForYard1111().invokeRunnable(() -> {
      TruckTransaction truckTran = (TruckTransaction)_hibernateApi.load(TruckTransaction.class, -1L);
      BasicCandidateMove move = new BasicCandidateMove(truckReceivalTestData.getPutWi(), "TEST");

      // The reader component comes from the prestage-enabled provider, so the exclusion depends on
      // that provider's configuration.
      GroovyHelper groovyHelper = GroovyHelper.create(ASCID_CONFIG_PROVIDER_PRESTAGE_ENABLED);
      AscTestConfigurationProvider configProvider = new AscTestConfigurationProvider(groovyHelper.as(IAscConfigurationProvider.class));
      AscidWorkInstructionComponent component = configProvider.getModelReaderComponent(AscidWorkInstructionComponent.class);
      component.setTransportDetailsIfAvailable(move);
      assertTrue("Move is not excluded", move.isExcluded());
    }).throwIfError();
  }

  public void testDischargeReeferOverAscInitiatedOutbound() throws BizViolation {
    // One-element arrays hold values that the lambdas write and later steps read, because local
    // variables captured by a lambda must be effectively final.
    TlsVesselLoadJobTestData[] loadData = new TlsVesselLoadJobTestData[1];
    TlsVesselDischargeJobTestData[] dischData = new TlsVesselDischargeJobTestData[1];
    AscTestConfigurationProvider[] configProvider = new AscTestConfigurationProvider[1];
    UnitYardVisit[] reeferUyv = new UnitYardVisit[1];

    // purge moves and reset test data
    sessionForYard1111().invokeRunnable(() -> {
      // Clears existing moves, history and AHTs first. This helps keep the later move count of 2
      // limited to the discharge and load built here.
      ControlTestUtils.purgeMovesAndHistory();
      ControlTestUtils.purgeAllAhts();

      dischData[0] = TlsVesselDischargeJobTestData.getTestData();
      dischData[0].reset();
      // Marking the unit as requiring power is what makes the discharged unit the inbound reefer.
      dischData[0].getUfv().getUfvUnit().updateRequiresPower(true);
    }).throwIfError();

    // dispatch QC and carry WI
    sessionForYard1111().invokeRunnable(() -> {
      // Discharges the unit to the QC lane, then dispatches an ASH carry that picks it at the QC
      // transfer zone.
      WorkAssignment qcWa = dischData[0].dispatchQcMove();
      dischData[0].completeQcMoveKnownCtrFromVesselToQcLane(qcWa);
      WorkAssignment ashWa = dischData[0].dispatchCarryWi();
      dischData[0].arriveAshAtQcLaneAndPick(qcWa, ashWa, getEciPositionFor(dischData[0].getLocSlotQcTz()), true);
    }).throwIfError();

    // reset carrywagkey after performing ASH pick move
    WorkAssignment[] deliverWaForDischarge = new WorkAssignment[1];
    sessionForYard1111().invokeRunnable(() -> {
      // Clears the stored carry work assignment gkey after the pick, so the next dispatchCarryWi
      // issues the delivery leg separately.
      dischData[0].setCarryWaGkey(null);
      deliverWaForDischarge[0] = dischData[0].dispatchCarryWi();
      // Driving the laden ASH to W09D03.A leaves the reefer waiting at the ASC, which gives the
      // scheduler its inbound move.
      dischData[0].driveAshLadenToAsc(deliverWaForDischarge[0], getEciPositionFor("W09D03.A"), true);
    }).throwIfError();

    // Create 2nd outbound job /unit for same vessel
    sessionForYard1111().invokeRunnable(() -> {
      loadData[0] = TlsVesselLoadJobTestData.getTestData();
      Che qcChe = ControlTestUtils.initQcChe(loadData[0].getPutCheName(), loadData[0].getLocSlotQcTz());
      PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());

      // Purges the load unit before it is created again at A09B01.A, so repeated runs do not
      // collide with a leftover unit of the same id.
      ControlTestUtils.purgeUnit(loadData[0].getUnitId());
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(loadData[0].getUnitId(), "4200", "A09B01.A");
      // Plans the load onto the vessel through the QC's point of work, which gives the scheduler
      // its second, outbound move; the returned gkey is not kept.
      ControlTestUtils.planUnitLoad(uyv, loadData[0].getCvId(), loadData[0].getDestination(), pow).getWiGkey();
    }).throwIfError();

    // Initialize the  ASC ID Scheduler after setting move targetTime to snapshotTime
    sessionForYard1111().invokeRunnable(() -> {
      GroovyHelper groovyHelper = GroovyHelper.create(ASCID_CONFIG_PROVIDER_PRESTAGE_ENABLED);
      configProvider[0] = new AscTestConfigurationProvider(groovyHelper.as(IAscConfigurationProvider.class));
      // An extra reader component sets every move's target time to the model snapshot time. This
      // removes target-time differences, so the order checked below depends on how the scheduler
      // treats the reefer.
      configProvider[0].addModelReaderComponent(new IAscModelReaderComponent() {
        @Override
        public void run(IAscModelReaderContext inContext) {
          for (IAscMove move : inContext.getModel().getMoves()) {
            //set the target time of each move to the snapshot time.
            move.getMutator().setTargetTime(inContext.getModel().getSnapshotTime());
          }
        }
        @Override
        public boolean isEnabled(IAscModelReaderContext inContext) {
          // Always enabled, so the target-time override runs on every read.
          return true;
        }
      });
    }).throwIfError();

    // Runs the scheduler outside any session, only for the discharge destination block, using the
    // provider built above.
    AscSchedulerTestResults ascSchedulerTestResults = ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(),
        dischData[0].getDestinationBlockGkey(), configProvider[0]);

    // Verify expected results
    IAscModel ascModel = ascSchedulerTestResults.getResultsModel();
    sessionForYard1111().invokeRunnable(() -> {
      IAscMove ascMove = ascModel.findFirstMoveForUnit(dischData[0].getUfv().getPrimaryEqId());
      // Expects exactly two moves, the reefer discharge and the planned load, with the reefer's
      // first move assigned sequence 1.
      assertEquals("Incorrect number of moves", 2, ascModel.getMoves().size());
      assertEquals("Inbound Reefer must be scheduled first", 1, ascMove.getAssignedSequence());
    }).throwIfError();
  }

  /**
   * Same check as the discharge test, but the reefer reaches the ASC through an interblock yard
   * move with an AHT carry.
   */
  public void testReeferYardMoveOverAscInitiatedOutbound() throws BizViolation {
    TlsVesselLoadJobTestData[] loadData = new TlsVesselLoadJobTestData[1];
    TlsInterblockJobTestData[] interblockJobTestData = new TlsInterblockJobTestData[1];
    AscTestConfigurationProvider[] configProvider = new AscTestConfigurationProvider[1];

    // reset test data
    sessionForYard1111().invokeRunnable(() -> {
      interblockJobTestData[0] = TlsInterblockJobTestData.getTestData();
      // Sets the destination to A10C05.A before reset, so the destination change comes before the
      // test data is reset.
      interblockJobTestData[0].setDestination("A10C05.A");
      interblockJobTestData[0].reset();
      interblockJobTestData[0].getUfv().getUfvUnit().updateRequiresPower(true);
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // Places the carry AHT at the origin transfer zone before the move to the first transfer
      // zone is performed.
      AgvTestUtils.positionAhtAtTz(interblockJobTestData[0].getCarryChe(), interblockJobTestData[0].getOriginTzName());
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      interblockJobTestData[0].performMoveTo1stTz();
    }).throwIfError();

    //dispatch ASH Carry job for unit
    EciPosition[] destTzPos = new EciPosition[1];
    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment pickWa = interblockJobTestData[0].dispatchCarryWi();
      // Keeps the ASC position at the destination transfer zone, because the later unload step
      // needs its location position.
      destTzPos[0] = getEciPositionFor(interblockJobTestData[0].getAscPosAtDestinationTzEcsFormat());
      interblockJobTestData[0].completeAshLoadAtAsc(pickWa, destTzPos[0]);
    }).throwIfError();

    // add ascMove via groundItv WI
    sessionForYard1111().invokeRunnable(() -> {
      // The dispatcher's laden ITV dispatch gives the ground work assignment. Completing the
      // unload at the ASC position leaves the reefer waiting for an ASC move.
      WorkAssignment groundWa = getControlDispatcher().attemptLadenItvDispatch(interblockJobTestData[0].getCarryChe());
      interblockJobTestData[0].completeAshUnloadAtAsc(groundWa, destTzPos[0].getLocPosition());
    }).throwIfError();

    // Create 2nd outbound job /unit for same vessel
    sessionForYard1111().invokeRunnable(() -> {
      loadData[0] = TlsVesselLoadJobTestData.getTestData();
      Che qcChe = ControlTestUtils.initQcChe(loadData[0].getPutCheName(), loadData[0].getLocSlotQcTz());
      PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());

      // Uses a fixed unit id, purged first so it can be created again at A10B05.A in the
      // destination area.
      ControlTestUtils.purgeUnit("TEST4000014");
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard("TEST4000014", "4200", "A10B05.A");
      ControlTestUtils.planUnitLoad(uyv, loadData[0].getCvId(), loadData[0].getDestination(), pow).getWiGkey();
    }).throwIfError();

    // Initialize the  ASC ID Scheduler after setting move targetTime to snapshotTime
    sessionForYard1111().invokeRunnable(() -> {
      GroovyHelper groovyHelper = GroovyHelper.create(ASCID_CONFIG_PROVIDER_PRESTAGE_ENABLED);
      configProvider[0] = new AscTestConfigurationProvider(groovyHelper.as(IAscConfigurationProvider.class));
      configProvider[0].addModelReaderComponent(new IAscModelReaderComponent() {
        @Override
        public void run(IAscModelReaderContext inContext) {
          for (IAscMove move : inContext.getModel().getMoves()) {
            //set the target time of each move to the snapshot time.
            move.getMutator().setTargetTime(inContext.getModel().getSnapshotTime());
          }
        }
        @Override
        public boolean isEnabled(IAscModelReaderContext inContext) {
          return true;
        }
      });
    }).throwIfError();

    // Schedules the interblock destination block, where both the reefer and the new load unit are
    // expected.
    AscSchedulerTestResults ascSchedulerTestResults = ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(),
        interblockJobTestData[0].getDestinationBlockGkey(), configProvider[0]);

    // Verify expected results
    IAscModel ascModel = ascSchedulerTestResults.getResultsModel();
    sessionForYard1111().invokeRunnable(() -> {
      IAscMove ascMove = ascModel.findFirstMoveForUnit(interblockJobTestData[0].getUfv().getPrimaryEqId());
      assertEquals("Incorrect number of moves", 2, ascModel.getMoves().size());
      // As in the discharge test, sequence 1 means the reefer is placed ahead of the outbound load
      // even though both moves share the same target time.
      assertEquals("Inbound Reefer must be scheduled first", 1, ascMove.getAssignedSequence());
    }).throwIfError();
  }

  private final AshTasks _ashTasks = new AshTasks();
}
