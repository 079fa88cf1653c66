/*
 * Base for home screen widget providers. It draws the fuel gauge bitmap and wires widget views
 * either to open a screen of the car manager graph on top of MainActivity or to broadcast an
 * action back to the provider class. It can also refresh every placed widget of both sizes. The
 * static density is refreshed in onEnabled, onReceive and updateAll, and it scales the gauge
 * bitmap. bindAction is the fallback binding: default logo, empty gauge, and every tap broadcasts
 * an action that onReceive turns into a toast.
 */
package com.lorrinor.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lorrinor.R;
import com.lorrinor.activity.MainActivity;
import com.lorrinor.activity.NavigationActivity;

import java.text.DecimalFormat;
import java.util.Objects;

public class AppWidget extends AppWidgetProvider {
    /**
     * Formats with at most three fraction digits, for example 1.5 becomes "1.5".
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("#.###");

    /**
     * Set from the display metrics on each widget broadcast and in updateAll. Until then it stays
     * 1, so bitmaps are drawn at 1:1 pixel size.
     */
    public static float density = 1.f;

    static {
        new DecimalFormat("#.#");
    }

    /**
     * Draws "E" and "F" at the two ends and a rounded track between them. The track is filled in
     * layers: a dark translucent base, opaque cyan up to the fuel level, then translucent cyan up
     * to fixedFuel. The levels are read as percentages measured from reserveFuel.
     */
    public static Bitmap createFuelBar(int fuel, int fixedFuel, int reserveFuel) {
        // Rounded to the nearest pixel. At density 2 the bitmap is 600 by 30.
        int imgWidth = (int) (300 * density + 0.5);
        int imgHeight = (int) (15 * density + 0.5);
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();

        paint.setTextSize(imgHeight);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD); // Text Font
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setColor(0xff00ffff);

        Rect bounds = new Rect();
        paint.getTextBounds("F", 0, 1, bounds);

        canvas.drawText("E", bounds.width() / 2, (bounds.height() + imgHeight) / 2, paint);
        canvas.drawText("F", imgWidth - bounds.width() / 2, (bounds.height() + imgHeight) / 2, paint);

