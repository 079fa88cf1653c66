/*
 * Builds fixed lookup tables once, when the class loads, and exposes them as public static maps.
 * The tables map brand names, item codes and small indexes to Android drawable or string resource
 * ids. Four more tables, one per service category code (0x02 to 0x05), map sub-codes to label
 * text, shorter labels and colour ints. The static initializer fills every table, and nothing in
 * the class changes them afterwards. Four getters wrap the brand, item, type and fuel tables and
 * return a fallback resource when a key has no entry. The service tables are read directly as
 * fields.
 */
package app.config;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.lorrinor.R;

import java.util.HashMap;

/**
 * Has only static members and no declared constructor, so all of its state lives in the maps below
 * and is shared by every reader in the process.
 */
public final class ComponentIcons {
    /**
     * Keyed by the exact display string, so lookups are case-sensitive and spacing-sensitive: a
     * key with different casing or extra spaces misses, and getBrandLogo falls back to
     * R.drawable.logo.
     */
    public static final HashMap<String, Integer> brandLogos = new HashMap<>();
    /**
     * Keys fall in three filled ranges, 0x01 to 0x1F, 0x32 to 0x34 and 0x64 to 0x68; several codes
     * share one drawable, so an icon alone does not identify its code.
     */
    public static final HashMap<Integer, Integer> itemIcons = new HashMap<>();
    /**
     * Keys are contiguous indexes starting at 0, written through the shared counter in the static
     * block.
     */
    public static final HashMap<Integer, Integer> expenseIcons = new HashMap<>();
    /**
     * Same index layout as expenseIcons; indexes 0 and 1 use the same drawables as expenseIcons
     * and only index 2 differs.
     */
    public static final HashMap<Integer, Integer> chargeIcons = new HashMap<>();
    /**
     * Four entries, indexes 0 to 3, each with its own drawable.
     */
    public static final HashMap<Integer, Integer> paymentIcons = new HashMap<>();
    /**
     * Values here are string resource ids, not drawables, even though this map is filled with the
     * same counter as the icon maps.
     */
    public static final HashMap<Integer, Integer> typeNames = new HashMap<>();
    /**
     * String resource ids at indexes 0 to 3; getFuelName maps any other index to R.string.none.
     */
    public static final HashMap<Integer, Integer> fuelNames = new HashMap<>();
    /**
     * Outer key is a category code from 0x02 to 0x05; the inner SparseArray maps that category's
     * sub-codes to label text.
     */
    public static final HashMap<Integer, SparseArray<String>> serviceNames = new HashMap<>();
    /**
     * Uses the same outer codes and, per category, the same sub-codes as serviceNames; labels for
     * 0x02 and 0x05 are shorter, while those for 0x03 and 0x04 match serviceNames.
     */
    public static final HashMap<Integer, SparseArray<String>> serviceItemNames = new HashMap<>();
    /**
     * For each category, the SparseIntArray holds exactly the sub-codes of the matching
     * serviceItemNames entry, so a sub-code found there also has a colour here.
     */
    public static final HashMap<Integer, SparseIntArray> colors = new HashMap<>();

