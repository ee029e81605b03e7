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
// Dispatch, laden dispatch and divert: the load instructions are definite plans; the automated ITV ITV03 (gkey 40039,
// pkey 103), empty; a transfer-zone block TZ1 (a stack
// block of a transfer-zone type) and a second load queue VSL01-LOAD2 (gkey 70010, pkey 70011) whose instruction 40061
// (pkey 1011) loads MSCU1000003 from TZ1.01, where the completed yard move 40060 (pkey 1010) put it from A01.03.1.
[40050L, 40051L].each { hibernateApi.get(WorkInstruction, it).wiIsDefiniteMove = true }
def itv3 = new Che(cheGkey: 40039L, chePkey: 103L, cheShortName: 'ITV03', cheKindEnum: CheKindEnum.ITV, automatedChe: true,
        cheStatusEnum: CheStatusEnum.WORKING, cheJobStepStateEnum: CheJobStepStateEnum.EMPTYTOROW, cheSuspendAutoDispatch: false,
        cheYard: yard)
hibernateApi.save(itv3)
def tz = new com.talbero.yard.business.model.StackBlock(abnGkey: 70001L, abnName: 'TZ1',
        ayblkBlockType: com.talbero.yard.business.atoms.YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER)
hibernateApi.save(tz)
def yardPos = { slot, bin -> def p = LocPosition.createLocPosition(LocTypeEnum.YARD, 'YRD1', 4L, slot, null, null); p.posBin = bin; p }
def wq2 = new WorkQueue(wqGkey: 70010L, wqPkey: 70011L, wqName: 'VSL01-LOAD2', wqType: WqTypeEnum.LOAD, wqYard: yard,
        wqPosLocType: LocTypeEnum.VESSEL, wqPosLocId: 'VSL01')
hibernateApi.save(wq2)
def unit3 = new Unit(unitGkey: 70003L, unitId: 'MSCU1000003')
def ufv3 = new UnitFacilityVisit(ufvGkey: 70004L, ufvUnit: unit3, ufvFacility: fcy, ufvLastKnownPosition: yardPos('TZ1.01', tz))
def uyv3 = new UnitYardVisit(uyvGkey: 70005L, uyvUfv: ufv3, uyvYard: yard)
def decked = new WorkInstruction(wiGkey: 40060L, wiPkey: 1010L, wiMoveNumber: 1.0, wiUfv: ufv3, wiUyv: uyv3,
        wiMoveKind: WiMoveKindEnum.YardMove, wiMoveStage: WiMoveStageEnum.COMPLETE, wiFromPosition: yardPos('A01.03.1', null),
        wiToPosition: ufv3.ufvLastKnownPosition, wiPosition: ufv3.ufvLastKnownPosition)
def load3 = new WorkInstruction(wiGkey: 40061L, wiPkey: 1011L, wiMoveNumber: 2.0, wiSequence: 1L, wiWorkQueue: wq2,
        wiWqPkey: wq2.wqPkey, wiUfv: ufv3, wiUyv: uyv3, wiMoveKind: WiMoveKindEnum.VeslLoad, wiMoveStage: WiMoveStageEnum.PLANNED,
        wiEcStateDispatch: false, wiEcStateItvDispatch: false, wiIsDefiniteMove: true, wiFromPosition: ufv3.ufvLastKnownPosition,
        wiToPosition: LocPosition.createVesselPosition(vv, '010186', null))
load3.wiPosition = load3.wiToPosition
[unit3, ufv3, uyv3, decked, load3].each { hibernateApi.save(it) }
wq2.wqWorkInstructions << load3
uyv3.uyvWiList.addAll([decked, load3])
[decked, load3].each { it.wiMoveChain = [decked, load3] }
