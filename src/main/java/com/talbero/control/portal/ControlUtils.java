/*
 * Static helpers for the control portal that classify CHE instruction types and CHE status,
 * validate and request equipment marry and divorce between container and chassis yard visits, and
 * react to ASC container landings and lifts that involve UTRs. The two handle methods take a work
 * assignment and check its move purpose. They find the related UTR work instruction through the
 * control finder, then either marry or divorce the UTR chassis in decoupled truck operation or
 * send an XMLRDT lift or drop message for the carrying CHE in coupled operation. Marry, divorce
 * and marry validation all go through one unit manager bean fetched at class initialization, and
 * yard, complex, locale and user context are read from the calling thread, so callers must run
 * with that thread context set.
 */
package com.talbero.control.portal;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.xmlrdt.XmlRdtCommand;
import com.talbero.argo.xmlrdt.XmlRdtMessageProcessor;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.presentation.internationalization.IMessageTranslatorProvider;
import com.talbero.framework.presentation.internationalization.MessageTranslator;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.MetafieldUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.api.UnitManager;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.security.license.feature.FeatureIdFactory;
import com.talbero.security.license.feature.IFeatureId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members, so all state is the three static fields at the bottom and whatever
 * the thread context supplies.
 */
public final class ControlUtils {

    /**
     * Builds a new list on each call by scanning every entry of the enum list and keeping the
     * CheInstructionTypeEnum values whose isAscInstructionType is true; entries of any other class
     * are skipped by the instanceof check.
     */
    public static List<CheInstructionTypeEnum> getAscInstructionTypes() {
        List<CheInstructionTypeEnum> agvInstructionTypes = new ArrayList<CheInstructionTypeEnum>();
        for (Object cheInstructionTypeObject : CheInstructionTypeEnum.getEnumList()) {
            if (cheInstructionTypeObject instanceof CheInstructionTypeEnum) {
                CheInstructionTypeEnum cheInstructionType = (CheInstructionTypeEnum) cheInstructionTypeObject;
                if (cheInstructionType.isAscInstructionType()) {
                    agvInstructionTypes.add(cheInstructionType);
                }
            }
        }
        return agvInstructionTypes;
    }

    /**
     * Same scan as the ASC variant, but keeps the values whose isAgvInstructionType is true; the
     * result is a fresh list the caller may change.
     */
    public static List<CheInstructionTypeEnum> getAgvInstructionTypes() {
        List<CheInstructionTypeEnum> ascInstructionTypes = new ArrayList<CheInstructionTypeEnum>();
        for (Object cheInstructionTypeObject : CheInstructionTypeEnum.getEnumList()) {
            if (cheInstructionTypeObject instanceof CheInstructionTypeEnum) {
                CheInstructionTypeEnum cheInstructionType = (CheInstructionTypeEnum) cheInstructionTypeObject;
                if (cheInstructionType.isAgvInstructionType()) {
                    ascInstructionTypes.add(cheInstructionType);
                }
            }
        }
        return ascInstructionTypes;
    }

    /**
     * Keeps every instruction type for which isCategory(inJobType) holds, so the result depends
     * entirely on that enum method; it may include inJobType itself, and it is empty if nothing
     * matches.
     */
    public static List<CheInstructionTypeEnum> getRelatedJobTypes(CheInstructionTypeEnum inJobType) {
        List<CheInstructionTypeEnum> relatedInstructionTypes = new ArrayList<>();
        for (Object cheInstructionTypeObject : CheInstructionTypeEnum.getEnumList()) {
            if (cheInstructionTypeObject instanceof CheInstructionTypeEnum) {
                CheInstructionTypeEnum cheInstructionType = (CheInstructionTypeEnum) cheInstructionTypeObject;
                if (cheInstructionType.isCategory(inJobType)) {
                    relatedInstructionTypes.add(cheInstructionType);
                }
            }
        }
        return relatedInstructionTypes;
    }


    /**
     * Get a list of online che_status_enum values
     */
    @NotNull
    public static List<CheStatusEnum> getOnlineCheStatusEnums() {
        // A new two-element list is built on each call, so callers can modify it without affecting
        // isCheOnline.
        List<CheStatusEnum> enumList = new ArrayList<CheStatusEnum>(2);
        enumList.add(CheStatusEnum.WORKING);
        enumList.add(CheStatusEnum.ONLINEREPAIR);

        return enumList;
    }

