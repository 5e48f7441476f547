/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.login.actions;

public class SerializationUtils {

    public static String serializeToBase64(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.serializeToBase64(value);
    }
}
