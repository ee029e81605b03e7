/*
 * Loads a vessel discharge workbook with the imminent-dispatch reader, writes it to the database
 * and checks that exactly one PLANNED work instruction exists for container 01XY850333; the
 * scheduler is not run.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

/**
 * Test data for grand model - network scheduler - vessel moves.
 * 
 * @see /testdata/ascdata/grandmodel
 * 
 */
public class AscgmVesselMovesSaTestSuite extends BaseAscDataTestCase {

    public AscgmVesselMovesSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Test ASCGM vessel moves single vessel.
     * 
     * @throws Exception
     *             some exception
     */
    public void testSingleVesselDischarge() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmVesselMovesSaTestSuite.testVesselDischarge.xlsx";
        // Uses the imminent-dispatch reader, not the grand-model reader used by the other suites.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // The block key is not needed because no scheduler run follows.
        writeModelToDatabase(excelModel);

        // A session must be open before the work instruction lookup below.
        startHibernateWithUser(getUserContext());

        List<WorkInstruction> wiList = AscTestUtils.findWorkInstructionForContainer("01XY850333", WiMoveStageEnum.PLANNED);
        assertNotNull("Work Instructions list cannot be null.", wiList);
        // The expected count is compared as a long against the list size.
        assertEquals("There should be one WI created with PLANNED move stage for container 01XY850333. ", (long) 1, wiList.size());

        endHibernate();
    }

}
