package com.talbero.control.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class to encapsulate building maps
 *<p>
 *  Example:
 * <pre>
 * Map keysValuesMap = MapBuilder.of("foo", -1.0, "BAR", 1);</pre>
 *<p>
 * Example:
 * <pre>
 * MapBuilder<String, String> mapBuilder = new MapBuilder<String, String>(2);
 * Map keysValuesMap = mapBuilder
 * .put("k1", v1)
 * .put("k2", v2)
 * .etc.
 * .getMap();</pre>
 *<p>
 * Example:
 * <pre>
 * Map<String, String> keysValuesMap = new LinkedHashMap<String, String>();
 * ...
 * ...
 * Map<String, String> additionalKeysValues =
 * new MapBuilder<String, String>(keysValuesMap)
 * .put("k1", v1)
 * .put("k2", v2)
 * .etc.
 * .getMap();</pre>
 *<p>
 * In the last example, the keysValuesMap can be either of Map or LinkedHashMap static type.
 */
public class MapBuilder<K, V> {

  /**
   * Create a map of 1 key:value
   * @param   inK1  key
   * @param   inV1  value
   * @return  map of one entry
   */
  @NotNull
  public static <K, V> Map<K, V> of(@Nullable K inK1, @Nullable V inV1) {
    // Each of() overload returns a mutable LinkedHashMap in argument order. A repeated key keeps
    // its first position but takes the later value, e.g. of("a", 1, "a", 2) gives {a=2}.
    return new MapBuilder<K, V>(1).put(inK1, inV1).getMap();
  }

  /**
   * Create a map of 2 keys:values
   * @param   inK1  key
   * @param   inV1  value
   * @param   inK2  key
   * @param   inV2  value
   * @return  map of 2 keys:values
   */
  @NotNull
  public static <K, V> Map<K, V> of(@Nullable K inK1, @Nullable V inV1, @Nullable K inK2, @Nullable V inV2) {
    return new MapBuilder<K, V>(2).put(inK1, inV1).put(inK2, inV2).getMap();
  }

  /**
   * Create a map of 3 keys:values
   * @param   inK1  key
   * @param   inV1  value
   * @param   inK2  key
   * @param   inV2  value
   * @param   inK3  key
   * @param   inV3  value
   * @return  map of 3 keys:values
   */
  @NotNull
  public static <K, V> Map<K, V> of(@Nullable K inK1, @Nullable V inV1, @Nullable K inK2, @Nullable V inV2,
                                    @Nullable K inK3, @Nullable V inV3) {
    return new MapBuilder<K, V>(3).put(inK1, inV1).put(inK2, inV2).put(inK3, inV3).getMap();
  }

  /**
   * Create a map of 4 keys:values
   * @param   inK1  key
   * @param   inV1  value
   * @param   inK2  key
   * @param   inV2  value
   * @param   inK3  key
   * @param   inV3  value
   * @param   inK4  key
   * @param   inV4  value
   * @return  map of 4 keys:values
   */
  @NotNull
  public static <K, V> Map<K, V> of(@Nullable K inK1, @Nullable V inV1, @Nullable K inK2, @Nullable V inV2,
                                    @Nullable K inK3, @Nullable V inV3, @Nullable K inK4, @Nullable V inV4) {
    return new MapBuilder<K, V>(4).put(inK1, inV1).put(inK2, inV2).put(inK3, inV3).put(inK4, inV4).getMap();
  }

  /**
   * Create a map of 5 keys:values
   * @param   inK1  key
   * @param   inV1  value
   * @param   inK2  key
   * @param   inV2  value
   * @param   inK3  key
   * @param   inV3  value
   * @param   inK4  key
   * @param   inV4  value
   * @param   inK5  key
   * @param   inV5  value
   * @return  map of 5 keys:values
   */
  @NotNull
  public static <K, V> Map<K, V> of(@Nullable K inK1, @Nullable V inV1, @Nullable K inK2, @Nullable V inV2,
                                          @Nullable K inK3, @Nullable V inV3, @Nullable K inK4, @Nullable V inV4,
                                          @Nullable K inK5, @Nullable V inV5) {
    return new MapBuilder<K, V>(5)
        .put(inK1, inV1).put(inK2, inV2).put(inK3, inV3).put(inK4, inV4).put(inK5, inV5).getMap();
  }

  /**
   * Create a map of 6 keys:values
   * @param   inK1  key
   * @param   inV1  value
   * @param   inK2  key
   * @param   inV2  value
   * @param   inK3  key
   * @param   inV3  value
   * @param   inK4  key
   * @param   inV4  value
   * @param   inK5  key
   * @param   inV5  value
   * @param   inK6  key
   * @param   inV6  value
   * @return  map of 6 keys:values
   */
  @NotNull
  public static <K, V> Map<K, V> of(@Nullable K inK1, @Nullable V inV1, @Nullable K inK2, @Nullable V inV2,
                                          @Nullable K inK3, @Nullable V inV3, @Nullable K inK4, @Nullable V inV4,
                                          @Nullable K inK5, @Nullable V inV5, @Nullable K inK6, @Nullable V inV6) {
    // The capacity argument only presizes the map; all six entries are still stored.
    return new MapBuilder<K, V>(5)
        .put(inK1, inV1).put(inK2, inV2).put(inK3, inV3).put(inK4, inV4).put(inK5, inV5).put(inK6, inV6).getMap();
  }

  /**
   * Create the map builder using the backing map with initial size
   * @param   inInitialSize     initial size
   */
  public MapBuilder(int inInitialSize) {
    // The LinkedHashMap keeps insertion order and accepts null keys and values, which the
    // @Nullable put parameters of every of() overload rely on.
    this(new LinkedHashMap<K, V>(inInitialSize));
  }

  /**
   * Create the map builder using the provided backing map
   * @param   inOutMap    output map
   */
  public MapBuilder(@NotNull Map<K, V> inOutMap) {
    // The given map is used directly, so every put writes into the caller's map, and that map's
    // null and ordering rules apply.
    _backingMap = inOutMap;
  }

  /**
   * Populate map entry
   * @param   inKey     key
   * @param   inValue   value
   * @return  this MapBuilder of the entry just added (for line-splitting chain call)
   */
  public MapBuilder<K, V> put(@Nullable K inKey, @Nullable V inValue) {
    // Map.put replaces the value of an existing key; the builder does not reject duplicates.
    _backingMap.put(inKey, inValue);
    return this;
  }

  /**
   * @return  the backing map; e.g. used as argument to a consumer, after the builder chain of calls has ended
   */
  @NotNull
  public Map<K, V> getMap() {
    // Returns the live backing map, not a copy; puts made through this builder afterwards still
    // change it.
    return _backingMap;
  }

  @NotNull
  private final Map<K, V> _backingMap;  // map being built
}
