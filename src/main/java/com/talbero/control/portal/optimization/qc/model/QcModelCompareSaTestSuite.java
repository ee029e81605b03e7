/*
 * Tests that QcModelCompare passes for two builders holding the same single direct-load move and
 * fails once the second builder gets an extra move.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.qc.FastQcSchedulerTestCase;
import com.talbero.control.portal.optimization.qc.QcModelBuilder;
import com.talbero.control.portal.optimization.qc.QcModelCompare;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

public class QcModelCompareSaTestSuite extends FastQcSchedulerTestCase {

    public void testModelCompare() throws Exception {
        QcModelBuilder b1 = new QcModelBuilder();
        b1.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        QcModelBuilder b2 = new QcModelBuilder();
        // Copies b1's reference time into b2, so the two models differ in nothing but what is
        // added to them afterwards.
        b2.setReferenceTime(b1.getReferenceTime());
        b2.addMoveWithArrival(QcMoveFlow.DIRECT_LOAD, -10, ITransportArrival.ArrivalState.IN_TRANSFER_ZONE);

        new QcModelCompare(b1, b2).doAssert();

        // The extra discharge move leaves b2 with two moves against one in b1, so the compare must
        // fail.
        b2.addMove(QcMoveFlow.DIRECT_DSCH);
        // Reaching the empty catch block is the passing path; any other outcome hits fail.
        try {
            new QcModelCompare(b1, b2).doAssert();
            fail("should have thrown error");
        } catch (AssertionCollectorException e) {

        }
    }
}
