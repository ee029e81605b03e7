/*
 * Turns an area-status message into stack-status bus events. The AREA string is converted to a
 * position, and the message is logged and dropped with no events when that fails, when the
 * position's bin is not a yard stack, or when STATUS is null. STATUS becomes an impediment
 * character, the only attribute of every event produced. One event targets the stack's area name.
 * A callable run through a persistence template under the adapter's user context may return a
 * paired stack name, and then a second event with the same attributes is added for that stack.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AreaStatusEventGenerator extends AbstractEciEventGenerator {
    private static final Logger LOGGER = LogManager.getLogger(AreaStatusEventGenerator.class);

    /**
     * The events are appended to inOutEvents rather than returned. The callable runs and its
     * errors are raised before the first event is added, so a failure there leaves the collection
     * unchanged.
     */
    @Override
    public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents, @NotNull EciMessageAccessor inAreaStatusUpdatePropertiesAccessor) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_AREA_STATUS_UPDATED);
        }

        String eciAdapterId = inAreaStatusUpdatePropertiesAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
        String autodbAreaUpdateArea = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "AREA");

        // The conversion can yield null for an unparseable or unknown AREA, which the check below
        // handles before the bin is used.
        LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(autodbAreaUpdateArea);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(AUTODB_S_CONVERTED_TO_N4_S, autodbAreaUpdateArea, locPosition));
        }
        if (locPosition == null) {
            LOGGER.error(String.format(COULD_NOT_CONVERT_S_IGNORING, autodbAreaUpdateArea));
            return;
        }
        AbstractBin stackBin = locPosition.getPosBin();
        // Only stack bins are accepted, because the callback downcasts the same bin to YardStack
        // and walks up to its section and block.
        if (!AbstractBin.isBinInstanceOf(stackBin, YardStack.class)) {
            LOGGER.error(String.format(COULD_NOT_CONVERT_S_IGNORING, autodbAreaUpdateArea));
            return;
        }

        String locPositionBinName = locPosition.getPosBin().getAbnName();
        final String n4AreaUpdateArea;
        // The area name is the bin name up to its first dot. For example, "A1.05" gives "A1". A
        // name with no dot, or with the dot at index 0 such as ".X", is kept whole because the
        // test is > 0.
        int firstDotIndex = locPositionBinName.indexOf('.');
        if (firstDotIndex > 0) {
            n4AreaUpdateArea = locPositionBinName.substring(0, firstDotIndex);
        } else {
            n4AreaUpdateArea = locPositionBinName;
        }
        Integer autodbAreaUpdateStatus = inAreaStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Integer.class, "STATUS");

        // A single attribute map is shared by the main event and the optional paired-stack event,
        // so both carry the same status character.
        Map<MetafieldId, Serializable> baseAttributes = new HashMap<>(8);

        if (autodbAreaUpdateStatus == null) {
            LOGGER.error(String.format("received a null AreaStatus value for area(%s); ignoring", autodbAreaUpdateArea));
            return;
        }
        Serializable statusChar = TransformersHelper.getStackStatusImpedimentCharFromAreaStatus(autodbAreaUpdateStatus);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("using status character(%s) for area(%s)", statusChar, autodbAreaUpdateArea));
        }
        baseAttributes.put(EciBizMetafield.ECI_STACK_STATUS_IMPEDIMENT_CHAR, statusChar);

        EciEventHelper autodbEventHelper = getEciEventHelper(eciAdapterId);

        // checkNotNull throws a NullPointerException with this message when the helper has no user
        // context, which aborts before any event is built.
        UserContext autodbEciUserContext = Preconditions.checkNotNull(autodbEventHelper.getUserContext(), "can't get AutoDb user context");
        PersistenceTemplate<String> template = new PersistenceTemplate<>(autodbEciUserContext);
        // The template keeps the callable's return value for the getResult call below.
        // throwIfError raises any failure of the callable here.
        template.invokeCallable(getExtendStackCallback(locPosition)).throwIfError();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("updating stackstatus for location " + n4AreaUpdateArea);
        }
        inOutEvents.add(autodbEventHelper.createEciStackStatusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, n4AreaUpdateArea, baseAttributes));

        // This is the paired stack name from the callback. It is null unless the block is both a
        // transfer zone and a straddle block and a pair was found.
        String n4AreaUpdateExtension = template.getResult();
        if (n4AreaUpdateExtension != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("updating stackstatus for location " + n4AreaUpdateExtension);
            }
            inOutEvents.add(autodbEventHelper.createEciStackStatusEvent(BusEventTypeEnum.ECI_AREA_STATUS_UPDATED, n4AreaUpdateExtension, baseAttributes));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("finished creating events for " + BusEventTypeEnum.ECI_AREA_STATUS_UPDATED);
            LOGGER.debug(String.format("created eci events for bin name(=%s): %s", autodbAreaUpdateArea, inOutEvents));
        }
    }

    /**
     * Builds the deferred lookup that the template runs. It resolves the stack, its parent section
     * and its owning block, and returns the name of the 20-foot paired stack at the same column
     * index. It returns null when the block is not both transfer-zone and straddle, or when no
     * pair exists.
     */
    @NotNull
    private static Callable<String> getExtendStackCallback(LocPosition inLocPosition) {
        return () -> {
            HibernateApi hibernateApi = HibernateApi.getInstance();
            YardStack stack = hibernateApi.downcast(inLocPosition.getPosBin(), YardStack.class);
            // The section is passed to the pairing lookup together with the block and the stack's
            // column index.
            YardSection section = hibernateApi.downcast(stack.getAbnParentBin(), YardSection.class);
            StackBlock block = stack.getOwningBlock();
            boolean isStraddleBlock = block.isStraddleBlock();
            boolean isTZBlock = block.isTransferZoneBlock();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("block" + block + ": isStraddleBlock?" + isStraddleBlock + ", isTZ?" + isTZBlock);
            }
            // Both flags must hold. A straddle block that is not a transfer zone, or a transfer
            // zone that is not straddle, updates only the given stack.
            if (isTZBlock && isStraddleBlock) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("processing an update to stack status in a TRANSFER_ZONE block: " + block);
                }
                YardStack extensionStack = YardUtils.get20FootPairedStackForStraddleBlock(block, section, stack.getAstColIndex());
                if (extensionStack == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("could not determine the paired stack for stack: " + stack.getAbnName() + "; extensionStack is null");
                    }
                    return null;
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found paired stack for stack: " + stack.getAbnName() + " to be: " + extensionStack.getAbnName());
                }
                return extensionStack.getAbnName();
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("processing stack status update in a non-TZ or non-Straddle block " + block + "; will only update specified stack status");
                }
                return null;
            }
        };
    }

    private static final String COULD_NOT_CONVERT_S_IGNORING = "Could not convert the location (%s) to a SPARCS location; ignoring";
    private static final String AUTODB_S_CONVERTED_TO_N4_S = "AUTODB position(%s) converted to N4 position(%s)";
}
