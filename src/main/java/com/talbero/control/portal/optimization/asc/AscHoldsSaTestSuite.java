/*
 * Checks how the ASC scheduler reacts when a container carries a hold, across vessel, AGV, UTR,
 * road and in-block moves. Each test loads a spreadsheet snapshot, writes it to the database for
 * one block, and may reshape the work instructions for the scenario. It then places a hold on one
 * container, keyed by an event, and confirms the hold in a separate session. Finally it runs the
 * scheduler on that block and asserts whether scheduling is required. Every database step runs
 * between a start-session call and endHibernate in a finally block, and the scheduler runs only
 * after all sessions have ended.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.LineOperator;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.XpwWorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Snapshot loading, session handling, move lookup and the scheduler run come from the base test
 * case, since this class defines none of them. Tests share no state: each one builds its own block
 * from its own spreadsheet.
 */
public class AscHoldsSaTestSuite extends BaseAscDataTestCase {

  /**
   * Instantiates a new Asc holds test suite.
   *
   * @param name the name
   */
  public AscHoldsSaTestSuite(String name) {
    // The test name goes unchanged to the base test case.
    super(name);
  }


  /**
   * A single ASC-initiated move with a load hold on its container; the snapshot is used as read,
   * with no edits to its work instructions.
   */
  public void testAscInitiatedMoveNoAgvDispatched() throws Exception {

    String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
    // writeModelToDatabase returns the gkey of the block the model was written into, and that gkey
    // later scopes the scheduler run.
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "M6XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;


    // The hold is created in its own session, which is ended in the finally block so a failing
    // helper cannot leave it open for the next step.
    startHibernateAtYard1111();
    try {
      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    // The check runs in a fresh session, after the session that created the hold has ended, so it
    // reads the hold from the database.
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    // The scheduler runs outside any test session and is limited to the block written above.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertFalse("scheduler should not have detected any moves", results.isSchedulingRequired());

  }

  /**
   * Same load hold as the previous test, but the container's work is reshaped so a planned load to
   * a quay crane follows its ASC move.
   */
  public void testAscInitiatedMoveNoAgvDispatchWiSplit() throws Exception {

    String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSplitWiWithoutDispatchAgv.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "03XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;


    startHibernateAtYard1111();
    try {
      // The move is looked up by container id inside the block just written, so this lookup needs
      // an open session.
      final AscMove ascMove01 = findMoveForContainer("03XY000001", blockGkey);
      final WorkInstruction wi = ascMove01.getAscmoveWorkInstruction();
      LOGGER.debug("Wi [" + wi.describeWi() + "] move kind is: " + wi.getWiMoveKind());
      // Any existing follow-on instruction is removed and flushed before the load is planned, so
      // the new load takes its place instead of sitting beside it; a snapshot without a follow-on
      // skips the delete.
      WorkInstruction nextWi = wi.getNextWorkInstruction();
      if (nextWi != null) {
        _hibernateApi.delete(nextWi);
        _hibernateApi.flush();
      }
      String slot = "XYQCTP";
      // initQcChe sets up the crane, and its point of work is then looked up by the crane's id in
      // the thread's yard, so the crane must exist before the lookup.
      Che qcChe = ControlTestUtils.initQcChe("XYQC", "XYQCTP");
      PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
      final UnitYardVisit uyv = wi.getWiUyv();
      // The load is planned to the unit's outbound carrier visit, reached through the yard visit's
      // facility visit.
      final CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();
      final WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), "010182", pow);
      // The load gets a move number calculated as next after the ASC move's instruction, so it
      // sequences after that move.
      loadWi.updateWiMoveNumber(wi.calculateNewWiMoveNumberNext());

      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertFalse("scheduler should not have detected any moves", results.isSchedulingRequired());
  }


