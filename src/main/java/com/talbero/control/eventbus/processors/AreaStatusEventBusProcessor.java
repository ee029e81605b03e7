/*
 * Applies an ECI area status event to the stack status record of one bin. It rejects a missing
 * impediment char or yard scope before any database work. Inside a persistence transaction it then
 * finds or creates the bin's StackStatus and replaces its status chars with the ones
 * getN4StackStatus derives from the impediment char. X and space set or clear a temporary block,
 * and M and W set or clear men working. An unknown char, or a stack whose first status char is
 * neither X nor space, gives null, and the transaction then throws a BizFailure.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.scope.ScopeCoordinates;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AreaStatusEventBusProcessor extends BaseEciEventBusProcessor {
	private static final Logger LOGGER = LogManager.getLogger(AreaStatusEventBusProcessor.class);

    /**
     * Bean id returned as-is by getAfterTestComponentBeanId.
     */
    private static final String AREA_STATUS_EVENT_BUS_TEST_COMPONENT = "areaStatusEventBusTestComponent";

    /**
     * Accept an AreaStatus event and update the corresponding N4 stackstatus record. A block from ECI is
     * applied as a temporary blocked status.
     *
     * @param inEvent The AreaStatus bus event
     * @param inProperties event properties
     */
    @Override
    public void process(@NotNull final IBusEvent inEvent, @Nullable Map inProperties, @NotNull final MessageCollector inOutMessageCollector) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Event start to process " + inEvent);
        }
        UserContext userContext = inEvent.getUserContext();

        final String stackBinName = (String)inEvent.getFieldValue(ArgoField.STACKSTATUS_BIN_NAME);
        // With assertions disabled, a null bin name is not stopped here and reaches
        // findOrCreateStackStatus.
        assert (stackBinName != null) : "StackBinName is null; cannot process event meaningfully";

        final Character stackStatusImpedimentChar = (Character)inEvent.getFieldValue(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR);
        // A missing impediment char is reported into the collector, and no transaction is started.
        if (stackStatusImpedimentChar == null) {
            errorMessage("An event with a null stackstatus value was received; ignoring. Event: " + inEvent, inOutMessageCollector);
            return;
        }

        // The scope level 4 coordinate is taken as the yard gkey. If it is absent, the method only
        // logs and returns, adding nothing to the collector.
        Serializable yardGkey = userContext.getScopeCoordinate().getScopeLevelCoord(ScopeCoordinates.SCOPE_LEVEL_4);
        if (yardGkey == null)  {
            LOGGER.error(String.format("cannot get a yard for the UserContext: %s; will not update stackstatus for %s", userContext, stackBinName));
            return;
        }

        // Created outside the callback and declared final so that the anonymous transaction body
        // can fill it.
        final FieldChanges changes = new FieldChanges();
        // Get or create a physical stack corresponding to the given bin.
        PersistenceTemplate template = new PersistenceTemplate(userContext);

        // The MessageCollector returned by invoke is not examined, so problems inside the
        // transaction are not copied into inOutMessageCollector.
        template
            .invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    // The stack is looked up in the thread's yard. The yardGkey checked above only
                    // decides whether this runs.
                    StackStatus stackStatus = StackStatus.findOrCreateStackStatus(stackBinName, ContextHelper.getThreadYard());

                    // Just bail if we can't find a stackstatus
                    if (stackStatus == null) {
                        return;
                    }

                    // The current status chars are passed so that only the impediment-related
                    // chars change.
                    String n4StatusString = getN4StackStatus(stackStatusImpedimentChar, stackBinName, stackStatus.getStackstatusStatusChars());

                    if (n4StatusString == null)
                    {
                        final String message = "Cannot update stackstatus to null";
                        // A null status from getN4StackStatus means an unknown impediment char or
                        // a stack that ECI may not change. The failure is raised instead of
                        // writing null.
                        throw BizFailure.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "Cannot update stackstatus to null");
                    }

                    changes.setFieldChange(ArgoField.STACKSTATUS_STATUS_CHARS, n4StatusString);
                    LOGGER.debug("setting stackstatus for " + stackBinName + " to " + n4StatusString);
                    stackStatus.applyFieldChanges(changes);
                }

            });

        LOGGER.debug("Event finish to process "+ inEvent);
    }

    @Nullable
    private static String getN4StackStatus(char inImpedimentChar, String inExistingBinName, @Nullable String inExistingStatus) {
        // A missing or empty status is replaced by StackStatusUtils' empty status chars before the
        // first char is inspected.
        if (inExistingStatus == null || inExistingStatus.isEmpty()) {
            // Initialise an empty stack status
            inExistingStatus = StackStatusUtils.getEmptyStatusChars();
        }

        LOGGER.debug("working with an existing stack " + inExistingBinName + " status string: [" + inExistingStatus + "]");

        // only a stack whose first status char is 'X' or ' ' can be changed by ECI
        if (('X' != inExistingStatus.charAt(0)) && (' ' != inExistingStatus.charAt(0))) {
            // Null here makes the caller throw a BizFailure, so a stack with any other first
            // status char is left unchanged.
            LOGGER.warn("existing stack " + inExistingBinName + " status " + inExistingStatus + " cannot be blocked by ECI");
            return null;
        }

        // X blocks and space unblocks. For example, impediment 'X' calls
        // getStatusCharsForTempBlocked(existing, true), while ' ' passes false.
        if (('X' == inImpedimentChar) || (' ' == inImpedimentChar)) {
            String newStackStatusString = StackStatusUtils.getStatusCharsForTempBlocked(
                inExistingStatus,
                ('X' == inImpedimentChar));
            LOGGER.debug("setting the impediment status as [" + newStackStatusString + "].");
            return newStackStatusString;
        }
        else if ('M' == inImpedimentChar) {
            // 'M' sets men working by passing true. 'W' below clears it with the same call and
            // false.
            String newStackStatusString = StackStatusUtils.getStatusCharsForMenWorking(inExistingStatus, true);
            LOGGER.debug("setting the impediment status MW as [" + newStackStatusString + "].");
            return newStackStatusString;
        }
        else if ('W' == inImpedimentChar) {
            String newUpdatedStackStatusString = StackStatusUtils.getStatusCharsForMenWorking(inExistingStatus, false);
            LOGGER.debug("setting the impediment status MNW as [" + newUpdatedStackStatusString + "].");
            return newUpdatedStackStatusString;
        }

        // Unknown impediment, so log and bail
        LOGGER.error("unknown AreaStatus '" + inImpedimentChar + "' specified; ignoring");
        // Any other char, for example 'Z', is logged and returns null, which makes the caller
        // throw.
        return null;
    }

    public String getAfterTestComponentBeanId()
    {
        return AREA_STATUS_EVENT_BUS_TEST_COMPONENT;
    }
}
