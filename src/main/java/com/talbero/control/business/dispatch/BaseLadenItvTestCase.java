/*
 * Base test case for laden ITV dispatch scenarios, giving subclasses shared setup and assertion
 * helpers. setUp runs the superclass setup, switches the yard model, and does a one-time reset of
 * workflow rules and optimization solutions, guarded by a static flag. It then turns off event bus
 * distribution and raises logging to DEBUG, and tearDown sets these back. Helpers change yard rack
 * status and lay out the yard again, build pending work assignments, change work instruction
 * suspend state and cancel a CHE's assignments. Other helpers assert dispatcher results: a new or
 * absent WA, manual dispatch type, WI positions at transfer points, and reassociated WIs.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.business.taskhandlers.qc.QcTasks;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeTest;

public class BaseLadenItvTestCase extends BaseMockEciControlTestCase {
    /**
     * Yard model code passed to changeModelForYard1111 on every setUp, not only on the first one.
     */
    private static final String YARD_MODEL_CODE = "40286";

    /**
     * Hands the test name straight to the superclass.
     */
    public BaseLadenItvTestCase(String inS) {
		super(inS);
	}


	/**
	 * The superclass setUp runs first so the base environment exists before the yard model is
	 * changed; the once-only block depends on the static _testEnvInitialized, which nothing
	 * resets.
	 */
	@Override
	 @BeforeTest
    protected void setUp() throws Exception  {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        if (!_testEnvInitialized) {	// setup things done only for the first test (once only)
            _testEnvInitialized = true;
            resetWorkflowRulesArtifacts();
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        }
        // Event distribution stays off for the whole test; tearDown turns it back on.
        EventBusTestUtils.setEventDistribution(false);
        setLogLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    }

    /**
     * Applies one level to this class's logger and to the loggers of the dispatch, control,
     * transfer zone, decking, extension callback, redispatch and mock EC classes. The task handler
     * loggers are set through their package name, so under log4j's hierarchy every logger below
     * that package without its own level inherits it.
     */
    private static void setLogLevel(Level inLevel) {
        LOGGER.setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(ControlManagerPea.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(ControlUtils.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(TASKHANDLERS).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(TransferZoneDeckerInvoker.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(AscRedispatchHandler.class.getName()).setLevel(inLevel);
        org.apache.log4j.Logger.getLogger(MockEcHandler.class.getName()).setLevel(inLevel);
    }

    @Override
	protected void tearDown() throws Exception {
		// The superclass teardown runs before logging drops back to WARN and event distribution is
		// turned on again, which reverses the order used in setUp.
		super.tearDown();
        setLogLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
        EventBusTestUtils.setEventDistribution(true);
	 }

    /**
     * Builds a Che domain query whose only filters are the given CHE kind and yard, and returns
     * the raw list of entities that Hibernate finds.
     */
    private List getAllActiveCheForType(@NotNull CheKindEnum inCheKindEnum, @NotNull Serializable inCheYard) {
        List ches = null;
        DomainQuery cheDq = QueryUtils.createDomainQuery("Che")
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_KIND_ENUM, inCheKindEnum))
                .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_YARD, inCheYard));
        ches = HibernateApi.getInstance().findEntitiesByDomainQuery(cheDq);
        return ches;
    }

    /**
     * Update the rack status for stacks belonging to a TP-block, then lay out the yard again.
     *
     * @param inTzBlockCode The block name.
     * @param inSetAlternateStacksOnly A boolean flag, describing whether the rack status is being updated for every stack, or just
     * for alternate stacks.
     * @param inIsRack TRUE if the stacks are to be set as rack, FALSE if not.
     *
     * @throws BizViolation if the yard layout fails.
     */
    public void updateRackStatus(String inTzBlockCode, boolean inSetAlternateStacksOnly, boolean inIsRack) throws BizViolation {
        // isolate the block and get all the stack belonging to it
        //
        StackBlock tzBlock = StackBlock.findStackBlock(inTzBlockCode);
        assertNotNull(tzBlock);
        // Uses the section at row index 21 of the block; the assertion fails the test if the block
        // has no such section.
        YardSection rackSection = YardSection.findYardSectionFromBlockAndRowIndex(tzBlock, 21l);
        assertNotNull(rackSection);
        Serializable[] stackGKeys = YardStack.findAllYardStacksOwnedBySection(rackSection.getAbnGkey());
        // Counts stacks in the order the finder returns them, so "alternate" means every even
        // position in that order.
        int index = 0;
        for (Serializable stackGKey : stackGKeys) {
            // With the alternate flag set, odd indices are skipped. For five stacks, indices 0, 2
            // and 4 are updated and 1 and 3 are left alone; without the flag all five are updated.
            if (inSetAlternateStacksOnly && index % 2 == 1) {
                // Only update the alternate stacks.
                LOGGER.debug("Not updating rack status for stack: " + stackGKey);
            }
            else {
                // update the stack rack status.
                YardStack stack = YardStack.hydrate(stackGKey);
                LOGGER.debug("Updating rack status for stack: " + stackGKey + " ( " + stack.getAbnName() + " )");
                updateRackForBin(stack, inIsRack);
            }
            index++;
        }
        // The layout runs once, after all status changes are saved, and it runs even when no stack
        // was updated.
        ControlTestUtils.layoutYardWithBollards(false);
    }

    protected void updateRackForBin(AbstractBin inBin, boolean inIsRack) {
        // Finds the bin's stack status or creates one, sets the rack flag on it and saves it, so
        // the later yard layout can see the change.
        StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
        StackStatusUtils.updateRackStatus(binRackStatus, inIsRack);
        Roastery.getHibernateApi().saveOrUpdate(binRackStatus);
    }

    protected void assertLadenDispatchWaState(WorkAssignment inWorkAssignment, Che inExpectedChe) {
        // A freshly dispatched laden WA is expected to still have UNKNOWN status and to belong to
        // the CHE that was dispatched.
        assertNotNull("Laden WA present", inWorkAssignment);
        assertEquals("Laden WA status", WaStatusEnum.UNKNOWN, inWorkAssignment.getWorkassignmentStatusEnum());
        assertEquals("Laden WA is for the same CHE", inExpectedChe, inWorkAssignment.getWorkassignmentChe());
    }

    protected void assertLadenWiIsToTpOfTheTz(WorkAssignment inWorkAssignment, String inTzName, WorkInstruction... inWorkInstructions) {
        // At least one expected WI is required. The size check plus containsAll makes the WA's WI
        // list match the expected set when the expected WIs are distinct, and each WI's checked
        // position must then be a TP of the named transfer zone.
        assertTrue(inWorkInstructions.length > 0);
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWorkAssignment);
        assertEquals("Number of WIs in WA", inWorkInstructions.length, wiList.size());
        assertTrue(Arrays.asList(inWorkInstructions).containsAll(wiList));
        for (WorkInstruction wi : wiList) {
            LocPosition pos  = getWiPositionForLadenCheck(wi);
            ControlTestUtils.assertPosIsTp(pos, inTzName);
        }
    }

    private LocPosition getWiPositionForLadenCheck(WorkInstruction inWi) {
        LocPosition pos = null;
        // A WI still in the PLANNED stage is checked at its from position; a WI in any other stage
        // is checked at its to position.
        if (WiMoveStageEnum.PLANNED.equals(inWi.getWiMoveStage()) ) {
            pos  = inWi.getWiFromPosition();
        } else {
            pos  = inWi.getWiToPosition();
        }
        return pos;
    }


    /**
     * Asserts that a given WI is in a given block.
     * The Wi's position is assumed to be a TP.
     */
    protected void assertWiPosSlotInBlock(@NotNull WorkInstruction inWorkInstruction, @NotNull String inExpectedBlockName) {
        // The level-2 ancestor of the WI's bin is taken as its block. The expected block is
        // resolved by slot name under that block's parent in the STOWAGE_CONTAINERS context, and
        // both bins must be the same.
        AbstractBin wiBlockBin = getWiPositionForLadenCheck(inWorkInstruction).getPosBin().findAncestorBinAtLevel(2L);
        assertNotNull("assertWiPosSlotInBlock() - wiBlockBin null", wiBlockBin);

        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        assertNotNull("assertWiPosSlotInBlock() - binContext null", binContext);

        AbstractBin slotBlockBin = wiBlockBin.getAbnParentBin().findDescendantBinFromInternalSlotString(inExpectedBlockName, binContext);
        assertNotNull("assertWiPosSlotInBlock() - slotBlockBin null", slotBlockBin);

        assertEquals("assertWiPosSlotInBlock() - wi pos not in expected block ", slotBlockBin, wiBlockBin);
    }

