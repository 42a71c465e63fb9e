/*
 * Two-step contract used by LoadingTask: task does the work, and done runs after it finishes.
 */
package com.belvifen.cards.activity;

public interface IFLoadingTask {

    public void task();
    public void done();
}
