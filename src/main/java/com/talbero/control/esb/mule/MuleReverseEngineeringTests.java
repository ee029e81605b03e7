package com.talbero.control.esb.mule;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.database.esb.mule.CollectingSqlStatementStrategyWrapperFactoryFn;
import com.talbero.control.eci.DriveTimeStatusLoader;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.SystemResourceUsageProbe;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;
import org.mule.api.registry.MuleRegistry;
import org.mule.module.client.MuleClient;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The Class MuleReverseEngineeringTests.  Tests specifically designed that mirror tests done so outside of Mule so that
 * we can reverse engineer the workings of Mule via a more accessible testing path.
 *
 */
@SuppressWarnings({"FeatureEnvy"})
public class MuleReverseEngineeringTests extends TestCase
{
	// Sends a null payload and asserts nothing, so the test passes whenever the flow runs without
	// sendMuleMessage throwing.
	public void testMappedBean() throws MuleException, TimeoutException, InterruptedException
	{
		// Loading only parses the configuration; endpoints accept messages only after
		// startMuleContext.
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		_muleTestContextManager.sendMuleMessage("vm://testMappedBeanFlowFlowEndpoint", null);

		_muleTestContextManager.stopMuleContext();
	}

	// The payload map carries both the text to process and, under "vm-subflow", the name of the
	// sub-flow endpoint the flow configuration can read to redirect the message.
	public void testTransactionRedirect() throws MuleException, TimeoutException, InterruptedException
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		_muleTestContextManager.sendMuleMessage(
				"vm://testTransactionRedirectFlowEndpoint"
				, ImmutableMap.of("payload", "hi there this is the payload"
						, "vm-subflow", "testTransactionRedirectSubFlowEndpoint"));

