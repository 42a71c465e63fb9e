/*
 * Writes a card set, two categories and four cards straight into the CardDatabase singleton, then
 * checks the JSON the store hands to the sync: the answer record, new, updated and deleted cards,
 * the changed set with its categories, the new categories and the checksum of card levels. A
 * second test deletes one set, clears orphan cards and checks what survives. The card and choice
 * helpers fill only the fields these checks read. unescape parses a field the way a JSON reader
 * does, and md5 builds the expected checksum.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.SyncHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

import app.db.CardDatabase;

/** The local store: a card set, its cards and an answer go in, and come out as the sync's request reads them. */
public class CardDatabaseTest extends AppTestCase {

    @Test
    public void storedSetCardsAndAnswerComeBackAsTheSyncRequestReadsThem() throws Exception {
        CardDatabase db = CardDatabase.getInstance(ctx);
        ContentValues box = new ContentValues();
        // The set is stored with updated set to 1, and it is the one set getUpdatedBoxesForServer
        // returns below.
        box.put("cardBoxNbr", "300");
        box.put("cardBoxName", "Verbs");
        box.put("cardBoxDescriptionMobile", "Irregular ones");
        box.put("folderKey", "7");
        box.put("deleted", 0);
        box.put("updated", 1);
        db.addCardBox(box);
        db.insertCategory("41", "Past", true, "300", null, 0, 0L, false);
        // A server-style id ("41") and a client id ("client_cat_3") side by side. The updated set
        // lists the first under categoryId and the second under categoryId_tmp, and only the
        // client one is among the new categories. The quotes in the name exercise escaping.
        db.insertCategory("client_cat_3", "Say \"go\"", true, "300", null, 1, 0L, false);
        db.insertCard(card("301", 2, false), 0);
        db.insertCard(card("95", 1, false), 0);
        // Card 302 is marked deleted, so it is the only number getDeletedCardsForServer returns
        // and it is left out of the checksum.
        db.insertCard(card("302", 0, true), 0);
        Card made = card("client_card_9", 0, false);
        made.question = "He said \"go\"";
        made.multipleChoice = true;
        made.multipleChoiceAnswers.add(choice(0, "went", true));
        made.multipleChoiceAnswers.add(choice(1, "goed", false));
        Category cat = new Category();
        cat.categoryId = "client_cat_3";
        cat.categoryName = "Say \"go\"";
        made.categories.add(cat);
        made.keywords.add(new Keyword("k1", "verb"));
        // Only this card is inserted with 1 as the second argument, and it is the only one
        // getNewCardsForServer returns.
        db.insertCard(made, 1);

        SyncHelper.syncCardStatus(ctx, db.getCard("301"), 2);
        // The test polls for the answer record instead of reading it right after syncCardStatus.
        TestSupport.waitUntil("the answer", () -> db.getSyncItems().size() == 1);

        JsonObject stat = db.getSyncItems().get(0).getAsJsonObject();
        assertEquals("301", stat.get("cardNbr").getAsString());
        assertEquals(2, stat.get("known").getAsInt());
        // The record's dateTimeOfQuery must lie within 60 of HtmlUtils.unixTime() at check time,
        // so it is stamped when the answer is recorded.
        assertTrue(Math.abs(HtmlUtils.unixTime() - stat.get("dateTimeOfQuery").getAsLong()) < 60);
        assertTrue(db.hasDataToSync());

        JsonArray added = db.getNewCardsForServer();
        assertEquals(1, added.size());
        JsonObject out = added.get(0).getAsJsonObject();
        assertEquals("client_card_9", out.get("cardNbr_tmp").getAsString());
        assertEquals("300", out.get("cardBoxNbr").getAsString());
        assertEquals(made.question, unescape(out.get("question").getAsString()));
        assertTrue(out.get("selectedForLearning").getAsBoolean());
        JsonArray choices = out.getAsJsonArray("multipleChoiceAnswers");
        assertEquals(2, choices.size());
        assertEquals("went", choices.get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(choices.get(0).getAsJsonObject().get("correct").getAsBoolean());
        assertEquals("client_cat_3", out.getAsJsonArray("categories").get(0).getAsJsonObject().get("categoryId").getAsString());
        assertEquals("verb", out.getAsJsonArray("keywords").get(0).getAsString());
        // No card counts as updated, not even 301 whose answer was just recorded; that answer goes
        // out through the sync items instead.
        assertEquals(0, db.getUpdatedCardsForServer().size());
        assertEquals(302, db.getDeletedCardsForServer().get(0).getAsLong());

        JsonArray boxes = db.getUpdatedBoxesForServer();
        assertEquals(1, boxes.size());
        JsonObject upd = boxes.get(0).getAsJsonObject();
        assertEquals("300", upd.get("cardBoxNbr").getAsString());
        assertEquals("Verbs", unescape(upd.get("cardBoxName").getAsString()));
        assertEquals("7", upd.get("folderKey").getAsString());
        String cats = upd.getAsJsonArray("categories").toString();
        assertTrue(cats, cats.contains("\"categoryId\":\"41\"") && cats.contains("\"categoryId_tmp\":\"client_cat_3\""));
        String newCats = db.getNewCategoriesForServer().toString();
        // The string check relies on cardBoxNbr coming before categoryId_tmp in each new category
        // object.
        assertTrue(newCats, newCats.contains("{\"cardBoxNbr\":\"300\",\"categoryId_tmp\":\"client_cat_3\""));

        // the levels the server's checksum is compared with: numeric card order, deleted cards left out
        assertEquals(md5("client_card_9:0,95:1,301:2"), db.getChecksumOfLocalCards());
    }

    /**
     * Deleting set 300 must clear the choices of its card 310. Card "300" lives in set 301 and
     * keeps its choice, even though its number equals the deleted set's. deleteOrphanCards removes
     * 501, whose set 500 was never stored. The first category read back is "9", although "10" was
     * inserted first and sorts first as a string.
     */
    @Test
    public void aDeletedSetTakesItsAnswersAlongAndSetsReadBackAsStored() throws Exception {
        CardDatabase db = CardDatabase.getInstance(ctx);
        for (String nbr : new String[]{"300", "301"}) {
            ContentValues box = new ContentValues();
            box.put("cardBoxNbr", nbr);
            box.put("cardBoxName", "Set " + nbr);
            box.put("numOfLearners", 2);
            box.put("numOfLearned", 5);
            db.addCardBox(box);
        }
        Card gone = card("310", 0, false);
        gone.multipleChoice = true;
        gone.multipleChoiceAnswers.add(choice(0, "went", true));
        db.insertCard(gone, 0);
        Card kept = card("300", 0, false);
        kept.cardBoxNbr = "301";
        kept.multipleChoice = true;
        kept.multipleChoiceAnswers.add(choice(0, "goes", true));
        db.insertCard(kept, 0);
        Card stray = card("501", 0, false);
        stray.cardBoxNbr = "500";
        db.insertCard(stray, 0);
        db.insertCategory("c10", "10", true, "301", null, 0, 0L, false);
        db.insertCategory("c9", "9", true, "301", null, 0, 0L, false);

        db.deleteCardBox("300");
        db.deleteOrphanCards();

        assertTrue(db.getMultipleChoiceAnswers("310", false).isEmpty());
        assertEquals(1, db.getMultipleChoiceAnswers("300", false).size());
        assertNull(db.getCard("501"));
        assertEquals(5, db.getBox("301").numOfLearned);
        assertEquals("9", db.getBoxCategories("301").get(0).categoryName);
    }

    /**
     * Every card goes into set 300, selected for learning. The level is knownInPlannedRow, which
     * gives the checksum its pairs: for example, card("95", 1, false) contributes "95:1".
     */
    private static Card card(String nbr, int level, boolean deleted) {
        Card c = new Card();
        c.cardNbr = nbr;
        c.cardBoxNbr = "300";
        c.question = "q" + nbr;
        c.answer = "a" + nbr;
        c.knownInPlannedRow = level;
        c.deleted = deleted;
        c.selectedForLearning = true;
        c.lastPlannedPlayed = "0000-00-00 00:00:00";
        return c;
    }

    private static MultipleChoice choice(int nbr, String text, boolean correct) {
        MultipleChoice mc = new MultipleChoice();
        mc.answerNbr = nbr;
        mc.text = text;
        mc.correct = correct;
        return mc;
    }

    /** How the server reads an escaped field. */
    private static String unescape(String s) {
        // Wrapping the field in quotes and parsing it as a JSON string turns escapes back, so He
        // said \"go\" becomes He said "go".
        return JsonParser.parseString("\"" + s + "\"").getAsString();
    }

    private static String md5(String s) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads with zeros because BigInteger drops
        // leading zero bytes.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
