package com.talbero.framework.configuration;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's whole-number setting definition: only what this module calls. */
public class LongConfig extends Config {

    private final long _min;
    private final long _max;

    /**
     * @param inGroup the setting's group
     * @param inSubGroup the setting's sub-group
     * @param inConfigId the setting's id
     * @param inConfigRawId the setting's number within its group
     * @param inDefault the default value
     * @param inMin the smallest value allowed
     * @param inMax the largest value allowed
     * @param inMaxScope the broadest scope level it may be set at
     * @param inMinScope the narrowest scope level it may be set at
     * @param inFeatureIds the licence features it needs, or null
     * @param inSinceVersion the version it came with
     * @param inDeprecatedVersion the version it was deprecated in, or null
     * @param inExtra2 further description, unused here
     * @param inExtra3 further description, unused here
     */
    public LongConfig(final String inGroup, final String inSubGroup, final String inConfigId, final String inConfigRawId, final long inDefault,
                      final long inMin, final long inMax, final int inMaxScope, final int inMinScope, @Nullable final String[] inFeatureIds,
                      final String inSinceVersion, @Nullable final String inDeprecatedVersion, @Nullable final String inExtra2, @Nullable final String inExtra3) {
        super(inGroup, inSubGroup, inConfigId, inConfigRawId, inDefault, inMaxScope, inMinScope, inFeatureIds, inSinceVersion, inDeprecatedVersion);
        _min = inMin;
        _max = inMax;
    }

    /** @return the setting's value in the given user context */
    public long getValue(@NotNull final UserContext inUserContext) {
        final Object value = getEffectiveValue(inUserContext);
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }
}
