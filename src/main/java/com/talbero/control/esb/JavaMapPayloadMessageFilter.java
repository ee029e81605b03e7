package com.talbero.control.esb;

import com.google.common.base.Function;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.util.IContextSettable;
import com.talbero.control.util.IMatcher;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.extension.FrameworkExtensionTypes;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Filter for messages whose payload is a Java Map.
 * <p/>
 * This class delegates to an IMatcher extension that is identified by and lazily instantiated from an
 * extension{@link IExtension} with the specified name. If this extension is not found on initialization,
 * or it does not have an {@link IMatcher} and {@link IContextSettable} interface, filtering will never be
 * performed.
 * <p/>
 */
public class JavaMapPayloadMessageFilter implements Function<Map<?, ?>, Boolean> {

    private static final String S_EXTENSION_S_CANNOT_BE_INSTANTIATED_S = "extension(%s) cannot be instantiated; %s";
    /**
     * After an extension-not-found result, the next load attempt is refused until 30,000 ms have
     * passed.
     */
    private static final long RETRYDELAY_LOADEXTENSION_MSEC = 30 * 1000L; // wait a bit
    /**
     * Each load attempt consumes one retry. With 10 retries and a 30 s wait after each not-found
     * result, a name that never resolves is tried for at least 9 × 30 s = 270 s before attempts
     * stop for good.
     */
    private static final long INITIAL_RETRIES_LEFT = 10L; // initially 'retry' this many times to load the extension

    /**
     * Constructor; logs the creation of this bean.
     */
    public JavaMapPayloadMessageFilter() {
        // Every property is still null at this point, so this logs only null values.
        LogUtils.forceLogAtInfo(LOGGER, String.format("creating(%s)", toString()));
    }

    // --------------------------------------------------------------------------
    /**
     * Validates that the <i>extensionName</i>, <i>contextMap</i> and <i>defaultUserContext</i> properties are set.
     * The extension itself is found and instantiated lazily on first use.
     *
     * @throws Exception if required properties are not set
     */
    public void initialise() throws Exception {

        // This check runs only when initialise is called. lazyInitialise repeats it, because apply
        // can be reached without initialise having been called.
        if (!isFullyConfigured()) {
            throw new Exception("required property/ies not set");
        }
    }

    /**
     * @see Object#toString()
     */
    @Override
    @NotNull
    public String toString() {
        return String.format("extensionName(%s) matcherExtension(%s) defaultUserContext(%s) contextMap(%s)",
                _extensionName, _matcherExtension, _defaultUserContext, _contextMap);
    }

    // --------------------------------------------------------------------------
    // properties
    // --------------------------------------------------------------------------

