package com.talbero.control.business.qc.reader;

import com.talbero.control.portal.optimization.qc.model.IQcModel;

import org.jetbrains.annotations.NotNull;

/**
 * Test suite for ensuring that QC modelling works properly when the POW contains twin moves.
 */
public class LoadMoveTransportWaComponentTwinSaTestSuite extends LoadMoveTransportWaComponentSaTestSuite {

    public LoadMoveTransportWaComponentTwinSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Every inherited test reruns with all moves set to twin, so the same assertions cover twin WA
     * resolution.
     */
    @Override
    protected Long writeModelToDatabase(IQcModel inModel) throws Exception {
        setAllMovesToTwin(inModel);
        return super.writeModelToDatabase(inModel);
    }
}
