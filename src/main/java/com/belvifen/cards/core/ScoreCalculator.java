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
	 * 		(1 x stepOne + 2 x stepTwo + 3 x stepThree + 4 x stepFour + 5 x stepFive) x 100 / (5 x cardCount)
	 * 	
	 * @param stepFive Card count with weight 5.
	 * @param stepFour Card count with weight 4.
	 * @param stepThree Card count with weight 3.
	 * @param stepTwo Card count with weight 2.
	 * @param stepOne Card count with weight 1.
	 * @param cardCount Total number of cards in the card box.
	 * 
	 * @return Percentage of knowledge.
	 */
	public static double computePercentage(int stepFive, int stepFour, int stepThree, int stepTwo, int stepOne, long cardCount) {
		// Counts are cast to double before multiplying, so large counts cannot overflow int.
		// Example: stepFive 2, stepThree 1, stepOne 1, cardCount 4 gives (1 + 3 + 10) x 100 / 20 = 70.
		// A cardCount of 0 yields NaN or Infinity, not an exception.
		double result = ((double) stepOne + (double) stepTwo * 2.0 + (double) stepThree * 3.0 + (double) stepFour * 4.0 + (double) stepFive * 5.0) * 100.0 / ((double) cardCount * 5.0);
		return result;
	}
	
}
