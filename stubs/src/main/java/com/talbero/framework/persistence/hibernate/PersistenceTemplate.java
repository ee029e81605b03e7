package com.talbero.framework.persistence.hibernate;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CheckedRunnable;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Stand-in for the host platform's transaction template: only what this module calls.
 * It runs work for a user context (set as the thread's context while the work runs) and collects the errors
 * the work raises in a message collector. The in-memory store has no transaction to commit or roll back; the locks
 * the work took ({@link ArgoLockProvider#setLock}) are released when it ends.
 */
public class PersistenceTemplate<T> {

    private static final Logger LOGGER = Logger.getLogger(PersistenceTemplate.class);

    private final UserContext _userContext;
    private final boolean _innerTransactionsDisabled;
    private MessageCollector _messageCollector = MessageCollectorFactory.createMessageCollector();
    private T _result;
    private boolean _hasResult;

    /** Work that may throw any exception; an exception is collected as an error. */
    public interface RunnableWithTemplate extends CheckedRunnable {

        /** The work. */
        @Override
        void run() throws Exception;
    }

    /** Creates a template that runs work for the given user context. */
    public PersistenceTemplate(@Nullable final UserContext inUserContext) {
        this(inUserContext, false);
    }

    /** Creates a template; with inner transactions disabled, templates used by the work run in this one's transaction. */
    protected PersistenceTemplate(@Nullable final UserContext inUserContext, final boolean inInnerTransactionsDisabled) {
        _userContext = inUserContext;
        _innerTransactionsDisabled = inInnerTransactionsDisabled;
    }

    /** @return a template whose work runs inner templates in its own transaction */
    @NotNull
    public static <T> PersistenceTemplate<T> withInnerTransactionsDisabled(@Nullable final UserContext inUserContext) {
        return new PersistenceTemplate<>(inUserContext, true);
    }

    /** Runs the callback's work. @return the collector of the errors it raised */
    @NotNull
    @SuppressWarnings("unchecked")
    public MessageCollector invoke(@NotNull final CarinaPersistenceCallback<?> inCallback) {
        inCallback.setUserContext(_userContext);
        run(() -> {
            inCallback.doInTransaction();
            if (inCallback.getResult() != null) {
                setResult((T) inCallback.getResult());
            }
        });
        return _messageCollector;
    }

    /** Runs the work and keeps its result. @return this template, now holding the result */
    @NotNull
    @SuppressWarnings("unchecked")
    public <R> PersistenceTemplate<R> invokeCallable(@NotNull final Callable<R> inCallable) {
        PersistenceTemplate<R> self = (PersistenceTemplate<R>) this;
        run(() -> self.setResult(inCallable.call()));
        return self;
    }

    /** Runs the work. @return this template */
    @NotNull
    public PersistenceTemplate<T> invokeRunnable(@NotNull final CheckedRunnable inWork) {
        run(inWork::run);
        return this;
    }

    /** Runs the runnables in turn (plain runnables; work given as a lambda goes to the other overload). @return this template */
    @NotNull
    public PersistenceTemplate<T> invokeRunnable(@NotNull final Runnable... inRunnables) {
        run(() -> {
            for (Runnable runnable : inRunnables) {
                runnable.run();
            }
        });
        return this;
    }

    /** Throws the first error collected, if any, as a failure. @return this template */
    @NotNull
    public PersistenceTemplate<T> throwIfError() {
        if (_messageCollector.hasError()) {
            List<UserMessage> messages = _messageCollector.getMessages(MessageLevel.SEVERE);
            throw BizFailure.wrap(BizViolation.create(messages.get(0)));
        }
        return this;
    }

    /** @return the result of the last work run, or null */
    @Nullable
    public T getResult() {
        return _result;
    }

    /** @return whether the last work run set a result */
    public boolean hasResult() {
        return _hasResult;
    }

    /** @return whether an error was collected */
    public boolean hasError() {
        return _messageCollector.hasError();
    }

    /** @return the collector of the errors raised */
    @NotNull
    public MessageCollector getMessageCollector() {
        return _messageCollector;
    }

    /** Sets the result of the work being run. */
    public void setResult(@Nullable final T inResult) {
        _result = inResult;
        _hasResult = inResult != null;
    }

    private void run(final RunnableWithTemplate inWork) {
        _messageCollector = MessageCollectorFactory.createMessageCollector();
        _result = null;
        _hasResult = false;
        UserContext previous = UserContext.getThreadUserContext();
        MessageCollector previousCollector = ContextHelper.getThreadMessageCollector();
        UserContext.setThreadUserContext(_userContext);
        ContextHelper.setThreadMessageCollector(_messageCollector);
        int locksBefore = ArgoLockProvider.getHeldLockCount();
        try {
            inWork.run();
        } catch (Exception e) {
            LOGGER.error("work failed: " + e, e);
            _messageCollector.appendMessage(e instanceof UserMessage ? (UserMessage) e : BizFailure.create(e.toString()));
        } finally {
            ArgoLockProvider.releaseLocks(locksBefore);
            UserContext.setThreadUserContext(previous);
            ContextHelper.setThreadMessageCollector(previousCollector);
        }
    }
}
