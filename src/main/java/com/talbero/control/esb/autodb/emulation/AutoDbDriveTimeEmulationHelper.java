package com.talbero.control.esb.autodb.emulation;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.autodb.AutoDbQcWorkQueueStatusUtil;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.providers.IDriveDataProvider;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.BinBackedAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoDbDriveTimeEmulationHelper {

	// --------------------------------------------------------------------------
	/**
	 * Constructor 
	 */
	public AutoDbDriveTimeEmulationHelper() {
		// _n4Dtm is static but set on every construction, so all instances share the bean looked
		// up last.
		_n4Dtm = (IDriveTimeManager) Roastery.getBean("driveTimeManager");
	}

	// --------------------------------------------------------------------------
	/**
	 * Add the two drive time status entries for the passed waypoints along the route 
	 * waypoint1 --> waypoint2.
	 * 
	 * @param inFromWaypoint
	 * @param inToWaypoint
	 */
	public void addDriveTimeStatusEntries(@NotNull IAhtWaypoint inFromWaypoint, @NotNull IAhtWaypoint inToWaypoint) {
		
		IAhtWorker agvWorker = createAgvWorker();
		// The drive time is computed once with the default job step and one shared AGV worker,
		// then applied in both directions.
		double n4DriveTime = getN4DriveTime(agvWorker, inFromWaypoint, inToWaypoint);
		addDriveTimeStatusEntries(inFromWaypoint, inToWaypoint, n4DriveTime);
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Given an AGV pool create drive time status rows for all AGVs to all the WI POWs in the pool
	 * 
	 * @param inAgvPoolGkey
	 */
	public void createDriveTimesForAllAgvsAndWis(@NotNull Serializable inAgvPoolGkey) {
		// The AGVs, points of work and WIs all come from the passed pool.
		List<Che> agvs = getAgvSchedulerDbHelper().listChes(inAgvPoolGkey, Che.AGV_AUTOTRUCK_CHE_KINDS);
		Serializable[] powKeys = getAgvSchedulerDbHelper().listPointOfWorkKeys(inAgvPoolGkey);

		// WIs are listed with the advanced AGV scheduler configuration and push rate turned off.
		AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configurationProvider.setUsePushRate(false);
		List<WorkInstruction> wis = getAgvSchedulerDbHelper().listWorkInstructions(powKeys, configurationProvider);
		
		insertN4DriveTimeValuesIntoEciTables(agvs, wis);
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Create drive time status rows for all pb to pb permutations.
	 */
	public void createDriveTimesForAllPbs(boolean inCreateAllDriveTimes, long inNumberOfDriveTimesToCreate) {

		IAhtWorker agvWorker = createAgvWorker();
		
		// Only the single block from findParallelBuffersBlock is used here, whereas
		// createDriveTimesForAllWsTzsAndPbs walks every parallel buffers block.
		StackBlock parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
		Assert.assertNotNull(parallelBuffersBlock);

		List<BinBackedAhtWaypoint> pbWaypoints = new ArrayList<BinBackedAhtWaypoint>();
		List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
		for (YardSection parallelBuffer : parallelBuffers) {
			BinBackedAhtWaypoint pbWaypoint = new BinBackedAhtWaypoint(parallelBuffer);
			pbWaypoints.add(pbWaypoint);
		}
		Assert.assertFalse(pbWaypoints.isEmpty());
		
		long i = 0;
		// The label lets the count stop both loops at once. The count is checked only when
		// inCreateAllDriveTimes is false, and only for equality after incrementing, so a limit of
		// 0 or less still creates every pair. With 5 buffers there are 25 ordered pairs, self
		// pairs included. A limit of 7 stops after the first full row of 5 and 2 more, each pair
		// inserted in both directions.
		DO: for (BinBackedAhtWaypoint pbWaypoint1 : pbWaypoints) {
			for (BinBackedAhtWaypoint pbWaypoint2 : pbWaypoints) {
				addDriveTimeStatusEntries(pbWaypoint1, pbWaypoint2, getN4DriveTime(agvWorker, pbWaypoint1, pbWaypoint2));
				i++;
				if(!inCreateAllDriveTimes && i == inNumberOfDriveTimesToCreate) {
					break DO;
				}
			}
		}
	}

	
	// --------------------------------------------------------------------------
	/**
	 * Create drive time status rows for all tz to tz permutations, all tz tp to pb permutations, all pb to tz tp permutations and 
	 * all pb to pb permutations.
	 */
	public void createDriveTimesForAllWsTzsAndPbs() {

		IAhtWorker agvWorker = createAgvWorker();
		
		List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(getYardBinModel());
		Assert.assertFalse(tzas.isEmpty());

		List<BinBackedAhtWaypoint> wsTzWaypoints = new ArrayList<BinBackedAhtWaypoint>();
		for (TransferZoneAssociation tza : tzas) {
			AbstractBin tzBin = tza.getTzaTransferZoneBin();
			AbstractBin stowageBin = tza.getTzaStowageBin();
			// Only TZs whose stowage bin is a StackBlock become WS TZ waypoints.
			if (AbstractBin.isBinInstanceOf(stowageBin, StackBlock.class)) {
				BinBackedAhtWaypoint wsTzWaypoint = new BinBackedAhtWaypoint(tzBin);
				wsTzWaypoints.add(wsTzWaypoint);
			}
		}
		Assert.assertFalse(wsTzWaypoints.isEmpty());
		
		// Create drive time status entries for all WS TZ to WS TZ permutations.
		for (BinBackedAhtWaypoint wsTzWaypoint1 : wsTzWaypoints) {
			for (BinBackedAhtWaypoint wsTzWaypoint2 : wsTzWaypoints) {
				addDriveTimeStatusEntries(wsTzWaypoint1, wsTzWaypoint2, getN4DriveTime(agvWorker, wsTzWaypoint1, wsTzWaypoint2));
			}
		}

		// pbWaypoints is declared outside the block loop and never cleared, so each pass works
		// over the buffers of this block and of all earlier blocks.
		List<BinBackedAhtWaypoint> pbWaypoints = new ArrayList<BinBackedAhtWaypoint>();
		for (StackBlock parallelBuffersBlock : StackBlock.findParallelBuffersBlocks(getYardBinModel())) {

			List<YardSection> parallelBuffers = YardSection.findAllYardSectionsFromBlockGkey(parallelBuffersBlock.getPrimaryKey());
			for (YardSection parallelBuffer : parallelBuffers) {
				BinBackedAhtWaypoint pbWaypoint = new BinBackedAhtWaypoint(parallelBuffer);
				pbWaypoints.add(pbWaypoint);
			}
			Assert.assertFalse(pbWaypoints.isEmpty());
			
			// Create drive time status entries for all WS TZ to PB permutations.
			for (BinBackedAhtWaypoint wsTzWaypoint : wsTzWaypoints) {
				for (BinBackedAhtWaypoint pbWaypoint : pbWaypoints) {
					addDriveTimeStatusEntries(wsTzWaypoint, pbWaypoint, getN4DriveTime(agvWorker, wsTzWaypoint, pbWaypoint));
				}
			}

			// Create drive time status entries for all PB to WS TZ permutations.
			for (BinBackedAhtWaypoint pbWaypoint : pbWaypoints) {
				for (BinBackedAhtWaypoint wsTzWaypoint : wsTzWaypoints) {
					addDriveTimeStatusEntries(pbWaypoint, wsTzWaypoint, getN4DriveTime(agvWorker, pbWaypoint, wsTzWaypoint));
				}
			}

			// Create drive time status entries for all PB to PB permutations.
			for (BinBackedAhtWaypoint pbWaypoint1 : pbWaypoints) {
				for (BinBackedAhtWaypoint pbWaypoint2 : pbWaypoints) {
					addDriveTimeStatusEntries(pbWaypoint1, pbWaypoint2, getN4DriveTime(agvWorker, pbWaypoint1, pbWaypoint2));
				}
			}
		}
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Create drive time status rows for agv and tz. If the agv is at a quay crane
	 * a work queue buffer status row is created instead.
	 * @param inAgv
	 * @param inTz
	 */
	public void createDriveTimesForAgvAndTz(Che inAgv, AbstractBin inTz) {
		
		Assert.assertNotNull(inAgv);
		Assert.assertNotNull(inTz);
		
		IAhtWorker agvWorker = null;

		IAhtWaypoint wsTzWaypoint = new BinBackedAhtWaypoint(inTz);
		Assert.assertNotNull(wsTzWaypoint);
		LOGGER.debug("WS TZ waypoint is " + wsTzWaypoint.getNameKey());
		// inTz must give a YARD_TZ waypoint.
		Assert.assertTrue(AhtWaypointTypeEnum.YARD_TZ == wsTzWaypoint.getAgvWaypointType());

		try {
			agvWorker = AgvModelHelper.createAgvWorker(inAgv);
		} catch (BizViolation bv) {
			Assert.fail("could not create agv worker " + bv.getMessage());
		}
		// The last known waypoint decides which branch runs below.
		IAhtWaypoint agvWaypoint =  agvWorker.getLastKnownWaypoint();
		Assert.assertNotNull(agvWaypoint);
		LOGGER.debug("AGV waypoint is " + agvWaypoint.getNameKey());
		if(AhtWaypointTypeEnum.QUAY_CRANE == agvWaypoint.getAgvWaypointType()) {
			// Entry buffers are taken from the start of the parallel buffers, exit buffers from the end
			findParallelBuffers();
			// These are fixed list positions, independent of the areas chosen by
			// setParallelBufferWaypoints. With 10 buffers the entry pair is 0 and 2 and the exit
			// pair is 7 and 8. The list must hold at least three buffers.
			BinBackedAhtWaypoint entryPbStartWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(0));
			Assert.assertNotNull(entryPbStartWaypoint);
			BinBackedAhtWaypoint entryPbEndWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(2));
			Assert.assertNotNull(entryPbEndWaypoint);
			BinBackedAhtWaypoint exitPbStartWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(_parallelBuffers.size() - 3));
			Assert.assertNotNull(exitPbStartWaypoint);
			BinBackedAhtWaypoint exitPbEndWaypoint = new BinBackedAhtWaypoint(_parallelBuffers.get(_parallelBuffers.size() - 2));
			Assert.assertNotNull(exitPbEndWaypoint);
			// The QUAY_CRANE waypoint is cast to QcWorkQueueAhtWaypoint. On this path no drive
			// time status row to the TZ is written, only the buffer status row.
			emulateWorkQueueBufferStatusInsert(agvWorker, (QcWorkQueueAhtWaypoint) agvWaypoint, entryPbStartWaypoint, entryPbEndWaypoint, exitPbStartWaypoint, exitPbEndWaypoint);
		} else {
			addDriveTimeStatusEntries(agvWaypoint, wsTzWaypoint, getN4DriveTime(agvWorker, agvWaypoint, wsTzWaypoint));
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * Return the N4 computed drive time for the passed agv worker from waypoint 1
	 * to waypoint 2.
	 * 
	 * @param inAgvWorker
	 * @param inWayPoint1
	 * @param inWayPoint2
	 * @param inJobStep
	 * @return
	 */
	public double getN4DriveTime(@NotNull IAhtWorker inAgvWorker, @NotNull IAhtWaypoint inWayPoint1, @NotNull IAhtWaypoint inWayPoint2, @NotNull CheJobStepStateEnum inJobStep) {
		
		// Starting at INVALID_DRIVE_TIME means an IllegalArgumentException from the drive time
		// manager returns that value, while a BizViolation fails the test outright.
		double retVal = IDriveModel.INVALID_DRIVE_TIME;
		try {
			retVal = _n4Dtm.getDriveTime(inAgvWorker, inWayPoint1, inWayPoint2, inJobStep);
		} catch (IllegalArgumentException iae) {
			LOGGER.error("could not get drive time for");
			LOGGER.error(inAgvWorker.getNameKey());
			LOGGER.error(inWayPoint1.getNameKey());
			LOGGER.error(inWayPoint2.getNameKey());
			return retVal;
		} catch (BizViolation e) {
			Assert.fail(e.getMessage());
		}
		String logStr = "n4 drive time from " + inWayPoint1.getNameKey() + " to " + inWayPoint2.getNameKey() + " is " + retVal;
		// INVALID_DRIVE_TIME is logged as a warning but still returned, and the callers shown pass
		// it on to the inserts unchanged.
		if (retVal == IDriveModel.INVALID_DRIVE_TIME) {
			LOGGER.warn(logStr);
		} else {
			LOGGER.info(logStr);
		}
		return retVal;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Return the N4 computed drive time for the passed agv worker from waypoint 1
	 * to waypoint 2.
	 * 
	 * @param inAgvWorker
	 * @param inWayPoint1
	 * @param inWayPoint2
	 * @return
	 */
	public double getN4DriveTime(@NotNull IAhtWorker inAgvWorker, @NotNull IAhtWaypoint inWayPoint1, @NotNull IAhtWaypoint inWayPoint2) {
		
		// This overload always asks for the TOROWTOCOLLECTCNTR job step.
		return getN4DriveTime(inAgvWorker, inWayPoint1, inWayPoint2, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
	}
	
	// --------------------------------------------------------------------------
	/**
	 * When tests update the drive time status table(s) directly we need to invalidate
	 * the DriveDataProvider's cache of drive times.
	 */
	public static void invalidateDataProviderCache(boolean inRebuildCache) {
		// Rows written straight to the tables do not reach the provider, so its cached drive times
		// stay stale until invalidated. inRebuildCache is passed through to the provider.
		IDriveDataProvider driveDataProvider = (IDriveDataProvider) Roastery.getBean("pbEnabledEciDriveDataProvider");
		LOGGER.info("invalidating ECI drive data cache...");
		driveDataProvider.invalidate(ContextHelper.getThreadYardKey(), inRebuildCache);
	}

	// --------------------------------------------------------------------------
	/**
	 * Discard all existing drive time status and work queue buffer status rows.
	 */
	public static void truncateEciDriveTimeTables() {
		
		// Work queue buffer status rows are discarded along with the drive time status rows.
		getAutoDbHelper().execute("truncate table drive_time_status");
		getAutoDbHelper().execute("truncate table work_queue_buffer_status");
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Send a drive time status insert message to ecs.
	 * 
	 * @param inFromWaypoint
	 * @param inToWaypoint
	 * @param inDriveTime
	 */
	public void emulateDriveTimeStatusInsert(@NotNull IAhtWaypoint inFromWaypoint, @NotNull IAhtWaypoint inToWaypoint, @NotNull Double inDriveTime) {
		
		// Only bin-backed waypoints can be named for ECI; any other waypoint is dropped here with
		// just a debug log.
		if(inFromWaypoint instanceof BinBackedAhtWaypoint && inToWaypoint instanceof BinBackedAhtWaypoint) {
			String inFromTpId = getEciName((BinBackedAhtWaypoint)inFromWaypoint);
			String inToTpId = getEciName((BinBackedAhtWaypoint)inToWaypoint);		
			// If either end has no ECI name, the insert is skipped rather than sending a partial
			// row.
			if(inFromTpId == null || inToTpId == null) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("inFromTpId(%s) and inToTpId(%s) should not be null", inFromTpId, inToTpId));
				}
				return;
			}
			Map<String, Object> mapDriveTimeStatus = new HashMap<>(3);
			mapDriveTimeStatus.put("DRIVETIMESTATUS_FROMTPID", inFromTpId);
			mapDriveTimeStatus.put("DRIVETIMESTATUS_TOTPID", inToTpId);
			// round up decimals of the DOUBLE_METER type
			mapDriveTimeStatus.put("DRIVETIMESTATUS_DRIVETIME", (int)Math.ceil(inDriveTime));
			sendSynchronousNotificationToAutoDb("vm://processDriveTimeStatusInsertAutoDbEndpoint",
					"drive_time_status", mapDriveTimeStatus);
		} else {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("inFromTpWaypoint(%s) and inToTpWaypoint(%s) should have YARD_TP type", 
								inFromWaypoint.getNameKey(), inToWaypoint.getNameKey()));
			}
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * Send a work queue buffer status insert message to ecs.
	 * 
	 * @param inAgvWorker
	 * @param inQcWaypoint
	 * @param inEntryPbStartWaypoint
	 * @param inEntryPbEndWaypoint
	 * @param inExitPbStartWaypoint
	 * @param inExitPbEndWaypoint
	 */
	public void emulateWorkQueueBufferStatusInsert(IAhtWorker inAgvWorker, QcWorkQueueAhtWaypoint inQcWaypoint, 
											 IAhtWaypoint inEntryPbStartWaypoint, IAhtWaypoint inEntryPbEndWaypoint, 
											 IAhtWaypoint inExitPbStartWaypoint, IAhtWaypoint inExitPbEndWaypoint) {
		Assert.assertNotNull(inQcWaypoint.getNameKey());
		String n4QcId = inQcWaypoint.getQcName(); 
		String ecsQcId = AutoDbQcWorkQueueStatusUtil.getAutoDbPowNameFromN4PowName(n4QcId);
		String wqName = inQcWaypoint.getWqName();
		WorkQueue wq = WorkQueue.findWorkQueue(wqName);
		String eciWqName; 
		// A queue name that finds no work queue is sent as is in WQBS_WORKQUEUE, with an error
		// logged.
		if (wq != null) {
			eciWqName = AutoDbWqId.of(wq).toString();
		}
		else {
			eciWqName = wqName;
			LOGGER.error(new StringBuilder()
					.append("could not find wq for ")
					.append(wqName)
					.append(", using it for ")
					.append("WQBS_WORKQUEUE")
					.toString());
		}
		// The four buffer waypoints must be BinBackedAhtWaypoint instances, and each time is
		// measured from the QC waypoint.
		String entryBufferStartEciName = getEciName((BinBackedAhtWaypoint)inEntryPbStartWaypoint);
		Double entryBufferStartTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inEntryPbStartWaypoint);
		String entryBufferEndEciName = getEciName((BinBackedAhtWaypoint)inEntryPbEndWaypoint);
		Double entryBufferEndTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inEntryPbEndWaypoint);
		String exitBufferStartEciName = getEciName((BinBackedAhtWaypoint)inExitPbStartWaypoint);
		Double exitBufferStartTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inExitPbStartWaypoint);
		String exitBufferEndEciName = getEciName((BinBackedAhtWaypoint)inExitPbEndWaypoint);
		Double exitBufferEndTime = getN4DriveTime(inAgvWorker, inQcWaypoint, inExitPbEndWaypoint);
		

		Map<String, Object> mapWqBufferStatus = new HashMap<>(16);
		mapWqBufferStatus.put("WQBS_QCID", ecsQcId);
		mapWqBufferStatus.put("WQBS_WORKQUEUE", eciWqName);

		mapWqBufferStatus.put("WQBS_ENTRYBUFFERSTART", entryBufferStartEciName);
		mapWqBufferStatus.put("WQBS_ENTRYBUFFERSTARTTIME", (int)Math.ceil(entryBufferStartTime));

		mapWqBufferStatus.put("WQBS_ENTRYBUFFEREND", entryBufferEndEciName);
		mapWqBufferStatus.put("WQBS_ENTRYBUFFERENDTIME", (int)Math.ceil(entryBufferEndTime));

		mapWqBufferStatus.put("WQBS_EXITBUFFERSTART", exitBufferStartEciName);
		mapWqBufferStatus.put("WQBS_EXITBUFFERSTARTTIME", (int)Math.ceil(exitBufferStartTime));

		mapWqBufferStatus.put("WQBS_EXITBUFFEREND", exitBufferEndEciName);
		mapWqBufferStatus.put("WQBS_EXITBUFFERENDTIME", (int)Math.ceil(exitBufferEndTime));

		sendSynchronousNotificationToAutoDb("vm://processWqBufferStatusInsertAutoDbEndpoint",
				"work_queue_buffer_status", 
				mapWqBufferStatus);
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Find all the parallel buffer exit waypoints from the exit start to the exit end, inclusive.
	 */
	public Collection<IAhtWaypoint> getPbAllExitWaypoints() {

		int iStartEnd = ((BinBackedAhtWaypoint)getPbExitStartWaypoint()).getSectionIndex().intValue();	//Waypoint.getSectionIndex starts from 1
		int iExitEnd = ((BinBackedAhtWaypoint)getPbExitEndWaypoint()).getSectionIndex().intValue();	//Waypoint.getSectionIndex starts from 1

		Collection<IAhtWaypoint> exitWaypoints = new ArrayList<>();
		// The section index counts from 1 while the list counts from 0, so k starts one lower and
		// stops before the end index. Exit sections 14 to 16 give list indices 13, 14 and 15.
		// _parallelBuffers is loaded by setParallelBufferWaypoints, which the exit getters already
		// require to have run.
		for (int k = iStartEnd - 1; k < iExitEnd; ++k) {
			exitWaypoints.add(new BinBackedAhtWaypoint(_parallelBuffers.get(k)));
		}
		return exitWaypoints;
	}
	// --------------------------------------------------------------------------
	/**
	 * This method is to create a single agv worker that we will use to make all the 
	 * N4 drive time calls 
	 * 
	 * @return
	 */
	private static IAhtWorker createAgvWorker() {

		// The first AHT whose worker builds serves every call. A BizViolation fails the test at
		// once instead of trying the next AHT, and an empty list fails the assertion below.
		IAhtWorker agvWorker = null;
		List<Che> agvs = ControlTestUtils.findAllAhtsInYard();
		for (Che agv : agvs) {
			try {
				agvWorker = AgvModelHelper.createAgvWorker(agv);
				break;
			} catch (BizViolation bv) {
				Assert.fail("could not create agv worker " + bv.getMessage());
			}
		}
		Assert.assertNotNull(agvWorker);
		return agvWorker;
	}

	// --------------------------------------------------------------------------
	/**
	 * Add drive time status entries in both directions; a TZ waypoint is expanded into its TPs.
	 * 
	 * @param inFromWaypoint
	 * @param inToWaypoint
	 * @param inDriveTime
	 */
	private void addDriveTimeStatusEntries(@NotNull IAhtWaypoint inFromWaypoint, @NotNull IAhtWaypoint inToWaypoint, @NotNull Double inDriveTime) {
		
		Assert.assertNotNull(inFromWaypoint);
		Assert.assertNotNull(inToWaypoint);
		
		AhtWaypointTypeEnum fromWaypointType = inFromWaypoint.getAgvWaypointType();
		AhtWaypointTypeEnum toWaypointType = inToWaypoint.getAgvWaypointType();

		// A TZ waypoint is expanded into one call per TP stack. The recursion lets both ends
		// expand: a TZ of 4 TPs to a TZ of 3 TPs yields 12 TP pairs and 24 inserts. Every pair
		// reuses the single drive time computed for the original endpoints.
		if (AhtWaypointTypeEnum.YARD_TZ == fromWaypointType) {

			// The TZ is being used as the from waypoint -- create drive time status entries
			// for all TP to to waypoint permutations.
			List<AbstractBin> tps = getTpsForTz(inFromWaypoint.getNameKey());
			for (AbstractBin tp : tps) {
				BinBackedAhtWaypoint fromTpWaypoint = new BinBackedAhtWaypoint(tp);
				addDriveTimeStatusEntries(fromTpWaypoint, inToWaypoint, inDriveTime);
			}
			
		} else if (AhtWaypointTypeEnum.YARD_TZ == toWaypointType) {
			
			// The TZ is being used as the to waypoint -- create drive time status entries
			// for all from waypoint to TP permutations.
			List<AbstractBin> tps = getTpsForTz(inToWaypoint.getNameKey());
			for (AbstractBin tp : tps) {
				BinBackedAhtWaypoint toTpWaypoint = new BinBackedAhtWaypoint(tp);
				addDriveTimeStatusEntries(inFromWaypoint, toTpWaypoint, inDriveTime);
			}
		} else {
			// Each pair is written in both directions with the same drive time, so a route and its
			// reverse always carry equal values.
			emulateDriveTimeStatusInsert(inFromWaypoint, inToWaypoint, inDriveTime);
			emulateDriveTimeStatusInsert(inToWaypoint, inFromWaypoint, inDriveTime);
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * Emulation version for test setup 
	 * @param inAutoDbMessageEndpoint
	 * @param inEciMessageType
	 * @param inMapPayload
	 * @return
	 */
	@Nullable
	private static Object sendSynchronousNotificationToAutoDb(@NotNull String inAutoDbMessageEndpoint, 
														@NotNull String inEciMessageType,
														@NotNull Map<String, Object> inMapPayload) {

		String eciAdapterId = getEciAdapterId();
		AutoDbEmulationTestHelper autodbEmulationTestHelper = EciEmulationTestHelper.getActiveEciEmulationTestHelper(AutoDbEmulationTestHelper.class, eciAdapterId);
		EsbConfigurationTypeEnum testEsbConfigurationTypeEnum;
		if (autodbEmulationTestHelper == null) {
			// If we are not running from an environment where the ECI adapter is simulated, just message the ESB directly
			testEsbConfigurationTypeEnum = EsbConfigurationTypeEnum.CONTROL;
		} else {
			// Since the surrounding system is simulated, talk to the ESB via the ECI adapter
			testEsbConfigurationTypeEnum = EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum(eciAdapterId);
		}

		IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
		return esbClient.sendSynchronousNotification(testEsbConfigurationTypeEnum, inAutoDbMessageEndpoint, 
				new EciMessageMutator(new HashMap(inMapPayload)).setEciMessageType(inEciMessageType).getEciMessage());
		
	}

	// --------------------------------------------------------------------------
	/**
	 * Find the AGV scheduler DB helper bean.
	 * 
	 * @return
	 */
	private static IAgvSchedulerDbHelper getAgvSchedulerDbHelper() {
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
	}

	// --------------------------------------------------------------------------
	/**
	 * Find the transfer zone associated with the block owning the passed yard stack.
	 * 
	 * @param inBin
	 * @return
	 */
	private static AbstractBin findTzForStowageYardStack(AbstractBin inBin) {
		AbstractBin retVal = null;

		YardStack stack = YardStack.downcast(inBin);
		
		StackBlock stowageBlock = stack.getOwningBlock();
		if (stowageBlock != null) {
			List<TransferZoneAssociation> tzas = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(stowageBlock);
			if (!tzas.isEmpty()) {
				// Only the first association of the owning block is used when several exist. A
				// stack with no owning block or no association fails the assertion.
				retVal = tzas.get(0).getTzaTransferZoneBin();
			}
		}
		Assert.assertNotNull(retVal);
		return retVal;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Find the transfer zone for the WI's to position; not for load queues.
	 * 
	 * @param inWi
	 * @return
	 */
	@Nullable
	private static AbstractBin findWiDestinationTz(WorkInstruction inWi) {
		AbstractBin retVal = null;
		
		// Load queues have no yard destination, so the method returns null for them after logging
		// an error.
		if (WqTypeEnum.LOAD == inWi.getWiWorkQueue().getWqType()) {
			LOGGER.error("this method should not be used for this queue type");
			return null;
		}

		AbstractBin stowageBin = inWi.getWiToPosition().getPosBin();
		Assert.assertNotNull(stowageBin);
        Assert.assertTrue(AbstractBin.isBinInstanceOf(stowageBin, YardStack.class));
		retVal = findTzForStowageYardStack(stowageBin);

		return retVal;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Find the transfer zone for the WI's from position; not for discharge queues.
	 * 
	 * @param inWi
	 * @return
	 */
	@Nullable
	private static AbstractBin findWiOriginTz(WorkInstruction inWi) {
		AbstractBin retVal = null;
		
		// Discharge queues have no yard origin, so the method returns null for them after logging
		// an error.
		if (WqTypeEnum.DISCH == inWi.getWiWorkQueue().getWqType()) {
			LOGGER.error("this method should not be used for this queue type");
			return null;
		}

		AbstractBin stowageBin = inWi.getWiFromPosition().getPosBin();
		Assert.assertNotNull(stowageBin);
        Assert.assertTrue(AbstractBin.isBinInstanceOf(stowageBin, YardStack.class));
		retVal = findTzForStowageYardStack(stowageBin);

		return retVal;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Look up and cache the parallel buffers block and its sections.
	 */
	private void findParallelBuffers() {
		// The block and its sections are loaded once per instance and then kept; later yard
		// changes are not seen by this instance.
		if (_parallelBuffersBlock == null) {
			_parallelBuffersBlock = StackBlock.findParallelBuffersBlock(getYardBinModel());
			Assert.assertNotNull(_parallelBuffersBlock);
			LOGGER.debug("found parallel buffers block " + _parallelBuffersBlock.getAbnName());
			
			_parallelBuffers =  YardSection.findAllYardSectionsFromBlockGkey(_parallelBuffersBlock.getPrimaryKey());
			Assert.assertNotNull(_parallelBuffers);
			LOGGER.debug("parallel buffers block size is " + _parallelBuffers.size());
		}
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Initialize the parallel buffer waypoints for this test.
	 * @param inWi 
	 */
	private void setParallelBufferWaypoints(WorkInstruction inWi) {

		ParallelBufferWaypoints pbWaypoints = null;
		IAhtWaypoint entryPbStartWaypoint = null;
		IAhtWaypoint entryPbEndWaypoint   = null;
		IAhtWaypoint exitPbStartWaypoint  = null;
		IAhtWaypoint exitPbEndWaypoint    = null;
		IAhtWaypoint pbBehindQcWaypoint   = null;

		WqTypeEnum wqType = inWi.getWiWorkQueue().getWqType();
	
		findParallelBuffers();
		
		BerthMarker bollard = null;
		try {
			LOGGER.debug("WI queue is " + inWi.getWiWorkQueue().getWqName());
			bollard = AgvModelHelper.findBollard(inWi.getWiWorkQueue());
			Assert.assertNotNull(bollard);
			LOGGER.debug("bollard closest to queue berth location is " + bollard.getBhmName());
		} catch (BizViolation bv) {
			Assert.fail("could not find bollard for queue " + bv.getMessage());
		}

		// Distance is measured from each buffer polygon to the bollard location.
		YardSection thePbBehindTheQc = findPbClosestToBollard(bollard, _parallelBuffersBlock);
		LOGGER.debug("parallel buffer behind the QC is " + thePbBehindTheQc.getAbnName());
		int thePbBehindTheQcNumber = _parallelBuffers.indexOf(thePbBehindTheQc);
		LOGGER.debug("parallel buffer behind the QC number is " + thePbBehindTheQcNumber);

		pbBehindQcWaypoint = new BinBackedAhtWaypoint(thePbBehindTheQc);

		// save the total parallel buffers size of the yard
		final int pbsSize = _parallelBuffers.size();
		// There are 3 parallel buffers dedicated for entry buffering + 3 parallel buffers dedicated to exit buffering
		final int entryExitBuffersTotalNbr = 6;
		final int halfEntryExitBuffers = 3;
		// The entry and exit areas each need PB_OFFSET plus three buffers beside the buffer behind
		// the QC. When the low side lacks that room, meaning the index is below 6, the anchor
		// moves to index 6. An index of -1 from indexOf also lands here. With the anchor at 6 the
		// low area is 0..2 and the high area is 9..11, so the block must hold at least 12 buffers.
		if (thePbBehindTheQcNumber - PB_OFFSET - halfEntryExitBuffers < 0) {
			// There is reserve space only to the right side of the pb behind the qc
			thePbBehindTheQcNumber = entryExitBuffersTotalNbr;
			thePbBehindTheQc = _parallelBuffers.get(thePbBehindTheQcNumber);
			LOGGER.debug("parallel buffer behind the QC reassigned to " + thePbBehindTheQc.getAbnName());
			LOGGER.debug("parallel buffer behind the QC number reassigned to " + thePbBehindTheQcNumber);
		} else if (thePbBehindTheQcNumber + PB_OFFSET + halfEntryExitBuffers > _parallelBuffers.size()) {
			// There is reserve space only to the left side of the pb behind the qc
			thePbBehindTheQcNumber = pbsSize - PB_START_TO_END_AREA_WIDTH - PB_OFFSET;
			thePbBehindTheQc = _parallelBuffers.get(thePbBehindTheQcNumber);
			LOGGER.debug("parallel buffer behind the QC reassigned to " + thePbBehindTheQc.getAbnName());
			LOGGER.debug("parallel buffer behind the QC number reassigned to " + thePbBehindTheQcNumber);
		}

		// Worked example with the anchor at 10: the low area runs 4..6 and the high area 13..15.
		// Buffers 7..9 lie between the low area and the anchor, and 11..12 between the anchor and
		// the high area.
		int pbStartLow = thePbBehindTheQcNumber - PB_OFFSET - PB_START_TO_END_AREA_WIDTH;
		int pbEndLow = pbStartLow + PB_START_TO_END_AREA_WIDTH - 1;

		int pbStartHigh = thePbBehindTheQcNumber + PB_OFFSET;
		int pbEndHigh = pbStartHigh + PB_START_TO_END_AREA_WIDTH - 1;

		int entryPbStartNumber;
		int entryPbEndNumber;
		int exitPbStartNumber;
		int exitPbEndNumber;
		// A discharge queue enters through the low area and exits through the high area. Every
		// other queue type takes the reverse, so load queues enter high and exit low.
		if (WqTypeEnum.DISCH == wqType) {
			entryPbStartNumber = pbStartLow;
			entryPbEndNumber = pbEndLow;
			exitPbStartNumber = pbStartHigh;
			exitPbEndNumber = pbEndHigh;
		} else {  // handle only for disch or load
			entryPbStartNumber = pbStartHigh;
			entryPbEndNumber = pbEndHigh;
			exitPbStartNumber = pbStartLow;
			exitPbEndNumber = pbEndLow;
		}
		
		LOGGER.debug("parallel buffer entry and exit numbers are -");
		LOGGER.debug("entry start is " + entryPbStartNumber + ", entry end is " + entryPbEndNumber +
		", exit start is " + exitPbStartNumber + ", exit end is " + exitPbEndNumber);

		YardSection entryPbStart = _parallelBuffers.get(entryPbStartNumber);
		YardSection entryPbEnd = _parallelBuffers.get(entryPbEndNumber);
		YardSection exitPbStart = _parallelBuffers.get(exitPbStartNumber);
		YardSection exitPbEnd = _parallelBuffers.get(exitPbEndNumber);
		
		Assert.assertNotNull(entryPbStart);
		Assert.assertNotNull(entryPbEnd);
		Assert.assertNotNull(exitPbStart);
		Assert.assertNotNull(exitPbEnd);

		LOGGER.debug("parallel buffers are -");
		LOGGER.debug("entry start is " + entryPbStart.getAbnName() + ", entry end is " + entryPbEnd.getAbnName() + 
		", exit start is " + exitPbStart.getAbnName() + ", exit end is " + exitPbEnd.getAbnName());

		entryPbStartWaypoint = new BinBackedAhtWaypoint(entryPbStart);
		entryPbEndWaypoint = new BinBackedAhtWaypoint(entryPbEnd);
		exitPbStartWaypoint = new BinBackedAhtWaypoint(exitPbStart);
		exitPbEndWaypoint = new BinBackedAhtWaypoint(exitPbEnd);

		Assert.assertNotNull(entryPbStartWaypoint);
		Assert.assertNotNull(entryPbEndWaypoint);
		Assert.assertNotNull(exitPbStartWaypoint);
		Assert.assertNotNull(exitPbEndWaypoint);

		pbWaypoints = new ParallelBufferWaypoints(entryPbStartWaypoint, entryPbEndWaypoint, 
													exitPbStartWaypoint, exitPbEndWaypoint, 
													pbBehindQcWaypoint);
		_parallelBufferWaypoints =  pbWaypoints;												
	}

	// --------------------------------------------------------------------------
	/**
	 * Build the QC work queue waypoint for the passed WI's work queue.
	 * 
	 * @param inWi
	 * @return
	 */
	private static QcWorkQueueAhtWaypoint getQcWaypoint(WorkInstruction inWi) {

		QcWorkQueueAhtWaypoint qcWaypoint = null;
		
		PointOfWork pow = inWi.getWiWorkQueue().getWqPowViaWorkShift();
		Assert.assertNotNull(pow);
		Che qc = Che.findCheByShortNameProxy(pow.getPointofworkName());
		Assert.assertNotNull(qc);
		qcWaypoint = new QcWorkQueueAhtWaypoint(inWi.getWiWorkQueue().getPrimaryKey(), inWi.getWiWorkQueue().getWqName(), 
												qc.getPrimaryKey(), qc.getCheShortName());
		Assert.assertNotNull(qcWaypoint);
		LOGGER.debug("QC waypoint is " + qcWaypoint.getNameKey());
		return qcWaypoint;
	}

	// --------------------------------------------------------------------------
	/**
	 * Find the TP stacks of the named TZ.
	 * 
	 * @param inTzName
	 * @return
	 */
	private static List<AbstractBin> getTpsForTz(String inTzName) {
		
		// The TZ is looked up by name as a StackBlock; a TZ with no ABM_STACK descendants fails
		// the test.
		StackBlock tz = StackBlock.findStackBlock(inTzName);
		Assert.assertNotNull(tz);
		List<AbstractBin> tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		Assert.assertNotNull(tps);
		Assert.assertFalse(tps.isEmpty());
		return tps;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * This method emulates inserting drive time status table entries into the ECI database
	 * from the passed AGVs to the passed work instructions. 
	 * 
	 * @param inAgvs
	 * @param inWis
	 */
	private void insertN4DriveTimeValuesIntoEciTables(List<Che> inAgvs, List<WorkInstruction> inWis) {

		// Discard existing drive time status rows
		truncateEciDriveTimeTables();

		// The tables are truncated once before this loop, so the rows left afterwards come only
		// from these WIs. YARD queues give AGV to origin TZ and origin to destination TZ. DISCH
		// queues give AGV to both entry buffers and both exit buffers to the destination TZ. LOAD
		// queues give AGV to origin TZ and origin TZ to both entry buffers.
		for (WorkInstruction wi : inWis) {
			
			IAhtWorker agvWorker = null;
			QcWorkQueueAhtWaypoint qcWaypoint = null;
			IAhtWaypoint destinationWsTzWaypoint = null;
			IAhtWaypoint originWsTzWaypoint = null;

			WqTypeEnum wqType = wi.getWiWorkQueue().getWqType();
			// setParallelBufferWaypoints replaces the stored buffer waypoints for each queue-based
			// WI, so the buffer getters below always describe the current WI. YARD WIs never reach
			// those getters.
			if (WqTypeEnum.YARD != wqType) {
				setParallelBufferWaypoints(wi);
				qcWaypoint = getQcWaypoint(wi);
			}

			// Origin TZs are looked up only for non-DISCH queues and destination TZs only for
			// non-LOAD queues, matching the queue types findWiOriginTz and findWiDestinationTz
			// reject.
			if (WqTypeEnum.DISCH != wqType) {
				originWsTzWaypoint = new BinBackedAhtWaypoint(findWiOriginTz(wi));
				Assert.assertNotNull(originWsTzWaypoint);
				LOGGER.debug("origin WS TZ waypoint is " + originWsTzWaypoint.getNameKey());
			} else {
				LOGGER.debug("origin WS TP waypoint not assigned for this move type");
			}

			if (WqTypeEnum.LOAD != wqType) {
				destinationWsTzWaypoint = new BinBackedAhtWaypoint(findWiDestinationTz(wi));
				Assert.assertNotNull(destinationWsTzWaypoint);
				LOGGER.debug("destination WS TP waypoint is " + destinationWsTzWaypoint.getNameKey());
			} else {
				LOGGER.debug("destination WS TP waypoint not assigned for this move type");
			}

			for (Che agv : inAgvs) {
				try {
					agvWorker = AgvModelHelper.createAgvWorker(agv);
				} catch (BizViolation bv) {
					Assert.fail("could not create agv worker " + bv.getMessage());
				}
				IAhtWaypoint agvWaypoint =  agvWorker.getLastKnownWaypoint();
				Assert.assertNotNull(agvWaypoint);
				LOGGER.debug("AGV waypoint is " + agvWaypoint.getNameKey());

				if (WqTypeEnum.YARD == wqType) {
					// On the unplanned work queue so no parallel buffers -- just insert drive times
					// from the AGV to the origin WS TZ waypoint.
					addDriveTimeStatusEntries(agvWaypoint, originWsTzWaypoint, getN4DriveTime(agvWorker, agvWaypoint, originWsTzWaypoint));
				}

				if (WqTypeEnum.DISCH == wqType) {
					// On the discharge work queue so no origin WS TZ waypoint -- just insert drive times to BOTH parallel buffers.
					addDriveTimeStatusEntries(agvWaypoint, getPbEntryStartWaypoint(), getN4DriveTime(agvWorker, agvWaypoint, getPbEntryStartWaypoint()));
					addDriveTimeStatusEntries(agvWaypoint, getPbEntryEndWaypoint(), getN4DriveTime(agvWorker, agvWaypoint, getPbEntryEndWaypoint()));
				}

				if (WqTypeEnum.LOAD == wqType) {
					// On the load work queue -- insert drive times from the AGV to the origin WS TZ waypoint.
					addDriveTimeStatusEntries(agvWaypoint, originWsTzWaypoint, getN4DriveTime(agvWorker, agvWaypoint, originWsTzWaypoint));
				}
			}

			// agvWorker here is the worker of the last AGV in inAgvs; with no AGVs it is still
			// null.
			if (WqTypeEnum.YARD == wqType) {
				// On the unplanned work queue so no parallel buffers -- just insert drive times
				// from the origin WS TZ Waypoint to the destination WS TZ waypoint.
				addDriveTimeStatusEntries(originWsTzWaypoint, destinationWsTzWaypoint, getN4DriveTime(agvWorker, originWsTzWaypoint, destinationWsTzWaypoint));
			}
			
			if (WqTypeEnum.DISCH == wqType) {
				// On the discharge work queue so no origin WS TZ waypoint -- just insert drive times from BOTH parallel buffers.
				addDriveTimeStatusEntries(getPbExitStartWaypoint(), destinationWsTzWaypoint, getN4DriveTime(agvWorker, getPbExitStartWaypoint(), destinationWsTzWaypoint));
				addDriveTimeStatusEntries(getPbExitEndWaypoint(), destinationWsTzWaypoint, getN4DriveTime(agvWorker, getPbExitEndWaypoint(), destinationWsTzWaypoint));
			}

			if (WqTypeEnum.LOAD == wqType) {
				// On the load work queue so no destination WS TZ waypoint -- just insert drive times to BOTH parallel buffers.
				addDriveTimeStatusEntries(originWsTzWaypoint, getPbEntryStartWaypoint(), getN4DriveTime(agvWorker, originWsTzWaypoint, getPbEntryStartWaypoint()));
				addDriveTimeStatusEntries(originWsTzWaypoint, getPbEntryEndWaypoint(), getN4DriveTime(agvWorker, originWsTzWaypoint, getPbEntryEndWaypoint()));
			}
			
			
			// Emulate AutoDb buffer status insert:
			if (WqTypeEnum.YARD != wqType) {
				// One buffer status row is sent per non-YARD WI, timed with the worker of the last
				// AGV.
				emulateWorkQueueBufferStatusInsert(agvWorker, qcWaypoint, getPbEntryStartWaypoint(), getPbEntryEndWaypoint(), 
					getPbExitStartWaypoint(), getPbExitEndWaypoint());
			}
			
			// Drive times within the same TZ
			if(originWsTzWaypoint != null) {
				addDriveTimeStatusEntries(originWsTzWaypoint, originWsTzWaypoint, getN4DriveTime(agvWorker, originWsTzWaypoint, originWsTzWaypoint));
			}	
			if(destinationWsTzWaypoint != null) {
				addDriveTimeStatusEntries(destinationWsTzWaypoint, destinationWsTzWaypoint, getN4DriveTime(agvWorker, destinationWsTzWaypoint, destinationWsTzWaypoint));
			}	
			
		}
	}

	// --------------------------------------------------------------------------
	/**
	 * Given the passed bollard, use JTS to find the parallel buffer that is closest
	 * to it.
	 * 
	 * @param inBollard
	 * @param inParallelBuffersBlock
	 * @return
	 */
	@Nullable
	private static YardSection findPbClosestToBollard(BerthMarker inBollard, StackBlock inParallelBuffersBlock) {

		YardSection retVal = null;
		YardSection closestPb = null;
		
		// Find shortest distance in map units.
		double currDistance = 0;
		// Starting at Double.MAX_VALUE lets the first buffer always take the lead. Ties keep the
		// earlier buffer, and a block with no sections returns null.
		double bestDistance = Double.MAX_VALUE;
		List<YardSection> parallelBuffers =  YardSection.findAllYardSectionsFromBlockGkey(inParallelBuffersBlock.getPrimaryKey());
		for (YardSection parallelBuffer : parallelBuffers) {
			currDistance = new DistanceOp(parallelBuffer.getAbnPolygon(), inBollard.getBhmLocation()).distance();
			if (currDistance < bestDistance) {
				bestDistance = currDistance;
				closestPb = parallelBuffer;
			}
		}
		retVal = closestPb;
		return retVal;
	}

	// --------------------------------------------------------------------------
	/**
	 * Find the ECI name of the passed bin-backed TP or TZ waypoint.
	 * 
	 * @param inWaypoint
	 * @return
	 */
	private String getEciName(BinBackedAhtWaypoint inWaypoint) {
		
		// The cache is keyed by waypoint name key. A failed resolution stores null, and get also
		// returns null for a missing key, so unresolved names are resolved again on each call.
		String eciName = _n4ToEciPositionCache.get(inWaypoint.getNameKey());
		if (eciName == null) {
			try {
				IAhtWaypoint qualifiedEciWaypoint = null;
				if (AhtWaypointTypeEnum.QC_BUFFER.equals(inWaypoint.getAgvWaypointType())) {
					qualifiedEciWaypoint = inWaypoint; // These are already eci name compatible
				} else {
					qualifiedEciWaypoint = getTpWaypointForEciNameResolution(inWaypoint);
				}
				if (qualifiedEciWaypoint != null) {
					LocPosition locPosition = null;
					// Names are always resolved as a 20-foot position.
					EquipBasicLengthEnum equipBasicLengthEnum = EquipBasicLengthEnum.BASIC20;
					locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), qualifiedEciWaypoint.getNameKey(), null, equipBasicLengthEnum, true);
					eciName = getEciPositionString(locPosition, equipBasicLengthEnum);
				} else {
					LOGGER.error("Could not resolve ECI name for: " + inWaypoint);
				}
			} catch (BizViolation bv) {
				LOGGER.error("Caught an exception while resolving ECI name for: " + inWaypoint, bv);
			}		
			_n4ToEciPositionCache.put(inWaypoint.getNameKey(), eciName);
		}
		return eciName;
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Return the a waypoint hosted by a yard TP that has synchronous transfer type that can be used to resolve the ECI name of the 
	 * passed waypoint.  This will return null if no such waypoint can be found.
	 * 
	 * @param inWaypoint
	 * @return
	 */
	@Nullable
	private static IAhtWaypoint getTpWaypointForEciNameResolution(BinBackedAhtWaypoint inWaypoint) {

		// A synchronous TP already names a usable position. Otherwise the first stack whose stack
		// status is not async is used, searched under the TZ or under the parent section of the
		// waypoint's bin. A stack with no status char counts as not async. The method returns null
		// when the parent is not a YardSection or every stack is async.
		if (inWaypoint.isTPWaypoint() && inWaypoint.getTransferType().isSynchronous()) {
			return inWaypoint;
		}

		List<AbstractBin> tps = null;
		if (inWaypoint.isTZWaypoint()) {
			AbstractBin tz = (AbstractBin) HibernateApi.getInstance().get(AbstractBin.class, inWaypoint.getBlockKey());
			tps = tz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		} else {
			AbstractBin section = inWaypoint.getBin().getAbnParentBin();
			if (AbstractBin.isBinInstanceOf(section, YardSection.class)) {
				tps = section.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
			}
		}
		
		if (tps != null) {
			for(AbstractBin stack : tps) {
				String stackStatusChar = StackStatus.findStackStatusChar(stack, ContextHelper.getThreadYardKey());
				boolean isAsync = stackStatusChar != null && StackStatusUtils.isTpTransferTypeAsync(stackStatusChar);
				if(!isAsync) {
					 return AgvModelHelper.createAgvWaypoint(stack);
				}
			}
		}
		return null;
	}
	

	// --------------------------------------------------------------------------
	/**
	 * Convert the passed N4 position to an ECI position string, dropping the tier
	 * component if present. Returns null if the transformation fails.
	 * 
	 * @param inLocPosition
	 * @param inEquipBasicLengthEnum
	 * @return
	 */
	@Nullable
	private static String getEciPositionString(@NotNull LocPosition inLocPosition, @NotNull EquipBasicLengthEnum inEquipBasicLengthEnum) {
		MetafieldId locPositionMetafieldId = InventoryBizMetafield.WI_FROM_POS_SLOT;
		ValueObject fromPosVao = new ValueObject(null);
		fromPosVao.setFieldValue(locPositionMetafieldId, inLocPosition);
		fromPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV);
		fromPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, inEquipBasicLengthEnum);
		Object transformationResult = EciExtensionUtils.transformN4ToEci(getEciAdapterId(), locPositionMetafieldId, fromPosVao);
		// Any non-String result, null included, counts as a failed transformation; callers then
		// skip the insert.
		if(!(transformationResult instanceof String)) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("WARNING: failure creating ECI position for(%s) length(%s)", inLocPosition, inEquipBasicLengthEnum));
			}
			return null;
		}
		String transformationStringResult = transformationResult.toString();
		// A five-part dotted result carries a tier, and everything after the last dot is dropped,
		// so "a.b.c.d.e" becomes "a.b.c.d". Results with any other number of parts are returned
		// unchanged.
		if(LENGTH_OF_COMPONENT_WITH_TIER == transformationStringResult.split("\\.").length){
			return transformationStringResult.substring(0,transformationStringResult.lastIndexOf('.'));	
		}
		return transformationResult.toString();
	}
	
	// --------------------------------------------------------------------------
	/**
	 * Find the ECI Adapter ID.
	 * @return
	 */
	private static String getEciAdapterId() {
 		return EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb",
				"teams");
	}

	// --------------------------------------------------------------------------
	/**
	 * Find the auto db database helper, creating it on first use.
	 * @return
	 */
	private static EcsDbDatabaseHelper getAutoDbHelper() {
		// Created on first use and shared by all instances.
		if (_autodbHelper == null) {
			_autodbHelper = new AutoDbEmulationTestHelper().getEciDatabaseHelper(EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
					"autodb", "teams"));
		}
		return _autodbHelper;
	}

	// --------------------------------------------------------------------------
	/**
	 * Get the yard bin model for the active yard.
	 * 
	 * @return
	 */
	private static YardBinModel getYardBinModel() {
		Yard yard = ContextHelper.getThreadDefaultYard();
		Assert.assertNotNull(yard);
		YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		Assert.assertNotNull(yardBinModel);
		return yardBinModel;
	}

	// --------------------------------------------------------------------------
	/**
	 * This class is a container for the POJOs to hold the way point info for the parallel buffers.
	 *
	 */
	private static class ParallelBufferWaypoints {

		private final IAhtWaypoint _entryStartWaypoint;
		private final IAhtWaypoint _entryEndWaypoint;
		private final IAhtWaypoint _exitStartWaypoint;
		private final IAhtWaypoint _exitEndWaypoint;
		private final IAhtWaypoint _behindQcWaypoint;

		private ParallelBufferWaypoints(IAhtWaypoint inEntryStartWaypoint, IAhtWaypoint inEntryEndWaypoint, 
										IAhtWaypoint inExitStartWaypoint, IAhtWaypoint inExitEndWaypoint, 
										IAhtWaypoint inBehindQcWaypoint){
			_entryStartWaypoint = inEntryStartWaypoint;
			_entryEndWaypoint = inEntryEndWaypoint;
			_exitStartWaypoint = inExitStartWaypoint;
			_exitEndWaypoint = inExitEndWaypoint;
			_behindQcWaypoint = inBehindQcWaypoint;
		}
		
		public IAhtWaypoint getEntryStartWaypoint() { return _entryStartWaypoint; }
		public IAhtWaypoint getEntryEndWaypoint()   { return _entryEndWaypoint; }
		public IAhtWaypoint getExitStartWaypoint()  { return _exitStartWaypoint; }
		public IAhtWaypoint getExitEndWaypoint()    { return _exitEndWaypoint; }
		public IAhtWaypoint getBehindQcWaypoint()   { return _behindQcWaypoint; }
	}
	
	// --------------------------------------------------------------------------
	public IAhtWaypoint getPbEntryStartWaypoint() {
		// All buffer getters require setParallelBufferWaypoints to have run for the current WI.
		Assert.assertNotNull(_parallelBufferWaypoints);
		Assert.assertNotNull(_parallelBufferWaypoints.getEntryStartWaypoint());
		return _parallelBufferWaypoints.getEntryStartWaypoint();
	}

	// --------------------------------------------------------------------------
	public IAhtWaypoint getPbEntryEndWaypoint() {
		Assert.assertNotNull(_parallelBufferWaypoints);
		Assert.assertNotNull(_parallelBufferWaypoints.getEntryEndWaypoint());
		return _parallelBufferWaypoints.getEntryEndWaypoint();
	}

	// --------------------------------------------------------------------------
	public IAhtWaypoint getPbExitStartWaypoint() {
		Assert.assertNotNull(_parallelBufferWaypoints);
		Assert.assertNotNull(_parallelBufferWaypoints.getExitStartWaypoint());
		return _parallelBufferWaypoints.getExitStartWaypoint();
	}

	// --------------------------------------------------------------------------
	public IAhtWaypoint getPbExitEndWaypoint() {
		Assert.assertNotNull(_parallelBufferWaypoints);
		Assert.assertNotNull(_parallelBufferWaypoints.getExitEndWaypoint());
		return _parallelBufferWaypoints.getExitEndWaypoint();
	}
	
	// --------------------------------------------------------------------------
	public IAhtWaypoint getPbBehindQcWaypoint() {
		Assert.assertNotNull(_parallelBufferWaypoints);
		Assert.assertNotNull(_parallelBufferWaypoints.getBehindQcWaypoint());
		return _parallelBufferWaypoints.getBehindQcWaypoint();
	}
	
	// CLASS VARIABLES --------------------------------------------------------------------------------

	private static IDriveTimeManager _n4Dtm = null;
	private static EcsDbDatabaseHelper _autodbHelper = null;
	private Map<String, String> _n4ToEciPositionCache = new HashMap<>(16);
	private StackBlock _parallelBuffersBlock = null;
	private List<YardSection> _parallelBuffers = null;
	private ParallelBufferWaypoints _parallelBufferWaypoints = null;
	
	private static final int PB_OFFSET = 3; //Offset from the pb behind the qc to the nearest entry or exit pb
	private static final int PB_START_TO_END_AREA_WIDTH = 3; //Number of pbs in each entry or exit area
	private static final Logger LOGGER = Logger.getLogger( AutoDbDriveTimeEmulationHelper.class );
	/**
	 * A position string with this many dot-separated parts includes a tier.
	 */
	private static int LENGTH_OF_COMPONENT_WITH_TIER = 5;
	
}
