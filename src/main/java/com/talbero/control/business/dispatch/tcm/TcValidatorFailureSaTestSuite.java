/*
 * Checks that the transfer-claims dispatch validator reports a competing-claim violation when an
 * AGV move would use a transfer point, or a transfer lane, that another move or a racked container
 * already occupies or has claimed. Class setup runs once. It puts a vessel visit into the WORKING
 * phase, creates a QC, two ASC blocks and three AGVs, and keeps the blocks and AGV keys in static
 * fields that every test shares. Before each test, stack statuses, allowed move kinds and AGV
 * positions are reset. Each test then advances one move to a later step and a second move to
 * preDispatchAgv, checks container lengths, and runs the validator for the AGV that should be
 * refused. The whole suite runs once for each equipment-type parameter.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.dispatch.CompositeValidatorContext;
import com.talbero.control.business.dispatch.IDispatchValidator;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The Parameterized runner builds a new instance for each row returned by testParameterData and
 * runs every test method against it, so each scenario runs once per container type.
 */
@RunWith(Parameterized.class)
public class TcValidatorFailureSaTestSuite {

  /**
   * Receives one parameter row. The value is sent to every test move through setEquipmentType, and
   * assertContainerLength uses it to pick the expected basic length.
   */
  public TcValidatorFailureSaTestSuite(String inContainerSizeType) {
    _containerSizeType = inContainerSizeType;
  }

