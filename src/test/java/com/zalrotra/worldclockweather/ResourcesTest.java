/*
 * Checks that the app's resources match what its code expects. The first test opens every activity
 * in the manifest with one shared set of extras, scans that activity's Java source with LOOKUP and
 * checks that each view id it finds exists on the opened screen with the named widget class. The
 * second asks WeatherInterfaceImpl for every condition's day and night icon under each icon theme
 * value, then checks the rows of the icon set picker.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrotra.utilities.PrefsStore;
import com.zalrotra.weather.WeatherStrings;
import com.zalrotra.worldclockweather.skinning.weathericons.WeatherIconsThemeSelectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourcesTest extends AppTestCase {

    /**
     * A view the code looks up: "(Type) findViewById(R.id.name)", "Type v = findViewById(R.id.name)",
     * a bare lookup, the ad view check, or a view id passed on to a helper (", R.id.name").
     */
    private static final Pattern LOOKUP = Pattern.compile(
            "(?:\\(([A-Z]\\w*)\\)\\s*|([A-Z]\\w*) \\w+ = )?(?:findViewById\\(|checkViewVisible\\(|, )R\\.id\\.(\\w+)");

    @Test
    public void everyActivityOpensWithTheViewsItsCodeLooksUp() throws Exception {
        // the app as its first start and a placed widget leave it: cities, globals, weather
        Robolectric.setupActivity(WeatherForecastActivity.class);
        // settle runs after each start so their queued work is done before any activity below is
        // built.
        Robolectric.buildService(ClockService.class).create();
        settle();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each activity gets its own copy of these extras with its component set, so every one
        // sees the same values.
        Intent extras = new Intent().putExtra("location_name", "New York").putExtra("full_location_name", "New York, NY")
                .putExtra("package_name", pkg).putExtra("p_add_to_ml", "1").putExtra("al_package", "").putExtra("al_class", "");
        int lookups = 0;
        for (ActivityInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                    new Intent(extras).setClassName(pkg, info.name)).setup().get();
            // Only activities named .Launcher or .LauncherActivity may finish during setup.
            if (!info.name.endsWith(".Launcher") && !info.name.endsWith(".LauncherActivity")) {
                assertFalse(info.name + " finished itself", a.isFinishing());
            }
            // The path is built from the class name relative to the working directory, so the test
            // must run from the module folder.
            Matcher m = LOOKUP.matcher(new String(Files.readAllBytes(
                    Paths.get("src/main/java/" + info.name.replace('.', '/') + ".java")), "UTF-8"));
            // For "(TextView) findViewById(R.id.fccWind)" group 1 is TextView and group 3 is
            // fccWind; a bare lookup or a helper argument leaves groups 1 and 2 null, so only the
            // view's presence is checked.
            while (m.find()) {
                View v = a.findViewById(res.getIdentifier(m.group(3), "id", pkg));
                assertNotNull(info.name + " has no " + m.group(3), v);
                String type = m.group(1) != null ? m.group(1) : m.group(2);
                if (type != null && !type.equals("View")) {
                    // Types resolve in android.widget, except WebView, which is in android.webkit.
                    Class<?> c = Class.forName((type.equals("WebView") ? "android.webkit." : "android.widget.") + type);
                    assertTrue(info.name + " " + m.group(3) + " is no " + type, c.isInstance(v));
                }
                lookups++;
            }
        }
        // The floor fails the test if the pattern or the source paths stop matching, instead of
        // passing with nothing checked.
        assertTrue(lookups > 70);
    }

    @Test
    public void everyNumericIconIdLoadsAsADrawable() throws Exception {
        // The theme values written below go to this fresh store, which getConditionIcon reads.
        AppGlobals.preferences = new PrefsStore(RuntimeEnvironment.getApplication(), "com.zalrotra.worldclockweather");
        Resources res = RuntimeEnvironment.getApplication().getResources();
        WeatherInterfaceImpl icons = new WeatherInterfaceImpl("ResourcesTest");
        // Values 0 to 8, nine in all, must each give drawables named wi_ for every condition, by
        // day and by night.
        for (int set = 0; set <= 8; set++) {
            AppGlobals.preferences.putString("weatherIconsTheme", "" + set);
            for (WeatherStrings.WeatherCondition condition : WeatherStrings.WeatherCondition.values()) {
                for (boolean day : new boolean[] {true, false}) {
                    int id = icons.getConditionIcon(condition, day);
                    assertNotNull(res.getDrawable(id));
                    assertTrue(condition + " set " + set + ": " + res.getResourceEntryName(id),
                            res.getResourceEntryName(id).startsWith("wi_"));
                }
            }
        }

        // the icon set picker shows each set's four sample icons
        Activity picker = Robolectric.setupActivity(WeatherIconsThemeSelectionActivity.class);
        ListView list = picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each row anew.
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            for (int icon : new int[] {R.id.imgIcon1, R.id.imgIcon2, R.id.imgIcon3, R.id.imgIcon4}) {
                assertNotNull(((ImageView) row.findViewById(icon)).getDrawable());
            }
        }
    }
}
