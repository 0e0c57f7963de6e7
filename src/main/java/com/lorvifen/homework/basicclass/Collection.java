/*
 * Holds one notebook entry's fields with plain getters and setters and no other logic. No
 * constructor sets anything, so the numbers start at 0 and question, post, grade and subject start
 * at null until a caller fills them.
 */
package com.lorvifen.homework.basicclass;

import com.lorvifen.homework.utils.UserInfo;

/**
 * An entry of the mistake notebook: a question and/or a post the user collected. The id is the
 * server's note_id; deleteStatus 1 marks an entry taken out of the notebook. Source bits: 2 from a
 * photo question, 4 with a post.
 */
public class Collection {
    /**
     * The server's note_id; 0 until set.
     */
    private long collectionId;
    private long createTime;
    private long updateTime;
    private long serverCreateTime;
    private long serverUpdateTime;
    private int status;
    private int userId;
    private int deleteStatus;
    /**
     * Example of the source bits: an entry from a photo question that also has a post has source 2
     * | 4 = 6, and source & 4 is then non-zero.
     */
    private int source;
    private Question question;
    private Post post;
    private String grade;
    private String subject;

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getServerCreateTime() {
        return serverCreateTime;
    }

    public void setServerCreateTime(long serverCreateTime) {
        this.serverCreateTime = serverCreateTime;
    }

    public long getServerUpdateTime() {
        return serverUpdateTime;
    }

    public void setServerUpdateTime(long serverUpdateTime) {
        this.serverUpdateTime = serverUpdateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getUserId() {
        return userId;
    }

    public void setUser(UserInfo user) {
        // Only the numeric id is copied, so later changes to the UserInfo object leave this entry
        // alone; no setter takes the id directly.
        this.userId = user.userID;
    }

    public int getDeleteStatus() {
        return deleteStatus;
    }

    /**
     * Following the class rule, 1 marks the entry as taken out; a new object starts at 0.
     */
    public void setDeleteStatus(int deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
