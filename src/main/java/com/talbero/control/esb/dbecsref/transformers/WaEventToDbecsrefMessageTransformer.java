/*
 * Turns a work-assignment bus event into "orders" messages for each "dbecsref" adapter configured
 * for the event user's scope. generateEciMessages reads the WA gkey and user context from the
 * event, resolves the adapter ids, loads the WA's fields and its WI or DI values through
 * AutoDbOrderGenerator, then passes them to loadNewOrdersMessageMaps. That method skips rejected
 * or pending-rejection WAs and WAs with no WI/DI, fills one message from the first WI/DI, and adds
 * it to the caller's collection once per adapter id. The only shared state is the static logger
 * and constants.
 */
package com.talbero.control.esb.dbecsref.transformers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.AutoDbOrderGenerator;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.api.IBusEventToEciMessageGenerator;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Listens to work assignment creation and update events, and generates an order message for the DB ECS
 * Reference ECS adapter.
 */

public class WaEventToDbecsrefMessageTransformer implements IBusEventToEciMessageGenerator {

  public WaEventToDbecsrefMessageTransformer() {
    LOGGER.debug("created");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void generateEciMessages(@NotNull final IBusEvent inEsbMessage, @NotNull final Collection<Map<String, Object>> inOutEciMessages)
    throws BizViolation {

    // These assertions only run when the JVM enables assertions; otherwise a null gkey or another
    // entity type passes through unchecked.
    final Long waGkey = (Long) inEsbMessage.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
    assert null != waGkey :"null work assignment gkey";
    assert "WorkAssignment".equals(inEsbMessage.getPrimaryEntityName()) :
           String.format("wrong primary key type(%s)", inEsbMessage.getPrimaryEntityName());

    final UserContext userContext = inEsbMessage.getUserContext();
    assert null != userContext : String.format("null user context associated with event bus message(%s)", inEsbMessage);

    final ScopeCoordinates userScopeCoordinates = userContext.getScopeCoordinate();
    final String[] eciAdapterIds =
      EciConfigurationHelper.getAdapterIds(userScopeCoordinates, "dbecsref");
    // With zero adapters nothing is added to the output collection; with several, a warning is
    // logged and every adapter still receives an order later.
    if (eciAdapterIds.length == 0) {
      LOGGER.error(String.format("no adapter instance(s) were found matching(%s)", userScopeCoordinates));
      return;
    } else if (eciAdapterIds.length > 1) {
      LOGGER.warn(String.format(
        "multiple adapter instances(%s) were found matching(%s)", Arrays.asList(eciAdapterIds),
        userScopeCoordinates));
    }

    final ValueSource waValues = AutoDbOrderGenerator.getWaValues(
      userContext, waGkey,
      ArgoField.WORKASSIGNMENT_GKEY, ControlCompoundField.WA_CHE_KIND_ENUM, ArgoField.WORKASSIGNMENT_CHE,
      ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    // The status is tested against the ignore set; a null status is not in the HashSet, so it does
    // not count as ignored.
    final boolean isPendingRejectionOrRejected =
      WAUPDATESTOIGNORE_STATUSENUMS.contains(waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
    final WaStatusEnum waStatus = (WaStatusEnum) waValues.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    final CheKindEnum cheKindEnum = (CheKindEnum) waValues.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
    assert null != cheKindEnum;

    final Collection<ValueSource> wiOrDiValuesCollection = new LinkedList<ValueSource>();
    // Fills the list with one ValueSource per WI or DI belonging to the WA; its size drives the
    // order logic below.
    AutoDbOrderGenerator.loadWiOrDiValuesForWa(userContext, wiOrDiValuesCollection, waValues);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("generating an ECS order for WA(%s) with status(%s)", waGkey, waStatus));
    }

    loadNewOrdersMessageMaps(
      inOutEciMessages, eciAdapterIds, waGkey, wiOrDiValuesCollection, isPendingRejectionOrRejected);
  }

  private static void loadNewOrdersMessageMaps(
    @NotNull final Collection<Map<String, Object>> inOutEciMessageMaps,
    @NotNull final String[] inEciAdapterIds,
    @NotNull final Long inOrderWaGkey,
    @NotNull final Collection<ValueSource> inWiOrDiValuesCollection,
    final boolean inIsPendingRejectionOrRejected) {

    // A WA in PENDING_REJECTION or REJECTED status produces no order, so the output collection is
    // left unchanged.
    if (inIsPendingRejectionOrRejected) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("detected pending or rejected WA; no order generated");
      }
      return;
    }

