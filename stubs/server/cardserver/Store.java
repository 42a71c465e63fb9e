// Stand-in for the card service's REST API: its data store (users, card sets, cards, learning
// state, social data, orders), kept in one JSON file. Used by tests and the README's start.
package cardserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps all server data in one Data object, loaded from store.json in the given directory and
 * written back by save, which writes a temporary file and then atomically moves it over
 * store.json. The constructor then reads the catalogue from the given file, or else from the
 * /catalog.json resource, and seeds each catalogue card set whose key is not yet in catalogBoxes,
 * under a single system user. nextId, bump and changed mark the data dirty, so saveIfDirty writes
 * only after a change. One counter hands out ids for users, folders, card sets, cards, categories,
 * keywords and notifications, and a second counter, rev, stamps changes for sync. Rights to edit,
 * add, invite and view a set come from the user's membership role and the set's one-letter
 * options, and statKeys, rebuilt from the stored answers at load, lets addStat drop an answer
 * already recorded.
 */
final class Store {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String NEVER = "0000-00-00 00:00:00";
    static final SecureRandom RANDOM = new SecureRandom();

    /** Learning settings sent by putprofile; the field names are the app's profile keys. */
    static final class Profile {
        public boolean hidePartiallyButton, hidePartiallyButtonConfigured;
        public int questionsPerDay = 100, newQuestionsPerDay = 20;
        public int firstAddition = 1, secondAddition = 3, thirdAddition = 7, fourthAddition = 14, fifthAddition = 30;
        public int sixthAddition = 60, seventhAddition = 90, eighthAddition = 120, ninthAddition = 180, tenthAddition = 365;
        public boolean downgradeOneLevel, increaseStudyLevelAlways;
        public int deactivateCardFromLevel;
        public String privacyLearning = "B", privacyProfile = "A", privacyMail = "N";
        public boolean hideInRanking, enableGoogleAnalytics;

        int addition(int level) {
            int[] a = {1, firstAddition, secondAddition, thirdAddition, fourthAddition, fifthAddition,
                    sixthAddition, seventhAddition, eighthAddition, ninthAddition, tenthAddition};
            return level < 0 || level >= 10 ? tenthAddition : a[level];
        }
    }

    static final class User {
        int id;
        String userName, email, salt, pwHash, timezone, proTill = "0000-00-00";
        boolean demo, system;
        int uniId;
        long created;
        Profile profile = new Profile();
        List<String> messages = new ArrayList<>();
    }

    static final class Box {
        int id, creatorId, secondsPerCard, vendorKey, directCopyOf;
        String name = "", description = "", questionLanguage = "de_DE", answerLanguage = "de_DE", accessToken;
        String viewOption = "M", applyOption = "N", inviteOption = "L", editOption = "L", addOption = "N";
        boolean deleted, forceSingleChoice, course;
        long created;
    }

    /** A user's tie to a box; role is creator, leader, learner, invited or applicant. */
    static final class Member {
        int userId, boxId, folderKey, targetDate, inviterId;
        String role = "learner";
        boolean active, bought, customScheduleActive;
        int[] additions = {1, 3, 7, 14, 30, 60, 90, 120, 180, 365};
        long rev;
    }

    static final class Answer {
        int answerNbr;
        String text = "";
        boolean correct;
    }

    static final class Card {
        int id, boxId, createdBy, copyOf;
        String question = "", answer = "", latitude, longitude;
        boolean multipleChoice, deleted;
        long orderIndex, created, rev;
        List<Answer> answers = new ArrayList<>();
        List<Integer> categoryIds = new ArrayList<>();
        List<String> keywords = new ArrayList<>();
    }

    /** One user's learning state of one card. */
    static final class State {
        boolean favorite, selectedForLearning = true;
        int knownInPlannedRow, knownInRow, knownLastTime, timesKnown, timesNotKnown, timesHalfKnown;
        int daystowait, delay, repetition;
        String lastPlayed = "", lastTimeKnown = "", lastPlannedPlayed = NEVER;
        long lastPlannedPlayedTs, rev;
    }

    static final class Category {
        int id, boxId;
        String name = "";
        boolean undeletable, deleted;
        long created;
    }

    static final class Folder {
        int folderKey, userId, pointsToPass, numOfCardsInExam, rentedUntil;
        String folderName = "";
        boolean negativeScores, undeletable;
    }

    /** One answer given in the app, with the level the card reached by it. */
    static final class Stat {
        int userId, cardId, known, levelAfter;
        long time;
    }

    static final class Friendship {
        int requester, addressee;
        boolean accepted;
        long since;
    }

