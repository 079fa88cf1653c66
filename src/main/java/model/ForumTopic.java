package model;

import java.io.Serializable;

import app.car.UserVehicleInfo;

/**
 * A forum topic as the topic lists show it (Forum?M=TopicList, BookmarkList, TopicPostList).
 * Filled by TopicListReader; passed to the thread screen under "ForumTopicObject".
 */
public class ForumTopic implements Serializable {
    public long id;
    public String updateTime;
    public String subject;
    public int type;
    public int classId;
    public int subClassId;
    public String classPath;
    /** URL of the first image of the first post, or null. */
    public String cover;
    public String brief;
    public int replies;
    public boolean draft;
    public boolean bookmark;
    public boolean deleted;
    /** make = UUID, model = nickname, trim = avatar, startYear = experience, endYear = reputation. */
    public UserVehicleInfo author;
}
