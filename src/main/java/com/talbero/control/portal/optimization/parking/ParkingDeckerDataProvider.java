/*
 * Picks a parking spot for an AGV and reports it as a ParkingSpotCompletionEvent: a chosen bin
 * with key, name and score, a "current location ok" result, or a failed-to-deck result.
 * calculateSolveContext loads the AGV and resolves candidate bin keys, either from the solve
 * context or, for charge requests, from RECHARGE transfer zones and then from transfer zones with
 * charging stacks. checkPropertiesAndGetCompletionEvent decides whether the AGV may stay where it
 * is. If it may not, getCompletionEvent searches battery lanes, transfer points in zones ordered
 * by drive time, or parallel buffers. Live state comes from the transfer zone and parallel buffer
 * data, the AGV record and the problem solver's configuration provider, and nothing is cached
 * between calls.
 */
package com.talbero.control.portal.optimization.parking;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.parking.IParkingDeckerConfigurationProvider;
import com.talbero.control.portal.parking.IParkingDeckerDataProvider;
import com.talbero.external.optimization.AbstractDataProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.decking.TransferZoneDeckerSolveContext.TzDataOption;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends AbstractDataProvider, whose inherited getProblemSolver supplies the configuration
 * provider read for prepositioning switches and charging limits. The class holds no instance
 * fields, so every decision is recomputed from persisted state on each call.
 */
public class ParkingDeckerDataProvider extends AbstractDataProvider implements IParkingDeckerDataProvider {

    /**
     * Entry point. It returns failed-to-deck when the AGV key does not resolve or no candidate
     * bins are found. It returns current-location-ok when a non-charge request with location
     * checking finds the AGV already charging. Otherwise it delegates to
     * checkPropertiesAndGetCompletionEvent with a fresh list of candidate keys. A charge request
     * whose context has no destination bins is the only case where candidates are looked up here.
     */
    @NotNull
    @Override
    public ParkingSpotCompletionEvent calculateSolveContext(@NotNull final ParkingDeckerSolveContext inContext) throws BizViolation {
        final Serializable agvKey = inContext.getAgvKey();
        final Che agv = (Che) HibernateApi.getInstance().get(Che.class, agvKey);
        if (agv == null) {
            LOGGER.error("Parking Decker - invalid solve context, AGV is null, returning failed to deck event");
            return getFailedToDeckEvent();
        }
        // Null when the AGV has no last known position or its bin is not a stack, section or
        // block. A null location later disables the current-location checks and the drive time
        // ordering, since no waypoint can be built.
        final AbstractBin agvLocationBin = getValidatedAgvLocationBin(agv);
        final String agvLocationBinName  = agvLocationBin == null ? "unknown location" : agvLocationBin.getAbnName();
        final boolean isChargeRequest = inContext.getIsChargeRequest();
        final boolean checkCurrentLoc = inContext.shouldCheckCurrentLoc();
        LOGGER.info("Parking Decker - getting parking spot for "
                + agv.getCheShortName() + ", currently at " + agvLocationBinName + ", charge request " + isChargeRequest);

        // if this not a charge request and the AGV is charging then it is already at the charging station

        boolean isAgvCharging =  agv.getCheIsCharging() == null ? false : agv.getCheIsCharging();
        // All three conditions must hold: a charge request always proceeds, a null charging flag
        // counts as not charging, and a false shouldCheckCurrentLoc lets a charging AGV still be
        // moved.
        if (!isChargeRequest && isAgvCharging && checkCurrentLoc) {
            LOGGER.info("Parking Decker - " + agv.getCheShortName() + " is charging, ignoring the request");
            return getCurrentLocationOkEvent();
        }

        boolean chargingStationRequest = false;
        List<Serializable> solutionBinKeys;

        // The context keys are copied because later steps may sort the list in place or remove the
        // AGV's own bin, section and block keys from it. Those changes then act on the copy rather
        // than on the list object returned by the context.
        final List<Serializable> contextBinKeys = inContext.getDestBinKeys();
        if (contextBinKeys != null && !contextBinKeys.isEmpty()) {
            // the context could already contain valid destination bins
            solutionBinKeys = new ArrayList<Serializable>(contextBinKeys);
        }
        else {
            if (!isChargeRequest) {
                // if the context does not contain valid destination bins
                // there is nothing we can do - return failed to deck event
                LOGGER.error("Parking Decker - invalid solve context, no context bin keys, returning failed to deck event");
                return getFailedToDeckEvent();
            }

            // TZ keys - this is a charge request, we need to find the list of transfer zones where we believe we might charge
            final YardBinModel yardBinModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
            // RECHARGE-group transfer zones are tried first. A match here leaves
            // chargingStationRequest false, so these zones are handled as ordinary transfer point
            // parking with traffic regime checks.
            solutionBinKeys = TransferZoneAssociation.findTransferZoneBinsMatchingGroup(yardBinModel, "RECHARGE");
            if (solutionBinKeys.isEmpty()) {
                // only use charging stations on the yard level if no recharge zone configured
                chargingStationRequest = true;
                // Only this fallback sets chargingStationRequest. That flag later swaps the
                // traffic regime checks for future job count and charging range limits, admits
                // rack stacks, and requires the chosen stack to be a charging TP.
                final IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
                solutionBinKeys = argoYardUtils.getTransferZonesWithChargingStacks(ContextHelper.getThreadYard().getPrimaryKey());
            }

            // The list is empty here only when both the RECHARGE lookup and the charging-stack
            // lookup found no zone.
            if (solutionBinKeys.isEmpty()) {
                LOGGER.error("Parking Decker - could not find TZ keys for charge request, returning failed to deck event");
                return getFailedToDeckEvent();
            }
        }

        LOGGER.debug("charging station request " + chargingStationRequest);
        LOGGER.trace("Solution bins considered: " + solutionBinKeys);

        // Unchecked cast; a null list means no battery lane preferences. A non-null but empty list
        // still skips the current-location analysis and forces repositioning. However,
        // getCompletionEvent takes the battery lane path only for a non-empty list, so such a
        // request falls through to transfer point or parallel buffer parking.
        final List<HashMap> batteryLanePrefValues = (List) inContext.getBatteryLanePrefValues();
        return checkPropertiesAndGetCompletionEvent(agv, batteryLanePrefValues, solutionBinKeys, chargingStationRequest, agvLocationBin, inContext);
    }

    /**
     * Decides whether the AGV can stay put before any search runs; isTpParking is derived from the
     * first candidate key only. When the location is ignored, the repositioning rule alone
     * decides. Otherwise, for a known location without battery preferences, a red charging AGV
     * stays, and an acceptable location stays if it is among the candidates or repositioning is
     * off. Everything else goes to getCompletionEvent.
     */
    @NotNull
    protected ParkingSpotCompletionEvent checkPropertiesAndGetCompletionEvent(@NotNull Che inAgv, @Nullable List<HashMap> inBatteryLanePrefValues,
                                                                              @NotNull List<Serializable> inSolutionBinKeys, boolean inChargingStationRequest,
                                                                              @Nullable AbstractBin inAgvLocationBin, @NotNull ParkingDeckerSolveContext inContext) throws BizViolation {

        IAhtWaypoint agvWaypoint = null;
        Serializable agvLocationBinKey = null;
        boolean agvLocationOk = false;

        // detect if this is a transfer point parking request or a buffer parking request
        final boolean isTpParking = areBinKeysForTzs(inSolutionBinKeys);


        // True when the context property checkCurrentLocation is exactly Boolean.FALSE or the AGV
        // is in a driving job step. The current location is then neither kept as acceptable nor
        // offered again as a destination.
        final boolean shouldIgnoreAgvLocation = shouldIgnoreAgvLocation(inAgv.getCheJobStepStateEnum(), inContext);
        final String agvName = inAgv.getCheShortName();
        if (shouldIgnoreAgvLocation) {
            LOGGER.debug(agvName + " location should be ignored due to its job step or solve context");
            // if the above is true, we need to check if the AGV should be repositioned at all


            boolean needToPreposition = shouldAgvBeRepositioned(inBatteryLanePrefValues, inSolutionBinKeys, inChargingStationRequest, isTpParking, inContext);
            // When repositioning is needed, the AGV's own bin and its section and block ancestors
            // are next removed from the candidate list, so the search cannot return the place the
            // AGV already occupies.
            if (!needToPreposition) {
                LOGGER.info("Parking Decker - no need to preposition, returning current location ok");
                return getCurrentLocationOkEvent();
            }

            // the current location must not be suggested again
            removeAgvLocationFromSolutionBinKeys(inSolutionBinKeys, inAgvLocationBin);
        }

        // the current location of the AGV might be good so we wont need
        // to find a better location
        if (inAgvLocationBin == null) {
            LOGGER.debug(agvName + " last known position is unknown");
        }
        // no current location analysis for battery station requests
        else if (inBatteryLanePrefValues != null) {
            // Any non-null preference list, even an empty one, skips this analysis and leaves
            // agvLocationOk false.
            LOGGER.debug("battery station request for " + agvName + ", no last position analysis performed");
        }
        // do not analyse the current location if we decided to ignore it
        else if (!shouldIgnoreAgvLocation) {
            //ignore request if AGV red and is charging
            if (BatteryStateEnum.RED == inAgv.getCheEnergyStateEnum() && Boolean.TRUE == inAgv.getCheIsCharging()) {
                // A red AGV that is already charging keeps its spot whatever the location checks
                // below would say.
                LOGGER.info("Parking Decker - red AGV is charging, returning current location ok");
                return getCurrentLocationOkEvent();
            } else {
                LOGGER.debug(agvName + " location is " + inAgvLocationBin.getAbnName());
                // agvLocationOk is set only on this branch and stays false when the location is
                // unknown, ignored or battery preferences exist. So the fallback to
                // current-location-ok in getCompletionEvent applies only after this check passed.
                agvLocationOk = isAgvLocationOk(inAgv, inChargingStationRequest);
                if (agvLocationOk) {
                    LOGGER.debug("location is ok");
                    // if the location is good we can check more deeply - if the suggested
                    // bins contain the current bin we know that there is no point in considering
                    // any other location
                    if (isAgvLocationInSuggestedBins(inAgvLocationBin, inSolutionBinKeys, isTpParking)) {
                        LOGGER.info("Parking Decker - location is in suggested bins, returning current location ok");
                        return getCurrentLocationOkEvent();
                    }

                    // None of the above? Check if the agv should be repositioned at all
                    boolean needToPreposition = shouldAgvBeRepositioned(inBatteryLanePrefValues, inSolutionBinKeys,
                                                                     inChargingStationRequest, isTpParking, inContext);
                    // An acceptable location outside the candidates is still kept when no
                    // repositioning is needed, for example a light-traffic PB spot with PB
                    // prepositioning switched off.
                    if (!needToPreposition) {
                        LOGGER.info("Parking Decker - no need to preposition, returning current location ok");
                        return getCurrentLocationOkEvent();
                    }
                }
                else {
                    LOGGER.debug("location is NOT ok");
                }
            }
        }

        // Both values are null when the location is unknown. A null waypoint makes the TZ list
        // keep its given order and lets parallel buffer parking return the first eligible buffer.
        agvLocationBinKey = inAgvLocationBin != null ? inAgvLocationBin.getPrimaryKey() : null;
        agvWaypoint = createAgvWaypoint(inAgvLocationBin, inAgv);
        return getCompletionEvent(inAgv, inBatteryLanePrefValues, inSolutionBinKeys, agvWaypoint, inChargingStationRequest,
                                  agvLocationOk, isTpParking, agvLocationBinKey);
    }

