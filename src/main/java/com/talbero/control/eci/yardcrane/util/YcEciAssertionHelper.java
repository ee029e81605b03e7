/*
 * Checks the yard crane rows produced by the adapter under test. Each public assertion maps an
 * order or command outcome to an accepted status and passes it to one of two private helpers.
 * These query by inWaGkey against wa_ref through the inherited ECI database helper and demand
 * exactly one row. They then compare the crane id, and the container id when one is given, and
 * require the row's status to be in the accepted set. Any mismatch ends the test with a JUnit
 * assertion error, and the logger and database helper both come from the base class.
 */
package com.talbero.control.eci.yardcrane.util;

import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.util.DbEciAssertionHelper;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper for performing common assertions on persisted yard crane database rows.
 *
 */
public class YcEciAssertionHelper extends DbEciAssertionHelper {

    //------------------------------------------------------------------------------
    //
    //  Constructor
    //
    //------------------------------------------------------------------------------

    public YcEciAssertionHelper(@NotNull EciEmulationTestHelper inYcEmulationTestHelper, @NotNull String inYcEciAdapterId, @NotNull Logger inLogger) {
        // All state, namely the emulation helper, the adapter id and the logger, is held by the
        // base class; this subclass adds none of its own.
        super(inYcEmulationTestHelper, inYcEciAdapterId, inLogger);
    }

    //------------------------------------------------------------------------------
    //
    //  Interface Implementations
    //
    //------------------------------------------------------------------------------

