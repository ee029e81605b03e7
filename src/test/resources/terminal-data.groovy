// Terminal data for the module's start (-Dcontrol.data=<this file>): one yard, two ITVs, a vessel load queue with
// two work instructions, their units and crane instructions, saved into the in-memory persistence store.
import com.talbero.control.business.model.CraneInstruction

def opr = new Operator(oprGkey: 1L, oprId: 'OPR1')
def cpx = new Complex(cpxGkey: 2L, cpxId: 'CPX1', cpxOperator: opr)
def fcy = new Facility(fcyGkey: 3L, fcyId: 'FCY1', fcyComplex: cpx)
def yard = new Yard(yrdGkey: 4L, yrdId: 'YRD1', yrdName: 'Yard 1', yrdFacility: fcy)
def vv = new CarrierVisit(cvGkey: 60L, cvId: 'VSL01', cvCarrierMode: LocTypeEnum.VESSEL, cvFacility: fcy)
[opr, cpx, fcy, yard, vv].each { hibernateApi.save(it) }
[[40037L, 101L, 'ITV01'], [40038L, 102L, 'ITV02']].each { che ->
    hibernateApi.save(new Che(cheGkey: che[0], chePkey: che[1], cheShortName: che[2], cheKindEnum: CheKindEnum.ITV,
            cheStatusEnum: CheStatusEnum.WORKING, cheJobStepStateEnum: CheJobStepStateEnum.EMPTYTOROW,
            cheSuspendAutoDispatch: false, cheYard: yard))
}
def wq = new WorkQueue(wqGkey: 501L, wqPkey: 51L, wqName: 'VSL01-LOAD', wqType: WqTypeEnum.LOAD, wqYard: yard,
        wqPosLocType: LocTypeEnum.VESSEL, wqPosLocId: 'VSL01')
hibernateApi.save(wq)
[[40050L, 1001L, 'MSCU1000001', 'A01.01.1', '010182'], [40051L, 1002L, 'MSCU1000002', 'A01.02.1', '010184']].eachWithIndex { row, i ->
    def from = LocPosition.createLocPosition(LocTypeEnum.YARD, 'YRD1', 4L, row[3], null, null)
    def unit = new Unit(unitGkey: row[0] + 1000, unitId: row[2])
    def ufv = new UnitFacilityVisit(ufvGkey: row[0] + 2000, ufvUnit: unit, ufvFacility: fcy, ufvLastKnownPosition: from)
    def uyv = new UnitYardVisit(uyvGkey: row[0] + 3000, uyvUfv: ufv, uyvYard: yard)
    def wi = new WorkInstruction(wiGkey: row[0], wiPkey: row[1], wiSequence: i + 1L, wiWorkQueue: wq, wiWqPkey: wq.wqPkey,
            wiUfv: ufv, wiUyv: uyv, wiMoveKind: WiMoveKindEnum.VeslLoad, wiMoveStage: WiMoveStageEnum.PLANNED,
            wiEcStateDispatch: false, wiEcStateItvDispatch: false, wiFromPosition: from,
            wiToPosition: LocPosition.createVesselPosition(vv, row[4], null))
    def ci = new CraneInstruction(ciGkey: row[0] + 4000, ciSlotLocId: vv.cvId, ciSlotLocGkey: vv.cvGkey, ciSlotName: row[4],
            ciSlotSequence: wi.wiSequence, ciWorkQueue: wq, ciPresumedWiGkey: wi.wiGkey, ciPresumedUnitId: unit.unitId)
    [unit, ufv, uyv, wi, ci].each { hibernateApi.save(it) }
    wq.wqWorkInstructions << wi
}
// The start's parts: the quay crane QC01 with its point of work (crane slots), the yard's purgatory queue name
yard.dummyWQName = 'YRD1-PURGATORY'
def qc = new Che(cheGkey: 73001L, chePkey: 73001L, cheId: 73001L, cheShortName: 'QC01', cheKindEnum: CheKindEnum.QC,
        cheStatusEnum: CheStatusEnum.WORKING, cheYard: yard)
[qc, new PointOfWork(pointofworkGkey: 73010L, pointofworkPkey: 73010L, pointofworkName: 'QC01', pointofworkCheId: qc.cheId,
        pointofworkYard: yard)].each { hibernateApi.save(it) }
