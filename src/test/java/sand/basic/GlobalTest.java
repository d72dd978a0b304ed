package sand.basic;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

import com.whalin.MemCached.MemCachedClient;

import tool.crypto.Crypto;

public class GlobalTest {

	static String des(String plain) throws Exception {
		Field key = Crypto.class.getDeclaredField("KEY");
		key.setAccessible(true);
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(((String) key.get(null)).getBytes(StandardCharsets.UTF_8))));
		return HexFormat.of().formatHex(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	static File regWith(String settings) throws Exception {
		File f = File.createTempFile("global", ".properties");
		Files.writeString(f.toPath(), settings);
		System.setProperty("global.config", f.getPath());
		Global.moduleMap.clear();
		Global.regdate = null;
		Global.regname = "";
		Global.reg();
		return f;
	}

	static Map attackMap() throws Exception {
		Field f = Global.class.getDeclaredField("attackMap");
		f.setAccessible(true);
		return (Map) f.get(null);
	}

	@Test
	public void regStopsAtEachCheckBeforeTheLicence() throws Exception {
		regWith("");
		assertEquals("1", Global.moduleMap.get("basic"));

		regWith("des=" + des("5,1111111111,1700000000000"));
		assertTrue(Global.moduleMap.isEmpty());
		regWith("des=not hex");
		assertTrue(Global.moduleMap.isEmpty());

		File f = regWith("des=" + des("5,1111111111,1700000000000,acme,ABCDEFGHIJKLMNOPQRST"));
		assertNull(Global.regdate);
		assertEquals("", Global.regname);
		assertTrue(Global.moduleMap.isEmpty());
		assertFalse(Files.readString(f.toPath()).contains("registed"));
	}

	@Test
	public void modulesAreGatedOnlyWhenAuthIsOn() {
		Global.moduleMap.clear();
		assertTrue(Global.isModuleActive("product"));
		Global.enableModuleAuth = true;
		try {
			Global.moduleMap.put("basic", "1");
			Global.moduleMap.put("product", "0");
			assertTrue(Global.isModuleActive("basic"));
			assertFalse(Global.isModuleActive("product"));
			assertFalse(Global.isModuleActive("kbm"));
		} finally {
			Global.enableModuleAuth = false;
		}
	}

	@Test
	public void fastHitsPastTheMaximumBlacklistTheIp() throws Exception {
		Map attackMap = attackMap();
		Global.atk_max = 3;
		try {
			Global.defAttack("10.0.0.2");
			Global.defAttack("10.0.0.2");
			for (int i = 0; i < 4; i++) {
				Global.defAttack("10.0.0.1");
				assertFalse(Global.blackList.containsKey("10.0.0.1"));
			}
			assertTrue(attackMap.get("10.0.0.1").toString().startsWith("4,"));
			Global.defAttack("10.0.0.1");
			assertTrue(Global.blackList.containsKey("10.0.0.1"));
			assertFalse(attackMap.containsKey("10.0.0.1"));
			assertTrue(attackMap.get("10.0.0.2").toString().startsWith("2,"));
			assertFalse(Global.blackList.containsKey("10.0.0.2"));
		} finally {
			Global.atk_max = 50;
		}
	}

	@Test
	public void concurrentHitsFromOneIpAreAllCounted() throws Exception {
		Map attackMap = attackMap();
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 5; j++) {
					Global.defAttack("10.0.0.3");
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertTrue(attackMap.get("10.0.0.3").toString().startsWith("40,"));
	}

	@Test
	public void exitLogsTheUserOut() {
		MockHttpSession s = new MockHttpSession();
		s.setAttribute("user", "u1");
		s.setAttribute("userInfo", "info");
		Global.sessionMap.put("u1", s);
		Global.onlineMap.put("u1", "u1");
		Global.SSoCenter.put("token1", "u1");
		assertTrue(Global.isUserOnline("u1"));
		Global.exit("u1", "token1");
		assertTrue(s.isInvalid());
		assertFalse(Global.isUserOnline("u1"));
		assertFalse(Global.sessionMap.containsKey("u1"));
		assertFalse(Global.SSoCenter.containsKey("token1"));

		MockHttpSession gone = new MockHttpSession();
		gone.invalidate();
		Global.sessionMap.put("u2", gone);
		Global.onlineMap.put("u2", "u2");
		Global.exit("u2", "token2");
		assertFalse(Global.isUserOnline("u2"));
		assertFalse(Global.sessionMap.containsKey("u2"));
	}

	@Test
	public void poolsReachTheNamedMemcachedServers() {
		String key = "global-test-" + System.nanoTime();
		Global.init(new String[] { "127.0.0.1:11211" });
		MemCachedClient erp = new MemCachedClient("erp");
		assertTrue(erp.set(key, "v"));
		assertEquals("v", erp.get(key));
		Global.resetServer("127.0.0.1:11311");
		assertArrayEquals(new String[] { "127.0.0.1:11311" }, Global.servers);
		assertNull(erp.get(key));
		assertTrue(erp.set(key, "w"));
		assertEquals("w", erp.get(key));
		Global.shutdown();
		assertFalse(Global.pool.isInitialized());

		Global.sessionservers = new String[] { "127.0.0.1:11311" };
		Global.initSession();
		MemCachedClient session = new MemCachedClient("session");
		assertEquals("w", session.get(key));
		Global.shutdownSession();
		assertFalse(Global.sessionpool.isInitialized());
	}
}
