/*
 * Deletes RTG moves through the control business facade for the current user context. It does not
 * read the table selection or the arguments map. Errors go to a message dialog, and the table is
 * refreshed afterwards either way.
 */
package com.talbero.control.presentation.command;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.command.AbstractBaseCommand;
import com.talbero.framework.presentation.context.PresentationContextUtils;
import com.talbero.framework.presentation.context.RequestContext;
import com.talbero.framework.presentation.ui.message.MessageDialog;
import com.talbero.framework.presentation.ui.table.TableControllerHelper;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DeleteRtgMovesCommand extends AbstractBaseCommand {

    /**
     * Executes the command.
     *
     * @param inArguments additional attributes.
     * @return Any object or null.
     */
    @Override
    @Nullable
    public Object execute(@Nullable Map<String, Object> inArguments) {


        IControlBizFacade facade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
        RequestContext rc = PresentationContextUtils.getRequestContext();
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        // Only the user context and the message collector are passed, so which moves are deleted
        // is decided inside the facade.
        facade.deleteRtgMoves(rc.getUserContext(), mc);
        if (mc.hasError()) {
            MessageDialog.showMessageDialog(mc, ControlPropertyKeys.DELETE_RTG_MOVES_FAILED, ControlPropertyKeys.DELETE_RTG_MOVES_FAILED);
        }
        // The refresh also runs when the delete reported errors.
        TableControllerHelper.refreshTableFromCommand(this);
        return null;
    }
}
