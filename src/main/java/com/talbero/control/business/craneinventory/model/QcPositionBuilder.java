/*
 * Builder that collects the parts of a quay crane position as typed properties and turns them into
 * a dot-separated ECI position string. The string is built in the order position type, crane name,
 * trolley code, hoist code and spreader code. For example, crane QC1 with QCSPREADER, trolley
 * MAIN, hoist WATERSIDE and spreader HIGHBOLLARD gives QCSPREADER.QC1.M.WS.H. The crane name is
 * set by the constructor, and the other parts are set by the chained with methods, which must be
 * called before getEciQcPosition.
 */
package com.talbero.control.business.craneinventory.model;

import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.control.portal.SpreaderOrientation;
import com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum;
import com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum;
import com.talbero.framework.util.typedkey.BasePropertyBuilder;
import com.talbero.framework.util.typedkey.TypedKey;

import java.util.EnumMap;
import java.util.Map;

public class QcPositionBuilder extends BasePropertyBuilder<QcPositionBuilder> implements IQcPosition {

    // ----- input properties
    static final TypedKey<String>                   QC_NAME            = TypedKey.stringKey("QC_NAME");
    static final TypedKey<PosTypeEnum>              POS_TYPE           = TypedKey.create("POS_TYPE", PosTypeEnum.class);
    static final TypedKey<EciCraneTrolleyType>      TROLLEY_TYPE       = TypedKey.create("TROLLEY_TYPE", EciCraneTrolleyType.class);
    static final TypedKey<SpreaderPositionEnum>     SPREADER_POSITION  = TypedKey.create("SPREADER_POSITION", SpreaderPositionEnum.class );
    static final TypedKey<HoistPositionEnum>        HOIST_POSITION     = TypedKey.create("HOIST_POSITION",HoistPositionEnum.class);

    static final TypedKey<String>               ECI_POSITION       = TypedKey.stringKey("ECI_POSITION");

    /**
     * Shared with QcVesselPositionBuilder so both position forms use the same separator.
     */
    static final String POS_DELIMITER = ".";

    /**
     * EnumMap lookups translate each enum value into the short code used inside the ECI position
     * string.
     */
    private static final Map<EciCraneTrolleyType, String> N42ECIMAP_TROLLEY_TYPE;
    static {
        N42ECIMAP_TROLLEY_TYPE = new EnumMap<EciCraneTrolleyType, String>(EciCraneTrolleyType.class);
        N42ECIMAP_TROLLEY_TYPE.put(EciCraneTrolleyType.MAIN, "M");
        N42ECIMAP_TROLLEY_TYPE.put(EciCraneTrolleyType.PORTAL, "P");
    }

    private static final Map<SpreaderPositionEnum, String> N42ECIMAP_SPREADER_POS;
    static {
        N42ECIMAP_SPREADER_POS = new EnumMap<SpreaderOrientation.SpreaderPositionEnum, String>(SpreaderOrientation.SpreaderPositionEnum.class);
        N42ECIMAP_SPREADER_POS.put(SpreaderOrientation.SpreaderPositionEnum.UNKNOWN, "U");
        N42ECIMAP_SPREADER_POS.put(SpreaderOrientation.SpreaderPositionEnum.CENTER, "C");
        N42ECIMAP_SPREADER_POS.put(SpreaderOrientation.SpreaderPositionEnum.HIGHBOLLARD, "H");
        N42ECIMAP_SPREADER_POS.put(SpreaderOrientation.SpreaderPositionEnum.LOWBOLLARD, "L");
    }

    /**
     * Hoist codes are two letters for the waterside and landside positions but one letter for the
     * others, so the segments differ in length.
     */
    private static final Map<HoistPositionEnum, String> N42ECIMAP_HOIST_POS;
    static {
        N42ECIMAP_HOIST_POS = new EnumMap<SpreaderOrientation.HoistPositionEnum, String>(SpreaderOrientation.HoistPositionEnum.class);
        N42ECIMAP_HOIST_POS.put(SpreaderOrientation.HoistPositionEnum.UNKNOWN, "U");
        N42ECIMAP_HOIST_POS.put(SpreaderOrientation.HoistPositionEnum.CENTER, "C");
        N42ECIMAP_HOIST_POS.put(SpreaderOrientation.HoistPositionEnum.WATERSIDE, "WS");
        N42ECIMAP_HOIST_POS.put(SpreaderOrientation.HoistPositionEnum.LANDSIDE, "LS");
    }

    /**
     * Its constant name goes into the string unchanged as the first segment, through toString.
     */
    public enum PosTypeEnum {
        QCSPREADER,
        QCPLATFORM,
        QCLANE,
        QCTP
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEciQcPosition() {

        PosTypeEnum posType = this.getValue(POS_TYPE);
        String qcName = this.findResource(QC_NAME);
        EciCraneTrolleyType trolleyType = this.getValue(TROLLEY_TYPE);
        HoistPositionEnum hoistPosition = this.getValue(HOIST_POSITION);
        SpreaderPositionEnum spreaderPosition = this.getValue(SPREADER_POSITION);

        StringBuilder eciPosition = new StringBuilder();
        // The enum's toString gives the constant name, such as QCSPREADER, as the leading segment.
        eciPosition.append(posType.toString());
        eciPosition.append(POS_DELIMITER);

        eciPosition.append(qcName);
        eciPosition.append(POS_DELIMITER);

        // A trolley type with no entry in the map makes EnumMap.get return null, which
        // StringBuilder appends as the text null.
        eciPosition.append(N42ECIMAP_TROLLEY_TYPE.get(trolleyType));
        eciPosition.append(POS_DELIMITER);

        // The hoist code comes before the spreader code here, even though withSpreaderOrientation
        // takes the spreader argument first.
        eciPosition.append(N42ECIMAP_HOIST_POS.get(hoistPosition));
        eciPosition.append(POS_DELIMITER);

        // No delimiter follows the last segment, so the string never ends with a dot.
        eciPosition.append(N42ECIMAP_SPREADER_POS.get(spreaderPosition));

        return eciPosition.toString();
    }

    /**
     * Creates a new builder for a given quay crane
     * @param inQcName the quay crane's name
     */
    public QcPositionBuilder(final String inQcName) {

        // The crane name is fixed at construction; each with method below adds one more part of
        // the position.
        this.withPropertyUnmodifiable(QC_NAME, inQcName);

    }

    public QcPositionBuilder withPosType(PosTypeEnum inPosType) {

        this.withPropertyUnmodifiable(POS_TYPE, inPosType);
        return this;
    }

    public QcPositionBuilder withTrolleyType(final EciCraneTrolleyType inTrolleyType) {

        this.withPropertyUnmodifiable(TROLLEY_TYPE, inTrolleyType);
        return this;
    }

    /**
     * The argument order is spreader then hoist, the reverse of the order in which
     * getEciQcPosition writes the two codes.
     */
    public QcPositionBuilder withSpreaderOrientation(SpreaderPositionEnum inSpreaderPosition, HoistPositionEnum inHoistPosition) {
        // TODO: Should I verify whether SpreaderPosition is in the initialized part of the list?
        this.withPropertyUnmodifiable(HOIST_POSITION, inHoistPosition);
        this.withPropertyUnmodifiable(SPREADER_POSITION, inSpreaderPosition);
        return this;
    }

}
