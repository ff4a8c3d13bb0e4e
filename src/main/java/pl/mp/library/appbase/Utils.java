/*
 * Static helpers: colour scaling, file and bitmap to byte conversion, HTML to Spanned across API
 * levels, list joining, date parsing and formatting, explicit delivery of broadcasts, input
 * checks, and network and version queries. The methods do not call one another; getCleanString
 * delegates to StringTools. The only shared field is the DATE_FORMAT pattern.
 */
package pl.mp.library.appbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class Utils {

    /**
     * The 'T' and 'Z' are matched as literal characters, not read as a time zone.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
            new Locale("pl_PL"));

    /**
     * Scales each RGB channel by fraction and keeps alpha: with fraction 0.5 a red of 200 becomes
     * 100, and with 1.5 it becomes 300, clamped to 255.
     */
    public static int changeColor(int currentColor, float fraction) {

        int alpha = Color.alpha(currentColor);
        int blue = (int)(Color.blue(currentColor) * fraction);
        int green = (int)(Color.green(currentColor) * fraction);
        int red = (int)(Color.red(currentColor) * fraction);
        blue = blue > 255 ? 255 : blue;
        green = green > 255 ? 255 : green;
        red = red > 255 ? 255 : red;

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Returns null when the file is missing or reading fails.
     */
    public static byte[] fileToBytes(File file) {
        FileInputStream fis = null;
        byte[] data;

        if(!file.exists())
            return null;

        try {

            fis = new FileInputStream(file);

            int read = 0;
            int numRead = 0;
            // The buffer is sized from the file length, cast to int.
            data = new byte[(int)file.length()];

            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or read returns -1 at end of stream; any unfilled tail stays zero.
            while ((read < data.length) && (numRead = fis.read(data, read, data.length-read)) >= 0) {
                read = read + numRead;
            }
        } catch (Exception e) {
            Timber.e(e);
            data = null;
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        return data;
    }

    public static byte[] bitmapToBytes(Bitmap image) {

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);

        return stream.toByteArray();
    }

    public static Spanned fromHtml(String html) {

        // Empty or null input gives an empty Spanned, never null.
        if (TextUtils.isEmpty(html)) {
            return new SpannedString("");
        }

        // From API 24 a mode flag is required; legacy mode keeps the older single-argument
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Joins with commas and cuts the trailing one, so [1, 2, 3] becomes "1,2,3"; elements must not
     * be null, since each is unboxed to int.
     */
    public static String listToString(List<Integer> list) {

        if(list.isEmpty()) return "";

        String listString = "";

        for (int s : list)
        {
            listString += s + ",";
        }

        return listString.substring(0, listString.lastIndexOf(","));
    }

    public static int[] listToArray(List list) {
        int[] intArray = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Each element must be an Integer, or the cast throws.
            intArray[i] = (int) list.get(i);
        }
        return intArray;
    }

    public static String getCleanString(String str) {

        // Null or empty input comes back as it is, so null stays null.
        if(TextUtils.isEmpty(str)) return str;

        return StringTools.stripHtmlTags(StringTools.replaceSymbols(str));
    }

    /**
     * Formats the current time in GMT, then parses that text as local time, so the Date's local
     * fields show UTC clock time: at 14:00 in UTC+2 the result reads 12:00; milliseconds are
     * dropped, and on a parse error the current time is returned.
     */
    public static Date getUTCDate() {

        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        String utcTime = dateFormatter.format(date);

        SimpleDateFormat dateFormatterLocal = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.getDefault());

        try {
            date = dateFormatterLocal.parse(utcTime);
        } catch (ParseException e) {
            Timber.e(e);
        }

        return date;
    }

    public static String getSimpleDate(String dateStr) {

        Date date;
        // 'kk' takes hours 1 to 24; any parse failure, null input included, is logged and gives
        // "".
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss'Z'", new Locale("pl_PL"));
        DateFormat outputFormatter = new SimpleDateFormat("dd.MM.yyyy", new Locale("pl_PL"));

        try {
            date = formatter.parse(dateStr);
        } catch (Exception e) {
            Timber.e(e, "Error parsing date");
            return "";
        }

        return outputFormatter.format(date);
    }

    public static String getDateFromMillis(long milli) {

        return new SimpleDateFormat("yyyy-MM-dd HH:mm", new Locale("pl_PL")).format(new Date(milli));
    }

    public static long getDifferenceDays(Date d1, Date d2) {

        long diff = d1.getTime() - d2.getTime();

        // d1 minus d2, truncated toward zero: 36 hours gives 1, and a d1 earlier than d2 gives a
        // negative count.
        return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    public static void sendImplicitBroadcast(Context ctxt, Intent i) {

        PackageManager pm = ctxt.getPackageManager();
        // Copies the intent for each matching receiver with its component set, making each send
        // explicit.
        List<ResolveInfo> matches = pm.queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : matches) {
            Intent explicit = new Intent(i);
            ComponentName cn =
                    new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);

            explicit.setComponent(cn);
            ctxt.sendBroadcast(explicit);
        }
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String pass) {
        // Any four or more characters pass; '.' skips line ends, so a password with a newline
        // fails.
        String expression = "^.{4,}$";

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(pass);

        return matcher.matches();
    }

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A network still connecting counts as available; no active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static long getAppVersion(Context ctx) {

        // Stays 0 when the package cannot be found.
        long version = 0;

        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                version = packageInfo.getLongVersionCode();
            else
                //noinspection deprecation
                version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        }

        return version;
    }
}
