/*
 * Base fixture for ASC twin-lift validator tests: it builds one ASC block with a waterside
 * straddle transfer zone and a landside wheeled transfer zone, then gives subclasses helpers that
 * plan paired work instructions and link them as twin-lift companions. setUp runs the block build
 * once per JVM, guarded by a static flag, and on every test restores the CHE settings, purges
 * moves and history, and re-applies the allowed move kinds to each transfer-zone stack. Subclasses
 * rely on _cheGkey being filled by that first build before getChe or any helper is called.
 */
package com.talbero.control.business;

import com.google.common.collect.Lists;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.data.util.AscBlockBuilder;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AscTwinLiftValidatorBaseTestCase extends BaseControlTestCase {

  public AscTwinLiftValidatorBaseTestCase(String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Switches to the yard model before any session work, so both the one-time build and the
    // per-test reset run against it.
    changeModelForYard1111(YARD_MODEL_CODE);

    // The flag is static, so later test instances in the same JVM reuse the block, tank equipment
    // type and weight-limit settings built by the first one.
    if (!_testEnvInitialized) {
      sessionForYard1111().invokeRunnable(() -> {
            initAscBlock();
            EquipType equipType = EquipType.findOrCreateEquipType(TANK_EQUIP_TYPE);
            equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
            InventoryTestUtils.setTestCheWeightLimitsSettingForTest(InventoryTestUtils
                .getTestSettingsForCheWeightLimits());
          }
      ).throwIfError();
      // Set only after throwIfError returns, so a failed build is attempted again by the next
      // test.
      _testEnvInitialized = true;
    }
    // Per-test reset so that CHE flags, leftover moves or changed move-kind rules from one test do
    // not leak into the next.
    sessionForYard1111().invokeRunnable(() -> {
          resetChe();
          purgeMovesAndHistory();
          resetMoveKindAllowed(WS_TZ_NAME, WS_MOVE_KIND);
          resetMoveKindAllowed(LS_TZ_NAME, LS_MOVE_KIND);
        }
    ).throwIfError();
  }

  /**
   * Builds the block from one AscBlockData carrying the two transfer-zone names and the CHE name,
   * then keeps the CHE gkey that the builder reports for that block in the static _cheGkey.
   */
  private static void initAscBlock() {
    AscBlockData ascBlock = new AscBlockData(ASC_BLOCK_NAME).
        setWsTzName(WS_TZ_NAME, null).setLsTzName(LS_TZ_NAME).
        setCheName(ASC_CHE_NAME);
    AscBlockBuilder builder = new AscBlockBuilder().
        addBlock(ascBlock).
        setStowageBlockProperties(getAscBlockProperties()).
        setWsTzBlockProperties(getDefaultWsStraddleTzBlockProperties()).
        setLsTzBlockProperties(getDefaultLsWheeledTzBlockProperties());
    Map<AscBlockData, AscBlockBuilder.AscBlockBuildDetail> detail
        = builder.build();
    AscBlockBuilder.AscBlockBuildDetail blockDetail = detail.get(ascBlock);
    _cheGkey = blockDetail.getAscCheGkey();
    assertNotNull(_cheGkey);
  }

  private static AscBlockProperties getAscBlockProperties() {
    return new AscBlockProperties(YardTestUtils.getDefaultAscBlockFieldChanges(),
        YardTestUtils.getDefaultAscSectionFieldChanges(),
        2, 20, 1, 6);
  }

  private static TzBlockProperties getDefaultWsStraddleTzBlockProperties() {
    FieldChanges straddleBlockFc = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
    // Both label fields share the B1R3C3 scheme, and the full-position label adds a .T1 suffix.
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B1R3C3" + ".T1");
    straddleBlockFc.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B1R3C3");
    // The standard and the alternate row conversion both point at the same sequential bin name
    // table.
    straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, YardTestUtils.findOrCreateSequentialBinNameTable().getBntGkey());
    straddleBlockFc.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, YardTestUtils.findOrCreateSequentialBinNameTable().getBntGkey());
    // Associated ROWHIGH and limited to WS_MOVE_KIND, that is vessel discharge and yard moves.
    return new TzBlockProperties(straddleBlockFc,
        YardTestUtils.getDefaultStraddleTZSectionFieldChanges(),
        21, 25, 1, 2,
        TZBlockAssociationEnum.ROWHIGH,
        WS_MOVE_KIND, false);
  }

  private static TzBlockProperties getDefaultLsWheeledTzBlockProperties() {
    // Associated ROWLOW and limited to LS_MOVE_KIND, that is delivery and yard moves.
    return new TzBlockProperties(
        YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
        YardTestUtils.getDefaultWheeledTZSectionFieldChanges(),
        1, 1, 1, 6,
        TZBlockAssociationEnum.ROWLOW,
        LS_MOVE_KIND, false);
  }

  /**
   * Restores the CHE as an automated, twin-lift capable ASC with a twin weight-difference
   * allowance of CHE_WEIGHT_KG (5000 kg), undoing any changes a test made.
   */
  private static void resetChe() {
    Che che = Che.hydrate(_cheGkey);
    assertNotNull(che);
    che.setCheIsAutomated(true);
    che.updateCheKindEnum(CheKindEnum.ASC);
    che.setCheTwinLiftCapable(true);
    che.setCheTwinDiffWgtAllowanceInKg(CHE_WEIGHT_KG);
  }

  /**
   * Opens its own session run and, for every stack owned by the named block, loads the bin and
   * creates or updates its allowed move kinds for the thread's yard.
   */
  private void resetMoveKindAllowed(@NotNull String inTzName, @NotNull WiMoveKindEnum... inWiMoveKindEnums) {
    sessionForYard1111().invokeRunnable(() -> {
          StackBlock block = StackBlock.findStackBlock(inTzName);
          assertNotNull(block);
          Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
          for (Serializable stackGkey : yardStacks) {
            AbstractBin bin = (AbstractBin) HibernateApi.getInstance().load(AbstractBin.class, stackGkey);
            MoveKindAllowed.createOrUpdateMoveKindsAllowed(bin, Lists.newArrayList(inWiMoveKindEnums),
                ContextHelper.getThreadYard());
          }
        }
    ).throwIfError();
  }

  /**
   * Two empty units are planned from WSTP_1_01 and WSTP_1_03, the first to WI2_DEST_POS and the
   * second to WI1_DEST_POS; both become vessel discharges before being linked as companions.
   */
  protected List<WorkInstruction> initializeTwinInboundDischMove() throws BizViolation {
    WorkInstruction wi1 = createWi(CTR1, WSTP_1_01, WI2_DEST_POS);
    WorkInstruction wi2 = createWi(CTR2, WSTP_1_03, WI1_DEST_POS);
    wi1.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
    wi2.updateWiMoveKind(WiMoveKindEnum.VeslDisch);
    WorkInstruction.setAsYcTwinLiftCompanions(wi1, wi2);
    return Lists.newArrayList(wi1, wi2);
  }

  /**
   * Both units are planned to the same landside slot LSTP_01 and handed to one truck, TRL001, on
   * carriage slots 1 and 3.
   */
  protected List<WorkInstruction> initializeTwinDeliveryMove() throws BizViolation {
    WorkInstruction wi1 = createWi(CTR1, WI1_ORIG_POS, LSTP_01);
    WorkInstruction wi2 = createWi(CTR2, WI2_ORIG_POS, LSTP_01);
    setUpDeliveryMove(wi1, "TRL001", 1);
    setUpDeliveryMove(wi2, "TRL001", 3);
    WorkInstruction.setAsYcTwinLiftCompanions(wi1, wi2);
    return Lists.newArrayList(wi1, wi2);
  }

  /**
   * Creates an empty unit at the origin and plans a yard move for it to the destination.
   */
  protected WorkInstruction createWi(@NotNull String inUnitId, @NotNull String inOrigin,
                                     @NotNull String inDestination) throws BizViolation {
    UnitYardVisit uyv = createEmptyUnit(inUnitId, inOrigin);
    return ControlTestUtils.planUnitYardMove(uyv, inDestination);
  }

  protected static void setUpDeliveryMove(@NotNull final WorkInstruction inWi1,
                                          @NotNull final String inTruckId,
                                          int inSlotOnCarriage) {
    // Builds a delivery truck transaction for the instruction's unit visit at the landside
    // transfer zone, using the slot of the instruction's to-position, then links the instruction
    // to that transaction and its truck visit.
    TruckTransaction tv = ControlTestUtils.setUpRoadMoveForDelivery(inWi1.getWiUyv().getUyvGkey(),
        inTruckId, LS_TZ_NAME, inWi1.getWiToPosition().getPosSlot(), inSlotOnCarriage);
    inWi1.updateWiTranGkey(tv.getTranGkey());
    inWi1.updateWiTvGkey(tv.getTranTruckVisit().getCvdGkey());
    inWi1.updateWiMoveKind(WiMoveKindEnum.Delivery);
  }


  /**
   * Reloads the CHE by the gkey from the one-time build on each call.
   */
  protected static Che getChe() {
    return Che.hydrate(_cheGkey);
  }

  protected String getMessage(@NotNull PropertyKey inKey, Object... inParams) {
    return ControlUtils.getMessage(inKey, inParams);
  }

  protected static Long _cheGkey;

  protected static final Double CHE_WEIGHT_KG = 5000.0d;

  protected static final String WSTP_1_01 = "0021001.1";
  protected static final String WSTP_1_03 = "0021003.1";
  protected static final String WSTP_2_01 = "0022001.1";
  protected static final String WSTP_V_02 = "01V003.1";
  protected static final String LSTP_01 = "010012.1";

  protected static final String WI1_DEST_POS = "010051.1";
  protected static final String WI2_DEST_POS = "010071.1";
  protected static final String WI1_ORIG_POS = "010091.1";
  protected static final String WI2_ORIG_POS = "010111.1";

  protected static final String YARD_MODEL_CODE = "821436";

  protected static final String ASC_BLOCK_NAME = "01ASC";
  protected static final String WS_TZ_NAME = "01WS";
  protected static final String LS_TZ_NAME = "01LS";
  protected static final String ASC_CHE_NAME = "ASC01";
  protected static final String CTR1 = "SUMU5500011";
  protected static final String CTR2 = "SUMU6600012";
  protected static final String TANK_EQUIP_TYPE = "T20";
  protected static final WiMoveKindEnum[] WS_MOVE_KIND =
      {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
  protected static final WiMoveKindEnum[] LS_MOVE_KIND =
      {WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

  protected static final String YARD_POS_ROW_9 = "010093.1";
  protected static final String YARD_POS_ROW_11 = "010111.1";
  /**
   * Keeps the first six characters, 010111, and swaps the part after the dot for 2, giving
   * 010111.2.
   */
  protected static final String DIFFERENT_TIER_POS = YARD_POS_ROW_11.substring(0, 6) + ".2";
  private static boolean _testEnvInitialized;
}
