package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.UnitCategoryEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.ScopedBizUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.HibernatingEntity;
import com.talbero.inventory.business.moves.WorkInstruction;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's unit yet to be determined (an empty of a type to be chosen): only what this module calls. */
public class TbdUnit extends HibernatingEntity implements Serializable {

    private Long _tbduGkey;
    private Facility _tbduFacility;
    private CarrierVisit _tbduObCv;
    private EquipType _tbduEquipType;
    private ScopedBizUnit _tbduLineOperator;
    private UnitCategoryEnum _tbduCategory;
    private String _containerargoEquipmentId;
    private final List<WorkInstruction> _tbduWiList = new ArrayList<>();

    /** @return a new stored empty to be determined, of the type and line, leaving on the carrier visit */
    public static TbdUnit createTbdEmpty(@Nullable final Facility inFacility, @Nullable final CarrierVisit inObCv, @Nullable final EquipType inEquipType,
                                         @Nullable final ScopedBizUnit inLineOperator, @Nullable final UnitCategoryEnum inCategory) {
        TbdUnit tbdu = new TbdUnit();
        tbdu._tbduFacility = inFacility;
        tbdu._tbduObCv = inObCv;
        tbdu._tbduEquipType = inEquipType;
        tbdu._tbduLineOperator = inLineOperator;
        tbdu._tbduCategory = inCategory;
        HibernateApi.getInstance().save(tbdu);
        return tbdu;
    }

    /** @return the gkey */
    public Long getTbduGkey() {
        return _tbduGkey;
    }

    /** Sets the gkey. */
    public void setTbduGkey(final Long inGkey) {
        _tbduGkey = inGkey;
    }

    /** @return the id of the equipment chosen, or null before one is */
    @Nullable
    public String getContainerargoEquipmentId() {
        return _containerargoEquipmentId;
    }

    /** @return the work instructions (the live list) */
    public List<WorkInstruction> getTbduWiList() {
        return _tbduWiList;
    }

    /** @return the first incomplete work instruction, or null */
    @Nullable
    public WorkInstruction getNextWorkInstruction() {
        for (WorkInstruction wi : _tbduWiList) {
            if (!wi.isWiMoveComplete()) {
                return wi;
            }
        }
        return null;
    }

    /** @return the primary key: the gkey */
    @Override
    public Serializable getPrimaryKey() {
        return _tbduGkey;
    }
}
