package com.talbero.framework.persistence.hibernate;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/** Stand-in for the host platform's helpers that run work in its own transaction on another thread: only what this module calls. */
public class AsyncTemplates {

    private AsyncTemplates() {
    }

    /**
     * @return a callable that runs the given work through a {@link PersistenceTemplate} for the user context; when the
     * work raised an error and the flag is set, the call throws it, else it returns the result (null after an error)
     */
    @NotNull
    public static <T> Callable<T> wrapInTransaction(@Nullable final UserContext inUserContext, @NotNull final Callable<T> inWork,
                                                    final boolean inThrowOnError) {
        return () -> {
            PersistenceTemplate<T> template = new PersistenceTemplate<T>(inUserContext).invokeCallable(inWork);
            if (inThrowOnError) {
                template.throwIfError();
            }
            return template.getResult();
        };
    }

    /** Submits the work, run in its own transaction for the user context, to the executor. @return its future */
    @NotNull
    public static <T> Future<T> submit(@Nullable final UserContext inUserContext, @NotNull final Callable<T> inWork,
                                       @NotNull final ExecutorService inExecutor) {
        return inExecutor.submit(wrapInTransaction(inUserContext, inWork, true));
    }
}
