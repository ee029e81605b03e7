package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's ServerModeEnum atoms: the constants this module uses. */
public class ServerModeEnum extends AtomizedEnum {

    /** The STANDALONE_FACELESS atom. */
    public static final ServerModeEnum STANDALONE_FACELESS = new ServerModeEnum("STANDALONE_FACELESS", "atom.ServerModeEnum.STANDALONE_FACELESS.description", "atom.ServerModeEnum.STANDALONE_FACELESS.code", "", "", "");
    /** The SERVLET atom. */
    public static final ServerModeEnum SERVLET = new ServerModeEnum("SERVLET", "atom.ServerModeEnum.SERVLET.description", "atom.ServerModeEnum.SERVLET.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected ServerModeEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }
}
