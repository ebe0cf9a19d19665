package kd.bos.algo;

/**
 * Stand-in for the platform's data-set context. Data sets here are tables that live as long as the
 * database, so closing the context frees nothing.
 */
public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
