package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test class for verifying RGC load balancing for a wide ranging RGC zone.
 *
 */
public class RgcMoveAssignmentForWideZonesSaTestSuite extends BaseRgcSchedulerTestCase {
	private static final String TRACK_PLAN_NAME = "TRPL1";

	public RgcMoveAssignmentForWideZonesSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Load balancing scrutiny.
	 * Scenario: Rail car balancing for ordered Rgc zone which has many moves so that the moves are balanced accordingly.
	 * Note: Here a fixed delta is used as the load balancing condition in the crude assignment.
	 * Assertion: Based on this load balancing condition, moves from the first Rgc zone get assigned to RGC0 and the remaining moves get assigned to RGC1.
	 */
	public void testBalancingWithManyMovesInFirstZoneWithFixedDeltaInCrudeAssignment() throws Exception {

		// setUp has already loaded the layout; each test only picks its move document.
		_data.setMoveDataDocument("testdata/rgcdata/WideRgcZonesMoves1.xml");

		// load unit position and additional data
		sessionForYard1111().invokeRunnable(() -> {
			// throwIfError below surfaces a failure in loading the move data here, before the
			// scheduler run.
			_data.initMoveData();
		}).throwIfError();

		final RgcTestConfigurationProvider configProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
			// All tests use a 100.0 cm minimum separation with WI sequencing on; only the
			// crude-assignment delta setting varies.
			configProvider.setMinSeparationDistanceInCm(100.0);
			configProvider.setWiSequenceEnabled(true);
		  // This is the only difference from the variable-delta test. With the fixed delta,
		  // TESTLD1201 and TESTLD1301 go to RGC1; with the default configuration they go to RGC2.
		  configProvider.setUseVariableDeltaInCrudeAssignment(false);

		runRgcScheduler(_data.getTrackPlanGkey(), configProvider);

		//Moves from the first Rgc zone get assigned to RGC0
		verifyUnitPlanned("TESTLD0201", "RGC0");
		verifyUnitPlanned("TESTLD0202", "RGC0");
		verifyUnitPlanned("TESTLD0301", "RGC0");
		verifyUnitPlanned("TESTLD0302", "RGC0");
		verifyUnitPlanned("TESTLD0401", "RGC0");
		verifyUnitPlanned("TESTLD0402", "RGC0");
		verifyUnitPlanned("TESTLD0501", "RGC0");
		verifyUnitPlanned("TESTLD0502", "RGC0");

		//Remaining moves get assigned to RGC1
		verifyUnitPlanned("TESTLD0801", "RGC1");
		verifyUnitPlanned("TESTLD0901", "RGC1");
		verifyUnitPlanned("TESTLD1201", "RGC1");
		verifyUnitPlanned("TESTLD1301", "RGC1");
	}

	/**
	 * Load balancing scrutiny .
	 * Scenario: Rail car balancing for ordered Rgc zone which has many moves so that the moves are balanced accordingly.
   * Note: Here the delta used in the crude assignment is variable.
	 * Assertion: Based on this load balancing condition, moves from the first Rgc zone get assigned to RGC0 and the remaining moves get assigned to RGC1 and RGC2.
	 */
	public void testBalancingWithManyMovesInFirstZoneWithVaribleDeltaInCrudeAssignment() throws Exception {
		_data.setMoveDataDocument("testdata/rgcdata/WideRgcZonesMoves1.xml");

		// load unit position and additional data
		sessionForYard1111().invokeRunnable(() -> {
			_data.initMoveData();
		}).throwIfError();

		final RgcTestConfigurationProvider configProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
		configProvider.setMinSeparationDistanceInCm(100.0);
		configProvider.setWiSequenceEnabled(true);

		runRgcScheduler(_data.getTrackPlanGkey(), configProvider);

		//Moves from the first Rgc zone get assigned to RGC0
		verifyUnitPlanned("TESTLD0201", "RGC0");
		verifyUnitPlanned("TESTLD0202", "RGC0");
		verifyUnitPlanned("TESTLD0301", "RGC0");
		verifyUnitPlanned("TESTLD0302", "RGC0");
		verifyUnitPlanned("TESTLD0401", "RGC0");
		verifyUnitPlanned("TESTLD0402", "RGC0");
		verifyUnitPlanned("TESTLD0501", "RGC0");
		verifyUnitPlanned("TESTLD0502", "RGC0");

		//Remaining moves get assigned to RGC1 and RGC2
		verifyUnitPlanned("TESTLD0801", "RGC1");
		verifyUnitPlanned("TESTLD0901", "RGC1");
		verifyUnitPlanned("TESTLD1201", "RGC2");
		verifyUnitPlanned("TESTLD1301", "RGC2");
	}

