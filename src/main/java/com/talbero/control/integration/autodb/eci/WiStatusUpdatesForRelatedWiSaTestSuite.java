package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.esb.autodb.transformers.WiStatusBusEventToEciMessageGenerator;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.control.util.IMatcher;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.yard.business.model.Berth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Regression.Control test suite that tests the manner in which two related work instruction status (WI_STATUS) Sequenced
 * Action (SA) objects succeed each other in having the bin and tier number updated.
 *
 */
public class WiStatusUpdatesForRelatedWiSaTestSuite extends AutoDbTestCase {

    /**
     * This query has no filter and counts every row in the table. That is why setUp truncates
     * WORK_INSTRUCTION_STATUS and the waits below expect exactly the number of planned units.
     */
    private static final String SQL_WIS_ORDER_BY_SEQ = "select * from WORK_INSTRUCTION_STATUS order by ORDER_SEQ asc ";
    private static final String SQL_WIS_C_S_S_S =
            "select * from WORK_INSTRUCTION_STATUS where (CONTAINER_ID = '%s' and ORDER_SEQ = '%s')";
    private static final String SQL_WIS_MOVE_STAGE =
            "select * from WORK_INSTRUCTION_STATUS where (CONTAINER_ID = '%s' and MOVE_STAGE = '%s')";

    /**
     * This flag is static, so it is shared by every instance of this suite. The QC, berth and bin
     * model setup below runs only while it is false.
     */
    private static boolean _testEnvInitialized;

    /**
     * Create a test case with the given string name
     *
     * @param inTestName String, name of the test case
     */
    public WiStatusUpdatesForRelatedWiSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Create fixtures and enable bus event distribution for work instruction status message generation
     * @throws Exception In the event of an exceptional circumstance(s)
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // skip setting up fixtures if ECI not initialized
        if(!isEciInitialized()) {
            return;
        }
        // Turn on debug logging
        LogUtils.setLogLevel(WiStatusBusEventToEciMessageGenerator.class, Level.DEBUG);
        setUpSpecialDebugLevels();

        // enable bus event publications.
        EventBusTestUtils.setEventDistribution(true);

        // Set up the QC
        if (!_testEnvInitialized) {
            // The vessel visit is berthed and the QC is given a point of work before the bin model
            // exists. The bin model is then generated outside this session and adjusted in a
            // second one.
            sessionForYard1111().invokeRunnable(() -> {
                CarrierVisit cv = createTestVesselVisit(VV_WITH_BIN_MODEL_HANJIN, VESSEL_CLASS_ID_HANJIN, LINE_ID_HANJIN);
                Berth berth = ControlTestUtils.createBerth();
                ControlTestUtils.placeVesselVisitOnBerth(cv, berth);
                Che qcChe = ControlTestUtils.initQcChe(QC101, QCTP);
                assertNotNull(qcChe);
                PointOfWork pow = PointOfWork.findPowByChe(qcChe);
                assertNotNull(pow);
            })
                          .throwIfError();
            // The gkey is captured by the next lambda to load the same bin model in the second
            // session.
            Serializable binModelGkey =
                    ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass(VESSEL_CLASS_ID_HANJIN, HANJIN_SHIP_FILE_LOCATION);
            assertNotNull(binModelGkey);

            sessionForYard1111().invokeRunnable(() -> {
                VesselClass vesselClass = VesselClass.findVesselClassById(VESSEL_CLASS_ID_HANJIN);
                assertNotNull(vesselClass);
                assertNotNull(vesselClass.getVesclassBinModel());
                // Set the Hanjin bin model's LCG_MODE to known
                ShipBinModel binModel = (ShipBinModel) HibernateApi.getInstance().load(ShipBinModel.class, binModelGkey);
                // LCG_MODE is set to KNOWN on the bin model generated from
                // HANJIN_SHIP_FILE_LOCATION.
                binModel.setFieldValue(VesselField.LCG_MODE_ENUM, ShipLcgsModeEnum.KNOWN);
            })
                          .throwIfError();
        }

        // purge work instructions
        purgeAllWorkInstructions();
        purgeAllUnitsOnVessel(VV_WITH_BIN_MODEL_HANJIN);
        purgeUnits(UNITS);

