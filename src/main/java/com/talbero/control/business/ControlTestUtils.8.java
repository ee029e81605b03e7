package com.talbero.control.business;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IArgoBerthModelUtils;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueTimeWindow;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.graph.GraphVertex;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.yard.business.ArgoBerthModelUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test helpers for control scenarios. Most methods forward to the yard and Argo test utilities,
 * and the layouts add a drive-time reset.
 */
public final class ControlTestUtils {

	public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

	/**
	 * Clears the rack flag on the bin's stack status, creating the status first if it does not
	 * exist, and saves it.
	 */
	public static void removeRackForBin(AbstractBin inBin) {
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		StackStatusUtils.updateRackStatus(binRackStatus, false);
		HibernateApi.getInstance().save(binRackStatus);
	}

	public static AbstractBin getOneTpOfType(Serializable inTzBlockGkey, boolean inIsRack) {
		StackBlock tzBlock = StackBlock.hydrate(inTzBlockGkey);
		// Only descendants of bin type ABM_STACK are considered. The first one whose rack flag
		// matches is returned, in the order the lookup yields them, or null if none matches.
		List<AbstractBin> tpBins = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin bin : tpBins) {
			YardStack tpStack = YardStack.hydrate(bin.getAbnGkey());
			if (tpStack.isRack() == inIsRack) {
				return bin;
			}
		}
		return null;
	}	

	public static EcEvent createEcEventForYardPutToAgv(
			@NotNull Che inChe, String inUnitIdName,
			@NotNull CarryPositionEnum inCarryPos,
			@NotNull DoorDirectionEnum inDoorDir) {
		// The event is created as a yard move and then given its AGV slot by the decorate call,
		// which also saves and flushes it.
		EcEvent evt = EcEvent.create("UC1C", new Date(), inChe, inUnitIdName,
				null, WiMoveKindEnum.YardMove.getKey(), Boolean.FALSE, Long.valueOf(0L),
				"", "", "", null, null, false);
		decorateEcEventForSettingCntrOnAgv(inChe, inCarryPos, inDoorDir, evt);
		return evt;
	}

	public static void decorateEcEventForSettingCntrOnAgv(
			@NotNull Che inChe, @NotNull CarryPositionEnum inCarryPos,
			@NotNull DoorDirectionEnum inDoorDir, EcEvent inEvt){
		String agvName = inChe.getCheShortName();
		// Door direction maps FWD to "F" and AFT to "R". Any other value becomes "U".
		String doorDir = DoorDirectionEnum.FWD.equals(inDoorDir) ? "F"
				: DoorDirectionEnum.AFT.equals(inDoorDir) ? "R" : "U";
		// Carry position maps FWD to "F", AFT to "R" and CENTER to "C". Any other value becomes
		// "U".
		String carryPos = CarryPositionEnum.FWD.equals(inCarryPos) ? "F"
				: CarryPositionEnum.AFT.equals(inCarryPos) ? "R"
				: CarryPositionEnum.CENTER.equals(inCarryPos) ? "C" : "U";

		// The operational position id is the AHT position type followed by the same three-part
		// slot. For example, AGV "A01" with FWD carry and AFT door gives slot "A01.F.R".
		String posOpPosId = EciPosType.AHT.toString() + "." + agvName + "." + carryPos + "." + doorDir;
		String locSlot = agvName + "." + carryPos + "." + doorDir;

		inEvt.setEceventLocSlot(locSlot);
		inEvt.setEceventPosOperationalPosId(posOpPosId);

		// The flush writes the event to the database immediately rather than at session end, so
		// later queries in the same session see it.
		HibernateApi.getInstance().save(inEvt);
		HibernateApi.getInstance().flush();
	}

	public static void layoutBlocks(Map<String, Map<TZBlockAssociationEnum, AbstractBin>> inAssociatedBlockMap,
	                                List<Che> inAgvs, Double inOffsetX, Double inOffsetY) throws BizViolation {
		// Each yard layout passes this class's drive-time reset as a callback to the yard layout
		// step.
		YardTestUtils.layoutBlocks(inAssociatedBlockMap, inAgvs, inOffsetX, inOffsetY, ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void updateAgvLastKnownPos(List<Che> inAgvs, List<StackBlock> inTransferZones) throws BizViolation {
		YardTestUtils.updateItvLastKnownPos(inAgvs, inTransferZones);
	}

	@Nullable
	public static GraphVertex setUpVerticesAndBinPaths(StackBlock inTransferZone, @Nullable GraphVertex inNearByVertex,
	                                                   boolean inVertexOnHighEnd) {
		return YardTestUtils.setUpVerticesAndBinPaths(inTransferZone, inNearByVertex, inVertexOnHighEnd);
	}

	public static void setUpTwoWayPath(@Nullable GraphVertex inVertex1, @Nullable GraphVertex inVertex2, @Nullable Geometry inPathSpace) {
		YardTestUtils.setUpTwoWayPath(inVertex1, inVertex2, inPathSpace);
	}

	public static List<Che> findAllAhtsInYard() {
		return ArgoTestUtil.findAllAhtsInYard();
	}

	@Nullable
	public static GraphVertex findClosestVertexInList(@NotNull GraphVertex inFromVertex, @NotNull List<GraphVertex> inToVertices) {
		return YardTestUtils.findClosestVertexInList(inFromVertex, inToVertices);
	}

	public static double getBollardOffset(@NotNull YardBinModel inYardBinModel, @NotNull BerthMarker inBollard) {
		// The bollard location is cast to Point, so a marker whose location is any other geometry
		// throws ClassCastException.
		Point bollardXyLocation = (Point) inBollard.getBhmLocation();
		return new ArgoBerthModelUtils().mapYardXyTo1dOffsetCm(inYardBinModel, bollardXyLocation);
	}

	public static void layoutYard() throws BizViolation {
		YardTestUtils.layoutYard(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardNoAgvRepositioning() throws BizViolation {
		YardTestUtils.layoutYardNoAhtRepositioning(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithXray() throws BizViolation {
		YardTestUtils.layoutYardWithXray(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithBollards() throws BizViolation {
		YardTestUtils.layoutYardWithBollards(true, ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithBollards(boolean inNeedPositionAGVs) throws BizViolation {
		YardTestUtils.layoutYardWithBollards(inNeedPositionAGVs, ControlTestUtils::resetDriveTimeManagerData);
	}

	public static StackBlock createParallelBuffersBlock(int inStartRow, int inNumOfPBs) {
		return YardTestUtils.createParallelBuffersBlock(inStartRow, inNumOfPBs);
	}

	public static StackBlock createParallelBuffersBlock(String inParallelBufferBlockName, int inStartRow, int inNumOfPBs) {
		return YardTestUtils.createParallelBuffersBlock(inParallelBufferBlockName, inStartRow, inNumOfPBs);
	}

	public static AbstractYardBlock layoutXrayBlock() {
		return YardTestUtils.layoutXrayBlock();
	}

	public static void deleteParallelBuffersBlock() {
		// This is logged before the lookup, so it appears even when no parallel buffers block
		// exists.
		LOGGER.info("parallel buffers block deleted");
		List<StackBlock> parallelBuffersBlocks = StackBlock.findParallelBuffersBlocks(getYardBinModel());
		for (StackBlock pb : parallelBuffersBlocks) {
			if (pb != null) {
				// The yard path model is purged before each block and its owned objects are
				// deleted.
				YardTestUtils.purgeYardPathModel(getYardBinModel());
				AbstractBin.deleteBinAndOwnedObjects(pb.getAbnGkey(), false);
			}
		}
	}

	public static void layoutYardWithParallelBuffers() throws BizViolation {
		YardTestUtils.layoutYardWithParallelBuffers(ControlTestUtils::resetDriveTimeManagerData);
	}

	public static void layoutYardWithParallelBuffers(int inNumOfPBs) throws BizViolation {
		YardTestUtils.layoutYardWithParallelBuffers(inNumOfPBs, ControlTestUtils::resetDriveTimeManagerData);
	}

	@Nullable
	public static YardBinModel getYardBinModel() {
		return YardTestUtils.getYardBinModel();
	}

	public static AutoDbDriveTimeEmulationHelper createAndRunAutoDbDriveTimeEmulationHelper() {
		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		// Drive times are generated for the pool found or created under the AHT pool name.
		ChePool chePool = findOrCreateChePool(getAhtPoolName());
		dteh.createDriveTimesForAllAgvsAndWis(chePool.getPoolGkey());
		dteh.createDriveTimesForAllWsTzsAndPbs();
		// The cache is invalidated only after both sets of drive times exist, so data providers
		// reload the freshly created times.
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		return dteh;
	}

	public static AutoDbDriveTimeEmulationHelper createAndRunAutoDbDriveTimeEmulationHelper(Serializable inChePoolGkey) {
		AutoDbDriveTimeEmulationHelper dteh = new AutoDbDriveTimeEmulationHelper();
		dteh.createDriveTimesForAllAgvsAndWis(inChePoolGkey);
		dteh.createDriveTimesForAllWsTzsAndPbs();
		AutoDbDriveTimeEmulationHelper.invalidateDataProviderCache(true);
		return dteh;
	}

	public static void awaitEciDriveDataProviderCacheReady(long inTimeOutInSeconds) {
		Serializable eciYardKey = ContextHelper.getThreadYardKey();
		LogUtils.forceLogAtInfo(LOGGER, "cache ops - waiting for ECI drive data provider cache for yard key " + eciYardKey + " ready...");
		DriveTimeCacheAccessor.CacheStatus watersideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_WATERSIDE");
		DriveTimeCacheAccessor.CacheStatus quaysideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_QUAYSIDE");
		// The timeout is measured from this point, before the first poll, and is converted from
		// seconds to milliseconds inside the loop. For example, 30 seconds allows 30000 ms in
		// total across all polls.
		long begin = ArgoUtils.timeNowMillis(), now, timeout;
		// Both the waterside and the quayside cache must report READY. If either is in any other
		// state, the loop keeps polling, about once per second, until the timeout fails the test.
		while (!DriveTimeCacheAccessor.CacheStatus.READY.equals(watersideStatus) || !DriveTimeCacheAccessor.CacheStatus.READY.equals(quaysideStatus)) {
			now = ArgoUtils.timeNowMillis();
			timeout = inTimeOutInSeconds * 1000;
			if (now - begin > timeout) {
				Assert.fail("cache ops - ECI drive data provider cache for yard key " + eciYardKey + " did not" +
						" initialize within " + timeout + " ms");
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
			watersideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_WATERSIDE");
			quaysideStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(eciYardKey, "CONTROL:DRIVE_TIMES_QUAYSIDE");
		}
		LogUtils.forceLogAtInfo(LOGGER, "cache ops - ECI drive data provider cache for yard key " + eciYardKey + " is ready");
	}

	public static Berth createBerth() {
		return YardTestUtils.createBerth();
	}

	@NotNull
	public static Berth createBerth(String inBerthName, long inLength, long inWidth, int inSequence) {
		return YardTestUtils.createBerth(inBerthName, inLength, inWidth, inSequence);
	}

	public static void createVesselVisitBerthing(
			@NotNull VesselVisitDetails inVvd, @NotNull String inBerthName,
			@NotNull String inForeBollardName, Long inForeBollardOffset,
			@NotNull String inAftBollardName, Long inAftBollardOffset,
			@NotNull BerthSideTypeEnum inBerthSideTypeEnum){

		IArgoBerthModelUtils argoBerthModelUtils = (IArgoBerthModelUtils) Roastery.getBean("argoBerthModelUtils");

		YardBinModel yardBinModel = getYardBinModel();
		Berth berth = Berth.findBerthFromModelAndCode(yardBinModel, inBerthName);
		Assert.assertNotNull("berth is null", berth);

		BerthMarker aftBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inAftBollardName);
		Assert.assertNotNull("aftBollard is null", aftBollard);

		BerthMarker foreBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inForeBollardName);
		Assert.assertNotNull("foreBollard is null", foreBollard);

		Assert.assertNotNull("aftBollard.getBhmLocation() is null",aftBollard.getBhmLocation());
		double aftBollardOneDimOffset = argoBerthModelUtils.mapYardXyTo1dOffsetCm(yardBinModel, aftBollard.getBhmLocation().getCentroid());
		Assert.assertNotNull("foreBollard.getBhmLocation() is null",foreBollard.getBhmLocation());
		double foreBollardOneDimOffset = argoBerthModelUtils.mapYardXyTo1dOffsetCm(yardBinModel, foreBollard.getBhmLocation().getCentroid());
		// The berth offset is the midpoint of the two bollards' 1-D quay offsets, truncated to
		// whole centimetres by the cast below. For example, aft 20000 and fore 80000 give 50000.
		double berthQuayOffsetCm = (aftBollardOneDimOffset + foreBollardOneDimOffset) / 2;

		VesselVisitBerthing vesselVisitBerthing = createVesselVisitBerthingOnQuay(inVvd, berth, (long) berthQuayOffsetCm, berth.getAbnName(), foreBollard, aftBollard);
		Assert.assertNotNull("vesselVisitBerthing is null", vesselVisitBerthing);
		// These three fields must be set after the call above, because that call always forces
		// STARBOARD and resets both bollard offsets to "0".
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_SHIP_SIDE_TO, inBerthSideTypeEnum);
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, String.valueOf(inForeBollardOffset));
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, String.valueOf(inAftBollardOffset));
		HibernateApi.getInstance().saveOrUpdate(vesselVisitBerthing);
	}

	public static VesselVisitBerthing createVesselVisitBerthingWithBollards(
			@NotNull VesselVisitDetails inVesselVisitDetails, @NotNull Berth inBerth, long inBerthLocationCm,
			double inDistanceBetweenBollards) {

		LOGGER.info("createVesselVisitBerthingWithBollards(" +
				inVesselVisitDetails.getVvdVessel().getVesId() +
				", " +
				inBerth.getAbnName() +
				")");

		long shipLengthCm = inVesselVisitDetails.getVvdVessel().getVesVesselClass().getVesclassLoaCm();
		// The ship is centred on inBerthLocationCm. Integer division drops an odd centimetre, so a
		// length of 30001 gives a half-length of 15000.
		long shipBerthMin = inBerthLocationCm - (shipLengthCm / 2);
		long shipBerthMax = inBerthLocationCm + (shipLengthCm / 2);

		BerthMarker firstBollard = null;
		BerthMarker lastBollard = null;
		// Bollards start at the ship's minimum extent and are placed every
		// inDistanceBetweenBollards until just short of the maximum. For example, location 50000
		// and length 30000 give the range 35000 to 65000, so a spacing of 10000 places bollards at
		// 35000, 45000 and 55000. The spacing must be positive or the loop never ends.
		for (double bollardLoc = shipBerthMin; bollardLoc < shipBerthMax; bollardLoc += inDistanceBetweenBollards) {
			BerthMarker bollard = YardTestUtils.createBollard(inBerth, 30000.0, bollardLoc);
			if (firstBollard == null) {
				firstBollard = bollard;
			}
			lastBollard = bollard;
		}
		// A ship length of zero creates no bollards, so these assertions fail rather than passing
		// null bollards on.
		Assert.assertNotNull(firstBollard);
		Assert.assertNotNull(lastBollard);

		// The first bollard created becomes the fore bollard and the last becomes the aft bollard.
		return createVesselVisitBerthingOnQuay(inVesselVisitDetails, inBerth, inBerthLocationCm, inBerth.getAbnName(), firstBollard, lastBollard);
	}

	@NotNull
	public static VesselVisitBerthing createVesselVisitBerthingOnQuay(
			@NotNull VesselVisitDetails inVesselVisitDetails, @NotNull Berth inBerth,
			long inBerthLocationCm, @NotNull String inQuayName, @NotNull BerthMarker inForeBollard,
			@NotNull BerthMarker inAftBollard) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format(
					"createVesselVisitBerthingOnQuay(%s,%s,%s,%s,%s,%s)",
					inVesselVisitDetails,
					inBerth,
					inBerthLocationCm,
					inQuayName,
					inForeBollard,
					inAftBollard));
		}

		Yard yard = ContextHelper.getThreadYard();
		Assert.assertNotNull(yard);

		Facility facility = yard.getYrdFacility();
		Assert.assertNotNull(facility);

		Quay quay = Quay.findOrCreateQuay(facility, inQuayName);
		Assert.assertNotNull(quay);

		BerthSideTypeEnum desiredBerthSide = BerthSideTypeEnum.STARBOARD;
		VesselVisitBerthing vesselVisitBerthing = VesselVisitBerthing.findOrCreateBerthing(quay, inVesselVisitDetails, desiredBerthSide, DataSourceEnum.XPS);
		Assert.assertNotNull("VesselVisitBerthing could not be created.", vesselVisitBerthing);

		// An existing berthing found with a different side is switched to STARBOARD, so this
		// method always leaves the berthing on that side.
		if (vesselVisitBerthing.getBrthgShipSideTo() != desiredBerthSide) {
			LOGGER.warn("updated berth side of " + vesselVisitBerthing + " from " +
					vesselVisitBerthing.getBrthgShipSideTo() + " to " + desiredBerthSide);
			vesselVisitBerthing.setFieldValue(VesselField.BRTHG_SHIP_SIDE_TO, desiredBerthSide);
		}

		HibernateApi hibernateApi = HibernateApi.getInstance();

		vesselVisitBerthing.updateBrthgBerthLocationCm(inBerthLocationCm);
		LocPosition berthPosition = LocPosition.createLocPosition(yard, inBerth.getAbnName(), null);
		vesselVisitBerthing.updatePosition(berthPosition);

		hibernateApi.saveOrUpdate(vesselVisitBerthing);

		// Both bollard offsets are reset to "0" on every call. Callers needing other offsets must
		// set them afterwards, as createVesselVisitBerthing does.
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, inForeBollard.getBhmName());
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET, "0");
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, inAftBollard.getBhmName());
		vesselVisitBerthing.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET, "0");

		hibernateApi.saveOrUpdate(vesselVisitBerthing);
		return vesselVisitBerthing;
	}

	public static void resetMoveKindAllowedForBin(@NotNull AbstractBin inBin) {
		MoveKindAllowed moveKindAllowed =  findMoveKindAllowedByBin(ContextHelper.getThreadYard(), inBin);
		// A bin with no move-kind record is left as it is.
		if (moveKindAllowed != null) {
			moveKindAllowed.unsetAllMoveKindsAllowed();
			HibernateApi.getInstance().update(moveKindAllowed);
		}
	}

	@Nullable
	public static WorkInstruction findOrCreateTransferZoneWorkInstruction(
			WorkInstruction inWorkInstruction, QueueTimeWindow inQueueTimeWindow,
			Serializable inFindNearBinGkey, QueueServerClass inQueueServerClass, Che inAgv) throws BizViolation {
		Collection<QueueJob> updatedReservations = new ArrayList<QueueJob>();
		// Only the first work instruction returned is used. Reservations collected in
		// updatedReservations are not passed back to the caller.
		List<WorkInstruction> tzWiList = getControlManager().findOrCreateRequiredTransferWorkInstruction(
				Arrays.asList(inWorkInstruction),
				inQueueTimeWindow,
				updatedReservations,
				inFindNearBinGkey,
				inQueueServerClass,
				null,
				false,
				null,
				inAgv,
				QueueJob.JobUrgency.UNDEFINED);
		// A null or empty result yields null.
		if (tzWiList != null && !tzWiList.isEmpty()) {
			WorkInstruction tzWorkInstruction = tzWiList.get(0);
			return tzWorkInstruction;
		}
		return null;
	}

	@Nullable
	public static WorkInstruction findOrCreateTransferZoneWorkInstruction(
			WorkInstruction inWorkInstruction, QueueServerClass inQueueServerClass, Che inAgv) throws BizViolation {
		// A work instruction already bound for a transfer zone is returned unchanged unless the
		// redecking preference requires decking.
		if (inWorkInstruction.getWiToPosition() != null
				&& inWorkInstruction.getWiToPosition().isTransferZone()
				&& !ControlUtils.tzRedeckingPreferenceRequiresDecking(null, inWorkInstruction, inQueueServerClass)) {
			return inWorkInstruction;
		}
		// The queue window runs from 10 to 20 minutes after now (600000 to 1200000 ms).
		QueueTimeWindow queueTimeWindow = new QueueTimeWindow(
				new Date(ArgoUtils.timeNowMillis() + 600000),
				new Date(ArgoUtils.timeNowMillis() + 1200000));
		return findOrCreateTransferZoneWorkInstruction(inWorkInstruction, queueTimeWindow, 0, inQueueServerClass, inAgv);
	}	
}
