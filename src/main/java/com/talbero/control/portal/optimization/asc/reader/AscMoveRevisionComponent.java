/*
 * Revises the destination of selected imminent inbound ASC moves within the main stowage block.
 * beforeProcess caches the candidate moves, layout and main stowage block from the context and
 * clears the work list, so it must run before doRun. doRun first collects eligible moves, then
 * revises each one. For each move it builds a bay window of the stowage block near the move's
 * start, asks the control manager's intra-block decker for a slot there, and writes that slot's
 * stack and tier onto the AscMove entity. The gkeys of revised moves are published on the model as
 * an optional property.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.google.common.base.Predicates;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * @see AbstractAscModelReaderComponent
 */
public class AscMoveRevisionComponent extends AbstractAscModelReaderComponent {

   /**
    * @see AbstractAscModelReaderComponent#isEnabled
    */
   @Override
   public boolean isEnabled(IAscModelReaderContext inContext) {
      // The component runs only when the configuration provider reports that move revision is
      // enabled.
      return inContext.getConfigProvider().isMoveRevisionEnabled();
   }

   @Override
   protected void beforeProcess(IAscModelReaderContext inContext){
      super.beforeProcess(inContext);
      _candidateMoves = inContext.getCandidateMoves();
      _layout = inContext.getModel().getASCLayout();
      // Read from an optional context property and cast to StackBlock; its primary key is what
      // findDeckingSolution passes to the decker.
      _mainStowageBlock = (StackBlock) inContext.getOptionalProperty("MAIN_STOWAGE_BLOCK");
      // The list is an instance field that persists between runs, so clearing it here keeps moves
      // collected in an earlier run from being revised again.
      _moveRevisionCandidateMoves.clear();
   }

