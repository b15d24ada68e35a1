/*
 * Runs whole download tests against the StubServer through HttpTestSupport and checks what the
 * host reads back: summary rows by column, logged events, progress, section and final KPIs, and
 * the saved file's bytes. Each test builds parameters for task item 03011, which params maps to
 * requesttype 0, and overrides only the keys it exercises. Addresses are single URLs, redirect
 * chains, or list files holding several URLs, including platform lookups and failures.
 */
package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Download tests driven as the host drives them. */
public class DownloadTest extends HttpTestSupport {

    @Test
    public void oneThreadWithoutSavingReportsTheRunAndLeavesNoFile() throws Exception {
        String url = stub.base() + "/files/1M.dat?rate=2M";
        Run run = run(params("03011", "filename", url, "save", 0));

        assertEquals("success", run.setup);
        assertTrue(run.logged("File downloaded"));
        // Columns follow the title line: 1 is the network, 4 the test file and 6 the server IP.
        // EDGE is the label NetworkUtil gives for Robolectric's default network, as NetworkTest
        // also expects.
        List<String[]> rows = run.rows();
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        assertEquals("EDGE", row[1]);
        assertEquals(url, row[4]);
        assertEquals("127.0.0.1", row[6]);
        assertEquals("1", row[11]);
        assertEquals("100%", row[13]);
        assertEquals("1", row[14]);
        assertEquals("200", row[16]);
        assertEquals("200", row[17]);
        // Each poll gives only what is new, so the titles come once.
        assertEquals(1, Collections.frequency(run.summary, run.summary.get(0)));
        assertTrue(run.summary.get(0).startsWith("Time,Network,Protocol,Method,Test file,Duration(ms),Server IP"));
        assertEquals(1, Collections.frequency(run.detail, "Time,Speed(Mbps)|detailTitle"));
        assertTrue(run.sections.get(0).endsWith("$100%$1"));
        assertTrue(run.progress.get(run.progress.size() - 1).contains("$99.9(%)$"));
        // The first field of the final KPI is the total downloaded, here 1 MB.
        assertTrue(run.finalKpi, run.finalKpi.startsWith("1(MB)$"));
        // With save 0 the downloaded file is not left in the temp directory.
        assertFalse(new File(temp(), "1M.dat").exists());
    }

    @Test
    public void threeThreadsOverRangeSaveTheServedBytes() throws Exception {
        // The default save of 1 keeps the file, so three threads must together leave exactly 3 <<
        // 20 = 3,145,728 served bytes.
        Run run = run(params("03011", "filename", stub.base() + "/files/3M.dat", "threadnum", 3));

        assertEquals("100%", run.rows().get(0)[13]);
        assertTrue(servedBytes(new File(temp(), "3M.dat"), 3 << 20));
    }

    @Test
    public void save2WritesTheServedBytesOnOneAndOnThreeThreads() throws Exception {
        // save 2 must also leave byte-exact files, both with one thread and with three.
        run(params("03011", "filename", stub.base() + "/files/8M.dat", "save", 2));
        assertTrue(servedBytes(new File(temp(), "8M.dat"), 8 << 20));

        run(params("03011", "filename", stub.base() + "/files/12M.dat", "save", 2, "threadnum", 3));
        assertTrue(servedBytes(new File(temp(), "12M.dat"), 12 << 20));
    }

    @Test
    public void followsRedirectsAndListsTheHopsInTheFinalKpi() throws Exception {
        Run run = run(params("03011", "filename", stub.base() + "/redirect/files/512K.dat"));

        // The expected service_url has two entries, both naming the final target, each with the
        // index and url keys of ResourceUrl.
        String target = stub.base() + "/files/512K.dat";
        assertEquals("100%", run.rows().get(0)[13]);
        assertTrue(run.finalKpi, run.finalKpi.contains("\"target_url\":\"" + target + "\",\"url_number\":\"2\","
                + "\"service_url\":[{\"url_index\":\"1\",\"url\":\"" + target + "\"},"
                + "{\"url_index\":\"2\",\"url\":\"" + target + "\"}]"));
    }

    @Test
    public void aListFileRunsEachAddressInTurn() throws Exception {
        String first = stub.base() + "/files/768K.dat?rate=512K";
        String second = stub.base() + "/files/768K.bin?rate=512K";
        write("list.txt", first + "\n" + second + "\n");
        // addrtype 1 makes filename a list file. runtime 2 runs each address twice before the
        // next, so four runs of 768K give 3072K, the 3(MB) expected below.
        Run run = run(params("03011", "addrtype", 1, "filename", "list.txt", "runtime", 2, "save", 0));

        List<String> urls = new ArrayList<>();
        for (String[] row : run.rows()) {
            assertEquals("100%", row[13]);
            urls.add(row[4]);
        }
        assertEquals(List.of(first, first, second, second), urls);
        assertTrue(run.finalKpi, run.finalKpi.startsWith("3(MB)$"));
        // The global percent, the fifth field of each progress line, never goes back.
        double last = 0;
        for (String event : run.events) {
            if (event.endsWith("|progress")) {
                double percent = Double.parseDouble(event.split("\\$")[4].replace("(%)", ""));
                assertTrue(last + " then " + percent, percent >= last);
                last = percent;
            }
        }
        // After all four runs the global percent must end above 75.
        assertTrue(last > 75);
    }

    @Test
    public void failedRunsKeepTheirRowsAndCodesAndAnEmptyHopList() throws Exception {
        String good = stub.base() + "/files/512K.dat";
        // Three addresses: a file the StubServer does not have, a good one, and a platform lookup
        // on a closed port with no local.txt to fall back on.
        write("list.txt", stub.base() + "/files/none.dat\n" + good + "\n"
                + "http://127.0.0.1:" + closedPort() + "/getCtpHTTPUrl?file=1M.dat\n");
        Run run = run(params("03011", "addrtype", 1, "filename", "list.txt", "save", 0));

        List<String[]> rows = run.rows();
        assertEquals(3, rows.size());
        assertEquals("0%", rows.get(0)[13]);
        assertEquals("404", rows.get(0)[16]);
        assertEquals("100%", rows.get(1)[13]);
        assertEquals("0%", rows.get(2)[13]);
        assertEquals("Test address lookup failed", rows.get(2)[4]);
        assertEquals("2104", rows.get(2)[17]);
        assertTrue(run.logged("No local download address either"));
        // Each run adds one url_number to reslist in list order: no hops for the two failures and
        // one for the good file.
        String reslist = run.finalKpi.substring(run.finalKpi.indexOf("$reslist=equal="));
        assertEquals(List.of("0", "1", "0"), numbers(reslist));
        // Only the 512K run counts toward the total, which is 0.5 MB.
        assertTrue(run.finalKpi, run.finalKpi.startsWith("0.5(MB)$"));
    }

    /**
     * Collects every url_number value in the order it appears.
     */
    private static List<String> numbers(String reslist) {
        List<String> numbers = new ArrayList<>();
        Matcher m = Pattern.compile("\"url_number\":\"(\\d+)\"").matcher(reslist);
        while (m.find()) {
            numbers.add(m.group(1));
        }
        return numbers;
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket on return. A connection
     * to that port is refused unless something else takes it in the meantime.
     */
    static int closedPort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
