/*
 * Gathers static helpers for unit and fuel-economy conversion, bitmap scaling, date and number
 * formatting, file locations, network and storage checks, alert dialogs and runtime permission
 * requests. The methods are independent apart from a few shared pieces: the two date formats set
 * up in the static block, the single cache image file that getFilePathFromUri writes and
 * getCacheImageFile locates, and the convert methods that dispatch to the unit helpers. Two
 * methods are declared native and have their bodies in native code.
 */
package com.lorrinor.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.TypedValue;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import codetail.graphics.drawables.LollipopDrawablesCompat;

import com.lorrinor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

	public static native String getAuthCode(int uid, String key);

	public static native String getServerURL();
	
	/**
	 * Rounds to the nearest whole kilometer: 10 miles is 16.09, returned as 16.
	 */
	public static int milesToKilometers(int miles) {
		return (int) Math.round(miles * 1.6093471050262451);
	}
	
	public static double litersFromUkGallons(double ukGallons) {
		return ukGallons * 4.54607439041137695;
	}
	
	public static double litersFromUsGallons(double usGallons) {
		return usGallons * 3.78541183471679687;
	}
	
	public static double kilometersToMiles(double kilometers) {
		return kilometers * 0.621370017528533936;
	}
	
	/**
	 * Scales to exactly maxWidthOfImage wide unless that makes it too tall; in that case the
	 * height is capped and the width shrunk in proportion, so small images get enlarged. For
	 * 400x300 with limits 200x100, the height of 150 exceeds 100, so the width becomes 200*100/150
	 * = 133 and the height 100. Integer division truncates, and a zero width throws
	 * ArithmeticException.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxWidthOfImage, int maxHeightOfImage) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int nHeight = height * maxWidthOfImage / width;
		int nWidth = maxWidthOfImage;
		if (nHeight > maxHeightOfImage) {
			nWidth = maxWidthOfImage * maxHeightOfImage / nHeight;
			nHeight = maxHeightOfImage;
		}

		Matrix matrix = new Matrix();
		matrix.postScale((float) nWidth / (float) bitmap.getWidth(), (float) nHeight / (float) bitmap.getHeight());
		Bitmap resized = null;
		resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// The input bitmap is recycled, so only the returned one may be used afterwards.
		bitmap.recycle();
		System.gc();

		return resized;
	}

	/**
	 * Only shrinks: the width is capped first, then the height, each keeping the aspect ratio. For
	 * 1000x500 into 400x400, the width step gives 400x200, which already fits the height.
	 */
	public static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		boolean needResize = false;
		int nWidth = width;
		int nHeight = height;

		if (nWidth > maxWidth) {
			nHeight = nHeight * maxWidth / nWidth;
			nWidth = maxWidth;
			needResize = true;
		}
		if (nHeight > maxHeight) {
			nWidth = nWidth * maxHeight / nHeight;
			nHeight = maxHeight;
			needResize = true;
		}

		// An image that already fits comes back as the same object and is not recycled; otherwise
		// the input is recycled and a new bitmap is returned.
		if (needResize) {
			Matrix matrix = new Matrix();
			matrix.postScale((float) nWidth / (float) bitmap.getWidth(), (float) nHeight / (float) bitmap.getHeight());
			Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			return resized;
		} else {
			return bitmap;
		}
	}

	/**
	 * Always scales to widthToFit, enlarging or shrinking, and leaves the input bitmap alive.
	 */
	public static Bitmap scaleBitmapToWidth(Bitmap bitmap, int widthToFit) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int nHeight = height * widthToFit / width;
		int nWidth = widthToFit;

		Matrix matrix = new Matrix();
		matrix.postScale((float) nWidth / (float) bitmap.getWidth(), (float) nHeight / (float) bitmap.getHeight());
		Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return resized;
	}

	public static void logFields(Object object) {
		String str = object.getClass() + " - \n";

		Class<?> cls = object.getClass();
		try {
			// getFields lists only public fields, including inherited ones; null values are
			// skipped.
			Field[] fields = cls.getFields();
			for (Field f : fields) {
				f.setAccessible(true);
				Object val = f.get(object);

				if (val != null) {
					str += f.getName() + "=" + String.valueOf(val) + "\n";
				}
			}

		}
		catch (IllegalAccessException ex) {
		}
	}

	/**
	 * Both patterns are identical and differ only in zone: the first is fixed to UTC by the static
	 * block below, the second keeps the device default zone.
	 */
	public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	static {
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Reinterprets a UTC timestamp in local time, so on a device at UTC+2 a time of 12:00 comes
	 * out as 14:00; text that fails to parse is returned unchanged.
	 */
	public static String normalizeDate(String utcString) {
		try {
			Date date = utcDateFormat.parse(utcString);
			String result = localDateFormat.format(date);
			return result;
		} catch (ParseException ex) {
			return utcString;
		}
	}

	public static boolean isValidEmail(String email) {
		// Requires a local part of letters, digits, _, - or +, optional dot-separated further
		// parts, and a final domain label of at least two letters.
		Pattern Reg3 = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		Matcher matcher3 = Reg3.matcher(email);

		return matcher3.matches();
	}

	/**
	 * month is zero-based and printed plus one with a leading zero, so 8 prints as 09; a
	 * dayOfMonth of 0 or less leaves the day out and yields only year-month.
	 */
	public static String formatDate(int year, int month, int dayOfMonth) {
		StringBuilder builder = new StringBuilder();
		builder.append(year);
		builder.append("-");
		if (month + 1 < 10) builder.append("0");
		builder.append(month + 1);
		if (dayOfMonth > 0) {
			builder.append("-");
			if (dayOfMonth < 10) builder.append("0");
			builder.append(dayOfMonth);
		}
		return builder.toString();
	}

	/**
	 * Points are divided by ten to give p, then the level is (int)(sqrt(4p) - 2) / 2. For 250
	 * points, p is 25, sqrt(100) is 10, and (10 - 2) / 2 gives level 4. Fewer than 10 points gives
	 * -1, which is clamped to 0 below.
	 */
	public static int computeLevel(int userPoint) {
		userPoint = userPoint / 10;
		int level = ((int) (Math.sqrt(4 + (4 * (userPoint - 1))) - 2)) / 2;
		if (level < 0)
			level = 0;
		return level;
	}

	public static long availableStorageBytes() {
		// Free bytes are the available blocks times the block size on the primary external storage
		// volume.
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long freeBlocks = fs.getAvailableBlocksLong();
		return freeBlocks * fs.getBlockSizeLong();
	}

	/**
	 * A file URI returns its path directly, and any scheme other than file or content returns
	 * null. Content is decoded as an image and re-saved as JPEG at quality 95 to a fixed cache
	 * file, which each call overwrites. A stream that does not decode leaves the bitmap null, so
	 * compress throws; that and any other error is logged and rethrown after both streams are
	 * closed.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) throws Error, Exception {
		String imagePath = null;
		String scheme = uri.getScheme();
		String data = uri.getSchemeSpecificPart();
		if ("file".equals(scheme)) {
			imagePath = uri.getPath();
		} else if ("content".equals(scheme)) {
			File cache = context.getExternalCacheDir();
			InputStream in = null;
			FileOutputStream out = null;
			try {
				in = context.getContentResolver().openInputStream(uri);
				if (in != null) {
					File file = new File(cache, "iknow99.jpeg");
					out = new FileOutputStream(file);
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
					imagePath = file.getPath();
				}
			} catch (Error | Exception ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return imagePath;
	}

	public static File getCacheImageFile(Context context) {
		File cache = context.getExternalCacheDir();
		// The directory is created if missing, but the image file itself is not; it is the same
		// file getFilePathFromUri writes.
		if (cache.exists() == false) {
			cache.mkdirs();
		}

		File result = new File(cache, "iknow99.jpeg");
		return result;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		if (connectivityManager == null)
			return false;
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// The network counts as available only when there is an active network that is both
		// available and connected.
		if (info == null || !info.isAvailable() || !info.isConnected())
			return false;
		return true;
	}

	public static byte[] md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes uses the platform default charset, so for non-ASCII text the digest depends
			// on it; null is returned if MD5 is not provided.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			return messageDigest;
		}
		catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

	public static String toHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xFF turns the signed byte into 0..255, and single digits are padded,
			// so -1 prints ff and 10 prints 0a.
			String str = Integer.toHexString(b & 0xFF);
			if (str.length() < 2) builder.append("0");
			builder.append(str);
		}
		return builder.toString();
	}

	public static void dialPhone(Context context, String number) {
		try {
			// ACTION_CALL places the call directly; without the call permission it throws
			// SecurityException, and the dialer opens with the number instead, leaving the user to
			// press call. A missing handling activity on the first attempt is ignored.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + number));
			context.startActivity(callIntent);
		} catch (SecurityException ex) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
			context.startActivity(intent);
		} catch (ActivityNotFoundException ex) {

		}
	}
	public static void setRippleBackground(View view) {
		view.setBackground(LollipopDrawablesCompat.getDrawable(view.getResources(), R.drawable.ripple_effect, view.getContext().getTheme()));
	}

	public static void showResourceDialog(int stringResId, Context context) {
		showResourceDialogWithOptions(context, stringResId, false, null);
	}

	public static void showTextDialog(Context context, String text) {
		showTextDialogWithOptions(context, text, false, null);
	}

	public static void showResourceDialogWithOptions(Context context, int stringResId, boolean showCancel, DialogInterface.OnClickListener onPositiveClickListener) {
		if (context == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(stringResId);
		builder.setPositiveButton(R.string.ok, onPositiveClickListener);
		if (showCancel) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		Dialog dialog = builder.create();
		// Touching outside does not close the dialog; the cancel button has no listener and just
		// dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void showTextDialogWithOptions(Context context, String text, boolean showCancel, DialogInterface.OnClickListener onPositiveClickListener) {
		if (context == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.ok, onPositiveClickListener);
		if (showCancel) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static double kmPerLiterToUsGallonsPer100Miles(double kmPerLiter) {
		// Zero returns 0 instead of dividing by zero. km/L times 2.352 gives US miles per gallon,
		// so 10 km/L is 23.52 mpg, and 100 / 23.52 is about 4.25 gallons per 100 miles.
		if (kmPerLiter == 0) return 0;
		double mpg = kmPerLiter * 2.3521413803100586;
		return 100 / mpg;
	}

	public static double kmPerLiterToUkGallonsPer100Miles(double kmPerLiter) {
		// Same as above with the UK factor: 10 km/L is 28.25 mpg, about 3.54 gallons per 100
		// miles.
		if (kmPerLiter == 0) return 0;
		double mpg = kmPerLiter * 2.824794292449951;
		return 100 / mpg;
	}

	public static double kmPerLiterToLitersPer100Km(double kpl) {
		// 10 km/L gives 10 L/100 km; zero returns 0 rather than dividing.
		if (kpl == 0) return 0;
		return 100 / kpl;
	}

	/**
	 * Codes 1 and 2 treat the value as US or UK gallons and return liters, 3 turns kilometers into
	 * miles, 4 and 5 give US or UK miles per gallon from km/L, and 6 to 8 give the per-100 forms
	 * above; any other code returns the value unchanged.
	 */
	public static double convertFuelEconomy(double value, int unit) {
		switch (unit) {
			case 1:
				return litersFromUsGallons(value);
			case 2:
				return litersFromUkGallons(value);
			case 3:
				return kilometersToMiles(value);
			case 4:
				return value * 2.3521413803100586;
			case 5:
				return value * 2.824794292449951;
			case 6:
				return kmPerLiterToLitersPer100Km(value);
			case 7:
				return kmPerLiterToUsGallonsPer100Miles(value);
			case 8:
				return kmPerLiterToUkGallonsPer100Miles(value);
		}
		return value;
	}

	public static double convertFuelConsumption(double value, int unit) {
		switch (unit) {
			case 1:
				return kilometersToMiles(value);
			case 2:
				return kmPerLiterToLitersPer100Km(value);
			case 3:
				// km/L times 0.62137 is miles per liter, so this yields liters per 100 miles,
				// narrowed to float precision; 10 km/L gives about 16.09.
				return (float) (100.0 / (value * 0.62137));
		}
		return value;
	}

	public static double gallonsUsFromLiters(double liters) {
		return liters * 0.264172052;
	}

	public static double gallonsUkFromLiters(double liters) {
		return liters * 0.21997;
	}
	
	/**
	 * 100 km gives 62.137, rounded to 62.
	 */
	public static int kilometersToMilesRounded(int kilometers) {
		return (int) Math.round(kilometers * 0.6213700175285339);
	}
	
	public static String generateUuid() {
		return UUID.randomUUID().toString().toLowerCase();
	}

	public static File getAvatarFile(Context context) {
		// Points to a fixed name in the app's internal files directory; the file is not created or
		// checked here.
		ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
		File directory = cw.getFilesDir();

		File mypath = new File(directory, "avatar.jpeg");
		return mypath;
	}

	public static int dpToPx(Context context, float dp) {
		Resources resources = null;
		// With no context, the system display metrics are used. The result is truncated, so 16 dp
		// at density 2 gives 32, and 10.5 dp at density 1.5 gives 15.
		if (context == null) resources = Resources.getSystem();
		else resources = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}
	
	public static boolean requestStoragePermission(Context context) {
		// Runtime requests apply only from API 23 through 29; outside that range, true is returned
		// without checking. The context must be an Activity for the cast. false means a request
		// was started with code 1, and the answer arrives in the activity's permission result
		// callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

					androidx.core.app.ActivityCompat.requestPermissions((Activity) context, permissions, 1);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Request code 3 tells this request apart in the activity's permission callback; false means
	 * the request was started.
	 */
	public static boolean requestCameraPermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[] { Manifest.permission.CAMERA };

				androidx.core.app.ActivityCompat.requestPermissions((Activity) context, permissions, 3);
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the host activity, so the result reaches the activity's callback with code 2; a
	 * detached fragment returns false without asking.
	 */
	public static boolean requestCallPhonePermission(Fragment fragment) {
		FragmentActivity activity = fragment.getActivity();
		if (activity == null) return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[] { Manifest.permission.CALL_PHONE };

				androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 2);
				return false;
			}
		}
		return true;
	}

	/**
	 * Same API range and request code 1 as requestStoragePermission, but through the fragment's
	 * host activity; a detached fragment returns false.
	 */
	public static boolean requestStoragePermissionForFragment(Fragment fragment) {
		FragmentActivity activity = fragment.getActivity();
		if (activity == null) return false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
				if (androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

					androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 1);
					return false;
				}
			}
		}
		return true;
	}
}
