/*
 * An integration test that inserts one command queue row with status MAINTENANCE and then expects
 * a transport order row with that same status. The test first empties both tables, then inserts
 * the queue row, then runs the assertion with a 6000L value. The checklist hooks are empty, so the
 * test relies only on the database check.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.control.eci.yardcrane.YcTestCase;
import com.talbero.control.eci.yardcrane.util.YcDbEcsTestMethods;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.util.BizViolation;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test Cases for MAINTENANCE state in Command Queue table update
 */
public class YcCommandQueueStatusSaTestSuite extends YcTestCase {




    /**
     * Passes the test name up to the base test case.
     */
    public YcCommandQueueStatusSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * This test has no checklist items, so it returns an empty array rather than null.
     */
    @Override
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
        return new BaseAutoJobExecutionTestCase.ICheckListItem[0];
    }

    /**
     * Left empty on purpose, because the outcome is checked against the database and not against
     * messages.
     */
    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {

    }

    /**
    Inserts a command queue row with CQ_STATUS as MAINTENANCE, used to check that it is correctly getting updated in transport order table.
     */
    private static final String MAINTENANCE_QUERY = "INSERT INTO YC_COMMAND_QUEUE\n" +
            "           ([CQ_VERSION], [CQ_STATUS], [CHE_ID], [CONTAINER_ID], [ORIG_BLOCK], [ORIG_BAY_TYPE] \n" +
            "           ,[ORIG_BAY], [ORIG_CELL], [ORIG_TIER], [ACTUAL_DEST_BLOCK], [ACTUAL_DEST_BAY_TYPE] \n" +
            "           ,[ACTUAL_DEST_BAY], [ACTUAL_DEST_CELL], [ACTUAL_DEST_TIER], [CREATED] \n" +
            "           ,[UPDATED] \n" +
            "           ) \n" +
            "     VALUES('1', 'MAINTENANCE', 'CASCAW','NULL', 'A', 'RMG', '04', 'A', '2', 'A', 'RMG', \n" +
            "'04', 'C', '2', SYSDATETIME(), SYSDATETIME());";
    public void testCQStatusMaintainence()  {
        // When ECI is not initialized the test returns at once and asserts nothing, so it passes
        // without testing anything.
        if (!isEciInitialized()) {
            return;
        }
        YcDbEcsTestMethods dbEcsTestMethods = getDbEcsTestMethods();

        // Both tables are cleared first, so no leftover MAINTENANCE transport order can satisfy
        // the assertion.
        dbEcsTestMethods.truncateDbEcsTables("yc_transport_orders", "yc_command_queue");

        dbEcsTestMethods.getDatabaseHelper().execute(MAINTENANCE_QUERY);

        // The test writes no transport order itself, so any matching row must appear after the
        // insert.
        dbEcsTestMethods.assertNonEmptyResult(String.format("select * from %s where TO_STATUS='%s'", "yc_transport_orders", "MAINTENANCE"),
                6000L);
    }
}