		_muleTestContextManager.stopMuleContext();
	}

	// Checks how registry objects reach a flow: reads "injectedBeanx" and logs it even when
	// absent, registers a string, appends to a registered collection, and adds an object with a
	// custom toString, all before the message is sent so the flow sees them.
	public void testBeanInjection() throws MuleException, TimeoutException, InterruptedException
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();
		final MuleRegistry muleRegistry = _muleTestContextManager.getMuleClient().getMuleContext().getRegistry();

		final Object injectedBeanx = muleRegistry.get("injectedBeanx");
		LogUtils.forceLogAtInfo(LOGGER, String.format("injectedBeanx(%s)", injectedBeanx));
		muleRegistry.registerObject("injectedBean", "this is the injected bean");

		// The cast is unchecked, so an entry holding another element type is not detected here and
		// the add below works on whatever collection the configuration defined.
		final Collection<String> injectedBeanList = (Collection<String>)muleRegistry.get("injectedBeanList");
		injectedBeanList.add("stuff wuffie");
		LogUtils.forceLogAtInfo(LOGGER, String.format("injectedBeanList(%s)", injectedBeanList));

		// Overriding toString gives a fixed, readable text wherever the flow renders this object,
		// instead of the class-name-and-hash form of Object.toString.
		muleRegistry.registerObject("injectedThing", new Object()
		{
			@Override
			public String toString()
			{
				return "this is the string value I want - yay!";
			}
		});

		_muleTestContextManager.sendMuleMessage("vm://testBeanInjectionFlowEndpoint", null);

		_muleTestContextManager.stopMuleContext();
	}

	public void testStaticMethodInvocation() throws MuleException, TimeoutException, InterruptedException
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		_muleTestContextManager.sendMuleMessage("vm://testStaticMethodInvocationFlowEndpoint", "this is the payload");

		_muleTestContextManager.stopMuleContext();
	}

	// Target of the flow's static method invocation; the payload sent by
	// testStaticMethodInvocation arrives as inPayload and is logged at forced INFO level.
	public static void staticMethodToBeInvoked(@NotNull final String inPayload)
	{
		LogUtils.forceLogAtInfo(LOGGER, String.format("staticMethodToBeInvoked payload(%s)", inPayload));
	}

	// A single-entry map keyed "eciMessageType" lets the flow's logger show how a map value is
	// displayed.
	public void testLogMapValueDisplay() throws MuleException, TimeoutException, InterruptedException
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		_muleTestContextManager.sendMuleMessage(
				"vm://testLogMapValueDisplayFlowEndpoint"
				, Collections.singletonMap("eciMessageType", "this is the ECI message type value"));

		_muleTestContextManager.stopMuleContext();
	}

	// The reply is captured before stopping and checked afterwards; it must be the text set by the
	// second sub-flow, showing which path produced the result once the exception handler ran.
	public void testExceptionHandler() throws MuleException, TimeoutException, InterruptedException
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();
		final Object flowResult = _muleTestContextManager.sendMuleMessage("vm://exceptionHandlerTestFlowEndpoint", null);
		_muleTestContextManager.stopMuleContext();
		assertEquals("from exceptionHandlerTestFlowSub2", flowResult);
	}

	// Sends 1000 messages, each carrying the same list, and the flow is expected to append "0",
	// "1", "2" for each message. If flow-ref processing ran out of step with the sender, entries
	// from different messages would interleave and a block of three would differ.
	public void testFlowRefSynchronicity() throws MuleException, TimeoutException, InterruptedException
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		final String endpointName = "vm://testFlowRefSynchronicityEndpoint";

		final String[] expectedOrder = {"0", "1", "2"};
		final int entriesPerLoop = expectedOrder.length;
		final int loopSize = 1000;
		// Presized to 1000 × 3 = 3000 entries and synchronized because flow threads, not only the
		// test thread, append to it.
		final List<String> collector = Collections.synchronizedList(new ArrayList<String>(loopSize * entriesPerLoop));
		for (int i = 0; i < loopSize; ++i)
		{
			_muleTestContextManager.sendMuleMessage(endpointName, collector);
		}

		_muleTestContextManager.stopMuleContext();

		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("collector(%s)", collector));
		}

		// First the total must be exactly 3000, so no message may add more or fewer than three
		// entries.
		assertEquals(loopSize * entriesPerLoop, collector.size());
		for (int i = 0; i < loopSize; ++i)
		{
			// Each message owns one block of three slots; for i = 2 the block is offsets 6, 7, 8,
			// which must hold "0", "1", "2" in that order.
			final int entryStartOffset = i * entriesPerLoop;
			for (int j = 0; j < entriesPerLoop; ++j)
			{
				final int entryOffset = entryStartOffset + j;
				// checkState throws IllegalStateException, so a bad order shows as a test error
				// rather than an assertion failure.
				Preconditions.checkState(expectedOrder[j].equals(collector.get(entryOffset))
						, "unexpected entry value at offset(%s)", entryOffset);
			}
		}
	}

	// Loads the two bean-substitution files in both orders: indexToLoadFirst 0 gives template then
	// name, and 1 gives name then template. It checks that "templateBean" resolves to the same
	// expected text either way.
	public void testOne() throws Exception
	{
		final String[] muleFiles
				= new String[]{"testdata/esb/bean-substitution-demo-template.xml", "testdata/esb/bean-substitution-demo-name.xml"};

		// Failures are gathered instead of thrown, so both load orders are tried and reported
		// together by doAssert at the end.
		final AssertionCollector assertionCollector = new AssertionCollector();
		for (int indexToLoadFirst = 0; indexToLoadFirst <= 1; ++indexToLoadFirst)
		{
			final String firstMuleFileToLoad = muleFiles[indexToLoadFirst];
			final String secondMuleFileToLoad = muleFiles[1 - indexToLoadFirst];
			_muleTestContextManager.loadMuleContext(firstMuleFileToLoad, secondMuleFileToLoad);
			_muleTestContextManager.startMuleContext();
			final MuleRegistry muleRegistry = _muleTestContextManager.getMuleClient().getMuleContext().getRegistry();
			// The value is read while the context is running; it is compared only after stop and
			// unload, so a mismatch still leaves the manager ready for the next order.
			final Object actualResolvedTemplateBeanValue = muleRegistry.lookupObject("templateBean");
			final String resultsDescription = String.format(
					"loadOrder(%s,%s) => o(%s)"
					, firstMuleFileToLoad, secondMuleFileToLoad, actualResolvedTemplateBeanValue);
			LogUtils.forceLogAtInfo(LOGGER, resultsDescription);
			_muleTestContextManager.stopMuleContext();
			// Unloading discards this context so the next iteration parses the files again from
			// scratch in the other order.
			_muleTestContextManager.unloadMuleContext();

			final String expectedResolvedTemplateBeanValue = "Hello Marty, this is just a test of bean substitution.";
			if (!expectedResolvedTemplateBeanValue.equals(actualResolvedTemplateBeanValue))
			{
				assertionCollector.fail(
						String.format("incorrect results produced for(%s); should have been(%s)", resultsDescription
								, expectedResolvedTemplateBeanValue));
			}
		}

		assertionCollector.doAssert(LOGGER);
	}

	// The agent must report started after start, not started after stop, and started again after a
	// restart. The final restart is left running for tearDown to stop.
	public void testLifecycleAgent() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		final String agentName = "muleReverseEngineeringTestsLifecycleAgent";
		final MuleReverseEngineeringTestsLifecycleAgent testsLifecycleAgent
				= (MuleReverseEngineeringTestsLifecycleAgent)_muleTestContextManager.lookupMuleAgent("muleReverseEngineeringTestsLifecycleAgent");
		assertNotNull(testsLifecycleAgent);
		assertTrue("agent not reporting that mule context is started", testsLifecycleAgent.isStarted());

		_muleTestContextManager.stopMuleContext();
		assertFalse("agent not reporting that mule context is stopped", testsLifecycleAgent.isStarted());

		_muleTestContextManager.startMuleContext();
		assertTrue("agent not reporting that mule context is started", testsLifecycleAgent.isStarted());

	}

	// The flow's string expression evaluator must map exactly "testValue" to "yes" and any other
	// string, such as "not testValue", to "no".
	public void testStringPayloadExpressionEvaluator() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		final String endpointAddress = "vm://testStringPayloadExpressionEvaluatorFlowEndpoint";
		assertEquals("yes", _muleTestContextManager.sendMuleMessage(endpointAddress, "testValue"));
		assertEquals("no", _muleTestContextManager.sendMuleMessage(endpointAddress, "not testValue"));
	}

	// Sends up to 10000 maps of random values and stops at the first reply that is null or does
	// not start with "OK". The filter's logger is raised to TRACE so each decision is logged. The
	// loop asserts nothing.
	public void testMapPayloadFilter() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();
		Logger.getLogger(MapPayloadMessageScriptFilter.class).setLevel(Level.TRACE);

		final String endpointAddress = "vm://mapPayloadMessageFilterFlow";

		for (int i = 0; i < 10000; i++)
		{
			final Map<String, Object> map = new HashMap<String, Object>(8);
			// Math.round(Math.random() * i) gives a Long between 0 and i; on the first pass i = 0,
			// so every field is 0.
			map.put("key", Math.round(Math.random() * i));
			map.put("value", Math.round(Math.random() * i));
			map.put("ignoredField1", Math.round(Math.random() * i));
			map.put("ASCORD_F1", Math.round(Math.random() * i));
			map.put("ASCCOM_F1", Math.round(Math.random() * i));
			final Object result = _muleTestContextManager.sendMuleMessage("vm://mapPayloadMessageFilterFlow", map);
			LogUtils.forceLogAtInfo(LOGGER, String.format("result(%s)", result));
			if (result == null || !result.toString().startsWith("OK"))
			{
				break;
			}
		}
	}

	// Uses the portal application context as parent so beans it defines, such as data sources,
	// resolve inside the Mule configuration.
	public void testExecutionOfRawSqlUsingMuleJdbcEndpoint() throws Exception
	{
		_muleTestContextManager.loadMuleContextWithContext(
				PortalApplicationContext.getApplicationContext()
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-tests-polling-jdbc.xml");
		_muleTestContextManager.startMuleContext();

		final Object result = _muleTestContextManager.sendMuleMessage("jdbc://select 'hi there'?connector=testJdbcConnector", null);
		LogUtils.forceLogAtDebug(LOGGER, String.format("result(%s)", result));
	}

	// After sending the update, it waits for the collecting SQL strategy to drain its user-info
	// collection. It checks every 500 ms and stops at MAX_WAIT_MILLIS; a timeout is only logged as
	// an error, not failed.
	public void testEciNotificationTxs() throws Exception
	{
		_muleTestContextManager.loadMuleContextWithContext(
				PortalApplicationContext.getApplicationContext()
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-tests-ecitxs-jdbc.xml");
		_muleTestContextManager.startMuleContext();

		final Object result = _muleTestContextManager.sendMuleMessage("vm://testUpdateFlowEndpoint", null);
		LogUtils.forceLogAtDebug(LOGGER, String.format("result(%s)", result));

		// checkNotNull throws NullPointerException if the registry has no object under that name,
		// before any waiting starts.
		final CollectingSqlStatementStrategyWrapperFactoryFn sqlCollector
				= Preconditions.checkNotNull((CollectingSqlStatementStrategyWrapperFactoryFn)_muleTestContextManager.lookupMuleObject("autodb1CollectingSqlStatementStrategyWrapperFactoryFn"));
		// The deadline is fixed once, so the wait never exceeds about 10 s plus one 500 ms sleep.
		final long endTimeMillis = ArgoUtils.timeNowMillis() + MAX_WAIT_MILLIS;
		LogUtils.forceLogAtInfo(LOGGER, "waiting for messages to be taken");
		while (!sqlCollector.getUserInfoCollection().isEmpty())
		{
			if (ArgoUtils.timeNowMillis() >= endTimeMillis)
			{
				LOGGER.error("timeout");
				break;
			}
			LogUtils.forceLogAtInfo(LOGGER, "waiting");
			Thread.sleep(500);
		}
	}

	public void testSortComponent() throws Exception
	{
		_muleTestContextManager.loadMuleContextWithContext(
				PortalApplicationContext.getApplicationContext()
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-tests-ecitxs-jdbc.xml");
		_muleTestContextManager.startMuleContext();

		// Rows are given with CONTAINERWIREF 2 before 1, so a sorting component must reverse them;
		// the result is only logged at debug level.
		final Object result = _muleTestContextManager.sendMuleMessage(
				"vm://testSortComponentFlowEndpoint"
				, ImmutableList.of(
						ImmutableMap.of("CONTAINERWIREF", 2)
						, ImmutableMap.of("CONTAINERWIREF", 1)));
		LogUtils.forceLogAtDebug(LOGGER, String.format("result(%s)", result));
	}

	public void testInsertMissingTesEntries() throws Exception
	{
		_muleTestContextManager.loadMuleContextWithContext(
				PortalApplicationContext.getApplicationContext()
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-tests-ecitxs-jdbc.xml");
		_muleTestContextManager.startMuleContext();

		final Object result = _muleTestContextManager.sendMuleMessage(
				"vm://testInsertMissingTesEntriesFlowEndpoint"
				, null);
		LogUtils.forceLogAtDebug(LOGGER, String.format("result(%s)", result));
	}


	public void testOracleJdbcQueryIssueMay2014() throws Exception
	{
		// System.setProperty is JVM-wide, so this setting stays in force for every later test run
		// in the same JVM, not just this one.
		System.setProperty("oracle.jdbc.J2EE13Compliant", "true");

		_muleTestContextManager.loadMuleContextWithContext(
				PortalApplicationContext.getApplicationContext()
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-jdbc-tests.xml");
		_muleTestContextManager.startMuleContext();

		final Object result = _muleTestContextManager.sendMuleMessage(
				"vm://selectDriveTimeStatusUpdatesCountQueryFlowEndpoint"
				, null);
		LogUtils.forceLogAtDebug(LOGGER, String.format("result(%s)", result));
	}

	// Reads row ID 1 and requires exactly one row whose "updated" column is a java.util.Date. It
	// then queries again by that same Date and requires exactly one row back. This shows that a
	// Date read from JDBC can be bound as a query parameter and match its own row.
	public void testSqlPredicateWithJavaDateParameter() throws Exception
	{
		_muleTestContextManager.loadMuleContextWithContext(
				PortalApplicationContext.getApplicationContext()
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-jdbc-tests.xml");
		_muleTestContextManager.startMuleContext();

		final Object rowOneResultSetObject = _muleTestContextManager.sendMuleMessage("vm://selectJdbcDateValueByRowIdEndpoint", ImmutableMap.of("ID", 1));
		assertTrue(rowOneResultSetObject instanceof Collection);
		final Collection resultSetCollection = (Collection)rowOneResultSetObject;
		assertEquals(1, resultSetCollection.size());
		final Object rowOneObject = resultSetCollection.iterator().next();
		assertTrue(rowOneObject instanceof Map);
		final Map rowOneMap = (Map)rowOneObject;
		final Object jdbcRowOneUpdatedObject = rowOneMap.get("updated");
		// A java.sql.Timestamp also passes this check, since it extends java.util.Date.
		assertTrue(jdbcRowOneUpdatedObject instanceof Date);
		final Date jdbcRowOneUpdatedDate = (Date)jdbcRowOneUpdatedObject;

		LogUtils.forceLogAtDebug(LOGGER, String.format("jdbcRowOneUpdatedDate(%s)", jdbcRowOneUpdatedDate));
		final Object updatedRowResultSetObject = _muleTestContextManager.sendMuleMessage(
				"vm://selectJdbcDateValueByUpdatedEndpoint"
				, ImmutableMap.of("UPDATED", jdbcRowOneUpdatedDate));
		LogUtils.forceLogAtDebug(LOGGER, String.format("updatedRowResultSetObject(%s)", updatedRowResultSetObject));
		assertTrue(updatedRowResultSetObject instanceof Collection);
		final Collection updatedRowResultSetCollection = (Collection)updatedRowResultSetObject;
		assertEquals(1, updatedRowResultSetCollection.size());
	}

	// A one-map list with key "true" must take the first branch; with "false" or an empty list the
	// flow must fall to "otherwise", so an empty list is handled rather than failing.
	public void testVariableEvaluators() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		//noinspection CollectionWithoutInitialCapacity
		final Map<String, String> trueMap = new HashMap<String, String>(1);
		trueMap.put("key", "true");

		final String endpointAddress = "vm://testVariableEvaluatorsFlowEndpoint";
		assertEquals("mapKeyIsTrue = true", _muleTestContextManager.sendMuleMessage(endpointAddress, Collections.singletonList(trueMap)));

		//noinspection CollectionWithoutInitialCapacity
		final Map<String, String> falseMap = new HashMap<String, String>(1);
		falseMap.put("key", "false");
		assertEquals("otherwise", _muleTestContextManager.sendMuleMessage(endpointAddress, Collections.singletonList(falseMap)));

		assertEquals("otherwise", _muleTestContextManager.sendMuleMessage(endpointAddress, Collections.emptyList()));
	}

	// Records how the collection splitter shapes its reply: an empty list comes back as a List,
	// one element as a bare String, and two elements as a List again.
	public void testObserveCollectionSplitterWithEmptyList() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		final String endpointAddress = "vm://observeCollectionSplitterWithEmptyListFlowEndpoint";

		assertTrue(List.class.isInstance(_muleTestContextManager.sendMuleMessage(endpointAddress, Collections.emptyList())));
		assertTrue(String.class.isInstance(_muleTestContextManager.sendMuleMessage(endpointAddress, Collections.singletonList("one"))));
		assertTrue(List.class.isInstance(_muleTestContextManager.sendMuleMessage(endpointAddress, Arrays.asList(new String[]{"one", "two"}))));
	}

	public void testPullListElementWithGroovy() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		final Object messageReply = _muleTestContextManager.sendMuleMessage(
				"vm://testPullListElementWithGroovyEndpoint"
				, Arrays.asList(new String[]{"one", "two"}));

		LogUtils.forceLogAtInfo(LOGGER, String.format("reply(%s)", messageReply));
	}

	// The parent context is built from a classpath resource, so the filter in the Mule
	// configuration can refer to beans defined only in that parent file.
	public void testFilterUsingBean() throws Exception
	{
		_muleTestContextManager.loadMuleContextWithContext(
				new FileSystemXmlApplicationContext("classpath:/testdata/esb/autodb/mule-reverse-engineering-tests-parent.xml")
				, null
				, "testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		final Object messageReply = _muleTestContextManager.sendMuleMessage(
				"vm://testFilterUsingBeanEndpoint"
				, Arrays.asList(new String[]{"one", "two"}));

		LogUtils.forceLogAtInfo(LOGGER, String.format("reply(%s)", messageReply));
	}

	// Wraps the loader bean's drive-time writer with a counting decorator that forwards every
	// entry, before the context starts. The assertions expect a reply of 128 and exactly 1,280,000
	// forwarded writes.
	@Deprecated
	public void testLoadDriveTimeStatusData() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-hzload.xml");
		final DriveTimeStatusLoader dtsEntryProcessorBean
				= (DriveTimeStatusLoader)_muleTestContextManager.lookupMuleObject(DTS_ENTRY_PROCESSOR_BEAN_NAME);
		Preconditions.checkNotNull(dtsEntryProcessorBean, String.format("Mule bean(%s) not found", DTS_ENTRY_PROCESSOR_BEAN_NAME));
		final IDriveTimeStatusWriter oldDriveTimeStatusWriter = dtsEntryProcessorBean.getDriveTimeStatusWriter();
		Preconditions.checkNotNull(oldDriveTimeStatusWriter, "no existing drive time status writer");
		// A one-element array lets the anonymous writer increment a counter while the captured
		// variable stays final.
		final int[] intercepts = new int[]{0};
		final IDriveTimeStatusWriter newDriveTimeStatusWriter = new IDriveTimeStatusWriter()
		{
			@Override
			public void putDriveTimeStatusEntry(@NotNull final String inFromTpId
					, @NotNull final String inToTpId
					, @Nullable final Object inData)
			{
				++intercepts[0];
				oldDriveTimeStatusWriter.putDriveTimeStatusEntry(inFromTpId, inToTpId, inData);
			}
		};
		// The swap must happen before startMuleContext; writes made during startup or processing
		// would otherwise bypass the counter.
		dtsEntryProcessorBean.setDriveTimeStatusWriter(newDriveTimeStatusWriter);

		_muleTestContextManager.startMuleContext();

		final Object messageReply = _muleTestContextManager.sendMuleMessage(
				"vm://testLoadDriveTimeStatusDataEndpoint"
				, null);

		LogUtils.forceLogAtInfo(LOGGER, String.format("intercepts(%s), reply(%s)", intercepts[0], messageReply));
		assertEquals(Integer.valueOf(128), messageReply);
		assertEquals(1280000, intercepts[0]);
	}

	@Deprecated
	public void testSwitchRouter() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		// Each mode is sent in turn and only its reply is logged.
		for (String mode : new String[]{"all", "updates", "error"})
		{
			final Object allMessageReply
					= _muleTestContextManager.sendMuleMessage("vm://testSwitchRouterFlowEndpoint", mode);
			LogUtils.forceLogAtInfo(LOGGER, String.format("mode(%s) reply(%s)", mode, allMessageReply));
		}

	}

	public void testInvocationPropertyAcrossFlows() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests.xml");
		_muleTestContextManager.startMuleContext();

		// An empty String array serves as payload so the flows under test have a non-null message
		// to carry the property across.
		_muleTestContextManager.sendMuleMessage("vm://testPropertyInDifferentSessionFlowEndpoint", new String[0]);
	}

	// The name does not start with "test", so JUnit 3 does not run it. It builds one
	// work-instruction map, wraps it in a one-element collection under "WI_CONTAINER" of an AGV
	// order map, and sends that map to the first insert flow.
	public void notestAgvTransaction() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/eci-autodb-worker.xml");
		_muleTestContextManager.startMuleContext();

		Map<String, Object> wiMap = new HashMap<String, Object>(32);
		wiMap.put("CONTAINERID", "1");
		wiMap.put("CONTAINERWIREF", "1");
		wiMap.put("CONTAINERLENGTHCM", "100");
		wiMap.put("CONTAINERHEIGHTCM", "1");
		wiMap.put("CONTAINERWEIGHTKG", "200");
		wiMap.put("CONTAINERISO", "iso");
		wiMap.put("ISTANK", "y");
		wiMap.put("RACKSUITABLE", "N");
		wiMap.put("HOLD", "Y");
		// ORDERSEQ is a Long while most other fields are strings, so the flow receives mixed value
		// types.
		wiMap.put("ORDERSEQ", 1L);
		wiMap.put("MOVEKIND", "kind");
		wiMap.put("MOVESTAGE", "stage");
		wiMap.put("CONTAINERSTOWFACTOR", "d");
		wiMap.put("CONTAINERWEIGHTMARGINKG", "1000");
		wiMap.put("LOGICALPREDECESSOR", "L");
		wiMap.put("PHYSICALPREDECESSOR", "P");
		wiMap.put("WIS_ORIGINCARRIERSLOT", "s");

		final Collection<Map<String, Object>> autodbEciWIMessageMap = new ArrayList<Map<String, Object>>(1);
		autodbEciWIMessageMap.add(wiMap);

		final Map<String, Object> newAgvOrdersMessageMap = new HashMap<String, Object>(16);
		newAgvOrdersMessageMap.put("AGVORD_ORDERVERSION", 1L);
		newAgvOrdersMessageMap.put("AGVORD_COMMANDGKEY", 1);
		newAgvOrdersMessageMap.put("AGVORD_CHEID", "1");
		newAgvOrdersMessageMap.put("AGVORD_DESTDOOR1", "Door");
		newAgvOrdersMessageMap.put("AGVORD_PLANNEDDESTINATION", "DEST");
		newAgvOrdersMessageMap.put("AGVORD_CONTAINERID1", "CID");
		newAgvOrdersMessageMap.put("AGVORD_STATUS", "ENTERED");
		newAgvOrdersMessageMap.put("AGVORD_COMMANDVERSION", 0L);
		newAgvOrdersMessageMap.put("AGVORD_CONTAINERWIREF1", "1");
		newAgvOrdersMessageMap.put("AGVORD_WAREF", "22");
		newAgvOrdersMessageMap.put("AGVORD_AGVORDERTYPE", "type");
		newAgvOrdersMessageMap.put("WI_CONTAINER", autodbEciWIMessageMap);

		final String endpointAddress = "vm://insertAgvOrderAndWIStatusSparcsFlowFirstEndpoint";
		_muleTestContextManager.sendMuleMessage(endpointAddress, newAgvOrdersMessageMap);
	}

        @Deprecated
        public void testControlJdbcPollingEndpoint() throws Exception
        {
            // Requires exactly one adapter id configured for type "autodb" and name "teams", then
            // opens a database helper on that adapter's JDBC connection.
            final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
            final JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, eciAdapterId);
            final EcsDbDatabaseHelper autodbDatabaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);
            try
            {
                    autodbDatabaseHelper.execute("create table test_table(a int)");

                    final int numberToInsert = 2675004;
                    autodbDatabaseHelper.execute(String.format("insert into test_table values(%s)", numberToInsert));
            }
            catch (BizFailure inBizFailure)
            {
                    // Only a BizFailure whose cause is a SQLException is logged and the test goes
                    // on to polling; any other BizFailure propagates and the test ends there.
                    if (SQLException.class.isInstance(inBizFailure.getCause()))
                    {
                            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inBizFailure, "ignored"), inBizFailure);
                    }
                    else
                    {
                            throw inBizFailure;
                    }
            }

            try
            {
                    _muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-tests-polling-jdbc.xml");
                    final MuleClient client = _muleTestContextManager.getMuleClient();

                    _muleTestContextManager.startMuleContext();

                    // The registry entry "queue" is the blocking queue filled by the polling flow;
                    // the assertion requires it to be configured.
                    final BlockingQueue<?> polledRecordQueue = (BlockingQueue<?>)client.getMuleContext().getRegistry().get("queue");
                    assertNotNull(polledRecordQueue);

                    final Object allMessageReply = _muleTestContextManager.sendMuleMessage("vm://queryTestTableFlowEndpoint", "");

                    LogUtils.forceLogAtInfo(LOGGER, String.format("reply(%s)", allMessageReply));

                    LogUtils.forceLogAtInfo(LOGGER, "starting wait");
                    final long endTime = ArgoUtils.timeNowMillis() + MAX_WAIT_MILLIS;
                    // Drains the queue: each poll waits up to 1 s, and the loop ends at the first
                    // empty poll or after MAX_WAIT_MILLIS in total. Polled entries are discarded.
                    while (ArgoUtils.timeNowMillis() < endTime)
                    {
                            final Object entry = polledRecordQueue.poll(1, TimeUnit.SECONDS);
                            if (entry == null)
                            {
                                    break;
                            }

                    }
                    LogUtils.forceLogAtInfo(LOGGER, "ending wait");
            }
            catch (Throwable inThrowable)
            {
                    // Logs the throwable and rethrows it unchanged, so the test still fails after
                    // the cause is recorded.
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inThrowable, "re-throwing"), inThrowable);
                    throw inThrowable;
            }
            finally
            {
                    // Runs whether the block above succeeded or threw, so the table is dropped
                    // after each run.
                    autodbDatabaseHelper.execute("drop table test_table");
            }
        }

	// Starts the routing configuration and sleeps 20 s so its inbound endpoints can run; nothing
	// is sent or asserted.
	public void testEndpointInboundRouting() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-jdbc-connector-routing.xml");
		_muleTestContextManager.startMuleContext();

		Thread.sleep(20000);
	}

	// Sends the same two adapter messages 1000 times each, first through one routing endpoint that
	// picks the adapter from the message, then through one direct endpoint per adapter. Both
	// phases are timed, and the two result lists must have the same shape and be equal.
	public void testEndpointOutboundRouting() throws Exception
	{
		_muleTestContextManager.loadMuleContext("testdata/esb/autodb/mule-reverse-engineering-jdbc-connector-routing.xml");
		_muleTestContextManager.startMuleContext();

		final SystemResourceUsageProbe systemResourceUsageProbe = new SystemResourceUsageProbe("RESOURCE_CLOCK_TIME_MILLIS");
		// The two messages differ only in eciAdapterId, and the same map objects are reused for
		// every send.
		final Map<String, Object> testMessageAdapter1 = getTestEciMessage(ECI_ADAPTERID_1);
		final Map<String, Object> testMessageAdapter2 = getTestEciMessage(ECI_ADAPTERID_2);

		final int numberOfIterations = 1000;

		//indirect mode using routing property
		final int expectedIndirectResultsSize = 2 * numberOfIterations;
		// 2 × 1000 = 2000 replies per phase, alternating adapter 1 then adapter 2.
		final Collection<Object> indirectResults = new ArrayList<Object>(expectedIndirectResultsSize);
		{
			// Each phase brackets its loop with observeInitialResourceUsage and
			// observeFinalResourceUsage and logs the probe.
			systemResourceUsageProbe.observeInitialResourceUsage();
			for (int i = 0; i < numberOfIterations; ++i)
			{
				indirectResults.add(_muleTestContextManager.sendMuleMessage("vm://routeMessageToAdapterFlowEndpoint", testMessageAdapter1));
				indirectResults.add(_muleTestContextManager.sendMuleMessage("vm://routeMessageToAdapterFlowEndpoint", testMessageAdapter2));
			}
			systemResourceUsageProbe.observeFinalResourceUsage();

			LogUtils.forceLogAtDebug(LOGGER, String.format("route(%s)", systemResourceUsageProbe));
		}

		//direct mode using local property
		final int expectedDirectResultsSize = 2 * numberOfIterations;
		final Collection<Object> directResults = new ArrayList<Object>(expectedDirectResultsSize);
		{
			systemResourceUsageProbe.observeInitialResourceUsage();
			for (int i = 0; i < numberOfIterations; ++i)
			{
				directResults.add(_muleTestContextManager.sendMuleMessage("vm://deliverMessageToEndpoint1FlowEndpoint", testMessageAdapter1));
				directResults.add(_muleTestContextManager.sendMuleMessage("vm://deliverMessageToEndpoint2FlowEndpoint", testMessageAdapter2));
			}
			systemResourceUsageProbe.observeFinalResourceUsage();

			LogUtils.forceLogAtDebug(LOGGER, String.format("deliver(%s)", systemResourceUsageProbe));
		}

		//compare results of the routed and the direct endpoints
		assertPairedAdapterResults("results from direct endpoints", directResults);
		assertPairedAdapterResults("results from routed endpoint", indirectResults);

		assertEquals(expectedDirectResultsSize, directResults.size());
		assertEquals(expectedIndirectResultsSize, indirectResults.size());
		// ArrayList equality compares element by element in order, so each routed reply must equal
		// the direct reply sent at the same position.
		assertEquals(directResults, indirectResults);
	}

	@SuppressWarnings({"MagicCharacter", "MagicNumber"})
	public void testLoadingScratchpadDocument() throws Exception
	{
		// Both configuration files are given in one comma-separated string rather than as separate
		// arguments.
		_muleTestContextManager.loadMuleContext("esb/dbecsref/eci-dbecsref-sql.xml,esb/dbecsref/scratchpad.xml");
		_muleTestContextManager.startMuleContext();

		final Object dbecsrefAdapterids = _muleTestContextManager.lookupMuleObject("dbecsref-adapterids");
		LogUtils.forceLogAtDebug(LOGGER, String.format("dbecsrefAdapterids(%s)", dbecsrefAdapterids));
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		// Raises the logger to INFO only when INFO is currently disabled, so the START and END
		// lines are always written.
		if (!LOGGER.isInfoEnabled())
		{
			LOGGER.setLevel(Level.INFO);
		}

		LOGGER.info(String.format("START: %s", getName()));
	}

	@Override
	protected void tearDown() throws Exception
	{
		// Stops the context after every test, including tests that restart it or never stop it;
		// the context is not unloaded here.
		_muleTestContextManager.stopMuleContext();

		LOGGER.info(String.format("END: %s", getName()));
		super.tearDown();
	}

	// Reads the results two at a time, requiring the first of each pair to come from adapter 1 and
	// the second from adapter 2. An odd count makes the second next() throw
	// NoSuchElementException.
	private static void assertPairedAdapterResults(@NotNull final String inMessage, @NotNull final Iterable<Object> inResults)
	{
		LogUtils.forceLogAtDebug(LOGGER, String.format("assertPairedAdapterResults(%s)", inMessage));

		final Iterator<Object> resultIterator = inResults.iterator();
		while (resultIterator.hasNext())
		{
			assertRoutedAdapterMessageResult(resultIterator.next(), ECI_ADAPTERID_1);
			assertRoutedAdapterMessageResult(resultIterator.next(), ECI_ADAPTERID_2);
		}

	}

	// Builds an ECI message for the "fn1" message type with only eciAdapterId set, and returns the
	// mutator's message map.
	@NotNull
	private static Map<String, Object> getTestEciMessage(@NotNull final CharSequence inAdapterId)
	{
		final EciMessageMutator eciMessageMutator = new EciMessageMutator("fn1");
		eciMessageMutator.setEciMessageField("eciAdapterId", inAdapterId);
		return eciMessageMutator.getEciMessage();
	}

	// A result must be a list holding exactly one map whose "value" entry is a String containing
	// the adapter id. For example, a reply for "ecsdbref1" passes only if that value includes
	// "ecsdbref1".
	private static void assertRoutedAdapterMessageResult(@NotNull final Object inAdapterMessageResult, @NotNull final CharSequence inAdapterId)
	{
		assertTrue(inAdapterMessageResult instanceof List);
		final List<?> resultList = (List)inAdapterMessageResult;
		assertEquals(1, resultList.size());
		final Object listEntry = resultList.get(0);
		assertTrue(listEntry instanceof Map);
		final Map<?, ?> listEntryMap = (Map)listEntry;
		final Object listEntryMapValue = listEntryMap.get("value");
		assertTrue(listEntryMapValue instanceof String);
		final String listEntryMapValueString = (String)listEntryMapValue;
		assertTrue(listEntryMapValueString.contains(inAdapterId));
	}

	private static final Logger LOGGER = Logger.getLogger(MuleReverseEngineeringTests.class);
	// Upper bound of 10 s shared by the SQL-collector wait and the polling-queue drain.
	private static final long MAX_WAIT_MILLIS = 10000L;
	// Registry name of the drive-time status loader whose writer testLoadDriveTimeStatusData
	// wraps.
	private static final String DTS_ENTRY_PROCESSOR_BEAN_NAME = "dtsEntryProcessorBean";
	// Neither id is a substring of the other, so the contains check in
	// assertRoutedAdapterMessageResult tells the two adapters apart.
	private static final CharSequence ECI_ADAPTERID_1 = "ecsdbref1";
	private static final CharSequence ECI_ADAPTERID_2 = "ecsdbref2";

	// Owns the Mule context used by the current test; each test method runs on its own TestCase
	// instance, so each gets its own manager.
	private final MuleTestContextManager _muleTestContextManager = new MuleTestContextManager();
}
