/*
 * Reads the MIDlet's application attributes into static fields that decide whether a buy entry
 * appears in the menu, whether exit offers it, and whether the build runs as a demo.
 * readAppProperties sets demoEnabled, which loadBuyUrl reads later when it picks a fallback label.
 * loadBuyUrl clears every buy flag when the language-specific URL attribute is empty.
 */
import javax.microedition.midlet.MIDlet;

public final class AppInfo extends GameBase {

	static String appName;
	static String versionLabel;
	static String demoValue;
	static boolean demoEnabled = true;
	static boolean menuEnabled = true;
	static String labelText;
	static boolean buyMenu = false;
	static boolean exitFlag = false;
	static String buyUrl;

	public static boolean touchMode = false;

	public static final boolean debugEnabled = false;
	static boolean tallScreen = true;

	static void readAppProperties() {
		String vendor = readProperty("MIDlet-Vendor");
		appName = readProperty("MIDlet-Name");
		versionLabel = new StringBuffer().append("v").append(readProperty("MIDlet-Version")).toString();
		MainGameCanvas.loadStatus = getLoadStatus();

		// The buy setup is matched by substring on lower-cased text, so a value such as
		// "Menu,Exit" sets buyMenu, menuEnabled and exitFlag together; a missing attribute reads
		// as "" and clears all three.
		String setting = readProperty("C2M-BuySetup");
		setting = setting.toLowerCase();

		if (setting.indexOf("menu") != -1) {
			buyMenu = true;
			menuEnabled = true;
		} else {
			buyMenu = false;
			menuEnabled = false;
		}

		if (setting.indexOf("exit") != -1) {
			exitFlag = true;
		} else {
			exitFlag = false;
		}

		demoValue = readProperty("C2M-Demo");
		// Demo stays on unless the trimmed value hashes to this one fixed constant. In demo mode
		// the buy menu is forced off and exit stays flagged, overriding the setup above.
		if (demoValue.trim().hashCode() == -66231968) {
			demoEnabled = false;
		}

		if (demoEnabled) {
			buyMenu = false;
			exitFlag = true;
		}

		String platform = System.getProperty("microedition.platform");
		if (platform != null) {
			platform = platform.toUpperCase();
		}

		System.out.println("platform = " + platform);
		if (platform != null) {
			if (platform.indexOf("JAVASDK") >= 0) {
				platformSetting = 56;
			}
		}
	}

	static void loadBuyUrl(int urlId) {
		buyUrl = readProperty(new StringBuffer().append("C2M-URL-").append(languages[urlId]).toString());
		if (buyUrl.length() == 0) {
			buyMenu = false;
			exitFlag = false;
			menuEnabled = false;
		}
		labelText = readUnicodeProperty(new StringBuffer().append("C2M-Label-").append(languages[urlId]).toString());
		if (labelText == null) {
			labelText = getText(demoEnabled ? 22 : 21);
		}
	}

	/**
	 * Never returns null: a missing attribute, or any exception while reading it, yields "", so
	 * callers can call string methods on the result directly.
	 */
	private static String readProperty(String key) {
		try {
			String val = ((MIDlet) BoxALMidlet.instance).getAppProperty(key);
			if (val == null) {
				val = "";
			}
			return val;
		} catch (Exception ex) {
			String str = new StringBuffer().append("loadAppProperties()").append(ex).toString();
			return "";
		}
	}

	private static String readUnicodeProperty(String key) {
		String str = readProperty(key);
		if (str != null && str.length() > 0) {
			if (str.indexOf("\\u") >= 0) {
				StringBuffer sb = new StringBuffer(str);
				int i = 0;
				char buf[] = new char[4];
				do {
					if (sb.charAt(i++) != '\\' || sb.charAt(i) != 'u') {
						continue;
					}
					// i already points past the backslash, so the backslash at i - 1 takes the
					// decoded character and the 'u' plus its four digits are deleted.
					sb.getChars(i + 1, i + 5, buf, 0);
					sb.setCharAt(i - 1, (char) Integer.parseInt(new String(buf), 16));
					sb.delete(i, i + 5);
				} while (i < sb.length());
				str = sb.toString();
			}
			if (str.length() > 16) {
				str = str.substring(0, 16);
			}
			return str;
		}
		return null;
	}

}
