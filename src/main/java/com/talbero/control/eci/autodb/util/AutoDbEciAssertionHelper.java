/*
 * Checks what the auto DB flavour of the equipment interface wrote to its database tables for a
 * work assignment or work instruction during emulation tests. Each public assert method turns an
 * outcome (completed, rejected, canceled, entered, aborted) into a fixed set of accepted status
 * strings and forwards to one of the private helpers. Those helpers query the ASC, AGV or QC order
 * and command tables by WA_REF through the inherited getEciDbHelper, and each query must yield
 * exactly one row before its fields are compared with the expected values. Some fields are skipped
 * when the expectation is null, while others are always compared, so a null expectation there
 * requires a null column. AGV and QC order lookups go through
 * AutoDbEcsTestMethods.waitForQueryResult with a time budget, and the move stage check retries up
 * to three times, one second apart; every failure surfaces as a JUnit assertion error.
 */
package com.talbero.control.eci.autodb.util;

import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.DbEciAssertionHelper;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assertion helper for executing autoDB check in the equipment emulation.
 */
public class AutoDbEciAssertionHelper extends DbEciAssertionHelper {

    /**
     * Hands the emulation test helper, adapter id and logger to the superclass, which provides the
     * inherited getEciDbHelper and getLogger that every check below uses.
     */
    public AutoDbEciAssertionHelper(@NotNull final EciEmulationTestHelper inEmulationTestHelper,
                                    @NotNull final String inEciAdapterId,
                                    @NotNull final Logger inLogger) {
        super(inEmulationTestHelper, inEciAdapterId, inLogger);
    }

