package com.talbero.control.business.bento;

import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Tests WorkInstruction.isWIPotentialForTwinLift on vessel-discharge WIs in ASC, straddle, grid
 * and RTG blocks. Each test builds two or three WIs, links them with updateWiActualVesselTwinWi,
 * sets actual sequences and then asserts per WI. The twin link is set on one WI at a time, so each
 * result depends on which directions have been linked by that point.
 */
public class VesselDischargeIsPotentialTwinLiftSaTestSuite extends BaseControlTestCase {

  private static final String WSTP_U_01 = "01U001.1";
  private static final String WSTP_U_02 = "01U003.1";
  private static final String WSTP_U_03 = "01U005.1";
  private static final String WSTP_U_04 = "01U007.1";
  private static final String CNTR1_DEST_POS1 = "010051.1";
  private static final String CNTR2_DEST_POS1 = "010071.1";
  private static final String CNTR1_ORG_POS1 = "0001001.1";
  private static final String CNTR2_ORG_POS1 = "0001003.1";
  private static final String CNTR3_ORG_POS1 = "0001005.1";


  private static final String CNTR1_ORG_POS2 = "0001005.1";
  private static final String CNTR2_ORG_POS2 = "0001007.1";
  private static final String CNTR1_DEST_POS2 = "S001001.1";
  private static final String CNTR2_DEST_POS2 = "S001003.1";


  private static final String CNTR1_DEST_POS6 = "S001001.1";
  private static final String CNTR2_DEST_POS6 = "S001009.1";

  private static final String CNTR1_ORG_POS3 = "RT003.1";
  private static final String CNTR2_ORG_POS3 = "RT005.1";
  private static final String CNTR1_DEST_POS3 = "RT001A.1";
  private static final String CNTR2_DEST_POS3 = "RT001B.1";

  private static final String CNTR1_ORG_POS7 = "RT017.1";
  private static final String CNTR2_ORG_POS7 = "RT025.1";
  private static final String CNTR1_DEST_POS7 = "RT001A.1";
  private static final String CNTR2_DEST_POS7 = "RT002C.1";


  private static final String CNTR1_ORG_POS4 = "RT003.1";
  private static final String CNTR2_ORG_POS4 = "RT005.1";
  private static final String CNTR1_DEST_POS4 = "RT001A.1";
  private static final String CNTR2_DEST_POS4 = "RT001B.1";

  private static final String CNTR1_DEST_POS5 = "S001001.1";
  private static final String CNTR2_DEST_POS5 = "S001003.1";
  private static final String CNTR3_DEST_POS5 = "S001005.1";
  private static final String YARD_POS_ROW_1 = "010011.1";
  private static final String YARD_POS_ROW_3 = "010031.1";
  private static final String YARD_POS_ROW_9 = "010091.1";
  private static final String YARD_POS_ROW_11 = "010111.1";


  private static final String YARD_MODEL_CODE = "221436";

  /**
   * These move kinds are used when the waterside TZs are built and again when their stacks are
   * reset before every ASC or straddle test.
   */
  private static final WiMoveKindEnum[] WS_MOVE_KIND = new WiMoveKindEnum[]{
          WiMoveKindEnum.VeslDisch,
          WiMoveKindEnum.YardMove
  };

  private static final WiMoveKindEnum[] LS_MOVE_KIND = new WiMoveKindEnum[]{
          WiMoveKindEnum.Delivery,
          WiMoveKindEnum.YardMove
  };


  private static final String ASC_BLOCK_NAME = "01ASC";

  private static final String ASC_CHE_NAME = "ASC01";

  // ASC block tzblock
  private static final String WS_TZ_NAME = "01WS";
  private static final String LS_TZ_NAME = "01LS";

  /**
   * These flags are static, so they are shared by every test instance in the JVM. Block creation
   * runs once, while moves are purged and move kinds are reset on each setup.
   */
  private static boolean _testAscEnvInitialized = false;
  private static boolean _testStradEnvInitialized = false;
  private static boolean _testRTGEnvInitialized = false;


  // Straddle block and its tzblocks
  private static final String STRAD_BLOCK_NAME = "STRD01";
  private static final String STRAD_WS_TZ_NAME = "03WS";
  private static final String STRAD_LS_TZ_NAME = "03LS";
  private static final String EXCHG_BLOCK_NAME = "STXCG1";
  private static final String EXCHLN_BLOCK_NAME = "STXCLN";

