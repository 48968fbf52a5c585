/*
 * Visitor that calls onDisconnected on each listener the manager notifies.
 */
package indoor.positioning;

public class DisconnectedNotifier implements IndoorPositionManager.ListenerVisitor {
    @Override
    public void accept(IndoorPositionManager.ConnectionListener listener) {
        listener.onDisconnected();
    }
}
