package com.lanretix.au.android.brandgarden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanretix.au.android.brandgarden.dao.DatabaseOpenHelper;
import com.lanretix.au.android.brandgarden.dao.TaskSchedulerDao;
import com.lanretix.au.android.brandgarden.model.TaskScheduler;
import com.lanretix.au.android.brandgarden.model.UserInfo;
import com.lanretix.au.android.brandgarden.utils.SearchQueryUtil;
import com.lanretix.au.android.brandgarden.utils.StringUtil;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * BaseActivity's rules that the screens rest on: the preferences (sex, shake, push) and their
 * defaults on a first start, the list screen chosen by shake mode, and the task-scheduler upsert.
 */
@RunWith(AppTestRunner.class)
public class BaseActivityTest {

    private BaseActivity screen;

    @Before
    public void setUp() {
        // Built with create() only, so onCreate has run but not start or resume. The preference
        // getters are read straight after.
        screen = Robolectric.buildActivity(MySearchActivity.class).create().get();
    }

    @Test
    public void preferencesStartUnsetAndKeepWhatIsChosen() {
        // first start: no sex, shake off, push not asked yet
        assertEquals(UserInfo.SEX_ALL, screen.getUserInfoSex());
        assertFalse(screen.isMen() || screen.isWomen());
        assertEquals(UserInfo.SHAKE_FLG_OFF, screen.getShakeMode());
        assertEquals(UserInfo.PUSH_C2DM_FLG_NOT_SELECT, screen.getPushC2dmMode());
        assertEquals(UserInfo.PUSH_C2DM_FLG_OFF, screen.getPushC2dmOldMode());
        assertEquals(ItemListActivity.class.getName(), screen.getTargetActivityByShakeMode());

        screen.updateUserInfoSex(UserInfo.SEX_MEN);
        screen.updateShakeMode(UserInfo.SHAKE_FLG_ON);
        // Going from not-selected to on must report true.
        assertTrue(screen.updatePushC2dmMode(UserInfo.PUSH_C2DM_FLG_ON));
        assertTrue(screen.isMen());
        assertEquals(ItemAnimationActivity.class.getName(), screen.getTargetActivityByShakeMode());
        // the search takes the sex; the push receivers read the same file
        screen.setUserInfoSex();
        assertEquals(UserInfo.SEX_MEN, SearchQueryUtil.getUserInfoSex());
        // The push mode is also stored as an int under "preference_c2dm" in the "preference_"
        // file. A default of -1 makes a missing key fail the check.
        assertEquals(UserInfo.PUSH_C2DM_FLG_ON.intValue(),
                screen.getSharedPreferences("preference_", Context.MODE_PRIVATE).getInt("preference_c2dm", -1));

        // a later start of the app reads them back
        BaseActivity later = Robolectric.buildActivity(SettingActivity.class).create().get();
        assertEquals(UserInfo.SEX_MEN, later.getUserInfoSex());
        assertEquals(UserInfo.SHAKE_FLG_ON, later.getShakeMode());
        assertEquals(UserInfo.PUSH_C2DM_FLG_ON, later.getPushC2dmMode());
    }

    @Test
    public void updateTaskSchedulerStampsOneRowPerTaskAndSex() throws Exception {
        assertTrue(TaskScheduler.isUpdateForBrand(screen, 2));
        screen.updateTaskScheduler("brand", "2");
        assertFalse(TaskScheduler.isUpdateForBrand(screen, 2));
        // The stamp for "brand"/"2" leaves sex 1 still due, so each stamp covers one task name and
        // one sex.
        assertTrue(TaskScheduler.isUpdateForBrand(screen, 1));

        // stamped yesterday, then fetched again: the same row is brought up to date
        TaskSchedulerDao dao = new TaskSchedulerDao(screen);
        TaskScheduler row = dao.findByNameAndSex("brand", "2");
        // Backdating by 24 h (24 * 3600 * 1000 = 86,400,000 ms) makes the row stale again without
        // adding a new row.
        row.setUpdatedAt(StringUtil.getDateStr(new Date(System.currentTimeMillis() - 24L * 3600 * 1000)));
        dao.save(row);
        assertTrue(TaskScheduler.isUpdateForBrand(screen, 2));
        screen.updateTaskScheduler("brand", "2");
        assertFalse(TaskScheduler.isUpdateForBrand(screen, 2));

        SQLiteDatabase db = new DatabaseOpenHelper(screen).getReadableDatabase();
        // Counts by name only. Two updateTaskScheduler calls for the same task and sex must leave
        // one row, so the second call updates the row instead of inserting one.
        Cursor c = db.rawQuery("select count(*) from task_scheduler where name = ?", new String[] { "brand" });
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }
}
