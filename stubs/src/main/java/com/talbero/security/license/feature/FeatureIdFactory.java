package com.talbero.security.license.feature;

import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the host platform's licence feature ids. The host's licence is not part of this build, so no
 * feature is licensed: every id answers "not licensed" and nothing here can change that.
 */
public final class FeatureIdFactory {

    private FeatureIdFactory() {
    }

    /** @return the feature id of the given name */
    @NotNull
    public static IFeatureId valueOf(@NotNull final String inFeatureName) {
        return new UnlicensedFeatureId(inFeatureName);
    }

    /** A feature id that is never licensed. */
    private static final class UnlicensedFeatureId implements IFeatureId {
        private final String _name;

        private UnlicensedFeatureId(final String inName) {
            _name = inName;
        }

        @Override
        public boolean isEnabled(@NotNull final UserContext inUserContext) {
            return false;
        }

        @Override
        public String toString() {
            return _name;
        }
    }
}
