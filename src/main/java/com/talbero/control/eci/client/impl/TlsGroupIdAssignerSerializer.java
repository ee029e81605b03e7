/*
 * Turns an adapter coordinate into a text value: a TlsN4GroupIdAssigner holding that coordinate is
 * Java-serialized into memory and then Base64-encoded. If serialization throws an IOException, the
 * error is logged and null is returned.
 */
package com.talbero.control.eci.client.impl;

import com.talbero.control.eci.client.api.ITlsGroupIdAssignerSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serializes the group id assigner of a TLS adapter's coordinate, so that the ECI client can call back into the host
 * with it: the Java serialized form of a {@link TlsN4GroupIdAssigner}, Base64-encoded to travel as a setting value.
 */
public class TlsGroupIdAssignerSerializer implements ITlsGroupIdAssignerSerializer {

    @Nullable
    @Override
    public String getSerializedTlsGroupIdInstance(@NotNull final String inEciCoordinate) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the object stream, which flushes its buffered bytes into the
        // byte array before toByteArray reads it after the block.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new TlsN4GroupIdAssigner(inEciCoordinate));
        } catch (IOException e) {
            LOGGER.error(String.format("cannot serialize the TLS group id assigner for coordinate(%s)", inEciCoordinate), e);
            return null;
        }
        // The basic Base64 encoder produces ASCII-only text with no line breaks.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static final Logger LOGGER = Logger.getLogger(TlsGroupIdAssignerSerializer.class);
}
