package kd.bos.db;

/**
 * Stand-in for the platform's database route. Every route leads to the one database behind DB.
 */
public class DBRoute {

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
