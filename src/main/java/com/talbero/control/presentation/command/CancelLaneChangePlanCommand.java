/*
 * Cancels one lane change plan through the control business facade. It uses the first key of the
 * table selection and shows failures in a message dialog. The table is refreshed whether or not
 * the cancel succeeded.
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

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CancelLaneChangePlanCommand extends AbstractBaseCommand {

    /**
     * Executes the command.
     *
     * @param inAttributes additional attributes.
     * @return Any object or null.
     */
    @Override
    @Nullable
    public Object execute(@Nullable Map<String, Object> inAttributes) {

        // An empty selection is logged and nothing is cancelled.
        if (getSource().isEmpty()) {
            LOGGER.error("No Lane Change Plan Selected.");
            return null;
        }

        IControlBizFacade facade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
        RequestContext rc = PresentationContextUtils.getRequestContext();
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // Only the first selected key is used even when several rows are selected, and it must be
        // a Long or the cast throws.
        Long laneChangePlanGkey = (Long) getSourceAsArray()[0];

        facade.cancelLaneChangePlan(rc.getUserContext(), mc, laneChangePlanGkey);
        // Errors from the facade are shown with the cancel-failed key as both title and message.
        if (mc.hasError()) {
            MessageDialog.showMessageDialog(mc, ControlPropertyKeys.CANCEL_LANE_CHANGE_PLAN_FAILED, ControlPropertyKeys.CANCEL_LANE_CHANGE_PLAN_FAILED);
        }
        // Runs after an error as well, so the table shows whatever state the facade left.
        TableControllerHelper.refreshTableFromCommand(this);
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(CancelLaneChangePlanCommand.class);
}
