/*
 * Test helpers that drive the library's activities under Robolectric the way the system would.
 * merchant starts GatewayStub, points both backend URLs at it, runs AsyncTasks inline and builds a
 * Merchant. next builds the activity that a caller last started for a result and records its
 * controller and intent. recreate and back keep those records current, so each result reaches the
 * right caller. The other methods find views by resource name, type, click and touch, idle the
 * main looper, and do a browser's part on the web screen.
 */
package com.op.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.op.android.card.OPPayType;
import com.op.android.example.ExampleMerchantActivity;
import com.op.android.net.OPErrorAction;
import com.op.android.net.OPServerResponse;
import com.op.android.stub.GatewayStub;
import com.op.android.utils.OPConstants;
import com.op.android.utils.OPUtils;
import com.op.android.utils.OPVisualMaster;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Moves intents and results between the library's activities as Android would. */
public final class Flow {

    /**
     * Maps each built activity to the intent that started it. back needs that intent to deliver
     * the result against the caller's request.
     */
    private static final Map<Activity, Intent> REQUESTS = new HashMap<>();
    /**
     * Keeps the controllers so that recreate can rebuild the same activity. Both maps are static
     * and shrink only through recreate and back.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    /** The example merchant, with a visual scheme of the test's choosing; it keeps what came back. */
    public static class Merchant extends ExampleMerchantActivity {
        /**
         * Static, so a test can set it after building the merchant. merchant() resets it to null.
         */
        public static OPVisualMaster visual;
        public OPServerResponse response;
        public OPErrorAction error;

        @Override
        protected OPVisualMaster getVisualMaster() {
            return visual;
        }

        @Override
        protected void onResultSuccess(OPServerResponse response) {
            this.response = response;
            super.onResultSuccess(response);
        }

        @Override
        protected void onResultError(OPPayType payType, OPErrorAction errorAction) {
            error = errorAction;
            super.onResultError(payType, errorAction);
        }
    }

    /**
     * Order matters here. The URLs must point at the server before any request. The executor
     * override runs background work on the calling thread, and the posted result is then delivered
     * when the main looper is idled.
     */
    public static Merchant merchant() throws Exception {
        String url = GatewayStub.start();
        OPConstants.URL_TEST = url;
        OPConstants.URL_PROD = url;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Merchant.visual = null;
        return Robolectric.buildActivity(Merchant.class).setup().get();
    }

    /** Builds the activity that the caller started, from the caller's intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity caller) throws Exception {
        // Consumes the next started-for-result intent. If the caller started nothing, the null
        // record makes this throw.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        // The class comes from the intent's component name, so only explicit intents can be
        // followed.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        CONTROLLERS.put(activity, controller);
        REQUESTS.put(activity, intent);
        // Idling runs posted work, such as a child launched right away, before the test continues.
        idle();
        return activity;
    }

    /** Destroys an activity and builds it again from its saved state, as a rotation does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        // The old instance leaves both maps and the new one takes over its intent, so a later back
        // from the new instance still finds the request.
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.remove(activity);
        T fresh = controller.recreate().get();
        CONTROLLERS.put(fresh, controller);
        REQUESTS.put(fresh, REQUESTS.remove(activity));
        idle();
        return fresh;
    }

    /** Hands a finished activity's result back to its caller. */
    public static void back(Activity child, Activity caller) {
        // The child must have called finish; delivering a result from a child that is still open
        // fails the test.
        assertTrue(child.isFinishing());
        // The intent is removed, so each child's result can be delivered only once.
        shadowOf(caller).receiveResult(REQUESTS.remove(child), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    public static String latestAlert() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    public static String text(Activity activity, String name) {
        return activity.getString(OPUtils.getResId(activity, OPUtils.resTypes.STRING, name));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View view(Activity activity, String name) {
        return activity.findViewById(OPUtils.getResId(activity, OPUtils.resTypes.ID, name));
    }

    public static void type(Activity activity, String field, String text) {
        ((EditText) view(activity, field)).setText(text);
    }

    public static void click(Activity activity, String name) {
        view(activity, name).performClick();
        idle();
    }

    public static void touch(View view, int action) {
        // Sends a single event at (0, 0) with zero times. ACTION_DOWN opens the expiry dialog, and
        // ACTION_UP ends a held picker button.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Does what a browser does with the web screen's page: fills and posts its form, and hands the
     * paylib:// address that the server redirects to over to the screen's web client.
     */
    public static void submitPage(Activity web, String html, Map<String, String> fields) throws Exception {
        // Only the first form action is read, and only hidden inputs written as type, name, value
        // in that order with double quotes. Other markup is ignored.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        action.find();
        Map<String, String> form = new LinkedHashMap<>();
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            // Only the &amp; and &quot; entities are turned back into characters.
            form.put(hidden.group(1), hidden.group(2).replace("&amp;", "&").replace("&quot;", "\""));
        }
        // The caller's fields go in last, so they replace hidden fields of the same name while
        // keeping those fields' position.
        form.putAll(fields);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection post = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the Location header of the answer can be handed to the
        // web client as a navigation.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the body and waits for the answer before any header is read.
        post.getResponseCode();
        WebView view = (WebView) view(web, "webview");
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The web client handles the redirect address as it would a real navigation and decides
        // what the screen does next.
        client.shouldOverrideUrlLoading(view, post.getHeaderField("Location"));
        idle();
    }
}
