package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's WaStatusEnum atoms: only the values and members this module uses. */
public class WaStatusEnum extends AtomizedEnum {

    /** The PENDING_DISPATCH atom. */
    public static final WaStatusEnum PENDING_DISPATCH = new WaStatusEnum("PENDING_DISPATCH", "atom.WaStatusEnum.PENDING_DISPATCH.description", "atom.WaStatusEnum.PENDING_DISPATCH.code", "", "", "");
    /** The UNKNOWN atom. */
    public static final WaStatusEnum UNKNOWN = new WaStatusEnum("UNKNOWN", "atom.WaStatusEnum.UNKNOWN.description", "atom.WaStatusEnum.UNKNOWN.code", "", "", "");
    /** The SENDING atom. */
    public static final WaStatusEnum SENDING = new WaStatusEnum("SENDING", "atom.WaStatusEnum.SENDING.description", "atom.WaStatusEnum.SENDING.code", "", "", "");
    /** The SENT atom. */
    public static final WaStatusEnum SENT = new WaStatusEnum("SENT", "atom.WaStatusEnum.SENT.description", "atom.WaStatusEnum.SENT.code", "", "", "");
    /** The ACCEPTED atom. */
    public static final WaStatusEnum ACCEPTED = new WaStatusEnum("ACCEPTED", "atom.WaStatusEnum.ACCEPTED.description", "atom.WaStatusEnum.ACCEPTED.code", "", "", "");
    /** The PENDING_COMPLETION atom. */
    public static final WaStatusEnum PENDING_COMPLETION = new WaStatusEnum("PENDING_COMPLETION", "atom.WaStatusEnum.PENDING_COMPLETION.description", "atom.WaStatusEnum.PENDING_COMPLETION.code", "", "", "");
    /** The COMPLETED atom. */
    public static final WaStatusEnum COMPLETED = new WaStatusEnum("COMPLETED", "atom.WaStatusEnum.COMPLETED.description", "atom.WaStatusEnum.COMPLETED.code", "", "", "");
    /** The REJECTED atom. */
    public static final WaStatusEnum REJECTED = new WaStatusEnum("REJECTED", "atom.WaStatusEnum.REJECTED.description", "atom.WaStatusEnum.REJECTED.code", "", "", "");
    /** The PENDING_REJECTION atom. */
    public static final WaStatusEnum PENDING_REJECTION = new WaStatusEnum("PENDING_REJECTION", "atom.WaStatusEnum.PENDING_REJECTION.description", "atom.WaStatusEnum.PENDING_REJECTION.code", "", "", "");
    /** The ABORTED atom. */
    public static final WaStatusEnum ABORTED = new WaStatusEnum("ABORTED", "atom.WaStatusEnum.ABORTED.description", "atom.WaStatusEnum.ABORTED.code", "", "", "");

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
    protected WaStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
