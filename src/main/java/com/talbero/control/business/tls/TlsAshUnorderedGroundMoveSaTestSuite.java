package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import org.jetbrains.annotations.NotNull;

/**
 * TLS ASH unordered move scenarios (Section-2 Move Types 20-23 and Section-3 Move Types 18-24):
 * 
 * The scenarios includes unordered(IWI type) and ordered move (WI) with landside ASH lift assigned to
 * 1. Discharge moves with QC TP as Origin at RTG serviceTree refer as Section-2
 * 2. Inter-Block Shift moves with Track WS as Destination.
 * 3. Load moves with WS Track or QC TP as Destination.
 */
public class TlsAshUnorderedGroundMoveSaTestSuite extends BaseTlsAshUnorderedMoveTestCase {

  /**
   * Default Constructor.
   *
   * @param inTestName -- name of the test case for display in the ATS log
   */
  public TlsAshUnorderedGroundMoveSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Unordered Move (Section-2):  (Scenario-20)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move with QC TP as Origin at RTG service and Destination at WS1 Track
   * Move Plan: Discharge (Unordered RTG service move. IV[From Vessel to QC TP] and IO[From QC TP to WS Track] Move)
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move.
   * 2. Agent assigned job to lift [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 3. Lift Completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection2Case20() throws Exception {
    //Inbound Discharge with QC TP, Origin as VESSEL (non-alian) and Destination as WS
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_10_ECS_FORMAT, DO_UNORDERED_PICK, DO_DISPATCH_ASH_PICK,
                                                    !DO_IDENTIFY_CNTR, DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.PLANNED);
    // Both events are expected even though the pick and the ground were unordered.
    sessionForYard1111().invokeRunnable(() -> {
      final TlsVesselDischargeJobTestData data = TlsVesselDischargeJobTestData.getTestData();
      final String cheId = data.getCarryCheName();
      //ASQP when Pick from origin VESSEL
      assertEcEvent(cheId, "ASQP", true);
      //ASWG when Ground At Destination WS track
      assertEcEvent(cheId, "ASWG", true);

    }).throwIfError();
  }

