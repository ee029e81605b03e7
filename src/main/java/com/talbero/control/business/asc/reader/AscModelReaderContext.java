/*
 * Holds the state shared by the ASC model reader components: the block gkey, a configuration
 * provider, a bag of optional properties, the model being built, candidate moves and their
 * factory. The scheduler version is kept as an optional property rather than a field, and it can
 * be set only once. setImminentDispatch sets that version and creates the move entity provider for
 * the block. Other values are plain fields with setters.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.ICandidateMoveFactory;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelConfiguration;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AscModelReaderContext implements IAscModelReaderContext {

	public AscModelReaderContext(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) {
		_blockGkey = inBlockGkey;
		_optionalProperties = new BasicOptionalProperties();
		_configurationProvider = inConfigProvider;
	}

	/**
	 * An IAscModelConfiguration is stored as the configuration provider itself.
	 */
	public AscModelReaderContext(Serializable inBlockGkey, IAscModelConfiguration inModelConfiguration) {
		_blockGkey = inBlockGkey;
		_optionalProperties = new BasicOptionalProperties();
		_configurationProvider = inModelConfiguration;
	}

	@NotNull
	public Serializable getBlockGkey() {
		return _blockGkey;
	}

	@Override
	public ICandidateMoveCollection getCandidateMoves() {
		return _candidateMoves;
	}

	public void setCandidateMoves(final ICandidateMoveCollection inCandidateMoves) {
		_candidateMoves = inCandidateMoves;
	}

	public void setModel(IAscModelMutator inModel) {
		_model = inModel;
	}

	public IAscModelMutator getModel() {
		return _model;
	}

	@Override
	public IAscConfigurationProvider getConfigProvider() {
		return _configurationProvider;
	}

	/**
	 * Calling equals on the constant means an unset version gives false rather than an exception.
	 */
	@Override
	public boolean isImminentDispatch() {
		return SCHEDULER_VERSION_IMMINENT_DISPATCH.equals(getOptionalProperty(SCHEDULER_VERSION_KEY));
	}

	/**
	 * Can succeed only once: a second call throws IllegalStateException in setSchedulerVersion
	 * before the entity provider is replaced.
	 */
	@Override
	public void setImminentDispatch() {
		setSchedulerVersion(SCHEDULER_VERSION_IMMINENT_DISPATCH);
		_ascMoveEntityProvider = new ImminentAscMoveEntityProvider(_blockGkey);
	}

	@Override
	public ICandidateMoveFactory getCandidateMoveFactory() {
		return _candidateMoveFactory;
	}

	@Override
	public void setCandidateMoveFactory(final ICandidateMoveFactory inCandidateMoveFactory) {
		_candidateMoveFactory = inCandidateMoveFactory;
	}

	/**
	 * The check requires an existing String value under the key; the new value is stored only when
	 * none is found.
	 */
	private void setSchedulerVersion(String inValue) {
		if (containsOptionalProperty(SCHEDULER_VERSION_KEY, String.class)) {
			throw new IllegalStateException("scheduler version has already been set");
		}
		setOptionalProperty(SCHEDULER_VERSION_KEY, inValue);
	}

	/**
	 * Null until setImminentDispatch has been called.
	 */
	public IAscMoveEntityProvider getAscMoveEntityProvider() {
		return _ascMoveEntityProvider;
	}

	/**
	 * The cast is unchecked, so a wrong type shows up as a ClassCastException where the caller
	 * uses the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getOptionalProperty(String inKey) {
		return (T)_optionalProperties.getOptionalProperty(inKey);
	}

	@Override
	public void setOptionalProperty(@NotNull String inKey, @NotNull Object inValue) {
		_optionalProperties.setOptionalProperty(inKey, inValue);
	}

	@Override
	public boolean containsOptionalProperty(@NotNull String inKey, @NotNull Class<?> inExpectedType) {
		return _optionalProperties.containsOptionalProperty(inKey, inExpectedType);
	}

	private final Serializable _blockGkey;
	private final IAscConfigurationProvider _configurationProvider;

	private final IOptionalProperties _optionalProperties;
	private ICandidateMoveCollection _candidateMoves;
	private ICandidateMoveFactory _candidateMoveFactory;
	private IAscModelMutator _model;
	private IAscMoveEntityProvider _ascMoveEntityProvider;

	/**
	 * The optional property key under which the scheduler version is stored.
	 */
	private static final String SCHEDULER_VERSION_KEY = "MODEL_VERSION";
	private static final String SCHEDULER_VERSION_GRAND_MODEL = "SCHEDULER_VERSION_GRAND_MODEL";
	private static final String SCHEDULER_VERSION_IMMINENT_DISPATCH = "SCHEDULER_VERSION_IMMINENT_DISPATCH";
}
