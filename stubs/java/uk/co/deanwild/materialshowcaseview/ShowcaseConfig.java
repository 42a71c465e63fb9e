// Stand-in for MaterialShowcaseView's ShowcaseConfig (not on Maven Central): settings a
// MaterialShowcaseSequence applies to its items. Only the delay the app sets.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
