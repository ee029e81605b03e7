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
import com.talbero.framework.persistence.util.DatabaseUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manual test: it needs a configured database-backed ECI adapter and starts a Mule context.
 */
public class JdbcEciConnectionManualTestCase extends BaseControlTestCase {

	/**
	 * Constructor.
	 * 
	 * @param inTestName test name
	 */
    public JdbcEciConnectionManualTestCase(@NotNull final String inTestName) {
        super(inTestName);
    }
    
    /**
     * Runs connection starvation test cases against a reconfigured copy of the data source behind a
     * configured database-backed ECI adapter, and expects failures to be observed.
     * Skipped when no suitable ECI adapter is configured.
     */
    public final void testEciDbConnectionStarvation() throws Exception {
    	
    	final String configuredEciAdapterId = getUniqueConfiguredDatabaseBackedEciAdapterId();
    	// With no suitable adapter the test returns and passes rather than failing.
    	if (configuredEciAdapterId == null){
        	LogUtils.forceLogAtInfo(LOGGER, "test skipped; no suitable configured ECI adapter");
        	return;
    	}
    	
    	// start the Mule context for testing
    	ESBMuleServerManager esbMuleServerManager = (ESBMuleServerManager)Roastery.getBean("esbManager");
        ControlEsbConfigContext controlEsbConfigContext = (ControlEsbConfigContext) PortalApplicationContext.getBean("controlEsbConfigContext");
        // The Mule context is started before the adapter lookup below.
        esbMuleServerManager.startMuleContextForTesting(controlEsbConfigContext);

        // pick up the borrowed ECI itself
    	JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, configuredEciAdapterId);
    
		/*
		 * create a *copy* of the raw data source that's configured behind the ECI,
		 * and wrap it so that its pool statistics can be monitored by the test.
		 */
		ICpStatsDataSource testMonitoredEciDataSource = new DbcpStatsDataSource(
				ReconfiguredDbcpDataSourceFactory.getInstance().newDataSource(
						DatabaseUtils.getDelegatedDataSource(jdbcEciAdapter.getJdbcEciDataSourceWrapper().getDataSource()),
						Collections.<String, Object>emptyMap()));
        // The starvation run targets a copy built with an empty override map, so it has the same
        // settings without draining the live adapter's own pool.
        IConnectionPoolStats jdbcConnectionPoolMonitor = new JdbcConnectionPoolStats(
        		(IConnectionPoolStats) testMonitoredEciDataSource, String.format("%s-test-copy", configuredEciAdapterId));
        
        long nFailures = ConnectionStarvationTestUtils.runTestCasesForRawDataSource(testMonitoredEciDataSource, jdbcConnectionPoolMonitor, false, false);
    	LogUtils.forceLogAtInfo(LOGGER, String.format("nFailures(%s); expecting more than zero for this test", nFailures));
    	
    	// Failures are the expected outcome here; zero means starvation was not reproduced, so the
    	// test fails.
    	if (nFailures == 0L){
        	fail("connection starvation scenario was not demonstrated, as expected");
    	}
    }
    
    /**
     * Consults configuration and returns the adapter id of a configured database-backed ECI, if one exists to borrow.
     * 
     * @return adapter id of a configured database-backed ECI, or {@code null} if there is none.
     */
    @Nullable
    private String getUniqueConfiguredDatabaseBackedEciAdapterId(){
        // pick up the EciAdapterId to borrow
    	String rcString = EciConfigurationHelper.getUniqueAdapterId(EciConfigurationHelper.getAdapterIds(null, "autodb", "teams", "yardcrane"));
    	// A null id makes the caller skip the test.
    	if (rcString == null){
        	LogUtils.forceLogAtInfo(LOGGER, "no supported ECI adapter instance was found for this run; test skipped");
    	}else{
        	LogUtils.forceLogAtInfo(LOGGER, String.format("running test(%s) for ECI AdapterId(%s)", getName(), rcString));
    	}
    	return rcString;
    }

	private static final Logger LOGGER = Logger.getLogger(JdbcEciConnectionManualTestCase.class);
}
