/*
 * Drives the control manager's intra-block, rehandle, proximity and twin decking solvers against
 * purpose-built stack blocks, and checks the slot each one returns and its score. Every scenario
 * has the same shape: purge leftovers, build a block and its containers, set stack statuses,
 * section lengths, penalties and allocations, call resetDataProviderForYard, ask for a slot, and
 * purge again in a finally block. Each step runs in its own transaction through
 * PersistenceTemplate or sessionForYard1111. Only keys, ranges and times cross steps, in instance
 * fields; penalties, stack statuses and positions persist in the database from one step to the
 * next. Subclasses supply the provider reset and the 20', 40' and multi-container rehandle checks.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.EquipRfrTypeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Complex;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Commodity;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.FrameworkConfig;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.FrameworkTestUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.FilterItemXpsTypeEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.filters.AllocationFilter;
import com.talbero.inventory.business.filters.AllocationFilterItem;
import com.talbero.inventory.business.filters.ISavedFilterItem;
import com.talbero.inventory.business.filters.filterutils.SavedFilterUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.AllocationGroup;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.Positionable;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.YardConfig;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.BaseDeckingDataProvider;
import com.talbero.yard.business.decking.BaseIntraBlockDeckerDataProvider;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.RowColumnRange;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import junit.framework.TestCase;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

/**
 * Base test case for intra-block decking tests: creates the yard blocks and sets logging and
 * settings before the tests, then restores the yard settings afterwards.
 *
 * Base test for intra-block decking in block 01CMP. Each step runs in its own transaction, and the
 * row/column range, the penalties and the UFV keys carry over between steps in fields and stored
 * data. The order of the transactions is therefore part of every expected score.
 *
 * Base for Intra Block Decking Test Cases.
 *
 * Abstract base for intra-block decking tests. Its scenario checks that allocation groups owned by
 * an allocation filter decide whether a unit can be decked into the block.
 *
 * Abstract base for intra-block decking tests. Each step runs in its own transaction, and state is
 * carried between steps only through these fields, since the callbacks run in separate
 * transactions.
 *
 * Base for intra-block decking tests on an ASC block. State moves between transactions only as
 * gkeys and keys, and entities are hydrated again inside each callback, because each pt.invoke
 * runs in its own transaction.
 *
 * Entities are not carried between pt.invoke calls; each callback runs in its own transaction, so
 * only gkeys are kept in these fields and re-hydrated in the next step.
 *
 * Base for intra-block decking tests; subclasses run the shared scenario through
 * performTestRehandleAndProximityDecking().
 *
 * Base for intra-block twin decking tests. Every step runs in its own transaction, and state
 * passes between steps only through the gkey fields below.
 *
 * Base for intra-block decking tests. It keeps the block and unit keys in fields because each step
 * runs in its own transaction and must re-hydrate entities from those keys.
 *
 * Base class for the Intra-Block Decking test cases.
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public abstract class BaseIntraBlockDeckingTestCase extends BaseGeneralDeckingTestCase {

	// Key of the unit being decked. performTestDeckIntoStackBlock sets it to the first UFV's key
	// just before its single-stack check at row 19, column 6. It is protected, so other classes in
	// the hierarchy can read it after that step.
	protected Serializable _theDeckingUfvKey;
	// Static, so one value is shared by every instance and subclass loaded with this class. The
	// first setUp that reaches the guarded block sets it inside the transaction, and every later
	// setUp skips creating and purging the five blocks. It is set before the creation calls run,
	// so it stays true whatever those calls then do.
	protected static boolean _setupInvoked;
	/**
	 * Keys rather than entities are carried between transactions. Each callback hydrates its objects
	 * again from these keys.
	 * Entity keys are kept in fields because each setup, run and cleanup step is its own
	 * transaction; later steps hydrate the entities again from these keys.
	 * Kept as a key, not the block itself, so each later session can hydrate the block again.
	 * Fields are used because the lambdas below cannot assign local variables.
	 * Keys are kept in fields because each pt.invoke runs its own transaction, so later steps
	 * re-hydrate entities by key instead of reusing objects from an earlier session.
	 * Block key read by tempBlockYardStacksForSection to hydrate the block; it must be set before
	 * that method runs.
	 */
	private Long _ascBlockKey;
	// Key of a second block. In the allocation scenarios it is 04CMP, which receives an allocation
	// group that does not cover the main block. In the twin scenarios it is the W1 transfer zone
	// block. Cleanup removes the allocation ranges on this key as well.
	private Long _ascBlockOtherKey;
	// Keys returned when the decking containers are created. The first three become _ufv1Gkey to
	// _ufv3Gkey, and the fourth names the unit whose next work instruction is later made imminent.
	// The list goes to purgeStowedContainers at cleanup. The twin scenarios replace it with a list
	// of their own two or three keys.
	private List<Long> _ufvKeyList;
	// First decking UFV. Later transactions hydrate it again from this key instead of holding the
	// entity. In the proximity scenario it is the rehandled container at row 5, column 3.
	Serializable _ufv1Gkey;
	// Second decking UFV. In the proximity scenario it is the container placed in transfer zone
	// block W2.
	Serializable _ufv2Gkey;
	// Third decking UFV. Several scenarios make it a powered reefer. In the proximity scenario it
	// is the container placed at the QTZCMP block.
	Serializable _ufv3Gkey;
	// Key of the single unit found in the stack at row 18, column 7. Two later steps move the
	// estimated move time of its next work instruction relative to _deckedUfvMoveTime.
	Serializable _stowedUfvGkey;
	// Container count passed to the create and purge helpers: 21 in most scenarios, 24 in the
	// multi-tier one. The twin scenarios lower it to 3 or 2 after creating only that many units,
	// so the final purge uses the count actually made.
	int _numStowedContainers;
	// Bottom unit of the four 20' units stacked at row 19, column 6 of 04CMP. The 20' rehandle
	// checks ask to move this unit.
	Serializable _rehandleUfv20Gkey;
	// Keys of the units in tiers 2, 3 and 4 of that same stack. They are kept for
	// runRehandleTestBasicMultipleContainers.
	Serializable _rehandleUfv20n1Gkey;
	Serializable _rehandleUfv20n2Gkey;
	Serializable _rehandleUfv20n3Gkey;
	// 40' unit created at row 1, column 6 of 04CMP, used by the 40' rehandle checks.
	Serializable _rehandleUfv40Gkey;
	// Upper of the two 45' units at row 3, column 1 of 0ACMP. It is the unit rehandled in the
	// mixed-length scenario.
	Serializable _rehandleUfv45Gkey;
	// Work instruction key of the first plan intruder, a definite and imminent planned yard move
	// into 040371.1. It is handed to runRehandleTestBasicLength20.
	Serializable _targetWiKey;
	// Key of the allocation filter saved in the filter scenario. Later transactions load the
	// filter by this key and point new allocation groups at it.
	private Long _afGkey;
	// Decking window of rows and columns, shared by all steps. Each step reads whatever the last
	// step stored, so narrowing it to one stack carries into the next transaction unless reset.
	// For example, the single-stack check at row 19, column 6 resets it to rows 18 to 20, columns
	// 1 to 9 before committing, and the next step reads that full window.
	RowColumnRange _rowColumnRange;
	// Start work time of the first UFV's intended outbound carrier. It is kept so a later step can
	// place the stowed unit's move time 35 minutes after it.
	Date _deckedUfvMoveTime;
	// Generic truck visit of the complex, used as the inbound visit of the rehandle containers. It
	// is set in the creating transaction and passed again by later ones.
	CarrierVisit _inboundVisit;
	protected static final String QC_TZ = "QTZ";
	// Block name of QTZCMP. It is used both as the position of the container coming from the QC
	// transfer zone and as the source of that container's work instruction.
	private String _qcTzName;
	// Yard key read from the thread user context inside the one-time setup transaction.
	protected static Long _yardKey;

	public BaseIntraBlockDeckingTestCase(String inS) {
		super(inS);
		// Nothing to do here.
	}

	// Before the guarded block creation, it turns off live data caching globally, loads the
	// system-provided problem solutions and switches yard 1111 to model 65071 (the value also held
	// in YARD_MODEL_CODE). All of this runs on every setUp, after the superclass setup.
	@Override
    @BeforeTest
    protected void setUp() throws Exception {
		super.setUp();
        FrameworkTestUtils.updateGlobalConfigSetting(FrameworkConfig.ENABLE_LIVE_DATA_CACHING, Boolean.FALSE);
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        changeModelForYard1111("65071");

        // The extension callback and both decking data provider classes log at DEBUG, and code
        // extensions become more verbose. tearDown lowers the extension level again but leaves
        // these three loggers at DEBUG.
        Logger logger = Logger.getLogger(AbstractExtensionCallback.class);
        logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(BaseIntraBlockDeckerDataProvider.class);
        logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(BaseDeckingDataProvider.class);
        logger.setLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
		// The five ASC blocks and their transfer zone blocks are found or created once, and every
		// stack status in them is purged. Each block therefore starts with no temp blocks, height
		// limits or reefer marks. A message in the collector fails setUp.
		if (!_setupInvoked) {
	        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
			MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
				protected void doInTransaction() {
					_setupInvoked = true;
					DeckingTestUtils.BlockTZPair blockTZPair;

					// 01CMP with transfer zone W1. 04CMP and 0BCMP use the same numeric arguments,
					// and the end transfer zone rows of all three start at END_TZ_ROWS_START_AT,
					// which is 21.
					blockTZPair= DeckingTestUtils.findOrCreateAscBlocks("01CMP", "W1", 41, 9, 1, 5, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.ROWHIGH, false);
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("04CMP", "W4", 41, 9, 1, 5, END_TZ_ROWS_START_AT, true,
							TZBlockAssociationEnum.ROWHIGH, false);
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("0BCMP", "WB", 41, 9, 1, 5, END_TZ_ROWS_START_AT, true,
							TZBlockAssociationEnum.ROWHIGH, false);
					// 0BCMP gets the alpha bin name table as its tier naming. This is why slot
					// names in the alpha-tier scenario end in a letter, such as 0B0393.B, where
					// 01CMP gives 010393.2.
					blockTZPair._ascBlock.setFieldValue(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable());
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					// 0ACMP is built with smaller creation arguments and also uses alpha tier
					// names. The mixed-length rehandle scenario runs on it.
					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("0ACMP", "WA", 6, 2, 1, 2, END_TZ_ROWS_START_AT, true,
							TZBlockAssociationEnum.ROWHIGH, false);
					blockTZPair._ascBlock.setFieldValue(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable());
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);

					// 02CMP uses a COLHIGH transfer zone association where the other blocks use
					// ROWHIGH, and passes 1 instead of END_TZ_ROWS_START_AT. The rehandle and
					// proximity scenario runs on it.
					blockTZPair = DeckingTestUtils.findOrCreateAscBlocks("02CMP", "W2", 5, 4, 5, 1, 1, true,
							TZBlockAssociationEnum.COLHIGH, false);
					YardTestUtils.purgeStackStatusForBlock(blockTZPair._ascBlock);
					_yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
					// Additional decking diagnostics are switched on only inside this one-time
					// transaction. tearDown switches them off after every test.
					setSetting(YardConfig.ADDITIONAL_DECKING_DIAGNOSTICS, true);
				}
			});
			assertFalse("setUp(): Blocks creation.", msg.containsMessage());
		}
        // Event distribution is turned off on every setUp, not only on the first, and after block
        // creation.
        EventBusTestUtils.setEventDistribution(false);
	}


	// Runs the superclass teardown first. It then restores the yard's settings text in a new
	// transaction, which replaces the 45' preferred-slot settings loaded by that scenario, and
	// switches off the extra decking diagnostics.
	@Override
    public void tearDown() throws Exception {
        super.tearDown();
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
				Yard yard = ContextHelper.getThreadYard();
				String sparcsSettings = getSparcsSettingsFile();
				// The whole settings field is overwritten with the text that getSparcsSettingsFile
				// reads from the test data directory.
				yard.setFieldValue(ArgoField.YRD_SPARCS_SETTINGS, sparcsSettings );
				setSetting(YardConfig.ADDITIONAL_DECKING_DIAGNOSTICS, false);
            }
        });
		assertFalse("tearDown()", msg.containsMessage());
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
	}

	// Control manager bean looked up once per instance. Every solver call in this class goes
	// through it.
	protected final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");
	private static final Logger LOGGER = Logger.getLogger(BaseIntraBlockDeckingTestCase.class);

	/**
	 * Runs the intra-block decking sequence against block 01CMP and checks the chosen slots and their scores.
	 */
	protected void performTestDeckIntoStackBlock() throws BizViolation {
		// 21 containers are purged and created, and the same count is passed to the final purge.
		_numStowedContainers = 21;
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// Leftovers from an earlier run are purged in their own transaction before anything is
		// created. A BizViolation here is only logged and not rethrown, so the assertion below
		// sees only the messages the template collected.
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					purgeContainersForDecking(_numStowedContainers);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestDeckIntoStackBlock(): purge containers", msg.containsMessage());
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					// 01CMP is the block decked into. 04CMP is fetched only to keep its key. The
					// direction is set to EAST before the containers are created in the block.
					StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					StackBlock ascBlockOther = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
					ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
					YardTestUtils.getDefaultAscBlockFieldChanges();
					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					// Decking penalties are set to their base values. Later steps change single
					// weights and expect scores relative to these.
					ControlTestUtils.setupDeckingPenalties();
					_ascBlockKey = ascBlock.getAbnGkey();
					_ascBlockOtherKey = ascBlockOther.getAbnGkey();
					// Stack statuses are purged here and set again in the next transaction by
					// setStackStatusesForDeckingTest, after the window is known.
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestDeckIntoStackBlock(): block creation", msg.containsMessage());
		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Both blocks are hydrated from their keys because entities from the previous
					// transaction are not reused.
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					StackBlock.hydrate(_ascBlockOtherKey);
					setStackStatusesForDeckingTest(ascBlock);
					// Rows 18 to 20, columns 1 to 9 form the window for most checks of this
					// scenario.
					_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
					// Section lengths are set for two extra rows on each side of the window. With
					// rows 18 to 20 this covers rows 16 to 22, seven sections, each 610 cm long.
					setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.0);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					// The first three created keys become the decking UFVs. Later transactions
					// read them from the fields.
					_ufv1Gkey = _ufvKeyList.get(0);
					_ufv2Gkey = _ufvKeyList.get(1);
					_ufv3Gkey = _ufvKeyList.get(2);
					UnitFacilityVisit.hydrate(_ufv1Gkey);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): UFV creation", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// UFV 3 is loaded through the Hibernate API and marked as requiring power,
					// which makes it a reefer. Its later checks land in 010398.1 unless reefer
					// validation is skipped.
					UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
					ufv3.getUfvUnit().updateRequiresPower(true);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): Make a reefer", msg.containsMessage());
			// Every change of data that a solve must see is followed by resetDataProviderForYard
			// before the solve transaction. This one follows the reefer change.
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// Single-UFV solve through the helper, which returns the first slot for
						// the given key. Arguments: the full window, no excluded stacks, CURRENT
						// time frame, all four flags false, no CHE jobs, overheight limit -1 and
						// extended logging on.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey,
								Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						String slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);

						// Now try the client method with the same data and confirm same results
						Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(
								Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true, true, false);
						// The three-UFV call returns one list per key. UFV 1 must get the same
						// slot and score as when decked alone: 010393.2 at 55.
						List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);


						// UFV 2 gets 010371.6 at 80 in the joint solve. Decked alone later with
						// ROWMIM at 0, it gets the same slot at 50.
						slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'",
								"010371.6".equals(slotName));
						assertTrue("Score for optimal slot should be 80, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 80);

						// Reefer UFV 3 gets 010398.1 at 140, the same as its single solves later
						// in this scenario.
						slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
						chosenSlot = slots.get(0);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'",
								"010398.1".equals(slotName));
						assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 140);

						// ROWOCT is raised to 11 at the end of this transaction, and it is the
						// only change before the next check.
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWOCT", "11");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 1b", msg.containsMessage());
			// Decking ufv1 with a modified decking range
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						// The window is narrowed to row 20, column 3 and left there for the
						// following transaction too.
						_rowColumnRange = new RowColumnRange(20L,20L,3L,3L);
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								ascBlock.getPrimaryKey(), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						// Worked number: row 20, column 3 scores 55 with base penalties, and the
						// expected 66 is 55 + 11, the ROWOCT value just set.
						assertTrue("Score for optimal slot should be 66, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 66);
						// ROWOCT goes back to 0, ROWFCT becomes 33 and SLTTIR 7, and UFV 1's
						// section factor changes to SCTFCT1. The provider is reset before the next
						// solve reads these.
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWOCT", "0");
						updatedPenaltiesMap.put("ROWFCT", "33");
						updatedPenaltiesMap.put("SLTTIR", "7");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
						UnitFacilityVisit ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv1Gkey);
						ufv1.setFieldValue(InventoryField.UFV_SECTION_FACTOR, "SCTFCT1");

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 2", msg.containsMessage());
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				                @Override
				                protected void doInTransaction() {
					                try {
						                // Same window, row 20, column 3. The expected 95 equals 55
						                // + 33 + 7: the base score plus the two weights set in the
						                // previous step.
						                ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								                _ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								                _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								                _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								                -1.0, true);
						                assertTrue("Score for optimal slot should be 95, but was " + chosenSlot.getScore(),
								                chosenSlot.getScore() == 95);
						                // Base penalties and section factor SCTFCT0 are restored,
						                // so the next step starts from the base state again.
						                ControlTestUtils.setupDeckingPenalties();
						                UnitFacilityVisit ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv1Gkey);
					                	ufv1.setFieldValue(InventoryField.UFV_SECTION_FACTOR, "SCTFCT0");
					                } catch (BizViolation inBizViolation) {
						                LOGGER.error(inBizViolation.getMessage());
					                }
				                }
			                }
			);
			assertFalse("performTestDeckIntoStackBlock(): 3", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// Single stack at row 19, column 6, expected to score 80 with base
						// penalties.
						_rowColumnRange = new RowColumnRange(19L, 19L, 6L, 6L);
						_theDeckingUfvKey = _ufv1Gkey;
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for the slot should be 80, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 80);
						// The window is reset inside this same transaction because the next
						// transaction reads it. ROWMIM is then set to 0 and stays 0 until the
						// penalties are reset at the move-time steps.
						_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWMIM", "0");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 4", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// The block is hydrated for the section and stack lookups used to build
						// the excluded list below.
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						String slotName = chosenSlot.getSlotName();
						// With ROWMIM at 0, UFV 1's best slot becomes 010376.2 at 50. The first
						// solve, with base penalties, gave 010393.2 at 55.
						assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
						assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);
						// Reefer UFV 3 still gets 010398.1 at 140 over the full window.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv3Gkey, Arrays.asList(_ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
						assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 140);
						// The same reefer UFV with inSkipReeferValidation true gets 010376.2 at
						// 50, the slot and score of the non-reefer UFV 1.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv3Gkey, Arrays.asList(_ufv3Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, true, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
						assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);

						// Excluding the stack at row 19, column 6 sends UFV 1 back to 010393.2 at
						// 55.
						List<Serializable> excludedStacks = new ArrayList<Serializable>();
						YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
						YardStack excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6L);
						excludedStacks.add(excludedStack.getPrimaryKey());
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);
						// With inIsDumpItClose and inIsCntrFromWS both true, UFV 1 gets 010376.2
						// again, but the expected score is 170 instead of 50.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, true, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
						assertTrue("Score for optimal slot should be 170, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 170);
						// Now exclude 2 more stacks
						section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20L);
						// Row 20, columns 3 and 9 join the excluded list, which still holds row
						// 19, column 6, making three excluded stacks.
						excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 3L);
						excludedStacks.add(excludedStack.getPrimaryKey());
						excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 9L);
						excludedStacks.add(excludedStack.getPrimaryKey());
						// With three stacks excluded and the same two flags, the expected best
						// score is 250. The slot name is read but not asserted.
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
								_rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, true, true, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Score for optimal slot should be 250, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 250);

						// The single-stack checks narrow the window to one row and one column, so
						// the result is the only stack in range. Base scores: row 18 columns 2, 3,
						// 6, 7 give 140, 130, 950, 650; row 19 column 7 gives 250; row 20 columns
						// 8, 9, 3, 4 give 490, 60, 55, 140.
						_rowColumnRange = new RowColumnRange(18L, 18L, 2L, 2L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertEquals("Score for 010352 should be 140", 140L, chosenSlot.getScore());
						_rowColumnRange = new RowColumnRange(18L, 18L, 3L, 3L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010353 should be 130", chosenSlot.getScore() == 130);
						_rowColumnRange = new RowColumnRange(18L, 18L, 6L, 6L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010356 should be 950", chosenSlot.getScore() == 950);
						_rowColumnRange = new RowColumnRange(18L, 18L, 7L, 7L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010357 should be 650", chosenSlot.getScore() == 650);
						_rowColumnRange = new RowColumnRange(19L, 19L, 7L, 7L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010377 should be 250", chosenSlot.getScore() == 250);
						_rowColumnRange = new RowColumnRange(20L, 20L, 8L, 8L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010398 should be 490", chosenSlot.getScore() == 490);
						_rowColumnRange = new RowColumnRange(20L, 20L, 9L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010399 should be 60", chosenSlot.getScore() == 60);
						_rowColumnRange = new RowColumnRange(20L, 20L, 3L, 3L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010393 should be 55", chosenSlot.getScore() == 55);
						_rowColumnRange = new RowColumnRange(20L, 20L, 4L, 4L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010394 should be 140", chosenSlot.getScore() == 140);
						// Rows 21 and 22 lie outside the usual window. They are scored the same
						// way in column 4: 80 and 90.
						_rowColumnRange = new RowColumnRange(21L, 21L, 4L, 4L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010394 should be 80", chosenSlot.getScore() == 80);
						_rowColumnRange = new RowColumnRange(22L, 22L, 4L, 4L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010394 should be 90", chosenSlot.getScore() == 90);

						// UFV 2 over the full window gets 010371.6 at 50.
						_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv2Gkey, Arrays.asList(_ufv2Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
						assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);
						// Row 18 alone gives UFV 2 no slot. The helper then returns a ChosenSlot
						// whose slot name is null, not a null result.
						_rowColumnRange = new RowColumnRange(18L, 18L, 1L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv2Gkey, Arrays.asList(_ufv2Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("No slot should be chosen", chosenSlot.getSlotName() == null);
						// Rows 20 to 21, column 8 give UFV 2 a score of 490, equal to UFV 1's
						// single-stack score at row 20, column 8.
						_rowColumnRange = new RowColumnRange(20L, 21L, 8L, 8L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv2Gkey, Arrays.asList(_ufv2Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for 010398 should be 490", chosenSlot.getScore() == 490);

						// In the COMPOSITE time frame the full window yields 010393.2 at 55, where
						// the CURRENT solve earlier in this transaction yielded 010376.2 at 50.
						_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L,
								-1.0, true);
						slotName = chosenSlot.getSlotName();
						assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
						assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 55);
						// Row 19, column 6 scores 250 in COMPOSITE and 50 in IMMINENT. The window
						// stays on this stack for the next transaction.
						_rowColumnRange = new RowColumnRange(19L, 19L, 6L, 6L);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("In COMPOSITE time frame score is 250 STKMIX, TIMDBE", chosenSlot.getScore() == 250);
						chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("In IMMINENT time frame score is 50", chosenSlot.getScore() == 50);

						// The unit of the fourth key gets its next work instruction marked
						// imminent and definite. After the provider reset, the IMMINENT score of
						// row 19, column 6 changes from 50 to 250.
						UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate(_ufvKeyList.get(3));
						WorkInstruction wi = ufv20.getUyvForYard(ContextHelper.getThreadYard()).getNextWorkInstruction();
						wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
						wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 5", msg.containsMessage());
			// The fourth UFV's next work instruction is now imminent and definite
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// The window is still row 19, column 6, as left by the previous
						// transaction.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("In IMMINENT time frame score is 250", chosenSlot.getScore() == 250);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 6", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// The stack at row 18, column 7 must hold exactly one unit. It is found in the
					// CURRENT time frame with an empty field list.
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 18L);
					YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 7L);
					List<Serializable> stackGKeys = Arrays.asList((Serializable) stack.getAbnGkey());
					// Give the UFV stowed in this stack the decked UFV's carrier start work time as its move time
					List<Positionable> posList  = TransferZoneDeckerUtils.getUFVPositionablesInStacks(stackGKeys, new MetafieldIdList(), TimeFrame.CURRENT);
					assertTrue(posList.size() == 1);
					_stowedUfvGkey = (Serializable) posList.get(0).getKey();
					UnitFacilityVisit stowedUfv = UnitFacilityVisit.hydrate(_stowedUfvGkey);
					assertNotNull(stowedUfv);
					assertNotNull(stowedUfv.getNextWorkInstruction());
					UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
					// That unit's next work instruction gets an estimated move time equal to the
					// decked UFV's outbound carrier start work time. The time is kept in a field
					// for the later step.
					_deckedUfvMoveTime = ufv1.getUfvIntendedObCv().getCarrierStartWorkTime();
					stowedUfv.getNextWorkInstruction().setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, _deckedUfvMoveTime);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 7", msg.containsMessage());
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// Reset the decking penalties
						ControlTestUtils.setupDeckingPenalties();
						// With base penalties and the two move times equal, row 18, column 7 is
						// expected to score 650.
						_rowColumnRange = new RowColumnRange(18L, 18L, 7L, 7L);
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for the slot should be 650, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 650);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 8", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Worked number: 35 * 60 * 1000 = 2,100,000 ms, so the stowed unit's move is
					// placed 35 minutes after the decked unit's carrier start time.
					UnitFacilityVisit stowedUfv = UnitFacilityVisit.hydrate(_stowedUfvGkey);
					// 35 min after the move time of the decked UFV
					stowedUfv.getNextWorkInstruction().setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, new Date(_deckedUfvMoveTime.getTime() + (35 * 60 * 1000)));
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 9", msg.containsMessage());
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// UFV 1 gets a VeslLoad work instruction in queue TestWQ, positioned on the
					// generic vessel visit of the complex. Its estimated move time is its
					// carrier's start work time, and the instruction is saved explicitly.
					UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
					CarrierVisit cVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());
					WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
					wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cVisit.getCvId());
					wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);
					WorkInstruction wi1 = WorkInstruction.findOrCreateWorkInstruction(
							ufv1.getUyvForYard(ContextHelper.getThreadYard()), 1.0, wq, 1);
					wi1.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
					wi1.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
					wi1.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);
					CarrierVisit cv = ufv1.getUfvIntendedObCv();
					wi1.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, cv.getCarrierStartWorkTime());
					_hibernateApi.save(wi1);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 9", msg.containsMessage());

			// Decked UFV now has a VeslLoad work instruction
			resetDataProviderForYard();
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						// With that work instruction in place, the same stack, row 18 column 7, is
						// expected to score 50 instead of 650.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(_ufv1Gkey),
								_ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(),
								_rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L,
								-1.0, true);
						assertTrue("Score for the slot should be 50, but was " + chosenSlot.getScore(),
								chosenSlot.getScore() == 50);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): 9", msg.containsMessage());

			// Hook for subclasses that does nothing by default. It runs inside the try, so the
			// finally cleanup follows it even when it fails.
			runAdditionalIntraBlockDeckingTests();
		} finally {
			// Cleanup runs whether or not an assertion failed. It purges moves and history, then
			// the stowed containers by count and key list, then the block's stack statuses.
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestDeckIntoStackBlock(): finally", msg.containsMessage());
		}
	}


  /**
   * Checks that intra block decking considers allocation groups and ranges.
   * Rows 18 to 20, columns 1 to 9 are configured for testing; the third container is made a reefer.
   * Decking is checked without a matching allocation group, with allocation groups for one and for
   * all three containers, with an inactive allocation group and with an active group whose range is inactive.
   */
  protected void performTestConsiderAllocations() throws BizViolation {

    //Add a library extension for yard stow validation.
    sessionForYard1111().invokeRunnable(() -> {
      // Builds a scope address from the operator, complex and facility keys joined by dots. It
      // installs the YardStowValidatorFactory library extension at that scope, and throwIfError
      // fails the test on any session error.
      Facility facility = ContextHelper.getThreadFacility();
      Serializable fcyGkey = facility.getFcyGkey();
      Complex complex = facility.getFcyComplex();
      Serializable cpxGkey = complex.getCpxGkey();
      Serializable oprGkey = complex.getCpxOperator().getOprGkey();
      String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
      String extension = "extension/system/YardStowValidatorFactory.groovy";
      ExtensionTestUtils.createLibraryGroovyExtension(
              ContextHelper.getThreadUserContext(),
              extension,
              ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress)
      );
    }).throwIfError();

    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          // Purge all decking allocation filters pre-configured in test database.
          InventoryTestUtils.purgeAllAllocationFilters();

          purgeContainersForDecking(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestConsiderAllocations(): purge containers", msg.containsMessage());

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          // The block is prepared as in performTestDeckIntoStackBlock, so that scenario's base
          // scores apply whenever a UFV is allowed to deck.
          StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
          StackBlock ascBlockOther = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
          ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

          YardTestUtils.getDefaultAscBlockFieldChanges();
          _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);

          ControlTestUtils.setupDeckingPenalties();

          _ascBlockKey = ascBlock.getAbnGkey();
          _ascBlockOtherKey = ascBlockOther.getAbnGkey();
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestConsiderAllocations(): block creation", msg.containsMessage());

    try {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          StackBlock ascBlockOther = StackBlock.hydrate(_ascBlockOtherKey);
          setStackStatusesForDeckingTest(ascBlock);
          // Same window and section lengths as the base scenario: rows 16 to 22 at 610 cm.
          _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
          //Set the realistic section lengths
          setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610d);
          populateMoveKindsAllowedForAllTZs(ascBlock);

          _ufv1Gkey = _ufvKeyList.get(0);
          _ufv2Gkey = _ufvKeyList.get(1);
          _ufv3Gkey = _ufvKeyList.get(2);
          // UFV 1's only allocation group is placed on 04CMP after all ranges of the main block
          // are removed.
          UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
          //Remove all allocation ranges for the block
          YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());

          //Create an allocation group for ufv1 on the other block.
          YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlockOther);

        }
      });
      assertFalse("performTestConsiderAllocations(): UFV creation", msg.containsMessage());

      // Make one reefer
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          // UFV 3 becomes a powered reefer, as in the base scenario.
          UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
          ufv3.getUfvUnit().updateRequiresPower(true);
        }
      });
      assertFalse("performTestConsiderAllocations(): Make a reefer", msg.containsMessage());
      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // UFV 1's group lies on the other block and the main block has no ranges, so decking
            // must fail. Both a null result and a fail-to-deck slot pass.
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);

            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

            // UFV 1 then gets a group on this block, created with the extra arguments 2, 3 and
            // true.
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            //Create an allocation group for ufv1 on the default block.

            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 2L, 3L, true);

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): No allocation groups", msg.containsMessage());
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {

            // With that group, UFV 1 decks at the base result, 010393.2 at 55. In the joint solve
            // UFV 2 and UFV 3, which have no group on this block, must fail.
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);
            String slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);
            Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                    _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

            slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
            // An empty list for a key is treated like a missing slot and passes the failure check.
            chosenSlot = slots.isEmpty() ? null : slots.get(0);
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

            slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
            chosenSlot = slots.isEmpty() ? null : slots.get(0);
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());


            // Ranges are removed again, and each of the three UFVs gets its own group on this
            // block with arguments 0, 3 and true.
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // Reset allocation ranges
            YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(_ufv2Gkey);
            UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(_ufv3Gkey);
            //One allocation group for each container
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 0L, 3L, true);
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv2, ascBlock, 0L, 3L, true);
            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv3, ascBlock, 0L, 3L, true);

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): 1", msg.containsMessage());
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);
            String slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);
            Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                    _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

            // UFV 2 now lands on tier 1 with a score of 160. Only tier and score are checked, not
            // the slot name.
            slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
            chosenSlot = slots.get(0);
            assertEquals(1L, chosenSlot.getTier());
            assertTrue("Score for optimal slot should be 160, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 160);

            // Reefer UFV 3 keeps 010398.1 at 140 under its own group.
            slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
            assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 140);

            // Ranges are removed once more, and only UFV 1 gets a group, this time through the
            // overload with no extra arguments.
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // Reset allocation ranges
            YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);

            YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock);

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });

      assertFalse("performTestConsiderAllocations(): 2", msg.containsMessage());
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);
            String slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);
            Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                    _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(_ufv1Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
            assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

            // In this state all three UFVs get the results of the base joint solve: 010393.2 at
            // 55, 010371.6 at 80 and 010398.1 at 140.
            slots = cSlotMap != null ? cSlotMap.get(_ufv2Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
            assertTrue("Score for optimal slot should be 80, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 80);

            slots = cSlotMap != null ? cSlotMap.get(_ufv3Gkey) : null;
            chosenSlot = slots.get(0);
            slotName = chosenSlot.getSlotName();
            assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
            assertTrue("Score for optimal slot should be 140, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 140);

            // Ranges on both blocks and all groups are removed before the inactive-group cases.
            YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
            YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);

            YardTestUtils.removeAllAllocationGroups();


          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });

      assertFalse("performTestConsiderAllocations(): 3", msg.containsMessage());

      //For AG inactive Check
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
          // A group is created with the flag pair false, true. It is the only group when the next
          // solve runs, and that solve must fail.
          YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, false, true);
        }
      });
      assertFalse("performTestConsiderAllocations(): AG inactive", msg.containsMessage());
      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            StackBlock.hydrate(_ascBlockKey);

            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);

            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());
            // Ranges and groups are cleared again so the next case starts empty.
            YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
            YardTestUtils.removeAllAllocationGroups();

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): 4", msg.containsMessage());

      //For AG active, and AR inactive Check
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
          // The flag pair true, false is the second case, and that solve must fail as well.
          YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, true, false);
        }
      });
      assertFalse("performTestConsiderAllocations(): AG active, AR inactive", msg.containsMessage());
      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {

          try {
            StackBlock.hydrate(_ascBlockKey);

            ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
                    _ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey,
                    _rowColumnRange.getMinRow(),
                    _rowColumnRange.getMaxRow(),
                    _rowColumnRange.getMinColumn(),
                    _rowColumnRange.getMaxColumn(),
                    null, TimeFrame.CURRENT,
                    false,
                    false, false, false, 0L, -1.0, true);

            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestConsiderAllocations(): 4", msg.containsMessage());


    } finally {
      // Cleanup sets ROWOCT to 11 before purging. It then removes the ranges on both blocks and
      // every allocation group.
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          Map<String, String> updatedPenaltiesMap = new HashMap<>();
          updatedPenaltiesMap.put("ROWOCT", "11");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          ControlTestUtils.purgeMovesAndHistory();
          purgeStowedContainers(_numStowedContainers, _ufvKeyList);
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
          YardTestUtils.removeAllAllocationGroups();
        }
      });
      assertFalse("performTestDeckIntoStackBlock(): finally", msg.containsMessage());

    }

  }

    // Checks decking when the allocation group is owned by an allocation filter rather than by a
    // unit. Reefer type, commodity and groups are changed step by step, and each change is
    // followed by a provider reset and a solve. The added problem solutions are removed at the
    // end.
    protected void performTestConsiderAllocationsUseAllocationFilters() throws BizViolation {

        // Replaces the intra-block and rehandle decker problem definitions with ones that use the
        // test configuration provider. The loaded solutions are removed in the finally block.
        switchToN4AllocationDetection();

        _numStowedContainers = 21;
        // Sessions replace the anonymous callbacks here, and throwIfError turns a session error
        // into a test failure instead of checking a message collector.
        sessionForYard1111().invokeRunnable(() -> {
            try {
                InventoryTestUtils.purgeAllAllocationFilters();
                purgeContainersForDecking(_numStowedContainers);
            } catch (BizViolation inBizViolation) {
                LOGGER.error(inBizViolation.getMessage());
            }
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            try {
                StackBlock ascBlock, ascBlockOther;

                ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                ascBlockOther = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
                YardTestUtils.getDefaultAscBlockFieldChanges();
                _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);

                ControlTestUtils.setupDeckingPenalties();
                _ascBlockKey = ascBlock.getAbnGkey();
                _ascBlockOtherKey = ascBlockOther.getAbnGkey();

                YardTestUtils.purgeStackStatusForBlock(ascBlock);

            } catch (BizViolation inBizViolation) {
                LOGGER.error(inBizViolation.getMessage());
            }
        }).throwIfError();

        try {
        sessionForYard1111().invokeRunnable(() -> {
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                StackBlock ascBlockOther = StackBlock.hydrate(_ascBlockOtherKey);
                setStackStatusesForDeckingTest(ascBlock);

                // Every stack of the block, found by bin type ABM_STACK, gets a reefer stack
                // status on top of the general statuses just set.
                List<AbstractBin> blockStackList = ascBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                for (AbstractBin bin : blockStackList) {
                    StackStatus stackStatusReefer = YardTestUtils.findOrCreateStackStatus(bin);
                    updateStackStatusToReefer(stackStatusReefer);
                }

                _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                // Same section lengths as elsewhere, rows 16 to 22 at 610, passed here as an int
                // that widens to double.
                setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610);


                populateMoveKindsAllowedForAllTZs(ascBlock);

                _ufv1Gkey = _ufvKeyList.get(0);
                _ufv2Gkey = _ufvKeyList.get(1);
                _ufv3Gkey = _ufvKeyList.get(2);
                UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);

                YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
                // create allocation group for Unit1, with full block range of the other block
                AllocationGroup ag = YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlockOther, false);

                assertNotNull(ContextHelper.getThreadYard());
                // A new allocation filter on the thread yard, with primary key -2002 and name
                // Reefer.
                AllocationFilter af = new AllocationFilter(ContextHelper.getThreadYard());
                af.setPkey(-2002L);
                af.setFilterName("Reefer");

                Yard yard = ContextHelper.getThreadYard();
                AllocationFilterItem afItemReefer = new AllocationFilterItem(FilterItemXpsTypeEnum.BITMAP_1, "ISRF", "7", yard);
                SavedFilterUtils.addPredicateForTextItem("ISRF", "7", afItemReefer);
                afItemReefer.setItemOwner(af);
                AllocationFilterItem afItemReeferType = new AllocationFilterItem(FilterItemXpsTypeEnum.TEXT_FIELDS, "RFTP", "!I", yard);
                SavedFilterUtils.addPredicateForTextItem("RFTP", "!I", afItemReeferType);
                afItemReeferType.setItemOwner(af);

                AllocationFilterItem afItemComd = new AllocationFilterItem(FilterItemXpsTypeEnum.TEXT_FIELDS, "COMD", "A_C", yard);
                SavedFilterUtils.addPredicateForTextItem("COMD", "A_C", afItemComd);
                afItemComd.setItemOwner(af);

                Set<ISavedFilterItem> itemSet = new HashSet<>();
                itemSet.add(afItemReefer);
                itemSet.add(afItemReeferType);
                itemSet.add(afItemComd);
                // The item set is placed on the filter before the base predicate is built from it.
                af.setFilterItems(itemSet);

                SavedPredicate basePredicate = SavedFilterUtils.createBasePredicate(af);
                af.setBasePredicate(basePredicate);
                HibernateApi.getInstance().save(af);
                _afGkey = af.getFilterGkey();

                // The group is tied to the filter through the filter's primary key, with category
                // E, and saved.
                ag.setAgOwnerRef(af.getFilterPkey());
                ag.setAgCategory("E");

                HibernateApi.getInstance().save(ag);

                // make UFV 1 a powered reefer of type INT with commodity ABC
                ufv1.getUfvUnit().updateRequiresPower(true);
                // UFV 1 becomes a powered reefer with EDI reefer code INT and commodity ABC.
                Container container = Container.findContainerByFullId(ufv1.getPrimaryEqId());
                container.setReeferTypeFromEdiCode("INT");

                Commodity comdABC = Commodity.findOrCreateCommodity("ABC");
                ufv1.getUfvUnit().getGoods().setCommodity(comdABC);

                HibernateApi.getInstance().save(ufv1);
        }).throwIfError();


        // purge all UFV allocation group records before running test
        sessionForYard1111().invokeRunnable(() -> InventoryTestUtils.purgeAllUfvAgsRecords()).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
                // make UFV 3 a powered reefer of type ADV
                UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
                // UFV 3 becomes a powered reefer with EDI reefer code ADV.
                ufv3.getUfvUnit().updateRequiresPower(true);
                Container container = Container.findContainerByFullId(ufv3.getPrimaryEqId());
                container.setReeferTypeFromEdiCode("ADV");
                HibernateApi.getInstance().save(ufv3);
        }).throwIfError();

        resetDataProviderForYard();
        sessionForYard1111().invokeRunnable(() -> {
            // check reefer types of UFV-1, UFV-3
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // The codes are checked through the unit field: INT reads back as INTEG_UNK and ADV as
            // INTEG_AIR.
            assertEquals(EquipRfrTypeEnum.INTEG_UNK, ufv1.getFieldValue(UnitField.UFV_UNIT_EQ_RFR_TYPE));

            UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(_ufv3Gkey);
            assertEquals(EquipRfrTypeEnum.INTEG_AIR, ufv3.getFieldValue(UnitField.UFV_UNIT_EQ_RFR_TYPE));
        }).throwIfError();

        // UFV 1 must fail to deck, then its reefer type is changed to ADV
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    // The only group still lies on the other block, so UFV 1 must fail to deck.
                    // Its container then switches to ADV.
                    StackBlock.hydrate(_ascBlockKey);
                    // Decking request
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Collections.singletonList(_ufv1Gkey), _ascBlockKey,
                            _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true);
                    // Failed to deck
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());


                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    Container container = Container.findContainerByFullId(ufv1.getPrimaryEqId());
                    container.setReeferTypeFromEdiCode("ADV");
                    HibernateApi.getInstance().save(ufv1);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
        }).throwIfError();

        resetDataProviderForYard();
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    // After the reset UFV 1 reads INTEG_AIR like UFV 3. The only group still lies
                    // on the other block, and the solve must fail.
                    assertEquals(EquipRfrTypeEnum.INTEG_AIR, ufv1.getFieldValue(UnitField.UFV_UNIT_EQ_RFR_TYPE));

                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    // Decking request
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Collections.singletonList(_ufv1Gkey), _ascBlockKey,
                            _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true);
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

                    // A group on this block with arguments 2, 3 and false is pointed at the saved
                    // filter through its alfilter key, with category E.
                    AllocationGroup ag = YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 2L, 3L, false);
                    AllocationFilter af = (AllocationFilter) HibernateApi.getInstance().get(AllocationFilter.class, _afGkey);
                    ag.setAgOwnerRef(af.getAlfilterPkey());
                    ag.setAgCategory("E");

                    HibernateApi.getInstance().save(ag);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
        }).throwIfError();

        resetDataProviderForYard();
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    // UFV 1 now decks at 010393.2 with 55, alone and in the joint solve, while UFV
                    // 2 and UFV 3 must fail.
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Collections.singletonList(_ufv1Gkey), _ascBlockKey,
                            _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true);
                    String slotName;

                    slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());

                    Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv2Gkey, _ufv3Gkey),
                            _ascBlockKey, _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true, true, false);

                    List<ChosenSlot> slots;
                    slots = (cSlotMap != null) ? cSlotMap.get(_ufv1Gkey) : null;
                    assertNotNull(slots);
                    chosenSlot = slots.get(0);
                    slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());

                    // Failed to deck
                    slots = cSlotMap.get(_ufv2Gkey);
                    assertNotNull(slots);
                    chosenSlot = !slots.isEmpty() ? slots.get(0) : null;
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

                    // Failed to deck
                    slots = cSlotMap.get(_ufv3Gkey);
                    assertNotNull(slots);
                    chosenSlot = !slots.isEmpty() ? slots.get(0) : null;
                    assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

                    // Ranges are removed, and a new group with 0, 3 and false is pointed at the
                    // same filter.
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    AllocationGroup ag = YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, 0L, 3L, false);
                    AllocationFilter af = (AllocationFilter) HibernateApi.getInstance().get(AllocationFilter.class, _afGkey);
                    ag.setAgOwnerRef(af.getAlfilterPkey());
                    ag.setAgCategory("E");
                    HibernateApi.getInstance().save(ag);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }

                // give UFV 3 the commodity A0C
                UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(_ufv3Gkey);
                // UFV 3's commodity becomes A0C. This runs outside the try, so it happens even
                // after a logged BizViolation.
                Commodity comdABC = Commodity.findOrCreateCommodity("A0C");
                ufv3.getUfvUnit().getGoods().setCommodity(comdABC);
                HibernateApi.getInstance().save(ufv3);

        }).throwIfError();

        resetDataProviderForYard();

        // UFV 1 and UFV 3 are now both expected to deck
        sessionForYard1111().invokeRunnable(() -> {
                try {
                    // Joint solve for UFV 1 and UFV 3 only. Each key's list is checked on its own,
                    // and both must name 010393.2 with 55.
                    Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(Arrays.asList(_ufv1Gkey, _ufv3Gkey),
                            _ascBlockKey, _rowColumnRange.getMinRow(),
                            _rowColumnRange.getMaxRow(),
                            _rowColumnRange.getMinColumn(),
                            _rowColumnRange.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false,
                            false, false, 0L, -1.0,
                            true, true, false);

                    List<ChosenSlot> slots;
                    slots = (cSlotMap != null) ? cSlotMap.get(_ufv1Gkey) : null;
                    assertNotNull(slots);
                    ChosenSlot chosenSlot = slots.get(0);
                    String slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());

                    slots = cSlotMap.get(_ufv3Gkey);
                    assertNotNull(slots);
                    chosenSlot = slots.get(0);
                    slotName = chosenSlot.getSlotName();
                    assertEquals("010393.2", slotName);
                    assertEquals(55L, chosenSlot.getScore());
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
        }).throwIfError();
        } finally {
            // Cleanup also removes the problem solutions loaded by the switch at the start.
            sessionForYard1111().invokeRunnable(() -> {
                Map<String, String> updatedPenaltiesMap = new HashMap<>();
                updatedPenaltiesMap.put("ROWOCT", "11");
                ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                ControlTestUtils.purgeMovesAndHistory();
                purgeStowedContainers(_numStowedContainers, _ufvKeyList);
                YardTestUtils.purgeStackStatusForBlock(ascBlock);

                YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
                YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
                YardTestUtils.removeAllAllocationGroups();
                removeAddedDefaultProblemSolution();
            }).throwIfError();
        }
    }

	// Decks one UFV into 01CMP after creating 24 containers instead of 21. It expects the base
	// result, 010393.2 at 55.
	protected void performTestSTKMIXforMultiTier() throws Exception {
		_numStowedContainers = 24;
		//Clear out the containers.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					purgeContainersForDecking(_numStowedContainers);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestSTKMIXforMultiTier(): purge containers",  msg.containsMessage());

		//Create a stack block and populate it with containers
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP",
						                                                    YardTestUtils.getDefaultAscBlockFieldChanges());

					_ascBlockKey = ascBlock.getAbnGkey();


					//Set direction
					ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

					YardTestUtils.getDefaultAscBlockFieldChanges();
					// The count is set again inside the transaction, to the same 24.
					_numStowedContainers = 24;

					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					ControlTestUtils.setupDeckingPenalties();
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestSTKMIXforMultiTier(): create block and containers",  msg.containsMessage());
		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					setStackStatusesForDeckingTest(ascBlock);

					_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
					setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.0);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					_ufv1Gkey = _ufvKeyList.get(0);
				}
			});
			assertFalse("performTestSTKMIXforMultiTier(): 1",  msg.containsMessage());

			resetDataProviderForYard();

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						List<Serializable> ufvKeyList = new ArrayList<Serializable>();
						ufvKeyList.add(_ufv1Gkey);

						// The literals 0 and -1 widen to long and double, matching the 0L and -1.0
						// used elsewhere.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, ufvKeyList, _ascBlockKey,
								_rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(),
								null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
						String slotName = chosenSlot.getSlotName();
						assertTrue( "Optimal stack should be '" + "010393.2" + "' but was '" + slotName + "'", "010393.2".equals(slotName));

						assertTrue( "Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("performTestSTKMIXforMultiTier(): 2",  msg.containsMessage());

		} finally {
			//Teardown the moves and history
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Cleanup purges moves, the 24 containers and the block's stack statuses.
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					//Clear StackStatuses
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestSTKMIXforMultiTier(): finally",  msg.containsMessage());
		}
	}

	// Repeats the first two checks of the base scenario on 0BCMP, whose tiers carry letter names.
	protected void performTestDeckIntoStackBlockAlphaTierNames() throws Exception {
		_numStowedContainers = 21;
		//Clear out the containers.
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					purgeContainersForDecking(_numStowedContainers);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestSTKMIXforMultiTier(): purge containers",  msg.containsMessage());

		//Find the stack block and populate it with containers
		msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					Yard thisYard = ContextHelper.getThreadYard();
					// Java assert statement, checked only when assertions are enabled in the JVM.
					assert thisYard != null;
					// The block is looked up by name in the yard's bin model after a downcast, not
					// created, so it must already exist from setUp.
					YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
					StackBlock ascBlock = StackBlock.findStackBlock(yardModel, "0BCMP");

					_ascBlockKey = ascBlock.getAbnGkey();
					_ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);
					ControlTestUtils.setupDeckingPenalties();
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}
		});
		assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): create block and containers",  msg.containsMessage());

		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					setStackStatusesForDeckingTest(ascBlock);

					_rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
					setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.);
					populateMoveKindsAllowedForAllTZs(ascBlock);
					_ufv1Gkey = _ufvKeyList.get(0);
				}
			});
			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): 1",  msg.containsMessage());

			resetDataProviderForYard();

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {

						// A one-element array becomes a one-element list for the solver.
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(new Serializable[] { _ufv1Gkey }), _ascBlockKey,
								_rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(),
								null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
						// 0B0393.B at 55 mirrors 010393.2 at 55 in 01CMP. After ROWMIM is set to
						// 0, 0B0376.B at 50 mirrors 010376.2 at 50.
						assertEquals("0B0393.B", chosenSlot.getSlotName());

						assertTrue( "Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55);

						Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
						updatedPenaltiesMap.put("ROWMIM", "0");
						ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): 2",  msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(
								_ufv1Gkey, Arrays.asList(new Serializable[]{_ufv1Gkey}), _ascBlockKey,
								_rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(),
								null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
						assertEquals("0B0376.B", chosenSlot.getSlotName());

						assertTrue( "Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 50);

					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});

			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): 3",  msg.containsMessage());
		} finally {
			//Teardown the moves and history
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					ControlTestUtils.purgeMovesAndHistory();
					purgeStowedContainers(_numStowedContainers, _ufvKeyList);
					//Clear StackStatuses
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestDeckIntoStackBlockAlphaTierNames(): finally",  msg.containsMessage());

		}
	}

    // Runs the checks of performTestDeckIntoStackBlock with preferred 45' slots designated and
    // partial 45' overhang allowed. Worked number: each expected score is the matching base score
    // plus 999, so 55 becomes 1054, 50 becomes 1049, 140 becomes 1139 and 950 becomes 1949.
    protected void performTestPreferredFortyFiveDeckingPenalty() throws BizViolation {
        // Step 0: initialize
        {
            _numStowedContainers = 21;
        }

        // Purge test containers if they exist, in case they linger from a test that encountered an error
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    purgeContainersForDecking(_numStowedContainers);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestSTKMIXforMultiTier(): purge containers", msg.containsMessage());

        // Step 1: create ASC Block and the containers in it
        msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("01CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
                    _ascBlockKey = ascBlock.getAbnGkey();
                    ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);
                    YardTestUtils.getDefaultAscBlockFieldChanges();

                    _ufvKeyList = createContainersInBlockForDecking(ascBlock, _numStowedContainers);

                    ControlTestUtils.setupDeckingPenalties();
                    
                    YardTestUtils.purgeStackStatusForBlock(ascBlock);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestPreferredFortyFiveDeckingPenalty(): create block and containers", msg.containsMessage());

        try {
            // Go into yard level and turn on the Preferred Slots according to 45
            msg  = pt.invoke(new CarinaPersistenceCallback()
            {
                protected void doInTransaction()
                {
                    Yard yard = ContextHelper.getThreadYard();
                    // The yard settings text is replaced with the 45' allowed file. tearDown
                    // restores the default text afterwards.
                    String sparcsSettings = getSparcsSettingsFileFortyFivePreferredON();
                    yard.setFieldValue(ArgoField.YRD_SPARCS_SETTINGS, sparcsSettings);
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): sparcs settings", msg.containsMessage());

            // Both 45' settings are persisted globally outside any callback, each in its own
            // transaction inside persistConfigSetting.
            persistConfigSetting(YardConfig.DESIGNATE_PREFERRED_SLOTS_45, Boolean.TRUE);
            persistConfigSetting(YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE);

            // Prepare the block's stacks and section lengths, and remember the first three containers
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    // The stack statuses come from setStackStatusesForFortyFiveDeckingTest instead
                    // of setStackStatusesForDeckingTest.
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                    // set stack restrictions and overhang
                    setStackStatusesForFortyFiveDeckingTest(ascBlock);

                    _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                    setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610.0);

                    // Set move kinds for all TZs
                    populateMoveKindsAllowedForAllTZs(ascBlock);

                    _ufv1Gkey = _ufvKeyList.get(0);
                    _ufv2Gkey = _ufvKeyList.get(1);
                    _ufv3Gkey = _ufvKeyList.get(2);
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): create containers", msg.containsMessage());

            // Make UFV3 require power
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    UnitFacilityVisit ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, _ufv3Gkey);
                    ufv3.getUfvUnit().updateRequiresPower(true);
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): update containers", msg.containsMessage());
            
            resetDataProviderForYard();

            // FIRST INTRA BLOCK TEST CALL
            // Then change decking penalty weights
            msg = pt.invoke(new CarinaPersistenceCallback() {
                protected void doInTransaction() {
                    try {
                        // Base scenario counterpart: 010393.2 at 55. Here 55 + 999 gives 1054.
                        ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                        String slotName = chosenSlot.getSlotName();
                        TestCase.assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
                        TestCase.assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

                        // ROWMIM goes to 0 for the next step, as in the base scenario.
                        Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
                        updatedPenaltiesMap.put("ROWMIM", "0");

                        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): 1", msg.containsMessage());

        msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                    // Sub step A: Verify location for a non-restricted ground slot
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    String slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

                    // Sub step B: Verify location for the container that requires power
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv3Gkey, Arrays.asList(_ufv3Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1139, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1139L);

            // Sub step B-2: Verify location for the container that requires power, with the first flag set
            chosenSlot = getChosenSlotForIntraBlockDecking(_ufv3Gkey, Arrays.asList(_ufv3Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, true, false, false, false, 0L, -1.0, true);
            // With reefer validation skipped, reefer UFV 3 gets the non-reefer result, 010376.2 at
            // 1049.
            slotName = chosenSlot.getSlotName();
            TestCase.assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
            TestCase.assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

                    // Sub step C: Verify location for a ground slot with one stack excluded
                    ArrayList<Serializable> excludedStacks = new ArrayList<Serializable>();
                    YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
                    YardStack excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6L);
                    excludedStacks.add(excludedStack.getPrimaryKey());
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

                    // Sub step D: Verify optimal ground slot with further flags set
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, true, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1169, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1169L);

                    // Sub step E: Same as D with more stacks excluded
                    section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20L);
                    excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 3L);
                    excludedStacks.add(excludedStack.getPrimaryKey());
                    excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 9L);
                    excludedStacks.add(excludedStack.getPrimaryKey());
                    // Three excluded stacks with both flags set: 250 + 999 gives 1249.
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), excludedStacks, TimeFrame.CURRENT, false, true, true, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Score for optimal slot should be 1249, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1249L);

                    // Check the scores of single stacks
                    _rowColumnRange = new RowColumnRange(18L, 18L, 2L, 2L);
                    // Single-stack scores, each 999 above its base value: 1139, 1129, 1949, 1649,
                    // 1249, 1489, 1059, 1054 and 1139. Rows 21 and 22 and the empty row-18 case
                    // are not repeated here.
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertEquals("Score for 010352 should be 1139", 1139L, chosenSlot.getScore());

                    _rowColumnRange = new RowColumnRange(18L, 18L, 3L, 3L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010353 should be 1129", chosenSlot.getScore() == 1129L);

                    _rowColumnRange = new RowColumnRange(18L, 18L, 6L, 6L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010356 should be 1949", chosenSlot.getScore() == 1949L);

                    _rowColumnRange = new RowColumnRange(18L, 18L, 7L, 7L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010357 should be 1649", chosenSlot.getScore() == 1649L);

                    _rowColumnRange = new RowColumnRange(19L, 19L, 7L, 7L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010377 should be 1249", chosenSlot.getScore() == 1249L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 8L, 8L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010398 should be 1489", chosenSlot.getScore() == 1489L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 9L, 9L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010399 should be 1059", chosenSlot.getScore() == 1059L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 3L, 3L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010393 should be 1054", chosenSlot.getScore() == 1054L);

                    _rowColumnRange = new RowColumnRange(20L, 20L, 4L, 4L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010394 should be 1139", chosenSlot.getScore() == 1139L);

                    // Test the time frames
                    _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv2Gkey, Arrays.asList(_ufv2Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

                    // UFV 2 over rows 20 to 21, column 8 gets 1489, which is 490 + 999.
                    _rowColumnRange = new RowColumnRange(20L, 21L, 8L, 8L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv2Gkey, Arrays.asList(_ufv2Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("Score for 010398 should be 1489", chosenSlot.getScore() == 1489L);

                    _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L, -1.0, true);
                    slotName = chosenSlot.getSlotName();
                    TestCase.assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
                    TestCase.assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

                    _rowColumnRange = new RowColumnRange(19L, 19L, 6L, 6L);
                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.COMPOSITE, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("In COMPOSITE time frame score is 1249 STKMIX, TIMDBE", chosenSlot.getScore() == 1249L);

                    chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L, -1.0, true);
                    TestCase.assertTrue("In IMMINENT time frame score is 1049", chosenSlot.getScore() == 1049L);

                    // The list element is cast to Serializable before hydrating.
                    UnitFacilityVisit ufv20 = UnitFacilityVisit.hydrate((Serializable) _ufvKeyList.get(3));
                    WorkInstruction wi = ufv20.getUyvForYard(ContextHelper.getThreadYard()).getNextWorkInstruction();
                    wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
                    wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestPreferredFortyFiveDeckingPenalty(): 2", msg.containsMessage());

        resetDataProviderForYard();

        msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    ChosenSlot chosenSlot = getChosenSlotForIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey), _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null, TimeFrame.IMMINENT, false, false, false, false, 0L, -1.0, true);
                    // After the unit of the fourth key is marked imminent, the IMMINENT score
                    // moves from 1049 to 1249, just as 50 moved to 250 in the base scenario.
                    TestCase.assertTrue("In IMMINENT time frame score is 1249", chosenSlot.getScore() == 1249L);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestPreferredFortyFiveDeckingPenalty(): 3", msg.containsMessage());


            // The two 45' settings are cleared by persisting null at the end of the try body.
            persistConfigSetting(YardConfig.DESIGNATE_PREFERRED_SLOTS_45, null);
            persistConfigSetting(YardConfig.ALLOW_PARTIAL_OVERHANG_45, null);
        } finally {
            // purge containers at the end of test no matter what so follower tests do not get hosed.
            msg = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                ControlTestUtils.purgeMovesAndHistory();
                purgeStowedContainers(_numStowedContainers, _ufvKeyList);
                YardTestUtils.purgeStackStatusForBlock(ascBlock);
            }
            });
            assertFalse("performTestPreferredFortyFiveDeckingPenalty(): finally", msg.containsMessage());
        }
    }


	// Builds rehandle cases on 04CMP: four 20' units at row 19, column 6, a 40' unit at row 1,
	// column 6, a stowed 40' at row 20, column 6, temp-blocked stacks in row 19, and two plan
	// intruders. It then runs the abstract 20' and 40' checks and its own window checks.
	public void performTestRehandleDecking() throws Exception {
		// Fixed container ids, so each run purges the same eleven units both before and after.
		final String ctrId20 = "KRKW3934724";
		final String ctrId20n1 = "KRKW3934725";
		final String ctrId20n2 = "KRKW3934726";
		final String ctrId20n3 = "KRKW3934727";
		final String ctrId40 = "KRKW3934734";
		final String ctrId40stowed1 = "KRKW3934735";
		final String ctrId40stowed2 = "KRKW3934736";
		final String ctrId40stowed3 = "KRKW3934737";
		final String ctrId20stowed = "KRKW3934738";
		final String intruderId1 = "TESTINTRD001";
		final String intruderId2 = "TESTINTRD002";

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg;

		msg = pt.invoke(
				new CarinaPersistenceCallback() {
					protected void doInTransaction() {
						// Every id is purged before creation, so units left from an interrupted
						// run do not occupy slots.
						InventoryTestUtils.purgeUnitsByEqId(ctrId20);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed2);
						InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed3);
						InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
						InventoryTestUtils.purgeUnitsByEqId(intruderId1);
						InventoryTestUtils.purgeUnitsByEqId(intruderId2);

						StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
						_ascBlockKey = ascBlock.getAbnGkey();
						YardTestUtils.getDefaultAscBlockFieldChanges();
						ControlTestUtils.setupDeckingPenalties();
						YardTestUtils.purgeStackStatusForBlock(ascBlock);
					}
				}
		);
		assertFalse("performTestRehandleDecking(): create block", msg.containsMessage());

		try {
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

								_rowColumnRange = new RowColumnRange(18, 20, 1, 9);
								setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow() - 2, _rowColumnRange.getMaxRow() + 2, 610);
								populateMoveKindsAllowedForAllTZs(ascBlock);

								// Create some 20' rehandles
								YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);
								_inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
								// Four 20' units, type 2200 with section factor SCTFCT1, fill
								// tiers 1 to 4 of one stack. Slot names are the stack name, a dot
								// and the stack's own tier name.
								UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20, stack.getAbnName() + "." + stack.getTierName(1L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);
								UnitFacilityVisit rehandleUfv20n1 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20n1, stack.getAbnName() + "." + stack.getTierName(2L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);
								UnitFacilityVisit rehandleUfv20n2 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20n2, stack.getAbnName() + "." + stack.getTierName(3L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);
								UnitFacilityVisit rehandleUfv20n3 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20n3, stack.getAbnName() + "." + stack.getTierName(4L), "2200", "20ST/DRY", "SCTFCT1", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);

								// Create some 40' rehandles...
								section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1);
								stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);
								// The 40' unit, type 4200 with section factor SCTFCT2, at row 1,
								// column 6. Its key is kept.
								UnitFacilityVisit rehandleUfv40 = DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit, ascBlock
								);

								// Pre-stow a 40' in row 20
								section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 20);
								stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);
								// The stowed 40' is created without the block argument and its key
								// is not kept. It only occupies row 20, column 6.
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40stowed1, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);

								_rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
								_rehandleUfv20n1Gkey = rehandleUfv20n1.getUfvGkey();
								_rehandleUfv20n2Gkey = rehandleUfv20n2.getUfvGkey();
								_rehandleUfv20n3Gkey = rehandleUfv20n3.getUfvGkey();
								_rehandleUfv40Gkey = rehandleUfv40.getUfvGkey();

								// Set stack status
								setStackStatusesForDeckingTest(ascBlock);
								YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								// Columns 4 to 9 of row 19 get a 12-character status whose first
								// character is X and whose other characters are NUL, the default
								// char value. The next transaction confirms with
								// StackStatusUtils.isTempBlocked.
								for (int col = 4; col <= 9; col++) {
									stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, col);
									StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
									char[] tempBlockChars = new char[12];
									tempBlockChars[0] = 'X'; // Temp-block the row 19 stack
									stackStatus.setStackstatusStatusChars(new String(tempBlockChars));
								}
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): create containers stack status 1", msg.containsMessage());

			// Create the plan intruders
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						@SuppressWarnings("OverlyLongMethod")
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								// Row 19 stacks are expected to be temp-blocked
								YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								// Column 2 is not set by the previous loop, so its temp block must
								// already come from setStackStatusesForDeckingTest.
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 2);
								StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
								assertTrue(StackStatusUtils.isTempBlocked(stackStatus.getStackstatusStatusChars()));
								for (int col = 4; col <= 9; col++) {
									stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, col);
									stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
									assertTrue(StackStatusUtils.isTempBlocked(stackStatus.getStackstatusStatusChars()));
								}
								// Plan-based intruder
								WorkInstruction wi = createDefinitePlanIntruder(intruderId1, "041511.1", "040371.1");
								// Key of the first intruder, which plans a unit from 041511.1 into
								// 040371.1. The second intruder plans from 041512.1 into 040373.1
								// and has its definite flag turned off, so only the first stays
								// definite.
								_targetWiKey = wi.getPrimaryKey();

								// Plan-based intruder
								wi = createDefinitePlanIntruder(intruderId2, "041512.1", "040373.1");
								// This plan-based WI is not definite.
								wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): create WI", msg.containsMessage());
			resetDataProviderForYard();

			// Subclass 20' checks run between the provider reset and this class's own window
			// checks.
			runRehandleTestBasicLength20(_ascBlockKey, _rehandleUfv20Gkey, _targetWiKey);

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								_rowColumnRange = new RowColumnRange(18, 18, 6, 6);
								// Rehandle arguments: empty excluded list, no avoid stacks,
								// CURRENT, overheight -1, extended logging, no CHE ranges and not
								// twin. Row 18, column 6 yields 040356.1 at 130.
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv20Gkey, Arrays.asList(_rehandleUfv20Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), null, TimeFrame.CURRENT, -1.0, true, null, false);
								String slotName = chosenSlot.getSlotName();
								assertEquals("040356.1", slotName);
								assertEquals(130, chosenSlot.getScore());
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 1", msg.containsMessage());
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								_rowColumnRange = new RowColumnRange(20, 20, 4, 9);
								// Row 20, columns 4 to 9 must score 210. The slot name is read but
								// not checked.
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv20Gkey, Arrays.asList(_rehandleUfv20Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), null, TimeFrame.CURRENT, -1.0, true, null, false);
								chosenSlot.getSlotName();
								assertEquals(210, chosenSlot.getScore());
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 2", msg.containsMessage());

			// Subclass 40' checks run, then the provider is reset before more units are added.
			runRehandleTestBasicLength40(_ascBlockKey, _rehandleUfv40Gkey);
			resetDataProviderForYard();

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 4);
								// Two more stowed 40' units go to row 19, column 4 and row 21,
								// column 8.
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40stowed2, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);
								section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 21);
								stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 8);
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId40stowed3, stack.getAbnName() + "." + stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): containers and stacks 2", msg.containsMessage());
			resetDataProviderForYard();

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								_rowColumnRange = new RowColumnRange(20, 21, 1, 9);
								// Rows 20 to 21 give the 40' unit 040396.2 at 50. After the solve,
								// the statuses of rows 19 to 20, columns 1 to 9 are wiped, which
								// clears the row 19 temp blocks.
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv40Gkey, Arrays.asList(_rehandleUfv40Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), null, TimeFrame.CURRENT, -1.0, true, null, false);
								String slotName = chosenSlot.getSlotName();
								assertEquals("040396.2", slotName);
								assertEquals(50, chosenSlot.getScore());
								// Wipe the stack status for rows 19-20.
								YardTestUtils.purgeStackStatusForRange(ascBlock, 19, 20, 1, 9);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 3", msg.containsMessage());
			resetDataProviderForYard();


			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								_rowColumnRange = new RowColumnRange(18, 20, 1, 9);

								// All nine stacks of row 18 go in the avoid list. Over rows 18 to
								// 20 the expected slot is 040374.2 at 80.
								List<Serializable> avoidStacks = new ArrayList<Serializable>();
								YardSection yardSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 18);
								for (int i = 1; i <= 9; i++) {
									YardStack yardStack = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, i);
									avoidStacks.add(yardStack.getPrimaryKey());
								}
								ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv40Gkey, Arrays.asList(_rehandleUfv40Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList(), avoidStacks, TimeFrame.CURRENT, -1.0, true, null, false);
								String slotName = chosenSlot.getSlotName();
								assertEquals("040374.2", slotName);
								assertEquals(80, chosenSlot.getScore());

								// The avoid list is emptied, and all 27 stacks of rows 18 to 20 (3
								// rows by 9 columns) are excluded. With nothing left in the
								// window, a fail-to-deck slot is expected rather than null.
								avoidStacks.clear();
								List<Serializable> excludedStacks = new ArrayList<Serializable>();
								for (long row = 18; row <= 20; row++) {
									yardSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, row);
									for (int i = 1; i <= 9; i++) {
										YardStack yardStack = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, i);
										excludedStacks.add(yardStack.getPrimaryKey());
									}
								}
								chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv40Gkey, Arrays.asList(_rehandleUfv40Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), excludedStacks, avoidStacks, TimeFrame.CURRENT, -1.0, true, null, false);
								assertTrue(chosenSlot.isFailToDeck());

							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): 4", msg.containsMessage());

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							StackBlock.hydrate(_ascBlockKey);
							// The four stowed containers are purged before a 20' unit is stowed
							// again.
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed2);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed3);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
						}
					}
			);
			assertFalse("performTestRehandleDecking(): delete 40' containers", msg.containsMessage());

			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							try {
								StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
								YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19);
								YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 4);
								// A 20' unit with section factor SCTFCT2 is stowed at row 19,
								// column 4. No solve follows it in this method.
								DeckingTestUtils.createDeckingContainerForDeckingTest(
										ctrId20stowed, stack.getAbnName() + "." + stack.getTierName(1L), "2200", "20ST/DRY", "SCTFCT2", getVesselVisit(),
										true, false, _inboundVisit
								);
							} catch (BizViolation inBizViolation) {
								LOGGER.error(inBizViolation.getMessage());
							}
						}
					}
			);
			assertFalse("performTestRehandleDecking(): stow 20' container", msg.containsMessage());
		} finally {
			msg = pt.invoke(
					new CarinaPersistenceCallback() {
						protected void doInTransaction() {
							// Cleanup purges moves and every unit created here, the intruders
							// included by their literal ids.
							StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
							ControlTestUtils.purgeMovesAndHistory();
							InventoryTestUtils.purgeUnitsByEqId(ctrId20);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed2);
							InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed3);
							InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
							InventoryTestUtils.purgeUnitsByEqId("TESTINTRD001");
							InventoryTestUtils.purgeUnitsByEqId("TESTINTRD002");
							YardTestUtils.purgeStackStatusForBlock(ascBlock);
						}
					}
			);
			assertFalse("performTestRehandleDecking(): finally", msg.containsMessage());
		}
	}


  /**
   * Sets up several stacked 20' containers plus 40' containers in the ASC block and runs the
   * multiple-container rehandle decking test on them.
   */
  public void performTestRehandleMultipleContainers() throws BizViolation {


    // These ids differ from those of performTestRehandleDecking. Both scenarios use 04CMP, and
    // each purges only its own ids.
    final String ctrId20 = "RHDLID2000";
    final String ctrId20n1 = "RHDLID20N1";
    final String ctrId20n2 = "RHDLID20N2";
    final String ctrId20n3 = "RHDLID20N3";
    final String ctrId40 = "RHDLID4000";
    final String ctrId40stowed1 = "RHDLID40ST";


    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());


    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        InventoryTestUtils.purgeUnitsByEqId(ctrId20);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
        InventoryTestUtils.purgeUnitsByEqId(ctrId40);
        InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
        _ascBlockKey = ascBlock.getAbnGkey();
        YardTestUtils.getDefaultAscBlockFieldChanges();
        ControlTestUtils.setupDeckingPenalties();
        YardTestUtils.purgeStackStatusForBlock(ascBlock);
      }

    });
    assertFalse("performTestRehandleDecking(): create block", msg.containsMessage());

    try {

      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
            // (2 extra rows in each direction)
            setSectionLengthRealisticValues(ascBlock, (_rowColumnRange.getMinRow() - 2), (_rowColumnRange.getMaxRow() + 2), 610.0);
            populateMoveKindsAllowedForAllTZs(ascBlock);
            // Target row 19, column 6. The four tier slot names are built before any unit is
            // created.
            Long targetBay = 19L;

            YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
            Long targetCol = 6L;
            YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
            String targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);
            String targetSlotName2 = stack.getAbnName() + "." + stack.getTierName(2L);
            String targetSlotName3 = stack.getAbnName() + "." + stack.getTierName(3L);
            String targetSlotName4 = stack.getAbnName() + "." + stack.getTierName(4L);

            _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

            UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20, targetSlotName1, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            UnitFacilityVisit rehandleUfv20n1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20n1, targetSlotName2, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            UnitFacilityVisit rehandleUfv20n2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20n2, targetSlotName3, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            UnitFacilityVisit rehandleUfv20n3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20n3, targetSlotName4, "2200", "20ST/DRY",
                    "SCTFCT1", getVesselVisit(), true, false, _inboundVisit, ascBlock);

            targetBay = 1L;
            section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
            targetCol = 6L;
            stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
            targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);
            // The 40' unit is created with the flag pair false, true, where the 20' units use
            // true, false.
            UnitFacilityVisit rehandleUfv40 = DeckingTestUtils
                    .createDeckingContainerForDeckingTest(ctrId40, targetSlotName1, "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(), false, true,
                            _inboundVisit, ascBlock);

            // 40 Stowed Container
            targetBay = 20L;
            section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
            targetCol = 6L;
            stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
            targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);

            // The stowed 40' at row 20, column 6 is created without the block argument and its key
            // is not kept.
            DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId40stowed1, targetSlotName1, "4200", "40ST/DRY", "SCTFCT2", getVesselVisit(),
                    true, false, _inboundVisit);

            _rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
            _rehandleUfv20n1Gkey = rehandleUfv20n1.getUfvGkey();
            _rehandleUfv20n2Gkey = rehandleUfv20n2.getUfvGkey();
            _rehandleUfv20n3Gkey = rehandleUfv20n3.getUfvGkey();
            _rehandleUfv40Gkey = rehandleUfv40.getUfvGkey();

            setStackStatusesForDeckingTest(ascBlock);

            YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 19L);
            // Same temp block as in the other rehandle scenario: row 19, columns 4 to 9, with X
            // first.
            for (int ii = 4; ii <= 9; ii++) {
              stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, ii);
              StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
              char[] tempBlockChars = new char[12];
              tempBlockChars[0] = 'X';
              String allocationString = new String(tempBlockChars);
              stackStatus.setStackstatusStatusChars(allocationString);
            }

          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }

        }
      });
      assertFalse("performTestRehandleDecking(): create containers stack status 1", msg.containsMessage());

      resetDataProviderForYard();

      //This bit is where we actually run the test.
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // Keys are passed in this order: bottom 20', then 40', then the 20' units of tiers 2,
            // 3 and 4. The subclass solves and asserts within this transaction.
            runRehandleTestBasicMultipleContainers(ascBlock, _rehandleUfv20Gkey, _rehandleUfv40Gkey, _rehandleUfv20n1Gkey, _rehandleUfv20n2Gkey, _rehandleUfv20n3Gkey);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("performTestRehandleDecking(): rehandle multiple containers", msg.containsMessage());

    }  finally {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        protected void doInTransaction() {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          ControlTestUtils.purgeMovesAndHistory();
          InventoryTestUtils.purgeUnitsByEqId(ctrId20);
          InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
          InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
          InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
          InventoryTestUtils.purgeUnitsByEqId(ctrId40);
          InventoryTestUtils.purgeUnitsByEqId(ctrId40stowed1);
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
        }
      });
      assertFalse("performTestRehandleDecking(): finally", msg.containsMessage());
    }

  }

  // Checks rehandle decking of the bottom 20' unit with no allocation ranges on 04CMP and no
  // allocation groups at all, while two imminent, definite plan intruders target 040371.1 and
  // 040373.1.
  public void performTestRehandleNoAllocations() throws BizViolation {

    final String ctrId20 = "KRKW3934724";
    final String ctrId20n1 = "KRKW3934725";
    final String ctrId20n2 = "KRKW3934726";
    final String ctrId20n3 = "KRKW3934727";
    final String ctrId20stowed = "KRKW3934738";
    final String intruderId1 = "TESTINTRD001";
    final String intruderId2 = "TESTINTRD002";

    sessionForYard1111().invokeRunnable(() -> {
      InventoryTestUtils.purgeUnitsByEqId(ctrId20);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
      InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
      InventoryTestUtils.purgeUnitsByEqId(intruderId1);
      InventoryTestUtils.purgeUnitsByEqId(intruderId2);
      StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("04CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
      _ascBlockKey = ascBlock.getAbnGkey();
      YardTestUtils.getDefaultAscBlockFieldChanges();
      ControlTestUtils.setupDeckingPenalties();
      YardTestUtils.purgeStackStatusForBlock(ascBlock);
    }).throwIfError();

    //region setup blocks
    sessionForYard1111().invokeRunnable(() -> {
      try {
        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
        _rowColumnRange = new RowColumnRange(18L, 20L, 1L, 9L);
        //(2 extra rows in each direction)
        setSectionLengthRealisticValues(ascBlock, (_rowColumnRange.getMinRow() - 2), (_rowColumnRange.getMaxRow() + 2), 610.0);
        populateMoveKindsAllowedForAllTZs(ascBlock);
        Long targetBay = 19L;

        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);
        Long targetCol = 6L;
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, targetCol);
        String targetSlotName1 = stack.getAbnName() + "." + stack.getTierName(1L);
        String targetSlotName2 = stack.getAbnName() + "." + stack.getTierName(2L);
        String targetSlotName3 = stack.getAbnName() + "." + stack.getTierName(3L);
        String targetSlotName4 = stack.getAbnName() + "." + stack.getTierName(4L);

        _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20,
            targetSlotName1, "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        UnitFacilityVisit rehandleUfv20n1 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20n1,
            targetSlotName2,
            "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        UnitFacilityVisit rehandleUfv20n2 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20n2,
            targetSlotName3,
            "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        UnitFacilityVisit rehandleUfv20n3 = DeckingTestUtils.createDeckingContainerForDeckingTest(
            ctrId20n3,
            targetSlotName4,
            "2200",
            "20ST/DRY",
            "SCTFCT1",
            getVesselVisit(),
            true,
            false,
            _inboundVisit,
            ascBlock);

        targetBay = 1L;
        section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, targetBay);

        _rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
        _rehandleUfv20n1Gkey = rehandleUfv20n1.getUfvGkey();
        _rehandleUfv20n2Gkey = rehandleUfv20n2.getUfvGkey();
        _rehandleUfv20n3Gkey = rehandleUfv20n3.getUfvGkey();

        // Ranges on the block and every allocation group are removed inside the setup session.
        YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
        YardTestUtils.removeAllAllocationGroups();

      } catch (BizViolation inBizViolation) {
        LOGGER.error(inBizViolation.getMessage());
      }

    }).throwIfError();
    //endregion

    try {

      // Create two imminent plan intruders.
      sessionForYard1111().invokeRunnable(() -> {
        try {
          // Both intruders are set imminent again, on top of the imminent and definite flags the
          // helper already sets. Only the first key is kept.
          WorkInstruction wi = createDefinitePlanIntruder(intruderId1, "041511.1", "040371.1");
          wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
          _targetWiKey = wi.getPrimaryKey();
          wi = createDefinitePlanIntruder(intruderId2, "041512.1", "040373.1");
          wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
        return;
      }).throwIfError();

      resetDataProviderForYard();

      sessionForYard1111().invokeRunnable(() -> {
        try {
          _rowColumnRange = new RowColumnRange(19L, 19L, 1L, 3L);
          // Row 19, columns 1 to 3 in IMMINENT must give 040372.1, a slot that neither intruder
          // plans into.
          ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv20Gkey, Arrays.asList(_rehandleUfv20Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList<>(), null, TimeFrame.IMMINENT, -1.0, true, null, false);

          String slotName = chosenSlot.getSlotName();

          assertEquals("040372.1", slotName);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }).throwIfError();
    } finally {
      sessionForYard1111().invokeRunnable(() -> {
        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
        ControlTestUtils.purgeMovesAndHistory();
        InventoryTestUtils.purgeUnitsByEqId(ctrId20);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n1);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n2);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20n3);
        InventoryTestUtils.purgeUnitsByEqId(ctrId20stowed);
        InventoryTestUtils.purgeUnitsByEqId(intruderId1);
        InventoryTestUtils.purgeUnitsByEqId(intruderId2);
        YardTestUtils.purgeStackStatusForBlock(ascBlock);
      }).throwIfError();
    }

  }

    /**
     * Tests the rehandle decking of a 45 ft container in a block that also holds 40 ft containers.
     */
    public void performTestRehandleMixLength() throws BizViolation {
        // Ten fixed ids: units 1 to 5 and 7 to 10 are stowed, and unit 6 is rehandled.
        final String cntrStow01 = "CNTRSTOW01";
        final String cntrStow02 = "CNTRSTOW02";
        final String cntrStow03 = "CNTRSTOW03";
        final String cntrStow04 = "CNTRSTOW04";
        final String cntrStow05 = "CNTRSTOW05";
        final String cntrRhdl06 = "CNTRRHDL06";
        final String cntrStow07 = "CNTRSTOW07";
        final String cntrStow08 = "CNTRSTOW08";
        final String cntrStow09 = "CNTRSTOW09";
        final String cntrStow10 = "CNTRSTOW10";
        
        // Purge units that may be present from a prior test run.
        sessionForYard1111().invokeRunnable(() -> {

            InventoryTestUtils.purgeUnitsByEqId(cntrStow01);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow02);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow03);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow04);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow05);
            InventoryTestUtils.purgeUnitsByEqId(cntrRhdl06);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow07);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow08);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow09);
            InventoryTestUtils.purgeUnitsByEqId(cntrStow10);

            // Block 0ACMP is found or created with default field changes, and the base penalties
            // are set.
            FieldChanges blockFieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
            StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("0ACMP", blockFieldChanges);
            _ascBlockKey = ascBlock.getAbnGkey();
            ControlTestUtils.setupDeckingPenalties();

            // Remove any stack status assigned to the block.
            YardTestUtils.purgeStackStatusForBlock(ascBlock);

            // Build a stack status with '2' at the second position.
            final String stackStatusTierLimit ="   ";
            // Worked example: three spaces with '2' written at index 1 give the status " 2 ",
            // which is applied to every stack of the block.
            StringBuilder sb = new StringBuilder(stackStatusTierLimit);
            sb.setCharAt(1,'2');
            // Set the stack status for the entire block.
            YardTestUtils.findOrCreateStackStatusForWholeBlock(ascBlock ,sb.toString());

        }).throwIfError();
        
        // Create the containers in the block.
        sessionForYard1111().invokeRunnable(() -> {
            try {
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                // Only the rows of this range are used during setup. Section lengths are set for
                // rows 1 to 5, two around row 3 on each side.
                _rowColumnRange = new RowColumnRange(3L, 3L, 4L, 2L);

                // Set section lengths for the rows around the range.
                setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow()-2L, _rowColumnRange.getMaxRow()+2L, 610.0);
                // Allow all move kinds for all transfer zones.
                populateMoveKindsAllowedForAllTZs(ascBlock);
                // Row 1: two tiers in columns 1 and 2.
                YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1L);
                YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
                _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                // Rows 1 and 5 each get four units of type 4400, two tiers in columns 1 and 2. Row
                // 3, column 1 gets two 45HQ units.
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow01, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow02, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2L);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow03, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow04, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);


                // Row 3: two 45 ft containers in column 1, the upper one being the rehandled one.
                section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 3L);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
                _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                UnitFacilityVisit ufvStow5 = DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow05, stack.getAbnName() + "." + stack.getTierName(1L), "45HQ", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                UnitFacilityVisit ufvRhdl6 = DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrRhdl06, stack.getAbnName() + "." + stack.getTierName(2L), "45HQ", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                
                // Nominal length NOM45 is set explicitly on both 45' units after creation.
                ufvStow5.setFieldValue(UnitField.UFV_PRIMARY_EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM45);
                ufvRhdl6.setFieldValue(UnitField.UFV_PRIMARY_EQ_NOMINAL_LENGTH, EquipNominalLengthEnum.NOM45);


                // Row 5: two tiers in columns 1 and 2.
                section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 5L);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 1L);
                _inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow07, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow08, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 2L);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow09, stack.getAbnName() + "." + stack.getTierName(1L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);
                DeckingTestUtils.createDeckingContainerForDeckingTest(
                        cntrStow10, stack.getAbnName() + "." + stack.getTierName(2L), "4400", "20ST/DRY","SCTFCT1", getVesselVisit(), true, false,
                        _inboundVisit, ascBlock);

                // The tier 2 unit is the one rehandled. ROWMIM is set to the text NAN as it
                // stands.
                _rehandleUfv45Gkey = ufvRhdl6.getUfvGkey();
                Map<String, String> updatedPenaltiesMap = new HashMap<>();
                updatedPenaltiesMap.put("ROWMIM", "NAN");
                ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
            } catch (BizViolation inBizViolation) {
                LOGGER.error(inBizViolation.getMessage());
            }

            }).throwIfError();

        try{
            // Reset the yard data provider.
            resetDataProviderForYard();
            sessionForYard1111().invokeRunnable(() -> {
                try {
                    // Window rows 3 to 4, columns 1 to 2, IMMINENT and not twin. The expected slot
                    // is 0A0052.1.
                    _rowColumnRange = new RowColumnRange(3L, 4L, 1L, 2L);
                    // Find the slot for rehandling the 45 ft container.
                    ChosenSlot chosenSlot;
                    chosenSlot = getChosenSlotForRehandleDecking(_rehandleUfv45Gkey, Collections.singletonList(_rehandleUfv45Gkey),
                            _rowColumnRange.getMinRow(),_rowColumnRange.getMaxRow(),_rowColumnRange.getMinColumn(),_rowColumnRange.getMaxColumn(),
                            new ArrayList<>(), null, TimeFrame.IMMINENT, -1.0, true, null, false);

                    String slotName = chosenSlot.getSlotName();
                    assertEquals("0A0052.1",slotName);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }).throwIfError();

        } finally{
            // Clean up the test data created.
            sessionForYard1111().invokeRunnable(() -> {
                StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                ControlTestUtils.purgeMovesAndHistory();
                // Purge any units created by this test.
                InventoryTestUtils.purgeUnitsByEqId(cntrStow01);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow02);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow03);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow04);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow05);
                InventoryTestUtils.purgeUnitsByEqId(cntrRhdl06);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow07);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow08);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow09);
                InventoryTestUtils.purgeUnitsByEqId(cntrStow10);

                // Remove any stack status assigned to the block.
                YardTestUtils.purgeStackStatusForBlock(ascBlock);
            }).throwIfError();
        }
    }

	/**
	 * Tests the rehandle and the proximity intra-block decking solutions.
	 */
	protected void performTestRehandleAndProximityDecking() throws BizViolation {

		final String stowedCntrId = "TESTSTW000";
		final String plannedCntrId = "TESTPLN000";
		final String refinedCntrId = "TESTRFN000";
		final String refinedQcCntrId = "TESTRFN001";
		final String rehandledCntrId = "TESTRHD000";

		// One equipment type and one pair of stacking and section factors for all five units.
		final String eqType = "2200";
		final String stkFactor = "STK_FACT";
		final String sctFactor = "SCT_FACT";

		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Moves and history are purged before the units, as in the final cleanup.
				ControlTestUtils.purgeMovesAndHistory();
				InventoryTestUtils.purgeUnitsByEqId(stowedCntrId);
				InventoryTestUtils.purgeUnitsByEqId(plannedCntrId);
				InventoryTestUtils.purgeUnitsByEqId(refinedCntrId);
				InventoryTestUtils.purgeUnitsByEqId(rehandledCntrId);
			}
		});
		assertFalse("performTestRehandleAndProximityDecking(): purge containers", msg.containsMessage());

		try {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {

						StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("02CMP", YardTestUtils.getDefaultAscBlockFieldChanges());
						ascBlock.updateStkblkDirection(CompassDirectionEnum.EAST);

						YardSection tempSection;
						YardStack tempStack;

						YardTestUtils.getDefaultAscBlockFieldChanges();
						// QTZCMP is found or created. Its block name is then used as a slot name
						// for the QC container.
						StackBlock qcTzBlock = YardTestUtils.findOrCreateStackBlock("QTZCMP", YardTestUtils.getDefaultAscBlockFieldChanges());
						_qcTzName = qcTzBlock.getBlockName();
						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 3L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
						// Slot names here append ".1" to the stack name directly instead of asking
						// the stack for its tier name.
						String theSlotName1 = tempStack.getAbnName() + ".1";
						CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
						CarrierVisit vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();


						// The stowed unit sits at row 3, column 1 of 02CMP.
						DeckingTestUtils.createDeckingContainerForDeckingTest(
								stowedCntrId, theSlotName1, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);

						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
						String theSlotName2 = tempStack.getAbnName() + ".1";
						// The planned unit sits at row 1, column 1. It gets a work instruction
						// between the two slot names, marked imminent and definite.
						UnitFacilityVisit ufvPlanned = DeckingTestUtils.createDeckingContainerForDeckingTest(
								plannedCntrId, theSlotName2, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);

						WorkInstruction wi1 =
								DeckingTestUtils.createInterBlockWorkInstructionForDecking(
										vesselVisit.getPrimaryKey(), theSlotName2, theSlotName1, plannedCntrId, ufvPlanned, "", "");
						wi1.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, Boolean.TRUE);
						wi1.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, Boolean.TRUE);

						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 5L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 3L);
						String theSlotName3 = tempStack.getAbnName() + ".1";
						// The rehandled unit at row 5, column 3 becomes _ufv1Gkey.
						UnitFacilityVisit ufvRehandled = DeckingTestUtils.createDeckingContainerForDeckingTest(
								rehandledCntrId, theSlotName3, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);
						_ufv1Gkey = ufvRehandled.getUfvGkey();

						// W2 is a wheeled transfer zone block. The refined unit goes to its row 3,
						// column 1 and becomes _ufv2Gkey.
						StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("W2", YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
						tempSection = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, 3L);
						tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
						theSlotName3 = tempStack.getAbnName() + ".1";
						UnitFacilityVisit ufvRefined = DeckingTestUtils.createDeckingContainerForDeckingTest(
								refinedCntrId, theSlotName3, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);
						_ufv2Gkey = ufvRefined.getUfvGkey();

						// The QC unit is placed at QTZCMP and gets a work instruction between that
						// block and the W2 slot name now held in theSlotName3.
						UnitFacilityVisit ufvRefinedFromQC = DeckingTestUtils.createDeckingContainerForDeckingTest(
								refinedQcCntrId, _qcTzName, eqType, stkFactor, sctFactor, vesselVisit, true, false, truckVisit);
						_ufv3Gkey = ufvRefinedFromQC.getUfvGkey();

						DeckingTestUtils.createInterBlockWorkInstructionForDecking(vesselVisit.getPrimaryKey(),
								_qcTzName, theSlotName3, refinedQcCntrId, ufvRefinedFromQC, "", "");

						ControlTestUtils.setupDeckingPenalties();

						_ascBlockKey = ascBlock.getAbnGkey();

						YardTestUtils.purgeStackStatusForBlock(ascBlock);
						// Full-range allocation groups on 02CMP are created for the rehandled and
						// refined units, but not for the QC unit.
						YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(
								ufvRehandled, ascBlock);
						YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(
								ufvRefined, ascBlock);
						Yard thisYard = ContextHelper.getThreadYard();
						YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
						// W2 is associated with 02CMP as COLHIGH, with the two trailing arguments
						// 0.
						TransferZoneAssociation.findOrCreateTransferZoneAssociation(
								yardModel, ascBlock, tzBlock, "", TZBlockAssociationEnum.COLHIGH, 0L, 0L);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): block creation", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

					YardSection tempSection;
					YardStack tempStack;

					tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 1L);
					tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 1L);
					// The stacks of the planned unit (row 1, column 1) and of the rehandled unit
					// (row 5, column 3) get a status with X first.
					StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(tempStack);
					char[] tempBlockChars = new char[12];
					tempBlockChars[0] = 'X';

					stackStatus.setStackstatusStatusChars(new String(tempBlockChars));

					tempSection = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, 5L);
					tempStack = YardStack.findYardStackFromSectionAndColumnIndex(tempSection, 3L);
					stackStatus = YardTestUtils.findOrCreateStackStatus(tempStack);
					stackStatus.setStackstatusStatusChars(new String(tempBlockChars));

					// STKMTY and STKMIX are raised to 100 before the provider reset.
					Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
					updatedPenaltiesMap.put("STKMTY", "100");
					updatedPenaltiesMap.put("STKMIX", "100");
					ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

				}
			});

			assertFalse("performTestRehandleAndProximityDecking(): stack status - penalties", msg.containsMessage());

			resetDataProviderForYard();

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
						// Rehandle solve over the block's own row and column bounds: IMMINENT,
						// overheight 0.0, no extended logging, not twin. It only asserts that the
						// slot does not start with 020051.
						Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findRehandleDeckingSolution(
								Collections.singletonList(_ufv1Gkey),
								ascBlock.getMinRow(), ascBlock.getMaxRow(), ascBlock.getMinColumn(), ascBlock.getMaxColumn(),
								null, null, TimeFrame.IMMINENT, 0.0, false, null, false);
						List<ChosenSlot> slots = cSlotMap.get(_ufv1Gkey);
						ChosenSlot chosenSlot = slots.get(0);
						String slotName = chosenSlot.getSlotName();
						TestCase.assertFalse(slotName.startsWith("020051"));
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}

				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): 1a", msg.containsMessage());

			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {

					try {
						StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

						// Proximity solve for the refined W2 unit over the whole block, with the
						// last flag true. The expected slot is 020051.2.
						Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findProximityIntraBlockDeckingSolution(
								Collections.singletonList(_ufv2Gkey), _ascBlockKey,
								ascBlock.getMinRow(), ascBlock.getMaxRow(), ascBlock.getMinColumn(), ascBlock.getMaxColumn(),
								null, null, TimeFrame.IMMINENT, 0.0, false, null, true);

						List<ChosenSlot> slots = cSlotMap.get(_ufv2Gkey);
						ChosenSlot chosenSlot = slots.get(0);
						String slotName = chosenSlot.getSlotName();
						TestCase.assertEquals("020051.2", slotName);
					} catch (BizViolation inBizViolation) {
						LOGGER.error(inBizViolation.getMessage());
					}
				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): 1b", msg.containsMessage());

			//Test container coming from the QC transfer zone
			sessionForYard1111().invokeRunnable(() -> {
				try {
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

					// The QC unit gets the same proximity call and the same expected slot,
					// 020051.2.
					Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findProximityIntraBlockDeckingSolution(
							Collections.singletonList(_ufv3Gkey), _ascBlockKey,
							ascBlock.getMinRow(), ascBlock.getMaxRow(), ascBlock.getMinColumn(), ascBlock.getMaxColumn(),
							null, null, TimeFrame.IMMINENT, 0.0, false, null, true);

					List<ChosenSlot> slots = cSlotMap.get(_ufv3Gkey);
					ChosenSlot chosenSlot = slots.get(0);
					String slotName = chosenSlot.getSlotName();
					assertEquals("020051.2", slotName);
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			}).throwIfError();

		} finally {
			msg = pt.invoke(new CarinaPersistenceCallback() {
				@Override
				protected void doInTransaction() {
					// Cleanup purges moves and all five units, the QC unit included, then the
					// stack statuses of 02CMP.
					ControlTestUtils.purgeMovesAndHistory();
					InventoryTestUtils.purgeUnitsByEqId(stowedCntrId);
					InventoryTestUtils.purgeUnitsByEqId(plannedCntrId);
					InventoryTestUtils.purgeUnitsByEqId(refinedCntrId);
					InventoryTestUtils.purgeUnitsByEqId(rehandledCntrId);
					InventoryTestUtils.purgeUnitsByEqId(refinedQcCntrId);
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					YardTestUtils.purgeStackStatusForBlock(ascBlock);
				}
			});
			assertFalse("performTestRehandleAndProximityDecking(): finally", msg.containsMessage());
		}
	}

  // Checks twin intra-block decking on 03CMP through eight cases. An allocation group limited by a
  // BlockRange, temp-blocked sections and moved units decide whether a slot and its twin are
  // found.
  protected void performTestTwinDeckingConsiderAllocations() throws BizViolation {

    // Install the stow validator library extension at the facility scope.
    sessionForYard1111().invokeRunnable(() -> {
      Facility facility = ContextHelper.getThreadFacility();
      Serializable fcyGkey = facility.getFcyGkey();
      Complex complex = facility.getFcyComplex();
      Serializable cpxGkey = complex.getCpxGkey();
      Serializable oprGkey = complex.getCpxOperator().getOprGkey();
      String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
      String extension = "extension/system/YardStowValidatorFactory.groovy";
      ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(), extension, ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
    }).throwIfError();
    _numStowedContainers = 21;
    PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
    MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          InventoryTestUtils.purgeAllAllocationFilters();
          purgeContainersForDecking(_numStowedContainers);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestTwinDeckingConsiderAllocations(): purge containers ", msg.containsMessage());

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        // 03CMP: column width 280 cm, row width 609.6 cm, direction EAST, 40s extending ascending.
        // Sections and stacks are created or updated with the arguments 1, 9, 1 and 6.
        FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, new Double(280));
        fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, new Double(609.6));
        fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
        fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);
        StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", fieldChanges);
        YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, 1, 9, 1, 6, YardTestUtils.getDefaultAscSectionFieldChanges(), true);

        // W1 is a straddle transfer zone block associated ROWLOW. Its key is kept so cleanup
        // removes its ranges.
        StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("W1", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
        YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, tzBlock, TZBlockAssociationEnum.ROWLOW);

        YardTestUtils.purgeStackStatusForBlock(ascBlock);
        ControlTestUtils.setupDeckingPenalties();
        _ascBlockKey = ascBlock.getAbnGkey();
        _ascBlockOtherKey = tzBlock.getAbnGkey();
      }
    });
    assertFalse("performTestTwinDeckingConsiderAllocations(): block creation", msg.containsMessage());

    msg = pt.invoke(new CarinaPersistenceCallback() {
      @Override
      protected void doInTransaction() {
        try {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
          // Three 20' units of type 2200 go to 010291.1, 030292.1 and 030293.1 with section
          // factors SCTFCT0, SCTFCT3 and SCTFCT1. The truck visit is passed as both visits.
          UnitFacilityVisit ufv1 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000100", "010291.1", "2200", "20ST/DRY", "SCTFCT0", inboundVisit, true, false, inboundVisit, ascBlock);
          UnitFacilityVisit ufv2 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000101", "030292.1", "2200", "20ST/DRY", "SCTFCT3", inboundVisit, true, false, inboundVisit, ascBlock);
          UnitFacilityVisit ufv3 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000102", "030293.1", "2200", "20ST/DRY", "SCTFCT1", inboundVisit, true, false, inboundVisit, ascBlock);

          // The count is lowered to 3 so the final purge uses three keys.
          _numStowedContainers = 3;
          _ufv1Gkey = ufv1.getPrimaryKey();
          _ufv2Gkey = ufv2.getPrimaryKey();
          _ufv3Gkey = ufv3.getPrimaryKey();
          _ufvKeyList = Arrays.asList((Long) _ufv1Gkey, (Long) _ufv2Gkey, (Long) _ufv3Gkey);
        } catch (BizViolation inBizViolation) {
          LOGGER.error(inBizViolation.getMessage());
        }
      }
    });
    assertFalse("performTestTwinDeckingConsiderAllocations(): UFV creation ", msg.containsMessage());

    try {

      // purge allocation ranges for block
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          // Window rows 1 to 5, columns 1 to 6. Section lengths cover rows 1 to 5 only, without
          // the two-row margin used elsewhere.
          _rowColumnRange = new RowColumnRange(1, 5, 1, 6);
          setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), 610);
          populateMoveKindsAllowedForAllTZs(ascBlock);
          YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());
        }
      });
      assertFalse("performTestTwinDeckingConsiderAllocations(): AG delete ", msg.containsMessage());

      resetDataProviderForYard();

      //Case 1: no allocation groups, so expecting FTD
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            // The twin helper takes the first slot that has a twin stack key, or else the first
            // slot. The flags are skip-reefer false and dump-it-close true.
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow()
                    , _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), null
                    , TimeFrame.CURRENT, false, true, false, false, 0, -1, true);
            assertTrue(chosenSlot == null || chosenSlot.isFailToDeck());

            //create an allocation group for the ufv covering the rows of the decking range
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
            // The group covers a BlockRange built from rows 1 to 5 and the values 1, 1, 1 and 3.
            BlockRange rangeForAllocation = new BlockRange(ascBlock, (int) _rowColumnRange.getMinRow(), (int) _rowColumnRange.getMaxRow(), 1, 1, 1, 3);
            YardTestUtils.createTestAllocationGroupForUfvWithRange(ufv1, rangeForAllocation);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("case 1: No allocation groups ", msg.containsMessage());

      resetDataProviderForYard();

      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // Max row is passed as the literal 2, so the window is rows 1 to 2.
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), 2, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);

            //case 2: consider the stack close to WSTP(rwo 1) as adjacent to row 2 for twin decking
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030031.1' but was '" + slotName + "'", "030031.1".equals(slotName));
            assertTrue("Optimal twin stack should be '030011.1' but was '" + twinSlotName + "'", "030011.1".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 2: consider the stack close to WSTP(rwo 1) as adjacent to row 2 for twin decking " + msg.getMessages(), msg.containsMessage());

      //block the stacks of section 1
      tempBlockYardStacksForSection(1);
      // The temp block commits in its own session, so the provider is reset afterwards for the
      // next solve to read it.
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), 2, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);

            //case 3: when row 1 is invalid and row 2 is empty, so expecting FTD
            assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
            // Statuses are purged after the fail-to-deck check, so case 4 runs without temp
            // blocks.
            StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
            YardTestUtils.purgeStackStatusForBlock(ascBlock);
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case3: when row 1 is invalid and row 2 is empty, so expecting FTD " + msg.getMessages(), msg.containsMessage());

      resetDataProviderForYard();
      //Case 4: row 1,2 and 3 is the decking range and row 1 is invalid, so should deck at row 3 and row 2
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            // Rows 1 to 3 with no temp blocks: the expected pair is 030051.1 and twin 030031.1.
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), 3, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030051.1' but was '" + slotName + "'", "030051.1".equals(slotName));
            assertTrue("Optimal twin stack should be '030031.1' but was '" + twinSlotName + "'", "030031.1".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 4: row 1,2 and 3 is the decking range and row 1 is invalid, so should deck at row 3 and row 2 " + msg.getMessages(), msg.containsMessage());

      // updateUfvPosition commits in its own session. UFV 3 now occupies 030031.1 before the
      // reset.
      updateUfvPosition(_ufv3Gkey, "030031.1");

      resetDataProviderForYard();
      //Case 5: row 2 is occupied and row 3,4 and 5 is available, so row 3 and 4 should be selected for twin decking
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMaxColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            // With 030031.1 occupied, the pair moves on to 030091.1 and twin 030071.1.
            assertTrue("Optimal stack should be '030091.1' but was '" + slotName + "'", "030091.1".equals(slotName));
            assertTrue("Optimal twin stack should be '030071.1' but was '" + twinSlotName + "'", "030071.1".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 5: row 2 is occupied and row 3,4 and 5 is available, so row 3 and 4 should be selected for twin decking " + msg.getMessages(), msg.containsMessage());

      // UFV 3 moves to 030011.1 and UFV 2 to 030031.1. Case 6 then uses rows 1 to 2 and column 1
      // only, so tier 2 above them is expected: 030031.2 and 030011.2.
      updateUfvPosition(_ufv3Gkey, "030011.1");
      updateUfvPosition(_ufv2Gkey, "030031.1");

      resetDataProviderForYard();
      //Case 6: successful twin decking in adjacent slots on occupied slots
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, 1, 2, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMinColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
            String slotName = chosenSlot.getSlotName();
            String twinSlotName = chosenSlot.getTwinSlotName();
            assertTrue("Optimal stack should be '030031.2' but was '" + slotName + "'", "030031.2".equals(slotName));
            assertTrue("Optimal twin stack should be '030011.2' but was '" + twinSlotName + "'", "030011.2".equals(twinSlotName));
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 6: successful twin decking in adjacent slots on occupied slots " + msg.getMessages(), msg.containsMessage());

      // Units move to 030151.1 and 030171.1, and section 2 is temp-blocked. Rows 1 to 3, column 1
      // must then fail.
      updateUfvPosition(_ufv2Gkey, "030151.1");
      updateUfvPosition(_ufv3Gkey, "030171.1");
      tempBlockYardStacksForSection(2);
      resetDataProviderForYard();
      //Case 7: twin decking should not select any stack
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, 1, 3, _rowColumnRange.getMinColumn()
                    , _rowColumnRange.getMinColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 7: twin decking should not select any stack " + msg.getMessages(), msg.containsMessage());

      //Case 8: block the stacks of section 1 again, expecting FTD
      tempBlockYardStacksForSection(1);
      // Section 1 is blocked again while section 2 stays blocked from case 7. Rows 1 to 2 come
      // from getMinRow() + 1.
      resetDataProviderForYard();
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          try {
            ChosenSlot chosenSlot = getChosenSlotForTwinIntraBlockDecking(_ufv1Gkey, Arrays.asList(_ufv1Gkey)
                    , _ascBlockKey, _rowColumnRange.getMinRow(), _rowColumnRange.getMinRow() + 1
                    , _rowColumnRange.getMinColumn(), _rowColumnRange.getMinColumn(), null, TimeFrame.CURRENT, false, true, false, false
                    , 0, -1, true);
            assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
          } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage());
          }
        }
      });
      assertFalse("Case 8: twin decking should return FTD " + msg.getMessages(), msg.containsMessage());

    } finally {
      msg = pt.invoke(new CarinaPersistenceCallback() {
        @Override
        protected void doInTransaction() {
          // reset test data
          Map<String, String> updatedPenaltiesMap = new HashMap<>();
          // Cleanup sets ROWOCT to 11, then purges moves, the units, stack statuses, ranges on
          // both blocks and all groups.
          updatedPenaltiesMap.put("ROWOCT", "11");
          ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
          ControlTestUtils.purgeMovesAndHistory();
          purgeStowedContainers(_numStowedContainers, _ufvKeyList);
          StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
          YardTestUtils.purgeStackStatusForBlock(ascBlock);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
          YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
          YardTestUtils.removeAllAllocationGroups();
        }
      });
      assertFalse("performTestTwinDeckingConsiderAllocations(): finally ", msg.containsMessage());
    }
  }

    // Checks twin rehandle decking on 03CMP with two units and a BlockRange allocation group. One
    // case expects a twin pair, and two cases expect a failure once the range is narrowed and
    // section 5 is blocked.
    protected void performTestTwinRehandleDecking() throws BizViolation {
        // Create the yard stow validator library extension
        sessionForYard1111().invokeRunnable(() -> {
            Facility facility = ContextHelper.getThreadFacility();
            Serializable fcyGkey = facility.getFcyGkey();
            Complex complex = facility.getFcyComplex();
            Serializable cpxGkey = complex.getCpxGkey();
            Serializable oprGkey = complex.getCpxOperator().getOprGkey();
            String scopeAddress = oprGkey.toString() + "." + cpxGkey.toString() + "." + fcyGkey.toString();
            String extension = "extension/system/YardStowValidatorFactory.groovy";
            // The path literal is the same value held in the local extension.
            ExtensionTestUtils.createLibraryGroovyExtension(
                    ContextHelper.getThreadUserContext(), "extension/system/YardStowValidatorFactory.groovy",
                    ScopeCoordinates.getScopeCoordinatesFromScopeAddress(scopeAddress));
        }).throwIfError();

        _numStowedContainers = 21;

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());

        // Purge allocation filters and the containers used for decking
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {

            @SuppressWarnings("unchecked")
            @Override
            protected void doInTransaction() {
                try {
                    InventoryTestUtils.purgeAllAllocationFilters();
                    purgeContainersForDecking(_numStowedContainers);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("performTestTwinRehandleDecking(): purge containers ", msg.containsMessage());

        msg = pt.invoke(new CarinaPersistenceCallback() {

            @SuppressWarnings("unchecked")
            @Override
            protected void doInTransaction() {
                FieldChanges fieldChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
                fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_COL_WIDTH_CM, 280.0);
                fieldChanges.setFieldChange(YardField.STKBLK_DEFAULT_ROW_WIDTH_CM, 609.6);
                fieldChanges.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.EAST);
                fieldChanges.setFieldChange(YardField.STKBLK40S_EXTEND_ASCENDING, Boolean.TRUE);
                StackBlock ascBlock = YardTestUtils.findOrCreateStackBlock("03CMP", fieldChanges);
                YardTestUtils.createOrUpdateSectionsAndStacks(ascBlock, 1, 9, 1, 6, YardTestUtils.getDefaultAscSectionFieldChanges(), true);
                StackBlock tzBlock = YardTestUtils.findOrCreateStackBlock("W1", YardTestUtils.getDefaultStraddleTZBlockFieldChanges());
                YardTestUtils.findOrCreateTransferZoneAssociation(ascBlock, tzBlock, TZBlockAssociationEnum.ROWLOW);
                YardTestUtils.purgeStackStatusForBlock(ascBlock);

                // Config penalties for decking
                ControlTestUtils.setupDeckingPenalties();

                // Store the block keys and pass them out of this transaction
                _ascBlockKey = ascBlock.getAbnGkey();
                _ascBlockOtherKey = tzBlock.getAbnGkey();
            }

        });
        assertFalse("performTestTwinRehandleDecking(): block creation", msg.containsMessage());

        // Create two UFVs for this test
        msg = pt.invoke(new CarinaPersistenceCallback() {

            @SuppressWarnings("unchecked")
            @Override
            protected void doInTransaction() {
                try {
                    // Get the ASC block in this transaction
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);

                    // Create 2 dummy UFVs which are to be used for deciding the rehandle twin decking positions
                    CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());
                    UnitFacilityVisit ufv1 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000100", "010291.1", "2200",
                            "20ST/DRY", "SCTFCT0", inboundVisit, true, false, inboundVisit, ascBlock);
                    UnitFacilityVisit ufv2 = DeckingTestUtils.createDeckingContainerForDeckingTest("TEST0000101", "030292.1", "2200",
                            "20ST/DRY", "SCTFCT3", inboundVisit, true, false, inboundVisit, ascBlock);

                    // The count is lowered to 2 to match the two units created.
                    _numStowedContainers = 2;
                    _ufv1Gkey = ufv1.getPrimaryKey();
                    _ufv2Gkey = ufv2.getPrimaryKey();

                    _ufvKeyList = Arrays.asList((Long) _ufv1Gkey, (Long) _ufv2Gkey);
                } catch (BizViolation inBizViolation) {
                    LOGGER.error(inBizViolation.getMessage());
                }
            }

        });
        assertFalse("performTestTwinRehandleDecking(): UFV creation ", msg.containsMessage());

        try {

            msg = pt.invoke(new CarinaPersistenceCallback() {
                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {

                    // Get the ASC block in this transaction first
                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    _rowColumnRange = new RowColumnRange(1, 5, 1, 6);
                    // Section lengths are set for rows 1 to 5 only, with no margin.
                    setSectionLengthRealisticValues(ascBlock, _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(), 610.0);
                    populateMoveKindsAllowedForAllTZs(ascBlock);

                    // Get rid of all allocation ranges defined for the block
                    YardTestUtils.removeAllAllocationRangesForBlock(ascBlock.getAbnGkey());

                    // Allocate the first UFV to rows of the range, columns 1 to 3
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(_ufv1Gkey);
                    // Same allocation range as the twin intra-block scenario: rows 1 to 5 and
                    // values 1, 1, 1, 3.
                    BlockRange rangeForAllocation = new BlockRange(ascBlock, (int) _rowColumnRange.getMinRow(), (int) _rowColumnRange.getMaxRow(), 1, 1, 1, 3);
                    YardTestUtils.createTestAllocationGroupForUfvWithRange(ufv1, rangeForAllocation);
                }

            });
            assertFalse("Ufv allocation group creation ", msg.containsMessage());

            // Move the first UFV to a new slot
            updateUfvPosition(_ufv1Gkey, "030011.1");
            // UFV 1 now sits at 030011.1, and the provider is reset before the rehandle solve.
            resetDataProviderForYard();

            // For the provided chosen slot, we will extract the slot suggested for twin decking
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {
                    try {
                        // Rehandle with the twin flag true and overheight -1 must give 030091.1
                        // with twin 030071.1.
                        ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_ufv1Gkey,
                                Arrays.asList(_ufv1Gkey), _rowColumnRange.getMinRow(), _rowColumnRange.getMaxRow(),
                                _rowColumnRange.getMinColumn(), _rowColumnRange.getMaxColumn(), new ArrayList<>(), null,
                                TimeFrame.CURRENT, -1, true, null, true);

                        // Validate the chosen slot
                        TestCase.assertTrue("Expected valid slots ", chosenSlot != null && !chosenSlot.isFailToDeck());
                        String slotName = chosenSlot.getSlotName();
                        String twinSlotName = chosenSlot.getTwinSlotName();
                        TestCase.assertTrue("Optimal stack should be '030091.1' but was '" + slotName + "'", "030091.1".equals(slotName));
                        TestCase.assertTrue("Optimal twin stack should be '030071.1' but was '" + twinSlotName + "'", "030071.1".equals(twinSlotName));

                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }

            });
            assertFalse("Case 1: twin rehandle decking should return row 7 and row 5 " + msg.getMessages(), msg.containsMessage());

            // Move the second UFV to a new slot
            updateUfvPosition(_ufv2Gkey, "030051.1");
            // UFV 2 moves to 030051.1 before the narrowed solves.
            resetDataProviderForYard();

            // Restrict the range to rows up to 4 and column 1 and expect a failure to deck
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {
                    try {
                        // Rows up to 4 and column 1 only: no twin pair fits, and statuses are
                        // purged afterwards.
                        ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_ufv1Gkey,
                                Arrays.asList(_ufv1Gkey), _rowColumnRange.getMinRow(), 4,
                                _rowColumnRange.getMinColumn(), 1,
                                new ArrayList<>(), null, TimeFrame.CURRENT, -1, true, null, true);

                        // Validate the chosen slot
                        TestCase.assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
                        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                        YardTestUtils.purgeStackStatusForBlock(ascBlock);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }

            });
            assertFalse("Case 2: Expected FTD when no space available for twin decking " + msg.getMessages(), msg.containsMessage());

            // Case 3
            // Block the yard stacks of section 5 and expect a failure to deck
            tempBlockYardStacksForSection(5);
            // Section 5 is temp-blocked while the window stays at rows 1 to 4, column 1. Failure
            // is expected again.
            resetDataProviderForYard();
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {

                    try {
                        ChosenSlot chosenSlot = getChosenSlotForRehandleDecking(_ufv1Gkey,
                                Arrays.asList(_ufv1Gkey), _rowColumnRange.getMinRow(), 4,
                                _rowColumnRange.getMinColumn(), 1,
                                new ArrayList<>(), null, TimeFrame.CURRENT, -1, true, null, true);

                        // Validate the chosen slot
                        TestCase.assertTrue("Expected Failed to deck ", chosenSlot == null || chosenSlot.isFailToDeck());
                        StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                        YardTestUtils.purgeStackStatusForBlock(ascBlock);
                    } catch (BizViolation inBizViolation) {
                        LOGGER.error(inBizViolation.getMessage());
                    }
                }

            });

            assertFalse("Case 3: Expected FTD when no space available for twin decking " + msg.getMessages(), msg.containsMessage());
        } finally {

            // Clean up the data added for this test
            msg = pt.invoke(new CarinaPersistenceCallback() {

                @SuppressWarnings("unchecked")
                @Override
                protected void doInTransaction() {

                    // Reset all configurations made during decking
                    Map<String, String> updatedPenaltiesMap = new HashMap<>();
                    updatedPenaltiesMap.put("ROWOCT", "11");
                    ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
                    ControlTestUtils.purgeMovesAndHistory();
                    purgeStowedContainers(_numStowedContainers, _ufvKeyList);

                    StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
                    YardTestUtils.purgeStackStatusForBlock(ascBlock);
                    YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockKey);
                    YardTestUtils.removeAllAllocationRangesForBlock(_ascBlockOtherKey);
                    YardTestUtils.removeAllAllocationGroups();
                }

            });

            assertFalse("performTestTwinRehandleDecking(): finally ", msg.containsMessage());
        }
    }

    // Calls findIntraBlockDeckingSolution with its last two flags true and false; the twin helper
    // passes true and true. A null map counts as empty, and an empty list for the key returns
    // null, so callers accept null or a fail-to-deck slot.
    protected ChosenSlot getChosenSlotForIntraBlockDecking(Serializable inUfvKey, List<Serializable> inUfvGkeyList,  Serializable inBlockKey, long inMinRow, long inMaxRow, long inMinColumn, long inMaxColumn,
                                                           List<Serializable> inExcludedStacks, TimeFrame inTimeFrame, boolean inSkipReeferValidation, boolean inIsDumpItClose,
                                                           boolean inIsCntrFromWS, Boolean inIsCntrFromLS, long inNumberCheJobs, double inCheMaxOverheightLimit,
                                                           boolean inUseExtendedLogging) throws BizViolation {
        Map<Serializable, List<ChosenSlot>> cSlotMap = _controlManager.findIntraBlockDeckingSolution(
                inUfvGkeyList, inBlockKey, inMinRow, inMaxRow, inMinColumn, inMaxColumn, inExcludedStacks, inTimeFrame,
                inSkipReeferValidation, inIsDumpItClose, inIsCntrFromWS, inIsCntrFromLS, inNumberCheJobs,
                inCheMaxOverheightLimit, inUseExtendedLogging, true, false);
        List<ChosenSlot> slots = cSlotMap == null ? Collections.emptyList() : cSlotMap.get(inUfvKey);
        return slots.isEmpty() ? null : slots.get(0);
    }

    // Reads the test data file as bytes and decodes it with the platform default charset, the
    // behaviour of the String(byte[]) constructor.
    private static String getSparcsSettingsFile() {
        return new String(ArgoUtils.loadBinaryFileFromDisk("testdata/sparcs_settings_for_stack_validation.txt"));
    }

    // Creates inNumCntrs stowed containers from the populate helpers plus three test units in row
    // 1. It returns four keys: the three test units, then ufvs[20]. inNumCntrs must therefore be
    // at least 21.
    protected List<Long> createContainersForDefaultIntraBlockDecking(StackBlock inBlock, final int inNumCntrs) throws BizViolation {
        int numStowedContainers = inNumCntrs;
        int numPlannedIntoBlock = 1;
        String[] cntrIds = new String[numStowedContainers];
        populateContainerIDsForDecking(cntrIds, false);
        String ctrIdTEST1 = "TEST0000100";
        String ctrIdTEST2 = "TEST0000101";
        String ctrIdTEST3 = "TEST0000102";
        String[] posSlots = new String[numStowedContainers];
        populatePosSlotsForDecking(numStowedContainers, inBlock, posSlots);
        String[] eqiupTypes = new String[numStowedContainers];
        populateEquipTypesForDecking(numStowedContainers, eqiupTypes);
        String[] stkFactors = new String[numStowedContainers];
        String[] sctFactors = new String[numStowedContainers];
        populateStackingAndSectionFactorsForDecking(numStowedContainers, stkFactors, sctFactors);
        String[] obVisits = new String[numStowedContainers];
        populateOutboundVisitKeysForDecking(numStowedContainers, obVisits);
        String[] plannedSlots = new String[numPlannedIntoBlock];
        // One planned slot is filled for the block. The third test unit's planned yard move uses
        // it.
        populatePlannedSlots(inBlock, plannedSlots);

        // Create the stowed containers
        UnitFacilityVisit[] ufvs = DeckingTestUtils.createStowContainersForDeckingTest(numStowedContainers, cntrIds,
                posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, getVesselVisit());

        // Set up three containers in columns 1, 3 and 5 of the first section of the block
        YardSection yardSection1 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 1L);
        // The test units go to columns 1, 3 and 5 of the section at row 1, tier 1.
        YardStack yardStack1 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 1);
        YardStack yardStack2 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 3);
        YardStack yardStack3 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 5);

        // The thread data source becomes AUTOMATION before the three test units are created.
        // Nothing in this method sets it back.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        CarrierVisit inboundVisit = CarrierVisit.getGenericTruckVisit(ContextHelper.getThreadComplex());

        // Types 2200, 4200 and 21R0 with section factors SCTFCT0, SCTFCT3 and SCTFCT1.
        UnitFacilityVisit ufvInYardTEST1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST1, yardStack1.getAbnName() + "." +
                        yardStack1.getTierName(1L), "2200", "20ST/DRY", "SCTFCT0", getVesselVisit(), true, false,
                inboundVisit, inBlock);
        UnitFacilityVisit ufvInYardTEST2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST2, yardStack2.getAbnName() + "." +
                yardStack2.getTierName(1L), "4200", "40ST/DRY", "SCTFCT3", getVesselVisit(), true, false, inboundVisit, inBlock);
        UnitFacilityVisit ufvInYardTEST3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST3, yardStack3.getAbnName() + "." +
                yardStack3.getTierName(1L), "21R0", "20ST/DRY", "SCTFCT1", getVesselVisit(), true, false, inboundVisit, inBlock);

        // Add plans and special features to the three yard containers
        UnitFacilityVisit[] tempUfvs = new UnitFacilityVisit[3];
        tempUfvs[0] = ufvInYardTEST1;
        tempUfvs[1] = ufvInYardTEST2;
        tempUfvs[2] = ufvInYardTEST3;
        addPlansAndSpecialFeaturesToContainersForDeckingIntraBlockDeckerTest(tempUfvs, plannedSlots);

        // Each weight of 4000 kg overwrites the 3200 and 5000 kg that
        // addPlansAndSpecialFeaturesToContainersForDeckingIntraBlockDeckerTest set on the first
        // two units.
        ufvInYardTEST1.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));
        ufvInYardTEST2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));
        ufvInYardTEST3.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("4000.00"));

        // Get the keys of these ufvs
        List<UnitFacilityVisit> testUfvs = new ArrayList<UnitFacilityVisit>(3);
        testUfvs.add(ufvInYardTEST1);
        testUfvs.add(ufvInYardTEST2);
        testUfvs.add(ufvInYardTEST3);
        testUfvs.add(ufvs[20]);

        // Each primary key is cast to Long while mapping.
        return testUfvs.stream().map(ufv -> (Long) ufv.getPrimaryKey()).collect(Collectors.toList());
    }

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
		// Needs at least three units and one planned slot: index 0 gets an imminent, definite
		// VeslLoad, index 1 a timed VeslLoad at a vessel position, and index 2 a planned yard
		// move.
		assertTrue(inPlannedSlots != null);
		try {
			Yard yard = ContextHelper.getThreadYard();
			// Queue TestWQ is positioned on the generic vessel visit of the complex.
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
			// Each new work instruction must be the unit's next one.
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
			// Worked number for the move time below: 24 * 60 * 60000 - 3600000 = 82,800,000 ms,
			// which is 23 hours from now.
			assertEquals(wi, uyv.getNextWorkInstruction());

			//Set wiEstimatedMoveTime to one hour less than a day from now.
			wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + (24 * 60 * 60000) - 3600000));

			//Set the vessel position on the WI.
			HibernateApi.getInstance().setFlushMode(FlushMode.COMMIT);
			// Vessel position 030402 on the generic vessel visit. The flush mode was switched to
			// COMMIT just before and stays that way for the session.
			LocPosition vslPos = LocPosition.createVesselPosition(cVisit, "030402", null);
			wi.setFieldValue(MovesField.WI_POSITION, vslPos);
			_hibernateApi.saveOrUpdate(wi);
			assertNotNull("Failed to set move time", wi.getWiEstimatedMoveTime());

			uyv = inUfvs[2].getUyvForYard(yard);
			// The third unit's planned yard move points at the first planned slot, with a position
			// built from its basic length.
			wi = InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
			wi.setFieldValue(MovesField.WI_POSITION, LocPosition
					.createYardPosition(ContextHelper.getThreadYard(), inPlannedSlots[0], null, wi.getWiUfv().getBasicLength(), true));

			_hibernateApi.update(wi);
			assertNotNull("Work Instruction is not created", wi);
			assertEquals(wi, uyv.getNextWorkInstruction());

			//Set goods and container weight on the first 2 ufvs.
			inUfvs[0].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("3200.0"));
			inUfvs[1].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("5000.0"));
		} catch (BizViolation e) {
			// A BizViolation is logged at debug under the IntraBlockDeckingSaTestSuite logger and
			// not rethrown.
			Logger.getLogger(IntraBlockDeckingSaTestSuite.class).debug(e.getMessage());
		}
	}

	// Both ends are inclusive, so 16 to 22 sets seven sections. A start row above the end row sets
	// nothing.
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
		return new String(ArgoUtils.loadBinaryFileFromDisk("testdata/sparcs_settings_45alwd_on.txt"));
	}

	 /**
	 * Helper method to persist configuration settings at Global scope
	 *
	 * @param inConfig config parameter to set
	 * @param inValue  value of config parameter
	 */
	private void persistConfigSetting(final Config inConfig, final Object inValue) {
		// Clears the setting, then persists it at GLOBAL scope with the system user context. A
		// null value is used to reset.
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
		YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19);
		YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20);
		// The height-limited stack is row 19, column 3, and the reefer stack is row 20, column 8.
		YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3);
		YardStack stackName2High = stack;

		stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 8);
		YardStack stackNameReefer5high = stack;
		// initialize stack statuses for the block
		YardTestUtils.initializeStackStatusForBlock(inBlock);
		// Every status of the block is overwritten with 12 characters: '6' at index 7 and NUL
		// elsewhere.
		List<StackStatus> statuses = YardTestUtils.findOrCreateStackStatusForWholeBlock(inBlock, "");
		//Update the stack status of every stack in the whole block
		for (StackStatus status : statuses) {
			char[] statusCharElements = new char[12];
			statusCharElements[7] = '6';
			status.setStackstatusStatusChars(new String(statusCharElements));
		}

		// Row 19, column 3 starts from the 12 characters just written, so index 7 keeps its '6'
		// when index 1 changes.
		StackStatus stackStatus2High = YardTestUtils.findOrCreateStackStatus(stackName2High);
		String twoHighStatus = stackStatus2High.getStackstatusStatusChars();
		char[] heightLimitChars = twoHighStatus != null ? twoHighStatus.toCharArray() : new char[12];
		heightLimitChars[1] = '2'; //Indicate maxHeightLimit of 2 High bay for decking jobs to test.
		stackStatus2High.setStackstatusStatusChars(new String(heightLimitChars));
		assertNotNull("Test data setup - cannot set TempBlock status for a stack.", stackStatus2High);

		// The reefer mark is applied last, on top of the block-wide status.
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
		String[] posSlots = new String[]{inCurSlotName};
		String[] equipTypes = new String[]{"2200"};
		String[] stkFactors = new String[]{"STK_FCT"};
		String[] sctFactors = new String[]{"SCT_FCT"};
		String[] obVisits = new String[]{"GV"};
		// One 2200 unit with factors STK_FCT and SCT_FCT and outbound GV, created at the current
		// slot.
		UnitFacilityVisit[] ufvs =
				DeckingTestUtils.createStowContainersForDeckingTest(1, cntrIds, posSlots, equipTypes, stkFactors, sctFactors, obVisits,
						getVesselVisit());

		Yard yard = ContextHelper.getThreadYard();
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
		wq.setFieldValue(MovesField.WQ_POS_LOC_ID, getVesselVisit().getCvId());
		wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

		// Step2 - Add planned WI for Yard Move
		UnitYardVisit uyv = ufvs[0].getUyvForYard(yard);
		// A planned yard move to the plan slot, then marked definite and imminent. Callers may
		// turn either flag back.
		WorkInstruction wi =
				InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
		wi.setFieldValue(MovesField.WI_POSITION, LocPosition
				.createYardPosition(ContextHelper.getThreadYard(), inPlanSlotName, null, wi.getWiUfv().getBasicLength(), true));

		_hibernateApi.update(wi);
		assertNotNull("Work Instruction is not created", wi);
		assertEquals(wi, uyv.getNextWorkInstruction());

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
		List<ChosenSlot> slots = cSlotMap.get(inUfvKey);
		// A missing or empty list for the key gives null.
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
		// The statuses are initialized first, then every stack of the block is marked
		// temp-blocked.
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

		if (cSlotMap != null) {
			// Twin candidates are the slots with a twin stack key. If there are none, the first
			// slot is returned as it is.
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
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				// Each loaded solution is deleted with the complex-level context and its field is
				// nulled, so a repeated call does nothing.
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
		// The existing INTRA_BLOCK_DECKER and REHANDLE_DECKER definitions are deleted first, in a
		// session of their own.
		sessionForYard1111().invokeRunnable(
				() -> {
					OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), "INTRA_BLOCK_DECKER");
					OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), "REHANDLE_DECKER");
				}
		).throwIfError();
		sessionForYard1111().invokeRunnable(
				() -> {
					try {
						// Both definitions use the intra-block data provider file, the test
						// configuration provider and the same completion event and context
						// classes. The rehandle one has its own strategy file and problem type.
						_intraBlockDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
								new File(INTRABLOCKDECKER_STRATEGY_FILE),
								new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
								new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
								INTRABLOCKDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(),
								IntraBlockDeckerSolveContext.class.getName());
						_rehandleDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
								new File(REHANDLEDECKER_STRATEGY_FILE),
								new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
								new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
								REHANDLEDECKER_PROBLEM_TYPE, SlotChoiceCompletionEvent.class.getName(),
								IntraBlockDeckerSolveContext.class.getName());
					} catch (BizViolation inBizViolation) {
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
		sessionForYard1111().invokeRunnable(
				() -> {
					UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
					assertNotNull(ufv);
					// A yard position is built from the slot name and the unit's basic length,
					// then stored as the last known position. The session commits before callers
					// reset the provider.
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
		sessionForYard1111().invokeRunnable(
				() -> {
					// Reads _ascBlockKey, so a scenario must set it first. Columns 1 to 6 of the
					// given row get X first.
					StackBlock ascBlock = StackBlock.hydrate(_ascBlockKey);
					YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(ascBlock, inRowIndex);
					for (int col = 1; col <= 6; col++) {
						YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, col);
						assertNotNull(stack);
						StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(stack);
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
	// Stay null until the allocation-filter scenario loads them. removeAddedDefaultProblemSolution
	// deletes whichever is set.
	protected ProblemSolution _intraBlockDeckingAddedProblemSolution;
	protected ProblemSolution _rehandleDeckingAddedProblemSolution;
	// The same code that setUp passes as a literal to changeModelForYard1111.
	private static final String YARD_MODEL_CODE = "65071";
	// Block name prefixes and transfer zone names that match the literals used in setUp, such as
	// 01 with W1 and 0B with WB.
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
	// End transfer zone rows start at 21 for 01CMP, 04CMP, 0BCMP and 0ACMP. 02CMP passes 1
	// instead.
	protected static final int END_TZ_ROWS_START_AT = 21;
	// Strategy files loaded when the problem definitions are swapped. The intra-block and rehandle
	// deckers each have their own.
	private static final String INTRABLOCKDECKER_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
	private static final String REHANDLEDECKER_STRATEGY_FILE = "extension/system/RehandleDeckerSolveStrategy.groovy";
	private static final String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
	private static final String INTRABLOCKDECKER_CONFIG_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultConfigurationProvider.groovy";
	private static final String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";
	private static final String REHANDLEDECKER_PROBLEM_TYPE = "REHANDLE_DECKER";
	// Test configuration provider that both swapped definitions load.
	private static final String INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE = "extension/test/IntraBlockDeckerTestConfigurationProvider.groovy";
	
}
