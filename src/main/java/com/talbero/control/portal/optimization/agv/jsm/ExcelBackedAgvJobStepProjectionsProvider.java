/*
 * Keeps one shared provider that fills in job step duration estimates by running a rules engine
 * over estimation requests and the context actions they carry. The file-based getInstance creates
 * the instance once and points the Excel-backed drive data provider at the given file and waypoint
 * name pattern. The no-argument getInstance creates it without that setup, and the drive time
 * manager stays null unless setDriveTimeManager is called. populateJobStepDurations turns the
 * requests into rule facts and a map of mutable targets keyed by control action gkey. It then runs
 * the estimator rules with this provider and its drive time manager as globals, and the
 * single-request method wraps its argument in a list and delegates.
 */
package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepEstimationRequest;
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

public class ExcelBackedAgvJobStepProjectionsProvider implements IAgvJobStepProjectionsProvider {
    /**
     * The constructor stores itself in the static field, which is why the getInstance methods call
     * new without keeping the result.
     */
    private ExcelBackedAgvJobStepProjectionsProvider() {
        _instance = this;
    }

    /**
     * Creates the instance without configuring any drive data, so _dtmFacade is null until
     * setDriveTimeManager is called.
     */
    public static ExcelBackedAgvJobStepProjectionsProvider getInstance() throws BizViolation {
        if (_instance == null) {
            new ExcelBackedAgvJobStepProjectionsProvider();
        }
        return _instance;
    }

    public static ExcelBackedAgvJobStepProjectionsProvider getInstance(String inFile, String inWaypointNamePattern) {
        return getInstance(new File(inFile), inWaypointNamePattern);

    }

    /**
     * The file and pattern are applied only when the instance is first created; on later calls
     * they are not applied and the existing instance is returned unchanged.
     */
    public static ExcelBackedAgvJobStepProjectionsProvider getInstance(File inFile, String inWaypointNamePattern) {
        if (_instance == null) {
            new ExcelBackedAgvJobStepProjectionsProvider();
            _instance.resetManeuverAndDataProvider(inFile, inWaypointNamePattern);
        }
        return _instance;
    }


    @Override
    public void populateJobStepDurations(Collection<AgvJobStepEstimationRequest> inEstimationRequests) throws
            BizViolation {
        // The facts hold each request followed by every context action listed under each of its
        // instruction types.
        List<Object> facts = new ArrayList<>();
        Map<Serializable, IRulesThreadManagerMutable> mutables = new HashMap<>();
        for (AgvJobStepEstimationRequest item : inEstimationRequests) {
            // Every request is forced to UPDATE_BY_JOB_STEP_MANAGER here, replacing the READ type
            // the request constructor picks for actions whose type name key is "Keep".
            item.setRequestType(JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER);
            // Requests are keyed by their control action's gkey, so a second request for the same
            // action replaces the first in this map while both remain in the facts.
            mutables.put(item.getControlAction().getGkey(), item);
            facts.add(item);
            for (CheInstructionTypeEnum instruction : item.getCheInstructionSequence()) {
                // Never null here, because the request constructor adds an instruction type to its
                // sequence and its context map together.
                Collection<IControlAction> instructionContextItems = item.getJobStepContext(instruction);
                for (IControlAction action : instructionContextItems) {
                    facts.add(action);
                }
            }
        }
        IRulesThreadManagerMutable mutableSuperSet = new SuperSetRulesThreadManagerMutable(mutables);
        Map<String, Object> globalMap = new HashMap<>();
        // "provider" and "dtmFacade" are the global names the estimator rules read; _instance is
        // this same object once the singleton exists.
        globalMap.put("provider", _instance);
        globalMap.put("dtmFacade", _dtmFacade);
        // Uses the same bean id as IAgvJobStepProjectionsProvider.ESTIMATOR_RESOURCES.
        IResources estimationResources = (IResources) Roastery.getBean("jobStepEstimatorResources");
        AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(estimationResources, mutableSuperSet);
        // A BizViolation from the rules run is only logged, so callers return normally even if
        // some or all estimates were not written.
        try {
            agendaKnowledgeHelper.runRules(globalMap, facts);
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Issue populating job step estimates: " + inBizViolation);
        }
        LOGGER.debug("Finished populating job step estimates for " + inEstimationRequests.size() + " estimation " +
                "requests");
    }


    @Override
    public void populateJobStepDuration(AgvJobStepEstimationRequest inEstimationRequest) throws BizViolation {
        Collection<AgvJobStepEstimationRequest> collection = new ArrayList<>();
        collection.add(inEstimationRequest);
        populateJobStepDurations(collection);
    }

    /**
     * Uses the Excel drive time manager bean as the facade and redirects the Excel drive data
     * provider bean to the given file and pattern.
     */
    private void resetManeuverAndDataProvider(File inFile, String inWaypointNamePattern) {
        _dtmFacade = (IDriveTimeManager) PortalApplicationContext.getBean("excelDriveTimeManager");
        ExcelBackedDriveDataProvider excelBackedDriveDataProvider
                = (ExcelBackedDriveDataProvider)
                PortalApplicationContext.getBean("excelBackedDriveDataProvider");
        excelBackedDriveDataProvider.resetFileAndWaypointNamePattern(inFile, inWaypointNamePattern);

    }

    public void setDriveTimeManager(IDriveTimeManager inDriveTimeManager) {
        _dtmFacade = inDriveTimeManager;
    }

    private IDriveTimeManager _dtmFacade = null;
    private static ExcelBackedAgvJobStepProjectionsProvider _instance;
    private static final Logger LOGGER =
            LogManager.getLogger(ExcelBackedAgvJobStepProjectionsProvider.class);
}
