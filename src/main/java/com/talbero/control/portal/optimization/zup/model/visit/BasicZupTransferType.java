/*
 * Represents a transfer type whose name must equal the value of one of the fields declared on
 * IZupTransferType, checked by reflection when it is built. Three flags are then fixed by
 * comparing the name with literal strings. The query methods only return those flags.
 */
package com.talbero.control.portal.optimization.zup.model.visit;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class BasicZupTransferType extends AbstractIndexableObject implements IZupTransferType
{


	protected String checkNameAndThrow(String inName)
	{
		Preconditions.checkNotNull(inName);
		// Reads each declared field with a null receiver as a String and returns the name at the
		// first match. No match ends in IllegalArgumentException, and a null name ends in
		// NullPointerException.
		for (Field f : IZupTransferType.class.getDeclaredFields())
		{
			try
			{
				String value = (String) f.get(null);
				if (!value.equals(inName))
				{
					continue;
				}
				return inName;
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("while accessing " + inName, e);
			}
		}
		throw new IllegalArgumentException("invalid name key for transfer type: " + inName);
	}

	public BasicZupTransferType(String inName)
	{
		_name = checkNameAndThrow(inName);
		// A name that passes the check but equals none of these three literals leaves all three
		// flags false.
		_isNoTransfer = "NO_TRANSFER".equals(inName);
		_isDirect = "DIRECT_TRANSFER".equals(inName);
		_isRack = "RACK_TRANSFER".equals(inName);
	}

	@Override
	@NotNull
	public Serializable getGkey()
	{
		return _name;
	}

	@Override
	@NotNull
	public String getNameKey()
	{
		return _name;
	}

	@Override
	public boolean isDirectTransfer()
	{
		return _isDirect;
	}

	@Override
	public boolean isAsyncTransfer()
	{
		// Returns the rack flag, so it always agrees with isRackTransfer.
		return _isRack;
	}

	@Override
	public boolean isNoTransfer()
	{
		return _isNoTransfer;
	}

	@Override
	public boolean isRackTransfer()
	{
		return _isRack;
	}

	// ----------------------------------------------------------------------------
	//  INSTANCE DATA
	// ----------------------------------------------------------------------------

	protected final String _name;
	protected boolean _isNoTransfer;
	protected boolean _isDirect;
	protected boolean _isRack;

}
