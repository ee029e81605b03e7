/*
 * Builds the row list for a shared UI table by walking the command's attributes: "parent" gives
 * the UI command, its "controller" attribute gives the simulation panel, and the panel supplies
 * both the simulation controller and the table source that fills the rows under the fixed source
 * name "SimulationChe".
 */
package com.talbero.control.presentation.model;

import com.talbero.control.presentation.ui.panel.SimPanelController;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.presentation.view.DefaultSharedUiTableManager;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A base class for a simple table model manager.
 */
@SuppressWarnings("unchecked")
public class SimAbstractSharedUiTableManager extends DefaultSharedUiTableManager {

    @Override
    @Nullable
    public List<? extends ValueHolder> createCustomModel(@Nullable final Map inArgs) throws BizViolation {
        VariformUiCommand uiCommand = (VariformUiCommand) getAttribute("parent");
        SimPanelController panel = (SimPanelController) uiCommand.getAttribute("controller");
        ISimulationController controller = panel.getSimController();
        // With no simulation controller the table gets an empty list instead of null, so the view
        // shows no rows.
        if (controller == null) {
            return new ArrayList<>();
        } else {
            return panel.getUiTable().createTableList("SimulationChe", controller);
        }

    }

}
