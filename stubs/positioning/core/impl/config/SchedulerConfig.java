// Stand-in for the map SDK's positioning internals: which scheduler runs the periodic location requests. No native engine.
package positioning.core.impl.config;

public class SchedulerConfig {

    public enum SchedulerType {
        Timer,
        JobService
    }

    public static SchedulerType schedulerType = SchedulerType.Timer;
}
