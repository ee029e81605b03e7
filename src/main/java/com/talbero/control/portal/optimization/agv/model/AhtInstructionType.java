/*
 * Names an instruction type by its parts, one string per control-action category, each of which
 * must be a String constant declared on IAhtInstructionType. The flat name joins the parts in a
 * fixed category order and serves as gkey and name key, while the part map supports matching
 * against filter strings.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AhtInstructionType extends AbstractIndexableObject implements IAhtInstructionType {

    /**
     * Fixed order used to join name parts, independent of the map's iteration order; categories
     * missing from the map are skipped.
     */
    ControlActionTypeCategory[] _implicitOrdering = {ControlActionTypeCategory.ACTION, ControlActionTypeCategory.STATUS,
            ControlActionTypeCategory.ORDER, ControlActionTypeCategory.LOCATION, ControlActionTypeCategory.TRANSFER,
            ControlActionTypeCategory.ZONE};

    protected static void checkNameAndThrow(@NotNull String inName) {
        // Accepts a part only if it equals the value of a field declared on IAhtInstructionType;
        // an IllegalAccessException ends the scan and the part is rejected.
        for (Field f : IAhtInstructionType.class.getDeclaredFields())
            try {
                String value = (String) f.get(null);
                if (inName.equals(value)) {
                    return;
                }
            } catch (IllegalAccessException e) {
                break;
            }
        throw new IllegalArgumentException("invalid name for Agv Parking Type: " + inName);
    }

    public AhtInstructionType(Map<ControlActionTypeCategory, String> inStructuredName) {
        try {
            StringBuilder name = new StringBuilder(50);
            for (ControlActionTypeCategory category : _implicitOrdering) {
                final String namePart = inStructuredName.get(category);
                if (namePart != null) {
                    checkNameAndThrow(namePart);
                    name.append(namePart);
                }
            }
            _structure = inStructuredName;
            _name = name.toString();
        } catch (IllegalArgumentException e) {
            // Any rejected part is rethrown with the original exception's text appended to the
            // message.
            throw new IllegalArgumentException("Invalid name for Agv Intstruction Type " + e);
        }

    }

    public AhtInstructionType(String inName) {
        this(AhtControlActionType.splitAndCategorizeName(inName));
        // Rejects the input if the name rebuilt from its categorized parts is longer than the
        // input itself.
        if (_name == null || inName.length() < _name.length()) {
            throw new IllegalArgumentException("Invalid name for type: " + inName);
        }
    }

    @Override
    public @NotNull Serializable getGkey() {
        return _name;
    }

    @Override
    public @NotNull String getNameKey() {
        return _name;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder("AhtInstructionType{");
        sb.append("_index=").append(getIndex());
        sb.append(", _name='").append(_name).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public Map<ControlActionTypeCategory, String> getStructuredRepresentation() {
        return _structure;
    }

    @Override
    public boolean isMatchingAny(Collection<String> inFilter) {
        // True as soon as one part value is in the filter; an empty filter gives false.
        for (String s : getStructuredRepresentation().values()) {
            if (inFilter.contains(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMatchingAll(@NotNull Collection<String> inFilter) {
        // True only if every filter string is one of the part values, so an empty filter gives
        // true. Example: parts {Dispatch} match filter [Dispatch] but not [Dispatch, X].
        for (String s : inFilter) {
            if (getStructuredRepresentation().values().contains(s) == false) {
                return false;
            }
        }
        return true;
    }

    private final String _name;
    private final Map<ControlActionTypeCategory, String> _structure;
}
