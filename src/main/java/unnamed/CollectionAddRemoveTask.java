/*
 * Adds a question or post to the user's collection, or removes one, and then mirrors the server's
 * answer in local storage. start calls sendRequest, which sends the ids of whichever objects were
 * given, using 0 for each absent one, together with the action. Both callbacks end in onResponse,
 * which receives null for a network error. On a status of 0 with a second array element, a remove
 * marks the matching local collection deleted, and any other action builds and saves a new
 * collection.
 */
package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;
import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Collection;
import com.lorvifen.homework.basicclass.Post;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionAddRemoveTask {
    private static final String TAG = "CollectionAddRemoveTask";
    private Question question = null;
    private Post post = null;
    private Collection collection = null;
    /**
     * One of ACTION_ADD (0) or ACTION_REMOVE (1); both constructors overwrite this default.
     */
    private int action = 1;
    public static final int ACTION_ADD = 0;
    public static final int ACTION_REMOVE = 1;

    /**
     * Shortcut for a question-only task with no post and no existing collection.
     */
    public CollectionAddRemoveTask(Question question, int action) {
        this(question, null, null, action);
    }

    public CollectionAddRemoveTask(Question question, Post post, Collection collection, int action) {
        this.question = question;
        this.post = post;
        this.collection = collection;
        this.action = action;
    }


    /**
     * Reached for a null response, an unparsed status or a nonzero status; with no body, those
     * cases end silently.
     */
    private void onFailed() {

    }

    public void start() {
        sendRequest();
    }

    protected void onResponse(String responseString) {
        if (responseString == null){
            onFailed();
        } else {
            // A null result from parseResult is handled the same way as a failed request.
            StatusResult status = StatusDecoder.parseResult(responseString);
            if(status != null){
                int code = status.getStatus();
                String message = status.getMessage();
                if(code == 0){
                    try {
                        JSONArray array = new JSONArray(responseString);
                        // Responses with fewer than two elements are ignored even when the status
                        // is 0.
                        if (array.length() >= 2) {
                            String jsonString = array.getString(1);
                            JSONObject obj = new JSONObject(jsonString);
                            long serverID = obj.getLong("note_id");
                            // Server times are multiplied by 1000 before they are stored, e.g.
                            // 1700 becomes 1700000.
                            long createTime = obj.getLong("create_time")*1000;
                            long updateTime = obj.getLong("update_time")*1000;
                            int serverStatus = obj.getInt("status");
                            Context context = LorvifenApplication.getInstance();

                            // Compares against the literal 1, which equals ACTION_REMOVE; every
                            // other action value takes the add branch.
                            if (action == 1) {
                                LocalDatabase ldb= LocalDatabase.getInstance(context,
                                        context.getResources().getString(R.string.db_name),
                                        UserInfo.getInstance().userID);
                                // Looks the collection up by the id the server returned, not by
                                // the collection field, and does nothing if no local entry has
                                // that id.
                                Collection collection = ldb.getCollectionById(serverID);
                                if (collection != null) {
                                    collection.setServerCreateTime(createTime);
                                    collection.setServerUpdateTime(updateTime);
                                    // Delete status 1 marks the entry removed; the add branch sets
                                    // 0.
                                    collection.setDeleteStatus(1);
                                    CollectionRepository.getInstance().saveCollection(collection);
                                }
                            } else {
                                Collection collection = new Collection();
                                collection.setCollectionId(serverID);
                                collection.setCreateTime(createTime);
                                collection.setUpdateTime(updateTime);
                                collection.setServerCreateTime(createTime);
                                collection.setServerUpdateTime(updateTime);
                                collection.setStatus(2);
                                collection.setUser(UserInfo.getInstance());
                                collection.setDeleteStatus(0);
                                // The source mask always has bit 2 set and adds 4 when a post is
                                // present, giving 2 for a question alone and 6 with a post.
                                int mask = 2;
                                if (post != null) {
                                    mask |= 4;
                                }
                                collection.setSource(mask);
                                if(question != null) {
                                    collection.setQuestion(question);
                                    collection.setGrade(question.getGrade());
                                    collection.setSubject(question.getSubject());
                                }
                                // When both a question and a post are given, the post's grade and
                                // subject overwrite the question's.
                                if(post != null) {
                                    collection.setPost(post);
                                    collection.setGrade(post.getGrade());
                                    collection.setSubject(post.getSubject());
                                }
                                CollectionRepository.getInstance().saveCollection(collection);
                            }
                        }
                    } catch (JSONException e) {
                        // A missing or mistyped field aborts the whole local update and is only
                        // logged, without calling onFailed.
                        AppLog.error(TAG, " error: " + e);
                    }
                } else {
                    onFailed();
                }
            } else {
                onFailed();
            }
        }
    }

    protected void sendRequest(){
        long postId = 0;
        if(post != null){
            postId = post.getPostId();
        }
        long questionId = 0;
        if(question != null){
            // The question is sent by its search-result question id.
            questionId = question.getSearchResultQuestionId();
        }
        long collectId  = 0;
        if(collection != null){
            collectId = collection.getCollectionId();
        }

        NetworkManager2.getInstance().submitNote(questionId, postId, collectId, action,new ApiCallback<String>() {
            @Override
            public void onError(VolleyError volleyError) {
                CollectionAddRemoveTask.this.onResponse(null);
            }

            @Override
            public void onSuccess(String stateString) {
                CollectionAddRemoveTask.this.onResponse(stateString);
            }
        });
    }
}
