package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's multi-language text store: every text is its given default.
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectName) {
        return text;
    }
}
