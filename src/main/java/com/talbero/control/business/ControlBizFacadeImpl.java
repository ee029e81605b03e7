/*
 * Turns caller keys into persisted control entities (CHEs, work assignments, work instructions,
 * work queues, unit facility visits) and hands them to the control finder, dispatcher, manager,
 * lane change plan manager and other beans fetched by name. It then reduces the results to primary
 * keys, flags or value objects for the portal caller. Many methods catch BizViolation, add it to
 * the caller's MessageCollector and return null, false or an empty collection instead of throwing.
 * All fields are static, so calls share only the constants, the logger and the event-bus handlers.
 * Some paths refresh bins, flush the session or take a QC lock before delegating.
 */
package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.LockTypeEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.argo.business.model.ArgoLockProvider;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlBizMetafield;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlField;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.ILaneChangePlanManager;
import com.talbero.control.business.jsm.JobStepPredicateValueSource;
import com.talbero.control.business.model.CraneInstruction;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.JobStepConfiguration;
import com.talbero.control.business.model.RtgSequencerConfiguration;
import com.talbero.control.business.model.RtgSequencerProfile;
import com.talbero.control.business.model.RtgSequencerQuestionnaire;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoSenderBackgroundJob;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.control.eci.api.IEciServiceInvoker;
import com.talbero.control.eventbus.processors.EventBusMessageProcessingTimeLogger;
import com.talbero.control.eventbus.processors.LoggingEventBusResponseHandler;
import com.talbero.control.eventbus.processors.TimingEventBusResponseHandlerWrapper;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.control.portal.dispatch.CheAssignmentCollection;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.external.control.TransferAllowedValidatorPropertyMappings;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.scope.ScopedQueryUtils;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.quartz.business.JobGroup;
import com.talbero.framework.quartz.triggers.TriggerHelper;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.BizWarning;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorUtils;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryPropertyKeys;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.bento.XDEcMessageHandler;
import com.talbero.inventory.business.moves.IWorkFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.portal.IInventoryBizFacade;
import com.talbero.optimization.business.model.JobConfiguration;
import com.talbero.optimization.portal.SystemProvidedJobConfiguration;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.atoms.LinearOriginEnum;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.Trigger;

/**
 * Implements IControlBizFacade. Within this class the three public constants below are read only
 * by launchVesselDischargeBentoSenderJob.
 */
public class ControlBizFacadeImpl implements IControlBizFacade {

  /**
   * Id given to the system-provided job configuration that launchVesselDischargeBentoSenderJob
   * passes to JobConfiguration.findOrCreateJobConfiguration, which returns the configuration whose
   * interval drives the job trigger.
   */
  public static final String VSL_DSCH_BENTO_JOB_CONFIGURATION_ID = "VESSEL DISCHARGE BENTO JOB FREQUENCY";

  /**
   * Default repeat interval seeded into the vessel discharge job configuration. The launch method
   * multiplies the stored interval by 1000 before building the trigger, so the value is in
   * seconds: if the stored configuration keeps this default, 5 becomes a 5000 ms trigger period.
   */
  public static final long DEFAULT_VSL_DSCH_JOB_REPEAT_INTERVAL = 5;

  /**
   * Misfire instruction passed unchanged to TriggerHelper.makeSecondlyTriggerInMillis when the
   * vessel discharge job trigger is built.
   */
  public static final int VSL_DSCH_BENTO_JOB_MISFIRE_INSTRUCTION = 4;


  /**
   * Returns the yard bound to the current thread. dispatchQcAssignment reads the yard through this
   * method, while other methods call ContextHelper.getThreadYard directly.
   */
  Yard getContextThreadYard() {
    return ContextHelper.getThreadYard();
  }

  /**
   * Resolves a services Event by gkey and asks the control finder for the key of its work
   * instruction. A null gkey or an unknown event gives null with no message. A BizViolation from
   * the finder is registered on the collector and also gives null, so a caller must inspect the
   * collector to tell a missing WI from a failed lookup.
   */
  @Nullable
  public Serializable findWorkInstructionForEvent(@NotNull UserContext inUserContext,
                                                  @NotNull MessageCollector inOutMessageCollector,
                                                  @Nullable Serializable inEventGkey) {
    if (inEventGkey == null) {
      return null;
    }
    Event event = (Event) HibernateApi.getInstance().get(Event.class, inEventGkey);
    if (event == null) {
      return null;
    }
    try {
      return getControlFinder().findWorkInstructionKeyForEvent(event);
    } catch (BizViolation bizViolation) {
      inOutMessageCollector.registerExceptions(bizViolation);
      return null;
    }
  }

  /**
   * Returns the primary key of the CHE attached to the work assignment. A null gkey, a WA that
   * cannot be hydrated, or a WA with no CHE gives null, and none of these cases adds a message to
   * the collector.
   */
  @Nullable
  public Serializable getCheForWorkAssignment(@NotNull UserContext inUserContext,
                                              @NotNull MessageCollector inOutMessageCollector,
                                              @Nullable Serializable inWorkAssignmentGkey) {
    if (inWorkAssignmentGkey == null) {
      return null;
    }
    WorkAssignment wa = WorkAssignment.hydrate(inWorkAssignmentGkey);
    if (wa == null) {
      return null;
    }
    Che che = wa.getWorkassignmentChe();
    return che != null ? che.getPrimaryKey() : null;
  }

  /**
   * Same flow as findWorkInstructionForEvent, applied to an EcEvent row and delegated to
   * findWorkInstructionKeyForEcEvent. Violations are registered on the collector and turn into
   * null.
   */
  @Nullable
  public Serializable findWorkInstructionForEcEvent(@NotNull UserContext inUserContext,
                                                    @NotNull MessageCollector inOutMessageCollector,
                                                    @Nullable Serializable inEventGkey) {
    if (inEventGkey == null) {
      return null;
    }
    EcEvent event = (EcEvent) HibernateApi.getInstance().get(EcEvent.class, inEventGkey);
    if (event == null) {
      return null;
    }
    try {
      return getControlFinder().findWorkInstructionKeyForEcEvent(event);
    } catch (BizViolation bizViolation) {
      inOutMessageCollector.registerExceptions(bizViolation);
      return null;
    }
  }

  /**
   * Chooses the source of the door direction by move kind: a vessel load WI carries its own door
   * direction, and a vessel discharge reads it from the WI's unit facility visit. Any other move
   * kind is logged as an error and gives null. A failed WI lookup also gives null;
   * getWorkInstruction has already registered its violation.
   */
  @Nullable
  public DoorDirectionEnum getDoorDirectionForVesselPosition(@NotNull UserContext inUserContext,
                                                             @NotNull MessageCollector inOutMessageCollector,
                                                             @NotNull Serializable inWiGkey) {

    WorkInstruction workInstruction = getWorkInstruction(inOutMessageCollector, inWiGkey);
    if (workInstruction == null) {
      return null;
    }

    WiMoveKindEnum wiMoveKind = workInstruction.getWiMoveKind();
    if (WiMoveKindEnum.VeslLoad.equals(wiMoveKind)) {
      return workInstruction.getWiDoorDirection();
    } else if (WiMoveKindEnum.VeslDisch.equals(wiMoveKind)) {
      // A discharge WI without a facility visit has nowhere to read a door direction from, so the
      // result is null.
      UnitFacilityVisit ufv = workInstruction.getWiUfv();
      if (ufv == null) {
        return null;
      }
      return ufv.getUfvDoorDirection();
    } else {
      LOGGER.error(String.format("invalid call for WI(%s) of kind(%s)", workInstruction, wiMoveKind));
      return null;
    }
  }


  /**
   * Resolves the WI by gkey through getWorkInstruction, which registers any lookup violation on
   * the collector, and lets the control manager derive the linear origin from it.
   */
  @Nullable
  public LinearOriginEnum findLinearOriginForWiGkey(@NotNull UserContext inUserContext,
                                                    @NotNull MessageCollector inOutMessageCollector,
                                                    @NotNull Serializable inWiGkey) {
    WorkInstruction workInstruction = getWorkInstruction(inOutMessageCollector, inWiGkey);
    assert workInstruction != null : "workInstruction is null";
    return getControlManager().findLinearOriginForWorkInstruction(workInstruction);
  }


  /**
   * Resolves the WI by gkey the same way and returns the vessel compass direction that the control
   * manager computes for it.
   */
  @NotNull
  public CompassDirectionEnum findVesselCompassDirectionForWiGkey(@NotNull UserContext inUserContext,
                                                                  @NotNull MessageCollector inOutMessageCollector,
                                                                  @NotNull Serializable inWiGkey) {
    WorkInstruction workInstruction = getWorkInstruction(inOutMessageCollector, inWiGkey);
    assert workInstruction != null : "workInstruction is null";
    return getControlManager().findVesselCompassDirectionForWorkInstruction(workInstruction);
  }

  /**
   * Resolves the WI by gkey and returns the manager's high-bollard-forward indicator for the WI's
   * vessel. The Boolean result may be null.
   */
  @Nullable
  public Boolean findVesselHighBollardForwardIndicatorForWiGkey(@NotNull UserContext inUserContext,
                                                                @NotNull MessageCollector inOutMessageCollector,
                                                                @NotNull Serializable inWiGkey) {
    WorkInstruction workInstruction = getWorkInstruction(inOutMessageCollector, inWiGkey);
    assert workInstruction != null : "workInstruction is null";
    return getControlManager().findVesselHighBollardForwardIndicatorForWorkInstruction(workInstruction);
  }


  /**
   * Loads the WA by gkey and returns the finder's WI key array wrapped by Arrays.asList. The list
   * is a fixed-size view, so callers can replace entries but cannot add or remove them.
   */
  public @NotNull
  List<Serializable> findWorkInstructionsForWorkAssignment(@NotNull UserContext inUserContext,
                                                           @NotNull MessageCollector inMc,
                                                           @NotNull Serializable inWorkAssignmentGkey) {
    WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().
            get(WorkAssignment.class, inWorkAssignmentGkey);
    final Serializable[] wisGkeys = getControlFinder().findWorkInstructionKeysForWorkAssignment(workAssignment);
    return Arrays.asList(wisGkeys);
  }

  /**
   * Loads the WA by gkey and returns, unchanged, the drive instruction key that the finder
   * associates with it.
   */
  @Nullable
  public Serializable findDriveInstructionForWorkAssignment(@NotNull UserContext inUserContext,
                                                            @NotNull MessageCollector inMc,
                                                            @NotNull Serializable inWorkAssignmentGkey) {
    WorkAssignment workAssignment = (WorkAssignment) HibernateApi.getInstance().
            get(WorkAssignment.class, inWorkAssignmentGkey);
    return getControlFinder().findDriveInstructionKeyForWorkAssignment(workAssignment);
  }

  /**
   * Finds the WA through the EC events recorded against the unit reference, limited to the QC_MOVE
   * purpose, and returns its gkey. The same lookup is used by dispatchQcAssignment and by the unit
   * transfer methods.
   */
  @Nullable
  public Serializable findWorkAssignment(@NotNull UserContext inUserContext,
                                         @NotNull MessageCollector inMc,
                                         @NotNull String inUnitReference) {
    WorkAssignment workAssignment = getControlFinder().findWaFromEcEvents(inUnitReference, WaMovePurposeEnum.QC_MOVE);
    if (workAssignment == null) {
      return null;
    }
    return workAssignment.getWorkassignmentGkey();
  }

  /**
   * Collects the facility visit gkeys of the WIs on the WA found for the unit reference. An
   * unknown reference gives an empty mutable set. WIs with no visit are logged and skipped. Two
   * WIs on the same visit contribute one gkey, because the result is a set.
   */
  @NotNull
  public Set<Long> findUfvGkeysForUnitRefId(@NotNull UserContext inUc,
                                            @NotNull MessageCollector inOutMc,
                                            @NotNull String inUnitRefId) {
    Set<Long> ufvGkeys = new HashSet<Long>();
    WorkAssignment unitWa = getControlFinder().findWorkAssignment(inUnitRefId);
    if (unitWa == null) {
      return ufvGkeys;
    }

    List<WorkInstruction> unitWis = ControlUtils.listWisForWa(unitWa);
    assert unitWis != null;
    // Each WI of the WA contributes at most one visit gkey.
    for (WorkInstruction unitWi : unitWis) {
      UnitFacilityVisit ufv = unitWi.getWiUfv();
      if (ufv == null) {
        LOGGER.error("A WI for the WA associated with unit ref ID [+" +
                inUnitRefId + "] has a null UFV. Skipping the WI [" + unitWi + "].");
        continue;
      }
      final Long ufvGkey = (Long) ufv.getPrimaryKey();
      assert ufvGkey != null;
      ufvGkeys.add(ufvGkey);
    }
    return ufvGkeys;
  }

