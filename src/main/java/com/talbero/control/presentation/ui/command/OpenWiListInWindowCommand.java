/*
 * Opens an overlapped TABLE_LIVE_WORK_INSTRUCTIONS window listing work instructions. It first
 * checks that the live positionable cache is ready and does nothing otherwise. The list is driven
 * by command attributes: a POW job status picks a status-based query from the work finder query
 * provider. Without a status, the list holds the instructions of one work queue, ordered by
 * sequence. The window title is built from the carrier visit, POW, optional status and queue name.
 * For a status view, a flag tells the window whether the given queue is the POW's current one.
 */
package com.talbero.control.presentation.ui.command;

import com.talbero.argo.business.atoms.PowMonitorJobStatusTypeEnum;
import com.talbero.control.portal.util.ControlConstants;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.AbstractBaseCommand;
import com.talbero.framework.presentation.command.DestinationEnum;
import com.talbero.framework.presentation.command.VariformUiCommand;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.portal.IWorkFinderQueryProvider;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.presentation.YardPresentationUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Opens an overlapped window listing the work instructions of a work queue, or of a POW job status,
 * once the live positionable cache is ready.
 *
 */
public class OpenWiListInWindowCommand extends AbstractBaseCommand {

    public static final String BEAN_ID = "openWiListInWindowCommand";

    /**
     * Rebuilt from scratch on each execute, so it holds the title of the most recent window
     * opened.
     */
    protected String _title = "";
    static final protected String TITLE_DELIMITER = " : ";
    /**
     * Attribute key under which the title without the trailing queue name is passed to the window.
     */
    public static final String BASE_TITLE = "baseTitle";

    /**
     * Executes the command and returns the result as an object.
     *
     * @param inArguments the arguments
     * @return the result
     */
    @Override
    public Object execute(@Nullable Map<String, Object> inArguments) {

        // Nothing is opened until the cache is ready, because both the work finder lookup and the
        // live table depend on it.
        if (!YardPresentationUtils.checkIfLivePositionableCacheIsReady(true)) {
            //Cache not ready: log and open nothing.
            LogUtils.forceLogAtDebug(LOGGER,this.getClass().getName() + " failed to initialize as the cache is not ready");
            return null;
        }

        VariformUiCommand variformUiCommand = new VariformUiCommand("TABLE_LIVE_WORK_INSTRUCTIONS");
        variformUiCommand.setDestination(DestinationEnum.OVERLAPPED);
        variformUiCommand.setAttribute("overrideDefaultTableTitle", Boolean.TRUE);
        variformUiCommand.setAttribute("allowDialogResize", Boolean.TRUE);

        // Guarantees a non-null map for the final variformUiCommand.execute call.
        if (inArguments == null) {
            inArguments = new HashMap<String, Object>();
        }
        String carrierVisitId = (String) getAttribute(ControlConstants.CARRIER_VISIT_ID);
        String powName = (String) getAttribute(ControlConstants.POW_NAME);
        String wqName = (String) getAttribute(ControlConstants.WQ_NAME);
        PowMonitorJobStatusTypeEnum jobStatusTypeEnum = (PowMonitorJobStatusTypeEnum) getAttribute("powJobStatusTypeEnum");

        // A missing visit id shows as "--", e.g. "-- : P1 : ..." instead of "null : P1 : ...".
        if (carrierVisitId == null) {
            carrierVisitId = "--";
        }

        // Example: visit "V1", POW "P1" and no status give title "V1 : P1 : WQ1" and base title
        // "V1 : P1".
        _title = carrierVisitId + TITLE_DELIMITER + powName;

        String baseTitle = _title;

        // With status "To Go" the title becomes "V1 : P1 : To Go : WQ1" and the base title "V1 :
        // P1 : To Go"; any status other than TO_GO or COMPLETED leaves the queue name off the
        // title.
        if (jobStatusTypeEnum != null) {
            _title += TITLE_DELIMITER + FrameworkPresentationUtils.getTranslation(jobStatusTypeEnum.getDescriptionPropertyKey());
            baseTitle = _title;
            if (PowMonitorJobStatusTypeEnum.TO_GO == jobStatusTypeEnum || PowMonitorJobStatusTypeEnum.COMPLETED == jobStatusTypeEnum) {
                _title += TITLE_DELIMITER + wqName;
            }
        } else {
            _title += TITLE_DELIMITER + wqName;
        }

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        Long powGkey = (Long) getAttribute(ControlConstants.POW_GKEY);

        Long wqGkey = (Long) getAttribute(ControlConstants.WQ_GKEY);

        variformUiCommand.setAttribute(ControlConstants.POW_GKEY, powGkey);
        variformUiCommand.setAttribute(ControlConstants.WQ_GKEY, wqGkey);
        variformUiCommand.setAttribute("powJobStatusTypeEnum", jobStatusTypeEnum);
        // The current-queue comparison needs both a status and a queue key; otherwise
        // showNextQueueForPow is left unset.
        if (jobStatusTypeEnum != null && wqGkey != null) {
            ICacheBasedWorkFinder cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");
            ValueHolder currentWorkQueue = cacheBasedWorkFinder.findCurrentWorkQueue(getRequestContext().getUserContext(), mc, powGkey);

            // If the POW has no current queue the flag is also left unset; FALSE means the
            // requested queue is the current one, TRUE means it is another queue.
            if (currentWorkQueue != null) {
                if (wqGkey.equals(currentWorkQueue.getEntityPrimaryKey())) {
                    variformUiCommand.setAttribute("showNextQueueForPow", Boolean.FALSE);
                } else {
                    variformUiCommand.setAttribute("showNextQueueForPow", Boolean.TRUE);
                }
            }
        }
        //create a query for the command.
        DomainQuery dq = null;
        // A status view delegates query building to the provider for that status and POW.
        if (jobStatusTypeEnum != null) {
            IWorkFinderQueryProvider workFinderQueryProvider;
            workFinderQueryProvider = (IWorkFinderQueryProvider) PortalApplicationContext.getBean("workFinderQueryProvider");
            dq = workFinderQueryProvider.getPowMonitorJobStatusTypeQuery(jobStatusTypeEnum, powGkey);
        } else {
            // Without a status the list holds the WorkInstructions on the given queue, in
            // ascending sequence order.
            dq = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(PredicateFactory.eq(MovesField.WI_WORK_QUEUE, wqGkey))
                           .addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
        }

        variformUiCommand.setAttribute("wiDomainQuery", dq);
        variformUiCommand.setAttribute(BASE_TITLE, baseTitle);
        variformUiCommand.setTitle(_title);

        // All attributes and the title must be set before this call, since it opens the window.
        variformUiCommand.execute(inArguments);
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(OpenWiListInWindowCommand.class);
}
