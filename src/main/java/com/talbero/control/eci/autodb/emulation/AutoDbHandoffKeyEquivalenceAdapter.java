/*
 * Finds the single existing handoff key that agrees with the given key over the length of the
 * shorter of the two, so a key matches any existing key that is its prefix or has it as a prefix.
 * When there is no match, or more than one, it returns null, and the ambiguous case also logs a
 * warning.
 */
package com.talbero.control.eci.autodb.emulation;

import com.talbero.control.eci.emulation.IHandoffKeyEquivalenceAdapter;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of an equivalence key for matching AutoDb location handoffs.
 *
 */
public class AutoDbHandoffKeyEquivalenceAdapter implements IHandoffKeyEquivalenceAdapter<String> {
    @Override
    public String findEquivalentHandoffKey(@NotNull String inHandoffKey,
                                           @NotNull Collection<String> inExistingHandoffKeys) {
        if (inExistingHandoffKeys.isEmpty()) {
            return null; // Can't find equivalent of handoff key from nothing.
        }
        final int keyLength = inHandoffKey.length();
        String foundKey = null;
        for (String existingKey : inExistingHandoffKeys) {
            // Comparing only the common prefix lets keys of different lengths match: "Q1:ABC"
            // against "Q1" gives minLength 2, and "Q1" equals "Q1". An empty key on either side
            // matches everything.
            int minLength = Math.min(existingKey.length(), keyLength);
            if (inHandoffKey.substring(0, minLength).equals(existingKey.substring(0, minLength))) {
                // On the second match it returns at once, so an ambiguous key yields null instead
                // of the first match found.
                if (foundKey != null) {
                    LOGGER.warn(String.format("more than one key(%s) in inExistingHandoffKeys(%s)",
                            inHandoffKey, inExistingHandoffKeys));
                    return null; // TODO: scan inExistingHandoffKeys and return match that MINIMIZES the difference?
                }
                foundKey = existingKey;
            }
        }
        return foundKey;
    }

    @SuppressWarnings("StaticNonFinalField")
    private static final Logger LOGGER = Logger.getLogger(AutoDbHandoffKeyEquivalenceAdapter.class);
}
