package com.talbero.framework.presentation.lovs.key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host's list-of-values key factory: only what this module calls. */
public class LovKeyFactory {

    private static final Map<String, LovKey> KEYS = new ConcurrentHashMap<>();

    private LovKeyFactory() {
    }

    /** @return the key of the given name (the same instance for the same name) */
    public static LovKey valueOf(final String inKey) {
        return KEYS.computeIfAbsent(inKey, LovKey::new);
    }
}
