/*
 * Unit tests for MdsHeader.fromJsonString. They check that each field comes from its JSON key,
 * that missing keys fall back to defaults, that malformed JSON throws MdsException, and that
 * isSuccess holds for the 2xx range.
 */
package com.elnoro.mds;

import static org.junit.Assert.*;

import org.junit.Test;

public class MdsHeaderTest {

    @Test
    public void readsAllFields() {
        // TaskId 12345678901 is beyond int range, so it checks that the value is read as a long.
        MdsHeader h = MdsHeader.fromJsonString("{\"Status\":201,\"Uri\":\"u\",\"Reason\":\"r\",\"Content-Length\":5,"
                + "\"Content-Type\":\"t\",\"Location\":\"l\",\"TaskId\":12345678901}");
        assertEquals(201, h.getStatus());
        assertEquals("u", h.getUri());
        assertEquals("r", h.getReason());
        assertEquals(5, h.getContentLength());
        assertEquals("t", h.getContentType());
        assertEquals("l", h.getLocation());
        assertEquals(12345678901L, h.getTaskId());
    }

    @Test
    public void missingFieldsDefault() {
        MdsHeader h = MdsHeader.fromJsonString("{}");
        // A missing Status gives -1, which then counts as no success.
        assertEquals(-1, h.getStatus());
        assertFalse(h.isSuccess());
        assertEquals("", h.getUri());
        assertEquals("", h.getReason());
        assertEquals(0, h.getContentLength());
        assertEquals("", h.getContentType());
        assertEquals("", h.getLocation());
        assertEquals(0, h.getTaskId());
    }

    @Test
    public void malformedJsonThrowsMdsException() {
        try {
            MdsHeader.fromJsonString("{\"Status\":");
            fail();
        } catch (MdsException expected) {
        }
    }

    @Test
    public void isSuccessOnlyFor2xx() {
        // 199, 200, 299 and 300 each test one side of the two edges of the 200–299 range.
        for (int s : new int[]{200, 299, 300, 199}) {
            assertEquals(s + "", s < 300 && s >= 200, MdsHeader.fromJsonString("{\"Status\":" + s + "}").isSuccess());
        }
    }
}
