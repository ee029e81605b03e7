/*
 * Checks how EciEsbConfigContext filters a fixed list of eleven ESB configuration file paths for
 * each ECI node type and autodb DBTYPE. Each test builds a stub IEciConfiguration with
 * getTestAutoDbEciConfiguration. assertConfigurationFilesCount then installs that stub as the
 * global override, feeds the list to a new context and passes the surviving count to the assertion
 * collector. tearDown clears the override before asking the collector to assert, so one test's
 * stub does not carry into the next. One test also expects data source creation to fail when
 * DBTYPE is null.
 */
package com.talbero.control.esb;

import com.google.common.collect.ImmutableSet;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.EciDataSourceFactory;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.EciFailure;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.util.PropertiesAccessor;
import com.talbero.control.util.PropertyGettable;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciEsbConfigContextSaTestSuite extends BaseTestCase {
	public EciEsbConfigContextSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testMasterNodeNoOracle() throws AssertionCollectorException {
		// On a master node the two worker files and the one -oracle file match the removal
		// patterns, so 11 - 3 = 8 paths remain.
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 3, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(
				IEciConfiguration.EciNodeType.MASTER, "SQLServer"));
	}

	public void testWorkerNodeNoOracle() throws AssertionCollectorException {
		// On a worker node all three master files go, plus the -oracle file, leaving 11 - 4 = 7.
		// In eci--master.xml the optional -? in the pattern takes up the extra hyphen.
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 4, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(
				IEciConfiguration.EciNodeType.WORKER, "SQLServer"));
	}

	public void testDevNodeNoOracle() throws AssertionCollectorException {
		// DEV matches neither node-type branch, so only the DBTYPE pattern applies and just the
		// -oracle file is removed.
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 1, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(IEciConfiguration.EciNodeType.DEV, "SQLServer"));
	}

	public void testMasterNodeOracle() throws AssertionCollectorException {
		// Same count as the SQLServer case, because exactly one DB-specific file, here the
		// -sqlserver one, is dropped.
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 3, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(
				IEciConfiguration.EciNodeType.MASTER, "Oracle"));
	}

	public void testWorkerNodeOracle() throws AssertionCollectorException {
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 4, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(
				IEciConfiguration.EciNodeType.WORKER, "Oracle"));
	}

	public void testDevNodeOracle() throws AssertionCollectorException {
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 1, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(IEciConfiguration.EciNodeType.DEV, "Oracle"));
	}

	public void testDbConnectionWithoutEnoughConfiguration() throws AssertionCollectorException {
		// A null DBTYPE equals neither name, so both the -oracle and -sqlserver files are removed
		// along with the two worker files: 11 - 4 = 7.
		assertConfigurationFilesCount(ESBCONFIGFILES_AUTODB_ALL.length - 4, ESBCONFIGFILES_AUTODB_ALL, getTestAutoDbEciConfiguration(
						IEciConfiguration.EciNodeType.MASTER, null));

		try {
			// This lookup runs after assertConfigurationFilesCount has installed the stub as
			// override, which tearDown clears only at the end. The stub supplies placeholder JDBC
			// values but no DBTYPE, and the test expects an EciFailure keyed
			// ECI_CONFIGURATION_ERROR.
			String uniqueAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb",
					"teams");
			EciDataSourceFactory eciDataSourceFactory = new EciDataSourceFactory();
			eciDataSourceFactory.createNewDataSource(EciConfigurationHelper.getEciConfiguration().adapterProperties(uniqueAdapterId),
					uniqueAdapterId);
			fail("expected exception was not thrown");
		} catch (EciFailure inEciFailure) {
			assertEquals(ControlPropertyKeys.ECI_CONFIGURATION_ERROR, inEciFailure.getMessageKey());
			LogUtils.forceLogAtDebug(LOGGER, "the exception message = " + inEciFailure.getMessage());
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		// Clearing the override first keeps the stub out of later tests even when doAssert throws;
		// the finally block still runs the superclass tearDown.
		EciConfigurationHelper.setEciConfigurationOverride(null);

		try {
			_assertionCollector.doAssert(LOGGER);
		} finally {
			// make sure that the default method of super class tearDown gets called
			super.tearDown();
		}
	}

	@NotNull
	private static IEciConfiguration getTestAutoDbEciConfiguration(@NotNull IEciConfiguration.EciNodeType inEciNodeType,
																   @Nullable final String inAutoDbType) {
		final String eciAdapterType = "autodb";
		final String eciAdapterId = eciAdapterType + "1"; // no actual adapter with that ID will be retrieved
		// autodb1 is the only ID adapterProperties accepts; any other ID throws
		// UnsupportedOperationException.
		final Collection<String> supportedAdapterIds = ImmutableSet.of(eciAdapterId);

		//noinspection AnonymousInnerClass
		return new IEciConfiguration() {
			@Override
			@NotNull
			public List<String> getEnabledEciAdapterIds() {
				return Collections.singletonList(eciAdapterId);
			}

			@Override
			@NotNull
			public List<String> getConfiguredEciAdapterIds() {
				return Collections.singletonList(eciAdapterId);
			}

			@Override
			@NotNull
			public <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass,
														   @NotNull String inEciAdapterId)
					throws BizFailure {
				// Every request for an adapter instance throws, so the stub serves only
				// configuration lookups.
				throw new UnsupportedOperationException(String.format("attempt to retrieve unsupported ECI adapter instance(%s,%s)",
						inAdapterClass, inEciAdapterId));
			}

			@Override
			@NotNull
			public PropertyGettable<String> adapterProperties(@NotNull String inEciAdapterId) {
				if (supportedAdapterIds.contains(inEciAdapterId)) {
					return new PropertyGettable<String>() {
						@Override
						public String getProperty(@NotNull String inPropertyName) {
							// DBTYPE echoes the test parameter, which may be null; the other known
							// keys return fixed placeholder strings, and unknown keys return null.
							if ("DBTYPE".equals(inPropertyName)) {
								return inAutoDbType;
							} else if ("DBDRIVER".equals(inPropertyName)) {
								return "jdbcDriver";
							} else if ("DBUSERNAME".equals(inPropertyName)) {
								return "jdbcUserName";
							} else if ("DBPASSWORD".equals(inPropertyName)) {
								return "jdbcPassword";
							} else if ("DBURI".equals(inPropertyName)) {
								return "jdbcUri";
							} else if ("enabled".equals(inPropertyName)) {
								return String.valueOf(true);
							} else if ("type".equals(inPropertyName)) {
								return "autodb";
							} else if (EciConfiguration.PROPERTY_ADAPTER_STATUS_HEARTBEAT.equals(inPropertyName)) {
								return "5";
							}

							return null;
						}
					};
				} else {
					throw new UnsupportedOperationException(String.format(
							"attempt to retrieve properties for unsupported ECI adapter ID(%s)", inEciAdapterId));
				}
			}

			@Override
			@Nullable
			public Integer getAdapterStatusHeartBeatMinutes() {
				return null;
			}

			@Override
			@NotNull
			public PropertiesAccessor getPropertiesAccessor() {
				throw new UnsupportedOperationException();
			}

			@Override
			public void enableEciEventBusProcessing() {
				_eventProcessingEnabled = true;
			}

			@Override
			public void disableEciEventBusProcessing() {
				_eventProcessingEnabled = false;
			}

			@Override
			public boolean isEciEventBusProcessingEnabled() {
				return _eventProcessingEnabled;
			}

			@Override
			@NotNull
			public EciNodeType getEciNodeType() {
				// The node type parameter decides whether EciEsbConfigContext adds the worker
				// pattern, the master pattern or neither.
				return inEciNodeType;
			}

			private boolean _eventProcessingEnabled = true; // by default event processing is active
		};
	}

	private void assertConfigurationFilesCount(final int inNumberOfExpectedFiles,
														 @NotNull String[] inEsbConfigFiles,
														 @NotNull IEciConfiguration inEciConfiguration) {
		final EciEsbConfigContext eciEsbConfigContext = new EciEsbConfigContext(inEciConfiguration);
		EciConfigurationHelper.setEciConfigurationOverride(inEciConfiguration);

		// The array is copied into a fresh ArrayList, and getFilesInClassPath filters its own
		// LinkedList copy, so the shared constant array is left intact across tests.
		eciEsbConfigContext.setFilesInClassPath(new ArrayList<String>(Arrays.asList(inEsbConfigFiles)));
		List<String> files = eciEsbConfigContext.getFilesInClassPath();
		// Every scenario keeps some files, so an empty result means the filter removed everything.
		assertFalse(files.isEmpty());

		String scenarioDescription = getName();
		LogUtils.forceLogAtInfo(LOGGER, String.format("%s: %s/%s files(%s)", scenarioDescription, files.size(), inEsbConfigFiles.length, files));
		// The count goes through the collector, which tearDown later asks to doAssert.
		_assertionCollector.assertEquals(scenarioDescription, inNumberOfExpectedFiles, files.size());
	}

	private static final Logger LOGGER = Logger.getLogger(EciEsbConfigContextSaTestSuite.class);

	/**
	 * Three paths match the master pattern and two the worker pattern. One matches the -oracle
	 * autodb pattern and one the -sqlserver pattern, and the remaining four match none.
	 */
	private static final String[] ESBCONFIGFILES_AUTODB_ALL = {
			"/esb/autodb/eci--master.xml",
			"/esb/autodb/eci-master.xml",
			"/esb/autodb/eci-autodb-master.xml",
			"/esb/autodb/eci-worker.xml",
			"/esb/autodb/eci-autodb-worker.xml",
			"/esb/autodb/eci-autodb-jdbc.xml",
			"/testdata/esb/autodb/eci-autodb-emulation-common.xml",
			"/testdata/esb/autodb/eci-autodb-emulation-polling-job.xml",
			"/testdata/esb/autodb/eci-autodb-emulation-common-oracle.xml",
			"/testdata/esb/autodb/eci-autodb-emulation-common-sqlserver.xml",
			"/testdata/esb/autodb/eci-autodb-emulation-flows.xml",
	};

	private final AssertionCollector _assertionCollector = new AssertionCollector();
}
