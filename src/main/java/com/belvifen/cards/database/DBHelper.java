/*
 * Stores the app's card boxes, cards, categories, multiple-choice answers, keywords, audition
 * results, folders, orders and pending sync records in one local SQLite database, and builds the
 * SQL that picks cards for study sessions and statistics. getInstance hands out one shared helper,
 * and open() must run on it before most instance methods, because they all go through the database
 * field that only open() sets. The study queries share one scheduling rule. A card's wait is a
 * profile-defined interval for its knownInPlannedRow level plus its delay. The column futuredays
 * subtracts the local-date days since lastPlannedPlayedTs from that wait, so a value of zero or
 * less means the card is due. Edits raise the refresh flag in Prefs and set updated or deleted
 * flags, or use ids prefixed with client. The getNew, getUpdated and getDeleted methods later turn
 * those rows into JSON, and cleanDeletedItems and cleanUpdatedItems clear the marks afterwards.
 */
package com.belvifen.cards.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.activity.BelvifenApplication;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.Order;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardsContract;
import com.belvifen.cards.util.CategoryComparator;
import com.belvifen.cards.util.FileHelper;
import com.belvifen.cards.util.TXTUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

/**
 * Extends SQLiteOpenHelper so that getWritableDatabase, called from open(), builds the schema
 * through onCreate when no database file exists and runs onUpgrade when the stored schema version
 * is lower than the one passed to the constructor.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Shared helper returned by getInstance. It is created lazily on the first call and replaced
     * only when its stored context is null.
     */
    private static DBHelper instance;

    static {
        new TypeToken<ArrayList<Category>>(){}.getType();
    }

    /**
     * Gson target type for the JSON array kept in the cards.multipleChoiceAnswers column.
     * parseMultipleChoiceAnswers uses it, so cards read from a cursor get their answers from that
     * column and not from the mchoice table.
     */
    private static final Type multipleChoiceListType = new TypeToken<ArrayList<MultipleChoice>>(){}.getType();
    /**
     * A single Gson instance reused by parseMultipleChoiceAnswers for every row it converts,
     * instead of building a new converter per card.
     */
    private static final Gson gson = new Gson();

    /**
     * Assigned only in open(). Until open() has run on this instance, any method that reads or
     * writes through it fails with a NullPointerException. getCardsCursorForBox reopens it when it
     * finds the database closed.
     */
    private SQLiteDatabase database;
    /**
     * Used for Prefs reads and writes, for Prefs.getProfile and for reaching the singleton from
     * helper methods. getInstance normally stores the application context here.
     */
    private Context context;

    /**
     * Passes the database file name and schema version 50 to SQLiteOpenHelper. The number must
     * stay in step with the highest threshold checked in onUpgrade. A schema change therefore
     * needs a higher version here, a matching block in onUpgrade for existing installs, and the
     * same change in onCreate for fresh installs.
     */
    private DBHelper(Context context) {
        super(context, "belvifenDB3", null, 50);
        this.context = context;
    }

    /**
     * Synchronized, so simultaneous first calls still create only one helper. The first call wraps
     * the application context of whatever context is passed in. The returned helper has no open
     * database until open() is called on it.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context.getApplicationContext());
        }

        // When the stored context is missing, a new helper is built from the context passed in and
        // replaces the singleton. The new object has a null database field, so callers holding it
        // must call open() again before using it.
        if (instance.context == null) {
            instance = new DBHelper(context);
        }

        return instance;
    }

    /**
     * Turns a box's category selection into a SQL fragment that starts with AND. The fragment is
     * meant to be appended to a WHERE clause of a query that LEFT JOINs cats, in the same shape as
     * the categoryStr parameters of the count and study queries. Each non-selected id becomes a
     * cats.categoryId != id term. Uncategorized cards, with id 0 or NULL, are either excluded or
     * allowed back in through an OR.
     */
    public static String getCategoryString(CardBox cardBox, Context context) {
        // All three arrays come from the CardBox: every category id of the box, the ids the user
        // kept selected, and the ids the user turned off.
        String[] categoryIds = cardBox.getCategoryIdsAsArray();
        Object[] selectedCategories = cardBox.getSelectedCategoriesAsArray();
        Object[] nonselectedCategories = cardBox.getNonselectedCategoriesAsArray();

        Timber.d(DBHelper.class.getName(), "***** All selected categories: ");
        for (int i = 0; i < selectedCategories.length; i++) {
            Timber.d(DBHelper.class.getName(), selectedCategories[i].toString());
        }

        Timber.d(DBHelper.class.getName(), "***** All NOT selected categories: ");
        // Set when the turned-off list contains id 0 or an empty id. In this method both stand for
        // cards without a category, and the flag decides how those cards are handled after the
        // loop.
        boolean uncategorizedExcluded = false;
        for (int i = 0; i < nonselectedCategories.length; i++) {
            Timber.d(DBHelper.class.getName(), nonselectedCategories[i].toString());
            if (nonselectedCategories[i].toString().equals("0") || nonselectedCategories[i].toString().equals("")) {
                uncategorizedExcluded = true;
            }
        }

        // When the selected list is as long as the full id list, no category restriction applies.
        // A single blank is returned so that callers can still concatenate it into the WHERE
        // clause.
        if (selectedCategories.length == categoryIds.length) {
            return " ";
        }

        String catStr = " AND (";
        boolean hasConditions = false;
        // The first term opens an inner parenthesis and the last term closes it, with AND between
        // the terms. For turned-off ids 5 and 8 the loop builds ' AND (( cats.categoryId != 5 AND
        // cats.categoryId != 8)'.
        for (int i = 0; i < nonselectedCategories.length; i++) {
            if (i == 0) {
                catStr = catStr + "(";
            }
            if (hasConditions) {
                catStr = catStr + " AND ";
            }
            catStr = catStr + " cats.categoryId != " + nonselectedCategories[i];
            if (i == nonselectedCategories.length - 1) {
                catStr = catStr + ")";
            }
            hasConditions = true;
        }

        // If uncategorized cards are excluded, the inner group is ANDed with a test that requires
        // a non-zero, non-NULL id. Otherwise those cards are ORed back in. Continuing the example
        // for ids 5 and 8 without exclusion, the method returns ' AND (( cats.categoryId != 5 AND
        // cats.categoryId != 8) OR  cats.categoryId=0 OR cats.categoryId IS NULL )'.
        if (uncategorizedExcluded) {
            catStr = (hasConditions ? catStr + " AND " : catStr) + " cats.categoryId != 0 AND NOT cats.categoryId IS NULL ";
        } else {
            catStr = (hasConditions ? catStr + " OR " : catStr) + " cats.categoryId=0 OR cats.categoryId IS NULL ";
        }
        // Closes the parenthesis opened by the initial ' AND (' so the whole fragment binds as one
        // condition next to the other ANDed filters.
        catStr = catStr + ")";

        Timber.d(DBHelper.class.toString(), "### catStr IS: " + catStr);
        return catStr;
    }

    /**
     * Counts the cards due today by study plan across all folders. Folder key '0' means no folder
     * filter, and getCardCountToday caps the result at the remaining daily question allowance.
     */
    public static long getNumOfCardsToday(Context context){
        return DBHelper.getInstance(context).getCardCountToday("0");
    }
    /**
     * Delegates to getCardCountTomorrow on the singleton, which gives 0 when no profile is stored.
     */
    public static long getNumOfCardsTomorrow(Context context){
        return DBHelper.getInstance(context).getCardCountTomorrow();
    }
    /**
     * Not computed from the database. It returns the long value that Prefs holds under the key
     * cardsYesterday.
     */
    public static long getNumOfCardsYesterday(Context context){
        return Prefs.getLongValue(context, "cardsYesterday");
    }

    /**
     * SQLiteOpenHelper calls this when it creates the database file, so a fresh install gets the
     * whole current schema here and never runs onUpgrade. recreateDB calls it again on an existing
     * database. The early CREATE TABLE statements have no IF NOT EXISTS, so in that case the
     * tables must have been dropped first.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Timber.d(DBHelper.class.toString(), "***** Creating database tables *****");
        String sqlForCreatingCardBoxes = "CREATE TABLE cardboxes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), " +
                "cardBoxDescriptionMobile TEXT,  cardBoxName VARCHAR(128), folderName VARCHAR(128), merchantName VARCHAR(128), vendorName VARCHAR(128), " +
                "folderKey VARCHAR(128),  merchantKey INT, numOfCards INT, numOfLearners INT, numOfLearned INT, vendorId INT, creatorName VARCHAR(128), " +
                " deleted INT, updated INT, created INT, bought INT, creatorId INT, editOption VARCHAR(1), addOption VARCHAR(1), applyOption VARCHAR(1), " +
                "viewOption VARCHAR(1), inviteOption VARCHAR(1),  editAllowed INT, addAllowed INT, inviteAllowed INT, questionLanguage VARCHAR(5), " +
                "answerLanguage VARCHAR(5), stepNotLearned INT, stepZero INT, stepOne INT, stepTwo INT, stepThree INT, stepFour INT, " +
                "stepFive INT, forceSingleChoice INT, secondsPerCard INT)";
        // The step columns hold per-level card counts that updateStudyStatus writes. numOfCards is
        // kept in step by updateNumOfCards.
        database.execSQL(sqlForCreatingCardBoxes);

        // make the cardboxnbr field unique
        String sqlForCreatingCardBoxesIndex = "CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)";
        // A unique index on cardBoxNbr. A second insert with the same box number is rejected:
        // SQLiteDatabase.insert returns -1 instead of adding a duplicate box row.
        database.execSQL(sqlForCreatingCardBoxesIndex);

        String sqlForCreatingSyncTable = "CREATE TABLE syncdata ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr VARCHAR(64), known INT, dateTimeOfQuery VARCHAR(128))";
        // syncdata holds answer events added by addSyncItem. getSyncItems reads them in
        // dateTimeOfQuery order, and clearSyncItems empties the table.
        database.execSQL(sqlForCreatingSyncTable);

        String sqlForCreatingCategoryTable = "CREATE TABLE cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardNbr VARCHAR(64), " +
                "categoryName VARCHAR(64), preselected INT, categoryId VARCHAR(64), deleted INT, updated INT, created INT, undeletable INT)";
        // cats stores two kinds of rows. A category definition of a box has cardBoxNbr set and
        // cardNbr empty or NULL. A link between a card and a category has cardNbr set, and addCard
        // stores such links with a NULL cardBoxNbr. Deleting a category therefore affects both
        // kinds of rows that share its categoryId.
        database.execSQL(sqlForCreatingCategoryTable);

        String sqlForIndexingCardBoxesOnCategories = "CREATE INDEX box_idx ON cats(cardBoxNbr);";
        // The two cats indexes back the lookups by box, such as getBoxCategories and the deletes
        // per box, and the LEFT JOIN on cardNbr that the study and count queries use.
        database.execSQL(sqlForIndexingCardBoxesOnCategories);

        String sqlForIndexingCardsOnCategories = "CREATE INDEX cat_card_idx ON cats(cardNbr);";
        database.execSQL(sqlForIndexingCardsOnCategories);

        // Created through the same helper that getMChoicesWithoutOfflineImages calls when it finds
        // the mchoice table missing, so both paths produce the same columns and indexes.
        createMultipleChoiceTable(database);

        // create the card table
        String sqlForCreatingCardTable = "CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                " answer TEXT, " +
                " answerImage VARCHAR(512), " +
                " answerSound VARCHAR(512), " +
                " cardBoxNbr VARCHAR(64), " +
                " orderIndex INT, " +
                " cardNbr VARCHAR(64), " +
                " copyOf INT, " +
                " knownInPlannedRow INT, " +
                " lastPlayed VARCHAR(64), " +
                " lastTimeKnown VARCHAR(64), " +
                " question TEXT, " +
                " questionImage VARCHAR(512), " +
                " questionSound VARCHAR(512), " +
                " daystowait INT, " +
                " delay INT, " +
                " deleted INT, " +
                " favorite INT, " +
                " knownInRow INT, " +
                " multipleChoice INT, " +
                " selectedForLearning INT, " +
                " timesKnown INT, " +
                "lastPlannedPlayed VARCHAR(64), " +
                "lastPlannedPlayedTs INT, " +
                " timesNotKnown INT, " +
                " multipleChoiceAnswers TEXT, " +
                " updated INT, " +
                "updatedTs INT, " +
                "answerPureText TEXT, " +
                "questionPureText TEXT, " +
                "created INT, " +
                " latitude VARCHAR(11), " +
                "longitude VARCHAR(11), " +
                "allImagesDownloaded INT, " +
                "lastDiscussed INT, " +
                "repetition INT)";
        // cards keeps study state next to the content. knownInPlannedRow is the study-plan level,
        // lastPlannedPlayedTs the Unix time of the last planned review, daystowait and delay feed
        // the interval, and a lastPlannedPlayed of '0000-00-00 00:00:00' or NULL marks a card
        // never studied by plan.
        database.execSQL(sqlForCreatingCardTable);

        // Composite indexes whose leading columns match the filters of the box and repetition
        // queries.
        database.execSQL("CREATE INDEX " + "cards_box_idx ON cards(cardBoxNbr,lastPlannedPlayedTs,selectedForLearning,deleted);");
        database.execSQL("CREATE INDEX " + "cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");

        // make some fields unique
        String sqlForCreatingCardsIndex = "CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)";
        // A unique index on cardNbr. cardExists, updates by card number and the checksum all
        // assume one row per number, and a duplicate insert through addCard is rejected (insert
        // returns -1).
        database.execSQL(sqlForCreatingCardsIndex);

        // Indexes for the scheduling filters and for finding cards whose images still need
        // downloading, which is the allImagesDownloaded flag combined with deleted.
        database.execSQL("CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayed,knownInPlannedRow,selectedForLearning,deleted)");
        database.execSQL("CREATE INDEX cards_images_idx ON cards(allImagesDownloaded,deleted);");

        String sqlForCreatingAuditionTable = "CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT)";
        // audition stores, per card, whether its last audition answer was correct (1) or not (0).
        // getNotKnownFromPastAudition reads the rows with 0.
        database.execSQL(sqlForCreatingAuditionTable);

        String sqlForIndexingAudition = "CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)";
        // Because of this unique index, addToAudition can detect a card already in the audition by
        // its failed insert and update the row instead.
        database.execSQL(sqlForIndexingAudition);

        database.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " keywordNbr VARCHAR(64)," +
                " keywordText VARCHAR(64))");
        // Both keyword numbers and keyword texts are unique. The CONFLICT_REPLACE insert in
        // saveKeywordAssocsOfCard therefore removes any existing row that clashes on either column
        // before it writes the new one.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");

        // Links cards to keywords and repeats the box number, so that getAllKeywordsOfCardBox can
        // list keywords per box without joining cards.
        database.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (" +
                "cardNbr VARCHAR(64)," +
                " cardBoxNbr VARCHAR(64)," +
                " keywordNbr VARCHAR(64))");
        database.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
        database.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
        database.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");

        database.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (" +
                "cardBoxNbr VARCHAR(64)," +
                " keywordNbr VARCHAR(64))");
        // Holds the keywords chosen to filter a box's study. The unique pair index lets
        // addKeywordToAudition ignore repeats with CONFLICT_IGNORE, and getKeywordsOfAudition
        // reads the rows stored under box 0 when no box is given.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");

        database.execSQL("CREATE TABLE IF NOT EXISTS folders (" +
                "folderKey VARCHAR(64)," +
                " folderName VARCHAR(512)," +
                " numOfCardsInExam INT," +
                " pointsToPass INT," +
                " negativeScores INT," +
                " undeletable INT," +
                " rentedUntil INT)");
        // Folder keys are unique. getAllFoldersWithTimeLimit treats a rentedUntil of 0 as a folder
        // without a time limit.
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS foldersIdx ON folders (folderKey)");

        database.execSQL("CREATE TABLE IF NOT EXISTS orders (orderId VARCHAR(128), productId VARCHAR(128), purchaseData TEXT, purchaseSignature TEXT)");

        database.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INT, created INT, otherUserId INT, boxId INT, eventId INT, content TEXT, boxName VARCHAR(128), textValue TEXT, otherUserName TEXT)");
    }

    /**
     * Each block runs when the stored version is below its threshold, in ascending order, so an
     * install at version 44 applies the blocks for 45 through 50 in turn. The order matters. The
     * block for 46 alters the folders table that the block for 45 creates. The block for 40
     * numbers the existing answers before it builds the unique index over those numbers.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Before version 34: adds the per-level statistics columns with a default of 0, so
        // existing boxes read 0 until updateStudyStatus runs, and creates the first indexes on
        // cats, mchoice and cards.
        if (oldVersion < 34) {
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepNotLearned INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepZero INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepOne INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepTwo INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepThree INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFour INTEGER DEFAULT 0;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFive INTEGER DEFAULT 0;");
            // index categories
            String sqlForIndexingCardBoxesOnCategories = "CREATE INDEX box_idx ON cats(cardBoxNbr);";
            database.execSQL(sqlForIndexingCardBoxesOnCategories);
            // index multiple choice answers
            String sqlForIndexingCardsOnMultipleChoices = "CREATE INDEX card_idx ON mchoice(cardNbr);";
            database.execSQL(sqlForIndexingCardsOnMultipleChoices);
            // index cards
            String sqlForIndexingCardsOnCardBoxes = "CREATE INDEX cards_box_idx ON cards(cardBoxNbr);";
            database.execSQL(sqlForIndexingCardsOnCardBoxes);
            // index cards for the complex planning-query
            String sqlForIndexingCardForCardScheduling = "CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayedTs,knownInPlannedRow,selectedForLearning,deleted)";
            database.execSQL(sqlForIndexingCardForCardScheduling);
        }

        if (oldVersion < 35) {
            database.execSQL("ALTER TABLE cards ADD COLUMN latitude REAL;");
            database.execSQL("ALTER TABLE cards ADD COLUMN longitude REAL;");
        }

        if (oldVersion < 36) {
            // index cards on categories
            String sqlForIndexingCardsOnCategories = "CREATE INDEX cat_card_idx ON cats(cardNbr);";
            database.execSQL(sqlForIndexingCardsOnCategories);
        }

        // Creating a unique index fails if the table already holds duplicate numbers, so this step
        // expects the existing cardboxes and cards data to contain none.
        if (oldVersion < 37) {
            // make the cardboxnbr field unique
            String sqlForCreatingCardBoxesIndex = "CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)";
            database.execSQL(sqlForCreatingCardBoxesIndex);

            // make some fields unique
            String sqlForCreatingCardsIndex = "CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)";
            database.execSQL(sqlForCreatingCardsIndex);
        }

        if (oldVersion < 38) {
            database.execSQL("ALTER TABLE cards ADD COLUMN updatedTs INT;");
        }

        // The new column is NULL on existing rows. Rows whose question and answer both lack 'src='
        // are then set to 1, so only cards with embedded sources are left unmarked for the image
        // download.
        if (oldVersion < 39) {
            // add new column
            database.execSQL("ALTER TABLE cards ADD COLUMN allImagesDownloaded INT;");
            // create index
            String sqlForIndexingCardsOnImageDownloadFlag = "CREATE INDEX cards_images_idx ON cards(allImagesDownloaded);";
            database.execSQL(sqlForIndexingCardsOnImageDownloadFlag);
            // mark cards that have no images as "images done"
            String sqlForMarkingCardsWithoutImagesAsIndexed = "UPDATE cards SET allImagesDownloaded=1 WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")";
            database.execSQL(sqlForMarkingCardsWithoutImagesAsIndexed);
        }

        // Gives the answers the same image flag and adds answerNbr. Existing answers are numbered
        // before the unique (cardNbr, answerNbr) index is created.
        if (oldVersion < 40) {
            // add new column
            database.execSQL("ALTER TABLE mchoice ADD COLUMN allImagesDownloaded INT;");
            database.execSQL("ALTER TABLE mchoice ADD COLUMN answerNbr INT;");
            // Runs before the unique index below, so the index is built over rows whose numbers
            // are already distinct within each card rather than left empty.
            assignAnswerNumbers(database);
            // create index
            String sqlForIndexingMcOnImageDownloadFlag = "CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);";
            database.execSQL(sqlForIndexingMcOnImageDownloadFlag);
            // ...and unique index on answer-number
            String sqlForIndexingMcAnswerNbrs = "CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)";
            database.execSQL(sqlForIndexingMcAnswerNbrs);
            // mark answers that have no images as "images done"
            String sqlForMarkingMcsWithoutImagesAsIndexed = "UPDATE mchoice SET allImagesDownloaded=1 WHERE NOT answer LIKE \"%src=%\"";
            // Answers without an embedded 'src=' are marked as having their images, the same rule
            // the cards table gets in the block for 39.
            database.execSQL(sqlForMarkingMcsWithoutImagesAsIndexed);
        }

        if (oldVersion < 41) {
            // Existing installs get the audition table and its unique card index exactly as
            // onCreate defines them.
            String sqlForCreatingAuditionTable = "CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT)";
            database.execSQL(sqlForCreatingAuditionTable);
            String sqlForIndexingAudition = "CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)";
            database.execSQL(sqlForIndexingAudition);
        }

        if (oldVersion < 42) {
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN creatorName VARCHAR(128);");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN numOfLearners INT;");
        }

        if (oldVersion < 43) {
            // The keyword tables use IF NOT EXISTS, the same statements onCreate runs, so
            // repeating them on a database that already has the tables does nothing.
            database.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " keywordNbr VARCHAR(64)," +
                    " keywordText VARCHAR(64))");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");

            database.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (" +
                    "cardNbr VARCHAR(64)," +
                    " cardBoxNbr VARCHAR(64)," +
                    " keywordNbr VARCHAR(64))");
            database.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
            database.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
            database.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");

            database.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (" +
                    "cardBoxNbr VARCHAR(64)," +
                    " keywordNbr VARCHAR(64))");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");
        }

        if (oldVersion < 44) {
            // Existing category rows get NULL in undeletable. Filters such as undeletable=0 in
            // getEditableBoxCategories and deleteCategoriesOfBoxHard do not match NULL.
            database.execSQL("ALTER TABLE cats ADD COLUMN undeletable INT;");
        }

        if (oldVersion < 45) {
            // Folders first appear with only key and name. The block for 46 adds the exam and
            // rental columns, so the two blocks must stay in this order.
            database.execSQL("CREATE TABLE IF NOT EXISTS folders (folderKey VARCHAR(64), folderName VARCHAR(512))");
            database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS foldersIdx ON folders (folderKey)");
        }

        if (oldVersion < 46) {
            // Boxes gain the single-choice and per-card timer settings read by cursor2Box, and
            // folders gain the five columns onCreate already declares.
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN forceSingleChoice INT;");
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN secondsPerCard INT;");

            database.execSQL("ALTER TABLE folders ADD COLUMN negativeScores INT;");
            database.execSQL("ALTER TABLE folders ADD COLUMN pointsToPass INT;");
            database.execSQL("ALTER TABLE folders ADD COLUMN numOfCardsInExam INT;");
            database.execSQL("ALTER TABLE folders ADD COLUMN undeletable INT;");
            database.execSQL("ALTER TABLE folders ADD COLUMN rentedUntil INT;");
        }

        if (oldVersion < 47) {
            // The orders table that insertOrder fills and getOrders reads back for upload.
            database.execSQL("CREATE TABLE IF NOT EXISTS orders (orderId VARCHAR(128), productId VARCHAR(128), purchaseData TEXT, purchaseSignature TEXT)");
        }

        if (oldVersion < 48) {
            database.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INT, created INT, otherUserId INT, boxId INT, eventId INT, content TEXT, boxName VARCHAR(128), textValue TEXT, otherUserName TEXT)");
        }

        if (oldVersion < 49) {
            database.execSQL("ALTER TABLE cardboxes ADD COLUMN inviteAllowed INT;");
        }

        // Adds lastDiscussed, which the 'discussion' sort order uses, and repetition, which
        // updateRepetition fills, together with the composite index onCreate also builds.
        if (oldVersion < 50) {
            database.execSQL("ALTER TABLE cards ADD COLUMN lastDiscussed INT");
            database.execSQL("ALTER TABLE cards ADD COLUMN repetition INT");
            database.execSQL("CREATE INDEX " + "cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");
        }
    }

    /**
     * Builds mchoice with its three indexes. It is called from onCreate and from
     * getMChoicesWithoutOfflineImages when a query finds the table missing. None of the statements
     * uses IF NOT EXISTS, so calling it while the table exists throws.
     */
    private void createMultipleChoiceTable(SQLiteDatabase database) {
        String sqlForCreatingMultipleChoiceTable = "CREATE TABLE mchoice ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cardNbr VARCHAR(64), " +
                "cardBoxNbr VARCHAR(64), " +
                "answer TEXT, " +
                "correct INT, updated INT, allImagesDownloaded INT, " +
                "answerNbr INT)";
        database.execSQL(sqlForCreatingMultipleChoiceTable);

        // index answers on cards
        String sqlForIndexingCardsOnMultipleChoices = "CREATE INDEX card_idx ON mchoice(cardNbr);";
        database.execSQL(sqlForIndexingCardsOnMultipleChoices);

        String sqlForIndexingMcOnImages = "CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);";
        database.execSQL(sqlForIndexingMcOnImages);

        // One row per card and answer number. An insert that repeats a pair is rejected, which is
        // why addCard deletes a card's stored answers before re-adding server data.
        String sqlForIndexingMcAnswers = "CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)";
        database.execSQL(sqlForIndexingMcAnswers);
    }

    // numbers the answers of each card consecutively, starting at 0
    private void assignAnswerNumbers(SQLiteDatabase database) {
        // Rows come sorted by card number and then by insertion id, so each card's answers are
        // adjacent and in the order they were created. For card A with _id 3 and 5 and card B with
        // _id 4, the rows arrive as A3, A5, B4 and get the numbers 0, 1 and 0.
        Cursor mchoices = database.rawQuery("SELECT * FROM mchoice ORDER BY cardNbr, _id", null);
        if (mchoices != null && mchoices.getCount() > 0 && mchoices.moveToFirst()){
            int answerNbr = 0;
            String oldCardNbr = "";
            do {
                int _id = mchoices.getInt(mchoices.getColumnIndex("_id"));
                String cardNbr = mchoices.getString(mchoices.getColumnIndex("cardNbr"));

                // A change of card number restarts the counter, so numbering is per card and not
                // global.
                if(!cardNbr.equals(oldCardNbr)){
                    oldCardNbr = cardNbr;
                    answerNbr = 0;
                }

                ContentValues cv = new ContentValues();
                cv.put("answerNbr",answerNbr);
                // Each row is updated by its _id while the cursor is still open. Only answerNbr
                // changes, so the sort order the cursor walks is not disturbed.
                database.update("mchoice", cv, "_id=?", new String[]{String.valueOf(_id)});
                Timber.d("UPDATING mchoice-answer " + answerNbr + " of card " + cardNbr + " (_id: " + _id + ")");

                answerNbr++;

            } while (mchoices.moveToNext());
        }
        mchoices.close();
    }

    /**
     * Convenience overload that passes ignoreActive as false, so only cards with
     * selectedForLearning=1 are counted.
     */
    public long getCardsCountForBox(String folderKey, String cardBoxNbr, boolean onlyKeywords, int type, String categoryStr) {
        return getCardsCountForBox(folderKey, cardBoxNbr, onlyKeywords, type, categoryStr, false);
    }


    /**
     * Raw cursor over cards with a where clause and arguments from the caller, sorted by box
     * number descending and then orderIndex. The caller closes it.
     */
    public Cursor getCardsCursor(String whereClause, String[] whereArgs) {
        Timber.d("*** SQL-EXEC: getCardsCursor");
        Cursor cursor;
        cursor = database.query("cards", null, whereClause, whereArgs, null, null, "cardBoxNbr DESC, orderIndex ASC");
        return cursor;
    }

    /**
     * Overload that keeps the selectedForLearning=1 condition by passing ignoreActive as false.
     * limit 0 means no limit.
     */
    public Cursor getCardsCursorForBox(String folderKey, String cardBoxNbr, boolean onlyKeywords, int type, String categoryStr, int order, int limit){
        Timber.d("*** SQL-EXEC: getCardsCursorForBox");
        return getCardsCursorForBox(folderKey, cardBoxNbr, onlyKeywords, type, categoryStr, order, false, limit);
    }

    /**
     * Loads the non-deleted cards of one box in orderIndex order into Card objects. When
     * withCategories is set, each card costs one extra category query. Keywords, coordinates and
     * the pure-text fields are not filled here, unlike cursor2Card.
     */
    public ArrayList<Card> getCardsForBox(long cardBoxNbr, boolean withCategories){
        Timber.d("*** SQL-EXEC: getCardsForBox " + cardBoxNbr);
        ArrayList<Card> cards = new ArrayList<Card>();
        Cursor cursor = database.query("cards", null, "cardBoxNbr=? AND deleted=0", new String[] { "" + cardBoxNbr}, null, null,
                "orderIndex ASC");
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                Card card = new Card();
                card.answer = cursor.getString(cursor.getColumnIndex("answer"));
                card.answerImage = cursor.getString(cursor.getColumnIndex("answerImage"));
                card.answerSound = cursor.getString(cursor.getColumnIndex("answerSound"));
                card.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
                card.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
                card.orderIndex = cursor.getInt(cursor.getColumnIndex("orderIndex"));

                if (withCategories) {
                    card.categories = getCardCategories(card.cardNbr);
                }

                card.copyOf = cursor.getString(cursor.getColumnIndex("copyOf"));
                card.created = cursor.getLong(cursor.getColumnIndex("created"));
                card.daystowait = cursor.getInt(cursor.getColumnIndex("daystowait"));
                card.deleted = intToBool(cursor.getInt(cursor.getColumnIndex("deleted")));
                card.delay = cursor.getInt(cursor.getColumnIndex("delay"));
                card.favorite = intToBool(cursor.getInt(cursor.getColumnIndex("favorite")));
                card.knownInRow = cursor.getInt(cursor.getColumnIndex("knownInRow"));
                card.knownInPlannedRow = cursor.getInt(cursor.getColumnIndex("knownInPlannedRow"));
                card.lastPlayed = cursor.getString(cursor.getColumnIndex("lastPlayed"));
                card.lastPlannedPlayed = cursor.getString(cursor.getColumnIndex("lastPlannedPlayed"));
                card.lastPlannedPlayedTs = cursor.getInt(cursor.getColumnIndex("lastPlannedPlayedTs"));
                card.repetition = cursor.getInt(cursor.getColumnIndex("repetition"));
                card.lastTimeKnown = cursor.getString(cursor.getColumnIndex("lastTimeKnown"));
                card.multipleChoice = intToBool(cursor.getInt(cursor.getColumnIndex("multipleChoice")));

                String choices = cursor.getString(cursor.getColumnIndex("multipleChoiceAnswers"));
                // The answers come from the JSON column of the card row, not from the mchoice
                // table that cardToJson re-reads.
                card.multipleChoiceAnswers = parseMultipleChoiceAnswers(choices);

                card.question = cursor.getString(cursor.getColumnIndex("question"));
                card.questionImage = cursor.getString(cursor.getColumnIndex("questionImage"));
                card.questionSound = cursor.getString(cursor.getColumnIndex("questionSound"));

                card.selectedForLearning = intToBool(cursor.getInt(cursor.getColumnIndex("selectedForLearning")));
                card.timesKnown = cursor.getInt(cursor.getColumnIndex("timesKnown"));
                card.timesNotKnown = cursor.getInt(cursor.getColumnIndex("timesNotKnown"));

                cards.add(card);

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cards;
    }

    /**
     * Deserializes the JSON array with the shared Gson. A NULL column yields null rather than an
     * empty list, so callers that iterate the result must check for null.
     */
    private ArrayList<MultipleChoice> parseMultipleChoiceAnswers(String choices) {
        ArrayList<MultipleChoice> answers = gson.fromJson(choices, multipleChoiceListType);
        return answers;
    }

    /**
     * Runs the filtered and ordered browse query for a box and maps each row with cursor2Card,
     * without categories or keywords. A null box, or a query that returned null after an
     * IllegalStateException, gives an empty array.
     */
    public Card[] getCardsOfBoxAsArray(CardBox cardBox, CardBoxOrder order, CardBoxFilter filter, Category category){
        Cursor cursor = null;

        Vector<Card> cards = new Vector<Card>();

        if (cardBox != null){
            cursor = getCardsCursorForBox(cardBox, order, filter, category);
            // The count check guards the do-while, which would otherwise read a first row that
            // does not exist.
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Card card = DBHelper.getInstance(context).cursor2Card(cursor, false);
                    cards.add(card);
                } while (cursor.moveToNext());
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }


        return cards.toArray(new Card[cards.size()]);
    }

    /**
     * Lists non-deleted cards whose image flag is not 1, with only the number, question and answer
     * filled in, which is enough to find and fetch the images referenced in the HTML.
     */
    public ArrayList<Card> getCardsWithoutOfflineImages(){
        Timber.d("*** SQL-EXEC: getCardsWithoutOfflineImages");
        ArrayList<Card> cards = new ArrayList<>();
        Cursor cursor = database.query("cards", null, "allImagesDownloaded != 1 AND deleted=0", null, null, null, null);

        Timber.d("found cards with online-images: " + cursor.getCount());

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                Card card = new Card();
                card.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
                card.answer = cursor.getString(cursor.getColumnIndex("answer"));
                card.question = cursor.getString(cursor.getColumnIndex("question"));
                cards.add(card);

            } while(cursor.moveToNext());
        }
        cursor.close();
        return cards;
    }

    /**
     * Substring search over the HTML-free text columns. The term is wrapped as %term%, so any % or
     * _ in the user's input also acts as a LIKE wildcard, and SQLite's LIKE ignores case only for
     * ASCII letters. A null box number searches every box.
     */
    public Cursor getCardsCursorForBox(String cardBoxNbr, String searchStr){
        Timber.d("*** SQL-EXEC: getCardsCursorForBox");
        String pattern = "%" + searchStr + "%";
        if (cardBoxNbr != null) {
            Timber.d("*** Cardbox is: " + cardBoxNbr);
            return database.query("cards", null, "cardBoxNbr=? AND deleted=0 AND (questionPureText LIKE ? OR answerPureText LIKE ?)",
                    new String[]{cardBoxNbr, pattern, pattern}, null, null, "orderIndex ASC");
        }
        else {
            Timber.d("*** Cardbox is not given.");
            return database.query("cards", null, "deleted=0 AND (questionPureText LIKE ? OR answerPureText LIKE ?)",
                    new String[]{pattern, pattern}, null, null, "orderIndex ASC");
        }
    }

    /**
     * Inserts prepared values and returns the new row id, or -1 when SQLite rejects the row, for
     * example because the cardNbr already exists.
     */
    public long addCard(ContentValues cv){
        Timber.d("*** SQL-EXEC: addCard");

        long id = database.insert("cards", null, cv);
        // Every insert raises the refresh flag in Prefs so views built from the old data can be
        // rebuilt.
        Prefs.setNeedsRefresh(context, true);
        return id;
    }

    /**
     * Inserts through the helper's own database field. The method below does the actual work.
     */
    public void addCard(Card card, int fromServer) {
        addCard(database, card, fromServer);
    }

    /**
     * Insert path for a content provider. The returned URI is CardsContract's content URI with the
     * new row id appended, and a failed insert yields an id of -1 in the URI.
     */
    public Uri addCard(Uri uri, ContentValues values){
        long _id = database.insert("cards", null, values);
        Prefs.setNeedsRefresh(context, true);
        return Uri.parse(CardsContract.Entry.CONTENT_URI + "/" + _id);
    }

    /**
     * Writes a Card together with its answers, categories and keywords. card.question,
     * card.answer, card.categories and card.keywords must be non-null, since all of them are
     * dereferenced without checks. fromServer decides whether stored answers are removed first,
     * and it is also what the category rows receive as their updated value.
     */
    public void addCard(SQLiteDatabase database, Card card, int fromServer) {

        // Cards whose HTML contains 'src=' get 0 in the image flag so the downloader picks them
        // up. All others are stored as already complete.
        boolean hasImages = card.question.contains("src=") || card.answer.contains("src=");

        ContentValues cv = new ContentValues();
        cv.put("answer", card.answer);
        cv.put("questionPureText", card.questionPureText);
        cv.put("answerPureText", card.answerPureText);
        cv.put("cardBoxNbr", card.cardBoxNbr);
        cv.put("cardNbr", card.cardNbr);
        cv.put("copyOf", card.copyOf);
        cv.put("created", card.created);
        cv.put("knownInPlannedRow", card.knownInPlannedRow);
        cv.put("lastPlayed", card.lastPlayed);
        cv.put("lastTimeKnown", card.lastTimeKnown);
        cv.put("question", card.question);
        cv.put("deleted", card.deleted);
        // orderIndex is boxed as a Long so that the ContentValues overload for numbers is used.
        cv.put("orderIndex", Long.valueOf(card.orderIndex));
        cv.put("daystowait", card.daystowait);
        cv.put("delay", card.delay);
        cv.put("favorite", card.favorite);
        cv.put("lastPlannedPlayed", card.lastPlannedPlayed);
        cv.put("lastPlannedPlayedTs", card.lastPlannedPlayedTs);
        cv.put("repetition", card.repetition);
        cv.put("knownInRow", card.knownInRow);
        cv.put("multipleChoice", card.multipleChoice);
        cv.put("selectedForLearning", card.selectedForLearning);
        cv.put("timesKnown", card.timesKnown);
        cv.put("timesNotKnown", card.timesNotKnown);

        // set the UPDATED timestamp
        cv.put("updatedTs", card.updatedTs);

        cv.put("allImagesDownloaded", hasImages ? 0 : 1);

        // add the card
        database.insert("cards", null, cv);
        // The answer rows go into mchoice as well as being available to cursor2Card through the
        // JSON column. cardToJson re-reads them from mchoice.
        ArrayList<MultipleChoice> answers = card.multipleChoiceAnswers;

        // multiple choice answers, if the card has at least one
        if (answers != null && answers.size() > 0) {

            // replace existing mc answers
            if (fromServer != 0)
                database.delete("mchoice", "cardNbr=" + card.cardNbr, null);

            // store 'em
            for (MultipleChoice answer : card.multipleChoiceAnswers) {
                // Each answer keeps its own answerNbr. The numbers must be distinct within the
                // card because of the unique (cardNbr, answerNbr) index, otherwise the later
                // inserts are rejected.
                addMultipleChoice(answer.text, answer.correct, card.cardNbr, answer.answerNbr, fromServer);
            }
        }

        // categories
        for (Category cat : card.categories) {
            // Category links are stored with a NULL box number and the card's number. This is the
            // shape getCardCategories reads back by cardNbr, and getUpdatedCategories skips it
            // because cardNbr is set.
            addCategory(cat.categoryId, cat.categoryName, cat.preselected,
                    null, card.cardNbr, fromServer, card.created, cat.undeletable);
        }

        // keywords
        if (card.keywords.size() > 0) {
            Timber.d("### The car contains the keywords: " + card.keywords.toString());
            // Keywords are upserted into keywords and linked to this card and its box through
            // card_has_keyword.
            saveKeywordAssocsOfCard(card.cardNbr, card.cardBoxNbr,
                    card.keywords.toArray(new Keyword[card.keywords.size()]));
        }

    }

    /**
     * Counts cards for a study mode by running a query shaped like the study query and taking the
     * cursor's row count. GROUP BY cards.cardNbr makes that one row per card even when the
     * category join repeats a card. folderKey and cardBoxNbr must be non-null, with '0' meaning no
     * filter. categoryStr is appended as it is, so it must be blank or start with AND. Modes 1 to
     * 4 are all, favorites, never answered, and answered but not known last time; any other type
     * gives 0.
     */
    public long getCardsCountForBox(String folderKey, String cardBoxNbr, boolean onlyKeywords, int type, String categoryStr, boolean ignoreActive){
        Timber.d("getCardsCountForBox -> folderKey: " + folderKey + " cardBoxNbr: " + cardBoxNbr + " learningMode: " + type + " selectedCategory: " + categoryStr);
        Cursor c = null;
        String sql;
        String rep = " ";
        String folderInfo = " ";
        // ignoreActive lets statistics count cards the user has taken out of learning. Otherwise
        // only cards with selectedForLearning=1 are counted.
        String activeCondition = ignoreActive ? " " : " AND cards.selectedForLearning=1 ";

        // A folder filter needs the cardboxes join, because folderKey is a column of the box and
        // not of the card.
        if (!folderKey.equals("0")) {
            folderInfo = " AND cardboxes.folderKey='" + folderKey + "' ";
            rep = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
        }

        String box = " ";
        if (!cardBoxNbr.equals("0"))
            box = " AND cards.cardBoxNbr='" + cardBoxNbr + "' ";

        String joinSQL = "", havingSQL = "", numOfKeywordsSQL = "";
        // Keyword mode adds an inner join restricted to the audition's keywords and a HAVING test
        // that requires all of them. The numOfKeywords column is selected only when that HAVING
        // clause exists, since the clause refers to it by alias.
        if(onlyKeywords) {
            joinSQL = buildKeywordJoin(cardBoxNbr);
            havingSQL = keywordHavingClause(cardBoxNbr);
            if(!havingSQL.equals(""))
                numOfKeywordsSQL = keywordCountColumn();
        }

        long count = 0;
        switch(type){
            case 1:{ // Gratis Lernen
                sql = "SELECT DISTINCT cards.cardNbr " + numOfKeywordsSQL + " FROM cards" + rep + joinSQL +
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                        " WHERE cards.deleted=0 " +
                        folderInfo + box + activeCondition + categoryStr +
                        " GROUP BY cards.cardNbr" + havingSQL + ";";
                c = database.rawQuery(sql, null);
                if (c != null && c.getCount() > 0 && c.moveToFirst()){
                    count = new Long(c.getCount()).longValue();
                }
                break;
            }
            case 2: { // Favoriten
                sql = "SELECT DISTINCT cards.cardNbr " + numOfKeywordsSQL + " FROM cards" + rep + joinSQL + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                        " WHERE cards.deleted=0 " +
                        "AND cards.favorite=1 " + folderInfo + box + activeCondition + categoryStr
                        + " GROUP BY cards.cardNbr" + havingSQL + ";";
                c = database.rawQuery(sql, null);
                if (c != null && c.getCount() > 0 && c.moveToFirst()){
                    count = new Long(c.getCount()).longValue();
                }
                break;
            }
            case 3: { // Neue Karten
                sql = "SELECT DISTINCT cards.cardNbr " + numOfKeywordsSQL
                        + " FROM cards" + rep + joinSQL + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                        " WHERE cards.deleted=0 "
                        + "AND cards.timesKnown=0 "
                        + "AND cards.timesNotKnown=0 "
                        + folderInfo
                        + box
                        + activeCondition
                        + categoryStr
                        + " GROUP BY cards.cardNbr" + havingSQL + ";";
                c = database.rawQuery(sql, null);
                if (c != null && c.getCount() > 0 && c.moveToFirst()){
                    count = new Long(c.getCount()).longValue();
                }
                break;
            }
            case 4: {
                sql = "SELECT DISTINCT cards.cardNbr " + numOfKeywordsSQL +
                        " FROM cards" + rep + joinSQL +
                        " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                        " WHERE cards.deleted=0 " +
                        "AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownInRow=0 "
                        + folderInfo
                        + box + activeCondition + categoryStr
                        + " GROUP BY cards.cardNbr" + havingSQL + ";";
                c = database.rawQuery(sql, null);
                if (c != null && c.getCount() > 0 && c.moveToFirst()){
                    count = new Long(c.getCount()).longValue();
                }
                break;
            }
            default:
                Timber.d("i dont know the selected learning mode... :(");
        }
        // A single close covers every branch because only one cursor is opened per call.
        if (c != null)
            c.close();
        return count;
    }

    /**
     * Browse query for one box. It applies an optional filter and sort order, can restrict to one
     * category, and adds the futuredays and notYetPlayed columns computed as in the study queries.
     * cardBox must be non-null and Prefs.getProfile must return a profile. A null filter means no
     * filter, a null order means no ORDER BY, and an IllegalStateException leads to a null return
     * instead of a throw.
     */
    public Cursor getCardsCursorForBox(CardBox cardBox, CardBoxOrder cardBoxOrder, CardBoxFilter cardBoxFilter, Category cat){
        String cardBoxNbr = cardBox.cardBoxNbr;
        UserProfile up = Prefs.getProfile(context);

        Cursor cursor;
        String filterSQL = " ";
        String orderSQL = "";
        int orderCode = 0;

        String categoryStr;
        // A null category or the ids '-1' and '-2' leave the result unrestricted. '0' selects
        // cards with no category row or with id 0. Any other id must match exactly.
        if(cat !=null && !cat.categoryId.equals("-1")  && !cat.categoryId.equals("-2")) {
            Timber.d("We want to reduce to category " + cat.categoryId);

            if(cat.categoryId.equals("0"))
                categoryStr = " AND (cats.categoryId IS NULL OR cats.categoryId=0) ";
            else
                categoryStr = " AND cats.categoryId='" + cat.categoryId + "' ";
        } else
            categoryStr = "";

        Timber.d("*** Getting cards for box with the following category expression: " + categoryStr + " ... for the category " + cat);

        if (cardBoxFilter != null) {
            // A value missing from this switch leaves filterSQL as a single blank, which behaves
            // like 'all'.
            switch (cardBoxFilter.getValue()) {
                case "active": {
                    filterSQL = " AND selectedForLearning=1 ";
                    break;
                }
                case "not_active": {
                    filterSQL = " AND selectedForLearning=0 ";
                    break;
                }
                case "not_yet_played": {
                    // A card counts as never played while lastPlayed is NULL or still the zero
                    // timestamp. 'not_known' below is the complement, restricted to knownInRow 0.
                    filterSQL = " AND (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
                    break;
                }
                case "known": {
                    filterSQL = " AND knownInRow > 0 ";
                    break;
                }
                case "not_known": {
                    filterSQL = " AND knownInRow = 0 AND NOT (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
                    break;
                }
                case "favorites": {
                    filterSQL = " AND favorite=1 ";
                    break;
                }
                case "all": {
                    break;
                }
            }
        } else {
            filterSQL = "";
        }

        if (cardBoxOrder != null) {
            // Order names map to codes 0 to 7. Unknown names get -1, which falls through to
            // orderIndex order just like code 0 ('fixedOrder').
            switch (cardBoxOrder.getValue()) {
                case "fixedOrder":{
                    orderCode = 0;
                    break;
                }
                case "alphabet":{
                    orderCode = 1;
                    break;
                }
                case "difficulty":{
                    orderCode = 2;
                    break;
                }
                case "discussion":{
                    orderCode = 3;
                    break;
                }
                case "lasttimeplayed":{
                    orderCode = 4;
                    break;
                }
                case "new":{
                    orderCode = 5;
                    break;
                }
                case "updated":{
                    orderCode = 6;
                    break;
                }
                case "nexttimeplay":{
                    orderCode = 7;
                    break;
                }
                default:
                    orderCode = -1;
            }

            switch (orderCode) {
                case 1:
                    orderSQL = " ORDER BY questionPureText ASC";
                    break;
                case 2:
                    // Cards with more wrong than right answers sort first. A card with 5 wrong and
                    // 1 right scores 4 and comes ahead of one with 2 of each, which scores 0.
                    orderSQL = " ORDER BY (timesNotKnown - timesKnown) DESC";
                    break;
                case 3:
                    orderSQL = " ORDER BY lastDiscussed";
                    break;
                case 4:
                    orderSQL = " ORDER BY lastPlayed DESC";
                    break;
                case 5:
                    orderSQL = " ORDER BY created DESC";
                    break;
                case 6:
                    orderSQL = " ORDER BY updatedTs DESC";
                    break;
                case 7: {
                    // notYetPlayed is 0 for cards that are already in the study plan, so those
                    // come first, then by box and card order.
                    orderSQL = " ORDER BY notYetPlayed ASC, cardBoxNbr DESC, orderIndex ASC";
                    break;
                }
                default:
                    orderSQL = " ORDER BY orderIndex ASC";
                    break;
            }
        }

        // futuredays is the level's interval plus delay, minus the days since lastPlannedPlayedTs,
        // all in local dates. Level 0 waits 1 day, levels 1 to 9 use the profile's first to ninth
        // addition, and level 10 and above the tenth. With a second addition of 3 and delay 0, a
        // level 2 card last planned 4 days ago gives 3 + 0 - 4 = -1, so it is due.
        String sql = "SELECT DISTINCT cards.*, ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                " WHEN knownInPlannedRow=1 THEN " + up.firstAddition    + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                + " ELSE " + up.tenthAddition
                + " END) + delay) - (julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays,  (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed  FROM cards"
                + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr"
                + " "
                + " WHERE cards.cardBoxNbr='" + cardBoxNbr + "' AND cards.deleted=0 " + filterSQL + categoryStr + orderSQL;

        // Reopens the database if it was closed, which also reapplies the journal mode set in
        // open().
        if (!database.isOpen()) {
            open();
        }

        cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
        }
        catch(IllegalStateException ise) {
            cursor = null;
        }

        return cursor;

    }

    /**
     * Builds the cursor for a study session. A limit of 0 means unlimited and becomes -1 further
     * down. In study-plan mode (type 0) the due reviews are capped by the remaining daily
     * questions, and never-answered cards are UNIONed in up to the room that is left, so one
     * cursor carries both. Every other type runs a single statement from buildCardsQuery. A
     * failing query returns null.
     */
    public Cursor getCardsCursorForBox(String folderKey, String cardBoxNbr, boolean onlyKeywords, int type, String categoryStr, int order, boolean ignoreActive, int limit) {
        int queryLimit = limit == 0 ? -1 : limit;
        // Both helpers return -1 when there is no daily limit. Otherwise they return how many more
        // questions, or new questions, may still be shown today.
        int remainingQuestions = getNumOfRemainingQuestionsToday();
        int remainingNewQuestions = getNumOfRemainingNewQuestionsToday();
        String sql = buildCardsQuery(folderKey, cardBoxNbr, onlyKeywords, type, categoryStr, order, ignoreActive,
                type == 0 && remainingQuestions > -1 ? remainingQuestions : queryLimit);

        // in study-plan mode new cards are added up to the remaining daily limits
        if (type == 0) {
            long newCardsLimit;
            // Room for new cards. Without a total limit it is the new-card allowance, which may
            // itself be -1 for unlimited. With a total limit it is the allowance minus today's due
            // reviews, capped by the new-card allowance. For 20 questions left, 15 due reviews and
            // 10 new allowed, the result is min(20 - 15, 10) = 5. With 15 left and 15 due it is 0.
            if (remainingQuestions == -1 || remainingQuestions > 0) {
                if (remainingQuestions == -1) {
                    newCardsLimit = remainingNewQuestions;
                } else {
                    newCardsLimit = remainingQuestions - getCardCountTodayOnlyLearnplan(onlyKeywords, folderKey, cardBoxNbr, categoryStr);
                    if (newCardsLimit > 0) {
                        if (remainingNewQuestions != -1) {
                            newCardsLimit = Math.min(newCardsLimit, remainingNewQuestions);
                        }
                    } else {
                        newCardsLimit = 0;
                    }
                }
            } else {
                newCardsLimit = 0;
            }

            // A limit of 0 leaves the single review query. A limit of -1 passes through to
            // buildCardsQuery, which then writes no LIMIT clause.
            if (newCardsLimit != 0) {
                String newCardsSql = buildCardsQuery(folderKey, cardBoxNbr, onlyKeywords, 3, categoryStr, order, ignoreActive, (int) newCardsLimit);
                String orderSQL;
                // Follows the order codes of buildCardsQuery, but sorts by the aliases difficulty
                // and timesPlayed that both inner queries select, because the outer query works on
                // their result columns.
                if (order == 1) {
                    orderSQL = " RANDOM() ";
                } else if (order == 3) {
                    orderSQL = " difficulty DESC ";
                } else if (order == 4) {
                    orderSQL = " timesPlayed ASC ";
                } else if (order == 2) {
                    orderSQL = " (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
                } else if (order == 5) {
                    orderSQL = " futuredays ASC ";
                } else if (order == 6) {
                    orderSQL = " categories ASC ";
                } else {
                    orderSQL = " orderIndex ASC ";
                }
                // Cards already in the plan (notYetPlayed 0) sort before unplayed ones. Across all
                // boxes, with grouping switched on in Prefs, cards are also kept together by box.
                String unionOrderSQL = " notYetPlayed ASC, " + ((cardBoxNbr == null || cardBoxNbr.equals("0")) && Prefs.getGroupCardsByCardsets(context)
                        ? "cardBoxNbr, " + orderSQL : orderSQL);
                // Both parts come from buildCardsQuery with the same select list, so their columns
                // line up for the UNION, which also drops rows that appear in both results.
                sql = "SELECT * FROM (SELECT * FROM (" + sql + ") UNION SELECT * FROM (" + newCardsSql + ")) ORDER BY " + unionOrderSQL;
            }
        }

        if (!database.isOpen()) {
            open();
        }

        Timber.d("*** Getting cards for studying:  SQL query: " + sql);
        Cursor cursor = null;
        try {
            // The statement gets its trailing semicolon here, since buildCardsQuery returns
            // statements without one. An IllegalStateException leaves the result null, and callers
            // have to handle that.
            cursor = database.rawQuery(sql + ";", null);
        } catch (IllegalStateException e) {}
        return cursor;
    }

    /**
     * Builds the SELECT for one study mode without running it. The modes are 0 due by study plan,
     * 1 all, 2 favorites, 3 never answered, and 4 answered but not known last time. The select
     * list adds futuredays, notYetPlayed, timesPlayed, the comma-joined category names and
     * difficulty, and some WHERE and ORDER BY parts refer to these by alias. An unknown type
     * returns an empty string.
     */
    private String buildCardsQuery(String folderKey, String cardBoxNbr, boolean onlyKeywords, int type, String categoryStr, int order, boolean ignoreActive, int limit) {
        Timber.d("*** SQL-EXEC: getCardsCursorForBox");
        Timber.d("*** learningMode: " + type);
        Timber.d("*** order: " + order);
        Timber.d("*** folder: " + folderKey);
        // -1 drops the LIMIT clause. Any other value, including 0, is written as it is.
        String limitSQL = limit != -1 ? " LIMIT " + limit : "";
        UserProfile up = Prefs.getProfile(context);

        String rep;
        String folderInfo;
        if (!folderKey.equals("0")) {
            folderInfo = " AND cardboxes.folderKey='" + folderKey + "' ";
            rep = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
        } else {
            folderInfo = " ";
            rep = " ";
        }

        String activeCondition = ignoreActive ? " " : " AND cards.selectedForLearning=1 ";

        // Order codes: 1 random, 2 answered cards first and then lower level first, 3 most
        // difficult first, 4 least played first, 5 soonest due first, 6 by the category names,
        // anything else orderIndex.
        String orderSQL = order == 1 ? " RANDOM() "
                : order == 3 ? " (timesNotKnown - timesKnown) DESC "
                : order == 4 ? " (timesNotKnown + timesKnown) ASC "
                : order == 2
                ? " (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC "
                : order == 5 ? " futuredays ASC " : order == 6 ? " categories ASC " : " orderIndex ASC ";

        String joinSQL = "", havingSQL = "", numOfKeywordsSQL = "";
        if (onlyKeywords) {
            joinSQL = buildKeywordJoin(cardBoxNbr);
            havingSQL = keywordHavingClause(cardBoxNbr);
            if (!havingSQL.equals(""))
                numOfKeywordsSQL = keywordCountColumn();
        }

        // The LEFT JOIN with cats can produce several rows per card. GROUP BY cards.cardNbr
        // collapses them, and GROUP_CONCAT keeps all category names in the categories column that
        // order code 6 sorts by.
        String fields = "DISTINCT cards.*,  ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                " WHEN knownInPlannedRow=1 THEN " + up.firstAddition    + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                + " ELSE " + up.tenthAddition
                + " END) + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays, "
                + " (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed, (timesKnown + timesNotKnown) AS timesPlayed, "
                + " GROUP_CONCAT(cats.categoryName) AS categories, "
                + " (timesNotKnown - timesKnown) AS difficulty "
                + numOfKeywordsSQL;

        // With a specific box, the box condition and categoryStr are both part of the WHERE
        // clause. A null box or '0' goes to the all-box variants below.
        if (cardBoxNbr != null && !cardBoxNbr.equals("0")) {
            switch (type) {
                case 0:
                    // Due in study mode means futuredays of 0 or less, a lastPlannedPlayedTs that
                    // is not today (day difference not 0), and notYetPlayed 0, so cards studied by
                    // plan today and cards never studied by plan are excluded.
                    return "SELECT " + fields + " FROM cards" + rep + joinSQL
                            + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                            + " WHERE ((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) "
                            + " AND notYetPlayed=0 "
                            + " AND cards.cardBoxNbr='" + cardBoxNbr + "' "
                            + " AND cards.deleted=0 " + activeCondition + folderInfo + categoryStr
                            + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
                case 1:
                    return "SELECT " + fields + " FROM cards" + rep + joinSQL
                            + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                            + " WHERE cards.cardBoxNbr='" + cardBoxNbr + "' "
                            + " AND cards.deleted=0 " + activeCondition + folderInfo + categoryStr
                            + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
                case 2: {
                    String sql = "SELECT " + fields + " FROM cards" + rep + joinSQL
                            + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                            + " WHERE cards.cardBoxNbr='" + cardBoxNbr + "' "
                            + " AND cards.deleted=0 "
                            + " AND cards.favorite=1 " + activeCondition + folderInfo + categoryStr
                            + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
                    Timber.d(DBHelper.class.toString(), sql);
                    return sql;
                }
                case 3:
                    return "SELECT " + fields + " FROM cards" + rep + joinSQL
                            + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                            + " WHERE cards.cardBoxNbr='" + cardBoxNbr + "' "
                            + " AND cards.deleted=0 "
                            + " AND cards.timesKnown=0 AND cards.timesNotKnown=0 " + activeCondition + folderInfo + categoryStr
                            + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
                case 4:
                    return "SELECT " + fields + " FROM cards" + rep + joinSQL
                            + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                            + " WHERE cards.cardBoxNbr='" + cardBoxNbr + "' "
                            + " AND cards.deleted=0 "
                            + " AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownInRow=0" + activeCondition + folderInfo + categoryStr
                            + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
                default:
                    return "";
            }
        }

        // The all-box variants apply the folder filter but not categoryStr. With grouping switched
        // on in Prefs, the box number becomes the first sort key.
        if (Prefs.getGroupCardsByCardsets(context)) {
            orderSQL = "cards.cardBoxNbr, " + orderSQL;
        }

        switch (type) {
            case 0:
                return "SELECT " + fields + " FROM cards" + rep + joinSQL
                        + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                        + " WHERE ((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) "
                        + " AND notYetPlayed=0 "
                        + " AND cards.deleted=0 " + activeCondition + folderInfo
                        + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
            case 1:
                return "SELECT " + fields + " FROM cards" + rep + joinSQL
                        + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                        + " WHERE cards.deleted=0 " + activeCondition + folderInfo
                        + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
            case 2:
                return "SELECT " + fields + " FROM cards" + rep + joinSQL
                        + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                        + " WHERE cards.deleted=0 " + activeCondition + folderInfo
                        + " AND cards.favorite=1 "
                        + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
            case 3:
                return "SELECT " + fields + " FROM cards" + rep + joinSQL
                        + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                        + " WHERE cards.deleted=0 " + activeCondition + folderInfo
                        + " AND cards.timesKnown=0 AND cards.timesNotKnown=0 "
                        + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
            case 4:
                return "SELECT " + fields + " FROM cards" + rep + joinSQL
                        + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                        + " WHERE cards.deleted=0 "
                        + " AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownInRow=0" + activeCondition + folderInfo
                        + " GROUP BY cards.cardNbr " + havingSQL + " ORDER BY " + orderSQL + limitSQL;
            default:
                return "";
        }
    }

    /**
     * Updates one card by its number, raises the refresh flag, and recomputes the box's card count
     * and level counts through updateStudyStatus.
     */
    public void updateCard(ContentValues values, Card card){
        database.update("cards", values, "cardNbr='" + card.cardNbr + "'", null);
        Prefs.setNeedsRefresh(context, true);

        // update statistics
        updateStudyStatus(card.cardBoxNbr);
    }

    /**
     * Applies the caller's where clause with no arguments. Box statistics are not recomputed by
     * this overload.
     */
    public void updateCard(ContentValues values, String where){
        database.update("cards", values, where, null);
        Prefs.setNeedsRefresh(context, true);
    }

    /**
     * Records an answer on a background thread through AsyncTask.execute. The Card passed in is
     * changed as well, because its level is adjusted before the new wait is computed. A known
     * answer raises the plan level only when the card is due or the profile always raises it. An
     * unknown answer lowers the level by one or resets it to 0, and always restarts the plan
     * clock.
     */
    public void updateCard(boolean known, int index, Card card) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                UserProfile profile = Prefs.getProfile(context);
                // The wait is read from the stored row, not from the Card object, so it reflects
                // the last saved schedule.
                int daysToWait = getDaysToWait(card.cardNbr);
                Integer zero = 0;
                Timber.d("days to wait: " + daysToWait);
                if (known) {
                    values.put("knownInRow", card.knownInRow + 1);
                    values.put("timesKnown", card.timesKnown + 1);
                    values.put("lastTimeKnown", TXTUtil.generateTimeStamp());
                    // Correct answers given before the card is due count toward knownInRow and
                    // timesKnown but leave the level and schedule alone. For a due level 3 card,
                    // the level becomes 4 and daystowait comes from that new level, because the
                    // increment happens before calcNewDaysToWait runs.
                    if (daysToWait <= 0 || profile.increaseStudyLevelAlways) {
                        card.knownInPlannedRow++;
                        values.put("lastPlannedPlayed", TXTUtil.generateTimeStamp());
                        values.put("lastPlannedPlayedTs", TXTUtil.generateUnixTimeStamp());
                        values.put("knownInPlannedRow", card.knownInPlannedRow);
                        values.put("daystowait", card.calcNewDaysToWait(context));
                        int deactivateCardFromLevel = profile.deactivateCardFromLevel;
                        // A deactivateCardFromLevel of 0 switches automatic deactivation off.
                        // Otherwise reaching that level clears selectedForLearning, which removes
                        // the card from the study and count queries that require
                        // selectedForLearning=1.
                        if (deactivateCardFromLevel != 0 && card.knownInPlannedRow >= deactivateCardFromLevel) {
                            values.put("selectedForLearning", zero);
                        }
                    }
                } else {
                    values.put("knownInRow", zero);
                    values.put("timesNotKnown", card.timesNotKnown + 1);
                    // With downgradeOneLevel, a level 3 card drops to 2 and the stored value never
                    // goes below 0. Without it, any level goes back to 0.
                    if (profile.downgradeOneLevel) {
                        card.knownInPlannedRow--;
                        values.put("knownInPlannedRow", Math.max(0, card.knownInPlannedRow));
                    } else {
                        card.knownInPlannedRow = 0;
                        values.put("knownInPlannedRow", card.knownInPlannedRow);
                    }
                    values.put("daystowait", card.calcNewDaysToWait(context));
                    values.put("lastPlannedPlayed", TXTUtil.generateTimeStamp());
                    values.put("lastPlannedPlayedTs", TXTUtil.generateUnixTimeStamp());
                }
                // lastPlayed is set for both outcomes. getNumOfRemainingQuestionsToday counts
                // today's answers by this column.
                values.put("lastPlayed", TXTUtil.generateTimeStamp());
                updateCard(values, card);
                updateStudyStatus(card.cardBoxNbr);
            }
        });
    }

    /**
     * Returns the number of box rows changed and raises the refresh flag.
     */
    public int updateBox(ContentValues values, String where, String[] whereArgs) {
        int changedRows = database.update("cardboxes", values, where, whereArgs);
        Timber.d("updated box: " + changedRows);
        Prefs.setNeedsRefresh(context, true);
        return changedRows;
    }

    /**
     * Marks the rows with updated=1 so that getUpdatedCategories reports them, and changes the
     * caller's ContentValues by adding that entry.
     */
    public int updateCategory(ContentValues values, String where, String[] whereArgs) {
        values.put("updated", 1);
        int changedRows = database.update("cats", values, where, whereArgs);
        Prefs.setNeedsRefresh(context, true);
        return changedRows;
    }

    /**
     * Unlike the other update methods, this one raises no refresh flag.
     */
    public int updateFolder (ContentValues values, String where, String[] whereArgs) {
        return database.update("folders", values, where, whereArgs);
    }

    public int updateMultipleChoice(ContentValues values, String where, String[] whereArgs) {
        int changedRows = database.update("mchoice", values, where, whereArgs);
        Prefs.setNeedsRefresh(context, true);
        return changedRows;
    }

    /**
     * Returns the row id, or -1 when the unique cardBoxNbr index rejects a duplicate box number.
     */
    public long addBox(ContentValues cv){
        long newId = database.insert("cardboxes", null, cv);
        Prefs.setNeedsRefresh(context, true);
        return newId;
    }

    public boolean cardBoxExists(String cardBoxNbr) {
        Timber.d("*** SQL-EXEC: cardBoxExists");
        // With a limit of 1, at most one row is read no matter how the where clause matches.
        Cursor cursor = database.query("cardboxes", null, "cardBoxNbr='" + cardBoxNbr + "'", null, null, null, null, "1");
        boolean exists = cursor != null && cursor.getCount() > 0 && cursor.moveToFirst();
        cursor.close();
        Timber.d("cardbox " + cardBoxNbr + " exists: " + exists);
        return exists;
    }

    public boolean cardExists(String cardNbr) {
        Timber.d("*** SQL-EXEC: cardExists");
        // queryNumEntries counts the matching rows, and any count above 0 means the card number
        // exists, whether or not the card is marked deleted.
        return DatabaseUtils.queryNumEntries(database, "cards", "cardNbr='" + cardNbr + "'", null) > 0;
    }

    /**
     * Counts every box row, including soft-deleted ones. A failing query is logged and 0 is
     * returned.
     */
    public long getBoxesCount(){
        Timber.d("*** SQL-EXEC: getBoxesCount");
        Cursor cursor;
        long count = 0;

        try {
            Timber.d("SELECT cardBoxNbr FROM cardboxes");
            cursor = database.rawQuery("SELECT cardBoxNbr FROM cardboxes", null);
            count = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            Timber.d("*** Problem while getting boxesCount!! ***");
        }
        Timber.d("The number of available cardboxes is: " + count);
        return count;
    }

    /**
     * Returns all boxes sorted by name, including those marked deleted. Only the listing fields
     * are filled, plus categories when asked, which costs one query per box. A failing query gives
     * an empty list.
     */
    public ArrayList<CardBox> getAllBoxes(boolean withCategories){
        Timber.d("*** SQL-EXEC: getAllBoxes");
        ArrayList<CardBox> cardBoxes = new ArrayList<CardBox>();
        String sql = "SELECT * FROM cardboxes ORDER BY cardBoxName ASC";

        Cursor cursor = null;

        try{
            cursor = database.rawQuery(sql, null);
        }
        catch (SQLiteException e){
        }

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CardBox cb = new CardBox();
                cb.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
                cb.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
                cb.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
                cb.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
                cb.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
                cb.merchantKey = cursor.getInt(cursor.getColumnIndex("merchantKey"));
                cb.merchantName = cursor.getString(cursor.getColumnIndex("merchantName"));
                cb.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));
                cb.numOfLearned = cursor.getInt(cursor.getColumnIndex("numOfLearned"));
                cb.vendorKey = cursor.getInt(cursor.getColumnIndex("vendorId"));
                cb.vendorName = cursor.getString(cursor.getColumnIndex("vendorName"));
                cb.questionLanguage = cursor.getString(cursor.getColumnIndex("questionLanguage"));
                cb.answerLanguage = cursor.getString(cursor.getColumnIndex("answerLanguage"));

                if (withCategories) {
                    cb.categories = getBoxCategories(cb.cardBoxNbr);
                }

                cardBoxes.add(cb);

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cardBoxes;
    }

    /**
     * Lists non-deleted boxes, meaning deleted 0 or NULL, with the per-level counts written by
     * updateStudyStatus. A null, empty or '0' folderKey lists boxes of all folders.
     */
    public ArrayList<CardBox> getAllBoxesSmallFootprint(String folderKey){
        Timber.d("*** SQL-EXEC: getAllBoxesSmallFootPrint");
        ArrayList<CardBox> cardboxes = new ArrayList<CardBox>();

        String sql = "SELECT * FROM cardboxes"
                + " WHERE (deleted=0 OR deleted IS null) "
                + ((folderKey != null && !folderKey.equals("") && !folderKey.equals("0")) ? " AND folderKey=" + folderKey + " " : "")
                + " ORDER BY cardBoxName ASC";

        Timber.d(DBHelper.class.toString(),"***** " + sql);
        Cursor cursor = null;

        try{
            cursor = database.rawQuery(sql, null);
        }
        catch (SQLiteException e){
        }

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                CardBox cb = new CardBox();
                cb.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
                cb.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
                cb.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
                cb.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
                cb.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));

                cb.stepNotLearned = cursor.getInt(cursor.getColumnIndex("stepNotLearned"));
                cb.stepZero = cursor.getInt(cursor.getColumnIndex("stepZero"));
                cb.stepOne = cursor.getInt(cursor.getColumnIndex("stepOne"));
                cb.stepTwo = cursor.getInt(cursor.getColumnIndex("stepTwo"));
                cb.stepThree = cursor.getInt(cursor.getColumnIndex("stepThree"));
                cb.stepFour = cursor.getInt(cursor.getColumnIndex("stepFour"));
                cb.stepFive = cursor.getInt(cursor.getColumnIndex("stepFive"));

                cardboxes.add(cb);

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cardboxes;
    }

    /**
     * Filters the folders from getFolders in memory, keeping those with a non-zero rentedUntil.
     */
    public ArrayList<Folder> getAllFoldersWithTimeLimit(){
        ArrayList<Folder> folders = getFolders();

        ArrayList<Folder> filtered = new ArrayList<>();

        for (Folder f : folders) {
            if (f.rentedUntil != 0) {
                filtered.add(f);
            }
        }

        return filtered;
    }

    /**
     * Returns null when no box has that number. cursor2Box also loads the box's categories with a
     * second query.
     */
    public CardBox getCardBox(String cardBoxNbr) {
        Cursor cursor = database.query("cardboxes", null, "cardBoxNbr='" + cardBoxNbr + "'", null, null, null, null, "1");
        CardBox cardBox = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                cardBox = cursor2Box(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return cardBox;
    }

    /**
     * Returns an empty string when the box is unknown. HTML tags in the stored name are stripped
     * through TXTUtil.
     */
    public String getCardBoxName(String cardBoxNbr){
        Timber.d("*** SQL-EXEC: getCardBoxName");
        Cursor cursor = database.query("cardboxes", new String[] {"cardBoxName"}, "cardBoxNbr='" + cardBoxNbr + "'", null, null, null, null, "1");
        String retStr = "";
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                retStr = cursor.getString(cursor.getColumnIndex("cardBoxName"));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return TXTUtil.stripHtml(retStr);
    }

    /**
     * Removes every card and every answer but keeps the boxes. Of the category rows, only those
     * whose cardBoxNbr is exactly the empty string are deleted.
     */
    public void deleteAllLocalCards(){
        Timber.d("*** Deleting all local cards" );
        database.execSQL("DELETE FROM cards");
        database.execSQL("DELETE FROM mchoice");
        database.execSQL("DELETE FROM cats WHERE cardBoxNbr=''");
    }

    /**
     * Empties the data tables in one go and leaves orders and notifications as they are.
     */
    public void deleteAllData(){
        Timber.d(DBHelper.class.toString(), "***** Delete all data *****");
        database.execSQL("DELETE FROM cardboxes");
        database.execSQL("DELETE FROM cards");
        database.execSQL("DELETE FROM syncdata");
        database.execSQL("DELETE FROM cats");
        database.execSQL("DELETE FROM mchoice");
        database.execSQL("DELETE FROM audition");
        database.execSQL("DELETE FROM card_has_keyword");
        database.execSQL("DELETE FROM keywords");
        database.execSQL("DELETE FROM audition_has_keyword");
        database.execSQL("DELETE FROM folders");
    }

    /**
     * Drops the same ten tables that deleteAllData empties, so that recreateDB can build them
     * again.
     */
    public void dropAllTables(){
        Timber.d(DBHelper.class.toString(),"***** Delete all data *****");
        database.execSQL("DROP TABLE cardboxes");
        database.execSQL("DROP TABLE cards");
        database.execSQL("DROP TABLE syncdata");
        database.execSQL("DROP TABLE cats");
        database.execSQL("DROP TABLE mchoice");
        database.execSQL("DROP TABLE audition");
        database.execSQL("DROP TABLE card_has_keyword");
        database.execSQL("DROP TABLE keywords");
        database.execSQL("DROP TABLE audition_has_keyword");
        database.execSQL("DROP TABLE folders");
    }

    /**
     * Reruns onCreate on the open database. Its first CREATE TABLE statements lack IF NOT EXISTS,
     * so dropAllTables has to run first.
     */
    public void recreateDB() {
        this.onCreate(database);
    }

    /**
     * Soft delete. The box keeps its row with deleted=1, getDeletedBoxes reports it, and
     * cleanDeletedItems removes it for good. Returns the number of rows changed.
     */
    public int deleteBox(String cardBoxNbr) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        Timber.d("Executing update on database: Set deleted to 1 for cardBox" + cardBoxNbr);
        Prefs.setNeedsRefresh(context, true);
        String where = "cardBoxNbr='" + cardBoxNbr + "'";
        return database.update("cardboxes", cv, where, null);
    }

    /**
     * Removes the box's cards with their answers and category rows first, then the box row itself.
     */
    public void deleteBoxHard(String cardBoxNbr) {
        deleteCardsOfBoxHard(cardBoxNbr);
        database.delete("cardboxes", "cardBoxNbr='" + cardBoxNbr + "'", null);
    }

    /**
     * The same where clause is applied to cats and to cards, so it may only use columns both
     * tables have, such as cardNbr. Category links are deleted outright, while the card is only
     * marked deleted so that getDeletedCards can report it.
     */
    public int deleteCard(String where, String[] whereArgs) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        Prefs.setNeedsRefresh(context, true);
        database.delete("cats", where, whereArgs);
        return database.update("cards", cv, where, whereArgs);
    }

    /**
     * Answers are found through a subquery on cards, so deleteMcOfBox must run before the card
     * rows are deleted, or the subquery would match nothing.
     */
    public void deleteCardsOfBoxHard(String cardBoxNbr){
        deleteCardCategoryAssociationsForBox(cardBoxNbr);
        deleteCategoriesOfBoxHard(cardBoxNbr);
        deleteMcOfBox(cardBoxNbr);
        database.delete("cards", "cardBoxNbr='" + cardBoxNbr + "'", null);
    }

    public void deleteCardCategoryAssociationsForBox(String cardBoxNbr) {
        database.delete("cats", "cardBoxNbr='" + cardBoxNbr + "'", null);
    }

    /**
     * Removes all answers of the card and clears its multipleChoice flag, so the card is treated
     * as a plain question afterwards.
     */
    public void deleteMC(String cardNbr) {
        database.delete("mchoice", "cardNbr=" + "'" + cardNbr + "'", null);
        ContentValues values = new ContentValues();
        values.put("multipleChoice", 0);
        database.update("cards", values, "cardNbr=" + "'" + cardNbr + "'", null);
        Prefs.setNeedsRefresh(context, true);
    }

    /**
     * Marks every cats row with that id as deleted, both the box definition and the card links.
     * That hides the category from getBoxCategories and getCardCategories, while
     * getDeletedCategories reports it.
     */
    public void deleteCategory(String catId){
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        database.update("cats", cv, "categoryId=" + "'" + catId + "'", null);
        Prefs.setNeedsRefresh(context, true);
    }

    public void deleteMcOfBox(String cardBoxNbr){
        database.delete("mchoice", "cardNbr IN (SELECT cardNbr FROM cards WHERE cardBoxNbr=?)", new String[] { cardBoxNbr });
    }

    public void deleteCategoriesOfCardHard(String cardNbr){
        database.delete("cats", "cardNbr=" + "'" + cardNbr + "'", null);
        Prefs.setNeedsRefresh(context, true);
    }

    /**
     * Only rows with undeletable=0 are removed. Rows where the column is NULL stay too, since
     * NULL=0 is not true in SQL.
     */
    public void deleteCategoriesOfBoxHard(String cardBoxNbr){
        database.delete("cats", "cardBoxNbr=" + "'" + cardBoxNbr + "' AND undeletable=0", null);
        Prefs.setNeedsRefresh(context, true);
    }

    public void deleteRelationsOfRemovedCategories(String cardBoxNbr, ArrayList<Category> categories) {
        new ArrayList<>();
        getBoxCategories(cardBoxNbr);
    }

    /**
     * With a null box the selection stays empty, so queryNumEntries adds no WHERE and counts every
     * card row, deleted ones included.
     */
    public long getCardCount(String cardBoxNbr) {
        Timber.d("*** SQL-EXEC: getCardCount " + cardBoxNbr);
        String table = "cards";
        String selection = "";
        if (cardBoxNbr != null)
            selection = "cardBoxNbr=" + "'" + cardBoxNbr + "' and deleted=" + "0";

        long count = DatabaseUtils.queryNumEntries(database, table, selection, null);
        return count;
    }

    /**
     * Counts active, non-deleted cards at one plan level. unplayed restricts the count to the
     * never-planned timestamp. Level 0 without unplayed excludes that timestamp, so never-studied
     * and studied level 0 cards are counted apart. Levels 5 and higher are counted together, and
     * any exception gives 0.
     */
    public long getCardKnownCount(boolean unplayed, int number, String cardBoxNbr) {
        Timber.d("*** SQL-EXEC: getCardKnownCount");
        long count = 0;

        try {
            String table = "cards";
            String cardBoxStr = "";
            if (cardBoxNbr != null)
                cardBoxStr += "cardBoxNbr=" + "'" + cardBoxNbr + "' AND ";

            String playedStr = "";
            if (unplayed)
                playedStr = " AND lastPlannedPlayed=" + "'0000-00-00 00:00:00'";
            else {
                if (number == 0)
                    playedStr = " AND lastPlannedPlayed<>" + "'0000-00-00 00:00:00'";
            }

            String knownStr = "knownInPlannedRow=" + number;
            if(number >= 5)
                knownStr = "knownInPlannedRow>=" + number;

            String selection = cardBoxStr + knownStr + playedStr + " AND deleted=0 AND selectedForLearning=1";
            count = DatabaseUtils.queryNumEntries(database, table, selection, null);
        } catch (Exception e) {
            return 0;
        }

        return count;
    }

    /**
     * Recomputes numOfCards and the seven per-level counts of a box and stores them on the box
     * row, where getAllBoxesSmallFootprint reads them. The never-studied count uses unplayed=true,
     * and stepZero counts cards studied but still at level 0.
     */
    public void updateStudyStatus(String cardBoxNbr){
        updateNumOfCards(cardBoxNbr);

        float step5 = getCardKnownCount(false, 5, cardBoxNbr);
        float step4 = getCardKnownCount(false, 4, cardBoxNbr);
        float step3 = getCardKnownCount(false, 3, cardBoxNbr);
        float step2 = getCardKnownCount(false, 2, cardBoxNbr);
        float step1 = getCardKnownCount(false, 1, cardBoxNbr);
        float step0 = getCardKnownCount(false, 0, cardBoxNbr);
        float stepNot = getCardKnownCount(true, 0, cardBoxNbr);

        float stepZero = step0;
        float stepOne = step1;
        float stepTwo = step2;
        float stepThree = step3;
        float stepFour = step4;
        float stepFive = step5;

        ContentValues cv = new ContentValues();
        cv.put("stepNotLearned", stepNot);
        cv.put("stepZero", stepZero);
        cv.put("stepOne", stepOne);
        cv.put("stepTwo", stepTwo);
        cv.put("stepThree", stepThree);
        cv.put("stepFour", stepFour);
        cv.put("stepFive", stepFive);

        database.update("cardboxes", cv, "cardBoxNbr=" + "'" + cardBoxNbr + "'", null);
    }


    public void updateNumOfCards(String cardBoxNbr){
        int numOfCards = getNumOfCards(cardBoxNbr);
        ContentValues cv = new ContentValues();
        cv.put("numOfCards", numOfCards);
        database.update("cardboxes", cv, "cardBoxNbr=" + "'" + cardBoxNbr + "'", null);

    }

    /**
     * Works on the database passed in rather than the field. It first recomputes daystowait for
     * every answered card, as the level interval plus delay, the same values futuredays uses. It
     * then sets repetition to the YYYYMMDD string of the last planned date plus daystowait. The
     * second statement reads the first one's result, so the two must stay in this order.
     */
    public void updateRepetition(SQLiteDatabase database) {
        UserProfile up = Prefs.getProfile(context);
        if (up != null) {
            database.execSQL("UPDATE cards SET daystowait =  ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                    " WHEN knownInPlannedRow=1 THEN " + up.firstAddition    + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                    + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                    + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                    + " ELSE " + up.tenthAddition
                    + " END) + delay) WHERE (timesKnown + timesNotKnown) > 0");
            database.execSQL("UPDATE cards SET repetition = strftime('%Y%m%d', date(julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime')), '+' || daystowait || ' day'))");
        }
    }

    /**
     * Counts the non-deleted cards of a box, or returns 0 when the query yields no row.
     */
    public int getNumOfCards(String cardBoxNbr){
        Timber.d("*** SQL-EXEC: getNumOfCards: " + cardBoxNbr);
        String sql = "SELECT count(cardNbr) as numOfCards FROM cards WHERE" + " cardBoxNbr=" + "'" + cardBoxNbr + "'" + " AND deleted=0;";
        Cursor c = database.rawQuery(sql, null);
        int numOfCards = 0;
        if (c != null && c.getCount() > 0 && c.moveToFirst()){
            numOfCards = c.getInt(c.getColumnIndex("numOfCards"));
            c.close();
        }
        return numOfCards;
    }

    /**
     * MAX over a box without cards returns a NULL, which getInt reads as 0. The initial 1 is
     * returned only when the query throws.
     */
    public int getMaxOrderIndexOfBox(String cardBoxNbr) {
        Timber.d("*** SQL-EXEC: getMaxOrderIndexOfBox");
        int maxOrderIndex = 1;
        try {
            String sql = "SELECT MAX(orderIndex) AS maxOrderIndex FROM cards WHERE cardBoxNbr=" + cardBoxNbr + ";";
            Cursor c = database.rawQuery(sql, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                maxOrderIndex = c.getInt(c.getColumnIndex("maxOrderIndex"));
                c.close();
            }
        } catch (SQLiteException e) {
        }
        return maxOrderIndex;
    }

    /**
     * Returns one row per categoryId among the non-deleted rows of the box. The list is then
     * sorted with CategoryComparator, which decides the final order over the SQL name order.
     */
    public ArrayList<Category> getBoxCategories(String cardBoxNbr){
        Timber.d("*** SQL-EXEC: getBoxCategories");
        ArrayList<Category> categories = new ArrayList<Category>();
        String sql = "SELECT * FROM cats WHERE cardBoxNbr=" + "'" + cardBoxNbr + "'" + " AND (deleted IS NULL OR deleted=0)"
                + " GROUP BY categoryId ORDER BY categoryName ASC";
        Cursor c = database.rawQuery(sql, null);
        if(c != null && c.getCount() > 0 && c.moveToFirst()){
            do {
                Category cat = cursor2Category(c);
                categories.add(cat);
            } while (c.moveToNext());
        }
        c.close();

        Collections.sort(categories, new CategoryComparator());

        return categories;
    }

    /**
     * Like getBoxCategories, but limited to rows with undeletable=0 and left in SQL name order
     * without the comparator.
     */
    public ArrayList<Category> getEditableBoxCategories(String cardBoxNbr){
        Timber.d("*** SQL-EXEC: getBoxCategories");
        ArrayList<Category> categories = new ArrayList<Category>();
        String sql = "SELECT * FROM cats WHERE cardBoxNbr=" + "'" + cardBoxNbr + "'"
                + " AND (deleted IS NULL OR deleted=0) AND undeletable=0"
                + " GROUP BY categoryId ORDER BY categoryName ASC";
        Cursor c = database.rawQuery(sql, null);
        if(c != null && c.getCount() > 0 && c.moveToFirst()){
            do {
                Category cat = cursor2Category(c);
                categories.add(cat);
            } while (c.moveToNext());
        }
        c.close();

        return categories;
    }

    /**
     * Categories linked to one card, skipping deleted rows, with one row per category id.
     */
    public ArrayList<Category> getCardCategories(String cardNbr) {
        Timber.d("*** SQL-EXEC: getCardCategories");
        ArrayList<Category> categories = new ArrayList<>();
        String sql = "SELECT * FROM cats WHERE cardNbr=" + "'" + cardNbr + "'"
                + " AND (deleted IS NULL OR deleted=0)"
                + " GROUP BY categoryId ORDER BY categoryName ASC";
        Cursor c = database.rawQuery(sql, null);
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            do {
                Category cat = cursor2Category(c);
                categories.add(cat);
            } while (c.moveToNext());
        }
        c.close();
        return categories;
    }

    /**
     * Builds the server format of a card's categories, including rows marked deleted. Names are
     * escaped with escapeJson before they are added to the JSON object.
     */
    public JsonArray getCardCategories2Server(String cardNbr){
        Timber.d("*** SQL-EXEC: getCardCategories2Server");
        JsonArray categories = new JsonArray();
        String sql = "SELECT * FROM cats WHERE cardNbr=" + "'" + cardNbr + "'" + " ORDER BY categoryName ASC";
        Cursor c = database.rawQuery(sql, null);
        if(c != null && c.getCount() > 0 && c.moveToFirst()){
            do {
                JsonObject category = new JsonObject();
                category.addProperty("preselected", intToBool(c.getInt(c.getColumnIndex("preselected"))));
                category.addProperty("categoryName", StringEscapeUtils.escapeJson(c.getString(c.getColumnIndex("categoryName"))));
                category.addProperty("categoryId", c.getString(c.getColumnIndex("categoryId")));
                category.addProperty("cardBoxNbr", c.getString(c.getColumnIndex("cardBoxNbr")));
                categories.add(category);

            } while (c.moveToNext());
        }
        c.close();
        return categories;
    }

    /**
     * Builds the category list of a new or updated box for upload. Ids that start with 'client'
     * were created on the device, so they are sent as categoryId_tmp instead of categoryId.
     */
    private JsonArray getBoxCategoriesAsJson(String cardBoxNbr){
        Timber.d("*** SQL-EXEC: getBoxCategoriesAsJson");
        JsonArray categories = new JsonArray();
        // all categories of the box, including deleted ones
        String sql = "SELECT * FROM cats WHERE cardBoxNbr=" + "'" + cardBoxNbr + "'" + " ORDER BY categoryName ASC";
        Cursor c = database.rawQuery(sql, null);
        if(c != null && c.getCount() > 0 && c.moveToFirst()){
            do {
                JsonObject category = new JsonObject();
                if (c.getString(c.getColumnIndex("categoryId")).startsWith("client")) {
                    category.addProperty("categoryId_tmp", c.getString(c.getColumnIndex("categoryId")));
                }
                else {
                    category.addProperty("categoryId", c.getString(c.getColumnIndex("categoryId")));
                }
                category.addProperty("categoryName", c.getString(c.getColumnIndex("categoryName")));
                category.addProperty("preselected", intToBool(c.getInt(c.getColumnIndex("preselected"))));
                categories.add(category);

            } while (c.moveToNext());
        }
        c.close();
        return categories;
    }

    /**
     * Resets both image flags and then marks everything without 'src=' as done, so only cards and
     * answers that embed sources are downloaded again.
     */
    public void setAllCardsToImagesNotDownloaded(){
        Timber.d("*** Setting all cards to: Images not yet downloaded.");
        database.execSQL("UPDATE cards SET allImagesDownloaded=0");
        database.execSQL("UPDATE mchoice SET allImagesDownloaded=0");

        // mark cards that have no images as "images done"
        String sqlForMarkingCardsWithoutImagesAsIndexed = "UPDATE cards SET allImagesDownloaded=1 WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")";
        database.execSQL(sqlForMarkingCardsWithoutImagesAsIndexed);

        // mark mchoices that have no images as "images done"
        String sqlForMarkingMChoicesWithoutImagesAsIndexed = "UPDATE mchoice SET allImagesDownloaded=1 WHERE NOT answer LIKE \"%src=%\"";
        database.execSQL(sqlForMarkingMChoicesWithoutImagesAsIndexed);
    }

    /**
     * Flags one card once its images are stored locally, which removes it from
     * getCardsWithoutOfflineImages.
     */
    public void setCardToAllImagesDownloaded(String cardNbr) {
        ContentValues cv = new ContentValues();
        cv.put("allImagesDownloaded", 1);
        database.update("cards", cv, "cardNbr='" + cardNbr + "'", null);
    }

    /**
     * Answers are flagged by their row _id, the id getMChoicesWithoutOfflineImages returns.
     */
    public void setMChoiceToAllImagesDownloaded(int id) {
        ContentValues cv = new ContentValues();
        cv.put("allImagesDownloaded", 1);
        database.update("mchoice", cv, "_id='" + id + "'", null);
    }

    /**
     * Applies to every row with this category id and marks them updated for upload.
     */
    public void setCategoryPreselected(String categoryId, boolean preselected) {
        ContentValues cv = new ContentValues();
        cv.put("preselected", boolToInt(preselected));
        cv.put("updated", 1);
        database.update("cats", cv, "categoryId='" + categoryId + "'", null);
        Prefs.setNeedsRefresh(context, true);
    }

    /**
     * Marks the card updated so that getUpdatedCards includes the change in the next upload.
     */
    public void setFavorite(String cardNbr, boolean favorite) {
        ContentValues cv = new ContentValues();
        cv.put("favorite", boolToInt(favorite));
        cv.put("updated", 1);
        Prefs.setNeedsRefresh(context, true);
        database.update("cards", cv, "cardNbr='" + cardNbr + "'", null);
    }

    /**
     * Same pattern as setFavorite. Clearing the flag removes the card from the study queries that
     * require selectedForLearning=1.
     */
    public void setSelectedForLearning(String cardNbr, boolean selected) {
        ContentValues cv = new ContentValues();
        cv.put("selectedForLearning", boolToInt(selected));
        cv.put("updated", 1);
        Prefs.setNeedsRefresh(context, true);
        database.update("cards", cv, "cardNbr='" + cardNbr + "'", null);
    }

    /**
     * Days until the card is next due by plan, using the same futuredays expression as the study
     * queries. A card never studied by plan gives 0. When no row matches, reading the empty cursor
     * throws CursorIndexOutOfBoundsException, which is caught, so the result is 0 as well.
     */
    public int getDaysToWait(String _cardNbr) {
        Timber.d("*** SQL-EXEC: getDaysToWait");
        UserProfile up = Prefs.getProfile(context);

        String sql =
                "SELECT cards.*, ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                        " WHEN knownInPlannedRow=1 THEN " + up.firstAddition + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                        + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                        + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                        + " ELSE " + up.tenthAddition
                        + " END) + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays, (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed "
                        + " FROM cards "
                        + " WHERE cardNbr='" + _cardNbr + "';";

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
            Timber.d("no results :/");
        }

        int futureDays = 0, notYetPlayed;

        try {
            futureDays = cursor.getInt(cursor.getColumnIndex("futuredays"));
            notYetPlayed = cursor.getInt(cursor.getColumnIndex("notYetPlayed"));

            // A never-planned card is treated as due now, whatever the interval arithmetic on its
            // empty timestamp would give.
            if (notYetPlayed == 1)
                futureDays = 0;
        } catch (CursorIndexOutOfBoundsException ex) {}

        cursor.close();
        return futureDays;
    }

    /**
     * Cards answered wrongly in the stored audition. The LEFT JOIN keeps audition rows whose card
     * no longer exists, and those rows have NULL card columns.
     */
    public Cursor getNotKnownFromPastAudition() {
        Timber.d(DBHelper.class.toString(), "*** Getting not-known from last audition");

        String sql = "SELECT cards.* " +
                " FROM audition"
                + " LEFT JOIN cards ON audition.cardNbr=cards.cardNbr "
                + " WHERE audition.correct=0";

        return database.rawQuery(sql, null);
    }

    /**
     * Relies on the unique index on audition.cardNbr. A repeated card makes insert return -1, and
     * the existing row is then updated with the new correctness.
     */
    public void addToAudition(String cardNbr, int correct) {
        ContentValues cv = new ContentValues();
        cv.put("cardNbr", cardNbr);
        cv.put("correct", correct);
        // the card is already part of the audition: update its correctness instead
        if (database.insert("audition", null, cv) == -1) {
            Timber.d("*** UPDATING card " + cardNbr + " correctness to " + correct);
            database.update("audition", cv, "cardNbr=" + cardNbr, null);
        }
    }

    /**
     * An empty where clause adds no WHERE, so every audition row is deleted.
     */
    public void clearAudition() {
        database.delete("audition", "", null);
    }

    /**
     * Counts active, non-deleted cards never scheduled (lastPlannedPlayedTs 0) that match the
     * folder, box, category and keyword filters, then caps the count by both daily allowances.
     * With 40 such cards, 25 questions left and 10 new ones left, the result is 10. Without a
     * profile it returns 0.
     */
    public long getCardCountTodayNew(boolean onlyKeywords, String folderKey, String cardBoxNbr, String categoryStr) {
        Timber.d("*** SQL-EXEC: getCardCountTodayNew");
        long cardCount;
        UserProfile up = Prefs.getProfile(context);

        if (up == null) {
            return 0;
        }

        String folderInfo = " ";
        String rep = " ";

        if (folderKey != null && !folderKey.equals("0")) {
            folderInfo = " AND cardboxes.folderKey='" + folderKey + "' ";
            rep = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
        }

        String box = " ";
        String[] boxArgs = null;
        if (cardBoxNbr != null && !cardBoxNbr.equals("0")) {
            // Here the box number is bound as a query argument, so boxArgs is null exactly when no
            // box filter applies.
            box = " AND cards.cardBoxNbr=? ";
            boxArgs = new String[] { cardBoxNbr };
        }

        String joinSQL = "", havingSQL = "", numOfKeywordsSQL = "";
        if(onlyKeywords) {
            joinSQL = buildKeywordJoin(cardBoxNbr);
            havingSQL = keywordHavingClause(cardBoxNbr);
            if(!havingSQL.equals(""))
                numOfKeywordsSQL = keywordCountColumn();
        }

        String sql = "SELECT DISTINCT cards.cardNbr " + numOfKeywordsSQL +
                " FROM cards" + rep + joinSQL + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr " +
                " WHERE cards.lastPlannedPlayedTs=0 " +
                " AND cards.selectedForLearning=1 " +
                " AND cards.deleted=0 " +
                folderInfo + box + categoryStr +
                " GROUP BY cards.cardNbr" + havingSQL + ";";

        Timber.d(DBHelper.class.toString(), "*** Starting " + "getCardCountTodayNew" + "...");
        Cursor c = database.rawQuery(sql, boxArgs);
        Timber.d(DBHelper.class.toString(), sql);
        cardCount = c.getCount();
        c.close();

        int remainingCardsCountToday = getNumOfRemainingQuestionsToday();
        if(remainingCardsCountToday > -1)
            cardCount = Math.min(remainingCardsCountToday, cardCount);

        remainingCardsCountToday = getNumOfRemainingNewQuestionsToday();
        if(remainingCardsCountToday > -1)
            cardCount = Math.min(remainingCardsCountToday, cardCount);

        Timber.d(DBHelper.class.toString(), "*** Finishing " + "getCardCountTodayNew" + "!");
        return cardCount;
    }

    /**
     * Counts due reviews for the given filters with the same due test as study mode 0, capped by
     * the remaining daily questions. Prefs.getProfile must return a profile, because its intervals
     * are read without a null check.
     */
    public long getCardCountTodayOnlyLearnplan(boolean onlyKeywords, String folderKey, String cardBoxNbr,String categoryStr) {
        Timber.d("*** SQL-EXEC: getCardCountTodayOnlyLearnplan");

        long cardCount;
        UserProfile up = Prefs.getProfile(context);

        String folderInfo = " ";
        String rep = " ";

        if (folderKey != null && !folderKey.equals("0")) {
            folderInfo = " AND cardboxes.folderKey='" + folderKey + "' ";
            rep = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
        }

        String box = " ";
        if (cardBoxNbr != null && !cardBoxNbr.equals("0"))
            box = " AND cards.cardBoxNbr='" + cardBoxNbr + "' ";

        String joinSQL = "", havingSQL = "", numOfKeywordsSQL = "";
        if(onlyKeywords) {
            joinSQL = buildKeywordJoin(cardBoxNbr);
            havingSQL = keywordHavingClause(cardBoxNbr);
            if(!havingSQL.equals(""))
                numOfKeywordsSQL = keywordCountColumn();
        }

        String sql = "SELECT ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                " WHEN knownInPlannedRow=1 THEN " + up.firstAddition    + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                + " ELSE " + up.tenthAddition
                + " END) + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime')))"
                + " AS futuredays " + numOfKeywordsSQL + " FROM cards" + joinSQL + rep + " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
                + " WHERE futuredays<=0 " +
                " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0 " +
                " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) " +
                " AND cards.selectedForLearning=1 " +
                " AND cards.deleted=0 " +
                folderInfo + box + categoryStr +
                " GROUP BY cards.cardNbr " + havingSQL + ";";

        Cursor c = database.rawQuery(sql, null);
        cardCount = c.getCount();
        c.close();

        int remainingCardsCountToday = getNumOfRemainingQuestionsToday();
        // -1 means no daily limit, so the count is left as it is. Otherwise 12 due cards with 5
        // questions left give 5.
        if(remainingCardsCountToday != -1) {
            cardCount = Math.min(remainingCardsCountToday, cardCount);
            Timber.d("*** Actually, my schedule count is now " + cardCount);
        }

        Timber.d("*** So the final count is: " + cardCount);
        return cardCount;
    }

    /**
     * Counts due reviews across one folder or, for '0' or null, all folders, capped by the
     * remaining daily questions. Without a profile it returns 0.
     */
    public long getCardCountToday(String folderKey){
        Timber.d("*** SQL-EXEC: getCardCountToday");

        long cardCount = 0;
        UserProfile up = Prefs.getProfile(context);

        String rep = " ";

        if (folderKey != null && !folderKey.equals("0"))
            rep = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";

        if (up != null) {
            String sql = "SELECT ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                    " WHEN knownInPlannedRow=1 THEN " + up.firstAddition    + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                    + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                    + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                    + " ELSE " + up.tenthAddition
                    + " END) + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime')))"
                    + " AS futuredays FROM cards" + rep +
                    " WHERE futuredays<=0 " +
                    " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0 " +
                    " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) " +
                    " AND selectedForLearning=1 " +
                    " AND cards.deleted=0 " +
                    (folderKey != null && !folderKey.equals("0") ? " AND cardboxes.folderKey='" + folderKey + "' " : " ") +
                    " GROUP BY cards.cardNbr;";

            Cursor c = database.rawQuery(sql, null);
            cardCount = c.getCount();
            c.close();

            int remainingCardsCountToday = getNumOfRemainingQuestionsToday();
            if(remainingCardsCountToday != -1)
                cardCount = Math.min(remainingCardsCountToday, cardCount);
        }

        return cardCount;
    }

    /**
     * Returns -1 when there is no profile or no positive daily limit. Otherwise it returns the
     * daily limit minus the cards whose lastPlayed falls on today, never below 0. With 30 per day
     * and 12 already played, the result is 18.
     */
    public int getNumOfRemainingQuestionsToday() {
        Timber.d("*** SQL-EXEC: getNumOfRemainingQuestionsToday");

        UserProfile up = Prefs.getProfile(context);
        int questionsPerDay = 0;

        if (up != null)
            questionsPerDay = up.questionsPerDay;

        String sql = "SELECT cardNbr FROM cards WHERE date(lastPlayed) = date('now')";
        int numOfCardsPlayedToday = 0;

        if(questionsPerDay > 0) {
            Cursor played = database.rawQuery(sql, null);
            numOfCardsPlayedToday = Math.max(questionsPerDay - played.getCount(), 0);
            played.close();
        }
        else
            numOfCardsPlayedToday = -1;

        return numOfCardsPlayedToday;
    }

    /**
     * New cards still allowed today: the new-card limit minus the cards planned today whose only
     * answer so far is today's (timesKnown + timesNotKnown = 1), capped by the overall remainder.
     * With 10 new per day, 4 already seen and 3 questions left overall, the result is 3. Without a
     * positive limit the value stays -1, since min(-1, n) is -1 for any remainder n of 0 or more.
     */
    public int getNumOfRemainingNewQuestionsToday() {
        Timber.d("*** SQL-EXEC: getNumOfRemainingNewQuestionsToday");
        UserProfile up = Prefs.getProfile(context);

        int newQuestionsPerDay = 0;

        if (up != null)
            newQuestionsPerDay = up.newQuestionsPerDay;

        int numOfNewCardsPlayedToday = 0;

        if(newQuestionsPerDay > 0) {
            String sql2 = "SELECT cardNbr FROM cards WHERE"
                    + " date(lastPlannedPlayed) = date('now')" + " AND (timesKnown + timesNotKnown = 1)";

            Cursor played = database.rawQuery(sql2, null);
            numOfNewCardsPlayedToday = played.getCount();
            played.close();
            int newCardsLeftToday = newQuestionsPerDay - numOfNewCardsPlayedToday;

            numOfNewCardsPlayedToday = Math.max(newCardsLeftToday, 0);
        } else {
            numOfNewCardsPlayedToday = -1;
        }

        int remainingCardsCountToday = getNumOfRemainingQuestionsToday();
        if(remainingCardsCountToday > -1)
            numOfNewCardsPlayedToday = Math.min(numOfNewCardsPlayedToday, remainingCardsCountToday);

        return numOfNewCardsPlayedToday;
    }

    /**
     * Counts cards whose futuredays is exactly 1, capped at the daily question limit when one is
     * set. Without a profile it returns 0.
     */
    public long getCardCountTomorrow(){
        Timber.d("*** SQL-EXEC: getCardCountTomorrow");
        UserProfile up = Prefs.getProfile(context);

        if (up == null) {
            return 0;
        }

        int questionsPerDay = up.questionsPerDay;
        long cardCount = 0;

        String sql = "SELECT ((CASE WHEN knownInPlannedRow=0 THEN 1" +
                " WHEN knownInPlannedRow=1 THEN " + up.firstAddition    + " WHEN knownInPlannedRow=2 THEN " + up.secondAddition + " WHEN knownInPlannedRow=3 THEN " + up.thirdAddition
                + " WHEN knownInPlannedRow=4 THEN " + up.fourthAddition + " WHEN knownInPlannedRow=5 THEN " + up.fifthAddition  + " WHEN knownInPlannedRow=6 THEN " + up.sixthAddition
                + " WHEN knownInPlannedRow=7 THEN " + up.seventhAddition + " WHEN knownInPlannedRow=8 THEN " + up.eighthAddition + " WHEN knownInPlannedRow=9 THEN " + up.ninthAddition
                + " ELSE " + up.tenthAddition
                + " END) + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime')))"
                + " AS futuredays FROM cards"
                + " WHERE futuredays=1 "
                + " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) "
                + "AND selectedForLearning=1 "
                + "AND deleted=0 "
                + "GROUP BY cards.cardNbr;";
        Cursor c = database.rawQuery(sql, null);
        cardCount = c.getCount();
        c.close();

        // if number of cards is more than questionsPerDay, set it to questionsPerDay
        if (questionsPerDay > 0 ) {
            cardCount = Math.min(questionsPerDay, cardCount);
        }

        return cardCount;
    }

    /**
     * Builds a fingerprint of study progress. Each non-deleted card contributes 'cardNbr:level',
     * the entries are joined by commas in numeric card order, and the string is hashed with
     * TXTUtil.md5. Cards 7 at level 2 and 12 with no level give '7:2,12:0' before hashing.
     */
    public String getChecksumOfLocalCards(){
        Timber.d("*** SQL-EXEC: getChecksumOfLocalCards");
        String sql = "SELECT cardNbr, knownInPlannedRow, lastPlannedPlayedTs "
                + "FROM cards "
                + "WHERE deleted=0 "
                + "ORDER BY cast(cardNbr as int) ASC;";
        Cursor c = database.rawQuery(sql, null);
        StringBuffer checksumInput = new StringBuffer();
        // Set after the first entry is written, so a comma is written only before the entries that
        // follow.
        boolean first = false;

        while (c.moveToNext()) {
            if (first)
                checksumInput.append(",");

            checksumInput.append(c.getString(c.getColumnIndex("cardNbr")));

            checksumInput.append(":");

            String knownInPlannedRow = c.getString(c.getColumnIndex("knownInPlannedRow"));
            // A missing level counts as 0, so a card without a level and a card at level 0 hash
            // alike.
            if (knownInPlannedRow == null || knownInPlannedRow.equals("null"))
                knownInPlannedRow = "0";

            checksumInput.append(knownInPlannedRow);

            first = true;
        }
        c.close();

        String md5String = TXTUtil.md5(checksumInput.toString());
        Timber.d("Local hash: " + md5String);

        return md5String;
    }

    /**
     * Returns the recorded answer events, oldest first, as JSON objects with the card number, the
     * time and a known flag.
     */
    public JsonArray getSyncItems(){
        Timber.d("*** SQL-EXEC: getSyncItems");
        JsonArray syncItems = new JsonArray();

        Cursor cursor = database.query("syncdata", null, null, null, null, null, "dateTimeOfQuery ASC");

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                JsonObject o = new JsonObject();

                o.addProperty("cardNbr", cursor.getString(cursor.getColumnIndex("cardNbr")));
                o.addProperty("dateTimeOfQuery", cursor.getString(cursor.getColumnIndex("dateTimeOfQuery")));
                o.addProperty("known", intToBool(cursor.getInt(cursor.getColumnIndex("known"))));

                syncItems.add(o);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return syncItems;
    }

    /**
     * Returns the numbers of soft-deleted cards as JSON numbers, read with getLong.
     */
    public JsonArray getDeletedCards() {
        Cursor cursor = database.query("cards", null, "deleted=1", null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found deleted cards on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            array.add(new JsonPrimitive(cursor.getLong(cursor.getColumnIndex("cardNbr"))));
        }
        cursor.close();

        return  array;
    }

    /**
     * Returns the ids of category rows marked deleted, read as numbers like the deleted cards.
     */
    public JsonArray getDeletedCategories() {
        String categoryCondition = "deleted=1";
        Cursor cursor = database.query("cats", null, categoryCondition, null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found deleted cats on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            array.add(new JsonPrimitive(cursor.getLong(cursor.getColumnIndex("categoryId"))));
        }
        cursor.close();

        return array;
    }

    /**
     * Returns the numbers of boxes marked deleted by deleteBox.
     */
    public JsonArray getDeletedBoxes() {
        JsonArray array = new JsonArray();
        Cursor cursor = database.query("cardboxes", null, "deleted=1", null, null, null, null);
        Timber.d("found deleted boxes on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            array.add(new JsonPrimitive(cursor.getLong(cursor.getColumnIndex("cardBoxNbr"))));
        }
        cursor.close();
        return array;
    }

    /**
     * Returns cards created on the device, whose numbers start with 'client' followed by at least
     * one character, since the underscore is a single-character LIKE wildcard. Each card goes out
     * with its relations and with selectedForLearning forced to true.
     */
    public JsonArray getNewCards() {
        Cursor cursor = database.query("cards", null, "cardNbr LIKE 'client_%'", null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found new cards on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            Card card = cursor2Card(cursor, true);
            card.selectedForLearning = true;
            array.add(cardToJson(card));
        }
        cursor.close();

        return  array;
    }

    public JsonArray getUpdatedCards(){
        // get only cards that have been updated and already exist on the server
        String where = "updated=1 AND NOT cardNbr LIKE 'client_%'";
        // Client-created cards are excluded here because getNewCards already reports them.
        Cursor cursor = database.query("cards", null, where, null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found updated cards on client side: " + cursor.getCount());

        while (cursor.moveToNext()) {
            Card card = cursor2Card(cursor, true);
            array.add(cardToJson(card));
        }
        cursor.close();

        return  array;
    }

    /**
     * Only box-level category rows, with no card number, a non-zero id and the updated mark, are
     * reported. Card links are sent inside each card by cardToJson.
     */
    public JsonArray getUpdatedCategories() {
        String categoryCondition = "updated=1 "
                + "AND (cardNbr=0 OR cardNbr IS null)"
                + " AND categoryId != 0";

        Cursor cursor = database.query("cats", null, categoryCondition, null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found updated cats on client side: " + cursor.getCount());

        while (cursor.moveToNext()) {
            Category category = cursor2Category(cursor);
            array.add(categoryToJson(category));
        }
        cursor.close();

        return  array;
    }

    /**
     * Returns category rows whose id starts with 'client' and at least one more character, in the
     * same JSON shape as updated categories.
     */
    public JsonArray getNewCategories() {
        String categoryCondition = "categoryId LIKE 'client_%'";
        Cursor cursor = database.query("cats", null, categoryCondition, null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found new cats on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            Category category = cursor2Category(cursor);
            array.add(categoryToJson(category));
        }
        cursor.close();

        return  array;
    }

    /**
     * Returns boxes created on the device, matched by the 'client_box' prefix. Besides their own
     * fields and categories, fixed learning defaults are sent with each box.
     */
    public JsonArray getNewBoxes() {
        Cursor cursor = database.query("cardboxes", null, "cardBoxNbr LIKE 'client_box%'", null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found new boxes on client side: " + cursor.getCount());

        while (cursor.moveToNext()) {
            CardBox box = cursor2Box(cursor);
            JsonObject jsonBox = new JsonObject();
            jsonBox.addProperty("cardBoxDescription", StringEscapeUtils.escapeJson(box.cardBoxDescriptionMobile));
            jsonBox.addProperty("cardBoxName", StringEscapeUtils.escapeJson(box.cardBoxName));

            // The local number goes out as cardBoxNbr_tmp because no server number exists yet for
            // this box.
            jsonBox.addProperty("cardBoxNbr_tmp", box.cardBoxNbr);

            jsonBox.addProperty("created", Long.valueOf(box.created));

            JsonArray jsonCategories = getBoxCategoriesAsJson(box.cardBoxNbr);
            jsonBox.add("categories", jsonCategories);

            jsonBox.addProperty("learningCompareAutomatically", false);
            jsonBox.addProperty("learningFlipSides", false);
            jsonBox.addProperty("learningMchoiceRandom", false);
            jsonBox.addProperty("learningMode", "leitner");
            jsonBox.addProperty("learningOrder", "fixed");

            jsonBox.addProperty("editOption", box.editOption);
            jsonBox.addProperty("addOption", box.addOption);
            jsonBox.addProperty("inviteOption", box.inviteOption);
            jsonBox.addProperty("applyOption", box.applyOption);
            jsonBox.addProperty("viewOption", box.viewOption);
            jsonBox.addProperty("questionLanguage", box.questionLanguage);
            jsonBox.addProperty("answerLanguage", box.answerLanguage);
            jsonBox.addProperty("folderKey", box.folderKey);

            array.add(jsonBox);
        }
        cursor.close();

        return  array;
    }

    /**
     * Returns every box marked updated, including client-created ones, which are sent with
     * cardBoxNbr_tmp instead of cardBoxNbr.
     */
    public JsonArray getUpdatedBoxes() {
        Cursor cursor = database.query("cardboxes", null, "updated=1", null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found updated boxes on client side: " + cursor.getCount());

        while (cursor.moveToNext()) {
            CardBox box = cursor2Box(cursor);
            JsonObject jsonBox = new JsonObject();
            jsonBox.addProperty("cardBoxDescription", StringEscapeUtils.escapeJson(box.cardBoxDescriptionMobile));
            jsonBox.addProperty("cardBoxName", StringEscapeUtils.escapeJson(box.cardBoxName));

            if (box.cardBoxNbr.startsWith("client")) {
                jsonBox.addProperty("cardBoxNbr_tmp", box.cardBoxNbr);
            }
            else {
                jsonBox.addProperty("cardBoxNbr", box.cardBoxNbr);
            }

            JsonArray jsonCategories = getBoxCategoriesAsJson(box.cardBoxNbr);
            jsonBox.add("categories", jsonCategories);

            jsonBox.addProperty("editOption", box.editOption);
            jsonBox.addProperty("inviteOption", box.inviteOption);
            jsonBox.addProperty("applyOption", box.applyOption);
            jsonBox.addProperty("viewOption", box.viewOption);
            jsonBox.addProperty("addOption", box.addOption);

            jsonBox.addProperty("learningCompareAutomatically", false);
            jsonBox.addProperty("learningFlipSides", true);
            jsonBox.addProperty("learningMchoiceRandom", true);
            jsonBox.addProperty("learningMode", "leitner");
            jsonBox.addProperty("learningOrder", "random");
            jsonBox.addProperty("questionLanguage", box.questionLanguage);
            jsonBox.addProperty("answerLanguage", box.answerLanguage);
            jsonBox.addProperty("folderKey", box.folderKey);

            array.add(jsonBox);
        }
        cursor.close();

        return  array;
    }

    /**
     * Inserts one cats row. It is a box-level category or a card link depending on which number is
     * passed. The updated column receives fromServer as given, and the boolean undeletable is
     * stored by ContentValues as 1 or 0.
     */
    public void addCategory(String categoryId, String categoryName, boolean preselected, String cardBoxNbr, String cardNbr, int fromServer, long created, boolean undeletable) {
        ContentValues cv = new ContentValues();
        cv.put("categoryId", categoryId);
        cv.put("categoryName", categoryName);
        cv.put("updated", fromServer);
        cv.put("preselected", boolToInt(preselected));
        cv.put("cardBoxNbr", cardBoxNbr);
        cv.put("cardNbr", cardNbr);
        cv.put("created", created);
        cv.put("undeletable", undeletable);
        database.insert("cats", null, cv);
        Prefs.setNeedsRefresh(context, true);
    }

    /**
     * Inserts one answer row without a box number or an updated mark. The refresh flag is raised
     * only when fromServer is non-zero.
     */
    public void addMultipleChoice(String answer, boolean correct, String cardNbr, int answerNbr, int fromServer) {
        ContentValues cv = new ContentValues();
        cv.put("answer", answer);
        cv.put("correct", correct);
        cv.put("cardNbr", cardNbr);
        cv.put("answerNbr", answerNbr);
        database.insert("mchoice", null, cv);
        if (fromServer != 0)
            Prefs.setNeedsRefresh(context, true);
    }

    /**
     * Queues one answer event for upload and raises the refresh flag.
     */
    public void addSyncItem(SyncItem item){
        Timber.d("*** SQL-EXEC: addSyncItem");
        ContentValues cv = new ContentValues();
        cv.put("cardNbr", item.cardNbr);
        cv.put("known", boolToInt(item.known));
        cv.put("dateTimeOfQuery", item.dateTimeOfQuery);
        Prefs.setNeedsRefresh(context, true);
        database.insert("syncdata", null, cv);
    }

    public void clearSyncItems(){
        database.delete("syncdata", null, null);
    }

    /**
     * Runs all ten pending-change queries, each building its JSON in full, and returns true if any
     * of them is non-empty.
     */
    public boolean areThereUnsyncedElements(){
        // checks whether any element still needs to be synced
        boolean res = false;
        if(getSyncItems().size() > 0) res = true;
        if(getNewBoxes().size() > 0) res = true;
        if(getUpdatedBoxes().size() > 0) res = true;
        if(getDeletedBoxes().size() > 0) res = true;
        if(getNewCards().size() > 0) res = true;
        if(getUpdatedCards().size() > 0) res = true;
        if(getDeletedCards().size() > 0) res = true;
        if(getNewCategories().size() > 0) res = true;
        if(getUpdatedCategories().size() > 0) res = true;
        if(getDeletedCategories().size() > 0) res = true;
        return res;
    }

    /**
     * Physically removes the boxes and cards marked deleted and returns the total number of rows
     * removed.
     */
    public int cleanDeletedItems(){
        int retVal = 0;
        retVal += database.delete("cardboxes", "deleted=1", null);
        retVal += database.delete("cards", "deleted=1", null);
        return retVal;
    }

    /**
     * Clears the updated marks in boxes, cards, categories and answers, and returns the total
     * number of rows changed.
     */
    public int cleanUpdatedItems(){
        ContentValues cv = new ContentValues();
        int retVal = 0;
        cv.put("updated", 0);
        retVal += database.update("cardboxes", cv, "updated=1", null);
        retVal += database.update("cards", cv, "updated=1", null);
        retVal += database.update("cats", cv, "updated=1", null);
        retVal += database.update("mchoice", cv, "updated=1", null);

        return retVal;
    }

    /**
     * Maps a cards row to a Card. The cursor must hold every cards column, as SELECT cards.* or
     * query("cards", null, ...) provides. With withRelations, categories and keywords cost two
     * extra queries per card.
     */
    public Card cursor2Card(Cursor cursor, boolean withRelations){
        Card card = new Card();
        card.answer = cursor.getString(cursor.getColumnIndex("answer"));
        card.answerPureText = cursor.getString(cursor.getColumnIndex("answerPureText"));
        card.questionPureText = cursor.getString(cursor.getColumnIndex("questionPureText"));

        card.answerImage = cursor.getString(cursor.getColumnIndex("answerImage"));
        card.answerSound = cursor.getString(cursor.getColumnIndex("answerSound"));

        card.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
        card.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));

        card.orderIndex = cursor.getInt(cursor.getColumnIndex("orderIndex"));
        card.copyOf = cursor.getString(cursor.getColumnIndex("copyOf"));
        card.created = cursor.getLong(cursor.getColumnIndex("created"));
        card.daystowait = cursor.getInt(cursor.getColumnIndex("daystowait"));
        card.delay = cursor.getInt(cursor.getColumnIndex("delay"));
        card.favorite = intToBool(cursor.getInt(cursor.getColumnIndex("favorite")));
        card.deleted = intToBool(cursor.getInt(cursor.getColumnIndex("deleted")));
        card.knownInPlannedRow = cursor.getInt(cursor.getColumnIndex("knownInPlannedRow"));
        card.knownInRow = cursor.getInt(cursor.getColumnIndex("knownInRow"));
        card.lastPlayed = cursor.getString(cursor.getColumnIndex("lastPlayed"));
        card.lastTimeKnown = cursor.getString(cursor.getColumnIndex("lastTimeKnown"));
        card.lastPlannedPlayed = cursor.getString(cursor.getColumnIndex("lastPlannedPlayed"));
        card.lastPlannedPlayedTs = cursor.getInt(cursor.getColumnIndex("lastPlannedPlayedTs"));
        card.repetition = cursor.getInt(cursor.getColumnIndex("repetition"));

        card.multipleChoice = intToBool(cursor.getInt(cursor.getColumnIndex("multipleChoice")));
        String choices = cursor.getString(cursor.getColumnIndex("multipleChoiceAnswers"));
        card.multipleChoiceAnswers = parseMultipleChoiceAnswers(choices);

        card.question = cursor.getString(cursor.getColumnIndex("question"));
        card.questionImage = cursor.getString(cursor.getColumnIndex("questionImage"));
        card.questionSound = cursor.getString(cursor.getColumnIndex("questionSound"));
        card.selectedForLearning = intToBool(cursor.getInt(cursor.getColumnIndex("selectedForLearning")));
        card.timesKnown = cursor.getInt(cursor.getColumnIndex("timesKnown"));
        card.timesNotKnown = cursor.getInt(cursor.getColumnIndex("timesNotKnown"));

        card.latitude  = cursor.getString(cursor.getColumnIndex("latitude"));
        card.longitude  = cursor.getString(cursor.getColumnIndex("longitude"));

        if (withRelations) {
            card.categories = getCardCategories(card.cardNbr);
            card.keywords = getAllKeywordsOfCard(card.cardNbr);
        }

        return card;
    }

    public void open(){
        database = getWritableDatabase();
        Cursor pragma = database.rawQuery("pragma journal_mode=TRUNCATE;", null);
        pragma.moveToFirst();
        pragma.close();
    }

    /**
     * Removes cards whose box row no longer exists. Their category, answer and keyword rows are
     * left in place.
     */
    public void deleteCardsOfNonpresentBoxes(){
        database.execSQL("DELETE FROM cards WHERE cardBoxNbr" +
                " NOT IN (SELECT cardBoxNbr FROM cardboxes);");
    }


    /**
     * Finds keywords without any card link through a LEFT JOIN that leaves cardNbr NULL, then
     * deletes them inside one transaction on the singleton.
     */
    public void deleteUnusedKeywords() {
        Cursor cursor = database.rawQuery("SELECT * FROM keywords LEFT JOIN card_has_keyword ON keywords.keywordNbr=card_has_keyword.keywordNbr " +
                " WHERE card_has_keyword.cardNbr IS null", null);
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            ArrayList<String> ids = new ArrayList<>();
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
                ids.add(keywordNbr);
            } while(cursor.moveToNext());
            getInstance(context).beginTransaction();
            for(String id : ids) {
                database.delete("keywords", "keywordNbr=" + id, null);
            }
            // setTransactionSuccessful must come before endTransaction, or the deletions are
            // rolled back.
            getInstance(context).setTransactionSuccessful();
            getInstance(context).endTransaction();
        }
        if(cursor != null)
            cursor.close();
    }

    /**
     * Returns the distinct keyword texts linked to cards of one box, or of all boxes when the box
     * number is null, empty or '0'.
     */
    public Keyword[] getAllKeywordsOfCardBox(String cardBoxNbr) {
        ArrayList<Keyword> list = new ArrayList<>();
        String sql = "SELECT keywords.keywordNbr, keywords.keywordText" +
                " FROM card_has_keyword INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr ";

        if(cardBoxNbr != null && !cardBoxNbr.equals("") && !cardBoxNbr.equals("0"))
            sql += " WHERE card_has_keyword.cardBoxNbr=" + cardBoxNbr + " GROUP BY keywords.keywordText";
        else
            sql += " GROUP BY keywords.keywordText";

        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
                String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
                list.add(new Keyword(keywordNbr, keywordText));
            } while(cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();
        return list.toArray(new Keyword[list.size()]);
    }


    /**
     * For each keyword, upserts the keyword row with its text converted from HTML, then inserts a
     * link row for the card and its box.
     */
    public void saveKeywordAssocsOfCard(String cardNbr, String cardBoxNbr, Keyword[] keywords){
        for(Keyword keyword : keywords) {
            // set the keywords to the DB
            Timber.d("### Saving keyword: " + keyword.keywordText);
            Timber.d("### Saving keywordNbr: " + keyword.keywordNbr);

            ContentValues values = new ContentValues();
            values.put("keywordNbr", keyword.keywordNbr);
            values.put("keywordText", TXTUtil.fromHtml(keyword.keywordText).toString());

            // CONFLICT_REPLACE deletes any existing row that clashes on keywordNbr or keywordText
            // before inserting, so the latest text stored for a number wins.
            database.insertWithOnConflict("keywords", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // create the relation of the current card and the respective keyword
            ContentValues values2 = new ContentValues();
            values2.put("cardNbr", cardNbr);
            values2.put("cardboxNbr", cardBoxNbr);
            values2.put("keywordNbr", keyword.keywordNbr);

            database.insert("card_has_keyword", null, values2);
        }
    }

    public Keyword[] getAllKeywords() {
        ArrayList<Keyword> list = new ArrayList<>();
        Cursor cursor = database.query("keywords",
                new String[]{"keywordNbr", "keywordText"}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
                String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
                list.add(new Keyword(keywordNbr, keywordText));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return list.toArray(new Keyword[list.size()]);
    }

    /**
     * A null, empty or '0' card number returns an empty list without querying.
     */
    public ArrayList<Keyword> getAllKeywordsOfCard(String cardNbr) {
        ArrayList<Keyword> list = new ArrayList<>();
        if (cardNbr != null && !cardNbr.equals("") && !cardNbr.equals("0")) {
            String sql = "SELECT keywords.keywordNbr, keywords.keywordText "
                    + " FROM card_has_keyword INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr "
                    + " WHERE card_has_keyword.cardNbr=? GROUP BY keywords.keywordText";
            Cursor cursor = database.rawQuery(sql, new String[] { cardNbr });
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
                    String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
                    Keyword keyword = new Keyword(keywordNbr, keywordText);
                    list.add(keyword);
                } while (cursor.moveToNext());
            }
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Reads a card's answers from mchoice. shuffle orders them with RANDOM(), otherwise the order
     * is whatever SQLite returns.
     */
    public ArrayList<MultipleChoice> getMultipleChoiceAnswers(String cardNbr, boolean shuffle) {
        Timber.d("*** SQL-EXEC: getMultipleChoiceAnswers");
        ArrayList<MultipleChoice> list = new ArrayList<>();

        String random = shuffle ? " ORDER BY RANDOM() " : "";

        String sql = "SELECT DISTINCT answerNbr, * FROM mchoice WHERE cardNbr"
                + "=" + "'" + cardNbr + "'" + random;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
            do {
                MultipleChoice multipleChoice = cursor2MultipleChoice(cursor);
                list.add(multipleChoice);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Collects local sound file names referenced by <source> tags in each card's question and
     * answer, after TXTUtil.replaceRemoteSounds. Only names for which FileHelper finds a local
     * file are returned, in card order with question before answer.
     */
    public String[] getAllMP3sOfCardbox(String cardBoxNbr){
        ArrayList<String> urls = new ArrayList<String>();
        String sql = "SELECT cards.* FROM cards"
                + " WHERE cards.cardBoxNbr=" + "'" + cardBoxNbr + "'"
                + " ORDER BY orderIndex ASC";

        Cursor cursor = database.rawQuery(sql, null);

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            Environment.getExternalStorageDirectory();
            FileHelper.getStorageDir(BelvifenApplication.getContext());

            do {
                Card card = cursor2Card(cursor, true);

                Document doc = Jsoup.parse(TXTUtil.replaceRemoteSounds(card.question));
                Elements sources = doc.getElementsByTag("source");

                for (Element source : sources) {
                    String src = source.attr("src");
                    source.attr("id", src);

                    String dirty_filename = FileHelper.getFileName(src);
                    // Files that are not stored locally are skipped, so the array lists only
                    // playable local names.
                    if (FileHelper.fileExistsLocally(dirty_filename)){
                        urls.add(dirty_filename);
                    }

                }

                doc = Jsoup.parse(TXTUtil.replaceRemoteSounds(card.answer));
                sources = doc.getElementsByTag("source");

                for (Element source : sources) {
                    String src = source.attr("src");
                    source.attr("id", src);

                    String dirty_filename = FileHelper.getFileName(src);

                    if (FileHelper.fileExistsLocally(dirty_filename)){
                        urls.add(dirty_filename);
                    }
                }


            } while (cursor.moveToNext());
        }
        cursor.close();
        return urls.toArray(new String[urls.size()]);
    }

    /**
     * Returns answers whose image flag is 0 or NULL. If the SQLiteException message says the
     * mchoice table is missing, the table is created and an empty list is returned.
     */
    public ArrayList<MultipleChoice> getMChoicesWithoutOfflineImages(){
        Timber.d("*** SQL-EXEC: getMChoicesWithoutOfflineImages");

        ArrayList<MultipleChoice> mchoices = new ArrayList<>();

        try {
            Cursor cursor = database.query("mchoice", null, "allImagesDownloaded=0 OR allImagesDownloaded IS null", null, null, null, null);

            Timber.d("found cards with online-images: " + cursor.getCount());

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    MultipleChoice mchoice = new MultipleChoice();
                    mchoice.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    mchoice.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));
                    mchoice.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
                    mchoice.text = cursor.getString(cursor.getColumnIndex("answer"));

                    mchoices.add(mchoice);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLiteException error) {
            if(error.getMessage().startsWith("no such table")) {
                createMultipleChoiceTable(database);
            }
        }
        return mchoices;
    }

    /**
     * Returns the card with its relations, or null when no row has that number.
     */
    public Card getCardById(String cardNbr){
        Cursor cursor = database.query("cards", null, "cardNbr='" + cardNbr + "'", null, null, null, null, "1");

        Card card = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                card = cursor2Card(cursor, true);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return card;
    }

    /**
     * Applies one where clause to cats, mchoice, card_has_keyword and cards, so it may only use
     * columns all four tables share, such as cardNbr. The links are deleted first, then the card.
     * Returns the number of card rows deleted.
     */
    public int deleteCardHard(String where, String[] whereArgs) {

        // delete category relations
        database.delete("cats", where, whereArgs);

        // delete mc relations
        database.delete("mchoice", where, whereArgs);

        // delete keyword relations
        database.delete("card_has_keyword", where, whereArgs);

        // delete card
        return database.delete("cards", where, whereArgs);
    }

    /**
     * Counts the cards linked to a category. The IN subquery counts each card once even when it
     * has several rows for the same id.
     */
    public long getCategoryCardCount(String categoryId) {
        long categoryCardCount;
        String sqlCatDetails;

        if (categoryId.equals("0")) {

            sqlCatDetails =  "SELECT cards.cardNbr FROM cards WHERE cards.cardNbr IN (" +
                    "SELECT cats.cardNbr FROM cats WHERE cats.categoryId=" +  "'" + categoryId + "'" +
                    " AND cats.cardNbr=cards.cardNbr);";

            Cursor cur1 =  database.rawQuery(sqlCatDetails, null);

            categoryCardCount = cur1.getCount();
            cur1.close();
        }

        else{

            sqlCatDetails =  "SELECT cards.cardNbr FROM cards WHERE cards.cardNbr IN (" +
                    "SELECT cats.cardNbr FROM cats WHERE cats.categoryId=" + "'" + categoryId + "'" +
                    " AND cats.cardNbr=cards.cardNbr);";

            Cursor cur1 =  database.rawQuery(sqlCatDetails, null);
            categoryCardCount = cur1.getCount();
            cur1.close();
        }

        return categoryCardCount;
    }

    /**
     * Plain insert. A second folder with the same key is rejected by foldersIdx, and insert
     * returns -1 without throwing.
     */
    public void addFolder(Folder folder){
        ContentValues cv = new ContentValues();
        cv.put("folderKey", folder.folderKey);
        cv.put("folderName", TXTUtil.fromHtml(folder.folderName).toString());
        cv.put("negativeScores", folder.negativeScores);
        cv.put("pointsToPass", folder.pointsToPass);
        cv.put("numOfCardsInExam", folder.numOfCardsInExam);
        cv.put("undeletable", folder.undeletable);
        cv.put("rentedUntil", folder.rentedUntil);
        database.insert("folders", null, cv);
    }

    public int deleteFolder(String folderKey){
        ContentValues cv = new ContentValues();
        return database.delete("folders", "folderKey=" + folderKey, null);
    }

    public void deleteFolders() {
        database.delete("folders", null, null);
    }

    /**
     * Reads only key, name and rentedUntil, so the other Folder fields keep their defaults. Query
     * errors give an empty list.
     */
    public ArrayList<Folder> getFolders(){
        ArrayList<Folder> folders = new ArrayList<Folder>();
        try {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT folderKey, folderName, rentedUntil FROM folders ORDER BY folderName ASC", null);
            }
            catch (SQLiteException e){
            }

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    Folder f = new Folder();
                    f.folderKey = cursor.getString(cursor.getColumnIndex("folderKey"));
                    f.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
                    f.rentedUntil = cursor.getInt(cursor.getColumnIndex("rentedUntil"));
                    folders.add(f);

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e1) {

        }
        return folders;
    }

    /**
     * Reads every stored folder column and turns the flag columns into booleans with == 1. Returns
     * null when the key is unknown.
     */
    public Folder getFolder(int folderKey){
        Cursor cursor = database.query("folders", new String[] {
                "folderKey",
                "folderName",
                "negativeScores",
                "pointsToPass",
                "numOfCardsInExam",
                "undeletable",
                "rentedUntil"
        }, "folderKey=" + "'" + folderKey + "'", null, null, null, null, "1");
        Folder folder = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            folder = new Folder();
            do {
                folder.folderKey = cursor.getString(cursor.getColumnIndex("folderKey"));
                folder.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
                folder.negativeScores = cursor.getInt(cursor.getColumnIndex("negativeScores")) == 1;
                folder.pointsToPass = cursor.getInt(cursor.getColumnIndex("pointsToPass"));
                folder.numOfCardsInExam = cursor.getInt(cursor.getColumnIndex("numOfCardsInExam"));
                folder.undeletable = cursor.getInt(cursor.getColumnIndex("undeletable")) == 1;
                folder.rentedUntil = cursor.getInt(cursor.getColumnIndex("rentedUntil"));

            } while (cursor.moveToNext());
        }
        cursor.close();
        return folder;
    }

    /**
     * Converts a boolean to 1 or 0 for the INT columns.
     */
    private int boolToInt(boolean b){
        return b ? 1 : 0;
    }

    /**
     * Only 1 is true. Any other stored value, including NULL read as 0, is false.
     */
    private boolean intToBool(int i){
        return i == 1 ? true : false;
    }

    /**
     * Maps a cats row. The undeletable and updated columns are not read.
     */
    private Category cursor2Category(Cursor cursor) {
        Category c = new Category();
        c.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
        c.categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
        String categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
        c.categoryName = categoryName;
        c.preselected = intToBool(cursor.getInt(cursor.getColumnIndex("preselected")));
        c.created = cursor.getLong(cursor.getColumnIndex("created"));
        return c;
    }

    /**
     * Maps an mchoice row to its correct flag, text and answer number. The row id and card number
     * are not set.
     */
    private MultipleChoice cursor2MultipleChoice(Cursor cursor){
        MultipleChoice multipleChoice = new MultipleChoice();
        multipleChoice.correct = intToBool(cursor.getInt(cursor.getColumnIndex("correct")));
        multipleChoice.text = cursor.getString(cursor.getColumnIndex("answer"));
        multipleChoice.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));
        return multipleChoice;
    }

    /**
     * Needs a full cardboxes row and loads the categories with a separate query for each box it
     * maps.
     */
    public CardBox cursor2Box(Cursor cursor){
        CardBox cardBox = new CardBox();
        cardBox.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
        cardBox.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
        cardBox.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
        cardBox.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
        cardBox.folderName= cursor.getString(cursor.getColumnIndex("folderName"));
        cardBox.merchantKey = cursor.getInt(cursor.getColumnIndex("merchantKey"));
        cardBox.bought = intToBool(cursor.getInt(cursor.getColumnIndex("bought")));
        cardBox.merchantName = cursor.getString(cursor.getColumnIndex("merchantName"));
        cardBox.categories = getBoxCategories(cardBox.cardBoxNbr);
        cardBox.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));
        cardBox.numOfLearners = cursor.getInt(cursor.getColumnIndex("numOfLearners"));
        cardBox.vendorKey = cursor.getInt(cursor.getColumnIndex("vendorId"));
        cardBox.vendorName = cursor.getString(cursor.getColumnIndex("vendorName"));
        cardBox.creatorId = cursor.getInt(cursor.getColumnIndex("creatorId"));
        cardBox.editOption = cursor.getString(cursor.getColumnIndex("editOption"));
        cardBox.addOption = cursor.getString(cursor.getColumnIndex("addOption"));
        cardBox.viewOption = cursor.getString(cursor.getColumnIndex("viewOption"));
        cardBox.inviteOption = cursor.getString(cursor.getColumnIndex("inviteOption"));
        cardBox.applyOption = cursor.getString(cursor.getColumnIndex("applyOption"));
        cardBox.editAllowed = cursor.getInt(cursor.getColumnIndex("editAllowed")) == 1;
        cardBox.addAllowed = cursor.getInt(cursor.getColumnIndex("addAllowed")) == 1;
        cardBox.inviteAllowed = cursor.getInt(cursor.getColumnIndex("inviteAllowed")) == 1;
        cardBox.questionLanguage = cursor.getString(cursor.getColumnIndex("questionLanguage"));
        cardBox.answerLanguage = cursor.getString(cursor.getColumnIndex("answerLanguage"));
        cardBox.created = cursor.getInt(cursor.getColumnIndex("created"));
        cardBox.creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
        cardBox.forceSingleChoice = cursor.getInt(cursor.getColumnIndex("forceSingleChoice")) == 1;
        cardBox.secondsPerCard = cursor.getInt(cursor.getColumnIndex("secondsPerCard"));
        cardBox.numOfLearned = cursor.getInt(cursor.getColumnIndex("numOfLearned"));
        return cardBox;
    }

    /**
     * Client-created card numbers go out as cardNbr_tmp. Categories are re-read from cats, and the
     * answers are re-read from the mchoice table, replacing the list taken from the JSON column
     * before it is serialized.
     */
    private JsonObject cardToJson(Card card) {
        JsonObject jsonCard = new JsonObject();

        jsonCard.addProperty("answer", StringEscapeUtils.escapeJson(card.answer));
        jsonCard.addProperty("cardBoxNbr", card.cardBoxNbr);

        if (card.cardNbr.startsWith("client_")) {
            jsonCard.addProperty("cardNbr_tmp", card.cardNbr);
        }
        else {
            jsonCard.addProperty("cardNbr", card.cardNbr);
        }

        JsonArray jsonCatArray = getCardCategories2Server(card.cardNbr);
        jsonCard.add("categories", jsonCatArray);

        JsonArray jsonKeywordArray = getKeywordsJson(card.keywords);
        jsonCard.add("keywords", jsonKeywordArray);
        jsonCard.addProperty("multipleChoice", card.multipleChoice);
        jsonCard.addProperty("favorite", card.favorite);
        // reload the mc answers from the database
        card.multipleChoiceAnswers = getMultipleChoiceAnswers(card.cardNbr, false);
        JsonArray jsonMCArray = card.multipleChoiceAnswersAsJSONString();
        jsonCard.add("multipleChoiceAnswers", jsonMCArray);
        jsonCard.addProperty("orderIndex", Long.valueOf(card.orderIndex));
        jsonCard.addProperty("question", StringEscapeUtils.escapeJson(card.question));
        jsonCard.addProperty("selectedForLearning", card.selectedForLearning);
        jsonCard.addProperty("created", card.created);
        jsonCard.addProperty("latitude", card.latitude);
        jsonCard.addProperty("longitude", card.longitude);
        return jsonCard;
    }

    /**
     * Client-created ids go out as categoryId_tmp, and the name is escaped with escapeJson.
     */
    private JsonObject categoryToJson(Category category) {
        JsonObject jsonCategory = new JsonObject();
        jsonCategory.addProperty("cardBoxNbr", category.cardBoxNbr);
        if (category.categoryId.startsWith("client_")) {
            jsonCategory.addProperty("categoryId_tmp", category.categoryId);
        } else {
            jsonCategory.addProperty("categoryId", category.categoryId);
        }
        jsonCategory.addProperty("categoryName", StringEscapeUtils.escapeJson(category.categoryName));
        jsonCategory.addProperty("preselected", category.preselected);
        jsonCategory.addProperty("created", category.created);
        return jsonCategory;
    }

    /**
     * Must follow beginTransaction. endTransaction then commits. Without this call, endTransaction
     * rolls the work back.
     */
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * beginTransactionNonExclusive starts the transaction in IMMEDIATE mode. Every begin must be
     * matched by endTransaction.
     */
    public void beginTransaction() {
        database.beginTransactionNonExclusive();
    }

    /**
     * Returns every stored purchase as JSON for upload.
     */
    public JsonArray getOrders() {
        Cursor cursor = database.query("orders", null, null, null, null, null, null);
        JsonArray array = new JsonArray();
        Timber.d("found orders on client side: " + cursor.getCount());
        while (cursor.moveToNext()) {
            Order order = cursor2Order(cursor);
            array.add(orderToJson(order));
        }
        cursor.close();

        return  array;
    }

    private JsonObject orderToJson(Order order) {
        JsonObject jsonOrder = new JsonObject();
        jsonOrder.addProperty("orderId", order.orderId);
        jsonOrder.addProperty("productId", order.productId);
        jsonOrder.addProperty("purchaseData", order.purchaseData);
        jsonOrder.addProperty("purchaseSignature", order.purchaseSignature);
        return jsonOrder;
    }

    private Order cursor2Order(Cursor cursor) {
        Order order = new Order();

        order.orderId = cursor.getString(cursor.getColumnIndex("orderId"));
        order.productId = cursor.getString(cursor.getColumnIndex("productId"));
        order.purchaseData = cursor.getString(cursor.getColumnIndex("purchaseData"));
        order.purchaseSignature = cursor.getString(cursor.getColumnIndex("purchaseSignature"));
        return order;
    }

    /**
     * Stores one purchase record. The table has no unique index, so the same order can be stored
     * twice.
     */
    public void insertOrder(String orderId, String productId, String data, String signature) {
        ContentValues cv = new ContentValues();
        cv.put("orderId", orderId);
        cv.put("productId", productId);
        cv.put("purchaseData", data);
        cv.put("purchaseSignature", signature);

        database.insert("orders", null, cv);
    }

    /**
     * Removes one keyword from a box's audition filter. Box and keyword numbers are written into
     * the where clause as they are.
     */
    public void removeKeywordFromAudition(Keyword keyword, String cardBoxNbr) {
        database.delete("audition_has_keyword",
                "cardBoxNbr=" + cardBoxNbr + " AND keywordNbr=" + keyword.getKeywordNbr(), null);
    }

    /**
     * CONFLICT_IGNORE together with the unique pair index makes adding an existing keyword do
     * nothing.
     */
    public void addKeywordToAudition(Keyword keyword, String cardBoxNbr) {
        ContentValues cv = new ContentValues();
        cv.put("cardBoxNbr", cardBoxNbr);
        cv.put("keywordNbr", keyword.getKeywordNbr());
        database.insertWithOnConflict("audition_has_keyword", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * A null or empty box number reads the all-box audition stored under 0.
     */
    public Keyword[] getKeywordsOfAudition(String cardBoxNbr) {
        if(cardBoxNbr == null || cardBoxNbr.equals("")) {
            cardBoxNbr = "0";
        }
        ArrayList<Keyword> list = new ArrayList<>();
        String sql = "SELECT DISTINCT keywords.keywordNbr, keywords.keywordText "
                + " FROM audition_has_keyword INNER JOIN keywords ON audition_has_keyword.keywordNbr=keywords.keywordNbr "
                + " WHERE audition_has_keyword.cardBoxNbr=" + cardBoxNbr ;
        Cursor cursor = database.rawQuery(sql, null);
        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                String keywordNbr = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
                String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
                list.add(new Keyword(keywordNbr, keywordText));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return list.toArray(new Keyword[list.size()]);
    }

    /**
     * Returns null unless exactly one keyword has that text. The unique text index keeps the count
     * at 0 or 1.
     */
    public String getKeywordNbr(String keywordText) {
        String keywordNbr = null;
        Cursor cursor = database.query("keywords",
                new String[]{"keywordNbr", "keywordText"}, "keywordText=?", new String[]{String.valueOf(keywordText)}, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            keywordNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
        }
        cursor.close();
        return keywordNbr;
    }

    /**
     * Removes all keyword links of a card. The keyword rows stay until deleteUnusedKeywords runs.
     */
    public void deleteKeywordAssocsOfCard(String cardNbr) {
        String where = "cardNbr=?";
        String[] args = {cardNbr};
        database.delete("card_has_keyword", where, args);
    }

    /**
     * Builds a JSON array of the escaped keyword texts. The list must be non-null.
     */
    public JsonArray getKeywordsJson(ArrayList<Keyword> keywords) {
        JsonArray array = new JsonArray();
        for(Keyword keyword : keywords) {
            array.add(StringEscapeUtils.escapeJson(keyword.keywordText));
        }
        return array;
    }

    /**
     * Writes new values to one card without raising the refresh flag.
     */
    public void updateCardImageLink(ContentValues values, String cardNbr){
        database.update("cards", values, "cardNbr='" + cardNbr + "'", null);
    }

	/**
	 * An empty search string returns an empty array without querying. Otherwise each match is
	 * mapped without relations.
	 */
	public Card[] getCardsBySearchString(String cardBoxNbr, String searchStr) {
		Vector<Card> cards = new Vector<Card>();
		if(!searchStr.equals("")) {
			// set the card cursor to the active box
			Cursor c = getCardsCursorForBox(cardBoxNbr, searchStr);

			// build the cards.
			if(c != null && !c.isClosed() && c.getCount() > 0) {
				c.moveToFirst();
				do {
					Card card = DBHelper.getInstance(context).cursor2Card(c, false);
					cards.add(card);
				} while (c.moveToNext());
			}
			if(c != null && !c.isClosed()) {
				c.close();
			}
		}

		return cards.toArray(new Card[cards.size()]);
	}


    /**
     * Builds an inner join limited to the audition's keyword numbers, written unquoted into the IN
     * list. With no audition keywords it returns an empty string, so keyword mode adds no
     * restriction.
     */
    private String buildKeywordJoin(String cardBoxNbr) {
        StringBuffer sql = new StringBuffer();
        Keyword[] keywords = getKeywordsOfAudition(cardBoxNbr);
        if(keywords.length > 0) {
            sql.append(" INNER JOIN card_has_keyword ON cards.cardNbr=card_has_keyword.cardNbr ");
            sql.append(" AND card_has_keyword.keywordNbr IN (");
            int i = 0;
            for (Keyword keyword : keywords) {
                if (i != 0)
                    sql.append(",");
                sql.append(keyword.getKeywordNbr());
                i++;
            }
            sql.append(") "); // keywordnbr IN
        }
        return sql.toString();
    }

    // only cards that carry all keywords of the audition
    private String keywordHavingClause(String cardBoxNbr) {
        // Compares each card's distinct keyword count with the number of audition keywords. With
        // keywords 11 and 12, a card linked to both counts 2 and stays, while one linked only to
        // 11 counts 1 and is dropped.
        Keyword[] keywords = getKeywordsOfAudition(cardBoxNbr);
        String scount = "";
        if(keywords.length > 0)
            scount = " HAVING numOfKeywords=" + keywords.length;
        return scount;
    }

    /**
     * Supplies the column that keywordHavingClause refers to as numOfKeywords. It only works
     * together with the join from buildKeywordJoin.
     */
    private String keywordCountColumn() {
        return ", COUNT(DISTINCT card_has_keyword.keywordNbr) AS numOfKeywords";
    }
}
