/*
 * Turns one QC status update message into a single CHE event of type ECI_QC_STATUS_UPDATED for the
 * QC named in the message. It first reads the adapter id and resolves its event helper. It then
 * copies the technical status, update time and bollard name into an attribute map. When both the
 * bollard name and the offset are present, it also resolves a location position through
 * TransformersHelper using the adapter's user context. The helper's createEciCheEvent turns the
 * map into the event, which is appended to the caller's collection.
 */
package com.talbero.control.esb.autodb.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class QcStatusEventGenerator extends AbstractEciEventGenerator {

  @Override
  public void generateEciEvents(@NotNull Collection<IBusEvent> inOutEvents,
                                @NotNull EciMessageAccessor inQcStatusUpdatePropertiesAccessor) throws BizFailure {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("start creating event for " + BusEventTypeEnum.ECI_QC_STATUS_UPDATED);
    }

    // The adapter id is read as a required field because it selects both the event helper here and
    // the user context used later for the position lookup.
    String eciAdapterId = inQcStatusUpdatePropertiesAccessor.getRequiredNonNullEciMessageFieldValue(String.class, "eciAdapterId");
    EciEventHelper autodbEventHelper = getEciEventHelper(eciAdapterId);

    // The QC short name names the CHE in the event and is also passed to the position lookup, so
    // it is read through a non-null accessor.
    String qcShortName = EciEventHelper.getNonNullFieldValue(String.class, inQcStatusUpdatePropertiesAccessor, "QCSTATUS_QCID");
    // With HashMap's default load factor of 0.75, a capacity of 16 holds up to 12 entries without
    // resizing, well above the at most four keys put here.
    Map<MetafieldId, Serializable> baseAttributes = new HashMap<>(16);

    String autodbTechnicalStatus = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "QCSTATUS_TECHNICALSTATUS");
    // A null, empty or whitespace-only status leaves the key out of the map entirely, so a value
    // of "  " adds no technical status attribute.
    if (autodbTechnicalStatus != null && !autodbTechnicalStatus.trim().isEmpty()) {
      baseAttributes.put(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, autodbTechnicalStatus);
    }

    Serializable autodbLastTime = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(Timestamp.class, "UPDATED");
    // Unlike the technical status, the last time and the last position are put even when they are
    // null, so these keys are always present in the map.
    baseAttributes.put(ArgoField.CHE_LAST_TIME, autodbLastTime);

    String qcBollardName = inQcStatusUpdatePropertiesAccessor.getEciMessageFieldValue(String.class, "QCSTATUS_QCBOLLARD");
    baseAttributes.put(ArgoField.CHE_LAST_POSITION, qcBollardName);

    Integer qcBollardOffsetCm = inQcStatusUpdatePropertiesAccessor
            .getEciMessageFieldValue(Integer.class, "QCSTATUS_QCBOLLARDOFFSETCM");
    // The position lookup needs both the bollard and the offset; bollard "B12" with a null offset
    // keeps only the bollard name and adds no loc position.
    if (qcBollardName != null && qcBollardOffsetCm != null) {
      try {
        final LocPosition locPositionForQc = TransformersHelper.getLocPositionForQc(EciAdapterHelper.getUserContext(eciAdapterId),
                                                                                    qcShortName,
                                                                                    qcBollardName,
                                                                                    qcBollardOffsetCm);
        // raw map: the loc position is stored although it is not declared Serializable
        ((Map) baseAttributes).put(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPositionForQc);
      } catch (BizViolation inBizViolation) {
        // The checked BizViolation from the lookup is rethrown as the BizFailure this method
        // declares, so a failed lookup aborts the call before any event is added.
        throw BizFailure.wrap(inBizViolation);
      }
    }

    inOutEvents.add(autodbEventHelper.createEciCheEvent(BusEventTypeEnum.ECI_QC_STATUS_UPDATED, qcShortName, baseAttributes));
    // The whole outgoing collection is formatted, including any events already in it, not just the
    // one added here.
    LOGGER.debug(String.format("created eci event for qc short name(%s): %s", qcShortName, inOutEvents));
  }

  private static final Logger LOGGER = Logger.getLogger(QcStatusEventGenerator.class);
}
