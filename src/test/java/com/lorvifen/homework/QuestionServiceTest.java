/*
 * Checks two background paths for a question. LejentService takes a question waiting in
 * QuestionCache and stores its answer, and CollectionAddRemoveTask adds a question to the notebook
 * and then removes it. Both tests start from a search the server can answer, made by submitting
 * its seeded picture again. Each test polls until the server's state and the local database agree.
 * stopService destroys any started service and empties the static QuestionCache after each test.
 */
package com.lorvifen.homework;

import com.lorvifen.chaochao.R;
import com.lorvifen.homework.application.LorvifenApplication;
import com.lorvifen.homework.basicclass.Collection;
import com.lorvifen.homework.basicclass.Question;
import com.lorvifen.homework.service.LejentService;
import com.lorvifen.homework.utils.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import standin.QaState;
import standin.StandInServer;
import unnamed.CollectionAddRemoveTask;
import unnamed.DatabaseFactory;
import unnamed.LocalDatabase;
import unnamed.QuestionCache;
import unnamed.StorageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A photo question waiting in QuestionCache gets its answer through LejentService; it goes in and out of the notebook. */
@RunWith(AppTestRunner.class)
public class QuestionServiceTest {
    /**
     * Kept so stopService can destroy it; it stays null in the test that starts no service.
     */
    private ServiceController<LejentService> service;

    /** A search the server holds an answer for: the seeded picture q2.png, asked again. */
    private static QaState.Search askSeededPicture(StandInServer server) {
        QaState qa = QaState.of(server.store());
        // Copies the seeded q2.png under a search_ prefix and opens a new search on that copy, so
        // the server holds an answer for its image.
        String name = qa.saveFile("search_", "q2.png", server.store().files.get("q2.png"));
        return qa.newSearch(null, "", name);
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        // QuestionCache.questions is static, so a question left over from one test would otherwise
        // still be there in the next.
        QuestionCache.questions.clear();
    }

    @Test
    public void serviceFetchesTheAnswerOfACachedQuestion() {
        StandInServer server = TestSupport.server();
        QaState.Search search = askSeededPicture(server);
        Question question = new Question("/sdcard/q.jpg", System.currentTimeMillis(), UserInfo.getInstance().userID, null, 0);
        question.setSearchResultQuestionId(search.id);
        // The question is cached under the search id, and the service removes that entry when
        // done, which is what the wait below looks for.
        QuestionCache.questions.put(search.id, question);
        // The static canFetch flag is set before the service starts.
        LejentService.canFetch.set(true);

        // Calls create, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(LejentService.class).create().startCommand(0, 1);
        TestSupport.waitFor(() -> !QuestionCache.questions.containsKey(search.id));

        // questionStatus becomes 1, and the grade and subject come from the seeded answer.
        assertEquals(1, question.getStatus().questionStatus);
        assertEquals("初二", question.getGrade());
        assertEquals("物理", question.getSubject());
        // The answer is saved as <search id>.html in the answer directory, and a non-empty file
        // shows it was written.
        File html = new File(StorageUtils.getAnswerDir(RuntimeEnvironment.getApplication()), search.id + ".html");
        assertTrue(html.length() > 0);
        // The local database for the same user holds the question with the same status.
        Question stored = DatabaseFactory.getDatabase(RuntimeEnvironment.getApplication(), "video_storage",
                UserInfo.getInstance().userID).getQuestion(search.id);
        assertNotNull(stored);
        assertEquals(1, stored.getStatus().questionStatus);
    }

    @Test
    public void collectAndUncollectReachTheServer() {
        StandInServer server = TestSupport.server();
        QaState qa = QaState.of(server.store());
        QaState.Search search = askSeededPicture(server);
        Question question = new Question("/sdcard/q2.jpg", System.currentTimeMillis(), UserInfo.getInstance().userID, null, 1);
        question.setSearchResultQuestionId(search.id);

        // The task runs on its own thread, so wait until the server records a note for this
        // search, then take that note's id.
        new CollectionAddRemoveTask(question, CollectionAddRemoveTask.ACTION_ADD).start();
        TestSupport.waitFor(() -> qa.notes.values().stream().anyMatch(n -> n.imageSearchId == search.id));
        QaState.Note note = qa.notes.values().stream().filter(n -> n.imageSearchId == search.id).findFirst().get();
        LorvifenApplication app = LorvifenApplication.getInstance();
        String dbName = app.getString(R.string.db_name);
        // The local collection is stored under the note's id and starts with delete status 0.
        TestSupport.waitFor(() -> LocalDatabase.getInstance(app, dbName, UserInfo.getInstance().userID)
                .getCollectionById(note.id) != null);
        Collection collection = LocalDatabase.getInstance(app, dbName, UserInfo.getInstance().userID).getCollectionById(note.id);
        assertEquals(0, collection.getDeleteStatus());

        // Removal is soft. The server sets the note's status to 1, and the local collection row
        // stays but gets delete status 1.
        new CollectionAddRemoveTask(question, null, collection, CollectionAddRemoveTask.ACTION_REMOVE).start();
        TestSupport.waitFor(() -> note.status == 1);
        TestSupport.waitFor(() -> LocalDatabase.getInstance(app, dbName, UserInfo.getInstance().userID)
                .getCollectionById(note.id).getDeleteStatus() == 1);
    }
}