  /**
   * Unordered Move (Section-2):  (Scenario-21)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move with QC TP as Origin at RTG service and Destination at WS1 Track
   * Move Plan: Discharge
   * (Unordered RTG service move. IV[From Vessel to QC TP] and IO[From QC TP to WS Track] Move)
   * Invalidate Pick Method
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move.
   * 2. Agent assigned job to lift [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 3. Lift Completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection2Case21() throws Exception {
    //Inbound Discharge with QC TP, Origin as VESSEL (non-alian) and Destination as WS
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_10_ECS_FORMAT, !DO_UNORDERED_PICK, DO_DISPATCH_ASH_PICK,
                                                    !DO_IDENTIFY_CNTR, DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.PLANNED);

    // The pick here is not unordered, yet the same two events are still expected as in
    // Scenario-20.
    sessionForYard1111().invokeRunnable(() -> {
      final TlsVesselDischargeJobTestData data = TlsVesselDischargeJobTestData.getTestData();
      final String cheId = data.getCarryCheName();
      //ASQP when Pick from origin VESSEL
      assertEcEvent(cheId, "ASQP", true);
      //ASWG when Ground At Destination WS track
      assertEcEvent(cheId, "ASWG", true);

    }).throwIfError();
  }

  /**
   * Unordered Move (Section-2):  (Scenario-22)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move with QC TP as Origin at RTG service and Destination at WS Track 09
   * Move Plan: Discharge
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move.
   * 2. Agent assigned job to lift [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 3. Lift Completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection2Case22() throws Exception {
    //Inbound Discharge with QC TP and Destination as WS
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_09_ECS_FORMAT, DO_UNORDERED_PICK, DO_DISPATCH_ASH_PICK,
                                               !DO_IDENTIFY_CNTR, DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.PLANNED);
  }


  /**
   * Unordered Move (Section-2):  (Scenario-23)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move with QC TP as Origin at RTG service and Destination at WS1 Track
   * Move Plan: Discharge
   * (Unordered RTG service move. IV[From Vessel to QC TP] and IO[From QC TP to WS Track] Move)
   * Ground is not dispatched.
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move.
   * 2. Agent assigned job to lift [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 3. Lift Completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection2Case23() throws Exception {
    //Inbound Discharge with QC TP and Destination as WS
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_10_ECS_FORMAT, true, DO_DISPATCH_ASH_PICK, !DO_IDENTIFY_CNTR,
                                                    !DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.PLANNED);

    // The ground is not dispatched, yet ASWG is still expected along with ASQP.
    sessionForYard1111().invokeRunnable(() -> {
      final TlsVesselDischargeJobTestData data = TlsVesselDischargeJobTestData.getTestData();
      final String cheId = data.getCarryCheName();
      //ASWG when Ground At Destination WS track
      assertEcEvent(cheId, "ASWG", true);
      //ASQP when Pick from origin VESSEL
      assertEcEvent(cheId, "ASQP", true);

    }).throwIfError();
  }

  /**
   * Unordered Move (Section-3):  (Scenario-18)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move Plan: Discharge with Destination at WS Track 10, pick not dispatched, container identified.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void mutetestUnorderedMoveSection3Case18() throws Exception {
    //Perform unordered Ground At Destination WS track without dispatching the pick
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_10_ECS_FORMAT, DO_UNORDERED_PICK, !DO_DISPATCH_ASH_PICK, DO_IDENTIFY_CNTR,
                                                    DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.PLANNED);
  }
  /**
   * Unordered Move (Section-3):  (Scenario-19)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move Plan: Discharge with Destination at WS Track 10, pick not dispatched.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection3Case19() throws Exception {
    //Perform unordered Ground At Destination WS track, without dispatching the pick
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_10_ECS_FORMAT, DO_UNORDERED_PICK, !DO_DISPATCH_ASH_PICK, !DO_IDENTIFY_CNTR,
                                                    DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.PLANNED);
  }


  /**
   * Unordered Move (Section-3):  (Scenario-20)
   * Goal: Ensure that unordered Move, are treated with unordered move and cause no problem.
   * Move Plan: Discharge with Destination at WS Track 09, pick not dispatched, container identified.
   * The WI is expected to complete.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection3Case20() throws Exception {
    // This is the only discharge case that expects COMPLETE: the pick is undispatched, the
    // container is identified, and the ground goes to WS track 09.
    performAshDischargeWithUnorderedPickAndOrGround(POS_IN_WS_TZ_09_ECS_FORMAT, DO_UNORDERED_PICK, !DO_DISPATCH_ASH_PICK, DO_IDENTIFY_CNTR,
                                                    DO_DISPATCH_ASH_GROUND, WiMoveStageEnum.COMPLETE);
  }

	/**
	 * Unordered Move (Section-3):  (Scenario-21)
	 * Goal: Ensure that unordered interblock moves, e.g. A landside ASH shift job,
	 * are treated as unordered and cause no problem to TLS controlled scenarios.
	 *
	 *
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testUnorderedMoveSection3Case21() throws Exception {
		// Sequence: reset and place the AHT at the origin TZ, do an ordered pick with no ground
		// dispatched, create the transfer zone WI, hand control to TLS, then ground unordered.
		final TlsInterblockJobTestData interblockJobTestData = initInterblockData();
    performAshOrderedPickMoveAndGiveCheControlToTls(interblockJobTestData, !DO_DISPATCH_ASH_GROUND);
    // The carry WI must already point at a transfer zone before TLS takes control.
    deckToDestinationTz(interblockJobTestData);
    takeAshTLSControl(interblockJobTestData);
		performAshUnorderedGroundAndAssert(interblockJobTestData, POS_IN_WS_TZ_09_ECS_FORMAT);

	}

  /**
   * Unordered Move (Section-3):  (Scenario-22)
   * Goal: Ensure that unordered interblock moves, e.g. A landside ASH shift job,
   * are treated as unordered and cause no problem to TLS controlled scenarios.
   *
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testUnorderedMoveSection3Case22() throws Exception {
    final TlsInterblockJobTestData interblockJobTestData = initInterblockData();
    performAshOrderedPickMoveAndGiveCheControlToTls(interblockJobTestData, !DO_DISPATCH_ASH_GROUND);
    deckToDestinationTz(interblockJobTestData);
    takeAshTLSControl(interblockJobTestData);

    performAshUnorderedGroundAndAssert(interblockJobTestData, POS_IN_WS_TZ_10_ECS_FORMAT);

    // A one-element array lets the lambda store the expected stage, because a captured local must
    // be effectively final.
    final WiMoveStageEnum[] expectedMSTG = new WiMoveStageEnum[1];

    sessionForYard1111().invokeRunnable(() -> {
        // The expected stage depends on the system: COMPLETE if N4 completes moves, otherwise
        // PLANNED.
        expectedMSTG[0] = InventoryTestUtils.isN4CompletingMoves() ? WiMoveStageEnum.COMPLETE : WiMoveStageEnum.PLANNED;
        assertEquals("WI move stage must be: ", expectedMSTG[0], interblockJobTestData.getCarryWi().getWiMoveStage());
    }).throwIfError();

  }

			/*    -----------------------------------------------------------------------
				   -------------   Helper Methods  Landside       ---------------------
					* ----------------------------------------------------------------------*/

