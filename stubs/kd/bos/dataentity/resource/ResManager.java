/*
 * Stand-in for the platform's resource manager (kd.bos.dataentity.resource.ResManager): there are no
 * translations, so each text is given back as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
