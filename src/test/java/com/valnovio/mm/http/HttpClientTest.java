/*
 * Checks the HTTP layer against a server started before each test and stopped after it: how
 * request parameters become one DES-encrypted packet, the callback order for success and for each
 * kind of failure, and that cancelling by context silences only that context's requests. Requests
 * go through MmClientApi or AsyncHttpClient with a parser and a Recorder. The parser runs on a
 * worker thread, and the Recorder collects callbacks until finish arrives, which await polls for
 * through AppTestSupport.waitFor.
 */
package com.valnovio.mm.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.valnovio.mm.AppTestSupport;
import com.valnovio.mm.config.MmConfig;
import com.valnovio.mm.exception.ParseException;
import com.valnovio.mm.parser.BalanceRateParser;
import com.valnovio.mm.parser.IParser;
import com.valnovio.mm.parser.UserParser;
import com.valnovio.mm.security.SecurityManager;
import com.valnovio.mm.type.GlobalObject;
import com.valnovio.mm.type.IType;
import com.valnovio.mm.type.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** The request packet, the callback order and cancelling, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

	/**
	 * The login body for every request; the non-ASCII platform id checks that the packet is built
	 * from UTF-8 bytes and decodes to the same text.
	 */
	private static final String LOGIN = "{\"platform_id\":\"qq-中文\",\"platform_type\":\"0\"}";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		AppTestSupport.stopServer();
	}

	/** Callbacks as they come. */
	private static class Recorder extends AsyncHttpResponseHandler {
		/**
		 * Each callback appends a marker, failures with their message text, so a whole run
		 * compares to one expected list; error and result keep the values last passed.
		 */
		final List<String> events = new ArrayList<String>();
		Throwable error;
		IType result;

		@Override
		public void onStart() {
			events.add("start");
		}

		@Override
		public void onSuccess(IType content) {
			events.add("success");
			result = content;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			events.add("failure:" + content);
			this.error = error;
		}

		@Override
		public void onFinish() {
			events.add("finish");
		}

		/**
		 * await waits on this, so finish has to be the last callback for the other events to be in
		 * place when the checks run.
		 */
		boolean finished() {
			return events.contains("finish");
		}
	}

	/**
	 * The JSON goes under the single field param, which MmClientApi turns into the encrypted
	 * packet.
	 */
	private static RequestParams param(String json) {
		RequestParams params = new RequestParams();
		params.put("param", json);
		return params;
	}

	/**
	 * Blocks until the handler has seen finish, since callbacks arrive after post has returned.
	 */
	private static Recorder await(Recorder recorder) {
		AppTestSupport.waitFor(() -> recorder.finished());
		return recorder;
	}

	@Test
	public void thePacketIsTheDesOfTheJsonAndTheServerReadsIt() throws Exception {
		// The packet must fit in one form value, so its Base64 text carries no line breaks;
		// decrypting it with the JDK's DES/ECB/PKCS5Padding and the same key gives back the exact
		// JSON.
		String packet = SecurityManager.encodeDes(GlobalObject.desKey, LOGIN);
		assertFalse("one form field, no line breaks", packet.contains("\n"));
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(GlobalObject.desKey.getBytes("UTF-8"))));
		assertEquals(LOGIN, new String(des.doFinal(Base64.getDecoder().decode(packet)), "UTF-8"));

		// Each login runs start, success, finish in that order, and a second login with the same
		// platform id returns the same non-empty userId.
		Recorder first = new Recorder();
		MmClientApi.post(app, "user/login.do", param(LOGIN), new UserParser(), first);
		assertEquals(Arrays.asList("start", "success", "finish"), await(first).events);
		String userId = ((User) first.result).userId;
		assertFalse(userId.isEmpty());
		Recorder again = new Recorder();
		MmClientApi.post(app, "user/login.do", param(LOGIN), new UserParser(), again);
		assertEquals("the same platform id is the same user", userId, ((User) await(again).result).userId);

		// several parameters: all their values, in order, make the one packet; none is left in plain
		RequestParams split = new RequestParams();
		// The JSON is cut into three values; encrySendData joins them in insertion order and
		// replaces every field with one PACKET field, so the result equals the packet of the whole
		// JSON.
		split.put("head", LOGIN.substring(0, 10));
		split.put("middle", LOGIN.substring(10, 30));
		split.put("tail", LOGIN.substring(30));
		MmClientApi.encrySendData(split);
		assertEquals("PACKET=" + packet, split.toString());
	}

	@Test
	public void failuresReachOnFailureBetweenStartAndFinish() throws Exception {
		// a failure code from the server (packet under another key): the parser's ParseException
		RequestParams wrongKey = new RequestParams();
		// The server refuses a packet under a different key; UserParser turns the reply into a
		// ParseException with code 602, whose message reaches onFailure.
		wrongKey.put("PACKET", SecurityManager.encodeDes("22222222", LOGIN));
		Recorder refused = new Recorder();
		new AsyncHttpClient().post(app, MmClientApi.getAbsoluteUrl("user/login.do"), wrongKey, new UserParser(), refused);
		assertEquals(Arrays.asList("start", "failure:参数解密失败", "finish"), await(refused).events);
		assertEquals(602, ((ParseException) refused.error).getExceptionCode());

		// a reply that is no JSON
		Recorder html = new Recorder();
		// An HTML page is not JSON, so parsing fails with code 601 and the parse-error message.
		MmClientApi.getExtr(app, MmConfig.BASE_URL + "message/1.html", new RequestParams(), new UserParser(), html);
		assertEquals(Arrays.asList("start", "failure:数据解析异常", "finish"), await(html).events);
		assertEquals(601, ((ParseException) html.error).getExceptionCode());

		// a reply without what the parser needs (BalanceRateParser wants data.rate)
		Recorder missing = new Recorder();
		MmClientApi.post(app, "user/login.do", param(LOGIN), new BalanceRateParser(), missing);
		assertEquals(Arrays.asList("start", "failure:数据解析异常", "finish"), await(missing).events);

		// no server
		AppTestSupport.stopServer();
		// With the server down, the failure text depends on the connection error, so only the
		// count and the failure's middle place are checked.
		Recorder down = new Recorder();
		MmClientApi.post(app, "user/login.do", param(LOGIN), new UserParser(), down);
		await(down);
		assertEquals(3, down.events.size());
		assertTrue(down.events.get(1), down.events.get(1).startsWith("failure:"));
	}

	/** A parser that holds the worker thread until released. */
	private static class HeldParser implements IParser<IType> {
		/**
		 * entered tells the test the worker is inside parse, and release lets it go; the 15-second
		 * bound ends a stuck run.
		 */
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		volatile Thread worker;
		volatile boolean returned;

		@Override
		public IType parse(String jsonString) {
			// Kept so done() can see when this thread has gone back to waiting.
			worker = Thread.currentThread();
			entered.countDown();
			try {
				release.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// cancelRequests(context, true) interrupts
			}
			returned = true;
			return new User();
		}

		/** Returned and back in the pool, its result posted. */
		boolean done() {
			// TIMED_WAITING after returned is taken as the worker idle again, its result already
			// posted to the main looper.
			return returned && worker.getState() == Thread.State.TIMED_WAITING;
		}
	}

	@Test
	public void cancelRequestsSilencesThatContextOnly() throws Exception {
		// Two contexts on one application keep the requests apart, since cancel works per context.
		ContextWrapper screenA = new ContextWrapper(app);
		ContextWrapper screenB = new ContextWrapper(app);
		HeldParser heldA = new HeldParser();
		HeldParser heldB = new HeldParser();
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		MmClientApi.post(screenA, "user/login.do", param(LOGIN), heldA, a);
		MmClientApi.post(screenB, "user/login.do", param(LOGIN), heldB, b);
		// Both workers are held in parse before the cancel, so neither request has finished.
		assertTrue(heldA.entered.await(15, TimeUnit.SECONDS) && heldB.entered.await(15, TimeUnit.SECONDS));

		// Cancelling A with true interrupts its held parser; B is then released, and the main
		// looper is drained so every posted callback is delivered before the checks.
		MmClientApi.cancel(screenA, true);
		heldB.release.countDown();
		AppTestSupport.waitFor(() -> b.finished() && heldA.done());
		ShadowLooper.idleMainLooper();

		// A reports nothing, not even start or finish, while B runs its full sequence.
		assertEquals(new ArrayList<String>(), a.events);
		assertEquals(Arrays.asList("start", "success", "finish"), b.events);
	}
}
