/*
 * Persistent state of a CheSwap record, kept as plain fields that are read and written through
 * getters and setters. It stores the swap's status, note and audit stamps, and the yard. For the
 * from-Che and to-Che it keeps an old and a new work assignment, and for the related Che a new one
 * only. Identity rests on the gkey alone: getPrimaryKey, equals and hashCode all read it through
 * getCswGkey. The class is abstract, so instances exist only as subclasses.
 */
package com.talbero.control.business.model;

import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.framework.persistence.HibernatingEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * API: A proxy for CheSwap
 */
public abstract class CheSwapHbr extends HibernatingEntity implements Serializable {
    //Attributes
    private Long cswGkey;
    /**
     * The related Wi is held only as its gkey, and the related unit only by its id string, unlike
     * the entity references below.
     */
    private Long cswRelatedWiGkey;
    private String cswRelatedUnitId;
    private CheSwapStatusEnum cswStatus;
    private String cswNote;
    /**
     * These four audit stamps are only stored here; nothing in this class fills them in.
     */
    private Date cswCreated;
    private String cswCreator;
    private Date cswChanged;
    private String cswChanger;

    //References
    private Yard cswYard;
    private Che cswFromChe;
    private WorkAssignment cswFromCheOldWa;
    private WorkAssignment cswFromCheNewWa;
    private Che cswToChe;
    private WorkAssignment cswToCheOldWa;
    /**
     * CheSwapAgvDispatchAction.hasToCheNewWorkAssignment compares a dispatch's work assignment
     * with this value using equals.
     */
    private WorkAssignment cswToCheNewWa;
    private Che cswRelatedChe;
    private WorkAssignment cswRelatedCheNewWa;

    //com.talbero.framework.persistence.HibernatingEntity
    @Override
    public Serializable getPrimaryKey() {
        // Hands the gkey to HibernatingEntity as the key; it stays null until a gkey is assigned.
        return getCswGkey();
    }

    //java.lang.Object
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // An entity with no gkey equals only itself, because two unsaved instances have no key to
        // compare.
        Object id = getCswGkey();
        if (id == null) {
            return false;
        }

        // instanceof accepts any subclass, so two objects of this hierarchy with the same gkey are
        // equal even if their concrete classes differ.
        if (!(other instanceof CheSwapHbr)) return false;
        CheSwapHbr that = (CheSwapHbr) other;
        // The other side's gkey is read through its getter rather than its field, which matters
        // when it is a lazy Hibernate proxy whose own fields are unset.
        return id.equals(that.getCswGkey());
    }

    //java.lang.Object
    @Override
    public int hashCode() {
        Object id = getCswGkey();
        // Falls back to identity hashing while the gkey is null, so the value changes once the
        // gkey is set, and an instance hashed before that stays filed under the old value.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public Long getCswGkey(){
        return cswGkey;
    }

    public void setCswGkey(Long inVal){
        cswGkey = inVal;
    }
    
    public Long getCswRelatedWiGkey() {
        return cswRelatedWiGkey;
    }

    public void setCswRelatedWiGkey(Long relatedWiGkey) {
        cswRelatedWiGkey = relatedWiGkey;
    }

    public String getCswRelatedUnitId() {
        return cswRelatedUnitId;
    }

    public void setCswRelatedUnitId(String relatedUnitId) {
        cswRelatedUnitId = relatedUnitId;
    }

    public CheSwapStatusEnum getCswStatus(){
        return cswStatus;
    }

    /**
     * The status is stored as given; no transition between values is checked here.
     */
    public void setCswStatus(CheSwapStatusEnum inVal){
        cswStatus = inVal;
    }

    public String getCswNote(){
        return cswNote;
    }

    public void setCswNote(String inVal){
        cswNote = inVal;
    }

    public Date getCswCreated(){
        return cswCreated;
    }

    public void setCswCreated(Date inVal){
        cswCreated = inVal;
    }

    public String getCswCreator(){
        return cswCreator;
    }

    public void setCswCreator(String inVal){
        cswCreator = inVal;
    }

    public Date getCswChanged(){
        return cswChanged;
    }

    public void setCswChanged(Date inVal){
        cswChanged = inVal;
    }

    public String getCswChanger(){
        return cswChanger;
    }

    public void setCswChanger(String inVal){
        cswChanger = inVal;
    }

    public Yard getCswYard(){
        return cswYard;
    }

    public void setCswYard(Yard inVal){
        cswYard = inVal;
    }

    public Che getCswFromChe(){
        return cswFromChe;
    }

    public void setCswFromChe(Che inVal){
        cswFromChe = inVal;
    }

    public WorkAssignment getCswFromCheOldWa() {
        return  cswFromCheOldWa;
    }

    public void setCswFromCheOldWa(WorkAssignment fromCheOldWa) {
        cswFromCheOldWa = fromCheOldWa;
    }

    public WorkAssignment getCswFromCheNewWa(){
        return cswFromCheNewWa;
    }

    public void setCswFromCheNewWa(WorkAssignment inVal){
        cswFromCheNewWa = inVal;
    }

    public Che getCswToChe(){
        return cswToChe;
    }

    public void setCswToChe(Che inVal){
        cswToChe = inVal;
    }

    public WorkAssignment getCswToCheOldWa() {
        return cswToCheOldWa;
    }

    public void setCswToCheOldWa(WorkAssignment toCheOldWa) {
        cswToCheOldWa = toCheOldWa;
    }

    public WorkAssignment getCswToCheNewWa(){
        return cswToCheNewWa;
    }

    /**
     * Setting this changes the result of hasToCheNewWorkAssignment for any dispatch action that
     * holds this swap.
     */
    public void setCswToCheNewWa(WorkAssignment inVal){
        cswToCheNewWa = inVal;
    }

    public Che getCswRelatedChe() {
        return cswRelatedChe;
    }

    public void setCswRelatedChe(Che relatedChe) {
        cswRelatedChe = relatedChe;
    }

    public WorkAssignment getCswRelatedCheNewWa() {
        return  cswRelatedCheNewWa;
    }

    public void setCswRelatedCheNewWa(WorkAssignment relatedCheNewWa) {
        cswRelatedCheNewWa = relatedCheNewWa;
    }

}
