/*
 * Builds RGC waypoints of two kinds. A bin-backed waypoint is a plain construction. A railcar
 * waypoint is built from a LocPosition: its slot string is parsed by one naming convention into
 * platform, tier and container position. The platform's centroid is then looked up and shifted
 * along the railcar track's line string to where that container sits on the platform. The rail
 * config flags are read once, from the creating thread's user context, when the factory is built.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.waypoint;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.rail.RailConfig;
import com.talbero.rail.business.entity.Railcar;
import com.talbero.rail.business.entity.RailcarPlatform;
import com.talbero.rail.business.entity.RailcarPlatformDetails;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.util.JTSUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class creates RGC waypoints (bin backed and railcar)
 *
 */
public class RgcWaypointFactory implements IRgcWaypointFactory {

    /**
     * These flags are fixed for the factory's lifetime, so a config change after construction does
     * not reach an existing factory.
     */
    private final boolean _railPlatformLabelForSlotIsOn = RailConfig.RAIL_PLATFORM_LABEL_FOR_SLOT.isOn(ContextHelper.getThreadUserContext());
    private final boolean _railRcarSlotNamingConventionSetToUPSP = RailConfig.RAIL_RCAR_SLOT_NAMING_CONVENTION.isSetTo("UPSP", ContextHelper.getThreadUserContext());
    private final boolean _railRcarSlotNamingConventionSetToTBFR = RailConfig.RAIL_RCAR_SLOT_NAMING_CONVENTION.isSetTo("TBFR", ContextHelper.getThreadUserContext());
    private final boolean _railRcarSlotNamingConventionSetToWagon = RailConfig.RAIL_RCAR_SLOT_NAMING_CONVENTION.isSetTo("WAGON", ContextHelper.getThreadUserContext());

    @Override
    @Nullable
    public IRgcWaypoint createRgcBinBackedWaypoint(@NotNull AbstractBin inBin, @NotNull Geometry inCentroid) {

        return new RgcBinBackedWaypoint(inBin, inCentroid);
    }


    @Override
    public IRgcWaypoint createRgcRailcarWaypoint(LocPosition inLocPosition, IRgcRailcar inRailcar,
                                                 Map<Long, Point> inPlatformCentroidMap, EquipBasicLengthEnum inUnitLength) {
        // Only railcar positions are accepted; for any other location type the caller gets null,
        // not an exception.
        if (!LocTypeEnum.RAILCAR.equals(inLocPosition.getPosLocType())) {
            LOGGER.warn("Received non railcar LocPosition to create an RgcRailcarWaypoint...will return null." + inLocPosition.toString());
            return null;
        }

        RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(inRailcar.getRailcarId());

        // The id given to the constructor is replaced by the position's loc id, and that loc id is
        // the value getNameKey later uses.
        waypoint.setRailCarId(inLocPosition.getPosLocId());

        // set slotPos, plfm id, container position
        extractPosSlot(waypoint, inLocPosition, inRailcar);

        Long max20sPerPlatform = inRailcar.getMax20sPerPlatform();
        // If extractPosSlot returned early, the platform id is still the constructor's default of
        // 1, so platform 1's centroid is used.
        Point platformCentroid = inPlatformCentroidMap != null ? inPlatformCentroidMap.get(waypoint.getPlatformId()) : null;

        if (platformCentroid == null) {
            // When the platform has no entry, the entry keyed 99 is tried as a fallback.
            platformCentroid = inPlatformCentroidMap != null ? inPlatformCentroidMap.get(99L) : null;
        }

        LineString lineString = inRailcar.getRailTrack().getLineString();

        // If either value is missing, the waypoint is returned with no centroid and no line
        // string, so getCentroid on it yields null.
        if (platformCentroid != null && lineString != null) {
            // calculate unit centroid
            Point unitCentroid = calculateUnitCentroid(waypoint, max20sPerPlatform, platformCentroid, lineString, inUnitLength);

            // set linestring on way point
            waypoint.setLineString(lineString);

            // An empty or null computed point falls back to the platform centroid, so the unit is
            // still placed at the platform's middle.
            if (unitCentroid != null && !unitCentroid.isEmpty()) {
                LOGGER.debug("Calculated unit centroid [" + unitCentroid.toString() + "]");
                waypoint.setCentroid(unitCentroid);
            } else {
                if (unitCentroid != null && unitCentroid.isEmpty()) {
                    LOGGER.warn("Unit centroid could not be computed properly.  Could be lineString issues.");
                }
                LOGGER.warn("Could not calculate unit centroid for LocPosition [" + inLocPosition.toString() + "]," +
                        " will be keeping platform centroid [" + platformCentroid.toString() + "] on waypoint.");
                waypoint.setCentroid(platformCentroid);
            }
        } else {
            LOGGER.warn("Could not calculate unit centroid for LocPosition [" + inLocPosition.toString() + "].. " +
                    "platform centroid or linestring is null.");
        }
        return waypoint;
    }