    static final class Note {
        int id, userId, eventId, otherUserId, boxId;
        String text = "", textNoLinks = "";
        long time;
        boolean seen, dismissed;
    }

    static final class Invitation {
        int inviterId, boxId;
        String email;
    }

    static final class Order {
        String orderId, productId, purchaseData, signature, grant = "";
        int userId;
        boolean granted;
    }

    static final class Data {
        long rev = 1;
        int seq = 1000;
        Map<Integer, User> users = new LinkedHashMap<>();
        Map<Integer, Box> boxes = new LinkedHashMap<>();
        Map<Integer, Card> cards = new LinkedHashMap<>();
        Map<Integer, Category> categories = new LinkedHashMap<>();
        Map<Integer, Folder> folders = new LinkedHashMap<>();
        List<Member> members = new ArrayList<>();
        Map<String, State> states = new LinkedHashMap<>();
        Map<String, Integer> keywords = new LinkedHashMap<>();
        Map<String, Integer> tmpIds = new LinkedHashMap<>();
        Set<String> unselected = new HashSet<>();
        List<Stat> stats = new ArrayList<>();
        List<Friendship> friendships = new ArrayList<>();
        List<Note> notes = new ArrayList<>();
        List<Invitation> invitations = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        Map<String, Integer> tokens = new LinkedHashMap<>();
        Map<String, Integer> catalogBoxes = new LinkedHashMap<>();
    }

    /** The catalogue file: card sets with a few cards, publishers with shop items, universities. */
    static final class Catalog {
        List<CatBox> boxes = new ArrayList<>();
        List<Publisher> publishers = new ArrayList<>();
        List<Uni> unis = new ArrayList<>();
    }

    static final class CatBox {
        String key, name, description = "", questionLanguage = "de_DE", answerLanguage = "de_DE";
        String viewOption = "E", applyOption = "N";
        boolean course;
        List<String> categories = new ArrayList<>();
        List<CatCard> cards = new ArrayList<>();
    }

    static final class CatCard {
        String question, answer, category;
    }

    static final class Publisher {
        long publisherId, publisherOrderIndex;
        String publisherName = "", publisherDescription = "";
        List<ShopItem> items = new ArrayList<>();
    }

    static final class ShopItem {
        String box, sku = "", categoryName = "", currency = "EUR", currencySymbol = "€";
        long categoryOrderIndex, boxOrderIndex, boxProMonthsIncluded, boxPriceInEurocent;
        long priceOneMonth, priceThreeMonths, priceOneYear;

        boolean free() {
            return boxPriceInEurocent == 0 && priceOneMonth == 0 && priceThreeMonths == 0 && priceOneYear == 0;
        }
    }

    static final class Uni {
        int uniKey;
        String uniName = "", uuid = "";
        List<String> boxes = new ArrayList<>();
    }

    final File dir;
    final File filesDir;
    Data d = new Data();
    Catalog catalog = new Catalog();
    private final Set<String> statKeys = new HashSet<>();
    private boolean dirty;

    Store(File dir, File catalogFile) throws IOException {
        this.dir = dir;
        this.filesDir = new File(dir, "files");
        filesDir.mkdirs();
        File f = new File(dir, "store.json");
        if (f.exists()) {
            d = GSON.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Data.class);
        }
        for (Stat s : d.stats) {
            statKeys.add(statKey(s.userId, s.cardId, s.known, s.time));
        }
        String json = null;
        if (catalogFile != null && catalogFile.exists()) {
            json = new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = Store.class.getResourceAsStream("/catalog.json")) {
                if (in != null) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        if (json != null) {
            catalog = GSON.fromJson(json, Catalog.class);
        } else {
            System.err.println("No catalog.json found: the shop and the university list stay empty.");
        }
        seedCatalog();
        save();
    }

