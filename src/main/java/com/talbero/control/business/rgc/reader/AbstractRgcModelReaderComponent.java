package com.talbero.control.business.rgc.reader;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.services.business.rules.EventType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Common base for all RGCP engine components named *RgcModelReaderComponent
 */
public abstract class AbstractRgcModelReaderComponent extends AssertionCollector implements IRgcModelReaderComponent {


  /**
   * A default implementation that stores the context, checks preconditions,
   * and runs the component between beforeProcess and afterProcess
   */
  @Override
  public void run(IRgcModelReaderContext inContext) throws BizViolation {
    // The context is stored before any hook runs, so preconditionsCheck and the other hooks can
    // use getContext(). If a hook or doRun throws, afterProcess is skipped and the marked time
    // stays in the deque.
    _context = inContext;
    preconditionsCheck(inContext);
    beforeProcess(inContext);

    doRun(inContext);

    afterProcess(inContext);
  }

  /**
   * Default implementation does nothing
   * <p>
   * Can be overridden for check invariants
   */
  protected void preconditionsCheck(IRgcModelReaderContext inContext) throws BizViolation {

  }

  /**
   * Default implementation logs message and starts timer;
   * <p>
   * Can be overridden for recording statistics
   */
  protected void beforeProcess(IRgcModelReaderContext inContext) {
    getLogger().debug("entering: " + this.getClass().getSimpleName());
    markTime();
  }

  /**
   * This is the component's own work. It runs after beforeProcess and before afterProcess, with
   * the same context that getContext returns.
   */
  protected abstract void doRun(IRgcModelReaderContext inContext) throws BizViolation;

  /**
   * Default implementation logs message and reports time;
   * <p>
   * Can be overridden for recording statistics
   */
  protected void afterProcess(IRgcModelReaderContext inContext) {
    reportTime(Level.DEBUG, "finished: " + this.getClass().getSimpleName());
  }

  @Override
  public boolean isEnabled(IRgcModelReaderContext inContext) {
    return true;
  }

  @Override
  protected void handleAssertionError(AssertionError inError) {
    super.handleAssertionError(inError);
    // Rethrowing after the base handling makes a failed assertion abort run instead of only being
    // collected.
    throw inError;
  }

  protected final IRgcModelReaderContext getContext() {
    return _context;
  }

  /**
   * Record current time before calling reportTime
   */
  protected void markTime() {
    // Times are pushed on the head and reportTime polls the head, so nested markTime and
    // reportTime pairs match last in, first out.
    _markedTimes.push(System.currentTimeMillis());
  }

  /**
   * Report time since last marked time
   */
  protected void reportTime(Level inLevel, String inMessage) {
    // With no marked time nothing is logged, including the message.
    Long markTime = _markedTimes.poll();
    if (markTime != null) {
      long elapsed = System.currentTimeMillis() - markTime;
      inMessage = "timer: " + inMessage + " [elapsed time: " + elapsed + "ms]";
      getLogger().log(inLevel, inMessage);
    }
  }

  /**
   * Prepend model step's name to message
   */
  protected String prependClassName(String inMessage) {
    return this.getClass().getSimpleName() + " " + inMessage;
  }

  protected abstract Logger getLogger();

