/*
 * Tests discharge swapping, where a container lifted off the vessel is put on a different AGV from
 * the one its carry work instruction was dispatched to. After the swap, the tests check which work
 * assignment each work instruction is linked to, which CHE carries it, and whether a swap service
 * event exists. Each test builds DischargeSwappingTestData fixtures with the inherited
 * initTestData and dispatches carry work. It then drives the receiving AGV to the quay crane,
 * discharges a container onto it, completes the load, and reloads work assignments by gkey in a
 * fresh session before asserting. Sessions are split either with
 * startHibernateAtYard1111/endHibernate pairs or with
 * sessionForYard1111().invokeRunnable(...).throwIfError(), so each step reads what the previous
 * session wrote. setUp and tearDown switch the bento processing setting to "N4" and back, and
 * tearDown also resets AGV01 and AGV02 to the AGV kind that the slot-on-carriage tests change.
 */
package com.talbero.control.business.model.dischargeswapping;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.VesselDschPlannedToWheeledAreaTestData;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * The fixture helpers (initTestData, the assert* checks, the session helpers,
 * prepareStaleTwinLinkTestData) come from BaseDischSwappingTestCase. Tests here only sequence them
 * and choose which AGV positions to discharge onto.
 */
public class DischargeSwappingSaTestSuite extends BaseDischSwappingTestCase {
	
