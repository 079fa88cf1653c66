// Part of the stand-in for the app's own server (see StubServer): the vehicle catalogue (loaded
// from data/catalogue.tsv), the users' cars (CarProperty), their records (CarForm) with sync
// tokens, record attachments, public car-info links and car transfer.
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import stubserver.Accounts.User;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Cars {
    /** One catalogue row: a variant of a model in one model year. */
    static final class Spec {
        int id, brandId, modelId, variantId, type, fuel, year;
        String brand, model, variant, comment, etag;
        double displacement, fuelCapacity, horsepower;
    }

    static final class Form {
        final long id;
        final long created;
        long rev, updated;
        String etag, modifiedBy;
        boolean deleted;
        Map<String, Object> data = new LinkedHashMap<>();

        Form(long id, long created) {
            this.id = id;
            this.created = created;
        }

        int type() { return (int) Json.lng(data, "Type", 0); }
    }

    static final class Car {
        final long id;
        User owner;
        String etag;
        final Map<String, Object> prop = new LinkedHashMap<>();
        final Map<Long, Form> forms = new LinkedHashMap<>();
        /** Record attachments (private, served only through CarFormAttachment). */
        final Map<String, byte[]> files = new HashMap<>();
        Market.Sale sale;
        String link;
        int linkViews;

        Car(long id) { this.id = id; }

        int specId() { return (int) Json.lng(prop, "CarInfoId", 0); }

        String plate() { return StubServer.nz(Json.str(prop, "Plate")); }

        List<Form> live() {
            List<Form> l = new ArrayList<>();
            for (Form f : forms.values()) if (!f.deleted) l.add(f);
            return l;
        }

        /** Fuel records with an economy value, oldest first. */
        List<Map<String, Object>> fuel() {
            List<Map<String, Object>> l = new ArrayList<>();
            List<Form> fs = live();
            fs.sort(Comparator.comparing(f -> StubServer.nz(Json.str(f.data, "Date"))));
            for (Form f : fs) {
                Map<String, Object> sub = Json.obj(f.data, "SubForm");
                if (f.type() == 2 && sub != null) {
                    Map<String, Object> m = new LinkedHashMap<>(sub);
                    m.put("Date", StubServer.nz(Json.str(f.data, "Date")));
                    l.add(m);
                }
            }
            return l;
        }

        /** Mean fuel economy of the car's fuel records, NaN without any. */
        double avgEconomy() {
            double sum = 0;
            int n = 0;
            for (Map<String, Object> f : fuel()) {
                double e = Json.dbl(f, "Economy", 0);
                if (e > 0) { sum += e; n++; }
            }
            return n == 0 ? Double.NaN : sum / n;
        }
    }

    static final String[] PROP_KEYS = {"CarInfoId", "Plate", "Flag", "ShareFlag", "Nickname", "Odometer", "OdometerOffset",
            "ReserveFuelPCT", "AlertFuelPCT", "FuelCapacity", "FuelCurve", "PurchaseDate", "RegisterDate", "InspExpireDate",
            "IdNumber", "Birthday", "InsuranceCompany", "InsuranceExpireDate"};

    private final StubServer s;
    final List<Spec> specs = new ArrayList<>();
    final Map<Integer, Spec> specById = new HashMap<>();
    final Map<Long, Car> cars = new LinkedHashMap<>();
    private final Map<String, Car> links = new HashMap<>();

    Cars(StubServer s, File data) {
        this.s = s;
        // CarInfoId BrandId Brand ModelId Model VariantId Variant Type Fuel Year Displacement FuelCapacity Horsepower Comment
        for (String[] c : StubServer.tsv(data, "catalogue.tsv")) {
            if (c.length < 13) continue;
            Spec sp = new Spec();
            sp.id = Integer.parseInt(c[0].trim());
            sp.brandId = Integer.parseInt(c[1].trim());
            sp.brand = c[2];
            sp.modelId = Integer.parseInt(c[3].trim());
            sp.model = c[4];
            sp.variantId = Integer.parseInt(c[5].trim());
            sp.variant = c[6];
            sp.type = Integer.parseInt(c[7].trim());
            sp.fuel = Integer.parseInt(c[8].trim());
            sp.year = Integer.parseInt(c[9].trim());
            sp.displacement = Double.parseDouble(c[10].trim());
            sp.fuelCapacity = Double.parseDouble(c[11].trim());
            sp.horsepower = Double.parseDouble(c[12].trim());
            sp.comment = c.length > 13 && !c[13].isEmpty() ? c[13] : null;
            sp.etag = Integer.toHexString(String.join("\t", c).hashCode());
            specs.add(sp);
            specById.put(sp.id, sp);
        }
    }

    // ---- catalogue ----

    /** The app's vehicle type code of a row (its ComponentIcons.typeNames: 1 motorcycle, 2 sedan, 12 truck). */
    static int appType(Spec sp) { return sp.type == 2 ? 1 : sp.type == 3 ? 12 : 2; }

    /** The app's fuel code of a row (ComponentIcons.fuelNames: 0 petrol, 1 diesel, 3 battery). */
    static int appFuel(Spec sp) { return sp.fuel == 1 ? 0 : sp.fuel == 2 ? 1 : 3; }

    /**
     * The catalogue types of a vehicle category as the add-car wizard sends it (1 scooter, 2 motorcycle,
     * 3 car, which covers every four-wheeled type); the catalogue has no scooters.
     */
    static long[] categoryTypes(long category) {
        return category == 1 ? new long[0] : category == 2 ? new long[] {2} : new long[] {1, 3};
    }

    Map<String, Object> specJson(Spec sp) {
        return Json.map("Etag", sp.etag, "Id", sp.id, "Brand", sp.brand, "Model", sp.model, "Variant", sp.variant,
                "Type", appType(sp), "Fuel", appFuel(sp), "Year", sp.year, "Displacement", sp.displacement,
                "FuelCapacity", sp.fuelCapacity, "Horsepower", sp.horsepower, "Comment", sp.comment,
                "AvgReviewRating", s.reviews.avg(sp.id), "Locale", "zh-TW");
    }

    /** Catalogue rows matching every non-zero filter. */
    List<Spec> match(long type, long brandId, long modelId, long variantId, long year) {
        List<Spec> l = new ArrayList<>();
        for (Spec sp : specs) {
            if ((type == 0 || sp.type == type) && (brandId == 0 || sp.brandId == brandId) && (modelId == 0 || sp.modelId == modelId)
                    && (variantId == 0 || sp.variantId == variantId) && (year == 0 || sp.year == year)) l.add(sp);
        }
        return l;
    }

    List<Object> brands(long type) {
        TreeMap<String, Integer> m = new TreeMap<>();
        for (Spec sp : match(type, 0, 0, 0, 0)) m.put(sp.brand, sp.brandId);
        List<Object> l = new ArrayList<>();
        m.forEach((name, id) -> l.add(Json.map("Id", id, "Brand", name)));
        return l;
    }

    List<Object> models(long type, long brandId, long year) {
        TreeMap<String, Spec> m = new TreeMap<>();
        for (Spec sp : match(type, brandId, 0, 0, year)) m.put(sp.model, sp);
        List<Object> l = new ArrayList<>();
        m.forEach((name, sp) -> l.add(Json.map("Id", sp.modelId, "Model", name, "BrandId", sp.brandId)));
        return l;
    }

    List<Object> variants(long modelId, long year) {
        TreeMap<String, Spec> m = new TreeMap<>();
        for (Spec sp : match(0, 0, modelId, 0, year)) m.put(sp.variant, sp);
        List<Object> l = new ArrayList<>();
        m.forEach((name, sp) -> l.add(Json.map("Id", sp.variantId, "ModelId", sp.modelId, "Variant", name, "Type", appType(sp), "Fuel", appFuel(sp))));
        return l;
    }

    List<Object> years(long type, long brandId, long variantId) {
        TreeSet<Integer> years = new TreeSet<>(Comparator.reverseOrder());
        for (Spec sp : match(type, brandId, 0, variantId, 0)) years.add(sp.year);
        List<Object> l = new ArrayList<>();
        for (int y : years) l.add(Json.map("Year", y));
        return l;
    }

    Object carInfo(Req r) {
        User u = r.user();
        String m = r.get("M");
        if (m == null || m.isEmpty()) {
            // Etag list of the catalogue rows the user's cars use.
            Map<Integer, Spec> used = new TreeMap<>();
            for (Car c : owned(u)) {
                Spec sp = specById.get(c.specId());
                if (sp != null) used.put(sp.id, sp);
            }
            List<Object> rows = new ArrayList<>();
            for (Spec sp : used.values()) rows.add(StubServer.meta(sp.id, sp.etag, true, null));
            return StubServer.list(rows);
        }
        switch (m) {
            case "Multiget": {
                List<Object> rows = new ArrayList<>();
                for (long id : r.ids("MultiGet")) {
                    Spec sp = specById.get((int) id);
                    if (sp != null) rows.add(specJson(sp));
                }
                return StubServer.list(rows);
            }
            case "Brands": {
                List<Object> rows = new ArrayList<>();
                for (long t : categoryTypes(r.num("Type", 0))) rows.addAll(brands(t));
                return StubServer.list(rows);
            }
            // The brand picks the catalogue type, so the category is not needed below.
            case "Years": return StubServer.list(years(0, r.num("BrandId", 0), 0));
            case "Models": return StubServer.list(models(0, r.num("BrandId", 0), r.num("Year", 0)));
            case "Variants": return StubServer.list(variants(r.num("ModelId", 0), r.num("Year", 0)));
            case "Info": {
                List<Object> rows = new ArrayList<>();
                for (Spec sp : match(0, 0, 0, r.num("VariantId", 0), r.num("Year", 0))) rows.add(specJson(sp));
                return StubServer.list(rows);
            }
            default:
                throw new Refuse(404, "no CarInfo action " + m);
        }
    }

    // ---- cars ----

    List<Car> owned(User u) {
        List<Car> l = new ArrayList<>();
        for (Car c : cars.values()) if (c.owner == u) l.add(c);
        return l;
    }

    int count(User u) { return owned(u).size(); }

    int usedKb(User u) {
        long bytes = 0;
        for (Car c : owned(u)) for (byte[] f : c.files.values()) bytes += f.length;
        return (int) ((bytes + 1023) / 1024);
    }

    private Car own(User u, long id) {
        Car c = cars.get(id);
        return c != null && c.owner == u ? c : null;
    }

    private boolean plateTaken(String plate, Car except) {
        String p = plate.trim().toUpperCase(Locale.ROOT);
        for (Car c : cars.values()) {
            if (c != except && c.plate().trim().toUpperCase(Locale.ROOT).equals(p)) return true;
        }
        return false;
    }

    private void touch(Car c) { c.etag = "P" + s.bump(); }

    Map<String, Object> carJson(Car c, User viewer) {
        Map<String, Object> m = Json.map("Id", c.id, "Etag", c.etag, "CarInfoId", c.specId(), "Owner", c.owner == viewer,
                "Permission", 0, "Flag", Json.lng(c.prop, "Flag", 0), "ShareFlag", Json.lng(c.prop, "ShareFlag", 0),
                "Plate", c.plate(), "Nickname", c.prop.get("Nickname"), "Status", 0,
                "Odometer", Json.lng(c.prop, "Odometer", 0), "OdometerOffset", Json.lng(c.prop, "OdometerOffset", 0),
                "ReserveFuelPCT", Json.lng(c.prop, "ReserveFuelPCT", 0), "AlertFuelPCT", Json.lng(c.prop, "AlertFuelPCT", 0),
                "FuelCapacity", Json.dbl(c.prop, "FuelCapacity", 0));
        List<Object> curve = Json.list(c.prop, "FuelCurve");
        // A car without its own curve gets the linear gauge (0 % and 100 %): the app stores the
        // curve as "[a, b]" and cannot read an empty one back.
        m.put("FuelCurve", curve != null && !curve.isEmpty() ? curve : java.util.Arrays.asList(0.0, 100.0));
        for (String k : new String[] {"PurchaseDate", "RegisterDate", "InspExpireDate", "IdNumber", "Birthday",
                "InsuranceCompany", "InsuranceExpireDate"}) {
            m.put(k, c.prop.get(k));
        }
        return m;
    }

    private void setProps(Car c, Map<String, Object> put) {
        for (String k : PROP_KEYS) if (put.containsKey(k)) c.prop.put(k, put.get(k));
    }

    Object carProperty(Req r) {
        User u = r.user();
        String m = r.get("M");
        if (m == null || m.isEmpty()) {
            List<Object> rows = new ArrayList<>();
            for (Car c : owned(u)) rows.add(StubServer.meta(c.id, c.etag, true, null));
            return StubServer.list(rows);
        }
        switch (m) {
            case "Multiget": {
                List<Object> rows = new ArrayList<>();
                for (long id : r.ids("MultiGet")) {
                    Car c = own(u, id);
                    if (c != null) rows.add(carJson(c, u));
                }
                return StubServer.list(rows);
            }
            case "PlateExist": {
                String plate = r.get("Plate");
                return StubServer.fail(plate != null && plateTaken(plate, null) ? 43 : 0);
            }
            case "Create": {
                Map<String, Object> put = r.put();
                String plate = Json.str(put, "Plate");
                if (plate == null || plate.trim().isEmpty() || !specById.containsKey((int) Json.lng(put, "CarInfoId", 0))) {
                    return StubServer.fail(1);
                }
                if (plateTaken(plate, null)) return StubServer.fail(43);
                if (count(u) >= s.accounts.maxCars(u)) return StubServer.fail(44);
                Car c = new Car(s.newId());
                c.owner = u;
                setProps(c, put);
                touch(c);
                cars.put(c.id, c);
                List<Object> rows = new ArrayList<>();
                rows.add(carJson(c, u));
                return StubServer.list(rows);
            }
            default:
                throw new Refuse(404, "no CarProperty action " + m);
        }
    }

    Object putCarProperty(Req r) {
        User u = r.user();
        List<Object> rows = new ArrayList<>();
        for (Object o : r.array("MultiPut")) {
            long id = Json.lng(o, "Id", 0);
            Car c = own(u, id);
            if (c == null) {
                rows.add(StubServer.meta(id, null, false, null));
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> put = new HashMap<>((Map<String, Object>) o);
            String plate = Json.str(put, "Plate");
            if (plate == null || plate.trim().isEmpty() || plateTaken(plate, c)) put.remove("Plate");
            if (!specById.containsKey((int) Json.lng(put, "CarInfoId", 0))) put.remove("CarInfoId");
            setProps(c, put);
            touch(c);
            rows.add(StubServer.meta(c.id, c.etag, true, null));
        }
        return StubServer.list(rows);
    }

    Object deleteCar(Req r) {
        User u = r.user();
        List<Object> rows = new ArrayList<>();
        for (long id : r.ids("Delete")) {
            Car c = own(u, id);
            if (c != null) remove(c);
            // Ids the user does not own are gone as far as this user is concerned.
            rows.add(StubServer.meta(id, null, false, null));
        }
        return StubServer.list(rows);
    }

    private void remove(Car c) {
        cars.remove(c.id);
        dropListing(c);
    }

    /** Drops the car's public link and sale listing (with its photos). */
    private void dropListing(Car c) {
        if (c.link != null) links.remove(c.link);
        c.link = null;
        if (c.sale != null) for (String p : c.sale.photos) s.images.remove("s" + c.id + "/" + p);
        c.sale = null;
    }

    // ---- records ----

    private Car ownedOrRefuse(User u, long id) {
        Car c = own(u, id);
        if (c == null) throw new Refuse(403, "not your car");
        return c;
    }

    Map<String, Object> formJson(Car c, Form f) {
        Map<String, Object> d = f.data;
        List<Object> att = Json.list(d, "Attachment");
        return Json.map("Id", f.id, "Etag", f.etag, "CarPropertyId", c.id, "Date", Json.str(d, "Date"),
                "CreateTime", StubServer.minute(f.created), "UpdateTime", StubServer.minute(f.updated),
                "LastModifiedUser", f.modifiedBy, "Odometer", Json.lng(d, "Odometer", 0), "Amount", Json.dbl(d, "Amount", 0),
                "Type", Json.lng(d, "Type", 0), "Payment", Json.lng(d, "Payment", 0), "Title", StubServer.nz(Json.str(d, "Title")),
                "Comment", d.get("Comment"), "Location", d.get("Location"), "Attachment", att != null ? att : new ArrayList<>(),
                "SubForm", d.get("SubForm"));
    }

    Object carForm(Req r) {
        User u = r.user();
        Car c = ownedOrRefuse(u, r.num("Id", 0));
        if ("Multiget".equals(r.get("M"))) {
            List<Object> rows = new ArrayList<>();
            for (long id : r.ids("MultiGet")) {
                Form f = c.forms.get(id);
                if (f != null && !f.deleted) rows.add(formJson(c, f));
            }
            return StubServer.list(rows);
        }
        // Changes since SyncToken (a revision number); without one, every live record.
        long since = r.num("SyncToken", -1);
        List<Object> rows = new ArrayList<>();
        for (Form f : c.forms.values()) {
            if (since < 0 ? !f.deleted : f.rev > since) rows.add(StubServer.meta(f.id, f.etag, !f.deleted, null));
        }
        Map<String, Object> out = StubServer.list(rows);
        out.put("SyncToken", String.valueOf(s.rev));
        return out;
    }

    Object putCarForm(Req r) {
        User u = r.user();
        Car c = ownedOrRefuse(u, r.num("Id", 0));
        List<Object> rows = new ArrayList<>();
        for (Object o : r.array("MultiPut")) {
            if (!(o instanceof Map)) continue;
            long id = Json.lng(o, "Id", 0);
            Form f = id > 0 ? c.forms.get(id) : null;
            if (f == null || f.deleted) {
                f = new Form(s.newId(), s.now());
                c.forms.put(f.id, f);
                u.records++;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) o);
            for (String k : new String[] {"Id", "No", "Etag", "CarPropertyId"}) d.remove(k);
            f.data = d;
            f.updated = s.now();
            f.modifiedBy = u.nickname;
            f.rev = s.bump();
            f.etag = "F" + f.rev;
            rows.add(StubServer.meta(f.id, f.etag, true, Json.map("Tag", String.valueOf(Json.lng(o, "No", 0)))));
        }
        return StubServer.list(rows);
    }

    Object deleteCarForm(Req r) {
        User u = r.user();
        Car c = ownedOrRefuse(u, r.num("Id", 0));
        List<Object> rows = new ArrayList<>();
        for (long id : r.ids("Delete")) {
            Form f = c.forms.get(id);
            if (f != null && !f.deleted) {
                f.deleted = true;
                f.data = new LinkedHashMap<>();
                f.rev = s.bump();
                f.etag = "F" + f.rev;
            }
            rows.add(StubServer.meta(id, null, false, null));
        }
        return StubServer.list(rows);
    }

    Object attachment(Req r) {
        User u = r.user();
        String uuid = r.get("UUID");
        Car c = own(u, r.num("CarId", 0));
        switch (String.valueOf(r.get("M"))) {
            case "Upload": {
                if (c == null || uuid == null || uuid.isEmpty()) return StubServer.fail(1);
                if (r.body.length == 0) return StubServer.fail(2);
                if (r.body.length > StubServer.MAX_UPLOAD) return StubServer.fail(3);
                byte[] old = c.files.get(uuid);
                long kb = usedKb(u) + (r.body.length - (old == null ? 0 : old.length)) / 1024;
                if (kb > s.accounts.capacityKb(u)) return StubServer.fail(50);
                c.files.put(uuid, r.body);
                return StubServer.ok();
            }
            case "Download": {
                byte[] data = c == null || uuid == null ? null : c.files.get(uuid);
                if (data == null) throw new Refuse(404, "no such attachment");
                return new StubServer.Raw(200, "image/jpeg", data);
            }
            default:
                throw new Refuse(404, "no CarFormAttachment action " + r.get("M"));
        }
    }

    // ---- public car-info link ----

    private Map<String, Object> linkJson(Car c) {
        Map<String, Object> out = StubServer.ok();
        // The app reads a car without a link as a CarInfoLink with no Address.
        out.put("CarInfoLink", Json.map("CarId", c.id, "Address", c.link == null ? null : s.base + "/link/" + c.link, "Views", c.linkViews));
        return out;
    }

    Object carInfoLink(Req r) {
        User u = r.user();
        Car c = own(u, r.num("CarId", 0));
        if (c == null) return StubServer.fail(1);
        switch (String.valueOf(r.get("M"))) {
            case "Info":
                return linkJson(c);
            case "Create":
                if (c.link == null) {
                    c.link = s.token(8);
                    c.linkViews = 0;
                    links.put(c.link, c);
                }
                return linkJson(c);
            case "Delete":
                if (c.link != null) links.remove(c.link);
                c.link = null;
                return linkJson(c);
            default:
                throw new Refuse(404, "no CarInfoLink action " + r.get("M"));
        }
    }

    /** The page a car-info link opens: the car's catalogue data and record counts. */
    Object linkPage(String key) {
        Car c = links.get(key);
        if (c == null) throw new Refuse(404, "no such link");
        c.linkViews++;
        Spec sp = specById.get(c.specId());
        int[] counts = new int[3];
        for (Form f : c.live()) counts[f.type() == 1 ? 1 : f.type() == 2 ? 2 : 0]++;
        String title = sp == null ? c.plate() : sp.brand + " " + sp.model + " " + sp.variant + " (" + sp.year + ")";
        double eco = c.avgEconomy();
        return StubServer.Raw.html(title, "<p>Plate: " + StubServer.esc(c.plate()) + "</p><p>Odometer: "
                + Json.lng(c.prop, "Odometer", 0) + " km</p><p>Expense records: " + counts[0] + ", maintenance records: "
                + counts[1] + ", fuel records: " + counts[2] + "</p>"
                + (Double.isNaN(eco) ? "" : String.format(Locale.ROOT, "<p>Average fuel economy: %.1f</p>", eco))
                + "<p>Views: " + c.linkViews + "</p>");
    }

    /** Purchase?M=TransferCar after the purchase is checked: moves the car to the other account. */
    int transfer(User from, Map<String, Object> expand) {
        User to = s.accounts.find(Json.str(expand, "Email"));
        if (to == null || to.store) return 42;
        String code = Json.str(expand, "VerifyCode");
        if (to == from || to.verifyCode == null || !to.verifyCode.equals(code)) return 1;
        Car c = own(from, Json.lng(expand, "CarId", 0));
        if (c == null) return 1;
        if (count(to) >= s.accounts.maxCars(to)) return 44;
        c.owner = to;
        dropListing(c);
        touch(c);
        s.messages.notify(to, "A vehicle was transferred to you",
                "<p>" + StubServer.esc(from.nickname) + " transferred the vehicle " + StubServer.esc(c.plate()) + " to you.</p>");
        return 0;
    }
}
