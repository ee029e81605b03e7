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
// Interleave (queue/interleaveQueue): a second barge queue with three planned instructions and the interleaving strategy's code extension.
def bv = new CarrierVisit(cvGkey: 72000L, cvId: 'BRG01', cvCarrierMode: LocTypeEnum.VESSEL, cvFacility: fcy)
def wq2 = new WorkQueue(wqGkey: 502L, wqPkey: 52L, wqName: 'BRG01-LOAD', wqType: WqTypeEnum.LOAD, wqYard: yard,
        wqPosLocType: LocTypeEnum.VESSEL, wqPosLocId: 'BRG01')
[bv, wq2].each { hibernateApi.save(it) }
[[40052L, 1003L, 'TGHU2000001', 'A02.01.1', '010182'], [40053L, 1004L, 'TGHU2000002', 'A02.02.1', '010184'],
 [40054L, 1005L, 'TGHU2000003', 'A02.03.1', '010186']].eachWithIndex { row, i ->
    def from = LocPosition.createLocPosition(LocTypeEnum.YARD, 'YRD1', 4L, row[3], null, null)
    def unit = new Unit(unitGkey: 72010L + i, unitId: row[2], unitComplex: cpx,
            unitEquipment: com.talbero.argo.business.reference.Container.findOrCreateContainer(row[2], null))
    def ufv = new UnitFacilityVisit(ufvGkey: 72020L + i, ufvUnit: unit, ufvFacility: fcy, ufvLastKnownPosition: from)
    unit.unitActiveUfvNowActive = ufv
    def wi = new WorkInstruction(wiGkey: row[0], wiPkey: row[1], wiSequence: i + 1L, wiWorkQueue: wq2, wiWqPkey: wq2.wqPkey,
            wiUfv: ufv, wiMoveKind: WiMoveKindEnum.VeslLoad, wiMoveStage: WiMoveStageEnum.PLANNED,
            wiEcStateDispatch: false, wiEcStateItvDispatch: false, wiFromPosition: from,
            wiToPosition: LocPosition.createVesselPosition(bv, row[4], null))
    [unit, ufv, wi].each { hibernateApi.save(it) }
    wq2.wqWorkInstructions << wi
}
hibernateApi.save(new com.talbero.extension.business.Extension(extGkey: 72001L, extName: 'DefaultWQInterleavingStrategy',
        extClassName: 'DefaultWQInterleavingStrategy', extFileName: 'DefaultWQInterleavingStrategy.groovy',
        extType: 'WQ_INTERLEAVING_STRATEGY_CODE_EXTENSION', extScopeLevel: 0L, extContents: '''\
import com.talbero.external.optimization.AbstractWorkQueueInterleavingStrategy

/** The barges' ratios as the interleaving strategy: as many primary (P) as the first ratio, then secondary (S) as the second. */
class DefaultWQInterleavingStrategy extends AbstractWorkQueueInterleavingStrategy {
    @Override
    String getInterleavingStrategy(Integer inFirstBargeRatio, Integer inSecondBargeRatio) {
        return 'P' * inFirstBargeRatio + 'S' * inSecondBargeRatio
    }
}
'''.getBytes('UTF-8')))
// WI correction, bypass and resume: the load queue VSL01-AUTO with 40070, dispatched to ITV03 (bypassed, its ITV reset, resumed), and 40071, whose unit
// is corrected onto the automated ITV04
def bypassItv = new Che(cheGkey: 40041L, chePkey: 105L, cheId: 105L, cheShortName: 'ITV03', cheKindEnum: CheKindEnum.ITV, cheStatusEnum: CheStatusEnum.WORKING,
        cheJobStepStateEnum: CheJobStepStateEnum.EMPTYTOROW, cheSuspendAutoDispatch: false, cheYard: yard)
