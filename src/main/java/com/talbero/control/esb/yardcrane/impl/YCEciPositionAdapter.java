package com.talbero.control.esb.yardcrane.impl;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.eci.CommonEciPositionAdapter;
import com.talbero.control.eci.api.EciPosType;
import com.talbero.control.eci.api.IEciPositionLengthValidator;
import com.talbero.control.esb.yardcrane.YcBayType;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.persistence.hibernate.PersistenceTemplatePropagationRequired;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for the conversion of ECI positions into Navis ECI (N4) positions and vice versa. It is
 * unique to this Yard Crane implementation, but its design follows the template established by {@link CommonEciPositionAdapter}.
 * <p/>
 */

public class YCEciPositionAdapter extends CommonEciPositionAdapter {

    /**
     * The location to use when you do not know the yard crane's location.
     */
    public static final String YARD_CRANE_UNKNOWN_POSITION = "???";
    /**
     * These represent the base positions ECI locations, used for determining the ECI location type without full parsing
     */
    private String _bayType;
    private String _block;
    private String _bay;
    private String _cell;
    private String _tier;
    private String _cheId;

    /**
     * Constructor. Injects the yard crane position length validator, if one is configured.
     *
     * @param inUserContext  -- the user context
     * @param inRawPosition  -- the position is a string, such as ABC.HIWAY.TABLED
     */

    public YCEciPositionAdapter(@NotNull UserContext inUserContext, @Nullable String inRawPosition) {
        // The superclass stores the raw position and user context. Parsing happens later in
        // doParse.
        super(inUserContext, inRawPosition);

        // Inject the yard crane validator, if present
        if (PortalApplicationContext.containsBean(YardCranePositionValidator.BEAN_ID)) {
            IEciPositionLengthValidator eciPositionLengthValidator = (IEciPositionLengthValidator) PortalApplicationContext.getBean(YardCranePositionValidator.BEAN_ID);
            setEciPositionLengthValidator(eciPositionLengthValidator);
        }
    }



    @Override
    protected void doParse() {
        // parse() should only be called once per CommonEciLocationAdapter
        assert (!_parsed);

        // Marked before any work, so even a failed parse counts as done and a second call trips
        // the assertion.
        _parsed = true;

        // Every early return below leaves the type UNKNOWN.
        _eciPosType = EciPosType.UNKNOWN;

        if (_rawPosition == null || _rawPosition.isEmpty()) {
            // no location specified
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("ECI position(%s) could not be converted into an N4 position", _rawPosition));
            }

            setError();
            return;
        }

        // A string of only dots, such as "..", splits into zero elements.
        final String[] parts = _rawPosition.split("\\."); // will always break up into an array

        if (parts.length < 1) {
            setError();

            LOGGER.error(String.format("wrong number of elements(%s) received for ECI location(%s)", "zero", _rawPosition));
            return;
        }

        // Parsing hydrates the Yard, so it runs in a transaction, joining the caller's if one is
        // active. A BizViolation from length validation becomes an error state instead of
        // escaping.
        PersistenceTemplate pt = new PersistenceTemplatePropagationRequired(_userContext);

        pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                try {
                    parseLocationElements(parts);
                } catch (BizViolation bizViolation) { // can be a set of violations
                    LOGGER.error(String.format("error(s) encountered while parsing ECI location(%s): %s", _rawPosition, bizViolation));
                    setError();
                }
            }
        });
    }

    @Override
    protected void parseLocationElements(@NotNull String... inElements) throws BizViolation {
        assert (inElements.length > 0);

        List<String> positionElements = Arrays.asList(inElements);

        if (_eciPositionLengthValidator != null) {
            String validationComplaints = _eciPositionLengthValidator.getLengthValidationComplaints(inElements);
            if (validationComplaints != null) {
                throw BizViolation.create(ControlPropertyKeys.ECI_PROCESSING_ERROR, null, validationComplaints);
            }
        }

        // InPosition is "CheId.PositionType.Block.Bay/Row.Cell(Optional/Col)" , examples:
        // TL201.YARD:HIWAY.IB5.BHT
        // TL201.YARD.IB5.BLOCK.179.2
        // TL201.TABLE.IB5.TABLE.179.2.TL201.TABLE ; for simulation tables
        _cheId = positionElements.get(0);
        if (positionElements.size() < 2) {
            LOGGER.error(String.format("wrong number of elements(%d) received for ECI location(%s)", positionElements.size(), _rawPosition));
            setError();
            return;
        }
        // Element 1 is the bay type. It decides both the ECI position type and whether this is a
        // spreader or a yard position.
        _bayType = positionElements.get(1);

        try {
            // An unrecognized bay type throws IllegalArgumentException. It is treated as an error
            // with type UNKNOWN.
            _eciPosType = YcBayType.getEciPosType(_bayType);
        } catch (IllegalArgumentException e) {
            _eciPosType = EciPosType.UNKNOWN;

            // not a know type. Set an error
            setError();
            return;
        }

        // The yard comes from the YARD level of the user's scope. Without it, no location id can
        // be set.
        final Yard yard = Yard.hydrate(_userContext.getScopeCoordinate().getScopeLevelCoord(ArgoScope.YARD.intValue()));
        if (yard == null) {
            LOGGER.error(String.format("Unable to get yard for %s", _rawPosition));
            setError();
            return;
        }

        _locId = yard.getLocId();
        // A spreader position needs only the CHE id and type, so the slot becomes "cheId.posType"
        // and the remaining elements are ignored.
        if (YcPosition.isSpreaderPosition(_bayType)) {
            _locType = LocTypeEnum.YARD;
            _locSlot = String.format("%s.%s", _cheId, _eciPosType);
        } else {
            parseYardPosition(positionElements);
        }
    }

    @Override
    protected void parseYardPosition(@NotNull List<String> inElements) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("parsing YARD position(%s)", inElements));
        }

        // Four elements are required: che id, bay type, block and bay. Up to three optional ones
        // follow: cell, tier and slot on carriage. For example, "TL201.YARD.IB5.BLOCK.179.2" gives
        // block IB5, bay BLOCK, cell 179 and tier 2.
        int minimumNumberOfElements = 4;

        // Block type and table type have an extra base element when compared to container/yard.
        // There's also an additional optional base element for the simulated position if we're dealing with a simulated job.

        int maximumNumberOfElements = 7;

        if (!isElementVectorCorrectSize(inElements, minimumNumberOfElements, maximumNumberOfElements)) {
            setError();
            return;
        }

        _locType = LocTypeEnum.YARD;

        _block = inElements.get(2);
        _bay = inElements.get(3);

        if (inElements.size() > 4)
            _cell = inElements.get(4);

        if (inElements.size() > 5)
            _tier = inElements.get(5);

        if (inElements.size() > 6)
            _locSlotOnCarriage = inElements.get(6);

        // Cell and tier are null when absent.
        _locSlot = YcPosition.toNavisLocSlot(_bayType, _block, _bay, _cell, _tier, ContextHelper.getThreadUserContext());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("determined slot(%s) from blockName(%s) bay(%s) cell(%s) tier(%s)", _locSlot, _block, _bay, _cell, _tier));
        }

        // An empty slot means the elements could not be mapped to an N4 slot.
        if (_locSlot.isEmpty()) {
            setError();

            LOGGER.error(String.format("could not convert ECI location(%s) to an N4 position", _rawPosition));
        }
    }


    private static final Logger LOGGER = Logger.getLogger(YCEciPositionAdapter.class);
}