    /**
     * Given a che, determine whether it is online.
     */
    public static boolean isCheOnline(@NotNull Che inChe) {
        // Although the parameter is marked @NotNull, a null CHE is tolerated and reported as not
        // online.
        if (inChe == null) {
            return false;
        }

        // Only WORKING and ONLINEREPAIR count as online; every other status, including a null
        // status, gives false.
        List<CheStatusEnum> onlineStatus = getOnlineCheStatusEnums();
        return onlineStatus.contains(inChe.getCheStatusEnum());
    }

    /**
     * Delegates straight to the shared unit manager; any BizViolation it raises reaches the caller
     * unchanged.
     */
    public static void equipmentMarryRequest(Serializable inPrimaryUyvGkey, Serializable inAttachedUyvGkey) throws BizViolation {
        _unitManager.marryRequest(inPrimaryUyvGkey, inAttachedUyvGkey);
    }

    /**
     * The yard block id is passed with the primary yard visit key; divorceUtrChassis supplies it
     * from the unit's last known yard position.
     */
    public static void equipmentDivorceRequest(Serializable inPrimaryUyvGkey, String inYardBlockId) throws BizViolation {
        _unitManager.divorceRequest(inPrimaryUyvGkey, inYardBlockId);
    }

    /**
     * Both yard visits are looked up for the thread's current yard, so a container or chassis
     * visiting another yard makes this return false without calling validation.
     */
    public static boolean canChassisMarryToContainer(@NotNull UnitFacilityVisit inCtrUfv, @NotNull UnitFacilityVisit inChsUfv) {
        UnitYardVisit ctrUyv = inCtrUfv.getUyvForYard(ContextHelper.getThreadYard());
        UnitYardVisit chsUyv = inChsUfv.getUyvForYard(ContextHelper.getThreadYard());
        if (ctrUyv != null && chsUyv != null) {
            try {
                // Validation only collects messages and does not marry anything; any error-level
                // message turns the answer into false.
                MessageCollector mc = _unitManager.validateMarryRequest(ctrUyv.getPrimaryKey(), chsUyv.getPrimaryKey());
                if (!mc.hasError()) return true;
                else {
                    // The translated severe messages are only logged, one warning per message, and
                    // are not returned to the caller.
                    List<String> messages = getMessageStrings(mc);
                    for (String msg : messages) {
                        LOGGER.warn("canChassisMarryToContainer: Equipment marry validation failed with error:" + msg);
                    }
                    return false;
                }
            } catch (BizViolation inBizViolation) {
                LOGGER.warn("canChassisMarryToContainer: Error while processing validating equipment marry request:" + inBizViolation.getMessage());
                return false;
            }
        } else {
            LOGGER.warn("canChassisMarryToContainer: Container or Chassis unit yard visit not found.");
            return false;
        }
    }

    /**
     * Variant taking yard visit keys directly; it skips the yard lookup but otherwise validates,
     * logs and maps failures to false exactly like the overload above.
     */
    public static boolean canChassisMarryToContainer(@NotNull Serializable inPrimaryUyvGkey, @NotNull Serializable inAttachedUyvGkey) throws BizViolation {
        try {
            MessageCollector mc = _unitManager.validateMarryRequest(inPrimaryUyvGkey, inAttachedUyvGkey);
            if (!mc.hasError()) return true;
            else {
                List<String> messages = getMessageStrings(mc);
                for (String msg : messages) {
                    LOGGER.warn("canChassisMarryToContainer: Equipment marry validation failed with error:" + msg);
                }
                return false;
            }
        } catch (BizViolation inBizViolation) {
            LOGGER.warn("canChassisMarryToContainer: Error while processing validating equipment marry request:" + inBizViolation.getMessage());
            return false;
        }
    }

