package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.model.IQcModel;

import org.jetbrains.annotations.NotNull;

/**
 * This test suite tests the ability of the SA integration to read in ongoing QC moves. When the read is done,
 * it verifies that the correct Ongoing QC moves are returned.
 *
 * In this version of the tests all the moves written to the database are configured as twin moves.
 */
public class OngoingQcMoveComponentTwinSaTestSuite extends OngoingQcMoveComponentSaTestSuite {


    public OngoingQcMoveComponentTwinSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }


    @Override
    protected Long writeModelToDatabase(IQcModel inModel) throws Exception {
        // alter the test model so that all its moves are batched up as twins.
        setAllMovesToTwin(inModel);
        // Every move is made a twin before the base class writes the model, so what is read back
        // holds twin moves only.
        return super.writeModelToDatabase(inModel);
    }


}
