/*
 * Static presets that build quay crane spreader positions for a named crane. Each preset sets the
 * trolley type and spreader orientation and chooses the waterside hoist position. The returned
 * builder can be used directly to produce an ECI position string.
 */
package com.talbero.control.business.craneinventory.model;

import com.talbero.argo.business.model.EciCraneTrolleyType;
import com.talbero.control.portal.SpreaderOrientation.HoistPositionEnum;
import com.talbero.control.portal.SpreaderOrientation.SpreaderPositionEnum;

public final class QcPositionFactory {

    /**
     * The class is not instantiable; only its static methods are meant to be used.
     */
    private QcPositionFactory() {}

    /**
     * Gives QCSPREADER.<name>.M.WS.H, a main trolley with its spreader at high bollard.
     */
    public static QcPositionBuilder createMainWatersideHighBollard(final String inQcName) {
        return new QcPositionBuilder(inQcName)
                .withPosType(QcPositionBuilder.PosTypeEnum.QCSPREADER)
                .withTrolleyType(EciCraneTrolleyType.MAIN)
                .withSpreaderOrientation(SpreaderPositionEnum.HIGHBOLLARD, HoistPositionEnum.WATERSIDE);
    }

    /**
     * Gives QCSPREADER.<name>.P.WS.C, a portal trolley with a centred spreader.
     */
    public static QcPositionBuilder createPortalWatersideCenter(final String inQcName) {
        return new QcPositionBuilder(inQcName)
                .withPosType(QcPositionBuilder.PosTypeEnum.QCSPREADER)
                .withTrolleyType(EciCraneTrolleyType.PORTAL)
                .withSpreaderOrientation(SpreaderPositionEnum.CENTER, HoistPositionEnum.WATERSIDE);
    }

    /**
     * Gives QCSPREADER.<name>.P.WS.H, a portal trolley with its spreader at high bollard.
     */
    public static QcPositionBuilder createPortalWatersideHighBollard(final String inQcName) {
        return new QcPositionBuilder(inQcName)
                .withPosType(QcPositionBuilder.PosTypeEnum.QCSPREADER)
                .withTrolleyType(EciCraneTrolleyType.PORTAL)
                .withSpreaderOrientation(SpreaderPositionEnum.HIGHBOLLARD, HoistPositionEnum.WATERSIDE);
    }

    /**
     * Gives QCSPREADER.<name>.P.WS.L, a portal trolley with its spreader at low bollard.
     */
    public static QcPositionBuilder createPortalWatersideLowBollard(final String inQcName) {
        return new QcPositionBuilder(inQcName)
                .withPosType(QcPositionBuilder.PosTypeEnum.QCSPREADER)
                .withTrolleyType(EciCraneTrolleyType.PORTAL)
                .withSpreaderOrientation(SpreaderPositionEnum.LOWBOLLARD, HoistPositionEnum.WATERSIDE);
    }

}
