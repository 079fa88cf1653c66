package model;

/** The like counts of one post after a vote (Forum?M=PostLike). */
public class PostFavor {
    public long postId;
    public int likes;
    public int dislikes;
    public int status;
}
