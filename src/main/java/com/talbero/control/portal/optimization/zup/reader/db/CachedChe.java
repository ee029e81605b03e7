/*
 * Cached wrapper for a Che entity that adds nothing to the base class.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.talbero.argo.business.xps.model.Che;

public class CachedChe extends AbstractCachedEntity<Che> {
	public CachedChe(Che inEntity) {
		super(inEntity);
	}
}
