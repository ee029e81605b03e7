/*
 * Finds units stacked above the units of a block's pending works, asks a scheduler-driven decker
 * solve for new slots for them, and turns each chosen slot into a planned yard-shift work.
 * findRehandles clears the shared _rehandleFound map and calls findRehandle for each work to fill
 * it. Only if something was found does it call performRehandle, which builds a solve context
 * through createSolveContext and converts the solver's chosen slots into SimWork objects. The
 * world model and simulation clock are read through getController(), so a controller has to be in
 * place first.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimPositionable;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.decking.IIntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.IntraBlockDeckerSolveContext;
import com.talbero.yard.business.decking.SlotChoiceCompletionEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryReturnStatement", "unchecked"})
public class RehandleDeckerServiceAgent extends AbstractSimulationAgent {

  public RehandleDeckerServiceAgent() {
    super(SERVICE_NAME);
  }

  // Every work is checked before any solve runs, so one solve places all blocking units of the
  // block together. When no blocking unit is found the solver is not run and the list is empty.
  public List<SimWork> findRehandles(SimBin inBlock, List<SimWork> inWorks) {
    CodeTimer codeTimer = new CodeTimer(LOGGER);
    // The map is a field, so clearing it keeps units found in an earlier call from being sent to
    // the solver for this block.
    _rehandleFound.clear();
    List<SimWork> rehandleWorks = new ArrayList<>();
    for (SimWork work : inWorks) {
      findRehandle(work, inWorks);
      codeTimer.report(Level.DEBUG, "Rehandle Decker completes for " + work);
    }
    if (!_rehandleFound.isEmpty()) {
      rehandleWorks = performRehandle(_rehandleFound, inBlock, inWorks);
    }
    codeTimer.report(Level.DEBUG, "Rehandle Decker completes");
    return rehandleWorks;
  }

  // Walks the bins above inWork's unit in the same row and column, from the next tier up to the
  // block's last tier, and records the first unit occupant of each bin. A unit is dropped if it is
  // already recorded, if any of its plans is a yard shift, or if a plan's transport or CHE
  // assignment already has a current step. It is also dropped if a plan that is in inWorks is due
  // less than six minutes after inWork. A blocking unit with no plans is recorded unless it is
  // already in the map.
  private void findRehandle(SimWork inWork, List<SimWork> inWorks) {
    SimUnit myUnit = inWork.getUnit();
    SimBin myBin = myUnit.getLocation();
    SimBin myBlock = myBin.getBlock();
    Integer myRow = (Integer) myBin.getAttribute("locRowIndex");
    if (myRow == null) {
      return;// Null Row implies not initialized and ignored
    }
    int myCol = (Integer) myBin.getAttribute("locColIndex");
    int myTier = (Integer) myBin.getAttribute("locTierIndex");
    int highestTier = (Integer) myBin.getAttribute("locBlockLastTier");
    for (int tier = myTier + 1; tier <= highestTier; tier++) { //Find a rehandle unit from plan
      SimBin bin = myBlock.getChild(myBlock.getId() + "." + myRow + "." + myCol + "." + tier);
      if (bin != null) {
        SimUnit rehandleUnit = null;
        for (Iterator it = bin.getOccupants().iterator(); it.hasNext(); ) {
          SimPositionable pos = (SimPositionable) it.next();
          if (!(pos instanceof SimUnit)) {
            continue;
          } else {
            rehandleUnit = (SimUnit) pos;
          }
          // The map is keyed by unit id, so a unit that blocks several works in one call is
          // recorded only once.
          if (_rehandleFound.get(rehandleUnit.getId()) != null) {
            rehandleUnit = null; // rehandle for the unit has been found and ignore
          } else if (!(rehandleUnit.getPlans().isEmpty())) {
            for (Iterator it1 = rehandleUnit.getPlans().iterator(); it1.hasNext(); ) {
              SimWork work = (SimWork) it1.next();
              // check if plan is executing
              if (WiMoveKindEnum.YardShift.equals(work.getAttribute("workMoveKind"))) {
                rehandleUnit = null;// avoid duplication
                break;
              } else if (work.getTransportAssignment() != null && work.getTransportAssignment().getCurrentStep() != null) {
                rehandleUnit = null;
              }
              if (work.getCheAssignment() != null && work.getCheAssignment().getCurrentStep() != null) {
                rehandleUnit = null;
              }
              // check if plan is far out the move window from current work
              if (inWorks.contains(work)) {
                Date rehandleEmt = (Date) work.getAttribute("workEstimatedMoveTime");
                Date workEmt = (Date) inWork.getAttribute("workEstimatedMoveTime");
                // 6 * 60 * 1000 is six minutes in milliseconds. If inWork is due at 10:00 and the
                // plan at 10:05, then 10:05 minus six minutes is 9:59, which is before 10:00, so
                // the unit is not recorded. With the plan at 10:07 the check fails and the unit is
                // kept.
                if ((rehandleEmt.getTime() - (6 * 60 * 1000)) < workEmt.getTime()) {
                  LOGGER.debug("Rehandle is not needed. " + work.getId() + " EMT is within limit of " + inWork.getId());
                  rehandleUnit = null;
                  break;
                }
              }
            }
          }
          // Only the first unit occupant of a bin is considered; non-unit occupants ahead of it
          // are passed over by the continue above.
          break; //only top unit
        }
        if (rehandleUnit != null) {
          LOGGER.debug("Rehandle Unit found " + rehandleUnit.getId() + " blocking " + inWork.getId());
          _rehandleFound.put(rehandleUnit.getId(), rehandleUnit);
        }
      }
    }
  }

  // The chosen slot map is keyed by unit id, and only the first slot of each non-empty list is
  // used. Each new work copies the unit's attributes and is queued on REHANDLE_QUEUE as a planned
  // yard shift. Its estimated move time is the current simulation time, its horizon is CANDIDATE,
  // and it sits at the chosen bin, which is created in inBlock if absent. A BizViolation is logged
  // and the works built before it are returned.
  private List<SimWork> performRehandle(SortedMap<Serializable, SimUnit> inUnits, SimBin inBlock, List<SimWork> inWorks) {
    List<SimWork> rehandleWorks = new ArrayList<SimWork>();
    try {
      IIntraBlockDeckerSolveContext solveContext = createSolveContext(inUnits, inBlock, inWorks);
      ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);
      // A failed solve or any other completion type yields an empty list without logging an error.
      if (statusEvent.isSuccess() && statusEvent.getCompletionEvent() instanceof SlotChoiceCompletionEvent) {
        SlotChoiceCompletionEvent event = (SlotChoiceCompletionEvent) statusEvent.getCompletionEvent();
        AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
        for (Iterator iterator = event.getChosenSlotMap().entrySet().iterator(); iterator.hasNext(); ) {
          Map.Entry slotEntry = (Map.Entry) iterator.next();
          List<ChosenSlot> slots = (List<ChosenSlot>) slotEntry.getValue();
          if (slots == null || slots.isEmpty()) {
            continue;
          }
          ChosenSlot slot = slots.get(0);
          String binGkey = slot.getSlotName();
          LOGGER.debug("Rehandle Agent chose bin " + binGkey);
          SimUnit rehandleUnit = worldModel.getUnit(slotEntry.getKey().toString());
          SimWork rehandleWork = new SimWork(rehandleUnit, 0);
          // Attributes are copied before the setAttribute calls below, so the estimated move time
          // and horizon set there replace the copied values.
          rehandleWork.getAttributes().putAll(rehandleUnit.getAttributes());
          rehandleWork.setValueObject(rehandleUnit.getValueObject());
          rehandleWork.setQueue(REHANDLE_QUEUE);
          rehandleWork.setMoveKind(WiMoveKindEnum.YardShift);
          rehandleWork.setMoveStage(WiMoveStageEnum.PLANNED);
          rehandleWork.setAttribute("workEstimatedMoveTime", getController().getSimulationRelativeTime());
          rehandleWork.setAttribute("workHorizon", ControlAscTimeHorizonEnum.CANDIDATE);
          SimBin rehandleBin = inBlock.findOrCreateBin(binGkey);
          rehandleWork.setLocation(rehandleBin);
          rehandleWorks.add(rehandleWork);
          LOGGER.debug("Rehandle Work created " + rehandleWork.getId() + " " + rehandleWork.getAttribute("workHorizon"));
        }
      }
    } catch (BizViolation inBizViolation) {
      LOGGER.error(inBizViolation.getMessage(), inBizViolation);
    }
    return rehandleWorks;
  }

  // The block's first and last bay bound the rows and its first and last column bound the columns
  // the solver may use. Unit keys are passed in the sorted map's id order. No stack is excluded,
  // but the stacks of the given works' units are marked as avoided. The properties name the
  // strategy, configuration and data scripts, the solver class, the problem and the expected
  // solution event type, and pass the world model as the snapshot.
  private IntraBlockDeckerSolveContext createSolveContext(SortedMap<Serializable, SimUnit> inUnits, SimBin inBlock, List<SimWork> inWorks) {
    int minRow = (Integer) inBlock.getAttribute("locBlockFirstBay");
    int maxRow = (Integer) inBlock.getAttribute("locBlockLastBay");
    int minCol = (Integer) inBlock.getAttribute("locBlockFirstColumn");
    int maxCol = (Integer) inBlock.getAttribute("locBlockLastColumn");
    List<Serializable> ufvKeyList = new ArrayList<Serializable>(inUnits.keySet());
    IntraBlockDeckerSolveContext solveContext = new IntraBlockDeckerSolveContext(
        ufvKeyList, inBlock.getId(),
        minRow, maxRow, minCol, maxCol,
        findExcludedStack(), findAvoidedStack(inWorks),
        TimeFrame.COMPOSITE, false, true, false, false, false, 0L,
        9999999.0, false, false
    );
    solveContext.setProperty("SOLVE_STRATEGY", SOLVE_STRATEGY);
    solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
    solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
    solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
    solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TO_SOLVE);
    solveContext.setProperty("PROBLEM_SOLUTION", SlotChoiceCompletionEvent.class.getName());
    solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", getController().getWorldModel());
    return solveContext;
  }

  private static List<Serializable> findExcludedStack() {
    return new ArrayList<Serializable>();
  }

  private static List<Serializable> findAvoidedStack(List<SimWork> inWorks) {
    Set<Serializable> avoided = new HashSet<Serializable>();
    for (SimWork work : inWorks) {
      SimUnit unit = work.getUnit();
      if (unit.getLocation().getBlock().isAutomaticRMG()) {
        String unitBin = unit.getLocation().getId();
        avoided.add(unitBin.substring(0, unitBin.length() - 2));
      }
    }
    return new ArrayList<Serializable>(avoided);
  }

  // Keyed by unit id in sorted order. findRehandle fills it and performRehandle reads it within a
  // single findRehandles call.
  private SortedMap<Serializable, SimUnit> _rehandleFound = new TreeMap<>();

  private static final SimWorkQueue REHANDLE_QUEUE = new SimWorkQueue("Rehandle");
  private static final int REHANLE_WINDOW = 360;// 6 min window
  public static final String SERVICE_NAME = "REHANDLE_DECKER_SERVICE";
  public static final String SOLVE_STRATEGY = "/extension/system/RehandleDeckerDefaultSolveStrategy.groovy";
  public static final String CONFIG_PROVIDER = "/testdata/groovy/tzdecker/IntraBlockDeckerSimulationConfigurationProvider.groovy";
  public static final String DATA_PROVIDER = "/testdata/groovy/tzdecker/IntraBlockDeckerSimulationDataProvider.groovy";
  private static final String PROBLEM_TO_SOLVE = "REHANDLE_DECKER";

  private static final Logger LOGGER = Logger.getLogger(RehandleDeckerServiceAgent.class);

}
