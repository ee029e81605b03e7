package com.talbero.framework.presentation.view;

import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.table.ITableController;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.util.ValueHolder;
import java.io.Serializable;
import java.util.List;

/** Stand-in for the host's shared UI table manager: only what this module calls. */
public interface ISharedUiTableManager {

    /** @return the rows selected in the table */
    List<ValueHolder> getCurrentSelection();

    /** @return the request context of the table */
    RequestContext getRequestContext();

    /** @return the controller of the table */
    ITableController getTableController();

    /** @return the query that fills the table */
    DataQuery createQuery();

    /** @return whether the user may run the given action */
    boolean isGrantedBySecurity(UserAction inAction);

    /** Called when the selected rows change. */
    void onSelectionChanged(List<Serializable> inSelectedKeys);
}
