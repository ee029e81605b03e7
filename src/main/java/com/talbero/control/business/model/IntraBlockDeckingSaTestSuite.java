/*
 * Drives the control manager's intra-block and rehandle decking searches on generated test blocks
 * and asserts the slot name and score returned for each container. Each test builds a block with
 * transfer zones, containers, work instructions, stack statuses, 610 cm sections and allowed move
 * kinds. It then calls findIntraBlockDeckingSolution or findRehandleDeckingSolution under varied
 * penalty values, row and column windows, excluded or avoided stacks and time frames. Data is
 * written in one Hibernate session and the search runs in the next, so each
 * endHibernate/startHibernateAtYard1111 pair commits the preceding changes first. setUp switches
 * the yard model, and tearDown writes the stack-validation settings file back into the yard.
 */
package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardConfig;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.talbero.yard.business.stow.StowValidationRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.jetbrains.annotations.NotNull;
import org.mule.util.StringUtils;
import org.testng.annotations.BeforeTest;

/**
 * This test suite consists of test cases designed for verifying simulated annealing algorithm to find intra-block
 * slots for single and multiple containers to be decked.
 */

public class IntraBlockDeckingSaTestSuite extends BaseControlTestCase {

    /**
     * Looked up once per instance from the Roastery bean registry under the name controlManager,
     * and cast to IControlManager, so a bean of another type fails construction with a
     * ClassCastException. Every decking search in the tests goes through this field.
     */
    private final IControlManager _controlManager = (IControlManager) Roastery.getBean("controlManager");

    // Yard model used for all intra-block decking test cases.
    private static final String YARD_MODEL_CODE = "45661";

    // Block prefix
    private static final String BLOCK_PREFIX1 = "01";
    /**
     * Each test pairs one prefix with one transfer-zone name below: 01 with W1 in
     * testDeckIntoStackBlock, 0B with WB in the alpha-tier test, 04 with W4 in the rehandle test
     * and 05 with W5 in the 45' test. The prefix plus "CMP" is the block name handed to
     * findOrCreateAscBlocks, and every expected slot name in a test starts with that test's
     * prefix.
     */
    private static final String BLOCK_PREFIX4 = "04";
    private static final String BLOCK_PREFIXB = "0B";
    private static final String BLOCK_PREFIX5 = "05";

    // TZ WS name prefix
    private static final String TZ_WS_NAME1 = "W1";
    /**
     * Passed to findOrCreateAscBlocks alongside the matching block prefix above.
     * populateMoveKindsAllowedForAllTZs later sets move kinds on whichever transfer-zone bins
     * reference the resulting block.
     */
    private static final String TZ_WS_NAME4 = "W4";
    private static final String TZ_WS_NAMEB = "WB";
    private static final String TZ_WS_NAME5 = "W5";

    // Row=21 onwards are used as "rows of TZ" for the purpose of setting different values for certain common factors
    private static final int END_TZ_ROWS_START_AT = 21;

    /**
     * Constructor
     */
    public IntraBlockDeckingSaTestSuite(String inS) {
        // JUnit 3 style: the name passed in selects which test method this instance runs.
        super(inS);
    }

    /**
     * Returns the test suite for this class.
     */
    public static Test suite() {
        // TestSuite built from the class collects every public no-argument method whose name
        // starts with test, here the four test methods below, and runs each on its own instance.
        TestSuite suite;
        suite = new TestSuite(IntraBlockDeckingSaTestSuite.class);
        return suite;
    }

    /**
     * Called by JUnit before every test method: after the base setup it registers the
     * system-provided problem solutions, switches the yard to model YARD_MODEL_CODE and raises two
     * loggers to DEBUG.
     */
    @Override
    @BeforeTest
    protected void setUp() throws Exception {
        super.setUp();
        // Loaded before the model change so that both are in place before any test opens its first
        // yard session and builds its block.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        changeModelForYard1111(YARD_MODEL_CODE);


        // DEBUG on the extension-callback and stow-validation-request loggers shows their detail
        // in the output of every test; the level is set on the shared log4j logger for each class
        // and tearDown does not lower it again.
        Logger logger = Logger.getLogger(AbstractExtensionCallback.class);
        logger.setLevel(Level.DEBUG);
        logger = Logger.getLogger(StowValidationRequest.class);
        logger.setLevel(Level.DEBUG);
    }

    @Override
    public void tearDown() throws Exception {
        // Runs after each test. The base teardown comes first, then a fresh yard session writes
        // the stack-validation settings file back into the yard's YRD_SPARCS_SETTINGS field and
        // commits it. This undoes the 45' settings that testPreferredFortyFiveDeckingPenalty
        // loads, so the next test starts from the same settings.
        super.tearDown();
        // Need to restore SPARCS model back to its original state.
        startHibernateAtYard1111();
        Yard yard = ContextHelper.getThreadYard();
        String sparcsSettings = getSparcsSettingsFile();
        yard.setFieldValue(ArgoField.YRD_SPARCS_SETTINGS, sparcsSettings);
        endHibernate();
    }

    /**
     * Test intra-block annealing decking of single and multiple containers into stackblock.
     *
     * @throws Exception
     */
    public void testDeckIntoStackBlock() throws Exception {
        // Setup session: the block, its transfer zones, the containers and the default decking
        // penalties are created here and committed by the endHibernate below, so later sessions
        // can read them back by key.
        startHibernateAtYard1111();
        // Create test block
        DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIX1 + "CMP", TZ_WS_NAME1,41,9, 1, 5, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.ROWHIGH, false);
        // Create test Containers
        List<UnitFacilityVisit> ufvList = createContainersForIntraBlockDecking(blTzPair._ascBlock);
        // Initialize deck penalties
        ControlTestUtils.setupDeckingPenalties();

        // Ends the setup session; the stack statuses, section lengths and move kinds that follow
        // are written in the next session and committed before any search runs.
        endHibernate();

        startHibernateAtYard1111();
        // Purges the block's old status records, then writes status characters onto stacks (19,2),
        // (19,3) and (20,8), so a rerun of the test does not pile statuses on top of those left by
        // an earlier run.
        setStackStatusesForDeckingTest(blTzPair._ascBlock);

        // Default window: rows 18 to 20 and columns 1 to 9, 27 stacks. The section-length call
        // below widens it by two rows each way, giving rows 16 to 22 sections of 610 cm, which
        // covers rows 21 and 22 that are probed singly later. The window variables are reassigned
        // many times, so read each search against the last assignment above it.
        int theFirstRow = 18;
        int theLastRow = 20;
        int theFirstColumn = 1;
        int theLastColumn = 9;

        // Set the slot lengths realistically on 20'
        setSectionLengthRealisticValues(blTzPair._ascBlock, theFirstRow - 2, theLastRow + 2, 610.0);
        // Sets allowed move kinds on every transfer-zone bin of the block, split by whether the
        // bin name contains L; see the helper for the two sets used.
        populateMoveKindsAllowedForAllTZs(blTzPair._ascBlock);

