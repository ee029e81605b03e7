/*
 * Writes the QC status carried by a bus event onto the Che record keyed by the event's CHE_GKEY.
 * process copies each of four status fields only when the event marks it present, collects them in
 * one FieldChanges, and applies them in a single processCrud request. A missing gkey stops
 * processing before any request is built, and a SEVERE failure of the request adds
 * ERROR_CRUD_XPE_CHE to the caller's collector.
 */
package com.talbero.control.eventbus.processors;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Applies the QC status fields present on the event to the Che identified by its gkey.
 */
public class QcStatusEventBusProcessor extends BaseEciEventBusProcessor
{
  @Override
  public void process(@NotNull IBusEvent inEvent, @Nullable Map inProperties, @NotNull MessageCollector inOutMessageCollector)
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("Event begin to process " + inEvent);
    }

    // A non-Long value here throws ClassCastException.
    final Long cheGkey = (Long) inEvent.getFieldValue(ArgoField.CHE_GKEY);

    if (cheGkey == null)
    {
      errorMessage(String.format("che gkey is null for(%s)", inEvent), inOutMessageCollector);
      return;
    }

    final FieldChanges changes = new FieldChanges();

    // A present field is copied even when its value is null, unlike CHE_LAST_TIME below.
    if (inEvent.isFieldPresent(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS))
    {
      final String cheAutoCheTechnicalStatus = (String) inEvent.getFieldValue(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS);
      changes.setFieldChange(ArgoField.CHE_AUTO_CHE_TECHNICAL_STATUS, cheAutoCheTechnicalStatus);
    }

    if (inEvent.isFieldPresent(ArgoField.CHE_LAST_POSITION))
    {
      final String cheBollardName = (String) inEvent.getFieldValue(ArgoField.CHE_LAST_POSITION);
      changes.setFieldChange(ArgoField.CHE_LAST_POSITION, cheBollardName);
    }

    if (inEvent.isFieldPresent(ArgoField.CHE_LAST_KNOWN_LOC_POS))
    {
      final LocPosition locPosition = (LocPosition) inEvent.getFieldValue(ArgoField.CHE_LAST_KNOWN_LOC_POS);
      changes.setFieldChange(ArgoField.CHE_LAST_KNOWN_LOC_POS, locPosition);
    }

    if(inEvent.isFieldPresent(ArgoField.CHE_LAST_TIME))
    {
      final Date lastTime = (Date) inEvent.getFieldValue(ArgoField.CHE_LAST_TIME);
      // A present but null last time is left out, so it never overwrites the stored value.
      if (lastTime != null)
      {
        changes.setFieldChange(ArgoField.CHE_LAST_TIME, lastTime);
      }
    }
    
    // The request is sent even when no field was present and the changes are empty.
    final CrudOperation crud = new CrudOperation(null, 2, "Che", changes, new Serializable[]{cheGkey});

    final BizRequest biz = new BizRequest(inEvent.getUserContext());
    biz.addCrudOperation(crud);

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("applying changes for che(GKEY=%s): %s", cheGkey, changes));
    }

    // next execute the crud operation
    final BizResponse bizResponse = CrudDelegate.executeBizRequest(biz, "processCrud");

    // report a severe processing error into the returning message collector
    if (bizResponse.hasError() && bizResponse.containsMessageLevel(MessageLevel.SEVERE))
    {
      // Only failures that include a SEVERE message are reported, and they carry no text or
      // parameters. Lesser errors pass silently.
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_CRUD_XPE_CHE, null, null);
    }

    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("Event finish to process " + inEvent);
    }
  }

  /**
   * Returns the bean id constant declared below.
   */
  public String getAfterTestComponentBeanId()
  {
    return QC_STATUS_EVENT_BUS_TEST_COMPONENT;
  }

  private static final Logger LOGGER = Logger.getLogger(QcStatusEventBusProcessor.class);
  private static final String QC_STATUS_EVENT_BUS_TEST_COMPONENT = "qcStatusEventBusTestComponent";
}
