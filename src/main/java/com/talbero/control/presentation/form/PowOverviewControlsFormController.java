/*
 * Connects three selection controls on an overview panel's form to the owning
 * PowOverviewPanelController: the overview POW selection, the ASC moves POW selection and the ASC
 * move kind selection. configure() finds the panel controller through the parent command's
 * "controller" attribute and, only if it is found, attaches a value listener to each widget that
 * exists. Each listener converts its widget's raw array value and calls the matching setter on the
 * panel controller. afterValuesAssigned() seeds the widgets from the point-of-work cache and the
 * move kind enumeration. The overview gets the POWs with a nonzero CHE id, the ASC moves selection
 * gets every POW matched by either cache query, and the move kind selection gets every move kind.
 */
package com.talbero.control.presentation.form;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.web.ArgoGuiMetafield;
import com.talbero.control.presentation.panel.PowOverviewPanelController;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * WebUI form controller for the pow overview panel controls. Provides the LOV listeners for
 * selection of points of work and move kinds.
 *
 */
public class PowOverviewControlsFormController extends FormController {

    /**
     * Null unless configure() found a PowOverviewPanelController on the parent command;
     * createLovListeners registers nothing while it is null, and all three setters check it before
     * forwarding.
     */
    private PowOverviewPanelController _panelController;

    @Override
    protected void configure() {
        super.configure();

        if (getAttribute("parent") != null) {
            IBaseCommand command = (IBaseCommand) getAttribute("parent");
            if (command != null) {
                Object controller = command.getAttribute("controller");
                if (controller instanceof PowOverviewPanelController) {
                    _panelController = (PowOverviewPanelController) controller;
                }
            }
        }
        // Listeners are registered only after the panel controller is resolved, since
        // createLovListeners bails out without it.
        createLovListeners();
    }

    @Override
    public void afterValuesAssigned() {
        super.afterValuesAssigned();

        UserContext userContext = FrameworkPresentationUtils.getUserContext();
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        // The POW cache supplies the entity collection that both queries below run against, so the
        // seeded selections reflect the cached state.
        ICacheBasedWorkFinder cacheBasedWorkFinder = (ICacheBasedWorkFinder) PortalApplicationContext.getBean("cacheBasedWorkFinder");
        IPointOfWorkCache powCache = cacheBasedWorkFinder.getPowCache(userContext);

        // Find all POWs bearing a CHE assignment in order to pre-populate the selection in the control.
        // This list is used to show all work on the given POWs on the overview panel.
        DomainQuery dq = QueryUtils.createDomainQuery("PointOfWork");
        // Keeps POWs whose CHE id is neither null nor 0, sorted ascending by CHE id.
        dq.addDqPredicate(PredicateFactory.conjunction()
                .add(PredicateFactory.isNotNull(ArgoField.POINTOFWORK_CHE_ID))
                .add(PredicateFactory.ne(ArgoField.POINTOFWORK_CHE_ID, 0L)))
                .addDqOrdering(Ordering.asc(ArgoField.POINTOFWORK_CHE_ID));
        List<ValueHolder> powValues = ICacheBasedFinder.findValuesByDomainQuery(userContext, messageCollector, dq, powCache.getCachedEntityMap().values());
        List<Long> powGkeysWithCheId = powValues.stream().filter(Objects::nonNull)
                .map(inValueHolder -> (Long) inValueHolder.getEntityPrimaryKey())
                .collect(Collectors.toList());

        //Pre-populate the selection for the overview panel
        ICarinaWidget overviewPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_OVERVIEW);
        if (overviewPowSelectionWidget != null) {
            overviewPowSelectionWidget.setValue(powGkeysWithCheId);
        }

