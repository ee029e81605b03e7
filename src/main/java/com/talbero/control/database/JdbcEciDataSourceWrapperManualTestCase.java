package com.talbero.control.database;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.esb.ControlEsbConfigContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.server.mule.ESBMuleServerManager;
import com.talbero.framework.health.monitoring.IConnectionPoolStats;
import com.talbero.framework.persistence.ConnectionStarvationTestUtils;
import com.talbero.framework.persistence.ICpStatsDataSource;
import com.talbero.framework.persistence.JdbcConnectionPoolStats;
import com.talbero.framework.persistence.util.ReconfiguredTomcatDataSourceFactory;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Miscellaneous tests for ECI JdbcEciDataSourceWrapper class.
 * The primary test case is for DB connection starvation of an ECI data source.
 */
public class JdbcEciDataSourceWrapperManualTestCase extends BaseControlTestCase {
    /**
     * Constructor is public for test execution from an IDE; not intended for dependency injection or any other use.
     * @param inTestName    test method invoked by the test
     */
    public JdbcEciDataSourceWrapperManualTestCase(@NotNull String inTestName) {
        super(inTestName);
    }
    /**
     * Test case to verify that connection starvation scenario can be demonstrated for an ECI JDBC DataSource object.
     * A copy of an existing ECI JDBC data source is created and the starvation test cases are run against it.
     */
    public final void testEciDbConnectionStarvation() throws Exception {
        // get an existing, configured database-backed ECI adapter (auto-DB, TEAMS or yard crane)
        String configuredEciAdapterId = getUniqueConfiguredDatabaseBackedEciAdapterId();
        // A missing adapter ends the test without failing it.
        if(configuredEciAdapterId == null) {
            LogUtils.forceLogAtInfo(LOGGER, "test skipped; no suitable configured ECI adapter");
            return;
        }

        ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager) Roastery.getBean("esbManager");
        ControlEsbConfigContext controlEsbConfigContext = (ControlEsbConfigContext) PortalApplicationContext.getBean("controlEsbConfigContext");
        // The ESB context is started before the adapter is looked up.
        esbMuleServerManager.startMuleContextForTesting(controlEsbConfigContext);

        // The copy below gets its own pool, so starving it leaves the adapter's live pool
        // untouched. The empty map applies no property overrides.
        JdbcEciAdapter jdbcEciAdapter =
            EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, configuredEciAdapterId);

        // create a data source as a copy of that above (including Tomcat properties)
        final ICpStatsDataSource testMonitoredEciDataSource =
            new TomcatCpStatsDataSource(ReconfiguredTomcatDataSourceFactory.getInstance().newDataSource(
                jdbcEciAdapter.getJdbcEciDataSourceWrapper().getRawDataSource(), Collections.<String,Object>emptyMap())
            );

        // now create a group stats for the test data source
        IConnectionPoolStats jdbcConnectionPoolMonitor =
            new JdbcConnectionPoolStats((IConnectionPoolStats) testMonitoredEciDataSource, String.format("%s-test-copy", configuredEciAdapterId));

        // now run the starvation test cases for the test data source
        final long nFailures =
            ConnectionStarvationTestUtils.runTestCasesForRawDataSource(testMonitoredEciDataSource,
                                                                       jdbcConnectionPoolMonitor,
                                                                       false,
                                                                       false);

        LogUtils.forceLogAtInfo(LOGGER, String.format("nFailures(%s); expecting more than zero for this test", nFailures));

        // Failures are the expected outcome: at least one failure shows starvation was reproduced,
        // so zero fails the test.
        if(nFailures == 0L) {
            fail("connection starvation scenario was not demonstrated, as expected");
        }
    }

    @Nullable
    private String getUniqueConfiguredDatabaseBackedEciAdapterId() {
        // A null id means no suitable adapter was found, and the caller skips the test.
        final String eciAdapterId =
            EciConfigurationHelper.getUniqueAdapterId(
                EciConfigurationHelper.getAdapterIds(null, "autodb", "teams", "yardcrane"));
        if(eciAdapterId == null) {
            LogUtils.forceLogAtInfo(LOGGER, "no supported ECI adapter instance was found for this run; test skipped");
            return null;
        }
        LogUtils.forceLogAtInfo(LOGGER, String.format("running test(%s) for ECI AdapterId(%s)", getName(), eciAdapterId));
        return eciAdapterId;
    }

    private static final Logger LOGGER = Logger.getLogger(JdbcEciDataSourceWrapperManualTestCase.class);
}
