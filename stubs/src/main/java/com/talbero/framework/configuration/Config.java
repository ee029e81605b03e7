package com.talbero.framework.configuration;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.security.license.feature.FeatureIdFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the host platform's setting definition: keeps what it is built with. A setting that names
 * licence features keeps its default while any of them is not licensed.
 */
public abstract class Config {

    private final String _group;
    private final String _subGroup;
    private final String _configId;
    private final String _configRawId;
    private final Object _configDefaultValue;
    private final int _maxScope;
    private final int _minScope;
    private final String[] _featureIds;
    private final String _sinceVersion;
    private final String _deprecatedVersion;

    /**
     * @param inGroup the setting's group
     * @param inSubGroup the setting's sub-group
     * @param inConfigId the setting's id
     * @param inConfigRawId the setting's number within its group
     * @param inDefaultValue the default value
     * @param inMaxScope the broadest scope level it may be set at
     * @param inMinScope the narrowest scope level it may be set at
     * @param inFeatureIds the licence features it needs, or null
     * @param inSinceVersion the version it came with
     * @param inDeprecatedVersion the version it was deprecated in, or null
     */
    protected Config(final String inGroup, final String inSubGroup, final String inConfigId, final String inConfigRawId, final Object inDefaultValue,
                     final int inMaxScope, final int inMinScope, @Nullable final String[] inFeatureIds, final String inSinceVersion,
                     @Nullable final String inDeprecatedVersion) {
        _group = inGroup;
        _subGroup = inSubGroup;
        _configId = inConfigId;
        _configRawId = inConfigRawId;
        _configDefaultValue = inDefaultValue;
        _maxScope = inMaxScope;
        _minScope = inMinScope;
        _featureIds = inFeatureIds == null ? null : inFeatureIds.clone();
        _sinceVersion = inSinceVersion;
        _deprecatedVersion = inDeprecatedVersion;
    }

    /** @return the setting's id */
    public String getConfigId() {
        return _configId;
    }

    /** @return the setting's number within its group */
    public String getConfigRawId() {
        return _configRawId;
    }

    /** @return the default value */
    public Object getConfigDefaultValue() {
        return _configDefaultValue;
    }

    /** @return the version it was deprecated in, or null */
    public String getDeprecatedVersion() {
        return _deprecatedVersion;
    }

    /** @return the broadest scope level it may be set at */
    public int getMaxScope() {
        return _maxScope;
    }

    /**
     * @param inUserContext the user context to read the setting in
     * @return the setting's effective value; its default while a licence feature it needs is not licensed
     */
    protected Object getEffectiveValue(@Nullable final UserContext inUserContext) {
        if (_featureIds != null) {
            for (String featureId : _featureIds) {
                if (!FeatureIdFactory.valueOf(featureId).isEnabled(inUserContext)) {
                    return _configDefaultValue;
                }
            }
        }
        final ConfigProvider provider = (ConfigProvider) Roastery.getBean("configProvider");
        return provider.getEffectiveSetting(inUserContext, this);
    }

    @Override
    public String toString() {
        return _group + "/" + _subGroup + "/" + _configId;
    }
}
