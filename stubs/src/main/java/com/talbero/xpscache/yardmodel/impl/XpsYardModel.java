package com.talbero.xpscache.yardmodel.impl;

/**
 * Stand-in for the host platform's equipment-cache yard model: only what this module calls. A slot name carries
 * its tier after the last '.', as in "040191.1".
 */
public final class XpsYardModel {

    private static final char TIER_SEPARATOR = '.';

    private XpsYardModel() {
    }

    /**
     * @param inSlot a slot name
     * @return true if the slot name carries a tier
     */
    public static boolean hasTier(final String inSlot) {
        if (inSlot == null) {
            return false;
        }
        final int separator = inSlot.lastIndexOf(TIER_SEPARATOR);
        return separator >= 0 && separator < inSlot.length() - 1;
    }

    /**
     * @param inSlot a slot name
     * @return the tier the slot name carries, or null if it carries none
     */
    public static String getTierNameForSlot(final String inSlot) {
        return hasTier(inSlot) ? inSlot.substring(inSlot.lastIndexOf(TIER_SEPARATOR) + 1) : null;
    }
}
