/*
 * Shows one stored notification in a WebView. onCreate loads the row whose Id is passed in the
 * arguments. onCreateView builds a small HTML page from its title, HTML body and time, copies the
 * API client's cookies into the WebView, and starts a mark-as-read task if the item is unread. The
 * delete menu item runs a server task and navigates up once that task reports success.
 */
package com.lorrinor.fragments.notification;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.address.AddressInfo;
import app.database.CarDatabase;
import app.database.NotificationDao;
import app.net.ApiClient;
import app.parser.ServerResponse;
import app.lorlavo.task.ServerAsyncTask;

import action.NotificationActionTask;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

import base.BaseFragment;

/**
 * The notification field is the only state passed from onCreate to the later callbacks. It stays
 * null when the arguments, the activity or a matching row is missing.
 */
public class NotificationContentFragment extends BaseFragment implements Serializable {
    public static final int DEFAULT_ID = 0;
    public AddressInfo notification = null;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        if (args == null) return;
        if (getActivity() == null) return;

        try (final CarDatabase db = new CarDatabase(getActivity())) {
            db.open();
            // Bundle.getLong returns 0 when the key is absent, so a missing argument queries for
            // Id 0.
            long id = args.getLong("NofificationId");
            SQLiteDatabase database = db.getWritableDatabase();
            // Only the first row is read. If nothing matches, notification stays null.
            try (final Cursor cur = database.rawQuery("SELECT Id,Language,IsRead,Time,Title,Content,Etag FROM Notification WHERE Id =?", new String[]{String.valueOf(id)})) {
                if (cur.moveToNext()) {
                    notification = NotificationDao.readNotification(cur);
                }
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.notification_view, menu);
    }

    @NonNull
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no notification, the bare layout is returned and no options menu is requested, so
        // delete is never offered.
        if (notification == null) return inflater.inflate(R.layout.fm_webview, container, false);
        setHasOptionsMenu(true);

        // The title is HTML-escaped because it is inserted into both the title element and the
        // heading.
        final String title = TextUtils.htmlEncode(String.valueOf(notification.street));
        // The body is kept as HTML but passed through Jsoup.clean with the relaxed safelist before
        // it is spliced in. String.valueOf turns a null field into the text "null" instead of
        // throwing.
        final String content = Jsoup.clean(String.valueOf(notification.postalCode), Safelist.relaxed());
        final String template =
                "<!DOCTYPE html>" +
                "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>" +
                "<style type=\"text/css\">body{font-family: arial, sans-serif;}img{width: 100%;}.time{color:gray;font-size:80%;text-align:right;}</style>" +
                "<body>" +
                "<h4>" + title + "</h4><br>" + content +
                "<div class=\"time\">" + Utility.normalizeDate(notification.district) + "</div>" +
                "</body></html>";
        final View view = inflater.inflate(R.layout.fm_webview, container, false);
        final WebView webview = view.findViewById(R.id.webview);

        WebSettings settings = webview.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing the app host return false, so the WebView loads them itself. Any
                // other URL is sent to an external ACTION_VIEW handler and the WebView stays put.
                if (url.contains("app.example")) return false;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                return true;
            }
        });

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // isDefault serves as the read flag, so only items without it are marked read on the
            // server.
            if (!notification.isDefault) {
                // Mode 1 marks the notification as read
                final NotificationActionTask task = new NotificationActionTask(activity, 1);
                task.execute(notification.id);
            }

            activity.setTitle(R.string.page_notification);

            new ApiClient(activity);
            List<HttpCookie> cookies;
            try {
                // The API client's cookies for the app host are copied into the WebView's
                // CookieManager, each under its own domain. If the URI fails to parse, the list is
                // empty and nothing is copied.
                cookies = ApiClient.cookieManager.getCookieStore().get(new URI("https://app.example"));
            } catch (URISyntaxException e) {
                e.printStackTrace();
                cookies = new ArrayList<>();
            }

            final CookieManager mgr = CookieManager.getInstance();
            for (final HttpCookie c: cookies) {
                mgr.setCookie(c.getDomain(), c.toString());
            }
        }

        // The page is loaded only after the cookies are set. A null base URL gives it an
        // about:blank origin.
        webview.loadDataWithBaseURL(null, template, "text/html", "utf-8", null);

        return view;
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return false;
        // Both outcomes return false: the item is left unhandled, and without a connection a
        // dialog is shown first.
        if (!Utility.isNetworkAvailable(activity)) {
            Utility.showResourceDialog(R.string.alert_no_connect, activity);
            return false;
        }

        switch(item.getItemId()) {
            case R.id.delete: {
                // Mode 0 deletes the notification
                final NotificationActionTask task = new NotificationActionTask(getActivity(), 0);
                // The screen is left only when the delete succeeds, so a failed delete keeps the
                // notification visible.
                task.resultCallback = new ServerAsyncTask.ResultCallback() {
                    @Override
                    public final void onResult(boolean status, ServerResponse responseReader) {
                        if (status)
                            NavigationActivity.navigateUpFromFragment(NotificationContentFragment.this);
                    }
                };
                task.execute(new Long[] {notification.id});
                break;
            }
            // Returning false lets other handlers process menu items this fragment does not own.
            default:
                return false;
        }

        return true;
    }
}
