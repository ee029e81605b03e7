package com.talbero.framework.query.common.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.ValueHolder;

import java.util.List;

/** Stand-in for the host platform's query result (rows of field values): only what this module calls. */
public interface QueryResult {

    /** @return the number of rows the query matched */
    int getTotalResultCount();

    /** @return the number of rows retrieved */
    int getCurrentResultCount();

    /** @return the index of the first retrieved row */
    int getFirstResult();

    /** @return the index of the last retrieved row */
    int getLastResult();

    /** @return the value of the field in the given row */
    Object getValue(int inRow, MetafieldId inField);

    /** @return the value of the column with the given index in the given row */
    Object getValue(int inRow, int inColumn);

    /** @return the given row */
    ValueHolder getValueHolder(int inRow);

    /** @return the rows retrieved */
    List<ValueHolder> getRetrievedResults();

    /** @return the primary-key field of the queried entity, or null */
    MetafieldId getPrimaryKeyField();

    /** @return the column index of the field, or -1 */
    int getIndexForMetafieldId(MetafieldId inField);
}