    /**
     * Setter for the <i>defaultUserContext</i> property, used to look up the extension.
     *
     * @param inDefaultUserContext the UserContext
     */
    @SuppressWarnings("unused")
    public void setDefaultUserContext(@Nullable final UserContext inDefaultUserContext) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: setDefaultUserContext(%s)", toString(), inDefaultUserContext));
        }
        _defaultUserContext = inDefaultUserContext;
    }

    /**
     * Setter for the <i>ExtensionName</i> property;
     *
     * @param inExtensionName the name of the extension to load and use as the matcher. Required; when <i>null</i>,
     *                        the extension is never loaded and no filtering is applied.
     */
    public void setExtensionName(@Nullable final String inExtensionName) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: setExtensionName(%s)", toString(), inExtensionName));
        }
        _extensionName = inExtensionName;
    }

    /**
     * Setter for the <i>contextMap</i> property;
     *
     * @param inContextMap the context map -- note that it is copied to a new instance.
     */
    public void setContextMap(@Nullable final Map<String, Object> inContextMap) {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s: setContextMap(%s)", toString(), inContextMap));
        }
        // The entries are copied, so later changes to the caller's map do not reach the extension.
        // A null argument makes the HashMap copy constructor throw NullPointerException.
        _contextMap = new HashMap<String, Object>(inContextMap);
    }

    /**
     * Setter for the <i>PayloadLoggingEvaluator</i> property.
     * <p/>
     * This optional property allows specification of an evaluation to be applied to the inbound message for debug
     * logging of discarded messages. If this property is not set, the result of the message's <i>toString()</i>
     * method is logged.
     *
     * @param inPayloadLoggingEvaluator the optional evaluator to apply to the inbound message for logging
     */
    @SuppressWarnings("unused")
    public void setPayloadLoggingEvaluator(@Nullable final Function<Object, String> inPayloadLoggingEvaluator) {

        _payloadLoggingEvaluator = inPayloadLoggingEvaluator;
    }

    // --------------------------------------------------------------------------
    // functionality
    // --------------------------------------------------------------------------

    /**
     * Implementation of Function{@link #apply}.
     *
     * @param inMessage the inbound message to check
     * @return <b>false</b> if the matcher rejects the message, else <b>true</b> (also when no matcher is available
     * or the matcher fails)
     */
    @Override
    public Boolean apply(final Map<?, ?> inMessage) {

        // This returns null until a load attempt succeeds, and also after the retries are used up.
        // In both cases every message passes.
        final IMatcher matcherExtension = getMatcherExtension();
        if (matcherExtension == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s: no matcher available; no filtering applied", this));
            }
            return true;
        }

        try {
            // Catching Throwable means any failure inside the matcher, including an Error, lets
            // the message through rather than discarding it.
            if (!matcherExtension.isMatch(inMessage)) {
                if (LOGGER.isDebugEnabled()) {
                    // The evaluator runs only when debug logging is on, so its cost is not paid
                    // otherwise.
                    final Function<Object, String> evaluator = (_payloadLoggingEvaluator != null) ? _payloadLoggingEvaluator : TOSTRING_EVALUATOR;
                    LOGGER.debug(String.format("discarding(%s) due to non-match using(%s)", evaluator.apply(inMessage), matcherExtension));
                }
                return false;
            }
            return true;
        } catch (Throwable inThrowable) {
            LOGGER.error(String.format("caught(%s(%s)) during evaluation of(%s); no filtering applied",
                    inThrowable.getClass().getSimpleName(), inThrowable.getMessage(), inMessage), inThrowable);
            return true;
        }
    }

    /**
     * Method to return an indicator of the success of finding, loading and instantiating the IMatcher extension.
     *
     * @return <b>true</b> if and only if the extension is found and loaded, else <b>false</b>
     */
    public boolean isExtensionLoaded() {

        // This does not trigger a load attempt. It reads only the current state of the volatile
        // field.
        return _matcherExtension != null;
    }

    // --------------------------------------------------------------------------
    // accessor
    // --------------------------------------------------------------------------

    /**
     * Getter for the <i>contextMap</i> property;
     *
     * @return the context map
     */
    @Nullable
    public Map<String, Object> getContextMap() {

        return _contextMap;
    }

    /**
     * Accessor method to return the <i>extensionName</i> property;
     *
     * @return the extensionName
     */
    @Nullable
    public String getExtensionName() {

        return _extensionName;
    }

    /**
     * Getter for the <i>defaultUserContext</i> property.
     *
     * @return the defaultUserContext
     */
    @Nullable
    public UserContext getDefaultUserContext() {

        return _defaultUserContext;
    }

    /**
     * Method to return the initialized matcher extension without attempting to load it.
     *
     * @return the matcher extension
     */
    public IMatcher getIMatcher() {

        // Unlike getMatcherExtension, this never attempts a load. It returns null until a load has
        // succeeded.
        return _matcherExtension;
    }

    /**
     * Method to return the instantiated matcher extension on-demand.
     *
     * @return the instantiated matcher, or null if it cannot be (or cannot yet be) loaded.
     */
    @Nullable
    public IMatcher getMatcherExtension() {

        /*
            * Try to find, load and instantiate the extension.
            */
        if (_matcherExtension == null) {
            // This is double-checked locking. The volatile field is read first without the lock,
            // so the lock is taken only while no matcher exists. Holding it serialises load
            // attempts and the updates to the retry counters.
            _lazyInitializationLock.lock();
            try {
                if (!lazyInitialise()) {
                    return null;
                }
            } finally {
                _lazyInitializationLock.unlock();
            }
        }
        // This holds because lazyInitialise returns true only when the field is already set, or
        // after it has just been assigned.
        assert (_matcherExtension != null);

        return _matcherExtension;
    }

    /**
     * Evaluator method to determine if all required properties were set in the configuration of this bean.
     *
     * @return <b>true</b> if and only if all required properties have non-<i>null</i> values
     */
    private boolean isFullyConfigured() {

        // All three values are required. The user context and extension name drive the lookup, and
        // the context map is handed to the matcher.
        return (_extensionName != null) && (_contextMap != null) && (_defaultUserContext != null);
    }

    /**
     * Method to set the time for the next retry of an initialization operation of some kind.
     *
     * @param inRetryDelayMsec the delay (msec) after now for the next retry attempt
     * @param inStatusDetails  the current status for debug logging
     */
    private void setNotReadyRetryTime(final long inRetryDelayMsec, @NotNull final String inStatusDetails) {

        if (LOGGER.isDebugEnabled()) {
            final String retryDetails = String.format("status(%s); will retry in(%s ms)", inStatusDetails, inRetryDelayMsec);
            LOGGER.debug(String.format(S_EXTENSION_S_CANNOT_BE_INSTANTIATED_S, _extensionName, retryDetails));
        }

        // The next attempt is measured from the current time, not from the previous earliest retry
        // time.
        _earliestRetryTimeMillis = ArgoUtils.timeNowMillis() + inRetryDelayMsec;
    }

    /**
     * Method lazily to initialise this bean by attempting to load and instantiate the extension whose name
     * is specified in the bean configuration.
     *
     * @return indicator of success. If <b>true</b>, the extension is available for processing
     */
    private boolean lazyInitialise() {

        if (_matcherExtension != null) { // another thread may have initialized it while we waited for the lock
            return true;
        }

        /*
               * Avoid the expense and log spew of retries if we don't have enough retries left or it is
               * too early to retry.
               */
        if (_retriesLeft <= 0 || (ArgoUtils.timeNowMillis() < _earliestRetryTimeMillis)) {
            // This path writes no log, so calls made during the wait or after the retries run out
            // stay cheap and quiet.
            return false;
        }

        /*
               * Ensure properties required to perform the load are all set. If not, we will not do any more
               * retries; if one of these conditions is true, there is nothing in this bean's control to fix
               * the error.
               */
        if (!isFullyConfigured()) {
            // A configuration gap cannot resolve itself, so this failure ends all further
            // attempts.
            LOGGER.error(String.format("required parameter(s) not set; will not initialize(%s)", this));
            _retriesLeft = 0; // never again
            return false;
        }
        // Holds because isFullyConfigured has just been checked.
        assert (_extensionName != null);

        /*
               * Now just decrement the retries left.
               */
        _retriesLeft--;

        // The retry counter has already been decremented at this point. Any failure below still
        // consumes an attempt.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("attempting initialization of(%s)", this));
        }

        try {

            assert (_defaultUserContext != null);  // because lazy-initialization required context
            final IExtension extension = ExtensionUtils.findExtension(_defaultUserContext,
                    FrameworkExtensionTypes.BEAN_PROTOTYPE,
                    _extensionName);

            // A missing extension is treated as possibly temporary. It waits
            // RETRYDELAY_LOADEXTENSION_MSEC and then retries while retries remain.
            if (extension == null) {
                setNotReadyRetryTime(RETRYDELAY_LOADEXTENSION_MSEC,
                        String.format("extension(%s) not found", _extensionName));
                return false;
            }

            final IExtensionClassProvider extensionClassProvider =
                    (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");

            final Object matcherExtensionObject = extensionClassProvider.getExtensionClassInstance(extension);
            // Both interfaces are required: IMatcher for apply and IContextSettable for the
            // context map. A mismatch will not change on retry, so loading stops permanently.
            if (!((matcherExtensionObject instanceof IMatcher) && (matcherExtensionObject instanceof IContextSettable))) {
                LOGGER.error(String.format(S_EXTENSION_S_CANNOT_BE_INSTANTIATED_S,
                        _extensionName,
                        String.format("does not implement required interfaces(%s)",
                                Arrays.asList(IMatcher.class, IContextSettable.class))));
                _retriesLeft = 0; // never again
                return false;
            }
            ((IContextSettable) matcherExtensionObject).setContext(_contextMap);

            // setContext is called before this assignment. Threads reading the field without the
            // lock therefore never see a matcher that has no context.
            _matcherExtension = (IMatcher) matcherExtensionObject; // volatile write publishes the configured matcher

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("initialized(%s)", this));
            }

            return true;

        } catch (BizViolation bizViolation) {
            LOGGER.error(String.format(S_EXTENSION_S_CANNOT_BE_INSTANTIATED_S,
                    _extensionName,
                    String.format("caught(%s(%s)); cannot load extension", bizViolation.getClass().getSimpleName(), bizViolation.getMessage())));
            _retriesLeft = 0; // never again
            return false;
        }
    }

    /**
     * Constants
     */
    private static final Function<Object, String> TOSTRING_EVALUATOR = new Function<Object, String>() {
        @SuppressWarnings("RefusedBequest")
        @Override
        @Nullable
        public String apply(@Nullable final Object inValue) {
            // A null message is logged as null rather than causing a NullPointerException.
            if (inValue == null) {
                return null;
            }
            return inValue.toString();
        }
    };

    /**
     * Data members
     */
    private final Lock _lazyInitializationLock = new ReentrantLock();

    public static final String BEAN_ID = "javaMapPayloadMessageFilter";

    /**
     * This field is read outside the lock in getMatcherExtension. Declaring it volatile makes a
     * matcher set by one thread visible to the others.
     */
    @Nullable
    private volatile IMatcher _matcherExtension;
    @Nullable
    private Map<String, Object> _contextMap;    // added to context map used by extension
    @Nullable
    private String _extensionName;              // name of extension to invoke

    /**
     * This starts at 0, so the first load attempt can run at once.
     */
    private long _earliestRetryTimeMillis;  // the ArgoUtils.timeNowMillis() after which initialization can proceed
    /**
     * This field is changed only inside lazyInitialise, under _lazyInitializationLock. A value of
     * 0 means no more load attempts.
     */
    private long _retriesLeft = INITIAL_RETRIES_LEFT;   // number of retries of the extension loading process

    @Nullable
    private Function<Object, String> _payloadLoggingEvaluator;

    @Nullable
    private UserContext _defaultUserContext;

    private static final Logger LOGGER = Logger.getLogger(JavaMapPayloadMessageFilter.class);
}
