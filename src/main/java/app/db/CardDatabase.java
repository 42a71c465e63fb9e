package app.db;

import timber.log.Timber;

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

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.Order;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.StudyOrder;
import com.belvifen.cards.model.SyncItem;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardsContract;
import com.belvifen.cards.util.CategoryComparator;
import com.belvifen.cards.util.HtmlUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

public class CardDatabase extends SQLiteOpenHelper {
	/**
	 * Process-wide helper created lazily by getInstance; all static helpers in this class reach
	 * the database through it.
	 */
	private static CardDatabase instance;
	// used to convert stored answer lists from json
	private static final Type multipleChoiceListType;
	/**
	 * One Gson instance is shared by all calls; it only turns the stored multipleChoiceAnswers
	 * JSON text into lists.
	 */
	private static final Gson gson;
	/**
	 * Assigned only by openWritableDatabase; until that call it is null, so every instance method
	 * that queries needs that call to have happened first.
	 */
	private SQLiteDatabase database;
	/**
	 * Used to read the saved profile and other preferences and to raise the sync-needed flag after
	 * writes.
	 */
	private Context context;

	static {
		// The empty anonymous TypeToken subclass keeps the generic type ArrayList<MultipleChoice>,
		// so Gson builds MultipleChoice objects instead of plain maps.
		multipleChoiceListType = new TypeToken<ArrayList<MultipleChoice>>() {
		}.getType();
		gson = new Gson();
	}

	private CardDatabase(Context context) {
		// Database file name and schema version; when this number rises Android calls onUpgrade
		// with the old number, and onUpgrade has steps up to 52, so a higher version also needs a
		// new onUpgrade branch and matching onCreate changes.
		super(context, "belvifenDB3", null, 52);
		this.context = context;
	}

