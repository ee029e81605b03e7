package com.talbero.argo.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's IntegrationTypeEnum atoms: only the values and members this module uses. */
public class IntegrationTypeEnum extends AtomizedEnum {

    /** The JMS_DLQ atom. */
    public static final IntegrationTypeEnum JMS_DLQ = new IntegrationTypeEnum("JMS_DLQ", "atom.IntegrationTypeEnum.JMS_DLQ.description", "atom.IntegrationTypeEnum.JMS_DLQ.code", "", "", "");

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
    protected IntegrationTypeEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
