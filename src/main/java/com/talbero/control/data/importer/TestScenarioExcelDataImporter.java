/*
 * Builds a test yard scenario from a spreadsheet by reading one sheet per kind of entity and
 * creating or updating it through test utilities. innerExecute runs the sheet importers in a fixed
 * order, because later sheets look up what earlier ones created: vessel rows find berths from the
 * Quay sheet, ASC rows find blocks from the Block sheet, and work rows find units from the Unit
 * sheet. Each importer catches any Throwable, logs it and records it in the shared message
 * collector, and the caller gets that collector from getOutput. A failure therefore ends only the
 * current sheet, and the following sheets still run. The yard bin model is resolved once from the
 * thread's yard and shared by every lookup.
 */
package com.talbero.control.data.importer;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierModeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.BinField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.importer.AbstractExcelDataImporter;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.Berth;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test scenario data importer based on an excel spreadsheet.
 */
public class TestScenarioExcelDataImporter extends AbstractExcelDataImporter<MessageCollector> {

	/**
	 * Returns the collector that registerException fills, so callers can inspect every exception
	 * raised by any sheet.
	 */
	@Override
	protected MessageCollector getOutput() {
		return _messageCollector;
	}

	/**
	 * Must be called with a thread yard set in the context, because the yard bin model is captured
	 * here and every block, berth and position lookup reads it.
	 */
	public TestScenarioExcelDataImporter(@NotNull final String inExcelFilePath) {
		super(inExcelFilePath);
		final Yard threadYard = ContextHelper.getThreadYard();
		assert threadYard != null;
		_yrdBinModel = YardBinModel.downcast(threadYard.getYrdBinModel());
	}

	/**
	 * Reads the sheets of the spreadsheet in order (quay, block, vessel, POW, queue, ASC, AGV, unit, work),
	 * creates the corresponding entities and finally lays out the yard.
	 */
	@Override
	protected void innerExecute(@NotNull final ExcelHandler inHandler, @NotNull final CodeTimer inCodeTimer)
			throws BizViolation {
		// The order follows the lookups: berths exist before vessels are placed on them, blocks
		// exist before ASC zones refer to them, vessels exist before units resolve their carriers,
		// and units exist before work rows search for them.
		importQuay(inHandler);
		inCodeTimer.reportInterval("Finished Quay...");
		importBlock(inHandler);
		inCodeTimer.reportInterval("Finished Block...");
		importVessel(inHandler);
		inCodeTimer.reportInterval("Finished Vessel...");
		importPOW(inHandler);
		inCodeTimer.reportInterval("Finished POW...");
		importQueue(inHandler);
		inCodeTimer.reportInterval("Finished Queue...");
		importASC(inHandler);
		inCodeTimer.reportInterval("Finished ASC...");
		importAGV(inHandler);
		inCodeTimer.reportInterval("Finished AGV...");

		importUnit(inHandler);
		inCodeTimer.reportInterval("Finished Unit...");
		importWork(inHandler);
		inCodeTimer.reportInterval("Finished Work...");

		// Layout runs last, after every block, unit and work instruction is in place.
		layoutYard();
		inCodeTimer.reportInterval("Finished Laying out Yard...");
	}

	/**
	 * Turns a cell value into text without a trailing ".0" for whole numbers. For example, 4500.0
	 * becomes "4500" through longValue, 22.5 falls through and becomes "22.5", and null stays
	 * null.
	 */
	@Nullable
	private static String coerceCellValueToString(@Nullable final Object inExcelCellValueObject) {
		if (inExcelCellValueObject instanceof String) {
			return (String) inExcelCellValueObject;
		}
		if (inExcelCellValueObject instanceof Number) {
			final Number excelCellValueAsNumber = (Number) inExcelCellValueObject;
			final double excelCellValueAsDouble = excelCellValueAsNumber.doubleValue();
			//noinspection FloatingPointEquality
			if (excelCellValueAsDouble == Math.rint(excelCellValueAsDouble)) {
				return String.valueOf(excelCellValueAsNumber.longValue());
			}
		}
		if (inExcelCellValueObject == null) {
			return null;
		}
		return String.valueOf(inExcelCellValueObject);
	}

	@NotNull
	private static LocPosition createTruckPosition(@Nullable final CarrierVisit inVisit) {
		return LocPosition.createTruckPosition(inVisit, "", "");
	}

