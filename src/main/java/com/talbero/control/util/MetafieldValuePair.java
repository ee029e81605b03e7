package com.talbero.control.util;

import com.google.common.base.Preconditions;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Just a simple holder class for a metafield ID and value pair.
 *
 */
public class MetafieldValuePair {

  /**
   * Constructor; creates from metafield ID string.
   * @param   inMetafieldIdString   metafield ID string
   * @param   inMetafieldValue      metafield value (possibly null, e.g. to indicate deletion)
   */
  public MetafieldValuePair(@NotNull String inMetafieldIdString, @Nullable Object inMetafieldValue) {
    // checkNotNull throws NullPointerException when the factory returns null for the string, so
    // this constructor never stores a null ID.
    this(
        Preconditions.checkNotNull(MetafieldIdFactory.valueOf(inMetafieldIdString)),
        inMetafieldValue);
  }

  /**
   * Constructor.
   *
   * @param   inMetafieldId         metafield id
   * @param   inMetafieldValue      metafield value (possibly null, e.g. to indicate deletion)
   */
  public MetafieldValuePair(@NotNull MetafieldId inMetafieldId, @Nullable Object inMetafieldValue) {
    _metafieldId = inMetafieldId;
    // A null value is kept as is; it is a legitimate value, e.g. to mark deletion, not a missing
    // one.
    _metafieldValue = inMetafieldValue;
  }

  /**
   * Accessor.
   *
   * @return  metafield ID
   */
  @NotNull
  public MetafieldId getMetafieldId() {
    return _metafieldId;
  }

  /**
   * Accessor.
   *
   * @return  metafield value
   */
  @Nullable
  public Object getMetafieldValue() {
    return _metafieldValue;
  }

  private final MetafieldId _metafieldId;
  private final Object _metafieldValue;
}
