package com.talbero.control.business.taskhandlers.qc.dischargebento;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.TestFixture;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.business.craneinventory.harness.CraneInventoryFixture;
import com.talbero.control.testharness.WorkInstructionFixture;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.testharness.LiveDataCacheMixin;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.YardModelFactory;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheFixture;
import com.talbero.yard.testharness.che.CheModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLongArray;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Validates correct functionality for all public methods defined in {@link AutoQcDischargeBentoSenderCacheDataAccessor} and
 * {@link AutoQcDischargeBentoSenderDbDataAccessor}.
 *
 * These tests are run twice; once with the live data cache enabled and again with it disabled. This verifies that both
 * implementations of the data accessor interface return the same data when the same query is made.
 */
@RunWith(Parameterized.class)
public class AutoQcDischargeBentoSenderDataAccessorSaTestSuite extends BaseN4Test implements LiveDataCacheMixin {

    /**
     * Each test in this class runs once for every row returned here, so a failure report names the
     * useLiveDataCache value it ran with.
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    @Parameterized.Parameters(name = "useLiveDataCache={0}")
    public static Collection<Object[]> parameters() {
        // Order is DB accessor first, then the cache accessor. Any new row must hold exactly one
        // Boolean, which goes into _useLiveDataCache.
        return Arrays.asList(new Object[][]{
                {false},
                {true}
        });
    }

    /**
     * With no index this receives element 0 of each parameter row. It must stay public so the
     * Parameterized runner can assign it.
     */
    @Parameterized.Parameter
    public Boolean _useLiveDataCache;

    /**
     * UNIT_REF_n contains UNIT_ID_n, and the helpers below depend on that pairing. UNIT_REF_1 is
     * the single-lift unit; UNIT_REF_2 and UNIT_REF_3 are the twin-lift pair.
     */
    private static final String UNIT_REF_1 = "QCF1_TEST11000010_REF";
    private static final String UNIT_REF_2 = "QCF1_TEST11000020_REF";
    private static final String UNIT_REF_3 = "QCF1_TEST11000030_REF";
    private static final String UNIT_ID_1 = "TEST11000010";
    private static final String UNIT_ID_2 = "TEST11000020";
    private static final String UNIT_ID_3 = "TEST11000030";
    /**
     * Single-lift events use transaction 200 and twin-lift events use 201. The count and lookup
     * assertions filter on these IDs, so the two values must differ.
     */
    private static final String SINGLE_UNIT_TRANSACTION_ID = "200";
    private static final String TWIN_UNIT_TRANSACTION_ID = "201";

    /**
     * Applies the value of the _useLiveDataCache field from the test parameters before running each test.
     */
    @Before
    public void configureLiveDataCache() {
        // This runs before every test, so the cache setting never carries over from the previous
        // parameter run.
        setLiveDataCacheEnabled(_useLiveDataCache);
    }

    @Override
    protected Collection<TestFixture> getFixtures() {
        return ImmutableList.of(CheFixture.INSTANCE, CraneInventoryFixture.INSTANCE, WorkInstructionFixture.INSTANCE);
    }

    @Test
    public void testWiForDischargeProcessing() {
        //  Write the following WIs to the database using QuayCraneInventoryModelBuilder:
        //  - WiMoveStageEnum.CARRY_READY (should be included in query)
        //  - WiMoveStageEnum.CARRY_UNDERWAY (should be included in query)
        //  - WiMoveStageEnum.PLANNED (should NOT be included in query)
        //  - WiMoveStageEnum.CARRY_READY with an updated actual sequence (should NOT be included in query)
        QuayCraneInventoryModelBuilder quayModel = QuayCraneInventoryModelBuilderFactory.craneInvBuilderWithSingleTrolley();

        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove_1 = quayModel.createDischargeMoveLength20()
                .withMoveStage(WiMoveStageEnum.CARRY_READY);
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove_2 = quayModel.createDischargeMoveLength20()
                .withMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        quayModel.createDischargeMoveLength20()
                .withMoveStage(WiMoveStageEnum.PLANNED);
        QuayCraneInventoryModelBuilder.QcMoveBuilder dischargeMove_4 = quayModel.createDischargeMoveLength20()
                .withMoveStage(WiMoveStageEnum.CARRY_READY);

        // The model must be written before the actual sequence update, because that update needs
        // the persisted WI gkey. Both must finish before the cache is rebuilt, or the cache would
        // hold stale WIs.
        harness().writeModel(quayModel);

        //  Update the wiActualSequence of the fourth WI
        updateWiActualSequence(dischargeMove_4.getWiGkey(), 2L);

        //  Rebuild the live data cache, if enabled
        rebuildLdcIfEnabled();

        //  Verify findWisForDischargeProcessing returns the expected WIs with all the expected fields
        session().openAndRun(() -> {
            //  Verify the expected WIs were returned
            List<ValueHolder> dischargeProcessingWis = getDataAccessor().findWisForDischargeProcessing();

            // Four WIs were written. PLANNED is excluded by its stage and the fourth by its
            // updated actual sequence, which leaves 1 and 2.
            Assert.assertEquals(2L, dischargeProcessingWis.size());

            //  Verify this query returns all the fields contained in
            //  AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredWorkInstructionFields()
            assertFieldsPresent(dischargeProcessingWis, AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredWorkInstructionFields());

            //  Verify that all WIs returned have the correct move stages
            List<WiMoveStageEnum> expectedWiMoveStages = Arrays.asList(WiMoveStageEnum.CARRY_READY, WiMoveStageEnum.CARRY_UNDERWAY);
            List<Long> expectedWiGkeys = Arrays.asList(dischargeMove_1.getWiGkey(), dischargeMove_2.getWiGkey());

            // Together with the size check of 2, these checks require both the stages and the
            // exact WI gkeys to match. A wrong WI with a valid stage therefore still fails.
            for (ValueHolder wi : dischargeProcessingWis) {
                Assert.assertTrue(expectedWiMoveStages.contains(wi.getFieldValue(MovesField.WI_MOVE_STAGE)));
                Assert.assertTrue(expectedWiGkeys.contains(wi.getFieldValue(MovesField.WI_GKEY)));
            }
        });
    }

