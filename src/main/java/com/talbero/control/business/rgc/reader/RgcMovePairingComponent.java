/*
 * Pairs included RGC moves as twins, first from each move's work instruction twin companion and
 * then opportunistically: two load moves that start from the same bin, or two discharge moves on
 * the same carrier at a point of work set up for two-twenty discharge. beforeProcess caches the
 * model's included moves, and doRun then runs the two passes in order. The first pass also fills
 * the move-to-work-instruction map that the discharge checks read, so it must run before the
 * second. Pairing links both moves to each other, and an already linked move is skipped by later
 * checks.
 */
package com.talbero.control.business.rgc.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcBinBackedWaypoint;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Find twin moves (work instruction twins and opportunistic twins)
 *
 */
public class RgcMovePairingComponent extends AbstractRgcModelReaderComponent {

    Collection<IRgcMove> _includedMoves;

    @Override
    protected void beforeProcess(IRgcModelReaderContext inContext) {
        super.beforeProcess(inContext);
        _includedMoves = inContext.getModel().getIncludedRgcMoves();
    }

    @Override
    protected void doRun(IRgcModelReaderContext inContext) throws BizViolation {
        pairWorkInstructionTwinMoves();
        pairOpportunisticTwinMoves();
    }


    /**
     * Loads each move's work instruction by gkey and stores it before the paired check, so every
     * included move gets a map entry, even one with a null instruction. A twin companion that maps
     * to no included move is logged and skipped.
     */
    protected void pairWorkInstructionTwinMoves() {
        for (IRgcMove move : _includedMoves) {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, move.getWiGkey());
            _movesWorkInstructionsMap.put(move, wi);

            if (alreadyPaired(move)) {
                continue;
            }

            WorkInstruction twinWi = wi != null ? wi.getTwinCompanion() : null;
            if (twinWi == null) {
                continue;
            }

            IRgcMove twinMove = findMoveForWorkInstruction(twinWi.getWiGkey());
            if (twinMove == null) {
                LOGGER.warn("Twin move with WI Gkey [" + twinWi.getWiGkey() + "] for WI [" + wi.toString() + "] is not included by scheduler");
                continue;
            }

            pairTwinMoves(move, twinMove);
        }
    }


    /**
     * Sorts moves by kind key into loads and discharges. A move without a start bin or carrier
     * still joins its list but not the lookup map, so it can seek a partner yet never be found as
     * one.
     */
    protected void pairOpportunisticTwinMoves() {
        List<IRgcMove> loadMoves = new ArrayList<IRgcMove>();
        List<IRgcMove> dischargeMoves = new ArrayList<IRgcMove>();

        Map<IRgcMove, AbstractBin> loadMovesTpBinMap = new HashMap<IRgcMove, AbstractBin>();
        Map<IRgcMove, String> discMovesCarrierMap = new HashMap<IRgcMove, String>();

        for (IRgcMove move : _includedMoves) {
            if ("RLOD".equals(move.getMoveKind().getNameKey())) {
                loadMoves.add(move);

                AbstractBin tpBin = getTpBin(move);
                if (tpBin == null) {
                    continue;
                }
                loadMovesTpBinMap.put(move, tpBin);

            } else if ("RDSC".equals(move.getMoveKind().getNameKey())) {
                dischargeMoves.add(move);


                String carrierId = getCarrierId(move);
                if (carrierId == null) {
                    continue;
                }
                discMovesCarrierMap.put(move, carrierId);
            }
        }

        // A move paired earlier in this loop as someone's partner is skipped here through
        // alreadyPaired.
        for (IRgcMove loadMove : loadMoves) {

            if (alreadyPaired(loadMove)) {
                continue;
            }

            IRgcMove oppTwinLoadMove = findOpportunisticTwinLoadMove(loadMovesTpBinMap, loadMove);
            if (oppTwinLoadMove == null) {
                continue;
            }

            pairTwinMoves(loadMove, oppTwinLoadMove);
        }
        //Pair carrier moves only for pows with two-twenty setting
        for (IRgcMove discMove : dischargeMoves) {

            if (alreadyPaired(discMove) || !thisMoveForTwoByTwentyPowMode(discMove)) {
                continue;
            }

            IRgcMove oppTwinDiscMove = findOpportunisticTwinDiscMove(discMovesCarrierMap, discMove);
            if (oppTwinDiscMove == null) {
                continue;
            }

            pairTwinMoves(discMove, oppTwinDiscMove);
        }
    }


    /**
     * True only when the move's instruction has a point of work, reached through its work queue's
     * shift, whose dispatch mode is OPTIMIZETRUCKS or TRUCKSONLY and which does two-twenty
     * discharge. A missing instruction, queue or point of work gives false.
     */
    protected boolean thisMoveForTwoByTwentyPowMode(IRgcMove inRgcMove) {
        WorkInstruction wi =  _movesWorkInstructionsMap.get(inRgcMove);
        if (wi == null) {
            return false;
        }
        PointOfWork pow = wi.getWiWorkQueue() != null ? wi.getWiWorkQueue().getWqPowViaWorkShift() : null;
        if (pow == null) {
            return false;
        }

        return (PowDispatchModeEnum.OPTIMIZETRUCKS.equals(pow.getPointofworkDispatchModeEnum())
                || PowDispatchModeEnum.TRUCKSONLY.equals(pow.getPointofworkDispatchModeEnum())) &&
                pow.getPointofworkDoesTwoTwentiesDischarge();
    }

    /**
     * Rebuilds a bin-to-moves multimap from the given map on every call and returns the first
     * other move sharing the caller's start bin. For example, with moves A, B and C all on bin X,
     * A gets whichever of B or C comes first in X's list.
     */
    protected IRgcMove findOpportunisticTwinLoadMove(Map<IRgcMove, AbstractBin> inLoadMovesTpBinMap, IRgcMove inLoadMove) {
        AbstractBin tpBin = getTpBin(inLoadMove);
        if (tpBin == null) {
            return null;
        }

        ListMultimap<AbstractBin, IRgcMove> inverseMap = Multimaps.invertFrom(Multimaps.forMap(inLoadMovesTpBinMap), ArrayListMultimap.<AbstractBin, IRgcMove>create());
        List<IRgcMove> movesForBin = inverseMap.get(tpBin);

        // The multimap returns an empty list for an unknown bin, so a bin held by fewer than two
        // moves yields null here.
        if (movesForBin != null && movesForBin.size() < 2) {
            return null;
        }

        for (IRgcMove move : movesForBin) {

            // The match may already be twinned, in which case pairTwinMoves only logs a warning.
            if (!inLoadMove.equals(move)) {
                LOGGER.debug("Found two moves in the same tpBin: " + tpBin.toString() +
                        "First Move: " + inLoadMove.toString()+ "with tpBin: " + inLoadMovesTpBinMap.get(inLoadMove).toString()+
                        ", Second Move: " + move.toString()+ "with tpBin: " + inLoadMovesTpBinMap.get(move).toString());
                return move;
            }
        }

        return null;
    }

    /**
     * Scans every discharge entry and returns the first other move with an equal carrier id, in
     * the map's iteration order.
     */
    protected IRgcMove findOpportunisticTwinDiscMove(Map<IRgcMove, String> inDiscMovesCarrierMap, IRgcMove inDiscMove) {
        String carrierId = getCarrierId(inDiscMove);
        if (carrierId == null) {
            return null;
        }

        for (Map.Entry<IRgcMove, String> entry : inDiscMovesCarrierMap.entrySet()) {
            if (carrierId.equals(entry.getValue()) && !inDiscMove.equals(entry.getKey())) {
                return entry.getKey();
            }
        }

        return null;
    }


    protected boolean alreadyPaired(IRgcMove inRgcMove) {
        return inRgcMove.isTwinMove();
    }

    /**
     * Assumes the start waypoint is bin-backed and returns its bin.
     */
    protected AbstractBin getTpBin(IRgcMove inRgcMove) {
        RgcBinBackedWaypoint startWaypoint = (RgcBinBackedWaypoint) inRgcMove.getStartWaypoint();
        return startWaypoint.getBin();
    }

    /**
     * Prefers the assigned chassis id. Otherwise it uses the short name of the work assignment's
     * CHE, unless that CHE is an automated ITV. Anything else gives null.
     */
    protected String getCarrierId(IRgcMove inRgcMove) {
        WorkInstruction wi = _movesWorkInstructionsMap.get(inRgcMove);
        if (wi != null) {
            if (wi.getWiAssignedChassId() != null) {
                return wi.getWiAssignedChassId();
            }
            if (wi.getWiItvWorkAssignment() != null) {
                Che carryChe = wi.getWiItvWorkAssignment().getWorkassignmentChe();
                if (carryChe != null && !carryChe.isAutomatedItv()) {
                    return carryChe.getCheShortName();
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first included move whose work instruction gkey equals the
     * argument, or null if none does.
     */
    protected IRgcMove findMoveForWorkInstruction(Long inWiGkey) {
        for (IRgcMove move : _includedMoves) {
            if (move.getWiGkey().equals(inWiGkey)) {
                return move;
            }
        }
        return null;
    }

    /**
     * Links the two moves in both directions, so each reports isTwinMove afterwards. Only the
     * partner is checked, and if it is already twinned nothing changes and the warning names its
     * existing partner's gkey.
     */
    protected void pairTwinMoves(IRgcMove inRgcMove, IRgcMove inTwinMove) {
        if (!alreadyPaired(inTwinMove)) {
            inRgcMove.getMutator().setMoveIsTwin();
            inRgcMove.getMutator().setTwinMove(inTwinMove);

            inTwinMove.getMutator().setMoveIsTwin();
            inTwinMove.getMutator().setTwinMove(inRgcMove);
        } else {
            String alreadyTwinWiGkey = inTwinMove.getTwinMove() != null ? inTwinMove.getTwinMove().getWiGkey().toString() : null;
            LOGGER.warn("Twin move with WI Gkey [" + inTwinMove.getWiGkey() + "] for WI [" + inRgcMove.getWiGkey() +
                    "] is already paired with WI gkey [" + alreadyTwinWiGkey + "]");
        }

    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }


    /**
     * Filled by pairWorkInstructionTwinMoves and read by the discharge checks. It holds a key for
     * every included move, with a null value when no instruction was found.
     */
    Map<IRgcMove, WorkInstruction> _movesWorkInstructionsMap = new HashMap<IRgcMove, WorkInstruction>();
    protected Long _yardGkey;
    private static final Logger LOGGER = Logger.getLogger(RgcMovePairingComponent.class);

}
