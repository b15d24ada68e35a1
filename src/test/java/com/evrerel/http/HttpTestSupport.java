/*
 * Runs HttpActivity the way a host would. A parameter file and a Bundle of paths go to setup4test,
 * and executeTest starts the test. Run then polls every getter until isTestFinish, reads the final
 * KPI and tears down. Every test gets a fresh temporary folder that holds the parameter file, list
 * files, reports and the temp directory. Run accumulates what the polls return, so assertions see
 * the whole test's output in order.
 */
package com.evrerel.http;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evrerel.http.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives HttpActivity as the host does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class HttpTestSupport {

    /**
     * Shared by all tests of a class: created with port 0 before the first test and stopped after
     * the last.
     */
    static StubServer stub;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStub() throws IOException {
        stub = new StubServer(0);
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /** Task parameters with every key that a test may change, so none leaks into the next. */
    static JSONObject params(String taskitemid, Object... keyValues) throws Exception {
        // Only 03010 gets requesttype 1; any other task item id gets 0.
        JSONObject para = new JSONObject()
                .put("addrtype", 0).put("requesttype", taskitemid.equals("03010") ? 1 : 0)
                .put("threadnum", 1).put("runtime", 1).put("save", 1).put("buffersize", 16384)
                .put("postserver", "").put("timeout", 0).put("singleurltimeout", 0)
                .put("writelastresult", 1).put("outputurltype", "2")
                .put("waittimer_aftertest", 0).put("waittimer_beforetest", 0);
        // Arguments come in key, value pairs that overwrite the defaults; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            para.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject().put("taskitemname", "HTTP").put("taskitemid", taskitemid)
                .put("taskitempara", para);
    }

    File write(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    File temp() {
        return new File(tmp.getRoot(), "temp");
    }

    Bundle bundle(File paramFile) {
        temp().mkdirs();
        Bundle bundle = new Bundle();
        bundle.putString("taskItemParamPath", paramFile.getAbsolutePath());
        // This names the summary CSV; SetupTest expects the detail report as case_detail.csv
        // beside it.
        bundle.putString("taskItemOutputPath", new File(tmp.getRoot(), "case_summary.csv").getPath());
        bundle.putString("taskItemTempPath", temp().getPath());
        bundle.putString("OTSLanguageCode", "en");
        bundle.putString("TestDescription", "");
        bundle.putString("taskItemChildFileName", "case.json");
        return bundle;
    }

    /** Sets up and starts a test on the parameter file case.json. */
    Run start(JSONObject params) throws Exception {
        Run run = new Run();
        run.setup = run.http.setup4test(RuntimeEnvironment.getApplication(),
                bundle(write("case.json", params.toString())));
        // executeTest returns without waiting, so start hands back the Run and a caller can poll
        // it or stop it before await.
        run.http.executeTest();
        return run;
    }

    Run run(JSONObject params) throws Exception {
        return start(params).await();
    }

    /** What the host read back from one test. */
    static class Run {
        /**
         * Each Run has its own HttpActivity, so successive runs in one test never share an
         * instance.
         */
        final HttpActivity http = new HttpActivity();
        String setup;
        final List<String> events = new ArrayList<>();
        final List<String> summary = new ArrayList<>();
        final List<String> detail = new ArrayList<>();
        final List<String> progress = new ArrayList<>();
        final List<String> sections = new ArrayList<>();
        String finalKpi;

        void poll() {
            // checkStatus2 returns the whole event list so far. Copying from events.size() onward
            // keeps only new entries, which assumes the list only grows; a null list adds nothing.
            List<String> all = http.checkStatus2();
            for (int i = events.size(); all != null && i < all.size(); i++) {
                events.add(all.get(i));
            }
            summary.addAll(http.obtainSummaryReportInfo());
            detail.addAll(http.obtainDetailReportInfo());
            String p = http.obtainProgressKPI();
            // Progress and section KPIs repeat between polls, so a value is kept only when it
            // differs from the last one kept.
            if (p != null && (progress.isEmpty() || !progress.get(progress.size() - 1).equals(p))) {
                progress.add(p);
            }
            String s = http.obtainSectionKPI();
            if (s != null && (sections.isEmpty() || !sections.get(sections.size() - 1).equals(s))) {
                sections.add(s);
            }
        }

        void sleep(long millis) throws InterruptedException {
            // Polls every 200 ms until the time is spent. For example, sleep(500) polls at about
            // 200, 400 and 600 ms, so it overshoots by up to one step.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                poll();
            }
        }

        Run await() throws InterruptedException {
            long end = System.currentTimeMillis() + 120_000;
            // Fails the test after 120 s without a finish rather than waiting forever.
            while (!http.isTestFinish()) {
                assertTrue("test still running after 120 s", System.currentTimeMillis() < end);
                sleep(500);
            }
            // One more poll after the finish picks up lines written since the last loop. The final
            // KPI is read after it, and teardown4test runs last.
            poll();
            finalKpi = http.obtainFinalKPI();
            http.teardown4test();
            return this;
        }

        /** The summary rows, split into columns. */
        List<String[]> rows() {
            List<String[]> rows = new ArrayList<>();
            for (String line : summary) {
                // Only content lines count, so the title line is skipped; the line end and tag are
                // cut off before splitting on commas.
                if (line.endsWith("|summaryContent")) {
                    rows.add(line.replace("\r\n|summaryContent", "").split(","));
                }
            }
            return rows;
        }

        boolean logged(String text) {
            for (String event : events) {
                if (event.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Whether the file holds exactly the bytes that the stand-in serves for its size. */
    static boolean servedBytes(File file, long size) throws IOException {
        // Reads the whole file into memory, checks the length first, then compares each byte with
        // StubServer.byteAt.
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        if (data.length != size) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != StubServer.byteAt(i)) {
                return false;
            }
        }
        return true;
    }
}
