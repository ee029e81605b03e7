package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;

import java.io.Serializable;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

// This class handles the dependency between the control action types
// and the job step models.

public class ControlActionJobStepModelConfigurator implements Serializable {

    /**
     * Copies the given contexts into a new IndexSet, so later changes to the caller's collection
     * are not seen here.
     */
    public ControlActionJobStepModelConfigurator(@NotNull Collection<IAhtJobStepModelContext> inJobStepConfig) {
        _jobStepConfig = new IndexSet<IAhtJobStepModelContext>();
        _jobStepConfig.addAll(inJobStepConfig);
    }

    /**
     * Keeps the caller's set itself, so changes the caller makes to it show up in later lookups.
     */
    public ControlActionJobStepModelConfigurator(@NotNull IndexSet<IAhtJobStepModelContext>
        inJobStepConfig) {
        _jobStepConfig = inJobStepConfig;
    }
    
    /**
     * Finds the first configured job step model whose control action predicate accepts the action.
     * This method has O(N) complexity.
     * @param inAction - the control action instance
     * @return the first matching job step model context, or null if none matches
     */
    public IAhtJobStepModelContext findJobStepModel (IAhtControlAction inAction) {
        
        // Iteration order decides which context is returned when several predicates accept the
        // action.
        for (IAhtJobStepModelContext item : _jobStepConfig) {
            if (item.getControlActionPredicate().apply(inAction)) {
                return item;
            }
        }
        
        return null;
    }

    
    private final IndexSet<IAhtJobStepModelContext> _jobStepConfig;

}
