package com.talbero.framework.portal;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's framework test helpers: only what this module calls. */
public class FrameworkTestUtils {

    private FrameworkTestUtils() {
    }

    /** Stores the value of the setting at the global scope, through the configured config provider. */
    public static void updateGlobalConfigSetting(@NotNull final Config inConfig, @Nullable final Object inValue) {
        ConfigProvider provider = (ConfigProvider) Roastery.getBean("configProvider");
        ScopeCoordinates global = ScopeCoordinates.GLOBAL_SCOPE;
        long scope = global.getMaxScopeLevel();
        Serializable scopeGkey = global.getScopeLevelCoord((int) scope);
        provider.persistConfigSetting(UserContextUtils.getSystemUserContext(), inConfig, inValue, scope, scopeGkey);
    }
}