  /**
   * An inbound discharge whose snapshot holds AGV-split work, with a discharge hold on the
   * container.
   */
  public void testInboundMoveNoAgvDispatched() throws Exception {

    String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testInboundMoveSplitAgvNotDispatched.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // The snapshot must write zero ASC moves for this block, so any move the scheduler reports
    // would have to come from its own detection.
    assertAscMoveCountInDatabase(0, blockGkey);
    String containerId = "01XY000004";
    EventEnum eventEnum = EventEnum.UNIT_DISCH;


    startHibernateAtYard1111();
    try {
      // Create hold on inbound container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for inbound container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertFalse("scheduler should not have detected any moves", results.isSchedulingRequired());

  }

  /**
   * Inbound AGV-dispatched case; the hold here uses the yard-move event rather than discharge.
   */
  public void testInboundMoveAgvDispatched() throws Exception {

    String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testInboundMoveSplitAgvDispatched.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // As in the previous test, the snapshot starts with no ASC moves in the block.
    assertAscMoveCountInDatabase(0, blockGkey);
    String containerId = "01XY000001";
    EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE;


    startHibernateAtYard1111();
    try {
      // Create hold on inbound container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for inbound container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertFalse("scheduler should not have detected any moves", results.isSchedulingRequired());

  }

  /**
   * An outbound move already split into two instructions, with the second one redirected to the
   * X-ray block; this test expects scheduling despite a load hold.
   */
  public void testOutboundMoveToXrayAgvDispatched() throws Exception {

    String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testOutboundMoveAlreadySplit.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "01XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;
    WiMoveKindEnum moveKind = WiMoveKindEnum.VeslLoad;


    // This setup runs as the ASC user, while the hold check below runs in the plain yard session.
    startHibernateWithAscUser();
    try {
      // The X-ray block must be laid out before it is looked up by the name XRY below.
      ControlTestUtils.layoutXrayBlock();
      AscMove outboundMove = findMoveForContainer("01XY000001", blockGkey);
      WorkInstruction outboundWi = outboundMove.getAscmoveWorkInstruction();
      // Both instructions are set to vessel-load kind. The follow-on is used without a null check,
      // so the snapshot must contain one or the test fails with a null pointer.
      outboundWi.updateWiMoveKind(moveKind);
      WorkInstruction followOnWi = outboundWi.getNextWorkInstruction();
      followOnWi.updateWiMoveKind(moveKind);
      AbstractBin xrayBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.getContextYardBinModel(), "XRY");
      // The X-ray position names only the block and a 20-foot basic length; both slot arguments
      // are null.
      LocPosition xrayPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), xrayBlock, null, EquipBasicLengthEnum.BASIC20, null);
      followOnWi.updateWiPosition(xrayPosition);

      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    // Unlike most tests here, this one asserts that scheduling is required.
    assertTrue("Scheduler have planned the move to AGV for delivery to X-Ray", results.isSchedulingRequired());

  }

