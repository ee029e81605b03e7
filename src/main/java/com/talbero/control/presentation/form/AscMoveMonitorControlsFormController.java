/*
 * Drives the filter form of the ASC move monitor panel. After the form values are assigned, it
 * preselects the ASC blocks, every cached point of work and every WI move kind. Each later change
 * to one of those three widgets is forwarded to the panel controller. configure must find the
 * panel controller before createLovListeners runs, because listeners are added only when that
 * controller is known. The setter methods also drop changes while it is null. Point-of-work keys
 * come from two domain queries over the point-of-work cache, so POWs with a che id are listed
 * first.
 */
package com.talbero.control.presentation.form;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.web.ArgoGuiMetafield;
import com.talbero.control.presentation.panel.AscMoveMonitorPanelController;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.cache.ICacheBasedFinder;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.portal.query.PredicateFactoryBase;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.presentation.ui.ICarinaWidget;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.yard.YardField;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.cache.IPointOfWorkCache;
import com.talbero.yard.portal.cache.IYardCacheProvider;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;
import com.talbero.yard.portal.yardbinstore.response.YardStoreBin;
import com.talbero.yard.web.YardGuiMetafield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AscMoveMonitorControlsFormController extends FormController {

	@Override
	protected void configure() {
		super.configure();
		// The panel controller is read from the parent command's "controller" attribute. Any other
		// object there leaves it null, and the form then forwards no selections.
		if(getAttribute("parent") != null){
			IBaseCommand command = (IBaseCommand) getAttribute("parent");
			if(command != null){
				Object controller = command.getAttribute("controller");
				if(controller instanceof AscMoveMonitorPanelController){
					_panelController = (AscMoveMonitorPanelController) controller;
				}
			}
		}
		// This must follow the controller lookup, since createLovListeners returns early without a
		// panel controller.
		createLovListeners();
	}

	@Override
	public void afterValuesAssigned() {
		super.afterValuesAssigned();
		UserContext userContext = FrameworkPresentationUtils.getUserContext();
		Long yardKey = (Long) ContextHelper.getYardKey(userContext);
		IYardCacheProvider yardCacheProvider = (IYardCacheProvider) PortalApplicationContext.getBean("yardCacheProvider");
		// Keeps only ASC blocks, sorts them by bin name and keeps their gkeys. For example, bins
		// named B and A give [gkey of A, gkey of B].
		List<Long> blockGkeys = (List) yardCacheProvider.getYardStore(yardKey).getBlocks().values().stream().filter
				(inYardStoreBlock -> inYardStoreBlock.getFieldValue(YardField.AYBLK_BLOCK_TYPE) == YardBlockTypeEnum.ASC) //TODO: check if there is a way through the search sort criteria
				.sorted(Comparator.comparing(YardStoreBin::getBinName)).map(YardStoreBin::getBinGKey).collect(Collectors.toList());
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		ICacheBasedWorkFinder cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");

		ICarinaWidget blockSelectionWidget = getFormWidget(YardGuiMetafield.BLOCK_SELECTION);
		// A widget absent from the form is skipped, here and for the other two widgets.
		if(blockSelectionWidget != null){
			blockSelectionWidget.setValue(blockGkeys);
		}

		ICarinaWidget ascMovesPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_ASC_MOVES);
		if(ascMovesPowSelectionWidget != null){
			IPointOfWorkCache powCache = cacheBasedWorkFinder.getPowCache(userContext);
			DomainQuery dq;
			dq = QueryUtils.createDomainQuery("PointOfWork");
			// First query: POWs whose che id is set and not 0, ascending by che id.
			dq.addDqPredicate(PredicateFactoryBase.conjunction().add(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_CHE_ID))
					.add(PredicateFactory.ne(ArgoField.POINTOFWORK_CHE_ID, 0L)))
					.addDqOrdering(Ordering.asc(ArgoField.POINTOFWORK_CHE_ID));
			// The query is evaluated against the entities in the POW cache's entity map.
			List<ValueHolder> powValuesWithCheId = ICacheBasedFinder.findValuesByDomainQuery(
					userContext, messageCollector, dq, powCache.getCachedEntityMap().values());
			// Null holders are dropped, and each primary key is cast to Long.
			List<Long> powGkeysWithCheId = powValuesWithCheId.stream().filter(Objects::nonNull).map(inValueHolder ->
													  (Long) inValueHolder.getEntityPrimaryKey()).collect(Collectors.toList());
			//pows without a che id (null or 0) are listed after the others
			dq = QueryUtils.createDomainQuery("PointOfWork");
			// Second query: the complement, where che id is null or 0. Together with the first
			// query it covers every cached POW exactly once.
			dq.addDqPredicate(PredicateFactoryBase.disjunction().add(PredicateFactory.isNull(ArgoField.POINTOFWORK_CHE_ID))
					.add(PredicateFactory.eq(ArgoField.POINTOFWORK_CHE_ID, 0L)))
					.addDqOrdering(Ordering.asc(ArgoField.POINTOFWORK_CHE_ID));
			List<ValueHolder> powValuesNoCheId = ICacheBasedFinder.findValuesByDomainQuery(
					userContext, messageCollector, dq, powCache.getCachedEntityMap().values());
			List<Long> powGkeysNoCheId = powValuesNoCheId.stream().filter(Objects::nonNull).map(inValueHolder ->
													(Long) inValueHolder.getEntityPrimaryKey()).collect(Collectors.toList());
			// The final order is POWs with a che id in ascending order, then the rest.
			List<Long> allPowKeys = new ArrayList<>(powGkeysWithCheId);
			allPowKeys.addAll(powGkeysNoCheId);
			ascMovesPowSelectionWidget.setValue(allPowKeys);
		}

		ICarinaWidget ascMoveKindsWidget = getFormWidget(ArgoGuiMetafield.POW_MONITTOR_ASC_MOVE_KINDS);
		if(ascMoveKindsWidget != null){
			@SuppressWarnings("unchecked")
			Object wiMoveKindKeys = WiMoveKindEnum.getList().stream().map(inWiMoveKind -> ((WiMoveKindEnum)inWiMoveKind).getKey()).collect(Collectors.toList());
			ascMoveKindsWidget.setValue(wiMoveKindKeys);
		}

	}

	/**
	 * Each listener reads the widget's current value, converts it and forwards it to the matching
	 * panel setter.
	 */
	private void createLovListeners() {
		if(_panelController == null){
			return;
		}
		ICarinaWidget blockSelectionWidget = getFormWidget(YardGuiMetafield.BLOCK_SELECTION);
		if(blockSelectionWidget != null){
			blockSelectionWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
				@Override
				protected void safeValueChanged(CarinaFormValueEvent inEvent) {
					Object value = blockSelectionWidget.getValue();
					List<Long> keys = getSelectedGkeys(value);
					setBlockSelection(keys);
				}
			});
		}

		ICarinaWidget ascMovesPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_ASC_MOVES);
		if (ascMovesPowSelectionWidget != null){
			ascMovesPowSelectionWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
				@Override
				protected void safeValueChanged(CarinaFormValueEvent inEvent) {
					Object value = ascMovesPowSelectionWidget.getValue();
					List<Long> keys = getSelectedGkeys(value);
					setPowSelection(keys);
				}
			});
		}

		ICarinaWidget ascMovesMoveKindWidget = getFormWidget(ArgoGuiMetafield.POW_MONITTOR_ASC_MOVE_KINDS);
		if(ascMovesMoveKindWidget != null){
			ascMovesMoveKindWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
				@Override
				protected void safeValueChanged(CarinaFormValueEvent inEvent) {
					Object value = ascMovesMoveKindWidget.getValue();
					List<String> keys = getSelectedMoveKinds(value);
					setMoveKindSelection(keys);
				}
			});
		}
	}

	/**
	 * A null value gives an empty immutable list. Otherwise the value must be an Object[] whose
	 * entries parse as longs from their strings: ["12", 34L] gives [12, 34]. A non-numeric entry
	 * makes Long.valueOf throw NumberFormatException.
	 */
	private static List<Long> getSelectedGkeys(Object inValue){
		List<Long> keys;
		if(inValue == null){
			keys = ImmutableList.of();
		} else {
			keys = Arrays.stream((Object[]) inValue).map(Object::toString).map(Long::valueOf).collect(Collectors.toList());
		}
		return keys;
	}

	/**
	 * Same handling as getSelectedGkeys, but the entries are kept as strings.
	 */
	private static List<String> getSelectedMoveKinds(Object inValue){
		List<String> keys;
		if(inValue == null){
			keys = ImmutableList.of();
		} else {
			keys = Arrays.stream((Object[]) inValue).map(Object::toString).collect(Collectors.toList());
		}
		return keys;
	}

	/**
	 * Does nothing when no panel controller was found in configure, and the same holds for the two
	 * setters below.
	 */
	private void setBlockSelection(List<Long> inKeys){
		if(_panelController != null){
			_panelController.setSelectedBlockGkeys(inKeys);
		}
	}

	private void setPowSelection(List<Long> inKeys){
		if(_panelController != null){
			_panelController.setSelectedPowGkeys(inKeys);
		}
	}

	private void setMoveKindSelection(List<String> inMoveKindKeys){
		if(_panelController != null){
			_panelController.setSelectedWiMoveKinds(inMoveKindKeys);
		}
	}

	private AscMoveMonitorPanelController _panelController;
}
