package com.talbero.security.authorization;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's privilege ids: only what this module calls. */
public final class PrivilegeFactory {

    private PrivilegeFactory() {
    }

    /** @return the privilege of the given id */
    @NotNull
    public static IPrivilege valueOf(@NotNull final String inPrivilegeId) {
        return new NamedPrivilege(inPrivilegeId);
    }

    /** A privilege known by its id. */
    private static final class NamedPrivilege implements IPrivilege {
        private final String _id;

        private NamedPrivilege(final String inId) {
            _id = inId;
        }

        @Override
        public boolean equals(final Object inOther) {
            return inOther instanceof NamedPrivilege && _id.equals(((NamedPrivilege) inOther)._id);
        }

        @Override
        public int hashCode() {
            return _id.hashCode();
        }

        @Override
        public String toString() {
            return _id;
        }
    }
}
