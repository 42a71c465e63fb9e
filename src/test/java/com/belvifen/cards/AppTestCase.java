package com.belvifen.cards;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app as a fresh install, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Context ctx;

    @Before
    public void startApp() {
        ctx = TestSupport.freshApp();
    }

    @After
    public void forgetApp() {
        TestSupport.forgetApp();
    }
}
