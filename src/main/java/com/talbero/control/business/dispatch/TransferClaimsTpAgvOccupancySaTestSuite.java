package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.SectionLengthsAllowedEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferClaimsManagerPea;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.model.ControlFinderPea;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.external.inventory.AbstractRackSuitabilityValidator;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class TransferClaimsTpAgvOccupancySaTestSuite extends BaseControlTestCase {

	private IDispatchValidator _transferClaimValidator;
	private CompositeValidatorContext _compositeValidatorContext;

	private static final String YARD_CODE = "60872";

	private static final String CV_ID = "CLAD01";
	private static final String QC = "DDVLQC";

	private static final String ASC_BLOCK = "ADVTO";
	private static final String END_TZ_BLOCK_STRAD = "SDVTO";
	private static final String END_TZ_BLOCK_WHEEL = "WDVTO";
	private static final String SIDE_TZ_BLOCK_STRAD = "CDVTO";

	private static final String CNTR = "DVTO0000001";
	private static final String ASC_POS_1 = "AD0251.1";
	private static final String ASC_POS_2 = "AD0271.1";
	private static final String VSL_POS_1 = "010282";
	private static final String VSL_POS_2 = "030282";
	private static final String STRAD_TP_11 = "S001001.1";
	private static final String STRAD_TP_13 = "S001003.1";
	private static final String STRAD_TP_21 = "S002001.1";
	private static final String STRAD_TP_23 = "S002003.1";
	private static final String WHEEL_TP_11 = "WD0011.1";
	private static final String WHEEL_TP_12 = "WD0012.1";
	private static final String WHEEL_TP_31 = "WD0031.1"; // beyond the ASC
	private static final String WHEEL_TP_32 = "WD0032.1"; // beyond the ASC
	private static final String SIDE_TP_1 = "C0011.1";
	private static final String SIDE_TP_2 = "C0012.1";



	private static final String ASC_1 = "DASC1";

	private static final String AGV_1 = "DAGV1";
	private static final String AGV_2 = "DAGV2";
	/**
	 * This flag is shared by all instances in the JVM. See its use in setUp.
	 */
	private static boolean _initialized;

	/**
	 * Constructor for JUnit's use: runs only the named test
	 *
	 * @param inS the test name
	 */
	public TransferClaimsTpAgvOccupancySaTestSuite(String inS) {
		super(inS);
	}



	public void testAgvIsDispatchedToOccupiedLane() throws BizViolation {
		// create setup data at 60872.
		DispatchValidatorTestData testData = setupDoubleDeckingValidationTestData();
		LOGGER.debug("test data created");
		assertNotNull(testData);
		try {
			startHibernateAtYard1111();
			ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
			// Plan Dsch wi1 to wheel_tp_11.1
			WorkInstruction dischWi1 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			// The WI is put in CARRY_UNDERWAY before the transfer plan is created. The plan then
			// yields a next WI whose from-position is the TP, as the later assertions check.
			dischWi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			LocPosition wheelTp11 = LocPosition.createYardPosition(getYrd1111(), WHEEL_TP_11, null, EquipBasicLengthEnum.BASIC20, true);
			WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
			TransferZoneWorkInstructionProvider.createTransferPlanForWi(dischWi1, transferQueue, wheelTp11, false);
			// This flush is needed so that the validator's database reads see the transfer plan
			// just created.
			HibernateApi.getInstance().flush();
			BizViolation violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, (Long) testData.getDischWi1Gkey());
			// agv still IDLE -> no issue
			assertNoViolation(violation);

			Che agv2 = Che.hydrate(testData.getAgv2Gkey());
			CheJobStepStateEnum agv2JobStep = agv2.getCheJobStepStateEnum();
			assertTrue(CheJobStepStateEnum.IDLE.equals(agv2JobStep));
			// no WAs pending or active
			List<WorkAssignment> activeWAs = getControlFinder().findActiveWAsForChe(agv2);
			assertTrue(activeWAs.isEmpty());
			List<WorkAssignment> pendingWAs = getControlFinder().findPendingWAsForChe(agv2);
			assertTrue(pendingWAs.isEmpty());

			Che asc1 = Che.hydrate(testData.getAsc1Gkey());

			// 1. agv last known loc pos equals occupied TP ( wheel_tp_11.1)
			runValidationsForTpOccupiedWithIdleAgv(agv2, wheelTp11, testData);
			// 2. agv last known loc pos is at the TP block
			runValidationsForAgvAtBlockLevel(agv2, wheelTp11, testData);
			// 3. asc occupies occupied TP ( wheel_tp_11.1)
			runValidationsForLaneOccupiedWithAsc(asc1, wheelTp11, testData);

			// Now plan the dsch wi to Straddle TP 1_1
			LocPosition straddleTp11 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), STRAD_TP_11, null, EquipBasicLengthEnum.BASIC20, true);
			// Re-planning the WI must also move the next WI's from-position to the same TP. The
			// two assertions that follow check that both legs stay in step.
			dischWi1.updateWiPosition(straddleTp11);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), straddleTp11);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), straddleTp11);

			// 1. agv last known loc pos equals occupied TP ( straddle tp 11)
			runValidationsForTpOccupiedWithIdleAgv(agv2, straddleTp11, testData);
			// 2. agv last known loc pos is at straddle TP block
			runValidationsForAgvAtBlockLevel(agv2, straddleTp11, testData);
			// 3. asc occupies occupied TP ( straddle tp 11)
			runValidationsForLaneOccupiedWithAsc(asc1, straddleTp11, testData);

			// Now plan the dsch wi to side TP 1
			LocPosition clTp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), SIDE_TP_1, null, EquipBasicLengthEnum.BASIC20, true);
			dischWi1.updateWiPosition(clTp1);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), clTp1);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), clTp1);

			// 1. agv last known loc pos equals occupied TP ( side tp 1)
			runValidationsForTpOccupiedWithIdleAgv(agv2, clTp1, testData);
			// 2. agv last known loc pos is at cantilever TP block
			runValidationsForAgvAtBlockLevel(agv2, clTp1, testData);
			// 3. asc occupies occupied TP ( side tp 1)
			runValidationsForLaneOccupiedWithAsc(asc1, clTp1, testData);

			// now a carry move is dispatched to agv2
			WorkInstruction dischWi2 = WorkInstruction.hydrate(testData.getDischWi1Gkey());
			WorkAssignment wa = dispatchCarryWis(Arrays.asList(dischWi2), agv2);
			// agv2 now has a WA
			activeWAs = getControlFinder().findActiveWAsForChe(agv2);
			assertFalse(activeWAs.isEmpty());


			// 1. agv last known loc pos equals occupied TP ( wheel_tp_11.1)
			dischWi1.updateWiPosition(wheelTp11);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), wheelTp11);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), wheelTp11);

			// Once agv2 has a WA, the occupied-TP checks switch to runValidationsForAgvOccupiedTp,
			// which skips the refresh of the occupant before setting its position.
			runValidationsForAgvOccupiedTp(agv2, wheelTp11, testData);
			// 2. agv last known loc pos is at the TP block
			runValidationsForAgvAtBlockLevel(agv2, wheelTp11, testData);


			// now further plan the wi to a tp that is not under the ASC 1 : wheel_tp_31.1
			LocPosition wheelTp31 = LocPosition.createYardPosition(getYrd1111(), WHEEL_TP_31, null, EquipBasicLengthEnum.BASIC20, true);
			dischWi1.updateWiPosition(wheelTp31);
			HibernateApi.getInstance().update(dischWi1);

			// 1. agv last known loc pos is at wheel_tp_11.1 while the wi is planned to wheel_tp_31.1
			runValidationsForAgvOccupiedTp(agv2, wheelTp11, testData);


			// now further plan the wi to a straddle tp
			dischWi1.updateWiPosition(straddleTp11);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), straddleTp11);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), straddleTp11);

			// 1. agv last known loc pos equals occupied TP ( straddle tp 11)
			runValidationsForAgvOccupiedTp(agv2, straddleTp11, testData);
			// 2. agv last known loc pos is at straddle TP block
			runValidationsForAgvAtBlockLevel(agv2, straddleTp11, testData);

			// now further plan the wi to another straddle tp
			LocPosition straddleTp13 = LocPosition.createYardPosition(getYrd1111(), STRAD_TP_13, null, EquipBasicLengthEnum.BASIC20, true);
			dischWi1.updateWiPosition(straddleTp13);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), straddleTp13);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), straddleTp13);

			// 1. agv last known loc pos is still at straddle tp 1_1...in transit
			runValidationsForAgvOccupiedTp(agv2, straddleTp11, testData);

			// Now plan the dsch wi to side TP 1
			dischWi1.updateWiPosition(clTp1);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), clTp1);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), clTp1);

			// 1. agv last known loc pos equals occupied TP ( side tp 1)
			runValidationsForAgvOccupiedTp(agv2, clTp1, testData);
			// 2. agv last known loc pos is at cantilever TP block
			runValidationsForAgvAtBlockLevel(agv2, clTp1, testData);

			// Now plan the dsch wi to side TP 2
			LocPosition clTp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), SIDE_TP_2, null, EquipBasicLengthEnum.BASIC20, true);
			dischWi1.updateWiPosition(clTp2);
			HibernateApi.getInstance().update(dischWi1);
			assertEquals(dischWi1.getWiToPosition(), clTp2);
			assertEquals(dischWi1.getNextWorkInstruction().getWiFromPosition(), clTp2);

			// agv last known loc pos is manually set to side TP 1
			agv2.setCheLastKnownLocPos(clTp1);
			HibernateApi.getInstance().update(agv2);
			violation = runTransferClaimValidator((Long) testData.getAgv1Gkey(), null, (Long) testData.getDischWi1Gkey());
			assertViolation(violation);

			// cancel WAs
			cancelWorkAssignment(wa, agv2, Arrays.asList(dischWi2));

			HibernateApi.getInstance().flush();


		} finally {
			endHibernate();
		}
	}

	/**
	 * The occupant's position is set, validated against agv1 and then reset. The reset must happen
	 * before the next scenario, or a leftover position would make later "no violation" checks
	 * fail.
	 */
	private void runValidationsForTpOccupiedWithIdleAgv(@NotNull Che inOccupantAgv, LocPosition inOccupiedTp, DispatchValidatorTestData inTestData) {
		// The occupant is reloaded before its position is overwritten, so this check starts from
		// the persisted state of agv2.
		HibernateApi.getInstance().refresh(inOccupantAgv);
		inOccupantAgv.setCheLastKnownLocPos(inOccupiedTp);
		HibernateApi.getInstance().update(inOccupantAgv);
		BizViolation violation = runTransferClaimValidator((Long) inTestData.getAgv1Gkey(), null, (Long) inTestData.getDischWi1Gkey());

		assertViolation(violation);
		ControlTestUtils.resetCheLastKnownLocPos(inOccupantAgv);
		HibernateApi.getInstance().update(inOccupantAgv);
	}


	private void  runValidationsForAgvOccupiedTp(@NotNull Che inOccupantAgv, LocPosition inOccupiedTp, DispatchValidatorTestData inTestData) {

		inOccupantAgv.setCheLastKnownLocPos(inOccupiedTp);
		HibernateApi.getInstance().update(inOccupantAgv);
		BizViolation violation = runTransferClaimValidator((Long) inTestData.getAgv1Gkey(), null, (Long) inTestData.getDischWi1Gkey());
		assertViolation(violation);
		ControlTestUtils.resetCheLastKnownLocPos(inOccupantAgv);
		HibernateApi.getInstance().update(inOccupantAgv);
	}


	/**
	 * This builds a position that names only the TP's block, with no stack or slot. An AGV known
	 * only at block level must not count as occupying a specific TP.
	 */
	private void runValidationsForAgvAtBlockLevel(@NotNull Che inOccupantAgv, LocPosition inOccupiedTp, DispatchValidatorTestData inTestData) {
		// agv last known loc pos is set to the TP's owning block
		AbstractBin tpBin = inOccupiedTp.getPosBin();
		assertNotNull(tpBin);
		// The TP must resolve to a yard stack that has an owning block. Otherwise no block-level
		// position can be built, and the test fails here instead of inside the validator.
		assertTrue(AbstractBin.isBinInstanceOf(tpBin, YardStack.class));
		YardStack tpStack = (YardStack)HibernateApi.getInstance().downcast(tpBin, YardStack.class);
		assertNotNull(tpStack);
		StackBlock tpBlock = tpStack.getOwningBlock();
		assertNotNull(tpBlock);
		LocPosition blockPosition = LocPosition.createLocPosition(LocTypeEnum.YARD, ContextHelper.getThreadYard().getLocId(), null, tpBlock.getAbnName(), null);

		inOccupantAgv.setCheLastKnownLocPos(blockPosition);
		HibernateApi.getInstance().update(inOccupantAgv);
		BizViolation violation = runTransferClaimValidator((Long) inTestData.getAgv1Gkey(), null, (Long) inTestData.getDischWi1Gkey());
		assertNoViolation(violation);
		ControlTestUtils.resetCheLastKnownLocPos(inOccupantAgv);
		HibernateApi.getInstance().update(inOccupantAgv);
	}

	/**
	 * An ASC standing on the planned TP is expected to raise no violation. Only the AGV occupant
	 * matters to this validator.
	 */
	private void runValidationsForLaneOccupiedWithAsc(Che inOccupantAsc, LocPosition inOccupiedLane, DispatchValidatorTestData inTestData) {
		inOccupantAsc.setCheLastKnownLocPos(inOccupiedLane);
		HibernateApi.getInstance().update(inOccupantAsc);
		BizViolation violation = runTransferClaimValidator((Long) inTestData.getAgv1Gkey(), null, (Long) inTestData.getDischWi1Gkey());
		assertNoViolation(violation);
		ControlTestUtils.resetCheLastKnownLocPos(inOccupantAsc);
		HibernateApi.getInstance().update(inOccupantAsc);
	}

	/**
	 * Only presence is checked, not the kind of violation. The message is logged to show which
	 * rule fired.
	 */
	private static void assertViolation(BizViolation inViolation) {
		assertNotNull(inViolation);
		LOGGER.info("Dispatch violation found:" + inViolation.getMessage());

	}

	private static void assertNoViolation(BizViolation inViolation) {
		// The failure message reads "null" when there is no violation, so the message expression
		// never throws.
		assertNull("Unexpected violation found: " + (inViolation != null ? inViolation.getMessage() : "null"), inViolation);
	}

	/**
	 * The dispatch is cancelled first, then the WIs are rolled back. The flush then makes both
	 * visible to any later query in the same session.
	 */
	private static void cancelWorkAssignment(WorkAssignment inWorkAssignment, Che inChe, List<WorkInstruction> inWis) throws BizViolation {
		getControlDispatcher().cancelDispatch(inWorkAssignment, "Order Canceled", new Date()
		);

		getControlManager().rollBackDispatchedWisIfSafe(inChe, inWis);
		HibernateApi.getInstance().flush();
	}
	private static WorkAssignment dispatchCarryWis(List<WorkInstruction> inWorkInstructions, Che inCarryChe) {
		WorkAssignment wa;
		// The carrier is forced IDLE before the WA is created, so the dispatch starts from a known
		// job step state.
		inCarryChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
		wa = WorkAssignment.create(inCarryChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_RECEIVE);
		for (WorkInstruction wi : inWorkInstructions) {
			wi.updateWiItvWorkAssignment(wa);
			getControlDispatcher().updateWorkInstructionDispatchFields(wi,
								wa.getWorkassignmentChe(),
								null);
		}
		// The job step projection is created with the WA_DISPATCH reason after every WI is linked
		// to the WA. This order makes the projection reflect all WIs.
		IJobStepManager jsm = (IJobStepManager) Roastery.getBean("jobStepManager");
		jsm.createOrUpdateJobStepProjection(wa, new Date(), JobStepRevisionReasonEnum.WA_DISPATCH);

		// This flush is needed so that findActiveWAsForChe, a query, sees the new WA at the
		// assertion after the dispatch.
		HibernateApi.getInstance().flush();
		return wa;
	}

	private BizViolation runTransferClaimValidator(Long inCheGkey, Long inWaGkey, Long inWiGkey){
		Che che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
		WorkAssignment workAssignment = null;
		if (inWaGkey != null) {
			workAssignment = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, inWaGkey);
			assertNotNull(workAssignment);
		}
		WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
		// This reloads the WI, so positions changed earlier in the test through update() are what
		// the validator sees.
		HibernateApi.getInstance().flush();
		HibernateApi.getInstance().refresh(workInstruction);
		workInstruction.getWiFromPosition();
		workInstruction.getWiToPosition();

		assertNotNull(workInstruction);
		if (_compositeValidatorContext == null) {
			_compositeValidatorContext = new CompositeValidatorContext();
		}
		// The validator always sees the CHE and WI passed in here. Callers always pass agv1 and
		// dischWi1, so every check asks whether agv1 may be dispatched to whatever TP dischWi1 is
		// currently planned to. The occupant being varied is agv2 or asc1.
		return _transferClaimValidator.validateDispatch(new CompositeValidatorContext(), che, workInstruction, workAssignment);
	}


	@Override
	protected void setUp() throws Exception {
		super.setUp();

		_transferClaimValidator = new TransferClaimsManagerPea();

		LogUtils.setLogLevel(TransferClaimsTpAgvOccupancySaTestSuite.class, Level.DEBUG);
		LogUtils.setLogLevel(ControlFinderPea.class, Level.DEBUG);
		LogUtils.setLogLevel(TransferZoneWorkInstructionProvider.class, Level.DEBUG);
		LogUtils.setLogLevel(TransferZoneDeckerInvoker.class, Level.DEBUG);
		LogUtils.setLogLevel(AbstractExtensionCallback.class, Level.DEBUG);
		LogUtils.setLogLevel(TransferClaimsManagerPea.class, Level.DEBUG);


		// The flag is static because JUnit creates a new instance for each test method. Code
		// extensions and workflow rules are therefore loaded once per JVM, not per test.
		if (!_initialized) {
			OptimizationTestUtils.loadSystemProvidedCodeExtensions();
			resetWorkflowRulesArtifacts();
			_initialized = true;
		}

		LogManager.getLogger(AbstractRackSuitabilityValidator.class).setLevel(Level.DEBUG);
		LogManager.getLogger(InventoryControlUtils.class).setLevel(Level.DEBUG);
	}



	/**
	 * The purge runs in its own session, which ends before the session that creates the CHEs,
	 * blocks and units. Leftover moves, stack status records, ASCs and AHTs from earlier runs are
	 * cleared first.
	 */
	private DispatchValidatorTestData setupDoubleDeckingValidationTestData() throws BizViolation {
		DispatchValidatorTestData testData = new DispatchValidatorTestData();
		// Validations, such as "can the cantilever hold 2 units" rely on "yard model", to read the "base lengths" of each bay.
		// so the yard model must be updated prior to the execution of a relevant test.
		// Note that the properties of a given yard never change within a given test run,
		// so this change is needed only if the test data needs to update the yard model.
		changeModelForYard1111(YARD_CODE);
						startHibernateAtYard1111();
						ControlTestUtils.purgeMovesAndHistory();
						ControlTestUtils.purgeAllStackStatusRecords();
						ControlTestUtils.purgeAllAscs();
						ControlTestUtils.purgeAllAhts();
						endHibernate();
		try {
			startHibernateAtYard1111();

			Che agv1 = ControlTestUtils.initLiftAgvChe(AGV_1);
			testData.setAgv1Gkey(agv1.getCheGkey());

			Che agv2 = ControlTestUtils.initLiftAgvChe(AGV_2);
			testData.setAgv2Gkey(agv2.getCheGkey());

			// The ASC is set up over ASC_BLOCK with the side TZ block as its transfer block. The
			// cantilever block is then created under that same code.
			Che asc1 = ControlTestUtils.initAscBlockAndChe(ASC_BLOCK, null, null, SIDE_TZ_BLOCK_STRAD, ASC_1, false);
			testData.setAsc1Gkey(asc1.getCheGkey());

			StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock(ASC_BLOCK, YardTestUtils.getDefaultAscBlockFieldChanges());
			testData.setAscBlockGkey(ascBlock.getAbnGkey());
			
			/*
			 * create 1 bay x 1 row x 20 tier Dbl Dk Cantilever TZ block under the asc
			 */
			FieldChanges cantileverTZBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			cantileverTZBlockFieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.valueOf(false));
			StackBlock clTz = YardTestUtils.findOrCreateStackBlock(SIDE_TZ_BLOCK_STRAD, cantileverTZBlockFieldChanges);
			FieldChanges cantileverTZSectionChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
			// Sections of the cantilever block allow only EVEN lengths, while the straddle TP
			// sections below allow only ODD lengths.
			cantileverTZSectionChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.EVEN);
			YardTestUtils.createOrUpdateSectionsAndStacks(clTz, 1, 1, 1, 20, cantileverTZSectionChanges, true);
			testData.setClTzBlockGkey(clTz.getAbnGkey());

			// Link all TZ TP's to the ASC
			ControlTestUtils.findOrCreateCheZone(asc1, new BlockRange(clTz, 1, 1, 1, 20, 0, 0));
			ControlTestUtils.findOrCreateCheZone(asc1, new BlockRange(ascBlock, 2, 20, 1, 8, 0, 0));


			/*
			 * create a 2x2 double deck straddle TP grid with 2 TPs deep
			 */
			FieldChanges straddleTZBlockFieldChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
			straddleTZBlockFieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.valueOf(true));
			StackBlock wsStradTz = YardTestUtils.findOrCreateStackBlock(END_TZ_BLOCK_STRAD, straddleTZBlockFieldChanges);
			testData.setWsStradTzBlockGkey(wsStradTz.getAbnGkey());


			// purge any existing units to avoid "arrangement exception"
			YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(wsStradTz.getAbnGkey()));
			FieldChanges straddleTZSectionFieldChanges = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
			straddleTZSectionFieldChanges.setFieldChange(OverridesField.ACNSN_LENGTHS_ALLOWED, SectionLengthsAllowedEnum.ODD); // TP bays
			YardTestUtils.createOrUpdateSectionsAndStacks(wsStradTz, 1, 2, 1, 2, straddleTZSectionFieldChanges, true);
			YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, wsStradTz, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.createOrUpdateMoveKindsAllowed(wsStradTz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
			ControlTestUtils.findOrCreateCheZone(asc1, new BlockRange(wsStradTz, 1, 2, 1, 2, 0, 0));

			List<YardSection> tpSectionList = YardSection.findAllYardSectionsFromBlockGkey(wsStradTz.getAbnGkey());
			for (YardSection tpSection : tpSectionList) {

				// does not create the yardStack
				Serializable[] tpKeys =  YardStack.findAllYardStacksOwnedBySection(tpSection.getAbnGkey());
				for (Serializable key : tpKeys) {
					YardStack stack = YardStack.hydrate(key);
					assertNotNull(stack);
				}

			}


			/*
			 * create a 2x2 wheeled TP grid with 2 TPs deep
			 */
			StackBlock wsWheeledTz = YardTestUtils.findOrCreateStackBlock(END_TZ_BLOCK_WHEEL, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
			testData.setWsWheelTzBlockGkey(wsWheeledTz.getAbnGkey());

			// purge any existing units to avoid "arrangement exception"
			YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(wsWheeledTz.getAbnGkey()));
			YardTestUtils.createOrUpdateSectionsAndStacks(wsWheeledTz, 1, 2, 1, 2, YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
			YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, wsWheeledTz, TZBlockAssociationEnum.ROWHIGH);
			YardTestUtils.createOrUpdateMoveKindsAllowed(wsWheeledTz, new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove});
			// The wheeled zone covers only the 1..2 ranges created for the block, so WHEEL_TP_31
			// and WHEEL_TP_32 fall outside asc1's zone.
			ControlTestUtils.findOrCreateCheZone(asc1, new BlockRange(wsWheeledTz, 1, 2, 1, 2, 0, 0));

			Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(wsWheeledTz.getAbnGkey());
			for (Serializable key : yardStacks) {
				YardStack stack = YardStack.hydrate(key);
				assertNotNull(stack);
			}


			// Create one QC
			ChePool chePool = ControlTestUtils.findOrCreateChePool("UNASSIGNED");
			PointOfWork qcPow = ControlTestUtils.findOrCreatePow(QC, chePool);

			Che qcChe = ControlTestUtils.findOrCreateChe(QC, CheKindEnum.QC, chePool, qcPow);
			ControlTestUtils.ensureQcPointOfWorkCheId(qcPow, qcChe);

			/*
			 * Create a unit on the vessel and plan a dsch move to ASC POS 1
			 */
			ControlTestUtils.purgeUnit(CNTR);
			UnitYardVisit uyv3 = ControlTestUtils.createUnitOnVessel(CNTR, "2200", CV_ID, VSL_POS_1);
			testData.setUyv3Gkey(uyv3.getPrimaryKey());

			// The discharge is first planned to ASC_POS_1. The test later re-plans it to each TP
			// in turn.
			WorkInstruction dischWi1 = ControlTestUtils.planUnitDsch(uyv3, ASC_POS_1, qcPow, true);
			testData.setDischWi1Gkey(dischWi1.getPrimaryKey());


			// Associate all TZ  TP Blocks
			ControlTestUtils.updateTzBlockRackStatus(wsWheeledTz, /* assign all racks */ true);
			ControlTestUtils.updateTzBlockRackStatus(wsStradTz, /* assign all racks */ true);
			ControlTestUtils.updateTzBlockRackStatus(clTz, /* assign all racks */ true);

			LocPosition ascPos1 = LocPosition.createYardPosition(getYrd1111(), ASC_POS_1, null, EquipBasicLengthEnum.BASIC20, true);
			// asc1 starts on the WI's original destination, and both AGVs start with their
			// positions reset. Before each scenario sets a position, no AGV occupies any TP.
			asc1.setCheLastKnownLocPos(ascPos1);

			ControlTestUtils.resetCheLastKnownLocPos(agv1);
			ControlTestUtils.resetCheLastKnownLocPos(agv2);

		} finally {
			endHibernate();
		}
		return testData;
	}

	private BizViolation validateDispatch(@NotNull DispatchValidatorImpl inValidator, ICheFact inCheFact, IWorkInstructionFact inWorkInstructionFact) {
		startHibernateAtYard1111();
		BizViolation bv = inValidator.validateDispatch(inCheFact, inWorkInstructionFact);
		if(bv != null) {
			LOGGER.debug(bv.getLocalizedMessage());
		}
		endHibernate();
		return bv;
	}
	private static final Logger LOGGER = Logger.getLogger(TransferClaimsTpAgvOccupancySaTestSuite.class);

}
