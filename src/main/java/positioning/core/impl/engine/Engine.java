package positioning.core.impl.engine;

import android.content.Context;
import android.util.LongSparseArray;

import positioning.core.api.EngineListener;
import positioning.core.impl.util.AlarmTimer;

/**
 * Engine component that owns an {@link AlarmTimer}.
 */
public class Engine implements Component {

	/**
	 * Creates an engine.
	 * @param context The context used by engine, mandatory.
	 * @param listener The listener supplied by the caller, mandatory.
	 */
	public Engine(Context context, EngineListener listener) {
		// The array is created and dropped at once; nothing keeps a reference to it.
		new LongSparseArray<>();
		if (null == context) {
			throw new IllegalArgumentException("context is null");
		}
		
		if (null == listener) {
			throw new IllegalArgumentException("listener is null");
		}

		// Arguments are checked before the timer is built, so a null context fails with the
		// engine's own message.
		alarmTimer = new AlarmTimer(context);
	}

    public final AlarmTimer alarmTimer;
    
}