        // Pre-populate the pow selection for the asc moves panel
        // These POWs include all POWs with CHE assignments and all POWs that have no CHE assignment at all
        ICarinaWidget ascMovesPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_ASC_MOVES);
        if (ascMovesPowSelectionWidget != null) {

            // This predicate (CHE id null or 0) is the exact complement of the first one, so each
            // cached POW satisfies exactly one of the two queries.
            dq = QueryUtils.createDomainQuery("PointOfWork");
            dq.addDqPredicate(PredicateFactory.disjunction()
                    .add(PredicateFactory.isNull(ArgoField.POINTOFWORK_CHE_ID))
                    .add(PredicateFactory.eq(ArgoField.POINTOFWORK_CHE_ID, 0L)))
                    .addDqOrdering(Ordering.asc(ArgoField.POINTOFWORK_CHE_ID));
            List<ValueHolder> powValuesNoCheId = ICacheBasedFinder.findValuesByDomainQuery(userContext, messageCollector, dq, powCache.getCachedEntityMap().values());
            List<Long> powGkeysNoCheId = powValuesNoCheId.stream().filter(Objects::nonNull)
                    .map(inValueHolder -> (Long) inValueHolder.getEntityPrimaryKey())
                    .collect(Collectors.toList());

            // The pre-populated value includes both POWs without CHE assignments and POWs with CHE assignments
            List<Long> allPowKeys = new ArrayList<>(powGkeysWithCheId);
            allPowKeys.addAll(powGkeysNoCheId);
            ascMovesPowSelectionWidget.setValue(allPowKeys);
        }

        // Pre-populate the move kind selection with all possible selections
        ICarinaWidget ascMoveKindsWidget = getFormWidget(ArgoGuiMetafield.POW_MONITTOR_ASC_MOVE_KINDS);
        if(ascMoveKindsWidget != null) {
            // Elements of getList() are cast to WiMoveKindEnum to read their keys, and the widget
            // receives every key, so all move kinds start selected.
            Object wiMoveKindKeys = WiMoveKindEnum.getList().stream()
                    .map(inWiMoveKind -> ((WiMoveKindEnum) inWiMoveKind).getKey())
                    .collect(Collectors.toList());
            ascMoveKindsWidget.setValue(wiMoveKindKeys);
        }

    }


    private void createLovListeners() {
        // Without a panel controller no listener is attached to any of the three widgets.
        if (_panelController == null) {
            return;
        }
        ICarinaWidget overviewPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_OVERVIEW);
        if (overviewPowSelectionWidget != null) {

            overviewPowSelectionWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
                @Override
                protected void safeValueChanged(CarinaFormValueEvent inEvent) {
                    Object value = overviewPowSelectionWidget.getValue();
                    List<Long> keys = getSelectedPowGkeys(value);
                    setPowSelectionForOverview(keys);
                }
            });
        }

        ICarinaWidget ascMovesPowSelectionWidget = getFormWidget(ArgoGuiMetafield.POW_MONITOR_POW_SELECTION_FOR_ASC_MOVES);
        if (ascMovesPowSelectionWidget != null) {

            // Follows the overview listener's pattern but routes keys to the moves panel setter,
            // so the two POW selections are tracked separately on the panel controller.
            ascMovesPowSelectionWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
                @Override
                protected void safeValueChanged(CarinaFormValueEvent inEvent) {
                    Object value = ascMovesPowSelectionWidget.getValue();
                    List<Long> keys = getSelectedPowGkeys(value);
                    setPowSelectionForAscMovesPanel(keys);
                }
            });
        }

        ICarinaWidget ascMovesMoveKindWidget = getFormWidget(ArgoGuiMetafield.POW_MONITTOR_ASC_MOVE_KINDS);
        if (ascMovesMoveKindWidget != null) {
            ascMovesMoveKindWidget.addFormValueListener(new AbstractCarinaFormValueListener() {
                @Override
                protected void safeValueChanged(CarinaFormValueEvent inEvent) {
                    // Move kinds are passed on as key strings and are not parsed like the POW
                    // keys.
                    Object value = ascMovesMoveKindWidget.getValue();
                    List<String> keys = getSelectedMoveKinds(value);
                    setMoveKindSelection(keys);
                }
            });
        }

    }

    /**
     * Parses each element's string form of an expected Object array, so {"12", 7L} gives [12, 7];
     * null yields an empty immutable list, a non-numeric element makes Long.valueOf throw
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

    /**
     * Keeps each element's toString() unchanged, so a selection of two move kind keys yields those
     * two strings; null yields an empty immutable list and a non-array value fails the cast.
     */
    private static List<String> getSelectedMoveKinds(Object inValue) {
        List<String> keys;
        if (inValue == null) {
            keys = ImmutableList.of();
        } else {
            keys = Arrays.stream(((Object[]) inValue))
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }
        return keys;
    }


    /**
     * Each of the three setters forwards only when a panel controller was resolved and is a no-op
     * otherwise.
     */
    private void setPowSelectionForOverview(List<Long> inKeys){
        if(_panelController != null){
            _panelController.setSelectedPowGkeysForOverview(inKeys);
        }
    }

    private void setPowSelectionForAscMovesPanel(List<Long> inKeys){
        if(_panelController != null){
            _panelController.setSelectedPowGkeysForMovesPanel(inKeys);
        }
    }

    private void setMoveKindSelection(List<String> inMoveKindKeys){
        if(_panelController != null){
            _panelController.setSelectedWiMoveKinds(inMoveKindKeys);
        }
    }


    private static final Logger LOGGER = Logger.getLogger(PowOverviewControlsFormController.class);
}
