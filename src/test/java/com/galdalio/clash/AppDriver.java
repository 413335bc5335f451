/*
 * Drives the app under Robolectric from the command line, one step at a time. drive() gives the
 * installed package a signing certificate built from its package name, starts a BackendServer made
 * for that certificate and points NetService at it. It then launches the manifest's launcher
 * activity and runs each ';'-separated step of the drive system property, printing the screen
 * after the launch and after each step. Running activities sit in a stack of ActivityControllers
 * beside a stack of request codes; start pushes onto both, and follow, called from settle, starts
 * requested activities and services and pops finished ones. run turns a step into clicks, typing,
 * back presses, waits or screenshots, finding views through roots(), which searches the top dialog
 * before the top activity.
 */
package com.galdalio.clash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.galdalio.clash.net.http.NetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * The host's part of the start command (./start): Android's start under Robolectric. It gives the installed package
 * a signing certificate, starts the stand-in backend on 127.0.0.1 and points the backend setting at it, launches the manifest's
 * LAUNCHER activity with the manifest's Application, follows the activities and services that get started, takes
 * the steps of -Ddrive (separated by ';') and prints after each step what a person would see.
 * Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {
    /**
     * Running activities, top first. Each entry pairs with the entry at the same depth in
     * requestCodes, so every push or pop must be done on both deques.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Request code each activity was started with, or -1 when it was not started for a result;
     * follow hands a result to the activity below only when the popped code is 0 or more.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private Application app;
    /**
     * How many of the application's shown toasts print has already reported, so each toast is
     * printed once across all steps.
     */
    private int toastsSeen;
    private BackendServer server;

    @Test
    public void drive() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same bytes go into the package's signatures and to BackendServer.forCertificate, so
        // the signature the app sees matches the one the server was made for.
        byte[] cert = ("certificate of " + app.getPackageName()).getBytes("UTF-8");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(cert)};
        server = BackendServer.forCertificate(cert).start();
        // Set before the launch so that the first activity's requests already go to the local
        // server.
        NetService.setBackendOverride(server.url());
        System.out.println("stand-in backend: " + server.url());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            System.out.println("The manifest names no LAUNCHER activity.");
            return;
        }
        // Loading the class first turns a launcher activity missing from the classpath into a
        // printed message and a normal return, not a test failure.
        try {
            Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println(launch.getComponent().getClassName() + " is not in the build yet: nothing to start.");
            return;
        }
        // -1 marks the launcher as not started for a result.
        start(launch, -1);
        settle(300);
        print("start");
        // An unset property gives an empty string, whose split yields one empty step that is
        // skipped, so only the start state is printed. Empty steps are not numbered:
        // "click:a;;wait:500" prints steps 1 and 2.
        String steps = System.getProperty("drive", "");
        int n = 0;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            n++;
            try {
                run(step);
            } catch (Exception | AssertionError e) {
                System.out.println("!! step failed: " + e);
            }
            // A wait step has already let its time pass inside run, so it gets only one more
            // looper slice; other steps get 300 ms for the work they trigger.
            settle(step.startsWith("wait:") ? 0 : 300);
            print(n + ": " + step);
        }
        server.stop();
    }

    /**
     * Splits the step at its first colon into verb and argument; a step with no colon has an empty
     * argument. Example: "type:et_username=ann" gives verb type, view id et_username and text ann.
     */
    private void run(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon), arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "click": find(arg).performClick(); break;
            // The text match may land on a label inside a row, so clickable walks up to the
            // nearest clickable ancestor before clicking.
            case "click-text": clickable(findText(arg)).performClick(); break;
            case "type":
            case "type-code": {
                // The argument is ID=TEXT split at the first '='. For type-code, TEXT names the
                // recipient and is replaced by the last code the server sent to it; the step fails
                // when none was sent.
                int eq = arg.indexOf('=');
                String text = arg.substring(eq + 1);
                if (verb.equals("type-code") && (text = server.lastCode(text)) == null)
                    throw new AssertionError("no code was sent to " + arg.substring(eq + 1));
                ((EditText) find(arg.substring(0, eq))).setText(text);
                break;
            }
            case "back": {
                // Back goes to the top dialog first. Otherwise a ComponentActivity is backed
                // through its OnBackPressedDispatcher so that registered callbacks run, and any
                // other activity gets onBackPressed.
                Dialog d = dialog();
                if (d != null) d.onBackPressed();
                else if (top() instanceof ComponentActivity) ((ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
                else top().onBackPressed();
                break;
            }
            // The argument is in milliseconds; a non-number throws and is reported as a failed
            // step.
            case "wait": settle(Long.parseLong(arg)); break;
            // dump does nothing itself, because the print after every step already shows the
            // screen.
            case "dump": break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    // ---- activities and services ----

    private Activity top() {
        // The deque's head is the top activity; null when no activity is running.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Pushes a new activity for the intent and brings it up with setup, pausing the old top first
     * and stopping it only once the new one is up, in the order Android uses. With
     * FLAG_ACTIVITY_CLEAR_TASK, every running activity is first paused, stopped and destroyed, and
     * its request code is dropped.
     */
    private void start(Intent intent, int requestCode) throws Exception {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().pause().stop().destroy();
                requestCodes.pop();
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        stack.push(c);
        requestCodes.push(requestCode);
        c.setup();
        if (!stack.isEmpty() && stack.size() > 1) {
            // The controller just pushed is at index 0 of the deque's array, so index 1 is the
            // previous top.
            ActivityController<? extends Activity> below = ((ArrayDeque<ActivityController<? extends Activity>>) stack).toArray(new ActivityController[0])[1];
            below.stop();
        }
    }

    /** Lets real time pass in steps, running the main looper, following started activities and services. */
    private void settle(long ms) throws Exception {
        // Even with ms 0, one 50 ms looper slice runs. Otherwise slices alternate with 50 ms real
        // sleeps until the deadline, so work finishing on other threads, such as network replies,
        // can land between slices; settle(300) runs about six slices.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            if (System.currentTimeMillis() < end) Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // A last idle and follow pick up anything posted during the final slice.
        shadowOf(Looper.getMainLooper()).idle();
        follow();
    }

    /**
     * Repeats until a pass changes nothing. Each pass takes at most one started activity and one
     * started service, pops the top activity if it is finishing, and idles the main looper, which
     * may start more.
     */
    private void follow() throws Exception {
        for (boolean moved = true; moved; ) {
            moved = false;
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().endsWith(".ProcessPhoenix")) {
                // a process restart: the activity would end this JVM; start what it restarts instead
                ArrayList<Intent> again = next.intent.getParcelableArrayListExtra("phoenix_restart_intents");
                System.out.println("-> process restart");
                // Only the first restart intent is started. CLEAR_TASK is added so the old
                // activities are torn down, since a restarted process would have none.
                if (again != null && !again.isEmpty()) start(again.get(0).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK), -1);
                moved = true;
            } else if (next != null && next.intent.getComponent() != null) {
                try {
                    start(next.intent, next.requestCode);
                } catch (ClassNotFoundException e) {
                    System.out.println("-> " + next.intent.getComponent().getClassName() + " is not in the build");
                }
                moved = true;
            } else if (next != null) {
                System.out.println("-> intent for another app: " + next.intent);
                moved = true;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                System.out.println("-> service started: " + service.getComponent().getShortClassName());
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                    // The service is created and given one start command with flags 0 and start id
                    // 1. It is not destroyed or kept afterwards.
                    Robolectric.buildService(cls, service).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    System.out.println("   (not in the build)");
                }
                moved = true;
            }
            Activity top = top();
            // Only the top activity is checked for finishing, so an activity lower down that
            // finishes is popped only once everything above it has gone.
            if (top != null && top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                int code = requestCodes.pop();
                ShadowActivity finished = shadowOf(done.get());
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    // Only an activity started with a request code of 0 or more hands its result
                    // code and data to the activity below, as Android does; a negative code asks
                    // for no result.
                    if (code >= 0) {
                        Activity parent = top();
                        shadowOf(parent).receiveResult(new Intent(parent, done.get().getClass()), finished.getResultCode(), finished.getResultIntent());
                    }
                    // The activity below comes back through restart and resume, undoing the pause
                    // and stop that start gave it.
                    stack.peek().restart().resume();
                } else {
                    System.out.println("-> the last activity finished");
                }
                moved = true;
            }
            // Idling after each pass lets callbacks that just ran post their own starts, which the
            // next pass then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // ---- views ----

    /** The shown dialogs of the activity on top (their owner or context), the one on top last. */
    private List<Dialog> dialogs() {
        LinkedHashSet<Dialog> shown = new LinkedHashSet<>();
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walking the shown list from its end and keeping only the first insertion, then
        // reversing, leaves each dialog once with the most recently shown last. A dialog shown
        // twice counts at its later position.
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            // Leaves out dialogs without a window and dialogs whose owner is not the top activity.
            if (d.isShowing() && d.getWindow() != null && top() != null && ownerOf(d) == top()) shown.add(d);
        }
        List<Dialog> r = new ArrayList<>(shown);
        Collections.reverse(r);
        return r;
    }

    /**
     * Uses the explicit owner activity when one is set. Otherwise it unwraps the dialog's context
     * through ContextWrapper base contexts until an Activity appears, and returns null when none
     * does.
     */
    private static Activity ownerOf(Dialog d) {
        if (d.getOwnerActivity() != null) return d.getOwnerActivity();
        for (Context c = d.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
            if (c instanceof Activity) return (Activity) c;
        return null;
    }

    private Dialog dialog() {
        List<Dialog> ds = dialogs();
        // Null when the top activity shows no dialog.
        return ds.isEmpty() ? null : ds.get(ds.size() - 1);
    }

    /** The top activity's dialogs, the one on top first, then the activity. */
    private List<View> roots() {
        List<View> r = new ArrayList<>();
        List<Dialog> ds = dialogs();
        for (int i = ds.size() - 1; i >= 0; i--) r.add(ds.get(i).getWindow().getDecorView());
        if (top() != null) r.add(top().getWindow().getDecorView());
        return r;
    }

    /** ID, or ID#N: the first, or the N-th, shown view with that id. */
    private View find(String arg) throws Exception {
        int hash = arg.indexOf('#');
        String idName = hash < 0 ? arg : arg.substring(0, hash);
        // N counts matches across all roots in search order, so ID#2 can be a second match in the
        // same dialog or the first in the activity beneath it. Only shown views count.
        int n = hash < 0 ? 1 : Integer.parseInt(arg.substring(hash + 1));
        // The id is looked up as a field of R.id by its name, so an unknown name throws
        // NoSuchFieldException.
        int id = R.id.class.getField(idName).getInt(null);
        for (View root : roots()) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View v : all)
                if (v.getId() == id && v.isShown() && --n == 0) return v;
        }
        throw new AssertionError("no shown view #" + arg);
    }

    /**
     * Returns the first shown TextView whose whole text equals the argument, searching the top
     * dialog before the activity; partial matches don't count.
     */
    private View findText(String text) {
        for (View root : roots()) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View v : all)
                if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        }
        throw new AssertionError("no view with text " + text);
    }

    /**
     * Returns the nearest clickable view from v up through its View parents. When none is
     * clickable it returns v itself, so the click still happens.
     */
    private static View clickable(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
            if (p.isClickable()) return p;
        return v;
    }

    /**
     * Depth-first with each parent before its children, so views come out in layout order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * One line per shown TextView that has text or a hint: its class, its resource entry name when
     * it has an id, then the text with newlines flattened, or the hint in brackets when the text
     * is empty. Each shown WebView reports the last URL loaded into it.
     */
    private String texts(View root) {
        StringBuilder sb = new StringBuilder();
        List<View> all = new ArrayList<>();
        collect(root, all);
        for (View v : all) {
            if (v instanceof WebView && v.isShown()) {
                sb.append("   WebView: ").append(shadowOf((WebView) v).getLastLoadedUrl()).append('\n');
                continue;
            }
            if (!(v instanceof TextView) || !v.isShown()) continue;
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // A view with empty text and no hint is skipped; an empty hint still prints as [].
            if ((t == null || t.length() == 0) && hint == null) continue;
            sb.append("   ").append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID) {
                try {
                    // An id with no resource entry, such as one generated at runtime, throws and
                    // is printed without a name.
                    sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Exception ignored) {
                }
            }
            sb.append(": ").append(t == null || t.length() == 0 ? "[" + hint + "]" : t.toString().replace('\n', ' ')).append('\n');
        }
        return sb.toString();
    }

    private void print(String step) {
        StringBuilder sb = new StringBuilder("-- [").append(step).append("] ");
        Activity top = top();
        // The header names the step, the top activity's class and the stack depth.
        sb.append(top == null ? "(no activity)" : top.getClass().getSimpleName()).append(" (stack ").append(stack.size()).append(")\n");
        if (top != null) sb.append(texts(top.getWindow().getDecorView()));
        List<Dialog> ds = dialogs();
        // Each dialog's lines get two more spaces of indent from the multiline ^ replace, and the
        // last dialog is marked as the one on top.
        for (int i = 0; i < ds.size(); i++)
            sb.append("   dialog ").append(ds.get(i).getClass().getSimpleName()).append(i == ds.size() - 1 ? " (on top)" : "").append(":\n")
                    .append(texts(ds.get(i).getWindow().getDecorView()).replaceAll("(?m)^", "  "));
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast t = toasts.get(toastsSeen);
            String shown = t.getView() != null ? texts(t.getView()).trim() : "";
            try {
                // The text passed to the toast is read from ShadowToast's private text field by
                // reflection and replaces the view's text when present. If the field can't be
                // read, the view's text is kept.
                Field f = ShadowToast.class.getDeclaredField("text");
                f.setAccessible(true);
                Object text = f.get(shadowOf(t));
                if (text != null) shown = text.toString();
            } catch (ReflectiveOperationException ignored) {
            }
            sb.append("   toast: ").append(shown.replace('\n', ' ')).append('\n');
        }
        System.out.print(sb);
    }

    /**
     * Draws the top dialog's window, or else the top activity's, into an ARGB bitmap and writes it
     * as a PNG to the given path. Width and height are floored at 1, so a view not yet laid out
     * still yields an image; the native graphics mode on the class gives real pixels.
     */
    private void shot(String file) throws Exception {
        Dialog d = dialog();
        View v = d != null && d.getWindow() != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("   shot: " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }
}
