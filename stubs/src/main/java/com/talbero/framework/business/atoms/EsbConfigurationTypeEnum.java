package com.talbero.framework.business.atoms;

import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's EsbConfigurationTypeEnum atoms: the constants this module uses. */
public class EsbConfigurationTypeEnum extends AtomizedEnum {

    /** The CONTROL atom. */
    public static final EsbConfigurationTypeEnum CONTROL = new EsbConfigurationTypeEnum("CONTROL", "atom.EsbConfigurationTypeEnum.CONTROL.description", "atom.EsbConfigurationTypeEnum.CONTROL.code", "", "", "");
    /** The EVENT_BUS atom. */
    public static final EsbConfigurationTypeEnum EVENT_BUS = new EsbConfigurationTypeEnum("EVENT_BUS", "atom.EsbConfigurationTypeEnum.EVENT_BUS.description", "atom.EsbConfigurationTypeEnum.EVENT_BUS.code", "", "", "");
    /** The N4_BRIDGE atom. */
    public static final EsbConfigurationTypeEnum N4_BRIDGE = new EsbConfigurationTypeEnum("N4_BRIDGE", "atom.EsbConfigurationTypeEnum.N4_BRIDGE.description", "atom.EsbConfigurationTypeEnum.N4_BRIDGE.code", "", "", "");
    /** The CUSTOM atom. */
    public static final EsbConfigurationTypeEnum CUSTOM = new EsbConfigurationTypeEnum("CUSTOM", "atom.EsbConfigurationTypeEnum.CUSTOM.description", "atom.EsbConfigurationTypeEnum.CUSTOM.code", "", "", "");

    /** Creates an atom with its name and resource keys. */
    protected EsbConfigurationTypeEnum(final String inName, final String inDescriptionKey, final String inCodeKey, final String inShortDescriptionKey,
                 final String inColor, final String inBackgroundColor) {
        super(inName, inDescriptionKey, inCodeKey, inShortDescriptionKey, inColor, inBackgroundColor);
    }

    /** @return the atom of this type with the given name, or null */
    public static EsbConfigurationTypeEnum getEnum(final String inName) {
        return (EsbConfigurationTypeEnum) getEnum(EsbConfigurationTypeEnum.class, inName);
    }
}