    @Test
    public void testUnitRefsAndQcWasInTransaction() {
        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);

        CheBuilder qcCheBuilder = cheModel.createQcWithSingleTrolley();

        //  Write the updated CheModel to the db so we have data to require
        harness().writeModel(cheModel);

        //  Register a QCPL event and its reconciled copy for unit TEST11000010 with transaction ID 200.
        registerAndReconcileSingleUnitQcEvent(qcCheBuilder.getCheGkey(), "QCPL", UNIT_REF_1);

        //  Register QCPL events and their reconciled copies for units TEST11000020 and TEST11000030 with transaction ID 201.
        registerAndReconcileTwinUnitQcEvent(qcCheBuilder.getCheGkey(), "QCPL", UNIT_REF_2, UNIT_REF_3);

        //  Rebuild live data cache (if enabled) so all the required data can be queried
        rebuildLdcIfEnabled();

        // Expected rows per transaction: single lift is 1 event plus its reconciled copy, so 2.
        // Twin lift is 2 events plus 2 copies, so 4.
        assertEcEventCountInDatabase(qcCheBuilder.getCheId(), SINGLE_UNIT_TRANSACTION_ID, 2);
        assertEcEventCountInDatabase(qcCheBuilder.getCheId(), TWIN_UNIT_TRANSACTION_ID, 4);

