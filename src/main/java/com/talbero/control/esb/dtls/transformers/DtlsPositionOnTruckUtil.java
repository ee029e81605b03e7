package com.talbero.control.esb.dtls.transformers;

import com.talbero.control.beans.dtls.ChassisInformation;
import com.talbero.framework.util.BizViolation;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DtlsPositionOnTruckUtil {

    @NotNull
    public static String convertPot2Poc(@Nullable final Integer inPot) throws BizViolation {
        // A null POT becomes the text "null"; POT 3 becomes "3".
        return String.valueOf(inPot);
    }

    /**
     * Function to determine the chassis number for a POT (position on truck).
     * 
     * For example, if POT=1, then chassis number 0 is returned (the first chassis);
     * if POT=3; then chassis number 1 is returned (the second chassis).
     *
     * @param inPot the definition of POT for which to determine the chassis number.
     * @param inChassisList the collection of chassis for which to determine the chassis number. 
     * 
     * @return the chassis number for the specified POT.
     */
    public static int determineChassisIdxForPot(@Nullable final Integer inPot,
                                                @NotNull final List<ChassisInformation> inChassisList) {
        // A single chassis takes every POT, including null or out-of-range values.
        if (inChassisList.size() == 1) {
            return 0;
        }
        if (inPot == null) {
            return -1;
        }
        // Each chassis covers odd POTs from startPot, two per TEU. For chassis of 2 TEU then 1
        // TEU, the first spans 1 to 3 and the second spans 5 to 5.
        int endPot = -1;
        for (int idx = 0; idx < inChassisList.size(); ++idx) {
            int teu = DtlsTransformerUtils.convertChassisLengthToTeu(inChassisList.get(idx).getLength());
            int startPot = endPot + 2;
            endPot = startPot + (teu - 1) * 2;
            if (inPot >= startPot && inPot <= endPot) {
                return idx;
            }
        }
        // A POT past the last chassis or between ranges, such as 4 in that example, matches
        // nothing.
        return -1;
    }

    private DtlsPositionOnTruckUtil() {}

    private static final Logger LOGGER = Logger.getLogger(DtlsPositionOnTruckUtil.class);
    private static final String CHASSIS_POC = "%s_%s";
    private static final Pattern SEP = Pattern.compile("_");
}
