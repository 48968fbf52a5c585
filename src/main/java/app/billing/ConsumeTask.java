/*
 * Consumes purchases one after another on whatever thread runs it, collects one result per
 * purchase, and posts the list to the listener through the handler.
 */
package app.billing;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class ConsumeTask implements Runnable {
	public final BillingHelper helper;
	public final List purchases;
	public final Handler handler;
	public final BillingHelper.ConsumeListener listener;
	
	public ConsumeTask
	(
		final BillingHelper helper, 
		final List purchases, 
		final Handler handler,
		final BillingHelper.ConsumeListener listener
	) {
		super();
		this.helper = helper;
		this.purchases = purchases;
		this.handler = handler;
		this.listener = listener;
	}
	
	public void run() {
		final List results = new ArrayList();
		// A failed consume only records its error result and the loop goes on, so results match
		// purchases by position.
		for (PurchaseInfo purchase : (List<PurchaseInfo>) purchases) {
			try {
				helper.consume(purchase);
				results.add(new BillingResult(0, "Successful consume of sku " + purchase.productId));
			} catch (BillingResultException ex) {
				results.add(ex.result);
			}
		}
		helper.onConsumeFinished();
		// Lowers the pending-operation count that release checks before disposing; if the helper
		// was disposed meanwhile, the listener is skipped.
		helper.pendingOps.decrementAndGet();
		if (!helper.disposed && listener != null) {
			handler.post(new Runnable() {
				public void run() {
					listener.onConsumeFinished(purchases, results);
				}
			});
		}
	}
}
