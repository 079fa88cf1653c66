package app.model;

/**
 * A plain text message written on this device to a member.
 */
public class TextMessage extends ChatMessage {
    public TextMessage(MemberInfo member, String content) {
        if (member != null) this.receiver = member.uuid;
        this.scheme = 0;
        this.content = content;
    }
}
