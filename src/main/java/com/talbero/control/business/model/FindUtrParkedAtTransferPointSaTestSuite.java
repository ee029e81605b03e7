/*
 * Tests how the dispatch solve strategy picks a truck (a Che of kind ITV) that is parked at a
 * transfer point to take an outbound ASC yard move. The yard is built once per class load: one ASC
 * block with transtainer transfer zones, another with wheeled zones, and ten trucks whose gkeys go
 * into CHE_MAP. Each test then plans yard moves, dispatches work instructions to trucks, places
 * trucks at slots with a job step state and a transition time, and may change the parking
 * tolerance or the allowed move kinds. Finally it calls selectItvParkedAtTpForOutboundMove and
 * asserts which truck, if any, comes back. Most helpers open and close their own Hibernate
 * session, so each step is written before the next one reads it.
 */
package com.talbero.control.business.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipClassEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * JUnit 3 style case: every public void method whose name starts with test is run, with setUp
 * before each one.
 */
public class FindUtrParkedAtTransferPointSaTestSuite extends BaseControlTestCase {

  public FindUtrParkedAtTransferPointSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  @Override
  public void setUp() throws Exception {
    // The yard model has to be switched before any session is started at the yard, since the yard
    // build and every later query work against that model.
    super.setUp();
    changeModelForYard1111(YARD_MODEL_CODE);
    // Building the blocks and trucks is costly, so it runs only in the first setUp of the class
    // load; the static flag and CHE_MAP keep their values for every later test.
    if (!_testEnvInitialized) {
      // Enable debug logging for the finders
      Logger.getLogger(ControlFinderPea.class.getName()).setLevel(Level.DEBUG);
      Logger.getLogger(CandidateUtrForOutboundAscMoveFinder.class.getName()).setLevel(Level.DEBUG);
      startHibernateAtYard1111();
      resetYardAndCheData();
      endHibernate();
      _testEnvInitialized = true;
    }
    // Disable event distribution and work flows.
    EventBusTestUtils.setEventDistribution(false);
    // Workflows and event distribution are turned off before any data is touched, so the writes
    // below do not set off other processing.
    AutomationTestUtils.disableWorkFlows();
    startHibernateAtYard1111();
    // Moves left over from the previous test are purged, so each test starts with only the work
    // instructions it plans itself.
    purgeMovesAndHistory();

    // resetAllChe reads CHE_MAP, so it relies on the one-time initialization above having filled
    // the map.
    resetAllChe();

    initChassis();

    // Each transfer zone gets its default move kinds back, because some tests widen them to all
    // three kinds and that change would otherwise carry over to later tests.
    resetMoveKindAllowed(WS_CL_TTZ_NAME, WS_MOVE_KIND);
    resetMoveKindAllowed(LS_CL_TTZ_NAME, LS_MOVE_KIND);
    resetMoveKindAllowed(WS_CL_WTZ_NAME, WS_MOVE_KIND);
    resetMoveKindAllowed(LS_CL_WTZ_NAME, LS_MOVE_KIND);
    endHibernate();

    // Every test starts with a parking tolerance of 0; the out-of-tolerance tests depend on this
    // to get null before they raise it.
    setParkingTolerance(0);
  }

