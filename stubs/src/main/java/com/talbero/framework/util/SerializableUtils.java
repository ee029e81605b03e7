package com.talbero.framework.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

/** Stand-in for the host platform's Java serialization helpers: only what this module calls. */
public final class SerializableUtils {
    private SerializableUtils() {
    }

    /** @return the object in Java serialized form */
    public static byte[] toByteArray(final Object inObject) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(inObject);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** @return a deep copy of the object made by serializing and reading it back */
    public static Object copySerializable(final Serializable inObject) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(toByteArray(inObject)))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
