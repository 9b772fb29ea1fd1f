/*
 * Drives the help screens under Robolectric. help(key) builds HelpActivity with an optional menu
 * key, and tap clicks one list row and returns the intent the activity started. The tests then
 * check which menu key, link or action each row leads to. The topic test saves the terms and
 * privacy links in preferences before building any page, because the pages are expected to load
 * exactly those saved values. The tutorial test sets the language first, because the images it
 * looks for are the language-specific drawables.
 */
package com.ralrinix.fps.help;

import static com.ralrinix.fps.home.HomeTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrinix.fps.R;
import com.ralrinix.fps.utils.LocaleUtils;
import com.ralrinix.fps.utils.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help: the topic lists, their pages and links, the contact actions, and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Set fresh in setUp for every test; used for string resources, preferences and the
     * package-manager shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A key of zero or less leaves the extra out, so the activity gets no HELP_MENU_KEY and shows
     * the top-level topic list. For example, help(0) gives the two-row list and help(3) gives the
     * terms page. setup().visible() runs create, start and resume and attaches the window, so the
     * list lays out its rows and clicks reach them.
     */
    private static Activity help(int key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        if (key > 0) {
            intent.putExtra("HELP_MENU_KEY", key);
        }
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().visible().get();
    }

    /** Taps the list's row and returns what it started. */
    private static Intent tap(Activity activity, int row) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // row must be one of the visible rows.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // getNextStartedActivity removes the intent from the queue, so each tap's intent is read
        // once; it is null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.lblToolbarTitle)).getText().toString();
    }

    @Test
    public void theTopicsOpenTheirPagesAndLinks() {
        // Saved before any page is built, so the terms page and the privacy row read these values
        // rather than earlier ones.
        PreferencesUtils.saveString(app, "TERM_CONDITION_PATH", "https://www.bank.example/fps/terms");
        PreferencesUtils.saveString(app, "TERM_PRIVACY_LINK", "https://www.bank.example/fps/privacy");
        Activity top = help(0);
        // The top level has two topics, and each reopens HelpActivity with its own key: 1 for
        // information and 2 for contact.
        assertEquals(2, ((RecyclerView) top.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(1, tap(top, 0).getIntExtra("HELP_MENU_KEY", 0));
        assertEquals(2, tap(top, 1).getIntExtra("HELP_MENU_KEY", 0));

        // Information rows in order: key 3 (terms page), the privacy link from preferences in an
        // external viewer, the usage tips link from resources, and key 6 (security tips).
        Activity information = help(1);
        assertEquals(3, tap(information, 0).getIntExtra("HELP_MENU_KEY", 0));
        Intent privacy = tap(information, 1);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse("https://www.bank.example/fps/privacy"), privacy.getData());
        Intent usage = tap(information, 2);
        assertEquals(Uri.parse(app.getString(R.string.help_usage_tips_link)), usage.getData());
        assertEquals(6, tap(information, 3).getIntExtra("HELP_MENU_KEY", 0));

        // Key 3 titles the page with the terms string and loads the saved terms path into its
        // WebView. Key 6 instead appends the security tips link resource to a fixed base address.
        Activity terms = help(3);
        assertEquals(app.getString(R.string.reg_term_condition), title(terms));
        assertEquals("https://www.bank.example/fps/terms",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        Activity security = help(6);
        assertEquals(app.getString(R.string.help_security_tips), title(security));
        assertEquals("https://fps.bank.example/" + app.getString(R.string.help_security_tips_link),
                shadowOf((WebView) security.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void contactUsDialsTheHotlineAndWritesAMessage() {
        // The contact topic's rows start external apps rather than another help page.
        Activity contact = help(2);
        Intent dial = tap(contact, 0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The hotline number comes from resources as the scheme-specific part of a tel: URI, so
        // dialing opens the dialer rather than placing a call.
        assertEquals(app.getString(R.string.help_hotline_num), dial.getData().getSchemeSpecificPart());

        // The email row wraps its ACTION_SEND in a chooser, so the send intent itself is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = tap(contact, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.help_email_address),
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With no app that can take it, the user is told so.
        shadowOf(app).checkActivities(true);
        // The intent from this tap is not read back; the test only checks that the failed start
        // leads to the error dialog, which dialog() finds by its message text.
        tap(contact, 1);
        assertNotNull(dialog(app.getString(R.string.help_email_send_error)));
    }

    /** The tutorial page in the pager that shows this image. */
    private static View page(ViewPager pager, int image) {
        // Pages are matched by the drawable their image was created from, not by child index,
        // because the pager's child order need not follow page order. Only pages the pager has
        // created are children, which is why the test moves to item 5 before looking for the sixth
        // image.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView view = pager.getChildAt(i).findViewById(R.id.imgTutorial);
            if (shadowOf(view.getDrawable()).getCreatedFromResId() == image) {
                return pager.getChildAt(i);
            }
        }
        // Throwing instead of returning null makes a missing page fail with a plain message rather
        // than a later NullPointerException.
        throw new AssertionError("no page with that image");
    }

    @Test
    public void theTutorialPagesEndWithNextAndSkipCloses() {
        // Set before the activity is created, so the pages inflate the tc images that page()
        // searches for.
        LocaleUtils.setLanguage(app, "tc");
        Activity tutorial = Robolectric.setupActivity(HelpTutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // Six pages. The first shows Skip and hides Next, and the last reverses this.
        assertEquals(6, pager.getAdapter().getCount());
        View first = page(pager, R.drawable.tutorial1_tc);
        assertEquals(View.VISIBLE, first.findViewById(R.id.lblSkip).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.btnNext).getVisibility());

        // Passing false skips the scroll animation, so the sixth page is current at once and its
        // view exists for page() to find.
        pager.setCurrentItem(5, false);
        View last = page(pager, R.drawable.tutorial6_tc);
        assertEquals(View.GONE, last.findViewById(R.id.lblSkip).getVisibility());
        // Next on the last page finishes the tutorial.
        last.findViewById(R.id.btnNext).performClick();
        assertTrue(tutorial.isFinishing());

        // A second activity is built because the first is already finishing; this one checks that
        // Skip on the first page also closes the tutorial.
        Activity again = Robolectric.setupActivity(HelpTutorialActivity.class);
        page((ViewPager) again.findViewById(R.id.pager), R.drawable.tutorial1_tc)
                .findViewById(R.id.lblSkip).performClick();
        assertTrue(again.isFinishing());
    }
}
