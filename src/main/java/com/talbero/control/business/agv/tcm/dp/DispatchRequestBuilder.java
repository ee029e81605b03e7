/*
 * Builds the TCM dispatch request from a prepared context and stores it back into that context,
 * all within the constructor. The request takes the CHE kind and move purpose from the context,
 * plus a transfer point typed from the transfer-point position. getDispatchRequest only returns
 * the built object.
 */
package com.talbero.control.business.agv.tcm.dp;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.agv.tcm.model.ITcmDispatchRequest;
import com.talbero.control.business.agv.tcm.model.ITcmDispatchRequestMutator;
import com.talbero.control.business.agv.tcm.model.ITransferPoint;
import com.talbero.control.business.agv.tcm.model.TcmDispatchRequest;
import com.talbero.control.business.agv.tcm.model.TransferPoint;
import com.talbero.control.business.agv.tcm.model.TransferPointTypeEnum;

import org.jetbrains.annotations.NotNull;

public class DispatchRequestBuilder {
    private ITcmDispatchRequestMutator _dispatchRequest;
    private TcmDataProviderContext _context;

    public DispatchRequestBuilder(@NotNull TcmDataProviderContext inTcmDataProviderContext) {
        _context = inTcmDataProviderContext;
        _dispatchRequest = new TcmDispatchRequest();
        _dispatchRequest.setCheKind(_context.getCheKindEnum());
        _dispatchRequest.setWaMovePurpose(_context.getMovePurpose());
        _dispatchRequest.setTransferPoint(buildTransferPoint(_context.getTpLocPosition()));
        // The context's transfer-point position must be non-null here, which holds only when the
        // context found one. A rack transfer point makes the exchange asynchronous; any other kind
        // makes it synchronous.
        _dispatchRequest.setIsSynchronousExchange(!_context.getTpLocPosition().isRack());
        // Registered in the context so that code sharing it can read the request through
        // getDispatchRequest.
        _context.setDispatchRequest(_dispatchRequest);
    }

    public ITcmDispatchRequest getDispatchRequest() {
        return _dispatchRequest;
    }

    private ITransferPoint buildTransferPoint(@NotNull LocPosition inTransferZonePosition) {
        ITransferPoint transferPoint = new TransferPoint();
        transferPoint.setTransfetPointType(fetchTransferPointType(inTransferZonePosition));
        return transferPoint;
    }

    /**
     * Grounded is tested before rack, so a position reporting both is GROUNDED; a position
     * reporting neither is DIRECT.
     */
    private TransferPointTypeEnum fetchTransferPointType(@NotNull LocPosition inTransferZonePosition) {
        if (inTransferZonePosition.isGrounded()) {
            return TransferPointTypeEnum.GROUNDED;
        }
        if (inTransferZonePosition.isRack()) {
            return TransferPointTypeEnum.RACK;
        }
        return TransferPointTypeEnum.DIRECT;
    }
}
