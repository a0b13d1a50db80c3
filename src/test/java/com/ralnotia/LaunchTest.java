/*
 * Checks that the app's launcher intent names LoginActivity and that the started sign-in screen
 * shows both third-party sign-in buttons with their labels.
 */
package com.ralnotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.ralnotia.tab.R;
import com.ralnotia.tab.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

	@Test
	public void launcherIntentOpensLoginWithWeiboAndQqButtons() {
		// The package manager builds this intent from the manifest's launcher activity, so the
		// check covers the manifest entry too.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		Button weibo = (Button) login.findViewById(R.id.btn_weibo_login);
		Button qq = (Button) login.findViewById(R.id.btn_qq_login);
		assertTrue(weibo.isShown() && qq.isShown());
		assertEquals("Weibo", weibo.getText().toString());
		assertEquals("QQ", qq.getText().toString());
	}
}
