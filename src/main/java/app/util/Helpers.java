package app.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Parcel;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzee;
import com.google.android.gms.internal.measurement.zzbl;
import com.google.android.gms.internal.measurement.zzh;
import com.google.android.gms.measurement.internal.zzge;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.lorrinor.widget.InfoBox;

import io.flutter.embedding.android.KeyboardMap$2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.internal.j_2;

import checks.NullCheck;
import dispatcher.ServiceFactory;

public final class Helpers {

   /**
    * "throw null" always throws a NullPointerException, whatever the arguments.
    */
   public static void throwNull(int first, int last, Class javaClass) {
      throw null;
   }

   public static void throwNullPointer(Object ref) {
      throw null;
   }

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
    * Only the first count args are passed to the format. A count above args.length pads with
    * nulls.
    */
   public static String formatChecked(Object[] args, int count, String format, String name) {
      String result = String.format(format, Arrays.copyOf(args, count));
      NullCheck.checkValue(result, name);
      return result;
   }

   /**
    * A construction failure is rethrown as ServiceConfigurationError, as ServiceLoader reports
    * provider errors.
    */
   public static Iterator loadServices() {
      Iterable services = null;
      try {
         services = Arrays.asList(new j_2[] { new ServiceFactory()});
      } catch(Throwable e) {
         throw new ServiceConfigurationError(e.getMessage(), e);
      }
      return services.iterator();
   }

   /**
    * Stores the current list under key a, then returns a new list of capacity b holding only c.
    */
   public static ArrayList putListAndCreate(int a, HashMap map, ArrayList list, int b, String c) {
      map.put(a, list);
      list = new ArrayList(b);
      list.add(c);
      return list;
   }

   /**
    * Stores a under key and returns b boxed. The stored and returned values are independent.
    */
   public static Long putAndReturn(long a, KeyboardMap$2 s,  Long key, long b) {
      s.put(key, a);
      return b;
   }

   /**
    * Codes 1 to 5 map to names. Anything else returns the string "null", not a null reference.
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

   public static String workRequestName(int type) {
      return type == 1 ? "RUN_AS_NON_EXPEDITED_WORK_REQUEST" : (type == 2 ? "DROP_WORK_REQUEST" : "null");
   }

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
    * Throws ClassCastException for any non-null value. Only null passes.
    */
   public static void checkNotNullCast(Object value) {
      if (value != null) {
         throw new ClassCastException();
      }
   }

   public static Object getListItem(zzbl type, int size, List list, int index) {
      zzh.zzh(type.name(), size, list);
      return list.get(index);
   }

   public static void logEvent(String prefix, int number, String message) {
      zzee.zze(message, new StringBuilder(prefix).append(number).toString());
   }


   public static boolean isLocationEnabled(Context context) {
      LocationManager manager = (LocationManager)context.getSystemService("location");
       boolean gpsEnabled = manager.isProviderEnabled("gps");
       boolean networkEnabled = manager.isProviderEnabled("network");
      return gpsEnabled || networkEnabled;
   }

   public  static Integer putIntegerEntry(int value, HashMap s, Integer key, int result)  {
       s.put(key, value);
       return result;
   }

   /**
    * Example: value 10, offset 2, scale 3, base 1 gives (8 * 3) + 1 = 25.
    */
   public static float scaleAndOffset(float value,  float offset,  float scale, float base) {
      return ((value - offset) * scale) + base;
   }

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
   public static String appendExceptionLabel(RecyclerView view, StringBuilder builder) {
      builder.append(view.exceptionLabel());
      return builder.toString();
   }
   public static void logDebugMessage(zzge source, String message) {
      source.zzaA().zzd().zza(message);
   }

   public static void logWarning(zzge source, String message) {
      source.zzaA().zzj().zza(message);
   }
   /**
    * The parcel is recycled here, so callers must not read from it afterwards.
    */
   public static IObjectWrapper readBinderWrapper(Parcel py) {
      final IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(py.readStrongBinder());
      py.recycle();
      return wrapper;
   }

   public static FieldDescriptor withTag(int tag, FieldDescriptor.Builder builder) {
      return builder
              .withProperty(AtProtobuf.builder()
                      .tag(tag)
                      .build())
              .build();
   }


}
