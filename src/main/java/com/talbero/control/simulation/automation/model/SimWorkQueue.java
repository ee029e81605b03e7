package com.talbero.control.simulation.automation.model;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class SimWorkQueue extends SimObject {


    public SimWorkQueue(String inWorkQueueId) {
        super(inWorkQueueId);
    }

    public SimPOW getPow() {
        return _pow;
    }

    public void setPow(SimPOW inPow) {
        _pow = inPow;
        // Registers under _order, so setOrder must be called before setPow to take effect; a queue
        // already holding the same key is replaced in the map.
        SortedMap<Double,SimWorkQueue> map = _pow.getWorkQueues();

        //If we do not have an explicit order assigned we use the order in which the queues were added to the POW
        if (_order == null) {
             // First queue gets 0.0, second 100.0, third 200.0, so an explicit 150.0 fits between
             // the last two.
             _order = (map.size() * 100.0);  // *100 to allow inserts of explicit orders in between
        }

        map.put(_order, this);
    }

    public List<SimWork> getWork() {
        // Live list; SimWork.setQueue appends and SimWork.complete removes, and its order gives
        // each work's sequence.
        return _work;
    }

    public void setLocation(SimBin inWQLocation) {
        _location = inWQLocation;
    }

    public SimBin getLocation() {
        // Computed once and cached, only for a crane flagged isQc; the first planned discharge or
        // load in queue order wins, and with none found it stays null and is retried next call.
        if (_location == null && _pow != null && _pow.getCraneChe() != null) {
            //QC queue location is based on the first planned vessel move in the queue.

            SimChe theChe = _pow.getCraneChe();
            for (SimWork work : _work) {
                //For a QC, set location based on the first planned work in the queue
                if (WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage"))) {
                    if (Boolean.TRUE.equals(theChe.getAttribute("isQc"))) {
                        if (WiMoveKindEnum.VeslDisch.equals(work.getAttribute("workMoveKind"))) {
                            //Use the block of the vessel location being discharged from
                            SimBin fromLocation = work.getFromLocation().getBlock();
                            setLocation(fromLocation);
                            break;
                        } else if (WiMoveKindEnum.VeslLoad.equals(work.getAttribute("workMoveKind"))) {
                            //Use the block of the vessel location being loaded to
                            SimBin toLocation = work.getToLocation().getBlock();
                            setLocation(toLocation);
                            break;
                        }
                    }
                }
            }
        }

        return _location;
    }

    public Double getOrder() {
        return _order;
    }

    public void setOrder(Double inOrder) {
        _order = inOrder;
    }

    private List<SimWork> _work = new ArrayList<>();
    private SimPOW _pow;
    private SimBin _location = null; //Block of the first planned vessel move, or set explicitly
    private Double _order;
}
