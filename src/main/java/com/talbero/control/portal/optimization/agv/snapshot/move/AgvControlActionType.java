/*
 * Models a control action type as a map from category to name fragment, plus a name built by
 * joining those fragments. A raw name is first split by searching it, without regard to case, for
 * each category's registered values. Each fragment is then checked against the string constants
 * declared on IAgvControlActionType and appended in the fixed IMPLICIT_ORDERING order. Instances
 * are matched against string filters through the map's values, and scored against another type by
 * summing per-category fitness scores.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AgvControlActionType extends AbstractIndexableObject  implements IAgvControlActionType {

    /**
     * Accepts the name only when it equals the value of some field declared on
     * IAgvControlActionType, read with get(null) because interface fields are static. An
     * IllegalAccessException ends the scan early, so the name is then rejected like any unmatched
     * name.
     */
    protected static void checkNameAndThrow( @NotNull String inName )
            throws IllegalArgumentException {
        Field[] fields = IAgvControlActionType.class.getDeclaredFields();
        for ( Field theField : fields ) {
            try {
                String theValue = (String) theField.get( null );
                if ( inName.equals( theValue ) ) {
                    return;
                }
            } catch ( IllegalAccessException e ) {
                break;
            }
        }
        throw new IllegalArgumentException( "Unsupported value: " + inName );
    }

    /**
     * For each category, keeps the first registered value found anywhere in the upper-cased name,
     * so one name can yield parts for several categories. Because the inner loop breaks on the
     * first hit, a category listing "X" before "XY" maps "AXYB" to "X". A name matching no
     * category throws instead of returning an empty map.
     */
    public static Map<ControlActionTypeCategory, String> splitAndCategorizeName( @NotNull String inName ) {
        Map<ControlActionTypeCategory, String> result = new HashMap<>();
        for ( ControlActionTypeCategory category : ControlActionTypeCategory.values() ) {
            for ( String nameCandidate : category.getRegisteredValuesList() ) {
                if ( inName.toUpperCase().contains( nameCandidate.toUpperCase() ) ) {
                    result.put( category, nameCandidate);
                    break;
                }
            }
        }


        if ( !result.isEmpty() )
            return result;
        throw new IllegalArgumentException( "Invalid name for type: " + inName );

    }

    /**
     * True as soon as one category part is in the filter; an empty filter always gives false.
     */
    @Override
    public boolean isMatchingAny( @NotNull Collection<String> inFilter ) {
        for ( String s : getStructuredRepresentation().values() ) {
            if ( inFilter.contains( s ) )
                return true;
        }
        return false;
    }

    /**
     * Every filter string must appear among the category parts; an empty filter gives true.
     */
    @Override
    public boolean isMatchingAll( @NotNull Collection<String> inFilter ) {
        for ( String filter : inFilter ) {
            if ( !getStructuredRepresentation().values().contains( filter ) )
                return false;
        }
        return true;
    }

    /**
     * The stored name is rebuilt from the matched fragments in IMPLICIT_ORDERING order, so it can
     * differ from inName in case, order and any unmatched text.
     */
    public AgvControlActionType( String inName ) {
        this( splitAndCategorizeName( inName ) );

    }


    /**
     * The map is stored by reference, so later changes made by the caller show through
     * getStructuredRepresentation. Categories missing from IMPLICIT_ORDERING stay in the map but
     * add nothing to the name.
     */
    public AgvControlActionType( Map<ControlActionTypeCategory, String > inStructuredName ) {


        try {
            StringBuilder sb = new StringBuilder( 50 );
            // Walking the fixed ordering rather than the map gives two maps holding the same
            // entries the same name, whatever their insertion order.
            for ( ControlActionTypeCategory category : IMPLICIT_ORDERING ) {
                String namePart = inStructuredName.get( category );
                if ( namePart != null ) {
                    checkNameAndThrow( namePart );
                    sb.append( namePart );
                }
            }

            this._structure = inStructuredName;
            this._name = sb.toString();

        } catch ( IllegalArgumentException e ) {
            // The original exception's text is carried in the new message, but it is not attached
            // as the cause.
            throw new IllegalArgumentException( "Invalid name for Control Action Type " + e );
        }
    }

    /**
     * Every category is scored, including those absent from either type, for which the category
     * receives null parts.
     */
    @Override
    public int getFitnessScore( @NotNull IAgvControlActionType inAgvControlActionType ) {
        int score = 0;

        //for each category
        for ( ControlActionTypeCategory category : ControlActionTypeCategory.values() ) {
            String self = getStructuredRepresentation().get( category );
            String that = inAgvControlActionType.getStructuredRepresentation().get( category );
            score += category.getFitnessScore(self, that );
        }
        return score;
    }


    /**
     * Gkey and name key are both the joined name, so two types built from the same parts share one
     * key.
     */
    @Override
    public @NotNull
    Serializable getGkey() {
        return _name;
    }

    @Override
    public @NotNull
    String getNameKey() {
        return _name;
    }

    private final String _name;
    private final Map<ControlActionTypeCategory, String> _structure;

    @Override
    public String toString() {
        return "AgvControlActionType{" +
                "_index=" + getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }

    @Override
    public Map<ControlActionTypeCategory, String> getStructuredRepresentation() {
        return _structure;
    }

    private static final ControlActionTypeCategory [] IMPLICIT_ORDERING = {
            ControlActionTypeCategory.ACTION,
            ControlActionTypeCategory.STATUS,
            ControlActionTypeCategory.ORDER,
            ControlActionTypeCategory.LOCATION,
            ControlActionTypeCategory.TRANSFER,
            ControlActionTypeCategory.ZONE};

}
