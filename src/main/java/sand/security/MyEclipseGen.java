package sand.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Serial for a registered name: the upper-case hex SHA-256 digest of the type and the name.
 */
public class MyEclipseGen {
	public static String getSerial(String name, String type) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().withUpperCase().formatHex(md.digest((type + ":" + name).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
