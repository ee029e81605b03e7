package com.talbero.spatial.business.model;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's bin class metadata: only what this module calls. */
public class BinClassesMetaData {

    /** @return whether the bin is an instance of the given bin class */
    public Boolean isBinAnInstanceOf(@Nullable final AbstractBin inBin, final Class<?> inBinClass) {
        return AbstractBin.isBinInstanceOf(inBin, inBinClass);
    }
}