        // wipe clean the autodb databases
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");
    }

    /**
     * Tear down after test
     * @throws Exception to calling code in the case of an exceptional code path
     */
    @Override
    protected void tearDown() throws Exception {
        try {
            super.tearDown();
        } finally {
            // These cleanups sit in finally so they run even when super.tearDown throws. The loop
            // switches off every component any test of this instance activated.
            EventBusTestUtils.setEventDistribution(true);
            for (final MuleTestComponent muleTestComponent : _testComponents) {
                muleTestComponent.setActive(false);
                muleTestComponent.setEventCallback(null);
            }

            // This restores the package levels recorded in setUpSpecialDebugLevels. When setUp
            // returned early, the map is empty and nothing changes.
            tearDownSpecialDebugLevels();
        }
    }

    /**
     * Test case to ensure that the related Sequenced Action objects are both updated (are sent updates regarding the
     * tier + bin assignments).
     * @throws BizViolation If an assertion happened in the try block
     */
    public void testSwapUpdatesRelatedWi() throws BizViolation {
        // fail test if ECI not available
        failIfNoAutoDbOrTeamsEci();

        // generate a bunch of wis
        @SuppressWarnings("unchecked") Map<Serializable, Serializable> seqWiMap = (Map<Serializable, Serializable>)
                sessionForYard1111().invokeCallable(() -> planUnits(UNITS, POSITIONS))
                                    .throwIfError()
                                    .getResult();
        // verify that the initial work instruction statuses look good
        @SuppressWarnings("unchecked") List<Map<String, Object>> wiInitialOrderings = (List<Map<String, Object>>)
                submitSqlAndAwaitExpectedResultCount(10, SQL_WIS_ORDER_BY_SEQ);
        // The logical predecessor is the container one sequence earlier, and the first in sequence
        // has none. For example, sequence 3 (RMCU3000003) expects logical predecessor RMCU2000002
        // and physical predecessor RMCU1000001.
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(0),
                1,
                "RMCU1000001",
                null,
                null);
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(8),
                9,
                "RMCU9000009",
                "RMCU7000007",
                "RMCU8000008");
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(1),
                2,
                "RMCU2000002",
                null,
                "RMCU1000001");
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(2),
                3,
                "RMCU3000003",
                "RMCU1000001",
                "RMCU2000002");
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(9),
                10,
                "RMCU1000010",
                "RMCU8000008",
                "RMCU9000009");

        // set up the ECI message collector
        Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<>(64);
        MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL,
                PROCESS_ECI_MESSAGES_TEST_COMPONENT);
        // The component is registered so tearDown deactivates it and clears its callback even when
        // the test fails before reaching the lines that do so.
        _testComponents.add(testComponent);
        testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
        testComponent.setActive(true);

        // issue a swap to trigger sequence updates (swap 1 and 9)
        sessionForYard1111().invokeRunnable(() -> {
            // The map keys are Long, hence 1L and 9L; an int literal would autobox to Integer and
            // return null.
            WorkInstruction wi1 = WorkInstruction.hydrate(seqWiMap.get(1L));
            WorkInstruction wi9 = WorkInstruction.hydrate(seqWiMap.get(9L));
            Preconditions.checkNotNull(wi1);
            Preconditions.checkNotNull(wi9);

            // Swapping sequence 1 with 9 changes the predecessor of every status that named either
            // container. That is what the row and message checks below expect.
            swapSequenceAndPosition(wi1, wi9);
        })
                            .throwIfError();
        // wait for the update to happen
        @SuppressWarnings("unchecked") List<Map<String, Object>> wiSwappedOrderings = null;
        // %s places the sequence inside quotes, so the query compares ORDER_SEQ with the text '1'.
        String sql =
                String.format(SQL_WIS_C_S_S_S, "RMCU9000009", 1);
        // The row for RMCU9000009 at ORDER_SEQ 1 appearing is taken as the sign that the swap has
        // reached the database. Only after that is the collector switched off, so messages
        // arriving later are not collected.
        submitSqlAndAwaitExpectedResultCount(1, sql);
        // Turn off the ECI test component
        testComponent.setActive(false);
        testComponent.setEventCallback(null);
        // verify that the swapped status messages look good
        wiSwappedOrderings = (List<Map<String, Object>>) submitSqlAndAwaitExpectedResultCount(10,
                SQL_WIS_ORDER_BY_SEQ);
        // After the swap, RMCU9000009 holds sequence 1 with no predecessors. Every row that named
        // RMCU1000001 as a predecessor before the swap now names RMCU9000009, and the reverse.
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(0),
                1,
                "RMCU9000009",
                null,
                null);
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(8),
                9,
                "RMCU1000001",
                "RMCU7000007",
                "RMCU8000008");
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(1),
                2,
                "RMCU2000002",
                null,
                "RMCU9000009");
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(2),
                3,
                "RMCU3000003",
                "RMCU9000009",
                "RMCU2000002");
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(9),
                10,
                "RMCU1000010",
                "RMCU8000008",
                "RMCU1000001");

        // verify that the maps conform to the swapped work queue status
        assertExactlyOneMapGroupFound(
                // pass in a copy so that any changes to the base collection do not affect the results in any way shape
                // or form
                new ArrayList<>(eciMessagesCollection),
                // all matchers
                new IMatcher[]{
                        // the matcher for the final update for the destination work instruction
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU9000009",
                                "ORDERSEQ",
                                1)),

                        // matcher for source work instruction
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU1000001",
                                "ORDERSEQ",
                                9)),

                        // matchers for upstream work instructions
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU2000002",
                                "LOGICALPREDECESSOR",
                                "RMCU9000009")),
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU3000003",
                                "LOGICALPREDECESSOR",
                                "RMCU2000002",
                                "PHYSICALPREDECESSOR",
                                "RMCU9000009")),

                        // matchers for the downstream work instruction
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU1000010",
                                "LOGICALPREDECESSOR",
                                "RMCU1000001",
                                "PHYSICALPREDECESSOR",
                                "RMCU8000008"))
                });
    }

    /**
     * Test case to ensure that when work instructions without a valid bin and tier are swapped, the logical
     * predecessors are updated and no physical predecessors are assigned.
     * @throws BizViolation If an assertion is violated in the test.
     */
    public void testSwapIgnoresWiWithInvalidBinAndTier() throws BizViolation {
        // fail test if ECI not available
        failIfNoAutoDbOrTeamsEci();

        @SuppressWarnings("unchecked") Map<Serializable, Serializable> seqWiMap = (Map<Serializable, Serializable>)
                sessionForYard1111().invokeCallable(() -> {
            String[] units = {"RMCU1000001", "RMCU2000002", "RMCU3000003", "RMCU4000004"};
            // All four units share one position. The checks below expect every physical
            // predecessor to stay null while logical predecessors still follow the sequence.
            String[] positions = {"49B", "49B", "49B", "49B"};

            return planUnits(units, positions);
        })
                                    .throwIfError()
                                    .getResult();
        // verify that the initial work instruction statuses look good
        @SuppressWarnings("unchecked") List<Map<String, Object>> wiInitialOrderings = (List<Map<String, Object>>)
                submitSqlAndAwaitExpectedResultCount(4, SQL_WIS_ORDER_BY_SEQ);
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(0),
                1,
                "RMCU1000001",
                null,
                null);
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(1),
                2,
                "RMCU2000002",
                null,
                "RMCU1000001");
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(2),
                3,
                "RMCU3000003",
                null,
                "RMCU2000002");
        assertPhysicalAndLogicalSuccessor(wiInitialOrderings.get(3),
                4,
                "RMCU4000004",
                null,
                "RMCU3000003");

        // set up the ECI message collector
        Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<>(64);
        MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL,
                PROCESS_ECI_MESSAGES_TEST_COMPONENT);
        _testComponents.add(testComponent);
        testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
        testComponent.setActive(true);

        // issue a swap to trigger sequence updates (swap 1 and 3)
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(seqWiMap.get(1L));
            WorkInstruction wi3 = WorkInstruction.hydrate(seqWiMap.get(3L));
            Preconditions.checkNotNull(wi1);
            Preconditions.checkNotNull(wi3);
            // Swapping sequence 1 with 3 leaves RMCU2000002 at sequence 2, but its logical
            // predecessor changes to RMCU3000003.
            swapSequenceAndPosition(wi1, wi3);
        })
                            .throwIfError();
        // wait for the update to happen
        String sql = String.format(SQL_WIS_C_S_S_S, "RMCU3000003", 1);
        // Once RMCU3000003 shows ORDER_SEQ 1, the swap is taken as applied and collection stops.
        submitSqlAndAwaitExpectedResultCount(1, sql);
        // Turn off the ECI test component
        testComponent.setActive(false);
        testComponent.setEventCallback(null);

        // verify that the swapped status messages look good
        @SuppressWarnings("unchecked") List<Map<String, Object>> wiSwappedOrderings =
                (List<Map<String, Object>>) submitSqlAndAwaitExpectedResultCount(4, SQL_WIS_ORDER_BY_SEQ);
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(0),
                1,
                "RMCU3000003",
                null,
                null);
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(1),
                2,
                "RMCU2000002",
                null,
                "RMCU3000003");
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(2),
                3,
                "RMCU1000001",
                null,
                "RMCU2000002");
        assertPhysicalAndLogicalSuccessor(wiSwappedOrderings.get(3),
                4,
                "RMCU4000004",
                null,
                "RMCU1000001");

        // verify that the maps conform to the swapped work queue status
        assertExactlyOneMapGroupFound(
                // pass in a copy so that any changes to the base collection do not affect the results in any way shape
                // or form
                new ArrayList<>(eciMessagesCollection),
                // all matchers
                new IMatcher[]{
                        // the matcher for the final update for the destination work instruction
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU3000003",
                                "ORDERSEQ",
                                1)),

                        // matcher for source work instruction
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU1000001",
                                "ORDERSEQ",
                                3,
                                "LOGICALPREDECESSOR",
                                "RMCU2000002")),

                        // matchers for upstream work instructions
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU2000002",
                                "LOGICALPREDECESSOR",
                                "RMCU3000003")),

                        // matchers for the downstream work instruction
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU4000004",
                                "LOGICALPREDECESSOR",
                                "RMCU1000001"))
                });
    }

    /**
     * Perform a test to ensure that if there is a single load and it is moved to CARRY_UNDERWAY then the WI_STATUS will
     * reflect just the container in question and there will be no other especially the twin to it
     * @throws BizViolation If there is a biz violation during the test run
     */
    public void testNoTwinTandemCompanionIncludedForSingleWi() throws BizViolation {
        // fail if ECI not available
        failIfNoAutoDbOrTeamsEci();
        // Plan a single load
        @SuppressWarnings("unchecked") Serializable wiGkey = (Serializable) sessionForYard1111().
                invokeCallable(() -> {
                    Serializable wiGkey1 = ControlLoadDischargeTestUtils.planSingleLoad(VV_WITH_BIN_MODEL_HANJIN,
                            QC101,
                            UNITS[0],
                            POSITIONS[0]);
                    WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
                    Preconditions.checkNotNull(wi1);
                    wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
                    return wiGkey1;
                }).throwIfError().getResult();
        endHibernate();

        // wait until the result is found
        submitSqlAndAwaitExpectedResultCount(1, SQL_WIS_ORDER_BY_SEQ);
        // set up the ECI message collector
        Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<>(1);
        MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL,
                PROCESS_ECI_MESSAGES_TEST_COMPONENT);
        _testComponents.add(testComponent);
        testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
        testComponent.setActive(true);

        // make the move stage update
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey);
            Preconditions.checkNotNull(wi1);

            // Only this single work instruction exists. The group assertion below needs one group
            // whose single matcher hits exactly once, and a group may not be short of messages.
            wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        })
                            .throwIfError();
        // wait for the update to happen
        String sql = String.format(SQL_WIS_MOVE_STAGE, UNITS[0], "CARRY_UNDERWAY");
        // This waits on MOVE_STAGE rather than the row count, because the row for this unit
        // already exists.
        submitSqlAndAwaitExpectedResultCount(1, sql);
        // Turn off the ECI test component
        testComponent.setActive(false);
        testComponent.setEventCallback(null);

        // The copy is taken after the component is inactive, so the assertion works on a fixed set
        // of groups.
        assertExactlyOneMapGroupFound(new ArrayList<>(eciMessagesCollection),
                                      new IMatcher[] {
                                              new StringObjectMapMatcher(ImmutableMap.of(
                                                      "ECIMESSAGETYPE", "work_instruction_status",
                                                      "CONTAINERID", UNITS[0], "MOVESTAGE", "CARRY_UNDERWAY"))
                                      });
    }

    /**
     * Test to ensure that when a WI_STATUS message update is made for a twinlift container, the twin companion
     * WI_STATUS object will be included in the message sent out to the ECI along with the CARRY_UNDERWAY update
     *
     * @throws BizViolation If an expected assertion failed in the test.
     */
    public void testTwinCompanionIncludedInWiStatusMessage() throws BizViolation {
        // Fail if ECI isn't available
        failIfNoAutoDbOrTeamsEci();
        // Plan a twin discharge
        @SuppressWarnings("unchecked") Serializable[] wiGkeys = (Serializable[]) sessionForYard1111().invokeCallable(() -> {
                final ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails1 = new ControlLoadDischargeTestUtils.UnitPlanDetails(UNITS[0],
                                                                                                            "050382",
                                                                                                            "EQPC",
                                                                                                            true);
                final ControlLoadDischargeTestUtils.UnitPlanDetails unitPlanDetails2 = new ControlLoadDischargeTestUtils.UnitPlanDetails(UNITS[1],
                                    "070382",
                        "EQPC",
                        true);

            // The assertions below expect gKeys[0] to belong to UNITS[0] and gKeys[1] to UNITS[1],
            // in the order the details are passed.
            Serializable[] gKeys = ControlLoadDischargeTestUtils.planTwinDsch(VV_WITH_BIN_MODEL_HANJIN,
                    QC101,
                            unitPlanDetails1,
                            unitPlanDetails2);
            WorkInstruction wi1 = WorkInstruction.hydrate(gKeys[0]);
            WorkInstruction wi2 = WorkInstruction.hydrate(gKeys[1]);

            Preconditions.checkNotNull(wi1);
            Preconditions.checkNotNull(wi2);
            wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
            wi2.setEstimatedMoveTime(ArgoUtils.timeNow());

            return gKeys;
        }).throwIfError().getResult();

        // wait for the status updates to happen
        submitSqlAndAwaitExpectedResultCount(2, SQL_WIS_ORDER_BY_SEQ);

        // Set up the simulated ECI
        Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<>(2);
        MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL,
                PROCESS_ECI_MESSAGES_TEST_COMPONENT);
        _testComponents.add(testComponent);
        testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
        testComponent.setActive(true);

        // Update the move stage to CARRY_UNDERWAY
        sessionForYard1111().invokeRunnable(() -> {
            // Only the second twin changes move stage. The expected group must still carry the
            // first twin's status, matched on ORDERSEQ 1.
            WorkInstruction wi2 = WorkInstruction.hydrate(wiGkeys[1]);
            Preconditions.checkNotNull(wi2);
            wi2.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        })
                            .throwIfError();

        String sql = String.format(SQL_WIS_MOVE_STAGE, UNITS[1], "CARRY_UNDERWAY");
        // This waits for the CARRY_UNDERWAY row of the moved twin only; the companion's row
        // already exists from planning.
        submitSqlAndAwaitExpectedResultCount(1, sql);
        testComponent.setActive(false);
        testComponent.setEventCallback(null);

        // Check that two rows were generated
        assertExactlyOneMapGroupFound(new ArrayList<>(eciMessagesCollection),
                new IMatcher[]{
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU1000001",
                                "ORDERSEQ",
                                1)),
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                "RMCU2000002",
                                "MOVESTAGE",
                                "CARRY_UNDERWAY"))
                });
    }

    /**
     * Check that when one container of a quad discharge is moved to CARRY_UNDERWAY, all of its quad companions are
     * included in the WI_STATUS message sent out to the ECI
     * @throws BizViolation If a biz violation is encountered during test execution
     */
    public void testQuadCompanionsIncludedInWiStatusMessage() throws BizViolation {
        // Fail if ECI isn't available
        failIfNoAutoDbOrTeamsEci();
        // Plan a quad discharge
        @SuppressWarnings("unchecked") Serializable[] wiGkeys = (Serializable[]) sessionForYard1111()
                .invokeCallable(() -> {
                    String units[] = {"RMCU1000001", "RMCU2000002", "RMCU3000003", "RMCU4000004"};
                    String positions[] = {"050382", "070382", "050582", "070582"};

                    Serializable[] gkeys1 =
                            ControlLoadDischargeTestUtils.planQuadDischarge(VV_WITH_BIN_MODEL_HANJIN, QC101, units, positions);
                    WorkInstruction wi1 = WorkInstruction.hydrate(gkeys1[0]);
                    WorkInstruction wi2 = WorkInstruction.hydrate(gkeys1[1]);
                    WorkInstruction wi3 = WorkInstruction.hydrate(gkeys1[2]);
                    WorkInstruction wi4 = WorkInstruction.hydrate(gkeys1[3]);

                    Preconditions.checkNotNull(wi1);
                    Preconditions.checkNotNull(wi2);
                    Preconditions.checkNotNull(wi3);
                    Preconditions.checkNotNull(wi4);

                    wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
                    wi2.setEstimatedMoveTime(ArgoUtils.timeNow());
                    wi3.setEstimatedMoveTime(ArgoUtils.timeNow());
                    wi4.setEstimatedMoveTime(ArgoUtils.timeNow());

                    return gkeys1;
                }).throwIfError().getResult();

        // wait for the status updates to happen
        submitSqlAndAwaitExpectedResultCount(4, SQL_WIS_ORDER_BY_SEQ);

        // Set up the simulated ECI
        Collection<Collection<Map<String, Object>>> eciMessagesCollection = new ArrayList<>(4);
        MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL,
                PROCESS_ECI_MESSAGES_TEST_COMPONENT);
        _testComponents.add(testComponent);
        testComponent.setEventCallback(createEciMessagePayloadCollectorCallback(eciMessagesCollection));
        testComponent.setActive(true);

        // Update the move stage to CARRY_UNDERWAY
        sessionForYard1111().invokeRunnable(() -> {
            // Only the third container changes stage. The expected group must also carry the other
            // three, matched on ORDERSEQ 1, 2 and 4.
            WorkInstruction wi3 = WorkInstruction.hydrate(wiGkeys[2]);
            Preconditions.checkNotNull(wi3);
            wi3.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        })
                            .throwIfError();

        // The session is ended before polling the database for the CARRY_UNDERWAY row.
        endHibernate();
        String sql = String.format(SQL_WIS_MOVE_STAGE,
                UNITS[2],
                "CARRY_UNDERWAY");
        submitSqlAndAwaitExpectedResultCount(1, sql);
        testComponent.setActive(false);
        testComponent.setEventCallback(null);



        // Check that four rows were generated
        assertExactlyOneMapGroupFound(new ArrayList<>(eciMessagesCollection),
                new IMatcher[]{
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                UNITS[0],
                                "ORDERSEQ",
                                1)),
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                UNITS[1],
                                "ORDERSEQ",
                                2)),
                        new StringObjectMapMatcher(ImmutableMap.of("ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                UNITS[2],
                                "MOVESTAGE",
                                "CARRY_UNDERWAY")),
                        new StringObjectMapMatcher(ImmutableMap.of(
                                "ECIMESSAGETYPE",
                                "work_instruction_status",
                                "CONTAINERID",
                                UNITS[3],
                                "ORDERSEQ",
                                4))
                });
    }

    /**
     * Assert that within the supplied collection of map groups, there is exactly one map group element that yields one
     * (1) match for each supplied matcher.
     *
     * @param inMapGroups   Collection of map groups, each group being a collection of maps
     * @param inMapMatchers The matchers that will be used against each map in a group
     */
    private static void assertExactlyOneMapGroupFound(@NotNull final Iterable<Collection<Map<String, Object>>> inMapGroups,
                                                      @NotNull final IMatcher[] inMapMatchers) {
        // Each matcher must match exactly one message within a single group, and exactly one group
        // in the whole collection may meet that. For example, with five matchers, a group of seven
        // messages passes if every matcher hits once and the two extra messages hit none. A group
        // where one matcher hits twice does not count. If two separate groups both qualify, the
        // assertion fails as well.
        int[] actualUpdatesFoundCount = new int[inMapMatchers.length];
        int[] expectedUpdatesFoundCount = new int[actualUpdatesFoundCount.length];
        // one instance of the 'final' update for the work instruction that undergoes the sequence change
        Arrays.fill(expectedUpdatesFoundCount, 1);
        Collection<Collection<Map<String, Object>>> matchedMapGroups = new LinkedList<>();

        for (Collection<Map<String, Object>> mapGroup : inMapGroups) {
            // group msg count < matcher count -> don't bother
            if (mapGroup.size() < inMapMatchers.length) {
                continue;
            }
            // The counters are shared across groups and must be zeroed here. Otherwise hits from
            // an earlier group would carry over and no later group could equal the all-ones
            // expectation.
            Arrays.fill(actualUpdatesFoundCount, 0);
            for (Map<String, Object> map : mapGroup) {
                // for each message in the msg group, check to see if there is one instance of each expected update
                for (int i = 0; i < inMapMatchers.length; i++) {
                    if (inMapMatchers[i].isMatch(map)) {
                        actualUpdatesFoundCount[i]++;
                    }
                }
            }
            // the expected count of updates for each of the updates expected in the msg collection matches
            if (Arrays.equals(expectedUpdatesFoundCount, actualUpdatesFoundCount)) {
                matchedMapGroups.add(mapGroup);
            }
        }
        // if there isn't exactly one group such that all changes are found, then something is wrong with the assertion
        if (matchedMapGroups.size() != 1) {
            //noinspection HardcodedFileSeparator
            fail(String.format("did not find exactly one group of expected ECI messages for sequence swap; found " +
                               "instead(%s)", matchedMapGroups));
        }
    }

    @NotNull
    private static EventCallback createEciMessagePayloadCollectorCallback(
            @NotNull final Collection<Collection<Map<String, Object>>> inEciMessagePayloadCollector) {
        // Each delivered ECI message becomes one group in the collector. The grouping checked by
        // assertExactlyOneMapGroupFound is therefore the grouping of the payloads as they were
        // sent.
        return new EventCallback() {
            @Override
            public void eventReceived(@NotNull MuleEventContext inContext, @NotNull Object inComponent) throws
                    Exception {
                final MuleMessage message = inContext.getMessage();
                final Object payload = message.getPayload();

                // This cannot know what the constraints are for the "payload" so we should have an argument check
                Preconditions.checkArgument(payload instanceof Collection<?>, "payload(%s) is not a Collection", payload);
                @SuppressWarnings("unchecked") Collection<Map<String, Object>> mapCollection =
                        (Collection<Map<String, Object>>) payload;
                inEciMessagePayloadCollector.add(mapCollection);
            }
        };
    }


    /**
     * Assert that the logical and physical successor relationship among WI_STATUSes is properly established
     *
     * @param inWiStatusRecord              WI_STATUS record in the form of a map whose keys are same as column names of
     *                                      the database WI_STATUS table
     * @param inExpectedOrderSeq            Expected value for the ORDER_SEQ
     * @param inExpectedContainerId         Expected value for the CONTAINER_ID
     * @param inExpectedPhysicalPredecessor Expected physical predecessor container id
     * @param inExpectedLogicalPredecessor  Expected logical predecessor container id
     */
    private static void assertPhysicalAndLogicalSuccessor(@NotNull Object inWiStatusRecord,
                                                          int inExpectedOrderSeq,
                                                          @NotNull String inExpectedContainerId,
                                                          @Nullable String inExpectedPhysicalPredecessor,
                                                          @Nullable String inExpectedLogicalPredecessor) {
        // the given work instruction status record must be a map
        assertTrue("Expecting the status record to be an instance of map",
                inWiStatusRecord instanceof Map);
        //noinspection unchecked
        Map<String, Object> wiStatusRecord = (Map<String, Object>) inWiStatusRecord;
        // ORDER_SEQ is read as Number and compared through intValue, so any numeric column type
        // matches the int expectation.
        Number actualSeqNum = (Number) wiStatusRecord.get("ORDER_SEQ");
        String actualContainerId = (String) wiStatusRecord.get("CONTAINER_ID");
        String actualPhysicalPredecessor = (String) wiStatusRecord.get("PHYSICAL_PREDECESSOR");
        String actualLogicalPredecessor = (String) wiStatusRecord.get("LOGICAL_PREDECESSOR");
        assertNotNull(actualSeqNum);
        assertEquals("Expecting sequence to match ", inExpectedOrderSeq, actualSeqNum.intValue());
        assertEquals("Expecting container id to match ", inExpectedContainerId, actualContainerId);
        // A null expectation passes only when the column is null, which is how "no predecessor" is
        // asserted.
        assertEquals("Expecting logical predecessor to match ", inExpectedLogicalPredecessor, actualLogicalPredecessor);
        assertEquals("Expecting physical predecessor to match ", inExpectedPhysicalPredecessor, actualPhysicalPredecessor);
    }

    /**
     * Common method used to generate a sequence of loads
     *
     * @param inUnits           Array of units to be sequenced
     * @param inPositions       Array of slot positions to which each of the units to be sequenced is planned
     * @return Map of {WI Sequence (Long), WI GKey (Serializable)} -- order of the map entries is the same as the sequence order
     * @throws BizViolation biz violation
     */
    @NotNull
    private static Map<Serializable, Serializable> planUnits(@NotNull final String[] inUnits,
                                                             @NotNull final String[] inPositions) throws BizViolation {
        // UNITS and POSITIONS are paired by index, so unequal lengths stop the test before
        // anything is planned.
        assertEquals("Number of slot sequences should match the number of units",
                inUnits.length,
                inPositions.length);
        // LinkedHashMap keeps insertion order, which is the sequence order asserted above.
        Map<Serializable, Serializable> workInstructions = new LinkedHashMap<>(inUnits.length);
        for (int i = 0; i < inUnits.length; i++) {
            String unit = inUnits[i];
            String position = inPositions[i];
            Serializable wiGkey = ControlLoadDischargeTestUtils.planSingleLoad(VV_WITH_BIN_MODEL_HANJIN,
                    QC101,
                    unit,
                    position);
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull(wi);
            // Estimated move times are spaced one minute apart in sequence order: sequence 3 gets
            // now + 3 * 60 * 1000 = now + 180000 ms. The multiplication is done in long to avoid
            // int overflow.
            wi.setEstimatedMoveTime(new Date(System.currentTimeMillis() + (wi.getWiSequence() * 60L * 1000L)));
            assertNotNull("WorkInstruction should not be null", wi);
            // Sequences are expected to come out as 1..n in planning order. Callers rely on this
            // when they look up seqWiMap.get(1L), get(9L) and so on.
            assertEquals("Work instruction sequence should match ", new Long(i + 1), wi.getWiSequence());
            // Keys are the Long sequence values, so a lookup has to pass a Long. For example,
            // get(1) with an Integer key finds nothing.
            workInstructions.put(wi.getWiSequence(), wi.getWiGkey());
        }
        return workInstructions;
    }

    /**
     * This is implemented for use only within this test case.
     * <p>Updates the given work instruction's position and sequence with the given arguments respectively</p>
     *
     * @param inWorkInstruction Work instruction whose position and sequence are to be updated
     * @param inPosition        New position (LocPosition) for the work instruction
     * @param inNewSeq          New sequence for the work instruction
     */
    private static void updatePositionAndSeq(@NotNull WorkInstruction inWorkInstruction,
                                             @NotNull LocPosition inPosition,
                                             long inNewSeq) {
        inWorkInstruction.setFieldValue(MovesField.WI_POSITION, inPosition);
        inWorkInstruction.setFieldValue(MovesField.WI_SEQUENCE, inNewSeq);
    }

    /**
     * Swap the positions and sequence of given work instructions.
     *
     * @param inWi1 Argument work instruction 1
     * @param inWi2 Argument work instruction 2
     */
    private static void swapSequenceAndPosition(@NotNull WorkInstruction inWi1, @NotNull WorkInstruction inWi2) {
        // The position is read with getWiToPosition but written back through WI_POSITION.
        // checkNotNull throws a NullPointerException if either work instruction has no position or
        // sequence, before anything is changed.
        LocPosition pos1 = Preconditions.checkNotNull(inWi1.getWiToPosition());
        LocPosition pos2 = Preconditions.checkNotNull(inWi2.getWiToPosition());

        Long seq1 = Preconditions.checkNotNull(inWi1.getWiSequence());
        Long seq2 = Preconditions.checkNotNull(inWi2.getWiSequence());

        LogUtils.forceLogAtInfo(LOGGER, String.format("Swapping positions and sequence for (%s) and (%s)",
                inWi1,
                inWi2));
        // Both positions and sequences are read into locals before either update. Without that,
        // the second call would receive the values the first call had just written.
        updatePositionAndSeq(inWi1, pos2, seq2);
        updatePositionAndSeq(inWi2, pos1, seq1);
    }

    private void setUpSpecialDebugLevels() {
        // debug whole mule framework
        final String[] packagesToDebug = {"org.mule.component", "org.mule.lifecycle", "org.mule.transport",
                                          "org.mule.endpoint.outbound", "org.mule.tck.functional",
                                          "org.mule.exception",};
        for (String packageToDebug : packagesToDebug) {
            final Logger packageLogger = Logger.getLogger(packageToDebug);
            // The previous level is saved first so tearDown can put it back. It may be null,
            // meaning the logger inherits its level, and setting null restores that inheritance.
            _initialLogLevels.put(packageToDebug, packageLogger.getLevel());
            packageLogger.setLevel(Level.DEBUG);
        }
    }

    private void tearDownSpecialDebugLevels() {
        for (Map.Entry<String, Level> originalDebugLevel : _initialLogLevels.entrySet()) {
            Logger.getLogger(originalDebugLevel.getKey()).setLevel(originalDebugLevel.getValue());
        }
    }

    /**
     * The method that is to be used for a repeated check of some SQL result for use with a query like
     * {@code select 1 from MYTABLE where myid = 123}
     *
     * @param inExpectedResultCount The number of results expected when the query result is acquired.
     * @param inSqlString           The query string to use to get the sql result.
     * @return The list of expected results as a List
     */
    @NotNull
    private List submitSqlAndAwaitExpectedResultCount(int inExpectedResultCount,
                                                      @NotNull String inSqlString) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("about to fire the query (%s)", inSqlString));
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // The deadline is fixed once before the loop. The total wait is therefore this 50 s window
        // plus whatever the last waitForQueryResult call itself spends.
        final long timeoutTimeMillis = ArgoUtils.timeNowMillis() + BASIC_WAIT_ECI_RESULT_MILLIS;
        // The loop keeps querying until the row count equals the expected count exactly. A result
        // with more rows than expected is not accepted; it keeps retrying until the deadline and
        // then fails.
        while (true) {
            final List queryResult = autodbEciTestMethods.waitForQueryResult(inSqlString,
                    BASIC_WAIT_ECI_RESULT_MILLIS);
            LogUtils.forceLogAtInfo(LOGGER, String.format("queryResult(%s)", queryResult));
            int actualResultCount = queryResult.size();
            // A match returns the rows of this query, which the callers index by position in
            // ORDER_SEQ order.
            if (inExpectedResultCount == actualResultCount) {
                return queryResult;
            }
            if (ArgoUtils.timeNowMillis() < timeoutTimeMillis) {
                continue;
            }
            //noinspection HardcodedFileSeparator
            fail(String.format("expected(%s) but received(%s) record(s) in queryResult for(%s)",
                    inExpectedResultCount,
                    actualResultCount,
                    inSqlString));
        }
    }

    private void purgeAllUnitsOnVessel(@NotNull final String inCvId) {
        sessionForYard1111().invokeRunnable(() -> ControlLoadDischargeTestUtils.purgeAllUnitsOnVessel(inCvId))
                .throwIfError();
    }

    private void purgeAllWorkInstructions() {
        sessionForYard1111().invokeRunnable(() -> ControlTestUtils.purgeAllWorkInstructions()).throwIfError();
    }

    private void purgeUnits(@NotNull final String... inCtrs) {
        sessionForYard1111().invokeRunnable(() -> {
            for (String ctr : inCtrs) {
                InventoryTestUtils.purgeUnitsByEqId(ctr);
            }
        })
                            .throwIfError();
    }

    /**
     * Entries are paired by index with POSITIONS. All ten are planned in testSwapUpdatesRelatedWi,
     * which is why it awaits ten rows.
     */
    private static final String[] UNITS =
            new String[]{"RMCU1000001", "RMCU2000002", "RMCU3000003", "RMCU4000004", "RMCU5000005", "RMCU6000006",
                         "RMCU7000007", "RMCU8000008", "RMCU9000009", "RMCU1000010"};
    private static final String[] POSITIONS =
            new String[]{"490310", "490110", "490312", "490112", "490314", "490114", "490810", "491010", "490812",
                         "491012"};
    private static final String VV_WITH_BIN_MODEL_HANJIN = "DLTR01";
    private static final String VESSEL_CLASS_ID_HANJIN = "HNKO";
    private static final String LINE_ID_HANJIN = "HANJIN";
    private static final String HANJIN_SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";
    /**
     * This is 50 s, used both as the overall deadline and as the wait passed to each query.
     */
    private static final long BASIC_WAIT_ECI_RESULT_MILLIS = 50000L;
    private static final String PROCESS_ECI_MESSAGES_TEST_COMPONENT = "processEciMessagesTestComponent";
    private static final Logger LOGGER = Logger.getLogger(WiStatusUpdatesForRelatedWiSaTestSuite.class);
    private static final String QC101 = "QC101";
    private static final String QCTP = "QC101T";

    /**
     * This holds every component activated by this test instance so tearDown can switch them off.
     */
    private final Collection<MuleTestComponent> _testComponents = new LinkedList<>();
    private final Map<String, Level> _initialLogLevels = new HashMap<>(16);
}
