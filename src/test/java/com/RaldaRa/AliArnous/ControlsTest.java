package com.RaldaRa.AliArnous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ControlsTest extends AndroidTestBase {

	private int columnsAt(int width, boolean adaptive) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(DisplayUtils.PREF_ADAPTIVE_GRID, adaptive).commit();
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		idle();
		assertEquals(width, recyclerView.getWidth());
		return layoutManager.getSpanCount();
	}

	@Test
	public void adaptiveGridPicksColumnsForTheWidth() {
		int reference = DisplayUtils.getReferenceWidth(app);
		// 1.5 reference widths: 2 columns are 3/4 of it wide, 3 columns half of it, the optimum
		assertEquals(3, columnsAt(reference * 3 / 2, true));
		assertEquals(2, columnsAt(reference * 3 / 2, false));
	}

	@Test
	public void checkboxTitleWraps() {
		FrameLayout row = new FrameLayout(app);
		TextView title = new TextView(app);
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
		preference.setTitle("A long title");
		preference.onBindViewHolder(new PreferenceViewHolder(row));
		assertFalse(title.isSingleLine());
	}
}
