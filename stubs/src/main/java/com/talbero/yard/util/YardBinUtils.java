package com.talbero.yard.util;

import com.talbero.argo.business.reference.EquipType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;

/** Stand-in for the host platform's yard bin helpers: only what this module calls. */
public final class YardBinUtils {

    private YardBinUtils() {
    }

    /**
     * @param inBasicLength a container's basic length
     * @return true if a container of that length reaches into the paired section: a 40-foot basic length
     */
    public static boolean isContainerOverhangs(final EquipBasicLengthEnum inBasicLength) {
        return EquipBasicLengthEnum.BASIC40.equals(inBasicLength);
    }

    /**
     * The host's yard bin model is not part of this build, so the pairing of sections can't be looked up.
     *
     * @param inEquipType the container's type
     * @param inBinGkey the bin
     * @param inRowIndex the row
     * @return the row index of the paired section, or null
     */
    public static Long getPairedSectionRowIndex(final EquipType inEquipType, final Serializable inBinGkey, final int inRowIndex) {
        throw new UnsupportedOperationException("The host's yard bin model is not part of this build");
    }

    /**
     * The host's bin model import is not part of this build.
     *
     * @param inSnx the bin model as SNX
     * @return the imported bin model
     */
    public static YardBinModel importYardBinModelSnx(final String inSnx) {
        throw new UnsupportedOperationException("The host's yard bin model import is not part of this build");
    }
}
