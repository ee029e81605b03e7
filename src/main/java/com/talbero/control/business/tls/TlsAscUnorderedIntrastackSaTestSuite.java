package com.talbero.control.business.tls;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsIntrablockJobTestData;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.yard.business.YardTestUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * TLS ASC unordered move scenarios for intrastack moves and inbound moves from the transfer points.
 * The scenarios are built against the Stow block ("YARD.A09") and instantiated in the helper methods.
 */
public class TlsAscUnorderedIntrastackSaTestSuite  extends BaseTlsAscUnorderedMoveTestCase{

	/**
	 * Constructor with the scenario name.
	 * @param inTestName -- name of the test case for display in the ATS log
	 */
	public TlsAscUnorderedIntrastackSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Method to initialize
	 */
	@Override
	public void setUp() throws Exception {
      super.setUp();
      // Runs after the base setup so every scenario starts without the moves, history, TEST units
      // and ASC CHEs left by an earlier one; a failed purge fails the test instead of letting it
      // run on leftover data.
      preTestCleanup();
	}

	/**
	 * Method to perform necessary tear down steps.
	 */
	@Override
	public void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * * Unordered Move (Section-1):  (Scenario-1)
     * Goal: Ensure that non-TLS solicitation job, e.g. Intrastack shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios. 
     * 
	 * Full production flow of the associated move type i.e
	 * <ul>
	 * 	<li>System creates move without dispatching the WorkInstruction for the container</li>
	 *  <li>The lift picks the container unordered.</li>
	 *  <li>The lift grounds the container unordered in the Stow block.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testIntraStackUnsolicitedMove() throws BizViolation {
		// With false the carry WI is never dispatched, so both the pick and the ground reach the
		// lift with no WI and are handled as unordered.
		TlsIntrablockJobTestData testData = setupIntraBlockMove(false); // do not dispatch move
		performAscUnorderedPickAndAssert(testData);
		// The target is row 15 of A09, while setupIntraBlockMove puts the origin at row 02, so the
		// ground is a real shift within the block.
		performAscUnorderedGroundAndAssert(testData, POS_IN_STOW_BLOCK_ECS_FORMAT);
	}

