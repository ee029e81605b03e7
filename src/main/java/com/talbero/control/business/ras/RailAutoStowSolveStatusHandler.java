package com.talbero.control.business.ras;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ras.autostow.RailAutoStowUtils;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.control.portal.ras.IRailAutoStowConfigProvider;
import com.talbero.control.portal.ras.IRailAutoStowSolveStatusHandler;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Receives the solve status or final solution and logs it.
 * Handles the solution, creating rail load work instructions and collecting the rehandle containers.
 */
public class RailAutoStowSolveStatusHandler
    extends AbstractSolveStatusHandler
    implements IRailAutoStowSolveStatusHandler {

  /**
   * Default constructor.
   */
  public RailAutoStowSolveStatusHandler() {
  }

  protected RailAutoStowSolveContext getContext() {
    return (RailAutoStowSolveContext) getProblemSolver().getSolveContext();
  }

  protected RailAutoStowDataProvider getDataProvider() {
    return (RailAutoStowDataProvider) getProblemSolver().getDataProvider();
  }

  @Override
  public void handleStatusEvent(@NotNull ISolveStatusEvent inSolveStatusEvent) {
    if (inSolveStatusEvent.isFailure()) {
      LOGGER.error("Ras execution reports error" + inSolveStatusEvent.getMessages());
      // A failed solve stops here with a BizFailure carrying the solver's messages, so no work
      // instructions are created from a failed run.
      throw BizFailure.wrap(CarinaUtils.convertToBizViolation(inSolveStatusEvent.getMessages()));
    }

    _rasCompletionEvent = (RailAutoStowSolveCompletionEvent) inSolveStatusEvent.getCompletionEvent();

    // if solver has no solution, log it and return.
    if (_rasCompletionEvent == null) {
      LOGGER.error("Ras execution returned empty solution");
      return;
    }

    //  Get the final solution
    List<RasPosition> rasFinalSolutions = _rasCompletionEvent.getRasSolutions();

    // An empty solution is only logged; the loop below then does nothing, and the sorted log still
    // runs.
    if (rasFinalSolutions.isEmpty()) {
      LOGGER.error("Found no solutions for RASN4");
    }
    // Log RAS solution initially as retrieved from RasSolver.
    LOGGER.debug("***** RAS final solution positions");
    RailAutoStowUtils.logRasPositions(rasFinalSolutions);

    Iterator<RasPosition> solutionIterator = rasFinalSolutions.iterator();

    while (solutionIterator.hasNext()) {
      RasPosition rasSolution = solutionIterator.next();
      LocPosition locPos = rasSolution.getLocPosition();
      RasUnit rasUnit = rasSolution.getRasUnit();

      // No valid container assigned to the RAS position
      if (rasUnit == null || rasUnit.isRasUnitIsFTD()) {
        // Positions with no unit, or with an FTD unit, get neither a work instruction nor rehandle
        // entries.
        LOGGER.info("Invalid RAS container for " + locPos.getPosSlot());
        continue;
      }

      // create a Work Instruction to move unit from yard to RAS position.
      createRasPlanToRailCar(rasUnit, locPos, rasSolution.getRasPosWq());

      // Add all the rehandle pulls to yard shift list
      addYardShiftsForContainer(rasUnit);
    }


    // Log RAS solution sorted
    rasFinalSolutions.sort(new RasPosition.TrackTierCarPlatformSlotComparator());
    // The sort above reorders the completion event's list in place after every work instruction is
    // made, so creation follows the solver's order.
    LOGGER.debug("***** RAS final solution positions sorted by track-tier-car-platform-slot");
    RailAutoStowUtils.logRasPositions(rasFinalSolutions);
    LOGGER.debug("Ras execution finished ");
  }

  /**
   * Add any rehandle container required to get to the inRasContainer into the
   * list of yard shifts, skipping those already in it.
   *
   * @param inRasContainer
   *    RAS unit whose rehandle containers are added
   */
  protected void addYardShiftsForContainer(RasUnit inRasContainer) {
    // Rehandles are collected even when no work instruction could be created for this unit,
    // because the caller ignores the returned value.
    List<UnitFacilityVisit> rehanldeUfvs = inRasContainer.getRehanldeUfvs();

    rehanldeUfvs.stream().filter(ufv -> ufv != null).forEach(ufv -> {
      // The contains check removes duplicates across every unit in the solve, keeping first-seen
      // order; nothing in this class clears the list.
      if (!_rasRehandleList.contains(ufv)) {
        _rasRehandleList.add(ufv);
        LOGGER.info("Rehandle container " + ufv.getPrimaryEqId() + " added for RAS container " + inRasContainer.getRasUnitId());
      }
    });
  }

  /**
   * Create a Work Instruction (WI) to move the container to the rail position.
   * @param inRasUnit
   *    RAS unit to be loaded to rail
   * @param inRasPos
   *    LocPosition to assign to the RAS unit as WI destination
   * @param inRasWq
   *    Work queue assigned to the WI created.
   * @return
   *    Work instruction (WI) for the move to the rail position, or null if no UFV was found
   */
  protected WorkInstruction createRasPlanToRailCar(@NotNull RasUnit inRasUnit, @NotNull LocPosition inRasPos,
                                                   @NotNull WorkQueue inRasWq) {
    // If the gkey no longer hydrates to a visit, this logs and returns null instead of failing the
    // whole solve.
    UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(inRasUnit.getRasUfvGKey());
    WorkInstruction rasWi = null;
    if (ufv != null) {
      // The move kind and stage are overwritten on the returned instruction whether it was found
      // or newly created, and only the thread's yard is used.
      rasWi = WorkInstruction.findOrCreateWorkInstructionToPosition(ufv.getUyvForYard(ContextHelper.getThreadYard()), inRasPos, inRasWq);
      rasWi.setFieldValue(MovesField.WI_MOVE_KIND, WiMoveKindEnum.RailLoad);
      rasWi.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED);
      LOGGER.debug("=== Created RAS " + rasWi.describeWi());
    } else {
      LOGGER.error("Could not find valid UFV for RAS Wi creation for " + inRasUnit.getRasUnitId());
    }

    return rasWi;
  }

  private final List<UnitFacilityVisit> _rasRehandleList = new ArrayList<>();

  private IRailAutoStowConfigProvider _rasConfigProvider;
  private RailAutoStowSolveCompletionEvent _rasCompletionEvent;
  private static final Logger LOGGER = Logger.getLogger(RailAutoStowSolveStatusHandler.class);
}