def correctionItv = new Che(cheGkey: 40042L, chePkey: 106L, cheId: 106L, cheShortName: 'ITV04', cheKindEnum: CheKindEnum.ITV, cheStatusEnum: CheStatusEnum.WORKING,
        cheJobStepStateEnum: CheJobStepStateEnum.EMPTYTOROW, cheSuspendAutoDispatch: false, cheIsAutomated: true, cheYard: yard)
def autoLoadWq = new WorkQueue(wqGkey: 71001L, wqPkey: 71001L, wqName: 'VSL01-AUTO', wqType: WqTypeEnum.LOAD, wqYard: yard,
        wqPosLocType: LocTypeEnum.VESSEL, wqPosLocId: 'VSL01')
[bypassItv, correctionItv, autoLoadWq].each { hibernateApi.save(it) }
[[40070L, 1020L, 'MSCU1000070', 'A01.05.1', '010186', bypassItv], [40071L, 1021L, 'MSCU1000071', 'A01.06.1', '010188', null]].each { row ->
    def unit = new Unit(unitGkey: row[0] + 31000, unitId: row[2])
    def ufv = new UnitFacilityVisit(ufvGkey: row[0] + 31100, ufvUnit: unit, ufvFacility: fcy,
            ufvLastKnownPosition: LocPosition.createLocPosition(LocTypeEnum.YARD, 'YRD1', 4L, row[3], null, null))
    def uyv = new UnitYardVisit(uyvGkey: row[0] + 31200, uyvUfv: ufv, uyvYard: yard)
    def wi = new WorkInstruction(wiGkey: row[0], wiPkey: row[1], wiWorkQueue: autoLoadWq, wiWqPkey: autoLoadWq.wqPkey, wiUfv: ufv, wiUyv: uyv, wiMoveKind: WiMoveKindEnum.VeslLoad,
            wiMoveStage: WiMoveStageEnum.PLANNED, wiSuspendState: WiSuspendStateEnum.NONE, wiItv: row[5], wiEcStateItvDispatch: row[5] != null,
            wiFromPosition: LocPosition.createLocPosition(LocTypeEnum.YARD, 'YRD1', 4L, row[3], null, null),
            wiToPosition: LocPosition.createVesselPosition(vv, row[4], null))
    [unit, ufv, uyv, wi].each { hibernateApi.save(it) }
    autoLoadWq.wqWorkInstructions << wi
}
// The start's parts: the quay crane QC01 with its point of work (crane slots), the yard's purgatory queue name
yard.dummyWQName = 'YRD1-PURGATORY'
def qc = new Che(cheGkey: 73001L, chePkey: 73001L, cheId: 73001L, cheShortName: 'QC01', cheKindEnum: CheKindEnum.QC,
        cheStatusEnum: CheStatusEnum.WORKING, cheYard: yard)
[qc, new PointOfWork(pointofworkGkey: 73010L, pointofworkPkey: 73010L, pointofworkName: 'QC01', pointofworkCheId: qc.cheId,
        pointofworkYard: yard)].each { hibernateApi.save(it) }
// Dispatch, laden dispatch and divert: the load instructions are definite plans; every ITV has its id (its pkey), by
// which a carried instruction names its ITV; the automated ITVs AGV03 (gkey 40039, pkey 103), empty, and AGV04 (40040,
// 104); a transfer-zone block TZ1 (a stack block of a transfer-zone type) and a
// second load queue VSL01-TZLOAD (gkey 70010, pkey 70011) whose instruction 40061 (pkey 1011) loads MSCU1000003 from
// TZ1.01, where the completed yard move 40060 (pkey 1010) put it from A01.03.1, and whose instruction 40063 (pkey 1013)
// loads MSCU1000004 from TZ1.02 (decked there by 40062, pkey 1012), its carry underway on AGV04.
[40050L, 40051L].each { hibernateApi.get(WorkInstruction, it).wiIsDefiniteMove = true }
[40037L: 101L, 40038L: 102L].each { gkey, id -> hibernateApi.get(Che, gkey).cheId = id }
def dispatchItvs = [[40039L, 103L, 'AGV03', CheJobStepStateEnum.EMPTYTOROW], [40040L, 104L, 'AGV04', CheJobStepStateEnum.LADENTOSHIP]].collect { che ->
    hibernateApi.save(new Che(cheGkey: che[0], chePkey: che[1], cheId: che[1], cheShortName: che[2], cheKindEnum: CheKindEnum.ITV, automatedChe: true,
            cheStatusEnum: CheStatusEnum.WORKING, cheJobStepStateEnum: che[3], cheSuspendAutoDispatch: false, cheYard: yard))
    hibernateApi.get(Che, che[0])
}
def tz1Block = new com.talbero.yard.business.model.StackBlock(abnGkey: 70001L, abnName: 'TZ1',
        ayblkBlockType: com.talbero.yard.business.atoms.YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER)
