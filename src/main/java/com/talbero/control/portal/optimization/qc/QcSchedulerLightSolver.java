/*
 * Builds a problem solver in the current process from three Groovy extension scripts read off the
 * classpath, then solves synchronously under the system user context. Each script is read fully
 * into bytes and wrapped in an extension bean with its path and type. The solver is created for
 * the test problem type along with the completion event interface name. The returned status event
 * is then checked without database assertions.
 */
package com.talbero.control.portal.optimization.qc;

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

/**
 * Runs the TEST_QC_SCHEDULER problem type in-process, using the data provider, solve strategy and
 * configuration provider extensions loaded from classpath resources.
 */
public class QcSchedulerLightSolver implements Callable<QcSchedulerTestResults> {

    public QcSchedulerLightSolver(QcSchedulerSolveContext inSolveContext) {
        _solveContext = inSolveContext;
    }

    @Override
    public QcSchedulerTestResults call() throws Exception {
        UserContext userContext = UserContextUtils.getSystemUserContext();

        IExtension dataProviderExtension = createExtension(_dataProviderPath, ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.DATA_PROVIDER);
        IExtension solveStrategyExtension = createExtension(_strategyPath, ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.SOLVE_STRATEGY);
        IExtension configProviderExtension = createExtension(_configProviderPath, ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum.CONFIG_PROVIDER);

        IProblemSolver problemSolver = OptimizationTestUtils.getProblemSolverForTesting(userContext,
                                                                                        TEST_PROBLEM_TYPE,
                                                                                        dataProviderExtension,
                                                                                        solveStrategyExtension,
                                                                                        configProviderExtension,
                                                                                        IQcSchedulerSolveCompletionEvent.class.getName());
        // solve returns the status event directly, so no separate wait or cancellation handling is
        // needed here.
        ISolveStatusEvent event = problemSolver.solve(_solveContext);
        // Passing false limits the checks to solve status and the results model, skipping the
        // database assertions.
        return new QcSchedulerTestResults(userContext, _solveContext, event).assertSuccess(false);
    }

    /**
     * The resource path serves both as the bean's first constructor argument and as the location
     * its script bytes are read from.
     */
    private static IExtension createExtension(String inPath, ProblemSolverExtensionBean.ProblemSolverExtensionTypeEnum inType) throws Exception {
        return new ProblemSolverExtensionBean(inPath, getResourceBytes(inPath), inType);
    }

    /**
     * Reads the whole resource into memory; try-with-resources closes the stream even if reading
     * fails.
     */
    private static byte[] getResourceBytes(String inPath) throws IOException {
        Resource resource = ResourceUtils.loadResource(inPath);
        try(InputStream is = resource.getInputStream()) {
            return IOUtils.toByteArray(is);
        }
    }

    /**
     * Classpath resource locations, loaded anew on every call.
     */
    private String _dataProviderPath = "extension/system/qc/QcSchedulerTestDataProvider.groovy";
    private String _strategyPath = "extension/system/qc/QcSchedulerSolveStrategy.groovy";
    private String _configProviderPath = "extension/system/qc/QcSchedulerConfigurationProvider.groovy";

    private final QcSchedulerSolveContext _solveContext;

    private static final String TEST_PROBLEM_TYPE = "TEST_QC_SCHEDULER";
}
