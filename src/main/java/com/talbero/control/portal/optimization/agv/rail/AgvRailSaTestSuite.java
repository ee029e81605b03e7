/*
 * Integration tests that build rail discharge or rail load work in the yard 1111 test model, give
 * that work's point of work to the carrying CHE's pool, and then run the basic AGV scheduler for
 * that pool. Each test prepares its data inside a Hibernate session and ends that session before
 * the scheduler runs. The scheduler runs against the pool key captured during preparation.
 * runRailOperation stores that key in _agvPoolGkey, and runAgvScheduler reads it back, so
 * runRailOperation must run first. setUp and tearDown wrap the parent lifecycle, switch the yard
 * model and turn verbose AGV logging on and off.
 */
package com.talbero.control.portal.optimization.agv.rail;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlRailTestUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.PredicateVerbEnum;
import com.talbero.framework.query.UniversalQueryTestUtils;
import com.talbero.framework.query.business.SavedPredicate;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.services.business.rules.ServiceTestUtils;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvRailSaTestSuite extends BaseControlTestCase {


    public AgvRailSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() {
        // If the parent setup throws, failOnException reports it as a test failure instead of
        // letting the exception propagate.
        try {
            super.setUp();
        }
        catch(final Exception e) {
            failOnException("Parent setup() exception", e);
        }
        // The yard model is switched on every setUp, before the one-time initialisation below.
        changeModelForYard1111(YARD_MODEL_CODE);

        // _isInitialized is an instance field, so this guard only skips the reset for repeated
        // setUp calls on the same instance.
        if (!_isInitialized) {
            _isInitialized = true;
            resetWorkflowRulesArtifacts();
            ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        }

        // Problem solutions are reloaded on every setUp, unlike the job step configurations inside
        // the guard.
        ControlTestUtils.loadSystemProvidedProblemSolutions();
        AgvTestUtils.setMoreVerboseLogging(true);
        // Clears the live positionable cache for the yard bound to the current thread;
        // throwIfError turns a failure inside the runnable into an exception here.
        sessionForYard1111().invokeRunnable(() ->
                YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())
        ).throwIfError();
    }

    @Override
    protected void tearDown() {
        // Verbose logging is switched off before the parent teardown, so it is already reset even
        // when that teardown fails.
        AgvTestUtils.setMoreVerboseLogging(false);
        try {
            super.tearDown();
        }
        catch(final Exception e) {
            failOnException("Parent tearDown() exception", e);
        }
    }


    public void testAgvRailDischarge() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        assertTrue(true);
        BasicRailDschJobTestData testData = initializeDschTestData();
        runRailOperation(testData);
    }

    public void testAgvRailLoad() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        assertTrue(true);
        BasicRailLoadJobTestData testData = initializeLoadTestData();
        runRailOperation(testData);
    }

    /**
     * Switches to a different yard model and builds 60 rail loads for one pool. It then requires a
     * successful solve whose first control action is DISPATCH.
     */
    public void testAgvSchedulerForRailMovesWithNullEmt() throws BizViolation {
        changeModelForYard1111("596271");

        Serializable agvPoolGkey = setupRailMovesWithNullEmt();
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(),
                agvPoolGkey);
        assertTrue("Scheduler execution failed.", solveStatusEvent.isSuccess());
        // The cast requires the completion event to be an IAgvSchedulerSolveCompletionEvent; only
        // the first control action is inspected.
        Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
        assertTrue(!controlActions.isEmpty());
        assertTrue(ControlCommandType.DISPATCH.equals(controlActions.iterator().next().getControlCommandType()));
    }

    private Serializable setupRailMovesWithNullEmt() throws BizViolation {
        String ctrIdPrefix = "KRKW";
        // The counter is raised by 10 before each use in the loop. The 60 generated ids therefore
        // run from KRKW5962734 to KRKW5963324; the starting value KRKW5962724 is used only for the
        // reset.
        int ctrIdDigits = 5962724;

        BasicRailLoadJobTestData loadData = BasicRailLoadJobTestData.getDefaultData();
        loadData.setUnitId(ctrIdPrefix + ctrIdDigits);

        startHibernateAtYard1111();

        // Clean up AGV pool
        ControlTestUtils.purgeAllAutoShuttles();

        loadData.reset();

        // The pool key is read once after the reset; every later unit reuses the same carrying CHE
        // and pool.
        Serializable agvPoolGkey = loadData.getCarryChe().getChePool().getPoolGkey();

        // The same data object is reused: each pass re-initialises its units under a new id and
        // reassigns the point of work to the pool.
        for (int i = 0; i < 60; i++) {
            ctrIdDigits += 10;

            loadData.setUnitId(ctrIdPrefix + ctrIdDigits);
            loadData.initUnits();
            ensurePow(loadData);
        }

        ControlRailTestUtils.layoutRailYard();

        endHibernate();

        return agvPoolGkey;
    }

    /**
     * Creates a hold service rule for the default discharge unit, applies the hold, and checks
     * that rail discharge is refused. The scheduler must still return actions, but the first one
     * may not be DISPATCH. The rule is deleted at the end only when every earlier assertion
     * passes, because no finally block guards it.
     */
    public void testRailMoveWithHold() throws BizViolation {
        changeModelForYard1111("587591");

        String holdId = "CUSTOMS_HOLD";
        BasicRailDschJobTestData railDerampData = BasicRailDschJobTestData.getDefaultData();
        // The rule is created and saved in its own session before the main data session starts.
        Serializable derampRuleGKey = setupRailDischargeServiceRule(holdId, railDerampData.getUnitId());

        startHibernateAtYard1111();

        railDerampData.reset();

        // Apply hold to the single ctr
        ServicesManager servicesManager = (ServicesManager)Roastery.getBean("servicesManager");
        servicesManager.applyHold(holdId, railDerampData.getUfv().getUfvUnit(), null, null, "");
        boolean derampAllowed = InventoryUtil.isMoveKindAllowed(WiMoveKindEnum.RailDisch, railDerampData.getUfv().getUfvUnit(), null);
        assertFalse("Rail discharge data setup - hold is NOT applied", derampAllowed);
        Serializable agvPoolGKey = ensurePow(railDerampData);
        endHibernate();

        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(),
                agvPoolGKey);
        assertTrue("Scheduler execution failed.", solveStatusEvent.isSuccess());
        Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
        assertTrue(!controlActions.isEmpty());
        assertTrue("No dispatch move control action is expected as the only Rail discharge move is prohibited by customs hold",
                !ControlCommandType.DISPATCH.equals(controlActions.iterator().next().getControlCommandType()));

        startHibernateAtYard1111();
        final ServiceRule rule = (ServiceRule)_hibernateApi.load(ServiceRule.class, derampRuleGKey);
        _hibernateApi.delete(rule);
        endHibernate();
    }

    /**
     * Finds or creates a deramp event type, a flag type named after the hold id, and a SIMPLE_HOLD
     * service rule whose filter matches the unit id exactly. It returns the rule's key for later
     * deletion. Because every lookup is find-or-create, repeated runs reuse rows that already
     * exist.
     */
    private Serializable setupRailDischargeServiceRule(String inHoldId, String inCtrId) {
        Serializable serviceRuleGKey = null;
        startHibernateAtYard1111();

        EventType derampEvent = ServiceTestUtils.findOrCreateEventType(EventEnum.UNIT_DERAMP.getKey(), "Unit deramp", LogicalEntityEnum.UNIT, null);
        FlagType derampHold = ServiceTestUtils.findOrCreateFlagType(inHoldId, "Rail discharge:Hold", true, LogicalEntityEnum.UNIT);

        ValueObject vao = UniversalQueryTestUtils.getTestPredicateVao(InventoryField.UNIT_ID, PredicateVerbEnum.EQ, inCtrId);
        SavedPredicate filterCriteria = new SavedPredicate(vao);

        final ServiceRule rule = ServiceTestUtils.findOrCreateServiceRule(inHoldId, ServiceRuleTypeEnum.SIMPLE_HOLD, filterCriteria, null, derampEvent, derampHold);
        serviceRuleGKey = rule.getSrvrulGkey();

        endHibernate();

        return serviceRuleGKey;
    }

    /**
     * Gives the carrying work instruction's point of work to the carrying CHE's pool and
     * find-or-creates a YARD point of work, discarding the result. It returns the pool's primary
     * key; runRailOperation uses getPoolGkey instead.
     */
    private static Serializable ensurePow(BaseSingleCntrMoveTestData inData) {
        PointOfWork pow = inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
        pow.updatePointofworkOwnerPool(inData.getCarryChe().getChePool());

        ControlTestUtils.findOrCreatePow("YARD", null);
        return inData.getCarryChe().getChePool().getPrimaryKey();
    }

    private void runRailOperation(final BaseSingleCntrMoveTestData inTestData) throws BizViolation {
        startHibernateAtYard1111();
        try {
            // The pool name, projection purge and AGV purge all run before reset(true), so the
            // reset builds into an emptied pool.
            ControlTestUtils.setAhtPoolName("AGVRAIL");
            ControlTestUtils.purgeAllJobStepProjections();
            ControlTestUtils.purgeAllAgvs();
            inTestData.reset(true);
            assertNotNull(inTestData.getCarryChe());
            assertNotNull(inTestData.getCarryChe().getChePool());
            // Captured here for runAgvScheduler, which runs in the second session.
            _agvPoolGkey = inTestData.getCarryChe().getChePool().getPoolGkey();
            PointOfWork pow = inTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.updatePointofworkOwnerPool(inTestData.getCarryChe().getChePool());

            // The YARD point of work is also owned by the pool and switched to dispatch mode A4.
            PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
            ascPow.updatePointofworkOwnerPool(inTestData.getCarryChe().getChePool());
            ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

        }
        finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        ISolveStatusEvent solveStatusEvent = null;
        try {
            // Any exception from the scheduler is logged and leaves solveStatusEvent null, so the
            // assertNotNull below reports it as the failure.
            try {
                solveStatusEvent = runAgvScheduler();
            } catch (Exception e) {
                LOGGER.error("Exception occured while running Agv scheduler: ", e);
            }

            assertNotNull(solveStatusEvent);

        }
        finally {
            endHibernate();
        }
    }

    /**
     * Fails the test on a failed solve status; a successful event is returned to the caller.
     */
    private ISolveStatusEvent runAgvScheduler() {
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(),
                _agvPoolGkey);
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    /**
     * Returns the default discharge data set and fails the test if none is available.
     */
    protected BasicRailDschJobTestData initializeDschTestData() {
        BasicRailDschJobTestData testData = BasicRailDschJobTestData.getDefaultData();
        assertNotNull(testData);
        return testData;
    }

    protected BasicRailLoadJobTestData initializeLoadTestData() {
        BasicRailLoadJobTestData testData  = BasicRailLoadJobTestData.getDefaultData();
        assertNotNull(testData);
        return testData;
    }

    private static final Logger LOGGER = Logger.getLogger(AgvRailSaTestSuite.class);

    private boolean _isInitialized;

    /**
     * Set only by runRailOperation and read by runAgvScheduler.
     */
    private Serializable _agvPoolGkey;
    private static final String YARD_MODEL_CODE = "45003C";
}
