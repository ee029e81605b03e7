package com.talbero.control.business.model;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests AGV move failures and the responses to them.
 */
public class AgvMoveExceptionsSaTestSuite extends BaseControlTestCase {
    private static final String YARD_MODEL_CODE = "40287";
    private static final String CHE_LAST_KNOWN_POS = "010421.2";
    private static final String TASKHANDLERS = "com.talbero.control.business.taskhandlers";
    private static final String EXECUTION_FAILED = "EXECUTION_FAILED";

    /**
     * Constructor.
     * @param inTestName name of the test
     */
    public AgvMoveExceptionsSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * {@inheritDoc}
     *
     * @throws Exception if setUp fails
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        setLogLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
        resetWorkflowRulesArtifacts();
        CplexTestUtil.loadNeededLibraries();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        // Runs in its own yard session after the model change above; throwIfError turns a failure
        // inside the runnable into a setUp failure.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard(
                (Long) ContextHelper.getThreadYardKey())).throwIfError();
    }

    /**
     * set the log level for the given classes to the given level
     *
     * @param inLevel level to use.
     */
    private static void setLogLevel(Level inLevel) {
        LOGGER.setLevel(inLevel);
        Logger.getLogger(ControlManagerPea.class.getName()).setLevel(inLevel);
        Logger.getLogger(ControlDispatcherPea.class.getName()).setLevel(inLevel);
        // A package-name logger also sets the level for every logger below that package in the
        // log4j hierarchy.
        Logger.getLogger(TASKHANDLERS).setLevel(inLevel);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class.getName()).setLevel(inLevel);
        Logger.getLogger(AbstractExtensionCallback.class.getName()).setLevel(inLevel);
    }

    /**
     * {@inheritDoc}
     *
     * @throws Exception if tearDown fails
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Log4j loggers are shared by name across the JVM, so the DEBUG levels set in setUp would
        // carry into later tests unless reset here.
        setLogLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    /**
     * Sets up an interblock job, dispatches its carry WI and takes the AGV to the 'travel to ASC to load' step.
     * The AGV order is then aborted with the EXECUTION_FAILED problem code through the HandleAgvOrderAborted
     * task handler extension. After the AGV is placed at 010421.2 and the scheduler and dispatcher have run,
     * the work assignment is expected to be UNKNOWN, the WI not suspended and the AGV idle.
     */
    public void testAbortUnladenAgvWithExecutionFailedThenMakeAgvGreen() throws BizViolation {
        startHibernateAtYard1111();
        ControlTestUtils.purgeChes(CheKindEnum.AGV);
        BasicInterBlockJobTestData data  = BasicInterBlockJobTestData.getTestData();
        data.reset();
        endHibernate();

        // Each start/end pair is a separate session, so the reset data is committed before
        // dispatch reads it.
        startHibernateAtYard1111();
        WorkAssignment wa = data.dispatchCarryWi();
        _agvTasks.processAhtTravelToAscToLoad(wa, new Date());
        endHibernate();
        // Run AGV order abort with EXECUTION_FAILED problem code

        abortOrder(wa.getWorkassignmentGkey());
        startHibernateAtYard1111();
        // The extension changed this assignment in another session; refresh reloads its state
        // before the asserts.
        HibernateApi.getInstance().refresh(wa);
        // the aborted WI is expected not to be suspended
        assertEquals(WaStatusEnum.ABORTED, wa.getWorkassignmentStatusEnum());
        assertEquals(WiSuspendStateEnum.NONE, data.getCarryWi().getWiSuspendState());
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction wi = data.getCarryWi();
        Che agv = data.getCarryChe();
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
                CHE_LAST_KNOWN_POS, null, EquipBasicLengthEnum.BASIC20, true);
        assertNotNull(pos);
        agv.setCheLastKnownLocPos(pos);
        // Gives the point of work the AGV's own pool, which is the pool the scheduler run below is
        // limited to.
        wi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkOwnerPool(agv.getChePool());
        // Dispatch mode is changed only when the pool name contains "AGV"; otherwise it keeps its
        // current value.
        if (agv.getChePool().getPoolName().contains("AGV")) {
            wi.getWiWorkQueue().getWqPowViaWorkShift().setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
        endHibernate();

        // Position and pool changes are committed in the block above before the scheduler and
        // dispatcher read them.
        startHibernateAtYard1111();
        ControlTestUtils.runBasicAgvScheduler(getTestUserContextAtYrd1111(), data.getCarryChe().getChePool().getPoolGkey());
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        endHibernate();

        startHibernateAtYard1111();
        // Looked up again from the WI instead of reusing the aborted object, since scheduling may
        // have attached a different assignment.
        wa = data.getCarryWaFromWi();
        HibernateApi.getInstance().refresh(wa);
        // work assignment expected to be UNKNOWN
        assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        assertEquals(WiSuspendStateEnum.NONE, data.getCarryWi().getWiSuspendState());
        assertEquals(CheJobStepStateEnum.IDLE, data.getCarryChe().getCheJobStepStateEnum());

        endHibernate();
    }



    /**
     * Test when the 'to' position of the carry WI for an AGV is temp blocked: dispatching the pending
     * work assignment must not fail and the work assignment must leave the pending dispatch state.
     */
    public void testToPositionTempBlockUnladenAgv() throws Exception {
        changeModelForYard1111("SIVATEST1");

        sessionForYard1111().invokeRunnable(() -> {
                    ControlTestUtils.purgeAllAhts();
                    // Stored in a field because a lambda cannot assign a local; later runnables
                    // read the same data.
                    _data =  BasicVesselDschOnAgvJobTestData.getDefaultData();
                    _data.reset();
        }).throwIfError();

        sessionForYard1111().invokeRunnable(()-> predispatchWaForWorkInstruction(_data, new Date())
        ).throwIfError();

        sessionForYard1111().invokeRunnable( () -> {
        final WorkAssignment agvReceiveWa = _data.getCarryWaFromWi();
        assertNotNull("ITV_RECEIVE work assignment not created", agvReceiveWa);
        // Identity comparison is sound because enum constants are singletons.
        assertSame("Agv expected to get scheduled for Dispatch", WaStatusEnum.PENDING_DISPATCH,
                agvReceiveWa.getWorkassignmentStatusEnum());
    }).throwIfError();

        // Temp Block the to position of the carry wi to ensure dispatching can be completed
        sessionForYard1111().invokeRunnable(()-> {
            final Yard yard = ContextHelper.getThreadYard();

            assertNotNull(yard);
            final LocPosition toPosition  = _data.getCarryWi().getWiPosition();
            assertNotNull(toPosition);

            // Only the bin of the 'to' position is blocked, not the exact slot.
            StackStatusUtils.markStackTempBlocked(yard, toPosition.getPosBin(), "");
        }).throwIfError();

        /*
         * Dispatching must not raise a validation error for the temp blocked position, and the work
         * assignment is expected to no longer be in pending dispatch state.
         */
        sessionForYard1111().invokeRunnable(() -> {
            try {
                // Only a BizViolation is turned into a test failure with a message; any other
                // exception reaches throwIfError.
                getControlDispatcher().dispatchPendingWorkAssignment(_data.getCarryWaFromWi());
            } catch (BizViolation inBizViolation) {
                failOnException("There should be no to Dispatch validation position error", inBizViolation);
            }

            // Checks only that the state changed from PENDING_DISPATCH, not which state follows.
            assertNotSame("Agv should not remain in Pending dispatch", WaStatusEnum.PENDING_DISPATCH,
                    _data.getCarryWaFromWi().getWorkassignmentStatusEnum());
        }).throwIfError();
    }

    /**
     * Run the HandleAgvOrderAborted extension for the given work assignment with EXECUTION_FAILED problem code
     *
     * @param inWaGkey workassignment gkey
     */
    private void abortOrder(final Long inWaGkey) {
        Map<MetafieldId, Serializable> params = new HashMap<MetafieldId, Serializable>();
        params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, EXECUTION_FAILED);
        // The gkey and problem code travel as event parameters; the extension receives them inside
        // the wrapped event.
        Map<String, Object> map = handlerInputMap(params);

        assertTaskHandlerExtensionRunsOk("HandleAgvOrderAborted", map);
    }

    /**
     * Return a inputMap for a handler to process
     *
     * @param inParams event parameters
     * @return map holding a work assignment update event under WORKFLOW_EVENT
     */
    protected Map<String, Object> handlerInputMap(Map<MetafieldId, Serializable> inParams) {
        // Built as a DB_ENTITY_UPDATED event on WorkAssignment, keyed by the work assignment gkey.
        BaseBusEvent baseBusEvent = new BaseBusEvent(getTestUserContextAtYrd1111(), BusEventTypeEnum.DB_ENTITY_UPDATED.getName(),
                "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, inParams);

        Map<String, Object> theMap = new HashMap<String, Object>();
        theMap.put("WORKFLOW_EVENT", baseBusEvent);
        return theMap;
    }

    /**
     * Run the named task handler extension in a yard session and assert that it runs without error
     *
     * @param inExtensionName name of the extension
     * @param inInputMap input for the extension
     */
    protected void assertTaskHandlerExtensionRunsOk(String inExtensionName, Map<String, Object> inInputMap) {
        startHibernateAtYard1111();
        // Uses the thread user context from the session just started, so it must run between start
        // and end.
        ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), inExtensionName, inInputMap);
        endHibernate();
    }

    private final AgvTasks _agvTasks = new AgvTasks();
    /**
     * Not final: testToPositionTempBlockUnladenAgv assigns it on each run.
     */
    BaseSingleCntrMoveTestData _data;
    private static final Logger LOGGER = Logger.getLogger(AgvMoveExceptionsSaTestSuite.class);
}
