/*
 * Decides which event-bus events pass on for ECI processing: work-assignment creations and updates
 * and new EC events are checked, and every other event passes. filter calls performFilter, which
 * routes by event type and primary entity name to one of three checks, then logs the verdict. Both
 * work-assignment checks first look up the assignment's CHE kind with a domain query keyed by the
 * event's gkey, and block the event if that lookup fails. The update check then tests the status
 * against one of three fixed status sets chosen by CHE kind. The EC event check reads only the
 * type and sub-type fields.
 */
package com.talbero.control.esb.standard.filters;

import com.google.common.collect.ImmutableSet;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.framework.eventbus.AbstractEventBusFilter;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DataQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizViolation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EciEventBusFilter extends AbstractEventBusFilter {


  /**
   * The properties map is ignored, so the verdict comes only from the event; each call passes the
   * event and its pass flag to ControlEsbUtil.logBusEvent at DEBUG level before returning the
   * flag.
   */
  @Override
  public boolean filter(@NotNull IBusEvent inEvent, @Nullable Map inProperties) {
    boolean filterResult = performFilter(inEvent);
    ControlEsbUtil.logBusEvent(LOGGER, Level.DEBUG, inEvent, String.format("Filter->(pass=%s)", filterResult));

    return filterResult;
  }

  /**
   * Routing needs both the event type and the primary entity name to match; an updated EcEvent,
   * for example, matches no branch and passes unchecked.
   */
  private static boolean performFilter(@NotNull IBusEvent inBusEvent) {
    final String eventType = inBusEvent.getEventType();
    if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(eventType) && "WorkAssignment".equals(inBusEvent.getPrimaryEntityName())) {
      return performWaUpdateEventFilter(inBusEvent);
    } else if (BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals(eventType) && "WorkAssignment".equals(inBusEvent.getPrimaryEntityName())) {
      return performWaCreateEventFilter(inBusEvent);
    } else if (BusEventTypeEnum.DB_ENTITY_CREATED.getName().equals(eventType) && "EcEvent".equals(inBusEvent.getPrimaryEntityName())) {
      return performNewEcEventFilter(inBusEvent);
    }

    // if the event was not matched, allow it to pass.
    return true;
  }

  // this handles new WA create events
  private static boolean performWaCreateEventFilter(@NotNull IBusEvent inBusEvent) {
    // filter: WA CHE Kind = ASH and the Status = PENDING_DISPATCH
    CheKindEnum cheKindEnum;
    // A failed CHE kind lookup is logged and the event is blocked, so no event of unknown kind
    // gets through.
    try {
      cheKindEnum = getUpdatedWaCheKind(inBusEvent);
    } catch (BizViolation bizViolation) {
      LOGGER.error("could not retrieve WA CHE Kind from event: " + inBusEvent, bizViolation);
      return false;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("cheKindEnum = " + cheKindEnum);
    }

    // compare WA CHE kind: must be ASH
    return CheKindEnum.ASH.equals(cheKindEnum)
        && WaStatusEnum.PENDING_DISPATCH.equals(inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM));
  }

  // this handles WA status updates
  private static boolean performWaUpdateEventFilter(@NotNull IBusEvent inBusEvent) {

    // initial filter (predicate 1A): post only certain status WAs.
    // next filter (predicate 1B): post only certain status WAs for a given CHE kind
    // (e.g., accepted for QC but also "completed" for yard cranes)
    final CheKindEnum cheKindEnum;
    try {
      cheKindEnum = getUpdatedWaCheKind(inBusEvent);
    } catch (BizViolation bizViolation) {
      LOGGER.error("could not retrieve WA CHE Kind from event: " + inBusEvent, bizViolation);
      return false;
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("cheKindEnum = " + cheKindEnum);
    }

    final Collection<WaStatusEnum> handledWaStatusEnumSet;
    // QC passes only ACCEPTED; yard cranes pass the four base statuses plus ACCEPTED and
    // COMPLETED; every other kind passes the four base statuses. For example, a COMPLETED update
    // passes for a yard crane but is blocked for a QC.
    if (CheKindEnum.QC.equals(cheKindEnum)) {
      handledWaStatusEnumSet = ECI_QC_WASTATUSENUMS;
    } else if (Che.isYardCrane(cheKindEnum)) {
      handledWaStatusEnumSet = ECI_ASC_WASTATUSENUMS;
    } else {
      handledWaStatusEnumSet = ECI_OTHERCHE_WASTATUSENUMS;
    }

    // compare WA status.
    final WaStatusEnum waStatusEnum = (WaStatusEnum) inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
    // A missing status yields null, which none of the three sets contains, so such an event is
    // blocked.
    return handledWaStatusEnumSet.contains(waStatusEnum);
  }

  // this handles newly created ec events; only selected event types (and sub types) pass
  private static boolean performNewEcEventFilter(@NotNull ValueSource inBusEvent) {
    // Both fields are read as boxed Long values, and the casts assume the event stores them that
    // way.
    Long type = (Long) inBusEvent.getFieldValue(ArgoField.ECEVENT_TYPE);
    Long subType = (Long) inBusEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE);

    // The null check must come first because the comparisons below unbox both values and would
    // throw NullPointerException on a missing field.
    if (type == null || subType == null) {
      return false;
    }

    // Types 35, 45, 47 and 50 pass with any sub-type; type 46 passes unless its sub-type is 44;
    // every other type is blocked.
    return
            (type == 35) || (type == 47) || (type == 50) ||
            (type == 46 && subType != 44) || (type == 45);
  }

  /**
   * Reads the CHE kind from the database rather than from the event: a WorkAssignment query on the
   * event's gkey selects the compound CHE-kind field and runs in the event's user context.
   * Anything other than exactly one row, including a null result, throws BizViolation with the
   * gkey in its message.
   */
  @NotNull
  private static CheKindEnum getUpdatedWaCheKind(@NotNull final IBusEvent inBusEvent) throws BizViolation {
    final Long waGkey = (Long) inBusEvent.getFieldValue(ArgoField.WORKASSIGNMENT_GKEY);
    assert waGkey != null;

    final DataQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment")
        .addDqField(ControlCompoundField.WA_CHE_KIND_ENUM).addDqPredicate(PredicateFactory.pkEq(waGkey));
    final QueryResult queryResult = CrudDelegate.doDomainQuery(inBusEvent.getUserContext(), domainQuery).getQueryResult();

    if (queryResult != null && queryResult.getTotalResultCount() == 1) {
      CheKindEnum cheKindEnum = (CheKindEnum) queryResult.getValue(0, ControlCompoundField.WA_CHE_KIND_ENUM);
      assert cheKindEnum != null;
      return cheKindEnum;
    }
    throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, String.format("failure looking up che kind for work assignment (GKEY=%d) for ECI event", waGkey));
  }

  private static final Logger LOGGER = Logger.getLogger(EciEventBusFilter.class);

  private static final Collection<WaStatusEnum> ECI_QC_WASTATUSENUMS = Collections.singleton(WaStatusEnum.ACCEPTED);

  /**
   * Declared before the two sets built from it, because static fields initialize in text order and
   * a later declaration would still be null when they are built.
   */
  private static final Iterable<WaStatusEnum> BASE_CHE_WASTATUSENUMS = Arrays.asList(
          WaStatusEnum.SENDING, WaStatusEnum.PENDING_REJECTION, WaStatusEnum.REJECTED, WaStatusEnum.ABORTED);

  private static final Collection<WaStatusEnum> ECI_OTHERCHE_WASTATUSENUMS =
          new ImmutableSet.Builder<WaStatusEnum>().addAll(BASE_CHE_WASTATUSENUMS).build();

  private static final Collection<WaStatusEnum> ECI_ASC_WASTATUSENUMS =
          new ImmutableSet.Builder<WaStatusEnum>().addAll(BASE_CHE_WASTATUSENUMS).
                  add(WaStatusEnum.ACCEPTED).add(WaStatusEnum.COMPLETED).build();
}
