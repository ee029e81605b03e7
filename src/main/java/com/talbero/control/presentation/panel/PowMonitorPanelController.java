package com.talbero.control.presentation.panel;

import com.talbero.control.presentation.controller.PowMonitorGraphicController;
import com.talbero.framework.presentation.LiveDataViewsPanelController;
import com.talbero.framework.presentation.command.VariformUiCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PowMonitorPanelController extends LiveDataViewsPanelController {

    /*
        Get List of Selected PowGkeys passed to the OverView Graphic
     */
    public List<Long> getSelectedPowGkeysForOverview() {
        // This is a read-only view of the live list, so holders see every later replacement.
        return Collections.unmodifiableList(_selectedPowGkeysForOverview);
    }

    /*
        Set List of Selected PowGkeys and refresh the POW Monitor graphic
     */
    public void setSelectedPowGkeysForOverview(List<Long> inPowGkeys) {
        // Clearing first replaces the selection instead of appending, and the caller's list is
        // copied, not retained.
        _selectedPowGkeysForOverview.clear();
        _selectedPowGkeysForOverview.addAll(inPowGkeys);
        //Refresh the POW Monitor graphic
        refreshPowMonitor();
    }

    /*
        Refreshes the graphic controller of the POW Monitor subpanel, if present
     */
    private void refreshPowMonitor() {
        //We need to access graphic pow controller under "GRAPHIC_POW_MONITOR" subpanel
        VariformUiCommand graphicPowCommand = getCommandBelongingToSubPanel("GRAPHIC_POW_MONITOR");
        // Skip quietly when the subpanel or its controller is not present yet; the selection set
        // above is kept.
        if (graphicPowCommand != null) {
            PowMonitorGraphicController controller = (PowMonitorGraphicController) graphicPowCommand.getAttribute("controller");
            if (controller != null) {
                //refresh the graphic
                controller.refreshPowMonitor();
            }
        }
    }

    private List<Long> _selectedPowGkeysForOverview = new ArrayList<>();
    private static final Logger LOGGER = Logger.getLogger(PowMonitorPanelController.class);
}
