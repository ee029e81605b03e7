package com.talbero.security.license.feature;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's licence feature id: only what this module calls. */
public interface IFeatureId {

    /** @return whether the feature is licensed in the given user context */
    boolean isEnabled(@NotNull UserContext inUserContext);
}
