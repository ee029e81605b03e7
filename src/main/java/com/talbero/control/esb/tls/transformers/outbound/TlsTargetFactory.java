package com.talbero.control.esb.tls.transformers.outbound;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.util.CompassDirectionUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.ContainerID;
import com.talbero.control.beans.tls.ContainerName;
import com.talbero.control.beans.tls.ContainerQCLoadInformation;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.ParkTarget;
import com.talbero.control.beans.tls.PositionBase;
import com.talbero.control.beans.tls.QCPosition;
import com.talbero.control.beans.tls.QCTarget;
import com.talbero.control.beans.tls.SingleQCDischargeTarget;
import com.talbero.control.beans.tls.SingleQCLoadTarget;
import com.talbero.control.beans.tls.SingleQuadBuildQCLoadTarget;
import com.talbero.control.beans.tls.SingleTandemBuildQCLoadTarget;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SingleTwinBuildQCLoadTarget;
import com.talbero.control.beans.tls.SingleTwinBuildTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.TargetBase;
import com.talbero.control.beans.tls.TwinQCDischargeTarget;
import com.talbero.control.beans.tls.TwinQCLoadTarget;
import com.talbero.control.beans.tls.TwinQuadBuildQCLoadTarget;
import com.talbero.control.beans.tls.TwinTarget;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.basetls.transformers.outbound.BaseTlsTargetFactory;
import com.talbero.control.esb.basetls.transformers.outbound.TlsTargetDoorInfo;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.YardStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for creating {@link TargetBase} objects.
 * <p/>
 * A {@link TargetBase} object is one of the following:
 * <p/>
 * <tt>TwinTarget</tt><br/>
 * <tt>SingleTarget</tt><br/>
 * <tt>SingleTwinBuildTarget</tt><br/>
 * <tt>SingleQCLoadTarget</tt><br/>
 * <tt>SingleTwinBuildQCLoadTarget</tt><br/>
 * <tt>SingleQCDischargeTarget</tt>
 * <p/>
 */

class TlsTargetFactory extends BaseTlsTargetFactory {

