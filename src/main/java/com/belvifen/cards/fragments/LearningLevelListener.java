/*
 * One-method callback interface that receives a new level as an int.
 */
package com.belvifen.cards.fragments;

public interface LearningLevelListener {

    void onLearningLevelChanged(final int newLevel);
}
