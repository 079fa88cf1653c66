package app.model.profile;

/**
 * Another user's public profile (Profile?M=PublicInfo): nickname and avatar URL.
 */
public class ProfileInfo {
    public String nickname;
    public String avatar;
}
