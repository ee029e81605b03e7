/*
 * Checks whether the destination bins of inbound works in automatic RMG blocks can take them, and
 * asks a decking solver for new bins where they cannot. Validation first tries to drop each work
 * to an open lower tier of its own stack; works still failing are grouped by block into one solve
 * context each, which also carries the stacks of units with planned outgoing work as stacks to
 * avoid. findBin runs each context and moves one planned work per unit into the first slot
 * returned. A controller must be set beforehand, since the world model is read from it.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimPositionable;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IntraBlockDeckerServiceAgent extends AbstractSimulationAgent {

    /**
     * Passed to the base class as this agent's name; the scheduler test's mock hands the agent out
     * under the same string.
     */
    public static final String SERVICE_NAME = "INTRABLOCK_DECKER_SERVICE";
    /**
     * These paths, together with PROBLEM_TO_SOLVE, are set as properties on every solve context in
     * createSolveContext.
     */
    public static final String SOLVE_STRATEGY = "/extension/system/IntraBlockDeckerDefaultSolveStrategy.groovy";
    public static final String CONFIG_PROVIDER = "/testdata/groovy/tzdecker/IntraBlockDeckerSimulationConfigurationProvider.groovy";
    public static final String DATA_PROVIDER = "/testdata/groovy/tzdecker/IntraBlockDeckerSimulationDataProvider.groovy";
    private static final String PROBLEM_TO_SOLVE = "INTRABLOCK_DECKER";

    public IntraBlockDeckerServiceAgent() {
        super(SERVICE_NAME);
    }

    /**
     * Only works that fail validation go to findBin. Outgoing works are gathered from the block of
     * the first failing work alone, and the avoided stacks taken from them are passed to the
     * context of every block.
     */
    public void findValidBinForInBoundMove(SimAssignment inAssignment) {
        CodeTimer codeTimer = new CodeTimer(LOGGER);
        List<SimWork> worksNeedNewBin = new ArrayList<SimWork>();
        for (SimWork work : inAssignment.getAssignedWork()) {
            // validateWork can move the work down its stack whether it returns true or false.
            boolean valid = validateWork(work);
            if (!valid) {
                worksNeedNewBin.add(work);
                codeTimer.report(Level.DEBUG, "IntraBlock Decker Is Required for " + work.getId());
            } else {
                codeTimer.report(Level.DEBUG, "IntraBlock Decker Is Not Required for " + work.getId());
            }
        }

        if (!worksNeedNewBin.isEmpty()) {
            // A work moved during validation stays in its stack, so its block is the same as
            // before the move.
            List<SimWork> outboundWorks = findOutGoingWorks(worksNeedNewBin.get(0).getLocation().getBlock());

            findBin(worksNeedNewBin, outboundWorks);
        }
        codeTimer.report(Level.DEBUG, "IntraBlock Decker Completes");
    }


    /**
     * Same flow as the assignment overload, but the caller supplies the outgoing works and no
     * block is scanned for them.
     */
    public void findValidBinForInBoundMove(List<SimWork> inWorks, List<SimWork> inOutGoingWorks) {
        CodeTimer codeTimer = new CodeTimer(LOGGER);
        List<SimWork> worksNeedNewBin = new ArrayList<SimWork>();
        for (SimWork work : inWorks) {
            boolean valid = validateWork(work);
            if (!valid) {
                worksNeedNewBin.add(work);
                codeTimer.report(Level.DEBUG, "IntraBlock Decker Is Required for " + work.getId());
            } else {
                codeTimer.report(Level.DEBUG, "IntraBlock Decker Is Not Required for " + work.getId());
            }
        }

        if (!worksNeedNewBin.isEmpty()) {
            findBin(worksNeedNewBin, inOutGoingWorks);
        }
        codeTimer.report(Level.DEBUG, "IntraBlock Decker Completes");
    }


    /**
     * make sure work has a valid bin
     */
    private static boolean validateWork(SimWork inWork) {
        // Validation can move the work as a side effect, to a lower tier in the same stack. The
        // occupancy check after that move looks at the work's current bin.
        SimBin bin = inWork.getLocation();

        //destinations outside automatic blocks are not decked
        if (!bin.isAutomaticRMG()) return true;

        if (WiMoveKindEnum.YardMove.equals(inWork.getAttribute("workMoveKind")) &&
                "Yard".equals(inWork.getQueue().getId()) && inWork.getFromLocation().getBlock().isAutomaticRMG()) {  //yard moves out of an automatic block are left as they are
            return true;
        }

        //we check only destination since it is an inbound
        boolean destinationIsGood = false;

        // Any child under the destination bin makes it invalid at once, before the stack below is
        // examined.
        if (!bin.getChildren().isEmpty()) {
            return false;
        } else {
            destinationIsGood = true;
        }

        Integer myRow = (Integer) bin.getAttribute("locRowIndex");
        Integer myCol = (Integer) bin.getAttribute("locColIndex");
        Integer myTier = (Integer) bin.getAttribute("locTierIndex");
        SimBin parentBlock = bin.getBlock();
        // Walks the stack from tier 1 up to just below the work's tier, with ids of block, row,
        // column and tier joined by dots; for block A, row 4, column 7, tier 3 it checks A.4.7.1
        // then A.4.7.2. A work at tier 1 skips the loop.
        for (int tier = 1; tier < myTier; tier++) {
            SimBin belowBin = parentBlock.getChild(parentBlock.getId() + "." + myRow + "." + myCol + "." + tier);
            if (belowBin == null) {
                //no bin below yet: create it and move the work down to it
                SimBin newBin = parentBlock.findOrCreateBin(parentBlock.getId() + "." + myRow + "." + myCol + "." + tier);
                inWork.setLocation(newBin);

                break;
            } else {
                SimUnit belowUnit = null;
                for (SimPositionable pos : belowBin.getOccupants()) {
                    if (pos instanceof SimUnit) {
                        belowUnit = (SimUnit) pos;
                        break;
                    }
                }
                if (belowUnit == null) {
                    //bin below exists but holds no unit: move the work down to it
                    inWork.setLocation(belowBin);

                    break;
                } else {
                    // A unit below with planned work marks the destination invalid; a unit with no
                    // plans lets the walk go on to the next tier.
                    if (!belowUnit.getPlans().isEmpty()) {
                        //the unit below still has planned work
                        destinationIsGood = false;
                        break;
                    }
                }
            }
        }
        //destination must not hold a unit or another work
        for (SimPositionable pos : inWork.getLocation().getOccupants()) {
            // This runs on the location after any move, so a work dropped into a bin already
            // holding another work is still rejected.
            if (pos instanceof SimUnit) {
                destinationIsGood = false;
                break;
            } else if (pos instanceof SimWork && pos != inWork) {
                destinationIsGood = false;
                break;
            }

        }
        // On false the work keeps any lower bin it was moved to, and findBin then picks a new bin
        // for it.
        return destinationIsGood;

    }

    //runs the decker per block and moves each work to the bin chosen for its unit
    private void findBin(List<SimWork> inWorks, List<SimWork> inOutGoingWorks) {
        // The world model resolves the unit ids and block ids that come back from the solver.
        AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
        Map<String, IIntraBlockDeckerSolveContext> solveContextMap = createSolveContext(inWorks, inOutGoingWorks);
        // One try wraps the whole loop, so a BizViolation from one block's solve skips the
        // remaining blocks and is only logged.
        try {
            for (Map.Entry<String, IIntraBlockDeckerSolveContext> solveContext : solveContextMap.entrySet()) {
                // A failed solve, or a completion event of another type, leaves that block's works
                // where validation left them.
                ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext.getValue());
                if (statusEvent.isSuccess()) {
                    Object completionEvent = statusEvent.getCompletionEvent();
                    if (completionEvent instanceof SlotChoiceCompletionEvent) {
                        String blockId = solveContext.getKey();
                        SlotChoiceCompletionEvent event = (SlotChoiceCompletionEvent) completionEvent;
                        for (Map.Entry<Serializable, List<ChosenSlot>> entry : event.getChosenSlotMap().entrySet()) {
                            List<ChosenSlot> slots = entry.getValue();
                            if (slots != null && !slots.isEmpty()) {
                                ChosenSlot slot = slots.get(0); //we will use only 1 slot since we need a bin

                                // The solver's keys are turned back into unit ids with toString,
                                // matching the unit ids createSolveContext put in the key list.
                                String unitId = entry.getKey().toString();
                                SimUnit unit = worldModel.getUnit(unitId);
                                String binGkey = slot.getSlotName();

                                // The slot name is used as a bin id, looked up or created within
                                // the block this context was built for.
                                SimBin newBin = worldModel.getBlock(blockId).findOrCreateBin(binGkey);
                                // Only the unit's first planned work located in that block is
                                // moved; any later ones stay put.
                                for (SimWork work : unit.getPlans()) {
                                    if (work.getLocation().getBlock().equals(newBin.getBlock())) { //only the work going to the decked block
                                        work.setLocation(newBin);
                                        LOGGER.debug("IntraBlock Decking Agent chose bin " + binGkey + " for " + work.getId());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getMessage(), inBizViolation);
        }

    }

    /**
     * Builds one context per block of the works' current locations. The first work met in a block
     * sets the flags for the whole block: a vessel discharge sets fromWS, a receival fromLS, and
     * the "Rehandle" queue sets rehandle.
     */
    private Map<String, IIntraBlockDeckerSolveContext> createSolveContext(List<SimWork> inWorks, List<SimWork> inOutGoingWorks) {
        Map<String, IIntraBlockDeckerSolveContext> contextByBlocks = new HashMap<String, IIntraBlockDeckerSolveContext>();
        for (SimWork work : inWorks) {
            SimBin block = work.getLocation().getBlock();

            IntraBlockDeckerSolveContext solveContext = (IntraBlockDeckerSolveContext) contextByBlocks.get(block.getId()); //BlockId
            if (solveContext == null) {

                boolean fromWS = WiMoveKindEnum.VeslDisch.equals(work.getAttribute("workMoveKind"));
                boolean fromLS = WiMoveKindEnum.Receival.equals(work.getAttribute("workMoveKind"));
                boolean rehandle = "Rehandle".equals(work.getQueue().getId());


                // The block's first and last bay and column attributes bound the area the solver
                // may choose from.
                int minRow = (Integer) block.getAttribute("locBlockFirstBay");
                int maxRow = (Integer) block.getAttribute("locBlockLastBay");
                int minCol = (Integer) block.getAttribute("locBlockFirstColumn");
                int maxCol = (Integer) block.getAttribute("locBlockLastColumn");

                List<Serializable> ufvKeyList = new ArrayList<Serializable>();
                // The key list starts empty and the excluded stacks are empty; the avoided stacks
                // come from the outgoing works, and the remaining literals are passed as given.
                solveContext = new IntraBlockDeckerSolveContext(ufvKeyList, block.getId(), minRow, maxRow, minCol, maxCol, findExcludedStack(),
                        findAvoidedStack(inOutGoingWorks), TimeFrame.COMPOSITE, false, rehandle, false, fromWS, fromLS, 0L, 9999999 * 1F, false, false);
                solveContext.setProperty("SOLVE_STRATEGY", SOLVE_STRATEGY);
                solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
                solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
                solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
                solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TO_SOLVE);
                solveContext.setProperty("PROBLEM_SOLUTION", SlotChoiceCompletionEvent.class.getName());
                //world model snapshot passed to the solver
                solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", getController().getWorldModel());
                contextByBlocks.put(block.getId(), solveContext);

            } //create for block
            // Every work, the first one included, appends its unit id to the list the context
            // returns under "deckingContainerKeys", so a unit listed twice in inWorks appears
            // twice.
            List<Serializable> ufvKeyList = (List<Serializable>) solveContext.getProperty("deckingContainerKeys");

            ufvKeyList.add(work.getUnit().getId());


        }
        return contextByBlocks;
    }

    private static List<Serializable> findExcludedStack() {
        // This list is empty, so no stack is excluded outright; stacks are only avoided through
        // findAvoidedStack.
        return new ArrayList<Serializable>();
    }

    //stacks holding units with outgoing work are to be avoided
    private static List<Serializable> findAvoidedStack(List<SimWork> inOutGoingWorks) {
        // The set keeps each stack once when several outgoing units stand in it.
        Set<Serializable> avoided = new HashSet<Serializable>(); // avoid duplication

        for (SimWork work : inOutGoingWorks) {
            SimUnit unit = work.getUnit();
            // Units outside automatic blocks add no avoided stack.
            if( unit.getLocation().getBlock().isAutomaticRMG()) {
                String unitBin = unit.getLocation().getId();
                // For example, a bin id of A.4.7.2 gives the stack A.4.7.
                avoided.add(unitBin.substring(0, unitBin.length() - 2)); //drop the last two characters to get the stack
            }
        }
        return new ArrayList<Serializable>(avoided);
    }
    /**
     * Takes the first plan of each unit in the block that has one; units without plans and
     * occupants that are not units are skipped, and the order follows getOccupants.
     */
    private static List<SimWork> findOutGoingWorks(SimBin inBlock) {
        List<SimWork> works = new ArrayList<SimWork>();

        //let's find outbound in given block
        for (SimPositionable pos : inBlock.getOccupants()) {
            if (pos instanceof SimUnit) {
                SimUnit unit = (SimUnit) pos;
                if (unit.getPlans().isEmpty()) {
                    continue;
                }

                SimWork work = unit.getPlans().get(0);
                works.add(work);
            }
        }
        return works;
    }

    private static final Logger LOGGER = Logger.getLogger(IntraBlockDeckerServiceAgent.class);
}
