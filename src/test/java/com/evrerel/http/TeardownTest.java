package com.evrerel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After teardown4test a new HttpActivity in the same process runs like the first. */
public class TeardownTest extends HttpTestSupport {

    @Test
    public void aSecondTestInTheSameProcessRunsLikeTheFirst() throws Exception {
        for (int i = 0; i < 2; i++) {
            Run run = run(params("03011", "filename", stub.base() + "/files/256K.dat", "save", 0));

            assertTrue(run.logged("File downloaded"));
            assertEquals(1, run.rows().size());
            assertNotNull(run.finalKpi);
        }
    }
}
