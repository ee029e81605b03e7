package com.talbero.optimization.util;

import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.business.model.OptimizationResults;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;
import com.talbero.optimization.extension.OptimizationExtensionTypes;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the optimisation library's test utilities: only what this module calls. Problem definitions are kept
 * through the host persistence API: a problem type, the code extensions read from the given files (named after the
 * file, kept at the user's scope) and a problem solution at the user's scope that ties them together.
 */
public final class OptimizationTestUtils {

    private static final String GROOVY_SUFFIX = ".groovy";

    private OptimizationTestUtils() {
    }

    // ------------------------------------------------------------------ system-provided solutions

    /** Seeds the system-provided problem solutions; their definitions come with the host platform. */
    public static void loadSystemProvidedProblemSolutions() {
        throw new UnsupportedOperationException("the system-provided problem solutions come with the host platform");
    }

    /** Seeds the system-provided code extensions; their definitions come with the host platform. */
    public static void loadSystemProvidedCodeExtensions() {
        throw new UnsupportedOperationException("the system-provided code extensions come with the host platform");
    }

    /** @return the stored system-provided problem solutions */
    public static List<ProblemSolution> getSystemProvidedProblemSolutions() {
        List<ProblemSolution> found = new ArrayList<>();
        for (ProblemSolution solution : findAllProblemSolutions()) {
            if (Boolean.TRUE.equals(solution.getSolutionSystemProvided())) {
                found.add(solution);
            }
        }
        return found;
    }

    /** @return the system-provided problem solutions the seeding made: those whose id is their problem type's id */
    public static List<ProblemSolution> getSeededSystemProvidedProblemSolutions() {
        List<ProblemSolution> found = new ArrayList<>();
        for (ProblemSolution solution : getSystemProvidedProblemSolutions()) {
            if (isSeeded(solution)) {
                found.add(solution);
            }
        }
        return found;
    }

    /** @return the system-provided problem solutions the seeding did not make */
    public static List<ProblemSolution> getNonSeededSystemProvidedProblemSolutions() {
        List<ProblemSolution> found = new ArrayList<>();
        for (ProblemSolution solution : getSystemProvidedProblemSolutions()) {
            if (!isSeeded(solution)) {
                found.add(solution);
            }
        }
        return found;
    }

    /** Deletes the system-provided problem solutions the seeding did not make. */
    public static void deleteNonSeededSystemProvidedProblemSolutions() {
        for (ProblemSolution solution : getNonSeededSystemProvidedProblemSolutions()) {
            HibernateApi.getInstance().delete(solution);
        }
    }

    private static boolean isSeeded(final ProblemSolution inSolution) {
        ProblemType type = inSolution.getSolutionProblemType();
        return type != null && Objects.equals(type.getProbtypeId(), inSolution.getSolutionId());
    }

    // ------------------------------------------------------------------ results

    /** @return the stored optimisation results records */
    @SuppressWarnings("unchecked")
    public static List<OptimizationResults> getOptimizationResults() {
        return new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("OptimizationResults")));
    }

    // ------------------------------------------------------------------ running solvers

    /** @return the status of a solve of the problem type as defined in the database, waiting at most the timeout */
    public static ISolveStatusEvent runProblemSolver(final UserContext inUserContext, final String inProblemTypeId, final ISolveContext inSolveContext,
                                                     final long inTimeOutInMillis) {
        IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext, inProblemTypeId, inSolveContext).buildClientAndStart();
        try {
            return client.get(inTimeOutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw BizFailure.wrap(e);
        } catch (ExecutionException | TimeoutException e) {
            throw BizFailure.wrap(e);
        }
    }

    /** @return the status of a solve of the problem type, after the solver has terminated (waiting at most the timeout) */
    public static ISolveStatusEvent runProblemSolverWaitForCompletion(final UserContext inUserContext, final String inProblemTypeId,
                                                                      final ISolveContext inSolveContext, final long inTimeOutInMillis) {
        IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(inUserContext, inProblemTypeId, inSolveContext).buildClientAndStart();
        try {
            ISolveStatusEvent status = client.get(inTimeOutInMillis, TimeUnit.MILLISECONDS);
            client.awaitTermination(inTimeOutInMillis, TimeUnit.MILLISECONDS);
            return status;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw BizFailure.wrap(e);
        } catch (ExecutionException | TimeoutException e) {
            throw BizFailure.wrap(e);
        }
    }

    /** @return a solver of the problem type built from the given extensions (the completion event class name is the problem type's) */
    public static IProblemSolver getProblemSolverForTesting(final UserContext inUserContext, final String inProblemTypeId,
                                                            final IExtension inDataProvider, final IExtension inSolveStrategy,
                                                            final IExtension inConfigProvider, final String inSolveCompletionEventClassName) {
        IProblemSolverBuilder builder = IProblemSolver.newBuilder()
                .setProblemType(inProblemTypeId)
                .setUserContext(inUserContext)
                .setDataProviderFromExtension(inDataProvider)
                .setSolveStrategyFromExtension(inSolveStrategy);
        if (inConfigProvider != null) {
            builder.setConfigProviderFromExtension(inConfigProvider);
        }
        return builder.buildProblemSolver();
    }

    // ------------------------------------------------------------------ problem definitions

    /** @return the stored problem type of the id, with the solution and context class names set; created when there is none */
    public static ProblemType loadProblemTypeDefinition(final HibernateApi inHibernateApi, final String inProblemTypeId,
                                                        final String inProblemTypeSolution, final String inProblemTypeContext) {
        ProblemType type = findProblemType(inProblemTypeId);
        if (type == null) {
            type = new ProblemType();
            type.setProbtypeId(inProblemTypeId);
            type.setProbtypeDescription(inProblemTypeId);
        }
        type.setProbtypeSolution(inProblemTypeSolution);
        type.setProbtypeContext(inProblemTypeContext);
        inHibernateApi.saveOrUpdate(type);
        return type;
    }

    /** @return the problem solution made from the strategy and data provider files; a new one when asked, else the one of the type at the user's scope */
    public static ProblemSolution loadProblemDefinition(final UserContext inUserContext, final HibernateApi inHibernateApi, final File inStrategyFile,
                                                        final File inDataProviderFile, final String inProblemTypeId, final String inProblemTypeSolution,
                                                        final String inProblemTypeContext, final boolean inAddNewSolution) throws IOException {
        return loadProblemDefinition(inUserContext, inHibernateApi, nameOf(inStrategyFile), getFileContent(inStrategyFile),
                                     nameOf(inDataProviderFile), getFileContent(inDataProviderFile), null, null, null, null,
                                     inProblemTypeId, inProblemTypeSolution, inProblemTypeContext, inAddNewSolution);
    }

    /** @return the problem solution of the type at the user's scope made from the strategy, data provider and (optional) configuration files */
    public static ProblemSolution loadProblemDefinition(final UserContext inUserContext, final HibernateApi inHibernateApi, final File inStrategyFile,
                                                        final File inDataProviderFile, final File inConfigProviderFile, final String inProblemTypeId,
                                                        final String inProblemTypeSolution, final String inProblemTypeContext) throws IOException {
        return loadProblemDefinition(inUserContext, inHibernateApi, inStrategyFile, inDataProviderFile, inConfigProviderFile, null, inProblemTypeId,
                                     inProblemTypeSolution, inProblemTypeContext, false);
    }

    /** @return the problem solution made from the files (configuration and status handler optional) */
    public static ProblemSolution loadProblemDefinition(final UserContext inUserContext, final HibernateApi inHibernateApi, final File inStrategyFile,
                                                        final File inDataProviderFile, final File inConfigProviderFile, final File inStatusHandlerFile,
                                                        final String inProblemTypeId, final String inProblemTypeSolution,
                                                        final String inProblemTypeContext, final boolean inAddNewSolution) throws IOException {
        return loadProblemDefinition(inUserContext, inHibernateApi, nameOf(inStrategyFile), getFileContent(inStrategyFile),
                                     nameOf(inDataProviderFile), getFileContent(inDataProviderFile),
                                     nameOf(inConfigProviderFile), inConfigProviderFile == null ? null : getFileContent(inConfigProviderFile),
                                     nameOf(inStatusHandlerFile), inStatusHandlerFile == null ? null : getFileContent(inStatusHandlerFile),
                                     inProblemTypeId, inProblemTypeSolution, inProblemTypeContext, inAddNewSolution);
    }

    /**
     * @return the problem solution of the type made from the named code extensions with the given contents (configuration and
     * status handler optional), kept at the user's scope; a new one when asked, else the one of the type at that scope
     */
    public static ProblemSolution loadProblemDefinition(final UserContext inUserContext, final HibernateApi inHibernateApi,
                                                        final String inStrategyName, final String inStrategyContent,
                                                        final String inDataProviderName, final String inDataProviderContent,
                                                        final String inConfigProviderName, final String inConfigProviderContent,
                                                        final String inStatusHandlerName, final String inStatusHandlerContent,
                                                        final String inProblemTypeId, final String inProblemTypeSolution,
                                                        final String inProblemTypeContext, final boolean inAddNewSolution) {
        ScopeCoordinates scope = inUserContext == null || inUserContext.getScopeCoordinate() == null
                                 ? ScopeCoordinates.GLOBAL_SCOPE : inUserContext.getScopeCoordinate();
        long level = scope.getMostSpecificScopeLevel();
        Serializable scopeKey = level == 0 ? null : scope.getScopeLevelCoord(level);
        String scopeGkey = scopeKey == null ? null : scopeKey.toString();

        ProblemType type = loadProblemTypeDefinition(inHibernateApi, inProblemTypeId, inProblemTypeSolution, inProblemTypeContext);
        ProblemSolution solution = null;
        if (!inAddNewSolution) {
            for (ProblemSolution existing : findProblemSolutions(inProblemTypeId)) {
                if (Objects.equals(existing.getSolutionScopeLevel(), level) && Objects.equals(existing.getSolutionScopeGkey(), scopeGkey)) {
                    solution = existing;
                    break;
                }
            }
        }
        if (solution == null) {
            solution = new ProblemSolution();
            solution.setSolutionId(inProblemTypeId);
            solution.setSolutionDescription(inProblemTypeId);
            solution.setSolutionProblemType(type);
            solution.setSolutionScopeLevel(level);
            solution.setSolutionScopeGkey(scopeGkey);
            solution.setSolutionIsActive(Boolean.TRUE);
            solution.setSolutionSystemProvided(Boolean.FALSE);
        }
        solution.setSolutionSolveStrategy(storeExtension(inStrategyName, inStrategyContent, null, scope));
        solution.setSolutionDataProvider(storeExtension(inDataProviderName, inDataProviderContent,
                                                        OptimizationExtensionTypes.OPT_DATA_PROVIDER.getTypeId(), scope));
        solution.setSolutionConfiguration(storeExtension(inConfigProviderName, inConfigProviderContent, null, scope));
        solution.setSolutionStatusHandler(storeExtension(inStatusHandlerName, inStatusHandlerContent, null, scope));
        inHibernateApi.saveOrUpdate(solution);
        return solution;
    }

    /** Deletes the problem solutions of the problem type and the problem type. */
    public static void deleteProblemDefinition(final UserContext inUserContext, final HibernateApi inHibernateApi, final String inProblemTypeId) {
        for (ProblemSolution solution : findProblemSolutions(inProblemTypeId)) {
            inHibernateApi.delete(solution);
        }
        ProblemType type = findProblemType(inProblemTypeId);
        if (type != null) {
            inHibernateApi.delete(type);
        }
    }

    /** Deletes the problem solution. */
    public static void deleteProblemSolution(final UserContext inUserContext, final ProblemSolution inProblemSolution) {
        HibernateApi.getInstance().delete(inProblemSolution);
    }

    /** Deletes the code extensions of the given name. */
    public static void deleteExtension(final UserContext inUserContext, final String inExtensionName) {
        for (Extension extension : Extension.findExtensions(inExtensionName)) {
            HibernateApi.getInstance().delete(extension);
        }
    }

    /** @return the UTF-8 text of the file, else of the class-path resource of that path */
    public static String getFileContent(final File inFile) throws IOException {
        if (inFile.isFile()) {
            return new String(Files.readAllBytes(inFile.toPath()), StandardCharsets.UTF_8);
        }
        String path = inFile.getPath().replace(File.separatorChar, '/');
        InputStream in = OptimizationTestUtils.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        if (in == null) {
            throw new IOException("no such file or resource: " + inFile);
        }
        try (InputStream resource = in) {
            return new String(resource.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ helpers

    static ProblemType findProblemType(final String inProblemTypeId) {
        DomainQuery query = QueryUtils.createDomainQuery("ProblemType").addDqPredicate(PredicateFactory.eq(OptimizationField.PROBTYPE_ID, inProblemTypeId));
        List<?> found = HibernateApi.getInstance().findEntitiesByDomainQuery(query);
        return found.isEmpty() ? null : (ProblemType) found.get(0);
    }

    static List<ProblemSolution> findProblemSolutions(final String inProblemTypeId) {
        List<ProblemSolution> found = new ArrayList<>();
        for (ProblemSolution solution : findAllProblemSolutions()) {
            if (solution.getSolutionProblemType() != null && Objects.equals(solution.getSolutionProblemType().getProbtypeId(), inProblemTypeId)) {
                found.add(solution);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static List<ProblemSolution> findAllProblemSolutions() {
        return new ArrayList<>(HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("ProblemSolution")));
    }

    private static Extension storeExtension(final String inName, final String inContent, final String inTypeId, final ScopeCoordinates inScope) {
        if (inName == null || inContent == null) {
            return null;
        }
        return Extension.createOrUpdateAtGivenScope(inName, ExtensionLanguageEnum.GROOVY, inTypeId, inContent.getBytes(StandardCharsets.UTF_8), inScope);
    }

    private static String nameOf(final File inFile) {
        if (inFile == null) {
            return null;
        }
        String name = inFile.getName();
        return name.endsWith(GROOVY_SUFFIX) ? name.substring(0, name.length() - GROOVY_SUFFIX.length()) : name;
    }
}
