/*
 * Runs the full scheduler with TZLanePriorityComponent switched on and checks the priority left on
 * the result moves. Each test loads a model from a spreadsheet and writes it to the database. It
 * then places AGVs in transfer-zone slots through updateAgvLastKnownPosition, keyed by the
 * database gkey each move carries as NEW_ASCMOVE_GKEY_PROPERTY. The model must be written before
 * the AGVs are positioned, because the positions are tied to those new gkeys. The assertions read
 * HORIZONTAL_TRANSPORT_READY and TZLANE_PRIORITY from the results model, looked up by unit id.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.List;

public class TZLanePriorityComponentSaTestSuite extends BaseAscDataTestCase {

  /**
   * Passes the test name on to the base test case.
   */
  public TZLanePriorityComponentSaTestSuite(String inS) {
    super(inS);
  }

  public void testNoMoveGetsTZLanePriorityIfUsingDifferentLanes() throws Exception{
    final String filepath =
      "testdata/ascdata/id/singleTestCases/TZLanePriorityComponentSaTestSuite.testNoMoveGetsTZLanePriorityIfUsingDifferentLanes.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // lane B
    String locSlotIn2ndLane = "W60022.1";
    // Places the first unit's AGV in a slot of this lane, so its move should have ready horizontal
    // transport.
    updateAgvLastKnownPosition(locSlotIn2ndLane, (Serializable) excelModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));

    // lane A
    String locSlotIn1stLane = "W60021.1";
    // The second unit's AGV goes into a different lane. Both moves are then ready but never share
    // an exchange lane.
    updateAgvLastKnownPosition(locSlotIn1stLane, (Serializable) excelModel.findFirstMoveForUnit("M6XY000002").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    TZLanePriorityComponent tzLanePriorityComponentConfig = configProvider.findComponent(TZLanePriorityComponent.class);
    // The component's flag starts false, so each test switches it on before the scheduler runs.
    tzLanePriorityComponentConfig.setTZLanePriorityComponentEnabled(true);

    IAscModel resultsModel = runAscidScheduler(blockGkey, configProvider).getResultsModel();
    assertTrue("horizontal transport should be ready since agv is in present in the tz lane",
      (boolean) resultsModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));
    assertTrue("horizontal transport should be ready since agv is in present in the tz lane",
      (boolean) resultsModel.findFirstMoveForUnit("M6XY000002").getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));
    // With different lanes the same-lane check never passes, so no priority list is created.
    assertFalse("the optional property IAscMove.TZLANE_PRIORITY is only set if multiple moves are going through the same exchange lane",
      resultsModel.findFirstMoveForUnit("M6XY000001").containsOptionalProperty("TZLANE_PRIORITY", List.class));
  }

  public void testMoveWithHorizontalTransportReadyGetsTZLanePriority() throws Exception{
    final String filepath =
      "testdata/ascdata/id/singleTestCases/TZLanePriorityComponentSaTestSuite.testMoveWithHorizontalTransportReadyGetsTZLanePriority.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // lane B
    String locSlotIn2ndLane = "W60022.1";
    // Only the first unit's AGV is positioned. The second unit's move gets no ready AGV.
    updateAgvLastKnownPosition(locSlotIn2ndLane, (Serializable) excelModel.findFirstMoveForUnit("M6XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    TZLanePriorityComponent tzLanePriorityComponentConfig = configProvider.findComponent(TZLanePriorityComponent.class);
    tzLanePriorityComponentConfig.setTZLanePriorityComponentEnabled(true);

    IAscModel resultsModel = runAscidScheduler(blockGkey, configProvider).getResultsModel();
    IAscMove m1 = resultsModel.findFirstMoveForUnit("M6XY000001");
    IAscMove m2 = resultsModel.findFirstMoveForUnit("M6XY000002");

    assertTrue("horizontal transport should be ready since agv is in present in the tz lane",
      (boolean) m1.getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));
    // The property is absent rather than false, and the component treats absence as not ready.
    assertFalse("horizontal transport should not be ready since agv is in not present in the tz lane",
      m2.containsOptionalProperty("HORIZONTAL_TRANSPORT_READY", Boolean.class));

    assertTrue("TZLANE_PRIORITY should be set for move with ready horizontal transport",
      m1.containsOptionalProperty("TZLANE_PRIORITY", List.class));
    List moveList = (List) m1.getOptionalProperty("TZLANE_PRIORITY");
    // The ready move outranks the unready one, so the unready move is the first entry in the ready
    // move's list.
    assertEquals(m2, moveList.get(0));
  }

  public void testInboundMoveGetsTZLanePriorityForDualCycles() throws Exception{
    final String filepath =
      "testdata/ascdata/id/singleTestCases/TZLanePriorityComponentSaTestSuite.testInboundMoveGetsTZLanePriorityForDualCycles.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    IAscMove outboundMove = excelModel.findFirstMoveForUnit("M6XY000001");
    IAscMove inboundMove = excelModel.findFirstMoveForUnit("M6XY000002");

    String locSlotIn2ndLane = "W60022.1";
    // Only the inbound move's AGV is placed in a lane slot.
    updateAgvLastKnownPosition(locSlotIn2ndLane, (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));

    // The Hibernate session covers the entity lookups and updates. The finally block ends it even
    // if one of them throws.
    startHibernateWithAscUser();
    try {
      AscMove inboundAscMove = AscMove.get((Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));
      // The AGV bringing the inbound unit is the ITV of the work instruction before the inbound
      // move's own.
      Che inboundMoveAgv = inboundAscMove.getAscmoveWorkInstruction().getPreviousWorkInstruction().getWiItv();

      // Giving the outbound move's following work instruction that same AGV, before the scheduler
      // runs, makes the pair a dual cycle served by one AGV.
      AscMove outboundAscMove = AscMove.get((Serializable) outboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"));
      //use same agv
      outboundAscMove.getAscmoveWorkInstruction().getNextWorkInstruction().updateWiItv(inboundMoveAgv);
    } finally {
      endHibernate();
    }

    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    TZLanePriorityComponent tzLanePriorityComponentConfig = configProvider.findComponent(TZLanePriorityComponent.class);
    tzLanePriorityComponentConfig.setTZLanePriorityComponentEnabled(true);

    IAscModel resultsModel = runAscidScheduler(blockGkey, configProvider).getResultsModel();

    // inbound move gets the TZ lane priority for dual cycle
    outboundMove = resultsModel.findFirstMoveForUnit("M6XY000001");
    // The variables now point at the results-model moves, which carry the scheduler's output
    // checked below.
    inboundMove = resultsModel.findFirstMoveForUnit("M6XY000002");
    // Both are expected to be ready although only the inbound AGV was placed, since the two moves
    // now share that AGV.
    assertTrue("Agv should be present for both moves",
      (boolean) outboundMove.getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));
    assertTrue("Agv should be present for both moves",
      (boolean) inboundMove.getOptionalProperty("HORIZONTAL_TRANSPORT_READY"));
    // Dual-cycle rule: the inbound move holds the list, and the outbound move is the one it
    // outranks.
    assertTrue("inbound move gets the TZLANE_PRIORITY",
      inboundMove.containsOptionalProperty("TZLANE_PRIORITY", List.class));
    assertFalse("outbound move does not get the TZLANE_PRIORITY",
      outboundMove.containsOptionalProperty("TZLANE_PRIORITY", List.class));
    // inbound move is scheduled before outbound move
    assertTrue("inbound scheduled before outbound",
      inboundMove.getAssignedSequence() < outboundMove.getAssignedSequence());
  }
}
