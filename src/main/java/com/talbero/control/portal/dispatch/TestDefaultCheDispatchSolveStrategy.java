/*
 * Stub AbstractCheDispatchSolveStrategy for unit tests in which every overridden hook does
 * nothing. Void methods have empty bodies, the dispatch methods return null or false, and
 * executeStrategy returns no completion event. This lets tests build a strategy that has no
 * dispatch side effects.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * This class is empty implementation of AbstractCheDispatchSolveStrategy for use in unit tests
 */
public class TestDefaultCheDispatchSolveStrategy extends AbstractCheDispatchSolveStrategy {
    @Override
    public ISolveCompletionEvent executeStrategy() {
        // Callers get null instead of a completion event.
        return null;
    }

    @Override
    protected void dispatchToIdleAsc(@NotNull Long inCheGkey, @NotNull String inCheShortName, @NotNull Long inCheId, @NotNull CheKindEnum inCheKindEnum) {

    }

    @Override
    protected boolean dispatchMoveToAsc(@NotNull Che inChe, @NotNull ValueHolder inAscMove) {
        // Always reports that no ASC move was dispatched.
        return false;
    }

    @Override
    protected void cancelAscMoveIfRequired(@NotNull QueryResult inQueryResult) {

    }

    @Override
    protected DispatchResult dispatchToIdleAgv(@NotNull Che inChe) {
        // No DispatchResult is produced for idle AGV dispatch; callers get null.
        return null;
    }

    @Override
    protected void addMessageToCollector(@NotNull UserMessage inUserMessage) {

    }

    /**
     * Cancel requests, failure handlers and message collection are all no-ops here, so nothing is
     * cancelled, handled or collected.
     */
    @Override
    protected void requestCancelIfNeeded(@NotNull Che inChe) {

    }

    @Override
    protected void predispatchAcceptedOpportunisticCancels(@NotNull Che inChe) {

    }

    @Override
    protected void handleSoftDispatchViolation(@NotNull Long inCheGkey,
                                               @NotNull DispatchResult inDispatchResult,
                                               @NotNull UserContext inUserContext) {

    }

    @Override
    protected void handleFailureToDispatchAgv(@NotNull Long inCheGkey,
                                              @NotNull DispatchResult inDispatchResult,
                                              @NotNull UserContext inUserContext,
                                              @NotNull MessageCollector inMessageCollector) {

    }

    @Override
    protected void handleFailureToCancelAndRedispatchAgvFromBtp(@NotNull Long inCheGkey,
                                                                @NotNull DispatchResult inDispatchResult,
                                                                @NotNull UserContext inUserContext) {
    }
}
