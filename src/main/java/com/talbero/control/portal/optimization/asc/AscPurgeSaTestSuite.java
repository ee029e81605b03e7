package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

public class AscPurgeSaTestSuite extends BaseAscDataTestCase {

    public AscPurgeSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * A che outside the block that shares a worker's last known position must be deleted when the
     * test blocks are purged.
     */
    public void testPurgeWorkerReferencingBin() throws Exception {
        // setup model and che
        String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        writeModelToDatabase(excelModel);

        // create a che and move it on top of a worker
        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName("02XYHW", ContextHelper.getThreadYard());
            LocPosition position = che.getCheLastKnownLocPos();
            assertNotNull("che last known position cannot be null", position);

            // create a new temp che with the same position as this che
            Che otherChe = Che.findOrCreateChe("WHOOPS", ContextHelper.getThreadYard(), false);
            otherChe.setCheLastKnownLocPos(position);
        } finally {
            endHibernate();
        }

        // Runs after the setup session has ended; the check below opens a new session to look for
        // the che.
        purgeTestBlocks();

        // make sure that the che that occupies the worker position is deleted
        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName("WHOOPS", ContextHelper.getThreadYard());
            assertNull("che should have been deleted during purge", che);
        } finally {
            endHibernate();
        }
    }
}
