// Part of the stand-in for the app's own server (see StubServer): service stores (data/stores.tsv)
// with their reviews and chat accounts, gas prices (data/gasprices.tsv) and support reports.
package stubserver;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.Accounts.User;
import stubserver.Reviews.Review;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Services {
    static final class Store {
        long id;
        String cuid, name, branch, title, address, phone, intro;
        int category, countryId, countyId, cityId, views;
        double lat, lon;
        final List<Object> serviceItems = new ArrayList<>();
        final List<Review> reviews = new ArrayList<>();
    }

    private final StubServer s;
    private final List<Store> stores = new ArrayList<>();
    /** Date (epoch ms, newest first) → stations {Id, Name, Price{...}}. */
    private final TreeMap<Long, List<Object>> prices = new TreeMap<>(Comparator.reverseOrder());
    final List<Map<String, Object>> reports = new ArrayList<>();

    Services(StubServer s, File data) {
        this.s = s;
        // Id CUID Name Branch Title Category CountryId CountyId CityId Address Latitude Longitude ServiceItems Phone Introduction
        for (String[] c : StubServer.tsv(data, "stores.tsv")) {
            if (c.length < 15) continue;
            Store st = new Store();
            st.id = Long.parseLong(c[0].trim());
            st.cuid = c[1];
            st.name = c[2];
            st.branch = c[3];
            st.title = c[4];
            st.category = Integer.parseInt(c[5].trim());
            st.countryId = Integer.parseInt(c[6].trim());
            st.countyId = Integer.parseInt(c[7].trim());
            st.cityId = Integer.parseInt(c[8].trim());
            st.address = c[9];
            st.lat = Double.parseDouble(c[10].trim());
            st.lon = Double.parseDouble(c[11].trim());
            for (String item : c[12].split(",")) if (!item.trim().isEmpty()) st.serviceItems.add(Long.parseLong(item.trim()));
            st.phone = c[13];
            st.intro = c[14];
            stores.add(st);
            s.accounts.storeAccount(st.cuid, st.name + " " + st.branch);
        }
        // Date StationId StationName Gas98 Gas95 Gas92 Diesel
        for (String[] c : StubServer.tsv(data, "gasprices.tsv")) {
            if (c.length < 7) continue;
            long t = LocalDate.parse(c[0].trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            prices.computeIfAbsent(t, k -> new ArrayList<>()).add(Json.map("Id", c[1], "Name", c[2],
                    "Price", Json.map("Gas98", Double.parseDouble(c[3]), "Gas95", Double.parseDouble(c[4]),
                            "Gas92", Double.parseDouble(c[5]), "Diesel", Double.parseDouble(c[6]))));
        }
    }

    private Store byId(long id) {
        for (Store st : stores) if (st.id == id) return st;
        return null;
    }

    private static double distance(Store st, double lat, double lon) {
        double dx = (st.lon - lon) * Math.cos(Math.toRadians(lat)), dy = st.lat - lat;
        return dx * dx + dy * dy;
    }

    private Map<String, Object> brief(Store st) {
        return Json.map("Id", st.id, "CUID", st.cuid, "Name", st.name, "Branch", st.branch, "Title", st.title,
                "CountryId", st.countryId, "CountyId", st.countyId, "CityId", st.cityId, "Address", st.address,
                "Latitude", st.lat, "Longitude", st.lon, "Category", st.category, "ViewCount", st.views,
                "AvgRating", Reviews.average(st.reviews), "Reviews", st.reviews.size(), "ServiceItems", st.serviceItems);
    }

    Object store(Req r) {
        String m = String.valueOf(r.get("M"));
        switch (m) {
            case "GetStoreList": {
                long category = r.num("Category", 0), country = r.num("CountryId", 0), county = r.num("CountyId", 0),
                        city = r.num("CityId", 0);
                String keyword = r.get("Keyword");
                List<Object> wanted = new ArrayList<>();
                String items = r.get("ServiceItems");
                if (items != null) for (String i : items.split(",")) if (!i.trim().isEmpty()) wanted.add(Long.parseLong(i.trim()));
                List<Store> l = new ArrayList<>();
                for (Store st : stores) {
                    if ((category != 0 && st.category != category) || (country != 0 && st.countryId != country)
                            || (county != 0 && st.countyId != county) || (city != 0 && st.cityId != city)
                            || !st.serviceItems.containsAll(wanted)) continue;
                    if (keyword != null && !keyword.isEmpty()) {
                        String k = keyword.toLowerCase(Locale.ROOT);
                        if (!(st.name + " " + st.branch + " " + st.title + " " + st.address).toLowerCase(Locale.ROOT).contains(k)) continue;
                    }
                    l.add(st);
                }
                double lat = r.dnum("Lat", Double.NaN), lon = r.dnum("Lon", Double.NaN);
                if (!Double.isNaN(lat) && !Double.isNaN(lon)) l.sort(Comparator.comparingDouble(st -> distance(st, lat, lon)));
                List<Object> rows = new ArrayList<>();
                for (Store st : l) rows.add(brief(st));
                return StubServer.page(rows, r.num("Page", 1), r.num("Limit", 20));
            }
            case "GetStoreInfo": {
                Store st = byId(r.num("StoreId", 0));
                if (st == null) return StubServer.fail(1);
                st.views++;
                Map<String, Object> d = brief(st);
                d.put("Introduction", st.intro);
                d.put("IsOpen", true);
                d.put("Contacts", Arrays.asList(Json.map("URI", st.phone, "Scheme", 1)));
                d.put("Photos", new ArrayList<>());
                d.put("Ratings", Reviews.histogram(st.reviews));
                Review own = Reviews.mine(st.reviews, r.userOrNull());
                d.put("UserReview", own == null ? null : s.reviews.json(own));
                List<Review> others = new ArrayList<>(st.reviews);
                others.remove(own);
                d.put("Reviewers", Reviews.preview(s.reviews.jsonList(others)));
                return StubServer.data(d);
            }
            case "Reviewer": {
                Store st = byId(r.num("StoreId", 0));
                return st == null ? StubServer.fail(1) : StubServer.list(s.reviews.jsonList(st.reviews));
            }
            case "Review": {
                User u = r.user();
                Map<String, Object> put = r.put();
                Store st = byId(Json.lng(put, "SubjectId", 0));
                if (st == null) return StubServer.fail(1);
                return StubServer.fail(s.reviews.upsert(st.reviews, u, put));
            }
            case "ContactStore": {
                User u = r.user();
                User store = s.accounts.byUuid.get(r.get("CUID"));
                if (store == null || !store.store) return StubServer.fail(1);
                return StubServer.data(s.messages.member(store, u));
            }
            case "GetPromoteInfo": {
                double lat = r.dnum("Lat", 0), lon = r.dnum("Lon", 0);
                List<Store> l = new ArrayList<>(stores);
                l.sort(Comparator.comparingDouble(st -> distance(st, lat, lon)));
                List<Object> rows = new ArrayList<>();
                for (Store st : l.subList(0, Math.min(3, l.size()))) {
                    rows.add(Json.map("URL", "store:/store?Id=" + st.id, "Title", st.name + " " + st.branch,
                            "Description", st.title, "Type", 0));
                }
                Map<String, Object> out = StubServer.list(rows);
                out.put("SectionTitle", "Stores near you");
                return out;
            }
            default:
                throw new Refuse(404, "no StoreInfo action " + m);
        }
    }

    /** M=GetList: price lists newest first; PriceChange = change of Gas95 and Diesel at the first station. */
    Object gasPrice(Req r) {
        if (!"GetList".equals(r.get("M"))) throw new Refuse(404, "no GasPrice action " + r.get("M"));
        List<Object> rows = new ArrayList<>();
        List<Map.Entry<Long, List<Object>>> entries = new ArrayList<>(prices.entrySet());
        for (int i = 0; i < entries.size(); i++) {
            List<Object> stations = entries.get(i).getValue();
            Map<String, Object> now = Json.obj(stations.get(0), "Price");
            Map<String, Object> before = i + 1 < entries.size() ? Json.obj(entries.get(i + 1).getValue().get(0), "Price") : now;
            rows.add(Json.map("Time", entries.get(i).getKey(),
                    "PriceChange", Json.map("Gas", round(Json.dbl(now, "Gas95", 0) - Json.dbl(before, "Gas95", 0)),
                            "Diesel", round(Json.dbl(now, "Diesel", 0) - Json.dbl(before, "Diesel", 0))),
                    "Station", stations));
        }
        return StubServer.list(rows);
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    /** Put{Type,Email,Content,Device}: kept in memory and printed on stdout. */
    Object report(Req r) {
        Map<String, Object> put = r.put();
        if (Json.str(put, "Content") == null) return StubServer.fail(1);
        User u = r.userOrNull();
        put.put("Account", u == null ? null : u.email);
        put.put("Time", StubServer.minute(s.now()));
        reports.add(put);
        System.out.println("StubServer report: " + Json.write(put));
        return StubServer.ok();
    }
}
