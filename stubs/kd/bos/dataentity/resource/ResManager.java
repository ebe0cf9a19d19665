package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource manager: gives the text as written, in the one language here.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
