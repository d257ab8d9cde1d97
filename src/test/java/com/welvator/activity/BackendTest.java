package com.welvator.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.welvator.bean.Login_Result;
import com.welvator.net.NetConst;
import com.welvator.util.MD5;
import com.welvator.util.Staticc;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.BackendServer;

/** Runs the screens against the backend stand-in from stubs/ on 127.0.0.1:8088. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

	static final File DATA = new File("stubs/backend/data.json");

	static final String MAIN = "http://127.0.0.1:8088/";

	static HttpServer backend;

	private static final AtomicInteger RUNNING = new AtomicInteger();

	/** Starts the stand-in, unless one started from the README already listens on its port. */
	@BeforeClass
	public static void startBackend() throws IOException {
		try {
			backend = BackendServer.start(8088, DATA);
		} catch (BindException e) {
			backend = null;
		}
	}

	@AfterClass
	public static void stopBackend() {
		if (backend != null) {
			backend.stop(0);
		}
	}

	@Before
	public void resetSession() {
		Staticc.server = null;
		Staticc.account = null;
		NetConst.ServerIP = MAIN;
		// Network tasks still run on real threads; this only counts them so a test can wait.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			RUNNING.incrementAndGet();
			new Thread(() -> {
				try {
					r.run();
				} finally {
					RUNNING.decrementAndGet();
				}
			}).start();
		});
	}

	/** Waits for the running network tasks and delivers their results on the main thread. */
	static void settle() {
		waitFor(() -> RUNNING.get() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Clicks the view that shows text, as a user taps a row or button with no id. */
	static void click(View root, String text) {
		View v = find(root, text);
		assertTrue("no view shows " + text, v != null && v.performClick());
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Logs in to the stand-in as LoginActivity does, leaving the session in Staticc. */
	static void logIn(String loginId, String pwd) throws IOException {
		String answer = new String(new URL(MAIN + "KDBLogin?code=1001&LoginID=" + loginId + "&pwd=" + MD5.encrypt(pwd))
		        .openStream().readAllBytes(), StandardCharsets.UTF_8);
		Staticc.account = JSON.parseObject(answer, Login_Result.class).Value;
		Staticc.server = JSON.parseObject(JSON.parseObject(Files.readString(DATA.toPath()))
		        .getJSONArray("enterprises").getString(0), com.welvator.bean.Server.class);
	}

	/** A second stand-in on port 8089 whose app versions are the given JSON; ServerIP points at it. */
	static HttpServer backendWithVersions(String versions) throws IOException {
		JSONObject data = JSON.parseObject(Files.readString(DATA.toPath()));
		data.put("versions", JSON.parseObject(versions));
		File file = File.createTempFile("data", ".json");
		Files.writeString(file.toPath(), data.toJSONString());
		NetConst.ServerIP = "http://127.0.0.1:8089/";
		return BackendServer.start(8089, file);
	}
}
