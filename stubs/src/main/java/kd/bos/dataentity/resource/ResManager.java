/*
 * Stand-in of the platform that loads the plug-in: resource texts are not translated, the given
 * text is the text.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
