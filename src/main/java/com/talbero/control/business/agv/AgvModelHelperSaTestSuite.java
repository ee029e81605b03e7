/*
 * Tests how AgvModelHelper turns work instructions, CHEs and work assignments into AGV planning
 * objects. It builds workers and moves, runs processWorkerAssignment through a mocked IAhtFinder,
 * checks transfer types at the quay crane and refreshes a move's origin waypoints from an ASC
 * move. It also tests the job-step adjustment and the definite flag on transfer-zone work
 * instructions. Most tests open a Hibernate session at yard 1111, end it and start a new one. This
 * commits the setup before the code under test reads it back. Two public static helpers prepare
 * the failed-to-deck X-ray data and count the moves that AhtZoneProvider registers.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtFinder;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * The session helpers called throughout (startHibernateAtYard1111, endHibernate,
 * changeModelForYard1111, getYrd1111) are not declared here, so they come from the inherited base
 * test case.
 */
public class AgvModelHelperSaTestSuite extends BaseMockEciControlTestCase {

  /**
   * Name of the logical block that is created with the FDEC purpose. A carry work instruction is
   * moved into this block to put it in the failed-to-deck state, both in
   * testWorkAssignmentForFtdWiExcluded and in setupXRayFailedToDeckData.
   */
  private static final String FAIL_TO_DECK_BLOCK_NAME = "FLD";


  /**
   * Named-test constructor in JUnit 3 style; the name goes straight to the base test case.
   */
  public AgvModelHelperSaTestSuite(@NotNull String inName) {
    super(inName);
  }

  /**
   * Builds an orphaned work assignment: the carry WI is dispatched and then its link to the
   * assignment is cleared. processWorkerAssignment must report it as processed, keep the
   * assignment active and give the worker no moves.
   */
  public void testOrphanedWorkAssignmentExcluded() throws Exception {
    startHibernateAtYard1111();
    try {
      BasicInterBlockJobTestData td = BasicInterBlockJobTestData.getTestData();
      td.reset();
      WorkInstruction carryWi = td.getCarryWi();
      WorkInstruction tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getOriginTzPosition(), null, null, true),
          true);
      // The transfer-zone WI is made definite before dispatch, so the only odd thing about the
      // assignment is the missing WI link.
      tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      WorkAssignment wa = td.dispatchCarryWi();
      // Clearing the WI's ITV assignment is what makes the work assignment orphaned; without it
      // the WA would still own the carry WI.
      carryWi.updateWiItvWorkAssignment(null);
      // Flushes so that later lookups made by the helper see the cleared link in the database.
      HibernateApi.getInstance().flush();
      Che agv = wa.getWorkassignmentChe();
      IAhtWorker agvWorker = AgvModelHelper.createAgvWorker(agv);
      IAhtMove agvMove = AgvModelHelper.createAgvMove(carryWi);

      // The finder maps the AGV's key to the worker and the carry WI's key to the move. anyTimes()
      // with no verify means the test does not care how often the helper looks them up.
      IAhtFinder mockFinder = EasyMock.createMock(IAhtFinder.class);
      EasyMock.expect(mockFinder.findWorker(agv.getPrimaryKey())).andReturn(agvWorker).anyTimes();
      EasyMock.expect(mockFinder.findMove(carryWi.getPrimaryKey())).andReturn(agvMove).anyTimes();
      EasyMock.replay(mockFinder);

