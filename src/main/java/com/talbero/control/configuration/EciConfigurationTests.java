package com.talbero.control.configuration;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.eci.EciAdapterConfigurationPropertyExtractor;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.util.EciMessageNameEvaluator;
import com.talbero.control.util.XPathEvaluator;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.SAXException;

/**
 * Tests {@link IEciConfiguration} and subclasses
 *
 */
public class EciConfigurationTests extends ManualHibernateTestCase {

	/**
	 * Explicit constructor so this Javadoc is kept
	 *
	 * @param inTestName
	 * @see ManualHibernateTestCase#ManualHibernateTestCase(String)
	 */
	public EciConfigurationTests(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Tests default configuration
	 */
	public void testConfigurationObject() {
		// Built from the node type alone, with no properties stream, the configuration is expected
		// to have no enabled adapters.
		assertTrue(new EciConfiguration(EciConfiguration.getCalculatedEciNodeType()).getEnabledEciAdapterIds().isEmpty());
	}

	/**
	 * Given: real configuration for default EciAdapters
	 * Test: produce and compare the message name of a bus event
	 * Expectation: the message name is "newType(primaryKeyValue)"
	 */
	public void testConfigurationPropertyDefaults2() {
		// Handle all non-runnable scenarios of non-specific tests run on all configurations
		final String autoDbEciAdapterId = EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams");
		// With no unique "autodb" adapter for "teams" the test logs a note and returns, so it
		// passes without running.
		if (autoDbEciAdapterId == null) {
			noteUnsupportedEciConfiguration("unique AutoDb");
			return;
		}
		final MetafieldId primaryKeyField = MetafieldIdFactory.valueOf("primaryKeyField");
		assert primaryKeyField != null;
		final Map<MetafieldId, Serializable> eventMap = new HashMap<MetafieldId, Serializable>(1);
		eventMap.put(primaryKeyField, "primaryKeyValue");
		// The required lookup runs only after the optional lookup above found an id.
		final UserContext eciUserContext = EciAdapterHelper.getUserContext(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb",
			"teams"));
		final IBusEvent busEvent =
			new BaseBusEvent(eciUserContext, "newType", "primaryEntity", primaryKeyField, eventMap);
		final String defaultEvaluationResult =
			new EciMessageNameEvaluator().apply(busEvent);
		assert defaultEvaluationResult != null;
		LogUtils.forceLogAtDebug(LOGGER, defaultEvaluationResult);
		// The name is the event type followed by the primary key value in parentheses, so
		// "newType" and "primaryKeyValue" give "newType(primaryKeyValue)".
		assertEquals("newType(primaryKeyValue)", defaultEvaluationResult);
	}

