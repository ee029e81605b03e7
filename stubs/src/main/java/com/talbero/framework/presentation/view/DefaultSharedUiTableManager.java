package com.talbero.framework.presentation.view;

import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.command.IEntityCommand;
import com.talbero.framework.presentation.command.ShowDeleteFormCommand;
import com.talbero.framework.presentation.context.RequestContext;
import java.util.Map;

/**
 * Stand-in for the host's shared UI table manager: only what this module calls.
 * The host builds the table query from the variform; the stand-in has no variform store, so a
 * manager that wants rows from a query overrides {@link #createQuery()}.
 */
public class DefaultSharedUiTableManager extends AbstractSharedUiTableManager {

    /** Creates a manager of the current request context. */
    public DefaultSharedUiTableManager() {
    }

    /** Creates a manager of the given request context and presentation helper. */
    public DefaultSharedUiTableManager(final RequestContext inRequestContext, final IPresentationHelper inPresentationHelper) {
        super(inRequestContext, inPresentationHelper);
    }

    /** @throws UnsupportedOperationException always: the stand-in has no variform to build the query from */
    @Override
    public DataQuery createQuery() {
        throw new UnsupportedOperationException("no host variform query in the stand-in");
    }

    /** @return the command that shows the delete form of the given id */
    protected IEntityCommand getEntityDeleteCommand(final String inFormId, final Map inArgs) {
        return new ShowDeleteFormCommand(inFormId);
    }
}
