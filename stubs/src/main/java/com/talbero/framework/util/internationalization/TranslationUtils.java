package com.talbero.framework.util.internationalization;

import com.talbero.framework.portal.UserContext;

/** Stand-in for the host platform's translation helpers: only what this module calls. */
public final class TranslationUtils {
    private static volatile ITranslationContext _context;

    private TranslationUtils() {
    }

    /** @return the translation context set for this process, or null when none is */
    public static ITranslationContext getTranslationContext(final UserContext inUserContext) {
        return _context;
    }
}
