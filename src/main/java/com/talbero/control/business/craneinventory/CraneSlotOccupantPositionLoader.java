/*
 * Loads crane slot positions for every active yard in parallel, and separately reports whether any
 * crane slot occupant rows exist yet. The load path builds a per-yard function that calls the init
 * job bean and submits one task per active yard key to its own thread pool. It then races the
 * combined future against a five-minute timer on a daemon scheduler, and shuts down both executors
 * whichever side wins. A failure in one yard is logged and turned into false, so the other yards
 * keep running.
 */
package com.talbero.control.business.craneinventory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.talbero.control.portal.ICraneSlotOccupantPositionLoader;
import com.talbero.control.portal.ICraneSlotPositionInitJob;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CraneSlotOccupantPositionLoader implements ICraneSlotOccupantPositionLoader {

    /**
     * Upper bound on the whole multi-yard load, passed to within() as Duration.ofMinutes(5).
     */
    private static final long EXECUTION_TIMEOUT_IN_MINUTES = 5L;

    /**
     * The context and collector are not used. Results reach only the log, and the returned future
     * completes normally even after a timeout, because the failure handler replaces the exception
     * with null.
     */
    @Override
    public CompletableFuture<Void> loadCranePositionsForAllActiveYards(UserContext inUserContext, MessageCollector inMessageCollector) {
        return loadCranePositionsForActiveYards(invokeCranePositionLoader());
    }

    /**
     * The bean is looked up on the worker thread at each call. Any Exception is logged with the
     * yard key and mapped to false. The boolean results are never read by the caller.
     */
    private Function<Serializable, Boolean> invokeCranePositionLoader() {
        return yardGkey -> {
                    try {
                        getCraneSlotPositionInitJob().loadCraneSlotPositionForAllActiveCranesInYard(yardGkey);
                        return true;
                    } catch (Exception inE) {
                        String errorMessage = String.format("Failed to load crane positions for yard %s", yardGkey);
                        LOGGER.error(errorMessage, inE);
                    }
                    return false;
                };
    }

    private ICraneSlotPositionInitJob getCraneSlotPositionInitJob() {
        return (ICraneSlotPositionInitJob) PortalApplicationContext.getBean("craneSlotPositionInitJob");
    }

    /**
     * The unchecked warning comes from creating the generic array with CompletableFuture[]::new.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<Void> loadCranePositionsForActiveYards(@NotNull final Function<Serializable, Boolean> inResetFunction) {
        new CodeTimer(LOGGER);
        final List<Serializable> activeYardKeys = getActiveYardKeys();
        // The pool has one thread per yard plus one, so all yards run at once and the size stays
        // at least 1 when no yard is active. A fixed pool of size 0 would throw
        // IllegalArgumentException. With no yards, allOf over an empty array completes at once.
        final ExecutorService executorService = Executors.newFixedThreadPool(activeYardKeys.size() + 1,
                new ThreadFactoryBuilder().setNameFormat("CraneSlotPositionInitJob - executor service").build());

        // Tasks are submitted here, before the timeout is armed.
        CompletableFuture<Boolean>[] completableFutures = activeYardKeys.stream()
                .map(inYardGKey -> (Supplier<Boolean>) () -> inResetFunction.apply(inYardGKey))
                .map(inSupplier -> CompletableFuture.supplyAsync(inSupplier, executorService))
                .toArray(CompletableFuture[]::new);

        final CompletableFuture<Void> allComplete = CompletableFuture.allOf(completableFutures);

        ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1,
                new ThreadFactoryBuilder().setDaemon(true).setNameFormat("failAfter-%d").build());
        CompletableFuture<Void> responseFuture = within(allComplete, Duration.ofMinutes(EXECUTION_TIMEOUT_IN_MINUTES), scheduledExecutorService);
        // shutdown only refuses new tasks. Yard tasks that are still running are not interrupted.
        return responseFuture.thenAccept(inVoid -> {
            scheduledExecutorService.shutdown();
            executorService.shutdown();
        }).exceptionally(inThrowable -> {
            // Reached on timeout: only the message is logged.
            LOGGER.error("Exception thrown while loading crane slot positions :" + inThrowable.getMessage());
            scheduledExecutorService.shutdown();
            executorService.shutdown();
            return null;
        });

    }

    /**
     * The result takes inFuture's value if it finishes first. If the timer fires first, the result
     * completes exceptionally with a CompletionException that wraps the TimeoutException.
     */
    private static <T> CompletableFuture<T> within(CompletableFuture<T> inFuture, Duration inDuration, @NotNull final ScheduledExecutorService inScheduledExecutorService) {
        final CompletableFuture<T> timeout = failAfter(inDuration, inScheduledExecutorService);
        return inFuture.applyToEither(timeout, Function.identity());
    }

    /**
     * The returned future is never completed normally. The Callable form lets the boolean from
     * completeExceptionally be returned.
     */
    private static <T> CompletableFuture<T> failAfter(@NotNull Duration inDuration, @NotNull final ScheduledExecutorService inScheduledExecutorService) {
        final CompletableFuture<T> promise = new CompletableFuture<>();
        inScheduledExecutorService.schedule(() -> {
            String timeoutMessage = String.format("Crane slot position loader execution timeout after %s now stopping the cache", inDuration);
            LOGGER.trace(timeoutMessage);
            final TimeoutException ex = new TimeoutException(timeoutMessage);
            return promise.completeExceptionally(ex);
        }, inDuration.toMillis(), TimeUnit.MILLISECONDS);
        return promise;
    }

    /**
     * Scoping is disabled, so the active-yard filter is the only narrowing applied. The result is
     * a fixed-size list over the returned key array.
     */
    private List<Serializable> getActiveYardKeys() {
        DomainQuery dq = QueryUtils.createDomainQuery("Yard");
        dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
        dq.setScopingEnabled(false);
        return Arrays.asList(HibernateApi.getInstance().findPrimaryKeysByDomainQuery(dq));
    }

    /**
     * Counts all CraneSlotOccupant rows with scoping disabled, and any count above zero means the
     * positions are loaded. Both outcomes are logged at warn level.
     */
    @Override
    public boolean areCraneSlotOccupantPositionsLoaded(UserContext inUserContext, MessageCollector inMessageCollector) {
        DomainQuery dq = QueryUtils.createDomainQuery("CraneSlotOccupant");
        dq.setScopingEnabled(false);
        int positionsLoaded = HibernateApi.getInstance().findCountByDomainQuery(dq);
        if (positionsLoaded > 0) {
            LOGGER.warn("CraneInventory: CraneSlotOccupantPositions have already been populated.");
        } else {
            LOGGER.warn("CraneInventory: CraneSlotOccupantPositions have not been populated.");
        }
        return positionsLoaded > 0;
    }

    private static final Logger LOGGER = Logger.getLogger(CraneSlotOccupantPositionLoader.class);
}
