package common.helpers;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** Small helpers for logging a calling stack and for reading branding values and files. */
public final class StackTraceLogger {
    private StackTraceLogger() {
    }

    /** Logs each frame at ERROR under tag. */
    public static void logStack(String tag, List<StackTraceElement> stack) {
        for (StackTraceElement element : stack) {
            Log.e(tag, "\tat " + element);
        }
    }

    /** Null when value is not an integer. */
    public static Integer parseIntOrNull(String value) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /** The text of a raw resource, read as UTF-8. */
    public static String readRawResource(Resources resources, int rawId) throws IOException {
        try (InputStream in = resources.openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Null when value is not a colour that Color.parseColor reads, such as "#RRGGBB". */
    public static Integer parseColor(String value) {
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
