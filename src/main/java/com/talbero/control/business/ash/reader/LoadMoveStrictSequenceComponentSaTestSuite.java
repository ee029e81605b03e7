/*
 * Tests that the strict load sequencing component excludes load moves that follow a not-ready one,
 * using a single-trolley crane inventory with three load moves at positions in yard block A that
 * differ only in the last coordinate. The test writes the model, makes a new ASH pool the owner of
 * the point of work, and builds an AHT snapshot whose moves come from the zone provider. Each
 * round resets every move to included, excludes one move, runs the component and checks the
 * result. The assertions expect that excluding a move also excludes every move created after it.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.qc.QuayCraneMixin;
import com.talbero.control.business.qc.craneinventory.BaseCraneInventoryTest;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.util.LogUtils;
import com.talbero.yard.testharness.YardModel;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LoadMoveStrictSequenceComponentSaTestSuite extends BaseCraneInventoryTest implements QuayCraneMixin {

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Before
  public void preRun() {
    // Runs before each test so that all of AhtZoneProvider's log output is shown.
    LogUtils.setLogLevel(AhtZoneProvider.class, Level.ALL);
  }

  @Test
  public void testLoadStrictSequencing() {
    QuayCraneInventoryModelBuilder builder = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();
    YardModel yardModel = builder.getYardModel();
    QuayCraneInventoryModelBuilder.QcMoveBuilder move1 = builder.createLoadMove();
    move1.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 1));

    QuayCraneInventoryModelBuilder.QcMoveBuilder move2 = builder.createLoadMove();
    move2.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 3));

    QuayCraneInventoryModelBuilder.QcMoveBuilder move3 = builder.createLoadMove();
    move3.getUfv().withCurrentPosition(yardModel.coordinate("A", 1, 1, 4));

    harness().writeModels(builder);

    // The pool must exist before the snapshot is built, because prepareSnapshot stores this pool
    // key on the snapshot.
    Long ahtPoolGkey = setupAhtPool(builder.getPowGkey());
    AhtZoneProvider zoneProvider = new AhtZoneProvider();
    AhtProblemSnapshot snapshot = prepareSnapshot(ahtPoolGkey, zoneProvider);

    // Only move1 is excluded going in, and all three must come out excluded because move2 and
    // move3 follow it.
    markMoveNotReady(snapshot, move1.getUnitId());
    runLoadMoveStrictSequenceComponent(snapshot, zoneProvider.getMovesMap());
    assertMoveIsNotIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId()));

    markMoveNotReady(snapshot, move2.getUnitId());
    runLoadMoveStrictSequenceComponent(snapshot, zoneProvider.getMovesMap());
    // move1 is not checked in this round; only move2 and the move after it are expected to be
    // excluded.
    assertMoveIsNotIncluded(snapshot, ImmutableList.of(move2.getUnitId(), move3.getUnitId()));

    markMoveNotReady(snapshot, move3.getUnitId());
    runLoadMoveStrictSequenceComponent(snapshot, zoneProvider.getMovesMap());
    assertMoveIsNotIncluded(snapshot, ImmutableList.of(move3.getUnitId()));

    // With nothing excluded, the component is expected to leave all three moves included.
    resetMoves(snapshot);
    runLoadMoveStrictSequenceComponent(snapshot, zoneProvider.getMovesMap());
    assertMoveIsIncluded(snapshot, ImmutableList.of(move1.getUnitId(), move2.getUnitId(), move3.getUnitId()));
  }

  /**
   * Resets first so that exclusions from an earlier round, including any the component added, do
   * not carry over. The test fails here if no move in the snapshot has the given unit id as its
   * name key.
   */
  private static void markMoveNotReady(AhtProblemSnapshot inSnapshot, String inUnitId) {
    resetMoves(inSnapshot);
    IAhtMove move = inSnapshot.getMoves().findByNameKey(inUnitId);
    Assert.assertNotNull(move);
    move.excludeMove("Not ready");
  }

  private static void resetMoves(AhtProblemSnapshot inSnapshot) {
    for (IAhtMove move : inSnapshot.getMoves()) {
      move.includeMove("Reset");
    }
  }

  /**
   * Only moves whose name key is in the list are checked; all others are ignored, and an empty
   * list checks nothing.
   */
  private static void assertMoveIsNotIncluded(AhtProblemSnapshot inSnapshot, List<String> inMoves) {
    for (IAhtMove move : inSnapshot.getMoves()) {
      if (inMoves.contains(move.getNameKey())) {
        Assert.assertTrue(!move.isIncluded());
      }
    }
  }

  private static void assertMoveIsIncluded(AhtProblemSnapshot inSnapshot, List<String> inMoves) {
    for (IAhtMove move : inSnapshot.getMoves()) {
      if (inMoves.contains(move.getNameKey())) {
        Assert.assertTrue(move.isIncluded());
      }
    }
  }

  /**
   * Runs the component inside a session, with the zone provider's multimap passed as the map from
   * point of work to moves.
   */
  private void runLoadMoveStrictSequenceComponent(AhtProblemSnapshot inSnapshot,
                                                  @NotNull Multimap<Long, IAhtMove> inPowToMovesMap) {
    session().openAndRun(
        () -> new LoadMoveStrictSequenceComponentEnabled().excludeOutOfSequenceMoves(inSnapshot, inPowToMovesMap));
  }

  private AhtProblemSnapshot prepareSnapshot(Long inAhtPoolGkey, AhtZoneProvider inZoneProvider) {
    return session().openAndGet(() -> {
      // The configuration provider and pool key are set before the zone provider runs, and its
      // registered moves are added last.
      AhtProblemSnapshot snapshot = AgvTestUtils.readAdvancedAshModelConfiguration();
      snapshot.setConfigurationProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED));
      snapshot.setAgvPoolKey(inAhtPoolGkey);
      inZoneProvider.provideAgvZones(snapshot);
      snapshot.getMoves().addAll(inZoneProvider.getRegisteredMoves());
      return snapshot;
    });
  }

  private Long setupAhtPool(Long inPowGkey) {
    return session().openAndGet(() -> {
      // Creates an ASH CHE and makes its pool the owner pool of the given point of work, then
      // returns that pool's gkey.
      Che ash = ControlTestUtils.initAhtChe("SH06", CheKindEnum.ASH);
      PointOfWork pow = getEntity(PointOfWork.class, inPowGkey);
      pow.setPointofworkOwnerPool(ash.getChePool());
      return ash.getChePool().getPoolGkey();
    });
  }

  /**
   * Forces strict sequencing on, so the result does not depend on the snapshot's configuration.
   */
  private static class LoadMoveStrictSequenceComponentEnabled extends LoadMoveStrictSequenceComponent {
    @Override
    protected boolean isStrictSequenceEnabled(@NotNull AhtProblemSnapshot inSnapshot) {
      return true;
    }
  }

  private static final Logger LOGGER = Logger.getLogger(LoadMoveStrictSequenceComponentSaTestSuite.class);
}
