package com.RaldaRa.AliArnous;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Plays Android's part for the project's services: starts them, runs their work, records broadcasts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void newProcess() {
		// no receivers of an earlier test's services, and file deletes run at once
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Records the local broadcasts of these actions in {@link #broadcasts}. */
	protected void record(String... actions) {
		IntentFilter filter = new IntentFilter();
		// An intent only matches a filter that holds all of its categories, and the broadcasts
		// here carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Walks the whole list so the latest matching intent wins; null when none was recorded.
	 */
	protected Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	/** Creates the service, hands it the intents in turn, runs an IntentService's work, then the main looper. */
	static <T extends Service> T run(Class<T> type, Intent... intents) {
		// The intents must not be empty. The first one only seeds the build; every intent, that
		// one included, is then started in turn with start ids 1, 2, and so on.
		ServiceController<T> controller = Robolectric.buildService(type, intents[0]).create();
		for (int i = 0; i < intents.length; i++) {
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		T service = controller.get();
		if (service instanceof IntentService) {
			// An IntentService queues its work on its own looper, reached through its private
			// field. Idling that looper handles every queued intent, and destroy then ends the
			// service.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			controller.destroy();
		}
		// Delivers what the service posted to the main thread, such as local broadcasts.
		idle();
		return service;
	}

	/** Runs each service that was started since, as Android would, until none is left. */
	@SuppressWarnings("unchecked")
	static void runStarted() throws ClassNotFoundException {
		idle();
		// A run may start further services, so this loops until none is queued. Every started
		// intent must name its component class.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			run((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
		}
	}

	/** The column count that ColumnGridLayoutManager(context, 2) picks for a RecyclerView of this width in a window, after a re-attach if asked. */
	protected int columnsAt(int width, boolean adaptive, boolean reattach) {
		// commit writes synchronously, so the layout manager sees the value when it is built
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(DisplayUtils.PREF_ADAPTIVE_GRID, adaptive).commit();
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(frame);
		// Lets the layout pass run; the assert confirms the RecyclerView got the requested width.
		idle();
		assertEquals(width, recyclerView.getWidth());
		if (reattach) {
			// Detaching and attaching again runs the attach callbacks a second time. The view
			// keeps its layout params.
			frame.removeView(recyclerView);
			frame.addView(recyclerView);
		}
		return layoutManager.getSpanCount();
	}

	/** Whether CustomCheckboxPreference's title wraps once bound to a row with a single-line title. */
	protected boolean titleWraps() {
		FrameLayout row = new FrameLayout(app);
		TextView title = new TextView(app);
		// The row stands in for a preference layout: a single-line TextView with the framework
		// title id.
		title.setId(android.R.id.title);
		title.setSingleLine(true);
		row.addView(title);
		CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
		preference.setTitle("A long title");
		preference.onBindViewHolder(new PreferenceViewHolder(row));
		return !title.isSingleLine();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
