/*
 * Builds a drive-time matrix for a shuttle pool and publishes it to the TLS emulation send flow.
 * emulateDriveTimes loads the pool, marks the yard's waterside drive data cache as INITIALIZING,
 * then gathers ASH shuttles, point-of-work keys and their work instructions, and wraps each
 * shuttle in a worker. createDriveTimeMatrix turns each instruction's from and to positions into
 * waypoints: a QC waypoint for vessel positions, a transfer zone waypoint for yard stacks. Each
 * waypoint pair is timed once by the drive time manager, converted to milliseconds and written for
 * every combination of their stack or STS positions, in both directions. QC waypoints are cached
 * per work queue in an instance map that lives as long as the emulator.
 */
package com.talbero.control.esb.tls.emulation;

import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.beans.tls.DriveTimeFixedStackPosition;
import com.talbero.control.beans.tls.DriveTimeMatrixEntry;
import com.talbero.control.beans.tls.DriveTimeMatrixEvent;
import com.talbero.control.beans.tls.DriveTimePositionBase;
import com.talbero.control.beans.tls.DriveTimeSTSPosition;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.tls.TlsControlTestUtils;
import com.talbero.control.esb.tls.transformers.TlsTransformerUtils;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TlsDriveTimeEmulator {

    /**
     * The drive time manager field is static but assigned here, so every new instance replaces the
     * reference shared by all instances.
     */
    public TlsDriveTimeEmulator() {
        _n4Dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
    }

    /**
     * A BizViolation while building the matrix is logged and nothing is published. Shuttles whose
     * worker cannot be built are logged and left out rather than stopping the run.
     */
    public void emulateDriveTimes(Serializable inAhtPoolGKey) {
        ChePool ahtPool = ChePool.hydrate(inAhtPoolGKey);
        // The assert only runs with assertions enabled; otherwise a null pool surfaces as a
        // NullPointerException on the next line.
        assert ahtPool != null;

        // Set the waterside drive data cache status to INITIALIZING.
        resetDriveTimeCacheStatus(ahtPool.getPoolYard());

        List<Che> shuttles = getAgvSchedulerDbHelper().listChes(inAhtPoolGKey, Collections.singletonList(CheKindEnum.ASH));
        Serializable[] powKeys = getAgvSchedulerDbHelper().listPointOfWorkKeys(inAhtPoolGKey);

        // The ASH_ADVANCED test configuration with push rate disabled is only used to select the
        // work instructions for the listed points of work.
        AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.ASH_ADVANCED);
        configurationProvider.setUsePushRate(false);
        List<WorkInstruction> wis = getAgvSchedulerDbHelper().listWorkInstructions(powKeys, configurationProvider);

        // Keyed by shuttle primary key; only the values are used further on.
        Map<Serializable, IAhtWorker> workerMap = createWorkers(shuttles);
        try {
            DriveTimeMatrixEvent driveTimeMatrixEvent = createDriveTimeMatrix(wis, workerMap.values());
            TlsControlTestUtils.publishPayloadToTlsEmulationSendFlow(driveTimeMatrixEvent);
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Error in emulateDriveTimes()", inBizViolation);
        }
    }

    private static void resetDriveTimeCacheStatus(Yard inYard) {
        DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(inYard.getYrdGkey(), DriveTimeCacheAccessor.CacheStatus.INITIALIZING);
    }

    private Map<Serializable, IAhtWorker> createWorkers(List<Che> inShuttles) {
        Map<Serializable, IAhtWorker> workers = new HashMap<>();
        for (Che shuttle : inShuttles) {
            try {
                IAhtWorker worker = AgvModelHelper.createAgvWorker(shuttle);
                workers.put(shuttle.getPrimaryKey(), worker);
            } catch (BizViolation inBizViolation) {
                LOGGER.error("Error while creating worker for shuttle:" + shuttle.getCheShortName(), inBizViolation);
            }
        }
        return workers;
    }

    private DriveTimeMatrixEvent createDriveTimeMatrix(List<WorkInstruction> inWorkInstructions, Collection<IAhtWorker> inWorkers) throws
            BizViolation {
		DriveTimeMatrixEvent driveTimeMatrixEvent = createDriveTimeEvent();
        // The first worker from the collection serves as the default for waypoint-to-waypoint
        // times; as the values come from a HashMap, which shuttle that is depends on iteration
        // order. With no workers, the event is returned holding only its timestamp and is still
        // published.
        IAhtWorker defaultWorker = inWorkers != null && !inWorkers.isEmpty() ? inWorkers.iterator().next() : null ;
        if (defaultWorker == null) {
            return driveTimeMatrixEvent;
        }
		for (WorkInstruction wi : inWorkInstructions) {
			LocPosition fromPos = wi.getWiFromPosition();
			LocPosition toPos = wi.getWiToPosition();

			// If a vessel position has no resolvable QC, or a yard position has no transfer zone,
			// the waypoint is null and the instruction is skipped with a warning.
			IAhtWaypoint originWp = fromPos != null && fromPos.isVesselPosition() ? getQcWaypoint(wi) : resolveTzWaypointForStowPosition(fromPos);
			IAhtWaypoint destionationWp = toPos != null && toPos.isVesselPosition() ? getQcWaypoint(wi) : resolveTzWaypointForStowPosition(toPos);
			if (originWp == null || destionationWp == null) {
				LOGGER.warn("No waypoint resolved for work instruction:" + wi);
				continue;
			}

            List<DriveTimeMatrixEntry> toOriginDriveTimes = createDriveTimesToOrigin(originWp, inWorkers);
            driveTimeMatrixEvent.getDriveTime().addAll(toOriginDriveTimes);

			List<DriveTimeMatrixEntry> originToDestDriveTimes = createDriveTimesForWaypoints(originWp, destionationWp, defaultWorker);
			driveTimeMatrixEvent.getDriveTime().addAll(originToDestDriveTimes);

			// Self-pair entries for every QC waypoint cached so far are added on each loop pass,
			// so QC waypoints resolved by earlier instructions contribute their entries again for
			// each later one.
			List<DriveTimeMatrixEntry> qcWaypointDriveTimes = createDriveTimesForQcWaypoints(defaultWorker);
			driveTimeMatrixEvent.getDriveTime().addAll(qcWaypointDriveTimes);
		}
		return driveTimeMatrixEvent;
	}

    private List<DriveTimeMatrixEntry> createDriveTimesToOrigin(IAhtWaypoint inOriginWp,
                                                                Collection<IAhtWorker> inWorkers) {
        List<DriveTimeMatrixEntry> driveTimes = new ArrayList<>();
        for (IAhtWorker worker : inWorkers) {
            List<DriveTimeMatrixEntry> dtList = createDriveTimesForWaypoints(worker.getLastKnownWaypoint(), inOriginWp, worker);
            driveTimes.addAll(dtList);
        }
        return driveTimes;
    }

    private List<DriveTimeMatrixEntry> createDriveTimesForQcWaypoints(IAhtWorker inDefaultWorker) {
        List<DriveTimeMatrixEntry> driveTimes = new ArrayList<>();
        for (IAhtWaypoint waypoint : _qcTzWaypointMap.values()) {
            List<DriveTimeMatrixEntry> dtList = createDriveTimesForWaypoints(waypoint, waypoint, inDefaultWorker);
            driveTimes.addAll(dtList);
        }
        return driveTimes;
    }

    /**
     * One drive time is fetched for the waypoint pair and reused for every position combination,
     * each written both ways. Example: a transfer zone with 3 stacks to a QC with one STS position
     * gives 3 × 1 × 2 = 6 entries, all with the same time.
     */
    private List<DriveTimeMatrixEntry> createDriveTimesForWaypoints(@NotNull IAhtWaypoint inFromWp,
                                                                    @NotNull IAhtWaypoint inToWp,
                                                                    @NotNull IAhtWorker inWorker) {
        List<DriveTimeMatrixEntry> driveTimes = new ArrayList<>();
        // On a BizViolation this is IDriveModel.INVALID_DRIVE_TIME, which is still written into
        // the entries like any other value.
        Double driveTime = getN4DriveTime(inWorker, inFromWp, inToWp);
        LOGGER.debug(String.format("Drive time from %s to %s is %s", inFromWp, inToWp, driveTime));
        List<DriveTimePositionBase> originPositions = convert(inFromWp);
        List<DriveTimePositionBase> destinationPositions = convert(inToWp);
        for (DriveTimePositionBase fromPos : originPositions) {
            for (DriveTimePositionBase toPos : destinationPositions) {
                driveTimes.add(createDriveTimeMatrixEntry(driveTime, fromPos, toPos));
                driveTimes.add(createDriveTimeMatrixEntry(driveTime, toPos, fromPos));
            }
        }
        return driveTimes;
    }

    /**
     * A YARD_TZ waypoint expands to every descendant ABM_STACK bin, a YARD_TP waypoint to its own
     * bin, and a QC waypoint to one STS position named by the QC short name. Any other type is
     * logged and gives an empty list, so pairs involving it add no entries.
     */
    private List<DriveTimePositionBase> convert(IAhtWaypoint inWaypoint) {
        List<DriveTimePositionBase> positions = new ArrayList<>();
        if (AhtWaypointTypeEnum.YARD_TZ.equals(inWaypoint.getAgvWaypointType())) {
            AbstractBin blockBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, inWaypoint.getGkey());
            List<AbstractBin> tpStacks = blockBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
            for (AbstractBin tp : tpStacks) {
                positions.add(createWaterSidePosition(tp));
            }
        } else if (AhtWaypointTypeEnum.YARD_TP.equals(inWaypoint.getAgvWaypointType())) {
            AbstractBin tpBin = (AbstractBin) Roastery.getHibernateApi().load(AbstractBin.class, inWaypoint.getGkey());
            positions.add(createWaterSidePosition(tpBin));
        } else if (inWaypoint instanceof QcWorkQueueAhtWaypoint) {
            String qcName = ((QcWorkQueueAhtWaypoint) inWaypoint).getQcName();
            positions.add(createSTSPos(qcName));
        } else {
            LOGGER.error("Unsupported waypoint:" + inWaypoint);
        }
        return positions;
    }

    /**
     * Every query uses the TOROWTOCOLLECTCNTR job step state; the manager's result is taken as
     * seconds and scaled, e.g. 42.5 becomes 42500.0.
     */
    public Double getN4DriveTime(@NotNull IAhtWorker inAgvWorker, @NotNull IAhtWaypoint inWayPoint1, @NotNull IAhtWaypoint inWayPoint2) {
        try {
            Double driveTime = _n4Dtm.getDriveTime(inAgvWorker, inWayPoint1, inWayPoint2, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
            return convertToMilliSeconds(driveTime);
        } catch (BizViolation inBizViolation) {
            LOGGER.error(inBizViolation.getStackTrace());
        }
        // The invalid marker is returned as is, without the millisecond scaling.
        return IDriveModel.INVALID_DRIVE_TIME;
    }

    //Converts a drive time in seconds to milliseconds
    private Double convertToMilliSeconds(Double inSeconds) {
        return inSeconds * 1000;
    }

    private static DriveTimeMatrixEvent createDriveTimeEvent() {
		DriveTimeMatrixEvent dtdEvent = new DriveTimeMatrixEvent();
        dtdEvent.setTimestamp(TlsTransformerUtils.getTimestamp());
		return dtdEvent;
	}

    /**
     * The area ID is the name of the transfer point bin's grandparent; the lane ID comes from its
     * parent section.
     */
    private DriveTimePositionBase createWaterSidePosition(AbstractBin inTpBin) {
        DriveTimeFixedStackPosition pos = new DriveTimeFixedStackPosition();
        pos.setAreaID(inTpBin.getAbnParentBin().getAbnParentBin().getAbnName());
        pos.setLaneID(getLaneId(inTpBin));
        return pos;

    }

    /**
     * The parent bin is downcast to a YardSection, and its alternate row name serves as the lane.
     */
    private String getLaneId(AbstractBin inTpBin) {
        YardSection section = YardSection.downcast(inTpBin.getAbnParentBin());
        return section.getRowName(BinNameTypeEnum.ALTERNATE);
    }

    private static DriveTimePositionBase createSTSPos(@Nullable String inSTSId) {
        DriveTimeSTSPosition pos = new DriveTimeSTSPosition();
        pos.setSTSID(inSTSId);
        return pos;
    }

	private static DriveTimeMatrixEntry createDriveTimeMatrixEntry(Double inDriveTime,
                                                                   @Nullable DriveTimePositionBase inPos1,
                                                                   @Nullable DriveTimePositionBase inPos2) {
		DriveTimeMatrixEntry data = new DriveTimeMatrixEntry();
        // longValue drops the fraction, so 1234.9 ms becomes 1234.
        data.setDriveTime(inDriveTime.longValue());
        data.setPosition1(inPos1);
        data.setPosition2(inPos2);
		return data;
	}

	/**
	 * The cache is checked first by work queue primary key. On a miss the QC is found through the
	 * point of work of the queue's work shift; a waypoint is only cached when a QC is found, so
	 * failed lookups are retried each time.
	 */
	private IAhtWaypoint getQcWaypoint(WorkInstruction inWi) {
		WorkQueue wq = inWi.getWiWorkQueue();
		IAhtWaypoint waypoint = _qcTzWaypointMap.get(wq.getPrimaryKey());
		if (waypoint != null) {
			return waypoint;
		}
		PointOfWork pow = wq.getWqPowViaWorkShift();
		Che qc = pow != null ? Che.resolveCheFromPow(pow) : null;
		if (qc != null) {
			waypoint = new QcWorkQueueAhtWaypoint(wq.getPrimaryKey(), wq.getWqName(), qc.getCheGkey(), qc.getCheShortName());
			_qcTzWaypointMap.put(wq.getPrimaryKey(), waypoint);
		}
		return waypoint;
	}

	/**
	 * The stow position's bin is downcast to a YardStack and its owning block is looked up among
	 * transfer zone associations. Only the first association is used; null is returned when the
	 * position, its bin, the block or any association is missing.
	 */
	private static IAhtWaypoint resolveTzWaypointForStowPosition(LocPosition inStowPosition) {
		AbstractBin tzBlock = null;
		if (inStowPosition != null && inStowPosition.getPosBin() != null) {
			YardStack stack = YardStack.downcast(inStowPosition.getPosBin());
			StackBlock stowageBlock = stack.getOwningBlock();
			if (stowageBlock != null) {
				List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(stowageBlock);
				if (!tzas.isEmpty()) {
					tzBlock = tzas.get(0).getTzaTransferZoneBin();
					return new BinBackedAhtWaypoint(tzBlock, tzas.get(0), null);
				}
			}
			return null;
		} else {
			return null;
		}
	}

    /**
     * The helper bean is looked up on each call rather than held in a field.
     */
    private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
        return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    }

    private static IArgoYardUtils getArgoYardUtils() {
        return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
    }

    /**
     * Maps work queue primary key to its QC waypoint; entries persist across calls to
     * emulateDriveTimes on the same instance and also drive the QC self-pair entries.
     */
    private final Map<Serializable, IAhtWaypoint> _qcTzWaypointMap = new HashMap<Serializable, IAhtWaypoint>();
    private final Map<IAhtWaypoint, String> _qcWaypointMap = new HashMap<IAhtWaypoint, String>();

    /**
     * Static, yet reassigned whenever an emulator is constructed.
     */
    private static IDriveTimeManager _n4Dtm;

    private static final Logger LOGGER = LogManager.getLogger(TlsDriveTimeEmulator.class);
}
