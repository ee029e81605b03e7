/*
 * Holds the ASC move monitor filter selections: block gkeys, POW gkeys and WI move kinds. Each
 * setter replaces its list in place and then asks the AscMoveMonitorGraphicController stored on
 * the GRAPHIC_ASC_MOVE_MONITOR subpanel command to refresh. Getters return read-only views, and
 * block names are resolved from the yard cache only when requested.
 */
package com.talbero.control.presentation.panel;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.control.presentation.controller.AscMoveMonitorGraphicController;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.LiveDataViewsPanelController;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.yardbinstore.response.YardStoreBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AscMoveMonitorPanelController  extends LiveDataViewsPanelController{
    /**
     * The view wraps the live list, so later setter calls show through a view obtained earlier.
     */
    public List<Long> getSelectedBlockGkeys() {
        return Collections.unmodifiableList(_selectedBlockGkeys);
    }

    /**
     * Names come from the current user's yard store, and their order matches the selection order.
     * checkNotNull throws a NullPointerException with this class name when the yard key is null.
     * Every selected gkey must be present in the block map, or get returns null and getBinName
     * throws.
     */
    public List<String> getSelectedBlockNames() {

        UserContext  userContext = FrameworkPresentationUtils.getUserContext();
        Long yardKey = (Long) ContextHelper.getYardKey(userContext);
        Preconditions.checkNotNull(yardKey, "Can't have null Yard Gkey in: " + AscMoveMonitorPanelController.class.getName());

        IYardCacheProvider yardCacheProvider = (IYardCacheProvider)PortalApplicationContext.getBean("yardCacheProvider");
        Map<Serializable, YardStoreBlock> blockMap = yardCacheProvider.getYardStore(yardKey).getBlocks();

        return _selectedBlockGkeys.stream().map(inBlockGkey -> blockMap.get(inBlockGkey).getBinName()).collect(Collectors.toList());
    }

    public List<Long> getSelectedPowGkeys() {
        return Collections.unmodifiableList(_selectedPowGkeys);
    }

    public List<String> getSelectedWiMoveKinds() {
        return Collections.unmodifiableList(_selectedWiMoveKinds);
    }

    /**
     * Clearing and refilling the same list keeps earlier getter views attached. A null argument
     * throws at addAll after the list has already been cleared, and the refresh is then skipped.
     */
    public void setSelectedBlockGkeys(List<Long> inPowGkeys) {
        _selectedBlockGkeys.clear();
        _selectedBlockGkeys.addAll(inPowGkeys);
        refreshAscMoveMonitor();
    }

    public void setSelectedWiMoveKinds(List<String> inWiMoveKinds) {
        _selectedWiMoveKinds.clear();
        _selectedWiMoveKinds.addAll(inWiMoveKinds);
        refreshAscMoveMonitor();
    }

    public void setSelectedPowGkeys(List<Long> inPowGkeys) {
        _selectedPowGkeys.clear();
        _selectedPowGkeys.addAll(inPowGkeys);
        refreshAscMoveMonitor();
    }

    /**
     * The refresh is silently skipped when the subpanel command or its "controller" attribute is
     * absent.
     */
    private void refreshAscMoveMonitor() {
        //We need to access graphic pow controller under "GRAPHIC_ASC_MOVE_MONITOR" subpanel
        VariformUiCommand graphicPowCommand = getCommandBelongingToSubPanel("GRAPHIC_ASC_MOVE_MONITOR");
        if (graphicPowCommand != null) {
            AscMoveMonitorGraphicController controller = (AscMoveMonitorGraphicController)graphicPowCommand.getAttribute("controller");
            if (controller != null) {
                controller.refreshAscMoveMonitor();
            }
        }
    }

    /**
     * These fields are created eagerly, so getters and getSelectedBlockNames never see a null
     * list.
     */
    private List<Long> _selectedBlockGkeys = new ArrayList<>();
    private List<Long> _selectedPowGkeys = new ArrayList<>();
    private List<String> _selectedWiMoveKinds = new ArrayList<>();
}
