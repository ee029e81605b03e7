/*
 * Holds the state shared by every model reader component: the candidate move collection, the
 * mutable model, the configuration, the move entity provider, the block key and two flags. The
 * string constants are keys for values stored as optional properties.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Context for the AscModelReader mutator
 */
public interface IAscModelReaderContext extends IOptionalProperties {

    public static final String WAYPOINT_FACTORY = "WAYPOINT_FACTORY";


    /**
     * AscWorkInstructionQueryComponent reads the value stored under this key as a StackBlock.
     */
    public static final String MAIN_STOWAGE_BLOCK = "MAIN_STOWAGE_BLOCK";


    public static final String ASC_BLOCK_CACHE = "ASC_BLOCK_CACHE";


    public static final String YARD = "YARD_ENTITY";

    public static final String YARD_BIN_MODEL = "YARD_BIN_MODEL_ENTITY";

    public static final String STACK_STATUS_PROVIDER = "STACK_STATUS_PROVIDER";

    ICandidateMoveCollection getCandidateMoves();


    IAscModelMutator getModel();


    IAscConfigurationProvider getConfigProvider();



    IAscMoveEntityProvider getAscMoveEntityProvider();



    /**
     * Annotated as never returning null.
     */
    @NotNull Serializable getBlockGkey();

    boolean isImminentDispatch();
    /**
     * The flag setters take no argument, so they can only switch a flag on.
     */
    void setImminentDispatch();

    boolean isGrandModel();
    void setGrandModel();
}
