package com.belvifen.cards;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's and the home screen's views are shown; each test writes its screenshot to target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest extends AppTestCase {

    @Test
    public void launcherShowsTheLoginControls() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();

        shoot(login, "screen-login.png");
        assertShown(login, R.id.imageView1, R.id.txtLogin, R.id.txtPassword, R.id.btnLogin, R.id.txtForgot, R.id.btnReg);
    }

    @Test
    public void storedLoginShowsTheHomeOverview() throws Exception {
        AppSteps.register("screens");

        ActivityMain main = AppSteps.mainAs(ctx, "screens").get();

        shoot(main, "screen-home.png");
        assertShown(main, R.id.content_frame, R.id.overview_txt_lernplan, R.id.overview_txt_cardsets,
                R.id.btnCreateCardset, R.id.btnAddFriends, R.id.floating_add_cardset_button);
    }

    private static void shoot(Activity activity, String file) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void assertShown(Activity activity, int... ids) {
        for (int id : ids) {
            String name = activity.getResources().getResourceEntryName(id);
            View view = activity.findViewById(id);
            assertNotNull(name, view);
            assertTrue(name + " shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
            assertTrue(name + " on screen", view.getGlobalVisibleRect(new Rect()));
        }
    }
}
