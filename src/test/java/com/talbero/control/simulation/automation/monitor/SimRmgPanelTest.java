package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Setting the controller of a built RMG window keeps its rows.
 */
public class SimRmgPanelTest {

    /**
     * A model without automatic RMGs shows the header once, also after the controller is set again.
     */
    @Test
    public void setControllerAddsNoSecondHeader() {
        final Object model = new AutomationModelBuilder().buildWorldModel();
        final ISimulationController controller = (ISimulationController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISimulationController.class}, (inProxy, inMethod, inArgs) -> Map.of(
                        "getSimulationName", "sim", "getWorldModel", model).get(inMethod.getName()));

        final SimRmgPanel panel = new SimRmgPanel(controller);
        try {
            final int headerCount = panel.getContentPane().getComponentCount();
            panel.setController(controller);
            assertEquals(headerCount, panel.getContentPane().getComponentCount());
        } finally {
            panel.dispose();
        }
    }
}
