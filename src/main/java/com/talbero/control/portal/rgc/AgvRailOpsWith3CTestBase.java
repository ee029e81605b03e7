/*
 * Drives step-by-step rail AGV test cases: each call of execute first runs resolveParams to take
 * the step from "execute" and the other parameters into the answer map, and the answer is built
 * with convertParamsToDelimitedString. convertDelimitedStringToParamsString turns that answer into
 * the parameter elements of the next groovy invocation, so state passes between calls as text. The
 * gkeys of the CHEs, WIs, carry work assignment and unit visits are held as instance state between
 * steps, and the getters load the entities from them on every call. cleanUp clears that state and
 * purges the unit before a fresh run. The other helpers place CHEs, purge work assignments,
 * publish work-assignment events on the bus and assert the resulting states.
 */
package com.talbero.control.portal.rgc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.rail.business.api.RailManager;
import com.talbero.rail.business.entity.RailcarVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;

/**
 * Base of the rail AGV test cases with 3C. A case runs as a series of steps, one step a call of
 * {@link #execute}: the parameters of each call name the step to run under "execute", and the
 * answer carries them back with the next step, as "KEY:VALUE" pairs joined by '|'. The gkeys of the
 * CHEs, work instructions, work assignment and unit set up by earlier steps are kept here for the
 * later ones.
 */
public abstract class AgvRailOpsWith3CTestBase {

    private static final Logger LOGGER = Logger.getLogger(AgvRailOpsWith3CTestBase.class);

    /** The parameter that names the step to run. */
    private static final String EXECUTE_PARAM = "execute";
    /**
     * Separates pairs; values must not contain '|', since reading back splits on every '|'.
     */
    private static final String PAIR_DELIMITER = "|";
    /**
     * Only the first ':' of a pair splits key from value, so a value may contain ':' but a key may
     * not.
     */
    private static final String KEY_VALUE_DELIMITER = ":";
    /**
     * Half a second, the pause of sleepLittleBit.
     */
    private static final long LITTLE_BIT_MILLIS = 500L;

    /** The step this call runs. */
    protected String _execute;
    /** The parameters answered to this call, the next step among them. */
    protected Map<String, String> _params = new LinkedHashMap<String, String>();

    /**
     * The four protected gkeys may be set directly by subclasses; the private ones below change
     * only through their setters or cleanUp.
     */
    protected Serializable _carryWaGkey;
    protected Serializable _carryCheGkey;
    protected Serializable _fetchCheGkey;
    protected Serializable _putCheGkey;
    private Serializable _carryWiGkey;
    private Serializable _fetchWiGkey;
    private Serializable _ufvGkey;
    private Serializable _uyvGkey;

    /**
     * Runs the step named by the parameters.
     *
     * @return the parameters for the next call, as "KEY:VALUE" pairs joined by '|'
     */
    public abstract String execute(Map<String, String> inParams);

    /**
     * @return the id of the unit the case moves
     */
    protected abstract String getUnitNumber();

    /**
     * @return the yard position of the case's move
     */
    protected abstract String getYardMovePosition();

    /**
     * @return the id of the railcar of the case's move
     */
    protected abstract String getRailcar();

    /**
     * @return the slot on the railcar of the case's move
     */
    protected abstract String getRailcarSlot();

    /**
     * Takes the parameters of this call as the ones to answer. The step to run is taken from the
     * "execute" parameter, whatever its case; without one, the step set before stays.
     */
    protected void resolveParams(@Nullable final Map<String, String> inParams) {
        // A new map on every call, so pairs from an earlier call never reach this answer; even a
        // null input leaves it empty.
        _params = new LinkedHashMap<String, String>();
        if (inParams == null) {
            // With null input _execute keeps the step it had before.
            return;
        }
        for (Map.Entry<String, String> param : inParams.entrySet()) {
            // Example: {"Execute":"step2","a":"1"} sets _execute to "step2" and leaves only a=1 in
            // _params; the step is never copied into the answer, so the next step has to be added
            // with putParam.
            if (EXECUTE_PARAM.equalsIgnoreCase(param.getKey())) {
                _execute = param.getValue();
            } else {
                // LinkedHashMap keeps the received order, and a later putParam on an existing key
                // replaces the value but keeps its place.
                _params.put(param.getKey(), param.getValue());
            }
        }
    }

