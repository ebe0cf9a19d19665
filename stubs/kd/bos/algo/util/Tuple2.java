package kd.bos.algo.util;

/**
 * Stand-in for the platform's pair.
 */
public class Tuple2<A, B> {

    private final A item1;
    private final B item2;

    public Tuple2(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
