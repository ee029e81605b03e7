/*
 * Turns the control actions of an AGV scheduler solution into work-assignment changes. There is
 * one handler each for dispatch, park, keep and cancel, and each returns null unless the action's
 * command type matches its own. Dispatch creates a pending work assignment, pre-dispatches the
 * move and any twin onto it, flushes, and then writes job step projections from a start time
 * computed by AgvStartTimeProvider. Park collects candidate zone keys, runs the parking decker
 * solver with a 10-second wait and pre-dispatches a drive to the bin it returns. Manager beans are
 * fetched from Roastery on each call, and subclasses supply the drive time manager.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.portal.dispatch.CheDriveAssignment;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.control.portal.parking.IParkingDeckerConfigurationProvider;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BeanFactoryUtil;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class processes solutions with update status and encapsulates common logic for processing control actions in the solution
 * <p/>
 */
public abstract class AbstractAgvSchedulerSolveStatusHandler extends AbstractSolveStatusHandler implements IDriveTimeManagerProvider {

  /**
   * Handle dispatch of jobs to AHT
   */
  protected WorkAssignment processControlActionDispatch(final IAhtControlAction inControlAction) throws BizViolation {
    // Any command type other than DISPATCH returns null at once, with nothing created or changed.
    if (!ControlCommandType.DISPATCH.equals(inControlAction.getControlCommandType())) {
      return null;
    }
    final Che che = (Che) HibernateApi.getInstance().get(Che.class, inControlAction.getWorker().getGkey());
    WorkInstruction wi = WorkInstruction.hydrate(inControlAction.getMove().getGkey());
    // The instruction is refreshed before its move stage is read, so the carry-underway check
    // below works on current database state rather than on a copy already held in the session.
    HibernateApi.getInstance().refresh(wi);
    // An instruction already being carried is skipped: no work assignment is created and the
    // method returns null.
    if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wi.getWiMoveStage())) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Ignoring " + wi.describeWi() + " for pre-dispatch as it is carry underway");
      }
      return null;
    }
    // The new assignment is always for the worker's CHE with purpose ITV_RECEIVE, whatever the
    // move's instruction type.
    final WorkAssignment workAssignment = getWorkAssignmentManager().createPendingDispatchWorkAssignment(che, WaMovePurposeEnum.ITV_RECEIVE);

    //pre-dispatch on the WA.
    preDispatchUnitMoveToWa(inControlAction, workAssignment, true);

    // Twin handling needs both a non-SINGLE execution order and a related action. ASH CHEs put the
    // related move straight onto the primary assignment; every other kind goes through the AGV
    // transfer check.
    if (!JobExecutionOrderEnum.SINGLE.equals(inControlAction.getMoveExecutionOrder()) && inControlAction.getRelatedControlAction() != null) {
      if (CheKindEnum.ASH.equals(che.getCheKindEnum())) {
        preDispatchTwinControlActionForAsh(inControlAction, workAssignment);
      } else {
        preDispatchTwinControlActionForAgv(inControlAction, workAssignment);
      }
    }
    // The flush writes the pre-dispatch changes before the job step manager builds projections for
    // this assignment.
    HibernateApi.getInstance().flush();
    // The start time comes from the primary action only. A second assignment made for an
    // opportunistic twin gets no projections here and is not returned.
    createOrUpdateJobStepProjections(workAssignment, resolveJSPStartTime(inControlAction));
    return workAssignment;
  }

  /**
   * There are three outcomes. When a transfer between the two positions is required and the move
   * is an opportunistic twin, the related move goes onto a second pending assignment for the same
   * CHE. When a transfer is required for a true twin, it joins the primary assignment with
   * inAssignToWa false. When no transfer is required, it joins the primary assignment with
   * inAssignToWa true.
   */
  private void preDispatchTwinControlActionForAgv(IAhtControlAction inControlAction, WorkAssignment inPrimaryWa) throws BizViolation {
    IAhtControlAction relatedAction = inControlAction.getRelatedControlAction();
    // IF advanced transfer is appilcable and the agv is scheduled to perform transfer, we would predispatch the related move on
    // the new Wa created.
    IAgvTransferHelper agvTransferHelper = new AgvTransferHelper();
    boolean mayRequireInterBlockTransportAtOrigin = agvTransferHelper.isAgvTransferRequiredBetweenPositions(inControlAction, relatedAction);
    if (mayRequireInterBlockTransportAtOrigin) {
      if (inControlAction.getMove().isOpportunisticTwin()){
        final WorkAssignment twinWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inPrimaryWa.getWorkassignmentChe(), WaMovePurposeEnum.ITV_RECEIVE);
        preDispatchUnitMoveToWa(relatedAction, twinWa, true);
      } else {  //True twin
        preDispatchUnitMoveToWa(relatedAction, inPrimaryWa, false);
      }
    } else {
      preDispatchUnitMoveToWa(relatedAction, inPrimaryWa, true);
    }
  }

  /**
   * ASH always takes the related move on the primary assignment with inAssignToWa true, without
   * the transfer check.
   */
  private void preDispatchTwinControlActionForAsh(IAhtControlAction inControlAction, WorkAssignment inPrimaryWa) throws BizViolation{
    preDispatchUnitMoveToWa(inControlAction.getRelatedControlAction(), inPrimaryWa, true);
  }

  /**
   * Handle parking requests for AHT
   *
   * @param inControlAction
   * @param inDeckerConfigOverride
   */
  protected WorkAssignment processControlActionPark(final IAhtControlAction inControlAction, final IParkingDeckerConfigurationProvider inDeckerConfigOverride) throws BizViolation {
    // Any command type other than PARK returns null.
    if (!ControlCommandType.PARK.equals(inControlAction.getControlCommandType())) {
      return null;
    }

    // The candidate list is never null but may be empty; an empty list is still handed to the
    // parking decker.
    List<Serializable> potentialZones = getPotentialZonesFromControlAction(inControlAction);
    try {
      final CheDriveAssignment driveAssignment = getParkingSolution(inControlAction.getWorker().getGkey(), potentialZones, inDeckerConfigOverride);
      // A null solution means the decker reported the CHE's current position as acceptable, so no
      // drive is pre-dispatched.
      if (driveAssignment == null) {
        return null;
      }
      // The driving move is pre-dispatched with the current time as its timestamp.
      final WorkAssignment workAssignment = getControlDispatcher().preDispatchDrivingMove(driveAssignment, inControlAction.getWorker().getGkey(), ArgoUtils.timeNow());
      if (workAssignment != null && LOGGER.isInfoEnabled()) {
        LOGGER.info("Pre-dispatched parking move: " + driveAssignment + " to: " + workAssignment.describeWa());
      }
      return workAssignment;
    } catch (BizViolation exc) {
      //Parking could not find a parking zone / solution - check if this was parking as part of reposition for delivery job - if so , then pre-dispatch an ITV_REPO move
      //Conditions for reposition by AGV scheduler:
      //1) AGV NOT in PB
      //2) Instruction was to move to W (or Quay)
      IAhtInstructionType moveInstructionType = inControlAction.getMove().getInstructionType();
      // This fallback runs only when a BizViolation is raised, by the decker (failure, timeout,
      // failed-to-deck) or by the pre-dispatch call. For example, an AGV whose start waypoint is
      // not PARALLEL and whose instruction location is WATERSIDE gets a repositioning move. The
      // same AGV starting at a PARALLEL waypoint gets null.
      boolean moveToWaterside = IAhtControlActionType.WATERSIDE.equals(moveInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION));
      boolean moveToQuay = "Quay".equals(moveInstructionType.getStructuredRepresentation().get(ControlActionTypeCategory.ZONE));
      boolean isAgvInPb = ZoneLocationGroupType.PARALLEL.equals(inControlAction.getWorker().getStartWaypoint().getTransferPositionType());
      // If this condition fails, the exception is swallowed and the method falls through to return
      // null.
      if(!isAgvInPb && (moveToWaterside || moveToQuay)) {
        final Che agv = Che.hydrate(inControlAction.getWorker().getGkey());
        final WorkAssignment repo = getControlDispatcher().preDispatchItvRepositioningToNearbyBufferFor(agv, false);
        if(repo != null && LOGGER.isInfoEnabled()) {
          LOGGER.info("Pre-dispatched parking move: " + repo.describeWa() + "to :" + ControlUtils.describeChe(agv));
        }
        return repo;
      }
    }
    return null;
  }

  /**
   * Handle cases when AGV scheduler decides to keep AGV idle / continue with current job
   *
   * @param inControlAction
   */
  protected WorkAssignment processControlActionKeep(final IAhtControlAction inControlAction) throws BizViolation {
    // Any command type other than KEEP returns null.
    if (!ControlCommandType.KEEP.equals(inControlAction.getControlCommandType())) {
      return null;
    }

    // The move's job key is used as the primary key of an existing work assignment; it is not used
    // to create one.
    final Serializable jobGKey = inControlAction.getMove().getJobGKey();
    if (jobGKey != null) {
      WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, jobGKey);
      if (wa == null) {
        LOGGER.error("Could not find existing work assignment to handle control action[" + inControlAction + "]");
        return null;
      }
      // ITV_DELIVER assignments get no projection update, and null is returned for them.
      if (WaMovePurposeEnum.ITV_DELIVER.equals(wa.getWorkassignmentMovePurposeEnum())) {
        LOGGER.debug("Asynchronous JSP update is not handled for ITV_DELIVER control action");
        return null;
      }

      // Only an incomplete assignment is updated and returned; a complete one falls through to
      // null.
      if (wa.isWorkAssignmentIncomplete()) {
        updateJobStepProjectionsAsynchronously(wa, resolveJSPStartTime(inControlAction));
        return wa;
      }
    } else {
      LOGGER.error("Could not find existing work assignment to handle control action[" + inControlAction + "]");
    }
    return null;
  }

  /**
   * Handle cases when AGV scheduler decides to cancel current job
   *
   * @param inControlAction
   */
  protected WorkAssignment processControlActionCancel(final IAhtControlAction inControlAction) throws BizViolation {
    // Any command type other than CANCEL returns null.
    if (!ControlCommandType.CANCEL.equals(inControlAction.getControlCommandType())) {
      return null;
    }

    final Serializable jobGKey = inControlAction.getMove().getJobGKey();
    if (jobGKey != null) {
      WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, jobGKey);
      // The move counts as unladen when the assignment exists and its purpose is not ITV_DELIVER.
      // A missing assignment makes it false.
      boolean isUnladenMove = wa != null ? !(WaMovePurposeEnum.ITV_DELIVER.equals(wa.getWorkassignmentMovePurposeEnum())) : false;

      // verify the carry status of WI if nameKey is Dispatch
      if("Dispatch".equals(inControlAction.getMove().getInstructionType().getNameKey())) {
        // For a "Dispatch" instruction, a work instruction that is being carried forces laden,
        // even when the assignment's purpose is not ITV_DELIVER.
        WorkInstruction wi = WorkInstruction.hydrate(inControlAction.getMove().getGkey());
        if(wi.isBeingCarried()) {
          isUnladenMove = false;
        }
      }
      // Cancellation needs all four conditions to hold. For example, an incomplete ITV_RECEIVE
      // assignment, not PENDING_REJECTION, whose instruction is not being carried, is cancelled.
      if (wa != null && isUnladenMove && wa.isWorkAssignmentIncomplete() && !WaStatusEnum.PENDING_REJECTION.equals(wa.getWorkassignmentStatusEnum())) {
        if("Dispatch".equals(inControlAction.getMove().getInstructionType().getNameKey())) {
          WorkInstruction wi = WorkInstruction.hydrate(inControlAction.getMove().getGkey());
          // For "Dispatch" actions the assignment itself is left in place. Only the instruction's
          // intended CHE is cleared and its preferred transfer fields are reset, and this is
          // skipped when ControlUtils reports an ITV cancel already in progress for it.
          if(wi != null && !ControlUtils.isN4InitiatedItvCancelInProgress(wi)) {
            wi.updateIntendedChe(null);
            getControlManager().resetPrefTransferFields(wi);
          }
        } else {
          // Any other instruction type queues a cancel request for the whole assignment.
          getControlDispatcher().enqueueCancelRequest(wa, false, "Cancelled by AGV Scheduler");
        }
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Requested cancellation of the move[" +
              inControlAction.getMove().getNameKey() +
              "] for: " + wa.describeWa());
        }
      }
      // The assignment is returned whenever the job key is set, even if nothing was cancelled;
      // this is null when the lookup found no row.
      return wa;
    } else {
      LOGGER.error("Could not find existing work assignment to handle control action[" + inControlAction + "]");
    }
    return null;
  }

  /**
   * Each getter looks up its bean by name on every call; nothing is cached in this class.
   */
  protected static IJobStepManager getJobStepManager() {
    return (IJobStepManager) Roastery.getBean("jobStepManager");
  }

  protected static IWorkAssignmentManager getWorkAssignmentManager() {
    return (IWorkAssignmentManager) Roastery.getBean("workAssignmentManager");
  }

  protected static IControlManager getControlManager() {
    return (IControlManager) Roastery.getBean("controlManager");
  }

  protected static IControlDispatcher getControlDispatcher() {
    return (IControlDispatcher) Roastery.getBean("controlDispatcher");
  }

  /**
   * Transfer types at origin and destination are resolved against the assignment's CHE, transfer
   * locations are read from the origin and destination waypoints, and all of these go to the
   * control manager with the execution order. inAssignToWa is passed through unchanged.
   */
  protected void preDispatchUnitMoveToWa(@NotNull final IAhtControlAction inAgvControlAction,
                                         @NotNull final WorkAssignment inWA,
                                         boolean inAssignToWa) throws BizViolation {
    final WorkInstruction wi = WorkInstruction.hydrate(inAgvControlAction.getMove().getGkey());
    final QueueServerClass preferredTransferTypeAtOrigin = resolveTransferType(inAgvControlAction.getTransferTypeAtOrigin(), inWA.getWorkassignmentChe());
    final TransferLocationEnum prefTransferLocAtOrig = inAgvControlAction.getOriginWaypoint().getTransferLocationEnum();
    final QueueServerClass preferredTransferTypeAtDest = resolveTransferType(inAgvControlAction.getTransferTypeAtDestination(), inWA.getWorkassignmentChe());
    final TransferLocationEnum prefTransferLocAtDest = inAgvControlAction.getDestinationWaypoint().getTransferLocationEnum();
    getControlManager().preDispatchUnitMoveToPendingAssignment(wi,
        inWA,
        inAgvControlAction.getMoveExecutionOrder(),
        inAssignToWa,
        prefTransferLocAtOrig,
        preferredTransferTypeAtOrigin,
        prefTransferLocAtDest,
        preferredTransferTypeAtDest);
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Pre-dispatched unit move[" + inAgvControlAction.getMove().getNameKey() +
          "] to: " + inWA.describeWa());
    }
  }

  /**
   * An ASH CHE always gets an asynchronous transfer request, ignoring the enum passed in; other
   * kinds are mapped by AgvModelHelper.
   */
  protected QueueServerClass resolveTransferType(final ControlHorizTransferTypeEnum inHorizTransferTypeEnum, final Che inAht) {
    //If we are dealing with ASH we need to force the transfer type to be ASYNCHRONOUS.
    if (CheKindEnum.ASH.equals(inAht.getCheKindEnum())) {
      return QueueServerClass.getAsynchronousTransferTypeRequest(true);
    } else {
      return AgvModelHelper.getQueueServerClass(inHorizTransferTypeEnum);
    }
  }

  /**
   * Subclasses supply the drive time manager. getParkingSolution uses its class to find a bean
   * name for the parking decker.
   */
  @Override
  @NotNull
  public abstract IDriveTimeManager getDriveTimeManager();

  /**
   * Collects the candidate parking zones for a park control action.
   *
   * @param inControlAction the control-action that is seeking out a solution (either actively, or to prefetch)
   * @return a valid collection of TZ GKeys
   */
  @NotNull
  protected List<Serializable> getPotentialZonesFromControlAction(@NotNull final IAhtControlAction inControlAction) {
    // The returned list is always non-null. It stays empty when the action has no deliver-stage
    // zone or the zone has no eligible waypoints.
    List<Serializable> potentialTZs = new ArrayList<Serializable>();
    final IAhtZone zone = inControlAction.getMove().getAssociatedZone(AhtDriveStage.DELIVER_STAGE);
    if (zone == null) {
      LOGGER.warn("Parking zone associated with controlAction[" + inControlAction + "] is null");
      return potentialTZs;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Parking zone associated with controlAction[" + inControlAction +
          "] is: " + zone);
    }

    //If starting in PB, park in the level 3 ancestor bin of the start waypoint.
    if (inControlAction.getWorker().isStartWaypointAtPbOutsideZones() && ZoneLocationGroupType.PARALLEL.equals(inControlAction.getOriginWaypoint().getTransferPositionType())) {
      if (!"Quay".equals(zone.getZoneType().getNameKey())) {
        potentialTZs.clear();
      }
      IAhtWaypoint startwaypoint = inControlAction.getWorker().getStartWaypoint();
      if (startwaypoint instanceof BinBackedAhtWaypoint) {
        AbstractBin section = ((BinBackedAhtWaypoint) startwaypoint).getBin().findAncestorBinAtLevel(3L);
        if (section != null) {
          potentialTZs.add(section.getPrimaryKey());
          return potentialTZs;
        }
      }
    }

    //find all the waypoints for a given multi-waypoint zone
    Collection<IAhtWaypoint> tzWaypoints = zone.getEligibleWaypoints(inControlAction.getMove().getInstructionType());
    if (tzWaypoints == null) {
      LOGGER.warn("Could not find any parking zones associated with AhtZone[ " +
          zone.getNameKey() + "] for the parking type [" + inControlAction.getMove().getInstructionType().getNameKey());
      return potentialTZs;
    }

    //add all the waypoints as candidates for possible zones
    for (IAhtWaypoint waypoint : tzWaypoints) {
      //filter out non-eligible waypoints --> and we should always park at a bin backed waypoint
      if (
          !AhtWaypointTypeEnum.UNDEFINED.equals(waypoint.getAgvWaypointType()) &&
              waypoint instanceof BinBackedAhtWaypoint &&
              !((BinBackedAhtWaypoint) waypoint).isTPWaypoint()) {
        // A waypoint is kept only when its type is not UNDEFINED, it is bin-backed and it is not a
        // TP waypoint; others are logged and skipped. The waypoint gkey is added here, while the
        // PB shortcut adds a bin primary key.
        potentialTZs.add(waypoint.getGkey());
      } else {
        LOGGER.warn("Attempting to pass an ineligible parking waypoint[" +
            waypoint.getNameKey() +
            "] to parking decker as part of handling the control action[" +
            inControlAction.getNameKey() + "]");
      }
    }
    return potentialTZs;
  }


  /**
   * Get an actual solution. Bin Decking happens here. This method can throw a Biz violation depending on PDs internal
   * logic and chekers.
   * <p/>
   * Class extending PD may choose to override the configuration via a DTO injected <b>after</b> the configuration provider have
   * been fully configured.
   *
   * @param inAgvGkey              the AGV who needs to be parked.
   * @param inTZList               the potential zones.
   * @param inDeckerConfigOverride if not-null, then this config provide will be injected after the default one has been configured
   * @return CheDriveAssignment if something found.
   * @throws BizViolation if PD has to throw an exception.
   */
  @Nullable
  protected CheDriveAssignment getParkingSolution(final Serializable inAgvGkey,
                                                  final List<Serializable> inTZList,
                                                  final IParkingDeckerConfigurationProvider inDeckerConfigOverride) throws BizViolation {
    // This default context carries no drive time manager bean name and is replaced when one is
    // found below.
    ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(inAgvGkey, inTZList);

    // We will inject the actual drive time manager.
    IDriveTimeManager dtm = getDriveTimeManager();
    // Bean names for the DTM's class are searched through the bean factory and its ancestors. The
    // first name goes into the context so the solver can use that same bean; with no match the
    // default context is kept.
    final String[] beanNames = BeanFactoryUtil.beanNamesIncludingAncestors(Roastery.getBeanFactory(), dtm.getClass());
    if (beanNames.length > 0) {
      String dtmBean = beanNames[0];
      solveContext = new ParkingDeckerSolveContext(inAgvGkey, inTZList, dtmBean);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Injected " + dtmBean + " as the drive time manager to use in parking of the AGV[gkey=" + inAgvGkey + "]");
      }
    }
    // The override is applied to whichever context was finally chosen, after it was built.
    if (inDeckerConfigOverride != null) {
      solveContext.setConfigProviderOverride(inDeckerConfigOverride);
    }

    // The solver is built from the database configuration for the AGV_PARKING_DECKER problem type,
    // using the thread's user context, and is started at once.
    final IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(ContextHelper.getThreadUserContext(),
        ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(), solveContext).buildClientAndStart();
    final ISolveStatusEvent statusEvent;
    try {
      // The call waits at most 10 seconds. Any exception, timeout included, is logged at info and
      // turned into the no-solutions BizViolation.
      statusEvent = (ISolveStatusEvent) client.get(10, TimeUnit.SECONDS);
    } catch (Exception e) {
      LOGGER.info("Parking decker exception: " + e, e);
      throw createParkingDeckerException(inAgvGkey);
    }
    // On success, a new parking position yields a REPOSITION drive assignment, while a current
    // position that is fine yields null. On failure, the no-solutions BizViolation is thrown.
    if (statusEvent.isSuccess()) {
      final ParkingSpotCompletionEvent event = (ParkingSpotCompletionEvent) statusEvent.getCompletionEvent();
      LocPosition parkingLocPosition = getLocPositionFromParkingSpotCompletionEvent(inAgvGkey, event);
      if(parkingLocPosition != null) {
        return new CheDriveAssignment(parkingLocPosition, DriveInstructionTypeEnum.REPOSITION);
      }
    } else {
      LOGGER.error("Parking decker strategy failed for context: " + solveContext);
      throw createParkingDeckerException(inAgvGkey);
    }
    return null;
  }

  /**
   * The violation's message argument is the CHE's short name, so the CHE is hydrated from its key.
   */
  private static BizViolation createParkingDeckerException(@NotNull Serializable inCheGkey) {
    Che itv = Che.hydrate(inCheGkey);
    return BizViolation.create(ControlPropertyKeys.PARKING_DECKER_NO_SOLUTIONS_FOUND, null, itv.getCheShortName());
  }

  @Nullable
  private LocPosition getLocPositionFromParkingSpotCompletionEvent(@NotNull Serializable inCheGkey,
                                                                   @NotNull ParkingSpotCompletionEvent inEvent)throws BizViolation{
    // A failed-to-deck event throws even though the solve status reported success.
    if (inEvent.isFailedToDeck()) {
      LOGGER.error("ParkingDecker returned status FailedToDeck");
      throw createParkingDeckerException(inCheGkey);
    }
    if (inEvent.isCurrentPositionOK()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Parking spot is same as where the Che is located");
      }
      return null;
    }
    Serializable binGkey = inEvent.getBinGkey();
    AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, binGkey);
    // The yard position is built from the bin's alternate name with the fixed arguments shown.
    return LocPosition.createYardPosition(ContextHelper.getThreadYard(), bin.getAbnNameAlt(), "", EquipBasicLengthEnum.BASIC40, true);
  }

  /**
   * Resolve Job step projection start time for a control action.
   */

  protected Date resolveJSPStartTime(IAhtControlAction inControlAction) {
    // The configuration provider may be null and is passed on as it is.
    IAhtSchedulerConfigurationProvider configurationProvider = getConfigProvider();
    IAgvTransferHelper agvTransferHelper = new AgvTransferHelper();
    // This handler is passed as the drive time manager provider, together with a fresh transfer
    // helper, and the provider computes the start time.
    IAgvStartTimeProvider agvJspStartTimeHelper = new AgvStartTimeProvider(this, agvTransferHelper, inControlAction, configurationProvider);
    return agvJspStartTimeHelper.calculateStartTime();
  }

  @Nullable
  protected IAhtSchedulerConfigurationProvider getConfigProvider() {
    return (IAhtSchedulerConfigurationProvider) getProblemSolver().getConfigurationProvider();
  }


  protected void createOrUpdateJobStepProjections(@NotNull final WorkAssignment inWorkAssignment,
                                                  @NotNull final Date inStartTime) throws BizViolation {

    // The revision reason is WA_PREDISPATCH when the assignment is PENDING_DISPATCH and
    // RESCHEDULING in every other status.
    final JobStepRevisionReasonEnum revisionReason = WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum()) ? JobStepRevisionReasonEnum.WA_PREDISPATCH : JobStepRevisionReasonEnum.RESCHEDULING;
    // The timer is created only when trace logging is on; the null check below guards against
    // trace being turned on between the two checks.
    CodeTimer ct = null;
    if (LOGGER.isTraceEnabled()) {
      ct = new CodeTimer(LOGGER, Level.TRACE);
    }
    getJobStepManager().createOrUpdateJobStepProjection(inWorkAssignment, inStartTime, revisionReason);
    if (LOGGER.isTraceEnabled() && ct != null) {
      ct.reportInterval("Time taken to update job step estimates for work assignment[" + inWorkAssignment.getPrimaryKey() + "]: ");
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Updated job step projections for: " + inWorkAssignment.describeWa() + " due to: " + revisionReason);
    }
  }

  /**
   * Update JSPs asynchronously
   */

  protected void updateJobStepProjectionsAsynchronously(@NotNull final WorkAssignment inWorkAssignment,
                                                        @NotNull final Date inStartTime) throws BizViolation {

    // The reason rule is the same as in createOrUpdateJobStepProjections, but the update is handed
    // to the job step manager's asynchronous trigger rather than run inline.
    final JobStepRevisionReasonEnum revisionReason = WaStatusEnum.PENDING_DISPATCH.equals(inWorkAssignment.getWorkassignmentStatusEnum()) ? JobStepRevisionReasonEnum.WA_PREDISPATCH : JobStepRevisionReasonEnum.RESCHEDULING;
    getJobStepManager().triggerAsynchronousUpdateOfJobStepProjections(inWorkAssignment, inStartTime, revisionReason);
  }

  /**
   * This logger is shared by all handlers and helpers of the class, subclasses included.
   */
  private static final Logger LOGGER = Logger.getLogger(AbstractAgvSchedulerSolveStatusHandler.class);
}
