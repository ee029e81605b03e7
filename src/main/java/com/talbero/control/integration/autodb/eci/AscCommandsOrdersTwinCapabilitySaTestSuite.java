/*
 * Integration tests that write ASC command and order rows into the database and read them back,
 * both by direct SQL and through named JDBC endpoints reached by a synchronous ESB notification.
 * Each test runs the inherited AutoDB/ECI guards first and returns early when the adapter type is
 * reported as not initialized. Commands are inserted with raw SQL and their generated key is
 * polled back; orders go through the insert endpoint, optionally linked to that key. Returned rows
 * are located by the fixed container pair TEST000001/TEST000002 and compared field by field
 * against the same literals the inserts wrote.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AscCommandsOrdersTwinCapabilitySaTestSuite extends AutoDbTestCase {
    /**
     * Endpoint keys passed as the target of the ESB notification in invokeJdbcEndpoint; the
     * updates query takes no payload, the gkey query takes ASCCOM_COMMANDGKEY and the insert takes
     * an ASCORD_ keyed map.
     */
    private static final String JDBC_ASC_COMMANDS_QUERY_UPDATES = "jdbc://selectAscCommandUpdatesQueryKey";
    private static final String JDBC_ASC_COMMANDS_QUERY_GKEY = "jdbc://selectAscCommandEntryByGkeyQueryKey";
    private static final String JDBC_ASC_ORDERS_INSERT = "jdbc://insertAscOrderStmtKey";

    public AscCommandsOrdersTwinCapabilitySaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Inserts an order with no command key, reads back every asc_orders row by a polled SQL
     * select, and uses findRecord to pick the test row, since the table may already hold other
     * rows.
     */
    public void testInsertAscOrderStmtKey() {
        failIfNoAutoDbOrTeamsEci();

        if(isAutoDbEciAdapterTypeNotInitialized(LOGGER)){
            return;
        }

        // Passing null leaves ASCORD_COMMANDGKEY out of the payload entirely instead of mapping it
        // to null.
        insertAscOrders(null);
        List<Map<String, Object>> response = selectAscOrdersRecords();

        assertNotNull(response);
        assertFalse(response.isEmpty());

        Map<String, Object> ascOrder = findRecord(response);
        assertNotNull(ascOrder);

        assertAscOrderValues(ascOrder);
    }

    /**
     * Inserts a command, then queries it through the gkey endpoint using the key the database
     * assigned; the test requires exactly one row back for that key.
     */
    public void testSelectAscCommandEntryByGkeyQueryKey() {
        failIfNoAutoDbOrTeamsEci();

        if(isAutoDbEciAdapterTypeNotInitialized(LOGGER)){
            return;
        }

        Long commandGkey = insertAscCommandAndRetrieveCommandGkey();

        Map<String, Object> payload = new HashMap<>();
        payload.put("ASCCOM_COMMANDGKEY", commandGkey);
        // The endpoint returns a list of row maps; the unchecked cast relies on that shape, and a
        // different return type fails here with a ClassCastException.
        List<Map<String, Object>> response = (List<Map<String, Object>>) invokeJdbcEndpoint(JDBC_ASC_COMMANDS_QUERY_GKEY, payload);

        assertNotNull(response);
        assertEquals(1, response.size());

        Map<String, Object> ascCommand = response.get(0);
        assertAscCommandValues(ascCommand);
    }

    /**
     * Links an order to a freshly inserted command, then calls the updates query with a null
     * payload; each returned row carries both ASCCOM_ and ASCORD_ columns, so both assert helpers
     * run against the same map.
     */
    public void testSelectAscCommandUpdatesQueryKey() {
        failIfNoAutoDbOrTeamsEci();

        if(isAutoDbEciAdapterTypeNotInitialized(LOGGER)){
            return;
        }

        Long commandGkey = insertAscCommandAndRetrieveCommandGkey();
        insertAscOrders(commandGkey);

        List<Map<String, Object>> response = (List<Map<String, Object>>)invokeJdbcEndpoint(JDBC_ASC_COMMANDS_QUERY_UPDATES, null);

        assertNotNull(response);
        assertFalse(response.isEmpty());

        // findRecord uses the ASCCOM_ container columns here unless the first row's ECIMESSAGETYPE
        // is exactly "ASC_ORDERS".
        Map<String, Object> values = findRecord(response);
        assertNotNull(values);

        assertAscCommandValues(values);
        assertAscOrderValues(values);
    }

    /**
     * Expected values mirror the VALUES list in insertAscCommandAndRetrieveCommandGkey, so a
     * change to either side must be made in both. Numbers go through Number.longValue so the check
     * holds whether the driver yields Integer, Long or BigDecimal; e.g. a BigDecimal 3000 still
     * compares equal to 3000L.
     */
    private void assertAscCommandValues(Map<String, Object> inAscCommand){
        assertEquals(2L, ((Number) inAscCommand.get("ASCCOM_COMMANDVERSION")).longValue());
        assertEquals("COMPLETE", inAscCommand.get("ASCCOM_STATUS"));
        assertEquals("TEST000001", inAscCommand.get("ASCCOM_CONTAINERID"));
        assertEquals("YARD.01ASC.1.008.1", inAscCommand.get("ASCCOM_ORIGIN"));
        assertEquals("YARD.01ASC.1.018.1", inAscCommand.get("ASCCOM_ACTUALDESTINATION"));
        assertEquals(3000L, ((Number) inAscCommand.get("ASCCOM_MEASUREDWEIGHTKG")).longValue());
        assertEquals("TEST000002", inAscCommand.get("ASCCOM_CONTAINERID2"));
        assertEquals("YARD.01ASC.1.008.2", inAscCommand.get("ASCCOM_ORIGIN2"));
        assertEquals("YARD.01ASC.1.018.2", inAscCommand.get("ASCCOM_ACTUALDESTINATION2"));
        assertEquals(3000L, ((Number) inAscCommand.get("ASCCOM_MEASUREDWEIGHTKG2")).longValue());
    }

    /**
     * Expected values mirror the payload built in insertAscOrders; the payload sends ints such as
     * 200 and 4500, and the longValue conversion lets them compare against long literals. The
     * version fields and command key are not checked.
     */
    private void assertAscOrderValues(Map<String, Object> inAscOrder){
        assertEquals("ASC01", inAscOrder.get("ASCORD_CHEID"));
        assertEquals("COMPLETE", inAscOrder.get("ASCORD_STATUS"));
        assertEquals("TEST000001", inAscOrder.get("ASCORD_CONTAINERID"));
        assertEquals("TEST000002", inAscOrder.get("ASCORD_CONTAINERID2"));
        assertEquals(11402L, ((Number) inAscOrder.get("ASCORD_CONTAINERWIREF")).longValue());
        assertEquals(11402L, ((Number) inAscOrder.get("ASCORD_CONTAINERWIREF2")).longValue());
        assertEquals("YARD.01ASC.1.008.1", inAscOrder.get("ASCORD_ORIGIN"));
        assertEquals("YARD.01ASC.1.008.2", inAscOrder.get("ASCORD_ORIGIN2"));
        assertEquals(200L, ((Number) inAscOrder.get("ASCORD_ORIGFLOORHEIGHTCM")).longValue());
        assertEquals(200L, ((Number) inAscOrder.get("ASCORD_ORIGFLOORHEIGHTCM2")).longValue());
        assertEquals(0L, ((Number) inAscOrder.get("ASCORD_ORIGVEHICLETYPE")).longValue());
        assertEquals(1L, ((Number) inAscOrder.get("ASCORD_ORIGPOSTRUCK")).longValue());
        assertEquals(3L, ((Number) inAscOrder.get("ASCORD_ORIGPOSTRUCK2")).longValue());
        assertEquals(4500L, ((Number) inAscOrder.get("ASCORD_ORIGCENTERTOCHSBACKMM")).longValue());
        assertEquals(4500L, ((Number) inAscOrder.get("ASCORD_ORIGCENTERTOCHSBACKMM2")).longValue());
        assertEquals("YARD.01ASC.1.018.1", inAscOrder.get("ASCORD_PLANNEDDESTINATION"));
        assertEquals("YARD.01ASC.1.018.2", inAscOrder.get("ASCORD_PLANNEDDESTINATION2"));
        assertEquals(200L, ((Number) inAscOrder.get("ASCORD_DESTFLOORHEIGHTCM")).longValue());
        assertEquals(200L, ((Number) inAscOrder.get("ASCORD_DESTFLOORHEIGHTCM2")).longValue());
        assertEquals(0L, ((Number) inAscOrder.get("ASCORD_DESTVEHICLETYPE")).longValue());
        assertEquals(1L, ((Number) inAscOrder.get("ASCORD_DESTPOSTRUCK")).longValue());
        assertEquals(3L, ((Number) inAscOrder.get("ASCORD_DESTPOSTRUCK2")).longValue());
        assertEquals(4500L, ((Number) inAscOrder.get("ASCORD_DESTCENTERTOCHSBACKMM")).longValue());
        assertEquals(4500L, ((Number) inAscOrder.get("ASCORD_DESTCENTERTOCHSBACKMM2")).longValue());
        assertEquals(10044L, ((Number) inAscOrder.get("ASCORD_WAREF")).longValue());
        assertEquals("LOWROW", inAscOrder.get("ASCORD_DOORDIRECTIONINYARD"));
        assertEquals("LOWROW", inAscOrder.get("ASCORD_DOORDIRECTIONINYARD2"));
    }

    /**
     * COMMAND_GKEY is not in the column list, so its value is assigned by the database, and the
     * method reads it back by selecting on the container pair instead of taking it from the
     * insert.
     */
    private Long insertAscCommandAndRetrieveCommandGkey() {
        String sql = "INSERT INTO ASC_COMMANDS (" +
                "       COMMAND_VERSION, " +
                "       ORDER_VERSION, " +
                "       CHE_ID, " +
                "       STATUS, " +
                "       ORIGIN, " +
                "      ORIGIN_2, " +
                "       ACTUAL_DESTINATION, " +
                "       ACTUAL_DESTINATION_2, " +
                "       MEASURED_WEIGHT_KG, " +
                "       MEASURED_WEIGHT_KG_2, " +
                "      CONTAINER_ID, " +
                "       CONTAINER_ID_2, " +
                "       ORDER_PROGRESS " +
                ")" +
                "VALUES (" +
                "       2, " +
                "       2, " +
                "       'ASC01', " +
                "       'COMPLETE', " +
                "       'YARD.01ASC.1.008.1', " +
                "       'YARD.01ASC.1.008.2', " +
                "       'YARD.01ASC.1.018.1', " +
                "       'YARD.01ASC.1.018.2', " +
                "       3000, " +
                "       3000, " +
                "       'TEST000001', " +
                "       'TEST000002', " +
                "       'NULL' )";

        getAutoDbEciTestMethods().getDatabaseHelper().execute(sql);

        String sql1 = "SELECT COMMAND_GKEY AS ASCCOM_COMMANDGKEY FROM ASC_COMMANDS WHERE CONTAINER_ID= 'TEST000001' AND CONTAINER_ID_2 = 'TEST000002'";
        // Polls for the select result with 10000L as the wait argument, since the row may not be
        // visible immediately after the insert.
        List<Map<String, Object>> result = new AutoDbEcsTestMethods().waitForQueryResult( sql1, 10000L);

        // Guards the get(0) below, which would otherwise throw on an empty result; if several rows
        // share the container pair, the first one returned wins.
        assertFalse(result.isEmpty());

        return ((Number)result.get(0).get("ASCCOM_COMMANDGKEY")).longValue();
    }

    /**
     * Builds the order payload with ECIMESSAGETYPE "asc_orders" plus ASCORD_ fields whose names
     * match the aliases in selectAscOrdersRecords, so the same assert helper can check rows read
     * back either way.
     */
    private static void insertAscOrders(Long inCommandGkey){
        // prepare input
        Map<String, Object> payload = new HashMap<>();

        // Only a non-null key is added, so an unlinked order sends no command-key entry at all.
        if( inCommandGkey != null){
            payload.put("ASCORD_COMMANDGKEY", inCommandGkey);
        }

        payload.put("ECIMESSAGETYPE", "asc_orders");
        payload.put("ASCORD_ORDERVERSION", 1);
        payload.put("ASCORD_COMMANDVERSION", 0);
        payload.put("ASCORD_CHEID", "ASC01");
        payload.put("ASCORD_STATUS", "COMPLETE");
        payload.put("ASCORD_CONTAINERID", "TEST000001");
        payload.put("ASCORD_CONTAINERID2", "TEST000002");
        payload.put("ASCORD_CONTAINERWIREF", 11402L);
        payload.put("ASCORD_CONTAINERWIREF2", 11402L);
        payload.put("ASCORD_ORIGIN", "YARD.01ASC.1.008.1");
        payload.put("ASCORD_ORIGIN2", "YARD.01ASC.1.008.2");
        payload.put("ASCORD_ORIGFLOORHEIGHTCM", 200);
        payload.put("ASCORD_ORIGFLOORHEIGHTCM2", 200);
        payload.put("ASCORD_ORIGVEHICLETYPE", 0);
        payload.put("ASCORD_ORIGPOSTRUCK", 1);
        payload.put("ASCORD_ORIGPOSTRUCK2", 3);
        payload.put("ASCORD_ORIGCENTERTOCHSBACKMM", 4500);
        payload.put("ASCORD_ORIGCENTERTOCHSBACKMM2", 4500);
        payload.put("ASCORD_PLANNEDDESTINATION", "YARD.01ASC.1.018.1");
        payload.put("ASCORD_PLANNEDDESTINATION2", "YARD.01ASC.1.018.2");
        payload.put("ASCORD_DESTFLOORHEIGHTCM", 200);
        payload.put("ASCORD_DESTFLOORHEIGHTCM2", 200);
        payload.put("ASCORD_DESTVEHICLETYPE", 0);
        payload.put("ASCORD_DESTPOSTRUCK", 1);
        payload.put("ASCORD_DESTPOSTRUCK2", 3);
        payload.put("ASCORD_DESTCENTERTOCHSBACKMM", 4500);
        payload.put("ASCORD_DESTCENTERTOCHSBACKMM2", 4500);
        payload.put("ASCORD_WAREF", 10044L);
        payload.put("ASCORD_DOORDIRECTIONINYARD", "LOWROW");
        payload.put("ASCORD_DOORDIRECTIONINYARD2", "LOWROW");

        // do the call
        Map<String, Object> response = (Map<String, Object>)invokeJdbcEndpoint(JDBC_ASC_ORDERS_INSERT, payload);

        // assert results.
        assertNotNull(response);
        // The insert endpoint is expected to answer with a non-empty map; an empty or null answer
        // fails the calling test here.
        assertFalse(response.isEmpty());
    }

    /**
     * Aliases every asc_orders column to the ASCORD_ names used by the payload and assert helper,
     * and adds the constant 'ASC_ORDERS' as ECIMESSAGETYPE so findRecord can tell order rows from
     * command rows. There is no WHERE clause, so all rows come back.
     */
    private static List<Map<String, Object>> selectAscOrdersRecords(){
        String sql = "Select       'ASC_ORDERS' as ECIMESSAGETYPE ,                  " +
                "command_gkey                      as ASCORD_COMMANDGKEY ,                  " +
                "order_version                     as ASCORD_ORDERVERSION ,                  " +
                "command_version                   as ASCORD_COMMANDVERSION ,                  " +
                "che_id                            as ASCORD_CHEID ,                  " +
                "status                            as ASCORD_STATUS ,                  " +
                "problem_description               as ASCORD_PROBLEMDESCRIPTION ,                  " +
                "container_id                      as ASCORD_CONTAINERID ,                  " +
                "container_id_2                    as ASCORD_CONTAINERID2 ,                  " +
                "container_wi_ref                  as ASCORD_CONTAINERWIREF ,                  " +
                "container_wi_ref_2                as ASCORD_CONTAINERWIREF2 ,                  " +
                "origin                            as ASCORD_ORIGIN ,                  " +
                "origin_2                          as ASCORD_ORIGIN2 ,                  " +
                "orig_floor_height_cm              as ASCORD_ORIGFLOORHEIGHTCM ,                  " +
                "orig_floor_height_cm_2            as ASCORD_ORIGFLOORHEIGHTCM2 ,                  " +
                "orig_vehicle_type                 as ASCORD_ORIGVEHICLETYPE ,                  " +
                "orig_pos_truck                    as ASCORD_ORIGPOSTRUCK ,                  " +
                "orig_pos_truck_2                  as ASCORD_ORIGPOSTRUCK2 ,                  " +
                "orig_center_to_chs_back_mm        as ASCORD_ORIGCENTERTOCHSBACKMM ,                  " +
                "orig_center_to_chs_back_mm_2      as ASCORD_ORIGCENTERTOCHSBACKMM2 ,                  " +
                "planned_destination               as ASCORD_PLANNEDDESTINATION ,                  " +
                "planned_destination_2             as ASCORD_PLANNEDDESTINATION2 ,                  " +
                "dest_floor_height_cm              as ASCORD_DESTFLOORHEIGHTCM ,                  " +
                "dest_floor_height_cm_2            as ASCORD_DESTFLOORHEIGHTCM2 ,                  " +
                "dest_vehicle_type                 as ASCORD_DESTVEHICLETYPE ,                  " +
                "dest_pos_truck                    as ASCORD_DESTPOSTRUCK ,                  " +
                "dest_pos_truck_2                  as ASCORD_DESTPOSTRUCK2 ,                  " +
                "dest_center_to_chs_back_mm        as ASCORD_DESTCENTERTOCHSBACKMM ,                  " +
                "dest_center_to_chs_back_mm_2      as ASCORD_DESTCENTERTOCHSBACKMM2 ,                  " +
                "wa_ref                            as ASCORD_WAREF ,                  " +
                "planned_completion_time           as ASCORD_PLANNEDCOMPLETIONTIME ,                  " +
                "door_direction_in_yard            as ASCORD_DOORDIRECTIONINYARD ,                  " +
                "door_direction_in_yard_2          as ASCORD_DOORDIRECTIONINYARD2            " +
                "from               asc_orders";

        // Waits for rows in the same way as the command lookup, passing 10000L as the wait
        // argument.
        return new AutoDbEcsTestMethods().waitForQueryResult(sql, 10000L);
    }

    /**
     * The first row decides which container columns are read for all rows: rows from
     * selectAscOrdersRecords carry 'ASC_ORDERS', giving ASCORD_CONTAINERID and
     * ASCORD_CONTAINERID2, and any other value, including a missing one, gives the ASCCOM_ pair.
     * Returns the first row holding TEST000001 and TEST000002, or null when none matches. An empty
     * list throws on get(0), so callers assert non-empty first.
     */
    private static Map<String, Object> findRecord(List<Map<String, Object>> inResponse){
        String[] containerIds = new String[2];

        // The match is case-sensitive, so the lower-case "asc_orders" sent on insert would not
        // select the ASCORD_ branch; only the upper-case constant from the select does.
        if("ASC_ORDERS".equals((String) inResponse.get(0).get("ECIMESSAGETYPE"))){
            containerIds[0] = "ASCORD_CONTAINERID";
            containerIds[1] = "ASCORD_CONTAINERID2";
        }
        else{
            containerIds[0] = "ASCCOM_CONTAINERID";
            containerIds[1] = "ASCCOM_CONTAINERID2";
        }

        for(Map<String, Object> record: inResponse){
            if("TEST000001".equals(record.get(containerIds[0])) && "TEST000002".equals(record.get(containerIds[1]))){
                return record;
            }
        }
        return null;
    }

    /**
     * Looks up the "esbClient" bean from Roastery on every call rather than caching it.
     */
    private static IESBClient getEsbClient() {
        return (IESBClient) Roastery.getBean("esbClient");
    }

    /**
     * Sends a synchronous notification under the CONTROL configuration type with the endpoint key
     * as target and a null final argument. The raw Object result is cast by each caller to a List
     * or Map, depending on the endpoint.
     */
    private static Object invokeJdbcEndpoint(@NotNull String inJdbcEndpoint, Map<String, Object> inPayload) {
        return getEsbClient().sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, inJdbcEndpoint, inPayload, null);
    }

    /**
     * Handed to isAutoDbEciAdapterTypeNotInitialized; being static, it is initialized with the
     * class, so its position after the methods does not matter.
     */
    private final static Logger LOGGER = Logger.getLogger(AscCommandsOrdersTwinCapabilitySaTestSuite.class);
}
