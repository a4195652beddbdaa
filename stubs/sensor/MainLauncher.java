package sensor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.peltetix.android.PFM5001.DeviceListActivity;
import cz.peltetix.android.PFM5001.MeasureAct;
import cz.peltetix.android.PFM5001.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as Android does from its launcher entry, with the sensor
 * stand-in paired. It prints what the main menu shows and draws it into target/main.png, then taps
 * Measure, picks the sensor, and prints and draws the first measurement (target/measure.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainLauncher {
	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		SensorStandIn sensor = SensorStandIn.pair();
		sensor.pressure[0] = 12000;
		sensor.temperature[0] = 55.0;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().visible().get();
		show(main, "target/main.png");

		main.findViewById(R.id.buttonMeasure).performClick();
		Activity measure = Robolectric.buildActivity(MeasureAct.class, shadowOf(main).getNextStartedActivity()).setup().visible().get();
		Intent pick = shadowOf(measure).getNextStartedActivity();
		Activity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(0);
		shadowOf(measure).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		TextView status = (TextView) measure.findViewById(R.id.textStatus);
		for (int i = 0; i < 2000 && !status.getText().toString().contains(measure.getString(R.string.power)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(3);
		}
		show(measure, "target/measure.png");
	}

	static void show(Activity activity, String png) throws IOException {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("(picture: " + png + ")");
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
