/*
 * Builds automation world models and reads each pool with an advanced AGV scheduler reader, then
 * runs the AGV model assertions on every resulting model.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AgvModelAssertions;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Collection;
import java.util.Date;

public class AgvAdvancedSchedulerSimModelReaderSaTestSuite extends BaseTestCase {

    public AgvAdvancedSchedulerSimModelReaderSaTestSuite(final String inName) {
        super(inName);
    }

    public void testReadModel() throws AssertionCollectorException {
        readModel(AutomationModelFactory.buildVesselLoadOneQcModel());
    }

    /**
     * Same check as testReadModel, but the model is loaded from a spreadsheet file instead of the
     * factory's built-in model.
     */
    public void doNotTestReadAlphaModel() throws AssertionCollectorException {
        AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
        readModel(model);
    }

    /**
     * A model with no pools asserts nothing and returns normally.
     */
    private void readModel(AutomationWorldModel inModel) throws AssertionCollectorException {

        final Collection<SimPool> pools = inModel.getPools();

        for (SimPool pool : pools) {
            // Both dates are the current wall-clock time, so the snapshot and start times given to
            // the reader are equal.
            IAgvSchedulerSimModelReader reader = new AgvAdvancedSchedulerSimModelReader(inModel, pool, new Date(), new Date());
            IAhtModel agvModel = reader.readModel();
            reader = null;
            // An exception from reading or asserting ends the loop, so later pools are not
            // checked.
            new AgvModelAssertions(agvModel).doAssert();
        }
    }
}
