/*
 * Runs the rule file testdata/rules/agv/AgvControlActionGeneratorD2B.drl against sample AGV moves
 * and workers and checks how many control actions of chosen kinds it yields. Each test builds
 * moves and workers with AgvTestUtils and passes them to one of two build helpers. A helper
 * registers a set of control action type names, wraps a fresh snapshot's job step models in a
 * TestControlActionBuilder, and calls it once per type, pooling every result. The builder inserts
 * the moves, the workers, the current type and a dispatch-to-busy setting as facts, exposes the
 * job step configurator as the global jobStepModelConfig, and collects what the rules emit.
 * assertD2BControlActionsGenerated then counts the actions whose type matches every word of a
 * filter and compares that count with the expected one.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.AhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.RulesThreadManagerMutableCollectionWrapper;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JUnit 3 style suite: public no-argument methods whose names start with test are found by
 * reflection, and each runs on its own instance after setUp.
 */
public class AgvControlActionForD2BSaTestSuite extends TestCase {

    /**
     * JUnit 3 hands the test method name to this constructor, and the TestCase superclass keeps it
     * so it can invoke that method by name.
     */
    public AgvControlActionForD2BSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    	// LOGGER is static, so this level stays in force for later tests too; DEBUG is what makes
    	// the per-action line in assertD2BControlActionsGenerated appear.
    	LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Produces every control action the rules yield for the given moves and workers across the
     * full set of 27 types, with the dispatch-to-busy setting fixed to inEnableDispatchToBusy for
     * all runs.
     */
    private Collection<IAhtControlAction> buildControlActionsWithAdvancedModel(Collection<IAhtMove> inMoves, Collection<IAhtWorker> inAgvs, boolean inEnableDispatchToBusy) {
    	AhtProblemSnapshot problemSnapshot = new AhtProblemSnapshot();
    	IndexSet<IAhtControlActionType> controlActionTypes = new IndexSet<IAhtControlActionType>();
        // The 27 types are idle and busy dispatch variants for Single, FirstTwin and SecondTwin (6
        // each, 18 in all), three busy-only SecondCycle dispatches, three Park kinds, and then
        // Defer, Keep and CancelFirstCycle; the test filters below pick among these names.
        controlActionTypes.add(new AhtControlActionType("DispatchIdleSingleWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySingleWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleSingleWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySingleWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleSingleCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySingleCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleFirstTwinWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusyFirstTwinWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleFirstTwinWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusyFirstTwinWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleFirstTwinCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusyFirstTwinCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleSecondTwinWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySecondTwinWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleSecondTwinWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySecondTwinWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchIdleSecondTwinCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySecondTwinCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleWatersideAsynchronous"));
        controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleCantileverDirect"));
        controlActionTypes.add(new AhtControlActionType("ParkIdle"));
        controlActionTypes.add(new AhtControlActionType("ParkBusy"));
        controlActionTypes.add(new AhtControlActionType("ParkSecondCycle"));
        controlActionTypes.add(new AhtControlActionType("Defer"));
        controlActionTypes.add(new AhtControlActionType("Keep"));
        controlActionTypes.add(new AhtControlActionType("CancelFirstCycle"));
        // Types are stored on the snapshot before its job step models are read below; apart from
        // this call the snapshot is left as constructed.
        problemSnapshot.setAgvControlActionTypes(controlActionTypes);
        // The anonymous configuration captures the flag and is later inserted as a fact, so the
        // rules can only learn the setting through isDispatchToBusyEnabled.
        IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = new IAhtDispatchToBusyConfiguration() {
        	@Override
			public boolean isDispatchToBusyEnabled() {
				return inEnableDispatchToBusy;
			}
        };
    	// The job step models come from a newly built snapshot, so these tests run with whatever
    	// that snapshot holds by default rather than with models built here.
    	Collection<IAhtJobStepModelContext> jsModels = problemSnapshot.getJobStepModels().getCollection();
        // One builder serves every type in the loop below, so its job step configurator is built
        // only once per helper call.
        IAgvControlActionBuilder controlActionBuilder = new TestControlActionBuilder(jsModels, dispatchToBusyConfiguration);
        Collection<IAhtControlAction> results = new ArrayList<IAhtControlAction>();
        // One rules run per type: with 27 types buildControlActions runs 27 times, each time with
        // the same moves and workers but a different type fact, and all outputs are appended to a
        // single list that the assertions then filter.
        for (IAhtControlActionType action :
        		controlActionTypes) {
        	results.addAll(controlActionBuilder.buildControlActions(inMoves, inAgvs, action));
        }
        return results;
    }
    