    /**
     * Sets a parameter of the answer, replacing any value it had.
     */
    protected void putParam(@NotNull final String inKey, @Nullable final String inValue) {
        _params.put(inKey, inValue);
    }

    /**
     * @return the value of the parameter, or null when it is not set
     */
    @Nullable
    protected String getParam(@NotNull final String inKey) {
        return _params.get(inKey);
    }

    /**
     * @return the parameters as "KEY:VALUE" pairs joined by '|', in the order they were set
     */
    @NotNull
    protected static String convertParamsToDelimitedString(@NotNull final Map<String, String> inParams) {
        // Example: {a=1, b=null} gives "a:1|b:"; a null value becomes empty text and nothing is
        // escaped.
        StringBuilder delimited = new StringBuilder();
        for (Map.Entry<String, String> param : inParams.entrySet()) {
            if (delimited.length() > 0) {
                delimited.append(PAIR_DELIMITER);
            }
            delimited.append(param.getKey()).append(KEY_VALUE_DELIMITER).append(param.getValue() == null ? "" : param.getValue());
        }
        return delimited.toString();
    }

    /**
     * Turns "KEY:VALUE" pairs joined by '|' into the parameter elements of a groovy invocation, one
     * {@code <parameter id="KEY" value="VALUE"/>} for each pair. A value may hold ':'; a pair
     * without one has an empty value.
     */
    @NotNull
    public static String convertDelimitedStringToParamsString(@NotNull final String inDelimitedString) {
        StringBuilder params = new StringBuilder();
        // The '|' is escaped because split takes a regex, where a bare '|' matches the empty
        // string and would split between every character; empty pairs from "a:1||b:2" or a leading
        // '|' are skipped.
        for (String pair : inDelimitedString.split("\\" + PAIR_DELIMITER)) {
            if (pair.isEmpty()) {
                continue;
            }
            // Example: "time:12:30" gives key "time" and value "12:30"; "flag" gives key "flag"
            // and an empty value.
            int split = pair.indexOf(KEY_VALUE_DELIMITER);
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            // Escaping keeps quotes, ampersands and angle brackets in keys or values from breaking
            // the attribute; each element ends with a newline.
            params.append(String.format("<parameter id=\"%s\" value=\"%s\"/>\n",
                    StringEscapeUtils.escapeXml(key), StringEscapeUtils.escapeXml(value)));
        }
        return params.toString();
    }

    /**
     * Starts the case afresh: forgets the gkeys of an earlier run and purges the case's unit.
     */
    protected void cleanUp() {
        // Every held gkey is cleared so no step of the new run reads an entity left from an
        // earlier run; later steps set them again.
        _carryWaGkey = null;
        _carryCheGkey = null;
        _fetchCheGkey = null;
        _putCheGkey = null;
        _carryWiGkey = null;
        _fetchWiGkey = null;
        _ufvGkey = null;
        _uyvGkey = null;
        // The unit is purged by the id the subclass gives, whether or not any gkey was held.
        ControlTestUtils.purgeUnit(getUnitNumber());
    }

    /**
     * @return the case's slot on its railcar, on the railcar's active visit
     */
    @NotNull
    protected LocPosition getPosOnRailCar() {
        // The railcar visit is looked up in the thread's facility, so the facility must be set on
        // the thread context before this runs.
        RailManager rm = (RailManager) Roastery.getBean("railManager");
        RailcarVisit railcarVisit = rm.findActiveRailcarVisit(ContextHelper.getThreadFacility(), getRailcar());
        return LocPosition.createRailcarPosition(railcarVisit, getRailcarSlot(), null);
    }

