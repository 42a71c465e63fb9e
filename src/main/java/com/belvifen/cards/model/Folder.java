package com.belvifen.cards.model;

import java.io.Serializable;

public class Folder implements Serializable {
    public String folderKey;
    public String folderName;
    public boolean negativeScores;
    public int pointsToPass;
    public int numOfCardsInExam;
    public boolean undeletable;
    /** yyyymmdd; 0 means the folder is not rented. */
    public int rentedUntil;

    public String getFolderName() {
        return folderName;
    }

    /**
     * Spinners show the folder name.
     */
    @Override
    public String toString() {
        return folderName;
    }
}
