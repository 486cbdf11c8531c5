/*
 * Checks that ColumnGridLayoutManager changes the playlist grid's span count. On an xlarge
 * landscape configuration the requested 2 columns become 3, but only once the list has a width; a
 * normal portrait screen keeps the 2 it asks for. Also checks that binding
 * CustomCheckboxPreference lifts the title's one-line limit. Each activity test binds the cache
 * service first, because the activity binds it during setup.
 */
package com.garnotia.lagu_galau_romantis_offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The song grid's columns on large screens, and the checkbox preference's title.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    private static int spanCount(RecyclerView list) {
        // The cast holds because the lists here use a grid layout manager; any other manager would
        // throw ClassCastException.
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreenGetsMoreColumns() {
        new Host().bindCache();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.playlist);
        // Requests 2 columns; on xlarge-land the manager is expected to report 3 for a list that
        // has already been laid out.
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        assertEquals(3, spanCount(list));
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching the list and attaching it again checks that the count stays at 3 instead of
        // falling back to the 2 requested.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(3, spanCount(list));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void columnsAreCountedOnceTheListIsLaidOut() {
        new Host().bindCache();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // A new list that has not been laid out yet, so its width is still 0.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        ((ViewGroup) activity.findViewById(R.id.playlist).getParent()).addView(list);
        // Before layout, the manager keeps the span count it was constructed with.
        assertEquals(2, spanCount(list));
        // Idles the main looper until layout gives the list a width; only then is the count
        // expected to rise to 3.
        Host.waitFor(() -> list.getWidth() > 0);
        assertEquals(3, spanCount(list));
    }

    @Test
    @Config(qualifiers = "normal-port")
    public void normalScreenKeepsItsColumns() {
        new Host().bindCache();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // The playlist keeps the 2 columns set on it when the screen is normal-sized.
        assertEquals(2, spanCount(activity.findViewById(R.id.playlist)));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The activity is built but never set up; it serves only as a Context, so no cache binding
        // is needed.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null));
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());
        preference.onBindViewHolder(holder);
        // Integer.MAX_VALUE removes the line limit, so a long title wraps.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
