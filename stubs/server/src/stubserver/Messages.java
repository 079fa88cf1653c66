// Part of the stand-in for the app's own server (see StubServer): chat messages between accounts
// (what one user sends the other receives) and the notifications the server writes to a user.
// Sync tokens are revision numbers of the server's global counter.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Accounts.User;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Messages {
    static final class Msg {
        final long id, time;
        final String sender, receiver, content;
        final long type, scheme;
        int readCount;
        long rev;
        String etag;

        Msg(long id, long time, String sender, String receiver, long type, long scheme, String content) {
            this.id = id;
            this.time = time;
            this.sender = sender;
            this.receiver = receiver;
            this.type = type;
            this.scheme = scheme;
            this.content = content;
        }
    }

    static final class Note {
        final long id, time;
        final User user;
        final String title, content;
        boolean read, deleted;
        long rev;
        String etag;

        Note(long id, long time, User user, String title, String content) {
            this.id = id;
            this.time = time;
            this.user = user;
            this.title = title;
            this.content = content;
        }
    }

    private final StubServer s;
    private final Map<Long, Msg> msgs = new LinkedHashMap<>();
    private final Map<Long, Note> notes = new LinkedHashMap<>();
    /** The last notification token each user was given (returned again by Read and Delete). */
    private final Map<User, String> noteTokens = new HashMap<>();

    Messages(StubServer s) { this.s = s; }

    private void touch(Msg m) {
        m.rev = s.bump();
        m.etag = "M" + m.rev;
    }

    private void touch(Note n) {
        n.rev = s.bump();
        n.etag = "N" + n.rev;
    }

    private static boolean involves(Msg m, User u) { return u.uuid.equals(m.sender) || u.uuid.equals(m.receiver); }

    private Map<String, Object> json(Msg m) {
        return Json.map("Id", m.id, "Sender", m.sender, "Receiver", m.receiver, "Type", m.type, "Scheme", m.scheme,
                "Content", m.content, "Etag", m.etag, "ReadCount", m.readCount, "Time", StubServer.full(m.time));
    }

    /** Member shape: the other party of the viewer's conversation. */
    Map<String, Object> member(User other, User viewer) {
        long last = other.created;
        int unread = 0;
        for (Msg m : msgs.values()) {
            boolean between = (other.uuid.equals(m.sender) && viewer.uuid.equals(m.receiver))
                    || (viewer.uuid.equals(m.sender) && other.uuid.equals(m.receiver));
            if (!between) continue;
            last = Math.max(last, m.time);
            if (other.uuid.equals(m.sender) && m.readCount == 0) unread++;
        }
        return Json.map("UUID", other.uuid, "Avatar", s.imageUrl(other.avatar), "Nickname", other.nickname,
                "Type", other.store ? 1 : 0, "UpdateTime", StubServer.full(last), "CreateTime", StubServer.full(other.created),
                "Status", 0, "UnreadCount", unread);
    }

    Object message(Req r) {
        User u = r.user();
        String m = String.valueOf(r.get("M"));
        switch (m) {
            case "GetPackets": {
                List<Object> rows = new ArrayList<>();
                for (Msg x : msgs.values()) if (involves(x, u)) rows.add(json(x));
                Map<String, Object> out = StubServer.list(rows);
                out.put("SyncToken", String.valueOf(s.rev));
                return out;
            }
            case "GetSyncToken": {
                long since = r.num("SyncToken", 0);
                List<Object> rows = new ArrayList<>();
                for (Msg x : msgs.values()) {
                    if (x.rev > since && involves(x, u)) {
                        rows.add(StubServer.meta(x.id, x.etag, true, Json.map("Time", StubServer.full(x.time),
                                "ReadCount", String.valueOf(x.readCount))));
                    }
                }
                Map<String, Object> out = StubServer.list(rows);
                out.put("SyncToken", String.valueOf(s.rev));
                return out;
            }
            case "MultiGetPacket": {
                List<Object> rows = new ArrayList<>();
                for (long id : r.ids("MultiGet")) {
                    Msg x = msgs.get(id);
                    if (x != null && involves(x, u)) rows.add(json(x));
                }
                return StubServer.list(rows);
            }
            case "Send": {
                List<Object> rows = new ArrayList<>();
                for (Object o : r.array("MultiPut")) {
                    String receiver = Json.str(o, "Receiver");
                    if (receiver == null) continue;
                    Msg x = new Msg(s.newId(), s.now(), u.uuid, receiver, Json.lng(o, "Type", 0), Json.lng(o, "Scheme", 0),
                            StubServer.nz(Json.str(o, "Content")));
                    touch(x);
                    msgs.put(x.id, x);
                    rows.add(StubServer.meta(x.id, x.etag, true, Json.map("Tag", String.valueOf(Json.lng(o, "No", 0)),
                            "ReadCount", String.valueOf(x.readCount), "Time", StubServer.full(x.time))));
                }
                return StubServer.list(rows);
            }
            case "GetMembers": {
                String since = r.get("SyncToken");
                Set<String> others = new LinkedHashSet<>();
                for (Msg x : msgs.values()) {
                    if (u.uuid.equals(x.sender)) others.add(x.receiver);
                    else if (u.uuid.equals(x.receiver)) others.add(x.sender);
                }
                List<Object> rows = new ArrayList<>();
                for (String uuid : others) {
                    User other = s.accounts.byUuid.get(uuid);
                    if (other == null) continue;
                    Map<String, Object> mem = member(other, u);
                    if (since == null || ((String) mem.get("UpdateTime")).compareTo(since) > 0) rows.add(mem);
                }
                return StubServer.list(rows);
            }
            case "MultiGetMember": {
                List<Object> rows = new ArrayList<>();
                for (Object o : r.array("MultiGet")) {
                    User other = s.accounts.byUuid.get(String.valueOf(o));
                    if (other != null) rows.add(member(other, u));
                }
                return StubServer.list(rows);
            }
            case "Read": {
                // Marks what the member UUID sent to this user as read (for the app's MessageTask).
                String from = r.get("UUID");
                for (Msg x : msgs.values()) {
                    if (x.sender.equals(from) && u.uuid.equals(x.receiver) && x.readCount == 0) {
                        x.readCount = 1;
                        touch(x);
                    }
                }
                return StubServer.ok();
            }
            default:
                throw new Refuse(404, "no Message action " + m);
        }
    }

    void notify(User u, String title, String body) {
        Note n = new Note(s.newId(), s.now(), u, StubServer.nz(title), StubServer.nz(body));
        touch(n);
        notes.put(n.id, n);
    }

    Object notification(Req r) {
        User u = r.user();
        String m = String.valueOf(r.get("M"));
        switch (m) {
            case "TokenList": {
                long since = r.num("SyncToken", -1);
                List<Object> rows = new ArrayList<>();
                for (Note n : notes.values()) {
                    if (n.user != u) continue;
                    if (since < 0 ? !n.deleted : n.rev > since) rows.add(StubServer.meta(n.id, n.etag, !n.deleted, null));
                }
                String token = String.valueOf(s.rev);
                noteTokens.put(u, token);
                Map<String, Object> out = StubServer.list(rows);
                out.put("SyncToken", token);
                return out;
            }
            case "MultiGet": {
                List<Object> rows = new ArrayList<>();
                for (long id : r.ids("MultiGet")) {
                    Note n = notes.get(id);
                    if (n == null || n.user != u || n.deleted) continue;
                    rows.add(Json.map("Id", n.id, "Etag", n.etag, "Delete", false, "Lang", "en", "Read", n.read,
                            "Time", StubServer.minute(n.time), "Public", false, "Title", n.title, "Content", n.content));
                }
                return StubServer.list(rows);
            }
            case "Read":
            case "Delete": {
                long id = r.num("Id", 0);
                for (Note n : notes.values()) {
                    if (n.user != u || n.deleted || (id != 0 && n.id != id)) continue;
                    if (m.equals("Read")) {
                        if (n.read) continue;
                        n.read = true;
                    } else {
                        n.deleted = true;
                    }
                    touch(n);
                }
                Map<String, Object> out = StubServer.ok();
                out.put("SyncToken", noteTokens.getOrDefault(u, "0"));
                return out;
            }
            case "PutPushToken":
                u.pushToken = Json.str(r.put(), "Token");
                return StubServer.ok();
            default:
                throw new Refuse(404, "no Notification action " + m);
        }
    }
}
