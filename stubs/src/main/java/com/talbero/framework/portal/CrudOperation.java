package com.talbero.framework.portal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's CRUD operation (a plain holder): only what this module calls. */
public class CrudOperation {

    private final Object _id;
    private final int _operationType;
    private final String _entityName;
    private final FieldChanges _fieldChanges;
    private final Object[] _primaryKeys;

    /** Creates an operation of the given type (1 create, 2 update, ...) on the named entity and keys. */
    public CrudOperation(@Nullable final Object inId, final int inOperationType, @NotNull final String inEntityName,
                         @Nullable final FieldChanges inFieldChanges, @Nullable final Object[] inPrimaryKeys) {
        _id = inId;
        _operationType = inOperationType;
        _entityName = inEntityName;
        _fieldChanges = inFieldChanges;
        _primaryKeys = inPrimaryKeys;
    }

    @Override
    public String toString() {
        return "CrudOperation[" + _id + ", type " + _operationType + ", " + _entityName + ", " + _fieldChanges + ", "
               + (_primaryKeys == null ? "no keys" : java.util.Arrays.toString(_primaryKeys)) + "]";
    }
}
