/*
 * Decides whether idle AGVs must be moved out of the way before a work assignment can proceed, and
 * asks the dispatcher to move them. Starting from the WA, it finds the work instruction, picks the
 * from or to position by move kind and purpose, and, when that position is a yard stack, gathers
 * every bin in the same lane. It queries which automatic AGVs were last seen in those bins, keeps
 * those with no pending or active WA, and for each either accepts an existing reposition WA or
 * requests eviction to a nearby transfer zone. The boolean result tells the caller whether the
 * lane is clear or being cleared.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardBinInventoryQueryManager;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DispatchEvictionAssignmentComponent implements ICheDispatcherComponent {

    protected IControlFinder _controlFinder;
    protected IControlDispatcher _controlDispatcher;
    protected ICheDispatchDataProvider _cheDispatchDataProvider;

    /**
     * Leaves all three collaborators null; a subclass using it must set the protected fields or
     * override the getters before any dispatch call, since every method reaches them only through
     * the getters.
     */
    protected DispatchEvictionAssignmentComponent() {
    }

    public DispatchEvictionAssignmentComponent(
            @NotNull IControlFinder inControlFinder,
            @NotNull IControlDispatcher inControlDispatcher,
            @NotNull ICheDispatchDataProvider inCheDispatchDataProvider) {

        _controlFinder = inControlFinder;
        _controlDispatcher = inControlDispatcher;
        _cheDispatchDataProvider = inCheDispatchDataProvider;
    }

    public boolean dispatchEvictionAssignments(@NotNull WorkAssignment inWorkAssignment) {

        return evictBlockingAgvIfNecessary(inWorkAssignment);
    }

    /**
     * Returns false when the WA has no WI, the chosen position is not in a yard stack, or the lane
     * has no bins; returns true when the lane holds no AGVs or none of them is idle, since then
     * nothing needs moving.
     */
    protected boolean evictBlockingAgvIfNecessary(@NotNull WorkAssignment inWorkAssignment) {

        WorkInstruction wi = getControlFinder().findWiForWa(inWorkAssignment);


        if (wi == null) {
            LOGGER.warn("No WI found for " + inWorkAssignment.describeWa());
            return false;
        }

        LocPosition locPosition = resolveTpForEviction(inWorkAssignment, wi);

        // A null position, or one whose bin is not a YardStack, falls through to the final else
        // and yields false.
        AbstractBin wiPosBin = locPosition != null ? locPosition.getPosBin() : null;

        if (wiPosBin != null && AbstractBin.isBinInstanceOf(wiPosBin, YardStack.class)) {
            YardStack tpStack = YardStack.downcast(wiPosBin);
            List<Serializable> binsInSameLane = tpStack.collectBinsInSameLane();
            if (binsInSameLane.isEmpty()) {
                LOGGER.warn("Bins in same lane is empty: " + locPosition);
                return false;
            }

            List<Serializable> agvsParkedInLane = collectAgvsInBins(binsInSameLane);
            if (agvsParkedInLane.isEmpty()) {
                LOGGER.debug("No Agvs found in lane: " + locPosition);
                return true;
            }

            // Narrows the lane's AGVs to those with no pending or active WA, so busy AGVs are
            // never evicted here.
            Serializable[] idleAgvsParkedInLane = getCheDispatchDataProvider().getIdleAgvsWithNoPendingOrActiveWa(agvsParkedInLane);
            if (idleAgvsParkedInLane == null || idleAgvsParkedInLane.length == 0) {
                LOGGER.debug("No Idle Agvs found in lane: " + locPosition);
                return true;
            }

            // The flag is reassigned on every pass, so the returned value reflects only the last
            // AGV in the array: for AGVs [A with a parking move, B whose eviction throws], A sets
            // true and B resets it to false.
            boolean agvsEvicted = false;
            for (Serializable agvGkey : idleAgvsParkedInLane) {
                // Gkeys from the lane query must be Long here, or the cast throws
                // ClassCastException. An AGV that already holds an incomplete reposition WA counts
                // as handled and is not evicted again.
                if (parkingMoveExistsAlreadyForBlockingAgv((Long) agvGkey)) {
                    agvsEvicted = true;
                    LOGGER.debug("Blocking Agv " + agvGkey + " has parking move already");
                } else {
                    agvsEvicted = evictAgv(agvGkey);
                }
            }
            return agvsEvicted;
        } else {
            LOGGER.warn("No position found to check for eviction" + wi.describeWi());
            return false;
        }
    }

    protected LocPosition resolveTpForEviction(@NotNull WorkAssignment inItvWa, @NotNull WorkInstruction inWi) {
        LocPosition position;
        // Vessel loads, rail loads and yard moves whose WA purpose is ITV_RECEIVE are checked at
        // the WI's from position; every other combination, including yard moves with any other
        // purpose, uses the to position.
        if (WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind())
                || WiMoveKindEnum.RailLoad.equals(inWi.getWiMoveKind())
                || (WiMoveKindEnum.YardMove.equals(inWi.getWiMoveKind()) && WaMovePurposeEnum.ITV_RECEIVE.equals(inItvWa.getWorkassignmentMovePurposeEnum()))) {
            position = inWi.getWiFromPosition();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Using 'from' position %s of WI %s to check for eviction", position, inWi.describeWi()));
            }
        } else {
            position = inWi.getWiToPosition();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Using 'to' position %s of WI %s to check for eviction", position, inWi.describeWi()));
            }
        }
        return position;
    }

    protected List<Serializable> collectAgvsInBins(List<Serializable> inTpStacksGkeys) {
        List<Serializable> agvList = new ArrayList<>();
        QueryResult qr;
        MetafieldIdList fields = new MetafieldIdList();
        fields.add(ArgoField.CHE_SHORT_NAME);

        // Returns only automatic CHEs of the AGV and autotruck kinds whose last known position
        // lies in one of the given bins.
        qr = YardBinInventoryQueryManager.findAutoChesWithLastPosInBins(inTpStacksGkeys, Che.AGV_AUTOTRUCK_CHE_KINDS, fields);
        // Only each row's primary key is copied out, so the list holds CHE gkeys rather than the
        // short names the field list requests.
        for (int i = 0; i < qr.getTotalResultCount(); i++) {
            agvList.add((Serializable) qr.getValue(i, qr.getPrimaryKeyField()));
        }
        return agvList;
    }

    protected boolean parkingMoveExistsAlreadyForBlockingAgv(@NotNull Long inAgvGkey) {
        Che agv = (Che) Roastery.getHibernateApi().load(Che.class, inAgvGkey);
        // Collection.toArray allocates a larger array when the incomplete-status set has more than
        // one entry, so the one-slot array mainly fixes the element type.
        WaStatusEnum[] waStatusEnums = new WaStatusEnum[1];

        // Looks up any ITV_REPOSITION WA in an incomplete status for this AGV; a non-empty result
        // means a parking move already exists.
        List<WorkAssignment> parkingWaList = getControlFinder().findWorkAssignmentForChe(agv,
                WorkAssignment.INCOMPLETE_WA_STATUS_SET.toArray(waStatusEnums), WaMovePurposeEnum.ITV_REPOSITION);
        return !parkingWaList.isEmpty();
    }

    protected boolean evictAgv(@NotNull Serializable inAgvGkey) {

        Che agv = (Che) HibernateApi.getInstance().get(Che.class, inAgvGkey);
        // Any exception from the eviction call is caught and logged as a warning, and the method
        // reports false so the caller's loop moves on to the next AGV.
        try {
            LOGGER.debug(String.format("Attempting to evict Agv %s from %s", agv.getCheShortName(), agv.getCheLastKnownLocPos()));
            getControlDispatcher().evictItvToNearbyTransferZone(agv);
            LOGGER.debug("Evicted Agv " + agv.getCheShortName());
            return true;
        } catch (Exception e) {
            StringBuilder error = new StringBuilder("Error while evicting Agv: ").append(agv.getCheShortName()).append(e);
            LOGGER.warn(error.toString());
            return false;
        }
    }

    protected IControlFinder getControlFinder() {
        return _controlFinder;
    }

    protected IControlDispatcher getControlDispatcher() {
        return _controlDispatcher;
    }

    protected ICheDispatchDataProvider getCheDispatchDataProvider() {
        return _cheDispatchDataProvider;
    }

    private static final Logger LOGGER = Logger.getLogger(DispatchEvictionAssignmentComponent.class);
}
