/*
 * Checks how EventManager maps event names to event classes and how it routes activity results
 * back to a web page. createEvent is asked for known names, for misspellings and for case
 * variants, and unknown names come back as UndefineEvent. Events run with no page attached are
 * checked to start nothing. A server page is then opened in WebActivity, and its WebDelegateImpl
 * fragment is given to an event and to onActivityResult. Known request codes must evaluate the
 * page's callbacks and return true, while any other code returns false.
 */
package vchat.common.web.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import vchat.common.web.fragment.WebDelegateImpl;
import vchat.common.web.view.WebActivity;
import vchat.common.webevent.FinishWebPageEvent;
import vchat.common.webevent.GoConversationEvent;
import vchat.common.webevent.HideTopBarEvent;
import vchat.common.webevent.RewardAdEvent;
import vchat.faceme.TestHost;

/** Job 41: how a page's event names and the results of the screens it opened are dispatched. */
@RunWith(RobolectricTestRunner.class)
public class EventDispatchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started for its effect on the test host; the base URL is read again when the page is
        // opened.
        TestHost.server();
    }

    @Test
    public void eventsGoToTheirHandlersAndResultsToThePageCallbacks() throws Exception {
        EventManager events = EventManager.getInstance();
        // "FINSIH_PAGE" is the name the manager maps; the other spelling below yields
        // UndefineEvent.
        assertTrue(events.createEvent("FINSIH_PAGE") instanceof FinishWebPageEvent);
        assertTrue(events.createEvent("GO_CONVERSATION") instanceof GoConversationEvent);
        assertTrue(events.createEvent("HIDE_TOPBAR") instanceof HideTopBarEvent);
        assertTrue(events.createEvent("REWARDAD") instanceof RewardAdEvent);
        // names match exactly: another spelling does nothing
        assertTrue(events.createEvent("finsih_page") instanceof UndefineEvent);
        assertTrue(events.createEvent("FINISH_PAGE") instanceof UndefineEvent);

        // an event without a live page does nothing
        events.createEvent("FINSIH_PAGE").execute(null);
        events.createEvent("GO_CONVERSATION").execute("{\"ryId\":\"im:1\"}");
        assertNull(TestHost.nextStarted());

        WebActivity.start(RuntimeEnvironment.getApplication(), TestHost.server().baseUrl + "/h5/faq");
        WebActivity web = TestHost.follow(WebActivity.class);
        // Relies on the delegate being the first fragment in the activity's fragment manager.
        WebDelegateImpl delegate = (WebDelegateImpl) web.getSupportFragmentManager().getFragments().get(0);
        ShadowWebView page = shadowOf(delegate.getWebView());
        // a chat without a target opens nothing
        Event go = events.createEvent("GO_CONVERSATION");
        go.setDelegate(delegate);
        // An empty ryId is treated as having no target.
        go.execute("{\"ryId\":\"\"}");
        assertNull(TestHost.nextStarted());

        // Request 10001 calls shareCallBack with 'true' for RESULT_OK and 'false' for a cancel; a
        // true return means the manager handled the result.
        assertTrue(events.onActivityResult(delegate, 10001, Activity.RESULT_OK, null));
        assertEquals("javascript:shareCallBack('true')", page.getLastEvaluatedJavascript());
        assertTrue(events.onActivityResult(delegate, 10001, Activity.RESULT_CANCELED, null));
        assertEquals("javascript:shareCallBack('false')", page.getLastEvaluatedJavascript());
        // Request 10002, cancelled with null data, passes an empty string to setCameraMatter.
        assertTrue(events.onActivityResult(delegate, 10002, Activity.RESULT_CANCELED, null));
        assertEquals("javascript:setCameraMatter('')", page.getLastEvaluatedJavascript());
        // a result the page did not ask for is left to the screen
        assertFalse(events.onActivityResult(delegate, 77, Activity.RESULT_OK, null));
    }
}
