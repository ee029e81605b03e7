/*
 * Integration tests for decking history. Each test loads a yard model from a spreadsheet, writes
 * it to the database and runs the ASC scheduler on the resulting block. It then completes the
 * planned moves through the CHE dispatcher and, in a fresh transaction, checks the decking history
 * records stored for selected units. Unit visit keys are captured outside the transactions and
 * rehydrated inside each callback, because every PersistenceTemplate.invoke runs its own
 * transaction. Fields carry values between callbacks and into the configuration-provider override.
 * Tests that change yard settings, EC parameters or problem definitions undo them in finally
 * blocks so later tests start from the same state.
 */
package com.talbero.control.business.model.decking;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talbero.argo.ArgoConfig;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DeckingDetailsFieldsEnum;
import com.talbero.inventory.business.atoms.DeckingHistoryRecordPhaseEnum;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.moves.DeckingHistory;
import com.talbero.inventory.business.units.AllocationGroup;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.business.units.XpwContainer;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.YardConfig;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;
import com.talbero.yard.business.model.StackBlock;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each test follows the same order: write the model, optionally adjust units or settings,
 * schedule, dispatch, then verify. The verification must run after runCheDispatcher, because the
 * assertions expect the history records that exist once the moves have been completed.
 */
public class DeckingHistorySaTestSuite extends BaseAscDataTestCase {

