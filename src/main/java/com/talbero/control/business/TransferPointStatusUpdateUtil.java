package com.talbero.control.business;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.esb.autodb.util.TransformersHelper;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.spatial.BinField;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Final holder of static helpers for transfer point status messages: lane type lookup, position
 * validation, bin lookup and charging flag parsing.
 */
public final class TransferPointStatusUpdateUtil {

    /**
     * Types of lanes supported by TP ECI
     */
    public static enum TransferPointStatusLaneType {

        /** AGV lane type */
        AGV ("AGV", new ArrayList<WiMoveKindEnum>(Arrays.asList(
                WiMoveKindEnum.YardMove,
                WiMoveKindEnum.VeslDisch,
                WiMoveKindEnum.VeslLoad))),
        /** UTR lane type; differs from AGV by its rail move kinds. */
        UTR ("UTR", new ArrayList<WiMoveKindEnum>(Arrays.asList(
                WiMoveKindEnum.YardMove,
                WiMoveKindEnum.RailDisch,
                WiMoveKindEnum.RailLoad))),
        /** OTR lane type */
        OTR ("OTR", new ArrayList<WiMoveKindEnum>(Arrays.asList(
                WiMoveKindEnum.Delivery,
                WiMoveKindEnum.Receival))),
        /** TOS lane type */
        TOS ("TOS", null);

        /**
         * Null for TOS, so callers of getMoveKinds must handle a null collection.
         */
        final private Collection<WiMoveKindEnum> _moveKinds;

        final private String _code;

        /**
         * Keyed by code. The capacity of 4 matches the four constants, and a duplicated code would
         * leave only the later constant in the map.
         */
        private static final Map<String, TransferPointStatusLaneType> LOOKUP = new HashMap<>(4);
        static {
            // Enum constants are built before this block runs, so every _code is already set here.
            // The constructor cannot use LOOKUP because LOOKUP is still null while the constants
            // are built.
            for (TransferPointStatusLaneType s : EnumSet.allOf(TransferPointStatusLaneType.class)) {
                LOOKUP.put(s.getCode(), s);
            }
        }

        TransferPointStatusLaneType(@NotNull final String inCode, @Nullable final Collection<WiMoveKindEnum> inMoveKinds) {
            _code = inCode;
            _moveKinds = inMoveKinds;
        }

        /**
         * Returns the code of the enum.
         *
         * @return the code of the enum.
         */
        public String getCode() {
            return _code;
        }

        /**
         * Returns the enum that has the specified code or null if it was not found.
         *
         * @param inCode code of the enum to be returned.
         * @return the enum that has the specified code or null if it was not found.
         */
        public static TransferPointStatusLaneType get(@NotNull final String inCode) {
            // Exact, case-sensitive match: "agv" gives null, as does any unknown code.
            return LOOKUP.get(inCode);
        }

        /**
         * Returns all possible codes
         */
        public static Set<String> getCodes() {
            // This is the map's live key set, so removing from it removes lane types from LOOKUP.
            return LOOKUP.keySet();
        }

        /**
         * Returns associated move kind collection.
         *
         * @return associated move kind collection.
         */
        @Nullable
        public Collection<WiMoveKindEnum> getMoveKinds() {
            return _moveKinds;
        }
    }

    /**
     * Checks if the lane type is valid.
     *
     * @param inLaneType lane type
     * @return the lane type for the code, or null if it is not valid.
     */
    @Nullable
    public static TransferPointStatusLaneType validateLaneType(final @NotNull String inLaneType) {
        // Unknown codes are logged with the full list of valid codes and give null rather than an
        // exception.
        TransferPointStatusLaneType laneType = TransferPointStatusLaneType.get(inLaneType);
        if (laneType != null) {
            return laneType;
        } else {
            LOGGER.error(String.format("Lane type supplied(%s) is not valid; it should be one of(%s)", inLaneType, TransferPointStatusLaneType.getCodes()));
            return null;
        }
    }

    /**
     * Is the position a transfer point position?
     *
     * @param inLocPosition the position
     * @return true if the position is in a transfer zone
     */
    public static boolean validatePosition(final @NotNull LocPosition inLocPosition) {
        return inLocPosition.isTransferZone();
    }

