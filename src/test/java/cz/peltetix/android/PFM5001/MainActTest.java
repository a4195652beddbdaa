/*
 * Checks that the main screen shows its version and that each button starts its screen, with
 * Projects and Records held back until the storage permission is granted.
 */
package cz.peltetix.android.PFM5001;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own MainAct.
	 */
	MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();

	void opens(int button, Class<?> screen) {
		Host.click(main, button);
		// getNextStartedActivity also takes the intent off the queue, so each call to opens sees
		// only the screen its own click started.
		assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsVersionAndOpensEveryScreen() {
		assertEquals("Version 21.0.0", Host.text(main, R.id.textVersion));
		opens(R.id.buttonMeasure, MeasureAct.class);
		opens(R.id.buttonMeasureProportional, MeasureProportionalAct.class);
		opens(R.id.buttonCalculations, CalculationsAct.class);
		opens(R.id.buttonSettings, PreferenceAct.class);
		opens(R.id.buttonSignalOnRouters, SignalOnRoutersAct.class);
	}

	@Test
	public void projectsAndRecordsWaitForTheStoragePermission() {
		String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		Host.click(main, R.id.buttonProjects);
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(MainAct.CONTINUE_WITH_PROJECTS, request.requestCode);
		// The permission request is recorded as a started activity; taking it off the queue here
		// leaves the check after the denial to see only what the refusal itself starts.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		main.onRequestPermissionsResult(request.requestCode, asked,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(main).getNextStartedActivity());

		// Granting the permissions in the application as well lets a later permission check pass,
		// so the Records button afterwards opens its screen with one click.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		main.onRequestPermissionsResult(request.requestCode, asked,
				new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(ProjectsAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		opens(R.id.buttonRecords, RecordsAct.class);
	}
}
