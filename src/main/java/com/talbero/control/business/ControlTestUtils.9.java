package com.talbero.control.business;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.EciConfiguration;
import com.talbero.control.eci.api.IEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.base.BaseEciAdapter;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.PropertiesPropertyGettable;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.atoms.TranStatusEnum;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionContext;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionHandler;
import com.talbero.workflow.business.extension.handlers.WorkflowExtensionResponse;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.BerthMarker;
import com.talbero.yard.business.model.YardBinModel;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import junit.framework.Assert;
import junit.framework.TestCase;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public final class ControlTestUtils  {

	public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);


	/**
	 * Initialises all the necessary entities to test vessel berthing.
	 *
	 *
	 * @param inBerthName          The name of the berth.
	 * @param inAftBollardName     name of bollard aft or astern of ship bow
	 * @param inForeBollardName    name of bollard fore or forward of ship bow
	 * @param inVesselLengthCm     Length of the vessel (cm).
	 * @param inWqVesselBayLcg     the work queue/instructions location
	 * @return A work queue created from the vessel visit with a fixed position of the provided longitudinal center of gravity value.
	 * @throws BizViolation If the test entities cannot be set up.
	 */
	@NotNull
	public static WorkQueue initializeVesselBerthingWq(final @NotNull String inBerthName,
													   final @NotNull String inAftBollardName,
													   final @NotNull String inForeBollardName,
													   final long inVesselLengthCm,
													   final long inWqVesselBayLcg) throws BizViolation {
		String qcCheName = "QC761";
		String unitId = "TEST0761";
		String cvId = "CV0761";
		String qcTpName = "QC101T";
		String lineOp = "LO761";
		// The same location string is used both as the unit's yard position and as the vessel slot
		// of the work queue position further down.
		String containerLocation = "010281";

		Che qcChe = initQcChe(qcCheName, qcTpName);

		// The ids above are fixed, so any unit and carrier visit left under them are purged before
		// new ones are created.
		purgeUnit(unitId);
		purgeCarrierVisit(cvId);

		UnitYardVisit uyv = createUnitInYard(unitId, "2200", containerLocation);
		UnitFacilityVisit ufv = uyv.getUyvUfv();

		//Associate the unit to the vessel visit above.
		CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(cvId, lineOp, ContextHelper.getThreadFacility());
		ufv.updateObCv(vesselVisit);
		// Only a visit still in CREATED or INBOUND is moved to ARRIVED. A visit already in a later
		// phase keeps its phase.
		if (vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.CREATED ||
				vesselVisit.getCvVisitPhase() == CarrierVisitPhaseEnum.INBOUND) {
			vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
		}

		final Yard yard = ContextHelper.getThreadYard();
		Assert.assertNotNull(yard);
		final YardBinModel yardBinModel = YardBinModel.downcast(yard.getYrdBinModel());
		Assert.assertNotNull(yardBinModel);

		// Look up the berth and its bollards in the yard model
		final Berth berth = Berth.findBerthFromModelAndCode(yardBinModel, inBerthName);
		Assert.assertNotNull(berth);

		final BerthMarker aftBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inAftBollardName);
		Assert.assertNotNull(aftBollard);

		final BerthMarker foreBollard = BerthMarker.findBollardInYardModelFromName(yardBinModel, inForeBollardName);
		Assert.assertNotNull(foreBollard);

		final double aftBollardQuayOffsetCm = getBollardOffset(yardBinModel, aftBollard);
		final double foreBollardQuayOffsetCm = getBollardOffset(yardBinModel, foreBollard);

		// berth offset is midway between the two bollards
		final double berthQuayOffsetCm = (aftBollardQuayOffsetCm + foreBollardQuayOffsetCm) / 2.0;
		// Example: aft at 10000 cm and fore at 30000 cm put the berth offset at 20000 cm. The long
		// casts in this log and in the berthing call drop any fraction, so 20000.5 becomes 20000.
		LogUtils.forceLogAtInfo(LOGGER, String.format("aft(%s) fore(%s) berth(%s) wqVesselLcg(%s)",
			(long)aftBollardQuayOffsetCm,
			(long)foreBollardQuayOffsetCm,
			(long)berthQuayOffsetCm, inWqVesselBayLcg));

		final VesselVisitDetails vesselVisitDetails = resolveVesselVisitDetailsAsDeepseaOfLength(vesselVisit, inVesselLengthCm);

		// create vessel-visit-berthing record, the start-position is at mid-berth
		final VesselVisitBerthing vesselVisitBerthing = createVesselVisitBerthingOnQuay(vesselVisitDetails,
			berth,
			(long) berthQuayOffsetCm,
			berth.getAbnName(),
			foreBollard,
			aftBollard);
		Assert.assertNotNull(vesselVisitBerthing);
		LogUtils.forceLogAtInfo(LOGGER, String.format("created vvb(%s)",vesselVisitBerthing));

		// QC POW for the work queue
		final PointOfWork qcPow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), yard);
		Assert.assertNotNull(qcPow);

		// WQ position: vessel slot of the container, door facing aft
		LocPosition vesselPosition = LocPosition.createVesselPosition(vesselVisit, containerLocation, DoorDirectionEnum.AFT.getKey());

		// The work queue takes the vessel slot of the container, a door facing aft, and the given
		// LCG as its fixed position.
		final WorkQueue testWorkQueue = createWorkQueueForVesselVisit(vesselVisit,
			vesselPosition,
			qcPow,
			false,
			inWqVesselBayLcg, false);
		LogUtils.forceLogAtInfo(LOGGER, String.format("created wq(%s)", testWorkQueue));
		return testWorkQueue;
	}

	// Creates a receive-export truck transaction for the unit of the given yard visit. It asserts
	// that the resulting work instruction points at the new truck visit and transaction, and that
	// its destination slot equals inSlot.
	public static TruckTransaction setUpRoadMoveForReceival(final Serializable inUyvGkey,
					 final String inTruckId,
					 final String inTzBlockName,
					 final String inTzExchangeLaneName,
					 final String inSlot,
					 final Integer inPosOnTruck) {

		Gate gate = RoadTestUtils.findOrCreateTestGate();

		ExchangeArea exchangeArea = ExchangeArea.findOrCreate(inTzBlockName);
		ExchangeLane exchangeLane = ExchangeLane.findOrCreate(inTzExchangeLaneName, exchangeArea);
		Set exchangeAreaLanes = exchangeArea.getXchareaLanes();
		// The area's lane set may be null, in which case a new set is started. The set is written
		// back so the area includes the lane. Adding a lane that is already present has no effect,
		// because this is a Set.
		if (exchangeAreaLanes == null) {
			exchangeAreaLanes = new HashSet();
		}
		exchangeAreaLanes.add(exchangeLane);
		exchangeArea.setXchareaLanes(exchangeAreaLanes);

		includeExcludeNecessaryTasksForReceival(gate);

		// flush the task changes above before creating the truck visit
		HibernateApi.getInstance().flush();

		TruckVisitDetails truckVisitDetails = findOrCreateTruckVisit(inTruckId, exchangeLane, exchangeArea);

		LOGGER.info("Created truck visit details for asc road move : "
				+ truckVisitDetails
				+ " gkey =[" + truckVisitDetails.getCvdGkey()
				+ " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "]"
				+ " and exchangeLane =[" + truckVisitDetails.getTvdtlsExchangeLane() + "]");

		// The get call yields null for an unknown gkey, which fails the assertion with that gkey
		// in the message.
		UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, inUyvGkey);
		Assert.assertNotNull("UnitYardVisit is null for gkey: " + inUyvGkey, uyv);
		UnitFacilityVisit ufv = uyv.getUyvUfv();
		TruckTransaction truckTransaction;
		try {
			FieldChanges fcs = new FieldChanges();
			fcs.setFieldChange(RoadField.TRAN_CTR_NBR, ufv.getUfvUnit().getUnitId());
			fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
			// Example: slot "A01" and area id "X1" give the notes
			// "QAPOS#A01;CREATEWI#;QAXAREA#X1;".
			fcs.setFieldChange(RoadField.TRAN_NOTES, "QAPOS#" + inSlot + ";CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
			fcs.setFieldChange(RoadField.TRAN_CTR_TYPE_ID, ufv.getFieldValue(UnitField.UFV_PRIMARY_EQTYPE_ID));
			fcs.setFieldChange(RoadField.TRAN_EXCHANGE_AREA_ID, exchangeArea.getXchareaId());
			fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, inPosOnTruck);

			truckTransaction = RoadTestUtils.createReceiveExportTruckTransaction(truckVisitDetails, fcs);
			Assert.assertEquals("Truck transaction status is not OK", TranStatusEnum.OK,
					truckTransaction.getTranStatus());

			WorkInstruction workInstruction = uyv.getNextWorkInstruction();
			Assert.assertNotNull("Work instruction is null", workInstruction);
			Assert.assertNotNull("Work instruction does not contain a truck visit gkey", workInstruction.getWiTvGkey());
			Assert.assertEquals("Work instruction truck visit gkey does not match the expected truck visit gkey",
					truckVisitDetails.getCvdCv().getCvGkey(), workInstruction.getWiTvGkey());
			Assert.assertNotNull("Work instruction does not contain a truck transaction gkey", workInstruction.getWiTranGkey());
			Assert.assertEquals("Work instruction truck transaction gkey does not match the expected truck transaction gkey",
					truckTransaction.getTranGkey(), workInstruction.getWiTranGkey());
			// The work instruction is fetched again here, and its destination slot must equal the
			// slot requested in the notes.
			Assert.assertEquals(inSlot, uyv.getNextWorkInstruction().getWiToPosition().getPosSlot());
			Assert.assertEquals(truckTransaction.getTranExchangeAreaId(), exchangeArea.getXchareaId());

			LOGGER.debug("Created WI for asc road move: " + workInstruction.describeWi());

			return truckTransaction;

		} catch (Exception inException) {
			throw BizFailure.create("Error Creating Transaction [" + inException.toString() + " ]");
		}
	}

	/**
	 * Creates a deliver-import truck transaction that triggers a work instruction for the unit
	 * of the given yard visit.
	 */
	public static TruckTransaction setUpRoadMoveForDelivery(final Serializable inUyvGkey,
					 final String inTruckId,
					 final String inTzBlockName,
					 final String inTzExchangeLaneName,
					 final Integer inPosOnTruck) {

		Gate gate = RoadTestUtils.findOrCreateTestGate();

		ExchangeArea exchangeArea = ExchangeArea.findOrCreate(inTzBlockName);
		ExchangeLane exchangeLane = ExchangeLane.findOrCreate(inTzExchangeLaneName, exchangeArea);
		// Same null handling and write-back of the lane set as for receival.
		Set exchangeAreaLanes = exchangeArea.getXchareaLanes();
		if (exchangeAreaLanes == null) {
			exchangeAreaLanes = new HashSet();
		}
		exchangeAreaLanes.add(exchangeLane);
		exchangeArea.setXchareaLanes(exchangeAreaLanes);

		includeExcludeNecessaryTasksForDelivery(gate);

		// flush the task changes above before creating the truck visit
		HibernateApi.getInstance().flush();

		TruckVisitDetails truckVisitDetails = findOrCreateTruckVisit(inTruckId, exchangeLane, exchangeArea);

		LOGGER.info("Created truck visit details for asc road move : "
				+ truckVisitDetails
				+ " gkey =[" + truckVisitDetails.getCvdGkey()
				+ " truckId =[" + truckVisitDetails.getTvdtlsTruckId() + "]"
				+ " and exchangeLane =[" + truckVisitDetails.getTvdtlsExchangeLane() + "]");


		UnitYardVisit uyv = (UnitYardVisit) HibernateApi.getInstance().get(UnitYardVisit.class, inUyvGkey);
		Assert.assertNotNull("UnitYardVisit is null for gkey: " + inUyvGkey, uyv);
		UnitFacilityVisit ufv = uyv.getUyvUfv();

		//
		// Create a deliver-import transaction
		//
		try {
			FieldChanges fcs = new FieldChanges();
			// Delivery sets the assigned container number rather than TRAN_CTR_NBR. Its notes
			// carry no QAPOS entry, so no destination slot is requested or asserted.
			fcs.setFieldChange(RoadField.TRAN_CTR_NBR_ASSIGNED, ufv.getUfvUnit().getUnitId());
			fcs.setFieldChange(RoadField.TRAN_STAGE_ID, "ingate");
			fcs.setFieldChange(RoadField.TRAN_CTR_TRUCK_POSITION, inPosOnTruck);
			fcs.setFieldChange(RoadField.TRAN_NOTES, "CREATEWI#;QAXAREA#" + exchangeArea.getXchareaId() + ";");
			TruckTransaction truckTransaction = RoadTestUtils.createDeliverImportTruckTransaction(truckVisitDetails, null, fcs);

			WorkInstruction workInstruction = uyv.getNextWorkInstruction();
			Assert.assertNotNull(workInstruction);
			LOGGER.debug("created WI for asc road move: " + workInstruction.describeWi());

			Assert.assertEquals(truckTransaction.getTranExchangeAreaId(), exchangeArea.getXchareaId());

			return truckTransaction;
		} catch (Exception inException) {
			throw BizFailure.create("Error Creating Transaction [" + inException.toString() + " ]");
		}
	}


	// The workflow extension handler is looked up by bean name. The test fails unless the
	// extension's response status is OK.
	public static void assertTaskHandlerExtensionRunsOk(UserContext inUserContext, String inExtensionName, Map<String, Object> inInputMap) {
		Assert.assertNotNull(inUserContext);
		WorkflowExtensionContext context =
				WorkflowExtensionContext.createExtensionContext(inUserContext, inExtensionName);
		context.setWorkflowProperties(inInputMap);
		WorkflowExtensionHandler workflowExtensionHandler = (WorkflowExtensionHandler) PortalApplicationContext.getBean("workflowExtensionHandler");
		WorkflowExtensionResponse response = (WorkflowExtensionResponse) workflowExtensionHandler.invoke(context);
		ExtensionResponseStatus responseStatus = response.getStatus();
		Assert.assertEquals(ExtensionResponseStatus.OK, responseStatus);
	}



	/**
	 * Shorthand to navigate for the equipment that may be present on the given <tt>UnitFacilityVisit</tt>
	 * and return its length
	 *
	 * @param inUnitFacilityVisit - the UFV to introspect to the domain model
	 * @return the unit length (enumerated type)
	 */
	public static EquipBasicLengthEnum getEquipBasicLength(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		final Equipment equipment = inUnitFacilityVisit.getUfvUnit().getPrimaryEq();
		// Fails the test when the unit has no primary equipment; the length is then read from that
		// equipment's type.
		Assert.assertNotNull(equipment);
		return equipment.getEqEquipType().getEqtypBasicLength();
	}

	/**
	 * Shorthand to navigate for the equipment that may be present on the given <tt>UnitFacilityVisit</tt>
	 * and return its nominal length
	 *
	 * @param inUnitFacilityVisit - the UFV to introspect to the domain model
	 * @return the nominal length (enumerated type)
	 */
	public static EquipNominalLengthEnum getEquipNomLength(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		final Equipment equipment = inUnitFacilityVisit.getUfvUnit().getPrimaryEq();
		// Same primary-equipment requirement as getEquipBasicLength.
		Assert.assertNotNull(equipment);
		return equipment.getEqEquipType().getEqtypNominalLength();
	}

	/**
	 * Use the nominal length of a unit to lookup it's length in feet unit.
	 *
	 * @param inUnitFacilityVisit - the UFV to introspect to the domain model
	 * @return the nominal length (integer value of either 20,40,45,(or 0 if unknown))
	 */
	public static int getUnitNominalLength(@NotNull UnitFacilityVisit inUnitFacilityVisit) {
		final EquipNominalLengthEnum equipNominalLengthEnum = getEquipNomLength(inUnitFacilityVisit);

		// Any nominal length other than 20, 40 or 45 feet, including a null enum, yields 0.
		int nominalLength = 0;
		if (EquipNominalLengthEnum.NOM20.equals(equipNominalLengthEnum)) {
			nominalLength = 20;
		} else if (EquipNominalLengthEnum.NOM40.equals(equipNominalLengthEnum)) {
			nominalLength = 40;
		} else if (EquipNominalLengthEnum.NOM45.equals(equipNominalLengthEnum)) {
			nominalLength = 45;
		}
		return nominalLength;
	}

	/**
	 * Utility for inferring the {@link IEciAdapter} type of the provided test
	 * by consulting the java package name of the test-case class.
	 *
	 * @param inTestCase - the test case whose adapter type is inferred
	 * @return the ECI adapter type inferred from the test package name
	 */
	@NotNull
	public static String getInferredTestEciAdapterType(final @NotNull TestCase inTestCase) {
		final String testClassName = inTestCase.getClass().getName();

		final String testEciAdapterType;
		// The test is matched by substring on its fully qualified class name, and the first match
		// wins in the order tls, dtls, autodb, yardcrane. Any class name with none of these falls
		// back to "autodb" and logs a warning.
		if (testClassName.contains(".tls")) {
			LOGGER.info("returning TLS for test in tls java package");
			testEciAdapterType = "tls";
		} else if (testClassName.contains(".dtls")) {
			LOGGER.info("returning DTLS for test in tls java package");
			testEciAdapterType = "dtls";
		} else if (testClassName.contains(".autodb")) {
			LOGGER.info("returning AutoDb for test in autodb java package");
			testEciAdapterType = "autodb";
		} else if (testClassName.contains(".yardcrane")) {
			LOGGER.info("returning YARDCRANE for test in autodb java package");
			testEciAdapterType = "yardcrane";
		} else {
			LOGGER.warn("returning AutoDb for test in unknown java package (please consider moving this test into an adapter-specific package)");
			testEciAdapterType = "autodb";
		}
		LogUtils.forceLogAtInfo(LOGGER, String.format("returning ECI Adapter type(%s) for test(%s:%s)",
				testEciAdapterType, testClassName, inTestCase.getName()));
		return testEciAdapterType;
	}

	/**
	 * Resolves to the customary adapter-id for stubbed-mock adapters
	 * @param inEciAdapterType - a valid ECI adapter type, e.g. one of AutoDb,Teams,..
	 * @return the customary adapter-id(used in tests for mimicking existing configurations)
	 */
	@NotNull
	public static String getStandardAdapterId(final @NotNull String inEciAdapterType) {
		// Matching is case-sensitive, so "AutoDb" falls to the default. Known types map to the
		// type plus "1", e.g. "tls" gives "tls1". Any other type gives "<type>.unknownAdapterId",
		// e.g. "foo" gives "foo.unknownAdapterId".
		switch (inEciAdapterType) {
			case "autodb":
				return "autodb1";
			case "teams":
				return "teams1";
			case "tls":
				return "tls1";
			case "dtls":
				return "dtls1";
			case "yardcrane":
				return "yardcrane1";
			default:
				return String.format("%s.unknownAdapterId", inEciAdapterType);
		}
	}


	/**
	 * Installs a mock ECI adapter together with a matching ECI configuration as overrides.
	 *
	 * @param inMockEciAdapterUserContext - the user context assuming the role of the mock client
	 * @param inMockEciAdapterType      - enumerated type string capturing the type of ECI
	 * @param inMockEciAdapterId   - human-friendly name used in correlating derived configuration
	 * @param inEciMessageRouter - message processor handed to the mock adapter
	 * @return a mocked {@link IEciAdapter} complying with the provided type and id
	 */
	public static IEciAdapter enableMockEciConfiguration(final @NotNull UserContext inMockEciAdapterUserContext,
	                                                     final @NotNull String inMockEciAdapterType,
	                                                     final @NotNull String inMockEciAdapterId,
	                                                     final @Nullable IEciMapProcessor<?> inEciMessageRouter) {
		// Delegates with useClosestAvailableCltpDriveTime set to false.
		return enableMockEciConfiguration(inMockEciAdapterUserContext, inMockEciAdapterType, inMockEciAdapterId, inEciMessageRouter, false);
	}

	/**
	 * Installs a mock ECI adapter together with a matching ECI configuration as overrides.
	 *
	 * @param inMockEciAdapterUserContext - the user context assuming the role of the mock client
	 * @param inMockEciAdapterType      - enumerated type string capturing the type of ECI
	 * @param inMockEciAdapterId   - human-friendly name used in correlating derived configuration
	 * @param inEciMessageRouter - message processor handed to the mock adapter
	 * @param inUseClosestAvailableCltp - value of the adapter's useClosestAvailableCltpDriveTime property
	 *
	 * @return a mocked {@link IEciAdapter} complying with the provided type and id
	 *
	 */
	public static IEciAdapter enableMockEciConfiguration(final @NotNull UserContext inMockEciAdapterUserContext,
	                                                     final @NotNull String inMockEciAdapterType,
	                                                     final @NotNull String inMockEciAdapterId,
	                                                     final @Nullable IEciMapProcessor<?> inEciMessageRouter,
														 final boolean inUseClosestAvailableCltp) {

	    // The mock test user, identified only by this user id, skips the ESB wait below and is the
	    // only caller allowed to lack business coordinates. Every other user must have non-blank
	    // business coordinates or the precondition fails.
	    final boolean isThisMockTestUser = "-mock-test-user-".equals(inMockEciAdapterUserContext.getUserId());

		if (isThisMockTestUser) {
			LOGGER.info("enableMockEciConfiguration is skipping the waitForEsbContextToStart, due to MOCK_TEST_USER_GKEY");
		} else {
			try {
				// Waits up to 60,000 ms (60 s) for the CONTROL ESB context. An interrupt or a
				// timeout is rethrown as IllegalStateException, with the original exception kept
				// as the cause.
				ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL, 60_000L);
			} catch (InterruptedException|TimeoutException waitFailureException) {
				final String message = ExceptionUtils.getCaughtThrowableMessage(waitFailureException, "caught");
				throw new IllegalStateException(message, waitFailureException);
			}
		}

		// The scope coordinate is required even for the mock test user; only the business
		// coordinates within it may be blank for that user.
		final ScopeCoordinates scopeCoordinates = Preconditions.checkNotNull(inMockEciAdapterUserContext.getScopeCoordinate(),
				"inEciUserContext(%s) lacks required scope coordinate", inMockEciAdapterUserContext);

		final String businessCoords = scopeCoordinates.getBusinessCoords();

		// the mock test user is allowed to lack business coordinates
		Preconditions.checkArgument(!StringUtils.isBlank(businessCoords) || isThisMockTestUser,
				"inEciUserContext(%s) lacks required business coordinates",
				inMockEciAdapterUserContext);

		// 1) mock ECI adapter instance
		final IEciAdapter mockEciAdapterInstance = getMockEciAdapter(inMockEciAdapterUserContext, inMockEciAdapterType, inMockEciAdapterId, inEciMessageRouter);

		// base ECI adapter, served alongside the mock adapter
		final IEciAdapter mockBaseEciAdapterInstance = new BaseEciAdapter("base",
				new PropertiesPropertyGettable<>(String.class, createEnabledMockAdapterProperties("base", null)));

		// 2) adapter factory override returning the mock or the base adapter
		final IEciAdapterFactory mockEciAdapterFactory = new IEciAdapterFactory() {
			// The unchecked cast trusts the caller's adapter class to be compatible with the
			// instance returned for that id.
			@SuppressWarnings(value = {"unchecked"})
			@Override @NotNull
			public <T extends IEciAdapter> T getEciAdapter(@NotNull Class<T> inAdapterClass,
					@NotNull String inEciAdapterId) throws BizFailure {
				// Only two adapter ids are served: the mock id and "base". Any other id throws
				// IllegalArgumentException. Because the mock id is checked first, a mock id of
				// "base" would shadow the base adapter.
				if (inMockEciAdapterId.equals(inEciAdapterId)) {
					return (T) mockEciAdapterInstance;
				} else if ("base".equals(inEciAdapterId)) {
					return (T) mockBaseEciAdapterInstance;
				} else {
					throw new IllegalArgumentException(String.format("unsupported mock ECI adapter(%s,%s)",
							inAdapterClass, inEciAdapterId));
				}
			}
		};

		// 3) configuration override enabling the base and the mock adapters
		LogUtils.forceLogAtInfo(LOGGER, String.format("setting override configuration for mock ECI adapter(%s)", inMockEciAdapterId));

		final Properties mockAdapterProperties = new Properties();

		// The configuration enables both "base" and the mock adapter. For example, a mock id of
		// "autodb1" gives an adapter list of "base,autodb1", matching the two ids the factory
		// above serves.
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName("base", "type"), "base");
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName("base", "enabled"), Boolean.TRUE.toString());

		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "type"), inMockEciAdapterType);
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "enabled"), Boolean.TRUE.toString());
		// The adapter's coordinate is the user's business coordinates, the same value checked
		// above.
		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "coordinate"), businessCoords);
		// comma separated list of adapter ids
		mockAdapterProperties.setProperty(EciConfiguration.PROPERTY_ECI_ADAPTERS, String.format("%s,%s", "base", inMockEciAdapterId));

		mockAdapterProperties.setProperty(EciConfiguration.getEciPropertyFullName(inMockEciAdapterId, "useClosestAvailableCltpDriveTime"),
				String.valueOf(inUseClosestAvailableCltp));

		// The node type comes from the running node, so only the adapter properties are
		// overridden.
		final EciConfiguration mockEciConfiguration = new EciConfiguration(EciConfiguration.getCalculatedEciNodeType(), mockAdapterProperties);

		// Both overrides are installed only after the adapters and the configuration have been
		// built, so a failure in any earlier step leaves the existing overrides untouched.
		EciAdapterHelper.setEciAdapterFactoryOverride(mockEciAdapterFactory);
		EciConfigurationHelper.setEciConfigurationOverride(mockEciConfiguration);

		return mockEciAdapterInstance;
	}


}
