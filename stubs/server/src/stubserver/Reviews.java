// Part of the stand-in for the app's own server (see StubServer): reviews. Vehicle reviews are
// given per catalogue row (CarInfo id); fuel-economy figures come from the records of every car
// of that catalogue row. The Review shape is shared with store reviews (Services).
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.Accounts.User;
import stubserver.Cars.Car;
import stubserver.Cars.Spec;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Reviews {
    static final String[] TYPE_TITLES = {null, "Cars", "Motorcycles", "Trucks"};

    static final class Review {
        final long rid;
        final User user;
        int rating;
        String comment, reply;
        long time, replyTime;

        Review(long rid, User user) {
            this.rid = rid;
            this.user = user;
        }
    }

    private final StubServer s;
    private final Map<Integer, List<Review>> bySpec = new HashMap<>();

    Reviews(StubServer s) { this.s = s; }

    Map<String, Object> json(Review v) {
        return Json.map("UUID", v.user.uuid, "Rid", v.rid, "Rating", v.rating, "Comment", StubServer.nz(v.comment),
                "Time", StubServer.minute(v.time), "Avatar", s.imageUrl(v.user.avatar), "Nickname", v.user.nickname,
                "Experience", v.user.experience(), "Reputation", v.user.reputation(), "Reply", v.reply,
                "ReplyTime", v.reply == null ? null : StubServer.minute(v.replyTime));
    }

    /** Adds or edits the user's review in the list from Put{Id,SubjectId,Rating,Comment}; 0 or an error code. */
    int upsert(List<Review> list, User u, Map<String, Object> put) {
        long rating = Json.lng(put, "Rating", 0);
        if (rating < 1 || rating > 5) return 1;
        Review v = mine(list, u);
        if (v == null) {
            v = new Review(s.newId(), u);
            list.add(v);
        }
        v.rating = (int) rating;
        v.comment = Json.str(put, "Comment");
        v.time = s.now();
        return 0;
    }

    static Review mine(List<Review> list, User u) {
        if (u != null) for (Review v : list) if (v.user == u) return v;
        return null;
    }

    static double average(List<Review> list) {
        if (list.isEmpty()) return 0.0;
        double sum = 0;
        for (Review v : list) sum += v.rating;
        return sum / list.size();
    }

    /** Ratings[i] = number of (i+1)-star reviews. */
    static List<Object> histogram(List<Review> list) {
        int[] n = new int[5];
        for (Review v : list) n[v.rating - 1]++;
        List<Object> out = new ArrayList<>();
        for (int x : n) out.add(x);
        return out;
    }

    /** Newest first. */
    List<Object> jsonList(List<Review> list) {
        List<Object> out = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) out.add(json(list.get(i)));
        return out;
    }

    /** The first five of a review list (a detail page's preview). */
    static List<Object> preview(List<Object> reviews) { return reviews.size() > 5 ? new ArrayList<>(reviews.subList(0, 5)) : reviews; }

    private List<Review> of(int specId) { return bySpec.computeIfAbsent(specId, k -> new ArrayList<>()); }

    double avg(int specId) { return average(of(specId)); }

    private List<Review> ofAll(List<Spec> specs) {
        List<Review> l = new ArrayList<>();
        for (Spec sp : specs) l.addAll(of(sp.id));
        return l;
    }

    /** Mean economy per car of this catalogue row. */
    private List<Double> economies(int specId) {
        List<Double> l = new ArrayList<>();
        for (Car c : s.cars.cars.values()) {
            if (c.specId() != specId) continue;
            double e = c.avgEconomy();
            if (!Double.isNaN(e)) l.add(e);
        }
        return l;
    }

    private double avgEconomy(int specId) {
        List<Double> l = economies(specId);
        double sum = 0;
        for (double e : l) sum += e;
        return l.isEmpty() ? 0.0 : sum / l.size();
    }

    Object route(Req r) {
        String m = r.get("M");
        if (m == null || m.isEmpty()) return groups(r.userOrNull());
        switch (m) {
            case "Models": {
                TreeMap<String, List<Spec>> models = new TreeMap<>();
                for (Spec sp : s.cars.match(r.num("Type", 0), r.num("BrandId", 0), 0, 0, 0)) {
                    models.computeIfAbsent(sp.model, k -> new ArrayList<>()).add(sp);
                }
                List<Object> rows = new ArrayList<>();
                models.forEach((name, specs) -> {
                    List<Review> all = ofAll(specs);
                    rows.add(Json.map("Id", specs.get(0).modelId, "Model", name, "AvgRating", average(all), "Reviews", all.size()));
                });
                return StubServer.list(rows);
            }
            case "Variants": {
                List<Object> rows = new ArrayList<>();
                for (Spec sp : s.cars.match(0, 0, r.num("ModelId", 0), 0, 0)) {
                    rows.add(Json.map("CarInfoId", sp.id, "Variant", sp.variant + " (" + sp.year + ")", "AvgRating", avg(sp.id),
                            "Reviews", of(sp.id).size(), "AvgEconomy", avgEconomy(sp.id), "Fuel", Cars.appFuel(sp)));
                }
                return StubServer.list(rows);
            }
            case "Detail": {
                Spec sp = s.cars.specById.get((int) r.num("Id", 0));
                if (sp == null) return StubServer.fail(1);
                List<Review> list = of(sp.id);
                Review own = mine(list, r.userOrNull());
                TreeMap<Long, Integer> buckets = new TreeMap<>();
                for (double e : economies(sp.id)) buckets.merge(Math.round(e), 1, Integer::sum);
                List<Object> eco = new ArrayList<>();
                buckets.forEach((e, n) -> eco.add(Json.map("Economy", (double) e, "Cars", n)));
                List<Object> rows = new ArrayList<>();
                rows.add(Json.map("CarInfoId", sp.id, "Brand", sp.brand, "Model", sp.model, "Variant", sp.variant, "Type", Cars.appType(sp),
                        "Fuel", Cars.appFuel(sp), "Horsepower", sp.horsepower, "Displacement", sp.displacement, "Capacity", sp.fuelCapacity,
                        "AvgRating", average(list), "AvgEconomy", avgEconomy(sp.id), "Reviews", list.size(),
                        "Owner", own == null ? Json.map("Rid", 0L, "Rating", 0, "Comment", "", "Time", "") : Json.map("Rid", own.rid, "Rating", own.rating,
                                "Comment", StubServer.nz(own.comment), "Time", StubServer.minute(own.time)),
                        "Ratings", histogram(list), "Reviewers", preview(jsonList(list)), "Economies", eco));
                return StubServer.list(rows);
            }
            case "Reviewer":
                return StubServer.list(jsonList(of((int) r.num("CarInfoId", 0))));
            case "Review": {
                User u = r.user();
                Map<String, Object> put = r.put();
                Spec sp = s.cars.specById.get((int) Json.lng(put, "SubjectId", 0));
                if (sp == null) return StubServer.fail(1);
                return StubServer.fail(upsert(of(sp.id), u, put));
            }
            default:
                throw new Refuse(404, "no VehicleReview action " + m);
        }
    }

    /** Type -1: the viewer's own cars; Type 1..3: brands of that vehicle category. */
    private Object groups(User viewer) {
        List<Object> groups = new ArrayList<>();
        if (viewer != null) {
            List<Object> items = new ArrayList<>();
            for (Car c : s.cars.owned(viewer)) {
                Spec sp = s.cars.specById.get(c.specId());
                if (sp == null) continue;
                String name = Json.str(c.prop, "Nickname");
                double eco = c.avgEconomy();
                items.add(Json.map("CarInfoId", sp.id, "Fuel", Cars.appFuel(sp), "Brand", sp.brand, "Model", sp.model, "Variant", sp.variant,
                        "Name", name == null || name.isEmpty() ? c.plate() : name, "AvgRating", avg(sp.id),
                        "AvgEconomy", Double.isNaN(eco) ? 0.0 : eco, "Reviews", of(sp.id).size()));
            }
            groups.add(Json.map("Title", "My vehicles", "Type", -1, "Items", items));
        }
        for (int type = 1; type < TYPE_TITLES.length; type++) {
            TreeMap<String, List<Spec>> brands = new TreeMap<>();
            for (Spec sp : s.cars.match(type, 0, 0, 0, 0)) brands.computeIfAbsent(sp.brand, k -> new ArrayList<>()).add(sp);
            if (brands.isEmpty()) continue;
            List<Object> items = new ArrayList<>();
            brands.forEach((name, specs) -> items.add(Json.map("Id", specs.get(0).brandId, "Brand", name, "AvgRating", average(ofAll(specs)))));
            groups.add(Json.map("Title", TYPE_TITLES[type], "Type", type, "Items", items));
        }
        return StubServer.list(groups);
    }
}
