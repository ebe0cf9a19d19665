package kd.bos.algo;

/**
 * Stand-in for the platform's join types.
 */
public enum JoinType {
    INNER("inner"), LEFT("left");

    final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }
}