hibernateApi.save(tz1Block)
def tzYardPos = { slot, bin -> def p = LocPosition.createLocPosition(LocTypeEnum.YARD, 'YRD1', 4L, slot, null, null); p.posBin = bin; p }
def tzLoadWq = new WorkQueue(wqGkey: 70010L, wqPkey: 70011L, wqName: 'VSL01-TZLOAD', wqType: WqTypeEnum.LOAD, wqYard: yard,
        wqPosLocType: LocTypeEnum.VESSEL, wqPosLocId: 'VSL01')
hibernateApi.save(tzLoadWq)
[[70003L, 'MSCU1000003', 'A01.03.1', 'TZ1.01', 40060L, 1010L, '010190', WiMoveStageEnum.PLANNED, null],
 [70006L, 'MSCU1000004', 'A01.04.1', 'TZ1.02', 40062L, 1012L, '010192', WiMoveStageEnum.CARRY_UNDERWAY, dispatchItvs[1]]].eachWithIndex { row, i ->
    def unit = new Unit(unitGkey: row[0], unitId: row[1])
    def ufv = new UnitFacilityVisit(ufvGkey: row[0] + 1, ufvUnit: unit, ufvFacility: fcy, ufvLastKnownPosition: tzYardPos(row[3], tz1Block))
    def uyv = new UnitYardVisit(uyvGkey: row[0] + 2, uyvUfv: ufv, uyvYard: yard)
    def decked = new WorkInstruction(wiGkey: row[4], wiPkey: row[5], wiMoveNumber: 1.0, wiUfv: ufv, wiUyv: uyv,
            wiMoveKind: WiMoveKindEnum.YardMove, wiMoveStage: WiMoveStageEnum.COMPLETE, wiFromPosition: tzYardPos(row[2], null),
            wiToPosition: ufv.ufvLastKnownPosition, wiPosition: ufv.ufvLastKnownPosition)
    def vesselPos = LocPosition.createVesselPosition(vv, row[6], null)
    def load = new WorkInstruction(wiGkey: row[4] + 1, wiPkey: row[5] + 1, wiMoveNumber: 2.0, wiSequence: i + 1L, wiWorkQueue: tzLoadWq,
            wiWqPkey: tzLoadWq.wqPkey, wiUfv: ufv, wiUyv: uyv, wiMoveKind: WiMoveKindEnum.VeslLoad, wiMoveStage: row[7],
            wiEcStateDispatch: false, wiEcStateItvDispatch: row[8] != null, wiIsDefiniteMove: true, wiItv: row[8], wiItvDispatchOrder: 0L,
            wiMoveHistory: row[8] == null ? null : new MoveHistory(mvhsCarryCheIndex: row[8].cheId, mvhsCarryCheId: row[8].cheShortName),
            wiFromPosition: ufv.ufvLastKnownPosition, wiToPosition: vesselPos, wiPosition: vesselPos)
    [unit, ufv, uyv, decked, load].each { hibernateApi.save(it) }
    tzLoadWq.wqWorkInstructions << load
    uyv.uyvWiList.addAll([decked, load])
    [decked, load].each { it.wiMoveChain = [decked, load] }
}