    /**
     * Cut-down version of the helper above for the cancel test: only
     * DispatchBusySecondCycleWatersideDirect and CancelFirstCycle are registered, so the result
     * can hold only what those two runs produce.
     */
    private Collection<IAhtControlAction> buildCancelControlActionsWithAdvancedModel(Collection<IAhtMove> inMoves, Collection<IAhtWorker> inAgvs, boolean inEnableDispatchToBusy) {
    	AhtProblemSnapshot problemSnapshot = new AhtProblemSnapshot();
    	IndexSet<IAhtControlActionType> controlActionTypes = new IndexSet<IAhtControlActionType>();
    	controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleWatersideDirect"));
        controlActionTypes.add(new AhtControlActionType("CancelFirstCycle"));
        problemSnapshot.setAgvControlActionTypes(controlActionTypes);
        IAhtDispatchToBusyConfiguration dispatchToBusyConfiguration = new IAhtDispatchToBusyConfiguration() {
        	@Override
			public boolean isDispatchToBusyEnabled() {
				return inEnableDispatchToBusy;
			}
        };
    	Collection<IAhtJobStepModelContext> jsModels = problemSnapshot.getJobStepModels().getCollection();
        IAgvControlActionBuilder controlActionBuilder = new TestControlActionBuilder(jsModels, dispatchToBusyConfiguration);
        Collection<IAhtControlAction> results = new ArrayList<IAhtControlAction>();
        for (IAhtControlActionType action :
        		controlActionTypes) {
        	// Two runs here, one per registered type, appended in registration order.
        	results.addAll(controlActionBuilder.buildControlActions(inMoves, inAgvs, action));
        }
        return results;
    }
    
    /**
     * Rule-driven builder: buildControlActions hands its inputs to the D2B rule file and returns
     * what the rules emit, while buildControlAction is a stub; the tests here call only
     * buildControlActions.
     */
    class TestControlActionBuilder implements IAgvControlActionBuilder, Serializable {
    	/**
    	 * Inserted as a fact on every build call; both helpers supply it through the constructor.
    	 */
    	public IAhtDispatchToBusyConfiguration _dispatchToBusyConfiguration;
        /**
         * Built once from the snapshot's job step models and given to every rules run as the
         * global jobStepModelConfig.
         */
        public final ControlActionJobStepModelConfigurator _jobStepConfig;

        TestControlActionBuilder(
        		@NotNull Collection<IAhtJobStepModelContext> inJobStepConfig,
        		@NotNull IAhtDispatchToBusyConfiguration inAhtDispatchToBusyConfiguration) {
            _jobStepConfig = new ControlActionJobStepModelConfigurator(inJobStepConfig);
            _dispatchToBusyConfiguration = inAhtDispatchToBusyConfiguration;
        }
        
        @Override
        @NotNull
        public Collection<IAhtControlAction> buildControlActions(@NotNull final Collection<IAhtMove> inMoves,
                                                                 @NotNull final Collection<IAhtWorker> inWorkers,
                                                                 @NotNull final IAhtControlActionType inActionType) {

        	// Filled only through the wrapper made below, since nothing else in this method adds
        	// to it; if the rules emit nothing or fail it comes back empty.
        	Collection<IAhtControlAction> results = new ArrayList<IAhtControlAction>();
            // Set up resources
            Map<String, String> resources = new HashMap<String, String>();
            // Loaded through the classpath (ExecutionType.CLASSPATH below), so the file must sit
            // under a test resource root; the map value names the Drools resource type for it.
            String drlFilePath = "testdata/rules/agv/AgvControlActionGeneratorD2B.drl";
            resources.put(drlFilePath, "org.drools.builder.ResourceType.DRL");
            // The resource set name is a fixed prefix plus the DRL path, so every call builds a
            // set with the same name and the same single file.
            Resources workflowResources = new Resources("CUSTOM_AGV_CONTROL_ACTION_BUILDER_RESOURCES:" + drlFilePath, IResources.ExecutionType.CLASSPATH, resources);
            // Wraps the results list so that what the rules hand to the wrapper ends up in the
            // list returned at the end of this method.
            IRulesThreadManagerMutable mutableCollectionWrapper = new RulesThreadManagerMutableCollectionWrapper(results);

            // Set up globals
            Map<String, Object> globalMap = new HashMap<String, Object>();
            // Drools resolves globals by name, so this key has to match the global name the rule
            // file uses.
            globalMap.put("jobStepModelConfig", _jobStepConfig);

            // Set up facts
            List<Object> facts = new ArrayList<Object>();
            // Facts go in as all moves, then all workers, then exactly one action type and the
            // dispatch-to-busy configuration, so each call sees the shared inputs with only the
            // type currently being built.
            facts.addAll(inMoves);
            facts.addAll(inWorkers);
            facts.add(inActionType);
            facts.add(_dispatchToBusyConfiguration);
            // A new helper is made on every call, with null as its third argument and the simple
            // class name TestControlActionBuilder as the last.
            AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(workflowResources, mutableCollectionWrapper, null, getClass().getSimpleName());
            try {
            	agendaKnowledgeHelper.runRules(globalMap, facts);
            } catch (BizViolation inBizViolation) {
            	LOGGER.error("Issue building control actions: [" + inBizViolation.toString() + "]");
            }

            return results;
        }
        
