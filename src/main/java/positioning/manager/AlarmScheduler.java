/*
 * Stops the alarm timer of an Engine set through setAlarmManager, which rejects null and returns
 * this so calls can be chained.
 */
package positioning.manager;

import positioning.core.impl.engine.Component;
import positioning.core.impl.engine.Engine;
import positioning.core.impl.util.AlarmTimer;

public class AlarmScheduler {

    public Component alarmManager;

    public void stop() {
        final Component manager = alarmManager;
        if (manager == null) return;
        final AlarmTimer timer = ((Engine) manager).alarmTimer;
        // A disarmed timer is left as it is, so repeated stop calls do nothing. Otherwise queued
        // alarms are cleared, the queue's receiver is unregistered and the null token removes
        // every pending handler callback and message.
        if (!timer.armed) return;
        timer.queue.clear();
        timer.context.unregisterReceiver(timer.queue);
        timer.handler.removeCallbacksAndMessages(null);
        timer.armed = false;
    }

    public AlarmScheduler setAlarmManager(Component alarmManager) {
        if (alarmManager == null) throw new IllegalArgumentException("alarmManager is null");
        this.alarmManager = alarmManager;
        return this;
    }
}
