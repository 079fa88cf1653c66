/*
 * Lets the user write a new forum topic, edit a draft, or edit or reply to a published post, in a
 * rich-text editor whose content is sent to the server as HTML. onCreate takes the post from the
 * fragment arguments. After a short delay for layout, onCreateView either loads the category list
 * (new topics and drafts, with drafts then loading their body) or loads the post body directly.
 * The bold, italic, underline and colour toggles set state that TextStyleWatcher applies to each
 * new stretch of typed text. Picked or captured photos are uploaded and inserted as inline images.
 * submitPost and the delete action run server tasks that, on success, hand a result bundle to the
 * parent fragment manager and navigate up.
 */
package com.lorrinor.fragments.forum;

import app.util.Helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.lorrinor.R;
import com.lorrinor.activity.NavigationActivity;
import com.lorrinor.util.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.lorrinor.server.ServerException;
import org.json.JSONException;
import org.json.JSONObject;

import app.parser.CarSummaryListReader;
import app.parser.CategoryListReader;
import app.parser.ServerResponse;

import app.net.ApiClient;
import app.json.RequestWriter;
import app.lorlavo.task.ServerAsyncTask;
import app.config.AppPreferences;
import app.config.BitmapLoadTask;
import app.forum.EditForumTopicCallback;
import app.forum.EditForumTopicClickListener;
import app.dialog.ColorPickerDialog;
import app.dialog.LinkInputDialog;
import app.car.ModelName;
import showcase.ToolbarActionTarget;
import model.ForumClass;
import model.ForumTopicPost;

import base.BaseFragment;

public class EditForumTopicFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, BitmapLoadTask.BitmapLoadListener {
  public static final int DEFAULT_CODE = 0;

  // Loading dialogs.
  public ProgressDialog progressDialog = null;

  /**
   * The post being edited. An id of 0 selects add mode, and the draft flag and postId choose the
   * title, menu and loading path. The spinner listener and submitPost write into it, and
   * PostTopicTask sends it.
   */
  public ForumTopicPost topicPost = null;

  public Toolbar toolbar = null;
  /**
   * Created in onCreate but attached to contentEditText only after any loaded content has been
   * set. It is detached around each programmatic insert so loaded or inserted text is not restyled
   * by the current toggles.
   */
  public TextStyleWatcher contentWatcher = null;

  // Image handling
  public class BitmapImageGetter implements Html.ImageGetter {
    /**
     * Already resized to the editor bounds. Every image tag that goes through this getter is drawn
     * with this one bitmap, whatever its src.
     */
    public final Bitmap bitmap;

    public BitmapImageGetter (Bitmap bmp) {
      // Uses editorWidth and editorHeight as they are at construction. Both stay 0 until the
      // delayed runnable in onCreateView has measured the editor.
      bitmap = Utility.resizeBitmap(bmp, editorWidth, editorHeight);
    }

    @Override
    public Drawable getDrawable(String source) {
      // The source string is ignored; the drawable always wraps the bitmap that was resized in the
      // constructor.
      BitmapDrawable resDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
      // Bounds must be set explicitly. Html.fromHtml lays the image out using these bounds, so the
      // intrinsic size of the resized bitmap becomes its size in the editor.
      resDrawable.setBounds(0, 0, resDrawable.getIntrinsicWidth(), resDrawable.getIntrinsicHeight());
      return resDrawable;
    }
  }

  // Loading forum data.

  public class LoadPostTask extends AsyncTask<ForumTopicPost, Integer, SpannableString> {
    public final EditForumTopicFragment fragment = EditForumTopicFragment.this;
    /**
     * Kept from doInBackground so onPostExecute can read the draft flag, type, subject and class
     * path of the same post.
     */
    public ForumTopicPost forumTopic;
    public ProgressDialog progressDialog;

    @Override
    public SpannableString doInBackground(ForumTopicPost... params) {
      // A post must be passed to execute(); with an empty params array this index fails.
      forumTopic = params[0];
      // HTML parsing runs off the UI thread. A post with null content yields null, and the editor
      // then keeps whatever text it already has.
      if (forumTopic.content != null) {
        return new SpannableString(Html.fromHtml(forumTopic.content,
                new ForumImageGetter(this), null));
      }
      return null;
    }