    /**
     * A work instruction counts as UTR related if its move history names a carry or fetch CHE that
     * resolves, in the WI's own yard, to a non-automated ITV, or if it has a non-blank assigned
     * chassis id.
     */
    public static boolean isUtrWorkInstruction(WorkInstruction inWorkInstruction) {
        if (inWorkInstruction != null) {
            String carryCheId = inWorkInstruction.getWiMoveHistory() != null ? inWorkInstruction.getWiMoveHistory().getMvhsCarryCheId() : null;
            String fetchCheId = inWorkInstruction.getWiMoveHistory() != null ? inWorkInstruction.getWiMoveHistory().getMvhsFetchCheId() : null;
            Yard wiYard = inWorkInstruction.getWiUyv() != null ? inWorkInstruction.getWiUyv().getUyvYard() : null;

            // Ids that are null or only whitespace are skipped, and without a yard the CHE cannot
            // be looked up by short name, so both CHE checks need the yard visit.
            if (carryCheId != null && !carryCheId.trim().isEmpty() && wiYard != null) {
                Che che = Che.findCheByShortName(carryCheId, wiYard);
                if (che != null && che.isItv() && !che.isAutomatedChe())
                    // this is a UTR related WI
                    return true;
            }

            // The fetch CHE is tested only when the carry CHE did not already qualify; an
            // automated ITV or a non-ITV CHE fails both checks.
            if (fetchCheId != null && !fetchCheId.trim().isEmpty() && wiYard != null) {
                Che che = Che.findCheByShortName(fetchCheId, wiYard);
                if (che != null && che.isItv() && !che.isAutomatedChe())
                    // this is a UTR related WI
                    return true;
            }

            // An assigned chassis alone is enough, even when neither CHE id resolves; for example
            // a WI with no move history but chassis id set returns true here.
            String assignedChassis = inWorkInstruction.getWiAssignedChassId();
            if (assignedChassis != null && !assignedChassis.trim().isEmpty()) {
                return true;
            }
        }

        // WI not found or not assigned to UTR
        return false;
    }

    /**
     * Translates only SEVERE messages into the thread user's locale through the portal's message
     * translator bean; lower-level messages are dropped and null entries are skipped.
     */
    private static List<String> getMessageStrings(MessageCollector inMessageCollector) {
        Locale locale = ContextHelper.getThreadUserContext().getUserLocale();
        IMessageTranslatorProvider translatorProvider = (IMessageTranslatorProvider) PortalApplicationContext.getBean("messageTranslatorProvider");
        MessageTranslator mt = translatorProvider.getMessageTranslator(locale);
        List<UserMessage> userMsgs = inMessageCollector.getMessages(MessageLevel.SEVERE);
        List<String> translatedMessages = new ArrayList<String>();
        for (UserMessage um : userMsgs) {
            if (um != null) {
                //If field Id is associated with message, include it as first parameter for translating the message key
                Object[] umParms = um.getParms();
                Object[] parms;
                // When a metafield id is present it becomes the first translation parameter; for
                // example parms [a, b] with metafield id F are translated as [F, a, b].
                if (MetafieldUserMessage.class.isAssignableFrom(um.getClass()) && ((MetafieldUserMessage) um).getMetafieldId() != null) {
                    parms = new Object[umParms.length + 1];
                    parms[0] = ((MetafieldUserMessage) um).getMetafieldId();
                    System.arraycopy(umParms, 0, parms, 1, umParms.length);
                } else {
                    parms = umParms;
                }
                String message = mt.getMessage(um.getMessageKey(), parms);
                translatedMessages.add(message);
            }
        }
        return translatedMessages;
    }

