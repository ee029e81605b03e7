package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's IntegrationActionStatusEnum atoms: only the values and members this module uses. */
public class IntegrationActionStatusEnum extends AtomizedEnum {

    /** The ERROR atom. */
    public static final IntegrationActionStatusEnum ERROR = new IntegrationActionStatusEnum("ERROR", "atom.IntegrationActionStatusEnum.ERROR.description", "atom.IntegrationActionStatusEnum.ERROR.code", "", "", "");
    /** The RETRIED_ERROR atom. */
    public static final IntegrationActionStatusEnum RETRIED_ERROR = new IntegrationActionStatusEnum("RETRIED_ERROR", "atom.IntegrationActionStatusEnum.RETRIED_ERROR.description", "atom.IntegrationActionStatusEnum.RETRIED_ERROR.code", "", "", "");
    /** The RETRIED_SUCCESS atom. */
    public static final IntegrationActionStatusEnum RETRIED_SUCCESS = new IntegrationActionStatusEnum("RETRIED_SUCCESS", "atom.IntegrationActionStatusEnum.RETRIED_SUCCESS.description", "atom.IntegrationActionStatusEnum.RETRIED_SUCCESS.code", "", "", "");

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
    protected IntegrationActionStatusEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
