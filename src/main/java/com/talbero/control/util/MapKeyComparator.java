package com.talbero.control.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compares two Maps using the comparable properties of selected keys.
 * When comparing values, be careful to handle null values, e.g. by explicitly comparing the value for each property
 * key if both values are instanceof Comparable.
 */
public class MapKeyComparator<K, V> implements Comparator<Map<K,V>> {

  /**
   * Standard message for a null map argument.
   */
  private static final String NULL_S_S = "null %s %s";

  /**
   * Debugging aid.
   */
  private static final String ARGUMENT = "argument";

  /**
   * Debugging aid.
   */
  private static final String LHS = "LHS";

  /**
   * Debugging aid.
   */
  private static final String RHS = "RHS";

  /**
   * Constructor.
   *
   * @param inCompareKey key whose comparable values will be compared
   */
  public MapKeyComparator(@NotNull K inCompareKey) {
    // ImmutableList.of rejects a null key with NullPointerException.
    _keys = ImmutableList.of(inCompareKey);
  }

  /**
   * Constructor.
   *
   * @param inCompareKeys keys whose comparable values will be compared
   */
  public MapKeyComparator(@NotNull Collection<K> inCompareKeys) {
    // Copied, so later changes to the caller's collection do not alter the comparison;
    // ImmutableList.copyOf rejects null elements.
    _keys = ImmutableList.copyOf(inCompareKeys);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return String.format("%s(%s)", super.toString(), _keys);
  }

  /**
   * Compares its two maps.
   * The maps are compared using the comparable values of each successive compare key; a key is skipped unless both
   * values are comparable (e.g. if the LHS value is a string "abc" and the RHS value is null, that key is ignored).
   *
   * @param   inLhs   map to compare
   * @param   inRhs   map to compare
   * @return  &lt;0 (inLhs is less than inRhs), 0 (inLhs is equal to inRhs), &gt;0 inLhs is greater than inRhs
   */
  @Override
  public int compare(@Nullable Map<K,V> inLhs, @Nullable Map<K,V> inRhs) {
    Preconditions.checkNotNull(inLhs, NULL_S_S, LHS, ARGUMENT);
    Preconditions.checkNotNull(inRhs, NULL_S_S, RHS, ARGUMENT);
    // Keys are tried in list order, and the first key with a nonzero result decides, so earlier
    // keys take priority.
    for(K key: _keys) {
      Object lhsValue = inLhs.get(key);
      Object rhsValue = inRhs.get(key);
      // A key missing from either map yields null, which is not Comparable, so that key is skipped
      // and the maps can still compare equal.
      if(lhsValue instanceof Comparable && rhsValue instanceof Comparable) {
        @SuppressWarnings( {"unchecked"})
        int comparisonResult = ((Comparable)lhsValue).compareTo(rhsValue);
        if(comparisonResult != 0) {
          return comparisonResult;
        }
      }
    }
    return 0;
  }

  @NotNull
  private final Collection<K> _keys;
}