    /** Creates the catalogue's card sets in the store the first time they are seen. */
    private void seedCatalog() {
        if (catalog.boxes.isEmpty()) {
            return;
        }
        User sys = null;
        for (User u : d.users.values()) {
            if (u.system) {
                sys = u;
            }
        }
        if (sys == null) {
            sys = new User();
            sys.id = nextId();
            sys.userName = "publisher";
            sys.email = "";
            sys.system = true;
            d.users.put(sys.id, sys);
        }
        for (CatBox cb : catalog.boxes) {
            if (d.catalogBoxes.containsKey(cb.key)) {
                continue;
            }
            Box b = new Box();
            b.id = nextId();
            b.creatorId = sys.id;
            b.name = cb.name;
            b.description = cb.description;
            b.questionLanguage = cb.questionLanguage;
            b.answerLanguage = cb.answerLanguage;
            b.viewOption = cb.viewOption;
            b.applyOption = cb.applyOption;
            b.course = cb.course;
            b.created = now();
            d.boxes.put(b.id, b);
            Map<String, Integer> cats = new LinkedHashMap<>();
            for (String name : cb.categories) {
                cats.put(name, newCategory(b.id, name).id);
            }
            long order = 0;
            for (CatCard cc : cb.cards) {
                Card c = newCard(b.id, sys.id, b.created);
                c.question = cc.question;
                c.answer = cc.answer;
                c.orderIndex = ++order;
                if (cc.category != null && cats.containsKey(cc.category)) {
                    c.categoryIds.add(cats.get(cc.category));
                }
            }
            d.catalogBoxes.put(cb.key, b.id);
        }
        for (Publisher p : catalog.publishers) {
            for (ShopItem item : p.items) {
                Box b = box(d.catalogBoxes.get(item.box));
                if (b != null) {
                    b.vendorKey = (int) p.publisherId;
                }
            }
        }
    }