    @Override
    @Nullable
    public Point calculateUnitCentroid(@NotNull RgcRailcarWaypoint inWaypoint, @NotNull Long inMax20sPerPlatform,
                                       @NotNull Point inPlatformCentroid, @NotNull LineString inLineString,
                                       @NotNull EquipBasicLengthEnum inUnitLength) {
        // Offsets are worked as distances along the line string. This call gives the platform
        // centroid's distance from the line's start, and the container's offset is added to or
        // subtracted from it.
        double platformCentroidOffset = JTSUtils.getDistanceAlongLineString(inLineString, inPlatformCentroid);
        double unitCentroidOffset = 0;

        LOGGER.debug("Unit length [" + inUnitLength.getKey() + "]");
        Long ctrBasicLength;
        // Only BASIC20 counts as 20 feet; any other length enum is treated as 40 feet.
        if (EquipBasicLengthEnum.BASIC20.equals(inUnitLength)) {
            ctrBasicLength = LENGTH_20_FEET_IN_CM;
        } else {
            ctrBasicLength = LENGTH_40_FEET_IN_CM;
        }

        // a 40' container in the last slot it can start from (2 of 3, or 3 of 4) covers the rear of the platform,
        // so it is placed as if it were in the last position

        int ctrPlatformPosition = inWaypoint.getContainerPosition();
        LOGGER.debug("ctrPlatformPosition ["+ctrPlatformPosition+"]");
        LOGGER.debug("inMax20sPerPlatform ["+inMax20sPerPlatform+"]");

        // Example: with 3 slots, a 40' unit in position 2 is moved to position 3 and lands
        // (1830-1220)/2 = 305 cm past the platform centroid.
        if ((inMax20sPerPlatform == 3) && LENGTH_40_FEET_IN_CM.equals(ctrBasicLength) && (ctrPlatformPosition == 2)) {
            ctrPlatformPosition = 3;
        } else if ((inMax20sPerPlatform == 4) && LENGTH_40_FEET_IN_CM.equals(ctrBasicLength) && (ctrPlatformPosition == 3)) {
            ctrPlatformPosition = 4;
        }

        // depending on how platforms are filled, calculate unit's centroid
        // need 20's max per platform as well
        if (inMax20sPerPlatform == 2) {
            // 20s will be in kept in the middle of 40'
            //*-------------------*---------XXXXXXXX---------*-------------------*
            //*-------------------*---------|------|---------*-------------------*
            //*-------------------*---------|------|---------*-------------------*
            //*-------------------*---------FR-RR-----------*-------------------*
            //                             40'

            Long unitOffsetFromPlfCentroid = (LENGTH_40_FEET_IN_CM - ctrBasicLength) / 2;
            LOGGER.debug("unitOffsetFromPlfCentroid [" + unitOffsetFromPlfCentroid + "]");
            // With 2 slots, a 20' unit in position 1 sits (1220-610)/2 = 305 cm before the
            // platform centroid and any other position 305 cm after; a 40' unit gets offset 0 and
            // sits on the centroid.
            if (ctrPlatformPosition == 1) {
                unitCentroidOffset = platformCentroidOffset - unitOffsetFromPlfCentroid;
            } else {
                unitCentroidOffset = platformCentroidOffset + unitOffsetFromPlfCentroid;
            }
            LOGGER.debug("unitCentroidOffset [" + unitCentroidOffset + "]");
        } else if (inMax20sPerPlatform == 3) {
            // Example: a 20' unit in position 1 of 3 is (1830-610)/2 = 610 cm before the platform
            // centroid, position 2 is on it, and position 3 is 610 cm after.
            Long unitOffsetFromPlfCentroid = (LENGTH_60_FEET_IN_CM - ctrBasicLength) / 2;
            LOGGER.debug("unitOffsetFromPlfCentroid [" + unitOffsetFromPlfCentroid + "]");
            if (ctrPlatformPosition == 1) {
                unitCentroidOffset = platformCentroidOffset - unitOffsetFromPlfCentroid;
            } else if (ctrPlatformPosition == 2) {
                unitCentroidOffset = platformCentroidOffset;
            } else {
                unitCentroidOffset = platformCentroidOffset + unitOffsetFromPlfCentroid;
            }
            LOGGER.debug("unitCentroidOffset [" + unitCentroidOffset + "]");
        } else if (inMax20sPerPlatform == 4) {
            // Example: for a 20' unit, positions 1 to 4 give offsets of -915, -305, +305 and +915
            // cm from the platform centroid.
            Long unitOffsetFromPlfCentroid = (LENGTH_80_FEET_IN_CM - ctrBasicLength) / 2;
            Long unitOffsetFromMidPlfCentroid = (LENGTH_40_FEET_IN_CM - ctrBasicLength) / 2;
            LOGGER.debug("unitOffsetFromPlfCentroid [" + unitOffsetFromPlfCentroid + "]");
            LOGGER.debug("unitOffsetFromMidPlfCentroid [" + unitOffsetFromMidPlfCentroid + "]");
            if (ctrPlatformPosition == 1) {
                unitCentroidOffset = platformCentroidOffset - unitOffsetFromPlfCentroid;
            } else if (ctrPlatformPosition == 2) {
                unitCentroidOffset = platformCentroidOffset - unitOffsetFromMidPlfCentroid;
            } else if (ctrPlatformPosition == 3) {
                unitCentroidOffset = platformCentroidOffset + unitOffsetFromMidPlfCentroid;
            } else {
                unitCentroidOffset = platformCentroidOffset + unitOffsetFromPlfCentroid;
            }
            LOGGER.debug("unitCentroidOffset [" + unitCentroidOffset + "]");
        }
        // For any other slot count the offset stays 0, so the returned point is the line string's
        // start rather than a spot on the platform.
        return JTSUtils.pointAlongLineString(inLineString, inLineString.getStartPoint(), unitCentroidOffset);
    }

