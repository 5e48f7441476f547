/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
