/*
 * Steps Robolectric's paused main looper to check when ADAD.GoGoGo starts FxService and that the
 * stop call stops it, reading the started and stopped service intents from the shadow application.
 */
package com.garrolor.aidujar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.iflytek.ilaw.AppTestBase;

/** 广告服务：GoGoGo 十秒后启动 FxService，stopWNService 停止它 */
@RunWith(RobolectricTestRunner.class)
public class ADADTest extends AppTestBase {

	@Test
	public void goGoGoStartsServiceAfterTenSecondsAndStopStopsIt() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		ADAD.GoGoGo(app);
		// Advancing 9999 ms, one short of ten seconds, must start nothing yet; the following 1 ms
		// crosses the boundary.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertNull(shadowApp.getNextStartedService());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Intent started = shadowApp.getNextStartedService();
		assertEquals(FxService.class.getName(), started.getComponent().getClassName());
		// A null second poll shows the service was started exactly once.
		assertNull(shadowApp.getNextStartedService());

		ADAD.stopWNService();
		Intent stopped = shadowApp.getNextStoppedService();
		assertEquals(FxService.class.getName(), stopped.getComponent().getClassName());
	}
}
