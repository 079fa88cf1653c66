/*
 * Static helpers for string building, size formatting, small map and list operations and
 * code-to-name lookups. A few also wrap Android calls, such as checking location providers and
 * reading a binder from a parcel. Each method stands alone and keeps no state.
 */
package app.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.TextView;


import com.google.android.gms.dynamic.IObjectWrapper;
import com.lorrinor.widget.InfoBox;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;



public final class Helpers {

   /**
    * Always throws a NullPointerException, because throwing null does so; the arguments are
    * ignored.
    */
   public static void throwNull(int first, int last, Class javaClass) {
      throw null;
   }

   /**
    * Always throws a NullPointerException, whatever ref is.
    */
   public static void throwNullPointer(Object ref) {
      throw null;
   }

   /**
    * Looks up the string resource id through the box's context and shows that string in view.
    */
   public static void setBoxText(InfoBox box, int id, TextView view) {
      String str = box.getContext().getString(id);
      view.setText(str);
   }

   public static String concatTwo(String a, String b) {
      return a + b;
   }

   public static String concatThree(String a, String b, String c) {
      return new StringBuilder(a).append(b).append(c).toString();
   }

   /**
    * Appends a and b to the given builder and returns its whole content, including any text
    * already in it.
    */
   public static String appendTwo(StringBuilder builder, String a, String b) {
      return builder.append(a).append(b).toString();
   }

   /**
    * Formats value with format and appends unit, so 1.5 with "#.#" and "KB" gives "1.5KB".
    */
   public static String appendFormatted(java.text.DecimalFormat format, double value, StringBuilder builder, String unit) {
      return builder.append(format.format(value)).append(unit).toString();
   }

   public static HashMap singleEntryMap(Object key, Object value) {
      HashMap map = new HashMap();
      map.put(key, value);
      return map;
   }

   public static String concatFour(String a, String b, String c, String d) {
      return new StringBuilder(a).append(b).append(c).append(d).toString();
   }

   public static String concatStringInt(String a, int b) {
      return new StringBuilder(a).append(b).toString();
   }

   public static String concatStringIntString(String a, int b, String c) {
      return new StringBuilder(a).append(b).append(c).toString();
   }



   /**
    * Stores list in map under key a, then returns a new list with capacity b that holds only c.
    */
   public static ArrayList putListAndCreate(int a, HashMap map, ArrayList list, int b, String c) {
      map.put(a, list);
      list = new ArrayList(b);
      list.add(c);
      return list;
   }


   /**
    * Maps codes 1 to 5 to their names; any other code gives the four-letter string "null", not a
    * null reference.
    */
   public static String phoneNumberFormatName(int nameCode) {
      if (nameCode == 1) {
         return "FROM_NUMBER_WITH_PLUS_SIGN";
      } else if (nameCode == 2) {
         return "FROM_NUMBER_WITH_IDD";
      } else if (nameCode == 3) {
         return "FROM_NUMBER_WITHOUT_PLUS_SIGN";
      } else if (nameCode == 4) {
         return "FROM_DEFAULT_COUNTRY";
      } else if (nameCode == 5) {
         return "UNSPECIFIED";
      } else {
         return "null";
      }
   }

   /**
    * Codes 1 and 2 give names, and any other code gives the string "null".
    */
   public static String workRequestName(int type) {
      return type == 1 ? "RUN_AS_NON_EXPEDITED_WORK_REQUEST" : (type == 2 ? "DROP_WORK_REQUEST" : "null");
   }

   /**
    * Codes 1 to 8 map to names in order, and any other code gives the string "null".
    */
   public static String barrierSideName(int type) {
      if (type == 1) {
         return "UNKNOWN";
      } else if (type == 2) {
         return "HORIZONTAL_DIMENSION";
      } else if (type == 3) {
         return "VERTICAL_DIMENSION";
      } else if (type == 4) {
         return "LEFT";
      } else if (type == 5) {
         return "RIGHT";
      } else if (type == 6) {
         return "TOP";
      } else if (type == 7) {
         return "BOTTOM";
      } else {
         return type == 8 ? "BASELINE" : "null";
      }
   }

   /**
    * Throws ClassCastException for any non-null value and returns normally only for null.
    */
   public static void checkNotNullCast(Object value) {
      if (value != null) {
         throw new ClassCastException();
      }
   }




   /**
    * True when either the GPS provider or the network provider is enabled.
    */
   public static boolean isLocationEnabled(Context context) {
      LocationManager manager = (LocationManager)context.getSystemService("location");
       boolean gpsEnabled = manager.isProviderEnabled("gps");
       boolean networkEnabled = manager.isProviderEnabled("network");
      return gpsEnabled || networkEnabled;
   }

   /**
    * Puts value, boxed to Integer, under key and returns result unchanged.
    */
   public  static Integer putIntegerEntry(int value, HashMap s, Integer key, int result)  {
       s.put(key, value);
       return result;
   }

   /**
    * Example: value 10, offset 2, scale 3 and base 1 give (10 - 2) * 3 + 1 = 25.
    */
   public static float scaleAndOffset(float value,  float offset,  float scale, float base) {
      return ((value - offset) * scale) + base;
   }

   /**
    * Returns the builder itself rather than a string, so callers can keep appending.
    */
   public static StringBuilder buildStringBuilder(String first,
                                                  int second,
                                                  String third,
                                                  int fourth,
                                                  String fifth) {
      StringBuilder builder = new StringBuilder(first);
      builder.append(second);
      builder.append(third);
      builder.append(fourth);
      builder.append(fifth);
      return builder;
   }
   public static String appendIntAndString(StringBuilder builder, int number, String text) {
      builder.append(number);
      builder.append(text);
      return builder.toString();
   }
   public static StringBuilder concatThreeBuilder(String first, String second, String third) {
      StringBuilder builder = new StringBuilder(first);
      builder.append(second);
      builder.append(third);
      return builder;
   }

   /**
    * The parcel is recycled after the read, so the caller must not use py afterwards.
    */
   public static IObjectWrapper readBinderWrapper(Parcel py) {
      final IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(py.readStrongBinder());
      py.recycle();
      return wrapper;
   }



}
