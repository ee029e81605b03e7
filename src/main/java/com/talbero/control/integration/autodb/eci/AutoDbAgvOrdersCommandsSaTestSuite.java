/*
 * Integration tests for the autodb ECI path. Each test sends payload maps through the ESB client
 * to named endpoints (jdbc statement keys and one vm endpoint), then reads the tables back through
 * the database helper and asserts column values. Every test first calls failIfNoAutoDbOrTeamsEci
 * and setUpTestData. setUpTestData loads the helper fields and truncates AGV_ORDERS and
 * AGV_COMMANDS, so the later one-row assertions hold. The concurrent test sends one shared payload
 * from five tasks and expects five AGV_ORDERS rows but only one QC_WORK_QUEUE_STATUS row.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciTestHelper;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public class AutoDbAgvOrdersCommandsSaTestSuite extends AutoDbTestCase {

	/**
	 * Returns every row of AGV_ORDERS. getAgvRecord then demands exactly one row, which depends on
	 * the truncation done in setUpTestData.
	 */
	private static final String AGV_ORDERS_SELECT_QUERY = "select * from AGV_ORDERS";
    /**
     * Read only by the concurrent test, which truncates this table itself because setUpTestData
     * leaves it alone.
     */
    private static final String QC_WORK_QUEUE_STATUS_SELECT_QUERY = "select * from QC_WORK_QUEUE_STATUS";

    /**
     * Written into AGV_ORDERS through DbEcsTestMethods.wrap, but the select result is compared
     * against the unwrapped constant.
     */
    private static final String PROBLEM_DESCRIPTION = "PCDesc";
	private static final String PLANNED_DESTINATION = "PlannedDest";
	/**
	 * Used as AGVORD_CHEID in the order payload and as the CHE id of the AGV_COMMANDS row. It is
	 * expected back as CHE_ID and AGVCOM_CHEID.
	 */
	private static final String AGV_ORDERS_CHE_ID = "AGV01";
	private static final String INSERT_AGV_ORDERS_JDBC_ENDPOINT = "jdbc://insertAgvOrderStmtKey";
    private static final String INSERT_OR_UPDATE_AGV_ORDER_SPARCS_ENDPOINT = "vm://insertOrUpdateAgvOrderSparcsEndpoint";
	private static final String SELECT_AGV_COMMANDS_JDBC_ENDPOINT = "jdbc://selectAgvCommandUpdatesQueryKey";

    /**
     * Null until setUpTestData runs, so each test must call that method before touching this field
     * or _autoDbHelper.
     */
    private AutoDbEcsTestMethods _autoDbEciTestMethods;
	private EcsDbDatabaseHelper _autoDbHelper;


    public AutoDbAgvOrdersCommandsSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }


    /**
     * A test to test AGV orders insert query.
     */
    public void testInsertAgvOrder() {
        // When the autodb adapter type is not configured, a warning is logged and the test returns
        // without asserting anything.
        failIfNoAutoDbOrTeamsEci();
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb")) {
            return;
        }

        setUpTestData();

        // Insert into AGV_ORDER table.
        final Map<String, Object> agvOrdersPayload = createAgvOrdersMessagePayload();
        // The endpoint result is only checked for non-null; the real verification is the direct
        // table read that follows.
        invokeAgvOrdersStatementJdbcEndpoint(agvOrdersPayload, INSERT_AGV_ORDERS_JDBC_ENDPOINT);

        // Query AGV_ORDER from database for assertion.
        final List<Map<String, Object>> result = _autoDbHelper.queryForList(AGV_ORDERS_SELECT_QUERY);
        // Fails unless the insert produced exactly one row.
        final Map<String, Object> agvOrderQueryResult = getAgvRecord(result);
        assertAgvOrderRecords(agvOrderQueryResult);
    }

    /**
	 * This tests confirms, getting AGV Commands with respect to Agv Orders.
	 */
	public void testSelectAgvCommands() {
        failIfNoAutoDbOrTeamsEci();
        if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged("autodb")) {
			return;
		}

        setUpTestData();

        // The order gkey 738 and status ENTERED given here are what
        // assertAgvCommandsSelectQueryResult expects in both the AGVCOM_ and AGVORD_ columns.
        _autoDbEciTestMethods.insertIntoAgvCommandsTable(AGV_ORDERS_CHE_ID, 738, "ENTERED");
        _autoDbEciTestMethods.insertIntoAgvOrdersTable(DbEcsTestMethods.wrap(PROBLEM_DESCRIPTION), PLANNED_DESTINATION, 1L, "ENTERED", "DELIVER");

		// Query AGV_COMMANDS joined with AGV_ORDERS.
		final Object result = invokeAgvOrdersStatementJdbcEndpoint(null, SELECT_AGV_COMMANDS_JDBC_ENDPOINT);

		// Assert result for AGV_COMMANDS
		assertTrue(result instanceof List);
		// The unchecked cast is guarded by the instanceof assertion above. The joined query must
		// yield exactly one row.
		final Map<String, Object> agvCommandsQueryResult = getAgvRecord((List<Map<String, Object>>) result);
		assertAgvCommandsSelectQueryResult(agvCommandsQueryResult);
	}

    /**
     * Unlike the other tests, this one has no early return when the adapter-type warning is
     * logged.
     */
    public void testInsertOrUpdateAgvOrderWithQcWqStatus() throws Exception {
        failIfNoAutoDbOrTeamsEci();
        setUpTestData();
        // setUpTestData does not clear QC_WORK_QUEUE_STATUS, so this truncate is what lets the
        // single-row assertion below hold.
        _autoDbHelper.truncateTable("QC_WORK_QUEUE_STATUS");
        _autoDbHelper.truncateTable("AGV_ORDERS");
        // The same map instance is handed to all five tasks, so every send carries identical
        // content.
        final Map<String, Object> agvOrder = getAgvOrderWithQcWqStatus();

        final Callable agvOrder1 = getAgvOrderInsertTask(agvOrder);
        final Callable agvOrder2 = getAgvOrderInsertTask(agvOrder);
        final Callable agvOrder3 = getAgvOrderInsertTask(agvOrder);
        final Callable agvOrder4 = getAgvOrderInsertTask(agvOrder);
        final Callable agvOrder5 = getAgvOrderInsertTask(agvOrder);

        // All five sends run through ControlTestUtils.executeTasks. The counts below are checked
        // only after that call returns.
        executeTasks(agvOrder1, agvOrder2, agvOrder3, agvOrder4,agvOrder5);
        final List agvOrderList = _autoDbHelper.queryForList(AGV_ORDERS_SELECT_QUERY);
        // One AGV_ORDERS row is expected per send: 5 sends give 5 rows.
        assertEquals(5, agvOrderList.size());
        final List qcWqStatusList = _autoDbHelper.queryForList(QC_WORK_QUEUE_STATUS_SELECT_QUERY);
        // All five payloads carry the same work queue entry, and only one status row is expected.
        assertEquals(1, qcWqStatusList.size());
    }

    /**
     * Passes the class simple name and 10L, unchanged, to ControlTestUtils.executeTasks together
     * with the tasks.
     */
    private static void executeTasks(Callable<Object>... inTasksForConcurrentExecution) throws Exception {
        ControlTestUtils.executeTasks(AutoDbAgvOrdersCommandsSaTestSuite.class.getSimpleName(),
                10L,
                inTasksForConcurrentExecution);
    }

    /**
     * Each task makes a synchronous send to the vm endpoint using the three-argument overload. The
     * response is discarded and a fresh Object is returned instead.
     */
    private Callable<Object> getAgvOrderInsertTask(final Map<String, Object> inAgvOrder) {
        return new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                        INSERT_OR_UPDATE_AGV_ORDER_SPARCS_ENDPOINT, inAgvOrder);
                return new Object();
            }
        };
    }

    /**
     * Starts from the basic order payload and adds AGVORD_WAREF 1, QCWQ_CONTAINER and
     * WI_CONTAINER. QCWQ_CONTAINER is a one-element collection holding the work queue status map;
     * WI_CONTAINER is a one-element list holding an empty map.
     */
    private Map<String, Object> getAgvOrderWithQcWqStatus () {
        String genName = "test";
        Map<String, Object> wqStatusMap = new HashMap<String, Object>(10);
        wqStatusMap.put("WORKQUEUE", genName);
        wqStatusMap.put("MOVEKIND", "DSCH");
        wqStatusMap.put("ABOVEBELOW", "A");
        wqStatusMap.put("QCID", genName);
        wqStatusMap.put("VESSELVISIT", genName);
        wqStatusMap.put("VESSELBAY", "21");
        wqStatusMap.put("QCBOLLARD", "B");
        wqStatusMap.put("QCBOLLARDOFFSETCM", "1");
        wqStatusMap.put("WQSEQ", "1");
        wqStatusMap.put("CONFIGURATION", "CONFIGURED");
        // java.sql.Date of 1 millisecond after the epoch, used for both start and end time.
        wqStatusMap.put("STARTTIME", new Date(1));
        wqStatusMap.put("ENDTIME", new Date(1));
        wqStatusMap.put("WQSTATUS", "WORKING");
        Collection<Map<String, Object>> autodbEciWqMessageMap = new ArrayList<Map<String, Object>>(1);
        autodbEciWqMessageMap.add(wqStatusMap);

        Map<String, Object> agvOrdersPayload = createAgvOrdersMessagePayload();
        agvOrdersPayload.put("AGVORD_WAREF", 1);
        agvOrdersPayload.put("QCWQ_CONTAINER", autodbEciWqMessageMap);
        // Collections.singletonList and emptyMap are immutable, so the endpoint must not try to
        // modify this element.
        agvOrdersPayload.put("WI_CONTAINER", Collections.singletonList(Collections.emptyMap()));

        return agvOrdersPayload;
    }

    /**
	 * This API will extract agv order/command record returned after insert.
	 *
	 * @param inAgvOrderRecords agv records
	 * @return agv order map entry.
	 */
	private Map<String, Object> getAgvRecord(final List<Map<String, Object>> inAgvOrderRecords) {
		// Fails the test on zero rows and also on duplicates, so a leftover row from another test
		// shows up here.
		assertEquals(1, inAgvOrderRecords.size());
		final Map<String, Object> agvOrder = inAgvOrderRecords.get(0);
		assertNotNull(agvOrder);
		return agvOrder;
	}
	
	/**
	 * This API will assert AGV_COMMANDS 'Select' query result.
	 *
	 * @param inAgvCommandsQueryResult sql select result.
	 */
	private void assertAgvCommandsSelectQueryResult(final Map<String, Object> inAgvCommandsQueryResult) {

		// The message type comes back as agv_commands from the select endpoint, whereas the insert
		// payload uses agv_orders.
		assertEquals("agv_commands", inAgvCommandsQueryResult.get("ECIMESSAGETYPE"));
		// The command gkey 10 and versions 1 under the AGVORD_ prefix match
		// createAgvOrdersMessagePayload; the AGVCOM_ values 1 and 3 belong to the command row.
		assertEquals(10l, ((Number) inAgvCommandsQueryResult.get("AGVORD_COMMANDGKEY")).longValue());
		assertEquals(1l, ((Number) inAgvCommandsQueryResult.get("AGVCOM_COMMANDGKEY")).longValue());

		assertEquals(738l, ((Number) inAgvCommandsQueryResult.get("AGVCOM_ORDERGKEY")).longValue());
		assertEquals(738l, ((Number) inAgvCommandsQueryResult.get("AGVORD_ORDERGKEY")).longValue());

		assertEquals(3, ((Number) inAgvCommandsQueryResult.get("AGVCOM_ORDERVERSION")).intValue());
		assertEquals(1, ((Number) inAgvCommandsQueryResult.get("AGVORD_ORDERVERSION")).intValue());

		assertEquals(3, ((Number) inAgvCommandsQueryResult.get("AGVCOM_COMMANDVERSION")).intValue());
		assertEquals(1, ((Number) inAgvCommandsQueryResult.get("AGVORD_COMMANDVERSION")).intValue());

		assertEquals("ENTERED", inAgvCommandsQueryResult.get("AGVCOM_STATUS"));
		assertEquals("ENTERED", inAgvCommandsQueryResult.get("AGVORD_STATUS"));

		// The problem and destination fields are the only optional AGV_ORDERS values set by
		// insertIntoAgvOrdersTable in this test. The rest of the optional columns are expected to
		// be null.
		assertEquals(PROBLEM_DESCRIPTION, inAgvCommandsQueryResult.get("AGVORD_PROBLEMDESCRIPTION"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_PROBLEMCODE"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_PROBLEMDESCRIPTION"));

		assertEquals(PLANNED_DESTINATION, inAgvCommandsQueryResult.get("AGVORD_PLANNEDDESTINATION"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_ACTUALDESTINATION"));

		assertEquals("DELIVER", inAgvCommandsQueryResult.get("AGVORD_AGVORDERTYPE"));

		assertNull(inAgvCommandsQueryResult.get("AGVORD_WORKQUEUE"));
		assertNull(inAgvCommandsQueryResult.get("AGVORD_CONTAINERID1"));
		assertNull(inAgvCommandsQueryResult.get("AGVORD_CONTAINERWIREF1"));
		assertNull(inAgvCommandsQueryResult.get("AGVORD_DESTDOOR1"));

		assertNull(inAgvCommandsQueryResult.get("AGVORD_CONTAINERID2"));
		assertNull(inAgvCommandsQueryResult.get("AGVORD_CONTAINERWIREF2"));
		assertNull(inAgvCommandsQueryResult.get("AGVORD_DESTDOOR2"));

		// Read through Number because the driver may return Integer, Long or BigDecimal for
		// numeric columns.
		assertEquals(1l, ((Number) inAgvCommandsQueryResult.get("AGVORD_WAREF")).longValue());
		assertNull(inAgvCommandsQueryResult.get("AGVORD_BYPASSSEQUENCE"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_ETA"));
		assertNull(inAgvCommandsQueryResult.get("AGVORD_PTA"));
		// The F and R values are the positions on the AGV; they are checked the same way in
		// assertAgvOrderRecords.
		assertEquals("F", inAgvCommandsQueryResult.get("AGVORD_POSONAGV1"));
		assertEquals("R", inAgvCommandsQueryResult.get("AGVORD_POSONAGV2"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_TIMEATDESTINATION"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_TIMEOFORIGINEXIT"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_QCREFERENCEID1"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_FINALLOCATION1"));
		assertNull(inAgvCommandsQueryResult.get("QCCOMMANDS1_REFERENCEID"));
		assertNull(inAgvCommandsQueryResult.get("QCCOM_CONTAINER_LAST_LOCATION1"));
		assertNull(inAgvCommandsQueryResult.get("QCORDERS1_CONTAINERID"));
		assertNull(inAgvCommandsQueryResult.get("QCORDERS1_STATUS"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_QCREFERENCEID2"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_FINALLOCATION2"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_PARALLELBUFENTRY"));
		assertNull(inAgvCommandsQueryResult.get("AGVCOM_PARALLELBUFEXIT"));

		// The CHE id appears only on the command side of the joined row.
		assertEquals(AGV_ORDERS_CHE_ID, inAgvCommandsQueryResult.get("AGVCOM_CHEID"));

		assertNull(inAgvCommandsQueryResult.get("QCCOMMANDS2_REFERENCEID"));
		assertNull(inAgvCommandsQueryResult.get("QCCOM_CONTAINER_LAST_LOCATION2"));
		assertNull(inAgvCommandsQueryResult.get("QCORDERS2_CONTAINERID"));
		assertNull(inAgvCommandsQueryResult.get("QCORDERS2_STATUS"));
	}

	/**
	 * A method to assert AGV orders insert query.
	 *
	 * @param inAgvOrderRecord agv order information.
	 */
	private void assertAgvOrderRecords(final Map<String, Object> inAgvOrderRecord) {
		// Most expected values echo createAgvOrdersMessagePayload: command gkey 10, both versions
		// 1, the CHE id, ENTERED, DELIVER, F and R. ORDER_GKEY is not supplied by that payload.
		assertEquals(10l, ((Number) inAgvOrderRecord.get("COMMAND_GKEY")).longValue());
		assertEquals(1l, ((Number) inAgvOrderRecord.get("ORDER_GKEY")).longValue());
		assertEquals(1, ((Number) inAgvOrderRecord.get("ORDER_VERSION")).intValue());
		assertEquals(1, ((Number) inAgvOrderRecord.get("COMMAND_VERSION")).intValue());
		assertEquals(AGV_ORDERS_CHE_ID, inAgvOrderRecord.get("CHE_ID"));
		assertEquals("ENTERED", inAgvOrderRecord.get("STATUS"));
		// Fields absent from the payload map are expected to be stored as null.
		assertNull(inAgvOrderRecord.get("PROBLEM_DESCRIPTION"));
		assertNull(inAgvOrderRecord.get("PLANNED_DESTINATION"));
		assertEquals("DELIVER", inAgvOrderRecord.get("AGV_ORDER_TYPE"));
		assertNull(inAgvOrderRecord.get("WORK_QUEUE"));
		assertNull(inAgvOrderRecord.get("CONTAINER_ID_1"));
		assertNull(inAgvOrderRecord.get("CONTAINER_WI_REF_1"));
		assertNull(inAgvOrderRecord.get("DEST_DOOR_1"));
		assertNull(inAgvOrderRecord.get("CONTAINER_ID_2"));
		assertNull(inAgvOrderRecord.get("CONTAINER_WI_REF_2"));
		assertNull(inAgvOrderRecord.get("DEST_DOOR_2"));
		// Null here because AGVORD_WAREF is added only by getAgvOrderWithQcWqStatus, not by the
		// basic payload.
		assertNull(inAgvOrderRecord.get("WA_REF"));
		assertNull(inAgvOrderRecord.get("BYPASS_SEQUENCE"));
		assertNull(inAgvOrderRecord.get("PTA"));
		assertEquals("F", inAgvOrderRecord.get("POS_ON_AGV_1"));
		assertEquals("R", inAgvOrderRecord.get("POS_ON_AGV_2"));
	}

	/**
	 * Create a agv orders map.
	 *
	 * @return Agv order object
	 */
	private static Map<String, Object> createAgvOrdersMessagePayload() {

		// A fresh mutable HashMap is built on each call, so getAgvOrderWithQcWqStatus can add keys
		// without affecting any other caller.
		final Map<String, Object> agvOrdersPayload = new HashMap<String, Object>();
		agvOrdersPayload.put("ECIMESSAGETYPE", "agv_orders");
		agvOrdersPayload.put("AGVORD_COMMANDGKEY", 10l);
		agvOrdersPayload.put("AGVORD_ORDERVERSION", 1);
		agvOrdersPayload.put("AGVORD_COMMANDVERSION", 1);
		agvOrdersPayload.put("AGVORD_CHEID", AGV_ORDERS_CHE_ID);
		agvOrdersPayload.put("AGVORD_STATUS", "ENTERED");
		agvOrdersPayload.put("AGVORD_AGVORDERTYPE", "DELIVER");
		agvOrdersPayload.put("AGVORD_POSONAGV1", "F");
		agvOrdersPayload.put("AGVORD_POSONAGV2", "R");

		return agvOrdersPayload;
	}

	/**
	 * Clear the AGV_ORDERS and AGV_COMMANDS tables.
	 */
	private void setUpTestData() {
		// Get default object from super class, to perform checks later.
		_autoDbEciTestMethods = getAutoDbEciTestMethods();
		// Both helper fields are assigned before any table is touched; the tests use them after
		// this method returns.
		_autoDbHelper = _autoDbEciTestMethods.getDatabaseHelper();

		// Clear AGV_ORDERS table.
		_autoDbHelper.truncateTable("AGV_ORDERS");

		// Clear AGV_COMMANDS table.
		_autoDbHelper.truncateTable("AGV_COMMANDS");
	}

	/**
	 * Invoke the given JDBC statement endpoint.
	 *
	 * @param inAgvOrdersPayload agv order details.
	 * @param inJdbcEndpoint statement endpoint.
	 * @return notification response.
	 */
	private static Object invokeAgvOrdersStatementJdbcEndpoint(final Map<String, Object> inAgvOrdersPayload, final String inJdbcEndpoint) {
		// Sends synchronously under the CONTROL configuration with a null fourth argument. A null
		// response fails the test right here, and a non-null one is returned as-is for the caller
		// to cast.
		final Object result = ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
				inJdbcEndpoint, inAgvOrdersPayload, null);
		assertNotNull(result);
		return result;
	}
}
