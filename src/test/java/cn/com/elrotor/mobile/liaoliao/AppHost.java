/*
 * Acts as the Android system for the app under Robolectric. Robolectric only records the app's
 * startActivity, startService and stopService calls; settle drains those records through dispatch,
 * building each activity with an ActivityController and keeping it in stack, whose last Entry is
 * the shown screen. Services stay in the services map by class name until they are stopped or
 * close runs. The finder and input methods work on the top activity or its showing dialog and each
 * ends with settle, so the caller sees the screen after the app has reacted. Run and main replay a
 * step file and print screen() after each step.
 */
package cn.com.elrotor.mobile.liaoliao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The start: under Robolectric, does the Android system's part between the app's components
 * (starts activities and services the app starts, hands results back, shows the top screen) and
 * runs steps from a text file. `main` is the start command; tests drive the same class.
 */
public class AppHost {
	/**
	 * One stacked activity. caller is the activity that was on top when this one started, so a
	 * result can go back to it; resumed records the lifecycle state this class drove, which finish
	 * and the single-top path rely on to pair pause with resume.
	 */
	static class Entry {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent intent;
		boolean forResult, resumed;
		Activity activity() { return controller.get(); }
	}

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Entry> stack = new ArrayList<Entry>();
	/**
	 * Keyed by service class name, so a second start of the same service reuses the instance and
	 * only delivers another startCommand.
	 */
	public final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * When png is true, screen() also writes a picture; startId numbers startCommand calls across
	 * all services and shots numbers the picture files.
	 */
	public boolean png;
	private int startId, shots;

	/** Starts the manifest's launcher activity, as the home screen does. */
	public Activity launch() {
		// Goes through the same queue as every other start, so dispatch resolves this launcher
		// intent through the package manager.
		app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
		return top();
	}

	public Activity launch(Class<?> cls) {
		return launch(new Intent(app, cls));
	}

	public Activity launch(Intent intent) {
		// NEW_TASK is required because the start comes from the Application context, not from an
		// activity.
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
		return top();
	}

	/** Logs in through the Login screen, as a user does; true when MainActivity opened. */
	public boolean login(String account, String password) {
		// The launcher is started only when Login is not already showing, so a call right after
		// launch() reuses that screen.
		if (!(top() instanceof Login)) launch();
		type("login_user_edit", account);
		type("login_passwd_edit", password);
		click("login_login_btn");
		return waitFor(() -> top() instanceof MainActivity, 20);
	}

