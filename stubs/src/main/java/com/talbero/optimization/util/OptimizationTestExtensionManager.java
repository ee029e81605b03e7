package com.talbero.optimization.util;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the optimisation library's test helper that loads and deletes problem definitions as a user (the system
 * user unless one is set): only what this module calls. The work goes through {@link OptimizationTestUtils}.
 */
public class OptimizationTestExtensionManager extends BaseArgoTestCase {

    private UserContext _userContext;

    /** Creates the helper. */
    public OptimizationTestExtensionManager(final String inName) {
        super(inName);
    }

    /** Sets the user the definitions are loaded as. */
    public void setUserContext(final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /** @return the user the definitions are loaded as */
    @Override
    public UserContext getTestUserContext() {
        return _userContext != null ? _userContext : super.getTestUserContext();
    }

    /** Starts persistence work as the user. */
    public void startHibernateSession() {
        startHibernateWithUser(getTestUserContext());
    }

    /** Ends persistence work. */
    public void endHibernateSession() {
        endHibernate();
    }

    /** @return the problem type of the id with the solution and context class names, created when there is none */
    public ProblemType loadProblemType(final String inProblemTypeId, final String inProblemTypeSolution, final String inProblemTypeContext) {
        return OptimizationTestUtils.loadProblemTypeDefinition(HibernateApi.getInstance(), inProblemTypeId, inProblemTypeSolution, inProblemTypeContext);
    }

    /** @return the problem solution of the type made from the strategy and data provider files */
    public ProblemSolution loadProblemDefinition(final File inStrategyFile, final File inDataProviderFile, final String inProblemTypeId,
                                                 final String inProblemTypeSolution, final String inProblemTypeContext) {
        return loadProblemDefinition(inStrategyFile, inDataProviderFile, null, null, inProblemTypeId, inProblemTypeSolution, inProblemTypeContext, false);
    }

    /** @return the problem solution of the type made from the files; a new one when asked */
    public ProblemSolution loadProblemDefinition(final File inStrategyFile, final File inDataProviderFile, final String inProblemTypeId,
                                                 final String inProblemTypeSolution, final String inProblemTypeContext, final boolean inAddNewSolution) {
        return loadProblemDefinition(inStrategyFile, inDataProviderFile, null, null, inProblemTypeId, inProblemTypeSolution, inProblemTypeContext,
                                     inAddNewSolution);
    }

    /** @return the problem solution of the type made from the strategy, data provider and configuration files */
    public ProblemSolution loadProblemDefinition(final File inStrategyFile, final File inDataProviderFile, final File inConfigProviderFile,
                                                 final String inProblemTypeId, final String inProblemTypeSolution, final String inProblemTypeContext) {
        return loadProblemDefinition(inStrategyFile, inDataProviderFile, inConfigProviderFile, null, inProblemTypeId, inProblemTypeSolution,
                                     inProblemTypeContext, false);
    }

    /** @return the problem solution of the type made from the strategy, data provider, configuration and status handler files */
    public ProblemSolution loadProblemDefinition(final File inStrategyFile, final File inDataProviderFile, final File inConfigProviderFile,
                                                 final File inStatusHandlerFile, final String inProblemTypeId, final String inProblemTypeSolution,
                                                 final String inProblemTypeContext) {
        return loadProblemDefinition(inStrategyFile, inDataProviderFile, inConfigProviderFile, inStatusHandlerFile, inProblemTypeId,
                                     inProblemTypeSolution, inProblemTypeContext, false);
    }

    private ProblemSolution loadProblemDefinition(final File inStrategyFile, final File inDataProviderFile, final File inConfigProviderFile,
                                                  final File inStatusHandlerFile, final String inProblemTypeId, final String inProblemTypeSolution,
                                                  final String inProblemTypeContext, final boolean inAddNewSolution) {
        try {
            return OptimizationTestUtils.loadProblemDefinition(getTestUserContext(), HibernateApi.getInstance(), inStrategyFile, inDataProviderFile,
                                                               inConfigProviderFile, inStatusHandlerFile, inProblemTypeId, inProblemTypeSolution,
                                                               inProblemTypeContext, inAddNewSolution);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the problem solutions of the problem type and the problem type. */
    public void deleteProblemDefinition(final String inProblemTypeId) {
        OptimizationTestUtils.deleteProblemDefinition(getTestUserContext(), HibernateApi.getInstance(), inProblemTypeId);
    }

    /** Deletes the problem solutions of the problem type; the problem type stays. */
    public void deleteProblemDefinitionButNotProblemType(final String inProblemTypeId) {
        for (ProblemSolution solution : OptimizationTestUtils.findProblemSolutions(inProblemTypeId)) {
            HibernateApi.getInstance().delete(solution);
        }
    }

    /** Deletes the problem type. */
    public void deleteProblemType(final String inProblemTypeId) {
        ProblemType type = OptimizationTestUtils.findProblemType(inProblemTypeId);
        if (type != null) {
            HibernateApi.getInstance().delete(type);
        }
    }
}
