package com.talbero.optimization.portal.solver;

import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.api.ISolveStrategy;
import com.talbero.external.optimization.AbstractSolveStatusHandler;

/**
 * Stand-in for the optimisation library's builder of problem solvers: keeps what is set and builds a
 * {@link BasicProblemSolver} of it. Parts named by a resource path are loaded as groovy classes; code extensions
 * of the host are not available here.
 */
class ProblemSolverBuilder implements IProblemSolverBuilder {

    /**
     * Marks the solver as one of a problem type defined in the database.
     *
     * @param inProblemTypeId the id of the problem type
     */
    void setProblemTypeFromDatabase(final String inProblemTypeId) {
        _problemTypeId = inProblemTypeId;
        _fromDatabase = true;
    }

    /**
     * Marks the solver as one of a problem solution defined in the database.
     *
     * @param inProblemSolutionGkey the key of the problem solution
     */
    void setProblemSolutionFromDatabase(final Long inProblemSolutionGkey) {
        _problemSolutionGkey = inProblemSolutionGkey;
        _fromDatabase = true;
    }

    @Override
    public IProblemSolverBuilder setProblemType(final String inProblemTypeId) {
        _problemTypeId = inProblemTypeId;
        return this;
    }

    @Override
    public IProblemSolverBuilder setUserContext(final UserContext inUserContext) {
        _userContext = inUserContext;
        return this;
    }

    @Override
    public IProblemSolverBuilder setSolveContext(final ISolveContext inSolveContext) {
        _solveContext = inSolveContext;
        return this;
    }

    @Override
    public IProblemSolverBuilder setConfigProvider(final IConfigurationProvider inConfigProvider) {
        _configProvider = inConfigProvider;
        return this;
    }

    @Override
    public IProblemSolverBuilder setDataProvider(final IDataProvider inDataProvider) {
        _dataProvider = inDataProvider;
        _dataProviderName = nameOf(inDataProvider);
        return this;
    }

    @Override
    public IProblemSolverBuilder setSolveStrategy(final ISolveStrategy inSolveStrategy) {
        _solveStrategy = inSolveStrategy;
        _solveStrategyName = nameOf(inSolveStrategy);
        return this;
    }

    @Override
    public IProblemSolverBuilder setConfigProviderFromPath(final String inPath) {
        _configProvider = (IConfigurationProvider) load(inPath);
        return this;
    }

    @Override
    public IProblemSolverBuilder setDataProviderFromPath(final String inPath) {
        _dataProvider = (IDataProvider) load(inPath);
        _dataProviderName = nameOf(inPath);
        return this;
    }

    @Override
    public IProblemSolverBuilder setSolveStrategyFromPath(final String inPath) {
        _solveStrategy = (ISolveStrategy) load(inPath);
        _solveStrategyName = nameOf(inPath);
        return this;
    }

    @Override
    public IProblemSolverBuilder setStatusHandlerFromPath(final String inPath) {
        _statusHandler = (AbstractSolveStatusHandler) load(inPath);
        _statusHandlerName = nameOf(inPath);
        return this;
    }

    @Override
    public IProblemSolverBuilder setConfigProviderFromExtension(final IExtension inExtension) {
        throw new UnsupportedOperationException("host extensions are not available");
    }

    @Override
    public IProblemSolverBuilder setDataProviderFromExtension(final IExtension inExtension) {
        throw new UnsupportedOperationException("host extensions are not available");
    }

    @Override
    public IProblemSolverBuilder setSolveStrategyFromExtension(final IExtension inExtension) {
        throw new UnsupportedOperationException("host extensions are not available");
    }

    @Override
    public IProblemSolver buildProblemSolver() {
        final BasicProblemSolver solver = new BasicProblemSolver(_problemTypeId, _fromDatabase, _userContext, _solveContext,
                _configProvider, _dataProvider, _dataProviderName, _solveStrategy, _solveStrategyName,
                _statusHandler, _statusHandlerName);
        solver.setProblemSolutionGkey(_problemSolutionGkey);
        solver.wireComponents();
        return solver;
    }

    @Override
    public IProblemSolverClient buildClient() {
        return new ProblemSolverClient(buildProblemSolver());
    }

    @Override
    public IProblemSolverClient buildClientAndStart() {
        return buildClient().start();
    }

    private static Object load(final String inPath) {
        return GroovyHelper.create(inPath).as(Object.class);
    }

    private static String nameOf(final Object inComponent) {
        return inComponent == null ? null : inComponent.getClass().getSimpleName();
    }

    private static String nameOf(final String inPath) {
        final String fileName = inPath.substring(Math.max(inPath.lastIndexOf('/'), inPath.lastIndexOf('\\')) + 1);
        final int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private String _problemTypeId;
    private boolean _fromDatabase;
    private Long _problemSolutionGkey;
    private UserContext _userContext;
    private ISolveContext _solveContext;
    private IConfigurationProvider _configProvider;
    private IDataProvider _dataProvider;
    private String _dataProviderName;
    private ISolveStrategy _solveStrategy;
    private String _solveStrategyName;
    private AbstractSolveStatusHandler _statusHandler;
    private String _statusHandlerName;
}
