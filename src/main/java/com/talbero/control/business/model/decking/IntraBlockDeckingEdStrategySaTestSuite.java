/*
 * Integration tests checking that the intra-block decker chooses slots inside allocation ranges
 * and reports, in each chosen slot's decking details, the ED strategy name carried by the unit's
 * allocation ranges. Setup loads the system problem solutions, builds yard STW1 from a bin model
 * file and creates a system user context scoped to that yard, which every session in the tests
 * uses. Each test works in a fixed order of separate sessions: purge units and allocation ranges,
 * create UFVs, rebuild the live positionable cache, create allocation groups or ranges plus
 * penalty tables, rebuild the cache again, then call findIntraBlockDeckingSolution over the whole
 * block and check the chosen slots. The second test ends by replacing the decker problem
 * definitions with ones built on the test configuration provider.
 */
package com.talbero.control.business.model.decking;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.SharedParameters;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.AllocationsManager;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.units.AllocationRange;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.BaseIntraBlockDeckerDataProvider;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.BaseYardTestCase;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardTestScope;
import com.talbero.yard.deckingengine.AbstractRiseDecker;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.BeforeTest;

/* *
 * Test class for IntraBlock Decker's ED Strategy
 */
public class IntraBlockDeckingEdStrategySaTestSuite extends BaseYardTestCase {
    /**
     * System user context at YARD scope for the test yard, built once in setUserContext; every
     * session opened by the tests is started with it.
     */
    private UserContext _userContext;
    /**
     * Result of loading the test yard; its yard gkey is what scopes the user context.
     */
    private YardTestScope _yardTestScope;
    /**
     * Set when switchDefaultToTestConfigProvider reloads the INTRA_BLOCK_DECKER definition from
     * the Groovy files.
     */
    private ProblemSolution _intraBlockDeckingAddedProblemSolution;
    /**
     * Set when switchDefaultToTestConfigProvider reloads the REHANDLE_DECKER definition, which
     * shares the intra-block data provider and test configuration provider files.
     */
    protected ProblemSolution _rehandleDeckingAddedProblemSolution;

    private final static String REHANDLEDECKER_STRATEGY_FILE = "extension/system/RehandleDeckerSolveStrategy.groovy";
    private static final String REHANDLE_SOLVE_STRATEGY = "com.talbero.extension.decking.yard.RehandleDeckerSolveStrategy";
    private final static String INTRABLOCK_SOLVE_STRATEGY = "com.talbero.extension.decking.yard.IntraBlockDeckerSolveStrategy";
    private final static String DATA_PROVIDER = "com.talbero.extension.decking.yard.IntraBlockDeckerDefaultDataProvider";
    private final static String CONFIG_PROVIDER = "com.talbero.extension.decking.yard.IntraBlockDeckerTestConfigurationProvider";
    private final static String DEFAULT_CONFIG_PROVIDER = "com.talbero.extension.decking.yard.IntraBlockDeckerDefaultConfigurationProvider";
    private final static String DEFAULT_DECKING_STRATEGY = "Default";

    /**
     * Problem type keys used both to delete the existing definitions and to register the reloaded
     * ones, so the two steps act on the same entries.
     */
    private final static String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";
    private final static String REHANDLEDECKER_PROBLEM_TYPE = "REHANDLE_DECKER";
    /**
     * Relative paths, so new File resolves them against the process working directory.
     */
    private final static String INTRABLOCKDECKER_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
    private final static String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
    private final static String INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE = "extension/test/IntraBlockDeckerTestConfigurationProvider.groovy";


    public IntraBlockDeckingEdStrategySaTestSuite(String inS) {
        super(inS);
    }


    /**
     * Runs the base setup first, then loads the system-provided problem solutions before the yard
     * and user context are built; event bus distribution is turned off and decker, data provider
     * and code extension logging is raised for the tests.
     */
    @BeforeTest
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();