    /**
     * Places the CHE at the given yard position.
     *
     * @throws BizViolation if the yard position cannot be made
     */
    protected void resetCheLastKnownLocPos(@NotNull final Che inChe, @NotNull final String inYardPosition) throws BizViolation {
        // The position is built in the thread's yard with the BASIC40 equipment length.
        LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inYardPosition, null,
                EquipBasicLengthEnum.BASIC40, true);
        inChe.setCheLastKnownLocPos(position);
        // The update persists the new location so later steps reading the CHE see it.
        HibernateApi.getInstance().update(inChe);
    }

    /**
     * Deletes all work assignments of the CHE.
     */
    protected void purgeAllWorkAssignments(@NotNull final Serializable inCheGkey) {
        LOGGER.info("purgeAllWorkAssignments(" + inCheGkey + ")");
        // Deletes by query on the CHE gkey, then flushes so the deletion reaches the database
        // before the next step queries it.
        DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment");
        dq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_CHE, inCheGkey));
        HibernateApi.getInstance().deleteByDomainQuery(dq);
        HibernateApi.getInstance().flush();
    }

    /**
     * Takes the work assignment of the carry CHE on the carry WI as the carry work assignment.
     */
    protected void refreshCarryWa() {
        // Needs the carry CHE and carry WI gkeys set first; the test fails here when no work
        // assignment links them, otherwise its gkey is kept for assertCarryWaWiCheStates.
        WorkAssignment wa = ControlTestUtils.getWaForCheAndWi(getCarryChe(), getCarryWi());
        Assert.assertNotNull("No work assignment of the carry CHE on the carry WI", wa);
        _carryWaGkey = wa.getWorkassignmentGkey();
    }

    /**
     * @return a new field map for an event on the work assignment
     */
    @NotNull
    protected Map<MetafieldId, Serializable> handlerInputMap(@Nullable final Serializable inWorkAssignmentGkey) {
        // A mutable map, so callers may add fields before publishEvent; the gkey may be null.
        Map<MetafieldId, Serializable> fields = new HashMap<MetafieldId, Serializable>();
        fields.put(ArgoField.WORKASSIGNMENT_GKEY, inWorkAssignmentGkey);
        return fields;
    }

    /**
     * Publishes an event of the type on the work assignment named by the fields, through the event
     * bus.
     */
    protected void publishEvent(@NotNull final BusEventTypeEnum inEventType, @NotNull final Map<MetafieldId, Serializable> inFields) {
        // The event names entity "WorkAssignment" keyed by WORKASSIGNMENT_GKEY, so inFields must
        // hold that gkey, as handlerInputMap gives.
        BaseBusEvent event = new BaseBusEvent(ContextHelper.getThreadUserContext(), inEventType.getName(), "WorkAssignment",
                ArgoField.WORKASSIGNMENT_GKEY, inFields);
        IEventBusClient eventBusClient = (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
        LOGGER.debug(String.format("publishing event(%s)", event));
        // Published with an empty header map; the testing response handler takes the replies.
        eventBusClient.publish(event, new HashMap<>(), ControlTestUtils.getLoggingEventBusResponseHandlerForTesting());
    }

    /**
     * @return the position in the form of the ECI adapter, for an AGV; null when the adapter can't
     * transform it
     */
    @Nullable
    protected String generateEciPosition(@NotNull final LocPosition inPosition) {
        // The position is set under the WI from-slot field together with CHE kind AGV, and that
        // field is passed to the adapter transform, so it is transformed as an AGV from-position.
        MetafieldId positionField = InventoryBizMetafield.WI_FROM_POS_SLOT;
        ValueObject positionVao = new ValueObject(null);
        positionVao.setFieldValue(positionField, inPosition);
        positionVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.AGV);
        Object eciPosition = EciExtensionUtils.transformN4ToEci(
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"), positionField, positionVao);
        // Any result that is not a String, null included, gives null.
        return eciPosition instanceof String ? (String) eciPosition : null;
    }

    /**
     * Gives the event handlers a little time before the next step.
     */
    protected void sleepLittleBit() {
        try {
            Thread.sleep(LITTLE_BIT_MILLIS);
        } catch (InterruptedException inException) {
            // Sets the interrupt flag again so callers further up still see the interrupt; the
            // pause may then be shorter than half a second.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Asserts the status of the carry work assignment, the move stage of the carry WI and the job
     * step of the carry CHE.
     */
    public void assertCarryWaWiCheStates(@NotNull final WaStatusEnum inExpectedWaStatus, @NotNull final WiMoveStageEnum inExpectedWiMoveStage,
                                         @NotNull final CheJobStepStateEnum inExpectedCheJobStepState) {
        // The work assignment is read by its held gkey, so refreshCarryWa or setCarryWaGkey must
        // have run; the WI and CHE are loaded afresh through their getters.
        WorkAssignment carryWa = WorkAssignment.hydrate(_carryWaGkey);
        Assert.assertNotNull("No carry work assignment", carryWa);
        Assert.assertEquals("Failed for " + carryWa, inExpectedWaStatus, carryWa.getWorkassignmentStatusEnum());
        Assert.assertEquals("Failed for " + getCarryWi(), inExpectedWiMoveStage, getCarryWi().getWiMoveStage());
        Assert.assertEquals("Failed for " + getCarryChe(), inExpectedCheJobStepState, getCarryChe().getCheJobStepStateEnum());
    }

    /**
     * Each CHE getter loads from its held gkey on every call, so a step sees the state the
     * previous step persisted.
     */
    @NotNull
    public Che getCarryChe() {
        return HibernateApi.getInstance().load(Che.class, _carryCheGkey);
    }

    public void setCarryCheGkey(@NotNull final Serializable inCarryCheGkey) {
        _carryCheGkey = inCarryCheGkey;
    }

    @NotNull
    public Che getFetchChe() {
        return HibernateApi.getInstance().load(Che.class, _fetchCheGkey);
    }

    public void setFetchCheGkey(@NotNull final Serializable inFetchCheGkey) {
        _fetchCheGkey = inFetchCheGkey;
    }

    @NotNull
    public Che getPutChe() {
        return HibernateApi.getInstance().load(Che.class, _putCheGkey);
    }

    public void setPutCheGkey(@NotNull final Serializable inPutCheGkey) {
        _putCheGkey = inPutCheGkey;
    }

    public void setCarryWaGkey(@NotNull final Serializable inCarryWaGkey) {
        _carryWaGkey = inCarryWaGkey;
    }

    /**
     * Each WI and visit getter hydrates from its held gkey on every call, giving the latest
     * persisted state after each step.
     */
    public WorkInstruction getCarryWi() {
        return WorkInstruction.hydrate(_carryWiGkey);
    }

    public void setCarryWiGkey(@NotNull final Serializable inCarryWiGkey) {
        _carryWiGkey = inCarryWiGkey;
    }

    public WorkInstruction getFetchWi() {
        return WorkInstruction.hydrate(_fetchWiGkey);
    }

    public void setFetchWiGkey(@NotNull final Serializable inFetchWiGkey) {
        _fetchWiGkey = inFetchWiGkey;
    }

    public UnitFacilityVisit getUfv() {
        return UnitFacilityVisit.hydrate(_ufvGkey);
    }

    public void setUfvGkey(@NotNull final Serializable inUfvGkey) {
        _ufvGkey = inUfvGkey;
    }

    public UnitYardVisit getUyv() {
        return UnitYardVisit.hydrate(_uyvGkey);
    }

    public void setUyvGkey(@NotNull final Serializable inUyvGkey) {
        _uyvGkey = inUyvGkey;
    }
}