	/**
	 * Given: real configuration for default EciAdapters
	 * Test: log type and user context of each enabled EciAdapter
	 */
	public void testGetConfiguration() {
		final IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();
		final Collection<String> enabledEciAdapterIds = eciConfiguration.getEnabledEciAdapterIds();
		if (enabledEciAdapterIds.isEmpty()) {
			// Handle all non-runnable scenarios of non-specific tests run on all configurations
			noteUnsupportedEciConfiguration("any enabled");
			return;
		}
		final IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
		for (final String eciAdapterId : enabledEciAdapterIds) {
			final String eciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(eciAdapterId);
			final IEciAdapter eciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, eciAdapterId);
			final UserContext eciUserContext;
			// Adapters of type "base" are not asked for a user context, and null is logged for
			// them instead.
			if ("base".equals(eciAdapterType)) {
				eciUserContext = null;
			} else {
				eciUserContext = eciAdapter.getUserContext();
			}
			LogUtils.forceLogAtInfo(LOGGER, String.format("EciAdapter(%s) is type(%s) with context(%s)",
				eciAdapterId, eciAdapterType, eciUserContext));
		}
		// Nothing is compared here: the test passes if every enabled adapter could be looked up
		// and logged without an exception.
		assertTrue(true);
	}

	/**
	 * Tests how fast the unique AutoDb EciAdapter can be retrieved
	 */
	public void testGetConfigurationRetrievalSpeedForAutoDb() {
		// Handle all non-runnable scenarios of non-specific tests run on all configurations
		if (EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams") == null) {
			noteUnsupportedEciConfiguration("unique AutoDb");
			return;
		}

		final IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
		// Time is this thread's CPU time, not wall-clock time, so time spent blocked or
		// descheduled does not count toward the period.
		final long initialTimeMsec = getExecutionTimeMsec();
		final long endTimeMsec = initialTimeMsec + ACCESS_TEST_PERIOD_MSEC;
		// Insertion order keeps "total" first in the logged map. The size of 2 fits "total" plus
		// the one adapter key.
		final Map<String, Long> adapterAccessCountMap = new LinkedHashMap<String, Long>(2);
		while (getExecutionTimeMsec() < endTimeMsec) {
			incrementAccessMapEntry("total", adapterAccessCountMap);
			final String autoDbAdapterId =
				EciConfigurationHelper.getOptionalUniqueAdapterIdForType("autodb", "teams");
			if (autoDbAdapterId != null) {
				final String autoDbAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(autoDbAdapterId);
				final IEciAdapter autoDbEciAdapter = eciAdapterFactory.getEciAdapter(IEciAdapter.class, autoDbAdapterId);
				Preconditions.checkState(autoDbEciAdapter.getUserContext() != null, "null userContext for(%s)", autoDbAdapterId);
				incrementAccessMapEntry(autoDbAdapterType + ":" + autoDbAdapterId, adapterAccessCountMap);
			}
		}
		final long totalRuntimeMsec = getExecutionTimeMsec() - initialTimeMsec;
		// The smallest count is used. Passes where no adapter id was found leave the adapter key
		// behind "total", and the lower count is the one judged. For example, 5000 accesses in
		// 2000 ms give 2.5 per ms, which meets the 1.0 minimum.
		final long minAccessCount = minAccesses(adapterAccessCountMap);
		final double accessesPerMsec = (double)minAccessCount / (double)totalRuntimeMsec;
		LogUtils.forceLogAtInfo(LOGGER, String.format("run(%s ms) produced(%s), accessesPerMsec(%s)",
			totalRuntimeMsec, adapterAccessCountMap, accessesPerMsec));
		// This allows 500 ms of slack below the test period.
		assertTrue("didn't run long enough", totalRuntimeMsec >= ACCESS_TEST_PERIOD_MSEC - 500);
		assertTrue("didn't run fast enough", accessesPerMsec >= MIN_ACCESSES_PER_MSEC);
	}

	/**
	 * Tests {@link EciAdapterConfigurationPropertyExtractor#convertAdapterPropertyMapsToXml} with
	 * constant {@link IEciConfiguration} Properties.
	 * @throws XMLStreamException If one was thrown
	 * @throws IOException If one was thrown
	 * @throws SAXException If one was thrown
	 * @throws XpathException If one was thrown
	 */
	public void testXmlExtraction() throws XMLStreamException, IOException, SAXException, XpathException {
		final EciConfiguration eciConfiguration = new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(),
			new ByteArrayInputStream(BASE_ECICONFIGURATION_PROPERTIES.getBytes()));
		final Map<String, Map<String, String>> eciConfigurationMap = EciAdapterConfigurationPropertyExtractor.getEnabledEciAdapterConfigurationAsPropertyMaps(eciConfiguration, null);
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		EciAdapterConfigurationPropertyExtractor.convertAdapterPropertyMapsToXml(eciConfigurationMap, byteArrayOutputStream);
		// Both getBytes and this String constructor use the platform default charset, so the two
		// conversions match.
		final String eciConfigurationAsXml = new String(byteArrayOutputStream.toByteArray());
		LogUtils.forceLogAtInfo(LOGGER, String.format("(%s)", eciConfigurationAsXml));

		// parse generated XML to detect structure errors.
		XPathEvaluator xPathEvaluator = new XPathEvaluator(eciConfigurationAsXml,
			ImmutableMap.of("eciconf", "urn:x-n4app:class:EciAdapterConfigurationPropertyExtractor"));
		// check parsed XML for expected values
		assertEquals("base",
			xPathEvaluator.evaluate("/eciconf:eci-adapters/eciconf:adapter[eciconf:name = 'base']/eciconf:adapterType"));
	}

	/**
	 * Increments the value of key {@code inKey} in {@code inAccessMap}; if necessary adds it to {@code inAccessMap}
	 *
	 * @param inKey       key value to increment
	 * @param inAccessMap Map to be updated
	 */
	private static void incrementAccessMapEntry(@NotNull final String inKey, @NotNull final Map<String, Long> inAccessMap) {
		final Long currentValue = inAccessMap.get(inKey);
		// The first hit stores 1, and each later hit adds one, so every stored count is at least
		// 1.
		inAccessMap.put(inKey, currentValue != null ? currentValue + 1 : 1L);
	}

	/**
	 * Finds the fewest hits of any key in {@code inAccessMap}
	 *
	 * @param inAccessMap Map with accessed keys
	 * @return the fewest hits of any key, or -1 if the Map is empty
	 */
	private static long minAccesses(@NotNull final Map<String, Long> inAccessMap) {
		long result = -1L;
		for (final Map.Entry<String, Long> accessMapEntry : inAccessMap.entrySet()) {
			// -1 means "no value yet". It cannot clash with a real count, because counts start at
			// 1.
			if (result == -1L || accessMapEntry.getValue() < result) {
				result = accessMapEntry.getValue();
			}
		}
		return result;
	}

	/**
	 * Gets current thread's execution time, in ms, using {@link ThreadMXBean#getCurrentThreadCpuTime()}
	 *
	 * @return current thread's execution time, in ms
	 */
	private static long getExecutionTimeMsec() {
		// getCurrentThreadCpuTime returns nanoseconds, so 2,500,000,000 ns becomes 2500 ms.
		// Integer division drops the fraction of a millisecond.
		return THREAD_MXBEAN.getCurrentThreadCpuTime() / 1000000L;
	}

	/**
	 * Logs at Info level a message parameterized by {@code inRequiredEciConfiguration} indicating that this test
	 * was not run due to the missing {@code inRequiredEciConfiguration} in the current {@link IEciConfiguration}
	 *
	 * @param inRequiredEciConfiguration Description of {@link IEciConfiguration} Scenario that must be provided in
	 *                                   the configuration to enable the test
	 */
	private static void noteUnsupportedEciConfiguration(@NotNull final String inRequiredEciConfiguration) {
		// The message is forced at info level so a skipped test still shows in the log when the
		// logger's level is higher.
		LogUtils.forceLogAtInfo(LOGGER, String.format("test not run; required ECI Adapter configuration(%s) not found",
			inRequiredEciConfiguration));
	}

	private static final Logger LOGGER = Logger.getLogger(EciConfigurationTests.class);

	// Time to run the getConfiguration retrieval speed test
	private static final long ACCESS_TEST_PERIOD_MSEC = 2000L;
	// Minimum number of AdapterAccesses per ms to pass the getConfiguration retrieval speed test
	private static final double MIN_ACCESSES_PER_MSEC = 1.0D;
	// Used to detect how long tests are running
	private static final ThreadMXBean THREAD_MXBEAN = ManagementFactory.getThreadMXBean();

	// Properties of the base EciAdapter for use when testing logic that works on those Properties
	private static final String BASE_ECICONFIGURATION_PROPERTIES =
		"com.talbero.eci.adapters=base\ncom.navis.eci.instances.base.type=base\ncom.navis.eci.instances.base.enabled=true\n";
}
