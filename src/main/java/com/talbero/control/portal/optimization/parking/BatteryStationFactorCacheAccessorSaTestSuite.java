/*
 * Exercises the battery-station factor cache kept per yard and keyed by a string id: storing a
 * factor list under a key, reading back the map of all keys for a yard, and clearing either one
 * key or the whole yard. Both tests use yard key 1 and nothing here resets the cache before a
 * test, so each check is written to hold whatever the other test left behind. The accessor is
 * called only through static methods, and the clear test ends by emptying the yard.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.portal.parking.BatteryStationFactor;
import com.talbero.control.portal.parking.BatteryStationFactorCacheAccessor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Unit Tests for BatteryStationFactorCacheAccessor Class
 */

public class BatteryStationFactorCacheAccessorSaTestSuite extends BaseArgoTestCase {
    public BatteryStationFactorCacheAccessorSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Stores one factor under key "2" in yard 1 and checks it reads back through the all-keys map.
     */
    public void testBatteryStationFactorCacheSetAndGetData() {
        Serializable yardGkey = 1L;
        Long agvGkey = 2L;
        Long stackGkey = 3L;
        Integer factor = 100;

        List<BatteryStationFactor> batteryStationFactorList = new ArrayList<BatteryStationFactor>();
        BatteryStationFactor bsf = new BatteryStationFactor(stackGkey, factor);
        batteryStationFactorList.add(bsf);

        // The yard key goes in as a Serializable, while the AGV key goes in as its string form.
        BatteryStationFactorCacheAccessor.setBatteryStationFactors(yardGkey, agvGkey.toString(),
                batteryStationFactorList);

        Map<String, List<BatteryStationFactor>> batteryStationFactorsCache = BatteryStationFactorCacheAccessor
                .getAllBatteryStationFactors(yardGkey);

        assertNotNull(batteryStationFactorsCache);
        assertTrue(!batteryStationFactorsCache.isEmpty());

        // The lookup uses the same string form used when storing; a Long key would never equal a
        // String key in this map.
        List<BatteryStationFactor> factors = batteryStationFactorsCache.get(agvGkey.toString());
        // Only the first element is checked because exactly one factor was stored under this key.
        assertEquals("Expected factor to be: " + factor, factor, factors.get(0).getFactor());
        assertEquals("Expected stackGkey to be: " + stackGkey, stackGkey, factors.get(0).getStackGkey());
    }

    /**
     * Stores the same two-factor list under keys "2" and "3", clears key "2" alone, checks that
     * key "3" survives, then clears the whole yard and expects an empty map.
     */
    public void testBatteryStationFactorCacheSetAndClearData() {
        Serializable yardGkey = 1L;
        Long agv1Gkey = 2L;
        Long agv2Gkey = 3L;
        Long stack1 = 4L;
        Long stack2 = 5L;
        Integer factor1 = 100;
        Integer factor2 = 50;

        List<BatteryStationFactor> batteryStationFactorList = new ArrayList<BatteryStationFactor>();
        BatteryStationFactor bsf1 = new BatteryStationFactor(stack1, factor1);
        batteryStationFactorList.add(bsf1);
        BatteryStationFactor bsf2 = new BatteryStationFactor(stack2, factor2);
        batteryStationFactorList.add(bsf2);

        BatteryStationFactorCacheAccessor.setBatteryStationFactors(yardGkey, agv1Gkey.toString(),
                batteryStationFactorList);

        // The same list object is passed for both keys, so any difference seen after the
        // single-key clear comes from the clear and not from the data.
        BatteryStationFactorCacheAccessor.setBatteryStationFactors(yardGkey, agv2Gkey.toString(),
                batteryStationFactorList);

        Map<String, List<BatteryStationFactor>> batteryStationFactorsCache = BatteryStationFactorCacheAccessor
                .getAllBatteryStationFactors(yardGkey);

        assertNotNull(batteryStationFactorsCache);
        assertTrue(!batteryStationFactorsCache.isEmpty());

        // Each factor is matched by its stack key, so the check does not depend on the order in
        // which the list comes back.
        for (BatteryStationFactor bsf : batteryStationFactorsCache.get(agv1Gkey.toString())) {
            if (stack1.equals(bsf.getStackGkey())) {
                assertEquals("Expected factor to be: " + factor1, factor1, bsf.getFactor());
            } else {
                assertEquals("Expected factor to be: " + factor2, factor2, bsf.getFactor());
            }
        }

        BatteryStationFactorCacheAccessor.clearCacheForAht(yardGkey, agv1Gkey.toString());

        batteryStationFactorsCache = BatteryStationFactorCacheAccessor.getAllBatteryStationFactors(yardGkey);

        // Clearing one key must remove it from the map entirely, not leave an empty list behind.
        assertTrue(!batteryStationFactorsCache.containsKey(agv1Gkey.toString()));

        // A null here would mean clearing key "2" also removed key "3", and the loop would throw a
        // NullPointerException.
        for (BatteryStationFactor bsf : batteryStationFactorsCache.get(agv2Gkey.toString())) {
            if (stack1.equals(bsf.getStackGkey())) {
                assertEquals("Expected factor to be: " + factor1, factor1, bsf.getFactor());
            } else {
                assertEquals("Expected factor to be: " + factor2, factor2, bsf.getFactor());
            }
        }

        // Takes only the yard, dropping every key stored for it.
        BatteryStationFactorCacheAccessor.clearCache(yardGkey);

        batteryStationFactorsCache = BatteryStationFactorCacheAccessor.getAllBatteryStationFactors(yardGkey);

        // The map read after a full clear must be non-null as well as empty, since isEmpty on null
        // would throw.
        assertTrue("Expect cache to be empty", batteryStationFactorsCache.isEmpty());
    }

}
