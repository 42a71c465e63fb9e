// Stand-in for the card service's REST API: the two-way sync (changesbothsides), the replay of the
// app's learning rules, and the learning statistics built from the recorded answers. Used by tests
// and the README's start.
package cardserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import cardserver.Store.Box;
import cardserver.Store.Card;
import cardserver.Store.Category;
import cardserver.Store.Member;
import cardserver.Store.Stat;
import cardserver.Store.State;
import cardserver.Store.User;

/**
 * Applies a two-way sync in a fixed order: new categories, set updates, category renames, added
 * then updated cards, deletions of cards, categories and sets, recorded answers and orders, and
 * then it builds the reply. Ids beginning with "client" become real ids through the store's tmpIds
 * table, keyed by user id, so a resent item maps to the same record. Changes bump the store's
 * revision, and the reply carries cards whose card, state or membership revision is newer than
 * since. Answers are replayed in time order through answer(), which moves the card's level and
 * wait days.
 */
final class SyncService {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] LEVELS = {"wrong", "one", "two", "three", "four", "five"};

    private final Store st;
    private final Api api;

    SyncService(Store st, Api api) {
        this.st = st;
        this.api = api;
    }

    // ---- small JSON and time helpers, shared with Api ----

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return def;
        }
        JsonPrimitive p = o.getAsJsonPrimitive(key);
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : "true".equalsIgnoreCase(p.getAsString()) || "1".equals(p.getAsString());
    }

    static long num(JsonObject o, String key, long def) {
        try {
            return Long.parseLong(str(o, key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Undoes the app's escapeJson on a request field. */
    static String unescape(String s) {
        if (s == null) {
            return null;
        }
        try {
            return com.google.gson.JsonParser.parseString("\"" + s + "\"").getAsString();
        } catch (RuntimeException e) {
            return s;
        }
    }

    static String plain(String html) {
        return html == null ? "" : html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
    }

    static ZoneId zone(User u) {
        try {
            return u.timezone == null ? ZoneId.systemDefault() : ZoneId.of(u.timezone);
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    static String dateTime(User u, long t) {
        return DATE_TIME.format(Instant.ofEpochSecond(t).atZone(zone(u)));
    }

    static LocalDate day(User u, long t) {
        return Instant.ofEpochSecond(t).atZone(zone(u)).toLocalDate();
    }

    /** Lower-case hex MD5, as the app's own checksum. */
    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- changesbothsides ----

    JsonObject sync(User u, JsonObject body, long since) {
        JsonObject add = obj(body, "add");
        JsonObject upd = obj(body, "update");
        JsonObject del = obj(body, "delete");
        Map<String, Integer> mapCards = new LinkedHashMap<>();
        Map<String, Integer> mapCats = new LinkedHashMap<>();

        // New categories: the row that names its box wins; card-level rows are resolved with their card.
        for (JsonElement e : arr(add, "categories")) {
            JsonObject c = e.getAsJsonObject();
            Integer boxId = toInt(str(c, "cardBoxNbr"));
            if (str(c, "categoryId_tmp") != null && boxId != null) {
                category(u, str(c, "categoryId_tmp"), unescape(str(c, "categoryName")), boxId, mapCats);
            }
        }
        for (JsonElement e : arr(upd, "cardboxes")) {
            updateBox(u, e.getAsJsonObject(), mapCats);
        }
        for (JsonElement e : arr(upd, "categories")) {
            JsonObject c = e.getAsJsonObject();
            Category cat = st.d.categories.get(toInt(str(c, "categoryId")));
            Box b = cat == null || cat.deleted ? null : st.box(cat.boxId);
            if (b != null && st.member(u.id, b.id) != null) {
                renameCategory(u, b, cat, unescape(str(c, "categoryName")));
                preselect(u, cat.id, bool(c, "preselected", true));
            }
        }
        for (JsonElement e : arr(add, "cards")) {
            applyCard(u, e.getAsJsonObject(), mapCards, mapCats);
        }
        for (JsonElement e : arr(upd, "cards")) {
            applyCard(u, e.getAsJsonObject(), mapCards, mapCats);
        }
        for (JsonElement e : arr(del, "cards")) {
            Card c = st.d.cards.get((int) e.getAsLong());
            Box b = c == null || c.deleted ? null : st.box(c.boxId);
            if (b != null && (c.createdBy == u.id || st.editAllowed(u.id, b))) {
                c.deleted = true;
                c.rev = st.bump();
            }
        }
        for (JsonElement e : arr(del, "categories")) {
            Category cat = st.d.categories.get((int) e.getAsLong());
            Box b = cat == null || cat.deleted ? null : st.box(cat.boxId);
            if (b != null && !cat.undeletable && st.editAllowed(u.id, b)) {
                cat.deleted = true;
                for (Card c : st.cardsOf(b.id)) {
                    if (c.categoryIds.remove(Integer.valueOf(cat.id))) {
                        c.rev = st.bump();
                    }
                }
                st.changed();
            }
        }
        for (JsonElement e : arr(del, "cardboxes")) {
            Box b = st.box((int) e.getAsLong());
            Member m = b == null ? null : st.member(u.id, b.id);
            if (b != null && b.creatorId == u.id) {
                b.deleted = true;
                st.bump();
            } else if (m != null) {
                m.active = false;
                m.rev = st.bump();
            }
        }
        replay(u, arr(body, "statistics"));
        for (JsonElement e : arr(body, "orders")) {
            JsonObject o = e.getAsJsonObject();
            api.order(u, str(o, "orderId"), str(o, "productId"), str(o, "purchaseData"), str(o, "purchaseSignature"));
        }
        return content(u, since, mapCards, mapCats);
    }

    /** Maps a client category id to a real one, creating the category in the box on first sight. */
    private Integer category(User u, String id, String name, int boxId, Map<String, Integer> mapCats) {
        if (id == null || id.isEmpty() || id.equals("0")) {
            return null;
        }
        if (!id.startsWith("client")) {
            Category c = st.d.categories.get(toInt(id));
            return c != null && !c.deleted && c.boxId == boxId ? c.id : null;
        }
        Integer real = st.d.tmpIds.get(u.id + ":" + id);
        Box b = st.box(boxId);
        if (real == null && b != null && (st.editAllowed(u.id, b) || st.addAllowed(u.id, b))) {
            real = st.newCategory(boxId, name == null ? "" : name).id;
            st.d.tmpIds.put(u.id + ":" + id, real);
        }
        if (real != null) {
            mapCats.put(id, real);
        }
        return real;
    }

    private void renameCategory(User u, Box b, Category cat, String name) {
        if (name != null && !name.equals(cat.name) && st.editAllowed(u.id, b)) {
            cat.name = name;
            for (Card c : st.cardsOf(b.id)) {
                if (c.categoryIds.contains(cat.id)) {
                    c.rev = st.bump();
                }
            }
        }
    }

    private void preselect(User u, int catId, boolean preselected) {
        boolean changed = preselected ? st.d.unselected.remove(u.id + ":" + catId) : st.d.unselected.add(u.id + ":" + catId);
        if (changed) {
            st.changed();
        }
    }

    private void updateBox(User u, JsonObject o, Map<String, Integer> mapCats) {
        Box b = st.box(toInt(str(o, "cardBoxNbr")));
        Member m = b == null ? null : st.member(u.id, b.id);
        if (m == null) {
            return;
        }
        Integer folder = toInt(str(o, "folderKey"));
        if (folder != null && (folder == 0 || (st.d.folders.containsKey(folder) && st.d.folders.get(folder).userId == u.id))) {
            m.folderKey = folder;
        }
        if (st.editAllowed(u.id, b)) {
            b.name = o.has("cardBoxName") ? unescape(str(o, "cardBoxName")) : b.name;
            b.description = o.has("cardBoxDescription") ? unescape(str(o, "cardBoxDescription")) : b.description;
            b.questionLanguage = o.has("questionLanguage") ? str(o, "questionLanguage") : b.questionLanguage;
            b.answerLanguage = o.has("answerLanguage") ? str(o, "answerLanguage") : b.answerLanguage;
        }
        if (st.lead(u.id, b)) {
            b.editOption = str(o, "editOption") != null ? str(o, "editOption") : b.editOption;
            b.addOption = str(o, "addOption") != null ? str(o, "addOption") : b.addOption;
            b.inviteOption = str(o, "inviteOption") != null ? str(o, "inviteOption") : b.inviteOption;
            b.applyOption = str(o, "applyOption") != null ? str(o, "applyOption") : b.applyOption;
            b.viewOption = str(o, "viewOption") != null ? str(o, "viewOption") : b.viewOption;
        }
        for (JsonElement e : arr(o, "categories")) {
            JsonObject c = e.getAsJsonObject();
            String id = str(c, "categoryId_tmp") != null ? str(c, "categoryId_tmp") : str(c, "categoryId");
            Integer real = category(u, id, str(c, "categoryName"), b.id, mapCats);
            if (real != null) {
                renameCategory(u, b, st.d.categories.get(real), str(c, "categoryName"));
                preselect(u, real, bool(c, "preselected", true));
            }
        }
        st.changed();
    }

    private void applyCard(User u, JsonObject o, Map<String, Integer> mapCards, Map<String, Integer> mapCats) {
        String tmp = str(o, "cardNbr_tmp");
        Card c;
        if (tmp != null) {
            Integer id = st.d.tmpIds.get(u.id + ":" + tmp);
            Box b = st.box(toInt(str(o, "cardBoxNbr")));
            if (id == null) {
                if (b == null || !st.addAllowed(u.id, b)) {
                    return;
                }
                c = st.newCard(b.id, u.id, num(o, "created", Store.now()));
                st.d.tmpIds.put(u.id + ":" + tmp, c.id);
            } else {
                c = st.d.cards.get(id);
            }
            mapCards.put(tmp, c.id);
        } else {
            c = st.d.cards.get(toInt(str(o, "cardNbr")));
        }
        Box b = c == null || c.deleted ? null : st.box(c.boxId);
        if (b == null || (st.member(u.id, b.id) == null && b.creatorId != u.id)) {
            return;
        }
        if (c.createdBy == u.id || st.editAllowed(u.id, b)) {
            String before = Store.GSON.toJson(c);
            if (o.has("question")) {
                c.question = unescape(str(o, "question"));
            }
            if (o.has("answer")) {
                c.answer = unescape(str(o, "answer"));
            }
            c.multipleChoice = bool(o, "multipleChoice", c.multipleChoice);
            if (o.has("multipleChoiceAnswers")) {
                c.answers.clear();
                for (JsonElement e : arr(o, "multipleChoiceAnswers")) {
                    JsonObject a = e.getAsJsonObject();
                    Store.Answer ans = new Store.Answer();
                    ans.text = unescape(str(a, "text"));
                    ans.correct = bool(a, "correct", false);
                    ans.answerNbr = (int) num(a, "answerNbr", c.answers.size() + 1);
                    c.answers.add(ans);
                }
            }
            if (o.has("categories")) {
                c.categoryIds.clear();
                for (JsonElement e : arr(o, "categories")) {
                    JsonObject cat = e.getAsJsonObject();
                    Integer id = category(u, str(cat, "categoryId"), unescape(str(cat, "categoryName")), b.id, mapCats);
                    if (id != null && !c.categoryIds.contains(id)) {
                        c.categoryIds.add(id);
                    }
                }
            }
            if (o.has("keywords")) {
                c.keywords.clear();
                for (JsonElement e : arr(o, "keywords")) {
                    String k = unescape(e.isJsonObject() ? str(e.getAsJsonObject(), "keywordText") : e.getAsString());
                    if (k != null && !k.trim().isEmpty() && !c.keywords.contains(k.trim())) {
                        c.keywords.add(k.trim());
                        st.keywordId(k.trim());
                    }
                }
            }
            c.orderIndex = num(o, "orderIndex", c.orderIndex);
            c.latitude = o.has("latitude") ? str(o, "latitude") : c.latitude;
            c.longitude = o.has("longitude") ? str(o, "longitude") : c.longitude;
            if (!before.equals(Store.GSON.toJson(c))) {
                c.rev = st.bump();
            }
        }
        State s = st.state(u.id, c.id);
        boolean fav = bool(o, "favorite", s.favorite);
        boolean sel = bool(o, "selectedForLearning", s.selectedForLearning);
        if (fav != s.favorite || sel != s.selectedForLearning) {
            s.favorite = fav;
            s.selectedForLearning = sel;
            s.rev = st.bump();
        }
    }

    // ---- learning rules (as the app applies them when an answer is saved) ----

    private void replay(User u, JsonArray items) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) {
            list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparingLong(o -> time(u, str(o, "dateTimeOfQuery"))));
        for (JsonObject o : list) {
            String nbr = str(o, "cardNbr");
            Integer id = nbr == null ? null : nbr.startsWith("client") ? st.d.tmpIds.get(u.id + ":" + nbr) : toInt(nbr);
            Card c = id == null ? null : st.d.cards.get(id);
            Box b = c == null || c.deleted ? null : st.box(c.boxId);
            if (b == null || st.member(u.id, b.id) == null) {
                continue;
            }
            JsonPrimitive k = o.get("known") instanceof JsonPrimitive ? o.getAsJsonPrimitive("known") : null;
            Stat s = new Stat();
            s.userId = u.id;
            s.cardId = c.id;
            s.known = k == null ? 0 : k.isBoolean() ? (k.getAsBoolean() ? 1 : 0) : (int) num(o, "known", 0);
            s.time = time(u, str(o, "dateTimeOfQuery"));
            if (!st.addStat(s)) {
                continue;
            }
            State state = st.state(u.id, c.id);
            answer(u, b, state, s.known, s.time);
            s.levelAfter = state.knownInPlannedRow;
            state.rev = st.bump();
        }
    }

    private static long time(User u, String s) {
        if (s == null) {
            return Store.now();
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            try {
                return LocalDateTime.parse(s.trim(), DATE_TIME).atZone(zone(u)).toEpochSecond();
            } catch (RuntimeException e2) {
                return Store.now();
            }
        }
    }

    /** Days the card still has to wait at time t; 0 or less means it is due. */
    private long daysToWait(User u, Box b, State s, long t) {
        if (s.lastPlannedPlayed == null || Store.NEVER.equals(s.lastPlannedPlayed)) {
            return 0;
        }
        int level = s.knownInPlannedRow;
        Member m = st.member(u.id, b.id);
        int wait = level == 0 ? 1 : u.profile.addition(level);
        if (level > 0 && st.proActive(u) && m != null && m.customScheduleActive) {
            wait = m.additions[Math.min(level, 10) - 1];
        }
        return wait + s.delay - ChronoUnit.DAYS.between(day(u, s.lastPlannedPlayedTs), day(u, t));
    }

    private static int newDaysToWait(Store.Profile p, int level) {
        return level <= 0 ? 1 : p.addition(level);
    }

    void answer(User u, Box b, State s, int known, long t) {
        Store.Profile p = u.profile;
        String now = dateTime(u, t);
        if (known == 1) {
            s.knownInRow++;
            s.timesKnown++;
            s.lastTimeKnown = now;
            s.knownLastTime = 1;
            if (daysToWait(u, b, s, t) <= 0 || p.increaseStudyLevelAlways) {
                s.knownInPlannedRow++;
                s.lastPlannedPlayed = now;
                s.lastPlannedPlayedTs = t;
                s.daystowait = newDaysToWait(p, s.knownInPlannedRow);
                if (p.deactivateCardFromLevel != 0 && s.knownInPlannedRow >= p.deactivateCardFromLevel) {
                    s.selectedForLearning = false;
                }
            }
        } else if (known == 0 || known == 2) {
            s.knownInRow = 0;
            if (known == 0) {
                s.timesNotKnown++;
            } else {
                s.timesHalfKnown++;
            }
            s.knownLastTime = known;
            int level = known == 0 && !p.downgradeOneLevel ? 0 : s.knownInPlannedRow - 1;
            s.knownInPlannedRow = Math.max(0, level);
            s.daystowait = newDaysToWait(p, level);
            s.lastPlannedPlayed = now;
            s.lastPlannedPlayedTs = t;
        }
        s.lastPlayed = now;
    }

    // ---- the answer: SyncContent ----

    private JsonObject content(User u, long since, Map<String, Integer> mapCards, Map<String, Integer> mapCats) {
        JsonObject o = new JsonObject();
        JsonArray active = new JsonArray();
        Map<Integer, Member> act = new HashMap<>();
        for (Box b : st.boxesOf(u.id, true)) {
            active.add(boxJson(b, u));
            act.put(b.id, st.member(u.id, b.id));
        }
        JsonArray inactive = new JsonArray();
        for (Box b : st.boxesOf(u.id, false)) {
            inactive.add(boxJson(b, u));
        }
        Set<Integer> mapped = new HashSet<>(mapCards.values());
        JsonArray cards = new JsonArray();
        TreeSet<Integer> ids = new TreeSet<>();
        for (Card c : st.d.cards.values()) {
            Member m = act.get(c.boxId);
            if (m == null) {
                continue;
            }
            State s = st.peekState(u.id, c.id);
            if (!c.deleted) {
                ids.add(c.id);
            }
            boolean changed = since <= 0 || m.rev > since || c.rev > since || s.rev > since || mapped.contains(c.id);
            if (changed && (!c.deleted || since > 0)) {
                cards.add(cardJson(c, s, u));
            }
        }
        StringBuilder sum = new StringBuilder();
        for (Integer id : ids) {
            sum.append(sum.length() == 0 ? "" : ",").append(id).append(':').append(st.peekState(u.id, id).knownInPlannedRow);
        }
        o.add("activecardboxes", active);
        o.add("inactivecardboxes", inactive);
        o.add("mapTmpCardNbr", mapping(mapCards, "cardNbr"));
        o.add("mapTmpCategoryId", mapping(mapCats, "categoryId"));
        o.add("syncCards", cards);
        o.add("messages", api.drainMessages(u));
        o.add("folders", api.folders(u));
        o.addProperty("checksum", md5(sum.toString()));
        o.addProperty("serverTimeStamp", String.valueOf(st.d.rev));
        o.addProperty("currentScore", score(u.id));
        o.addProperty("daysInRow", daysInRow(u));
        return o;
    }

    private static JsonArray mapping(Map<String, Integer> map, String key) {
        JsonArray a = new JsonArray();
        map.forEach((tmp, id) -> a.add(Api.json(key + "_tmp", tmp, key, String.valueOf(id))));
        return a;
    }

    JsonObject cardJson(Card c, State s, User u) {
        JsonObject o = Api.json("cardNbr", String.valueOf(c.id), "cardBoxNbr", String.valueOf(c.boxId), "question", c.question,
                "answer", c.answer, "questionPureText", plain(c.question), "answerPureText", plain(c.answer), "deleted", c.deleted,
                "multipleChoice", c.multipleChoice, "orderIndex", c.orderIndex, "copyOf", String.valueOf(c.copyOf), "created", c.created,
                "createdBy", c.createdBy, "updatedTs", c.rev);
        Store.GSON.toJsonTree(s).getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        o.remove("rev");
        JsonArray answers = new JsonArray();
        for (Store.Answer a : c.answers) {
            answers.add(Api.json("text", a.text, "correct", a.correct, "answerNbr", a.answerNbr));
        }
        o.add("multipleChoiceAnswers", answers);
        JsonArray cats = new JsonArray();
        for (Integer id : c.categoryIds) {
            Category cat = st.d.categories.get(id);
            if (cat != null && !cat.deleted) {
                cats.add(categoryJson(cat, u));
            }
        }
        o.add("categories", cats);
        JsonArray kws = new JsonArray();
        for (String k : c.keywords) {
            kws.add(Api.json("keywordNbr", String.valueOf(st.keywordId(k)), "keywordText", k));
        }
        o.add("keywords", kws);
        o.addProperty("latitude", c.latitude);
        o.addProperty("longitude", c.longitude);
        return o;
    }

    private JsonObject categoryJson(Category cat, User u) {
        return Api.json("categoryId", String.valueOf(cat.id), "categoryName", cat.name,
                "preselected", !st.d.unselected.contains(u.id + ":" + cat.id), "undeletable", cat.undeletable);
    }

    /** Card counts by level, as the app counts them: not yet learned, level 0 ("wrong"), 1..4, 5 and up. */
    int[] steps(Box b, User u) {
        int[] n = new int[7];
        for (Card c : st.cardsOf(b.id)) {
            State s = st.peekState(u.id, c.id);
            if (s.selectedForLearning) {
                n[Store.NEVER.equals(s.lastPlannedPlayed) && s.knownInPlannedRow == 0 ? 0 : 1 + Math.min(s.knownInPlannedRow, 5)]++;
            }
        }
        return n;
    }

    JsonObject boxJson(Box b, User u) {
        Member m = st.member(u.id, b.id);
        Store.User creator = st.d.users.get(b.creatorId);
        List<Card> cards = st.cardsOf(b.id);
        int learned = 0;
        for (Card c : cards) {
            learned += st.peekState(u.id, c.id).knownInPlannedRow > 0 ? 1 : 0;
        }
        int learners = 0;
        for (Member x : st.members(b.id)) {
            learners += x.active ? 1 : 0;
        }
        JsonObject o = Api.json("cardBoxNbr", String.valueOf(b.id), "cardBoxName", b.name, "cardBoxDescriptionMobile", b.description,
                "folderKey", m == null ? 0 : m.folderKey, "numOfCards", cards.size(), "numOfLearned", learned, "numOfLearners", learners,
                "inviteOption", b.inviteOption, "editOption", b.editOption, "addOption", b.addOption, "applyOption", b.applyOption,
                "viewOption", b.viewOption, "editAllowed", st.editAllowed(u.id, b), "addAllowed", st.addAllowed(u.id, b),
                "inviteAllowed", st.inviteAllowed(u.id, b), "bought", m != null && m.bought, "creatorId", b.creatorId,
                "creatorName", creator == null ? "" : creator.userName, "created", b.created, "lastUpdated", "0", "vendorKey", b.vendorKey,
                "directCopyOf", b.directCopyOf != 0 ? b.directCopyOf : b.id, "questionLanguage", b.questionLanguage,
                "answerLanguage", b.answerLanguage, "forceSingleChoice", b.forceSingleChoice, "secondsPerCard", b.secondsPerCard,
                "targetDate", m == null ? 0 : m.targetDate, "customScheduleActive", m != null && m.customScheduleActive);
        int[] n = steps(b, u);
        String[] names = {"stepNotLearned", "stepZero", "stepOne", "stepTwo", "stepThree", "stepFour", "stepFive"};
        for (int i = 0; i < names.length; i++) {
            o.addProperty(names[i], n[i]);
        }
        String[] add = {"first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth"};
        for (int i = 0; i < add.length; i++) {
            o.addProperty(add[i] + "Addition", m == null ? u.profile.addition(i + 1) : m.additions[i]);
        }
        JsonArray cats = new JsonArray();
        for (Category cat : st.d.categories.values()) {
            if (cat.boxId == b.id && !cat.deleted) {
                cats.add(categoryJson(cat, u));
            }
        }
        o.add("categories", cats);
        return o;
    }

    // ---- statistics from the recorded answers ----

    int score(int userId) {
        int score = 0;
        for (Stat s : st.d.stats) {
            if (s.userId == userId) {
                score += s.known == 1 ? 2 : s.known == 2 ? 1 : 0;
            }
        }
        return score;
    }

    int daysInRow(User u) {
        Set<LocalDate> days = new HashSet<>();
        for (Stat s : st.d.stats) {
            if (s.userId == u.id) {
                days.add(day(u, s.time));
            }
        }
        LocalDate d = LocalDate.now(zone(u));
        if (!days.contains(d)) {
            d = d.minusDays(1);
        }
        int n = 0;
        while (days.contains(d)) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }

    JsonObject history(User u) {
        LocalDate yesterday = LocalDate.now(zone(u)).minusDays(1);
        int n = 0;
        for (Stat s : st.d.stats) {
            if (s.userId == u.id && day(u, s.time).equals(yesterday)) {
                n++;
            }
        }
        return Api.json("minusOne", Api.json("numLearned", n), "messages", api.drainMessages(u));
    }

    /** Level distribution, effort and progress over the last seven days, for all active sets or one. */
    JsonObject statistics(User u, Integer boxId) {
        Set<Integer> scope = new HashSet<>();
        for (Box b : st.boxesOf(u.id, true)) {
            if (boxId == null || b.id == boxId) {
                for (Card c : st.cardsOf(b.id)) {
                    scope.add(c.id);
                }
            }
        }
        List<Stat> stats = new ArrayList<>();
        for (Stat s : st.d.stats) {
            if (s.userId == u.id && scope.contains(s.cardId)) {
                stats.add(s);
            }
        }
        stats.sort(Comparator.comparingLong(s -> s.time));
        LocalDate today = LocalDate.now(zone(u));
        DateTimeFormatter label = DateTimeFormatter.ofPattern("dd.MM.");
        JsonArray labels = new JsonArray();
        JsonArray[] dev = new JsonArray[7];
        JsonArray wrong = new JsonArray(), correct = new JsonArray(), partially = new JsonArray(), progress = new JsonArray();
        for (int i = 0; i < 7; i++) {
            dev[i] = new JsonArray();
        }
        Map<Integer, Integer> level = new HashMap<>();
        int next = 0;
        for (int i = 6; i >= 0; i--) {
            LocalDate d = today.minusDays(i);
            labels.add(label.format(d));
            int[] effort = new int[3];
            while (next < stats.size() && !day(u, stats.get(next).time).isAfter(d)) {
                Stat s = stats.get(next++);
                level.put(s.cardId, s.levelAfter);
                if (day(u, s.time).equals(d) && s.known >= 0 && s.known <= 2) {
                    effort[s.known]++;
                }
            }
            int[] n = new int[7];
            for (Integer id : scope) {
                Integer l = level.get(id);
                n[l == null ? 0 : 1 + Math.min(l, 5)]++;
            }
            for (int k = 0; k < 7; k++) {
                dev[k].add(n[k]);
            }
            wrong.add(effort[0]);
            correct.add(effort[1]);
            partially.add(effort[2]);
            int learned = scope.size() - n[0] - n[1];
            progress.add(scope.isEmpty() ? 0 : learned * 100 / scope.size());
        }
        JsonObject cs = Api.json("labels", labels, "new", dev[0]);
        for (int k = 0; k < LEVELS.length; k++) {
            cs.add(LEVELS[k], dev[k + 1]);
        }
        JsonObject days = Api.json("labels", labels, "wrong", wrong, "correct", correct, "partially", partially);
        JsonObject o = Api.json("cardStatusDevelopment", cs, "effort", Api.json("days", days),
                "progress", Api.json("labels", labels, "correct", progress));
        return o;
    }
}
