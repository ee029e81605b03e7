package com.talbero.framework.portal;

import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.util.ValueObject;
import org.jetbrains.annotations.NotNull;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Stand-in for the host platform's CRUD delegate: only what this module calls.
 * The host's business services and database are not here, so every call fails with {@link UnsupportedOperationException}.
 */
public class CrudDelegate {

    private CrudDelegate() {
    }

    /** Not available: runs the named host business service. */
    @NotNull
    public static BizResponse executeBizRequest(@NotNull final BizRequest inRequest, @NotNull final String inServiceName) {
        throw new UnsupportedOperationException("host business service " + inServiceName + " is not available: " + inRequest);
    }

    /** Not available: domain queries need the host database. */
    @NotNull
    public static BizResponse doDomainQuery(@NotNull final UserContext inUserContext, @NotNull final DataQuery inQuery) {
        throw new UnsupportedOperationException("domain queries need the host database: " + inQuery);
    }

    /** Not available: reading an entity's values needs the host database. */
    @NotNull
    public static ValueObject retrieveValueObjectForEntity(@NotNull final UserContext inUserContext, @NotNull final String inEntityName,
                                                           @NotNull final Serializable inPrimaryKey, @NotNull final String[] inFieldIds) {
        throw new UnsupportedOperationException("reading " + inEntityName + " " + inPrimaryKey + " " + Arrays.toString(inFieldIds)
                                                + " needs the host database");
    }
}
