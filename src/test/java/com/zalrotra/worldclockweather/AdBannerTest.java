/*
 * Opens the location rename screen with a short and a full location name. It checks that the
 * screen stays open through create, start and resume, and that its ad layout is visible.
 */
package com.zalrotra.worldclockweather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdBannerTest extends AppTestCase {

    @Test
    public void aBannerScreenStaysOpenWithItsAdViewShown() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLocationNameActivity.class)
                .putExtra("location_name", "Paris, FRA").putExtra("full_location_name", "Paris, France");
        EditLocationNameActivity screen = Robolectric.buildActivity(EditLocationNameActivity.class, intent).setup().get();
        // isFinishing is true if the screen called finish during setup.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.adLayout).isShown());
    }
}
