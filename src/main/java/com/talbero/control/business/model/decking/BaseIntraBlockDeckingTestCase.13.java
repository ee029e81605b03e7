package com.talbero.control.business.model.decking;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for the Intra-Block Decking test cases.
 */
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

	/**
	 * Block key read by tempBlockYardStacksForSection to hydrate the block; it must be set before
	 * that method runs.
	 */
	private Long _ascBlockKey;

	/**
	 * Adds work instructions to the given UnitFacilityVisits.
	 * inUfv[0] - Vessel Load WI, imminent and definite move
	 * inUfv[1] - Vessel Load WI with an estimated move time and a vessel position
	 * inUfv[2] - PLANNED Yard Move WI to the first planned slot
	 *
	 * @param inUfvs           List of UnitFacilityVisits
	 * @param inPlannedSlots   PLANNED YardLocations
	 */
	private void addPlansAndSpecialFeaturesToContainersForDeckingIntraBlockDeckerTest(UnitFacilityVisit[] inUfvs,
																					  String[] inPlannedSlots) {
		// Only inPlannedSlots[0] is read. inUfvs must hold at least three entries, since indexes
		// 0, 1 and 2 are used.
		assertTrue(inPlannedSlots != null);
		try {
			Yard yard = ContextHelper.getThreadYard();
			CarrierVisit cVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
			WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
			wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cVisit.getCvId());
			wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

			UnitYardVisit uyv = inUfvs[0].getUyvForYard(yard);
			WorkInstruction wi = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.00, wq, 1);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
			wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
			assertNotNull("Work Instruction is not created", wi);
			// The new work instruction must be the unit's next one, so the unit must not already
			// have an earlier instruction queued.
			assertEquals(wi, uyv.getNextWorkInstruction());
			wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
			wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
			assertTrue(wi.getWiIsImminentMove());

			uyv = inUfvs[1].getUyvForYard(yard);
			wi = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.00, wq, 1);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
			wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
			wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
			assertNotNull("Work Instruction is not created", wi);
			assertEquals(wi, uyv.getNextWorkInstruction());

			//Set wiEstimatedMoveTime to one hour less than a day from now.
			wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + (24 * 60 * 60000) - 3600000));

			//Set the vessel position on the WI.
			HibernateApi.getInstance().setFlushMode(FlushMode.COMMIT);
			// The flush mode was switched to COMMIT just above, so Hibernate flushes only when the
			// transaction commits. This method does not reset it, so later work in the same
			// session runs with COMMIT too.
			LocPosition vslPos = LocPosition.createVesselPosition(cVisit, "030402", null);
			wi.setFieldValue(MovesField.WI_POSITION, vslPos);
			_hibernateApi.saveOrUpdate(wi);
			// The estimated move time set above is 24 * 60 * 60000 = 86,400,000 ms minus 3,600,000
			// ms, which places it 82,800,000 ms (23 hours) after the current time.
			assertNotNull("Failed to set move time", wi.getWiEstimatedMoveTime());

			// The third unit gets a PLANNED yard move to the first planned slot. The position uses
			// that unit's basic length.
			uyv = inUfvs[2].getUyvForYard(yard);
			wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
			wi.setFieldValue(MovesField.WI_POSITION, LocPosition
					.createYardPosition(ContextHelper.getThreadYard(), inPlannedSlots[0], null, wi.getWiUfv().getBasicLength(), true));

			_hibernateApi.update(wi);
			assertNotNull("Work Instruction is not created", wi);
			assertEquals(wi, uyv.getNextWorkInstruction());

			//Set goods and container weight on the first 2 ufvs.
			inUfvs[0].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("3200.0"));
			// Only the first two units get a weight; inUfvs[2] keeps whatever weight it already
			// had.
			inUfvs[1].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("5000.0"));
		} catch (BizViolation e) {
			Logger.getLogger(IntraBlockDeckingSaTestSuite.class).debug(e.getMessage());
		}
	}

	/**
	 * Rows inStartRow through inEndRow are both inclusive; if inStartRow > inEndRow, nothing
	 * changes. Every row in the range must have a section in the block. The length is stored in
	 * centimetres, per the field name.
	 */
	protected static void setSectionLengthRealisticValues(@NotNull StackBlock inBlock, long inStartRow, long inEndRow, double inLength) {
		for (long i = inStartRow; i <= inEndRow; i++) {
			YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, i);
			section.setFieldValue(YardField.YRDSCTN_SECTION_LENGTH_CM, new Double(inLength));
		}
	}

	/**
	 * Gets the string containing the Decking settings where 45ft allowed is ON
	 * @return string containing the configuration
	 */
	private static String getSparcsSettingsFileFortyFivePreferredON() {
		// The bytes are decoded with the platform default charset, since no charset is given.
		return new String(ArgoUtils.loadBinaryFileFromDisk("testdata/sparcs_settings_45alwd_on.txt"));
	}

	 /**
	 * Helper method to persist configuration settings at Global scope
	 *
	 * @param inConfig config parameter to set
	 * @param inValue  value of config parameter
	 */
	private void persistConfigSetting(final Config inConfig, final Object inValue) {
		// This runs in its own transaction. The old value is cleared and the new one stored at
		// global scope under the system user context. Any collected message fails the test.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				UserContext context = UserContextUtils.getSystemUserContext();
				ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
				cp.clearConfigSetting(context, inConfig);
				cp.persistConfigSetting(context, inConfig, inValue, ScopeCoordinates.GLOBAL_LEVEL, null);
			}
		});
		assertFalse("persistConfigSetting()", msg.containsMessage());
	}

	/**
	 * Sets the stack statuses of the whole block, then sets maxHeightLimit to 2 for the stack at row index 19,
	 * column 3, and a reefer status for the stack at row index 20, column 8.
	 *
	 * @param inBlock Ascend2 Block
	 */
	void setStackStatusesForFortyFiveDeckingTest(StackBlock inBlock) {
		// The stacks at row 19, column 3 and row 20, column 8 are looked up before the whole-block
		// reset, but their statuses are edited only after the loop below. The loop overwrites
		// every stack's status chars, so any per-stack change made before it would be lost.
		YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19);
		YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20);
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3);
		YardStack stackName2High = stack;

		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 8);
		YardStack stackNameReefer5high = stack;
		// initialize stack statuses for the block
		YardTestUtils.initializeStackStatusForBlock(inBlock);
		List<StackStatus> statuses = YardTestUtils.findOrCreateStackStatusForWholeBlock(inBlock, "");
		//Update the stack status of every stack in the whole block
		for (StackStatus status : statuses) {
			char[] statusCharElements = new char[12];
			statusCharElements[7] = '6';
			status.setStackstatusStatusChars(new String(statusCharElements));
		}

		StackStatus stackStatus2High = YardTestUtils.findOrCreateStackStatus(stackName2High);
		String twoHighStatus = stackStatus2High.getStackstatusStatusChars();
		char[] heightLimitChars = twoHighStatus != null ? twoHighStatus.toCharArray() : new char[12];
		heightLimitChars[1] = '2'; //Indicate maxHeightLimit of 2 High bay for decking jobs to test.
		stackStatus2High.setStackstatusStatusChars(new String(heightLimitChars));
		assertNotNull("Test data setup - cannot set TempBlock status for a stack.", stackStatus2High);

		StackStatus stackStatusReefer = YardTestUtils.findOrCreateStackStatus(stackNameReefer5high);
		updateStackStatusToReefer(stackStatusReefer);
		assertNotNull("Test data setup - cannot set TempBlock status for a stack.", stackStatusReefer);
	}

	/**
	 * Create a UFV at the given slot. Add a definite, imminent PLANNED yard move WI with POSITION= inPlanSlotName.
	 *
	 * @param inCntrID      Container Id that subsequently will match a UFV.
	 * @param inCurSlotName current slot of the container
	 * @param inPlanSlotName slot of the new PLANNED position
	 * @return newly created Wi
	 * @throws BizViolation if the work instruction cannot be created
	 */
	private WorkInstruction createDefinitePlanIntruder(String inCntrID, String inCurSlotName, String inPlanSlotName)
			throws BizViolation {
		//Step1 - create a UFV
		String[] cntrIds = new String[]{inCntrID};
		// Each array holds exactly one entry, matching the count of 1 passed to
		// createStowContainersForDeckingTest.
		String[] posSlots = new String[]{inCurSlotName};
		String[] equipTypes = new String[]{"2200"};
		String[] stkFactors = new String[]{"STK_FCT"};
		String[] sctFactors = new String[]{"SCT_FCT"};
		String[] obVisits = new String[]{"GV"};
		UnitFacilityVisit[] ufvs =
				DeckingTestUtils.createStowContainersForDeckingTest(1, cntrIds, posSlots, equipTypes, stkFactors, sctFactors, obVisits,
						getVesselVisit());

		Yard yard = ContextHelper.getThreadYard();
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
		wq.setFieldValue(MovesField.WQ_POS_LOC_ID, getVesselVisit().getCvId());
		wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

		// Step2 - Add planned WI for Yard Move
		UnitYardVisit uyv = ufvs[0].getUyvForYard(yard);
		WorkInstruction wi =
				InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
		wi.setFieldValue(MovesField.WI_POSITION, LocPosition
				.createYardPosition(ContextHelper.getThreadYard(), inPlanSlotName, null, wi.getWiUfv().getBasicLength(), true));

		_hibernateApi.update(wi);
		assertNotNull("Work Instruction is not created", wi);
		assertEquals(wi, uyv.getNextWorkInstruction());

		// The definite and imminent flags are set after the update call, so they are not part of
		// that update.
		wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
		wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
		assertTrue(wi.getWiIsDefiniteMove());

		return wi;
	}

	/**
	 * Calls {@code findRehandleDeckingSolution()} and returns the first chosen slot for the given UfvKey.
	 *
	 * @param inUfvKey           uf key
	 * @param inUfvGkeyList      ufv keys
	 * @param inMinRow           min row index
	 * @param inMaxRow           max row index
	 * @param inMinColumn        min column index
	 * @param inMaxColumn        max column index
	 * @param inExcludedStacks   excluded stacks
	 * @param inAvoidStacks      stack to avoid
	 * @param inTimeFrame        time frame
	 * @param inCheMaxOverheightLimit max overheight limit
	 * @param inUseExtendedLogging    use extended logging
	 * @param inCheRanges             che row/column ranges
	 * @param inIsTwinDecking         twin decking
	 * @return first chosen slot, or null if none
	 */
	@SuppressWarnings({"unchecked", "MethodWithTooManyParameters"})
	protected ChosenSlot getChosenSlotForRehandleDecking(Serializable inUfvKey,
														 List<Serializable> inUfvGkeyList,
														 long inMinRow,
														 long inMaxRow,
														 long inMinColumn,
														 long inMaxColumn,
														 List<Serializable> inExcludedStacks,
														 List<Serializable> inAvoidStacks,
														 TimeFrame inTimeFrame,
														 double inCheMaxOverheightLimit,
														 boolean inUseExtendedLogging,
														 List<RowColumnRange> inCheRanges,
														 boolean inIsTwinDecking) throws BizViolation {
		Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findRehandleDeckingSolution(inUfvGkeyList,
				inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inAvoidStacks, inTimeFrame,
				inCheMaxOverheightLimit, inUseExtendedLogging, inCheRanges, inIsTwinDecking);
		// Returns null both when inUfvKey has no entry in the map and when its list is empty.
		// Otherwise the first chosen slot is returned.
		List<ChosenSlot> slots = cSlotMap.get(inUfvKey);
		return ((slots != null) && !slots.isEmpty()) ? slots.get(0) : null;
	}

	/**
	 * Sets temp block for all stacks in the block
	 *
	 * @param inStackBlock the block to temp block columns in
	 */
	void tempBlockEntireStackBlock(@NotNull StackBlock inStackBlock) {
		// initialize stack statuses
		YardTestUtils.initializeStackStatusForBlock(inStackBlock);
		// Stack statuses are initialized first so that every stack in the block has a status
		// before all are marked temp blocked.
		StackStatusTestUtils.markAllStacksInBlockAsTempBlocked(inStackBlock);
	}

	/**
	 * Gets the chosen slot - preferably a twin slot - for the UFV
	 *
	 * @param inUfvKey              uf key
	 * @param inUfvGkeyList         ufv keys
	 * @param inBlockKey            block key
	 * @param inMinRow              min row index
	 * @param inMaxRow              max row index
	 * @param inMinColumn           min column index
	 * @param inMaxColumn           max column index
	 * @param inExcludedStacks      excluded stacks
	 * @param inTimeFrame           time frame
	 * @param inSkipReeferValidation skip reefer validation
	 * @param inIsDumpItClose        dumpit close
	 * @param inIsCntrFromWS        the container is from work site
	 * @param inIsCntrFromLS        the container is from loading site
	 * @param inNumberCheJobs       number che jobs
	 * @param inCheMaxOverheightLimit max overheight limit
	 * @param inUseExtendedLogging  use extended logging
	 * @return chosen slot
	 */
	@SuppressWarnings("MethodWithTooManyParameters")
	private ChosenSlot getChosenSlotForTwinIntraBlockDecking(Serializable inUfvKey,
															 List<Serializable> inUfvGkeyList,
															 Serializable inBlockKey,
															 long inMinRow,
															 long inMaxRow,
															 long inMinColumn,
															 long inMaxColumn,
															 List<Serializable> inExcludedStacks,
															 TimeFrame inTimeFrame,
															 boolean inSkipReeferValidation,
															 boolean inIsDumpItClose,
															 boolean inIsCntrFromWS,
															 Boolean inIsCntrFromLS,
															 long inNumberCheJobs,
															 double inCheMaxOverheightLimit,
															 boolean inUseExtendedLogging) throws BizViolation {
		Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(inUfvGkeyList,
				inBlockKey, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks,
				inTimeFrame, inSkipReeferValidation, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberCheJobs,
				inCheMaxOverheightLimit, inUseExtendedLogging, true, true);

		// A null map gives null. Otherwise the first slot with a twin stack key wins, and the
		// first slot of any kind is the fallback. When the map is non-null, it must hold inUfvKey
		// with at least one slot.
		if (cSlotMap != null) {
			List<ChosenSlot> twinSlots = cSlotMap.get(inUfvKey).stream().filter(slot -> slot.getTwinStackKey() != null).collect(Collectors.toList());
			return twinSlots.isEmpty() ? cSlotMap.get(inUfvKey).get(0) : twinSlots.get(0);
		}
		return null;
	}

	// Hook for additional intra-block decking tests; does nothing by default.
	@SuppressWarnings("unused")
	protected void runAdditionalIntraBlockDeckingTests() throws BizViolation {
		//NOP
	}

	/**
	 * Removes any added problem solutions during the test run.
	 */
	protected void removeAddedDefaultProblemSolution() {
		// Each field is set to null after its solution is deleted, so a second call deletes
		// nothing. The deletes use the complex-level context inside a yard-level transaction.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				if (_intraBlockDeckingAddedProblemSolution != null) {
					OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtCpx11(), _intraBlockDeckingAddedProblemSolution);
					_intraBlockDeckingAddedProblemSolution = null;
				}
				if (_rehandleDeckingAddedProblemSolution != null) {
					OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtCpx11(), _rehandleDeckingAddedProblemSolution);
					_rehandleDeckingAddedProblemSolution = null;
				}
			}
		});
		assertFalse("removeAddedDefaultProblemSolution", msg.containsMessage());
	}

	/**
	 * Rehandle tests for basic length 20
	 * @param inBlock block key
	 * @param inKeyOneHigh    key
	 * @param inKeyTwoHigh    key
	 *
	 */
	protected abstract void runRehandleTestBasicLength20(Long inBlock,
														 Serializable inKeyOneHigh,
														 Serializable inKeyTwoHigh) throws BizViolation;

	/**
	 * Rehandle tests for basic length 40
	 *
	 * @param inAscBlockKey Ascend2 block key
	 * @param inUfvKey uf key
	 */
	protected abstract void runRehandleTestBasicLength40(Long inAscBlockKey, Serializable inUfvKey) throws BizViolation;

	/**
	 * Rehandle tests with multiple containers
	 * @param inBlock block to test
	 * @param inKeyUfv1MidZone ufv key 1
	 * @param inKeyUfv2MidZone ufv key 2
	 * @param inKeyUfv3MidZone ufv key 3
	 * @param inKeyUfvFrTzZone ufv key 4
	 * @param inKeyUfvAbTzZone ufv key 5
	 */
	protected abstract void runRehandleTestBasicMultipleContainers(StackBlock inBlock,
																   Serializable inKeyUfv1MidZone,
																   Serializable inKeyUfv2MidZone,
																   Serializable inKeyUfv3MidZone,
																   Serializable inKeyUfvFrTzZone,
																   Serializable inKeyUfvAbTzZone) throws BizViolation;
	
	/**
	 * Replaces the decker problem definitions with ones loaded using the test configuration provider.
	 */
	private void switchToN4AllocationDetection() {
		// Both existing problem definitions are deleted, and that session completes with
		// throwIfError before the new definitions are loaded in a second session.
		sessionForYard1111().invokeRunnable(
				() -> {
					OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), "INTRA_BLOCK_DECKER");
					OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), "REHANDLE_DECKER");
				}
		).throwIfError();
		sessionForYard1111().invokeRunnable(
				() -> {
					try {
						_intraBlockDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
								new File(INTRABLOCKDECKER_STRATEGY_FILE),
								new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
								new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
								INTRABLOCKDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(),
								IntraBlockDeckerSolveContext.class.getName());
						// Both problem types share the intra-block data provider and the test
						// configuration provider; only the strategy file differs. Neither uses the
						// default configuration provider file.
						_rehandleDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
								new File(REHANDLEDECKER_STRATEGY_FILE),
								new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
								new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
								REHANDLEDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(),
								IntraBlockDeckerSolveContext.class.getName());
					} catch (BizViolation inBizViolation) {
						// A BizViolation here is logged and not rethrown, so throwIfError does not
						// report it. If the first load fails, neither solution field is set by
						// this call; if the second fails, only the intra-block field is set.
						LOGGER.error(inBizViolation.getMessage());
					}
				}
		).throwIfError();
	}

	/**
	 * Updates given UFV pos to the given yard slot.
	 *
	 * @param inUfvGkey ufv key
	 * @param inPosSlot pos slot name
	 */
	private void updateUfvPosition(@NotNull Serializable inUfvGkey, @NotNull String inPosSlot) throws BizViolation {
		// Runs in its own session; the UFV is re-hydrated there by key. Its last known position
		// becomes the named slot, sized to the unit's basic length.
		sessionForYard1111().invokeRunnable(
				() -> {
					UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
					assertNotNull(ufv);
					LocPosition ufvPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPosSlot, null, ufv.getBasicLength(), true);
					assertNotNull(ufvPos);
					ufv.updateLastKnownPosition(ufvPos, null);
				}
		).throwIfError();
	}

	/**
	 * Sets temp block for the stacks in columns 1 to 6 of the given ascend2 section
	 * @param inRowIndex index
	 */
	private void tempBlockYardStacksForSection(int inRowIndex) {
		// _ascBlockKey must already hold a block key. The row must have a section, and columns 1
		// through 6, inclusive, must each have a stack.
		sessionForYard1111().invokeRunnable(
				() -> {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, inRowIndex);
					for (int col = 1; col <= 6; col++) {
						YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, col);
						assertNotNull(stack);
						StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
						// Each of the six stacks gets a new twelve-char status with only index 0
						// set. Any earlier flags on those stacks, such as a height limit at index
						// 1, are cleared.
						char[] tempBlockChars = new char[12];
						tempBlockChars[0] = 'X'; //Mark the stack as temp blocked
						stackStatus.setStackstatusStatusChars(new String(tempBlockChars));
					}
				}
		).throwIfError();
	}

	/**
	 * Resets the data provider for the yard.
	 */
	abstract void resetDataProviderForYard();

	/**
	 * The control manager bean is looked up once, when the test instance is created, and all
	 * decking calls go through it.
	 */
	protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
	protected ProblemSolution _intraBlockDeckingAddedProblemSolution;
	protected ProblemSolution _rehandleDeckingAddedProblemSolution;
	private static final String YARD_MODEL_CODE = "65071";
	protected static final String BLOCK_PREFIX1 = "01";
	protected static final String BLOCK_PREFIX2 = "02";
	protected static final String BLOCK_PREFIX3 = "03";
	protected static final String BLOCK_PREFIX4 = "04";
	protected static final String BLOCK_PREFIXA = "0A";
	protected static final String BLOCK_PREFIXB = "0B";
	protected static final String TZ_WS_NAME1 = "W1";
	protected static final String TZ_WS_NAME2 = "W2";
	protected static final String TZ_WS_NAME4 = "W4";
	protected static final String TZ_WS_NAMEB = "WB";
	protected static final String TZ_WS_NAMEA = "WA";
	protected static final int END_TZ_ROWS_START_AT = 21;
	private static final String INTRABLOCKDECKER_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
	private static final String REHANDLEDECKER_STRATEGY_FILE = "extension/system/RehandleDeckerSolveStrategy.groovy";
	private static final String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
	private static final String INTRABLOCKDECKER_CONFIG_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultConfigurationProvider.groovy";
	private static final String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";
	private static final String REHANDLEDECKER_PROBLEM_TYPE = "REHANDLE_DECKER";
	/**
	 * The test configuration provider is loaded for both problem types instead of the default
	 * configuration provider.
	 */
	private static final String INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE = "extension/test/IntraBlockDeckerTestConfigurationProvider.groovy";
	private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);
}
