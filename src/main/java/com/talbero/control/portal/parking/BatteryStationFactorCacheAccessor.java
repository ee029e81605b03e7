/*
 * Reads, writes and clears per-yard caches that map string keys to lists of battery station
 * factors. Each cache comes from the shared cache manager under a name made by appending the yard
 * key to a fixed prefix. Each read, write or clear first resolves that cache. When the manager
 * returns null it logs an error and stops, returning an empty map for reads. Reads and single-key
 * removals use the cache unwrapped as a Map, and writes use it unwrapped as a Hazelcast IMap.
 */
package com.talbero.control.portal.parking;

import com.hazelcast.core.IMap;
import com.talbero.cache.Caching;
import com.talbero.cache.ICache;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class BatteryStationFactorCacheAccessor {

    public static final String BATTERY_STATION_FACTORS_CACHE_NAME = "CONTROL:BATTERY_STATION_FACTORS";

    @NotNull
    public static Map<String, List<BatteryStationFactor>> getAllBatteryStationFactors(@NotNull Serializable inYardKey) {
        final ICache<String, List<BatteryStationFactor>>
                batteryStationCache = getBatteryStationFactorsCache(inYardKey);
        if (batteryStationCache == null) {
            LOGGER.error("Could not get cache for " + BATTERY_STATION_FACTORS_CACHE_NAME + inYardKey + " returning empty map");
            return Collections.emptyMap();
        }
        // Copying into a new HashMap gives the caller a snapshot of the entries that does not
        // track later cache changes, though the lists inside are the same objects.
        return new HashMap<>(batteryStationCache.unwrap(Map.class));
    }

    public static void setBatteryStationFactors(Serializable inYardKey, String inKey, List<BatteryStationFactor> inValue) {
        ICache<String, List<BatteryStationFactor>>
                batteryStationCache = getBatteryStationFactorsCache(inYardKey);
        if (batteryStationCache == null) {
            LOGGER.error("Could not get cache for " + BATTERY_STATION_FACTORS_CACHE_NAME + inYardKey + " not setting entries");
            return;
        }
        // IMap.set stores the list under the key without returning the previous value, replacing
        // any list already there.
        batteryStationCache.unwrap(IMap.class).set(inKey, inValue);
    }

    public static ICache<String, List<BatteryStationFactor>> getBatteryStationFactorsCache(Serializable inYardKey) {
        // The yard key's string form is appended with no separator, so yard key 42 looks up
        // "CONTROL:BATTERY_STATION_FACTORS42". The result may be null, which the other methods
        // here check for.
        return Caching.getCacheManager().getCache(BATTERY_STATION_FACTORS_CACHE_NAME + inYardKey);
    }

    public static void clearCache(Serializable inYardKey) {
        ICache<String, List<BatteryStationFactor>>
                batteryStationCache = getBatteryStationFactorsCache(inYardKey);
        if (batteryStationCache == null) {
            LOGGER.error("Could not get cache for " + BATTERY_STATION_FACTORS_CACHE_NAME + inYardKey + " not clearing");
            return;
        }
        // Empties every entry in this yard's cache, not just one key.
        batteryStationCache.removeAll();
    }
    public static void clearCacheForAht(Serializable inYardKey, String inAhtGkey) {
        ICache<String, List<BatteryStationFactor>>
                batteryStationCache = getBatteryStationFactorsCache(inYardKey);
        if (batteryStationCache == null) {
            LOGGER.error("Could not get cache for " + BATTERY_STATION_FACTORS_CACHE_NAME + inYardKey + " not clearing");
            return;
        }
        // Removes only the list stored under this one key. Other keys are untouched, and an absent
        // key changes nothing.
        batteryStationCache.unwrap(Map.class).remove(inAhtGkey);
    }

    private static final Logger LOGGER = Logger.getLogger(BatteryStationFactorCacheAccessor.class);
}