  /**
   * Loads the visit by gkey and clears its CAS identification data on the loaded entity. This
   * method issues no save or flush of its own.
   */
  public void clearUfvIdentificationInfo(@NotNull UserContext inUc,
                                         @NotNull MessageCollector inOutMc,
                                         @NotNull Long inUfvGkey) {
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, inUfvGkey);
    ufv.clearCasIdentificationInfo();
  }

  /**
   * Loads the CHE and returns the finder's key for its active WA. A violation is registered on the
   * collector and gives null.
   */
  @Nullable
  public Serializable findActiveWorkAssignmentForChe(@NotNull UserContext inUserContext,
                                                     @NotNull MessageCollector inMc,
                                                     @NotNull Serializable inCheGkey) {
    try {
      Che che = (Che) HibernateApi.getInstance().load(Che.class, inCheGkey);
      return getControlFinder().findActiveWorkAssignmentKeyForChe(che);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
      return null;
    }
  }

  /**
   * Returns the CHE's active WA keys as a list. A failed lookup or an empty array gives a new
   * mutable list. A non-empty array gives a fixed-size Arrays.asList view of that array.
   */
  public List<Serializable> findActiveWorkAssignmentsForChe(@NotNull UserContext inUserContext,
                                                            @NotNull MessageCollector inMc,
                                                            @NotNull Serializable inCheGkey) {
    Serializable[] assignmentKeys = findActiveWorkAssignmentKeys(inMc, inCheGkey);
    List<Serializable> keys = new ArrayList<Serializable>();
    if (assignmentKeys == null || assignmentKeys.length == 0) {
      return keys;
    }
    return Arrays.asList(assignmentKeys);
  }

  /**
   * Maps each active WA gkey to the key of its move purpose enum. Nothing is caught here, because
   * findActiveWorkAssignments declares no BizViolation. A null or empty list gives an empty
   * mutable map.
   */
  public Map<Serializable, Serializable> findActiveWorkAssignmentsByMovePurposeForChe(@NotNull UserContext inUserContext,
                                                                                      @NotNull MessageCollector inMc,
                                                                                      @NotNull Serializable inCheGkey) {
    final List<WorkAssignment> assignments = findActiveWorkAssignments(inMc, inCheGkey);
    Map<Serializable, Serializable> keysToMovePurpose = new HashMap<Serializable, Serializable>();
    if (assignments == null || assignments.isEmpty()) {
      return keysToMovePurpose;
    }
    for (WorkAssignment assignment : assignments) {
      keysToMovePurpose.put(assignment.getWorkassignmentGkey(), assignment.getWorkassignmentMovePurposeEnum().getKey());
    }
    return keysToMovePurpose;
  }

  /**
   * Loads the CHE and asks the finder for the key of the WA that matches both the identifier and
   * the move purpose. The purpose may be null, and the finder then applies its own matching.
   * Violations give null.
   */
  @Nullable
  public Serializable findWorkAssignmentsByMovePurposeAndIdentifierForChe(@NotNull UserContext inUserContext,
                                                                          @NotNull MessageCollector inMc,
                                                                          @Nullable
                                                                          WaMovePurposeEnum inWaMovePurposeEnum,
                                                                          @NotNull String inIdentifier,
                                                                          @NotNull Serializable inCheGkey) {
    try {
      Che che = (Che) HibernateApi.getInstance().load(Che.class, inCheGkey);
      return getControlFinder().findWorkAssignmentKeyForCheByIdentifierAndMovePurpose(che, inIdentifier, inWaMovePurposeEnum);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
      return null;
    }
  }

  /**
   * Dispatches a whole collection of CHE assignments and returns the gkeys of the resulting WAs in
   * the order the dispatcher returns them. A violation is appended to the collector and the caller
   * gets an immutable empty list. A null or empty dispatcher result gives a fresh mutable list.
   */
  @Override
  public List<Serializable> dispatch(UserContext inUserContext, MessageCollector inMc, CheAssignmentCollection inCollection) {
    List<WorkAssignment> assignments;
    try {
      // re-load all CUA destination bins so they can be compared safely in the control dispatcher
      for (CheAssignment cheAssignment : inCollection.getCheAssignmentList()) {
        for (CheUnitAssignment cheUnitAssignment : cheAssignment.getCheUnitAssignmentList()) {
          HibernateApi.getInstance().refresh(cheUnitAssignment.getDestination().getPosBin());
        }
      }
      // The refresh loop above runs inside the same try block as the dispatch, so a violation
      // raised during refresh is handled the same way as one raised by the dispatcher.
      assignments = getControlDispatcher().dispatch(inCollection);
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
      return Collections.emptyList();
    }
    List<Serializable> keys = new ArrayList<Serializable>();
    if (assignments == null || assignments.isEmpty()) {
      return keys;
    }
    for (WorkAssignment assignment : assignments) {
      keys.add(assignment.getWorkassignmentGkey());
    }
    return keys;
  }

  /**
   * Single-assignment dispatch. Destinations with no bin are logged and skipped, the remaining
   * destination bins are refreshed, and the dispatcher's WA gkey is returned. A violation, or a
   * dispatcher that creates no WA, gives null.
   */
  @Nullable
  public Serializable dispatch(UserContext inUserContext, @NotNull MessageCollector inMc,
                               CheAssignment inAssignment) {
    WorkAssignment assignment;
    // re-load all CUA destination bins so they can be compared safely in the control dispatcher
    for (CheUnitAssignment cheUnitAssignment : inAssignment.getCheUnitAssignmentList()) {
      if (cheUnitAssignment.getDestination().getPosBin() == null) {
        LOGGER.warn("CheUnitAssignment destination " + cheUnitAssignment.getDestination() + " has no bin, but continuing");
      } else {
        HibernateApi.getInstance().refresh(cheUnitAssignment.getDestination().getPosBin());
      }
    }
    try {
      assignment = getControlDispatcher().dispatch(inAssignment);
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
      return null;
    }
    if (assignment == null) {
      return null;
    }
    return assignment.getWorkassignmentGkey();
  }

  /**
   * Dispatch by raw CHE and WI gkey strings. All lookups are left to the dispatcher; violations
   * become messages and the result is null.
   */
  @Nullable
  public Serializable dispatch(UserContext inUserContext,
                               @NotNull MessageCollector inMc,
                               String inCheGKey, String inWIGKey) {
    WorkAssignment assignment;
    try {
      assignment = getControlDispatcher().dispatch(inCheGKey, inWIGKey);
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
      return null;
    }
    return assignment != null ? assignment.getWorkassignmentGkey() : null;
  }

  /**
   * Resolves the WI by gkey or pkey before dispatching. If neither key finds it, the dispatcher is
   * not called and null is returned with no message added.
   */
  @Nullable
  public Serializable dispatch(UserContext inUserContext,
                               @NotNull MessageCollector inMc,
                               String inCheGKey,
                               String inWIGKey, String inWIPKey) {
    WorkAssignment assignment = null;
    try {
      IWorkFinder workFinder = getWorkFinder();
      WorkInstruction wi = workFinder.findWorkInstructionByGkeyOrPkey(inWIGKey, inWIPKey);
      if (wi != null) {
        assignment = getControlDispatcher().dispatch(inCheGKey, wi);
      }
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
      return null;
    }
    if (assignment == null) {
      return null;
    } else {
      return assignment.getWorkassignmentGkey();
    }
  }

  /**
   * Manual dispatch of a single WI; delegates to the two-WI overload with null keys for the second
   * WI.
   */
  @Nullable
  public Serializable manualDispatch(UserContext inUserContext,
                                     @NotNull MessageCollector inMc,
                                     String inCheGKey,
                                     String inWIGKey, String inWIPKey) {
    return manualDispatch(inUserContext, inMc, inCheGKey, inWIGKey, inWIPKey, null, null);
  }

  /**
   * Manually dispatches one or two WIs to a CHE and returns the new WA's gkey. Each WI must belong
   * to a work queue; otherwise a WQ_NULL_FOR_WI violation is appended and null is returned. For an
   * ITV, cancelExistingItvWa first requests cancellation of any PENDING_DISPATCH ITV WA that holds
   * the WI. If the first WI is not found, nothing is dispatched and null is returned, even when a
   * second WI exists.
   */
  @Nullable
  public Serializable manualDispatch(@NotNull UserContext inUserContext,
                                     @NotNull MessageCollector inMc,
                                     @NotNull String inCheGKey,
                                     @NotNull String inWi1GKey,
                                     @NotNull String inWi1PKey,
                                     @Nullable String inWi2GKey,
                                     @Nullable String inWi2PKey) {
    WorkAssignment assignment = null;
    try {
      IWorkFinder workFinder = getWorkFinder();
      WorkInstruction wi1 = workFinder.findWorkInstructionByGkeyOrPkey(inWi1GKey, inWi1PKey);
      // The second lookup runs with the optional keys. Whether it returns a WI decides between the
      // one-WI and two-WI dispatcher calls below.
      WorkInstruction wi2 = workFinder.findWorkInstructionByGkeyOrPkey(inWi2GKey, inWi2PKey);
      Che che = Che.hydrate(inCheGKey);
      if (wi1 != null) {
        if (wi1.getWiWorkQueue() == null) {
          inMc.appendMessage(BizViolation.create(InventoryPropertyKeys.WQ_NULL_FOR_WI, null, wi1.describeWi()));
          return null;
        }
        // Cancellation for the first WI's ITV WA is requested before the second WI's work queue is
        // checked. A missing queue on the second WI therefore returns null after that cancellation
        // has already been requested.
        if (che.isItv()) {
          cancelExistingItvWa(wi1, che);
        }
        if (wi2 == null) {
          // The dispatcher takes keys as strings, so the WIs' primary keys are converted with
          // String.valueOf. This is the key that was found, whether the lookup matched on gkey or
          // pkey.
          assignment = getControlDispatcher().manualDispatch(inCheGKey, String.valueOf(wi1.getPrimaryKey()));
        } else {
          if (wi2.getWiWorkQueue() == null) {
            inMc.appendMessage(BizViolation.create(InventoryPropertyKeys.WQ_NULL_FOR_WI, null, wi2.describeWi()));
            return null;
          }
          if (che.isItv()) {
            cancelExistingItvWa(wi2, che);
          }
          // The two-WI dispatcher call also receives the caller's collector, so messages from the
          // dispatcher reach the caller directly.
          assignment = getControlDispatcher().manualDispatch(inCheGKey,
                  String.valueOf(wi1.getPrimaryKey()), String.valueOf(wi2.getPrimaryKey()), inMc);
        }
      }
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
      return null;
    }
    if (assignment == null) {
      return null;
    } else {
      return assignment.getWorkassignmentGkey();
    }
  }

  /**
   * If the manually dispatched work instruction currently has an ITV work assignment that is
   * still <code>PENDING_DISPATCH</code>, requests cancellation of that work assignment.
   *
   * @param inWi the work instruction that is being manually dispatched
   * @param inChe the CHE the work instruction is dispatched to
   * @throws BizViolation
   */
  protected void cancelExistingItvWa(@NotNull WorkInstruction inWi, @NotNull Che inChe) throws BizViolation {
    WorkAssignment wa = inWi.getWiItvWorkAssignment();
    // WAs in any status other than PENDING_DISPATCH are left untouched. The cancel reason includes
    // the short name of the CHE that now receives the WI.
    if (wa != null && WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Cancelling existing ITV WorkAssignment: " + wa.describeWa());
      }
      getControlDispatcher().requestDispatchCancel(wa, "as WI is manually dispatched to Che: " + inChe.getCheShortName());
    }
  }


  /**
   * Pre-dispatches an ITV service move that has no WI, towards a destination group, and returns
   * the new WA's gkey. A null CHE gkey is logged and gives null without a message. The dispatcher
   * receives the gkey read from the loaded CHE, not the raw string.
   */
  @Nullable
  public Serializable preDispatchWoWiMove(@NotNull UserContext inUserContext,
                                          @NotNull MessageCollector inMc,
                                          String inCheGKey,
                                          String inDestGroupName) {
    Che che = null;
    if (inCheGKey != null) {
      che = (Che) HibernateApi.getInstance().load(Che.class, inCheGKey);
    }

    if (che == null) {
      LOGGER.warn("Could not find CHE with gkey " + inCheGKey + " in preDispatchWoWiMove()");
      return null;
    }

    WorkAssignment assignment;
    try {
      assignment = getControlDispatcher().preDispatchItvServiceMove(che.getCheGkey(), inDestGroupName);
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
      return null;
    }
    return assignment == null ? null : assignment.getWorkassignmentGkey();
  }

  @Override
  @Nullable
  public Serializable dispatchWoWiMove(@NotNull UserContext inUserContext,
                                       @NotNull MessageCollector inMc,
                                       String inCheGKey,
                                       String inDestGroupName) {
    // Pre-dispatch the service move, then dispatch it right away if the CHE allows it
    Serializable waGkey = preDispatchWoWiMove(inUserContext, inMc, inCheGKey, inDestGroupName);
    // The WA gkey is returned whenever the pre-dispatch produced a WA, whether or not the
    // immediate dispatch below happens. A violation in that second step is only appended to the
    // collector.
    if (waGkey != null) {
      dispatchItvServiceWaIfPossible(inCheGKey, waGkey, inMc, inUserContext);
      return waGkey;
    }
    return null;
  }

  /**
   * Resets a CHE in three steps, each in its own try block. A violation in one step is appended to
   * the collector and the next step still runs.
   */
  public void resetChe(UserContext inUserContext, MessageCollector inMc,
                       String inCheGKey, Long inChePKey, boolean inHardReset) {

    Che che = Che.findByGkeyOrPkey(inCheGKey, inChePKey);

    if (che == null) {
      LOGGER.warn("CHE Reset: could not find CHE with gkey " + inCheGKey + "or with Pkey" + inChePKey);
      return;
    }

    // The same reason text is attached to every cancel request issued in the steps below.
    String reason = inHardReset ? "CHE hard-reset by the user" : "CHE soft-reset by the user";

    // 1) Cancel the active WorkAssignments
    List<WorkAssignment> activeWas = null;
    try {
      // The status set includes pending completion. toArray is seeded with a typed array, so the
      // finder receives a WaStatusEnum[].
      activeWas = getControlFinder().findWorkAssignmentForChe(che,
              WorkAssignment.ACTIVE_WA_STATUSES_INCLUDE_PENDING_COMPLETION.toArray(new WaStatusEnum[1]));
      if (!activeWas.isEmpty()) {
        for (WorkAssignment wa : activeWas) {
          // Each active WA gets a cancel request that carries the hard-reset flag as passed in.
          getControlDispatcher().enqueueCancelRequest(wa, inHardReset, reason);
        }
      }
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
    }

    // 2) Make the CHE idle
    try {
      // A hard reset always forces IDLE. A soft reset forces IDLE only when the lookup succeeded
      // and found no active WAs; if the lookup threw, activeWas is still null and the state is
      // left alone. Example: a soft reset with two active WAs enqueues two cancels but does not
      // set IDLE.
      if (inHardReset
              || activeWas != null && activeWas.isEmpty()) {
        LOGGER.info(reason + ", making " + che + " idle");
        // The cast selects the advanceCheJobStepState overload whose from-state parameter is a
        // CheJobStepStateEnum, and null is passed for that from-state.
        getControlManager().advanceCheJobStepState(che, (CheJobStepStateEnum) null, CheJobStepStateEnum.IDLE);
      }
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
    }

    // 3) Cancel any pending WAs for the CHE
    try {
      // Runs whatever the outcome of the first two steps, so pending WAs are cancelled even when
      // the CHE could not be made idle.
      getControlDispatcher().cancelPendingWaForChe(che, reason);
    } catch (BizViolation inBizViolation) {
      inMc.appendMessage(inBizViolation);
    }

  }

  /**
   * Sets the CHE's suspend-auto-dispatch flag and returns the value it held before the call. An
   * unknown CHE returns false, which a caller cannot tell apart from an earlier value of false.
   */
  public Boolean setCheSuspendAutoDispatch(@NotNull UserContext inUserContext,
                                           @NotNull MessageCollector inOutMessageCollector,
                                           @Nullable String inCheGkey, @Nullable Long inChePkey,
                                           boolean inSuspendAutoDispatch) {

    Che che = Che.findByGkeyOrPkey(inCheGkey, inChePkey);

    if (che == null) {
      LOGGER.warn("CHE set suspendAutoDispatch flag: could not find CHE with gkey " + inCheGkey);
      return false;
    }

    // The flag is read into a primitive. Objects.equals below compares the autoboxed values, so
    // the setter is skipped when the requested value equals the current one.
    boolean currentSuspendAutoDispatchState = che.getCheSuspendAutoDispatch();

    // Update the flag only if requested state does not match the existing state
    if (!Objects.equals(currentSuspendAutoDispatchState, inSuspendAutoDispatch)) {
      LOGGER.info("Setting suspendAutoDispatch = " + inSuspendAutoDispatch + " for " + che);
      che.setCheSuspendAutoDispatch(inSuspendAutoDispatch);
    }
    return currentSuspendAutoDispatchState;
  }


  /**
   * Creates the QC move WA for a unit capture reference at most once per reference. An unknown QC
   * short name adds a SEVERE REFERENCED_ENTITY_NOT_FOUND message and returns null. Violations
   * raised while locking, finding or dispatching are registered and give null.
   */
  @Nullable
  public Serializable dispatchQcAssignment(@NotNull UserContext inUserContext,
                                           @NotNull MessageCollector inOutMessageCollector,
                                           @NotNull String inQcId,
                                           @NotNull String inUnitCaptureRef,
                                           @Nullable String inTransactionId,
                                           @Nullable String inPresumedUnitId,
                                           @Nullable String inQcCommandIdentifier,
                                           @Nullable LocPosition inOrigLocPosition,
                                           final boolean inIsAcquireLock,
                                           @Nullable Date inDispatchTime) {
    // Find the QC
    Che qc = getControlFinder().findCheByShortName(inQcId, getContextThreadYard());
    if (qc == null) {
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE,
              ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, new Object[]{"QC short name", inQcId});
      return null;
    }

    try {
      // Attempt to acquire a lock on the QC, this should be done only if the isAcquireLock flag is set to true.
      if (inIsAcquireLock) {
        // The lock is taken before the existence check, so both the check and the creation happen
        // after the lock has been obtained.
        acquireLock(qc.getCheShortName());
      }

      // If a WA has already been created for the unit capture reference, the move is not processed again
      WorkAssignment wa = getControlFinder().findWaFromEcEvents(inUnitCaptureRef, WaMovePurposeEnum.QC_MOVE);
      // Only a missing WA leads to creation. When a WA already exists, the method logs a warning
      // and returns null rather than the existing gkey.
      if (wa == null) {
        wa = getControlDispatcher().dispatchQcAssignment(
                qc,
                inUnitCaptureRef,
                inTransactionId,
                inPresumedUnitId,
                inQcCommandIdentifier,
                inOrigLocPosition,
                inDispatchTime);
        return wa.getWorkassignmentGkey();
      } else {
        LOGGER.warn(wa.describeWa() + " already found with the unit reference number " +
                inUnitCaptureRef + " for the " + qc + ", so not going to process it again");
      }

    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }
    return null;
  }

  /**
   * Dispatches the given command id to the given CHE as an unordered assignment.
   *
   * @param inUserContext        - Current user context
   * @param inOutMessageCollector - Message collector
   * @param inCheId              - The CHE to which the command id would be dispatched
   * @param inCommandId          - The command id to be dispatched.
   */
  @Nullable
  public Serializable dispatchUnorderedAssignment(@NotNull UserContext inUserContext,
                                                  @NotNull MessageCollector inOutMessageCollector,
                                                  @NotNull Long inCheId,
                                                  @NotNull String inCommandId) {
    Yard yard = ContextHelper.getThreadYard();
    assert yard != null;
    Che che = Che.hydrate(inCheId);
    assert che != null;

    try {
      // The CHE is hydrated from the numeric key and dispatched the command id as an unordered
      // assignment. A violation is registered and gives null.
      WorkAssignment wa = getControlDispatcher().dispatchUnorderedAssignment(
              che,
              inCommandId);

      return wa.getWorkassignmentGkey();
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }
    return null;
  }

  /**
   * Returns the metafields that job step configuration filter predicates can use, taken from
   * JobStepPredicateValueSource.
   */
  public MetafieldIdList getJobStepConfigPredicateFields(UserContext inUserContext, MessageCollector inMc) {
    return JobStepPredicateValueSource.getPredicateFields();
  }

  /**
   * Builds and saves a new job step configuration. stripJSConfigFilterVao removes
   * JSC_PREDICATE_VAO from the caller's FieldChanges first, so applyFieldChanges never sees it.
   * The predicate is applied through updateFilterPredicate instead, which receives null when no
   * predicate was sent.
   */
  @Override
  public Serializable createJobStepConfiguration(UserContext inUserContext, MessageCollector inMc, FieldChanges inFieldChanges) {
    HibernateApi hibernateApi = Roastery.getHibernateApi();
    ValueHolder filterVao = stripJSConfigFilterVao(inFieldChanges);
    JobStepConfiguration jsConfig = new JobStepConfiguration();
    jsConfig.applyFieldChanges(inFieldChanges);
    jsConfig.updateFilterPredicate(filterVao);
    hibernateApi.save(jsConfig);
    return jsConfig.getPrimaryKey();
  }

  @Override
  public void updateJobStepConfiguration(UserContext inUserContext, MessageCollector inMc,
                                         Serializable inJSConfigGkey, FieldChanges inFieldChanges) {
    JobStepConfiguration jobStepConfiguration = JobStepConfiguration.hydrate(inJSConfigGkey);
    // Unlike create, the predicate is touched only when the changes carry one. An update without
    // JSC_PREDICATE_VAO therefore keeps the existing predicate rather than passing null to
    // updateFilterPredicate.
    if (inFieldChanges.hasFieldChange(ControlBizMetafield.JSC_PREDICATE_VAO)) {
      ValueHolder filterVao = stripJSConfigFilterVao(inFieldChanges);
      jobStepConfiguration.updateFilterPredicate(filterVao);
    }

    jobStepConfiguration.applyFieldChanges(inFieldChanges);
    Roastery.getHibernateApi().update(jobStepConfiguration);
  }

  /**
   * Query for job step configurations at the broadest scope the user may view. It is sorted by job
   * type ascending and then by scope level descending, so within one job type the higher scope
   * level values come first.
   */
  @NotNull
  @Override
  public DomainQuery getJobStepConfigQueryForBroadestViewableScope(UserContext inUserContext, MessageCollector inMc) {
    DomainQuery domainQuery = ScopedQueryUtils.getEntityQueryForBroadestViewableScope(inUserContext, "JobStepConfiguration",
            ControlField.JSC_SCOPE_LEVEL, ControlField.JSC_SCOPE_GKEY);
    domainQuery.addDqOrderings(new Ordering[] {new Ordering(Ordering.asc(ControlField.JSC_JOB_TYPE)), new Ordering(Ordering.desc(ControlField.JSC_SCOPE_LEVEL))});
    return domainQuery;
  }

  /**
   * Fetches the ascMoveManager bean by name and asks it to build a control action for the given
   * ASC move gkey.
   */
  @Nullable
  @Override
  public IControlAction createControlAction(UserContext inUserContext, MessageCollector inMc,
                                            @NotNull Serializable inAscMoveGkey) {
    IAscMoveManager moveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
    assert moveManager != null;
    return moveManager.createControlAction(inAscMoveGkey);
  }

  /**
   * Returns the gkey of the CHE with this short name in the thread's yard, or null.
   * isCHEUnavailable relies on this lookup.
   */
  @Nullable
  @Override
  public Serializable findCheByShortName(UserContext inUserContext, MessageCollector inMc,
                                         @NotNull String inShortName) {
    Che che = getControlFinder().findCheByShortName(inShortName, ContextHelper.getThreadYard());
    if (che != null) {
      return che.getCheGkey();
    }
    return null;
  }

  /**
   * Asks the dispatcher to correct a WI's carry position and door direction on an ITV. A missing
   * CHE or WI adds a SEVERE message (ERROR_NO_CHE_FOUND or ERROR_NO_WI_FOUND) and stops. The CHE
   * is checked first, so only one of the two messages is reported.
   */
  @Override
  public void correctWiOnItv(@NotNull UserContext inUserContext,
                             @NotNull MessageCollector inOutMessageCollector,
                             @NotNull String inCheGkey,
                             @NotNull String inWorkInstructionGkey,
                             @Nullable String inWorkInstructionPkey,
                             @NotNull CarryPositionEnum inCarryPosition,
                             @NotNull DoorDirectionEnum inDoorDirectionEnum) {
    Yard yard = ContextHelper.getThreadYard();
    assert yard != null;
    try {
      // Both lookups run before either null check, so a violation from the WI lookup is registered
      // even when the CHE is missing as well.
      Che che = getControlFinder().findCheByGkey(inCheGkey);
      WorkInstruction wi = getWorkFinder().findWorkInstructionByGkeyOrPkey(inWorkInstructionGkey, inWorkInstructionPkey);
      if (che == null) {
        inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_NO_CHE_FOUND, null, new Object[]{inCheGkey});
        return;
      }
      if (wi == null) {
        inOutMessageCollector.appendMessage(MessageLevel.SEVERE,
                ControlPropertyKeys.ERROR_NO_WI_FOUND, null, new Object[]{inWorkInstructionGkey, inWorkInstructionPkey});
        return;
      }
      getControlDispatcher().correctWiOnItv(che, wi, inCarryPosition, inDoorDirectionEnum);
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }
  }


  /**
   * Manually dispatches the given ITV if it is laden.
   *
   * @param inUserContext         - Current user context
   * @param inOutMessageCollector - Message collector
   * @param inCheGkey             - primary key of the ITV to be dispatched manually
   * @return primary key of the dispatched WorkAssignment.
   */
  @Nullable
  public Serializable dispatchItvIfLaden(@NotNull UserContext inUserContext,
                                         @NotNull MessageCollector inOutMessageCollector,
                                         @NotNull Serializable inCheGkey) {
    Yard yard = ContextHelper.getThreadYard();
    assert yard != null;
    WorkAssignment workAssignment = null;
    try {
      Che che = getControlFinder().findCheByGkey(inCheGkey);
      StringBuilder inOutReasonForUser = new StringBuilder();
      workAssignment = getControlDispatcher().manuallyDispatchLadenItv(che, inOutReasonForUser);
      // When the dispatcher returns no WA there are three outcomes. A reason written into the
      // buffer becomes a MANUAL_LADEN_DISPATCH_FAILED violation. Otherwise, if the laden dispatch
      // is waiting for XPS to deck laden WIs, an INFO message is added. Otherwise nothing is
      // reported and null is returned.
      if (workAssignment == null) {
        if (inOutReasonForUser.length() > 0) {
          BizViolation bv = BizViolation.create(ControlPropertyKeys.MANUAL_LADEN_DISPATCH_FAILED,
                  null, inOutReasonForUser.toString());
          inOutMessageCollector.registerExceptions(bv);
          LOGGER.warn("dispatchItvIfLaden message to the user: " + bv.getLocalizedMessage());
        } else if (getControlDispatcher().isLadenDispatchWaitingForXpsToDeckLadenWis(che)) {
          inOutMessageCollector.appendMessage(MessageLevel.INFO, ControlPropertyKeys.WFTH_LADEN_DISP_WAITING_FOR_XPS_TO_DECK, null, null);
          LOGGER.warn("dispatchItvIfLaden message to the user: " + ControlUtils.getMessage(
                  ControlPropertyKeys.WFTH_LADEN_DISP_WAITING_FOR_XPS_TO_DECK, null));
        }
      }
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }
    return workAssignment == null ? null : workAssignment.getWorkassignmentGkey();
  }

  /**
   * Creates a WorkAssignment for a CHE as instructed by ECS.
   * <p/>
   * If an active WA of the CHE already holds exactly the given WIs, its gkey is returned and no new WA is created.
   * Other active WAs of the CHE are cancelled unless one of their WIs has already been worked on.
   *
   * @param inUserContext         - The usercontext this request has been fired from.
   * @param inOutMessageCollector - A message collector to return messages to client
   * @param inCheShortName        - CHE short name to which this WorkAssignment is to be dispatched.
   * @param inWaMovePurpose       - The WaMovePurposeEnum of the WA to be created
   * @param inDispatchTime        - The Date and time of the dispatch
   * @param inWi1Gkey             - gkey of 1st WorkInstruction to be included in the WA
   * @param inUnit1Id             - Unit ID of 1st WI (not checked if null)
   * @param inWi2Gkey             - gkey of 2nd WI to be included in the WA
   * @param inUnit2Id             - Unit ID of 2nd WI (not checked if null)
   * @return The gkey of the WA.
   */
  @Nullable
  public Serializable createWaOnDispatchByEcs(@NotNull UserContext inUserContext,
                                              @NotNull MessageCollector inOutMessageCollector,
                                              @NotNull String inCheShortName,
                                              @NotNull WaMovePurposeEnum inWaMovePurpose,
                                              @NotNull Date inDispatchTime,
                                              @Nullable Long inWi1Gkey,
                                              @Nullable String inUnit1Id,
                                              @Nullable Long inWi2Gkey,
                                              @Nullable String inUnit2Id) {
    Yard yard = ContextHelper.getThreadYard();
    assert yard != null;

    // The call description is built once and reused as the log line and as the detail of both
    // failure messages. Each failure appends its own reason to it.
    StringBuilder sb = new StringBuilder();
    sb.append("createWaOnDispatchByEcs(" + inCheShortName + ", " + inWaMovePurpose + ", " + inDispatchTime + ", WI1 gkey=" + inWi1Gkey + ", Unit1=" + inUnit1Id);
    if (inWi2Gkey != null || inUnit2Id != null) {
      sb.append(", WI2 gkey=" + inWi2Gkey + ", Unit2=" + inUnit2Id);
    }
    sb.append(")");

    // The CHE must exist in the thread yard and be configured as automated. Either failure adds a
    // SEVERE message and returns null before any WA is touched.
    Che che = getControlFinder().findCheByShortName(inCheShortName, yard);
    if (che == null) {
      sb.append(" failed: CHE with short name " + inCheShortName + " not found.");
      LOGGER.error(sb.toString());

      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ArgoPropertyKeys.XPE_CHE_NOT_FOUND, sb.toString(), new Object[]{inCheShortName});
      return null;
    }
    if (!che.isAutomatedChe()) {
      sb.append(" failed: " + che + " not configured as an automated CHE.");
      LOGGER.error(sb.toString());

      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.ERROR_CHE_NOT_AUTOMATED, sb.toString(), new Object[]{inCheShortName});
      return null;
    } else {
      LOGGER.info(sb.toString());
    }

    che.getCheTimeDispatch();
    // Active WAs are examined in list order. The first one that holds exactly the requested WIs
    // ends the method with its gkey, so WAs later in the list are neither examined nor cancelled.
    List<WorkAssignment> existingWas = getControlFinder().findActiveWAsForChe(che);
    for (WorkAssignment wa : existingWas) {
      if (waContainsAllOfTheWis(wa, inWi1Gkey, inWi2Gkey)) {
        //New WA is requested for the same WI as the existing one - just return the gkey
        LOGGER.warn("createWaOnDispatchByEcs() found existing " + ControlUtils.describeWaInclWi(wa)
                + " for the same WI(-s), will not create a new WA");
        return wa.getWorkassignmentGkey();
      } else {
        boolean wiHasBeenWorkedOn = false;
        for (WorkInstruction wi : ControlUtils.listWisForWa(wa)) {
          // A WI counts as worked on when it is being carried, or when its carry or put is
          // complete but the move as a whole is not. A WA with such a WI is kept next to the new
          // one.
          if (wi.isBeingCarried()
                  || wi.isCarryOrPutComplete() && !wi.isWiMoveComplete()) {
            LOGGER.warn("createWaOnDispatchByEcs() found existing " + ControlUtils.describeWaInclWi(wa)
                    + " for different WI(-s), " + wi.describeWi() + " has " + wi.getWiMoveStage() + ", will keep this WA");
            wiHasBeenWorkedOn = true;
            break;
          }
        }
        // A WA with different WIs and no work started gets a non-hard cancel request carrying the
        // WA_CANCELLED_ECS_DISPATCHED_NEW_MOVE_TO_CHE message, and the loop moves on.
        if (!wiHasBeenWorkedOn) {
          LOGGER.warn("createWaOnDispatchByEcs() found existing " + ControlUtils.describeWaInclWi(wa)
                  + " for different WI(-s), will proceed to cancel the existing WA, create a new one");
          getControlDispatcher().enqueueCancelRequest(wa, false,
                  ControlUtils.getMessage(ControlPropertyKeys.WA_CANCELLED_ECS_DISPATCHED_NEW_MOVE_TO_CHE, null));
        }
      }
    }
    // The dispatch time is stored on the CHE only after the existing WAs have been handled. The
    // new WA starts in UNKNOWN status with ECS dispatch type.
    che.setCheTimeDispatch(inDispatchTime);
    WorkAssignment wa = WorkAssignment.create(che, WaStatusEnum.UNKNOWN, inWaMovePurpose);
    wa.setWorkassignmentDispatchTypeEnum(WaDispatchTypeEnum.ECS);

    // Each given WI is attached with its optional unit check. A WI that is missing or does not
    // match only writes error details onto the WA; the WA is still created and its gkey returned.
    if (inWi1Gkey != null) {
      setWiDispatchedOnCheWa(wa, inWi1Gkey, inUnit1Id, true);
    }

    if (inWi2Gkey != null) {
      setWiDispatchedOnCheWa(wa, inWi2Gkey, inUnit2Id, true);
    }

    // The flush writes the new WA and the WI updates to the session's database before the DSPT EC
    // event is registered against the WA and the CHE's last known position.
    HibernateApi.getInstance().flush();
    getControlManager().registerEcEvent("DSPT", inDispatchTime, wa, che.getCheLastKnownLocPos());

    return wa.getWorkassignmentGkey();

  }


  /**
   * True only when the WA's WI keys are exactly the non-null gkeys given. Each given gkey is
   * removed from a copy of the WA's keys; a failed removal means a missing WI, and a leftover
   * means an extra one. Example: a WA holds {10, 11}. (10, null) leaves {11}, so false; (10, 11)
   * empties the set, so true; (10, 12) fails on 12. With both gkeys null, only a WA without WIs
   * matches.
   */
  private boolean waContainsAllOfTheWis(@NotNull WorkAssignment inWa, @Nullable Long inWi1Gkey, @Nullable Long inWi2Gkey) {
    Set<Serializable> existingWaWiGkeys = new HashSet<Serializable>(
            Arrays.asList(getControlFinder().findWorkInstructionKeysForWorkAssignment(inWa)));
    // The short-circuit && keeps the second removal from running once the first gkey is missing.
    boolean allItemsAccountedFor = (inWi1Gkey == null || existingWaWiGkeys.remove(inWi1Gkey))
            && (inWi2Gkey == null || existingWaWiGkeys.remove(inWi2Gkey));
    return allItemsAccountedFor && existingWaWiGkeys.isEmpty();
  }

  /**
   * Attaches one WI to the new ECS WA. If the WI is missing, or a unit ID is given and differs
   * from the WI's primary equipment ID, WA_ERROR_FINDING_SPECIFIED_WIS is written to the WA's
   * error details and the WI is not attached. The boolean parameter is not read in this method.
   */
  private void setWiDispatchedOnCheWa(@NotNull WorkAssignment inCheWa, @NotNull Long inWiGkey, @Nullable String inUnitId,
                                      boolean inIsN4ToCompleteMove) {

    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    if (wi == null) {
      LOGGER.error("createWaOnDispatchByEcs() found no WI for gkey = " + inWiGkey);
      inCheWa.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.WA_ERROR_FINDING_SPECIFIED_WIS, null));
      return;
    } else if (inUnitId != null && !inUnitId.equals(wi.getPrimaryEqId())) {
      LOGGER.error("createWaOnDispatchByEcs() found " + wi.describeWi() + " which does not match the supplied unit ID " + inUnitId);
      inCheWa.setWorkassignmentErrorDetails(ControlUtils.getMessage(ControlPropertyKeys.WA_ERROR_FINDING_SPECIFIED_WIS, null));
      return;
    }

    // The WI may still sit on another incomplete WA. That WA is cancelled only when it is not a
    // QC_MOVE and holds this single WI. Otherwise it stays, and the WI is simply re-pointed to the
    // new WA below.
    WorkAssignment existingWa = wi.getWiCheWorkAssignment();
    if (existingWa != null && existingWa.isWorkAssignmentIncomplete()) {
      LOGGER.warn("createWaOnDispatchByEcs() replacing " + ControlUtils.describeWaInclWi(existingWa) + " of " + wi.describeWi() + " with the new " + inCheWa.describeWa());

      if (existingWa.getWorkassignmentMovePurposeEnum() != WaMovePurposeEnum.QC_MOVE) {
        List<Serializable> wiGkeys = Arrays.asList(getControlFinder().findWorkInstructionKeysForWorkAssignment(existingWa));
        if (wiGkeys.size() == 1) {
          String reason = ControlUtils.getMessage(ControlPropertyKeys.WA_CANCELLED_ECS_DISPATCHED_WI_TO_DIFF_CHE, null);
          // The cancel reason tells a re-dispatch to the same CHE apart from a dispatch to a
          // different CHE.
          if (existingWa.getWorkassignmentChe().equals(inCheWa.getWorkassignmentChe())) {
            reason = ControlUtils.getMessage(ControlPropertyKeys.WA_CANCELLED_ECS_REDISPATCHED_WI_TO_SAME_CHE, null);
          }
          getControlDispatcher().enqueueCancelRequest(existingWa, false, reason);
        }
      }
    }
    // The WI is linked to the new WA even when an older WA was kept, so from here on the WI refers
    // only to the new WA.
    wi.updateWiCheWorkAssignment(inCheWa);

    // only a system bypass suspension is resumed here
    if (wi.getWiSuspendState() != WiSuspendStateEnum.NONE) {
      if (wi.getWiSuspendState() == WiSuspendStateEnum.SYSTEM_BYPASS) {
        wi.updateWiSuspendState(WiSuspendStateEnum.NONE);
      } else {
        LOGGER.warn("createWaOnDispatchByEcs() will not resume " + wi.describeWi() + " with " + wi.getWiSuspendState());
      }
    }

    // The WI's dispatch fields are updated last, with the new WA's CHE and move purpose, once the
    // WA link and the suspend state are settled.
    getControlDispatcher().updateWorkInstructionDispatchFields(wi, inCheWa.getWorkassignmentChe(), inCheWa.getWorkassignmentMovePurposeEnum());
  }

  /**
   * Refines the given work instructions through the XDEcMessageHandler.
   *
   * @param inOutMessageCollector Message collector
   * @param inWi1Gkey - gkey of the WI to refine
   * @param inWi2Gkey - gkey of the twin WI to refine, if any
   * @return - the result of the refinement; false if the first WorkInstruction could not be found
   */
  public @NotNull
  Boolean refineWis(@NotNull UserContext inUserContext,
                    @NotNull MessageCollector inOutMessageCollector,
                    @Nullable Long inWi1Gkey,
                    @Nullable Long inWi2Gkey) {

    WorkInstruction wi1 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWi1Gkey);
    if (wi1 == null) {
      LOGGER.error("refineWis() found no WI for gkey = " + inWi1Gkey);
      return false;
    }
    WorkInstruction wi2 = null;
    if (inWi2Gkey != null) {
      wi2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWi2Gkey);
      // A missing twin only produces a warning; refinement goes on with a null second WI.
      if (wi2 == null) {
        LOGGER.warn("refineWis() Twin:  found no WI for gkey = " + inWi2Gkey);
      }
    }

    // The handler bean is fetched by name on each call, and its Boolean result is returned
    // unchanged.
    XDEcMessageHandler ecMessageHandler = (XDEcMessageHandler) Roastery.getBean("XDEcMessageHandler");
    return ecMessageHandler.refineWorkInstructions(wi1, wi2);
  }

  /**
   * Creates a rehandle for the blocking unit of the given target work instruction.
   *
   * @param inOutMessageCollector
   * @param inBlockingUnitId The unit id of the blocking container
   * @param inRehandleTargetWiGkey    The gkey of the WI that is blocked
   * @return the result of the rehandle, or 0 if the target WI is not found
   */
  public @NotNull
  Long createRehandleWi(@NotNull UserContext inUserContext,
                        @NotNull MessageCollector inOutMessageCollector,
                        @NotNull String inBlockingUnitId,
                        @NotNull Serializable inRehandleTargetWiGkey) {
    // 0 is returned when the target WI cannot be found; otherwise the handler's result is passed
    // through.
    Long rehandleWiGKey = 0L;

    // The key is cast to Long, so a Serializable of any other type fails with ClassCastException
    // before the lookup.
    Long targetWiGkey = (Long) inRehandleTargetWiGkey;
    WorkInstruction targetWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, targetWiGkey);
    if (targetWi == null) {
      LOGGER.error("createRehandleWi() found no WI for gkey = " + targetWiGkey);
      return rehandleWiGKey;
    }
    // Handles the block-- create the rehandle
    XDEcMessageHandler ecMessageHandler = (XDEcMessageHandler) Roastery.getBean("XDEcMessageHandler");
    return ecMessageHandler.rehandleContainer(inBlockingUnitId, targetWi);
  }

  /**
   * Finds the bin by internal slot name within the STOWAGE_CONTAINERS context of the thread yard's
   * bin model. The move kinds are recorded against the yard hydrated from the given gkey, so the
   * bin and the yard come from two separate sources. Returns the number of bins that
   * createOrUpdateMoveKindsAllowed reports as updated.
   */
  @Override
  public Integer setMoveKindsAllowedOnBin(@NotNull UserContext inUserContext,
                                          @NotNull MessageCollector inOutMessageCollector,
                                          @NotNull String inBinName,
                                          @NotNull Collection<WiMoveKindEnum> inMoveKinds,
                                          @NotNull Serializable inYardGkey) {
    YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
    AbstractBin bin = model.findDescendantBinFromInternalSlotString(inBinName, BinContext.findBinContext("STOWAGE_CONTAINERS"));
    Yard yard = Yard.hydrate(inYardGkey);
    int updated = MoveKindAllowed.createOrUpdateMoveKindsAllowed(bin, inMoveKinds, yard);
    LOGGER.debug("Successfully updated " + updated + " bins with move kinds " + inMoveKinds);
    return updated;
  }

  /**
   * Copies the manager's messages into the caller's collector. Returns true unless the manager's
   * own collector holds a WARNING-level message. Messages already in the caller's collector do not
   * change the result, though they do trigger the debug log.
   */
  @Override
  public Boolean isExpeditableWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWaGkey) {
    MessageCollector mc = getControlManager().isExpeditableWorkAssignment((WorkAssignment) HibernateApi.getInstance().load(WorkAssignment.class, inWaGkey));
    MessageCollectorUtils.appendMessages(inOutMessageCollector, mc);
    if (inOutMessageCollector.getMessageCount() > 0) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("isExpeditableWorkAssignment: " + inOutMessageCollector);
      }
    }
    return !mc.containsMessageLevel(MessageLevel.WARNING);
  }

  /**
   * Publishes an ECI_EXPEDITE_WORKASSIGNMENT bus event keyed by the WA gkey instead of expediting
   * here. The response goes to the shared static logging handler, wrapped with the timing
   * callback. The caller's collector is not passed along and receives nothing from this method.
   */
  @Override
  public void expediteWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inExpeditableWaGkey) {
    IEventBusClient eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
    Map<MetafieldId, Serializable> eventAttributes = new HashMap<MetafieldId, Serializable>();
    eventAttributes.put(ArgoField.WORKASSIGNMENT_GKEY, inExpeditableWaGkey);

    eventBusClient.publish(
            new BaseBusEvent(inUserContext, BusEventTypeEnum.ECI_EXPEDITE_WORKASSIGNMENT.getName(), "WorkAssignment",
                    ArgoField.WORKASSIGNMENT_GKEY, eventAttributes),
            null,
            new TimingEventBusResponseHandlerWrapper(LOGGING_EVENTBUS_RESPONSEHANDLER,
                    LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK));
  }

  /**
   * Loads the WI, lets the manager update its move to the apron, and returns the primary key of
   * the WI the manager returns, or null when it returns none.
   */
  public Serializable updateMoveToApron(@NotNull UserContext inUserContext,
                                        @NotNull MessageCollector inOutMessageCollector,
                                        @NotNull Long inWiGkey) {
    WorkInstruction wi = getControlManager().updateMoveToApron((WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, inWiGkey));
    if (wi != null) {
      return wi.getPrimaryKey();
    }
    return null;
  }

  /**
   * An unknown or null CHE gkey is logged and ignored. When inDontCancelIfLaden is true and
   * ControlUtils reports the CHE as laden, nothing is cancelled and no message is added. Otherwise
   * the dispatcher cancels the CHE's WAs with the given reason.
   */
  @Override
  public void cancelCheWorkAssignments(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                       @NotNull final Long inCheGkey, @NotNull final Boolean inDontCancelIfLaden, @NotNull String inReason) {
    Che che = null;
    if (inCheGkey != null) {
      che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
    }

    if (che == null) {
      LOGGER.warn("Could not find CHE with gkey " + inCheGkey);
      return;
    }

    LOGGER.info("Cancelling WorkAssignments for " + che + " with inDontCancelIfLaden=" + inDontCancelIfLaden);
    // Unboxing inDontCancelIfLaden means a null Boolean would throw here.
    if (inDontCancelIfLaden && ControlUtils.isTheCheLaden(che)) {
      LOGGER.warn("CHE is LADEN and Cancel requested if NOT LADEN, will not cancel WAs");
      return;
    }

    try {
      getControlDispatcher().cancelCheWorkAssignments(che, false, inReason);
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.appendMessage(inBizViolation);
    }
  }

  /**
   * Registers an EC event for a CHE after filtering out redundant ones. SUTS and AVAL are dropped
   * when the CHE is already WORKING or ONLINEREPAIR. Example: AVAL for a WORKING CHE returns
   * without registering, while AVAL for a CHE in any other status is registered. Duplicate
   * suppression is left to the manager through the flag.
   */
  public void registerEcEvent(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                              @NotNull Long inCheGkey, @NotNull String inEcEventName,
                              Date inEventTime, boolean inSuppressDuplicates) {
    Che che = null;
    if (inCheGkey != null) {
      che = (Che) HibernateApi.getInstance().get(Che.class, inCheGkey);
    }

    if (che == null) {
      LOGGER.warn("Could not find CHE with gkey " + inCheGkey);
      return;
    }

    if (("SUTS".equals(inEcEventName) || "AVAL".equals(inEcEventName))
            && (CheStatusEnum.WORKING.equals(che.getCheStatusEnum()) || CheStatusEnum.ONLINEREPAIR.equals(che.getCheStatusEnum()))) { //do not register if the CHE is already working or in online repair
      return;
    }

    if ("SUMA".equals(inEcEventName) && (CheStatusEnum.MANUAL.equals(che.getCheStatusEnum()))) {
      // No need to register SUMA (setOperationMode=Manual) if the CHE is already in manual mode.
      return;
    }
    LOGGER.info("Register EcEvent for Che" + che + " with type:" + inEcEventName);

    getControlManager().registerEcEvent(inEcEventName, inEventTime, che, inSuppressDuplicates);
  }

  /**
   * Registers an EC event for a QC found through the proxy short-name lookup. The event is stamped
   * with the current time, not a time supplied by the caller. An unknown QC adds a SEVERE message.
   */
  public void registerCasUnitEcEvent(@NotNull final UserContext inUserContext,
                                     @NotNull final MessageCollector inOutMessageCollector,
                                     @NotNull final String inQcId,
                                     @NotNull final String inEcEventName,
                                     @Nullable final String inUnitReference,
                                     @Nullable final String inUnitId) {
    Che qc = Che.findCheByShortNameProxy(inQcId);
    if (qc == null) {
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE,
              ArgoPropertyKeys.REFERENCED_ENTITY_NOT_FOUND, null, new Object[]{"QC short name", inQcId});
      return;
    }

    getControlManager().registerEcEvent(
            inEcEventName,
            new Date(),
            qc,
            inUnitReference,
            inUnitId);
  }

  /**
   * Resolves the unit reference, either as given or read from the visit, finds the QC_MOVE WA
   * through EC events, then lets the manager validate and record the transfer. Every failure path
   * appends WA_IS_NULL_FOR_UNIT_REFERENCE or the manager's violation and returns false.
   */
  @NotNull
  public Boolean validateAndRecordUnitTransferAllowed(@NotNull UserContext inUserContext,
                                                      @NotNull MessageCollector inOutMessageCollector,
                                                      @Nullable String inUnitReference, @Nullable Long inUfvGkey,
                                                      @NotNull EciCraneLiftMode inCraneLiftMode) {

    UnitFacilityVisit ufv = null;
    Double measuredWeight = null;
    // NOM20 is the length passed to the manager when no visit gkey is given; in that case the
    // measured weight also stays null.
    EquipNominalLengthEnum containerLength = EquipNominalLengthEnum.NOM20;

    if ((inUnitReference == null) && (inUfvGkey == null)) {
      LOGGER.error("validateAndRecordUnitTransferAllowed: Both inUnitReference and inUfvGkey are null. " +
              "At least one of them should not be null");
      inOutMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.WA_IS_NULL_FOR_UNIT_REFERENCE, null, inUnitReference));
      return false;
    }

    // If the unitRefNbr is passed then use it otherwise get it from UFV
    String unitReference = inUnitReference;
    if (unitReference == null) {
      ufv = UnitFacilityVisit.hydrate(inUfvGkey);
      unitReference = ufv.getUfvCasUnitReference();
      if (unitReference == null) {
        LOGGER.error("validateAndRecordUnitTransferAllowed: The unit reference for " +
                "UnitFacilityVisit[gkey=" + inUfvGkey + "] is null");
        inOutMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.WA_IS_NULL_FOR_UNIT_REFERENCE, null, unitReference));
        return false;
      }
    }

    WorkAssignment workAssignment = getControlFinder().findWaFromEcEvents(unitReference, WaMovePurposeEnum.QC_MOVE);

    if (workAssignment == null) {
      LOGGER.warn("validateAndRecordUnitTransferAllowed: No work assignment found for unit " +
              "reference[" + unitReference + "]");
      inOutMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.WA_IS_NULL_FOR_UNIT_REFERENCE, null, unitReference));
      return false;
    }

    // Weight and length are read only when a visit gkey is given. A visit hydrated earlier to read
    // the reference is reused instead of being hydrated twice.
    if (inUfvGkey != null) {
      if (ufv == null) {
        ufv = UnitFacilityVisit.hydrate(inUfvGkey);
      }
      if (ufv != null) {
        measuredWeight = ufv.getUfvUnit().getUnitGoodsAndCtrWtKg();
        containerLength = ufv.getUfvUnit().getPrimaryEq().getEqEquipType().getEqtypNominalLength();
      }
    }

    try {
      return getControlManager().validateAndRecordUnitTransferAllowed(
              TransferAllowedValidatorPropertyMappings.OcrEvent.UNIT_CAPTURE_UPDATE, unitReference, workAssignment,
              ufv, containerLength, measuredWeight, inCraneLiftMode, null);
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.appendMessage(inBizViolation);
    }

    return false;
  }

  /**
   * Resolves the unit reference the same way as validateAndRecordUnitTransferAllowed but does no
   * validation. When a QC_MOVE WA exists, it registers a TROK EC event on that WA, stamped now,
   * and returns true.
   */
  @NotNull
  public Boolean setUnitTransferAllowedFlag(@NotNull UserContext inUserContext,
                                            @NotNull MessageCollector inOutMessageCollector,
                                            @Nullable String inUnitReference, @Nullable Long inUfvGkey) {

    if ((inUnitReference == null) && (inUfvGkey == null)) {
      LOGGER.error("setUnitTransferAllowedFlag: Both inUnitReference and inUfvGkey are null. " +
              "At least one of them should not be null");
      inOutMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.WA_IS_NULL_FOR_UNIT_REFERENCE, null, inUnitReference));
      return false;
    }

    // If the unitRefNbr is passed then use it otherwise get it from UFV
    String unitReference = inUnitReference;
    if (unitReference == null) {
      UnitFacilityVisit unitFacilityVisit = UnitFacilityVisit.hydrate(inUfvGkey);
      unitReference = unitFacilityVisit.getUfvCasUnitReference();
      if (unitReference == null) {
        LOGGER.error("setUnitTransferAllowedFlag: The unit reference for UnitFacilityVisit[gkey=" + inUfvGkey + "] is null");
        inOutMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.WA_IS_NULL_FOR_UNIT_REFERENCE, null, unitReference));
        return false;
      }
    }

    final WorkAssignment workAssignment = getControlFinder().findWaFromEcEvents(unitReference, WaMovePurposeEnum.QC_MOVE);

    // With no WA for the reference, a warning is logged, WA_IS_NULL_FOR_UNIT_REFERENCE is
    // appended, and the result is false.
    if (workAssignment != null) {
      getControlManager().registerEcEvent("TROK", new Date(), workAssignment, unitReference, null, null, false, null);
      LOGGER.info("setUnitTransferAllowedFlag: The transfer allowed flag was explicitly set by user "
              + " for unit reference[" + unitReference + "]");
      return true;
    }

    LOGGER.warn("setUnitTransferAllowedFlag: No work assignment found for unit reference[" + unitReference + "]");
    inOutMessageCollector.appendMessage(BizViolation.create(ControlPropertyKeys.WA_IS_NULL_FOR_UNIT_REFERENCE, null, unitReference));

    return false;
  }

  /**
   * Hydrates the WA and returns the manager's verdict on whether it can be cancelled as an AGV WA.
   */
  @Override
  public @Nullable
  Boolean isCancellableAgvWorkAssignment(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWaGkey) {
    WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
    return getControlManager().isCancellableAgvWorkAssignment(wa);
  }

  /**
   * Cancels AGV or autotruck WAs on user request with respect to a crane. Every active WA of the
   * CHE that holds a vessel discharge WI tied to the given crane is collected; if none is, only
   * the requested WA is cancelled. Example: the CHE holds WA A with a discharge WI for crane 7 and
   * WA B with a load, and the user asks to cancel B with crane 7; only A is sent. A CHE of any
   * other kind gives an empty list.
   */
  @SuppressWarnings("unchecked")
  public List<Long> cancelAgvWorkAssignment(@NotNull final UserContext inUserContext,
                                            @NotNull final MessageCollector inOutMessageCollector,
                                            @NotNull final Long inCraneGkey,
                                            @NotNull final Long inWaGkey) {
    final WorkAssignment agvWa = WorkAssignment.hydrate(inWaGkey);

    List<Long> candidateWorkAssignmentsForCancel = new ArrayList<Long>();

    //First check if we are cancelling an AGV WA
    Che che = agvWa.getWorkassignmentChe();
    if (!che.isAgvOrAutoTruck()) {
      LOGGER.warn("Che kind is not AGV/autotruck. Will not attempt to cancel WorkAssignemnt " + agvWa.toString());
      return candidateWorkAssignmentsForCancel;
    }

    //Now, see if the WorkInstruction(s) on this WA can be served by the Crane whose WA the user is cancelling. If yes, then only cancel it
    final IEciServiceInvoker eciServiceInvoker = (IEciServiceInvoker) PortalApplicationContext.getBean("eciServiceInvoker");
    List<WorkAssignment> workAssignments = getControlFinder().findActiveWAsForChe(che);
    for (WorkAssignment wa : workAssignments) {
      List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Considering WorkAssignment " + wa.describeWa() + " for cancellation. It has WIs " + workInstructions);
      }
      for (WorkInstruction wi : workInstructions) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Checking WorkInstruction " + wi.describeWi() + " for crane");
        }
        if (!WiMoveKindEnum.VeslDisch.equals(wi.getWiMoveKind())) {
          continue;
        }
        // The crane is taken from the WI's CHE WA when one is set. Otherwise it is looked up in
        // the thread yard by the WI's fetch CHE id.
        String cheName = wi.getMvhsFetchCheId();
        Che crane = (wi.getWiCheWorkAssignment() != null) ? wi.getWiCheWorkAssignment().getWorkassignmentChe() : null;
        if (crane == null) {
          crane = Che.findCheByShortName(cheName, ContextHelper.getThreadYard());
        }
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("WorkInstruction has crane " + crane + " and move kind " + wi.getWiMoveKind());
        }
        if (crane != null && crane.getCheGkey().equals(inCraneGkey)) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding WorkAssignment " + wa.describeWa() + " to list for cancellation.");
          }
          candidateWorkAssignmentsForCancel.add(wa.getWorkassignmentGkey());
          // One matching discharge WI is enough; break moves on to the next WA, so each WA is
          // added at most once.
          break;
        }
      }
    }

    // The fallback keeps the requested WA in the result when no crane match is found.
    if (candidateWorkAssignmentsForCancel.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Could not determine WorkAssignments to cancel. Only cancelling the one specified: " + agvWa.describeWa());
      }
      candidateWorkAssignmentsForCancel.add(agvWa.getWorkassignmentGkey());
    }

    // Each WA is hydrated again for the info log, and then a cancel request is enqueued through
    // the ECI service invoker. The request gives AGV as the CHE kind, autotrucks included, and
    // "User Initiated Cancel" as the reason.
    for (Long waGkeyToCancel : candidateWorkAssignmentsForCancel) {
      WorkAssignment waToCancel = WorkAssignment.hydrate(waGkeyToCancel);
      LogUtils.forceLogAtInfo(LOGGER, "Cancelling " + ControlUtils.describeWaInclWi(waToCancel) + " on user request.");
      //Notify the ECI (ECS) AGV driver to cancel the WA
      eciServiceInvoker.enqueueWaCancelRequest(inUserContext, waGkeyToCancel, CheKindEnum.AGV, "User Initiated Cancel", false);
    }
    return candidateWorkAssignmentsForCancel;
  }

  /**
   * Returns the distinct unit IDs of the WA's WIs, read through the compound WI-to-visit-to-unit
   * field. WIs that share a unit add one entry.
   */
  public Set<String> findUnitsByWorkAssignment(UserContext inUserContext, MessageCollector inOutMessageCollector, Serializable inWorkAssignmentGKey) {
    Set<String> unitIds = new HashSet<String>();
    List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(WorkAssignment.hydrate(inWorkAssignmentGKey));

    for (WorkInstruction wi : wiList) {
      unitIds.add((String) wi.getFieldString(ControlCompoundField.WI_UYV_UFV_UNIT_ID));
    }

    return unitIds;
  }

  /**
   * Takes the unit gkey from the first row of the inventory facade's query for active visits in
   * the yard. An empty result, a non-Serializable value, or a violation gives null. The violation
   * is only logged; nothing is added to the collector.
   */
  public Serializable findActiveUnitByContainerId(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, String inContainerId) {
    final IInventoryBizFacade invBizFacade = getInventoryBizFacade();
    try {
      QueryResult qr = invBizFacade.findActiveUfvsInYard(inUserContext, inContainerId);
      if (qr.getCurrentResultCount() <= 0) {
        return null;
      }
      Object value = qr.getValue(qr.getFirstResult(), UnitField.UFV_UNIT_GKEY);
      if (!(value instanceof Serializable)) {
        return null;
      }
      return (Serializable) value;
    } catch (BizViolation inBizViolation) {
      LOGGER.error("Failed to find an active unit for container Id = " + inContainerId);
    }
    return null;
  }

  /**
   * Cancels a WA's dispatch only for automated CHEs. WAs with no CHE, or with a non-automated CHE,
   * are logged and left alone. Statuses other than PENDING_DISPATCH or UNKNOWN still go ahead,
   * after a warning.
   */
  public void cancelDispatch(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWorkAssignmentGkey, String inReason) {
    WorkAssignment wa = WorkAssignment.hydrate(inWorkAssignmentGkey);
    Che che = wa.getWorkassignmentChe();

    if (che == null) {
      LOGGER.error("No CHE found on " + wa.describeWa() + ". No cancel action will be performed");
      return;
    }

    if (!che.isAutomatedChe()) {
      LOGGER.error(che.toString() + " not automated. No cancel action will be performed");
      return;
    }

    if (!WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())
            && !WaStatusEnum.UNKNOWN.equals(wa.getWorkassignmentStatusEnum())) {
      // warn if the WA is cancelled manually when status is neither PENDING_DISPATCH nor UNKNOWN
      LOGGER.warn("Canceling " + wa.getWorkassignmentStatusEnum().getName() + " " + wa.describeWa() + " outside the workflow.");
    }

    try {

      // AHT scheduling fields are cleared first, when ControlUtils finds it needed, and then the
      // dispatcher cancels with the current time as the cancel time.
      ControlUtils.cancelAhtSchedulingFieldsIfNeeded(wa);

      getControlDispatcher().cancelDispatch(wa, inReason, new Date());
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }

  }


  /**
   * Diverts a WI whose carry is underway to a new yard slot. The checks run in order: WI found,
   * stage CARRY_UNDERWAY, work queue found, position built from the slot with the visit's basic
   * length. Each failed check adds a BizFailure and stops.
   */
  @Override
  public void unDispatchAndAssignNewYardMove(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                             @NotNull final Serializable inWorkInstructionGkey, @NotNull final Serializable inWorkInstructionPkey,

                                             @NotNull final Long inWorkQueueGkey, @NotNull final Long inWorkQueuePkey,
                                             @NotNull final String inNewSlot) {
    try {
      final WorkInstruction wi = getWorkFinder().findWorkInstructionByGkeyOrPkey(inWorkInstructionGkey, inWorkInstructionPkey);
      if (wi == null) {
        inOutMessageCollector.appendMessage(BizFailure.create("WorkInstruction with Gkey: " + inWorkInstructionGkey.toString() + " or with Pkey: " + inWorkInstructionPkey.toString() + " Is Not Found"));
        return;
      }
      if (wi.getWiMoveStage() != WiMoveStageEnum.CARRY_UNDERWAY) {
        inOutMessageCollector.appendMessage(BizFailure.create("Plan for " + wi.getPrimaryEqId() + " has wrong move stage: "
                + wi.getWiMoveStage().getName() + ", only CARRY_UNDERWAY are allowed for inserting new yard move "
                + "to divert AGV"));
        return;
      }
      // The work queue is used only on the vessel load path below, but it is required for every
      // move kind.
      final WorkQueue wq = getControlFinder().findWorkQueueByGkeyOrPkey(inWorkQueueGkey, inWorkQueuePkey);
      if (wq == null) {
        inOutMessageCollector.appendMessage(BizFailure.create("WorkQueue with Gkey: " + inWorkQueueGkey.toString() + " or with Pkey: " + inWorkQueuePkey.toString() + " Is Not Found"));
        return;
      }
      final LocPosition newPlannedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inNewSlot, null, wi.getWiUfv().getBasicLength(), true);
      if (newPlannedPosition == null) {
        inOutMessageCollector.appendMessage(BizFailure.create("Planned Position Can't Be Created for Slot: " + inNewSlot));
        return;
      }

      // Vessel loads are not re-positioned here; the dispatcher undispatches them and assigns a
      // new yard move to the given queue.
      if (wi.getWiMoveKind() == WiMoveKindEnum.VeslLoad) {
        // Vessel Load: undispatch and assign a new yard move
        getControlDispatcher().unDispatchLoadAndAssignNewYardMove(wi, wq, newPlannedPosition);
        return;
      }
      // Yard moves and vessel or rail discharges only get their planned position replaced, and the
      // WI is saved and flushed immediately. Every other move kind is rejected with a BizFailure.
      if (wi.getWiMoveKind() == WiMoveKindEnum.YardMove || wi.getWiMoveKind() == WiMoveKindEnum.VeslDisch
              || wi.getWiMoveKind() == WiMoveKindEnum.RailDisch) {
        LOGGER.info("Updating " + wi.describeWi() + " position to " + newPlannedPosition);
        wi.updateWiPosition(newPlannedPosition);
        HibernateApi.getInstance().saveOrUpdate(wi);
        HibernateApi.getInstance().flush();
        return;
      } else {
        inOutMessageCollector.appendMessage(BizFailure.create(wi.getPrimaryEqId() + " has wrong move type " + wi.getWiMoveKind().getName() +
                ", Either VESSEL LOAD or VESSEL/RAIL DISCHARGE or YARD MOVE are allowed for inserting new yard move to divert AGV"));
        return;
      }
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }
  }


  /**
   * Checks whether the unit of the given work instruction has a tank as primary equipment.
   *
   * @param inUserContext         The invocation context
   * @param inOutMessageCollector Message collector
   * @param inWiGkey              The gkey of the WorkInstruction
   */
  public Boolean isWiForTank(@NotNull UserContext inUserContext,
                             @NotNull MessageCollector inOutMessageCollector,
                             @NotNull Serializable inWiGkey) {
    WorkInstruction workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
    // Guava's checkNotNull throws NullPointerException with the formatted WI gkey when the WI is
    // missing, so this case is not reported through the collector.
    Preconditions.checkNotNull(workInstruction, "WI(%s) is null", inWiGkey);
    final UnitFacilityVisit unitFacilityVisit = workInstruction.getWiUfv();
    // A WI with no visit, or a visit with no unit, is reported as not a tank.
    if (unitFacilityVisit != null) {
      Unit unit = unitFacilityVisit.getUfvUnit();
      if (unit != null && unit.isPrimaryEqTank()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("is equipment type a tank type for %s", workInstruction));
        }
        return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }

  /**
   * Checks that both barge work queues and the WI exist; each missing one adds a BizFailure and
   * stops. The manager then merges the queues using the primary and secondary ratios and writes
   * its own messages to the collector. A WI lookup violation is logged and registered.
   */
  @Override
  public void mergeWorkQueuesWithRatioForDoubleBanking(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                                                       @NotNull Long inPrimaryWQGKey, @NotNull Long inPrimaryWQPkey,
                                                       @NotNull Long inSecondaryWQGKey, @NotNull Long inSecondaryWQPKey,
                                                       @NotNull Long inWIGkey,
                                                       @NotNull Long inWIPKey, int inPrimaryRatio, int inSecondaryRatio) {

    WorkQueue firstBargeWorkQueue = getControlFinder().findWorkQueueByGkeyOrPkey(inPrimaryWQGKey, inPrimaryWQPkey);
    if (firstBargeWorkQueue == null) {
      inOutMessageCollector.appendMessage(BizFailure.create("First Barge WorkQueue with WQPKey: " + inPrimaryWQPkey + " and WQGKey: " + inPrimaryWQGKey.toString() + " Is Not Found"));
      return;
    }

    WorkQueue secondBargeWorkQueue = getControlFinder().findWorkQueueByGkeyOrPkey(inSecondaryWQGKey, inSecondaryWQPKey);
    if (secondBargeWorkQueue == null) {
      inOutMessageCollector.appendMessage(BizFailure.create("Second Barge WorkQueue with WQPkey: " + inSecondaryWQPKey + " and WQGKey: " + inSecondaryWQGKey.toString() + " Is Not Found"));
      return;
    }

    // The WI keys are converted to strings for the work finder, and the same strings are used in
    // the error log below.
    String wiGKey = inWIGkey.toString();
    String wiPKey = inWIPKey.toString();

    try {
      final WorkInstruction wi = getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGKey, wiPKey);
      if (wi == null) {
        inOutMessageCollector.appendMessage(BizFailure.create("WorkInstruction with Gkey: " + inWIGkey.toString() + " or with Pkey: " + inWIPKey.toString() + " Is Not Found"));
        return;
      }

      getControlManager().mergeWorkQueuesWithRatio(firstBargeWorkQueue, secondBargeWorkQueue, wi, inPrimaryRatio, inSecondaryRatio, inOutMessageCollector);

    } catch (BizViolation bizViolation) {
      LOGGER.error(String.format("Error finding work instruction with WI-GKEY: %s and WI-PKey: %s", wiGKey, wiPKey), bizViolation);
      inOutMessageCollector.registerExceptions(bizViolation);
    }
  }

  /**
   * Counterpart of the merge. It finds the primary barge queue and the selected WI, reporting a
   * BizFailure when either is missing, and asks the manager to split the queue given that WI.
   */
  @Override
  public void revertMergedWorkQueuesForDoubleBanking(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                                                     @NotNull Long inPrimaryWQGKey, @NotNull Long inPrimaryWQPKey,
                                                     @NotNull Long inSelectedWIGKey, @NotNull Long inSelectedWIPKey) {

    WorkQueue firstBargeWorkQueue = getControlFinder().findWorkQueueByGkeyOrPkey(inPrimaryWQGKey, inPrimaryWQPKey);
    if (firstBargeWorkQueue == null) {
      inOutMessageCollector.appendMessage(BizFailure.create("First Barge WorkQueue with WQPKey: " + inPrimaryWQPKey + " and WQGKey: " + inPrimaryWQGKey.toString() + " Is Not Found"));
      return;
    }

    String wiGKey = inSelectedWIGKey.toString();
    String wiPKey = inSelectedWIPKey.toString();

    try {
      final WorkInstruction wi = getWorkFinder().findWorkInstructionByGkeyOrPkey(wiGKey, wiPKey);
      if (wi == null) {
        inOutMessageCollector.appendMessage(BizFailure.create("WorkInstruction with Gkey: " + inSelectedWIGKey.toString() + " or with Pkey: " + inSelectedWIPKey.toString() + " Is Not Found"));
        return;
      }

      getControlManager().splitWorkQueue(inOutMessageCollector, firstBargeWorkQueue, wi);
    } catch (BizViolation bizViolation) {
      LOGGER.error(String.format("Error finding work instruction with WI-GKEY: %s and WI-PKey: %s", wiGKey, wiPKey), bizViolation);
      inOutMessageCollector.registerExceptions(bizViolation);
    }

  }

  /**
   * Returns true and clears the visit's CAS identification info when its last known position is a
   * protected yard position, and false for any other position. A null visit gives true without
   * clearing anything.
   */
  @Override
  public Boolean isProtectedPosition(@NotNull UserContext inUserContext, @NotNull Long inUfvGkey) {
    UnitFacilityVisit unitFacilityVisit = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, inUfvGkey);
    if (unitFacilityVisit != null) {
      LocPosition oldPosition = unitFacilityVisit.getUfvLastKnownPosition();
      if (oldPosition.isProtectedYardPosition()) {
        //Clear the CAS identification info on the UFV
        unitFacilityVisit.clearCasIdentificationInfo();
        return true;
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the primary key of the unit's currently active facility visit.
   */
  @Override
  public java.io.Serializable findUfvGkeyFromUnitGkey(@NotNull UserContext userContext, @NotNull java.io.Serializable inUnitGkey) {
    Unit unit = Unit.hydrate(inUnitGkey);
    UnitFacilityVisit unitFacilityVisit = unit.getUnitActiveUfvNowActive();
    return unitFacilityVisit.getPrimaryKey();
  }

  /**
   * An unknown short name counts as unavailable and gives true. Otherwise the manager decides from
   * the CHE's status.
   */
  @Override
  public Boolean isCHEUnavailable(@NotNull UserContext inUserContext, @NotNull MessageCollector inMc, @NotNull String inCheShortName) {
    Serializable cheGkey = findCheByShortName(inUserContext, inMc, inCheShortName);
    if (cheGkey != null) {
      return getControlManager().isCHEStatusUnavailable(cheGkey);
    }
    return true;
  }

  /**
   * Copies each crane instruction of the queue into a CraneInstruction value object, in the order
   * findCraneInstructionsForWorkQueue returns them. The work queue is exposed as gkey, name and
   * pkey, in the same fields that updateCraneInstructions reads back. An unknown queue adds
   * WQ_NOT_FOUND_GKEY_PKEY and returns an empty array.
   */
  @Override
  @SuppressWarnings("unchecked")
  public ValueHolder[] getCraneInstructionsForWq(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @Nullable Long inWqGkey, @Nullable Long inWqPkey) {
    WorkQueue wq = getControlFinder().findWorkQueueByGkeyOrPkey(inWqGkey, inWqPkey);
    if (wq == null) {
      inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY, null, new Object[]{inWqGkey, inWqPkey});
      return new ValueHolder[0];
    }
    List<CraneInstruction> craneInstructions = CraneInstruction.findCraneInstructionsForWorkQueue(wq);
    ValueHolder[] valueHolder = new ValueHolder[craneInstructions.size()];
    int i = 0;
    for (CraneInstruction ci : craneInstructions) {
      ValueObject vao = new ValueObject("CraneInstruction");
      vao.setFieldValue(ControlField.CI_SLOT_LOC_ID, ci.getCiSlotLocId());
      vao.setFieldValue(ControlField.CI_SLOT_NAME, ci.getCiSlotName());
      vao.setFieldValue(ControlField.CI_SLOT_SEQUENCE, ci.getCiSlotSequence());
      vao.setFieldValue(ControlField.CI_WORK_QUEUE, ci.getCiWorkQueue().getWqGkey());
      vao.setFieldValue(ControlBizMetafield.CI_WORK_QUEUE_NAME, ci.getCiWorkQueue().getWqName());
      vao.setFieldValue(ControlBizMetafield.CI_WORK_QUEUE_PKEY, ci.getCiWorkQueue().getWqPkey());
      vao.setFieldValue(ControlField.CI_STATUS, ci.getCiStatus());
      vao.setFieldValue(ControlField.CI_SLOT_TWIN_WITH, ci.getCiSlotTwinWith());
      vao.setFieldValue(ControlField.CI_SLOT_IS_TANDEM_WITH_NEXT, ci.getCiSlotIsTandemWithNext());
      vao.setFieldValue(ControlField.CI_SLOT_IS_TANDEM_WITH_PREVIOUS, ci.getCiSlotIsTandemWithPrevious());
      vao.setFieldValue(ControlField.CI_SUSPEND_STATE, ci.getCiSuspendState());
      valueHolder[i++] = vao;
    }
    return valueHolder;
  }

  /**
   * Checks whether the visit's unit has a vessel load WI in a qualifying stage. A null visit gkey
   * gives FALSE.
   */
  @Override
  public Boolean isQuaySideToVesselLoadWiExist(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inUfvGkey) {
    java.lang.Boolean isQuaySideToVesselLoad = Boolean.FALSE;
    if (inUfvGkey != null) {
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inUfvGkey);
      List<WorkInstruction> wiList = WorkInstruction.findWorkInstructionByUfvGkey(inUfvGkey);

      // On the apron, only a PLANNED vessel load WI counts.
      if (ufv != null && ufv.getUfvLastKnownPosition().isApron()) {
        // UFV is on the apron: look for a planned Vessel Load WI
        for (WorkInstruction wi : wiList) {
          if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind()) && WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())) {
            isQuaySideToVesselLoad = Boolean.TRUE;
            break;
          }
        }
      } else {
        // Off the apron, a CARRY_UNDERWAY or PLANNED load WI counts. A CARRY_COMPLETE one counts
        // only while the last known position is a QC transfer zone position. Example: a unit in a
        // transfer zone with a CARRY_COMPLETE load WI gives TRUE; the same WI with the unit
        // elsewhere gives FALSE.
        for (WorkInstruction wi : wiList) {
          if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind())) {
            if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage()) || WiMoveStageEnum.PLANNED.equals(wi.getWiMoveStage())) {
              isQuaySideToVesselLoad = Boolean.TRUE;
              break;
            }
            if (WiMoveStageEnum.CARRY_COMPLETE.equals(wi.getWiMoveStage())) {
              if (ufv.getUfvLastKnownPosition().isQcTransferZonePosition()) {
                isQuaySideToVesselLoad = Boolean.TRUE;
                break;
              }
            }
          }
        }
      }
    }
    return isQuaySideToVesselLoad;
  }

  /**
   * Applies a batch of field changes to crane instructions matched by loc ID, loc gkey and slot
   * name. Unknown or complete instructions are skipped and logged. An unresolvable work queue adds
   * WQ_NOT_FOUND_GKEY_PKEY and returns at once, so earlier instructions in the batch are already
   * changed and later ones are untouched.
   */
  @Override
  public void updateCraneInstructions(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector, @NotNull FieldChanges[] inFieldChanges) {
    for (FieldChanges fcs : inFieldChanges) {
      // The three lookup keys are read as new values from the change set, so each change set is
      // expected to carry them.
      String locId = (String) fcs.getFieldChange(ControlField.CI_SLOT_LOC_ID).getNewValue();
      Long locGkey = (Long) fcs.getFieldChange(ControlField.CI_SLOT_LOC_GKEY).getNewValue();
      String locSlot = (String) fcs.getFieldChange(ControlField.CI_SLOT_NAME).getNewValue();
      CraneInstruction ci = CraneInstruction.findCraneInstruction(locId, locGkey, locSlot, null);
      if (ci == null) {
        LOGGER.warn(String.format("No crane instruction found for locId(%s), locGkey(%s) and locSlot(%s)", locId, locGkey, locSlot));
        continue;
      } else if (ci.isComplete()) {
        //Do not allow updating the complete CraneInstruction
        LOGGER.info(String.format("(%s) is already marked complete, not updating crane instruction", ci));
        continue;
      }

      //Look for new work queue
      WorkQueue wq = null;
      Long wqGkey = null;
      Long wqPkey = null;
      // A work queue change may arrive as gkey, pkey or both. It is resolved to a queue and
      // rewritten as a gkey-only CI_WORK_QUEUE change, and the pkey change is removed, before the
      // changes are applied.
      if (fcs.hasFieldChange(ControlField.CI_WORK_QUEUE) || fcs.hasFieldChange(ControlBizMetafield.CI_WORK_QUEUE_PKEY)) {
        if (fcs.hasFieldChange(ControlField.CI_WORK_QUEUE)) {
          wqGkey = (Long) fcs.getFieldChange(ControlField.CI_WORK_QUEUE).getNewValue();
        }

        if (fcs.hasFieldChange(ControlBizMetafield.CI_WORK_QUEUE_PKEY)) {
          wqPkey = (Long) fcs.getFieldChange(ControlBizMetafield.CI_WORK_QUEUE_PKEY).getNewValue();
        }

        wq = getControlFinder().findWorkQueueByGkeyOrPkey(wqGkey, wqPkey);
        if (wq == null) {
          inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY, null, new Object[]{wqGkey, wqPkey});
          return;
        }
        fcs.setFieldChange(ControlField.CI_WORK_QUEUE, wq.getWqGkey());
        fcs.removeFieldChange(ControlBizMetafield.CI_WORK_QUEUE_PKEY);
      }

      ci.applyFieldChanges(fcs);
    }
  }

  /**
   * Requests additional AHTs for the given WorkQueue, at most AHT_REQUEST_MAX_QTY per request.
   *
   * @param inUserContext         - Current user context
   * @param inOutMessageCollector - Message collector
   * @param inWqIdentifier        - gkey or pkey of the WorkQueue for which additional AHTs should be requested
   * @param inAdditionalAhtRequested - number of additional AHTs requested
   */
  @Override
  public void requestAdditionalAhtForWorkQueue(@NotNull UserContext inUserContext, @NotNull MessageCollector inOutMessageCollector,
                                               @Nullable Long inWqIdentifier, int inAdditionalAhtRequested) {
    try {
      // The request is capped per call. Example: 25 requested with a cap of 10 gives 10 manager
      // calls, one AHT each, and an INFO response carrying 10, 25 and 10. A zero or negative
      // request makes no calls but still sends the response.
      int maxAllowedCreatePerReq = Math.min(inAdditionalAhtRequested, AHT_REQUEST_MAX_QTY);
      // getWorkQueue throws when the identifier matches neither a gkey nor a pkey. That violation
      // is registered, and no AHT is requested.
      WorkQueue workQueue = getWorkQueue(inWqIdentifier);
      for (int i = 0; i < maxAllowedCreatePerReq; i++) {
        getControlManager().requestAdditionalAhtForWorkQueue(workQueue);
      }
      inOutMessageCollector.appendMessage(MessageLevel.INFO, ControlPropertyKeys.REQUEST_AHT_RESPONSE, null,
              new Object[]{maxAllowedCreatePerReq, inAdditionalAhtRequested, AHT_REQUEST_MAX_QTY});

    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }

  }


  /**
   * Cancels undispatched AHT work by cancelling ITV receive drive instructions of the queue
   * directly, up to AHT_REQUEST_CANCEL_UNDISPATCHED_MAX_QTY.
   */
  @Override
  public void cancelUndispatchedAdditionalAhtForWorkQueue(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                                          @Nullable final Long inWqIdentifier, int inQtyToCancel) {
    try {
      int maxAllowedCancelPerReq = Math.min(inQtyToCancel, AHT_REQUEST_CANCEL_UNDISPATCHED_MAX_QTY);
      WorkQueue wq = getWorkQueue(inWqIdentifier);
      // The finder is given the capped count. The response reports how many were found against how
      // many were asked for: 5 asked and 3 found gives 3, 5 and the cap.
      List<DriveInstruction> diToCancel = getControlFinder().findItvReceiveDiToCancel(wq.getWqGkey(), maxAllowedCancelPerReq);
      for (DriveInstruction di : diToCancel) {
        LogUtils.forceLogAtInfo(LOGGER, "Cancelling " + ControlUtils.describeDi(di) + " on user request.");
        di.cancelDriveInstruction();
      }
      inOutMessageCollector.appendMessage(MessageLevel.INFO, ControlPropertyKeys.CANCEL_AHT_RESPONSE, null,
              new Object[]{diToCancel.size(), inQtyToCancel, AHT_REQUEST_CANCEL_UNDISPATCHED_MAX_QTY});
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }
  }

  /**
   * Dispatched counterpart: it cancels active WAs that carry ITV receive drive instructions rather
   * than the drive instructions themselves.
   */
  @Override
  public void cancelDispatchedAdditionalAhtForWorkQueue(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inOutMessageCollector,
                                                        @Nullable final Long inWqIdentifier, final int inQtyToBeCanceled) {
    try {
      int maxAllowedCancelPerReq = Math.min(inQtyToBeCanceled, AHT_REQUEST_CANCEL_DISPATCHED_MAX_QTY);
      WorkQueue wq = getWorkQueue(inWqIdentifier);
      // Up to AHT_REQUEST_CANCEL_DISPATCHED_MAX_QTY WAs are found, each gets a non-hard cancel
      // request, and the response carries the found count, the requested count and the cap.
      List<WorkAssignment> activeWaWithItvReceiveDi = getControlFinder().findActiveWaWithItvReceiveDiToCancel(wq.getWqGkey(), maxAllowedCancelPerReq);
      for (WorkAssignment wa : activeWaWithItvReceiveDi) {
        LogUtils.forceLogAtInfo(LOGGER, "Cancelling " + ControlUtils.describeWaInclWi(wa) + " on user request.");
        getControlDispatcher().enqueueCancelRequest(wa, false, "User Initiated Cancel");
      }
      inOutMessageCollector.appendMessage(MessageLevel.INFO, ControlPropertyKeys.CANCEL_AHT_RESPONSE, null,
              new Object[]{activeWaWithItvReceiveDi.size(), inQtyToBeCanceled, AHT_REQUEST_CANCEL_DISPATCHED_MAX_QTY});
    } catch (BizViolation inBizViolation) {
      inOutMessageCollector.registerExceptions(inBizViolation);
    }


  }

  /**
   * Delegates deletion of RTG moves to the control manager.
   */
  public void deleteRtgMoves(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inMc) {
    getControlManager().deleteRtgMoves();
  }

  /**
   * Delegates the QC started operation event to the control manager.
   *
   * @param inUserContext
   * @param inMc
   * @param inQcid
   * @param inQclaneOffsetMm
   * @param inWorkQueueName
   * @param inVesselVisitId
   */
  public void handleQcStartedOperationEvent(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inMc,
                                            @NotNull final String inQcid, @NotNull final Long inQclaneOffsetMm,
                                            @NotNull final String inWorkQueueName, @NotNull final String inVesselVisitId) {
    // All four operation details are forwarded unchanged to the manager.
    getControlManager().handleQcStartedOperationEvent(inQcid, inQclaneOffsetMm, inWorkQueueName, inVesselVisitId);
  }

  /**
   * Delegates the QC stopped operation event to the control manager.
   *
   * @param inUserContext
   * @param inMc
   * @param inQcid
   */
  public void handleQcStoppedOperationEvent(@NotNull final UserContext inUserContext, @NotNull final MessageCollector inMc,
                                            @NotNull final String inQcid) {
    getControlManager().handleQcStoppedOperationEvent(inQcid);
  }

  /**
   * Send a custom message for display on the CHE.
   * @param inUserContext
   * @param inMc
   * @param inCheGkey
   * @param inMessage
   */
  public void messageChe(@NotNull final UserContext inUserContext,
                         @NotNull final MessageCollector inMc,
                         @NotNull final Long inCheGkey,
                         @NotNull final String inMessage) {
    try {
      // Violations from the manager are registered on the collector instead of being thrown.
      getControlManager().messageChe(inCheGkey, inMessage);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
    }
  }

  /**
   * Get the List of Jobs of the CHEs from ECN4.
   * @param inUserContext
   * @param inMc
   * @param inCheGkeys
   */
  public List<CheJobs> getCheJobsList(@NotNull final UserContext inUserContext,
                                      @NotNull final MessageCollector inMc,
                                      @NotNull final List<Long> inCheGkeys){
    // On a violation the caller receives an immutable empty list.
    try {
      return getControlManager().getCheJobsListFromEcn4(inCheGkeys);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
      return Collections.emptyList();
    }
  }
  /**
   * Make a CHE unavailable
   * @param inUserContext - User context
   * @param inMc - Message collector
   * @param inCheGkey - CHE to make unavailable
   */
  public void makeCheUnavailable(@NotNull final UserContext inUserContext,
                                 @NotNull final MessageCollector inMc,
                                 @NotNull final Long inCheGkey){
    try {
      getControlManager().makeCheUnavailable(inCheGkey);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
    }
  }

  /**
   * Make a CHE available
   * @param inUserContext - User context
   * @param inMc - Message collector
   * @param inCheGkey - CHE to make available
   */
  public void makeCheAvailable(@NotNull final UserContext inUserContext,
                               @NotNull final MessageCollector inMc,
                               @NotNull final Long inCheGkey){
    try {
      getControlManager().makeCheAvailable(inCheGkey);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
    }

  }

  /**
   * Get the Rtg sequencer configuration of a yard
   * @param inUserContext
   * @param inMessageCollector
   * @param inLaneid
   * @return RtgSequencerConfiguration
   */
  @Override
  public RtgSequencerConfiguration getRtgSequencerConfiguration(@NotNull UserContext inUserContext,
                                        @NotNull MessageCollector inMessageCollector,
                                        @Nullable String inLaneid) {
    // Passes the lane id through; the configuration is whatever the manager returns for it.
    return getControlManager().getRtgSequencerConfiguration(inLaneid);
  }

  /**
   * Update RtgSequencerConfiguration
   * @param inUserContext
   * @param inMessageCollector
   * @param inConfigurationName
   * @param inRtgSequencerConfiguration
   * @return String
   */
  @Override
  public String updateRtgSequencerConfiguration(@NotNull UserContext inUserContext,
                                                            @NotNull MessageCollector inMessageCollector,
                                                            @Nullable String inConfigurationName,
                                                            @NotNull String inRtgSequencerConfiguration) {
    return getControlManager().updateRtgSequencerConfiguration(inConfigurationName, inRtgSequencerConfiguration);
  }

  /**
   * Get RtgSequencerQuestionnaire
   * @param inUserContext
   * @param inMessageCollector
   * @return RtgSequencerQuestionnaire
   */
  @Override
  public RtgSequencerQuestionnaire getRtgSequencerQuestionnaire(@NotNull UserContext inUserContext,
                                                                            @NotNull MessageCollector inMessageCollector) {
    return getControlManager().getRtgSequencerQuestionnaire();
  }

  /**
   * Get the first batch Rtg sequencer configurations
   * @param inUserContext
   * @param inMessageCollector
   * @param inFirstConfiguration
   * @return a list of RtgSequencerConfiguration
   */
  @Override
  public List<RtgSequencerConfiguration> getRtgSequencerConfigurations(@NotNull UserContext inUserContext,
                                                                        @NotNull MessageCollector inMessageCollector,
                                                                        String inFirstConfiguration) {

    return getControlManager().getRtgSequencerConfigurations(inFirstConfiguration);
  }

  /**
   * Generate new Rtg Sequencer Configuration by questionnaire
   * @param inUserContext
   * @param inMessageCollector
   * @param inConfigurationName
   * @param inQuestionnaireResponseJson
   * @return true if the configuration was generated
   */
  public Boolean generateNewRtgSequencerConfigurationByQuestionnaire(@NotNull UserContext inUserContext,
                                                                            @NotNull MessageCollector inMessageCollector,
                                                                            @NotNull String inConfigurationName,
                                                                            @NotNull String inQuestionnaireResponseJson) {
    // Any exception, not only BizViolation, is caught and logged. The outcome is reported only
    // through the Boolean, and nothing is added to the collector.
    try {
      getControlManager().createRtgSequencerConfigurationFromSurveyResult(inConfigurationName, inQuestionnaireResponseJson);
      return Boolean.TRUE;
    } catch (java.lang.Exception e) {
      LOGGER.error("Exception generating Rtg Sequencer Configuration (Strategy)", e);
      return Boolean.FALSE;
    }
  }

  /**
   * Delete the rtg sequencer configuration
   * @param inUserContext
   * @param inMessageCollector
   * @param inConfigurationName
   * @return String
   */
  @Override
  public String deleteRtgSequencerConfiguration(@NotNull UserContext inUserContext,
                                      @NotNull MessageCollector inMessageCollector,
                                      @Nullable String inConfigurationName) {
    return getControlManager().deleteRtgSequencerConfiguration(inConfigurationName);
  }

  /**
   * Update the rtg sequencer profile
   * @param inUserContext
   * @param inMessageCollector
   * @param inProfileName
   * @param inRtgSequencerProfile
   * @return String
   */
  @Override
  public String updateRtgSequencerProfile(@NotNull UserContext inUserContext,
                                          @NotNull MessageCollector inMessageCollector,
                                          @Nullable String inProfileName,
                                          @NotNull String inRtgSequencerProfile) {
    return getControlManager().updateRtgSequencerProfile(inProfileName, inRtgSequencerProfile);
  }

  /**
   * Activate the rtg sequencer profile
   * @param inUserContext
   * @param inMessageCollector
   * @param inProfileName
   * @return String
   */
  @Override
  public String activateRtgSequencerProfile(@NotNull UserContext inUserContext,
                              @NotNull MessageCollector inMessageCollector,
                              @Nullable String inProfileName) {
    return getControlManager().activateRtgSequencerProfile(inProfileName);
  }

  /**
   * Get all rtg sequencer profiles
   * @param inUserContext
   * @param inMessageCollector
   * @return a list of RtgSequencerProfile
   */
  @Override
  public List<RtgSequencerProfile> getAllRtgSequencerProfiles(@NotNull UserContext inUserContext,
                                                              @NotNull MessageCollector inMessageCollector) {

    return getControlManager().getAllRtgSequencerProfiles();
  }

  /**
   * Delete a rtg sequencer profile
   * @param inUserContext
   * @param inMessageCollector
   * @param inProfileName
   * @return String
   */
  @Override
  public String deleteRtgSequencerProfile(@NotNull UserContext inUserContext,
                                          @NotNull MessageCollector inMessageCollector,
                                          @Nullable String inProfileName) {
    return getControlManager().deleteRtgSequencerProfile(inProfileName);
  }

  /**
   * Create a new Lane change plan
   * @param inUserContext
   * @param inMessageCollector
   * @param inCheGkey The target CHE to be changed
   * @param inOriginLaneGkey The current Lane of the CHE
   * @param inOriginBlockGkey The current block of the CHE
   * @param inDestinationBlockGkey The destination block to be changed
   * @param inPathMessage Optional message about the path
   * @param inExecutionCriteria Optional criteria describing when the lane changing is to be executed
   * @return the gkey of the new Lane Change Plan
   */
  @Override
  public Long createLaneChangePlan(@NotNull UserContext inUserContext,
                                   @NotNull MessageCollector inMessageCollector,
                                   @NotNull Long inCheGkey,
                                   @NotNull Long inOriginLaneGkey,
                                   Long inOriginBlockGkey,
                                   @NotNull Long inDestinationBlockGkey,
                                   String inPathMessage,
                                   String inExecutionCriteria,
                                   String inMessage) {
    // The acting user's ID is taken from the user context and passed with the plan details. A
    // violation is registered and gives null.
    try {
      return getLaneChangePlanManager().createLaneChangePlan(
              inUserContext.getUserId(),
              inCheGkey, inOriginLaneGkey, inOriginBlockGkey, inDestinationBlockGkey, inPathMessage, inExecutionCriteria, inMessage);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
      return null;
    }
  }

  /**
   * Create a Lane Change plan between blocks
   * @param inUserContext
   * @param inMessageCollector
   * @param inCheGkey
   * @param inOriginBlockGkey
   * @param inDestinationBlockGkey
   * @param inPathMessage
   * @param inExecutionCriteria
   * @param inMessage
   * @return the gkey of the new Lane Change Plan
   */
  @Override
  public Long createLaneChangePlanBlock(@NotNull UserContext inUserContext,
                                   @NotNull MessageCollector inMessageCollector,
                                   @NotNull Long inCheGkey,
                                   @NotNull Long inOriginBlockGkey,
                                   @NotNull Long inDestinationBlockGkey,
                                   String inPathMessage, String inExecutionCriteria, String inMessage) {
    // Same as createLaneChangePlan but with no origin lane: the plan runs from block to block.
    // Violations give null.
    try {
      return getLaneChangePlanManager().createLaneChangePlanBlock(
              inUserContext.getUserId(),
              inCheGkey, inOriginBlockGkey, inDestinationBlockGkey, inPathMessage, inExecutionCriteria, inMessage);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
      return null;
    }
  }

  /**
   * Forwards the new origin and destination blocks, path message, criteria and message for the
   * given plan. Violations are registered.
   */
  @Override
  public void updateLaneChangePlan(@NotNull UserContext inUserContext,
                                   @NotNull MessageCollector inMessageCollector,
                                   @NotNull Long inLaneChangePlanGkey,
                                   Long inOriginBlockGKey,
                                   @NotNull Long inDestinationBlockGkey,
                                   String inPathMessage,
                                   String inExecutionCriteria,
                                   String inMessage) {
    try {
      getLaneChangePlanManager().updateLcp(inLaneChangePlanGkey, inOriginBlockGKey, inDestinationBlockGkey, inPathMessage, inExecutionCriteria, inMessage);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
    }
  }

  /**
   * Confirms the plan with the optional execution criteria and cross-lane message. Violations are
   * registered.
   */
  @Override
  public void confirmLaneChangePlan(@NotNull UserContext inUserContext,
                                    @NotNull MessageCollector inMessageCollector,
                                    @NotNull Long inLaneChangePlanGkey,
                                    @Nullable String inExecutionCriteria,
                                    @Nullable String inUserCrossLaneMessage) {
    try {
      getLaneChangePlanManager().confirmLcp(inLaneChangePlanGkey, inExecutionCriteria, inUserCrossLaneMessage);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
    }
  }

  /**
   * Marks the plan complete through the manager. Violations are registered.
   */
  @Override
  public void completeLaneChangePlan(@NotNull UserContext inUserContext,
                                     @NotNull MessageCollector inMessageCollector,
                                     @NotNull Long inLaneChangePlanGkey) {
    try {
      getLaneChangePlanManager().completeLcp(inLaneChangePlanGkey);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
    }
  }

  /**
   * Cancels the plan through the manager. Violations are registered.
   */
  @Override
  public void cancelLaneChangePlan(@NotNull UserContext inUserContext,
                                   @NotNull MessageCollector inMessageCollector,
                                   @NotNull Long inLaneChangePlanGkey) {
    try {
      getLaneChangePlanManager().cancelLcp(inLaneChangePlanGkey);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
    }
  }

  /**
   * Returns every plan gkey. Nothing is caught, because findAllLcpGkeys declares no BizViolation.
   */
  @Override
  public List<Long> findLaneChangePlanGkeys(@NotNull UserContext inUserContext,
                                            @NotNull MessageCollector inMessageCollector) {
    return getLaneChangePlanManager().findAllLcpGkeys();
  }

  /**
   * Find the Lane Change Plan for a CHE
   * @param inUserContext
   * @param inMessageCollector
   * @param inCheGkey
   * @return a List of The plan found
   */
  @Override
  public List<Long> findLaneChangePlanGkeysForChe(@NotNull UserContext inUserContext,
                                               @NotNull MessageCollector inMessageCollector, @NotNull Long inCheGkey) {

    // On a violation a new, mutable empty list is returned.
    try {
      return getLaneChangePlanManager().findLcpGkeysForChe(inCheGkey);
    } catch (BizViolation bv) {
      inMessageCollector.registerExceptions(bv);
      return new ArrayList<Long>();
    }
  }


  /**
   * Manually launch the VesselDischarge Bento sender job as QuartzJobDetail
   *
   * @return the launched job
   */
  @Override
  @Nullable
  public QuartzJobDetail launchVesselDischargeBentoSenderJob(
          @NotNull UserContext inUserContext,
          @NotNull MessageCollector inOutMessageCollector, @NotNull Long inJobGroupGkey) throws BizViolation {

    LOGGER.debug(" Job Group Gkey is " + inJobGroupGkey);

    final Yard yard = ContextHelper.getThreadYard();
    // Without a thread yard the job is not built: a VSL_DSCH_BENTO_JOB_NOT_INVOKED_AT_YARD_LEVEL
    // violation is registered and null is returned.
    if (yard == null) {
      LOGGER.info("user must be logged-in at the yard level to invoke VesselDischargeBentoSenderBackgroundJob");
      inOutMessageCollector.registerExceptions(BizViolation.create(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_NOT_INVOKED_AT_YARD_LEVEL, null));
      return null;
    }
    // the job group name is used as execution node, if set
    JobGroup group = (JobGroup) HibernateApi.getInstance().get(JobGroup.class, inJobGroupGkey);
    String node = group.getJobgroupName();

    // The job name is derived from the current yard.
    String fullJobName = VesselDischargeBentoSenderBackgroundJob.getJobNameForCurrentYard();

    final QuartzJobDetail qj = new QuartzJobDetail(fullJobName, VesselDischargeBentoSenderBackgroundJob.class);
    qj.setJobParm("YARD_KEY", yard.getYrdGkey());
    // The job starts with the yard gkey and an empty insertion-ordered set under
    // LAST_RUN_UFV_GKEYS.
    qj.setJobParm("LAST_RUN_UFV_GKEYS", new LinkedHashSet<>());
    SystemProvidedJobConfiguration systemProvidedJobConfiguration = new SystemProvidedJobConfiguration();
    systemProvidedJobConfiguration.setJobConfigurationId(VSL_DSCH_BENTO_JOB_CONFIGURATION_ID);
    systemProvidedJobConfiguration.setDescription("Job configuration for Vessel Discharge Bento Sender Background Job");
    systemProvidedJobConfiguration.setRepeatInterval(DEFAULT_VSL_DSCH_JOB_REPEAT_INTERVAL);
    // The system-provided object carries the id, description and default interval. The
    // configuration returned by findOrCreateJobConfiguration supplies the interval that is
    // actually used.
    JobConfiguration jobConfiguration = JobConfiguration.findOrCreateJobConfiguration(systemProvidedJobConfiguration);

    // Example: a stored interval of 5 gives a 5000 ms trigger period in the DEFAULT group.
    final long repeatInterval = jobConfiguration.getJobconfigRepeatInterval() * 1000L; //job configuration repeat interval is in seconds
    Trigger trigger =
            TriggerHelper.makeSecondlyTriggerInMillis(fullJobName, "DEFAULT",
                    repeatInterval,
                    VSL_DSCH_BENTO_JOB_MISFIRE_INSTRUCTION);
    qj.setTrigger(trigger);

    // A blank job group name leaves the job unclustered, with no execution node.
    if (!StringUtils.isBlank(node)) {
      qj.setJobClustered(true);
      qj.setExecutionNode(node);
    }

    // The job is fired before the BizWarning naming the yard path is registered. The warning is
    // informational, and the job object is still returned.
    qj.fire();
    String yardPath = yard.getYrdPathName();

    BizViolation bw = BizWarning.create(ControlPropertyKeys.VSL_DSCH_BENTO_JOB_STARTED, null, yardPath);
    inOutMessageCollector.registerExceptions(bw);
    return qj;
  }


  /**
   * Removes JSC_PREDICATE_VAO from the caller's FieldChanges and returns its new value, or null
   * when it is absent. Because the caller's object is changed, create and update apply the
   * remaining fields without the predicate.
   */
  @Nullable
  private ValueHolder stripJSConfigFilterVao(@NotNull FieldChanges inFieldChanges) {
    if (inFieldChanges.hasFieldChange(ControlBizMetafield.JSC_PREDICATE_VAO)) {
      ValueHolder filterVao = (ValueHolder) inFieldChanges.getFieldChange(ControlBizMetafield.JSC_PREDICATE_VAO).getNewValue();
      inFieldChanges.removeFieldChange(ControlBizMetafield.JSC_PREDICATE_VAO);
      return filterVao;
    }
    return null;
  }

  /**
   * Loads the CHE and lists its active WAs, passing null as the finder's second argument. No
   * violation is caught here.
   */
  private List<WorkAssignment> findActiveWorkAssignments(@NotNull MessageCollector inMc, @NotNull Serializable inCheGkey) {
    final Che che = (Che) HibernateApi.getInstance().load(Che.class, inCheGkey);
    return getControlFinder().findActiveWAsForChe(che, null);
  }

  /**
   * Key-array version of the active WA lookup. A violation is registered and gives null, which
   * findActiveWorkAssignmentsForChe turns into an empty list.
   */
  @Nullable
  private Serializable[] findActiveWorkAssignmentKeys(@NotNull MessageCollector inMc, @NotNull Serializable inCheGkey) {
    try {
      Che che = (Che) HibernateApi.getInstance().load(Che.class, inCheGkey);
      return getControlFinder().findActiveWAKeysForChe(che, null);
    } catch (BizViolation inBizViolation) {
      inMc.registerExceptions(inBizViolation);
      return null;
    }
  }

  /**
   * The control beans below are looked up from Roastery by bean name on every call rather than
   * kept in fields, so the facade holds no references between calls.
   */
  @NotNull
  IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  @NotNull
  ILaneChangePlanManager getLaneChangePlanManager() {
    return (ILaneChangePlanManager) Roastery.getBean("laneChangePlanManager");
  }

  @NotNull
  IControlDispatcher getControlDispatcher() {
    return (IControlDispatcher) Roastery.getBean("controlDispatcher");
  }

  @NotNull
  IControlFinder getControlFinder() {
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  /**
   * Unlike the control beans, the inventory facade comes from the portal application context.
   */
  @NotNull
  private static IInventoryBizFacade getInventoryBizFacade() {
    return (IInventoryBizFacade) PortalApplicationContext.getBean("inventoryBizFacade");
  }

  /**
   * Looks up a WI by gkey only, with a null pkey. A violation is registered and gives null;
   * getDoorDirectionForVesselPosition checks for that null before going on.
   */
  @Nullable
  private WorkInstruction getWorkInstruction(@NotNull MessageCollector inOutMessageCollector, @NotNull Serializable inWiGkey) {
    final WorkInstruction workInstruction;
    try {
      workInstruction = getWorkFinder().findWorkInstructionByGkeyOrPkey(inWiGkey, null);
    } catch (BizViolation bizViolation) {
      inOutMessageCollector.registerExceptions(bizViolation);
      return null;
    }
    return workInstruction;
  }

  @NotNull
  private static IWorkFinder getWorkFinder() {
    return (IWorkFinder) Roastery.getBean("workFinder");
  }

  /**
   * Treats the identifier first as a gkey and, if no queue matches, as a pkey. When neither
   * matches it throws WQ_NOT_FOUND_GKEY_PKEY with the identifier in both message slots. Example:
   * identifier 42, with no queue of gkey 42 but one of pkey 42, returns the latter.
   */
  private WorkQueue getWorkQueue(@Nullable Long inWqIdentifier) throws BizViolation {
    WorkQueue wq = getControlFinder().findWorkQueueByGkeyOrPkey(inWqIdentifier, null);
    if (wq == null) {
      wq = getControlFinder().findWorkQueueByGkeyOrPkey(null, inWqIdentifier);
    }
    if (wq == null) {
      throw BizViolation.create(ControlPropertyKeys.WQ_NOT_FOUND_GKEY_PKEY, null, inWqIdentifier, inWqIdentifier);
    }
    return wq;
  }


  /**
   * Reads only the CHE's job step state and suspend-auto-dispatch flag through a value query
   * instead of loading the entity. The pre-dispatched WA is dispatched at once only in the case
   * checked below; in every other case it stays pre-dispatched. A CHE not found is logged, and
   * violations are appended to the collector.
   */
  private void dispatchItvServiceWaIfPossible(@NotNull String inCheGkey, @NotNull Serializable inWaGkey,
                                              MessageCollector inMc, UserContext inUserContext) {
    try {
      DomainQuery dq = QueryUtils.createDomainQuery("Che")
              .addDqField(ArgoField.CHE_JOB_STEP_STATE_ENUM)
              .addDqField(ArgoField.CHE_SUSPEND_AUTO_DISPATCH)
              .addDqPredicate(PredicateFactory.eq(ArgoField.CHE_GKEY, inCheGkey));

      QueryResult qr = HibernateApi.getInstance().findValuesByDomainQuery(dq);
      if (qr.getTotalResultCount() == 0) {
        LOGGER.error("Could not find CHE with gkey " + inCheGkey + " in dispatchServiceWaIfPossible()");
        return;
      }
      CheJobStepStateEnum stepEnum = (CheJobStepStateEnum) qr.getValue(0, ArgoField.CHE_JOB_STEP_STATE_ENUM);
      // Boolean.TRUE.equals treats a null flag as false.
      boolean suspendDispatch = Boolean.TRUE.equals(qr.getValue(0, ArgoField.CHE_SUSPEND_AUTO_DISPATCH));

      if (CheJobStepStateEnum.IDLE.equals(stepEnum) && suspendDispatch) {
        // CHE is idle with auto dispatch suspended, dispatch the WA now
        getControlDispatcher().dispatch(inWaGkey);
      }
    } catch (BizViolation inBizViolation) {
          inMc.appendMessage(inBizViolation);
    }
  }


  /**
   * Takes the QC_DSCH_WA_DISPATCH lock keyed by the QC short name through ArgoLockProvider and
   * logs at DEBUG how long acquiring it took. A violation from setLock propagates to
   * dispatchQcAssignment, which registers it.
   */
  protected void acquireLock(@NotNull String inQcName) throws BizViolation {
    // Create a lock based on the QC
    LockTypeEnum lock = LockTypeEnum.QC_DSCH_WA_DISPATCH;
    CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
    LOGGER.debug("Trying to Acquire Lock [" + lock + "] for QC [" + inQcName + "]");
    ArgoLockProvider.setLock(lock, inQcName);
    ct.reportTotalInterval("Acquired Lock [" + lock + "] for QC [" + inQcName + "]");
  }

  /**
   * Per-call cap used by requestAdditionalAhtForWorkQueue. It is static and not final, so it can
   * be reassigned at runtime and then applies to all instances.
   */
  protected static int AHT_REQUEST_MAX_QTY = 10;

  /**
   * Per-call cap on undispatched drive instructions that
   * cancelUndispatchedAdditionalAhtForWorkQueue cancels; also reported back in its INFO response.
   */
  protected static int AHT_REQUEST_CANCEL_UNDISPATCHED_MAX_QTY = 1000;

  /**
   * Per-call cap on active WAs that cancelDispatchedAdditionalAhtForWorkQueue cancels; also
   * reported back in its INFO response.
   */
  protected static int AHT_REQUEST_CANCEL_DISPATCHED_MAX_QTY = 10;

  private static final Logger LOGGER = Logger.getLogger(ControlBizFacadeImpl.class);
  /**
   * Shared handler that logs event-bus responses for expediteWorkAssignment. It is wrapped
   * together with the processing-time callback below for each publish.
   */
  private static final IEventBusResponseHandler LOGGING_EVENTBUS_RESPONSEHANDLER = new LoggingEventBusResponseHandler(LOGGER);
  private static final EventBusMessageProcessingTimeLogger LOGGING_EVENT_BUS_MESSAGE_PROCESSING_TIME_CALLBACK
          = new EventBusMessageProcessingTimeLogger();

}
