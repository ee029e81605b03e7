package com.talbero.control.portal.jsm;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobStepContext {

    /**
     * Option indicating job step occurs only 0 times in chain
     */
    public static final int OCCURS_NONE = 0;

    /**
     * Option indicating job step occurs only once in chain
     */
    public static final int OCCURS_ONCE = 1;

    /**
     * Option indicating job step occurs twice in chain
     */
    public static final int OCCURS_TWICE = 2;

	private JobStepRevisionReasonEnum _jobStepRevisionReason;
	private String                    _jobStepEstimatorId;
	private String                    _jobStepProviderId;
	private IJobStepEstimator         _jobStepEstimator;
	private IJobStepProvider          _jobStepProvider ;
	private CheInstructionTypeEnum    _currentJobStepModel;
	private CheInstructionTypeEnum    _ongoingJobStepModel;
	private JobExecutionOrderEnum     _currentJobStepExecutionOrder;
	private JobExecutionOrderEnum     _ongoingJobStepExecutionOrder;
	/**
	 * Both chains grow together in appendModelAndOrderToChain, so entry i of one pairs with entry
	 * i of the other, and entry 0 is the primary. The getters return these live lists.
	 */
	private List<JobExecutionOrderEnum>  _executionOrderChain;
	private List<CheInstructionTypeEnum> _jobStepModelChain;

	private IJobStepProjectionsProvider _jobStepProjectionsProvider;
	MultiKeyMap _waMap;
	/**
	 * Keyed by model and execution order. TWIN_BOTH is never used as a key here; see
	 * putJsmInstruction.
	 */
	MultiKeyMap _jsmInstructionMap;
	/**
	 * Work assignment key maps to (model, order) pairs, and each pair maps to an ordered
	 * projection list. addOrReplaceProjectionInMap replaces an existing entry for a job step
	 * rather than adding a second one.
	 */
	Map<Serializable, MultiKeyMap> _waProjectionsMap;
	/**
	 * Keyed by job step and execution order only, not by work assignment, so the last ownership
	 * written for that pair wins across all work assignments.
	 */
	MultiKeyMap _projectionOwnershipMap;
	private Date _jobStartTime;

	public JobStepRevisionReasonEnum getJobStepRevisionReason() {
		return _jobStepRevisionReason;
	}

	public void setJobStepRevisionReason(final JobStepRevisionReasonEnum inJobStepRevisionReason) {
		_jobStepRevisionReason = inJobStepRevisionReason;
	}

	/**
	 * Creates a job step context primed with a single job step model, its execution order and its
	 * work assignment. Further job step models are appended via appendModelToChain(*) or
	 * appendModelAndOrderToChain(*).
	 * 
	 * @param inWorkAssignment
	 * @param inJobType
	 * @param inPrimaryJobStepExecutionOrder
	 */
	public JobStepContext(final WorkAssignment inWorkAssignment, final CheInstructionTypeEnum inJobType, final JobExecutionOrderEnum inPrimaryJobStepExecutionOrder) {
		// The lists and maps are null until init runs, so it must precede the append and put.
		init();
		appendModelAndOrderToChain(inJobType, inPrimaryJobStepExecutionOrder);
		// Stored under the same model and order pair that getPrimaryWorkAssignment reads back.
		_waMap.put(inJobType, inPrimaryJobStepExecutionOrder, inWorkAssignment);
	}

	private void init() {
		_jobStepModelChain = new ArrayList<>();
		_executionOrderChain = new ArrayList<>();
		_waMap = new MultiKeyMap();
		_jsmInstructionMap = new MultiKeyMap();
		_waProjectionsMap = new HashMap<>();
		_projectionOwnershipMap = new MultiKeyMap();
	}

	/**
	 * This method can be used when all you have is a job step model and not an execution order for the job step model.
	 * Job steps appended via this method will have an implicit execution order of SINGLE.
	 * 
	 * @param inJobType
	 */
	public void appendModelToChain(final CheInstructionTypeEnum inJobType) {
		//When passing an append call with no order we assume there is no associated order.
		appendModelAndOrderToChain(inJobType, JobExecutionOrderEnum.SINGLE);
	}
	
	/**
	 * Use this method to append job step models to a chain.
	 * 
	 * @param inJobType - The job step model associated with the execution order
	 * @param inOrderType
	 */
	public void appendModelAndOrderToChain(final CheInstructionTypeEnum inJobType, final JobExecutionOrderEnum inOrderType) {
		_jobStepModelChain.add(inJobType);
		_executionOrderChain.add(inOrderType);
	}

	public WorkAssignment getPrimaryWorkAssignment() {
		return (WorkAssignment) _waMap.get(getPrimaryJobStepModel(), getPrimaryJobStepExecutionOrder());
	}

	public WorkInstruction getPrimaryWorkInstruction() {
		IJobStepModelInstruction instruction = null;
		// If first in TWIN_BOTH then we don't need to go to the 
		// jsmInstruction map for TWIN_BOTH since it doesn't exist
		if (!getPrimaryJobStepExecutionOrder().equals(JobExecutionOrderEnum.TWIN_BOTH)) {
			instruction = (IJobStepModelInstruction)_jsmInstructionMap.get(getPrimaryJobStepModel(), getPrimaryJobStepExecutionOrder());
		} else {
			instruction = (IJobStepModelInstruction)_jsmInstructionMap.get(getPrimaryJobStepModel(), JobExecutionOrderEnum.TWIN_FIRST);
		}

		// Returns null when the stored instruction is a drive instruction or any other non-work
		// kind.
		return (instruction != null && instruction instanceof WorkInstruction) ? (WorkInstruction) instruction : null;
	}

	public WorkInstruction getSecondaryWorkInstruction() {
		IJobStepModelInstruction instruction = null;
		// Null for any primary order other than the three twin orders, in which case the method
		// returns null.
		JobExecutionOrderEnum secondary = getSecondaryJobStepExecutionOrder(); 
		// If TWIN_BOTH then we don't need to go to the 
		// jsmInstruction map for TWIN_BOTH since it doesn't exist
		if (secondary != null) {
			if (!secondary.equals(JobExecutionOrderEnum.TWIN_BOTH)) {
				// The secondary instruction is looked up under the primary model, with only the
				// order changed.
				instruction = (IJobStepModelInstruction)_jsmInstructionMap.get(getPrimaryJobStepModel(), secondary);
			} else {
				// The secondary side of TWIN_BOTH resolves to TWIN_SECOND, while the primary
				// resolves to TWIN_FIRST, so a TWIN_BOTH pair reads its two instructions from
				// those two keys.
				instruction = (IJobStepModelInstruction)_jsmInstructionMap.get(getPrimaryJobStepModel(), JobExecutionOrderEnum.TWIN_SECOND);
			}
		}

		return (instruction != null && instruction instanceof WorkInstruction) ? (WorkInstruction) instruction : null;
	}
	
	public DriveInstruction getPrimaryDriveInstruction() {
		IJobStepModelInstruction instruction =  getJsmInstruction(getPrimaryJobStepModel(), getPrimaryJobStepExecutionOrder());

		return (instruction != null && instruction instanceof DriveInstruction) ? (DriveInstruction) instruction : null;
	}

	/**
	 * Replaces any assignment already held for the same model and order.
	 */
	public void putWorkAssignment(final CheInstructionTypeEnum inInstructionId, final JobExecutionOrderEnum inJobExecutionOrderEnum, final WorkAssignment inWorkAssignment) {
		_waMap.put(inInstructionId, inJobExecutionOrderEnum, inWorkAssignment);
	}

	@Nullable
	public WorkAssignment getWorkAssignment(final CheInstructionTypeEnum inInstructionId, final JobExecutionOrderEnum inJobExecutionOrderEnum) {
		return (WorkAssignment)_waMap.get(inInstructionId, inJobExecutionOrderEnum);
	}

	@SuppressWarnings("unchecked")
	public Collection<WorkAssignment> getAllWorkAssignments() {
		// The values come back in map order, not chain order.
		return _waMap.values();
	}

	public void putJsmInstruction(final CheInstructionTypeEnum inInstructionId, final JobExecutionOrderEnum inJobExecutionOrderEnum, final IJobStepModelInstruction inWorkInstruction) {
		// Transform a twin both into a twin first for this key
		if (inJobExecutionOrderEnum.equals(JobExecutionOrderEnum.TWIN_BOTH)) {
			_jsmInstructionMap.put(inInstructionId, JobExecutionOrderEnum.TWIN_FIRST, inWorkInstruction);
		} else {
			_jsmInstructionMap.put(inInstructionId, inJobExecutionOrderEnum, inWorkInstruction);
		}	
	}

	@Nullable
	public IJobStepModelInstruction getJsmInstruction(final CheInstructionTypeEnum inInstructionId, final JobExecutionOrderEnum inJobExecutionOrderEnum) {
		if (JobExecutionOrderEnum.TWIN_BOTH.equals(inJobExecutionOrderEnum)) {
				// Note that twin_both is not contained in this map for a twin. See putJsmInstruction.
				return (IJobStepModelInstruction)_jsmInstructionMap.get(inInstructionId, JobExecutionOrderEnum.TWIN_FIRST);
		} else {
				return (IJobStepModelInstruction)_jsmInstructionMap.get(inInstructionId, inJobExecutionOrderEnum);
		}
	}

	public Collection<IJobStepModelInstruction> getAllJsmInstructions() {
		return _jsmInstructionMap.values();
	}

	/**
	 * @param inWorkAssignmentGKey
	 * @param inInstructionEnum
	 * @param inJobExecutionOrderEnum
	 * @param inProjectionList
	 */
	public void addOrReplaceProjectionInMap(final Serializable inWorkAssignmentGKey, //
											final CheInstructionTypeEnum inInstructionEnum, //
	                                        final JobExecutionOrderEnum inJobExecutionOrderEnum, //
	                                        final List<IJobStepProjection> inProjectionList) {
		for (IJobStepProjection projection : inProjectionList) {
			// Re-read on every pass, because the previous iteration may have created this map.
			final MultiKeyMap projectionMap = _waProjectionsMap.get(inWorkAssignmentGKey);
			//Setting up the optional next projection that the new projection should be added before
			IJobStepProjection optionalNextProjection = null;
			if (projectionMap != null) {
				@SuppressWarnings("unchecked")
				final List<IJobStepProjection> projections = (List<IJobStepProjection>) //
						projectionMap.get(inInstructionEnum, inJobExecutionOrderEnum);
				// A position is searched for only when the job step is new to the stored list.
				// Existing job steps are replaced in place by the call below.
				if (projections != null && !projections.isEmpty() &&
					!containsJobStep(projections, projection.getJobStep())) {
					//The new jsp is added right before the first jsp from the given list, starting at the current one,
					//whose job step is already present in the stored projections
					for (int j = inProjectionList.lastIndexOf(projection); j < inProjectionList.size(); j++) {
						IJobStepProjection item = inProjectionList.get(j);
						if (containsJobStep(projections, item.getJobStep())) {
							optionalNextProjection = item;
							break;
						}
					}
				}
			}
			//Update or add the JobStepProjection
			addOrReplaceProjectionInMap(inWorkAssignmentGKey, inInstructionEnum, inJobExecutionOrderEnum, //
			                            JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER, //
										projection, optionalNextProjection);
		}
	}

	/**
	 * The last call wins for a given job step and order, whatever the work assignment.
	 */
	public void setProjectionOwnership(final CheJobStepStateEnum inJobStep , final JobExecutionOrderEnum inJobExecutionOrderEnum , final JobStepProjectionRequestTypeEnum inOwnershipTypeEnum ) {
		if ( _projectionOwnershipMap.get(inJobStep, inJobExecutionOrderEnum) != null) {
			_projectionOwnershipMap.remove(inJobStep, inJobExecutionOrderEnum);
		}
		_projectionOwnershipMap.put(inJobStep, inJobExecutionOrderEnum, inOwnershipTypeEnum);
	}
	/**
	 * @param inWorkAssignmentGKey
	 * @param inInstructionEnum
	 * @param inJobExecutionOrderEnum
	 * @param inOwnershipTypeEnum
	 * @param inProjection
	 */
	public void addOrReplaceProjectionInMap(final Serializable inWorkAssignmentGKey, 
	                                        final CheInstructionTypeEnum inInstructionEnum, //
	                                        final JobExecutionOrderEnum inJobExecutionOrderEnum, //
                                            final JobStepProjectionRequestTypeEnum inOwnershipTypeEnum, //
	                                        final IJobStepProjection inProjection) {
		// With no next projection, a job step not yet stored is appended at the end.
		addOrReplaceProjectionInMap(inWorkAssignmentGKey, inInstructionEnum, inJobExecutionOrderEnum, inOwnershipTypeEnum, inProjection, null);
	}

	/**
	 * @param inWorkAssignmentGKey
	 * @param inInstructionEnum
	 * @param inJobExecutionOrderEnum
	 * @param inOwnershipTypeEnum
	 * @param inProjection
	 * @param inNextProjection
	 */
	public void addOrReplaceProjectionInMap(final Serializable inWorkAssignmentGKey, //
											final CheInstructionTypeEnum inInstructionEnum, //
											final JobExecutionOrderEnum inJobExecutionOrderEnum, //
											final JobStepProjectionRequestTypeEnum inOwnershipTypeEnum, //
											final IJobStepProjection inProjection, //
	                                        @Nullable final IJobStepProjection inNextProjection) {
		// The per-work-assignment map and the per-key list are created on first use.
		MultiKeyMap projectionMap = _waProjectionsMap.get(inWorkAssignmentGKey);
		if (projectionMap == null) {
			projectionMap = new MultiKeyMap();
			_waProjectionsMap.put(inWorkAssignmentGKey, projectionMap);
		}
		//For WA's, ensuring the projections are not duplicated and if duplicate occurrence, with the new updated projection replacing the older one
		@SuppressWarnings("unchecked")
		List<IJobStepProjection> projections = (List<IJobStepProjection>)projectionMap.get(inInstructionEnum, inJobExecutionOrderEnum);
		if (projections == null) {
			projections = new ArrayList<>();
			projectionMap.put(inInstructionEnum, inJobExecutionOrderEnum, projections);
		}
		//Adding the very first job step projection or adding-replacing
		if (projections.isEmpty()) {
			projections.add(inProjection);
		} else {
			// Replacement keeps the old position. Example: stored [A, B, C] and a new B'. Index is
			// 1, adding there gives [A, B', B, C], and removing index 2 drops the old B, leaving
			// [A, B', C].
			int index = findJobStepProjectionIndex(projections, inProjection.getJobStep());
			if (index == -1) {
				// There's no jsp with this type so we will add this jsp before
				// inNextProjection if possible - inNextProjection should be
				// the next jsp in jspList that is a jsp type that is part of the projections list.
				if (inNextProjection != null) {
					// If the next projection's job step is also absent, index stays -1 and the
					// projection is appended.
					index = findJobStepProjectionIndex(projections, inNextProjection.getJobStep());
				}
				
				if (index >= 0) {
					// inNextProjection was found in the projections list
					projections.add(index, inProjection);
				} else {
					// We can't find where it should go so add at end
					projections.add(inProjection);
				}
			} else {
				// Add it at the current location and delete previous one
				projections.add(index, inProjection);
				// Make sure any old one is removed 
				projections.remove(index + 1);
			}
		}		                                            
		// Ownership is recorded on every call, replacements included, and overwrites any earlier
		// owner for this job step and order.
		setProjectionOwnership(inProjection.getJobStep(), inJobExecutionOrderEnum,inOwnershipTypeEnum);											
	}

	public List<IJobStepProjection> getProjectionsFromMap(Serializable inWorkAssignmentGKey, //
	                                                      CheInstructionTypeEnum inInstructionTypeEnum, //
	                                                      JobExecutionOrderEnum inJobExecutionOrderEnum) {
		List<IJobStepProjection> result = null;
		if (_waProjectionsMap.get(inWorkAssignmentGKey) != null) {
			@SuppressWarnings("unchecked")
			final List<IJobStepProjection> projections = (List<IJobStepProjection>) //
					_waProjectionsMap.get(inWorkAssignmentGKey).get(inInstructionTypeEnum, inJobExecutionOrderEnum);
			result = projections;
		}
		// The empty result is immutable. A non-empty result is the stored list itself, so changes
		// to it alter this context.
		return (result != null) ? result : (Collections.<IJobStepProjection>emptyList());
	}

	/**
	* @param inWorkAssignmentGKey the work assignment key
	* @param inCheInstructionTypeEnum the instruction type
	* @return Collection of all job step projections that we have cached into the context for this work assignment and instruction type
	*/
	public Collection<IJobStepProjection> getAllProjectionsFor(final Serializable inWorkAssignmentGKey, final CheInstructionTypeEnum inCheInstructionTypeEnum) {
		Collection<IJobStepProjection> result = new ArrayList<IJobStepProjection>();
		MultiKeyMap subMap =  _waProjectionsMap.get(inWorkAssignmentGKey);
		if (subMap != null ) {
			// Builds a new list by appending the per-order lists in the sequence getEnumList
			// returns. Orders with no entry are skipped.
			for (Object order : JobExecutionOrderEnum.getEnumList()) {
				@SuppressWarnings("unchecked")
				Object subList = subMap.get(inCheInstructionTypeEnum, (JobExecutionOrderEnum)order );
				if (subList instanceof  List<?>) {
					result.addAll( (List<IJobStepProjection>) subList );
				}
			}
		}
		return result;
	}

    public IJobStepProvider getJobStepProvider() {
        return _jobStepProvider;
    }

    /**
     * Note: to be used within extensions for setting up the job step provider
     * @param inJobStepProviderExtension
     * @throws BizViolation
     */
    public void setJobStepProvider(IExtension inJobStepProviderExtension) throws BizViolation {
        //Extract a job step provider extension instance
        // and store it in the job step context
        IExtensionClassProvider extensionClassProvider =
                (IExtensionClassProvider)PortalApplicationContext.getBean("extensionClassProvider");
        // If the instance is not an IJobStepProvider, nothing changes and no error is raised. The
        // previous provider and id stay in place.
        Object extensionInstance = extensionClassProvider.getExtensionClassInstance(inJobStepProviderExtension);
        if (extensionInstance instanceof IJobStepProvider) {
            _jobStepProviderId = inJobStepProviderExtension.getExtensionName();
            _jobStepProvider = (IJobStepProvider) extensionInstance;
            // Gives the provider a back-reference so it can read this context.
            _jobStepProvider.setJobStepContext(this);
        }
    }

    public IJobStepEstimator getJobStepEstimator() {
        return _jobStepEstimator;
    }
    
    /**
     * Note: to be used within extensions for setting up the job step estimator
     * @param inJobStepEstimatorExtension
     * @throws BizViolation
     */
    public void setJobStepEstimator(IExtension inJobStepEstimatorExtension) throws BizViolation {
        //Extract a job step estimator extension instance
        // and store it in the job step context
        IExtensionClassProvider extensionClassProvider =
                (IExtensionClassProvider)PortalApplicationContext.getBean("extensionClassProvider");
        // If the instance is not an IJobStepEstimator, the previous estimator and id stay and no
        // error is raised.
        Object extensionInstance = extensionClassProvider.getExtensionClassInstance(inJobStepEstimatorExtension);
        if (extensionInstance instanceof IJobStepEstimator) {
            _jobStepEstimatorId = inJobStepEstimatorExtension.getExtensionName();
            _jobStepEstimator = (IJobStepEstimator) extensionInstance;
            _jobStepEstimator.setJobStepContext(this);
        }
    }
    
    public String getJobStepEstimatorId() {
        return _jobStepEstimatorId;
    }

    public void setJobStepEstimatorId(final String inJobStepEstimatorId) {
        _jobStepEstimatorId = inJobStepEstimatorId;
    }

    public String getJobStepProviderId() {
        return _jobStepProviderId;
    }

    public void setJobStepProviderId(final String inJobStepProviderId) {
        _jobStepProviderId = inJobStepProviderId;
    }

    public Date getJobStartTime() {
        return _jobStartTime;
    }

    public void setJobStartTime(Date inJobStartTime) {
        _jobStartTime = inJobStartTime;
    }

    public CheInstructionTypeEnum getCurrentJobStepModel() {
        return _currentJobStepModel;
    }

    public void setCurrentJobStepModel(final CheInstructionTypeEnum inCurrentJobStepModel) {
        this._currentJobStepModel = inCurrentJobStepModel;
    }

    public CheInstructionTypeEnum getOngoingJobStepModel() {
        return _ongoingJobStepModel;
    }

    public void setOngoingJobStepModel(final CheInstructionTypeEnum inOngoingJobStepModel) {
        _ongoingJobStepModel = inOngoingJobStepModel;
    }

    public CheInstructionTypeEnum getLastModelInChain() {
        // Throws IndexOutOfBoundsException on an empty chain. The constructor always appends one
        // model, so this happens only if the live list was emptied.
        return _jobStepModelChain.get(_jobStepModelChain.size() - 1);
    }

    public CheInstructionTypeEnum getPrimaryJobStepModel() {
    	return !_jobStepModelChain.isEmpty() ? _jobStepModelChain.get(0) : null;
    }
    
    public List<CheInstructionTypeEnum> getJobStepModelChain() {
    	return _jobStepModelChain;
    }

    public List<JobExecutionOrderEnum> getExecutionOrderChain() {
    	return _executionOrderChain;
    }

    public JobStepProjectionRequestTypeEnum getOwnershipEnumForJobStepType(final CheJobStepStateEnum inJobStepStateEnum, final JobExecutionOrderEnum inJobExecutionOrderEnum) {
        return (JobStepProjectionRequestTypeEnum)_projectionOwnershipMap.get(inJobStepStateEnum, inJobExecutionOrderEnum);
    }

    /**
     * Check whether a job step model is included in this chain.
     * 
     * @param inJobType
     */
    public boolean containsModel(final CheInstructionTypeEnum inJobType) {
    	return _jobStepModelChain.contains(inJobType);
    }

    /**
     * Find out how many times a given job step model occurs in this chain.
     * 
     * @param inJobStepModel
     */
    public int occurrenceOfModel(@NotNull final CheInstructionTypeEnum inJobStepModel) {
        // The count can exceed OCCURS_TWICE, since the constants only name 0, 1 and 2. Example:
        // chain [X, Y, X] gives 2 for X.
        int occurrence = OCCURS_NONE;
        for (CheInstructionTypeEnum jobStepModel : _jobStepModelChain) {
            occurrence = inJobStepModel.equals(jobStepModel) ? occurrence + 1 : occurrence;
        }
        return occurrence;
    }
    
    public JobExecutionOrderEnum getPrimaryJobStepExecutionOrder() {
        return !_executionOrderChain.isEmpty() ? _executionOrderChain.get(0) : null;
    }

    public JobExecutionOrderEnum getSecondaryJobStepExecutionOrder() {
        JobExecutionOrderEnum primary = getPrimaryJobStepExecutionOrder();
        // Throws NullPointerException if the chain's first order is null. TWIN_FIRST and
        // TWIN_SECOND map to each other, TWIN_BOTH maps to itself, and every other order yields
        // null.
        if (primary.equals(JobExecutionOrderEnum.TWIN_SECOND)) {
            return JobExecutionOrderEnum.TWIN_FIRST;
        } else if (primary.equals(JobExecutionOrderEnum.TWIN_FIRST)) {
            return JobExecutionOrderEnum.TWIN_SECOND;
        } else if (primary.equals(JobExecutionOrderEnum.TWIN_BOTH)) {
            return primary;
        }
        return  null;
    }

	@Deprecated
	public Serializable getWaGKey() {
    	// Looks up the primary work assignment twice; both calls read the same map entry.
    	return (getPrimaryWorkAssignment() != null) ? getPrimaryWorkAssignment().getPrimaryKey() : null;
    }

	@Deprecated
	public CheInstructionTypeEnum getJobType() {
		return getCurrentJobStepModel();
	}
	
	@Deprecated
    public Serializable getWiGKey() {
    	return (getPrimaryWorkInstruction() != null) ? getPrimaryWorkInstruction().getPrimaryKey() : null;
    }

	public IJobStepProjectionsProvider getJobStepProjectionsProvider() {
		return _jobStepProjectionsProvider;
	}

	public void setJobStepProjectionsProvider(  //
            final IJobStepProjectionsProvider inJobStepProjectionsProvider) {
		_jobStepProjectionsProvider = inJobStepProjectionsProvider;
	}

	public JobExecutionOrderEnum getCurrentJobStepExecutionOrder() {
		return _currentJobStepExecutionOrder;
	}

	public void setCurrentJobStepExecutionOrder(final JobExecutionOrderEnum inCurrentJobStepExecutionOrder) {
		_currentJobStepExecutionOrder = inCurrentJobStepExecutionOrder;
	}

	public JobExecutionOrderEnum getOngoingJobStepExecutionOrder() {
		return _ongoingJobStepExecutionOrder;
	}

	public void setOngoingJobStepExecutionOrder(final JobExecutionOrderEnum inOngoingJobStepExecutionOrder) {
		_ongoingJobStepExecutionOrder = inOngoingJobStepExecutionOrder;
	}

	/**
	 * @param inJobStepProjections
	 * @param inJobStep
	 */
	public static final boolean containsJobStep(final List<? extends IJobStepProjection> inJobStepProjections, //
												 @NotNull final CheJobStepStateEnum inJobStep) {
		return (findJobStepProjectionIndex(inJobStepProjections, inJobStep) >= 0);
	}

	/**
	 * @param inJobStepProjections
	 * @param inJobStep
	 */
	private static int findJobStepProjectionIndex(final List<? extends IJobStepProjection> inJobStepProjections, //
	                                               @NotNull final CheJobStepStateEnum inJobStep) {
		if (inJobStepProjections != null) {
			for (IJobStepProjection projection : inJobStepProjections) {
				// The comparison starts from inJobStep, so it must be non-null. Projections whose
				// job step is null, such as CachedJobStepProjection, never match.
				if (inJobStep.equals(projection.getJobStep())) {
					// lastIndexOf returns the last element equal to the match. That differs from
					// the loop position only when an equal projection appears again later in the
					// list.
					return inJobStepProjections.lastIndexOf(projection);
				}
			}
		}
		return -1;
	}

}
