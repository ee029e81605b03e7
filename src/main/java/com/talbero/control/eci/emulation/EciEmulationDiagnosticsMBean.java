package com.talbero.control.eci.emulation;

import org.jetbrains.annotations.NotNull;

/**
 * Management interface of the ECI emulation diagnostics.
 */
public interface EciEmulationDiagnosticsMBean {

	/**
	 * @return the status of the emulation context of the given adapter
	 */
	@NotNull
	String getEmulationContextStatus(@NotNull String inEciAdapterId);
}
