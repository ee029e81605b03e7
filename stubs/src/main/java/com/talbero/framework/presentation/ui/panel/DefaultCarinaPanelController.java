package com.talbero.framework.presentation.ui.panel;

import com.talbero.framework.presentation.command.VariformUiCommand;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's panel controller: only what this module calls and overrides.
 * The stand-in has no UI, so the panel builds no components and has no sub-panel commands.
 */
public class DefaultCarinaPanelController {

    /** @return the components of the panel of the given variform; none in the stand-in */
    public Object createComponents(final String inVariformId, final Map<String, Object> inArguments) {
        return null;
    }

    /** @return the UI commands of the sub-panels */
    public List<VariformUiCommand> getAllCommandsBelongingToSubPanels() {
        return new ArrayList<>();
    }

    /** @return the sub-panel command of the given variform id, or null */
    public VariformUiCommand getCommandBelongingToSubPanel(final String inVariformId) {
        for (VariformUiCommand command : getAllCommandsBelongingToSubPanels()) {
            if (inVariformId.equals(command.getVariformId())) {
                return command;
            }
        }
        return null;
    }
}