    /**
     * Runs when an ASC lands a container; only TRANSFER_OUT and SPLIT_TRANSFER_OUT assignments are
     * acted on, and others are just logged at debug level.
     */
    public static void handleUtrInterationsForAscContainerLanded(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        // only outbound transfer moves are handled
        if (isAscOutbound(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
            WorkInstruction workInstruction = getUtrWorkInstructionForOutboundMove(inWorkAssignment);
            if (workInstruction != null) {
                // DECOUPLED operation marries the chassis, COUPLED operation sends an XMLRDT message
                if (ArgoXpsUtils.isDecoupledTruckOperation()) {
                    // call chassis marry to container
                    LOGGER.debug("Decoupled Operation: Marrying UTR chassis for WorkInstruction:" + workInstruction.describeWi());
                    // Failures to marry surface as a BizViolation thrown by marryUtrChassis, which
                    // this method lets propagate.
                    marryUtrChassis(workInstruction);
                } else {
                    // send che lift xmlrdt message
                    String utrId = workInstruction.getWiMoveHistory() != null ? workInstruction.getWiMoveHistory().getMvhsCarryCheId() : null;
                    LOGGER.debug("Coupled Operation: sending Che Lift XMLRDT message or UTR :" + utrId + " for WorkInstruction:" + workInstruction.describeWi());
                    if (utrId != null) {
                        sendXmlRdtMessage(utrId, "L");
                    }
                }
            } else {
                // not a UTR move, no action
                LOGGER.debug("WorkAssignment is not related to UTR move:" + inWorkAssignment.describeWa());
            }
        } else {
            LOGGER.debug("Direction is not outbound for WorkAssignment:" + inWorkAssignment.describeWa());
        }
    }

    /**
     * Mirror of the landed handler for ASC lifts: only TRANSFER_IN and SPLIT_TRANSFER_IN
     * assignments are handled, with divorce in decoupled operation and a "D" drop message
     * otherwise.
     */
    public static void handleUtrInterationsForAscContainerLifted(@NotNull WorkAssignment inWorkAssignment) throws BizViolation {
        // only inbound transfer moves are handled
        if (isAscInbound(inWorkAssignment.getWorkassignmentMovePurposeEnum())) {
            WorkInstruction workInstruction = getUtrWorkInstructionForInboundMove(inWorkAssignment);
            if (workInstruction != null) {
                // DECOUPLED operation divorces the chassis, COUPLED operation sends an XMLRDT message
                if (ArgoXpsUtils.isDecoupledTruckOperation()) {
                    // divorce chassis
                    LOGGER.debug("Decoupled Operation: "+"Divorcing UTR chassis for WorkInstruction:" + workInstruction.describeWi());
                    // A failed divorce throws a BizViolation from divorceUtrChassis, which
                    // propagates to the caller.
                    divorceUtrChassis(workInstruction);
                } else {
                    // send che drop xmlrdt message
                    String utrId = workInstruction.getWiMoveHistory() != null ? workInstruction.getWiMoveHistory().getMvhsCarryCheId() : null;
                    LOGGER.debug("Coupled Operation: sending Che Drop XMLRDT message or UTR :" + utrId + " for WorkInstruction:" + workInstruction.describeWi());
                    if (utrId != null) {
                        sendXmlRdtMessage(utrId, "D");
                    }
                }
            } else {
                // not a UTR move, no action
                LOGGER.debug("WorkAssignment is not related to UTR move:" + inWorkAssignment.describeWa());
            }
        } else {
            LOGGER.debug("Direction is not inbound for WorkAssignment:" + inWorkAssignment.describeWa());
        }
    }

    // For inbound moves, looks for a UTR WI among the WIs of the ITV work assignment
    // linked to each WI of the given work assignment.
    @Nullable
    private static WorkInstruction getUtrWorkInstructionForInboundMove(@NotNull WorkAssignment inWorkAssignment) {
        WorkInstruction workInstruction = null;
        // The finder bean is fetched on each call and reused for both the assignment's WIs and
        // each linked ITV assignment's WIs.
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);
        // A null list ends the search with null at once, while an empty list simply skips the loop
        // and also yields null.
        if (wiList == null) {
            LOGGER.warn("Could not find related WorkInstructions for this WorkAssignment:" + inWorkAssignment.describeWa());
            return null;
        } else {
            for (WorkInstruction wi : wiList) {
                WorkAssignment itvWa = wi.getWiItvWorkAssignment();
                // Every WI of the assignment must have an ITV work assignment; the first one
                // without it makes the whole method return null, discarding any match found
                // earlier.
                if (itvWa != null) {
                    List<WorkInstruction> itvWiList = controlFinder.findWorkInstructionsForWorkAssignment(itvWa);
                    if (itvWiList == null) {
                        LOGGER.warn("Could not find ITV related WorkInstructions for ITV WorkAssignment:" + itvWa.describeWa());
                        return null;
                    } else {
                        for (WorkInstruction itvWi : itvWiList) {
                            if (isUtrWorkInstruction(itvWi)) {
                                // found UTR WI
                                LOGGER.debug("Found UTR related WorkInstruction:" + itvWi.describeWi() + " for this WorkAssignment:" + inWorkAssignment.describeWa());
                                workInstruction = itvWi;
                                // This break only leaves the inner loop, so later WIs of the
                                // assignment are still visited and a later UTR match replaces the
                                // current one.
                                break;
                            } else {
                                LOGGER.debug("Listed ITV WorkInstruction is not a UTR WorkInstruction:" + itvWi.describeWi());
                            }
                        }
                    }
                } else {
                    LOGGER.warn("Could not find ITV WorkAssignment for this WorkAssignment:" + inWorkAssignment.describeWa());
                    return null;
                }
            }
        }
        return workInstruction;
    }


