package com.talbero.control.business;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.OverridesField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheOperatingModeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.SectionDoorDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ControlTestUtils {

    public static final Logger LOGGER = Logger.getLogger(ControlTestUtils.class);

    /**
     * These arrays are shared by every caller, so changing an element changes the defaults for all
     * later setups in the JVM.
     */
    public static final WiMoveKindEnum[] DEFAULT_WS_MOVE_KIND = new WiMoveKindEnum[]{
            WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove};
    public static final WiMoveKindEnum[] DEFAULT_LS_MOVE_KIND = new WiMoveKindEnum[]{
            WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.YardMove};

    /**
     * Static and mutable: setAhtPoolName changes the pool used by every later initAhtChe(String,
     * CheKindEnum) call until it is reset, across tests in the same JVM.
     */
    public static String _ahtPoolName = "AGV";
    /**
     * Like _ahtPoolName, this value persists across tests until setUtrPoolName is called again.
     */
    private static String _utrPoolName = "UTR";

    /**
     * Builds an ASC block, its optional waterside, landside and CL transfer zones, and an ASC CHE
     * with a zone over each block built. A null TZ name skips that zone and its CHE zone.
     * inAscWsTzaGroupName applies only to the waterside zone; the others fall back to the block
     * name in initTz.
     */
    @NotNull
    public static Che initAscBlockAndCheWithTzaGroupName(@NotNull String inAscBlockName, @Nullable String inAscWsTzName, @Nullable String inAscWsTzaGroupName, @Nullable String inAscLsTzName, @Nullable String inAscClTzName, @NotNull String inAscCheName, boolean inIsLsForRail) {
        StackBlock ascBlock = initAscBlock(inAscBlockName);
        StackBlock wsTz = null;
        StackBlock lsTz = null;
        StackBlock clTz = null;
        if (inAscWsTzName != null) {
            wsTz = initWsTz(ascBlock, inAscWsTzName, inAscWsTzaGroupName, DEFAULT_WS_MOVE_KIND);
        }
        if (inAscLsTzName != null) {
            if (inIsLsForRail) {
                lsTz = initLsTz(ascBlock, inAscLsTzName, new WiMoveKindEnum[]{
                        WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch});
                // mark the first stack of the land side TZ as a rack
                List<AbstractBin> tpStacks = lsTz.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                // Throws if the landside transfer zone has no ABM_STACK bins. initLsTz builds row
                // 1, columns 1 to 5, so stacks exist. This step must come after initLsTz, which
                // ends with updateTzBlockRackStatus(tz, false), so the rack flag set here is not
                // reset.
                AbstractBin rackBin = tpStacks.get(0);
                StackStatus status = YardTestUtils.findOrCreateStackStatus(rackBin);
                StackStatusUtils.updateRackStatus(status, true);
                // Flushes so later queries in the same session see the rack status.
                HibernateApi.getInstance().flush();
            } else {
                lsTz = initLsTz(ascBlock, inAscLsTzName, DEFAULT_LS_MOVE_KIND);
            }
        }
        if (inAscClTzName != null) {
            clTz = initClTz(ascBlock, inAscClTzName, new WiMoveKindEnum[]{
                    WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch,
                    WiMoveKindEnum.RailLoad, WiMoveKindEnum.RailDisch,
                    WiMoveKindEnum.Delivery, WiMoveKindEnum.Receival,
                    WiMoveKindEnum.YardMove});
        }
        Che che = initAscChe(inAscCheName);
        CheZone zone = findOrCreateCheZone(che, new BlockRange(ascBlock, 2, 20, 1, 8, 0, 0));
        Assert.assertNotNull(zone);
        if (wsTz != null) {
            // Rows 21 to 22 and columns 1 to 5 match the dimensions initWsTz passes to initTz;
            // keep the two in step.
            zone = findOrCreateCheZone(che, new BlockRange(wsTz, 21, 22, 1, 5, 0, 0));
            Assert.assertNotNull(zone);
        }
        if (lsTz != null) {
            // Row 1 and columns 1 to 5 match the dimensions initLsTz passes to initTz.
            zone = findOrCreateCheZone(che, new BlockRange(lsTz, 1, 1, 1, 5, 0, 0));
            Assert.assertNotNull(zone);
        }
        if (clTz != null) {
            zone = findOrCreateCheZone(che, new BlockRange(clTz, 1, 20, 1, 1, 0, 0));
            Assert.assertNotNull(zone);
        }
        return che;
    }

    @NotNull
    public static Che initAscBlockAndChe(@NotNull String inAscBlockName, @Nullable String inAscWsTzName,
                                         @Nullable String inAscLsTzName, @NotNull String inAscCheName) {
        return initAscBlockAndChe(inAscBlockName, inAscWsTzName, inAscLsTzName, null, inAscCheName, false);
    }

    @NotNull
    public static Che initAscBlockAndCheForRail(String inAscBlockName, String inAscWsTzName,
                                                String inAscLsTzName, String inAscCheName) {
        return initAscBlockAndChe(inAscBlockName, inAscWsTzName, inAscLsTzName, null, inAscCheName, true);
    }

    @NotNull
    public static Che initAscChe(@NotNull String inAscCheName, @NotNull String inAscChePoolName) {
        ChePool chePool = findOrCreateChePool(inAscChePoolName);
        Assert.assertNotNull(chePool);
        PointOfWork pow = findOrCreatePow("ASC", chePool);
        Assert.assertNotNull(pow);
        Che che = findOrCreateChe(inAscCheName, CheKindEnum.ASC, chePool, pow);
        Assert.assertNotNull(che);
        LOGGER.info("initAscChe(" + che + ", pool = " + inAscChePoolName + ")");
        che.setCheOperatingModeEnum(CheOperatingModeEnum.REQUIREHANDLER);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        che.setCheSuspendAutoDispatch(false);
        che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        che.setCheIsAutomated(true);
        return che;
    }

    @NotNull
    public static Che initAscChe(@NotNull String inAscCheName) {
        // Uses the "UNASSIGNED" pool, as initAstrChe and setupQcChe do.
        return initAscChe(inAscCheName, "UNASSIGNED");
    }

    @NotNull
    public static Che initAstrChe(@NotNull String inAstrCheName) {
        return initAstrChe(inAstrCheName, "ASTR");
    }

    @NotNull
    public static Che initAstrChe(@NotNull String inAstrCheName, @NotNull String inPowName) {
        ChePool chePool = findOrCreateChePool("UNASSIGNED");
        Assert.assertNotNull(chePool);
        PointOfWork pow = findOrCreatePow(inPowName, chePool);
        Assert.assertNotNull(pow);
        // ASTR CHEs are of kind SC and run in SELFCOMPLETE mode. ASC CHEs run in REQUIREHANDLER
        // mode instead.
        Che che = findOrCreateChe(inAstrCheName, CheKindEnum.SC, chePool, pow);
        Assert.assertNotNull(che);
        LOGGER.info(String.format("initAstrChe(%s, pool = %s, pow = %s)", che, "UNASSIGNED", inPowName));
        che.setCheOperatingModeEnum(CheOperatingModeEnum.SELFCOMPLETE);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        che.setCheSuspendAutoDispatch(false);
        che.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        che.setCheIsAutomated(true);
        return che;
    }

    @NotNull
    public static StackBlock initStradBlock(String inStradBlockName) {
        LOGGER.info("initStradBlock(" + inStradBlockName + ")");
        StackBlock stradBlock = YardTestUtils.findOrCreateStackBlock(inStradBlockName, YardTestUtils.getDefaultStraddleBlockFieldChanges());
        Assert.assertNotNull(stradBlock);
        // findOrCreateStackBlock may return a block left from an earlier test, so its units and
        // CHE zones are purged before the sections are rebuilt.
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{stradBlock.getAbnGkey()}));
        purgeCheZonesForBlock(stradBlock);
        FieldChanges sectionChanges = YardTestUtils.getDefaultStraddleSectionFieldChanges();
        sectionChanges.setFieldChange(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
        // Three rows by five columns of sections and stacks, all with door direction SAME.
        YardTestUtils.createOrUpdateSectionsAndStacks(stradBlock, 1, 3, 1, 5, sectionChanges, true);
        Assert.assertTrue(stradBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        YardTestUtils.initializeStackStatusForBlock(stradBlock);
        return stradBlock;
    }

    /**
     * Same as initStradBlock except for the block-level field changes, which come from the grid
     * defaults.
     */
    @NotNull
    public static StackBlock initStradGridBlock(String inStradBlockName) {
        LOGGER.info("initStradGridBlock(" + inStradBlockName + ")");
        StackBlock stradBlock = YardTestUtils.findOrCreateStackBlock(inStradBlockName, YardTestUtils.getDefaultStraddleGridBlockFieldChanges());
        Assert.assertNotNull(stradBlock);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{stradBlock.getAbnGkey()}));
        purgeCheZonesForBlock(stradBlock);
        FieldChanges sectionChanges = YardTestUtils.getDefaultStraddleSectionFieldChanges();
        sectionChanges.setFieldChange(OverridesField.ACNSN_DEFAULT_DOOR_DIRECTIONS, SectionDoorDirectionEnum.SAME);
        YardTestUtils.createOrUpdateSectionsAndStacks(stradBlock, 1, 3, 1, 5, sectionChanges, true);
        Assert.assertTrue(stradBlock.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        YardTestUtils.initializeStackStatusForBlock(stradBlock);
        return stradBlock;
    }

    @NotNull
    public static StackBlock initWsTz(@NotNull StackBlock inAscBlock, @NotNull String inAscWsTzName,
                                      @Nullable String inTzGroupName, @NotNull WiMoveKindEnum... inAllowedMoveKinds) {
        return initTz(inAscBlock, inAscWsTzName, inTzGroupName, inAllowedMoveKinds,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 21, 22, 1, 5, TZBlockAssociationEnum.ROWHIGH);
    }

    /**
     * Finds or creates the transfer zone block and clears leftover units and CHE zones. It then
     * rebuilds sections over the given inclusive row and column range and associates the zone with
     * inAscBlock on the given side.
     */
    @NotNull
    public static StackBlock initTz(StackBlock inAscBlock, String inTzName,
                                    String inTzGroupName, WiMoveKindEnum[] inAllowedMoveKinds, FieldChanges inBlockChanges, FieldChanges inSectionChanges, int inFirstRow, int inLastRow, int inFirstColumn, int inLastColumn, TZBlockAssociationEnum inTZBlockAssociationEnum) {
        LOGGER.info("initTz(" + inTzName + ")");
        StackBlock tz = YardTestUtils.findOrCreateStackBlock(inTzName, inBlockChanges);
        Assert.assertNotNull(tz);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{tz.getAbnGkey()}));
        // Unlike the other purges, this clears CHEs referencing both the ASC block and the
        // transfer zone. It runs before the zones are purged and the sections are rebuilt.
        YardTestUtils.clearChesReferencingBins(Arrays.asList(new Serializable[]{inAscBlock.getAbnGkey(), tz.getAbnGkey()}));
        purgeCheZonesForBlock(tz);
        YardTestUtils.createOrUpdateSectionsAndStacks(tz, inFirstRow, inLastRow, inFirstColumn, inLastColumn, inSectionChanges, true);
        Assert.assertTrue(tz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        // Without an explicit group name, every transfer zone of a block shares a group named
        // after the block.
        String tzaGroupName = (inTzGroupName != null) ? inTzGroupName : inAscBlock.getAbnName();
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(inAscBlock, tz,
                inTZBlockAssociationEnum, tzaGroupName);
        Assert.assertNotNull(association);
        // With null move kinds, createOrUpdateMoveKindsAllowed is not called, so any allowed move
        // kinds already on a reused block stay as they are.
        if (inAllowedMoveKinds != null) {
            YardTestUtils.createOrUpdateMoveKindsAllowed(tz, inAllowedMoveKinds);
        }
        updateTzBlockRackStatus(tz, false);
        return tz;
    }

    public static StackBlock initLsTz(StackBlock inAscBlock, String inAscLsTzName,
                                      WiMoveKindEnum[] inAllowedMoveKinds) {
        LOGGER.info("initLsTz(" + inAscLsTzName + ")");
        return initTz(inAscBlock, inAscLsTzName, null, inAllowedMoveKinds,
                YardTestUtils.getDefaultWheeledTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 1, 1, 5, TZBlockAssociationEnum.ROWLOW);
    }

    public static StackBlock initMaintBlock() {
        StackBlock block = initServiceOrXrayTz("MAINTENANCE", "MAINT");
        // Fails the test if the MAINT block built by initServiceOrXrayTz is not recognised as a
        // maintenance block.
        Assert.assertTrue(getArgoYardUtils().isBlockMaintenance(block));
        return block;
    }

    public static StackBlock initXrayBlock() {
        return YardTestUtils.initXrayBlock();
    }

    public static StackBlock initRechargeBlock() {
        return YardTestUtils.initRechargeBlock();
    }

    public static StackBlock initServiceOrXrayTz(@NotNull String inTzaGroupName, @NotNull String inTzName) {
        return YardTestUtils.initServiceOrXrayTz(inTzaGroupName, inTzName);
    }

    public static StackBlock initClTz(StackBlock inAscBlock, String inAscClTzName, WiMoveKindEnum[] inAllowedMoveKinds) {
        return initTz(inAscBlock, inAscClTzName, null, inAllowedMoveKinds,
                YardTestUtils.getDefaultStraddleTZBlockFieldChanges(),
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), 1, 1, 1, 20, TZBlockAssociationEnum.COLHIGH);
    }

    public static StackBlock initClTranstainerTz(String inAscBlockName, Che inAscChe, String inAscClTzName, WiMoveKindEnum[] inAllowedMoveKinds) {
        StackBlock ascBlock = YardTestUtils.findStackBlock(inAscBlockName);
        Assert.assertNotNull(ascBlock);
        FieldChanges blockChanges = YardTestUtils.getDefaultTranstainerTZBlockFieldChanges();
        // The transfertainer zone uses fixed labels whatever block name is passed.
        blockChanges.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, "B4R3.T1");
        blockChanges.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, "B4R3");
        StackBlock clTz = initTz(ascBlock, inAscClTzName, null, inAllowedMoveKinds,
                blockChanges,
                YardTestUtils.getDefaultTranstainerTZSectionFieldChanges(), 2, 20, 1, 1, TZBlockAssociationEnum.COLHIGH);
        CheZone zone = findOrCreateCheZone(inAscChe, new BlockRange(clTz, 1, 20, 1, 1, 0, 0));
        Assert.assertNotNull(zone);
        return clTz;
    }

    @NotNull
    public static Che initQcChe(String inQcCheName, String inQcTzName) {
        return initQcChe(inQcCheName, inQcTzName, false);
    }

    @NotNull
    public static Che initQcChe(String inQcCheName, String inQcTzName, boolean inIsSingleTrolleyCrane) {
        return initQcChe(inQcCheName, inQcTzName, null, inIsSingleTrolleyCrane);
    }

    @NotNull
    public static Che initQcChe(String inQcCheName, String inQcTzName, @Nullable FieldChanges inQcTzSetup, boolean inIsSingleTrolleyCrane) {
        Che qcChe = setupQcChe(inQcCheName);

        // For example, "QC1" gives "P1". A name without "QC" is left unchanged, and that case is
        // logged.
        String platformName = inQcCheName.replace("QC", "P");
        if (inQcCheName.equals(platformName)) {
            LOGGER.info("For QC " + inQcCheName + " the platform name will be the same as the QC name");
        }
        // A single-trolley crane gets no platform block. CHE zones on an existing platform of that
        // name are purged, so they do not linger from an earlier setup.
        if (!inIsSingleTrolleyCrane) {
            setupQcPlatformBlock(qcChe, inQcCheName);
        } else {
            purgeIfPlatformExists(qcChe);
        }
        setupQcTzBlock(qcChe, inQcTzName, inQcTzSetup);
        return qcChe;
    }

    public static Che setupQcChe(String inQcCheName) {
        // Purges any CHE of this name before the pool, point of work and CHE are looked up or
        // created.
        purgeChe(inQcCheName);

        ChePool chePool = findOrCreateChePool("UNASSIGNED");
        Assert.assertNotNull(chePool);
        PointOfWork qcPow = findOrCreatePow(inQcCheName, chePool);
        Assert.assertNotNull(qcPow);
        // Created with a null point of work. The link to the crane is made the other way, by
        // setting the che id on qcPow in ensureQcPointOfWorkCheId.
        Che qcChe = findOrCreateChe(inQcCheName, CheKindEnum.QC, chePool, null);
        Assert.assertNotNull(qcChe);
        LOGGER.info("initQcChe(" + qcChe + ")");
        qcChe.setCheOperatingModeEnum(CheOperatingModeEnum.CRANE);
        qcChe.setCheStatusEnum(CheStatusEnum.WORKING);
        qcChe.setCheIsOcrDataBeingAccepted(true);
        ensureQcPointOfWorkCheId(qcPow, qcChe);
        return qcChe;
    }

    public static void purgeIfPlatformExists(Che inQc) {
        // Only BizViolation is swallowed; any other exception still propagates to the test.
        try {
            StackBlock platform = ControlUtils.getQcPlatformBlock(inQc.getCheShortName());
            if (platform != null) {
                purgeCheZonesForBlock(platform);
            }
        } catch (BizViolation violation) {
            // cleanup is best effort only
        }
    }

    public static StackBlock setupQcTzBlock(Che inQcChe, String inQcTzName, @Nullable FieldChanges inQcTzSetup) {
        // Caller-supplied field changes replace the defaults entirely rather than being merged
        // with them.
        FieldChanges qcTzBlockFieldChanges = (inQcTzSetup != null) ? inQcTzSetup
                : YardTestUtils.getDefaultQcTzBlockFieldChanges();
        StackBlock qcTz = YardTestUtils.findOrCreateStackBlock(inQcTzName, qcTzBlockFieldChanges);
        Assert.assertNotNull(qcTz);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcTz.getAbnGkey()}));
        purgeCheZonesForBlock(qcTz);
        // A single row with two columns; the CHE zone below covers the same range.
        YardTestUtils.createOrUpdateSectionsAndStacks(qcTz, 1, 1, 1, 2,
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        Assert.assertTrue(qcTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        CheZone zoneTz = findOrCreateCheZone(inQcChe, new BlockRange(qcTz, 1, 1, 1, 2, 0, 0));
        Assert.assertNotNull(zoneTz);
        NonStackBlock quayBlock = YardTestUtils.findOrCreateHeapBlock("QUAY");
        Assert.assertNotNull(quayBlock);
        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(quayBlock, qcTz,
                TZBlockAssociationEnum.ROWLOW, inQcTzName);
        Assert.assertNotNull(association);
        // These checks run before the affiliation code is set. They rely only on the block field
        // changes and the QUAY association: a QC transfer zone must not count as a platform.
        Assert.assertTrue(getArgoYardUtils().isBlockTransferZone(qcTz));
        Assert.assertFalse(getArgoYardUtils().isBlockQuayCranePlatform(qcTz));
        Assert.assertTrue(getArgoYardUtils().isBlockQuayCraneTransferZone(qcTz));
        qcTz.updateBlockAffiliationCodeChar('q');
        return qcTz;
    }

    public static StackBlock setupQcPlatformBlock(Che inQc, String inPlatformBlockName) {
        StackBlock qcPlatform = YardTestUtils.findOrCreateStackBlock(inPlatformBlockName,
                YardTestUtils.getDefaultQCPlatformBlockFieldChanges());
        Assert.assertNotNull(qcPlatform);
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{qcPlatform.getAbnGkey()}));
        purgeCheZonesForBlock(qcPlatform);
        YardTestUtils.createOrUpdateSectionsAndStacks(qcPlatform, 1, 2, 1, 2,
                YardTestUtils.getDefaultQCPlatformSectionFieldChanges(), true);
        Assert.assertTrue(qcPlatform.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));
        CheZone zonePlatform = findOrCreateCheZone(inQc, new BlockRange(qcPlatform, 1, 2, 1, 2, 0, 0));
        Assert.assertNotNull(zonePlatform);
        // Mirror of the transfer zone checks: a platform counts as a transfer zone and a platform,
        // but not as a QC transfer zone.
        Assert.assertTrue(getArgoYardUtils().isBlockTransferZone(qcPlatform));
        Assert.assertTrue(getArgoYardUtils().isBlockQuayCranePlatform(qcPlatform));
        Assert.assertFalse(getArgoYardUtils().isBlockQuayCraneTransferZone(qcPlatform));
        qcPlatform.updateBlockAffiliationCodeChar('f');
        return qcPlatform;
    }

    /**
     * Clears the quay crane's che id from any other point of work that holds it, then assigns it to the given
     * point of work.
     *
     * @param inQcPow the point of work for this quay crane name
     * @param inQcChe the created quay crane
     */
    public static void ensureQcPointOfWorkCheId(PointOfWork inQcPow, Che inQcChe) {
        // At most one point of work is looked up, within the thread's yard. The old holder's che
        // id is cleared and saved before the new one is assigned, so two points of work never end
        // up holding the same id.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(inQcChe.getCheId(), ContextHelper.getThreadYard());
        if (null != pow && !pow.equals(inQcPow)) {

            LOGGER.warn("Non-matching POW found with same che id. Clearing che id from offending POW... [powName=" + pow.getPointofworkName() + " powCheId=" + pow.getPointofworkCheId() + "]");
            pow.setPointofworkCheId(null);
            Roastery.getHibernateApi().save(pow);
        }
        inQcPow.setPointofworkCheId(inQcChe.getCheId());
        Roastery.getHibernateApi().save(inQcPow);
        // Flushes so later lookups by che id in the same session see the reassignment.
        Roastery.getHibernateApi().flush();
    }

    @NotNull
    public static Che initAhtChe(String inCheName, CheKindEnum inCheKind) {
        return initAhtChe(inCheName, inCheKind, _ahtPoolName);  // use the default AHT pool
    }

    public static void setAhtPoolName(String inAhtChePoolName) {
        _ahtPoolName = inAhtChePoolName;
    }

    public static String getAhtPoolName() {
        return _ahtPoolName;
    }

    public static void setUtrPoolName(String inUtrChePoolName) {
        _utrPoolName = inUtrChePoolName;
    }

    public static String getUtrPoolName() {
        return _utrPoolName;
    }
}
