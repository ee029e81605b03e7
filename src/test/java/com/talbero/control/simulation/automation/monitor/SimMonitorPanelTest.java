package com.talbero.control.simulation.automation.monitor;

import com.talbero.control.simulation.automation.model.AutomationModelBuilder;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.optimization.portal.simulation.api.IReportable;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.awt.Component;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The monitor window shows a row for every quay crane and stacking crane of the model.
 */
public class SimMonitorPanelTest {

    /**
     * A model of two quay cranes, an ASC and a CARMG, the last two not yet placed, shows every
     * crane's row, laid out as the window opens.
     */
    @Test
    public void showsEveryCraneRow() throws Exception {
        final SimChe qc1 = new SimChe("QC1");
        qc1.setAttribute("isQc", Boolean.TRUE);
        final SimChe qc2 = new SimChe("QC2");
        qc2.setAttribute("isQc", Boolean.TRUE);
        final SimChe asc = new SimChe("ASC1");
        asc.setAttribute("isAsc", Boolean.TRUE);
        final SimChe carmg = new SimChe("CARMG1");
        carmg.setAttribute("isCarmg", Boolean.TRUE);
        final Object model = new AutomationModelBuilder().addChe(qc1).addChe(qc2).addChe(asc).addChe(carmg).buildWorldModel();
        final Object monitor = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISimulationAgent.class, IReportable.class},
                (inProxy, inMethod, inArgs) -> "getDetailMetrics".equals(inMethod.getName()) ? Collections.emptyList() : null);
        final ISimulationController controller = (ISimulationController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ISimulationController.class}, (inProxy, inMethod, inArgs) -> Map.of(
                        "getSimulationName", "sim", "getWorldModel", model, "getSimulationStartTime", new Date(),
                        "getAgent", monitor, "isStopped", Boolean.TRUE).get(inMethod.getName()));

        final SimMonitorPanel[] built = new SimMonitorPanel[1];
        final boolean[] laidOut = new boolean[1];
        // Built and checked in one event-thread task, so no window event can lay it out in between.
        SwingUtilities.invokeAndWait(() -> {
            built[0] = new SimMonitorPanel(controller);
            laidOut[0] = built[0].getContentPane().isValid();
        });
        final SimMonitorPanel panel = built[0];
        try {
            final List<String> texts = new ArrayList<>();
            for (final Component component : panel.getContentPane().getComponents()) {
                texts.add(((JLabel) component).getText());
            }
            assertTrue(texts.toString(), texts.containsAll(List.of("QC1", "QC2", "ASC1", "CARMG1")));
            assertTrue("laid out as the window opens", laidOut[0]);
        } finally {
            panel.dispose();
        }
    }
}