  /**
   * Runs once before any instance exists, so it can only fill static state: _ascBlocksDetails and
   * _cheNameToGkeyMap. The data it builds is reused by both parameter runs and by every test, so
   * tests depend on this order and content.
   */
  @BeforeClass
  public static void testSuiteSetup() {

    // The yard model is switched before the runnable is invoked so that the blocks and transfer
    // zones below are created against the TCM yard model.
    _baseTest.changeModelForYard1111(YARD_MODEL);

    _baseTest.invokeRunnableForYard1111(()-> {

      // Creates the vessel visit that discharge moves use as their source and load moves use as
      // their destination, under the id CV_ID.
      CarrierVisit vesselVisit = ControlLoadDischargeTestUtils.createTestVesselVisit(CV_ID, "DEEPSEA", LINE_OP_1_ID);
      // The phase is advanced in two steps. A CREATED or INBOUND visit first becomes ARRIVED. The
      // next check reads the updated phase and moves it on to WORKING, so one pass takes such a
      // visit all the way to WORKING. A visit that is already WORKING is left as it is.
      if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED
          || vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
        vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
      }
      // This check is deliberately separate from the one above: it also catches a visit that was
      // already ARRIVED when it was found.
      if (vesselVisit.getCvVisitPhase().equals(CarrierVisitPhaseEnum.ARRIVED)) {
        vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
      }

      // Creates the quay crane together with its transfer point, using the QC101 and QC101T ids.
      ControlTestUtils.initQcChe(QC101, QCTP101);

      AscBlockBuilder.AscBlockBuildDetail
          straddleTzAscBlock = AscBlockAndTzSetupTestFactory.createAscBlockWithEndLoadingStraddleTz();

      AscBlockBuilder.AscBlockBuildDetail
          wheeledTzAscBlock = AscBlockAndTzSetupTestFactory.createAscBlockWithEndLoadingWheeledTz();

      // Insertion order matters. Every test reads _ascBlocksDetails.get(0), which is therefore
      // always the block with the end-loading straddle transfer zone. The wheeled-zone block sits
      // at index 1 and is only touched by the purge helpers.
      _ascBlocksDetails.add(straddleTzAscBlock);
      _ascBlocksDetails.add(wheeledTzAscBlock);

      // The AGV keys are stored in the static map so that later transactions can reload each AGV
      // by its primary key instead of holding an entity across sessions.
      createAgvs();
    });
  }

  /**
   * Runs before every test on a fresh instance. The model is set again before _baseTest.setUp. The
   * purge steps and the AGV reset then clear rack statuses, move-kind settings and AGV positions
   * that an earlier test may have left behind, since those would otherwise produce or hide a claim
   * conflict.
   */
  @Before
  public void setUp() throws Exception {
    _baseTest.changeModelForYard1111(YARD_MODEL);
    _baseTest.setUp();
    purgeStackStatus();
    purgeMoveKindAllowed();
    resteAgvs();

  }

  @After
  public void tearDown() throws Exception {
    // Delegates to the shared base test so that whatever its setUp opened is closed after each
    // test.
    _baseTest.tearDown();
  }

  /**
   * Returns two rows, so every test runs twice. The first row is the 20 ft constant. Any other
   * value, such as the second row, makes assertContainerLength expect BASIC40.
   */
  @Parameterized.Parameters
  public static Collection<Object[]> testParameterData() {
    return Arrays.asList(new Object[][] {
        { UNIT_EQUIP_TYPE_20FT},
        { "4200"}});
  }


  /**
   * Initialises each AGV and records its gkey under its name. This is called inside the
   * class-setup runnable, so the creation happens within that yard context.
   */
  private static void createAgvs() {
    _cheNameToGkeyMap.put(AGV01, (ControlTestUtils.initAgvChe(AGV01).getCheGkey()));
    _cheNameToGkeyMap.put(AGV02, (ControlTestUtils.initAgvChe(AGV02).getCheGkey()));
    _cheNameToGkeyMap.put(AGV03, (ControlTestUtils.initAgvChe(AGV03).getCheGkey()));
  }


  /**
   * Sets each AGV's last known position to the unknown position. Without this, where an AGV stood
   * at the end of one test would count as a presence on a transfer point or lane in the next test
   * and could cause a false conflict.
   */
  private void resteAgvs() {
    _baseTest.invokeRunnableForYard1111(() -> {
          Che.hydrate(_cheNameToGkeyMap.get(AGV01)).setCheLastKnownLocPos(LocPosition.getUnknownPosition());
          Che.hydrate(_cheNameToGkeyMap.get(AGV02)).setCheLastKnownLocPos(LocPosition.getUnknownPosition());
          Che.hydrate(_cheNameToGkeyMap.get(AGV03)).setCheLastKnownLocPos(LocPosition.getUnknownPosition());
        }
    );
  }

  /**
   * No movekinds are supported for this test
   */
  private void purgeMoveKindAllowed(){
    // Applies the helper to both ASC blocks recorded in class setup, inside a yard transaction.
    _baseTest.invokeRunnableForYard1111(()-> {
      AscBlockAndTzSetupHelper.purgeMoveKindAllowed(_ascBlocksDetails);
    });
  }

  /**
   * Clears the stack status of the yard stacks in the ASC blocks
   */
  private void purgeStackStatus() {
    // Works on both blocks. Tests that rack a stack also reset it themselves, but this call still
    // clears a rack status left behind when such a test stops at a failed assertion.
    _baseTest.invokeRunnableForYard1111(() -> {
      AscBlockAndTzSetupHelper.purgeStackStatus(_ascBlocksDetails);
    });
  }

  /**
   * Discharge versus discharge on one transfer point. Both moves take the position of the lane's
   * first stack, even though their yard destinations differ (50011.1 versus 50013.1). This shows
   * the conflict comes from the shared transfer-zone position, not from the destination. AGV01 is
   * dispatched, and AGV02 must then be refused.
   */
  @Test
  public void testClaimConflictWhenDschPlanToExistingTPExists() throws Exception {
    // Index 0 is the straddle transfer-zone block, because class setup added it first.
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    // Returns the stacks owned by the first section of this transfer zone. Those stacks make up
    // one transfer lane, so any two of them share a lane.
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    // A tier-1 position in the lane's first stack is used as the transfer point where the AGV
    // meets the ASC.
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

    AbstractTcmTestData dschMove1data = new TcmVesselDschTestData("testClaimConflictWhenDschPlanToExistingTPExists")
        .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
        .setContainerName("TEST0000001")
        .setSource(CV_ID)
        .setDestination("50011.1")
        .setEquipmentType(_containerSizeType)
        .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data = new TcmVesselDschTestData("testClaimConflictWhenDschPlanToExistingTPExists")
        .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
        .setContainerName("TEST0000002")
        .setSource(CV_ID)
        .setDestination("50013.1")
        .setEquipmentType(_containerSizeType)
        .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    dschMove1data.advanceTo("dispatchAgv");
    // The second move is stopped at preDispatchAgv so that it has a work instruction but no
    // dispatch, and no claim of its own. That is the moment the validator check below stands in
    // for.
    dschMove2data.advanceTo("preDispatchAgv");

    // Confirms that each unit was created with the length matching the current parameter, so the
    // conflict is exercised for both 20 ft and other-size units.
    assertContainerLength(dschMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    // Validates AGV02's work instruction. Because AGV01 already holds a dispatch to the same
    // transfer point, the expected result is the competing-claim violation.
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * Same transfer point as the previous test, but AGV01 is advanced further, to
   * processAhtTravelAtAscToUnload, so the conflict comes from an AGV travelling at the ASC rather
   * than from a dispatch plan alone.
   */
  @Test
  public void testClaimConflictWhenAnotherAgvIsPresentOnTp() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

    AbstractTcmTestData dschMove1data =
        new TcmVesselDschTestData("testClaimConflictWhenAnotherAgvIsPresentOnTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource(CV_ID)
            .setDestination("50011.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenAnotherAgvIsPresentOnTp")
        .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
           .setContainerName("TEST0000002")
           .setSource(CV_ID)
           .setEquipmentType(_containerSizeType)
           .setDestination("50012.1")
           .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    dschMove1data.advanceTo("processAhtTravelAtAscToUnload");
    // AGV02 is left at preDispatchAgv so that its move can be validated while AGV01 occupies the
    // point.
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(dschMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * The two discharge moves use different stacks, index 0 and index 2, of the same lane. A
   * violation here shows that the validator refuses on a shared lane even when the transfer points
   * differ.
   */
  @Test
  public void testClaimConflictWhenPlanToSameTransferLaneExists() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    // Index 2 needs the lane's section to own at least three stacks; with fewer, this access
    // throws ArrayIndexOutOfBoundsException.
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);

    AbstractTcmTestData dschMove1data =
        new TcmVesselDschTestData("testClaimConflictWhenPlanToSameTransferLaneExists")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource(CV_ID)
            .setDestination("50011.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenPlanToSameTransferLaneExists")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    dschMove1data.advanceTo("dispatchAgv");
    // Only AGV02's move stays at preDispatchAgv; AGV01 is already dispatched into the lane.
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(dschMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }


  /**
   * Lane-level version of the presence scenario: AGV01 is advanced to
   * processAhtTravelAtAscToUnload at stack 0, and AGV02 wants stack 2 of the same lane.
   */
  @Test
  public void testClaimConflictWhenAnotherAgvInTheSameTransferLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);

    AbstractTcmTestData dschMove1data =
        new TcmVesselDschTestData("testClaimConflictWhenAnotherAgvInTheSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource(CV_ID)
            .setDestination("50011.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenAnotherAgvInTheSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    dschMove1data.advanceTo("processAhtTravelAtAscToUnload");
    // AGV02 stops before dispatch so that the validator decides whether it may enter the lane.
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(dschMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * Load followed by discharge on one transfer point. AGV01's load move, from yard position
   * 50011.1 to the vessel, is dispatched to receive at stack 0. AGV02's discharge to the same
   * point must be refused, which shows that claims conflict across move kinds.
   */
  @Test
  public void testClaimConflictWhenLoadPlanToExistingTPExists() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);


    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testClaimConflictWhenLoadPlanToExistingTPExists")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenLoadPlanToExistingTPExists")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    loadMove1data.advanceTo("dispatchAgvToRecieve");
    // The load step name is dispatchAgvToRecieve, while discharge moves use dispatchAgv; advanceTo
    // is given the step name exactly as spelled.
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * The load AGV is advanced to processAhtTravelAtAscToLoad, so it is at the transfer point when
   * the discharge move for the same point is validated.
   */
  @Test
  public void testClaimConflictWhenAnotherLoadAgvIsPresentOnTp() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testClaimConflictWhenAnotherLoadAgvIsPresentOnTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenAnotherLoadAgvIsPresentOnTp")
           .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
           .setContainerName("TEST0000002")
           .setSource(CV_ID)
           .setDestination("50012.1")
           .setEquipmentType(_containerSizeType)
           .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    loadMove1data.advanceTo("processAhtTravelAtAscToLoad");
    // AGV02's discharge stays undispatched so that it can be checked against the load AGV already
    // present.
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * Lane-level conflict between a dispatched load at stack 0 and a discharge planned to stack 2 of
   * the same lane.
   */
  @Test
  public void testClaimConflictWhenLoadPlanToSameTransferLaneExists() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testClaimConflictWhenLoadPlanToSameTransferLaneExists")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenLoadPlanToSameTransferLaneExists")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    loadMove1data.advanceTo("dispatchAgvToRecieve");
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * Unlike the other lane tests, this one puts the second move in the neighbouring stack, index 1,
   * while the load AGV is present at stack 0.
   */
  @Test
  public void testClaimConflictWhenAnotherLoadAgvInTheSameTransferLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    // Index 1 is the stack next to stack 0 in the lane, so this covers the closest pair of
    // transfer points.
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[1]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testClaimConflictWhenAnotherLoadAgvInTheSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenAnotherLoadAgvInTheSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    loadMove1data.advanceTo("processAhtTravelAtAscToLoad");
    dschMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
  }

  /**
   * No first move is created. Instead, stack 0 is flagged as a rack and a 20 ft unit is placed
   * there. A discharge to that same point must then be refused because the rack already holds a
   * container.
   */
  @Test
  public void testClaimConflictWhenAContainerIsAlreadyPresentOnTheClaimRack() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

    // The rack flag must be set before the unit is placed and before the move is built, so that
    // the stack is a claim rack when the validator runs.
    updateStackStatus(true, yardStackGkeysInSameLane[0]);
    // This unit is always 20 ft, whatever the parameter. Only TEST0000002 follows the parameter,
    // so only the second move's length is checked below.
    planContainerOn(yardStackGkeysInSameLane[0], "TEST0000001", UNIT_EQUIP_TYPE_20FT);

    // Uses AGV02 even though no AGV01 move exists; the competing claim comes from the container on
    // the rack.
    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testClaimConflictWhenAContainerIsAlreadyPresentOnTheClaimRack")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    dschMove2data.advanceTo("preDispatchAgv");

    // Checked before the length assertion here; the two checks are independent.
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());

    // Clears the rack flag at the end of the test. If an assertion above fails, this line is
    // skipped and setUp's purgeStackStatus clears the flag before the next test.
    updateStackStatus(false, yardStackGkeysInSameLane[0]);
  }

  /**
   * A container sits on the rack at stack 0 while the discharge targets stack 2 of the same lane.
   * A violation shows that an occupied rack blocks the whole lane and not only its own position.
   */
  @Test
  public void testConflictForDiWhenAContainerIsAlreadyPresentOnRackInTheSameLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    // Update the status of yardStackGkeysInSameLane[0] for dsch test
    updateStackStatus(true, yardStackGkeysInSameLane[0]);

    // Despite its name, this position belongs to stack 2, not stack 0; it is the only transfer
    // point a move is planned to here.
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);
    planContainerOn(yardStackGkeysInSameLane[0], "TEST0000001", UNIT_EQUIP_TYPE_20FT);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testConflictForDiWhenAContainerIsAlreadyPresentOnRackInTheSameLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test

    dschMove2data.advanceTo("preDispatchAgv");
    // Validates AGV02 with the rack at stack 0 already loaded.
    assertTransferClaimsViolationThrown(AGV02, dschMove2data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());

    // Reset the status of yardStackGkeysInSameLane[0] after dsch test
    updateStackStatus(false, yardStackGkeysInSameLane[0]);
  }

  /**
   * Load versus load on one transfer point: AGV01's load is dispatched to receive at stack 0, and
   * AGV02's load from 50012.1 to the same point must be refused.
   */
  @Test
  public void testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData loadMove2data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteForSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource("50012.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    loadMove1data.advanceTo("dispatchAgvToRecieve");
    // AGV02 stays at preDispatchAgv so that only AGV01 holds a claim when the validator runs.
    loadMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(loadMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, loadMove2data.getItvWiGkey());
  }

  /**
   * Same two load moves as above, but AGV01 is advanced to processAhtTravelAtAscToLoad, so the
   * claim comes from an AGV at the point.
   */
  @Test
  public void testConflictForLoadWhenAnotherLoadAgvIsPresentAtSameTp() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvIsPresentAtSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData loadMove2data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvIsPresentAtSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource("50012.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    loadMove1data.advanceTo("processAhtTravelAtAscToLoad");
    // The second load is checked while the first AGV is at the transfer point.
    loadMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(loadMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, loadMove2data.getItvWiGkey());
  }

  /**
   * Two loads in the same lane but at different stacks, 0 and 2, with AGV01 dispatched to receive.
   */
  @Test
  public void testConflictForLoadWhenAnotherLoadAgvisEnrouteToSameTransferLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteToSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData loadMove2data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisEnrouteToSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource("50012.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    loadMove1data.advanceTo("dispatchAgvToRecieve");
    // AGV02 stays at preDispatchAgv so that the check runs against AGV01's dispatch into the lane.
    loadMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(loadMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, loadMove2data.getItvWiGkey());
  }

  /**
   * Lane-level presence between loads: AGV01 is at stack 0 at the ASC, and AGV02 plans for stack
   * 2.
   */
  @Test
  public void testConflictForLoadWhenAnotherLoadAgvisPresentInSameTransferLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);
    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);

    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisPresentInSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData loadMove2data =
        new TcmVesselLoadTestData("testConflictForLoadWhenAnotherLoadAgvisPresentInSameTransferLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource("50012.1")
            .setEquipmentType(_containerSizeType)
            .setDestination(CV_ID)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    loadMove1data.advanceTo("processAhtTravelAtAscToLoad");
    // The second load stays undispatched, so the validator runs against AGV01's presence in the
    // lane.
    loadMove2data.advanceTo("preDispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(loadMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV02, loadMove2data.getItvWiGkey());
  }

  /**
   * The roles are reversed. The load move stays at preDispatchAgv while the discharge AGV is
   * dispatched to the same point, so the validator runs for AGV01 and its load work instruction.
   */
  @Test
  public void testConflictForLoadMoveWhenDischargeAgvIsEnrouteToSameTp() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);


    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadMoveWhenDischargeAgvIsEnrouteToSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testConflictForLoadMoveWhenDischargeAgvIsEnrouteToSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    loadMove1data.advanceTo("preDispatchAgv");
    // This happens after the load move was created but is advanced further, so the discharge holds
    // the claim when AGV01 is validated.
    dschMove2data.advanceTo("dispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    // The checked AGV is AGV01 here, because its load is the move that has not been dispatched.
    assertTransferClaimsViolationThrown(AGV01, loadMove1data.getItvWiGkey());
  }

  /**
   * AGV02's discharge is advanced to processAhtTravelAtAscToUnload at stack 0, and AGV01's pending
   * load for the same point must be refused.
   */
  @Test
  public void testConflictForLoadMoveWhenDischargeAgvIsPresentAtSameTp() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);


    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadMoveWhenDischargeAgvIsPresentAtSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testConflictForLoadMoveWhenDischargeAgvIsPresentAtSameTp")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    // Now perform the test
    loadMove1data.advanceTo("preDispatchAgv");
    // Advancing the discharge past dispatch puts AGV02 at the ASC, which is the presence the load
    // validation must see.
    dschMove2data.advanceTo("processAhtTravelAtAscToUnload");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV01, loadMove1data.getItvWiGkey());
  }

  /**
   * The pending load uses stack 0 and the dispatched discharge uses stack 2 of the same lane, so
   * the refusal must come from the lane claim.
   */
  @Test
  public void testConflictForLoadMoveWhenDischargeAgvIsEnrouteToSameLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);


    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadMoveWhenDischargeAgvIsEnrouteToSameLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testConflictForLoadMoveWhenDischargeAgvIsEnrouteToSameLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    loadMove1data.advanceTo("preDispatchAgv");
    // The discharge is dispatched to stack 2 before AGV01 is validated for stack 0.
    dschMove2data.advanceTo("dispatchAgv");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV01, loadMove1data.getItvWiGkey());
  }

  /**
   * The discharge AGV is at stack 2, and the pending load targets stack 0 of the same lane.
   */
  @Test
  public void testConflictForLoadMoveWhenDischargeAgvIsPresentToSameLane() throws Exception {
    long tzGkey = _ascBlocksDetails.get(0).getWsTzBlockGkey();
    Serializable[] yardStackGkeysInSameLane = getAllYardStackInSameLaneOfStraddleTz(tzGkey);

    LocPosition tzLocPositionForMove1 = getLocPositionInYardStack(yardStackGkeysInSameLane[0]);
    LocPosition tzLocPositionForMove2 = getLocPositionInYardStack(yardStackGkeysInSameLane[2]);


    AbstractTcmTestData loadMove1data =
        new TcmVesselLoadTestData("testConflictForLoadMoveWhenDischargeAgvIsPresentToSameLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV01))
            .setContainerName("TEST0000001")
            .setSource("50011.1")
            .setDestination(CV_ID)
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove1);

    AbstractTcmTestData dschMove2data =
        new TcmVesselDschTestData("testConflictForLoadMoveWhenDischargeAgvIsPresentToSameLane")
            .setAgvGkey(_cheNameToGkeyMap.get(AGV02))
            .setContainerName("TEST0000002")
            .setSource(CV_ID)
            .setDestination("50012.1")
            .setEquipmentType(_containerSizeType)
            .setTzLocPosition(tzLocPositionForMove2);

    // Now perform the test
    loadMove1data.advanceTo("preDispatchAgv");
    // Takes AGV02 as far as travelling at the ASC to unload, so the lane is occupied by a present
    // AGV.
    dschMove2data.advanceTo("processAhtTravelAtAscToUnload");

    assertContainerLength(loadMove1data.getItvWiGkey());
    assertContainerLength(dschMove2data.getItvWiGkey());
    assertTransferClaimsViolationThrown(AGV01, loadMove1data.getItvWiGkey());
  }

  /* ----------------------------------------
   *   UTILITY METHODS
   * ----------------------------------------*/

  void planContainerOn(Serializable inYardStackGkey, final String inCntrNbr, final String inEqType) {

    // Removes any unit with this number first, so that a unit left by an earlier test or by the
    // other parameter run cannot clash. It then finds or creates the container and records an
    // in-yard visit at tier 1 of the stack, using the stack's name plus ".1".
    _baseTest.invokeRunnableForYard1111(()-> {
          YardStack ys = YardStack.hydrate(inYardStackGkey);
          ControlTestUtils.purgeUnit(inCntrNbr);
          Container cntr = _baseTest.findOrCreateTestContainer(inCntrNbr, inEqType);
          InventoryTestUtils.createInYardUfv(cntr, ys.getAbnName() + ".1");
        }
    );
  }

  /**
   * Finds or creates the stack's status record and sets its rack flag. Passing true marks the
   * stack as a claim rack; passing false resets it.
   */
  void updateStackStatus(boolean inIsRack, Serializable inYardStackGkey) {

    _baseTest.invokeRunnableForYard1111(()-> {
      YardStack ys = YardStack.hydrate(inYardStackGkey);
      StackStatus status = YardTestUtils.findOrCreateStackStatus(ys);
      StackStatusUtils.updateRackStatus(status, inIsRack);
    });

  }

  /**
   * Reloads the work instruction by gkey and reads its unit's primary basic length. The expected
   * length comes from the parameter: "2200" expects BASIC20, and any other value, for example
   * "4200", expects BASIC40.
   */
  void assertContainerLength(final long inWiGkey) {

    _baseTest.invokeRunnableForYard1111(()-> {
          WorkInstruction inWi = WorkInstruction.hydrate(inWiGkey);

          UnitFacilityVisit ufv = inWi.getWiUfv();
          EquipBasicLengthEnum actualLength = (EquipBasicLengthEnum)ufv.getFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH);
          EquipBasicLengthEnum expectedLength = _containerSizeType.equals(UNIT_EQUIP_TYPE_20FT) ?
              EquipBasicLengthEnum.BASIC20 : EquipBasicLengthEnum.BASIC40;
          Assert.assertEquals("Incorrect container length", expectedLength, actualLength);
        }
    );

  }

  /**
   * Runs the validator with no work assignment and requires the competing-claim message key. If
   * the validator returns no violation, violation.getMessageKey() throws NullPointerException, so
   * the test ends with an error rather than an assertion failure.
   */
  void assertTransferClaimsViolationThrown(final String inCheName, final long inWiGkey) {

    _baseTest.invokeRunnableForYard1111(()-> {
          // Run the transfer claims validator for another che in the same lane
          BizViolation violation = runTransferClaimValidator(_cheNameToGkeyMap.get(inCheName), null, inWiGkey);
          Assert.assertEquals(
              ControlPropertyKeys.DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE, violation.getMessageKey());
          LOGGER.info("Dispatch violation found:" + violation.getMessage());
        }
    );

  }

  /**
   * Loads the CHE, the optional work assignment and the work instruction through Hibernate, then
   * asks a new validator to validate the dispatch. The work instruction and any requested work
   * assignment are asserted to exist; the CHE is not checked, so an unknown gkey reaches the
   * validator as null. Callers must already be inside a yard transaction, as
   * assertTransferClaimsViolationThrown is.
   */
  BizViolation runTransferClaimValidator(Long inCheGkey, Long inWaGkey, Long inWiGkey) {
    Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
    WorkAssignment workAssignment = null;
    if (inWaGkey != null) {
      workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
      junit.framework.Assert.assertNotNull(workAssignment);
    }
    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    junit.framework.Assert.assertNotNull(workInstruction);
    // The context is created lazily and then reused by later calls on this instance. JUnit builds
    // a new instance for each test, so the context does not carry over between tests.
    if (_compositeValidatorContext == null) {
      _compositeValidatorContext = new CompositeValidatorContext();
    }
    return getTransferClaimsValidator().validateDispatch(_compositeValidatorContext, che,
        workInstruction, workAssignment);
  }


  /**
   * Returns a new validator on every call, so no validator state is shared between checks.
   */
  IDispatchValidator getTransferClaimsValidator() {
    return new TransferClaimsManagerPea();
  }

  /**
   * Resolves tier 1 of the given stack as a yard position in the current facility and yard, always
   * with BASIC20 length regardless of the parameter. The resulting position is what tests pass as
   * each move's transfer-zone location.
   */
  LocPosition getLocPositionInYardStack(final Serializable inYardStackGkey) {

    return _baseTest.invokeCallableOnYard1111(()-> {
          YardStack ys = YardStack.hydrate(inYardStackGkey);

          return LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD,
              ContextHelper.getThreadYard().getYrdId(), ys.getAbnName() + ".1", null, EquipBasicLengthEnum.BASIC20);
        }
    );

  }

  /**
   * Looks up the transfer zone's sections and returns the stacks owned by the first one. It throws
   * if the zone has no section. Tests index up to 2, so the section must own at least three
   * stacks.
   */
  Serializable [] getAllYardStackInSameLaneOfStraddleTz(long inTzGkey ){

    return _baseTest.invokeCallableOnYard1111(()->{
          Serializable[] yardSectionGkeys = YardSection.findAllSectionGkeys(inTzGkey);
          return  YardStack.findAllYardStacksOwnedBySection(yardSectionGkeys[0]);
        }
    );

  }



  static final Logger LOGGER = Logger.getLogger(TcValidatorFailureSaTestSuite.class);

  final static String QC101 = "QC101";
  final static String QCTP101 = "QC101T";
  final static String CV_ID = "ITVV01";
  final static String UNIT_EQUIP_TYPE_20FT = "2200";
  /**
   * Filled once in class setup. Index 0 is the straddle transfer-zone block and index 1 is the
   * wheeled one; it is static so that every instance and both parameter runs share the same
   * blocks.
   */
  static List<AscBlockBuilder.AscBlockBuildDetail> _ascBlocksDetails = new ArrayList<>();


  boolean _initialized = false;

  final static String YARD_MODEL = "TCM_YARD";

  /**
   * Maps AGV names to CHE gkeys. Filled in class setup, and read by the AGV reset, by each test's
   * moves and by the validator check.
   */
  static Map<String, Long> _cheNameToGkeyMap = new HashMap<>();
  final static String AGV01 = "AGV01";
  final static String AGV02 = "AGV02";
  final static String AGV03 = "AGV03";

  /**
   * Stays null until runTransferClaimValidator first needs it.
   */
  CompositeValidatorContext _compositeValidatorContext;

  AgvTasks _agvTasks = new AgvTasks();


  final static String LINE_OP_1_ID = "POPEYE";

  /**
   * Static so that class setup and every instance use the same base helper, which provides the
   * yard transactions and the setUp/tearDown lifecycle.
   */
  static BaseTcValidatorTest _baseTest = new BaseTcValidatorTest("TransferClaimsValidatorTest");

  /**
   * The equipment type from the current parameter row, given to every test move and used to derive
   * the expected container length.
   */
  String _containerSizeType;
}
