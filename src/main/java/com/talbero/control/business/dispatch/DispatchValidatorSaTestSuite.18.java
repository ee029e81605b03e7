package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.api.ServicesManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.AbstractCheFact;
import com.talbero.control.business.AbstractWorkInstructionFact;
import com.talbero.control.business.CheFact;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.portal.ICheFact;
import com.talbero.control.portal.IWorkInstructionFact;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DispatchValidatorSaTestSuite extends DispatchValidatorTestData {

	// --------------------------------------------------------------------------
	/**
	 * Extension of AbstractCheFact meant to mock Che data, while also maintaining truth.
	 * This is a shallow mock class. Methods that are overriden in the superclass are defined here, and the data being returned
	 * is driven through the _che object field. This ought to work across most tests. Any methods that don't rely on that information,
	 * such as a db look-up will still result in a null pointer exception because _che isn't a full mock, it's really a Che either
	 * set on the test or else null. But this is easier than trying to mock up everything on Che.
	 */
	public static class MockChe extends AbstractCheFact {

		/**
		 * The Che must not be null, because its short name and kind are copied at once. Status
		 * always starts as WORKING, whatever the Che holds, until setCheStatusEnum changes it.
		 */
		public MockChe(Che inChe) {
			_che = inChe;
			setCheShortName(_che.getCheShortName());
			setCheKindEnum(_che.getCheKindEnum());
			setCheStatusEnum(CheStatusEnum.WORKING);
		}

		@Override
		public boolean isItv() {
			return _che.isItv();
		}

		@Override
		protected Che getChe() {
			return _che;
		}

		@Override
		public CheStatusEnum getCheStatusEnum() {
			return (CheStatusEnum) _fieldValues.get(ArgoField.CHE_STATUS_ENUM);
		}


		public void setCheStatusEnum(CheStatusEnum inCheStatusEnum) {
			_fieldValues.put(ArgoField.CHE_STATUS_ENUM, inCheStatusEnum);
		}

		@Override
		public String getCheShortName() {
			return (String) _fieldValues.get(ArgoField.CHE_SHORT_NAME);
		}


		public void setCheShortName(String inCheShortName){
			_fieldValues.put(ArgoField.CHE_SHORT_NAME, inCheShortName);
		}

        @Override
        public CheKindEnum getCheKindEnum() {
			return (CheKindEnum) _fieldValues.get(ArgoField.CHE_KIND_ENUM);
		}

        public void setCheKindEnum(CheKindEnum inCheKindEnum){
			_fieldValues.put(ArgoField.CHE_KIND_ENUM, inCheKindEnum);

			// Any kind other than AGV, ASH or ASC clears the automated flag here, so a test that
			// needs an automated SC or other kind must call setAutomatedChe after setCheKindEnum,
			// not before.
			setAutomatedChe(inCheKindEnum == CheKindEnum.AGV ||
							inCheKindEnum == CheKindEnum.ASH ||
							inCheKindEnum == CheKindEnum.ASC);

		}

		@Override
		public boolean isAutomatedChe() {
			// Once a kind is set, the answer comes only from the three narrower checks below. A
			// kind that is none of them reports false even if the flag is on. Without a kind, the
			// raw flag is returned.
			if(getCheKindEnum() != null) {
				return isAutomatedItv() || isAutomatedYardCrane() || isAutomatedSc();
			}
			return _isAutomatedChe;
		}

		@Override
		public boolean isAutomatedYardCrane() {
			if (getCheKindEnum() != null) {
				// Both a yard crane kind and the automated flag are needed. A manual crane kind
				// with the flag off reports false.
				return Che.isYardCrane(getCheKindEnum()) && _isAutomatedChe;
			}
			return _isAutomatedChe;
		}

		@Override
		public boolean isAutomatedItv() {
			if(getCheKindEnum() != null) {
				return Che.isAutomatedItv(getCheKindEnum(), _isAutomatedChe);
			}
			return _isAutomatedChe;
		}

		/** Answer true if this CHE is of one of the AGV-AutoTruck types kinds (taken from Che.AGV_AUTOTRUCK_CHE_KINDS ), and is Automated. */
		@Override public boolean isAgvOrAutoTruck() {
			if (getCheKindEnum() != null) {
				return Che.AGV_AUTOTRUCK_CHE_KINDS.contains(getCheKindEnum()) && _isAutomatedChe;
			}
			return _isAutomatedChe;
		}

		public boolean isAutomatedSc() {
			// Only the SC kind with the automated flag on counts.
			return getCheKindEnum() == CheKindEnum.SC && _isAutomatedChe;
		}

		public void setAutomatedChe(boolean inIsAutomatedChe){
			_isAutomatedChe = inIsAutomatedChe;
		}

		public void setCheMaximumWeightKg(Double inCheMaxWeightInKg) {
			_fieldValues.put(ArgoField.CHE_MAXIMUM_WEIGHT_IN_KG, inCheMaxWeightInKg);
		}

		@Override
		public Double getCheMaximumWeightInKg(){
			return (Double) _fieldValues.get(ArgoField.CHE_MAXIMUM_WEIGHT_IN_KG);
		}

		@Override
		public Double getAgvLiftCapacityInKg() {
			return (Double) _fieldValues.get(ArgoField.CHE_LIFT_CAPACITY_IN_KG);
		}

		public void setAgvMaximumLiftWeightKg(Double inMaxWeight) {
			_fieldValues.put(ArgoField.CHE_LIFT_CAPACITY_IN_KG, inMaxWeight);
		}

		@Override
		public CheLiftOperationalStatusEnum getCheLiftOperationalStatusEnum() {
			return (CheLiftOperationalStatusEnum) _fieldValues.get(ArgoField.CHE_LIFT_OPERATIONAL_STATUS);
		}

		public void setCheLiftOperationalStatusEnum(CheLiftOperationalStatusEnum inLiftOperationalStatusEnum){
			_fieldValues.put(ArgoField.CHE_LIFT_OPERATIONAL_STATUS,inLiftOperationalStatusEnum);
		}

		@Override
		public Double getCheTwinDiffWgtAllowanceInKg() {
			return (Double) _fieldValues.get(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG);
		}

		public void setCheTwinDiffWgtAllowanceKg(Double inCheTwinDiffWgtAllowanceKg) {
			_fieldValues.put(ArgoField.CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG, inCheTwinDiffWgtAllowanceKg);
		}

		@Override
		public CheJobStepStateEnum getCheJobStepStateEnum() {
			// With nothing stored under the job step state key, the CHE reports IDLE.
			if (_fieldValues.containsKey(ArgoField.CHE_JOB_STEP_STATE_ENUM)) {
				return (CheJobStepStateEnum) _fieldValues.get(ArgoField.CHE_JOB_STEP_STATE_ENUM);
			}
			return CheJobStepStateEnum.IDLE;
		}

		@Override
		public LocPosition getCheLastKnownLocPos() {
			// Always the unknown position, so the bin block below comes only from whatever bin
			// that position carries.
			return LocPosition.getUnknownPosition();
		}

		@Override
		public AbstractBin getCheLastKnownBinBlock() {
			LocPosition locPos = getCheLastKnownLocPos();
			AbstractBin locBin = (locPos == null || locPos.getPosBin() == null)
					? null
					: locPos.getPosBin();

			// Null at either step gives a null block rather than an exception.
			AbstractBin locBlock = locBin == null
					? null
					: locBin.findAncestorBinAtLevel(2L);

			return locBlock;
		}

		@Override
		public Double getWeightLimitForChe(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum) {
			// The limit comes from the wrapped Che, not from the value stored by
			// setCheMaximumWeightKg. Both handling arguments are ignored.
			return this.getChe().getCheMaximumWeightInKg();
		}

		@Override
		public boolean isWeightWithinLimit(IWorkInstructionFact inWorkInstruction, CheUnitHandlingTypeEnum inHandlingTypeEnum) {
			if (_isWeightWithinLimit) {
				return _isWeightWithinLimit;
			} else {
				if(this.getChe() != null) {
					return new CheFact(this.getChe()).isWeightWithinLimit(inWorkInstruction, inHandlingTypeEnum);
				}
			}
			return _isWeightWithinLimit;
		}

		@Override
		public boolean doesAycGantryOverMenWorkingStack(IWorkInstructionFact inWorkInstructionFact) {
			// Always false, so this check never holds a job back in these tests.
			return ASC_GANTRY_OVER_MEN_WORKING_STACKS;
		}

		@Override
		public Object getFieldValue(MetafieldId inMetafieldId) {
			// Only values put into the local map are visible. Anything never set reads as null,
			// not as the Che's own value.
			return _fieldValues.get(inMetafieldId);
		}

		private Boolean _isWeightWithinLimit = true;
		private Boolean _isAutomatedChe = false;
		private static final Boolean ASC_GANTRY_OVER_MEN_WORKING_STACKS = false;
		private final Map<MetafieldId, Object> _fieldValues = new HashMap<MetafieldId, Object>();
		private final Che _che;
	}

	// --------------------------------------------------------------------------
	/**
	 * Extension of AbstractWorkInstructionFact used for testing.
	 */
	public static class MockWorkInstruction extends AbstractWorkInstructionFact {
		public MockWorkInstruction() {
			this(null);
		}

		/**
		 * A null work instruction is allowed. The planned door direction starts as valid, so tests
		 * pass that check unless they turn it off.
		 */
		public MockWorkInstruction(WorkInstruction inWi) {
			_wi = inWi;
			_isPlannedDoorDirectionValid = true;
		}

		@Override
		public boolean isForTbdUnit() {
			return _isForTbdUnit;
		}

		public void setIsForTbdUnit(boolean inIsForTbdUnit) {
			_isForTbdUnit = inIsForTbdUnit;
		}

		@Override
		public boolean isReeferStowedInReeferSlot() {
			return _reeferSlot;
		}

		public void setUnitStowedInReeferSlot(boolean inReeferSlot) {
			_reeferSlot = inReeferSlot;
		}

		@Override
		public boolean isReeferPlugged() {
			return _reeferPlugged;
		}

		@Override
		public boolean isReeferWantsPower() {
			return _reeferWantsPower;
		}

		public void setReeferPlugged(boolean inReeferPlugged) {
			_reeferPlugged = inReeferPlugged;
		}

		public void setReeferWantsPower(boolean inReeferWantsPower) {
			_reeferWantsPower = inReeferWantsPower;
		}

		@Override
		public boolean isRackSuitable(ICheFact inChe){
			return _isRackSuitable;
		}

		public void setRackSuitable(boolean inRackSuitable){
			_isRackSuitable = inRackSuitable;
		}

		@Override
		public LocPosition getWiToPosition() {
			return (LocPosition) _fieldValues.get(MovesField.WI_POSITION);
		}

		public void setPlannedDoorDirectionValid(boolean inIsPlannedDoorDirectionValid) {
			_isPlannedDoorDirectionValid = inIsPlannedDoorDirectionValid;
		}

		@Override
		public boolean isPlannedDoorDirValid() {
			return _isPlannedDoorDirectionValid;
		}

		public void setWiToPosition(LocPosition inToPosition) {
			_fieldValues.put(MovesField.WI_POSITION, inToPosition);
		}

		@Override
		public LocPosition getWiFromPosition() {
			// The from position is kept under its own field id, separate from WI_POSITION, which
			// holds the to position.
			return (LocPosition) _fieldValues.get(WI_FROM_POS);
		}

		@Override
		public AbstractBin getWiFromBinBlock(){
			LocPosition locPos = getWiFromPosition();
			AbstractBin locBin = (locPos == null || locPos.getPosBin() == null)
					? null
					: locPos.getPosBin();

			AbstractBin locBlock = locBin == null
					? null
					: locBin.findAncestorBinAtLevel(2L);

			return locBlock;

		}

		public void setWiFromPosition(LocPosition inFromPosition) {
			_fieldValues.put(WI_FROM_POS, inFromPosition);
		}

		@Override
		public UnitYardVisit getUyv() {
			return (UnitYardVisit) _fieldValues.get(MovesField.WI_UYV);
		}

		public void setUyv(UnitYardVisit inUyv) {
			_fieldValues.put(MovesField.WI_UYV, inUyv);
		}


		@Override
		public Double getWiUfvUnitGrossWeight() {
			UnitYardVisit uyv = getUyv();
			// A yard visit set here must carry a facility visit, as it is dereferenced before the
			// unit check. With no yard visit or no unit, the weight from setUfvGrossWeight is
			// used, which is 0.0 if never set.
			if (uyv != null && uyv.getUyvUfv().getUfvUnit() != null) {
				return uyv.getUyvUfv().getUfvUnit().getUnitGoodsAndCtrWtKg();
			} else {
				return _ufvGrossWeight;
			}
		}

		public void setUfvGrossWeight(double inUfvGrossWeight) {
			_ufvGrossWeight = inUfvGrossWeight;
		}

		/**
		 * Returns only what setTwinWi stored. The wrapped work instruction's companion is not
		 * consulted.
		 */
		@Override
		public IWorkInstructionFact getTwinCompanion() {
			return _twinWi;
		}

		public void setTwinWi(IWorkInstructionFact inTwinWi) {
			_twinWi = inTwinWi;
		}

		@Override
		public WiMoveStageEnum getWiMoveStage() {
			return (WiMoveStageEnum) _fieldValues.get(MovesField.WI_MOVE_STAGE);
		}

		public void setWiMoveStage(WiMoveStageEnum inMoveStage) {
			_fieldValues.put(MovesField.WI_MOVE_STAGE, inMoveStage);
		}

		@Override
		public WorkQueue getWiWorkQueue() {
			return (WorkQueue) _fieldValues.get(MovesField.WI_WORK_QUEUE);
		}

		public void setWiWorkQueue(WorkQueue inWorkQueue) {
			_fieldValues.put(MovesField.WI_WORK_QUEUE, inWorkQueue);
		}

		@Override
		public Long getWiGkey() {
			return (Long) _fieldValues.get(MovesField.WI_GKEY);
		}

		@Override
		public boolean isCarriedByChe(ICheFact inCheFact) {
			return false;
		}

		@Override
		public UnitFacilityVisit getUfv() {
			// Null when no yard visit has been set.
			if(getUyv() != null) {
				return getUyv().getUyvUfv();
			}
			return null;
		}

		@Override
		public WiMoveKindEnum getWiMoveKindEnum() {
			return (WiMoveKindEnum) _fieldValues.get(MovesField.WI_MOVE_KIND);
		}

		public void setWiMoveKindEnum(WiMoveKindEnum inMoveKind) {
			_fieldValues.put(MovesField.WI_MOVE_KIND, inMoveKind);
		}

		@Override
		public Date getWiEstimatedMoveTime() {
			return (Date) _fieldValues.get(MovesField.WI_ESTIMATED_MOVE_TIME);
		}

		@Override
		public String getWiContainerNumber() {
			return null;
		}

		@Override
		public String getWiChassisNumber() {
			return null;
		}

		@Override
		public boolean isCarryOrPutComplete() {
			// An unset stage counts as not complete. Plain COMPLETE also counts, as well as the
			// two partial stages.
			WiMoveStageEnum moveStage = (WiMoveStageEnum) _fieldValues.get(MovesField.WI_MOVE_STAGE);
			if (moveStage == null) {
				return false;
			}
			return moveStage == WiMoveStageEnum.COMPLETE ||
					moveStage == WiMoveStageEnum.CARRY_COMPLETE ||
					moveStage == WiMoveStageEnum.PUT_COMPLETE;
		}

		@Override
		public WorkInstruction getWorkInstruction() {
			return _wi;
		}

		public void setWiEstimatedMoveTime(Date inEstimatedMoveTime) {
			_fieldValues.put(MovesField.WI_ESTIMATED_MOVE_TIME, inEstimatedMoveTime);
		}

		@Override
		public WiSuspendStateEnum getWiSuspendStateEnum() {
			return (WiSuspendStateEnum) _fieldValues.get(MovesField.WI_SUSPEND_STATE);
		}

		public void setWiSuspendState(WiSuspendStateEnum inSuspendStateEnum) {
			_fieldValues.put(MovesField.WI_SUSPEND_STATE, inSuspendStateEnum);
		}

		@Override
		public boolean isSuspended() {
			return WiSuspendStateEnum.SUSPEND.equals(getWiSuspendStateEnum());
		}

		@Override
		public boolean isBypassed() {
			// Both the user bypass and the system bypass state count as bypassed. SUSPEND is
			// reported separately by isSuspended.
			return WiSuspendStateEnum.BYPASS.equals(getWiSuspendStateEnum()) || WiSuspendStateEnum.SYSTEM_BYPASS.equals(getWiSuspendStateEnum());
		}

		@Override
		public boolean isDispatchingSecondTwin() {
			// This reads the twin link from the wrapped work instruction, not the companion stored
			// by setTwinWi. Both must be set up for a test about second twins. It is always false
			// without a wrapped instruction.
			if(_wi!=null) {
				return TwinWithEnum.PREV.equals(_wi.getWiTwinWith()) && _wi.getTwinCompanion() != null;
			}
			return false;
		}

		@Override
		public boolean containerWillFloatInTz() {
			return false;
		}

		@Override
		public boolean isOverStowedInTz() {
			return false;
		}

		@Override
		public boolean isSlotOccupiedInTz(@NotNull LocPosition inPosition) {
			return false;
		}

		@Override
		public boolean isTwinIntendedCarry() {
			return _isTwinIntendedCarry;
		}

		@Override
		public long getStackHeightOfTheOriginStackMm() {
			return 0;
		}

		@Override
		public long getStackHeightOfTheDestinationStackMm() {
			return 0;
		}

		public void setTwinIntendedCarry(boolean inIsTwinIntendedCarry) {
			_isTwinIntendedCarry = inIsTwinIntendedCarry;
		}

		private final WorkInstruction _wi;
		private boolean _isForTbdUnit;
		private boolean _reeferPlugged;
		private boolean _reeferWantsPower;
		private boolean _reeferSlot;
		private double _ufvGrossWeight;
		private boolean _isRackSuitable;
		private IWorkInstructionFact _twinWi;
		private boolean _isTwinIntendedCarry;
		private boolean _isPlannedDoorDirectionValid;
		private final Map<MetafieldId, Object> _fieldValues = new HashMap<MetafieldId, Object>();
	}

	/**
	 * A field id made by name serves only as the map key for the from position. It needs no
	 * matching real field.
	 */
	private static final MetafieldId WI_FROM_POS = MetafieldIdFactory.valueOf("wiFromPosition");

	private static final String YARD_MODEL_CODE = "DSPTVX";
	private final AscTasks _ascTasks = new AscTasks();
	private final AgvTasks _agvTasks = new AgvTasks();
	private BasicInterBlockJobTestData _basicInterBlockJobTestData;
	private TlsInterblockJobTestData _tlsInterblockJobTestData;
	private final ServicesManager _srvMgr = (ServicesManager) Roastery.getBean("servicesManager");
	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
	private static final String TEST_ADVANCED_SCHEDULER_IB_MOVE_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml";
	private static final String TEST_ADVANCED_SCHEDULER_TWIN_DISCH_SAME_BLOCK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_SameBlock.xml";

	private static final Logger LOGGER = Logger.getLogger(DispatchValidatorSaTestSuite.class);

}
