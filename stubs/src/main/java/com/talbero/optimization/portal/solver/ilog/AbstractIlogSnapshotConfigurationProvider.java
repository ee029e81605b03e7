package com.talbero.optimization.portal.solver.ilog;

import com.talbero.external.optimization.AbstractConfigurationProvider;
import com.talbero.optimization.portal.api.ilog.IIlogSolverSetting;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;

import java.util.Collection;
import java.util.Set;
import java.util.SortedMap;

/** Stand-in for the optimisation library's base configuration provider of snapshot solvers: only what this module calls. */
public abstract class AbstractIlogSnapshotConfigurationProvider extends AbstractConfigurationProvider {

    /**
     * @param inConfig a setting of the solver model
     * @return its value
     */
    public abstract String getConfigValue(IlogConfig inConfig);

    /**
     * @return the kind of solver
     */
    public abstract IlogSolverType getIlogSolverType();

    /**
     * @return the settings of the solver
     */
    public abstract Collection<IIlogSolverSetting> getIlogSolverSettings();

    /**
     * @return true if the solver model is to be logged
     */
    public abstract boolean isModelLoggingEnabled();

    /**
     * @return the settings of all calculators
     */
    public abstract Collection<ISnapshotCalculatorSetting> getCalculatorSettings();

    /**
     * @return the settings of the input calculators by agenda group
     */
    public abstract SortedMap<Integer, Set<ISnapshotCalculatorSetting>> getInputCalculatorSettingsMap();

    /**
     * @return the settings of the configuration calculators by agenda group
     */
    public abstract SortedMap<Integer, Set<ISnapshotCalculatorSetting>> getConfigurationCalculatorSettingsMap();

    /**
     * @return the settings of the solution calculators by agenda group
     */
    public abstract SortedMap<Integer, Set<ISnapshotCalculatorSetting>> getSolutionCalculatorSettingsMap();
}