	@Nullable
	private LocPosition createVesselPositionFromString(@Nullable String inLocation) throws BizViolation {
		if ((inLocation == null) || inLocation.isEmpty()) {
			return null;
		} else {
			// we expect this to be VesselName.Bay.Cell.Tier (ex., ECON1.01.01.82)
			final String[] vesselLocation = inLocation.split("\\.");
			// The first dotted part may carry a suffix after a dash, and only the text before the
			// first dash is used as the vessel name.
			String vesselAndBay = vesselLocation[0];
			String bay = null;
			String cell = null;
			String tier = null;
			// Bay, cell and tier are read only when there are at least four dotted parts. With
			// fewer parts, the position falls back to the all-zero slot below.
			if (vesselLocation.length > 3) {
				bay = vesselLocation[1];
				cell = vesselLocation[2];
				tier = vesselLocation[3];
			}

			String[] vesselParts = vesselAndBay.split("\\-");
			String vesselName = vesselParts[0];

			CarrierVisit cv = CarrierVisit.findCarrierVisit(ContextHelper.getThreadFacility(), LocTypeEnum.VESSEL, vesselName);
			if (cv == null) {
				return createYardPositionFromString(inLocation, EquipBasicLengthEnum.BASIC20);
			} else {
				if (bay == null) {
					return LocPosition.createVesselPosition(cv, "000000", DoorDirectionEnum.AFT.getKey(), false);
				} else {
					return LocPosition.createVesselPosition(cv,
							bay + cell + tier,
							DoorDirectionEnum.AFT.getKey(), true);
				}
			}
		}
	}

