/*
 * Test helpers for TLS control scenarios. One group builds FieldChanges for ASC, straddle, QC and
 * wheeled transfer-zone blocks and sections, and bundles them into block properties objects.
 * Another moves a CHE and its work instructions between TLS and TOS control. The rest tag
 * transfer-zone associations with group names, start drive-time emulation, and feed the outbound
 * transformers with synthetic bus events. Payloads reach the emulation send flow through the Mule
 * client of the "tls1" adapter, after wrapPayload adds the envelope. The class holds no mutable
 * state; every helper reads beans and entities through static lookups.
 */
package com.talbero.control.business.tls;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IArgoYardUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.taskhandlers.AscAbortSaTestSuite;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.data.util.AscBlockProperties;
import com.talbero.control.data.util.TzBlockProperties;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.tls.emulation.TlsDriveTimeEmulator;
import com.talbero.control.esb.tls.transformers.outbound.MoveEventToRequestTransformer;
import com.talbero.control.esb.tls.transformers.outbound.WaEventToJobRequestTransformer;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.server.IESBManager;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.services.ServicesField;
import com.talbero.spatial.BinField;
import com.talbero.spatial.BlockField;
import com.talbero.spatial.business.model.BinNameTable;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;

/**
 * Static-only holder. LOGGER is declared last, but it is read only inside methods, and those run
 * after class initialization has assigned it.
 */
public final class TlsControlTestUtils {
    /*
     * ASC and wheeled TZ block position name structure
     */
    public static final String TLS_TEST_BLOCK_POSITION_FORMAT = "B3C1R2";
    /**
     * Appends ".T1" to the position format, giving "B3C1R2.T1" as the full-position label for ASC
     * and wheeled TZ blocks.
     */
    public static final String TLS_TEST_BLOCK_FULL_POS_FORMAT = TLS_TEST_BLOCK_POSITION_FORMAT + ".T1";
    /*
     * Straddle TZ block position name structure
     */
    public static final String TLS_TEST_WSTZ_POSITION_FORMAT = "B3R1C2";
    /**
     * Gives "B3R1C2.T1". The R and C parts appear in the opposite order from the ASC/wheeled
     * format.
     */
    public static final String TLS_TEST_WSTZ_FULL_POS_FORMAT = TLS_TEST_WSTZ_POSITION_FORMAT + ".T1";

    /*
     * The endpoint that is the start of the send eci message flow
     */
    private static final String ESB_ENDPOINT_TLS_MESSAGE_EMULATION_SEND_FLOW = "vm://tls-emulation-send-message-flow-endpoint";

