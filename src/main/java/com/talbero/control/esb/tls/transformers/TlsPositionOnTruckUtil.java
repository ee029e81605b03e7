package com.talbero.control.esb.tls.transformers;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.tls.Chassis;
import com.talbero.control.beans.tls.ChassisLengthEnum;
import com.talbero.control.beans.tls.PositionOnChassisEnum;
import com.talbero.framework.util.BizViolation;

import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility functions to convert a positionOnTruck value into a TLS
 * PositionOnChassis value based on the chassis information.
 *
 */
public final class TlsPositionOnTruckUtil {

    /**
     * The first part is the chassis and the second is the position on that chassis. The joined
     * string must match a PositionOnChassisEnum value.
     */
    private static final String CHASSIS_POC = "%s_%s";

    /**
     * Return PositionOnChassis for the given POT. The
     * PositionOnChassis is a TLS-bean enum, POT is a data value.
     *
     * @param inChassisList chassis information of the truck. May not be null
     * @param inPOT         POT value. May be null
     * @return PositionOnChassis.
     * @throws BizViolation when the POT value can not be converted.
     * @see PositionOnChassisEnum
     */
    @NotNull
    public static PositionOnChassisEnum convertPOT2POC(@NotNull List<Chassis> inChassisList, @Nullable Integer inPOT) throws
            BizViolation {

        if (inPOT == null) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "Found inPOT == null, no matching PositionOnChassis found.");
        }

        // Odd POT values are counted 1, 3, 5, ... and even values 2, 4, 6, ... across the chassis
        // in list order.
        int firstPos = (inPOT % 2) == 0 ? 2 : 1;
        int pos = firstPos;
        int posCount = 0;
        int posIdx = -1;

        /*
         * Depending on the length of each chassis, the available positions can change.
         */

        int i = 0;
        for (; i < inChassisList.size(); i++) {
            final Chassis chassis = inChassisList.get(i);
            // An even POT has one slot fewer per chassis than its TEU count. Two 40ft chassis give
            // odd slots 1,3 | 5,7 and even slots 2 | 6. So POT 5 is BACK_FRONT and POT 6 is
            // BACK_MIDDLE.
            posCount = convertLength2Teu(chassis.getLength()) + (1 - firstPos);

            for (posIdx = 0; posIdx < posCount; posIdx++, pos += 2) {
                if (pos == inPOT) {
                    break;
                }
            }
            if (posIdx < posCount) {
                break;
            }
            // On the even track, one value is skipped between chassis. That keeps the next
            // chassis' even slot centred, as 4 is skipped in the example above.
            if (firstPos == 2) {
                pos += 2;
            }
        }

        if (posIdx >= posCount) {
            throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "No matching PositionOnChassis found for POT " + inPOT);
        }

        final String chass;
        final String poc;

        // i is the index of the chassis where the POT matched: 0 is the front chassis and 1 the
        // back. An empty list leaves posCount 0, which ends in the unsupported-positions
        // violation.
        switch (i) {
            case 0:
                chass = FRONT;
                break;
            case 1:
                chass = BACK;
                break;
            default:
                throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "More then 2 chassis defined, not supported by TLS (yet)");
        }

        switch (posCount) {
            case 1:
                poc = MIDDLE;
                break;
            case 2:
                poc = posIdx == 0 ? FRONT : BACK;
                break;
            case 3:
                poc = posIdx == 0 ? FRONT : posIdx == 1 ? MIDDLE : BACK;
                break;
            default:
                throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "Unsupported amount of positions on chassis detected.");
        }

        return PositionOnChassisEnum.fromValue(String.format(CHASSIS_POC, chass, poc));
    }

    /**
     * This gives the number of 20ft slots on a chassis. Lengths not listed give 0, which the
     * position switch rejects.
     */
    private static int convertLength2Teu(@NotNull ChassisLengthEnum inLength) {

        switch (inLength) {
            case FEET_60:
                return 3;
            case FEET_45:
            case FEET_40:
            case FEET_30:
                return 2;
            case FEET_20:
                return 1;
            default:
        }
        return 0;
    }

    /**
     * Constructor is private for utility class.
     */
    private TlsPositionOnTruckUtil() {
    }

    /**
     * SEP must stay declared above FRONT, MIDDLE and BACK, because static initializers run in
     * textual order.
     */
    private static final Pattern SEP = Pattern.compile("_");

    /**
     * The text after the underscore of the FRONT_* values supplies the position words. CHASSIS_POC
     * rebuilds names of the same form from them.
     */
    private static final String FRONT = SEP.split(PositionOnChassisEnum.FRONT_FRONT.value())[1];
    private static final String MIDDLE = SEP.split(PositionOnChassisEnum.FRONT_MIDDLE.value())[1];
    private static final String BACK = SEP.split(PositionOnChassisEnum.FRONT_BACK.value())[1];

}