	/**
	 * Passing null and catching Throwable means a layout failure is recorded like any sheet
	 * failure instead of stopping the run.
	 */
	private void layoutYard() {
		try {
			YardTestUtils.layoutYardWithParallelBuffers(null);
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importVessel(ExcelHandler inHandler) {
		try {
			final Object[][] vesselArray = readExcelSheet(inHandler, VESSEL_SHEET);
			String prevVessel = "";

			// Row 0 of each sheet is never read as data here, because every import loop starts at
			// index 1.
			for (int i = 1; i < vesselArray.length; i++) {
				final Map<String, Object> vesselMap = getRow(vesselArray, i);

				String vesselName = (String) vesselMap.get(VESSEL_VESSEL);
				// Only the first of a run of adjacent rows with the same vessel name is processed.
				// A name that reappears after a different name is processed again.
				if (!prevVessel.equals(vesselName)) {
					prevVessel = vesselName;

					Double vesselLength = (Double) vesselMap.get(VESSEL_LENGTH);
					String vesselBerth = (String) vesselMap.get(VESSEL_BERTH);
					// Create vessel visit
					CarrierVisit vesselVisit = BaseArgoTestCase.createTestVesselVisit(vesselName, "LINE", ContextHelper.getThreadFacility());
					// A visit in CREATED or INBOUND phase is advanced two steps, first to ARRIVED
					// and then to WORKING, so the vessel always ends up working if it started in
					// one of those three phases.
					if (vesselVisit.getCvVisitPhase().equals(CarrierVisitPhaseEnum.CREATED) || vesselVisit.getCvVisitPhase().equals(CarrierVisitPhaseEnum.INBOUND)) {
						vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.ARRIVED);
					}
					if (vesselVisit.getCvVisitPhase().equals(CarrierVisitPhaseEnum.ARRIVED)) {
						vesselVisit.safelyUpdateVisitPhase(CarrierVisitPhaseEnum.WORKING);
					}

					// The berth must already exist in the yard bin model, which importQuay,
					// running earlier, provides.
					Berth berth = Berth.findBerthFromModelAndCode(_yrdBinModel, vesselBerth);
					assert (berth != null);

					// place the vessel's middle half a vessel length past the berth meter mark
					long berthLocation = berth.getBthMeterMarkCm().longValue() + ((vesselLength.longValue() * 100L) / 2L);
					// Lengths in the sheet are metres and are converted to centimetres after
					// truncation. For example, a meter mark of 10000 cm and a length of 200 m give
					// 10000 + 20000 / 2 = 20000 cm.
					ControlTestUtils.placeVesselVisitOnBerth(vesselVisit, berth, vesselLength.longValue() * 100L, berthLocation, DEFAULT_BOLLARD_GAP_CM.doubleValue());
				}
			}
			// The flush sits inside the try block, so a failed sheet skips it and leaves its
			// remaining pending changes unflushed at this point.
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importQuay(ExcelHandler inHandler) {
		try {
			final Object[][] quayArray;
			// Existing berth markers are removed before any berth rows are read, so the sheet
			// defines the quay from scratch.
			YardTestUtils.purgeBerthMarkers(_yrdBinModel);
			quayArray = readExcelSheet(inHandler, QUAY_SHEET);

			String prevBerth = "";
			for (int i = 1; i < quayArray.length; i++) {
				final Map<String, Object> quayMap = getRow(quayArray, i);
				String berthName = (String) quayMap.get(QUAY_BERTH);
				// Adjacent rows with the same berth name are collapsed into the first one, as on
				// the vessel sheet.
				if (!prevBerth.equals(berthName)) {
					prevBerth = berthName;

					Double length = (Double) quayMap.get(QUAY_LENGTH);
					Double width = (Double) quayMap.get(QUAY_WIDTH);
					Double meterMark = (Double) quayMap.get(QUAY_METER_MARK);
					// Length and width are truncated to whole metres before they are scaled to
					// centimetres, so 12.7 becomes 1200. The row index i is passed as the last
					// argument.
					Berth berth = ControlTestUtils.createBerth(berthName, length.longValue() * 100L,
							width.longValue() * 100L, i);
					// The meter mark is scaled in floating point without truncation, unlike length
					// and width, so 12.7 gives about 1270.0.
					berth.setFieldValue(YardField.BTH_METER_MARK_CM, meterMark * 100.0);
					LOGGER.info("Berth created: " + berthName);
				}
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importPOW(ExcelHandler inHandler) {
		try {
			final Object[][] powArray;
			powArray = readExcelSheet(inHandler, POW_SHEET);

			for (int i = 1; i < powArray.length; i++) {
				final Map<String, Object> powMap = getRow(powArray, i);
				String powName = (String) powMap.get(POW_POW);
				String craneName = (String) powMap.get(POW_CRANE);
				// Rows without a crane create nothing and are still logged as created under their
				// POW name.
				if (craneName != null) {
					String craneTZ = (String) powMap.get(POW_CRANE_TZ);
					// The push rate cell must be numeric, because it is cast to Double and
					// truncated to whole units.
					long pushRate = ((Double) powMap.get(POW_PUSH_RATE)).longValue();

					Che craneChe = ControlTestUtils.initQcChe(craneName, craneTZ);
					PointOfWork pow = Che.findChePointOfWork(craneChe);
					if (pow != null) {
						// The base push-rate offset is reset to zero, so only the sheet's push
						// rate applies to the point of work.
						pow.setPointofworkPushRate(pushRate);
						pow.setPointofworkBasePushrateOffset(0L);
					}
				}
				LOGGER.info("POW created: " + powName);
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importQueue(@NotNull final ExcelHandler inHandler) {
		try {
			final Object[][] queueArray;
			queueArray = readExcelSheet(inHandler, QUEUE_SHEET);

			for (int i = 1; i < queueArray.length; i++) {
				final Map<String, Object> queueMap = getRow(queueArray, i);
				String queueName = (String) queueMap.get(QUEUE_QUEUE);

				String queueType = (String) queueMap.get(QUEUE_TYPE);
				// A row without a queue type is skipped completely, including its log line.
				if (queueType != null) {
					WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(queueName, WqTypeEnum.getEnum(queueType));
					String queueDeck = (String) queueMap.get(QUEUE_DECK);
					if (queueDeck != null) {
						wq.updateWqDeck(queueDeck);
					}

					String powName = (String) queueMap.get(QUEUE_POW);
					// The point of work is looked up by the name in the row's POW column, scoped
					// to the yard that owns the bin model. When none is found, the queue gets no
					// POW and no shift.
					PointOfWork pow = PointOfWork.findPointOfWorkByName(powName, _yrdBinModel.getYrdmdlOwningYard());
					if (pow != null) {
						wq.updateWqPow(pow);
						// A shift named after the point of work is found or created, starting now
						// and lasting 8 hours.
						WorkShift shift = InventoryTestUtils.findOrCreateWorkShift(powName, pow, ArgoUtils.timeNow(), TimeUnit.HOURS.toMillis(8));
						String workShiftVisit = (String) queueMap.get(QUEUE_WORKSHIFT_VISIT);
						if (workShiftVisit != null) {
							// The same visit text is set on the shift and used as the queue's
							// position location id.
							shift.setWorkshiftVisit(workShiftVisit);
							wq.updateWqPosLocId(workShiftVisit);
						}
						wq.updateWqFirstRelatedShift(shift);
					}

					String queuePosLocType = (String) queueMap.get(QUEUE_POSLOCTYPE);
					if (queuePosLocType != null) {
						wq.updateWqPosLocType(LocTypeEnum.getEnum(queuePosLocType));
					}
					LOGGER.info("Queue created: " + queueName);
				}
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importBlock(ExcelHandler inHandler) {
		FieldChanges blockChanges;
		FieldChanges sectionChanges;
		try {
			final Object[][] blockArray;
			blockArray = readExcelSheet(inHandler, BLOCK_SHEET);

			for (int i = 1; i < blockArray.length; i++) {
				final Map<String, Object> blockMap = getRow(blockArray, i);
				// Both empty rows and rows without a block name are skipped with the same log
				// message.
				if (blockMap.isEmpty()) {
					LOGGER.info("Skipped null block row during work import from spreadsheet");
					continue;
				}
				String blockName = (String) blockMap.get(BLOCK_NAME);
				if (blockName == null) {
					LOGGER.info("Skipped null block row during work import from spreadsheet");
					continue;
				} else {
					String internalFormat = (String) blockMap.get(BLOCK_INTERNAL_FORMAT);
					String labelFormat = (String) blockMap.get(BLOCK_LABEL_FORMAT);
					// Row, column and tier bounds must be numeric cells, because each is cast to
					// Double and truncated to int.
					int firstRow = ((Double) blockMap.get(BLOCK_FIRST_ROW)).intValue();
					int lastRow = ((Double) blockMap.get(BLOCK_LAST_ROW)).intValue();
					int firstColumn = ((Double) blockMap.get(BLOCK_FIRST_COLUMN)).intValue();
					int lastColumn = ((Double) blockMap.get(BLOCK_LAST_COLUMN)).intValue();
					int firstTier = ((Double) blockMap.get(BLOCK_FIRST_TIER)).intValue();
					int lastTier = ((Double) blockMap.get(BLOCK_LAST_TIER)).intValue();
					WiMoveKindEnum[] moveKindsAllowed = null;
					String tzType = (String) blockMap.get(BLOCK_TZ_TYPE);
					// The null check comes first because switching on a null string would throw. A
					// null TZ type falls back to the ASC defaults, the same as UNSPECIFIED.
					if (tzType != null) {
						switch (tzType) {
							case UNSPECIFIED:
								blockChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
								sectionChanges = YardTestUtils.getDefaultAscSectionFieldChanges();
								break;
							case WATERSIDE:
							case CANTILEVER:
								blockChanges = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
								sectionChanges = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
								// Waterside and cantilever transfer zones use straddle defaults
								// and allow only vessel and yard moves. Landside uses wheeled
								// defaults with receival, delivery and rail moves.
								moveKindsAllowed = new WiMoveKindEnum[]{WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove};
								break;
							case LANDSIDE:
								blockChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
								sectionChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
								moveKindsAllowed = new WiMoveKindEnum[]{WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch};
								break;
							// Any other TZ type text also gets wheeled defaults, but no allowed
							// move kinds.
							default:
								blockChanges = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
								sectionChanges = YardTestUtils.getDefaultWheeledTZSectionFieldChanges();
								break;
						}
					} else {
						blockChanges = YardTestUtils.getDefaultAscBlockFieldChanges();
						sectionChanges = YardTestUtils.getDefaultAscSectionFieldChanges();
					}
					// The tier bounds and both label formats overwrite the chosen defaults before
					// the block is found or created.
					blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MIN, firstTier);
					blockChanges.setFieldChange(BinField.ABN_Z_INDEX_MAX, lastTier);
					blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, internalFormat);
					blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, labelFormat);

					StackBlock block = YardTestUtils.findOrCreateStackBlock(blockName, blockChanges);
					CodeTimer timer = new CodeTimer(LOGGER, Level.DEBUG);
					// The existing block is reset in this order: stack status first, then
					// transfer-zone associations, then units that reference its bins, and only
					// after that are sections and stacks rebuilt from the row and column bounds.
					YardTestUtils.initializeStackStatusForBlock(block);
					timer.reportInterval("Finished purging stack status for " + blockName);
					YardTestUtils.purgeAllTZAssociations(block.getAbnGkey());
					timer.reportInterval("Finished purging TZ association for " + blockName);
					YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{block.getAbnGkey()}));
					timer.reportInterval("Finished purging units for " + blockName);
					YardTestUtils.createOrUpdateSectionsAndStacks(block, firstRow, lastRow, firstColumn, lastColumn, sectionChanges, true);

					String tzAssociation = (String) blockMap.get(BLOCK_TZ_ASSOCIATION);
					// The association text is converted without a null check, so the result
					// decides the branch. Only a result other than NONE creates the association
					// with the main block.
					TZBlockAssociationEnum associationEnum = TZBlockAssociationEnum.getEnum(tzAssociation);
					if (!TZBlockAssociationEnum.NONE.equals(associationEnum)) {
						String mainBlockName = (String) blockMap.get(BLOCK_MAIN_BLOCK);
						StackBlock mainBlock = StackBlock.findStackBlock(_yrdBinModel, mainBlockName);
						YardTestUtils.findOrCreateTransferZoneAssociation(mainBlock, block, associationEnum);
						// The allowed move kinds from the TZ type are applied only when an
						// association was created, so a transfer zone with no association keeps
						// none.
						if (moveKindsAllowed != null) {
							YardTestUtils.createOrUpdateMoveKindsAllowed(block, moveKindsAllowed);
						}
					}
					LOGGER.info("Block created: " + blockName);
				}
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importASC(ExcelHandler inHandler) {
		try {
			final Object[][] ascArray;
			ascArray = readExcelSheet(inHandler, ASC_SHEET);

			for (int i = 1; i < ascArray.length; i++) {
				final Map<String, Object> ascMap = getRow(ascArray, i);
				String cheId = (String) ascMap.get(ASC_WORKER);
				if (cheId != null) {
					// Rows without a worker id are skipped. Each ASC is created with the
					// UNASSIGNED value.
					Che asc = ControlTestUtils.initAscChe(cheId, UNASSIGNED);
					String location = (String) ascMap.get(ASC_LOCATION);
					LocPosition locPosition = createYardPositionFromString(location, EquipBasicLengthEnum.BASIC20);
					asc.setCheLastKnownLocPos(locPosition);
					String ascBlockCheRange = (String) ascMap.get(ASC_BLOCK_RANGE);
					// One zone is created for the full extent of the block named in Block Range,
					// and one more for each block in the comma-separated Zone Range. An unknown
					// block name reaches findOrCreateCheZone as a null range.
					ControlTestUtils.findOrCreateCheZone(asc, createBlockRange(ascBlockCheRange));
					String tzBlockRange = (String) ascMap.get(ASC_ZONE_RANGE);
					// Zone Range must be present for every ASC row, because it is split without a
					// null check.
					String[] tzZones = tzBlockRange.split("\\,");
					for (String tzZone : tzZones) {
						ControlTestUtils.findOrCreateCheZone(asc, createBlockRange(tzZone));
					}
					LOGGER.info("ASC created: " + cheId);
				}
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importAGV(ExcelHandler inHandler) {
		try {
			final Object[][] agvArray;
			agvArray = readExcelSheet(inHandler, AGV_SHEET);

			for (int i = 1; i < agvArray.length; i++) {
				final Map<String, Object> agvMap = getRow(agvArray, i);
				String cheId = (String) agvMap.get(AGV_WORKER);
				String poolName = (String) agvMap.get(AGV_POOL);
				// Unlike the ASC sheet, every AGV row is processed, with no check for a missing
				// worker id.
				Che agv = ControlTestUtils.initAhtChe(cheId, CheKindEnum.AGV, poolName);
				String location = (String) agvMap.get(AGV_LOCATION);
				// An empty location gives a null position, which is stored as the last known
				// position.
				LocPosition locPosition = createYardPositionFromString(location, EquipBasicLengthEnum.BASIC20);
				agv.setCheLastKnownLocPos(locPosition);
				LOGGER.info("AGV created: " + cheId);
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	private void importUnit(@NotNull final ExcelHandler inHandler) {
		try {
			final Facility threadFacility = ContextHelper.getThreadFacility();
			final Object[][] unitArray;
			unitArray = readExcelSheet(inHandler, UNIT_SHEET);

			for (int i = 1; i < unitArray.length; i++) {
				final Map<String, Object> unitMap = getRow(unitArray, i);
				String unitId = (String) unitMap.get(UNIT_UNIT);
				String inboundCvId = (String) unitMap.get(UNIT_INBOUND_CARRIER);
				String inboundMode = (String) unitMap.get(UNIT_INBOUND_MODE);
				// A row is imported only when the unit id, inbound carrier and inbound mode are
				// all present. The outbound pair is resolved without that check.
				if (inboundCvId != null && inboundMode != null && unitId != null) {
					// get the CV
					final CarrierVisit ibCv = CarrierVisit.resolveCv(threadFacility, CarrierModeEnum.getEnum(inboundMode), inboundCvId);
					String outboundCvId = (String) unitMap.get(UNIT_OUTBOUND_CARRIER);
					String outboundMode = (String) unitMap.get(UNIT_OUTBOUND_MODE);
					final CarrierVisit obCv = CarrierVisit.resolveCv(threadFacility, CarrierModeEnum.getEnum(outboundMode), outboundCvId);
					String locationType = (String) unitMap.get(UNIT_LOCATION_TYPE);
					String location = (String) unitMap.get(UNIT_LOCATION);
					// The equipment type goes through coerceCellValueToString, so a numeric type
					// code such as 4500.0 becomes "4500".
					String equipmentType = coerceCellValueToString(unitMap.get(UNIT_EQ_TYPE));
					LocTypeEnum locType = LocTypeEnum.getEnum(locationType);

					UnitFacilityVisit ufv;
					LocPosition locPosition;
					UfvTransitStateEnum transitState;
					// The location type decides the position and transit state: VESSEL gives a
					// vessel slot and S20_INBOUND, YARD gives a yard slot sized by the equipment
					// type and S40_YARD, and anything else puts the unit on the inbound carrier's
					// truck position as S20_INBOUND.
					if (LocTypeEnum.VESSEL.equals(locType)) {
						locPosition = createVesselPositionFromString(location);
						transitState = UfvTransitStateEnum.S20_INBOUND;
					} else if (LocTypeEnum.YARD.equals(locType)) {
						EquipType equipType = EquipType.findOrCreateEquipType(equipmentType);
						locPosition = createYardPositionFromString(location, equipType.getEqtypBasicLength());
						transitState = UfvTransitStateEnum.S40_YARD;
					} else {
						transitState = UfvTransitStateEnum.S20_INBOUND;
						locPosition = createTruckPosition(ibCv);
					}

					// find existing and delete before creating a new one
					InventoryTestUtils.purgeUnitsByEqId(unitId);
					// The flush makes the purge reach the database before a unit with the same id
					// is created.
					HibernateApi.getInstance().flush();

					assert equipmentType != null;
					// For inbound mode "UNKNOWN", the raw location string is used to place the
					// unit in the yard, and the computed position and carriers are ignored.
					if ("UNKNOWN".equals(inboundMode)) {
						UnitYardVisit unitInYard = ControlTestUtils.createUnitInYard(unitId, equipmentType, location);
						ufv = unitInYard.getUyvUfv();
					} else {
						assert (locPosition != null);
						ufv = InventoryTestUtils.makeUfv(unitId, equipmentType, transitState, ibCv, obCv, locPosition.getPosSlot());
					}
					// Vessel units also get the slot set as both arrive position and last known
					// cargo position.
					if (LocTypeEnum.VESSEL.equals(locType)) {
						ufv.updateArrivePosition(locPosition);
						ufv.updateLastKnownPositionForCargo(locPosition);
					}
					updateFreightKind(ufv, unitMap);
					LOGGER.info("Unit created: " + unitId);
				}
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	/**
	 * A blank freight kind leaves the unit unchanged. Text that matches no enum value is logged as
	 * an error and also leaves it unchanged.
	 */
	private void updateFreightKind(@NotNull UnitFacilityVisit inUfv, @NotNull final Map<String, Object> inUnitMap) {
		String freightKind = (String) inUnitMap.get(UNIT_FREIGHT_KIND);
		if (freightKind == null) {
			return;
		}
		FreightKindEnum freightKindEnum = FreightKindEnum.getEnum(freightKind);
		if (freightKindEnum == null) {
			LOGGER.error(String.format("Could not find freight %s kind for %s", freightKind, inUfv.toString()));
			return;
		}
		Unit unit = inUfv.getUfvUnit();
		unit.updateFreightKind(freightKindEnum);
	}

	/**
	 * Each importer's catch block calls this, so every failure is logged once with its class and
	 * message and collected for getOutput.
	 */
	private void registerException(@NotNull Throwable inThrowable) {
		String message = String.format("caught(%s(%s)); %s", inThrowable.getClass(), inThrowable.getMessage(), "registered in message collector");
		LOGGER.error(message);
		_messageCollector.registerExceptions(inThrowable);
	}

	private void importWork(ExcelHandler inHandler) {
		// The finder bean is fetched outside the try block, so a failure to obtain it is not
		// registered in the collector.
		UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
		try {
			Object[][] workArray = readExcelSheet(inHandler, WORK_SHEET);
			for (int i = 1; i < workArray.length; i++) {
				Map<String, Object> workMap = getRow(workArray, i);
				String unitId = (String) workMap.get(WORK_UNIT);
				// Rows without a unit id are skipped. Any other row expects its unit to exist
				// already, normally created by importUnit.
				if (unitId == null) {
					LOGGER.info("Skipped null row during work import from spreadsheet");
					continue;
				}
				SearchResults sr = unitFinder.findUfvByExactDigits(unitId, true, true);
				UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(sr.getFoundPrimaryKey());
				String workQueueName = (String) workMap.get(WORK_QUEUE);
				// The queue is found or created by name in the thread yard, so a name missing from
				// the Queue sheet still yields a queue.
				WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), workQueueName);
				String workType = (String) workMap.get(WORK_TYPE);
				WiMoveKindEnum moveKind = WiMoveKindEnum.getEnum(workType);
				LocPosition plannedPosition;
				String toLocation = (String) workMap.get(WORK_TO_LOCATION);
				// The move kind decides the planned position: loads go to a vessel slot,
				// deliveries go to a truck visit found or created from Transfer Location, and
				// every other kind goes to a yard slot sized by the unit's basic length.
				if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
					plannedPosition = createVesselPositionFromString(toLocation);
				} else if (WiMoveKindEnum.Delivery.equals(moveKind)) {
					CarrierVisit truckVisit = CarrierVisit.findOrCreateActiveTruckVisit(ContextHelper.getThreadFacility(), (String) workMap.get(WORK_TRANSFER_LOCATION));
					plannedPosition = createTruckPosition(truckVisit);
				} else {
					plannedPosition = createYardPositionFromString(toLocation, ufv.getBasicLength());
				}

				UnitYardVisit uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
				// The instruction is created in PLANNED stage on the unit's visit to the thread
				// yard.
				WorkInstruction wi = InventoryTestUtils.createWorkInstruction(uyv, wq, moveKind, WiMoveStageEnum.PLANNED, plannedPosition);
				// PRT and EMT must be numeric cells, because both are cast to Number.
				long moveTimePRTOffset = ((Number) workMap.get(WORK_PRT)).longValue();
				// EMT is a number of seconds from now. For example, EMT 120 sets the estimated
				// move time to now plus 120000 ms. The raw PRT value is stored as the
				// push-rate time offset.
				long emtMillis = ArgoUtils.timeNowMillis() + (((Number) workMap.get(WORK_EMT)).longValue() * 1000L);
				wi.setEstimatedMoveTime(new Date(emtMillis));
				wi.updateWiPushrateTimeOffset(moveTimePRTOffset);
				LOGGER.info("Work Instruction created: " + unitId);
			}
			HibernateApi.getInstance().flush();
		} catch (Throwable throwable) {
			registerException(throwable);
		}
	}

	/**
	 * Builds a range over the whole named block, from its minimum to maximum row, column and tier.
	 * It returns null with an error log when the block is not found.
	 */
	private BlockRange createBlockRange(String inBlockRange) {
		StackBlock block = StackBlock.findStackBlock(_yrdBinModel, inBlockRange);
		BlockRange blockRange;
		if (block == null) {
			LOGGER.error("Block is not found for range: " + inBlockRange);
			return null;
		}

		Long startRow = block.getMinRow();
		Long endRow = block.getMaxRow();
		Long startCol = block.getMinColumn();
		Long endCol = block.getMaxColumn();
		Long startTier = block.getMinTier();
		Long endTier = block.getMaxTier();

		blockRange = new BlockRange(block, startRow.intValue(), endRow.intValue(), startCol.intValue(), endCol.intValue(), startTier.intValue(), endTier.intValue());
		return blockRange;
	}

	/**
	 * Returns null for a null or empty location. A bare block name gives a block-level position
	 * that always uses a 20-foot basic length, whatever length is passed in.
	 */
	private LocPosition createYardPositionFromString(String inLocation, EquipBasicLengthEnum inBasicLengthEnum) throws BizViolation {
		if ((inLocation == null) || inLocation.isEmpty()) {
			return null;
		} else {
			final String[] yardLocation = inLocation.split("\\.");
			String blockName = yardLocation[0];
			String row = null;
			String column = null;
			String tier = null;
			// Any dotted value needs at least four parts, block, row, column and tier, because
			// indexes 1 to 3 are read as soon as one dot is present.
			if (yardLocation.length > 1) {
				row = yardLocation[1];
				column = yardLocation[2];
				tier = yardLocation[3];
			}
			if (row == null) {
				AbstractYardBlock block = AbstractYardBlock.findAbstractYardBlock(_yrdBinModel, blockName);
				assert (block != null);
				return LocPosition.createYardPosition(ContextHelper.getThreadYard(), block.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
			} else {
				StackBlock block = StackBlock.findStackBlock(_yrdBinModel, blockName);
				assert (block != null);
				// The row and column text must name an existing bin of a stack block, and the tier
				// is appended in the bin-name form chosen for the given basic length.
				AbstractBin bin = block.findYardBinFromRowAndColumnStrings(row, column);
				assert (bin != null);
				final String binNameWithTier = bin.getBinNameWithTier(LocPosition.getBinNameTypeEnumFromEquipBasicLengthEnum(inBasicLengthEnum), tier);
				return LocPosition.createYardPosition(ContextHelper.getThreadYard(), binNameWithTier, null, inBasicLengthEnum, true);
			}
		}
	}

	/**
	 * Collects every exception registered while importing and is returned as the importer's
	 * output.
	 */
	protected final MessageCollector _messageCollector = MessageCollectorFactory.createMessageCollector();
	/**
	 * Captured once in the constructor and used by every block, berth, point-of-work and bin
	 * lookup.
	 */
	protected final YardBinModel _yrdBinModel;

	/**
	 * Sheet names and column headers must match the spreadsheet text exactly, because rows are
	 * read by these keys.
	 */
	private static final String VESSEL_SHEET = "Vessel";
	private static final String VESSEL_VESSEL = "Vessel";
	private static final String VESSEL_LENGTH = "Length";
	private static final String VESSEL_BERTH = "Berth";

	private static final String QUAY_SHEET = "Quay";
	private static final String QUAY_BERTH = "Berth";
	private static final String QUAY_LENGTH = "Length";
	private static final String QUAY_WIDTH = "Width";
	private static final String QUAY_METER_MARK = "Meter Mark";

	private static final String POW_SHEET = "POW";
	private static final String POW_PUSH_RATE = "Push Rate";

	private static final String POW_POW = "POW";
	private static final String POW_CRANE = "Crane";
	private static final String POW_CRANE_TZ = "Crane TZ";

	private static final String QUEUE_SHEET = "Queue";
	private static final String QUEUE_QUEUE = "Queue";
	private static final String QUEUE_POW = "Queue POW";
	private static final String QUEUE_TYPE = "Queue Type";
	private static final String QUEUE_DECK = "Queue Deck";
	private static final String QUEUE_POSLOCTYPE = "Queue Pos Loc Type";
	private static final String QUEUE_WORKSHIFT_VISIT = "Queue Work Shift Visit";

	private static final String BLOCK_SHEET = "Block";
	private static final String BLOCK_NAME = "Block Name";
	private static final String BLOCK_FIRST_ROW = "First Row";
	private static final String BLOCK_FIRST_COLUMN = "First Column";
	private static final String BLOCK_FIRST_TIER = "First Tier";
	private static final String BLOCK_LAST_ROW = "Last Row";
	private static final String BLOCK_LAST_COLUMN = "Last Column";
	private static final String BLOCK_LAST_TIER = "Last Tier";
	private static final String BLOCK_TZ_TYPE = "TZ Type";
	private static final String BLOCK_TZ_ASSOCIATION = "TZ Association";
	private static final String BLOCK_MAIN_BLOCK = "Main Block";
	private static final String BLOCK_INTERNAL_FORMAT = "Internal Format";
	private static final String BLOCK_LABEL_FORMAT = "Label Format";

	private static final String ASC_SHEET = "ASC";
	private static final String ASC_WORKER = "ASC Worker";
	private static final String ASC_LOCATION = "ASC Location";
	private static final String ASC_BLOCK_RANGE = "Block Range";
	private static final String ASC_ZONE_RANGE = "Zone Range";

	private static final String AGV_SHEET = "AGV";
	private static final String AGV_WORKER = "AGV Worker";
	private static final String AGV_LOCATION = "AGV Location";
	private static final String AGV_POOL = "AGV Pool";

	private static final String UNIT_SHEET = "Unit";
	private static final String UNIT_UNIT = "Unit";
	private static final String UNIT_LOCATION_TYPE = "Location Type";
	private static final String UNIT_LOCATION = "Location";

	private static final String UNIT_EQ_TYPE = "Equipment Type";
	private static final String UNIT_INBOUND_MODE = "Inbound Mode";
	private static final String UNIT_OUTBOUND_MODE = "Outbound Mode";
	private static final String UNIT_INBOUND_CARRIER = "Inbound Carrier";
	private static final String UNIT_OUTBOUND_CARRIER = "Outbound Carrier";
	private static final String UNIT_FREIGHT_KIND = "Freight Kind";

	private static final String WORK_SHEET = "Work";
	private static final String WORK_UNIT = "Work Unit";
	private static final String WORK_QUEUE = "Work Queue";
	private static final String WORK_TYPE = "Work Type";
	private static final String WORK_TRANSFER_LOCATION = "Transfer Location";
	private static final String WORK_TO_LOCATION = "To Location";
	private static final String WORK_EMT = "EMT";
	private static final String WORK_PRT = "PRT";

	/**
	 * Gap in centimetres passed with each vessel placement on its berth.
	 */
	private static final Double DEFAULT_BOLLARD_GAP_CM = 1500.0;
	private static final String UNASSIGNED = "UNASSIGNED";

	/**
	 * TZ Type texts matched in importBlock. Any other non-null text takes the wheeled defaults
	 * without allowed move kinds.
	 */
	private static final String UNSPECIFIED = "UNSPECIFIED";
	private static final String WATERSIDE = "WATERSIDE";
	private static final String CANTILEVER = "CANTILEVER";
	private static final String LANDSIDE = "LANDSIDE";

	private static final Logger LOGGER = Logger.getLogger(TestScenarioExcelDataImporter.class);
}
