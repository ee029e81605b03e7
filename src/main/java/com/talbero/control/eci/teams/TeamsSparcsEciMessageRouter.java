/*
 * Routes Sparcs-side ECI messages to ESB endpoints, always under the CONTROL configuration type,
 * by giving its superclass a map from message-type names to delivery strategies. Order messages
 * use gkey strategies that choose insert when the command gkey is null and update otherwise.
 * Application status messages are matched on both type and STATUS, and the query by ref id goes to
 * one fixed endpoint.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.esb.EciN4EsbMessageRouter;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.HashMap;
import java.util.Map;

public class TeamsSparcsEciMessageRouter
	extends EciN4EsbMessageRouter
{
	public static final String ESBENDPOINT_ASC_ORDER_INSERT = "vm://insertAscOrderSparcsEndpoint";
	public static final String ESBENDPOINT_ASC_ORDER_UPDATE = "vm://updateAscOrdersFromCommandFlowEndpoint";
	public static final String ESBENDPOINT_AGV_ORDER_INSERT = "vm://insertOrUpdateAgvOrderSparcsEndpoint";
	public static final String ESBENDPOINT_AGV_ORDER_UPDATE = "vm://updateAgvOrdersFromCommandFlowEndpoint";
	public static final String ESBENDPOINT_QC_ORDER_INSERT = "vm://insertQcOrderSparcsFlowEndpoint";
	public static final String ESBENDPOINT_QC_ORDER_UPDATE = "vm://updateQcOrdersFromCommandFlowEndpoint";
	public static final String ESBENDPOINT_APPLICATION_STATUS_STARTING = "vm://updateSparcsApplicationStatusTableForStartJobSchedulerFlowEndpoint";
	public static final String ESBENDPOINT_APPLICATION_STATUS_UP = "vm://updateSparcsApplicationStatusTableForUpJobSchedulerFlowEndpoint";
	public static final String ESBENDPOINT_WI_STATUS_UPDATE = "vm://updateWiStatusFromN4Endpoint";
	public static final String ESBENDPOINT_WQ_STATUS_SELECT_COUNT = "vm://selectCountOfQcWqStatusFromN4Endpoint";
	public static final String ESBENDPOINT_ORDERS_UPDATE_DESTINATION = "vm://updateOrdersPlannedDestinationFromN4Endpoint";
	public static final String ESBENDPOINT_QC_COMMAND_BY_REF_ID_ENTRY_SELECT = "vm://selectQcCommandEntryByUnitRefQueryEndpoint";
	public static final String ESBENDPOINT_DRIVE_TIME_STATUS_ALL_SELECT = "vm://selectDriveTimeStatusEntryFlowEndpoint";
	public static final String ESBENDPOINT_WORK_QUEUE_BUFFER_STATUS_ALL_SELECT = "vm://selectWorkQueueBufferStatusEntryFlowEndpoint";

	public TeamsSparcsEciMessageRouter()
	{
		// Unlike the emulation router, this router fixes the configuration type instead of taking
		// it as a parameter.
		super(EsbConfigurationTypeEnum.CONTROL, getEciMessageDeliveryStrategyMap());
	}

	/**
	 * The method is private and rebuilds the map on every call, so each router instance gets a new
	 * map.
	 */
	private static Map<String, IEciEsbMessageDeliveryStrategy> getEciMessageDeliveryStrategyMap()
	{
		Map<String, IEciEsbMessageDeliveryStrategy> eciMessageDeliveryStrategyMap = new HashMap<>();
		// An asc_orders message with ASCCOM_COMMANDGKEY set goes to the update-from-command flow;
		// otherwise it goes to the insert endpoint.
		eciMessageDeliveryStrategyMap.put("asc_orders", new TeamsMessageGkeyDeliveryStrategy("ASCCOM_COMMANDGKEY", ESBENDPOINT_ASC_ORDER_INSERT, ESBENDPOINT_ASC_ORDER_UPDATE));
		eciMessageDeliveryStrategyMap.put("agv_orders", new TeamsMessageGkeyDeliveryStrategy("AGVCOM_COMMANDGKEY", ESBENDPOINT_AGV_ORDER_INSERT, ESBENDPOINT_AGV_ORDER_UPDATE));
		eciMessageDeliveryStrategyMap.put("qc_orders", new TeamsMessageGkeyDeliveryStrategy("QCCOM_COMMANDGKEY", ESBENDPOINT_QC_ORDER_INSERT, ESBENDPOINT_QC_ORDER_UPDATE));
		TeamsMessageContentsDeliveryStrategy applicationStatusMessageDeliveryStrategy = new TeamsMessageContentsDeliveryStrategy();
		// Entries are tried in insertion order and both fields must match; for example, type
		// sparcs_application_status with STATUS UP reaches the UP endpoint, while STATUS STOPPING
		// or a missing STATUS gives null.
		applicationStatusMessageDeliveryStrategy.addContentMatcherRoutingEntry(ESBENDPOINT_APPLICATION_STATUS_STARTING, new String[]{"ECIMESSAGETYPE", "STATUS"}, new Object[]{"sparcs_application_status", "STARTING"});
		applicationStatusMessageDeliveryStrategy.addContentMatcherRoutingEntry(ESBENDPOINT_APPLICATION_STATUS_UP, new String[]{"ECIMESSAGETYPE", "STATUS"}, new Object[]{"sparcs_application_status", "UP"});
		eciMessageDeliveryStrategyMap.put("sparcs_application_status", applicationStatusMessageDeliveryStrategy);
		eciMessageDeliveryStrategyMap.put("qc_commands_query_by_ref_id", new SingleEndpointDeliveryStrategy(ESBENDPOINT_QC_COMMAND_BY_REF_ID_ENTRY_SELECT));
		return eciMessageDeliveryStrategyMap;
	}
}
