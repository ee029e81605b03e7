package com.talbero.control.business.model.dischargeswapping;

import com.talbero.argo.ArgoConfig;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;

/**
 *  Unit test for swapping SA container and Work Instruction between Shuttles, for container discharge operation
 *  to shuttle positions at back reach and on discharge. For each start scenario,
 *  it needs to consider whether the second container is twin or not;
 *  And could be twin to the first containers;
 *  and the move to the second discharge position may have been dispatched to some carry shuttles;
 *  and if the second container is twin, it needs to further consider whether the second container could be
 *  twin to the first two containers.
 */
public class TlsDischargeSwappingSaTestSuite extends BaseTlsDischargeSwappingTestCase {
    /**
     * This holds the value found in setUp so that tearDown can put it back.
     */
    private String _originalBentoProcessingSetting;

    public TlsDischargeSwappingSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Full logging for QcTasks is on for the whole test.
        LogUtils.setLogLevel(QcTasks.class, Level.ALL);
        startHibernateAtYard1111();
        // Moves and history are purged first so that assertCarryMoveHistory only sees history
        // written by the running test.
        ControlTestUtils.purgeMovesAndHistory();
        // These units are purged by id so a rerun can create units with the same ids without
        // clashing with leftovers.
        ControlTestUtils.purgeUnit("APMU275389");
        ControlTestUtils.purgeUnit("AMFU861426");
        ControlTestUtils.purgeUnit("CAXU229457");
        ControlTestUtils.purgeUnit("BAXU2602843");
        // Read the current mechanism before overwriting it, so tearDown can put back the first
        // element of the stored value. Every test in this suite then runs with the mechanism set
        // to "N4".
        String[] setting = (String[])getSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM);
        _originalBentoProcessingSetting = setting[0];
        setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, "N4");
        endHibernate();
    }

    @Override
    @AfterTest
    protected void tearDown() throws Exception {
        startHibernateAtYard1111();
        // This restores the value captured in setUp. It needs its own session because setUp closed
        // its session after changing the setting.
        setSetting(ArgoConfig.BENTO_PROCESSING_MECHANISM, _originalBentoProcessingSetting);
        endHibernate();
        // This sets the level to DEBUG, not to whatever the level was before setUp raised it to
        // ALL.
        LogUtils.setLogLevel(QcTasks.class, Level.DEBUG);
        super.tearDown();
    }

    /**
     * <pre>
     *     twin dispatch to back reach
     *     container #1 identified before target lock
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH01): twin lift pick/drop ctr #1 at BR
     *     QC02: identify container #2
     *     target locked
     *     ITV(SH01): drop off twin PRD #1 & #2 to RT25
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#1/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#2/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#4/SH01/QC_DISCHARGE
     *     Event must be published to move all twinned wa and wi together
     *   end
     * </pre>
     */
    public void testSwappingTwinContainersAtBr13A() throws BizViolation {
        // Initialize two 20' containers for quay crane 1 with shuttle 1
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Initialize two 20' containers for quay crane 2 with shuttle 1
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A03.A", "SH01",
                100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Initialize two 40' containers for quay crane 3 with shuttle 1
        final TlsDischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "A09A04.A", "SH01",
                200L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Initialize two 40' containers for quay crane 4 with shuttle 1
        final TlsDischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "A09A05.A", "SH01",
                200L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Container 1 is twinned with container 2,
        // Container 3 is twinned with container 4
        startHibernateAtYard1111();
        // Twinning is committed in its own session before setupDataForTwinSwap dispatches and
        // loads the first twin.
        testData1.twinWith(testData2);
        testData3.twinWith(testData4);
        endHibernate();

        // Dispatch WA W#1 and arrive at TR and load shuttle #1 -
        // test AHT location and AHT load container #1
        setupDataForTwinSwap(testData1, testData2, true);

        // Complete twin discharge to back reach
        startHibernateAtYard1111();
        // Both halves of the second twin must reach the back reach before the lock, because the
        // lock names both unit ids.
        testData3.completeDischargeToBr(true);
        testData4.completeDischargeToBr(true);
        endHibernate();

        // Load AHT with container #3 and #4 and target lock Container #1
        startHibernateAtYard1111();
        // The unit ref is two unit ids joined by one space, so SH01's WA locks #3 and #4 together
        // as a twin under testData3's QC WA. For example, ids "U3" and "U4" give "U3 U4".
        testData1.targetLockedByAht(testData3.getQcWa(), testData3.getQcUnitRefId() + " "
                + testData4.getQcUnitRefId());
        // AHT process container #1 - test AHT moving to origin container #1 at back reach
        testData1.processAshArriveAtOrigin();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey()); // ctr #3 and #4
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        WorkInstruction wi3 = testData3.getCarryWi();
        WorkInstruction wi4 = testData4.getCarryWi();

        // WI of container #1 and #2 should not be linked to previous WA
        assertNull("WorkInstruction " + wi1.describeWi() + " still linked to " + wi1.getWiItvWorkAssignment(),
                wi1.getWiItvWorkAssignment());
        assertNull("WorkInstruction " + wi2.describeWi() + " still linked to " + wi2.getWiItvWorkAssignment(),
                wi2.getWiItvWorkAssignment());
        // WA of container #1 must be attached to WI of container #3 and WI of container #4
        assertWiLinkedToWa(wi3, wa1);
        assertWiLinkedToWa(wi4, wa1);
        // Container #3 and container #4 must be requested laden dispatch
        assertLadenDispatchRequested(testData3.getCarryWi());
        assertLadenDispatchRequested(testData4.getCarryWi());
        // Carrying WI must have been in WI history
        assertCarryMoveHistory(testData3.getCarryChe(), wi3, wi4);
        // Confirm that Service event for WA should have been publlished
        assertServiceEventExistsForSwap(wa1);
        endHibernate();
    }

    /**
     * <pre>
     *     twin dispatch to back reach
     *     container #1 identified after target lock
     *     twin-1(20') belongs to work queue #1
     *     twin-2(40') belongs to work queue #2
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH01): twin lift pick/drop ctr #1 at BR
     *     QC02: identify container #2
     *     target locked
     *     ITV(SH01): drop off twin PRD #1 & #2 to RT25
     *     QC01: identify container #1 during DROPOFFING_PRODUCTIVE_DELIVERY
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#1/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#2/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#4/SH01 QC_DISCHARGE
     *     Event must be published to move all twinned wa and wi together
     *   end
     * </pre>
     */
    public void testSwappingTwinContainersAtBr13B() throws BizViolation {
        // Initialize two 20' containers for quay crane 1 with shuttle 1
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Initialize two 20' containers for quay crane 2 with shuttle 1
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A03.A", "SH01",
                100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Initialize two 40' containers for quay crane 3 with shuttle 1
        final TlsDischargeSwappingTestData testData3 = initTestData("TEST1434003", "010191", "A09A04.A", "SH01",
                200L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Initialize two 40' containers for quay crane 4 with shuttle 1
        final TlsDischargeSwappingTestData testData4 = initTestData("TEST1434004", "010192", "A09A05.A", "SH01",
                200L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        // Container #1 is twinned with container #2
        // Container #3 is twinned with container #4
        startHibernateAtYard1111();
        testData1.twinWith(testData2);
        testData3.twinWith(testData4);
        endHibernate();

        // Dispatch WA W#1 and arrive at TR and load shuttle #1 -
        // test AHT location and AHT load container #1
        setupDataForTwinSwap(testData1, testData2, true);

        // Complete twin discharge to back reach
        startHibernateAtYard1111();
        // Unlike 13A, this passes false, and the containers are identified explicitly below before
        // the target lock.
        testData3.completeDischargeToBr(false);
        testData4.completeDischargeToBr(false);
        endHibernate();

        // Identify ctr #3 and #4 after they are discharged to back reach but b4 AHT locks on to them
        startHibernateAtYard1111();
        testData3.identifyContainer(testData3.getQcWa(), testData3.getQcUnitRefId());
        testData4.identifyContainer(testData4.getQcWa(), testData4.getQcUnitRefId());
        endHibernate();

        // Container #3 and #4 discharged to back reach
        startHibernateAtYard1111();
        // Load AHT with container #3 and #4 and target lock container #1
        testData1.targetLockedByAht(testData3.getQcWa(), testData3.getQcUnitRefId() + " "
                + testData4.getQcUnitRefId());

        // AHT process twin carry container #3 and #4 - test container #1 being swapped to AHT1
        testData1.processAshArriveAtOrigin();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey()); // ctr #3 and #4
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        WorkInstruction wi3 = testData3.getCarryWi();
        WorkInstruction wi4 = testData4.getCarryWi();

        // Container #1 and #2 should not be linked after swap
        assertNull("WorkInstruction " + wi1.describeWi() + " still linked to " + wi1.getWiItvWorkAssignment(),
                wi1.getWiItvWorkAssignment());
        assertNull("WorkInstruction " + wi2.describeWi() + " still linked to " + wi2.getWiItvWorkAssignment(),
                wi2.getWiItvWorkAssignment());
        // Container #3 and #4 must be linked to the WA of container #1
        assertWiLinkedToWa(wi3, wa1);
        assertWiLinkedToWa(wi4, wa1);
        // Container #3 and #4 must be requested laden dispatch
        assertLadenDispatchRequested(testData3.getCarryWi());
        assertLadenDispatchRequested(testData4.getCarryWi());
        // Carrying WI must have been in WI history
        assertCarryMoveHistory(testData3.getCarryChe(), wi3, wi4);
        // Confirm that Service event for WA should have been publlished
        assertServiceEventExistsForSwap(wa1);
        endHibernate();
    }

    /**
     * SH02 is swapped with container at back reach, and the swapped WA target locks on same container again because the second event of same target lock received after container swapped.
     */
    public void testSwappingWithDuplicateTargetLockedEvent() throws BizViolation {
        // when carry shuttle is at origin, swapped target is carry shuttle is at pick position;
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A",
                "SH01", 100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // SH02 target lock to container wi1 of SH01;
        // suppose this is the second target lock event received after container of carry shuttle SH02 move to SH01
        startHibernateAtYard1111();
        // SH02 is already moving to the back reach when it locks SH01's container, so the first
        // lock swaps the two containers between the shuttles.
        testData2.targetLockedByAht(testData1.getQcWa(), testData1.getQcUnitRefId());
        endHibernate();

        // Validate container of testData#1 swapped to SH02, and container of testData#2 swapped to SH01
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(testData2.getCarryWaGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        // The first lock exchanges the containers: SH01's WI goes to SH02's WA and SH02's WI goes
        // to SH01's WA.
        assertWiLinkedToWa(wi1, wa2);
        assertWiLinkedToWa(wi2, wa1);

        // container of SH02 arrive at origin
        testData2.processAshArriveAtOrigin();
        // test container of SH01 loaded and dispatchable and CHE history
        assertLadenDispatchRequested(testData1.getCarryWi());
        assertCarryMoveHistory(testData2.getCarryChe(), wi1);
        assertServiceEventExistsForSwap(wa2, wa1);
        endHibernate();

        // commit SH02 loaded to qc
        startHibernateAtYard1111();
        wa2 = WorkAssignment.hydrate(testData2.getCarryWaGkey());
        assertNotNull("wa2 should be there", wa2);
        // Committing SH02 as loaded (single lift) before the repeated lock means the duplicate
        // event arrives after the swapped container has left the back reach.
        _ashTasks.processAhtLoadedAtQc(wa2, new Date(), EciCraneLiftMode.SINGLE);
        endHibernate();

        // SH02 target lock to container wi1 of SH01 again
        startHibernateAtYard1111();
        // This is a second target lock on the same QC WA and unit after SH02 has already been
        // committed as loaded. The test expects it to raise no exception and to leave the earlier
        // swap in place.
        testData2.targetLockedByAht(testData1.getQcWa(), testData1.getQcUnitRefId());
        endHibernate();

        // Validate container of testData#1 shuttled to SH02, and container of testData#2 still belongs to SH01.
        // And there is no exception on target lock.
        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
        wa2 = WorkAssignment.hydrate(testData2.getCarryWaGkey());
        wi1 = testData1.getCarryWi();
        // The links must be the same as after the first lock. A duplicate lock must not swap the
        // containers back.
        assertWiLinkedToWa(wi1, wa2);
        assertWiLinkedToWa(testData2.getCarryWi(), wa1);
        assertLadenDispatchRequested(testData1.getCarryWi());
        endHibernate();
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has no orphan swap wa
     *     swap target WA has no orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH01): twin lift pick/drop ctr #1 at BR
     *     ITV(SH02): target lock the twin container #1&#2 and send to AHT_HOLD
     *     ITV(SH02): pick/drop #1&#2 from RT25 and move to QC
     *     QC02: identify container #2
     *     QC01: identify container #1
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#4/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#2/SH02/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     Event must be published to move all twinned wa and wi together
     *   end
     * </pre>
     *
     * @throws BizViolation
     */
    public void testTwinSwapWithDiffWqIdentifyBeforeTargetLocked() throws BizViolation {
        // Initialize two 40' containers for quay crane 4 with AHT 1,
        // Initialize two 40' containers for quay crane 2 with AHT 2,
        // two 20' and two 40' containers for work queue 1
        initDataForTwin(DIFF_WORK_QUEUE);
        // Same steps as testTwinSwapSameWqIdentifyBeforeTargetLocked. Only the work queue layout
        // from initDataForTwin differs.
        runTwinSwapIdentifyBeforeTargetLocked(_testData1, _testData2, _testData3, _testData4);
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has no orphan swap wa
     *     swap target WA has no orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH01): twin lift pick/drop ctr #1 at BR
     *     ITV(SH02): target lock the twin container #1&#2 and send to AHT_HOLD
     *     ITV(SH02): pick/drop #1&#2 from RT25 and move to QC
     *     QC02: identify container #2
     *     QC01: identify container #1
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#1/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#4/SH01/QC_DISCHARGE
     *     Event must be published to move all twinned wa and wi together
     *   end
     * </pre>
     *
     * @throws BizViolation
     */
    public void testTwinSwapSameWqIdentifyBeforeTargetLocked() throws BizViolation {
        // Initialize two 20' and two 40' containers for quay crane 1 and 4 with AHT 1,
        // Initialize another two 20' and two 40' containers for quay crane 2 and 3 with AHT 2,
        // all containers for work queue 1
        initDataForTwin(SAME_WORK_QUEUE);
        runTwinSwapIdentifyBeforeTargetLocked(_testData1, _testData2, _testData3, _testData4);
    }

    private void runTwinSwapIdentifyBeforeTargetLocked(TlsDischargeSwappingTestData inFirstTwinData1,
                                                       TlsDischargeSwappingTestData inFirstTwinData2,
                                                       TlsDischargeSwappingTestData inSecondTwinData1,
                                                       TlsDischargeSwappingTestData inSecondTwinData2) throws BizViolation {
        // Complete twin discharge to back reach by SH1
        completeTwinDischarge(inFirstTwinData1, inFirstTwinData2, DO_NOT_MOVE_SHUTTLE_TO_BR);
        // Complete twin discharge to back reach by SH2 to WI1 of SH1
        completeTwinDischarge(inSecondTwinData1, inSecondTwinData2, MOVE_SHUTTLE_TO_BR);

        // Identify the container at qc1
        startHibernateAtYard1111();
        // Only the first container of the twin is identified before the lock. This is what
        // separates this helper from runTwinSwapIdentifyAfterTargetLocked.
        inFirstTwinData1.identifyContainer();
        endHibernate();

        // SH2 target lock container at qc1 of SH1 and send to AHT
        startHibernateAtYard1111();
        // The twin unit ref combines both unit ids of the first twin, so SH2 locks the pair under
        // the first twin's QC WA.
        inSecondTwinData1.targetLockedByAht(inFirstTwinData1.getQcWa(), getTwinUnitRefId(inFirstTwinData1
                .getQcUnitRefId(), inFirstTwinData2.getQcUnitRefId()));
        // SH2 process twin container loaded at qc1
        inSecondTwinData1.processAshArriveAtOrigin();
        endHibernate();

        validateTwinSwap(inFirstTwinData1, inFirstTwinData2, inSecondTwinData1, inSecondTwinData2);
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has orphan swap wa
     *     swap target WA has orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH01): twin lift pick/drop ctr #1 at BR
     *     ITV(SH02): target lock the twin container #1&#2 and send to AHT_HOLD
     *     QC02: identify container #2
     *     ITV(SH02): pick/drop #1&#2 from RT25 and move to QC
     *     QC01: identify container #1
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#4/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#2/SH02/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     Event must be published to move all twinned wa and wi together
     *   end
     * </pre>
     */
    public void doNotTestTwinSwapWithDiffWqIdentifyAfterTargetLocked() throws BizViolation {
        // Initialize two 40' containers for quay crane 4 with AHT 1,
        // Initialize two 40' containers for quay crane 2 with AHT 2,
        // two 20' and two 40' containers for work queue 1
        initDataForTwin(DIFF_WORK_QUEUE);
        runTwinSwapIdentifyAfterTargetLocked(_testData1, _testData2, _testData3, _testData4);
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has orphan swap wa
     *     swap target WA has orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH01): twin lift pick/drop ctr #1 at BR
     *     ITV(SH02): target lock the twin container #1&#2 and send to AHT_HOLD
     *     QC02: identify container #2
     *     ITV(SH02): pick/drop #1&#2 from RT25 and move to QC
     *     QC01: identify container #1
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#1/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#4/SH01/QC_DISCHARGE
     *     Event must be published to move all twinned wa and wi together
     *   end
     * </pre>
     */
    public void doNotTestTwinSwapSameWqIdentifyAfterTargetLocked() throws BizViolation {
        // Initialize two 20' and two 40' containers for quay crane 1 and 4 with AHT 1,
        // Initialize another two 20' and two 40' containers for quay crane 2 and 3 with AHT 2,
        // all containers for work queue 1
        initDataForTwin(SAME_WORK_QUEUE);
        runTwinSwapIdentifyAfterTargetLocked(_testData1, _testData2, _testData3, _testData4);
    }

    private void runTwinSwapIdentifyAfterTargetLocked(TlsDischargeSwappingTestData inFirstTwinData1,
                                                      TlsDischargeSwappingTestData inFirstTwinData2,
                                                      TlsDischargeSwappingTestData inSecondTwinData1,
                                                      TlsDischargeSwappingTestData inSecondTwinData2) throws BizViolation {
        // Complete twin discharge to back reach by SH1
        completeTwinDischarge(inFirstTwinData1, inFirstTwinData2, DO_NOT_MOVE_SHUTTLE_TO_BR);
        // Complete twin discharge to back reach by SH2 to WI1 of SH1
        completeTwinDischarge(inSecondTwinData1, inSecondTwinData2, MOVE_SHUTTLE_TO_BR);

        startHibernateAtYard1111();
        // SH2 target lock container at qc1 of SH1 and send to AHT
        inSecondTwinData1.targetLockedByAht(inFirstTwinData1.getQcWa(), getTwinUnitRefId(inFirstTwinData1
                .getQcUnitRefId(), inFirstTwinData2.getQcUnitRefId()));
        endHibernate();

        startHibernateAtYard1111();
        // Identify the container of SH1 at qc1
        inFirstTwinData1.identifyContainer();
        // SH2 process twin container loaded at qc2
        inSecondTwinData1.processAshArriveAtOrigin();
        endHibernate();

        validateTwinSwap(inFirstTwinData1, inFirstTwinData2, inSecondTwinData1, inSecondTwinData2);
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has orphan swap wa
     *     swap target WA has no orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH02) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR with SH01
     *     ITV(SH02): target lock the container at qc1 of SH01 and send to AHT_HOLD
     *     QC02: identify container at qc2
     *     ITV(SH01): pick/drop #1 from RT6 and move to QC
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH02/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void testSeq1ShuttleStolenBySeq2IdentifyBeforeTargetLocked() throws BizViolation {
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // SH02 has no dispatch of its own (NONE), so SH01 takes its container without SH02 ever
        // moving.
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);

        // SH1 target lock container at qc2 of SH2 and send to AHT
        startHibernateAtYard1111();
        data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        WorkInstruction wi2 = data2.getCarryWi();
        assertWiLinkedToWa(wi2, wa1);

        // Process loaded at qc2
        data1.processAshArriveAtOrigin();
        assertLadenDispatchRequested(wi2);
        assertServiceEventExistsForSwap(wa1);
        assertCarryMoveHistory(data1.getCarryChe(), wi2);

        // SH01's original container, now unlinked from SH01, must stay dispatchable so another
        // shuttle can pick it up.
        assertWiItvDispatchable(data1.getCarryWi());
        endHibernate();
    }

    public void testShuttleTargetLockedToUnIdentifiedCtr() throws BizViolation {
        // Container of SH1 can be target locked in any case,
        // but if target lock failed entire sequence will break and problem can be very trouble shooting.
        // The solution is: once container at BR not identified, shuttle hold continue pending WI there;
        // once container at BR identified, pending WI need be set to dispatchable;
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);

        // SH1 target locks unidentified container at qc2 of SH2
        sessionForYard1111().invokeRunnable(() -> {
            data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        }).throwIfError();

        // suspend shuttle if container not identified at SH2
        sessionForYard1111().invokeRunnable(() -> {
            // Locking an unidentified container must not swap yet. SH01 is held by suspending auto
            // dispatch instead of failing the lock.
            assertTrue("Shuttle must be suspended for auto dispatch", data1.getCarryChe().getCheSuspendAutoDispatch());

            List<WorkInstruction> wiList = getControlFinder().
                    findWorkInstructionsForWorkAssignment(data1.getCarryWa());
            // The held WA keeps no WI while it waits for identification.
            assertTrue("WA should not be linked to any WI", wiList.isEmpty());

            // SH01's own container stays dispatchable to another shuttle while SH01 is held.
            assertWiItvDispatchable(data1.getCarryWi());
        }).throwIfError();
    }

    /**
     * Verifies that the ACSO is inserted between two containers coming from QC1, when the two intermediate dispatches due to
     * shuttle swapping compete with CHE Dispatcher, on the first container.
     * Test is concerned only with the order the moves are executed and which may impact bento hints when moves are swapped, resulting on
     * incorrect swapping of twin containers
     */
    public void testDischargeSwapCompetingWithCheDispatcher() throws Exception {
        final String che1Name = "SH01";
        final String che2Name = "SH02";

        // Create work instructions
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", che1Name,
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                che2Name, 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.PRE_DISPATCH);

        // The two tasks compete on the same discharge: SH01 locks data2's container while the
        // dispatcher dispatches data2's pending WA (set up as PRE_DISPATCH).
        final Callable<Object> discharge2PickAsh1 = getAhtTargetLockTask(data1, data2);
        final Callable<Object> dispatchPendingWaForWI2 = dispatchPendingWa(data2);

        // This hands both tasks to ControlTestUtils.executeTasks, which, as documented below, runs
        // them serially or concurrently with a random start. The assertions must hold whichever
        // finishes first.
        executeTasks("testDischargeSwapCompetingWithCheDispatcher", discharge2PickAsh1, dispatchPendingWaForWI2);

        try {
            startHibernateAtYard1111();
            data1.processAshArriveAtOrigin();

            Long cheId1 = data1.getCarryChe().getCheId();
            String cheShortName1 = data1.getCarryChe().getCheShortName();
            data1.getCarryWi();
            WorkInstruction wi2 = data2.getCarryWi();

            // The index getter is compared with the numeric CHE id, and the ...Id getter with the
            // short name.
            assertEquals("WI move history carry che id ", cheId1, wi2.getMvhsCarryCheIndex());
            assertEquals("WI move history carry che name ", cheShortName1, wi2.getMvhsCarryCheId());

            List<WorkInstruction> wiOnAsh01 = getControlFinder().
                    findWorkInstructionsCarriedByItvOrChe(data1.getCarryChe());

            assertNotNull(wiOnAsh01);
            // SH01 must carry exactly one WI, the swapped-in wi2, and nothing left from its own
            // container.
            assertEquals("Work instruction carried by [" + data1.getCarryChe().getCheShortName() + "] should be ",
                    1, wiOnAsh01.size());
            assertTrue("Work instruction carried by [" + data1.getCarryChe().getCheShortName() + "] should contain ",
                    wiOnAsh01.contains(wi2));

            WorkAssignment wi2Wa = wi2.getWiItvWorkAssignment();
            Che wi2ItvChe = wi2Wa.getWorkassignmentChe();
            String wi2ItvCheName = wi2ItvChe.getCheShortName();
            assertFalse("swap failed", che2Name.equals(wi2ItvCheName));
        } catch (Exception inEx) {
            LOGGER.error(CarinaUtils.getStackTrace(inEx));
            fail(inEx.getMessage());
        } finally {
            endHibernate();
        }
    }

    /**
     * Create Callable instance for load task
     *
     * @param inData1 Test data for carrying shuttle
     * @param inData2 Test data for carried shuttle
     * @return Callable<Object> Return Callable Object
     */
    protected Callable<Object> getAhtTargetLockTask(final TlsDischargeSwappingTestData inData1,
                                                    final TlsDischargeSwappingTestData inData2) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {

                        // A BizViolation from the lock is only logged, so this task always
                        // completes. Whether the lock worked is judged by the assertions that
                        // follow executeTasks.
                        try {
                            // Carrying shuttle target locks the container of the carried shuttle
                            inData1.targetLockedByAht(inData2.getQcWa(), inData2.getQcUnitRefId());
                        } catch (BizViolation inBizViolation) {
                            LOGGER.error(CarinaUtils.getStackTrace(inBizViolation));
                        }
                    }
                });
                return new Object();
            }
        };
    }

    /**
     * Create Callable instance for dispatching Pending WA
     *
     * @param inTestData Test data
     * @return Callable<Object> Return Callable Object
     */
    private Callable<Object> dispatchPendingWa(final TlsDischargeSwappingTestData inTestData) {
        return new Callable<Object>() {
            @Override
            public Object call() {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    @Override
                    protected void doInTransaction() {
                        try {
                            // The sleep runs inside the same transaction after the dispatch, which
                            // delays this transaction's end while the target-lock task runs.
                            BaseControlTestCase.getControlDispatcher().dispatchPendingWorkAssignment(inTestData.getCarryWa());
                            // Adding this intentional delay to have better chances of DischargeOnAgv task complete first
                            Thread.sleep(55);
                        } catch (BizViolation inBv) {
                            // Failures are reported through the enclosing test instance, because
                            // this code runs inside a task on another thread.
                            TlsDischargeSwappingSaTestSuite.this.failOnException(inBv.getMessage(), inBv);
                        } catch (InterruptedException inEx) {
                            TlsDischargeSwappingSaTestSuite.this.failOnException(inEx.getLocalizedMessage(), inEx);
                        }
                    }
                });
                return new Object();
            }
        };
    }

    /**
     * Execute task in serial or concurrent mode (random start)
     *
     * @param inTestName                    Test name
     * @param inTasksForConcurrentExecution List of Callable tasks for concurrent execution
     * @throws Exception
     */
    private static void executeTasks(String inTestName, Callable<Object>... inTasksForConcurrentExecution) throws Exception {
        // The run is labelled with the class simple name plus the test name, for example
        // "TlsDischargeSwappingSaTestSuite.testDischargeSwapCompetingWithCheDispatcher", and
        // passes 120L along.
        ControlTestUtils.executeTasks(TlsDischargeSwappingSaTestSuite.class.getSimpleName() + "." + inTestName,
                120L, inTasksForConcurrentExecution);
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has orphan swap wa
     *     swap target WA has orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH02): target lock the container at qc1 of SH01 and send to AHT_HOLD
     *     ITV(SH02): arrived at qc2
     *     QC01: identify container at qc1
     *     ITV(SH01): pick/drop #1 from RT6 and move to QC
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH02/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void testSeq1ShuttleStolenBySeq2IdentifyAfterTargetLocked() throws BizViolation {
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.NONE);

        // SH1 target lock container at qc2 of SH2 and send to AHT
        startHibernateAtYard1111();
        data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        endHibernate();

        // Identify container at qc2 and notify TOS
        startHibernateAtYard1111();
        data2.identifyContainer();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());

        // Process loaded at qc1
        data1.processAshArriveAtOrigin();

        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        WorkInstruction wi2 = data2.getCarryWi();
        assertWiLinkedToWa(wi2, wa1);

        // Process loaded at qc2
        assertLadenDispatchRequested(wi2);
        assertServiceEventExistsForSwap(wa1);
        assertCarryMoveHistory(data1.getCarryChe(), wi2);

        assertWiItvDispatchable(data1.getCarryWi());
        endHibernate();
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has orphan swap wa
     *     swap target WA has orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH02) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR with SH01
     *     ITV(SH02): target lock the container at qc1 of SH01 and send to AHT_HOLD
     *     QC02: identify container at qc2
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be REJECTED for SW01 at BR
     *     TASK_WI_WA_ITV must be suspended.
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void testSwappingSingleContainersAtBr2() throws BizViolation {

        // Initialize container for QC1
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // Initialize container for QC2
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // SH1 target lock container at qc2 of SH2
        startHibernateAtYard1111();
        // Lock and arrival happen in one session, so SH01 has taken data2's container before SH02
        // locks data1's container below.
        data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        data1.processAshArriveAtOrigin();
        endHibernate();

        // SH2 target lock container at qc1 of SH1
        startHibernateAtYard1111();
        // This mirrors the swap above, so each shuttle ends up carrying the other's container.
        data2.targetLockedByAht(data1.getQcWa(), data1.getQcUnitRefId());
        data2.processAshArriveAtOrigin();
        endHibernate();

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());

        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        WorkInstruction wi1 = data1.getCarryWi();
        WorkInstruction wi2 = data2.getCarryWi();
        assertServiceEventExistsForSwap(wa1, wa2);

        // validate work instructions assigned to swapped work assignments
        assertWiLinkedToWa(wi2, wa1);
        assertWiLinkedToWa(wi1, wa2);

        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        assertLadenDispatchRequested(wi1);
        assertLadenDispatchRequested(wi2);

        // Validate move history
        assertCarryMoveHistory(data2.getCarryChe(), wi1);
        assertCarryMoveHistory(data1.getCarryChe(), wi2);

        endHibernate();
    }

    /**
     * <pre>
     *     test scenario
     *     origin WA has orphan swap wa
     *     swap target WA has orphan swap wa
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH02) at TR1
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH02): target lock the container at qc1 of SH01 and send to AHT_HOLD
     *     QC02: identify container at qc2
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#4/SH02/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void doNotTestSwappingSingleContainersAtBr6() throws BizViolation {
        // Initialize container for QC1
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // Initialize container for QC2
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // SH1 target lock container at qc2 of SH2
        startHibernateAtYard1111();
        data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        endHibernate();

        // SH2 target lock container at qc1 of SH1
        startHibernateAtYard1111();
        data2.targetLockedByAht(data1.getQcWa(), data1.getQcUnitRefId());
        endHibernate();

        // Identify containers at qc1 and qc2
        startHibernateAtYard1111();
        data1.identifyContainer();
        data2.identifyContainer();
        endHibernate();

        // Process WI's
        startHibernateAtYard1111();
        data1.processAshArriveAtOrigin();
        data2.processAshArriveAtOrigin();
        endHibernate();

        startHibernateAtYard1111();

        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());

        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        WorkInstruction wi1 = data1.getCarryWi();
        WorkInstruction wi2 = data2.getCarryWi();
        assertServiceEventExistsForSwap(wa2, wa1);

        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        assertWiLinkedToWa(wi2, wa1);
        assertWiLinkedToWa(wi1, wa2);
        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        assertLadenDispatchRequested(wi1);
        assertLadenDispatchRequested(wi2);

        // Validate move history
        assertCarryMoveHistory(data2.getCarryChe(), wi1);
        assertCarryMoveHistory(data1.getCarryChe(), wi2);

        endHibernate();
    }

    /**
     * <pre>
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     ITV(SH03): target lock the container at qc1 origin position
     *     SH1: not in maintenance state, not dispatched, status of ctr availability should be set to available
     *     SH1/SH2: are twinned, qc1, qc3 are work in same zone
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#4/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#1/SH03/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void testSwappingSingleContainersAtBrCase3() throws BizViolation {
        // Initialize container for QC1
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        // Initialize container for QC2
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        // Initialize container for QC3
        final TlsDischargeSwappingTestData data3 = initTestData("TEST1434003", "010186", "A09A06.A",
                "SH03", 300L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        // SH3 target lock container at qc1 of SH1
        startHibernateAtYard1111();
        // This is the first of two chained swaps. SH03 takes SH01's container, and SH01 later
        // takes SH02's.
        data3.targetLockedByAht(data1.getQcWa(), data1.getQcUnitRefId());
        endHibernate();
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());
        WorkAssignment wa3 = WorkAssignment.hydrate(data3.getCarryWaGkey());
        WorkInstruction wi1 = data1.getCarryWi();
        WorkInstruction wi2 = data2.getCarryWi();
        WorkInstruction wi3 = data3.getCarryWi();
        // Validate containers attachments to shuttles
        assertWiLinkedToWa(wi1, wa3);
        assertWiLinkedToWa(wi3, wa1);
        assertServiceEventExistsForSwap(wa3, wa1);
        endHibernate();
        startHibernateAtYard1111();
        // Process WA 3
        data3.processAshArriveAtOrigin();
        // SH1 target lock container at qc2 of SH2
        data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        endHibernate();
        startHibernateAtYard1111();
        wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());
        wa3 = WorkAssignment.hydrate(data3.getCarryWaGkey());
        wi1 = data1.getCarryWi();
        wi2 = data2.getCarryWi();
        wi3 = data3.getCarryWi();
        assertWiLinkedToWa(wi1, wa3);
        // After the second lock, wa1 carries SH02's container in place of SH03's, while wi1 stays
        // on wa3.
        assertWiLinkedToWa(wi2, wa1);
        // Process WA 1
        data1.processAshArriveAtOrigin();
        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        // Validate container at qc1 of SH1 loaded to SH3 at TR3
        assertLadenDispatchRequested(wi1);
        assertLadenDispatchRequested(wi2);
        assertServiceEventExistsForSwap(wa1, wa2);
        // Validate move history
        assertCarryMoveHistory(data3.getCarryChe(), wi1);
        assertCarryMoveHistory(data1.getCarryChe(), wi2);
        endHibernate();
    }

    /**
     * Case7: 1) third caller not able to target lock (If non twin) during auto dispatch and continuous pending, or can target lock if twin
     * on different work queue;
     * 2) queue_1 call1; queue_2 call2; shuttle arrive and target lock 1st call; then target lock 2nd call, positions of call 1 and
     * call 2(position has twin)
     * <pre>
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH02) at TR1
     *     QC03: planned dischage, ITV(SH04) at TR2
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH03): target lock the container at qc1 origin position
     *     ITV(SH03): send to AHT_HOLD
     *     ITV(SH03): arrived at qc3
     *     ITV(SH04): target lock the container at qc2 origin position and send to AHT_HOLD
     *     ITV(SH04): arrived at qc2
     *     ITV(SH04): process WA 2
     *     ITV(SH03): process WA 3
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#4/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#1/SH03/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void doNotTestSwappingSingleContainersAtBrCase7() throws BizViolation {
        // Initialize container for QC1
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // Initialize container for QC2
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "010184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // Initialize container for QC3
        final TlsDischargeSwappingTestData data3 = initTestData("TEST1434003", "010186", "A09A06.A",
                "SH03", 300L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);

        // SH3 target lock container at qc1 of SH1
        startHibernateAtYard1111();
        data3.targetLockedByAht(data1.getQcWa(), data1.getQcUnitRefId());
        endHibernate();

        // SH1 target lock container at qc2 of SH2
        startHibernateAtYard1111();
        data1.targetLockedByAht(data2.getQcWa(), data2.getQcUnitRefId());
        endHibernate();

        // Identify containers at qc1, qc2 and qc3
        startHibernateAtYard1111();
        data1.identifyContainer();
        data2.identifyContainer();
        data3.identifyContainer();
        endHibernate();

        startHibernateAtYard1111();

        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());
        WorkAssignment wa3 = WorkAssignment.hydrate(data3.getCarryWaGkey());

        // validate work instruction on shuttles
        WorkInstruction wi1 = data1.getCarryWi();
        WorkInstruction wi2 = data2.getCarryWi();
        data3.getCarryWi();

        // Validate containers attachments to shuttles
        assertWiLinkedToWa(wi1, wa3);
        assertWiLinkedToWa(wi2, wa1);

        // Process WA
        data1.processAshArriveAtOrigin();
        data3.processAshArriveAtOrigin();

        // Validate container at qc2 of SH2 loaded to SH1 at TR1
        // Validate container at qc1 of SH1 loaded to SH3 at TR3
        assertLadenDispatchRequested(wi1);
        assertLadenDispatchRequested(wi2);
        assertServiceEventExistsForSwap(wa3, wa1);
        assertServiceEventExistsForSwap(wa1, wa2);

        // Validate move history
        assertCarryMoveHistory(data3.getCarryChe(), wi1);
        assertCarryMoveHistory(data1.getCarryChe(), wi2);

        endHibernate();
    }

    /**
     * <pre>
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC01: discharge container to BR
     *     QC02: planned dischage, ITV(SH02) at TR1
     *     ITV(SH02): target lock the container at qc1 origin position
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH02/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH02/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void testSwappingSingleContainersAtBrCase4() throws BizViolation {
        // Initialize container for QC1
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        // Initialize container for QC2
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "080184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        startHibernateAtYard1111();
        // confirm WIs are in different Work Queues
        assertTrue("WorkInstructions are not in different Work Queues.", !data1.getCarryWi().getWiWorkQueue()
                .equals(data2.getCarryWi().getWiWorkQueue()));
        endHibernate();
        // SH2 target lock container at qc1 of SH1
        startHibernateAtYard1111();
        data2.targetLockedByAht(data1.getQcWa(), data1.getQcUnitRefId());
        endHibernate();
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());
        // Validate work instruction assigned to swapped wa
        WorkInstruction wi1 = data1.getCarryWi();
        WorkInstruction wi2 = data2.getCarryWi();
        assertWiLinkedToWa(wi1, wa2);
        assertWiLinkedToWa(wi2, wa1);
        // Process WA
        data2.processAshArriveAtOrigin();
        // Validate container at qc1 of SH1 loaded to SH2
        assertLadenDispatchRequested(wi1);
        assertServiceEventExistsForSwap(wa2, wa1);
        assertCarryMoveHistory(data2.getCarryChe(), wi1);
        endHibernate();
    }

    /**
     * Case7: 1) third caller not able to target lock (If non twin) during auto dispatch and continuous pending, or can target lock if twin
     * on different work queue;
     * 2) queue_1 call1; queue_2 call2; shuttle arrive and target lock 1st call; then target lock 2nd call, positions of call 1 and
     * call 2(position has twin)
     * <pre>
     *   begin
     *     QC01: planned dischage, ITV(SH01) at TR1
     *     QC02: planned dischage, ITV(SH02) at TR1
     *     QC03: planned dischage, ITV(SH04) at TR2
     *     QC01: discharge container to BR
     *     QC02: discharge container to BR
     *     ITV(SH03): target lock the container at qc1 origin position
     *     ITV(SH03): send to AHT_HOLD
     *     ITV(SH04): arrived at qc3
     *     ITV(SH03): arrived at qc3
     *   verify
     *     TASK_WI_WA_ITV must be ctr_#2/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#3/SH01/QC_DISCHARGE
     *     TASK_WI_WA_ITV must be ctr_#4/SH01/AHT_DISCHARGE
     *     TASK_WI_WA_CHE must be ctr_#1/SH03/QC_DISCHARGE
     *     Event must be published to identify yardcontainer
     *   end
     * </pre>
     */
    public void doNotTestSwappingSingleContainersAtBrCase8() throws BizViolation {
        // Initialize container for QC1
        final TlsDischargeSwappingTestData data1 = initTestData("TEST1434001", "010182", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        // Initialize container for QC2
        final TlsDischargeSwappingTestData data2 = initTestData("TEST1434002", "080184", "A09A04.A",
                "SH02", 200L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        startHibernateAtYard1111();
        // confirm WIs are in different Work Queues
        assertTrue("WorkInstructions are not in different Work Queues.", !data1.getCarryWi().getWiWorkQueue()
                .equals(data2.getCarryWi().getWiWorkQueue()));
        endHibernate();
        // SH2 target lock container at qc1 of SH1
        startHibernateAtYard1111();
        data2.targetLockedByAht(data1.getQcWa(), data1.getQcUnitRefId());
        endHibernate();
        startHibernateAtYard1111();
        // Identification and arrival share one session after the lock, as the order described
        // above states.
        data1.identifyContainer();
        data2.processAshArriveAtOrigin();
        endHibernate();
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(data1.getCarryWaGkey());
        WorkAssignment wa2 = WorkAssignment.hydrate(data2.getCarryWaGkey());
        // validate work instruction assigned to swapped wa
        WorkInstruction wi1 = data1.getCarryWi();
        WorkInstruction wi2 = data2.getCarryWi();
        assertWiLinkedToWa(wi1, wa2);
        assertWiLinkedToWa(wi2, wa1);
        // validate container of SH1 loaded to SH2
        assertLadenDispatchRequested(wi1);
        assertServiceEventExistsForSwap(wa2, wa1);
        assertCarryMoveHistory(data2.getCarryChe(), wi1);
        endHibernate();
    }

    public void testSwapCase22() throws BizViolation {
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A03.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.PRE_DISPATCH);
        //two 20'
        startHibernateAtYard1111();
        // testData1 locks its own unit plus testData2's unit as a twin under testData2's QC WA. No
        // shuttle swap is expected: both WIs join wa1.
        testData1.targetLockedByAht(testData2.getQcWa(), testData1.getQcUnitRefId() + " "
                + testData2.getQcUnitRefId());
        endHibernate();
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        // Both WIs are on testData1's WA, so SH02's WA is left without a WI (the orphan handled in
        // the tests below).
        assertWiLinkedToWa(wi1, wa1);
        assertWiLinkedToWa(wi2, wa1);
        testData1.processAshArriveAtOrigin();
        assertLadenDispatchRequested(wi1);
        assertLadenDispatchRequested(wi2);
        assertCarryMoveHistory(testData1.getCarryChe(), wi1, wi2);
        endHibernate();
    }

    public void testSwapCase23() throws BizViolation {
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A03.A",
                "SH02", 200L, ContainerDischargeStatus.UNIDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.PRE_DISPATCH);
        //two 20'
        startHibernateAtYard1111();
        // The same twin lock as Case22, but both containers are still unidentified. Identification
        // happens in separate sessions after the lock, and the outcome must not differ.
        testData1.targetLockedByAht(testData2.getQcWa(), testData1.getQcUnitRefId() + " "
                + testData2.getQcUnitRefId());
        endHibernate();
        startHibernateAtYard1111();
        testData1.identifyContainer();
        endHibernate();
        startHibernateAtYard1111();
        testData2.identifyContainer();
        endHibernate();
        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();
        assertWiLinkedToWa(wi1, wa1);
        assertWiLinkedToWa(wi2, wa1);
        testData1.processAshArriveAtOrigin();
        assertLadenDispatchRequested(wi1);
        assertLadenDispatchRequested(wi2);
        assertCarryMoveHistory(testData1.getCarryChe(), wi1, wi2);
        endHibernate();
    }

    public void testSwapCase25() throws BizViolation {
        runOnly1ContainerDischargedOfTwin(IdentificationMoment.BEFORE_TARGET_LOCKED);
    }

    public void testSwapCase26() throws BizViolation {
        runOnly1ContainerDischargedOfTwin(IdentificationMoment.BEFORE_PICK);
    }

    /**
     * This enum says when the back reach containers are identified, relative to the target lock
     * and to the shuttle picking them up.
     */
    private enum IdentificationMoment {
        BEFORE_TARGET_LOCKED,
        BEFORE_PICK,
        AFTER_PICK
    }

    /**
     * Containers 1 and 3 are planned as separate single discharges, then locked by SH01 as one
     * twin. Both must end on SH01's WA whatever the identification moment.
     */
    private void runPlannedSingleDischargeButTwinnedByTls(IdentificationMoment inIdMoment) throws BizViolation {
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001",
                "010184", "A09A02.A", "SH01", 100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);
        // The returned handle is not kept. Only testData1 and testData3 are discharged and locked.
        initTestData("TEST1434002",
                "010186", "A09A03.A", "SH01", 200L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);
        final TlsDischargeSwappingTestData testData3 = initTestData("TEST1434003",
                "030184", "A09A04.A", "SH01", 300L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        //twin two 20'
        startHibernateAtYard1111();
        testData1.dispatchCarryWi();
        testData1.processAshToQcToLoad();
        endHibernate();

        startHibernateAtYard1111();
        testData1.completeDischargeToBr(false);
        testData3.completeDischargeToBr(false);
        endHibernate();

        if (inIdMoment.equals(IdentificationMoment.BEFORE_TARGET_LOCKED)) {
            startHibernateAtYard1111();
            testData1.identifyContainer(testData1.getQcWa(), testData1.getQcUnitRefId());
            testData3.identifyContainer(testData3.getQcWa(), testData3.getQcUnitRefId());
            endHibernate();
        }

        startHibernateAtYard1111();
        testData1.targetLockedByAht(testData1.getQcWa(), getTwinUnitRefId(testData1.getQcUnitRefId(), testData3.getQcUnitRefId()));
        endHibernate();

        if (inIdMoment.equals(IdentificationMoment.AFTER_PICK)) {
            startHibernateAtYard1111();
            testData1.processAshArriveAtOrigin();
            // A TWIN lift is reported because the shuttle locked both containers as one twin.
            _ashTasks.processAhtLoadedAtQc(testData1.getCarryWa(), new Date(), EciCraneLiftMode.TWIN);
            endHibernate();
        }

        // Identification happens exactly once: here for BEFORE_PICK and AFTER_PICK, above for
        // BEFORE_TARGET_LOCKED.
        if (inIdMoment.equals(IdentificationMoment.BEFORE_PICK) || inIdMoment.equals(IdentificationMoment.AFTER_PICK)) {
            startHibernateAtYard1111();
            testData1.identifyContainer(testData1.getQcWa(), testData1.getQcUnitRefId());
            testData3.identifyContainer(testData3.getQcWa(), testData3.getQcUnitRefId());
            endHibernate();
        }

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi3 = testData3.getCarryWi();
        assertWiLinkedToWa(wi1, wa1);
        assertWiLinkedToWa(wi3, wa1);

        assertLadenDispatchRequested(testData1.getCarryWi());
        assertCarryMoveHistory(testData1.getCarryChe(), wi1);
        endHibernate();
    }

    /**
     * This runs the same scenario as testSwapCase25.
     */
    public void testSwapCase28() throws BizViolation {
        runOnly1ContainerDischargedOfTwin(IdentificationMoment.BEFORE_TARGET_LOCKED);
    }

    /**
     * This runs the same scenario as testSwapCase26.
     */
    public void testSwapCase29() throws BizViolation {
        runOnly1ContainerDischargedOfTwin(IdentificationMoment.BEFORE_PICK);
    }

    public void testOrphanWaRejectedAfterSwap() throws BizViolation {
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A03.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.PRE_DISPATCH);
        // The value is set inside the lambda, which can only write to a holder captured as
        // effectively final.
        AtomicLong sh02WaGkey = new AtomicLong();
        //two 20'
        sessionForYard1111().invokeRunnable(() -> {
            testData1.targetLockedByAht(testData2.getQcWa(), testData1.getQcUnitRefId() + " "
                    + testData2.getQcUnitRefId());
            sh02WaGkey.set(testData2.getCarryWi().getWiItvWorkAssignment().getWorkassignmentGkey());
        }).throwIfError();
        
        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
            WorkInstruction wi1 = testData1.getCarryWi();
            WorkInstruction wi2 = testData2.getCarryWi();
            assertWiLinkedToWa(wi1, wa1);
            assertWiLinkedToWa(wi2, wa1);
            testData1.processAshArriveAtOrigin();
            assertLadenDispatchRequested(wi1);
            assertLadenDispatchRequested(wi2);
            assertCarryMoveHistory(testData1.getCarryChe(), wi1, wi2);
        }).throwIfError();

        // The dispatcher runs outside any session, after the swap has been committed. It must find
        // SH02's orphan WA and reject it.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        sessionForYard1111().invokeRunnable(() -> {
            // This looks up SH02's most recent WA among REJECTED ones only. A null result means
            // the orphan was not rejected.
            WorkAssignment wa = getControlFinder().findMostRecentWorkAssignmentForChe((Long) _sh02Gkey,
                    new WaStatusEnum[]{WaStatusEnum.REJECTED});
            assertNotNull("Orphan WA must be Rejected", wa);
        }).throwIfError();
    }

    public void testCancelOrphanWaAfterSwap() throws BizViolation {
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001", "010184", "A09A02.A", "SH01",
                100L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.MOVE_TO_BACKREACH);
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002", "010186", "A09A03.A",
                "SH02", 200L, ContainerDischargeStatus.IDENTIFIED_AT_BACKREACH, ShuttleDispatchStatus.PRE_DISPATCH);
        //two 20'
        sessionForYard1111().invokeRunnable(() -> {
            // SH02's WA is dispatched before the lock here. The orphan the lock leaves behind is
            // then expected to get a cancel request, where the undispatched orphan in
            // testOrphanWaRejectedAfterSwap is rejected.
            testData2.dispatchCarryWi();
            testData1.targetLockedByAht(testData2.getQcWa(), testData1.getQcUnitRefId() + " "
                    + testData2.getQcUnitRefId());
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
            WorkInstruction wi1 = testData1.getCarryWi();
            WorkInstruction wi2 = testData2.getCarryWi();
            assertWiLinkedToWa(wi1, wa1);
            assertWiLinkedToWa(wi2, wa1);
            testData1.processAshArriveAtOrigin();
            assertLadenDispatchRequested(wi1);
            assertLadenDispatchRequested(wi2);
            assertCarryMoveHistory(testData1.getCarryChe(), wi1, wi2);
        }).throwIfError();

        // The queue is obtained before the dispatcher runs so that a cancel event published during
        // the run can be captured.
        BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        assertCancelRequestedForWa(eventBlockingQueue, testData2.getCarryWaGkey());
    }

    /**
     * A twin is planned and dispatched to SH01, but only #1 is discharged and locked. Afterwards
     * #2 must be released from SH01's WA, left dispatchable, and have no intended CHE.
     */
    private void runOnly1ContainerDischargedOfTwin(IdentificationMoment inIdMoment) throws BizViolation {
        final TlsDischargeSwappingTestData testData1 = initTestData("TEST1434001",
                "010184", "A09A02.A", "SH01", 100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);
        final TlsDischargeSwappingTestData testData2 = initTestData("TEST1434002",
                "010186", "A09A03.A", "SH01", 100L, ContainerDischargeStatus.NONE, ShuttleDispatchStatus.NONE);

        //twin two 20'
        startHibernateAtYard1111();
        testData1.twinWith(testData2);
        endHibernate();

        startHibernateAtYard1111();
        testData1.dispatchCarryWiAsTwin();
        testData1.processAshToQcToLoad();
        endHibernate();

        startHibernateAtYard1111();
        testData1.completeDischargeToBr(false);
        endHibernate();

        if (inIdMoment.equals(IdentificationMoment.BEFORE_TARGET_LOCKED)) {
            startHibernateAtYard1111();
            testData1.identifyContainer(testData1.getQcWa(), testData1.getQcUnitRefId());
            endHibernate();
        }

        startHibernateAtYard1111();
        // The lock names only #1, although SH01 was dispatched for the twin.
        testData1.targetLockedByAht(testData1.getQcWa(), testData1.getQcUnitRefId());
        endHibernate();

        if (inIdMoment.equals(IdentificationMoment.AFTER_PICK)) {
            startHibernateAtYard1111();
            testData1.processAshArriveAtOrigin();
            testData1.handleContainerPicked();
            endHibernate();
        }

        // Identification happens exactly once: here for BEFORE_PICK and AFTER_PICK, above for
        // BEFORE_TARGET_LOCKED.
        if (!inIdMoment.equals(IdentificationMoment.BEFORE_TARGET_LOCKED)) {
            startHibernateAtYard1111();
            testData1.identifyContainer(testData1.getQcWa(), testData1.getQcUnitRefId());
            endHibernate();
        }

        // Arrival and pick happen exactly once: here unless AFTER_PICK already did them before
        // identification.
        if (!inIdMoment.equals(IdentificationMoment.AFTER_PICK)) {
            startHibernateAtYard1111();
            testData1.processAshArriveAtOrigin();
            testData1.handleContainerPicked();
            endHibernate();
        }

        startHibernateAtYard1111();
        WorkAssignment wa1 = WorkAssignment.hydrate(testData1.getCarryWaGkey());
        WorkInstruction wi1 = testData1.getCarryWi();
        WorkInstruction wi2 = testData2.getCarryWi();

        assertWiLinkedToWa(wi1, wa1);
        assertNull("WorkInstruction " + wi2.describeWi() + " still linked to " + wi2.getWiItvWorkAssignment(), wi2
                .getWiItvWorkAssignment());

        assertLadenDispatchRequested(testData1.getCarryWi());
        assertCarryMoveHistory(testData1.getCarryChe(), wi1);
        assertWiItvDispatchable(wi2);
        assertNull("No intented che", wi2.getWiIntendedChe());
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(TlsDischargeSwappingSaTestSuite.class);

}