        // The track starts 15 px after the "E" label's width and stops 15 px before the "F" label.
        Rect srcRect = new Rect(bounds.width() + 15, 0, imgWidth - bounds.width() - 15, imgHeight);
        final RectF rectF = new RectF(srcRect);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff000000);
        canvas.drawRoundRect(rectF, imgHeight / 2, imgHeight / 2, paint);
        // With SRC_IN, the layer bitmap drawn next keeps only the pixels over the black rounded
        // rectangle, which gives the fill rounded ends.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Fill positions scale the range from reserveFuel to 100 onto the track width. For
        // example, with a width of 200, reserve 10 and fuel 55: 200*45/90 = 100. Levels below the
        // reserve clamp to 0. If reserveFuel is 100 or more, both positions stay 0 and only the
        // base shows.
        int length = 100 - reserveFuel;
        int startX, cursorX = 0, afterX = 0;

        int endX;
        if (length > 0) {
            startX = (int) (rectF.width() * (fuel - reserveFuel)) / length;
            if (startX < 0) startX = 0;
            cursorX = startX;

            endX = (int) (rectF.width() * (fixedFuel - reserveFuel)) / length;
            if (endX < 0) endX = 0;
            afterX = endX;
        }

        float width = rectF.width(), height = rectF.height();
        // Separate bitmap the size of the track, so the fills are drawn from x = 0 and later
        // placed at the track's left edge.
        Bitmap axisBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas axisCanvas = new Canvas(axisBitmap);
        Paint axisPaint = new Paint();
        axisPaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setTypeface(Typeface.DEFAULT_BOLD); // 字型
        axisPaint.setAntiAlias(true);
        axisPaint.setStyle(Paint.Style.FILL);
        axisPaint.setStrokeJoin(Paint.Join.ROUND);
        axisPaint.setStrokeCap(Paint.Cap.ROUND);
        RectF axisRectF = new RectF();
        axisRectF.left = 0.f;
        axisRectF.top = 0.f;
        axisRectF.right = width;
        axisRectF.bottom = height;

        axisPaint.setColor(0x90000000);
        axisCanvas.drawRect(axisRectF, axisPaint);
        axisPaint.setColor(0xff00ffff);
        axisRectF.right = cursorX;
        axisCanvas.drawRect(axisRectF, axisPaint);
        axisPaint.setColor(0x6000ffff);
        axisRectF.right = afterX;
        axisCanvas.drawRect(axisRectF, axisPaint);
        axisCanvas.save();

        // Drawn through the SRC_IN paint at the track offset. The mode is cleared afterwards.
        canvas.drawBitmap(axisBitmap, bounds.width() + 15, 0.f, paint);
        paint.setXfermode(null);
        canvas.save();
        return bitmap;
    }

    /**
     * Builds a two-activity stack: MainActivity on the manager tab underneath, and
     * NavigationActivity opened at nav_id on top. Backing out of the screen therefore lands in
     * MainActivity. The extras use the same keys as NavigationActivity.launch.
     */
    public static void setNavigationClickIntent(Context context, RemoteViews remoteView,
                                                int viewId, int nav_id, Bundle bundle) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("TabId", R.id.manager);

        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("Graphic", R.navigation.car_manager_graph);
        intent.putExtra("StartDestination", nav_id);
        if (bundle != null) intent.putExtra("Bundle", bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // viewId is the request code, so each view gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing one. FLAG_IMMUTABLE is added only on API levels above
        // M.
        PendingIntent pendingIntent
                = PendingIntent.getActivities(context, viewId, new Intent[]{mainIntent, intent},
                Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(viewId, pendingIntent);
    }

    /**
     * Refreshes every placed instance of both widget sizes by calling onUpdate on a new provider
     * instance. Density is updated first so the bitmaps match the current display.
     */
    public static void updateAll(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(
                context.getApplicationContext());

        ComponentName componentName = new ComponentName(context, Widget4x1.class);
        int[] appIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appIds.length > 0)
            new Widget4x1().onUpdate(context, appWidgetManager, appIds);

        componentName = new ComponentName(context, Widget4x2.class);
        appIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appIds.length > 0)
            new Widget4x2().onUpdate(context, appWidgetManager, appIds);
    }

    /**
     * Resets the views to the logo and an empty gauge. createFuelBar(0, 0, 0) has no fill, since
     * both positions are 0. Taps on the four views broadcast the given action.
     */
    public void bindAction(Context context, RemoteViews remoteView, String action) {
        remoteView.setImageViewResource(R.id.brand, R.drawable.logo);
        setBroadcastClickIntent(context, remoteView, R.id.brand, action);
        setBroadcastClickIntent(context, remoteView, R.id.maintenance, action);
        setBroadcastClickIntent(context, remoteView, R.id.fuel, action);
        setBroadcastClickIntent(context, remoteView, R.id.money, action);
        remoteView.setImageViewBitmap(R.id.fuelbar, createFuelBar(0, 0, 0));
    }

    public final void setBroadcastClickIntent(Context context, RemoteViews remoteView,
                                              int viewId, String action) {
        // getClass() targets the concrete subclass, so the broadcast returns to the provider that
        // bound it.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        // Request code 0 with the same component and action for every view, so the four views
        // share one PendingIntent.
        PendingIntent pendingIntent
                = PendingIntent.getBroadcast(context, 0, intent,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        remoteView.setOnClickPendingIntent(viewId, pendingIntent);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);

        // Density is captured when the first instance is enabled.
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        density = display.density;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set before super.onReceive, which dispatches to onUpdate, so any bitmaps drawn there use
        // the current density.
        density = context.getResources().getDisplayMetrics().density;
        super.onReceive(context, intent);

        // A broadcast with no action throws here. Actions other than the two below only get the
        // default handling from super.
        switch (Objects.requireNonNull(intent.getAction())) {
            case "NotSignIn":
                Toast.makeText(context, R.string.alert_not_sign_in,
                        Toast.LENGTH_SHORT).show();
                break;
            case "NoCar":
                Toast.makeText(context, R.string.alert_no_car,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
