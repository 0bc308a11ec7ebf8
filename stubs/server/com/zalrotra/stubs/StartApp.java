package com.zalrotra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrotra.worldclockweather.AppGlobals;
import com.zalrotra.worldclockweather.R;
import com.zalrotra.worldclockweather.Widget_4x1;
import com.zalrotra.worldclockweather.Widget_4x2;
import com.zalrotra.worldclockweather.Widget_4x3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The start program, a stand-in for a device: runs the app in Robolectric as a device would and
 * prints what each screen and each widget shows. It starts the stand-in web server; launches the
 * app twice as the home screen's launcher does (the first run shows the help page, the next the
 * forecast screen through its splash); creates each service the app or a widget starts and hands
 * it the start intents; places one widget of each size on a home screen; and waits for the weather
 * fetches before it prints. Run by the README's start command (surefire's default includes skip it).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    private Application app;
    private Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private int startId = 0;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The app's log (the stack traces it prints) goes to a file, as a device keeps its log apart.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new FileOutputStream("target/start-app.log"), true, "UTF-8"));
        try {
            launch();
            Activity help = open(nextActivity());
            WebView page = (WebView) help.findViewById(R.id.webview);
            String url = shadowOf(page).getLastLoadedUrl();
            System.out.println("== First run: " + help.getClass().getSimpleName() + " " + url);
            System.out.println(firstText(url));

            launch();
            Activity splash = open(nextActivity());
            Activity forecast = open(nextActivity());
            settle();
            System.out.println("== Forecast screen (" + splash.getClass().getSimpleName() + ", then "
                    + forecast.getClass().getSimpleName() + ")");
            printTexts(forecast.findViewById(android.R.id.content));

            HomeScreen home = new HomeScreen();
            home.place(Widget_4x1.class, 2);
            home.place(Widget_4x2.class, 4);
            home.place(Widget_4x3.class, 6);
            settle();
            home.print();
        } finally {
            System.setErr(err);
        }
        System.out.println("(the app's log: target/start-app.log)");
    }

    /** Starts the app as the home screen's launcher does: its ACTION_MAIN/CATEGORY_LAUNCHER intent. */
    private void launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(intent);
    }

    /** Creates, starts and resumes the activity the intent names, then runs the services it started. */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The activity opened earlier stays resumed: nothing pauses or stops it when this one
        // comes up, as a device would.
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        runServices();
        return a;
    }

    /** The next activity the app started; waits for one started off the main thread (the splash). */
    private Intent nextActivity() throws Exception {
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new IllegalStateException("no activity started");
    }

    /** Creates each started service once and hands it every start intent, as the system does. */
    private void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
                services.put(name, service);
            }
            // A service, once created, is kept and never destroyed, even after it stops itself,
            // and every start gets flags 0; on a device a stopped service is created anew on its
            // next start.
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper until the app's background work (the weather fetches) has ended. */
    private void settle() throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            Thread.sleep(50);
            if (AppGlobals.activeRequests == 0 && i > 4) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    /** The first lines of text of a page loaded from the app's assets. */
    private String firstText(String url) throws Exception {
        InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()));
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        String text = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", "").trim();
        String[] lines = text.split("\\s*\n\\s*");
        return lines[0] + (lines.length > 1 ? "\n" + lines[1] : "");
    }

    /** Prints every shown TextView with an id, by id name. */
    private void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            System.out.println("  " + app.getResources().getResourceEntryName(v.getId()) + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /**
     * A home screen holding widgets: it binds a new widget id to the provider and hands the
     * provider the APPWIDGET_UPDATE broadcast for it, as the system does when a widget is placed.
     */
    private final class HomeScreen {
        private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
        private final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
        private final Map<Integer, Integer> rows = new HashMap<Integer, Integer>();

        void place(Class<? extends AppWidgetProvider> provider, int rowCount) throws Exception {
            // Widget ids here simply count up from 1 in the order widgets are placed, instead of
            // being allocated by the system as on a device.
            int id = names.size() + 1;
            names.put(id, provider.getSimpleName());
            rows.put(id, rowCount);
            HomeScreenWidgets.place(provider, id);
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
        }

        void print() {
            for (Map.Entry<Integer, String> widget : names.entrySet()) {
                View view = shadowOf(manager).getViewFor(widget.getKey());
                System.out.println("== Widget " + widget.getValue() + (view == null ? ": nothing drawn" : ""));
                for (int n = 1; view != null && n <= rows.get(widget.getKey()); n++) {
                    System.out.println("  row " + n + ": " + text(view, n, "txtTime") + " " + text(view, n, "txtAmPm")
                            + " | " + text(view, n, "txtDate") + " | " + text(view, n, "txtLocation")
                            + " | " + text(view, n, "txtDegrees") + " | " + text(view, n, "txtWeatherCondition"));
                }
            }
        }

        private String text(View widget, int row, String name) {
            int id = app.getResources().getIdentifier("l" + row + "_" + name, "id", app.getPackageName());
            return ((TextView) widget.findViewById(id)).getText().toString().trim();
        }
    }
}