	/**
	 * * Unordered Move (Section-1):  (Scenario-2)
     * Goal: Ensure that non-TLS solicitation job, e.g. Intrastack shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios. 
	 * <ul>
	 * 	<li>The container (Move Intrastack) is moved into the TZ without changing UFV location 
	 *  (instead only CHE[lift] and yard positionable location are updated). </li>
	 *  <li>The container has no associated TLS CTS.</li>
	 * </ul>
	 *  
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testIntraStackUnsolicitedMoveToWSTZ() throws BizViolation {
		TlsIntrablockJobTestData testData = setupIntraBlockMove(false);	// do not dispatch move
		performAscUnorderedPickAndAssert(testData);
		// Same unordered pick as the first scenario, but the container is grounded in the WS
		// transfer zone rack rather than back in the Stow block.
		performAscUnorderedGroundAndAssert(testData, POS_IN_WS_TZ_ECS_FORMAT);
        //TODO - add assertions to check for no change in UFV position.
	}


	/**
	 * * Unordered Move (Section-1):  (Scenario-3)
     * Goal: Ensure that non-TLS ordered move, e.g. Intrastack shift jobs, are treated as unordered 
     * move and cause no problem to TLS controlled scenarios. 
     * 
	 * <ul>
	 *  <li>The container (Move Intrastack) is moved into the TZ without changing 
	 *  UFV location (instead only CHE[lift] and yard positionable location are updated)</li>
	 *  <li>The container has an associated TLS CTS</li>
	 * </ul>
	 *  
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testIntraStackUnsolicitedMovetoTzASCDispatched() throws BizViolation {
		// With true the carry WI is dispatched to the lift first, yet the pick and the ground are
		// still reported unordered and must be accepted as such.
		TlsIntrablockJobTestData testData = setupIntraBlockMove(true); // dispatch move
		performAscUnorderedPickAndAssert(testData);
		performAscUnorderedGroundAndAssert(testData, POS_IN_WS_TZ_ECS_FORMAT);
	}

	/**
	 * * Unordered Move (Section-2):  (Scenario-14)
     * Goal: Ensure that non-TLS ordered move, e.g. Intrastack shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios.
     * Move Plan: LSTP to the Stow block, but the move is not dispatched.
	 *
	 * Full production flow of the associated move type i.e
	 * <ul>
	 * 	<li>System creates move but agent does not dispatch to lift.</li>
	 *  <li>Lift picks up the container from the land side transfer point unordered.</li>
	 *  <li>Lift grounds the container in the Stow block unordered.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testLandSideUnorderedSection2Case14() throws BizViolation {
		// Origin is the landside transfer point (L09), and the WI is left undispatched.
		TlsIntrablockJobTestData testData = setUpInboundMoveFromLSTP(false); // do not dispatch move
		performAscUnorderedPickAndAssert(testData);
		performAscUnorderedGroundAndAssert(testData, POS_IN_STOW_BLOCK_ECS_FORMAT);
	}

	/**
	 * * Unordered Move (Section-3):  (Scenario-13)
     * Goal: Ensure that non-TLS ordered move, e.g. Intrastack shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios.
	 *
	 * Full production flow of the associated move type i.e
	 * <ul>
	 *  <li>WI Planned</li>
	 *  <li>WI given to lift. Asc lift is assigned CTS.</li>
	 *  <li>Asc lift lifts the container. Control transferred from TLS to Asc.</li>
	 *  <li>Asc lift moves container. It does not reach container destination yet.</li>
	 *  <li>TLS Controller intervenes and manually cancels the lift and the lift positions the container on the ground again.</li>
	 *  <li>Lift completes move unordered.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testLandSideUnorderedSection3Case13() throws BizViolation {
		// The WI is dispatched here so that completeAscLiftContainer below has a carry WI and work
		// assignment to act on.
		final TlsIntrablockJobTestData testData = setUpInboundMoveFromLSTP(true); // dispatch move, will dispatch WI.
		sessionForYard1111().invokeRunnable(() -> {
		  try {
            // Lifting only to CARRY_UNDERWAY leaves the container in carry short of its
            // destination, which is the state the takeover below needs.
            testData.completeAscLiftContainer(WiMoveStageEnum.CARRY_UNDERWAY);
            // The work assignment is hydrated again from its gkey inside this session; the setup
            // session that created it has already ended.
            final WorkAssignment wa = WorkAssignment.hydrate(testData.getCarryWaGkey());
            // After TLS takes control of the WI and assignment, the ground that follows comes in
            // as an unordered move.
            TlsControlTestUtils.takeTLSControl(testData.getCarryWi(), wa);
		  } catch(Exception inEx) {
		    fail("asc lift or control transfer failed " + inEx.getMessage());
		  }
		}).throwIfError();

		// Runs only after the runnable has finished and throwIfError has been called, so the
		// ground always happens after the TLS takeover.
		performAscUnorderedGroundAndAssert(testData, POS_IN_STOW_BLOCK_ECS_FORMAT);

	}

	/**
	 * * Unordered Move (Section-3):  (Scenario-1)
     * Goal: Ensure that non-TLS ordered move, e.g. intra block shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios.
	 * <ul>
	 * 	<li>WI Planned</li>
	 *  <li>WI given to lift. Asc lift is assigned CTS.</li>
	 *  <li>Asc lift lifts the container. Control transferred from TLS to Asc.</li>
	 *  <li>Asc lift moves container. It does not reach container destination yet.</li>
	 *  <li>TLS Controller intervenes and manually cancels the lift and the lift positions the container on the ground again.</li>
	 *  <li>Lift completes move unordered.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testUnorderedMoveSection3Case1() throws BizViolation {
		// Same lift and takeover as the landside case, but the container starts in the Stow block
		// at row 02.
		final TlsIntrablockJobTestData testData = setupIntraBlockMove(true); // dispatch move, will dispatch WI.
    sessionForYard1111().invokeRunnable(() -> {
		  try {
		    testData.completeAscLiftContainer(WiMoveStageEnum.CARRY_UNDERWAY);
	      final WorkAssignment wa = WorkAssignment.hydrate(testData.getCarryWaGkey());
	      TlsControlTestUtils.takeTLSControl(testData.getCarryWi(), wa);
      } catch (Exception inEx) {
	      fail("asc lift or control transfer failed " + inEx.getMessage());
      }
		}).throwIfError();
		performAscUnorderedGroundAndAssert(testData, POS_IN_STOW_BLOCK_ECS_FORMAT);
	}
	
	/**
	 * * Unordered Move (Section-3):  (Scenario-2)
     * Goal: Ensure that non-TLS ordered move, e.g. Intrastack shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios.
	 * <ul>
	 * 	<li>WI Planned</li>
	 *  <li>WI given to lift. Asc lift is assigned CTS.</li>
	 *  <li>Asc lift lifts the container. Control transferred from TLS to Asc.</li>
	 *  <li>Asc lift moves container. It does not reach container destination yet.</li>
	 *  <li>TLS Controller intervenes and manually cancels the lift and the lift positions the container on the ground again.</li>
	 *  <li>Lift completes move unordered.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testUnorderedMoveSection3Case2() throws BizViolation {
		// Differs from Scenario-1 only in the ground target: the WS transfer zone instead of the
		// Stow block.
		final TlsIntrablockJobTestData testData = setupIntraBlockMove(true); // dispatch move, will dispatch WI.
    sessionForYard1111().invokeRunnable(() -> {
      try {
        testData.completeAscLiftContainer(WiMoveStageEnum.CARRY_UNDERWAY);
        final WorkAssignment wa = WorkAssignment.hydrate(testData.getCarryWaGkey());
        TlsControlTestUtils.takeTLSControl(testData.getCarryWi(), wa);
      } catch (Exception inEx) {
        fail("asc lift or control transfer failed " + inEx.getMessage());
      }
    }).throwIfError();
		performAscUnorderedGroundAndAssert(testData, POS_IN_WS_TZ_ECS_FORMAT);
	}

	/**
	 * * Unordered Move (Section-3):  (Scenario-11)
     * Goal: Ensure that non-TLS ordered move, e.g. intra block shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios.
	 * <ul>
	 * 	<li>WI Planned</li>
	 *  <li>WI given to lift. Asc lift is assigned CTS.</li>
	 *  <li>Asc lift lifts the container. Control transferred from TLS to Asc.</li>
	 *  <li>Asc lift moves container. It does not reach container destination yet.</li>
	 *  <li>TLS Controller intervenes and manually cancels the lift and the lift positions the container on the ground again.</li>
	 *  <li>Lift completes move unordered.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testUnorderedMoveSection3Case11() throws BizViolation {
		// Origin is the WS transfer point (W09 rack 01) instead of a Stow block position.
		final TlsIntrablockJobTestData testData = setUpInboundMoveFromWSTP(true); // dispatch move. will dispatch WI.
    sessionForYard1111().invokeRunnable(() -> {
      try {
        testData.completeAscLiftContainer(WiMoveStageEnum.CARRY_UNDERWAY);
        final WorkAssignment wa = WorkAssignment.hydrate(testData.getCarryWaGkey());
        TlsControlTestUtils.takeTLSControl(testData.getCarryWi(), wa);
      } catch (Exception inEx) {
        fail("asc lift or control transfer failed " + inEx.getMessage());
      }
    }).throwIfError();

		// Grounding at the WS transfer zone does not finish the move, so the WI is expected to be
		// back in PLANNED.
		performAscUnorderedGroundAndAssert(testData, POS_IN_WS_TZ_ECS_FORMAT);
    sessionForYard1111().invokeRunnable(() -> {
      assertEquals("WI is not in Planned State", WiMoveStageEnum.PLANNED,
                          testData.getCarryWi().getWiMoveStage());
    }).throwIfError();
	}


	/**
	 * * Unordered Move (Section-3):  (Scenario-12)
     * Goal: Ensure that non-TLS ordered move, e.g. intra block shift jobs, are treated as unordered
     * move and cause no problem to TLS controlled scenarios.
	 * <ul>
	 * 	<li>WI Planned</li>
	 *  <li>WI given to lift. Asc lift is assigned CTS.</li>
	 *  <li>Asc lift lifts the container. Control transferred from TLS to Asc.</li>
	 *  <li>Asc lift moves container. It does not reach container destination yet.</li>
	 *  <li>TLS Controller intervenes and manually cancels the lift and the lift positions the container on the ground again.</li>
	 *  <li>Lift completes move unordered.</li>
	 * </ul>
	 * 
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testUnorderedMoveSection3Case12() throws BizViolation {
		final TlsIntrablockJobTestData testData = setUpInboundMoveFromWSTP(true); // dispatch move. will dispatch WI.
    sessionForYard1111().invokeRunnable(() -> {
      try {
        testData.completeAscLiftContainer(WiMoveStageEnum.CARRY_UNDERWAY);
        final WorkAssignment wa = WorkAssignment.hydrate(testData.getCarryWaGkey());
        TlsControlTestUtils.takeTLSControl(testData.getCarryWi(), wa);
      } catch (Exception inEx) {
        fail("asc lift or control transfer failed " + inEx.getMessage());
      }
    }).throwIfError();

		// Same setup as Scenario-11, but grounding in the Stow block finishes the move.
		performAscUnorderedGroundAndAssert(testData, POS_IN_STOW_BLOCK_ECS_FORMAT);
    sessionForYard1111().invokeRunnable(() -> {
      // Unlike Scenario-11, reaching the Stow block is expected to take the WI to COMPLETE.
      assertEquals("WI should be complete", WiMoveStageEnum.COMPLETE,
                          testData.getCarryWi().getWiMoveStage());
    }).throwIfError();
	}

  /**
	 * Container in the Stow block is set up for an intrablock move.
	 * 
	 * @param inDispatchAsc -- boolean used to determine whether or not to dispatch the AscMove.
	 * @return -- testData created for subsequent tests to use.
	 * @throws BizViolation -- code does not throw business violations (directly).
	 */
  private TlsIntrablockJobTestData setupIntraBlockMove(boolean inDispatchAsc) throws BizViolation {
    // The setup runs in its own session and ends it before returning; the pick and ground helpers
    // then use the returned data.
    startHibernateAtYard1111();
    final TlsIntrablockJobTestData data = TlsIntrablockJobTestData.getTestData();
      data.setOrigin("A09A02.A");
      // Origin parts are block, "A", "02", "A" and must describe the same slot as the ECS form set
      // on the next line.
      data.setOriginParts(new PositionParts(new String[]{data.getAscBlock(), "A", "02", "A"}));
      // Derived from the Stow target by replacing ".15." with ".02.": "YARD.A09.A.15.A" becomes
      // "YARD.A09.A.02.A". If the target loses its ".15." segment, the replace does nothing and
      // origin and target become the same slot.
      data.setOriginPositionEcsFormat(POS_IN_STOW_BLOCK_ECS_FORMAT.replace(".15.", ".02."));
      // The origin is set before reset; the cache rebuild and the optional dispatch come after it.
      data.reset();

		// rebuild the live positionable cache so the new ufv is found
      YardTestUtils.rebuildLivePositionableCacheForYard(getYrd1111().getYrdGkey());

      // Dispatching happens in the same session as the reset, before endHibernate.
      if (inDispatchAsc) {
        data.dispatchCarryWi();
      }
    endHibernate();
	  return data;
  }

