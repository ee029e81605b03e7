/*
 * Lists the AGV waypoint kinds and lets each one decide whether a zone type fits it by comparing
 * the zone type's name key with a fixed string: "Quay" for the bollard, QC buffer and quay crane
 * kinds, "Rail" for the rail kinds and "ASC" for the yard kinds, while UNDEFINED fits none.
 */
package com.talbero.control.portal.dtm.waypoints;

import com.talbero.control.portal.optimization.agv.model.IZoneType;

/**
 * Types of AGV waypoints
 *
 */
public enum AgvWaypointTypeEnum {
	UNDEFINED {
		@Override
		public boolean isMatching(IZoneType inZoneType) {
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
			return "Quay".equals(inZoneType.getNameKey());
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
	};

	/**
	 * The constant comes first in each equals, so a null name key gives false, but a null zone
	 * type throws for every constant except UNDEFINED.
	 */
	public abstract boolean isMatching(IZoneType inZoneType);

}
