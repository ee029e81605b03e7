package com.talbero.control.esb.autodb.routers;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.standard.routers.EciN4EsbMessageRouter;
import com.talbero.control.esb.standard.routers.GkeyDeliveryStrategy;
import com.talbero.control.esb.standard.routers.SingleEndpointDeliveryStrategy;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * ECI message router for AutoDB emulation, delivering ECI messages to the AutoDB flavored endpoints.
 */
@SuppressWarnings("squid:S1133")
@Deprecated
public class AutoDbEmulationEciMessageRouter extends EciN4EsbMessageRouter {


    @Deprecated
    public AutoDbEmulationEciMessageRouter(@NotNull final EsbConfigurationTypeEnum inEsbEmulationConfigurationTypeEnum) {
        // The strategy map comes from a static method because it must exist as a constructor
        // argument before super runs.
        super(inEsbEmulationConfigurationTypeEnum, getAutoDbEmulationEciMessageDeliveryStrategyMap());
    }

    @Deprecated
    public static Map<String, IEciEsbMessageDeliveryStrategy> getAutoDbEmulationEciMessageDeliveryStrategyMap() {
        // A new HashMap is built on each call, so each router instance gets its own mutable map.
        Map<String, IEciEsbMessageDeliveryStrategy> autodbEmulationDeliveryStrategyMap = new HashMap<>(16);

        autodbEmulationDeliveryStrategyMap.put("asc_status", new SingleEndpointDeliveryStrategy(ESBENDPOINT_ASC_STATUS_UPDATE));
        autodbEmulationDeliveryStrategyMap.put("agv_status", new SingleEndpointDeliveryStrategy(ESBENDPOINT_AGV_STATUS_UPDATE));
        autodbEmulationDeliveryStrategyMap.put("qc_status", new SingleEndpointDeliveryStrategy(ESBENDPOINT_QC_STATUS_UPDATE));
        // The field name, such as "ASCCOM_COMMANDGKEY", is handed to the strategy together with
        // the insert and update endpoints for that command table.
        autodbEmulationDeliveryStrategyMap.put("asc_commands", new GkeyDeliveryStrategy("ASCCOM_COMMANDGKEY", ESBENDPOINT_ASC_COMMAND_INSERT, ESBENDPOINT_ASC_COMMAND_UPDATE));
        // The retrieval entry reuses the ASC command gkey field but puts null in the insert slot,
        // leaving the retrieve endpoint as its only target.
        autodbEmulationDeliveryStrategyMap.put("asc_commands_retrieval", new GkeyDeliveryStrategy("ASCCOM_COMMANDGKEY",null, ESBENDPOINT_ASC_COMMAND_RETRIEVE));
        autodbEmulationDeliveryStrategyMap.put("agv_commands", new GkeyDeliveryStrategy("AGVCOM_COMMANDGKEY", ESBENDPOINT_AGV_COMMAND_INSERT, ESBENDPOINT_AGV_COMMAND_UPDATE));
        autodbEmulationDeliveryStrategyMap.put("qc_commands", new GkeyDeliveryStrategy("QCCOM_COMMANDGKEY", ESBENDPOINT_QC_COMMAND_INSERT, ESBENDPOINT_QC_COMMAND_UPDATE));
        // QC command retrieval follows the same pattern, with "QCCOM_COMMANDGKEY" and null for
        // insert.
        autodbEmulationDeliveryStrategyMap.put("qc_commands_retrieval", new GkeyDeliveryStrategy("QCCOM_COMMANDGKEY",null, ESBENDPOINT_QC_COMMAND_RETRIEVE));

        autodbEmulationDeliveryStrategyMap.put("transfer_point_status", new SingleEndpointDeliveryStrategy(ESBENDPOINT_TRANSFER_POINT_STATUS_UPDATE));

        // The map is returned as a plain HashMap, so callers can still add or replace entries.
        return autodbEmulationDeliveryStrategyMap;
    }

    public static final String ESBENDPOINT_ASC_STATUS_UPDATE = "vm://updateAscStatusAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_AGV_STATUS_UPDATE = "vm://updateAgvStatusAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_QC_STATUS_UPDATE = "vm://updateQcStatusAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_ASC_COMMAND_INSERT = "vm://insertAscCommandAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_ASC_COMMAND_UPDATE = "vm://updateAscCommandAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_ASC_COMMAND_RETRIEVE = "vm://retrieveAscCommandRecordFlowEndpoint";
    public static final String ESBENDPOINT_AGV_COMMAND_INSERT = "vm://insertAgvCommandAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_AGV_COMMAND_UPDATE = "vm://updateAgvCommandAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_QC_COMMAND_INSERT = "vm://insertQcCommandAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_QC_COMMAND_RETRIEVE = "vm://retrieveQcCommandRecordFlowEndpoint";
    public static final String ESBENDPOINT_QC_COMMAND_UPDATE = "vm://updateQcCommandAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_TRANSFER_POINT_STATUS_UPDATE = "vm://updateTransferPointStatusAutoDbFlowEndpoint";
    public static final String ESBENDPOINT_DRIVE_TIME_STATUS_INSERT = "vm://processDriveTimeStatusInsertAutoDbEndpoint";
    public static final String ESBENDPOINT_WQ_BUFFER_STATUS_INSERT = "vm://processWqBufferStatusInsertAutoDbEndpoint";
}
