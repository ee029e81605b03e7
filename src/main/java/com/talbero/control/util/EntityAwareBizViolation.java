/*
 * Copies a business violation's message key and parameters into a new violation that also carries
 * an entity name and gkey.
 */
package com.talbero.control.util;

import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

public class EntityAwareBizViolation extends BizViolation
{
	public EntityAwareBizViolation(BizViolation inBizViolation, String inEntityName, Serializable inEntityGkey)
	{
		// Only the key and parms carry over; the three middle arguments are passed as null.
		super(inBizViolation.getMessageKey(), null, null, null, inBizViolation.getParms());
		_entityName = inEntityName;
		_entityGkey = inEntityGkey;
	}

	public String getEntityName()
	{
		return _entityName;
	}

	public Serializable getEntityGkey()
	{
		return _entityGkey;
	}

	private String _entityName;
	private Serializable _entityGkey;
}
