package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction handle (see TX).
 */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
