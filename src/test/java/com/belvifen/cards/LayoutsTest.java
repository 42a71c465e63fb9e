package com.belvifen.cards;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.belvifen.cards.activity.BaseCardActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's resources: aapt made R from every layout file, and each inflates in the app's themed activity. */
public class LayoutsTest extends AppTestCase {

    @Test
    public void everyLayoutOfTheAppInflates() throws Exception {
        // the base of the app's screens: it applies the app's theme and hosts the layouts' fragments
        BaseCardActivity activity = Robolectric.buildActivity(BaseCardActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout parent = new FrameLayout(activity);

        String[] files = new File("src/main/res/layout").list();
        Arrays.sort(files);
        List<String> failed = new ArrayList<>();
        for (String file : files) {
            String name = file.substring(0, file.length() - ".xml".length());
            try {
                inflater.inflate(R.layout.class.getField(name).getInt(null), parent, false);
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        assertEquals("[]", failed.toString());
    }
}
