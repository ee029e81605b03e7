/*
 * Test that builds automation world models, runs the reader once for each pool in each model and
 * checks every resulting AGV model with AgvModelAssertions.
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
import java.util.List;

public class AgvSchedulerSimModelReaderSaTestSuite extends BaseTestCase {

	public AgvSchedulerSimModelReaderSaTestSuite(String inS) {
		super(inS);
	}

	public void testReadModel() throws AssertionCollectorException {
		// Covers every model the factory can build, not only the file-based one below.
		final List<AutomationWorldModel> models = AutomationModelFactory.buildAllModels();
		for (final AutomationWorldModel model : models) {
			readModel(model);
		}
	}

	public void testReadAlphaModel() throws AssertionCollectorException {
		final AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
		readModel(model);
	}

	private void readModel(final AutomationWorldModel inModel) throws AssertionCollectorException {
		final Collection<SimPool> pools = inModel.getPools();
		for (final SimPool pool: pools) {	
			// Each pool gets a new reader with the current time and no configuration, so readModel
			// starts from an empty snapshot.
			AgvSchedulerSimModelReader reader = new AgvSchedulerSimModelReader(inModel, pool, new Date());
			IAhtModel agvModel = reader.readModel();

			reader = null;

			// doAssert may throw AssertionCollectorException, which fails the test.
			new AgvModelAssertions(agvModel).doAssert();
		}
	}
}
