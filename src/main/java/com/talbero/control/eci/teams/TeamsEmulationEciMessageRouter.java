/*
 * Routes ECI messages in the emulation setup to ESB endpoints by giving its superclass a map from
 * message-type names to delivery strategies, along with the configuration type passed in at
 * construction. Status types are matched on the ECIMESSAGETYPE field. Command types choose between
 * an insert endpoint and an update endpoint depending on whether the message carries a command
 * gkey. The endpoint constants are public, so other code can refer to the same addresses.
 */
package com.talbero.control.eci.teams;

import com.talbero.control.esb.EciN4EsbMessageRouter;
import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class TeamsEmulationEciMessageRouter extends EciN4EsbMessageRouter
{
	public static final String ESBENDPOINT_ASC_STATUS_UPDATE = "vm://updateAscStatusTeamsFlowEndpoint";
	public static final String ESBENDPOINT_AGV_STATUS_UPDATE = "vm://updateAgvStatusTeamsFlowEndpoint";
	public static final String ESBENDPOINT_QC_STATUS_UPDATE = "vm://updateQcStatusTeamsFlowEndpoint";
	public static final String ESBENDPOINT_ASC_COMMAND_INSERT = "vm://insertAscCommandTeamsFlowEndpoint";
	public static final String ESBENDPOINT_ASC_COMMAND_UPDATE = "vm://updateAscCommandTeamsFlowEndpoint";
	/**
	 * Retrieval endpoints are used only as the update side of a gkey strategy; their insert side
	 * is null.
	 */
	public static final String ESBENDPOINT_ASC_COMMAND_RETRIEVE = "vm://retrieveAscCommandRecordFlowEndpoint";
	public static final String ESBENDPOINT_AGV_COMMAND_INSERT = "vm://insertAgvCommandTeamsFlowEndpoint";
	public static final String ESBENDPOINT_AGV_COMMAND_UPDATE = "vm://updateAgvCommandTeamsFlowEndpoint";
	public static final String ESBENDPOINT_QC_COMMAND_INSERT = "vm://insertQcCommandTeamsFlowEndpoint";
	public static final String ESBENDPOINT_QC_COMMAND_RETRIEVE = "vm://retrieveQcCommandRecordFlowEndpoint";
	public static final String ESBENDPOINT_QC_COMMAND_UPDATE = "vm://updateQcCommandTeamsFlowEndpoint";
	public static final String ESBENDPOINT_TRANSFER_POINT_STATUS_UPDATE = "vm://updateTransferPointStatusTeamsFlowEndpoint";

	public TeamsEmulationEciMessageRouter(@NotNull final EsbConfigurationTypeEnum inEsbEmulationConfigurationTypeEnum)
	{
		super(inEsbEmulationConfigurationTypeEnum, getTeamsEmulationEciMessageDeliveryStrategyMap());
	}

	/**
	 * Builds a new HashMap on every call, so the constructor and any other caller each get a
	 * separate map that can be changed without affecting the others.
	 */
	public static Map<String, IEciEsbMessageDeliveryStrategy> getTeamsEmulationEciMessageDeliveryStrategyMap()
	{
		Map<String, IEciEsbMessageDeliveryStrategy> teamsEmulationEciMessageDeliveryStrategyMap = new HashMap<>();
		// Each status entry matches only when ECIMESSAGETYPE equals its own map key; for example,
		// an asc_status message whose ECIMESSAGETYPE is qc_status finds no entry, and its strategy
		// returns null.
		teamsEmulationEciMessageDeliveryStrategyMap.put("asc_status", new TeamsMessageContentsDeliveryStrategy().addContentMatcherRoutingEntry(ESBENDPOINT_ASC_STATUS_UPDATE, new String[]{"ECIMESSAGETYPE"}, new Object[]{"asc_status"}));
		teamsEmulationEciMessageDeliveryStrategyMap.put("agv_status", new TeamsMessageContentsDeliveryStrategy().addContentMatcherRoutingEntry(ESBENDPOINT_AGV_STATUS_UPDATE, new String[]{"ECIMESSAGETYPE"}, new Object[]{"agv_status"}));
		teamsEmulationEciMessageDeliveryStrategyMap.put("qc_status", new TeamsMessageContentsDeliveryStrategy().addContentMatcherRoutingEntry(ESBENDPOINT_QC_STATUS_UPDATE, new String[]{"ECIMESSAGETYPE"}, new Object[]{"qc_status"}));
		// A message with no ASCCOM_COMMANDGKEY value goes to the insert endpoint, and one with any
		// non-null value goes to the update endpoint.
		teamsEmulationEciMessageDeliveryStrategyMap.put("asc_commands", new TeamsMessageGkeyDeliveryStrategy("ASCCOM_COMMANDGKEY", ESBENDPOINT_ASC_COMMAND_INSERT, ESBENDPOINT_ASC_COMMAND_UPDATE));
		// The insert endpoint is null, so a retrieval message without ASCCOM_COMMANDGKEY resolves
		// to null, and only one that carries the gkey reaches the retrieve endpoint.
		teamsEmulationEciMessageDeliveryStrategyMap.put("asc_commands_retrieval", new TeamsMessageGkeyDeliveryStrategy("ASCCOM_COMMANDGKEY", null, ESBENDPOINT_ASC_COMMAND_RETRIEVE));
		teamsEmulationEciMessageDeliveryStrategyMap.put("agv_commands", new TeamsMessageGkeyDeliveryStrategy("AGVCOM_COMMANDGKEY", ESBENDPOINT_AGV_COMMAND_INSERT, ESBENDPOINT_AGV_COMMAND_UPDATE));
		teamsEmulationEciMessageDeliveryStrategyMap.put("qc_commands", new TeamsMessageGkeyDeliveryStrategy("QCCOM_COMMANDGKEY", ESBENDPOINT_QC_COMMAND_INSERT, ESBENDPOINT_QC_COMMAND_UPDATE));
		teamsEmulationEciMessageDeliveryStrategyMap.put("qc_commands_retrieval", new TeamsMessageGkeyDeliveryStrategy("QCCOM_COMMANDGKEY", null, ESBENDPOINT_QC_COMMAND_RETRIEVE));
		teamsEmulationEciMessageDeliveryStrategyMap.put("transfer_point_status", new TeamsMessageContentsDeliveryStrategy().addContentMatcherRoutingEntry(ESBENDPOINT_TRANSFER_POINT_STATUS_UPDATE, new String[]{"ECIMESSAGETYPE"}, new Object[]{"transfer_point_status"}));

		return teamsEmulationEciMessageDeliveryStrategyMap;
	}
}
