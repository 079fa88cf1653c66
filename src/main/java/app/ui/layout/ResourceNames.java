/*
 * Turns view and resource ids into readable entry names for debug output, falling back to fixed
 * strings when no name can be found.
 */
package app.ui.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;

/**
 * Отладочные сообщения, связанные с именами ресурсов.
 */
@SuppressLint("LogConditional")
public final class ResourceNames {
    public static void logCaller() {
        Throwable throwable = new Throwable();
        StackTraceElement[] elements = throwable.getStackTrace();
        // элемент 1 — метод, вызвавший logCaller()
        int depth = 1;
        // Index 1 is the caller of logCaller, because index 0 is the frame of logCaller itself,
        // where the Throwable was created.
        StackTraceElement e = elements[depth];
        String fileName = e.getFileName();
        int lineNumber = e.getLineNumber();
        String methodName = e.getMethodName();
    }

    public static String viewResourceName(View view) {
        try {
            // Any failure, such as a view with NO_ID or an id with no resource entry, returns
            // "UNKNOWN".
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Exception ex) {
            return "UNKNOWN";
        }
    }

    public static String resourceNameOrUndefined(int resourceId, MotionLayout view) {
        // Unlike the other helpers this catches nothing, so an id that is not NO_ID and has no
        // entry throws Resources.NotFoundException.
        return resourceId == View.NO_ID ? "UNDEFINED" : view.getContext().getResources().getResourceEntryName(resourceId);
    }

    public static String resourceName(int resourceId, Context view) {
        try {
            // NO_ID gives "UNKNOWN"; a failed lookup gives "?" followed by the id, so id 42 gives
            // "?42".
            return (resourceId != View.NO_ID) ? view.getResources().getResourceEntryName(resourceId) : "UNKNOWN";
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder("?");
            sb.append(resourceId);
            return sb.toString();
        }
    }
}
