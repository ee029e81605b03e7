package com.talbero.control.integration.dtls;

/**
 * Names of the XML elements of DTLS messages that the integration tests assert.
 */
public interface DtlsXmlNames {

	/**
	 * Identification of a truck or chassis.
	 */
	String ELM_EQUIPMENT_ID = "EquipmentID";

	/**
	 * The chassis combination of a chassis position.
	 */
	String ELM_CHASSIS_COMBINATION = "ChassisCombination";

	/**
	 * One chassis of a chassis combination.
	 */
	String ELM_CHASSIS_DEFINITION = "ChassisDefinition";
}
