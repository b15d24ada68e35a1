/*
 * Checks how setup4test turns a parameter file, an inline taskItemParam string and the Bundle's
 * paths, language and debug switch into TestSettings and HttpActivity state. It also checks which
 * result and process code bad input gives. Each test ends with teardown4test and the debug flag
 * turned off.
 */
package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evrerel.http.util.OTSLog;
import com.evrerel.http.util.TestSettings;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** setup4test reads the parameters, the paths, the language and the debug switch. */
public class SetupTest extends HttpTestSupport {

    private final HttpActivity http = new HttpActivity();

    @After
    public void tearDown() {
        http.teardown4test();
        // One test turns debug on and the flag is static, so it is reset for the tests that
        // follow.
        OTSLog.isDebug = false;
    }

    private String setup(Bundle bundle) {
        return http.setup4test(RuntimeEnvironment.getApplication(), bundle);
    }

    @Test
    public void readsInlineParametersAndAFileWithKeysInAnyCaseAndOrder() throws Exception {
        // Keys here mix cases and include one the engine doesn't know; the second setup below
        // still expects every known key to be read.
        File file = write("case.json", "{\"TASKITEMPARA\": {\"Save\": 0, \"ThreadNum\": 3, \"RunTime\": 2,"
                + " \"FileName\": \"http://127.0.0.1/files/1M.dat\", \"SingleUrlTimeout\": 9000,"
                + " \"TimeOut\": 20000, \"WriteLastResult\": 0, \"unknown\": true, \"RequestType\": 1},"
                + " \"TaskItemName\": \"HTTP file\", \"TASKITEMID\": \"03011\"}");
        Bundle bundle = bundle(file);
        bundle.putString("taskItemParam", params("03010", "threadnum", 2, "runtime", 4,
                "postserver", "http://127.0.0.1/cgi-bin/upload.cgi", "filename", "512K.dat").toString());
        bundle.putString("OTSLanguageCode", "zh");

        assertEquals("success", setup(bundle));
        // The inline parameters win over the file; task item 03010 makes it an upload.
        assertEquals(1, TestSettings.getRequestType());
        assertEquals(2, TestSettings.getThreadNum());
        assertEquals(4, TestSettings.getRunTime());
        assertEquals("512K.dat", TestSettings.getAddr());
        assertEquals("http://127.0.0.1/cgi-bin/upload.cgi", TestSettings.getPostserver());
        // The detail report path is expected beside the summary file, with detail in place of
        // summary.
        assertEquals(tmp.getRoot() + "/case_summary.csv", TestSettings.getReportDir());
        assertEquals(tmp.getRoot() + "/case_detail.csv", TestSettings.getDetailReportDir());
        assertEquals(temp().getPath(), TestSettings.getTempDir());
        assertEquals("N/A", TestSettings.testLocation);
        assertEquals("下载", HttpActivity.getLanguage("yi_xz"));
        // Torn down here so the same instance can be set up again; tearDown then calls
        // teardown4test a second time.
        http.teardown4test();

        // This bundle has no inline parameters, so only the file is read.
        bundle = bundle(file);
        bundle.putString("OTSLanguageCode", "fr");
        bundle.putBoolean("Debug", true);
        bundle.putString("taskItemLogPath", new File(tmp.getRoot(), "log").getPath());
        assertEquals("success", setup(bundle));
        // 03011 overrides the file's requesttype 1.
        assertEquals(0, TestSettings.getRequestType());
        assertEquals("HTTP file", TestSettings.getTaskitemname());
        assertEquals(3, TestSettings.getThreadNum());
        assertEquals(2, TestSettings.getRunTime());
        assertEquals(0, TestSettings.getSavefile());
        assertEquals(9000, TestSettings.getIntimeout());
        assertEquals(20000, TestSettings.getEttimeout());
        assertEquals(0, TestSettings.getWritelastresult());
        assertEquals("http://127.0.0.1/files/1M.dat", TestSettings.getAddr());
        assertEquals("Download", HttpActivity.getLanguage("yi_xz"));
        // Debug together with a log path makes the engine write case_http.log there.
        assertTrue(new File(tmp.getRoot(), "log/case_http.log").length() > 0);
    }

    @Test
    public void aValueOfTheWrongTypeEndsParsingWith2201AndKeepsTheKeysBeforeIt() throws Exception {
        // Both values are preset so leftovers show: 2201 can only come from this setup, and
        // savefile must stay 1.
        HttpActivity.testProcess = "200";
        TestSettings.setSavefile(1);
        // The parameter file is empty, so only the inline string supplies values.
        Bundle bundle = bundle(tmp.newFile());
        bundle.putString("taskItemParam", "{\"taskitemid\": \"03011\", \"taskitempara\":"
                + " {\"threadnum\": 3, \"runtime\": \"two\", \"save\": 2}}");

        assertEquals("success", setup(bundle));
        assertEquals("2201", HttpActivity.testProcess);
        // threadnum comes before the wrongly typed runtime and is kept; save comes after it and is
        // never applied.
        assertEquals(3, TestSettings.getThreadNum());
        assertEquals(1, TestSettings.getSavefile());
    }

    @Test
    public void malformedParametersFailTheSetupWith2202() throws Exception {
        // Truncated JSON fails the setup outright, unlike a value of the wrong type.
        assertEquals("fail", setup(bundle(write("case.json", "{\"taskitemid\": "))));
        assertEquals("2202", HttpActivity.testProcess);
        http.teardown4test();
        // A parameter file that can't be read takes the same path.
        assertEquals("fail", setup(bundle(new File(tmp.getRoot(), "missing.json"))));
    }
}
