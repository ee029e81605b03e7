package com.talbero.vessel.business.operation;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/** Stand-in for the host platform's vessel class: only what this module calls. */
public class VesselClass extends HibernatingEntity {

    private Long _vesclassGkey;
    private String _vesclassId;
    private String _vesclassName;
    private VesselTypeEnum _vesclassVesselType;
    private AbstractBin _vesclassBinModel;
    private Long _vesclassLoaCm;

    /** @return the stored VesselClass entities */
    @NotNull
    static java.util.List<VesselClass> findAll() {
        java.util.List<VesselClass> result = new java.util.ArrayList<>();
        for (Object found : HibernateApi.getInstance().findEntitiesByDomainQuery(QueryUtils.createDomainQuery("VesselClass"))) {
            result.add((VesselClass) found);
        }
        return result;
    }

    /** @return the stored vessel class with the given id, or null */
    @Nullable
    public static VesselClass findVesselClassById(@Nullable final String inId) {
        for (VesselClass vesselClass : findAll()) {
            if (inId != null && inId.equals(vesselClass.getVesclassId())) {
                return vesselClass;
            }
        }
        return null;
    }

    /** @return a new stored vessel class */
    @NotNull
    public static VesselClass createVesselClass(@NotNull final String inId, @Nullable final String inName, @Nullable final VesselTypeEnum inType) {
        VesselClass vesselClass = new VesselClass();
        vesselClass.setVesclassId(inId);
        vesselClass.setVesclassName(inName);
        vesselClass.setVesclassVesselType(inType);
        HibernateApi.getInstance().save(vesselClass);
        return vesselClass;
    }

    /** @return the vessel class with the given id, made when there is none */
    @NotNull
    public static VesselClass findOrCreateVesselClass(@NotNull final String inId, @Nullable final String inName, @Nullable final VesselTypeEnum inType) {
        VesselClass vesselClass = findVesselClassById(inId);
        return vesselClass != null ? vesselClass : createVesselClass(inId, inName, inType);
    }

    /** Sets the bin model. */
    public void updateBinModel(@Nullable final AbstractBin inBinModel) {
        setVesclassBinModel(inBinModel);
    }

    /** Sets the length overall in centimetres. */
    public void updateVesclassLoaCm(@Nullable final Long inLoaCm) {
        setVesclassLoaCm(inLoaCm);
    }

    @Override
    public Serializable getPrimaryKey() {
        return _vesclassGkey;
    }

    /** @return the vesclass gkey */
    public Long getVesclassGkey() {
        return _vesclassGkey;
    }

    /** Sets the vesclass gkey. */
    public void setVesclassGkey(final Long inValue) {
        _vesclassGkey = inValue;
    }

    /** @return the vesclass id */
    public String getVesclassId() {
        return _vesclassId;
    }

    /** Sets the vesclass id. */
    public void setVesclassId(final String inValue) {
        _vesclassId = inValue;
    }

    /** @return the vesclass name */
    public String getVesclassName() {
        return _vesclassName;
    }

    /** Sets the vesclass name. */
    public void setVesclassName(final String inValue) {
        _vesclassName = inValue;
    }

    /** Sets the vesclass vessel type. */
    public void setVesclassVesselType(final VesselTypeEnum inValue) {
        _vesclassVesselType = inValue;
    }

    /** @return the vesclass bin model */
    public AbstractBin getVesclassBinModel() {
        return _vesclassBinModel;
    }

    /** Sets the vesclass bin model. */
    public void setVesclassBinModel(final AbstractBin inValue) {
        _vesclassBinModel = inValue;
    }

    /** @return the vesclass loa cm */
    public Long getVesclassLoaCm() {
        return _vesclassLoaCm;
    }

    /** Sets the vesclass loa cm. */
    public void setVesclassLoaCm(final Long inValue) {
        _vesclassLoaCm = inValue;
    }
}