      // This expects true, while the ship-to-collect variant below expects false for the same
      // orphaned set-up.
      assertTrue("Worker should have been processed", AgvModelHelper.processWorkerAssignment(wa, mockFinder));
      assertTrue("Work assignment should be active", wa.hasSomeActiveStatus());
      assertTrue("Worker should have no moves", agvWorker.getAssignedMoves().isEmpty());
    } finally {
      endHibernate();
    }
  }

  /**
   * Moves the carry WI into the FDEC logical block in one session and rebuilds it by key in a
   * second one. createAgvMove must then refuse it with the NOT_SUITABLE key, and no move may be
   * produced.
   */
  public void testWorkAssignmentForFtdWiExcluded() throws Exception {
    Long carryWiGkey = null;
    BasicInterBlockJobTestData td = null;
    startHibernateAtYard1111();
    // The FDEC block is found or created before the try block and again inside it; the second call
    // returns the block used to build the position.
    YardTestUtils.findOrCreateLogicalBlock(FAIL_TO_DECK_BLOCK_NAME, YardBlockPurposeEnum.FDEC);
    try {
      td = BasicInterBlockJobTestData.getTestData();
      td.reset();
      AbstractYardBlock fldBlock = YardTestUtils.findOrCreateLogicalBlock(FAIL_TO_DECK_BLOCK_NAME, YardBlockPurposeEnum.FDEC);
      WorkInstruction carryWi = td.getCarryWi();
      // Only the primary key crosses the session boundary; the entity itself is hydrated again at
      // the next step.
      carryWiGkey = carryWi.getWiGkey();
      LocPosition fdecLocPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
          ContextHelper.getThreadYard().getYrdId(), fldBlock.getAbnName(), null, EquipBasicLengthEnum.BASIC20);
      // Setting the WI position to the FDEC block is the failed-to-deck trigger that this test
      // relies on.
      carryWi.updateWiPosition(fdecLocPos);
    } finally {
      endHibernate();
    }
    assertNotNull("carry wi was not created", carryWiGkey);
    startHibernateAtYard1111();
    try {
      WorkInstruction carryWi = WorkInstruction.hydrate(carryWiGkey);
      // A transfer plan is added in the new session, so the refusal happens even when the WI has a
      // transfer-zone plan.
      TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getOriginTzPosition(), null, null, true),
          true);
      IAhtMove agvMove = null;
      try {
        assert (carryWi != null);
        agvMove = AgvModelHelper.createAgvMove(carryWi);
      } catch (BizViolation e) {
        // A BizViolation with any other message key fails here. If nothing is thrown, the
        // assertNull below catches a created move.
        assertTrue("BizViolation 'NOT_SUITABLE' should be thrown", ControlPropertyKeys.ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV.equals(e.getMessageKey()));
      }
      assertNull("AGV move should not be created for WI that failed to deck", agvMove);
    } finally {
      endHibernate();
    }
  }

  /**
   * Checks which estimated crane move time the built move reports for the deliver stage. It first
   * uses a WI whose put time is the epoch, then a fresh estimated move time, then a later estimate
   * with the WI in the COMPLETE stage.
   */
  public void testEMTsAreCorrectlyInfered() throws Exception {
    startHibernateAtYard1111();
    try {
      BasicInterBlockJobTestData td = BasicInterBlockJobTestData.getTestData();
      td.reset();
      HibernateApi.getInstance().flush();
      WorkInstruction carryWi = td.getCarryWi();

      // new Date(0) is the epoch, used as a minimal put time.
      Date mvhsTimeMin = new Date(0);
      Date mvhsTime = new Date();
      // EMT is two minutes after now; for example, 10:00:00 becomes 10:02:00.
      Date emt = DateUtils.addMinutes(mvhsTime, 2);

      carryWi.updateMvhsTimePut(mvhsTimeMin);
      HibernateApi.getInstance().flush();
      // This first move is built only to show that creation succeeds with an epoch put time; its
      // value is replaced before any check.
      IAhtMove mt = AgvModelHelper.createAgvMove(carryWi);

      carryWi.setEstimatedMoveTime(mvhsTime);
      HibernateApi.getInstance().flush();
      mt = AgvModelHelper.createAgvMove(carryWi);
      // compareTo equal to zero means the two times match to the millisecond.
      assertTrue("Agv move have invalid emt", mvhsTime.compareTo(mt.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE)) == 0);


      carryWi.setEstimatedMoveTime(emt);
      // Marking the WI COMPLETE checks that the deliver-stage estimate still follows the WI's
      // estimated move time rather than an earlier value.
      carryWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
      HibernateApi.getInstance().flush();
      mt = AgvModelHelper.createAgvMove(carryWi);
      assertTrue("Agv move have invalid emt", emt.compareTo(mt.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE)) == 0);

    } finally {
      endHibernate();
    }
  }

  /**
   * Loads yard model 718041, turns block 718042 into a wheeled heap and pre-dispatches the
   * vessel-load carry WI for an ITV receive. It then puts the unit in the heap. createAgvMove may
   * either succeed or fail with LOCATION_NOT_VALID_FOR_MOVE_KIND; any other BizViolation key fails
   * the test.
   */
  public void testCreateAhtMoveForCtrInHeap() throws BizViolation {
    changeModelForYard1111("718041");
    String heapBlockCode = "718042";
    startHibernateAtYard1111();
    NonStackBlock heap = YardTestUtils.findOrCreateHeapBlock(heapBlockCode);
    heap.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.WHEELED_HEAP);

    BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    loadData.reset();

    // Restarting the session commits the heap block type and the load job before dispatch.
    endHibernate();
    startHibernateAtYard1111();

    // The receive uses a ROWHIGH transfer with a synchronous transfer type, and NONE with
    // synchronous for the other end.
    getControlDispatcher().preDispatchUnitMove(loadData.getCarryWi(),
        loadData.getCarryCheGkey(),
        WaMovePurposeEnum.ITV_RECEIVE,
        TransferLocationEnum.ROWHIGH,
        QueueServerClass.getSynchronousTransferType(),
        TransferLocationEnum.NONE,
        QueueServerClass.getSynchronousTransferType(),
        new Date());


    // Switches the thread data source to AUTOMATION before the unit's position is changed.
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);

    // A 40-foot yard position inside the heap block, which then becomes the unit's last known
    // position.
    LocPosition heapPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), heapBlockCode, "F", EquipBasicLengthEnum.BASIC40, true);
    loadData.getUfv().setFieldValue(UnitField.UFV_LAST_KNOWN_POSITION, heapPos);

    // Commits the position change so that createAgvMove reads it in a new session.
    endHibernate();
    startHibernateAtYard1111();

    try {
      AgvModelHelper.createAgvMove(loadData.getCarryWi());
    } catch (BizViolation bv) {
      assertEquals("Unexpected error", ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND, bv.getMessageKey());
    }

    endHibernate();
  }

  /**
   * Checks that a laden AGV can be dispatched again after its discharge move was replanned to a forklift block.
   */
  public void testCreateAhtMoveForDschReplannedToForkliftBlock() throws BizViolation {
    // LOGGER is a static log4j logger, so the DEBUG level set here stays in effect for later tests
    // in the same JVM.
    LOGGER.setLevel(Level.DEBUG);

    // Loads the yard model that has the layout this forklift scenario uses.
    changeModelForYard1111("90149");


    startHibernateAtYard1111();
    String forkliftStowageBlockName = "FLST";
    // Creates the block FLST from these names; it is retyped as a FORKLIFT block just after reset.
    ControlTestUtils.initAscBlockAndChe(forkliftStowageBlockName, "FLTZ", null, "FLCHE");
    StackBlock forkliftBlock = YardTestUtils.findStackBlock(forkliftStowageBlockName);
    assertNotNull(forkliftBlock);
    BasicVesselDschOnAgvJobTestData td = BasicVesselDschOnAgvJobTestData.getDefaultData();
    td.reset();
    forkliftBlock.updateAyblkBlockType(YardBlockTypeEnum.FORKLIFT);

    endHibernate();
    startHibernateAtYard1111();

    // Plays out the discharge: the AGV is dispatched to receive, the quay crane fetch starts and
    // the container passes through the platform onto the AGV, which is then loaded.
    WorkAssignment agvReceiveWa = td.dispatchCarryWi();
    WorkAssignment fetchWa = td.initiateQcMove();
    td.completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
    td.completeAgvLoadedAtQc(agvReceiveWa);

    endHibernate();
    startHibernateAtYard1111();

    // A laden dispatch gives a deliver assignment, which is then cancelled. The dispatched WI is
    // rolled back so that its destination can be replanned.
    WorkAssignment agvDeliverWa = getControlDispatcher().attemptLadenItvDispatch(td.getCarryChe());
    assertNotNull(agvDeliverWa);
    getControlDispatcher().cancelDispatch(agvDeliverWa, "Order Canceled", new Date());

    getControlManager().rollBackDispatchedWisIfSafe(td.getCarryChe(), Arrays.asList(td.getCarryWi()));

    endHibernate();
    startHibernateAtYard1111();

    // The new destination is a bin in the forklift block; the check below confirms it resolved to
    // a real bin.
    String forkliftDestination = "FL0202.1";
    LocPosition forkliftPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), forkliftDestination,
        "F", EquipBasicLengthEnum.BASIC40, true);
    assertNotNull(forkliftPosition.getPosBin());

    WorkInstruction carryWi = td.getCarryWi();
    // Replanning the carry WI to the forklift position is the change the second laden dispatch has
    // to cope with.
    carryWi.updateWiPosition(forkliftPosition);
    HibernateApi.getInstance().flush();

    endHibernate();
    startHibernateAtYard1111();

    Che agv = td.getCarryChe();
    // A manual laden dispatch after the replan must create a new assignment for the same AGV.
    // assertNotSame compares object identity with the cancelled one.
    WorkAssignment newWa = getControlDispatcher().manuallyDispatchLadenItv(agv);
    assertNotNull(newWa);
    assertEquals(agv, newWa.getWorkassignmentChe());
    assertNotSame(agvDeliverWa, newWa);

    endHibernate();
  }


  /**
   * Creates four transfer plans for the carry WI: origin and destination transfer zones, first
   * with the WI tentative and then with it definite. Only the destination plan made from a
   * definite WI may be definite. After that call the carry WI itself reads as tentative.
   */
  public void testCreationOfTransferWiForDefiniteContextWi() throws Exception {
    startHibernateAtYard1111();
    try {
      BasicInterBlockJobTestData td = BasicInterBlockJobTestData.getTestData();
      td.reset();
      WorkInstruction carryWi = td.getCarryWi();
      // Keeps the original to-position so it can be restored at the step where the WI is made
      // definite.
      LocPosition carryToPos = carryWi.getWiToPosition();

      // Origin transfer-zone plan, last argument true; the destination plans below pass false.
      WorkInstruction tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getOriginTzPosition(), null, null, true),
          true);

      assertFalse("The transfer Wi to Tz must be 'tentative' even its context Wi was 'definite'", tzWi.getWiIsDefiniteMove());

      tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getDestinationTzPosition(), null, null, true),
          false);

      assertFalse("The transfer Wi to Tz must be 'tentative' even its context Wi was 'definite'", tzWi.getWiIsDefiniteMove());

      // Marks the context WI definite and restores its destination before the last two plans.
      carryWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      carryWi.setFieldValue(MovesField.WI_POSITION, carryToPos);

      tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getOriginTzPosition(), null, null, true),
          true);

      assertFalse("The transfer Wi to Tz must be 'tentative' even its context Wi was 'definite'", tzWi.getWiIsDefiniteMove());

      tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getDestinationTzPosition(), null, null, true),
          false);

      // Creating the definite destination plan leaves the context WI no longer definite, so the
      // definite state moves to the appended transfer WI.
      assertFalse("The transfer Wi to Tz must be 'tentative' even its context Wi was 'definite'", carryWi.getWiIsDefiniteMove());
      assertTrue("The transfer Wi appended should inherit the 'definite' state from its context Wi", tzWi.getWiIsDefiniteMove());

    } finally {
      endHibernate();
    }
  }

  /**
   * Prepares the failed-to-deck and X-ray data in one session. In a second session it expects the
   * zone provider to register exactly one move.
   */
  public void testXRayMovesForFailedToDeckWi() throws BizViolation, InterruptedException {
    startHibernateAtYard1111();
    try {
      BasicInterBlockJobTestData dataProvider = setupXRayFailedToDeckData();
      // Reads the key only to touch the WI before the session ends; the value is not used.
      dataProvider.getCarryWi().getPrimaryKey();
    } finally {
      endHibernate();
    }

    try {
      // The session is started inside the try block, so endHibernate still runs if startup fails.
      startHibernateAtYard1111();
      assertEquals(1, createZonesAndRegisterMoves());
    } finally {
      endHibernate();
    }

  }

  /**
   * Tests that we create ASYNC moves for an Auto-Shuttle job when the destination is the transfer zone of the Crane.
   */
  public void testCreateAhtMoveForDischargeCtrInPlatformWithAdvAshConfiguration() throws BizViolation {

    // Loads the yard model for the auto-shuttle discharge configuration.
    changeModelForYard1111("878481");

    startHibernateAtYard1111();

    TlsVesselDischargeJobTestData dischargeJobTestData = TlsVesselDischargeJobTestData.getTestData();
    dischargeJobTestData.reset();

    endHibernate();
    startHibernateAtYard1111();
    // Builds the move with an asynchronous transfer type request. Both the start and end waypoints
    // must come out asynchronous; the same check is repeated after each change of the unit's
    // position.
    IAhtMove theMove = AgvModelHelper.createAhtMove(dischargeJobTestData.getCarryWi(), false, QueueServerClass.getAsynchronousTransferType(), null, false, true);
    assertTrue("Transfer type should be asynchronous", theMove.getStartWaypoint().getTransferType().isAsynchronous());
    assertTrue("Transfer type should be asynchronous", theMove.getEndWaypoint().getTransferType().isAsynchronous());

    // unit lands in the CLP
    StackBlock platform = ControlUtils.getQcPlatformBlock(dischargeJobTestData.getFetchCheName());
    // The unit is corrected onto the crane's platform block, then the session is restarted so the
    // move is built from the committed position.
    LocPosition platformPos = LocPosition.createYardPosition(getYrd1111(), platform, "", EquipBasicLengthEnum.BASIC20, 1L);
    dischargeJobTestData.getUfv().correctPosition(platformPos, false);
    endHibernate();
    startHibernateAtYard1111();
    theMove = AgvModelHelper.createAhtMove(dischargeJobTestData.getCarryWi(), false, QueueServerClass.getAsynchronousTransferType(), null, false, true);
    assertTrue("Transfer type should be asynchronous", theMove.getStartWaypoint().getTransferType().isAsynchronous());
    assertTrue("Transfer type should be asynchronous", theMove.getEndWaypoint().getTransferType().isAsynchronous());

    // unit lands on the crane's transfer zone block
    StackBlock qcTz = ControlUtils.getQcTransferZoneBlock(dischargeJobTestData.getFetchCheName());
    // Same check with the unit on the crane's transfer-zone block.
    LocPosition qcTzPos = LocPosition.createYardPosition(getYrd1111(), qcTz, "", EquipBasicLengthEnum.BASIC20, 1L);
    dischargeJobTestData.getUfv().correctPosition(qcTzPos, false);
    endHibernate();
    startHibernateAtYard1111();
    theMove = AgvModelHelper.createAhtMove(dischargeJobTestData.getCarryWi(), false, QueueServerClass.getAsynchronousTransferType(), null, false, true);
    assertTrue("Transfer type should be asynchronous", theMove.getStartWaypoint().getTransferType().isAsynchronous());
    assertTrue("Transfer type should be asynchronous", theMove.getEndWaypoint().getTransferType().isAsynchronous());

    // unit lands on the crane's transfer zone lane
    List<Serializable> gkeys = getYardUtils().getQcTransferZoneSectionGkeys(dischargeJobTestData.getFetchCheName());
    assertTrue("Qc has no lanes configured in TZ", !gkeys.isEmpty());
    LocPosition qcTzLanePos = LocPosition.createYardPosition(getYrd1111(), YardSection.hydrate(gkeys.get(0)), "", EquipBasicLengthEnum.BASIC20, 1L);
    dischargeJobTestData.getUfv().correctPosition(qcTzLanePos, false);
    endHibernate();
    startHibernateAtYard1111();
    theMove = AgvModelHelper.createAhtMove(dischargeJobTestData.getCarryWi(), false, QueueServerClass.getAsynchronousTransferType(), null, false, true);
    assertTrue("Transfer type should be asynchronous", theMove.getStartWaypoint().getTransferType().isAsynchronous());
    assertTrue("Transfer type should be asynchronous", theMove.getEndWaypoint().getTransferType().isAsynchronous());

    //Close hibernate session
    endHibernate();
  }

  /**
   * An auto shuttle worker must report an asynchronous transfer type at the quay crane, and a
   * plain AGV worker a synchronous one.
   */
  public void testAhtWorkerTransferTypeAtQc() throws BizViolation {
    // test data: equipment
    startHibernateAtYard1111();
    Che shuttle = ControlTestUtils.initAhtChe("SH24", CheKindEnum.ASH);
    IAhtWorker ashWorker = AgvModelHelper.createAgvWorker(shuttle);
    assertTrue("Auto shuttle transfer type must be Asynchronous", ashWorker.getTransferTypeAtQc().isAsynchronous());


    Che agv = ControlTestUtils.initAgvChe("AGV24");
    IAhtWorker agvWorker = AgvModelHelper.createAgvWorker(agv);
    assertTrue("Auto shuttle transfer type must be Synchronous", agvWorker.getTransferTypeAtQc().isSynchronous());
    endHibernate();  //Close hibernate session

  }

  /**
   * Builds a vessel-load job and an imminent TRANSFER_OUT ASC load move from the WI's origin stack
   * to a waterside transfer point. Before the update the AHT move has two eligible origin zones
   * and a NONE start location. After the update only WATERSIDE remains and the start location is
   * ROWHIGH.
   */
  @SuppressWarnings({"unchecked"})
  public void testUpdateAhtMoveFromAscMove() throws BizViolation {
    changeModelForYard1111("918461");
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
    // test data: equipment
    startHibernateAtYard1111();

    BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    testData.reset();

    // findStackBlock needs the concrete YardBinModel, so the yard's bin model is downcast through
    // HibernateApi.
    YardBinModel binModel = HibernateApi.getInstance().downcast(ContextHelper.getThreadYard().getYrdBinModel(), YardBinModel.class);

    // asc block
    StackBlock asc01 = StackBlock.findStackBlock(binModel, testData.getOriginAscBlockName());
    // and waterside zone block
    StackBlock ws01 = StackBlock.findStackBlock(binModel, testData.getOriginTzName());
    //Create and initialize CL block
    WiMoveKindEnum[] wiMoveKindEnums = new WiMoveKindEnum[]{WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch};
    // Adds a CL transfer-zone block, C110, next to the ASC block, taking yard, load and discharge
    // move kinds.
    StackBlock c110 = ControlTestUtils.initClTz(asc01, "C110", wiMoveKindEnums);

    //Initialize blocks with status
    YardTestUtils.initializeStackStatusForBlock(ws01);
    YardTestUtils.initializeStackStatusForBlock(c110);
    // Sets one stack status across the whole origin transfer-zone block, after the per-block
    // initialisation above.
    YardTestUtils.findOrCreateStackStatusForWholeBlock(StackBlock.findStackBlock(binModel, testData.getOriginTzName()), "      R");

    UnitFacilityVisit ufv = testData.getUfv();
    // Places the unit at 010311.1 as a 40-foot position; this becomes the WI's origin for the ASC
    // move.
    LocPosition locPositionUfv = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010311.1", null, EquipBasicLengthEnum.BASIC40, false);
    ufv.setFieldValue(InventoryField.UFV_LAST_KNOWN_POSITION, locPositionUfv);

    endHibernate();
    //Close hibernate session

    // Start new hibernate session
    startHibernateAtYard1111();

    // Find transfer point close to waterside Transfer Zone
    List<AbstractBin> tps = testData.getOriginWsTzBlock().findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
    // The first ABM_STACK bin of the waterside transfer zone becomes the ASC move's destination;
    // an empty list would throw here.
    AbstractBin aTP = tps.get(0);

    WorkInstruction theWi = testData.getCarryWi();

    // These field changes fully describe the ASC move: yard, WI, block, origin and destination
    // stacks at tier 1, purpose, type and an IMMINENT horizon.
    FieldChanges fieldChanges = new FieldChanges();
    fieldChanges.setFieldChange(ControlField.ASCMOVE_YARD, ContextHelper.getThreadYardKey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_WORK_INSTRUCTION_GKEY, theWi.getPrimaryKey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_TRANSFER_TYPE, ControlHorizTransferTypeEnum.UNSPECIFIED);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_PURPOSE, WaMovePurposeEnum.TRANSFER_OUT);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_BLOCK_GKEY, asc01.getAbnGkey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_MOVE_TYPE, ControlAscMoveTypeEnum.LOAD);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_YARD_STACK_GKEY, theWi.getWiFromPosition().getPosBin().getAbnGkey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_ORIGIN_TIER, 1L);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_YARD_STACK_GKEY, aTP.getAbnGkey());
    fieldChanges.setFieldChange(ControlField.ASCMOVE_DEST_TIER, 1L);
    fieldChanges.setFieldChange(ControlField.ASCMOVE_TIME_HORIZON, ControlAscTimeHorizonEnum.IMMINENT);

    IAscMoveManager iAscMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
    AscMove immMove = iAscMoveManager.createMove(fieldChanges);

    // Reads the carry WI again after the ASC move exists, then builds the AHT move with an
    // undefined transfer type request.
    theWi = testData.getCarryWi();
    IAhtMove immMvr = AgvModelHelper.createAhtMove(theWi, false, QueueServerClass.getUndefinedTransferTypeRequest(), null, false, true);
    Map<ZoneLocationGroupType, IAhtWaypoint> mapOriginWaypoints = immMvr.getEligibleTransferZonesAtOrigin();
    // Before the update both origin transfer-zone groups are eligible and no start transfer
    // location is chosen.
    assertEquals(2, mapOriginWaypoints.size());
    assertEquals(TransferLocationEnum.NONE, immMvr.getStartWaypoint().getTransferLocationEnum());

    // The update takes the concrete AhtMove, hence the cast. It narrows the origin to the zone
    // implied by the ASC move's destination.
    AgvModelHelper.updateAhtMoveOriginWaypointsIfNecessary((AhtMove) immMvr, immMove, WaMovePurposeEnum.TRANSFER_OUT);
    mapOriginWaypoints = immMvr.getEligibleTransferZonesAtOrigin();
    assertEquals(1, mapOriginWaypoints.size());
    assertTrue(mapOriginWaypoints.keySet().contains(ZoneLocationGroupType.WATERSIDE));
    assertEquals(TransferLocationEnum.ROWHIGH, immMvr.getStartWaypoint().getTransferLocationEnum());

    endHibernate();

  }

  /**
   * With one WI that is being carried and has a laden dispatch requested, a worker at
   * ATROWTODROPCNTR must be set to TOROWTODROPCNTR. The strict mock also enforces the order: read
   * first, then set.
   */
  public void testAdjustWorkerJobStepIfNecessary() {
    IAhtWorker mockWorker = EasyMock.createStrictMock(IAhtWorker.class);
    EasyMock.expect(mockWorker.getJobStepType()).andReturn(new AhtJobStepType("ATROWTODROPCNTR")).once();
    // EasyMock matches this argument with equals, so the new step type must be equal to one named
    // TOROWTODROPCNTR.
    mockWorker.setJobStepType(new AhtJobStepType("TOROWTODROPCNTR"));
    EasyMock.expectLastCall();
    WorkInstruction mockWi = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(mockWi.isBeingCarried()).andReturn(true).anyTimes();
    EasyMock.expect(mockWi.isLadenDispatchRequested()).andReturn(true).anyTimes();

    List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
    wiList.add(mockWi);
    EasyMock.replay(mockWorker, mockWi);
    AgvModelHelper.adjustWorkerJobStepStateIfNecessary(mockWorker, wiList);
    // verify fails if getJobStepType was not called exactly once or if the expected setJobStepType
    // never happened.
    EasyMock.verify(mockWorker, mockWi);
  }

  /**
   * Same set-up, but no laden dispatch is requested. The strict worker mock expects only the read,
   * so any call to setJobStepType fails the test.
   */
  public void testAdjustWorkerJobStepIfNecessaryNegativeCase() {
    IAhtWorker mockWorker = EasyMock.createStrictMock(IAhtWorker.class);
    EasyMock.expect(mockWorker.getJobStepType()).andReturn(new AhtJobStepType("ATROWTODROPCNTR")).once();
    WorkInstruction mockWi = EasyMock.createMock(WorkInstruction.class);
    EasyMock.expect(mockWi.isBeingCarried()).andReturn(true).anyTimes();
    EasyMock.expect(mockWi.isLadenDispatchRequested()).andReturn(false).anyTimes();

    List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
    wiList.add(mockWi);
    EasyMock.replay(mockWorker, mockWi);
    AgvModelHelper.adjustWorkerJobStepStateIfNecessary(mockWorker, wiList);
    EasyMock.verify(mockWorker, mockWi);
  }
  /////////////////////////////
  //    Utility Methods
  ///////////////////////////

  public static int createZonesAndRegisterMoves() throws BizViolation {
    AhtProblemSnapshot snapshot = (AhtProblemSnapshot) AgvModelHelper.readAgvModelAdvancedConfiguration();
    assertNotNull("AhtProblemSnapshot is null", snapshot);

    //Add configuration
    AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
    configurationProvider.setUsePushRate(false);
    snapshot.setConfigurationProvider(configurationProvider);

    //Add pool
    ChePool agvChePool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
    assertNotNull(agvChePool);
    Serializable agvChePoolGkey = agvChePool.getPoolGkey();
    // The snapshot needs the pool key before provideAgvZones runs; the pool is found or created
    // first.
    snapshot.setAgvPoolKey(agvChePoolGkey);

    //Create Zone Provider.
    AhtZoneProvider zoneProvider =  new AhtZoneProvider();
    zoneProvider.provideAgvZones(snapshot);
    Collection<IAhtMove> registeredMoves = zoneProvider.getRegisteredMoves();
    assertNotNull(registeredMoves);
    return registeredMoves.size();

  }

  /**
   * Puts the inter-block carry WI into the FDEC block and resets two AGVs to fresh positions. It
   * lays out an X-ray block, creates a unit at the origin stack and plans a yard move to the X-ray
   * bin. It returns the inter-block data set.
   */
  public static BasicInterBlockJobTestData setupXRayFailedToDeckData() throws BizViolation {

    final String xRayUnitId = "KIRU0002567";
    final String xRayUnitOrigin = "010142.1";
    final String xRayUnitDest = "XR0022.1";

    // Purges any earlier copy of the unit, so that createUnitInYard starts fresh on repeated runs.
    ControlTestUtils.purgeUnit(xRayUnitId);

    AbstractYardBlock logicalBlock = YardTestUtils.findOrCreateLogicalBlock(FAIL_TO_DECK_BLOCK_NAME, YardBlockPurposeEnum.FDEC);
    //Create job
    BasicInterBlockJobTestData dataProvider = BasicInterBlockJobTestData.getTestData();
    dataProvider.reset();
    WorkInstruction carryWi = dataProvider.getCarryWi();
    LocPosition fdecLocPos = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
        ContextHelper.getThreadYard().getYrdId(), logicalBlock.getAbnName(), null, EquipBasicLengthEnum.BASIC20);
    carryWi.updateWiPosition(fdecLocPos);
    HibernateApi.getInstance().flush();

    //Initialise AGVs
    Che agvChe1 = ControlTestUtils.initAgvChe("AGV01");
    Che agvChe2 = ControlTestUtils.initAgvChe("AGV02");
    // Clears each AGV's last known position so that earlier tests' positions don't carry over.
    ControlTestUtils.resetCheLastKnownLocPos(agvChe1);
    ControlTestUtils.resetCheLastKnownLocPos(agvChe2);

    //Create X-ray block
    StackBlock xRayBlock = ControlTestUtils.initXrayBlock();
    assertNotNull("StackBlock is null", xRayBlock);

    ControlTestUtils.layoutYardWithXray();

    //Create new Ufv
    UnitYardVisit xRayUYV = ControlTestUtils.createUnitInYard(xRayUnitId, "2200", xRayUnitOrigin);

    //Plan a yard move to the X-ray block
    WorkInstruction xRayWi = ControlTestUtils.planUnitYardMove(xRayUYV, xRayUnitDest);
    assertNotNull("X-Ray WorkInstruction is null", xRayWi);
    // The X-ray WI is put into the same work queue as the carry WI.
    xRayWi.updateWiWorkQueue(carryWi.getWiWorkQueue());
    return dataProvider;
  }

  /**
   * An orphaned work assignment of an AGV at ship to collect container is not excluded.
   * @throws Exception
   */
  public void testOrphanedWaAtShipToCollectCtrNotExclude() throws Exception{
    // Like the first orphaned case, but the WA is ACCEPTED and the AGV is at ATSHIPTOCOLLECTCNTR.
    // processWorkerAssignment must now return false, while the WA stays active and the worker has
    // no moves.
    startHibernateAtYard1111();
    try {
      BasicInterBlockJobTestData td = BasicInterBlockJobTestData.getTestData();
      td.reset();
      WorkInstruction carryWi = td.getCarryWi();
      WorkInstruction tzWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(carryWi,
          ControlTestUtils.findOrCreateTransferQueue(),
          LocPosition.createYardPosition(getYrd1111(), td.getOriginTzPosition(), null, null, true),
          true);
      assertNotNull("WorkInstruction not found", tzWi);
      tzWi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
      WorkAssignment wa = td.dispatchCarryWi();
      // ACCEPTED status together with the ship-to-collect job step is what makes this case differ
      // from the excluded one.
      wa.setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
      carryWi.updateWiItvWorkAssignment(null);
      HibernateApi.getInstance().flush();
      Che agv = wa.getWorkassignmentChe();
      agv.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

      IAhtWorker agvWorker = AgvModelHelper.createAgvWorker(agv);
      IAhtMove agvMove = AgvModelHelper.createAgvMove(carryWi);

      IAhtFinder mockFinder = EasyMock.createMock(IAhtFinder.class);
      EasyMock.expect(mockFinder.findWorker(agv.getPrimaryKey())).andReturn(agvWorker).anyTimes();
      EasyMock.expect(mockFinder.findMove(carryWi.getPrimaryKey())).andReturn(agvMove).anyTimes();
      EasyMock.replay(mockFinder);

      // Returns false here, unlike the true returned for the plain orphaned assignment.
      assertFalse("Worker should have been processed", AgvModelHelper.processWorkerAssignment(wa, mockFinder));
      assertTrue("Work assignment should be active", wa.hasSomeActiveStatus());
      assertTrue("Worker should have no moves", agvWorker.getAssignedMoves().isEmpty());
    } finally {
      endHibernate();
    }
  }


  @Override
  protected void setUp() throws Exception {
    // Runs before every test: after the base set-up it loads the system problem solutions and
    // turns on DEBUG logging for AhtZoneProvider.
    super.setUp();
    ControlTestUtils.loadSystemProvidedProblemSolutions();
    Logger.getLogger(AhtZoneProvider.class).setLevel(Level.DEBUG);
  }



  /**
   * Static and shared, so a level set on it in one test stays for the rest of the run.
   */
  private static final Logger LOGGER = Logger.getLogger(AgvModelHelperSaTestSuite.class);

}
