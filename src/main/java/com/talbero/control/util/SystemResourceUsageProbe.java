/*
 * Takes readings of JVM and system resources (wall-clock milliseconds, used heap in MB, process
 * CPU nanoseconds and system CPU load), each identified by a string key. A caller registers keys,
 * takes an initial snapshot with observeInitialResourceUsage and later a final one with
 * observeFinalResourceUsage; getDeltaResourceUsage then subtracts the two snapshot values for a
 * key. Calls must follow that order: a final snapshot needs an initial one, and a delta needs a
 * final one, otherwise IllegalStateException is thrown. getCurrentResourceUsage reads a single
 * value on demand, without touching either snapshot. Memory readings can force garbage collection
 * first, and each forced collection is counted.
 */
package com.talbero.control.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SystemResourceUsageProbe
 * objects of this class are used to observe different kinds of system resource usage
 * - current usage for a resource group
 * - delta between initial and final states
 * for a resource group
 */
public class SystemResourceUsageProbe {
    /**
     * The clock reading is a Long in milliseconds, memory is a Double in MB, CPU time is a Long in
     * nanoseconds and CPU load is a Double. The last two are null when the platform bean cannot
     * supply them.
     */
    public static final String RESOURCE_MEMORY_MB = "RESOURCE_MEMORY_MB";
    public static final String RESOURCE_CLOCK_TIME_MILLIS = "RESOURCE_CLOCK_TIME_MILLIS";
    public static final String RESOURCE_CPU_TIME_NANOS = "RESOURCE_CPU_TIME_NANOS";
    public static final String RESOURCE_CPU_LOAD_FACTOR = "RESOURCE_CPU_LOAD_FACTOR";

    /**
     * GC-before-read starts out enabled. registerObservedResources is final, so a subclass cannot
     * change what the constructor runs.
     */
    public SystemResourceUsageProbe(
            @NotNull final String... inObservedResources
    ) {
        super();

        registerObservedResources(inObservedResources);
        _doGcBeforeReadingMemoryUsed = true;
    }

    /**
     * Delta values are shown only once a final snapshot exists. The final snapshot can only be set
     * after an initial one, and reset clears both together, so the initial map is non-null
     * whenever this branch runs. Keys whose value is null in either snapshot are shown as null
     * instead of calling getDeltaResourceUsage, which would throw IllegalArgumentException for
     * them.
     */
    @Override
    @NotNull
    public String toString() {
        final Map<String, Number> deltaValues;
        if (null == _finalResourceUsage) {
            deltaValues = null;
        } else {
            final Set<String> resourceTypes = _initialResourceUsage.keySet();
            deltaValues = new HashMap<String, Number>(resourceTypes.size());
            for (final String resourceType : resourceTypes) {
                if (null == _initialResourceUsage.get(resourceType)
                        || null == _finalResourceUsage.get(resourceType)) {
                    deltaValues.put(resourceType, null);
                } else {
                    deltaValues.put(resourceType, getDeltaResourceUsage(resourceType));
                }
            }
        }
        return String.format(
                "deltaValues(%s)," +
                        "initialResourceUsage(%s), finalResourceUsage(%s)",
                deltaValues,
                _initialResourceUsage, _finalResourceUsage
        );
    }   //  method toString

    public boolean isInitialResourceUsageAvailable() {
        return (null != _initialResourceUsage);
    }   //  method isInitialResourceUsageAvailable

    public boolean isFinalResourceUsageAvailable() {
        return (null != _finalResourceUsage);
    }

    public int getNumberOfGcsRequested() {
        return _numberOfGcsRequested;
    }   //  method getNumberOfGcsRequested

    public boolean isDoGcBeforeReadingMemoryUsed() {
        return _doGcBeforeReadingMemoryUsed;
    }

    @NotNull
    public SystemResourceUsageProbe setDoGcBeforeReadingMemoryUsed(
            final boolean inDoGcBeforeReadingMemoryUsed
    ) {
        _doGcBeforeReadingMemoryUsed = inDoGcBeforeReadingMemoryUsed;
        return this;
    }

    /**
     * Clears both snapshots and also every registered resource type. After this,
     * observeInitialResourceUsage called with no arguments records an empty map. The GC counter
     * and the GC flag are left as they are.
     */
    public SystemResourceUsageProbe reset() {
        _finalResourceUsage = null;
        _initialResourceUsage = null;

        _resourceTypeCollection.clear();

        return this;
    }   //  method reset

