/*
 * Answers which transfer zone blocks serve given move kinds by reading the in-memory yard store
 * supplied at construction instead of querying the database. For each transfer zone association it
 * walks the block's stacks and keeps the block as soon as any stack allows any requested move
 * kind.
 */
package com.talbero.control.business.dispatch.access;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.yard.portal.yardbinstore.response.IYardStore;
import com.talbero.yard.portal.yardbinstore.response.IYardStoreStack;
import com.talbero.yard.portal.yardbinstore.response.IYardStoreTzAssociation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Find transfer zones serving move kinds using the yard store.
 */
public class CheDispatchCacheDataAccessor extends AbstractCheDispatchDataAccessor {
	

	public static final String BEAN_ID = "cheDispatchCacheDataAccessor";
	
	/**
	 * Set once in the constructor; every lookup in this accessor reads from this store.
	 */
	protected final IYardStore _yardStore;

	public CheDispatchCacheDataAccessor(@NotNull IYardStore inYardStore) {
		super();
		_yardStore = inYardStore;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Long> findAllTransferZonesServingMoveKinds(@NotNull List<WiMoveKindEnum> inMoveKinds) {
		List<Long> tzBlockGkeys = new ArrayList<Long>();
		for (IYardStoreTzAssociation tzAssociation : _yardStore.getTzAssociations() ) {
			// begin scanning
			boolean tzBlockScanComplete = false;
			Long tzBlockGkey = (Long) tzAssociation.getTzBlockGKey();
			for(IYardStoreStack yardStoreStack : _yardStore.findAllStacksForBlock(tzBlockGkey)) {
				String moveKindAllowed = _yardStore.findMoveKindAllowed(yardStoreStack.getBinGKey());
				for (WiMoveKindEnum moveKind : inMoveKinds) {
					// A stack with no move-kind-allowed text is skipped; the first match adds the
					// block and ends the scan of its remaining stacks, so a block is added at most
					// once per association.
					if (moveKindAllowed != null && StackStatusUtils.isMoveKindAllowed(moveKind, moveKindAllowed)) {
						tzBlockGkeys.add(tzBlockGkey);
						tzBlockScanComplete = true;
						break;
					}
				}
				if (tzBlockScanComplete) {
					break;
				}
			}
		}
		return tzBlockGkeys;
	}
	
}
