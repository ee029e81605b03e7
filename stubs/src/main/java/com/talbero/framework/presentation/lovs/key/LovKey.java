package com.talbero.framework.presentation.lovs.key;

/** Stand-in for the host's list-of-values key: only what this module uses. Made by {@link LovKeyFactory}, one per name. */
public final class LovKey {

    private final String _key;

    LovKey(final String inKey) {
        _key = inKey;
    }

    @Override
    public String toString() {
        return _key;
    }
}
