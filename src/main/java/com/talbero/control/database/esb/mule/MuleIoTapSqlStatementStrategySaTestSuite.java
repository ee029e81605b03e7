/*
 * Runs one message through a JDBC connector inside an otherwise empty Mule context and checks what
 * the query and result tap reports. The strategy factory gets a tap wrapper whose two subscriber
 * lists both write into one shared event collection, and the "test" statement type is overridden
 * with a stub strategy that records its own event and echoes the parameters back. After the
 * context stops, the test checks the echoed result and the order, size and content of the three
 * recorded events.
 */
package com.talbero.control.database.esb.mule;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

public class MuleIoTapSqlStatementStrategySaTestSuite extends BaseTestCase {
    public MuleIoTapSqlStatementStrategySaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * The test expects exactly three events, in this order: a query event holding the connector
     * name and an execution instance; the stub strategy's event holding the connector name,
     * endpoint URI and payload; and a result event holding the connector name, an execution
     * instance and the result rows.
     */
    public void fixmetestsBasicSubscriptions() throws TimeoutException, InterruptedException, MuleException {
        // Both subscribers and the stub strategy append to this one collection, so it records
        // every event in arrival order, including any null array a subscriber is given.
        final Collection<Object[]> eventsReceived = new LinkedList<>();
        final EciDbSqlStatementStrategyFactory sqlStatementStrategyFactory = new EciDbSqlStatementStrategyFactory();

        // The two subscribers behave the same and differ only in the name written to the log.
        sqlStatementStrategyFactory.setStrategyWrapperFactoryFns(ImmutableList.of(
                new MuleIoTapSqlStatementStrategyWrapperFactoryFn(
                        Collections.singletonList(getTestSubscriber("query", eventsReceived)),
                        Collections.singletonList(getTestSubscriber("results", eventsReceived)))));
        // The key "test" matches the first word of the testQuery statement. Only this stub
        // produces a three-element event holding the endpoint URI, so the second recorded event
        // shows that the override ran.
        sqlStatementStrategyFactory.setSqlStatementTypeStrategyOverrides(
                Collections.singletonMap("test", getTestSqlStatementStrategy(eventsReceived)));

        final MuleTestContextManager muleTestContextManager = new MuleTestContextManager();

        // The connector is added after the empty context is loaded and before the context is
        // started.
        muleTestContextManager.loadEmptyContext();

        final String testJdbcConnectorName = "testJdbcConnector";

        // A bare mock DataSource is enough because the stub strategy below never touches it. Each
        // #[map-payload:kN] expression names a key of the map sent as payload below.
        MuleTestJdbcUtils.addJdbcConnector(
                muleTestContextManager.getMuleClient().getMuleContext(),
                testJdbcConnectorName,
                EasyMock.createMock(DataSource.class),
                ImmutableMap.of("testQuery","test values(#[map-payload:k1],#[map-payload:k2],#[map-payload:k3])"),
                sqlStatementStrategyFactory);
        muleTestContextManager.startMuleContext();

        final ImmutableMap<String, String> queryInput = ImmutableMap.of(
                "k1", "k1v",
                "k2", "k2v",
                "k3", "k3v");
        // The address names the query key registered above. The reply is the payload the stub
        // strategy set.
        final Object queryResult = muleTestContextManager.sendMuleMessage("jdbc://testQuery", queryInput);

        muleTestContextManager.stopMuleContext();

        if (LOGGER.isDebugEnabled())
            LOGGER.debug(String.format("queryResult(%s), eventsReceived(%s)", queryResult,
                    Arrays.deepToString(eventsReceived.toArray(new Object[eventsReceived.size()]))));

        // The stub wraps the input map in a one-element list, so the expected value has that same
        // shape. List equality compares elements, so any List reply holding an equal map passes.
        final List<ImmutableMap<String,String>> expectedQueryResults = Collections.singletonList(queryInput);

        assertEquals("wrong query result", expectedQueryResults, queryResult);
        assertEquals("wrong number of events received", 3, eventsReceived.size());

        final Iterator<Object[]> eventsReceivedIterator = eventsReceived.iterator();
        final Object[] firstEventReceived = eventsReceivedIterator.next();
        final Object[] secondEventReceived = eventsReceivedIterator.next();
        final Object[] thirdEventReceived = eventsReceivedIterator.next();

        // The query event has two elements and the other two have three, and the index checks
        // below rely on this.
        assertEquals("wrong size for first event", 2, firstEventReceived.length);
        assertEquals("wrong size for second event", 3, secondEventReceived.length);
        assertEquals("wrong size for third event", 3, thirdEventReceived.length);

        for (final Object[] eventReceived : new Object[][] {
                firstEventReceived, secondEventReceived, thirdEventReceived
        }) {
            assertEquals("wrong connector name in event", testJdbcConnectorName, eventReceived[0]);
        }
        // The middle event comes from the stub and holds the endpoint URI at index 1, so only the
        // first and third events are checked for an execution instance.
        for (final Object[] eventReceived : new Object[][] {firstEventReceived, thirdEventReceived}) {
            assertNotNull("null event element", eventReceived);
            assertTrue("wrong type of second element in query or results event",
                    eventReceived[1] instanceof MuleSqlExecutionInstance);
        }

        // Index 2 of the result event should carry the rows the stub returned, which are the input
        // map wrapped in a list.
        assertEquals("wrong parameter values returned in result event", expectedQueryResults, thirdEventReceived[2]);
    }

    /**
     * Builds a subscriber that logs each event under inName at info level and appends the raw
     * array, null included, to inOutEvents. It always returns null.
     */
    @NotNull
    private static Function<Object[],Void> getTestSubscriber(@NotNull final String inName,
                                                             @NotNull final Collection<Object[]> inOutEvents) {
        return new Function<Object[], Void>() {
            @Override
            @Nullable
            public Void apply(@Nullable Object[] inEventData) {
                LogUtils.forceLogAtInfo(LOGGER, String.format("subscriber(%s) received event(%s)",
                        inName, inEventData == null ? null : Collections.singletonList(inEventData)));

                inOutEvents.add(inEventData);

                return null;
            }
        };
    }

    /**
     * Builds a strategy that runs no SQL. It records the connector name, the endpoint URI and the
     * incoming payload, then returns the same message with its payload replaced by a one-element
     * list holding the original payload.
     */
    @NotNull
    private static SqlStatementStrategy getTestSqlStatementStrategy(@NotNull final Collection<Object[]> inOutEvents) {
        return new SqlStatementStrategy() {
            @Override
            public MuleMessage executeStatement(@NotNull JdbcConnector inConnector,
                                                @NotNull ImmutableEndpoint inEndpoint,
                                                @NotNull MuleEvent inEvent,
                                                long inTimeout) throws Exception {
                final MuleMessage message = inEvent.getMessage();
                final Object queryParameters = message.getPayload();
                final Object[] executionEventData = new Object[] {
                        inConnector.getName(), inEndpoint.getEndpointURI(), queryParameters};

                LogUtils.forceLogAtInfo(LOGGER, String.format("testSqlStatementStrategy(%s)",
                        Collections.singletonList(executionEventData)));

                inOutEvents.add(executionEventData);

                // this is just to make the JDBC connector's payload check out in the test results
                message.setPayload(Collections.singletonList(queryParameters));

                // The caller gets back the very message it passed in, changed in place.
                return message;
            }
        };
    }

    private static final Logger LOGGER = Logger.getLogger(MuleIoTapSqlStatementStrategySaTestSuite.class);
}
