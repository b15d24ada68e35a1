package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowTrafficStats;

/** Uploads of a file made by its size, to a server given or named by the platform. */
public class UploadTest extends HttpTestSupport {

    @Test
    public void oneThreadPostsAFileMadeFromItsNameOncePerRun() throws Exception {
        Run run = run(params("03010", "filename", "512K.dat", "runtime", 2,
                "postserver", stub.base() + "/cgi-bin/upload.cgi"));

        assertEquals(524288, new File(temp(), "512K.dat").length());
        assertTrue(run.logged("File uploaded"));
        List<String[]> rows = run.rows();
        assertEquals(2, rows.size());
        for (String[] row : rows) {
            assertEquals(new File(temp(), "512K.dat").getPath(), row[4]);
            assertEquals("100%", row[11]);
            assertEquals("0.5", row[12]);
        }
        // With no per-second sample the run's amount gives its speed: the second run's is its own.
        assertEquals(rows.get(0)[6], rows.get(1)[6]);
        assertTrue(run.summary.get(0).startsWith("Time,Network,Protocol,Method,Upload server,Duration(ms),Max"));
        assertTrue(run.finalKpi, run.finalKpi.startsWith("1(MB)$"));
        assertTrue(run.logged("|result|1(MB)$"));
    }

    @Test
    public void aStoppedUploadLeftOutOfTheTotalsTakesBackItsMegabytes() throws Exception {
        Run run = start(params("03010", "filename", "4M.dat", "writelastresult", 0,
                "postserver", stub.base() + "/cgi-bin/upload.cgi?rate=256K"));
        // The device's count of sent bytes rises by 256K a step while the upload goes on.
        for (int step = 1; step <= 6; step++) {
            ShadowTrafficStats.setTotalTxBytes(step << 18);
            run.sleep(500);
        }
        run.http.stopTask();
        run.await();

        assertEquals(0, run.rows().size());
        assertTrue(run.logged("Upload total of 0 runs: amount: 0MB,"));
    }

    @Test
    public void twoThreadsPostToTheServerThatThePlatformNames() throws Exception {
        Run run = run(params("03010", "filename", "1M.dat", "threadnum", 2,
                "postserver", stub.base() + "/getCtpHTTPUrl"));

        assertTrue(run.logged("Upload server from the platform: " + stub.base() + "/cgi-bin/upload.cgi"));
        assertEquals("100%", run.rows().get(0)[11]);
        assertTrue(run.finalKpi, run.finalKpi.startsWith("1(MB)$"));
    }
}
