/*
 * Saves a new Che to get a gkey, then runs the idle-AGV dispatch of a strategy subclass whose
 * failure handler records each gkey it receives. The assertion of exactly one entry shows that a
 * failure occurring before any result is set still reaches the handler, and reaches it only once.
 * The dispatch runs in a yard-scoped system context for yard key 4.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Dispatch of an idle AGV whose dispatch fails before it sets a result.
 */
public class AbstractCheDispatchSolveStrategyTest {

    @Test
    public void failedIdleAgvDispatchReachesTheFailureHandler() {
        // The gkey comes from the save, so the dispatch runs against a stored Che rather than an
        // invented key.
        final Long agvGkey = (Long) HibernateApi.getInstance().save(new Che());
        final List<Long> failed = new ArrayList<>();
        final TestDefaultCheDispatchSolveStrategy strategy = new TestDefaultCheDispatchSolveStrategy() {
            @Override
            protected void handleFailureToDispatchAgv(@NotNull final Long inCheGkey, @NotNull final DispatchResult inDispatchResult,
                                                      @NotNull final UserContext inUserContext, @NotNull final MessageCollector inMessageCollector) {
                failed.add(inCheGkey);
            }
        };

        // The test strategy's dispatch gives no result, so the work fails before setting one.
        strategy.dispatchToIdleAgvTask(agvGkey, ContextHelper.getSystemUserContextForScope(ScopeEnum.YARD, 4L));

        assertEquals(1, failed.size());
    }
}
