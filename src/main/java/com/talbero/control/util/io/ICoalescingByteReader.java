package com.talbero.control.util.io;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads one source record by record for a {@link CoalescingInputStream}. Each record has a
 * <em>coalescing key</em> that decides the order in which records of several sources are merged.
 *
 * @param <CK> the type of the coalescing key
 */
public interface ICoalescingByteReader<CK> {

    /**
     * Returns the coalescing key of the current record, reading ahead as needed.
     *
     * @return the key, or <code>null</code> if none could be derived
     * @throws IOException if reading the source fails
     */
    @Nullable
    CK getCoalescingKey() throws IOException;

    /**
     * Returns the next byte of the current record.
     *
     * @return the next byte (0..255), -1 at the end of the source, or -2 if there is no current record
     * @throws IOException if reading the source fails
     */
    int read() throws IOException;
}
