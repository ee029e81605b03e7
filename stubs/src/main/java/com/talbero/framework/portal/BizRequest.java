package com.talbero.framework.portal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's business request (a plain holder): only what this module calls. */
public class BizRequest {

    private final UserContext _userContext;
    private final List<CrudOperation> _crudOperations = new ArrayList<>();
    private final Map<String, Object> _parameters = new LinkedHashMap<>();

    /** Creates a request made for the given user context. */
    public BizRequest(@Nullable final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    /** Adds a CRUD operation. */
    public void addCrudOperation(@NotNull final CrudOperation inOperation) {
        _crudOperations.add(inOperation);
    }

    /** Sets a named parameter. */
    public void setParameter(@NotNull final String inName, @Nullable final Object inValue) {
        _parameters.put(inName, inValue);
    }

    @Override
    public String toString() {
        return "BizRequest[" + _userContext + ", " + _crudOperations + ", " + _parameters + "]";
    }
}