    /**
     * Returns true for charging-station requests or any battery preference list. For transfer
     * zones it is true when the first candidate is a servicing zone; otherwise the TP
     * prepositioning switch decides. For parallel buffers an isParallelBufferRepositionRequest
     * property of Boolean.TRUE forces true; otherwise the PB switch decides. Example: a non-charge
     * request for ordinary transfer zones with TP prepositioning off returns false, so the AGV
     * stays.
     */
    protected boolean shouldAgvBeRepositioned(@Nullable final List<HashMap> inBatteryLanePrefValues,
                                              @NotNull final List<Serializable> inSolutionBinKeys, final boolean inChargingStationRequest,
                                              final boolean inIsTpParking, ParkingDeckerSolveContext inContext)  throws BizViolation {

        boolean retVal;

        // battery stations or battery lane preferences means that we need to find a suggestion
        if (inChargingStationRequest || inBatteryLanePrefValues != null) {
            LOGGER.debug("charging station request or battery lane preferences exist");
            retVal = true;
        }
        // servicing transfer zones always need a suggestion, otherwise the TP prepositioning setting decides
        else if (inIsTpParking) {
            LOGGER.debug("solution bins are for TZs");
            if (areBinKeysForServicingTzs(inSolutionBinKeys)) {
                LOGGER.debug("solution bins are for servicing TZs");
                retVal = true;
            }
            else {
                retVal = isTransferPointPrepositioningOn();
                LOGGER.debug("TP prepositioning " + retVal);
            }
        }
        else{

            // Only a Boolean.TRUE value counts; a missing property or any other value falls back
            // to the PB prepositioning switch.
            if(Boolean.TRUE.equals(inContext.getProperty("isParallelBufferRepositionRequest"))){
                retVal = true;
                LOGGER.debug("PB Reposition "+ retVal);
            }
            else {
                 retVal = isParallelBufferPrepositioningOn();
                 LOGGER.debug("PB prepositioning " + retVal);
            }
        }
        LOGGER.debug("AGV should be repositioned " + retVal);
        return retVal;
    }

    /**
     * Defaults to true when no configuration provider is available, so prepositioning stays on
     * without configuration.
     */
    private boolean isTransferPointPrepositioningOn() throws BizViolation {

        final IParkingDeckerConfigurationProvider confProvider = getConfigProvider();

        if (confProvider != null){
            return confProvider.isTransferPointPrepositioningOn();
        }

        return true;
    }

    /**
     * Same default as the TP switch: true when getConfigProvider returns null.
     */
    private boolean isParallelBufferPrepositioningOn() throws BizViolation {

        final IParkingDeckerConfigurationProvider confProvider = getConfigProvider();
        if (confProvider != null){
            return confProvider.isParallelBufferPrepositioningOn();
        }

        return true;
    }

    @Nullable
    private  IParkingDeckerConfigurationProvider getConfigProvider() throws BizViolation {

        // Null when there is no problem solver. The configuration provider is cast without a type
        // check, so the solver's provider must implement IParkingDeckerConfigurationProvider.
        final IProblemSolver problemSolver = getProblemSolver();
        if (problemSolver != null){
            return (IParkingDeckerConfigurationProvider)problemSolver.getConfigurationProvider();
        }

        return null;
    }

    /**
     * Only the first key is examined, so a mixed list is classified by its first entry. Returns
     * true when that bin is a StackBlock referenced by at least one transfer zone association to a
     * recharge, maintenance or xray block. An empty list, an unknown key or a non-block bin gives
     * false.
     */
    protected boolean areBinKeysForServicingTzs(@NotNull final List<Serializable> inBinKeys) {

        if (inBinKeys.isEmpty()) {
            return false;
        }

        final AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inBinKeys.get(0));
         if (bin != null) {
             if (AbstractBin.isBinInstanceOf(bin, StackBlock.class)) {
                 final List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(bin);
                 for (TransferZoneAssociation tza : tzaList) {
                    if (tza.isAssociatedToRechargeBlock() ||
                        tza.isAssociatedToMaintenanceBlock() ||
                        tza.isAssociatedToXrayBlock()) {
                        return true;
                    }
                 }
             }
         }