   /**
    * @see AbstractAscModelReaderComponent#doRun
    */
   @Override
   protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
     // Any exception from either step is logged and swallowed, so a failure during collection
     // skips revision for this run without propagating to the caller.
     try {
        collectMovesThatCanBeRevised();
        reviseCollectedMoves();
     } catch (Exception e) {
        LOGGER.error("while revising moves", e);
     }
   }

   /**
    * Collects accepted, non-ongoing, inbound imminent moves with a work instruction that are neither reefer nor
    * hazardous and whose bay distance reaches the configured minimum for revision.
    */
   protected void collectMovesThatCanBeRevised() {
     // The same configured value also sets the width of the bay window in findDeckingRange.
     final int minBaysForRevision = getContext().getConfigProvider().getRevisionMinBaysForMove();
     for (ICandidateMove move : _candidateMoves.filter(
           Predicates.and(CandidateMoveState.ACCEPTED, Predicates.not(ICandidateMove.ONGOING)))) {
        LOGGER.debug("Considering move " + move + " for potential move revision");
        if (!move.hasAscMoveEntity()) {
          LOGGER.trace("No AscMove entity");
          continue;
        }
        if (!move.getAscMoveEntity().isInbound()) {
          LOGGER.trace("Move is not inbound");
          continue;
        }
        if (ControlAscTimeHorizonEnum.IMMINENT
            != move.getAscMoveEntity().getAscmoveTimeHorizon()) {
          LOGGER.trace("Move is not IMMINENT");
          continue;
        }
        if (!move.hasWorkInstruction()) {
          LOGGER.trace("Move does not have WI");
          continue;
        }
        if (move.isUfvReefer() || move.isUfvHazard()) {
          LOGGER.trace("Move is reefer or hazard");
          continue;
        }
        // For example, with a minimum of 5, a ROWHIGH start, a last bay of 20 and an end bay of
        // 18, the reference bay is 21, so the difference is 3 and the move is skipped.
        if (getBayDiff(move) < minBaysForRevision) {
          LOGGER.trace("Move bay diff less than configured minimum for revision");
         continue;
        }
        LOGGER.debug("Adding move " + move + " for potential move revision");
        _moveRevisionCandidateMoves.add(move);
     }
   }

   /**
    * Picks a reference bay for the move's start and returns its absolute distance in bays to the
    * end waypoint's bay. A ROWHIGH start uses one past the last bay and a cantilever start uses
    * the nearest stowage bay. Any other start uses one before the first bay, so with a first bay
    * of 1 and an end bay of 10 the result is 11 - 1 = 10.
    */
   protected int getBayDiff(ICandidateMove inMove) {
     // First, get bay that is nearest to WP start
     IAscBlock stowageBlock = _layout.getStowageBlock();
     TZBlockAssociationEnum tzAssociation = inMove.getStartWaypoint().getCoordinates().getTzAssociation();
     int bayIndexNearStart;
     if (TZBlockAssociationEnum.ROWHIGH.equals(tzAssociation)) {
       bayIndexNearStart = stowageBlock.getLastBayIndex()+1;
     } else if (inMove.getStartWaypoint().isInCantileverBlock()) {
       bayIndexNearStart = getBayClosestToWaypoint(inMove.getStartWaypoint());
     } else {
       bayIndexNearStart = stowageBlock.getFirstBayIndex()-1;
     }
     int result = Math.abs(bayIndexNearStart - inMove.getEndWaypoint().getCoordinates().getBayIndex());
     LOGGER.debug("Bay diff for move "+inMove+" is: "+result);
     return result;
   }

   /**
    * Scans the stowage block's bay waypoints and keeps the bay index whose bay coordinate is
    * nearest the given waypoint's. The strict comparison keeps the first waypoint on ties, and the
    * result is -1 if the block has no bay waypoints.
    */
   protected int getBayClosestToWaypoint(IAscWaypoint inWp) {
     int bayIndexNearWp = -1;
     double wpCm = inWp.getCoordinates().getBayCoord();
     IAscBlock stowageBlock = _layout.getStowageBlock();
     double currDistance;
     double minDistanceCm = Double.MAX_VALUE;
     for (IAscWaypoint wp : stowageBlock.getBayWaypoints()) {
       currDistance = Math.abs(wp.getCoordinates().getBayCoord() - wpCm);
       if (currDistance < minDistanceCm) {
         minDistanceCm = currDistance;
         bayIndexNearWp = wp.getCoordinates().getBayIndex();
       }
     }
     LOGGER.debug("Found nearest bay in main stowage block: "+bayIndexNearWp+"; distance: "+minDistanceCm);
     return bayIndexNearWp;
   }


   protected void reviseCollectedMoves() {
     Set<Serializable> revisedMoveGkeys = new HashSet<Serializable>();
     IAscBlockRange range;
     ChosenSlot newSlot;
     for (ICandidateMove move : _moveRevisionCandidateMoves) {
       range = findDeckingRange(move);
       // The audit entry is added before decking, so it is recorded even when no slot is found.
       move.addAuditMessage(prependClassName("will revise move into this range: "+range));
       newSlot = findDeckingSolution(move, range);
       // A null slot leaves the move untouched and keeps its gkey out of the published set.
       if (newSlot != null) {
         LOGGER.debug("Chose " +newSlot+" as revised destination for move "+move);
         if (move.hasAscMoveEntity()) {
           AscMove ascMove = move.getAscMoveEntity();
           ascMove.setAscmoveDestYardStackGkey((Long)newSlot.getStackKey());
           ascMove.setAscmoveDestTier(newSlot.getTier());
           // Waypoints are recomputed only after both destination fields are set, so they reflect
           // the new stack and tier.
           move.updateWaypoints();
           final Serializable gkey = ascMove.getAscmoveGkey();
           // Only moves with a non-null gkey are recorded, and the set drops duplicates.
           if (gkey != null) {
            revisedMoveGkeys.add(move.getAscMoveEntity().getAscmoveGkey());
           }
         }
       }
     }
     // The set is published even when empty, so it replaces any set left by an earlier run.
     getContext().getModel().setOptionalProperty("REVISED_ASCMOVE_GKEYS_PROPERTY", revisedMoveGkeys);
   }

   /**
    * Returns a sub-range spanning every cell and tier of the stowage block but only a window of
    * bays, clamped to the block's bay limits. A ROWHIGH start takes the bays ending at the last
    * bay, so with bays 1 to 20 and a configured value of 5 the window is 15 to 20. A cantilever
    * start takes the nearest bay plus or minus the value, and any other start takes the first bay
    * up to first plus the value.
    */
   protected IAscBlockRange findDeckingRange(ICandidateMove inMove) {
     final int moveRevisionCfgRange = getContext().getConfigProvider().getRevisionMinBaysForMove();
     IAscBlockRange range;
     IAscBlock stowageBlock = _layout.getStowageBlock();
     TZBlockAssociationEnum tzAssociation = inMove.getStartWaypoint().getCoordinates().getTzAssociation();
     // setup range
     if (TZBlockAssociationEnum.ROWHIGH.equals(tzAssociation)) {
       int rangeEndIndex = stowageBlock.getLastBayIndex();
       int rangeStartIndex = Math.max(rangeEndIndex - moveRevisionCfgRange, stowageBlock.getFirstBayIndex());
       range = stowageBlock.getSubRange(rangeStartIndex, rangeEndIndex,
                 stowageBlock.getFirstCellIndex(), stowageBlock.getLastCellIndex(),
                 stowageBlock.getFirstTierIndex(), stowageBlock.getLastTierIndex());
     } else if (inMove.getStartWaypoint().isInCantileverBlock()) {
       int startBayIdx = getBayClosestToWaypoint(inMove.getStartWaypoint());
       int rangeEndIndex = Math.min(stowageBlock.getLastBayIndex(), startBayIdx + moveRevisionCfgRange);
       int rangeStartIndex = Math.max(stowageBlock.getFirstBayIndex(), startBayIdx - moveRevisionCfgRange);
       range = stowageBlock.getSubRange(rangeStartIndex, rangeEndIndex,
                 stowageBlock.getFirstCellIndex(), stowageBlock.getLastCellIndex(),
                 stowageBlock.getFirstTierIndex(), stowageBlock.getLastTierIndex());
     } else {
       int rangeStartIndex = stowageBlock.getFirstBayIndex();
       int rangeEndIndex = Math.min(rangeStartIndex + moveRevisionCfgRange, stowageBlock.getLastBayIndex());
       range = stowageBlock.getSubRange(rangeStartIndex, rangeEndIndex,
                 stowageBlock.getFirstCellIndex(), stowageBlock.getLastCellIndex(),
                 stowageBlock.getFirstTierIndex(), stowageBlock.getLastTierIndex());
     }
     return range;
   }

   /**
    * Sends the move's single ufv key to the decker and looks up that key in the returned map,
    * giving null when no slot is found or decking fails.
    */
   protected ChosenSlot findDeckingSolution(ICandidateMove inMove, IAscBlockRange inRange) {
     IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");
     ChosenSlot slot = null;
     // The timer brackets the decker call, and reportTime still runs after a caught BizViolation
     // because the catch block does not return.
     markTime();
     try {
       List<Serializable> ufvKeyList = new ArrayList<Serializable>();
       ufvKeyList.add(inMove.getUfv().getUfvGkey());
       Map<Serializable, ChosenSlot> cSlotMap = controlManager.findIntraBlockDeckingSolution(ufvKeyList,
             _mainStowageBlock.getPrimaryKey(), inRange.getFirstBayIndex(), inRange.getLastBayIndex(),
             inRange.getFirstCellIndex(), inRange.getLastCellIndex(), null, TimeFrame.IMMINENT, true, false, false, false, 0L, -1.0, false);

       // A null map or a map without this ufv's key both yield a null slot.
       slot = cSlotMap!= null ? cSlotMap.get(inMove.getUfv().getUfvGkey()) : null;
     } catch (BizViolation b) {
       String failMessage = prependClassName("cannot deck preposition move: " + b.toString());
       LOGGER.warn(failMessage, b);
       inMove.addAuditMessage(Level.WARN, failMessage);
     }
     reportTime(Level.DEBUG, prependClassName("called the intrablock decker"));
     return slot;
   }

   @Override
   protected Logger getLogger() {
     return LOGGER;
   }

   private StackBlock _mainStowageBlock;
   private ICandidateMoveCollection _candidateMoves;
   /**
    * Filled by collectMovesThatCanBeRevised in candidate-collection order and consumed in that
    * order by reviseCollectedMoves.
    */
   private List<ICandidateMove> _moveRevisionCandidateMoves = new ArrayList<ICandidateMove>();
   private IAscLayout _layout;

  private static final Logger LOGGER = Logger.getLogger(AscMoveRevisionComponent.class);

}