        setUserContext();
        EventBusTestUtils.setEventDistribution(false);
        Logger.getLogger(AbstractRiseDecker.class.getName()).setLevel(Level.DEBUG);
        Logger.getLogger(BaseIntraBlockDeckerDataProvider.class.getName()).setLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevel(Level.TRACE);
    }

    /**
     * Loads yard STW1 from the bin model file through initYardWithBinModel, then asks the
     * userContextProvider bean for a system user context at YARD scope keyed by that yard's gkey.
     */
    private void setUserContext() {
        final String yardId = "STW1";
        final String yardFile = "testdata/mhrp_yard.nyd";
        _yardTestScope = initYardWithBinModel(yardId, yardFile, false, true, null);
        ArgoUserContextProvider contextProvider = (ArgoUserContextProvider) PortalApplicationContext.getBean("userContextProvider");
        _userContext = contextProvider.getSystemUserContextForScope(
                ScopeEnum.YARD, _yardTestScope.getYrdGkey(), Roastery.getBeanFactory());
    }

    //Invokes the correct strategy for Decking.
    public void testDeckingWithSpecificYardBinModel() throws Exception {

        // The yard key comes from the thread user context, so it is read between
        // startHibernateWithUser and endHibernate and kept for the later cache rebuilds, which run
        // outside any session.
        startHibernateWithUser(_userContext);
        Long yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
        endHibernate();

        final String ctrId = "TEST0000001";
        final String eqType40 = "4400";
        final String slot1 = "240101.1";

        startHibernateWithUser(_userContext);
        // The AUTOMATION data source is set on the thread before both the purge and the UFV
        // creation in this session.
        ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
        ControlTestUtils.purgeUnit(ctrId);
        // Creates the UFV in state S40_YARD at slot 240101.1 with door direction AFT; the returned
        // gkey is later used to hydrate it and as the key into the decker's result map.
        Serializable ufvGkey1 = makeUfv(ctrId, eqType40, UfvTransitStateEnum.S40_YARD, slot1, DoorDirectionEnum.AFT, false);
        endHibernate();

        // Rebuilt after the session that created the unit has ended, so the cache is built from
        // the stored unit.
        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

        startHibernateWithUser(_userContext);
        // Remove all ARs before creating new ones.
        purgeAllARs();
        endHibernate();

        startHibernateWithUser(_userContext);

        // The UFV is reloaded by gkey in this new session; the block is the level-2 ancestor of
        // its last yard position's bin, and its key, name and StackBlock form feed the ranges and
        // the decker call below.
        UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
        final LocPosition pos = ufv1.getLastYardPosition();
        final AbstractBin bin = pos.getPosBin();
        final AbstractBin block = bin.findAncestorBinAtLevel(2L);
        final Serializable blockKey = block.getPrimaryKey();
        final String blockName = block.getAbnName();
        final StackBlock stackBlock = StackBlock.downcast(block);

        // Gives the UFV an allocation group over the full range of the block it sits in.
        YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, stackBlock);
        endHibernate();

        startHibernateWithUser(_userContext);
        // Creating ARs and their strategies

        final String strategy1 = "Strategy1";
        final String strategy2 = "Strategy2";
        final String strategy3 = "Strategy3";
        final String strategy4 = "Strategy4";

        // creates allocation ranges with different ordinal row/column bounds, each with its own strategy

        TestArHelper arh1 = new TestArHelper(ContextHelper.getThreadYard(), 1L, 123L, 1, 4, 1, 4, blockName, strategy1);
        // With arh1 (rows 1-4, columns 1-4), the ranges cover rows 5-12 columns 4-6, rows 14-18
        // columns 8-10 and rows 1-22 column 1; only arh4 reaches ordinal row 22, which the final
        // assertion expects, so that check ties the slot to the Strategy4 range.
        TestArHelper arh2 =  new TestArHelper(ContextHelper.getThreadYard(), 2L, 234L, 5, 12, 4, 6, blockName, strategy2);
        TestArHelper arh3 =  new TestArHelper(ContextHelper.getThreadYard(), 3L, 341L, 14, 18, 8, 10, blockName, strategy3);
        TestArHelper arh4 =  new TestArHelper(ContextHelper.getThreadYard(), 4L, 412L, 1, 22, 1, 1, blockName, strategy4);

        // Every strategy receives the same default penalty values, so the four strategies differ
        // only by name.
        final Map<String, String> penaltyTable = YardTestUtils.getDefaultDeckingPenaltyValues();
        YardTestUtils.createDeckingPenalties(penaltyTable, strategy1);
        YardTestUtils.createDeckingPenalties(penaltyTable, strategy2);
        YardTestUtils.createDeckingPenalties(penaltyTable, strategy3);
        YardTestUtils.createDeckingPenalties(penaltyTable, strategy4);

        // save allocation ranges in database
        HibernateApi.getInstance().save(arh1._ar);
        HibernateApi.getInstance().save(arh2._ar);
        HibernateApi.getInstance().save(arh3._ar);
        HibernateApi.getInstance().save(arh4._ar);

        endHibernate();

        // The cache is rebuilt again once the new ranges and penalties have been stored, before
        // decking runs.
        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

        startHibernateWithUser(_userContext);

        // The block's own min and max row and column are passed, so the decker searches the whole
        // block rather than one range.
        StackBlock theBlock = StackBlock.downcast(block);

        // Invoking IntraBlockDecker over the whole block
        Map<Serializable, List<ChosenSlot>> cSlotMap =
                _controlManager.findIntraBlockDeckingSolution(Arrays.asList(ufvGkey1), blockKey,
                        theBlock.getMinRow(),
                        theBlock.getMaxRow(),
                        theBlock.getMinColumn(),
                        theBlock.getMaxColumn(),
                        null, TimeFrame.CURRENT, false, false, false, false,
                        0L, -1.0, true, true, false);

        endHibernate();

        // The result map is keyed by UFV gkey; get(0) assumes at least one slot was chosen, and an
        // empty list would throw IndexOutOfBoundsException here.
        List<ChosenSlot> slots = cSlotMap.get(ufvGkey1);

        // validate that selected slot is from allocation range of ordinal row 22
        assertEquals(22L, slots.get(0).getRowIndex());
    }


    /**
     * Test Intrablock Decker will use correct ED strategy which is being used by corresponding AR.
     */
    public void testIntraBlockDeckerUseRightEdStrategy() throws Exception {

        // All three containers use the same equipment type and the same starting slot, so they
        // share one block.
        final String ctrId1 = "TEST0000001";
        final String ctrId2 = "TEST0000002";
        final String ctrId3 = "TEST0000003";
        final String eqType40 = "4400";
        final String slot1 = "240101.1";

        // Purges every allocation range and the three container ids before they are created, so
        // makeUfv does not meet units with those ids from earlier tests.
        sessionForYard1111(_userContext).throwIfError().invokeRunnable(() -> {
            purgeAllARs();

            ControlTestUtils.purgeUnit(ctrId1);
            ControlTestUtils.purgeUnit(ctrId2);
            ControlTestUtils.purgeUnit(ctrId3);
        });


        Long yardKey = (Long) sessionForYard1111(_userContext).throwIfError()
                .invokeCallable(() ->
                        ContextHelper.getYardKey(ContextHelper.getThreadUserContext())).getResult();

        // All three UFVs are created in one session; the Long[] cast and the per-UFV Long casts
        // rely on makeUfv returning Long keys.
        Long[] ufvGkeys = (Long[]) sessionForYard1111(_userContext).throwIfError()
                .invokeCallable(() -> {
                    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
                    Long ufvGkey1 = (Long) makeUfv(ctrId1, eqType40, UfvTransitStateEnum.S40_YARD, slot1, DoorDirectionEnum.AFT, false);
                    Long ufvGkey2 = (Long) makeUfv(ctrId2, eqType40, UfvTransitStateEnum.S40_YARD, slot1, DoorDirectionEnum.AFT, false);
                    Long ufvGkey3 = (Long) makeUfv(ctrId3, eqType40, UfvTransitStateEnum.S40_YARD, slot1, DoorDirectionEnum.AFT, false);
                    return new Long[]{ufvGkey1, ufvGkey2, ufvGkey3};
                }).getResult();
        // Guards the array that every later lambda indexes by position 0 to 2.
        assertTrue(ufvGkeys != null);
        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

        // The block is derived from the first UFV only, which holds for all three because they
        // were placed at the same slot.
        AbstractBin block = (AbstractBin) sessionForYard1111(_userContext).throwIfError().
                invokeCallable(() -> {
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkeys[0]);
                    UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkeys[1]);
                    UnitFacilityVisit ufv3 = UnitFacilityVisit.hydrate(ufvGkeys[2]);
                    final LocPosition pos = ufv1.getLastYardPosition();
                    final AbstractBin bin = pos.getPosBin();
                    final AbstractBin block1 = bin.findAncestorBinAtLevel(2L);
                    StackBlock stackBlk = StackBlock.downcast(block1);
                    // A range spanning the block's full row and column extent, cast to int, with
                    // both trailing arguments zero.
                    BlockRange br1 = new BlockRange(stackBlk,
                            (int) stackBlk.getMinRow(),
                            (int) stackBlk.getMaxRow(),
                            (int) stackBlk.getMinColumn(),
                            (int) stackBlk.getMaxColumn(),
                            0, 0);
                    // Each UFV gets its own allocation group over the same full-block range, so
                    // the three differ only in the strategy set afterwards.
                    YardTestUtils.createTestAllocationGroupForUfv(ufv1, Collections.singletonList(br1), true, true, true, false);
                    YardTestUtils.createTestAllocationGroupForUfv(ufv2, Collections.singletonList(br1), true, true, true, false);
                    YardTestUtils.createTestAllocationGroupForUfv(ufv3, Collections.singletonList(br1), true, true, true, false);
                    return block1;
                }).getResult();


        // Creating ARs and their strategies
        final String strategy1 = "Strategy1";
        final String strategy2 = "Strategy2";
        final String strategy3 = "Strategy3";
        // Strategies are set by editing the allocation ranges found for each UFV, so this must run
        // after the groups above exist.
        sessionForYard1111(_userContext).throwIfError().invokeRunnable(() -> {

            // Mapping under test: UFV 0 gets Strategy1, UFV 1 gets Strategy2, UFV 2 gets
            // Strategy3.
            updateUfvEdStrategy(ufvGkeys[0], strategy1);
            updateUfvEdStrategy(ufvGkeys[1], strategy2);
            updateUfvEdStrategy(ufvGkeys[2], strategy3);

            final Map<String, String> penaltyTable = YardTestUtils.getDefaultDeckingPenaltyValues();

            // Default ED strategy
            YardTestUtils.createDeckingPenalties(penaltyTable, SharedParameters.getDefaultStrategyName());

            // ED strategies assigned to the ARs
            YardTestUtils.createDeckingPenalties(penaltyTable, strategy1);
            YardTestUtils.createDeckingPenalties(penaltyTable, strategy2);
            YardTestUtils.createDeckingPenalties(penaltyTable, strategy3);
        });

        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);

        // Validate whether correct strategy is assigned to UFV through its ARs and used by IntraBlockDecker.
        doDeckingAndVerifyDeckingStrategyUsed(strategy1, ufvGkeys[0], block);
        // Each call runs its own session and decks a single UFV, so a wrong strategy name points
        // at that UFV's ranges.
        doDeckingAndVerifyDeckingStrategyUsed(strategy2, ufvGkeys[1], block);
        doDeckingAndVerifyDeckingStrategyUsed(strategy3, ufvGkeys[2], block);


        // Runs after all three checks, so the verification above uses the definitions loaded in
        // setUp.
        switchDefaultToTestConfigProvider();

        YardTestUtils.rebuildLivePositionableCacheForYard(yardKey);
    }

    /**
     * Decks one UFV over the whole block and asserts that the first chosen slot's decking details
     * map holds the expected name under the DECKING_STRATEGY key; if the map has no entry for the
     * gkey, slots is null and the isEmpty call throws.
     */
    private void doDeckingAndVerifyDeckingStrategyUsed(String inStratery, Long inUfvGkey, AbstractBin inBlock) {
        sessionForYard1111(_userContext).throwIfError().invokeRunnable(() -> {
            StackBlock theBlock = StackBlock.downcast(inBlock);
            Map<Serializable, List<ChosenSlot>> cSlotMap =
                    _controlManager.findIntraBlockDeckingSolution(Arrays.asList(new Serializable[]{inUfvGkey}), inBlock.getPrimaryKey(),
                            theBlock.getMinRow(),
                            theBlock.getMaxRow(),
                            theBlock.getMinColumn(),
                            theBlock.getMaxColumn(),
                            null, TimeFrame.CURRENT, false, false, false, false,
                            0L, -1.0, true, true, false);

            List<ChosenSlot> slots = cSlotMap.get(inUfvGkey);
            // Checked before slot 0 is read, so an empty result fails as an assertion rather than
            // an index error.
            assertTrue(!slots.isEmpty());
            assertEquals(inStratery,
                    slots.get(0).getDeckingDetailsMap().get(DeckingDetailsFieldsEnum.DECKING_STRATEGY.getKey()));
        });
    }


    /**
     * Sets the given ED strategy on every allocation range the allocationsManager finds for the
     * UFV; no save call is made here, only setters on the ranges it returned in the caller's
     * session; a key that is not a Long fails the cast with ClassCastException.
     */
    private void updateUfvEdStrategy(Serializable inUfvGkey, String inArStrategy) {
        AllocationsManager alManager = (AllocationsManager) Roastery.getBean("allocationsManager");
        List<AllocationRange> allocRanges = alManager.findAllAllocationRangesForUfv((Long) inUfvGkey, true);
        for (AllocationRange ar : allocRanges) {
            ar.setArEDStrategy(inArStrategy);
        }
    }

    /**
     * Deletes every AllocationRange row through a domain query and flushes at once so the deletion
     * reaches the database before later work in the same session; it needs an open session, which
     * each caller provides.
     */
    private static void purgeAllARs() {
        LOGGER.info("purgeAllARs()");
        DomainQuery arDq = QueryUtils.createDomainQuery("AllocationRange");
        HibernateApi.getInstance().deleteByDomainQuery(arDq);
        HibernateApi.getInstance().flush();
    }

    /**
     * Builds an unsaved AllocationRange with the given gkey, pkey, ordinal row and column bounds,
     * selected block name and ED strategy; the caller saves _ar itself.
     */
    private class TestArHelper {
        TestArHelper(Yard inYard, Long inGkey, Long inPkey, long inFirstRow,
                     long inLastRow, long inFirstColumn, long inLastColumn, String inBlockName, String inEdStrategyName) {
            _ar = new AllocationRange();
            _ar.setArYard(inYard);
            _ar.setArGkey(inGkey);
            _ar.setArPkey(inPkey);
            _ar.setArOrdFirstRow(inFirstRow);
            _ar.setArOrdLastRow(inLastRow);
            _ar.setArOrdFirstColumn(inFirstColumn);
            _ar.setArOrdLastColumn(inLastColumn);
            _ar.setArSelBlock(inBlockName);
            _ar.setArEDStrategy(inEdStrategyName);
        }

        /**
         * The range built by the constructor, saved later by the test through HibernateApi.
         */
        AllocationRange _ar = null;
    }

    /**
     * Replaces the intra-block and rehandle decker problem definitions with ones that use the test configuration provider.
     */
    private void switchDefaultToTestConfigProvider() throws Exception {

        // One template serves two separate invocations, so the deletion runs in its own
        // transaction before the definitions are reloaded in the next.
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Removes the current definitions of both decker problem types before they are
                // registered again.
                OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), INTRABLOCKDECKER_PROBLEM_TYPE);
                OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), REHANDLEDECKER_PROBLEM_TYPE);
            }
        });
        // Fails the test if the deletion transaction reported any message.
        assertFalse("Switch DefaultToTestConfigProvider 1",msg.containsMessage());

        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    // Registers the intra-block definition from the strategy, data provider and
                    // test configuration provider files, with SlotChoiceCompletionEvent as
                    // completion event class and IntraBlockDeckerSolveContext as solve context
                    // class.
                    _intraBlockDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
                            new File(INTRABLOCKDECKER_STRATEGY_FILE),
                            new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
                            new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
                            INTRABLOCKDECKER_PROBLEM_TYPE,
                            SlotChoiceCompletionEvent.class.getName(),
                            IntraBlockDeckerSolveContext.class.getName()
                    );
                    _rehandleDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
                            new File(REHANDLEDECKER_STRATEGY_FILE),
                            new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
                            new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
                            REHANDLEDECKER_PROBLEM_TYPE,
                            SlotChoiceCompletionEvent.class.getName(),
                            IntraBlockDeckerSolveContext.class.getName()
                    );
                } catch (BizViolation inBizViolation) {
                    // A BizViolation is only logged, not rethrown, so the assertion that follows
                    // checks just the message collector.
                    LOGGER.error(inBizViolation.getMessage());
                }
            }
        });
        assertFalse("Switch DefaultToTestConfigProvider 2",msg.containsMessage());
    }

    /**
     * Looked up from the bean factory when each test instance is constructed, before setUp runs.
     */
    private final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");

    /**
     * Shared logger used by purgeAllARs and the error branch when reloading problem definitions.
     */
    protected static final Logger LOGGER = Logger.getLogger(IntraBlockDeckingEdStrategySaTestSuite.class);

}
