package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the semantic information and derivative properties, from our understanding of the AGVS Instruction.
 * 
 *
 */
public class AgvInstructionType extends AbstractIndexableObject implements IAgvInstructionType {

    /**
     * Accepts a name only if it equals a String constant declared on IAgvInstructionType, which is
     * read reflectively. An IllegalAccessException ends the search, and the name is then rejected.
     */
    protected static void checkNameAndThrow(@NotNull String inName){
        //accept only names declared as constants on IAgvInstructionType
        for (Field f : IAgvInstructionType.class.getDeclaredFields()){
        	String value;
            try {
                value = (String) f.get(null);
                if (inName.equals(value)){
                    return;
                }
            } catch (IllegalAccessException e) {
                break;
            }
        }
        throw new IllegalArgumentException("invalid name for Agv Parking Type: " + inName);
    }

    /**
     * @param inStructuredName {@link AgvControlActionType#splitAndCategorizeName} output
     */
	public AgvInstructionType(Map<ControlActionTypeCategory, String> inStructuredName) {
        // Name parts are checked and appended in _implicitOrdering order, whatever the map's
        // order. With ACTION "X" and ZONE "Y" the name is "XY". Categories missing from the map
        // add nothing, though the whole map is kept as the structure.
        try{
            StringBuilder name = new StringBuilder(50);
            for (ControlActionTypeCategory category : _implicitOrdering){
                String namePart = inStructuredName.get(category);
                if (namePart != null){
                    checkNameAndThrow(namePart);
                    name.append(namePart);
                }
            }
            _structure = inStructuredName;
            _name = name.toString();
        } catch (IllegalArgumentException e){
            // Any invalid part surfaces as one IllegalArgumentException that carries the original
            // exception's text.
            throw new IllegalArgumentException("Invalid name for Agv Intstruction Type " + e );
        }
    }
    public AgvInstructionType(String inName){
        this(AgvControlActionType.splitAndCategorizeName(inName));
    }

    /**
     * To make the name key and the name concrete, it is make defensive to define our concrete class' getGkey()
     * with a @NotNull annotation, since this class is going to be used in collection core code.
     *
     * @return @NotNull GKey.
     */
    @Override
    @NotNull
    public Serializable getGkey() {
        // Gkey and name key are both the concatenated name, so two types built from the same parts
        // share one key.
        return _name;
    }

    /**
     * A @NotNull name key, since this class is going to be used in collection core code.
     *
     * @return Name.
     */
    @Override
    @NotNull
    public String getNameKey() {

        return _name;
    }
    @Override
    public String toString() {
        return "AgvInstructionType{" +
                "_index=" + getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }

    @Override
    public Map<ControlActionTypeCategory, String> getStructuredRepresentation() {
        return _structure;
    }

    @Override
    public boolean isMatchingAny(Collection<String> inFilter) {
        // True if any structured part occurs in the filter; an empty filter gives false.
        for (String s : getStructuredRepresentation().values()){
            if (inFilter.contains(s)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMatchingAll(@NotNull Collection<String> inFilter) {
    	// True only if every filter entry is one of the structured parts; an empty filter gives
    	// true.
    	for (String s: inFilter){
    		if (!getStructuredRepresentation().values().contains(s)){
    			return false;
    		}
    	}
    	return true;
    }

    // order in which the name parts are concatenated into the name
    ControlActionTypeCategory[] _implicitOrdering = new ControlActionTypeCategory[]{ControlActionTypeCategory.ACTION, ControlActionTypeCategory.STATUS, ControlActionTypeCategory.ORDER, ControlActionTypeCategory.LOCATION, ControlActionTypeCategory.TRANSFER, ControlActionTypeCategory.ZONE };

    private final String _name;
    private final Map<ControlActionTypeCategory, String> _structure;
}
