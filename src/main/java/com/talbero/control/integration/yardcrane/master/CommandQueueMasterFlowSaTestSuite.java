package com.talbero.control.integration.yardcrane.master;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.eci.client.util.EciQueues;
import com.talbero.control.eci.emulation.EciTestHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Message;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.talbero.control.eci.util.DbEcsTestMethods.wrap;

/**
 * This test class verifies the command queue master flow
 */
public class CommandQueueMasterFlowSaTestSuite extends BaseYcMasterFlowTestCase {

	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger.getLogger(CommandQueueMasterFlowSaTestSuite.class);

	private static final String CHE_ID_1 = "RMG01";
	private static final String CHE_ID_2 = "RMG02";
	private static final String CHE_ID_3 = "RMG100";

	/**
	 * Create this class with its test name
	 *
	 * @param inTestName test name.
	 */
	public CommandQueueMasterFlowSaTestSuite(@NotNull String inTestName) throws Exception {
		super(inTestName);
	}

	/**
	 * After startup the YC_COMMAND_QUEUE table is empty. No value to create a message.
	 * Nothing is send.
	 *
	 * @throws Exception will forward system exception
	 */
	public void testEmptyCommandQueueTableAndEmptyTransportOrdersTable() throws Exception { //NOSONAR

		// When this returns true, the test returns at once and counts as passed without checking
		// anything.
		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}

		// This test assumes it starts against freshly emptied tables. Rows left by an earlier test
		// would break both counts.
		assertEquals("YC_COMMAND_QUEUE table must be empty", 0L, getYcDatabaseHelper().getNumberOfRecords("yc_command_queue"));
		getJmsConsumer().assertQueueIsEmpty(getYcCommandQueueName());

