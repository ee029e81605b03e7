package com.talbero.control.business.tls;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.tls.TlsUnorderedJobTestData;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;

/**
 * TLS ASC unordered move scenarios without a planned WI.
 */
public class TlsAscUnorderedWithoutPlannedSaTestSuite extends BaseTlsAscUnorderedMoveTestCase {

	/**
	 * Constructor with the scenario name.
	 * @param inTestName -- name of the test case for display in the ATS log
	 */
	public TlsAscUnorderedWithoutPlannedSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Unordered move without a planned WI.
     * Goal: Ensure that a move without a plan is treated as unordered
     * move and causes no problem.
     *
	 * Flow:
     *  <ul>
     *  <li>No WI is planned for the container.</li>
     *  <li>Asc lift picks the container unordered.</li>
     *  <li>Asc lift grounds the container unordered in the Stow block.</li>
     *  </ul>
     *
	 * @throws BizViolation - test may result in business rule violation when plan is created.
	 */
	public void testUnsolicitedMove() throws BizViolation {

		// The test data is fetched before any session is open; planning, purge and reset all
		// happen in the session opened below.
		TlsUnorderedJobTestData testData = TlsUnorderedJobTestData.getTestData();

		startHibernateAtYard1111();
		// do not plan a WI
		testData.doNotAddPlannedWi();
		// purge units
		AscTestUtils.purgeUnitsWithNameLike("");
		// reset runs after doNotAddPlannedWi, so the unit is created with no planned WI, which the
		// next line checks.
		testData.reset();
		assertNull("There is a plan for this container", testData.getCarryWi());
		// The session is closed before the pick and ground helpers run.
		endHibernate();

		performAscUnorderedPickAndAssert(testData);
		performAscUnorderedGroundAndAssert(testData, POS_IN_STOW_BLOCK_ECS_FORMAT);
	}

  private static final String POS_IN_STOW_BLOCK_ECS_FORMAT = "YARD.A09.A.15.A";

}
