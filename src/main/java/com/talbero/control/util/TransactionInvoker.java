/*
 * Wraps a configured function so that each apply call runs it inside a persistence transaction
 * built from the configured user context, then returns the function's result. Both setters must be
 * called before apply, which reads the fields directly; errors collected during the transaction
 * are logged and rethrown as a BizFailure instead of a result being returned.
 */
package com.talbero.control.util;

import com.google.common.base.Function;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A function wrapper that sets up a transaction (and performs database operations) in its calling context
 * just before executing the function.
 */
public class TransactionInvoker implements Function<Object, Object> {


    public void setUserContext(@NotNull final UserContext inUserContext) {
        _userContext = inUserContext;
    }

    public void setFunction(@NotNull final Function<Object, Object> inFunction) {
        _function = inFunction;
    }

    @Override
    public Object apply(@Nullable final Object inPayload) {

        // A new template is built per call, so each apply gets its own transaction and result
        // holder.
        final PersistenceTemplate persistenceTemplate = new PersistenceTemplate(_userContext);
        final CarinaPersistenceCallback carinaPersistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("starting transaction");
                }
                final Object result = _function.apply(inPayload);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("ending transaction, result(%s)", result));
                }
                // Storing the result on the callback lets it be read back from the template after
                // invoke returns.
                setResult(result);
            }
        };
        final MessageCollector messageCollector = persistenceTemplate.invoke(carinaPersistenceCallback);

        // Errors recorded in the returned collector are converted to a BizViolation, logged and
        // rethrown wrapped, so callers never get a result from a failed transaction.
        if (messageCollector.hasError()) {
            final BizViolation bizViolation = CarinaUtils.convertToBizViolation(messageCollector);
            assert bizViolation != null;
            final String complaint = ExceptionUtils.getCaughtThrowableMessage(bizViolation, "reporting");
            assert bizViolation != null;
            LOGGER.error(complaint, bizViolation);
            throw BizFailure.wrap(bizViolation);
        }
        return persistenceTemplate.getResult();
    }


    private static final Logger LOGGER = Logger.getLogger(TransactionInvoker.class);
    private UserContext _userContext;
    private Function<Object, Object> _function;
}
