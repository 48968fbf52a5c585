package positioning.core.impl.callback;

import positioning.core.api.control.Controller;

/**
 * Adapter with no-op implementations of the controller callbacks.
 */
public class CallbackAdapter implements Controller, Controller.Callback {

	/**
	 * The delegate is not stored, so no callback is ever forwarded.
	 */
	public CallbackAdapter(Controller.Callback delegate) {
	}

	public void onStart() {
	}
	
	public void onStop() {
	}
	
}
