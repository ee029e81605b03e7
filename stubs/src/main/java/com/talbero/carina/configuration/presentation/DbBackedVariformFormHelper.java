package com.talbero.carina.configuration.presentation;

import com.talbero.framework.presentation.variforms.providers.VariformTypeEnum;

/** Stand-in for the host platform's reader of variform definitions stored in its database: only what this module calls. */
public class DbBackedVariformFormHelper {
    /** Creates a helper. */
    public DbBackedVariformFormHelper() {
    }

    /**
     * @return the stored definition of the variform; the definitions live in the host's database,
     * which this stand-in has not, so it always fails
     */
    public Object getVariformDefinition(final VariformTypeEnum inType, final String inVariformId) {
        throw new UnsupportedOperationException("variform definitions are stored by the host platform: " + inType + " " + inVariformId);
    }
}
