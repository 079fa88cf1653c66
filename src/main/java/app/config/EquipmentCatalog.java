/*
 * Fills the static equipmentsByCategory map from the equips XML resource. The constructor calls
 * load, inherited from XmlDataSource, and parse reads the node tree. Each Category's groups (Items
 * elements with their Item children) are built once and stored under every id in the category's
 * comma-separated id attribute. Because the map is static, every new instance writes into the same
 * map, and a later category replaces an earlier one with the same id.
 */
package app.config;

import android.content.Context;
import android.util.SparseArray;

import com.lorrinor.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

final public class EquipmentCatalog extends XmlDataSource implements Serializable {
    public static final SparseArray<ArrayList<EquipmentGroup>> equipmentsByCategory = new SparseArray<>();

    public EquipmentCatalog(Context context) {
        load(context);
    }

    @Override
    public final int getXmlResourceId() {
        return R.xml.equips;
    }

    @Override
    public final void parse(XmlNode node) {
        final ArrayList<XmlNode> children1 = node.children.get("Category");
        for (XmlNode categoryNode : children1) {
            String id = categoryNode.attributes.get("id");
            String[] categoryIdList = id.split(",");
            HashSet<String> categoryIdSet = new HashSet<>(Arrays.asList(categoryIdList));
            final ArrayList<EquipmentGroup> groupsInCategory = new ArrayList<>();
            final ArrayList<XmlNode> children2 = categoryNode.children.get("Items");
            for (XmlNode itemsNode : children2) {
                final EquipmentGroup group = new EquipmentGroup();
                group.name = itemsNode.attributes.get("name");

                final ArrayList<XmlNode> children3 = itemsNode.children.get("Item");
                for (XmlNode itemNode : children3) {
                    final EquipmentItem item = new EquipmentItem();
                    // A missing or non-numeric id throws NumberFormatException out of parse.
                    item.id = Integer.valueOf(itemNode.attributes.get("id"));
                    item.name = itemNode.attributes.get("name");
                    group.items.add(item);
                }
                groupsInCategory.add(group);
            }
            // For example, id "2,5" stores this one list under both 2 and 5, and the HashSet drops
            // repeated ids such as "2,2".
            for (String categoryId : categoryIdSet) {
                equipmentsByCategory.put(Integer.valueOf(categoryId), groupsInCategory);
            }
        }
    }

    public static final class EquipmentItem {
        public int id;
        public String name;
    }

    public static final class EquipmentGroup {
        public String name;
        public final ArrayList<EquipmentItem> items = new ArrayList<>();
    }
}
