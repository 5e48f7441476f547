/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.dataentity.resource;

/** Texts are not translated: the default text is the text. */
public class ResManager {

    public static String loadKDString(String text, String resKey, String resProject, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
