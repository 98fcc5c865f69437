/*
 * The app's start command, not a test. It runs the app in its host here, Robolectric, against the stand-in API
 * server: launches the manifest's launcher activity and plays the system's part (runs the services the app starts,
 * starts the activities it asks for, delivers their results and the broadcasts) until the app rests, then prints
 * the visible texts of the screen and writes a screenshot under target/appstart/. Optional steps act as a user's
 * hands, separated by ';': tap:TEXT (or tap:@ID), type:ID=TEXT, drawer, back, allow or deny to answer a permission
 * request, scroll (the shown list down by two thirds of its height), swipe:TEXT (drags the swipe row showing TEXT
 * open) and pull (pulls the shown pull-to-refresh layout down).
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="tap:UK"
 */
package appstart;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubserver.StubApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** An activity on the back stack, with the request that started it. */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
	}

	private final Deque<Entry> stack = new ArrayDeque<>();
	private ShadowActivity.IntentForResult permissionRequest;
	private Context app;

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The native graphics library looks its Java classes up once, on its first decode, and its buffer and file
		// classes on the first use of a buffer: that must be on this thread, as the app's image threads can't find them.
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size()).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		StubApiServer.start();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		settle();
		show(0);
		int n = 1;
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty()) continue;
			if (stack.isEmpty()) break;
			System.out.println("== step " + n + ": " + step.trim());
			act(step.trim());
			settle();
			show(n++);
		}
	}

	private void launch(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Entry previous = stack.peek();
		if (previous != null) previous.controller.pause();
		Entry entry = new Entry();
		entry.intent = intent;
		entry.requestCode = requestCode;
		entry.controller = Robolectric.buildActivity(cls, intent).setup();
		stack.push(entry);
		if (previous != null && !previous.controller.get().isFinishing()) previous.controller.stop();
	}

	/** Plays the system's part until nothing is left to do. */
	private void settle() throws Exception {
		for (int quiet = 0, round = 0; quiet < 3 && round < 300; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				runService(service);
				busy = true;
			}
			ShadowActivity.IntentForResult started;
			while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
				if (started.intent.getComponent() != null) {
					launch(started.intent, started.requestCode);
				} else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
					permissionRequest = started;
					System.out.println("== the app asks for permissions: answer with the step allow or deny");
				} else {
					System.out.println("== the app asks another app for: " + started.intent.toUri(0));
				}
				busy = true;
			}
			Entry entry = stack.peek();
			if (entry != null && entry.controller.get().isFinishing()) {
				stack.pop();
				Activity finished = entry.controller.get();
				entry.controller.pause().stop().destroy();
				Entry below = stack.peek();
				if (below == null) break;
				if (entry.requestCode >= 0) {
					shadowOf(below.controller.get()).receiveResult(entry.intent,
							shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
				}
				// The activity below is resumed only after the finished one is stopped and
				// destroyed, whereas Android resumes it before stopping the finished one.
				below.controller.restart().resume();
				busy = true;
			}
			// background work such as image downloads posts back to the main thread
			quiet = busy ? 0 : quiet + 1;
			if (!busy) Thread.sleep(100);
		}
	}

	private void runService(Intent intent) throws Exception {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
		} else {
			// Each started service is created and given start id 1 and flags 0, and nothing here
			// stops or destroys it, whereas Android gives every start of a running service a new
			// start id.
			Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
		}
	}

	private Activity top() {
		return stack.peek().controller.get();
	}

	private List<View> screens() {
		List<View> roots = new ArrayList<>();
		if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
		return roots;
	}

	private void show(int n) throws Exception {
		if (stack.isEmpty()) {
			System.out.println("== the app has finished");
			return;
		}
		System.out.println("== screen " + n + ": " + top().getClass().getSimpleName());
		for (View root : screens()) print(root);
		View decor = top().getWindow().getDecorView();
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// a dialog's window is drawn dimmed over the screen, in its middle
		List<View> roots = screens();
		if (roots.size() > 1) {
			View dialog = roots.get(1);
			canvas.drawColor(0x99000000);
			canvas.translate((decor.getWidth() - dialog.getWidth()) / 2f, (decor.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		File file = new File(System.getProperty("appstart.dir", "target/appstart"), "screen-" + n + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file.getAbsolutePath());
	}

	private void print(View view) {
		if (!view.isShown()) return;
		// the host draws no web pages: the address stands in for the page
		if (view instanceof android.webkit.WebView) System.out.println("  [web page: " + ((android.webkit.WebView) view).getUrl() + "]");
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (view instanceof EditText) {
				System.out.println("  [" + idName(view) + ": " + text.getHint() + "]");
			}
			// a field's error shows in a popup beside it
			if (text.getError() != null) System.out.println("  [error at " + idName(view) + ": " + text.getError() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}

	private String idName(View view) {
		return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
	}

	private View find(View view, String text, String id) {
		if (!view.isShown()) return null;
		if (text != null && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (id != null && view.getId() != View.NO_ID && id.equals(idName(view))) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, id);
				if (found != null) return found;
			}
		}
		return null;
	}

	private View find(String text, String id) {
		List<View> roots = screens();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View found = find(roots.get(i), text, id);
			if (found != null) return found;
		}
		throw new IllegalArgumentException("nothing on the screen shows " + (text != null ? text : id));
	}

	private void act(String step) throws Exception {
		if (step.startsWith("tap:")) {
			String what = step.substring(4);
			// tap:@ID taps a view without text, such as an image, by its resource id
			tap(what.startsWith("@") ? find(null, what.substring(1)) : find(what, null));
		} else if (step.startsWith("type:")) {
			String[] field = step.substring(5).split("=", 2);
			((EditText) find(null, field[0])).setText(field[1]);
		} else if (step.equals("drawer")) {
			View drawer = findByClass(top().getWindow().getDecorView(), "DrawerLayout");
			drawer.getClass().getMethod("openDrawer", int.class).invoke(drawer, android.view.Gravity.START);
		} else if ((step.equals("allow") || step.equals("deny")) && permissionRequest != null) {
			String[] permissions = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			int[] results = new int[permissions.length];
			if (step.equals("allow")) {
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
				// the device knows where it is: central London
				android.location.Location here = new android.location.Location("gps");
				here.setLatitude(51.5074);
				here.setLongitude(-0.1278);
				here.setTime(System.currentTimeMillis());
				shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
			} else {
				// The results start as zeros, which is PERMISSION_GRANTED, so allow grants every
				// permission asked for. Unlike Android's dialog, one answer here covers all of
				// them.
				java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
			}
			// the system's permission dialog covers the activity: it pauses, gets the answer, resumes
			stack.peek().controller.pause();
			top().onRequestPermissionsResult(permissionRequest.requestCode, permissions, results);
			stack.peek().controller.resume();
			permissionRequest = null;
		} else if (step.equals("back")) {
			top().onBackPressed();
		} else if (step.equals("scroll")) {
			View list = findByClass(top().getWindow().getDecorView(), "AbsListView");
			((android.widget.AbsListView) list).scrollListBy(list.getHeight() * 2 / 3);
		} else if (step.equals("pull")) {
			View layout = findByClass(top().getWindow().getDecorView(), "SwipeRefreshLayout");
			// a finger pulls the shown refresh layout down from its top
			float x = layout.getWidth() / 2f;
			layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
			for (float y : new float[] {layout.getHeight() / 4f, layout.getHeight() / 2f}) {
				layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
			}
			layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, layout.getHeight() / 2f, 0));
		} else if (step.startsWith("swipe:")) {
			View row = find(step.substring(6), null);
			while (!row.getClass().getSimpleName().equals("SwipeLayout")) row = (View) row.getParent();
			// a finger drags the row from its right edge to its left edge
			float y = row.getHeight() / 2f, right = row.getWidth() - 1;
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
				row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? right : 1, y, 0));
			}
		} else {
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	private void tap(View view) {
		for (View child = view; child != null; ) {
			Object parent = child.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				return;
			}
			if (child.isClickable()) {
				child.performClick();
				return;
			}
			child = parent instanceof View ? (View) parent : null;
		}
		view.performClick();
	}

	private View findByClass(View view, String name) {
		if (!view.isShown()) return null;
		for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) if (c.getSimpleName().equals(name)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByClass(((ViewGroup) view).getChildAt(i), name);
				if (found != null) return found;
			}
		}
		return null;
	}
}
