// Part of the stand-in for the app's own server (see StubServer): accounts, sign-in, profile,
// addresses, OAuth exchange and purchases. "Mail" the server would send (verification, e-mail change,
// password reset) is written as a notification to the account and printed on stdout.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Accounts {
    /** Index = account Type: 0 free, 1..3 the subscription SKUs. */
    static final String[] SKUS = {null, "basic_subscription", "advance_subscription", "pro1_subscription"};
    static final String TRANSFER_SKU = "vehicle_transfer";
    static final int[] MAX_CARS = {3, 5, 10, 20};
    static final int[] CAPACITY_KB = {10 * 1024, 100 * 1024, 500 * 1024, 1024 * 1024};
    static final long SUBSCRIPTION_MILLIS = 30L * 24 * 3600 * 1000;

    static final class User {
        final long id;
        final String uuid;
        final long created;
        String email, password, nickname, certificate, verifyCode, avatar, phone, spareMail, pushToken;
        boolean verified;
        /** A store's chat account (member Type 1); cannot sign in. */
        boolean store;
        long lastSignIn;
        int type;
        long start, expiry, transactionId;
        boolean autoRenew;
        final Set<String> activeDays = new HashSet<>();
        int records, posts, likes, dislikes;
        final List<Map<String, Object>> addresses = new ArrayList<>();
        Map<String, Object> device;

        User(long id, String uuid, long created) {
            this.id = id;
            this.uuid = uuid;
            this.created = created;
        }

        /** The level rule (README): 10 per active day, 1 per car record, 10 per forum post, 2 per like. */
        int experience() { return 10 * activeDays.size() + records + 10 * posts + 2 * likes; }

        int reputation() { return Math.max(0, likes - dislikes); }

        /** Same formula as the app's Utility.computeLevel. */
        int level() {
            int p = experience() / 10;
            return Math.max(0, ((int) (Math.sqrt(4 + 4 * (p - 1)) - 2)) / 2);
        }

        int type(long now) { return expiry > now ? type : 0; }
    }

    static final class Grant {
        final String email, sku;
        User usedBy;

        Grant(String email, String sku) {
            this.email = email;
            this.sku = sku;
        }
    }

    private final StubServer s;
    private final Map<String, User> byEmail = new HashMap<>();
    final Map<String, User> byUuid = new HashMap<>();
    private final Map<String, User> oauth = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<String, User> verifyCodes = new HashMap<>();
    /** Verify link code → the new e-mail (Profile?M=NewMail) that opening the link switches the account to. */
    private final Map<String, String> newMails = new HashMap<>();
    private final Map<String, User> resetCodes = new HashMap<>();

    Accounts(StubServer s) { this.s = s; }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    User find(String email) { return byEmail.get(key(email)); }

    private User create(String email, String password, String nickname) {
        User u = new User(s.newId(), java.util.UUID.randomUUID().toString(), s.now());
        u.email = email.trim();
        u.password = password;
        u.nickname = nickname;
        u.certificate = s.token(20);
        u.lastSignIn = u.created;
        byEmail.put(key(email), u);
        byUuid.put(u.uuid, u);
        return u;
    }

    /** The chat account that stands for a store (StoreInfo ContactStore). */
    User storeAccount(String cuid, String name) {
        User u = byUuid.get(cuid);
        if (u == null) {
            u = new User(s.newId(), cuid, s.now());
            u.nickname = name;
            u.store = true;
            byUuid.put(cuid, u);
        }
        return u;
    }

    void touch(User u) { u.activeDays.add(StubServer.minute(s.now()).substring(0, 10)); }

    private void signInto(Req r, User u) {
        r.session(true).user = u;
        u.lastSignIn = s.now();
        touch(u);
    }

    private Map<String, Object> withUser(Map<String, Object> m, User u) {
        m.put("UserInfo", userInfo(u));
        return m;
    }

    Map<String, Object> userInfo(User u) {
        int t = u.type(s.now());
        return Json.map("Nickname", u.nickname, "Certificate", u.certificate, "UUID", u.uuid,
                "Verified", u.verified, "VerifyCode", u.verifyCode, "Email", u.email,
                "MaxCars", MAX_CARS[t], "NumOfCars", s.cars.count(u), "Avatar", s.imageUrl(u.avatar),
                "PhoneNumber", u.phone, "SpareMail", u.spareMail, "LastSignIn", StubServer.minute(u.lastSignIn),
                "Experience", u.experience(), "Reputation", u.reputation(), "Bonus", 0, "Type", t,
                "ExpiryTimeMillis", u.expiry,
                "Storage", Json.map("Capacity", CAPACITY_KB[t], "Used", s.cars.usedKb(u), "Reward", 0));
    }

    int maxCars(User u) { return MAX_CARS[u.type(s.now())]; }

    int capacityKb(User u) { return CAPACITY_KB[u.type(s.now())]; }

    /** Writes "mail" as a notification to the account and prints it on stdout. */
    private void mail(User u, String subject, String html) {
        System.out.println("StubServer mail to " + u.email + ": " + subject + " - " + html);
        s.messages.notify(u, subject, html);
    }

    Object signUp(Req r) {
        String email = r.get("Email"), password = r.get("Password"), nickname = r.get("Nickname");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) return StubServer.fail(1);
        if (find(email) != null) return StubServer.fail(41);
        User u = create(email, password, nickname == null || nickname.isEmpty() ? email.substring(0, email.indexOf('@')) : nickname);
        signInto(r, u);
        return withUser(StubServer.ok(), u);
    }

    Object signIn(Req r) {
        User u = find(r.get("Email"));
        if (u == null) return StubServer.fail(42);
        String cert = r.get("Certification"), password = r.get("Password");
        boolean good = cert != null ? cert.equals(u.certificate) : password != null && password.equals(u.password);
        if (!good) return StubServer.fail(40);
        signInto(r, u);
        return withUser(StubServer.ok(), u);
    }

    Object signOut(Req r) {
        User u = r.userOrNull();
        if (u != null) {
            String hash = Json.str(r.put(), "PushTokenHash");
            if (hash != null && u.pushToken != null && hash.equalsIgnoreCase(md5(u.pushToken))) u.pushToken = null;
            r.session.user = null;
        }
        return StubServer.ok();
    }

    Object resetPassword(Req r) {
        User u = find(r.get("Email"));
        if (u == null || u.store) return StubServer.fail(42);
        String code = s.token(12);
        resetCodes.put(code, u);
        mail(u, "Password reset", "Open <a href=\"" + s.base + "/reset?Code=" + code + "\">this link</a> to get a new password.");
        return StubServer.ok();
    }

    Object resetPage(Req r) {
        User u = resetCodes.remove(r.get("Code"));
        if (u == null) throw new Refuse(404, "unknown or used link");
        u.password = s.token(4);
        return StubServer.Raw.html("New password", "<p>Your new password is <b>" + u.password + "</b></p>");
    }

    /** Mails the link /verify?Code=…; with newMail, opening it also switches the account to that e-mail. */
    private void mailVerifyLink(User u, String newMail) {
        String code = s.token(12);
        verifyCodes.put(code, u);
        if (newMail != null) newMails.put(code, newMail);
        mail(u, "Verify your e-mail", "Open <a href=\"" + s.base + "/verify?Code=" + code + "\">this link</a> to verify "
                + StubServer.esc(newMail == null ? u.email : newMail) + ".");
    }

    Object verifyPage(Req r) {
        User u = verifyCodes.remove(r.get("Code"));
        if (u == null) throw new Refuse(404, "unknown or used link");
        String mail = newMails.remove(r.get("Code"));
        if (mail != null) {
            User other = find(mail);
            if (other != null && other != u) throw new Refuse(409, mail + " is taken");
            byEmail.remove(key(u.email));
            u.email = mail;
            byEmail.put(key(u.email), u);
        }
        u.verified = true;
        return StubServer.Raw.html("E-mail verified", "<p>" + StubServer.esc(u.email) + " is verified.</p>");
    }

    Object profile(Req r) {
        User u = r.user();
        String m = r.get("M");
        if (m == null || m.isEmpty()) return withUser(StubServer.ok(), u);
        switch (m) {
            case "UploadDeviceInfo":
                u.device = r.put();
                return StubServer.ok();
            case "NewMail": {
                String mail = r.get("Mail");
                if (mail == null || !mail.contains("@")) return StubServer.fail(1);
                User other = find(mail);
                if (other != null && other != u) return StubServer.fail(41);
                mailVerifyLink(u, mail.trim());
                return withUser(StubServer.ok(), u);
            }
            case "Nickname": {
                String nick = r.get("Nickname");
                if (nick == null || nick.trim().isEmpty()) return withUser(StubServer.fail(1), u);
                u.nickname = nick.trim();
                return withUser(StubServer.ok(), u);
            }
            case "NewPassowrd": {
                String pw = r.get("Password");
                if (pw == null || pw.length() < 4) return withUser(StubServer.fail(1), u);
                u.password = pw;
                u.certificate = s.token(20);
                return withUser(StubServer.ok(), u);
            }
            case "VerifyCode": {
                String code = r.get("VerifyCode");
                if (code == null || code.length() < 4) return withUser(StubServer.fail(1), u);
                u.verifyCode = code;
                return withUser(StubServer.ok(), u);
            }
            case "UploadAvater":
                if (r.body.length == 0) return withUser(StubServer.fail(2), u);
                if (r.body.length > StubServer.MAX_UPLOAD) return withUser(StubServer.fail(3), u);
                u.avatar = "a/" + u.uuid + "-" + s.token(4);
                s.images.put(u.avatar, r.body);
                return withUser(StubServer.ok(), u);
            case "DeleteAvater":
                if (u.avatar != null) s.images.remove(u.avatar);
                u.avatar = null;
                return withUser(StubServer.ok(), u);
            case "Verify":
                if (!u.verified) mailVerifyLink(u, null);
                return StubServer.ok();
            case "PublicInfo": {
                User other = find(r.get("Email"));
                if (other == null) return StubServer.fail(42);
                if (other.verifyCode == null || !other.verifyCode.equals(r.get("VerifyCode"))) return StubServer.fail(1);
                Map<String, Object> out = StubServer.ok();
                out.put("UserPublicInfo", Json.map("Nickname", other.nickname, "Avatar", s.imageUrl(other.avatar)));
                return out;
            }
            default:
                throw new Refuse(404, "no Profile action " + m);
        }
    }

    Object address(Req r) {
        User u = r.user();
        String m = String.valueOf(r.get("M"));
        switch (m) {
            case "List":
                return StubServer.list(u.addresses);
            case "Update": {
                Map<String, Object> put = r.put();
                String uuid = Json.str(put, "UUID");
                if (uuid == null || uuid.isEmpty()) uuid = java.util.UUID.randomUUID().toString();
                List<Object> contacts = new ArrayList<>();
                List<Object> given = Json.list(put, "Contacts");
                if (given != null) {
                    for (Object c : given) {
                        contacts.add(Json.map("Scheme", Json.lng(c, "Scheme", 0), "Uri", StubServer.nz(Json.str(c, "Uri"))));
                    }
                }
                Map<String, Object> a = Json.map("UUID", uuid, "Name", StubServer.nz(Json.str(put, "Name")),
                        "Address", StubServer.nz(Json.str(put, "Address")), "Primary", Json.bool(put, "Primary"),
                        "CountryId", Json.lng(put, "CountryId", 0), "CountyId", Json.lng(put, "CountyId", 0),
                        "CityId", Json.lng(put, "CityId", 0), "Contacts", contacts);
                boolean primary = Json.bool(a, "Primary") || u.addresses.isEmpty();
                a.put("Primary", primary);
                boolean replaced = false;
                for (int i = 0; i < u.addresses.size(); i++) {
                    Map<String, Object> old = u.addresses.get(i);
                    if (uuid.equals(old.get("UUID"))) {
                        u.addresses.set(i, a);
                        replaced = true;
                    } else if (primary) {
                        old.put("Primary", false);
                    }
                }
                if (!replaced) u.addresses.add(a);
                return StubServer.list(u.addresses);
            }
            case "Delete":
                u.addresses.removeIf(a -> a.get("UUID").equals(r.get("UUID")));
                return StubServer.list(u.addresses);
            default:
                throw new Refuse(404, "no UserAddress action " + m);
        }
    }

    Map<String, Object> findAddress(User u, String uuid) {
        for (Map<String, Object> a : u.addresses) if (a.get("UUID").equals(uuid)) return a;
        return null;
    }

    /**
     * /oauth/2.0/google?code= and /oauth/2.0/facebook?access_token=: the code stands for one account.
     * /oauth/2.0/email?M=SignIn|SignUp with the form Email=&Password=[&Nickname=]: the app's e-mail
     * sign-in; a password in the address is refused.
     */
    Object oauth(Req r, String provider) {
        if (provider.equals("email")) {
            String query = r.ex.getRequestURI().getRawQuery();
            if (query != null && query.contains("Password=")) throw new Refuse(400, "password in the address");
            if ("SignIn".equals(r.get("M"))) return signIn(r);
            if ("SignUp".equals(r.get("M"))) return signUp(r);
            throw new Refuse(404, "no email action " + r.get("M"));
        }
        String code = provider.equals("google") ? r.get("code") : provider.equals("facebook") ? r.get("access_token") : null;
        if (code == null || code.trim().isEmpty()) throw new Refuse(400, "missing code");
        String k = provider + ":" + code.trim();
        User u = oauth.get(k);
        if (u == null) {
            String email = code.contains("@") ? code.trim() : provider + "-" + code.trim() + "@" + provider + ".example";
            u = find(email);
            if (u == null) {
                u = create(email, null, email.substring(0, email.indexOf('@')));
                u.verified = true;
            }
            oauth.put(k, u);
        }
        signInto(r, u);
        return withUser(StubServer.ok(), u);
    }

    String grant(String email, String sku) {
        String token = "purchase-" + s.token(12);
        grants.put(token, new Grant(key(email), sku));
        return token;
    }

    /** A grant for this user and SKU that is unused (or, if reusable, already used by this user). */
    private Grant validGrant(User u, String token, String sku, boolean reusable) {
        Grant g = token == null ? null : grants.get(token);
        if (g == null || !g.sku.equals(sku) || !g.email.equals(key(u.email))) return null;
        if (g.usedBy != null && !(reusable && g.usedBy == u)) return null;
        return g;
    }

    Object purchase(Req r) {
        User u = r.user();
        String m = String.valueOf(r.get("M"));
        long now = s.now();
        switch (m) {
            case "SubscriptionInfo": {
                Map<String, Object> out = StubServer.ok();
                out.put("SubscriptionInfo", Json.map("TransactionId", u.transactionId, "Type", u.type(now),
                        "AutoRenewal", u.autoRenew, "StartTimeMillis", u.start, "ExpiryTimeMillis", u.expiry));
                return out;
            }
            case "Subscription": {
                Map<String, Object> put = r.put();
                String sku = Json.str(put, "ProductId");
                int level = java.util.Arrays.asList(SKUS).indexOf(sku);
                Grant g = level > 0 ? validGrant(u, Json.str(put, "Token"), sku, true) : null;
                if (g == null) return withUser(StubServer.fail(100), u);
                if (g.usedBy == null) {
                    g.usedBy = u;
                    u.type = level;
                    u.start = now;
                    u.expiry = now + SUBSCRIPTION_MILLIS;
                    u.transactionId = s.newId();
                    u.autoRenew = Json.bool(put, "AutoRenewing");
                }
                return withUser(StubServer.ok(), u);
            }
            case "TransferCar": {
                Map<String, Object> put = r.put();
                Grant g = TRANSFER_SKU.equals(Json.str(put, "ProductId")) ? validGrant(u, Json.str(put, "Token"), TRANSFER_SKU, false) : null;
                if (g == null) return StubServer.fail(100);
                int code = s.cars.transfer(u, Json.obj(put, "Expand"));
                if (code == 0) g.usedBy = u;
                return StubServer.fail(code);
            }
            default:
                throw new Refuse(404, "no Purchase action " + m);
        }
    }

    static String md5(String text) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