	/**
	 * Every call builds a new factory; the constructor is private, so this is the only way to get
	 * one.
	 */
	@NotNull
	public static TlsTargetFactory getInstance(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {
		return new TlsTargetFactory(inControlManager, inControlFinder);
	}

	private TlsTargetFactory(@NotNull IControlManager inControlManager, @NotNull IControlFinder inControlFinder) {
		super(inControlManager, inControlFinder);
	}

	@Nullable
	public TargetBase createSingleTargetSubclass(@NotNull JobTypeEnum inJobType, @NotNull WorkInstruction inWi, @NotNull TlsTargetDoorInfo inTargetDoorInfo, @NotNull String inAdapterId) throws BizViolation {
		// Same as the five-argument overload with no replacement pick position, so a PICK uses the
		// WI's own from-position.
		return createSingleTargetSubclass(inJobType, inWi, null, inTargetDoorInfo, inAdapterId);
	}

	/**
	 * Creates a single target. For a PICK the caller may pass a position that replaces the WI's from-position.
	 *
	 * @param inUpdatedPickPosition - may be NULL
	 */
	@Nullable
	public TargetBase createSingleTargetSubclass(
			@NotNull JobTypeEnum inJobType,
			@NotNull WorkInstruction inWi,
			@Nullable LocPosition inUpdatedPickPosition,
			@NotNull TlsTargetDoorInfo inTargetDoorInfo,
			@NotNull String inAdapterId
	) throws BizViolation {
		//First, get the containerId and return null if null..
		String cntrId = inWi.getPrimaryEqId();
		// A target always names a container, so a WI without a primary equipment id yields no
		// target at all.
		if (cntrId == null) {
			return null;
		}
		WorkQueue workQueue = inWi.getWiWorkQueue();
		UnitFacilityVisit ufv = inWi.getWiUfv();
		//Second, get the correct location position based on the jobType and return null if null..
		LocPosition locPos;
		// Only PICK and GROUND are supported; any other job type is logged as an error and gives
		// null.
		switch (inJobType) {
			case PICK:
				//If the carry is already underway, no PICK target is generated
				if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inWi.getWiMoveStage())) {
					TlsTransformerUtils.logAtDebug(LOGGER, "Wi.MoveStage is %s, no PICK generated.", inWi.getWiMoveStage());
					locPos = null;
				} else {
					// A supplied replacement pick position always wins over the WI's
					// from-position.
					locPos = (inUpdatedPickPosition != null) ? inUpdatedPickPosition : inWi.getWiFromPosition();
					TlsTransformerUtils.logAtDebug(LOGGER, "Wi.MoveStage is %s, PICK will be generated from %s.", inWi.getWiMoveStage(), locPos);
				}
				break;
			case GROUND:
				locPos = inWi.getWiToPosition();
				break;
			default:
				TlsTransformerUtils.logAtError(LOGGER, "Unsupported jobType %s selected", inJobType);
				return null;
		}
		//If locPos is null, return null...
		if (locPos == null) {
			return null;
		}
		//Lastly, create the appropriate target based on the position type
		if (TlsTransformerUtils.isTlsContainerExchangeLocation(locPos)) {
			LocPosition yardPos;
			// The chassis position needs a yard slot; the UFV's last known position is used only
			// if it is a yard position, otherwise the planned to-position.
			boolean ufvLastKnownPosIsYard = ufv.getUfvLastKnownPosition().isYardPosition();
			if (ufvLastKnownPosIsYard) {
				// Use the ufv last yard position.
				yardPos = ufv.getLastYardPosition();
			} else {
				// The UFV last known position is NOT a good yard position
				// so use the WiToPosition (which is the yard slot we planned).
				yardPos = inWi.getWiToPosition();
			}

			// The branches are tried in this order, so a position that is both a container
			// exchange location and QC accessible is treated as a chassis position.
			PositionBase position = getPositionFactory().createChassisPosition(ufv, locPos, null, yardPos, inTargetDoorInfo, inAdapterId);
			if (position == null) {
				return null;
			}
			return createSingleTarget(cntrId, position);
		} else if (locPos.isQcAccessiblePosition()) { //Vessel position
			QCPosition qcPos = getPositionFactory().createQcPosition(inWi, workQueue);
			if (qcPos == null) {
				return null;
			}
			switch (inJobType) {
				case PICK:
					return createSingleQcDischargeTarget(qcPos, inWi, inAdapterId);
				case GROUND:
					// A WI counts as a twin only when TwinWith is NEXT or PREV; any other value is
					// handled as a single.
					boolean isTwin = TwinWithEnum.NEXT.equals(inWi.getWiTwinWith()) || TwinWithEnum.PREV.equals(inWi.getWiTwinWith());
					boolean isTandem = inWi.isPartOfTandemSet();

					// Tandem is checked before twin, so a WI that is both twinned and in a tandem
					// set goes through the tandem or quad path.
					if (isTandem) {
						Set<WorkInstruction> othersSet = inWi.getOtherWorkInstructionsInTandemSet();
						TlsTransformerUtils.logAtDebug(LOGGER, "createSingleTargetSubclass found che = %s with %s in tandem with %s: ", inWi.getWiItv(), inWi.describeWi(), othersSet);
						// One other WI in the tandem set means a tandem pair; three means a quad;
						// any other count is logged and gives null.
						if (othersSet.size() == 1) {
							return createSingleTandemBuildQcLoadTarget(qcPos, inWi, othersSet.iterator().next(), inAdapterId);
						} else if (othersSet.size() == 3) {
							// We have to create a list in actual work queue order instead of otherwTwins "as is".  We'll start with our current WI, and then look for others to come before or after.
							List<WorkInstruction> quadList = new ArrayList<WorkInstruction>(othersSet.size() + 1);
							quadList.add(inWi);
							// Insertion sort by WI sequence, so quadList ends in ascending work
							// queue order whatever order the set iterates in. A WI with the same
							// sequence as an entry goes after it, because the test is strictly
							// less than. Example: inWi 20 and others 40, 10, 30 give the list 10,
							// 20, 30, 40.
							for (WorkInstruction otherWi : othersSet) {
								int idx = -1;
								for (int i = 0; i < quadList.size(); i++) {
									if (otherWi.getWiSequence() < quadList.get(i).getWiSequence()) {
										idx = i;
										break;
									}
								}
								if (idx == -1) {
									quadList.add(otherWi);
								} else {
									quadList.add(idx, otherWi);
								}
							}

							// Okay, let's see what index is our current wiTarget (which is "inWi"), then from there the wiTwinCompIndex is simple...
							int wiTargetIdx = -1;
							// Identity comparison is enough because inWi itself was put in the
							// list, so an index is always found.
							for (int i = 0; i < quadList.size(); i++) {
								if (inWi == quadList.get(i)) {
									wiTargetIdx = i;
									break;
								}
							}
							// Positions 0 and 1 are one twin pair and 2 and 3 the other, so the
							// companion is the other member of the target's pair. Example: target
							// index 1 gives companion 0, index 2 gives 3.
							int wiTwinCompIdx;
							if (wiTargetIdx > 1) {
								wiTwinCompIdx = (wiTargetIdx > 2) ? 2 : 3;
							} else {
								wiTwinCompIdx = (wiTargetIdx > 0) ? 0 : 1;
							}
							if (isTwin) {
								return createTwinQuadBuildQcLoadTarget(qcPos, quadList, wiTargetIdx, wiTwinCompIdx, inAdapterId);
							} else {
								return createSingleQuadBuildQcLoadTarget(qcPos, quadList, wiTargetIdx, wiTwinCompIdx, inAdapterId);
							}
						} else {
							LOGGER.error("Tandem/quad found no others!");
							return null;
						}
					} else if (isTwin) {
						// getTwinCompanion must return a WI when TwinWith is set; otherwise
						// checkNotNull throws a NullPointerException with this message.
						WorkInstruction wiComp = inWi.getTwinCompanion();
						Preconditions.checkNotNull(wiComp, "wiComp not found while wi.TwinWith for %s is set to %s", inWi.describeWi(), inWi.getWiTwinWith());
						TlsTransformerUtils.logAtDebug(LOGGER, "createSingleTargetSubclass found che = %s with %s twinned with %s %s: ", inWi.getWiItv(), inWi.describeWi(), wiComp.getWiTwinWith(),
													   wiComp.describeWi());
						return createSingleTwinBuildQcLoadTarget(qcPos, inWi, wiComp, inAdapterId);
					} else {
						return createSingleQcLoadTarget(qcPos, inWi, inAdapterId);
					}
				default:
					return null;
			}
		} else if (locPos.isYardPosition()) {
			CompassDirectionEnum doorCompass = CompassDirectionEnum.UNKNOWN;
			WorkInstruction wiComp = null;
			switch (inJobType) {
				case PICK:
					BaseTlsCompassDirectionUtil.logWiMoveChain("createSingleTargetSubclass@locPos.isYardPosition().PICK", inWi);
					// A planned follow-on deliver WA is preferred. The UFV's current door
					// direction is used only when it gives UNKNOWN, and the inbound ASC plan only
					// when the door direction is undetermined.
					doorCompass = getDoorDirIfFollowOnPickWi(inWi);
					if (CompassDirectionEnum.UNKNOWN.equals(doorCompass)) {
						DoorDirectionEnum doorDir = BaseTlsCompassDirectionUtil.getCurrentDoorDirection(ufv);
						TlsTransformerUtils.logAtDebug(LOGGER, "createSingleTargetSubclass: door for PICK as usual - %s", doorDir);
						if (BaseTlsCompassDirectionUtil.isUndeterminedDoorDirection(doorDir)) {
							// Door unknown: use the compass planned for the inbound ASC on this WI
							doorCompass = BaseTlsCompassDirectionUtil.findInboundAscPlannedCompass(inWi);
						} else {
							doorCompass = BaseTlsCompassDirectionUtil.getCompassDirection(doorDir, locPos);
						}
					}
					TlsTransformerUtils.logAtDebug(LOGGER, "createSingleTargetSubclass: set door for PICK - %s", doorCompass);
					// The PICK compass is stored on the shared door info, where
					// getYardGroundDoorDirection later reads it for the GROUND target.
					inTargetDoorInfo.setPickCompass(doorCompass);
					break;
				case GROUND:
					boolean diffDoors = false;
					// The door info is shared by both WIs of a twin. The first GROUND call records
					// its UFV's door direction, and the second compares against it. diffDoors
					// stays false when either direction is null.
					if (inTargetDoorInfo.getUfv1DoorDir() == null) {
						inTargetDoorInfo.setUfv1DoorDir(ufv.getUfvDoorDirection());
					} else {
						diffDoors = (inTargetDoorInfo.getUfv1DoorDir() != null) && (ufv.getUfvDoorDirection() != null) && !inTargetDoorInfo.getUfv1DoorDir().equals(ufv.getUfvDoorDirection());
						TlsTransformerUtils.logAtDebug(LOGGER, "Twin DoorDirections ufv-1(%s), ufv-2(%s), different = %s", inTargetDoorInfo.getUfv1DoorDir(), ufv.getUfvDoorDirection(), diffDoors);
					}
					doorCompass = getYardGroundDoorDirection(inWi, inTargetDoorInfo);
					// The door is flipped, and a twin companion looked up, only when grounding at
					// a waterside transfer point.
					if (locPos.isWatersideTransferPoint()) {
						if (diffDoors) {
							doorCompass = CompassDirectionUtils.getOppositeDirection(doorCompass);
							TlsTransformerUtils.logAtDebug(LOGGER, "Door direction within twin differs, so flip door to %s for %s", doorCompass, inWi.describeWi());
						}
						//Find the WI of origin, if available...
						WorkInstruction originalWi = getControlFinder().findRelatedItvWi(inWi);
						if (originalWi != null) {
							//Look for any possible twin partner...
							WorkInstruction originalWiTwinCompanion = originalWi.getTwinCompanion();
							// The companion is used only when the original ITV WI is twinned and
							// both twins came from the same block. The companion's previous WI
							// supplies the companion container and to-position.
							if (originalWiTwinCompanion != null && !twinsFromDiffBlocks(originalWi, originalWiTwinCompanion)) {
								//Disregard twin info if the original WI is a twin and its companion was moved from a different block...
								wiComp = originalWiTwinCompanion.getPreviousWorkInstruction();
							}
						}
					}
					break;
				default:
					return null;
			}
			// Only a PICK sets the door compass directly; a GROUND takes it from
			// getYardGroundDoorDirection.
			SlotPosition slotPos = getPositionFactory().createSlotPosition(locPos, doorCompass);
			if (slotPos == null) {
				return null;
			}
			assert (cntrId != null) : "Container-Id null not allowed for creating SingleTarget";
			if (wiComp != null) {
				assert (wiComp.getPrimaryEqId() != null) : "Companion container-Id null not allowed for creating SingleTwinBuildTarget";
				SlotPosition compSlotPos = getPositionFactory().createSlotPosition(wiComp.getWiToPosition(), getYardGroundDoorDirection(wiComp, inTargetDoorInfo));
				// A missing companion slot position is only logged; the twin-build target is still
				// created with a null companion position.
				if (compSlotPos == null) {
					TlsTransformerUtils.logAtWarn(LOGGER, "createSingleTargetSubclass found twin companion with invalid toPosition, value = %s", wiComp.getWiToPosition());
				}
				TlsTransformerUtils.logAtDebug(LOGGER, "createSingleTargetSubclass found che = %s with %s twinned with %s %s: ", inWi.getWiItv(), inWi.describeWi(), wiComp.getWiTwinWith(),
											   wiComp.describeWi());
				return createSingleTwinBuildTarget(cntrId, slotPos, wiComp.getPrimaryEqId(), compSlotPos);
			}
			return createSingleTarget(cntrId, slotPos);
		}
		return null;
	}

	/**
	 * Determine what the door direction compass should be. Attempt to determine what the next WI might be, and if it's a twin, then determine what the door direction should be
	 * If all else fails, just return unknown. This will trigger the normal methods determination of UNKNOWN door.
	 * @param inWi Check the active WA based on this WI to determine if the next WA is a twin.
	 * @return the Compass Direction of where the door is planned to face.
	 * @throws BizViolation
	 */
	@NotNull
	private CompassDirectionEnum getDoorDirIfFollowOnPickWi(@NotNull WorkInstruction inWi) throws BizViolation {
		// UNKNOWN is returned whenever no pending-completion deliver WA exists, which makes the
		// caller fall back to the UFV's door direction.
		CompassDirectionEnum doorCompass = CompassDirectionEnum.UNKNOWN;
		//Attempt to determine if we have an active Deliver work assignment that can be used to determine the door direction of the next WI.
		WorkAssignment activeDeliverWa = findPendingCompletionDeliverWa(inWi);
		if (activeDeliverWa != null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "Active Deliver WA: %s", activeDeliverWa.describeWa());
			//Get the door direction that was planned for the WI that's yet to be executed.
			doorCompass = BaseTlsCompassDirectionUtil.getCompassDirection(inWi.getWiDoorDirection(), inWi.getWiToPosition());
			TlsTransformerUtils.logAtDebug(LOGGER, "Door for Pick WI planned destination: %s", doorCompass.getName());
			//Does the active Pick WI have a twin associated with it on the active deliver WA?
			WorkInstruction twinWi = getContainersTwinWiFromWa(activeDeliverWa, inWi.getPrimaryEqId());
			// When the WA carries a twin of this container, the twin's planned door direction
			// replaces the one from this WI.
			if (twinWi != null) {
				doorCompass = BaseTlsCompassDirectionUtil.getCompassDirection(twinWi.getWiDoorDirection(), twinWi.getWiToPosition());
				TlsTransformerUtils.logAtDebug(LOGGER, "Door for Twin WI planned destination: %s", doorCompass.getName());
			}
			//Flip the predicted door direction if the twins' UFVs have different door directions.
			if (!CompassDirectionEnum.UNKNOWN.equals(doorCompass) && twinWi != null && !inWi.getWiUfv().getUfvDoorDirection().equals(twinWi.getWiUfv().getUfvDoorDirection())) {
				doorCompass = CompassDirectionUtils.getOppositeDirection(doorCompass);
				TlsTransformerUtils.logAtDebug(LOGGER, "Pick infers opposite doors, so flip Pick Door to %s for %s", doorCompass.getName(), inWi.describeWi());
			}
		}
		return doorCompass;
	}

	/**
	 * For the passed in WorkInstruction, find the ITV deliver WA that's in the state of pending completion.
	 *
	 * @return pending completion WA if found, otherwise, null if we can't find one.
	 * @throws BizViolation
	 */
	@Nullable
	private WorkAssignment findPendingCompletionDeliverWa(@NotNull WorkInstruction inWi) throws BizViolation {
		WorkAssignment deliverWa = null;
		TlsTransformerUtils.logAtDebug(LOGGER, "findPendingCompletionDeliverWa: inspect WA for %s", inWi.describeWi());
		Che wiItv = inWi.getWiItv();
		if (wiItv == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "findPendingCompletionDeliverWa: null WI ITV so return null for WI %s", inWi.describeWi());
			return null;
		}
		List<WorkAssignment> activeWa = getControlFinder().findWorkAssignmentForChe(
				wiItv,
				new WaStatusEnum[]{WaStatusEnum.PENDING_COMPLETION},
				WaMovePurposeEnum.ITV_DELIVER);
		//Verify we found the expected WA. It's still possible we get more than one back but that's not what we were expecting
		if (activeWa != null && !activeWa.isEmpty()) {
			// Only one pending-completion deliver WA per ITV is expected; if more are found, this
			// is logged and the first one is used.
			if (activeWa.size() > 1) {
				TlsTransformerUtils.logAtError(LOGGER, "findPendingCompletionDeliverWa: found %d WA.", activeWa.size());
			}
			deliverWa = activeWa.get(0);
			TlsTransformerUtils.logAtDebug(LOGGER, "findPendingCompletionDeliverWa returning %s", deliverWa.describeWa());
		} else {
			TlsTransformerUtils.logAtDebug(LOGGER, "findPendingCompletionDeliverWa: found no activeWa");
		}
		return deliverWa;
	}

	/**
	 * Looks up the WIs of the WA and returns the one whose container doesn't match the given container,
	 * i.e. the twin of that container. Returns null if the WA has fewer than two WIs or none matches.
	 */
	@Nullable
	private WorkInstruction getContainersTwinWiFromWa(@NotNull WorkAssignment inWa, String inTargetWiContainer) {
		WorkInstruction theTwinWi = null;
		List<WorkInstruction> waWi = getControlFinder().findWorkInstructionsForWorkAssignment(inWa);
		// Only the first two WIs of the WA are examined; any further WIs are ignored.
		if (waWi.size() > 1) {
			WorkInstruction wi1 = waWi.get(0);
			WorkInstruction wi2 = waWi.get(1);
			TlsTransformerUtils.logAtDebug(LOGGER, "getContainersTwinWiFromWa looking for %s: %s -and- %s", inTargetWiContainer, wi1.describeWi(), wi2.describeWi());
			// A null container id gives null after an error log, and so does a WA whose first two
			// WIs do not hold the container.
			if (inTargetWiContainer == null) {
				TlsTransformerUtils.logAtError(LOGGER, "getContainersTwinWiFromWa unexpected null containerId return null.");
			} else if (inTargetWiContainer.equals(wi1.getPrimaryEqId())) {
				theTwinWi = wi2;
			} else if (inTargetWiContainer.equals(wi2.getPrimaryEqId())) {
				theTwinWi = wi1;
			} else {
				TlsTransformerUtils.logAtError(LOGGER, "getContainersTwinWiFromWa found %d WI for WA but no match of the target.", waWi.size());
			}
		} else {
			TlsTransformerUtils.logAtDebug(LOGGER, "getContainersTwinWiFromWa: no twins found: %s", inWa.describeWa());
		}
		return theTwinWi;
	}


	/**
	 * @param inWi     first container WI
	 * @param inTwinWi second container WI
	 * @return true if they were moved from different blocks.
	 */
	private boolean twinsFromDiffBlocks(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
		LocPosition wiFromPos = inWi.getWiFromPosition();
		LocPosition twinWiFromPos = inTwinWi.getWiFromPosition();
		// Both WIs must have a from-position; a missing one makes checkNotNull throw a
		// NullPointerException.
		Preconditions.checkNotNull(wiFromPos, "No from-position available in original-WI %s", inWi.describeWi());
		Preconditions.checkNotNull(twinWiFromPos, "No from-position available in twin-WI %s", inTwinWi.describeWi());
		String wiBlockName = wiFromPos.getBlockName();
		String twinWiBlockName = twinWiFromPos.getBlockName();
		// A null block name on the first WI counts as the same block. A null block name only on
		// the twin counts as different.
		return (wiBlockName != null) && (!wiBlockName.equals(twinWiBlockName));
	}

	/**
	 * Creates a twin target. Note that the size of <tt>inWis</tt> must be 2. If only one single target can be
	 * created, that one is returned.
	 */
	@Nullable
	public TargetBase createTwinTargetSubclass(
			@NotNull JobTypeEnum inJobType,
			@NotNull List<WorkInstruction> inWis,
			@NotNull TlsTargetDoorInfo inTargetDoorInfo,
			@NotNull String inAdapterId
	) throws BizViolation {
		// This check runs only with assertions enabled; otherwise a list with fewer than two WIs
		// fails on get(1).
		assert (inWis.size() == 2) : "TwinTarget expects 2 WIs";
		// Both single targets share one door info, so the first call's PICK compass and UFV door
		// direction are already present for the second call.
		TargetBase firstTarget = createSingleTargetSubclass(inJobType, inWis.get(0), inTargetDoorInfo, inAdapterId);
		TargetBase secondTarget = createSingleTargetSubclass(inJobType, inWis.get(1), inTargetDoorInfo, inAdapterId);
		// If only one single target can be built it is returned alone; if neither can, the result
		// is null.
		if (firstTarget == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "While expecting to create a TwinTarget no FrontTarget could be defined");
			return secondTarget;
		} else if (secondTarget == null) {
			TlsTransformerUtils.logAtDebug(LOGGER, "While expecting to create a TwinTarget no BackTarget could be defined");
			return firstTarget;
		}
		//Determine the front and back container from the WI whose position is used for the target.
		TargetBase frontTarget;
		TargetBase backTarget;
		int frontWiIndex;
		int backWiIndex;

		// The WI whose slot is used for the twin position becomes the front container, whichever
		// index it has in the list.
		WorkInstruction wiForTargetPosition = getWiForTargetPosition(inJobType, inWis);
		if (wiForTargetPosition == inWis.get(0)) {
			frontTarget = firstTarget;
			backTarget = secondTarget;
			frontWiIndex = 0;
			backWiIndex = 1;
			TlsTransformerUtils.logAtDebug(LOGGER, "Defining front as first with frontIndex=%s and backIndex=%s", frontWiIndex, backWiIndex);
		} else {
			frontTarget = secondTarget;
			backTarget = firstTarget;
			frontWiIndex = 1;
			backWiIndex = 0;
			TlsTransformerUtils.logAtDebug(LOGGER, "Defining front as second with frontIndex=%s and backIndex=%s", frontWiIndex, backWiIndex);
		}

		// Both targets must be of the same kind to be merged; mixed kinds fall through to null.
		if (frontTarget instanceof SingleTarget && backTarget instanceof SingleTarget) {
			SingleTarget singleFrontTarget = (SingleTarget) frontTarget;
			SingleTarget singleBackTarget = (SingleTarget) backTarget;
			TwinTarget twinTarget = new TwinTarget();
			twinTarget.setContainer1ID(singleFrontTarget.getContainerID());
			twinTarget.setContainer1HandlingPosition(singleFrontTarget.getHandlingPosition());
			twinTarget.setContainer2ID(singleBackTarget.getContainerID());
			twinTarget.setContainer2HandlingPosition(singleBackTarget.getHandlingPosition());
			return twinTarget;
		} else if (frontTarget instanceof SingleTwinBuildTarget && backTarget instanceof SingleTwinBuildTarget) {
			SingleTwinBuildTarget singleFrontTarget = (SingleTwinBuildTarget) frontTarget;
			SingleTwinBuildTarget singleBackTarget = (SingleTwinBuildTarget) backTarget;
			TwinTarget twinTarget = new TwinTarget();
			twinTarget.setContainer1ID(singleFrontTarget.getContainerID());
			twinTarget.setContainer1HandlingPosition(singleFrontTarget.getHandlingPosition());
			twinTarget.setContainer2ID(singleBackTarget.getContainerID());
			twinTarget.setContainer2HandlingPosition(singleBackTarget.getHandlingPosition());
			return twinTarget;
		} else if (frontTarget instanceof SingleQCLoadTarget && backTarget instanceof SingleQCLoadTarget) {
			SingleQCLoadTarget singleFrontTarget = (SingleQCLoadTarget) frontTarget;
			SingleQCLoadTarget singleBackTarget = (SingleQCLoadTarget) backTarget;
			TwinQCLoadTarget twinTarget = new TwinQCLoadTarget();
			copyQCTargetBaseAttributes(singleFrontTarget, twinTarget);
			// The back WI is passed as target and the front WI as companion, so the orientation is
			// that of the back container relative to the front one.
			twinTarget.setCompositionOrientation(getTargetVsCompanionDirection(FLD_COMPOSITION_ORIENTATION, inWis.get(backWiIndex), inWis.get(frontWiIndex)));
			twinTarget.setFrontContainerID(singleFrontTarget.getContainerID());
			twinTarget.setFrontContainerLoadInformation(singleFrontTarget.getContainerLoadInformation());
			twinTarget.setBackContainerID(singleBackTarget.getContainerID());
			twinTarget.setBackContainerLoadInformation(singleBackTarget.getContainerLoadInformation());
			return twinTarget;
		} else if (frontTarget instanceof SingleTwinBuildQCLoadTarget && backTarget instanceof SingleTwinBuildQCLoadTarget) {
			//Only twin-able if both WIs are on the same ITV work assignment.
			if (inWis.get(0).getWiItvWorkAssignment().equals(inWis.get(1).getWiItvWorkAssignment())) {
				// Twin-build QC load targets on different ITV work assignments are not merged;
				// only the front target is returned.
				SingleTwinBuildQCLoadTarget singleFrontTarget = (SingleTwinBuildQCLoadTarget) frontTarget;
				SingleTwinBuildQCLoadTarget singleBackTarget = (SingleTwinBuildQCLoadTarget) backTarget;
				TwinQCLoadTarget twinTarget = new TwinQCLoadTarget();
				copyQCTargetBaseAttributes(singleFrontTarget, twinTarget);
				twinTarget.setCompositionOrientation(getTargetVsCompanionDirection(FLD_COMPOSITION_ORIENTATION, inWis.get(backWiIndex), inWis.get(frontWiIndex)));
				twinTarget.setFrontContainerID(singleFrontTarget.getContainerID());
				twinTarget.setFrontContainerLoadInformation(singleFrontTarget.getContainerLoadInformation());
				twinTarget.setBackContainerID(singleBackTarget.getContainerID());
				twinTarget.setBackContainerLoadInformation(singleBackTarget.getContainerLoadInformation());
				return twinTarget;
			} else {
				//todo: we need to investigate how to modify this to support a TwinBuildPositionTarget so that both get their lashing instructions..
				return frontTarget;
			}
		} else if (frontTarget instanceof SingleQCDischargeTarget && backTarget instanceof SingleQCDischargeTarget) {
			SingleQCDischargeTarget singleFrontTarget = (SingleQCDischargeTarget) frontTarget;
			SingleQCDischargeTarget singleBackTarget = (SingleQCDischargeTarget) backTarget;
			// The twin discharge target carries only the QC attributes copied from the front
			// target.
			TwinQCDischargeTarget twinTarget = new TwinQCDischargeTarget();
			copyQCTargetBaseAttributes(singleFrontTarget, twinTarget);
			return twinTarget;
		}

		//Supported Tandem or Quad Twins will have already be returned upstream of this code
		TlsTransformerUtils.logAtDebug(LOGGER, "TwinTarget not provided, because Back and Front target didn't match target type!");
		return null;

	}


	@Nullable
	public TargetBase createParkTargetSubclass(@NotNull DriveInstruction inDriveInstruction, @NotNull String inAdapterId) throws BizViolation {
		// Only a yard position can become a park target.
		LocPosition locPos = inDriveInstruction.getDiPosition();
		// Only a yard position can be a park target; anything else raises a BizViolation rather
		// than returning null.
		if (!locPos.isYardPosition()) {
			throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, "could not create park target because it is not a yard position " + locPos);
		}

		// A park target has no door to orient, so the compass is UNKNOWN, and the position is
		// reported as precise.
		SlotPosition slotPos = getPositionFactory().createSlotPosition(locPos, CompassDirectionEnum.UNKNOWN);
		if (slotPos == null) {
			return null;
		} else {
			ParkTarget target = new ParkTarget();
			target.setHandlingPosition(slotPos);
			target.setPositionImprecise(false);
			return target;
		}
	}


	/**
	 * Chooses which of two twin WIs supplies the twin target position: from-positions are compared
	 * for a PICK and to-positions for a GROUND. Any other job type, or a bin that is not a yard
	 * stack, falls back to the first WI.
	 */
	private WorkInstruction getWiForTargetPosition(JobTypeEnum inJobType, List<WorkInstruction> inWis) {
		/**
		 * In the case of twins we choose which WI's slot position is used as the position for the twin.
		 */
		WorkInstruction firstWi = inWis.get(0);
		WorkInstruction secondWi = inWis.get(1);
		AbstractBin firstPosBin;
		AbstractBin secondPosBin;
		switch (inJobType) {
				case PICK:
					LocPosition firstWiFromPos = firstWi.getWiFromPosition();
					firstPosBin = firstWiFromPos != null ? firstWiFromPos.getPosBin() : null;
					LocPosition secondWiFromPos = secondWi.getWiFromPosition();
					secondPosBin = secondWiFromPos != null ? secondWiFromPos.getPosBin() : null;
					break;
				case GROUND:
					LocPosition firstWiToPos = firstWi.getWiToPosition();
					firstPosBin = firstWiToPos != null ? firstWiToPos.getPosBin() : null;
					LocPosition secondWiToPos = secondWi.getWiToPosition();
					secondPosBin = secondWiToPos != null ? secondWiToPos.getPosBin() : null;
					break;
				default:
					LogUtils.forceLogAtInfo(LOGGER, "Cannot accurately calculate target position to use for TwinTarget due to unexpected JobTypeEnum[" + inJobType + "]");
					return firstWi;
		}
		// Check to see if the bins are both on yard locations.  If they're not, there's no easy way to compare them.
		if (!AbstractBin.isBinInstanceOf(firstPosBin, YardStack.class) || !AbstractBin.isBinInstanceOf(secondPosBin, YardStack.class)) {
			TlsTransformerUtils.logAtDebug(
					LOGGER,
					"Using firstWi as the default target position due one or more WI having a non-yard stack bin firstWi[%s] secondWi[%s]",
					firstWi.describeWi(),
					secondWi.describeWi()
			);
			return firstWi;
		}

		// Both bins are known to be yard stacks here; only the first stack decides the choice.
		YardStack firstStack = YardStack.downcast(firstPosBin);
		YardStack.downcast(secondPosBin);

		/**
		 * Choose the position based on whether or not the YardStack for firstWi allows a basic40 to be stowed.
		 * If so, use firstWi for the position, else, use secondWi.
		 */
		if (firstStack.canStowBasicLength40()) {
			// The first WI is used when its stack can hold a basic 40; otherwise the second WI is
			// used.
			TlsTransformerUtils.logAtDebug(LOGGER, "Using WI position for TwinTarget %s", firstWi.describeWi());
			return firstWi;
		} else {
			TlsTransformerUtils.logAtDebug(LOGGER, "Using WI position for TwinTarget %s", secondWi.describeWi());
			return secondWi;
		}
	}


	@NotNull
	private SingleQCDischargeTarget createSingleQcDischargeTarget(@NotNull QCPosition inPosition, @NotNull WorkInstruction inWi, @NotNull String inAdapterId) {
		SingleQCDischargeTarget single = new SingleQCDischargeTarget();
		single.setPosition(inPosition);
		// The equipment length field is cast to Long; a value of another type would throw a
		// ClassCastException.
		Long length = (Long) inWi.getFieldValue(UnitField.WI_EQ_LENGTH_MM);
		single.setContainerLength(length);
		fillQCTargetWorkQueueFields(single, inWi);
		return single;
	}

	@Nullable
	private SingleQCLoadTarget createSingleQcLoadTarget(@NotNull QCPosition inPosition, @NotNull WorkInstruction inWi, @NotNull String inAdapterId) {
		SingleQCLoadTarget single = new SingleQCLoadTarget();
		single.setPosition(inPosition);
		single.setContainerID(createContainerName(inWi));
		single.setContainerLoadInformation(createContainerQcLoadInfo(inWi));
		single.setDoorOrientation(getPlannedDoorDirectionOnVessel(inWi));
		fillQCTargetWorkQueueFields(single, inWi);
		return single;
	}

	@NotNull
	private SingleTwinBuildQCLoadTarget createSingleTwinBuildQcLoadTarget(@NotNull QCPosition inPosition, @NotNull WorkInstruction inWi, @NotNull WorkInstruction inWiComp, @NotNull String inAdapterId) {
		SingleTwinBuildQCLoadTarget single = new SingleTwinBuildQCLoadTarget();
		single.setPosition(inPosition);
		single.setContainerID(createContainerName(inWi));
		single.setContainerLoadInformation(createContainerQcLoadInfo(inWi));
		single.setDoorOrientation(getPlannedDoorDirectionOnVessel(inWi));
		fillQCTargetWorkQueueFields(single, inWi);
		single.setTwinContainerID(createContainerName(inWiComp));
		single.setTwinRelativePosition(getTargetVsCompanionDirection(FLD_TWIN_RELATIVE_POSITION, inWi, inWiComp));
		TlsTransformerUtils.logAtDebug(LOGGER, "SingleTwinBuildQCLoadTarget created for %s with twin %s", inWi.getPrimaryEqId(), inWiComp.getPrimaryEqId());
		return single;
	}

	@NotNull
	private SingleTandemBuildQCLoadTarget createSingleTandemBuildQcLoadTarget(@NotNull QCPosition inPosition, @NotNull WorkInstruction inWi, @NotNull WorkInstruction inWiOther, @NotNull String inAdapterId) {
		SingleTandemBuildQCLoadTarget single = new SingleTandemBuildQCLoadTarget();
		single.setPosition(inPosition);
		single.setContainerID(createContainerName(inWi));
		single.setContainerLoadInformation(createContainerQcLoadInfo(inWi));
		single.setDoorOrientation(getPlannedDoorDirectionOnVessel(inWi));
		fillQCTargetWorkQueueFields(single, inWi);
		single.setTandemContainerID(createContainerName(inWiOther));
		single.setTandemRelativePosition(getTandemRelativeDirection(inWi, inWi.getWiIsTandemWithNext()));
		TlsTransformerUtils.logAtDebug(LOGGER, "SingleTandemBuildQCLoadTarget created for %s with tandem %s", inWi.getPrimaryEqId(), inWiOther.getPrimaryEqId());
		return single;
	}

	@NotNull
	private SingleQuadBuildQCLoadTarget createSingleQuadBuildQcLoadTarget(@NotNull QCPosition inPosition, @NotNull List<WorkInstruction> inAllWis, int inWiTargetIdx, int inWiTwinCompIdx, @NotNull  String inAdapterId) {
		// The target and companion indexes decide the work queue fields, door orientation and
		// relative positions; the container ids come from fixed list positions.
		WorkInstruction wiTarget = inAllWis.get(inWiTargetIdx);
		WorkInstruction wiTwinComp = inAllWis.get(inWiTwinCompIdx);
		SingleQuadBuildQCLoadTarget quadTarget = new SingleQuadBuildQCLoadTarget();
		fillQCTargetWorkQueueFields(quadTarget, wiTarget);
		quadTarget.setPosition(inPosition);
		quadTarget.setContainerID(createContainerName(inAllWis.get(0)));
		quadTarget.setContainerLoadInformation(createContainerQcLoadInfo(inAllWis.get(0)));
		quadTarget.setTwinContainerID(createContainerName(inAllWis.get(1)));
		quadTarget.setTandemContainerID(createContainerName(inAllWis.get(2)));
		quadTarget.setDoorOrientation(getPlannedDoorDirectionOnVessel(wiTarget));
		quadTarget.setTwinRelativePosition(getTargetVsCompanionDirection(FLD_TWIN_RELATIVE_POSITION, wiTarget, wiTwinComp));
		// Indexes 0 and 1 are the pair lower in work queue sequence, and they are treated as
		// closest to the berth.
		quadTarget.setTandemRelativePosition(getTandemRelativeDirection(wiTarget, (inWiTargetIdx < 2)));
		return quadTarget;
	}

	@NotNull
	private TwinQuadBuildQCLoadTarget createTwinQuadBuildQcLoadTarget(@NotNull QCPosition inPosition, @NotNull List<WorkInstruction> inAllWis, int inWiTargetIdx, int inWiTwinCompIdx, @NotNull  String inAdapterId) throws BizViolation {
		WorkInstruction wiTarget = inAllWis.get(inWiTargetIdx);
		WorkInstruction wiTwinComp = inAllWis.get(inWiTwinCompIdx);
		TwinQuadBuildQCLoadTarget quadTarget = new TwinQuadBuildQCLoadTarget();
		fillQCTargetWorkQueueFields(quadTarget, wiTarget);
		quadTarget.setPosition(inPosition);
		quadTarget.setFrontContainerID(createContainerName(inAllWis.get(0)));
		quadTarget.setFrontContainerLoadInformation(createContainerQcLoadInfo(inAllWis.get(0)));
		quadTarget.setBackContainerID(createContainerName(inAllWis.get(1)));
		quadTarget.setBackContainerLoadInformation(createContainerQcLoadInfo(inAllWis.get(1)));
		quadTarget.setFrontContainerTandemContainerID(createContainerName(inAllWis.get(2)));
		quadTarget.setBackContainerTandemContainerID(createContainerName(inAllWis.get(3)));
		// As in the twin QC load case, the companion is passed first, so the orientation is given
		// relative to the target WI.
		quadTarget.setCompositionOrientation(getTargetVsCompanionDirection(FLD_COMPOSITION_ORIENTATION, wiTwinComp, wiTarget));
		quadTarget.setTandemRelativePosition(getTandemRelativeDirection(wiTarget, (inWiTargetIdx < 2)));
		return quadTarget;
	}

	@NotNull
	private static ContainerName createContainerName(@NotNull WorkInstruction inWi) {
		return TlsTargetFactory.createContainerName(inWi.getPrimaryEqId());
	}

	@NotNull
	private static ContainerName createContainerName(@NotNull String inContName) {
		ContainerName contName = new ContainerName();
		contName.setName(inContName);
		return contName;
	}

	@NotNull
	private ContainerQCLoadInformation createContainerQcLoadInfo(@NotNull WorkInstruction inWi) {
		ContainerQCLoadInformation loadInfo = new ContainerQCLoadInformation();
		// Expects the WI to have a work queue; getWqOrder is called without a null check.
		loadInfo.setJobQueueSequence(inWi.getWiWorkQueue().getWqOrder());
		loadInfo.setJobSequence(inWi.getWiSequence());
		loadInfo.setWeightMargin(calculateWeightMargin(inWi));
		loadInfo.setStowFactor(calculateStowFactor(inWi));
		WorkInstruction logicalPredecessor = getControlFinder().findLogicalPredecessorForLoadWi(inWi);
		//Always populated, either with the predecessor's container or with an empty id.
		ContainerID logicalPredecessorId = new ContainerID();
		// The logical predecessor is always set, with an empty id when none is found, so it is
		// never null.
		if (logicalPredecessor != null) {
			logicalPredecessorId.setID(logicalPredecessor.getPrimaryEqId());
		} else {
			//Default value if there is no logical predecessor...
			logicalPredecessorId.setID("");
		}
		loadInfo.setLogicalPredecessor(logicalPredecessorId);
		return loadInfo;
	}

	@NotNull
	private static SingleTarget createSingleTarget(@NotNull String inCtrId, @NotNull PositionBase inPos) {
		SingleTarget single = new SingleTarget();
		single.setHandlingPosition(inPos);
		single.setContainerID(createContainerName(inCtrId));
		return single;
	}

	@NotNull
	private static SingleTwinBuildTarget createSingleTwinBuildTarget(@NotNull String inCtrId, @NotNull PositionBase inPos, @NotNull String inCompanionCtrId, @Nullable PositionBase inCompanionPos) {
		SingleTwinBuildTarget single = new SingleTwinBuildTarget();
		single.setContainerID(createContainerName(inCtrId));
		single.setHandlingPosition(inPos);
		single.setTwinContainerID(createContainerName(inCompanionCtrId));
		single.setTwinContainerHandlingPosition(inCompanionPos);
		return single;
	}

	/**
	 * When no QC id can be found for the work queue, none of the QC fields are set and the target
	 * is left without them.
	 */
	private void fillQCTargetWorkQueueFields(@NotNull QCTarget inTarget, @NotNull WorkInstruction inWi) {
		WorkQueue wq = inWi.getWiWorkQueue();
		String qcId = getPositionFactory().getQcId(wq);
		if (qcId == null) {
			return;
		}
		inTarget.setQCID(qcId);
		inTarget.setVesselVisitID(wq.getWqPosLocId());
		inTarget.setWorkQueueID(wq.getWqName());
		inTarget.setBayID(getPositionFactory().determineVesselBayID(inWi, wq));
	}

	private static void copyQCTargetBaseAttributes(@NotNull QCTarget inSingle, @NotNull QCTarget inTwin) {
		inTwin.setQCID(inSingle.getQCID());
		inTwin.setVesselVisitID(inSingle.getVesselVisitID());
		inTwin.setWorkQueueID(inSingle.getWorkQueueID());
		inTwin.setBayID(inSingle.getBayID());
		inTwin.setPosition(inSingle.getPosition());
	}

	/**
	 * Determines the door compass for grounding in the yard: the captured PICK compass, or the planned compass of
	 * the inbound ASC; if still unknown, the door direction of the WI itself.
	 */
	public static CompassDirectionEnum getYardGroundDoorDirection(@NotNull WorkInstruction inWi, @NotNull TlsTargetDoorInfo inTargetDoorInfo) {
		CompassDirectionEnum doorCompass;
		// The inbound ASC's planned compass is used when the PICK compass is unknown or the CHE
		// may flip the door. Otherwise the captured PICK compass is used.
		if (inTargetDoorInfo.isPickCompassUnknown() || BaseTlsCompassDirectionUtil.cheMayFlipDoorDirections(inWi)) {
			//If the PICK compass is unknown or the CHE may flip the door, try to get the planned direction for the inbound ASC
			doorCompass = BaseTlsCompassDirectionUtil.findInboundAscPlannedCompass(inWi);
		} else {
			//Otherwise depend on the captured PICK directive...
			doorCompass = inTargetDoorInfo.getPickCompassDir();

		}
		// If the door compass was loaded into the target info, it wins over an unknown compass
		if (CompassDirectionEnum.UNKNOWN.equals(doorCompass) && (inTargetDoorInfo.getPickCompassDir() != null)) {
			// A captured PICK compass replaces an UNKNOWN result, even one that came from the ASC
			// plan.
			doorCompass = inTargetDoorInfo.getPickCompassDir();
		}

		// As a last resort, the door is taken from the ITV WI's own door direction at its
		// to-position.
		if (CompassDirectionEnum.UNKNOWN.equals(doorCompass)) {
			TlsTransformerUtils.logAtWarn(LOGGER, "Could not find a DoorDirection for ASC WI. Using ITV WI %s DoorDirection instead.", inWi.describeWi());
			LocPosition itvWiToPosition = inWi.getWiToPosition();
			// Without a to-position no compass can be derived, so UNKNOWN is returned.
			if (null == itvWiToPosition) {
				return doorCompass;
			}
			DoorDirectionEnum itvWiDoorDirection = inWi.getWiDoorDirection();
			doorCompass = BaseTlsCompassDirectionUtil.getCompassDirection(itvWiDoorDirection, itvWiToPosition);
		}
		return doorCompass;
	}

	private CardinalDirectionEnum getPlannedDoorDirectionOnVessel(@NotNull WorkInstruction inWi) {
		CompassDirectionEnum compassDir = getControlManager().getPlannedDoorDirectionOnVessel(inWi);
		return TlsCompassDirectionUtil.convertCompass2Orientation(compassDir);
	}

	private CardinalDirectionEnum getTargetVsCompanionDirection(@NotNull String inFieldDescription, @NotNull WorkInstruction inWiTarget, @NotNull WorkInstruction inWiComp) {
		return TlsCompassDirectionUtil.convertCompass2Orientation(getPositionFactory().getTwinTargetVsCompanionDirection(inFieldDescription, inWiTarget, inWiComp));
	}

	private CardinalDirectionEnum getTandemRelativeDirection(@NotNull WorkInstruction inWi, boolean inClosestToBerth) {
		CompassDirectionEnum berthDir = getPositionFactory().getBerthDirection(inWi);
		// A container closest to the berth gets the berth direction; otherwise it gets the
		// opposite direction.
		CompassDirectionEnum tandemCompass = (inClosestToBerth) ? berthDir : CompassDirectionUtils.getOppositeDirection(berthDir);
		return TlsCompassDirectionUtil.convertCompass2Orientation(tandemCompass);
	}

	/**
	 * The position factory is fetched through getInstance on every call.
	 */
	public TlsPositionFactory getPositionFactory() {
		return TlsPositionFactory.getInstance(getControlManager(), getControlFinder());
	}

	private static final Logger LOGGER = Logger.getLogger(TlsTargetFactory.class);
	private static final String FLD_COMPOSITION_ORIENTATION = "CompositionOrientation";
	private static final String FLD_TWIN_RELATIVE_POSITION = "TwinRelativePosition";
	private static final String DEFAULT_DRIVETIME_QUERY_ID = "1";
}