/**
 * Asserts that a given WI's position is at the given slot.
 */
    protected void assertWiPosSlot(WorkInstruction inWorkInstruction, String inSlotName) {
        // Compares the slot string of the position chosen by the same PLANNED-stage rule with the
        // given name.
        assertEquals("Position should be to the specified slot ", inSlotName,
                getWiPositionForLadenCheck(inWorkInstruction).getPosSlot());
    }

    protected void assertDisassociatedWiAreReassociated(@NotNull WorkAssignment inWorkAssignment, List<Long> inDisassociatedWiGkeys) {
        int countOfReassociated = 0;
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        for (WorkInstruction wi : wis) {
            // Only the WA's WIs whose gkey is listed are checked and counted; each of them must
            // again point to an ITV work assignment.
            if (inDisassociatedWiGkeys.contains(wi.getWiGkey())) {
                assertNotNull("Disassociated ITV WI was not reassociated as expected", wi.getWiItvWorkAssignment());
                countOfReassociated++;
            }
        }
        // Every listed gkey must be found among the WA's WIs. For example, three listed gkeys with
        // only two present gives a count of 2 against 3 and the test fails. Duplicate gkeys in the
        // list raise the expected count.
        assertEquals("Less than " + inDisassociatedWiGkeys.size() + " expected number of WIs reassociated to WA (actual = "+countOfReassociated + ")",
                countOfReassociated, inDisassociatedWiGkeys.size());
    }

    // ============== Dispatcher and dispatch result assert utility methods
    protected WorkAssignment assertLadenItvDispatchYieldsNewWa(Che inChe) throws BizViolation {
        // Automatic laden dispatch must return a WA; the WA is handed back so the caller can make
        // more assertions.
        WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(inChe);
        assertNotNull("dispatch by CheDispatcher", newWa);
        return newWa;
    }

    protected void assertLadenItvDispatchYieldsNoWa(Che inChe) throws BizViolation {
        assertNull("dispatch by CheDispatcher", getControlDispatcher().attemptLadenItvDispatch(inChe));
    }

    protected WorkAssignment assertLadenManualItvDispatchYieldsNewWa(Che inChe) throws BizViolation {
        WorkAssignment newWa = getControlDispatcher().manuallyDispatchLadenItv(inChe);
        // A manually dispatched WA must carry the MANUAL dispatch type.
        assertEquals("Dispatch type of WorkAssignment should be MANUAL", WaDispatchTypeEnum.MANUAL, newWa.getWorkassignmentDispatchTypeEnum());
        assertNotNull("manual laden dispatch", newWa);
        return newWa;
    }

    protected void assertLadenManualItvDispatchYieldsNoWa(Che inChe) {
        // The check passes when manual dispatch either returns null or throws a BizViolation; the
        // violation's message is logged at INFO.
        try {
            WorkAssignment wa = getControlDispatcher().manuallyDispatchLadenItv(inChe);
            assertNull("manual laden dispatch", wa);
        } catch (BizViolation inBizViolation) {
            LOGGER.info(inBizViolation.getLocalizedMessage());
            assertNotNull(inBizViolation);
        }
    }


    protected void resumeWorkInstructions(WorkInstruction... inWorkInstructions) {
        for (WorkInstruction wi : inWorkInstructions) {
            // Clears suspension on each WI in memory; unlike updateWiSuspendStateEnum, this method
            // makes no saveOrUpdate call itself.
            wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
        }
    }

    /**
     * Create a pending work assignment for the given CHE for the given work instruction
     */
    protected WorkAssignment createPendingWaFor(Che inChe, WaMovePurposeEnum inWaMovePurposeEnum, WorkInstruction inWi
            , JobExecutionOrderEnum inExecutionOrderEnum) {
        // Creates a pending-dispatch WA for the CHE and predispatches the WI into it with the
        // given execution order. Both transfer location and request pairs are set to NONE and an
        // undefined transfer type request.
        WorkAssignment predispatchedWa = ControlTestUtils.getWaManager().createPendingDispatchWorkAssignment(inChe, inWaMovePurposeEnum);
        assertNotNull(predispatchedWa);
        getControlManager().preDispatchUnitMoveToPendingAssignment(inWi, predispatchedWa, inExecutionOrderEnum 
        		, true, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest()
        		, TransferLocationEnum.NONE, QueueServerClass.getUndefinedTransferTypeRequest());
        return predispatchedWa;
    }

    protected void updateWiSuspendStateEnum(WorkInstruction inWorkInstruction, WiSuspendStateEnum inSuspendStateEnum) {
        inWorkInstruction.updateWiSuspendState(inSuspendStateEnum);
        // Saves the WI after its state changes so later finder queries see the new suspend state.
        HibernateApi.getInstance().saveOrUpdate(inWorkInstruction);
    }


    protected void cancelAllWasForChe(@NotNull Che inChe) throws BizViolation {
        // Each active WA of the CHE is cancelled through the AGV task handler as an accepted
        // cancel with a fixed reason text.
        List<WorkAssignment> waList = getControlFinder().findActiveWAsForChe(inChe);
        for (WorkAssignment wa : waList) {
            _agvTasks.processAhtCancelAccepted(wa,"user cancelled", null);
        }
    }

    protected void assertAllWasAreRejected(@NotNull Che inChe) throws BizViolation {
        // Every active WA must be REJECTED; the check passes when the CHE has none.
        List<WorkAssignment> waList = getControlFinder().findActiveWAsForChe(inChe);
        for (WorkAssignment wa : waList) {
            assertNotNull(wa);
            assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
        }
    }


	/**
	 * Shared logger whose level setLogLevel changes along with the others.
	 */
	protected static final Logger LOGGER                = Logger.getLogger(BaseLadenItvTestCase.class);
    private static final String	TASKHANDLERS 	        = "com.talbero.control.business.taskhandlers";
    /**
     * Static, so once the first setUp sets it to true it stays true for every later test in the
     * same class loader.
     */
    private static boolean _testEnvInitialized          = false;    // before first test

    // task handlers
    protected final QcTasks     _qcTasks                = new QcTasks();
    protected final AgvTasks   _agvTasks               = new AgvTasks();
    protected final AscTasks _ascTasks               = new AscTasks();

}
