package com.talbero.framework.configuration;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's setting definition that takes one of a list of codes: only what this module calls. */
public class CodedConfig extends Config {

    private final String[] _codes;

    /**
     * @param inGroup the setting's group
     * @param inSubGroup the setting's sub-group
     * @param inConfigId the setting's id
     * @param inConfigRawId the setting's number within its group
     * @param inFlag a flag of the setting, unused here
     * @param inDefault the default code
     * @param inCodes the codes allowed
     * @param inMaxScope the broadest scope level it may be set at
     * @param inMinScope the narrowest scope level it may be set at
     * @param inFeatureIds the licence features it needs, or null
     * @param inSinceVersion the version it came with
     * @param inDeprecatedVersion the version it was deprecated in, or null
     * @param inExtra2 further description, unused here
     * @param inExtra3 further description, unused here
     */
    public CodedConfig(final String inGroup, final String inSubGroup, final String inConfigId, final String inConfigRawId, final boolean inFlag,
                       final String inDefault, final String[] inCodes, final int inMaxScope, final int inMinScope, @Nullable final String[] inFeatureIds,
                       final String inSinceVersion, @Nullable final String inDeprecatedVersion, @Nullable final String inExtra2, @Nullable final String inExtra3) {
        super(inGroup, inSubGroup, inConfigId, inConfigRawId, inDefault, inMaxScope, inMinScope, inFeatureIds, inSinceVersion, inDeprecatedVersion);
        _codes = inCodes == null ? new String[0] : inCodes.clone();
    }

    /** @return the setting's effective code in the given user context */
    @Nullable
    public String getSetting(@Nullable final UserContext inUserContext) {
        Object value = getEffectiveValue(inUserContext);
        return value == null ? null : value.toString();
    }

    /** @return whether the setting's effective code in the given user context is the given one */
    public boolean isSetTo(@NotNull final String inCode, @Nullable final UserContext inUserContext) {
        return inCode.equals(String.valueOf(getEffectiveValue(inUserContext)));
    }
}
