/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.standin.data.Metadata;

/** Entity types built from the metadata json ("fields": name to type word, or an object for an entry). */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            JSONObject json = Metadata.json(entityName);
            if (json == null || json.getJSONObject("fields") == null) {
                throw new IllegalArgumentException("no entity metadata: " + entityName);
            }
            type = new MainEntityType(entityName);
            JSONObject combos = json.getJSONObject("combos");
            addFields(type, json.getJSONObject("fields"), combos == null ? new JSONObject() : combos);
            TYPES.put(entityName, type);
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject combos) {
        type.getProperties().add(new DynamicProperty("id", "long"));
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if ("id".equals(name)) {
                continue;
            }
            if (f.getValue() instanceof JSONObject) {
                DynamicObjectType item = new DynamicObjectType(name);
                addFields(item, (JSONObject) f.getValue(), combos);
                type.getProperties().add(new EntryProp(name, item));
                continue;
            }
            String kind = String.valueOf(f.getValue());
            if (kind.startsWith("basedata:")) {
                type.getProperties().add(new BasedataProp(name, kind.substring("basedata:".length())));
            } else if ("combo".equals(kind)) {
                ComboProp combo = new ComboProp(name);
                JSONObject items = combos.getJSONObject(name);
                if (items != null) {
                    for (String value : items.keySet()) {
                        combo.getComboItems().add(new ComboProp.Item(value, items.getString(value)));
                    }
                }
                type.getProperties().add(combo);
            } else if ("text".equals(kind)) {
                type.getProperties().add(new TextProp(name));
            } else if ("date".equals(kind)) {
                type.getProperties().add(new DateProp(name));
            } else if ("decimal".equals(kind)) {
                type.getProperties().add(new DecimalProp(name));
            } else {
                type.getProperties().add(new DynamicProperty(name, kind));
            }
        }
    }
}
