package com.talbero.yard.presentation.view;

import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.presentation.IPresentationHelper;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.CarinaPollingTimer;
import com.talbero.framework.presentation.view.AbstractSharedUiTableManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the host platform's base of tables of live work instructions: only what this module calls, extends
 * or overrides. The rows are the cached values that match the subclass's query.
 */
public abstract class AbstractLiveWisSharedUiTableManager extends AbstractSharedUiTableManager {

    private ICacheBasedWorkFinder _cacheBasedWorkFinder;
    private Supplier<MessageCollector> _messageCollectorSupplier;

    /**
     * Creates a manager that uses the "cacheBasedWorkFinder" bean and new message collectors.
     */
    protected AbstractLiveWisSharedUiTableManager() {
        _messageCollectorSupplier = MessageCollectorFactory::createMessageCollector;
    }

    /**
     * @param inRequestContext the request context
     * @param inPresentationHelper the presentation helper
     * @param inCacheBasedWorkFinder the finder of cached work
     * @param inMessageCollectorSupplier the source of message collectors
     */
    protected AbstractLiveWisSharedUiTableManager(@NotNull final RequestContext inRequestContext, @NotNull final IPresentationHelper inPresentationHelper,
                                                  @NotNull final ICacheBasedWorkFinder inCacheBasedWorkFinder,
                                                  @NotNull final Supplier<MessageCollector> inMessageCollectorSupplier) {
        super(inRequestContext, inPresentationHelper);
        _cacheBasedWorkFinder = inCacheBasedWorkFinder;
        _messageCollectorSupplier = inMessageCollectorSupplier;
    }

    /**
     * @return the timer that refreshes the table
     */
    protected abstract CarinaPollingTimer createPollingTimer();

    /**
     * @return the query of the work instructions shown
     */
    @NotNull
    protected abstract DomainQuery createLiveUpdatingTableQuery();

    /**
     * @return the cached work instructions that match {@link #createLiveUpdatingTableQuery()}
     */
    @Override
    public List<? extends ValueHolder> createCustomModel(final Map inArgs) throws BizViolation {
        final DomainQuery query = createLiveUpdatingTableQuery();
        final MessageCollector mc = getMessageCollectorSupplier().get();
        final List<ValueHolder> values = getCacheBasedWorkFinder().findValuesByDomainQuery(getUserContext(), mc, query);
        if (mc.hasError()) {
            throw new MessageCollectorWrapperException(mc);
        }
        return values;
    }

    /**
     * @return the finder of cached work
     */
    @NotNull
    protected ICacheBasedWorkFinder getCacheBasedWorkFinder() {
        if (_cacheBasedWorkFinder == null) {
            _cacheBasedWorkFinder = PortalApplicationContext.getBean("cacheBasedWorkFinder");
        }
        return _cacheBasedWorkFinder;
    }

    /**
     * @return the source of message collectors
     */
    @NotNull
    protected Supplier<MessageCollector> getMessageCollectorSupplier() {
        return _messageCollectorSupplier;
    }
}
