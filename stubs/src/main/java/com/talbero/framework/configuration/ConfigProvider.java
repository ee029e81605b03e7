package com.talbero.framework.configuration;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host platform's settings provider: only what this module calls, kept in memory. A value is
 * stored at a scope level and scope key; the effective value is the one at the narrowest level that matches the
 * user's scope, else the setting's default.
 */
public class ConfigProvider {

    private final Map<String, Map<Long, Map<Serializable, Object>>> _settings = new HashMap<>();

    /** @return the setting's effective value in the given user context */
    public synchronized Object getEffectiveSetting(@Nullable final UserContext inUserContext, @NotNull final Config inConfig) {
        final Map<Long, Map<Serializable, Object>> byLevel = _settings.get(inConfig.getConfigId());
        if (byLevel != null) {
            final ScopeCoordinates scope = inUserContext == null ? null : inUserContext.getScopeCoordinate();
            final int narrowest = scope == null ? 0 : scope.getMaxScopeLevel();
            for (long level = narrowest; level >= 0; level--) {
                final Map<Serializable, Object> byKey = byLevel.get(level);
                if (byKey == null) {
                    continue;
                }
                final Serializable key = level == 0 || scope == null ? null : scope.getScopeLevelCoord(level);
                if (byKey.containsKey(key)) {
                    return byKey.get(key);
                }
            }
        }
        return inConfig.getConfigDefaultValue();
    }

    /** Stores a setting's value at a scope level and scope key; a null value removes it there. */
    public synchronized void persistConfigSetting(@Nullable final UserContext inUserContext, @NotNull final Config inConfig, @Nullable final Object inValue,
                                                  final long inScopeLevel, @Nullable final Serializable inScopeGkey) {
        final Map<Serializable, Object> byKey = _settings.computeIfAbsent(inConfig.getConfigId(), inId -> new HashMap<>())
                .computeIfAbsent(inScopeLevel, inLevel -> new HashMap<>());
        final Serializable key = inScopeLevel == 0 ? null : inScopeGkey;
        if (inValue == null) {
            byKey.remove(key);
        } else {
            byKey.put(key, inValue);
        }
    }

    /** Removes every stored value of a setting. */
    public synchronized void clearConfigSetting(@Nullable final UserContext inUserContext, @NotNull final Config inConfig) {
        _settings.remove(Objects.requireNonNull(inConfig.getConfigId()));
    }
}
