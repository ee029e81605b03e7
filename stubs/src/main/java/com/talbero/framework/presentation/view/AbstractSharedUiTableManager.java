package com.talbero.framework.presentation.view;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.table.DefaultTableDefinition;
import com.talbero.framework.presentation.table.ITableDefinition;
import com.talbero.framework.presentation.ui.table.ITableController;
import com.talbero.framework.presentation.util.UserAction;
import com.talbero.framework.presentation.variforms.api.TableVariform;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's shared UI table manager base: only what this module calls.
 * It keeps its request context, presentation helper, attributes, table and controller. The stand-in
 * has no security service, so it grants no action; it has no table rows, so the selection is empty.
 */
public abstract class AbstractSharedUiTableManager implements ISharedUiTableManager {

    /** The refresh interval of the table in seconds, or null for none. */
    protected Integer _autoRefreshIntervalInSecs;

    private RequestContext _requestContext;
    private IPresentationHelper _presentationHelper;
    private final Map<String, Object> _attributes = new HashMap<>();
    private TableVariform _tableVariform;
    private ITableController _tableController;

    /** Creates a manager of the current request context. */
    protected AbstractSharedUiTableManager() {
    }

    /** Creates a manager of the given request context and presentation helper. */
    protected AbstractSharedUiTableManager(final RequestContext inRequestContext, final IPresentationHelper inPresentationHelper) {
        _requestContext = inRequestContext;
        _presentationHelper = inPresentationHelper;
    }

    /** Sets the table and its controller, then runs {@link #init()}. */
    public void initialize(final TableVariform inTableVariform, final ITableController inTableController) {
        _tableVariform = inTableVariform;
        _tableController = inTableController;
        init();
    }

    /** Prepares the manager after {@link #initialize}; does nothing unless overridden. */
    protected void init() {
    }

    /** @return the definition of the table set by {@link #initialize}, or null before */
    public ITableDefinition getTableDefinition() {
        return _tableVariform == null ? null : new DefaultTableDefinition(_tableVariform);
    }

    @Override
    public ITableController getTableController() {
        return _tableController;
    }

    @Override
    public RequestContext getRequestContext() {
        return _requestContext != null ? _requestContext : PresentationContextUtils.getRequestContext();
    }

    /** @return the presentation helper given to the constructor, or null */
    public IPresentationHelper getPresentationHelper() {
        return _presentationHelper;
    }

    /** @return the user of the request context */
    public UserContext getUserContext() {
        RequestContext context = getRequestContext();
        return context == null ? null : context.getUserContext();
    }

    /** @return the attribute of the given name, or null */
    public Object getAttribute(final String inName) {
        return _attributes.get(inName);
    }

    /** Sets an attribute. */
    public void setAttribute(final String inName, final Object inValue) {
        _attributes.put(inName, inValue);
    }

    /** @return the first key of the "source" list of the "parent" command, or null */
    @SuppressWarnings("unchecked")
    public Serializable getSourcePrimaryKey() {
        Object parent = getAttribute("parent");
        if (parent instanceof IBaseCommand) {
            List<Serializable> source = (List<Serializable>) ((IBaseCommand) parent).getAttribute("source");
            if (source != null && !source.isEmpty()) {
                return source.get(0);
            }
        }
        return null;
    }

    @Override
    public List<ValueHolder> getCurrentSelection() {
        return new ArrayList<>();
    }

    @Override
    public void onSelectionChanged(final List<Serializable> inSelectedKeys) {
    }

    /** Enables or disables the UI elements of the given action through the table controller. */
    public void enableActionElements(final UserAction inAction, final boolean inEnable) {
        if (_tableController != null) {
            _tableController.enableActionElements(inAction, inEnable);
        }
    }

    @Override
    public boolean isGrantedBySecurity(final UserAction inAction) {
        return false;
    }

    /** @return the rows of the table when built here; null when they come from {@link #createQuery()} */
    public List<? extends ValueHolder> createCustomModel(final Map inArgs) throws BizViolation {
        return null;
    }

    /** @return the query that fills the table; null when the rows come from {@link #createCustomModel} */
    @Override
    public DataQuery createQuery() {
        return null;
    }
}
