package com.talbero.spatial.business.model.block;

import com.talbero.spatial.business.model.AbstractBin;

/** Stand-in for the host platform's AbstractBlock bin: only what this module calls. */
public abstract class AbstractBlock extends AbstractBin {
}