	/** For a test's end: the app's connection and services go, as when its process ends. */
	public void close() {
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		services.clear();
		cn.com.elrotor.mobile.liaoliao.asmack.comm.ConnectionUtils.CleanConnection();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	public void settle() {
		// Returns after one quiet second, or after twenty seconds at most.
		settle(1000, 20000);
	}

	/** Runs the main looper (its clock going with real time) and the app's starts until quiet. */
	public void settle(long quietMs, long maxMs) {
		// t is how far the looper clock has been advanced; each pass advances it by the real time
		// passed since, so posted delays fire when they would on a device.
		long start = System.currentTimeMillis(), last = start, t = start;
		while (true) {
			long n = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n - t));
			t = n;
			// Any start, stop or finish restarts the quiet interval: with quietMs 1000, a start
			// 600 ms into the loop pushes the return to at least 1600 ms, unless maxMs is reached
			// first.
			if (dispatch()) last = System.currentTimeMillis();
			n = System.currentTimeMillis();
			if (n - last >= quietMs || n - start >= maxMs) return;
			// The 20 ms pause between passes gives background threads, such as network replies,
			// time to post to the main looper.
			sleep(20);
		}
	}

	/** Settles until the condition holds; false when it did not within the seconds given. */
	public boolean waitFor(BooleanSupplier condition, int seconds) {
		// Each pass settles for 100 ms of quiet, capped at 500 ms, before the condition is
		// checked, so even a condition that already holds costs one settle.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			settle(100, 500);
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	private boolean dispatch() {
		ShadowApplication sa = shadowOf(app);
		boolean changed = false;
		Intent i;
		while ((i = sa.getNextStartedActivity()) != null) {
			IntentForResult r = sa.peekNextStartedActivityForResult();
			// A startActivityForResult is recorded in both queues; taking the matching for-result
			// record here keeps the two queues aligned, and the identity check keeps a plain start
			// from consuming another start's record.
			if (r != null && r.intent == i) sa.getNextStartedActivityForResult();
			// A plain startActivity reaches startActivityForResult with a negative request code,
			// so such a start gets no result.
			boolean forResult = r != null && r.intent == i && r.requestCode >= 0;
			startActivity(i, forResult);
			changed = true;
		}
		while ((i = sa.getNextStartedService()) != null) {
			startService(i);
			changed = true;
		}
		while ((i = sa.getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(i.getComponent() == null ? "" : i.getComponent().getClassName());
			if (c != null) c.destroy();
		}
		// Goes from the top down, so an activity below that calls finish while receiving a result
		// from the one above is still reached in the same pass.
		for (int k = stack.size() - 1; k >= 0; k--) {
			if (k < stack.size() && stack.get(k).activity().isFinishing()) {
				finish(stack.get(k));
				changed = true;
			}
		}
		return changed;
	}

	private void startActivity(Intent intent, boolean forResult) {
		ComponentName cn = intent.getComponent();
		ActivityInfo info = null;
		if (cn == null) {
			// Implicit intents are resolved; a target outside the app's package is only logged and
			// never started.
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) {
				System.out.println("(not an app screen: " + intent + ")");
				return;
			}
			info = ri.activityInfo;
			cn = new ComponentName(info.packageName, info.name);
			intent.setComponent(cn);
		}
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		try {
			// Single-top comes from the intent flag or the manifest launch mode; an unknown
			// component throws here, which leaves the flag as it was.
			singleTop |= app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (Exception e) {
		}
		// With CLEAR_TOP, the highest entry of the target class survives: everything above it is
		// finished, and unless single-top it is finished too so a new instance is built. For
		// example, [Login, Main, Chat] with CLEAR_TOP to Main becomes [Login] plus a new Main, or
		// [Login, Main] with onNewIntent when single-top.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int k = stack.size() - 1; k >= 0; k--) {
				if (stack.get(k).activity().getClass().getName().equals(cn.getClassName())) {
					while (stack.size() > k + 1) finish(stack.get(stack.size() - 1));
					top = stack.get(k);
					if (!singleTop) {
						finish(top);
						top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
					}
					break;
				}
			}
		}
		// The same class on top under single-top gets onNewIntent between pause and resume instead
		// of a second instance on the stack.
		if (top != null && singleTop && top.activity().getClass().getName().equals(cn.getClassName())) {
			if (top.resumed) top.controller.pause();
			top.controller.newIntent(intent);
			top.controller.resume();
			top.resumed = true;
			return;
		}
		Entry e = new Entry();
		e.caller = top == null ? null : top.activity();
		e.intent = intent;
		e.forResult = forResult;
		// The old top is paused and stopped before the new activity is created, so when the new
		// one finishes, finish sees the old top as not resumed and restarts it.
		if (top != null && top.resumed) {
			top.controller.pause().stop();
			top.resumed = false;
		}
		try {
			e.controller = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
		// Added before create, so an activity that finishes inside onCreate is still on the stack
		// for the next dispatch to finish and to deliver its result.
		stack.add(e);
		e.controller.create();
		// An activity that finished in onCreate skips start and resume.
		if (!e.activity().isFinishing()) {
			e.controller.start().postCreate(null).resume().visible();
			e.resumed = true;
		}
	}

	private void finish(Entry e) {
		boolean wasTop = stack.indexOf(e) == stack.size() - 1;
		stack.remove(e);
		// Failures in pause or stop are ignored so that destroy, the result and the restart of the
		// screen below still happen.
		try {
			if (e.resumed) e.controller.pause();
			e.controller.stop();
		} catch (RuntimeException ignored) {
		}
		e.controller.destroy();
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// A result goes back only for a for-result start and only to a caller that is not
		// finishing; the caller sees the intent it started with.
		if (e.forResult && e.caller != null && !e.caller.isFinishing()) {
			shadowOf(e.caller).receiveResult(e.intent, shadowOf(e.activity()).getResultCode(), shadowOf(e.activity()).getResultIntent());
		}
		// Only removing the top entry brings the one below back to the front; finishing an entry
		// deeper in the stack leaves the top untouched.
		if (wasTop && top != null && !top.resumed && !top.activity().isFinishing()) {
			top.controller.restart().resume();
			top.resumed = true;
		}
	}

	/**
	 * Implicit service intents are resolved like activities, but without the package check.
	 */
	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
			if (ri == null) {
				System.out.println("(no service for " + intent + ")");
				return;
			}
			cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		ServiceController<? extends Service> c = services.get(cn.getClassName());
		if (c == null) {
			try {
				c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException ex) {
				throw new RuntimeException(ex);
			}
			services.put(cn.getClassName(), c);
		}
		// startId grows across all services, so start ids are unique for the host's life and begin
		// at 1.
		c.withIntent(intent).startCommand(0, ++startId);
	}

	public Dialog dialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog without an owner counts for any screen; one owned by a covered activity is
			// ignored.
			if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top())) return d;
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	private void layout(View v, int w, int h, int mode) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, mode), View.MeasureSpec.makeMeasureSpec(h, mode));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	/** What is on the screen: the top activity's shown views, rows, a showing dialog and the last toast. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		if (a == null) return "(no screen)\n";
		View decor = a.getWindow().getDecorView();
		int w = decor.getResources().getDisplayMetrics().widthPixels, h = decor.getResources().getDisplayMetrics().heightPixels;
		// The window is measured and laid out at the display size before dumping, so list views
		// have built the row children that are then listed.
		layout(decor, w, h, View.MeasureSpec.EXACTLY);
		sb.append("== ").append(a.getClass().getName()).append(" \"").append(a.getTitle()).append("\"\n");
		dump(decor, sb, "  ");
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			// AT_MOST lets the dialog wrap its content; the resulting size is used below to center
			// it in the picture.
			layout(dv, w, h, View.MeasureSpec.AT_MOST);
			sb.append("  dialog");
			if (d instanceof AlertDialog) {
				ShadowAlertDialog s = shadowOf((AlertDialog) d);
				sb.append(" \"").append(s.getTitle()).append("\": \"").append(s.getMessage()).append("\"");
			}
			sb.append("\n");
			dump(dv, sb, "    ");
		}
		if (ShadowToast.getLatestToast() != null) sb.append("  toast \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
		if (png) {
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			decor.draw(c);
			if (d != null) {
				View dv = d.getWindow().getDecorView();
				// Integer centering: a 480-pixel-wide screen and a 300-pixel-wide dialog give a
				// 90-pixel offset.
				c.translate((w - dv.getWidth()) / 2, (h - dv.getHeight()) / 2);
				dv.draw(c);
			}
			// Pictures are numbered 001, 002 and on, in the order screens are taken.
			File f = new File("target/screens/" + String.format("%03d", ++shots) + ".png");
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			sb.append("  png ").append(f.getPath()).append("\n");
		}
		return sb.toString();
	}

	private String name(View v) {
		try {
			// A view whose id is not positive has no name; a failed resource lookup also gives
			// null.
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private void dump(View v, StringBuilder sb, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = name(v);
		// A list prints its total row count, then only the row children now laid out, numbered by
		// adapter position; its rows are not dumped as a tree.
		if (v instanceof AdapterView) {
			AdapterView<?> a = (AdapterView<?>) v;
			sb.append(indent).append(v.getClass().getSimpleName()).append('#').append(id).append(" [")
					.append(a.getCount()).append(" rows]\n");
			for (int k = 0; k < a.getChildCount(); k++) {
				StringBuilder row = new StringBuilder();
				texts(a.getChildAt(k), row);
				sb.append(indent).append("  row ").append(a.getFirstVisiblePosition() + k).append(':').append(row).append('\n');
			}
			return;
		}
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		// A view is printed when it has an id name or non-empty text, but its children are visited
		// either way.
		if (id != null || (text != null && text.length() > 0)) {
			sb.append(indent).append(v.getClass().getSimpleName());
			if (id != null) sb.append('#').append(id);
			if (text != null) sb.append(" \"").append(text).append('"');
			sb.append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) dump(((ViewGroup) v).getChildAt(k), sb, indent + "  ");
		}
	}

	private void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), sb);
		}
	}

	/** A shown view by its id name, or by the text it shows; the showing dialog is searched first. */
	public View find(String idOrText) {
		// The dialog, when one is showing, is searched first by id and then by text, and only
		// after that the activity below it; within one tree, an id match wins over a text match.
		View v = find(root(), idOrText, true);
		if (v == null) v = find(root(), idOrText, false);
		if (v == null && dialog() != null) {
			View decor = top().getWindow().getDecorView();
			v = find(decor, idOrText, true);
			if (v == null) v = find(decor, idOrText, false);
		}
		if (v == null) throw new IllegalArgumentException("no shown view " + idOrText);
		return v;
	}

	private View find(View v, String key, boolean byId) {
		if (v.getVisibility() != View.VISIBLE) return null;
		// A text match needs the whole shown text to be equal.
		if (byId ? key.equals(name(v)) : v instanceof TextView && key.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				View f = find(((ViewGroup) v).getChildAt(k), key, byId);
				if (f != null) return f;
			}
		}
		return null;
	}

	public void click(String idOrText) {
		View v = find(idOrText);
		// A view that is not clickable inside a list row counts as a tap on that row: the walk
		// climbs to the child directly under the AdapterView and fires an item click at its
		// position.
		for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof AdapterView && !v.isClickable()) {
				AdapterView<?> a = (AdapterView<?>) p.getParent();
				int pos = a.getPositionForView(p);
				a.performItemClick(p, pos, a.getItemIdAtPosition(pos));
				settle();
				return;
			}
		}
		while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
		// Otherwise the nearest clickable ancestor gets the click; when there is none, the topmost
		// view is clicked.
		v.performClick();
		settle();
	}

	public void item(String listId, int row) {
		AdapterView<?> a = (AdapterView<?>) find(listId);
		// row is an adapter position and must be among the laid-out children, or getChildAt gives
		// null.
		View child = a.getChildAt(row - a.getFirstVisiblePosition());
		a.performItemClick(child, row, a.getItemIdAtPosition(row));
		settle();
	}

	/** A finger's pull on a pull-to-refresh list: up from its end (the next page) or down from its top. */
	public void pull(String id, boolean up) {
		PullToRefreshListView p = (PullToRefreshListView) find(id);
		ListView l = p.getRefreshableView();
		// At most 20 scrolls of 500 pixels bring the list's end, or its top, into view before the
		// drag.
		for (int k = 0; k < 20 && (up ? l.getLastVisiblePosition() < l.getCount() - 1 : l.getFirstVisiblePosition() > 0); k++) {
			l.scrollListBy(up ? 500 : -500);
		}
		// Eleven touch points 50 pixels apart move the finger 500 pixels: from y 500 up to 0 for
		// the next page, or from 0 down to 500 to refresh.
		for (int y = 0; y <= 500; y += 50) {
			p.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, up ? 500 - y : y, 0));
		}
		p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, up ? 0 : 500, 0));
		settle();
	}

	public void type(String id, String text) {
		((TextView) find(id)).setText(text);
		settle();
	}

	public void dialogButton(String text) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			for (int b : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				TextView t = ((AlertDialog) d).getButton(b);
				if (t != null && t.getVisibility() == View.VISIBLE && text.equals(t.getText().toString())) {
					t.performClick();
					settle();
					return;
				}
			}
		}
		// When no AlertDialog button shows that text, an ordinary click by text is made, which
		// also covers custom dialog layouts.
		click(text);
	}

	public void back() {
		Dialog d = dialog();
		// Sends a down and then an up event, as a full key press, to the dialog when one is
		// showing.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent k = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
			if (d != null) d.dispatchKeyEvent(k);
			else top().dispatchKeyEvent(k);
		}
		settle();
	}

	public WebView webView(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				WebView w = webView(((ViewGroup) v).getChildAt(k));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** A page's call on the WebView's "vmobile" object, e.g. getStorage().setItem("k","v"). */
	public Object js(String call) throws Exception {
		WebView w = webView(top().getWindow().getDecorView());
		Object o = shadowOf(w).getJavascriptInterface("vmobile");
		Matcher m = Pattern.compile("(\\w+)\\(((?:\"[^\"]*\"|[^)\"])*)\\)").matcher(call);
		while (m.find()) {
			List<String> args = new ArrayList<String>();
			Matcher a = Pattern.compile("\"([^\"]*)\"|([^,\\s]+)").matcher(m.group(2));
			while (a.find()) args.add(a.group(1) != null ? a.group(1) : a.group(2));
			Method found = null;
			for (Method md : o.getClass().getMethods()) {
				if (md.getName().equals(m.group(1)) && md.getParameterTypes().length == args.size()) found = md;
			}
			if (found == null) throw new IllegalArgumentException("no method " + m.group(1));
			Object[] values = new Object[args.size()];
			for (int k = 0; k < values.length; k++) {
				Class<?> t = found.getParameterTypes()[k];
				String s = args.get(k);
				values[k] = t == int.class ? Integer.valueOf(s) : t == long.class ? Long.valueOf(s) : t == boolean.class ? Boolean.valueOf(s) : s;
			}
			o = found.invoke(o, values);
		}
		settle();
		return o;
	}

	/** One step of a step file. */
	public void step(String line) throws Exception {
		// Splits into at most three parts so that type keeps the spaces in its text; click, dialog
		// and say take everything after their keyword.
		String[] p = line.trim().split("\\s+", 3);
		switch (p[0]) {
		case "type": type(p[1], p.length > 2 ? p[2] : ""); break;
		case "click": click(line.trim().substring(6).trim()); break;
		case "item": item(p[1], Integer.parseInt(p[2])); break;
		case "pull": pull(p[1], "up".equals(p[2])); break;
		case "dialog": dialogButton(line.trim().substring(7).trim()); break;
		case "back": back(); break;
		case "activity": launch(Class.forName(p[1])); break;
		case "say": microphone(speech(line.trim().substring(4).trim())); break;
		// The quiet time is never reached, so "wait 1.5" settles for exactly 1500 ms.
		case "wait": settle(Long.MAX_VALUE, (long) (Double.parseDouble(p[1]) * 1000)); break;
		case "js":
			WebView w = webView(top().getWindow().getDecorView());
			Object r = js(line.trim().substring(3).trim());
			System.out.println("  js returned: " + r + "; page's last URL: " + shadowOf(w).getLastLoadedUrl());
			break;
		default: throw new IllegalArgumentException("unknown step " + line);
		}
	}

	/** The microphone (8000 Hz mono): the samples given, then silence, read at the real rate; counts the samples read. */
	public static AtomicInteger microphone(short[] pcm) {
		AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				// at is the read position in samples; positions past the end of pcm read as
				// silence.
				int at = fed.getAndAdd(size);
				for (int i = 0; i < size; i++) a[off + i] = at + i < pcm.length ? pcm[at + i] : 0;
				// At 8000 samples a second, 8 samples take one millisecond, so a read of 1600
				// samples sleeps 200 ms.
				sleep(size / 8);
				return size;
			}
		});
		return fed;
	}

	/** The text spoken by espeak-ng (a 22050 Hz WAV), taken down to 8000 Hz. */
	public static short[] speech(String text) throws Exception {
		File wav = File.createTempFile("speech", ".wav");
		new ProcessBuilder("espeak-ng", "-w", wav.getPath(), text).start().waitFor();
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		wav.delete();
		// In the standard WAV header the sample rate sits at byte 24, and 16-bit little-endian
		// samples start at byte 44.
		int rate = b.getInt(24);
		// The length scales the sample count by 8000 over rate: 44100 data bytes at 22050 Hz are
		// 22050 samples, giving 8000. Each output sample copies the nearest earlier input sample,
		// without filtering.
		short[] out = new short[(int) ((long) (b.limit() - 44) / 2 * 8000 / rate)];
		for (int i = 0; i < out.length; i++) out[i] = b.getShort(44 + 2 * (int) ((long) i * rate / 8000));
		return out;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller, since the exception is not rethrown.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Android lets an app that targets an SDK below 21 start a service by action alone; Robolectric
	 * refuses such intents whatever the target (robolectric.properties installs this shadow).
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			// The normal check runs only for apps targeting SDK 21 or above.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	/** Robolectric's TabHost shadow keeps the tabs to itself, off the TabWidget: the real TabHost runs instead. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Like RealTabHost, it declares no methods, so calls on a TabSpec reach the real code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The start run inside Robolectric; its settings come from main. */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run {
		@Test
		public void run() throws Exception {
			AppHost h = new AppHost();
			h.png = true;
			// With no samples, any recording the app starts reads silence from the start.
			microphone(new short[0]);
			String activity = System.getProperty("apphost.activity"), steps = System.getProperty("apphost.steps");
			if (activity != null) h.launch(Class.forName(activity));
			else h.launch();
			// The first screen is printed before any step runs.
			System.out.print(h.screen());
			if (steps == null) return;
			for (String line : Files.readAllLines(Paths.get(steps))) {
				// Blank lines and lines starting with # are skipped.
				if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
				System.out.println("> " + line.trim());
				h.step(line);
				System.out.print(h.screen());
			}
		}
	}

	/** The start command: [--activity <class>] [<step file>]. */
	public static void main(String[] args) {
		for (int k = 0; k < args.length; k++) {
			// --activity takes the next argument as the class; any other argument is the step
			// file, and the last one given wins.
			if (args[k].equals("--activity")) System.setProperty("apphost.activity", args[++k]);
			else System.setProperty("apphost.steps", new File(args[k]).getAbsolutePath());
		}
		// Runs the start as a JUnit class so RobolectricTestRunner builds the Android environment;
		// the exit code is 0 only when it passed.
		Result r = JUnitCore.runClasses(Run.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}