	/**
	 * Inbound Container from a WS 09 Track is set up for a move to the yard.
	 * 
	 * @param inDispatchAsc -- boolean used to determine whether or not to dispatch the AscMove.
	 * @return -- testData created for subsequent tests to use.
	 * @throws BizViolation -- code does not throw business violations (directly).
	 */
  private TlsIntrablockJobTestData setUpInboundMoveFromWSTP(boolean inDispatchAsc) throws BizViolation {
    startHibernateAtYard1111();
    final TlsIntrablockJobTestData data = TlsIntrablockJobTestData.getTestData();
      data.setOrigin("W09A01.A");
      data.setOriginParts(new PositionParts(new String[]{data.getWsBlockTz(), "A", "01", "A"}));
      // The ECS form is written out in full instead of being built from getWsBlockTz(), so it has
      // to be kept in step with the parts on the line above.
      data.setOriginPositionEcsFormat("YARD.W09.A.01.A");
      data.reset();

		// rebuild the live positionable cache so the new ufv is found
      YardTestUtils.rebuildLivePositionableCacheForYard(getYrd1111().getYrdGkey());
      if (inDispatchAsc) {
        data.dispatchCarryWi();
      }
    endHibernate();

		return data;
  }

	/**
	 * Inbound Container from a LS 09 Track is set up for a move to the yard.
	 * 
	 * @param inDispatchAsc -- boolean used to determine whether or not to dispatch the AscMove.
	 * @return -- testData created for subsequent tests to use.
	 * @throws BizViolation -- code does not throw business violations (directly).
	 */
  private TlsIntrablockJobTestData setUpInboundMoveFromLSTP(boolean inDispatchAsc) throws BizViolation {
    startHibernateAtYard1111();
    final TlsIntrablockJobTestData data = TlsIntrablockJobTestData.getTestData();
      data.setOrigin("L09A01.A");
      data.setOriginParts(new PositionParts(new String[]{data.getLsBlockTz(), "A", "01", "A"}));
      // Written out in full like the WS variant; it must name the same slot as getLsBlockTz() with
      // "A", "01", "A".
      data.setOriginPositionEcsFormat("YARD.L09.A.01.A");
      data.reset();

		// rebuild the live positionable cache so the new ufv is found
      YardTestUtils.rebuildLivePositionableCacheForYard(getYrd1111().getYrdGkey());
      if (inDispatchAsc) {
        data.dispatchCarryWi();
      }
    endHibernate();

		return data;
  }


