/*
 * Adapts a single-element Guava Function into one that runs over every element of an Iterable.
 * Each element's result is discarded, and the number of elements processed is returned.
 */
package com.talbero.control.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Invokes an *entry* processor for each element of an iterable payload.
 *
 * @see Function
 */
public class IterableInvoker implements Function<Object, Object> {

  /**
   * Sets the single configurable entry processor for iterables.
   *
   * @param inEntryProcessor  entry proecssor
   */
  public void setEntryProcessor(@NotNull Function<Object, Object> inEntryProcessor) {
    _entryProcessor = inEntryProcessor;
  }

  /*
   * Applies configured {@link #_entryProcessor} to each element of the iterable payload.
   * @see #setEntryProcessor(Function)
   */
  @Override
  @Nullable
  public Object apply(@Nullable Object inIterablePayload) {
    // setEntryProcessor must be called first; otherwise every call fails here with
    // NullPointerException, even for a non-iterable payload.
    Preconditions.checkNotNull(_entryProcessor, "no entry processor");
    if (!(inIterablePayload instanceof Iterable)) {
      LOGGER.error(String.format("ignoring non-iterable payload(%s)", inIterablePayload));
      // Null and non-iterable payloads are logged and yield null instead of a count.
      return null;
    }
    final Iterable<?> messages = (Iterable<?>)inIterablePayload;
    int nTimes = 0;
    for (final Object message : messages) {
      //noinspection ConstantConditions
      _entryProcessor.apply(message);
      ++nTimes;
    }
    // Boxed count: a three-element list gives 3, and an empty one gives 0.
    return nTimes;
  }

  private static final Category LOGGER = Logger.getLogger(IterableInvoker.class);

  private Function<Object, Object> _entryProcessor;
}
