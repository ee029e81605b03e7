/*
 * Static assertion helper that looks up an ASC move by gkey and checks the status of the work
 * assignment it references.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;

import java.io.Serializable;

import org.junit.Assert;

/**
 * {@link AscMoveAssertions} is a holder class for methods related to Asc Moves and its state.
 *
 */
public class AscMoveAssertions {

    public static void assertWaStatusForAscMove(Serializable inAscMoveGkey, WaStatusEnum inWaStatusEnum) {

        // Each lookup is asserted non-null before it is used, so a missing move or a missing work
        // assignment fails with its own message.
        AscMove ascMove = AscMove.get(inAscMoveGkey);
        Assert.assertNotNull("could not locate asc move with gkey: " + inAscMoveGkey, ascMove);

        WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
        Assert.assertNotNull("could not locate work assignment for: " + ascMove, wa);

        // The status must match exactly. A null expected status passes only if the assignment's
        // status is also null.
        Assert.assertEquals("unexpected wa status", inWaStatusEnum, wa.getWorkassignmentStatusEnum());
    }
}