  private void deckToDestinationTz(final TlsInterblockJobTestData inData) throws BizViolation {
    startHibernateAtYard1111();

    // Finds the transfer zone WI for the carry WI and CHE, or creates it if there is none; the
    // assertions below check that the carry WI's to-position is now a transfer zone.
    ControlTestUtils.findOrCreateTransferZoneWorkInstruction(inData.getCarryWi(),
                                                             QueueServerClass.getAsynchronousTransferTypeRequest(true),
                                                             inData.getCarryChe());



    final WorkInstruction carryWi = inData.getCarryWi();
    assertNotNull(carryWi);

    final LocPosition carryWiToPos = carryWi.getWiToPosition();

    assertNotNull(carryWiToPos);
    assertTrue(carryWiToPos.isTransferZone());

    endHibernate();


  }

  /**
   * Landside Unordered Move (Section-3):  (Scenario-23)
   * Goal: Ensure that unordered Ash Load Unsolicited Move from Block Yard Stack to WS1
   * are treated as unordered move and cause no problem to TLS controlled scenarios.
   */
  public void testUnorderedMoveSection3Case23() throws Exception {
    // This is a load from the yard stack that ends at WS track 09.
    runAshUnsolicitedGroundToPos(initLoadData(), POS_IN_WS_TZ_09_ECS_FORMAT);
  }

  /**
   * Landside Unordered Move (Section-3):  (Scenario-24)
   * Goal: Ensure that unordered Ash Load Unsolicited Move from Block Yard Stack to QC TP
   * are treated as unordered move and cause no problem to TLS controlled scenarios.
   */
  public void testUnorderedMoveSection3Case24() throws Exception {
    // Same as Scenario-23, but the ground goes to the QC transfer point.
    runAshUnsolicitedGroundToPos(initLoadData(), TLS_POS_QC_TP);
  }

  private void runAshUnsolicitedGroundToPos(final TlsVesselLoadJobTestData inData, final String inPos) throws Exception {
    // The ground is dispatched here, yet performAshUnorderedGroundAndAssert below still grounds
    // unordered.
    performAshOrderedPickMoveAndGiveCheControlToTls(inData, DO_DISPATCH_ASH_GROUND);

    performAshUnorderedGroundAndAssert(inData, inPos);

    // For both targets, WS track and QC TP, the WI is expected to stay PLANNED after the unordered
    // ground.
    startHibernateAtYard1111();
    assertEquals("WI move stage must be: ", WiMoveStageEnum.PLANNED,
                        inData.getCarryWi().getWiMoveStage());
    endHibernate();
  }


  private TlsInterblockJobTestData initInterblockData() throws BizViolation {
    final TlsInterblockJobTestData interblockJobTestData = TlsInterblockJobTestData.getTestData();
    initData(interblockJobTestData);
    return interblockJobTestData;
  }

  private TlsVesselLoadJobTestData initLoadData() throws BizViolation {
    TlsVesselLoadJobTestData data = TlsVesselLoadJobTestData.getTestData();
    initData(data);
    return data;
  }

  /**
   * Shared by the interblock and load setups: reset, then place the AHT at the origin TZ, both in
   * one session.
   */
  private void initData(BaseSingleCntrMoveTestData inData) throws BizViolation {
    startHibernateAtYard1111();
    inData.reset();
    AgvTestUtils.positionAhtAtTz(inData.getCarryChe(), inData.getOriginTzName());
    endHibernate();
  }




  /**
   * The outbound suite grounds at the literal "QCTP.QC01"; the two values must be kept the same.
   */
  public static final String TLS_POS_QC_TP = "QCTP.QC01";
  private static final String POS_IN_WS_TZ_09_ECS_FORMAT = "WSRACK.W09.A.03.A";
  private static final String POS_IN_WS_TZ_10_ECS_FORMAT = "WSRACK.W10.A.03.A";
  /**
   * All four flags are true, so call sites pass DO_X for true and !DO_X for false; Scenario-23
   * passes a literal true, which equals DO_UNORDERED_PICK.
   */
  public static final boolean DO_UNORDERED_PICK = true;
  public static final boolean DO_DISPATCH_ASH_PICK = true;
  public static final boolean DO_DISPATCH_ASH_GROUND = true;
  public static final boolean DO_IDENTIFY_CNTR =true;

}
