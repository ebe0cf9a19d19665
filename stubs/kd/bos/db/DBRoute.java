package kd.bos.db;

/**
 * Stand-in for the platform's database route. Every route leads to the one database behind DB.
 */
public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