  /**
   * The truck is dispatched but stays at the unknown position and IDLE state set by resetChe, so
   * no truck may be found, whether the query passes no job step states or two of them.
   */
  public void testNoUtrInTranstainerTz() throws BizViolation {
    Long wiGkey = planUnitYardMove(CTR1, "250055.1", "270072.1");
    dispatchToUtr(LUTR1, wiGkey);
    assertNoUtrFound(wiGkey);
    assertNoUtrFound(wiGkey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
  }

  /**
   * Same check as the transtainer case, but the move starts in the wheeled block 27ASC and ends in
   * 25ASC.
   */
  public void testNoUtrInWheeledTz() throws BizViolation {
    Long wiGkey = planUnitYardMove(CTR1, "270055.1", "250072.1");
    dispatchToUtr(LUTR1, wiGkey);
    assertNoUtrFound(wiGkey);
    assertNoUtrFound(wiGkey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
  }

  /**
   * Trucks that have only reached a transfer zone block, and not a transfer point slot, must not
   * be picked. arriveTruckAtTz stores the zone name as the slot of the truck's position.
   */
  public void testUtrArrivedInTranstainerTz() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250055.1", "270072.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250035.1", "270053.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    arriveTruckAtTz(LUTR1, WS_CL_TTZ_NAME, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    arriveTruckAtTz(LUTR2, LS_CL_TTZ_NAME, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey1);
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
  }

  /**
   * Wheeled version of the arrival check: both trucks are at their zone block in
   * TOROWTOCOLLECTCNTR, and neither work instruction may find a truck.
   */
  public void testUtrArrivedInWheeledTz() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "270072.1", "250032.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "270032.1", "250052.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    arriveTruckAtTz(LUTR1, WS_CL_WTZ_NAME, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    arriveTruckAtTz(LUTR2, LS_CL_WTZ_NAME, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey1);
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey2);
    assertNoUtrFound(wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
  }

  /**
   * The trucks stand at transfer points but are in the drop state ATROWTODROPCNTR, while the query
   * asks only for ATROWTOCOLLECTCNTR, so nothing matches. LUTR5 has no work assignment here.
   */
  public void testUtrParkedAtTranstainerTPDifferentJobStepState() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250052.1", "270074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250053.1", "270054.1");
    Long wiGkey3 = planUnitYardMove(CTR3, "250074.1", "270094.1");
    Long wiGkey4 = planUnitYardMove(CTR4, "250075.1", "270095.1");

    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    dispatchToUtr(LUTR3, wiGkey3);
    dispatchToUtr(LUTR4, wiGkey4);
    // Park LUTR4 on one side of the row in a drop job step state
    parkTruckAtTp(LUTR4, "250051.1", CheJobStepStateEnum.ATROWTODROPCNTR);
    // Park LUTR5 on the other side of the row in a drop job step state
    parkTruckAtTp(LUTR5, "250057.1", CheJobStepStateEnum.ATROWTODROPCNTR);
    // No UTR should be selected
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Wheeled version of the job step state mismatch: both parked trucks are in the drop state, so
   * neither work instruction gets a truck.
   */
  public void testUtrParkedAtWheeledTPDifferentJobStepState() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "270072.1", "250032.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "270074.1", "250052.1");
    Long wiGkey3 = planUnitYardMove(CTR3, "270073.1", "250032.1");
    Long wiGkey4 = planUnitYardMove(CTR4, "270073.2", "250072.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    dispatchToUtr(LUTR3, wiGkey3);
    dispatchToUtr(LUTR4, wiGkey4);
    // Park LUTR4 on one side of the row in a drop job step state
    parkTruckAtTp(LUTR4, "270071.1", CheJobStepStateEnum.ATROWTODROPCNTR);
    // Park LUTR5 on the other side of the row in a drop job step state
    parkTruckAtTp(LUTR5, "270077.1", CheJobStepStateEnum.ATROWTODROPCNTR);
    // No UTR should be selected
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * With tolerance 0 the parked trucks are too far from the origin of wi1 and null is expected.
   * After setParkingTolerance(1) the same data returns LUTR1, so only the tolerance setting
   * changes the result.
   */
  public void testUtrParkedInATranstainerTpOutOfTolerance() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250054.1", "270074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250074.1", "270054.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    parkTruckAtTp(LUTR1, "250031.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // The pause between the two parks gives the trucks separate last-transition timestamps, which
    // the selection can use to order their arrival.
    sleep(1);
    parkTruckAtTp(LUTR2, "250077.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    setParkingTolerance(1);
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Wheeled version of the tolerance check: null at tolerance 0, then LUTR1 at tolerance 1, with
   * nothing else changed.
   */
  public void testUtrParkedInAWheeledTpOutOfTolerance() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "270072.1", "250032.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "270074.1", "250052.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    parkTruckAtTp(LUTR1, "270051.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR2, "270097.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    setParkingTolerance(1);
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Checks that the selection sees a truck location written by another session after the current
   * session has already loaded that Che. The outer session keeps stale state, a worker thread
   * commits the new location, and the selected truck must carry the committed bin.
   */
  public void testUtrParkedInAWheeledTpAfterHibernateSessionStarts() throws BizViolation {
    final Long wiGkey1 = planUnitYardMove(CTR1, "270072.1", "250032.1");
    // Gkey of the bin for the desired TP
    final Long wiTpBinGkey = (Long) sessionForYard1111().invokeCallable(() -> {
      final Yard yard = getYrd1111();
      final AbstractBin yardBinModel = yard.getYrdBinModel();
      BinContext.findBinContext("STOWAGE_CONTAINERS");
      final AbstractBin tpBin = yardBinModel.findDescendantBinFromInternalSlotString("270071.1", null);
      assertNotNull("tpBin", tpBin);
      return tpBin.getAbnGkey();
    }).throwIfError().getResult();
    // Gkey of the CHE
    final Long cheGkey = (Long) sessionForYard1111().invokeCallable(() -> {
      Che che = Che.findCheByShortName(LUTR1, ContextHelper.getThreadYard());
      return che.getCheGkey();
    }).throwIfError().getResult();
    // Invoke dispatch
    dispatchToUtr(LUTR1, wiGkey1);
    // The truck is parked at a slot other than 270071.1 first, so that the later move to the
    // transfer point bin is a real change of location.
    parkTruckAtTp(LUTR1, "270092.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sessionForYard1111().invokeRunnable(() -> {
      // Loading the Che here puts it into the outer session, whose in-memory copy the worker
      // thread cannot update.
      Che che = getChe(cheGkey);
      // Assert the CHE has a different location than the one of interest
      Assert.assertNotEquals(wiTpBinGkey, che.getCheLastKnownLocPos().getPosBin().getAbnGkey());
      // Create Single threaded executor, this will run in a different thread than the current thread
      ExecutorService executorService = Executors.newSingleThreadExecutor();
      // Start an async task, return from the task when the DB update happened
      final Future<?> dbUpdateFuture = executorService.submit(() -> {
        // Update the CHE location in a separate session
        sessionForYard1111().invokeRunnable(() -> {
          // This runs in its own session on the executor thread; the outer session stays open and
          // unaware of the change.
          Che altUniverseChe = getChe(cheGkey);
          final AbstractBin wiTpBin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, wiTpBinGkey);
          altUniverseChe.getCheLastKnownLocPos().setPosBin(wiTpBin);
        });
      });
      // shutdown stops the executor from taking more work, while the task already submitted still
      // runs to the end.
      executorService.shutdown();
      // Wait for the task to be done, get will throw InterruptedException or ExecutionException
      dbUpdateFuture.get();
      // Wait for the executor thread to terminate
      executorService.awaitTermination(15L, TimeUnit.SECONDS);
      // If the worker thread were still alive here, the test could pass or fail depending on
      // timing, so termination is asserted.
      assertTrue("executor did not terminate", executorService.isTerminated());
      // Sanity check - Since the current session has perhaps loaded the CHE, the in-memory model should still not have changed
      Assert.assertNotEquals(wiTpBinGkey, che.getCheLastKnownLocPos().getPosBin().getAbnGkey());
      // The actual dispatch method to be tested
      Che parkedChe = selectUtrParkedAtTpForOutboundMove(WorkInstruction.hydrate(wiGkey1), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
      // The returned Che must be the same truck, and the next assertion passes only if its
      // location is the bin committed by the worker thread, not the stale copy held by this
      // session.
      assertEquals("che vs. parkedChe", che, parkedChe);
      // And finally check the location matches the desired location
      assertEquals(wiTpBinGkey, parkedChe.getCheLastKnownLocPos().getPosBin().getAbnGkey());
    }).throwIfError();
  }

  /**
   * With tolerance 20, trucks parked at 250011.1 and 250391.1 must each be found for their work
   * instruction; only non-null results are checked, not which truck comes back.
   */
  public void testToleranceMatchesBlockRange() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250053.1", "270074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250392.1", "270052.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    parkTruckAtTp(LUTR1, "250011.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    parkTruckAtTp(LUTR2, "250391.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    setParkingTolerance(20);

    // findUtrToDispatchWorkInstruction does not open a session itself, so the test opens one
    // around both lookups.
    startHibernateAtYard1111();

    assertNotNull(findUtrToDispatchWorkInstruction(WorkInstruction.hydrate(wiGkey1), CheJobStepStateEnum.ATROWTOCOLLECTCNTR));
    assertNotNull(findUtrToDispatchWorkInstruction(WorkInstruction.hydrate(wiGkey2), CheJobStepStateEnum.ATROWTOCOLLECTCNTR));
    endHibernate();
  }

  /**
   * A transfer point that allows only VeslLoad must reject the yard move; after the same slot is
   * reset to allow YardMove, the parked LUTR1 is found with nothing else changed.
   */
  public void testUtrParkedAtTranstainerTpWithDifferentMoveKind() throws BizViolation {
    resetMoveKindAllowedForSlot("250171.1", WiMoveKindEnum.VeslLoad);
    Long wiGkey1 = planUnitYardMove(CTR1, "250172.1", "270074.1");
    dispatchToUtr(LUTR1, wiGkey1);
    parkTruckAtTp(LUTR1, "250171.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    resetMoveKindAllowedForSlot("250171.1", WiMoveKindEnum.YardMove);
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Wheeled version of the move kind check, using VeslDisch as the kind that does not fit the yard
   * move.
   */
  public void testUtrParkedAtWheeledTpWithDifferentMoveKind() throws BizViolation {
    resetMoveKindAllowedForSlot("270171.1", WiMoveKindEnum.VeslDisch);
    Long wiGkey1 = planUnitYardMove(CTR1, "270172.1", "250074.1");
    dispatchToUtr(LUTR1, wiGkey1);
    parkTruckAtTp(LUTR1, "270171.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    resetMoveKindAllowedForSlot("270171.1", WiMoveKindEnum.YardMove);
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Both transtainer zones are widened to all three move kinds so that move kinds cannot filter
   * out either truck. LUTR2 parks first on one side of the row, LUTR1 later on the other side, and
   * LUTR2 must be returned for wi1, even though wi1 is dispatched to LUTR1.
   */
  public void testTruckParkedInSameRowOnBothSideReturnsFirstArrivedForTranstainerTz() throws BizViolation {
    resetMoveKindAllowed(LS_CL_TTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    resetMoveKindAllowed(WS_CL_TTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    Long wiGkey1 = planUnitYardMove(CTR1, "250073.1", "270074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250074.1", "270052.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    parkTruckAtTp(LUTR2, "250071.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR1, "250077.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertUtrFound(LUTR2, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Wheeled version of first-arrived: LUTR2 parks at 270071.1 before LUTR1 parks at 270077.1, and
   * LUTR2 is expected for wi1.
   */
  public void testTruckParkedInSameRowOnBothSideReturnsFirstArrivedForWheeledTz() throws BizViolation {
    resetMoveKindAllowed(LS_CL_WTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    resetMoveKindAllowed(WS_CL_WTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    Long wiGkey1 = planUnitYardMove(CTR1, "270073.1", "250074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "270074.1", "250052.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    parkTruckAtTp(LUTR2, "270071.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR1, "270077.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertUtrFound(LUTR2, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Five trucks are dispatched and four of them are parked one after another with a pause between
   * each, in the order LUTR4, LUTR5, LUTR3, LUTR2, while tolerance is 2. For wi1, whose own truck
   * LUTR1 never parks, the expected pick is LUTR5, the second to arrive.
   */
  public void testFindClosestAndFirstArrivedAmongManyTrucksParkedTranstainerTz() throws BizViolation {
    // Allow all trucks to take requested work instructions
    resetMoveKindAllowed(LS_CL_TTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    resetMoveKindAllowed(WS_CL_TTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    // Requested work instructions
    Long wiGkey1 = planUnitYardMove(CTR1, "250154.1", "270074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250132.1", "270052.1");
    Long wiGkey3 = planUnitYardMove(CTR3, "250113.1", "270052.1");
    Long wiGkey4 = planUnitYardMove(CTR4, "250094.1", "270052.1");
    Long wiGkey5 = planUnitYardMove(CTR5, "250174.1", "270052.1");
    // Dispatched work instructions
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    dispatchToUtr(LUTR3, wiGkey3);
    dispatchToUtr(LUTR4, wiGkey4);
    dispatchToUtr(LUTR5, wiGkey5);
    // Set tolerance
    setParkingTolerance(2);
    // Park trucks
    parkTruckAtTp(LUTR4, "250111.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR5, "250137.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR3, "250171.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR2, "250177.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Dispatch should select LUTR5 for this work instruction
    assertUtrFound(LUTR5, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Wheeled version of the many-trucks case, with the same park order and the same expected truck,
   * LUTR5.
   */
  public void testFindClosestAndFirstArrivedAmongManyTrucksParkedWheeledTz() throws BizViolation {
    // Allow all trucks to take requested work instructions
    resetMoveKindAllowed(LS_CL_WTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    resetMoveKindAllowed(WS_CL_WTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    // Requested work instructions
    Long wiGkey1 = planUnitYardMove(CTR1, "270154.1", "250074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "270132.1", "250052.1");
    Long wiGkey3 = planUnitYardMove(CTR3, "270113.1", "250052.1");
    Long wiGkey4 = planUnitYardMove(CTR4, "270094.1", "250052.1");
    Long wiGkey5 = planUnitYardMove(CTR5, "270174.1", "250052.1");
    // Dispatched work instructions
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    dispatchToUtr(LUTR3, wiGkey3);
    dispatchToUtr(LUTR4, wiGkey4);
    dispatchToUtr(LUTR5, wiGkey5);
    // Set tolerance
    setParkingTolerance(2);
    // Park trucks
    parkTruckAtTp(LUTR4, "270111.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR5, "270137.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR3, "270171.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    sleep(1);
    parkTruckAtTp(LUTR2, "270177.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Dispatch should select LUTR5 for this work instruction
    assertUtrFound(LUTR5, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Both trucks park and then have their last job step transition set to null in a committed
   * session, so no arrival order is known. The selection must still return a truck for wi1 and not
   * fail on the missing dates.
   */
  public void testTruckParkedInSameRowOnBothSideInvalidTransitionDate() throws BizViolation {
    resetMoveKindAllowed(LS_CL_TTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    resetMoveKindAllowed(WS_CL_TTZ_NAME, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
    Long wiGkey1 = planUnitYardMove(CTR1, "250154.1", "270074.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250132.1", "270052.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    parkTruckAtTp(LUTR2, "250151.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    parkTruckAtTp(LUTR1, "250157.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    startHibernateAtYard1111();
    Che utr1 = getChe(CHE_MAP.get(LUTR1));
    utr1.setCheLastJobstepTransition(null);
    Che utr2 = getChe(CHE_MAP.get(LUTR2));
    utr2.setCheLastJobstepTransition(null);
    // The session is closed and reopened so the lookup reads the null dates as stored, not as
    // entities still held in the session that changed them.
    endHibernate();
    startHibernateAtYard1111();
    assertNotNull(findUtrToDispatchWorkInstruction(WorkInstruction.hydrate(wiGkey1), CheJobStepStateEnum.ATROWTOCOLLECTCNTR));
    endHibernate();
  }

  /**
   * A truck carrying two work instructions (LUTR2) must not be offered for a single-dispatch
   * instruction. Once LUTR3, with one instruction, is parked, it is found for wi1.
   */
  public void testSwapSingeDispatchWithSingleDispatchOnly() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250055.1", "270072.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250054.1", "270072.2");
    Long wiGkey3 = planUnitYardMove(CTR3, "250052.1", "270072.2");

    Long wiGkey4 = planUnitYardMove(CTR4, "250053.1", "270172.2");

    // UTR1 has a single job, UTR2 has two jobs
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2, wiGkey3);

    // UTR3 has a single job
    dispatchToUtr(LUTR3, wiGkey4);

    // Park UTR2, which has two jobs
    parkTruckAtTp(LUTR2, "250051.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // No UTR should be selected
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


    // Now park UTR3, which has a single job
    parkTruckAtTp(LUTR3, "250057.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // UTR3 is found for WI1
    assertUtrFound(LUTR3, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * The reverse rule: while only single-dispatch LUTR3 is parked, none of the twin instructions
   * wi1 to wi4 gets a truck. After twin-dispatched LUTR2 parks, it is found for wi1 and wi2, which
   * belong to LUTR1.
   */
  public void testSwapTwinWithTwinDispatchOnly() throws BizViolation {
    final Long wiGkey1 = planUnitYardMove(CTR1, "250152.1", "270072.1");
    final Long wiGkey2 = planUnitYardMove(CTR2, "250153.1", "270072.2");
    final Long wiGkey3 = planUnitYardMove(CTR3, "250153.2", "270072.2");
    final Long wiGkey4 = planUnitYardMove(CTR4, "250154.1", "270172.2");
    final Long wiGkey5 = planUnitYardMove(CTR5, "2501155.1", "270172.2");

    // UTR1 and UTR2 have two jobs each
    dispatchToUtr(LUTR1, wiGkey1, wiGkey2);
    dispatchToUtr(LUTR2, wiGkey3, wiGkey4);

    // UTR3 has a single job
    dispatchToUtr(LUTR3, wiGkey5);

    // Park UTR3, which has a single job
    parkTruckAtTp(LUTR3, "250151.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // No UTR should be selected
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey3, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey4, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Now park UTR2, which has two jobs
    parkTruckAtTp(LUTR2, "250157.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // UTR2 is found for both WI1 and WI2
    assertUtrFound(LUTR2, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertUtrFound(LUTR2, wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Marks wi1 as CARRY_UNDERWAY by LUTR1 with its container at a transfer point slot, which makes
   * LUTR1 laden. LUTR1 is still found for its own twin wi2, but it is not offered for LUTR2's
   * twins wi3 and wi4.
   */
  public void testSwapTwinWithTwinDispatchOnlyIfTruckUnladen() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250152.1", "270072.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250153.1", "270072.2");
    Long wiGkey3 = planUnitYardMove(CTR3, "250155.2", "270072.2");
    Long wiGkey4 = planUnitYardMove(CTR4, "250154.1", "270172.2");

    // UTR1 and UTR2 have two jobs each
    dispatchToUtr(LUTR1, wiGkey1, wiGkey2);
    dispatchToUtr(LUTR2, wiGkey3, wiGkey4);

    // UTR1 is laden with CTR1
    updateWiUfvLastKnownPosition(wiGkey1, "250151.1", LUTR1, WiMoveStageEnum.CARRY_UNDERWAY);
    parkTruckAtTp(LUTR1, "250157.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // UTR1 is found for WI2
    assertUtrFound(LUTR1, wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // No swap, because UTR1 is laden
    assertNoUtrFound(wiGkey3, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey4, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Here LUTR1 is laden with wi1 and the parked truck is LUTR2. No truck is found for wi2, the
   * twin of the laden instruction, while LUTR2 is still found for its own wi3 and wi4.
   */
  public void testSwapTwinOnlyIfOtherTwinIsUnladen() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250152.1", "270072.1");
    Long wiGkey2 = planUnitYardMove(CTR2, "250173.1", "270072.2");
    Long wiGkey3 = planUnitYardMove(CTR3, "250175.1", "270072.2");
    Long wiGkey4 = planUnitYardMove(CTR4, "250174.1", "270172.2");

    // UTR1 and UTR2 have two jobs each
    dispatchToUtr(LUTR1, wiGkey1, wiGkey2);
    dispatchToUtr(LUTR2, wiGkey3, wiGkey4);
    // UTR1 is currently laden
    updateWiUfvLastKnownPosition(wiGkey1, "250151.1", LUTR1, WiMoveStageEnum.CARRY_UNDERWAY);

    parkTruckAtTp(LUTR2, "250177.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // No swap for the twin of the laden WI
    assertNoUtrFound(wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // But UTR2's own work instructions get UTR2
    assertUtrFound(LUTR2, wiGkey3, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertUtrFound(LUTR2, wiGkey4, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

  }

  /**
   * Equipment type 4200 gives the 40 foot containers named in the comments below, and the other
   * moves use the default 2200. The truck with a 20-only chassis must be skipped for a 40 foot
   * move; the truck with a 40-only chassis is then picked.
   */
  public void testSwapSelects40CompatibleChassis() throws BizViolation {
    setParkingTolerance(1);
    // 40 foot container
    Long wiGkey1 = planUnitYardMove(CTR40_1, "4200", "250045.1", "270082.1");
    // 40 foot container
    Long wiGkey2 = planUnitYardMove(CTR40_2, "4200", "250065.1", "270084.1");
    // 20 foot container
    Long wiGkey3 = planUnitYardMove(CTR1, "250054.1", "270172.2");
    // 40 only chassis
    dispatchToUtr(LUTR1, CHS1_40ONLY, wiGkey1);
    // 40 only chassis
    dispatchToUtr(LUTR2, CHS2_40ONLY, wiGkey2);
    // 20 only chassis
    dispatchToUtr(LUTR3, CHS1_20ONLY, wiGkey3);

    // Park the truck with the 20 only chassis
    parkTruckAtTp(LUTR3, "250051.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // No UTR found, the chassis does not fit a 40
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Park a truck with a 40 only chassis
    parkTruckAtTp(LUTR2, "250067.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // UTR2 is found for WI1
    assertUtrFound(LUTR2, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Reverse chassis check: a 40-only chassis is rejected for a 20 foot move, and a chassis that
   * fits both sizes is accepted. LUTR1 has no chassis set at all.
   */
  public void testSwapSelects20CompatibleChassis() throws BizViolation {
    setParkingTolerance(1);
    // 20 foot container
    Long wiGkey1 = planUnitYardMove(CTR1, "250152.1", "270072.1");
    // 20 foot container
    Long wiGkey2 = planUnitYardMove(CTR2, "250153.1", "270072.2");
    // 40 foot container
    Long wiGkey3 = planUnitYardMove(CTR40_1, "4200", "250165.1", "270082.1");
    // no chassis
    dispatchToUtr(LUTR1, wiGkey1);
    // 20 / 40 chassis
    dispatchToUtr(LUTR2, CHS2_2040, wiGkey2);
    // 40 only chassis
    dispatchToUtr(LUTR3, CHS1_40ONLY, wiGkey3);

    // Park the truck with the 40 only chassis
    parkTruckAtTp(LUTR3, "250161.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // No UTR found, the chassis does not fit a 20
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Park the truck with the 20 / 40 chassis
    parkTruckAtTp(LUTR2, "250167.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // UTR2 is found for WI1
    assertUtrFound(LUTR2, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * LUTR1 gets two separate work assignments (wi1, then wi3), and wi3 is completed so that only
   * wi1 stays open on it.
   */
  public void testSwapIgnoresAlreadyLoadedTrucks40() throws BizViolation {
    setParkingTolerance(1);
    // 40 foot containers
    Long wiGkey1 = planUnitYardMove(CTR40_1, "4200", "250045.1", "270082.1");
    Long wiGkey2 = planUnitYardMove(CTR40_2, "4200", "250065.1", "270084.1");
    Long wiGkey3 = planUnitYardMove(CTR40_3, "4200", "250055.1", "270184.1");
    dispatchToUtr(LUTR1, wiGkey1);
    dispatchToUtr(LUTR2, wiGkey2);
    dispatchToUtr(LUTR1, wiGkey3);

    // Complete wi3
    startHibernateAtYard1111();
    WorkInstruction wi3 = WorkInstruction.hydrate(wiGkey3);
    assertNotNull(wi3);
    wi3.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
    endHibernate();

    // Before any container is put on LUTR1 it is found for its own wi1 and also for LUTR2's wi2.
    // Once wi1's container sits at the transfer point with LUTR1 as carrier, even in PLANNED
    // stage, LUTR1 is no longer offered for wi2.
    parkTruckAtTp(LUTR1, "250051.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Found UTR1 for wi1
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Found UTR1 for wi2
    assertUtrFound(LUTR1, wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Put wi1's container at the TP and set UTR1 as its carrier
    updateWiUfvLastKnownPosition(wiGkey1, "250051.1", LUTR1, WiMoveStageEnum.PLANNED);

    // UTR1 is no longer found for wi2
    assertNoUtrFound(wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Park UTR2
    parkTruckAtTp(LUTR2, "250067.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Found UTR2
    assertUtrFound(LUTR2, wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * The truck is first found for another truck's twins, is laden with wi1, and then the two trucks
   * swap work assignments. After that, LUTR2 is found for its new wi2 but not for wi3 and wi4,
   * while the newly parked LUTR1 takes those two.
   */
  public void testSwapIgnoresAlreadyLoadedTrucks() throws BizViolation {
    setParkingTolerance(1);
    final Long wiGkey1 = planUnitYardMove(CTR1, "250152.1", "270072.1");
    final Long wiGkey2 = planUnitYardMove(CTR2, "250153.1", "270072.2");
    final Long wiGkey3 = planUnitYardMove(CTR3, "250154.1", "270172.1");
    final Long wiGkey4 = planUnitYardMove(CTR4, "250155.1", "270172.2");

    // Two work instruction assignments
    dispatchToUtr(LUTR1, wiGkey1, wiGkey2);
    dispatchToUtr(LUTR2, wiGkey3, wiGkey4);

    // Park truck closest to wi1
    parkTruckAtTp(LUTR2, "250151.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Find LUTR2 for wiGkey1, wiGkey2
    assertUtrFound(LUTR2, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertUtrFound(LUTR2, wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Laden LUTR2 with wiGkey1's container
    updateWiUfvLastKnownPosition(wiGkey1, "250151.1", LUTR2, WiMoveStageEnum.CARRY_UNDERWAY);

    // Swap the work assignments of the two trucks
    startHibernateAtYard1111();
    final WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey1));
    final WorkInstruction wi2 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey2));
    final WorkInstruction wi3 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey3));
    final WorkInstruction wi4 = Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey4));

    final WorkAssignment itvWa1 = wi1.getWiItvWorkAssignment();
    final WorkAssignment itvWa2 = wi3.getWiItvWorkAssignment();
    wi1.updateWiItvWorkAssignment(itvWa2);
    wi2.updateWiItvWorkAssignment(itvWa2);
    wi3.updateWiItvWorkAssignment(itvWa1);
    wi4.updateWiItvWorkAssignment(itvWa1);
    endHibernate();

    assertUtrFound(LUTR2, wiGkey2, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Putting wi2's container at the transfer point with LUTR2 as carrier makes LUTR2 carry both
    // of its twins, so it must no longer be offered for wi3 or wi4.
    updateWiUfvLastKnownPosition(wiGkey2, "250151.1", LUTR2, WiMoveStageEnum.PLANNED);
    assertNoUtrFound(wiGkey3, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    assertNoUtrFound(wiGkey4, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Park LUTR1
    parkTruckAtTp(LUTR1, "250157.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Found UTR1 for wi3
    assertUtrFound(LUTR1, wiGkey3, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    // Found UTR1 for wi4
    assertUtrFound(LUTR1, wiGkey4, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Checks the selection when transfer zone stacks have no move kind allowances at all. With
   * tolerance 1 LUTR1 is found; it is still found after the 25SWS zone (WS_CL_TTZ_NAME) is purged,
   * and the result is null once 25SLS is purged too. Neither call may throw.
   */
  public void testNoNpeWhenNoMoveKindsAllowed() throws BizViolation {
    Long wiGkey1 = planUnitYardMove(CTR1, "250054.1", "270074.1");
    dispatchToUtr(LUTR1, wiGkey1);
    parkTruckAtTp(LUTR1, "250031.1", CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    setParkingTolerance(1);
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    // Purge MoveKindsAllowed of the transfer zones
    startHibernateAtYard1111();
    purgeMoveKindAllowed("25SWS");
    endHibernate();
    assertUtrFound(LUTR1, wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

    startHibernateAtYard1111();
    purgeMoveKindAllowed("25SLS");
    endHibernate();
    assertNoUtrFound(wiGkey1, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
  }

  /**
   * Opens its own session, since the hydrated work instruction and the lookup need one. With no
   * states passed, the varargs array is empty and is handed on unchanged.
   */
  private void assertNoUtrFound(Long inWiGkey, CheJobStepStateEnum... inJobStepStateEnums) throws BizViolation {
    startHibernateAtYard1111();
    Che che = selectUtrParkedAtTpForOutboundMove(WorkInstruction.hydrate(inWiGkey), inJobStepStateEnums);
    assertNull("No UTR should be found, but found the CHE [" + che + "]", che);
    endHibernate();
  }

  /**
   * A null expected name checks only that some truck was found; otherwise the short name must
   * match as well.
   */
  private void assertUtrFound(String inExpectedUtrCheName, Long inWiGkey, CheJobStepStateEnum... inJobStepStateEnums) throws BizViolation {
    startHibernateAtYard1111();
    Che che = selectUtrParkedAtTpForOutboundMove(WorkInstruction.hydrate(inWiGkey), inJobStepStateEnums);
    assertNotNull("Expected to find a CHE ", che);
    if (inExpectedUtrCheName != null) {
      assertEquals("Expected the CHE ", inExpectedUtrCheName, che.getCheShortName());
    }
    endHibernate();
  }

  /**
   * Makes a truck laden with the work instruction's container. It sets the move stage, records the
   * truck's id as the carry CHE, and moves the unit's facility visit to the given slot using the
   * unit's own basic length. Both Preconditions calls throw NullPointerException if the truck or
   * the thread yard is missing.
   */
  private void updateWiUfvLastKnownPosition(Long inWiGkey, String inLocSlot, String inUtrId, WiMoveStageEnum inWiMoveStageEnum) throws BizViolation {
    try {
      startHibernateAtYard1111();
      final Che che = (Che) Preconditions.checkNotNull(Che.findCheByShortName(inUtrId, (Yard) Preconditions.checkNotNull(ContextHelper.getThreadYard())));
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      assertNotNull(wi);
      wi.updateWiMoveStage(inWiMoveStageEnum);
      wi.setFieldValue(MovesField.MVHS_CARRY_CHE_INDEX, che.getCheId());
      final UnitFacilityVisit wiUfv = wi.getWiUfv();
      assertNotNull(wiUfv);
      final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inLocSlot, null, wiUfv.getBasicLength(), true);
      wiUfv.correctPosition(pos, false);
    } finally {
      endHibernate();
    }
  }

  /**
   * Thin alias of selectUtrParkedAtTpForOutboundMove. It opens no session, so the caller must
   * already have one open.
   */
  @Nullable
  private Che findUtrToDispatchWorkInstruction(WorkInstruction inWorkInstruction, CheJobStepStateEnum... inJobStepStateEnums) throws BizViolation {
    return selectUtrParkedAtTpForOutboundMove(inWorkInstruction, inJobStepStateEnums);
  }

  @Nullable
  private Che selectUtrParkedAtTpForOutboundMove(WorkInstruction inWorkInstruction, CheJobStepStateEnum... inJobStepStateEnums) throws BizViolation {
    return getCheDispatchSolveStrategy().selectItvParkedAtTpForOutboundMove(inWorkInstruction, inJobStepStateEnums);
  }

  /**
   * Static and sessionless: it depends on the session opened in setUp. The two builders give the
   * blocks the same stowage properties but different transfer zone kinds, and the returned build
   * details are not read.
   */
  private static void resetYardAndCheData() {
    AscBlockData ascBlockWithTranstainerTz = new AscBlockData(ASC_BLOCK_NAME_TTZ)
        .setWsCantileverTzName(WS_CL_TTZ_NAME)
        .setLsCantileverTzName(LS_CL_TTZ_NAME)
        .setCheName(ASC_CHE_NAME_TTZ);
    AscBlockBuilder builder = new AscBlockBuilder()
        .addBlock(ascBlockWithTranstainerTz)
        .setStowageBlockProperties(getAscBlockProperties())
        .setWsCantileverTzBlockProperties(getDefaultWsCantileverTranstainerTzBlockProperties())
        .setLsCantileverTzBlockProperties(getDefaultLsCantileverTranstainerTzBlockProperties());
    Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail = builder.build();

    AscBlockData ascBlockWithWheeledTz = new AscBlockData(ASC_BLOCK_NAME_WTZ)
        .setWsCantileverTzName(WS_CL_WTZ_NAME)
        .setLsCantileverTzName(LS_CL_WTZ_NAME)
        .setCheName(ASC_CHE_NAME_WTZ);
    builder = new AscBlockBuilder()
        .addBlock(ascBlockWithWheeledTz)
        .setStowageBlockProperties(getAscBlockProperties())
        .setWsCantileverTzBlockProperties(getDefaultWsCantileverWheeledTzBlockProperties())
        .setLsCantileverTzBlockProperties(getDefaultLsCantileverWheeledTzBlockProperties());
    detail = builder.build();

    // Eight trucks go into the load pool and two into the yard pool; each is recorded in CHE_MAP
    // so that later sessions can hydrate it by gkey.
    initUtrChe(LUTR1, CHE_POOL_LOAD);
    initUtrChe(LUTR2, CHE_POOL_LOAD);
    initUtrChe(LUTR3, CHE_POOL_LOAD);
    initUtrChe(LUTR4, CHE_POOL_LOAD);
    initUtrChe(LUTR5, CHE_POOL_LOAD);
    initUtrChe(LUTR6, CHE_POOL_LOAD);
    initUtrChe(LUTR7, CHE_POOL_LOAD);
    initUtrChe(LUTR8, CHE_POOL_LOAD);
    initUtrChe(YUTR11, CHE_POOL_YARD);
    initUtrChe(YUTR12, CHE_POOL_YARD);

  }

  /**
   * Find-or-create keeps reruns from making duplicate pools or trucks; the gkey is stored rather
   * than the entity, because entities are tied to the session that loaded them.
   */
  private static void initUtrChe(final String inUtrCheName, final String inChePool) {
    final ChePool chePool = ControlTestUtils.findOrCreateChePool(inChePool);
    Che utrChe = ControlTestUtils.findOrCreateChe(inUtrCheName, CheKindEnum.ITV, chePool, null);
    assertNotNull(utrChe);
    CHE_MAP.put(inUtrCheName, utrChe.getCheGkey());
  }

  /**
   * Creates three chassis equipment types: CH20 fits only 20, CH40 fits only 40, and 4020 fits
   * both. It then makes two chassis units of each type.
   */
  private void initChassis() throws BizViolation {
    startHibernateAtYard1111();
    // Chassis type fitting 20 only
    final EquipType equipType20 = createChassisEqType(CHSEQTYP20);
    equipType20.setFieldValue(ArgoRefField.EQTYP_FITS20, true);
    equipType20.setFieldValue(ArgoRefField.EQTYP_FITS40, false);
    // Chassis type fitting 40 only
    final EquipType equipType40 = createChassisEqType(CHSEQTYP40);
    equipType40.setFieldValue(ArgoRefField.EQTYP_FITS40, true);
    equipType40.setFieldValue(ArgoRefField.EQTYP_FITS20, false);
    // Chassis type fitting both 20 and 40
    final EquipType equipType2040 = createChassisEqType(CHSEQTYP2040);
    equipType2040.setFieldValue(ArgoRefField.EQTYP_FITS20, true);
    equipType2040.setFieldValue(ArgoRefField.EQTYP_FITS40, true);

    // Create chassis units
    createChassisUnitInYard(CHS1_20ONLY, CHSEQTYP20);
    createChassisUnitInYard(CHS2_20ONLY, CHSEQTYP20);
    createChassisUnitInYard(CHS1_40ONLY, CHSEQTYP40);
    createChassisUnitInYard(CHS2_40ONLY, CHSEQTYP40);
    createChassisUnitInYard(CHS1_2040, CHSEQTYP2040);
    createChassisUnitInYard(CHS2_2040, CHSEQTYP2040);

    endHibernate();
  }

  /**
   * The unit is purged first so that the same chassis id can be created again in every test. The
   * line operator, equipment operator and owner are then set to the same operator that
   * planUnitYardMove gives its containers.
   */
  private static void createChassisUnitInYard(final String inChassisId, final String inEqTypeId) throws BizViolation {
    ControlTestUtils.purgeUnit(inChassisId);
    final LineOperator operator = LineOperator.findOrCreateLineOperator("POPEYE");
    Chassis.findOrCreateChassis(inChassisId, inEqTypeId, DataSourceEnum.TESTING);
    final UnitYardVisit uyv = ControlTestUtils.createChassisUnitInYard(inChassisId, null);
    // Set line operator, equipment operator & owner.
    final UnitFacilityVisit ufv = uyv.getUyvUfv();
    ufv.getUfvUnit().updateLineOperator(operator);
    ufv.getUfvUnit().getUnitEquipmentState().upgradeEquipmentOperator(operator, DataSourceEnum.TESTING);
    ufv.getUfvUnit().getUnitEquipmentState().upgradeEquipmentOwner(operator, DataSourceEnum.TESTING);
  }

  /**
   * Find-or-create lets setUp run this for every test; the class is set to CHASSIS each time.
   */
  private static EquipType createChassisEqType(final String inEqTypeId) {
    EquipType equipType = EquipType.findOrCreateEquipType(inEqTypeId);
    equipType.setFieldValue(ArgoRefField.EQTYP_CLASS, EquipClassEnum.CHASSIS);
    return equipType;
  }

  /**
   * Hydrate needs an open session, and the entity belongs to that session.
   */
  private static Che getChe(final Serializable inCheGkey) {
    return Che.hydrate(inCheGkey);
  }

  /**
   * Every truck in CHE_MAP, including the two yard pool trucks, is reset, so no position, state or
   * chassis carries over from the previous test.
   */
  private void resetAllChe() {
    for (Map.Entry<String, Serializable> ches : CHE_MAP.entrySet()) {
      Che che = getChe(ches.getValue());
      resetChe(che);
    }
  }

  /**
   * Puts the truck back to WORKING, IDLE at the unknown position, with no trailer and no attached
   * chassis. The shared update also stamps the transition time with the current time.
   */
  private static void resetChe(Che inChe) {
    LocPosition unknownPos = LocPosition.getUnknownPosition();
    inChe.setCheStatusEnum(CheStatusEnum.WORKING);
    updateCheLastKnownPosAndJobStepState(inChe, unknownPos, CheJobStepStateEnum.IDLE);
    inChe.setHasTrailer((long) HasTrailer.DOES_NOT_HAVE_TRAILER.toSerialValue());
    inChe.setCheAttachedChassisId(null);
  }

  /**
   * Stowage block settings shared by both ASC blocks; the numeric arguments are passed through to
   * AscBlockProperties unchanged.
   */
  private static AscBlockProperties getAscBlockProperties() {
    return new AscBlockProperties(
        YardTestUtils.getDefaultAscBlockFieldChanges(),
        YardTestUtils.getDefaultAscSectionFieldChanges(),
        1, 20,
        2, 6);
  }

  /**
   * Same numbers, association and move kinds as the wheeled landside version; only the
   * field-change sets from YardTestUtils differ.
   */
  private static TzBlockProperties getDefaultLsCantileverTranstainerTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
        YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
        1, 20,
        1, 1,
        TZBlockAssociationEnum.COLLOW,
        LS_MOVE_KIND,
        false);
  }

  /**
   * Differs from the landside zone in its second number pair (7, 7 against 1, 1), in COLHIGH
   * association and in WS_MOVE_KIND.
   */
  private static TzBlockProperties getDefaultWsCantileverTranstainerTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultTranstainerTZBlockFieldChanges(),
        YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(),
        1, 20,
        7, 7,
        TZBlockAssociationEnum.COLHIGH,
        WS_MOVE_KIND,
        false);
  }

  /**
   * Wheeled landside zone: COLLOW association with LS_MOVE_KIND, the same values as the
   * transtainer version.
   */
  private static TzBlockProperties getDefaultLsCantileverWheeledTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        1, 20,
        1, 1,
        TZBlockAssociationEnum.COLLOW,
        LS_MOVE_KIND,
        false);
  }

  /**
   * Wheeled waterside zone: COLHIGH association with WS_MOVE_KIND.
   */
  private static TzBlockProperties getDefaultWsCantileverWheeledTzBlockProperties() {
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        1, 20,
        7, 7,
        TZBlockAssociationEnum.COLHIGH,
        WS_MOVE_KIND,
        false);
  }

  /**
   * Separate from parkTruckAtTp only in intent: both store the given string as the slot of the
   * truck's position.
   */
  private void arriveTruckAtTz(@NotNull String inCheName, @NotNull String inTzName, @NotNull CheJobStepStateEnum inJobStepStateEnum) throws BizViolation {
    updateCheLastKnownPosAndJobStepState(inCheName, inTzName, inJobStepStateEnum);
  }

  private void parkTruckAtTp(@NotNull String inCheName, @NotNull String inTpSlot, @NotNull CheJobStepStateEnum inJobStepStateEnum) throws BizViolation {
    updateCheLastKnownPosAndJobStepState(inCheName, inTpSlot, inJobStepStateEnum);
  }

  /**
   * Writes the decking row tolerance in its own session and closes the session in finally, so a
   * failure cannot leave it open.
   */
  private void setParkingTolerance(int inTolerance) {
    startHibernateAtYard1111();
    try {
      ControlTestUtils.createOrUpdateDeckingRowTolerance(inTolerance);
    } finally {
      endHibernate();
    }
  }

  /**
   * Looks the truck up through CHE_MAP, so it only works after setUp has filled the map.
   */
  private void updateCheLastKnownPosAndJobStepState(String inCheName, String inSlot, CheJobStepStateEnum inCheJobStepStateEnum) throws BizViolation {
    startHibernateAtYard1111();
    Che che = Che.hydrate(CHE_MAP.get(inCheName));
    updateCheLastKnownPosAndJobStepState(che, inSlot, inCheJobStepStateEnum);
    endHibernate();
  }

  private static void updateCheLastKnownPosAndJobStepState(Che inChe, String inSlot, CheJobStepStateEnum inCheJobStepStateEnum) throws BizViolation {
    // The position is always created with a 20 foot basic length, whatever the truck carries.
    LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inSlot, null, EquipBasicLengthEnum.BASIC20, true);
    updateCheLastKnownPosAndJobStepState(inChe, pos, inCheJobStepStateEnum);
  }

  private static void updateCheLastKnownPosAndJobStepState(Che inChe, LocPosition inLocPosition, CheJobStepStateEnum inCheJobStepStateEnum) {
    assertNotNull(inChe);
    inChe.setCheLastKnownLocPos(inLocPosition);
    inChe.setCheJobStepStateEnum(inCheJobStepStateEnum);
    // The current time becomes the truck's last transition. First-arrived tests rely on this, and
    // on the pause between parks, to order the trucks.
    inChe.setCheLastJobstepTransition(new Date());
  }

  /**
   * The bin's existing allowances are cleared before the new list is written, so only the given
   * kinds stay allowed at that slot.
   */
  private void resetMoveKindAllowedForSlot(String inSlotName, WiMoveKindEnum... inWiMoveKindEnums) throws BizViolation {
    startHibernateAtYard1111();
    LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inSlotName, null, EquipBasicLengthEnum.BASIC20, true);
    assertNotNull(pos.getPosBin());
    ControlTestUtils.resetMoveKindAllowedForBin(pos.getPosBin());
    MoveKindAllowed.createOrUpdateMoveKindsAllowed(pos.getPosBin(), Lists.newArrayList(inWiMoveKindEnums), ContextHelper.getThreadYard());
    endHibernate();
  }

  /**
   * Applies the move kinds to every stack owned by the zone block. An unknown zone name fails the
   * assertNotNull instead of quietly changing nothing.
   */
  private void resetMoveKindAllowed(String inTzName, WiMoveKindEnum... inWiMoveKindEnums) {
    startHibernateAtYard1111();
    StackBlock block = StackBlock.findStackBlock(inTzName);
    assertNotNull(block);
    Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
    for (Serializable stackGkey : yardStacks) {
      AbstractBin bin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, stackGkey);
      MoveKindAllowed.createOrUpdateMoveKindsAllowed(bin, Lists.newArrayList(inWiMoveKindEnums), ContextHelper.getThreadYard());
    }
    endHibernate();
  }

  /**
   * The unit id is purged first so that the same container ids can be planned again in each test.
   * A BizViolation fails the test through failOnException, and the null check catches a plan that
   * returned no gkey.
   */
  private Long planUnitYardMove(String inUnitId, String inEqType, String inOrigin, String inDestination) {
    Long wiGkey = null;
    try {
      startHibernateAtYard1111();
      ControlTestUtils.purgeUnit(inUnitId);
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(inUnitId, inEqType, inOrigin);
      wiGkey = ControlTestUtils.planUnitYardMove(uyv, inDestination).getWiGkey();
      // Set the line operator on the unit
      uyv.getUyvUfv().getUfvUnit().updateLineOperator(LineOperator.findOrCreateLineOperator("POPEYE"));
    } catch (BizViolation inBizViolation) {
      failOnException("Error creating unit ", inBizViolation);
    } finally {
      endHibernate();
    }
    assertNotNull("Failed creating work instruction", wiGkey);
    return wiGkey;
  }

  /**
   * Defaults to equipment type 2200, which the tests use for their 20 foot containers.
   */
  private Long planUnitYardMove(String inUnitId, String inOrigin, String inDestination) {
    return planUnitYardMove(inUnitId, "2200", inOrigin, inDestination);
  }

  private void dispatchToUtr(String inUtrId, Long... inWiGkeys) {
    dispatchToUtr(inUtrId, null, inWiGkeys);
  }

  /**
   * Every call creates a new WorkAssignment, so calling it twice for one truck gives that truck
   * two assignments. A chassis id also marks the truck as having that specific trailer. The carry
   * CHE must stay unset after dispatch; only updateWiUfvLastKnownPosition sets it, which makes a
   * truck count as laden.
   */
  private void dispatchToUtr(String inUtrId, String inChassisId, Long... inWiGkeys) {
    try {
      startHibernateAtYard1111();
      Che che = Che.findCheByShortName(inUtrId, ContextHelper.getThreadYard());
      if (inChassisId != null) {
        // Set the CHE's chassis id
        che.setHasTrailer((long) HasTrailer.HAS_SPECIFIC_TRAILER.toSerialValue());
        che.setCheAttachedChassisId(inChassisId);
      }
      WorkAssignment utrWa = WorkAssignment.create(che);
      utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
      utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
      for (Long wiGkey : inWiGkeys) {
        WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
        wi.updateWiItvWorkAssignment(utrWa);
        wi.updateWiEcStateItvDispatch(Boolean.TRUE);
        assertNull("Not expecting the field MVHS_CARRY_CHE_ID to be set (upon dispatch) for the UTR work instruction", wi.getMvhsCarryCheId());
      }
    } catch (Exception inException) {
      failOnException("Error creating unit ", inException);
    } finally {
      endHibernate();
    }
  }

  /**
   * Default move kinds per zone side: YardMove is allowed on both, vessel moves only on the
   * waterside and receival and delivery only on the landside, so by default the yard moves in
   * these tests can use either side.
   */
  private static final WiMoveKindEnum[] WS_MOVE_KIND = new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
  private static final WiMoveKindEnum[] LS_MOVE_KIND = new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

  // Truck names
  private static final String LUTR1; // load pool UTR name

  static {
    LUTR1 = "UTR1";
  }

  private static final String LUTR2; // load pool UTR name

  static {
    LUTR2 = "UTR2";
  }

  private static final String LUTR3; // load pool UTR name

  static {
    LUTR3 = "UTR3";
  }

  private static final String LUTR4; // load pool UTR name

  static {
    LUTR4 = "UTR4";
  }

  private static final String LUTR5; // load pool UTR name

  static {
    LUTR5 = "UTR5";
  }

  private static final String LUTR6; // load pool UTR name

  static {
    LUTR6 = "UTR6";
  }

  private static final String LUTR7; // load pool UTR name

  static {
    LUTR7 = "UTR7";
  }

  private static final String LUTR8; // load pool UTR name

  static {
    LUTR8 = "UTR8";
  }

  private static final String YUTR11; // YARD UTR NAME

  static {
    YUTR11 = "UTR11";
  }

  private static final String YUTR12; // YARD UTR NAME

  static {
    YUTR12 = "UTR12";
  }

  private static final String CTR1; // First container id
  static {
    CTR1 = "TEST0000001";
  }

  private static final String CTR2; // Second container id
  static {
    CTR2 = "TEST0000002";
  }

  private static final String CTR3; // Third container id
  static {
    CTR3 = "TEST0000003";
  }

  private static final String CTR4; // Fourth container id
  static {
    CTR4 = "TEST0000004";
  }

  private static final String CTR5; // Fifth container id
  static {
    CTR5 = "TEST0000005";
  }

  private static final String CTR40_1;
  static {
    CTR40_1 = "TEST0000401";
  }

  private static final String CTR40_2;
  static {
    CTR40_2 = "TEST0000402";
  }

  private static final String CTR40_3;
  static {
    CTR40_3 = "TEST0000403";
  }

  private static final String CHS1_20ONLY;
  static {
    CHS1_20ONLY = "CHS00000201";
  }

  private static final String CHS2_20ONLY;
  static {
    CHS2_20ONLY = "CHS00000202";
  }

  private static final String CHS1_40ONLY;

  static {
    CHS1_40ONLY = "CHS00000401";
  }

  private static final String CHS2_40ONLY;

  static {
    CHS2_40ONLY = "CHS00000402";
  }

  private static final String CHS1_2040;

  static {
    CHS1_2040 = "CHS00020401";
  }

  private static final String CHS2_2040;

  static {
    CHS2_2040 = "CHS00020402";
  }

  private static final String CHSEQTYP20;

  static {
    CHSEQTYP20 = "CH20";
  }

  private static final String CHSEQTYP40;

  static {
    CHSEQTYP40 = "CH40";
  }

  private static final String CHSEQTYP2040;

  static {
    CHSEQTYP2040 = "4020";
  }

  /**
   * The zone and crane names come from the block prefix: 25ASC gives ASC25, 25SWS and 25SLS, and
   * 27ASC gives ASC27, 27SWS and 27SLS. testNoNpeWhenNoMoveKindsAllowed uses the 25 names as
   * literal strings.
   */
  private static final String ASC_BLOCK_NAME_TTZ = "25ASC";
  private static final String ASC_CHE_NAME_TTZ = "ASC" + ASC_BLOCK_NAME_TTZ.substring(0, 2);
  private static final String WS_CL_TTZ_NAME = ASC_BLOCK_NAME_TTZ.substring(0, 2) + "SWS";
  private static final String LS_CL_TTZ_NAME = ASC_BLOCK_NAME_TTZ.substring(0, 2) + "SLS";
  private static final String ASC_BLOCK_NAME_WTZ = "27ASC";
  private static final String ASC_CHE_NAME_WTZ = "ASC" + ASC_BLOCK_NAME_WTZ.substring(0, 2);
  private static final String WS_CL_WTZ_NAME = ASC_BLOCK_NAME_WTZ.substring(0, 2) + "SWS";
  private static final String LS_CL_WTZ_NAME = ASC_BLOCK_NAME_WTZ.substring(0, 2) + "SLS";

  private static final String YARD_MODEL_CODE = "62956";

  /**
   * Maps each truck's short name to its Che gkey; it is filled once, when the yard is built, and
   * read by every test after that.
   */
  private static final Map<String, Serializable> CHE_MAP = new HashMap<>(7); // cache of UTR's we create
  private static final String CHE_POOL_LOAD = "LOAD POOL";
  private static final String CHE_POOL_YARD = "YARD POOL";

  /**
   * Static, so the one-time yard build is skipped for every test after the first in the same class
   * load.
   */
  private static boolean _testEnvInitialized;
}
