package com.talbero.optimization.rise.search.tabu;

import com.talbero.optimization.rise.nbhd.Move;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

/** Stand-in for the optimisation library's evaluator that spreads the candidate moves over a number of threads. */
public class MultiThreadedFastEvaluator implements NbhdEvaluator {

    /** The number of threads. */
    public final int _threadCount;
    private ExecutorService _executor;

    /** Creates the evaluator with one thread per available processor. */
    public MultiThreadedFastEvaluator() {
        this(Runtime.getRuntime().availableProcessors());
    }

    /**
     * @param inThreadCount the number of threads
     */
    public MultiThreadedFastEvaluator(final int inThreadCount) {
        _threadCount = Math.max(1, inThreadCount);
    }

    @Override
    public <R> List<R> evaluateAll(final List<? extends Move> inMoves, final Function<Move, R> inEvaluation) {
        ExecutorService executor = getExecutor();
        List<Future<R>> futures = new ArrayList<>(inMoves.size());
        for (Move move : inMoves) {
            futures.add(executor.submit(() -> inEvaluation.apply(move)));
        }
        List<R> results = new ArrayList<>(inMoves.size());
        try {
            for (Future<R> future : futures) {
                results.add(future.get());
            }
        } catch (InterruptedException e) {
            futures.forEach(f -> f.cancel(true));
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while evaluating moves", e);
        } catch (ExecutionException e) {
            futures.forEach(f -> f.cancel(true));
            throw new IllegalStateException("evaluating a move failed", e.getCause());
        }
        return results;
    }

    private synchronized ExecutorService getExecutor() {
        if (_executor == null) {
            _executor = Executors.newFixedThreadPool(_threadCount, inRunnable -> {
                Thread thread = new Thread(inRunnable, "rise-evaluator");
                thread.setDaemon(true);
                return thread;
            });
        }
        return _executor;
    }
}
