/*
 * Emulates equipment feedback in tests. Each subscribed method receives a workflow task handler
 * posted on an event bus, builds the field map that equipment would report for that step, and runs
 * the handler with it. init must run first, because it stores the work assignment key that seeds
 * every field map and the override suppliers that are applied just before execution. Every map
 * passes through replaceOverrides, is wrapped in a DB_ENTITY_UPDATED bus event for the
 * WorkAssignment entity, and is passed to the handler's execute, whose result must report "true".
 * A few handlers look up the assignment's single work instruction to fill in positions, weight or
 * unit id, while the rest send only timestamps, fixed values or nulls.
 */
package com.talbero.control.testharness.execution;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtQc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtQc;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtQcToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtAsc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnloadedAtQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrIdentified;
import com.talbero.control.business.taskhandlers.qc.HandleQcKnownCntrOffQc;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrHandled;
import com.talbero.control.business.taskhandlers.qc.HandleQcUnknownCntrIdentified;
import com.talbero.control.eci.EciPosition;
import com.talbero.external.control.taskhandlers.AbstractTaskHandlerCallback;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Answers workflow task handlers posted on the event bus by invoking them with emulated equipment data
 * for the work assignment given to init, optionally replacing field values with the given overrides.
 */
public class BasicWorkflowEmulator implements WorkflowEmulator, N4Resolver {

  /**
   * Debug output lists each invoked handler with its final field map and each override that was
   * applied.
   */
  private static final Logger LOGGER = Logger.getLogger(BasicWorkflowEmulator.class);
  /**
   * Work assignment key set by init. Every field map starts with it under WORKASSIGNMENT_GKEY, and
   * findSingleYardCraneWi queries by it. It is null until init runs.
   */
  protected Long _waGkey;
  /**
   * Suppliers keyed by metafield. A supplier is called each time its key appears in a map being
   * invoked, so it can give a fresh value to each handler call.
   */
  protected Map<MetafieldId, Supplier> _overrides;

  /**
   * Must be called before any handler event is posted, since every handler reads both fields.
   * Collections.unmodifiableMap wraps the caller's map as a read-only view, so later changes the
   * caller makes to that map are still seen here. A null map makes it throw NullPointerException.
   */
  @Override
  public void init(Long inWaGkey, Map<MetafieldId, Supplier> inOverrides) {
    _waGkey = inWaGkey;
    _overrides = Collections.unmodifiableMap(inOverrides);
  }

  /**
   * Every timestamp the handlers send comes from here, so a subclass that overrides this method
   * controls all of them at once.
   */
  protected Date getCurrentTime() {
    return new Date();
  }

  /**
   * Returns a new HashMap on each call, so one handler's fields never leak into another's. HashMap
   * accepts null values, which the QC and laden handlers rely on when they put nulls.
   */
  protected Map<MetafieldId, Serializable> createMetafieldMap() {
    Map<MetafieldId, Serializable> map = new HashMap<>();
    map.put(ArgoField.WORKASSIGNMENT_GKEY, _waGkey);
    return map;
  }

  /**
   * Wraps the fields as an entity-updated event on the WorkAssignment entity keyed by
   * WORKASSIGNMENT_GKEY, carrying the current thread's user context. The task handlers read their
   * input from this event.
   */
  protected BaseBusEvent createBusEvent(Map<MetafieldId, Serializable> inFields) {
    return new BaseBusEvent(
        ContextHelper.getThreadUserContext(),
        BusEventTypeEnum.DB_ENTITY_UPDATED.getName(),
        "WorkAssignment",
        ArgoField.WORKASSIGNMENT_GKEY,
        inFields);
  }

  /**
   * Overrides are applied first, so both the debug log and the event carry the final values. The
   * event reaches execute under the key WORKFLOW_EVENT. A checked BizViolation is rethrown
   * unchecked as a RuntimeException, so the subscribed methods need not declare it.
   */
  protected void invokeTaskHandler(final IWorkflowTaskHandler inHandler, Map<MetafieldId, Serializable> inFieldMap) {
    replaceOverrides(inFieldMap);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("invoking " + inHandler.getClass().getSimpleName() + " with " + inFieldMap);
    }

