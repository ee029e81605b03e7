/*
 * Supplies the POW Monitor overview rows by querying PointOfWork entities inside a transaction.
 * Each result becomes a value object with the requested database fields plus the CHE id, and the
 * inherited field calculation then runs over the list. Which POWs are loaded depends on
 * _selectedGkeys: when it is empty, every active POW with a non-null, nonzero CHE id is loaded in
 * ascending CHE id order; otherwise only POWs whose gkey is in the list are loaded. Errors
 * recorded in the transaction are rethrown once it completes.
 */
package com.talbero.control.portal;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.framework.metafields.IMetafieldDictionary;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.ObsoletableFilterFactory;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.MessageCollectorWrapperException;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PowMonitorOverviewValuesProvider extends AbstractExtensionBasedValuesProvider {

	public static final String POW_MONITOR_FIELD_CALCULATOR_CODE_EXTENSION =
			"PowMonitorFieldCalculator";

	/**
	 * This provider owns this list; the second constructor and setSelectedGkeys copy the caller's
	 * elements in, so later changes to the caller's collection have no effect.
	 */
	private List<Long> _selectedGkeys = new ArrayList<>();

	public PowMonitorOverviewValuesProvider(@NotNull UserContext inUserContext, @NotNull IMetafieldDictionary inMfdDictionary,
	                                        @NotNull MetafieldIdList inMetafieldIdList) {
		super(inUserContext, POW_MONITOR_FIELD_CALCULATOR_CODE_EXTENSION, inMfdDictionary, inMetafieldIdList);
	}

	public PowMonitorOverviewValuesProvider(@NotNull UserContext inUserContext, @NotNull IMetafieldDictionary inMfdDictionary,
	                                        @NotNull MetafieldIdList inMetafieldIdList, @NotNull List<Long> inSelectedGkeys) {
		this(inUserContext, inMfdDictionary, inMetafieldIdList);
		_selectedGkeys.addAll(inSelectedGkeys);
	}

	@Override
	public List<ValueObject> getValueObjects() {
		final List<ValueObject> vaoList = new ArrayList<>();
		final PersistenceTemplate pt = new PersistenceTemplate(_userContext);

		MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork");
				dq.addDqFields(_dbFields);
				// The CHE id is fetched in both branches, whatever _dbFields contains.
				dq.addDqField(ArgoField.POINTOFWORK_CHE_ID);
				//If no gkeys are selected then we will populate data for all the active POWs that have a CHE
				//else we will populate data as per the selected entities.
				if(_selectedGkeys.isEmpty()) {
					dq.addDqPredicate(PredicateFactory.conjunction().
							add(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_CHE_ID)).
							add(PredicateFactory.ne(ArgoField.POINTOFWORK_CHE_ID, 0L)))
							.addDqOrdering(Ordering.asc(ArgoField.POINTOFWORK_CHE_ID));
					// The active-only filter is set only in this branch; explicitly selected gkeys
					// are not passed through it.
					dq.setFilter(ObsoletableFilterFactory.createShowActiveFilter());
				} else {
					dq.addDqPredicate(PredicateFactory.in(ArgoField.POINTOFWORK_GKEY, _selectedGkeys));
				}
				List<PointOfWork> entities = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
				entities.forEach( e -> vaoList.add(e.getValueObject(_dbFields)));
				calculateFields(_calculatedFields, vaoList);
			}
		});

		if (messageCollector.hasError()) {
			throw new MessageCollectorWrapperException(messageCollector);
		}

		return vaoList;
	}

	/**
	 * Replaces the selection instead of adding to it; an empty collection switches back to loading
	 * all active POWs that have a CHE.
	 */
	public void setSelectedGkeys(Collection<Long> inSelectedGkeys) {
		_selectedGkeys.clear();
		_selectedGkeys.addAll(inSelectedGkeys);
	}
}
