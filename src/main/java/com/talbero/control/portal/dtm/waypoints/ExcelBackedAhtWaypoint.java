/*
 * Waypoint variant for the Excel coordinate system. Each instance takes the synchronous transfer
 * type. Names that match the configured pattern become waterside yard transfer-zone waypoints when
 * the object is built. When a drive-data provider asks which name to use, the name key is
 * rewritten by provider type: Excel-backed providers drop a hyphen-digit suffix, bin-backed
 * providers collapse the -WS suffix, and any other provider gets null.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.control.business.dtm.providers.BinBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.ExcelBackedDriveDataProvider;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelBackedAhtWaypoint extends AhtWaypoint {

    /**
     * Default pattern, matched against the whole name key: A0, two digits, -WS and an optional
     * hyphen-digit. So A012-WS and A012-WS-3 match, while A012 does not.
     */
    private static final String ASC_TRANSFER_ZONE_WAYPOINT_MATCHER_REGEX = "A0[0-9][0-9]-WS(-[0-9])?";
    @NotNull
    private String _waypointNamePattern;

    public ExcelBackedAhtWaypoint(@NotNull final Serializable inGkey,
                                  @NotNull final String inNameKey) {
        this(inGkey, inNameKey, ASC_TRANSFER_ZONE_WAYPOINT_MATCHER_REGEX);
    }

    public ExcelBackedAhtWaypoint(@NotNull final Serializable inGkey, @NotNull final String inNameKey,
                                  @NotNull final String inNamePattern) {
        super(inGkey, inNameKey);
        // Stored before the type check below, which reads this field.
        _waypointNamePattern = inNamePattern;

        //OK, this special case occurs in the Excel coord system
        _transferType = QueueServerClass.getSynchronousTransferType();

        //This special case is unique to the Excel coord system
        if (isASCTransferZoneWaypoint()) {
            _agvWaypointType = AhtWaypointTypeEnum.YARD_TZ;
            _zoneLocationGroupType = ZoneLocationGroupType.WATERSIDE;
        }
    }

    //These may be either interlocking points (e.g. A0111), or they may be transfer zone
    //interface points (e.g. A0111-WS)
    private boolean isASCTransferZoneWaypoint() {
        return _nameKey.matches(_waypointNamePattern);
    }

    @SuppressWarnings("unchecked")
    public <T> T getEndpoint() {
        return (T) _nameKey;
    }

    /**
     * Only later matches use the new pattern; the type chosen in the constructor is not
     * recomputed.
     */
    public void setWaypointNamePattern(@NotNull String inWaypointNamePattern) {
        _waypointNamePattern = inWaypointNamePattern;
    }

    @Nullable
    @Override
    protected String getNameForCoordSystem(@NotNull IDriveDataProvider inProvider) {
        if (inProvider instanceof ExcelBackedDriveDataProvider) {
            // replaceFirst removes the first hyphen that is followed by a digit, wherever it sits:
            // A012-WS-1 becomes A012-WS, and A012-WS is left as is.
            return _nameKey.replaceFirst("-[0-9]", ""); //Strip trailing -1, -2, etc.
        }
        if (inProvider instanceof BinBackedDriveDataProvider) {
            // For example A012-WS-1 and A012-WS both become A012WS.
            return _nameKey.replaceFirst("-WS(-[0-9])?", "WS"); //Strip trailing -[0-9] from transfer zones
        }
        return null;
    }
}
