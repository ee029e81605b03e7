/*
 * Supplies job step duration estimates for AGV estimation requests by running a rules engine over
 * them, with drive times coming from a drive time manager backed by Excel data. One lazily created
 * instance is shared, and the file-and-pattern overloads configure the drive data provider only on
 * the call that creates that instance. populateJobStepDurations gathers each request and its
 * per-instruction context actions as facts, wraps the requests in a superset mutable keyed by
 * control action gkey, and hands facts and globals to the rules helper.
 */
package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.SuperSetRulesThreadManagerMutable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IResources;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ExcelBackedAhtJobStepProjectionsProvider implements IAhtJobStepProjectionsProvider {

    /**
     * Guards creation of the shared instance in both getInstance variants.
     */
    private static final Object LOCK = new Object();      // thread synchronization
    private IDriveTimeManager _dtmFacade;
    /**
     * Volatile so the double-checked creation publishes a fully constructed instance to other
     * threads.
     */
    private static volatile ExcelBackedAhtJobStepProjectionsProvider _instance;

    private ExcelBackedAhtJobStepProjectionsProvider() {

    }

    /**
     * Creates the instance without configuring the drive data provider, so _dtmFacade stays null
     * unless setDriveTimeManager is called.
     */
    public static ExcelBackedAhtJobStepProjectionsProvider getInstance() {
        if (_instance == null) {
            synchronized (LOCK) {
                if (_instance == null) {
                    _instance = new ExcelBackedAhtJobStepProjectionsProvider();
                }
            }
        }
        return _instance;
    }

    public static ExcelBackedAhtJobStepProjectionsProvider getInstance(String inFile
            , String inWaypointNamePattern) {
        return getInstance(new File(inFile), inWaypointNamePattern);
    }

    /**
     * If an instance already exists from either overload, inFile and inWaypointNamePattern are
     * ignored and the existing instance is returned unconfigured by them.
     */
    public static ExcelBackedAhtJobStepProjectionsProvider getInstance(File inFile
            , String inWaypointNamePattern) {
        if (_instance == null) {
            synchronized (LOCK) {
                if (_instance == null) {
                    _instance = new ExcelBackedAhtJobStepProjectionsProvider();
                    _instance.resetManeuverAndDataProvider(inFile, inWaypointNamePattern);
                }
            }
        }
        return _instance;
    }

    public void setDriveTimeManager(final IDriveTimeManager inDriveTimeManager) {
        _dtmFacade = inDriveTimeManager;
    }

    /**
     * Replaces _dtmFacade with the Excel drive time manager bean and resets the shared data
     * provider bean, so other users of that bean see the new file and pattern.
     */
    private void resetManeuverAndDataProvider(File inFile
            , String inWaypointNamePattern) {
        // use the drive time manager
        _dtmFacade = (IDriveTimeManager) PortalApplicationContext.getBean("excelDriveTimeManager");
        // create and configure the data provider
        ExcelBackedDriveDataProvider excelBackedDriveDataProvider =
                (ExcelBackedDriveDataProvider)PortalApplicationContext.getBean("excelBackedDriveDataProvider");
        excelBackedDriveDataProvider.resetFileAndWaypointNamePattern(inFile, inWaypointNamePattern);
    }

    public void populateJobStepDurations(final Collection<AhtJobStepEstimationRequest> inEstimationRequests) throws BizViolation {
        // set up the facts for the rules engine
        List<Object> facts = new ArrayList<>();
        // Keyed by control action gkey; two requests with the same gkey leave only the later one
        // in the map, though both are still added as facts.
        Map<Serializable, IRulesThreadManagerMutable> mutables = new HashMap<>();
        // add the estimation requests
        for (AhtJobStepEstimationRequest item : inEstimationRequests) {
            // Tags each request so the rules treat it as an update made by the job step manager.
            item.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
            mutables.put(item.getControlAction().getGkey(), item);
            facts.add(item);
            // + add the context for estimation
            for (CheInstructionTypeEnum instruction : item.getCheInstructionSequence()) {
                // Context actions for each instruction in the request's sequence are added as
                // facts too, so rules can match against them alongside the request.
                Collection<IControlAction> instructionContextItems = item.getJobStepContext(instruction);
                for (IControlAction action : instructionContextItems) {
                    facts.add(action);
                }
            }
        }

        IRulesThreadManagerMutable mutableSuperSet = new SuperSetRulesThreadManagerMutable(mutables);
        // + Create the globals map; e.g. instances for use by rules to obtain rules engine data, move data, etc..
        Map<String, Object> globalMap = new HashMap<>();
        // Uses _instance rather than this; they are the same object because the constructor is
        // private and only getInstance creates instances.
        globalMap.put("provider", _instance); // this instance placed into the global map so the drools code can use it
        globalMap.put("dtmFacade", _dtmFacade);
        IResources estimationResources = (IResources)Roastery.getBean("jobStepEstimatorResources");
        // call the helper class to run the rules
        AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(estimationResources, mutableSuperSet);
        try {
            // A BizViolation from the rules is logged and not rethrown, so the method returns
            // normally even when estimation fails.
            agendaKnowledgeHelper.runRules(globalMap, facts);
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Issue populating job step estimates: " + inBizViolation);
        }

        // The logged count is the number of requests, not the number of facts passed to the rules.
        LOGGER.debug("Finished populating job step estimates for " + inEstimationRequests.size() + " estimation requests");
    }

    public void populateJobStepDuration(final AhtJobStepEstimationRequest inEstimationRequest) throws BizViolation {
        // Wraps the single request in a one-element list so it goes through the same batch path.
        Collection<AhtJobStepEstimationRequest> collection = new ArrayList<>();
        collection.add(inEstimationRequest);
        populateJobStepDurations(collection);
    }

    private static final Logger LOGGER = LogManager.getLogger(ExcelBackedAhtJobStepProjectionsProvider.class);
}
