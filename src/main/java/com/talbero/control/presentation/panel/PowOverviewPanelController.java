/*
 * Holds three selections for a POW overview panel: POW gkeys for the overview, POW gkeys for the
 * moves panel, and WI move kinds. Every setter replaces its list and then refreshes the
 * PowOverviewGraphicController on the GRAPHIC_POW_OVERVIEW subpanel, including the moves-panel
 * setter.
 */
package com.talbero.control.presentation.panel;

import com.talbero.control.presentation.controller.PowOverviewGraphicController;
import com.talbero.framework.presentation.LiveDataViewsPanelController;
import com.talbero.framework.presentation.command.VariformUiCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PowOverviewPanelController extends LiveDataViewsPanelController {

    /*
        Set and Get selected gkeys and move kinds; setters refresh the overview graphic
     */
    public List<Long> getSelectedPowGkeysForOverview() {
        // This is a read-only view of the live list, so later setter calls show through it.
        return Collections.unmodifiableList(_selectedPowGkeysForOverview);
    }

    public List<Long> getSelectedPowGkeysForMovesPanel() {
        return Collections.unmodifiableList(_selectedPowGkeysForMovesPanel);
    }

    public List<String> getSelectedWiMoveKinds() {
        return Collections.unmodifiableList(_selectedWiMoveKinds);
    }

    /**
     * The list is updated before the refresh, so the graphic reads the new selection. A null
     * argument leaves the list cleared and throws before any refresh.
     */
    public void setSelectedPowGkeysForOverview(List<Long> inPowGkeys) {
        _selectedPowGkeysForOverview.clear();
        _selectedPowGkeysForOverview.addAll(inPowGkeys);
        refreshPowOverview();
    }

    public void setSelectedWiMoveKinds(List<String> inWiMoveKinds) {
        _selectedWiMoveKinds.clear();
        _selectedWiMoveKinds.addAll(inWiMoveKinds);
        refreshPowOverview();
    }


    public void setSelectedPowGkeysForMovesPanel(List<Long> inPowGkeys) {
        _selectedPowGkeysForMovesPanel.clear();
        _selectedPowGkeysForMovesPanel.addAll(inPowGkeys);
        refreshPowOverview();
    }

    /*
        Refreshes the graphic controller of the POW overview subpanel, if present
     */
    private void refreshPowOverview() {
        //We need to access graphic pow controller under "GRAPHIC_POW_OVERVIEW" subpanel
        VariformUiCommand graphicPowCommand = getCommandBelongingToSubPanel("GRAPHIC_POW_OVERVIEW");
        // Without the subpanel command or its "controller" attribute, the new selection is stored
        // but nothing is redrawn.
        if (graphicPowCommand != null) {
            PowOverviewGraphicController controller = (PowOverviewGraphicController) graphicPowCommand.getAttribute("controller");
            if (controller != null) {

                //refresh the graphic
                controller.refreshPowOverview();
            }
        }
    }

    /**
     * These fields are initialised eagerly, so the getters never wrap null.
     */
    private List<Long> _selectedPowGkeysForOverview = new ArrayList<>();
    private List<Long> _selectedPowGkeysForMovesPanel = new ArrayList<>();
    private List<String> _selectedWiMoveKinds = new ArrayList<>();
}
