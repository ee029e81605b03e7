/*
 * Immutable holder for the outcome of a dispatch request: the requested work assignment key plus
 * an optional message key, equipment kind and violation, all fixed at construction.
 */
package com.talbero.control.portal.dispatch;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The result of a request to dispatch a move.
 */
public class DispatchResult {
	/**
	 * Returned by getWorkassignmentGkey as a Serializable; null only when built by the no-argument
	 * constructor.
	 */
	private final Long _requestWaGkey;
	private final PropertyKey _controlPropertyKeys;
	private final CheKindEnum _cheKindEnum;
	private final BizViolation _bizViolation;

	public DispatchResult(@NotNull Long inRequestWaGkey, @Nullable PropertyKey inPropertyKey, @Nullable CheKindEnum inCheKindEnum, @Nullable BizViolation inBizViolation) {
		_requestWaGkey = inRequestWaGkey;
		_controlPropertyKeys = inPropertyKey;
		_cheKindEnum = inCheKindEnum;
		_bizViolation = inBizViolation;
	}

	/**
	 * Produces a result whose every getter returns null.
	 */
	public DispatchResult() {
		_requestWaGkey = null;
		_controlPropertyKeys = null;
		_cheKindEnum = null;
		_bizViolation = null;
	}

	public BizViolation getBizViolation() {
		return _bizViolation;
	}

	public PropertyKey getPropertyKey() {
		return _controlPropertyKeys;
	}

	public CheKindEnum getCheKindEnum() {
		return _cheKindEnum;
	}

	public Serializable getWorkassignmentGkey() {
		return _requestWaGkey;
	}
}
