package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlDispatcher;

import java.util.List;

import org.jetbrains.annotations.NotNull;

// Interface for testing cancellation of pending reposition work assignments.
public interface ICheDispatchPendingRepositionTester {

    /**
     * Test Util method to test De-allocation of CHE from a WorkAssignment
     */
    void testRequestCancelPendingRepositionWaIfNecessary(Che inChe, List<WorkAssignment> inRepositionWorkAssignments);

    /**
     * Supplies the dispatcher for the reposition cancellation check; it is declared non-null.
     */
    void setDispatcher(@NotNull IControlDispatcher inDispatcher);
}
