/*
 * Tests how ControlUpgradeAction350001 handles code extensions, problem types and problem
 * solutions depending on whether they are flagged as system seeded. The constructor points the
 * action at the test extension and problem type names, and setUp adds the fixture problem solution
 * whose gkey the tests read from _problemSolutionGkey. Each test first sets the system-seeded
 * flags, then runs upgradeTask, then counts the surviving records through _upgradeHelper. Every
 * database access runs inside invoke or invokeAndGet, and the tests clean up the records they
 * created so that later tests start from the same fixture.
 */
package com.talbero.control.upgrade.actions;

import com.google.common.collect.Sets;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.business.Extension;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.optimization.OptimizationField;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ControlUpgradeAction350001SaTestSuite extends ProblemTypeUpgrade350001Test {

    /**
     * The action is built once per test instance, and the constructor replaces its configured
     * names so that upgradeTask looks only at the test stubs.
     */
    ControlUpgradeAction350001 _upgradeAction = new ControlUpgradeAction350001();

    public ControlUpgradeAction350001SaTestSuite() {
        _upgradeAction._zupConfigProvider = "TestConfigProviderStub";
        _upgradeAction._zupDataProvider = "TestDataProviderStub";
        _upgradeAction._zupSolveStrategy = "TestSolveStrategyStub";
        _upgradeAction._zupStatusHandler = "SolveStatusHandler";
        _upgradeAction._zupProblemType = "TestProblemType";
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Runs after super.setUp so the fixture solution can use whatever the parent sets up, and
        // it must exist before either test changes its flags.
        addTestProblemSolution();

    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // Extensions are cached, so the cache is cleared after each test; otherwise extension
        // flags changed here could still be seen by a later test.
        ExtensionTestUtils.clearExtensionsCache();
    }

    /**
     * Adds one system-seeded solution next to the non-system-seeded fixture. After the upgrade,
     * one of each extension and the original problem type remain, and two matching solutions are
     * counted.
     */
    public void testUpgradeActionWithNonSystemSeededCodeExtensions() throws Exception {
        String sysProblemSolution = "TEST_SYSTEM_SEEDED_PROBLEM_SOLUTION";
        // Starts at 0 so the finally block has a value even if createProblemSolution throws; in
        // that case the cleanup runs with gkey 0.
        long gkey = 0;
        try {
            gkey = createProblemSolution(true, sysProblemSolution);
            _upgradeAction.upgradeTask();
            assertExtensionCount(1);
            assertProblemTypeCount(1,"TestProblemType");
            assertProblemSolutionCount(2);
        } finally {
            // The flag is reset in its own invoke before the solution is hydrated again and
            // deleted.
            setSystemSeededFlagForProblemSolution(false, gkey);
            // gkey is reassigned above, so it is not effectively final and the lambda cannot
            // capture it; this final copy is captured instead.
            long systemSeededProblemSolutionGkey = gkey;
            invoke(() -> {
                ProblemSolution ps = ProblemSolution.hydrate(systemSeededProblemSolutionGkey);
                OptimizationTestUtils.deleteProblemSolution(UserContextUtils.getSystemUserContext(), ps);
            });
            deleteTestProblemFromDatabase();
        }
    }

    /**
     * Everything the action looks for is made system seeded: the fixture solution, all four
     * extensions and a new problem type named TestProblemTypeSys. After the upgrade, every count
     * is expected to be zero.
     */
    public void testUpgradeActionWithoutNonSystemSeededCodeExtensions() throws Exception {

        // Points the action at the system-seeded problem type that is created below, instead of
        // the TestProblemType set in the constructor.
        _upgradeAction._zupProblemType = "TestProblemTypeSys";
        setSystemSeededFlagForProblemSolution(true, _problemSolutionGkey);
        setSystemSeededFlagForExtension(true, "TestConfigProviderStub");
        setSystemSeededFlagForExtension(true, "TestDataProviderStub");
        setSystemSeededFlagForExtension(true, "SolveStatusHandler");
        setSystemSeededFlagForExtension(true, "TestSolveStrategyStub");
        // Must run before upgradeTask, because it re-points the fixture solution at the new
        // system-seeded type.
        createSystemSeededProblemType();
        _upgradeAction.upgradeTask();
        assertExtensionCount(0);
        assertProblemTypeCount(0,"TestProblemTypeSys");
        assertProblemSolutionCount(0);
        // invokeAndGet needs a value-returning lambda, so it returns null; this removes the
        // TestProblemType definition, because the finally cleanup of the first test is not in
        // effect here.
        invokeAndGet(() -> {
            OptimizationTestUtils.deleteProblemDefinition(UserContext.getThreadUserContext(),_hibernateApi,"TestProblemType");
            return null;
        });
    }

    /**
     * Looks up each of the four extension names separately and requires exactly inCount gkeys for
     * every one, so a single extra or missing extension fails the test.
     */
    private void assertExtensionCount(int inCount) {
        invoke(() -> {
            List<Serializable> configProviderList = _upgradeHelper.getExtensionGkeyList(Arrays.asList("TestConfigProviderStub"));
            assertEquals("Incorrect number of configuration providers found", inCount, configProviderList.size());
            List<Serializable> dataProviderList = _upgradeHelper.getExtensionGkeyList(Arrays.asList("TestDataProviderStub"));
            assertEquals("Incorrect number of data providers found", inCount, dataProviderList.size());
            List<Serializable> solveStatusHandlerList = _upgradeHelper.getExtensionGkeyList(Arrays.asList("SolveStatusHandler"));
            assertEquals("Incorrect number of solve status handler found", inCount, solveStatusHandlerList.size());
            List<Serializable> solveStrategyList = _upgradeHelper.getExtensionGkeyList(Arrays.asList("TestSolveStrategyStub"));
            assertEquals("Incorrect number of solve strategy found", inCount, solveStrategyList.size());

        });
    }


    private void assertProblemTypeCount(int inCount,String inProblemType) {
        invoke(() -> {
            List<Serializable> problemTypeList = _upgradeHelper.getProblemTypeGkeyList(Arrays.asList(inProblemType));
            assertEquals("Incorrect number of data providers found", inCount, problemTypeList.size());
        });
    }

    /**
     * Counts the problem solutions that match this exact combination of config provider, status
     * handler, solve strategy, data provider and the TestProblemType name.
     */
    private void assertProblemSolutionCount(int inCount) {
        invoke(() -> {
            List<ProblemSolution> psList = _upgradeHelper.getProblemSolutions(Arrays.asList("TestConfigProviderStub"),
                                                                                            Arrays.asList("SolveStatusHandler"),
                                                                                            Arrays.asList("TestSolveStrategyStub"),
                                                                                            Arrays.asList("TestDataProviderStub"),
                                                                                            Arrays.asList("TestProblemType"));
            assertEquals("Incorrect number of problem solution found", inCount, psList.size());
        });
    }

    private void setSystemSeededFlagForProblemSolution(boolean inFlag, long inGkey) {
        invoke(() -> {
            ProblemSolution systemSeededProblemSolution = ProblemSolution.hydrate(inGkey);
            systemSeededProblemSolution.setSolutionSystemProvided(inFlag);
        });
    }

    /**
     * Updates only the first extension that findExtensions returns; if none is found, get(0)
     * throws IndexOutOfBoundsException inside the invoke.
     */
    private void setSystemSeededFlagForExtension(boolean inFlag, String inExtName) {
        invoke(() -> {
            List<Extension> extension = Extension.findExtensions(inExtName);
            extension.get(0).setExtSysSeeded(inFlag);
        });

    }

    /**
     * Applies the flag to every ProblemType whose id equals inProblemType; if nothing matches,
     * nothing changes.
     */
    private void setSystemSeededFlagForProblemType(boolean inFlag, String inProblemType) {
        invoke(() -> {
            DomainQuery dq = QueryUtils.createDomainQuery("ProblemType");
            dq.addDqPredicate(PredicateFactory.in(OptimizationField.PROBTYPE_ID, Sets.newHashSet(inProblemType)));
            List<ProblemType> list = _hibernateApi.findEntitiesByDomainQuery(dq);
            for (ProblemType pt : list) {
                pt.setProbtypeSystemProvided(inFlag);
            }
        });
    }

    /**
     * Saves a new system-seeded ProblemType and links the fixture solution to it in the same
     * invoke; the returned value is the gkey from save, cast to Long.
     */
    private long createSystemSeededProblemType(){
        return (Long) invokeAndGet(()->{
            ProblemType pt = new ProblemType();
            pt.setProbtypeId("TestProblemTypeSys");
            pt.setProbtypeSolution("TestProblemSolution");
            pt.setProbtypeContext("TestContext");
            pt.setProbtypeDescription("test problem type");
            pt.setProbtypeSystemProvided(true);
            long ptGkey = (Long) HibernateApi.getInstance().save(pt);

            ProblemSolution ps = ProblemSolution.hydrate(_problemSolutionGkey);
            // No explicit save follows this setter; the change is made on the solution loaded
            // within this same invoke.
            ps.setSolutionProblemType(pt);

            return ptGkey;
        });
    }
}
