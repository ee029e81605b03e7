/*
 * Test suite that reads ASC scheduler models from simulated automation worlds and checks each
 * result with AscModelAssertions. One test reads every model built by AutomationModelFactory, the
 * other a single model loaded from a spreadsheet file, and both go through readModel.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.simulation.automation.AutomationSimulation;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Collection;
import java.util.List;

public class AscSchedulerSimModelReaderSaTestSuite extends BaseTestCase {

    /**
     * Constructor
     *
     * @param inS test name
     */
    public AscSchedulerSimModelReaderSaTestSuite(final String inS) {
        // Passes the test name to BaseTestCase.
        super(inS);
    }

  public void testReadModel() throws AssertionCollectorException {
    List<AutomationWorldModel> models = AutomationModelFactory.buildAllModels();

    for(AutomationWorldModel model : models) {
      readModel(model);
    }

  }
  public void testReadAlphaModel() throws AssertionCollectorException {
    AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("AlphaModel","testdata/simulation/3C Alpha AutomationModel.xlsx");
    readModel(model);
  }


  /**
   * Builds one AutomationSimulation for the world model and reuses it as the controller for a
   * reader per ASC block; a failed assertion surfaces as AssertionCollectorException.
   */
  private void readModel(AutomationWorldModel inModel) throws AssertionCollectorException {
    AutomationSimulation controller = new AutomationSimulation("test",inModel);
    Collection<SimBin> blocks = inModel.getBlocks();
    for(SimBin block : blocks) {
      // Boolean.TRUE.equals skips blocks whose "isAsc" attribute is missing or not TRUE.
      if(Boolean.TRUE.equals(block.getAttribute("isAsc"))) {
        AscSchedulerSimModelReader reader = new AscSchedulerSimModelReader(controller, block);
        IAscModel ascModel = reader.readModel();
        reader=null;
        new AscModelAssertions(ascModel).doAssert();

      }
    }


  }
}
