/*
 * Static, lazily filled caches for device identifiers, a channel id and app storage directories.
 * The channel id is read from SharedPreferences first, and otherwise from the Base64 first line of
 * a config asset, decrypted with CipherUtils and cryptoKey, then saved back to the preferences.
 * The same decoding reads the channel from the APK of another installed package. The device id can
 * be encrypted with the same key and Base64-encoded. The directory getters build paths under the
 * external downloads or cache directory, fall back to internal storage, and recreate the directory
 * on every call.
 */
package com.brivovia.payment.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DeviceHelper {

	/**
	 * Cached per process; the value persisted in the preferences stays fixed across launches.
	 */
	private static String uuid;
	/**
	 * Guarded by channelLock. Once set, including to "unknown", it is never reloaded within the
	 * process.
	 */
	private static String channelId;
	private static String deviceId;
	private static String subscriberId;
	private static String networkCountryIso;
	private static String encodedDeviceId;
	private static final int cipherMode = CipherUtils.MODE_FRAMED;
	private static File apksDir;
	private static File imagesDir;
	private static File favImagesDir;
	private static File webImagesDir;
	private static File packetImagesDir;
	private static File upgradeDir;
	// Cipher key (placeholder value)
	static int cryptoKey[] = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Makes the check-then-load in getChannelId run on one thread at a time, so the asset is
	 * decoded at most once while no value is cached.
	 */
	private static final Object channelLock = new Object();
	/**
	 * Serializes the in-place decryption of config lines in getChannelId and readChannelFromApk;
	 * getDecryptBounds locks on the class instead.
	 */
	private static final Object configLock = new Object();

	/**
	 * Puts the decimal form of i in front of s, e.g. (3, "ab") gives "3ab".
	 */
	public static String concatPrefix(int i, String s) {
		return i + s;
	}

	/**
	 * Shares the "shared_channel_id" preferences file with the channel id, under its own key.
	 */
	public static String getUuid(Context context) {
		if (uuid == null) {
			SharedPreferences sp = context.getSharedPreferences("shared_channel_id",
							Context.MODE_PRIVATE);
			uuid = getOrCreateUuid(sp);
		}
		return uuid;
	}

	/**
	 * Returns "unknown" when the package is not installed or no channel can be read from its APK.
	 */
	public static String getPackageApkChannel(Context context, String pkgName) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(pkgName, 0);
		} catch (Exception e) {
		}

		if (null == ai) {
			return "unknown";
		} else {
			File file = new File(ai.sourceDir);
			String channelId = readChannelFromApk(file);
			if (TextUtils.isEmpty(channelId)) {
				channelId = "unknown";
			}
			return channelId;
		}
	}

	/**
	 * Synchronized on the class, so two first calls cannot each store a different UUID. commit
	 * writes synchronously before the value is returned.
	 */
	public static synchronized String getOrCreateUuid(SharedPreferences sp) {
		String result = sp.getString("key_uuid", null);
		if (result == null) {
			UUID uuid = UUID.randomUUID();
			result = uuid.toString();
			sp.edit().putString("key_uuid", result).commit();
		}
		return result;
	}

	/**
	 * Returns "" when the asset entry is missing, the first line is empty, or any step throws, for
	 * example when the decoded text has no "=". Only the part after the first "=" is kept, so
	 * "k=a=b" gives "a". For 20 decrypted bytes, the string covers bytes 8 through 17.
	 */
	private static String readChannelFromApk(File file) {
		ZipEntry zipEntry = null;
		ZipFile zipFile = null;
		BufferedReader reader = null;
		try {
			zipFile = new ZipFile(file);
			zipEntry = zipFile.getEntry("assets/UCGameConfig.ini");
			if (null == zipEntry) {
				return "";
			}
			reader = new BufferedReader(new InputStreamReader(
					zipFile.getInputStream(zipEntry)));

			String result = reader.readLine();
			if (result != null) {
				// The line is Base64 of an encrypted "key=value"; the text sits between byte 8 and the last two bytes
				synchronized (configLock) {
					byte enList[] = Base64.decode(result, Base64.DEFAULT);
					CipherUtils.decrypt(enList, cryptoKey);
					result = new String(enList, 8, enList.length - 10);
					String array[] = result.split("=");
					result = array[1];
				}
				return result;
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			PaymentUtils.closeSilently(reader);
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e2) {
				}
			}
		}
		return "";
	}

	/**
	 * Encrypts with CipherUtils in the fixed cipherMode under cryptoKey.
	 */
	public static byte[] encryptBytes(byte[] buffer) {
		return CipherUtils.crypt(cipherMode, buffer, cryptoKey);
	}

	/**
	 * A null result is not cached, so the telephony service is asked again on the next call.
	 */
	public static String getDeviceId(Context context) {
		if (deviceId == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		return deviceId;
	}

	/**
	 * Decrypts the array in place and returns the offset 8 and the count length - 10, the same
	 * bounds the config readers pass to new String; e.g. length 30 gives {8, 20}.
	 */
	public static synchronized int[] getDecryptBounds(byte[] result) {
		CipherUtils.decrypt(result, cryptoKey);
		return new int[] { 8, result.length - 10 };
	}

	/**
	 * Cached once non-null, like getDeviceId.
	 */
	public static String getSubscriberId(Context context) {
		if (subscriberId == null) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			subscriberId = tm.getSubscriberId();
		}
		return subscriberId;
	}

	/**
	 * Cached once non-null; an empty string is cached as it is.
	 */
	public static String getNetworkCountryIso(Context context) {
		if (networkCountryIso == null) {
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			networkCountryIso = manager.getNetworkCountryIso();
		}
		return networkCountryIso;
	}

	/**
	 * Unlike PhoneInfo.getMacAddress, this one queries the WifiManager on every call.
	 */
	public static String getMacAddress(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}

	/**
	 * A missing or empty device id caches "", so it is never looked up again. If encryption
	 * throws, the field stays null and the next call tries again.
	 */
	public static String getEncodedDeviceId(Context context) {
		if (encodedDeviceId == null) {
			String deviceId = getDeviceId(context);
			if (deviceId == null || deviceId.length() == 0) {
				encodedDeviceId = "";
			} else {
				String charSetName = "utf-8";
				try {
					byte[] encrypted = encryptBytes(deviceId
							.getBytes(charSetName));
					encodedDeviceId = new String(Base64.encode(encrypted,
							Base64.DEFAULT), charSetName);
					// Base64.DEFAULT inserts line breaks every 76 characters; removing them gives
					// a single-line value.
					encodedDeviceId = encodedDeviceId.replaceAll("(\r?\n)+", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return encodedDeviceId;
	}

	/**
	 * The sources are tried in order: the in-memory field, the "key_channel_id" preference, then
	 * the asset. Only a value decoded from the asset is written to the preferences; the "unknown"
	 * fallback is cached in memory alone, so a later launch reads the asset again.
	 */
	public static String getChannelId(Context context) {
		synchronized (channelLock) {
			if (channelId == null) {
				SharedPreferences sp = context
						.getSharedPreferences("shared_channel_id",
								Context.MODE_PRIVATE);
				channelId = sp.getString("key_channel_id", null);
				if (channelId == null) {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(
								context
										.getAssets()
										.open("9GameConfig.ini")));
						String result = reader.readLine();
						if (result != null) {
							synchronized (configLock) {
								byte enList[] = Base64.decode(result,
										Base64.DEFAULT);
								CipherUtils.decrypt(enList, cryptoKey);
								result = new String(enList, 8,
										enList.length - 10);
								String array[] = result.split("=");
								channelId = array[1];
							}
							sp.edit()
									.putString("key_channel_id", channelId)
									.commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (Exception e2) {

							}
						}
					}
					if (channelId == null) {
						channelId = "unknown";
					}
				}
			}
		}
		return channelId;
	}

	/**
	 * Unlike the other directory getters, this returns null when there is no external files
	 * directory, and it caches nothing in that case.
	 */
	public static File getApksDir(Context context) {
		if (apksDir == null) {
			File dir = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				return null;
			}
			dir.mkdirs();
			apksDir = new File(dir, "apks");
		}
		// Calling mkdirs on every call recreates the directory if it was deleted after being
		// cached.
		apksDir.mkdirs();
		return apksDir;
	}

	/**
	 * Falls back to a "cache" folder in internal storage when external storage is unavailable; the
	 * path is fixed after the first successful call.
	 */
	public static File getImagesDir(Context context) {
		if (imagesDir == null) {
			File dir = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			imagesDir = new File(dir, "images");
		}
		imagesDir.mkdirs();
		return imagesDir;
	}

	public static File getPacketImagesDir(Context context) {
		if (packetImagesDir == null) {
			File dir = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			packetImagesDir = new File(dir, "packetimages");
		}
		packetImagesDir.mkdirs();
		return packetImagesDir;
	}

	public static File getFavImagesDir(Context context) {
		if (favImagesDir == null) {
			File dir = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			favImagesDir = new File(dir, "fav_images");
		}
		favImagesDir.mkdirs();
		return favImagesDir;
	}

	/**
	 * Based on the external cache directory rather than the downloads directory used by the
	 * sibling getters.
	 */
	public static File getWebImagesDir(Context context) {
		if (webImagesDir == null) {
			File dir = context.getExternalCacheDir();
			if (dir == null) {
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			webImagesDir = new File(dir, "webimages");
		}
		webImagesDir.mkdirs();
		return webImagesDir;
	}

	public static File getUpgradeDir(Context context) {
		if (upgradeDir == null) {
			File dir = context
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			upgradeDir = new File(dir, "upgrade");
		}
		upgradeDir.mkdirs();
		return upgradeDir;
	}

	/**
	 * Not cached; always under internal storage, created on every call.
	 */
	public static File getCrashDir(Context context) {
		File dir = new File(context.getFilesDir(), "crash");
		dir.mkdirs();
		return dir;
	}

	public static File getJniCrashDir(Context context) {
		File dir = new File(context.getFilesDir(), "jnicrash");
		dir.mkdirs();
		return dir;
	}
}