    /**
     * Adds keys to a HashSet, so duplicates collapse into one entry and the order of keys is not
     * kept.
     */
    public final SystemResourceUsageProbe registerObservedResources(
            @NotNull final String... inObservedResources
    ) {
        extendResourceTypes(inObservedResources);
        return this;
    }   //  method registerObservedResources

    /**
     * Any keys given here are added to the registered set for good, not just for this snapshot.
     * Every registered key is read again, and the old final snapshot is dropped, so a delta always
     * pairs readings from the same cycle.
     */
    @NotNull
    public SystemResourceUsageProbe observeInitialResourceUsage(
            @NotNull final String... inSystemResourceUsageTypes
    ) {
        extendResourceTypes(inSystemResourceUsageTypes);
        _initialResourceUsage = getCurrentUsageMap(getResourceTypes());
        _finalResourceUsage = null;
        return this;
    }

    /**
     * Reads the same registered keys that the initial snapshot read. Any keys registered after the
     * initial snapshot are read here too, but have no initial value, and a delta for them is
     * refused.
     */
    @NotNull
    public SystemResourceUsageProbe observeFinalResourceUsage() {
        if (null == _initialResourceUsage) {
            throw new IllegalStateException(NO_INITIAL_RESOURCE_USAGE_DATA_ARE_AVAILABLE);
        }
        _finalResourceUsage = getCurrentUsageMap(getResourceTypes());
        return this;
    }   //  method observeFinalResourceUsage

    /**
     * Returns null for an unknown key or for an unavailable CPU reading. Otherwise the value is
     * converted to the requested class; for example, a memory reading of 50.0 requested as Long
     * becomes 50.
     */
    @Nullable
    public <T extends Number> T getCurrentResourceUsage(
            @NotNull final Class<T> inResourceValueClass,
            @NotNull final String inResourceType
    ) {
        return getNumberAsClass(
                inResourceValueClass,
                getCurrentUsage(inResourceType)
        );
    }   //  method getCurrentResourceUsage

    /**
     * The result takes the runtime class of the final value. For example, a final clock reading of
     * 1500L and an initial one of 1000L give 500L, while memory readings of 52.0 and 50.0 give the
     * Double 2.0. A key that is missing or null in either snapshot raises
     * IllegalArgumentException.
     */
    @NotNull
    public Number getDeltaResourceUsage(
            @NotNull final String inResourceType
    ) {
        if (!isFinalResourceUsageAvailable()) {
            throw new IllegalStateException(NO_FINAL_RESOURCE_USAGE_DATA_ARE_AVAILABLE);
        }
        final Number initialResourceValue = getResourceValue(
                inResourceType,
                _initialResourceUsage
        );
        final Number finalResourceValue = getResourceValue(
                inResourceType,
                _finalResourceUsage
        );
        if (null == initialResourceValue || null == finalResourceValue) {
            throw new IllegalArgumentException(
                    String.format(
                            "difference not possible for initialValue(%s), finalValue(%s) for(%s)",
                            initialResourceValue,
                            finalResourceValue,
                            inResourceType
                    )
            );
        }
        return getNumberDifference(
                finalResourceValue.getClass(), finalResourceValue, initialResourceValue
        );
    }   //  method getDeltaResourceUsage

    /**
     * Returns null when the key is absent from the map. Any argument that is not a Map is rejected
     * with IllegalArgumentException.
     */
    @Nullable
    public static Number getResourceValue(
            @NotNull final String inResourceType,
            @NotNull final Object inResourceTypeNumberMap
    ) {
        if (!(inResourceTypeNumberMap instanceof Map)) {
            throw new IllegalArgumentException(
                    String.format(
                            "unsupported argument type(%s) for(%s)",
                            inResourceTypeNumberMap.getClass(),
                            inResourceType
                    )
            );
        }
        return (Number) ((Map) inResourceTypeNumberMap).get(inResourceType);
    }   //  method getResourceValue

