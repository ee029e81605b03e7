/*
 * Test helpers for an autodb or teams ECS database. They seed AGV_STATUS, AGV_COMMANDS, AGV_ORDERS
 * and TRUCK_STATUS rows with SQL built by String.format, and assert on WORK_INSTRUCTION_STATUS,
 * AGV_ORDERS, QC_WORK_QUEUE_STATUS and TRIGGER_EVENT_STATUS by polling through waitForQueryResult.
 * getTriggerSequence and awaitTriggerUpdate are meant to be paired: read the SEQ first, trigger
 * the work, then wait for SEQ to move away from that value. A static method toggles whether an ESB
 * flow filter accepts messages.
 */
package com.talbero.control.eci.autodb.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.esb.mule.EciFlowFilter;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.ESBServerHelper;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoDbEcsTestMethods extends DbEcsTestMethods {

	public AutoDbEcsTestMethods() {
		// The base class receives the single adapter id configured for either the "autodb" or the
		// "teams" type.
		super(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
	}

	/**
	 * Sets the activation state on the given flow filter bean, if such a flow filter exists.
	 */

	public static void setAutoDbFlowFilterActivationState(@NotNull final String inBeanName,
	                                                      final boolean inAutoDbWiBackgroundJobActivationState) {
		final Object eciFlowFilterObject = ESBServerHelper.getBean(EsbConfigurationTypeEnum.CONTROL, inBeanName);
		// A missing bean, or one that is not an EciFlowFilter, fails this instanceof check. In
		// that case the method only logs and returns.
		if (!(eciFlowFilterObject instanceof EciFlowFilter)) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("not setting %s(%s); not found", inBeanName, inAutoDbWiBackgroundJobActivationState));
			return;
		}

		final EciFlowFilter eciFlowFilter = (EciFlowFilter) eciFlowFilterObject;
		// The filter is written, and the change logged, only when its current state differs from
		// the requested one. Repeated calls with the same flag therefore do nothing.
		if (eciFlowFilter.isAcceptingMessages() != inAutoDbWiBackgroundJobActivationState) {
			LogUtils.forceLogAtInfo(LOGGER, String.format("setting %s(%s)", inBeanName, inAutoDbWiBackgroundJobActivationState));
			eciFlowFilter.setAcceptingMessages(inAutoDbWiBackgroundJobActivationState);
		}
	}

	/**
	 * Asserts that the target number of WIs are in the WORK_INSTRUCTION_STATUS table
	 * 
	 * @param inExpectedNumberOfWisInDb target number of WIs to reflect in WORK_INSTRUCTION_STATUS. 
	 * @param inMaxWaitMillis - number of milliseconds to wait for the SQL query condition to be satisfied.
	 * @param inWiGkeys - WI Gkeys used to fill SQL query.
	 */
	public void assertNumberOfWisReflectedInAutoDb(final int inExpectedNumberOfWisInDb,
	                                               final long inMaxWaitMillis,
	                                               @NotNull final Serializable... inWiGkeys) {
		LogUtils.forceLogAtInfo(LOGGER, String.format("ensuring %s of the WIs(%s) are present in the WORK_INSTRUCTION_STATUS table",
		                                              inExpectedNumberOfWisInDb,
		                                              Arrays.asList(inWiGkeys)));

		// This query simplistically treats the variable length list of WI keys as a group of arguments that it can match
		// against the content of the CONTAINER_WI_REF column.
		// For example with inWiGkeys.length == 2, the SQL query will be "select 'OK' from work_instruction_status where container_wi_ref in(1234, 5678)"
		final String wiGkeyStringIdList = BRACKETS_PATTERN.matcher(Arrays.toString(inWiGkeys)).replaceAll("");
		final String sqlQueryTwoNewWis = String.format("select 'OK' from work_instruction_status where container_wi_ref in(%s)", wiGkeyStringIdList);

		// The query text doubles as the assertion message. The number of rows returned is compared
		// with the expected count, so a WI gkey without a row lowers the size.
		Assert.assertEquals(sqlQueryTwoNewWis, inExpectedNumberOfWisInDb, waitForQueryResult(sqlQueryTwoNewWis, inMaxWaitMillis, inWiGkeys.length).size());
	}

	/**
	 * Asserts that an AGV_ORDERS record exists for the given work assignment.
	 */
	public void assertAgvOrderIsPlaced(@NotNull final Serializable inWorkAssignmentGkey) {
		// wa_ref is compared as an unquoted literal, so the gkey's toString must be valid SQL as
		// written.
		final String sqlAutoDbOrderWaQuery = String.format("select 'OK' from agv_orders where wa_ref = %s", inWorkAssignmentGkey);
		// The wait here is fixed at 200000 ms, and exactly one matching AGV_ORDERS row must be
		// found.
		Assert.assertEquals(1, waitForQueryResult(sqlAutoDbOrderWaQuery, 200000L).size());
	}

	public void assertAutoDbWorkQueueActiveState(final boolean inExpectedActiveStateFlag,
	                                             @NotNull final AutoDbWqId inAutoDbWqId,
	                                             final long inMaxWaitTimeMillis) {
		// An active queue is expected to show WQ_STATUS "WORKING" and an inactive one "EMPTY".
		final String expectedQcWqStatusString = inExpectedActiveStateFlag ? "WORKING" : "EMPTY";

		// Accepts the result set once its single row carries the expected WQ_STATUS.
		final Predicate<List> expectedAutoDbWqStatePredicate = new Predicate<List>() {
			@Override
			public boolean apply(@Nullable final List inList) {
				assert inList != null;
				// An empty result makes the predicate return false, so polling continues until a
				// row appears or the wait runs out.
				if (inList.isEmpty()) {
					return false;	// keep waiting
				}

				// Once rows exist there must be exactly one, given as a column-name map. Any other
				// shape fails the test immediately rather than waiting.
				Assert.assertEquals(1, inList.size());
				final Object resultSetRowObject = inList.get(0);
				Assert.assertTrue(resultSetRowObject instanceof Map);
				final Map resultSetRowMap = (Map) resultSetRowObject;
				final Object resultSetWqStatus = resultSetRowMap.get("WQ_STATUS");
				return expectedQcWqStatusString.equals(resultSetWqStatus);
			}
		};

		final String expectedWorkQueueState = inExpectedActiveStateFlag ? "active" : "inactive";
		LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for WQ(%s) to become(%s)", inAutoDbWqId, expectedWorkQueueState));
		final String sqlWorkQueueIsActive = String.format("select %s from %s where %s = '%s'",
		                                                  "WQ_STATUS",
		                                                  "QC_WORK_QUEUE_STATUS",
		                                                  "WORK_QUEUE",
		                                                  inAutoDbWqId);

		// When an inactive work queue is expected, a missing record is accepted as well.
		final List wqStatusResult = waitForQueryResult(sqlWorkQueueIsActive, inMaxWaitTimeMillis, expectedAutoDbWqStatePredicate);

		// Re-applying the predicate turns a timed-out wait into a failure. The one exception is an
		// inactive expectation with no row at all, which passes. For example, with
		// inExpectedActiveStateFlag false and no QC_WORK_QUEUE_STATUS row, the condition is false
		// and nothing is asserted.
		if (inExpectedActiveStateFlag || !wqStatusResult.isEmpty()) {
			Assert.assertTrue(expectedAutoDbWqStatePredicate.apply(wqStatusResult));
		}

		LogUtils.forceLogAtInfo(LOGGER, String.format("confirmed WQ(%s) is now(%s)", inAutoDbWqId, expectedWorkQueueState));
	}

	/**
	 * Returns the current sequence number for the given event name.
	 */
	@NotNull
	public Number getTriggerSequence(@NotNull final String inTriggerName) {
		// checkNotNull throws NullPointerException when no SEQ value comes back for the name.
		return Preconditions.checkNotNull(getDatabaseHelper().getRecordValue(Number.class,
		                                                                     "SEQ",
		                                                                     "TRIGGER_EVENT_STATUS",
		                                                                     "NAME",
		                                                                     inTriggerName));
	}

	/**
	 * Waits for the sequence number for the given event name to change from a given base value.
	 */
	public void awaitTriggerUpdate(@NotNull final String inTriggerName,
	                               @NotNull final Number inBaseTriggerValue) {
		final EcsDbDatabaseHelper ecsDatabaseHelper = getDatabaseHelper();
		final String sqlText = ecsDatabaseHelper.getSingleEqualsPredicateQuerySql("SEQ",
		                                                                          "TRIGGER_EVENT_STATUS",
		                                                                          "NAME",
		                                                                          inTriggerName);
		// The wait limit is 1000 ms. The predicate accepts the result once the coerced SEQ value
		// no longer equals the base value, so any change counts, not only an increase.
		waitForQueryResult(sqlText, 1000L, new Predicate<List>() {
			@Override
			public boolean apply(@Nullable final List inList) {
				final Number newSeqValue = ecsDatabaseHelper.getCoercedScalarFromResultSet(Number.class,
				                                                                           "SEQ",
				                                                                           inList);

				return !inBaseTriggerValue.equals(newSeqValue);
			}
		});
	}

	/**
	 * Inserts a record in to {@code AGV_STATUS} table.
	 */
	public void insertAgvStatus(@NotNull final String inCheShortName,
	                            @NotNull final String inOperationalStatus,
	                            @NotNull final String inTechnicalStatus) {
		// The IS_CHARGING column and its 'N' value are added only when isAutoDB() is true. Column
		// and value lists therefore stay the same length for both adapter types.
		final String sql = "INSERT INTO AGV_STATUS " +
				" (CHE_ID, OPERATIONAL_STATUS, TECHNICAL_STATUS, LOCATION, ORDER_GKEY, COMMAND_GKEY," +
				"LIFT_CAPABILITY, FUEL_TYPE" + (isAutoDB() ? ", IS_CHARGING " : " ") + " ) "
				+ " VALUES ('%s','%s','%s', '%s', '1','2', 'YES','BATTERY'" +
				(isAutoDB() ? ", 'N' " : " ") + " ) ";
		// The fourth argument fills LOCATION with "123". ORDER_GKEY and COMMAND_GKEY are fixed at
		// '1' and '2' in the SQL text.
		getDatabaseHelper().execute(String.format(sql, inCheShortName, inOperationalStatus, inTechnicalStatus, "123"));
	}

	/**
	 * Helper method to insert a record into AGV_COMMANDS table
	 */
	public void insertIntoAgvCommandsTable(@NotNull final String inCheId,
	                                       final int inOrderGkey,
	                                       @NotNull final String inStatus) {
		final String agvCommandTable = "AGV_COMMANDS";
		LOGGER.info(String.format("Inserting a record into %s", agvCommandTable));
		// ORDER_GKEY and both version columns are formatted with %d, so they go in unquoted. Both
		// versions are fixed at 3.
		getDatabaseHelper().execute(String.format("insert into %s " + "( %s, %s, %s, %s, %s ) " + "values " + "(%d, %d, %d, %s, %s)",
		                                          agvCommandTable,
		                                          "ORDER_GKEY",
		                                          "COMMAND_VERSION",
		                                          "ORDER_VERSION",
		                                          "CHE_ID",
		                                          "STATUS",
		                                          inOrderGkey,
		                                          3,
		                                          3,
		                                          wrap(inCheId),
		                                          wrap(inStatus)));

	}


	/**
	 * Inserts a record into the AGV_ORDERS table.
	 */
	public void insertIntoAgvOrdersTable(@Nullable final String inProblemDesc,
	                                     @Nullable final String inPlannedDest,
	                                     @Nullable final Long inWaRef,
	                                     @NotNull final String inStatus, @NotNull final String inOrderType) {
		final String agvOrdersTable = "AGV_ORDERS";

		// Identity insert is switched on because the row supplies its own ORDER_GKEY of 738.
		getDatabaseHelper().setIdentityInsertOn(agvOrdersTable);
		try {
			LOGGER.info(String.format("Inserting a record into %s", agvOrdersTable));
			// inProblemDesc and inWaRef are not passed through wrap, so a null becomes the SQL
			// literal null via String.format. A non-null problem description is inserted as raw
			// SQL text.
			getDatabaseHelper().execute(String.format(
					"insert into %s " +
							"(" +
							"%s, %s, %s, %s, " +    // ORDER_GKEY, COMMAND_GKEY, ORDER_VERSION, COMMAND_VERSION,
							"%s, %s, %s, %s, " +    // CHE_ID, STATUS, PROBLEM_DESCRIPTION, PLANNED_DESTINATION,
							"%s, %s, %s, %s ) " +   // AGV_ORDER_TYPE, WA_REF, POS_ON_AGV_1, POS_ON_AGV_2
							"values " + "       (" +
							"%d, %d, %d, %d, " +
							"%s, %s, %s, %s, " +
							"%s, %s , %s, %s )",
					agvOrdersTable,
					"ORDER_GKEY", "COMMAND_GKEY", "ORDER_VERSION", "COMMAND_VERSION",
					"CHE_ID", "STATUS", "PROBLEM_DESCRIPTION", "PLANNED_DESTINATION",
					"AGV_ORDER_TYPE", "WA_REF", "POS_ON_AGV_1", "POS_ON_AGV_2",
					738L, 10, 1L, 1,
					wrap("AGV01"), wrap(inStatus), inProblemDesc, wrap(inPlannedDest),
					wrap(inOrderType), inWaRef, wrap("F"), wrap("R")));
		} finally {
			// Identity insert is switched off in finally, so it is reset even when the insert
			// throws.
			getDatabaseHelper().setIdentityInsertOff(agvOrdersTable);
		}

	}

	public void insertTruckStatus(@NotNull final String inVehicleId,
	                              final String inYcCheId,
	                              @NotNull final String inVehicleLocation) {
		// All three values are quoted, so a null inYcCheId is stored as the text 'null' rather
		// than SQL NULL.
		final String sql = "INSERT INTO TRUCK_STATUS "
				+ " (VEHICLE_ID, YC_CHE_ID, VEHICLE_LOCATION) "
				+ " VALUES ('%s','%s','%s') ";
		getDatabaseHelper()
				.execute(String.format(sql, inVehicleId, inYcCheId, inVehicleLocation));

	}

	/**
	 * Returns true only when the one adapter configured for autodb or teams is of type "autodb". A
	 * teams adapter gives false.
	 */
	private boolean isAutoDB() {
		String[] supportedEciAdapterTypes = {"autodb", "teams"};

		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);
		String eciAdapterType = EciConfigurationHelper.getEciAdapterTypeForId(eciAdapterId);
		return "autodb".equals(eciAdapterType);
	}

	private static final Logger LOGGER = Logger.getLogger(AutoDbEcsTestMethods.class);
	/**
	 * Matches '[' and ']' so that the Arrays.toString output is reduced to a comma-separated list
	 * for the SQL IN clause.
	 */
	private static final Pattern BRACKETS_PATTERN = Pattern.compile("(\\[|\\])");

}