		assertEquals("YC_TRANSPORT_ORDERS table must be empty", 0L, getYcDatabaseHelper().getNumberOfRecords("yc_transport_orders"));
		getJmsConsumer().assertQueueIsEmpty(getYcCommandQueueName());
	}

	/**
	 * When we insert a record into the Command queue table, the command queue table is monitored
	 * and one message with the content of the value is send to the ECS Command queue
	 *
	 * @throws Exception will forward system exception
	 */
	public void testCommandQueueRecordWhenTransportOrdersIsEmpty() throws Exception { //NOSONAR

		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}

		// A null TO_GKEY is written as SQL NULL, so the row refers to no transport order.
		insertRecordCommandQueueAndAssertJmsQueue(Collections.singletonList(CHE_ID_1), null, 1);
	}

	/**
	 * Multiple record is inserted into the Command queue table. So we shall receive multiple message send to the
	 * ECS Command queue
	 *
	 * @throws Exception will forward system exception
	 */
	public void testMultipleCommandQueueRecordsWhenTransportOrderIsEmpty() throws Exception { //NOSONAR

		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}

		List<String> cheIdList = Arrays.asList(CHE_ID_2, CHE_ID_3);
		// Both rows get TO_GKEY 1 and CQ_VERSION 1, and one message is expected per CHE id, two in
		// total.
		insertRecordCommandQueueAndAssertJmsQueue(cheIdList, (long) 1, 1);
	}

	/**
	 * One record is inserted in the transport order table prior to the insertion of the command queue table.
	 * In this case no message shall be send to the Yard Crane Command queue, because this record created
	 * already created a transport order.
	 *
	 * @throws Exception will forward system exception
	 */
	public void testTransportOrderAndCommandQueueRecordsHavingSameCqGkeyAndNotNullToGkey() throws Exception { //NOSONAR

		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}

		// The transport order is created with CQ_VERSION 1, and the command-queue row reuses its
		// generated TO_GKEY with the same version, so no message is expected.
		long toGkey = insertRecordIntoTransportOrderTable(CHE_ID_1, 1, 1);
		insertRecordIntoCommandQueueAndAssertEmptyQueue(CHE_ID_1, toGkey, 1);
	}


	/**
	 * One record is inserted in the transport order table prior to the insertion of the command queue table.
	 * But in this case the CQ version in the transport order and the command queue is different.
	 * In this case the command queue shall generate a message to the ECS Command queue.
	 *
	 * @throws Exception will forward system exception
	 */
	public void testTransportOrderAndCommandQueueRecordsHavingSameGkeysAndDifferentCqVersion() throws Exception { //NOSONAR

		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}

		// The transport order keeps CQ_VERSION 1, while the command-queue row below uses version
		// 2. That mismatch is what makes a message expected.
		insertRecordIntoTransportOrderTable(CHE_ID_1, 1, 1);
		insertRecordCommandQueueAndAssertJmsQueue(Collections.singletonList(CHE_ID_1), (long) 1, 2);
	}

	/**
	 * This case shall never occur, so it is just for robustness
	 */
	public void testEmptyCommandQueueTableAndNonEmptyTransportOrderTable() throws Exception { //NOSONAR

		if (EciTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getEciAdapterType())) {
			return;
		}

		insertRecordIntoTransportOrderTable(CHE_ID_1, 1, 1);
		getJmsConsumer().assertQueueIsEmpty(getYcCommandQueueName());
	}

	/**
	 * Insert records into the Command queue table and assert jms queue is empty
	 *
	 * @param inCheId      Yard transfer id equal to CHE id
	 * @param inToGkey     Transport Order identifier
	 * @param inCqVersion  CQ version
	 */
	private void insertRecordIntoCommandQueueAndAssertEmptyQueue(String inCheId, Long inToGkey, Integer inCqVersion)
			throws Exception {
		// The listener is registered before the insert so that a message published right after the
		// commit is not missed.
		Future<List<Message>> future = getJmsConsumer().registerQueueListener(getYcCommandQueueName());

		try {
			insertRecordIntoCommandQueueTable(inCheId, inToGkey, inCqVersion);

			// A timeout is the passing outcome here, so this helper always waits the full 40
			// seconds before returning.
			List<Message> outputMessage = (List) future.get(40, TimeUnit.SECONDS);

			// fail throws an AssertionFailedError, which is an Error rather than an Exception, so
			// neither catch block below intercepts it and the test fails as intended.
			fail("Exception was not caught, so JMS queue is not empty [msg=" + outputMessage + "]");
		} catch (TimeoutException inE) {
			//Timeout indicates that the class worked fine
			return;
		} catch (Exception inE) {
			fail("The exception not being a Timeout Exception indicates that the computation was cancelled/interrupted.");
		}
	}

	/**
	 * Insert records into the Command queue table and assert jms queue
	 *
	 * @param inCheIdList   Yard transfer id equal to CHE id
	 * @param inToGkey      Transport Order identifier
	 * @param inCqVersion   CQ version
	 * @throws Exception
	 */
	private void insertRecordCommandQueueAndAssertJmsQueue(List<String> inCheIdList, Long inToGkey, Integer inCqVersion)
			throws Exception {
		// The listener is registered before the inserts and waits for one message per CHE id in
		// the list. Registering it after the inserts could miss early messages.
		Future<List<Message>> future = getJmsConsumer().registerQueueListener(getYcCommandQueueName(), inCheIdList.size());

		for (String cheId : inCheIdList) {
			insertRecordIntoCommandQueueTable(cheId, inToGkey, inCqVersion);
		}

		// If fewer than inCheIdList.size() messages arrive within 40 seconds, a TimeoutException
		// propagates and the test fails.
		List<Message> outputMessage = future.get(40, TimeUnit.SECONDS);

		validateOutputMessages(outputMessage, inCheIdList);
	}

	/**
	 * Validate output messages
	 *
	 * @param inOutputMessageList list of output messages
	 * @param inCheIdList CHE list
	 */
	private void validateOutputMessages(List<Message> inOutputMessageList
			, List<String> inCheIdList) throws Exception {
		assertNotNull(inOutputMessageList);
		assertEquals(inCheIdList.size(), inOutputMessageList.size());

		for (Message message : inOutputMessageList) {
			// Every message must be addressed to the yard-crane worker flow endpoint.
			checkParamDestinationService(message, "ycEciWorkerFlowEndpoint");
			Map<String, Object> jmsProperties = getJmsConsumer().getContentsOfQueue(message);
			assertNotNull(jmsProperties);

			// Messages may arrive in any order, so each one is matched to its CHE id by content
			// rather than by position. A message whose CHE id is not in the list gives index -1
			// and fails the next assertion.
			int index = inCheIdList.indexOf(jmsProperties.get("YCCOQ_CHE_ID"));
			assertTrue("CHE id found in jms", index >= 0);

			String cheId = inCheIdList.get(index);
			assertCommandQueueJmsQueue(jmsProperties, cheId);
			// The group id is checked against the CHE id, one group per crane.
			assertGroupId(message, cheId);
		}
	}

	/**
	 * Check the Command queue message send to the Yard Crane command queue.
	 *
	 * @param inJmsProperties
	 * @param inCheId
	 */
	public void assertCommandQueueJmsQueue(Map<String, Object> inJmsProperties, String inCheId) {
		// This is read from the command-queue message. When it is non-null, the SETDOWN_TIME and
		// PICKUP_TIME checks below are skipped.
		Date toDateCreated = (Date) inJmsProperties.get("YCTRO_CREATED");

		assertEquals(inCheId, inJmsProperties.get("YCCOQ_CHE_ID"));
		assertNotNull(inJmsProperties.get("YCCOQ_CQ_GKEY"));
		// The insert always writes TO_VERSION 1, so every message is expected to carry 1
		// regardless of inCqVersion.
		assertEquals(1, ((Number)inJmsProperties.get("YCCOQ_TO_VERSION")).intValue());
		assertNull(inJmsProperties.get("YCCOQ_PROBLEM_CODE"));
		// The expected values from here through the destination fields mirror the literals in
		// insertRecordIntoCommandQueueTable. Changing either side requires changing the other.
		assertEquals("TEST0000001", inJmsProperties.get("YCCOQ_CONTAINER_ID"));
		assertEquals(1219.2d, ((Number)inJmsProperties.get("YCCOQ_CONTAINER_LENGTH_CM")).doubleValue());
		assertEquals(259.1d, ((Number)inJmsProperties.get("YCCOQ_CONTAINER_HEIGHT_CM")).doubleValue());
		assertEquals("4200", inJmsProperties.get("YCCOQ_CONTAINER_ISO"));
		assertEquals("UNKNOWN", inJmsProperties.get("YCCOQ_CONTAINER_DOOR_DIRECTION"));
		assertEquals("23ASC", inJmsProperties.get("YCCOQ_ORIG_BLOCK"));
		assertEquals("WORKING", inJmsProperties.get("YCCOQ_CQ_STATUS"));
		assertEquals("RMG", inJmsProperties.get("YCCOQ_ORIG_BAY_TYPE"));
		assertEquals("010", inJmsProperties.get("YCCOQ_ORIG_BAY"));
		assertEquals("7", inJmsProperties.get("YCCOQ_ORIG_CELL"));
		assertEquals("1", inJmsProperties.get("YCCOQ_ORIG_TIER"));
		assertEquals(0.0d, ((Number)inJmsProperties.get("YCCOQ_ORIG_FLOOR_HEIGHT_CM")).doubleValue());
		assertEquals("UNK", inJmsProperties.get("YCCOQ_ORIG_VEHICLE_TYPE"));
		assertNull(inJmsProperties.get("YCCOQ_ORIG_POS_TRUCK"));
		assertNull(inJmsProperties.get("YCCOQ_ORIG_CENTER_TO_CHS_BACK_CM"));
		assertEquals("23ASC", inJmsProperties.get("YCCOQ_ACTUAL_DEST_BLOCK"));
		assertEquals("RMG", inJmsProperties.get("YCCOQ_ACTUAL_DEST_BAY_TYPE"));
		assertEquals("010", inJmsProperties.get("YCCOQ_ACTUAL_DEST_BAY"));
		assertEquals("2", inJmsProperties.get("YCCOQ_ACTUAL_DEST_CELL"));
		assertEquals("1", inJmsProperties.get("YCCOQ_ACTUAL_DEST_TIER"));
		assertEquals(0.0d, ((Number)inJmsProperties.get("YCCOQ_ACTUAL_DEST_FLOOR_HEIGHT_CM")).doubleValue());
		assertEquals("UNK", inJmsProperties.get("YCCOQ_ACTUAL_DEST_VEHICLE_TYPE"));
		assertNull(inJmsProperties.get("YCCOQ_ACTUAL_DEST_POS_TRUCK"));
		assertNull(inJmsProperties.get("YCCOQ_ACTUAL_DEST_CENTER_TO_CHS_BACK_CM"));

		if (toDateCreated == null) {
			assertNull(inJmsProperties.get("YCCOQ_SETDOWN_TIME"));
		}
		assertNull(inJmsProperties.get("YCCOQ_TRANSFER_POINT_ENTRY_TIME"));
		assertNull(inJmsProperties.get("YCCOQ_TRANSFER_POINT_EXIT_TIME"));
		assertNull(inJmsProperties.get("YCCOQ_MEASURED_WEIGHT_KG"));
		assertNull(inJmsProperties.get("YCCOQ_MAINTENANCE_CODE"));
		assertNull(inJmsProperties.get("YCCOQ_PROBLEM_DESCRIPTION"));
		assertNull(inJmsProperties.get("YCCOQ_ATA"));
		assertNull(inJmsProperties.get("YCCOQ_PRIORITY"));
		assertNull(inJmsProperties.get("YCCOQ_OPERATOR1"));
		assertNull(inJmsProperties.get("YCCOQ_OPERATOR2"));
		assertNull(inJmsProperties.get("YCCOQ_SUPERUSER"));
		assertNull(inJmsProperties.get("YCCOQ_WAITFOROPR"));
		assertNull(inJmsProperties.get("YCCOQ_WAITFORWS"));
		assertNull(inJmsProperties.get("YCCOQ_WAITFORCRN"));
		assertNull(inJmsProperties.get("YCCOQ_CHASSIS1_ID"));
		assertNull(inJmsProperties.get("YCCOQ_CHASSIS1_LENGTH_CM"));
		assertNull(inJmsProperties.get("YCCOQ_CHASSIS1_HEIGHT_CM"));
		assertNull(inJmsProperties.get("YCCOQ_TRK_ID"));
		assertNull(inJmsProperties.get("YCCOQ_TRK_CHASSIS_1_TEU"));
		assertNull(inJmsProperties.get("YCCOQ_TRK_CHASSIS_1_CRANE"));
		assertNull(inJmsProperties.get("YCCOQ_TRK_CHASSIS_2_TEU"));
		assertNull(inJmsProperties.get("YCCOQ_TRK_CHASSIS_2_CRANE"));
		assertNull(inJmsProperties.get("YCCOQ_TRK_CHASSIS_LENGTH_OA_CM"));
		assertNull(inJmsProperties.get("YCCOQ_MAINTENANCE_CODE_DESCRIPTION"));
		assertNull(inJmsProperties.get("YCCOQ_UTR_ID"));
		assertEquals("The ECIMESSAGETYPE should be yc_command_queue", "yc_command_queue", inJmsProperties.get("ECIMESSAGETYPE"));

		// The row timestamps come from the database's current-time keyword, but the check uses the
		// application clock. The two clocks must agree to within one minute, and the message must
		// arrive within that window.
		assertTrue("The UPDATED timestamp should be within the last one minute",
				((Date) inJmsProperties.get("YCCOQ_UPDATED")).after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));

		assertTrue("The CREATED timestamp should be within the last one minute",
				((Date) inJmsProperties.get("YCCOQ_CREATED")).after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));

		if (toDateCreated == null) {
			assertTrue("The PICKUP_TIME timestamp should be within the last one minute",
					((Date) inJmsProperties.get("YCCOQ_PICKUP_TIME")).after(DateUtils.addMinutes(ArgoUtils.timeNow(), -1)));
		}

		// The payload must carry this test's adapter id, so messages from another adapter fail
		// here.
		assertEquals("The eciAdapterId added to the payload must be yardcrane1", getEciAdapterId(), inJmsProperties.get("eciAdapterId"));
	}

	/**
	 * Insert records into the Command queue table
	 *
	 * @param inCheId      Yard transfer id equal to CHE id
	 * @param inToGkey     Transport Order identifier
	 * @param inCqVersion  CQ version
	 *
	 * @throws Exception
	 */
	public void insertRecordIntoCommandQueueTable(@NotNull final String inCheId, @Nullable final Long inToGkey,
												  @Nullable final Integer inCqVersion) throws Exception {
		// CQ_GKEY is not in the column list, so the table generates the key for each inserted row.
		getYcDatabaseHelper().setIdentityInsertOff("yc_command_queue");

		// There are 32 column names and 32 values, and they are matched by position. A Java null,
		// such as a null inToGkey or inCqVersion, is formatted as the text "null" and becomes SQL
		// NULL, the same as the literal "null" given for PROBLEM_CODE. Only string values are
		// passed through wrap.
		final String sql = String.format("insert into yc_command_queue(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
						"%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, " +
						"%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
				"TO_GKEY", "TO_VERSION", "CQ_VERSION", "CQ_STATUS", "PROBLEM_CODE", "CHE_ID", "CONTAINER_ID", "CONTAINER_LENGTH_CM", "CONTAINER_HEIGHT_CM", "CONTAINER_ISO",
				"CONTAINER_DOOR_DIRECTION",	"ORIG_BLOCK", "ORIG_BAY_TYPE", "ORIG_BAY", "ORIG_CELL", "ORIG_TIER", "ORIG_FLOOR_HEIGHT_CM", "ORIG_VEHICLE_TYPE",
				"ORIG_POS_TRUCK", "ORIG_CENTER_TO_CHS_BACK_CM", "ACTUAL_DEST_BLOCK", "ACTUAL_DEST_BAY_TYPE", "ACTUAL_DEST_BAY", "ACTUAL_DEST_CELL", "ACTUAL_DEST_TIER",
				"ACTUAL_DEST_FLOOR_HEIGHT_CM", "ACTUAL_DEST_VEHICLE_TYPE", "ACTUAL_DEST_POS_TRUCK",	"ACTUAL_DEST_CENTER_TO_CHS_BACK_CM", "CREATED", "UPDATED", "PICKUP_TIME",

				inToGkey, 1, inCqVersion, wrap("WORKING"), "null", wrap(inCheId), wrap("TEST0000001"), 1219.2, 259.1, wrap("4200"), wrap("UNKNOWN"),
				wrap("23ASC"), wrap("RMG"), wrap("010"), wrap("7"), wrap("1"), 0.0, wrap("UNK"), null,	null,
				wrap("23ASC"), wrap("RMG"), wrap("010"), wrap("2"), wrap("1"), 0.0, wrap("UNK"), null,	null,
				getCurrentTimeKeyword(), getCurrentTimeKeyword(), getCurrentTimeKeyword());

		getYcDatabaseHelper().execute(sql);
	}

	/**
	 * Insert records into the transport order table
	 *
	 * @param inCheId          Yard transfer id equal to CHE id
	 * @param inCqGkey         CQ Gkey
	 * @param inCqVersion      CQ version
	 *
	 * @return Transport Order identifier
	 * @throws Exception
	 */
	public long insertRecordIntoTransportOrderTable(String inCheId, Integer inCqGkey, int inCqVersion) throws Exception {
		getYcDatabaseHelper().setIdentityInsertOff("yc_transport_orders");

		// The first %s is the table name. It is followed by 31 column/value pairs that are matched
		// by position, so adding a column requires one more placeholder and one more argument in
		// the same place.
		final String sql = String.format("insert into %s(CQ_GKEY, TO_VERSION, CQ_VERSION,TO_STATUS, CHE_ID,PTA, CONTAINER_ID, CONTAINER_LENGTH_CM, " +
						"CONTAINER_HEIGHT_CM, CONTAINER_ISO, CONTAINER_DOOR_DIRECTION, ORIG_BLOCK, ORIG_BAY_TYPE, " +
						"ORIG_BAY, ORIG_CELL, ORIG_TIER, ORIG_FLOOR_HEIGHT_CM, ORIG_VEHICLE_TYPE, PLANNED_DEST_BLOCK, " +
						"PLANNED_DEST_BAY_TYPE, PLANNED_DEST_BAY, PLANNED_DEST_CELL, PLANNED_DEST_TIER, " +
						"PLANNED_DEST_FLOOR_HEIGHT_CM, PLANNED_DEST_VEHICLE_TYPE, MOVE_TYPE, WA_REF, CONTAINER_WI_REF, UFV_REF,UTR_ID," +
						"TRANSFER_ALLOWED) " +
						"values(%s, %s, %s, %s, %s," +
						"%s, %s, %s, %s, %s," +
						"%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s)",
				"yc_transport_orders",
				inCqGkey, 1, inCqVersion, wrap("ENTERED"), wrap(inCheId), getCurrentTimeKeyword(), wrap("TEST0000001"), 1219.2, 259.1, wrap("4200"), wrap("UNKNOWN"),
				wrap("23ASC"), wrap("RMG"), wrap("010"), wrap("7"), wrap("1"), 0.0, wrap("UNK"),
				wrap("23ASC"), wrap("RMG"), wrap("010"), wrap("2"), wrap("1"), 0.0, wrap("UNK"),
				wrap("INTRASTACK"), 157, 82, 86, wrap("UTR01"), 1);
		// The generated TO_GKEY is returned so callers can link a command-queue row to this
		// transport order.
		Number toGkey = getYcDatabaseHelper().executeInsertStatement(sql, "TO_GKEY");
		assertNotNull(toGkey);
		return toGkey.longValue();

	}

	/**
	 * Return YC_COMMAND_QUEUE name
	 *
	 * @return YC_COMMAND_QUEUE name
	 */
	private String getYcCommandQueueName() {
		return getJmsQueueName(EciQueues.YC_COMMAND_QUEUE);
	}
}
