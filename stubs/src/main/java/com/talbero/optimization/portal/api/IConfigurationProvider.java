package com.talbero.optimization.portal.api;

import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.solver.IProblemSolver;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the optimisation library's configuration provider: what this module implements or calls. */
public interface IConfigurationProvider {

    /**
     * @return the problem solver this provider is wired into
     */
    IProblemSolver getProblemSolver();

    /**
     * @param inProblemSolver the problem solver this provider is wired into
     */
    void setProblemSolver(IProblemSolver inProblemSolver);

    /**
     * @param inKey the id of a setting
     * @return its value
     */
    String getConfigValue(String inKey);

    /**
     * @param inConfig a setting
     * @return its value
     */
    String getConfigValue(Config inConfig);

    /**
     * @return the name of this provider; by default that of its class
     */
    default String getComponentName() {
        return getClass().getName();
    }

    /**
     * @return the name this provider is registered under, or null if it has none
     */
    @Nullable
    default String getProviderName() {
        return null;
    }

    /**
     * @return true if the solver must run the data provider in a transaction; by default it must
     */
    default boolean isTransactionRequired() {
        return true;
    }
}
