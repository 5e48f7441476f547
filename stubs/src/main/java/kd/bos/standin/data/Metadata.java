/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.standin.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;

/** The raw metadata json of forms and entities: classpath metadata/&lt;id&gt;.json. */
public class Metadata {

    /** The metadata of id (fields kept in file order), or null when there is none. */
    public static JSONObject json(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                bytes.write(buf, 0, n);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + id + ".json: " + e, e);
        }
    }
}
