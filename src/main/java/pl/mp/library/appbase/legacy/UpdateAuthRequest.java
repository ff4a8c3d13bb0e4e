/*
 * Holds the values sent in an authorization request: the caller's credentials and codes, plus
 * device data read at construction. The device data is screen size, sanitized device names, a
 * hardware hash and a numeric version string. The hardware hash is computed once and stored in
 * AppData; later requests reuse the stored hash.
 */
package pl.mp.library.appbase.legacy;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.mp.library.appbase.kotlin.AppData;

import timber.log.Timber;

public class UpdateAuthRequest implements Serializable {
	private String login;
	private String pass;
	private String token;
	private String licence_type;
	private String app_code;
	private String hw;
	private final String screenSize;
	private final String device;

	public UpdateAuthRequest(Context ctx, String login, String pass, String token, String licence_type, String app_code) {
		this.login = login;
		this.pass = pass;
		this.token = token;
		this.licence_type = licence_type;
		this.app_code = app_code;
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Pixel width times height, for example "1080x1920".
		this.screenSize = metrics.widthPixels + "x" + metrics.heightPixels;
		this.device = Tools.convertToAsciiAlphaNational(Build.DEVICE) + "#"
				+ Tools.convertToAsciiAlphaNational(Build.DISPLAY);
		// Must run after login is assigned, since the hash may be built from it.
		this.hw = generateHw(login);
		this.appVersion = generateAppVersion(ctx);
	}

	public static String generateHw(String login) {
		// A stored hash is returned as is, so login only affects the first computation.
		String savedHardwareNo = AppData.INSTANCE.getHardwareNo();
		if (savedHardwareNo.isEmpty()) {
			String hardwareNo = String.format("%s,%s,%s,%s,%s", login, Build.BRAND, Build.DEVICE, Build.MODEL, Build.PRODUCT);
			return saveHw(hardwareNo);
		} else {
			return savedHardwareNo;
		}
	}

	/**
	 * Hashes the comma-joined device text with SHA-256, saves the hex result to AppData and
	 * returns it.
	 */
	public static String saveHw(String hardwareNo) {
		Timber.i(hardwareNo);
		byte[] dt = hardwareNo.getBytes();

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		digest.update(dt);

		String sha256 = HexEncoder.encode(digest.digest());
		AppData.INSTANCE.setHardwareNo(sha256);
		return sha256;
	}

	public String getLogin() {
		return login;
	}

	public String getPass() {
		return pass;
	}

	public String getToken() {
		return token;
	}

	public String getLicenceType() {
		return licence_type;
	}

	public String getAppCode() {
		return app_code;
	}

	public String getHw() {
		return hw;
	}

	public String getScreenSize() {
		return screenSize;
	}

	public String getDevice() {
		return device;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * Final, so it is assigned exactly once, in the constructor, by generateAppVersion.
	 */
	private final String appVersion;

	/**
	 * Turns a three-part version into digits: major + minor + "0" + patch + "0". For example,
	 * "3.1.2" gives "31020" and "3.0.0" gives "30000". A version with any other number of parts
	 * throws NumberFormatException.
	 */
	private String generateAppVersion(Context ctx) {
		String versionName = null;
		try {
			versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			// This package always reports a fixed version.
			if (ctx.getPackageName().startsWith("com.bribenex.mcmtextbook")) {
				versionName="3.0.0";
			}
		} catch (PackageManager.NameNotFoundException e) {
			Timber.e(e);
		}

		String[] versionStrings = versionName.split("\\.");
		if (versionStrings.length != 3) {
			throw new NumberFormatException("Unexpected application version.");
		}
		String convertedVersion = versionStrings[0] + versionStrings[1] + "0" + versionStrings[2] + "0";

		// Throws NumberFormatException if the version is not numeric.
		Integer.parseInt(convertedVersion);
		return convertedVersion;
	}
}
