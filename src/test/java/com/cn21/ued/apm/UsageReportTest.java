package com.cn21.ued.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.flowcon.activity.user.AboutActivity;
import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.ApmDatabaseHelper;
import com.cn21.ued.apm.util.CacheRecordUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.platform.PlatformServer;
import stubs.platform.ReportHandler;

/** J26: page visits reach the report server; a refused upload keeps its rows and resets the session. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("flowcon.base.url", PlatformServer.start(0).baseUrl());
        // The SDK keeps process-wide state; a new Application here needs a new database helper and session.
        Field helper = ApmDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        UedApplicaionData.sid = "";
        UedApplicaionData.ProductId = null;
        UedApplicaionData.PublicKey = null;
        UedApplicaionData.firstUbueQueue.clear();
    }

    @After
    public void tearDown() {
        ApmDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        PlatformServer.stop();
        System.clearProperty("flowcon.base.url");
    }

    @Test
    public void pageShownAndLeftReachesReportServer() throws Exception {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        Thread.sleep(1600); // a session starts no earlier than 1.5 s after the SDK
        about.pause().stop();
        String page = AboutActivity.class.getName();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Map<String, String> row : ReportHandler.rows()) {
                if ("ubue".equals(row.get("type")) && page.equals(row.get("pageMark"))) return;
            }
        }
        fail("no page visit of " + page + " received: " + ReportHandler.rows());
    }

    @Test
    public void refusedUploadKeepsRowsAndResetsSession() {
        Context app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = ApmDatabaseHelper.getInstance(app).getWritableDatabase();
        UedApplicaionData.ProductId = ReportHandler.PRODUCT_ID;
        UedApplicaionData.PublicKey = ReportHandler.PUBLIC_KEY;
        UedApplicaionData.sid = "expired";
        UedApplicaionData.isStart = false;
        CacheRecordUploader.insertPackageRecord(app, "type=sys\ttype=ubue,pageMark=x", db);
        CacheRecordUploader.uploadPackageRecords(app, db);
        assertEquals("", UedApplicaionData.sid);
        assertTrue(UedApplicaionData.isStart);
        try (Cursor c = db.rawQuery("select count(*) from package_cache", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
