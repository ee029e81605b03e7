package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.argo.testharness.config.ConfigFixture;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * This test covers background job business logic for automated stacks
 */
@RunWith(Parameterized.class)
public class VesselDischargeBentoSenderBackgroundJobSaTestSuite extends BaseN4Test implements LiveDataCacheMixin {
	/**
	 * Each test runs twice, once with the live data cache off and once with it on. This flag
	 * drives both the LDC config entries and rebuildLdcIfEnabled.
	 */
	@Parameterized.Parameter
	public Boolean _useLiveDataCache;

	@Parameterized.Parameters(name = "useLiveDataCache={0}")
	public static Collection<Object[]> parameters() {
		return Arrays.asList(new Object[][]{
				{Boolean.FALSE},
				{Boolean.TRUE},
		});
	}

	@Override
	protected Collection<TestFixture> getFixtures() {
		return ImmutableList.of(
				CheFixture.INSTANCE,
				CraneInventoryFixture.INSTANCE,
				WorkInstructionFixture.INSTANCE,
				ConfigFixture.INSTANCE);
	}

	/**
	 * Tests discharge WI sent by bento job
	 */
	@Test
	public void testDschBentoSentByBentoJob() {
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			// A carry CHE, CARRY_UNDERWAY and a QC fetch CHE with both id and index are what make
			// this discharge WI eligible for the job.
			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			// A blank actual sequence marks the WI as not yet sent to XPS.
			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		// With LDC on, the job reads the cache, so it must be invalidated and rebuilt to see what
		// the session just committed. Without this the job would run on stale values.
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(1, 1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);

		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);
			// After sending, the actual sequence is no longer blank, and that is what stops the
			// next run from sending the WI again.
			Assert.assertFalse(dischWi.isActualSequenceBlank());
		});

		//XPS sent bento for dischWi
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		// With no arguments this asserts that no UFV was processed.
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun();
	}

	/**
	 * Simulate delayed ACAL update for automated stack scenario
	 */
	@Test
	public void testDschBentoDelayedResultFromXps() {
		//dschWi1 is waiting for XPS to send tpc result
		session().openAndRun(() -> {
			//dschWi1 is waiting for XPS to send tpc result
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		//dschWi1 is sent to XPS
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(1, 1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);

		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);
			Assert.assertFalse(dischWi.isActualSequenceBlank());
			//simulate no TPC result from Xps for dischWi1
			dischWi.updateWiActualSequence(null);
		});

		//run job after clearing TPC result, verify dischWi1 not processed by job
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);

		//rebuild LDC after clearing actual sequence value
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		//dschWi1 still pending tpc results from xps
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);

		//make dischWi2 ready for processing by bento job
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi2Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv2CheName);
			dischWi.updateMvhsCarryCheIndex(_agv2CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		//dschWi2 is sent to XPS
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(1, 1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey, _ufv2Gkey);

		//simulate no TPC result from Xps for dischWi2
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi2Gkey);
			Assert.assertNotNull(dischWi);
			Assert.assertFalse(dischWi.isActualSequenceBlank());
			dischWi.updateWiActualSequence(null);
		});

		// reload LDC after clearing TPC result, verify dischWi2 not processed by job
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		//both wis & ufvs pending tpc results from xps
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey, _ufv2Gkey);

		//simulate xps delay in tpc result for dischWi1 , from prev batch
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);
			//this mechanism is used to control LDC values for dischWi1
			Assert.assertTrue(dischWi.isActualSequenceBlank());
			// Filling in the actual sequence for wi1 stands in for the late XPS result. That drops
			// ufv1 from the pending set, leaving only ufv2.
			dischWi.updateWiActualSequence(1L);
		});

		//dschWi2 should not be processed by job as it is pending result from xps
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv2Gkey);

		//rebuild LDC after updating dsch wi1's ACAL, dischWi2 still not ready for processing by job
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi2Gkey);
			Assert.assertNotNull(dischWi);
			//this mechanism is used to control LDC values for dischWi2
			Assert.assertTrue(dischWi.isActualSequenceBlank());
			dischWi.updateWiActualSequence(1L);
		});

		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		//no dsch wis pending tpc from xps
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun();
	}

	/**
	 * Tests if there is an issue in CV for a UFV , it does not cause all other ufvs with valid CV to fail in a job invocation
	 * */
	@Test
	public void testDschBentoWithNullCvdDelayedResultFromXps() {
		// Returns the CVD gkey so the later session can restore the same VisitDetails after it has
		// been nulled.
		Long validVdGkey = (Long) session().openAndGet(() -> {
			//dschWi1 is waiting for XPS to send tpc result
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);
			Assert.assertTrue(dischWi.isActualSequenceBlank());

			//Update CVD of the UFV's CV to null
			UnitFacilityVisit ufv = dischWi.getWiUfv();
			CarrierVisit cv = InventoryControlUtils.getEffectiveInboundCarrierVisitForDischarge(ufv);
			Assert.assertNotNull(cv);
			Long vdGkey = cv.getCvCvd().getCvdGkey();

			// With no CVD on the effective inbound visit, wi1 cannot be sent. The run must still
			// finish with zero bentos instead of failing for every UFV.
			cv.setFieldValue(ArgoField.CV_CVD, null);
			Assert.assertNull(cv.getCvCvd());
			return vdGkey;
		});

		rebuildLdcIfEnabled();
		//dschWi1 can't be sent & dischWi2 is not ready for processing by bento job
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun();

		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			//reset the CV's CVD info
			UnitFacilityVisit ufv = dischWi.getWiUfv();
			CarrierVisit cv = InventoryControlUtils.getEffectiveInboundCarrierVisitForDischarge(ufv);
			Assert.assertNotNull(cv);
			Assert.assertNull(cv.getCvCvd());
			// Restores the original CVD so the next run can send wi1 normally.
			VisitDetails vd = VisitDetails.hydrate(validVdGkey);
			cv.setFieldValue(ArgoField.CV_CVD, vd);
			Assert.assertNotNull(cv.getCvCvd());
		});

		rebuildLdcIfEnabled();
		//dschWi1 is sent to XPS
		runAndAssertCountOfUfvsAndBentosByBentoJob(1, 1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);

		//simulate no TPC result from Xps for dischWi1
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);
			Assert.assertFalse(dischWi.isActualSequenceBlank());
			dischWi.updateWiActualSequence(null);
		});

		//run job after clearing TPC result, dischWi1 is still pending tpc result
		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);
	}

	/**
	 * Tests that dsch bento jobs is not blocked by xps tpc failure for 1st discharge wi
	 */
	@Test
	public void testXpsBentoTimesOutForOneDsch() {
		session().openAndRun(() -> {
			//dschWi1 is waiting for XPS to send tpc result
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		session().openAndRun(() -> {
			//dschWi2 is waiting for XPS to send tpc result
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi2Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv2CheName);
			dischWi.updateMvhsCarryCheIndex(_agv2CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		rebuildLdcIfEnabled();
		// Makes the next vessel discharge fail with an XPS TPC error. Here that hits ufv1, yet
		// ufv2 is still sent in the same run, so one failure does not block the batch.
		MockEcHandler.setThrowXpsTpcErrorOnNextVesselDischarge(true);

		_vesselDischargeBentoJobTester.runAndAssert(harness().getScopeGkeyFor(ScopeEnum.YARD), 1,
				1,
				1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv2Gkey);

		//next run processes ufv1
		rebuildLdcIfEnabled();
		// Once the error has been thrown, the retry picks up ufv1 alone, and the last count drops
		// to 0.
		_vesselDischargeBentoJobTester.runAndAssert(harness().getScopeGkeyFor(ScopeEnum.YARD), 1,
				1,
				0);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv1Gkey);
	}

	/**
	 * Test that discharge bentos are sent to Xps for yard where they can be processed.
	 */
	@Test
	public void testDschBentoWhenOneDschTriggersException() {
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			// wi1 is left at CARRY_READY here.
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());

			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(_ufv1Gkey);
			Assert.assertNotNull(ufv);
			// This transaction reference is the marker ExceptionTestBentoSenderJob checks to throw
			// for ufv1 only.
			ufv.updateUfvCasTransactionReference(EXCEPTION_TEST_TRAN_ID);
		});

		session().openAndRun(() -> {
			//dschWi2 is waiting for XPS to send tpc result
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi2Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv2CheName);
			dischWi.updateMvhsCarryCheIndex(_agv2CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		rebuildLdcIfEnabled();

		// The subclass replaces the real job for the next run only. Its exception for ufv1 must
		// not stop ufv2 being sent.
		_vesselDischargeBentoJobTester.useMockBkgJobForNextRun(new ExceptionTestBentoSenderJob());
		_vesselDischargeBentoJobTester.runAndAssert(harness().getScopeGkeyFor(ScopeEnum.YARD), 1,
				1,
				1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv2Gkey);
	}

	/**
	 * Used to test exception condition when a unit fails to process for a yard.
	 */
	class ExceptionTestBentoSenderJob extends VesselDischargeBentoSenderBackgroundJob {
		@Override
		protected Collection<Long> processDischargeBento(@NotNull ValueHolder inWiValueHolder) throws BizViolation {
			// Reads the transaction reference from the WI value holder, so the marker set on the
			// UFV in the session must be visible to the job.
			if (EXCEPTION_TEST_TRAN_ID.equals(inWiValueHolder.getFieldValue(MovesCompoundField.WI_UYV_UFV_TRANSACTION_REFERENCE))) {
				throw new RuntimeException("test exception for EXCEPTION_TEST_TRAN_ID");
			}

			return super.processDischargeBento(inWiValueHolder);
		}
	}

	/**
	 * Tests that DSCH isn't sent to XPS for null MVHS_FETCH_CHE scenarios
	 */
	@Test
	public void testDschBentoSkippedForNullMvhsFetchChe() {
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			// No fetch CHE is set, so the job sends nothing.
			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		});

		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
	}

	/**
	 * Tests that DSCH isn't sent to XPS for null QC TRAN scenarios
	 */
	@Test
	public void testDschBentoSkippedForNullQcTran() {
		session().openAndRun(() -> {
			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			// Only the fetch CHE id is set and the fetch CHE index is left unset. The job must
			// skip the WI.
			dischWi.updateMvhsFetchCheId(_qcCheName);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		});

		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0, 0);
	}

	/**
	 * Tests that transfer WI isn't sent to XPS in bento job
	 */
	@Test
	public void testAscWiSkippedByBentoJob() {
		session().openAndRun(() -> {
			WorkQueue transferWq = ControlTestUtils.findOrCreateTransferQueue();
			UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, _ufv1Gkey);
			UnitYardVisit uyv = (UnitYardVisit) Preconditions.checkNotNull(ufv.getUyvForYard(ContextHelper.getThreadYard()),
					"UYV is null");
			AbstractBin bin = (AbstractBin)  getEntity(AbstractBin.class, _ascTpBinGkey);
			// The position is in the ASC transfer bin from block T, looked up in setupData.
			LocPosition tzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin, "", EquipBasicLengthEnum.BASIC40, null);

			WorkInstruction transferWi = WorkInstruction.createWorkInstruction(uyv, 2D, transferWq, transferWq.getNextSequenceNbrForNewWi(), tzPos);
			transferWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			// Move kind is VeslDisch, but the WI sits on a transfer queue with a TRANSFER_IN work
			// assignment for the ASC. The job must still send nothing.
			transferWi.updateWiMoveKind(WiMoveKindEnum.VeslDisch);

			Che asc = Che.findChe(_ascCheId, ContextHelper.getThreadYard());
			Assert.assertNotNull(asc);
			WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(asc, transferWi, WaMovePurposeEnum.TRANSFER_IN);
			Assert.assertNotNull(wa);
		});

		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(0,0);
	}

	/**
	 * Tests a manned ITV ( Note: non-mechanicl) on an auto stack
	 */
	@Test
	public void testDschOnMannedVsAutoItv(){
		session().openAndRun(() -> {
			Che mannedItv = Che.findCheByShortNameProxy(_agv1CheName);
			// A non-automated ITV counts as a UTR and not as an AGV or auto truck. Only wi2,
			// carried by the automated ITV, is sent.
			mannedItv.updateCheKindEnum(CheKindEnum.ITV);
			mannedItv.setCheIsAutomated(false);
			Assert.assertFalse(mannedItv.isAgvOrAutoTruck());
			Assert.assertTrue(mannedItv.isUtrChe());

			WorkInstruction dischWi = WorkInstruction.hydrate(_wi1Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv1CheName);
			dischWi.updateMvhsCarryCheIndex(_agv1CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		session().openAndRun(() -> {
			Che autoItv = Che.findCheByShortNameProxy(_agv2CheName);
			autoItv.updateCheKindEnum(CheKindEnum.ITV);
			autoItv.setCheIsAutomated(true);
			Assert.assertTrue(autoItv.isAgvOrAutoTruck());
			Assert.assertFalse(autoItv.isUtrChe());

			WorkInstruction dischWi = WorkInstruction.hydrate(_wi2Gkey);
			Assert.assertNotNull(dischWi);

			dischWi.updateMvhsCarryCheId(_agv2CheName);
			dischWi.updateMvhsCarryCheIndex(_agv2CheId);
			dischWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			dischWi.updateMvhsFetchCheIndex(_qcCheId);
			dischWi.updateMvhsFetchCheId(_qcCheName);

			Assert.assertTrue(dischWi.isActualSequenceBlank());
		});

		rebuildLdcIfEnabled();
		runAndAssertCountOfUfvsAndBentosByBentoJob(1, 1);
		_vesselDischargeBentoJobTester.assertUfvGkeysProcessedLastRun(_ufv2Gkey);

	}


	@Before
	public void setupData(){
		// DEBUG logging for the job and DischargeEventInfo, to help trace failures.
		Logger.getLogger(VesselDischargeBentoSenderBackgroundJob.class.getName()).setLevel(Level.DEBUG);
		Logger.getLogger(DischargeEventInfo.class.getName()).setLevel(Level.DEBUG);


		// Both LDC flags follow the test parameter. Discharge bentos go through the background
		// job, and bento processing uses XPS_SERVER.
		ConfigModel configModel = new ConfigModel()
				.withConfig(FrameworkConfig.USE_LDC_FOR_BUSINESS_COMPONENTS, _useLiveDataCache)
				.withConfig(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, _useLiveDataCache)
				.withConfig(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, true)
				.withConfig(ArgoConfig.BENTO_PROCESSING_MECHANISM, "XPS_SERVER")
				;

		// The builder starts with one discharge move, which lastMove returns as move 1.
		// createDischargeMove adds move 2.
		QuayCraneInventoryModelBuilder modelBuilder = QuayCraneInventoryModelBuilderFactory.setupOneDischargeMove();
		YardModel yardModel = modelBuilder.getYardModel();

		// The ASC covers blocks A and T, and T holds the transfer bin used in
		// testAscWiSkippedByBentoJob.
		CheBuilder ascBuilder = modelBuilder.getCheModel().createAsc()
				.coveringRange(yardModel.block("A"))
				.coveringRange(yardModel.block("T"));
		CheBuilder agvBuilder1 = modelBuilder.getCheModel().createAgv();
		CheBuilder agvBuilder2 = modelBuilder.getCheModel().createAgv();

		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove1 = modelBuilder.lastMove();
		QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove2 = modelBuilder.createDischargeMove();

		// The CHE ids, names and gkeys below are read after the models are written.
		harness().writeModels(modelBuilder, configModel);

		_qcCheId = modelBuilder.getQcCheId();
		_ascCheId = ascBuilder.getCheId();

		_agv1CheId = agvBuilder1.getCheId();
		_agv1CheName = agvBuilder1.getCheName();
		_agv2CheId = agvBuilder2.getCheId();
		_agv2CheName = agvBuilder2.getCheName();
		_qcCheName = modelBuilder.getCraneName();

		_wi1Gkey = dischargeMove1.getWiGkey();
		_ufv1Gkey = dischargeMove1.getUfv().getUfvGkey();

		_wi2Gkey = dischargeMove2.getWiGkey();
		_ufv2Gkey = dischargeMove2.getUfv().getUfvGkey();

		// Coordinate T/1/1/1 gives the bin for the ASC transfer WI.
		ICoordinate coordinate = modelBuilder.getYardModel().coordinate("T", 1, 1, 1);
		_ascTpBinGkey = modelBuilder.getYardModel().getCoordinateGkey(coordinate);
	}

	/**
	 * Runs the job on the yard scope and checks the counts. Note the order: bento count first,
	 * then UFV count.
	 */
	private void runAndAssertCountOfUfvsAndBentosByBentoJob(int inExpectedBentoCount, int inExpectedUfvCount){
		_vesselDischargeBentoJobTester.runAndAssert(harness().getScopeGkeyFor(ScopeEnum.YARD), inExpectedBentoCount,
				inExpectedUfvCount);
	}

	/**
	 * Invalidate comes before rebuild so the cache reloads committed data. With LDC off the job
	 * reads the database directly and nothing is needed.
	 */
	private void rebuildLdcIfEnabled(){
		if(_useLiveDataCache){
			invalidateLiveDataCache();
			rebuildLiveDataCache();
		}
	}

	/**
	 * JUnit creates a new test instance per method, so this initializer runs for every test.
	 */
	private VesselDischargeBentoJobTester _vesselDischargeBentoJobTester = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
	/**
	 * Must match the value written to ufv1 and the check in ExceptionTestBentoSenderJob.
	 */
	private static String EXCEPTION_TEST_TRAN_ID = "EXCEPTION_TEST_TRAN_ID";

	private Long _qcCheId;
	private Long _ascCheId;

	private Long _agv1CheId;
	private String _agv1CheName;
	private Long _agv2CheId;
	private String _agv2CheName;

	private String _qcCheName;

	private Long _wi1Gkey;
	private Long _ufv1Gkey;
	private Long _wi2Gkey;
	private Long _ufv2Gkey;

	private Long _ascTpBinGkey;
}
