/*
 * Base class for tests of the update library. Before each test it nulls every static field whose
 * type is one of the listed singleton classes. During a test, pumpService hands the startService
 * intents recorded by Robolectric to one DownloadService, which is built on first use and
 * destroyed after the test. Subclasses register the listener from controller() to collect
 * broadcasts in events, then use waitService until event finds the action they expect.
 */
package com.iflytek.update;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.Intent;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.update.business.UpdateManager;
import com.iflytek.update.business.blc.UserManager;
import com.iflytek.update.business.entity.AppConfig;
import com.iflytek.update.business.impl.DownloadController;
import com.iflytek.update.business.impl.DownloadManager;
import com.iflytek.update.business.impl.DownloadService;
import com.iflytek.update.notification.NotificationController;
import com.iflytek.update.util.system.ResouceController;

/**
 * 升级库测试基类：每个测试前清空库里的单例（它们会留住上一个测试的 Application），
 * 并把应用发出的 startService 交给一个由 Robolectric 创建的 DownloadService。
 */
public abstract class UpdateTestBase extends AppTestBase {

	protected Application app;
	private ServiceController<DownloadService> service;
	/**
	 * Grows with each delivered intent, so every onStartCommand call gets its own start id.
	 */
	private int startId;

	@Before
	public void resetLibrary() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Class<?>[] singletons = { UpdateManager.class, UserManager.class, AppConfig.class, DownloadController.class,
				DownloadManager.class, NotificationController.class, ResouceController.class };
		for (Class<?> c : singletons) {
			for (Field f : c.getDeclaredFields()) {
				// Only static fields typed as the class itself are cleared; any other static state
				// is left as it is.
				if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	@After
	public void stopService() {
		// There is nothing to destroy when no intent was ever pumped.
		if (service != null) {
			service.destroy();
		}
	}

	/** 把应用启动服务的 Intent 依次交给 DownloadService */
	protected void pumpService() {
		Intent intent;
		// getNextStartedService removes the intent it returns, so the loop ends once every
		// recorded start request, including any sent while earlier ones were handled, has been
		// delivered.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				// The service is created on the first intent and then reused, so it keeps its
				// state across calls within a test.
				service = Robolectric.buildService(DownloadService.class).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
		}
	}

	/** 已创建的 DownloadService，未创建时为 null */
	protected DownloadService service() {
		return service == null ? null : service.get();
	}

	/** 一边转交服务 Intent 一边等待条件成立 */
	protected void waitService(java.util.function.BooleanSupplier condition) {
		// Pumping before each check lets intents that the library sends while the test waits reach
		// the service.
		waitFor(() -> {
			pumpService();
			return condition.getAsBoolean();
		});
	}

	/** 应用经 DownloadController 收到的下载状态、错误与安装广播 */
	protected final java.util.List<Intent> events = new java.util.ArrayList<Intent>();

	protected DownloadController controller() {
		DownloadController c = DownloadController.getController(app);
		// The listener is registered under the key "test"; errors are recorded by their intent, so
		// event can match them by action and url like the other broadcasts.
		c.addDownloadStateListener("test", new DownloadController.OnDownloadStateListener() {
			@Override
			public void downloadStatusChanged(Intent intent) {
				events.add(intent);
			}

			@Override
			public void downloadError(int error, Intent errorIntent) {
				events.add(errorIntent);
			}

			@Override
			public void installStatusChanged(Intent intent) {
				events.add(intent);
			}
		});
		return c;
	}

	/** 收到的第一条该动作、该地址的广播，没有时为 null */
	protected Intent event(String action, String url) {
		for (Intent i : events) {
			// Only intents whose "url" extra equals the address match, so a broadcast without that
			// extra is never returned here.
			if (action.equals(i.getAction()) && url.equals(i.getStringExtra("url"))) {
				return i;
			}
		}
		return null;
	}

	protected String latestUrl() {
		// The url is built from the current server's base address, so it follows the server field.
		return server.url() + "update/download/ilaw-1.1.apk";
	}

	/** 服务器上当前的新版本文件 */
	protected byte[] serverFile() throws java.io.IOException {
		// The file is fetched over HTTP at call time, so after the served version changes it
		// returns the new content.
		try (java.io.InputStream in = new java.net.URL(latestUrl()).openStream()) {
			return in.readAllBytes();
		}
	}
}
