/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A combo field; its items come from the metadata's "combos". */
public class ComboProp extends DynamicProperty {

    private final List<Item> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name, "combo");
    }

    public List<Item> getComboItems() {
        return comboItems;
    }

    /** One value of the combo and its caption. */
    public static class Item implements java.io.Serializable {
        private final String value;
        private final LocaleString name;

        public Item(String value, String name) {
            this.value = value;
            this.name = new LocaleString(name);
        }

        public String getValue() {
            return value;
        }

        public LocaleString getName() {
            return name;
        }
    }
}
