/*
 * Turns each candidate work instruction that is ready for scheduling into an AHT move, caches it,
 * and adds it to the scheduler model under a priority bucket time. doRun empties the shared
 * transient move cache first and then walks the candidates. A twin pair is built once, from the
 * member that must be collected first. That build also creates and caches the companion, so drive
 * times can be computed across both. Companion gkeys gathered in _twinPairConsideredForScheduling
 * stop the loop from building them again, and a failure for one candidate is logged and skips only
 * that candidate.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CreateAhtMovesComponent extends AbstractHtSchedulerDataProviderComponent {

    @Override
    protected void doRun() {
        // Runs before any move is built; the cache is read later by computeLadenDriveTime to find
        // a twin.
        clearAhtMoveCache();
        createAndAddMovesToModel(getModel().getWiReadyForScheduling());
    }

    @Override
    protected boolean shouldRun() {
        // Nothing is built unless there is at least one candidate WI and at least one CHE;
        // CreateWorkerComponent uses the same gate.
        return !getModel().getWiReadyForScheduling().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
    }

    protected void clearAhtMoveCache() {
        getAhtMoveCache().clearMoves();
    }

    protected void createAndAddMovesToModel(@NotNull Multimap<Long, IHtCandidateMove> inMovesMap) {
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        for (IHtCandidateMove wi : inMovesMap.values()) {
            // A twin member that is not collected first is skipped, because its companion builds
            // both moves when processed; single moves have a null companion gkey and fall through.
            if(wi.getTwinCompanionWiGkey() != null && !wi.mustCollectFirstInTwinPair()) {
                String msg = String.format("Skipping %s, the twin-pair will be represented by its companion %s", wi.getPrimaryEqId(), wi.getTwinCompanionWiGkey());
                LOGGER.debug(msg);
                continue;
            }
            // Catches companions already folded into a pair by updateTwinCompanion earlier in this
            // loop, whatever their mustCollectFirstInTwinPair flag.
            if (_twinPairConsideredForScheduling.contains(wi.getWiGkey())) {
                continue;
            }
            createAndAddMoveToModel(wi);
        }
        // Logs at debug level the time spent building all the moves.
        ct.reportInterval("createAndAddMovesToModel");
    }

    /**
     * Builds and caches the move, then its twin, and only then adds the primary to the model; the
     * twin must be in the cache first because the priority revision in addMoveToModel looks it up
     * there. Any exception is logged, may be recorded as a service event, and yields null so the
     * caller goes on to the next candidate.
     */
    protected IAhtMove createAndAddMoveToModel(@NotNull IHtCandidateMove inCandidateMove) {
        final IAhtMove move;
        try {
            move = createAndAddMoveToCache(inCandidateMove);
            createAndAddTwinMoveToCache(move, inCandidateMove);
            addMoveToModel(move);
            getDataAccessor().acknowledgeServiceEventForMoveCreation(inCandidateMove);
            return move;
        } catch(Exception inEx) {
            String msg = "Could not create AHT move for : " + inCandidateMove.describeWi() + "; move will not be considered for scheduling.";
            LOGGER.warn(msg, inEx);
            recordServiceEventForMoveCreationFailureIfNecessary(inCandidateMove, msg, inEx);
            return null;
        }
    }

    /**
     * The bucket time starts as the crane move time, and load moves outside straddle configuration
     * are moved earlier by their laden drive time. A null bucket leaves the move out of the model
     * but still in the cache, for example when createAhtMove found no drive stage.
     */
    protected void addMoveToModel(@NotNull IAhtMove inMove) throws BizViolation {
        Date priorityBucketTime = inMove.getEstimatedCraneMoveTime();
        if (shouldAdjustPriority(inMove)) {
            priorityBucketTime = reviseMovePriorityBucketForLoadMove(inMove);
        }
        if (priorityBucketTime == null) {
            LOGGER.error("Move priority bucket time is null, cannot add move to the model " + inMove.getNameKey());
            return;
        }
        getModel().addMove(inMove, priorityBucketTime);
    }

    protected void addMoveToCache(@NotNull IAhtMove inMove) {
        getAhtMoveCache().addMoveToCache(inMove.getMoveGkey(), inMove);
    }

    protected IAhtMove createAhtMove(@NotNull IHtCandidateMove inCandidateMove) throws BizViolation {
        // The move is keyed by the WI gkey, which updateTwinCompanion needs to be a Long.
        AhtMove move = new AhtMove(inCandidateMove.getWiGkey(), inCandidateMove.getPrimaryEqId());
        getDataAccessor().updateAhtMoveWayPoints(move, inCandidateMove);

        WiMoveKindEnum effectiveMoveKind = inCandidateMove.getWiEffectiveMoveKind();
        move.setMoveKind(new MoveKind(effectiveMoveKind.getName()));
        // Only move kinds that resolve to a drive stage get an estimated crane move time here; for
        // the others none is set, and addMoveToModel then logs and skips the move.
        IAhtDriveStage craneMoveStage = AgvModelHelper.resolveDriveStage(effectiveMoveKind);
        if (craneMoveStage != null) {
            move.setEstimatedCraneMoveTime(craneMoveStage, resolveMoveTime(inCandidateMove));
        }

        // Links the twin companion before createAndAddTwinMoveToCache reads the related keys.
        updateTwinCompanion(move);

        log(move);

        return move;
    }

    /*
     * Aligns the twin companion's yard transfer-zone waypoints with those of the primary when both moves
     * start (or end) in the same block and the primary's waypoint there differs from the companion's.
     */
    protected void updateWaypointsForTwinCompanion(@NotNull IHtCandidateMove inCompanionMove, @NotNull IHtCandidateMove inPrimaryMove,
                                                         @NotNull AhtMove inCompanionAhtMove, @NotNull AhtMove inPrimaryAhtMove) {

        // Origin alignment applies only when the primary is a load or yard move; the companion
        // also takes the primary's eligible origin transfer zones, so both members share the same
        // choices.
        if((isLoad(inPrimaryAhtMove) || isYardMove(inPrimaryAhtMove)) &&
                areWaypointsDifferent(inPrimaryAhtMove.getStartWaypoint(), inCompanionAhtMove.getStartWaypoint()) &&
                movesFromSameBlock(inCompanionMove, inPrimaryMove) &&
                AhtWaypointTypeEnum.YARD_TZ.equals(inPrimaryAhtMove.getStartWaypoint().getAgvWaypointType())){
            LOGGER.debug("Updating the companion move origin waypoint " + inCompanionAhtMove.getNameKey());
            inCompanionAhtMove.setOrigTZWaypoints(inPrimaryAhtMove.getEligibleTransferZonesAtOrigin());
            inCompanionAhtMove.setStartWaypoint(inPrimaryAhtMove.getStartWaypoint());
        }

        // The destination side mirrors the origin side, for discharge or yard primaries.
        if((isDischarge(inPrimaryAhtMove) || isYardMove(inPrimaryAhtMove)) &&
                areWaypointsDifferent(inPrimaryAhtMove.getEndWaypoint(), inCompanionAhtMove.getEndWaypoint()) &&
                movesToSameBlock(inCompanionMove, inPrimaryMove) &&
                AhtWaypointTypeEnum.YARD_TZ.equals(inPrimaryAhtMove.getEndWaypoint().getAgvWaypointType())){
            LOGGER.debug("Updating the companion move destination waypoint " + inCompanionAhtMove.getNameKey());
            inCompanionAhtMove.setDestTZWaypoints(inPrimaryAhtMove.getEligibleTransferZonesAtDestination());
            inCompanionAhtMove.setEndWaypoint(inPrimaryAhtMove.getEndWaypoint());
        }

    }

    protected boolean shouldAdjustPriority(@NotNull IAhtMove inMove){
    	// Straddle configuration keeps the crane move time unchanged; otherwise every load move is
    	// revised.
    	return !isConfiguredForStraddle() && isLoad(inMove);
    }

    protected boolean movesFromSameBlock(@NotNull IHtCandidateMove inCompanionMove, @NotNull IHtCandidateMove inPrimaryMove){
        // Same block means equal block bin gkeys on the two from positions, with the primary's
        // value as the receiver of equals.
        return inPrimaryMove.getFromPosition().getPosBlockBinGkey().equals(inCompanionMove.getFromPosition().getPosBlockBinGkey());
    }

    protected boolean movesToSameBlock(@NotNull IHtCandidateMove inCompanionMove, @NotNull IHtCandidateMove inPrimaryMove){
        return inPrimaryMove.getToPosition().getPosBlockBinGkey().equals(inCompanionMove.getToPosition().getPosBlockBinGkey());
    }

    protected boolean areWaypointsDifferent(@NotNull IAhtWaypoint inWaypoint1, @NotNull IAhtWaypoint inWaypoint2){
        // Compared by name key, so two distinct waypoint objects with the same name key count as
        // the same.
        return !inWaypoint1.getNameKey().equals(inWaypoint2.getNameKey());
    }

    protected Date resolveMoveTime(@NotNull IHtCandidateMove inCandidateMove) {
        // Overridable hook for the crane move time; here it is the candidate's own move time.
        return inCandidateMove.getMoveTime();
    }

    protected void log(@NotNull IAhtMove inMove) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Created: " + inMove);
        }
    }

    /**
     * Example: a crane move time of 10:00:00 and a laden drive time of 95.7 seconds give 09:58:25,
     * because longValue truncates the seconds to 95.
     */
    protected Date reviseMovePriorityBucketForLoadMove(@NotNull IAhtMove inMove) throws BizViolation {
        Date originalPriorityBucketTime = inMove.getEstimatedCraneMoveTime();
        if (originalPriorityBucketTime == null) {
            LOGGER.error("Move time is null for " + inMove.getNameKey());
            return null;
        }
        double totalLadenDriveTime = computeLadenDriveTime(inMove);
        // A drive time greater than IDriveModel.INVALID_DRIVE_TIME marks the move excluded with
        // this message, but a revised bucket is still computed and returned, so the move still
        // reaches the model.
        if (IDriveModel.INVALID_DRIVE_TIME.compareTo(totalLadenDriveTime) < 0) {
            String msg = String.format("Total laden drive time is invalid for move: %s, drive time is %s", inMove.getNameKey(), totalLadenDriveTime);
            LOGGER.warn(msg);
            inMove.excludeMove(msg);
        }
        Date revisedPriorityBucketTime = Date.from(originalPriorityBucketTime.toInstant().minus(Duration.ofSeconds(new Double(totalLadenDriveTime).longValue())));
        LOGGER.debug(String.format("Revising priority bucket based on laden drive time for move: %s, original bucket: %s, total laden drive time: %s, new priority bucket: %s",
                inMove.getNameKey(), originalPriorityBucketTime, totalLadenDriveTime, revisedPriorityBucketTime));
        return revisedPriorityBucketTime;
    }

    protected double computeLadenDriveTime(@NotNull IAhtMove inMove) throws BizViolation {
        IAhtMove twinMove = null;
        double totalLadenDriveTime = 0.0D;
        // A single move's laden time runs from start to end. For a twin, the first related key
        // names the companion, which must already be cached. The time is primary start to
        // companion start plus companion start to companion end. If the companion is missing, the
        // single-move time is used.
        if (inMove.getRelatedMoveKeys().isEmpty()) { // single move
            totalLadenDriveTime = computeDriveTime(getDummyWorker(), inMove.getStartWaypoint(), inMove.getEndWaypoint());
        } else { // twin move
            Serializable twinWiGkey = inMove.getRelatedMoveKeys().get(0);
            twinMove = getAhtMoveCache().getMove(twinWiGkey);
            if (twinMove == null) {
                return computeDriveTime(getDummyWorker(), inMove.getStartWaypoint(), inMove.getEndWaypoint());
            }
            totalLadenDriveTime += computeDriveTime(getDummyWorker(), inMove.getStartWaypoint(), twinMove.getStartWaypoint());
            totalLadenDriveTime += computeDriveTime(getDummyWorker(), twinMove.getStartWaypoint(), twinMove.getEndWaypoint());
        }
        return totalLadenDriveTime;
    }

    protected IAhtMove createAndAddMoveToCache(@NotNull IHtCandidateMove inCandidateMove) throws BizViolation {
        IAhtMove move = createAhtMove(inCandidateMove);
        addMoveToCache(move);
        return move;
    }

    protected void createAndAddTwinMoveToCache(@NotNull IAhtMove inPrimaryMove, @NotNull IHtCandidateMove inPrimaryCandidateMove) throws BizViolation {
        // A move without related keys has no twin; only the first related key is used, as the
        // twin's WI gkey, and it must be a Long.
        if (inPrimaryMove.getRelatedMoveKeys().isEmpty()) {
            return;
        }
        Long twinMoveGkey = (Long) inPrimaryMove.getRelatedMoveKeys().get(0);
        IHtCandidateMove twinCandidateMove = getModel().getMove(twinMoveGkey);
        if (twinCandidateMove == null) {
            LOGGER.warn("Twin candidate move not found on model for WI gkey: " + twinMoveGkey);
            return;
        }
        // The twin goes through the same createAhtMove steps, then its yard waypoints are aligned
        // to the primary's; it is put in the cache but never added to the model here.
        IAhtMove twinMove = createAhtMove(twinCandidateMove);
        updateWaypointsForTwinCompanion(twinCandidateMove, inPrimaryCandidateMove, (AhtMove) twinMove, (AhtMove) inPrimaryMove);
        addMoveToCache(twinMove);
    }

    protected void updateTwinCompanion(@NotNull AhtMove inMove) {
        // The twin lookup needs a Long gkey; any other key type leaves the move without a
        // companion link.
        if (!(inMove.getMoveGkey() instanceof Long)) {
            LOGGER.warn("CreateAhtMovesComponent cannot update twin companion, move gkey is not a Long on " + inMove);
            return;
        }

        // The companion's gkey becomes the move's related key and is recorded so the candidate
        // loop skips it; this also runs when the twin itself is built, which records the primary's
        // gkey.
        Long twinCompanionMoveGkey = getModel().getTwinWiGkey((Long) inMove.getMoveGkey());
        if (twinCompanionMoveGkey != null) {
            inMove.addRelatedMoveKey(twinCompanionMoveGkey);
            _twinPairConsideredForScheduling.add(twinCompanionMoveGkey);
        }
    }

    protected void recordServiceEventForMoveCreationFailureIfNecessary(@NotNull IHtCandidateMove inCandidateMove, @NotNull String inMsg, Exception inEx) {
        // Only invalid-location failures are recorded as service events
        if(inEx instanceof BizViolation) {
            if(((BizViolation) inEx).getMessageKey().equals(ControlPropertyKeys.ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND)) {
                getDataAccessor().recordServiceEventForMoveCreationFailure(inCandidateMove, inMsg);
            }
        }
    }

    protected IAhtMoveTransientCache getAhtMoveCache() {
        // Fetched by bean name from the portal application context on every call rather than held
        // in a field.
        return (IAhtMoveTransientCache) PortalApplicationContext.getBean("ahtMoveTransientCache");
    }

    /**
     * Gkeys of companions already represented by a built pair; filled by updateTwinCompanion and
     * checked in the candidate loop.
     */
    protected Set<Serializable> _twinPairConsideredForScheduling = new HashSet<>();

    protected static final Logger LOGGER = Logger.getLogger(CreateAhtMovesComponent.class);
}