    public DeckingHistorySaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // The base fixture must be set up before the yard model is switched, because the switch
        // works against the yard-1111 context that super.setUp prepares.
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        LOGGER.setLevel(Level.INFO);
        // The manager and dispatcher loggers are raised to DEBUG only for this suite, and tearDown
        // sets them to WARN again.
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);

        // Both flags are reset before every test so that only the test that sets one gets revision
        // or housekeeping enabled in the scheduler configuration.
        _needRevisionEnabled = false;
        _needHousekeepingEnabled = false;
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // These loggers are set to WARN unconditionally, not to whatever level they had before
        // setUp.
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
    }

    /**
     * Outbound split: both split units are made TRANSSHIP with the treat-same setting off, and the
     * test checks the split history labels. It then back-dates the history records and checks that
     * the purge removes all of them for the first unit.
     */
    public void testOutboundMoveSplit() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testOutboundMoveSplitDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The key of the block written from the spreadsheet, which the scheduler is run against.
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // The first transaction only prepares the two units. An empty message collector afterwards
        // (asserted below) means it committed without business errors.
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                //Purge Allocation filters
                InventoryTestUtils.purgeAllAllocationFilters();

                // The finder is fetched from the bean registry inside the transaction so that its
                // lookups run in this session.
                UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
                Long ufvGkey1 = null, ufvGkey2 = null;
                try {
                    SearchResults result1 = unitFinder.findUfvByDigits(SPLIT_MOVE_UNIT_ID1, true, true);
                    ufvGkey1 = (Long) result1.getFoundPrimaryKey();

                    SearchResults result2 = unitFinder.findUfvByDigits(SPLIT_MOVE_UNIT_ID2, true, true);
                    ufvGkey2 = (Long) result2.getFoundPrimaryKey();
                } catch (BizViolation inBizViolation) {
                    // If either lookup throws, its key stays null and the failure is logged only
                    // when debug is enabled for this logger.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("can't find test UFV", inBizViolation);
                    }
                }
                UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                //Set the unit categories of ufv1 and ufv2 to TRANSSHIP
                ufv1.setFieldValue(UnitField.UFV_UNIT_CATEGORY, UnitCategoryEnum.TRANSSHIP);
                ufv2.setFieldValue(UnitField.UFV_UNIT_CATEGORY, UnitCategoryEnum.TRANSSHIP);

                // With this setting false, the transship units are expected to be reported under
                // the transship parameter set (see the PARAMETER_SET check further down).
                setSetting(YardConfig.TRANSSHIP_AND_EXPORT_TREATED_SAME_IN_DECKING, false);

                // Reading the category back inside the same transaction confirms that
                // setFieldValue took effect before the scheduler sees the units.
                UnitCategoryEnum category = (UnitCategoryEnum) ufv1.getFieldValue(UnitField.UFV_UNIT_CATEGORY);
                assertTrue(UnitCategoryEnum.TRANSSHIP.equals(category));
                category = (UnitCategoryEnum) ufv2.getFieldValue(UnitField.UFV_UNIT_CATEGORY);
                assertTrue(UnitCategoryEnum.TRANSSHIP.equals(category));
            }
        });
        assertFalse("testOutboundMoveSplit(): 0", msg.containsMessage());

        // The scheduler plans moves for the block. assertSuccess stops the test here if planning
        // failed, before any move lookup.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        // The moves are found by the unit ids that the spreadsheet defines, and only their UFV
        // keys are kept for use in later transactions.
        IAscMove move1 = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID1);
        IAscMove move2 = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID2);
        Serializable ufvGkey1 = move1.getUnit().getUfvGkey();
        Serializable ufvGkey2 = move2.getUnit().getUfvGkey();

        //Simulate completing the moves
        runCheDispatcher();

        // A new template is used for the verification phase. It runs in its own transaction after
        // dispatch has completed the moves.
        pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                // The helper also asserts exactly one record per unit, so index 0 of each history
                // list below is that single record.
                assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufv1, ufv2));

                UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());

                // The key is stored in a field, not a local, because an anonymous callback cannot
                // assign a local of the enclosing method; the purge-check callback reads it later.
                _uyv1Key = uyv1.getUyvGkey();
                List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(_uyv1Key);

                //NOTE: Since the decking history records are purged out based on time stamp, we will have to
                //change the time stamp of record so as to purge it out
                _dhKeyList.clear();
                // The list is cleared first so that only this run's record keys are back-dated
                // before the purge.
                historyList1.forEach(dh -> _dhKeyList.add(dh.getDhGkey()));

                DeckingHistory dhRecord1 = historyList1.get(0);
                // A split move must be recorded with the INTRABLOCK_SPLIT decking type.
                assertEquals(DeckingTypeEnum.INTRABLOCK_SPLIT.getKey(), dhRecord1.getDhDeckingType());
                DeckingTestUtils.assertDeckingHistoryDetailsComplete(dhRecord1);
                //Check if the parameterSet field for both the entries is the same as move split done in outbound
                //Check if Allocation group name and filter name entries contain N/A as no individual AG and AF are set up
                try {
                    // The details column holds JSON. Jackson reads it into a map keyed by the
                    // DeckingDetailsFieldsEnum keys.
                    String details = dhRecord1.getDhDetails();
                    ObjectMapper reader = new ObjectMapper();
                    Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);
                    // Transship label, server-side assignment and both "not available" labels are
                    // expected because the allocation filters were purged in the first
                    // transaction.
                    assertEquals(TRANSSHIP_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.PARAMETER_SET.getKey()));
                    assertEquals(XPS_N4FACT_SERVER_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_GROUP_ASSIGNED_BY.getKey()));
                    assertEquals(NA_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_FILTER_NAME.getKey()));
                    assertEquals(AG_NA_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_GROUP_NAME.getKey()));
                } catch (IOException inE) {
                    // A JSON parse failure is only logged here, so none of the detail assertions
                    // in this try block run in that case.
                    LOGGER.error(inE.getMessage());
                }
            }
        });
        assertFalse("testOutboundMoveSplit(): 1", msg.containsMessage());

        //Set the time stamp to a value satisfying the purge criteria and purge
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // Each collected record gets a time stamp that meets the decking-history purge
                // cutoff. The purge bean is invoked only after all of them have been rewritten.
                _dhKeyList.forEach(dhKey -> setCutoffTimeSatisfyingPurgeCriteria(dhKey));
                invokePurgeBean();
            }
        });
        assertFalse("testOutboundMoveSplit(): 2", msg.containsMessage());

        //Check that the decking history records for both the entities are purged out
        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // The unit yard visit is loaded again to show that the purge removes only its
                // history, not the visit itself.
                UnitYardVisit uyv1 = (UnitYardVisit) HibernateApi.getInstance().load(UnitYardVisit.class, _uyv1Key);
                assertNotNull(uyv1);

                List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(_uyv1Key);
                // After the purge the first unit must have no history records left.
                assertTrue(historyList1.isEmpty());
            }
        });
        assertFalse("testOutboundMoveSplit(): 3", msg.containsMessage());
    }

    /**
     * Inbound split under N4 allocation detection, with the treat-same setting on and allocation
     * groups created for both units. The finally block removes the problem solution that the
     * detection switch added.
     */
    public void testInboundMoveSplit() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testInboundMoveSplitDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        //Switch allocation detection to N4 Decking
        switchToN4AllocationDetection();

        try {
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
                    Long ufvGkey1 = null, ufvGkey2 = null;
                    try {
                        SearchResults result1 = unitFinder.findUfvByDigits(SPLIT_MOVE_UNIT_ID1, true, true);
                        ufvGkey1 = (Long) result1.getFoundPrimaryKey();

                        SearchResults result2 = unitFinder.findUfvByDigits(SPLIT_MOVE_UNIT_ID2, true, true);
                        ufvGkey2 = (Long) result2.getFoundPrimaryKey();
                    } catch (BizViolation inBizViolation) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("can't find test UFV", inBizViolation);
                        }
                    }
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                    UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                    //Set the unit categories of ufv1 and ufv2 to TRANSSHIP
                    ufv1.setFieldValue(UnitField.UFV_UNIT_CATEGORY, UnitCategoryEnum.TRANSSHIP);
                    ufv2.setFieldValue(UnitField.UFV_UNIT_CATEGORY, UnitCategoryEnum.TRANSSHIP);
                    // Here the setting is true, so the same transship units are expected under the
                    // export parameter set, not the transship one.
                    setSetting(YardConfig.TRANSSHIP_AND_EXPORT_TREATED_SAME_IN_DECKING, true);
                    UnitCategoryEnum category = (UnitCategoryEnum) ufv1.getFieldValue(UnitField.UFV_UNIT_CATEGORY);
                    assertTrue(UnitCategoryEnum.TRANSSHIP.equals(category));
                    category = (UnitCategoryEnum) ufv2.getFieldValue(UnitField.UFV_UNIT_CATEGORY);
                    assertTrue(UnitCategoryEnum.TRANSSHIP.equals(category));

                    //Set up an allocation group over the full block range for both the UFVs
                    StackBlock ascBlock = StackBlock.hydrate(blockGkey);
                    // One allocation group per unit is created over the block's full range. These
                    // groups are what make the allocation labels below read "All" instead of "not
                    // available".
                    YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv1, ascBlock, Long.valueOf(1), Long.valueOf(5), false);
                    YardTestUtils.createTestAllocationGroupForUfvFullBlockRange(ufv2, ascBlock, Long.valueOf(1), Long.valueOf(5), false);
                }
            });
            assertFalse("testOutboundMoveSplit(): 0", msg.containsMessage());

            // blockGkey is final, so the first callback could use it to hydrate the StackBlock.
            // The same key drives the scheduler run here.
            AscSchedulerTestResults results = runAscidScheduler(blockGkey);
            results.assertSuccess();

            IAscModel resultsModel = results.getResultsModel();

            IAscMove move1 = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID1);
            IAscMove move2 = resultsModel.findFirstMoveForUnit(SPLIT_MOVE_UNIT_ID2);
            Serializable ufvGkey1 = move1.getUnit().getUfvGkey();
            Serializable ufvGkey2 = move2.getUnit().getUfvGkey();

            //Simulate completing the moves
            runCheDispatcher();

            pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                    UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                    // Both split units must have one record each, in different phases, with one of
                    // them SELECTED.
                    assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufv1, ufv2));

                    UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());

                    List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());

                    DeckingHistory dhRecord1 = historyList1.get(0);
                    assertEquals(DeckingTypeEnum.INTRABLOCK_SPLIT.getKey(), dhRecord1.getDhDeckingType());
                    DeckingTestUtils.assertDeckingHistoryDetailsComplete(dhRecord1);

                    //Check the parameterSet field of the entry
                    //Check if Allocation group name and filter name entries contain All as valid AGs and AFs are set up
                    try {
                        String details = dhRecord1.getDhDetails();
                        ObjectMapper reader = new ObjectMapper();
                        Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);
                        // The expected labels contrast with the outbound split: export parameter
                        // set, N4 decking as assigner, and "All" for both filter and group names.
                        assertEquals(VESSEL_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.PARAMETER_SET.getKey()));
                        assertEquals(N4_DECKING_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_GROUP_ASSIGNED_BY.getKey()));
                        assertEquals(ALL_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_FILTER_NAME.getKey()));
                        assertEquals(AG_ALL_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_GROUP_NAME.getKey()));
                    } catch (IOException inE) {
                        LOGGER.error(inE.getMessage());
                    }
                }
            });
            assertFalse("testInboundMoveSplit()", msg.containsMessage());
        } finally {
            //Remove the problem solution added for N4 allocation detection so as to make sure that normal
            //unit move is not affected
            removeAddedDefaultProblemSolution();
        }
    }

    /**
     * Rehandle case: no unit preparation is done, so the scheduler runs on the spreadsheet data as
     * loaded. Two rehandled units and two target units are then checked.
     */
    public void testRehandle() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testRehandleDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        // The rehandle and target unit ids must both exist in the spreadsheet; a missing one makes
        // findFirstMoveForUnit's result unusable in the next lines.
        IAscMove moveReh1 = resultsModel.findFirstMoveForUnit(REHANDLE_UNIT_ID1);
        IAscMove moveReh2 = resultsModel.findFirstMoveForUnit(REHANDLE_UNIT_ID2);
        IAscMove moveTrg1 = resultsModel.findFirstMoveForUnit(TARGET_UNIT_ID1);
        IAscMove moveTrg2 = resultsModel.findFirstMoveForUnit(TARGET_UNIT_ID2);
        Serializable ufvRehGkey1 = moveReh1.getUnit().getUfvGkey();
        Serializable ufvRehGkey2 = moveReh2.getUnit().getUfvGkey();
        Serializable ufvTrgGkey1 = moveTrg1.getUnit().getUfvGkey();
        Serializable ufvTrgGkey2 = moveTrg2.getUnit().getUfvGkey();

        //Simulate completing the moves
        runCheDispatcher();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    UnitFacilityVisit ufvReh1 = UnitFacilityVisit.hydrate(ufvRehGkey1);
                    UnitFacilityVisit ufvReh2 = UnitFacilityVisit.hydrate(ufvRehGkey2);
                    UnitFacilityVisit ufvTrg1 = UnitFacilityVisit.hydrate(ufvTrgGkey1);
                    UnitFacilityVisit ufvTrg2 = UnitFacilityVisit.hydrate(ufvTrgGkey2);

                    //Here we are checking if two decking history records are available for the rehandling moves
                    assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufvReh1, ufvReh2));
                    //and the two decking history records are available for the target moves displaying the calculated information
                    assertTwoDeckingHistoryRecordsCreatedCalculatedPhase(Arrays.asList(ufvTrg1, ufvTrg2));

                    // The first rehandled unit's single record carries the solve details compared
                    // below.
                    List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(ufvReh1.getUyvForYard(ContextHelper.getThreadYard()).getUyvGkey());
                    DeckingHistory dhRecord = historyList.get(0);
                    String details = dhRecord.getDhDetails();
                    ObjectMapper reader = new ObjectMapper();
                    Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);

                    // Rehandle moves must name the rehandle solve strategy. The refinement test
                    // expects the intra-block strategy in the same field.
                    assertTrue(REHANDLE_SOLVE_STRATEGY.equals(detailsMap.get(DeckingDetailsFieldsEnum.SOLVE_STRATEGY.getKey())));
                    assertEquals(DATA_PROVIDER, detailsMap.get(DeckingDetailsFieldsEnum.DATA_PROVIDER.getKey()));
                    assertEquals(CONFIG_PROVIDER, detailsMap.get(DeckingDetailsFieldsEnum.CONFIG_PROVIDER.getKey()));
                    assertEquals(DECKING_STRATEGY, detailsMap.get(DeckingDetailsFieldsEnum.DECKING_STRATEGY.getKey()));
                    assertEquals(VESSEL_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.PARAMETER_SET.getKey()));

                    // A nested JSON object in the details is read by Jackson as a map, which is
                    // why this value can be cast to a Map.
                    Map<String, Serializable> scoresMap = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.APPLIED_PENALTIES.getKey());
                    // Penalty keys are found by substring, because each score key contains the
                    // penalty name together with other text.
                    String theKey = getScoreMapKey(scoresMap, "STKMTY");
                    assertNotNull(scoresMap.get(theKey));
                    assertEquals("70", scoresMap.get(theKey).toString());
                    theKey = getScoreMapKey(scoresMap, "SLTW4X");
                    assertNotNull(scoresMap.get(theKey));
                    // The expected value is the whole string form of the entry, the score followed
                    // by its expression.
                    assertEquals("10=(10*1)", scoresMap.get(theKey).toString());
                    assertNotNull(scoresMap.get("Total Score"));
                    // The expected total of 80 is the sum of the two expected penalty entries, 70
                    // plus 10.
                    assertEquals("80", scoresMap.get("Total Score").toString());


                    // Alternative slot scores are stored under the ALTERNATIVE_SLOT_PENALTIES key
                    // suffixed with 1 and 2. Both maps must exist and be non-empty.
                    Map<String, Serializable> scoresMap1 = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 1);
                    Map<String, Serializable> scoresMap2 = (Map<String, Serializable>) detailsMap.get(DeckingDetailsFieldsEnum.ALTERNATIVE_SLOT_PENALTIES.getKey() + 2);
                    assertNotNull(scoresMap1);
                    assertNotNull(scoresMap2);
                    assertTrue(!scoresMap1.isEmpty());
                    assertTrue(!scoresMap2.isEmpty());
                } catch (IOException inE) {
                    LOGGER.error(inE.getMessage());
                }
            }
        });
        assertFalse("testRehandleDecking", msg.containsMessage());
    }

    //UFV dec test. This test simulates a rehandle test with the AG disabled
    //Here the AG assignment is failed and the decking history record is as shown below
    // Allocation Group: "No matching allocation group"
    // Allocation Group Filter: "No matching allocation filter"
    public void testRehandleAgDisabled() throws Exception {
        // Same spreadsheet as testRehandle. Only the allocation group state differs, so the
        // expected failure labels come from the disabled group.
        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testRehandleDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        //Delete the allocation filters and allocation groups before writing the model to database
        sessionForYard1111().invokeRunnable(() -> {
            // Filters and groups are removed before the model is written, so the only group found
            // afterwards is the one the model write creates.
            InventoryTestUtils.purgeAllAllocationFilters();

            DomainQuery allocationGroupQuery =
                    QueryUtils.createDomainQuery(
                            "AllocationGroup");

            // The domain query has no filter, so every AllocationGroup row is deleted.
            HibernateApi.getInstance().deleteByDomainQuery(allocationGroupQuery);
            // Flushing sends the deletes to the database before the session ends and before the
            // model is written.
            HibernateApi.getInstance().flush();
        }).throwIfError();

        final Serializable blockGkey = writeModelToDatabase(excelModel);

        //inactivate  the allocation group
        sessionForYard1111().invokeRunnable(() -> {
            DomainQuery dq = QueryUtils.createDomainQuery("AllocationGroup");
            List agList = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

            // Exactly one group must exist after writing the model. Any other count fails here,
            // before the group is deactivated.
            assertEquals(1, agList.size());
            AllocationGroup ag = (AllocationGroup) agList.get(0);
            // Marking the group inactive is what makes the group assignment fail later in decking.
            ag.setAgActive(false);
            HibernateApi.getInstance().save(ag);

        }).throwIfError();


        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        IAscMove moveReh1 = resultsModel.findFirstMoveForUnit(REHANDLE_UNIT_ID1);
        IAscMove moveReh2 = resultsModel.findFirstMoveForUnit(REHANDLE_UNIT_ID2);
        IAscMove moveTrg1 = resultsModel.findFirstMoveForUnit(TARGET_UNIT_ID1);
        IAscMove moveTrg2 = resultsModel.findFirstMoveForUnit(TARGET_UNIT_ID2);
        Serializable ufvRehGkey1 = moveReh1.getUnit().getUfvGkey();
        Serializable ufvRehGkey2 = moveReh2.getUnit().getUfvGkey();
        Serializable ufvTrgGkey1 = moveTrg1.getUnit().getUfvGkey();
        Serializable ufvTrgGkey2 = moveTrg2.getUnit().getUfvGkey();

        //Simulate completing the moves
        runCheDispatcher();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    UnitFacilityVisit ufvReh1 = UnitFacilityVisit.hydrate(ufvRehGkey1);
                    UnitFacilityVisit ufvReh2 = UnitFacilityVisit.hydrate(ufvRehGkey2);
                    UnitFacilityVisit ufvTrg1 = UnitFacilityVisit.hydrate(ufvTrgGkey1);
                    UnitFacilityVisit ufvTrg2 = UnitFacilityVisit.hydrate(ufvTrgGkey2);

                    //Here we are checking if two decking history records are available for the rehandling moves
                    assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufvReh1, ufvReh2));
                    //and the two decking history records are available for the target moves displaying the calculated information
                    assertTwoDeckingHistoryRecordsCreatedCalculatedPhase(Arrays.asList(ufvTrg1, ufvTrg2));

                    // The details of the first rehandled unit's record are checked for the failure
                    // labels instead of penalty scores.
                    List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(ufvReh1.getUyvForYard(ContextHelper.getThreadYard()).getUyvGkey());
                    DeckingHistory dhRecord = historyList.get(0);
                    String details = dhRecord.getDhDetails();
                    ObjectMapper reader = new ObjectMapper();
                    Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);
                    // These literal strings are the group and filter names expected when no active
                    // allocation group matches.
                    assertEquals("No matching allocation group", detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_GROUP_NAME.getKey()));
                    assertEquals("No matching allocation filter", detailsMap.get(DeckingDetailsFieldsEnum.ALLOCATION_FILTER_NAME.getKey()));

                } catch (IOException inE) {
                    LOGGER.error(inE.getMessage());
                }
            }
        });
        assertFalse("testRehandleDecking", msg.containsMessage());

    }

    /**
     * Refinement case: the scheduler runs on the spreadsheet as loaded, and the first refined
     * unit's record is checked for the intra-block solve details and the refinement decking type.
     */
    public void testMoveRefinement() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testInboundMoveRefinementDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        IAscMove move1 = resultsModel.findFirstMoveForUnit(REFIN_MOVE_UNIT_ID1);
        IAscMove move2 = resultsModel.findFirstMoveForUnit(REFIN_MOVE_UNIT_ID2);
        Serializable ufvGkey1 = move1.getUnit().getUfvGkey();
        Serializable ufvGkey2 = move2.getUnit().getUfvGkey();

        //Simulate completing the moves
        runCheDispatcher();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                    UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                    // Both refined units must have one record each, in two different phases, one
                    // of them SELECTED.
                    assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufv1, ufv2));

                    List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit((ufv1.getUyvForYard(ContextHelper.getThreadYard())).getUyvGkey());
                    DeckingHistory dhRecord = historyList.get(0);
                    String details = dhRecord.getDhDetails();
                    ObjectMapper reader = new ObjectMapper();
                    Map<String, Serializable> detailsMap = reader.readValue(details, Map.class);

                    // The intra-block solve strategy is expected here, unlike the rehandle
                    // strategy in the rehandle tests.
                    assertEquals(INTRABLOCK_SOLVE_STRATEGY, detailsMap.get(DeckingDetailsFieldsEnum.SOLVE_STRATEGY.getKey()));
                    assertEquals(DATA_PROVIDER, detailsMap.get(DeckingDetailsFieldsEnum.DATA_PROVIDER.getKey()));
                    assertEquals(CONFIG_PROVIDER, detailsMap.get(DeckingDetailsFieldsEnum.CONFIG_PROVIDER.getKey()));
                    assertEquals(DECKING_STRATEGY, detailsMap.get(DeckingDetailsFieldsEnum.DECKING_STRATEGY.getKey()));
                    assertEquals(VESSEL_LABEL, detailsMap.get(DeckingDetailsFieldsEnum.PARAMETER_SET.getKey()));

                    //Here we are verifying the decking type and that the details of the record are complete
                    DeckingHistory dhRecord1 = historyList.get(0);
                    // historyList.get(0) is the same single record as dhRecord above. This checks
                    // its type and that its details are complete.
                    assertEquals(DeckingTypeEnum.INTRABLOCK_REFINEMENT.getKey(), dhRecord1.getDhDeckingType());
                    DeckingTestUtils.assertDeckingHistoryDetailsComplete(dhRecord1);

                } catch (IOException inE) {
                    LOGGER.error(inE.getMessage());
                }
            }
        });
        assertFalse("testMoveRefinement()", msg.containsMessage());

    }

    /**
     * Revision case: revision is switched on for the scheduler through the suite's
     * configuration-provider override.
     */
    public void testMoveRevision() throws Exception {

        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testInboundMoveRevisionDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // The flag is set after the model is written but before scheduling, which is when the
        // scheduler run uses the configuration provider.
        _needRevisionEnabled = true;
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        IAscMove move1 = resultsModel.findFirstMoveForUnit(REVIS_MOVE_UNIT_ID1);
        IAscMove move2 = resultsModel.findFirstMoveForUnit(REVIS_MOVE_UNIT_ID2);
        Serializable ufvGkey1 = move1.getUnit().getUfvGkey();
        Serializable ufvGkey2 = move2.getUnit().getUfvGkey();
        //Simulate completing the moves
        runCheDispatcher();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufv1, ufv2));

                UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
                List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());

                DeckingHistory dhRecord1 = historyList1.get(0);
                // A revised move must be recorded with the INTRABLOCK_REVISION decking type.
                assertEquals(DeckingTypeEnum.INTRABLOCK_REVISION.getKey(), dhRecord1.getDhDeckingType());
                DeckingTestUtils.assertDeckingHistoryDetailsComplete(dhRecord1);
            }
        });
        assertFalse("testMoveRevision()", msg.containsMessage());
    }

    /**
     * Preposition case. No flag is needed because the configuration override enables preposition
     * for every test.
     */
    public void testPreposition() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testOutboundPrepositionDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        IAscMove move1 = resultsModel.findFirstMoveForUnit(PRPOS_MOVE_UNIT_ID1);
        IAscMove move2 = resultsModel.findFirstMoveForUnit(PRPOS_MOVE_UNIT_ID2);
        Serializable ufvGkey1 = move1.getUnit().getUfvGkey();
        Serializable ufvGkey2 = move2.getUnit().getUfvGkey();

        //Simulate completing the moves
        runCheDispatcher();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                assertTwoDeckingHistoryRecordsCreatedDifferentPhase(Arrays.asList(ufv1, ufv2));

                UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());

                List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());

                DeckingHistory dhRecord1 = historyList1.get(0);

                // A preposition move must be recorded with the INTRABLOCK_PREPOSITION decking
                // type.
                assertEquals(DeckingTypeEnum.INTRABLOCK_PREPOSITION.getKey(), dhRecord1.getDhDeckingType());
                DeckingTestUtils.assertDeckingHistoryDetailsComplete(dhRecord1);
            }
        });
        assertFalse("testPreposition", msg.containsMessage());
    }

    /**
     * Housekeeping case. Four EC parameters are saved, overwritten for the run and written back in
     * finally, so their old values survive even if an assertion fails.
     */
    public void testHousekeeping() throws Exception {
        //Save the existing parameter values
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        // The values go into fields because the anonymous callback cannot assign locals of this
        // method. They are read again in the finally block.
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                //Save the parameters that will get modified
                _ecParmPHTMHT = ArgoXpsUtils.getEcParameterValue("PHTMHT");
                _ecParmPHTTTO = ArgoXpsUtils.getEcParameterValue("PHTTTO");
                _ecParmPHTTAC = ArgoXpsUtils.getEcParameterValue("PHTTAC");
                _ecParmPHTSIT = ArgoXpsUtils.getEcParameterValue("PHTSIT");
            }
        });
        assertFalse("testHousekeeping(): 0", msg.containsMessage());
        try {
            // These are the values the housekeeping run uses. The 3600 set for PHTMHT is expected
            // to appear again in the record's details.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    InventoryTestUtils.createOrUpdateEcParameter("PHTMHT", "3600");
                    InventoryTestUtils.createOrUpdateEcParameter("PHTTTO", "120");
                    InventoryTestUtils.createOrUpdateEcParameter("PHTTAC", "120");
                    InventoryTestUtils.createOrUpdateEcParameter("PHTSIT", "20");
                }
            });
            assertFalse("testHousekeeping(): 1", msg.containsMessage());

            // Housekeeping must be enabled before runAscidScheduler so that the configuration
            // override turns it on for this run.
            _needHousekeepingEnabled = true;

            String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testHousekeepgDeckingHistory.xlsx";
            IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
            final Serializable blockGkey = writeModelToDatabase(excelModel);

            AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
            testResults.assertSuccess();

            IAscModel resultsModel = testResults.getResultsModel();
            // Only one unit is planned for housekeeping in this spreadsheet, and its UFV key is
            // kept for the verification transaction.
            IAscMove move = resultsModel.findFirstMoveForUnit(HOUSEKEEPING_UNIT_ID);
            Serializable ufvGkey = move.getUnit().getUfvGkey();

            runCheDispatcher();

            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    try {
                        UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
                        UnitYardVisit uyv1 = ufv.getUyvForYard(ContextHelper.getThreadYard());

                        List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());
                        DeckingHistory dhRecord = historyList.get(0);
                        assertEquals(DeckingTypeEnum.HOUSEKEEPING.getKey(), dhRecord.getDhDeckingType());
                        // Unlike the stale-data case, a housekeeping record built from current
                        // data must carry a total score.
                        assertNotNull(dhRecord.getDhTotalScore());
                        String detailsString = dhRecord.getDhDetails();
                        assertNotNull(detailsString);
                        ObjectMapper mapper = new ObjectMapper();
                        // Reading into LinkedHashMap keeps the JSON key order. Values may come
                        // back as numbers, hence the toString before comparing.
                        Map<String, Object> details = mapper.readValue(detailsString, LinkedHashMap.class);
                        assertNotNull(details.get("Current Slot"));
                        // The slot is the current slot the spreadsheet gives the housekeeping
                        // unit.
                        assertEquals("M70891.1", details.get("Current Slot"));
                        assertNotNull(details.get("Future ED Score"));
                        assertEquals("20", details.get("Future ED Score").toString());
                        assertNotNull(details.get("Timestamp"));
                        assertNotNull(details.get("PHTMHT"));
                        // The details copy the PHTMHT value in force at decision time, which must
                        // equal the 3600 set at the start of the try.
                        assertEquals("3600", details.get("PHTMHT").toString());

                    } catch (IOException inE) {
                        LOGGER.error(inE.getMessage());
                    }
                }
            });
            assertFalse("testHousekeeping: 2", msg.containsMessage());
        } finally {
            // Restoring uses the values saved in the first transaction, whatever the try block
            // did.
            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    //Restore the saved parameter values
                    InventoryTestUtils.createOrUpdateEcParameter("PHTMHT", _ecParmPHTMHT);
                    InventoryTestUtils.createOrUpdateEcParameter("PHTTTO", _ecParmPHTTTO);
                    InventoryTestUtils.createOrUpdateEcParameter("PHTTAC", _ecParmPHTTAC);
                    InventoryTestUtils.createOrUpdateEcParameter("PHTSIT", _ecParmPHTSIT);
                }
            });
            assertFalse("testHousekeeping(): finally", msg.containsMessage());
        }
    }

    /**
     * Stale housekeeping data: after scheduling, the unit's housekeeping future slot is changed
     * before dispatch. The record is then expected to carry no score and a fixed text message.
     */
    public void testHousekeepingStaleHKData() throws Exception {
        _needHousekeepingEnabled = true;

        String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testHousekeepgDeckingHistory.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // The same housekeeping spreadsheet as testHousekeeping, but the EC parameters are left as
        // they are.
        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();
        IAscMove move = resultsModel.findFirstMoveForUnit(HOUSEKEEPING_UNIT_ID);
        Serializable ufvGkey = move.getUnit().getUfvGkey();

        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
                // The container view wraps the unit's yard visit. Setting a different future slot
                // here makes the decision differ from the one the planned move was created from.
                XpwContainer xpwContainer = new XpwContainer(ufv.getUyvForYard(ContextHelper.getThreadYard()));
                //change decision in XPS
                xpwContainer.setContainersparcsHousekeepingFutureSlot("M70492.1");
            }
        });
        assertFalse("testHousekeepingStaleHKData(): 1", msg.containsMessage());
        // Dispatch runs after the change, so the move is executed against the altered housekeeping
        // decision.
        runCheDispatcher();

        msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
                UnitYardVisit uyv1 = ufv.getUyvForYard(ContextHelper.getThreadYard());

                List<DeckingHistory> historyList = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());
                DeckingHistory dhRecord = historyList.get(0);
                assertEquals(DeckingTypeEnum.HOUSEKEEPING.getKey(), dhRecord.getDhDeckingType());
                // No total score is stored when the housekeeping data has gone stale.
                assertNull(dhRecord.getDhTotalScore());

                // In this case the details column holds plain text instead of JSON, so it is
                // compared as a whole string.
                assertEquals("No accurate Housekeeping Score or planned position for this move. The housekeeping decision in XPS changed between the moment of ASC move creation and ASC move execution, this move has been dispatched based on stale HK data.",
                        dhRecord.getDhDetails());

            }
        });
        assertFalse("testHousekeepingStaleHKData(): 1", msg.containsMessage());

    }


    //Modify the setting at RF to make sure that decking history is not generated

    public void testN4KillSwtichDEKHIS() throws Exception {
        // The kill-switch test sets DEKHIS to 0 before scheduling and expects no history for
        // either preposition unit. The finally block always sets it back to 1, regardless of its
        // earlier value.
        try {
            String filePath = "testdata/ascdata/id/singleTestCases/DeckingHistorySaTestSuite.testOutboundPrepositionDeckingHistory.xlsx";
            IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
            final Serializable blockGkey = writeModelToDatabase(excelModel);

            //Modify the value of the setting to turn off decking history generation at RF
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The parameter is written before the scheduler and the dispatcher run, so
                    // both see the disabled value.
                    InventoryTestUtils.createOrUpdateEcParameter("DEKHIS", "0");
                }
            });
            assertFalse("testN4KillSwtichDEKHIS(): 1", msg.containsMessage());

            // This reuses the preposition spreadsheet, so the same two preposition units are
            // checked.
            AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
            results2.assertSuccess();

            IAscModel resultsModel = results2.getResultsModel();

            IAscMove move1 = resultsModel.findFirstMoveForUnit(PRPOS_MOVE_UNIT_ID1);
            IAscMove move2 = resultsModel.findFirstMoveForUnit(PRPOS_MOVE_UNIT_ID2);
            Serializable ufvGkey1 = move1.getUnit().getUfvGkey();
            Serializable ufvGkey2 = move2.getUnit().getUfvGkey();

            //Simulate completing the moves
            runCheDispatcher();

            msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
                    UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(ufvGkey2);

                    UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard());
                    UnitYardVisit uyv2 = ufv2.getUyvForYard(ContextHelper.getThreadYard());

                    List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());
                    List<DeckingHistory> historyList2 = DeckingHistory.findDeckingHistoryForUnit(uyv2.getUyvGkey());
                    // With the switch at 0, both units must end with empty history lists.
                    assertTrue(historyList1.isEmpty());
                    assertTrue(historyList2.isEmpty());
                }
            });
            assertFalse("testN4KillSwtichDEKHIS(): 2", msg.containsMessage());
        } finally {

            //Changing the value of the setting to turn on decking history generation
            PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
            MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The value written back is 1, not a saved earlier value.
                    InventoryTestUtils.createOrUpdateEcParameter("DEKHIS", "1");
                }
            });
            assertFalse("testN4KillSwtichDEKHIS(): finally", msg.containsMessage());
        }
    }

    /**
     * The base class calls this override to get the scheduler configuration. Revision and
     * housekeeping are turned on only when a test has set its flag, and preposition is turned on
     * in every case.
     */
    @Override
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        // The base provider is adjusted in place, and nothing here turns an option off.
        AscTestConfigurationProvider configProvider = super.getAscidConfigProvider();

        if (_needRevisionEnabled) {
            configProvider.setRevisionEnabled(true);
        }

        if (_needHousekeepingEnabled) {
            configProvider.setHousekeepingEnabled(true);
        }
        //we will do the preposition by default in all tests
        configProvider.setPrepositionEnabled(true);

        return configProvider;
    }

    /**
     * Requires exactly two units with one history record each. Passing cases are any pair of
     * different phases with at least one SELECTED, such as SELECTED with CALCULATED. Two SELECTED
     * records fail on the first phase check.
     */
    private void assertTwoDeckingHistoryRecordsCreatedDifferentPhase(@NotNull List<UnitFacilityVisit> inUfvList) {
        // A list of any other size fails at once, before any index is read.
        assertEquals(2L, inUfvList.size());

        UnitYardVisit uyv1 = inUfvList.get(0).getUyvForYard(ContextHelper.getThreadYard());
        UnitYardVisit uyv2 = inUfvList.get(1).getUyvForYard(ContextHelper.getThreadYard());
        List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());
        List<DeckingHistory> historyList2 = DeckingHistory.findDeckingHistoryForUnit(uyv2.getUyvGkey());

        // More than one record for a unit, for example from a second dispatch, fails here.
        assertEquals(1L, historyList1.size());
        assertEquals(1L, historyList2.size());

        DeckingHistory dhRecord1 = historyList1.get(0);
        DeckingHistory dhRecord2 = historyList2.get(0);

        //Now we verify that the two decking history records are in different phases and one of them is in SELECTED
        //phase. The phase here simply indicate that one of the entries is made after the selection of slot is done and one
        //is before the selection so that we can compare the list of alternative slot scores

        assertFalse( dhRecord1.getDhPhase().equals(dhRecord2.getDhPhase()));
        // The records must differ in phase, and at least one of them must be SELECTED.
        assertTrue( DeckingHistoryRecordPhaseEnum.SELECTED .equals(dhRecord1.getDhPhase()) || DeckingHistoryRecordPhaseEnum.SELECTED.equals(dhRecord2.getDhPhase()));
    }
    /**
     * For target units each of the two units must have exactly one record, and both must be in the
     * CALCULATED phase, with no SELECTED record.
     */
    private void assertTwoDeckingHistoryRecordsCreatedCalculatedPhase(@NotNull List<UnitFacilityVisit> inUfvList) {
        assertEquals(2L, inUfvList.size());
        UnitYardVisit uyv1 = inUfvList.get(0).getUyvForYard(ContextHelper.getThreadYard());
        UnitYardVisit uyv2 = inUfvList.get(1).getUyvForYard(ContextHelper.getThreadYard());
        List<DeckingHistory> historyList1 = DeckingHistory.findDeckingHistoryForUnit(uyv1.getUyvGkey());
        List<DeckingHistory> historyList2 = DeckingHistory.findDeckingHistoryForUnit(uyv2.getUyvGkey());
        assertEquals(1L, historyList1.size());
        assertEquals(1L, historyList2.size());

        DeckingHistory dhRecord1 = historyList1.get(0);
        DeckingHistory dhRecord2 = historyList2.get(0);
        assertTrue(DeckingHistoryRecordPhaseEnum.CALCULATED.equals(dhRecord1.getDhPhase()));
        assertTrue(DeckingHistoryRecordPhaseEnum.CALCULATED.equals(dhRecord2.getDhPhase()));
    }

    //Sets the time stamp of the DH entity to a date satisfying the purge criteria
    private void setCutoffTimeSatisfyingPurgeCriteria(Serializable inGkey) {
        // The date comes from the base helper for the decking-history purge setting, so it meets
        // whatever cutoff that setting defines.
        final Date alarmTime = getValidDateForPurging(ArgoConfig.PURGE_DECKING_HISTORY);
        // This runs in its own yard-1111 session even when called from inside another callback.
        // assertTrueResponseSuccess checks that session's messages.
        MessageCollector mc = sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                DeckingHistory history = DeckingHistory.hydrate(inGkey);
                // Only the time stamp field is changed. The purge criteria tested here depend on
                // it alone.
                history.setFieldValue(MovesField.DH_TIME_STAMP, alarmTime);
            }
        });
        assertTrueResponseSuccess(mc);
    }

    /**
     * Returns the first String key, in the map's iteration order, that contains the penalty name.
     * For example, a key holding "SLTW4X" after a prefix gives indexOf greater than zero and is
     * returned. Non-String keys are skipped.
     */
    @SuppressWarnings("unchecked")
    private static String getScoreMapKey(@NotNull Map inScoreMap, @NotNull String inPenaltyName) {
        for (Object entry : inScoreMap.keySet()) {
            // Keys of other types are ignored, so a map whose keys are not strings yields no
            // match.
            if (entry instanceof String) {
                int index = ((String) entry).indexOf(inPenaltyName);
                if (index >= 0) {
                    return (String) entry;
                }
            }
        }
        // With no match the empty string is returned. The caller's lookup with that key is
        // expected to give null, which its assertNotNull rejects.
        return "";
    }

    /**
     * Replaces the INTRA_BLOCK_DECKER definition with one loaded from the strategy, data-provider
     * and test configuration-provider scripts. The resulting solution is kept so that
     * removeAddedDefaultProblemSolution can delete it.
     */
    private void switchToN4AllocationDetection() {
        //Replace the problem definition with the one using the test configuration provider
        sessionForYard1111().invokeRunnable( () -> OptimizationTestUtils.deleteProblemDefinition(getTestUserContextAtYrd1111(), HibernateApi.getInstance(), INTRABLOCKDECKER_PROBLEM_TYPE)).throwIfError();
        sessionForYard1111().invokeRunnable( () -> {
            try{
                // The loaded definition also names the slot-choice completion event and the
                // intra-block solve context classes. A BizViolation is only logged and leaves the
                // field null.
                _intraBlockDeckingAddedProblemSolution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
                    new File(INTRABLOCKDECKER_STRATEGY_FILE),
                    new File(INTRABLOCKDECKER_DATA_PROVIDER_FILE),
                    new File(INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE),
                    INTRABLOCKDECKER_PROBLEM_TYPE,
                    SlotChoiceCompletionEvent.class.getName(),
                    IntraBlockDeckerSolveContext.class.getName());
            } catch (BizViolation inBizViolation) {
               LOGGER.error(inBizViolation.getMessage());
            }
        }).throwIfError();    }
    /**
     * Deletes the solution added by switchToN4AllocationDetection. It does nothing when the field
     * is null, whether because the load failed or because it was already removed.
     */
    private void removeAddedDefaultProblemSolution() {
        PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
        MessageCollector msg = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                if (_intraBlockDeckingAddedProblemSolution != null) {
                    OptimizationTestUtils.deleteProblemSolution(getTestUserContextAtCpx11(),_intraBlockDeckingAddedProblemSolution);
                    // Clearing the field makes a second call a no-op.
                    _intraBlockDeckingAddedProblemSolution = null;
                }
            }
        });
        assertFalse("removeAddedDefaultProblemSolution", msg.containsMessage());
    }

    /**
     * Keys of the history records to back-date before the purge. The list is shared between
     * callbacks of testOutboundMoveSplit and cleared before each fill.
     */
    private List<Serializable> _dhKeyList = new ArrayList<Serializable>();
    /**
     * Yard visit key of the first split unit, set while verifying the records and read again after
     * the purge.
     */
    private Long _uyv1Key;
    /**
     * Read by getAscidConfigProvider. It is set only by the revision test and reset in setUp.
     */
    private boolean _needRevisionEnabled = false;
    /**
     * Read by getAscidConfigProvider. Both housekeeping tests set it before scheduling, and setUp
     * resets it.
     */
    private boolean _needHousekeepingEnabled = false;
    /**
     * Saved EC parameter values, written in the first housekeeping transaction and restored in its
     * finally block.
     */
    private String _ecParmPHTMHT;
    private String _ecParmPHTTTO;
    private String _ecParmPHTTAC;
    private String _ecParmPHTSIT;
    /**
     * The problem solution added for N4 allocation detection. It stays null unless the load
     * succeeded, and is nulled again once deleted.
     */
    private ProblemSolution _intraBlockDeckingAddedProblemSolution;

    //Unique IDs of the units that we require in the test
    private static final String REVIS_MOVE_UNIT_ID1 = "01XYRVSDH1";
    /**
     * Unit ids must match units in the spreadsheets, because moves are looked up by these exact
     * ids.
     */
    private static final String REVIS_MOVE_UNIT_ID2 = "01XYRVSDH2";

    /**
     * Split units used by both split tests, also looked up directly through the unit finder.
     */
    private static final String SPLIT_MOVE_UNIT_ID1 = "01XYSPLDH1";
    private static final String SPLIT_MOVE_UNIT_ID2 = "01XYSPLDH2";

    /**
     * Units in the refinement spreadsheet.
     */
    private static final String REFIN_MOVE_UNIT_ID1 = "01XYRFNDH1";
    private static final String REFIN_MOVE_UNIT_ID2 = "01XYRFNDH2";

    /**
     * Units in the preposition spreadsheet, shared by the preposition and kill-switch tests.
     */
    private static final String PRPOS_MOVE_UNIT_ID1 = "01XYPRPDH1";
    private static final String PRPOS_MOVE_UNIT_ID2 = "01XYPRPDH2";

    /**
     * Target units of the rehandle spreadsheet, expected to have CALCULATED records only.
     */
    private static final String TARGET_UNIT_ID1 = "01XYTRGDH1";
    private static final String TARGET_UNIT_ID2 = "01XYTRGDH2";

    /**
     * Units rehandled in the rehandle spreadsheet, expected to have the two-phase record pair.
     */
    private static final String REHANDLE_UNIT_ID1 = "01XYREHDH1";
    private static final String REHANDLE_UNIT_ID2 = "01XYREHDH2";

    /**
     * The single unit planned for housekeeping in the housekeeping spreadsheet.
     */
    private static final String HOUSEKEEPING_UNIT_ID = "01HK000001";

    //Some magic strings that will be required for verification
    private static final String REHANDLE_SOLVE_STRATEGY = "com.talbero.extension.decking.yard.RehandleDeckerSolveStrategy";
    /**
     * Expected class names in the SOLVE_STRATEGY, DATA_PROVIDER and CONFIG_PROVIDER detail fields.
     */
    private static final String INTRABLOCK_SOLVE_STRATEGY = "com.talbero.extension.decking.yard.IntraBlockDeckerSolveStrategy";
    private static final String DATA_PROVIDER = "com.talbero.extension.decking.yard.IntraBlockDeckerDefaultDataProvider";
    private static final String CONFIG_PROVIDER = "com.talbero.extension.decking.yard.IntraBlockDeckerDefaultConfigurationProvider";
    /**
     * Expected DECKING_STRATEGY detail value.
     */
    private static final String DECKING_STRATEGY = "Default";
    /**
     * Parameter-set labels: the export label when the treat-same setting is on or the unit is not
     * transship, and the transship label when the setting is off.
     */
    private static final String VESSEL_LABEL = "Departure by Vessel (Export)";
    private static final String TRANSSHIP_LABEL= "Arrival and Departure by Vessel (Transship)";
    /**
     * Labels for who assigned the allocation group in the outbound and inbound split tests.
     */
    private static final String XPS_N4FACT_SERVER_LABEL = "XPS N4FACT Server";
    private static final String N4_DECKING_LABEL = "N4 Decking";
    /**
     * Filter and group names expected when the test groups match the units.
     */
    private static final String ALL_LABEL = "All";
    private static final String AG_ALL_LABEL = "T/%/%/All";
    /**
     * Filter and group names expected when no allocation filters or groups were set up for the
     * units.
     */
    private static final String NA_LABEL = "Not available";
    private static final String AG_NA_LABEL ="E/%/%/Not available";

    //Common properties needed for the tests to switch to N4 decking allocation detection
    private static final String INTRABLOCKDECKER_PROBLEM_TYPE = "INTRA_BLOCK_DECKER";
    /**
     * Script paths passed to the problem-definition loader in switchToN4AllocationDetection.
     */
    private static final String INTRABLOCKDECKER_STRATEGY_FILE = "extension/system/IntraBlockDeckerSolveStrategy.groovy";
    private static final String INTRABLOCKDECKER_DATA_PROVIDER_FILE = "extension/system/IntraBlockDeckerDefaultDataProvider.groovy";
    private static final String INTRABLOCKDECKER_TEST_CONFIG_PROVIDER_FILE = "extension/test/IntraBlockDeckerTestConfigurationProvider.groovy";

    /**
     * Yard model code that setUp switches yard 1111 to before every test.
     */
    private static final String YARD_MODEL_CODE = "99454";

    /**
     * Set to INFO in setUp, so the debug branches in the unit lookups do not log.
     */
    private static final Logger LOGGER = Logger.getLogger(DeckingHistorySaTestSuite.class);
}
