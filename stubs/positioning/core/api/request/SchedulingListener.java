// Stand-in for the map SDK's positioning internals: told about scheduled requests of the positioning service. No native engine.
package positioning.core.api.request;

public interface SchedulingListener {
}
