package com.talbero.control.simulation.automation.process;

import com.talbero.control.simulation.automation.AutomationSimUtils;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IResourceDefinition;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.drools.builder.ResourceType;

/**
 * Facilitates running the Automation process.
 * Here we declare the available Automation Processes as agents.
 * <p/>
 * With this our events can have agents for output listed for each event.
 *
 */
public class AutomationProcessAgent extends AbstractSimulationAgent implements IResourceDefinition {

  /**
   * Registers under AUTOMATION_PROCESS and seeds the resource list with every file in the rules
   * path that carries the Drools DRL extension.
   */
  public AutomationProcessAgent() {
    super(AUTOMATION_PROCESS);
    List<String> resourceList = AutomationSimUtils.getResourcesInPath(AUTOMATION_PROCESS_RULES_PATH,
                                                                      ResourceType.DRL.getDefaultExtension());

    // Field initializers run after super() returns, so _resourceList is already a non-null empty
    // list here.
    _resourceList.addAll(resourceList);
  }

  /**
   * No de-duplication: a path added twice is listed twice.
   */
  public void addResourcePath(String inPath) {
    _resourceList.add(inPath);
  }

  @Override
  public List<String> getResourcePaths() {
    // Returns the live list, so later addResourcePath calls show through to callers.
    return _resourceList;
  }

  private static final Logger LOGGER = Logger.getLogger(AutomationProcessAgent.class);

  public static final String AUTOMATION_PROCESS = "AUTOMATION_PROCESS";

  private static final String AUTOMATION_PROCESS_RULES_PATH = "testdata/simulation/automation/process/";

  private List<String> _resourceList = new ArrayList<String>();
}