    @Override
    public void onPreExecute() {
      progressDialog = new ProgressDialog(getContext());
      // Not cancelable, so the form cannot be edited while its content is still loading.
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.please_wait_loading_content));
      progressDialog.show();
    }

    @Override
    public void onPostExecute(SpannableString result) {
      progressDialog.dismiss();
      // Drafts keep an editable subject. Published posts show a locked "[type] subject" line and
      // their class path. For example, subject "Brakes" with type 2 shows "[" + forumTypes[2] + "]
      // Brakes".
      if (forumTopic.draft) {
        subjectEditText.setText(forumTopic.subject);
      } else {
        // forumTopic.type indexes forumTypes directly, so it must be a valid position in the
        // R.array.forum_type array.
        subjectEditText.setText("[" + forumTypes[forumTopic.type] + "] " + forumTopic.subject);
        subjectEditText.setFocusable(false);
        classPathText.setVisibility(View.VISIBLE);
        classPathText.setText(forumTopic.classPath);
      }
      if (result != null) {
        contentEditText.setText(result);
      }
      // Attached only after setText. If it were attached earlier, setting the loaded text would
      // count as a change over the whole text and run the style logic across it.
      contentEditText.addTextChangedListener(contentWatcher);
    }
  }

  @Override
  public void onBitmapLoaded(String url, Bitmap result) {
    progressDialog.dismiss();
    // Detached so the inserted span text is not split or restyled by TextStyleWatcher; it is
    // reattached after the insert.
    contentEditText.removeTextChangedListener(contentWatcher);
    Editable editable = contentEditText.getText();
    SpannableString ss;
    if (result == null) {
      String html = "<a href=\"" + url + "\" target=\"_blank\">" + url + "</a>";
      ss = new SpannableString(Html.fromHtml(html));
    } else {
      // Builds <img src="url"> so that Html.toHtml later writes the url back out as the image
      // source.
      String html = Helpers.concatThree("<img src=\"", url, "\">");
      ss = new SpannableString(Html.fromHtml(html,
              new EditForumTopicFragment.BitmapImageGetter(result), null));
    }
    // Inserts at the selection start. A selected range is not replaced; the new content goes in
    // front of it.
    editable.insert(contentEditText.getSelectionStart(), ss);
    contentEditText.addTextChangedListener(contentWatcher);
  }

  // For handling forum image insertion
  public class UploadImageTask extends AsyncTask<Bitmap, Integer, JSONObject> {
    public ProgressDialog progressDialog;
    /**
     * Holds the scaled bitmap so onPostExecute can display the same image locally rather than
     * fetching the uploaded copy back.
     */
    public Bitmap bitmap;

    @Override
    public JSONObject doInBackground(Bitmap... params) {
      // Skips all network work if the task was cancelled before it started.
      if (isCancelled()) return null;

      // Bounded to 1280 by 1280 via Utility.scaleBitmapToFit before compression, which caps the
      // size of the upload.
      bitmap = Utility.scaleBitmapToFit(params[0], 1280, 1280);

      HttpURLConnection connection = null;
      try {
        URL url = new URL(ApiClient.serverUrl("https://api.imgur.com") + "/3/image");
        connection = (HttpURLConnection) url.openConnection();
        // setFollowRedirects is a static setting, so it applies to every HttpURLConnection in the
        // process, not only this one.
        HttpURLConnection.setFollowRedirects(true);
        connection.setChunkedStreamingMode(0);
        connection.setReadTimeout(45000);
        connection.setConnectTimeout(45000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "image/jpeg;charset=utf-8");
        connection.setRequestProperty("Authorization", "Client-ID YOUR_IMGUR_CLIENT_ID");
        // The whole JPEG is compressed into memory at quality 90 first, so its byte count is known
        // before the request body is written.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        connection.setRequestProperty("Content-Length", Integer.toString(bytes.size()));
        connection.setDoOutput(true);
        bytes.writeTo(connection.getOutputStream());
        bytes.flush();
        bytes.close();
        // Any status other than 200 is thrown here and caught below, so onPostExecute sees null
        // and shows the failure dialog.
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
          throw new Exception("ResponseCode:" + responseCode);
        }
        InputStream inputStream = connection.getInputStream();
        if (inputStream == null) throw new Exception("InputStream null");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder total = new StringBuilder();
        // readLine drops the line breaks. This is harmless for JSON, since whitespace between
        // tokens is optional.
        while ((line = bufferedReader.readLine()) != null) {
          total.append(line);
        }
        inputStream.close();
        // A body that is not valid JSON throws JSONException, which also ends in a null result.
        return new JSONObject(total.toString());
      } catch (Exception e) {
        e.getMessage();
        return null;
      } finally {
        // Runs on success and on every failure path, so the connection is always released.
        if (connection != null) connection.disconnect();
      }
    }

    @Override
    public void onPreExecute() {
      progressDialog = new ProgressDialog(getContext());
      progressDialog.setCancelable(false);
      progressDialog.setMessage(getString(R.string.please_waiting));
      progressDialog.show();
    }

    @Override
    public void onPostExecute(JSONObject result) {
      progressDialog.dismiss();
      if (result != null) {
        try {
          // Expects a response shaped like {"data":{"link":...}}. The hosted link becomes the src
          // that will be saved, while the locally scaled bitmap is what the editor shows.
          JSONObject data = result.getJSONObject("data");
          String html = "<img src=\"" + data.getString("link") + "\">";
          SpannableString ss = new SpannableString(Html.fromHtml(html,
                  new BitmapImageGetter(bitmap), null));
          // The watcher is detached around the insert for the same reason as in onBitmapLoaded.
          contentEditText.removeTextChangedListener(contentWatcher);
          contentEditText.getText().insert(contentEditText.getSelectionStart(), ss);
          contentEditText.addTextChangedListener(contentWatcher);
        } catch (JSONException e) {
          // Malformed upload response: nothing is inserted.
        }
      } else {
        // Reached when the upload task returned null, that is, for any network, status or parse
        // failure in doInBackground.
        Utility.showResourceDialog(R.string.alert_image_upload_failed, getContext());
      }
    }
  }

  // Loading forum classes.
  public class LoadCategoriesTask extends ServerAsyncTask<ForumTopicPost, Integer> {
    /**
     * Null for a new topic. When set, deliverResult restores the selections for this post and goes
     * on to load its body.
     */
    public ForumTopicPost forumTopic;

    public LoadCategoriesTask(Context context) {
      super(context);
    }

    @Override
    public ServerResponse request(ApiClient connector, ForumTopicPost... params) throws ServerException {
      // New topics start this task with no arguments, so params may be empty.
      if (params.length > 0) {
        forumTopic = params[0];
      }
      HttpURLConnection connection = null;
      CategoryListReader reader;
      try {
        connection = connector.postForm("Forum?M=Category", null, false);
        BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
        // The reader is built before the stream is closed, because the stream is not available to
        // it after this block.
        reader = new CategoryListReader(stream);
        stream.close();
      } catch (IOException e) {
        // Every I/O failure is reported to ServerAsyncTask as the same ServerException code.
        throw new ServerException(-10);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
      return reader;
    }

    @Override
    public void deliverResult(boolean successful, ServerResponse result) {
      // On failure nothing further happens: the spinners stay hidden, and for a draft the body is
      // never loaded and the watcher is never attached.
      if (successful) {
        CategoryListReader categoryList = (CategoryListReader) result;
        List<String> nameList = new ArrayList<>();
        // A prompt occupies position 0, so spinner position p maps to forumClasses.get(p - 1). For
        // example, with three classes, position 2 is forumClasses[1].
        nameList.add(getString(R.string.please_select_forum_class));
        // Shared with onItemSelected, which reads the subclasses of the chosen class from this
        // list.
        forumClasses = categoryList.categories;
        for (ForumClass forumClass : forumClasses) {
          nameList.add(forumClass.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, nameList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        forumClassSpinner.setAdapter(adapter);
        forumClassBox.setVisibility(View.VISIBLE);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, forumTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setVisibility(View.VISIBLE);
        // classId and type are stored as spinner positions, so they restore the draft's selections
        // directly before its body is loaded.
        if (forumTopic != null) {
          typeSpinner.setSelection(forumTopic.type);
          forumClassSpinner.setSelection(forumTopic.classId);
          new LoadPostTask().execute(forumTopic);
        } else {
          // A new topic has no body to load, so the watcher is attached right away.
          contentEditText.addTextChangedListener(contentWatcher);
        }
      }
    }
  }

  // Posting forum topic task
  public class PostTopicTask extends ServerAsyncTask<ForumTopicPost, Integer> {
    /**
     * Used to reach the parent fragment manager when the result is delivered.
     */
    public final Fragment fragment;
    /**
     * Kept so deliverResult can return exactly the post that was submitted.
     */
    public ForumTopicPost topicPost;
    public PostTopicTask(Context context, Fragment fragment) {
      super(context);
      this.fragment = fragment;
    }

    @Override
    public ServerResponse request(ApiClient connector, ForumTopicPost... params) throws ServerException {
      topicPost = params[0];
      RequestWriter request = new RequestWriter();
      try {
        request.beginRequest();
        request.writer.name("Put");
        // The post's fields are nested in an object under the name "Put" inside the request that
        // RequestWriter opens and closes. The field names are what the server reads.
        request.writer.beginObject();
        request.writer.name("Id").value(topicPost.id);
        request.writer.name("Subject").value(topicPost.subject);
        request.writer.name("Draft").value(topicPost.draft);
        request.writer.name("Type").value(topicPost.type);
        request.writer.name("ClassId").value(topicPost.classId);
        request.writer.name("SubClassId").value(topicPost.subClassId);
        request.writer.name("PostId").value(topicPost.postId);
        // Content is the HTML that submitPost produced from the editor with Html.toHtml.
        request.writer.name("Content").value(topicPost.content);
        request.writer.endObject();
        request.endRequest();
      } catch (UnsupportedEncodingException e) {
        e.getMessage();
      } catch (IOException e) {
        e.getMessage();
      }
      HttpURLConnection connection = null;
      CarSummaryListReader reader;
      try {
        connection = connector.postJson("Forum?M=PostTopic", request, true);
        BufferedInputStream stream = new BufferedInputStream(connection.getInputStream());
        reader = new CarSummaryListReader(stream);
        stream.close();
      } catch (IOException e) {
        throw new ServerException(-10);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
      return reader;
    }

    @Override
    public void deliverResult(boolean successful, ServerResponse result) {
      // On success, the submitted post goes back under "ForumTopicPostObject", the same key
      // onCreate reads from its arguments, and the screen closes. On failure, the editor stays
      // open with its content.
      if (successful) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("ForumTopicPostObject", topicPost);
        fragment.getParentFragmentManager().setFragmentResult("EditForumTopicBundle", bundle);
        NavigationActivity.navigateUp(getContext());
      }
    }
  }

  // Deleting forum topic Task

  public static final class DeleteTopicTask extends ServerAsyncTask<Long, Integer> {
    /**
     * This nested class is static, so it reaches the fragment only through this field.
     */
    public final Fragment fragment;
    public DeleteTopicTask(Context context, EditForumTopicFragment fragment) {
      super(context);
      this.fragment = fragment;
    }

    @Override
    public ServerResponse request(ApiClient connector, Long... params) throws ServerException {
      // Unboxes the id passed from topicPost.id in the delete confirmation handler.
      long id = params[0];
      HttpURLConnection connection = null;
      ServerResponse reader;
      try {
        connection = connector.postForm("Forum?M=DeletePostTopic&Id=" + id, null, true);
        InputStream stream = new BufferedInputStream(connection.getInputStream());
        // A plain ServerResponse is used, since only the success of the delete matters.
        reader = new ServerResponse(stream);
        stream.close();
      } catch (IOException e) {
        throw new ServerException(-10);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
      return reader;
    }

    @Override
    public void deliverResult(boolean successful, ServerResponse result) {
      if (successful) {
        Bundle bundle = new Bundle();
        // Sent under the same request key as PostTopicTask's result. The IsDelete flag tells the
        // listener that the topic was deleted rather than saved.
        bundle.putBoolean("IsDelete", true);
        fragment.getParentFragmentManager().setFragmentResult("EditForumTopicBundle", bundle);
        NavigationActivity.navigateUp(getLiveContext());
      }
    }
  }

  // Views, Listeners
  public View colorBar;
  /**
   * Hidden until LoadPostTask shows the class path of a published post.
   */
  public TextView classPathText;
  /**
   * The selected state of each button is the toggle that TextStyleWatcher checks for newly typed
   * text.
   */
  public ImageButton boldButton, italicButton, underlineButton;

  public EditText subjectEditText, contentEditText;
  /**
   * Loaded from R.array.forum_type. Its positions match the type spinner and the values stored in
   * topicPost.type.
   */
  public String forumTypes[];
  public Spinner typeSpinner, forumClassSpinner, forumSubclassSpinner;
  /**
   * Null until LoadCategoriesTask succeeds. onItemSelected reads from it for any position above 0.
   */
  public ArrayList<ForumClass> forumClasses;
  public LinearLayout forumClassBox;

  /**
   * Built only on the first visit. showSendTutorial relies on it being non-null.
   */
  public ShowcaseView showcaseView;
  /**
   * Set by the delayed runnable in onCreateView and used as the target size when bitmaps are
   * resized for display.
   */
  public int editorWidth = 0, editorHeight = 0;
  /**
   * Opaque black in Android's ARGB int form. TextStyleWatcher treats this value as "no colour
   * applied".
   */
  public int currentColor = 0xFF000000;

  // Text style watchers.
  public class TextStyleWatcher implements TextWatcher {
    /**
     * Range of the text just inserted: start and start plus the inserted count. Typing "a" at 5
     * gives 5..6, and pasting "abc" at 5 gives 5..8. A pure deletion gives an empty range, so
     * afterTextChanged does nothing.
     */
    public int selectionStart = 0, selectionEnd = 0;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      selectionStart = i;
      selectionEnd = i + i2;
    }

    /**
     * For each style: when its toggle is off, a span that covers the new text is split around it
     * so the new characters stay plain. When the toggle is on, a neighbouring span of that style
     * is stretched over the new text, or a new span is created.
     */
    @Override
    public void afterTextChanged(final Editable editable) {
      // Bold style watcher
      if (selectionStart < selectionEnd) {
        // Split case. With bold over 0..10 and "x" typed at 4, the span has grown to 0..11. It is
        // trimmed to 0..4, and a new bold span covers 5..11.
        if (!boldButton.isSelected()) {
          StyleSpan[] bSpans = editable.getSpans(selectionStart, selectionEnd, StyleSpan.class);
          if (bSpans.length > 0) {
            StyleSpan target = null;
            for (StyleSpan span: bSpans) {
              if (span.getStyle() == android.graphics.Typeface.BOLD) {
                target = span;
                break;
              }
            }
            if (target != null) {
              int ss = editable.getSpanStart(target), se = editable.getSpanEnd(target);
              editable.setSpan(target, ss, selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectionEnd,
                      se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        } else {
          // The query is one character wider on each side so a span ending right before the
          // insertion is found. Exclusive spans do not grow when text is typed at their end.
          StyleSpan[] bSpans = editable.getSpans(selectionStart - 1, selectionEnd + 1, StyleSpan.class);
          if (bSpans.length == 0) {
            editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectionStart,
                    selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          } else {
            StyleSpan target = null;
            for (StyleSpan span: bSpans) {
              if (span.getStyle() == android.graphics.Typeface.BOLD) {
                target = span;
                break;
              }
            }
            // Stretch case. With bold over 0..4 and "x" typed at 4 (change 4..5), the end 4 is not
            // past 5, so the span becomes 0..5. A span that already reaches past the change is
            // left as it is.
            if (target != null) {
              int beginIdx = editable.getSpanStart(target), endIdx = editable.getSpanEnd(target);
              if (endIdx > selectionEnd) {
                editable.setSpan(target, beginIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              } else {
                editable.setSpan(target, beginIdx, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            } else {
              editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), selectionStart,
                      selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        }
        // Italic style watcher
        if (!italicButton.isSelected()) {
          StyleSpan[] bSpans = editable.getSpans(selectionStart, selectionEnd, StyleSpan.class);
          if (bSpans.length > 0) {
            StyleSpan target = null;
            for (StyleSpan span: bSpans) {
              if (span.getStyle() == android.graphics.Typeface.ITALIC) {
                target = span;
                break;
              }
            }
            if (target != null) {
              int ss = editable.getSpanStart(target), se = editable.getSpanEnd(target);
              editable.setSpan(target, ss, selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), selectionEnd,
                      se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        } else {
          StyleSpan[] bSpans = editable.getSpans(selectionStart - 1, selectionEnd + 1, StyleSpan.class);
          if (bSpans.length == 0) {
            editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), selectionStart,
                    selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          } else {
            StyleSpan target = null;
            for (StyleSpan span: bSpans) {
              if (span.getStyle() == android.graphics.Typeface.ITALIC) {
                target = span;
                break;
              }
            }
            if (target != null) {
              int beginIdx = editable.getSpanStart(target), endIdx = editable.getSpanEnd(target);
              if (endIdx > selectionEnd) {
                editable.setSpan(target, beginIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              } else {
                editable.setSpan(target, beginIdx, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            } else {
              editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), selectionStart,
                      selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        }
        // Underline style watcher
        if (!underlineButton.isSelected()) {
          UnderlineSpan[] bSpans = editable.getSpans(selectionStart, selectionEnd, UnderlineSpan.class);
          if (bSpans.length > 0) {
            int ss = editable.getSpanStart(bSpans[0]), se = editable.getSpanEnd(bSpans[0]);
            editable.setSpan(bSpans[0], ss, selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.setSpan(new UnderlineSpan(), selectionEnd,
                    se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        } else {
          UnderlineSpan[] bSpans = editable.getSpans(selectionStart - 1, selectionEnd + 1, UnderlineSpan.class);
          if (bSpans.length == 0) {
            editable.setSpan(new UnderlineSpan(), selectionStart,
                    selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          } else {
            int beginIdx = editable.getSpanStart(bSpans[0]), endIdx = editable.getSpanEnd(bSpans[0]);
            if (endIdx > selectionEnd) {
              editable.setSpan(bSpans[0], beginIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
              editable.setSpan(bSpans[0], beginIdx, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        }
        // Color style watcher
        if (currentColor == 0xFF000000) {
          ForegroundColorSpan[] bSpans = editable.getSpans(selectionStart, selectionEnd, ForegroundColorSpan.class);
          if (bSpans.length > 0) {
            ForegroundColorSpan target = null;
            for (ForegroundColorSpan span: bSpans) {
              if (span.getForegroundColor() != 0xFF000000) {
                target = span;
                break;
              }
            }
            if (target != null) {
              int ss = editable.getSpanStart(target), se = editable.getSpanEnd(target);
              editable.setSpan(target, ss, selectionStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              editable.setSpan(new ForegroundColorSpan(target.getForegroundColor()), selectionEnd,
                      se, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        } else {
          ForegroundColorSpan[] bSpans = editable.getSpans(selectionStart - 1, selectionEnd + 1, ForegroundColorSpan.class);
          if (bSpans.length == 0) {
            editable.setSpan(new ForegroundColorSpan(currentColor), selectionStart,
                    selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          } else {
            ForegroundColorSpan target = null;
            for (ForegroundColorSpan span: bSpans) {
              if (span.getForegroundColor() == currentColor) {
                target = span;
                break;
              }
            }
            if (target != null) {
              int beginIdx = editable.getSpanStart(target), endIdx = editable.getSpanEnd(target);
              if (endIdx > selectionEnd) {
                editable.setSpan(target, beginIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              } else {
                editable.setSpan(target, beginIdx, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            } else {
              editable.setSpan(new ForegroundColorSpan(currentColor), selectionStart,
                      selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        }
      }
    }
  }


  /**
   * Points the existing showcase at the send action. It must run only after onCreateView has built
   * showcaseView on a first visit.
   */
  public void showSendTutorial() {
    showcaseView.setTarget(new ToolbarActionTarget(toolbar, R.id.action_send));
    showcaseView.setContentText(getString(R.string.action_post_brief));
    showcaseView.overrideButtonClick(null);
    showcaseView.setButtonText(getString(R.string.close));
    showcaseView.show();
  }

  /** Called when the fragment is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Without arguments a fresh post object is used, and its id then decides whether the screen
    // runs in add mode.
    if (args != null) {
      topicPost = (ForumTopicPost)args.getSerializable("ForumTopicPostObject");
    } else {
      topicPost = new ForumTopicPost();
    }
    // Needed for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);
    contentWatcher = new TextStyleWatcher();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fm_edit_forum_topic, container, false);
    Activity activity = getActivity();
    // The toolbar belongs to the activity, not to this layout. It anchors the tutorial targets.
    toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

    AppPreferences preferences = AppPreferences.getInstance(getContext());
    // The flag is cleared before the tutorial is shown, so the tutorial appears only on the first
    // visit. commit() writes synchronously.
    if (preferences.prefs.getBoolean("FirstForumPost", true)) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putBoolean("FirstForumPost", false);
      }
      SharedPreferences.Editor pendingEditor = preferences.editor;
      if (pendingEditor != null) {
        pendingEditor.commit();
      }
      showcaseView = new ShowcaseView.Builder(getActivity())
          .setStyle(R.style.ShowcaseTheme)
          .withMaterialShowcase()
          .build();
      // Drafts get a two-step tutorial, the draft action first and then a Next button handled by
      // EditForumTopicClickListener. Other posts show only the send step.
      if (topicPost.draft) {
        showcaseView.setTarget(new ToolbarActionTarget(toolbar, R.id.action_draft));
        showcaseView.setContentText(getString(R.string.action_draft_brief));
        showcaseView.overrideButtonClick(new EditForumTopicClickListener(this));
        showcaseView.setButtonText(getString(R.string.next));
      } else {
        showSendTutorial();
      }
      showcaseView.show();
    }

    view.findViewById(R.id.color).setOnClickListener(this);
    view.findViewById(R.id.link).setOnClickListener(this);
    view.findViewById(R.id.image).setOnClickListener(this);
    view.findViewById(R.id.camera).setOnClickListener(this);
    colorBar = view.findViewById(R.id.color_bar);
    classPathText = (TextView)view.findViewById(R.id.class_path);
    boldButton = (ImageButton)view.findViewById(R.id.bold);
    boldButton.setOnClickListener(this);
    italicButton = (ImageButton)view.findViewById(R.id.italic);
    italicButton.setOnClickListener(this);
    underlineButton = (ImageButton)view.findViewById(R.id.underlined);
    underlineButton.setOnClickListener(this);

    contentEditText = (EditText)view.findViewById(R.id.content);
    subjectEditText = (EditText)view.findViewById(R.id.subject);
    // Loaded before the delayed runnable can start LoadPostTask, which indexes this array.
    forumTypes = getContext().getResources().getStringArray(R.array.forum_type);
    typeSpinner = (Spinner)view.findViewById(R.id.type);
    forumClassSpinner = (Spinner) view.findViewById(R.id.forum_class);
    forumClassSpinner.setOnItemSelectedListener(this);
    forumSubclassSpinner = (Spinner)view.findViewById(R.id.forum_subclass);
    forumClassBox = (LinearLayout)view.findViewById(R.id.forum_class_box);

    // Delayed 50 ms so the EditText has been laid out and has a real size. For example, width 1080
    // with 24 padding on each side gives 1032, and height 900 gives 600.
    contentEditText.postDelayed(new Runnable() {
      @Override
      public void run() {
        editorWidth = contentEditText.getWidth() - contentEditText.getPaddingLeft() - contentEditText.getPaddingRight();
        editorHeight = contentEditText.getHeight() * 2 / 3;
        // Mode choice: id 0 means a new topic (categories only); a draft loads categories and then
        // its body; anything else loads the body directly, and postId decides between "edit post"
        // and "reply".
        if (topicPost.id == 0) {
          getActivity().setTitle(R.string.add_forum_topic);
          new LoadCategoriesTask(getContext()).execute();
        } else {
          if (topicPost.draft) {
            getActivity().setTitle(R.string.edit_forum_draft);
            new LoadCategoriesTask(getContext()).execute(topicPost);
          } else {
            if (topicPost.postId != 0) {
              getActivity().setTitle(R.string.edit_forum_post);
            } else {
              getActivity().setTitle(R.string.reply_forum_topic);
            }
            new LoadPostTask().execute(topicPost);
          }
        }
      }
    }, 50);

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clears the existing items so only the menu for the current mode (add, draft or published) is
    // shown.
    menu.clear();
    if (topicPost.id == 0) {
      inflater.inflate(R.menu.edit_forum_topic_add, menu);
    } else {
      if (topicPost.draft) {
        inflater.inflate(R.menu.edit_forum_topic_draft, menu);
      } else {
        inflater.inflate(R.menu.edit_forum_topic, menu);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels pending BitmapLoadTask work, because onBitmapLoaded uses this fragment's views and
    // dialog.
    BitmapLoadTask.cancelAll();
  }

  // Editor toolbar buttons listener.
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.camera:
        // If this returns false, the camera is opened later from onRequestPermissionsResult once
        // permission is granted under request code 1.
        if (Utility.requestCameraPermission(getContext())) {
          openCamera();
        }
        break;
      case R.id.image:
        // Request code 1 routes the picked image to the matching case in onActivityResult. The
        // resolveActivity check skips the launch when no app can handle the pick.
        Intent imageInsertIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (imageInsertIntent.resolveActivity(getContext().getPackageManager()) != null) {
          startActivityForResult(imageInsertIntent, 1);
        }
        break;
      case R.id.bold:
        // Flips the toggle, swaps the icon, and applies the matching span to the current
        // selection. The toggle state also governs text typed afterwards.
        boldButton.setSelected(!boldButton.isSelected());
        if (boldButton.isSelected()) {
          boldButton.setImageResource(R.drawable.ic_format_bold_oceans_24dp);
          applySpan(new StyleSpan(android.graphics.Typeface.BOLD));
        } else {
          boldButton.setImageResource(R.drawable.ic_format_bold_black_24dp);
          applySpan(new StyleSpan(android.graphics.Typeface.NORMAL));
        }
        break;
      case R.id.italic:
        italicButton.setSelected(!italicButton.isSelected());
        if (italicButton.isSelected()) {
          italicButton.setImageResource(R.drawable.ic_format_italic_oceans_24dp);
          applySpan(new StyleSpan(android.graphics.Typeface.ITALIC));
        } else {
          italicButton.setImageResource(R.drawable.ic_format_italic_black_24dp);
          applySpan(new StyleSpan(android.graphics.Typeface.NORMAL));
        }
        break;
      case R.id.underlined:
        underlineButton.setSelected(!underlineButton.isSelected());
        if (underlineButton.isSelected()) {
          underlineButton.setImageResource(R.drawable.ic_format_underlined_oceans_24dp);
          applySpan(new UnderlineSpan());
        } else {
          underlineButton.setImageResource(R.drawable.ic_format_underlined_black_24dp);
          applySpan(new StyleSpan(android.graphics.Typeface.NORMAL));
        }
        break;
      case R.id.link:
        FragmentManager fragmentManager1 = getFragmentManager();
        // The tag lookup keeps a second link dialog from opening, for example on a double tap.
        if (fragmentManager1.findFragmentByTag("AttachLinkDialog") != null) return;
        LinkInputDialog attachLinkDialog = new LinkInputDialog();
        attachLinkDialog.listener = new EditForumLinkHandler(this);
        attachLinkDialog.show(fragmentManager1, "AttachLinkDialog");
        break;
      case R.id.color:
        FragmentManager fragmentManager = getFragmentManager();
        // Same single-instance guard for the colour picker. Its EditForumTopicCallback listener
        // receives the chosen colour.
        if (fragmentManager.findFragmentByTag("ColorPicker") != null) {
          return;
        }
        ColorPickerDialog dialog = new ColorPickerDialog();

        dialog.listener = new EditForumTopicCallback(this);
        dialog.show(fragmentManager, "ColorPicker");
        break;
    }
  }
  /**
   * The capture goes to a fixed file in the public Pictures folder, and onActivityResult case 0
   * rebuilds the same path, so the two must stay in sync. Nothing happens if external storage is
   * not mounted.
   */
  public void openCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    String state = Environment.getExternalStorageState();
    if (state.equals(Environment.MEDIA_MOUNTED)) {
      File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
              "iknow99.jpeg");
      if (!imageFile.getParentFile().exists()) {
        imageFile.getParentFile().mkdirs();
      }
      // The authority string must match the FileProvider declared in the app manifest for the
      // camera app to be given a usable content URI.
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
              FileProvider.getUriForFile(getContext(), "com.lorrinor.provider", imageFile));
      if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
        startActivityForResult(takePictureIntent, 0);
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // -1 is Activity.RESULT_OK. A cancelled pick or capture is ignored.
    if (resultCode != -1) return;
    switch (requestCode) {
      case 0: { // Camera
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "iknow99.jpeg");
        // Decodes the captured file at full size. UploadImageTask scales it down before uploading.
        Bitmap bm = BitmapFactory.decodeFile(imageFile.getPath());
        new UploadImageTask().execute(bm);
        break;
      }
      case 1: //Image
        try {
          BitmapFactory.Options bmOptions = new BitmapFactory.Options();
          // The picked image arrives as a content URI in the result intent and is read through the
          // ContentResolver.
          InputStream stream = getContext().getContentResolver().openInputStream(data.getData());
          Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
          stream.close();
          new UploadImageTask().execute(bitmap);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only a grant for request code 1 opens the camera. A denial does nothing.
    if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      openCamera();
    }
  }

  // Forum class spinner listeners
  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // classId stores the spinner position, so 0 means the prompt row is still selected, and
    // action_send refuses to post in that case.
    topicPost.classId = position;
    List<String> subcategoryNames = new ArrayList<>();
    // The prompt row has no subclasses, so the subclass spinner is disabled and subClassId is
    // reset to 0.
    if (position == 0) {
      subcategoryNames.add(getString(R.string.forum_subclass));
      forumSubclassSpinner.setEnabled(false);
      topicPost.subClassId = 0;
    } else {
      forumSubclassSpinner.setEnabled(true);
      // The subclass list has no prompt row. For example, subclasses [A, B] with subClassId 1
      // select B.
      ForumClass category = forumClasses.get(position - 1);
      for (ModelName subcategory : category.subClasses) {
        subcategoryNames.add(subcategory.name);
      }
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
            android.R.layout.simple_spinner_item, subcategoryNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    forumSubclassSpinner.setAdapter(adapter);
    // Reapplies the stored subClassId as a position, which restores a draft's saved subclass after
    // its class is selected.
    forumSubclassSpinner.setSelection(topicPost.subClassId);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) { }

  // Apply the style span
  public void applySpan(CharacterStyle characterStyle) {
    Spannable editable = contentEditText.getText();
    // The else branch passes the bounds in the other order, which covers a selection made from
    // right to left.
    if ((contentEditText.getSelectionEnd() > contentEditText.getSelectionStart())) {
      editable.setSpan(characterStyle, contentEditText.getSelectionStart(),
              contentEditText.getSelectionEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {
      editable.setSpan(characterStyle, contentEditText.getSelectionEnd(),
              contentEditText.getSelectionStart(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_send:
        // A post cannot be published with the prompt class. Publishing asks for confirmation
        // first, while saving a draft skips both the class check and the confirmation.
        if (topicPost.classId == 0) {
          Utility.showResourceDialog(R.string.alert_not_select_forum_class, getContext());
        } else {
          Utility.showResourceDialogWithOptions(getContext(), R.string.please_confirm_post_topic, true,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                      submitPost(false);
                    }
                  });
        }
        return true;
      case R.id.action_draft:
        submitPost(true);
        return true;
      case R.id.action_delete:
        Utility.showResourceDialogWithOptions(getContext(), R.string.please_confirm_delete_draft, true,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                    // Deletes the topic by its id once the user has confirmed.
                    new DeleteTopicTask(getContext(), EditForumTopicFragment.this).execute(topicPost.id);
                  }
                });
        return true;
      default:
        return false;
    }
  }

  /**
   * Both the subject and the content must be non-empty. type and subClassId are read from the
   * spinners, while classId was already set by onItemSelected.
   */
  public void submitPost(boolean draft) {
    if (TextUtils.isEmpty(subjectEditText.getText())) {
      Utility.showResourceDialog(R.string.alert_not_type_subject, getContext());
      return;
    }
    if (TextUtils.isEmpty(contentEditText.getText())) {
      Utility.showResourceDialog(R.string.alert_not_type_content, getContext());
      return;
    }
    topicPost.type = typeSpinner.getSelectedItemPosition();
    topicPost.subClassId = forumSubclassSpinner.getSelectedItemPosition();
    topicPost.draft = draft;
    // Html.toHtml turns the editor spans into HTML. Inline images are written out with the src
    // they were inserted with.
    String html = Html.toHtml(contentEditText.getText());
    topicPost.content = html;
    topicPost.subject = subjectEditText.getText().toString();
    Utility.logFields(topicPost);
    new PostTopicTask(getContext(), this).execute(topicPost);
  }

  @Override
  public boolean onBackPressed() {
    // Leaving the screen goes through a confirmation dialog, and the screen navigates up only if
    // the user confirms.
    Utility.showResourceDialogWithOptions(getContext(), R.string.alert_confirm_abort_post, true,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            NavigationActivity.navigateUp(getContext());
          }
        });
    return false;
  }
}
