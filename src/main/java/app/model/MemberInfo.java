package app.model;

import java.io.Serializable;

/**
 * A chat member (row of MessageMemberInfo). In the conversation list it also carries the newest
 * message and the count of unread messages from this member.
 */
public class MemberInfo implements Serializable {
    public String uuid;
    public String nickname;
    public String avatar;
    /** 1 is a member that only broadcasts (its messages are listed by receiver). */
    public int type;
    public int status;
    public int unreadCount;
    public String updateTime;
    public String createTime;
    public ChatMessage lastMessage;
}
