package unnamed;

/**
 * Receives the start position chosen for an open book (BridgeMessageTask kind 13).
 */
public interface PositionCallback {
    void onResult(StartPosition position);
}
