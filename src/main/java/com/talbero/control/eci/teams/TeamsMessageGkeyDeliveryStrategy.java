package com.talbero.control.eci.teams;

import com.talbero.control.esb.api.IEciEsbMessageDeliveryStrategy;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for parsing which endpoint should be used for delivering
 * an ECI message.  Either the insert endpoint is used if the associated field (e.g., ASCCOM_COMMANDGKEY)
 * has no value (null) or the update endpoint is used if a value is associated.
 */
public class TeamsMessageGkeyDeliveryStrategy implements IEciEsbMessageDeliveryStrategy
{
	@NotNull
	private String _eciMessageGkeyFieldName;

	@Nullable
	private String _esbInsertEndpoint;

	@Nullable
	private String _esbUpdateEndpoint;

	public TeamsMessageGkeyDeliveryStrategy(@NotNull final String inEciMessageGkeyFieldName, @Nullable final String inEsbInsertEndpoint, @Nullable final String inEsbUpdateEndpoint)
	{
		_eciMessageGkeyFieldName = inEciMessageGkeyFieldName;
		_esbInsertEndpoint = inEsbInsertEndpoint;
		_esbUpdateEndpoint = inEsbUpdateEndpoint;
	}

	@Nullable
	@Override
	public String getEsbDeliveryEndpoint(@NotNull final Map<String, Object> inEciMessageMap)
	{
		// An absent key and a key mapped to null both select insert. Either endpoint may be null,
		// so the result can be null.
		if (inEciMessageMap.get(_eciMessageGkeyFieldName) == null)
			return _esbInsertEndpoint;
		else
			return _esbUpdateEndpoint;
	}
}
