/*
 * Tests the usage-reporting SDK inside the app. A page shown and left produces a ubue row that
 * ReportHandler records. An upload refused for an expired session keeps its cached row and clears
 * the session. A version 7 database without the fps tables gains them when the SDK opens it. setUp
 * resets the SDK's static helper and session fields, and tearDown closes the helper, because those
 * statics outlive each test's Application.
 */
package com.cn21.ued.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.flowcon.activity.ScreensTestBase;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubs.platform.ReportHandler;

/** Usage reports: page visits reach the report server; a refused upload keeps its rows and resets the session; an older database file gets the newer tables. */
@RunWith(RobolectricTestRunner.class)
public class UsageReportTest extends ScreensTestBase {

    @Before
    public void setUp() {
        // The SDK keeps process-wide state; a new Application here needs a new database helper and session.
        ReflectionHelpers.setStaticField(ApmDatabaseHelper.class, "instance", null);
        UedApplicaionData.sid = "";
        UedApplicaionData.ProductId = null;
        UedApplicaionData.PublicKey = null;
        UedApplicaionData.firstUbueQueue.clear();
    }

    @After
    public void tearDown() {
        ApmDatabaseHelper.getInstance(app).close();
    }

    @Test
    public void pageShownAndLeftReachesReportServer() throws Exception {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        Thread.sleep(1600); // a session starts no earlier than 1.5 s after the SDK
        // Pausing and stopping the page produces its page record. The upload happens
        // asynchronously, so the test polls the rows ReportHandler has received.
        about.pause().stop();
        String page = AboutActivity.class.getName();
        await(() -> {
            for (Map<String, String> row : ReportHandler.rows()) {
                if ("ubue".equals(row.get("type")) && page.equals(row.get("pageMark"))) return true;
            }
            return false;
        });
    }

    @Test
    public void refusedUploadKeepsRowsAndResetsSession() {
        SQLiteDatabase db = ApmDatabaseHelper.getInstance(app).getWritableDatabase();
        // Valid product and key values, paired with an expired session id, make the server refuse
        // the upload. isStart starts false so the test can see it set back to true.
        UedApplicaionData.ProductId = ReportHandler.PRODUCT_ID;
        UedApplicaionData.PublicKey = ReportHandler.PUBLIC_KEY;
        UedApplicaionData.sid = "expired";
        UedApplicaionData.isStart = false;
        // Inserts one package row holding two tab-separated records. After the refused upload, the
        // table must still hold exactly that one row.
        CacheRecordUploader.insertPackageRecord(app, "type=sys\ttype=ubue,pageMark=x", db);
        CacheRecordUploader.uploadPackageRecords(app, db);
        assertEquals("", UedApplicaionData.sid);
        assertTrue(UedApplicaionData.isStart);
        try (Cursor c = db.rawQuery("select count(*) from package_cache", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void fileFromBeforeTheFpsTablesGetsThemOnOpen() {
        // Builds the file by hand with only package_cache at version 7, so opening it through the
        // SDK must add fpsown_cache.
        app.deleteDatabase("uedapm.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("uedapm.db"), null);
        old.execSQL("CREATE TABLE package_cache (insertTime VARCHAR, insertData VARCHAR);");
        old.setVersion(7);
        old.close();
        // With no database given, inserting an fps record opens the file through the SDK, which
        // brings the schema up to date. A count of 1 shows the table exists and took the row.
        CacheRecordUploader.insertFpsownRecord(app, "fps", null);
        SQLiteDatabase db = ApmDatabaseHelper.getInstance(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("select count(*) from fpsown_cache", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