    @Override
    public void assertAscOrderCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
        // A canceled order is checked on its transport order row, which must carry the status
        // CANCEL; no door value is passed.
        assertAscTransportOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null, "CANCEL");
    }

    @Override
    public void assertAscOrderRejected(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
        // A rejected order is expected to show the same CANCEL status as a canceled one.
        assertAscTransportOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null, "CANCEL");
    }

    @Override
    public void assertAscOrderCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @Nullable String inDoor) throws BizViolation {
        // Completion is checked on the transport order row against the status COMPLETE, and this
        // is the one order check that forwards a door value.
        assertAscTransportOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, inDoor, "COMPLETE");
    }

    @Override
    public void assertAscCommandCompleted(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {
        // Unlike the order checks, this one looks at the command queue row, which is found through
        // its transport order.
        assertAscCommandQueueAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null, "COMPLETE");
    }

    @Override
    public void assertAscCommandCanceled(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {

    }

    @Override
    public void assertAscCommandRejected(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest) throws BizViolation {

    }

    @Override
    public void assertWaRefTableValue(@Nullable Object inExpectedFieldValue, @NotNull String inWaRefTableName, @NotNull String inTableColumnName, @NotNull Serializable inWaRef) throws BizViolation {

        // The column name, table name and key are placed directly into the SQL text, and the key
        // is quoted so wa_ref is compared as a string literal; for example, column to_status,
        // table yc_transport_orders and key 42 give select to_status from yc_transport_orders
        // where wa_ref = '42'.
        String sqlStatement = String.format("select %s from %s where wa_ref = '%s'", inTableColumnName, inWaRefTableName, inWaRef);
        List qr = getEciDbHelper().queryForList(sqlStatement);
        // Exactly one row must match, so zero rows or duplicate rows fail here before any value is
        // compared.
        Assert.assertEquals(1, qr.size());
        Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);
        // The value is read back under the same name that was placed in the select list.
        Object actualValueRawObject = entry.get(inTableColumnName);
        // The raw database value goes with the expected value to the inherited getComparableValue,
        // and the result of that call, not the raw value, is what gets compared.
        Object actualValueComparisonObject = getComparableValue(inExpectedFieldValue, actualValueRawObject);
        Assert.assertEquals(inExpectedFieldValue, actualValueComparisonObject);
    }

    //------------------------------------------------------------------------------
    //
    //  Override Helper Methods
    //
    //------------------------------------------------------------------------------

    @Override
    public void assertAscOrderAborted(@NotNull Serializable inWaGkey, @NotNull String inAscId, String inUnitId, String inOrigin, String inDest) throws BizViolation {
        // An aborted order must show the status ABORT on its transport order row.
        assertAscTransportOrderAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, null, "ABORT");
    }

    @Override
    public void assertAscCommandAborted(@NotNull Serializable inWaGkey, @NotNull String inAscId, String inUnitId, String inOrigin, String inDest) throws BizViolation {
        // ABORT goes straight into the varargs here, so it is the only status accepted.
        assertAscCommandQueueAndInStatus(inWaGkey, inAscId, inUnitId, inOrigin, inDest, "ABORT");
    }

    //------------------------------------------------------------------------------
    //
    //  Private Helper Methods
    //
    //------------------------------------------------------------------------------

    private void assertAscTransportOrderAndInStatus(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @Nullable String inDoor, @NotNull String... inStatuses) throws BizViolation {
        // The call is logged before the query runs, so the key still appears in the log when the
        // query or an assertion fails.
        getLogger().info(String.format("assertAscTransportOrderAndInStatus(%s, %s, %s)", inWaGkey, inAscId, inUnitId));
        // The key is added unquoted, unlike in assertWaRefTableValue, so it is compared as
        // whatever its toString gives; for example, key 42 gives where wa_ref = 42.
        List qr = getEciDbHelper().queryForList("select to_gkey, cq_gkey, to_status, che_id, container_id from yc_transport_orders where wa_ref = " + inWaGkey);
        int actualResultSetSize = qr.size();
        Assert.assertEquals("wrong number of row(s) returned", 1, actualResultSetSize);
        Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);
        getLogger().debug("query order result: " + entry);

        // The crane id is always compared, but the container id is compared only when the caller
        // supplies one.
        Assert.assertEquals(inAscId, entry.get("che_id"));

        if (inUnitId != null) {
            Assert.assertEquals(inUnitId, entry.get("container_id"));
        }
        // The varargs become a list and membership decides the result; for example, expected
        // {CANCEL} against a row status of COMPLETE fails with "actual status(COMPLETE) not found
        // in expected set([CANCEL])".
        Collection<String> statusSet = Arrays.asList(inStatuses);
        String actualStatus = (String) entry.get("to_status");
        if (!statusSet.contains(actualStatus)) {
            Assert.fail(String.format("actual status(%s) not found in expected set(%s)", actualStatus, statusSet));
        }
    }

    private void assertAscCommandQueueAndInStatus(@NotNull Serializable inWaGkey, @NotNull String inAscId, @Nullable String inUnitId, @Nullable String inOrigin, @Nullable String inDest, @NotNull String... inStatuses) throws BizViolation {

        // The join finds the command through its order's wa_ref, so the order must have exactly
        // one command row for the size check below to pass.
        List qr = getEciDbHelper().queryForList("select c.to_gkey, c.cq_gkey, c.cq_status, c.che_id, c.container_id from yc_command_queue c join " +
                " yc_transport_orders o on " +
                " c.to_gkey = o.to_gkey where o.wa_ref = " + inWaGkey);
        Assert.assertEquals(1, qr.size());
        Map entry = (Map) qr.get(0);
        Assert.assertNotNull(entry);
        Assert.assertEquals(inAscId, entry.get("che_id"));

        if (inUnitId != null) {
            Assert.assertEquals(inUnitId, entry.get("container_id"));
        }

        // The status is read from cq_status, the command's own status, and not from the order's
        // to_status.
        String actualStatus = (String) entry.get("cq_status");
        Collection<String> expectedStatusSet = Arrays.asList(inStatuses);
        if (!expectedStatusSet.contains(actualStatus)) {
            Assert.fail(String.format("status(%s) not in(%s)", actualStatus, expectedStatusSet));
        }
        // This log line runs only after every check has passed, whereas the order helper logs on
        // entry.
        getLogger().info("assertAscCommandQueueAndInStatus(" + inWaGkey + ", " + inAscId + ", " + inUnitId + ")");
    }
}
