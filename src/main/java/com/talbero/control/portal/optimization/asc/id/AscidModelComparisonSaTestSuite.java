/*
 * Checks that a model read back from the database matches the model it was written from. For each
 * imminent-dispatch spreadsheet path, the model is read from the file, written to the database,
 * and read back by block key. AscModelCompareAssertions then compares the spreadsheet model with
 * the database model. The yard 3 variant switches yard and user context and repeats the same loop.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscidModelComparisonSaTestSuite extends BaseAscDataTestCase {

    public AscidModelComparisonSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.INFO);
        // Raising the comparison class's logger to DEBUG makes its detail output visible when a
        // comparison fails.
        Logger.getLogger(AscModelCompareAssertions.class.getName()).setLevel(Level.DEBUG);
    }

    /**
     * Test comparison logic for two models
     */
    public void testCompareModels() throws Exception {
        // Each file is written as its own block, and each comparison uses the key returned for
        // that file.
        for (String filepath : AscTestUtils.getImminentDispatchFilepaths()) {
            // Read model from excel
            IAscModel modelOne = AscTestUtils.readImminentDispatchModel(filepath);

            // Write model to DB
            Serializable blockGkeyToRead = writeModelToDatabase(modelOne);

            // Decking penalties are not needed for the comparison itself,
            // they are set up to match the other core tests
            startHibernateWithUser(getUserContext());
            ControlTestUtils.setupDeckingPenalties();
            endHibernate();

            // Read model from DB
            IAscModel modelTwo = readAscidModelFromDatabase(blockGkeyToRead);

            // The spreadsheet model is the first argument and the database model is the second.
            AscModelCompareAssertions modelComparison = new AscModelCompareAssertions(modelOne, modelTwo);
            modelComparison.doAssert();
        }
    }

    public void testCompareModelsYard3() throws Exception {
        setYardAndUserContext(3L);
        // Confirms the yard switch took effect before the comparison loop runs under it.
        assertEquals(Long.valueOf(3L), getYardGkey());
        // Calls the other test directly, so the whole loop runs again under yard 3.
        testCompareModels();
    }


    private static final Logger LOGGER = Logger.getLogger(AscidModelComparisonSaTestSuite.class);
}
