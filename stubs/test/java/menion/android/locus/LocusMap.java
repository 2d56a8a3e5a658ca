/*
 * Stand-in for the Locus Map app (menion.android.locus.pro) under Robolectric, written through
 * the Locus API library's own classes. It is installed, answers the add-on's queries with the map
 * state it is given, starts the add-on's entry points as Locus does, answers its folder picker
 * (and Android's document picker), and reads back all the add-on sends. It computes nothing for
 * the add-on: what it shows comes from what the add-on sent.
 */
package menion.android.locus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import locus.api.android.ActionDisplayPoints;
import locus.api.android.features.periodicUpdates.UpdateContainer;
import locus.api.android.objects.LocusInfo;
import locus.api.android.objects.PackPoints;
import locus.api.android.utils.LocusConst;
import locus.api.objects.extra.Location;
import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingAttribute;
import locus.api.objects.geocaching.GeocachingData;
import locus.api.objects.geocaching.GeocachingLog;
import locus.api.objects.geocaching.GeocachingWaypoint;

public class LocusMap {

    public static final String PACKAGE = "menion.android.locus.pro";

    static LocusMap current;

    /** What one ACTION_DISPLAY_DATA brought: the packs and the flags it asked for. */
    public static class Display {
        public final List<PackPoints> packs;
        public final boolean callImport, center;

        Display(List<PackPoints> packs, boolean callImport, boolean center) {
            this.packs = packs;
            this.callImport = callImport;
            this.center = center;
        }
    }

    public final Application app;
    final UpdateContainer state = new UpdateContainer();
    final LocusInfo info = new LocusInfo();
    /** The add-on's screens, the top one last. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Each ACTION_DISPLAY_DATA, in order. */
    public final List<Display> displays = new ArrayList<>();
    /** The silent packs Locus holds, by pack name; an empty pack removed that name's points. */
    public final Map<String, PackPoints> silent = new LinkedHashMap<>();
    /** The answer to the folder picker, and to the document picker. */
    public File folder, document;

    private final AtomicInteger pendingTasks = new AtomicInteger();
    private int broadcastsRead, toastsRead, displaysReported;
    private final List<String> silentReport = new ArrayList<>();
    private final List<String> otherStarts = new ArrayList<>();