  /**
   * Determine if the UFV has applicable holds
   *
   * @param inUfv the UFV to check
   * @param inMoveKind the move kind on the UFV
   * @return true, if the UFV has applicable holds for load or discharge move kind.
   */
  protected boolean isHoldForUnit(UnitFacilityVisit inUfv, WiMoveKindEnum inMoveKind) {
    // A null visit or unit is treated as having no hold, so the move is not excluded.
    if (inUfv == null) {
      LOGGER.warn("UnitFacilityVisit is null in hold check.");
      return false;
    }
    Unit unit = inUfv.getUfvUnit();
    if (unit == null) {
      LOGGER.warn("Unit is null in hold check.");
      return false;
    }
    ServicesManager sm = (ServicesManager) Roastery.getBean("servicesManager");
    List<EventType> eventTypes = new ArrayList<>();
    // Only rail discharge and rail load read configured event types. Any other move kind leaves
    // the list empty and is never reported as held.
    if (WiMoveKindEnum.RailDisch.equals(inMoveKind)) {
      eventTypes = getContext().getConfigProvider().getDischargeEventTypesForHoldValidation();

    }
    else if (WiMoveKindEnum.RailLoad.equals(inMoveKind)) {
      eventTypes = getContext().getConfigProvider().getLoadEventTypesForHoldValidation();
    }
    boolean holdExist = false;
    if (eventTypes != null && !eventTypes.isEmpty()) {
      for (EventType eventType : eventTypes) {
        // The first event type the unit is not allowed counts as a hold, and the remaining types
        // are not checked.
        if (!sm.isEventAllowed(eventType, unit)) {
          LOGGER.warn("EventType [" + eventType + "] for Move Kind [" + inMoveKind + "] " +
              "is not allowed for Unit [" + unit.getUnitId() + "]...will exclude this move now.");
          return true;
        }
      }
    }
    else {
      LOGGER.info("No EventTypes are defined in config provider for hold check for move kind [" + inMoveKind + "]" +
          "...will allow this move now.");
    }
    return holdExist;
  }

  /**
   * This is to return a persistent StackStatus entity for the given stack Gkey.
   */
  protected StackStatus getStackStatus(Long inStackGkey) {
    StackStatus stackStatus = null;
    LOGGER.warn("running single stack status query for: " + inStackGkey);
    DomainQuery dq = QueryUtils.createDomainQuery("StackStatus")
        .addDqPredicate(PredicateFactory.eq(ArgoField.STACKSTATUS_BIN, inStackGkey));
    List<StackStatus> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    // With no match this returns null. With several matches the first result of the query is used.
    if (!results.isEmpty()) {
      stackStatus = results.get(0);
    }
    return stackStatus;
  }

  /**
   * Query Unit's length in millimeters.
   *
   * @return length
   */
  @NotNull
  protected Long getUnitLength(@NotNull Unit inUnit) {
    // 12192 mm is 40 ft. A known equipment length takes precedence, then a 20 ft basic length
    // gives 6096 mm, and anything else keeps 40 ft.
    Long unitLengthMm = 12192L;// if we can't determine the container length, default to a 40ft container
    if (inUnit.getPrimaryEq() != null && inUnit.getPrimaryEq().getEqLengthMm() != null) {
      unitLengthMm = inUnit.getPrimaryEq().getEqLengthMm();
    } else if (EquipBasicLengthEnum.BASIC20.equals(inUnit.getBasicLength())) {
      unitLengthMm = 6096L;
    }
    return unitLengthMm;
  }

  /**
   * Query Unit's height in millimeters.
   *
   * @return height
   */
  @NotNull
  protected Long getUnitHeight(@NotNull Unit inUnit) {
    // 2591 mm is 8 ft 6 in. This value is used whenever the primary equipment or its height is
    // absent.
    Long unitHeightMm = 2591L;// if we can't determine the container height, default to a regular height container.
    if (inUnit.getPrimaryEq() != null && inUnit.getPrimaryEq().getEqHeightMm() != null) {
      unitHeightMm = inUnit.getPrimaryEq().getEqHeightMm();
    }
    return unitHeightMm;
  }

  /**
   * Create service events for Scheduler error for CHE inside WI engine handler
   */
  protected void recordServiceEventsForSchedulerErrors(String inEntityName, Long inEntityGkey, String inReason) {
    IndexSet<IRgcWorker> workers = _context.getModel().getWorkers();
    if (workers.isEmpty()) {
      return;
    }
    else {
      // No event is recorded when the model has no workers. Otherwise the event is attributed to
      // the worker at index 1 of the worker set.
      IRgcWorker worker = workers.getByIndex(1);// CHE gkey will be the first worker gkey.
      _context.getModel().getMonitoringEventCollector().addEvent(inEntityName, inEntityGkey, inReason, (Long) worker.getGkey(),
          EventEnum.CHE_SCHEDULE_ERROR);
    }
  }

  protected static final Logger LOGGER = Logger.getLogger(AbstractRgcModelReaderComponent.class);

  protected IRgcModelReaderContext _context;
  protected Deque<Long> _markedTimes = new LinkedList<>();
}
