package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.argo.business.xps.model.Che;

import java.util.Collection;

/**
 * Finds or creates the cached CHEs of the model reader.
 */
public interface ICheEntityProvider
{

	/**
	 * Returns the cached object for the given one, created when there is none yet.
	 */
	CachedChe findOrCreate(final Che inChe);

	/**
	 * Returns the cached object for the given one, created when there is none yet.
	 */
	CachedChe findOrCreate(final Long inCheGkey);

	/**
	 * Returns the CHEs.
	 */
	Collection<CachedChe> getChes();

}
