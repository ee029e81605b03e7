package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's CarrierVisitPhaseEnum atoms: only the values and members this module uses. */
public class CarrierVisitPhaseEnum extends AtomizedEnum {

    /** The CREATED atom. */
    public static final CarrierVisitPhaseEnum CREATED = new CarrierVisitPhaseEnum("CREATED", "atom.CarrierVisitPhaseEnum.CREATED.description", "atom.CarrierVisitPhaseEnum.CREATED.code", "", "", "");
    /** The INBOUND atom. */
    public static final CarrierVisitPhaseEnum INBOUND = new CarrierVisitPhaseEnum("INBOUND", "atom.CarrierVisitPhaseEnum.INBOUND.description", "atom.CarrierVisitPhaseEnum.INBOUND.code", "", "", "");
    /** The ARRIVED atom. */
    public static final CarrierVisitPhaseEnum ARRIVED = new CarrierVisitPhaseEnum("ARRIVED", "atom.CarrierVisitPhaseEnum.ARRIVED.description", "atom.CarrierVisitPhaseEnum.ARRIVED.code", "", "", "");
    /** The WORKING atom. */
    public static final CarrierVisitPhaseEnum WORKING = new CarrierVisitPhaseEnum("WORKING", "atom.CarrierVisitPhaseEnum.WORKING.description", "atom.CarrierVisitPhaseEnum.WORKING.code", "", "", "");
    /** The COMPLETE atom. */
    public static final CarrierVisitPhaseEnum COMPLETE = new CarrierVisitPhaseEnum("COMPLETE", "atom.CarrierVisitPhaseEnum.COMPLETE.description", "atom.CarrierVisitPhaseEnum.COMPLETE.code", "", "", "");
    /** The DEPARTED atom. */
    public static final CarrierVisitPhaseEnum DEPARTED = new CarrierVisitPhaseEnum("DEPARTED", "atom.CarrierVisitPhaseEnum.DEPARTED.description", "atom.CarrierVisitPhaseEnum.DEPARTED.code", "", "", "");
    /** The CLOSED atom. */
    public static final CarrierVisitPhaseEnum CLOSED = new CarrierVisitPhaseEnum("CLOSED", "atom.CarrierVisitPhaseEnum.CLOSED.description", "atom.CarrierVisitPhaseEnum.CLOSED.code", "", "", "");
    /** The CANCELED atom. */
    public static final CarrierVisitPhaseEnum CANCELED = new CarrierVisitPhaseEnum("CANCELED", "atom.CarrierVisitPhaseEnum.CANCELED.description", "atom.CarrierVisitPhaseEnum.CANCELED.code", "", "", "");
    /** The ARCHIVED atom. */
    public static final CarrierVisitPhaseEnum ARCHIVED = new CarrierVisitPhaseEnum("ARCHIVED", "atom.CarrierVisitPhaseEnum.ARCHIVED.description", "atom.CarrierVisitPhaseEnum.ARCHIVED.code", "", "", "");

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected CarrierVisitPhaseEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
