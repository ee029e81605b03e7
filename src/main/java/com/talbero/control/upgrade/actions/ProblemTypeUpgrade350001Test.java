/*
 * Shared JUnit 3 fixture that builds a problem solution from four Groovy script files and cleans
 * it up again. createProblemSolution reads the scripts, loads the problem definition inside a
 * persistence callable run as the system user, and returns the new gkey. addTestProblemSolution
 * stores that gkey, then deletes the problem-type/extension mapping of each of the solution's four
 * extensions. deleteTestProblemFromDatabase later finds the solution by the same stored gkey and
 * removes it, then the extensions and then the problem type. Database work goes through
 * invokeAndGet or invoke.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.extension.business.Extension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.optimization.business.model.OptimizationManager;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

public class ProblemTypeUpgrade350001Test extends TestCase {

    public static final Logger LOGGER = Logger.getLogger(ProblemTypeUpgrade350001Test.class);
    public static final String TEST_CONFIG_PROVIDER = "TestConfigProviderStub";
    public static final String TEST_DATA_PROVIDER = "TestDataProviderStub";
    public static final String TEST_SOLVE_STATUS_HANDLER = "SolveStatusHandler";
    public static final String TEST_SOLVE_STRATEGY = "TestSolveStrategyStub";
    public static final String TEST_PROBLEM_TYPE = "TestProblemType";
    public static final String TEST_PROBLEM_TYPE_SYS = "TestProblemTypeSys";
    public static final String TEST_PROBLEM_SOLUTION = "TestProblemSolution";
    public static final String TEST_CONTEXT = "TestContext";
    /**
     * These paths are relative, so java.io.File resolves them against the working directory, and
     * tests must run where the testdata folder is reachable.
     */
    public static final String TEST_STRATEGY_FILE = "testdata/groovy/TestSolveStrategyStub.groovy";
    public static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/TestDataProviderStub.groovy";
    public static final String TEST_STATUS_HANDLER_FILE =
            "testdata/groovy/statushandler/SolveStatusHandler.groovy";
    public static final String TEST_CONFIG_PROVIDER_FILE = "testdata/groovy/TestConfigProviderStub.groovy";

    /**
     * One HibernateApi instance is used by both the upgrade helper and the problem loader.
     */
    public final HibernateApi _hibernateApi = HibernateApi.getInstance();
    public ProblemTypeRemovalUpgradeHelper _upgradeHelper;
    /**
     * Written by addTestProblemSolution and read by the mapping deletion, by teardown and by
     * subclass assertions.
     */
    public long _problemSolutionGkey;

    /**
     * The gkey must be stored before the mapping deletion, because that step hydrates the solution
     * through this field.
     */
    public void addTestProblemSolution() throws Exception {
        _problemSolutionGkey = createProblemSolution(false, TEST_PROBLEM_SOLUTION);
        deleteProbtypeExtensionMapping();
    }

    public long createProblemSolution(boolean inSystemSeeded, String inProblemSolution) throws Exception{

        // Each call replaces any earlier helper.
        _upgradeHelper = new ProblemTypeRemovalUpgradeHelper(_hibernateApi);

        // The scripts are read before the persistence callable runs, so a file error is thrown
        // from this method before any database work.
        String strategyContent = OptimizationTestUtils.getFileContent(new File(TEST_STRATEGY_FILE));
        String dataProviderContent = OptimizationTestUtils.getFileContent(new File(TEST_DATA_PROVIDER_FILE));
        String configProviderContent = OptimizationTestUtils.getFileContent(new File(TEST_CONFIG_PROVIDER_FILE));
        String statusHandlerContent = OptimizationTestUtils.getFileContent(new File(TEST_STATUS_HANDLER_FILE));

        // The result is cast to Long and unboxed to long on return; a null gkey would throw
        // NullPointerException here.
        return (Long) invokeAndGet(() -> {
            ProblemSolution problemSolution = OptimizationTestUtils.loadProblemDefinition(UserContextUtils.getSystemUserContext(),
                    _hibernateApi, TEST_SOLVE_STRATEGY, strategyContent, TEST_DATA_PROVIDER, dataProviderContent, TEST_CONFIG_PROVIDER, configProviderContent,
                    TEST_SOLVE_STATUS_HANDLER, statusHandlerContent, TEST_PROBLEM_TYPE, inProblemSolution, TEST_CONTEXT, true);

            // Set inside the same callable as the load; addTestProblemSolution passes false.
            problemSolution.setSolutionSystemProvided(inSystemSeeded);
            return problemSolution.getGkey();
        });
    }

    public void deleteProbtypeExtensionMapping() {
        invoke(()-> {
            // The manager is looked up by bean name; each of the solution's four extensions then
            // has its problem-type mapping removed by extension gkey.
            OptimizationManager manager = (OptimizationManager) Roastery.getBean("optimizationManager");
            ProblemSolution ps = ProblemSolution.hydrate(_problemSolutionGkey);

            Extension solveStrategy = ps.getSolutionSolveStrategy();
            manager.deleteProblemTypeExtension(solveStrategy.getExtGkey());

            Extension dataProvider = ps.getSolutionDataProvider();
            manager.deleteProblemTypeExtension(dataProvider.getExtGkey());

            Extension statusHandler = ps.getSolutionStatusHandler();
            manager.deleteProblemTypeExtension(statusHandler.getExtGkey());

            Extension config = ps.getSolutionConfiguration();
            manager.deleteProblemTypeExtension(config.getExtGkey());
        });
    }

    public void deleteTestProblemFromDatabase() throws Exception {
        // The solution, which refers to the four extensions, is removed first, then the extensions
        // by name, then the problem definition last.
        invokeAndGet(() -> {
                    ProblemSolution ps = ProblemSolution.hydrate(_problemSolutionGkey);
                    OptimizationTestUtils.deleteProblemSolution(UserContextUtils.getSystemUserContext(), ps);
                    OptimizationTestUtils.deleteExtension(UserContextUtils.getSystemUserContext(), TEST_CONFIG_PROVIDER);
                    OptimizationTestUtils.deleteExtension(UserContextUtils.getSystemUserContext(), TEST_DATA_PROVIDER);
                    OptimizationTestUtils.deleteExtension(UserContextUtils.getSystemUserContext(), TEST_SOLVE_STATUS_HANDLER);
                    OptimizationTestUtils.deleteExtension(UserContextUtils.getSystemUserContext(), TEST_SOLVE_STRATEGY);
                    OptimizationTestUtils.deleteProblemDefinition(UserContextUtils.getSystemUserContext(), _hibernateApi, TEST_PROBLEM_TYPE);
                    return null;
                }
        );
    }


    /**
     * The result is cast unchecked to the caller's type; throwIfError is set on the template
     * before the callable runs.
     */
    public static <T> T invokeAndGet(Callable<T> inCallable) {
        return (T) new PersistenceTemplate(UserContextUtils.getSystemUserContext()).
                throwIfError().invokeCallable(inCallable).getResult();
    }

    /**
     * Executors.callable turns the Runnable into a Callable that returns null, so the same
     * template path serves both.
     */
    public static void invoke(Runnable inRunnable) {
        invokeAndGet(Executors.callable(inRunnable));
    }
}
