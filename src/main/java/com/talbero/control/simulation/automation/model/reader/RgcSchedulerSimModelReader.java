/*
 * Reader for RGC scheduler models tied to one track plan. Its constructor takes the RGC scheduler
 * configuration from the world model and creates an RgcProblemSnapshot stamped with the inherited
 * snapshot time.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimRgcSchedulerConfiguration;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.io.Serializable;
import java.util.Map;

public class RgcSchedulerSimModelReader extends AbstractSchedulerSimModelReader implements IRgcSchedulerSimModelReader {

  public RgcSchedulerSimModelReader(ISimulationController inController, SimBin inTrackPlan) {
    super(inController);
    _trackPlan = inTrackPlan;
    // Runs after super(inController) because getConfigFromModel reads _worldModel, which the
    // parent sets up.
    _modelConfig = getConfigFromModel();
    _snapshot = new RgcProblemSnapshot();
    _snapshot.setSnapshotTime(_snapshotTime);
  }

  @Override
  public IRgcModel readModel() {
    return null;
  }

  private SimRgcSchedulerConfiguration getConfigFromModel() {
    // Expects the world model's "CONFIG" entry to be a map holding a SimRgcSchedulerConfiguration
    // under "RGC_CFG"; without the "CONFIG" map the next line throws NullPointerException.
    Map<String, Serializable> configs = (Map<String, Serializable>)_worldModel.get("CONFIG");
    return (SimRgcSchedulerConfiguration)configs.get("RGC_CFG");

  }

  private final SimBin _trackPlan;

  private final SimRgcSchedulerConfiguration _modelConfig;

  private final RgcProblemSnapshot _snapshot;
}
