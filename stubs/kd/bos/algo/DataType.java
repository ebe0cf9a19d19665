package kd.bos.algo;

/**
 * Stand-in for the platform's field types, each standing for a column type of the H2 database.
 */
public class DataType {

    public static final DataType LongType = new DataType("bigint");
    public static final DataType StringType = new DataType("varchar");

    final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }
}
