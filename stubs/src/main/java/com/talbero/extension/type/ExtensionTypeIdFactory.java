package com.talbero.extension.type;

import org.jetbrains.annotations.NotNull;

import java.util.Objects;

/** Stand-in for the host platform's extension type id factory: only what this module calls. */
public final class ExtensionTypeIdFactory {

    private ExtensionTypeIdFactory() {
    }

    /** @return the extension type with the given id */
    @NotNull
    public static IExtensionTypeId valueOf(@NotNull final String inId) {
        return new TypeId(inId);
    }

    /** An extension type id that holds its id. */
    private static final class TypeId implements IExtensionTypeId {
        private final String _id;

        TypeId(final String inId) {
            _id = inId;
        }

        @Override
        public String getTypeId() {
            return _id;
        }

        @Override
        public boolean equals(final Object inOther) {
            return inOther instanceof TypeId && Objects.equals(_id, ((TypeId) inOther)._id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(_id);
        }

        @Override
        public String toString() {
            return _id;
        }
    }
}
