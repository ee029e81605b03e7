/*
 * Tests the battery transfer-point occupancy manager by overriding its data hooks with an
 * anonymous subclass that reports one transfer zone holding five lanes, each carrying exactly one
 * condition: free, incoming work assignment, blocked, men working, or parked AGV. The occupancy
 * map is then checked for one entry per lane, one available lane, and one lane for each reason
 * substring. A second test runs the plain manager with no stubs and requires an empty map.
 */
package com.talbero.control.business;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.business.model.BatteryTpOccupancyManager;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BatteryTpOccupancyManagerSaTestSuite extends BaseTestCase {

    public BatteryTpOccupancyManagerSaTestSuite(final String inTestName) {
        super(inTestName);
    }

    public void testBatteryTpAvailable() {
        // The overrides replace each lookup the manager makes, so the test needs no stored yard
        // data.
        BatteryTpOccupancyManager batteryTpOccupancyManager = new BatteryTpOccupancyManager() {
            @Override
            @NotNull
            protected List<Serializable> getBatteryTzGkeys() {
                return Arrays.asList(1L);
            }

            @Override
            protected List<Map<String, Object>> getStackRecords(Serializable inTzGkey) throws BizViolation {
                List<Map<String, Object>> batteryLaneData = new ArrayList<>();

                // Each lane sets only one condition, so each one should count once, under
                // availability or under a single reason.
                batteryLaneData.add(createStackData("AvailableLane", null, false,
                        false, null));

                batteryLaneData.add(createStackData("IncomingWaLane", 1L, false,
                        false, null));

                batteryLaneData.add(createStackData("BlockedLane", null, true,
                        false, null));

                batteryLaneData.add(createStackData("MenWorkingLane", null, false,
                        true, null));

                batteryLaneData.add(createStackData("AgvParkedLane", null, false,
                        false, "AGV01"));

                return batteryLaneData;
            }

            // Returning false means the parked AGV is never seen as leaving, and the test expects
            // that lane to count as occupied.
            @Override
            public boolean existActiveWaLeavingStackForChe(@NotNull Che inAgv, @NotNull Map inStackRecord) {
                return false;
            }

            Map<String, Object> createStackData(String inLaneName, Long inDriveWa, boolean inBlocked, boolean inMenWorking, String inAhtName) {
                Map<String, Object> data = new HashMap<>();
                data.put(LANE_NAME, inLaneName);
                data.put(INCOMING_WA, inDriveWa);
                data.put(BLOCKED, inBlocked);
                data.put(MEN_WORKING, inMenWorking);
                data.put(AHT_NAME, inAhtName);
                return data;
            }

            @Override
            @NotNull
            protected String getIncomingCheName(@NotNull Long inWaGkey) {
                return "testChe";
            }

            @Override
            protected Che getAgvViaShortName(String inAhtName) {
                return new Che();
            }
        };
        Map<String, ValueObject> occupancyData = batteryTpOccupancyManager.getOccupancyData(new UserContext(1L, "Test"));
        // Five entries, one per stub lane, so the lane name is expected to be the map key.
        assertEquals("Expected 5 entries", 5, occupancyData.size());
        long countOfAvailableLanes = occupancyData.entrySet()
                .stream()
                .map(e -> e.getValue().getFieldValue(ControlBizMetafield.BATTERY_LANE_AVAILABLE))
                .filter(b -> ((Boolean) b))
                .count();

        assertEquals("Expected 1 free lane", 1L, countOfAvailableLanes);
        assertEquals("Expected 1 blocked lane", 1L, getCountOfLaneType(occupancyData,"blocked"));
        assertEquals("Expected 1 men working lane", 1L, getCountOfLaneType(occupancyData,"men working"));
        assertEquals("Expected 1 reserved lane", 1L, getCountOfLaneType(occupancyData,"incoming"));
        assertEquals("Expected 1 occupied lane", 1L, getCountOfLaneType(occupancyData,"Occupied"));
    }

    public void testGetOccupancyData() {
        BatteryTpOccupancyManager batteryTpOccupancyManager = new BatteryTpOccupancyManager();
        // With no stubs the manager runs its real lookups, and the test requires an empty map and
        // no exception.
        Map<String, ValueObject> occupancyData = batteryTpOccupancyManager.getOccupancyData(new UserContext(1L, "Test"));
        assertTrue("Expected emptyMap without NPE", occupancyData.isEmpty());
    }

    /**
     * Counts entries whose reason contains inType; null reasons are skipped, and the
     * case-sensitive match is why Occupied is capitalised at the call site.
     */
    protected long getCountOfLaneType(Map<String, ValueObject> inOccupancyData, String inType) {
        return inOccupancyData.entrySet()
                .stream()
                .map(e -> e.getValue().getFieldValue(ControlBizMetafield.BATTERY_LANE_REASON))
                .filter(r -> r != null && ((String) r).contains(inType)).count();
    }

    /**
     * Record keys that createStackData writes under; they have to match the keys the manager
     * reads.
     */
    private static String INCOMING_WA = "incomingDriveWAKey";
    private static String BLOCKED = "blocked";
    private static String MEN_WORKING = "menWorking";
    private static String AHT_NAME = "ahtName";
    private static String LANE_NAME = "name";

}
