package com.talbero.control.business;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.FlagPurposeEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.LogicalEntityEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.eci.AbstractEciAdapter;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.util.PropertiesPropertyGettable;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.GateTaskTimingEnum;
import com.talbero.road.business.atoms.TranSubTypeEnum;
import com.talbero.road.business.atoms.TruckVisitStatusEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.services.ServicesField;
import com.talbero.services.business.atoms.ServiceRuleTypeEnum;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.FlagType;
import com.talbero.services.business.rules.ServiceRule;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.spatial.business.model.graph.Graph;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.XpsPkeyGenerator;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This class is a utility class for tests that have to do with ECI items
 *
 */
public final class ControlTestUtils {

	public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

	/**
	 * Shared across threads because callbacks run on bus threads. Each callback looks up its
	 * waiter by key only when an event arrives, so a waiter registered after the callback was
	 * created is still completed, and with no waiter registered a matching event is ignored.
	 */
	private static final Map<String, WaitForEvent> WAIT_FOR_EVENT_MAP = new ConcurrentHashMap<String, WaitForEvent>();

	public enum WaitForEventClassEnum {
		EC_EVENT, ECI_EVENT, SERVICE_EVENT;
	}

	/**
	 * Creates a callback that completes the waiter registered under the event key once a matching bus event arrives.
	 */
	@NotNull
	private static EventCallback newWaitForEventCallback(@NotNull String inEventKey, @NotNull Long inCheId,
														 @NotNull Long inCheGkey, @NotNull String inEventType,
														 @Nullable Long inEventTypeGkey,
														 @NotNull WaitForEventClassEnum inEventClassEnum) {
		// A null class fails every comparison and is rejected here, so a bad class fails when the
		// callback is built rather than being dropped silently for each event.
		if (inEventClassEnum != WaitForEventClassEnum.EC_EVENT
				&& inEventClassEnum != WaitForEventClassEnum.ECI_EVENT
				&& inEventClassEnum != WaitForEventClassEnum.SERVICE_EVENT) {
			throw BizFailure.create("unrecognized inEventClassEnum: " + inEventClassEnum);
		}
		return new EventCallback() {
			public void eventReceived(MuleEventContext inContext, Object inComponent) {
				MuleMessage message = inContext.getMessage();
				if (message == null) {
					return;
				}
				Object messagePayload = message.getPayload();
				if (!(messagePayload instanceof IBusEvent)) {
					return;
				}
				IBusEvent busEvent = (IBusEvent) messagePayload;
				if (inEventClassEnum == WaitForEventClassEnum.EC_EVENT) {
					// Long.equals matches only a Long with the same value, so the bus field must
					// hold a Long for the CHE id to match.
					if (!inCheId.equals(busEvent.getFieldValue(ArgoField.ECEVENT_CHE_ID))) {
						return;
					}
					if (!inEventType.equals(busEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))) {
						return;
					}
				} else if (inEventClassEnum == WaitForEventClassEnum.SERVICE_EVENT) {
					// SERVICE_EVENT requires a non-null event type gkey. The assert only runs when
					// assertions are enabled.
					assert inEventTypeGkey != null;
					// only newly created service events recorded against this CHE
					if (!busEvent.getEventType().equals(BusEventTypeEnum.DB_ENTITY_CREATED.getKey())
							|| !"Event".equals(busEvent.getPrimaryEntityName())) {
						return;
					}
					LogicalEntityEnum evtAppliedToClass = (LogicalEntityEnum) busEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_CLASS);
					Long evtAppliedToPrimaryKey = (Long) busEvent.getFieldValue(ServicesField.EVNT_APPLIED_TO_PRIMARY_KEY);
					if (evtAppliedToClass != LogicalEntityEnum.CHE || !inCheGkey.equals(evtAppliedToPrimaryKey)) {
						return;
					}
					Long eventType = (Long) busEvent.getFieldValue(ServicesField.EVNT_EVENT_TYPE);
					if (!eventType.equals(inEventTypeGkey)) {
						return;
					}
				} else {
					if (inEventClassEnum != WaitForEventClassEnum.ECI_EVENT) {
						LOGGER.error("unrecognized inEventClassEnum: " + inEventClassEnum);
						return;
					}
					if (!inEventType.equals(busEvent.getEventType())) {
						return;
					}
				}
				// A matching event completes only the waiter under this key. Repeated matches just
				// set the same future to true again.
				WaitForEvent waitEcEvent = WAIT_FOR_EVENT_MAP.get(inEventKey);
				if (waitEcEvent != null) {
					waitEcEvent.setSimpleFuture(true);
				}
			}
		};
	}

	@NotNull
	private static UnitFinder getUnitFinder() {
		return (UnitFinder) Roastery.getBean("unitFinder");
	}

	@NotNull
	private static IArgoYardUtils getArgoYardUtils() {
		return (IArgoYardUtils) Roastery.getBean("argoYardUtils");
	}

	private static void addWiToCheUnitAssignments(
			List<CheUnitAssignment> inCheUnitAssignments, WorkInstruction inWi) {
		// Only vessel discharge and load WIs get a blank estimated move time filled. The flush
		// writes it to the database before the assignment is built.
		if (WiMoveKindEnum.VeslDisch == inWi.getWiMoveKind()
				|| WiMoveKindEnum.VeslLoad == inWi.getWiMoveKind()) {
			if (inWi.getWiEstimatedMoveTime() == null) {
				LOGGER.warn("populating the blank est.move time upon manual dispatch of " + inWi.describeWi());
				inWi.setEstimatedMoveTime(getEstimatedMoveTime());
				HibernateApi.getInstance().saveOrUpdate(inWi);
				HibernateApi.getInstance().flush();
			}

			// The twin companion gets the same treatment, so neither half of a twin is dispatched
			// with a blank estimated move time.
			WorkInstruction twinWi = inWi.getTwinCompanion(true);
			if (twinWi != null && twinWi.getWiEstimatedMoveTime() == null) {
				LOGGER.warn("populating the blank est.move time upon manual dispatch of twin of " + twinWi.describeWi());
				twinWi.setEstimatedMoveTime(getEstimatedMoveTime());
				HibernateApi.getInstance().saveOrUpdate(twinWi);
				HibernateApi.getInstance().flush();
			}

		}
		CheUnitAssignment cheUnitAssignment = new CheUnitAssignment(inWi.getWiUyv().getUyvGkey(),
							inWi.getWiToPosition(),
							QueueServerClass.getAsynchronousTransferTypeRequest(false));
		inCheUnitAssignments.add(cheUnitAssignment);
	}

	private static void extractWqBayAndDeck(
			LocPosition inVesselPosition,
			boolean inIsTwinQueue,
			StringBuilder inOutVslBay,
			StringBuilder inOutVslDeck) {
		// Both builders are cleared first, so callers can reuse them without results piling up
		// across calls.
		inOutVslBay.setLength(0);
		inOutVslDeck.setLength(0);

		// Fails the test if the position is not on a vessel.
		Assert.assertEquals(LocTypeEnum.VESSEL, inVesselPosition.getPosLocType());

		String vslSlot = inVesselPosition.getPosSlot();
		// The bay is the first two characters of the slot. A slot of two characters or fewer
		// leaves the bay empty, and it falls back to "99" below.
		if (vslSlot != null && vslSlot.length() > 2) {
			String bay = vslSlot.substring(0, 2);
			// For a twin queue, a bay ending in 1 or 3 becomes ...2 and one ending in 5 or 7
			// becomes ...6. For example "13" gives "12" and "07" gives "06". Other endings, such
			// as "09", are kept as they are.
			if(inIsTwinQueue) { // make it twin 20' (12, 16, etc)
				char bayChar = bay.charAt(1);
				switch (bayChar) {
					case '1':
					case '3': {
						bayChar = '2';
						break;
					}
					case '5':
					case '7': {
						bayChar = '6';
						break;
					}
					default: {
						break;
					}
				}
				bay = bay.substring(0,1)+bayChar;
			}
			inOutVslBay.append(bay);
			// tiers 8x and 9x go to deck A, all others to deck B
			if (vslSlot.length() == 6) {
				// Only a six-character slot sets a deck, from its fifth character. For example
				// "071082" has '8' there, so bay "07" and deck A; "071002" gives deck B. Slots of
				// three to five characters keep their bay but default to deck A.
				char tier = vslSlot.charAt(4);
				if (tier == '8' || tier == '9') {
					inOutVslDeck.append("A");
				} else {
					inOutVslDeck.append("B");
				}
			}
		}
		// fall back to bay "99" and deck "A" when nothing could be extracted
		if (inOutVslBay.length() == 0) {
			inOutVslBay.append("99");
		}
		if (inOutVslDeck.length() == 0) {
			inOutVslDeck.append("A");
		}
	}


	private static PointOfWork createPointOfWork(String inPoolName,
												 Yard inYard) {
		PointOfWork pointOfWork = new PointOfWork();
		pointOfWork.setPointofworkYard(inYard);
		pointOfWork.setPointofworkPkey(getPowPkey(inYard.getYrdGkey()));
		pointOfWork.setPointofworkName(inPoolName);

		HibernateApi.getInstance().save(pointOfWork);
		return pointOfWork;
	}

	private static Long getPowPkey(Long inYrdGkey) {
		return XpsPkeyGenerator.generate(10, "PointOfWork", ArgoField.POINTOFWORK_PKEY, ArgoField.POINTOFWORK_YARD, inYrdGkey);
	}

	/**
	 * The zone is keyed by CHE id and copies the block name and the row and column bounds from the
	 * range. Each range index must be non-null, or unboxing it throws.
	 */
	public static CheZone createCheZone(Che inChe, BlockRange inBlockRange) {
		Yard yard = inChe.getCheYard();

		CheZone zone = new CheZone();
		zone.setChezoneCheId(inChe.getCheId());
		zone.setChezoneSelBlock(inBlockRange.getBrBlock().getBlockName());
		zone.setChezoneOrdFirstRow(inBlockRange.getBrFirstRowIndex().longValue());
		zone.setChezoneOrdLastRow(inBlockRange.getBrLastRowIndex().longValue());
		zone.setChezoneOrdFirstColumn(inBlockRange.getBrFirstColumnIndex().longValue());
		zone.setChezoneOrdLastColumn(inBlockRange.getBrLastColumnIndex().longValue());
		zone.setChezoneYard(yard);
		zone.setChezonePkey(getCheZonePkey(yard.getYrdGkey()));

		HibernateApi.getInstance().save(zone);

		return zone;
	}

	private static Long getCheZonePkey(Long inYrdGkey) {
		return XpsPkeyGenerator.generate(39, "CheZone", ArgoField.CHEZONE_PKEY, ArgoField.CHEZONE_YARD, inYrdGkey);
	}

	/**
	 * The current time, used to fill blank estimated move times on vessel WIs.
	 */
	@NotNull
	private static Date getEstimatedMoveTime() {
		Calendar calendar = Calendar.getInstance();
		return calendar.getTime();
	}

	/**
	 * Gets graph for the test yard
	 *
	 * @return Graph - graph for the test yard
	 */
	@NotNull
	private static Graph getGraph() {
		YardBinModel yardBinModel = getYardBinModel();
		// The "PRIMARY" graph is found or created on the thread yard's bin model.
		return Graph.findOrCreateGraph(yardBinModel, "PRIMARY");
	}

	/**
	 * Creates a default mock eci adapter and sets the mock adapter type and mock adapter user context.
	 *
	 * @param inMockEciAdapterUserContext User context for the mock adapter.
	 * @param inMockEciAdapterType Adapter type. Values with known field transformers are: "autodb", "teams", "tls", "dtls", "yardcrane"
	 * @param inMockEciAdapterId Adapter Id
	 * @param inEciMessageRouter Optional mock eci message router.
	 * @return Returns the mocked ECI Adapter object.
	 */
	@NotNull
	private static IEciAdapter getMockEciAdapter(@NotNull UserContext inMockEciAdapterUserContext,
												 @NotNull String inMockEciAdapterType,
												 @NotNull String inMockEciAdapterId,
												 @Nullable IEciMapProcessor<?> inEciMessageRouter) {
		String inboundTransformerName = null;
		String outboundTransformerName = null;
		// A null type throws here. An unlisted type leaves both transformer names null, so the
		// adapter keeps its own transformer settings.
		switch (inMockEciAdapterType) {
			case "autodb":
			case "teams": {
				inboundTransformerName = "DefaultAutoDbToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToAutoDbFieldTransformer";
				break;
			}
			case "tls": {
				inboundTransformerName = "DefaultTlsToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToTlsFieldTransformer";
				break;
			}
			case "dtls": {
				inboundTransformerName = "DefaultDtlsToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToDtlsFieldTransformer";
				break;
			}
			case "yardcrane": {
				inboundTransformerName = "DefaultYcToN4FieldTransformer";
				outboundTransformerName = "DefaultN4ToYcFieldTransformer";
				break;
			}
		}

		AbstractEciAdapter procExecAdapter = new AbstractEciAdapter(inMockEciAdapterId,
				new PropertiesPropertyGettable<>(String.class, createEnabledMockAdapterProperties(inMockEciAdapterType, inMockEciAdapterUserContext.getScopeCoordinate().getBusinessCoords()))) {
			@Override
			public UserContext getUserContext() {
				return inMockEciAdapterUserContext;
			}

			@Override
			@NotNull
			public IEciMapProcessor<?> getEciMessageRouter() {
				// A supplied router replaces the adapter's own router. With null, the superclass
				// router is used.
				if (inEciMessageRouter != null) {
					return inEciMessageRouter;
				}
				return super.getEciMessageRouter();
			}
		};
		if (inboundTransformerName != null) {
			procExecAdapter.setInboundFieldTransformerName(inboundTransformerName);
		}
		if (outboundTransformerName != null) {
			procExecAdapter.setOutboundFieldTransformerName(outboundTransformerName);
		}
		return procExecAdapter;
	}

	public static void includeExcludeNecessaryTasksForReceival(Gate inGate) {
		// Receival needs unit planning, visit creation and placement on the truck at ingate, plus
		// lane assignment on submit. Truck visit document creation is switched off.
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "PlanUnitIntoYard", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "CreateContainerVisit", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.RE, "PlaceContainerOnTruck", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);

		RoadTestUtils.excludeTask(inGate, false, "ingate", "CreateTruckVisitDocument", GateTaskTimingEnum.ON_SUBMIT);

		// tasks which will enable active WIs for this area
		RoadTestUtils.includeTask(inGate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
		RoadTestUtils.includeTask(inGate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
	}

	public static void includeExcludeNecessaryTasksForDelivery(Gate inGate) {
		// Delivery needs import container selection and delivery confirmation at ingate, plus lane
		// assignment on submit. Truck visit document creation is switched off.
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.DI, "SelectImportContainer", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", TranSubTypeEnum.DI, "ConfirmDelivery", (String[][]) null);
		RoadTestUtils.includeTask(inGate, false, "ingate", "AssignExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_SUBMIT);

		RoadTestUtils.excludeTask(inGate, false, "ingate", "CreateTruckVisitDocument", GateTaskTimingEnum.ON_SUBMIT);

		// tasks which will enable active WIs for this area
		RoadTestUtils.includeTask(inGate, false, "yard", "NotifyXpsOfExchangeLane", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
		RoadTestUtils.includeTask(inGate, false, "yard", "ActivateWorkInstructionsForArea", (String[][]) null, GateTaskTimingEnum.ON_ARRIVAL);
	}

	private static TruckVisitDetails findOrCreateTruckVisit(String inTruckId, ExchangeLane inExchangeLane, ExchangeArea inExchangeArea) {
		TruckVisitDetails truckVisitDetails = null;
		FieldChanges fcs = new FieldChanges();
		fcs.setFieldChange(RoadField.GATE_ID, "TEST_GATE");
		fcs.setFieldChange(RoadField.TVDTLS_NEXT_STAGE_ID, "ingate");
		fcs.setFieldChange(RoadField.TVDTLS_TRUCK_ID, inTruckId);
		fcs.setFieldChange(RoadField.TVDTLS_EXCHANGE_LANE, inExchangeLane.getLaneGkey());

		// Any failure while creating the visit is logged and rethrown as a BizFailure that carries
		// the original exception text.
		try {
			truckVisitDetails = RoadTestUtils.findOrCreateTruckVisit(inTruckId, null, fcs);
		} catch (Exception e) {
			String message = "Error Creating Truck Visit [" + e.toString() + " ]";
			LOGGER.error(message, e);
			throw BizFailure.create(message);
		}

		Assert.assertNotNull(truckVisitDetails);
		// The caller gets only a visit whose status is OK. Any other status fails the test.
		Assert.assertEquals("Truck visit details status is not OK", TruckVisitStatusEnum.OK, truckVisitDetails.getTvdtlsStatus());

		return truckVisitDetails;
	}

	/**
	 * Create an entry for a hold on a unit.
	 *
	 * @param inHoldEventType the event type on which to place the hold
	 * @param inUnitId  the unit to place the hold on
	 * @throws BizViolation
	 */
	public static void createHoldForUnit(String inHoldEventType, String inUnitId) throws BizViolation {
		InventoryTestUtils.createHoldForUnit(inHoldEventType, inUnitId);
	}

	/**
	 * @param inHoldEventType the event type whose hold you want to release
	 * @param inUnitId        the unit id that you want to release the hold for
	 */
	public static void releaseHoldOnUnit(String inHoldEventType, String inUnitId) throws BizViolation {
		// get the unit
		Unit unit = getUnitFinder().findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inUnitId));
		// release it from hold
		ServicesManager sm = (ServicesManager) Roastery.getBean("servicesManager");
		// The flag type and hold rule are found or created here, so this works even when the hold
		// came from elsewhere. The names "HOLD_" + event and event + "_HOLD_RULE" must match the
		// ones used when the hold was created, or a second flag type is made and the release
		// misses the real hold.
		FlagType flagType = FlagType.findOrCreateFlagType("HOLD_" + inHoldEventType, "test unit hold", FlagPurposeEnum.HOLD, false, LogicalEntityEnum.UNIT);
		EventType eventType = EventType.findEventType(inHoldEventType);
		ServiceRule.findOrCreateServiceRule(inHoldEventType + "_HOLD_RULE", ServiceRuleTypeEnum.SIMPLE_HOLD, null, null, eventType, flagType, null);
		// Granting the permission on the flag type's id is what releases the hold for this unit.
		sm.applyPermission(flagType.getFlgtypId(), unit, null, null, true);
	}

	/**
	 * @param inHoldEventType the event type on which you want to check for a hold
	 * @param inUnitId        the unit id that you want to see if a hold is on
	 * @return boolean true if hold exists, false otherwise
	 */
	public static boolean holdExistsForUnit(String inHoldEventType, String inUnitId) {
		// get the unit
		Unit unit = getUnitFinder().findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer(inUnitId));
		// returns true if a hold exists
		ServicesManager sm = (ServicesManager) Roastery.getBean("servicesManager");
		EventType eventType = EventType.findEventType(inHoldEventType);
		// Reports a hold whenever the event is not allowed for the unit, so any rule that blocks
		// the event counts, not only the one set up by createHoldForUnit.
		return !sm.isEventAllowed(eventType, unit);
	}

	@Deprecated
	public static String getTestSettingsForCheWeightLimits() {
		return InventoryTestUtils.getTestSettingsForCheWeightLimits();
	}

	/**
	 * Only associations with no group are changed. Each one gets its transfer zone bin made a
	 * straddle transfer zone and a group named after its stowage bin. The flush writes the changes
	 * before later queries run.
	 */
	public static void assignTzAssociationGroup() {
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
		List<TransferZoneAssociation> associations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(model);
		for (TransferZoneAssociation tza : associations) {
			if (tza.getTzaGroupName() == null) {
				tza.getTzaTransferZoneBin().setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
				tza.setFieldValue(YardField.TZA_GROUP_NAME, tza.getTzaStowageBin().getAbnName());
			}
		}
		HibernateApi.getInstance().flush();
	}

	/**
	 * Uses {@link #initAhtChe(String, CheKindEnum)} with {@link CheKindEnum#AGV}
	 *
	 * @param inAgvCheName name of the AGV
	 * @return Che instance
	 */
	@NotNull
	public static Che initAgvChe(final String inAgvCheName) {
		// Delegates with CHE kind AGV. The CHE is not brought online here.
		return ControlTestUtils.initAhtChe(inAgvCheName, CheKindEnum.AGV);
	}

	@NotNull
	public static Che initAgvChe(@NotNull final String inAgvCheName, @NotNull final String inAgvChePoolName) {
		LOGGER.info("initAgvChe(" + inAgvCheName + ", pool = " + inAgvChePoolName + ")");

		ChePool chePool = ControlTestUtils.findOrCreateChePool(inAgvChePoolName);
		Assert.assertNotNull(chePool);

		// AGVs get no point of work.
		Che che = ControlTestUtils.findOrCreateChe(inAgvCheName, CheKindEnum.AGV, chePool, null); // no point of work for the AGV
		Assert.assertNotNull(che);
		// "online" it
		che.setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.NONE);
		che.setCheOperatingModeEnum(CheOperatingModeEnum.TRUCK);
		che.setCheStatusEnum(CheStatusEnum.WORKING);

		return che;
	}

	@NotNull
	public static Che initAshChe(@NotNull final String inAshCheName, @NotNull final String inAshChePoolName) {
		LOGGER.info("initAgvChe(" + inAshCheName + ", pool = " + inAshChePoolName + ")");

		ChePool chePool = ControlTestUtils.findOrCreateChePool(inAshChePoolName);
		Assert.assertNotNull(chePool);

		Che che = ControlTestUtils.findOrCreateChe(inAshCheName, CheKindEnum.ASH, chePool, null); // no point of work for the ASH either
		Assert.assertNotNull(che);
		// "online" it
		che.setCheOperatingModeEnum(CheOperatingModeEnum.CRANE);
		che.setCheStatusEnum(CheStatusEnum.WORKING);

		return che;
	}

	/**
	 * Generate eci position from pos location
	 *
	 * @param inUserContext	    user context
	 * @param inEciPos			pos location e.g. E08M10
	 * @return eci position
	 */
	public static EciPosition getEciPositionFromPos(@NotNull UserContext inUserContext, @Nullable String inEciPos) {
		// Defaults the equipment length to 20 feet and passes null for the last argument.
		return getEciPositionFromPos(inUserContext, inEciPos, EquipBasicLengthEnum.BASIC20, null);
	}

}
