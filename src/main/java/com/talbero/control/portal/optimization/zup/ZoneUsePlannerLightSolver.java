/*
 * Runs a zone use planner solve in the calling thread without a ProblemSolverClient. It reads the
 * data provider, solve strategy and configuration provider scripts from resource paths into
 * extension beans, builds a test problem solver from them under the system user context, and
 * solves the given context. The three paths default to the system extensions and can be changed
 * with the setters, which take effect only if called before solve. call simply delegates to solve,
 * so the class can also be submitted to an executor.
 */
package com.talbero.control.portal.optimization.zup;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.io.ResourceUtils;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ProblemSolverExtensionBean;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class ZoneUsePlannerLightSolver implements Callable<ZoneUsePlannerTestResults> {

    public ZoneUsePlannerLightSolver(ZoneUsePlannerSolveContext inSolveContext) {
        _solveContext = inSolveContext;
    }

    public ZoneUsePlannerTestResults solve() throws Exception {

        // Uses the system user context rather than a per-yard context; the same context is also
        // given to the results.
        UserContext userContext = UserContextUtils.getSystemUserContext();

        // load the data provider extension
        IExtension dataProviderExtension = createExtension(
                _dataProviderPath,
                ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.DATA_PROVIDER);

        // load the solve strategy extension
        IExtension solveStrategyExtension = createExtension(
                _strategyPath,
                ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.SOLVE_STRATEGY);

        // load the config provider extension
        IExtension configProviderExtension = createExtension(
                _configProviderPath,
                ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.CONFIG_PROVIDER);

        // create the problem solver for testing from the extensions
        IProblemSolver problemSolver = OptimizationTestUtils.getProblemSolverForTesting(
                userContext,
                ControlProblemTypeEnum.ZONE_USE_PLANNER.getId(),
                dataProviderExtension,
                solveStrategyExtension,
                configProviderExtension,
                IZoneUsePlannerSolveCompletionEvent.class.getName());

        // solve
        ISolveStatusEvent event = problemSolver.solve(_solveContext);

        // return results
        ZoneUsePlannerTestResults results = new ZoneUsePlannerTestResults(userContext);
        // The event comes back directly from problemSolver.solve, so by this point the solve has
        // already finished in this thread.
        results.setSolveStatusEvent(event);
        return results;
    }

    @Override
    public ZoneUsePlannerTestResults call() throws Exception {
        return solve();
    }

    private static IExtension createExtension(String inPath,
            ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum inType) throws Exception {
        // Each bean carries the path and the full resource bytes together with its extension type.
        return new ProblemSolverExtensionBean(inPath, getResourceBytes(inPath), inType);
    }

    /**
     * Reads the whole resource into memory; try-with-resources closes the stream even if reading
     * fails.
     */
    private static byte[] getResourceBytes(String inPath) throws IOException {
        Resource resource = ResourceUtils.loadResource(inPath);
        try (InputStream is = resource.getInputStream()) {
            return IOUtils.toByteArray(is);
        }
    }

    public void setDataProviderPath(String inDataProviderPath) {
        _dataProviderPath = inDataProviderPath;
    }

    public void setStrategyPath(String inStrategyPath) {
        _strategyPath = inStrategyPath;
    }

    public void setConfigProviderPath(String inConfigProviderPath) {
        _configProviderPath = inConfigProviderPath;
    }

    /**
     * Default resource locations of the three extension scripts; each setter replaces one of them.
     */
    private String _dataProviderPath = "extension/system/zup/ZoneUsePlannerDataProvider.groovy";
    private String _strategyPath = "extension/system/zup/ZoneUsePlannerSolveStrategy.groovy";
    private String _configProviderPath = "extension/system/zup/ZoneUsePlannerConfigProvider.groovy";
    private final ZoneUsePlannerSolveContext _solveContext;

}