  /**
   * Builds an X-ray instruction ahead of the unit's vessel-bound instruction and copies that
   * instruction's estimated move time onto it; this test expects scheduling.
   */
  public void testOutboundMoveToXrayWithEmtAgvNotDispatched() throws Exception {

    String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedAgvMovesSaTestSuite.testVesselLoads.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "01XY122987";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;
    WiMoveKindEnum wiMoveKind = WiMoveKindEnum.VeslLoad;


    startHibernateWithAscUser();
    try {
      ControlTestUtils.layoutXrayBlock();
      // The unit finder is taken from the bean registry, and the container's active unit is found
      // in the thread's complex.
      final UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      final Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer("01XY122987"));
      UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
      // The next work instruction of the active facility visit is the one heading to the vessel.
      final WorkInstruction wiToVessel = ufv.getNextWorkInstruction();

      AbstractBin xrayBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.getContextYardBinModel(), "XRY");
      LocPosition xrayPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), xrayBlock, null, EquipBasicLengthEnum.BASIC20, null);


      final UnitYardVisit uyv = wiToVessel.getWiUyv();
      // calculateNewWiMoveNumberPrev yields a number before the vessel instruction, so the X-ray
      // instruction comes first in the same work queue and yard visit.
      final Double prevMoveNumber = wiToVessel.calculateNewWiMoveNumberPrev();
      final WorkQueue wq = wiToVessel.getWiWorkQueue();
      final WorkInstruction xrayWi = WorkInstruction.createWorkInstructionToPosition(uyv, prevMoveNumber, wq, xrayPosition);
      // Copying the estimated move time is the only setup step that differs from the next test,
      // which expects the opposite outcome.
      xrayWi.setEstimatedMoveTime(wiToVessel.getWiEstimatedMoveTime());
      xrayWi.updateWiMoveKind(wiMoveKind);

      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertTrue("Scheduler have planned the move to AGV for delivery to X-Ray", results.isSchedulingRequired());

  }

  /**
   * Same setup as the previous test except that the X-ray instruction gets no estimated move time.
   * With that single line dropped, the expected result flips from scheduling required to none.
   */
  public void testOutboundMoveToXrayWithoutEmtAgvNotDispatched() throws Exception {

    String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedAgvMovesSaTestSuite.testVesselLoads.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "01XY122987";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;
    WiMoveKindEnum wiMoveKind = WiMoveKindEnum.VeslLoad;


    startHibernateWithAscUser();
    try {
      ControlTestUtils.layoutXrayBlock();
      final UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      final Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer("01XY122987"));
      UnitFacilityVisit ufv = unit.getUnitActiveUfvNowActive();
      final WorkInstruction wiToVessel = ufv.getNextWorkInstruction();

      AbstractBin xrayBlock = AbstractYardBlock.findAbstractYardBlock(YardBinModel.getContextYardBinModel(), "XRY");
      LocPosition xrayPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), xrayBlock, null, EquipBasicLengthEnum.BASIC20, null);

      final UnitYardVisit uyv = wiToVessel.getWiUyv();
      final Double prevMoveNumber = wiToVessel.calculateNewWiMoveNumberPrev();
      final WorkQueue wq = wiToVessel.getWiWorkQueue();
      final WorkInstruction xrayWi = WorkInstruction.createWorkInstructionToPosition(uyv, prevMoveNumber, wq, xrayPosition);
      xrayWi.updateWiMoveKind(wiMoveKind);

      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertFalse("Scheduler have planned the move to AGV for delivery to X-Ray", results.isSchedulingRequired());

  }

  /**
   * Coupled UTR delivery in the transfer zone, with the snapshot used as read; this test does not
   * call assertSuccess and checks only the scheduling flag.
   */
  public void testCoupledOutboundMoveByUtr() throws Exception {
    String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "06XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;


    startHibernateAtYard1111();
    try {
      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }

  /**
   * Coupled UTR delivery where the test builds the load, the yard split and the UTR state itself
   * instead of using the snapshot's moves.
   */
  public void testCoupledOutboundMoveByUtrWiSplit() throws Exception {
    String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    // All moves are stripped from the model before it is written, so the only instructions for the
    // container are the ones created below.
    AscSnapshotTestUtils.deleteAllMoves(excelModel);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    EquipBasicLengthEnum basicLength = null;
    String containerId = "06XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;


    startHibernateWithAscUser();
    try {
      // The decoupled-operations parameter is set to false here; the decoupled twin of this test
      // sets it to true.
      ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
      UnitFacilityVisit ufv = null;
      UnitYardVisit uyv = null;
      final UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      // A null search result fails the test at once; the assertion below also guards against the
      // load returning null.
      SearchResults results = unitFinder.findUfvByExactDigits("06XY000001", true, false);
      if (results != null) {
        ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
      } else {
        fail("Could not find ufv for " + "06XY000001");
      }
      assertNotNull("UFV should exist", ufv);
      uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
      basicLength = ufv.getBasicLength();
      String slot = "XYQCTP";
      Che qcChe = ControlTestUtils.initQcChe("XYQC", "XYQCTP");
      PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
      final CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();
      final WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), "010182", pow);
      // The yard move targets getSplitPos, so a subclass that overrides that method moves both the
      // split and the UTR's position.
      final WorkInstruction yardWi = ControlTestUtils.planUnitYardMove(uyv, getSplitPos());
      final XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), loadWi);

      // The load is wrapped so its estimated move time can be cleared.
      xpwWi.setWorkinstructionEstimatedMoveTime(null);
      // 0.5 only sorts the yard move ahead of the load if the load's move number is greater than
      // 0.5.
      yardWi.updateWiMoveNumber(.5); // Split before the load


      // Save the work instructions
      _hibernateApi.save(loadWi);
      _hibernateApi.save(yardWi);

      Che utrChe = null;
      WorkAssignment utrWa = null;
      String utrCheId = "UTR003";
      final ChePool chePool = ControlTestUtils.findOrCreateChePool("XYITVPOOL");
      // The UTR is found or created as an ITV in its pool and marked as working, at the row to
      // collect a container.
      utrChe = ControlTestUtils.findOrCreateChe(utrCheId, CheKindEnum.ITV, chePool, null);
      utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
      utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
      // Fetch and carry are both assigned to the UTR, and the load is tied to the UTR's work
      // assignment, whose status and purpose are left unknown.
      loadWi.updateMvhsFetchCheId(utrCheId);
      loadWi.updateMvhsCarryCheId(utrCheId);
      utrWa = WorkAssignment.create(utrChe);
      utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
      utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
      loadWi.updateWiItvWorkAssignment(utrWa);
      // The UTR's last known position is the split slot, using the basic length read from the
      // unit's facility visit.
      LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getSplitPos(), "", basicLength, true);
      utrChe.setCheLastKnownLocPos(tzLocPosition);
      _hibernateApi.save(utrChe);


      if (utrWa != null) {
        // The event is registered only when none with that type already exists for this work
        // assignment, so rerunning the setup does not add a duplicate.
        final List<EcEvent> events = EcEvent.findByWaAndEventType(utrWa.getWorkassignmentGkey(), "AYCO");
        if (events.isEmpty()) {
          String ecEventName = "AYCO";
          getControlManager().registerEcEvent(ecEventName, new Date(), utrWa, tzLocPosition);
        }

      }

      // The load is marked planned only after the UTR, its assignment and its event are in place.
      loadWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
    } finally {
      endHibernate();
    }

    // Create hold on the container
    startHibernateAtYard1111();
    try {
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }

  /**
   * Coupled UTR receival in the transfer zone, with a yard-move hold on the inbound container.
   */
  public void testCoupledInboundMoveByUtr() throws Exception {
    String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "04XY000001";
    EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE;


    startHibernateAtYard1111();
    try {
      // Create hold on inbound container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }


    // Verify hold exists for inbound container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }

  /**
   * Transfer-zone slot used by the coupled split test, both for the yard move and for the UTR's
   * position. The decoupled split test hard-codes the same slot, so overriding this method does
   * not change that test.
   */
  protected String getSplitPos() {
    return "E60021.1";
  }

  /**
   * Decoupled UTR delivery, with the snapshot used as read.
   */
  public void testDecoupledOutboundMoveByUtr() throws Exception {
    String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "06XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;


    startHibernateAtYard1111();
    try {
      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }


    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }

  /**
   * Decoupled UTR delivery where the test builds the instructions itself and places an assigned
   * chassis in the transfer zone.
   */
  public void testDecoupledOutboundMoveByUtrWiSplit() throws Exception {
    String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleUnitDeliveryInTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    AscSnapshotTestUtils.deleteAllMoves(excelModel);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    EquipBasicLengthEnum basicLength = null;
    String containerId = "06XY000001";
    EventEnum eventEnum = EventEnum.UNIT_LOAD;


    startHibernateWithAscUser();
    try {
      // The decoupled-operations parameter is set to true, which is the opposite of the coupled
      // split test.
      ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(true);
      UnitFacilityVisit ufv = null;
      UnitYardVisit uyv = null;
      final UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      SearchResults results = unitFinder.findUfvByExactDigits("06XY000001", true, false);
      if (results != null) {
        ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
      } else {
        fail("Could not find ufv for " + "06XY000001");
      }
      assertNotNull("UFV should exist", ufv);
      uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
      basicLength = ufv.getBasicLength();
      String slot = "XYQCTP";
      Che qcChe = ControlTestUtils.initQcChe("XYQC", "XYQCTP");
      PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
      final CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();
      final WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), "010182", pow);
      final WorkInstruction yardWi = ControlTestUtils.planUnitYardMove(uyv, "E60021.1");
      final XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), loadWi);
      // The load is given the assigned chassis id, and that same id is used to create the chassis
      // facility visit below.
      xpwWi.setWorkinstructionAssignedChassId("06XYCHS001");
      xpwWi.setWorkinstructionEstimatedMoveTime(null);
      // As in the coupled test, 0.5 orders the yard move ahead of the load only while the load's
      // number is greater.
      yardWi.updateWiMoveNumber(.5); // Split before the load


      // Save the work instructions
      _hibernateApi.save(loadWi);
      _hibernateApi.save(yardWi);

      // The chassis gets the line operator named UNK and is placed at the transfer-zone slot.
      final UnitFacilityVisit chassisUfv = createChassisUfvInYard("06XYCHS001");
      assertNotNull("Chassis UFV should exist", chassisUfv);
      final Unit chsUnit = chassisUfv.getUfvUnit();
      final LineOperator line = LineOperator.findOrCreateLineOperator("UNK");
      chsUnit.updateLineOperator(line);
      LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E60021.1", "", basicLength, true);
      chassisUfv.correctPosition(tzLocPosition, false);
      assertNotNull("Chassis UFV should exist", chassisUfv);

      _hibernateApi.save(chassisUfv);
      // The chassis event is dated five minutes before the snapshot: 5 minutes converts to 300000
      // ms, so a snapshot time of t ms gives t − 300000.
      final Date chassisEventTime = new Date(excelModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
      if (chassisUfv != null) {
        // The event records the chassis at its last known position, which is the transfer-zone
        // slot set just above.
        createChassisMoveEvent(chassisUfv, chassisUfv.getUfvLastKnownPosition(), chassisEventTime);
      } else {
        LOGGER.debug("Chassis UFV could not be found");
      }

    } finally {
      endHibernate();
    }

    // Create hold on the container
    startHibernateAtYard1111();
    try {
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }

    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }

  /**
   * Decoupled chassis inbound in the transfer zone, with a yard-move hold, checking both that the
   * scheduler ran and that it planned nothing.
   */
  public void testDecoupledInboundMoveByUtr() throws Exception {
    String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.inboundDecoupleChassisInTransferZone.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String containerId = "08XY000001";
    EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE;


    startHibernateAtYard1111();
    try {
      // Create hold on inbound container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }


    // Verify hold exists for inbound container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Make sure scheduler ran
    results.assertSuccess();

    assertFalse("scheduler should not have planned this inbound move by UTR due to the hold", results.isSchedulingRequired());
  }

  /**
   * Road delivery at an exchange lane, with a deliver hold on the container.
   */
  public void testSingleDelivery() throws Exception {

    String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleDeliveryExchangeLane.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // Confirms each snapshot move got a work instruction before the hold is added, so an empty
    // result cannot come from missing instructions.
    assertWorkInstructionWrittenForEachMove(excelModel);
    String containerId = "04XY000001";
    EventEnum eventEnum = EventEnum.UNIT_DELIVER;


    startHibernateAtYard1111();
    try {
      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }


    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }

  /**
   * Road receival at an exchange lane, with a receive hold on the container.
   */
  public void testSingleReceival() throws Exception {

    String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    assertWorkInstructionWrittenForEachMove(excelModel);
    String containerId = "04XY000001";
    EventEnum eventEnum = EventEnum.UNIT_RECEIVE;


    startHibernateAtYard1111();
    try {
      // Create hold on inbound container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }


    // Verify hold exists for inbound container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertFalse("There should be no move scheduled", results.isSchedulingRequired());
  }
  /**
   * In-block move with a yard-move hold on the container. Unlike the hold tests that expect
   * nothing, this one asserts that the scheduler still requires scheduling.
   */
  public void testIntrastackMove() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscHoldsSaTestSuite.testIntrablockMovePlannedDespiteHold.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    assertWorkInstructionWrittenForEachMove(excelModel);
    String containerId = "03XY000001";
    EventEnum eventEnum = EventEnum.UNIT_YARD_MOVE;


    startHibernateAtYard1111();
    try {
      // Create hold on the container
      ControlTestUtils.createHoldForUnit(eventEnum.getKey(), containerId);
    } finally {
      endHibernate();
    }


    // Verify hold exists for the container
    startHibernateAtYard1111();
    try {
      assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(eventEnum.getKey(), containerId));
    } finally {
      endHibernate();
    }


    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    assertTrue("There should be a move scheduled", results.isSchedulingRequired());
  }

  /**
   * Used by the debug lines in the split and chassis tests. Being a static field, it is set when
   * the class loads, whatever its position in the file.
   */
  private static final Logger LOGGER = Logger.getLogger(AscHoldsSaTestSuite.class);
}
