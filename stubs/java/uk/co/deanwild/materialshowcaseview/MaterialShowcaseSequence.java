// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (not on Maven Central): shows its
// items one after another, each after the configured delay. Items already seen (singleUse) are
// passed over; the skip text ends the sequence and counts the rest as seen.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final ArrayList<MaterialShowcaseView> items = new ArrayList<MaterialShowcaseView>();
    private long delay;
    private int next;

    /**
     * The sequence id is not used: each item is remembered by its own singleUse id.
     */
    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        delay = config.delay;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
    }

    public void start() {
        showNext();
    }

    void showNext() {
        while (next < items.size()) {
            MaterialShowcaseView item = items.get(next++);
            if (!item.wasShown()) {
                item.showAfter(activity, delay, this);
                return;
            }
        }
    }

    void skipRest() {
        while (next < items.size()) {
            items.get(next++).markShown();
        }
    }
}