    public LocusMap() {
        current = this;
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACKAGE;
        // Whatever version the add-on checks, it always sees this fixed name and code, not those
        // of an installed Locus Map.
        pi.versionName = "4.x";
        pi.versionCode = 1004;
        shadowOf(app.getPackageManager()).installPackage(pi);
        Robolectric.setupContentProvider(LocusDataProvider.class, PACKAGE + ".LocusDataProvider");
        Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
        // Locus is reported as running from the start, and nothing here ever sets it otherwise.
        info.setRunning(true);
        // Locus always shows a map somewhere; map() moves it
        map(0, 0, 15);
        // AsyncTasks run one after another on a background thread, as Android runs them, and
        // settle() knows when none is left
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    command.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // the user allows the add-on's storage permissions
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Stores a preference as the settings screen would: true/false as a boolean, all else as a string. */
    public LocusMap set(String key, String value) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value.equals("true") || value.equals("false")) e.putBoolean(key, Boolean.parseBoolean(value));
        else e.putString(key, value);
        e.commit();
        return this;
    }

    /** Centres the map; the corners are those of a 1080 x 1920 px view at that zoom. */
    public LocusMap map(double lat, double lon, int zoom) {
        double degreesPerPixel = 360.0 / (256 * Math.pow(2, zoom));
        double halfWidth = 540 * degreesPerPixel;
        // Latitude uses the local scale cos(lat) at the centre rather than a full Mercator
        // projection: at zoom 15 and latitude 0 a pixel is 360 / 8388608 ≈ 0.0000429°, so the view
        // spans about ±0.0232° east-west and ±0.0412° north-south.
        double halfHeight = 960 * degreesPerPixel * Math.cos(Math.toRadians(lat));
        state.setMapVisible(true);
        // The map is always reported visible and untouched; no call here changes either.
        state.setUserTouching(false);
        state.setMapZoomLevel(zoom);
        state.setLocMapCenter(new Location(lat, lon));
        state.setMapTopLeft(new Location(lat + halfHeight, lon - halfWidth));
        state.setMapBottomRight(new Location(lat - halfHeight, lon + halfWidth));
        return this;
    }

    /** Opens the add-on from Locus's menu: the activity with the main-function intent filter. */
    public Activity open() {
        return open(new Intent(LocusConst.INTENT_ITEM_MAIN_FUNCTION));
    }

    /** Opens the add-on from Android's app list (its launcher activity), as Android does. */
    public Activity openFromAppList() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private Activity open(Intent intent) {
        intent.setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null) throw new IllegalStateException("the add-on has no activity for " + intent.getAction());
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        // the add-on's screens left from before are behind Locus's own: they are closed
        for (int i = screens.size() - 1; i >= 0; i--) screens.remove(i).pause().stop().destroy();
        Activity activity = launch(intent);
        settle();
        return activity;
    }

    /** Sends one periodic update to the add-on's receivers. */
    public void update() {
        app.sendBroadcast(new Intent(LocusConst.ACTION_PERIODIC_UPDATE).setPackage(app.getPackageName()));
        settle();
    }

    /** Taps the view of the current screen whose text or id name is text, or else its preference of that key or title. */
    public void tap(String text) {
        Activity top = top();
        if (top == null) throw new IllegalStateException("no screen is open");
        View view = find(top.getWindow().getDecorView(), text);
        if (view != null) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            // Unlike a finger, View.performClick does not check isEnabled, so a disabled view
            // still fires its listener; a preference's performClick does skip disabled ones.
            view.performClick();
        } else {
            Preference preference = findPreference(top, text);
            if (preference == null) throw new IllegalArgumentException("nothing to tap: " + text);
            preference.performClick();
        }
        settle();
    }

    /** Taps the action titled text of a notification shown. */
    public void tapNotification(String text) throws Exception {
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            if (n.actions == null) continue;
            for (Notification.Action a : n.actions) {
                if (text.contentEquals(a.title)) {
                    a.actionIntent.send();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no notification action " + text);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // as Android does, deleting a notification channel removes the notifications shown in it
    private void dropNotificationsOfDeletedChannels() {
        NotificationManager nm = notificationManager();
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            String channel = sbn.getNotification().getChannelId();
            if (channel != null && nm.getNotificationChannel(channel) == null) nm.cancel(sbn.getTag(), sbn.getId());
        }
    }

    /** Presses the detail button of the received cache code and returns the point the add-on gives back, or null. */
    public Point detail(String code) {
        Point point = null;
        for (Point p : receivedPoints()) {
            if (p.getGcData() != null && code.equals(p.getGcData().getCacheID())) point = p;
        }
        if (point == null || point.getExtraOnDisplay() == null)
            throw new IllegalArgumentException("no detail button on " + code);
        // TAG_EXTRA_ON_DISPLAY;package;class;name;value;
        String[] parts = point.getExtraOnDisplay().split(";");
        Intent intent = new Intent().setClassName(parts[1], parts[2]).putExtra(parts[3], parts[4]);
        // Locus starts it over its own screen, so the add-on's screens are not touched
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        settle();
        ShadowActivity shadow = shadowOf(controller.get());
        // A detail screen that does not finish is left alive outside screens, so top(), tap() and
        // handleFinished never see it.
        if (controller.get().isFinishing()) controller.pause().stop().destroy();
        if (shadow.getResultCode() != Activity.RESULT_OK || shadow.getResultIntent() == null) return null;
        try {
            Point result = new Point();
            result.read(shadow.getResultIntent().getByteArrayExtra(LocusConst.INTENT_EXTRA_POINT));
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current screen of the add-on, or null when none is open. */
    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Every point of the last ACTION_DISPLAY_DATA. */
    public List<Point> receivedPoints() {
        List<Point> points = new ArrayList<>();
        if (!displays.isEmpty()) {
            for (PackPoints pack : displays.get(displays.size() - 1).packs)
                for (Point p : pack.getPoints()) points.add(p);
        }
        return points;
    }

    private Activity launch(Intent intent) {
        // The screen below is only paused, not stopped as Android stops a fully covered activity.
        if (!screens.isEmpty()) screens.get(screens.size() - 1).pause();
        // Intent flags such as FLAG_ACTIVITY_CLEAR_TOP are not honoured: every start pushes a new
        // screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        screens.add(controller);
        controller.setup();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the add-on's work ends, and does what Locus and Android do with what it started or sent. */
    public void settle() {
        // With 25 ms sleeps, 1200 rounds give up after at least 30 seconds, and then it returns
        // quietly even if work is still pending.
        for (int round = 0; round < 1200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            dropNotificationsOfDeletedChannels();
            boolean busy = pendingTasks.get() > 0;
            if (handleStarts() | handleBroadcasts() | handleFinished()) continue;
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean handleStarts() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            String action = intent.getAction();
            if (LocusConst.ACTION_DISPLAY_DATA.equals(action)) {
                try {
                    displays.add(new Display(ActionDisplayPoints.INSTANCE.readPacksFile(app, intent),
                            intent.getBooleanExtra(LocusConst.INTENT_EXTRA_CALL_IMPORT, false),
                            intent.getBooleanExtra(LocusConst.INTENT_EXTRA_CENTER_ON_DATA, false)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else if ("org.openintents.action.PICK_DIRECTORY".equals(action)) {
                answer(intent, folder == null ? null : new Intent().setData(Uri.fromFile(folder)));
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(action)) {
                answer(intent, document == null ? null : new Intent().setData(DocumentsProvider.uriOf(document))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                // Only explicit intents to the add-on are run; an implicit one is not resolved as
                // Android would, even if the add-on handles it, and lands in otherStarts.
                launch(intent);
            } else {
                // Activities of other apps are only recorded for report(), never started.
                otherStarts.add(intent.toString());
            }
        }
        return any;
    }

    // the picker covers the screen that asked, answers it, and the screen comes back
    private void answer(Intent request, Intent data) {
        // The result always goes to the top screen, whichever screen started the request.
        ActivityController<? extends Activity> asker = screens.get(screens.size() - 1);
        asker.pause().stop();
        shadowOf(asker.get()).receiveResult(request, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        asker.restart().resume();
    }

    private boolean handleBroadcasts() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        boolean any = false;
        for (; broadcastsRead < broadcasts.size(); broadcastsRead++) {
            Intent intent = broadcasts.get(broadcastsRead);
            // Every other broadcast is skipped, yet broadcastsRead still passes it, so it is never
            // looked at again.
            if (!LocusConst.ACTION_DISPLAY_DATA_SILENTLY.equals(intent.getAction())) continue;
            any = true;
            try {
                PackPoints pack = new PackPoints();
                pack.read(intent.getByteArrayExtra(LocusConst.INTENT_EXTRA_POINTS_DATA));
                // A pack whose name was seen before replaces the earlier one wholesale, so points
                // are never merged per pack name.
                silent.put(pack.getName(), pack);
                silentReport.add(pack.getName());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    private boolean handleFinished() {
        boolean any = false;
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = screens.get(i);
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                boolean wasTop = i == screens.size() - 1;
                if (wasTop) controller.pause();
                controller.stop().destroy();
                screens.remove(i);
                // The screen below was only paused by launch, so resume alone brings it back, with
                // no stop and restart as Android would do.
                if (wasTop && !screens.isEmpty()) screens.get(screens.size() - 1).resume();
                any = true;
            }
        }
        return any;
    }

    // ---------------------------------------------------------------- what it shows

    /** Prints what happened since the last report: toasts, the current screen, notifications and the caches received. */
    public void report(PrintStream out) {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsRead < toasts.size(); toastsRead++) out.println("toast: " + toastText(toasts.get(toastsRead)));
        Activity top = top();
        out.println("screen: " + (top == null ? "(none: the add-on is closed)" : top.getClass().getSimpleName() + " " + texts(top)));
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            StringBuilder sb = new StringBuilder("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (n.actions != null) for (Notification.Action a : n.actions) sb.append(" [action ").append(a.title).append("]");
            out.println(sb);
        }
        for (String started : otherStarts) out.println("started: " + started);
        otherStarts.clear();
        for (; displaysReported < displays.size(); displaysReported++) {
            Display d = displays.get(displaysReported);
            for (PackPoints pack : d.packs) {
                out.println("Locus received pack " + pack.getName() + ": " + pack.getPoints().length + " caches, import=" + d.callImport + " center=" + d.center);
                for (Point p : pack.getPoints()) out.println("  " + describe(p));
            }
        }
        for (String name : silentReport) {
            PackPoints pack = silent.get(name);
            out.println("Locus received silent pack " + name + ": " + pack.getPoints().length + " caches");
            for (Point p : pack.getPoints()) out.println("  " + describe(p));
        }
        silentReport.clear();
    }

    /** The texts of every toast shown so far. */
    public List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(app).getShownToasts()) texts.add(toastText(toast));
        return texts;
    }

    static String toastText(Toast toast) {
        Object text = ReflectionHelpers.getField(shadowOf(toast), "text");
        if (text != null) return text.toString();
        List<String> texts = new ArrayList<>();
        collectTexts(toast.getView(), texts);
        return String.join(" ", texts);
    }

    /** The visible texts of a screen, with its preferences' titles and summaries. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        PreferenceFragmentCompat fragment = preferenceFragment(activity);
        if (fragment != null) collectPreferences(fragment.getPreferenceScreen(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof androidx.recyclerview.widget.RecyclerView) return; // preferences are listed apart
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void collectPreferences(androidx.preference.PreferenceGroup group, List<String> texts) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            String state = p instanceof androidx.preference.TwoStatePreference ? (((androidx.preference.TwoStatePreference) p).isChecked() ? " on" : " off") : "";
            texts.add("[" + p.getTitle() + state + (p.getSummary() != null ? ": " + p.getSummary() : "") + "]");
            if (p instanceof androidx.preference.PreferenceGroup) collectPreferences((androidx.preference.PreferenceGroup) p, texts);
        }
    }

    private static PreferenceFragmentCompat preferenceFragment(Activity activity) {
        if (!(activity instanceof FragmentActivity)) return null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) f;
        return null;
    }

    private static Preference findPreference(Activity activity, String text) {
        PreferenceFragmentCompat fragment = preferenceFragment(activity);
        if (fragment == null) return null;
        Preference p = fragment.findPreference(text);
        return p != null ? p : findByTitle(fragment.getPreferenceScreen(), text);
    }

    private static Preference findByTitle(androidx.preference.PreferenceGroup group, String text) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p.getTitle() != null && text.equals(p.getTitle().toString())) return p;
            if (p instanceof androidx.preference.PreferenceGroup) {
                Preference inner = findByTitle((androidx.preference.PreferenceGroup) p, text);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() != View.NO_ID) {
            try {
                if (text.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (Exception ignored) {
                // an id with no name
            }
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** One line of what Locus holds of a cache. */
    public static String describe(Point p) {
        GeocachingData gc = p.getGcData();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "%s %.5f,%.5f", p.getName(), p.getLocation().getLatitude(), p.getLocation().getLongitude()));
        if (gc == null) return sb.toString();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        sb.insert(0, gc.getCacheID() + " ");
        sb.append(String.format(Locale.ROOT, " type=%d size=%d D/T=%.1f/%.1f", gc.getType(), gc.getContainer(), gc.getDifficulty(), gc.getTerrain()));
        sb.append(" available=").append(gc.isAvailable()).append(" archived=").append(gc.isArchived())
                .append(" found=").append(gc.isFound()).append(" premium=").append(gc.isPremiumOnly());
        if (gc.isComputed())
            sb.append(String.format(Locale.ROOT, " computed (original %.5f,%.5f)", gc.getLatOriginal(), gc.getLonOriginal()));
        if (gc.getDateHidden() != 0) sb.append(" hidden=").append(day.format(new Date(gc.getDateHidden())));
        List<String> types = new ArrayList<>();
        for (GeocachingWaypoint w : gc.getWaypoints()) types.add(w.getType());
        sb.append(" waypoints=").append(types.size()).append(types.isEmpty() ? "" : " " + types);
        List<GeocachingLog> logs = gc.getLogs();
        sb.append(" logs=").append(logs.size());
        if (!logs.isEmpty())
            sb.append(" (newest type ").append(logs.get(0).getType()).append(" ").append(day.format(new Date(logs.get(0).getDate()))).append(")");
        List<String> attributes = new ArrayList<>();
        for (GeocachingAttribute a : gc.getAttributes()) attributes.add(a.getIdReal() + (a.isPositive() ? "+" : "-"));
        if (!attributes.isEmpty()) sb.append(" attributes=").append(attributes);
        if (gc.getEncodedHints() != null && !gc.getEncodedHints().isEmpty()) sb.append(" hint=\"").append(gc.getEncodedHints()).append("\"");
        if (gc.getNotes() != null && !gc.getNotes().isEmpty()) sb.append(" notes=\"").append(gc.getNotes().replace("\n", " ")).append("\"");
        String[] descriptions = gc.getDescriptions();
        if (descriptions != null && descriptions.length >= 2 && (descriptions[0].length() + descriptions[1].length()) > 0) {
            sb.append(" descriptions=").append(descriptions[0].length()).append("/").append(descriptions[1].length());
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"([^\"]*)\"").matcher(descriptions[1]);
            while (m.find()) sb.append(" img=").append(m.group(1));
        }
        if (p.getExtraOnDisplay() != null) {
            String[] parts = p.getExtraOnDisplay().split(";");
            sb.append(" detail=").append(parts[parts.length - 1]);
        }
        return sb.toString();
    }
}