    @NotNull
    public static FieldChanges getAscBlockFieldsChanges() {
        // The straddle section and wheeled block builders pass the same arguments, so all three
        // ask for the same table definition.
        BinNameTable num2DigitTable = YardTestUtils.findOrCreateBinNameTable("SEQUENTIALPAD2", 1, 99, 1, 2);
        BinNameTable alphaBntTable = YardTestUtils.findOrCreateAlphaBinNameTable();

        // Starts from the default ASC block changes, and the entries set below are layered on top
        // of them.
        FieldChanges fcs = YardTestUtils.getDefaultAscBlockFieldChanges();
        // Standard Position properties
        fcs.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, TLS_TEST_BLOCK_FULL_POS_FORMAT);
        // The host label scheme gets the short format, while the UI full-position label above gets
        // the ".T1" variant.
        fcs.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, TLS_TEST_BLOCK_POSITION_FORMAT);

        // Set Row block name tables to numeric, Tier to alpha
        fcs.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, num2DigitTable.getBntGkey());
        // Standard and alternate row naming both use the numeric table.
        fcs.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, num2DigitTable.getBntGkey());
        fcs.setFieldChange(BlockField.ABL_CONV_ID_TIER, alphaBntTable.getBntGkey());

        // ASC and wheeled blocks face NORTH; the straddle TZ block below faces SOUTH.
        fcs.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.NORTH);

        // Set Tier Min/Max
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
        // Six tiers, 1 to 6, compared with 1 to 2 for the straddle TZ block and only a maximum of
        // 2 for the QC TZ block.
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 6);
        return fcs;
    }

    @NotNull
    public static FieldChanges getAscSectionFieldsChanges() {
        // ASC sections name their columns alphabetically, which complements the numeric rows set
        // on the ASC block.
        BinNameTable alphaBinNameTable = YardTestUtils.findOrCreateAlphaBinNameTable();

        FieldChanges fcs = YardTestUtils.getDefaultAscSectionFieldChanges();
        // Both column convention fields get the same alpha table, so the two column namings stay
        // identical.
        fcs.setFieldChange(BlockField.ASN_CONV_ID_COL, alphaBinNameTable.getBntGkey());
        fcs.setFieldChange(YardField.YRDSCTN_CONV_ID_COL40, alphaBinNameTable.getBntGkey());
        return fcs;
    }

    @NotNull
    public static FieldChanges getStraddleTzBlockFieldsChanges() {
        // Unlike the ASC block, the straddle TZ block uses only the alpha table, for rows as well
        // as tier.
        BinNameTable alphaBntTable = YardTestUtils.findOrCreateAlphaBinNameTable();

        FieldChanges fcs = YardTestUtils.getDefaultStraddleTZBlockFieldChanges();
        // Uses the R-before-C format, so straddle TZ labels differ from ASC and wheeled labels.
        fcs.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, TLS_TEST_WSTZ_FULL_POS_FORMAT);
        fcs.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, TLS_TEST_WSTZ_POSITION_FORMAT);

        fcs.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, alphaBntTable.getBntGkey());
        fcs.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, alphaBntTable.getBntGkey());
        fcs.setFieldChange(BlockField.ABL_CONV_ID_TIER, alphaBntTable.getBntGkey());

        // SOUTH, the opposite of the NORTH used by the ASC and wheeled blocks.
        fcs.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.SOUTH);

        fcs.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
        // Two tiers, 1 to 2.
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 2);
        return fcs;
    }

    @NotNull
    public static FieldChanges getStraddleTzSectionFieldsChanges() {
        // Straddle TZ columns are numeric, mirroring the ASC case, where columns are alpha and
        // rows numeric.
        BinNameTable num2DigitTable = YardTestUtils.findOrCreateBinNameTable("SEQUENTIALPAD2", 1, 99, 1, 2);

        FieldChanges fcs = YardTestUtils.getDefaultStraddleTZSectionFieldChanges();
        fcs.setFieldChange(BlockField.ASN_CONV_ID_COL, num2DigitTable.getBntGkey());
        fcs.setFieldChange(YardField.YRDSCTN_CONV_ID_COL40, num2DigitTable.getBntGkey());
        return fcs;
    }

	/**
	 * Overrides only the tier naming and the tier maximum. Labels, direction and the tier minimum
	 * stay as the QC TZ defaults give them.
	 */
	public static FieldChanges getQcTzBlockFieldChanges() {
		FieldChanges fcs = YardTestUtils.getDefaultQcTzBlockFieldChanges();
		fcs.setFieldChange(BlockField.ABL_CONV_ID_TIER, YardTestUtils.findOrCreateAlphaBinNameTable().getBntGkey());
		fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 2);
		return fcs;
	}

    @NotNull
    public static FieldChanges getWheeledTzBlockFieldsChanges() {
        // Same overrides as the ASC block, applied to the wheeled TZ defaults instead.
        BinNameTable num2DigitTable = YardTestUtils.findOrCreateBinNameTable("SEQUENTIALPAD2", 1, 99, 1, 2);
        BinNameTable alphaBntTable = YardTestUtils.findOrCreateAlphaBinNameTable();

        FieldChanges fcs = YardTestUtils.getDefaultWheeledTZBlockFieldChanges();
        // Standard Position properties
        fcs.setFieldChange(YardField.AYBLK_LABEL_U_I_FULL_POSITION, TLS_TEST_BLOCK_FULL_POS_FORMAT);
        fcs.setFieldChange(YardField.AYBLK_LABEL_SCHEME_HOST, TLS_TEST_BLOCK_POSITION_FORMAT);

        // Set Row block name tables to numeric, Tier to alpha
        fcs.setFieldChange(BlockField.ABL_CONV_ID_ROW_STD, num2DigitTable.getBntGkey());
        fcs.setFieldChange(BlockField.ABL_CONV_ID_ROW_ALT, num2DigitTable.getBntGkey());
        fcs.setFieldChange(BlockField.ABL_CONV_ID_TIER, alphaBntTable.getBntGkey());

        fcs.setFieldChange(YardField.STKBLK_DIRECTION, CompassDirectionEnum.NORTH);

        // Set Tier Min/Max
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MIN, 1);
        // Six tiers, as on the ASC block.
        fcs.setFieldChange(BinField.ABN_Z_INDEX_MAX, 6);
        return fcs;
    }

	public static AscBlockProperties getDefaultAscBlockProperties() {
		// Builds fresh block and section FieldChanges on each call, so a caller can modify the
		// result without affecting later calls.
		return new AscBlockProperties(getAscBlockFieldsChanges(), getAscSectionFieldsChanges(), 1, 36, 1, 10);
	}

    /**
     * The CHE comes from the work assignment when one is given, otherwise from the instruction's
     * carrying CHE. When inWa is null, or the CHE is of kind ASH, inCarryWi is dereferenced, so
     * callers must pass it in those cases.
     */
    public static void takeTLSControl(WorkInstruction inCarryWi, WorkAssignment inWa) {
        Che che = inWa != null ? inWa.getWorkassignmentChe() : inCarryWi.getCarryingChe();
        // With no CHE found, nothing is changed: the method logs and returns before touching
        // status, suspend state or dispatch.
        if (che == null) {
            LOGGER.error("Can't determine carrying CHE");
            return;
        }
        // set che status to TOS unavail
        che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
        // Calling equals on the constant means a CHE with a null kind simply skips the suspend.
        if (CheKindEnum.ASH.equals(che.getCheKindEnum())) {
            inCarryWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
        }
        // abort the dispatched work assignment
        try {
            // The status change and the suspend happen before the abort. Both therefore remain in
            // place even if abortDispatch throws.
            if (inWa != null) {
                ControlTestUtils.getControlDispatcher().abortDispatch(inWa, null, "takeTLSControl");
            }
        } catch (BizViolation inBizViolation) {
            // A BizViolation is logged and swallowed, so callers cannot tell whether the abort
            // succeeded.
            LOGGER.error("Failed to ABORT WA, reason: " + inBizViolation);
        }
    }

    /**
     * Each associated instruction is processed with the same hydrated WA, so the CHE is always
     * taken from the WA. A null instruction list makes the call a no-op.
     */
    public static void takeTLSControl(Serializable inWaGkey) {
        WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
        List<WorkInstruction> wis = WorkInstruction.findAssociatedWorkInstruction(inWaGkey);
        if (wis != null) {
            for (WorkInstruction wi : wis) {
                takeTLSControl(wi, wa);
            }
        }
    }

    /**
     * Reverses takeTLSControl. It logs the CHE's current status and job step before forcing
     * WORKING and IDLE, and each nullable argument's step is skipped when that argument is null.
     */
    public static void takeTOSControl(@NotNull Che inChe, @Nullable LocPosition inUnblockPos,
                                      @Nullable WorkInstruction inSuspendedWi) throws BizViolation {
        LOGGER.info(String.format("Back to TOS control of %s, status = (%s), jobsStepState=(%s) ",
                inChe, inChe.getCheStatusEnum(), inChe.getCheJobStepStateEnum()));

        // set che status to back to WORKING
        inChe.setCheStatusEnum(CheStatusEnum.WORKING);
        inChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

        // Restore blocked blocks
        if (inUnblockPos != null) {
            // Removes the temporary block from the bin of the given position.
            StackStatusUtils.removeTempBlock(inUnblockPos.getPosBin());
        }
        if (inSuspendedWi != null) {
            // Resets the suspend state to NONE, undoing the SYSTEM_BYPASS set for ASH CHEs.
            inSuspendedWi.updateWiSuspendState(WiSuspendStateEnum.NONE);
        }
    }

    public static void takeAscToTLSControl(Serializable inWaGkey) {
        // Needs a thread user context to be set, because the task handler input is built from it.
        UserContext userContext = ContextHelper.getThreadUserContext();
        // The abort parameters use ABORT_EXECUTION and the current time, and they are passed to
        // the "HandleAscOrderAborted" task handler extension.
        Map<String,Object> map = BaseTaskHandlerTestCase.handlerInputMap(userContext,
                AscAbortSaTestSuite.getParam(inWaGkey, WaAbortTypeEnum.ABORT_EXECUTION, new Date(), null));
        ControlTestUtils.assertTaskHandlerExtensionRunsOk(userContext, "HandleAscOrderAborted", map);
    }

    @NotNull
    public static FieldChanges getWheeledTzSectionFieldsChanges() {
        BinNameTable alphaBinNameTable = YardTestUtils.findOrCreateAlphaBinNameTable();

        // Wheeled TZ sections use alpha columns, the same as ASC sections.
        FieldChanges fcs = YardTestUtils.getDefaultWheeledSectionFieldChanges();
        fcs.setFieldChange(BlockField.ASN_CONV_ID_COL, alphaBinNameTable.getBntGkey());
        fcs.setFieldChange(YardField.YRDSCTN_CONV_ID_COL40, alphaBinNameTable.getBntGkey());
        return fcs;
    }
    
    public static TzBlockProperties getDefaultWsTzBlockProperties() {
        // Straddle TZ properties combine the straddle block and section changes with a ROWLOW
        // association, for vessel discharge, vessel load and yard moves.
        return new TzBlockProperties(getStraddleTzBlockFieldsChanges(), getStraddleTzSectionFieldsChanges(),
                1, 4, 1, 4, TZBlockAssociationEnum.ROWLOW, new WiMoveKindEnum[] {WiMoveKindEnum.VeslDisch,
                WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove}, false);
    }

    public static TzBlockProperties getDefaultLsTzBlockProperties() {
        // Wheeled TZ properties use a ROWHIGH association and cover the land-side moves: receival,
        // delivery, rail discharge and rail load.
        return new TzBlockProperties(getWheeledTzBlockFieldsChanges(), getWheeledTzSectionFieldsChanges(),
                1, 4, 1, 4, TZBlockAssociationEnum.ROWHIGH, new WiMoveKindEnum[] {
                WiMoveKindEnum.Receival, WiMoveKindEnum.Delivery, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad
            }, false);
    }

	/**
	 * Assigns group name attribute to tza object.
	 *
	 * @param inStowBlockGkey - block for which the tza groups to be generated.
	 */
	public static void assignTzGroupName(@NotNull Serializable inStowBlockGkey) {
		// Every association of the stowage block gets its stowage bin's name as its group name, so
		// associations sharing a bin share a group. An empty list changes nothing.
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inStowBlockGkey);
		for (TransferZoneAssociation tza : tzaList) {
			tza.setFieldValue(YardField.TZA_GROUP_NAME, tza.getTzaStowageBin().getAbnName());
		}
	}

	public static void assignBackReachTzGroupName(@NotNull String inQcShortName) throws BizViolation {
		// Looks up the QC's transfer-zone block gkey from the QC short name through the
		// "argoYardUtils" bean.
		IArgoYardUtils argoYardUtils = (IArgoYardUtils) Roastery.getBean("argoYardUtils");
		Serializable qcTzGkey = argoYardUtils.getQcTransferZoneBlockGkey(inQcShortName);
		// The assert, like the one below, is checked only when the JVM runs with assertions
		// enabled.
		assert qcTzGkey != null;

		StackBlock qcTz = StackBlock.hydrate(qcTzGkey);
		List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForTransferZoneBin(qcTzGkey);
		// Sets the affiliation code of the QC TZ block to 'q'.
		qcTz.updateBlockAffiliationCodeChar('q');

		assert !tzaList.isEmpty();
		// Only the first association, in the order the finder returns them, is tagged "BACKREACH";
		// any others keep their group names.
		TransferZoneAssociation tza = tzaList.get(0);
		tza.setFieldValue(YardField.TZA_GROUP_NAME, "BACKREACH");
	}

    /**
     * Emulate TLS drive times for the AHT pool
     */
    public static TlsDriveTimeEmulator runTlsDriveTimeEmulation() {
        // Uses the AHT pool, found or created by name, and passes 120 as the timeout argument.
        ChePool ahtPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils._ahtPoolName);
        return runTlsDriveTimeEmulation(ahtPool.getPoolGkey(), 120L);
    }

    public static TlsDriveTimeEmulator runTlsDriveTimeEmulation(@NotNull Serializable inChePoolGkey,
                                                                long inTimeOutInMillis) {
        // A new emulator is created on every call and returned, so each caller holds its own
        // instance.
        TlsDriveTimeEmulator tlsDtEmulator = new TlsDriveTimeEmulator();
        tlsDtEmulator.emulateDriveTimes(inChePoolGkey);
        return tlsDtEmulator;
    }

    /**
     * Publishes an {@code inPayload} to TLS emulation flow.
     *
     * @param inPayload - the actual payload object
     *
     * @return - boolean indicator if publish succeeded
     */
    public static boolean publishPayloadToTlsEmulationSendFlow(@NotNull Object inPayload) {
        // Returns true only when the send completes without a MuleException. A null context or
        // client makes checkNotNull throw a NullPointerException, which is not caught here and
        // reaches the caller.
        try {
            // get the ESB configuration type of the TLS emulation adapter
            EsbConfigurationTypeEnum esbConfigType =
                    EciEmulationTestHelper.getEciEmulationEsbConfigurationTypeEnum("tls1");

            // get MuleClient into whose context we'll send message
            IESBManager esbMuleServerManager =
                    (IESBManager) Roastery.getBean("esbManager");
            // The MuleContext is chosen by the ESB configuration type of the "tls1" adapter, the
            // same id that wrapPayload writes into the message.
            MuleContext muleContext = esbMuleServerManager.getMuleContext(esbConfigType);
            Preconditions.checkNotNull(muleContext, "Didn't expect MuleContext to be null");
            MuleClient muleClient = muleContext.getClient();
            Preconditions.checkNotNull(muleClient, "Didn't expect MuleClient to be null");
            // publish payload to tls emulation flow
            muleClient.send(ESB_ENDPOINT_TLS_MESSAGE_EMULATION_SEND_FLOW,
                    wrapPayload(inPayload), null);
            return true;
        } catch (MuleException e) {
            LOGGER.error("Mule publish of payload failed, reason: " + e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public static Collection<Map<String, Object>> executeMoveEventTransformer(
            @NotNull UserContext inUserContext, @NotNull Serializable inMoveEventGkey,
            @NotNull Serializable inUfvGkey) throws BizViolation {
        // The transformer is constructed directly, with its finder and manager taken from Spring
        // beans, so no ESB flow is involved.
        MoveEventToRequestTransformer transformer = new MoveEventToRequestTransformer();
        transformer.setControlFinder((IControlFinder) Roastery.getBean("controlFinder"));
        transformer.setControlManager((IControlManager) Roastery.getBean("controlManager"));

        // Holds just the two attributes the event carries, the event gkey and the UFV gkey.
        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(2);
        attributes.put(ServicesField.EVNT_GKEY, inMoveEventGkey);
        attributes.put(ServicesMovesField.MVE_UFV, inUfvGkey);
        // Emulates the creation of a MoveEvent entity, identified by its event gkey.
        IBusEvent busEvent = new BaseBusEvent(inUserContext, BusEventTypeEnum.DB_ENTITY_CREATED.getKey(),
                "MoveEvent", ServicesField.EVNT_GKEY, attributes);

        // A raw LinkedList, which is why the unchecked warning is suppressed. The transformer
        // appends its generated messages to it, in order.
        Collection<Map<String, Object>> generatedEciMessages = new LinkedList();
        transformer.generateEciMessages(busEvent, generatedEciMessages);
        return generatedEciMessages;
    }

    @SuppressWarnings("unchecked")
    public static Collection<Map<String, Object>> executeWaEventTransformer(
            @NotNull UserContext inUserContext, @NotNull Serializable inWaGkey,
            @Nullable Serializable inWaStatus) throws BizViolation {
        WaEventToJobRequestTransformer transformer = new WaEventToJobRequestTransformer();
        transformer.setControlFinder((IControlFinder) Roastery.getBean("controlFinder"));
        transformer.setControlManager((IControlManager) Roastery.getBean("controlManager"));

        Map<MetafieldId, Serializable> attributes = new HashMap<MetafieldId, Serializable>(2);
        attributes.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
        // inWaStatus may be null, and HashMap accepts a null value, so the event then carries a
        // null status.
        attributes.put(ArgoField.WORKASSIGNMENT_STATUS_ENUM, inWaStatus);
        // Unlike the move event, this emulates an update of a WorkAssignment entity.
        IBusEvent busEvent = new BaseBusEvent(inUserContext, BusEventTypeEnum.DB_ENTITY_UPDATED.getKey(),
                "WorkAssignment", ArgoField.WORKASSIGNMENT_GKEY, attributes);

        Collection<Map<String, Object>> generatedEciMessages = new LinkedList();
        transformer.generateEciMessages(busEvent, generatedEciMessages);
        return generatedEciMessages;
    }

    /**
     * Enables or disables RackSuitabilityValidator task handler extension
     *
     * @param inUserContext - user context
     * @param inEnable - enable(true) or disable (false)
     */
    public static void resetRackSuitabilityExtension(final UserContext inUserContext, final boolean inEnable) {

        // The parameters are final because the anonymous callback reads them inside the
        // transaction.
        PersistenceTemplate pt = new PersistenceTemplate(inUserContext);
        pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                // get suitability extension
                Extension ext = Extension.findExtension("RackSuitabilityValidator",
                        inUserContext.getScopeCoordinate());

                // If no "RackSuitabilityValidator" extension exists for the context's scope, the
                // transaction commits without any change.
                if (ext != null) {
                    // enable or disable the rack suitability extension
                    ext.setExtEnabled(inEnable);
                }
            }
        });
    }

    /**
     * Wraps the payload into a ESB payload.
     *
     * @param inPayload - the actual payload to wrap
     * @return - payload wrapped into a message {@link Map} understandable by Mule's ESB
     */
    @NotNull
    private static Map<String, Object> wrapPayload(@NotNull Object inPayload) {
        // A LinkedHashMap keeps the entries in insertion order.
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        // Marks the message as coming from the "tls1" adapter, matching the configuration type
        // used in publishPayloadToTlsEmulationSendFlow.
        payload.put("eciAdapterId", "tls1");
        payload.put("ECIMESSAGETYPE", "tls_request");
        payload.put("tls_request_message", inPayload);
        // The Message ID
        payload.put("eciMessageId", UUID.randomUUID().toString());
        return payload;
    }

    private static final Logger LOGGER = LogManager.getLogger(TlsControlTestUtils.class);
}
