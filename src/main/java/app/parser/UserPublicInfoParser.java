/*
 * Reads the object under the top-level key "UserPublicInfo" into a new ProfileInfo and keeps only
 * nickname and avatar. Any other key, at either level, is skipped.
 */
package app.parser;

import com.google.gson.stream.JsonToken;

import app.model.profile.ProfileInfo;

import java.io.BufferedInputStream;
import java.io.IOException;

public final class UserPublicInfoParser extends ServerResponse {

    public ProfileInfo userPublicInfo;

    public UserPublicInfoParser(java.io.InputStream bufferedInputStream) throws IOException {
        super(bufferedInputStream);
    }

    @Override
    public final void readObjectField(String str) throws IOException {
        // When the key is absent, userPublicInfo is never assigned and stays null.
        if (!"UserPublicInfo".equals(str)) {
            skipValue();
            return;
        }
        this.userPublicInfo = new ProfileInfo();
        beginObject();
        while (hasNext()) {
            String nextName = nextName();
            // A null is consumed and leaves the field unset, so "Avatar": null keeps the profile's
            // initial avatar.
            if (peek() == JsonToken.NULL) {
                nextNull();
            } else {
                if ("Nickname".equals(nextName)) {
                    this.userPublicInfo.nickname = nextString();
                } else {
                    if ("Avatar".equals(nextName)) {
                        this.userPublicInfo.avatar = nextString();
                    } else {
                        skipValue();
                    }
                }
            }
        }
        endObject();
    }
}
