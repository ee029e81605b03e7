/*
 * Routes ECI messages for AutoDB under the fixed CONTROL ESB configuration, using a map from
 * message name to delivery strategy that is handed to EciN4EsbMessageRouter. Order messages for
 * ASC, AGV and QC use a GkeyDeliveryStrategy built from the table's order gkey field and an insert
 * and an update endpoint. The SPARCS application status message uses a ContentsDeliveryStrategy
 * whose transformers pair an endpoint with a matcher on the SAS_STATUS value. Query messages each
 * go to one select endpoint.
 */
package com.talbero.control.esb.autodb.routers;

import com.google.common.collect.ImmutableList;
import com.talbero.control.eci.util.EciMessageMapToStringTransformer;
import com.talbero.control.eci.util.StringObjectMapMatcher;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.control.esb.standard.routers.ContentsDeliveryStrategy;
import com.talbero.control.esb.standard.routers.EciN4EsbMessageRouter;
import com.talbero.control.esb.standard.routers.GkeyDeliveryStrategy;
import com.talbero.control.esb.standard.routers.SingleEndpointDeliveryStrategy;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extends the main class to add customized delivery strategies (the maps of what to do with an ECI message) for AutoDB.
 */
@SuppressWarnings("squid:S1133")
@Deprecated
public class AutoDbSparcsEciMessageRouter extends EciN4EsbMessageRouter {

    @Deprecated
    public AutoDbSparcsEciMessageRouter() {
        // Unlike the emulation router, the configuration type is not a parameter: it is always
        // EsbConfigurationTypeEnum.CONTROL.
        super(EsbConfigurationTypeEnum.CONTROL, getEciMessageDeliveryStrategyMap());
    }

    @Deprecated
    private static Map<String, IEciEsbMessageDeliveryStrategy> getEciMessageDeliveryStrategyMap() {
        Map<String, IEciEsbMessageDeliveryStrategy> eciMessageDeliveryStrategyMap = new HashMap<>(16);

        // Each order table has its own gkey field name, such as "ASCORD_ORDERGKEY", paired with
        // that table's insert and update endpoints.
        eciMessageDeliveryStrategyMap.put("asc_orders", new GkeyDeliveryStrategy("ASCORD_ORDERGKEY", ESBENDPOINT_ASC_ORDER_INSERT, ESBENDPOINT_ASC_ORDER_UPDATE));
        eciMessageDeliveryStrategyMap.put("agv_orders", new GkeyDeliveryStrategy("AGVORD_ORDERGKEY", ESBENDPOINT_AGV_ORDER_INSERT, ESBENDPOINT_AGV_ORDER_UPDATE));
        eciMessageDeliveryStrategyMap.put("qc_orders", new GkeyDeliveryStrategy("QCORD_ORDERGKEY", ESBENDPOINT_QC_ORDER_INSERT, ESBENDPOINT_QC_ORDER_UPDATE));

        // Two transformers are built from a raw ImmutableList.Builder. The first matches
        // SAS_STATUS "STARTING" and the second matches "UP", and each has its own endpoint. For
        // example, a message carrying SAS_STATUS "UP" matches only the second matcher.
        eciMessageDeliveryStrategyMap.put("sparcs_application_status", new ContentsDeliveryStrategy(new ImmutableList.Builder()
                .add(new EciMessageMapToStringTransformer(ESBENDPOINT_APPLICATION_STATUS_STARTING, new StringObjectMapMatcher(Collections.singletonMap("SAS_STATUS", "STARTING"))))
                .add(new EciMessageMapToStringTransformer(ESBENDPOINT_APPLICATION_STATUS_UP, new StringObjectMapMatcher(Collections.singletonMap("SAS_STATUS", "UP"))))
                .build()));

        // Work instruction status queries by work queue and QC command queries by reference id
        // each use a single select endpoint.
        eciMessageDeliveryStrategyMap.put("wi_status_query_by_wq", new SingleEndpointDeliveryStrategy(ESBENDPOINT_WI_STATUS_BY_WORK_QUEUE_ENTRY_SELECT));
        eciMessageDeliveryStrategyMap.put("qc_commands_query_by_ref_id", new SingleEndpointDeliveryStrategy(ESBENDPOINT_QC_COMMAND_BY_REF_ID_ENTRY_SELECT));

        // The ASC and AGV order queries by work assignment reference each go to an endpoint that
        // selects whether such an order exists.
        eciMessageDeliveryStrategyMap.put("asc_orders_query_by_wa_ref", new SingleEndpointDeliveryStrategy(ESBENDPOINT_ASC_ORDERS_EXISTS_BY_WAREF_SELECT));
        eciMessageDeliveryStrategyMap.put("agv_orders_query_by_wa_ref", new SingleEndpointDeliveryStrategy(ESBENDPOINT_AGV_ORDERS_EXISTS_BY_WAREF_SELECT));

        return eciMessageDeliveryStrategyMap;
    }