    // For outbound moves, the UTR WI is the next WI of a WI of the given work assignment.
    @Nullable
    private static WorkInstruction getUtrWorkInstructionForOutboundMove(@NotNull WorkAssignment inWorkAssignment) {
        WorkInstruction workInstruction = null;
        // Same finder lookup as the inbound search, but here the ITV leg is the next work
        // instruction chained after each WI rather than a separate assignment.
        IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
        List<WorkInstruction> wiList = controlFinder.findWorkInstructionsForWorkAssignment(inWorkAssignment);
        if (wiList == null) {
            LOGGER.warn("Could not find related WorkInstructions for this WorkAssignment:" + inWorkAssignment.describeWa());
            return null;
        } else {
            for (WorkInstruction wi : wiList) {
                WorkInstruction itvWi = wi.getNextWorkInstruction();
                // A WI with no next instruction returns null immediately, even if later WIs might
                // have led to a UTR instruction.
                if (itvWi == null) {
                    LOGGER.warn("Could not find ITV related WorkInstruction for ITV WorkInstruction:" + wi.describeWi());
                    return null;
                } else {
                    if (itvWi != null) {
                        if (isUtrWorkInstruction(itvWi)) {
                            // found UTR WI
                            LOGGER.debug("Found UTR related WorkInstruction:" + itvWi.describeWi() + " for this WorkAssignment:" + inWorkAssignment.describeWa());
                            workInstruction = itvWi;
                            // Unlike the inbound search, this break leaves the only loop, so the
                            // first matching next instruction is returned.
                            break;
                        } else {
                            LOGGER.debug("Listed ITV WorkInstruction is not a UTR WorkInstruction:" + itvWi.describeWi());
                        }
                    }
                }
            }
        }
        return workInstruction;
    }

