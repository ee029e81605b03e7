/*
 * Fills the simulation-model table with one row per SimulationCases constant, in declaration
 * order, keyed by the constant's ordinal. Only the row whose name equals the controller's current
 * simulation name gets live figures: the simulation time and the wall-clock seconds since the
 * panel's run start. Every other row shows zero for both.
 */
package com.talbero.control.presentation.model;

import com.talbero.control.SimBizMetafield;
import com.talbero.control.presentation.ui.panel.SimPanelController;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class SimSharedUiTableManager extends SimAbstractSharedUiTableManager {

    @Nullable
    @Override
    public List<? extends ValueHolder> createCustomModel(@Nullable final Map inArgs) throws BizViolation {
        VariformUiCommand uiCommand = (VariformUiCommand) getAttribute("parent");
        SimPanelController panel = (SimPanelController) uiCommand.getAttribute("controller");
        ISimulationController controller = panel.getSimController();

        List<ValueHolder> holders = new ArrayList<>();
        // Because the ordinal is the primary key, inserting or reordering constants changes which
        // key a model name has.
        for (ISimUiTable.SimulationCases entry : ISimUiTable.SimulationCases.values()) {
            holders.add(createModelRow(entry.ordinal(), entry.name(), controller, panel.getRunStart()));
        }
        return holders;
    }

    private static ValueObject createModelRow(final long inPkey, final String inModel, final ISimulationController inController, final Date inRunStart) {
        long simTime = 0;
        long realTime = 0;
        // A null controller leaves both times at zero for every row, and the run start is then
        // never read.
        if (inController != null && inModel.equals(inController.getSimulationName())) {
            simTime = inController.getSimulationTime();
            // Integer division truncates to whole seconds; for example, 90500 ms since the run
            // start gives 90.
            realTime = (new Date().getTime() - inRunStart.getTime()) / 1000;
        }
        ValueObject vao = new ValueObject("SimulationModel");
        vao.setEntityPrimaryKey(inPkey);

        vao.setFieldValue(SimBizMetafield.SIM_MODEL, inModel);
        vao.setFieldValue(SimBizMetafield.SIM_TIME, simTime);
        vao.setFieldValue(SimBizMetafield.SIM_ELAPSED_TIME, realTime);
        return vao;
    }

}