        @Override
        @Nullable
        public IAhtControlAction buildControlAction(@NotNull final IAhtMove inMove,
                                                    @NotNull final IAhtWorker inWorker,
                                                    @NotNull final Collection<IAhtMove> inMoves,
                                                    @NotNull final Collection<IAhtWorker> inWorkers,
                                                    @NotNull final IAhtControlActionType inActionType) {
        	// Always null; no test in this suite goes through this method.
        	return null;
        }
    }
	
	/**
	 * Logs each action at debug level, keeps those whose type isMatchingAll the filter words, and
	 * fails when the kept count differs from inExpectedCount. The filter words are pieces of the
	 * registered names: Dispatch, Busy and Single all occur in DispatchBusySingleWatersideDirect,
	 * DispatchBusySingleWatersideAsynchronous and DispatchBusySingleCantileverDirect.
	 */
	protected void assertD2BControlActionsGenerated(Collection<IAhtControlAction> inControlActions, Collection<String> inRelatedControlActionTypeFilter, int inExpectedCount) {
		Collection<IAhtControlAction> foundD2BControlActions = new ArrayList<IAhtControlAction>();
		for (IAhtControlAction controlAction : inControlActions) {
			LOGGER.debug("Control Action: " + controlAction);
			if (controlAction.getControlActionType().isMatchingAll(inRelatedControlActionTypeFilter)) {
				foundD2BControlActions.add(controlAction);
			}
		}
		// An empty inControlActions gives a count of 0, so tests expecting 0 also pass when the
		// rules produced no actions at all.
		assertEquals("There should be " + inExpectedCount + " D2B control action generated", inExpectedCount, foundD2BControlActions.size());
	}

    /// <summary>
    /// Test rack to ship single dispatches with direct discharge move
    /// </summary>
    public void testAgvToRackSingleD2BDirectDischarge() throws Exception {
        // DSCH for both moves with flags true, false; this rack single case expects exactly one
        // busy single dispatch.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("DSCH", "DSCH", true, false);
        // The workers are derived from the first move only, so the move list must not be empty or
        // get(0) throws.
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        // enableD2B reaches the rules only as the value returned by isDispatchToBusyEnabled.
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        // Each busy single dispatch found in the pooled results counts toward the expected 1.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 1);
    }
    
    /// <summary>
    /// Test rack to ship single dispatches with direct load move
    /// </summary>
    public void testAgvToRackSingleD2BDirectLoad() throws Exception {
        // Same flags as the test above but YARD then LOAD, which raises the expected busy single
        // count to 2.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("YARD", "LOAD", true, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 2);
    }
    
    /// <summary>
    /// Test rack to ship single dispatches with YARD move
    /// </summary>
    public void testAgvToRackSingleD2BYard() throws Exception {
        // RDSC then YARD with both flags true; the expected count drops back to 1.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("RDSC", "YARD", true, true);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 1);
    }
    
    /// <summary>
    /// Test rack to ship twin dispatches with a discharge move
    /// </summary>
    public void testAgvToRackTwinD2BDischarge() throws Exception {
        // Twin move list built from YARD then DSCH with flags true, false.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("YARD", "DSCH", true, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("FirstTwin");
        // Busy FirstTwin dispatches are counted first and must total 2.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 2);
        
        Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
        relatedControlActionTypeFilterSecondTwin.add("Dispatch");
        relatedControlActionTypeFilterSecondTwin.add("Busy");
        relatedControlActionTypeFilterSecondTwin.add("SecondTwin");
        // SecondTwin is checked separately against the same pooled results and must also total 2.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterSecondTwin, 2);
    }
    