    synchronized void save() throws IOException {
        Path tmp = new File(dir, "store.json.tmp").toPath();
        Files.write(tmp, GSON.toJson(d).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, new File(dir, "store.json").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        dirty = false;
    }

    void saveIfDirty() throws IOException {
        if (dirty) {
            save();
        }
    }

    void changed() {
        dirty = true;
    }

    /** Bumps the global revision counter that serves as the sync time stamp. */
    long bump() {
        dirty = true;
        return ++d.rev;
    }

    int nextId() {
        dirty = true;
        return ++d.seq;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---- users and passwords ----

    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    User userByName(String nameOrMail) {
        if (nameOrMail == null) {
            return null;
        }
        String n = nameOrMail.trim();
        for (User u : d.users.values()) {
            if (!u.system && (n.equalsIgnoreCase(u.userName) || (!u.email.isEmpty() && n.equalsIgnoreCase(u.email)))) {
                return u;
            }
        }
        return null;
    }

    User login(String name, String password) {
        User u = userByName(name);
        return u != null && u.pwHash != null && u.pwHash.equals(hash(u.salt, password)) ? u : null;
    }

    User createUser(String name, String email, String password, boolean demo) {
        User u = new User();
        u.id = nextId();
        u.userName = name;
        u.email = email == null ? "" : email;
        u.salt = randomHex(8);
        u.pwHash = hash(u.salt, password);
        u.demo = demo;
        u.created = now();
        d.users.put(u.id, u);
        Folder f = new Folder();
        f.folderKey = nextId();
        f.userId = u.id;
        f.folderName = "My card sets";
        f.undeletable = true;
        d.folders.put(f.folderKey, f);
        return u;
    }

    int defaultFolder(int userId) {
        for (Folder f : d.folders.values()) {
            if (f.userId == userId && f.undeletable) {
                return f.folderKey;
            }
        }
        return 0;
    }

    boolean proActive(User u) {
        return u.proTill.compareTo(java.time.LocalDate.now().toString()) > 0;
    }

    // ---- boxes and memberships ----

    Box box(Integer id) {
        Box b = id == null ? null : d.boxes.get(id);
        return b == null || b.deleted ? null : b;
    }

    Member member(int userId, int boxId) {
        for (Member m : d.members) {
            if (m.userId == userId && m.boxId == boxId) {
                return m;
            }
        }
        return null;
    }

    List<Member> members(int boxId) {
        List<Member> l = new ArrayList<>();
        for (Member m : d.members) {
            if (m.boxId == boxId) {
                l.add(m);
            }
        }
        return l;
    }

    /** Active or inactive card sets of a user (inactive: left, or not yet joined after an invitation). */
    List<Box> boxesOf(int userId, boolean active) {
        List<Box> l = new ArrayList<>();
        for (Member m : d.members) {
            Box b = box(m.boxId);
            if (m.userId == userId && b != null && m.active == active && (active || m.role.equals("learner") || m.role.equals("creator") || m.role.equals("leader"))) {
                l.add(b);
            }
        }
        return l;
    }

    Member join(int userId, Box b, String role) {
        Member m = member(userId, b.id);
        if (m == null) {
            m = new Member();
            m.userId = userId;
            m.boxId = b.id;
            m.folderKey = defaultFolder(userId);
            d.members.add(m);
        }
        m.role = role;
        m.active = true;
        m.rev = bump();
        return m;
    }

    boolean lead(int userId, Box b) {
        Member m = member(userId, b.id);
        return b.creatorId == userId || (m != null && m.role.equals("leader"));
    }

    boolean activeMember(int userId, Box b) {
        Member m = member(userId, b.id);
        return m != null && m.active;
    }

    boolean editAllowed(int userId, Box b) {
        return lead(userId, b) || ("E".equals(b.editOption) && activeMember(userId, b));
    }

    boolean addAllowed(int userId, Box b) {
        return lead(userId, b) || ("Y".equals(b.addOption) && activeMember(userId, b));
    }

    boolean inviteAllowed(int userId, Box b) {
        return lead(userId, b) || ("E".equals(b.inviteOption) && activeMember(userId, b));
    }

    boolean canView(int userId, Box b) {
        Member m = member(userId, b.id);
        return b.creatorId == userId || (m != null && !m.role.equals("applicant")) || "E".equals(b.viewOption)
                || ("F".equals(b.viewOption) && friends(userId, b.creatorId));
    }

    // ---- cards, categories, state ----

    Card newCard(int boxId, int userId, long created) {
        Card c = new Card();
        c.id = nextId();
        c.boxId = boxId;
        c.createdBy = userId;
        c.created = created;
        c.rev = bump();
        d.cards.put(c.id, c);
        return c;
    }

    List<Card> cardsOf(int boxId) {
        List<Card> l = new ArrayList<>();
        for (Card c : d.cards.values()) {
            if (c.boxId == boxId && !c.deleted) {
                l.add(c);
            }
        }
        return l;
    }

    Category newCategory(int boxId, String name) {
        Category c = new Category();
        c.id = nextId();
        c.boxId = boxId;
        c.name = name;
        c.created = now();
        d.categories.put(c.id, c);
        return c;
    }

    /** The user's state of a card, created with defaults when first needed. */
    State state(int userId, int cardId) {
        State s = d.states.get(userId + ":" + cardId);
        if (s == null) {
            s = new State();
            d.states.put(userId + ":" + cardId, s);
            changed();
        }
        return s;
    }

    State peekState(int userId, int cardId) {
        State s = d.states.get(userId + ":" + cardId);
        return s != null ? s : new State();
    }

    int keywordId(String text) {
        Integer id = d.keywords.get(text);
        if (id == null) {
            id = nextId();
            d.keywords.put(text, id);
        }
        return id;
    }

    static String statKey(int userId, int cardId, int known, long time) {
        return userId + ":" + cardId + ":" + known + ":" + time;
    }

    /** Records an answer once; false when the same answer was already recorded. */
    boolean addStat(Stat s) {
        if (!statKeys.add(statKey(s.userId, s.cardId, s.known, s.time))) {
            return false;
        }
        d.stats.add(s);
        changed();
        return true;
    }

    void clearStats(int userId) {
        d.stats.removeIf(s -> s.userId == userId);
        statKeys.removeIf(k -> k.startsWith(userId + ":"));
        changed();
    }

    // ---- friends and notifications ----

    Friendship friendship(int a, int b) {
        for (Friendship f : d.friendships) {
            if ((f.requester == a && f.addressee == b) || (f.requester == b && f.addressee == a)) {
                return f;
            }
        }
        return null;
    }

    boolean friends(int a, int b) {
        Friendship f = friendship(a, b);
        return f != null && f.accepted;
    }

    List<User> friendsOf(int userId) {
        List<User> l = new ArrayList<>();
        for (Friendship f : d.friendships) {
            if (f.accepted && (f.requester == userId || f.addressee == userId)) {
                User u = d.users.get(f.requester == userId ? f.addressee : f.requester);
                if (u != null) {
                    l.add(u);
                }
            }
        }
        return l;
    }

    Note notify(int userId, int eventId, int otherUserId, int boxId, String text, String textNoLinks) {
        Note n = new Note();
        n.id = nextId();
        n.userId = userId;
        n.eventId = eventId;
        n.otherUserId = otherUserId;
        n.boxId = boxId;
        n.text = text;
        n.textNoLinks = textNoLinks;
        n.time = now();
        d.notes.add(n);
        return n;
    }

    /** Dismisses a user's open notifications of one kind about one user or box (0 matches any). */
    void dismiss(int userId, int eventId, int otherUserId, int boxId) {
        for (Note n : d.notes) {
            if (n.userId == userId && n.eventId == eventId && (otherUserId == 0 || n.otherUserId == otherUserId)
                    && (boxId == 0 || n.boxId == boxId) && !n.dismissed) {
                n.dismissed = true;
                changed();
            }
        }
    }
}
