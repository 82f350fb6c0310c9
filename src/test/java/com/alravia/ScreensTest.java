/*
 * Exercises the screens that need no paired device, mostly by building one activity with
 * Robolectric and checking the activity it starts next, the dialogs it shows and its web and video
 * views. Where timing matters the main looper is advanced by hand, and tests that walk through
 * several screens use Host.
 */
package com.alravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.alravia.view.ExitApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import stub.Host;

/** The screens that need no device: launch, main menu, exit, help, shop, video, side menu. */
public class ScreensTest extends AppTestBase {

    /**
     * The video address that both the main screen and the video screen must play.
     */
    static final String INTRO = "http://media.example/app/intro.mp4";

    /**
     * Returns the class of the next intent the activity started, or null; Robolectric removes that
     * intent from its queue, so each call sees the following one.
     */
    private static Class<?> started(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void launchShowsWelcomeForThreeSecondsThenMainWithTheIntroPlaying() throws Exception {
        Activity welcome = Robolectric.buildActivity(MJWelcomeActivity.class).setup().get();
        // 2900 ms must start nothing and a further 200 ms must start MainActivity, which pins the
        // welcome delay between 2.9 and 3.1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(started(welcome));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class, started(welcome));
        assertTrue(welcome.isFinishing());

        // Host.start() launches the app as a whole, which opens on the main screen with the intro
        // already playing.
        Host host = Host.start();
        assertTrue(host.activity() instanceof MainActivity);
        ShadowVideoView video = shadowOf((VideoView) host.find("play_videoView"));
        assertEquals(INTRO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void mainTilesOpenTheirScreensWithTheSlide() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While not connected, both the add tile and the manage tile open the device screen; only
        // after setConnected(true) below does manage lead to the timer manager.
        String[] tiles = {"imageView_add", "imageView_manage", "imageView_help", "imageView_gouwu", "get_video_bofang"};
        Class<?>[] screens = {MJDeviceViewActivity.class, MJDeviceViewActivity.class, MJHelpViewActivity.class,
                MJShoppingViewActivity.class, MJVideoViewActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            // getIdentifier turns each id name into its id in the app's package, so the tiles can
            // be listed as strings.
            main.findViewById(app.getResources().getIdentifier(tiles[i], "id", "com.alravia")).performClick();
            assertEquals(tiles[i], screens[i], started(main));
            assertEquals(R.anim.slide_in_from_right, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        }
        ExitApplication.getInstance().setConnected(true);
        main.findViewById(R.id.imageView_manage).performClick();
        assertEquals(MJTimerManagerViewActivity.class, started(main));
    }

    @Test
    public void backOnMainAsksToExitAndOkFinishesEveryRegisteredScreen() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second screen is built so the test can see exit reach screens other than the one
        // showing the dialog.
        Activity help = Robolectric.buildActivity(MJHelpViewActivity.class).setup().get();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancel closes the dialog and leaves the main screen running.
        dialog.findViewById(R.id.cancel_btn_1).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_btn_1).performClick();
        assertTrue(main.isFinishing());
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpOpensFaqFeedbackAndAboutAndEachBackArrowClosesItsPage() {
        Host host = Host.start();
        host.tap("imageView_help");
        // Each pair is the item that opens a page and that page's back arrow, which must return to
        // the help screen.
        String[][] pages = {{"faq_textview", "help_left_faq"}, {"feedback_textview", "help_left_feedback"},
                {"about_textview", "help_left_about"}};
        Class<?>[] screens = {MJFAQViewActivity.class, MJFeedbackViewActivity.class, MJAboutViewActivity.class};
        for (int i = 0; i < pages.length; i++) {
            host.tap(pages[i][0]);
            assertEquals(screens[i], host.activity().getClass());
            host.tap(pages[i][1]);
            assertTrue(host.activity() instanceof MJHelpViewActivity);
        }
    }

    @Test
    public void shopLoadsTheStorefrontWithAProgressDialogAndKeepsLinksInside() {
        Activity shop = Robolectric.buildActivity(MJShoppingViewActivity.class).setup().get();
        WebView web = shop.findViewById(R.id.webView);
        assertEquals("http://www.storefront.example", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page callbacks are called by hand: starting shows a progress dialog and finishing
        // hides it.
        client.onPageStarted(web, "http://www.storefront.example", null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        client.onPageFinished(web, "http://www.storefront.example");
        assertFalse(progress.isShowing());
        // Returning false leaves the link to the WebView itself, so the item page loads in the
        // same view.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://www.storefront.example/item"));
        assertEquals("http://www.storefront.example/item", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void videoStreamsTheIntroWithMediaControls() throws Exception {
        Activity video = Robolectric.buildActivity(MJVideoViewActivity.class).setup().get();
        VideoView view = video.findViewById(R.id.open_videoView);
        assertEquals(INTRO, shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // mMediaController is a private field of VideoView, read by reflection through get().
        assertTrue(get(view, "mMediaController") != null);
    }

    @Test
    public void sideMenuOfDeviceHelpAndShopReachesEveryScreen() {
        Host host = Host.start();
        host.tap("imageView_help");
        // help_left, shopp_left and left_finsh_back open the side menu of their screens; the chain
        // uses every menu item at least once.
        host.tap("help_left");
        host.tap("open_shopping");
        assertTrue(host.activity() instanceof MJShoppingViewActivity);
        host.tap("shopp_left");
        host.tap("open_add_device");
        assertTrue(host.activity() instanceof MJDeviceViewActivity);
        host.tap("left_finsh_back");
        host.tap("open_video");
        assertTrue(host.activity() instanceof MJVideoViewActivity);
        host.back();
        host.tap("imageView_add");
        host.tap("left_finsh_back");
        // Settings from the device screen's menu, while not connected, stays on the device screen.
        host.tap("open_setting");
        assertTrue(host.activity() instanceof MJDeviceViewActivity);
        host.tap("left_finsh_back");
        host.tap("open_help");
        assertTrue(host.activity() instanceof MJHelpViewActivity);
        host.tap("help_left");
        host.tap("open_add_device");
        host.tap("left_finsh_back");
        host.tap("open_home");
        assertTrue(host.activity() instanceof MainActivity);
    }
}
