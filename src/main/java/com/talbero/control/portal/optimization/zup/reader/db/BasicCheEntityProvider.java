/*
 * Keeps one CachedChe per CHE gkey and creates each one lazily when it is first requested, either
 * by entity or by gkey. When only the gkey is given, the Che is loaded through Hibernate. doRun
 * registers this provider in the context as ICheEntityProvider so that later components can
 * resolve cranes through it. getChes returns a read-only live view of every CHE cached so far.
 */
package com.talbero.control.portal.optimization.zup.reader.db;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.optimization.zup.reader.AbstractZupModelReaderComponent;
import com.talbero.control.portal.optimization.zup.reader.IZupModelReaderContext;
import com.talbero.framework.persistence.HibernateApi;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BasicCheEntityProvider extends AbstractZupModelReaderComponent implements ICheEntityProvider {
	@Override
	protected void beforeRun(IZupModelReaderContext inContext) {
		super.beforeRun(inContext);
		_hapi = HibernateApi.getInstance();
	}

	@Override
	protected void doRun(IZupModelReaderContext inContext) {
		inContext.setComponent(ICheEntityProvider.class, this);
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	public CachedChe findOrCreate(final Che inChe) {
		Preconditions.checkNotNull(inChe);
		// The lookup uses getCheGkey, the same key createAndRegister stores under, so repeated
		// calls return the same instance.
		CachedChe cachedChe = _map.get(inChe.getCheGkey());
		if (cachedChe == null) {
			cachedChe = createAndRegister(inChe);
		}
		return cachedChe;
	}

	@Override
	public CachedChe findOrCreate(final Long inCheGkey) {
		Preconditions.checkNotNull(inCheGkey);

		CachedChe cachedChe = _map.get(inCheGkey);
		if (cachedChe == null) {
			// A null result means no Che row has this gkey. The method then returns null, and
			// callers such as the ASC move provider must handle it.
			final Che che = (Che) _hapi.get(Che.class, inCheGkey);

			if (che == null) {
				LOGGER.warn("Hibernate.get() cannot locate Che entity with gkey: " + inCheGkey);
				return null;
			}
			// Delegating to the entity overload makes creation and registration go through the
			// single createAndRegister path.
			cachedChe = findOrCreate(che);
		}
		return cachedChe;
	}

	protected CachedChe createAndRegister(final Che inChe) {
		CachedChe cachedChe = new CachedChe(inChe);
		_map.put(inChe.getCheGkey(), cachedChe);
		return cachedChe;
	}

	@Override
	public Collection<CachedChe> getChes() {
		return Collections.unmodifiableCollection(_map.values());
	}

	protected Map<Long, CachedChe> _map = new HashMap<>();

	protected HibernateApi _hapi;

	private static final Logger LOGGER = Logger.getLogger(BasicCheEntityProvider.class);
}
