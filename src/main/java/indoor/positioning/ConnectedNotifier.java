/*
 * Visitor that calls onConnected on each listener the manager notifies.
 */
package indoor.positioning;

public class ConnectedNotifier implements IndoorPositionManager.ListenerVisitor {
    @Override
    public void accept(IndoorPositionManager.ConnectionListener listener) {
        listener.onConnected();
    }
}
