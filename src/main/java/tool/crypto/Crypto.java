package tool.crypto;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.log4j.Logger;

/**
 * DES (ECB, PKCS5 padding) under the class's own key; cipher text is written in hex.
 */
public class Crypto {
	static Logger logger = Logger.getLogger(Crypto.class);
	private static final String KEY = "sandbase";

	/**
	 * Gives "" when the text is not hex or does not decrypt under the key.
	 */
	public String deDes(String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
			return new String(cipher.doFinal(HexFormat.of().parseHex(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.warn("cannot decrypt: " + e);
			return "";
		}
	}
}
