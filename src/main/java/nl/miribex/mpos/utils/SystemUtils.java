/*
 * Stateless static helpers with no shared state besides their constants. They cover where a
 * downloaded update APK is stored, how an NFC tag id becomes a hex string, and how a loose address
 * becomes a checked URL. They also check for a camera, test for and load bitmaps in the app cache
 * directory, turn dotted version strings into comparable numbers, and build a context with a
 * different locale.
 */
package nl.miribex.mpos.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SystemUtils {

    public static final String APK_TYPE = "application/vnd.android.package-archive";

    private static final String APK_NAME = "update.apk";

    /**
     * Places update.apk in the public Downloads directory; mkdirs result is ignored because it
     * also returns false when the directory already exists.
     */
    public static File getApkFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, APK_NAME);
    }

    /**
     * Returns null when the intent carries no NFC tag, otherwise the tag id as lowercase hex.
     */
    public static String decodeNfcIntent(Intent intent) {
        String nfc = null;
        Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (t != null) {
            byte[] id = t.getId();
            StringBuilder sb = new StringBuilder();
            // Bytes are written last to first, so id bytes {0x01, 0xAB} give "ab01".
            for (int i=id.length-1; i>-1; i--) {
                String str = Integer.toHexString((id[i]) & 0xFF);
                // Pads single-digit values so each byte takes exactly two characters: 0x05 gives
                // "05", not "5".
                if (str.length() == 1) {
                    sb.append("0");
                }
                sb.append(str);
            }
            nfc = sb.toString();
        }
        return nfc;
    }

    public static URL decodeUrlString(String urlString) throws URISyntaxException, MalformedURLException {
        String address = (false == StringUtils.contains(urlString, "://") ? "http://" + urlString : urlString);
        URL url = new URL(address);

        // throws URISyntaxException if URL is not good enough
        url.toURI();

        return url;
    }

    public static boolean isDeviceHasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean isFileExists(Context context, String fileName) {
        // False for a null or empty name; only the app cache directory is checked.
        return StringUtils.isNotEmpty(fileName) && new File(context.getCacheDir(), fileName).exists();
    }

    /**
     * Fails with IOException both when the cache file is missing and when BitmapFactory cannot
     * decode it.
     */
    public static Bitmap readBitmapFromFile(Context context, String fileName) throws IOException {
        File f = new File(context.getCacheDir(), fileName);
        String fpath = f.getAbsolutePath();
        if (false == f.exists()) {
            throw new IOException("File " + fpath + " does not exists");
        }

        Bitmap bitmap;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inScaled false keeps the file's pixel size, RGB_565 uses two bytes per pixel with no
        // alpha, and inMutable lets callers draw on the result.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inMutable=true;
        bitmap = BitmapFactory.decodeFile(fpath, opts);
        if (null == bitmap) {
            throw new IOException("Invalid bitmap file " + fpath);
        }
        return bitmap;
    }

    public static long toVersionNumber(String version) {
        long ver = 0;

        try {
            String[] vers = StringUtils.split(version, '.');
            for (int i = 0; i < vers.length; i++) {
                switch (i) {
                    // The multiplication is done in long, so a first part of 215 or more does not overflow.
                    case 0 : ver += Integer.parseInt(vers[i]) * 10000000L; break;
                    case 1 : ver += Integer.parseInt(vers[i]) * 100000; break;
                    case 2 : ver += Integer.parseInt(vers[i]) * 1000; break;
                    default: ver += Integer.parseInt(vers[i]); break;
                }
            }
        } catch (Exception ex) {
            // do nothing
        }

        return ver;
    }

    /**
     * Changes the process default locale as well, and returns a new context whose resources use
     * the locale. The configuration is copied, so baseContext's own configuration is not altered;
     * callers must use the returned context.
     */
    public static Context updateLocale(Context baseContext, Locale locale) {

        Locale.setDefault(locale);
        Resources res = baseContext.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);

        Context ctx = baseContext.createConfigurationContext(config);
        return ctx;
    }


}