  // RTG block
  private static final String RTG_WS_TZ_NAME = "05WS";
  private static final String RTG_LS_TZ_NAME = "05LS";
  private static final String RTG_BLOCK_NAME = "RTG01";
  private static final String RTG_EXCHG_BLOCK_NAME = "RTXCG1";
  private static final String RTG_EXCHGLN_BLOCK_NAME = "RTXCLN";
  private static final String CHE_NAME = "RTG1";


  //Container Ids
  private static final String CTR1 = "TEST0000011";
  private static final String CTR2 = "TEST0000012";
  private static final String CTR3 = "TEST0000013";


  /**
   * Constructor
   *
   * @param inTestName the test name
   */
  public VesselDischargeIsPotentialTwinLiftSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }


  @Override
  public void setUp() throws Exception {
    super.setUp();
  }

  @Override
  public void tearDown() throws Exception {
    super.tearDown();
    // This purges the moves and history the test created, so the next test can reuse the same unit
    // ids and positions. The block setup flags stay set.
    sessionForYard1111().invokeRunnable(this::purgeMovesAndHistory)
                        .throwIfError();
  }

  /**
   * Covers Scenario At each TC Change the sequence of twin wi1 and wi2
   * This method verify the features isWIPotentialForTwinLift means wi is
   * A potential case for Twin Lift for Asc Block
   */
  public void testIsPotentialTwinLiftForAsc() {
    //Initial Setup for Asc Block
    setupAscEnviroment();
    sessionForYard1111().invokeRunnable(() -> {


      //Requirement: Test Case for Asc Twin Lift
      // Case 1a(Asc Non-Twin Lift):First Attempt without Twin Lift WiList
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.ASC, true);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      assertNotNull(wi1);
      // No twin link has been set yet, so both WIs are expected to be false even though their
      // destinations are the twinnable pair.
      assertFalse("Case 1a(Asc Non-Twin Lift): Work Instruction" + wi1.describeWi() + "is not a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Case 1b(Asc Non-Twin Lift):
      assertNotNull(wi2);
      assertFalse("Case 1b(Asc Non-Twin Lift): Work Instruction" + wi2.describeWi() + "is not a Potential Twin Lift", wi2.isWIPotentialForTwinLift());

      // Requirement: Test Case for Asc Twin Lift with Different sequence number
      // Case 2a(Asc Twin Lift):Second Attempt wi1 and wi2 sequence (1, 2)
      wi1.updateWiActualVesselTwinWi(wi2);//indicate twin list
      wi1.updateWiActualSequence(1L);
      wi2.updateWiActualSequence(2L);
      assertTrue("Case 2a(Asc Twin Lift): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());


      // Case 2b(Asc Twin Lift):Second Attempt wi1 and wi2 sequence (1, 2)
      assertFalse("Case 2b(Asc Twin Lift): Work Instruction:" + wi2.describeWi() + "is not a Potential Twin Lift", wi2.isWIPotentialForTwinLift());


      // Requirement: Test Case for Asc Twin Lift with Different sequence number other than 1 and 2
      // Case 3a(Asc Twin Lift Different Sequence):Third Attempt wi1 and wi2 sequence (4, 2)
      wi1.updateWiActualVesselTwinWi(wi2);//indicate twin list
      // With sequence 4 against 2, wi1 now comes after wi2, yet the expected results match case 2.
      // The outcome does not depend on sequence order or on the numbers being adjacent.
      wi1.updateWiActualSequence(4L);
      wi2.updateWiActualSequence(2L);
      assertTrue("Case 3a(Asc Twin Lift Different Sequence): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Case 3b(Asc Twin Lift Different Sequence):
      assertFalse("Case 3b(Asc Twin Lift Different Sequence): Work Instruction:" + wi2.describeWi() + "is not a Potential Twin Lift", wi2.isWIPotentialForTwinLift());


      //Requirement: Test Case for Asc Twin Lift with both wis twinned to each other
      // Case 4a(Asc Twin Lift):Fourth Attempt wi1 and wi2 sequence (2, 1)
      wi1.updateWiActualVesselTwinWi(wi2);//indicate twin list
      // Now that the link is mirrored, both WIs are expected to be true, here with wi2 sequenced
      // first.
      wi2.updateWiActualVesselTwinWi(wi1);//indicate twin list
      wi2.updateWiActualSequence(1L);
      wi1.updateWiActualSequence(2L);
      assertTrue("Case 4a(Asc Twin Lift): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Case 4b(Asc Twin Lift):
      assertTrue("Case 4b(Asc Twin Lift): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());


    }).throwIfError();
  }

  /**
   * This method verify the features isWIPotentialForTwinLift means wi is
   * A potential case for Twin Lift for Strad Block
   */
  public void testIsPotentialTwinLiftForStradWithActualTwinSet() {
    setupStradEnviroment();
    sessionForYard1111().invokeRunnable(() -> {

      // Case 5: With Twin wi flag unset
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.STRADDLE, true);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      assertNotNull(wi1);
      assertNotNull(wi2);
      // Sequences 3 and 2 with no twin link give false for wi1.
      wi1.updateWiActualSequence(3L);
      wi2.updateWiActualSequence(2L);
      assertFalse("Case 5(Strad Twin Lift): without Actual Work Instruction:" + wi1.describeWi() + "is not a Potential Twin Lift", wi1.isWIPotentialForTwinLift());


      // Case 6a(Strad Twin Lift): With Actual Twin wi flag set

      //1st setup for Actual Twin wi
      wi1.updateWiActualVesselTwinWi(wi2);//indicate twin list
      wi1.updateWiActualSequence(1L);
      wi2.updateWiActualSequence(2L);

      // The setting is enabled before the first positive straddle check. The later calls set the
      // same value again, so it stays on for the rest of the test.
      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, true);
      assertTrue("Case 6a(Strad Twin Lift): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());


      // Case 6b(Strad Twin Lift): With Actual Twin wi flag set...
      wi2.updateWiActualVesselTwinWi(wi1); //indicate twin list
      assertTrue("Case 6b(Strad Twin Lift): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());

      // Case 7a(Strad Twin Lift): Actual Twin wi flag set, With Fetch Moverment Stage
      // Fetch underway flag set to Twin Move
      wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
      wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, true);
      assertTrue("Case 7a(Strad Twin Lift with Fetch Underway): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());


      // Case 7b(Strad Twin Lift): Actual Twin wi flag set, With Fetch Moverment Stage
      // Fetch underway flag set to Twin Move
      assertTrue("Case 7b(Strad Twin Lift with Fetch Underway): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());

    }).throwIfError();
  }

  /**
   * Case : (Twin Lift): for at RTG Block
   */
  public void testIsPotentialTwinLiftForRTGStackBlock() {
    setupRTGEnviroment();
    sessionForYard1111().invokeRunnable(() -> {

      // Requirement: CNTR at RTG Block at adjacent positions
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.TRANSTAINER, true);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      assertNotNull(wi1);
      assertNotNull(wi2);

      // Here the origins and destinations are the adjacent RTG pair, with the link set in both
      // directions.
      wi1.updateWiActualVesselTwinWi(wi2);
      wi2.updateWiActualVesselTwinWi(wi1);

      wi1.updateWiActualSequence(1L);
      wi2.updateWiActualSequence(2L);

      wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
      wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

      // Case 12 uses the same links, sequences, stage and setting and differs only in positions.
      // Its false result therefore comes from the distant slots.
      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, false);

      // Case 8a(RTG Twin Lift): RTG Block but Consicutive Position
      assertTrue("Case 8a(RTG Twin Lift): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());


      // Case 8b(RTG Twin Lift): second wi of the twin pair
      assertTrue("Case 8b(RTG Twin Lift): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());


    }).throwIfError();
  }

  /**
   * Case 9:(Twin List): for At Strad Block
   */
  public void testIsPotentialTwinLiftForSTRADBlockWithDistantSlot() {
    setupStradEnviroment();
    sessionForYard1111().invokeRunnable(() -> {

      // Passing false uses the second straddle origins and the POS6 destinations in place of the
      // adjacent pair.
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.STRADDLE, false);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      assertNotNull(wi1);
      assertNotNull(wi2);

      // Same starting point as case 5: no twin link and sequences 3 and 2, so wi1 is expected to
      // be false.
      wi1.updateWiActualSequence(3L);
      wi2.updateWiActualSequence(2L);

      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, true);

      // Case 9a(Strad Twin Lift Same Position): no twin wi set, `HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY` is Configured
      assertFalse("Case 9a(Strad Twin Lift Same Position): Work Instruction:" + wi1.describeWi() + "is not a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Unlike RTG case 12, a mutually linked straddle pair on distant slots is expected to be
      // true while the setting is on.
      wi1.updateWiActualVesselTwinWi(wi2);//indicate twin list
      wi2.updateWiActualVesselTwinWi(wi1);//indicate twin list
      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, true);
      // Case 9b(STRAD Twin Lift Same Position): wi1 with twin wis set, `HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY` is Configured
      assertTrue("Case 9b(STRAD Twin Lift Same Position): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Case 9c(STRAD Twin Lift Same Position): wi2 with twin wis set
      assertTrue("Case 9c(STRAD Twin Lift Same Position): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());


    }).throwIfError();
  }

  /**
   * This method verify the features isWIPotentialForTwinLift means wi is
   * A potential case for Twin Lift for GRID Block
   * Net Result is = If a wi has both previous and next wi in the discharge list as twin wis, then this wi is a candidate wi for twin lift
   */
  public void testIsPotentialTwinLiftForStradGRID() {
    setupStradEnviroment();
    sessionForYard1111().invokeRunnable(() -> {

      // Case 10: three wis twinned in a chain
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.GRID, true);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      WorkInstruction wi3 = dischWi.get(2);
      assertNotNull(wi1);
      assertNotNull(wi2);
      assertNotNull(wi3);


      // The links form a cycle wi1 → wi2 → wi3 → wi1. As a result wi2 is pointed at by its
      // predecessor and points at its successor. Only wi2 is asserted.
      wi1.updateWiActualVesselTwinWi(wi2);
      wi2.updateWiActualVesselTwinWi(wi3);
      wi3.updateWiActualVesselTwinWi(wi1);


      wi1.updateWiActualSequence(1L);
      wi2.updateWiActualSequence(2L);
      wi3.updateWiActualSequence(3L);


      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, true);


      // Case 10(Strad GRID Twin Lift with Twin Prev and Next): CNTR are ConsicutiveSequence at  Grid Position
      assertTrue("Case 10(Strad GRID Twin Lift with Twin Prev and Next): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());

    }).throwIfError();
  }

  /**
   * this method verify the features where isWIPotentialForTwinLift means wi is A potential case for Twin Lift for ASC Block
   * with both wis planned to the same destination position
   */
  public void testIsPotentialTwinLiftForAscSameLocation() {
    //Initial Setup for Asc Block
    setupAscEnviroment();
    sessionForYard1111().invokeRunnable(() -> {

      //Case 11: Requirement: Twin Lift Case with the same destination location.
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.ASC, false);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      // Both WIs here are planned to the same destination, CNTR1_DEST_POS1. Once mutually linked,
      // both are still expected to be true.
      wi1.updateWiActualVesselTwinWi(wi2);//indicate twin list
      wi2.updateWiActualVesselTwinWi(wi1);//indicate twin list
      wi2.updateWiActualSequence(1L);
      wi1.updateWiActualSequence(2L);
      // Case 11a(Asc Twin Lift): wi1 with sequence 2
      assertTrue("Case 11a(Asc Twin Lift): Work Instruction:" + wi1.describeWi() + "is a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Case 11b(Asc Twin Lift): wi2 with sequence 1
      assertTrue("Case 11b(Asc Twin Lift): Work Instruction:" + wi2.describeWi() + "is a Potential Twin Lift", wi2.isWIPotentialForTwinLift());

    }).throwIfError();
  }

  /**
   * Case 12: This method verify the features where isWIPotentialForTwinLift means wi is A potential case for Twin Lift for Rtg Block
   * Case: Distant Slot Testing
   */
  public void testIsPotentialTwinLiftForRTGBlockDistantSlots() {
    setupRTGEnviroment();
    sessionForYard1111().invokeRunnable(() -> {

      // Requirement: CNTR at RTG Block at distant slots
      List<WorkInstruction> dischWi = dataSetupForDischarge(YardBlockTypeEnum.TRANSTAINER, false);
      WorkInstruction wi1 = dischWi.get(0);
      WorkInstruction wi2 = dischWi.get(1);
      assertNotNull(wi1);
      assertNotNull(wi2);

      wi1.updateWiActualVesselTwinWi(wi2);
      wi2.updateWiActualVesselTwinWi(wi1);

      wi1.updateWiActualSequence(1L);
      wi2.updateWiActualSequence(2L);

      wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
      wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

      // Identical to case 8 except for the positions, so the false results isolate the effect of
      // distant RTG slots.
      setSetting(InventoryConfig.HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY, false);

      // Case 12a(RTG Twin Lift - Distant Slots): RTG Block with distant slot
      assertFalse("Case 12a(RTG Twin Lift - Distant Slots): Work Instruction:" + wi1.describeWi() + "is not a Potential Twin Lift", wi1.isWIPotentialForTwinLift());

      // Case 12b(RTG Twin Lift - Distant Slots): RTG Block with distant slot
      assertFalse("Case 12b(RTG Twin Lift - Distant Slots): Work Instruction:" + wi2.describeWi() + "is not a Potential Twin Lift", wi2.isWIPotentialForTwinLift());


    }).throwIfError();
  }

  // **************************PRIVATE HELPER METHODS************************************
  private static List<WorkInstruction> dataSetupForDischarge(final YardBlockTypeEnum inYardBlockTypeEnum, boolean bIsTwinnablePosition) throws BizViolation {

    // The flag picks adjacent positions when true and a distant or shared destination when false.
    // GRID ignores the flag, and any type other than ASC, TRANSTAINER or GRID takes the straddle
    // branch. The returned WIs are in plan order (CTR1, CTR2, then CTR3), so index 0 is always
    // CTR1.
    List<ControlLoadDischargeTestUtils.UnitPlanDetails> unitPlans = null;

    if (inYardBlockTypeEnum == YardBlockTypeEnum.ASC) {
      if (bIsTwinnablePosition) {
        unitPlans = setupTestData(WSTP_U_01, CNTR1_DEST_POS1, WSTP_U_02, CNTR2_DEST_POS1);
      } else {
        // In the non-twinnable ASC case both units are planned to the same destination.
        unitPlans = setupTestData(WSTP_U_01, CNTR1_DEST_POS1, WSTP_U_02, CNTR1_DEST_POS1);
      }
    } else if (inYardBlockTypeEnum == YardBlockTypeEnum.TRANSTAINER) {
      if (bIsTwinnablePosition) {
        unitPlans = setupTestData(CNTR1_ORG_POS3, CNTR1_DEST_POS3, CNTR2_ORG_POS3, CNTR2_DEST_POS3);
      } else {
        // In the non-twinnable RTG case the origins are further apart and both units share
        // CNTR1_DEST_POS7 as their destination.
        unitPlans = setupTestData(CNTR1_ORG_POS7, CNTR1_DEST_POS7, CNTR2_ORG_POS7, CNTR1_DEST_POS7);
      }
    } else if (inYardBlockTypeEnum == YardBlockTypeEnum.GRID) {
      // Three units are used so the middle WI can have both a previous and a next twin.
      unitPlans = setupTestData3(CNTR1_ORG_POS1, CNTR1_DEST_POS5, CNTR2_ORG_POS1, CNTR2_DEST_POS5, CNTR3_ORG_POS1, CNTR3_DEST_POS5);
    } else {//For STRADDLE
      if (bIsTwinnablePosition) {
        unitPlans = setupTestData(CNTR1_ORG_POS1, CNTR1_DEST_POS2, CNTR2_ORG_POS1, CNTR2_DEST_POS2);
      } else {
        unitPlans = setupTestData(CNTR1_ORG_POS2, CNTR1_DEST_POS6, CNTR2_ORG_POS2, CNTR2_DEST_POS6);
      }
    }

    // Every WI is forced to VeslDisch whichever branch built the plans.
    return createWis(unitPlans, WiMoveKindEnum.VeslDisch);

  }


  /**
   * Replaces the allowed move kinds on every stack of the named block. The name must also be a
   * StackBlock name, or the assert fails. This opens its own yard session, and the setup methods
   * call it from inside another session runnable.
   */
  private void resetMoveKindAllowed(final String inTzName, final WiMoveKindEnum...inWiMoveKindEnums) {


    sessionForYard1111().invokeRunnable(() -> {
      StackBlock block = StackBlock.findStackBlock(inTzName);
      assertNotNull(block);
      Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
      for (Serializable stackGkey : yardStacks) {
        // The stack gkeys are loaded as AbstractBin because createOrUpdateMoveKindsAllowed takes a
        // bin.
        AbstractBin bin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, stackGkey);
        MoveKindAllowed.createOrUpdateMoveKindsAllowed(bin, Lists.newArrayList(inWiMoveKindEnums), ContextHelper.getThreadYard());
      }

    }).throwIfError();

  }

  private static List<WorkInstruction> createWis( @NotNull List<ControlLoadDischargeTestUtils.UnitPlanDetails> inDetails, @NotNull WiMoveKindEnum inMoveKindEnum) throws BizViolation {

    List<WorkInstruction> wis = new ArrayList<>();
    for (ControlLoadDischargeTestUtils.UnitPlanDetails planDetails : inDetails) {
      // Purging first removes any unit with the same id left by an earlier test, so the unit can
      // be created again at the given origin.
      ControlTestUtils.purgeUnit(planDetails.getUnitId());
      UnitYardVisit uyv = ControlTestUtils.createUnitInYard(planDetails.getUnitId(), "2200", planDetails.getOrigin());
      // The WI is planned as a yard move from the origin to the destination. Its move kind is then
      // overwritten below.
      WorkInstruction wi = ControlTestUtils.planUnitYardMove(uyv, planDetails.getDestination());
      wi.setFieldValue(MovesField.WI_MOVE_KIND, inMoveKindEnum);
      wis.add(wi);
    }


    return wis;

  }

  private static List<ControlLoadDischargeTestUtils.UnitPlanDetails> setupTestData(final String inOrigin1, final String inDest1, final String inOrigin2, final String inDest2) {

    // The order is fixed: CTR1 gets the first origin and destination, CTR2 the second.
    ControlLoadDischargeTestUtils.UnitPlanDetails plan1 = getUnitPlanDetails(CTR1, inOrigin1, inDest1);
    ControlLoadDischargeTestUtils.UnitPlanDetails plan2 = getUnitPlanDetails(CTR2, inOrigin2, inDest2);

    return Arrays.asList(plan1, plan2);

  }

  private static List<ControlLoadDischargeTestUtils.UnitPlanDetails> setupTestData3(final String inOrigin1, final String inDest1, final String inOrigin2, final String inDest2, final String inOrigin3, final String inDest3) {

    ControlLoadDischargeTestUtils.UnitPlanDetails plan1 = getUnitPlanDetails(CTR1, inOrigin1, inDest1);
    ControlLoadDischargeTestUtils.UnitPlanDetails plan2 = getUnitPlanDetails(CTR2, inOrigin2, inDest2);
    ControlLoadDischargeTestUtils.UnitPlanDetails plan3 = getUnitPlanDetails(CTR3, inOrigin3, inDest3);

    return Arrays.asList(plan1, plan2, plan3);
  }


  private static ControlLoadDischargeTestUtils.UnitPlanDetails getUnitPlanDetails( @NotNull String inCtrId,  @NotNull String inOriginYardPos,  @NotNull String inDestYardPos) {

    return new ControlLoadDischargeTestUtils.UnitPlanDetails(inCtrId, inOriginYardPos, inDestYardPos);
  }


  private void setupRTGEnviroment() {

    // The yard model is switched on every call, before the one-time block setup check.
    changeModelForYard1111(YARD_MODEL_CODE);
    if (!_testRTGEnvInitialized) {
      // The exchange area and lane are named after the RTG TZ constants, but no blocks with those
      // names are built here.
      sessionForYard1111().invokeRunnable(() -> initRTGStackBlock(RTG_BLOCK_NAME, RTG_WS_TZ_NAME, RTG_LS_TZ_NAME))
                          .throwIfError();

      _testRTGEnvInitialized = true;
    }

    // RTG setup only purges moves. It does not reset any move kinds.
    sessionForYard1111().invokeRunnable(this::purgeMovesAndHistory).throwIfError();
  }

  private static void initRTGStackBlock(String inBlockName, String inExchangeArea, String inExchangeAreaLane) throws BizViolation {

    StackBlock stackBlock = YardTestUtils.findOrCreateStackBlock(inBlockName, YardTestUtils.getDefaultRtgBlockFieldChanges());
    assertNotNull(stackBlock);

    YardTestUtils.createOrUpdateSectionsAndStacks(stackBlock, 1, 20, 1, 8, YardTestUtils.getDefaultRtgSectionFieldChanges(), true);

    CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

    CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());

    // Create the ChePool, Che, PointOfWork and Shift
    ChePool pool =ControlTestUtils.findOrCreateChePool("UNASSIGNED");
    assertNotNull(pool);
    Che che = ControlTestUtils.findOrCreateChe(CHE_NAME,CheKindEnum.RTG, pool,null);

    assertNotNull(che);

    che.getCheId();

    PointOfWork pow = InventoryTestUtils.findOrCreatePointOfWork("YARD", pool);

    assertNotNull(pow);

    // The shift starts now and lasts 8 hours, which is 8 × 3,600,000 = 28,800,000 ms.
    WorkShift shift = InventoryTestUtils.findOrCreateWorkShift("TEST",pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));

    assertNotNull(shift);
    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TEST", WqTypeEnum.YARD);

    assertNotNull(wq);

    // The work queue is tied to this shift.
    wq.updateWqFirstRelatedShift(shift);

    // create the exchange area and lane
    ExchangeArea area = ExchangeArea.findOrCreate(inExchangeArea);
    ExchangeLane lane = ExchangeLane.findOrCreate(inExchangeAreaLane,area);
    Set <ExchangeLane> laneSet = area.getXchareaLanes();

    // A new area can return a null lane set. It is replaced by an empty set before the lane is
    // added.
    if(laneSet == null) {
      laneSet = new HashSet<ExchangeLane>();
    }

    laneSet.add(lane);
    area.setXchareaLanes(laneSet);

  }

  private void setupStradEnviroment() {

    changeModelForYard1111(YARD_MODEL_CODE);
    if (!_testStradEnvInitialized) {
      // Straddle blocks are built non-automated.
      sessionForYard1111().invokeRunnable(() -> initStradBlock(STRAD_BLOCK_NAME, STRAD_WS_TZ_NAME, STRAD_LS_TZ_NAME, false))
                          .throwIfError();

      _testStradEnvInitialized = true;
    }

    // resetMoveKindAllowed looks up the WS and LS names as StackBlocks. Those exist because
    // initStradBlock creates the exchange area block and the lane TZ under these names.
    sessionForYard1111().invokeRunnable(() -> {
      purgeMovesAndHistory();
      resetMoveKindAllowed(STRAD_WS_TZ_NAME, WS_MOVE_KIND);
      resetMoveKindAllowed(STRAD_LS_TZ_NAME, LS_MOVE_KIND);
    })
                        .throwIfError();
  }

  private static void initStradBlock(String inBlockName, String inExchangeArea, String inExchangeAreaLane, boolean inAutomated) throws BizViolation {

    //Create the STRADDLE BLOCK for location of the Import and Export cntr.
    StackBlock astrBlock = ControlTestUtils.initStradBlock(inBlockName);
    assertNotNull(astrBlock);
    // The storage block faces south, while the exchange area block and its lane TZ face east.
    astrBlock.updateStkblkDirection(CompassDirectionEnum.SOUTH);
    DtlsControlTestUtils.setBlockAutomated(astrBlock, inAutomated);
    HibernateApi.getInstance().saveOrUpdate(astrBlock);

    // Create the Straddle Exchange  area block
    StackBlock exchAreaBlock = ControlTestUtils.initStradBlock(inExchangeArea);
    assertNotNull(exchAreaBlock);
    exchAreaBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
    DtlsControlTestUtils.setBlockAutomated(exchAreaBlock, inAutomated);
    HibernateApi.getInstance().saveOrUpdate(exchAreaBlock);

    // The lane TZ takes the landside straddle properties, which allow the LS move kinds only.
    TzBlockProperties tzProps = getDefaultLsStraddleTzBlockProperties();

    // Create a single lane
    StackBlock exchLaneBlock = ControlTestUtils.initTz(exchAreaBlock, inExchangeAreaLane, null, tzProps.getMoveKindsAllowedArray(), tzProps.getBlockChanges(),
                                                       tzProps.getSectionChanges(), tzProps.getFirstRow(), tzProps.getLastRow(), tzProps.getFirstColumn(),
                                                       tzProps.getLastColumn(), tzProps.getTzAssociation());

    assertNotNull(exchLaneBlock);
    HibernateApi.getInstance().saveOrUpdate(exchLaneBlock);

    // create the exchange area and lane
    ExchangeArea area = ExchangeArea.findOrCreate(inExchangeArea);
    ExchangeLane lane = ExchangeLane.findOrCreate(inExchangeAreaLane,area);
    Set <ExchangeLane> laneSet = area.getXchareaLanes();
    if (laneSet == null) {
      laneSet = new HashSet<ExchangeLane>();
    }

    // The lane is added to the area's lane set and the set is stored back on the area.
    laneSet.add(lane);
    area.setXchareaLanes(laneSet);

  }

  private static TzBlockProperties getDefaultLsStraddleTzBlockProperties() {
    FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
    // Set a label that does not match another block for which an ASC has stack strings assigned to it.
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R3.T1");
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R3");
    straddleBlockFc.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
    // Initial bays 1 through 5.
    return new TzBlockProperties(straddleBlockFc, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), 1, 5, 1, 1, TZBlockAssociationEnum.ROWLOW, LS_MOVE_KIND,
                                 false);
  }

  private void setupAscEnviroment() {

    changeModelForYard1111(YARD_MODEL_CODE);
    if (!_testAscEnvInitialized) {
      // The WS and LS TZ names given to the ASC data are the names resetMoveKindAllowed looks up
      // below.
      sessionForYard1111().invokeRunnable(() -> initAscBlock())
                          .throwIfError();

      _testAscEnvInitialized = true;
    }

    sessionForYard1111().invokeRunnable(() -> {
      purgeMovesAndHistory();
      resetMoveKindAllowed(WS_TZ_NAME, WS_MOVE_KIND);
      resetMoveKindAllowed(LS_TZ_NAME, LS_MOVE_KIND);
    })
                        .throwIfError();

  }


  private static void initAscBlock() {
    // Create data to represent an ASC block.
    AscBlockData ascBlock = new AscBlockData(ASC_BLOCK_NAME).setWsTzName(WS_TZ_NAME, null).setLsTzName(LS_TZ_NAME).setCheName(ASC_CHE_NAME);

    // Use the Builder to build the ASC and its associated TZs.
    AscBlockBuilder builder = new AscBlockBuilder().addBlock(ascBlock).setStowageBlockProperties(getAscBlockProperties()).setWsTzBlockProperties(
            getDefaultWsStraddleTzBlockProperties()).setLsTzBlockProperties(getDefaultLsWheeledTzBlockProperties());

    // The stowage block gets the ASC properties, the waterside TZ the straddle ones and the
    // landside TZ the wheeled ones.
    builder.build();
  }


  /**
   * Returns a POJO representing the ASC block properties.
   *
   * @return ASC Block Properties.
   */
  private static AscBlockProperties getAscBlockProperties() {
    // Provides bays 1 through 20 and rows 1 through 6
    return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(), YardTestUtils.getDefaultAscSectionFieldChanges(), 1, 20, 1, 6);
  }


  private static TzBlockProperties getDefaultWsStraddleTzBlockProperties() {
    FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
    // Both the standard and the alternate row naming use the same alpha bin name table.
    straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, YardTestUtils.findOrCreateAlphaBinNameTable().getBntGkey());
    straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, YardTestUtils.findOrCreateAlphaBinNameTable().getBntGkey());
    // Set a label that does not match another block for which an ASC has stack strings assigned to it.
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B2R1C4.T1");
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B2R1C4");
    // Initial bays 21 through 25, rows 1 and 2, associated to high rows.
    return new TzBlockProperties(straddleBlockFc, YardTestUtils.getDefaultStraddleTZSectionFieldChanges(), 21, 25, 1, 2, TZBlockAssociationEnum.ROWHIGH, WS_MOVE_KIND,
                                 false);
  }


  /**
   * The six rows match the ASC stowage rows 1 through 6.
   */
  private static TzBlockProperties getDefaultLsWheeledTzBlockProperties() {
    // Bays 1 through 1, rows 1 through 6
    return new TzBlockProperties(YardTestUtils.getDefaultWheeledTZBlockFieldChanges(), YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 1, 1, 6,
                                 TZBlockAssociationEnum.ROWLOW, LS_MOVE_KIND, false);
  }
}
