package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.ICandidateMoveFactory;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * What the components of the ASC model reader share during one run: the block, the configuration, the model being
 * built, the candidate moves, and named optional properties.
 */
public interface IAscModelReaderContext extends IOptionalProperties {

	/** @return the candidate moves of the run */
	ICandidateMoveCollection getCandidateMoves();

	/** @return the model being built */
	IAscModelMutator getModel();

	/** @return the configuration of the run */
	IAscConfigurationProvider getConfigProvider();

	/** @return the provider of the ASC move entities; null until the run is an imminent dispatch */
	IAscMoveEntityProvider getAscMoveEntityProvider();

	/** @return the gkey of the block the model is read for */
	@NotNull
	Serializable getBlockGkey();

	/** @return whether the run is an imminent dispatch */
	boolean isImminentDispatch();

	/** Makes the run an imminent dispatch. */
	void setImminentDispatch();

	/** @return the factory of the candidate moves */
	ICandidateMoveFactory getCandidateMoveFactory();

	/** Sets the factory of the candidate moves. */
	void setCandidateMoveFactory(ICandidateMoveFactory inCandidateMoveFactory);
}