  /**
	 * Load balancing scrutiny.
	 * Assertion: Based on load balancing condition, moves from the second Rgc zone get assigned to RGC0, RGC1, and RGC2.
	 */
	public void testBalancingWithManyMovesInSecondZone() throws Exception {

		_data.setMoveDataDocument("testdata/rgcdata/WideRgcZonesMoves2.xml");

		// load unit position and additional data
		sessionForYard1111().invokeRunnable(() -> {
			_data.initMoveData();
		}).throwIfError();

		final RgcTestConfigurationProvider configProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
			configProvider.setMinSeparationDistanceInCm(100.0);
			configProvider.setWiSequenceEnabled(true);

		runRgcScheduler(_data.getTrackPlanGkey(), configProvider);

		//Moves get assigned to RGC0,RGC1,RGC2
		verifyUnitPlanned("TESTLD0501", "RGC0");
		verifyUnitPlanned("TESTLD0601", "RGC0");
		verifyUnitPlanned("TESTLD0701", "RGC0");
		verifyUnitPlanned("TESTLD0801", "RGC0");

		verifyUnitPlanned("TESTLD0901", "RGC1");
		verifyUnitPlanned("TESTLD1001", "RGC1");
		verifyUnitPlanned("TESTLD1101", "RGC1");
		verifyUnitPlanned("TESTLD1201", "RGC1");

		verifyUnitPlanned("TESTLD1301", "RGC2");
		verifyUnitPlanned("TESTLD1401", "RGC2");
		verifyUnitPlanned("TESTLD1501", "RGC2");
		verifyUnitPlanned("TESTLD1601", "RGC2");
	}

  /**
	 * Load balancing scrutiny.
	 * Assertion: Based on load balancing condition, moves get assigned to RGC0, RGC1, and RGC2, with the moves of the third Rgc zone on RGC2.
	 */
	public void testBalancingWithManyMovesInThirdZone() throws Exception {

		_data.setMoveDataDocument("testdata/rgcdata/WideRgcZonesMoves3.xml");

		// load unit position and additional data
		sessionForYard1111().invokeRunnable(() -> {
			_data.initMoveData();
		}).throwIfError();

		final RgcTestConfigurationProvider configProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
			configProvider.setMinSeparationDistanceInCm(100.0);
			configProvider.setWiSequenceEnabled(true);

		runRgcScheduler(_data.getTrackPlanGkey(), configProvider);

		//Moves get assigned to RGC0,RGC1,RGC2
		verifyUnitPlanned("TESTLD0801", "RGC0");

		verifyUnitPlanned("TESTLD0901", "RGC1");
		verifyUnitPlanned("TESTLD1201", "RGC1");
		verifyUnitPlanned("TESTLD1301", "RGC1");

		verifyUnitPlanned("TESTLD1701", "RGC2");
		verifyUnitPlanned("TESTLD1702", "RGC2");

		verifyUnitPlanned("TESTLD1801", "RGC2");
		verifyUnitPlanned("TESTLD1802", "RGC2");

		verifyUnitPlanned("TESTLD1901", "RGC2");
		verifyUnitPlanned("TESTLD1902", "RGC2");

		verifyUnitPlanned("TESTLD2001", "RGC2");
		verifyUnitPlanned("TESTLD2002", "RGC2");
	}

	/**
	 * An id missing from the loaded move data yields a null map entry and fails with a
	 * NullPointerException before the assertion. Must run inside a session, as verifyUnitPlanned
	 * does.
	 */
	@NotNull
	protected UnitFacilityVisit getUfvForUnitId(@NotNull String inUnitId) {
		final UnitYardVisit uyv = _data.getUnitYardVisits().get(inUnitId);
		final UnitFacilityVisit ufv = uyv.getUyvUfv();
		assertNotNull(ufv);
		return ufv;
	}

	/**
	 * A missing work instruction fails with the unit id in the message, and every planned unit
	 * must have an estimated move time. A null expected RGC skips only the CHE check.
	 */
	private static void runChecksForPlannedUfv(@NotNull UnitFacilityVisit inUfv, @Nullable String inExpectedRgcId) {
		String unitId = inUfv.getUfvUnit().getUnitId();
		final WorkInstruction wi = inUfv.getNextWorkInstruction();
		if (wi == null) {
			fail("No WI created for " + unitId);
		}
		assertNotNull(wi.getWiEstimatedMoveTime());
		if (inExpectedRgcId != null) {
			final Che rgc = wi.getWiNominatedChe();
			assertNotNull(rgc);
			// Compared by CHE short name, so expected ids are given as short names such as RGC0.
			assertEquals(inExpectedRgcId, rgc.getCheShortName());
		}
	}
	/**
	 * Shortcut for verifying that the unit is planned to a particular RGC.
	 */
	protected void verifyUnitPlanned(@NotNull String inUnitId, @NotNull String inExpectedRgcId) {
		// The checks run inside a yard session. throwIfError lets an assertion failure raised in
		// the callable fail the test; the returned true only satisfies the callable.
		sessionForYard1111().invokeCallable(() -> {
				 UnitFacilityVisit ufv = getUfvForUnitId(inUnitId);
				assertNotNull(ufv);
			runChecksForPlannedUfv(ufv, inExpectedRgcId);
				return true;
			}
		).throwIfError().getResult();
	}

	/**
	 * The purge runs before initLayoutData, so each test lays out a fresh track plan. The session
	 * is ended even if loading fails.
	 */
	@Override
	protected void setUp() throws Exception {
		startHibernateAtYard1111();
		try {
			//purge the track plan records
			RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
			_data.initLayoutData();
		} finally {
			endHibernate();
		}
	}

	/**
	 * JUnit 3 creates one instance per test method, so every test gets its own test data object.
	 */
	private final RgcSchedulerTestData _data = new RgcSchedulerTestData("testdata/rgcdata/WideRgcZonesLayout.xml", null);
}
