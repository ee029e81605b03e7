/*
 * Static helpers that turn TLS inbound data into local objects: the kind of a CHE looked up by
 * short name, a yard or quay-lane EciPosition, and the active unit facility visit for a container.
 * A fixed-stack position resolves block/row/column to a bin in the current thread's yard bin
 * model, takes the tier index from the block, and wraps the result as a YARD position. A
 * dynamic-stack position is instead built as a dotted raw string and handed to the string-based
 * EciPosition constructor. Missing required values go through failOnNull and become
 * TlsDataException, while failed lookups are logged and give null.
 */
package com.talbero.control.esb.basetls.transformers.inbound;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.AbstractEciEventGenerator;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.esb.basetls.transformers.BaseTlsTransformerUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.metafields.ValueSource;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static; the protected constructor allows subclasses to inherit these helpers.
 */
public class BaseTlsEventGeneratorUtils {

    @Nullable
    public static CheKindEnum retrieveCheKind(@NotNull String inCheShortName, @NotNull Object inEvent, @NotNull UserContext inUserContext) {
        // Errors recorded during the facade load go into this collector, and assertNoErrors
        // examines them before valueSource is inspected.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        ValueSource valueSource = EciConfigurationHelper.getEciBizFacade().loadCheValues(inUserContext, mc, inCheShortName, ArgoField.CHE_KIND_ENUM);
        AbstractEciEventGenerator.assertNoErrors(mc);

        // A null value source means no CHE with this short name is known, so the caller gets null
        // and a warning instead of an exception.
        if (valueSource == null) {
            BaseTlsTransformerUtils.logAtWarn(LOGGER, "Unknown CHE %s received from TLS, check CHE existence in N4!", inCheShortName);
            return null;
        }

        // A CHE that exists but has no kind counts as bad data. The first %s of the template is
        // filled with an already formatted text, so the message reads like "missing field(X) value
        // for CHE(Q1) while processing(event)".
        CheKindEnum cheKind = (CheKindEnum)valueSource.getFieldValue(ArgoField.CHE_KIND_ENUM);
        failOnNull(cheKind, "%s for CHE(%s) while processing(%s)",
                String.format("missing field(%s) value", ControlCompoundField.WA_CHE_KIND_ENUM), inCheShortName, inEvent);
        return cheKind;
    }

    @Nullable
    public static EciPosition getEciPosForFixedStack(
            @NotNull UserContext inUserContext,
            String inContId,
            String inAreaId,
            String inBayId,
            String inLaneId,
            String inTier,
            EquipBasicLengthEnum inBasicLength,
            String inDoorDirStr) {

        // The bin model comes from the yard bound to the current thread. Without a yard bin model
        // nothing can be resolved, so the method logs and returns null.
        Yard yard = ContextHelper.getThreadYard();
        AbstractBin yardBin = yard.getYrdBinModel();
        YardBinModel ybm = (yardBin != null) ? YardBinModel.downcast(yardBin) : null;
        if (ybm == null) {
            LOGGER.error("getEciPosForFixedStack() returning null:  Could not find yard bin model for context.");
            return null;
        }

        // The area acts as block code, the bay as row and the lane as column; findYardBin swaps
        // the last two for straddle blocks.
        AbstractBin bin = findYardBin(ybm, inAreaId, inBayId, inLaneId);
        if (bin == null) {
            BaseTlsTransformerUtils.logAtError(LOGGER, "getEciPosForFixedStack() returning null:  Could not transform block/row/column into a bin in yard: %s/%s/%s",
                    inAreaId, inBayId, inLaneId);
            return null;
        }

        // The tier index is -1 when the block or tier name cannot be resolved;
        // getTierIndexForYardBlock only logs that case and passes -1 on into the LocPosition.
        long tierValue = getTierIndexForYardBlock(ybm, inAreaId, inTier);
        LocPosition locPos = LocPosition.createYardPosition(yard, bin, inDoorDirStr, inBasicLength, Long.valueOf(tierValue));

        return new EciPosition(inUserContext, EciPosType.YARD, locPos, inBasicLength);
    }

