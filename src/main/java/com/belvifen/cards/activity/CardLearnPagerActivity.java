/*
 * Runs one study session: startLearning reads per-box preferences (or the global ones prefixed
 * "0"), queries a cursor of cards from CardDatabase and pages through it with one
 * StudyCardFragment per row. Each fragment reports its rating through a LearningLevelListener that
 * bumps the counters and advances the pager. When every card is rated, or finish() is called while
 * the finishing flag is false, showResults swaps in a statistics screen with a pie chart, exam
 * scoring, sharing, a store-rating prompt and a restart for the cards not known last time. The
 * cursor is shared by the adapter, the edit button and the exam countdown, and is closed only on a
 * real finish or before a restart. setContentView(R.layout.card_pager) must precede startLearning,
 * which looks up the pager in that layout.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.fragments.LearningLevelListener;
import com.belvifen.cards.fragments.StudyCardFragment;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.StudyOrder;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;
import com.belvifen.cards.util.callbacks.BooleanCallback;
import app.db.CardDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CardLearnPagerActivity extends BaseCardActivity implements TextToSpeech.OnInitListener {

    PagerAdapter pagerAdapter;
    /**
     * Rows of the cards being studied, one pager page per row; the adapter moves it to each page's
     * position, so its position is not stable between calls.
     */
    public Cursor cursor;
    public View placeholderView;
    private ViewPager viewPager;
    private CardBox cardBox;
    private int currentPage;
    /**
     * Per-level rating counters filled by the fragment listener in getItem; learnedCount counts
     * every rating and is compared with cardsToLearn to detect the end of the session.
     */
    private int knownCount = 0;
    private int partiallyKnownCount = 0;
    private int notKnownCount = 0;
    private int learnedCount = 0;
    /**
     * A StudyMode value read from preferences, switched to NOT_YET_LEARNED when a schedule session
     * is empty, and set to NOT_KNOWN_IN_LAST_SESSION by the repeat button so that startLearning
     * keeps the previous settings.
     */
    private int learningMode;
    private int learningOrder = 0;
    private int learningFlipSides = 0;
    /**
     * Defaults to true and is overridden only when the box's showCorrectAnswer key already exists
     * in the "reprefs" preferences.
     */
    private boolean showCorrectAnswer = true;

    private boolean mchoiceRandom = false;
    private boolean learningKeyword = false;
    /**
     * "0" stands for no folder; showResults loads folder exam settings only when the key is
     * neither "0" nor empty.
     */
    private String folderKey = "0";

    /**
     * Number of rows in the cursor and therefore the pager's page count; it keeps its previous
     * value when the query returns null.
     */
    private int cardsToLearn = 0;
    /**
     * Only filled in SCHEDULE mode: the number of cards due today, shown as the card count while
     * no new cards are mixed in.
     */
    private long cardsLeft = 0;

    private FirebaseAnalytics analytics;

    private TextToSpeech textToSpeech;
    private int ttsStatus;
    /**
     * Decides what finish() does: false means show the results screen first, true means close the
     * cursor and really finish.
     */
    private boolean finishing;
    /**
     * hasNewCards marks that unplayed cards are in the session, and newCardsShown makes sure the
     * notice is attached to just one fragment.
     */
    private boolean hasNewCards = false;
    private boolean newCardsShown = false;
    /**
     * Cap from the "maxNumberOfCards" extra; 0 means no cap is applied to the card count passed to
     * fragments.
     */
    private int maxCards = 0;

    private boolean examMode = false;


    /**
     * Total exam time in seconds, computed by startCountdown and handed to every fragment.
     */
    private int sumOfSeconds;

    private CountDownTimer timer;
    private int actionButtonId;

    /**
     * Sums the per-card time of every cursor row, taken from the row's box secondsPerCard with 60
     * seconds used when that is 0 or less, then runs a one-second-tick timer for that total. For
     * example, boxes A=30 and B=0 with rows A,B,B,A give 30+60+60+30 = 180 seconds. Any running
     * timer is cancelled first, so calling this again restarts the count.
     */
    private void startCountdown() {
        Timber.d(CardLearnPagerActivity.class.getName(), "*** Calculating sum of seconds.");
        if (timer != null) {
            timer.cancel();
            timer = null;
            setActionBarTitle("");
        }

        // Calculate sumOfSeconds:
        sumOfSeconds = 0;
        // Maps box number to seconds per card, so each row's time is one map lookup instead of a
        // query per card.
        ArrayList<CardBox> boxes = CardDatabase.getInstance(this).getAllBoxes(false);
        HashMap<String, Integer> durations = new HashMap<>();
        for (CardBox b : boxes) {
            durations.put(b.cardBoxNbr, b.secondsPerCard);
        }

        if (cursor.getCount() > 0) {
            int secondsPerNextCard;

            // The first row is handled before the loop because the later while advances with
            // moveToNext before reading.
            cursor.moveToFirst();
            secondsPerNextCard = durations.get(cursor.getString(cursor.getColumnIndex("cardBoxNbr")));

            if (secondsPerNextCard > 0) {
                sumOfSeconds += secondsPerNextCard;
            } else {
                // Consumes a run of zero-timed rows, adding 60 for each, and stops after adding
                // the first positively timed row or at the end of the cursor; the outer while then
                // resumes after it.
                do {
                    sumOfSeconds += 60; // Default if 0
                    if (cursor.moveToNext()) {
                        secondsPerNextCard = durations.get(cursor.getString(cursor.getColumnIndex("cardBoxNbr")));
                    } else {
                        break;
                    }
                    if (secondsPerNextCard > 0) {
                        sumOfSeconds += secondsPerNextCard;
                        break;
                    }
                } while (true);
            }

            while (cursor.moveToNext()) {
                secondsPerNextCard = durations.get(cursor.getString(cursor.getColumnIndex("cardBoxNbr")));

                if (secondsPerNextCard > 0) {
                    sumOfSeconds += secondsPerNextCard;
                } else {
                    do {
                        sumOfSeconds += 60; // Default if 0
                        if (cursor.moveToNext()) {
                            secondsPerNextCard = durations.get(cursor.getString(cursor.getColumnIndex("cardBoxNbr")));
                        } else {
                            break;
                        }
                        if (secondsPerNextCard > 0) {
                            sumOfSeconds += secondsPerNextCard;
                            break;
                        }
                    } while (true);
                }
            }

            // Leaves the cursor on the first row again after the scan.
            cursor.moveToFirst();
        }

        Timber.d(CardLearnPagerActivity.class.toString(), "*** Calculated sum of seconds: "+sumOfSeconds);

        // The timer ticks every second and ends after sumOfSeconds seconds.
        timer = new CountDownTimer(sumOfSeconds*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Once the cursor is gone or closed the session is over, so the timer stops itself
                // and clears the title instead of updating it.
                if (cursor != null && !cursor.isClosed()) {
                    long seconds = (millisUntilFinished / 1000);

                    // 2. Get the hours by dividing the seconds by 3600
                    int hours = (int) Math.floor(seconds / 3600);

                    // 3. Get remaining seconds
                    seconds = seconds % 3600;

                    // 4. Calculate the minutes
                    int minutes = (int) Math.floor(seconds / 60);

                    // 5. Calculate the seconds
                    seconds = (int) (seconds % 60);

                    // Zero-pads each part to two digits by prefixing "00" and cutting off as many
                    // leading characters as the value has digits: hours 1 gives "001".substring(1)
                    // = "01", and seconds 42 gives "0042".substring(2) = "42".
                    String hourString = "00" + String.valueOf(hours);
                    String minuteString = "00" + String.valueOf(minutes);
                    String secondString = "00" + String.valueOf(seconds);

                    hourString = hourString.substring(String.valueOf(hours).length());
                    minuteString = minuteString.substring(String.valueOf(minutes).length());
                    secondString = secondString.substring(String.valueOf(seconds).length());

                    String timeString = hourString + ":" + minuteString + ":" + secondString;

                    setActionBarTitle(timeString);
                } else {
                    Timber.d(CardLearnPagerActivity.class.toString(), "--- Cursor is null.");
                    this.cancel();
                    setActionBarTitle("");
                }
            }
            @Override
            public void onFinish() {
                // Expiry goes through the overridden finish(), so while finishing is false the
                // results screen appears instead of the activity closing.
                CardLearnPagerActivity.this.finish();
            }
        };
        Timber.d(CardLearnPagerActivity.class.toString(), "*** Starting count down with " + sumOfSeconds + " seconds.");
        timer.start();
    }

    /**
     * Loads the session settings, builds the card cursor, handles empty results with a dialog, and
     * wires the pager. In repeat mode (NOT_KNOWN_IN_LAST_SESSION) the settings from the previous
     * session, including cardBox and folderKey, are kept as they are. It returns early, leaving
     * viewPager null, when the box is missing or there are no cards.
     */
    private void startLearning() {
        String prefKey = "";
        if (learningMode == StudyMode.NOT_KNOWN_IN_LAST_SESSION) {
            Timber.d("Repeat not known ones!!!");
        }
        else {
            if (getIntent().hasExtra("cardBox")) {
                String cardBoxId = getIntent().getStringExtra("cardBox");
                // An unknown box id ends the activity at once; finishing is set first so finish()
                // closes instead of showing results.
                cardBox = CardDatabase.getInstance(this).getBox(cardBoxId);
                if (cardBox == null) {
                    finishing = true;
                    finish();
                    return;
                }
                else {
                    // Each setting is stored under the box number followed by a fixed suffix, so
                    // every box has its own mode, order, flip, answer and keyword settings.
                    prefKey = cardBox.cardBoxNbr + "box_setting";
                    learningMode = (int) AppPrefs.getLongValue(this, prefKey);
                    prefKey = cardBox.cardBoxNbr + "box_ordersetting";
                    learningOrder = (int) AppPrefs.getLongValue(this, prefKey);
                    prefKey = cardBox.cardBoxNbr + "box_flipSidesSetting";
                    learningFlipSides = (int) AppPrefs.getLongValue(this, prefKey);
                    showCorrectAnswer = true;
                    if (getSharedPreferences("reprefs", Context.MODE_PRIVATE).contains(cardBox.cardBoxNbr + "box_showCorrectAnswer")) {
                        showCorrectAnswer = AppPrefs.getBooleanValue(this, cardBox.cardBoxNbr + "box_showCorrectAnswer");
                    }
                    mchoiceRandom = AppPrefs.getBooleanValue(this, cardBox.cardBoxNbr + "box_mchoicerandomsetting");
                    prefKey = cardBox.cardBoxNbr + "box_keywordssetting";
                    learningKeyword = AppPrefs.getBooleanValue(this, prefKey);
                }
            }
            else {
                Timber.d("No cardset selected!!!");
                if (getIntent().hasExtra("folder")) {
                    folderKey = getIntent().getStringExtra("folder");
                }
                // Without a box the same settings are read under the "0" prefix, and the folder
                // from the "folder" extra, if given, selects the cards.
                prefKey = "0box_setting";
                learningMode = (int) AppPrefs.getLongValue(this, prefKey);
                prefKey = "0box_ordersetting";
                learningOrder = (int) AppPrefs.getLongValue(this, prefKey);
                prefKey = "0box_flipSidesSetting";
                learningFlipSides = (int) AppPrefs.getLongValue(this, prefKey);
                showCorrectAnswer = true;
                if (getSharedPreferences("reprefs", Context.MODE_PRIVATE).contains("0" + "box_showCorrectAnswer")) {
                    showCorrectAnswer = AppPrefs.getBooleanValue(this,"0" + "box_showCorrectAnswer");
                }
                mchoiceRandom = AppPrefs.getBooleanValue(this, "0" + "box_mchoicerandomsetting");
                prefKey = "0box_keywordssetting";
                learningKeyword = AppPrefs.getBooleanValue(this, prefKey);
            }
        }

        // An exam always studies in random order without flipped sides, and studies all cards
        // unless it is repeating the not-known ones.
        if (examMode) {
            if (learningMode!=StudyMode.NOT_KNOWN_IN_LAST_SESSION)
            learningMode = StudyMode.ALL;
            learningOrder = StudyOrder.RANDOM;
            learningFlipSides = 0;
        }

        // The audition data is left intact in repeat mode, whose cursor comes from
        // getNotKnownFromLastAudition.
        if (learningMode != StudyMode.NOT_KNOWN_IN_LAST_SESSION) {
            CardDatabase.getInstance(this).clearAudition();
        }

        Timber.d("learningMode is: " + learningMode);
        Timber.d("learningOrder is: " + learningOrder);
        Timber.d("learningKeyword is: " + learningKeyword);
        Timber.d("learningFolder is: " + folderKey);


        // -1 means new questions per day are not limited; otherwise it holds how many new
        // questions remain for today.
        int remainingTodayQuestions = -1;

        final int maxNewQuestionsPerDay = AppPrefs.getSavedProfile(this).newQuestionsPerDay;
        if (maxNewQuestionsPerDay > 0) {
            remainingTodayQuestions = CardDatabase.getInstance(this).getRemainingNewQuestionsToday();

            Timber.d("*** The number of new questions per day is limited to "+maxNewQuestionsPerDay+", so we have remaining "+remainingTodayQuestions+" for today.");
        }
        else {
            Timber.d("*** No limit for new questions per day.");
        }

        // Repeat mode queries the cards not known in the last session; every other mode queries by
        // folder, box, keyword flag, mode, category filter, order and maxCards.
        if (learningMode == StudyMode.NOT_KNOWN_IN_LAST_SESSION) {
            cursor = CardDatabase.getInstance(this).getNotKnownFromLastAudition();
        }
        else {
            if (cardBox == null) {
                Timber.d("Cardbox IS NULL.");
                cursor = CardDatabase.getInstance(this).getStudyCardsCursorForBox(folderKey, null, learningKeyword, learningMode, "", learningOrder, maxCards);
                if (learningMode == StudyMode.SCHEDULE) {
                    cardsLeft = CardDatabase.getInstance(this).getCardCountToday(folderKey);
                }
            } else {
                Timber.d("Cardbox IS NOT NULL.");
                // get current category filter from box settings
                String cats = CardDatabase.buildCategoryFilter(cardBox, this);
                cursor = CardDatabase.getInstance(this).getStudyCardsCursorForBox(folderKey, cardBox.cardBoxNbr, learningKeyword, learningMode, cats, learningOrder, maxCards);
                if (learningMode == StudyMode.SCHEDULE) {
                    cardsLeft = CardDatabase.getInstance(this).countLearnplanCardsToday(learningKeyword, folderKey, cardBox.cardBoxNbr, cats);
                }
            }
        }

        Timber.d("cardsLeftForLearnplan is: " + cardsLeft);

        if (cursor!=null) {
            cardsToLearn = cursor.getCount();
            Timber.d("*** cardsToLearn init mit: "+cardsToLearn+" in learning mode: "+learningMode);
        }

        // An empty SCHEDULE session falls back to cards not yet learned; any other empty mode
        // shows the "no cards today" dialog.
        if (cardsToLearn == 0 && cursor!=null) {
            Timber.d("***** Cards to learn are 0 ???");
            if (learningMode==StudyMode.SCHEDULE) {
                learningMode = StudyMode.NOT_YET_LEARNED;

                // The daily limit caps maxCards: 5 remaining with maxCards 20 gives 5, and with
                // maxCards 0 it gives 5 as well.
                if (remainingTodayQuestions>-1) {
                    if (maxCards>0) {
                        maxCards = Math.min(remainingTodayQuestions,maxCards);
                    }
                    else {
                        maxCards = remainingTodayQuestions;
                    }
                }

                // With no new questions left the cursor is not queried again, so it stays empty
                // and the dialog below ends the session.
                if (remainingTodayQuestions == 0) {
                    // No new questions are left for today, so the empty cursor is kept.
                    Timber.d("*** No new questions left for today.");
                } else if (cardBox == null) {
                    cursor.close();
                    cursor = CardDatabase.getInstance(this).getStudyCardsCursorForBox(folderKey, null, learningKeyword, learningMode, "", learningOrder, maxCards);
                } else {
                    cursor.close();
                    // get current category filter from box settings
                    String cats = CardDatabase.buildCategoryFilter(cardBox, this);
                    cursor = CardDatabase.getInstance(this).getStudyCardsCursorForBox(folderKey, cardBox.cardBoxNbr, learningKeyword, learningMode, cats, learningOrder, maxCards);
                }

                if (cursor != null) {
                    if (cursor.getCount() <= 0) {
                        // A blank content view hides the pager layout behind the dialog; the
                        // dialog's button closes the cursor and really finishes.
                        setContentView(new View(this));
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cursor.close();
                                finishing = true;
                                finish();
                            }
                        };
                        DialogUtils.showDialog(this, R.string.no_cards_today, listener);
                        return;
                    } else {
                        cardsToLearn = cursor.getCount();
                        // The fallback cards are all new, so the first fragment created carries
                        // the new-cards notice.
                        hasNewCards = true;
                        Timber.d("*** We have some new cards for the schedule mode: " + cursor.getCount());
                    }
                }
            }
            else {
            setContentView(new View(this));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cursor.close();
                    finishing = true;
                    finish();
                }
            };
            DialogUtils.showDialog(this, R.string.no_cards_today, listener);
            return;
            }
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new PagerAdapter(fragmentManager);
        Timber.d(CardLearnPagerActivity.class.toString(), "*** Initializing pager.");
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Only one page on each side is kept alive; the adapter recreates the other pages from the
        // cursor when they come back.
        viewPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Timber.d("*** I selected the page: " + position);
                currentPage = position;

                // Stops speech that belongs to the card being left.
                if (textToSpeech != null && textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Timber.d("*** Scroll state changed at: "+state);
            }
        });

        // The countdown starts only after the cursor is final, because its total is summed from
        // the cursor rows.
        if (examMode) {
            startCountdown();
        }

        viewPager.setCurrentItem(0);
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakUtterance(String text) {
        String id = this.hashCode() + "";
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }

    /**
     * Pre-API 21 path, passing the utterance id through the parameter map.
     */
    private void speakLegacy(String text) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");

        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    /**
     * Called by the fragment listener after each rating. After 100 ms it moves the pager one page
     * on with a smooth scroll, and it shows the results once learnedCount equals cardsToLearn.
     */
    public void goToNextCard() {
        if (viewPager.getCurrentItem() < pagerAdapter.getCount()) {
            // Clears finishing so that a finish() call during the session shows the results
            // instead of closing.
            finishing = false;
            Timber.d("*** Setting pager to: "+(viewPager.getCurrentItem()+1));

            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(viewPager.getCurrentItem()+1,true);
                }
            },100);
        }

        Timber.d("learnedCount: "+learnedCount);
        Timber.d("cardsToLearn: "+cardsToLearn);
        if (learnedCount==cardsToLearn) {
            showResults();
        }
    }

    /**
     * Replaces the pager with the statistics layout and fills it. finishing is set here, so the
     * next finish() closes the activity instead of calling this method again.
     */
    public void showResults() {
        clearActionBarButtons();

        if (timer != null) {
            timer.cancel();
            timer = null;
            setActionBarTitle("");
        }

        finishing = true;
        setContentView(R.layout.fragment_after_learn_stats);

        final SharedPreferences prefs = getSharedPreferences("reprefs", Context.MODE_PRIVATE);

        boolean ratedTheApp = prefs.getBoolean("ratedTheApp", false);
        if (examMode) {
            findViewById(R.id.afterLearnStatsPassed).setVisibility(View.VISIBLE);
            findViewById(R.id.afterLearnStatsPoints).setVisibility(View.VISIBLE);

            boolean passed;            // *2/3 by default, the folder settings may override it
            // Default pass mark is two thirds of the rated cards, rounded: 9 rated cards need
            // round(6.0) = 6 points.
            long pointsToPass = Math.round((notKnownCount+partiallyKnownCount+knownCount)*(2.0/3));

            Timber.d(CardLearnPagerActivity.class.toString(), "*** points to pass: ("+(2.0/3)+" * ("+notKnownCount+" + "+partiallyKnownCount+" + "+knownCount+"))");
            Timber.d(CardLearnPagerActivity.class.toString(), "*** points to pass: "+pointsToPass);

            int score = knownCount;

            if (!"0".equals(folderKey) && !"".equals(folderKey) && folderKey !=null) {
                // folderKey must parse as an int here, otherwise parseInt throws.
                Folder folder = CardDatabase.getInstance(this).getFolder(Integer.parseInt(folderKey));
                if (folder.negativeScores) {
                    // With negative scores a known card is worth 2 and every other rating costs 1:
                    // 6 known, 1 partially known and 2 not known give 12 - 3 = 9.
                    score = knownCount*2 - notKnownCount - partiallyKnownCount;
                }

                if (folder.numOfCardsInExam > 0) {
                    // The folder's pass mark is scaled from its exam size to the cards actually
                    // rated: pointsToPass 20 of 30 with 9 rated cards gives round(0.667 * 9) = 6.
                    pointsToPass = Math.round(((double) folder.pointsToPass/folder.numOfCardsInExam) * (notKnownCount+partiallyKnownCount+knownCount));
                    Timber.d(CardLearnPagerActivity.class.toString(), "*** points to pass: Folder value: "+folder.pointsToPass);
                }

                if (pointsToPass==0) {
                    pointsToPass = Math.round((0) * (notKnownCount+partiallyKnownCount+knownCount));
                }
            }

            Timber.d(CardLearnPagerActivity.class.toString(), "*** score: "+score);
            Timber.d(CardLearnPagerActivity.class.toString(), "*** points to pass: "+pointsToPass);

            // The score must reach the pass mark; with nothing rated both are 0, so the exam
            // counts as passed.
            if (score >= pointsToPass) {
                passed = true;
            }
            else {
                passed = false;
            }
            Timber.d(CardLearnPagerActivity.class.toString(), "*** passed: "+passed);

            TypefaceHelper.setHtml(findViewById(R.id.afterLearnStatsPoints), score + " " + getString(R.string.pointsEarned));

            if (passed) {
                TypefaceHelper.setHtml(findViewById(R.id.afterLearnStatsPassed), getString(R.string.examPassed));
            }
            else {
                TypefaceHelper.setHtml(findViewById(R.id.afterLearnStatsPassed), getString(R.string.examNotPassed));
            }
        }
        else {
            // Outside an exam both result views are hidden, if the layout has them.
            if (findViewById(R.id.afterLearnStatsPassed) != null) {
                if (findViewById(R.id.afterLearnStatsPoints) != null) {
                    findViewById(R.id.afterLearnStatsPassed).setVisibility(View.GONE);
                    findViewById(R.id.afterLearnStatsPoints).setVisibility(View.GONE);
                }
            }
        }

        // Asks for a rating only after a strong session (more than 10 known and at most 0.3 other
        // ratings per known card, e.g. 20 known with 6 others), if the app was not rated, more
        // than 172800 seconds (two days) since the last prompt and more than three days since the
        // APK was last modified.
        if (knownCount > 10 && (float)(notKnownCount+partiallyKnownCount)/knownCount <= 0.3 && !ratedTheApp) {
            long currentTimestamp = System.currentTimeMillis() / 1000;
            Long lastAskedForRating = AppPrefs.getLongPref(this, "lastAskedForRating", 0L);
            if ((currentTimestamp-lastAskedForRating) > 172800) {
                long diff = currentTimestamp - AppPrefs.getApkLastModified(this);
                if (diff > 60 * 60 * 24 * 3) {
                    DialogUtils.showYesNoDialog(this,
                            this.getString(R.string.afterLearnStatsRatingLinkTitle),
                            this.getString(R.string.afterLearnStatsRatingLink),
                            this.getString(R.string.ok), this.getString(R.string.later),
                            new BooleanCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        String appPackageName = getPackageName();
                                        try {
                                            // Tries the store app's market URI first and falls
                                            // back to the web store page when no activity handles
                                            // it; only a "yes" marks the app as rated.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        prefs.edit().putBoolean("ratedTheApp", true).commit();
                                    }
                                }
                            });
                    // The time of the prompt is stored however the user answers, so the two-day
                    // gap applies to "later" as well.
                    AppPrefs.putLongPref(CardLearnPagerActivity.this, "lastAskedForRating", System.currentTimeMillis() / 1000);
                }
            }
        }

        findViewById(R.id.after_learn_stats_share).setVisibility(View.VISIBLE);
        TypefaceHelper.setIconText(findViewById(R.id.after_learn_stats_share_ico), getString(R.string.icon_share));

        findViewById(R.id.after_learn_stats_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("Klick...");
                UserProfile userProfile = AppPrefs.getSavedProfile(CardLearnPagerActivity.this);
                // Logging is skipped unless the profile enables analytics; any exception from it
                // is logged and the share continues.
                if (userProfile != null && userProfile.enableGoogleAnalytics) {
                    try {
                        Bundle params = new Bundle();
                        params.putBoolean("success", true);
                        params.putString("content", "studyResult");
                        analytics.logEvent("share", params);
                    } catch (Exception ex) {
                        Timber.e("Fabric was not yet initialized!");
                    }
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                CharSequence sendText = null;
                // The share text with a box names it; the folder or global variant omits the name.
                // Both include the counts of learned and known cards and the app name.
                if (cardBox != null) {
                    sendText = String.format(getResources().getText(R.string.afterLearnStatsSharetextCardset).toString(), learnedCount, HtmlUtils.toSpanned(cardBox.cardBoxName), knownCount, HtmlUtils.appName(CardLearnPagerActivity.this));
                } else {
                    sendText = String.format(getResources().getText(R.string.afterLearnStatsSharetext).toString(), learnedCount, knownCount, HtmlUtils.appName(CardLearnPagerActivity.this));
                }
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
            }
        });

        TypefaceHelper.setHtml(findViewById(R.id.knownCount), "<b>"+knownCount+"<b/> "+getString(R.string.cards_known));
        // The partially-known line is hidden when the preference hides that rating button.
        if (AppPrefs.shouldHidePartiallyButton(this)) {
            findViewById(R.id.partiallyKnownCount).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.partiallyKnownCount).setVisibility(View.VISIBLE);
            TypefaceHelper.setHtml(findViewById(R.id.partiallyKnownCount), "<b>" + partiallyKnownCount + "<b/> " + getString(R.string.cards_partially_known));
        }
        TypefaceHelper.setHtml(findViewById(R.id.notKnownCount), "<b>"+notKnownCount+"<b/> "+getString(R.string.cards_not_known));
        TypefaceHelper.setHtml(findViewById(R.id.totalLearned), "<b>"+learnedCount+"<b/> "+getString(R.string.cards_learned));

        PieGraph pieGraph = (PieGraph)findViewById(R.id.graph);
        pieGraph.removeSlices();
        ArrayList<PieSlice> slices = new ArrayList<PieSlice>();

        // Ring thickness of 34 dp, converted to pixels for the screen density.
        pieGraph.setThickness((int) (34 * getResources().getDisplayMetrics().density));

        PieSlice knownSlice = new PieSlice();
        knownSlice.setColor(ContextCompat.getColor(this, R.color.green_light)); // Green
        knownSlice.setValue(knownCount);
        // Only levels with a positive count get a slice, so an empty category leaves no zero-width
        // segment in the chart.
        if (knownSlice.getValue()>0) {
            slices.add(knownSlice);
        }

        PieSlice partiallyKnownSlice = new PieSlice();
        partiallyKnownSlice.setColor(ContextCompat.getColor(this, R.color.orange)); // Orange
        partiallyKnownSlice.setValue(partiallyKnownCount);
        if (partiallyKnownSlice.getValue()>0) {
            slices.add(partiallyKnownSlice);
        }

        PieSlice notKnownSlice = new PieSlice();
        notKnownSlice.setColor(ContextCompat.getColor(this, R.color.red_light)); // Red
        notKnownSlice.setValue(notKnownCount);
        if (notKnownSlice.getValue()>0) {
            slices.add(notKnownSlice);
        }

        pieGraph.setSlices(slices);

        double progress = 0;
        // Progress is the share of known cards among all rated ones: 7 of 9 gives 77.78, which the
        // "#" pattern prints as "78"; with nothing rated it stays "0" and no refresh is flagged.
        if (learnedCount != 0) {
            AppPrefs.setNeedsRefresh(this, true);
            progress = (((double) knownCount / (double) learnedCount)) * 100;
        }

        DecimalFormat myFormatter = new DecimalFormat("#");
        String output = "0";
        if (progress > 0) {
            output = myFormatter.format(progress);
        }

        TypefaceHelper.setHtml(findViewById(R.id.txtTotalProgressCount), output + "%");
        TypefaceHelper.setRegularFont(findViewById(R.id.txtTotalProgress));

        // The repeat button only appears when at least one card was rated as not known.
        if (notKnownCount > 0) {
            findViewById(R.id.button_repeat_not_known_ones).setVisibility(View.VISIBLE);
            TypefaceHelper.setIconText(findViewById(R.id.lernplan_ico_repeat), getString(R.string.icon_retweet));
        } else {
            findViewById(R.id.button_repeat_not_known_ones).setVisibility(View.GONE);
        }

        findViewById(R.id.button_repeat_not_known_ones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the counters, closes the old cursor and restores the pager layout before
                // startLearning, which in this mode reuses the previous box settings and queries
                // the cards not known last time.
                learningMode = StudyMode.NOT_KNOWN_IN_LAST_SESSION;
                knownCount = 0;
                partiallyKnownCount = 0;
                notKnownCount = 0;
                learnedCount = 0;
                if (cursor != null) {
                    cursor.close();
                }
                setContentView(R.layout.card_pager);
                startLearning();
            }
        });
    }

    /**
     * Speaks text in the given language once TTS has initialized and a language code is given. A
     * missing voice starts the engine's data installer, and an unsupported language shows a toast.
     * If speech is already running the call stops it instead, so a second tap acts as a toggle.
     */
    public void speakText(String text, String language) {
        if (ttsStatus == TextToSpeech.SUCCESS && language != null && !language.equals("")) {
            Locale tts_locale = HtmlUtils.parseLocale(language);

            int ttsLanguageSupported = textToSpeech.isLanguageAvailable(tts_locale);

            // LANG_AVAILABLE and higher results mean the language is available, with or without a
            // matching country or variant.
            if (ttsLanguageSupported >= TextToSpeech.LANG_AVAILABLE) {
                int result = textToSpeech.setLanguage(tts_locale);
                if (result == TextToSpeech.LANG_MISSING_DATA) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Timber.d("TTS language not supported");
                    HtmlUtils.showToast("TTS language not supported", this);
                } else {
                    Timber.d("TTS should work fine");
                    if (textToSpeech.isSpeaking()) {
                        textToSpeech.stop();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        speakUtterance(text);
                    } else {
                        speakLegacy(text);
                    }
                }
            }
        }
    }

    @Override
    public void finish() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            setActionBarTitle("");
        }

        if (!finishing) {
            showResults();
        } else {
            if (cursor != null) {

                cursor.close();
            }
            super.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics is created only when the saved profile enables it, so analytics can be null
        // later.
        UserProfile userProfile = AppPrefs.getSavedProfile(this);
        if (userProfile != null && userProfile.enableGoogleAnalytics) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // "exam" turns on exam rules and the countdown; "maxNumberOfCards" caps the session, with
        // 0 for no cap.
        examMode = getIntent().getBooleanExtra("exam", false);
        maxCards = getIntent().getIntExtra("maxNumberOfCards", 0);

        Timber.d(CardLearnPagerActivity.class.toString(), "*** Max number of cards: " + maxCards);

        if (textToSpeech == null) {
            // This activity is the init listener; onInit records the status that speakText checks.
            textToSpeech = new TextToSpeech(this, this);
        }
        // Counters start at zero because goToNextCard compares learnedCount with cardsToLearn.
        knownCount = 0;
        partiallyKnownCount = 0;
        notKnownCount = 0;
        learnedCount = 0;
        setContentView(R.layout.card_pager);
        startLearning();

        actionButtonId = ViewIdGenerator.generateViewId(this);
        // The edit button reads the card shown on the current page from the cursor and opens the
        // editor only when that card's box allows editing.
        addActionBarButton(R.string.icon_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cursor.moveToPosition(viewPager.getCurrentItem());
                Card card = CardDatabase.getInstance(CardLearnPagerActivity.this).cursorToCard(cursor, true);
                CardBox box = CardDatabase.getInstance(CardLearnPagerActivity.this).getBox(card.cardBoxNbr);
                if (box.editAllowed) {
                    Intent intent = new Intent(CardLearnPagerActivity.this,
                            ActivityEditCard.class);
                    intent.putExtra("cardBox", box);
                    intent.putExtra("card", CardDatabase.getInstance(CardLearnPagerActivity.this).cursorToCard(cursor, true));
                    intent.putExtra("mode", "editing");
                    startActivity(intent);
                } else {
                    HtmlUtils.showToast(getString(R.string.card_edit_not_allowed), CardLearnPagerActivity.this);
                }
            }
        }, actionButtonId);

        Timber.d("ON CREATE LEARN PAGER ACTIVITY");
    }

    @Override
    public void onDestroy() {
        // The TTS engine is stopped and shut down so it is released along with the activity.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // speakText does nothing until this status is SUCCESS.
        ttsStatus = status;

        if (ttsStatus != TextToSpeech.SUCCESS)
            Timber.d("Initialization of TTS failed");
    }

    @Override
    public void onPause() {
        // Speech does not continue while the activity is in the background.
        if (textToSpeech != null && textToSpeech.isSpeaking()) {
            textToSpeech.stop();
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        Timber.d("ON RESUME LEARN PAGER ACTIVITY");
        // Resuming marks the session as running again, so a later finish() shows the results
        // first.
        finishing = false;

        // Restores the answer button's label on the current card page, if it is present in the
        // layout.
        if (findViewById(R.id.btnShowOtherSide)!=null) {
            TypefaceHelper.setHtml(findViewById(R.id.btnShowOtherSide), getString(R.string.show_answer));
        }

        super.onPostResume();
    }

    /**
     * Only logs the click.
     */
    public void onRadioButtonClicked(View v) {
        Timber.d(StudyCardFragment.class.toString(), "Clicked a radio button! YAY XML!!!");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Forces the pages to be rebuilt, since getItemPosition returns POSITION_NONE, so changes
        // such as card edits show after returning; viewPager is null when startLearning stopped
        // early.
        if (viewPager != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Supplies one StudyCardFragment per cursor row and reports cardsToLearn as its size.
     */
    class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return cardsToLearn;
        }

        @Override
        public Parcelable saveState() {
            // The "states" entry is cleared, so the saved bundle does not carry the per-page
            // fragment states.
            Bundle state = (Bundle) super.saveState();
            state.putParcelableArray("states", null);
            return state;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all pages.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Timber.d("Moving cursor to position: " + position);
            // The cursor is moved to this page's row before any column is read; the argument
            // values below come from that row.
            cursor.moveToPosition(position);
            StudyCardFragment fragment = new StudyCardFragment(new LearningLevelListener() {

                @Override
                public void onLearningLevelChanged(int newLearningLevel) {
                    // Every rating counts as learned; levels 1, 2 and 0 map to known, partially
                    // known and not known.
                    learnedCount++;
                    if (newLearningLevel == 1) {
                        knownCount++;
                    } else if (newLearningLevel == 2) {
                        partiallyKnownCount++;
                    } else if (newLearningLevel == 0) {
                        notKnownCount++;
                    }

                    goToNextCard();
                }

            });

            Bundle args = new Bundle();
            args.putInt("position", position);

            Timber.d(CardLearnPagerActivity.class.toString(), "--- Getting page item of: "+cursor.getString(cursor.getColumnIndex("cardNbr")));

            args.putString("cardNbr", cursor.getString(cursor.getColumnIndex("cardNbr")));

            // Fetch if the current Card is a new Card the first time
            if (learningMode == StudyMode.SCHEDULE) {
                // The "notYetPlayed" column is not in every query; when it is absent the card is
                // treated as not new.
                if (cursor.getColumnIndex("notYetPlayed") != -1) { // could be -1 otherwise, meaning false -> not new
                    if (cursor.getInt(cursor.getColumnIndex("notYetPlayed")) == 1) {
                        if (!hasNewCards) {
                            hasNewCards = true;
                        }
                    }
                }
            }

            // We notify the user of the new Cards within the current Card by setting this
            // variable to true.
            if (hasNewCards && !newCardsShown) {
                // Because neighbour pages are created ahead of time, the notice lands on the first
                // page built after new cards were found, which may not be the visible one.
                fragment.nonLearnedNotice = true;
                // Notify only on one card.
                newCardsShown = true;
            }

            int count;
            // In learnplan mode without new cards only today's due cards are counted.
            if (learningMode == StudyMode.SCHEDULE
                    && !hasNewCards) {
                // In a schedule session without new cards the shown total is today's due count;
                // otherwise it is the number of rows.
                count = (int) cardsLeft;
            } else {
                count = cardsToLearn;
            }

            if (maxCards>0) {
                // A cap overrides both: maxCards 10 with 25 rows shows 10.
                count = Math.min(maxCards,cardsToLearn);
            }

            args.putInt("cardCount",  count);
            // cardBox is null for folder or global sessions; each fragment gets the session
            // settings and the exam time together.
            args.putSerializable("cardBox", cardBox);
            args.putInt("learningMode", learningMode);
            args.putInt("learningFlipSides", learningFlipSides);
            args.putBoolean("learningMchoiceRandom", mchoiceRandom);
            args.putBoolean("learningKeyword", learningKeyword);
            args.putBoolean("exam", examMode);
            args.putInt("sumOfSeconds", sumOfSeconds);
            args.putBoolean("showCorrectAnswer",showCorrectAnswer);

            fragment.setArguments(args);
            return fragment;
        }

    }
}
