/*
 * Holds the persistent fields of a zone visit appointment as a HibernatingEntity subclass: a Long
 * gkey as primary key, a zone id and block gkey, a resource group and CheKindEnum, a visit type
 * and WaMovePurposeEnum, links to a Ufv, a Che and an instruction, an appointment window with a
 * preferred time, a last run time, creator fields and the owning yard. Identity rests on the gkey
 * alone, since getPrimaryKey, equals and hashCode all read it. ZoneVisitAppointment extends this
 * class with a factory that fills in the yard.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

public abstract class ZoneVisitAppointmentHbr extends HibernatingEntity implements Serializable
{




    /**
     * Returns the gkey, so an instance has a null primary key until a gkey is set.
     */
    @Override
    public Serializable getPrimaryKey()
    {
        return getZvaGkey();
    }



    /**
     * Equality compares gkeys only and accepts any ZoneVisitAppointmentHbr subclass; an instance
     * with no gkey equals only itself, so two instances without gkeys and with identical fields
     * are still unequal.
     */
    @Override
    public boolean equals( Object other )
    {
        if ( this == other )
        {
            return true;
        }
        Object id = getZvaGkey();
        if ( id == null )
        {
            return false;
        }
        if ( !( other instanceof ZoneVisitAppointmentHbr ) )
        {
            return false;
        }
        ZoneVisitAppointmentHbr that = (ZoneVisitAppointmentHbr) other;
        return id.equals( that.getZvaGkey() );
    }

    /**
     * Falls back to the identity hash while the gkey is null, so the hash changes once a gkey is
     * set; an instance added to a hash-based collection before then may not be found afterwards.
     */
    @Override
    public int hashCode()
    {
        Object id = getZvaGkey();
        return( id == null ) ? System.identityHashCode( this ) : id.hashCode();
    }

    public Long getZvaGkey()
    {
        return zvaGkey;
    }

    public void setZvaGkey( Long zvaGkey )
    {
        this.zvaGkey = zvaGkey;
    }

    public String getZvaZoneId()
    {
        return zvaZoneId;
    }

    public void setZvaZoneId( String zvaZoneId )
    {
        this.zvaZoneId = zvaZoneId;
    }

    public Long getZvaBlockGkey()
    {
        return zvaBlockGkey;
    }

    public void setZvaBlockGkey( Long zvaBlockGkey )
    {
        this.zvaBlockGkey = zvaBlockGkey;
    }

    public String getZvaResourceGroup()
    {
        return zvaResourceGroup;
    }

    public void setZvaResourceGroup( String zvaResourceGroup )
    {
        this.zvaResourceGroup = zvaResourceGroup;
    }

    public CheKindEnum getZvaCheKindEnum()
    {
        return zvaCheKindEnum;
    }

    public void setZvaCheKindEnum( CheKindEnum zvaCheKindEnum )
    {
        this.zvaCheKindEnum = zvaCheKindEnum;
    }

    public String getZvaVisitType()
    {
        return zvaVisitType;
    }

    public void setZvaVisitType( String zvaVisitType )
    {
        this.zvaVisitType = zvaVisitType;
    }

    public WaMovePurposeEnum getZvaMovePurposeEnum()
    {
        return zvaMovePurposeEnum;
    }

    public void setZvaMovePurposeEnum( WaMovePurposeEnum zvaMovePurposeEnum )
    {
        this.zvaMovePurposeEnum = zvaMovePurposeEnum;
    }

    public Long getZvaUfvGkey()
    {
        return zvaUfvGkey;
    }

    public void setZvaUfvGkey( Long zvaUfvGkey )
    {
        this.zvaUfvGkey = zvaUfvGkey;
    }

    public Long getZvaCheGkey()
    {
        return zvaCheGkey;
    }

    public void setZvaCheGkey( Long zvaCheGkey )
    {
        this.zvaCheGkey = zvaCheGkey;
    }

    public Long getZvaInstructionGkey()
    {
        return zvaInstructionGkey;
    }

    public void setZvaInstructionGkey( Long zvaInstructionGkey )
    {
        this.zvaInstructionGkey = zvaInstructionGkey;
    }

    public String getZvaResourceEntity()
    {
        return zvaResourceEntity;
    }

    public void setZvaResourceEntity( String zvaResourceEntity )
    {
        this.zvaResourceEntity = zvaResourceEntity;
    }

    /**
     * The start, end and preferred time are stored independently; nothing here orders them or
     * checks that the preferred time falls inside the window.
     */
    public Date getZvaAppointmentStart()
    {
        return zvaAppointmentStart;
    }

    public void setZvaAppointmentStart( Date zvaAppointmentStart )
    {
        this.zvaAppointmentStart = zvaAppointmentStart;
    }

    public Date getZvaAppointmentEnd()
    {
        return zvaAppointmentEnd;
    }

    public void setZvaAppointmentEnd( Date zvaAppointmentEnd )
    {
        this.zvaAppointmentEnd = zvaAppointmentEnd;
    }

    public Date getZvaPreferredTime()
    {
        return zvaPreferredTime;
    }

    public void setZvaPreferredTime( Date zvaPreferredTime )
    {
        this.zvaPreferredTime = zvaPreferredTime;
    }

    public Date getZvaLastRunTime()
    {
        return zvaLastRunTime;
    }

    public void setZvaLastRunTime( Date zvaLastRunTime )
    {
        this.zvaLastRunTime = zvaLastRunTime;
    }

    public String getZvaCreator()
    {
        return zvaCreator;
    }

    public void setZvaCreator( String zvaCreator )
    {
        this.zvaCreator = zvaCreator;
    }

    public Date getZvaCreated()
    {
        return zvaCreated;
    }

    public void setZvaCreated( Date zvaCreated )
    {
        this.zvaCreated = zvaCreated;
    }

    public Yard getZvaYard()
    {
        return zvaYard;
    }

    /**
     * ZoneVisitAppointment.createZoneVisitAppointment sets this from the thread's yard.
     */
    public void setZvaYard( Yard zvaYard )
    {
        this.zvaYard = zvaYard;
    }

    /**
     * Setters store values as given, with no checks, and the Date fields keep the caller's object
     * rather than a copy.
     */
    private Long zvaGkey;
    private String zvaZoneId;
    /**
     * The block, Ufv, Che and instruction links are held as bare Long keys rather than entity
     * references, unlike the yard, so this class neither loads nor checks the rows they point to.
     */
    private Long zvaBlockGkey;
    private String zvaResourceGroup;
    private CheKindEnum zvaCheKindEnum;
    private String zvaVisitType;
    private WaMovePurposeEnum zvaMovePurposeEnum;
    private Long zvaUfvGkey;
    private Long zvaCheGkey;
    private Long zvaInstructionGkey;
    private String zvaResourceEntity;
    private Date zvaAppointmentStart;
    private Date zvaAppointmentEnd;
    private Date zvaPreferredTime;
    private Date zvaLastRunTime;
    private String zvaCreator;
    private Date zvaCreated;
    private Yard zvaYard;

}