    final int numWIsOrDIs = inWiOrDiValuesCollection.size();
    if (numWIsOrDIs <= 0) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("no WI/DIs found; no order generated");
      }
      return;
    }

    // Only the first two entries are ever read; with e.g. 3 entries the third is silently dropped
    // after this error is logged.
    if (numWIsOrDIs > 2) {
      LOGGER.error(
        String.format(
          "WA dispatch has %d WIs but only 0 to 2 WIs are supported currently; some will be ignored", numWIsOrDIs));
    }

    // Every order starts as ENTERED with O_OVERSION 1 and O_CVERSION 0, and carries the WA gkey as
    // its reference.
    final EciMessageMutator eciMessageMutator = new EciMessageMutator("orders");
    eciMessageMutator
      .setEciMessageField("O_STATUS", "ENTERED")
      .setEciMessageField("O_OVERSION", 1)
      .setEciMessageField("O_CVERSION", 0)
      .setEciMessageField("O_WAREF", inOrderWaGkey);

    final Iterator<ValueSource> wiOrDiValuesCollectionIterator = inWiOrDiValuesCollection.iterator();
    // Safe because the size was checked to be at least 1 above.
    final ValueSource wiOrDiValues1 = wiOrDiValuesCollectionIterator.next();
    // For a single WI/DI the second value stays null, which the twin check below tolerates.
    final ValueSource wiOrDiValues2 = numWIsOrDIs < 2 ? null : wiOrDiValuesCollectionIterator.next();

    final String orderType;
    final MetafieldId cheIdMetafieldId;
    // The first entry alone picks the order type: a WI gkey gives CTRMOVE with the CHE name taken
    // through the WI's ITV work assignment, otherwise REPOSITION with the CHE name taken through
    // the DI's work assignment.
    if (wiOrDiValues1.getFieldValue(MovesField.WI_GKEY) != null) {
      orderType = "CTRMOVE";
      cheIdMetafieldId = ControlCompoundField.WI_ITV_WA_CHE_SHORT_NAME;
    } else {
      orderType = "REPOSITION";
      cheIdMetafieldId = DI_CHE_WA_CHE_SHORT_NAME;
    }

    eciMessageMutator
      .setEciMessageField("O_OTYPE", orderType)
      .copyEciMessageField("O_CHEID", wiOrDiValues1, cheIdMetafieldId);

    // A second WI is only reported; the order is still built from the first entry alone.
    if (wiOrDiValues2 != null && wiOrDiValues2.getFieldValue(MovesField.WI_GKEY) != null) {
      LOGGER.error("twin container moves are unsupported");
    }

    // The same mutator is reused, so only the eciAdapterId field changes between the messages
    // added on each pass.
    for (final String eciAdapterId : inEciAdapterIds) {
      eciMessageMutator.setEciMessageField("eciAdapterId", eciAdapterId);
      inOutEciMessageMaps.add(eciMessageMutator.getEciMessage());
    }
  }

  private static final Logger LOGGER = Logger.getLogger(WaEventToDbecsrefMessageTransformer.class);

  /**
   * Statuses whose WA updates are skipped without producing an order.
   */
  private static final Collection<WaStatusEnum> WAUPDATESTOIGNORE_STATUSENUMS =
    new HashSet<WaStatusEnum>(
      Arrays.asList(
        WaStatusEnum.PENDING_REJECTION,
        WaStatusEnum.REJECTED));

  /**
   * Compound path from a DI to its work assignment's CHE short name, used as O_CHEID for
   * REPOSITION orders.
   */
  private static final MetafieldId DI_CHE_WA_CHE_SHORT_NAME =
    MetafieldIdFactory.getCompoundMetafieldId(ControlField.DI_WORK_ASSIGNMENT, ControlCompoundField.WA_CHE_SHORT_NAME);

}
