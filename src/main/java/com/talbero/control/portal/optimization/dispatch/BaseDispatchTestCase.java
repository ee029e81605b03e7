/*
 * Abstract base for dispatch tests that prepares a shared environment and offers helpers to solve
 * the CHE dispatcher problem and to inspect or change yard data. setUp raises Control logging to
 * DEBUG and loads system job step configurations, problem solutions and workflow rules only on the
 * first test, guarded by a static flag, then disables automation and event distribution before
 * every test. The runCheDispatchProblem overloads all end in the two-argument version, which
 * solves under a timeout and asserts a successful, correctly typed completion event. The data
 * helpers wrap their reads and writes in a Hibernate session at yard 1111 that is always closed in
 * a finally block.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.dispatch.DispatchValidatorImpl;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseDispatchTestCase extends BaseControlTestCase {
	
	/**
	 * One manager per test instance, handed to subclasses through getExtensionManager; nothing
	 * else in this class uses it.
	 */
	private OptimizationTestExtensionManager _extensionManager = new OptimizationTestExtensionManager("");
	
	/**
	 * Converted to milliseconds before solving, so 1000 seconds becomes a limit of 1,000,000 ms.
	 */
	protected static final long CHE_DISPATCH_TIMEOUT_IN_SECONDS = 1000L;
	/**
	 * Static, so the one-time data load in setUp is shared by every subclass and test instance in
	 * the same class loader; nothing here resets it to false.
	 */
	protected static boolean _testInitialized;

	
    public BaseDispatchTestCase(@NotNull String s) {
    	super(s);
    }

    @Override
    public void setUp() throws Exception {
        // The parent setup runs first so its context is in place before logging is changed and
        // data is loaded.
        super.setUp();
    	setLogsMoreVerbose();
		if (!_testInitialized) {
			// The flag is set before the loads run, so if a load throws, later tests skip it
			// instead of retrying.
			_testInitialized = true;
	        // load needed system-provided data for JSM and Dispatch
	    	ControlTestUtils.loadSystemProvidedJobStepConfigurations();  // required by JSM
	    	OptimizationTestUtils.loadSystemProvidedProblemSolutions();
	    	// Typical Dispatcher tests also dependent on WorkflowRules, load them here
	    	resetWorkflowRulesArtifacts();
		}
        // disable automation features
        AutomationTestUtils.disableAutomationFeatures();
        // Runs for every test regardless of the flag, since the event bus setting is not covered
        // by the one-time load.
        EventBusTestUtils.setEventDistribution(false);
    }
    
    
    /**
     * Raise the log level of the Control components to DEBUG
     */
    protected void setLogsMoreVerbose() {
        // The same six loggers are lowered to WARN in setLogsLessVerbose, so a logger added here
        // needs a matching line there to be turned back down.
        Logger extLogger = Logger.getLogger(AbstractExtensionCallback.class);
        extLogger.setLevel(Level.DEBUG);
        // set the verbose loggers for various Control components
        Logger extLogger1 = Logger.getLogger(ControlDispatcherPea.class);
        extLogger1.setLevel(Level.DEBUG);
        extLogger1 = Logger.getLogger(ControlManagerPea.class);
        extLogger1.setLevel(Level.DEBUG);
        extLogger1 = Logger.getLogger(TransferZoneWorkInstructionProvider.class);
        extLogger1.setLevel(Level.DEBUG);
        extLogger1 = Logger.getLogger(TransferZoneDeckerInvoker.class);
        extLogger1.setLevel(Level.DEBUG);
        extLogger1 = Logger.getLogger(DispatchValidatorImpl.class);
        extLogger1.setLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    }
    
    
    /**
     * Reduce log level to WARN conditions
     */
    protected void setLogsLessVerbose() {
        // Mirrors setLogsMoreVerbose logger by logger, including the code extension log level.
        Logger extLogger = Logger.getLogger(AbstractExtensionCallback.class);
        extLogger.setLevel(Level.WARN);
        // set the verbose loggers for various Control components
        Logger extLogger1 = Logger.getLogger(ControlDispatcherPea.class);
        extLogger1.setLevel(Level.WARN);
        extLogger1 = Logger.getLogger(ControlManagerPea.class);
        extLogger1.setLevel(Level.WARN);
        extLogger1 = Logger.getLogger(TransferZoneWorkInstructionProvider.class);
        extLogger1.setLevel(Level.WARN);
        extLogger1 = Logger.getLogger(TransferZoneDeckerInvoker.class);
        extLogger1.setLevel(Level.WARN);
        extLogger1 = Logger.getLogger(DispatchValidatorImpl.class);
        extLogger1.setLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }
    
    
	/**
	 * Creates or updates the job step projection for the given work assignment.
	 * 
     * @param inWorkAssignment
     * @param inNow
	 * @param inReason
	 */
    protected void writeJobStepProjections(@NotNull WorkAssignment inWorkAssignment, @NotNull Date inNow, @NotNull JobStepRevisionReasonEnum inReason) {
    	// Looks the manager up by bean name; if that bean is not an IJobStepManager, the cast
    	// throws ClassCastException.
    	IJobStepManager jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
        jobStepManager.createOrUpdateJobStepProjection(inWorkAssignment, inNow, inReason);
    }

    
    
    /**
     * Runs the Che Dispatcher problem with a default solve context.
     *   
     * @return the solve completion event
     * @throws Exception
     */
    protected CheDispatchSolveCompletionEvent runCheDispatchProblem() throws Exception {
    	// Uses the CHE_DISPATCHER problem id and a fresh context backed by the test configuration
    	// provider, so no entity properties are set.
    	return runCheDispatchProblem(ControlProblemTypeEnum.CHE_DISPATCHER.getId(), 
				new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider()));
    }

    
    
    /**
     * Runs the Che Dispatcher problem with an entity name and gkey set in the solve context.
     *   
     * @return the solve completion event
     * @throws Exception
     */
    protected CheDispatchSolveCompletionEvent runCheDispatchProblemWithEntityInContext(@Nullable String inEntityName, 
    		@Nullable Long inGkey) throws Exception {
        // Declared as BaseSolveContext so that setProperty is available before it is passed on as
        // an ISolveContext.
        BaseSolveContext context = new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider());
        // force the entityName to a known value
        context.setProperty("EntityName", inEntityName);
        // Null arguments are passed straight to setProperty with no check.
        context.setProperty("EntityGkey", inGkey);
    	return runCheDispatchProblem(ControlProblemTypeEnum.CHE_DISPATCHER.getId(), context);
    }

    
    
    /**
     * Allocate & Run an Optimizer problem. Sample signature that takes a problem name.
     * 
     * @param inProblemType
     * @param inSolveContext
     * @throws Exception
     */
    protected CheDispatchSolveCompletionEvent runCheDispatchProblem(@NotNull String inProblemType, @NotNull ISolveContext inSolveContext) throws Exception {
    	// Blocks until the solver reports status or the timeout passes, and always runs under the
    	// test user context at yard 1111.
    	final ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                 inProblemType, inSolveContext, TimeUnit.SECONDS.toMillis(CHE_DISPATCH_TIMEOUT_IN_SECONDS));
        assertTrue("The Che Dispatch process failed to solve.", solveStatusEvent.isSuccess());
        ISolveCompletionEvent completionEvent = solveStatusEvent.getCompletionEvent();
        assertNotNull("The Che Dispatch problem should have returned a not-null solve completion event.", completionEvent);
        // The type is asserted before the cast, so a wrong event class fails the test with this
        // message instead of a ClassCastException.
        assertTrue("The Che Dispatch problem should have returned a completion event of the right class instance.", completionEvent instanceof CheDispatchSolveCompletionEvent);
        return (CheDispatchSolveCompletionEvent) completionEvent;
    }
    
    
    
    /**
     * Returns the test extension manager.
     * 
     * @return the extension manager
     */
    protected OptimizationTestExtensionManager getExtensionManager() {
        return _extensionManager;
    }
    
    

    /**
     * Temporarily block all row high tps associated with the main stowage block.
     * 
     */
    public void tempBlockAllTransferPoints(Long inStowageBlockGkey, TZBlockAssociationEnum inTZBlockAssociationEnum) {
        // The session is opened here and closed in the finally block, so it is ended even when the
        // assertion below fails.
        startHibernateAtYard1111();
        try {
        	StackBlock mainStowageBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inStowageBlockGkey);
            List<TransferZoneAssociation> tzAssocColl = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(mainStowageBlock, inTZBlockAssociationEnum);
            // The condition needs exactly one association; zero or several both fail the test.
            assertTrue("More than one row high tz association was found", tzAssocColl.size() == 1);
            TransferZoneAssociation rowHighTzAssoc = tzAssocColl.get(0);
            AbstractBin rowHighTz = rowHighTzAssoc.getTzaTransferZoneBin();
            StackBlock rowHighTzBlock = StackBlock.downcast(rowHighTz);
            // Passing the block's own minimum and maximum rows and columns selects every stack in
            // the transfer zone block.
            List<AbstractStack> rowHighTps = rowHighTzBlock.findStacksInLogicalArea(rowHighTzBlock.getMinRow(), rowHighTzBlock.getMaxRow(), 
            		rowHighTzBlock.getMinColumn(), rowHighTzBlock.getMaxColumn());
            for (AbstractStack stack : rowHighTps) {
                // Temporarily block row high tp
                StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stack, ContextHelper.getThreadYard());
                // The new status chars come from the stack's current chars with the temp-blocked
                // flag set to true, and are written back on the same record.
                String tempBlockedStackStatusChars = StackStatusUtils.getStatusCharsForTempBlocked(stackStatus.getStackstatusStatusChars(), true);
                stackStatus.setStackstatusStatusChars(tempBlockedStackStatusChars);
            }
        } finally {
        	endHibernate();
        }
    }
    
    
    /**
     * Asserts that the work assignment is in the WaStatusEnum.PENDING_DISPATCH state.
     * 
     */
    protected void assertWaInPendingDispatchState(@NotNull Serializable inWaGkey) {
        startHibernateAtYard1111();
        try {
        	// load looks up the assignment by key inside the session that was just opened, and
        	// that session is closed in the finally block whether or not the lookup succeeds.
        	WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, inWaGkey);
            // Enum constants are singletons, so == compares the status reliably; the message
            // includes the gkey to identify the failing assignment.
            assertTrue("The workAssignment[gkey=" + inWaGkey + " is not in pending dispatch state", WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
        } finally {
        	endHibernate();
        }
    }

}
