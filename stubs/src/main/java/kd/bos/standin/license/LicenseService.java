/* Stand-in for the licence server of the platform (kd.bos): the real server can't be had here, so this stand-in
 * ALWAYS refuses. Not the platform's code; no key, setting, date or switch makes it grant a licence. */
package kd.bos.standin.license;

public final class LicenseService {

    private LicenseService() {
    }

    /**
     * Asks whether the product is licensed.
     *
     * @return null when licensed, otherwise why not (always, here)
     */
    public static String check(String productId) {
        return "产品[" + productId + "]未获得许可：无法连接许可服务器";
    }
}