    /**
     * Resolves the WI's assigned chassis id to a chassis, its active unit in the thread complex,
     * that unit's active facility visit and its yard visit in the thread yard, then marries the
     * container's yard visit with it.
     */
    private static void marryUtrChassis(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        boolean married = false;
        String chsId = inWorkInstruction.getWiAssignedChassId();
        if (chsId != null) {
            LOGGER.debug("Chassis assigned to WorkInstruction is:" + chsId);
            Chassis chassis = Chassis.findChassis(chsId);
            if (chassis != null) {
                UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
                Unit chsUnit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), chassis);
                if (chsUnit != null) {
                    UnitFacilityVisit chsUfv = chsUnit.getUnitActiveUfvNowActive();
                    if (chsUfv != null) {
                        UnitYardVisit chsUyv = chsUfv.getUyvForYard(ContextHelper.getThreadYard());
                        if (chsUyv != null && inWorkInstruction.getWiUyv() != null) {
                            // call equipment marry
                            LOGGER.debug("Calling marry request for chassis :" + chsId + " for WorkInstruction:" + inWorkInstruction.describeWi());
                            // The container side is the WI's own yard visit and the chassis side
                            // is the chassis yard visit gkey; a BizViolation from the request
                            // propagates before married is set.
                            equipmentMarryRequest(inWorkInstruction.getWiUyv().getPrimaryKey(), chsUyv.getUyvGkey());
                            married = true;
                        } else {
                            LOGGER.debug("Chassis unit yard visit not found for chassis id :" + chsId);
                        }
                    } else {
                        LOGGER.debug("Chassis unit facility visit not found for chassis id :" + chsId);
                    }
                } else {
                    LOGGER.debug("Chassis unit not found for chassis id :" + chsId);
                }
            } else {
                LOGGER.debug("Chassis not found for chassis id :" + chsId);
            }
        } else {
            LOGGER.debug("Chassis is not assigned to WorkInstruction:" + inWorkInstruction.describeWi());
        }

        // Any broken link in the lookup chain above ends here with a field violation that carries
        // the chassis id, possibly null, and the container number.
        if (!married) {
            String containerNbr = inWorkInstruction.getWiUfv() != null ? inWorkInstruction.getWiUfv().getUfvUnit().getPrimaryEq().getEqIdFull() : null;
            throw BizViolation.createFieldViolation(ControlPropertyKeys.CHASSIS_FAILED_TO_MARRY_CONTAINER, null, null, new Object[]{chsId, containerNbr});
        }
    }

    /**
     * The divorce needs the WI's yard visit plus a yard block name taken from the facility visit's
     * last known position; a position outside the yard or without a block prevents the call.
     */
    private static void divorceUtrChassis(@NotNull WorkInstruction inWorkInstruction) throws BizViolation {
        boolean divorced = false;
        if (inWorkInstruction.getWiUyv() != null) {
            UnitFacilityVisit ufv = inWorkInstruction.getWiUfv();

            LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
            if (ufvPosition != null && ufvPosition.isYardPosition()) {
                String yardBlockName = ufvPosition.getBlockName();
                if (yardBlockName != null) {
                    if (inWorkInstruction.getWiUyv() != null) {
                        // call divorce
                        LOGGER.debug("Calling divorce request for container :" + ufv.getPrimaryEqId() + " for WorkInstruction:" + inWorkInstruction.describeWi());
                        // The block name tells the unit manager which yard block the divorce
                        // happens in, and a BizViolation from it propagates before divorced is
                        // set.
                        equipmentDivorceRequest(inWorkInstruction.getWiUyv().getPrimaryKey(), yardBlockName);
                        divorced = true;
                    } else {
                        LOGGER.debug("Unit yard visit not found for container :" + ufv.getPrimaryEqId());
                    }
                } else {
                    LOGGER.debug("Could not determine yard block from UFV last known position for unit :" + ufv.getPrimaryEqId());
                }
            } else {
                LOGGER.debug("Unit is not in yard :" + ufv.getPrimaryEqId());
            }
        } else {
            LOGGER.debug("No UYV associated with WorkInstruction:" + inWorkInstruction.describeWi());
        }

        // Every path that did not reach the divorce request throws a field violation carrying the
        // container id, or null when the WI has no facility visit.
        if (!divorced) {
            String containerNbr = inWorkInstruction.getWiUfv() != null ? inWorkInstruction.getWiUfv().getPrimaryEqId() : null;
            throw BizViolation.createFieldViolation(ControlPropertyKeys.CHASSIS_FAILED_TO_DIVORCE_CONTAINER, null, null, new Object[]{containerNbr});
        }
    }

    /**
     * Inbound means TRANSFER_IN or SPLIT_TRANSFER_IN; equals is called on the constants, so a null
     * purpose simply gives false.
     */
    private static boolean isAscInbound(@NotNull WaMovePurposeEnum inMovePurpose) {
        return WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_IN.equals(inMovePurpose);

    }

    /**
     * Outbound means TRANSFER_OUT or SPLIT_TRANSFER_OUT, tested the same null-tolerant way as the
     * inbound check.
     */
    private static boolean isAscOutbound(@NotNull WaMovePurposeEnum inMovePurpose) {
        return WaMovePurposeEnum.TRANSFER_OUT.equals(inMovePurpose) || WaMovePurposeEnum.SPLIT_TRANSFER_OUT.equals(inMovePurpose);
    }

    /**
     * Builds a CHE lift message for code "L" or a drop message for "D" and hands it to the XMLRDT
     * processor for the thread's current yard.
     */
    public static void sendXmlRdtMessage(@NotNull String inCheId, @NotNull String inActionCode) throws BizViolation {
        LOGGER.debug("Sending XMLRDT message for CHE:" + inCheId + " and Action Code:" + inActionCode);
        // Actual XML RDT I/O
        String xmlRdtMessage = null;
        // Only "L" and "D" build a message; for any other code the message passed to the processor
        // stays null.
        if ("L".equals(inActionCode)) {
            xmlRdtMessage = XmlRdtCommand.getCheLiftMessage(inCheId);
        } else if ("D".equals(inActionCode)) {
            xmlRdtMessage = XmlRdtCommand.getCheDropMessage(inCheId);
        }
        XmlRdtMessageProcessor.sendXmlRdtMessage(xmlRdtMessage, ContextHelper.getThreadYard());
    }

    /**
     * True only when the AUTOMATION license feature is enabled for the given user context.
     */
    public static boolean isAutomationLicensed(@NotNull UserContext inUserContext) {
        return AUTOMATION_FEATURE_ID.isEnabled(inUserContext);
    }

    /**
     * Looked up once when the class is initialized and shared by every marry, divorce and
     * validation call in this class.
     */
    private static UnitManager _unitManager = (UnitManager) Roastery.getBean("unitManager");
    /**
     * Feature id resolved once from the name "AUTOMATION" and checked against the user context by
     * isAutomationLicensed.
     */
    private static final IFeatureId AUTOMATION_FEATURE_ID = FeatureIdFactory.valueOf("AUTOMATION");
    private static final Logger LOGGER = Logger.getLogger(ControlUtils.class);
}
