package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.tls.TlsUnorderedJobTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

/**
 * TLS ASH unordered move scenarios for outbound moves:
 * <p>
 * The scenarios includes unordered(IWI type) and ordered move (WI) with landside ASH lift assigned to
 *  1. Performing TLS unordered move
 *  2. Performing TLS ordered move
 *  3. Performing non-TLS unordered move
 *  4. Performing non-TLS move:
 *  5. Cancel TLS move
 *  6. Asset lost
 *  7. Non-TLS non-Solicited move
 * <p>
 *  The purpose of this suite is to test Move for outbound Rel/Load Move on ASH landside lifts
 *  where the
 *      * [IO](WS-1) -> Origin.
 *      * [IO, Load](OB TP QC) -> Destination
 */
public class TlsAshUnorderedOutboundMoveSaTestSuite extends BaseTlsAshUnorderedMoveTestCase {

  /**
   * Default constructor.
   * @param inTestName -- name of the test case for display in the ATS log
   */
  public TlsAshUnorderedOutboundMoveSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Unordered Move (Section-2):  (Scenario-23)
   * Goal: Ensure that non-TLS solicitation job, e.g. WS1 Reload move order are treated as unordered
   * move and cause no problem to TLS controlled scenarios.
   * <p>
   *  The purpose of this method is to test Move for outbound Reload Move on ASH landside lifts
   *  where the
   *      * [IO](WS-1) -> Origin.
   *      * [IO](WS-1) -> Destination
   *
   * Move Plan: W09-(Reload)-W09/A/03/A.A Landside WS1 to WS Track Move Destination.
   *
   * Invalidate Pick Method
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move.
   * 2. Agent assigned job to lift [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 3. Lift Completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testAshUnorderedMoveSection2Case23() throws BizViolation {
    // The carry WI is not dispatched here; the pick and ground are both unordered from WS-1.
    final TlsUnorderedJobTestData testData = setupMoveAshOutbound();
    performAshUnorderedPickAndAssert(testData);
    performAshUnorderedGroundAndAssert(testData, POS_DEST_WS_TZ_ECS_FORMAT);
  }

  /**
   * Unordered Move (Section-2):  (Scenario-24)
   * Goal: Ensure that non-TLS solicitation job, e.g. WS1 Reload move order are treated as unordered
   * move and cause no problem to TLS controlled scenarios.
   * <p>
   *  The purpose of this method is to test Move for outbound Reload Move on ASH landside lifts
   *  where the
   *      * [IO](WS-1) -> Origin.
   *      * the planned destination -> Destination
   *
   * Move Plan: Ash Reload Move from WS-1 to its planned destination.
   *
   * Invalidate Pick Method
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move.
   * 2. Agent assigned job to lift [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 3. Lift Completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testAshUnorderedMoveSection2Case24() throws BizViolation {
    final TlsUnorderedJobTestData testData = setupMoveAshOutbound();
    performAshUnorderedPickAndAssert(testData);
    // The ground goes to the destination already held in the test data, not to a fixed rack
    // position.
    performAshUnorderedGroundAndAssert(testData, testData.getDestinationPositionEcsFormat());
  }

  /**
   * Unordered Move (Section-2):  (Scenario-25)
   * Goal: Ensure that non-TLS solicitation job, e.g. Ash Load Move, are treated as unordered move
   * and cause no problem to TLS job.
   * <p>
   *  The purpose of this method is to test Move TLS move on landside ASH lifts
   *  where the carry wi is dispatched and the move is completed unordered.
   *      * [IO](WS-1) -> Destination
   *
   * Move Plan: Ash Load Move grounded at WS-1 instead of QC TP.
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for carry/Move for TLS job.
   * 2. System Dispatch move to [ALLOW_ASH_COMP_MOVE('Y') user dependent] unsolicited move in between TLS.
   * 3. Lifts assigned job and completes the move unordered.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testAshUnorderedMoveSection2Case25() throws BizViolation {
    // The carry WI is dispatched and the container is moved to the first TZ before the unordered
    // pick begins.
    final TlsVesselLoadJobTestData testData = setupAshMoveToQC();
    performAshUnorderedPickAndAssert(testData);
    performAshUnorderedGroundAndAssert(testData, POS_DEST_WS_TZ_ECS_FORMAT);
  }

  /**
   * Unordered Move (Section-2):  (Scenario-26)
   * Goal: Ensure that non - TLS Unsolicited Move, are treated with unordered move.
   * <p/>
   * Move with QC TP as Destination
   * Move Plan: Load (IO[To QC TP] and Load[From QC TP to Vessel] Move)
   * <p/>
   * Full production flow of the associated move type i.e
   * 1. WI Planned for TLS Move.
   * 2. The System Dispatch unsolicited move from in between TLS Moves
   * 3. ASH non-TLS Lift Pick the container [ALLOW_ASH_COMP_MOVE('Y') user dependent].
   * 4. ASH non-TLS Lift Completes the move unordered at the QC TP.
   *
   * @throws BizViolation - test may result in business rule violation when plan is created.
   */
  public void testAshUnorderedMoveSection2Case26() throws BizViolation {
    final TlsVesselLoadJobTestData testData = setupAshMoveToQC();
    performAshUnorderedPickAndAssert(testData);

    // These checks run between the pick and the ground: ASWP must already exist and ASQG must not
    // exist yet.
    sessionForYard1111().invokeRunnable(() -> {
      final String cheId = testData.getCarryChe().getCheShortName();
      //ASWP when Pick from WS track
      assertEcEvent(cheId, "ASWP", true);
      //no ASQG before the Ground at QC TP.
      assertEcEvent(cheId, "ASQG", false);

    }).throwIfError();

    // Same value as TLS_POS_QC_TP in the ground move suite.
    performAshUnorderedGroundAndAssert(testData, "QCTP.QC01");

    // ASQG is checked again after the ground, so it must appear only as a result of the QC TP
    // ground.
    sessionForYard1111().invokeRunnable(() -> {
      final String cheId = testData.getCarryChe().getCheShortName();
      //ASQG when Ground at QC TP.
      assertEcEvent(cheId, "ASQG", true);

    }).throwIfError();

  }

  private TlsUnorderedJobTestData setupMoveAshOutbound() throws BizViolation {
    startHibernateAtYard1111();
    TlsUnorderedJobTestData testData = TlsUnorderedJobTestData.getTestData();
    testData.reset();
    endHibernate();

    // A fresh session is opened to place the AHT at the origin TZ of the data that was just reset.
    startHibernateAtYard1111();
    AgvTestUtils.positionAhtAtTz(testData.getCarryChe(), testData.getOriginTzName());
    endHibernate();
    return testData;
  }

  private TlsVesselLoadJobTestData setupAshMoveToQC() throws BizViolation {
    //1. Load with QC TP destination from WS1 Track..
    startHibernateAtYard1111();
    TlsVesselLoadJobTestData testData = TlsVesselLoadJobTestData.getTestData();
    testData.reset();
    endHibernate();
    startHibernateAtYard1111();
    //dispatch container on chasis to QC TP
    WorkAssignment receiveWa = testData.dispatchCarryWi();
    // The status is set on the assignment that dispatchCarryWi returned, in the same session as
    // the dispatch.
    receiveWa.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
    endHibernate();

    // This opens and ends its own session, so it is called between the two sessions of this
    // method.
    completeAscTransferContainerOnAgv(testData);

    //2. position the AHT at the origin TZ
    startHibernateAtYard1111();
    AgvTestUtils.positionAhtAtTz(testData.getCarryChe(), testData.getOriginTzName());
    endHibernate();
    return testData;
  }


  /**
   * Moves the container to the first TZ and asserts that its last known position is a transfer
   * point; a BizViolation becomes a test failure, and the session is closed in finally.
   */
  protected void completeAscTransferContainerOnAgv(final TlsVesselLoadJobTestData inData) {
    try {
      startHibernateAtYard1111();
      inData.performMoveTo1stTz();
      ControlTestUtils.assertPosIsTp(inData.getUfv().getUfvLastKnownPosition());
    } catch (BizViolation bv) {
      failOnException("completeAscTransferContainerOnAgv", bv);
    } finally {
      endHibernate();
    }
  }

  /**
   * Same rack slot as the WS transfer zone target used by the intrastack suite.
   */
  private static final String POS_DEST_WS_TZ_ECS_FORMAT = "WSRACK.W09.A.03.A";

}
