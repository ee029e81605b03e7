package com.talbero.optimization.portal.solver;

import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.api.ISolveStrategy;

/** Stand-in for the optimisation library's problem solver builder: only what this module calls. */
public interface IProblemSolverBuilder {

    /**
     * @param inProblemTypeId the id of the problem type
     * @return this builder
     */
    IProblemSolverBuilder setProblemType(String inProblemTypeId);

    /**
     * @param inUserContext the user context to solve in
     * @return this builder
     */
    IProblemSolverBuilder setUserContext(UserContext inUserContext);

    /**
     * @param inSolveContext the solve context
     * @return this builder
     */
    IProblemSolverBuilder setSolveContext(ISolveContext inSolveContext);

    /**
     * @param inConfigProvider the configuration provider
     * @return this builder
     */
    IProblemSolverBuilder setConfigProvider(IConfigurationProvider inConfigProvider);

    /**
     * @param inDataProvider the data provider
     * @return this builder
     */
    IProblemSolverBuilder setDataProvider(IDataProvider inDataProvider);

    /**
     * @param inSolveStrategy the solve strategy
     * @return this builder
     */
    IProblemSolverBuilder setSolveStrategy(ISolveStrategy inSolveStrategy);

    /**
     * @param inPath the resource path of a groovy configuration provider
     * @return this builder
     */
    IProblemSolverBuilder setConfigProviderFromPath(String inPath);

    /**
     * @param inPath the resource path of a groovy data provider
     * @return this builder
     */
    IProblemSolverBuilder setDataProviderFromPath(String inPath);

    /**
     * @param inPath the resource path of a groovy solve strategy
     * @return this builder
     */
    IProblemSolverBuilder setSolveStrategyFromPath(String inPath);

    /**
     * @param inPath the resource path of a groovy status handler
     * @return this builder
     */
    IProblemSolverBuilder setStatusHandlerFromPath(String inPath);

    /**
     * @param inExtension a code extension holding the configuration provider
     * @return this builder
     */
    IProblemSolverBuilder setConfigProviderFromExtension(IExtension inExtension);

    /**
     * @param inExtension a code extension holding the data provider
     * @return this builder
     */
    IProblemSolverBuilder setDataProviderFromExtension(IExtension inExtension);

    /**
     * @param inExtension a code extension holding the solve strategy
     * @return this builder
     */
    IProblemSolverBuilder setSolveStrategyFromExtension(IExtension inExtension);

    /**
     * @return a solver of what was set, its parts wired
     */
    IProblemSolver buildProblemSolver();

    /**
     * @return a client running a solver of what was set, not started
     */
    IProblemSolverClient buildClient();

    /**
     * @return a client running a solver of what was set, started
     */
    IProblemSolverClient buildClientAndStart();
}