    /**
     * Returns {@link LocPosition} for the specified position. It must be transfer position, otherwise, null will be returned.
     *
     * @param inUserContext     user context
     * @param inAutoDbPosition  autodb position.
     * @return valid {@link LocPosition} for the specified position or null otherwise.
     */
    @Nullable
    public static LocPosition getValidLocPosition(
            final @NotNull UserContext inUserContext,
            final String inAutoDbPosition) {
        // One-slot array so the anonymous callback can hand back a value, since captured locals
        // must be effectively final.
        final Object[] locPositionObj = new Object[1];
        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                LocPosition locPosition = TransformersHelper.createLocPositionFromLocString(inAutoDbPosition);
                if (locPosition == null) {
                    LOGGER.error("could not convert the location (" + inAutoDbPosition + ") to a SPARCS location; ignoring");
                    // Returning early leaves the slot null, so the method returns null without any
                    // transaction error.
                    return;
                }

                LocTypeEnum locTypeEnum = locPosition.getPosLocType();
                String locId = locPosition.getPosLocId();
                String locSlot = locPosition.getPosSlot();

                // Re-resolves the parsed type, id and slot against the facility of the caller's
                // scope, with a 20-foot basic length.
                locPosition = LocPosition.resolvePosition(
                        Facility.hydrate(inUserContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.FACILITY.intValue())),
                        locTypeEnum, locId, locSlot, null, EquipBasicLengthEnum.BASIC20);

                // Keeps the raw AutoDB string as the operational position id on the resolved
                // position.
                locPosition.updatePosOperationalPosId(inAutoDbPosition);
                // Done the AutoDB position validation
                setResult(locPosition);

                // The callback result is set either way, but the method returns only the array
                // slot, so a position outside a transfer zone gives null.
                if (locPosition.isTransferZone()) {
                    locPositionObj[0] = locPosition;
                } else {
                    LOGGER.error("position supplied " + locPosition + " is not a transfer point; ignoring");
                }
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(persistenceCallback);

        // Any transaction error discards the position and returns null, even if the slot was
        // filled.
        if (mc.hasError()) {
            LOGGER.error(mc.getMessages());
            return null;
        } else {
            return (LocPosition) locPositionObj[0];
        }
    }

    /**
     * Returns AbstractBin valueObject for the given locPosition
     *
     * @param inUserContext  user context
     * @param inLocPosition  location position for which AbstractBin is to be retrieved
     * @return valueObject of AbstractBin
     */
    @Nullable
    public static ValueObject getAbstractBinGkeyAndName(final @NotNull UserContext inUserContext,
                                                                     final @NotNull LocPosition inLocPosition ) {
        // Reads only the bin gkey and name inside one transaction.
        final CarinaPersistenceCallback persistenceCallback = new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Entity bin = inLocPosition.getPosBin();
                // The position must have a bin. This check runs only when assertions are enabled.
                assert bin != null;

                ValueObject valueObject = bin.getValueObject(
                        new MetafieldIdList(new MetafieldId[]{
                                BinField.ABN_GKEY,
                                BinField.ABN_NAME}));
                setResult(valueObject);
            }
        };

        final PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        MessageCollector mc = pt.invoke(persistenceCallback);

        if (mc.hasError()) {
            LOGGER.error(mc.getMessages());
            return null;
        }

        // Holds the value object set by the callback.
        return (ValueObject)pt.getResult();
    }

    /**
     * Returns true if tp is currently charging.
     *
     * @param inEciMessageAccessor Message sent by the AutoDb
     */
    public static boolean tpIsCharging(final @NotNull EciMessageAccessor inEciMessageAccessor) {
        // Only the exact strings "YES" and "NO" are accepted, case-sensitive.
        String isChargingParam = inEciMessageAccessor.getEciMessageFieldValue(String.class, "ISCHARGING");
        if ("YES".equals(isChargingParam) || "NO".equals(isChargingParam)) {
            return "YES".equals(isChargingParam);
        } else {
            // A missing, lower-case or other value is logged and treated as not charging.
            LOGGER.warn(String.format("invalid charging status(%s); default to 'NO'", isChargingParam));
            return false;
        }
    }

    /** Logger */
    private static final Logger LOGGER = Logger.getLogger(TransferPointStatusUpdateUtil.class);
}
