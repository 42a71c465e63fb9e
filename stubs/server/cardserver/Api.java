// Stand-in for the card service's REST API: every call the app makes besides the sync itself
// (account, card sets, folders, friends, notifications, shop, universities, uploads). Used by tests
// and the README's start.
package cardserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cardserver.CardServer.Reply;
import cardserver.CardServer.Req;
import cardserver.Store.Box;
import cardserver.Store.Card;
import cardserver.Store.Folder;
import cardserver.Store.Friendship;
import cardserver.Store.Member;
import cardserver.Store.Note;
import cardserver.Store.ShopItem;
import cardserver.Store.User;

import static cardserver.SyncService.arr;
import static cardserver.SyncService.str;
import static cardserver.SyncService.toInt;
import static cardserver.SyncService.unescape;

final class Api {

    static final int MAX_FREE_BOXES = 2;

    private final Store st;
    final SyncService sync;
    volatile boolean playStoreVerification;

    Api(Store st) {
        this.st = st;
        this.sync = new SyncService(st, this);
    }

    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }

    private static JsonObject ok(boolean success, String message) {
        return json("success", success, "message", message);
    }

    /** Runs one call; the answer is a JsonElement (JSON), a String (text) or a Reply. */
    Object handle(String name, Req r) throws IOException {
        User u = r.user;
        String a0 = r.args.length > 0 ? r.args[0] : null;
        Integer id = toInt(a0);
        Integer id2 = r.args.length > 1 ? toInt(r.args[1]) : null;
        switch (name) {
            case "register": return register(r.body);
            case "createdemoaccount": return demo();
            case "getprofile": return a0 == null ? profile(r) : otherProfile(r, id);
            case "deletetoken":
                st.d.tokens.remove(str(r.body, "token"), u.id);
                st.changed();
                return ok(true, "");
            case "putprofile": return putProfile(u, r.body);
            case "resetstats": return resetStats(u);
            case "deleteuser": return deleteUser(u);
            case "changesbothsides": return sync.sync(u, r.body, r.lastSync);
            case "history": return sync.history(u);
            case "getstatistics": return sync.statistics(u, id);
            case "inactivecardboxes": return inactive(u);
            case "createboxlimit": return boxLimit(u);
            case "createbox": return createBox(u);
            case "createcard": return createCard(u, st.box(id), id2);
            case "deletecard": return deleteCard(u, id);
            case "createcategory": return createCategory(u, st.box(id), unescape(str(r.body, "categoryName")));
            case "createfolder": return createFolder(u, unescape(str(r.body, "folderName")));
            case "updatefolder": return updateFolder(u, toInt(str(r.body, "folderId")), unescape(str(r.body, "folderName")));
            case "deletefolder": return deleteFolder(u, toInt(str(r.body, "folderId")));
            case "activatebox": return activate(u, st.box(id));
            case "deactivatebox": return deactivate(u, st.box(id));
            case "accesslink": return accessLink(r, st.box(id));
            case "colearners": return coLearners(r, st.box(id));
            case "friends": return friends(r, id == null ? null : st.box(id));
            case "finduser": return findUser(u, str(r.body, "user"));
            case "requestfriendship": return requestFriendship(u, str(r.body, "userId"));
            case "cancelfriendship": return cancelFriendship(u, str(r.body, "userId"));
            case "acceptfriendship": return acceptFriendship(u, id);
            case "denyfriendship": return denyFriendship(u, id);
            case "invite": return invite(u, r.body);
            case "ranking": return ranking(r);
            case "newsfeed": return newsfeed(r);
            case "getnotifications": return notifications(r);
            case "dismissnotification":
                for (Note n : st.d.notes) {
                    if (id != null && n.id == id && n.userId == u.id) {
                        n.dismissed = true;
                        st.changed();
                    }
                }
                return "";
            case "acceptsharedcardbox":
            case "joincourse": return acceptInvitation(u, st.box(id));
            case "denysharedcardbox": return denyInvitation(u, st.box(id));
            case "allowuseofcardbox": return grant(u, st.box(id), id2, 11, 12);
            case "grantcourseapplication": return grant(u, st.box(id), id2, 23, 24);
            case "denyuseofcardbox": return denyApplication(u, st.box(id), id2);
            case "unilist": return uniList(u);
            case "setuni": return setUni(u, r.body);
            case "shopcontent": return shop(r);
            case "orderFromPlayStore": return playStoreOrder(u, r.body);
            case "upload": return upload(r);
            default: return new Reply(404, ok(false, "Unknown call: " + name));
        }
    }

    // ---- account ----

    private JsonObject register(JsonObject body) {
        JsonObject d = arr(body, "userdata").size() > 0 ? arr(body, "userdata").get(0).getAsJsonObject() : new JsonObject();
        String name = str(d, "username") == null ? "" : str(d, "username").trim();
        String email = str(d, "email") == null ? "" : str(d, "email").trim();
        String password = str(d, "password") == null ? "" : str(d, "password");
        User same = st.userByName(name);
        if (same != null && same.email.equalsIgnoreCase(email) && st.login(name, password) != null) {
            return json("result", "ok", "message", "Welcome, " + name + "!");
        }
        String error = name.length() < 3 || name.contains(":") ? "The user name needs at least 3 characters and no colon."
                : !email.matches("[^@\\s]+@[^@\\s]+") ? "Please enter a valid e-mail address."
                : password.length() < 4 ? "The password needs at least 4 characters."
                : same != null ? "This user name is already taken."
                : st.userByName(email) != null ? "This e-mail address is already registered." : null;
        if (error != null) {
            return json("result", "nok", "message", error);
        }
        User u = st.createUser(name, email, password, false);
        for (Iterator<Store.Invitation> it = st.d.invitations.iterator(); it.hasNext(); ) {
            Store.Invitation inv = it.next();
            User inviter = st.d.users.get(inv.inviterId);
            if (inviter != null && email.equalsIgnoreCase(inv.email)) {
                Box b = st.box(inv.boxId);
                if (b != null) {
                    inviteToBox(inviter, u, b);
                } else {
                    requestFriendship(inviter, String.valueOf(u.id));
                }
                it.remove();
            }
        }
        return json("result", "ok", "message", "Welcome, " + name + "!");
    }

    private JsonObject demo() {
        String password = Store.randomHex(6);
        User u = st.createUser("demo" + (st.d.seq + 1), "", password, true);
        return json("userName", u.userName, "password", password);
    }

    static String avatar(Req r) {
        return r.web + "files/avatar.png";
    }

    JsonArray drainMessages(User u) {
        JsonArray a = new JsonArray();
        u.messages.forEach(a::add);
        if (!u.messages.isEmpty()) {
            u.messages.clear();
            st.changed();
        }
        return a;
    }

    private int createdBoxes(User u) {
        int n = 0;
        for (Box b : st.d.boxes.values()) {
            n += b.creatorId == u.id && !b.deleted ? 1 : 0;
        }
        return n;
    }

    private Reply profile(Req r) {
        User u = r.user;
        JsonObject o = Store.GSON.toJsonTree(u.profile).getAsJsonObject();
        int unseen = 0;
        for (Note n : st.d.notes) {
            unseen += n.userId == u.id && !n.seen && !n.dismissed ? 1 : 0;
        }
        String uni = "";
        for (Store.Uni x : st.catalog.unis) {
            uni = x.uniKey == u.uniId ? x.uniName : uni;
        }
        Api.json("userId", u.id, "userName", u.userName, "email", u.email, "pro_user", st.proActive(u), "pro_till", u.proTill,
                "messages", drainMessages(u), "ssoUniName", uni, "shopVisible", true, "numOfCreatedCardboxes", createdBoxes(u),
                "numOfUnseenNotifications", unseen, "currentScore", sync.score(u.id), "daysInRow", sync.daysInRow(u),
                "avatar", avatar(r), "uniId", u.uniId, "isFriend", false, "cardsets", new JsonArray())
                .entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        Reply rep = new Reply(200, o);
        String auth = r.headers.getFirst("Authorization");
        if ("true".equalsIgnoreCase(r.headers.getFirst("RequestJWT")) && (auth == null || !st.d.tokens.containsKey(auth))) {
            String token = "Bearer " + Store.randomHex(24);
            st.d.tokens.put(token, u.id);
            st.changed();
            rep.headers.put("Authorization", token);
        }
        return rep;
    }

    private Object otherProfile(Req r, Integer id) {
        User u = r.user;
        User other = id == null ? null : st.d.users.get(id);
        if (other == null || other.system) {
            return new Reply(404, ok(false, "This user does not exist."));
        }
        boolean friend = st.friends(u.id, other.id);
        String privacy = other.profile.privacyProfile;
        JsonArray sets = new JsonArray();
        if (other.id == u.id || "A".equals(privacy) || ("B".equals(privacy) && friend)) {
            for (Box b : st.d.boxes.values()) {
                if (!b.deleted && b.creatorId == other.id && st.canView(u.id, b)) {
                    sets.add(sync.boxJson(b, u));
                }
            }
        }
        return json("userId", other.id, "userName", other.userName, "avatar", avatar(r), "isFriend", friend,
                "currentScore", sync.score(other.id), "cardsets", sets);
    }

    private JsonObject putProfile(User u, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            try {
                Field f = Store.Profile.class.getField(e.getKey());
                if (f.getType() == int.class) {
                    f.setInt(u.profile, e.getValue().getAsInt());
                } else if (f.getType() == boolean.class) {
                    f.setBoolean(u.profile, SyncService.bool(body, e.getKey(), false));
                } else {
                    f.set(u.profile, e.getValue().getAsString());
                }
                st.changed();
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // keys the profile does not have are left alone
            }
        }
        return ok(true, "");
    }

    private JsonObject resetStats(User u) {
        String prefix = u.id + ":";
        for (Map.Entry<String, Store.State> e : st.d.states.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                Store.State s = new Store.State();
                s.favorite = e.getValue().favorite;
                s.rev = st.bump();
                e.setValue(s);
            }
        }
        st.clearStats(u.id);
        return ok(true, "");
    }

    private JsonObject deleteUser(User u) {
        for (Box b : st.d.boxes.values()) {
            b.deleted = b.deleted || b.creatorId == u.id;
        }
        st.d.members.removeIf(m -> m.userId == u.id);
        st.d.states.keySet().removeIf(k -> k.startsWith(u.id + ":"));
        st.d.friendships.removeIf(f -> f.requester == u.id || f.addressee == u.id);
        st.d.notes.removeIf(n -> n.userId == u.id || n.otherUserId == u.id);
        st.d.folders.values().removeIf(f -> f.userId == u.id);
        st.d.tokens.values().removeIf(v -> v == u.id);
        st.clearStats(u.id);
        st.d.users.remove(u.id);
        st.bump();
        return ok(true, "");
    }

    // ---- card sets, cards, categories, folders ----

    private JsonObject inactive(User u) {
        JsonArray a = new JsonArray();
        for (Box b : st.boxesOf(u.id, false)) {
            int[] n = sync.steps(b, u);
            a.add(json("cardBoxNbr", String.valueOf(b.id), "cardBoxName", b.name, "cardBoxDescriptionMobile", b.description,
                    "folderKey", st.member(u.id, b.id).folderKey, "numOfCards", st.cardsOf(b.id).size(), "new", n[0], "wrong", n[1],
                    "one", n[2], "two", n[3], "three", n[4], "four", n[5], "fivePlus", n[6]));
        }
        return json("cardboxes", a);
    }

    private JsonObject boxLimit(User u) {
        int created = createdBoxes(u);
        int left = st.proActive(u) ? Math.max(0, 1000 - created) : Math.max(0, MAX_FREE_BOXES - created);
        return json("numOfCreatedCardboxes", created, "boxesLeftToCreate", left, "maxBoxesFree", MAX_FREE_BOXES);
    }

    private JsonObject createBox(User u) {
        if (!st.proActive(u) && createdBoxes(u) >= MAX_FREE_BOXES) {
            return json("success", false, "boxId", 0);
        }
        Box b = new Box();
        b.id = st.nextId();
        b.creatorId = u.id;
        b.created = Store.now();
        st.d.boxes.put(b.id, b);
        st.join(u.id, b, "creator");
        return json("success", true, "boxId", b.id);
    }

    private JsonObject createCard(User u, Box b, Integer ts) {
        if (b == null || !st.addAllowed(u.id, b)) {
            return json("success", false, "cardIds", new JsonArray());
        }
        long order = 0;
        for (Card c : st.cardsOf(b.id)) {
            order = Math.max(order, c.orderIndex);
        }
        Card c = st.newCard(b.id, u.id, ts == null ? Store.now() : ts);
        c.orderIndex = order + 1;
        st.state(u.id, c.id).rev = c.rev;
        JsonArray ids = new JsonArray();
        ids.add(c.id);
        return json("success", true, "cardIds", ids);
    }

    private JsonObject deleteCard(User u, Integer id) {
        Card c = id == null ? null : st.d.cards.get(id);
        Box b = c == null || c.deleted ? null : st.box(c.boxId);
        if (b == null || (c.createdBy != u.id && !st.editAllowed(u.id, b))) {
            return ok(false, "The card cannot be deleted.");
        }
        c.deleted = true;
        c.rev = st.bump();
        return ok(true, "");
    }

    private JsonObject createCategory(User u, Box b, String name) {
        if (b == null || name == null || !(st.editAllowed(u.id, b) || st.addAllowed(u.id, b))) {
            return json("success", false, "categoryId", 0);
        }
        int id = st.newCategory(b.id, name).id;
        st.bump();
        return json("success", true, "categoryId", id);
    }

    JsonArray folders(User u) {
        JsonArray a = new JsonArray();
        for (Folder f : st.d.folders.values()) {
            if (f.userId == u.id) {
                JsonObject o = Store.GSON.toJsonTree(f).getAsJsonObject();
                o.remove("userId");
                a.add(o);
            }
        }
        return a;
    }

    private JsonObject createFolder(User u, String name) {
        Folder f = new Folder();
        f.folderKey = st.nextId();
        f.userId = u.id;
        f.folderName = name == null ? "" : name;
        st.d.folders.put(f.folderKey, f);
        return json("success", true, "folderKey", f.folderKey);
    }

    private JsonObject updateFolder(User u, Integer key, String name) {
        Folder f = key == null ? null : st.d.folders.get(key);
        if (f == null || f.userId != u.id || name == null) {
            return ok(false, "This folder does not exist.");
        }
        f.folderName = name;
        st.changed();
        return ok(true, "");
    }

    private JsonObject deleteFolder(User u, Integer key) {
        Folder f = key == null ? null : st.d.folders.get(key);
        if (f == null || f.userId != u.id || f.undeletable) {
            return ok(false, "This folder cannot be deleted.");
        }
        for (Member m : st.d.members) {
            if (m.userId == u.id && m.folderKey == f.folderKey) {
                m.folderKey = st.defaultFolder(u.id);
            }
        }
        st.d.folders.remove(key);
        st.changed();
        return ok(true, "");
    }

    private ShopItem shopItem(Box b) {
        for (Store.Publisher p : st.catalog.publishers) {
            for (ShopItem item : p.items) {
                if (b.id == st.d.catalogBoxes.getOrDefault(item.box, -1)) {
                    return item;
                }
            }
        }
        return null;
    }

    private JsonObject activate(User u, Box b) {
        if (b == null) {
            return ok(false, "This card set does not exist.");
        }
        Member m = st.member(u.id, b.id);
        ShopItem item = shopItem(b);
        if (m != null && m.active) {
            return ok(true, "The card set is already active.");
        }
        if (b.creatorId == u.id || (m != null && !m.role.equals("applicant") && (item == null || m.bought || item.free()))) {
            st.join(u.id, b, m == null || m.role.equals("invited") ? (b.creatorId == u.id ? "creator" : "learner") : m.role);
            return ok(true, "The card set was activated.");
        }
        if (item != null) {
            if (!item.free()) {
                return ok(false, "This card set has to be bought in the shop first.");
            }
            st.join(u.id, b, "learner").bought = true;
            return ok(true, "The card set was activated.");
        }
        if (st.canView(u.id, b)) {
            st.join(u.id, b, "learner");
            return ok(true, "The card set was activated.");
        }
        if ("Y".equals(b.applyOption)) {
            if (m == null) {
                m = new Member();
                m.userId = u.id;
                m.boxId = b.id;
                m.role = "applicant";
                m.folderKey = st.defaultFolder(u.id);
                st.d.members.add(m);
                st.notify(b.creatorId, b.course ? 23 : 11, u.id, b.id, "<b>" + u.userName + "</b> asks to use <b>" + b.name + "</b>.",
                        u.userName + " asks to use " + b.name + ".");
            }
            return ok(false, "Your request to use this card set was sent to its owner.");
        }
        return ok(false, "This card set is private.");
    }

    private JsonObject deactivate(User u, Box b) {
        Member m = b == null ? null : st.member(u.id, b.id);
        if (m == null || !m.active) {
            return ok(false, "This card set is not active.");
        }
        m.active = false;
        m.rev = st.bump();
        return ok(true, "");
    }

    private Object accessLink(Req r, Box b) {
        if (b == null || !st.canView(r.user.id, b)) {
            return new Reply(403, "You may not share this card set.");
        }
        if (b.accessToken == null) {
            b.accessToken = Store.randomHex(12);
            st.changed();
        }
        return r.web + "join/" + b.accessToken;
    }

    private JsonObject userJson(Req r, User x, Box b) {
        Member m = b == null ? null : st.member(x.id, b.id);
        return json("userId", x.id, "userName", x.userName, "avatarUrl", avatar(r), "banned", m != null && m.role.equals("banned"),
                "invited", m != null && m.role.equals("invited"), "leader", b != null && st.lead(x.id, b), "score", sync.score(x.id));
    }

    private Object coLearners(Req r, Box b) {
        if (b == null || st.member(r.user.id, b.id) == null) {
            return new Reply(403, ok(false, "You do not use this card set."));
        }
        JsonArray a = new JsonArray();
        for (Member m : st.members(b.id)) {
            User x = st.d.users.get(m.userId);
            if (x != null && m.userId != r.user.id && (m.active || m.role.equals("invited"))) {
                a.add(userJson(r, x, b));
            }
        }
        return json("colearners", a);
    }

    // ---- friends, invitations, ranking, news ----

    private JsonObject friends(Req r, Box b) {
        JsonArray a = new JsonArray();
        for (User x : st.friendsOf(r.user.id)) {
            a.add(userJson(r, x, b));
        }
        return json("friends", a);
    }

    private JsonObject findUser(User u, String html) {
        String q = SyncService.plain(html).toLowerCase();
        JsonArray a = new JsonArray();
        for (User x : st.d.users.values()) {
            if (!q.isEmpty() && !x.system && x.id != u.id && x.userName.toLowerCase().contains(q) && a.size() < 20
                    && (!"N".equals(x.profile.privacyProfile) || st.friends(u.id, x.id))) {
                a.add(json("userName", x.userName, "userKey", String.valueOf(x.id)));
            }
        }
        return json("users", a);
    }

    private User userByIdOrName(String s) {
        Integer id = toInt(s);
        User x = id != null ? st.d.users.get(id) : st.userByName(s);
        return x == null || x.system ? null : x;
    }

    private String requestFriendship(User u, String who) {
        User x = userByIdOrName(who);
        if (x == null || x.id == u.id) {
            return "This user could not be found.";
        }
        Friendship f = st.friendship(u.id, x.id);
        if (f != null && f.accepted) {
            return "You are already friends with " + x.userName + ".";
        }
        if (f != null && f.addressee == u.id) {
            return acceptFriendship(u, x.id);
        }
        if (f != null) {
            return "You already asked " + x.userName + " to be your friend.";
        }
        f = new Friendship();
        f.requester = u.id;
        f.addressee = x.id;
        st.d.friendships.add(f);
        st.notify(x.id, 2, u.id, 0, "<b>" + u.userName + "</b> wants to be your friend.", u.userName + " wants to be your friend.");
        return "A friend request was sent to " + x.userName + ".";
    }

    private String cancelFriendship(User u, String who) {
        User x = userByIdOrName(who);
        Friendship f = x == null ? null : st.friendship(u.id, x.id);
        if (f == null) {
            return "You are not friends with this user.";
        }
        st.d.friendships.remove(f);
        st.dismiss(u.id, 2, x.id, 0);
        st.dismiss(x.id, 2, u.id, 0);
        st.changed();
        return x.userName + " is no longer your friend.";
    }

    private String acceptFriendship(User u, Integer other) {
        Friendship f = other == null ? null : st.friendship(u.id, other);
        if (f == null || f.accepted || f.addressee != u.id) {
            return "There is no open friend request from this user.";
        }
        f.accepted = true;
        f.since = Store.now();
        st.dismiss(u.id, 2, other, 0);
        st.notify(other, 3, u.id, 0, "<b>" + u.userName + "</b> accepted your friend request.", u.userName + " accepted your friend request.");
        return "You are now friends with " + st.d.users.get(other).userName + ".";
    }

    private String denyFriendship(User u, Integer other) {
        Friendship f = other == null ? null : st.friendship(u.id, other);
        st.dismiss(u.id, 2, other == null ? -1 : other, 0);
        if (f == null || f.accepted || f.addressee != u.id) {
            return "There is no open friend request from this user.";
        }
        st.d.friendships.remove(f);
        return "The friend request was declined.";
    }

    private void inviteToBox(User u, User x, Box b) {
        Member m = new Member();
        m.userId = x.id;
        m.boxId = b.id;
        m.role = "invited";
        m.inviterId = u.id;
        m.folderKey = st.defaultFolder(x.id);
        st.d.members.add(m);
        st.notify(x.id, b.course ? 20 : 4, u.id, b.id, "<b>" + u.userName + "</b> invites you to learn <b>" + b.name + "</b>.",
                u.userName + " invites you to learn " + b.name + ".");
    }

    private String invite(User u, JsonObject body) {
        String who = str(body, "user") == null ? "" : str(body, "user").trim();
        User x = body.has("userId") ? userByIdOrName(str(body, "userId")) : userByIdOrName(who);
        Box b = st.box(toInt(str(body, "boxId")));
        boolean mail = who.matches("[^@\\s]+@[^@\\s]+");
        if (body.has("boxId")) {
            if (b == null || !st.inviteAllowed(u.id, b)) {
                return "You may not invite anybody to this card set.";
            }
            if (x != null) {
                if (st.member(x.id, b.id) != null) {
                    return x.userName + " already has this card set.";
                }
                inviteToBox(u, x, b);
                return x.userName + " was invited to " + b.name + ".";
            }
        } else if (x != null) {
            return x.userName + " already uses the app. " + requestFriendship(u, String.valueOf(x.id));
        }
        if (!mail) {
            return "No user with this name was found.";
        }
        Store.Invitation inv = new Store.Invitation();
        inv.inviterId = u.id;
        inv.boxId = b == null ? 0 : b.id;
        inv.email = who;
        st.d.invitations.add(inv);
        st.changed();
        return "An invitation was sent to " + who + ".";
    }

    private JsonObject ranking(Req r) {
        List<User> users = new ArrayList<>();
        users.add(r.user);
        for (User x : st.friendsOf(r.user.id)) {
            if (!x.profile.hideInRanking) {
                users.add(x);
            }
        }
        users.sort(Comparator.comparingInt((User x) -> -sync.score(x.id)).thenComparing(x -> x.userName));
        JsonArray a = new JsonArray();
        for (int i = 0; i < users.size() && i < 10; i++) {
            JsonObject o = userJson(r, users.get(i), null);
            o.addProperty("rankingPosition", i + 1);
            a.add(o);
        }
        return json("top10Friends", a);
    }

    /** News of the user and the friends whose learning is not private: answers per day and new friendships. */
    private JsonObject newsfeed(Req r) {
        User u = r.user;
        List<User> people = new ArrayList<>();
        people.add(u);
        for (User x : st.friendsOf(u.id)) {
            if (!"N".equals(x.profile.privacyLearning)) {
                people.add(x);
            }
        }
        List<Object[]> items = new ArrayList<>();
        for (User x : people) {
            Map<LocalDate, long[]> days = new TreeMap<>();
            for (Store.Stat s : st.d.stats) {
                if (s.userId == x.id) {
                    long[] v = days.computeIfAbsent(SyncService.day(u, s.time), k -> new long[2]);
                    v[0]++;
                    v[1] = Math.max(v[1], s.time);
                }
            }
            days.forEach((day, v) -> items.add(new Object[]{v[1], x, "<b>" + x.userName + "</b> studied " + v[0] + " cards."}));
        }
        for (Friendship f : st.d.friendships) {
            User a = st.d.users.get(f.requester);
            User b = st.d.users.get(f.addressee);
            if (f.accepted && a != null && b != null && (people.contains(a) || people.contains(b))) {
                items.add(new Object[]{f.since, a, "<b>" + a.userName + "</b> and <b>" + b.userName + "</b> are now friends."});
            }
        }
        items.sort(Comparator.comparingLong(o -> -(Long) o[0]));
        JsonArray feed = new JsonArray();
        for (int i = 0; i < items.size() && i < 50; i++) {
            Object[] it = items.get(i);
            feed.add(json("userKey", String.valueOf(((User) it[1]).id), "message_stripped", it[2],
                    "date", SyncService.dateTime(u, (Long) it[0]), "avatarUrl", avatar(r)));
        }
        return json("newsfeed", feed);
    }

    private JsonObject notifications(Req r) {
        List<Note> notes = new ArrayList<>();
        for (Note n : st.d.notes) {
            if (n.userId == r.user.id && !n.dismissed) {
                notes.add(n);
            }
        }
        notes.sort(Comparator.comparingLong((Note n) -> -n.time).thenComparingInt(n -> -n.id));
        JsonArray a = new JsonArray();
        for (Note n : notes) {
            User o = st.d.users.get(n.otherUserId);
            Box b = st.d.boxes.get(n.boxId);
            a.add(json("id", n.id, "userId", n.userId, "eventId", n.eventId, "avatarUrl", avatar(r),
                    "timeOfNotification", SyncService.dateTime(r.user, n.time), "text", n.text, "textNoLinks", n.textNoLinks,
                    "content", n.textNoLinks, "boxId", n.boxId, "boxName", b == null ? "" : b.name, "otherUserId", n.otherUserId,
                    "otherUserPictureId", "", "otherUserName", o == null ? "" : o.userName));
            if (!n.seen) {
                n.seen = true;
                st.changed();
            }
        }
        return json("notifications", a);
    }

    private String acceptInvitation(User u, Box b) {
        Member m = b == null ? null : st.member(u.id, b.id);
        if (m == null || !m.role.equals("invited")) {
            return "There is no invitation to this card set.";
        }
        st.join(u.id, b, "learner");
        st.dismiss(u.id, 4, 0, b.id);
        st.dismiss(u.id, 20, 0, b.id);
        st.notify(m.inviterId, 26, u.id, b.id, "<b>" + u.userName + "</b> accepted your invitation to <b>" + b.name + "</b>.",
                u.userName + " accepted your invitation to " + b.name + ".");
        return "You now learn " + b.name + ".";
    }

    private String denyInvitation(User u, Box b) {
        Member m = b == null ? null : st.member(u.id, b.id);
        if (m == null || !m.role.equals("invited")) {
            return "There is no invitation to this card set.";
        }
        st.d.members.remove(m);
        st.dismiss(u.id, 4, 0, b.id);
        return "The invitation was declined.";
    }

    private String grant(User u, Box b, Integer other, int asked, int granted) {
        Member m = b == null || other == null ? null : st.member(other, b.id);
        if (b == null || !st.lead(u.id, b) || m == null || !m.role.equals("applicant")) {
            return "There is no open request for this card set.";
        }
        st.join(other, b, "learner");
        st.dismiss(u.id, asked, other, b.id);
        st.notify(other, granted, u.id, b.id, "You may now use <b>" + b.name + "</b>.", "You may now use " + b.name + ".");
        return st.d.users.get(other).userName + " may now use " + b.name + ".";
    }

    private String denyApplication(User u, Box b, Integer other) {
        Member m = b == null || other == null ? null : st.member(other, b.id);
        if (m == null || !st.lead(u.id, b) || !m.role.equals("applicant")) {
            return "There is no open request for this card set.";
        }
        st.d.members.remove(m);
        st.dismiss(u.id, 11, other, b.id);
        return "The request was declined.";
    }

    // ---- universities, shop, orders, uploads ----

    private JsonObject uniList(User u) {
        JsonArray a = new JsonArray();
        for (Store.Uni x : st.catalog.unis) {
            JsonArray boxes = new JsonArray();
            int cards = 0;
            for (String key : x.boxes) {
                Box b = st.box(st.d.catalogBoxes.get(key));
                if (b != null) {
                    boxes.add(sync.boxJson(b, u));
                    cards += st.cardsOf(b.id).size();
                }
            }
            a.add(json("uniKey", x.uniKey, "uniName", x.uniName, "uuid", x.uuid, "numOfCards", cards,
                    "numPublishedBoxes", boxes.size(), "cardboxes", boxes));
        }
        return json("unis", a);
    }

    private JsonObject setUni(User u, JsonObject body) {
        Integer id = toInt(str(body, "uniId"));
        for (Store.Uni x : st.catalog.unis) {
            if (id != null && x.uniKey == id) {
                u.uniId = id;
                st.changed();
                return ok(true, "");
            }
        }
        return ok(false, "This university is not known.");
    }

    private JsonObject shop(Req r) {
        JsonArray pubs = new JsonArray();
        for (Store.Publisher p : st.catalog.publishers) {
            JsonArray items = new JsonArray();
            for (ShopItem it : p.items) {
                Box b = st.box(st.d.catalogBoxes.get(it.box));
                if (b != null) {
                    items.add(json("boxId", b.id, "boxName", b.name, "boxDescription", b.description,
                            "categoryOrderIndex", it.categoryOrderIndex, "boxOrderIndex", it.boxOrderIndex,
                            "boxNumOfCards", st.cardsOf(b.id).size(), "categoryName", it.categoryName,
                            "categoryNamePureText", SyncService.plain(it.categoryName), "boxProMonthsIncluded", it.boxProMonthsIncluded,
                            "boxPriceInEurocent", it.boxPriceInEurocent, "sku", it.sku, "priceOneMonth", it.priceOneMonth,
                            "priceThreeMonths", it.priceThreeMonths, "priceOneYear", it.priceOneYear, "currency", it.currency,
                            "currencySymbol", it.currencySymbol, "boxLastUpdated", SyncService.day(r.user, b.created).toString()));
                }
            }
            pubs.add(json("publisherId", p.publisherId, "publisherOrderIndex", p.publisherOrderIndex, "publisherName", p.publisherName,
                    "publisherDescription", p.publisherDescription, "publisherLogoFile", r.web + "files/logo.png", "cardboxes", items));
        }
        return json("publishers", pubs);
    }

    /**
     * Records an order once by its id. It is granted only while purchase verification is switched on,
     * which only a test can do: the store that would vouch for the payment cannot be asked here.
     */
    Store.Order order(User u, String orderId, String productId, String data, String signature) {
        if (orderId == null || productId == null) {
            return null;
        }
        Store.Order o = null;
        for (Store.Order x : st.d.orders) {
            o = x.orderId.equals(orderId) ? x : o;
        }
        if (o == null) {
            o = new Store.Order();
            o.orderId = orderId;
            o.productId = productId;
            o.purchaseData = data;
            o.signature = signature;
            o.userId = u.id;
            st.d.orders.add(o);
            st.changed();
        }
        if (o.granted || o.userId != u.id || !playStoreVerification) {
            return o;
        }
        for (Store.Publisher p : st.catalog.publishers) {
            for (ShopItem it : p.items) {
                Box b = st.box(st.d.catalogBoxes.get(it.box));
                String[] leases = {"", "_lease_1m", "_lease_3m", "_lease_1y"};
                int[] months = {0, 1, 3, 12};
                for (int i = 0; i < leases.length && b != null && !o.granted; i++) {
                    if (productId.equals(it.sku + leases[i])) {
                        Member m = st.member(u.id, b.id);
                        st.join(u.id, b, m == null || m.role.equals("invited") || m.role.equals("applicant") ? "learner" : m.role).bought = true;
                        long pro = months[i] + it.boxProMonthsIncluded;
                        if (pro > 0) {
                            LocalDate from = st.proActive(u) ? LocalDate.parse(u.proTill) : LocalDate.now();
                            u.proTill = from.plusMonths(pro).toString();
                        }
                        o.granted = true;
                        o.grant = "box " + b.id + (pro > 0 ? ", pro until " + u.proTill : "");
                        u.messages.add("Your purchase of " + b.name + " was booked.");
                    }
                }
            }
        }
        st.changed();
        return o;
    }

    private Reply playStoreOrder(User u, JsonObject body) {
        JsonElement pd = body.get("purchaseData");
        JsonObject data = pd == null ? null : pd.isJsonObject() ? pd.getAsJsonObject()
                : pd.isJsonPrimitive() ? com.google.gson.JsonParser.parseString(pd.getAsString()).getAsJsonObject() : null;
        Store.Order o = data == null ? null : order(u, str(data, "orderId"), str(data, "productId"), data.toString(), str(body, "purchaseSignature"));
        if (o != null && o.granted && o.userId == u.id) {
            return new Reply(200, ok(true, "The purchase was booked: " + o.grant + "."));
        }
        return new Reply(402, ok(false, "The purchase could not be verified."));
    }

    /** Stores the multipart part "userfile" under a new name and answers with its absolute URL. */
    private JsonObject upload(Req r) throws IOException {
        String type = r.contentType == null ? "" : r.contentType;
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        int at = type.indexOf("boundary=");
        String boundary = at < 0 ? null : "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        for (String part : at < 0 ? new String[0] : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
            if (headEnd > 0 && fn.find() && fn.start() < headEnd && part.substring(0, headEnd).contains("name=\"userfile\"")) {
                String ext = fn.group(1).replaceAll(".*\\.", "").toLowerCase();
                String fileName = st.nextId() + "." + (ext.matches("png|jpg|jpeg|gif|mp3") ? ext : "bin");
                String data = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                Files.write(new File(st.filesDir, fileName).toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
                return json("location", r.web + "files/" + fileName, "message", "The file was uploaded.", "succeeded", true);
            }
        }
        return json("location", "", "message", "No file was sent.", "succeeded", false);
    }
}
