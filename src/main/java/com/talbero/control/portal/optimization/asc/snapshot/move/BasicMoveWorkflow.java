/*
 * Holds a named, ordered sequence of operation types and a map from each operation type to its job
 * step state. The constructor copies both inputs, so later changes to the caller's list or map do
 * not reach the workflow. The list is exposed read-only through getOperations and iterator. Move
 * steps use the position of their operation in this list as their workflow index.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BasicMoveWorkflow extends AbstractIndexableObject implements IMoveWorkflow {

	public BasicMoveWorkflow(String inName, List<IAscOperationType> inOperationTypes, Map<IAscOperationType, CheJobStepStateEnum> inJobStepStates) {
		_name = inName;
		_operationTypes = Collections.unmodifiableList(new ArrayList<IAscOperationType>(inOperationTypes));
		// A null or empty map leaves the workflow with no states, so both lookups then return
		// null.
		if( inJobStepStates != null && !inJobStepStates.isEmpty() ){
			_jobStepStates.putAll(inJobStepStates);
		}
	}


	@Override
	public List<IAscOperationType> getOperations() {
		return _operationTypes;
	}

	@Override
	public CheJobStepStateEnum getJobStepStateEnum(@NotNull IAscOperationType inOperationType) {
		return _jobStepStates.get(inOperationType);
	}

	@Override
	@NotNull
	public Serializable getGkey() {
		return _name;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _name;
	}

	@Override
	public Iterator<IAscOperationType> iterator() {
		return _operationTypes.iterator();
	}

	/**
	 * Takes the first operation in list order whose name key equals the given name. Returns null
	 * when no operation matches, or when the matched operation has no mapped state.
	 */
	@Override
	public CheJobStepStateEnum getJobStepStateEnum(@NotNull String inOperationTypeName) {
		for( IAscOperationType t : _operationTypes ){
			if ( t.getNameKey().equals(inOperationTypeName)){
				return _jobStepStates.get(t);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "BasicMoveWorkflow{" +
				"_index=" + getIndex() +
				", _name='" + _name + '\'' +
				", _operationTypes=" + _operationTypes +
				'}';
	}

	private final String _name;
	private final List<IAscOperationType> _operationTypes;
	/**
	 * May hold keys that are not in _operationTypes. The lookup by type still finds them, but the
	 * lookup by name only reaches keys that are also in the list.
	 */
	private final Map<IAscOperationType, CheJobStepStateEnum> _jobStepStates = new HashMap<>();
}
