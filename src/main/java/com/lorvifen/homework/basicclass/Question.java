/*
 * Holds one photo question through its life: the picture path, the owner, the server's image
 * search id, the answer data and a Status that pairs a state number with its display text. Setting
 * a state replaces the Status object instead of changing it, so within any Status made by a setter
 * the text matches the number. Every constructor sets a Status, so getStatusText does not meet a
 * null Status. The whole object travels as a Parcelable except the text, which is recomputed from
 * the number when the object is read.
 */
package com.lorvifen.homework.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvifen.chaochao.R;

/**
 * A question asked by photo: the local picture, the server's image search id and what the server
 * answered (the server's image search result item). Local states: -3 downloading the answer,
 * -2 uploading, -1 upload failed, 0 waiting for the answer, 1 answered, 2 no answer found.
 */
public class Question implements Parcelable {

    /** The state of a question with the text shown for it. */
    public static class Status {
        /**
         * Public and mutable, but writing it directly leaves statusText unchanged;
         * setQuestionStatus keeps the two together.
         */
        public int questionStatus;
        public String statusText;

        Status(int questionStatus) {
            this.questionStatus = questionStatus;
            // The text is fixed when the Status is made, using textOf's mapping.
            this.statusText = textOf(questionStatus);
        }
    }

    /**
     * 0 until setId is called; separate from searchResultQuestionId.
     */
    private long id;
    private String imagePath;
    private String imageUrl;
    private long createTime;
    private int userId;
    private String installId;
    private long searchResultQuestionId;
    private Status status;
    /**
     * How many times the answer was pulled, counted by markPulled.
     */
    private int timePulled;
    private String grade;
    private String subject;
    private String knowledgePoint;
    private String questionAbstract;
    private int inMyNotebook;
    private String answerMd5;
    private int costTime;
    private int recognizedTag;
    private int enabledToSquare;
    private int feedbackType;
    private String feedbackInfo;
    private String feedbackAnswerInfo;
    private String searchData;
    private String answerData;
    private String explainData;
    private String resultExtra;
    private int showPhotoGuide;
    private String sharedUrl;
    private int loadMode;

    public Question() {
        // A question built this way starts in state 0 with every other field at its default,
        // including a null image path and therefore a null key.
        status = new Status(0);
    }

    public Question(String imagePath, long createTime, int userId, String installId, int questionStatus) {
        // createTime is whatever the caller passes; SubmitQuestionActivity passes the current time
        // in milliseconds.
        this.imagePath = imagePath;
        this.createTime = createTime;
        this.userId = userId;
        this.installId = installId;
        // Any int is accepted; numbers outside the listed states show the searching text.
        this.status = new Status(questionStatus);
    }

