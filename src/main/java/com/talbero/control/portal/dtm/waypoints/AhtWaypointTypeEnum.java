/*
 * Classifies AHT waypoints and lets each kind decide whether a zone type fits it, by comparing the
 * zone type's name key with fixed names.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.control.portal.optimization.agv.model.IZoneType;

public enum AhtWaypointTypeEnum {

    UNDEFINED {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            // UNDEFINED never matches and never reads its argument, so it alone accepts a null
            // zone type.
            return false;
        }
    },

    BOLLARD {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "Quay".equals(inZoneType.getNameKey());
        }
    },

    QC_BUFFER {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            // The only kind that fits two zone types: a QC_BUFFER matches a zone named Quay or one
            // named ASC.
            return "Quay".equals(inZoneType.getNameKey()) || "ASC".equals(inZoneType.getNameKey());
        }
    },

    QUAY_CRANE {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "Quay".equals(inZoneType.getNameKey());
        }
    },

    RAIL_TZ {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "Rail".equals(inZoneType.getNameKey());
        }
    },

    RAIL_TP {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "Rail".equals(inZoneType.getNameKey());
        }
    },

    YARD_TZ {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "ASC".equals(inZoneType.getNameKey());
        }
    },

    YARD_TP {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "ASC".equals(inZoneType.getNameKey());
        }
    },

    QUAY_TZ {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "Quay".equals(inZoneType.getNameKey());
        }
    },

    QUAY_TP {
        @Override
        public boolean isMatching(IZoneType inZoneType) {
            return "Quay".equals(inZoneType.getNameKey());
        }
    };

    /**
     * Each constant puts the literal on the left of equals, so a null name key gives false, but a
     * null zone type throws NullPointerException in every constant except UNDEFINED.
     */
    public abstract boolean isMatching(IZoneType inZoneType);
}
