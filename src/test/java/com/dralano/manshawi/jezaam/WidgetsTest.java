/*
 * Tests how ColumnGridLayoutManager changes its span count on different screens, and how
 * CustomCheckboxPreference shows its title. columnsLaidOut puts a RecyclerView that starts with 3
 * columns into a 1600 by 800 frame of a new activity, lays it out, can detach and reattach it, and
 * returns the span count. The @Config qualifiers pick the screen size class for each test.
 */
package com.dralano.manshawi.jezaam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The grid's columns and the wrapping preference title. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Each reattachment removes the view, adds it back and idles, so attachment and layout run
     * again.
     */
    private static int columnsLaidOut(int reattachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < reattachments; i++) {
            ViewGroup parent = (ViewGroup) recyclerView.getParent();
            parent.removeView(recyclerView);
            parent.addView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
    public void largeScreenFitsColumnsToTheWidth() {
        // On a large screen, after two reattachments, the manager is expected to use 4 columns
        // instead of the 3 it started with.
        assertEquals(4, columnsLaidOut(2));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
    public void normalScreenKeepsItsColumns() {
        // On a normal screen the 3 starting columns stay, with no reattachment needed.
        assertEquals(3, columnsLaidOut(0));
    }

    @Test
    public void longTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        String title = "A title long enough to need more than one line on any phone screen";
        preference.setTitle(title);
        // The layout is inflated without a parent, and before binding the title is limited to 1
        // line.
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView titleView = view.findViewById(android.R.id.title);
        assertEquals(1, titleView.getMaxLines());
        // Binding lifts the limit to Integer.MAX_VALUE, so a long title wraps instead of being cut
        // off.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(title, titleView.getText().toString());
        assertEquals(Integer.MAX_VALUE, titleView.getMaxLines());
    }
}
