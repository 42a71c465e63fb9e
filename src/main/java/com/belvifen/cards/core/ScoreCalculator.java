package com.belvifen.cards.core;

/**
 * 
 * A class to calculate the percentage of cards a user knows.
 * 
 * This is calculated as follows: <br/><br/>
 * 
 * (1 x C1 + 2 x C2 + 3 x C3 + 4 x C4 + 5 x C5) x 100 / (5 x TOTAL) <br/><br/>
 * 
 * Which is the same as doing:<br/>
 * (C1 + 2 x C2 + 3 x C3 + 4 x C4 + 5 x C5) x 20 / TOTAL <br/><br/>
 *    
 */
public class ScoreCalculator {

	/**
	 * Compute percentage according to the formula:
	 * 
	 * 		(1 x easierCount + 2 x easyCount + 3 x normalCount + 4 x hardCount + 5 x unknownCount) x 100 / (5 x cardCount)
	 * 	
	 * @param unknownCount Card count with weight 5.
	 * @param hardCount Card count with weight 4.
	 * @param normalCount Card count with weight 3.
	 * @param easyCount Card count with weight 2.
	 * @param easierCount Card count with weight 1.
	 * @param cardCount Total number of cards in the card box.
	 * 
	 * @return Percentage of knowledge.
	 */
	public static double computePercentage(int unknownCount, int hardCount, int normalCount, int easyCount, int easierCount, long cardCount) {
		// Counts are cast to double before multiplying, so large counts cannot overflow int.
		// Example: unknown 2, normal 1, easier 1, cardCount 4 gives (1 + 3 + 10) x 100 / 20 = 70.
		// A cardCount of 0 yields NaN or Infinity, not an exception.
		double result = ((double) easierCount + (double) easyCount * 2.0 + (double) normalCount * 3.0 + (double) hardCount * 4.0 + (double) unknownCount * 5.0) * 100.0 / ((double) cardCount * 5.0);
		return result;
	}
	
}
