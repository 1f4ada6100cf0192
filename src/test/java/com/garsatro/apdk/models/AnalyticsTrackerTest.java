/*
 * Drives the running app's AnalyticsTracker and checks two outputs: the Google Analytics hits
 * recorded by Tracker.getAllHits(), and the person data inside the items Rollbar posts to the
 * local server of RunningAppTestCase. Each check first notes how many hits already exist and reads
 * only the hits after that index, so hits from app start or earlier tests are left out. hitsFrom
 * turns those hits into one sorted string, so the order in which trackers send does not matter.
 * rollbarPerson reports a message and reads posts until it finds the item holding that message, so
 * each login state is checked as Rollbar saw it.
 */
package com.garsatro.apdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.garsatro.apdk.R;
import com.garsatro.apdk.location.RunningAppTestCase;
import com.garsatro.apdk.networking.GarsaTroSession;
import com.google.android.gms.analytics.Tracker;
import com.rollbar.android.Rollbar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Analytics: Google Analytics hits for every tracker id of the project, and Rollbar's person data. */
public class AnalyticsTrackerTest extends RunningAppTestCase {

    /** The distinct hits sent since the first ones, as "trackingId type screenName [category/action/label]", sorted. */
    private static String hitsFrom(int first) {
        // The TreeSet drops repeated identical hits and sorts the rest. For one tracking id,
        // "event" entries therefore come before "screenview", and all UA-1-1 entries come before
        // UA-2-2.
        Set<String> hits = new TreeSet<>();
        List<Map<String, String>> all = Tracker.getAllHits();
        for (Map<String, String> hit : all.subList(first, all.size())) {
            // The keys are Google Analytics hit parameters: &tid is the tracking id, &t the hit
            // type and &cd the screen name. Only event hits get the category/action/label suffix,
            // taken from &ec, &ea and &el.
            hits.add(hit.get("&tid") + " " + hit.get("&t") + " " + hit.get("&cd")
                    + ("event".equals(hit.get("&t")) ? " " + hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") : ""));
        }
        return hits.toString();
    }

    @Test
    public void screenViewsEventsAndErrorsGoToEveryTrackerWhenEnabledAndToNoneWhenDisabled() throws Exception {
        // Hits sent before this test, for example by earlier tests in the same process, come
        // before this index and are skipped.
        int first = Tracker.getAllHits().size();
        // Opening the launch page records one screen view for each tracking id of the project.
        startApp("");
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.trackEvent("Action", "Share content", "Ruqya/Main/Home");
        tracker.trackError("Failed to share content", "No app");
        // The expected string holds six hits: each of the two tracking ids gets one screen view
        // and two events. trackError arrives as an event with category "Error", and its two
        // arguments become the action and label. Every hit carries the current page path as its
        // screen name.
        assertEquals("[UA-1-1 event Ruqya/Main/Home Action/Share content/Ruqya/Main/Home,"
                + " UA-1-1 event Ruqya/Main/Home Error/Failed to share content/No app, UA-1-1 screenview Ruqya/Main/Home,"
                + " UA-2-2 event Ruqya/Main/Home Action/Share content/Ruqya/Main/Home,"
                + " UA-2-2 event Ruqya/Main/Home Error/Failed to share content/No app, UA-2-2 screenview Ruqya/Main/Home]",
                hitsFrom(first));

        tracker.setEnableAnalytics(false);
        // The count is taken after disabling, so any hit added by the three calls below would make
        // the set non-empty.
        int enabled = Tracker.getAllHits().size();
        tracker.trackView("Ruqya/Main/News");
        tracker.trackEvent("Action", "Share content", "Ruqya/Main/News");
        tracker.trackError("Failed to share content", "No app");
        assertEquals("[]", hitsFrom(enabled));
    }

    /** Reports a message to Rollbar and answers the person data of the item Rollbar posts. */
    private JSONObject rollbarPerson(String message) throws Exception {
        // The loop below has no bound of its own. It ends only through a return or through the
        // AssertionError that nextRequest throws once no post arrives within 10 s.
        Rollbar.reportMessage(message);
        while (true) {
            // A Rollbar post is a JSON object whose "data" array can hold several items, including
            // items about earlier reports; those are skipped until one contains the message.
            JSONArray items = new JSONObject(nextRequest("/rollbar/").body).getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).toString().contains(message)) {
                    return items.getJSONObject(i).getJSONObject("person");
                }
            }
        }
    }

    @Test
    public void rollbarPersonDataFollowsLoginProjectOpenAndLogout() throws Exception {
        startApp(""); // the app signs in as it starts, then opens its project
        JSONObject person = rollbarPerson("project open");
        // These values match the snapshot snap1 of project ruqya in account branenor that
        // RunningAppTestCase writes before the app starts.
        assertEquals("owner@vendor.example branenor ruqya snap1", person.getString("Email") + " " + person.getString("AccountId")
                + " " + person.getString("ProjectId") + " " + person.getString("SnapshotId"));
        String clientVersion = RuntimeEnvironment.getApplication().getString(R.string.ap_client_version);
        assertEquals(clientVersion, person.getString("ClientVersion"));

        // Removing the credentials takes away every identifying field from the person data, but
        // ClientVersion is still sent.
        GarsaTroSession.getInstance().removeCredentials();
        person = rollbarPerson("logout");
        assertFalse(person.toString(), person.has("Email") || person.has("AccountId") || person.has("ProjectId")
                || person.has("SnapshotId"));
        assertEquals(clientVersion, person.getString("ClientVersion"));

        // After a new login, only Email and AccountId are checked; the project fields are not
        // asserted here.
        GarsaTroSession.getInstance().storeCredentials("ann@example.com", "", "branenor", false, null);
        person = rollbarPerson("login");
        assertEquals("ann@example.com branenor", person.getString("Email") + " " + person.getString("AccountId"));
    }
}
