/*
 * Mule filter for map payloads that hands each decision to a JavaMapPayloadMessageFilter fetched
 * from the portal application context. The bean setters forward their values straight to that
 * delegate. initialise() then refuses to start unless the extension name, context map and default
 * user context are all set on it. accept() lets any non-map payload through and asks the delegate
 * about maps. toString and the trace logs read their values back from the delegate, so they show
 * whatever it currently holds.
 */
package com.talbero.control.esb.mule;

import com.google.common.base.Function;
import com.talbero.control.esb.JavaMapPayloadMessageFilter;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.routing.filter.Filter;
import org.mule.config.i18n.MessageFactory;

/**
 * Uses a {@link JavaMapPayloadMessageFilter} under the hood to perform the act; adds a configuration check in {@link #initialise()}.
 */
public class MapPayloadMessageGroovyExtensionFilter implements Filter, Initialisable {
    public MapPayloadMessageGroovyExtensionFilter() {
        // toString runs here, which works because the field initializer that fetches the delegate
        // runs before the constructor body.
        LogUtils.forceLogAtInfo(LOGGER, String.format("creating(%s)", this));
    }

    public void setDefaultUserContext(@Nullable UserContext inDefaultUserContext) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: setDefaultUserContext(%s)", this, inDefaultUserContext));
        }

        _filter.setDefaultUserContext(inDefaultUserContext);
    }

    public void setExtensionName(@Nullable String inExtensionName) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: setExtensionName(%s)", this, inExtensionName));
        }

        _filter.setExtensionName(inExtensionName);
    }

    public void setContextMap(@Nullable Map<String, Object> inContextMap) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: setContextMap(%s)", this, inContextMap));
        }

        // Copying into a new HashMap keeps later changes to the caller's map from reaching the
        // delegate.
        _filter.setContextMap(new HashMap<String, Object>(inContextMap));
    }

    public void setPayloadLoggingEvaluator(@Nullable Function<Object, String> inPayloadLoggingEvaluator) {
        // This property is not among those initialise() checks, so it may stay unset.
        _filter.setPayloadLoggingEvaluator(inPayloadLoggingEvaluator);
    }

    public void initialise() throws InitialisationException {
        if (!isFullyConfigured()) {
            throw createInitialisationException("required property/ies not set", null);
        }
    }

    @NotNull
    @Override
    public String toString() {
        return String.format("%s: extensionName(%s) matcherExtension(%s) defaultUserContext(%s) contextMap(%s)",
                super.toString(),
                _filter.getExtensionName(),
                _filter.getIMatcher(),
                _filter.getDefaultUserContext(),
                _filter.getContextMap());
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION OF: Filter

    @Override
    public boolean accept(@NotNull MuleMessage inMessage) {
        final Object payload = inMessage.getPayload();
        if (!(payload instanceof Map)) {
            // A non-map payload counts as a match, so the message passes on and only the error log
            // records it.
            LOGGER.error(String.format("ignoring non-map payload(%s); returns match", payload));

            return true;
        }

        return _filter.apply((Map) payload);
    }

    // ------------------------------------------------------------------------
    // OTHER PUBLIC METHODS

    /**
     * Tells whether the specified Matcher extension was successfully loaded.
     *
     * @return <tt>true</tt> iff the matcher extension is loaded
     */
    public boolean isExtensionLoaded() {
        // Loaded means the delegate reports a non-null matcher extension; the configured extension
        // name is not consulted here.
        return _filter.getMatcherExtension() != null;
    }

    // ------------------------------------------------------------------------
    // IMPLEMENTATION DETAILS

    // Checks the most essential config properties; used by initialise()
    private boolean isFullyConfigured() {
        return _filter.getExtensionName() != null && _filter.getContextMap() != null && _filter.getDefaultUserContext() != null;
    }

    @NotNull
    private InitialisationException createInitialisationException(@NotNull String inComplaint, @Nullable Throwable inCause) {
        final String decoratedComplaint = String.format("%s: initialization error(%s)", this, inComplaint);

        // The cause, when given, goes only to the log; the returned exception carries the plain
        // complaint and this filter as its source.
        if (inCause == null) {
            LOGGER.error(decoratedComplaint);
        } else {
            LOGGER.error(decoratedComplaint, inCause);
        }

        return new InitialisationException(MessageFactory.createStaticMessage(inComplaint), this);
    }

    // ------------------------------------------------------------------------
    // DATA

    private static final Logger LOGGER = Logger.getLogger(MapPayloadMessageGroovyExtensionFilter.class);

    /**
     * Fetched by bean name when the instance is created; a bean of another type fails here with a
     * ClassCastException.
     */
    private JavaMapPayloadMessageFilter _filter = (JavaMapPayloadMessageFilter) PortalApplicationContext.getBean("javaMapPayloadMessageFilter");
}
