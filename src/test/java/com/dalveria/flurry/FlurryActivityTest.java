package com.dalveria.flurry;

import static org.junit.Assert.assertEquals;

import com.dalveria.nine.MainActivity;
import com.dalveria.nine.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryActivityTest {
	private ActivityController<MainActivity> controller;
	private final FlurryActivity flurry = FlurryActivity.getInstance();

	@Before
	public void startApp() {
		// setup() runs create, start and resume, so onStartSession is already logged before any
		// test body runs.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static List<String> agent() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			lines.add(item.msg);
		}
		return lines;
	}

	@Test
	public void sessionRunsWhileTheActivityIsStarted() {
		// The key is read from the app's resources, so the test follows whatever key the build
		// configures.
		String key = controller.get().getString(R.string.flurry_application_key);
		assertEquals(List.of("onStartSession " + key), agent());
		controller.stop();
		assertEquals(List.of("onStartSession " + key, "onEndSession"), agent());
	}

	@Test
	public void logsEventsPlainAndTimed() {
		flurry.logEvent("start");
		flurry.logEvent("level", true);
		// A timed call adds " timed=true" to the agent line; a plain call adds nothing.
		assertEquals(List.of("logEvent start", "logEvent level timed=true"), agent().subList(1, 3));
	}

	@Test
	public void logsEventsWithParameters() {
		flurry.logEventWithDictionary("buy", new String[] {"sku"}, new String[] {"gem"});
		flurry.logEventWithDictionary("run", new String[] {"zone"}, new String[] {"2"}, true);
		// The parameters reach the agent as a map built from the parallel arrays, so keys {"sku"}
		// and values {"gem"} print as {sku=gem}.
		assertEquals(List.of("logEvent buy {sku=gem}", "logEvent run {zone=2} timed=true"), agent().subList(1, 3));
	}

	@Test
	public void endsTimedEvents() {
		flurry.endTimedEvent("level");
		flurry.endTimedEvent("run", new String[] {"distance"}, new String[] {"40"});
		assertEquals(List.of("endTimedEvent level", "endTimedEvent run {distance=40}"), agent().subList(1, 3));
	}

	@Test
	public void unequalKeysAndValuesRecordNothing() {
		String[] keys = {"a", "b"};
		String[] values = {"1"};
		flurry.logEventWithDictionary("e", keys, values);
		flurry.logEventWithDictionary("e", keys, values, true);
		flurry.endTimedEvent("e", keys, values);
		// Two keys against one value leave only the session line. Each of the three calls is
		// refused and logs one error under NATIVE instead of an agent line.
		assertEquals(1, agent().size());
		int errors = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NATIVE")) {
			errors += "Size of arrays are not the same.".equals(item.msg) ? 1 : 0;
		}
		assertEquals(3, errors);
	}
}