        return false;
    }

    /**
     * The context property is checked first, so an explicit FALSE overrides the job step test. Any
     * other property value leaves the decision to AgvModelHelper.isItvDrivingStep.
     */
    protected boolean shouldIgnoreAgvLocation(@NotNull final CheJobStepStateEnum inAgvJobStepState, @NotNull ParkingDeckerSolveContext inContext) {
        if(Boolean.FALSE.equals(inContext.getProperty("checkCurrentLocation"))) {
            return true;
        }
        return AgvModelHelper.isItvDrivingStep(inAgvJobStepState);
    }

    /**
     * Three outcomes. With a non-empty battery preference list, every candidate zone is locked for
     * decking and the best battery lane is chosen. With transfer zone candidates, a two-pass
     * transfer point search runs over zones ordered by drive time. Otherwise a parallel buffer is
     * chosen. A failed search falls back to current-location-ok only when agvLocationOk was true,
     * which the battery lane path never checks.
     */
    @NotNull
    protected ParkingSpotCompletionEvent getCompletionEvent(@NotNull final Che inAgv,
                                                            @Nullable final List<HashMap> inBatteryLanePrefValues,
                                                            @NotNull final List<Serializable> inSolutionBinKeys,
                                                            @Nullable final IAhtWaypoint inAgvWaypoint,
                                                            final boolean inChargingStationRequest,
                                                            final boolean inAgvLocationOk,
                                                            final boolean inIsTpParking,
                                                            @Nullable final Serializable inAgvLocationBinKey) throws BizViolation {
        final AhtWorker agvWorker = new AhtWorker(inAgv.getPrimaryKey(), inAgv.getCheShortName());

        if (inBatteryLanePrefValues != null && !inBatteryLanePrefValues.isEmpty()) {

            LOGGER.trace("Battery lane preferences supplied: " + inBatteryLanePrefValues);
            // Sorts the caller's list in place by the keys' natural order, so the keys must be
            // mutually comparable. This fixes the locking order and the order used without a
            // waypoint; a known waypoint replaces it with drive time order.
            Collections.sort((List) inSolutionBinKeys);

            // lock the suggested transfer zones for decking
            for (Serializable tzKey : inSolutionBinKeys) {
                // Every candidate zone is locked, including zones later dropped by the drive time
                // filter or never chosen.
                final AbstractBin tzBin = ParkingDeckerUtils.getBin(tzKey);
                TransferZoneDeckerUtils.setTzDeckingLockForBin(tzBin);
            }
            return getCompletionEventForRecharge(getListOfTZsSortedByDistanceFromTheAgv(inAgv, agvWorker, inAgvWaypoint, inSolutionBinKeys), inBatteryLanePrefValues);
        }

        LOGGER.trace("No battery lane preferences supplied");

        ParkingSpotCompletionEvent returnEvent = null;

        if (inIsTpParking) {
            // Computed once and reused for both passes, so zones with invalid drive times or
            // non-block bins are excluded from both.
            final List<Serializable> tzKeysForCalculation = getListOfTZsSortedByDistanceFromTheAgv(inAgv, agvWorker, inAgvWaypoint, inSolutionBinKeys);

            // first try to find TP in zones except for medium traffic zones ...
            LOGGER.trace("Parking at transfer zones, attempting without medium traffic zones");
            // for charge requests we will not consider any traffic regimes - just zones without too many charging AGVs
            returnEvent = getCompletionEventForTpParking(inAgv, tzKeysForCalculation, IGNORE_MEDIUM_TRAFFIC_ZONES, inChargingStationRequest, inAgvLocationBinKey);
            // Charging-station requests get a single pass because traffic regimes are not read for
            // them. Other requests retry with medium traffic zones only after the first pass
            // failed.
            if (inChargingStationRequest || !returnEvent.isFailedToDeck()) {
                return returnEvent;
            }

            // ... then in medium traffic zones
            LOGGER.trace("Parking at transfer zones, attempting with medium traffic zones");
            returnEvent = getCompletionEventForTpParking(inAgv, tzKeysForCalculation, !IGNORE_MEDIUM_TRAFFIC_ZONES, inChargingStationRequest, inAgvLocationBinKey);
        } else {
            LOGGER.trace("Parking at parallel buffer");
            // Receives the candidate keys in their given order; drive times are evaluated inside
            // for each eligible buffer.
            returnEvent = getCompletionEventForPbParking(agvWorker, inAgvWaypoint, inSolutionBinKeys);
        }

        // Keeps the AGV where it is, rather than reporting a failure, when its location had
        // already passed isAgvLocationOk.
        if (returnEvent.isFailedToDeck() && inAgvLocationOk) {
            // nothing is available in the suggested transfer zones but the current location is ok...
            LOGGER.info("Parking Decker - nothing available in suggested destinations, but the current position is ok, returning current location ok event");
            return getCurrentLocationOkEvent();
        }

        return returnEvent;
    }

    /*
    * remove the agv location itself and the keys of its section and block from the solution bin keys
     */
    protected void removeAgvLocationFromSolutionBinKeys(List<Serializable> inSolutionBinKeys, AbstractBin inAgvLocationBin) {
        // Mutates the given list. List.remove(Object) deletes only the first equal element, so a
        // key present twice stays in the list once. Ancestors missing at level 3 or level 2 are
        // skipped.
        if (inAgvLocationBin == null) {
            LOGGER.warn("removeAgvLocationFromSolutionBinKeys inAgvLocationBin is unknown so skipping removal from inSolutionBinKeys");
            return;
        }

        inSolutionBinKeys.remove(inAgvLocationBin.getPrimaryKey());

        AbstractBin section = inAgvLocationBin.findAncestorBinAtLevel(3L);
        AbstractBin block = inAgvLocationBin.findAncestorBinAtLevel(2L);

        if (section != null) {
            inSolutionBinKeys.remove(section.getPrimaryKey());
            LOGGER.debug("removed section " + section.getAbnName());
        }

        if (block != null) {
            inSolutionBinKeys.remove(block.getPrimaryKey());
            LOGGER.debug("removed block " + block.getAbnName());
        }
    }

    /**
     * Returns the zone keys in ascending drive time from the AGV waypoint, dropping keys whose bin
     * is not a yard block or whose drive time is invalid; equal times keep input order. Example: A
     * at 40.0, B at 25.0, C at 40.0 and D invalid give [B, A, C]. With a null waypoint the input
     * list itself is returned, unchanged and unfiltered.
     */
    @NotNull
    private List<Serializable> getListOfTZsSortedByDistanceFromTheAgv(@NotNull final Che inAht, @NotNull final AhtWorker inAgvWorker,
                                                                      @Nullable final IAhtWaypoint inAgvWaypoint,
                                                                      @NotNull final List<Serializable> inSuggestedBinKeys) throws BizViolation {
        if (inAgvWaypoint == null) {
            LOGGER.debug("inAgvWaypoint is null, solution bin keys wont be refined by distance");
            return inSuggestedBinKeys;
        }

        final DistanceTzKeysMultiMap distanceTzKeyMap = new DistanceTzKeysMultiMap();

        for (Serializable tzKey : inSuggestedBinKeys) {
            final AbstractBin tzBin = ParkingDeckerUtils.getBin(tzKey);
            LOGGER.trace("Evaluating bin for drive time: " + tzBin.getAbnName());

            if (!AbstractBin.isBinInstanceOf(tzBin, AbstractYardBlock.class)) {
                LOGGER.error("no stack block for " + tzKey);
                continue;
            }

            // The zone waypoint is built with the same transfer type as the AGV waypoint, chosen
            // by the AGV's kind.
            IAhtWaypoint tzWaypoint = createAgvWaypoint(tzBin, inAht);

            final Double driveTime = getDriveTime(inAgvWorker, inAgvWaypoint, tzWaypoint);
            // Any time at or above IDriveModel.INVALID_DRIVE_TIME is treated as unreachable, and
            // the zone is dropped.
            if (driveTime < IDriveModel.INVALID_DRIVE_TIME) {
                distanceTzKeyMap.put(driveTime, tzKey);
                LOGGER.debug(tzBin.getAbnName() + ", " + tzKey + " - " + driveTime);
            } else {
                LOGGER.warn("Invalid drive time: " + inAgvWaypoint.getNameKey() + "," + tzBin.getAbnName() + ", " + tzKey + " - " + driveTime);
            }
        }

        LOGGER.debug(distanceTzKeyMap);

        final List<Serializable> retVal = new ArrayList<Serializable>();
        // TreeMap values come in ascending key order, so flattening them yields drive time order.
        for (List<Serializable> tzKeys : distanceTzKeyMap.values()) {
            retVal.addAll(tzKeys);
        }

        LOGGER.trace("Block gkeys considered after drive time validation: " + retVal);
        return retVal;
    }

    /**
     * Resolved from the bean registry on every call. A missing bean is reported as a BizViolation
     * instead of null, so getPbWaypoint can chain into the drive model directly.
     */
    @NotNull
    @Override
    public IDriveTimeManager getDriveTimeManager() throws BizViolation {
        final String dtmBeanId = "pbEnabledEciDriveTimeManager";
        final IDriveTimeManager dtm = (IDriveTimeManager) Roastery.getBean(dtmBeanId);
        if (dtm != null) {
            LOGGER.debug("Drive Time Manager is " + dtm.getClass().getName());
            return dtm;
        } else {
            throw BizViolation.create(ControlPropertyKeys.WS_ERROR_SOLVE_CONTEXT_CAN_NOT_BE_INSTANTIATED, null, "Drive Time Manager");
        }
    }

    /**
     * Classifies the whole list by its first key: true only when that bin is a StackBlock, which
     * selects transfer point parking. An empty list or an unknown key selects parallel buffer
     * parking.
     */
    protected static boolean areBinKeysForTzs(@NotNull final List<Serializable> inSuggestedBinKeys) {
        if (inSuggestedBinKeys.isEmpty()) {
            return false;
        }

        final AbstractBin bin = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inSuggestedBinKeys.get(0));
        return bin == null ? false : AbstractBin.isBinInstanceOf(bin, StackBlock.class);
    }

    /**
     * Returns null for a null bin, which callers treat as no known position. AGVs of kind ASH get
     * an asynchronous transfer type at the QC and others a synchronous one; the other waypoint
     * arguments are passed as null.
     */
    protected IAhtWaypoint createAgvWaypoint(@Nullable final AbstractBin inBin, Che inAht) {
        if (inBin == null) {
            LOGGER.debug("createAgvWaypoint - bin is null");
            return null;
        }

        LOGGER.trace("createAgvWaypoint for " + inBin.getAbnName());
        final QueueServerClass transferTypeAtQc = inAht.isCheOfKind(CheKindEnum.ASH)
          ? QueueServerClass.getAsynchronousTransferTypeRequest(true)
          : QueueServerClass.getSynchronousTransferTypeRequest(true);
        return AgvModelHelper.createAgvWaypoint(inBin, null, null, null, transferTypeAtQc);
    }

    /**
     * Score for one battery lane: the negated preference value, so a higher preference gives a
     * lower, better score. A lane without a numeric preference scores 0, and when several maps
     * share the key the last one wins. The map's ABN_GKEY value is unboxed as a Long and the
     * preference is cast to Integer. Example: preferences 5 and 2 give -5 and -2, so the lane with
     * 5 is chosen.
     */
    protected static int getBatteryLanePrefValue(@NotNull final List<HashMap> inBatteryLanePrefValues, final long inBinKey) {
        int result = 0;
        for (Map map : inBatteryLanePrefValues) {
            Object value = map.get(EciBizMetafield.ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE);
            if (inBinKey == (Long) map.get(BinField.ABN_GKEY)) {
                if (value instanceof Number) {
                    result = -1 * (Integer) value;
                }
            }
        }
        return result;
    }

    /**
     * Scans stacks zone by zone in the given order and keeps the lowest score. The strict
     * comparison keeps the first stack found on ties, so zone order breaks ties. Stacks are
     * skipped when a preference filter exists and they are not in it, or when isBatteryTpAvailable
     * rejects them. The winner's score becomes the event value; no eligible stack gives
     * failed-to-deck.
     */
    @NotNull
    protected ParkingSpotCompletionEvent getCompletionEventForRecharge(@NotNull final List<Serializable> inSuggestedBinKeys, @NotNull final List<HashMap> inBatteryLanePrefValues) throws BizViolation {
        int bestValue = Integer.MAX_VALUE;
        Serializable bestStackKey = null;

        // Keys are read under the literal "abnGkey". When no map carries it the list stays empty
        // and the filter is off, so every available stack in the zones is scored, most of them at
        // 0.
        final List keysOfBatteryLanesWithPrefValues = new ArrayList();
        for (Map<String, Object> map : inBatteryLanePrefValues) {
            if (map.containsKey("abnGkey")) {
                keysOfBatteryLanesWithPrefValues.add(map.get("abnGkey"));
            }
        }

        for (Serializable tzKey : inSuggestedBinKeys) {
            final String zoneName = ParkingDeckerUtils.getBinName(tzKey);
            LOGGER.debug("getting best TP in zone " + zoneName);
            final Map<String, Object> tzData = ParkingDeckerUtils.getTzData(tzKey, Arrays.asList(TzDataOption.STACKS));
            // Each entry of stacksData is a stack record map, read through ParkingDeckerUtils
            // accessors and literal keys such as blocked and incomingDriveWAKey.
            final List<Map<String, Object>> stackRecords = (List) tzData.get("stacksData");
            for (final Map stackRecord : stackRecords) {
                final Serializable stackRecordKey = ParkingDeckerUtils.getStackRecordKey(stackRecord);
                if (!keysOfBatteryLanesWithPrefValues.isEmpty() && !keysOfBatteryLanesWithPrefValues.contains(stackRecordKey)) {
                    LOGGER.debug("filtering out BES stack " + ParkingDeckerUtils.getBinName(stackRecordKey) + " because there is no BES preference for it");
                } else if (!isBatteryTpAvailable(stackRecord)) {
					LOGGER.debug("filtering out BES stack " + ParkingDeckerUtils.getBinName(stackRecordKey) + " because it is unavailable");
				} else {
					// Example: with preferences for available stacks S1 (3) and S2 (7), S1 scores
					// -3 and S2 scores -7, so S2 wins with event value -7.
					final int prefValue = getBatteryLanePrefValue(inBatteryLanePrefValues, (Long) stackRecordKey);
					if (prefValue < bestValue) {
						bestValue = prefValue;
						bestStackKey = stackRecordKey;
					}
				}
            }
        }

        if (bestStackKey != null) {
            final String binName = ParkingDeckerUtils.getBinName(bestStackKey);
            LOGGER.info("Parking Decker returned " + binName);
            return new ParkingSpotCompletionEvent(bestStackKey, binName, bestValue);
        }

        LOGGER.info("Parking Decker returned failed to deck event");
        return getFailedToDeckEvent();
    }

    /**
     * PB records are maps keyed by the metafield names requested from the provider, so KEY and
     * NAME must be among the requested fields for these accessors to return values.
     */
    @NotNull
    private static Serializable getPbRecordKey(@NotNull final Map<String, Object> inPbRecord) {
        return (Serializable) inPbRecord.get("KEY");
    }

    @NotNull
    private static String getPbRecordName(@NotNull final Map<String, Object> inPbRecord) {
        return (String) inPbRecord.get("NAME");
    }

    /**
     * Rejects records in order when they are occupied, have a drive assignment, are in an EXIT
     * range, are in an ENTRY range while the AGV sits in an exit buffer, or are not in LIGHT
     * traffic. Without an AGV waypoint the first survivor is returned with value
     * Integer.MAX_VALUE. Otherwise the survivor with the shortest valid drive time wins, and that
     * time, truncated to int, is the event value.
     */
    @NotNull
    protected ParkingSpotCompletionEvent getCompletionEventForPbParking(@NotNull final AhtWorker inAgvWorker, @Nullable final IAhtWaypoint inAgvWaypoint,
                                                                        @NotNull final List<Serializable> inSuggestedPbKeys) throws BizViolation {
        // Every record field read below is requested here.
        List<String> metafields = Arrays.asList("NAME", "KEY", "AGV_NAME", "DRIVE_WA_KEY", "RANGE_TRAFFIC", "RANGE_TYPE");

        // get the up to date parallel buffer data; eligible parallel buffers are
        // empty
        // without drive assignments
        // in a light traffic range
        final List<Map<String, Object>> pbRecords = getParallelBufferDataFromProvider(inSuggestedPbKeys, metafields);
        final List<IAhtWaypoint> availablePbWaypoints = new ArrayList<IAhtWaypoint>();

        // check if the AGV location is an exit parallel buffer
        final Serializable agvPbLocationKey = inAgvWaypoint != null && AhtWaypointTypeEnum.QC_BUFFER.equals(inAgvWaypoint.getAgvWaypointType())
          ? getPbLocationKey(ParkingDeckerUtils.getBin(inAgvWaypoint.getGkey()))
          : null;

        // The exit buffer test needs a QC_BUFFER waypoint; for any other waypoint type, or none,
        // ENTRY ranges stay eligible. The AGV's buffer is looked up among the records just
        // fetched, so it counts only if its key was among the candidates.
        final boolean isAgvInExitPb = agvPbLocationKey == null ? false : isAgvInAnExitPb(agvPbLocationKey, pbRecords);

        for (Map<String, Object> pbRecord : pbRecords) {
            LOGGER.debug(pbRecord.toString());

            if (pbRecord.get("AGV_NAME") != null) {
                LOGGER.debug("occupied with " + pbRecord.get("AGV_NAME"));
                continue;
            }

            if (pbRecord.get("DRIVE_WA_KEY") != null) {
                LOGGER.debug("has a drive assignment " + pbRecord.get("DRIVE_WA_KEY"));
                continue;
            }

            final Serializable pbRecordKey = getPbRecordKey(pbRecord);
            final String pbRecordName = getPbRecordName(pbRecord);

            //check the range type. If this is an exit range, then we should never recommend it to any AGV
            if (IParallelBufferDataProvider.ParallelBufferRangeType.EXIT.equals(pbRecord.get("RANGE_TYPE"))) {
                LOGGER.debug("Parallel buffer [" + pbRecordKey + ", " + pbRecordName + "] is in EXIT RANGE... will not be considered as eligible Parallel Buffer");
                continue;
            }

            //entry buffers are not eligible when the AGV is in an exit parallel buffer
            if (isAgvInExitPb && IParallelBufferDataProvider.ParallelBufferRangeType.ENTRY.equals(pbRecord.get("RANGE_TYPE"))) {
                LOGGER.debug("Parallel buffer [" + pbRecordKey + ", " + pbRecordName
                  + "] is in ENTRY RANGE ... will not be considered as eligible Parallel Buffer for AGVs doing loading");
                continue;
            }

            // A record with no traffic value is also rejected, since only an explicit LIGHT
            // passes.
            if (!QueueingModel.TrafficRegime.LIGHT.equals(pbRecord.get("RANGE_TRAFFIC"))) {
                LOGGER.debug("Parallel buffer [" + pbRecordKey + ", " + pbRecordName + "] is not in a light traffic range... will not be considered as available Parallel Buffer");
                continue;
            }

            // without an AGV waypoint we can just return the first valid buffer we find
            if (inAgvWaypoint == null) {
                // No drive time can be computed without a waypoint, so provider order decides, and
                // Integer.MAX_VALUE is used as the event value.
                LOGGER.debug("Parking Decker returned first available parallel buffer " + pbRecordName + " for " + inAgvWorker.getNameKey());
                return new ParkingSpotCompletionEvent(pbRecordKey, pbRecordName, Integer.MAX_VALUE);
            }

            // The shown getPbWaypoint never returns null, since it falls back to a bin-backed
            // waypoint. This null check covers subclasses that override it.
            final IAhtWaypoint pbWaypoint = getPbWaypoint(pbRecordKey, pbRecordName);
            if (pbWaypoint == null) {
                LOGGER.error("no PB waypoint for " + pbRecordKey + ", " + pbRecordName);
                continue;
            }

            availablePbWaypoints.add(pbWaypoint);
        }

        // select the available buffer with the shortest drive time
        if (inAgvWaypoint != null) {
            // Starting from the invalid sentinel means only strictly shorter, valid times are
            // accepted. If every buffer is unreachable, bestPb stays null and the method fails to
            // deck. Example: times 30.5, INVALID and 12.9 pick the buffer at 12.9, reported as 12.
            double bestDriveTime = IDriveModel.INVALID_DRIVE_TIME;
            IAhtWaypoint bestPb = null;
            for (IAhtWaypoint pbWaypoint : availablePbWaypoints) {
                final double driveTime = getDriveTime(inAgvWorker, inAgvWaypoint, pbWaypoint);
                LOGGER.debug("drive time to " + pbWaypoint.getNameKey() + " is " + driveTime);
                if (driveTime < bestDriveTime) {
                    bestDriveTime = driveTime;
                    bestPb = pbWaypoint;
                }
            }

            if (bestPb != null) {
                LOGGER.info("Parking Decker returned " + bestPb.getNameKey() + " for " + inAgvWorker.getNameKey());
                return new ParkingSpotCompletionEvent(bestPb.getGkey(), bestPb.getNameKey(), (int) bestDriveTime);
            }
        }

        LOGGER.info("Parking Decker returned failed to deck event");
        return getFailedToDeckEvent();
    }

    /**
     * Looks the waypoint up by buffer name in the drive model. When it is absent, an error is
     * logged and a bin-backed waypoint is built from the key.
     */
    @Nullable
    protected IAhtWaypoint getPbWaypoint(final Serializable inGkey, final String inWaypointName) throws BizViolation {
        final IAhtWaypoint result = getDriveTimeManager().getDriveModel().getDriveDataProvider().getWaypoint(inWaypointName);
        if (result != null) {
            return result;
        } else {
            LOGGER.error("no PB waypoint for " +  inWaypointName + ", getting waypoint for the bin " + inGkey);
            return new BinBackedAhtWaypoint(ParkingDeckerUtils.getBin(inGkey));
        }
    }

    /**
     * Reads the regime stored under the undefined transfer type name. Missing regime data yields
     * null, which callers treat as neither HEAVY nor MEDIUM.
     */
    @Nullable
    protected QueueingModel.TrafficRegime getTrafficRegime(@NotNull final Map<String, Object> inTzData) {
        QueueingModel.TrafficRegime retVal = null;

        final Map<String, QueueingModel.TrafficRegime> trafficRegimes = (Map) inTzData.get("trafficRegimes");
        if (trafficRegimes != null) {
            retVal = trafficRegimes.get(UNDEF_TRANSFER_TYPE);
        } else {
            LOGGER.error("traffic regimes data missing in transfer zone data");
        }

        return retVal;
    }

    /**
     * Walks zones in the given order and returns the first available stack, with value 0.
     * Charging-station requests skip zones over the future job limit or the charging range limit;
     * other requests skip HEAVY zones. In each zone the AGV's own section is searched first, then
     * the whole zone, unless the zone is MEDIUM and medium zones are being ignored.
     */
    @NotNull
    protected ParkingSpotCompletionEvent getCompletionEventForTpParking(@NotNull final Che inAgv,
                                                                        @NotNull final List<Serializable> inSuggestedBinKeys,
                                                                        final boolean inIgnoreMediumTrafficZones,
                                                                        final boolean inIsChargingStationRequest,
                                                                        @Nullable final Serializable inAgvLocationBinKey) throws BizViolation {

        for (Serializable tzKey : inSuggestedBinKeys) {
            final String zoneName = ParkingDeckerUtils.getBinName(tzKey);
            LOGGER.debug("getting available stack in zone " + zoneName);

            // Charging-station requests need the future job count and other requests the traffic
            // regime; stack data is always loaded.
            final TzDataOption tzDataTzLoadOption = inIsChargingStationRequest ? TzDataOption.FUTURE_JOB_COUNT : TzDataOption.TRAFFIC_REGIME;
            final Map<String, Object> tzData = ParkingDeckerUtils.getTzData(tzKey, Arrays.asList(TzDataOption.STACKS, tzDataTzLoadOption));

            // checking if we are not in a heavy or medium traffic zone.
            QueueingModel.TrafficRegime trafficRegime = QueueingModel.TrafficRegime.LIGHT;
            if (inIsChargingStationRequest) {
                // for charging station requests we skip zones with too many future jobs
                // or too many charging AGVs in their charging range
                final Long futureJobCount = (Long) tzData.get("futureJobCount");
                // A count of 0 never skips a zone, even with a configured maximum of 0. Example:
                // with maximum 3, 3 future jobs skip the zone and 2 keep it. The count is unboxed,
                // so the zone data must carry futureJobCount for these requests.
                if (futureJobCount > 0 && futureJobCount >= getMaximumAllowedStowageBlockJobCount()) {
                    LOGGER.debug("future job count in zone " + zoneName + " is " + futureJobCount + ", skipping it");
                    continue;
                }

                final int numberOfChargingAgvsInTzChargingRange = this.getNumberOfChargingAgvsInTzChargingRange(zoneName);
                // Same pattern for charging AGVs across the zone's configured charging range. With
                // a maximum of 2, a range holding 2 charging AGVs or incoming racks is skipped.
                if (numberOfChargingAgvsInTzChargingRange > 0 && numberOfChargingAgvsInTzChargingRange >= this.getMaximumNumberOfChargingTpsInTzChargingRange()) {
                    LOGGER.debug("number of charging AGVs in the charging range of the zone " + zoneName + " is " + numberOfChargingAgvsInTzChargingRange + ", higher than the allowed maximum, skipping it");
                    continue;
                }
            }
            else {
                // For non-charging requests the regime also feeds the MEDIUM test below. It starts
                // as LIGHT, so charging-station requests never trigger that test.
                trafficRegime = getTrafficRegime(tzData);
                if (QueueingModel.TrafficRegime.HEAVY.equals(trafficRegime)) {
                    LOGGER.debug("heavy traffic in zone " + zoneName + ", skipping it");
                    continue;
                }
            }

            // we search for a TP in the AGV lane first
            LOGGER.debug("trying to find a TP in the AGV lane");
            // First pass: inOnlyAnalyzeAgvLocationSection is true, so only stacks whose section
            // contains the AGV location key are considered. That key is the raw location bin key,
            // so a section or block location, or an unknown one, makes this pass find nothing.
            Map<String, Object> stackRecord = getAvailableStackRecordInTz(tzData, inAgv, inAgvLocationBinKey, false, inIsChargingStationRequest, true);
            if (stackRecord == null) {
                // we search for any TP in this transfer point zone if there was nothing available in the AGV lane
                LOGGER.debug("trying to find a TP in all available lanes");

                // we also skip medium traffic zones but only for non charging station requests
                if (!inIsChargingStationRequest && inIgnoreMediumTrafficZones && QueueingModel.TrafficRegime.MEDIUM.equals(trafficRegime)) {
                    LOGGER.debug("medium traffic in zone " + zoneName + ", skipping it");
                    continue;
                }

                // Second pass over every stack in the zone. A MEDIUM zone reaches it only on the
                // retry pass, after its AGV-section search has already run.
                stackRecord = getAvailableStackRecordInTz(tzData, inAgv, inAgvLocationBinKey, false, inIsChargingStationRequest, false);
            }

            if (stackRecord != null) {
                LOGGER.info("Parking Decker returned " + ParkingDeckerUtils.getStackRecordName(stackRecord) + " for " + inAgv.getCheShortName());
                // Transfer point results carry value 0, unlike the drive time or preference values
                // of the other paths.
                return new ParkingSpotCompletionEvent(ParkingDeckerUtils.getStackRecordKey(stackRecord), ParkingDeckerUtils.getStackRecordName(stackRecord), 0);
            }
        }

        return getFailedToDeckEvent();
    }

    /**
     * Sums charging AGVs over every zone named in the range containing inTzName, including the
     * zone itself when listed. With no configured range it returns 0, which disables the limit.
     * Each name must resolve to a StackBlock.
     */
    protected int getNumberOfChargingAgvsInTzChargingRange(@NotNull final String inTzName) throws BizViolation {
        final String[] tzNames = getTzNamesForThisTzChargingRange(inTzName);

        if (tzNames == null) {
            return 0;
        }

        int retVal = 0;

        for (String tzName : tzNames) {
            final StackBlock tz = StackBlock.findStackBlock(tzName);
            final Map<String, Object> tzData = ParkingDeckerUtils.getTzData(tz.getAbnGkey(), Arrays.asList(TzDataOption.STACKS));
            final int tzVal = getNumberOfChargingAgvsInZone(tzData);
            retVal += tzVal;
        }

        return retVal;
    }

    /**
     * Configuration format: ranges separated by ";", with zone names inside a range separated by
     * ",". The first range whose text contains inTzName is split and returned. Example:
     * "TZ1,TZ2;TZ3,TZ4" for TZ3 gives [TZ3, TZ4]. contains is a substring test on the whole range
     * text, and names are not trimmed.
     */
    @Nullable
    protected String[] getTzNamesForThisTzChargingRange(@NotNull final String inTzName) throws BizViolation {
        final String rangesStr = getTzChargingRanges();
        if (rangesStr == null) {
            LOGGER.warn("no TZ charging ranges found in the config provider, limitations for max number of charging TPs will not be observed");
            return null;
        }

        final String[] ranges = rangesStr.split(";");
        String[] tzNames = null;

        for (String range : ranges) {
            if (range.contains(inTzName)) {
                tzNames = range.split(",");
                break;
            }
        }

        if (tzNames == null) {
            LOGGER.warn("no TZ names for the charging range of " + inTzName + ", limitations for max number of charging TPs will not be observed");
            return null;
        }

        return tzNames;
    }

    /**
     * Counts stacks whose cheIsCharging flag is true, plus rack stacks with an incoming drive
     * assignment, which are counted like charging AGVs. Example: three stacks, one charging and
     * one rack with an incoming drive, give 2. Both flags are unboxed, so every record must carry
     * cheIsCharging and isAsyncTP.
     */
    protected int getNumberOfChargingAgvsInZone(@NotNull final Map<String, Object> inTzData) {
        final List<Map<String, Object>> stackRecords = (List<Map<String, Object>>) inTzData.get("stacksData");

        int retVal = 0;

        for (Map<String, Object> stackRecord : stackRecords) {
            if ((Boolean) stackRecord.get("cheIsCharging")) {
                LOGGER.debug("stack " + ParkingDeckerUtils.getStackRecordName(stackRecord) + ", " + ParkingDeckerUtils.getStackRecordAhtName(stackRecord) + " is charging");
                ++retVal;
            }
            else {
                // are there any drive instructions assigned for this stack?
                if (stackRecord.get("incomingDriveWAKey") != null && isStackRecordForAsyncTp(stackRecord)) {
                    LOGGER.debug("stack " + ParkingDeckerUtils.getStackRecordName(stackRecord) +
                            " is a rack with drive instruction, increasing the number of charging AGVs");
                    ++retVal;
                }
            }
        }

        return retVal;
    }

    /**
     * Uses the current time for both time arguments and the REPOSITIONING job step, so every
     * estimate in this class is made for a repositioning move at the present moment.
     */
    protected double getDriveTime(@NotNull final AhtWorker inAhtWorker, @NotNull final IAhtWaypoint inAgvWaypoint, @NotNull final IAhtWaypoint inDestinationWaypoint) throws BizViolation {
        final Date currentTime = ArgoUtils.timeNow();
        return getControlManager().getRefinedDriveTime(inAhtWorker, JSS_TO_USE, inAgvWaypoint, inDestinationWaypoint, currentTime, currentTime);
    }

    /**
     * Reads buffer records from the pbEnabledEciDriveDataProvider bean on every call; nothing is
     * cached here.
     */
    @NotNull
    private static List<Map<String, Object>> getParallelBufferDataFromProvider(@NotNull final List<Serializable> inPbKeys, @Nullable final List<String> inPbMetafieldsRequested) {
        LOGGER.debug("getting parallel buffer data");
        final IParallelBufferDataProvider pbDataProvider = (IParallelBufferDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
        final List<Map<String, Object>> pbData = pbDataProvider.getParallelBufferData(inPbKeys, inPbMetafieldsRequested);
        LOGGER.debug("obtained parallel buffer data");
        return pbData;
    }

    /**
     * A stack counts as a charging TP when its stack status characters for the thread's yard pass
     * StackStatusUtils.isCharging.
     */
    protected static boolean isBinChargingTp(@NotNull final AbstractBin inBin) {
        final String stackStatusChars = StackStatus.findStackStatusChar(inBin, ContextHelper.getThreadYardKey());
        return StackStatusUtils.isCharging(stackStatusChars);
    }

    /**
     * Returns the first stack record that passes all checks, or null. Racks are skipped unless
     * this is a charging-station request, and such requests also require a charging TP. For each
     * candidate, every stack in its section is checked. An unavailable non-rack stack, or for
     * non-charging requests a rack whose lane state is not ok, invalidates the whole section. An
     * unavailable rack in a charging request blocks only itself. Unavailable keys accumulate in a
     * set, so a rejected section is not rechecked.
     */
    @Nullable
    protected static Map<String, Object> getAvailableStackRecordInTz(@NotNull final Map<String, Object> inTzData, @NotNull Che inAgv,
                                                                     @Nullable Serializable inAgvLocationStackKey,
                                                                     final boolean inOnlyAnalyzeAgvLocationStack,
                                                                     final boolean inIsChargingStationRequest,
                                                                     final boolean inOnlyAnalyzeAgvLocationSection) throws BizViolation {

        final List<Map<String, Object>> stackRecords  = (List<Map<String, Object>>) inTzData.get("stacksData");
        final Set<Serializable> unavailableStackGkeys = new HashSet<Serializable>();

        List stackRecordGkeys = new ArrayList();
        for (Map<String, Object> map : stackRecords) {
            if (map.containsKey("key")) {
                stackRecordGkeys.add(map.get("key"));
            }
        }

        //exclude rack positions unless this is a charging station request
        final boolean excludeRacks = !inIsChargingStationRequest;
        // Records are visited in the order supplied by the zone data, which decides which of
        // several valid stacks is returned.
        for (Map<String, Object> stackRecord : stackRecords) {

            final String stackName = ParkingDeckerUtils.getStackRecordName(stackRecord);
            if (excludeRacks && isStackRecordForAsyncTp(stackRecord)) {
                LOGGER.debug(stackName + " is rack" );
                continue;
            }

            // With inOnlyAnalyzeAgvLocationStack set, only the record equal to
            // inAgvLocationStackKey is examined; isAgvTpLocationOk uses this to test the AGV's own
            // TP.
            final Serializable stackRecordKey = ParkingDeckerUtils.getStackRecordKey(stackRecord);

            // in case we are only interested in the TP the AGV arrived to but we are looking at a different TP we can skip that now
            if (inOnlyAnalyzeAgvLocationStack && !stackRecordKey.equals(inAgvLocationStackKey)) {
                LOGGER.debug(stackName + " is not in the AGV location stack, continue");
                continue;
            }

            // stack is not available
            if (unavailableStackGkeys.contains(stackRecordKey)) {
                // Already marked by an earlier section check, so its section is not evaluated
                // again.
                continue;
            }

            // The stack entity is loaded to reach its section; the charging status comes from the
            // stack status, not from the record.
            final YardStack stack = (YardStack) HibernateApi.getInstance().get(YardStack.class, stackRecordKey);

            if(inIsChargingStationRequest) {
                final boolean isStackChargingTp = isBinChargingTp(stack);
                if (!isStackChargingTp) {
                    LOGGER.debug(stackName + " is not charging");
                    continue;
                }

                LOGGER.debug(stackName + " is charging");
            }
            // all stacks in the section of this TP are checked
            final YardSection stackSection = (YardSection) HibernateApi.getInstance().downcast(stack.getAbnParentBin(), YardSection.class);

            // Covers all stacks owned by the section, including any that may not appear in this
            // zone's records.
            final Serializable[] sectionStackKeys = YardStack.findAllYardStacksOwnedBySection(stackSection.getAbnGkey());

            boolean sectionIsOk = true;

            // Section filter for the first transfer point pass: sections that do not contain the
            // AGV location key are skipped.
            if(inOnlyAnalyzeAgvLocationSection && !Arrays.asList(sectionStackKeys).contains(inAgvLocationStackKey))
            {
                LOGGER.debug(stackName + " is not in AGV location section, continue");
                continue;
            }

            // Example for a non-charging request, with a section of stacks S1, S2 and rack R. If
            // S2 is occupied by another AGV, the whole section, S1 included, is marked
            // unavailable. If instead R has a valid reservation, isRackStateOkForLane fails and
            // the section is dropped the same way.
            for (Serializable sectionStackKey : sectionStackKeys) {
                // Section stacks without a record in the zone data are skipped, with an error
                // logged by getStackRecordForKey.
                final Map<String, Object> sectionStackRecord = getStackRecordForKey(stackRecords, sectionStackKey);
                if (sectionStackRecord != null) {
                    // For non-charging requests, racks skip isTpAvailable and are judged only by
                    // isRackStateOkForLane below. For charging requests every stack, rack or not,
                    // goes through isTpAvailable.
                    if ((!isStackRecordForAsyncTp(sectionStackRecord) || inIsChargingStationRequest)
                            && !isTpAvailable(sectionStackRecord, inAgv, inIsChargingStationRequest)) {
                        // if the stack in the section is a rack TP we only set it as unavailable but don't mark the section as unavailable
                        if (!isStackRecordForAsyncTp(sectionStackRecord)) {
                            sectionIsOk = false;
                            break;
                        } else {
                            unavailableStackGkeys.add(sectionStackKey);
                        }
                    }
                    if (isStackRecordForAsyncTp(sectionStackRecord) && !inIsChargingStationRequest && !isRackStateOkForLane(sectionStackRecord, inAgv)) {
                        // a rack whose state is not ok for the lane invalidates the whole section
                        sectionIsOk = false;
                        break;
                    }
                }
            }

            // Marks every stack of the section, so later records from this section are skipped at
            // the set check.
            if (!sectionIsOk) {
                LOGGER.debug("a stack in section " + stackSection.getAbnName() + " is unavailable, invalidating the whole section");
                unavailableStackGkeys.addAll(Arrays.asList(sectionStackKeys));
            }

            // The candidate is returned unless its own key ended up in the unavailable set, either
            // through its section or, for racks, individually.
            if (!unavailableStackGkeys.contains(stackRecordKey)) {
                return stackRecord;
            }
            // stop here if the AGV location TP itself turned out to be unavailable
            else if (inOnlyAnalyzeAgvLocationStack && stackRecordKey.equals(inAgvLocationStackKey)) {
                // When only the AGV's own stack is analysed, finding it unavailable ends the
                // search with null.
                return null;
            }
        }
      
        return null;
    }

    /**
     * Linear search by key; returns null and logs an error when the key has no record.
     */
    @Nullable
    protected static Map<String, Object> getStackRecordForKey(@NotNull final List<Map<String, Object>> inStackRecords, @NotNull final Serializable inStackKey) {
        for (Map<String, Object> stackRecord : inStackRecords) {
            if (inStackKey.equals(ParkingDeckerUtils.getStackRecordKey(stackRecord))) {
                return stackRecord;
            }
        }

        LOGGER.error("no stack record for " + inStackKey);
        return null;
    }

    /**
     * Accepts only stacks, sections and stack blocks as AGV locations. A missing position gives
     * null silently; a missing bin or any other bin type logs an error and gives null.
     */
    @Nullable
    protected static AbstractBin getValidatedAgvLocationBin(@NotNull final Che inAgv) {
        final LocPosition pos = inAgv.getCheLastKnownLocPos();
        if (pos == null) {
            return null;
        }

        final AbstractBin agvLocationBin = pos.getPosBin();
        if ((agvLocationBin != null) && (AbstractBin.isBinInstanceOf(agvLocationBin, YardStack.class) ||
                AbstractBin.isBinInstanceOf(agvLocationBin, YardSection.class) ||
                AbstractBin.isBinInstanceOf(agvLocationBin, StackBlock.class))) {
            return agvLocationBin;
        }

        LOGGER.error("no AGV location bin for " + inAgv.getCheShortName());

        return null;
    }

    // the location is in the suggested bins if its transfer zone key (TP parking)
    // or its parallel buffer section key (PB parking) is among the suggested keys
    protected boolean isAgvLocationInSuggestedBins(@NotNull final AbstractBin inAgvLocationBin,
                                                   @NotNull final List<Serializable> inSuggestedBinKeys,
                                                   final boolean inIsTpParking) {
        final Serializable agvLocationKey = getAgvLocationKey(inAgvLocationBin, inIsTpParking);
        if (agvLocationKey != null) {
            return inSuggestedBinKeys.contains(agvLocationKey);
        }
        else {
            return false;
        }
    }

    /**
     * inWsParking carries the isTpParking flag: true selects the owning transfer zone key, false
     * the parallel buffer section key.
     */
    @Nullable
    protected  Serializable getAgvLocationKey(@NotNull final AbstractBin inAgvLocationBin, final boolean inWsParking) {
        if (inWsParking){
            return getTpLocationKey(inAgvLocationBin);
        }
        else{
            return getPbLocationKey(inAgvLocationBin);
        }
    }

    /**
     * The parallel buffer test runs first, so a stack inside a block of parallel buffers is judged
     * by PB rules and other stacks by TP rules. A section or block outside a PB block is never ok,
     * and a missing argoYardUtils bean skips the PB test.
     */
    protected boolean isAgvLocationOk(@NotNull final Che inAgv, final boolean inIsChargingStationRequest) throws BizViolation {
        final AbstractBin agvLocationBin = inAgv.getCheLastKnownLocPos().getPosBin();
        if (agvLocationBin == null) {
            return false;
        }

        IArgoYardUtils yardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
        if (yardUtils != null && yardUtils.isBinWithinBlockOfParallelBuffers(agvLocationBin)) {
            return isAgvPbLocationOk(agvLocationBin);
        }
        else if (AbstractBin.isBinInstanceOf(agvLocationBin, YardStack.class)) {
            return isAgvTpLocationOk(inAgv, agvLocationBin, inIsChargingStationRequest);
        }

        return false;
    }

    /**
     * A stack maps to its parent section and a section to itself; a block or any other bin has no
     * PB key and gives null.
     */
    @Nullable
    protected Serializable getPbLocationKey(@NotNull final AbstractBin inAgvLocationBin) {
        Serializable locationKey = null;

        if (AbstractBin.isBinInstanceOf(inAgvLocationBin, YardStack.class)) {
            final YardSection stackSection = (YardSection) HibernateApi.getInstance().downcast(inAgvLocationBin.getAbnParentBin(), YardSection.class);
            if (stackSection != null) {
                locationKey = stackSection.getPrimaryKey();
            } else {
                LOGGER.error("no section for " + inAgvLocationBin.getAbnName());
            }
        } else if (AbstractBin.isBinInstanceOf(inAgvLocationBin, YardSection.class)) {
            locationKey = inAgvLocationBin.getPrimaryKey();
        } else {
            LOGGER.error("no location key for " + inAgvLocationBin.getAbnName());
        }

        return locationKey;
    }

    /**
     * Fetches only the AGV's own buffer record. The location fails when it is in an EXIT range,
     * when no record matches its key, or when the matching record has no traffic value or HEAVY
     * traffic; LIGHT or MEDIUM passes.
     */
    protected boolean isAgvPbLocationOk(@NotNull final AbstractBin inAgvLocationBin) {
        final Serializable locationKey = getPbLocationKey(inAgvLocationBin);
        if (locationKey == null) {
            LOGGER.error("no PB location key for " + inAgvLocationBin.getAbnName());
            return false;
        }

        List<String> metafields = Arrays.asList("KEY", "RANGE_TRAFFIC", "RANGE_TYPE");
        List<Serializable> inSuggestedPbKeys = Arrays.asList(locationKey);

        // get the up to date data of the AGV location parallel buffer
        final List<Map<String, Object>> pbRecords = getParallelBufferDataFromProvider(inSuggestedPbKeys, metafields);

        if (isAgvInAnExitPb(locationKey, pbRecords)) {
            LOGGER.debug("last known position " + inAgvLocationBin.getAbnName() + " is an exit PB");
            return false;
        }

        for (Map<String, Object> pbRecord : pbRecords) {
            if (locationKey.equals(getPbRecordKey(pbRecord))) {
                final Object rangeTrafficObject = pbRecord.get("RANGE_TRAFFIC");
                if (rangeTrafficObject != null) {
                    final QueueingModel.TrafficRegime recordTrafficRegime = (QueueingModel.TrafficRegime) rangeTrafficObject;
                    if (!QueueingModel.TrafficRegime.HEAVY.equals(recordTrafficRegime)) {
                        return true;
                    }
                }
            }
        }

        LOGGER.debug("last known position[" + inAgvLocationBin.getAbnName() + "] is in a HEAVY traffic range");
        return false;
    }

    /**
     * Only stacks have a TP key, namely their owning StackBlock. A section or block location gives
     * null, which makes the TP checks fail.
     */
    @Nullable
    protected Serializable getTpLocationKey(@NotNull final AbstractBin inAgvLocationBin) {
        if (AbstractBin.isBinInstanceOf(inAgvLocationBin, YardStack.class)) {
            final YardStack agvLocationYardStack = (YardStack) HibernateApi.getInstance().downcast(inAgvLocationBin, YardStack.class);
            final StackBlock agvLocationTransferZone = agvLocationYardStack.getOwningBlock();
            return agvLocationTransferZone.getPrimaryKey();
        }

        LOGGER.error("no TP location key for " + inAgvLocationBin.getAbnName());

        return null;
    }

    /**
     * the AGV transfer point location is not ok for a charged idle AGV at a battery TP,
     * for a transfer zone with heavy traffic or too many future jobs, or when the TP itself is not available
     */
    protected boolean isAgvTpLocationOk(@NotNull final Che inAgv, @NotNull final AbstractBin inAgvLocationBin, boolean inIsChargingStationRequest) throws BizViolation {
        final Serializable agvTpLocationKey = getTpLocationKey(inAgvLocationBin);
        if (agvTpLocationKey == null) {
            LOGGER.error("no TP location key for " + inAgvLocationBin.getAbnName());
            return false;
        }

        // a green and idle AGV should not stay at a battery TP
        if (this.isChargedIdleAgvParkedInBatteryTp(inAgv, inAgvLocationBin)){
            LOGGER.debug("It is not ok for a GREEN and IDLE " + inAgv.getCheShortName() + " to park at battery TP " + inAgvLocationBin.getAbnName());
            return false;
        }

        // Applies the zone checks of getCompletionEventForTpParking to the AGV's own zone, with
        // two differences. The charging range limit is not applied, and a future job count under
        // the limit still fails when every other TP in the zone is blocked.
        final TzDataOption tzDataTzLoadOption = inIsChargingStationRequest ? TzDataOption.FUTURE_JOB_COUNT : TzDataOption.TRAFFIC_REGIME;
        final Map<String, Object> tzData = ParkingDeckerUtils.getTzData(agvTpLocationKey, Arrays.asList(TzDataOption.STACKS, tzDataTzLoadOption));
        if (inIsChargingStationRequest) {
            final Long futureJobCount = (Long)tzData.get("futureJobCount");
            // Example: with limit 4, a count of 2 and every other stack blocked or with men
            // working, the location is not ok. A null or zero count skips both tests.
            if (futureJobCount != null && futureJobCount > 0) {
                if (futureJobCount >= getMaximumAllowedStowageBlockJobCount()) {
                    LOGGER.debug("future job count in the AGV location transfer zone is " + futureJobCount + ", skipping it");
                    return false;
                }
                else if (areAllOtherTpsInThisTzBlocked(tzData, inAgvLocationBin.getPrimaryKey())) {
                    LOGGER.debug("all other TPs in the AGV location transfer zone is are blocked, skipping it");
                    return false;
                }
            }
        }
        else {
            final QueueingModel.TrafficRegime trafficRegime = getTrafficRegime(tzData);
            if (QueueingModel.TrafficRegime.HEAVY.equals(trafficRegime)) {
                LOGGER.debug("heavy traffic in the AGV location transfer zone");
                return false;
            }
        }

        // Final check of the AGV's own stack through getAvailableStackRecordInTz, restricted to
        // that stack and its section, so the section-wide rules still apply. Empty zone data means
        // not ok.
        if (!tzData.isEmpty()) {
            final Serializable binGkey = inAgvLocationBin.getPrimaryKey();
            final Map<String, Object> stackRecord = getAvailableStackRecordInTz(tzData, inAgv, binGkey, true, inIsChargingStationRequest, true);
            return stackRecord != null;
        }
        return false;

    }

    /**
     * True only for a GREEN, IDLE AGV whose location's level-2 ancestor is a recharge block.
     */
    protected boolean isChargedIdleAgvParkedInBatteryTp(@NotNull final Che inAgv, @NotNull final AbstractBin inAgvLocationBin){
        return isBlockRecharge(inAgvLocationBin)
                && inAgv.getCheEnergyStateEnum() == BatteryStateEnum.GREEN
                && inAgv.getCheJobStepStateEnum() == CheJobStepStateEnum.IDLE ;
    }

    /**
     * True when every stack other than inIgnoreTpKey is blocked or has men working; one free other
     * stack gives false. A zone whose only stack is the ignored one gives true. Both flags are
     * unboxed, so each record must carry them.
     */
    protected static boolean areAllOtherTpsInThisTzBlocked( @NotNull Map<String, Object> inTzData, @NotNull Serializable inIgnoreTpKey) {
        List<Map<String, Object>> stackRecords = (List<Map<String, Object>>) inTzData.get("stacksData");

        for (Map<String, Object> stackRecord : stackRecords) {
            if (!inIgnoreTpKey.equals(ParkingDeckerUtils.getStackRecordKey(stackRecord))) {
                final String stackInfo = "candidate stack " + ParkingDeckerUtils.getStackRecordName(stackRecord) +
                        ", " + ParkingDeckerUtils.getStackRecordKey(stackRecord) + " ";

                if ((Boolean) stackRecord.get("blocked")) {
                    LOGGER.debug(stackInfo + "is blocked");
                } else if ((Boolean) stackRecord.get("menWorking")) {
                    LOGGER.debug(stackInfo + "has men working");
                } else {
                    LOGGER.debug(stackInfo + "is not blocked");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Takes the ancestor at level 2, the same level treated as the block in
     * removeAgvLocationFromSolutionBinKeys. No such ancestor means not a recharge block.
     */
    protected boolean isBlockRecharge(@NotNull final AbstractBin inAgvLocationBin) {

        final AbstractBin stackBin  = inAgvLocationBin.findAncestorBinAtLevel(2L);
        if (stackBin == null) {

            // its nor a block neither a stack
            return false;
        }
        else {
            return getYardUtils().isBlockRecharge(stackBin);
        }
    }

    /**
     * Checks in order and stops at the first failure: occupied by another AGV, incoming drive
     * assignment, blocked, men working, unexpired reservations that do not belong to this AGV's
     * active delivery. A stack occupied by the AGV itself passes the occupancy test. For
     * charging-station requests an IDLE occupant with lower battery priority does not block, e.g.
     * an incoming RED AGV (3) over a GREEN occupant (1).
     */
    protected static boolean isTpAvailable(@NotNull final Map inStackRecord, @NotNull final Che inAgv, final boolean inIsChargingStationRequest) throws BizViolation {
        boolean isAvailable = true;
        String isOrHas = null;
        final String candidateTP = "stack " + ParkingDeckerUtils.getStackRecordName(inStackRecord) + ", " + ParkingDeckerUtils.getStackRecordKey(inStackRecord) + " ";

        if ((ParkingDeckerUtils.getStackRecordAhtName(inStackRecord) != null) &&
                !ParkingDeckerUtils.getStackRecordAhtName(inStackRecord).equals(inAgv.getCheShortName())) {

            // for charging station requests an idle AGV occupying the TP can be evicted
            // by an incoming AGV with a higher battery state priority
            if(CheJobStepStateEnum.IDLE.equals(ParkingDeckerUtils.getStackRecordAhtJss(inStackRecord))
                    && agvEligibleForEviction(inAgv.getCheEnergyStateEnum(), ParkingDeckerUtils.getStackRecordBatteryState(inStackRecord))
                    && inIsChargingStationRequest){
                LOGGER.debug("TP occupied with "+ParkingDeckerUtils.getStackRecordBatteryState(inStackRecord).getKey()
                        +" AGV but evicting for incoming "+ inAgv.getCheEnergyStateEnum().getKey() +" AGV");
            }
            else{
                isOrHas = "is occupied with " + ParkingDeckerUtils.getStackRecordAhtName(inStackRecord) +
                        " with jss " + ParkingDeckerUtils.getStackRecordAhtJss(inStackRecord);
                isAvailable = false;
            }
        }

        if (isAvailable && (inStackRecord.get("incomingDriveWAKey") != null)) {
            isOrHas = "has drive assignments";
            isAvailable = false;
        }

        if (isAvailable && (Boolean) inStackRecord.get("blocked")) {
            isOrHas = "is blocked";
            isAvailable = false;
        }

        if (isAvailable && (Boolean) inStackRecord.get("menWorking")) {
            isOrHas = "has men working";
            isAvailable = false;
        }

        // A reservation counts only if it ends after now and its client key is not among the AGV's
        // active delivery WI keys or related ASC WI keys. A reservation ending exactly now is
        // treated as expired.
        if (isAvailable && (null != inStackRecord.get("reservations")) && !((Collection) inStackRecord.get("reservations")).isEmpty()) {
            //reservations for the active delivery jobs of this AGV are ignored
            List<Serializable> activeDeliveryKeys = getActiveDeliveryKeysForAgv(inAgv);
            // check if the reservations are expired yet
            final Date now = ArgoUtils.timeNow();
            boolean thereAreValidReservations = false;

            for (QueueJob reservation : (List<QueueJob>) inStackRecord.get("reservations")) {
                if (reservation.getReservationEnd().compareTo(now) > 0 &&
                  !activeDeliveryKeys.contains(reservation.getClientKey())) {
                    thereAreValidReservations = true;
                    break;
                }
            }
            if (thereAreValidReservations) {
                isOrHas = "has reservations";
                isAvailable = false;
            }
        }

        if (isAvailable) {
            isOrHas = "is available";
        }

        LOGGER.debug(candidateTP + isOrHas);
        return isAvailable;
    }

    /**
     * Strictly higher priority is required, so equal states never evict: YELLOW (2) over GREEN (1)
     * evicts, while GREEN over GREEN does not.
     */
    protected static boolean agvEligibleForEviction(@NotNull final BatteryStateEnum inAgvBatteryState, @NotNull final  BatteryStateEnum inExistingBatteryState){
        return (getBatteryStatePriorityMap().get(inAgvBatteryState) >   getBatteryStatePriorityMap().get(inExistingBatteryState));
    }

    /**
     * Lane check for rack stacks: occupancy by another AGV (with no eviction), incoming drive
     * assignments and valid reservations fail it; the blocked and men-working flags are not read.
     * Reservations for inbound containers already on the rack are also ignored.
     */
    protected static boolean isRackStateOkForLane(@NotNull final Map inStackRecord, @NotNull final Che inAgv) throws BizViolation {
        boolean isRackStateOkForLane = true;
        String isOrHas = null;
        final String candidateTP = "rack stack " + ParkingDeckerUtils.getStackRecordName(inStackRecord) + ", " + ParkingDeckerUtils.getStackRecordKey(inStackRecord) + " ";

        if ((ParkingDeckerUtils.getStackRecordAhtName(inStackRecord) != null) &&
                !ParkingDeckerUtils.getStackRecordAhtName(inStackRecord).equals(inAgv.getCheShortName())) {
            isOrHas = "is occupied with " + ParkingDeckerUtils.getStackRecordAhtName(inStackRecord) +
                    " with jss " + inStackRecord.get("ahtJSS");
            isRackStateOkForLane = false;
        }

        if (isRackStateOkForLane && (inStackRecord.get("incomingDriveWAKey") != null)) {
            isOrHas = "has drive assignments";
            isRackStateOkForLane = false;
        }

        if (isRackStateOkForLane && (null != inStackRecord.get("reservations")) && !((Collection) inStackRecord.get("reservations")).isEmpty()){
            //reservations for the active delivery jobs of this AGV are ignored
            List<Serializable> activeDeliveryKeys = getActiveDeliveryKeysForAgv(inAgv);
            // check if the reservations are expired yet
            final Date now = ArgoUtils.timeNow();
            boolean thereAreValidReservations = false;

            for (QueueJob reservation : (List<QueueJob>) inStackRecord.get("reservations")) {
                if (!isInboundReservationWithCntrOnRack(reservation,inStackRecord) && reservation.getReservationEnd().compareTo(now) > 0 && !activeDeliveryKeys.contains(reservation.getClientKey())) {
                    thereAreValidReservations = true;
                    break;
                }
            }
            if (thereAreValidReservations) {
                isOrHas = "has reservations";
                isRackStateOkForLane = false;
            }
        }

        if (isRackStateOkForLane) {
            isOrHas = "is ok for lane availability";
        }

        LOGGER.debug(candidateTP + isOrHas);
        return isRackStateOkForLane;
    }

    /*
     * checks if an inbound reservation belongs to the containers already on the rack,
     * i.e. all occupants are the reserved work instruction coming from this rack stack.
     */
    private static boolean isInboundReservationWithCntrOnRack(@NotNull final QueueJob inReservation, @NotNull final Map inStackRecord){

        // Returns true only for an INBOUND reservation when every occupant's key equals the
        // reservation's client key and that WI's from-position bin is this stack. No occupants, or
        // any other direction, gives false. The WI is loaded again for each occupant.
        List<IPositionable> positionables = (ArrayList<IPositionable>) inStackRecord.get("occupants");
        if (positionables == null || positionables.isEmpty()){
          return false;
        }
        if (inReservation.getDirection().equals(QueueJob.JobDirection.INBOUND)) {
            for (IPositionable pos : positionables) {
                LOGGER.debug("reservation WI key " + pos.getKey() + ", positionable WI key " + inReservation.getClientKey());
                if (!pos.getKey().equals(inReservation.getClientKey())) {
                    return false;
                }
                WorkInstruction wi = WorkInstruction.hydrate(inReservation.getClientKey());
                AbstractBin wiFromLocPosBin = wi.getWiFromPosition().getPosBin();
                LOGGER.debug("WI from pos bin key " + wiFromLocPosBin.getAbnGkey() + ", stack record key " + ParkingDeckerUtils.getStackRecordKey(inStackRecord));
                if (!wiFromLocPosBin.getAbnGkey().equals(ParkingDeckerUtils.getStackRecordKey(inStackRecord))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only the first active ITV_DELIVER assignment is used. Its WI keys are collected, plus the
     * related ASC WI key for each WI whose move stage is COMPLETE. No active assignment gives an
     * empty list.
     */
    private static List<Serializable> getActiveDeliveryKeysForAgv(@NotNull Che inAgv) throws BizViolation {
        IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");

        List<WorkAssignment> activeJobs = finder.findActiveWAsForChe(inAgv, WaMovePurposeEnum.ITV_DELIVER);
		List<Serializable> activeDeliveryKeys = new ArrayList();

		if (activeJobs != null && !activeJobs.isEmpty()) {
			LOGGER.debug("there are active delivery jobs for " + inAgv.getCheShortName());
			LOGGER.debug(activeJobs.toString());
			WorkAssignment activeDeliveryWa = activeJobs.get(0);
			List<WorkInstruction> activeDeliveryWis = finder.findWorkInstructionsForWorkAssignment(activeDeliveryWa);
			for (WorkInstruction agvWi : activeDeliveryWis) {
				activeDeliveryKeys.add(agvWi.getPrimaryKey());
				LOGGER.debug("added AGV WI " + agvWi.toString());
				//if the AGV WI is complete try to get the related ASC WI and add its key to activeDeliveryKeys
				if (WiMoveStageEnum.COMPLETE.equals(agvWi.getWiMoveStage())) {
					WorkInstruction ascWi = finder.findRelatedAscWi(agvWi);
					if(ascWi != null){
						activeDeliveryKeys.add(ascWi.getPrimaryKey());
						LOGGER.debug("added ASC WI " + ascWi.toString());
					}
				}
			}
		}
		return activeDeliveryKeys;
    }

    /**
     * a battery TP is available if it is not occupied by a non-green AGV,
     * has no drive assignments and is not blocked
     */
    protected static boolean isBatteryTpAvailable(@NotNull final Map inStackRecord) {
        boolean isAvailable = true;
        String isOrHas = null;
        String candidateTP = "candidate battery TP " + ParkingDeckerUtils.getStackRecordName(inStackRecord) +
          ", " + ParkingDeckerUtils.getStackRecordKey(inStackRecord) + " ";

        // The occupant is resolved by short name. An unknown name leaves the stack counted as
        // free, and a GREEN occupant never blocks, whoever it is. Unlike isTpAvailable, men
        // working and reservations are not checked here.
        if (ParkingDeckerUtils.getStackRecordAhtName(inStackRecord) != null) {
            Che agv = Che.findCheByShortNameProxy(ParkingDeckerUtils.getStackRecordAhtName(inStackRecord));
            if (agv != null) {
	            BatteryStateEnum agvBatteryState = agv.getCheEnergyStateEnum();
            	if (BatteryStateEnum.GREEN != agvBatteryState) {
		            isOrHas = "is occupied with " + ParkingDeckerUtils.getStackRecordAhtName(inStackRecord) + " with "+ agvBatteryState;
		            isAvailable = false;
	            }
            }
        }

        if ( isAvailable && (inStackRecord.get("incomingDriveWAKey") != null)) {
            isOrHas = "has drive assignments";
            isAvailable = false;
        }

        if (isAvailable && (Boolean) inStackRecord.get("blocked")) {
            isOrHas = "is blocked";
            isAvailable = false;
        }

        if (isAvailable ) {
        	isOrHas = "is available";
        }

        LOGGER.debug(candidateTP + isOrHas);
        return isAvailable;
    }

    /**
     * These three limits are read from the problem solver's configuration provider on each call
     * without a fallback value, unlike the prepositioning switches.
     */
    protected long getMaximumAllowedStowageBlockJobCount() throws BizViolation {
        final IParkingDeckerConfigurationProvider confProvider = (IParkingDeckerConfigurationProvider) getProblemSolver().getConfigurationProvider();
        return confProvider.getMaximumAllowedStowageBlockJobCount();
    }

    protected long getMaximumNumberOfChargingTpsInTzChargingRange() throws BizViolation {
        final IParkingDeckerConfigurationProvider confProvider = (IParkingDeckerConfigurationProvider) getProblemSolver().getConfigurationProvider();
        return confProvider.getMaximumNumberOfChargingTpsInTzChargingRange();
    }

    /**
     * Returns the raw range string parsed by getTzNamesForThisTzChargingRange; null disables the
     * charging range limit.
     */
    protected String getTzChargingRanges() throws BizViolation {
        final IParkingDeckerConfigurationProvider confProvider = (IParkingDeckerConfigurationProvider) getProblemSolver().getConfigurationProvider();
        return confProvider.getTzChargingRanges();
    }

    /**
     * Multimap from drive time to zone keys, backed by a TreeMap. values() yields key lists in
     * ascending drive time, each list in insertion order, so equal times share one list instead of
     * overwriting each other.
     */
    protected class DistanceTzKeysMultiMap {

        private final TreeMap<Double, List<Serializable>> _doubleListTreeMap = new TreeMap<Double, List<Serializable>>();

        public void put(@NotNull final Double inDistance, @NotNull final Serializable inTzKey) {
            List<Serializable> current = _doubleListTreeMap.computeIfAbsent(inDistance, k -> new ArrayList<>());
            current.add(inTzKey);
        }

        public Collection<List<Serializable>> values() {
            return _doubleListTreeMap.values();
        }

        @Override
        public String toString() {
            return _doubleListTreeMap.toString();
        }

    }

    @NotNull
    protected ParkingSpotCompletionEvent getCurrentLocationOkEvent() {
        // Callers return this whenever the AGV should stay where it is; it is not a failed-to-deck
        // event.
        return new ParkingSpotCompletionEvent(false, true); // Not a failed to deck event, current location OK
    }

    @NotNull
    protected ParkingSpotCompletionEvent getFailedToDeckEvent() {
        return new ParkingSpotCompletionEvent(true);
    }

    /**
     * True if any record has the given key and an EXIT range type. The loop does not stop early,
     * so record order does not affect the result.
     */
    private static boolean isAgvInAnExitPb(@NotNull Serializable inAgvPbLocationKey, @NotNull List<Map<String, Object>> inPbRecords) {
        boolean isExitPb = false;
        for( Map<String, Object> pbRecord : inPbRecords) {
            if (inAgvPbLocationKey.equals(getPbRecordKey(pbRecord))
              && IParallelBufferDataProvider.ParallelBufferRangeType.EXIT.equals(pbRecord.get("RANGE_TYPE"))) {
                isExitPb = true;
            }
        }
        return isExitPb;
    }

    protected IControlManager getControlManager(){
        return (IControlManager) Roastery.getBean("controlManager");
    }

    protected static Map<BatteryStateEnum, Integer> getBatteryStatePriorityMap(){
        return BATTERY_STATE_MAP;
    }

    private static IArgoYardUtils getYardUtils() {
        return(IArgoYardUtils)Roastery.getBean("argoYardUtils");
    }

    /**
     * Unboxes isAsyncTP, so every stack record must carry this flag; true marks rack TPs.
     */
    private static boolean isStackRecordForAsyncTp(Map inStackRecord) {
        return (Boolean)inStackRecord.get("isAsyncTP");
    }

    /**
     * Priorities read in this class only for eviction: RED outranks YELLOW, which outranks GREEN,
     * with UNKNOWN lowest.
     */
    private static final Map<BatteryStateEnum, Integer> BATTERY_STATE_MAP = ImmutableMap.of(
            BatteryStateEnum.UNKNOWN, 0,
            BatteryStateEnum.GREEN, 1,
            BatteryStateEnum.YELLOW, 2,
            BatteryStateEnum.RED, 3
    );
    /**
     * Job step state passed to every drive time estimate.
     */
    private static final CheJobStepStateEnum JSS_TO_USE = CheJobStepStateEnum.REPOSITIONING;
    /**
     * Named flag for the first transfer point pass; the retry pass uses its negation.
     */
    private static final boolean IGNORE_MEDIUM_TRAFFIC_ZONES = true;
    private static final String BASE_TZ_DECKER_DATA_PROVIDER = "BaseTZDeckerDataProvider";
    /**
     * Key under which getTrafficRegime reads a zone's regime.
     */
    private static final String UNDEF_TRANSFER_TYPE = QueueServerClass.getUndefinedTypeName();
    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerDataProvider.class);
}
