/*
 * Holds one flashcard's content, study statistics, categories and multiple-choice answers, and
 * works out its next review date. calcNewDaysToWait picks a wait from the saved user profile by
 * the planned-row streak and stores it in daystowait. calcRepetition then adds that wait to today
 * and stores the result as a yyyyMMdd integer, so the two must be called in that order. The other
 * methods number answers and turn categories and answers into Gson JSON structures.
 */
package com.belvifen.cards.model;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.text.StringEscapeUtils;

import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.HtmlUtils;

import timber.log.Timber;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Card implements Serializable {
	private static final long serialVersionUID = -625563764147419815L;
	
	public String cardNbr;
	public String cardBoxNbr;
	public String question = "";
	public String answer = "";
	public String questionPureText = "";
	public String answerPureText = "";
	public String questionImage = "";
	public String answerImage = "";
	public String questionSound = "";
	public String answerSound = "";
	public int knownInRow;
	public int knownInPlannedRow;
	public int knownLastTime;
	public long lastDiscussed;
	public long lastDiscussedBy;
	public int repetition;
	public int daystowait;
	public int delay;
	public String lastPlayed = "";
	public String lastPlannedPlayed;
	public int lastPlannedPlayedTs;
	public String lastTimeKnown = "";
	public boolean deleted;
	public boolean favorite = false;
	public boolean multipleChoice;
	public ArrayList<MultipleChoice> multipleChoiceAnswers = new ArrayList<MultipleChoice>();
	public ArrayList<Category> categories = new ArrayList<Category>();

	public ArrayList<Keyword> keywords = new ArrayList<Keyword>();
	public int timesKnown;
	public int timesNotKnown;
	public int timesHalfKnown;
	
	public String copyOf;
	
	public String latitude;
	public String longitude;
	
	public long orderIndex;
	public long createdBy;
	public long created;
	public long updatedTs;
	
	public boolean selectedForLearning;
	
    /**
     * Resets daystowait to 1 first, so a missing profile or a negative streak leaves it at 1. A
     * streak of 3 reads thirdAddition, and any streak of 10 or more reads tenthAddition.
     */
    public int calcNewDaysToWait(Context context) {
    	
    	daystowait=1;
    	
    	UserProfile profile = AppPrefs.getSavedProfile(context);
    	if(profile == null) return 1;
    	
        // calculate the new waiting days from the profile's additions
        if (knownInPlannedRow>=10) {
        	daystowait=profile.tenthAddition;
        } else	if (knownInPlannedRow==9) {
        	daystowait=profile.ninthAddition;
        } else	if (knownInPlannedRow==8) {
        	daystowait=profile.eighthAddition;
        } else	if (knownInPlannedRow==7) {
        	daystowait=profile.seventhAddition;
        } else	if (knownInPlannedRow==6) {
        	daystowait=profile.sixthAddition;
        } else	if (knownInPlannedRow==5) {
        	daystowait=profile.fifthAddition;
        } else	if (knownInPlannedRow==4) {
        	daystowait=profile.fourthAddition;
        } else	if (knownInPlannedRow==3) {
        	daystowait=profile.thirdAddition;
        } else	if (knownInPlannedRow==2) {
        	daystowait=profile.secondAddition;
        } else	if (knownInPlannedRow==1) {
        	daystowait=profile.firstAddition;
        } else	if (knownInPlannedRow==0) {
        	daystowait=1;
        }
        
    	return daystowait;
    }

    /**
     * Reads daystowait as it was last set. With a wait of 3, the result is the date three days
     * from now written as eight yyyyMMdd digits and parsed to an int, so later dates compare as
     * larger numbers.
     */
    public int calcRepetition() {
    	
    	repetition = 0;
    	
        Date currentDate = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");    	
                        
        Calendar c = Calendar.getInstance(); 
        c.setTime(currentDate); 
        c.add(Calendar.DATE, daystowait);
        
        repetition = Integer.parseInt(df.format(c.getTime()));
        Timber.d("*** The repetition was calculated: "+repetition);
        
        return repetition;
    }

	/**
	 * Returns the smallest number from 1 to 999 that no answer uses; for example, answers 1, 2 and
	 * 4 give 3. A null list, or all 999 numbers taken, gives 1.
	 */
	public int getAvailableMultipleChoiceAnswerNbr() {
		
		int toReturn = 1;
		
		if(multipleChoiceAnswers != null) {
			
			for(int i = 1; i < 1000; i++) {
				
				boolean found = false;
				
				for(MultipleChoice mc : multipleChoiceAnswers) {
					if(mc.answerNbr == i) {
						found = true;
					}
				}
				
				if(!found) {
					return i;
				}
			}
		}
		
		return toReturn;
	}

	/**
	 * Sets the text on every answer with that number, and a number with no match changes nothing.
	 */
	public void setMultipleChoiceAnswerByAnswerNbr(int answerNbr, String text) {
		if(multipleChoiceAnswers != null) {		
			for(MultipleChoice mc : multipleChoiceAnswers) {
				if(mc.answerNbr == answerNbr) {
					mc.text = text;
				}
			}
		}
	}

    public String[] getCategoriesAsArray() {
    	// Sized one larger than the list: slot 0 stays null and category i-1 goes at index i.
    	String[] array = new String[categories.size()+1];
    	for(int i = 1; i <= categories.size(); i++) {
    		array[i] = HtmlUtils.htmlToPlainString(categories.get(i-1).categoryName);
    	}
    	return array;
    }

	/**
	 * Builds a Gson array of objects with text, correct and answerNbr, not a string. The text is
	 * run through escapeJson before it is stored, and a null list gives an empty array.
	 */
	public JsonArray multipleChoiceAnswersAsJSONString() {
		
		JsonArray arr = new JsonArray();
		if(multipleChoiceAnswers != null) {

			for(MultipleChoice mc : multipleChoiceAnswers) {					
				
				JsonObject json = new JsonObject();
				json.addProperty("text", StringEscapeUtils.escapeJson(mc.text));
				json.addProperty("correct", mc.correct);
				json.addProperty("answerNbr", mc.answerNbr);

				arr.add(json);
			}
		}

		return arr;
	}

	/**
	 * Each category becomes an object with its id, name and preselected flag, and a null list
	 * serializes as [].
	 */
	public String categoriesAsJSON() {

		JsonArray arr = new JsonArray();
		if(this.categories != null) {

			for(Category category : this.categories) {					

				JsonObject json = new JsonObject();
				json.addProperty("categoryId", category.categoryId);
				json.addProperty("categoryName", category.categoryName);
				json.addProperty("preselected", category.preselected);

				arr.add(json);
			}
		}

		return arr.toString();
	}
}
