/*
 * Starts a download that outlasts each limit and checks how it ends under stopTask, the whole-test
 * timeout and the per-run singleurltimeout. It checks which summary rows remain, their result
 * codes and what the final KPI holds.
 */
package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The time limits and stopTask end a slow download. */
public class StopAndTimeoutTest extends HttpTestSupport {

    private String slowFile() {
        return stub.base() + "/files/4M.dat?rate=512K";
    }

    @Test
    public void stopTaskReportsTheInterruptedRunOnlyWithWritelastresult1() throws Exception {
        Run run = start(params("03011", "filename", slowFile(), "save", 0));
        // Polls for 2.5 s so the download is under way before it is stopped.
        run.sleep(2500);
        run.http.stopTask();
        run.await();

        List<String[]> rows = run.rows();
        assertEquals(1, rows.size());
        assertEquals("0%", rows.get(0)[13]);
        assertEquals("1170", rows.get(0)[16]);
        assertNotNull(run.finalKpi);

        // writelastresult 0 drops the interrupted run's row, but the final KPI still comes.
        run = start(params("03011", "filename", slowFile(), "save", 0, "writelastresult", 0));
        run.sleep(2500);
        run.http.stopTask();
        run.await();

        assertEquals(0, run.rows().size());
        assertNotNull(run.finalKpi);
    }

    @Test
    public void ettimeoutEndsTheWholeTestWith1170And2301() throws Exception {
        // timeout 2500 with runtime 2 ends the test inside the first run, so only one row appears.
        Run run = run(params("03011", "filename", slowFile(), "save", 0, "runtime", 2, "timeout", 2500));

        List<String[]> rows = run.rows();
        assertEquals(1, rows.size());
        assertEquals("0%", rows.get(0)[13]);
        assertEquals("1170", rows.get(0)[16]);
        assertEquals("2301", rows.get(0)[17]);
        assertTrue(run.finalKpi.contains("$0(%)"));

        // The limit passes before the first run ends: the totals still come, with nothing counted.
        run = run(params("03011", "filename", slowFile(), "save", 0, "timeout", 500, "waittimer_aftertest", 1));
        assertEquals(0, run.rows().size());
        assertNotNull(run.finalKpi);
        assertTrue(run.finalKpi, run.finalKpi.startsWith("0(MB)$0.0(Mbps)$0(ms)$0(%)"));
    }

    @Test
    public void singleurltimeoutEndsEachRunWith1170And2301() throws Exception {
        // singleurltimeout 2000 cuts each of the two runs on its own, so both produce a row.
        Run run = run(params("03011", "filename", slowFile(), "save", 0, "runtime", 2, "singleurltimeout", 2000));

        List<String[]> rows = run.rows();
        assertEquals(2, rows.size());
        for (String[] row : rows) {
            assertEquals("0%", row[13]);
            assertEquals("1170", row[16]);
            assertEquals("2301", row[17]);
        }
    }
}
