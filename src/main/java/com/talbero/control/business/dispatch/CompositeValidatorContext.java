/*
 * Lets validators reuse each other's results by grouping positions into transfer points, each a
 * growing list of stack gkeys, with one property bag per point. The bag holds the competing
 * positionables list and the active claim. Every public method first resolves its position to a
 * transfer point: a registered one sharing any stack gkey is widened with the position's gkeys,
 * otherwise a new one is made. Bags are created and registered on first access, so overlapping
 * positions read and write the same bag.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeValidatorContext {
    /**
     * Context per transfer point, storing the found list of positionables and the active claim so that validators
     * can re-use the results of their peers.
     */
    private Map<TransferPoint, IOptionalProperties> _transferPointMap = new ConcurrentHashMap<TransferPoint, IOptionalProperties>();
    private static final Logger LOGGER = Logger.getLogger(CompositeValidatorContext.class);
    /**
     * Keys under which each transfer point's property bag keeps the positionables list and the
     * active claim.
     */
    public static final String VALIDATOR_CONTEXT_PROPERTY_KEY_POSITIONABLES = "validator_positionales";
    public static final String VALIDATOR_CONTEXT_PROPERTY_KEY_ACTIVE_CLAIM = "validator_active_claim";

    /**
     * Stores the given list itself when the point has none yet; later calls addAll into that same
     * list object.
     */
    public void appendOrCreateTransferPointMap(LocPosition inReservationPos, List<IPositionable> inPositionables) {
        TransferPoint transferPoint = findOrCreateTransferPointForPosition(inReservationPos);
        addPositionables(transferPoint, inPositionables);
    }

    /**
     * Replaces any claim stored earlier for the same transfer point.
     */
    public void storeActiveClaimForTransferPoint(LocPosition inReservationPos, @NotNull IPositionable inActiveClaim) {
        TransferPoint transferPoint = findOrCreateTransferPointForPosition(inReservationPos);
        IOptionalProperties context = getContext(transferPoint);
        context.setOptionalProperty(CompositeValidatorContext.VALIDATOR_CONTEXT_PROPERTY_KEY_ACTIVE_CLAIM, inActiveClaim);
    }

    /**
     * When no point matches, the gkeys come from a fresh point that is never put in the map, so
     * only this position's gkeys are returned.
     */
    public List<Serializable> findTransferPointStackGkeysForPosition(LocPosition inReservationPos) {
        TransferPoint transferPoint = findOrCreateTransferPointForPosition(inReservationPos);
        return transferPoint.getStacksGkeys();
    }

    /**
     * Returns null when nothing was appended for the point, though the lookup still registers an
     * empty bag.
     */
    @Nullable
    public List<IPositionable> findPositionableForPosition(LocPosition inReservationPos) {
        TransferPoint transferPoint = findOrCreateTransferPointForPosition(inReservationPos);
        return getPositionables(transferPoint);
    }
    @Nullable
    public IPositionable findActiveClaim(LocPosition inReservationPos) {
        TransferPoint transferPoint = findOrCreateTransferPointForPosition(inReservationPos);
        return getActiveClaim(transferPoint);
    }

    /**
     * Copies the position's stack gkeys into inTpStacksGkeys as a second result, then returns the
     * first registered point sharing any of them; gkeys {A,B} match a point {B,C}. When several
     * points overlap, map iteration order picks one. Null gkeys return null and leave the list
     * empty.
     */
    @Nullable
    private TransferPoint findTransferPointForPosition(LocPosition inReservationPos, List<Serializable> inTpStacksGkeys) {
        TransferPoint thisTransferPoint = null;
        List<Serializable> tpStacksGkeys = CompositeValidatorUtils.getTransferPointStackGkeys(inReservationPos);
        if (null == tpStacksGkeys)
            return null;
        for (Serializable tpGkey : tpStacksGkeys) {
            inTpStacksGkeys.add(tpGkey);
        }
        if (!tpStacksGkeys.isEmpty() && !_transferPointMap.isEmpty()) {
            for (TransferPoint tp : _transferPointMap.keySet()) {
                for (Serializable stackGkey : tpStacksGkeys) {
                    if (tp.getStacksGkeys().contains(stackGkey)) {
                        thisTransferPoint = tp;
                        break;
                    }
                }
                if (null != thisTransferPoint)
                    return thisTransferPoint;
            }
        }
        return thisTransferPoint;
    }

    /**
     * A matched point gains only missing gkeys: {B,C} merged with {A,B} becomes {B,C,A}. A
     * position without gkeys gets a new empty point on every call, which never matches an earlier
     * one.
     */
    private TransferPoint findOrCreateTransferPointForPosition(LocPosition inReservationPos) {
        List<Serializable> tpStacksGkeys = new ArrayList<>();
        TransferPoint thisTransferPoint = findTransferPointForPosition(inReservationPos, tpStacksGkeys);
        if (null != thisTransferPoint) {
            for (Serializable stackGkey : tpStacksGkeys) {
                if (!thisTransferPoint.getStacksGkeys().contains(stackGkey)) {
                    thisTransferPoint.getStacksGkeys().add(stackGkey);
                }
            }
        } else { // create new transfer point
            thisTransferPoint = new TransferPoint();
            for (Serializable stackGkey : tpStacksGkeys) {
                thisTransferPoint.getStacksGkeys().add(stackGkey);
            }
        }

        return thisTransferPoint;
    }

    @Nullable
    private List<IPositionable> getPositionables(@NotNull TransferPoint inTransferPoint) {
        IOptionalProperties properties = getContext(inTransferPoint);
        return (List<IPositionable>) properties.getOptionalProperty(VALIDATOR_CONTEXT_PROPERTY_KEY_POSITIONABLES);
    }
    @Nullable
    private IPositionable getActiveClaim(@NotNull TransferPoint inTransferPoint) {
        IOptionalProperties properties = getContext(inTransferPoint);
        return (IPositionable) properties.getOptionalProperty(VALIDATOR_CONTEXT_PROPERTY_KEY_ACTIVE_CLAIM);
    }

    private void addPositionables(@NotNull TransferPoint inTransferPoint, List<IPositionable> inPositionables) {
        List<IPositionable> positionables = getPositionables(inTransferPoint);
        if (null == positionables) {
            IOptionalProperties context = getContext(inTransferPoint);
            context.setOptionalProperty(CompositeValidatorContext.VALIDATOR_CONTEXT_PROPERTY_KEY_POSITIONABLES,
                    inPositionables);
            return;
        }
        positionables.addAll(inPositionables);
    }

    private IOptionalProperties getContext(@NotNull TransferPoint inTransferPoint) {
        // Returns the stored context for the transfer point, creating and registering a new one if none exists.
        IOptionalProperties result = null;
        if (_transferPointMap.containsKey(inTransferPoint)) result = _transferPointMap.get(inTransferPoint);
        if (result == null) _transferPointMap.remove(inTransferPoint);
        // Registration happens here, so even a read through this method adds the transfer point to
        // the map.
        if (result == null) {
            result = createNewContext(inTransferPoint);
            _transferPointMap.put(inTransferPoint, result);
        }

        return result;
    }

    private synchronized IOptionalProperties createNewContext(TransferPoint inTransferPoint) {
        return new BasicOptionalProperties();
    }

    /**
     * Inner class without equals or hashCode, so two instances holding the same gkeys are separate
     * map keys; its gkey list is changed in place as positions merge.
     */
    private class TransferPoint {
        private List<Serializable> _stacksGkeys = new ArrayList<Serializable>();

        public List<Serializable> getStacksGkeys() {
            return _stacksGkeys;
        }

        public void setStacksGkeys(List<Serializable> inStacksGkeys) {
            this._stacksGkeys = inStacksGkeys;
        }
    }
}