    public static EciPosition getEciPosForDynamicStack(
            @NotNull UserContext inUserContext, 
            String inContId, 
            String inPowName,
            String inAreaId,
            String inLaneId,
            long inOffset,
            String inTier,
            EquipBasicLengthEnum inBasicLength,
            String inDoorDirStr) {

        // The type is always QCLANE and no yard lookup happens. Example: POW "QC1", lane "L2",
        // tier "1", offset 1500 gives "QCLANE.QC1.L2.1.1500". Without a POW the name becomes
        // UNKNOWN and the area is appended as a sixth field, e.g. "QCLANE.UNKNOWN.L2.1.1500.B1".
        String rawPos;
        if (inPowName != null) {
            rawPos = String.format(POS_FORMAT_5S, EciPosType.QCLANE.name(), inPowName, inLaneId, inTier, inOffset);
        } else {
            rawPos = String.format(POS_FORMAT_6S, EciPosType.QCLANE.name(), "UNKNOWN", inLaneId, inTier, inOffset, inAreaId);
        }

        BaseTlsTransformerUtils.logAtInfo(LOGGER, "Transformed TLS-SlotPosition into raw position %s with door-dir %s", rawPos, inDoorDirStr);
        return getEciPosition(inUserContext, rawPos, inBasicLength, inDoorDirStr);
    }

    /**
     * Any exception from the unit manager lookup is caught, logged as a warning with its reason,
     * and turned into a null result.
     */
    @Nullable
    public static UnitFacilityVisit findUfv(@NotNull String inContId) {
        try {
            return getUnitManager().findActiveUfvForUnitDigits(inContId);
        } catch (Exception inException) {
            BaseTlsTransformerUtils.logAtWarn(LOGGER, "Can't find active UFV for %s, reason: %s", inContId, inException);
            return null;
        }
    }

    @Nullable
    public static AbstractBin findYardBin(YardBinModel inYBM, String inBlockID, String inRowID, String inColID) {

        // The block is looked up first so that its type can decide the component order; an unknown
        // block code gives null without any bin search.
        AbstractYardBlock blockBin = inYBM.findYardBlockFromCode(inBlockID);

        AbstractBin bin = null;

        if (blockBin != null) {
            StackBlock stackBlock = StackBlock.downcast(blockBin);
            if (stackBlock.isStraddleBlock()) {
                // straddle blocks take row and column in swapped order
                bin = inYBM.findBinFromComponents(inBlockID, inColID, inRowID);
            } else {
                bin = inYBM.findBinFromComponents(inBlockID, inRowID, inColID);
            }
        }
        return bin;
    }

    /**
     * Resolves a tier name within a block to its index. An unknown block code or tier name gives
     * -1, each logged as an error.
     */
    private static long getTierIndexForYardBlock(YardBinModel inYBM, String inBlockID, String inTier) {
        AbstractYardBlock blockBin = inYBM.findYardBlockFromCode(inBlockID);
        StackBlock stackBlock = null;

        if (blockBin != null) {
            stackBlock = StackBlock.downcast(blockBin);
            long retTier = stackBlock.getTierIndexFromName(inTier);
            if (retTier == -1) {
                LOGGER.error("Could not find tier value for name: " + inTier);
            }
            return retTier;
        } else {
            LOGGER.error("Could not find yard block for code " + inBlockID);
            return -1;
        }
    }

    /**
     * A thin wrapper that passes the formatted position, length and door direction on, with null
     * as the last constructor argument.
     */
    public static EciPosition getEciPosition(
            @NotNull UserContext inUserContext,
            @NotNull String inFormattedEciPos,
            @NotNull EquipBasicLengthEnum inBasicLength,
            @Nullable String inDoorDir) {

        return new EciPosition(inUserContext, inFormattedEciPos, inBasicLength, inDoorDir, null);
    }

    /**
     * Returns the reference itself so it can be used inline in an expression. The message is
     * formatted only when the reference is null, and a null template gives a TlsDataException with
     * a null message.
     */
    @NotNull
    public static <T> T failOnNull(@Nullable T inReference, @Nullable String inErrorMessageTemplate, @Nullable Object... inErrorMessageArgs) {
        if (inReference == null) {
            throw new TlsDataException(inErrorMessageTemplate == null ? null : String.format(inErrorMessageTemplate, inErrorMessageArgs));
        }

        return inReference;
    }

    protected BaseTlsEventGeneratorUtils() {
    }

    /**
     * The bean is fetched by name on every call rather than cached.
     */
    private static UnitManager getUnitManager() {
        return (UnitManager) Roastery.getBean("unitManager");
    }

    private final static Logger LOGGER = Logger.getLogger(BaseTlsEventGeneratorUtils.class);

    private final static String POS_FORMAT_5S = "%s.%s.%s.%s.%s"; // POS_TYPE.POWName.Cell.Tier.OffsetMM
    private final static String POS_FORMAT_6S = "%s.%s.%s.%s.%s.%s"; // POS_TYPE.POWName.Cell.Tier.OffsetMM.Block
}