        // List order is fixed by createContainersForIntraBlockDecking: index 0 is the 20'
        // TEST0000100 at row 1 column 1, index 1 the 40' TEST0000101 at row 1 column 3, index 2
        // TEST0000102 of type 21R0 at row 1 column 5, and index 3 stowed container 20, which
        // carries the planned yard move into (19,6) tier 2.
        UnitFacilityVisit ufv1 = ufvList.get(0);
        UnitFacilityVisit ufv2 = ufvList.get(1);
        UnitFacilityVisit ufv3 = ufvList.get(2);
        assertNotNull(ufv1);
        assertNotNull(ufv2);
        // Keys are kept because the searches take key lists, and because reloading by key, as done
        // below for ufv3 and ufv1, works in any later session.
        Serializable ufv1Gkey = ufv1.getPrimaryKey();
        Serializable ufv2Gkey = ufv2.getPrimaryKey();
        Serializable ufv3Gkey = ufv3.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        // Marks the third container's unit as requiring power in its own session, then commits, so
        // every search below sees ufv3 as the powered container.
        ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv3Gkey);
        ufv3.getUfvUnit().updateRequiresPower(true);

        endHibernate();
        startHibernateAtYard1111();

        // Invoking the annealing decking by offering a block.
        List<Serializable> ufvKeyList = new ArrayList<Serializable>();
        // First search: ufv1 alone over the default window, no excluded stacks, CURRENT time
        // frame, the four boolean flags false, then 0, -1 and true. Most later calls pass the same
        // trailing arguments, so whatever differs from this call is what distinguishes each case.
        ufvKeyList.add(ufv1Gkey);

        Map<Serializable, ChosenSlot> cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);

        // The map is keyed by UFV primary key. A null map leaves chosenSlot null, and the
        // getSlotName call that follows then throws, so the test ends with an error instead of an
        // assertion message.
        ChosenSlot chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        String slotName = chosenSlot.getSlotName();
        // With default penalties ufv1 goes to 010393.2 with score 55. The code comments further
        // down pair 010393 with stack (20,3), and probing that stack alone later gives the same
        // 55.
        assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
        assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55L);

        // Now, include 3 containers, one of them requiring power.
        ufvKeyList.clear();
        // Batch of three from the same call: ufv1 keeps 010393.2 at 55, so adding the other two
        // does not move it, while the 40' ufv2 and the powered ufv3 each receive their own slot
        // and score.
        ufvKeyList.add(ufv1Gkey);
        ufvKeyList.add(ufv2Gkey);
        ufvKeyList.add(ufv3Gkey);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);

        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();
        assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
        assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55L);

        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv2Gkey) : null;
        slotName = chosenSlot.getSlotName();
        assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));
        assertTrue("Score for optimal slot should be 80, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 80L);

        // The powered ufv3 goes to 010398.1 with an asserted score of 140. The code comments pair
        // 010398 with stack (20,8), the stack that setStackStatusesForDeckingTest gives '5' at
        // status position 2.
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv3Gkey) : null;
        slotName = chosenSlot.getSlotName();
        assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));
        assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 140L);

        // ROWOCT is raised to 11 over the default penalties in this still-open session; the
        // endHibernate below commits it before the window narrows to the single stack (20,3).
        Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
        updatedPenaltiesMap.put("ROWOCT", "11");

        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);


        endHibernate();

        theFirstColumn = 3;
        theLastColumn = 3;
        theFirstRow = 20;
        theLastRow = 20;

        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;

        // The key list still holds all three containers, but only ufv1's result is checked. With
        // ROWOCT at 11, ufv1 scores 66 in (20,3), which is 11 above the 55 the same slot scored
        // under default penalties in the first search.
        assertTrue("Score for optimal slot should be 66, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 66L);

        // Second variation, applied over the ROWOCT change: ROWOCT back to 0, ROWFCT to 33 and
        // SLTTIR to 7. In addition, ufv1's section factor switches from SCTFCT0, the value it was
        // created with, to SCTFCT1. Penalties and the field write are committed together by the
        // endHibernate below.
        updatedPenaltiesMap = new HashMap<String, String>();
        // Turn off stacking penalty
        updatedPenaltiesMap.put("ROWOCT", "0");
        updatedPenaltiesMap.put("ROWFCT", "33");

        updatedPenaltiesMap.put("SLTTIR", "7");
        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);
        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Gkey);
        ufv1.setFieldValue(InventoryField.UFV_SECTION_FACTOR, "SCTFCT1");

        endHibernate();

        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;

        // Under this combination of penalties and section factor the score asserted for ufv1 in
        // (20,3) is 95.
        assertTrue("Score for optimal slot should be 88, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 95L);

        // Restore the default penalties and use a different section factor
        ControlTestUtils.setupDeckingPenalties();
        ufv1 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv1Gkey);
        ufv1.setFieldValue(InventoryField.UFV_SECTION_FACTOR, "SCTFCT0");

        endHibernate();

        startHibernateAtYard1111();

        // Probe of stack (19,6) alone, under default penalties. This stack holds stowed container
        // 13 at tier 1 and is the target of stowed container 20's planned move to tier 2.
        theFirstRow = 19;
        theLastRow = 19;
        theFirstColumn = 6;
        theLastColumn = 6;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;

        // Under defaults ufv1 scores 80 in (19,6); the ROWMIM change that follows is the only
        // penalty change left in force for the rest of this test.
        assertTrue("Score for the slot should be 80, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 80L);

        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;

        // ROWMIM set to 0 stays in force to the end of the method: setupDeckingPenalties is not
        // called again here, so every later score in this test is against defaults plus ROWMIM 0.
        updatedPenaltiesMap = new HashMap<String, String>();
        // Turn off min distance penalty.
        updatedPenaltiesMap.put("ROWMIM", "0");
        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

        endHibernate();

        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
        blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        // Compared with the first search, the only changed input is ROWMIM 0, and it moves ufv1
        // from 010393.2 at 55 to 010376.2 at 50.
        assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));

        assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 50L);


        ufvKeyList.clear();
        // ufv3 alone, powered, with all four flags false: it stays at 010398.1 with 140, as in the
        // three-container batch.
        ufvKeyList.add(ufv3Gkey);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv3Gkey) : null;
        slotName = chosenSlot.getSlotName();

        assertTrue("Optimal stack should be '010398.1' but was '" + slotName + "'", "010398.1".equals(slotName));

        assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 140L);


        // Only the first boolean flag differs from the call above. With it set to true, ufv3 is
        // placed at 010376.2 at 50, the same slot and score ufv1 gets with no flags set.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, true, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv3Gkey) : null;
        slotName = chosenSlot.getSlotName();

        assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));

        assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 50L);

        // Now offering ufv1 with stack 6 of row 19 excluded
        ArrayList<Serializable> excludedStacks  = new ArrayList<Serializable>();
        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 19);
        YardStack excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section,6);

        excludedStacks.add(excludedStack.getPrimaryKey());
        ufvKeyList.clear();
        ufvKeyList.add(ufv1Gkey);
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        // With (19,6) excluded, ufv1 falls back to 010393.2 at 55, the slot it had before ROWMIM
        // was turned off.
        assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));
        assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55L);

        // No exclusions, second and third flags true: ufv1 still goes to 010376.2, but the score
        // rises from 50 to 170.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, true, true, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        assertTrue("Optimal stack should be '010376.2' but was '" + slotName + "'", "010376.2".equals(slotName));
        assertTrue("Score for optimal slot should be 170, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 170L);

        // Now also exclude stacks 3 and 9 of row 20
        section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 20);
        excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section,3);
        excludedStacks.add(excludedStack.getPrimaryKey());
        excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section,9);
        excludedStacks.add(excludedStack.getPrimaryKey());

        // Same flags with three stacks excluded, (19,6), (20,3) and (20,9): the answer becomes
        // 010396.1 at 250.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, TimeFrame.CURRENT, false, true, true, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();
        assertTrue("Optimal stack should be '010396.1' but was '" + slotName + "'", "010396.1".equals(slotName));
        assertTrue("Score for optimal slot should be 250, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 250L);


        // From here each call offers one stack and reads ufv1's score there, all with defaults
        // plus ROWMIM 0, the CURRENT time frame and flags false. No container is placed in (18,2)
        // by this test's setup.
        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 2;
        theLastColumn = 2;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
          blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010352 should be 140", chosenSlot.getScore() == 140L);

        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 3;
        theLastColumn = 3;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010353 should be 130", chosenSlot.getScore() == 130L);

        // offering (18,6) slot should produce 950
        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 6;
        theLastColumn = 6;

        // (18,6) holds stowed container 16, whose next work instruction is a vessel load flagged
        // imminent and definite in addPlansAndSpecialFeaturesToContainersForDeckingTest.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010356 should be 950", chosenSlot.getScore() == 950L);

        // offering (18,7) slot should produce 650
        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 7;
        theLastColumn = 7;

        // (18,7) holds stowed container 17, whose vessel load has an estimated move time 23 hours
        // after setup and no imminent or definite flag.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010357 should be 650", chosenSlot.getScore() == 650L);

        // offering (19,7) slot should produce 250
        theFirstRow = 19;
        theLastRow = 19;
        theFirstColumn = 7;
        theLastColumn = 7;

        // (19,7) holds stowed container 14, of equipment type 2210 with stacking factor 20PF/DRY
        // and section factor SCTFCT2.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010377 should be 250", chosenSlot.getScore() == 250L);

        // offering (20,8) slot should produce 490
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 8;
        theLastColumn = 8;

        // This test's setup places no container in (20,8), but the stack carries '5' at status
        // position 2 from setStackStatusesForDeckingTest.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010398 should be 490", chosenSlot.getScore() == 490L);

        // offering (20,9) slot should produce 60
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 9;
        theLastColumn = 9;

        // (20,9) holds stowed container 15, the only stowed container whose outbound visit key is
        // GT instead of GV.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010399 should be 60", chosenSlot.getScore() == 60L);

        // offering (20,3) slot should produce 55
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 3;
        theLastColumn = 3;

        // (20,3) holds stowed container 18, whose weight is set to 200 kg.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010393 should be 55", chosenSlot.getScore() == 55L);

        // offering (20,4) slot should produce 140
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 4;
        theLastColumn = 4;

        // (20,4) holds stowed container 19, whose weight is set to 2000 kg.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010394 should be 140", chosenSlot.getScore() == 140L);

        // offering (21,4) slot should produce 106
        theFirstRow = 21;
        theLastRow = 21;
        theFirstColumn = 4;
        theLastColumn = 4;

        // Rows 21 and 22 are at or past END_TZ_ROWS_START_AT; column 4 there holds no container
        // from this setup and scores 106 in row 21 and 122 in row 22.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010394 should be 106", chosenSlot.getScore() == 106L);

        // offering (22,4) slot should produce 122
        theFirstRow = 22;
        theLastRow = 22;
        theFirstColumn = 4;
        theLastColumn = 4;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 010394 should be 122", chosenSlot.getScore() == 122L);

        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;

        // ufv2, the 40' test container, offered alone over the full window: it goes to 010371.6 at
        // 50.
        ufvKeyList.clear();
        ufvKeyList.add(ufv2Gkey);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
     blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv2Gkey) : null;
        slotName = chosenSlot.getSlotName();
        assertTrue("Optimal stack should be '010371.6' but was '" + slotName + "'", "010371.6".equals(slotName));

        assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 50L);


        // offering (20,8) slot should produce 560
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 8;
        theLastColumn = 8;

        // For ufv2, (20,8) scores 560, compared with 490 for ufv1 in the same stack under the same
        // penalties.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv2Gkey) : null;
        assertTrue("Score for 010398 should be 560", chosenSlot.getScore() == 560L);

        // Now offering for ufv1 whether we would venture into mixed stack because of longer time frame
        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;

        ufvKeyList.clear();
        ufvKeyList.add(ufv1Gkey);
        // Under COMPOSITE over the full window, ufv1 is placed at 010393.2 at 55, where CURRENT
        // gave 010376.2 at 50; the next probe shows (19,6) costing 250 under COMPOSITE.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.COMPOSITE, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();
        // Should still park at 010393.2
        assertTrue("Optimal stack should be '010393.2' but was '" + slotName + "'", "010393.2".equals(slotName));

        assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55L);

        theFirstRow = 19;
        theLastRow = 19;
        theFirstColumn = 6;
        theLastColumn = 6;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.COMPOSITE, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("In COMPOSITE time frame score is 250 STKMIX, TIMDBE", chosenSlot.getScore() == 250L);

        // Same stack under IMMINENT scores 50, before stowed container 20's planned move into
        // (19,6) has been flagged imminent and definite.
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.IMMINENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("In IMMINENT time frame score is 50", chosenSlot.getScore() == 50L);

        // Now change UFV20's move to imminent definite, so that ufv1 scores 250 in the IMMINENT time frame too.
        UnitFacilityVisit ufv20 = ufvList.get(3);

        WorkInstruction wi = ufv20.getUyvForYard(ContextHelper.getThreadYard()).getNextWorkInstruction();
        wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

        endHibernate();

        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
      blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.IMMINENT, false, false, false, false, 0, -1, true);

        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("In IMMINENT time frame score is 250", chosenSlot.getScore() == 250L);

        endHibernate();
    }

    /**
     * Test intra-block annealing decking single container into stackblock with alpha tier names.
     *
     * @throws Exception
     */
    public void testDeckIntoStackBlockAlphaTierNames() throws Exception {
        // Same setup as testDeckIntoStackBlock on block 0BCMP, except that the block's tier naming
        // is switched to the alpha bin-name table; penalties, stack statuses, section lengths and
        // containers are built the same way.
        startHibernateAtYard1111();
        // Create test block
        DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIXB + "CMP", TZ_WS_NAMEB,41,9, 1, 5, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.ROWHIGH, false);
        blTzPair._ascBlock.setFieldValue(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable());
        // Create test Containers
        List<UnitFacilityVisit> ufvList = createContainersForIntraBlockDecking(blTzPair._ascBlock);

        // Initialize deck penalties
        ControlTestUtils.setupDeckingPenalties();

        endHibernate();

        startHibernateAtYard1111();
        setStackStatusesForDeckingTest(blTzPair._ascBlock);

        int theFirstRow = 18;
        int theLastRow = 20;
        int theFirstColumn = 1;
        int theLastColumn = 9;

        // Set the slot lengths realistically on 20'
        setSectionLengthRealisticValues(blTzPair._ascBlock, theFirstRow - 2, theLastRow + 2, 610.0);
        populateMoveKindsAllowedForAllTZs(blTzPair._ascBlock);

        // ufv2 is fetched only for the non-null check; only ufv1 is offered in this test.
        UnitFacilityVisit ufv1 = ufvList.get(0);
        UnitFacilityVisit ufv2 = ufvList.get(1);
        assertNotNull(ufv1);
        assertNotNull(ufv2);
        Serializable ufv1Gkey = ufv1.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        // Invoking the annealing decking by offering a block.
        List<Serializable> ufvKeyList = new ArrayList<Serializable>();
        ufvKeyList.add(ufv1Gkey);

        Map<Serializable, ChosenSlot> cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);

        ChosenSlot chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        String slotName = chosenSlot.getSlotName();
        // Same score, 55, and the same slot as 010393.2 in the numeric-tier block; only the block
        // prefix and the tier label after the dot differ.
        assertEquals("0B0393.B", slotName);
        assertTrue("Score for optimal slot should be 55, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 55L);

        // ROWMIM set to 0 again moves ufv1, here to 0B0376.B at 50, matching 010376.2 at 50 in the
        // numeric-tier test.
        Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
        // Turn off min distance penalty.
        updatedPenaltiesMap.put("ROWMIM", "0");
        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

        endHibernate();

        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        assertEquals("0B0376.B", slotName);

        assertTrue("Score for optimal slot should be 50, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 50L);

        endHibernate();
    }

    /**
     * Test decking of rehandles.
     *
     * @throws Exception
     */
    public void testRehandleDecking() throws Exception {
        // Fixed IDs: four 20' containers to be stacked in (19,6) and one 40' container for (1,6).
        String ctrId20 = "KRKW3934724";
        String ctrId20_1 = "KRKW3934725";
        String ctrId20_2 = "KRKW3934726";
        String ctrId20_3 = "KRKW3934727";
        String ctrId40 = "KRKW3934734";

        // No stowed fixture here; this block is populated only with the five rehandle containers
        // and the two intruders created below.
        startHibernateAtYard1111();
        // Create test block
        DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIX4 + "CMP", TZ_WS_NAME4,41,9, 1, 5, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.ROWHIGH, false);
        // Initialize deck penalties
        ControlTestUtils.setupDeckingPenalties();

        endHibernate();

        startHibernateAtYard1111();
        setStackStatusesForDeckingTest(blTzPair._ascBlock);

        int theFirstRow = 18;
        int theLastRow = 20;
        int theFirstColumn = 1;
        int theLastColumn = 9;

        // Set the slot lengths realistically on 20'
        setSectionLengthRealisticValues(blTzPair._ascBlock, theFirstRow - 2, theLastRow + 2, 610.0);
        populateMoveKindsAllowedForAllTZs(blTzPair._ascBlock);

        // excludedStacks stays empty until the loop that excludes rows 18 to 20. The section and
        // stack looked up here locate (19,6) for the containers created next.
        ArrayList<Serializable> excludedStacks = new ArrayList<Serializable>();
        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 19);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);

        // Create a stack with several containers to cause rehandles
        UnitFacilityVisit rehandleUfv20 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20,
                 stack.getAbnName()+"."+stack.getTierName(1L), "2200", "20ST/DRY", "SCTFCT1", DeckingTestUtils.getVesselVisitForDeckingTest(), true, false);
        // Tiers 1 to 4 of (19,6) are filled in order with 20' 2200 containers of stacking factor
        // 20ST/DRY and section factor SCTFCT1, so rehandleUfv20 is at the bottom, under the other
        // three.
        UnitFacilityVisit rehandleUfv20_1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20_1,
                 stack.getAbnName()+"."+stack.getTierName(2L), "2200", "20ST/DRY", "SCTFCT1", DeckingTestUtils.getVesselVisitForDeckingTest(), true, false);
        UnitFacilityVisit rehandleUfv20_2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20_2,
                 stack.getAbnName()+"."+stack.getTierName(3L), "2200", "20ST/DRY", "SCTFCT1", DeckingTestUtils.getVesselVisitForDeckingTest(), true, false);
        UnitFacilityVisit rehandleUfv20_3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId20_3,
                 stack.getAbnName()+"."+stack.getTierName(4L), "2200", "20ST/DRY", "SCTFCT1", DeckingTestUtils.getVesselVisitForDeckingTest(), true, false);
        // Create one more stack with a 40' container
        section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 1);
        // (1,6) gets one 40' 4200 container with SCTFCT2. Row 1 lies outside every window offered
        // below, while (19,6) is inside the row 18 to 20 window.
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);

        UnitFacilityVisit rehandleUfv40 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrId40,
                 stack.getAbnName()+"."+stack.getTierName(1L), "4200", "40ST/DRY", "SCTFCT2", DeckingTestUtils.getVesselVisitForDeckingTest(), true, false);

        // Keys are taken now so that the searches in later sessions can refer to these containers.
        Serializable rehandleUfv20Gkey = rehandleUfv20.getUfvGkey();
        Serializable rehandleUfv20_1Gkey = rehandleUfv20_1.getUfvGkey();
        Serializable rehandleUfv20_2Gkey = rehandleUfv20_2.getUfvGkey();
        Serializable rehandleUfv20_3Gkey = rehandleUfv20_3.getUfvGkey();
        Serializable rehandleUfv40Gkey = rehandleUfv40.getUfvGkey();

        // Temporarily block stacks 4 to 9 of row 19.
        YardTestUtils.findOrCreateStackStatusForRange(blTzPair._ascBlock, 19, 19, 4, 9, StackStatusUtils.STACK_STATUS_TEMP_BLOCKED);

        // Commits the containers and the temp-blocked status on (19,4) to (19,9), a range that
        // includes the stack holding the rehandle containers.
        endHibernate();

        startHibernateAtYard1111();
        // Create work instructions moving the intruding containers from 041511.1 and 041512.1 into the block.
        // Only the former one is the definite plan.
        WorkInstruction wi = createDefinitePlanIntruder("TESTINTRD001", "041511.1", "040371.1");
        Serializable wiKey = wi.getPrimaryKey();

        wi = createDefinitePlanIntruder("TESTINTRD002", "041512.1", "040373.1");

        // Intruder 2 goes from 041512.1 to 040373.1; clearing the definite flag leaves it imminent
        // but not definite.
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);

        endHibernate();

        startHibernateAtYard1111();

        // Invoking the annealing rehandle decking by offering containers in same stack.
        List<Serializable> ufvKeyList = new ArrayList<Serializable>();
        // First rehandle search: rehandleUfv20 alone, default window, no exclusions, no avoid
        // list, IMMINENT time frame, then -1 and true.
        ufvKeyList.add(rehandleUfv20Gkey);

        Map<Serializable, ChosenSlot> chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.IMMINENT, -1, true);

        // Lands on 040373.2, tier 2 over intruder 2's non-definite target 040373.1, with score
        // 250; 040371, the target of the definite plan, is not chosen.
        ChosenSlot chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        String slotName = chosenSlot.getSlotName();
        // Should go to second tier
        assertEquals("040373.2", slotName);
        assertEquals(250L, chosenSlot.getScore());

        // Done that, now free up the Work Instruction previously set as definite
        wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiKey);

        // Intruder 1's instruction, reloaded by its saved key, has its definite flag cleared, so
        // neither intruder plan is definite in the next search.
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, false);

        endHibernate();

        startHibernateAtYard1111();

        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv20Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.IMMINENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        slotName = chosenSlot.getSlotName();
        // With both plans non-definite the container goes to 040371.2 instead of 040373.2; no
        // score is asserted here.
        assertEquals("040371.2", slotName);

        // ROWSCT is set to 22, and the temp-blocked status on (19,4) to (19,9) is removed; both
        // are committed before the next search, which also switches to CURRENT.
        Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
        updatedPenaltiesMap.put("ROWSCT", "22");
        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

        // Free up the temp blocked stacks of row 19 again
        YardTestUtils.purgeStackStatusForRange(blTzPair._ascBlock, 19, 19, 4, 9);

        endHibernate();

        startHibernateAtYard1111();

        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv20Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        slotName = chosenSlot.getSlotName();
        // Under CURRENT the container lands on tier 1 of 040371 with 162. Once default penalties
        // are restored it is later given 040371.1 at 140, 22 less, although that later call decks
        // it together with other containers.
        assertEquals("040371.1", slotName);
        assertEquals(162L, chosenSlot.getScore());

        // Restore the default decking penalties
        ControlTestUtils.setupDeckingPenalties();

        excludedStacks.clear();

        endHibernate();

        startHibernateAtYard1111();

        // Defaults are back for the rest of the test; offered (18,6) alone, the 20' container goes
        // to 040356.1 at 156.
        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 6;
        theLastColumn = 6;

        excludedStacks.clear();

        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv20Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040356.1", slotName);
        assertEquals(156L, chosenSlot.getScore());

        // Row 20, columns 4 to 9: 040396.1, also at 156.
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 4;
        theLastColumn = 9;
        excludedStacks.clear();

        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv20Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040396.1", slotName);
        assertEquals(156L, chosenSlot.getScore());

        // Offer row 19 to the 40' container.
        theFirstRow = 19;
        // Offered row 19 alone, the 40' container goes to 040371.1 at 210.
        theLastRow = 19;
        theFirstColumn = 1;
        theLastColumn = 9;
        excludedStacks.clear();
        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv40Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv40Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(210L, chosenSlot.getScore());

        // Over the full window the 40' container is assigned 040351.1 with a score of 230.
        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;
        excludedStacks.clear();
        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv40Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv40Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040351.1", slotName);
        assertEquals(230L, chosenSlot.getScore());
        // Row 19, columns 7 to 9: 040377.1 at 210.
        theFirstRow = 19;
        theLastRow = 19;
        theFirstColumn = 7;
        theLastColumn = 9;
        excludedStacks.clear();
        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv40Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv40Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040377.1", slotName);
        assertEquals(210L, chosenSlot.getScore());

        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;

        // The avoid list holds all nine stacks of row 18 and is passed separately from
        // excludedStacks. With it, the 40' container gets 040371.1 at 210 rather than the 040351.1
        // it got over the same window without the list.
        ArrayList<Serializable> avoidStacks = new ArrayList<Serializable>();
        // Avoid all stacks of row 18.
        YardSection yardSection = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 18);

        for (int i = 1; i <= 9; i++) {
            YardStack yardStack = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, i);
            avoidStacks.add(yardStack.getPrimaryKey());
        }

        excludedStacks.clear();
        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv40Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, avoidStacks, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv40Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(210L, chosenSlot.getScore());

        avoidStacks.clear();
        excludedStacks.clear();

        // Exclude all stacks of rows 18, 19 and 20.
        for (long row = 18L; row <= 20L; row++) {
            // The nested loops exclude all 27 stacks of rows 18 to 20 and columns 1 to 9, the
            // whole window; avoidStacks was cleared just above, so only exclusions apply.
            yardSection = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, row);
            for (int i = 1; i <= 9; i++) {
                YardStack yardStack = YardStack.findYardStackFromSectionAndColumnIndex(yardSection, i);
                excludedStacks.add(yardStack.getPrimaryKey());
            }
        }

        // Now offering this single 40 with all stacks excluded
        ufvKeyList.clear();
        ufvKeyList.add(rehandleUfv40Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, avoidStacks, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv40Gkey);
        // With no stack left to offer, the map still holds an entry for the container, flagged as
        // fail-to-deck; no slot name is read.
        assertTrue(chosenSlot.isFailToDeck());

        excludedStacks.clear();

        // Now decking one 20' and one 40' into 2 separate stacks. One should go to 040371 and one to 040351
        ufvKeyList.clear();
        // A 20' and a 40' container in one call with nothing excluded: 040371.1 at 140 and
        // 040351.1 at 230.
        ufvKeyList.add(rehandleUfv20Gkey);
        ufvKeyList.add(rehandleUfv40Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(140L, chosenSlot.getScore());

        chosenSlot = chosenSlotMap.get(rehandleUfv40Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040351.1", slotName);
        assertEquals(230L, chosenSlot.getScore());

        // Now decking four 20's in one batch.
        ufvKeyList.clear();
        // All four containers from (19,6) in one batch: each one is assigned 040371.1 at 140.
        ufvKeyList.add(rehandleUfv20Gkey);
        ufvKeyList.add(rehandleUfv20_1Gkey);
        ufvKeyList.add(rehandleUfv20_2Gkey);
        ufvKeyList.add(rehandleUfv20_3Gkey);

        chosenSlotMap = _controlManager.findRehandleDeckingSolution(ufvKeyList,
            theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, null, TimeFrame.CURRENT, -1, true);

        chosenSlot = chosenSlotMap.get(rehandleUfv20Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(140L, chosenSlot.getScore());
        chosenSlot = chosenSlotMap.get(rehandleUfv20_1Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(140L, chosenSlot.getScore());
        chosenSlot = chosenSlotMap.get(rehandleUfv20_2Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(140L, chosenSlot.getScore());
        chosenSlot = chosenSlotMap.get(rehandleUfv20_3Gkey);
        slotName = chosenSlot.getSlotName();
        assertEquals("040371.1", slotName);
        assertEquals(140L, chosenSlot.getScore());

        endHibernate();

    }

    /**
     * Reads the stack-validation settings file from testdata; tearDown writes its content into the
     * yard's settings field after every test.
     */
    private String getSparcsSettingsFile(){
        return new String(ArgoUtils.loadBinaryFileFromDisk("testdata/sparcs_settings_for_stack_validation.txt"));
    }

    /**
     * Reads the settings file loaded by testPreferredFortyFiveDeckingPenalty, which replaces the
     * yard's settings for that test only.
     */
    private String getSparcsSettingsFileFortyFivePreferredON() {
        return new String(ArgoUtils.loadBinaryFileFromDisk("testdata/sparcs_settings_45alwd_on.txt"));
    }

    // Tests the decking scores with preferred 45' slots turned on.
    public void testPreferredFortyFiveDeckingPenalty() throws BizViolation {

        // Follows testDeckIntoStackBlock's sequence on block 05CMP under the 45' settings file,
        // with both 45' config settings switched on. It leaves out the three-container batch, the
        // ROWOCT, ROWFCT and SLTTIR variations, the first (19,6) probe and the probes of rows 21
        // and 22. Each score asserted here is exactly 999 above its counterpart there: 1054
        // against 55 at 050393.2, 1949 against 950 for (18,6), 1559 against 560 for ufv2 in
        // (20,8).
        startHibernateAtYard1111();
        // Create test block
        DeckingTestUtils.BlockTZPair blTzPair = DeckingTestUtils.findOrCreateAscBlocks(BLOCK_PREFIX5 + "CMP", TZ_WS_NAME5,41,9, 1, 5, END_TZ_ROWS_START_AT, true, TZBlockAssociationEnum.ROWHIGH, false);
        // Create test Containers
        List<UnitFacilityVisit> ufvList = createContainersForIntraBlockDecking(blTzPair._ascBlock);

        // Initialize deck penalties
        ControlTestUtils.setupDeckingPenalties();
        // The 45' settings file replaces the yard's settings in this session; tearDown puts the
        // stack-validation file back afterwards.
        Yard yard = ContextHelper.getThreadYard();
        String sparcsSettings = getSparcsSettingsFileFortyFivePreferredON();
        yard.setFieldValue(ArgoField.YRD_SPARCS_SETTINGS, sparcsSettings);
        // persistConfigSetting opens and ends its own system-user session, so the yard session is
        // closed first and a new one is opened only after both settings are stored.
        endHibernate();
        persistConfigSetting(YardConfig.DESIGNATE_PREFERRED_SLOTS_45, Boolean.TRUE);
        persistConfigSetting(YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE);
        startHibernateAtYard1111();

        // The 45' helper gives every stack of the block '6' at status position 0 and does not
        // temp-block (19,2), unlike the helper used by the other tests.
        setStackStatusesForFortyFiveDeckingTest(blTzPair._ascBlock);

        int theFirstRow = 18;
        int theLastRow = 20;
        int theFirstColumn = 1;
        int theLastColumn = 9;

        // Set the slot lengths realistically on 20'
        setSectionLengthRealisticValues(blTzPair._ascBlock, theFirstRow - 2, theLastRow + 2, 610.0);
        populateMoveKindsAllowedForAllTZs(blTzPair._ascBlock);

        UnitFacilityVisit ufv1 = ufvList.get(0);
        UnitFacilityVisit ufv2 = ufvList.get(1);
        UnitFacilityVisit ufv3 = ufvList.get(2); // powered
        assertNotNull(ufv1);
        assertNotNull(ufv2);
        Serializable ufv1Gkey = ufv1.getPrimaryKey();
        Serializable ufv2Gkey = ufv2.getPrimaryKey();
        Serializable ufv3Gkey = ufv3.getPrimaryKey();

        endHibernate();
        startHibernateAtYard1111();

        // ufv3 is marked as requiring power in its own committed session, as in
        // testDeckIntoStackBlock.
        ufv3 = (UnitFacilityVisit) _hibernateApi.get(UnitFacilityVisit.class, ufv3Gkey);
        ufv3.getUfvUnit().updateRequiresPower(true);

        endHibernate();
        startHibernateAtYard1111();

        // Invoking the annealing decking by offering a block.
        List<Serializable> ufvKeyList = new ArrayList<Serializable>();
        ufvKeyList.add(ufv1Gkey);

        Map<Serializable, ChosenSlot> cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);

        ChosenSlot chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        String slotName = chosenSlot.getSlotName();
        // Default penalties: 050393.2 at 1054, the 45' counterpart of 010393.2 at 55.
        assertTrue("Optimal stack should be '050393.2' but was '" + slotName + "'", "050393.2".equals(slotName));
        assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

        Map<String, String> updatedPenaltiesMap = new HashMap<String, String>();
        // Turn off min distance penalty.
        updatedPenaltiesMap.put("ROWMIM", "0");
        ControlTestUtils.updateDeckingPenalties(updatedPenaltiesMap);

        endHibernate();

        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        // ROWMIM 0 moves ufv1 to 050376.2 at 1049, matching the move from 010393.2 to 010376.2 in
        // the first test.
        assertTrue("Optimal stack should be '050376.2' but was '" + slotName + "'", "050376.2".equals(slotName));
        assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

        ufvKeyList.clear();
        ufvKeyList.add(ufv3Gkey);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv3Gkey) : null;
        slotName = chosenSlot.getSlotName();

        // The powered ufv3 goes to 050398.1 at 1139 with flags false, then to 050376.2 at 1049
        // with the first flag set.
        assertTrue("Optimal stack should be '050398.1' but was '" + slotName + "'", "050398.1".equals(slotName));
        assertTrue("Score for optimal slot should be 1139, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1139L);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, true, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv3Gkey) : null;
        slotName = chosenSlot.getSlotName();

        assertTrue("Optimal stack should be '050376.2' but was '" + slotName + "'", "050376.2".equals(slotName));
        assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

        ArrayList<Serializable> excludedStacks = new ArrayList<Serializable>();
        YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 19);
        YardStack excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 6);

        // (19,6) excluded: ufv1 returns to 050393.2 at 1054. This list is not cleared, so the
        // exclusions added below are on top of it.
        excludedStacks.add(excludedStack.getPrimaryKey());
        ufvKeyList.clear();
        ufvKeyList.add(ufv1Gkey);
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        assertTrue("Optimal stack should be '050393.2' but was '" + slotName + "'", "050393.2".equals(slotName));
        assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, true, true, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();

        // Second and third flags set, nothing excluded: 050376.2 with the score rising from 1049
        // to 1169.
        assertTrue("Optimal stack should be '050376.2' but was '" + slotName + "'", "050376.2".equals(slotName));
        assertTrue("Score for optimal slot should be 1169, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1169L);

        // Now also exclude stacks 3 and 9 of row 20
        section = YardSection.findYardSectionFromBlockAndRowIndex(blTzPair._ascBlock, 20);
        excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 3);
        excludedStacks.add(excludedStack.getPrimaryKey());
        excludedStack = YardStack.findYardStackFromSectionAndColumnIndex(section, 9);
        excludedStacks.add(excludedStack.getPrimaryKey());

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList, blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, excludedStacks, TimeFrame.CURRENT, false, true, true, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();
        assertTrue("Optimal stack should be '050396.1' but was '" + slotName + "'", "050396.1".equals(slotName));
        // With (19,6), (20,3) and (20,9) excluded and the same flags, the answer is 050396.1 at
        // 1249.
        assertTrue("Score for optimal slot should be 1249, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1249L);

        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 2;
        theLastColumn = 2;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        // Single-stack probes as in the first test, each 999 above it: (18,2) 1139, (18,3) 1129,
        // (18,6) 1949, (18,7) 1649, (19,7) 1249, (20,8) 1489, (20,9) 1059, (20,3) 1054, (20,4)
        // 1139.
        assertTrue("Score for 050352 should be 1139", chosenSlot.getScore() == 1139L);

        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 3;
        theLastColumn = 3;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050353 should be 1129", chosenSlot.getScore() == 1129L);

        // offering (18,6) slot should produce 1949
        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 6;
        theLastColumn = 6;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050356 should be 1949", chosenSlot.getScore() == 1949L);

        // offering (18,7) slot should produce 1649
        theFirstRow = 18;
        theLastRow = 18;
        theFirstColumn = 7;
        theLastColumn = 7;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050357 should be 1649", chosenSlot.getScore() == 1649L);

        // offering (19,7) slot should produce 1249
        theFirstRow = 19;
        theLastRow = 19;
        theFirstColumn = 7;
        theLastColumn = 7;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050377 should be 1249", chosenSlot.getScore() == 1249L);

        // offering (20,8) slot should produce 1489
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 8;
        theLastColumn = 8;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050398 should be 1489", chosenSlot.getScore() == 1489L);

        // offering (20,9) slot should produce 1059
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 9;
        theLastColumn = 9;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050399 should be 1059", chosenSlot.getScore() == 1059L);

        // offering (20,3) slot should produce 1054
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 3;
        theLastColumn = 3;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050393 should be 1054", chosenSlot.getScore() == 1054L);

        // offering (20,4) slot should produce 1139
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 4;
        theLastColumn = 4;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("Score for 050394 should be 1139", chosenSlot.getScore() == 1139L);

        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;

        ufvKeyList.clear();
        ufvKeyList.add(ufv2Gkey);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv2Gkey) : null;
        slotName = chosenSlot.getSlotName();
        // ufv2 alone over the full window: 050371.6 at 1049, then 1559 when only (20,8) is
        // offered.
        assertTrue("Optimal stack should be '050371.6' but was '" + slotName + "'", "050371.6".equals(slotName));

        assertTrue("Score for optimal slot should be 1049, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1049L);

        // offering (20,8) slot should produce 1559
        theFirstRow = 20;
        theLastRow = 20;
        theFirstColumn = 8;
        theLastColumn = 8;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.CURRENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv2Gkey) : null;
        assertTrue("Score for 050398 should be 1559", chosenSlot.getScore() == 1559L);

        // Now offering for ufv1 whether we would venture into mixed stack because of longer time frame
        theFirstRow = 18;
        theLastRow = 20;
        theFirstColumn = 1;
        theLastColumn = 9;

        ufvKeyList.clear();
        ufvKeyList.add(ufv1Gkey);
        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.COMPOSITE, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        slotName = chosenSlot.getSlotName();
        // Should still park at 050393.2
        assertTrue("Optimal stack should be '050393.2' but was '" + slotName + "'", "050393.2".equals(slotName));

        // Under COMPOSITE, ufv1 stays at 050393.2 at 1054, while (19,6) alone costs 1249 in
        // COMPOSITE and 1049 in IMMINENT.
        assertTrue("Score for optimal slot should be 1054, but was " + chosenSlot.getScore(), chosenSlot.getScore() == 1054L);

        theFirstRow = 19;
        theLastRow = 19;
        theFirstColumn = 6;
        theLastColumn = 6;

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.COMPOSITE, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("In COMPOSITE time frame score is 1249 STKMIX, TIMDBE", chosenSlot.getScore() == 1249L);

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.IMMINENT, false, false, false, false, 0, -1, true);
        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("In IMMINENT time frame score is 1049", chosenSlot.getScore() == 1049L);

        // Now change UFV20's move to imminent definite, so that ufv1 scores 1249 in the IMMINENT time frame too.
        UnitFacilityVisit ufv20 = ufvList.get(3);

        // As in the first test: setting the flags on stowed container 20's planned move and
        // committing raises the IMMINENT probe of (19,6) from 1049 to 1249.
        WorkInstruction wi = ufv20.getUyvForYard(ContextHelper.getThreadYard()).getNextWorkInstruction();
        wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);

        endHibernate();
        startHibernateAtYard1111();

        cSlotMap = _controlManager.findIntraBlockDeckingSolution(ufvKeyList,
            blTzPair._ascBlock.getPrimaryKey(), theFirstRow, theLastRow, theFirstColumn, theLastColumn, null, TimeFrame.IMMINENT, false, false, false, false, 0, -1, true);

        chosenSlot = cSlotMap != null ? cSlotMap.get(ufv1Gkey) : null;
        assertTrue("In IMMINENT time frame score is 1249", chosenSlot.getScore() == 1249L);

        endHibernate();
        // Both 45' settings are reset to null, each in its own system-user session, after the yard
        // session has been ended.
        persistConfigSetting(YardConfig.DESIGNATE_PREFERRED_SLOTS_45, null);
        persistConfigSetting(YardConfig.ALLOW_PARTIAL_OVERHANG_45, null);
    }

    /**
     * Builds the fixture for the intra-block tests: 21 stowed containers placed by the populate
     * helpers, three test containers at tier 1 of row 1 columns 1, 3 and 5, work instructions and
     * weights. Returns the three test containers followed by stowed container 20; callers read
     * them by those four positions. Callers run it inside an open yard session and commit
     * afterwards.
     */
    private List<UnitFacilityVisit> createContainersForIntraBlockDecking(StackBlock inBlock) throws BizViolation {
        int numStowedContainers = 21;
        int numPlannedIntoBlock = 1;
        String[] cntrIds = new String[numStowedContainers];
        String ctrIdTEST1 = "TEST0000100";
        String ctrIdTEST2 = "TEST0000101";
        String ctrIdTEST3 = "TEST0000102";
        String[] posSlots = new String[numStowedContainers];
        String[] eqiupTypes = new String[numStowedContainers];
        String[] stkFactors = new String[numStowedContainers];
        String[] sctFactors = new String[numStowedContainers];
        String[] obVisits = new String[numStowedContainers];
        String[] plannedSlots = new String[numPlannedIntoBlock];

        // The populate helpers fill parallel arrays by index, so entry i of every array describes
        // stowed container i; the placement, equipment, factor and visit tables must stay aligned
        // when any one is changed.
        populateContainerIDsForDecking(cntrIds);
        populatePosSlotsForDecking(numStowedContainers, inBlock, posSlots);
        populateEquipTypesForDecking(numStowedContainers, eqiupTypes);
        populateStackingAndSectionFactorsForDecking(numStowedContainers, stkFactors, sctFactors);
        populateOutboundVisitKeysForDecking(numStowedContainers, obVisits);
        populatePlannedSlots(inBlock, plannedSlots);

        CarrierVisit vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();
        // Stowed containers are created from the parallel arrays against the decking test vessel
        // visit.
        UnitFacilityVisit[] ufvs = DeckingTestUtils.createStowContainersForDeckingTest(numStowedContainers, cntrIds,
                posSlots, eqiupTypes, stkFactors, sctFactors, obVisits, vesselVisit);

        // Create three test containers in row 1 of the block for intra-block decking testing
        YardSection yardSection1 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 1);
        // Get stack 1,1
        YardStack yardStack1 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 1);
        // Get stack 1,3
        YardStack yardStack2 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 3);
        // Get stack 1,5
        YardStack yardStack3 = YardStack.findYardStackFromSectionAndColumnIndex(yardSection1, 5);

        // TEST0000100 is a 20' with SCTFCT0, TEST0000101 a 40' with SCTFCT3, TEST0000102 of type
        // 21R0 with SCTFCT1; the decking tests mark the third as requiring power in a later
        // session.
        UnitFacilityVisit ufvInYardTEST1 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST1, yardStack1.getAbnName()+"."+yardStack1.getTierName(1L), "2200", "20ST/DRY", "SCTFCT0", vesselVisit, true, false);
        UnitFacilityVisit ufvInYardTEST2 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST2, yardStack2.getAbnName()+"."+yardStack2.getTierName(1L), "4200", "40ST/DRY", "SCTFCT3", vesselVisit, true, false);
        UnitFacilityVisit ufvInYardTEST3 = DeckingTestUtils.createDeckingContainerForDeckingTest(ctrIdTEST3, yardStack3.getAbnName()+"."+yardStack3.getTierName(1L), "21R0", "20ST/DRY", "SCTFCT1",vesselVisit, true, false);

        // Add plans and weights to the stowed containers.
        addPlansAndSpecialFeaturesToContainersForDeckingTest(ufvs, plannedSlots);

        // Each test container weighs 1000 kg, between the 200 kg and 2000 kg given to stowed
        // containers 18 and 19.
        ufvInYardTEST1.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("1000.0"));
        ufvInYardTEST2.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("1000.0"));
        ufvInYardTEST3.getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("1000.0"));

        // Position 3 is stowed container 20, the one with the planned yard move into (19,6) tier 2
        // whose flags the tests change later.
        List<UnitFacilityVisit> testUfvs = new ArrayList<UnitFacilityVisit>(3);
        testUfvs.add(ufvInYardTEST1);
        testUfvs.add(ufvInYardTEST2);
        testUfvs.add(ufvInYardTEST3);
        testUfvs.add(ufvs[20]);
        return testUfvs;
    }

    /**
     * Creates one stowed 20' container at inCurSlotName and gives it a planned yard move into
     * inPlanSlotName on the load work queue TestWQ, whose position is set to the decking vessel
     * visit. The instruction is flagged definite and imminent before it is returned, so a caller
     * that wants a tentative plan clears the definite flag itself, as testRehandleDecking does for
     * its second intruder. Runs inside the caller's open yard session.
     */
    private WorkInstruction createDefinitePlanIntruder(String inCntrID, String inCurSlotName, String inPlanSlotName) throws BizViolation
    {
        String[] cntrIds = {inCntrID};
        String[] posSlots = {inCurSlotName};
        String[] equipTypes = {"2200"};
        String[] stkFactors = {"STK_FCT"};
        String[] sctFactors = {"SCT_FCT"};
        String[] obVisits = {"GV"};

        CarrierVisit vesselVisit = DeckingTestUtils.getVesselVisitForDeckingTest();
        UnitFacilityVisit[] ufvs = DeckingTestUtils.createStowContainersForDeckingTest(1, cntrIds, posSlots, equipTypes, stkFactors,
            sctFactors, obVisits, vesselVisit);

        Yard yard = ContextHelper.getThreadYard();

        // The queue position is set to this vessel visit's ID on every call, right after the queue
        // is found or created.
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
        wq.setFieldValue(MovesField.WQ_POS_LOC_ID, vesselVisit.getCvId());
        wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

        UnitYardVisit uyv = ufvs[0].getUyvForYard(yard);

        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq,
                WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
        // The yard position is built from the plan slot name and the container's basic length.
        wi.setFieldValue(MovesField.WI_POSITION,
        LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPlanSlotName, null, wi.getWiUfv().getBasicLength(), true));

        // The update and the check that this instruction is the yard visit's next one confirm the
        // plan is attached before its flags are set.
        _hibernateApi.update(wi);
        assertNotNull("Work Instruction is not created", wi);
        assertEquals(wi, uyv.getNextWorkInstruction());

        wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
        wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
        assertTrue(wi.getWiIsDefiniteMove().booleanValue());

        return wi;
    }

    /**
     * Helper method to set up temp blocked/2 high status stack and so on.
     */
    void setStackStatusesForDeckingTest(StackBlock inBlock) {

        // Three stacks are selected: (19,2) for the temp block, (19,3) for the height limit and
        // (20,8) for the status named after reefers.
        YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19);
        YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 2);
        YardStack stackNameTempBlock = stack;
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3);
        YardStack stackName2High = stack;
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 8);
        YardStack stackNameReefer5high = stack;

        // Find or create stack status records for stack referenced by the stackNameTempBlock.
        // First make sure no status record exists.
        YardTestUtils.purgeStackStatusForBlock(inBlock);

        // Each status string is handled the same way: take its existing characters or, when there
        // are none, ten NUL characters, overwrite one position and write the string back. A stored
        // string shorter than the written position would throw ArrayIndexOutOfBoundsException.
        StackStatus stackStatusTempBlock = YardTestUtils.findOrCreateStackStatus(stackNameTempBlock);
        String tempBlockStatus = stackStatusTempBlock.getStackstatusStatusChars();
        char[] tempBlockChars = (tempBlockStatus != null) ? tempBlockStatus.toCharArray() : new char[10];
        tempBlockChars[0] = 'X';
        stackStatusTempBlock.setStackstatusStatusChars(new String(tempBlockChars));
        assertNotNull("Test data setup - cannot set TempBlock status for a stack.",stackStatusTempBlock);

        // Position 1 of (19,3) gets '2'; this is the stack that populatePosSlotsForDecking fills
        // with two containers.
        StackStatus stackStatus2High = YardTestUtils.findOrCreateStackStatus(stackName2High);
        String twoHighStatus = stackStatus2High.getStackstatusStatusChars();
        char[] heightLimitChars = (twoHighStatus != null) ? twoHighStatus.toCharArray() : new char[10];
        heightLimitChars[1] = '2';
        stackStatus2High.setStackstatusStatusChars(new String(heightLimitChars));
        assertNotNull("Test data setup - cannot set TempBlock status for a stack.",stackStatus2High);

        // Position 2 of (20,8) gets '5'; this stack receives no container in the setup.
        StackStatus stackStatusReefer = YardTestUtils.findOrCreateStackStatus(stackNameReefer5high);
        String reeferStatus = stackStatusReefer.getStackstatusStatusChars();
        char[] reeferStatusChars = (reeferStatus != null) ? reeferStatus.toCharArray() : new char[10];
        reeferStatusChars[2] = '5';
        stackStatusReefer.setStackstatusStatusChars(new String(reeferStatusChars));
        assertNotNull("Test data setup - cannot set TempBlock status for a stack.",stackStatusReefer);
    }


    /**
     * Helper method to set up the stack statuses for the 45' decking test.
     */
    void setStackStatusesForFortyFiveDeckingTest(StackBlock inBlock) {

        // Unlike setStackStatusesForDeckingTest, no stack is temp-blocked here.
        YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19);
        YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20);
        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3);
        YardStack stackName2High = stack;
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 8);
        YardStack stackNameReefer5high = stack;

        // First make sure no status record exists.
        YardTestUtils.purgeStackStatusForBlock(inBlock);

        // Every status record found or created for the block polygon is overwritten with '6' at
        // position 0 and NUL everywhere else.
        List<StackStatus> statuses = YardTestUtils.findOrCreateStackStatus(inBlock.getAbnPolygon());
        for (StackStatus status : statuses) {
            char[] statusCharElements = new char[10];
            statusCharElements[0] = '6';
            status.setStackstatusStatusChars(new String(statusCharElements));
        }

        // The current characters are read back before writing, so a record already written by the
        // loop keeps its '6' and gains '2' at position 1; (20,8) below gains '5' at position 2 the
        // same way.
        StackStatus stackStatus2High = YardTestUtils.findOrCreateStackStatus(stackName2High);
        String twoHighStatus = stackStatus2High.getStackstatusStatusChars();
        char[] heightLimitChars = (twoHighStatus != null) ? twoHighStatus.toCharArray() : new char[10];
        heightLimitChars[1] = '2';
        stackStatus2High.setStackstatusStatusChars(new String(heightLimitChars));
        assertNotNull("Test data setup - cannot set TempBlock status for a stack.",stackStatus2High);

        StackStatus stackStatusReefer = YardTestUtils.findOrCreateStackStatus(stackNameReefer5high);
        String reeferStatus = stackStatusReefer.getStackstatusStatusChars();
        char[] reeferStatusChars = (reeferStatus != null) ? reeferStatus.toCharArray() : new char[10];
        reeferStatusChars[2] = '5';
        stackStatusReefer.setStackstatusStatusChars(new String(reeferStatusChars));
        assertNotNull("Test data setup - cannot set TempBlock status for a stack.",stackStatusReefer);
    }
    /**
     * Helper method to set the slot lengths.
     */
    private void setSectionLengthRealisticValues(@NotNull  StackBlock inBlock, long inStartRow, long inEndRow, double inLength) {
        // Inclusive range: the callers pass 16 and 22, so seven sections are set. 610.0 cm is 20
        // feet rounded from 609.6 cm.
        for (long i = inStartRow; i <= inEndRow; i++) {
            YardSection section = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, i);
            section.setFieldValue(YardField.YRDSCTN_SECTION_LENGTH_CM, new Double(inLength));
        }
    }

    /**
     * Helper method to populate ALLOWED move kinds.
     */
    private void populateMoveKindsAllowedForAllTZs(StackBlock inBlock) {

        // A transfer-zone bin whose name contains an uppercase L allows Delivery and Receival; any
        // other allows VeslDisch and VeslLoad. String.contains is case-sensitive.
        List<TransferZoneAssociation> tzs = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(inBlock);
        for (TransferZoneAssociation tz : tzs) {
            AbstractBin tzbin =  tz.getTzaTransferZoneBin();
            String tzBinName = tzbin.getAbnName();
            // Assuming default Transfer Zones...
            if (tzBinName.contains("L")) {
                YardTestUtils.createOrUpdateMoveKindsAllowed(tzbin, new WiMoveKindEnum[]{WiMoveKindEnum.Delivery, WiMoveKindEnum.Receival});
            } else {
                YardTestUtils.createOrUpdateMoveKindsAllowed(tzbin, new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad});
            }
        }
    }
    /**
     * Helper method to populate container ids.
     */
    private static void populateContainerIDsForDecking(String[] inCntrIDs) {
        // Yields TESTSTOW001 up to TESTSTOW021 for the 21-entry array: the 1-based index is
        // left-padded with zeros to three digits, and an index above 999 would keep all its
        // digits.
        String suffix = "TESTSTOW";
        for (int i = 1; i <= inCntrIDs.length; i++) {
            String numStr = Integer.toString(i);
            inCntrIDs[i - 1] = suffix + StringUtils.leftPad(numStr, 3, '0');
        }
    }

    /**
     * Helper method to populate equip types for create containers..
     */
    private static void populateEquipTypesForDecking(int inNumCntrs, String[] inEquipTypes) {
        // The length check is a Java assert, active only when the JVM runs with -ea. Writes go to
        // fixed indices 0 to 20, so a shorter array throws ArrayIndexOutOfBoundsException either
        // way. Layout: 0 to 4 are 4200, 5 to 13 are 2200, 14 is 2210, 15 to 19 are 2200 and 20 is
        // 2210.
        assert (inNumCntrs == inEquipTypes.length);
        String eqType2 = "2200";
        String eqType3 = "2210";
        String eqType4 = "4200";
        inEquipTypes[0] = eqType4;
        inEquipTypes[1] = eqType4;
        inEquipTypes[2] = eqType4;
        inEquipTypes[3] = eqType4;
        inEquipTypes[4] = eqType4;
        inEquipTypes[5] = eqType2;
        inEquipTypes[6] = eqType2;
        inEquipTypes[7] = eqType2;
        inEquipTypes[8] = eqType2;
        inEquipTypes[9] = eqType2;
        inEquipTypes[10] = eqType2;
        inEquipTypes[11] = eqType2;
        inEquipTypes[12] = eqType2;
        inEquipTypes[13] = eqType2;
        inEquipTypes[14] = eqType3;
        inEquipTypes[15] = eqType2;
        inEquipTypes[16] = eqType2;
        inEquipTypes[17] = eqType2;
        inEquipTypes[18] = eqType2;
        inEquipTypes[19] = eqType2;
        inEquipTypes[20] = eqType3;
    }

    /**
     * Helper method to populate stacking and section factors for containers.
     */
    private void populateStackingAndSectionFactorsForDecking(int inNumCntrs, String[] inStkFactors,
                                                             String[]
                                                                 inSctFactors) {
        // Stacking factors follow the equipment types: 40ST/DRY for 0 to 4, 20PF/DRY for the two
        // 2210 containers at 14 and 20, and 20ST/DRY for the rest. Only the stacking array's
        // length is asserted.
        assert (inNumCntrs == inStkFactors.length);
        String stFactor2 = "20ST/DRY";
        String stFactor2PF = "20PF/DRY";
        String stFactor4 = "40ST/DRY";
        String sctFactor1 = "SCTFCT1";
        String sctFactor2 = "SCTFCT2";
        String sctFactor3 = "SCTFCT3";
        inStkFactors[0] = stFactor4;
        inStkFactors[1] = stFactor4;
        inStkFactors[2] = stFactor4;
        inStkFactors[3] = stFactor4;
        inStkFactors[4] = stFactor4;
        inStkFactors[5] = stFactor2;
        inStkFactors[6] = stFactor2;
        inStkFactors[7] = stFactor2;
        inStkFactors[8] = stFactor2;
        inStkFactors[9] = stFactor2;
        inStkFactors[10] = stFactor2;
        inStkFactors[11] = stFactor2;
        inStkFactors[12] = stFactor2;
        inStkFactors[13] = stFactor2;
        inStkFactors[14] = stFactor2PF;
        inStkFactors[15] = stFactor2;
        inStkFactors[16] = stFactor2;
        inStkFactors[17] = stFactor2;
        inStkFactors[18] = stFactor2;
        inStkFactors[19] = stFactor2;
        inStkFactors[20] = stFactor2PF;

        // Section factors: SCTFCT3 at 3, 12, 13 and 17; SCTFCT2 at 4, 5, 14 and 18; SCTFCT1 at
        // every other index.
        inSctFactors[0] = sctFactor1;
        inSctFactors[1] = sctFactor1;
        inSctFactors[2] = sctFactor1;
        inSctFactors[3] = sctFactor3;
        inSctFactors[4] = sctFactor2;
        inSctFactors[5] = sctFactor2;
        inSctFactors[6] = sctFactor1;
        inSctFactors[7] = sctFactor1;
        inSctFactors[8] = sctFactor1;
        inSctFactors[9] = sctFactor1;
        inSctFactors[10] = sctFactor1;
        inSctFactors[11] = sctFactor1;
        inSctFactors[12] = sctFactor3;
        inSctFactors[13] = sctFactor3;
        inSctFactors[14] = sctFactor2;
        inSctFactors[15] = sctFactor1;
        inSctFactors[16] = sctFactor1;
        inSctFactors[17] = sctFactor3;
        inSctFactors[18] = sctFactor2;
        inSctFactors[19] = sctFactor1;
        inSctFactors[20] = sctFactor1;
    }

    /**
     * Helper method to populate outbound vessel visits.
     */
    private void populateOutboundVisitKeysForDecking(int inNumCntrs, String[] inOBVisits) {
        // Outbound visit GV everywhere except index 15, set to GT, which is the container placed
        // at (20,9).
        assert (inNumCntrs == inOBVisits.length);
        String visitKeyVessel = "GV";
        String visitKeyTruck = "GT";
        inOBVisits[0] = visitKeyVessel;
        inOBVisits[1] = visitKeyVessel;
        inOBVisits[2] = visitKeyVessel;
        inOBVisits[3] = visitKeyVessel;
        inOBVisits[4] = visitKeyVessel;
        inOBVisits[5] = visitKeyVessel;
        inOBVisits[6] = visitKeyVessel;
        inOBVisits[7] = visitKeyVessel;
        inOBVisits[8] = visitKeyVessel;
        inOBVisits[9] = visitKeyVessel;
        inOBVisits[10] = visitKeyVessel;
        inOBVisits[11] = visitKeyVessel;
        inOBVisits[12] = visitKeyVessel;
        inOBVisits[13] = visitKeyVessel;
        inOBVisits[14] = visitKeyVessel;
        inOBVisits[15] = visitKeyTruck;
        inOBVisits[16] = visitKeyVessel;
        inOBVisits[17] = visitKeyVessel;
        inOBVisits[18] = visitKeyVessel;
        inOBVisits[19] = visitKeyVessel;
        inOBVisits[20] = visitKeyVessel;
    }


    /**
     * Helper method to populate position slots.
     */
    private void populatePosSlotsForDecking(int inNumCntrs, StackBlock inBlock, String[] inPosSlots) {

        // Uses JUnit assertTrue, unlike the assert in the other populate helpers, so a length
        // mismatch fails the test even without -ea. Placement: 0 to 4 at tiers 1 to 5 of (19,1), 5
        // to 10 at tiers 1 to 6 of (20,2), 11 and 12 at tiers 1 and 2 of (19,3). Then 13 (19,6),
        // 14 (19,7), 15 (20,9), 16 (18,6), 17 (18,7), 18 (20,3), 19 (20,4) and 20 (1,3) each take
        // tier 1.
        assertTrue(inNumCntrs == inPosSlots.length);

        YardSection section1 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 1);
        YardSection section18 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 18);
        YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19);
        YardSection section20 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 20);


        YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 1);
        // Each slot string is the stack name, a dot, then the tier name for the given tier index,
        // the same form as the slot names the decking searches return.
        inPosSlots[0] = stack.getAbnName() + "." + stack.getTierName(1L);
        inPosSlots[1] = stack.getAbnName() + "." + stack.getTierName(2L);
        inPosSlots[2] = stack.getAbnName() + "." + stack.getTierName(3L);
        inPosSlots[3] = stack.getAbnName() + "." + stack.getTierName(4L);
        inPosSlots[4] = stack.getAbnName() + "." + stack.getTierName(5L);

        stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 2);
        inPosSlots[5] = stack.getAbnName() + "." + stack.getTierName(1L);
        inPosSlots[6] = stack.getAbnName() + "." + stack.getTierName(2L);
        inPosSlots[7] = stack.getAbnName() + "." + stack.getTierName(3L);
        inPosSlots[8] = stack.getAbnName() + "." + stack.getTierName(4L);
        inPosSlots[9] = stack.getAbnName() + "." + stack.getTierName(5L);
        inPosSlots[10] = stack.getAbnName() + "." + stack.getTierName(6L);
        // (19,3) takes two containers; setStackStatusesForDeckingTest writes '2' at status
        // position 1 on this same stack.
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 3);
        inPosSlots[11] = stack.getAbnName() + "." + stack.getTierName(1L);
        inPosSlots[12] = stack.getAbnName() + "." + stack.getTierName(2L);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 6);
        inPosSlots[13] = stack.getAbnName() + "." + stack.getTierName(1L);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 7);
        inPosSlots[14] = stack.getAbnName() + "." + stack.getTierName(1L);
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 9);
        inPosSlots[15] = stack.getAbnName() + "." + stack.getTierName(1L);

        stack = YardStack.findYardStackFromSectionAndColumnIndex(section18, 6);
        inPosSlots[16] = stack.getAbnName() + "." + stack.getTierName(1L);

        stack = YardStack.findYardStackFromSectionAndColumnIndex(section18, 7);
        inPosSlots[17] = stack.getAbnName() + "." + stack.getTierName(1L);

        stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 3);
        inPosSlots[18] = stack.getAbnName() + "." + stack.getTierName(1L);

        stack = YardStack.findYardStackFromSectionAndColumnIndex(section20, 4);
        inPosSlots[19] = stack.getAbnName() + "." + stack.getTierName(1L);

        // Container 20 starts in row 1, outside every searched window, and is the one given the
        // planned yard move into (19,6) tier 2.
        stack = YardStack.findYardStackFromSectionAndColumnIndex(section1, 3);
        inPosSlots[20] = stack.getAbnName() + "." + stack.getTierName(1L);

    }

    /**
     * Helper method to populate the planned slot (row 19, column 6, tier 2).
     */
    private static void populatePlannedSlots(StackBlock inBlock, String[] inPlannedSlots) {
       // Needs room for at least one entry and fills only index 0, with tier 2 of (19,6), directly
       // above stowed container 13 at tier 1.
       assertTrue((inPlannedSlots != null) && (inPlannedSlots.length >= 1));
       YardSection section19 = YardSection.findYardSectionFromBlockAndRowIndex(inBlock, 19);
       YardStack stack = YardStack.findYardStackFromSectionAndColumnIndex(section19, 6);
       inPlannedSlots[0] = stack.getAbnName() + "." + stack.getTierName(2L);

    }

    /**
     * Create some plans in block being decked.
     */
     private void addPlansAndSpecialFeaturesToContainersForDeckingTest(
                                       UnitFacilityVisit[] inUfvs, String[] inPlannedSlots)
    {
        // Sets up three plans and two weights inside one try block: a BizViolation from any step
        // skips every step after it and is swallowed, so the caller continues with whatever was
        // set up before the failure.
        assertTrue((inPlannedSlots != null));
        try {
            Yard yard = ContextHelper.getThreadYard();

            // This queue is positioned at the complex's generic vessel visit, not at the decking
            // test vessel visit that createDefinitePlanIntruder uses.
            CarrierVisit cVisit = CarrierVisit.getGenericVesselVisit(ContextHelper.getThreadComplex());

            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("TestWQ", WqTypeEnum.LOAD);
            wq.setFieldValue(MovesField.WQ_POS_LOC_ID, cVisit.getCvId());
            wq.setFieldValue(MovesField.WQ_POS_LOC_TYPE, LocTypeEnum.VESSEL);

            // Stowed container 16 at (18,6): vessel-load instruction on the generic visit, flagged
            // imminent and definite.
            UnitYardVisit uyv = inUfvs[16].getUyvForYard(yard);

            WorkInstruction wi = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.0, wq, 1);
            wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
            wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
            wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);

            assertNotNull("Work Instruction is not created", wi);
            assertEquals(wi, uyv.getNextWorkInstruction());
            wi.setFieldValue(MovesField.WI_IS_IMMINENT_MOVE, true);
            wi.setFieldValue(MovesField.WI_IS_DEFINITE_MOVE, true);
            assertTrue(wi.getWiIsImminentMove().booleanValue());

            // Stowed container 17 at (18,7): vessel load without those flags but with an estimated
            // move time.
            uyv = inUfvs[17].getUyvForYard(yard);

            wi = WorkInstruction.findOrCreateWorkInstruction(uyv, 1.0, wq, 1);
            wi.setFieldValue(MovesField.WI_CARRIER_LOC_TYPE, LocTypeEnum.VESSEL);
            wi.setFieldValue(MovesField.WI_CARRIER_LOC_ID, cVisit.getCvId());
            wi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.VeslLoad);

            assertNotNull("Work Instruction is not created", wi);
            assertEquals(wi, uyv.getNextWorkInstruction());

            // Estimated move time of this vessel load is one day minus one hour from now
            wi.setFieldValue(MovesField.WI_ESTIMATED_MOVE_TIME, new Date(new Date().getTime() + 86400000L - 3600000L));
            // The estimated move time set above is now plus 86400000 ms (24 hours) minus 3600000
            // ms (1 hour), 23 hours ahead. FlushMode.COMMIT holds pending changes until commit
            // instead of flushing them before queries.
            HibernateApi.getInstance().setFlushMode(FlushMode.COMMIT);  // make sure nothing sneaks through to the database as we get in and out of transactions
            // A vessel position on the generic visit becomes the load instruction's target and is
            // stored with saveOrUpdate.
            LocPosition vslPos = LocPosition.createVesselPosition(cVisit, "030402", null);
            wi.setFieldValue(MovesField.WI_POSITION, vslPos);
            _hibernateApi.saveOrUpdate(wi);
            assertNotNull("Failed to set move time", wi.getWiEstimatedMoveTime());


            // Stowed container 20 gets a planned yard move into inPlannedSlots[0], tier 2 of
            // (19,6); the tests later set its imminent and definite flags.
            uyv = inUfvs[20].getUyvForYard(yard);

            wi =  InventoryTestUtils.createWorkInstruction(uyv, wq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED);
            wi.setFieldValue(MovesField.WI_POSITION, LocPosition.createYardPosition(ContextHelper.getThreadYard(), inPlannedSlots[0], null, wi.getWiUfv().getBasicLength(), true));
            _hibernateApi.update(wi);

            assertNotNull("Work Instruction is not created", wi);
            assertEquals(wi, uyv.getNextWorkInstruction());
            // Stowed container 18 at (20,3) weighs 200 kg and stowed container 19 at (20,4) weighs
            // 2000 kg.
            inUfvs[18].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("200.0"));
            inUfvs[19].getUfvUnit().setFieldValue(UnitField.UNIT_GOODS_AND_CTR_WT_KG, new Double("2000.0"));

        } catch (BizViolation e) {
            // ignored
        }
    }

    /**
     * Helper method to set the config setting
     */
    private void persistConfigSetting(Config inConfig, Object inValue) {
        // Opens its own session as the system user, clears the setting, persists inValue at global
        // scope, and ends the session, so the caller must not have a yard session open.
        // testPreferredFortyFiveDeckingPenalty passes null to reset both 45' settings.
        UserContext context = UserContextUtils.getSystemUserContext();
        startHibernateWithUser(context);
        ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
        cp.clearConfigSetting(context, inConfig);
        cp.persistConfigSetting(context, inConfig, inValue, ScopeCoordinates.GLOBAL_LEVEL, null);
        endHibernate();
    }
}
