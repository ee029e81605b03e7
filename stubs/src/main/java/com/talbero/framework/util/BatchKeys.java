package com.talbero.framework.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** Stand-in for the host platform's splitting of keys into batches of at most a given size. */
public class BatchKeys<T> implements Iterable<T[]> {
    private final T[] _keys;
    private final int _batchSize;

    /** Splits the keys into batches of at most the given size. */
    public BatchKeys(final T[] inKeys, final int inBatchSize) {
        if (inBatchSize <= 0) {
            throw new IllegalArgumentException("batch size must be positive: " + inBatchSize);
        }
        _keys = inKeys;
        _batchSize = inBatchSize;
    }

    @Override
    public Iterator<T[]> iterator() {
        return new Iterator<T[]>() {
            private int _next;

            @Override
            public boolean hasNext() {
                return _next < _keys.length;
            }

            @Override
            public T[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int end = Math.min(_keys.length, _next + _batchSize);
                T[] batch = Arrays.copyOfRange(_keys, _next, end);
                _next = end;
                return batch;
            }
        };
    }
}
