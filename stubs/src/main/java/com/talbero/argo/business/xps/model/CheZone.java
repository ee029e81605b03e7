package com.talbero.argo.business.xps.model;

/** Stand-in for the host platform's CheZone: only what this module calls. */
public class CheZone extends com.talbero.framework.persistence.HibernatingEntity {
    private com.talbero.argo.business.xps.model.Che _che;
    private com.talbero.yard.business.model.StackBlock _stackBlock;

    /** Makes an empty zone. */
    public CheZone() {
    }

    /** Keeps a CHE's zone: the block, the bays as rows and the cells as columns. */
    public CheZone(final com.talbero.argo.business.xps.model.Che inChe, final com.talbero.argo.business.model.Yard inYard,
                   final com.talbero.yard.business.model.StackBlock inStackBlock, final Long inFirstBayIndex, final Long inLastBayIndex,
                   final Long inFirstCellIndex, final Long inLastCellIndex) {
        _che = inChe;
        _chezoneCheId = inChe.getCheId();
        _chezoneYard = inYard;
        _stackBlock = inStackBlock;
        _chezoneSelFirstRow = inFirstBayIndex;
        _chezoneSelLastRow = inLastBayIndex;
        _chezoneSelFirstColumn = inFirstCellIndex;
        _chezoneSelLastColumn = inLastCellIndex;
    }


    private Long _chezoneCheId;
    private String _chezoneCheName;
    private Long _chezoneGkey;
    private Long _chezoneOrdFirstColumn;
    private Long _chezoneOrdFirstRow;
    private Long _chezoneOrdLastColumn;
    private Long _chezoneOrdLastRow;
    private Long _chezonePkey;
    private String _chezoneSelBlock;
    private Long _chezoneSelFirstColumn;
    private Long _chezoneSelFirstRow;
    private Long _chezoneSelLastColumn;
    private Long _chezoneSelLastRow;
    private com.talbero.argo.business.model.Yard _chezoneYard;

    /** @return the block of the zone. */
    public com.talbero.yard.business.model.StackBlock getStackBlock() {
        return _stackBlock;
    }

    /** @return the ChezoneCheId value held. */
    public Long getChezoneCheId() {
        return _chezoneCheId;
    }

    /** Keeps the ChezoneCheId value. */
    public void setChezoneCheId(final Long inValue) {
        _chezoneCheId = inValue;
    }

    /** @return the ChezoneCheName value held. */
    public String getChezoneCheName() {
        return _chezoneCheName;
    }

    /** Keeps the ChezoneCheName value. */
    public void setChezoneCheName(final String inValue) {
        _chezoneCheName = inValue;
    }

    /** @return the ChezoneGkey value held. */
    public Long getChezoneGkey() {
        return _chezoneGkey;
    }

    /** @return the ChezoneOrdFirstColumn value held. */
    public Long getChezoneOrdFirstColumn() {
        return _chezoneOrdFirstColumn;
    }

    /** Keeps the ChezoneOrdFirstColumn value. */
    public void setChezoneOrdFirstColumn(final Long inValue) {
        _chezoneOrdFirstColumn = inValue;
    }

    /** @return the ChezoneOrdFirstRow value held. */
    public Long getChezoneOrdFirstRow() {
        return _chezoneOrdFirstRow;
    }

    /** Keeps the ChezoneOrdFirstRow value. */
    public void setChezoneOrdFirstRow(final Long inValue) {
        _chezoneOrdFirstRow = inValue;
    }

    /** @return the ChezoneOrdLastColumn value held. */
    public Long getChezoneOrdLastColumn() {
        return _chezoneOrdLastColumn;
    }

    /** Keeps the ChezoneOrdLastColumn value. */
    public void setChezoneOrdLastColumn(final Long inValue) {
        _chezoneOrdLastColumn = inValue;
    }

    /** @return the ChezoneOrdLastRow value held. */
    public Long getChezoneOrdLastRow() {
        return _chezoneOrdLastRow;
    }

    /** Keeps the ChezoneOrdLastRow value. */
    public void setChezoneOrdLastRow(final Long inValue) {
        _chezoneOrdLastRow = inValue;
    }

    /** @return the ChezonePkey value held. */
    public Long getChezonePkey() {
        return _chezonePkey;
    }

    /** Keeps the ChezonePkey value. */
    public void setChezonePkey(final Long inValue) {
        _chezonePkey = inValue;
    }

    /** @return the ChezoneSelBlock value held. */
    public String getChezoneSelBlock() {
        return _chezoneSelBlock;
    }

    /** Keeps the ChezoneSelBlock value. */
    public void setChezoneSelBlock(final String inValue) {
        _chezoneSelBlock = inValue;
    }

    /** @return the ChezoneSelFirstColumn value held. */
    public Long getChezoneSelFirstColumn() {
        return _chezoneSelFirstColumn;
    }

    /** @return the ChezoneSelFirstRow value held. */
    public Long getChezoneSelFirstRow() {
        return _chezoneSelFirstRow;
    }

    /** @return the ChezoneSelLastColumn value held. */
    public Long getChezoneSelLastColumn() {
        return _chezoneSelLastColumn;
    }

    /** @return the ChezoneSelLastRow value held. */
    public Long getChezoneSelLastRow() {
        return _chezoneSelLastRow;
    }

    /** @return the ChezoneYard value held. */
    public com.talbero.argo.business.model.Yard getChezoneYard() {
        return _chezoneYard;
    }

    /** Keeps the ChezoneYard value. */
    public void setChezoneYard(final com.talbero.argo.business.model.Yard inValue) {
        _chezoneYard = inValue;
    }

    /** @return the primary key: the ChezoneGkey value held. */
    @Override
    public java.io.Serializable getPrimaryKey() {
        return _chezoneGkey;
    }

    /** Host operation createCheZone; not available outside the host platform. */
    public static void createCheZone(final com.talbero.argo.business.xps.model.Che inChe, final com.talbero.argo.business.model.Yard inThreadYard, final com.talbero.yard.business.model.StackBlock inBlockOrigin) {
        throw new UnsupportedOperationException("createCheZone needs the host platform");
    }

    /** Host operation deleteCheZonesInYardByCheId; not available outside the host platform. */
    public static void deleteCheZonesInYardByCheId(final Object inCheId, final Object inYrdGkey) {
        throw new UnsupportedOperationException("deleteCheZonesInYardByCheId needs the host platform");
    }

    /** Host operation queryAllCheZonesForChe; not available outside the host platform. */
    public static java.util.List<CheZone> queryAllCheZonesForChe(final Object inChe) {
        throw new UnsupportedOperationException("queryAllCheZonesForChe needs the host platform");
    }
}
