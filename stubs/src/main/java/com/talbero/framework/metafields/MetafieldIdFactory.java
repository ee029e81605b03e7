package com.talbero.framework.metafields;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's metafield-id factory: only what this module calls. */
public class MetafieldIdFactory {

    private MetafieldIdFactory() {
    }

    /** @return the id of the named field */
    @NotNull
    public static MetafieldId valueOf(@NotNull final String inFieldId) {
        return new MetafieldIdImpl(inFieldId);
    }

    /** @return the id of the field reached through the first field and then the second */
    @NotNull
    public static MetafieldId getCompoundMetafieldId(@NotNull final MetafieldId inFirst, @NotNull final MetafieldId inSecond) {
        return new MetafieldIdImpl(inFirst.getQualifiedId() + "." + inSecond.getQualifiedId());
    }
}
