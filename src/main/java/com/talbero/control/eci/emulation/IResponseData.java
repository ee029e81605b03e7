package com.talbero.control.eci.emulation;

import com.google.common.base.Function;

import org.jetbrains.annotations.Nullable;

/**
 * The data of an emulated response: its scenario, the texts of the response messages and the fixups applied to them.
 */
public interface IResponseData {

	/**
	 * @return the name of the scenario; or null
	 */
	@Nullable
	String getScenarioName();

	/**
	 * @return the source texts of the response messages
	 */
	String[] getResponseSourceText();

	/**
	 * @return the fixups applied to the response messages
	 */
	Function[] getResponseFixups();
}