    /**
     * Each insert and update endpoint pair listed here is referenced by the GkeyDeliveryStrategy
     * entries for the order tables.
     */
    public static final String ESBENDPOINT_ASC_ORDER_INSERT = "vm://insertOrUpdateAscOrderSparcsEndpoint";
    public static final String ESBENDPOINT_ASC_ORDER_UPDATE = "vm://updateAscOrdersFromCommandFlowEndpoint";
    public static final String ESBENDPOINT_AGV_ORDER_INSERT = "vm://insertOrUpdateAgvOrderSparcsEndpoint";
    public static final String ESBENDPOINT_AGV_ORDER_UPDATE = "vm://updateAgvOrdersFromCommandFlowEndpoint";
    public static final String ESBENDPOINT_QC_ORDER_INSERT = "vm://insertQcOrderSparcsFlowEndpoint";
    public static final String ESBENDPOINT_QC_ORDER_UPDATE = "vm://updateQcOrdersFromCommandFlowEndpoint";
    /**
     * Each of these two endpoints receives only messages whose SAS_STATUS matches its paired
     * matcher.
     */
    public static final String ESBENDPOINT_APPLICATION_STATUS_STARTING = "vm://updateSparcsApplicationStatusTableForStartJobSchedulerFlowEndpoint";
    public static final String ESBENDPOINT_APPLICATION_STATUS_UP = "vm://updateSparcsApplicationStatusTableForUpJobSchedulerFlowEndpoint";

    public static final String ESBENDPOINT_WI_STATUS_SELECT_WQ_TIME_RANGE = "vm://selectWiRefAndWorkQueueNameRecordsFromWqTimeRangeFromN4Endpoint";
    public static final String ESBENDPOINT_WI_STATUS_BY_WORK_QUEUE_ENTRY_SELECT = "vm://selectWiStatusEntryByWqNameFlowEndpoint";
    public static final String ESBENDPOINT_WQ_STATUS_SELECT_COUNT = "vm://selectCountOfQcWqStatusFromN4Endpoint";
    public static final String ESBENDPOINT_QC_COMMAND_BY_REF_ID_ENTRY_SELECT = "vm://selectQcCommandEntryByUnitRefQueryEndpoint";
    public static final String ESBENDPOINT_DRIVE_TIME_STATUS_ALL_PROCESS = "vm://processDriveTimeStatusAllFlowEndpoint";
    public static final String ESBENDPOINT_WQ_BUFFER_STATUS_SELECT_FOR_WORKING_WQ = "vm://selectWorkQueueBufferStatusEntryFlowEndpoint";
    public static final String ESBENDPOINT_ASC_ORDERS_EXISTS_BY_WAREF_SELECT = "vm://selectExistsInAscOrdersForWaRefFromN4Endpoint";
    public static final String ESBENDPOINT_AGV_ORDERS_EXISTS_BY_WAREF_SELECT = "vm://selectExistsInAgvOrdersForWaRefFromN4Endpoint";
}
