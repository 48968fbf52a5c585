package d.f.scheduling;

import positioning.core.impl.service.BaseRequest;
import positioning.core.impl.service.Dispatchable;
import positioning.core.impl.service.InventoryResult;

/**
 * {@link ScheduledRequest} is base class for schedulable requests that can be posted by {@link Scheduler} instances.
 */
public abstract class ScheduledRequest extends BaseRequest implements Dispatchable {

	public ScheduledRequest(InventoryResult config) {
		super(config);
	}

	@Override 
	public void dispatch() {
		// Dispatching hands this request to the config's submit method.
		this.config.submit(this);
	}
}
