package com.talbero.control.business.model;

import com.google.common.base.Joiner;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.api.IJsonResourceManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.bento.processor.CheAvailability;
import com.talbero.argo.business.bento.processor.CheJobs;
import com.talbero.argo.business.bento.processor.CheJobsListRequest;
import com.talbero.argo.business.control.ArgoControlManagerPea;
import com.talbero.argo.business.json.JsonResource;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.rtg.RtgConfigurationUtils;
import com.talbero.control.business.rtg.survey.RtgSurveyWeightsCalculator;
import com.talbero.control.esb.autodb.util.DoorDirectionUtil;
import com.talbero.control.portal.DefaultWQInterleavingStrategyValuesProvider;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.rtg.config.BasicRtgConfigStrategy;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.external.control.dtm.DriveTimeRefinementContext;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Control manager entry points. Most methods delegate to helpers or entity classes, and lookups
 * use the thread's yard and user context.
 */
public class ControlManagerPea
		extends ArgoControlManagerPea
		implements IControlManager {

	private static final Logger LOGGER = Logger.getLogger(ControlManagerPea.class);

	/**
	 * Validate before invoking. So QC che short name is valid and exists
	 */
	@Override
	public void handleQcStoppedOperationEvent(@NotNull String inQcCheShortName) {
		Yard yard = ContextHelper.getThreadYard();
		// A missing yard or an unknown short name short-circuits to a null point of work, which is
		// logged and ignored below.
		Che qcChe = yard != null ? Che.findCheByShortName(inQcCheShortName, yard) : null;
		PointOfWork pointOfWork = qcChe != null ? PointOfWork.findPowByChe(qcChe) : null;
		if (pointOfWork == null) {
			LOGGER.warn("PointOfWork was null for QcStoppedOperationEvent given QC che short name[" + inQcCheShortName + "]");
			return;
		}

		// ordered with the most recently activated WorkQueue first
		List<WorkQueue> workQueues = findLoadWorkQueuesWithSentToTLSFlagSet(pointOfWork.getPointofworkGkey());
		if (workQueues.isEmpty()) {
			LOGGER.warn("No LOAD WorkQueue matched " + pointOfWork + " cannot update WorkQueue on QcStoppedOperationEvent for " + inQcCheShortName);
			// The lane offset is cleared even when no queue matched, so a stopped QC never keeps a
			// stale offset.
			pointOfWork.updateQcLaneOffset(null);
		} else if (workQueues.size() == 1) {
			WorkQueue workQueue = workQueues.get(0);
			LogUtils.forceLogAtInfo(LOGGER, "Setting WqhasWisSentToTLS to false on " + workQueue + " and QclaneOffsetMm from " + pointOfWork.getPointofworkQclaneOffsetMm() + " to null on " + pointOfWork);
			workQueue.updateWqhasWisSentToTLS(false);
			pointOfWork.updateQcLaneOffset(null);
		} else {
			LOGGER.warn("Multiple WorkQueues[" + Joiner.on(',').join(workQueues) + "] matched " + pointOfWork + " Setting WqhasWisSentToTLS to false on all WorkQueues except most recently activated: " + workQueues.get(0));
			// The query orders by last activation descending, so index 0 is the most recently
			// activated queue. Starting at 1 leaves its flag set. In this branch the QC lane
			// offset is left untouched.
			for (int i = 1; i < workQueues.size(); i++) {
				WorkQueue workQueue = workQueues.get(i);
				LogUtils.forceLogAtInfo(LOGGER, "Setting WqhasWisSentToTLS to false on " + workQueue);
				workQueue.updateWqhasWisSentToTLS(false);
			}
		}
	}

	@Override
	public Double getRefinedDriveTime(@NotNull IAhtWorker inWorker, @NotNull CheJobStepStateEnum inJobStepState, @NotNull IAhtWaypoint inStartWaypoint, @NotNull IAhtWaypoint inEndWaypoint, @Nullable Date inTimeAtOrigin, @Nullable Date inTimeAtDestination) throws BizViolation {
		// The refinement context carries the thread user context and all the inputs. It is handed
		// to the code extension under the REFINEMENT_CONTEXT key.
		DriveTimeRefinementContext context = new DriveTimeRefinementContext(ContextHelper.getThreadUserContext());
		context.withAhtWorker(inWorker)
				.withWorkerJobStep(inJobStepState)
				.withStartWaypoint(inStartWaypoint)
				.withEndWaypoint(inEndWaypoint)
				.withTimeAtOrigin(inTimeAtOrigin)
				.withTimeAtDestination(inTimeAtDestination);
		Map<String, Object> params = new HashMap<>();
		params.put("REFINEMENT_CONTEXT", context);
		GeneralN4CodeExtensionResponse response = ArgoExtensionUtils.invokeGeneralN4CodeExtension("DriveTimeRefinementHandler", params);
		// The extension's result must be a Double or null. Any other type fails the cast.
		return (Double) response.getResult();
	}

	@Override
	public void messageChe(@NotNull Long inCheGkey, @NotNull String inMessage) throws BizViolation {
		CheMessenger cheMessenger = new CheMessenger(inCheGkey);
		cheMessenger.messageCheOperator(inMessage);
	}

	@Override
	public List<CheJobs> getCheJobsListFromEcn4(@NotNull List<Long> inCheGkeys) throws BizViolation {
		// Empty input returns at once, with no query and no message sent.
		if (inCheGkeys.isEmpty()) {
			return Collections.emptyList();
		}
		CheJobsListRequest cheJobListRequest = new CheJobsListRequest();
		Yard threadYard = ContextHelper.getThreadYard();
		if (threadYard != null) {
			Map<String, Long> cheShortNameGkeyMap = generateCheShortNameGkeyMap(inCheGkeys);
			// Throws if the thread yard has no id rather than sending a request without one.
			return cheJobListRequest.sendMessage(cheShortNameGkeyMap, Objects.requireNonNull(threadYard.getId()), threadYard.getScopeName());
		} else {
			LOGGER.error("ThreadYard could not be retrieved");
			return Collections.emptyList();
		}
	}

	private static Map<String, Long> generateCheShortNameGkeyMap(@NotNull List<Long> inCheGkeys) throws BizViolation {
		Map<String, Long> cheShortNameGkeyMap = new HashMap<>();
		// The set removes duplicate keys and tracks which keys have not yet matched a Che.
		// Repeated input keys therefore never cause a not-found error.
		Set<Long> cheGkeys = new HashSet<>(inCheGkeys);
		DomainQuery dq = QueryUtils.createDomainQuery("Che")
				.addDqPredicate(PredicateFactory.in(ArgoField.CHE_GKEY, cheGkeys));

		List<Che> ches = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		for (Che che : ches) {
			cheShortNameGkeyMap.put(che.getCheShortName(), che.getCheGkey());
			cheGkeys.remove(che.getCheGkey());
		}

		if (!cheGkeys.isEmpty()) {
			// Fails if any requested key has no Che, listing all unmatched keys comma-separated.
			// No partial map is returned.
			throw BizViolation.create(ArgoPropertyKeys.CHE_JOBS_LIST_REQUEST_CHE_NOT_FOUND, null, StringUtils.join(cheGkeys,','));
		}
		return cheShortNameGkeyMap;
	}

	@Override
	public void makeCheUnavailable(@NotNull Long inCheGkey) throws BizViolation {
		CheAvailability cheAvailability = new CheAvailability(inCheGkey);
		cheAvailability.makeCheUnavailable();
	}

	@Override
	public void makeCheAvailable(@NotNull Long inCheGkey) throws BizViolation {
		CheAvailability cheAvailability = new CheAvailability(inCheGkey);
		cheAvailability.makeCheAvailable();
	}

	@Override
	public RtgSequencerQuestionnaire getRtgSequencerQuestionnaire() {
		RtgSequencerQuestionnaire questionnaire = new RtgSequencerQuestionnaire();
		return questionnaire;
	}
	@Override
	public Long createRtgSequencerConfigurationFromSurveyResult(String inConfigurationName, String inSurveyResult) {
		IJsonResourceManager jsonManager = (IJsonResourceManager) Roastery.getBean("jsonResourceManager");
		// An existing configuration with this name is never overwritten. Null is returned and
		// nothing is created.
		if (jsonManager.findByName(BasicRtgConfigStrategy.class, inConfigurationName).isPresent()) {
			LOGGER.error("BasicRtgConfigStrategy " + inConfigurationName + " already existed, can not create a new one");
			return null;
		}
		BasicRtgConfigStrategy strategy = (BasicRtgConfigStrategy) jsonManager.getDefaultFor(BasicRtgConfigStrategy.class);
		RtgSurveyWeightsCalculator calculator = new RtgSurveyWeightsCalculator();
		Map<String,Double> weights = calculator.calculate(inSurveyResult);
		// Survey weights are added to the default strategy's objective overrides, replacing any
		// entries with the same key.
		strategy.getObjectiveOverrides().putAll(weights);
		JsonResource<BasicRtgConfigStrategy> jsonResource = jsonManager.createNew(strategy, inConfigurationName);
		return jsonResource.getJsonresGkey();
	}
	@Override
	public RtgSequencerConfiguration getRtgSequencerConfiguration(@Nullable String inConfigurationName) {
		RtgSequencerConfiguration rtgSequencerConfiguration = RtgConfigurationUtils.getRtgSequencerConfigurationWithName(inConfigurationName);
		return rtgSequencerConfiguration;
	}

	@Override
	public String updateRtgSequencerConfiguration(@Nullable String inConfigurationName, @NotNull String inRtgSequencerConfig) {
		return RtgConfigurationUtils.updateRtgSequencerConfiguration(inConfigurationName, inRtgSequencerConfig);
	}

	@Override
	public List<RtgSequencerConfiguration> getRtgSequencerConfigurations(String inFirstConfiguration) {
			List<RtgSequencerConfiguration> allRtgConfigurations = RtgConfigurationUtils.getAllRtgSequencerConfigurations(inFirstConfiguration);
		return allRtgConfigurations;
	}

	@Override
	public String deleteRtgSequencerConfiguration(String inConfigurationName) {
		return RtgConfigurationUtils.deleteRtgSequencerConfiguration(inConfigurationName);
	}

	@Override
	public List<RtgSequencerProfile> getAllRtgSequencerProfiles() {
		List<RtgSequencerProfile> allRtgProfiles = RtgConfigurationUtils.getAllRtgSequencerProfiles();
		return allRtgProfiles;
	}

	@Override
	public String activateRtgSequencerProfile(String inProfileName) {
		return RtgConfigurationUtils.activateRtgSequencerProfile(inProfileName);
	}

	@Override
	public String updateRtgSequencerProfile(@Nullable String inProfileName, @NotNull String inRtgSequencerProfileString) {
		return RtgConfigurationUtils.updateRtgSequencerProfile(inProfileName, inRtgSequencerProfileString);
	}

	@Override
	public String deleteRtgSequencerProfile(String inProfileName) {
		return RtgConfigurationUtils.deleteRtgSequencerProfile(inProfileName);
	}

	@Override
	public boolean shouldTaskHandlerSendVesselDischargeBento() {
		UserContext userContext = ContextHelper.getThreadUserContext();
		// With no user context the task handler always sends. Otherwise it sends only when sending
		// via the background job is off.
		return userContext == null || !ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB.isOn(userContext);
	}

	/**
	 * Decides whether the front (cab) position of the ITV is loaded first for a twin load, based on the
	 * door directions, the berth side, the relative vessel positions and the transfer zone traffic direction.
	 * Falls back to the default set-on order when any of these is not supported.
	 */
	public boolean shouldLoadItvFrontPositionFirst(@NotNull Long inWiGKey, @NotNull Long inTwinWiGKey) {
		WorkInstruction wi = WorkInstruction.hydrate(inWiGKey);
		WorkInstruction twinWi = WorkInstruction.hydrate(inTwinWiGKey);
		// This default comes from the set-on order and is returned unchanged by every unsupported
		// case below. Only the fully supported path overrides it.
		boolean isLoadCabFirst = !ArgoXpsUtils.isSetOnTTRearFirst();
		DoorDirectionEnum wi1DoorDir = wi.getWiDoorDirection();
		DoorDirectionEnum wi2DoorDir = twinWi.getWiDoorDirection();
		// A non-specific door direction on either WI leaves nothing to compare, so the default
		// order is kept.
		if (DoorDirectionUtil.isNonSpecificDoorDirection(wi1DoorDir)
				|| DoorDirectionUtil.isNonSpecificDoorDirection(wi2DoorDir)) {
			LOGGER.trace("Unsupported WI door directions in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}
		CompassDirectionEnum vesselDirection = findVesselCompassDirectionForWorkInstruction(wi);
		// The UFV door directions are converted to forward or aft relative to the vessel heading,
		// so they can be compared with the WI door directions.
		DoorDirectionEnum ufv1DoorDir = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(wi.getWiUfv(), wi, vesselDirection);
		DoorDirectionEnum ufv2DoorDir = DoorDirectionUtil.convertUfvDoorDirectionToFwdOrAftForVesselLoad(twinWi.getWiUfv(), twinWi, vesselDirection);

		if (DoorDirectionUtil.isNonSpecificDoorDirection(ufv1DoorDir)
				|| DoorDirectionUtil.isNonSpecificDoorDirection(ufv2DoorDir)) {
			LOGGER.trace("Unsupported UFV door directions in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}

		LOGGER.trace("Ufv1 door direction = " + ufv1DoorDir + ", Ufv2 door direction = "
				+ ufv2DoorDir + ", Wi1 door direction = " + wi1DoorDir + ", Wi2 door direction = "
				+ wi2DoorDir + " in shouldLoadItvFrontPositionFirst()");
		VesselVisitBerthing vesselBerth = getVesselVisitBerthing(wi);
		BerthSideTypeEnum berthSide = vesselBerth == null ? null : vesselBerth.getBrthgShipSideTo();
		// Null, UNKNOWN and stern-side-to berthing give no port or starboard side, so the rule
		// below cannot apply.
		if (berthSide == null || BerthSideTypeEnum.UNKNOWN.equals(berthSide)
				|| BerthSideTypeEnum.STERNSIDETO.equals(berthSide)) {
			LOGGER.warn("Unsupported berth type in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}

		// True when the first WI's target position lies forward of the twin's on the vessel.
		boolean isPos1FwdOnVessel = isPos1FwdOnVessel(wi.getWiToPosition(), twinWi.getWiToPosition());
		// Compares the door direction after vessel-relative conversion with the WI's own door
		// direction. Both are known to be specific here.
		boolean isSameDoor = ufv1DoorDir.equals(wi1DoorDir);
		LOGGER.trace("Berth direction = " + berthSide.getKey() + ", isSameDoor = " + isSameDoor + ", isPos1FwdOnVessel = "
				+ isPos1FwdOnVessel + " in shouldLoadItvFrontPositionFirst()");
		TrafficDirectionEnum trafficDirection = findTzTrafficDirection(wi.getWiFromPosition());
		if (!isSupportedTrafficDir(trafficDirection)) {
			LOGGER.warn("Unsupported traffic direction " + trafficDirection
					+ " in shouldLoadItvFrontPositionFirst(), the position on truck will be calculated by TRKSSQ");
			return isLoadCabFirst;
		}
		boolean isTrkDirAscending = TrafficDirectionEnum.ASCENDING.equals(trafficDirection);
		LOGGER.trace("Traffic direction ascending = " + isTrkDirAscending);
		if (BerthSideTypeEnum.PORTSIDE.equals(berthSide)) {
			// The XOR is true when exactly one of "same door" and "ascending traffic" holds. On
			// port side that case keeps the cab first when position 1 is forward on the vessel.
			// Otherwise the answer flips. For example, port side, same door and ascending traffic
			// gives false XOR, so the result is !isPos1FwdOnVessel.
			isLoadCabFirst = (isSameDoor ^ isTrkDirAscending) ? isPos1FwdOnVessel : !isPos1FwdOnVessel;
		} else {
			// Starboard mirrors the port side rule. With the same inputs as the example above
			// (same door, ascending), the result is isPos1FwdOnVessel.
			isLoadCabFirst = (isSameDoor ^ isTrkDirAscending) ? !isPos1FwdOnVessel : isPos1FwdOnVessel;
		}

		return isLoadCabFirst;
	}

	/**
	 * Finds the traffic direction of the transfer zone block owning the position, or else of the first
	 * automated transfer zone associated with that block.
	 */
	private TrafficDirectionEnum findTzTrafficDirection(@NotNull LocPosition inPosition) {
		AbstractBin posBin = inPosition.getPosBin();
		// UNKNOWN is kept when no block or automated transfer zone gives a direction.
		// isSupportedTrafficDir rejects it, so the caller falls back to the default.
		TrafficDirectionEnum trafficDirectionEnum = TrafficDirectionEnum.UNKNOWN;
		if (posBin != null) {
			StackBlock yardBlock = AscSchedulerUtils.getOwningBlock(posBin);
			if (yardBlock != null && yardBlock.isTransferZoneBlock()) {
				trafficDirectionEnum = yardBlock.queryTrafficDirection();
				LOGGER.debug("Traffic direction for " + yardBlock + " is " + trafficDirectionEnum);
			} else {
				// This branch is reached when the owning block is not a transfer zone block. The
				// direction is then taken from an associated transfer zone.
				List<TransferZoneAssociation> tzList = TransferZoneAssociation.findAllTransferZoneAssociationsReferencingBin(yardBlock);
				if (!tzList.isEmpty()) {
					// Only the first automated transfer zone in list order is used, and the loop
					// stops there.
					for (TransferZoneAssociation tz : tzList) {
						AbstractBin tzBin = tz.getTzaTransferZoneBin();
						if (tzBin != null && AbstractYardBlock.isBlockAutomated(tzBin)) {
							StackBlock tzBlock = AscSchedulerUtils.getOwningBlock(tzBin);
							trafficDirectionEnum = tzBlock.queryTrafficDirection();
							LOGGER.info("Traffic direction for " + tzBlock + " is " + trafficDirectionEnum);
							break;
						}
					}
				}
			}
		}
		return trafficDirectionEnum;
	}

	private boolean isSupportedTrafficDir(@Nullable TrafficDirectionEnum inTrafficDirection) {
		return TrafficDirectionEnum.ASCENDING.equals(inTrafficDirection) || TrafficDirectionEnum.DESCENDING.equals(inTrafficDirection);
	}

	/**
	 * Finds the LOAD work queues of the point of work that have the sent-to-TLS flag set,
	 * most recently activated first.
	 */
	private List<WorkQueue> findLoadWorkQueuesWithSentToTLSFlagSet(long inPowGkey) {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkQueue")
				.addDqPredicate(PredicateFactory.eq(MovesCompoundField.WQ_SHIFT_POW, inPowGkey))
				.addDqPredicate(PredicateFactory.eq(MovesField.WQHAS_WIS_SENT_TO_T_L_S, Boolean.TRUE))
				.addDqPredicate(PredicateFactory.eq(MovesField.WQ_TYPE, WqTypeEnum.LOAD))
				.addDqOrdering(Ordering.desc(MovesField.WQ_LAST_ACTIVATION_CHANGE));
		// Most recently activated queue first, as handleQcStoppedOperationEvent relies on.
		return (_hibernateApi.findEntitiesByDomainQuery(dq));
	}

	private enum CheMoveRoleTypeEnum {
		FETCH,
		CARRY,
		PUT
	}

	private static final long INTRA_BLOCK_DECKER_TIMEOUT_MINUTES = 10L;
	private DefaultWQInterleavingStrategyValuesProvider _defaultWQInterleavingStrategyValuesProvider;
	private static final String EVENT_NOTE = "Interleaving work instructions event";
	private static final long OFFSET_TEN_FT_POSITIVE_VALUE = 305L;
	private static final long OFFSET_CENTER = 0L;
	private static final long OFFSET_TEN_FT_NEGATIVE_VALUE = -305L;

	/**
	 * Enum for strategies
	 */
	private enum InterleavingStrategyEnum {
		PRIMARY('P'),
		SECONDARY('S');

		private final Character _strategy;

		InterleavingStrategyEnum(Character inStrategy) {
			this._strategy = inStrategy;
		}

		public Character getValue() {
			return _strategy;
		}

	}

}
