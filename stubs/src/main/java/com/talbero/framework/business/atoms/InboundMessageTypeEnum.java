package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's InboundMessageTypeEnum atoms: the constants this module uses. */
public class InboundMessageTypeEnum extends AtomizedEnum {

    /** The ECI_ESB atom. */
    public static final InboundMessageTypeEnum ECI_ESB = new InboundMessageTypeEnum("ECI_ESB", "atom.InboundMessageTypeEnum.ECI_ESB.description", "atom.InboundMessageTypeEnum.ECI_ESB.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected InboundMessageTypeEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