        session().openAndRun(() -> {
            //  Verify that all unit IDs involved in the single lift for transaction 200 are returned
            List<ValueHolder> singleLiftUnitEcEvents = getDataAccessor().findUnitRefsAndQcWasInTransaction(qcCheBuilder.getCheId(), SINGLE_UNIT_TRANSACTION_ID);
            // The original and its reconciled copy share the unit reference, so transaction 200
            // yields one distinct value even though it has two rows.
            assertDistinctFieldValueCount(singleLiftUnitEcEvents, ArgoField.ECEVENT_UNIT_REFERENCE, 1);
            //  Verify the number of distinct work assignments involved in the single lift for transaction 200 (should be one)
            assertDistinctFieldValueCount(singleLiftUnitEcEvents, ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, 1);

            //  Verify that all unit IDs involved in the twin lift for transaction 201 are returned
            List<ValueHolder> twinLiftUnitEcEvents = getDataAccessor().findUnitRefsAndQcWasInTransaction(qcCheBuilder.getCheId(), TWIN_UNIT_TRANSACTION_ID);
            // Every registerEcEvent call creates its own work assignment. The twin lift therefore
            // spans two WAs, and the single lift, with its one registration, spans only one.
            assertDistinctFieldValueCount(twinLiftUnitEcEvents, ArgoField.ECEVENT_UNIT_REFERENCE, 2);
            //  Verify the number of distinct work assignments involved in the twin lift for transaction 201 (should be two)
            assertDistinctFieldValueCount(twinLiftUnitEcEvents, ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, 2);
        });
    }

    @Test
    public void testQcPutOnLaneAndFetchEvents() {
        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);

        CheBuilder qcCheBuilder = cheModel.createQcWithSingleTrolley();
        // The ASH is the CHE that owns the FTCH events. FTCH events get no transaction ID and are
        // not reconciled, so each unit has exactly one FTCH row.
        CheBuilder ashCheBuilder = cheModel.createAsh();

        //  Write the updated CheModel to the db so we have data to require
        harness().writeModel(cheModel);

        //  Register QCFL, QCPL, and FTCH events for both the single and twin lift units
        registerAndReconcileSingleUnitQcEvent(qcCheBuilder.getCheGkey(), "QCFL", UNIT_REF_1);
        // The QCFL events registered above must be excluded by the type filter in
        // findEcEventsOfTypeForUnitRefs. They exist to prove the filter works.
        registerAndReconcileSingleUnitQcEvent(qcCheBuilder.getCheGkey(), "QCPL", UNIT_REF_1);
        registerEcEvent(ashCheBuilder.getCheGkey(), "FTCH", null, UNIT_REF_1);
        registerAndReconcileTwinUnitQcEvent(qcCheBuilder.getCheGkey(), "QCFL", UNIT_REF_2, UNIT_REF_3);
        registerAndReconcileTwinUnitQcEvent(qcCheBuilder.getCheGkey(), "QCPL", UNIT_REF_2, UNIT_REF_3);
        registerEcEvent(ashCheBuilder.getCheGkey(), "FTCH", null, UNIT_REF_2);
        registerEcEvent(ashCheBuilder.getCheGkey(), "FTCH", null, UNIT_REF_3);

        //  Rebuild live data cache (if enabled) so all the required data can be queried
        rebuildLdcIfEnabled();

        session().openAndRun(() -> {
            //  Verify that findEcEventsOfTypeForUnitRefs correctly returns the Ecevents for QCPL and FTCH for the single lift
            String[] requiredQcTypeDesp = {"QCPL", "FTCH"};
            List<ValueHolder> singleLiftUnitEcEvents = getDataAccessor().findEcEventsOfTypeForUnitRefs(
                    requiredQcTypeDesp, new HashSet<>(Arrays.asList(UNIT_REF_1)));
            // Single lift: QCPL original, QCPL reconciled copy and one FTCH give 3. The two QCFL
            // rows must not be counted.
            Assert.assertEquals(3L, singleLiftUnitEcEvents.size());
            assertFieldsPresent(singleLiftUnitEcEvents, AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredEcEventFields());

            //  Verify that findEcEventsOfTypeForUnitRefs correctly returns the Ecevents for QCPL and FTCH for the twin lift
            List<ValueHolder> twinLiftUnitEcEvents = getDataAccessor().findEcEventsOfTypeForUnitRefs(
                    requiredQcTypeDesp, new HashSet<>(Arrays.asList(UNIT_REF_2, UNIT_REF_3)));
            // Twin lift: 2 QCPL originals, 2 QCPL copies and 2 FTCH give 6. The four QCFL rows
            // must not be counted.
            Assert.assertEquals(6L, twinLiftUnitEcEvents.size());
            assertFieldsPresent(twinLiftUnitEcEvents, AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredEcEventFields());
        });
    }

    @Test
    public void testDbAccessorReturnedIfCacheNotBuilt() {
        //  This method isn't relevant for db only queries
        if (!_useLiveDataCache) {
            // In DB mode the test returns at once and passes, since only the cache path can fall
            // back to the DB accessor.
            return;
        }

        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);
        cheModel.createQcWithSingleTrolley();

        //  Write the updated CheModel to the db so there is data to query
        harness().writeModel(cheModel);

        //  Invalidate the existing cache.  There is no cache built for the current test which is used to check that the DB
        //  data accessor will be returned.
        invalidateLiveDataCache();

        //  Clear all yard caches so we know that there is no cache open for the current test
        IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
        // The live data cache is invalidated first and the yard caches are then cleared, so no
        // cache is available when the provider is asked for an accessor.
        yardCacheProvider.clearCachesForAllYards();

        session().openAndRun(() -> {
            //  Verify that the DB data accessor is used if there is no cache created
            IAutoQcDischargeBentoSenderDataAccessorProvider dataProvider = (IAutoQcDischargeBentoSenderDataAccessorProvider)
                    PortalApplicationContext.getBean("autoQcDischargeBentoSenderDataAccessorProvider");
            // This calls the provider directly rather than getDataAccessor(), because that helper
            // would assert the cache accessor when useLiveDataCache is true.
            IAutoQcDischargeBentoSenderDataAccessor dataAccessor = dataProvider.getDataAccessor(
                    ContextHelper.getThreadUserContext(), (Long) ContextHelper.getThreadYardKey(), false);
            Assert.assertTrue(dataAccessor instanceof AutoQcDischargeBentoSenderDbDataAccessor);
        });
    }

    @Test
    public void testFindCheFromCheName() {
        //  Create one of each Che type to test the findCheByName query functionality
        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);

        CheBuilder qcCheBuilder = cheModel.createQcWithSingleTrolley();
        CheBuilder ascBuilder = cheModel.createAsc();
        CheBuilder agvBuilder = cheModel.createAgv();
        CheBuilder ashBuilder = cheModel.createAsh();
        // The SC is created as automated, unlike the other CHE types, which come from dedicated
        // builder methods.
        CheBuilder scBuilder = cheModel.createChe(CheKindEnum.SC)
                .withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, true);

        //  Write the updated CheModel to the db so we have data to require
        harness().writeModel(cheModel);

        //  Rebuild the cache (if enabled) so all objects can be retrieved
        rebuildLdcIfEnabled();

        //  Loop through each CheBuilder and assert the findCheByName query returns the expected metafields
        session().openAndRun(() -> {
            // Every lookup is by each builder's CHE name and is compared field by field with the
            // persisted Che.
            assertMetafieldsRetrievedByFindCheQuery(qcCheBuilder);
            assertMetafieldsRetrievedByFindCheQuery(ascBuilder);
            assertMetafieldsRetrievedByFindCheQuery(agvBuilder);
            assertMetafieldsRetrievedByFindCheQuery(ashBuilder);
            assertMetafieldsRetrievedByFindCheQuery(scBuilder);
        });
    }

    @Test
    public void testInvalidChesFromCheName() {
        //  The following scenarios will be tested here:
        //   - findCheByName is provided with a null CHE name
        //   - findCheByName is provided with a CHE name shared by more than one CHE
        //   - findCheByName is provided with a CHE name that doesn't exist
        //   - findCheByName is provided with a CHE name for an inactive CHE

        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);

        CheBuilder agv1Builder = cheModel.createAgv();
        CheBuilder agv2Builder = cheModel.createAgv();
        CheBuilder ashBuilder = cheModel.createAsh();

        //  Write the updated CheModel to the db so we have data to require
        harness().writeModel(cheModel);

        //  Update AGV 2 so it has the same short name as AGV 1.  Make ASH inactive.
        session().openAndRun(() -> {
            // Both changes are made in their own session, so they are committed before the cache
            // rebuild below reads them.
            Che agv2 = Che.findByGkey(agv2Builder.getCheGkey());
            Assert.assertNotNull(agv2);
            // After this, AGV 1's name is shared by two CHEs, so a lookup by that name must be
            // ambiguous and return null.
            agv2.setCheShortName(agv1Builder.getCheName());

            Che ash = Che.findByGkey(ashBuilder.getCheGkey());
            Assert.assertNotNull(ash);
            // An OBSOLETE life cycle state makes the ASH inactive, so a lookup by its name must
            // return null.
            ash.setLifeCycleState(LifeCycleStateEnum.OBSOLETE);
        });

        // The cache rebuild has to come after the duplicate-name and obsolete changes, or the
        // cache accessor would still see the old state.
        rebuildLdcIfEnabled();

        session().openAndRun(() -> {
            //  Verify that if the name is null, no CHE is returned
            ValueHolder cheVh = getDataAccessor().findCheByName(null);
            // A null name must yield null, not an exception.
            Assert.assertNull(cheVh);

            //  Verify that if more than one CHE has the provided name, no CHE is returned
            cheVh = getDataAccessor().findCheByName(agv1Builder.getCheName());
            Assert.assertNull(cheVh);

            //  Verify that if the name provided has no associated CHE, no CHE is returned
            cheVh = getDataAccessor().findCheByName("INVALID CHE NAME");
            Assert.assertNull(cheVh);

            //  Verify that if the name provided has an associated CHE but that CHE is inactive, no CHE is returned
            cheVh = getDataAccessor().findCheByName(ashBuilder.getCheName());
            Assert.assertNull(cheVh);
        });
    }

    @Test
    public void testFirstActiveWaForChe() {
        //  Create work assignments with the following move purposes and statuses
        //  - QC_MOVE and UNKNOWN  (QC)
        //  - TRANSFER_IN and SENDING  (ASC)
        //  - ITV_DELIVER and SENT  (AGV)
        //  - ITV_RECEIVE and ACCEPTED  (ASH)
        //  - ECS_MOVE and PENDING_REJECTION (automated SC)
        //  Each of the statuses tested should be classified as 'active' according to the WaStatusEnum logic

        //  Create one of each Che type to test the findFirstActiveWaForChe query functionality
        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);

        CheBuilder qcCheBuilder = cheModel.createQcWithSingleTrolley();
        CheBuilder ascBuilder = cheModel.createAsc();
        CheBuilder agvBuilder = cheModel.createAgv();
        CheBuilder ashBuilder = cheModel.createAsh();
        CheBuilder scBuilder = cheModel.createChe(CheKindEnum.SC)
                .withPropertyUnmodifiable(CheBuilder.CHE_IS_AUTOMATED, true);

        // Lambdas cannot assign to captured locals, so the gkeys are carried out of the session in
        // this fixed-size array. Slots 0 to 4 are QC, ASC, AGV, ASH and SC, in that order.
        AtomicLongArray waGkeys = new AtomicLongArray(5);

        //  Write the updated CheModel to the db so we have data to require
        harness().writeModel(cheModel);

        // The gkeys are read once outside the sessions, so the lambdas below capture effectively
        // final values.
        Long qcCheGkey = qcCheBuilder.getCheGkey();
        Long ascCheGkey = ascBuilder.getCheGkey();
        Long agvCheGkey = agvBuilder.getCheGkey();
        Long ashCheGkey = ashBuilder.getCheGkey();
        Long scCheGkey = scBuilder.getCheGkey();

        session().openAndRun(() -> {
            //  Register a work assignment for each Che
            WorkAssignment qcWa = WorkAssignment.create(Che.hydrate(qcCheGkey), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.QC_MOVE);
            WorkAssignment ascWa = WorkAssignment.create(Che.hydrate(ascCheGkey), WaStatusEnum.SENDING, WaMovePurposeEnum.TRANSFER_IN);
            WorkAssignment agvWa = WorkAssignment.create(Che.hydrate(agvCheGkey), WaStatusEnum.SENT, WaMovePurposeEnum.ITV_DELIVER);
            WorkAssignment ashWa = WorkAssignment.create(Che.hydrate(ashCheGkey), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_RECEIVE);
            WorkAssignment scWa = WorkAssignment.create(Che.hydrate(scCheGkey), WaStatusEnum.PENDING_REJECTION, WaMovePurposeEnum.ECS_MOVE);

            //  Keep a track of the work assignment GKeys for the test
            waGkeys.set(0, qcWa.getWorkassignmentGkey());
            waGkeys.set(1, ascWa.getWorkassignmentGkey());
            waGkeys.set(2, agvWa.getWorkassignmentGkey());
            waGkeys.set(3, ashWa.getWorkassignmentGkey());
            waGkeys.set(4, scWa.getWorkassignmentGkey());
        });

        rebuildLdcIfEnabled();

        session().openAndRun(() -> {
            //  Verify that the returned work assignment has the expected Gkey for each Che and that metafield values returned
            //  are correct.
            assertMetafieldsRetrievedByFindFirstActiveWaQuery(waGkeys.get(0), qcCheGkey);
            assertMetafieldsRetrievedByFindFirstActiveWaQuery(waGkeys.get(1), ascCheGkey);
            assertMetafieldsRetrievedByFindFirstActiveWaQuery(waGkeys.get(2), agvCheGkey);
            assertMetafieldsRetrievedByFindFirstActiveWaQuery(waGkeys.get(3), ashCheGkey);
            assertMetafieldsRetrievedByFindFirstActiveWaQuery(waGkeys.get(4), scCheGkey);
        });
    }

    @Test
    public void testNoActiveWaAndMultipleActiveWasForChe() {
        //  The following scenarios will be tested here:
        //  - The following CHEs do not have any active WAs.  findFirstActiveWaForChe should not return any WAs for these.
        //  - QC  (has no WAs)
        //  - ASC  (has 1 COMPLETED WA)
        //  - findFirstActiveWaForChe returns the correct Work Assignment when more than one active WA exists for the same CHE
        //  - AGV (has ACCEPTED and UNKNOWN WAs - the WA with the lowest gkey should be returned)
        //  - findFirstActiveWaForChe should return no result if a null CHE gkey is passed

        YardModel yardModel = YardModelFactory.smallAscBlockWithQcTz();
        CheModel cheModel = new CheModel(yardModel);

        CheBuilder qcCheBuilder = cheModel.createQcWithSingleTrolley();
        CheBuilder ascBuilder = cheModel.createAsc();
        CheBuilder agvBuilder = cheModel.createAgv();

        // Slots 0 and 1 hold the two AGV WAs and slot 2 holds the completed ASC WA. The QC gets
        // none.
        AtomicLongArray waGkeys = new AtomicLongArray(3);

        //  Write the updated CheModel to the db so we have data to require
        harness().writeModel(cheModel);

        Long qcCheGkey = qcCheBuilder.getCheGkey();
        Long ascCheGkey = ascBuilder.getCheGkey();
        Long agvCheGkey = agvBuilder.getCheGkey();

        session().openAndRun(() -> {
            //  Register two active work assignments for the AGV and one completed work assignment for the ASC.  The QC has none.
            WorkAssignment agvWa1 = WorkAssignment.create(Che.hydrate(agvCheGkey), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.ITV_DELIVER);
            WorkAssignment agvWa2 = WorkAssignment.create(Che.hydrate(agvCheGkey), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_DELIVER);
            WorkAssignment ascWa = WorkAssignment.create(Che.hydrate(ascCheGkey), WaStatusEnum.COMPLETED, WaMovePurposeEnum.TRANSFER_IN);

            //  Keep a track of the work assignment GKeys for the test
            waGkeys.set(0, agvWa1.getWorkassignmentGkey());
            waGkeys.set(1, agvWa2.getWorkassignmentGkey());
            waGkeys.set(2, ascWa.getWorkassignmentGkey());

            // This guards the precondition that the QC truly has no active WAs before its null
            // result is asserted.
            Assert.assertTrue("No active work assignments created for QC", getControlFinder().findActiveWAsForChe(Che.getChe(qcCheGkey)).isEmpty());
        });

        rebuildLdcIfEnabled();

        session().openAndRun(() -> {
            //  findFirstActiveWaForChe will be run with a null CHE gkey.  No WA should be returned
            ValueHolder waVh = getDataAccessor().findFirstActiveWaForChe(null);
            Assert.assertNull(waVh);

            //  Verify that the correct WA is returned for the CHE with multiple active WAs - the WA with the lowest gkey should
            //  be returned in this case
            waVh = getDataAccessor().findFirstActiveWaForChe(agvCheGkey);
            Long waGkeyFromVh = (Long) waVh.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
            // The expected WA is the lower of the two AGV gkeys, whichever was created first.
            Long expectedWaGkey = waGkeys.get(0) < waGkeys.get(1) ? waGkeys.get(0) : waGkeys.get(1);
            Assert.assertEquals(expectedWaGkey, waGkeyFromVh);
            assertMetafieldsRetrievedByFindFirstActiveWaQuery(expectedWaGkey, agvCheGkey);

            //  Verify there are no results returned if the CHE has no active work assignments
            waVh = getDataAccessor().findFirstActiveWaForChe(ascCheGkey);
            // A CHE with only a COMPLETED WA must return null, just like a CHE with no WAs.
            Assert.assertNull(waVh);
            waVh = getDataAccessor().findFirstActiveWaForChe(qcCheGkey);
            Assert.assertNull(waVh);
        });
    }

    /**
     * The bean is looked up on every call, and the returned accessor is checked against the
     * current parameter. A provider that picks the wrong implementation therefore fails every test
     * that queries data.
     */
    private IAutoQcDischargeBentoSenderDataAccessor getDataAccessor() {
        //  Get the data accessor provider bean from the application context
        IAutoQcDischargeBentoSenderDataAccessorProvider dataProvider = (IAutoQcDischargeBentoSenderDataAccessorProvider)
                PortalApplicationContext.getBean("autoQcDischargeBentoSenderDataAccessorProvider");
        //  Retrieve the appropriate data accessor for the current test parameters (either DB or cache)
        IAutoQcDischargeBentoSenderDataAccessor dataAccessor = dataProvider.getDataAccessor(
                ContextHelper.getThreadUserContext(), (Long) ContextHelper.getThreadYardKey(), false);
        assertDataAccessorInstance(dataAccessor);

        return dataAccessor;
    }

    /**
     * The cache is invalidated before the rebuild, so it reflects all DB writes made since the
     * last build. Call this after every write and before any query.
     */
    private void rebuildLdcIfEnabled() {
        //  Rebuild the live data cache (if enabled) so all the required data can be queried
        if (_useLiveDataCache) {
            invalidateLiveDataCache();
            rebuildLiveDataCache();
        }
    }

    private void assertDataAccessorInstance(@NotNull IAutoQcDischargeBentoSenderDataAccessor inDataAccessor) {
        if (_useLiveDataCache) {
            Assert.assertTrue(inDataAccessor instanceof AutoQcDischargeBentoSenderCacheDataAccessor);
        } else {
            Assert.assertTrue(inDataAccessor instanceof AutoQcDischargeBentoSenderDbDataAccessor);
        }
    }

    /**
     * Updates the actual sequence of the {@link WorkInstruction} with the provided GKey.
     *
     * @param inWiGkey      The gkey identifying the {@link WorkInstruction} to update.
     * @param inSeqNo       The seqno to set the specified work instructions actual sequence number to.
     *
     * @pre inWiGkey not null
     * @pre inSeqNo not null
     */
    private void updateWiActualSequence(@NotNull Serializable inWiGkey, @NotNull Long inSeqNo) {
        // The update runs in its own session, so it is committed before any later cache rebuild.
        session().openAndRun(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            Assert.assertNotNull(wi);
            wi.updateWiActualSequence(inSeqNo);
        });
    }

    /**
     * Registers a QC event and reconciles the {@link EcEvent} object created with the expected 'eceventUnitIdName' value
     * so that the {@link EcEvent} passes the findUnitRefsAndQcWasInTransaction query.
     *
     * @param inQcCheGkey       Used to retrieve the QC being tested
     * @param inTypeDesp        The type description comparing to the {@link EcEvent}
     * @param inUnitRefId       Used in registerEcEvent to link the {@link EcEvent} to the correct unit
     * @pre inQcCheGkey, inTypeDesc and inUnitRef are not null
     */
    private void registerAndReconcileSingleUnitQcEvent(@NotNull Long inQcCheGkey, @NotNull String inTypeDesp, @NotNull String inUnitRefId) {
        // The reconciled copy always gets UNIT_ID_1, whatever unit reference is passed. The
        // callers in this class only pass UNIT_REF_1.
        Long inEventGkey = registerEcEvent(inQcCheGkey, inTypeDesp, SINGLE_UNIT_TRANSACTION_ID, inUnitRefId);
        reconcileEcEvent(inEventGkey, UNIT_ID_1);
    }

    /**
     * Registers a QC event for each unit and reconciles the {@link EcEvent} objects created with the expected
     * 'eceventUnitIdName' values so that the {@link EcEvent}s pass the findUnitRefsAndQcWasInTransaction query.
     *
     * This method differs from registerAndReconcileSingleUnitQcEvent as this type of {@link EcEvent} requires the
     * 'eceventIsTwinMove' to be set before reconciliation.
     *
     * @param inQcCheGkey       Used to retrieve the QC being tested
     * @param inTypeDesp        The type description comparing to the {@link EcEvent}
     * @param inUnitRefId       Used in registerEcEvent to link the first {@link EcEvent} to the first unit
     * @param inTwinUnitRefId   Used in registerEcEvent to link the second {@link EcEvent} to the twin unit
     * @pre inQcCheGkey, inUnitRef and inTwinUnitRef are not null
     */
    private void registerAndReconcileTwinUnitQcEvent(@NotNull Long inQcCheGkey, @NotNull String inTypeDesp,
                                                     @NotNull String inUnitRefId, @NotNull String inTwinUnitRefId) {
        // The twin flag is set before reconciling, so the copy taken from the event carries it.
        // The first event is reconciled with UNIT_ID_2 and the second with UNIT_ID_3, matching
        // UNIT_REF_2 and UNIT_REF_3.
        Long inEventGkey_1 = registerEcEvent(inQcCheGkey, inTypeDesp, TWIN_UNIT_TRANSACTION_ID, inUnitRefId);
        setEcEventIsTwinMoveField(inEventGkey_1);
        reconcileEcEvent(inEventGkey_1, UNIT_ID_2);

        Long inEventGkey_2 = registerEcEvent(inQcCheGkey, inTypeDesp, TWIN_UNIT_TRANSACTION_ID, inTwinUnitRefId);
        setEcEventIsTwinMoveField(inEventGkey_2);
        reconcileEcEvent(inEventGkey_2, UNIT_ID_3);
    }

    /**
     * Registers an Ecevent to the database, which links the given QC and unit reference to Ecevents.
     *
     * @param inQcCheGkey       Used to retrieve the QC being tested
     * @param inUnitRef         String that unit description will be referenced by
     * @param inQcTypeDesp      String that QC type description will be referenced by
     * @param inTransId         Transaction ID for the given WI being mounted by the crane
     *
     * @pre inQcCheGkey, inUnitRef, inQcTypeDesc are not null
     * @return  The gkey of the created Ecevent
     */
    private Long registerEcEvent(@NotNull Long inQcCheGkey, @NotNull String inQcTypeDesp,
                                 @Nullable String inTransId, @NotNull String inUnitRef) {
        // openAndGet returns an untyped value, so the gkey is cast back to Long.
        return (Long) session().openAndGet(() -> {
            Che che = Che.hydrate(inQcCheGkey);
            // A new WA is created for every event. The distinct work assignment counts asserted in
            // the tests rely on this.
            WorkAssignment wa = WorkAssignment.create(che);

            IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
            // Only the first event in the returned list is kept and given a CHE ID and transaction
            // ID.
            EcEvent ecEvent = controlManager.registerEcEvent(inQcTypeDesp, new Date(), wa, inUnitRef).get(0);
            ecEvent.setEceventCheId(che.getCheId());
            // inTransId may be null (FTCH events), and such events never match the transaction
            // queries.
            ecEvent.setEceventTransactionId(inTransId);
            return ecEvent.getEceventGkey();
        });
    }

    /**
     * Saves a copy of the original Ecevent with the reconciled subtype and the required Unit ID field.
     *
     * @param inEventGkey   Used to fetch the original Ecevent
     * @param inUnitId      The ID of unit that should be present in the eceventUnitIdName field
     *
     * @pre Ecevent with the given gkey exists in the database
     */
    private void reconcileEcEvent(@NotNull Serializable inEventGkey, @NotNull String inUnitId) {
        session().openAndRun(() -> {
            EcEvent originalEvent = (EcEvent) HibernateApi.getInstance().load(EcEvent.class, inEventGkey);
            EcEvent reconcileEcEvent = (EcEvent) originalEvent.clone();
            // The copy keeps the original's unit reference and transaction. The tests count it as
            // a second row for the same transaction, and it gets its own unit ID name.
            reconcileEcEvent.setEceventSubType(44L);
            reconcileEcEvent.setEceventUnitIdName(inUnitId);
            // The copy is saved as a separate entity, so the original stays in place and both rows
            // are counted.
            getHibernateApi().save(reconcileEcEvent);
        });
    }

    /**
     * Sets the 'eceventIsTwinMove' field to true for the created Ecevent.
     *
     * @param inEventGkey   Used to fetch the Ecevent that will be updated
     *
     * @pre Ecevent with the given gkey exists in the database
     */
    private void setEcEventIsTwinMoveField(@NotNull Long inEventGkey) {
        session().openAndRun(() -> {
            EcEvent event = (EcEvent) HibernateApi.getInstance().load(EcEvent.class, inEventGkey);
            // No explicit save is made. The change to the loaded entity is persisted when the
            // session ends.
            event.setEceventIsTwinMove(true);
        });
    }

    /**
     * Attempts to fetch all Ecevents matching Che and transaction ID, to test that the expected Ecevents have been created
     * in the acting database.
     *
     * @param inQcCheId         Che ID for the QC being tested
     * @param inTransactionId   Transaction ID of the WI being executed in the Ecevent
     * @param inExpectedCount   The expected number of Ecevents that should be returned for the given parameters
     */
    private void assertEcEventCountInDatabase(@NotNull Long inQcCheId, @NotNull String inTransactionId, int inExpectedCount) {
        session().openAndRun(() -> {
            DomainQuery query = QueryUtils.createDomainQuery("EcEvent")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_ID, inQcCheId))
                    .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TRANSACTION_ID, inTransactionId));

            QueryResult result = getHibernateApi().findValuesByDomainQuery(query);
            // The comparison uses the total result count, so it checks how many rows match CHE and
            // transaction, not their contents.
            Assert.assertEquals(inExpectedCount, result.getTotalResultCount());
        });
    }

    /**
     * Fetches the number of distinct field values and asserts that it matches the expected value.
     *
     * @param inQueryResultVh   The result set
     * @param inFieldId         The field ID to analyse
     * @param inExpectedCount   Expected number of distinct values of the field
     */
    private void assertDistinctFieldValueCount(@NotNull List<ValueHolder> inQueryResultVh, @NotNull MetafieldId inFieldId,
                                               int inExpectedCount) {
        // The set collapses repeated values, so duplicate rows such as an original event and its
        // reconciled copy count once. A null field value counts as one distinct value.
        Set<Object> qcFieldValue = new HashSet<>();
        for (ValueHolder result : inQueryResultVh) {
            qcFieldValue.add(result.getFieldValue(inFieldId));
        }

        Assert.assertEquals(inExpectedCount, qcFieldValue.size());
    }

    /**
     * Validates that all fields in the provided required field list are returned in each result.
     *
     * @param inResult                  The value holders returned by the query.
     * @param inRequiredFields          List of the metafields that should be present in the result set.
     */
    private void assertFieldsPresent(@NotNull List<ValueHolder> inResult, @NotNull MetafieldIdList inRequiredFields) {
        for (ValueHolder result : inResult) {
            // An empty result list passes this check vacuously, so callers assert the size
            // separately.
            Assert.assertTrue(result.getFields().containsAllFields(inRequiredFields));
        }
    }

    /**
     * Asserts that all metafields configured for the findCheByName query are returned for the provided Che builder.
     * Asserts that the value of each field in the retrieved database entity matches the value in the value holder
     * returned by the query.
     *
     * @param inCheBuilder Used to fetch the corresponding {@link Che} object from the database to act as the
     *                     reference values (the entity and value holder should match)
     */
    private void assertMetafieldsRetrievedByFindCheQuery(@NotNull CheBuilder inCheBuilder){
        Che che = Che.getChe(inCheBuilder.getCheGkey());
        ValueHolder cheVh = getDataAccessor().findCheByName(inCheBuilder.getCheName());

        Assert.assertNotNull(che);
        Assert.assertNotNull(cheVh);
        // The value holder must first contain every required field. Then each field is compared
        // with the entity, so a field that is present but wrong still fails.
        Assert.assertTrue(cheVh.getFields().containsAllFields(AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredCheFields()));

        for (MetafieldId cheMetafieldId : AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredCheFields()) {
            Assert.assertEquals(che.getFieldValue(cheMetafieldId), cheVh.getFieldValue(cheMetafieldId));
        }
    }

    /**
     * Asserts that all metafields configured for the findFirstActiveWaForChe query are returned for the provided Che.
     * Asserts that the value of each field in the retrieved database entity matches the value in the value holder
     * returned by the query.
     *
     * @param inWaGkey      The expected gkey of the WA that should be returned by the query for the provided CHE.
     * @param inCheGkey     The GKey for the Che, used to query the WA to be asserted.
     *
     * @pre All provided parameters are not null
     */
    private void assertMetafieldsRetrievedByFindFirstActiveWaQuery(@NotNull Long inWaGkey, @NotNull Long inCheGkey) {
        // The WA is hydrated by the expected gkey, while the query goes by CHE gkey. Matching
        // values therefore prove the query picked that WA.
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        ValueHolder waVh = getDataAccessor().findFirstActiveWaForChe(inCheGkey);

        Assert.assertNotNull(wa);
        Assert.assertNotNull(waVh);
        Assert.assertTrue(waVh.getFields().containsAllFields(AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredWorkAssignmentFields()));

        for (MetafieldId waMetafieldId : AbstractAutoQcDischargeBentoSenderDataAccessor.getRequiredWorkAssignmentFields()) {
            Assert.assertEquals(wa.getFieldValue(waMetafieldId), waVh.getFieldValue(waMetafieldId));
        }
    }

    @NotNull
    private static IControlFinder getControlFinder() {
        return (IControlFinder) Roastery.getBean("controlFinder");
    }

    private static final Logger LOGGER = Logger.getLogger(AutoQcDischargeBentoSenderDataAccessorSaTestSuite.class);
}