	/**
	 * Synchronized so two threads calling at the same time cannot each create a helper; the
	 * application context is kept so the helper does not hold an activity.
	 */
	public static synchronized CardDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new CardDatabase(context.getApplicationContext());
		}
		if (instance.context == null) {
			instance = new CardDatabase(context);
		}

		return instance;
	}

	/**
	 * Returns -1 to mean "no daily limit" when there is no profile or questionsPerDay is 0 or
	 * less; otherwise the limit minus the cards whose lastPlayed date is today, never below 0.
	 * Example: limit 20 with 12 cards played today gives 8, and with 23 played gives 0.
	 */
	public int getRemainingQuestionsToday() {
		Timber.d("*** SQL-EXEC: getNumOfRemainingQuestionsToday");

		UserProfile profile = AppPrefs.getSavedProfile(context);
		int questionsPerDay = 0;

		if (profile != null) {
			questionsPerDay = profile.questionsPerDay;
		}

		// If there is a limit in the number of questions per day, we need to check
		// how many of those are remaining
		int remainingQuestions = -1;

		if (questionsPerDay > 0) {
			// Get cards that have been seen today
			Cursor cursor = database.rawQuery("SELECT cardNbr FROM cards WHERE date(lastPlayed) = date('now')", null);

			// cardNbr has a unique index, so the row count is the number of distinct cards played
			// today, not the number of answers.
			int questionsToday = cursor.getCount();
			cursor.close();

			remainingQuestions = questionsPerDay - questionsToday;
			remainingQuestions = Math.max(remainingQuestions, 0);
		}

		return remainingQuestions;
	}

	/**
	 * Counts first-time cards as those planned-played today that now have exactly one known or
	 * not-known answer. Example: newQuestionsPerDay 10 and 4 such cards give 6; if only 3 overall
	 * questions remain, the result drops to 3. With no new-card limit the value stays -1, because
	 * Math.min(-1, n) is still -1.
	 */
	public int getRemainingNewQuestionsToday() {
		Timber.d("*** SQL-EXEC: getNumOfRemainingNewQuestionsToday");

		UserProfile profile = AppPrefs.getSavedProfile(context);

		int newQuestionsPerDay = 0;

		if (profile != null) {
			newQuestionsPerDay = profile.newQuestionsPerDay;
		}

		// If there is a limit in the number of new questions per day, we need to
		// check how many of those are remaining
		int remainingQuestions = -1;

		if (newQuestionsPerDay > 0) {
			// Get cards that have been seen today for the first time
			Cursor cursor = database
					.rawQuery(
							"SELECT cardNbr FROM cards WHERE date(lastPlannedPlayed) = date('now') AND (timesKnown + timesNotKnown = 1)",
							null);

			int questionsToday = cursor.getCount();
			cursor.close();

			remainingQuestions = newQuestionsPerDay - questionsToday;
			remainingQuestions = Math.max(remainingQuestions, 0);
		}

		// This runs getRemainingQuestionsToday's own query; -1 from it means no overall limit, so
		// no cap is applied.
		int totalRemainingQuestions = getRemainingQuestionsToday();

		if (totalRemainingQuestions > -1) {
			remainingQuestions = Math.min(remainingQuestions, totalRemainingQuestions);
		}

		return remainingQuestions;
	}

	// SQL expression giving the number of days a card waits on its current level
	private static String getScheduleCaseSql(Context context) {
		// The profile values are written into the SQL as literals, so the returned text is only
		// valid for the profile saved when it was built.
		UserProfile profile = AppPrefs.getSavedProfile(context);
		boolean proActive = AppPrefs.isProActive(context);

		// Maps knownInPlannedRow to the days a card waits on its level: level 0 waits 1 day,
		// levels 1 to 9 use the profile's first to ninth addition and 10 or more use the tenth.
		// Example: level 3 with thirdAddition 7 gives 7; callers add the card's delay and subtract
		// the local days since the last planned play to get futuredays.
		String schedule = "(CASE WHEN knownInPlannedRow=0 THEN 1 "
				+ " WHEN knownInPlannedRow=1 THEN "
				+ profile.firstAddition
				+ " WHEN knownInPlannedRow=2 THEN "
				+ profile.secondAddition
				+ " WHEN knownInPlannedRow=3 THEN "
				+ profile.thirdAddition
				+ " WHEN knownInPlannedRow=4 THEN "
				+ profile.fourthAddition
				+ " WHEN knownInPlannedRow=5 THEN "
				+ profile.fifthAddition
				+ " WHEN knownInPlannedRow=6 THEN "
				+ profile.sixthAddition
				+ " WHEN knownInPlannedRow=7 THEN "
				+ profile.seventhAddition
				+ " WHEN knownInPlannedRow=8 THEN "
				+ profile.eighthAddition
				+ " WHEN knownInPlannedRow=9 THEN "
				+ profile.ninthAddition
				+ " ELSE "
				+ profile.tenthAddition + " END)";

		// With pro active, a box whose customScheduleActive column is true uses its own
		// firstAddition to tenthAddition columns and the others fall back to the profile literals;
		// every caller in this class joins cardboxes, which these column names need.
		if (proActive) {
			schedule = "(CASE WHEN knownInPlannedRow=0 THEN 1 "
					+ " WHEN knownInPlannedRow=1 THEN (CASE WHEN customScheduleActive THEN firstAddition ELSE "
					+ profile.firstAddition
					+ " END) "
					+ " WHEN knownInPlannedRow=2 THEN (CASE WHEN customScheduleActive THEN secondAddition ELSE "
					+ profile.secondAddition
					+ " END) "
					+ " WHEN knownInPlannedRow=3 THEN (CASE WHEN customScheduleActive THEN thirdAddition ELSE "
					+ profile.thirdAddition
					+ " END) "
					+ " WHEN knownInPlannedRow=4 THEN (CASE WHEN customScheduleActive THEN fourthAddition ELSE "
					+ profile.fourthAddition
					+ " END) "
					+ " WHEN knownInPlannedRow=5 THEN (CASE WHEN customScheduleActive THEN fifthAddition ELSE "
					+ profile.fifthAddition + " END) "
					+ " WHEN knownInPlannedRow=6 THEN (CASE WHEN customScheduleActive THEN sixthAddition ELSE "
					+ profile.sixthAddition
					+ " END) "
					+ " WHEN knownInPlannedRow=7 THEN (CASE WHEN customScheduleActive THEN seventhAddition ELSE "
					+ profile.seventhAddition
					+ " END) "
					+ " WHEN knownInPlannedRow=8 THEN (CASE WHEN customScheduleActive THEN eighthAddition ELSE "
					+ profile.eighthAddition + " END) "
					+ " WHEN knownInPlannedRow=9 THEN (CASE WHEN customScheduleActive THEN ninthAddition ELSE "
					+ profile.ninthAddition + " END) "
					+ " ELSE (CASE WHEN customScheduleActive THEN tenthAddition ELSE "
					+ profile.tenthAddition + " END) "
					+ " END)";
		}

		return schedule;
	}

	public void clearAudition() {
		database.delete("audition", "", null);
	}

	/**
	 * Removes cards whose cardBoxNbr has no row in cardboxes, for example after box rows were
	 * removed without their cards.
	 */
	public void deleteOrphanCards() {
		database.execSQL("DELETE FROM cards WHERE cardBoxNbr NOT IN (SELECT cardBoxNbr FROM cardboxes);");
	}

	/**
	 * The comparison is text against text in SQLite, so it is only chronological when the argument
	 * uses the same date-time format as the stored dateTimeOfQuery values.
	 */
	public void deleteOldSyncData(String sqlCreatedAtString) {
		String[] selectionArgs = { sqlCreatedAtString };
		database.delete("syncdata", "dateTimeOfQuery <= ?", selectionArgs);
	}

	/**
	 * Fill the answer-number column of the multiple choice answers with values.
	 */
	private void fillAnswerNumbers(SQLiteDatabase db) {

		// select all mchoice-entries
		Cursor answerCursor = db.rawQuery("SELECT * FROM mchoice ORDER BY cardNbr, _id", null);
		// Rows come ordered by cardNbr and then _id, so each card's answers are adjacent and get
		// numbers 0, 1, 2 in insertion order; the counter restarts when cardNbr changes. Example:
		// rows (A, _id 5), (A, _id 9), (B, _id 3) get 0, 1 and 0.
		if (answerCursor != null && answerCursor.getCount() > 0) {
			if (answerCursor.moveToFirst()) {
				String lastCardNbr = "";
				int counter = 0;
				do {
					int id = answerCursor.getInt(answerCursor.getColumnIndex("_id"));
					String cardNbr = answerCursor.getString(answerCursor.getColumnIndex("cardNbr"));

					// the card-nbr has changed? reset counter.
					if (!cardNbr.equals(lastCardNbr)) {
						lastCardNbr = cardNbr;
						counter = 0;
					}

					ContentValues values = new ContentValues();
					values.put("answerNbr", counter);

					// Each update changes only answerNbr, which is not one of the ordering
					// columns, so the running cursor keeps its row order.
					db.update("mchoice", values, "_id=?", new String[] { String.valueOf(id) });

					Timber.d("UPDATING mchoice-answer " + counter + " of card " + cardNbr + " (_id: " + id + ")");
					counter++;
				} while (answerCursor.moveToNext());
			}
		}
		answerCursor.close();
	}

	/**
	 * Get the number of cards planned for today
	 */
	public static long countCardsToday(Context context) {
		// Folder key "0" means no folder restriction in getCardCountToday.
		long result = getInstance(context).getCardCountToday("0");

		return result;
	}

	/**
	 * Get the number of cards planned for tomorrow
	 */
	public static long countCardsTomorrow(Context context) {
		long result = getInstance(context).getCardCountTomorrow();

		return result;
	}

	/**
	 * Get the number of cards answered yesterday
	 */
	public static long countCardsYesterday(Context context) {
		// Read from a stored preference rather than counted from the tables; some other part of
		// the program writes this value.
		return AppPrefs.getLongValue(context, "cardsYesterday");
	}

	/**
	 * Builds the category list sent with a new box; ids that start with "client" were made on this
	 * device and go under categoryId_tmp, while ids from the server go under categoryId.
	 */
	private JsonArray getBoxCategoriesAsJson(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: getBoxCategoriesAsJson");
		JsonArray categoriesList = new JsonArray();

		String sql = "SELECT * FROM cats WHERE cardBoxNbr=? ORDER BY categoryName ASC";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardboxNbr) });

		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				JsonObject json = new JsonObject();
				if (cursor.getString(cursor.getColumnIndex("categoryId")).startsWith("client")) {
					json.addProperty("categoryId_tmp", cursor.getString(cursor.getColumnIndex("categoryId")));
				} else {
					json.addProperty("categoryId", cursor.getString(cursor.getColumnIndex("categoryId")));
				}
				json.addProperty("categoryName", cursor.getString(cursor.getColumnIndex("categoryName")));
				// intToBool treats only 1 as true, so a NULL or 2 in preselected is sent as false.
				json.addProperty("preselected", intToBool(cursor.getInt(cursor.getColumnIndex("preselected"))));
				categoriesList.add(json);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return categoriesList;
	}

	/**
	 * Counts review cards due today (already planned-played before) that match the folder, box,
	 * category and keyword filters, capped by the remaining overall daily limit. A null or "0"
	 * folder or box means no restriction, and storageCatStr is appended as raw SQL, so it must be
	 * blank or start with AND, like the output of buildCategoryFilter.
	 */
	public long countLearnplanCardsToday(boolean withKeywords, String folderKey, String reducedToCardboxNbr,
			String storageCatStr) {
		Timber.d("*** SQL-EXEC: getCardCountTodayOnlyLearnplan");


		String andCardsInBoxPart = " ";

		String andFolderPart = " ";

		if (folderKey != null && !folderKey.equals("0")) {
			andFolderPart = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
		}

		if (reducedToCardboxNbr != null && !reducedToCardboxNbr.equals("0")) {
			andCardsInBoxPart = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(reducedToCardboxNbr) + " ";
		}

		String keywordCountCol = "";
		String keywordJoin;
		String keywordHaving;

		// When the box's audition has keywords, the inner join keeps only links to those keywords
		// and the HAVING clause requires a card to carry all of them. Example: audition keywords
		// k1 and k2; a card linked only to k1 has numOfKeywords 1 and is dropped. The count column
		// is added only with a HAVING clause, which refers to it.
		if (withKeywords) {
			keywordJoin = buildKeywordJoin(reducedToCardboxNbr);
			keywordHaving = keywordHavingClause(reducedToCardboxNbr);
			if (!keywordHaving.equals("")) {
				keywordCountCol = keywordCountColumn();
			}
		} else {
			keywordJoin = "";
			keywordHaving = "";
		}

		// futuredays is the schedule days plus delay minus the local calendar days since
		// lastPlannedPlayedTs; 0 or less means due. Example: a 3-day level, delay 0 and last
		// planned play 4 days ago gives -1. Cards planned-played today and never-played cards
		// (all-zero date or NULL) are excluded, and GROUP BY cardNbr folds the extra rows from the
		// category and keyword joins into one per card.
		String sql = "SELECT (" + getScheduleCaseSql(context)
				+ " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays "
				+ keywordCountCol + " FROM cards JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr"
				+ keywordJoin
				+ " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr  WHERE futuredays<=0 "
				+ " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0 "
				+ " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) "
				+ " AND cards.selectedForLearning=1  AND cards.deleted=0 "
				+ andFolderPart + andCardsInBoxPart + storageCatStr + " GROUP BY cards.cardNbr " + keywordHaving + ";";

		Cursor dbq = database.rawQuery(sql, null);

		// After the GROUP BY there is one row per card, so the row count is the card count.
		long countToday = dbq.getCount();
		dbq.close();

		// we still need to take into account the maximum limit of questions per day
		int remainingQuestionsToday = getRemainingQuestionsToday();

		// -1 means no overall daily limit.
		if (remainingQuestionsToday != -1) {
			countToday = Math.min(remainingQuestionsToday, countToday);
			Timber.d("*** Actually, my schedule count is now " + countToday);
		}

		Timber.d("*** So the final count is: " + countToday);
		return countToday;
	}

	/**
	 * Counts cards never planned-played (lastPlannedPlayedTs 0) that match the filters; without a
	 * saved profile it returns 0 at once.
	 */
	public long countNewCardsToday(boolean withKeywords, String folderKey, String reducedToCardboxNbr,
			String storageCatStr) {
		Timber.d("*** SQL-EXEC: getCardCountTodayNew");

		// This function needs a predefined user profile
		UserProfile profile = AppPrefs.getSavedProfile(context);
		if (profile == null) {
			return 0;
		}

		String andCardsInBoxPart = " ";
		String andFolderPart = " ";
		String cardBoxSql = " ";

		if (folderKey != null && !folderKey.equals("0")) {
			andFolderPart = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
			// cardboxes is joined only for a folder filter, the only condition here that reads a
			// cardboxes column.
			cardBoxSql = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
		}

		if (reducedToCardboxNbr != null && !reducedToCardboxNbr.equals("0")) {
			andCardsInBoxPart = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(reducedToCardboxNbr);
		}

		String keywordCountCol = "";
		String keywordJoin;
		String keywordHaving;

		if (withKeywords) {
			keywordJoin = buildKeywordJoin(reducedToCardboxNbr);
			keywordHaving = keywordHavingClause(reducedToCardboxNbr);
			if (!keywordHaving.equals("")) {
				keywordCountCol = keywordCountColumn();
			}
		} else {
			keywordJoin = "";
			keywordHaving = "";
		}

		// GROUP BY cards.cardNbr keeps one row per card despite several category or keyword rows.
		String sqlQuery = "SELECT DISTINCT cards.cardNbr " + keywordCountCol + " FROM cards" + cardBoxSql + keywordJoin
				+ " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr  WHERE cards.lastPlannedPlayedTs=0 "
				+ " AND cards.selectedForLearning=1  AND cards.deleted=0 "
				+ andFolderPart + andCardsInBoxPart + storageCatStr + " GROUP BY cards.cardNbr" + keywordHaving + ";";

		Timber.d(CardDatabase.class.toString(), "*** Starting getCardCountTodayNew...");
		Cursor dbq = database.rawQuery(sqlQuery, null);
		Timber.d(CardDatabase.class.toString(), sqlQuery);
		long numCards = dbq.getCount();
		dbq.close();

		// we still need to take into account the maximum limit of questions per day
		int remainingQuestionsToday = getRemainingQuestionsToday();

		if (remainingQuestionsToday > -1) {
			numCards = Math.min(remainingQuestionsToday, numCards);
		}

		// Both caps apply, so the result is the smallest of the query count, the overall remaining
		// and the new-card remaining. Example: 30 new cards, 12 left overall, 5 new left gives 5.
		int remainingNewQuestionsToday = getRemainingNewQuestionsToday();

		if (remainingNewQuestionsToday > -1) {
			numCards = Math.min(remainingNewQuestionsToday, numCards);
		}

		Timber.d(CardDatabase.class.toString(), "*** Finishing getCardCountTodayNew!");

		return numCards;
	}

	/**
	 * @param shouldIncludeCards
	 *            if it is false, only cards selected for learning are included
	 */
	private String buildCardsQuery(String folderKey, String cardboxNbr, boolean withKeywords, int mode,
			String selectedCategoryStr, int orderBy, boolean shouldIncludeCards, int limitTo) {
		// Returns one SELECT for the given study mode, or "" for a mode it does not know;
		// folderKey must not be null, since equals is called on it without a check.
		Timber.d("*** SQL-EXEC: getCardsCursorForBox");
		Timber.d("*** learningMode: " + mode);
		Timber.d("*** order: " + orderBy);
		Timber.d("*** folder: " + folderKey);

		String limitPart = "";

		// -1 means no LIMIT clause.
		if (limitTo != -1) {
			limitPart = " LIMIT " + limitTo;
		}

		String andFolderPart = " ";

		if (!folderKey.equals("0")) {
			andFolderPart = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
		}

		String selectedColSql = " ";

		if (!shouldIncludeCards) {
			selectedColSql = " AND cards.selectedForLearning=1 ";
		}

		// Each StudyOrder maps to an ORDER BY expression; DUE_DATE and CATEGORIES use the
		// futuredays and categories aliases defined in the select list below, and any other value
		// keeps the fixed orderIndex.
		String orderByPart = " orderIndex ASC ";

		if (orderBy == StudyOrder.RANDOM) {
			orderByPart = " RANDOM() ";
		} else if (orderBy == StudyOrder.MOST_DIFFICULT) {
			orderByPart = " (timesNotKnown - timesKnown) DESC ";
		} else if (orderBy == StudyOrder.LEAST_PLAYED) {
			orderByPart = " (timesNotKnown + timesKnown) ASC ";
		} else if (orderBy == StudyOrder.LOWEST_STUDYLEVEL) {
			// Cards that were already answered sort before unanswered ones (1 before 0), and among
			// them the lowest level comes first.
			orderByPart = " (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
		} else if (orderBy == StudyOrder.DUE_DATE) {
			orderByPart = " futuredays ASC ";
		} else if (orderBy == StudyOrder.CATEGORIES) {
			orderByPart = " categories ASC ";
		}

		String keywordJoin;
		String keywordHaving;
		String keywordCountCol;

		if (withKeywords) {
			keywordJoin = buildKeywordJoin(cardboxNbr);
			keywordHaving = keywordHavingClause(cardboxNbr);
			keywordCountCol = !keywordHaving.equals("") ? keywordCountColumn() : "";
		} else {
			keywordHaving = "";
			keywordCountCol = "";
			keywordJoin = "";
		}

		// Besides all card columns the select list adds futuredays, notYetPlayed (1 when never
		// planned-played), timesPlayed, the comma-joined category names and difficulty;
		// getStudyCursor's outer ORDER BY uses these aliases, so renaming them breaks it.
		String catSelectPart = "DISTINCT cards.*,  (" + getScheduleCaseSql(context)
				+ " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays, "
				+ " (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed,"
				+ " (timesKnown + timesNotKnown) AS timesPlayed, "
				+ " GROUP_CONCAT(cats.categoryName) AS categories, " + " (timesNotKnown - timesKnown) AS difficulty "
				+ keywordCountCol;

		String fromPart = " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr " + keywordJoin
				+ " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr  WHERE ";
		String groupPart = " GROUP BY cards.cardNbr " + keywordHaving + " ORDER BY ";
		// Only SCHEDULE uses this; it ends with "AND " and therefore must be followed by another
		// condition, here the box or deleted test.
		String dueCondition = "((futuredays<=0 AND julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0)) "
				+ " AND notYetPlayed=0  AND ";

		// A set box number gives the box-specific queries; null or "0" gives queries across all
		// boxes.
		if (cardboxNbr != null && !cardboxNbr.equals("0")) {
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
			// the box number is a proper SQL string literal.
			String boxPart = "cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardboxNbr) + "  AND cards.deleted=0 ";

			if (mode == StudyMode.SCHEDULE) {
				// In the box branch the caller's category fragment is appended; the all-boxes
				// branch below leaves selectedCategoryStr out.
				return "SELECT " + catSelectPart + fromPart + dueCondition + boxPart + selectedColSql + andFolderPart
						+ selectedCategoryStr + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.ALL) {
				return "SELECT " + catSelectPart + fromPart + boxPart + selectedColSql + andFolderPart
						+ selectedCategoryStr + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.FAVORITES) {
				String sql = "SELECT " + catSelectPart + fromPart + boxPart + " AND cards.favorite=1 " + selectedColSql
						+ andFolderPart + selectedCategoryStr + groupPart + orderByPart + limitPart;
				Timber.d(CardDatabase.class.toString(), sql);
				return sql;

			} else if (mode == StudyMode.NOT_YET_LEARNED) {
				return "SELECT " + catSelectPart + fromPart + boxPart
						+ " AND cards.timesKnown=0 AND cards.timesNotKnown=0 " + selectedColSql + andFolderPart
						+ selectedCategoryStr + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.NOT_KNOWN) {
				// NOT_KNOWN means answered at least once with a current known streak of 0;
				// PARTIALLY_KNOWN below means the last answer was recorded as 2.
				return "SELECT " + catSelectPart + fromPart + boxPart
						+ " AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownInRow=0" + selectedColSql
						+ andFolderPart + selectedCategoryStr + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.PARTIALLY_KNOWN) {
				return "SELECT " + catSelectPart + fromPart + boxPart
						+ " AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownLastTime=2" + selectedColSql
						+ andFolderPart + selectedCategoryStr + groupPart + orderByPart + limitPart;
			}
		} else {
			// With grouping by card sets, cards of one box stay together and the chosen order
			// applies within each box.
			if (AppPrefs.isGroupingByCardsets(context)) {
				orderByPart = "cards.cardBoxNbr, " + orderByPart;
			}

			if (mode == StudyMode.SCHEDULE) {
				return "SELECT " + catSelectPart + fromPart + dueCondition + "cards.deleted=0 " + selectedColSql
						+ andFolderPart + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.ALL) {
				return "SELECT " + catSelectPart + fromPart + "cards.deleted=0 " + selectedColSql + andFolderPart
						+ groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.FAVORITES) {
				return "SELECT " + catSelectPart + fromPart + "cards.deleted=0 " + selectedColSql + andFolderPart
						+ " AND cards.favorite=1 " + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.NOT_YET_LEARNED) {
				return "SELECT " + catSelectPart + fromPart + "cards.deleted=0 " + selectedColSql + andFolderPart
						+ " AND cards.timesKnown=0 AND cards.timesNotKnown=0 " + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.NOT_KNOWN) {
				return "SELECT " + catSelectPart + fromPart
						+ "cards.deleted=0  AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownInRow=0"
						+ selectedColSql + andFolderPart + groupPart + orderByPart + limitPart;

			} else if (mode == StudyMode.PARTIALLY_KNOWN) {
				return "SELECT " + catSelectPart + fromPart
						+ "cards.deleted=0  AND (cards.timesKnown + cards.timesNotKnown != 0) AND knownLastTime=2"
						+ selectedColSql + andFolderPart + groupPart + orderByPart + limitPart;
			}
		}

		// Reached only for a mode none of the branches handles.
		return "";
	}

	/**
	 * Same due-card test as countLearnplanCardsToday but only with an optional folder filter;
	 * without a saved profile the count stays 0, since the schedule SQL needs profile values.
	 */
	public long getCardCountToday(String folderKey) {
		int countToday = 0;
		Timber.d("*** SQL-EXEC: getCardCountToday");

		String andFolderPart = folderKey != null && !folderKey.equals("0")
				? " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " " : " ";

		if (AppPrefs.getSavedProfile(context) != null) {
			String sqlQuery = "SELECT (" + getScheduleCaseSql(context)
					+ " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays FROM cards JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr WHERE futuredays<=0 "
					+ " AND julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))<>0 "
					+ " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) "
					+ " AND selectedForLearning=1  AND cards.deleted=0 " + andFolderPart + " GROUP BY cards.cardNbr;";
			Cursor cursor = database.rawQuery(sqlQuery, null);
			countToday = cursor.getCount();
			cursor.close();

			int remainingQuestionsToday = getRemainingQuestionsToday();
			if (remainingQuestionsToday != -1) {
				countToday = Math.min(remainingQuestionsToday, countToday);
			}
		}
		return countToday;
	}

	/**
	 * Counts cards whose futuredays is exactly 1, so overdue cards are not included; all terms are
	 * whole days, so the value is an integer.
	 */
	public long getCardCountTomorrow() {
		Timber.d("*** SQL-EXEC: getCardCountTomorrow");

		UserProfile profile = AppPrefs.getSavedProfile(context);
		if (profile == null) {
			return 0;
		}

		int limit = profile.questionsPerDay;

		String sqlQuery = "SELECT (" + getScheduleCaseSql(context)
				+ " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays "
				+ " FROM cards JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr WHERE futuredays=1 "
				+ " AND NOT (lastPlannedPlayed='0000-00-00 00:00:00' OR lastPlannedPlayed IS null) "
				+ " AND selectedForLearning=1  AND cards.deleted=0  GROUP BY cards.cardNbr;";

		Cursor cursor = database.rawQuery(sqlQuery, null);

		int count = cursor.getCount();
		cursor.close();

		// Caps with the full questionsPerDay, not with what remains today; a limit of 0 or less
		// means no cap.
		if (limit > 0) {
			return Math.min(limit, count);
		}

		return count;
	}

	/**
	 * Insert a cardbox in the database
	 * 
	 * @param item
	 *            the cardbox to insert
	 */
	public long addCardBox(ContentValues item) {
		// insert returns the new row id, or -1 if the row could not be inserted; the sync flag is
		// raised in both cases.
		long cardBoxId = database.insert("cardboxes", null, item);
		AppPrefs.setSyncNeeded(context, true);
		return cardBoxId;
	}

	public long addCard(ContentValues values) {
		Timber.d("*** SQL-EXEC: addCard");
		long id = database.insert("cards", null, values);
		AppPrefs.setSyncNeeded(context, true);
		return id;
	}

	/**
	 * Get a list of the keywords set in the audition of the given cardbox.
	 */
	public Keyword[] getAuditionKeywords(String cardboxNbr) {

		// A null or empty box number is mapped to "0", the key under which keywords for no
		// particular box are stored.
		if (cardboxNbr == null || cardboxNbr.equals("")) {
			cardboxNbr = "0";
		}

		ArrayList<Keyword> keywordList = new ArrayList<>();
		String sql = "SELECT DISTINCT keywords.keywordNbr, keywords.keywordText "
				+ " FROM audition_has_keyword INNER JOIN keywords ON audition_has_keyword.keywordNbr=keywords.keywordNbr "
				+ " WHERE audition_has_keyword.cardBoxNbr=?";
		Cursor cursor = database.rawQuery(sql, new String[] { cardboxNbr });
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					String idAsString = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
					String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
					Keyword newKeyword = new Keyword(idAsString, keywordText);
					keywordList.add(newKeyword);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		Keyword[] keywords = keywordList.toArray(new Keyword[keywordList.size()]);

		return keywords;
	}

	/**
	 * Add a keyword to a certain cardbox.
	 */
	public void addAuditionKeyword(Keyword keywordLink, String cardboxNbr) {
		ContentValues values = new ContentValues();
		values.put("cardBoxNbr", cardboxNbr);
		values.put("keywordNbr", keywordLink.getKeywordNbr());
		// audition_has_keyword has a unique index on (cardBoxNbr, keywordNbr), so with
		// CONFLICT_IGNORE adding the same keyword twice changes nothing.
		database.insertWithOnConflict("audition_has_keyword", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Remove a certain keyword from the audition of this cardbox.
	 */
	public void removeAuditionKeyword(Keyword keywordLink, String cardboxNbr) {
		database.delete("audition_has_keyword", "cardBoxNbr=? AND keywordNbr=?",
				new String[] { String.valueOf(cardboxNbr), String.valueOf(keywordLink.getKeywordNbr()) });
	}

	/**
	 * Returns all existing keywords regarding all cardboxes.
	 */
	public Keyword[] getAllKeywords() {
		ArrayList<Keyword> keywordList = new ArrayList<>();

		// Lists every stored keyword, including ones no card links to any more until
		// removeUnusedKeywords runs.
		Cursor cursor = database.query("keywords", new String[] { "keywordNbr", "keywordText" }, null, null, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					String idAsString = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
					String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
					Keyword newKeyword = new Keyword(idAsString, keywordText);
					keywordList.add(newKeyword);
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		Keyword[] keywords = keywordList.toArray(new Keyword[keywordList.size()]);
		return keywords;
	}

	/**
	 * Returns null unless exactly one row matches; keywordText has a unique index, so the count is
	 * 0 or 1.
	 */
	public String getKeywordNbr(String keywordText) {
		Cursor cursor = database.query("keywords", new String[] { "keywordNbr", "keywordText" }, "keywordText=?",
				new String[] { String.valueOf(keywordText) }, null, null, null);
		String keywordNbr;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			keywordNbr = cursor.getString(cursor.getColumnIndex("keywordNbr"));
		} else {
			keywordNbr = null;
		}
		cursor.close();
		return keywordNbr;
	}

	public JsonArray keywordsToJson(ArrayList<Keyword> keywords) {
		JsonArray json = new JsonArray();
		for (Keyword keyword : keywords) {
			// Each keyword text is JSON-escaped before being added as a string element.
			json.add(org.apache.commons.text.StringEscapeUtils.escapeJson(keyword.keywordText));
		}
		return json;
	}

	/**
	 * Store multiple keywords of a certain card and cardbox.
	 */
	public void saveKeywords(String cardNbr, String cardboxNbr, Keyword[] keywords) {
		// For each keyword the keyword row is written with CONFLICT_REPLACE and then a link row is
		// inserted; the text is stored as plain text via toSpanned. Since keywordText is also
		// unique, a new number with an existing text replaces the old keyword row, and
		// card_has_keyword has no unique index, so repeating the call adds duplicate links that
		// deleteKeywordsOfCard removes.
		for (Keyword keyword : keywords) {
			Timber.d("### Saving keyword: " + keyword.keywordText);
			Timber.d("### Saving keywordNbr: " + keyword.keywordNbr);

			ContentValues values = new ContentValues();
			values.put("keywordNbr", keyword.keywordNbr);
			values.put("keywordText", HtmlUtils.toSpanned(keyword.keywordText).toString());
			database.insertWithOnConflict("keywords", null, values, SQLiteDatabase.CONFLICT_REPLACE);

			ContentValues values2 = new ContentValues();
			values2.put("cardNbr", cardNbr);
			values2.put("cardboxNbr", cardboxNbr);

			// this is linking the keyword with its id to the card
			values2.put("keywordNbr", keyword.keywordNbr);
			database.insert("card_has_keyword", null, values2);
		}
	}

	/**
	 * Clear the keywords that are linked to a certain card.
	 */
	public void deleteKeywordsOfCard(String cardNbr) {
		String selection = "cardNbr=?";
		String[] selectionArgs = { cardNbr };
		database.delete("card_has_keyword", selection, selectionArgs);
	}

	/**
	 * Get all keywords linked to a card by cardNbr.
	 */
	public ArrayList<Keyword> getCardKeywords(String cardNbr) {
		ArrayList<Keyword> keywordList = new ArrayList<>();

		// The keywords are only looked up, if the card has been saved (so it has a
		// cardNbr)
		if (cardNbr != null && !cardNbr.equals("") && !cardNbr.equals("0")) {
			// GROUP BY keywordText folds duplicate link rows, so each keyword appears once even if
			// it was linked twice.
			String sql = "SELECT keywords.keywordNbr, keywords.keywordText "
					+ " FROM card_has_keyword INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr "
					+ " WHERE card_has_keyword.cardNbr=? GROUP BY keywords.keywordText";

			Cursor cursor = database.rawQuery(sql, new String[] { cardNbr });

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						String idAsString = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
						String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
						Keyword newKeywordLink = new Keyword(idAsString, keywordText);
						keywordList.add(newKeywordLink);
					} while (cursor.moveToNext());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return keywordList;
	}

	/**
	 * Get all possible keywords of a boxes cards.
	 */
	public Keyword[] getKeywordsForBox(String cardBoxNbr) {
		ArrayList<Keyword> keywordList = new ArrayList<>();

		String sql;
		String[] selectionArgs = null;

		// A null, empty or "0" box number lists the linked keywords of all boxes.
		if (cardBoxNbr != null && !cardBoxNbr.equals("") && !cardBoxNbr.equals("0")) {
			sql = "SELECT keywords.keywordNbr, keywords.keywordText FROM card_has_keyword INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr "
					+ " WHERE card_has_keyword.cardBoxNbr=? GROUP BY keywords.keywordText";
			selectionArgs = new String[] { cardBoxNbr };
		} else {
			sql = "SELECT keywords.keywordNbr, keywords.keywordText FROM card_has_keyword INNER JOIN keywords ON card_has_keyword.keywordNbr=keywords.keywordNbr "
					+ " GROUP BY keywords.keywordText";
		}

		Cursor cursor = database.rawQuery(sql, selectionArgs);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					String idAsString = cursor.getString(cursor.getColumnIndexOrThrow("keywordNbr"));
					String keywordText = cursor.getString(cursor.getColumnIndexOrThrow("keywordText"));
					Keyword newKeywordLink = new Keyword(idAsString, keywordText);
					keywordList.add(newKeywordLink);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		Keyword[] keywords = keywordList.toArray(new Keyword[keywordList.size()]);

		return keywords;
	}

	/**
	 * One record per answer; getSyncItems sends them in dateTimeOfQuery order and getLastSyncTime
	 * reads the largest value.
	 */
	public void addSyncItem(SyncItem item) {
		Timber.d("*** SQL-EXEC: addSyncItem");
		ContentValues values = new ContentValues();
		values.put("cardNbr", item.cardNbr);
		values.put("known", item.known);
		values.put("dateTimeOfQuery", item.dateTimeOfQuery);
		AppPrefs.setSyncNeeded(context, true);
		database.insert("syncdata", null, values);
	}

	public JsonArray getSyncItems() {
		Timber.d("*** SQL-EXEC: getSyncItems");
		JsonArray items = new JsonArray();
		// Ordered oldest first so the answers are sent in the order they were given.
		Cursor cursor = database.query("syncdata", null, null, null, null, null, "dateTimeOfQuery ASC");
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				JsonObject json = new JsonObject();
				json.addProperty("cardNbr", cursor.getString(cursor.getColumnIndex("cardNbr")));
				json.addProperty("dateTimeOfQuery", cursor.getString(cursor.getColumnIndex("dateTimeOfQuery")));
				json.addProperty("known", cursor.getInt(cursor.getColumnIndex("known")));
				items.add(json);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	/**
	 * Builds "cardNbr:level" pairs joined by commas in numeric card order and returns the MD5 of
	 * that text, so the same cards and levels always give the same hash. Example: card 3 at level
	 * 2 and card 12 at level 0 give "3:2,12:0". lastPlannedPlayedTs is selected but not added to
	 * the text.
	 */
	public String getChecksumOfLocalCards() {
		Timber.d("*** SQL-EXEC: getChecksumOfLocalCards");

		Cursor cursor = database.rawQuery(
				"SELECT cardNbr, knownInPlannedRow, lastPlannedPlayedTs FROM cards WHERE deleted=0 ORDER BY cast(cardNbr as int) ASC;",
				null);

		StringBuffer bnrBuffer = new StringBuffer();

		int counter = 0;
		// moveToNext from the start position visits every row, and an empty result gives the hash
		// of an empty text.
		while (cursor.moveToNext()) {
			if (counter != 0) {
				bnrBuffer.append(",");
			}

			bnrBuffer.append(cursor.getString(cursor.getColumnIndex("cardNbr")));
			bnrBuffer.append(":");

			String knownString = cursor.getString(cursor.getColumnIndex("knownInPlannedRow"));
			// Both SQL NULL and the stored text "null" count as level 0.
			if (knownString == null || knownString.equals("null")) {
				knownString = "0";
			}

			bnrBuffer.append(knownString);

			counter++;
		}

		cursor.close();

		String hashString = HtmlUtils.md5(bnrBuffer.toString());
		Timber.d("Local hash: " + hashString);

		return hashString;
	}

	/**
	 * Set all images of cards to not yet downloaded
	 */
	public void markAllImagesNotDownloaded() {
		Timber.d("*** Setting all cards to: Images not yet downloaded.");
		// Every row is reset first and the next statements set 1 only for text without an image
		// reference; run the other way round, every row would end as not downloaded.
		database.execSQL("UPDATE cards SET allImagesDownloaded=0");
		database.execSQL("UPDATE mchoice SET allImagesDownloaded=0");

		// mark cards that have no image and are therefore "loaded"
		database.execSQL(
				"UPDATE cards SET allImagesDownloaded=1 WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")");

		// same for mchoice
		database.execSQL("UPDATE mchoice SET allImagesDownloaded=1 WHERE NOT answer LIKE \"%src=%\"");
	}

	/**
	 * Mark the images of this card as downloaded.
	 */
	public void markCardImagesDownloaded(String cardNbr) {
		ContentValues values = new ContentValues();
		int allDownloaded = 1;
		values.put("allImagesDownloaded", allDownloaded);

		database.update("cards", values, "cardNbr=?", new String[] { String.valueOf(cardNbr) });
	}

	/**
	 * Mark the images of this multiple choice answer as downloaded.
	 */
	public void markMultipleChoiceImagesDownloaded(int id) {
		ContentValues values = new ContentValues();
		int allDownloaded = 1;
		values.put("allImagesDownloaded", allDownloaded);

		// The int id is written straight into the where clause, so no argument array is needed.
		database.update("mchoice", values, "_id='" + id + "'", null);
	}

	/**
	 * Get all cards whose images are not yet downloaded.
	 */
	public ArrayList<Card> getCardsWithoutImages() {
		Timber.d("*** SQL-EXEC: getCardsWithoutOfflineImages");

		ArrayList<Card> cardList = new ArrayList<>();

		// Matches rows whose flag is 0; insertCardWithAnswers always writes 0 or 1 into this
		// column.
		Cursor cursor = database.query("cards", null, "allImagesDownloaded != 1 AND deleted=0", null, null, null,
				null);

		Timber.d("found cards with online-images: " + cursor.getCount());

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Card card = new Card();
					card.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
					card.answer = cursor.getString(cursor.getColumnIndex("answer"));
					card.question = cursor.getString(cursor.getColumnIndex("question"));
					cardList.add(card);
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return cardList;
	}

	/**
	 * Get all multiple choice answers without downloaded images.
	 */
	public ArrayList<MultipleChoice> getMultipleChoicesWithoutImages() {
		Timber.d("*** SQL-EXEC: getMChoicesWithoutOfflineImages");
		ArrayList<MultipleChoice> choiceList = new ArrayList<>();

		// If the mchoice table does not exist, the SQLiteException is caught and the table is
		// created, so this call returns an empty list and later calls can query it.
		try {
			Cursor cursor = database.query("mchoice", null, "allImagesDownloaded=0 OR allImagesDownloaded IS null",
					null, null, null, null);

			Timber.d("found cards with online-images: " + cursor.getCount());

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						MultipleChoice choice = new MultipleChoice();
						choice.id = cursor.getInt(cursor.getColumnIndex("_id"));
						choice.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));
						choice.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
						choice.text = cursor.getString(cursor.getColumnIndex("answer"));
						choiceList.add(choice);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();

		} catch (SQLiteException e) {
			// the mchoice-table may be missing yet
			if (e.getMessage().startsWith("no such table")) {
				createMultipleChoiceTable(database);
			}
		}

		return choiceList;
	}

	public void reloadBoxCategories(String cardboxNbr, ArrayList<Category> newList) {
		new ArrayList<Category>();
		getBoxCategories(cardboxNbr);
	}

	/**
	 * Delete all categories of the given box
	 */
	public void deleteCategoriesOfBox(String cardboxNbr) {
		// Unlike deleteDeletableCategories this removes every category of the box, including
		// undeletable ones, and does not raise the sync flag.
		database.delete("cats", "cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) });
	}

	/**
	 * Delete all categories of the given box that are deletable
	 */
	public void deleteDeletableCategories(String cardboxNbr) {
		database.delete("cats", "cardBoxNbr=? AND undeletable=0", new String[] { String.valueOf(cardboxNbr) });

		AppPrefs.setSyncNeeded(context, true);
	}

	/**
	 * Delete all categories of the given card
	 */
	public void deleteCategoriesOfCard(String cardNbr) {
		database.delete("cats", "cardNbr=?", new String[] { String.valueOf(cardNbr) });
		AppPrefs.setSyncNeeded(context, true);
	}

	/**
	 * Soft delete: the row stays with deleted=1 so getDeletedCategoriesForServer can report it,
	 * while the category reads skip it.
	 */
	public void markCategoryDeleted(String categoryId) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		database.update("cats", values, "categoryId=?", new String[] { String.valueOf(categoryId) });
		AppPrefs.setSyncNeeded(context, true);
	}

	/**
	 * Delete all multiple choice answers of this card
	 */
	public void deleteMultipleChoice(String cardNbr) {
		database.delete("mchoice", "cardNbr=?", new String[] { String.valueOf(cardNbr) });
	}

	/**
	 * Delete all multiple choice answers of this card and turn multiple choice off
	 */
	public void disableMultipleChoice(String cardNbr) {
		// Removes the card's mchoice rows and switches its multipleChoice column off in one call,
		// then marks that a sync is needed.
		database.delete("mchoice", "cardNbr=?", new String[] { String.valueOf(cardNbr) });
		ContentValues values = new ContentValues();
		values.put("multipleChoice", 0);
		database.update("cards", values, "cardNbr=?", new String[] { String.valueOf(cardNbr) });
		AppPrefs.setSyncNeeded(context, true);
	}

	/**
	 * Delete all other data of this cardbox. Keep the cardbox alone.
	 */
	public void deleteCardBoxData(String cardboxNbr) {
		deleteCategoriesOfBox(cardboxNbr);
		deleteDeletableCategories(cardboxNbr);

		// Answer rows are removed before the cards because the subquery finds them through the
		// cards of this box; once the cards are gone the subquery matches nothing.
		database.delete("mchoice", "cardNbr IN (SELECT cardNbr FROM cards WHERE cardBoxNbr=?)",
				new String[] { String.valueOf(cardboxNbr) });

		// Delete all cards that are in this box
		database.delete("cards", "cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) });
	}

	/**
	 * Delete information and cardbox itself
	 */
	public void deleteCardBox(String cardboxNbr) {
		deleteCardBoxData(cardboxNbr);
		// The box row goes last, after its categories, answers and cards.
		database.delete("cardboxes", "cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) });
	}

	public void deleteAllData() {

		Timber.d(CardDatabase.class.toString(), "***** Delete all data *****");
		// Empties every table except orders and notifications.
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

	public void updateLearningStats(String cardboxNbr) {
		updateCardCount(cardboxNbr);

		// get the amount of cards per each learning phase
		float step5 = getKnownCardCount(false, 5, cardboxNbr);
		float step4 = getKnownCardCount(false, 4, cardboxNbr);
		float step3 = getKnownCardCount(false, 3, cardboxNbr);
		float step2 = getKnownCardCount(false, 2, cardboxNbr);
		float step1 = getKnownCardCount(false, 1, cardboxNbr);
		float step0 = getKnownCardCount(false, 0, cardboxNbr);

		float stepNotLearned = getKnownCardCount(true, 0, cardboxNbr);

		// set the fresh values for this box's knowledge stats
		ContentValues values = new ContentValues();
		values.put("stepNotLearned", stepNotLearned);
		values.put("stepZero", step0);
		values.put("stepOne", step1);
		values.put("stepTwo", step2);
		values.put("stepThree", step3);
		values.put("stepFour", step4);
		values.put("stepFive", step5);

		// The counts are stored on the box row so getAllBoxesSmall can show them without counting
		// again.
		database.update("cardboxes", values, "cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) });
	}

	/**
	 * Returns the card's futuredays, or 0 for a card that was never planned-played.
	 */
	public int getDaysToWait(String cardNbr) {
		int defaultDays = 0;
		Timber.d("*** SQL-EXEC: getDaysToWait");

		String sqlQuery = "SELECT cards.*, (" + getScheduleCaseSql(context)
				+ " + delay) - (julianday(date('now','localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays,"
				+ " (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed "
				+ " FROM cards  INNER JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr WHERE cardNbr=?;";

		Cursor dbq = database.rawQuery(sqlQuery, new String[] { String.valueOf(cardNbr) });

		if (dbq == null || dbq.getCount() == 0 || !dbq.moveToFirst()) {
			Timber.d("no results :/");
		}

		int daysToWait = 0;
		int notYetPlayed;

		// With no matching row the cursor is not on a row and getInt throws
		// CursorIndexOutOfBoundsException; the catch leaves daysToWait 0, so a missing card also
		// gives 0.
		try {
			daysToWait = dbq.getInt(dbq.getColumnIndex("futuredays"));
			notYetPlayed = dbq.getInt(dbq.getColumnIndex("notYetPlayed"));
		} catch (CursorIndexOutOfBoundsException e) {
			notYetPlayed = 0;
		}

		// Example: futuredays 3 gives 3 and a negative value shows how many days the card is
		// overdue, while notYetPlayed 1 gives defaultDays 0.
		int result = notYetPlayed != 1 ? daysToWait : defaultDays;

		dbq.close();

		return result;
	}

	/**
	 * Counts every box row, including ones marked deleted; a query error leaves the count at 0.
	 */
	public long getBoxesCount() {
		Timber.d("*** SQL-EXEC: getBoxesCount");
		long count = 0;

		try {
			String query = "SELECT cardBoxNbr FROM cardboxes";
			Timber.d(query);

			Cursor cardBoxList = database.rawQuery(query, null);
			count = cardBoxList.getCount();

			cardBoxList.close();

		} catch (SQLiteException e) {
			Timber.d("*** Problem while getting boxesCount!! ***");
		}

		Timber.d("The number of available cardboxes is: " + count);
		return count;
	}

	public String getCardBoxName(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: getCardBoxName");

		Cursor cursor = database.query("cardboxes", new String[] { "cardBoxName" },
				"cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) }, null, null, null, "1"); // Limit to just one item.

		String cardBoxName = "";

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));

				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		// The stored name may hold HTML and is returned as plain text.
		cardBoxName = HtmlUtils.htmlToPlainString(cardBoxName);

		return cardBoxName;
	}

	/**
	 * Returns null when no box has this number; cursorToBox also loads the box's categories with a
	 * second query.
	 */
	public CardBox getBox(String cardboxNbr) {

		Cursor cursor = database.query("cardboxes", null, "cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) },
				null, null, null, "1"); // Limit to just one item.

		CardBox item = null;

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					item = cursorToBox(cursor);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		return item;
	}

	public ArrayList<Card> getCardsForBox(long cardboxNbr, boolean withCategories) {
		Timber.d("*** SQL-EXEC: getCardsForBox " + cardboxNbr);

		ArrayList<Card> list = new ArrayList<>();

		// The long box number is passed as its decimal text; deleted cards are left out and the
		// order is the fixed orderIndex.
		Cursor cursor = database.query(
				"cards",
				null,
				"cardBoxNbr=? AND deleted=0",
				new String[] { "" + cardboxNbr },
				null,
				null,
				"orderIndex ASC"); // Order By

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Card item = new Card();
					item.answer = cursor.getString(cursor.getColumnIndex("answer"));
					item.answerImage = cursor.getString(cursor.getColumnIndex("answerImage"));
					item.answerSound = cursor.getString(cursor.getColumnIndex("answerSound"));
					item.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
					item.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
					item.orderIndex = cursor.getInt(cursor.getColumnIndex("orderIndex"));
					// Categories take one extra query per card, so they are loaded only when asked
					// for.
					if (withCategories) {
						item.categories = getCardCategories(item.cardNbr);
					}
					item.copyOf = cursor.getString(cursor.getColumnIndex("copyOf"));
					item.created = cursor.getLong(cursor.getColumnIndex("created"));
					item.daystowait = cursor.getInt(cursor.getColumnIndex("daystowait"));
					item.deleted = intToBool(cursor.getInt(cursor.getColumnIndex("deleted")));
					item.delay = cursor.getInt(cursor.getColumnIndex("delay"));
					item.favorite = intToBool(cursor.getInt(cursor.getColumnIndex("favorite")));
					item.knownInRow = cursor.getInt(
							cursor.getColumnIndex("knownInRow"));
					item.knownInPlannedRow = cursor.getInt(
							cursor.getColumnIndex("knownInPlannedRow"));
					item.lastPlayed = cursor.getString(cursor.getColumnIndex("lastPlayed"));
					item.lastPlannedPlayed = cursor.getString(
							cursor.getColumnIndex("lastPlannedPlayed"));
					item.lastPlannedPlayedTs = cursor.getInt(cursor.getColumnIndex(
							"lastPlannedPlayedTs"));
					item.repetition = cursor.getInt(cursor.getColumnIndex("repetition"));
					item.lastTimeKnown = cursor.getString(
							cursor.getColumnIndex("lastTimeKnown"));
					item.multipleChoice = intToBool(cursor.getInt(cursor.getColumnIndex("multipleChoice")));
					// The answers come from the JSON text column, not from mchoice; Gson returns
					// null for a null text, so a card without that column value gets a null list.
					item.multipleChoiceAnswers = parseMultipleChoiceAnswers(
							cursor.getString(cursor.getColumnIndex("multipleChoiceAnswers")));
					item.question = cursor.getString(cursor.getColumnIndex("question"));
					item.questionImage = cursor.getString(
							cursor.getColumnIndex("questionImage"));
					item.questionSound = cursor.getString(
							cursor.getColumnIndex("questionSound"));
					item.selectedForLearning = intToBool(cursor.getInt(
							cursor.getColumnIndex("selectedForLearning")));
					item.timesKnown = cursor.getInt(cursor.getColumnIndex("timesKnown"));
					item.timesHalfKnown = cursor.getInt(cursor.getColumnIndex("timesHalfKnown"));
					item.timesNotKnown = cursor.getInt(
							cursor.getColumnIndex("timesNotKnown"));
					item.knownLastTime = cursor.getInt(cursor.getColumnIndex("knownLastTime"));
					list.add(item);
				} while (cursor.moveToNext());
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	public void saveAuditionResult(String cardId, int correct) {
		ContentValues values = new ContentValues();
		values.put("cardNbr", cardId);
		values.put("correct", correct);

		// audition has a unique index on cardNbr, so a second answer for the same card makes
		// insert return -1 and the update below overwrites correct. Example: card 5 answered wrong
		// and then right ends with correct 1.
		long id = database.insert("audition", null, values);

		// the card is already in the audition-table, so update it instead
		if (id == -1) {
			Timber.d("*** UPDATING card " + cardId + " correctness to " + correct);
			database.update("audition", values, "cardNbr=?", new String[] { String.valueOf(cardId) });
		}
	}

	/**
	 * Returns an open cursor that the caller must close; with the LEFT JOIN an audition row whose
	 * card is gone gives NULL card columns.
	 */
	public Cursor getNotKnownFromLastAudition() {
		Timber.d(CardDatabase.class.toString(), "*** Getting not-known from last audition");

		// select not-known cards
		String sql = "SELECT cards.*  FROM audition LEFT JOIN cards ON audition.cardNbr=cards.cardNbr "
				+ " WHERE audition.correct=0";
		return database.rawQuery(sql, null);
	}

	/**
	 * Unlike getCardCategories this includes deleted categories and sends the escaped name with
	 * the box number.
	 */
	public JsonArray getCardCategoriesForServer(String cardNbr) {
		Timber.d("*** SQL-EXEC: getCardCategories2Server");
		JsonArray categoriesList = new JsonArray();

		String sql = "SELECT * FROM cats WHERE cardNbr=? ORDER BY categoryName ASC";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardNbr) });

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					JsonObject json = new JsonObject();

					json.addProperty(
							"preselected",
							intToBool(cursor.getInt(cursor.getColumnIndex("preselected"))));
					json.addProperty("categoryName",
							org.apache.commons.text.StringEscapeUtils.escapeJson(cursor.getString(cursor.getColumnIndex("categoryName"))));
					json.addProperty("categoryId", cursor.getString(cursor.getColumnIndex("categoryId")));
					json.addProperty("cardBoxNbr", cursor.getString(cursor.getColumnIndex("cardBoxNbr")));
					categoriesList.add(json);
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return categoriesList;
	}

	public ArrayList<Category> getCardCategories(String cardNbr) {
		Timber.d("*** SQL-EXEC: getCardCategories");

		ArrayList<Category> categoriesList = new ArrayList<>();

		// GROUP BY categoryId folds duplicate rows for the same category into one.
		String sql = "SELECT * FROM cats WHERE cardNbr=?"
				+ " AND (deleted IS NULL OR deleted=0) GROUP BY categoryId ORDER BY categoryName ASC";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardNbr) });

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Category item = cursorToCategory(cursor);
					categoriesList.add(item);
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return categoriesList;
	}

	/**
	 * Get all categories of the given box that are not deleted
	 */
	public ArrayList<Category> getBoxCategories(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: getBoxCategories");
		ArrayList<Category> catsList = new ArrayList<>();

		String sql = "SELECT * FROM cats WHERE cardBoxNbr=?"
				+ " AND (deleted IS NULL OR deleted=0) GROUP BY categoryId ORDER BY categoryName ASC";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardboxNbr) });

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Category item = cursorToCategory(cursor);
					catsList.add(item);

				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		// The SQL already sorts by name, but the final order is the one CategoryComparator gives.
		Collections.sort(catsList, new CategoryComparator());

		return catsList;
	}

	/**
	 * Get all categories of the given box that are neither deleted nor marked
	 * undeletable.
	 */
	public ArrayList<Category> getUndeletableBoxCategories(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: getBoxCategories");
		ArrayList<Category> catsList = new ArrayList<>();

		// The query keeps only rows with undeletable=0, besides skipping deleted ones.
		String sql = "SELECT * FROM cats WHERE cardBoxNbr=?"
				+ " AND (deleted IS NULL OR deleted=0) AND undeletable=0 GROUP BY categoryId ORDER BY categoryName ASC";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardboxNbr) });

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					Category item = cursorToCategory(cursor);
					catsList.add(item);
				} while (cursor.moveToNext());
			}
		}

		cursor.close();

		return catsList;
	}

	public void updateCategoryPreselected(String categoryId, boolean preselected) {
		ContentValues values = new ContentValues();
		values.put("preselected", boolToInt(preselected));
		// updated=1 makes the row part of getUpdatedCategoriesForServer, which reports only
		// categories not tied to a card.
		values.put("updated", 1);

		database.update("cats", values, "categoryId=?", new String[] { String.valueOf(categoryId) });
		AppPrefs.setSyncNeeded(context, true);
	}

	public void updateCardFavorite(String cardNbr, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put("favorite", boolToInt(favorite));
		// updated=1 makes the card part of getUpdatedCardsForServer until resetUpdatedFlags clears
		// it.
		values.put("updated", 1);
		AppPrefs.setSyncNeeded(context, true);
		database.update("cards", values, "cardNbr=?", new String[] { String.valueOf(cardNbr) });
	}

	public void updateCardSelectedForLearning(String cardNbr, boolean selectedForLearning) {
		ContentValues values = new ContentValues();
		values.put("selectedForLearning", boolToInt(selectedForLearning));
		values.put("updated", 1);
		AppPrefs.setSyncNeeded(context, true);
		database.update("cards", values, "cardNbr=?", new String[] { String.valueOf(cardNbr) });
	}

	public int getMaxOrderIndex(String cardBox) {
		Timber.d("*** SQL-EXEC: getMaxOrderIndexOfBox");

		// This default of 1 is returned only when the query fails or gives no row.
		int maxOrderIndex = 1;

		try {
			String sql = "SELECT MAX(orderIndex) AS maxOrderIndex FROM cards WHERE cardBoxNbr=?;";

			Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardBox) });

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					maxOrderIndex = cursor.getInt(cursor.getColumnIndex("maxOrderIndex"));
					cursor.close();
				}
			}
		} catch (SQLiteException e) {
		}

		return maxOrderIndex;
	}

	/**
	 * Soft delete: the box stays until removeDeletedItems and is reported by
	 * getDeletedBoxesForServer; returns the number of rows changed.
	 */
	public int markCardBoxDeleted(String cardboxNbr) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);

		Timber.d("Executing update on database: Set deleted to " + 1 + " for cardBox" + cardboxNbr);
		AppPrefs.setSyncNeeded(context, true);

		int resultRows = database.update("cardboxes", values, "cardBoxNbr=?",
				new String[] { String.valueOf(cardboxNbr) });

		return resultRows;
	}

	/**
	 * Counts cards at a learning level that are not deleted and are selected for learning; a null
	 * box counts all boxes and any exception gives 0.
	 */
	public long getKnownCardCount(boolean notYetPlayed, int level, String cardBoxNbr) {
		Timber.d("*** SQL-EXEC: getCardKnownCount");

		try {

			String playedStr = "";

			// notYetPlayed limits the count to never planned-played cards, and level 0 without it
			// limits it to played cards, which keeps stepZero and stepNotLearned apart.
			if (notYetPlayed) {
				playedStr = " AND lastPlannedPlayed='0000-00-00 00:00:00'";
			} else if (level == 0) {
				playedStr = " AND lastPlannedPlayed<>'0000-00-00 00:00:00'";
			}

			String cardBoxStr = "";
			String[] selectionArgs = null;

			if (cardBoxNbr != null) {
				cardBoxStr = "cardBoxNbr=? AND ";
				selectionArgs = new String[] { cardBoxNbr };
			}

			String levelStr = "knownInPlannedRow=" + level;

			// the highest bucket holds all cards with level 5 or more
			if (level >= 5) {
				levelStr = "knownInPlannedRow>=" + level;
			}

			String selectionStr = cardBoxStr + levelStr + playedStr + " AND deleted=0 AND selectedForLearning=1";

			return DatabaseUtils.queryNumEntries(database, "cards", selectionStr, selectionArgs);

		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The where clause has no argument array, so any values in it must already be written and
	 * escaped by the caller.
	 */
	public void updateCards(ContentValues values, String whereClause) {
		database.update("cards", values, whereClause, null);
		AppPrefs.setSyncNeeded(context, true);
	}

	/**
	 * Hard delete: the same clause is applied to cats, mchoice, card_has_keyword and cards, so it
	 * may only use columns all four tables have, such as cardNbr or cardBoxNbr; the return value
	 * counts only the card rows.
	 */
	public int deleteCardsWhere(String whereClause, String[] whereArgs) {

		database.delete("cats", whereClause, whereArgs);
		database.delete("mchoice", whereClause, whereArgs);
		database.delete("card_has_keyword", whereClause, whereArgs);
		return database.delete("cards", whereClause, whereArgs);

	}

	/**
	 * Soft delete: categories are removed and the card row gets deleted=1, so the clause must fit
	 * both cats and cards; returns the number of cards marked.
	 */
	public int deleteCard(String whereClause, String[] whereArgs) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);

		AppPrefs.setSyncNeeded(context, true);
		database.delete("cats", whereClause, whereArgs);
		return database.update("cards", values, whereClause, whereArgs);
	}

	public int updateCategories(ContentValues values, String whereClause, String[] whereArgs) {
		// updated=1 is put into the caller's ContentValues, so the object passed in is changed as
		// well.
		values.put("updated", 1);
		int updatedRows = database.update("cats", values, whereClause, whereArgs);
		AppPrefs.setSyncNeeded(context, true);
		return updatedRows;
	}

	public int updateMultipleChoices(ContentValues values, String whereClause, String[] whereArgs) {
		int updatedRows = database.update("mchoice", values, whereClause, whereArgs);
		AppPrefs.setSyncNeeded(context, true);
		return updatedRows;
	}

	public int updateFolders(ContentValues values, String whereClause, String[] whereArgs) {
		return database.update("folders", values, whereClause, whereArgs);
	}

	/**
	 * Clears the updated markers of boxes, cards, categories and answers and returns the total
	 * rows changed. Example: 2 boxes and 5 cards marked give 7.
	 */
	public int resetUpdatedFlags() {
		ContentValues values = new ContentValues();
		values.put("updated", 0);
		return database.update("cardboxes", values, "updated=1", null)
				+ database.update("cards", values, "updated=1", null)
				+ database.update("cats", values, "updated=1", null)
				+ database.update("mchoice", values, "updated=1", null);
	}

	/**
	 * Store the answer to a card (1 known, 0 not known, 2 partially known) in the
	 * background.
	 */
	public void saveKnownCardData(final int known, int learningMode, final Card card) {
		// Runs on AsyncTask's shared background executor and returns at once, so the new values
		// are not stored yet when this method returns; the card object is changed on that
		// background thread.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				UserProfile profile = AppPrefs.getSavedProfile(context);
				// Read from the stored row before this answer is saved; a known answer raises the
				// level only when the card was due (0 or less) or the profile says to raise it
				// always.
				int daysToWait = getDaysToWait(card.cardNbr);
				Timber.d("days to wait: " + daysToWait);

				// Known: the streak and count rise in every case; the level, planned timestamps
				// and daystowait change only for a due card. Example: a due card at level 2 moves
				// to 3 with today's planned date, while a card not yet due keeps its schedule.
				if (known == 1) {
					values.put("knownInRow", card.knownInRow + 1);
					values.put("timesKnown", card.timesKnown + 1);
					values.put("lastTimeKnown", HtmlUtils.currentDateTime());
					values.put("knownLastTime", 1);
					if (daysToWait <= 0 || profile.increaseStudyLevelAlways) {
						card.knownInPlannedRow++;
						values.put("lastPlannedPlayed", HtmlUtils.currentDateTime());
						values.put("lastPlannedPlayedTs", HtmlUtils.unixTime());
						values.put("knownInPlannedRow", card.knownInPlannedRow);
						values.put("daystowait", card.calcNewDaysToWait(context));
						int deactivateCardFromLevel = profile.deactivateCardFromLevel;
						// Example: deactivateCardFromLevel 6 and a new level of 6 take the card
						// out of learning; 0 turns this rule off.
						if (deactivateCardFromLevel != 0 && card.knownInPlannedRow >= deactivateCardFromLevel) {
							values.put("selectedForLearning", 0);
						}
					}
				} else if (known == 0) {
					values.put("knownInRow", 0);
					values.put("timesNotKnown", card.timesNotKnown + 1);
					values.put("knownLastTime", 0);
					// Not known: the level goes back to 0, or one level down with
					// downgradeOneLevel, never below 0 in the stored value. Example: level 3
					// becomes 2 with the option and 0 without it.
					if (!profile.downgradeOneLevel) {
						card.knownInPlannedRow = 0;
						values.put("knownInPlannedRow", 0);
					} else {
						values.put("knownInPlannedRow", Math.max(0, --card.knownInPlannedRow));
					}
					values.put("daystowait", card.calcNewDaysToWait(context));
					values.put("lastPlannedPlayed", HtmlUtils.currentDateTime());
					values.put("lastPlannedPlayedTs", HtmlUtils.unixTime());
				} else if (known == 2) {
					values.put("knownInRow", 0);
					values.put("timesHalfKnown", card.timesHalfKnown + 1);
					values.put("knownLastTime", 2);
					values.put("knownInPlannedRow", Math.max(0, --card.knownInPlannedRow));
					values.put("daystowait", card.calcNewDaysToWait(context));
					values.put("lastPlannedPlayed", HtmlUtils.currentDateTime());
					values.put("lastPlannedPlayedTs", HtmlUtils.unixTime());
				}

				// lastPlayed is set for every answer and is what getRemainingQuestionsToday
				// counts.
				values.put("lastPlayed", HtmlUtils.currentDateTime());

				// updateCard writes the values, raises the sync flag and refreshes the box
				// statistics.
				updateCard(values, card);
				updateLearningStats(card.cardBoxNbr);
			}
		});
	}

	public void insertCategory(String catId, String catName, boolean preselected, String cardboxNbr,
			String cardNbr, int updated, long cardCreated, boolean undeletable) {
		ContentValues values = new ContentValues();
		values.put("categoryId", catId);
		values.put("categoryName", catName);
		values.put("updated", updated);
		values.put("preselected", boolToInt(preselected));
		values.put("cardBoxNbr", cardboxNbr);
		values.put("cardNbr", cardNbr);
		values.put("created", cardCreated);
		// ContentValues stores the boolean undeletable as 1 or 0 in SQLite.
		values.put("undeletable", undeletable);

		database.insert("cats", null, values);
		AppPrefs.setSyncNeeded(context, true);
	}

	/**
	 * mchoice has a unique index on (cardNbr, answerNbr), so a number already stored for the card
	 * makes this insert fail; insertCardWithAnswers removes old answers first when updated is not
	 * 0, and only then is the sync flag raised.
	 */
	public void insertMultipleChoice(String answer, boolean correct, String cardNbr, int answerNbr, int updated) {
		ContentValues values = new ContentValues();
		values.put("answer", answer);
		values.put("correct", correct);
		values.put("cardNbr", cardNbr);
		values.put("answerNbr", answerNbr);

		database.insert("mchoice", null, values);

		if (updated != 0) {
			AppPrefs.setSyncNeeded(context, true);
		}
	}

	public void insertOrder(String orderId, String productId, String purchaseData, String purchaseSignature) {
		ContentValues values = new ContentValues();

		values.put("orderId", orderId);
		values.put("productId", productId);
		values.put("purchaseData", purchaseData);
		values.put("purchaseSignature", purchaseSignature);

		// Rows stay in orders and are read by getOrdersForServer; deleteAllData does not clear
		// this table.
		database.insert("orders", null, values);
	}

	public void insertFolder(Folder folder) {
		ContentValues values = new ContentValues();
		values.put("folderKey", folder.folderKey);
		// The name is stored as plain text; folderKey has a unique index, so inserting an existing
		// key fails.
		values.put("folderName", HtmlUtils.toSpanned(folder.folderName).toString());
		values.put("negativeScores", folder.negativeScores);
		values.put("pointsToPass", folder.pointsToPass);
		values.put("numOfCardsInExam", folder.numOfCardsInExam);
		values.put("undeletable", folder.undeletable);
		values.put("rentedUntil", folder.rentedUntil);
		database.insert("folders", null, values);
	}

	/**
	 * Returns null when no folder has this key; with LIMIT 1 the loop fills the single object
	 * once.
	 */
	public Folder getFolder(int folderKey) {
		Cursor cursor = database.query("folders",
				new String[] { "folderKey", "folderName", "negativeScores", "pointsToPass", "numOfCardsInExam",
						"undeletable", "rentedUntil" },
				"folderKey='" + folderKey + "'", null, null, null, null, "1");
		Folder folder;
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
		} else {
			folder = null;
		}
		cursor.close();
		return folder;
	}

	/**
	 * Query errors are caught, so a missing folders table gives an empty list.
	 */
	public ArrayList<Folder> getAllFolders() {
		ArrayList<Folder> list = new ArrayList<>();
		try {
			Cursor cursor = null;
			try {
				cursor = database.rawQuery(
						"SELECT folderKey, folderName, rentedUntil FROM folders ORDER BY folderName ASC", null);
			} catch (SQLiteException e) {
			}
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				do {
					Folder folder = new Folder();
					folder.folderKey = cursor.getString(cursor.getColumnIndex("folderKey"));
					folder.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
					folder.rentedUntil = cursor.getInt(cursor.getColumnIndex("rentedUntil"));
					list.add(folder);
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLiteException e) {
		}
		return list;
	}

	public ArrayList<Folder> getRentedFolders() {
		ArrayList<Folder> allFolders = getAllFolders();
		ArrayList<Folder> rentedFolders = new ArrayList<>();
		for (Folder folder : allFolders) {
			// A rentedUntil other than 0 marks a rented folder.
			if (folder.rentedUntil != 0) {
				rentedFolders.add(folder);
			}
		}
		return rentedFolders;
	}

	public void deleteAllFolders() {
		database.delete("folders", null, null);
	}

	public int deleteFolder(String folderKey) {
		new ContentValues();
		return database.delete("folders", "folderKey=?", new String[] { String.valueOf(folderKey) });
	}

	/**
	 * Returns " " when every category is selected, else an " AND (...)" fragment that excludes
	 * each deselected id and then either excludes or admits the default category (id 0 or empty).
	 * Example: ids a, b and 0 with a and 0 selected gives " AND (( cats.categoryId != 'b') OR
	 * cats.categoryId=0 OR cats.categoryId IS NULL )".
	 */
	public static String buildCategoryFilter(CardBox box, Context ctx) {
		String[] idStringArr = box.getCategoryIdsAsArray();
		Object[] selStringArr = box.getSelectedCategoriesAsArray();
		Object[] nonSelStringArr = box.getNonselectedCategoriesAsArray();

		Timber.d(CardDatabase.class.getName(), "***** All selected categories: ");
		for (int index = 0; index < selStringArr.length; index++) {
			Timber.d(CardDatabase.class.getName(), selStringArr[index].toString());
		}

		Timber.d(CardDatabase.class.getName(), "***** All NOT selected categories: ");
		boolean hasDefaultCat = false;

		for (int index = 0; index < nonSelStringArr.length; index++) {
			Timber.d(CardDatabase.class.getName(), nonSelStringArr[index].toString());
			if (nonSelStringArr[index].toString().equals("0") || nonSelStringArr[index].toString().equals("")) {
				hasDefaultCat = true;
			}
		}

		// Equal lengths mean nothing is deselected, so no condition is needed; the single space
		// keeps the concatenated SQL valid.
		if (selStringArr.length == idStringArr.length)
			return " ";

		String catStr = "";
		boolean needsOr = false;
		catStr += " AND (";

		for (int index = 0; index < nonSelStringArr.length; index++) {
			if (index == 0)
				catStr += "(";

			// Despite its name, needsOr joins the exclusions with AND: a row passes only if it
			// differs from every deselected id.
			if (needsOr) {
				catStr += " AND ";
			}

			catStr += " cats.categoryId != " + DatabaseUtils.sqlEscapeString(nonSelStringArr[index].toString());

			if (index == nonSelStringArr.length - 1) {
				catStr += ")";
			}
			needsOr = true;
		}

		// A deselected default category also drops uncategorized cards; otherwise they are
		// admitted by an OR beside the exclusions.
		if (hasDefaultCat) {
			if (needsOr) {
				catStr += " AND ";
			}

			catStr += " cats.categoryId != 0 AND NOT cats.categoryId IS NULL ";
		} else {
			if (needsOr) {
				catStr += " OR ";
			}

			catStr += " cats.categoryId=0 OR cats.categoryId IS NULL ";
		}

		catStr += ")";

		Timber.d(CardDatabase.class.toString(), "### catStr IS: " + catStr);

		return catStr;

	}

	/**
	 * Get the total number of cards within one cardbox or in all cardboxes
	 * 
	 * @param cardboxNbr
	 *            counts all rows of the cards table, if it is null
	 * @return the card count
	 */
	public long getCardCount(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: getCardCount " + cardboxNbr);

		String query = "";
		String[] selectionArgs = null;

		if (cardboxNbr != null) {
			query = "cardBoxNbr=? and deleted=0";
			selectionArgs = new String[] { cardboxNbr };
		}

		// With a box, only cards not marked deleted are counted.
		return DatabaseUtils.queryNumEntries(database, "cards", query, selectionArgs);
	}

	public int countCardsInBox(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: getNumOfCards: " + cardboxNbr);

		int cardsCount = 0;

		// count() always gives one row, so the value is 0 for an empty or unknown box.
		String sql = "SELECT count(cardNbr) as numOfCards FROM cards WHERE cardBoxNbr=?"
				+ " AND deleted=0;";

		Cursor cursor = database.rawQuery(sql, new String[] { String.valueOf(cardboxNbr) });

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				cardsCount = cursor.getInt(cursor.getColumnIndex("numOfCards"));
				cursor.close();
			}
		}

		return cardsCount;
	}

	/**
	 * Update the card count of the box
	 */
	public void updateCardCount(String cardBoxNbr) {
		// Stores the count on the box row, where getAllBoxesSmall reads it.
		int numOfCards = countCardsInBox(cardBoxNbr);

		ContentValues values = new ContentValues();
		values.put("numOfCards", numOfCards);

		database.update("cardboxes", values, "cardBoxNbr=?", new String[] { String.valueOf(cardBoxNbr) });
	}

	public void updateCard(ContentValues values, Card card) {
		database.update("cards", values, "cardNbr=?", new String[] { String.valueOf(card.cardNbr) });
		// The write goes first so updateLearningStats counts the card's new level.
		AppPrefs.setSyncNeeded(context, true);
		updateLearningStats(card.cardBoxNbr);
	}

	public int updateCardBoxes(ContentValues values, String whereClause, String[] whereArgs) {
		int updatedRow = database.update("cardboxes", values, whereClause, whereArgs);

		Timber.d("updated box: " + updatedRow);

		AppPrefs.setSyncNeeded(context, true);
		return updatedRow;
	}

	public void insertCard(Card card, int updated) {
		insertCardWithAnswers(database, card, updated);
	}

	/**
	 * Insert a card and its answers into the SQLite database
	 * 
	 * @param updated
	 *            if the value is not 0, the multiple-choice-answers will override
	 *            old entries
	 */
	public void insertCardWithAnswers(SQLiteDatabase database, Card card, int updated) {
		// preload the field if there is no image that needs to be loaded
		int allImagesDownloaded = 0;

		// question and answer must not be null; with no "src=" in either text the card has no
		// images to fetch and is stored as downloaded, otherwise getCardsWithoutImages will find
		// it.
		if (!card.question.contains("src=") && !card.answer.contains("src=")) {
			allImagesDownloaded = 1;
		}

		// insert card details
		ContentValues values = new ContentValues();
		values.put("answer", card.answer);
		values.put("questionPureText", card.questionPureText);
		values.put("answerPureText", card.answerPureText);
		values.put("cardBoxNbr", card.cardBoxNbr);
		values.put("cardNbr", card.cardNbr);
		values.put("copyOf", card.copyOf);
		values.put("created", card.created);
		values.put("knownInPlannedRow", card.knownInPlannedRow);
		values.put("lastPlayed", card.lastPlayed);
		values.put("lastTimeKnown", card.lastTimeKnown);
		values.put("question", card.question);
		values.put("deleted", card.deleted);
		values.put("orderIndex", card.orderIndex);
		values.put("daystowait", card.daystowait);
		values.put("delay", card.delay);
		values.put("favorite", card.favorite);
		values.put("lastPlannedPlayed", card.lastPlannedPlayed);
		values.put("lastPlannedPlayedTs", card.lastPlannedPlayedTs);
		values.put("repetition", card.repetition);
		values.put("knownInRow", card.knownInRow);
		values.put("multipleChoice", card.multipleChoice);
		values.put("selectedForLearning", card.selectedForLearning);
		values.put("timesKnown", card.timesKnown);
		values.put("timesHalfKnown", card.timesHalfKnown);
		values.put("timesNotKnown", card.timesNotKnown);
		values.put("updatedTs", card.updatedTs);
		values.put("allImagesDownloaded", allImagesDownloaded);
		values.put("knownLastTime", card.knownLastTime);

		// A plain insert: cardNbr has a unique index, so an existing card is not replaced, while
		// the answers, categories and keywords below are written either way.
		database.insert("cards", null, values);

		// The answers go into mchoice rows; the multipleChoiceAnswers JSON column is not written
		// here.
		if (card.multipleChoiceAnswers != null && card.multipleChoiceAnswers.size() > 0) {
			// delete old answers
			if (updated != 0) {
				database.delete("mchoice", "cardNbr=?", new String[] { String.valueOf(card.cardNbr) });
			}

			for (MultipleChoice multipleChoice : card.multipleChoiceAnswers) {
				insertMultipleChoice(multipleChoice.text, multipleChoice.correct, card.cardNbr,
						multipleChoice.answerNbr, updated);
			}
		}

		// Category rows are written with a null box number, so they belong to the card only;
		// card.categories and card.keywords must not be null.
		for (Category category : card.categories) {
			insertCategory(category.categoryId, category.categoryName, category.preselected, null, card.cardNbr,
					updated, card.created, category.undeletable);
		}

		if (card.keywords.size() > 0) {
			Timber.d("### The car contains the keywords: " + card.keywords.toString());
			// Keyword links take the card's box so getKeywordsForBox can filter by box.
			saveKeywords(card.cardNbr, card.cardBoxNbr,
					card.keywords.toArray(new Keyword[card.keywords.size()]));
		}

	}

	/**
	 * Validate, if this cardbox exists or not
	 */
	public boolean cardBoxExists(String cardboxNbr) {
		Timber.d("*** SQL-EXEC: cardBoxExists");

		boolean boxExists = false;

		// LIMIT 1 is enough, since only whether a row exists matters.
		Cursor cursor = database.query("cardboxes", null, "cardBoxNbr=?", new String[] { String.valueOf(cardboxNbr) },
				null, null, null, "1");

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				boxExists = true;
			}
		}

		cursor.close();

		Timber.d("cardbox " + cardboxNbr + " exists: " + boxExists);

		return boxExists;
	}

	/**
	 * Validate, if this card exists or not
	 */
	public boolean cardExists(String cardNbr) {
		Timber.d("*** SQL-EXEC: cardExists");

		String query = "cardNbr=?";
		// Counts rows of any state, so a card marked deleted still exists here.
		return DatabaseUtils.queryNumEntries(database, "cards", query, new String[] { String.valueOf(cardNbr) }) > 0;
	}

	/**
	 * Get the standard cursor to see some basic cards items
	 */
	public Cursor getCardsCursor(String selection, String[] selectionArgs) {
		Timber.d("*** SQL-EXEC: getCardsCursor");

		// Returns an open cursor that the caller must close, with newest box numbers first and
		// fixed card order inside each box.
		return database.query("cards", null, selection, selectionArgs, null, null,
				"cardBoxNbr DESC, orderIndex ASC");
	}

	public Cursor getCardsCursorForBox(CardBox box, CardBoxOrder order, CardBoxFilter filter, Category category) {
		String cardBoxNbr = box.cardBoxNbr;
		String orderPart = "";
		int orderType = 0;
		String categoryPart;

		// Category ids "-1" and "-2" or a null category give no category condition; "0" selects
		// cards with no category and any other id that single category.
		if (category != null && !category.categoryId.equals("-1") && !category.categoryId.equals("-2")) {
			Timber.d("We want to reduce to category " + category.categoryId);
			if (category.categoryId.equals("0")) {
				categoryPart = " AND (cats.categoryId IS NULL OR cats.categoryId=0) ";
			} else {
				categoryPart = " AND cats.categoryId=" + DatabaseUtils.sqlEscapeString(category.categoryId) + " ";
			}
		} else {
			categoryPart = "";
		}

		Timber.d("*** Getting cards for box with the following category expression: " + categoryPart
				+ " ... for the category " + category);

		String filterPart = " ";
		if (filter != null) {
			// Each filter value adds one condition, and "all" or an unknown value adds none;
			// "not_yet_played" and the known filters test lastPlayed, not the planned date.
			switch (filter.getValue()) {
			case "favorites":
				filterPart = " AND favorite=1 ";
				break;
			case "not_active":
				filterPart = " AND selectedForLearning=0 ";
				break;
			case "not_yet_played":
				filterPart = " AND (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
				break;
			case "active":
				filterPart = " AND selectedForLearning=1 ";
				break;
			case "known":
				filterPart = " AND knownInRow > 0 ";
				break;
			case "partially_known":
				filterPart = " AND knownLastTime = 2 AND NOT (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
				break;
			case "not_known":
				filterPart = " AND knownInRow = 0 AND NOT (lastPlayed = '0000-00-00 00:00:00' OR lastPlayed IS NULL) ";
				break;
			case "all":
			default:
				break;
			}
		} else {
			filterPart = "";
		}

		if (order != null) {
			// Maps the order name to a number first; "fixedOrder" (5) and unknown names (-1) both
			// end in orderIndex order, and a null order leaves out ORDER BY.
			switch (order.getValue()) {
			case "updated":
				break;
			case "lasttimeplayed":
				orderType = 1;
				break;
			case "new":
				orderType = 2;
				break;
			case "discussion":
				orderType = 3;
				break;
			case "nexttimeplay":
				orderType = 4;
				break;
			case "fixedOrder":
				orderType = 5;
				break;
			case "difficulty":
				orderType = 6;
				break;
			case "alphabet":
				orderType = 7;
				break;
			default:
				orderType = -1;
				break;
			}

			switch (orderType) {
			case 0:
				orderPart = " ORDER BY updatedTs DESC";
				break;
			case 1:
				orderPart = " ORDER BY lastPlayed DESC";
				break;
			case 2:
				orderPart = " ORDER BY created DESC";
				break;
			case 3:
				orderPart = " ORDER BY lastDiscussed";
				break;
			case 4:
				// notYetPlayed is the alias from the select list, so cards played at least once
				// come before new cards.
				orderPart = " ORDER BY notYetPlayed ASC, cardBoxNbr DESC, orderIndex ASC";
				break;
			case 6:
				orderPart = " ORDER BY (timesNotKnown - timesKnown) DESC";
				break;
			case 7:
				orderPart = " ORDER BY questionPureText ASC";
				break;
			default:
				orderPart = " ORDER BY orderIndex ASC";
				break;
			}
		}

		String sqlString = "SELECT DISTINCT cards.*, (" + getScheduleCaseSql(context)
				+ " + delay) - (julianday(date('now', 'localtime')) - julianday(date(lastPlannedPlayedTs, 'unixepoch', 'localtime'))) AS futuredays, "
				+ " (lastPlannedPlayed == '0000-00-00 00:00:00' OR lastPlannedPlayed IS NULL) AS notYetPlayed "
				+ " FROM cards INNER JOIN cardboxes ON cards.cardBoxNbr = cardboxes.cardBoxNbr LEFT JOIN cats ON cards.cardNbr=cats.cardNbr "
				+ " WHERE cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(String.valueOf(cardBoxNbr))
				+ " AND cards.deleted=0 " + filterPart + categoryPart
				+ orderPart;

		// Reopens the helper's database if it was closed, which also assigns the database field
		// again.
		if (!database.isOpen()) {
			openWritableDatabase();
		}

		Cursor dbQuery = null;

		// An IllegalStateException leaves the cursor null, which callers such as getFilteredCards
		// check.
		try {
			dbQuery = database.rawQuery(sqlString, null);
		} catch (IllegalStateException e) {

		}

		return dbQuery;
	}

	public Card[] getFilteredCards(CardBox box, CardBoxOrder order, CardBoxFilter filter, Category category) {
		Vector<Card> cards = new Vector<>();
		if (box != null) {
			Cursor cursor = getCardsCursorForBox(box, order, filter, category);
			// The cursor is copied into Card objects without categories or keywords and closed
			// before the array is returned.
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					cards.add(getInstance(context).cursorToCard(cursor, false));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return cards.toArray(new Card[cards.size()]);
	}

	public Cursor getSearchCursor(String cardboxNbr, String search) {
		Timber.d("*** SQL-EXEC: getCardsCursorForBox(String cardBoxNbr, String search)");
		String sql;
		// The search text is bound as a parameter; % and _ typed by the user still act as LIKE
		// wildcards.
		String pattern = "%" + search + "%";
		if (cardboxNbr != null) {
			Timber.d("*** Cardbox is: " + cardboxNbr);
			// The LEFT JOIN lets a category name match, and DISTINCT keeps one row per card; UPPER
			// on both sides makes the name match ignore letter case.
			sql = "SELECT DISTINCT cards.* FROM cards  LEFT JOIN cats ON cats.cardNbr=cards.cardNbr  WHERE cards.cardBoxNbr="
					+ DatabaseUtils.sqlEscapeString(cardboxNbr)
					+ " AND cards.deleted=0 AND (questionPureText LIKE ? OR answerPureText LIKE ? OR UPPER(categoryName) LIKE UPPER(?))";
		} else {
			Timber.d("*** Cardbox is not given.");
			sql = "SELECT DISTINCT cards.* FROM cards  LEFT JOIN cats ON cats.cardNbr=cards.cardNbr  WHERE cards.deleted=0 AND (questionPureText LIKE ? OR answerPureText LIKE ? OR UPPER(categoryName) LIKE UPPER(?))";
		}
		return database.rawQuery(sql, new String[] { pattern, pattern, pattern });
	}

	public Card[] searchCards(String cardboxNbr, String search) {
		Vector<Card> cards = new Vector<>();
		// An empty search returns an empty array without querying.
		if (!search.equals("")) {
			Cursor cursor = getSearchCursor(cardboxNbr, search);
			if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					cards.add(getInstance(context).cursorToCard(cursor, false));
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return cards.toArray(new Card[cards.size()]);
	}

	public Cursor getStudyCardsCursorForBox(String folderKey, String cardboxNbr, boolean withKeywords, int mode,
			String categoryFilter, int order, int limitCount) {
		Timber.d("*** SQL-EXEC: getCardsCursorForBox");
		// Passes false for shouldIncludeCards, so only cards selected for learning are studied.
		return getStudyCursor(folderKey, cardboxNbr, withKeywords, mode, categoryFilter, order, false, limitCount);
	}

	/**
	 * In learn plan mode (mode 0) the due cards are combined with new cards up to
	 * the daily limits.
	 */
	public Cursor getStudyCursor(String folderKey, String cardboxNbr, boolean withKeywords, int mode,
			String categoryFilter, int order, boolean shouldIncludeCards, int limit) {

		// a limit of 0 means no limit
		int limitCount = limit == 0 ? -1 : limit;

		// Both daily limits are read once and used for the query sizes and the new-card top-up
		// below.
		int remQuestionsToday = getRemainingQuestionsToday();
		int remNewQuestionsToday = getRemainingNewQuestionsToday();

		// In SCHEDULE mode with an overall limit, the due query's LIMIT is the remaining count
		// rather than the caller's limit. Example: 15 left today gives LIMIT 15 whatever limit was
		// passed.
		String sqlString = buildCardsQuery(folderKey, cardboxNbr, withKeywords, mode, categoryFilter, order,
				shouldIncludeCards, mode == StudyMode.SCHEDULE && remQuestionsToday > -1 ? remQuestionsToday : limitCount);

		if (mode == StudyMode.SCHEDULE) {
			long missingCards;

			// Works out how many new cards to add to the due ones. Example: 15 left, 9 due and 4
			// new left gives min(6, 4) = 4; 9 due with no new-card limit gives 6. With no overall
			// limit the new-card remainder is used directly, and -1 there means no LIMIT on new
			// cards.
			if (remQuestionsToday == -1 || remQuestionsToday > 0) {
				if (remQuestionsToday == -1) {
					missingCards = remNewQuestionsToday;
				} else {
					missingCards = remQuestionsToday
							- countLearnplanCardsToday(withKeywords, folderKey, cardboxNbr, categoryFilter);

					if (missingCards > 0) {
						if (remNewQuestionsToday != -1) {
							missingCards = Math.min(missingCards, remNewQuestionsToday);
						}
					} else {
						missingCards = 0;
					}
				}
			} else {
				missingCards = 0;
			}

			if (missingCards != 0) {
				// The new cards come from the NOT_YET_LEARNED query with the same filters, limited
				// to missingCards.
				String sqlNewString = buildCardsQuery(folderKey, cardboxNbr, withKeywords, StudyMode.NOT_YET_LEARNED, categoryFilter, order,
						shouldIncludeCards, (int) missingCards);

				String orderByPart;

				// The outer query sees only the union's columns, so these orders use the aliases
				// difficulty and timesPlayed instead of the expressions buildCardsQuery uses.
				if (order == StudyOrder.RANDOM) {
					orderByPart = " RANDOM() ";
				} else if (order == StudyOrder.MOST_DIFFICULT) {
					orderByPart = " difficulty DESC ";
				} else if (order == StudyOrder.LEAST_PLAYED) {
					orderByPart = " timesPlayed ASC ";
				} else if (order == StudyOrder.LOWEST_STUDYLEVEL) {
					orderByPart = " (CASE WHEN (timesNotKnown + timesKnown) > 0 THEN 1 ELSE 0 END) DESC, knownInPlannedRow ASC ";
				} else if (order == StudyOrder.DUE_DATE) {
					orderByPart = " futuredays ASC ";
				} else if (order == StudyOrder.CATEGORIES) {
					orderByPart = " categories ASC ";
				} else {
					orderByPart = " orderIndex ASC ";
				}

				// notYetPlayed ASC puts the due cards before the new ones; cards are grouped by
				// box only when no single box is chosen.
				orderByPart = " notYetPlayed ASC, "
						+ ((cardboxNbr == null || cardboxNbr.equals("0")) && AppPrefs.isGroupingByCardsets(context)
								? "cardBoxNbr, " + orderByPart : orderByPart);

				// Each part is wrapped in SELECT * FROM (...) because SQLite does not accept ORDER
				// BY or LIMIT on a member of a UNION directly; both parts come from
				// buildCardsQuery and have the same columns, and UNION drops identical rows.
				sqlString = "SELECT * FROM ("
						+ "SELECT * FROM (" + sqlString + ") UNION SELECT * FROM (" + sqlNewString + ")"
						+ ") ORDER BY " + orderByPart;

			}
		}

		if (!database.isOpen()) {
			openWritableDatabase();
		}

		Timber.d("*** Getting cards for studying: " + " SQL query: " + sqlString);

		Cursor dbQuery = null;

		try {
			dbQuery = database.rawQuery(sqlString + ";", null);
		} catch (IllegalStateException e) {

		}

		return dbQuery;
	}

	/**
	 * Counts cards for the non-schedule modes with the same filters as the study queries; SCHEDULE
	 * and unknown modes give 0, folderKey and cardboxNbr must not be null, and the count is not
	 * capped by the daily limits.
	 */
	public long countCardsForBoxWithFilter(String folderKey, String cardboxNbr, boolean withKeywords, int mode,
			String selectedCategoryStr, boolean isPracticeMode) {
		Timber.d("getCardsCountForBox -> folderKey: " + folderKey + " cardBoxNbr: " + cardboxNbr + " learningMode: "
				+ mode + " selectedCategory: " + selectedCategoryStr);

		String andCardsInBoxPart = " ";

		String selectedColSql;
		// Practice mode also counts cards not selected for learning.
		if (!isPracticeMode) {
			selectedColSql = " AND cards.selectedForLearning=1 ";
		} else {
			selectedColSql = " ";
		}

		String andFolderPart;
		String joinPart;

		// cardboxes is joined only when a folder is given, since only the folder condition uses
		// it.
		if (!folderKey.equals("0")) {
			andFolderPart = " AND cardboxes.folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
			joinPart = " JOIN cardboxes ON cards.cardBoxNbr=cardboxes.cardBoxNbr ";
		} else {
			andFolderPart = " ";
			joinPart = " ";
		}

		if (!cardboxNbr.equals("0")) {
			andCardsInBoxPart = " AND cards.cardBoxNbr=" + DatabaseUtils.sqlEscapeString(cardboxNbr) + " ";
		}

		String selectPart = "";
		String keywordJoin;
		String having;

		if (withKeywords) {
			keywordJoin = buildKeywordJoin(cardboxNbr);
			having = keywordHavingClause(cardboxNbr);
			if (!having.equals("")) {
				selectPart = keywordCountColumn();
			}
		} else {
			having = "";
			keywordJoin = "";
		}

		String fromPart = "SELECT DISTINCT cards.cardNbr " + selectPart + " FROM cards" + joinPart + keywordJoin
				+ " LEFT JOIN cats ON cards.cardNbr=cats.cardNbr  WHERE ";
		String endPart = andFolderPart + andCardsInBoxPart + selectedColSql + selectedCategoryStr
				+ " GROUP BY cards.cardNbr" + having + ";";

		String sql;

		if (mode == StudyMode.ALL) {
			sql = fromPart + "cards.deleted=0 " + endPart;

		} else if (mode == StudyMode.FAVORITES) {
			// favorites
			sql = fromPart + "cards.deleted=0  AND cards.favorite=1 " + endPart;

		} else if (mode == StudyMode.NOT_YET_LEARNED) {
			// not yet played
			sql = fromPart + "cards.deleted=0 AND cards.timesKnown=0 AND cards.timesNotKnown=0 " + endPart;

		} else if (mode == StudyMode.NOT_KNOWN) {
			// not known
			sql = fromPart + "cards.deleted=0  AND (cards.timesKnown + cards.timesNotKnown != 0)  AND knownInRow=0 "
					+ endPart;

		} else if (mode == StudyMode.PARTIALLY_KNOWN) {
			// partially known
			sql = fromPart + "cards.deleted=0  AND (cards.timesKnown + cards.timesNotKnown != 0)  AND knownLastTime=2"
					+ endPart;

		} else {
			Timber.d("i dont know the selected learning mode... :(");
			return 0;
		}

		Cursor cursor = database.rawQuery(sql, null);

		int returnCount = 0;

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				// GROUP BY gives one row per card, so the row count is the card count.
				returnCount = cursor.getCount();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return (long) returnCount;
	}

	private String keywordHavingClause(String cardboxNbr) {
		String keywordCountHaving = "";
		// The required count equals the number of audition keywords; no keywords gives an empty
		// clause and no keyword test.
		Keyword[] assignedKeywordLinks = getAuditionKeywords(cardboxNbr);
		if (assignedKeywordLinks.length > 0) {
			keywordCountHaving = " HAVING numOfKeywords=" + assignedKeywordLinks.length;
		}
		return keywordCountHaving;
	}

	private String keywordCountColumn() {
		// DISTINCT keeps a keyword linked twice to the same card from counting twice in the HAVING
		// test.
		return ", COUNT(DISTINCT card_has_keyword.keywordNbr) AS numOfKeywords";
	}

	private String buildKeywordJoin(String cardboxNbr) {
		StringBuffer keywordTableJoin = new StringBuffer();
		Keyword[] assignedKeywordLinks = getAuditionKeywords(cardboxNbr);

		// Without audition keywords the join text stays empty, so the query has no keyword
		// restriction at all.
		if (assignedKeywordLinks.length > 0) {
			boolean needsComma = false;
			keywordTableJoin.append(" INNER JOIN card_has_keyword ON cards.cardNbr=card_has_keyword.cardNbr ");
			keywordTableJoin.append(" AND card_has_keyword.keywordNbr IN (");
			for (Keyword assignedKeywordLink : assignedKeywordLinks) {

				if (needsComma)
					keywordTableJoin.append(",");

				// Each keyword number is quoted and escaped into the IN list.
				keywordTableJoin.append(
						DatabaseUtils.sqlEscapeString(String.valueOf(assignedKeywordLink.getKeywordNbr())));
				needsComma = true;
			}
			keywordTableJoin.append(") ");
		}

		return keywordTableJoin.toString();
	}

	public long getCardsCountForBox(String folderKey, String cardboxNbr, boolean withKeywords, int mode,
			String selectedCategory) {
		return countCardsForBoxWithFilter(folderKey, cardboxNbr, withKeywords, mode, selectedCategory, false);
	}

	public int removeDeletedItems() {
		// Purges soft-deleted boxes and cards and returns how many rows of both were removed.
		return database.delete("cardboxes", "deleted=1", null) + database.delete("cards", "deleted=1", null);
	}

	/**
	 * Removes keywords that are not linked to any card.
	 */
	public void removeUnusedKeywords() {

		// The LEFT JOIN gives NULL link columns for keywords that no card uses, which are the ones
		// to remove.
		String selectString = "SELECT * FROM keywords LEFT JOIN card_has_keyword ON keywords.keywordNbr=card_has_keyword.keywordNbr "
				+ " WHERE card_has_keyword.cardNbr IS null";

		Cursor cursor = database.rawQuery(selectString, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				ArrayList<String> existingKeywordNbrs = new ArrayList<>();
				do {
					existingKeywordNbrs.add(cursor.getString(cursor.getColumnIndex("keywordNbr")));
				} while (cursor.moveToNext());

				// The numbers are collected first and the deletes run in one transaction;
				// getInstance returns this same helper, so the transaction wraps these deletes,
				// and setTransactionSuccessful must come before endTransaction or they are rolled
				// back.
				getInstance(context).beginTransaction();
				for (String keywordIdToDelete : existingKeywordNbrs) {
					database.delete("keywords", "keywordNbr=?", new String[] { String.valueOf(keywordIdToDelete) });
				}
				getInstance(context).commitTransaction();
				getInstance(context).endTransaction();
			}
		}

		if (cursor != null) {
			cursor.close();
		}

	}

	public void beginTransaction() {
		// IMMEDIATE transaction; without commitTransaction before endTransaction every change
		// inside it is rolled back.
		database.beginTransactionNonExclusive();
	}

	public void commitTransaction() {
		database.setTransactionSuccessful();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	/**
	 * Get the time of the most recent synchronization.
	 * 
	 * @return API-style datetime-string
	 */
	public String getLastSyncTime() {
		// MAX over an empty table still gives one row with NULL, so the result is then null rather
		// than the "0" default.
		Cursor cursor = database.rawQuery("SELECT MAX(dateTimeOfQuery) AS maxVal FROM syncdata", null);

		String maxTsString = "0";
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				new CardBox();
				maxTsString = cursor.getString(cursor.getColumnIndex("maxVal"));
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return maxTsString;
	}

	public boolean hasDataToSync() {
		// True when any of the nine upload lists is not empty; orders are not part of this test,
		// and every call runs all nine queries.
		boolean hasData = getSyncItems().size() > 0;
		if (getNewBoxesForServer().size() > 0) {
			hasData = true;
		}
		if (getUpdatedBoxesForServer().size() > 0) {
			hasData = true;
		}
		if (getDeletedBoxesForServer().size() > 0) {
			hasData = true;
		}
		if (getNewCardsForServer().size() > 0) {
			hasData = true;
		}
		if (getUpdatedCardsForServer().size() > 0) {
			hasData = true;
		}
		if (getDeletedCardsForServer().size() > 0) {
			hasData = true;
		}
		if (getNewCategoriesForServer().size() > 0) {
			hasData = true;
		}
		if (getUpdatedCategoriesForServer().size() > 0) {
			hasData = true;
		}
		if (getDeletedCategoriesForServer().size() > 0) {
			hasData = true;
		}
		return hasData;
	}

	public JsonArray getNewBoxesForServer() {
		// Boxes made on this device keep a number starting with "client_box" until the server
		// assigns one, so they are sent under cardBoxNbr_tmp with fixed learning settings.
		Cursor cursor = database.query("cardboxes", null, "cardBoxNbr LIKE 'client_box%'", null, null, null, null);
		JsonArray boxes = new JsonArray();
		Timber.d("found new boxes on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			CardBox box = cursorToBox(cursor);
			JsonObject json = new JsonObject();
			json.addProperty("cardBoxDescription", org.apache.commons.text.StringEscapeUtils.escapeJson(box.cardBoxDescriptionMobile));
			json.addProperty("cardBoxName", org.apache.commons.text.StringEscapeUtils.escapeJson(box.cardBoxName));
			json.addProperty("cardBoxNbr_tmp", box.cardBoxNbr);
			json.addProperty("created", box.created);
			json.add("categories", getBoxCategoriesAsJson(box.cardBoxNbr));
			json.addProperty("learningCompareAutomatically", false);
			json.addProperty("learningFlipSides", false);
			json.addProperty("learningMchoiceRandom", false);
			json.addProperty("learningMode", "leitner");
			json.addProperty("learningOrder", "fixed");
			json.addProperty("editOption", box.editOption);
			json.addProperty("addOption", box.addOption);
			json.addProperty("inviteOption", box.inviteOption);
			json.addProperty("applyOption", box.applyOption);
			json.addProperty("viewOption", box.viewOption);
			json.addProperty("questionLanguage", box.questionLanguage);
			json.addProperty("answerLanguage", box.answerLanguage);
			json.addProperty("folderKey", box.folderKey);
			boxes.add(json);
		}
		cursor.close();
		return boxes;
	}

	public JsonArray getUpdatedBoxesForServer() {
		Cursor cursor = database.query("cardboxes", null, "updated=1", null, null, null, null);
		JsonArray boxes = new JsonArray();
		Timber.d("found updated boxes on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			CardBox box = cursorToBox(cursor);
			JsonObject json = new JsonObject();
			json.addProperty("cardBoxDescription", org.apache.commons.text.StringEscapeUtils.escapeJson(box.cardBoxDescriptionMobile));
			json.addProperty("cardBoxName", org.apache.commons.text.StringEscapeUtils.escapeJson(box.cardBoxName));
			String key;
			// A box still holding a local number is sent under cardBoxNbr_tmp, one from the server
			// under cardBoxNbr.
			if (box.cardBoxNbr != null && box.cardBoxNbr.startsWith("client")) {
				key = "cardBoxNbr_tmp";
			} else {
				key = "cardBoxNbr";
			}
			json.addProperty(key, box.cardBoxNbr);
			json.add("categories", getBoxCategoriesAsJson(box.cardBoxNbr));
			json.addProperty("editOption", box.editOption);
			json.addProperty("inviteOption", box.inviteOption);
			json.addProperty("applyOption", box.applyOption);
			json.addProperty("viewOption", box.viewOption);
			json.addProperty("addOption", box.addOption);
			json.addProperty("learningCompareAutomatically", Boolean.FALSE);
			json.addProperty("learningFlipSides", true);
			json.addProperty("learningMchoiceRandom", true);
			json.addProperty("learningMode", "leitner");
			json.addProperty("learningOrder", "random");
			json.addProperty("questionLanguage", box.questionLanguage);
			json.addProperty("answerLanguage", box.answerLanguage);
			json.addProperty("folderKey", box.folderKey);
			boxes.add(json);
		}
		cursor.close();
		return boxes;
	}

	public JsonArray getDeletedBoxesForServer() {
		JsonArray boxes = new JsonArray();
		Cursor cursor = database.query("cardboxes", null, "deleted=1", null, null, null, null);
		Timber.d("found deleted boxes on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			// Deleted boxes are sent only as their numeric ids.
			boxes.add(new JsonPrimitive(cursor.getLong(cursor.getColumnIndex("cardBoxNbr"))));
		}
		cursor.close();
		return boxes;
	}

	public JsonArray getNewCardsForServer() {
		// Cards made on this device have a number starting with "client_"; they are always sent as
		// selected for learning.
		Cursor cursor = database.query("cards", null, "cardNbr LIKE 'client_%'", null, null, null, null);
		JsonArray cards = new JsonArray();
		Timber.d("found new cards on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			Card card = cursorToCard(cursor, true);
			card.selectedForLearning = true;
			cards.add(cardToJson(card));
		}
		cursor.close();
		return cards;
	}

	public JsonArray getUpdatedCardsForServer() {
		// Local cards are left out here because getNewCardsForServer already sends them.
		Cursor cursor = database.query("cards", null, "updated=1 AND NOT cardNbr LIKE 'client_%'", null, null, null,
				null);
		JsonArray cards = new JsonArray();
		Timber.d("found updated cards on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			cards.add(cardToJson(cursorToCard(cursor, true)));
		}
		cursor.close();
		return cards;
	}

	public JsonArray getDeletedCardsForServer() {
		Cursor cursor = database.query("cards", null, "deleted=1", null, null, null, null);
		JsonArray cards = new JsonArray();
		Timber.d("found deleted cards on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			cards.add(new JsonPrimitive(cursor.getLong(cursor.getColumnIndex("cardNbr"))));
		}
		cursor.close();
		return cards;
	}

	public JsonArray getNewCategoriesForServer() {
		Cursor cursor = database.query("cats", null, "categoryId LIKE 'client_%'", null, null, null, null);
		JsonArray categories = new JsonArray();
		Timber.d("found new cats on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			categories.add(categoryToJson(cursorToCategory(cursor)));
		}
		cursor.close();
		return categories;
	}

	public JsonArray getUpdatedCategoriesForServer() {
		// Only box-level categories (no card, or card 0) with a non-zero id are sent as updated.
		Cursor cursor = database.query("cats", null,
				"updated=1 AND (cardNbr=0 OR cardNbr IS null) AND categoryId != 0", null, null, null, null);
		JsonArray categories = new JsonArray();
		Timber.d("found updated cats on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			categories.add(categoryToJson(cursorToCategory(cursor)));
		}
		cursor.close();
		return categories;
	}

	public JsonArray getDeletedCategoriesForServer() {
		Cursor cursor = database.query("cats", null, "deleted=1", null, null, null, null);
		JsonArray categories = new JsonArray();
		Timber.d("found deleted cats on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			categories.add(new JsonPrimitive(cursor.getLong(cursor.getColumnIndex("categoryId"))));
		}
		cursor.close();
		return categories;
	}

	public JsonArray getOrdersForServer() {
		Cursor cursor = database.query("orders", null, null, null, null, null, null);
		JsonArray orders = new JsonArray();
		Timber.d("found orders on client side: " + cursor.getCount());
		while (cursor.moveToNext()) {
			orders.add(orderToJson(cursorToOrder(cursor)));
		}
		cursor.close();
		return orders;
	}

	/**
	 * The answers are read again from mchoice instead of the JSON column, and a card with a local
	 * number is sent under cardNbr_tmp; card.keywords must be loaded, as cursorToCard does with
	 * details.
	 */
	private JsonObject cardToJson(Card card) {
		JsonObject json = new JsonObject();
		json.addProperty("answer", org.apache.commons.text.StringEscapeUtils.escapeJson(card.answer));
		json.addProperty("cardBoxNbr", card.cardBoxNbr);
		String key;
		if (card.cardNbr.startsWith("client_")) {
			key = "cardNbr_tmp";
		} else {
			key = "cardNbr";
		}
		json.addProperty(key, card.cardNbr);
		json.add("categories", getCardCategoriesForServer(card.cardNbr));
		json.add("keywords", keywordsToJson(card.keywords));
		json.addProperty("multipleChoice", card.multipleChoice);
		json.addProperty("favorite", card.favorite);
		// The card's answer list is replaced with the mchoice rows before it is turned into JSON.
		card.multipleChoiceAnswers = getMultipleChoiceAnswers(card.cardNbr, false);
		json.add("multipleChoiceAnswers", card.multipleChoiceAnswersAsJSONString());
		json.addProperty("orderIndex", card.orderIndex);
		json.addProperty("question", org.apache.commons.text.StringEscapeUtils.escapeJson(card.question));
		json.addProperty("selectedForLearning", card.selectedForLearning);
		json.addProperty("created", card.created);
		json.addProperty("latitude", card.latitude);
		json.addProperty("longitude", card.longitude);
		return json;
	}

	private JsonObject orderToJson(Order order) {
		JsonObject json = new JsonObject();
		json.addProperty("orderId", order.orderId);
		json.addProperty("productId", order.productId);
		json.addProperty("purchaseData", order.purchaseData);
		json.addProperty("purchaseSignature", order.purchaseSignature);
		return json;
	}

	private JsonObject categoryToJson(Category category) {
		JsonObject json = new JsonObject();
		json.addProperty("cardBoxNbr", category.cardBoxNbr);
		String key;
		if (category.categoryId.startsWith("client_")) {
			key = "categoryId_tmp";
		} else {
			key = "categoryId";
		}
		// A category with a local id goes under categoryId_tmp so the server can assign a real
		// one.
		json.addProperty(key, category.categoryId);
		json.addProperty("categoryName", org.apache.commons.text.StringEscapeUtils.escapeJson(category.categoryName));
		json.addProperty("preselected", category.preselected);
		json.addProperty("created", category.created);
		return json;
	}

	/**
	 * Needs a cursor over full cardboxes rows, since it reads nearly every column, and runs one
	 * more query per box for its categories.
	 */
	public CardBox cursorToBox(Cursor cursor) {
		CardBox item = new CardBox();

		item.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
		item.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
		item.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));

		item.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
		item.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
		item.merchantKey = cursor.getInt(cursor.getColumnIndex("merchantKey"));
		item.bought = intToBool(cursor.getInt(cursor.getColumnIndex("bought")));

		item.merchantName = cursor.getString(cursor.getColumnIndex("merchantName"));
		item.categories = getBoxCategories(item.cardBoxNbr);
		item.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));
		item.numOfLearners = cursor.getInt(cursor.getColumnIndex("numOfLearners"));
		item.vendorKey = cursor.getInt(cursor.getColumnIndex("vendorId"));
		item.vendorName = cursor.getString(cursor.getColumnIndex("vendorName"));
		item.creatorId = cursor.getInt(cursor.getColumnIndex("creatorId"));
		item.editOption = cursor.getString(cursor.getColumnIndex("editOption"));
		item.addOption = cursor.getString(cursor.getColumnIndex("addOption"));
		item.viewOption = cursor.getString(cursor.getColumnIndex("viewOption"));
		item.inviteOption = cursor.getString(cursor.getColumnIndex("inviteOption"));
		item.applyOption = cursor.getString(cursor.getColumnIndex("applyOption"));
		item.editAllowed = cursor.getInt(cursor.getColumnIndex("editAllowed")) == 1 ? true
				: false;
		item.addAllowed = cursor.getInt(cursor.getColumnIndex("addAllowed")) == 1 ? true
				: false;
		item.inviteAllowed = cursor.getInt(cursor.getColumnIndex("inviteAllowed")) == 1 ? true
				: false;
		item.questionLanguage = cursor.getString(cursor.getColumnIndex("questionLanguage"));
		item.answerLanguage = cursor.getString(cursor.getColumnIndex("answerLanguage"));
		item.created = cursor.getInt(cursor.getColumnIndex("created"));
		item.creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
		item.forceSingleChoice = cursor.getInt(cursor.getColumnIndex("forceSingleChoice")) == 1 ? true
				: false;
		item.secondsPerCard = cursor.getInt(cursor.getColumnIndex("secondsPerCard"));
		item.numOfLearned = cursor.getInt(cursor.getColumnIndex("numOfLearned"));
		item.targetDate = cursor.getInt(cursor.getColumnIndex("targetDate"));
		item.customScheduleActive = cursor.getInt(cursor.getColumnIndex("customScheduleActive")) == 1 ? true
				: false;
		item.firstAddition = cursor.getInt(cursor.getColumnIndex("firstAddition"));
		item.secondAddition = cursor.getInt(cursor.getColumnIndex("secondAddition"));
		item.thirdAddition = cursor.getInt(cursor.getColumnIndex("thirdAddition"));
		item.fourthAddition = cursor.getInt(cursor.getColumnIndex("fourthAddition"));
		item.fifthAddition = cursor.getInt(cursor.getColumnIndex("fifthAddition"));
		item.sixthAddition = cursor.getInt(cursor.getColumnIndex("sixthAddition"));
		item.seventhAddition = cursor.getInt(cursor.getColumnIndex("seventhAddition"));
		item.eighthAddition = cursor.getInt(cursor.getColumnIndex("eighthAddition"));
		item.ninthAddition = cursor.getInt(cursor.getColumnIndex("ninthAddition"));
		item.tenthAddition = cursor.getInt(cursor.getColumnIndex("tenthAddition"));

		return item;
	}

	public ArrayList<CardBox> getAllBoxesSmall(String folderKey) {
		Timber.d("*** SQL-EXEC: getAllBoxesSmallFootPrint");
		ArrayList<CardBox> list = new ArrayList<>();

		// Leaves out boxes marked deleted; NULL counts as not deleted.
		String selectQuery = "SELECT * FROM cardboxes WHERE (deleted=0 OR deleted IS null) ";

		String folderPart = "";

		// A null, empty or "0" folder key lists boxes of all folders.
		if (folderKey != null && !folderKey.equals("") && !folderKey.equals("0")) {
			folderPart = " AND folderKey=" + DatabaseUtils.sqlEscapeString(folderKey) + " ";
		}

		selectQuery += folderPart + " ORDER BY cardBoxName ASC";

		Timber.d(CardDatabase.class.toString(), "***** " + selectQuery);

		Cursor cursor = null;

		try {
			cursor = database.rawQuery(selectQuery, null);
		} catch (SQLiteException e) {

		}

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {

					CardBox item = new CardBox();
					item.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
					item.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
					item.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));

					item.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));

					item.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));

					// for the statistics
					item.stepNotLearned = cursor.getInt(cursor.getColumnIndex("stepNotLearned"));
					item.stepZero = cursor.getInt(cursor.getColumnIndex("stepZero"));
					item.stepOne = cursor.getInt(cursor.getColumnIndex("stepOne"));
					item.stepTwo = cursor.getInt(cursor.getColumnIndex("stepTwo"));
					item.stepThree = cursor.getInt(cursor.getColumnIndex("stepThree"));
					item.stepFour = cursor.getInt(cursor.getColumnIndex("stepFour"));
					item.stepFive = cursor.getInt(cursor.getColumnIndex("stepFive"));

					list.add(item);

				} while (cursor.moveToNext());
			}
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	public ArrayList<CardBox> getAllBoxes(boolean withCategories) {

		Timber.d("*** SQL-EXEC: getAllBoxes");
		ArrayList<CardBox> list = new ArrayList<>();

		// Unlike getAllBoxesSmall this lists boxes marked deleted too.
		String selectQuery = "SELECT * FROM cardboxes";
		selectQuery += " ORDER BY cardBoxName ASC";

		Cursor cursor = null;

		try {
			cursor = database.rawQuery(selectQuery, null);
		} catch (SQLiteException e) {

		}

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {

					CardBox item = new CardBox();
					item.cardBoxDescriptionMobile = cursor.getString(cursor.getColumnIndex("cardBoxDescriptionMobile"));
					item.cardBoxName = cursor.getString(cursor.getColumnIndex("cardBoxName"));
					item.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));

					item.folderKey = cursor.getInt(cursor.getColumnIndex("folderKey"));
					item.folderName = cursor.getString(cursor.getColumnIndex("folderName"));
					item.merchantKey = cursor.getInt(cursor.getColumnIndex("merchantKey"));

					item.merchantName = cursor.getString(cursor.getColumnIndex("merchantName"));

					item.numOfCards = cursor.getInt(cursor.getColumnIndex("numOfCards"));
					item.numOfLearned = cursor.getInt(cursor.getColumnIndex("numOfLearned"));

					item.vendorKey = cursor.getInt(cursor.getColumnIndex("vendorId"));
					item.vendorName = cursor.getString(cursor.getColumnIndex("vendorName"));

					item.questionLanguage = cursor.getString(cursor.getColumnIndex("questionLanguage"));
					item.answerLanguage = cursor.getString(cursor.getColumnIndex("answerLanguage"));

					// Categories take one more query per box, so they are read only on request.
					if (withCategories) {
						// get the categories also
						item.categories = getBoxCategories(item.cardBoxNbr);
					}
					list.add(item);

				} while (cursor.moveToNext());
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Returns null when no card has this number; the card comes with its categories and keywords.
	 */
	public Card getCard(String cardNbr) {

		Cursor cursor = database.query("cards", null, "cardNbr=?", new String[] { String.valueOf(cardNbr) }, null,
				null, null, "1");

		Card item = null;

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					item = cursorToCard(cursor, true);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		return item;
	}

	/**
	 * The cursor must carry the card columns; withDetails adds two queries per card for categories
	 * and keywords.
	 */
	public Card cursorToCard(Cursor cursor, boolean withDetails) {
		Card item = new Card();

		item.answer = cursor.getString(cursor.getColumnIndex("answer"));
		item.answerPureText = cursor.getString(cursor.getColumnIndex("answerPureText"));
		item.questionPureText = cursor.getString(cursor.getColumnIndex("questionPureText"));
		item.answerImage = cursor.getString(cursor.getColumnIndex("answerImage"));
		item.answerSound = cursor.getString(cursor.getColumnIndex("answerSound"));
		item.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
		item.cardNbr = cursor.getString(cursor.getColumnIndex("cardNbr"));
		item.orderIndex = cursor.getInt(cursor.getColumnIndex("orderIndex"));
		item.copyOf = cursor.getString(cursor.getColumnIndex("copyOf"));
		item.created = cursor.getLong(cursor.getColumnIndex("created"));
		item.daystowait = cursor.getInt(cursor.getColumnIndex("daystowait"));
		item.delay = cursor.getInt(cursor.getColumnIndex("delay"));
		item.favorite = intToBool(cursor.getInt(cursor.getColumnIndex("favorite")));
		item.deleted = intToBool(cursor.getInt(cursor.getColumnIndex("deleted")));
		item.knownInPlannedRow = cursor.getInt(cursor.getColumnIndex("knownInPlannedRow"));
		item.knownInRow = cursor.getInt(cursor.getColumnIndex("knownInRow"));
		item.lastPlayed = cursor.getString(cursor.getColumnIndex("lastPlayed"));
		item.lastTimeKnown = cursor.getString(cursor.getColumnIndex("lastTimeKnown"));
		item.lastPlannedPlayed = cursor.getString(cursor.getColumnIndex("lastPlannedPlayed"));
		item.lastPlannedPlayedTs = cursor.getInt(cursor.getColumnIndex("lastPlannedPlayedTs"));
		item.repetition = cursor.getInt(cursor.getColumnIndex("repetition"));

		item.multipleChoice = intToBool(cursor.getInt(cursor.getColumnIndex("multipleChoice")));
		item.multipleChoiceAnswers = parseMultipleChoiceAnswers(
				cursor.getString(cursor.getColumnIndex("multipleChoiceAnswers")));

		item.question = cursor.getString(cursor.getColumnIndex("question"));
		item.questionImage = cursor.getString(cursor.getColumnIndex("questionImage"));
		item.questionSound = cursor.getString(cursor.getColumnIndex("questionSound"));

		item.selectedForLearning = intToBool(cursor.getInt(cursor.getColumnIndex("selectedForLearning")));
		item.timesKnown = cursor.getInt((cursor.getColumnIndex("timesKnown")));
		item.timesHalfKnown = cursor.getInt((cursor.getColumnIndex("timesHalfKnown")));
		item.timesNotKnown = cursor.getInt((cursor.getColumnIndex("timesNotKnown")));
		item.latitude = cursor.getString((cursor.getColumnIndex("latitude")));
		item.longitude = cursor.getString((cursor.getColumnIndex("longitude")));
		item.knownLastTime = cursor.getInt((cursor.getColumnIndex("knownLastTime")));

		if (withDetails) {
			item.categories = getCardCategories(item.cardNbr);

			item.keywords = getCardKeywords(item.cardNbr);
		}

		return item;
	}

	private ArrayList<MultipleChoice> parseMultipleChoiceAnswers(String jsonStr) {
		// A null text gives a null list.
		return gson.fromJson(jsonStr, multipleChoiceListType);
	}

	/**
	 * Select multiple choice answers related to the given card.
	 * 
	 * @param cardNbr
	 *            the related card
	 * @param orderRandom
	 *            if true, order the list in random order
	 * @return list of multiple choice answers
	 */
	public ArrayList<MultipleChoice> getMultipleChoiceAnswers(String cardNbr, boolean orderRandom) {
		Timber.d("*** SQL-EXEC: getMultipleChoiceAnswers");

		ArrayList<MultipleChoice> answerList = new ArrayList<>();

		// The card number is quoted and escaped into the SQL; without orderRandom no ORDER BY is
		// added.
		String selectQuery = "SELECT DISTINCT answerNbr, * FROM mchoice WHERE cardNbr="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(cardNbr));

		if (orderRandom) {
			selectQuery += " ORDER BY RANDOM() ";
		}

		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					MultipleChoice multipleChoice = cursorToMultipleChoice(cursor);
					answerList.add(multipleChoice);

				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		return answerList;

	}

	public Uri insertCardAndGetUri(Uri serverItemUri, ContentValues values) {
		long id = database.insert("cards", null, values);
		AppPrefs.setSyncNeeded(context, true);
		// The URI ends in the new row id, or -1 if the insert failed.
		return Uri.parse(CardsContract.Entry.CONTENT_URI + "/" + id);
	}

	private boolean intToBool(int myInt) {
		// Only exactly 1 is true, so NULL (read as 0) and 2 are false.
		return myInt == 1;
	}

	private int boolToInt(boolean myBool) {
		if (myBool) {
			return 1;
		}
		return 0;
	}

	/**
	 * Must be called before any other instance method, since it assigns the database field;
	 * getWritableDatabase creates or upgrades the file as needed.
	 */
	public void openWritableDatabase() {

		database = this.getWritableDatabase();
		String checker = "pragma journal_mode=TRUNCATE;";
		Cursor pragma = database.rawQuery(checker, null);
		pragma.moveToFirst();
		pragma.close();
	}

	// Called when the database is created for the first time.
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Builds the full version-52 schema at once, so a column added later must appear both here
		// and in a new onUpgrade branch.
		Timber.d(CardDatabase.class.toString(), "***** Creating database tables *****");

		// Create cardbox table
		db.execSQL("CREATE TABLE cardboxes ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardBoxDescriptionMobile TEXT, "
				+ " cardBoxName VARCHAR(128), folderName VARCHAR(128), merchantName VARCHAR(128), vendorName VARCHAR(128), folderKey VARCHAR(128), "
				+ " merchantKey INT, numOfCards INT, numOfLearners INT, numOfLearned INT, vendorId INT, creatorName VARCHAR(128), "
				+ " deleted INT, updated INT, created INT, bought INT, creatorId INT, editOption VARCHAR(1), addOption VARCHAR(1), applyOption VARCHAR(1), viewOption VARCHAR(1), inviteOption VARCHAR(1), "
				+ " editAllowed INT, addAllowed INT, inviteAllowed INT, questionLanguage VARCHAR(5), answerLanguage VARCHAR(5), stepNotLearned INT, stepZero INT, stepOne INT, stepTwo INT, stepThree INT, stepFour INT, stepFive INT, forceSingleChoice INT, secondsPerCard INT, targetDate INT, customScheduleActive INT, firstAddition INT, secondAddition INT, thirdAddition INT, fourthAddition INT, fifthAddition INT, sixthAddition INT, seventhAddition INT, eighthAddition INT, ninthAddition INT, tenthAddition INT)");
		// The unique index on cardBoxNbr is what makes a second insert of the same box number
		// fail.
		db.execSQL("CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)");

		// Create the sync data table
		db.execSQL("CREATE TABLE syncdata ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr VARCHAR(64), known INT, dateTimeOfQuery VARCHAR(128))");

		// Create the categories table
		db.execSQL("CREATE TABLE cats ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardBoxNbr VARCHAR(64), cardNbr VARCHAR(64), categoryName VARCHAR(64), preselected INT, categoryId VARCHAR(64), deleted INT, updated INT, created INT, undeletable INT)");
		db.execSQL("CREATE INDEX box_idx ON cats(cardBoxNbr);");
		db.execSQL("CREATE INDEX cat_card_idx ON cats(cardNbr);");

		// Create an answers table for the multiple choice answers
		createMultipleChoiceTable(db);

		// Create cards table
		db.execSQL("CREATE TABLE cards (_id INTEGER PRIMARY KEY AUTOINCREMENT,  answer TEXT,  answerImage VARCHAR(512),  answerSound VARCHAR(512),  cardBoxNbr VARCHAR(64),  orderIndex INT,  cardNbr VARCHAR(64),  copyOf INT,  knownInPlannedRow INT,  lastPlayed VARCHAR(64),  lastTimeKnown VARCHAR(64),  question TEXT,  questionImage VARCHAR(512),  questionSound VARCHAR(512),  daystowait INT,  delay INT,  deleted INT,  favorite INT,  knownInRow INT,  multipleChoice INT,  selectedForLearning INT,  timesKnown INT, lastPlannedPlayed VARCHAR(64), lastPlannedPlayedTs INT,  timesNotKnown INT,  multipleChoiceAnswers TEXT,  updated INT, updatedTs INT, answerPureText TEXT, questionPureText TEXT, created INT,  latitude VARCHAR(11), longitude VARCHAR(11), allImagesDownloaded INT, lastDiscussed INT, repetition INT, knownLastTime INT, timesHalfKnown INT)");
		db.execSQL("CREATE INDEX cards_box_idx ON cards(cardBoxNbr,lastPlannedPlayedTs,selectedForLearning,deleted);");
		db.execSQL("CREATE INDEX cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");
		// The unique index on cardNbr makes insertCardWithAnswers fail on a card that already
		// exists.
		db.execSQL("CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)");
		db.execSQL("CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayed,knownInPlannedRow,selectedForLearning,deleted)");
		db.execSQL("CREATE INDEX cards_images_idx ON cards(allImagesDownloaded,deleted);");

		// Create audition table
		db.execSQL("CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT)");
		// This unique index is what saveAuditionResult depends on to turn a repeat insert into an
		// update.
		db.execSQL("CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)");

		db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, keywordNbr VARCHAR(64), keywordText VARCHAR(64))");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");

		db.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");
		db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
		db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
		db.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");

		db.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");

		db.execSQL("CREATE TABLE IF NOT EXISTS folders (folderKey VARCHAR(64), folderName VARCHAR(512), numOfCardsInExam INT, pointsToPass INT, negativeScores INT, undeletable INT, rentedUntil INT)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS foldersIdx ON folders (folderKey)");

		db.execSQL("CREATE TABLE IF NOT EXISTS orders (orderId VARCHAR(128), productId VARCHAR(128), purchaseData TEXT, purchaseSignature TEXT)");

		db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INT, created INT, otherUserId INT, boxId INT, eventId INT, content TEXT, boxName VARCHAR(128), textValue TEXT, otherUserName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The branches add up: a database at version 40 runs every branch from 41 to 52, in order.
		if (oldVersion < 34) {
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepNotLearned INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepZero INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepOne INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepTwo INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepThree INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFour INTEGER DEFAULT 0;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN stepFive INTEGER DEFAULT 0;");
			db.execSQL("CREATE INDEX box_idx ON cats(cardBoxNbr);");
			db.execSQL("CREATE INDEX card_idx ON mchoice(cardNbr);");
			db.execSQL("CREATE INDEX cards_box_idx ON cards(cardBoxNbr);");
			db.execSQL("CREATE INDEX cards_study_schedule_idx ON cards(lastPlannedPlayedTs,knownInPlannedRow,selectedForLearning,deleted)");
		}
		if (oldVersion < 35) {
			db.execSQL("ALTER TABLE cards ADD COLUMN latitude REAL;");
			db.execSQL("ALTER TABLE cards ADD COLUMN longitude REAL;");
		}
		if (oldVersion < 36) {
			db.execSQL("CREATE INDEX cat_card_idx ON cats(cardNbr);");
		}
		if (oldVersion < 37) {
			db.execSQL("CREATE UNIQUE INDEX cardboxnbr_idx ON cardboxes(cardBoxNbr)");
			db.execSQL("CREATE UNIQUE INDEX cardnbr_idx ON cards(cardNbr)");
		}
		if (oldVersion < 38) {
			db.execSQL("ALTER TABLE cards ADD COLUMN updatedTs INT;");
		}
		if (oldVersion < 39) {
			db.execSQL("ALTER TABLE cards ADD COLUMN allImagesDownloaded INT;");
			db.execSQL("CREATE INDEX cards_images_idx ON cards(allImagesDownloaded);");
			db.execSQL("UPDATE cards SET allImagesDownloaded=1 WHERE NOT (answer LIKE \"%src=%\" OR question LIKE \"%src=%\")");
		}
		if (oldVersion < 40) {
			db.execSQL("ALTER TABLE mchoice ADD COLUMN allImagesDownloaded INT;");
			db.execSQL("ALTER TABLE mchoice ADD COLUMN answerNbr INT;");
			// Runs after the answerNbr column is added and before the unique index on (cardNbr,
			// answerNbr) is created, so that index is built over numbered rows.
			fillAnswerNumbers(db);
			db.execSQL("CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);");
			db.execSQL("CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)");
			db.execSQL("UPDATE mchoice SET allImagesDownloaded=1 WHERE NOT answer LIKE \"%src=%\"");
		}
		if (oldVersion < 41) {
			db.execSQL("CREATE TABLE audition(_id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr INT, correct INT)");
			db.execSQL("CREATE UNIQUE INDEX audition_card_unique ON audition(cardNbr)");
		}
		if (oldVersion < 42) {
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN creatorName VARCHAR(128);");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN numOfLearners INT;");
		}
		if (oldVersion < 43) {
			db.execSQL("CREATE TABLE IF NOT EXISTS keywords (_id INTEGER PRIMARY KEY AUTOINCREMENT, keywordNbr VARCHAR(64), keywordText VARCHAR(64))");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordnbr_index ON keywords (keywordNbr)");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS keywordtext_index ON keywords (keywordText)");
			db.execSQL("CREATE TABLE IF NOT EXISTS card_has_keyword (cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");
			db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword ON card_has_keyword (cardNbr)");
			db.execSQL("CREATE INDEX IF NOT EXISTS card_keyword_cardbox ON card_has_keyword (cardBoxNbr)");
			db.execSQL("CREATE INDEX IF NOT EXISTS keyword_card ON card_has_keyword (keywordNbr)");
			db.execSQL("CREATE TABLE IF NOT EXISTS audition_has_keyword (cardBoxNbr VARCHAR(64), keywordNbr VARCHAR(64))");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS audition_keyword ON audition_has_keyword (cardBoxNbr, keywordNbr)");
		}
		if (oldVersion < 44) {
			db.execSQL("ALTER TABLE cats ADD COLUMN undeletable INT;");
		}
		if (oldVersion < 45) {
			db.execSQL("CREATE TABLE IF NOT EXISTS folders (folderKey VARCHAR(64), folderName VARCHAR(512))");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS foldersIdx ON folders (folderKey)");
		}
		if (oldVersion < 46) {
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN forceSingleChoice INT;");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN secondsPerCard INT;");
			db.execSQL("ALTER TABLE folders ADD COLUMN negativeScores INT;");
			db.execSQL("ALTER TABLE folders ADD COLUMN pointsToPass INT;");
			db.execSQL("ALTER TABLE folders ADD COLUMN numOfCardsInExam INT;");
			db.execSQL("ALTER TABLE folders ADD COLUMN undeletable INT;");
			db.execSQL("ALTER TABLE folders ADD COLUMN rentedUntil INT;");
		}
		if (oldVersion < 47) {
			db.execSQL("CREATE TABLE IF NOT EXISTS orders (orderId VARCHAR(128), productId VARCHAR(128), purchaseData TEXT, purchaseSignature TEXT)");
		}
		if (oldVersion < 48) {
			db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INT, created INT, otherUserId INT, boxId INT, eventId INT, content TEXT, boxName VARCHAR(128), textValue TEXT, otherUserName TEXT)");
		}
		if (oldVersion < 49) {
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN inviteAllowed INT;");
		}
		if (oldVersion < 50) {
			db.execSQL("ALTER TABLE cards ADD COLUMN lastDiscussed INT");
			db.execSQL("ALTER TABLE cards ADD COLUMN repetition INT");
			db.execSQL("CREATE INDEX cards_repetition ON cards(repetition,selectedForLearning,deleted,cardBoxNbr);");
		}
		if (oldVersion < 51) {
			db.execSQL("ALTER TABLE cards ADD COLUMN knownLastTime INT");
			db.execSQL("ALTER TABLE cards ADD COLUMN timesHalfKnown INT");
		}
		if (oldVersion < 52) {
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN targetDate INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN customScheduleActive INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN firstAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN secondAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN thirdAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN fourthAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN fifthAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN sixthAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN seventhAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN eighthAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN ninthAddition INT");
			db.execSQL("ALTER TABLE cardboxes ADD COLUMN tenthAddition INT");
		}
	}

	/**
	 * Shared by onCreate and by the missing-table path in getMultipleChoicesWithoutImages.
	 */
	private void createMultipleChoiceTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE mchoice ( _id INTEGER PRIMARY KEY AUTOINCREMENT, cardNbr VARCHAR(64), cardBoxNbr VARCHAR(64), answer TEXT, correct INT, updated INT, allImagesDownloaded INT, answerNbr INT)");
		db.execSQL("CREATE INDEX card_idx ON mchoice(cardNbr);");
		db.execSQL("CREATE INDEX mc_images_idx ON mchoice(allImagesDownloaded);");
		db.execSQL("CREATE UNIQUE INDEX mc_answer_unique ON mchoice(cardNbr,answerNbr)");
	}

	private Category cursorToCategory(Cursor cursor) {
		Category category = new Category();
		// Reads only the box, id, name, preselected flag and created time; deleted and undeletable
		// are not copied into the Category.
		category.cardBoxNbr = cursor.getString(cursor.getColumnIndex("cardBoxNbr"));
		category.categoryId = cursor.getString(cursor.getColumnIndex("categoryId"));
		category.categoryName = cursor.getString(cursor.getColumnIndex("categoryName"));
		category.preselected = intToBool(cursor.getInt(cursor.getColumnIndex("preselected")));
		category.created = cursor.getLong(cursor.getColumnIndex("created"));

		return category;
	}

	private MultipleChoice cursorToMultipleChoice(Cursor cursor) {

		MultipleChoice multipleChoice = new MultipleChoice();

		// id and cardNbr are not set here; getMultipleChoicesWithoutImages fills those itself.
		multipleChoice.correct = intToBool(cursor.getInt(cursor.getColumnIndex("correct")));
		multipleChoice.text = cursor.getString(cursor.getColumnIndex("answer"));
		multipleChoice.answerNbr = cursor.getInt(cursor.getColumnIndex("answerNbr"));

		return multipleChoice;

	}

	private Order cursorToOrder(Cursor cursor) {
		// Copies the four order columns that orderToJson sends.
		Order order = new Order();
		order.orderId = cursor.getString(cursor.getColumnIndex("orderId"));
		order.productId = cursor.getString(cursor.getColumnIndex("productId"));
		order.purchaseData = cursor.getString(cursor.getColumnIndex("purchaseData"));
		order.purchaseSignature = cursor.getString(cursor.getColumnIndex("purchaseSignature"));
		return order;
	}

}
