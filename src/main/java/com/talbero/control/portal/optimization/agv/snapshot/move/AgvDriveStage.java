/*
 * Represents a drive stage by a name that must equal one of the string constants declared on
 * IAgvDriveStage; that name serves as both gkey and name key. Two shared instances, "Fetch" and
 * "Put", are created when the class loads.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;

public class AgvDriveStage extends AbstractIndexableObject  implements IAgvDriveStage {

    /**
     * These initialisers run the name check, so if either name were not among the constants,
     * loading the class would fail with ExceptionInInitializerError.
     */
    public static final AgvDriveStage RECEIVE_STAGE = new AgvDriveStage( "Fetch" );
    public static final AgvDriveStage DELIVER_STAGE = new AgvDriveStage( "Put" );

    /**
     * Same reflective scan as in the action type: the name must equal a static field value of
     * IAgvDriveStage, and an access failure ends the scan with rejection.
     */
    protected static void checkNameAndThrow( @NotNull String inName ) {
        Field[] fields = IAgvDriveStage.class.getDeclaredFields();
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
        throw new IllegalArgumentException( "invalid name for Agv Drive Stage: " + inName );
    }



    public AgvDriveStage( String inName ) {
        checkNameAndThrow( inName );
        this._name = inName;
    }


    @Override
    public @NotNull Serializable getGkey() {
        return _name;
    }

    @Override
    public @NotNull String getNameKey() {
        return _name;
    }

    private final String _name;

    @Override
    public String toString() {
        return "AgvDriveStage{" +
                "_index=" + getIndex() +
                ", _name='" + _name + '\'' +
                '}';
    }
}
