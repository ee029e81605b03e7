package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BasicStrategyLoadSwapSaTestSuite extends BaseLoadSwapTestCase {

    public BasicStrategyLoadSwapSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    // Setup the shared environment for the load tests
    @Override
    protected void setUp() throws Exception {

        // The yard model is switched before the base setup and the one-time setup run, so both use
        // the "BASLOSWAP" model.
        changeModelForYard1111("BASLOSWAP");
        super.setUp();

        // The flag is static because JUnit 3 creates a new instance of this class for every test
        // method. An instance field would be false each time and repeat the one-time setup before
        // every test. It is never reset, so the shared environment is built once per class load.
        if (!_testEnvInitialized) {
            performOneTimeSetup();
            _testEnvInitialized = true;
        }
        // The basic strategy is set on every test, not in the one-time block. tearDown replaces it
        // after each test, so later tests would otherwise run with the advanced strategy.
        BasicFlexiblePlanSwapHandler loadSwapHandler = (BasicFlexiblePlanSwapHandler) Roastery.getBean("loadPlanSwapHandler");
        loadSwapHandler.setStrategy(new BaseLoadPlanSwapStrategy());
    }

    @Override
    protected void tearDown() throws Exception {
        // This puts back the "advancedLoadPlanSwapStrategy" bean on the handler taken from the
        // bean registry. Otherwise tests that fetch the same handler bean later would still run
        // with the basic strategy set in setUp.
        BasicFlexiblePlanSwapHandler loadSwapHandler = (BasicFlexiblePlanSwapHandler) Roastery.getBean("loadPlanSwapHandler");
        loadSwapHandler.setStrategy((IFlexiblePlanSwapStrategy) Roastery.getBean("advancedLoadPlanSwapStrategy"));
        // The strategy is restored before the base teardown runs, keeping the reverse order of
        // setUp.
        super.tearDown();
    }

    /**
     * Test removal of the tandem of TAND2037026 and TAND3037027 and reinserting them to the platform in the correct orientation.
     *
     * @throws BizViolation
     */
    public void testExpectedPairProperOrientation() throws BizViolation {
        setupTandemTestPlans();

        //TAND3037027 lifted off QC in lander position...
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted in land side.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");

        //TAND2037026 lifted off QC in lander position...
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
    }

    /**
     * Test removal of the tandem of TAND2037026 and TAND3037027 and reinserting them to the platform in reversed orientation.
     * This should trigger a wrong orientation swap in sequences.
     * The waterside unit now has the earlier sequence.
     *
     * @throws BizViolation
     */
    public void testExpectedPairWrongOrientation() throws BizViolation {
        setupTandemTestPlans();

        //TAND3037027 lifted off QC in lander position...
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.WS.C");

        //Swap has happened
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi26.getWiGkey(), 3L, "141082");

        //TAND2037026 lifted off QC in lander position...
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi26.getWiGkey(), 3L, "141082");
        //...inserted in land side.
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.LS.C");

        //Sequences stay swapped
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi26.getWiGkey(), 3L, "141082");
    }

    /**
     * TAND3037027 is placed on the platform and lifted off it by the main trolley.
     * TAND2037026 is never lifted off platform.
     * This test is to ensure no swap is initiated when TAND2037026 is placed on the platform.
     *
     * @throws BizViolation
     */
    public void testCorrectionSwapNotAllowedIfSwapCandidateLiftedOffPlatform() throws BizViolation {
        setupTandemTestPlans();

        //TAND3037027 lifted off QC in lander position...
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted into platform in landerside.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");
        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");

        //TAND3037027 lifted off platform.
        performMainLiftFromPlatform(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C", "QCSPREADER.QC64.M.C.C");

        //TAND2037026 lifted off QC in lander position...
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted into platform in landerside.
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.LS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
    }

    /**
     * The units of the tandem get different stow factors.
     * Since both stow factors are not compatible, no swap will occur.
     *
     * @throws BizViolation
     */
    public void testCorrectionSwapNotAllowedIfSwapCandidateDifferentStowFactor() throws BizViolation {
        setupTandemTestPlans();

        //Change WIs to be of different ufv stow factor.
        startHibernateAtYard1111();
        try {
            // The stow factor is written through a fresh hydrate inside its own session. That way
            // the change is saved before the lifts below run in their own transactions.
            UnitFacilityVisit ufv26 = (WorkInstruction.hydrate(_wi26.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv27 = (WorkInstruction.hydrate(_wi27.getPrimaryKey())).getWiUfv();
            // The unit ids are used as stow factors only so that each unit gets a value no other
            // unit shares. No unit in the tandem is then compatible with another.
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "TAND2037026");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "TAND3037027");
        } finally {
            endHibernate();
        }

        //TAND3037027 lifted off QC in lander position...
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.WS.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");

        //TAND2037026 lifted off QC in lander position...
        Long waGkey26 = performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey26, "TAND2037026", "QCPLATFORM.QC64.WS.C");
        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
    }

    public void testFlexiTandemSequenceSwap() throws BizViolation {

        setupTandemTestPlans();

        //TAND3037027 lifted off QC in lander position...
        Long waGkey27 = performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted into platform landside
        performPortalToPlatformMove(waGkey27, "TAND3037027", "QCPLATFORM.QC64.LS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");

        //TAND4037029 lifted off QC in lander position...
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        // Lifting TAND4037029 gives it the seq 2 slot that TAND2037026 held, paired with
        // TAND3037027 already on the platform.
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");

        //...inserted into platform waterside
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.WS.C");

        //Check swap sequences and position
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
    }

    public void testTandemSequenceSwapFromDifferentTandemPair() throws BizViolation {

        setupTandemTestPlans();

        //TAND4037029 lifted off QC in lander position...
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");
        // TAND4037029 placed landside has the wrong orientation, so TAND3037027 takes seq 2 and
        // TAND4037029 moves to seq 3.
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");

        //TAND4037030 lifted off QC in lander position...
        Long waGkey30 = performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.P.C.C");
        // TAND4037030 then takes seq 2 from TAND3037027. TAND4037029 keeps seq 3 on the platform.
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");

        //...inserted into platform waterside.
        performPortalToPlatformMove(waGkey30, "TAND4037030", "QCPLATFORM.QC64.WS.C");

        //Check swap sequences and position
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");
    }

    /**
     * TAND4037029 and TAND4037032 are lifted off the AGV and take the first tandem pair.
     * TAND3037027 must afterwards have a new position and no tandem flags.
     *
     * @throws BizViolation
     */
    public void testSingleWithTandemPair() throws BizViolation {
        setupTandemTestPlans();

        //Check sequence pairing and positions.
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        // Lifting TAND4037029 first pulls it into seq 2. TAND2037026 drops to seq 5 at "140682",
        // tandem with TAND4037028 at seq 4.
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4L, "140882", _wi26.getWiGkey(), 5L, "140682");

        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.WS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");

        //Add TAND4037032
        performLiftFromAgv(_wi32.getWiGkey(), "TAND4037032", "QCSPREADER.QC64.P.C.C");
        // TAND4037032 now takes seq 3 at "141082", which pushes TAND3037027 out of the front
        // tandem.
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi32.getWiGkey(), 3L, "141082");
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4L, "140882", _wi26.getWiGkey(), 5L, "140682");

        //Check TAND3037027 WI has a new position and is no longer in a tandem
        startHibernateAtYard1111();
        try {
            _wi27 = (WorkInstruction) WorkInstruction.hydrate(_wi27.getPrimaryKey());
            // TAND3037027 ends at slot "140582" as a single unit, so both of its tandem flags must
            // be cleared.
            assertEquals("WI has unexpected position.", "140582", _wi27.getWiPosition().getPosSlot());
            assertFalse("Tandem next flag should not be set ", _wi27.getWiIsTandemWithNext());
            assertFalse("Tandem previous flag should not be set ", _wi27.getWiIsTandemWithPrevious());
        } finally {
            endHibernate();
        }
    }

    public void testFlexi40sAnd20sPairTandemSequenceSwap() throws BizViolation {

        startHibernateAtYard1111();
        try {
            //Twin load plan
            Serializable[] twinWiGkeys = ControlLoadDischargeTestUtils.planTwinLoad("VV64025", "QC64", "NCCU1286092", "MOAU0215223",
                    "111282", "131282");
            _wi1 = (WorkInstruction) WorkInstruction.hydrate(twinWiGkeys[0]);
            _wi2 = (WorkInstruction) WorkInstruction.hydrate(twinWiGkeys[1]);

            //Tandem load plan
            Serializable[] tandemWiGkeys = ControlLoadDischargeTestUtils.planTandemLoad("VV64025", "QC64", "MOAU0734358", "CLHU3906454",
                    "120882", "120682");
            _wi3 = (WorkInstruction) WorkInstruction.hydrate(tandemWiGkeys[0]);
            _wi4 = (WorkInstruction) WorkInstruction.hydrate(tandemWiGkeys[1]);

            // All four WIs are set to CARRY_UNDERWAY before the lift. This matches the stage the
            // setup plans give to the tandem tests.
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        } finally {
            endHibernate();
        }
        // The gkeys are read after the session ends from the WIs hydrated above.
        assertSequencesAndPair(_wi1.getWiGkey(),1L, _wi2.getWiGkey(), 2L);
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3L, "120882", _wi4.getWiGkey(), 4L, "120682");

        //Check sequence pairing and position and tandem pairing for 40s and 20s
        performLiftFromAgv(_wi3.getWiGkey(), "MOAU0734358", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPair(_wi1.getWiGkey(),1L, _wi2.getWiGkey(), 2L);
        // Lifting one unit of the 20' tandem must leave the 40' twin pair's sequences and
        // positions unchanged.
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "111282", _wi2.getWiGkey(), 2L, "131282");
        assertSequencesAndTandemPair(_wi3.getWiGkey(), 3L, "120882", _wi4.getWiGkey(), 4L, "120682");
    }

    public void testContainerSwappableOnlyWithTandemPair() throws BizViolation {
        setupTandemTestPlans();

        //Change stow factors so that units are only swappable with units of the same stow factor
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv26 = (WorkInstruction.hydrate(_wi26.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv27 = (WorkInstruction.hydrate(_wi27.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv28 = (WorkInstruction.hydrate(_wi28.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv29 = (WorkInstruction.hydrate(_wi29.getPrimaryKey())).getWiUfv();
            // Units 26 and 28 share stow factor "A", and units 27 and 29 share "B". So each unit
            // can only trade places with the other unit of the same letter.
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv28.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv29.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
        } finally {
            endHibernate();
        }

        //TAND4037029 lifted off QC in lander position...
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        // TAND4037029 ("B") took the seq 3 slot that TAND3037027 ("B") held. TAND2037026 ("A")
        // keeps seq 2.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");
        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.WS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");

        //now move TAND4037029 from waterside to land
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");

        //TAND4037028 lifted off QC in lander position...
        Long waGkey28 = performLiftFromAgv(_wi28.getWiGkey(), "TAND4037028", "QCSPREADER.QC64.P.C.C");
        // TAND4037028 ("A") takes seq 2 from TAND2037026 ("A"). That unit moves to seq 4 at
        // "140882", tandem with TAND3037027 at seq 5.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 4L, "140882", _wi27.getWiGkey(), 5L, "140682");
        //...inserted in waterside side.
        performPortalToPlatformMove(waGkey28, "TAND2037026", "QCPLATFORM.QC64.WS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 4L, "140882", _wi27.getWiGkey(), 5L, "140682");
    }

    public void testContainerSwappableOnlyWithTandemPairButTandemPairOnPlatform() throws BizViolation {
        setupTandemTestPlans();

        //Change stow factors so that units are only swappable with units of the same stow factor
        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv26 = (WorkInstruction.hydrate(_wi26.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv27 = (WorkInstruction.hydrate(_wi27.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv28 = (WorkInstruction.hydrate(_wi28.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv29 = (WorkInstruction.hydrate(_wi29.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv30 = (WorkInstruction.hydrate(_wi30.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv31 = (WorkInstruction.hydrate(_wi31.getPrimaryKey())).getWiUfv();
            // Units 30 and 31 extend the same A/B split. TAND4037031 ("B") could only replace a
            // "B" unit in the front pair, and TAND4037029 is that unit.
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv28.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv29.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv30.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv31.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
        } finally {
            endHibernate();
        }

        //TAND4037029 lifted off QC in lander position...
        Long waGkey29 = performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");
        //...inserted in land side.
        performPortalToPlatformMove(waGkey29, "TAND4037029", "QCPLATFORM.QC64.LS.C");

        //No sequence changes
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");

        //TAND4037031 lifted off QC in lander position, its tandem pairing is kept
        performLiftFromAgv(_wi31.getWiGkey(), "TAND4037031", "QCSPREADER.QC64.P.C.C");
        // TAND4037029 is already on the platform, so TAND4037031 does not take its place.
        // TAND4037031 stays at seq 7 at "140282", tandem with TAND4037030 at seq 6.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi29.getWiGkey(), 3L, "141082");
        assertSequencesAndTandemPair(_wi30.getWiGkey(), 6L, "140482", _wi31.getWiGkey(), 7L, "140282");
    }

    /**
     * Test swapped within the same tandem pairing if orientation is wrong on the main trolley
     *
     * @throws BizViolation
     */
    public void testExpectedPairWrongOrientationMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        //TAND3037027 lifted off by the main trolley on the waterside...
        performLiftFromAgv(_wi27.getWiGkey(), "TAND3037027", "QCSPREADER.QC64.M.WS.C");
        // A main trolley lift in wrong orientation swaps at once. There is no platform step,
        // unlike the portal trolley cases.
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi26.getWiGkey(), 3L, "141082");

        //TAND2037026 lifted off by the main trolley on the landside
        performLiftFromAgv(_wi26.getWiGkey(), "TAND2037026", "QCSPREADER.QC64.M.LS.C");

        //Keeps the swapped tandem pairing
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi26.getWiGkey(), 3L, "141082");
    }

    /*
     * Test swapped from different tandem pairings if orientation is wrong.
     *
     * @throws BizViolation
     */
    public void testFullSwapFromDiffTandemPairMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        //TAND4037030 lifted off by the main trolley on the landside...
        performLiftFromAgv(_wi30.getWiGkey(), "TAND4037030", "QCSPREADER.QC64.M.LS.C");

        // TAND4037030 from another tandem takes seq 3 from TAND3037027 when it is lifted landside.
        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi30.getWiGkey(), 3L, "141082");

        //TAND4037029 lifted off by the main trolley on the waterside...
        performLiftFromAgv(_wi29.getWiGkey(), "TAND4037029", "QCSPREADER.QC64.M.WS.C");

        // TAND4037029 lifted waterside then takes seq 2, completing a pair made only of units from
        // other tandems.
        assertSequencesAndTandemPair(_wi29.getWiGkey(), 2L, "141282", _wi30.getWiGkey(), 3L, "141082");
    }

    /**
     * Test main trolley lifts off but the pairings are not swapped if the orientation is correct
     */
    public void testTandemByMainTrolleyNoSwap() throws BizViolation {
        setupTandemTestPlans();

        // Work assignments are dispatched one after another before any lift. Only the lifts
        // themselves run concurrently.
        Long waGkey26 = dispatchQcAssignment("TAND2037026");
        Long waGkey27 = dispatchQcAssignment("TAND3037027");
        //Lift off both units concurrently
        Callable<Object> liftOffAgv26 = getLiftOffAgv(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.WS.C");
        Callable<Object> liftOffAgv27 = getLiftOffAgv(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.LS.C");
        executeTasks(liftOffAgv26, liftOffAgv27);

        // Both WIs must reach PUT_UNDERWAY. This shows that neither concurrent lift was rolled
        // back or lost.
        assertWiMoveStage(_wi26.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi27.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        assertSequencesAndTandemPair(_wi26.getWiGkey(), 2L, "141282", _wi27.getWiGkey(), 3L, "141082");
    }

    /**
     * Test main trolley pairings are swapped if the orientation is wrong
     */
    public void testExpectedPairWrongOrientationByMainTrolley() throws BizViolation {
        setupTandemTestPlans();
        Long waGkey26 = dispatchQcAssignment("TAND2037026");
        Long waGkey27 = dispatchQcAssignment("TAND3037027");

        //Lift off both units concurrently
        Callable<Object> liftOffAgv26 = getLiftOffAgv(waGkey26, "TAND2037026", "QCSPREADER.QC64.M.LS.C");
        Callable<Object> liftOffAgv27 = getLiftOffAgv(waGkey27, "TAND3037027", "QCSPREADER.QC64.M.WS.C"); // wrong orientation
        executeTasks(liftOffAgv26, liftOffAgv27);

        assertWiMoveStage(_wi26.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi27.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // Landside for TAND2037026 and waterside for TAND3037027 is the reverse of the layout in
        // testTandemByMainTrolleyNoSwap, so the sequences swap.
        assertSequencesAndTandemPair(_wi27.getWiGkey(), 2L, "141282", _wi26.getWiGkey(), 3L, "141082");
    }

    /**
     * Test main trolley pairings are swapped if the orientation is wrong from different pairs
     */
    public void testDiffTandemPairWrongOrientationByMainTrolley() throws BizViolation {
        setupTandemTestPlans();
        Long waGkey30 = dispatchQcAssignment("TAND4037030");
        Long waGkey31 = dispatchQcAssignment("TAND4037031");

        //Lift off both units concurrently
        Callable<Object> liftOffAgv30 = getLiftOffAgv(waGkey30, "TAND4037030", "QCSPREADER.QC64.M.LS.C");
        // wrong orientation
        Callable<Object> liftOffAgv31 = getLiftOffAgv(waGkey31, "TAND4037031", "QCSPREADER.QC64.M.WS.C");
        executeTasks(liftOffAgv30, liftOffAgv31);

        assertWiMoveStage(_wi30.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi31.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // TAND4037031 lifted waterside takes seq 2 and TAND4037030 takes seq 3. Both replace the
        // planned front tandem.
        assertSequencesAndTandemPair(_wi31.getWiGkey(), 2L, "141282",
                                     _wi30.getWiGkey(), 3L, "141082");
    }

    /**
     * Test main trolley pairings not swapped if the orientation is correct
     */
    public void testFromDiffTandemPairByMainTrolley() throws BizViolation {
        setupTandemTestPlans();
        Long waGkey28 = dispatchQcAssignment("TAND4037028");
        Long waGkey31 = dispatchQcAssignment("TAND4037031");

        //Lift off both units concurrently
        Callable<Object> liftOffAgv28 = getLiftOffAgv(waGkey28, "TAND4037028", "QCSPREADER.QC64.M.WS.C");
        Callable<Object> liftOffAgv31 = getLiftOffAgv(waGkey31, "TAND4037031", "QCSPREADER.QC64.M.LS.C");
        executeTasks(liftOffAgv28, liftOffAgv31);

        assertWiMoveStage(_wi28.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi31.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // Waterside for the earlier unit is the correct orientation here, so TAND4037028 keeps seq
        // 2 and TAND4037031 keeps seq 3.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 2L, "141282", _wi31.getWiGkey(), 3L, "141082");
    }

    /**
     * Test main trolley pairings not swapped if the stow factors differ
     */
    public void testNoSwapStowFactorByMainTrolley() throws BizViolation {
        setupTandemTestPlans();

        startHibernateAtYard1111();
        try {
            UnitFacilityVisit ufv26 = (WorkInstruction.hydrate(_wi26.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv27 = (WorkInstruction.hydrate(_wi27.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv28 = (WorkInstruction.hydrate(_wi28.getPrimaryKey())).getWiUfv();
            UnitFacilityVisit ufv29 = (WorkInstruction.hydrate(_wi29.getPrimaryKey())).getWiUfv();
            // With "A" for 26 and 28 and "B" for 27 and 29, TAND4037028 and TAND4037029 match
            // neither each other nor the pair ahead of them.
            ufv26.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv27.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
            ufv28.setFieldValue(UnitField.UFV_STOW_FACTOR, "A");
            ufv29.setFieldValue(UnitField.UFV_STOW_FACTOR, "B");
        } finally {
            endHibernate();
        }

        Long waGkey28 = dispatchQcAssignment("TAND4037028");
        Long waGkey29 = dispatchQcAssignment("TAND4037029");

        //Lift off both units concurrently
        Callable<Object> liftOffAgv28 = getLiftOffAgv(waGkey28, "TAND4037028", "QCSPREADER.QC64.M.LS.C");
        Callable<Object> liftOffAgv29 = getLiftOffAgv(waGkey29, "TAND4037029", "QCSPREADER.QC64.M.WS.C");
        executeTasks(liftOffAgv28, liftOffAgv29);

        assertWiMoveStage(_wi28.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi29.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // No unit moved forward: TAND4037028 and TAND4037029 keep seq 4 and 5 at "140882" and
        // "140682", even though they were lifted in wrong orientation.
        assertSequencesAndTandemPair(_wi28.getWiGkey(), 4L, "140882", _wi29.getWiGkey(), 5L, "140682");
    }

    public void testQuadExpectedPairProperOrientation() throws BizViolation {
        setupQuadTestPlans();
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //TCKU1734231 lifted off QC in lander low position...
        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //TEMU2515850 lifted off QC in lander high position...
        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //CLHU3906454 lifted off QC in lander low position...
        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //FCIU3270587 lifted off QC in lander high position...
        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform waterside.
        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.WS.L");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform waterside.
        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.WS.H");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");
    }

    public void testQuadExpectedPairWrongOrientation() throws BizViolation {
        setupQuadTestPlans();
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //TCKU1734231 lifted off QC in lander low position...
        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //TEMU2515850 lifted off QC in lander high position...
        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform waterside.
        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.WS.L");
        //Quad INVERSE swapped
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");

        //...inserted into platform waterside.
        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.WS.H");
        //Quad stays INVERSE swapped
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");

        //CLHU3906454 lifted off QC in lander low position...
        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");

        //FCIU3270587 lifted off QC in lander high position...
        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");

        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.LS.L");
        //Quad stays INVERSE swapped
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");

        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.LS.H");
        //Quad stays INVERSE swapped
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");
    }

    /**
     * Test that no correction swap is done for a quad once the swap candidates were lifted off the platform.
     *
     * @throws BizViolation
     */
    public void testQuadCorrectionSwapNotAllowedIfSwapCandidateLiftedOffPlatform() throws BizViolation {
        setupQuadTestPlans();

        //TCKU1734231 lifted off QC in lander low position...
        Long waGkey6 = performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //TEMU2515850 lifted off QC in lander high position...
        Long waGkey7 = performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");
        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //TCKU1734231 and TEMU2515850 lifted off platform
        performMainLiftFromPlatform(waGkey6, "TCKU1734231", "QCPLATFORM.QC64.LS.L", "QCSPREADER.QC64.M.C.L");
        performMainLiftFromPlatform(waGkey7, "TEMU2515850", "QCPLATFORM.QC64.LS.H", "QCSPREADER.QC64.M.C.H");

        //CLHU3906454 lifted off QC in lander low position...
        Long waGkey4 = performLiftFromAgv(_wi4.getWiGkey(), "CLHU3906454", "QCSPREADER.QC64.P.C.L");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");
        //FCIU3270587 lifted off QC in lander high position...
        Long waGkey5 = performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");

        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey4, "CLHU3906454", "QCPLATFORM.QC64.LS.L");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");
        //...inserted into platform landside.
        performPortalToPlatformMove(waGkey5, "FCIU3270587", "QCPLATFORM.QC64.LS.H");
        //No sequence changes
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");
    }

    /**
     * Test main trolley pairings are swapped if the orientation is wrong on a quad
     *
     * @throws BizViolation
     */
    public void testQuadExpectedPairWrongOrientationByMainTrolley() throws BizViolation {
        setupQuadTestPlans();
        Long waGkey4 = dispatchQcAssignment("CLHU3906454");
        Long waGkey5 = dispatchQcAssignment("FCIU3270587");
        Long waGkey6 = dispatchQcAssignment("TCKU1734231");
        Long waGkey7 = dispatchQcAssignment("TEMU2515850");

        //Lift off all units concurrently
        Callable<Object> liftOffAgv4 = getLiftOffAgv(waGkey4, "CLHU3906454", "QCSPREADER.QC64.M.LS.L");
        Callable<Object> liftOffAgv5 = getLiftOffAgv(waGkey5, "FCIU3270587", "QCSPREADER.QC64.M.LS.H");
        Callable<Object> liftOffAgv6 = getLiftOffAgv(waGkey6, "TCKU1734231", "QCSPREADER.QC64.M.WS.L");
        Callable<Object> liftOffAgv7 = getLiftOffAgv(waGkey7, "TEMU2515850", "QCSPREADER.QC64.M.WS.H");
        executeTasks(liftOffAgv4, liftOffAgv5, liftOffAgv6, liftOffAgv7);

        assertWiMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // Waterside placement of _wi6 and _wi7 by the main trolley swaps the quad the same way the
        // portal-and-platform path does.
        assertQuadSet(_wi6.getWiGkey(), 1L, "111282", _wi7.getWiGkey(), 2L, "131282", _wi4.getWiGkey(), 3L, "111082", _wi5.getWiGkey(), 4L, "131082");
    }

    /**
     * Test main trolley pairings are swapped if the orientation is wrong from different pairs on a Quad
     *
     * @throws BizViolation
     */
    public void testQuadFromDiffPairWrongOrientationByMainTrolley() throws BizViolation {
        setupQuadTestPlans();
        assertQuadSet(_wi4.getWiGkey(), 1L, "111282", _wi5.getWiGkey(), 2L, "131282", _wi6.getWiGkey(), 3L, "111082", _wi7.getWiGkey(), 4L, "131082");
        // The other two quads are checked first so the final assert shows units from the third
        // quad moving into quad one.
        assertQuadSet( _wi8.getWiGkey(), 5L, "110882", _wi9.getWiGkey(), 6L, "130882", _wi10.getWiGkey(), 7L, "110682", _wi11.getWiGkey(), 8L, "130682");
        assertQuadSet( _wi12.getWiGkey(), 9L, "110482", _wi13.getWiGkey(), 10L, "130482", _wi15.getWiGkey(), 11L, "110282", _wi16.getWiGkey(), 12L, "130282");

        Long waGkey10 = dispatchQcAssignment("GLDU3477765");
        Long waGkey11 = dispatchQcAssignment("FCIU3456592");
        Long waGkey15 = dispatchQcAssignment("CAIU2845713");
        Long waGkey16 = dispatchQcAssignment("TGHU0819310");

        //Lift off all units concurrently
        Callable<Object> liftOffAgv10 = getLiftOffAgv(waGkey10, "GLDU3477765", "QCSPREADER.QC64.M.LS.L");
        Callable<Object> liftOffAgv11 = getLiftOffAgv(waGkey11, "FCIU3456592", "QCSPREADER.QC64.M.LS.H");
        Callable<Object> liftOffAgv15 = getLiftOffAgv(waGkey15, "CAIU2845713", "QCSPREADER.QC64.M.WS.L");
        Callable<Object> liftOffAgv16 = getLiftOffAgv(waGkey16, "TGHU0819310", "QCSPREADER.QC64.M.WS.H");
        executeTasks(liftOffAgv10, liftOffAgv11, liftOffAgv15, liftOffAgv16);

        assertWiMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi15.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);
        assertWiMoveStage(_wi16.getWiGkey(), WiMoveStageEnum.PUT_UNDERWAY);

        // _wi15 and _wi16 take seq 1 and 2 and _wi10 and _wi11 take seq 3 and 4. The front quad is
        // entirely replaced by units from later quads.
        assertQuadSet(_wi15.getWiGkey(), 1L, "111282", _wi16.getWiGkey(), 2L, "131282", _wi10.getWiGkey(), 3L, "111082", _wi11.getWiGkey(), 4L, "131082");
    }

    /**
     * Checks one quad as two twin pairs joined by two tandem pairs. The WI and its twin form one
     * pair, and the tandem WI and the twin-to-tandem WI form the other. Each WI is then
     * tandem-paired with the WI at the same place in the other twin pair. For example, in
     * setupQuadTestPlans _wi4 is seq 1 at "111282" and its twin _wi5 is seq 2 at "131282". _wi6 is
     * seq 3 at "111082", tandem with _wi4, and _wi7 is seq 4 at "131082", tandem with _wi5.
     */
    private void assertQuadSet(Long inWiGkey,
                               Long inWiSeq,
                               String inPosition,
                               Long inTwinGkey,
                               Long inTwinWiSeq,
                               String inTwinPos,
                               Long inTandemWiGkey,
                               Long inTandemWiSeq,
                               String inTandemPos,
                               Long inTwinToTandemWiGkey,
                               Long inTwinToTandemWiSeq,
                               String inTwinToTandemPos) {

        //Check sequence pairing and position and tandem pairing for quads
        assertSequencesAndPair(inWiGkey, inWiSeq, inTwinGkey, inTwinWiSeq);
        assertSequencesAndPair(inTandemWiGkey, inTandemWiSeq, inTwinToTandemWiGkey, inTwinToTandemWiSeq);
        assertSequencesAndTandemPair(inWiGkey, inWiSeq, inPosition, inTandemWiGkey, inTandemWiSeq, inTandemPos);
        assertSequencesAndTandemPair(inTwinGkey, inTwinWiSeq, inTwinPos, inTwinToTandemWiGkey, inTwinToTandemWiSeq, inTwinToTandemPos);
    }

    /**
     * Builds a task that lifts the unit off the AGV to the given trolley position in its own transaction.
     *
     * @param inWaGkey the work assignment gkey
     * @param inUnitId the unit id
     * @param inTrolleyPosition the trolley position the unit is lifted to
     * @return the task
     */
    private Callable<Object> getLiftOffAgv(final Long inWaGkey, final String inUnitId, final String inTrolleyPosition) {
        // Each task opens its own session and transaction on Yard1111. Tasks submitted together in
        // executeTasks therefore commit independently and really race against each other.
        return new Callable<Object>() {
            @Override
            public Object call() {
                sessionForYard1111().invoke(new CarinaPersistenceCallback() {
                    protected void doInTransaction() {
                        try {
                            peformLiftOffAgv(inWaGkey, inUnitId, inTrolleyPosition);

                        } catch (BizViolation inBv) {
                            // A BizViolation inside the task becomes a test failure here. That
                            // failure is thrown on the worker thread and only reaches the test
                            // thread through the Future in executeTasks.
                            failOnException(inBv.getMessage(), inBv);
                        }

                    }
                });
                // A non-null result is returned on purpose: executeTasks asserts every Future
                // result is not null. Returning null would fail the test even when the lift
                // succeeded.
                return new Object();
            }
        };
    }
    
    /**
     * Execute tasks concurrently and check if they correctly executed.
     *
     * @param inTasksForConcurrentExecution the tasks to run
     */
    private void executeTasks(Callable<Object>... inTasksForConcurrentExecution) {
        List<Callable<Object>> tasks = Arrays.asList(inTasksForConcurrentExecution);

        List<Future<Object>> results = new ArrayList<>();
        ExecutorTestHelper executorTestHelper = null;

        try {
            // The pool has as many threads as tasks, so all lifts can run at the same time. For
            // example, the four quad lifts get four threads.
            executorTestHelper = new ExecutorTestHelper(tasks.size(), "BasicStrategyLoadSwapSaTestSuite");

            for (Callable<Object> task : tasks) {
                results.add(executorTestHelper.submit(task));
            }

            for (Future<Object> obj : results) {
                // Each result is waited on for at most 10 seconds. A timeout, or a failure thrown
                // inside a task (wrapped in an ExecutionException by Future.get), lands in the
                // catch below.
                assertNotNull(obj.get(10, TimeUnit.SECONDS));
            }
        } catch (Exception inException) {
            failOnException("Failed executing the tasks ", inException);
        } finally {
            if (executorTestHelper != null) {
                // Shutdown runs even after a failure, so worker threads do not outlive the test.
                // It waits at most 5 seconds.
                executorTestHelper.shutdownAndAwaitTermination(5, TimeUnit.SECONDS);
            }
        }
    }

    private static boolean _testEnvInitialized = false;

    private static final Logger LOGGER = LogManager.getLogger(BasicStrategyLoadSwapSaTestSuite.class);
}