    BaseBusEvent event = createBusEvent(inFieldMap);
    Map<String, Object> map = new HashMap<>(8);
    map.put("WORKFLOW_EVENT", event);
    try {
      Map result = inHandler.execute(map);
      // The check compares strings, so the handler must put the exact text "true" under
      // WORKFLOW_TASK_RESULT. Any other value, including a Boolean true, raises an AssertionError
      // that fails the test.
      Assert.assertTrue(
          "task handler returned false",
          "true".equals(result.get("WORKFLOW_TASK_RESULT")));
    } catch (BizViolation bizViolation) {
      throw new RuntimeException(bizViolation);
    }
  }

  /**
   * Only keys already in the map are overridden, and an override whose key the handler did not put
   * is ignored, never added. For example, an override for ECI_SET_TIME replaces the timestamp for
   * HandleAscContainerLanded, but has no effect on HandleAscOrderSent, whose map holds only the
   * assignment key. Because that key is in every map, an override for WORKASSIGNMENT_GKEY applies
   * to every handler.
   */
  protected void replaceOverrides(Map<MetafieldId, Serializable> inFieldMap) {
    for (Map.Entry entry : inFieldMap.entrySet()) {
      Supplier override = _overrides.get(entry.getKey());
      if (null != override) {
        Object overriddenValue = override.get();
        // setValue during the entry-set walk changes the value in place without changing the map's
        // structure, so the iteration stays valid. The raw Entry type accepts whatever object the
        // supplier returns.
        entry.setValue(overriddenValue);
        LOGGER.debug("using override: " + entry);
      }
    }
  }

  //region ASC handlers and helpers
  @Subscribe
  public void handle(HandleAscInitializeOrder inTask) throws Exception {
    // The initialize and order-sent steps need no equipment data, so only the assignment key is
    // sent.
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAscOrderSent inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvExitedOrigin inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAscOrderAccepted inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Acceptance and completion both report the current time as the commands-updated time.
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAscContainerLifted inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();

    // The origin comes from the instruction's from-position, converted to an ECI position under
    // the thread's user context.
    WorkInstruction wi = findSingleYardCraneWi(_waGkey);
    LocPosition position = wi.getWiFromPosition();
    EciPosition originEciPosition = new EciPosition(ContextHelper.getThreadUserContext(), position);

    map.put(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITION, originEciPosition);
    map.put(EciBizMetafield.ECI_LIFT_TIME, getCurrentTime());

    invokeTaskHandler(inTask, map);
  }

  // the aborted-order handler is a groovy class, so it is recognised by its simple class name
  @Subscribe
  public void handleAscAbortedGroovy(AbstractTaskHandlerCallback inTask) throws Exception {
    // The method takes the AbstractTaskHandlerCallback supertype, so the bus delivers every posted
    // callback of that type here. Any callback whose simple class name differs returns with no
    // action.
    if (!"HandleAscOrderAborted".equals(inTask.getClass().getSimpleName())) {
      return;
    }

    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // The problem code and detail are fixed literal strings, the abort type is ABORT_EXECUTION,
    // and the measured weight is a fixed 1000.0 sent as a Double.
    map.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "eci_order_problem_code(string)");
    map.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "eci_order_problem_detail(string)");
    map.put(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_EXECUTION);
    map.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, 1000.0);

    invokeTaskHandler(inTask, map);
  }

  /**
   * Finds work instructions whose CHE work assignment equals the given key, through the resolver's
   * Hibernate API. Exactly one must match: zero or several matches fail the assertion before
   * get(0) runs, so the method never returns null or picks one of many.
   */
  protected WorkInstruction findSingleYardCraneWi(Long inWaGkey) {
    DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
        .addDqPredicate(PredicateFactory.eq(MovesField.WI_CHE_WORK_ASSIGNMENT, inWaGkey));

    List<WorkInstruction> wis = getHibernateApi().findEntitiesByDomainQuery(dq);

    Assert.assertEquals("unexpected number of work instructions", 1, wis.size());
    return wis.get(0);
  }

  @Subscribe
  public void handle(HandleAscContainerLanded inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();

    WorkInstruction wi = findSingleYardCraneWi(_waGkey);
    // Landing reports the instruction's to-position as the actual position. The measured weight is
    // the unit's goods-and-container weight, read through getWiUfv and getUfvUnit.
    LocPosition position = wi.getWiToPosition();
    EciPosition destEciPosition = new EciPosition(ContextHelper.getThreadUserContext(), position);

    map.put(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITION, destEciPosition);
    map.put(EciBizMetafield.ECI_MEASURED_WEIGHT_KG, wi.getWiUfv().getUfvUnit().getUnitGoodsAndCtrWtKg());
    map.put(EciBizMetafield.ECI_SET_TIME, getCurrentTime());

    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAscOrderCompleted inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAscOrderProgressUpdated inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Progress is sent as a fixed text, with no numeric value.
    map.put(EciBizMetafield.ECI_COMMAND_PROGRESS, "Order progress...");
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAscAtTzUnladen inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Unladen arrival sends the current time as the transfer point entry time.
    map.put(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAscAtTzLaden inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // The key is present with a null value rather than missing, so an override for
    // ECI_TRANSFER_POINT_ENTRY_TIME still takes effect here.
    map.put(EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME, null);
    invokeTaskHandler(inTask, map);
  }
  //endregion

  //region QC Handlers and helpers
  @Subscribe
  public void handle(HandleQcUnknownCntrHandled inTask) throws Exception {
    // Unit and transaction fields are put as nulls rather than left out, so each key exists in the
    // event and can be filled through an override.
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    map.put(EciBizMetafield.ECI_UNIT_REFERENCE, null);
    map.put(EciBizMetafield.ECI_TRANSACTION_ID, null);
    map.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, null);
    map.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, null);
    map.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, null);
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleQcUnknownCntrIdentified inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // The unit id and container length are also null here, so an identified unknown container
    // carries only the assignment key and nulls.
    map.put(EciBizMetafield.ECI_UNIT_REFERENCE, null);
    map.put(EciBizMetafield.ECI_TRANSACTION_ID, null);
    map.put(EciBizMetafield.ECI_UNIT_ID, null);
    map.put(EciBizMetafield.ECI_CONTAINER_LENGTH_FT, null);
    map.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, null);
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleQcKnownCntrHandled inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    map.put(EciBizMetafield.ECI_UNIT_REFERENCE, null);
    map.put(EciBizMetafield.ECI_TRANSACTION_ID, null);
    map.put(EciBizMetafield.ECI_UNIT_PREV_POSITION, null);
    map.put(EciBizMetafield.ECI_UNIT_CURRENT_POSITION, null);
    map.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, null);
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleQcKnownCntrIdentified inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();

    // The lookup asserts that exactly one work instruction exists for this QC assignment.
    WorkInstruction wi = findSingleYardCraneWi(_waGkey);
    Preconditions.checkArgument(wi != null, "No WorkInstruction linked to Qc Wa " + _waGkey);

    map.put(EciBizMetafield.ECI_UNIT_REFERENCE, null);
    map.put(EciBizMetafield.ECI_TRANSACTION_ID, null);
    // The unit id is the single work instruction's primary equipment id, not a null as in the
    // unknown-container case.
    map.put(EciBizMetafield.ECI_UNIT_ID, wi.getPrimaryEqId());
    map.put(EciBizMetafield.ECI_CONTAINER_LENGTH_FT, null);
    map.put(EciBizMetafield.ECI_CONTAINER_LIFT_MODE, null);
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleQcKnownCntrOffQc inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Leaving the QC sends only the commands-updated time, with unit reference and transaction id
    // as null.
    map.put(EciBizMetafield.ECI_UNIT_REFERENCE, null);
    map.put(EciBizMetafield.ECI_TRANSACTION_ID, null);
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }
  //endregion

  //region ASH Handlers and helpers
  @Subscribe
  public void handle(HandleAshInitializeOrder inTask) throws Exception {
    // ASH initialize and order-sent steps send only the assignment key.
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAshOrderSent inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAshTravelToAscToLoad inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // The travel, loaded and unloaded steps send the current time as the commands-updated time.
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAshAtAscToLoad inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // The arrival steps send the current time as the time at destination.
    map.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAshLoadedAtAsc inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAshTravelToQcToUnload inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAshAtQcToUnload inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAshUnloadedAtQc inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }
  //endregion

  //region AGV Handlers and helpers

  @Subscribe
  public void handle(HandleAgvInitializeOrder inTask) throws Exception {
    // AGV initialize and order-sent steps send only the assignment key.
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvOrderSent inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvTravelToAscToLoad inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // This follows the same pattern as the ASH travel step: the current time is the
    // commands-updated time.
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAgvAtAscToLoad inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Arrival at the ASC to load sends the current time as the time at destination.
    map.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAgvLoadedAtAsc inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAgvTravelToQcToUnload inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAgvAtQcToUnload inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Arrival at the QC to unload sends the current time as the time at destination.
    map.put(EciBizMetafield.ECI_TIME_AT_DESTINATION, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAgvUnloadedAtQc inTask) throws Exception {
    Map<MetafieldId, Serializable> map = createMetafieldMap();
    // Unloading at the QC sends the current time as the commands-updated time.
    map.put(EciBizMetafield.ECI_COMMANDS_UPDATED_TIME, getCurrentTime());
    invokeTaskHandler(inTask, map);
  }

  // the aborted-order handler is a groovy class, so it is recognised by its simple class name
  @Subscribe
  public void handleAgvAbortedGroovy(AbstractTaskHandlerCallback inTask) throws Exception {
    // This filters like handleAscAbortedGroovy but on a different simple name. Both methods
    // receive every callback, and each acts on at most one name.
    if (!"HandleAgvOrderAborted".equals(inTask.getClass().getSimpleName())) {
      return;
    }

    Map<MetafieldId, Serializable> map = createMetafieldMap();
    map.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "eci_order_problem_code(string)");
    map.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, "eci_order_problem_detail(string)");
    // Unlike the ASC abort, no measured weight is put, so an override for ECI_MEASURED_WEIGHT_KG
    // has no effect here.
    map.put(EciBizMetafield.ECI_ABORT_TYPE, WaAbortTypeEnum.ABORT_EXECUTION);

    invokeTaskHandler(inTask, map);
  }

  @Subscribe
  public void handle(HandleAgvTravelToQcToLoad inTask) throws Exception {
    // These AGV QC-load and ASC-unload steps send only the assignment key, so only an override for
    // WORKASSIGNMENT_GKEY can change their input.
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvAtQcToLoad inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvLoadedAtQc inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvTravelToAscToUnload inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvAtAscToUnload inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }

  @Subscribe
  public void handle(HandleAgvUnloadedAtAsc inTask) throws Exception {
    invokeTaskHandler(inTask, createMetafieldMap());
  }
  //endregion

}
