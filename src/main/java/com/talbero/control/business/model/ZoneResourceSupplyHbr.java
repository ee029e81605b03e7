/*
 * Holds the persistent fields of a zone resource supply record as a HibernatingEntity subclass: a
 * Long gkey as primary key, zone and resource-group strings, a CheKindEnum, a period start and
 * end, integer counts, a last run time, creator fields and the owning yard. Identity rests on the
 * gkey alone, since getPrimaryKey, equals and hashCode all read it. ZoneResourceSupply extends
 * this class with a factory that fills in the yard.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

public abstract class ZoneResourceSupplyHbr extends HibernatingEntity implements Serializable
{

    /**
     * Returns the gkey, so an instance has a null primary key until a gkey is set.
     */
    @Override
    public Serializable getPrimaryKey()
    {
        return getZrsGkey();
    }

    /**
     * Equality compares gkeys only and accepts any ZoneResourceSupplyHbr subclass; an instance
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
        Object id = getZrsGkey();
        if ( id == null )
        {
            return false;
        }
        if ( !( other instanceof ZoneResourceSupplyHbr ) )
        {
            return false;
        }
        ZoneResourceSupplyHbr that = (ZoneResourceSupplyHbr) other;
        return id.equals( that.getZrsGkey() );
    }

    /**
     * Falls back to the identity hash while the gkey is null, so the hash changes once a gkey is
     * set; an instance added to a hash-based collection before then may not be found afterwards.
     */
    @Override
    public int hashCode()
    {
        Object id = getZrsGkey();
        return( id == null ) ? System.identityHashCode( this ) : id.hashCode();
    }

    public Long getZrsGkey()
    {
        return zrsGkey;
    }

    public void setZrsGkey( Long zrsGkey )
    {
        this.zrsGkey = zrsGkey;
    }

    public String getZrsZoneId()
    {
        return zrsZoneId;
    }

    public void setZrsZoneId( String zrsZoneId )
    {
        this.zrsZoneId = zrsZoneId;
    }

    public String getZrsResourceGroup()
    {
        return zrsResourceGroup;
    }

    public void setZrsResourceGroup( String zrsResourceGroup )
    {
        this.zrsResourceGroup = zrsResourceGroup;
    }

    public CheKindEnum getZrsCheKindEnum()
    {
        return zrsCheKindEnum;
    }

    public void setZrsCheKindEnum( CheKindEnum zrsCheKindEnum )
    {
        this.zrsCheKindEnum = zrsCheKindEnum;
    }

    public Date getZrsPeriodStart()
    {
        return zrsPeriodStart;
    }

    public void setZrsPeriodStart( Date zrsPeriodStart )
    {
        this.zrsPeriodStart = zrsPeriodStart;
    }

    public Date getZrsPeriodEnd()
    {
        return zrsPeriodEnd;
    }

    public void setZrsPeriodEnd( Date zrsPeriodEnd )
    {
        this.zrsPeriodEnd = zrsPeriodEnd;
    }

    public Integer getZrsAllocatedCount()
    {
        return zrsAllocatedCount;
    }

    public void setZrsAllocatedCount( Integer zrsAllocatedCount )
    {
        this.zrsAllocatedCount = zrsAllocatedCount;
    }

    public Integer getZrsSupplyCount()
    {
        return zrsSupplyCount;
    }

    public void setZrsSupplyCount( Integer zrsSupplyCount )
    {
        this.zrsSupplyCount = zrsSupplyCount;
    }

    public Integer getZrsExcessSupplyCount()
    {
        return zrsExcessSupplyCount;
    }

    public void setZrsExcessSupplyCount( Integer zrsExcessSupplyCount )
    {
        this.zrsExcessSupplyCount = zrsExcessSupplyCount;
    }

    public Integer getZrsZoneCapacity()
    {
        return zrsZoneCapacity;
    }

    public void setZrsZoneCapacity( Integer zrsZoneCapacity )
    {
        this.zrsZoneCapacity = zrsZoneCapacity;
    }

    public Date getZrsLastRunTime()
    {
        return zrsLastRunTime;
    }

    public void setZrsLastRunTime( Date zrsLastRunTime )
    {
        this.zrsLastRunTime = zrsLastRunTime;
    }

    public String getZrsCreator()
    {
        return zrsCreator;
    }

    public void setZrsCreator( String zrsCreator )
    {
        this.zrsCreator = zrsCreator;
    }

    public Date getZrsCreated()
    {
        return zrsCreated;
    }

    public void setZrsCreated( Date zrsCreated )
    {
        this.zrsCreated = zrsCreated;
    }

    public Yard getZrsYard()
    {
        return zrsYard;
    }

    /**
     * ZoneResourceSupply.createZoneResourceSupply sets this from the thread's yard.
     */
    public void setZrsYard( Yard zrsYard )
    {
        this.zrsYard = zrsYard;
    }

    /**
     * Setters store values as given, with no checks, and the Date fields keep the caller's object
     * rather than a copy.
     */
    private Long zrsGkey;
    private String zrsZoneId;
    private String zrsResourceGroup;
    private CheKindEnum zrsCheKindEnum;
    private Date zrsPeriodStart;
    private Date zrsPeriodEnd;
    private Integer zrsAllocatedCount;
    private Integer zrsSupplyCount;
    private Integer zrsExcessSupplyCount;
    private Integer zrsZoneCapacity;
    private Date zrsLastRunTime;
    private String zrsCreator;
    private Date zrsCreated;
    private Yard zrsYard;

}
