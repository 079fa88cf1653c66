package model;

import java.io.Serializable;

/**
 * A post of a topic, and the topic or reply being edited (Forum?M=GetPostTopic, Forum?M=PostTopic).
 * id is the topic id (0 for a new topic); postId is the post edited (0 for a new reply).
 */
public class ForumTopicPost implements Serializable {
    public long id;
    public long postId;
    public String updateTime;
    public String subject;
    public int type;
    public int classId;
    public int subClassId;
    public boolean draft;
    public String content;
    public String classPath;

    public ForumTopicPost() {
    }

    /** A reply or an edit of a post of the given topic. */
    public ForumTopicPost(ForumTopic topic) {
        this.id = topic.id;
        this.subject = topic.subject;
        this.type = topic.type;
        this.classId = topic.classId;
        this.subClassId = topic.subClassId;
        this.classPath = topic.classPath;
    }
}
