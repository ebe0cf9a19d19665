package kd.bos.db.tx;

/**
 * Stand-in for the platform's transaction manager. The database behind DB commits each statement
 * as it runs, so a new transaction here only marks the block.
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
