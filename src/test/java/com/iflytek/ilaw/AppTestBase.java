/*
 * Starts a fresh StubServer before each test, ahead of any subclass @Before, and offers a polling
 * helper for asynchronous results.
 */
package com.iflytek.ilaw;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import com.iflytek.stub.StubServer;

/** 测试基类：每个测试前重置替身服务器的数据，并提供等待主线程回调的方法 */
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
	}

	/** 让主线程消息循环运行，直到条件成立（最多 10 秒） */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 10 ms, draining main-looper tasks each time, and fails after 10 s of
		// wall-clock time; the final idle runs callbacks queued by the step that met the
		// condition.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