    static String textOf(int questionStatus) {
        // State 0 and every unlisted number fall to default, so 5, for example, also reads as
        // still searching.
        switch (questionStatus) {
            case -3:
                return "正在下载答案…";
            case -2:
                return "正在上传…";
            case -1:
                return "上传失败";
            case 1:
                return "答案找到啦!";
            case 2:
                return "抱歉，答案没找到..";
            default:
                return "正在搜索答案…";
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getUserId() {
        return userId;
    }

    public String getInstallId() {
        return installId;
    }

    /** A question is known by its picture, so the local image path is its key. */
    public String getQuestionKey() {
        // Two questions with the same path share a key, and one made with the no-argument
        // constructor has a null key.
        return imagePath;
    }

    public long getSearchResultQuestionId() {
        return searchResultQuestionId;
    }

    public void setSearchResultQuestionId(long searchResultQuestionId) {
        this.searchResultQuestionId = searchResultQuestionId;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * getState, getStatusInfo and getSearchStatus all return the same object as getStatus.
     */
    public Status getState() {
        return status;
    }

    public Status getStatusInfo() {
        return status;
    }

    public Status getSearchStatus() {
        return status;
    }

    public String getStatusText() {
        return status.statusText;
    }

    /** The picture shown where an answer failed to come. */
    public int getStatusIcon() {
        // The same drawable is returned whatever the state.
        return R.drawable.question_no_answer;
    }

    public void setQuestionStatus(int questionStatus) {
        // A new Status replaces the old one, so a Status fetched earlier keeps the old state and
        // text.
        status = new Status(questionStatus);
    }

    public void setStatus(int questionStatus) {
        // Same as setQuestionStatus.
        setQuestionStatus(questionStatus);
    }

    public int getTimePulled() {
        return timePulled;
    }

    public void setTimePulled(int timePulled) {
        this.timePulled = timePulled;
    }

    /** Counts one pull of the answer from the server. */
    public void markPulled() {
        // Adds one on each call with no upper limit.
        timePulled++;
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

    public String getKnowledgePoint() {
        return knowledgePoint;
    }

    public void setKnowledgePoint(String knowledgePoint) {
        this.knowledgePoint = knowledgePoint;
    }

    public String getAbstract() {
        return questionAbstract;
    }

    public void setAbstract(String questionAbstract) {
        this.questionAbstract = questionAbstract;
    }

    /** 1 when the question is in the user's mistake notebook (in_my_notebook). */
    public int getCollectedFlag() {
        return inMyNotebook;
    }

    public void setInMyNotebook(int inMyNotebook) {
        this.inMyNotebook = inMyNotebook;
    }

    /** The answer_md5 the server gave for the answer HTML. */
    public String getAnswerHash() {
        return answerMd5;
    }

    public void setAnswerMd5(String answerMd5) {
        this.answerMd5 = answerMd5;
    }

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    public int getRecognizedTag() {
        return recognizedTag;
    }

    public void setRecognizedTag(int recognizedTag) {
        this.recognizedTag = recognizedTag;
    }

    public int getEnabledToSquare() {
        return enabledToSquare;
    }

    public void setEnabledToSquare(int enabledToSquare) {
        this.enabledToSquare = enabledToSquare;
    }

    /**
     * Tags in (10000, 20000] mark a picture that is not a homework question; only for those the
     * server says whether it may still go to the square (enabled_to_square).
     */
    public boolean isSpam() {
        // Example: 10000 gives false, 10001 and 20000 give true, and 20001 gives false.
        return recognizedTag > 10000 && recognizedTag <= 20000;
    }

    public int getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(int feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getFeedbackInfo() {
        return feedbackInfo;
    }

    public void setFeedbackInfo(String feedbackInfo) {
        this.feedbackInfo = feedbackInfo;
    }

    public String getFeedbackAnswerInfo() {
        return feedbackAnswerInfo;
    }

    public void setFeedbackAnswerInfo(String feedbackAnswerInfo) {
        this.feedbackAnswerInfo = feedbackAnswerInfo;
    }

    public String getSearchData() {
        return searchData;
    }

    public void setSearchData(String searchData) {
        this.searchData = searchData;
    }

    public String getAnswerData() {
        return answerData;
    }

    public void setAnswerData(String answerData) {
        this.answerData = answerData;
    }

    public String getExplainData() {
        return explainData;
    }

    public void setExplainData(String explainData) {
        this.explainData = explainData;
    }

    public String getResultExtra() {
        return resultExtra;
    }

    public void setResultExtra(String resultExtra) {
        this.resultExtra = resultExtra;
    }

    public int getShowPhotoGuide() {
        return showPhotoGuide;
    }

    public void setShowPhotoGuide(int showPhotoGuide) {
        this.showPhotoGuide = showPhotoGuide;
    }

    public String getSharedUrl() {
        return sharedUrl;
    }

    public void setSharedUrl(String sharedUrl) {
        this.sharedUrl = sharedUrl;
    }

    /** 0: the answer file is loaded by its URL; otherwise its text is read and loaded. */
    public int getLoadMode() {
        return loadMode;
    }

    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    protected Question(Parcel in) {
        // Reads exactly the 28 values writeToParcel writes, in the same order; changing either
        // list alone shifts every later field.
        id = in.readLong();
        imagePath = in.readString();
        imageUrl = in.readString();
        createTime = in.readLong();
        userId = in.readInt();
        installId = in.readString();
        searchResultQuestionId = in.readLong();
        // Only the state number was stored; wrapping it in a new Status recomputes the text.
        status = new Status(in.readInt());
        timePulled = in.readInt();
        grade = in.readString();
        subject = in.readString();
        knowledgePoint = in.readString();
        questionAbstract = in.readString();
        inMyNotebook = in.readInt();
        answerMd5 = in.readString();
        costTime = in.readInt();
        recognizedTag = in.readInt();
        enabledToSquare = in.readInt();
        feedbackType = in.readInt();
        feedbackInfo = in.readString();
        feedbackAnswerInfo = in.readString();
        searchData = in.readString();
        answerData = in.readString();
        explainData = in.readString();
        resultExtra = in.readString();
        showPhotoGuide = in.readInt();
        sharedUrl = in.readString();
        loadMode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(imagePath);
        dest.writeString(imageUrl);
        dest.writeLong(createTime);
        dest.writeInt(userId);
        dest.writeString(installId);
        dest.writeLong(searchResultQuestionId);
        // The display text is not written, because the reader rebuilds it from this number.
        dest.writeInt(status.questionStatus);
        dest.writeInt(timePulled);
        dest.writeString(grade);
        dest.writeString(subject);
        dest.writeString(knowledgePoint);
        dest.writeString(questionAbstract);
        dest.writeInt(inMyNotebook);
        dest.writeString(answerMd5);
        dest.writeInt(costTime);
        dest.writeInt(recognizedTag);
        dest.writeInt(enabledToSquare);
        dest.writeInt(feedbackType);
        dest.writeString(feedbackInfo);
        dest.writeString(feedbackAnswerInfo);
        dest.writeString(searchData);
        dest.writeString(answerData);
        dest.writeString(explainData);
        dest.writeString(resultExtra);
        dest.writeInt(showPhotoGuide);
        dest.writeString(sharedUrl);
        dest.writeInt(loadMode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Question> CREATOR = new Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel in) {
            return new Question(in);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
}