    /**
     * Computes lhs minus rhs in the arithmetic of the requested class, after converting both
     * operands to it.
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public static <T extends Number> T getNumberDifference(
            @NotNull final Class<T> inResultNumberClass,
            @NotNull final Number inLhsNumber,
            @NotNull final Number inRhsNumber
    ) {
        // The subtraction is done in int and then narrowed to short, so results outside the short
        // range wrap around: 30000 minus -10000 is 40000, which becomes -25536.
        if (Short.class.equals(inResultNumberClass)) {
            return (T) Short.valueOf(
                    Integer.valueOf(
                            inLhsNumber.shortValue() - inRhsNumber.shortValue()
                    ).shortValue()
            );
        } else if (Integer.class.equals(inResultNumberClass)) {
            return (T) Integer.valueOf(inLhsNumber.intValue() - inRhsNumber.intValue());
        } else if (Long.class.equals(inResultNumberClass)) {
            return (T) Long.valueOf(inLhsNumber.longValue() - inRhsNumber.longValue());
        } else if (Float.class.equals(inResultNumberClass)) {
            return (T) Float.valueOf(inLhsNumber.floatValue() - inRhsNumber.floatValue());
        } else if (Double.class.equals(inResultNumberClass)) {
            return (T) Double.valueOf(inLhsNumber.doubleValue() - inRhsNumber.doubleValue());
        } else if (BigDecimal.class.equals(inResultNumberClass)) {
            // BigDecimal is built from each operand's toString, so a Double 2.5 becomes exactly
            // 2.5 rather than its binary expansion.
            return (T) (
                    new BigDecimal(inLhsNumber.toString())
                            .subtract(new BigDecimal(inRhsNumber.toString()))
            );
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            UNSUPPORTED_VALUE_CLASS_S,
                            inResultNumberClass
                    )
            );
        }
    }   //  method getNumberDifference

    /**
     * Number.class is returned as-is, even when the value is null. For any other class, null stays
     * null, and conversion uses the standard narrowing of Number (a Double 50.7 becomes the
     * Integer 50). Any other class throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Number> T getNumberAsClass(
            @NotNull final Class<T> inTargetNumberClass,
            @Nullable final Number inNumber
    ) {
        if (Number.class.equals(inTargetNumberClass)) {
            return (T) inNumber;
        } else if (null == inNumber) {
            return null;
        } else if (Short.class.equals(inTargetNumberClass)) {
            return (T) Short.valueOf(
                    Integer.valueOf(
                            inNumber.shortValue()
                    ).shortValue()
            );
        } else if (Integer.class.equals(inTargetNumberClass)) {
            return (T) Integer.valueOf(inNumber.intValue());
        } else if (Long.class.equals(inTargetNumberClass)) {
            return (T) Long.valueOf(inNumber.longValue());
        } else if (Float.class.equals(inTargetNumberClass)) {
            return (T) Float.valueOf(inNumber.floatValue());
        } else if (Double.class.equals(inTargetNumberClass)) {
            return (T) Double.valueOf(inNumber.doubleValue());
        } else if (BigDecimal.class.equals(inTargetNumberClass)) {
            return (T) (new BigDecimal(inNumber.toString()));
        } else {
            throw new IllegalArgumentException(
                    String.format(
                            UNSUPPORTED_VALUE_CLASS_S,
                            inTargetNumberClass
                    )
            );
        }

    }   //  method getNumberAsClass

    /**
     * getProcessCpuTime returns a negative value when CPU time is unsupported. The non-com.sun
     * branch is given a negative value as well, so both cases come out as null rather than a
     * number.
     */
    @Nullable
    private static Number getProcessCpuTimeNanos() {
        final long resourceValue;
        if (OPERATING_SYSTEM_MX_BEAN instanceof com.sun.management.OperatingSystemMXBean) {
            resourceValue = ((com.sun.management.OperatingSystemMXBean) OPERATING_SYSTEM_MX_BEAN).getProcessCpuTime();
        } else {
            resourceValue = -2;
        }

        return ((0 > resourceValue)) ? null : resourceValue;
    }

    /**
     * On the com.sun bean this is the system CPU load between 0 and 1; otherwise it falls back to
     * the load average, whose scale is different. Either source reports a negative value when
     * unavailable, and that is returned as null.
     */
    @Nullable
    private static Number getSystemCpuLoadFactor() {
        final Double systemCpuLoad;
        if (OPERATING_SYSTEM_MX_BEAN instanceof com.sun.management.OperatingSystemMXBean) {
            systemCpuLoad = ((com.sun.management.OperatingSystemMXBean) OPERATING_SYSTEM_MX_BEAN).getSystemCpuLoad();
        } else {
            systemCpuLoad = OPERATING_SYSTEM_MX_BEAN.getSystemLoadAverage();
        }

        return (0 > systemCpuLoad) ? null : systemCpuLoad;
    }

