package com.talbero.framework.portal;

import org.jetbrains.annotations.NotNull;

import java.io.Serializable;

/**
 * Stand-in for the host platform's CRUD business delegate: only what this module calls.
 * The host's business services are not here, so every call fails with {@link UnsupportedOperationException}.
 */
public class CrudBizDelegate {

    /** Not available: deleting through the host's business services. */
    @NotNull
    public BizResponse requestDelete(@NotNull final UserContext inUserContext, @NotNull final String inEntityName,
                                     @NotNull final Serializable inPrimaryKey) {
        throw new UnsupportedOperationException("host business service to delete " + inEntityName + " " + inPrimaryKey + " is not available");
    }
}