    /**
     * decipher and extract posSlot
     */
    @Override
    public void extractPosSlot(RgcRailcarWaypoint inWaypoint, LocPosition inLocPosition, IRgcRailcar inRailcar) {

        // The first character names the platform, and what follows depends on the naming
        // convention. A null or empty slot leaves the defaults: platform 1, tier 1, position 1.
        String posSlot = inLocPosition.getPosSlot();

        if (posSlot == null || posSlot.isEmpty()) {
            LOGGER.warn("Invalid pos slot on Railcar LocPosition:" + inLocPosition.toString());
            return;
        }

        String plfStr = posSlot.substring(0, 1);
        Long platformSeq = null;
        // A digit is taken as the platform sequence only when platform labels are off. A letter,
        // or labels turned on, means a label lookup on the railcar.
        if (!_railPlatformLabelForSlotIsOn && isLongValue(plfStr)) {
            platformSeq = Long.parseLong(plfStr);
        } else {
            platformSeq = getPlatformSequence(plfStr, inLocPosition.getPosLocId(), inRailcar.getRcarGkey());
        }
        LOGGER.debug("platformSeq [" + platformSeq + "]");
        // The conventions are checked in a fixed order: UPSP, then TBFR, then WAGON. If none is
        // set, the platform sequence is computed but nothing is written to the waypoint.
        if (_railRcarSlotNamingConventionSetToUPSP) {
            LOGGER.debug("Extracting pos slot for UPSP convention for posSlot [" + posSlot + "]");
            extractPosSlotForUpspConvention(inWaypoint, platformSeq, posSlot);
        } else if (_railRcarSlotNamingConventionSetToTBFR) {
            LOGGER.debug("Extracting pos slot for TBFR convention for posSlot [" + posSlot + "]");
            extractPosSlotForTbfrConvention(inWaypoint, platformSeq, posSlot);
        } else if (_railRcarSlotNamingConventionSetToWagon) {
            LOGGER.debug("Extracting pos slot for WAGON convention for posSlot [" + posSlot + "]");
            extractPosSlotForWagonConvention(inWaypoint, platformSeq, posSlot);
        }
    }


