/*
 * Runs load swap scenarios against the work instructions _wi1 to _wi24 that setupTestPlans builds.
 * Each test edits some of them inside a yard 1111 session, opened with startHibernateAtYard1111
 * and endHibernate or run through sessionForYard1111().invokeRunnable. The edits set move stages
 * or change a unit's stow factor, weight, suspend state, twin intended put, freight kind or
 * projected POD. Each test closes that session before calling performLiftFromAgv, which decides
 * whether the lifted WI trades sequence and position with another WI. The test then checks the
 * resulting pairs with assertSequencesAndPositions, whether swap or swap-failed events were
 * recorded, and the projected PODs. A static flag limits performOneTimeSetup to the first setUp,
 * and the _wiN work instructions are shared state that some tests reassign.
 */
package com.talbero.control.business.swap;

import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Asserted sequences and positions come in pairs: when no swap happens each WI keeps its planned
 * values, for example _wi14 at 14 and 110582 and _wi1 at 1 and 110382, and a swap exchanges both
 * values between the two WIs.
 */
public class SingleTwinLoadSwapSaTestSuite extends BaseLoadSwapTestCase {
    /**
     * Static, so its value outlives the per-test instance of this class; it is never reset, so
     * once set every later setUp in the same JVM skips performOneTimeSetup.
     */
    private static boolean _testEnvInitialized;

    public SingleTwinLoadSwapSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // The yard model is switched before super.setUp, so the base setup already runs after the
        // change to BASLOSWAP.
        changeModelForYard1111("BASLOSWAP");
        super.setUp();
        // the one-time setup runs only for the first test of the suite
        if (!_testEnvInitialized) {
            performOneTimeSetup();
            _testEnvInitialized = true;
        }
        // Runs after every setUp, including those that skip the one-time setup, so each test
        // starts with flexible empty loading off; tests that need it on call
        // enableFlexMtyLoadingSetting in their own body, which runs after setUp.
        disableFlexMtyLoadingSetting();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Lifts _wi1 itself, the WI that holds sequence 1 in the planned layout, and expects no
     * swap-failed event to be recorded for it.
     */
    public void testNoFailedServiceEventIfNextInSeqLifted() throws BizViolation {

        setupTestPlans();


        performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.P.C.C");
        assertNoSwapFailedEventExists(_wi1.getWiGkey());
    }

