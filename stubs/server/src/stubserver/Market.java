// Part of the stand-in for the app's own server (see StubServer): "LorlaVo", users' cars offered
// for sale. A listing belongs to one of the owner's cars (CarId = CarProperty id); its fuel and
// maintenance figures are computed from that car's records.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Accounts.User;
import stubserver.Cars.Car;
import stubserver.Cars.Form;
import stubserver.Cars.Spec;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Market {
    static final class Sale {
        final String uuid;
        boolean forSale;
        long listed;
        long ridership, transmission, colorId, odometer;
        String color, title, feature, vin, engineNumber, registerDate, manufactureDate;
        double price;
        Map<String, Object> address;
        List<Object> equips = new ArrayList<>();
        final List<String> photos = new ArrayList<>();
        int reviewStatus, views;

        Sale(String uuid) { this.uuid = uuid; }
    }

    private final StubServer s;
    private final Map<User, Set<Long>> favorites = new HashMap<>();

    Market(StubServer s) { this.s = s; }

    private Set<Long> favs(User u) { return favorites.computeIfAbsent(u, k -> new HashSet<>()); }

    private Sale sale(Car c) {
        if (c.sale == null) c.sale = new Sale(java.util.UUID.randomUUID().toString());
        return c.sale;
    }

    private Car ownCar(User u, long id) {
        Car c = s.cars.cars.get(id);
        return c != null && c.owner == u ? c : null;
    }

    private static boolean listed(Car c) { return c != null && c.sale != null && c.sale.forSale; }

    Object route(Req r) {
        String m = String.valueOf(r.get("M"));
        switch (m) {
            case "GetForSaleList": return forSaleList(r);
            case "GetFavoriteList": {
                User u = r.user();
                List<Car> l = new ArrayList<>();
                for (long id : favs(u)) {
                    Car c = s.cars.cars.get(id);
                    if (listed(c)) l.add(c);
                }
                l.sort(Comparator.comparingLong((Car c) -> -c.sale.listed));
                return StubServer.page(briefs(l), r.num("Page", 1), r.num("Limit", 20));
            }
            case "SetFavorite": {
                User u = r.user();
                long id = r.num("CarId", 0);
                Car c = s.cars.cars.get(id);
                if (!listed(c) && (c == null || c.owner != u)) return StubServer.fail(1);
                Map<String, Object> put = r.put();
                boolean value = put.containsKey("Favorite") ? Json.bool(put, "Favorite") : "true".equals(r.get("Value"));
                if (value) favs(u).add(id); else favs(u).remove(id);
                return StubServer.data(saleJson(c, u));
            }
            case "GetSaleInfo": {
                User u = r.userOrNull();
                Car c = s.cars.cars.get(r.num("CarId", 0));
                if (c == null || (c.owner != u && !listed(c))) return StubServer.fail(1);
                if (c.owner != u) c.sale.views++;
                return StubServer.data(saleJson(c, u));
            }
            case "GetStatus": {
                User u = r.user();
                List<Object> rows = new ArrayList<>();
                for (Car c : s.cars.owned(u)) {
                    rows.add(Json.map("Plate", c.plate(), "CarId", c.id, "UUID", c.sale == null ? "" : c.sale.uuid,
                            "ForSale", listed(c), "ReviewStatus", c.sale == null ? 0 : c.sale.reviewStatus));
                }
                return StubServer.list(rows);
            }
            case "PutSaleInfo": return putSaleInfo(r);
            case "UploadPhoto": {
                User u = r.user();
                Car c = ownCar(u, r.num("CarId", 0));
                String name = r.get("UUID");
                if (c == null || name == null || name.isEmpty() || name.contains("/")) return StubServer.fail(1);
                if (r.body.length == 0) return StubServer.fail(2);
                if (r.body.length > StubServer.MAX_UPLOAD) return StubServer.fail(3);
                Sale sale = sale(c);
                s.images.put("s" + c.id + "/" + name, r.body);
                if (!sale.photos.contains(name)) sale.photos.add(name);
                return StubServer.data(s.photo("s" + c.id, name));
            }
            case "DeletePhotos": {
                User u = r.user();
                Car c = ownCar(u, r.num("CarId", 0));
                if (c == null) return StubServer.fail(1);
                Sale sale = sale(c);
                for (Object o : r.array("Delete")) {
                    String name = String.valueOf(o);
                    if (sale.photos.remove(name)) s.images.remove("s" + c.id + "/" + name);
                }
                return StubServer.data(saleJson(c, u));
            }
            case "UploadReviewPhoto": {
                User u = r.user();
                Car c = ownCar(u, r.num("CarId", 0));
                if (c == null || !u.verified) return StubServer.fail(1);
                if (u.type(s.now()) == 0) return StubServer.fail(51);
                if (r.body.length == 0) return StubServer.fail(2);
                if (r.body.length > StubServer.MAX_UPLOAD) return StubServer.fail(3);
                String name = s.token(8);
                s.images.put("r" + c.id + "/" + name, r.body);
                sale(c).reviewStatus = 1;
                return StubServer.data(s.photo("r" + c.id, name));
            }
            case "ContactSeller": {
                User u = r.user();
                Car c = s.cars.cars.get(r.num("CarId", 0));
                if (!listed(c) || c.owner == u) return StubServer.fail(1);
                return StubServer.data(s.messages.member(c.owner, u));
            }
            case "Brands": {
                List<Object> l = new ArrayList<>();
                for (long t : Cars.categoryTypes(r.num("Type", 0))) l.addAll(s.cars.brands(t));
                return StubServer.list(l);
            }
            case "Models": {
                List<Object> l = new ArrayList<>();
                for (long t : Cars.categoryTypes(r.num("Type", 0))) l.addAll(s.cars.models(t, r.num("BrandId", 0), 0));
                return StubServer.list(l);
            }
            case "Variants": return StubServer.list(s.cars.variants(r.num("ModelId", 0), 0));
            case "Years": return StubServer.list(s.cars.years(0, 0, r.num("VariantId", 0)));
            default:
                throw new Refuse(404, "no LorlaVo action " + m);
        }
    }

    /** Whether a catalogue row belongs to a sale category (Type 1 scooter, 2 motorcycle, 3 car). */
    private static boolean inCategory(Spec sp, long category) {
        for (long t : Cars.categoryTypes(category)) if (sp.type == t) return true;
        return false;
    }

    /** Sort: 0 newest, 1 price low-high, 2 price high-low, 3 odometer low-high, 4 model year new-old. */
    private Object forSaleList(Req r) {
        long type = r.num("Type", 0), sort = r.num("Sort", 0);
        Map<Character, Long> filter = new HashMap<>();
        String f = r.get("Filter");
        if (f != null) {
            for (String part : f.split(",")) {
                String[] kv = part.split(":", 2);
                if (kv.length == 2 && kv[0].length() == 1) {
                    try { filter.put(kv[0].charAt(0), Long.parseLong(kv[1].trim())); } catch (NumberFormatException ignored) { }
                }
            }
        }
        List<Car> l = new ArrayList<>();
        for (Car c : s.cars.cars.values()) {
            if (!listed(c)) continue;
            Spec sp = s.cars.specById.get(c.specId());
            if (type != 0 && (sp == null || !inCategory(sp, type))) continue;
            if (!filter.isEmpty() && sp == null) continue;
            if (sp != null && (filter.getOrDefault('B', (long) sp.brandId) != sp.brandId
                    || filter.getOrDefault('M', (long) sp.modelId) != sp.modelId
                    || filter.getOrDefault('V', (long) sp.variantId) != sp.variantId
                    || filter.getOrDefault('Y', (long) sp.year) != sp.year)) continue;
            l.add(c);
        }
        Comparator<Car> cmp;
        if (sort == 1) cmp = Comparator.comparingDouble(c -> c.sale.price);
        else if (sort == 2) cmp = Comparator.comparingDouble(c -> -c.sale.price);
        else if (sort == 3) cmp = Comparator.comparingLong(c -> c.sale.odometer);
        else if (sort == 4) cmp = Comparator.comparingInt(c -> {
            Spec sp = s.cars.specById.get(c.specId());
            return sp == null ? 0 : -sp.year;
        });
        else cmp = Comparator.comparingLong(c -> -c.sale.listed);
        l.sort(cmp);
        return StubServer.page(briefs(l), r.num("Page", 1), r.num("Limit", 20));
    }

    private List<Object> briefs(List<Car> cars) {
        List<Object> out = new ArrayList<>();
        for (Car c : cars) {
            Sale sale = c.sale;
            Spec sp = s.cars.specById.get(c.specId());
            Map<String, Object> a = sale.address;
            out.add(Json.map("CarId", c.id, "SpecBrief", sp == null ? "" : sp.brand + " " + sp.model + " " + sp.variant,
                    "YearsType", 0, "Type", sp == null ? 0 : sp.type, "Transmission", sale.transmission,
                    "CoverURL", sale.photos.isEmpty() ? null : s.imageUrl("s" + c.id + "/" + sale.photos.get(0)),
                    "Price", sale.price, "Odometer", sale.odometer, "Year", sp == null ? 0 : sp.year,
                    "CountryId", Json.lng(a, "CountryId", 0), "CountyId", Json.lng(a, "CountyId", 0),
                    "CityId", Json.lng(a, "CityId", 0), "Title", StubServer.nz(sale.title), "Review", sale.reviewStatus == 1,
                    "ViewCount", sale.views));
        }
        return out;
    }

    private Object putSaleInfo(Req r) {
        User u = r.user();
        Map<String, Object> put = r.put();
        Car c = ownCar(u, Json.lng(put, "CarId", 0));
        if (c == null) return StubServer.fail(1);
        Sale sale = sale(c);
        boolean forSale = Json.bool(put, "ForSale");
        if (forSale && !sale.forSale) sale.listed = s.now();
        sale.forSale = forSale;
        sale.ridership = Json.lng(put, "Ridership", 0);
        sale.transmission = Json.lng(put, "Transmission", 0);
        sale.odometer = Json.lng(put, "Odometer", Json.lng(c.prop, "Odometer", 0));
        sale.registerDate = Json.str(put, "RegisterDate");
        sale.manufactureDate = Json.str(put, "DateOfManufacture");
        sale.colorId = Json.lng(put, "ColorId", 0);
        sale.color = Json.str(put, "Color");
        sale.price = Json.dbl(put, "Price", 0);
        sale.title = Json.str(put, "Title");
        sale.feature = Json.str(put, "Feature");
        sale.vin = Json.str(put, "VIN");
        sale.engineNumber = Json.str(put, "EngineNumber");
        Map<String, Object> a = Json.obj(put, "Address");
        if (a != null) {
            Map<String, Object> known = s.accounts.findAddress(u, Json.str(a, "UUID"));
            sale.address = known != null ? known : a;
        }
        List<Object> equips = Json.list(put, "Equips");
        sale.equips = equips != null ? equips : new ArrayList<>();
        List<Object> photos = Json.list(put, "Photos");
        if (photos != null) {
            // The given order wins; photos left out of the list are dropped.
            List<String> keep = new ArrayList<>();
            for (Object p : photos) {
                String name = Json.str(p, "UUID");
                if (name != null && sale.photos.contains(name) && !keep.contains(name)) keep.add(name);
            }
            for (String old : sale.photos) if (!keep.contains(old)) s.images.remove("s" + c.id + "/" + old);
            sale.photos.clear();
            sale.photos.addAll(keep);
        }
        return StubServer.data(saleJson(c, u));
    }

    Map<String, Object> saleJson(Car c, User viewer) {
        Sale sale = sale(c);
        boolean mine = c.owner == viewer;
        Spec sp = s.cars.specById.get(c.specId());
        int expenses = 0, cares = 0, fuels = 0, attachments = 0;
        List<Object> lifes = new ArrayList<>();
        for (Form f : c.live()) {
            int t = f.type();
            if (t == 1) cares++; else if (t == 2) fuels++; else expenses++;
            List<Object> att = Json.list(f.data, "Attachment");
            if (att != null) attachments += att.size();
            List<Object> items = Json.list(f.data, "SubForm");
            if (t == 1 && items != null) {
                for (Object it : items) {
                    lifes.add(Json.map("Odometer", Json.lng(f.data, "Odometer", 0), "Date", StubServer.nz(Json.str(f.data, "Date")),
                            "Property", Json.lng(it, "Property", 0), "Name", StubServer.nz(Json.str(it, "Name")),
                            "Spec", Json.str(it, "Specification"), "Comment", Json.str(it, "Comment"),
                            "UnitPrice", Json.dbl(it, "UnitPrice", 0), "Qty", Json.dbl(it, "Qty", 0),
                            "ValidDistance", Json.lng(it, "ValidDistance", 0), "LifeTime", Json.lng(it, "LifeTime", 0)));
                }
            }
        }
        List<Object> photos = new ArrayList<>();
        for (String p : sale.photos) photos.add(s.photo("s" + c.id, p));
        User o = c.owner;
        return Json.map("Plate", mine ? c.plate() : null, "Odometer", sale.odometer, "CarId", c.id,
                "Favorite", viewer != null && favs(viewer).contains(c.id), "Transmission", sale.transmission,
                "Ridership", sale.ridership, "ColorId", sale.colorId, "Color", sale.color, "Title", sale.title,
                "Feature", sale.feature, "VIN", mine ? sale.vin : null, "EngineNumber", mine ? sale.engineNumber : null,
                "Price", sale.price, "ForSale", sale.forSale, "ReviewStatus", sale.reviewStatus, "ViewCount", sale.views,
                "RegisterDate", sale.registerDate, "DateOfManufacture", sale.manufactureDate,
                "CarInfo", sp == null ? null : s.cars.specJson(sp), "Address", sale.address,
                "Records", Json.map("Expenses", expenses, "Cares", cares, "Fuels", fuels, "Photos", attachments),
                "YearlyFuelEconomy", yearly(c), "FuelData", fuelData(c), "ComponentLifes", lifes, "Photos", photos,
                "Equips", sale.equips,
                // Owner Id: the app offers the seller chat only when it is 0 (LorlaVoInfoFragment) and reads
                // it nowhere else, so an ordinary seller is sent 0.
                "Owner", Json.map("Id", 0, "Experience", o.experience(), "Reputation", o.reputation(),
                        "Avator", s.imageUrl(o.avatar), "Nickname", o.nickname));
    }

    /** Per year: the monthly maximum, minimum and mean fuel economy (12 values each, 0 = none). */
    private List<Object> yearly(Car c) {
        Map<Integer, double[][]> years = new java.util.TreeMap<>();
        for (Map<String, Object> f : c.fuel()) {
            double e = Json.dbl(f, "Economy", 0);
            String date = Json.str(f, "Date");
            if (e <= 0 || date.length() < 7) continue;
            int year, month;
            try {
                year = Integer.parseInt(date.substring(0, 4));
                month = Integer.parseInt(date.substring(5, 7)) - 1;
            } catch (NumberFormatException ex) {
                continue;
            }
            if (month < 0 || month > 11) continue;
            double[][] v = years.computeIfAbsent(year, k -> new double[4][12]);
            v[0][month] = v[3][month] == 0 ? e : Math.max(v[0][month], e);
            v[1][month] = v[3][month] == 0 ? e : Math.min(v[1][month], e);
            v[2][month] += e;
            v[3][month]++;
        }
        List<Object> out = new ArrayList<>();
        years.forEach((year, v) -> {
            List<Object> max = new ArrayList<>(), min = new ArrayList<>(), avg = new ArrayList<>();
            for (int m = 0; m < 12; m++) {
                max.add(v[0][m]);
                min.add(v[1][m]);
                avg.add(v[3][m] == 0 ? 0.0 : v[2][m] / v[3][m]);
            }
            out.add(Json.map("Year", year, "Max", max, "Min", min, "Avg", avg));
        });
        return out;
    }

    private Map<String, Object> fuelData(Car c) {
        List<Map<String, Object>> fuel = c.fuel();
        String month = StubServer.minute(s.now()).substring(0, 7);
        double eco = 0, cost = 0, qty = 0, mQty = 0, mCost = 0, mCons = 0;
        int nEco = 0, nCost = 0, nMonth = 0;
        for (Map<String, Object> f : fuel) {
            double e = Json.dbl(f, "Economy", 0), a = Json.dbl(f, "AvgCost", 0), q = Json.dbl(f, "Quantity", 0);
            if (e > 0) { eco += e; nEco++; }
            if (a > 0) { cost += a; nCost++; }
            qty += q;
            if (Json.str(f, "Date").startsWith(month)) {
                mQty += q;
                mCons += Json.dbl(f, "Consumption", 0);
                if (a > 0) { mCost += a; nMonth++; }
            }
        }
        Map<String, Object> last = fuel.isEmpty() ? null : fuel.get(fuel.size() - 1);
        return Json.map("LastEconomy", Json.dbl(last, "Economy", 0), "LastAvgCost", Json.dbl(last, "AvgCost", 0),
                "LastConsumption", Json.dbl(last, "Consumption", 0), "MonthQuantity", mQty,
                "MonthAvgCost", nMonth == 0 ? 0.0 : mCost / nMonth, "MonthConsumption", mCons,
                "Economy", nEco == 0 ? 0.0 : eco / nEco, "AvgCost", nCost == 0 ? 0.0 : cost / nCost, "Quantity", qty);
    }
}
