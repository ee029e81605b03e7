/*
 * Gives balancer data-provider components a fixed run sequence: run stores the context, then calls
 * the subclass's doRun, logging the entry and the elapsed time when debug logging is on.
 * Subclasses reach the model, config provider and shared typed map through the stored context, so
 * those accessors work only after run has set it. Helpers map a location position to a layout
 * coordinate, and a date to a demand time frame counted from the model's reference date.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ycbalancer.IYcBalancerDataProviderComponent;
import com.talbero.control.business.ycbalancer.context.IYcBalancerDataProviderContext;
import com.talbero.control.portal.optimization.ycbalancer.config.IYcBalancerConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.framework.util.resolver.HasN4Resolver;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Provides a quick-start implementation of {@link IYcBalancerDataProviderComponent}.
 *
 */
public abstract class AbstractYcBalancerDataProviderComponent
	implements IYcBalancerDataProviderComponent, HasTypedMap, HasN4Resolver {

	private static final Logger LOGGER = Logger.getLogger(AbstractYcBalancerDataProviderComponent.class);

	protected IYcBalancerDataProviderContext _context;

	/**
	 * The resolver stays SYSTEM until setN4Resolver replaces it.
	 */
	protected N4Resolver _resolver = N4Resolver.SYSTEM;

	@Override
	public final void run(IYcBalancerDataProviderContext inContext) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entering: " + getClass().getSimpleName());
		}

		long mark = System.currentTimeMillis();

		// The context must be set before doRun, because every model and config accessor
		// dereferences _context.
		setContext(inContext);
		doRun();

		if (LOGGER.isDebugEnabled()) {
			// Math.max clamps the result to zero in case the wall clock steps backwards between
			// the two readings.
			long elapsed = Math.max(0, (System.currentTimeMillis() - mark));
			LOGGER.debug(getClass().getSimpleName() + " elapsed time: " + elapsed + "ms");
		}
	}

	protected abstract void doRun();

	protected final void setContext(IYcBalancerDataProviderContext inContext) {
		_context = inContext;
	}

	@Override
	public final N4Resolver getN4Resolver() {
		return _resolver;
	}

	@Override
	public final void setN4Resolver(N4Resolver inResolver) {
		_resolver = inResolver;
	}

	public final IYcBalancerModel getModel() {
		return _context.getModel();
	}

	public final IYcBalancerConfigProvider getConfigProvider() {
		return _context.getConfigProvider();
	}

	@Override
	public TypedMap getTypedMap() {
		return _context;
	}

	protected Optional<ICoordinate> getCoordinateForLocPosition(LocPosition inLocPosition) {
		// Returns an empty Optional when there is no position or no bin; otherwise the bin's gkey
		// is looked up in the model layout.
		if (inLocPosition == null) {
			return Optional.empty();
		}

		AbstractBin bin = inLocPosition.getPosBin();
		if (bin == null) {
			return Optional.empty();
		}

		Long binGkey = bin.getAbnGkey();
		return getModel().getLayout().getCoordinate(binGkey);
	}

	@NotNull
	protected DemandTimeFrame getDemandTimeFrame(@NotNull final Date inDate){
		final long relativeDate = inDate.getTime() - this.getModel().getReferenceDate().getTime();
		final long frameLength = DemandTimeFrame.durationMillis();

		// Integer division truncates toward zero. With one-hour frames, a date 3.5 hours after the
		// reference gives index 3, and a date 0.5 hours before it also gives 0.
		final int frameIndex = (int) (relativeDate / frameLength);

		return DemandTimeFrame.forIndexSafe(frameIndex);
	}
}