    /**
     * Simple 1:1 Swap WI is for a UFV whose Sequence in its QC Work Instructions (WI) Plan is Final + 1.
     * One QC WI is for a Single UFV whose sequence in its QC WI is Final
     *
     * @throws BizViolation
     */
    public void testBasicSingleSwapScenario() throws BizViolation {

        // Called first in every test, before any session touches a _wiN work instruction.
        setupTestPlans();

        startHibernateAtYard1111();
        // The move stage change is made and committed in its own session, which is closed before
        // the lift reads it.
        updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");

        // Expected swap: _wi14 takes sequence 1 and position 110382, and _wi1 takes 14 and 110582,
        // the reverse of the layout asserted in testBasicSingleSwapWhenConfiguredForEcsInitiation,
        // where no swap happens.
        assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 14L, "110582");
        assertSwapServiceEventExists(_wi14.getWiGkey());
    }

    public void testBasicSingleSwapWhenConfiguredForEcsInitiation() throws BizViolation {

        setupTestPlans();
        // Replaces the facility load swap config with a Groovy script before the lift; with it in
        // place the same lift is expected to leave the layout unswapped and record no swap service
        // event.
        overrideLoadSwapConfigAtFcy("testdata/groovy/business/TestLoadSwapConfigAllowedInitiatorEcs.groovy");
        // Same CARRY_UNDERWAY step as testBasicSingleSwapScenario, run through invokeRunnable,
        // whose result is checked with throwIfError.
        sessionForYard1111().invokeRunnable(() ->
                updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY)).throwIfError();
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");

        // These are the planned values: _wi14 stays at 14 and 110582, and _wi1 stays at 1 and
        // 110382.
        assertSequencesAndPositions(_wi14.getWiGkey(), 14L, "110582", _wi1.getWiGkey(), 1L, "110382");
        assertNoSwapServiceEvent(_wi14.getWiGkey());
    }

    /**
     * After wi1 is set on the vessel, lifting wi14 swaps it with the next WI in sequence (wi2).
     *
     * @throws BizViolation
     */
    public void testSingleSwapContainerOnVesselNoIdentification() throws BizViolation {

        setupTestPlans();

        // performLiftFromAgv returns a Long key, which performMainSetOnVessel needs to finish the
        // same move at position 110382.
        Long waGkey = performLiftFromAgv(_wi1.getWiGkey(), "NCCU1286092", "QCSPREADER.QC64.M.C.C");
        performMainSetOnVessel(waGkey, "NCCU1286092", "QCSPREADER.QC64.M.C.C", "110382");
        // Passing null for the partner WI and its sequence and position checks _wi1 alone.
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "110382", null, null, null);
        // With _wi1 already set, the lift of _wi14 is expected to take _wi2's sequence 2 and
        // position 110182, while _wi2 moves to 14 and 110582 and _wi1 stays where it was set.
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.M.C.C");
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "110382", null, null, null);
        assertSequencesAndPositions(_wi14.getWiGkey(), 2L, "110182", _wi2.getWiGkey(), 14L, "110582");
    }

    public void testDoorDirSensitivitySwapScenario() throws BizViolation {

        setupTestPlans();
        startHibernateAtYard1111();
        // Only _wi3 is staged; _wi1 remains the open WI at sequence 1.
        updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        endHibernate();

        startHibernateAtYard1111();
        LOGGER.warn("WI3: " + _wi3.describeWi());
        // These asserts show that _wi1 and _wi3 share stow factor and weight, so the no-swap
        // result after the lift does not come from those two checks.
        assertEquals("stow factor match",_wi1.getWiUfv().obtainUfvStowFactor(), _wi3.getWiUfv().obtainUfvStowFactor());
        assertEquals("weights equal",_wi1.getWiUfv().getUfvUnit().getUnitGoodsAndCtrWtKg(), _wi3.getWiUfv().getUfvUnit().getUnitGoodsAndCtrWtKg());

        endHibernate();
        performLiftFromAgv(_wi3.getWiGkey(), "MOAU0734358", "QCSPREADER.QC64.P.C.C");

        // Both WIs keep their planned places: _wi1 at 1 and 110382, and _wi3 at 3 and 110082.
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "110382", _wi3.getWiGkey(), 3L, "110082");

    }

    /**
     * When the first WI (wi1) is BYPASSED, on QC Lift of wi14 verify that the BYPASSED WI is not included
     * in the Swap and a Load Swap failed event is generated.
     */
    public void testBypassedSwapScenario() throws BizViolation {

        setupTestPlans();
        startHibernateAtYard1111();
        updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

        // Loaded in the same session that staged _wi14, so endHibernate commits the SYSTEM_BYPASS
        // suspend state together with the move stage.
        WorkInstruction wiFirst = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi1.getWiGkey());

        wiFirst.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        endHibernate();

        // Checked before the lift, so the failure event asserted afterwards is known to come from
        // this lift.
        assertNoSwapFailedEventExists(_wi14.getWiGkey());

        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");

        //WI 1 remains at 110382 after the LIFT of wi14
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "110382", _wi14.getWiGkey(), 14L, "110582");

        // The failure must carry the suspend-state key and not the key of some other swap rule.
        assertSwapFailedServiceEventExists(_wi14.getWiGkey(), ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE);
    }

    /**
     * Swap with a BYPASSED first WI when the load swap config allows bypassed WI swaps.
     *
     * @throws BizViolation
     */
    public void testBypassedAllowedSwapScenario() throws BizViolation {

        setupTestPlans();

        // invokeRunnable runs the lambda in a yard 1111 session and replaces the start and end
        // pair used in testBypassedSwapScenario; the preparation is the same.
        sessionForYard1111().invokeRunnable(() -> {

            updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            WorkInstruction wiFirst = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi1.getWiGkey());
            wiFirst.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        }).throwIfError();

        // The config override is applied after the session ends and before the lift; with it the
        // bypassed _wi1 is swapped out like an open WI, so _wi14 gets 1 and 110382 and _wi1 gets
        // 14 and 110582.
        overrideLoadSwapConfigAtFcy("testdata/groovy/business/TestLoadSwapConfigAllowBypassedWiSwap.groovy");
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");

        assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 14L, "110582");
        assertSwapServiceEventExists(_wi14.getWiGkey());
    }

    public void testARGO64025Scenario() throws BizViolation {
        setupTestPlans();

        startHibernateAtYard1111();

        WorkInstruction wi;
        // Completing _wi1 to _wi7 leaves _wi8 and _wi9 as the first open WIs, at sequences 8 and
        // 9.
        wi = updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.COMPLETE);

        // CARRY_COMPLETE on _wi10 and _wi11 stages the lifted pair; no CARRY_UNDERWAY step is used
        // in this scenario.
        wi = updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        wi = updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();

        // One lift of _wi10 is expected to swap both pairs: _wi10 takes 8 and 110882 from _wi8,
        // _wi11 takes 9 and 130882 from _wi9, and _wi8 and _wi9 move to 10 and 11.
        performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi10.getWiGkey(), 8L, "110882", _wi8.getWiGkey(), 10L, "110682");
        assertSequencesAndPositions(_wi11.getWiGkey(), 9L, "130882", _wi9.getWiGkey(), 11L, "130682");
        assertSwapServiceEventExists(_wi10.getWiGkey());

        // Lifting the second WI of the pair afterwards must change nothing, so the same four
        // values are asserted again.
        performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi10.getWiGkey(), 8L, "110882", _wi8.getWiGkey(), 10L, "110682");
        assertSequencesAndPositions(_wi11.getWiGkey(), 9L, "130882", _wi9.getWiGkey(), 11L, "130682");

        startHibernateAtYard1111();
        wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi11.getWiGkey());
        // The twin companion must still be set after the swap; it is dereferenced on the next
        // lines, so a null fails here first with a clear message.
        assertNotNull("WI11 has null TwinCompanion", wi.getTwinCompanion());
        LOGGER.warn("WI11: " + wi.describeWi());
        LOGGER.warn("WI11's TWIN Companion: " + wi.getTwinCompanion().describeWi());
        endHibernate();

    }

    public void testARGO64025ScenarioExtension() throws BizViolation {

        setupTestPlans();

        //Complete UFV in WI's 1 to 7
        startHibernateAtYard1111();
        WorkInstruction wi;
        wi = updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.COMPLETE);

        // Carry complete UFV in WI's 10 and 11

        wi = updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        wi = updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();
        // Same pair as testARGO64025Scenario, lifted with a different spreader string for each WI;
        // the expected results are identical.
        performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.P.C.H");
        assertSequencesAndPositions(_wi10.getWiGkey(), 8L, "110882", _wi8.getWiGkey(), 10L, "110682");
        assertSequencesAndPositions(_wi11.getWiGkey(), 9L, "130882", _wi9.getWiGkey(), 11L, "130682");

        performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.P.C.L");
        assertSequencesAndPositions(_wi10.getWiGkey(), 8L, "110882", _wi8.getWiGkey(), 10L, "110682");
        assertSequencesAndPositions(_wi11.getWiGkey(), 9L, "130882", _wi9.getWiGkey(), 11L, "130682");

        startHibernateAtYard1111();
        wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi11.getWiGkey());
        assertNotNull("WI11 has null TwinCompanion", wi.getTwinCompanion());
        LOGGER.warn("WI11: " + wi.describeWi());
        LOGGER.warn("WI11's TWIN Companion: " + wi.getTwinCompanion().describeWi());
        endHibernate();

        //Complete UFV in WI's 10 and 11, carry complete WI's 19 and 20
        startHibernateAtYard1111();
        // Completing _wi10 and _wi11, which now hold 8 and 9, makes _wi8 and _wi9 at 10 and 11 the
        // next open WIs, and _wi19 and _wi20 are staged against them.
        wi = updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi19.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        wi = updateWIMoveStage(_wi20.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();

        //Next WI's 19 and 20... GLDU5186898 and FCIU3265723
        performLiftFromAgv(_wi19.getWiGkey(), "GLDU5186898", "QCSPREADER.QC64.P.C.H");
        // _wi8 and _wi9 move a second time: _wi19 takes 10 and 110682 from _wi8, which goes to 19
        // and 111084, and _wi20 takes 11 and 130682 from _wi9, which goes to 20 and 131084.
        assertSequencesAndPositions(_wi19.getWiGkey(), 10L, "110682", _wi8.getWiGkey(), 19L, "111084");
        assertSequencesAndPositions(_wi20.getWiGkey(), 11L, "130682", _wi9.getWiGkey(), 20L, "131084");

        // As before, the second lift of the pair leaves every value unchanged.
        performLiftFromAgv(_wi20.getWiGkey(), "FCIU3265723", "QCSPREADER.QC64.P.C.L");
        assertSequencesAndPositions(_wi19.getWiGkey(), 10L, "110682", _wi8.getWiGkey(), 19L, "111084");
        assertSequencesAndPositions(_wi20.getWiGkey(), 11L, "130682", _wi9.getWiGkey(), 20L, "131084");

        startHibernateAtYard1111();
        wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi20.getWiGkey());
        assertNotNull("WI20 has null TwinCompanion", wi.getTwinCompanion());
        LOGGER.warn("WI20: " + wi.describeWi());
        LOGGER.warn("WI20's TWIN Companion: " + wi.getTwinCompanion().describeWi());
        endHibernate();

    }

    public void testARGO64025ScenarioExtension2() throws BizViolation {

        setupTestPlans();

        startHibernateAtYard1111();

        WorkInstruction wi;
        // Unlike testARGO64025Scenario, _wi1 is left open, so sequence 1 still has unfinished work
        // when the _wi10 and _wi11 pair is lifted.
        wi = updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.COMPLETE);

        wi = updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        wi = updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();

        performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.P.C.H");
        performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.P.C.L");

        startHibernateAtYard1111();
        wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi11.getWiGkey());
        assertNotNull("WI11 has null TwinCompanion", wi.getTwinCompanion());
        LOGGER.warn("WI11: " + wi.describeWi());
        LOGGER.warn("WI11's TWIN Companion: " + wi.getTwinCompanion().describeWi());
        endHibernate();

        // No swap on this pass: _wi10 keeps 10 and 110682, and _wi11 keeps 11 and 130682.
        assertSequencesAndPositions(_wi11.getWiGkey(), 11L, "130682", null, null, null);
        assertSequencesAndPositions(_wi10.getWiGkey(), 10L, "110682", null, null, null);

        //while the Twin WI 10,11 remains, wi14 (MORU0620673) is lifted and swapped with wi1
        startHibernateAtYard1111();
        // _wi14 is staged as CARRY_COMPLETE, not CARRY_UNDERWAY as in testBasicSingleSwapScenario;
        // the expected result is the same swap with _wi1.
        wi = updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
        startHibernateAtYard1111();
        wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi14.getWiGkey());
        LOGGER.warn("WI14: " + wi.describeWi());
        assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 14L, "110582");
        endHibernate();


        //Now wi14 completed... verify the Twin swap of WI 10,11.
        startHibernateAtYard1111();
        // _wi14 now holds sequence 1 and is completed; _wi10 and _wi11 are staged as
        // CARRY_COMPLETE again so they can be lifted a second time.
        wi = updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.COMPLETE);
        wi = updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        wi = updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();

        performLiftFromAgv(_wi10.getWiGkey(), "GLDU3477765", "QCSPREADER.QC64.P.C.H");
        performLiftFromAgv(_wi11.getWiGkey(), "FCIU3456592", "QCSPREADER.QC64.P.C.L");

        startHibernateAtYard1111();
        wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi11.getWiGkey());
        assertNotNull("WI11 has null TwinCompanion", wi.getTwinCompanion());
        LOGGER.warn("WI11: " + wi.describeWi());
        LOGGER.warn("WI11's TWIN Companion: " + wi.getTwinCompanion().describeWi());
        endHibernate();

        // This time the twin pair swaps as in testARGO64025Scenario: _wi10 and _wi11 take 8 and 9,
        // and _wi8 and _wi9 take 10 and 11, while _wi1 is still open at sequence 14.
        assertSequencesAndPositions(_wi11.getWiGkey(), 9L, "130882", _wi9.getWiGkey(), 11L, "130682");
        assertSequencesAndPositions(_wi10.getWiGkey(), 8L, "110882", _wi8.getWiGkey(), 10L, "110682");


    }

    /**
     * When the unit weight exceeds the Load Swap Weight Tolerance, no single swap happens.
     *
     * @throws BizViolation
     */
    public void testARGO68684Scenario() throws BizViolation {

        setupTestPlans();

        // The tolerance is read from the facility config under the test user context, so the test
        // follows whatever value is configured and does not rely on a fixed number.
        Long weightMarginTolerance = InventoryConfig.WEIGHT_MARGIN_FOR_UNIT_SWAPPING_TOLERANCE.getValue(getTestUserContextAtYrd1111());

        startHibernateAtYard1111();
        // beyond tolerance
        WorkInstruction wi = updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        // Raises the unit's goods and container weight by one more than the tolerance: for a
        // weight of 2000 kg and a tolerance of 500, the new weight is 2000 + 500 + 1.0 = 2501 kg,
        // one kilogram past the margin.
        wi.getWiUfv().getUfvUnit().updateGoodsAndCtrWtKg((wi.getWiUfv().getUfvUnit().getUnitGoodsAndCtrWtKg() + weightMarginTolerance.longValue() + 1.0));

        endHibernate();

        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
        // Expected layout is the unswapped one: _wi14 at 14 and 110582, and _wi1 at 1 and 110382.
        assertSequencesAndPositions(_wi14.getWiGkey(), 14L, "110582", _wi1.getWiGkey(), 1L, "110382");
    }

    /**
     * Verify that  based on WI's sequence during lift assessment of Twin container swap with correct WI pair will happen.
     * This is twin swap test case having different stow factor within swap
     * @throws BizViolation
     */
    public void testTwinSwapWithDifferentStowFactor() throws BizViolation {

        setupTestPlans();

        startHibernateAtYard1111();
        // The finally block runs endHibernate even when an update or assert inside fails.
        try {
            // Completing _wi1 to _wi3 makes _wi4 and _wi5 the next open pair; the lifted pair is
            // _wi6 and _wi7.
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);

            // modifying stow factor for Swap
            UnitFacilityVisit ufv4 = WorkInstruction.hydrate(_wi4.getPrimaryKey()).getWiUfv();
            // _wi4, _wi5 and _wi6 get one stow factor and _wi7 gets another, so one member of the
            // lifted pair no longer matches the WI whose place it would take.
            ufv4.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv5 = WorkInstruction.hydrate(_wi5.getPrimaryKey()).getWiUfv();
            ufv5.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv6 = WorkInstruction.hydrate(_wi6.getPrimaryKey()).getWiUfv();
            ufv6.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv7 = WorkInstruction.hydrate(_wi7.getPrimaryKey()).getWiUfv();
            ufv7.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/RFR/E/20'/8'6/RFR"); // different stow factor

            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            // flush pushes the edits to the database within the open session, before the not-null
            // checks read the stow factors back.
            HibernateApi.getInstance().flush();

            assertNotNull("Stow factor should not be null for WI4 UFV.", ufv4.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI5 UFV.", ufv5.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI6 UFV.", ufv6.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI7 UFV.", ufv7.getUfvStowFactor());

        } finally {
            endHibernate();
        }

        performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.C");
        // No swap: every WI keeps its planned place, _wi6 at 6, _wi4 at 4, _wi7 at 7 and _wi5 at
        // 5.
        assertSequencesAndPositions(_wi6.getWiGkey(), 6L, "111082", _wi4.getWiGkey(), 4L, "111282");
        assertSequencesAndPositions(_wi7.getWiGkey(), 7L, "131082", _wi5.getWiGkey(), 5L, "131282");
    }

    /**
     * Twin intended put is cleared for WI's 4 to 7; lifting wi6 does not swap and the twin pairs are kept.
     */
    public void testTwinSwapTwinCarryOnly() throws BizViolation {

        setupTestPlans();

        sessionForYard1111().invokeRunnable(() -> {

            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);

            // Loaded before the move stage changes; the same objects then receive the twin
            // intended put updates below.
            WorkInstruction wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
            WorkInstruction wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
            WorkInstruction wi6 = WorkInstruction.hydrate(_wi6.getPrimaryKey());
            WorkInstruction wi7 = WorkInstruction.hydrate(_wi7.getPrimaryKey());

            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            // Clearing twin intended put on both pairs is the one change from a normal twin swap
            // setup; the expected result is no swap and unchanged companions.
            wi4.updateWiTwinIntendedPut(false);
            wi5.updateWiTwinIntendedPut(false);
            wi6.updateWiTwinIntendedPut(false);
            wi7.updateWiTwinIntendedPut(false);

        }).throwIfError();

        performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi4.getWiGkey(), 4L, "111282", _wi5.getWiGkey(), 5L, "131282");
        assertSequencesAndPositions(_wi6.getWiGkey(), 6L, "111082", _wi7.getWiGkey(), 7L, "131082");

        // Companions are checked both ways in a new session, on freshly hydrated objects, so the
        // check reads what the lift stored.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
            WorkInstruction wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
            WorkInstruction wi6 = WorkInstruction.hydrate(_wi6.getPrimaryKey());
            WorkInstruction wi7 = WorkInstruction.hydrate(_wi7.getPrimaryKey());
            assertEquals(wi5, wi4.getTwinCompanion());
            assertEquals(wi4, wi5.getTwinCompanion());
            assertEquals(wi7, wi6.getTwinCompanion());
            assertEquals(wi6, wi7.getTwinCompanion());
        }).throwIfError();

    }

    /**
     * Lifting the single wi14 does not swap it with the twin pair of WI's 4 and 5; the twin pair is kept.
     */
    public void testSwapSingleWiWithTwinWi() throws BizViolation {

        setupTestPlans();

        sessionForYard1111().invokeRunnable(() -> {

            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);

            WorkInstruction.hydrate(_wi4.getPrimaryKey());
            WorkInstruction.hydrate(_wi5.getPrimaryKey());
            WorkInstruction.hydrate(_wi14.getPrimaryKey());

            updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

        }).throwIfError();


        // With _wi1 to _wi3 complete, the first open WIs are the twin pair _wi4 and _wi5; the
        // expected result leaves the pair at 4 and 5 and the single _wi14 at 14 and 110582.
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi4.getWiGkey(), 4L, "111282", _wi5.getWiGkey(), 5L, "131282");
        assertSequencesAndPositions(_wi14.getWiGkey(), 14L, "110582", null, null, null);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi4 = WorkInstruction.hydrate(_wi4.getPrimaryKey());
            WorkInstruction wi5 = WorkInstruction.hydrate(_wi5.getPrimaryKey());
            assertEquals(wi5, wi4.getTwinCompanion());
            assertEquals(wi4, wi5.getTwinCompanion());
        }).throwIfError();

    }

    /**
     * Same setup as testTwinSwapWithDifferentStowFactor, but all four stow factors are equal, and
     * the lift of _wi6 is then expected to swap both pairs.
     */
    public void testTwinSwapWithSameStowFactor() throws BizViolation {

        setupTestPlans();

        startHibernateAtYard1111();
        try {
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);

            // modifying stow factor for Swap
            UnitFacilityVisit ufv4 = WorkInstruction.hydrate(_wi4.getPrimaryKey()).getWiUfv();
            ufv4.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv5 = WorkInstruction.hydrate(_wi5.getPrimaryKey()).getWiUfv();
            ufv5.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv6 = WorkInstruction.hydrate(_wi6.getPrimaryKey()).getWiUfv();
            ufv6.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv7 = WorkInstruction.hydrate(_wi7.getPrimaryKey()).getWiUfv();
            ufv7.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6"); // Same stow factor

            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            HibernateApi.getInstance().flush();
            assertNotNull("Stow factor should not be null for WI4 UFV.", ufv4.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI5 UFV.", ufv5.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI6 UFV.", ufv6.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI7 UFV.", ufv7.getUfvStowFactor());

        } finally {
            endHibernate();
        }

        performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.C");
        // _wi6 takes 4 and 111282 from _wi4, which goes to 6 and 111082, and _wi7 takes 5 and
        // 131282 from _wi5, which goes to 7 and 131082.
        assertSequencesAndPositions(_wi6.getWiGkey(), 4L, "111282", _wi4.getWiGkey(), 6L, "111082");
        assertSequencesAndPositions(_wi7.getWiGkey(), 5L, "131282", _wi5.getWiGkey(), 7L, "131082");

    }

    /**
     * The two single WIs get stow factors that differ only by a trailing segment, and that
     * difference is enough for the lift of _wi2 to be refused.
     */
    public void testNonTwinSwapWithDifferentStowFactor() throws BizViolation {


        setupTestPlans();

        startHibernateAtYard1111();
        try {
            // modifying stow factor for Swap
            UnitFacilityVisit ufv1 = WorkInstruction.hydrate(_wi1.getPrimaryKey()).getWiUfv();
            ufv1.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            UnitFacilityVisit ufv2 = WorkInstruction.hydrate(_wi2.getPrimaryKey()).getWiUfv();
            ufv2.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6/RFR");

            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            HibernateApi.getInstance().flush();

            assertNotNull("Stow factor should not be null for WI1 UFV.", ufv1.getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI2 UFV.", ufv2.getUfvStowFactor());

        } finally {
            endHibernate();
        }

        // Checked first, so the STOW_FACTOR_MISMATCH_IN_SWAP_CHECK event asserted after the lift
        // is known to be new.
        assertNoSwapFailedEventExists(_wi2.getWiGkey());
        performLiftFromAgv(_wi2.getWiGkey(), "MOAU0215223", "QCSPREADER.QC64.P.C.C");
        // No swap: _wi2 keeps 2 and 110182, and _wi1 keeps 1 and 110382.
        assertSequencesAndPositions(_wi2.getWiGkey(), 2L, "110182", _wi1.getWiGkey(), 1L, "110382");
        assertSwapFailedServiceEventExists(_wi2.getWiGkey(), InventoryPropertyKeys.STOW_FACTOR_MISMATCH_IN_SWAP_CHECK);

    }

    /**
     * Same steps as testNonTwinSwapWithDifferentStowFactor, but both stow factors are equal, so
     * lifting _wi2 swaps it with _wi1.
     */
    public void testNonTwinSwapWithSameStowFactor() throws BizViolation {


        setupTestPlans();
        startHibernateAtYard1111();
        try {
            // modifying stow factor for Swap
            UnitFacilityVisit ufv = _wi1.getWiUfv();
            ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            ufv = _wi2.getWiUfv();
            ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");

            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            HibernateApi.getInstance().flush();

            assertNotNull("Stow factor should not be null for WI1 UFV.", _wi1.getWiUfv().getUfvStowFactor());
            assertNotNull("Stow factor should not be null for WI2 UFV.", _wi2.getWiUfv().getUfvStowFactor());

        } finally {
            endHibernate();
        }

        performLiftFromAgv(_wi2.getWiGkey(), "MOAU0215223", "QCSPREADER.QC64.P.C.C");
        // _wi2 takes 1 and 110382, and _wi1 takes 2 and 110182.
        assertSequencesAndPositions(_wi2.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 2L, "110182");

    }

    public void testSwapWithHazardousContainer() throws BizViolation {

        setupTestPlans();

        startHibernateAtYard1111();
        try {
            // complete WI's 1 to 22 so that wi23 and wi24 are next in sequence
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi8.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi9.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi10.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi11.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi12.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi13.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi14.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi15.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi16.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi17.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi18.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi19.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi20.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi21.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi22.getWiGkey(), WiMoveStageEnum.COMPLETE);

            // modifying stow factor for Swap
            UnitFacilityVisit ufv = _wi23.getWiUfv();
            // Only the stow factors are changed here; making them equal rules out a stow factor
            // mismatch, so the failure reason checked after the lift is the hazardous one.
            ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");
            ufv = _wi24.getWiUfv();
            ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "SGSIN/DRY/E/20'/8'6");


            HibernateApi.getInstance().flush();

        } finally {
            endHibernate();
        }

        assertNoSwapFailedEventExists(_wi24.getWiGkey());
        performLiftFromAgv(_wi24.getWiGkey(), "CRXU3037024", "QCSPREADER.QC64.P.C.C");
        // No swap: _wi24 keeps 24 and 130684, and _wi23 keeps 23 and 110684.
        assertSequencesAndPositions(_wi24.getWiGkey(), 24L, "130684", _wi23.getWiGkey(), 23L, "110684");
        assertSwapFailedServiceEventExists(_wi24.getWiGkey(), InventoryPropertyKeys.UFV_HAZARDOUS_SWAP_NOT_ALLOWED);

    }

    /**
     * No swap when the next twin pair contains a bypassed WI (wi4).
     *
     * @throws BizViolation
     */
    public void testNoSwapWhenNextTwinHasABypassedWi() throws BizViolation {
        setupTestPlans();

        startHibernateAtYard1111();
        try {
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
            // Only _wi4 of the next pair and _wi6 of the lifted pair are staged; _wi4 is then
            // bypassed, which is expected to block the swap of both pairs.
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);

            WorkInstruction wiFirst = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wi4.getWiGkey());
            wiFirst.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);

            HibernateApi.getInstance().flush();
        } finally {
            endHibernate();
        }

        assertNoSwapFailedEventExists(_wi6.getWiGkey());
        performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.C");
        // Both pairs keep their planned places, and the failure on _wi6 carries the same
        // suspend-state key as the single bypass case in testBypassedSwapScenario.
        assertSequencesAndPositions(_wi6.getWiGkey(), 6L, "111082", _wi4.getWiGkey(), 4L, "111282");
        assertSequencesAndPositions(_wi7.getWiGkey(), 7L, "131082", _wi5.getWiGkey(), 5L, "131282");
        assertSwapFailedServiceEventExists(_wi6.getWiGkey(), ControlPropertyKeys.LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE);
    }

    /**
     * Service event should not be generated if swap is not possible due to next unit in sequence being lifted for next twin pair.
     *
     * @throws BizViolation
     */
    public void testNoServiceEventIfNextInSeqTwinLifted() throws BizViolation {
        // The lifted WI _wi5 belongs to the next open pair itself, and both _wi4 and _wi5 are
        // CARRY_UNDERWAY; after the lift no swap-failed event may exist for _wi5.
        setupTestPlans();

        startHibernateAtYard1111();
        try {
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi4.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi5.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        } finally {
            endHibernate();
        }

        performLiftFromAgv(_wi5.getWiGkey(), "FCIU3270587", "QCSPREADER.QC64.P.C.H");
        assertNoSwapFailedEventExists(_wi5.getWiGkey());
    }

    public void testSwapFlexibleMtyNotAllowed() throws BizViolation {
        disableFlexMtyLoadingSetting();
        setupTestPlans();

        setUfvForFlexMtyLoading(_wi1.getWiGkey(), "LYT"); // setting wi1 (getting unit POD as LYT) to mimic swap scenario
        setUfvForFlexMtyLoading(_wi14.getWiGkey(), "SIN");
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
        // With flexible empty loading disabled the swap still happens, but the projected PODs are
        // not exchanged: _wi14 keeps SIN and _wi1 keeps LYT, unlike in
        // testSwapMtyUpdatesProjectedPod, where they trade places.
        assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 14L, "110582");
        assertProjectedPodMatches(_wi14.getWiGkey(), "SIN"); // unit should have a POD of SIN in swap scenario
        assertProjectedPodMatches(_wi1.getWiGkey(), "LYT"); // unit should have a POD of LYT in swap scenario
    }


    public void testSwapFlexibleMtyWithNullProjectedPod() throws BizViolation {
        enableFlexMtyLoadingSetting();
        setupTestPlans();

        setUfvForFlexMtyLoading(_wi1.getWiGkey(), "LYT"); // setting wi1 (getting unit POD as LYT) to mimic swap scenario

        startHibernateAtYard1111();
        try {
            //explicitly setting null POD to mimic swap of flex to non flex mty
            _wi14 = WorkInstruction.hydrate(_wi14.getPrimaryKey());
            assertNotNull(_wi14);
            final UnitFacilityVisit ufv14 = _wi14.getWiUfv();
            final Unit unit = ufv14.getUfvUnit();
            unit.setFieldValue(UnitField.UNIT_RTG_PROJ_POD, null);
            unit.setFieldValue(UnitField.UNIT_FREIGHT_KIND, FreightKindEnum.MTY);
        } finally {
            endHibernate();
        }
        /*
         * wi14 has a null PoD and freight kind MTY, so the intended swap fails while lifting wi14
         */
        assertNoSwapFailedEventExists(_wi14.getWiGkey());
        // Expected outcome: no swap and a UFV_FLEX_MTY_OTHER_NON_FLEX_EMTPY failure on _wi14, so
        // the flexible empty _wi1 cannot trade with the non-flexible empty _wi14.
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "110382", _wi14.getWiGkey(), 14L, "110582");
        assertSwapFailedServiceEventExists(_wi14.getWiGkey(), InventoryPropertyKeys.UFV_FLEX_MTY_OTHER_NON_FLEX_EMTPY);
        assertProjectedPodMatches(_wi1.getWiGkey(), "LYT"); // unit should retain its POD
        assertProjectedPodMatches(_wi14.getWiGkey(), null); // unit will have a null POD

    }

    public void testSwapMtyWithFull() throws BizViolation {
        enableFlexMtyLoadingSetting();
        setupTestPlans();

        startHibernateAtYard1111();
        try {
            //setting LYT POD and FULL freight kind on wi1's unit
            _wi1 = WorkInstruction.hydrate(_wi1.getPrimaryKey());
            assertNotNull(_wi1);
            final UnitFacilityVisit ufv1 = _wi1.getWiUfv();
            final Unit unit = ufv1.getUfvUnit();
            unit.setFieldValue(UnitField.UNIT_RTG_PROJ_POD, getRoutingPoint("LYT"));
            unit.setFieldValue(UnitField.UNIT_FREIGHT_KIND, FreightKindEnum.FCL); // making FULL unit out of MTY
        } finally {
            endHibernate();
        }

        setUfvForFlexMtyLoading(_wi14.getWiGkey(), "SIN");

        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");

        // No swap between the full and the empty unit; only positions and PODs are checked here,
        // not swap or failure events.
        assertSequencesAndPositions(_wi1.getWiGkey(), 1L, "110382", _wi14.getWiGkey(), 14L, "110582");
        assertProjectedPodMatches(_wi1.getWiGkey(), "LYT"); // unit should retain its POD
        assertProjectedPodMatches(_wi14.getWiGkey(), "SIN"); // unit should retain its POD
    }

    /**
     * test case checks that swap allowed and irrespective of swap both units POD will get updates to one another.
     *
     * @throws BizViolation
     */
    public void testSwapMtyUpdatesProjectedPod() throws BizViolation {
        // Switches flexible empty loading on, overriding the disable done in setUp.
        enableFlexMtyLoadingSetting();
        setupTestPlans();

        setUfvForFlexMtyLoading(_wi1.getWiGkey(), "LYT"); // setting wi1 (getting unit POD as LYT) to mimic swap scenario
        setUfvForFlexMtyLoading(_wi14.getWiGkey(), "SIN");
        // Same two PODs as testSwapFlexibleMtyNotAllowed, but with the setting enabled the lift
        // exchanges the PODs along with sequence and position.
        performLiftFromAgv(_wi14.getWiGkey(), "MORU0620673", "QCSPREADER.QC64.P.C.C");
        assertSequencesAndPositions(_wi14.getWiGkey(), 1L, "110382", _wi1.getWiGkey(), 14L, "110582"); //Swaps from WI14 to WI1
        assertProjectedPodMatches(_wi1.getWiGkey(), "SIN"); // unit should have a POD of SIN in swap scenario
        assertProjectedPodMatches(_wi14.getWiGkey(), "LYT"); // unit should have a POD of LYT in swap scenario
    }

    /**
     * Verify POD swap from one unit to other for TWIN swap
     *
     * @throws BizViolation
     */
    public void testTwinSwapMtyUpdatesProjectedPod() throws BizViolation {
        enableFlexMtyLoadingSetting();
        setupTestPlans();

        startHibernateAtYard1111();
        try {
            // Completing _wi1 to _wi3 makes _wi4 and _wi5 the next open pair for the lifted pair
            // _wi6 and _wi7.
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);
        } finally {
            endHibernate();
        }

        setUfvForFlexMtyLoading(_wi4.getWiGkey(), "KHH");
        setUfvForFlexMtyLoading(_wi5.getWiGkey(), "SIN");
        setUfvForFlexMtyLoading(_wi6.getWiGkey(), "HKG");
        setUfvForFlexMtyLoading(_wi7.getWiGkey(), "HON");

        // The pairs swap places and each unit takes the projected POD of the WI whose slot it
        // took: _wi6 gets KHH from _wi4, _wi7 gets SIN from _wi5, _wi4 gets HKG from _wi6 and _wi5
        // gets HON from _wi7.
        performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.H");
        assertSequencesAndPositions(_wi6.getWiGkey(), 4L, "111282", _wi7.getWiGkey(), 5L, "131282");
        assertSequencesAndPositions(_wi4.getWiGkey(), 6L, "111082", _wi5.getWiGkey(), 7L, "131082");

        assertProjectedPodMatches(_wi6.getWiGkey(), "KHH"); // POD updates with POD of another unit
        assertProjectedPodMatches(_wi7.getWiGkey(), "SIN"); // POD updates with POD of another unit
        assertProjectedPodMatches(_wi4.getWiGkey(), "HKG"); // POD updates with POD of another unit
        assertProjectedPodMatches(_wi5.getWiGkey(), "HON"); //POD updates with POD of another unit

        // Lifting the partner _wi7 afterwards must leave positions and PODs as they are, so the
        // PODs are not exchanged a second time.
        performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.L");
        assertSequencesAndPositions(_wi6.getWiGkey(), 4L, "111282", _wi7.getWiGkey(), 5L, "131282");
        assertSequencesAndPositions(_wi4.getWiGkey(), 6L, "111082", _wi5.getWiGkey(), 7L, "131082");

        assertProjectedPodMatches(_wi6.getWiGkey(), "KHH");
        assertProjectedPodMatches(_wi7.getWiGkey(), "SIN");
        assertProjectedPodMatches(_wi4.getWiGkey(), "HKG");
        assertProjectedPodMatches(_wi5.getWiGkey(), "HON");
    }

    /**
     * Stages _wi6 and _wi7 against a next pair whose _wi4 has a mismatching stow factor, then
     * lifts them in reverse order to show that the failure event is recorded on _wi6 and not on
     * _wi7.
     */
    public void testFailureServiceEventRecordedOnlyForTwinNext() throws BizViolation {
        setupTestPlans();

        startHibernateAtYard1111();
        try {
            updateWIMoveStage(_wi1.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi2.getWiGkey(), WiMoveStageEnum.COMPLETE);
            updateWIMoveStage(_wi3.getWiGkey(), WiMoveStageEnum.COMPLETE);

            // modify ufv of wi4 to create stow factor mismatch
            UnitFacilityVisit ufv = WorkInstruction.hydrate(_wi4.getPrimaryKey()).getWiUfv();
            // The value only needs to differ from the stow factors of the other WIs involved.
            ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "CLHU3906454");

            updateWIMoveStage(_wi6.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
            updateWIMoveStage(_wi7.getWiGkey(), WiMoveStageEnum.CARRY_UNDERWAY);
        } finally {
            endHibernate();
        }

        assertNoSwapFailedEventExists(_wi7.getWiGkey());
        assertNoSwapFailedEventExists(_wi6.getWiGkey());

        // _wi7 is lifted first and records no failure event, even though the mismatching _wi4 is
        // in the next pair.
        performLiftFromAgv(_wi7.getWiGkey(), "TEMU2515850", "QCSPREADER.QC64.P.C.L");
        assertNoSwapFailedEventExists(_wi7.getWiGkey());

        //service event generated for wi6
        performLiftFromAgv(_wi6.getWiGkey(), "TCKU1734231", "QCSPREADER.QC64.P.C.H");
        assertSwapFailedServiceEventExists(_wi6.getWiGkey(), InventoryPropertyKeys.STOW_FACTOR_MISMATCH_IN_SWAP_CHECK);
    }

    /**
     * Declared last but static, so it is initialised when the class loads, before any test method
     * uses it.
     */
    private static final Logger LOGGER = Logger.getLogger(SingleTwinLoadSwapSaTestSuite.class);
}
