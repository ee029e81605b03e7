package com.talbero.control.business.model;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"rawtypes", "CanBeFinal"})
public class ControlManagerPea extends ArgoControlManagerPea implements IControlManager {

    /**
     * Role of a CHE in the move history of a work instruction.
     */
    private enum CheMoveRoleTypeEnum {FETCH, CARRY, PUT};
    private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	/**
	 * This function reverts the work queue for mutually interleaved jobs.
	 * 1. Get the list of WIs based on the WQKey of the primary job
	 * 2. For each WI, get the relevant UPU events
	 * 3. For each change, go back to the value it had before the change
	 * 4. Revert the changes made to both fields in one shot
	 */
	 @Override
	 public void splitWorkQueue(@NotNull MessageCollector inOutMessageCollector, @NotNull WorkQueue inPrimaryBargeWorkQueue, @NotNull WorkInstruction inStartingWI) {

	 	//Get the WorkInstruction List in order of sequence in that workQueue
		List<WorkInstruction> primaryBargeWIs = ControlUtils.findPlannedNotDispatchedWIsForWorkQueue(inPrimaryBargeWorkQueue);

		// An empty queue or a starting WI missing from it is reported to the collector and nothing
		// is changed.
		if (primaryBargeWIs.isEmpty()) {
			inOutMessageCollector.appendMessage(BizFailure.create("No work instructions found in the primary barge's workQueue with WQGkey: " + inPrimaryBargeWorkQueue.getWqGkey()));
			return;
		}
		//Find the index for the given starting WI
		int startingIndex = primaryBargeWIs.indexOf(inStartingWI);
		if (startingIndex < 0) {
			inOutMessageCollector.appendMessage(BizFailure.create
					(String.format("Starting work instruction with WI-GKey: %s is not found in the primary barge's workQueue ", inStartingWI.getWiGkey())));
			return;
		}
		//Set the unit finder
		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");

		//Process each work instruction from the starting index till the end
		int revertedWICounter = 0;
		for (int i = startingIndex; i < primaryBargeWIs.size(); i++) {
			WorkInstruction wi = primaryBargeWIs.get(i);
			Container container = wi.getContainer();
			if (container != null) {

				//Get the current workshift
				WorkShift currentWorkShift = inPrimaryBargeWorkQueue.getEffectiveWorkShift(ArgoUtils.timeNow());
				if (currentWorkShift != null) {
					//Get the unit for container
					Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), container);
					if (unit != null) {
						//Get the recently made changes in last UPU
						List<Event> eventList = ControlUtils.getUnitPropertyUpdateEventsForUnit(unit);
						if (!eventList.isEmpty()) {
							// Sorts newest first, so index 0 is the latest UPU event. Only that
							// latest event is undone, not the earlier ones.
							Collections.sort(eventList, new Comparator<Event>() {
								@Override
								public int compare(@NotNull Event inEvent1, @NotNull Event inEvent2) {
									return inEvent2.getEventTime().compareTo(inEvent1.getEventTime());
								}
							});
							Event recentUnitPropertyUpdateEvent = eventList.get(0);
							// Process this change only if it was made during the current WorkShift or later
							if (recentUnitPropertyUpdateEvent.getEventTime().before(currentWorkShift.getWorkshiftStartTime())) {
								if (LOGGER.isTraceEnabled()) {
									LOGGER.trace(String.format("Skipping changes as the latest event date %s is before the current Work Shift > %s < 's starting time %s",
											recentUnitPropertyUpdateEvent.getEventTime(), currentWorkShift.toString(), currentWorkShift.getWorkshiftStartTime()));
								}
							} else {
								Set eventFields = recentUnitPropertyUpdateEvent.getFieldChanges();
								// Check the changes made. If it involves WI_SEQUENCE, revert it
								// If it involves the WQ PKey, revert it to the previous WorkQueue
								for (Object change : eventFields) {
									if (!(change instanceof EventFieldChange)) {
										LOGGER.error("Recent change is not type of event field change");
										continue;
									}
									String changedMetafieldId = ((EventFieldChange) change).getMetafieldId();
									String previousValue = ((EventFieldChange) change).getPrevVal();
									// A change with no previous value has nothing to go back to,
									// so that field is skipped.
									if (previousValue == null) {
										continue;
									}
									// Both fields may change in the same event. Each matching
									// change is saved on its own, so a sequence and a queue change
									// are both undone.
									if (MovesField.WI_SEQUENCE.getFieldId().equals(changedMetafieldId)) {
										wi.setFieldValue(MovesField.WI_SEQUENCE, previousValue);
										HibernateApi.getInstance().save(wi);
									}
									if (MovesField.WI_WQ_PKEY.getFieldId().equals(changedMetafieldId)) {
										// The previous value is parsed as a long and looked up as
										// a pkey. A non-numeric value throws
										// NumberFormatException.
										WorkQueue previousWQ = getControlFinder().findWorkQueueByGkeyOrPkey(null, Long.parseLong(previousValue));
										if (previousWQ == null) {
											inOutMessageCollector.appendMessage(MessageLevel.SEVERE, ControlPropertyKeys.FAILED_TO_REVERT_INTERLEAVED_WQ, null, new Object[]{inPrimaryBargeWorkQueue.getWqName(), previousValue});
											LOGGER.error(String.format("Failed to revert as previous WorkQueue with WQ-PKey: %s is not found", previousValue));
											// Returns at once: later WIs are not processed, and
											// the final flush and count log are skipped.
											return;
										}
										if (LOGGER.isTraceEnabled()) {
											LOGGER.trace(String.format("Reverting the WorkQueue for > %s <  from %s to %s", wi.toString(), inPrimaryBargeWorkQueue.toString(), previousWQ.toString()));
										}
										// The pkey and the WorkQueue reference are set together so
										// the two stay consistent.
										wi.setFieldValue(MovesField.WI_WQ_PKEY, previousValue);
										wi.setFieldValue(MovesField.WI_WORK_QUEUE, previousWQ);
										HibernateApi.getInstance().save(wi);
									}
								}
								// Counts every WI whose latest event fell in the current shift,
								// even if neither field was among its changes.
								revertedWICounter++;
							}
						}
					}
				}
			}
		}
		HibernateApi.getInstance().flush();
		if(revertedWICounter > 0 && LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Reverted total of %s work instructions to their original WQ", revertedWICounter));
		}
	}


	@SuppressWarnings({"UnusedDeclaration"})
	private static int resetBargeRatio(int inRatio, boolean inIsPrimaryBarge) {
		// Caps the ratio at 12, e.g. 15 becomes 12 and 7 stays 7. The flag only picks the "First"
		// or "Second" wording in the log.
		if (inRatio > 12) {
			String logMessage = inIsPrimaryBarge ? "First" : "Second";
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s barge's ratio %s is greater than 12. Resetting it to 12", logMessage, inRatio));
			}
			return 12;
		}
		return inRatio;
	}


	/**
	 * True if the WI pick location is also a transfer zone.
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	private static boolean isLocatedInTz(WorkInstruction inWorkInstruction) {
    	LocPosition fromPosition = inWorkInstruction.getWiFromPosition();
        // True only if the from-position is a transfer zone and the unit's last known position is
        // that same position.
        return fromPosition.isTransferZone() &&
            fromPosition.isSamePosition(inWorkInstruction.getWiUfv().getUfvLastKnownPosition());
    }

    @Override
    public DriveInstruction findOrCreateDriveInstructionFor(@NotNull Che inChe, @NotNull LocPosition inPosition, @NotNull
        DriveInstructionTypeEnum inType) {
        return DriveInstruction.findOrCreateDriveInstructionToPosition(
            inChe, inPosition, inType);
    }

    @Override
    public void advanceCheJobStepState(
            @NotNull Che inChe,
            @Nullable CheJobStepStateEnum inExpectedCurStep,
            @NotNull CheJobStepStateEnum inNewStep) throws BizViolation {

        // A null expected step gives an empty list, which the list overload treats as "any current
        // step is acceptable".
        List<CheJobStepStateEnum> expectedCurStepList = new ArrayList<>();
        if (inExpectedCurStep != null) {
            expectedCurStepList.add(inExpectedCurStep);
        }
        advanceCheJobStepState(inChe, expectedCurStepList, inNewStep);
    }

    @Override
    public void advanceCheJobStepState(
            @NotNull Che inChe,
            @NotNull List<CheJobStepStateEnum> inExpectedCurStepList,
            @NotNull CheJobStepStateEnum inNewStep) throws BizViolation {

        // Setting the current step again is a no-op and leaves the transition and last-time stamps
        // untouched.
        if (inChe.getCheJobStepStateEnum() == inNewStep) {
            LOGGER.debug("advanceCheJobStepState() ignored attempt to change to " + inNewStep.getName() + " which was already current for " + inChe);
            return;
        }

        // The check applies only when expected steps are given and the current step is not one of
        // them. A current step that equals or comes before any expected step still passes, which
        // allows steps to be skipped forward.
        if (!inExpectedCurStepList.isEmpty() && !inExpectedCurStepList.contains(inChe.getCheJobStepStateEnum())) {
            // allow the update if the current step equals or comes before one of the expected steps
            boolean allowUpdate = false;
            for (CheJobStepStateEnum inExpectedCurStep : inExpectedCurStepList) {
                if (ControlUtils.cheJobStepStateEqualsOrComesBefore(inChe.getCheJobStepStateEnum(), inExpectedCurStep)) {
                    // was previous skipping some steps, but still a valid progression
                    LOGGER.debug("advanceCheJobStepState() allowed skipping from " + inChe.getCheJobStepStateEnum().getName()
                            + " to " + inNewStep.getName() + ", " + inChe);
                    allowUpdate = true;
                    break;
                }
            }
            // A rejected transition is only logged. No BizViolation is thrown and the CHE is not
            // saved.
            if (!allowUpdate) {
                LOGGER.error("advanceCheJobStepState() did NOT change from " + inChe.getCheJobStepStateEnum().getName()
                        + " to " + inNewStep.getName() + ", only allowed from "
                        + ControlUtils.getCheJobStepStateEnumNames(inExpectedCurStepList) + ", "
                        + ControlUtils.describeChe(inChe));
                return;
            }
        }
        LOGGER.debug("JobStepState " + inChe.getCheJobStepStateEnum().getName() + " >> " + inNewStep.getName() + ", " + inChe);
        inChe.setCheJobStepStateEnum(inNewStep);
        // One timestamp is shared so the transition time and the last time are equal.
        Date now = ArgoUtils.timeNow();
        inChe.setCheLastJobstepTransition(now);
        inChe.setCheLastTime(now);
        _persister.saveOrUpdateEntity(inChe);
    }

    @Override
    public void advanceDiStatusForWa(
            @NotNull WorkAssignment inWorkAssignment, @Nullable DriveInstructionStatusEnum inExpectedCurStatus, @NotNull DriveInstructionStatusEnum inNewStatus)
            throws BizViolation {
        DriveInstruction di = DriveInstruction.findBy(inWorkAssignment);
        // A WA with no drive instruction is silently ignored.
        if (di == null) {
            LOGGER.debug("No DriveInstruction found for " + inWorkAssignment.describeWa());
            return;
        }
        // Validity is judged against the order of DriveInstructionStatusEnum.getEnumList().
        if (isValidTransitionToNewOrderedState(di.getDiStatus(), inExpectedCurStatus, inNewStatus, ControlUtils.describeDi(di), DriveInstructionStatusEnum.getEnumList())) {
            di.setDiStatus(inNewStatus);
            _persister.saveOrUpdateEntity(di);
        }
    }

    @Override
    public void rollBackDispatchedWisIfSafe(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis) {
        if (inWis.isEmpty()) {
            LOGGER.warn("rollBackDispatchedWisIfSafe() invoked with empty WI list");
            return;
        }
        for (WorkInstruction wi : inWis) {
            // WIs already being carried or with carry/put complete are never touched.
            if (wi.isBeingCarried() || wi.isCarryOrPutComplete()) {
                LOGGER.info("rollBackDispatchedWisIfSafe() skipping " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
            } else {
                // Only an automated yard crane WI at CARRY_READY has its stage reset. Every other
                // stage keeps its stage, but the dispatch fields and the CHE history are still
                // cleared below.
                if (inChe.isAutomatedYardCrane() && wi.getWiMoveStage() == WiMoveStageEnum.CARRY_READY) {
                    // automated yard crane WI that reached CARRY_READY goes back to Planned
                    LOGGER.info("Rolling back MoveStage " + wi.getWiMoveStage().getName() + " >> " + WiMoveStageEnum.PLANNED.getName() + ", " + wi.describeWi());
                    wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
                } else {
                    LOGGER.info("Not rolling back " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                }
                ControlUtils.clearWiDispatchFields(inChe, wi);
                ControlUtils.clearCheOffWiHistory(inChe, wi);
                _persister.saveOrUpdateEntity(wi);
            }
        }
    }

    @Override
    public void systemBypassWis(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis) {
        for (WorkInstruction wi : inWis) {
            // A user BYPASS is kept rather than replaced by SYSTEM_BYPASS. A WI already at
            // SYSTEM_BYPASS is set and saved again.
            if (wi.getWiSuspendState() == WiSuspendStateEnum.BYPASS) {
                LOGGER.info("Not Marking SystemBypassed (already bypassed) " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
            } else {
                LOGGER.info("Marking SystemBypassed " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
                _persister.saveOrUpdateEntity(wi);
            }
        }
    }

    @Override
    public void systemBypassIncompleteWis(@NotNull Che inChe, @NotNull List<WorkInstruction> inWis) {
        for (WorkInstruction wi : inWis) {
            // Complete moves and the discharge cases excluded below are skipped before the suspend
            // state is looked at.
            if (!allowSystemBypassBasedOnWiMoveStage(inChe, wi)) {
                LOGGER.info("Not marking System-Bypassed " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                continue;
            }
            if (wi.getWiSuspendState() == WiSuspendStateEnum.BYPASS) {
                LOGGER.info("Not marking System-Bypassed (already user-bypassed) " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
            } else {
                LOGGER.info("Marking System-Bypassed " + wi.getWiMoveStage().getName() + " " + wi.describeWi());
                wi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
                _persister.saveOrUpdateEntity(wi);
            }
        }
    }

    private boolean allowSystemBypassBasedOnWiMoveStage(Che inChe, WorkInstruction inWi) {
        if (inWi.isWiMoveComplete()) {
            return false;
        } else {
            // For vessel discharges, an SC may be bypassed only after the WI has passed PLANNED
            // and FETCH_UNDERWAY, and an ITV only while the WI is being carried. Any other CHE
            // kind or move kind is allowed.
            if (inWi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
                if (CheKindEnum.SC.equals(inChe.getCheKindEnum())) {
                    return inWi.getWiMoveStage() != WiMoveStageEnum.PLANNED && inWi.getWiMoveStage() != WiMoveStageEnum.FETCH_UNDERWAY;
                } else if (inChe.isItv()) {
                    return inWi.isBeingCarried();
                }
            }
            return true;
        }
    }

    @Override
    public void setSingleCarryTwinLiftFlags(@NotNull List<WorkInstruction> inWis) {
        for (WorkInstruction wi : inWis) {
            LOGGER.info("Change twin flags for Carry WI to Twin Put only: " + wi.describeWi());
            // Every WI is set to carry singly and put as a twin, whatever its current flags are.
            wi.updateWiTwinIntendedCarry(false);
            wi.updateWiTwinIntendedPut(true);
            _persister.saveOrUpdateEntity(wi);
        }
    }

    @Override
    public void deTwinWis(@NotNull List<WorkInstruction> inWis) throws BizViolation {
        getUnitManager().deTwinWis(inWis);
    }

    @Override
    public void advanceWiMoveStageForWa(
            @NotNull WorkAssignment inWorkAssignment,
            @Nullable WiMoveStageEnum inExpectedCurMoveStage, @NotNull WiMoveStageEnum inNewMoveStage) {
        for (WorkInstruction wi : ControlUtils.listWisForWa(inWorkAssignment)) {
            advanceWiMoveStage(wi, inExpectedCurMoveStage, inNewMoveStage);
        }
        // Flushes once after all WIs of the WA are advanced. Rejected transitions are simply not
        // applied.
        _hibernateApi.flush();
    }

    @Override
    public void advanceWiMoveStage(
            @NotNull WorkInstruction inWorkInstruction,
            @Nullable WiMoveStageEnum inExpectedCurMoveStage, @NotNull WiMoveStageEnum inNewMoveStage) {
        // Uses the same ordered-state rule as drive instructions, with
        // WiMoveStageEnum.getEnumList() as the order.
        if (isValidTransitionToNewOrderedState(inWorkInstruction.getWiMoveStage(), inExpectedCurMoveStage, inNewMoveStage,
                inWorkInstruction.describeWi(), WiMoveStageEnum.getEnumList())) {
            inWorkInstruction.updateWiMoveStage(inNewMoveStage);
            _persister.saveOrUpdateEntity(inWorkInstruction);
        }
    }

    /**
     * Based on the WorkAssignment Che, sets the history fetch/carry/put CHEs of the assignment's WIs on lift.
     * An automated yard crane becomes the put CHE (and fetch/carry CHE where not yet set);
     * a QC becomes the fetch CHE for discharges and the put CHE for loads.
     */
    @Override
    public void updateHistoryChesForLift(@NotNull WorkAssignment inWorkAssignment) {
        Che che = inWorkAssignment.getWorkassignmentChe();
        // A WA with no CHE leaves the history untouched.
        if (che == null) {
            return;
        }

        CheKindEnum cheKind = che.getCheKindEnum();
        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        for (WorkInstruction wi : wis) {
            // The automated yard crane check comes before the kind check. Fetch and carry are
            // filled only when still empty, while put is always overwritten.
            if (che.isAutomatedYardCrane()) {
                if (wi.getMvhsFetchCheId() == null) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.FETCH);
                }
                if (wi.getMvhsCarryCheId() == null) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.CARRY);
                }
                setHistoryChe(wi, che, CheMoveRoleTypeEnum.PUT);
            } else if (cheKind == CheKindEnum.QC) {
                if (wi.getWiMoveKind() == WiMoveKindEnum.VeslDisch) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.FETCH);
                } else if (wi.getWiMoveKind() == WiMoveKindEnum.VeslLoad) {
                    setHistoryChe(wi, che, CheMoveRoleTypeEnum.PUT);
                }
            }
        }
    }

    // Change the history carry che to this reported carry che.
    @Override
    public void updateHistoryChesForCarry(@NotNull WorkAssignment inWorkAssignment) {
        Che che = inWorkAssignment.getWorkassignmentChe();
        if (che == null) {
            return;
        }

        List<WorkInstruction> wis = ControlUtils.listWisForWa(inWorkAssignment);
        for (WorkInstruction wi : wis) {
            // A different existing carry CHE is logged as an error but is still replaced by the
            // WA's CHE.
            if (wi.getMvhsCarryChe() != null && !che.equals(wi.getMvhsCarryChe())) {
                // this is unexpected, alert
                LOGGER.error(wi.describeWi() + " is being carried by " + wi.getMvhsCarryChe() + " but updating history carry che to " + che);
            }
            updateHistoryChesForCarry(wi, che);
        }
    }
}
