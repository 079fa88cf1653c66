/*
 * Wraps a billing response code and debug message; code 0 counts as success, and any other code
 * counts as failure.
 */
package app.billing;

import app.util.Helpers;
import com.google.android.gms.internal.play_billing.zzb;

public final class BillingResult {
   public int responseCode;
   public String debugMessage;

   /** True when the response code is OK (0). */
   public final boolean isSuccess() {
      return this.responseCode == 0;
   }

   public final boolean isFailure() {
      return !isSuccess();
   }

   @Override
   public final String toString() {
      // Turns the numeric code into text before joining it with the labels and the debug message.
      String code = zzb.zzl(this.responseCode);
      return Helpers.concatFour("Response Code: ", code, ", Debug Message: ", this.debugMessage);
   }
}