    /**
     * Used heap is the total heap minus the free heap, read after an optional double GC.
     */
    private long getMemoryBytesUsed() {
        //  the very first reading is preceded by one extra warm-up reading
        if (!_isMemoryApiCalledAlready) {
            // The flag is set before the recursive call, so the recursion goes only one level
            // deep. With GC enabled, the first reading therefore requests 4 GCs.
            _isMemoryApiCalledAlready = true;
            getMemoryBytesUsed();
        }
        if (_doGcBeforeReadingMemoryUsed) {
            requestGc();
        }
        final Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }   //  method getMemoryBytesUsed

    /**
     * The map holds every requested key, including keys whose reading is null.
     */
    private Map<String, Number> getCurrentUsageMap(
            @NotNull final String... inResourceTypes
    ) {
        final Map<String, Number> currentUsageMap = new HashMap<String, Number>();

        for (final String resourceType : inResourceTypes) {
            final Number resourceValue = getCurrentUsage(resourceType);
            currentUsageMap.put(resourceType, resourceValue);
        }

        return currentUsageMap;
    }   //  method getCurrentUsageMap

    @Nullable
    private Number getCurrentUsage(final String inResourceType) {
        final Number resourceValue;
        switch (inResourceType) {
            case RESOURCE_CLOCK_TIME_MILLIS:
                resourceValue = System.currentTimeMillis();
                break;
            case RESOURCE_MEMORY_MB:
                // BYTES_PER_MB is a double, so the division is done in floating point: 52428800
                // bytes gives 50.0.
                resourceValue = getMemoryBytesUsed() / BYTES_PER_MB;
                break;
            case RESOURCE_CPU_LOAD_FACTOR:
                resourceValue = getSystemCpuLoadFactor();
                break;
            case RESOURCE_CPU_TIME_NANOS:
                resourceValue = getProcessCpuTimeNanos();
                break;
            // An unknown key is logged and stored as null instead of throwing; the delta
            // calculation later rejects that null.
            default:
                LOGGER.error(
                        String.format("unknown resource type(%s)", inResourceType)
                );
                resourceValue = null;
        }   //  switch
        return resourceValue;
    }

    private void extendResourceTypes(
            @NotNull final String... inExtendedResourceTypes
    ) {
        Collections.addAll(
                _resourceTypeCollection,
                inExtendedResourceTypes
        );
    }

    @NotNull
    private String[] getResourceTypes() {
        //  toArray(T[]) - based on javadoc:
        //
        //  The returned array will be "safe" in that no references to it are maintained by this collection.
        //  (In other words, this method must allocate a new array even if this collection is backed by an array).
        //  The caller is thus free to modify the returned array.
        return _resourceTypeCollection.toArray(
                new String[_resourceTypeCollection.size()]
        );
    }

    /**
     * Two System.gc calls are made, and both are counted, even though the JVM may treat them only
     * as hints.
     */
    private void requestGc() {
        System.gc();
        System.gc();

        _numberOfGcsRequested += 2;
    }   //  method requestGc

    private static final Logger LOGGER = Logger.getLogger(SystemResourceUsageProbe.class);

    private static final double BYTES_PER_MB = 1024 * 1024;
    private static final String UNSUPPORTED_VALUE_CLASS_S = "unsupported value class(%s)";
    private static final String NO_INITIAL_RESOURCE_USAGE_DATA_ARE_AVAILABLE =
            "no initial resource usage data are available";
    private static final String NO_FINAL_RESOURCE_USAGE_DATA_ARE_AVAILABLE =
            "no final resource usage data are available";
    private static final OperatingSystemMXBean OPERATING_SYSTEM_MX_BEAN =
            ManagementFactory.getOperatingSystemMXBean();

    /**
     * The final snapshot is non-null only while the initial one is non-null.
     */
    private Map<String, Number> _initialResourceUsage;
    private Map<String, Number> _finalResourceUsage;

    /**
     * Once set, this flag stays true for the life of the probe; reset does not clear it.
     */
    private boolean _isMemoryApiCalledAlready;
    private boolean _doGcBeforeReadingMemoryUsed;
    private int _numberOfGcsRequested;

    /**
     * The set of registered keys, which both snapshots read.
     */
    private final Collection<String> _resourceTypeCollection = new HashSet<String>();
}   //  class SystemResourceUsageProbe