    @Override
    public void assertAscOrderCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
        // Cancellation passes when the order row shows either REJECTED or CANCELED; door and truck
        // position are passed as null, so neither is checked.
        assertAscOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null, null, "REJECTED", "CANCELED");
    }

    @Override
    public void assertAscOrderRejected(@NotNull final Serializable inWaGkey,
                                       @NotNull final String inAscId,
                                       @Nullable final String inUnitId,
                                       @Nullable final String inOrigin,
                                       @Nullable final String inDest) throws BizViolation {
        // Only REJECTED passes here, so a CANCELED order fails this check even though
        // assertAscOrderCanceled would accept it.
        assertAscOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null, null, "REJECTED");
    }

    @Override
    public void assertAscOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @Nullable String inDoor) throws BizViolation {
        // Truck position is null, so only COMPLETE status plus the non-null identity, location and
        // door fields are compared.
        assertAscOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, inDoor, null, "COMPLETE");
    }

    @Override
    public void assertAscOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @Nullable String inDoor, @Nullable Integer inPosOnTruck) throws BizViolation {
        // Same as the six-argument form, but it also checks the truck slot, which is picked from
        // the planned destination in assertAscOrderAndInStatus.
        assertAscOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, inDoor, inPosOnTruck, "COMPLETE");
    }

    @Override
    public void assertAscCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
        // The command check joins asc_commands to asc_orders, so inDest is compared with the
        // command's actual_destination rather than the order's planned destination.
        assertAscCommandAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, "COMPLETE");
    }

    @Override
    public void assertAscCommandCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId,String inOrigin, @Nullable String inDest) throws BizViolation {
        // The destination is passed as null, so inDest is not compared; the status may be REJECTED
        // or CANCELED.
        assertAscCommandAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, null, "REJECTED", "CANCELED");
    }

    @Override
    public void assertAscCommandAborted(@NotNull final Serializable inWaGkey,
                                        @NotNull final String inAscId,
                                        final String inUnitId,
                                        final String inOrigin,
                                        final String inDest) throws BizViolation {
        // No check for the auto db emulator flavour
    }

    @Override
    public void assertAscCommandRejected(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
        // A rejected command must show exactly REJECTED, and the destination is not compared.
        assertAscCommandAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, null, "REJECTED");
    }

    @Override
    public void assertAscOrderAborted(@NotNull final Serializable inWaGkey,
                                      @NotNull final String inAscId,
                                      final String inUnitId,
                                      final String inOrigin,
                                      final String inDest) throws BizViolation {
        // No check for the auto db emulator flavour
    }

    @Override
    public void assertWaRefTableValue(@Nullable final Object inExpectedFieldValue,
                                      @NotNull final String inAutoDbWaRefTableName,
                                      @NotNull final String inAutoDbTableColumnName,
                                      @NotNull final Serializable inWaRef) throws BizViolation {
        // Table and column names are inserted as given, and the WA reference is quoted as a string
        // literal, so WA 1234 on table T with column C gives select C from T where wa_ref =
        // '1234'.
        String sqlStatement = String.format("select %s from %s where wa_ref = '%s'", inAutoDbTableColumnName, inAutoDbWaRefTableName, inWaRef);
        final List qr = getEciDbHelper().queryForList(sqlStatement);

        // Exactly one row per WA is required; zero rows or several rows fail before any value is
        // read.
        Assert.assertEquals(1, qr.size());
        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);

        // The raw column value goes through the inherited getComparableValue together with the
        // expected value, and that result, not the raw value, is what gets compared.
        final Object actualValueComparisonObject = this.getComparableValue(inExpectedFieldValue, entry.get(inAutoDbTableColumnName));
        Assert.assertEquals(inExpectedFieldValue, actualValueComparisonObject);
    }

    @Override
    public void assertAgvOrderCanceled(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @Nullable String inDest, @Nullable Long inMaxWaitMillis) throws BizViolation {
        // Work-instruction refs are passed as null and are compared unconditionally, so the test
        // passes only when number2Long yields null for both CONTAINER_WI_REF columns; the caller's
        // wait budget is forwarded.
        assertAgvOrderAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, null, null, null, inUnit2Id, null, null, null, inDest, null, inMaxWaitMillis, "REJECTED", "CANCELED");
    }

    @Override
    public void assertAgvOrderRejected(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable Long inWi1Ref, @Nullable String inUnit2Id, @Nullable Long inWi2Ref, @Nullable String inDest) throws BizViolation {
        // No wait budget is given, so waitForQueryResult receives 0 ms for the REJECTED lookup.
        assertAgvOrderAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inWi1Ref, null, null, inUnit2Id, inWi2Ref, null, null, inDest, null, null, "REJECTED");
    }

    @Override
    public void assertAgvOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable Long inWi1Ref, @Nullable String inDoor1, @Nullable String inUnit2Id, @Nullable Long inWi2Ref, @Nullable String inDoor2, @Nullable String inDest, @Nullable String inWqName) throws BizViolation {
        // Positions on the AGV are null, so the POS_ON_AGV columns are neither selected nor
        // compared.
        assertAgvOrderAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inWi1Ref, inDoor1, null, inUnit2Id, inWi2Ref, inDoor2, null, inDest, inWqName, null, "COMPLETE");
    }

    @Override
    public void assertAgvOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable Long inWi1Ref, @Nullable String inDoor1, @Nullable String inPosOnAgv1, @Nullable String inUnit2Id, @Nullable Long inWi2Ref, @Nullable String inDoor2, @Nullable String inPosOnAgv2, @Nullable String inDest, @Nullable String inWqName) throws BizViolation {
        // Non-null positions add POS_ON_AGV_1 and/or POS_ON_AGV_2 to the select list, and those
        // columns are then compared.
        assertAgvOrderAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inWi1Ref, inDoor1, inPosOnAgv1, inUnit2Id, inWi2Ref, inDoor2, inPosOnAgv2, inDest, inWqName, null, "COMPLETE");
    }

    @Override
    public void assertAgvOrderEntered(@NotNull Serializable inWaGkey, @NotNull String inAgvId, @NotNull String inOrderType, @Nullable String inUnit1Id, @Nullable Long inWi1Ref, @Nullable String inDoor1, @Nullable String inUnit2Id, @Nullable Long inWi2Ref, @Nullable String inDoor2, @Nullable String inDest, @Nullable String inWqName) throws BizViolation {
        // Runs the same field checks as the completed form, but the order must be in ENTERED
        // status.
        assertAgvOrderAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inWi1Ref, inDoor1, null, inUnit2Id, inWi2Ref, inDoor2, null, inDest, inWqName, null, "ENTERED");
    }

    @Override
    public void assertAgvCommandCanceled(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @NotNull String inDest) throws BizViolation {
        // Che id, order type and both unit ids are compared unconditionally; the destination is
        // null here, so actual_destination is skipped.
        assertAgvCommandAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, null, "REJECTED", "CANCELED");
    }

    @Override
    public void assertAgvCommandRejected(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @NotNull String inDest) throws BizViolation {
        assertAgvCommandAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, null, "REJECTED");
    }

    @Override
    public void assertAgvCommandCompleted(@NotNull Serializable inWaGkey, @Nullable String inAgvId, @Nullable String inOrderType, @Nullable String inUnit1Id, @Nullable String inUnit2Id, @NotNull String inDest) throws BizViolation {
        // Only the completed variant forwards inDest, which is checked against the command's
        // actual_destination.
        assertAgvCommandAndInStatus(inWaGkey, inAgvId, inOrderType, inUnit1Id, inUnit2Id, inDest, "COMPLETE");
    }

    @Override
    public void assertQcOrderCompleted(@NotNull Serializable inWaGkey,
                                       @NotNull String inQcId,
                                       @Nullable String inUnitId,
                                       @NotNull String inQcRefId,
                                       @NotNull Long inQcTranId,
                                       @Nullable String inQcDoorDirection,
                                       @Nullable Long inQcWiRef) throws BizViolation {
        // A completed QC order also requires OCR_STATUS UNIT_IDENTIFIED and TRANSFER_ALLOWED YES,
        // besides COMPLETE status.
        assertQcOrderState(inWaGkey, inQcId, inUnitId, inQcRefId, inQcTranId, "COMPLETE", "UNIT_IDENTIFIED", "YES", inQcDoorDirection, inQcWiRef);
    }

    @Override
    public void assertAgvCommandAborted(@NotNull final Serializable inWaGkey,
                                        @NotNull final String inAgvId,
                                        @NotNull final String inOrderType) throws BizViolation {
        // Unit ids are passed as null and are compared unconditionally, so both container id
        // columns must be null for an aborted command to pass.
        assertAgvCommandAndInStatus(inWaGkey, inAgvId, inOrderType, null, null, null, "ABORTED");
    }

    @Override
    public void assertAgvOrderAborted(@NotNull final Serializable inWaGkey,
                                      @NotNull final String inAgvId,
                                      final String inOrderType) throws BizViolation {
        // Unit ids and WI refs are passed as null but are still compared, so they must be null in
        // the row; doors, positions, queue and destination are skipped, and the wait budget
        // becomes 0.
        assertAgvOrderAndInStatus(inWaGkey, inAgvId, inOrderType, null, null, null, null, null, null, null, null, null, null, null, "ABORTED");
    }

    @Override
    public void assertQcOrderState(@NotNull Serializable inWaGkey,
                                   @NotNull String inQcId,
                                   @Nullable String inUnitId,
                                   @NotNull String inQcRefId,
                                   @NotNull Long inQcTranId,
                                   @NotNull String inExpectedOrderStatus,
                                   @NotNull String inExpectedOcrStatus,
                                   @NotNull String inExpectedTransferAllowed,
                                   @Nullable String inQcDoorDirection,
                                   @Nullable Long inQcWiRef) throws BizViolation {
        // Status is part of the WHERE clause, so an order in any other status yields no row; both
        // the WA key and the status are embedded as quoted literals.
        final String sqlQueryFragments = "SELECT ORDER_GKEY, QC_ID, CONTAINER_ID, TRANSFER_ALLOWED, OCR_STATUS, TRANSFER_ALLOWED, DOOR_DIRECTION_AT_QC, CONTAINER_WI_REF FROM QC_ORDERS "
                + " WHERE WA_REF = '%s' and STATUS = '%s'";

        // We'll be waiting for 65 seconds for the result
        final long millisToWaitForUnitCarried = 65000L;

        // Using AutoDbEcsTestMethods to wait for the result, in case the container has not yet been carried
        List qr = new AutoDbEcsTestMethods().waitForQueryResult(
                String.format(sqlQueryFragments, inWaGkey, inExpectedOrderStatus),
                millisToWaitForUnitCarried
        );

        // The size check runs after the wait, so a result with no matching row at that point fails
        // here.
        Assert.assertEquals(1, qr.size());
        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);
        // Every field here is compared unconditionally, so a null inUnitId or inQcDoorDirection
        // requires the matching column to be null.
        Assert.assertEquals(inQcId, entry.get("QC_ID"));
        Assert.assertEquals(inUnitId, entry.get("CONTAINER_ID"));
        Assert.assertEquals(inExpectedOcrStatus, entry.get("OCR_STATUS"));
        Assert.assertEquals(inExpectedTransferAllowed, entry.get("TRANSFER_ALLOWED"));
        Assert.assertEquals(inQcDoorDirection, entry.get("DOOR_DIRECTION_AT_QC"));

        // Work instruction back reference
        Assert.assertEquals(inQcWiRef, this.number2Long((Number) entry.get("CONTAINER_WI_REF")));

        getLogger().info("assertAutoDbQcOrderState(" + inWaGkey + ", " + inQcId + ", " + inUnitId + ")");
    }

    @Override
    public void assertQcCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inQcId, @Nullable String inUnitId, @NotNull String inQcRefId, @NotNull Long inQcTranId) throws BizViolation {

        // Joins each command to its order so that the WA reference stored on qc_orders can select
        // the command; the %d placeholder needs inWaGkey to be an integral number such as a Long,
        // otherwise String.format throws IllegalFormatConversionException.
        final String[] sqlStatementFragments = {
                "select ",
                "   c.order_gkey",
                ",  c.command_gkey",
                ",  c.status",
                ",  c.qc_id",
                ",  c.reference_id",
                ",  c.transaction_id",
                ",  o.container_id",
                ",  o.transfer_allowed",
                "from",
                "    qc_commands c",
                "join",
                "    qc_orders o",
                "on",
                "    c.order_gkey = o.order_gkey",
                "where",
                "    o.wa_ref = %d"

        };

        // Fragments are joined with single spaces, so keywords and table names stay separated once
        // they are combined into one statement.
        final List qr = getEciDbHelper().queryForList(String.format(StringUtils.join(sqlStatementFragments, ' '), inWaGkey));
        // One row means one command for the WA's order; a second command on the same order fails
        // this check.
        Assert.assertEquals(1, qr.size());

        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);

        Assert.assertEquals(inQcId, entry.get("qc_id"));
        Assert.assertEquals(inQcRefId, entry.get("reference_id"));
        Assert.assertEquals(inUnitId, entry.get("container_id"));
        // Transaction ids are compared as strings, so a Long 42 matches a column value whose
        // toString is 42 whatever its Java type; the column must not be null here.
        Assert.assertEquals(inQcTranId.toString(), entry.get("transaction_id").toString());
        // The command must be COMPLETE and the joined order must allow the transfer.
        Assert.assertEquals("COMPLETE", entry.get("status"));
        Assert.assertEquals("YES", entry.get("transfer_allowed"));

        getLogger().info("assertAutoDbQcCommandCompleted(" + inWaGkey + ", " + inQcId + ", " + inUnitId + ")");
    }

    @Override
    public void assertWorkInstructionStatus(@NotNull final Serializable inWiGkey,
                                            @NotNull final String inMoveStage) throws BizViolation {
        // Holds the latest comparison so that the loop condition and the final assertion use the
        // same result.
        boolean moveStageMatches = false;

        // Declared outside the loop so the failure message can report the last stage read.
        String actualMoveStage = null;
        int attempts = 0;

        try {
            do {
                final List qr = getEciDbHelper().queryForList(
                        "SELECT MOVE_STAGE FROM WORK_INSTRUCTION_STATUS WHERE CONTAINER_WI_REF = " + inWiGkey
                );
                // Each attempt requires exactly one status row, and a missing row fails at once
                // instead of being retried.
                Assert.assertEquals(1, qr.size());

                final Map entry = (Map) qr.get(0);
                Assert.assertNotNull(entry);
                getLogger().debug("query work_instruction_status result: " + entry);

                actualMoveStage = (String) entry.get("MOVE_STAGE");
                moveStageMatches = inMoveStage.equals(actualMoveStage);

                // Increment the number of attempts so this method does not hang
                // Perform asserts once there either a match will be found or will give up retrying
                attempts += 1;
                // The sleep runs after every attempt, matching or not, so a match on the second
                // query returns after about 2 seconds, and a miss gives up after three queries and
                // about 3 seconds.
                Thread.sleep(1000);
            } while (!moveStageMatches && attempts < 3);

            // Fails only after the loop, so a stage that reaches the expected value within three
            // queries passes.
            Assert.assertTrue("Expected move stage: " + inMoveStage + " Actual move stage: " + actualMoveStage, moveStageMatches);
            getLogger().info("assertAutoDbWorkInstructionStatus(" + inWiGkey + ", " + inMoveStage + ")");
        } catch (InterruptedException inException) {
            // An interrupted sleep becomes a test failure instead of propagating.
            Assert.fail("Error while asserting work instruction move stage");
        }
    }

    /**
     * Public, unlike the other helpers; the command passes when its status is any one of
     * inStatuses.
     */
    public void assertAscCommandAndInStatus(@NotNull final Serializable inWaGkey,
                                            @NotNull final String inAscId,
                                            @Nullable final String inUnitId,
                                            @Nullable final String inOrigin,
                                            @Nullable final String inDest,
                                            @NotNull final String... inStatuses) throws BizViolation {
        // Same join shape as the QC command query, and the %d placeholder again needs an integral
        // WA key.
        final String[] sqlStatementFragments = {
                "select ",
                "   c.order_gkey",
                ",  c.command_gkey",
                ",  c.status",
                ",  o.che_id",
                ",  o.container_id",
                ",  o.origin",
                ",  o.planned_destination",
                ",  c.actual_destination",
                "from",
                "   asc_commands c",
                "join",
                "   asc_orders o",
                "on",
                "   c.order_gkey = o.order_gkey",
                "where",
                "   o.wa_ref = %d",
        };

        final List qr = getEciDbHelper().queryForList(String.format(StringUtils.join(sqlStatementFragments, ' '), inWaGkey));
        // Exactly one command row is allowed for the WA's order.
        Assert.assertEquals(1, qr.size());

        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);

        // che_id is always compared, while unit, origin and destination are compared only when the
        // expectation is non-null.
        Assert.assertEquals(inAscId, entry.get("che_id"));
        if (inUnitId != null) {
            Assert.assertEquals(inUnitId, entry.get("container_id"));
        }

        if (inOrigin != null) {
            Assert.assertEquals(inOrigin, entry.get("origin"));
        }

        if (inDest != null) {
            // The destination is checked against the command's actual_destination, not the order's
            // planned_destination.
            Assert.assertEquals(inDest, entry.get("actual_destination"));
        }

        // Status is matched after the fetch rather than in SQL, so a wrong status gives a message
        // that lists the accepted set, e.g. status(COMPLETE) not in([REJECTED, CANCELED]).
        String actualStatus = (String) entry.get("status");
        final Collection<String> expectedStatuses = Arrays.asList(inStatuses);
        if (!expectedStatuses.contains(actualStatus)) {
            Assert.fail(String.format("status(%s) not in(%s)", actualStatus, expectedStatuses));
        }

        getLogger().info("assertAutoDbAscCommandCompleted(" + inWaGkey + ", " + inAscId + ", " + inUnitId + ")");
    }

    private void assertAgvCommandAndInStatus(@NotNull Serializable inWaGkey,
                                             @Nullable String inAgvId,
                                             @Nullable String inOrderType,
                                             @Nullable String inUnit1Id,
                                             @Nullable String inUnit2Id,
                                             @Nullable String inDest,
                                             @NotNull final String... inStatuses) throws BizViolation {

        // Uses the same join as the ASC command query, over the AGV tables, with two container
        // columns per order.
        final String[] sqlStatementFragments = {
                "select ",
                "   c.order_gkey",
                ",  c.command_gkey",
                ",  c.status",
                ",  o.che_id",
                ",  o.agv_order_type",
                ",  o.container_id_1",
                ",  o.container_id_2",
                ",  o.planned_destination",
                ",  c.actual_destination",
                "from",
                "    agv_commands c",
                "join",
                "    agv_orders o",
                "on",
                "    c.order_gkey = o.order_gkey",
                "where",
                "    o.wa_ref = %d"
        };

        final List qr = getEciDbHelper().queryForList(String.format(StringUtils.join(sqlStatementFragments, ' '), inWaGkey));
        Assert.assertEquals(1, qr.size());

        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);

        // These four fields are compared even when the expectation is null, so null means the
        // column must be null; only the destination is optional.
        Assert.assertEquals(inAgvId, entry.get("che_id"));
        Assert.assertEquals(inOrderType, entry.get("agv_order_type"));
        Assert.assertEquals(inUnit1Id, entry.get("container_id_1"));
        Assert.assertEquals(inUnit2Id, entry.get("container_id_2"));
        if (inDest != null) {
            Assert.assertEquals(inDest, entry.get("actual_destination"));
        }

        // For the aborted check the set is just [ABORTED], so any other status fails with the
        // accepted set in the message.
        final Collection<String> expectedStatuses = Arrays.asList(inStatuses);
        String actualStatus = (String) entry.get("status");
        if (!expectedStatuses.contains(actualStatus)) {
            Assert.fail(String.format("status(%s) not in(%s)", actualStatus, expectedStatuses));
        }

        getLogger().info("assertAgvCommandAndInStatus(" + inWaGkey + ", " + inAgvId + ", " + inOrderType + ", " + inUnit1Id + ", " + inUnit2Id + ", " + expectedStatuses + ")");
    }

    private void assertAgvOrderAndInStatus(@NotNull Serializable inWaGkey,
                                           @NotNull String inAgvId,
                                           @NotNull String inOrderType,
                                           @Nullable String inUnit1Id,
                                           @Nullable Long inWi1Ref,
                                           @Nullable String inDoor1,
                                           @Nullable String inPosOnAgv1,
                                           @Nullable String inUnit2Id,
                                           @Nullable Long inWi2Ref,
                                           @Nullable String inDoor2,
                                           @Nullable String inPosOnAgv2,
                                           @Nullable String inDest,
                                           @Nullable String inWqName,
                                           @Nullable Long inMaxWaitMillis,
                                           @NotNull final String... inStatuses) throws BizViolation {

        // Position columns are added only when they are expected, the WA key is concatenated
        // unquoted, and the statuses become an IN list, so REJECTED and CANCELED give STATUS IN
        // ('REJECTED','CANCELED').
        final String sqlQueryFragments = "SELECT " +
                "ORDER_GKEY, COMMAND_GKEY, STATUS, CHE_ID, AGV_ORDER_TYPE, " +
                "CONTAINER_ID_1, CONTAINER_WI_REF_1, DEST_DOOR_1, " +
                (inPosOnAgv1 != null ? "POS_ON_AGV_1, " : "") +
                "CONTAINER_ID_2, CONTAINER_WI_REF_2, DEST_DOOR_2, " +
                (inPosOnAgv2 != null ? "POS_ON_AGV_2, " : "") +
                "PLANNED_DESTINATION, WORK_QUEUE " +
                "FROM AGV_ORDERS " +
                "WHERE WA_REF = " + inWaGkey + " " +
                "AND STATUS IN (" + getStatusesForSqlIn(inStatuses) + ")";

        // Using autodb helper methods to wait for the query result in case the insertion into
        // the agv orders has not happened yet.
        final List qr = new AutoDbEcsTestMethods().waitForQueryResult(sqlQueryFragments, inMaxWaitMillis == null ? 0L : inMaxWaitMillis.longValue());

        // Because status is in the WHERE clause, a row in the wrong status shows up here as a size
        // mismatch rather than as a status message.
        Assert.assertEquals(1, qr.size());

        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);

        // Each assertion carries the column name as its message, so a failure names the field that
        // differed.
        Assert.assertEquals("CHE_ID", inAgvId, entry.get("CHE_ID"));
        Assert.assertEquals("AGV_ORDER_TYPE", inOrderType, entry.get("AGV_ORDER_TYPE"));
        Assert.assertEquals("CONTAINER_ID_1", inUnit1Id, entry.get("CONTAINER_ID_1"));

        // WI refs are always compared after number2Long, so a null expectation requires that call
        // to yield null.
        Assert.assertEquals("CONTAINER_WI_REF_1", inWi1Ref, this.number2Long((Number) entry.get("CONTAINER_WI_REF_1")));
        if (inDoor1 != null) {
            Assert.assertEquals("DEST_DOOR_1", inDoor1, entry.get("DEST_DOOR_1"));
        }

        if (inPosOnAgv1 != null) {
            Assert.assertEquals("POS_ON_AGV_1", inPosOnAgv1, entry.get("POS_ON_AGV_1"));
        }

        Assert.assertEquals("CONTAINER_ID_2", inUnit2Id, entry.get("CONTAINER_ID_2"));
        Assert.assertEquals("CONTAINER_WI_REF_2", inWi2Ref, this.number2Long((Number) entry.get("CONTAINER_WI_REF_2")));
        if (inDoor2 != null) {
            Assert.assertEquals("DEST_DOOR_2", inDoor2, entry.get("DEST_DOOR_2"));
        }

        if (inPosOnAgv2 != null) {
            Assert.assertEquals("POS_ON_AGV_2", inPosOnAgv2, entry.get("POS_ON_AGV_2"));
        }

        if (inWqName != null) {
            Assert.assertEquals("WORK_QUEUE", inWqName, entry.get("WORK_QUEUE"));
        }

        if (inDest != null) {
            Assert.assertEquals("PLANNED_DESTINATION", inDest, entry.get("PLANNED_DESTINATION"));
        }

        getLogger().info("assertAutoDbAgvOrderAndInStatus(" + inWaGkey + ", " + inAgvId + ", " + inOrderType + ", " + inUnit1Id + ", " + inUnit2Id + ", " + Arrays.asList(inStatuses) + ")");
    }

    @NotNull
    private static String getStatusesForSqlIn(@NotNull final String[] inStatuses) {
        // Builds a comma-separated list of quoted literals, e.g. {REJECTED, CANCELED} gives
        // 'REJECTED','CANCELED'; an empty array gives an empty string, though every caller in this
        // class passes at least one status.
        StringBuilder sb = new StringBuilder();
        for (String status : inStatuses) {
            // The comma goes before every item except the first, so no trailing separator is left.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("'").append(status).append("'");
        }
        return sb.toString();
    }

    /**
     * Queries ASC_ORDERS alone, without the command table, and checks the status after the fetch
     * instead of filtering on it.
     */
    private void assertAscOrderAndInStatus(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @Nullable String inDoor, @Nullable Integer inPosOnTruck, @NotNull final String... inStatuses) throws BizViolation {
        // Logs before the query, so the call is recorded even when an assertion below fails.
        getLogger().info(String.format("assertAutoDbAscOrderAndInStatus(%s, %s, %s)", inWaGkey, inAscId, inUnitId));
        final List qr = getEciDbHelper().queryForList("SELECT ORDER_GKEY, COMMAND_GKEY, STATUS, CHE_ID, CONTAINER_ID, ORIGIN, PLANNED_DESTINATION, DOOR_DIRECTION_IN_YARD, ORIG_POS_TRUCK, DEST_POS_TRUCK FROM ASC_ORDERS WHERE WA_REF = " + inWaGkey);
        int actualResultSetSize = qr.size();
        // Counts the rows explicitly so the message gives the number found, e.g. 2 ASC_ORDERS
        // record(s) found for WA(1234) where 1 expected.
        if (actualResultSetSize != 1) {
            Assert.fail(String.format("%s ASC_ORDERS record(s) found for WA(%s) where 1 expected", actualResultSetSize, inWaGkey));
        }
        final Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);
        getLogger().debug("query order result: " + entry);
        // CHE_ID is always compared, and the remaining fields are compared only when their
        // expectation is non-null.
        Assert.assertEquals(inAscId, entry.get("CHE_ID"));
        if (inUnitId != null) {
            Assert.assertEquals(inUnitId, entry.get("CONTAINER_ID"));
        }
        if (inOrigin != null) {
            Assert.assertEquals(inOrigin, entry.get("ORIGIN"));
        }
        if (inDest != null) {
            Assert.assertEquals(inDest, entry.get("PLANNED_DESTINATION"));
        }
        if (inDoor != null) {
            Assert.assertEquals(inDoor, entry.get("DOOR_DIRECTION_IN_YARD"));
        }
        if (inPosOnTruck != null) {
            // A planned destination starting with YARD. selects the origin slot, and any other
            // destination selects the destination slot; PLANNED_DESTINATION and the chosen slot
            // column must be non-null. Both sides are compared as strings, so Integer 2 matches a
            // column that reads 2.
            if (entry.get("PLANNED_DESTINATION").toString().startsWith("YARD.")) {
                // order being removed from truck i.e. to the yard
                Assert.assertEquals(inPosOnTruck.toString(), entry.get("ORIG_POS_TRUCK").toString());
            } else {
                // order being placed on truck i.e. from the yard
                Assert.assertEquals(inPosOnTruck.toString(), entry.get("DEST_POS_TRUCK").toString());
            }
        }
        // Any listed status is accepted, e.g. a CANCELED row passes the canceled check, which
        // allows REJECTED or CANCELED.
        final Collection<String> expectedStatuses = Arrays.asList(inStatuses);
        String actualStatus = (String) entry.get("STATUS");
        if (!expectedStatuses.contains(actualStatus)) {
            Assert.fail(String.format("actual status(%s) not found in expected set(%s)", actualStatus, expectedStatuses));
        }
    }
}
