package com.talbero.control.util.io;

import com.google.common.base.Function;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <code>CoalescingByteReaderFilterWrapper</code> is a filter wrapper around coalescing byte readers
 * which skips/filters out all records where the filter function evaluates to false for that record's
 * coalescing key.
 * <p/>
 */
public class CoalescingByteReaderFilterWrapper<CK extends Comparable<CK>> implements ICoalescingByteReader<CK> {
    /**
     * Wraps specified coalescing byte reader {@link ICoalescingByteReader}, skipping/filtering out records
     * where the filter function returns falseish for that record's coalescing key.
     * @param inCoalescingByteReader reader to be wrapped; never null
     * @param inCoalescingKeyFilterFunction function used to filter coalescing keys
     */
    public CoalescingByteReaderFilterWrapper(@NotNull ICoalescingByteReader<CK> inCoalescingByteReader,
                                             @NotNull Function<CK, Boolean> inCoalescingKeyFilterFunction) {
        // The wrapped reader is owned by this wrapper from here on: skipping a rejected record
        // consumes its bytes from that reader.
        _coalescingByteReader = inCoalescingByteReader;
        _coalescingKeyFilter = inCoalescingKeyFilterFunction;
    }

    @Override
    @Nullable
    public CK getCoalescingKey() throws IOException {
        CK coalescingKey;
        while (true) {
            coalescingKey = _coalescingByteReader.getCoalescingKey();

            if (coalescingKey == null) {
                return null;
            }
            // Only an exact Boolean.TRUE keeps a record, so a filter returning false or null
            // rejects it.
            if (Boolean.TRUE.equals(_coalescingKeyFilter.apply(coalescingKey))) {
                break;
            }

            // Drain the rejected record until any negative value, so the next call to the wrapped
            // reader's getCoalescingKey starts at the record that follows.
            while (_coalescingByteReader.read() >= 0) {
                // skip bytes until end of record
            }
        }

        return coalescingKey;
    }

    @Override
    public int read() throws IOException {
        return _coalescingByteReader.read();
    }

    private final ICoalescingByteReader<CK> _coalescingByteReader;
    private final Function<CK, Boolean> _coalescingKeyFilter;
}