    /// <summary>
    /// Test rack to ship twin dispatches with load in the second move
    /// </summary>
    public void testAgvToRackTwinD2BLoad() throws Exception {
        // DSCH then RLOD; both twin positions are expected to give 2 busy dispatches.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("DSCH", "RLOD", true, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
        relatedControlActionTypeFilterFirstTwin.add("Dispatch");
        relatedControlActionTypeFilterFirstTwin.add("Busy");
        relatedControlActionTypeFilterFirstTwin.add("FirstTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterFirstTwin, 2);
        
        Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
        relatedControlActionTypeFilterSecondTwin.add("Dispatch");
        relatedControlActionTypeFilterSecondTwin.add("Busy");
        relatedControlActionTypeFilterSecondTwin.add("SecondTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterSecondTwin, 2);
    }
    
    /// <summary>
    /// Test rack to ship twin dispatches with a YARD move
    /// </summary>
    public void testAgvToRackTwinD2BYard() throws Exception {
        // RDSC then YARD with flags true, false, again expecting 2 per twin position.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("RDSC", "YARD", true, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
        relatedControlActionTypeFilterFirstTwin.add("Dispatch");
        relatedControlActionTypeFilterFirstTwin.add("Busy");
        relatedControlActionTypeFilterFirstTwin.add("FirstTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterFirstTwin, 2);

        Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
        relatedControlActionTypeFilterSecondTwin.add("Dispatch");
        relatedControlActionTypeFilterSecondTwin.add("Busy");
        relatedControlActionTypeFilterSecondTwin.add("SecondTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterSecondTwin, 2);
    }
    
    /// <summary>
    /// Test rack to ship twin dispatches with a YARD move and D2B disabled. No D2B control actions should be generated.
    /// </summary>
    public void testAgvToRackTwinD2BYardWithD2BDisabled() throws Exception {
        // Compared with testAgvToRackTwinD2BYard, both the second flag (true here) and enableD2B
        // (false) differ.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("RDSC", "YARD", true, true);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = false;
        // The full set of 27 types is still run; only the configuration fact changes.
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("FirstTwin");
        // Only the FirstTwin filter is checked here, and it must find none.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 0);
    }
    
    /// <summary>
    /// Test direct interchange single dispatches with a discharge move
    /// </summary>
    public void testAgvToDirectInterchangeSingleD2BDischarge() throws Exception {
        // Direct interchange tests pass false as the third flag, where the rack tests above pass
        // true.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("DSCH", "LOAD", false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        // DSCH then LOAD as direct interchange singles yields 2 busy single dispatches.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 2);
    }
    /// <summary>
    /// Test direct interchange single dispatches with a load move
    /// </summary>
    public void testAgvToDirectInterchangeSingleD2BLoad() throws Exception {
        // YARD then LOAD with flags false, false; expects 2, the same as the rack load case.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("YARD", "LOAD", false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 2);
    }
    /// <summary>
    /// Test direct interchange single dispatches with a YARD move
    /// </summary>
    public void testAgvToDirectInterchangeSingleD2BYard() throws Exception {
        // RDSC then YARD with flags false, false; expects 2, where the rack variant with flags
        // true, true expects 1.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("RDSC", "YARD", false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 2);
    }
    
    /// <summary>
    /// Test direct interchange twin dispatches with a load move
    /// </summary>
    public void testAgvToDirectInterchangeTwinD2BDischarge() throws Exception {
        // Direct interchange twins built from YARD then LOAD with flags false, false.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("YARD", "LOAD", false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
        relatedControlActionTypeFilterFirstTwin.add("Dispatch");
        relatedControlActionTypeFilterFirstTwin.add("Busy");
        relatedControlActionTypeFilterFirstTwin.add("FirstTwin");
        // Direct interchange twins expect 4 per twin position, twice the rack twin counts above.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterFirstTwin, 4);
        
        Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
        relatedControlActionTypeFilterSecondTwin.add("Dispatch");
        relatedControlActionTypeFilterSecondTwin.add("Busy");
        relatedControlActionTypeFilterSecondTwin.add("SecondTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterSecondTwin, 4);
    }
    
    /// <summary>
    /// Test direct interchange twin dispatches with load in the second move
    /// </summary>
    public void testAgvToDirectInterchangeTwinD2BLoad() throws Exception {
        // DSCH then RLOD as direct interchange twins; 4 expected for each twin position.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("DSCH", "RLOD", false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
        relatedControlActionTypeFilterFirstTwin.add("Dispatch");
        relatedControlActionTypeFilterFirstTwin.add("Busy");
        relatedControlActionTypeFilterFirstTwin.add("FirstTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterFirstTwin, 4);
        
        Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
        relatedControlActionTypeFilterSecondTwin.add("Dispatch");
        relatedControlActionTypeFilterSecondTwin.add("Busy");
        relatedControlActionTypeFilterSecondTwin.add("SecondTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterSecondTwin, 4);
    }
    
    /// <summary>
    /// Test direct interchange twin dispatches with a YARD move
    /// </summary>
    public void testAgvToDirectInterchangeTwinD2BYard() throws Exception {
        // RDSC then YARD as direct interchange twins; 4 expected for each twin position.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BTwins("RDSC", "YARD", false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilterFirstTwin = new ArrayList<String>();
        relatedControlActionTypeFilterFirstTwin.add("Dispatch");
        relatedControlActionTypeFilterFirstTwin.add("Busy");
        relatedControlActionTypeFilterFirstTwin.add("FirstTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterFirstTwin, 4);

        Collection<String> relatedControlActionTypeFilterSecondTwin = new ArrayList<String>();
        relatedControlActionTypeFilterSecondTwin.add("Dispatch");
        relatedControlActionTypeFilterSecondTwin.add("Busy");
        relatedControlActionTypeFilterSecondTwin.add("SecondTwin");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilterSecondTwin, 4);
    }
    
    /// <summary>
    /// Test single dispatches for a worker repositioning to a parking move
    /// </summary>
    public void testAgvParkingD2BYard() throws Exception {
        // Starts from the direct interchange RDSC/YARD single list and removes its first element,
        // so the parking move added below is the one the worker is tied to.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForD2BSingles("RDSC", "YARD", false, false);
        moveList.remove(0);
        AhtZone testZone = new AhtZone(4L, "TestZone");
        // The parking move is placed in a zone given the zone type ASC.
        testZone.setZoneType(new ZoneType("ASC"));
        IAhtMove parkingMove = new AhtParkingMove(testZone, new AhtInstructionType("Park"));
        moveList.add(parkingMove);
        // The worker is built from the parking move rather than from moveList.get(0), then given
        // the job step type REPOSITIONING.
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(parkingMove);
        workerList.get(0).setJobStepType(new AhtJobStepType("REPOSITIONING"));
        boolean enableD2B = true;
        Collection<IAhtControlAction> controlActions = this.buildControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("Single");
        // A repositioning worker in this setup is expected to get 2 busy single dispatches.
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 2);
    }
    
    /// <summary>
    /// Test cancelling impossible to load move
    /// </summary>
    public void testImpossibleToLoadModel() throws Exception {
        // Move list from the cancellable-singles helper, with both flags false.
        List<IAhtMove> moveList = AgvTestUtils.createMoveListForCancellableSingles(false, false);
        List<IAhtWorker> workerList = AgvTestUtils.createWorkerList(moveList.get(0));
        // The only worker is given job step type ATROWTOCOLLECTCNTR before the rules run.
        workerList.get(0).setJobStepType(new AhtJobStepType("ATROWTOCOLLECTCNTR"));
        boolean enableD2B = true;
        // Uses the two-type helper, so only the SecondCycle dispatch run and the CancelFirstCycle
        // run contribute results.
        Collection<IAhtControlAction> controlActions = this.buildCancelControlActionsWithAdvancedModel(moveList, workerList, enableD2B);

        assertNotNull(controlActions);
        
        // There should never be an available second cycle dispatch control action
        Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
        relatedControlActionTypeFilter.add("Dispatch");
        relatedControlActionTypeFilter.add("Busy");
        relatedControlActionTypeFilter.add("SecondCycle");
        assertD2BControlActionsGenerated(controlActions, relatedControlActionTypeFilter, 0);
        
        // There should never be an available cancel control action
        Collection<String> relatedCancelControlActionTypeFilter = new ArrayList<String>();
        relatedCancelControlActionTypeFilter.add("Cancel");
        relatedCancelControlActionTypeFilter.add("FirstCycle");
        // A count of 0 is also what an empty result list gives.
        assertD2BControlActionsGenerated(controlActions, relatedCancelControlActionTypeFilter, 0);
    }

    /**
     * Created when the class is loaded, before any test or setUp runs, and shared by the builder's
     * error logging and the assertion helper's debug output.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvControlActionForD2BSaTestSuite.class);

}