    /**
     * Tests whether the string parses as an int, for example "7" gives true and "A" gives false.
     */
    private boolean isLongValue(String inPlfStr) {
        try {
            Integer.parseInt(inPlfStr);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    protected void extractPosSlotForUpspConvention(@NotNull RgcRailcarWaypoint inWaypoint, @NotNull Long inPlatformSeq, @NotNull String inPosSlot) {

        // posSlot should follow pattern :{platform num}{tier}{container position}
        // e.g: 1B1 (plfm 1, bottom tier, 1st container)
        if (inPosSlot.length() != 3) {
            LOGGER.warn("Invalid pos slot [" + inPosSlot + "] on UPSP Railcar Convention:");
            return;
        }
        LOGGER.debug("UPSP platformId [" + inPlatformSeq + "]");
        inWaypoint.setPlatFormId(inPlatformSeq);

        String tierStr = inPosSlot.substring(1, 2);
        // Only "B" means tier 1 and any other letter means tier 2; for example "2T3" gives tier 2,
        // position 3.
        int tier = tierStr.equals("B") ? 1 : 2;
        LOGGER.debug("UPSP tier [" + tier + "]");
        inWaypoint.setTier(tier);

        String ctrPosStr = inPosSlot.substring(2, 3);
        // A non-digit third character throws NumberFormatException here, after platform and tier
        // are already set.
        int ctrPos = Integer.parseInt(ctrPosStr);
        LOGGER.debug("UPSP ctrPos [" + ctrPosStr + "]");
        inWaypoint.setContainerPosition(ctrPos);
    }


    protected void extractPosSlotForTbfrConvention(@NotNull RgcRailcarWaypoint inWaypoint, @NotNull Long inPlatformSeq, @NotNull String inPosSlot) {

        // posSlot should follow pattern :{platform}{T|B|F|R}
        // T is the top tier, all others the bottom tier; F and T are the 1st container, all others the 2nd
        if (inPosSlot.length() != 2) {
            LOGGER.warn("Invalid pos slot [" + inPosSlot + "] on TBFR Railcar Convention:");
            return;
        }
        LOGGER.debug("TBFR platformId [" + inPlatformSeq + "]");
        inWaypoint.setPlatFormId(inPlatformSeq);

        String ctrPosStr = inPosSlot.substring(1, 2);
        // Example: "1T" gives tier 2, position 1; "1F" gives tier 1, position 1; "1B" or "1R"
        // gives tier 1, position 2. Any other letter is treated like B or R.
        int tier = (ctrPosStr.equals("T")) ? 2 : 1;
        LOGGER.debug("TBFR tier [" + tier + "]");
        inWaypoint.setTier(tier);

        if (ctrPosStr.equals("F") || ctrPosStr.equals("T")) {
            LOGGER.debug("TBFR ctrPos [1]");
            inWaypoint.setContainerPosition(1);
        } else {
            LOGGER.debug("TBFR ctrPos [2]");
            inWaypoint.setContainerPosition(2);
        }
    }

    protected void extractPosSlotForWagonConvention(@NotNull RgcRailcarWaypoint inWaypoint, @NotNull Long inPlatformSeq, @NotNull String inPosSlot) {

        // [1 digit wagon number]
        // e.g: 1 (wagon 1)
        if (inPosSlot.length() != 1) {
            LOGGER.warn("Invalid pos slot [" + inPosSlot + "] on WAGON Railcar Convention:");
            return;
        }

        LOGGER.debug("WAGON platformId [" + inPlatformSeq + "]");
        // A wagon holds one slot, so tier and position are always 1 and only the platform comes
        // from the slot.
        inWaypoint.setPlatFormId(inPlatformSeq);

        LOGGER.debug("WAGON tier [1]");
        inWaypoint.setTier(1);

        LOGGER.debug("WAGON ctrPos [1]");
        inWaypoint.setContainerPosition(1);
    }

    /**
     * Loads the railcar through Hibernate and returns the sequence of the first platform whose
     * detail label equals the given string. It returns 1 when the gkey is null or no label
     * matches.
     */
    protected Long getPlatformSequence(String inPlf, String inRailcarId, Serializable inRailcarGkey) {
        Long platFormSeq = 1L;
        // set sequence
        if (inRailcarGkey != null) {
            Railcar railcar = (Railcar) HibernateApi.getInstance().get(Railcar.class, inRailcarGkey);
            Iterator iterator = railcar.getRcarPlatforms().iterator();
            while (iterator.hasNext()) {
                Object platformObj = iterator.next();
                RailcarPlatform platform = (RailcarPlatform) platformObj;
                RailcarPlatformDetails platformDetails = platform.getRcarplfRailcarPlatformDetails();
                if (platformDetails.getPlfdLabel().equals(inPlf)) {
                    platFormSeq = platformDetails.getPlfdSequence();
                    break;
                }
            }
        }
        LOGGER.debug("Found platform sequence [" + platFormSeq + "]");
        return platFormSeq;
    }

    // standard lengths in cm
    protected static final Long LENGTH_20_FEET_IN_CM = 610L;
    protected static final Long LENGTH_30_FEET_IN_CM = 914L;
    protected static final Long LENGTH_40_FEET_IN_CM = 1220L;
    protected static final Long LENGTH_60_FEET_IN_CM = 1830L;
    protected static final Long LENGTH_80_FEET_IN_CM = 2440L;

    protected static final Logger LOGGER = Logger.getLogger(RgcWaypointFactory.class.getName());
}
