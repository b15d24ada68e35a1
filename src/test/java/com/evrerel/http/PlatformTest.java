/*
 * Checks that a list entry pointing at the platform's getCtpHTTPUrl lookup downloads the address
 * the platform returns. When the platform port is closed, the address comes from local.txt
 * instead. The summary row shows the resolved address, not the lookup URL.
 */
package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Download addresses resolved through the platform, with local.txt when it is down. */
public class PlatformTest extends HttpTestSupport {

    @Test
    public void theAddressComesFromThePlatformOrElseFromLocalTxt() throws Exception {
        write("list.txt", stub.base() + "/getCtpHTTPUrl?file=1M.dat\n"
                + "http://127.0.0.1:" + DownloadTest.closedPort() + "/getCtpHTTPUrl?file=1M.dat\n");
        // local.txt sits next to list.txt and supplies the fallback for the second, unreachable
        // entry.
        write("local.txt", stub.base() + "/files/512K.dat\n");
        Run run = run(params("03011", "addrtype", 1, "filename", "list.txt", "save", 0));

        assertTrue(run.logged("Download address from the platform: " + stub.base() + "/files/1M.dat"));
        assertTrue(run.logged("Download address from the local list: " + stub.base() + "/files/512K.dat"));
        List<String[]> rows = run.rows();
        assertEquals(stub.base() + "/files/1M.dat", rows.get(0)[4]);
        assertEquals("100%", rows.get(0)[13]);
        assertEquals("200", rows.get(0)[16]);
        assertEquals(stub.base() + "/files/512K.dat", rows.get(1)[4]);
        assertEquals("100%", rows.get(1)[13]);
    }
}