	/**
	 * Passes the test name straight to the base class, which uses the name-taking constructor
	 * style of a JUnit 3 test case.
	 */
	public DischargeSwappingSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * The base setup runs first, so the yard session used below is available before the setting is
	 * read and overwritten.
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();
		// Reads the current value before overwriting it so tearDown can put it back. The setting
		// is held as a String array and only its first element is kept.
		sessionForYard1111().invokeRunnable(() -> {
        String[] setting = (String[]) getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
        _originalBentoProcessingSetting = setting[0];
        // Forces the bento processing mechanism to "N4" for the whole suite. throwIfError rethrows
        // any failure from the session so setup does not continue silently.
        setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
}).throwIfError();
	}
	
	/**
	 * Undoes what setUp and the tests changed, inside one yard session, before the base teardown
	 * closes things down.
	 */
	@AfterTest
	@Override
	protected void tearDown() throws Exception {
		sessionForYard1111().invokeRunnable(() -> {
        // Restores the value captured in setUp; if setUp never reached that assignment, the field
        // is still null and null is what gets passed here.
        setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
        // The slot-on-carriage tests convert AGV01 and AGV02 to auto trucks, so both CHEs are set
        // back to the AGV kind for later suites.
        ControlTestUtils.resetCheKindToAgv("AGV01");
        ControlTestUtils.resetCheKindToAgv("AGV02");
}).throwIfError();
		// Called last, after the session work above, so the base class tears down only once the
		// restore has run.
		super.tearDown();
	}
	
	
    /*
     * @Test_Scenario: Test Swapping the work instruction from one agv to another in Discharge operations.
     * @Test_Steps:
     * 						Create 2 discharge wis for TOC TEST1434001 and TEST1434002. assign to(AGV01, AGV02) and complete the discharge of TOC TEST1434001
     * 						on AGV02.
     * @Test_Verify:			After discharge the wi status of TOC TEST1434001 (gkey100) should be linked to wa of TEST1434002.
     * 						   and wi of TEST1434002(gkey200) should be linked to wa of TEST1434001. The con move history of AGV02 Che Should have TEST1434001(gkey100). 
     * 						   and should have a service event for this swap.
     */
    
	public void testBasicDischSwapping() throws BizViolation {

			// Initialize the test data for discharge swapping
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			// Both containers get their own AGV, 100L and 200L are the per-fixture values passed
			// alongside, and only AGV02 will be driven to the crane.
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

			// Dispatching both carry WIs happens in one session so both work assignments exist
			// before either AGV moves.
			startHibernateAtYard1111();

			// Dispatch two discharge WIs to AGV01 and AGV02
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			WorkAssignment wa2 = testData2.dispatchCarryWi();
			// The session is closed and reopened, and wa2 is reloaded by its gkey so the next
			// steps work on the persisted assignment rather than the instance from the closed
			// session.
			endHibernate();
			startHibernateAtYard1111();
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());

			// Only AGV02 goes to the crane, making it the AGV that receives testData1's container
			// instead of testData2's.
			testData2.processAgvToQcToLoad();

			// Discharge container on AGV02 (should swap with testData1)
			testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");

			// Completing the load on wa2 is what finalises the swap; the assertions run only after
			// a new session is opened.
			testData2.completeAgvLoadedAtQc(wa2);
			endHibernate();

			startHibernateAtYard1111();

			// After swap, wi1 should be linked to wa2, wi2 to wa1, and move history on AGV02 should include wi1

			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			// Both assignments are reloaded by gkey so the links checked below reflect what the
			// swap committed.
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			// The WIs are fetched again through the fixtures rather than held across sessions.
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();

			// A full swap exchanges assignments in both directions: wi1 now rides on AGV02's
			// assignment and wi2 takes AGV01's.
			assertWiLinkedToWa(wi1, wa2);
			assertWiLinkedToWa(wi2, wa1);
			// AGV02's carry move history must name wi1, showing the CHE that physically received
			// the container is recorded as carrying it.
			assertCarryMoveHistory(testData2.getCarryChe(), wi1);

			// Service event should exist for the swap (AGV02 -> AGV01)

			assertServiceEventExistsForSwap(wa2, wa1);
			// Closes the verification session; nothing after this depends on it.
			endHibernate();
	}

	/**
	 * Checks job step projections across a swap. Only testData2 is dispatched; the projections
	 * start SINGLE, become TWIN_BOTH after the discharge and a reschedule, and return to SINGLE
	 * once the load completes and testData1's laden dispatch flag is cleared. A laden dispatch
	 * then creates a new assignment and leaves wa2 with at most three projections.
	 */
	public void testJspPurgeAtDischSwapping() throws BizViolation {

			// Initialize test data for two containers and assign to AGV01 and AGV02

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			// testData1 is never dispatched here; its container only serves as the one discharged
			// onto AGV02.
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

			startHibernateAtYard1111();

			// Dispatch WI for testData2 to AGV02, move container to Qc, and check JSPs

			WorkAssignment wa2 = testData2.dispatchCarryWi();
			endHibernate();

			// Move the container from AGV to the quay crane

			startHibernateAtYard1111();
			// Reloaded in the new session before processAgvToQcToLoad so the AGV flow acts on the
			// committed assignment.
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			testData2.processAgvToQcToLoad();

			endHibernate();

			startHibernateAtYard1111();
			// Opened again so the projection checks read projections persisted by the previous
			// session.
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());

			// Assert that testData2 job step projections are not empty

			assertTrue("JSPs are empty for: " + wa2.describeWa(), !wa2.getWorkassignmentJobStepProjections().isEmpty());

			// Assert that job step projection execution order is SINGLE

			assertJobExecutionOrder(wa2.getWorkassignmentJobStepProjections(), JobExecutionOrderEnum.SINGLE);

			// Discharge container on AGV
			
			testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");
			// The discharge alone is not enough for the assertion below; rescheduling recomputes
			// wa2's projections so the TWIN_BOTH order can be observed.
			getJobStepManager().rescheduleJobStepProjection(wa2);
			endHibernate();

			startHibernateAtYard1111();
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());

			// Assert that job step projection execution order is TWIN_BOTH
			
			assertJobExecutionOrder(wa2.getWorkassignmentJobStepProjections(), JobExecutionOrderEnum.TWIN_BOTH);

			// Completing the load on wa2 is what lets the projection order fall back from
			// TWIN_BOTH.
			testData2.completeAgvLoadedAtQc(wa2);

			// Clear the laden dispatch request of the testData1 wi
			testData1.getCarryWi().setLadenDispatchRequested(Boolean.FALSE);
			// The flag change is flushed before the session ends so the next session's reload sees
			// it.
			_hibernateApi.flush();
			endHibernate();

			startHibernateAtYard1111();
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());

			// Assert that job step projection execution order is SINGLE again

			assertJobExecutionOrder(wa2.getWorkassignmentJobStepProjections(), JobExecutionOrderEnum.SINGLE);

			// Dispatch the laden ITV
			WorkAssignment wa3 = getControlDispatcher().dispatchItvIfLaden(wa2, false);
			// dispatchItvIfLaden returns null when it dispatches nothing, so a null here means the
			// laden split did not happen.
			assertNotNull("Could not dispatch laden WA", wa3);

			endHibernate();

			startHibernateAtYard1111();

			// Both assignments are reloaded so wa3's projections and wa2's remaining ones are read
			// from committed state.
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());

			assertTrue("JSPs are empty for: " + wa3.describeWa(), !wa3.getWorkassignmentJobStepProjections().isEmpty());

			// Refreshing wa2 discards any cached projection collection so the size check counts
			// what is stored now.
			_hibernateApi.refresh(wa2);
			// The check only caps the count at three; for example, two or three remaining
			// projections pass, and four fail with "aren't split".
			assertTrue("JSPs aren't split for: " + wa2.describeWa(), wa2.getWorkassignmentJobStepProjections().size() <= 3);

			endHibernate();
	}
	
	/**
	 * Checks every projection in the collection against the expected order and fails on the first
	 * mismatch. An empty collection passes without checking anything, which is why the callers
	 * check non-emptiness where it matters.
	 */
	private void assertJobExecutionOrder(Collection<JobStepProjection> inJsps, JobExecutionOrderEnum inJobExecutionOrderEnum) {

			for (JobStepProjection jsp : inJsps) {
					assertEquals("Job step projection execution order mismatch", inJobExecutionOrderEnum, jsp.getJobExecutionOrder());
			}
	}

    /**
     * testData1 and testData2 are twins on AGV01 and testData3's WI is never dispatched.
     * Discharging testData3's container onto AGV01 should hand wa1 to wi3, make both twin WIs
     * dispatchable again, and keep a rack transfer recommendation on wi3.
     */
    public void testSwapWithNonDispatchedWI() throws BizViolation {
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 200L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010188", "010221.1", "AGV02", 200L);

			startHibernateAtYard1111();
			testData1.twinWith(testData2);
			endHibernate();

			startHibernateAtYard1111();
			// The equipment type chosen here is what drives the decking restriction expected
			// later; the sibling test uses "20T0" and expects TRANSFER_DIRECT instead.
			final String eqType20Tank = "2200";
			// The type is changed through the unit's primary equipment before dispatch so the swap
			// sees the upgraded type.
			testData3.getCarryWi().getWiUfv().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);


			// Only the twin pair is dispatched; wi1 is kept here but reloaded later.
			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			WorkInstruction wi1 = testData1.getCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			testData1.processAgvToQcToLoad();

			// testData3's container goes onto AGV01 even though wi3 has no assignment of its own,
			// so this is a takeover of wa1 rather than an exchange.
			testData3.dischargeContainerOnAgv("AGV.AGV01.C.F");
			testData1.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			WorkInstruction wi3 = testData3.getCarryWi();
			// The restriction is read through the generic field accessor and must remain
			// TRANSFER_RACK after the swap.
			assertTrue("Transfer type recommendation is lost during discharge swap/steal",
					DeckingRestrictionEnum.TRANSFER_RACK.equals((DeckingRestrictionEnum) wi3.getFieldValue(MovesField.WI_DECKING_RESTRICT)));
			// Both twins lose their ride on wa1 and return to the dispatchable pool, since nothing
			// was exchanged back to them.
			assertWiItvDispatchable(wi1);
			assertWiItvDispatchable(wi2);
			assertWiLinkedToWa(wi3, wa1);
			assertCheIsCarryingWis(testData1.getCarryChe(), wi3);
			// With no assignment on the other side, the swap event is expected with a null
			// counterpart.
			assertServiceEventExistsForSwap(wa1, (WorkAssignment) null);
			endHibernate();
	}

    /**
     * Same flow as testSwapWithNonDispatchedWI; the only change is the equipment type "20T0" on
     * testData3, and the expected restriction becomes TRANSFER_DIRECT.
     */
    public void testSwapDispatchedWiThatIsNotRackSuitable() throws BizViolation {
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 200L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010188", "010221.1", "AGV02", 200L);

			startHibernateAtYard1111();
			testData1.twinWith(testData2);
			endHibernate();

			startHibernateAtYard1111();
			// This is the only value that differs from the previous test; it makes wi3's
			// restriction come out as TRANSFER_DIRECT.
			final String eqType20Tank = "20T0";
			testData3.getCarryWi().getWiUfv().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);


			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			WorkInstruction wi1 = testData1.getCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			testData1.processAgvToQcToLoad();

			testData3.dischargeContainerOnAgv("AGV.AGV01.C.F");
			testData1.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			WorkInstruction wi3 = testData3.getCarryWi();
			// The message ties the expected TRANSFER_DIRECT to rack suitability worked out for the
			// upgraded type.
			assertTrue("Transfer type recommendation not set based on the rack suitability",
					DeckingRestrictionEnum.TRANSFER_DIRECT.equals((DeckingRestrictionEnum) wi3.getFieldValue(MovesField.WI_DECKING_RESTRICT)));
			assertWiItvDispatchable(wi1);
			assertWiItvDispatchable(wi2);
			assertWiLinkedToWa(wi3, wa1);
			assertCheIsCarryingWis(testData1.getCarryChe(), wi3);
			assertServiceEventExistsForSwap(wa1, (WorkAssignment) null);
			endHibernate();
	}

	/**
	 * Three single AGVs are dispatched. testData1's container lands on AGV03, skipping AGV02, and
	 * then testData2's container lands on AGV01. This chains two swaps so wi3 moves first to wa1
	 * and then on to wa2.
	 */
	public void testSwapBySkippingOneInQueue() throws BizViolation {

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);
			// AGV03 is a third CHE; tearDown resets only AGV01 and AGV02, and this test does not
			// change AGV03's kind.
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010195", "010221.1", "AGV03", 300L);

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			WorkAssignment wa2 = testData2.dispatchCarryWi();
			WorkAssignment wa3 = testData3.dispatchCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());
			// Only AGV03 goes to the crane in this first round, so AGV02 is bypassed.
			testData3.processAgvToQcToLoad();

			// discharge of testData1's container will swap with testData3.
			// After discharge the wi1 should be linked to wa3 and wi3 should be linked to wa1

			testData1.dischargeContainerOnAgv("AGV.AGV03.C.F");
			// Completing AGV03's load settles the first exchange before it is verified.
			testData3.completeAgvLoadedAtQc(wa3);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());

			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi3 = testData3.getCarryWi();

			assertWiLinkedToWa(wi1, wa3);
			assertWiLinkedToWa(wi3, wa1);
			assertServiceEventExistsForSwap(wa3, wa1);
			endHibernate();

			// Second round: wa1 is reloaded because AGV01 now carries the assignment that wi3 took
			// over.
			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());

			testData1.processAgvToQcToLoad();

			// discharge of testData2's container on AGV01: wi2 should be linked to wa1 and wi3 to wa2

			testData2.dischargeContainerOnAgv("AGV.AGV01.C.F");
			// After this load completes, wi3 should be handed on to wa2, the assignment that
			// testData2's WI has just left.
			testData1.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wa3 = WorkAssignment.hydrate(wa3.getWorkassignmentGkey());

			wi3 = testData3.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();

			assertWiLinkedToWa(wi2, wa1);
			// wi3 has now moved twice: from wa3 to wa1 in the first round, then from wa1 to wa2
			// here.
			assertWiLinkedToWa(wi3, wa2);
			// The second event is recorded between wa1 and wa2, not wa3, because those are the
			// assignments that traded WIs this time.
			assertServiceEventExistsForSwap(wa1, wa2);
			endHibernate();

	}

	/**
	 * A twin is dispatched to AGV01 but only testData1's container is discharged onto it, so the
	 * other twin WI must become dispatchable again.
	 */
	public void testDischOneOfTwin() throws BizViolation {

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			// Both fixtures use AGV01 and 100L, forming the pair that is twinned below.
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);

			startHibernateAtYard1111();
			testData1.twinWith(testData2);
			endHibernate();

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			testData1.processAgvToQcToLoad();
			// The container goes onto its own AGV, so no swap with another AGV is involved; only
			// the twin is split.
			testData1.dischargeContainerOnAgv("AGV.AGV01.C.F");
			testData1.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			// wi2 is the half that was not discharged, so it is released for a new ITV dispatch.
			assertWiItvDispatchable(wi2);
			endHibernate();
	}

	/**
	 * Two twin pairs on AGV01 and AGV02. First only testData1's container lands on AGV02, then
	 * only testData4's lands on AGV01. The test checks that each single discharge takes over the
	 * other twin's assignment while leaving the undischarged halves dispatchable.
	 */
	public void testDischOneOfTwinOnDifferentAgv() throws BizViolation {

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "010161.1", "AGV02", 200L);
			DischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "010181.1", "AGV02", 200L);

			startHibernateAtYard1111();
			testData1.twinWith(testData2);
			testData3.twinWith(testData4);
			endHibernate();

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			// The second pair is dispatched through testData3, so wa2 covers both testData3 and
			// testData4.
			WorkAssignment wa2 = testData3.dispatchCarryWiAsTwin();
			endHibernate();

			startHibernateAtYard1111();
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			testData3.processAgvToQcToLoad();
			// A single container from the AGV01 twin is put on AGV02, which was expecting a twin.
			testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");
			testData3.completeAgvLoadedAtQc(wa2);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());

			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			WorkInstruction wi3 = testData3.getCarryWi();
			WorkInstruction wi4 = testData4.getCarryWi();

			// wi1 rides wa2 while wi2 keeps wa1, so the first pair is split across both
			// assignments.
			assertWiLinkedToWa(wi1, wa2);
			assertWiLinkedToWa(wi2, wa1);
			// wi4 lost its place on wa2 to wi1 and is released.
			assertWiItvDispatchable(wi4);
			assertServiceEventExistsForSwap(wa2, wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			testData1.processAgvToQcToLoad();
			// AGV01 now receives testData4's single container; its remaining WI, wi2, is
			// displaced.
			testData4.dischargeContainerOnAgv("AGV.AGV01.C.F");
			testData1.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());

			wi2 = testData2.getCarryWi();
			wi3 = testData3.getCarryWi();
			wi4 = testData4.getCarryWi();

			// After both rounds, wi4 is on wa1 and both wi2 and wi3 are dispatchable again.
			assertWiLinkedToWa(wi4, wa1);
			assertWiItvDispatchable(wi2);
			assertWiItvDispatchable(wi3);
			endHibernate();
	}

	/**
	 *  Swapping twin with twin:
	 * 		Dispatch container T1 and T2 to AGV01 and T3, T4 to AGV02. discharge T1, T2 on AGV02.
	 * 		After the discharge T3, T4's wis should be linked to wa of T1, T2 and vice versa without error.
	 *
	 * @throws BizViolation
	 */
	public void testSwapTwinDischarge() throws BizViolation {

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "010161.1", "AGV02", 200L);
			DischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "010181.1", "AGV02", 200L);

			startHibernateAtYard1111();
			testData1.twinWith(testData2);
			// Both pairs are twinned before any dispatch so each dispatchCarryWiAsTwin yields one
			// assignment per pair.
			testData3.twinWith(testData4);
			endHibernate();

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			WorkAssignment wa2 = testData3.dispatchCarryWiAsTwin();
			endHibernate();

			startHibernateAtYard1111();
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			testData3.processAgvToQcToLoad();
			// Both containers of the first twin go onto AGV02's front and rear slots in one twin
			// discharge.
			testData1.dischargeContainerOnAgvAsTwin("AGV.AGV02.F.F", "AGV.AGV02.R.F");
			testData3.completeAgvLoadedAtQc(wa2);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());

			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			// Both WIs of the discharged twin end up on wa2, and below both WIs of the other twin
			// end up on wa1.
			assertWiLinkedToWa(wi1, wa2);
			assertWiLinkedToWa(wi2, wa2);
			// One event covers the whole twin exchange between the two assignments.
			assertServiceEventExistsForSwap(wa2, wa1);

			WorkInstruction wi3 = testData3.getCarryWi();
			WorkInstruction wi4 = testData4.getCarryWi();
			assertWiLinkedToWa(wi3, wa1);
			assertWiLinkedToWa(wi4, wa1);
			endHibernate();
	}
	
    /**
     * Both containers are first discharged to the crane platform, so their carry WIs are in
     * FETCH_UNDERWAY. testData1's container is then moved onto AGV02 using its fetch assignment,
     * and the test checks that the swap still exchanges assignments fully.
     */
    public void testDischSwapFetchUnderwayContainers() throws BizViolation {

			// The longer initTestData form passes null for the second argument and names a crane
			// platform position, landside for testData1 and waterside for testData2.
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", null, "010184", "010201.1", "AGV01", 100L, "QCPLATFORM.QC102.LS.C");
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", null, "010186", "010241.1", "AGV02", 200L, "QCPLATFORM.QC102.WS.C");

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			WorkAssignment wa2 = testData2.dispatchCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			testData2.processAgvToQcToLoad();

			// Each container gets a crane move assignment and is put on the platform and
			// identified, which is what leaves the WI fetch-underway.
			WorkAssignment fetchWa1 = testData1.dispatchQcMove();
			testData1.dischargeToPlatformAndIdentify(fetchWa1);

			WorkAssignment fetchWa2 = testData2.dispatchQcMove();
			testData2.dischargeToPlatformAndIdentify(fetchWa2);
			endHibernate();

			startHibernateAtYard1111();
			// This is a precondition check: the swap below must start from FETCH_UNDERWAY, not
			// from a container still on the vessel.
			assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, testData1.getCarryWi().getWiMoveStage());
			assertEquals(WiMoveStageEnum.FETCH_UNDERWAY, testData2.getCarryWi().getWiMoveStage());
			endHibernate();

			startHibernateAtYard1111();
			// The fetch assignment is reloaded by primary key in this session and handed to
			// dischargeOnAgv, so the move from the platform is tied to that fetch.
			testData1.dischargeOnAgv("AGV.AGV02.C.F", WorkAssignment.hydrate(fetchWa1.getPrimaryKey()));
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());

			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			assertWiLinkedToWa(wi1, wa2);
			assertWiLinkedToWa(wi2, wa1);
			assertCarryMoveHistory(testData2.getCarryChe(), wi1);
			assertServiceEventExistsForSwap(wa2, wa1);
			endHibernate();
	}
	
    /**
     * testData2's WI is only pre-dispatched to AGV02, leaving wa2 in PENDING_DISPATCH. Its
     * container is then put on AGV01, so wi2 takes over wa1 and wi1 becomes dispatchable rather
     * than moving to the pending assignment.
     */
    public void testSwapFromPredispatchedAgv() throws BizViolation {

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			WorkAssignment wa2 = testData2.preDispatchWi();
			// The swap case depends on wa2 being PENDING_DISPATCH and not dispatched, so this is
			// checked before any movement.
			assertEquals("Work Assignment status should be ", WaStatusEnum.PENDING_DISPATCH, wa2.getWorkassignmentStatusEnum());
			assertWiLinkedToWa(testData2.getCarryWi(), wa2);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			testData1.processAgvToQcToLoad();
			testData2.dischargeContainerOnAgv("AGV.AGV01.C.F");
			// testData2's fixture completes the load, passing wa1, because its container is now
			// the one on AGV01.
			testData2.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			wa2 = WorkAssignment.hydrate(wa2.getWorkassignmentGkey());
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			assertWiLinkedToWa(wi2, wa1);
			// Unlike the full swap in testBasicDischSwapping, wi1 is not moved onto the pending
			// wa2 but is released.
			assertWiItvDispatchable(wi1);

			assertCarryMoveHistory(testData1.getCarryChe(), wi2);
			// The event is still recorded, with wa1 as the receiving assignment and wa2 as the
			// pre-dispatched one.
			assertServiceEventExistsForSwap(wa1, wa2);
			endHibernate();

	}

    /**
     * Only testData1 is dispatched, to AGV01, and its container is put on AGV02, which has no
     * assignment. After the discharge neither WI has an ITV assignment, yet AGV02's move history
     * records wi1.
     */
    public void testDischOntoIdleAgv() throws BizViolation {

			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
			// Confirms the starting state: wi1 is on wa1 and wi2 has no ITV assignment.
			assertEquals(wa1, testData1.getCarryWi().getWiItvWorkAssignment());
			assertEquals(null, testData2.getCarryWi().getWiItvWorkAssignment());
			// No processAgvToQcToLoad or completeAgvLoadedAtQc is called, because AGV02 has no
			// work assignment to drive.
			testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");
			endHibernate();

			startHibernateAtYard1111();
			assertCarryMoveHistory(testData2.getCarryChe(), testData1.getCarryWi());
			// wi1 leaves wa1 without taking any other assignment, since the receiving AGV had none
			// to give.
			assertEquals(null, testData1.getCarryWi().getWiItvWorkAssignment());
			assertEquals(null, testData2.getCarryWi().getWiItvWorkAssignment());
			endHibernate();

	}
	
	/**
	 * Note that - this test also performs steal
	 * 
	 * @throws BizViolation
	 */
	
    public void testSwapUtrWiOnAgv() throws BizViolation {
			// Create container plan to a utr and then discharge it onto the AGV
			DischargeSwappingTestData agvTestData = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);

			startHibernateAtYard1111();

			// The UTR fixture comes from a shared factory and is a different fixture type from
			// DischargeSwappingTestData.
			final VesselDschPlannedToWheeledAreaTestData utrTestData = VesselDschPlannedToWheeledAreaTestData.getDschPlannedToWheelsTestData();

			// The UTR plan's ITV position is pointed at AGV01's centre slot, so its container is
			// placed on the AGV that the other fixture dispatched.
			utrTestData.setPosOnItvEcsFormat("AGV.AGV01.C.F");
			utrTestData.reset(false);

			endHibernate();

			startHibernateAtYard1111();
			WorkAssignment agvWa = agvTestData.dispatchCarryWi();

			// A separate UTR assignment is dispatched so the test can later check that it survives
			// the swap.
			WorkAssignment utrWa = utrTestData.dispatchCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			agvWa = WorkAssignment.hydrate(agvWa.getWorkassignmentGkey());
			agvTestData.processAgvToQcToLoad();
			WorkAssignment fetchWa = utrTestData.initiateQcMove();
			// The crane move places the UTR-planned container on the ITV while AGV01 is at the
			// crane for agvTestData's load.
			utrTestData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
			agvTestData.completeAgvLoadedAtQc(agvWa);
			endHibernate();

			startHibernateAtYard1111();
			agvWa = WorkAssignment.hydrate(agvWa.getWorkassignmentGkey());
			utrWa = WorkAssignment.hydrate(utrWa.getWorkassignmentGkey());
			WorkInstruction agvWi = agvTestData.getCarryWi();
			WorkInstruction utrWi = utrTestData.getCarryWi();

			// The UTR carry wi now belongs to the AGV wa
			assertWiLinkedToWa(utrWi, agvWa);
			assertCheIsCarryingWis(agvTestData.getCarryChe(), utrWi);
			// The AGV's own WI is displaced by the UTR container and is released for dispatch.
			assertWiItvDispatchable(agvWi);

			// The UTR assignment is expected to keep status UNKNOWN rather than being cancelled,
			// even though its WI moved to the AGV assignment.
			assertEquals("UTR Work assingment should not be canceled ", WaStatusEnum.UNKNOWN, utrWa.getWorkassignmentStatusEnum());
			endHibernate();

	}
	
	/**
	 * Note that - this is with UTR on the ground
	 * 
	 * @throws BizViolation
	 */
	
    public void testUtrWiOnGround() throws BizViolation {
			// Create container plan to a utr and then discharge it to the apron
			startHibernateAtYard1111();

			// Counterpart to testSwapUtrWiOnAgv with no AGV involved. The UTR container goes
			// through the main trolley to the apron, and its WI must stay on the UTR assignment.
			final VesselDschPlannedToWheeledAreaTestData utrTestData = VesselDschPlannedToWheeledAreaTestData.getDschPlannedToWheelsTestData();
			utrTestData.reset(false);
			endHibernate();

			startHibernateAtYard1111();
			WorkAssignment utrWa = utrTestData.dispatchCarryWi();
			endHibernate();

			startHibernateAtYard1111();
			// initiateQcMove returns the crane assignment used for the next two moves.
			WorkAssignment fetchWa = utrTestData.initiateQcMove();
			utrTestData.moveFromVesselToMainTrolley(fetchWa);
			// Stopping at the apron means no ITV receives the container, so no swap is triggered.
			utrTestData.moveFromMainTrolleyToApron(fetchWa);
			endHibernate();

			startHibernateAtYard1111();
			utrWa = WorkAssignment.hydrate(utrWa.getWorkassignmentGkey());
			WorkInstruction utrWi = utrTestData.getCarryWi();

			// The carry wi belongs to UTR wa
			assertWiLinkedToWa(utrWi, utrWa);
			// Same status rule as testSwapUtrWiOnAgv: the UTR assignment must not be cancelled.
			assertEquals("UTR Work assingment should not be canceled ", WaStatusEnum.UNKNOWN, utrWa.getWorkassignmentStatusEnum());
			endHibernate();

	}
	/**
	 * When a twin is swapped to the victim agv, only the wi with the lower dispatch order stays linked to the victim wa,
	 * the other wi of the twin becomes dispatchable again.
	 */
	public void testUnDispatchTwinSwappedToVictim() throws BizViolation {
			// Twins on AGV01 and a single on AGV02. First testData3's container is put on AGV01,
			// then the twin is discharged onto AGV02. The twin half with the lower ITV dispatch
			// order is expected to stay on wa2 and the other half becomes dispatchable.
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 200L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010188", "010221.1", "AGV02", 200L);

			// Twinning runs in its own session and must be committed before the twin dispatch that
			// follows.
			sessionForYard1111().invokeRunnable(() -> testData1.twinWith(testData2)).throwIfError();
			// The helpers each use their own session and return plain gkeys, which the lambdas
			// below can capture because they are effectively final.
			Long wa1Gkey = dispatchTwinCarryWis(testData1);
			Long wa2Gkey = dispatchCarryWi(testData3);

			sessionForYard1111().invokeRunnable(() ->
					{
							testData1.processAgvToQcToLoad();
							// The twin will receive a dispatch from a victim but it will not be the first dispatch. Discharge
							// of this twin will trigger an undispatch of that second work for that twin
							testData3.dischargeContainerOnAgv("AGV.AGV01.C.F"); 
							// The assignment is reloaded inside this lambda's session rather than
							// passed in from another session.
							testData1.completeAgvLoadedAtQc(WorkAssignment.hydrate(wa1Gkey));
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(wa1Gkey);
							WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey);
			
							WorkInstruction wi1 = testData1.getCarryWi();
							WorkInstruction wi2 = testData2.getCarryWi();
							WorkInstruction wi3 = testData3.getCarryWi();
			
							// The strict comparison picks the smaller dispatch order. For example,
							// orders 1 and 2 select wi1; with equal orders, wi2 is chosen.
							WorkInstruction linkedWi = wi1.getWiItvDispatchOrder() < wi2.getWiItvDispatchOrder() ? wi1 : wi2;
							// Whichever WI was not picked above is the one expected to have been
							// undispatched.
							WorkInstruction unlinkedWi = wi1.equals(linkedWi) ? wi2 : wi1;
			
							assertWiLinkedToWa(linkedWi, wa2);
							assertWiItvDispatchable(unlinkedWi);
			
							assertWiLinkedToWa(wi3, wa1);
							assertCheIsCarryingWis(testData1.getCarryChe(), wi3);
							// The event is checked between wa1 and wa2 even though wi2 was
							// released rather than exchanged.
							assertServiceEventExistsForSwap(wa1, wa2);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(wa2Gkey);
			
							testData3.processAgvToQcToLoad();
							// The twin is discharged rear slot first, then front, the reverse of
							// testSwapTwinDischarge.
							testData1.dischargeContainerOnAgvAsTwin("AGV.AGV02.R.F", "AGV.AGV02.F.F");
							testData3.completeAgvLoadedAtQc(wa2);
			
							// Once AGV02's load completes, wa2 must hold both twin WIs again.
							assertWaHasWis(wa2, testData1.getCarryWi(), testData2.getCarryWi());
					}).throwIfError();
	}
	/**
	 * Like the previous test, but the swapped wi is discharged onto the victim agv before the twin's load completes,
	 * so the other wi of the twin stays dispatchable.
	 */
	public void testDoNotUnDispatchTwinSwappedToVictimIfCarryUnderway() throws BizViolation {
			// Twins on AGV01 with dispatch orders fixed at 1 and 2, and a single on AGV02.
			// testData1's container is put on AGV02 before AGV01's load completes, and the test
			// checks that wi2 stays dispatchable while wi1 and wi3 each end up on the other's
			// assignment.
			final DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			final DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 200L);
			final DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010188", "010221.1", "AGV02", 200L);

			startHibernateAtYard1111();
			testData1.twinWith(testData2);
			// Fixed orders make wi1 the lower-ordered half, so the expected outcome does not
			// depend on values assigned elsewhere.
			testData1.getCarryWi().updateWiItvDispatchOrder(1L);
			testData2.getCarryWi().updateWiItvDispatchOrder(2L);
			endHibernate();

			startHibernateAtYard1111();
			WorkAssignment wa1 = testData1.dispatchCarryWiAsTwin();
			// The gkey is kept as Serializable because that is what hydrate takes, and it is
			// reused across the following sessions.
			Serializable wa1Gkey = wa1.getWorkassignmentGkey();
			WorkInstruction wi1 = testData1.getCarryWi();
			WorkAssignment wa2 = testData3.dispatchCarryWi();
			Serializable wa2Gkey = wa2.getWorkassignmentGkey();
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1Gkey);
			testData1.processAgvToQcToLoad();

			// The twin will receive a dispatch from a victim but it will not be the first dispatch. Discharge
			// of this twin will not trigger an undispatch of that second work for that twin
			testData3.dischargeContainerOnAgv("AGV.AGV01.C.F");
			endHibernate();

			startHibernateAtYard1111();
			// AGV02 goes to the crane while AGV01's load is still open, so wi1's discharge onto
			// AGV02 happens while the first swap is unfinished.
			testData3.processAgvToQcToLoad();

			testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");
			endHibernate();
			
			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1Gkey);
			// AGV01's load is completed only after both discharges, in a session of its own.
			testData1.completeAgvLoadedAtQc(wa1);
			endHibernate();

			startHibernateAtYard1111();
			wa1 = WorkAssignment.hydrate(wa1Gkey);
			wa2 = WorkAssignment.hydrate(wa2Gkey);

			wi1 = testData1.getCarryWi();
			WorkInstruction wi2 = testData2.getCarryWi();
			WorkInstruction wi3 = testData3.getCarryWi();

			// wi2 was not carried by either AGV, so it must be left dispatchable rather than
			// relinked.
			assertWiItvDispatchable(wi2);
			assertWiLinkedToWa(wi3, wa1);
			assertWiLinkedToWa(wi1, wa2);
			assertCheIsCarryingWis(testData1.getCarryChe(), wi3);
			// Each AGV carries the other fixture's container: AGV01 has wi3 and AGV02 has wi1.
			assertCheIsCarryingWis(testData3.getCarryChe(), wi1);
			assertServiceEventExistsForSwap(wa1, wa2);
			endHibernate();
	}
	
    /**
     * AGV01 is put out of service before the swap. testData1's container goes onto AGV02, so wi1
     * takes wa2, but wi2 is released instead of moving to the out-of-service AGV's assignment.
     */
    public void testDischSwappingOutOfServiceAgv() throws BizViolation {
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);
			// Lambdas cannot assign captured locals, so the gkeys produced in the first session
			// are passed out through AtomicReference holders.
			AtomicReference<Long> waGkey1 = new AtomicReference<>();
			AtomicReference<Long> waGkey2 = new AtomicReference<>();

			sessionForYard1111().invokeRunnable(() ->
					{
							final WorkAssignment wa1 = testData1.dispatchCarryWi();
							final WorkAssignment wa2 = testData2.dispatchCarryWi();
							assertNotNull(wa1);
							assertNotNull(wa2);
							waGkey1.set(wa1.getWorkassignmentGkey());
							waGkey2.set(wa2.getWorkassignmentGkey());
					}).throwIfError();

			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2.get());
		
							// The status change happens in the same session as the discharge, so
							// the swap sees AGV01 as out of service.
							testData1.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
		
							testData2.processAgvToQcToLoad();
							testData1.dischargeContainerOnAgv("AGV.AGV02.C.F");
							testData2.completeAgvLoadedAtQc(wa2);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1.get());
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2.get());
		
							WorkInstruction wi1 = testData1.getCarryWi();
							WorkInstruction wi2 = testData2.getCarryWi();
		

							assertWiLinkedToWa(wi1, wa2);
							// Contrast with testBasicDischSwapping, where wi2 moves to wa1; here
							// it is left dispatchable.
							assertWiItvDispatchable(wi2);
							assertCarryMoveHistory(testData2.getCarryChe(), wi1);
							assertServiceEventExistsForSwap(wa2, wa1);
					}).throwIfError();
	}

	/**
	 * Twin pairs on AGV01 and AGV02 are set up by prepareStaleTwinLinkTestData. testData3's twin
	 * is discharged onto AGV01, and the loads are completed in separate sessions. The test checks
	 * that each assignment ends up holding, and its CHE carrying, the other pair's WIs.
	 */
	public void testTwinDischargeSwapStaleLink() throws BizViolation {
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "010161.1", "AGV02", 200L);
			DischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "010181.1", "AGV02", 200L);

			sessionForYard1111().invokeRunnable(() ->
					{
							testData1.twinWith(testData2);
							testData3.twinWith(testData4);
					}).throwIfError();

			// The base helper prepares dispatch state for both pairs; the gkeys used below are
			// read back from the fixtures afterwards.
			prepareStaleTwinLinkTestData(testData1, testData3);

			sessionForYard1111().invokeRunnable(() ->
					{
							testData3.processAgvToQcToLoad();
							// The AGV02 twin is placed onto AGV01's front and rear slots together.
							testData3.dischargeContainerOnAgvAsTwin("AGV.AGV01.F.F", "AGV.AGV01.R.F");
					}).throwIfError();

			// The gkey is read outside any session and captured by the following lambdas.
			Serializable waGkey1 = testData1.getCarryWaGkey();
			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1);
							assertNotNull(wa1);
							
							WorkInstruction wi3 = testData3.getCarryWi();
							WorkInstruction wi4 = testData4.getCarryWi();
							assertWaHasWis(wa1, wi3, wi4);
							// The CHE is taken from the reloaded assignment, so this checks the
							// CHE now linked to wa1, not a fixture's original CHE.
							assertCheIsCarryingWis(wa1.getWorkassignmentChe(), wi3, wi4);
					}).throwIfError();

			Serializable waGkey2 = testData3.getCarryWaGkey();
			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
			
							// This load completion on wa2 is what moves testData1's pair onto it,
							// as checked next.
							testData2.completeAgvLoadedAtQc(wa2);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
							assertNotNull(wa2);
							WorkInstruction wi1 = testData1.getCarryWi();
							WorkInstruction wi2 = testData2.getCarryWi();
							assertWaHasWis(wa2, wi1, wi2);
							assertCheIsCarryingWis(wa2.getWorkassignmentChe(), wi1, wi2);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1);
		
							// Completing wa1 afterwards must leave the earlier relinking of wi3
							// and wi4 in place.
							testData1.completeAgvLoadedAtQc(wa1);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(waGkey1);
							assertNotNull(wa1);

							WorkInstruction wi3 = testData3.getCarryWi();
							WorkInstruction wi4 = testData4.getCarryWi();
							// The same checks as before wa1's completion are repeated to confirm
							// nothing reverted.
							assertWaHasWis(wa1, wi3, wi4);
							assertCheIsCarryingWis(wa1.getWorkassignmentChe(), wi3, wi4);
					}).throwIfError();
	}
	/**
	 * Scenario - Swapping Twin where one wi is stale and another is just finished
    * Steps
    * 1. Sample data is {AGV1 (T1 & T2), AGV2 (T3 & T4)}, assume dispatch twin on AGV01
    * 2. ISO sends agv arrived  at apron - after container on agv - i.e. container to QC handshake. Now discharge AGV2 container on this twin
    * 3. Do not twin the discharge operation .
    * 4. Complete discharge T3 .. the twin from AGV2 arrives
    * 5. Check  the Swapped twin will be T1/T2 and AGV1 will again have T3 from AGV1
    * 
         throws Exception
    */

	public void testTwinDischargeSwapLateItvReceiveComplete() throws Exception {
			// Same stale-twin setup as testTwinDischargeSwapStaleLink, but AGV02's twin arrives at
			// AGV01 as two single crane lifts reported one at a time. The checks after each lift
			// show the assignment holding both WIs while the CHE carries only what has landed so
			// far.
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV01", 100L);
			DischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "010161.1", "AGV02", 200L);
			DischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "010181.1", "AGV02", 200L);

			sessionForYard1111().invokeRunnable(() ->
					{
							testData1.twinWith(testData2);
							testData3.twinWith(testData4);
					}).throwIfError();

			prepareStaleTwinLinkTestData(testData1, testData3);
			// Each container of the AGV02 twin gets its own crane move and identification, so the
			// two can be reported separately.
			WorkAssignment fetchWa3 = dispatchQcMoveAndIdentify(testData3);
			WorkAssignment fetchWa4 = dispatchQcMoveAndIdentify(testData4);

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa = WorkAssignment.hydrate(fetchWa3.getPrimaryKey());
							assertNotNull(wa);
							// Reports the first lift as a SINGLE move from the spreader to AGV01's
							// front slot, with the current time as the event time.
							_qcTasks.processQcKnownCntrHandled(wa, testData3.getQcRefId(), testData3.getTranId(),
									getEciPositionFor("QCSPREADER.QC102.M.C.C"), getEciPositionFor("AGV.AGV01.F.F"), EciCraneLiftMode.SINGLE, null, new Date()); // QC move complete
					}).throwIfError();

			Serializable carryWaGkey1 = testData1.getCarryWaGkey();
			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(carryWaGkey1);
							assertNotNull(wa1);

							final WorkInstruction wi3 = testData3.getCarryWi();
							final WorkInstruction wi4 = testData4.getCarryWi();

							assertWaHasWis(wa1, wi3, wi4);
							// After one lift, wa1 already holds both wi3 and wi4, but its CHE
							// carries only wi3.
							assertCheIsCarryingWis(wa1.getWorkassignmentChe(), wi3);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa = WorkAssignment.hydrate(fetchWa4.getPrimaryKey());
							assertNotNull(wa);
							// The second single lift places testData4's container on AGV01's rear
							// slot.
							_qcTasks.processQcKnownCntrHandled(wa, testData4.getQcRefId(), testData4.getTranId(),
									getEciPositionFor("QCSPREADER.QC102.M.C.C"), getEciPositionFor("AGV.AGV01.R.F"), EciCraneLiftMode.SINGLE, null, new Date()); // QC move complete
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(carryWaGkey1);
							assertNotNull(wa1);
							final WorkInstruction wi3 = testData3.getCarryWi();
							final WorkInstruction wi4 = testData4.getCarryWi();
							assertWaHasWis(wa1, wi3, wi4);
							// Only now does the CHE carry both WIs of the pair.
							assertCheIsCarryingWis(wa1.getWorkassignmentChe(), wi3, wi4);
					}).throwIfError();

			Serializable carryWaGkey2 = testData3.getCarryWaGkey();

			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(carryWaGkey2);
			
							// testData1's fixture completes the load on testData3's carry
							// assignment, which is where testData1's pair has been moved.
							testData1.completeAgvLoadedAtQc(wa2);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(()->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(carryWaGkey2);
							assertNotNull(wa2);
							
							assertCheIsCarryingWis(wa2.getWorkassignmentChe(), testData1.getCarryWi(), testData2.getCarryWi());
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(carryWaGkey1);
		
							// The first pair's assignment is completed last, after the other pair
							// is confirmed on wa2.
							testData3.completeAgvLoadedAtQc(wa1);
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa1 = WorkAssignment.hydrate(carryWaGkey1);
							assertNotNull(wa1);

							assertCheIsCarryingWis(wa1.getWorkassignmentChe(), testData3.getCarryWi(), testData4.getCarryWi());

					}).throwIfError();
	}

	/**
	 * Both CHEs are turned into auto trucks after testData2 is dispatched. testData1's container
	 * then goes onto AGV02's rear slot, and the unit's last known position must record slot on
	 * carriage "3".
	 */
	public void testSlotOnCarriageForAutoTruck() throws BizViolation {
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

			// Only testData2 is dispatched; testData1's container reaches AGV02 without an
			// assignment of its own.
			Long waGkey2 = dispatchCarryWi(testData2);

			sessionForYard1111().invokeRunnable(() ->
					{
							// The conversion is committed in its own session before the discharge
							// so the swap sees the auto truck kind; tearDown converts both back.
							ControlTestUtils.convertToAutoTruck(testData1.getCarryChe());
							ControlTestUtils.convertToAutoTruck(testData2.getCarryChe());
					}).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
							testData2.processAgvToQcToLoad();
							// The rear slot is used here, and it is this discharge that yields the
							// "3" checked below.
							testData1.dischargeContainerOnAgv("AGV.AGV02.R.F");
							testData2.completeAgvLoadedAtQc(wa2);
					}).throwIfError();

			assertSlotOnCarriage("3", testData1);
	}

	/**
	 * Only AGV02 becomes an auto truck. A discharge onto AGV02 records slot on carriage "3", while
	 * the reverse discharge onto AGV01, still of AGV kind, must leave it null.
	 */
	public void testSlotOnCarriageSetOnlyForAutoTrucks() throws BizViolation {
			DischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "010201.1", "AGV01", 100L);
			DischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "010241.1", "AGV02", 200L);

			dispatchCarryWi(testData1);
			Long waGkey2 = dispatchCarryWi(testData2);

			// AGV01 is left as an AGV so the second round can show the value is not set for it.
			sessionForYard1111().invokeRunnable(() -> ControlTestUtils.convertToAutoTruck(testData2.getCarryChe())).throwIfError();

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
							testData2.processAgvToQcToLoad();
							testData1.dischargeContainerOnAgv("AGV.AGV02.R.F");
							testData2.completeAgvLoadedAtQc(wa2);
					}).throwIfError();

			assertSlotOnCarriage("3", testData1);

			sessionForYard1111().invokeRunnable(() ->
					{
							WorkAssignment wa2 = WorkAssignment.hydrate(waGkey2);
							testData1.processAgvToQcToLoad();
							// testData2's container goes onto AGV01's rear slot, the same slot as
							// before, so the only difference is the CHE kind.
							testData2.dischargeContainerOnAgv("AGV.AGV01.R.F");
							testData1.completeAgvLoadedAtQc(wa2);
					}).throwIfError();

			// null means the check passes only if no slot on carriage was recorded.
			assertSlotOnCarriage(null, testData2);
	}

	/**
	 * Dispatches the fixture's carry WI in a session of its own and returns the assignment gkey,
	 * cast to Long, so later sessions can reload it. throwIfError rethrows a failure before
	 * getResult is read.
	 */
	@NotNull
	private Long dispatchCarryWi(@NotNull DischargeSwappingTestData inTestData) {
		return (Long) sessionForYard1111().invokeCallable(() -> inTestData.dispatchCarryWi().getWorkassignmentGkey()).throwIfError().getResult();
	}

	/**
	 * Twin version of dispatchCarryWi: calls dispatchCarryWiAsTwin and returns the single shared
	 * assignment's gkey.
	 */
	@NotNull
	private Long dispatchTwinCarryWis(@NotNull DischargeSwappingTestData inTestData) {
		return (Long) sessionForYard1111().invokeCallable(() -> inTestData.dispatchCarryWiAsTwin().getWorkassignmentGkey()).throwIfError().getResult();
	}

	/**
	 * Reads the slot on carriage from the last known position of the carry WI's unit visit, in a
	 * fresh session. A null expectation requires no value; any other expectation requires a
	 * non-null, equal string.
	 */
	private void assertSlotOnCarriage(@Nullable String inExpectedSlotOnCarriage, @NotNull DischargeSwappingTestData inTestData) {
		sessionForYard1111().invokeRunnable(() ->
				{
						UnitFacilityVisit ufv = inTestData.getCarryWi().getWiUfv();
						String slotOnCarriage = ufv.getUfvLastKnownPosition().getPosSlotOnCarriage();
						if (inExpectedSlotOnCarriage == null) {
								assertNull("SlotOnCarriage not null", slotOnCarriage);
						} else {
								assertNotNull("SlotOnCarriage is null", slotOnCarriage);
								assertEquals(inExpectedSlotOnCarriage, slotOnCarriage);
						}
				}).throwIfError();

	}
	
	
	private static final Logger LOGGER = Logger.getLogger(DischargeSwappingSaTestSuite.class);

	/**
	 * Holds the first element of the bento processing setting captured in setUp so that tearDown
	 * can restore it.
	 */
	private String _originalBentoProcessingSetting;
}
