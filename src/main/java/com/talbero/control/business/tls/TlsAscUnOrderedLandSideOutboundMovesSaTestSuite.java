/*
 * Tests unordered ASC moves on the landside outbound side, where a truck delivery's container is
 * picked from an ASC block and grounded either at a landside transfer zone or back in the block.
 * setUp purges earlier moves, TEST-named units and ASC CHEs; getTestData then switches the yard
 * model, builds and resets truck delivery data with an ASC block origin and arrives the truck.
 * dispatchAscAndAssert must run next, since it stores the carry work assignment and fetch work
 * instruction gkeys that the later steps read from the test data. Each test then hands control to
 * TLS in a different way before the unordered pick and ground steps. Every helper opens and closes
 * its own Hibernate session in a finally block.
 */
package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.data.tls.TlsDeliveryWithTvAndTranTestData;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class TlsAscUnOrderedLandSideOutboundMovesSaTestSuite extends
        BaseTlsAscUnorderedMoveTestCase {

  //----------------------------------------------------------------
  /**
   * Public constructor.
   */
  public TlsAscUnOrderedLandSideOutboundMovesSaTestSuite(@NotNull
                                                             String inTestName) {
    super(inTestName);
  }

  //------------------------------------------------------------

  /**
   * Set up for testing.
   *
   * @throws Exception
   */
  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Runs after super.setUp so the inherited setup is in place before entities are purged.
    preTestCleanup();
  }

  //------------------------------------------------------------

  /**
   * Tear down.
   *
   * @throws Exception
   */
  @Override
  public void tearDown() throws Exception {
    super.tearDown();
  }

  //------------------------------------

  public void testAscUnorderedLandsideOutBoundPlannedPickAndUnorderedGroundToLSTZ() throws Exception {
    TruckDeliveryWithTvAndTranTestData testData = getTestData();

    this.dispatchAscAndAssert(testData);

    // The planned lift is completed, expecting the instruction to reach CARRY_UNDERWAY, and CHE
    // control then passes to TLS, so only the grounding is unordered.
    performAscOrderedPickMoveAndGiveCheControlToTls(testData, WiMoveStageEnum.CARRY_UNDERWAY);

    performAscUnorderedGroundAndAssert(testData, LSTZ_UNORDERED_DESTINATION_ECS_FORMAT);

    // Only tests that ground to the LSTZ destination check the unit's last known position
    // afterwards.
    assertUfvLastKnownPosLSTZ(testData);
  }

  //------------------------------------

  public void testAscUnorderedLandsideOutBoundPlannedPickAndUnorderedGroundToAscBlock() throws Exception {
    TruckDeliveryWithTvAndTranTestData testData = getTestData();

    this.dispatchAscAndAssert(testData);

    performAscOrderedPickMoveAndGiveCheControlToTls(testData, WiMoveStageEnum.CARRY_UNDERWAY);

    performAscUnorderedGroundAndAssert(testData, ASC_BLOCK_UNORDERED_DESTINATION_ECS_FORMAT);
  }

  //------------------------------------

  public void testAscUnorderedOutBoundPickFromAscBlockAndGroundToLSTZ() throws Exception {
    TruckDeliveryWithTvAndTranTestData testData = getTestData();

    this.dispatchAscAndAssert(testData);

    startHibernateAtYard1111();
    // Here the ASC is put under TLS control by carry work assignment gkey without completing the
    // planned lift, so the pick itself is unordered.
    TlsControlTestUtils.takeAscToTLSControl(testData.getCarryWaGkey());
    endHibernate();

    performAscUnorderedPickAndAssert(testData);

    performAscUnorderedGroundAndAssert(testData, LSTZ_UNORDERED_DESTINATION_ECS_FORMAT);

    assertUfvLastKnownPosLSTZ(testData);
  }

  //------------------------------------

  public void testAscUnorderedOutBoundPickFromAscBlockAndGroundToSameBlock() throws Exception {
    TruckDeliveryWithTvAndTranTestData testData = getTestData();

    this.dispatchAscAndAssert(testData);

    // Unlike the test above, no explicit TLS control handoff is made before the unordered pick.
    performAscUnorderedPickAndAssert(testData);

    performAscUnorderedGroundAndAssert(testData, ASC_BLOCK_UNORDERED_DESTINATION_ECS_FORMAT);
  }

  /**
   * Stores the carry work assignment and fetch work instruction gkeys in the test data.
   *
   * @return the carry work assignment gkey
   * @throws Exception
   */
  @NotNull
  private Long dispatchAscAndAssert(TruckDeliveryWithTvAndTranTestData inTestData) throws Exception {
    try {
      startHibernateAtYard1111();

      WorkInstruction wi = inTestData.getMoveTo1stTz();
      WorkAssignment wa = wi.getWiCheWorkAssignment();

      Long waGkey = wa.getWorkassignmentGkey();
      assertNotNull("waGkey cannot be null! ", waGkey);
      inTestData.setCarryWaGkey(waGkey);

      // The fetch gkey is converted through its string form; a value that is not numeric makes
      // parseLong throw before the assert is reached.
      Long ascWiGkey = Long.parseLong(String.valueOf(inTestData.getFetchWiGkey()));
      assertNotNull("ascWiGkey cannot be null! ", ascWiGkey);
      inTestData.setCarryWiGkey(ascWiGkey);

      return (waGkey);

    } finally {
      // The session is closed even when an assertion fails.
      endHibernate();
    }
  }


  /**
   * Assert final unit last known position is LSTZ
   *
   * @param inTestData
   */
  private void assertUfvLastKnownPosLSTZ(TruckDeliveryWithTvAndTranTestData inTestData) {
    try {
      startHibernateAtYard1111();
      LocPosition ufvLastKnownPos = inTestData.getUfv().getUfvLastKnownPosition();

      LOGGER.info("current unit pos: " + ufvLastKnownPos);
      // A null last known position raises a NullPointerException, which the catch below turns into
      // a fail with its message; the assertion failure itself is an Error and is not caught.
      boolean unitIsInLSTZ = ufvLastKnownPos.isLandsideTransferPoint();
      assertTrue("unit should be in LSTZ ", unitIsInLSTZ);

    } catch (Exception inEx) {
      CarinaUtils.getStackTrace(inEx);
      fail("failed to validate ufv's last known pos: " + inEx.getMessage());

    } finally {
      endHibernate();
    }
  }

  /**
   * Completes the planned ASC lift and hands CHE control of the carry work assignment to TLS.
   *
   * @param inData
   * @param inExpectedMoveStage
   * @throws Exception
   */
  private void performAscOrderedPickMoveAndGiveCheControlToTls(TruckDeliveryWithTvAndTranTestData inData, WiMoveStageEnum inExpectedMoveStage) throws Exception {
    try {
      startHibernateAtYard1111();

      // Depends on dispatchAscAndAssert having stored the carry work assignment gkey, which is
      // rehydrated here after the lift.
      inData.completeAscLiftContainer(inExpectedMoveStage);

      WorkAssignment wa = WorkAssignment.hydrate(inData.getCarryWaGkey());
      TlsControlTestUtils.takeTLSControl(inData.getCarryWi(), wa);

    } finally {
      endHibernate();

    }
  }


  /**
   * retrieves the test data
   *
   * @return
   * @throws Exception
   */
  private TruckDeliveryWithTvAndTranTestData getTestData() throws Exception {
    // The yard model is changed before the session is opened.
    changeModelForYard1111("120032AB");

    TruckDeliveryWithTvAndTranTestData data = null;
    try {
      startHibernateAtYard1111();
      // The container sits at position 4 on the truck with 1234 mm from its centre to the chassis
      // back.
      data = TlsDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
        public int getPositionOnTruck() {
          return POSITION_ON_TRUCK;
        }

        public long getCtrCenterToChassisBackMm() {
          return CENTER_TO_CHASSIS_BACK_MM;
        }
      });
      _data = data;

      // reset runs before the origin is set, so every test starts its pick from the same ASC block
      // position.
      data.reset();
      data.setOriginPositionEcsFormat(ASC_BLOCK_ORIGIN_ECS_FORMAT);

    } catch (Exception inEx) {
      LOGGER.error(CarinaUtils.getStackTrace(inEx));
      // fail throws an Error that escapes this catch, and the finally still ends the session.
      fail("failed to prepare test data: " + inEx.getMessage());

    } finally {
      endHibernate();
    }

    assertNotNull(data);

    // Truck arrival runs only after the data is prepared and its session is closed.
    data.arriveTruckAtTp();
    return data;
  }

  /**
   * Purges moves, test units and ASC CHEs before each test.
   */
  private void preTestCleanup() {
    try {
      startHibernateAtYard1111();

      ControlTestUtils.purgeMovesAndHistory();
      // Removes units whose names match "TEST", the pattern used for test units.
      AscTestUtils.purgeUnitsWithNameLike("TEST");
      ControlTestUtils.purgeChes(CheKindEnum.ASC);

      LOGGER.info("pre test cleanup completes");

    } catch (Exception inEx) {
      LOGGER.error("Entity Purge failed" + CarinaUtils.getStackTrace(inEx));
      fail("failed to purge entities: " + inEx.getMessage());

    } finally {
      endHibernate();
    }
  }
  //------------------------------------------------------------

  private TruckDeliveryWithTvAndTranTestData _data;

  //------------------------------------------------------------
  private static final Logger LOGGER =
          Logger.getLogger(TlsAscUnOrderedLandSideOutboundMovesSaTestSuite.class);

  static {
    // The static block sets DEBUG level so the info messages in this class are emitted.
    LOGGER.setLevel(Level.DEBUG);
  }
  //------------------------------------------------------------
  private static final int POSITION_ON_TRUCK = 4;

  private static final long CENTER_TO_CHASSIS_BACK_MM = 1234;
  /**
   * The origin and the block destination share "YARD.A09.A" and differ only in the next segment,
   * 01 against 02, while the LSTZ destination uses L09.
   */
  private static final String ASC_BLOCK_ORIGIN_ECS_FORMAT = "YARD.A09.A.01.A";
  private static final String LSTZ_UNORDERED_DESTINATION_ECS_FORMAT = "YARD.L09.A.01.A";
  private static final String ASC_BLOCK_UNORDERED_DESTINATION_ECS_FORMAT = "YARD.A09.A.02.A";
}