	/**
	 * Need to clean everything up before starting: moves, history, test units and ASC CHEs.
	 */
  private void preTestCleanup() {
	  // endHibernate runs in the finally block, so the session is closed even when a purge throws.
	  try {
      startHibernateAtYard1111();

      // Blow away all moves and history.
      ControlTestUtils.purgeMovesAndHistory();
      // Only units whose name matches "TEST" are purged; other units in the yard stay in place.
      AscTestUtils.purgeUnitsWithNameLike("TEST");
      // Only ASC CHEs are purged; CHEs of other kinds are kept.
      ControlTestUtils.purgeChes(CheKindEnum.ASC);

      LOGGER.info("pre test cleanup completes");

    } catch (Exception inEx) {
      // The full stack trace goes to the log, because the fail message below carries only the
      // exception message.
      LOGGER.error("Entity Purge failed" + CarinaUtils.getStackTrace(inEx));
      fail("failed to purge entities: " + inEx.getMessage());
    } finally {
      endHibernate();
    }

  }
  
  /**
   * setupIntraBlockMove builds its origin by replacing ".15." in this value, so the value must
   * keep that segment.
   */
  private static final String POS_IN_STOW_BLOCK_ECS_FORMAT = "YARD.A09.A.15.A";
  /**
   * The WS transfer zone target, rack W09 slot 03.
   */
  private static final String POS_IN_WS_TZ_ECS_FORMAT = "WSRACK.W09.A.03.A";
  private static final Logger LOGGER = Logger.getLogger(TlsAscUnorderedIntrastackSaTestSuite.class);
}
