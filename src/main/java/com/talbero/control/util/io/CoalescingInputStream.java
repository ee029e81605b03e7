package com.talbero.control.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <code>CoalescingInputStream</code> transparently coalesces input stream data
 * from multiple sources, based on a customizable coalescing strategy.
 * <p/>
 * Note: timestamp coalescing, the only supported coalescing strategy, requires
 * the timestamp fields (and the overall input stream) to be sorted in ascending
 * chronological order.
 * <p/>
 */
public class CoalescingInputStream<CK extends Comparable<CK>> extends InputStream {
    /**
     * Constructor that accepts 0 or more coalesced stream provider objects.
     *
     * @param inCoalescingByteReaders coalesced stream provider objects
     */
    @SafeVarargs
    public CoalescingInputStream(@NotNull ICoalescingByteReader<CK>... inCoalescingByteReaders) {
        // concatenate is final, so calling it from the constructor cannot reach an override in a
        // subclass.
        concatenate(inCoalescingByteReaders);
    }

    /**
     * Adds coalesced stream providers to be concatenated by this input stream.
     * @param inCoalescingByteReaders coalesced stream provider objects
     */
    @SafeVarargs
    public final void concatenate(@NotNull ICoalescingByteReader<CK>... inCoalescingByteReaders) {
        // Readers are appended in argument order. Order matters because equal keys are won by the
        // earlier reader.
        Collections.addAll(_coalescingByteReaders, inCoalescingByteReaders);
    }

    @Override
    public int read() throws IOException {
        return readNext();
    }

    /*
     * method readNext:
     * - returns next stream byte to callers or -1 if all streams exhausted.
     *
     * side affects:
     * - removes exhausted stream info objects from _coalescingByteReaders
     * - updates _currentStreamInfoIndex as necessary
     */
    private int readNext() throws IOException {
        while (true) {
            if (_currentStreamInfoIndex == null) {
                int newStreamInfoIndex = getNextStreamInfoIndex();
                if (newStreamInfoIndex < 0) {
                    return -1;
                }
                _currentStreamInfoIndex = newStreamInfoIndex;
            }

            ICoalescingByteReader<CK> coalescingByteReader = _coalescingByteReaders.get(_currentStreamInfoIndex);
            int nextByte = coalescingByteReader.read();
            // Only values 0..0xff are data bytes. The current reader stays selected until its
            // record ends, so records from different readers never interleave.
            if (nextByte >= 0 && nextByte <= 0xff) {
                return nextByte;
            }

            // handle coalesced stream EOL handling
            if (nextByte == -1) {
                // intValue() is needed: remove(Integer) would select the remove(Object) overload
                // and remove no element here.
                _coalescingByteReaders.remove(_currentStreamInfoIndex.intValue());
            }
            // Any negative value ends the current record, and the minimum key is chosen again from
            // all readers. Only -1 also drops the reader.
            _currentStreamInfoIndex = null;
        }
    }

    /*
     * method getNextStreamInfoIndex:
     * - returns index of coalescing byte reader with the minimum coalescing key, or
     *   -1 if all coalesced byte readers have been exhausted (no more coalescing keys)
     */
    private int getNextStreamInfoIndex() throws IOException {
        int minimumCoalesceIndex = -1;
        Comparable<CK> minimumCoalesceKey = null;
        int i = 0;

        for (ICoalescingByteReader<CK> coalescingByteReader : _coalescingByteReaders) {
            // Every reader is asked for its key on each record switch. A filter wrapper may skip
            // records while answering.
            CK coalesceKey = coalescingByteReader.getCoalescingKey();
            // The strict comparison keeps the first reader on ties. Null keys are skipped, and
            // readers returning them stay in the list until read() returns -1.
            if (coalesceKey != null && (minimumCoalesceKey == null || minimumCoalesceKey.compareTo(coalesceKey) > 0)) {
                minimumCoalesceKey = coalesceKey;
                minimumCoalesceIndex = i;
            }

            ++i;
        }

        return minimumCoalesceIndex;
    }

    private final List<ICoalescingByteReader<CK>> _coalescingByteReaders = new ArrayList<ICoalescingByteReader<CK>>();
    private Integer _currentStreamInfoIndex;
}