    static {
        // Brand entries; a second put with a key already present would silently replace the
        // earlier drawable, and the order of puts does not matter to a HashMap.
        brandLogos.put("Acura", R.drawable.acura);
        brandLogos.put("Adiva", R.drawable.adiva);
        brandLogos.put("Aeon", R.drawable.aeon);
        brandLogos.put("Alfa Romeo", R.drawable.alfa_romeo);
        brandLogos.put("Alpina", R.drawable.alpina);
        brandLogos.put("Aprilia", R.drawable.aprilia);
        brandLogos.put("Aston Martin", R.drawable.aston_martin);
        brandLogos.put("Audi", R.drawable.audi);
        brandLogos.put("Benelli", R.drawable.benelli);
        brandLogos.put("Bentley", R.drawable.bentley);
        brandLogos.put("BMW", R.drawable.bmw);
        brandLogos.put("Brixton", R.drawable.brixton);
        brandLogos.put("Bugatti", R.drawable.bugatti);
        brandLogos.put("Buick", R.drawable.buick);
        brandLogos.put("Can-Am", R.drawable.can_am);
        brandLogos.put("Cadillac", R.drawable.cadillac);
        brandLogos.put("Chery", R.drawable.chery);
        brandLogos.put("Chevrolet", R.drawable.chevrolet);
        brandLogos.put("Chrysler", R.drawable.chrysler);
        brandLogos.put("Citroen", R.drawable.citroen);
        brandLogos.put("CPI", R.drawable.cpi);
        brandLogos.put("CMC", R.drawable.cmc);
        brandLogos.put("DAF", R.drawable.daf);
        brandLogos.put("Daihatsu", R.drawable.daihatsu);
        brandLogos.put("Daewoo", R.drawable.daewoo);
        brandLogos.put("DFSK", R.drawable.dfsk);
        brandLogos.put("Dodge", R.drawable.dodge);
        brandLogos.put("Ducati", R.drawable.ducati);
        brandLogos.put("Ferrari", R.drawable.ferrari);
        brandLogos.put("Fiat", R.drawable.fiat);
        brandLogos.put("Ford", R.drawable.ford);
        brandLogos.put("Formosa", R.drawable.formosa);
        brandLogos.put("FUSO", R.drawable.fuso);
        brandLogos.put("GMC", R.drawable.gmc);
        brandLogos.put("Gogoro", R.drawable.gogoro);
        brandLogos.put("Harley Davidson", R.drawable.harley_davidson);
        brandLogos.put("Hartford", R.drawable.hartford);
        brandLogos.put("Hino", R.drawable.hino);
        brandLogos.put("Honda", R.drawable.honda);
        brandLogos.put("Honda Motorcycle", R.drawable.honda_motorcycle);
        brandLogos.put("Hummer", R.drawable.hummer);
        brandLogos.put("Husqvarna", R.drawable.husqvarna);
        brandLogos.put("Hyundai", R.drawable.hyundai);
        brandLogos.put("Indian Motorcycle", R.drawable.indian_motorcycle);
        brandLogos.put("Infiniti", R.drawable.infiniti);
        brandLogos.put("Isuzu", R.drawable.isuzu);
        brandLogos.put("Iveco", R.drawable.iveco);
        brandLogos.put("Jaguar", R.drawable.jaguar);
        brandLogos.put("Jeep", R.drawable.jeep);
        brandLogos.put("Kawasaki", R.drawable.kawasaki);
        brandLogos.put("Kawei Auto", R.drawable.kawei_auto);
        brandLogos.put("Kia", R.drawable.kia);
        brandLogos.put("KTM", R.drawable.ktm);
        brandLogos.put("Kymco", R.drawable.kymco);
        brandLogos.put("Lamborghini", R.drawable.lamborghini);
        brandLogos.put("Land Rover", R.drawable.land_rover);
        brandLogos.put("Lexus", R.drawable.lexus);
        brandLogos.put("Lotus", R.drawable.lotus);
        brandLogos.put("Luxgen", R.drawable.luxgen);
        brandLogos.put("Lancia", R.drawable.lancia);
        brandLogos.put("Mahindra", R.drawable.mahindra);
        brandLogos.put("Maserati", R.drawable.maserati);
        brandLogos.put("Mazda", R.drawable.mazda);
        brandLogos.put("Mercedes Benz", R.drawable.mercedes_benz);
        brandLogos.put("Mini", R.drawable.mini);
        brandLogos.put("Mitsubishi", R.drawable.mitsubishi);
        brandLogos.put("Moto Guzzi", R.drawable.moto_guzzi);
        brandLogos.put("MV Agusta", R.drawable.mv_agusta);
        brandLogos.put("Man", R.drawable.man);
        brandLogos.put("Nissan", R.drawable.nissan);
        brandLogos.put("Opel", R.drawable.opel);
        brandLogos.put("Peugeot", R.drawable.peugeot);
        brandLogos.put("Perodua", R.drawable.perodua);
        brandLogos.put("PGO", R.drawable.pgo);
        brandLogos.put("Piaggio", R.drawable.piaggio);
        brandLogos.put("Porsche", R.drawable.porsche);
        brandLogos.put("Proton", R.drawable.proton);
        brandLogos.put("Pontiac", R.drawable.pontiac);
        brandLogos.put("Ram", R.drawable.ram);
        brandLogos.put("Renault", R.drawable.renault);
        brandLogos.put("Rolls Royce", R.drawable.rolls_royce);
        brandLogos.put("Rover", R.drawable.rover);
        brandLogos.put("Royal Enfield", R.drawable.royal_enfield);
        brandLogos.put("Saab", R.drawable.saab);
        brandLogos.put("Scania", R.drawable.scania);
        brandLogos.put("She Lung", R.drawable.she_lung);
        brandLogos.put("SITRAK", R.drawable.sitrak);
        brandLogos.put("Skoda", R.drawable.skoda);
        brandLogos.put("Smart", R.drawable.smart);
        brandLogos.put("Songying", R.drawable.songying);
        brandLogos.put("Ssangyong", R.drawable.ssangyong);
        brandLogos.put("Subaru", R.drawable.subaru);
        brandLogos.put("Suzuki", R.drawable.suzuki);
        brandLogos.put("SYM", R.drawable.sym);
        brandLogos.put("Tesla", R.drawable.tesla);
        brandLogos.put("Tobe", R.drawable.tobe);
        brandLogos.put("Toyota", R.drawable.toyota);
        brandLogos.put("Triumph", R.drawable.triumph);
        brandLogos.put("Vespa", R.drawable.vespa);
        brandLogos.put("Volkswagen", R.drawable.volkswagen);
        brandLogos.put("Volvo", R.drawable.volvo);
        brandLogos.put("Yamaha", R.drawable.yamaha);
        // Several codes share a drawable: 0x12 to 0x14 use brake_lining, 0x19 and 0x1A use
        // shock_absorber, 0x1B and 0x1C use differential, and 0x01, 0x32 and 0x33 use tire. Codes
        // 0x20 to 0x31 and 0x35 to 0x63 are absent, so getItemIcon(0x20) returns
        // R.drawable.ic_customize_component.
        itemIcons.put(0x01, R.drawable.tire);
        itemIcons.put(0x02, R.drawable.engine_oil);
        itemIcons.put(0x03, R.drawable.oil_filter);
        itemIcons.put(0x04, R.drawable.engine_filter);
        itemIcons.put(0x05, R.drawable.ac_filter);
        itemIcons.put(0x06, R.drawable.fuel_filter);
        itemIcons.put(0x07, R.drawable.timing_belt); // 正時皮帶
        itemIcons.put(0x08, R.drawable.ac_belt); // 冷氣皮帶
        itemIcons.put(0x09, R.drawable.water_belt); // 水幫浦皮帶
        itemIcons.put(0x0A, R.drawable.steering_wheel_belt);
        itemIcons.put(0x0B, R.drawable.generator_belt);
        itemIcons.put(0x0C, R.drawable.combo_belt);
        itemIcons.put(0x0D, R.drawable.coolant); // Coolant
        itemIcons.put(0x0E, R.drawable.spark_plug); // 火星塞
        itemIcons.put(0x0F, R.drawable.battery); // 電瓶
        itemIcons.put(0x10, R.drawable.at_oil); // AT油/MT油
        itemIcons.put(0x11, R.drawable.brake_fluid); // 煞車油
        itemIcons.put(0x12, R.drawable.brake_lining); // 來令片
        itemIcons.put(0x13, R.drawable.brake_lining); // 來令片
        itemIcons.put(0x14, R.drawable.brake_lining);
        itemIcons.put(0x15, R.drawable.steering_wheel_oil);
        itemIcons.put(0x16, R.drawable.gear_filter);
        itemIcons.put(0x17, R.drawable.wiper);
        itemIcons.put(0x18, R.drawable.water_pump);
        itemIcons.put(0x19, R.drawable.shock_absorber);
        itemIcons.put(0x1A, R.drawable.shock_absorber);
        itemIcons.put(0x1B, R.drawable.differential);
        itemIcons.put(0x1C, R.drawable.differential);
        itemIcons.put(0x1D, R.drawable.gear_oil);
        itemIcons.put(0x1E, R.drawable.ac_desiccant_bag);
        itemIcons.put(0x1F, R.drawable.ic_pulley_balls);
        // Codes jump from 0x1F to 0x32 here; the gap has no entries.
        itemIcons.put(0x32, R.drawable.tire);
        itemIcons.put(0x33, R.drawable.tire);
        itemIcons.put(0x34, R.drawable.tire_swap);
        // Codes 0x64 to 0x68 each get a distinct drawable, custom_1 through custom_5 in order.
        itemIcons.put(0x64, R.drawable.custom_1); // 自訂項目1
        itemIcons.put(0x65, R.drawable.custom_2); // 自訂項目2
        itemIcons.put(0x66, R.drawable.custom_3); // 自訂項目3
        itemIcons.put(0x67, R.drawable.custom_4); // 自訂項目4
        itemIcons.put(0x68, R.drawable.custom_5);
        // One counter is reused for every index-keyed map below. Pre-increment means the first put
        // uses 0 and each later put the next integer: expenseIcons gets keys 0, 1 and 2.
        int iconEntryIndex = 0;
        expenseIcons.put(iconEntryIndex, R.drawable.ic_money);
        expenseIcons.put(++iconEntryIndex, R.drawable.ic_tool);
        expenseIcons.put(++iconEntryIndex, R.drawable.ic_gas);
        // The assignment inside the argument resets the counter before it is used, so chargeIcons
        // gets keys 0, 1 and 2; without the reset the keys would continue from 2 and start at 3.
        chargeIcons.put(iconEntryIndex = 0, R.drawable.ic_money);
        chargeIcons.put(++iconEntryIndex, R.drawable.ic_tool);
        chargeIcons.put(++iconEntryIndex, R.drawable.ic_charge_64pt);
        // Reset again inside the argument, so paymentIcons gets keys 0 to 3.
        paymentIcons.put(iconEntryIndex = 0, R.drawable.ic_cash);
        paymentIcons.put(++iconEntryIndex, R.drawable.ic_creditcard);
        paymentIcons.put(++iconEntryIndex, R.drawable.ic_transfer);
        paymentIcons.put(++iconEntryIndex, R.drawable.ic_check);
        // Explicit reset before fuelNames, whose keys then run 0 to 3; any map filled after the
        // counter advances needs a reset like this one.
        iconEntryIndex = 0;
        fuelNames.put(iconEntryIndex, R.string.petrol);
        fuelNames.put(++iconEntryIndex, R.string.diesel);
        fuelNames.put(++iconEntryIndex, R.string.hybrid);
        fuelNames.put(++iconEntryIndex, R.string.battery);
        // Reset before typeNames, which gets 14 entries at keys 0 to 13; getTypeName(14) therefore
        // returns R.string.none.
        iconEntryIndex = 0;
        typeNames.put(iconEntryIndex, R.string.scooter);
        typeNames.put(++iconEntryIndex, R.string.motorcycle);
        typeNames.put(++iconEntryIndex, R.string.sedan);
        typeNames.put(++iconEntryIndex, R.string.hatchback);
        typeNames.put(++iconEntryIndex, R.string.coupe);
        typeNames.put(++iconEntryIndex, R.string.wagons);
        typeNames.put(++iconEntryIndex, R.string.sports_car);
        typeNames.put(++iconEntryIndex, R.string.convertible);
        typeNames.put(++iconEntryIndex, R.string.rv);
        typeNames.put(++iconEntryIndex, R.string.suv);
        typeNames.put(++iconEntryIndex, R.string.commercial);
        typeNames.put(++iconEntryIndex, R.string.van);
        typeNames.put(++iconEntryIndex, R.string.truck);
        typeNames.put(++iconEntryIndex, R.string.bus);
        // SparseArray.append is fastest when each key is larger than all existing keys; every
        // array here appends in ascending key order, and a key out of order would still be stored,
        // just by the slower path.
        SparseArray<String> washNameArray = new SparseArray<>();
        washNameArray.append(0x01, "自助洗車");
        washNameArray.append(0x02, "汽車");
        washNameArray.append(0x03e8, "機車");
        // Only codes 0x02 to 0x05 are registered in the service maps, so get(0x00) or get(0x01) on
        // them returns null and callers must handle that.
        serviceNames.put(0x02, washNameArray);
        // Sub-codes are 0x00 to 0x02, then 0x03e8 to 0x03ef (1000 to 1007), eleven entries in all.
        SparseArray<String> inspectionNameArray = new SparseArray<>();
        inspectionNameArray.append(0x00, "保養");
        inspectionNameArray.append(0x01, "車輛檢驗");
        inspectionNameArray.append(0x02, "輪胎");
        inspectionNameArray.append(0x03e8, "維修");
        inspectionNameArray.append(0x03e9, "烤漆");
        inspectionNameArray.append(0x03ea, "板金");
        inspectionNameArray.append(0x03eb, "引擎");
        inspectionNameArray.append(0x03ec, "電機");
        inspectionNameArray.append(0x03ed, "底盤");
        inspectionNameArray.append(0x03ee, "空調");
        inspectionNameArray.append(0x03ef, "改裝");
        serviceNames.put(0x03, inspectionNameArray);
        // Uses four of the inspection sub-codes (0x00, 0x01, 0x02, 0x03e8) and differs from
        // inspection only in the 0x01 label.
        SparseArray<String> emissionNameArray = new SparseArray<>();
        emissionNameArray.append(0x00, "保養");
        emissionNameArray.append(0x01, "排氣定檢");
        emissionNameArray.append(0x02, "輪胎");
        emissionNameArray.append(0x03e8, "維修");
        serviceNames.put(0x04, emissionNameArray);
        // Sub-codes are 0x01 to 0x05, then 0x5c, 0x5f and 0x62 (92, 95 and 98 in decimal, the same
        // digits as their labels), then 0x03e9; 0x03e8 is not present in this category.
        SparseArray<String> chargeNameArray = new SparseArray<>();
        chargeNameArray.append(0x01, "汽油自助");
        chargeNameArray.append(0x02, "柴油自助");
        chargeNameArray.append(0x03, "直營");
        chargeNameArray.append(0x04, "加盟");
        chargeNameArray.append(0x05, "24h");
        chargeNameArray.append(0x5c, "92無鉛");
        chargeNameArray.append(0x5f, "95無鉛");
        chargeNameArray.append(0x62, "98無鉛");
        chargeNameArray.append(0x03e9, "柴油");
        serviceNames.put(0x05, chargeNameArray);
        // Same three sub-codes as washNameArray; only the 0x01 label differs, being shorter.
        SparseArray<String> washIconNameArray = new SparseArray<>();
        washIconNameArray.append(0x01, "自助");
        washIconNameArray.append(0x02, "汽車");
        washIconNameArray.append(0x03e8, "機車");
        serviceItemNames.put(0x02, washIconNameArray);
        // Sub-codes mirror washIconNameArray; 0x02 and 0x03e8 share one value, and 0x01 has
        // another.
        SparseIntArray washIconColorArray = new SparseIntArray();
        washIconColorArray.append(0x01, 0xffa31aff);
        washIconColorArray.append(0x02, 0xffff8000);
        washIconColorArray.append(0x03e8, 0xffff8000);
        colors.put(0x02, washIconColorArray);
        // A separate instance with the same entries as inspectionNameArray, so changing one array
        // leaves the other unchanged.
        SparseArray<String> inspectionIconNameArray = new SparseArray<>();
        inspectionIconNameArray.append(0x00, "保養");
        inspectionIconNameArray.append(0x01, "車輛檢驗");
        inspectionIconNameArray.append(0x02, "輪胎");
        inspectionIconNameArray.append(0x03e8, "維修");
        inspectionIconNameArray.append(0x03e9, "烤漆");
        inspectionIconNameArray.append(0x03ea, "板金");
        inspectionIconNameArray.append(0x03eb, "引擎");
        inspectionIconNameArray.append(0x03ec, "電機");
        inspectionIconNameArray.append(0x03ed, "底盤");
        inspectionIconNameArray.append(0x03ee, "空調");
        inspectionIconNameArray.append(0x03ef, "改裝");
        serviceItemNames.put(0x03, inspectionIconNameArray);
        // All eleven inspection sub-codes map to the same colour value.
        SparseIntArray inspectionIconColorArray = new SparseIntArray();
        inspectionIconColorArray.append(0x00, 0xffff8000);
        inspectionIconColorArray.append(0x01, 0xffff8000);
        inspectionIconColorArray.append(0x02, 0xffff8000);
        inspectionIconColorArray.append(0x03e8, 0xffff8000);
        inspectionIconColorArray.append(0x03e9, 0xffff8000);
        inspectionIconColorArray.append(0x03ea, 0xffff8000);
        inspectionIconColorArray.append(0x03eb, 0xffff8000);
        inspectionIconColorArray.append(0x03ec, 0xffff8000);
        inspectionIconColorArray.append(0x03ed, 0xffff8000);
        inspectionIconColorArray.append(0x03ee, 0xffff8000);
        inspectionIconColorArray.append(0x03ef, 0xffff8000);
        colors.put(0x03, inspectionIconColorArray);
        // Same entries as emissionNameArray, held in its own instance.
        SparseArray<String> emissionIconNameArray = new SparseArray<>();
        emissionIconNameArray.append(0x00, "保養");
        emissionIconNameArray.append(0x01, "排氣定檢");
        emissionIconNameArray.append(0x02, "輪胎");
        emissionIconNameArray.append(0x03e8, "維修");
        serviceItemNames.put(0x04, emissionIconNameArray);
        // All four emission sub-codes map to the same colour value.
        SparseIntArray emissionIconColorArray = new SparseIntArray();
        emissionIconColorArray.append(0x00, 0xffff8000);
        emissionIconColorArray.append(0x01, 0xffff8000);
        emissionIconColorArray.append(0x02, 0xffff8000);
        emissionIconColorArray.append(0x03e8, 0xffff8000);
        colors.put(0x04, emissionIconColorArray);
        // 0x01 and 0x02 get the same short label, and they also share a colour, so the on-screen
        // label and colour cannot tell them apart.
        SparseArray<String> chargeIconNameArray = new SparseArray<>();
        chargeIconNameArray.append(0x01, "自助");
        chargeIconNameArray.append(0x02, "自助");
        chargeIconNameArray.append(0x03, "直營");
        chargeIconNameArray.append(0x04, "加盟");
        chargeIconNameArray.append(0x05, "24h");
        chargeIconNameArray.append(0x5c, "92");
        chargeIconNameArray.append(0x5f, "95");
        chargeIconNameArray.append(0x62, "98");
        chargeIconNameArray.append(0x03e9, "柴");
        serviceItemNames.put(0x05, chargeIconNameArray);
        // Three colour groups: 0x01 and 0x02 share one value, 0x03 to 0x05 share a second, and
        // 0x5c, 0x5f, 0x62 and 0x03e9 share a third.
        SparseIntArray chargeIconColorArray = new SparseIntArray();
        chargeIconColorArray.append(0x01, 0xffa31aff);
        chargeIconColorArray.append(0x02, 0xffa31aff);
        chargeIconColorArray.append(0x03, 0xffff8000);
        chargeIconColorArray.append(0x04, 0xffff8000);
        chargeIconColorArray.append(0x05, 0xffff8000);
        chargeIconColorArray.append(0x5c, 0xff008ccc);
        chargeIconColorArray.append(0x5f, 0xff008ccc);
        chargeIconColorArray.append(0x62, 0xff008ccc);
        chargeIconColorArray.append(0x03e9, 0xff008ccc);
        colors.put(0x05, chargeIconColorArray);
    }

    /**
     * The lookup returns a boxed Integer, which is unboxed only when it is non-null; any index
     * outside 0 to 13, such as -1, returns R.string.none.
     */
    public static int getTypeName(int key) {
        Integer icon = typeNames.get(key);
        return (icon == null) ? R.string.none : icon;
    }

    /**
     * Any code without an entry, for example 0x20 or 0x69, returns
     * R.drawable.ic_customize_component instead of failing.
     */
    public static int getItemIcon(int key) {
        Integer icon = itemIcons.get(key);
        return (icon == null) ? R.drawable.ic_customize_component : icon;
    }

    /**
     * Indexes 0 to 3 resolve to fuel strings; 4 or any other value returns R.string.none.
     */
    public static int getFuelName(int key) {
        Integer icon = fuelNames.get(key);
        return (icon == null) ? R.string.none : icon;
    }

    /**
     * Exact string match; HashMap.get(null) returns null without throwing, so a null tag also
     * yields R.drawable.logo.
     */
    public static int getBrandLogo(String tag) {
        Integer icon = brandLogos.get(tag);
        return (icon == null) ? R.drawable.logo : icon;
    }
}
