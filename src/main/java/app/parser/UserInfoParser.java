/*
 * Reads the account object under the top-level key "UserInfo" into a new UserAccount. Known keys
 * map onto its fields, and a nested "Storage" object maps onto its storage part; values under
 * every other top-level key are skipped. getUserInfo hands the account back after calling toJson
 * on it, and parseAccount adds a status check on the inherited code, turning a failed or empty
 * reply into a ServerException. readObjectField must therefore have run and found the key before
 * parseAccount can return an account.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.account.UserAccount;
import com.lorrinor.server.ServerException;

import java.io.IOException;
import java.io.InputStream;

public final class UserInfoParser extends ServerResponse {

    /**
     * Null until a "UserInfo" key is read, so a reply without that key leaves it null.
     */
    public UserAccount userInfo;

    public UserInfoParser(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    public final void readObjectField(String str) throws IOException {
        // Extra top-level objects or arrays are skipped whole here, so they do not disturb the
        // reader's position.
        if (!"UserInfo".equals(str)) {
            skipValue();
            return;
        }
        // A new account is made each time the key appears, so a second "UserInfo" in the same
        // reply replaces the first.
        this.userInfo = new UserAccount();
        beginObject();
        while (hasNext()) {
            String nextName = nextName();
            // A null value is consumed and the field left as the new account had it, so "Avatar":
            // null leaves avatar at its initial value.
            if (peek() == JsonToken.NULL) {
                nextNull();
            } else {
                // Keys are matched exactly and case-sensitively, and the first match wins. An
                // unknown key is skipped with its whole value, including any nested objects or
                // arrays.
                if ("Nickname".equals(nextName)) {
                    this.userInfo.nickname = nextString();
                } else {
                    if ("Certificate".equals(nextName)) {
                        this.userInfo.certificate = nextString();
                    } else {
                        if ("UUID".equals(nextName)) {
                            this.userInfo.uuid = nextString();
                        } else {
                            if ("Verified".equals(nextName)) {
                                // Verified must be a JSON boolean; nextBoolean does not accept a
                                // string such as "true".
                                this.userInfo.verified = nextBoolean();
                            } else {
                                if ("VerifyCode".equals(nextName)) {
                                    this.userInfo.verifyCode = nextString();
                                } else {
                                    if ("Email".equals(nextName)) {
                                        this.userInfo.email = nextString();
                                    } else {
                                        if ("MaxCars".equals(nextName)) {
                                            // MaxCars and NumOfCars are read with nextInt, so a
                                            // fractional value such as 2.5 is rejected rather than
                                            // rounded.
                                            this.userInfo.maxCars = nextInt();
                                        } else {
                                            if ("NumOfCars".equals(nextName)) {
                                                this.userInfo.numOfCars = nextInt();
                                            } else {
                                                if ("Avatar".equals(nextName)) {
                                                    this.userInfo.avatar = nextString();
                                                } else {
                                                    if ("PhoneNumber".equals(nextName)) {
                                                        this.userInfo.phoneNumber = nextString();
                                                    } else {
                                                        if ("SpareMail".equals(nextName)) {
                                                            this.userInfo.spareMail = nextString();
                                                        } else {
                                                            if ("LastSignIn".equals(nextName)) {
                                                                // LastSignIn is kept as the raw string and is not
                                                                // parsed into a time.
                                                                this.userInfo.lastSignIn = nextString();
                                                            } else {
                                                                if ("Experience".equals(nextName)) {
                                                                    this.userInfo.experience = nextInt();
                                                                } else {
                                                                    if ("Reputation".equals(nextName)) {
                                                                        this.userInfo.reputation = nextInt();
                                                                    } else {
                                                                        if ("Bonus".equals(nextName)) {
                                                                            this.userInfo.bonus = nextInt();
                                                                        } else {
                                                                            if ("Type".equals(nextName)) {
                                                                                // "Type" is stored as accountType. ExpiryTimeMillis
                                                                                // is read as a long, so millisecond timestamps
                                                                                // beyond the int range fit.
                                                                                this.userInfo.accountType = nextInt();
                                                                            } else {
                                                                                if ("ExpiryTimeMillis".equals(nextName)) {
                                                                                    this.userInfo.expiryTimeMillis = nextLong();
                                                                                } else {
                                                                                    if ("Storage".equals(nextName)) {
                                                                                        // Storage values are written into
                                                                                        // userAccount.storage, which must already exist on a
                                                                                        // new UserAccount because this block never creates
                                                                                        // it.
                                                                                        UserAccount userAccount = this.userInfo;
                                                                                        beginObject();
                                                                                        while (hasNext()) {
                                                                                            String storageName = nextName();
                                                                                            // Inside Storage a null is likewise consumed and the
                                                                                            // value left unset. Capacity, Used and Reward are
                                                                                            // read as ints.
                                                                                            if (peek() == JsonToken.NULL) {
                                                                                                nextNull();
                                                                                            } else {
                                                                                                if ("Capacity".equals(storageName)) {
                                                                                                    userAccount.storage.capacity = nextInt();
                                                                                                } else {
                                                                                                    if ("Used".equals(storageName)) {
                                                                                                        userAccount.storage.used = nextInt();
                                                                                                    } else {
                                                                                                        if ("Reward".equals(storageName)) {
                                                                                                            userAccount.storage.reward = nextInt();
                                                                                                        } else {
                                                                                                            skipValue();
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        // Closes the Storage object so the outer loop
                                                                                        // continues with the next account key.
                                                                                        endObject();
                                                                                    } else {
                                                                                        skipValue();
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Closes the account object, leaving the reader at the next top-level key.
        endObject();
    }

    public final UserAccount getUserInfo() {
        // toJson is called on the account before it is returned, so userInfo must be non-null
        // here; calling this when no account was read throws NullPointerException.
        this.userInfo.toJson();
        return this.userInfo;
    }

    /**
     * The account in a sign-in reply. A reply whose status is not 0, or that has no account,
     * becomes a ServerException with that status, so Dart gets the code (40, 41, 42 ...).
     */
    public final UserAccount parseAccount() throws ServerException {
        // A non-zero code takes precedence: code 41 with an account present still throws
        // ServerException(41). The substitute code -10 applies only when code is 0 and no account
        // was read. With code 0 and an account, getUserInfo returns it.
        if (code != 0 || userInfo == null) throw new ServerException(code != 0 ? code : -10);
        return getUserInfo();
    }
}
