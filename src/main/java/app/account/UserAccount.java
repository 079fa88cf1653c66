/*
 * Holds a user's account data. It can be built from a JSON object string, and toJson writes it
 * back under the same key names, including a nested Storage object. Optional keys are read only
 * when present. Required keys are read directly, so a missing one stops parsing. toString joins
 * the email, password and certificate into one line.
 */
package app.account;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserAccount
{
    public String nickname;
    public String certificate;
    public String password;
    public String avatar;
    public String uuid;

    public boolean verified;
    public String verifyCode;
    public String email;
    public String spareMail;
    public String phoneNumber;
    public String lastSignIn;

    /**
     * Kept at 5 when the JSON has no MaxCars key.
     */
    public int maxCars = 5;
    public int numOfCars = 0;
    public int experience;
    public int reputation;
    public int bonus;
    /**
     * Read from and written to the JSON key "Type".
     */
    public int accountType = 0;
    public long expiryTimeMillis = 0;

    /**
     * An inner class holding the capacity figures; all three stay 0 unless the JSON carries a
     * Storage object.
     */
    public final class Storage
    {
        public int capacity = 0;
        public int used = 0;
        public int reward = 0;
    }

    public final Storage storage = new Storage();

    public UserAccount() { }
    /**
     * Parsing runs in key order, so a JSONException from a missing or mistyped required key leaves
     * every later field at its default; the exception is dropped.
     */
    public UserAccount(String jsonString)
    {
        try
        {
            final JSONObject object = new JSONObject(jsonString);
            if (object.has("Nickname"))
                this.nickname = object.getString("Nickname");
            if (object.has("Certificate"))
                this.certificate = object.getString("Certificate");
            if (object.has("Password"))
                this.password = object.getString("Password");
            if (object.has("Avatar"))
                this.avatar = object.getString("Avatar");
            if (object.has("UUID"))
                this.uuid = object.getString("UUID");
            if (object.has("VerifyCode"))
                this.verifyCode = object.getString("VerifyCode");
            if (object.has("MaxCars"))
            {
                maxCars = object.getInt("MaxCars");
            }
            if (object.has("NumOfCars"))
            {
                numOfCars = object.getInt("NumOfCars");
            }
            if (object.has("PhoneNumber"))
                this.phoneNumber = object.getString("PhoneNumber");
            if (object.has("SpareMail"))
                this.spareMail = object.getString("SpareMail");

            // the remaining settings can't be null
            this.verified = object.getBoolean("Verified");
            this.email = object.getString("Email");
            this.lastSignIn = object.getString("LastSignIn");
            this.experience = object.getInt("Experience");
            this.reputation = object.getInt("Reputation");
            this.bonus = object.getInt("Bonus");
            this.accountType = object.getInt("Type");
            this.expiryTimeMillis = object.getLong("ExpiryTimeMillis");

            // When present, Storage must hold all three keys, or the exception ends parsing here.
            if (object.has("Storage"))
            {
                final JSONObject storageObj = object.getJSONObject("Storage");
                storage.capacity = storageObj.getInt("Capacity");
                storage.used = storageObj.getInt("Used");
                storage.reward = storageObj.getInt("Reward");
            }
        }
        catch (JSONException ignored) {}
    }

    /**
     * Returns a JSON string representation of this user account.
     * @return the JSON string representation, or null if an error occurs
     */
    public final String toJson()
    {
        // A local alias only; the fields are read from the same object.
        final Storage storage = this.storage;
        try
        {
            final JSONObject result = new JSONObject();
            // org.json's put removes the key when given a null value, so null string fields are
            // left out of the output.
            result.put("Nickname", nickname);
            result.put("Certificate", certificate);
            result.put("UUID", uuid);
            result.put("Verified", verified);
            result.put("VerifyCode", verifyCode);
            result.put("Email", email);
            result.put("Avatar", avatar);
            result.put("LastSignIn", lastSignIn);
            result.put("MaxCars", maxCars);
            result.put("NumOfCars", numOfCars);
            result.put("Experience", experience);
            result.put("Reputation", reputation);
            result.put("Bonus", bonus);
            result.put("Password", password);
            result.put("Type", accountType);
            result.put("ExpiryTimeMillis", expiryTimeMillis);
            // Written only when set, matching the has-checks the constructor applies to these
            // keys.
            if (spareMail != null)
                result.put("SpareMail", spareMail);
            if (phoneNumber != null)
                result.put("PhoneNumber", phoneNumber);

            final JSONObject storageObj = new JSONObject();
            storageObj.put("Capacity", storage.capacity);
            storageObj.put("Used", storage.used);
            storageObj.put("Reward", storage.reward);
            // Storage is always written, so a parsed copy of this output fills the Storage fields
            // too.
            result.put("Storage", storageObj);
            return result.toString();
        }
        catch (JSONException e) { return null; }
    }

    @Override
    public final String toString()
    {
        String result = "User:" + this.email + " Pw:" + this.password + " Cer:" + this.certificate;
        result += "";
        return result;
    }
}
