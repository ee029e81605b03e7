/*
 * Wires the point-of-work selection control on a monitor panel's form to the owning
 * PowMonitorPanelController. configure() finds that controller through the parent command's
 * "controller" attribute and, only when it is found, registers a value listener on the overview
 * selection widget. The listener turns the widget's raw array value into POW keys and pushes them
 * to the panel controller. afterValuesAssigned() then fills the same widget with the primary keys
 * of the cached points of work that have a nonzero CHE id, so the panel starts with those
 * selected.
 */
package com.talbero.control.presentation.form;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.web.ArgoGuiMetafield;
import com.talbero.control.presentation.panel.PowMonitorPanelController;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.cache.ICacheBasedFinder;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.presentation.FrameworkPresentationUtils;
import com.talbero.framework.presentation.command.IBaseCommand;
import com.talbero.framework.presentation.ui.FormController;
import com.talbero.framework.presentation.ui.ICarinaWidget;
import com.talbero.framework.presentation.ui.event.CarinaFormValueEvent;
import com.talbero.framework.presentation.ui.event.listener.AbstractCarinaFormValueListener;
import com.talbero.framework.util.ValueHolder;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.yard.cache.IPointOfWorkCache;
import com.talbero.yard.portal.moves.ICacheBasedWorkFinder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * WebUI form controller for the pow monitor panel controls. Provides the LOV listener for
 * selection of points of work.
 *
 */
public class PowMonitorControlsFormController extends FormController {

    /**
     * Set only in configure(), and only when the parent command's controller is a
     * PowMonitorPanelController; while it stays null, no listener is registered and
     * setPowSelectionForOverview does nothing.
     */
    private PowMonitorPanelController _panelController;

    @Override
    protected void configure() {
        super.configure();

        if (getAttribute("parent") != null) {
            IBaseCommand command = (IBaseCommand) getAttribute("parent");
            if (command != null) {
                // The panel controller is looked up as the "controller" attribute of the parent
                // command; a value of any other type is ignored.
                Object controller = command.getAttribute("controller");
                if (controller instanceof PowMonitorPanelController) {
                    _panelController = (PowMonitorPanelController) controller;
                }
            }
        }
        // Must run after _panelController is resolved above, because createLovListeners returns
        // early while it is null.
        createLovListeners();
    }

    @Override
    public void afterValuesAssigned() {
        super.afterValuesAssigned();

        UserContext userContext = FrameworkPresentationUtils.getUserContext();
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        // The query below is evaluated in memory against the entities held in the POW cache.
        ICacheBasedWorkFinder cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");
        IPointOfWorkCache powCache = cacheBasedWorkFinder.getPowCache(userContext);

        // Find all POWs bearing a CHE assignment in order to pre-populate the selection in the control.
        // This list is used to show all work on the given POWs on the overview panel.
        DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork");
        // Both null and 0 mean no CHE, so the predicate needs a CHE id that is present and
        // nonzero; results sort by CHE id, so POWs with CHE ids 5 and 3 give the CHE-3 key first.
        dq.addDqPredicate(PredicateFactory.conjunction()
                .add(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_CHE_ID))
                .add(PredicateFactory.ne(ArgoField.POINTOFWORK_CHE_ID, 0L)))
                .addDqOrdering(Ordering.asc(ArgoField.POINTOFWORK_CHE_ID));
        List<ValueHolder> powValues = ICacheBasedFinder.findValuesByDomainQuery(userContext, messageCollector, dq, powCache.getCachedEntityMap().values());
        // Null holders are dropped before each primary key is cast to Long.
        List<Long> powGkeysWithCheId = powValues.stream().filter(Objects::nonNull)
                .map(inValueHolder -> (Long) inValueHolder.getEntityPrimaryKey())
                .collect(Collectors.toList());

        //Pre-populate the selection for the overview panel
        ICarinaWidget overviewPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_OVERVIEW);
        if (overviewPowSelectionWidget != null) {
            overviewPowSelectionWidget.setValue(powGkeysWithCheId);
        }
    }


    private void createLovListeners() {
        if (_panelController == null) {
            return;
        }
        ICarinaWidget overviewPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_OVERVIEW);
        if (overviewPowSelectionWidget != null) {

            overviewPowSelectionWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
                @Override
                protected void safeValueChanged(CarinaFormValueEvent inEvent) {
                    // Reads the widget's current value rather than the event payload.
                    Object value = overviewPowSelectionWidget.getValue();
                    List<Long> keys = getSelectedPowGkeys(value);
                    setPowSelectionForOverview(keys);
                }
            });
        }
    }

    /**
     * Parses each element's string form of an expected Object array, so {"12", 7L} becomes [12,
     * 7]; null gives an empty immutable list, a non-numeric element makes Long.valueOf throw
     * NumberFormatException, and a non-array value fails the cast.
     */
    private static List<Long> getSelectedPowGkeys(Object inValue) {
        List<Long> keys;
        if (inValue == null) {
            keys = ImmutableList.of();
        } else {
            keys = Arrays.stream(((Object[]) inValue))
                    .map(Object::toString)
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
        }
        return keys;
    }

    private void setPowSelectionForOverview(List<Long> inKeys){
        if(_panelController != null){
            _panelController.setSelectedPowGkeysForOverview(inKeys);
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(PowMonitorControlsFormController.class);
}
