package com.talbero.framework.query.common.impl;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's query result over rows held in memory: only what this module calls. */
public class QueryResultImpl implements QueryResult {

    /** The field a row's entity primary key is read under (each row holds its entity's key). */
    private static final MetafieldId PRIMARY_KEY = MetafieldIdFactory.valueOf("primaryKey");

    private final List<ValueHolder> _rows;
    private final MetafieldIdList _fields = new MetafieldIdList();

    /** Creates a result of the given rows; its columns are the fields of the rows in order met. */
    public QueryResultImpl(@NotNull final List<? extends ValueHolder> inRows) {
        _rows = new ArrayList<>(inRows);
        for (ValueHolder row : _rows) {
            for (MetafieldId field : row.getFields()) {
                if (!_fields.contains(field)) {
                    _fields.add(field);
                }
            }
        }
    }

    @Override
    public int getTotalResultCount() {
        return _rows.size();
    }

    @Override
    public int getCurrentResultCount() {
        return _rows.size();
    }

    @Override
    public int getFirstResult() {
        return 0;
    }

    @Override
    public int getLastResult() {
        return getFirstResult() + _rows.size() - 1;
    }

    @Override
    public Object getValue(final int inRow, final MetafieldId inField) {
        return PRIMARY_KEY.equals(inField) ? _rows.get(inRow).getEntityPrimaryKey() : _rows.get(inRow).getFieldValue(inField);
    }

    @Override
    public Object getValue(final int inRow, final int inColumn) {
        return _rows.get(inRow).getFieldValue(_fields.get(inColumn));
    }

    @Override
    public ValueHolder getValueHolder(final int inRow) {
        return _rows.get(inRow);
    }

    @Override
    public List<ValueHolder> getRetrievedResults() {
        return new ArrayList<>(_rows);
    }

    /** @return the field under which a row's entity primary key is read */
    @Override
    public MetafieldId getPrimaryKeyField() {
        return PRIMARY_KEY;
    }

    @Override
    public int getIndexForMetafieldId(final MetafieldId inField) {
        return _fields.indexOf(inField);
    }
}
