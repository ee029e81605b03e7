/*
 * Checks that inserting a row into TRANSFER_POINT_STATUS produces an
 * ECI_TRANSFER_POINT_STATUS_UPDATED bus event whose ECI_IS_CHARGING_FLAG matches the inserted
 * flag. A blocking queue for matching events is obtained before the insert, the table is truncated
 * and given one TOS-lane row, and the queue is polled for up to 20 seconds. With the teams adapter
 * no IS_CHARGING column is written and the charging variant is skipped, so only the false case
 * runs there.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.TransferPointStatusUpdateUtil;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.util.LogUtils;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Standalone tests for the transfer point status update event generated from a TRANSFER_POINT_STATUS insert
 */
public class TransferPointStatusTransformerSaTestSuite extends AutoDbTestCase {

    public TransferPointStatusTransformerSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testTransferPointStatusEventGeneration() throws InterruptedException {
        failIfNoAutoDbOrTeamsEci();
        // Expects the event flag to be false, which holds both when NO is written and when the
        // column is left out for teams.
        assertTpsEciEventGeneration(false);
    }

    public void testTpStatusEventGenForIsCharging() throws InterruptedException {
        failIfNoAutoDbOrTeamsEci();

        // The teams table gets no IS_CHARGING column, so a true flag cannot be produced there.
        if ("teams".equals(getAutoDbEciAdapterType())) {
            LogUtils.forceLogAtInfo(LOGGER, "test not applicable for TEAMS; skipping");
            return;
        }

        assertTpsEciEventGeneration(true);
    }

    /**
     * set log level to DEBUG
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
        if (isEciInitialized()) {
            _isInitialized = true;
        }
    }

    private void executeDbInsert(@NotNull String inLaneType, boolean inIsChargingFlag) {

        // The fixed columns are the transfer point id, assignable, claim owner and the lane type
        // passed in.
        Map<String, Object> baseTpsDbMessageMap = ImmutableMap.<String, Object>of(
                "TRANSFER_POINT_ID", "WSTP.02WS.1",
                "ASSIGNABLE", "YES",
                "CLAIM_OWNER", "TOS01",
                "LANE_TYPE", inLaneType);

        Map<String, Object> tpsDbMessageMap;
        if ("teams".equals(getAutoDbEciAdapterType())) {
            tpsDbMessageMap = baseTpsDbMessageMap;
        } else {
            // The base map has no IS_CHARGING key, so the flag is added as YES or NO.
            tpsDbMessageMap = addDbMessageFieldIfNotPresent(baseTpsDbMessageMap, "IS_CHARGING",
                    (inIsChargingFlag ? "YES" : "NO"));
        }

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // Truncating first leaves the inserted record as the only row in the table.
        autodbEciTestMethods.truncateDbEcsTables("TRANSFER_POINT_STATUS");

        Set<String> columnNames = tpsDbMessageMap.keySet();
        // The insertion helper's column list is taken from the map's own keys, so it differs
        // between teams and other adapters.
        SqlTableInsertionHelper insertionHelper = new SqlTableInsertionHelper(
                autodbEciTestMethods.getDatabaseHelper().getDataSource(),
                "TRANSFER_POINT_STATUS",
                columnNames.toArray(new String[columnNames.size()]));

        insertionHelper.insertRecord(tpsDbMessageMap);
    }

    private void assertTpsEciEventGeneration(boolean inIsCharging) throws InterruptedException {

        // Establish the ECI event monitor before we execute test actions. (In case the test runs REALLY fast)
        BlockingQueue<IBusEvent> tpsUpdateEventQueue = EsbTestUtils.getFutureEventBlockingQueue(getTestComponent(),
                new BusEventMatcher(BusEventTypeEnum.ECI_TRANSFER_POINT_STATUS_UPDATED.getName()));

        executeDbInsert(TransferPointStatusUpdateUtil.TransferPointStatusLaneType.TOS.getCode(), inIsCharging);

        // poll returns null after 20 seconds without a matching event, and the assertNotNull below
        // then fails.
        ValueSource tpsUpdateEvent = tpsUpdateEventQueue.poll(
                MAX_TEST_WAIT_TIME_SEC, TimeUnit.SECONDS);

        assertNotNull(tpsUpdateEvent);
        Object isChargingFlagValue = tpsUpdateEvent.getFieldValue(EciBizMetafield.ECI_IS_CHARGING_FLAG);
        // inIsCharging is boxed to a Boolean, so the event value must be a Boolean of the same
        // value to match.
        assertEquals("IS_CHARGING", inIsCharging, isChargingFlagValue);
    }

    private static final Logger LOGGER = Logger.getLogger(TransferPointStatusTransformerSaTestSuite.class);
    private static final int MAX_TEST_WAIT_TIME_SEC = 20;
    private boolean _isInitialized;

}
