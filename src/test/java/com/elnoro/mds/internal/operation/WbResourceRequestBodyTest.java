/*
 * Checks WbResourceRequestBody.parse, which takes a method number and a JSON body and yields a
 * request type, uri, contract, stream fields or an error message. The cases cover how the method
 * number and the Content, Subscription, Unsubscription and Stream keys pick the type, how a stream
 * chunk's offset is derived, and which message each bad input gets.
 */
package com.elnoro.mds.internal.operation;

import static com.elnoro.mds.internal.operation.WbResourceRequestBody.RequestType.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WbResourceRequestBodyTest {

    private static WbResourceRequestBody parse(int type, String fields) {
        // Every body starts with a fixed Uri, so the extra fields passed in must begin with a
        // comma.
        return WbResourceRequestBody.parse(type, "{\"Uri\":\"suunto://x\"" + fields + "}");
    }

    @Test
    public void contractTypes() {
        String content = ",\"Content\":{\"c\":1}";
        // Method 1 gives GET, 2 gives PUT, 0 gives POST and 3 gives DEL. Subscription alone turns
        // 0 into SUBSCRIBE, and Unsubscription alone turns 3 into UNSUBSCRIBE. When Content is
        // also present, the type stays POST or DEL, and an empty Stream beside Content stays PUT.
        Object[][] cases = {{1, content, GET}, {2, content, PUT}, {0, content, POST}, {3, content, DEL},
                {0, ",\"Subscription\":{\"c\":1}", SUBSCRIBE}, {3, ",\"Unsubscription\":{\"c\":1}", UNSUBSCRIBE},
                {0, content + ",\"Subscription\":{}", POST}, {3, content + ",\"Unsubscription\":{}", DEL},
                {2, content + ",\"Stream\":\"\",\"Transmitted\":0,\"Length\":0", PUT}};
        for (Object[] testCase : cases) {
            WbResourceRequestBody body = parse((Integer) testCase[0], (String) testCase[1]);
            assertEquals(testCase[1] + "", testCase[2], body.getRequestType());
            assertEquals("suunto://x", body.getRequestUri().toString());
            // The contract is {"c":1} in every case, whether it came from Content, Subscription or
            // Unsubscription.
            assertEquals("{\"c\":1}", body.getContract());
        }
    }

    @Test
    public void streamChunkEndsAtTransmitted() {
        // "AAEC" is base64 for the bytes 0, 1, 2. The offset is Transmitted minus the chunk
        // length, 300 - 3 = 297, so the chunk ends at Transmitted.
        WbResourceRequestBody body = parse(2, ",\"Stream\":\"AAEC\",\"Transmitted\":300,\"Length\":1000");
        assertEquals(PUT_STREAM, body.getRequestType());
        assertEquals("suunto://x", body.getRequestUri().toString());
        assertArrayEquals(new byte[]{0, 1, 2}, body.getStreamData());
        assertEquals(297, body.getStreamOffset());
        assertEquals(1000, body.getStreamTotalLength());
        String[] parts = {"\"Stream\":\"AAEC\"", "\"Transmitted\":300", "\"Length\":1000"};
        for (int i = 0; i < 3; i++) {
            String f = "";
            // Builds the body without part i. For example, i = 1 leaves
            // ",\"Stream\":\"AAEC\",\"Length\":1000". Dropping any one of the three fields must
            // give the body error.
            for (int j = 0; j < 3; j++) f += j == i ? "" : "," + parts[j];
            assertEquals(f, "Invalid request body.", parse(2, f).getError());
        }
    }

    @Test
    public void errors() {
        // An empty Uri gets the uri error rather than the body error.
        assertError("Invalid request uri.", WbResourceRequestBody.parse(1, "{\"Uri\":\"\",\"Content\":{}}"));
        for (int t = 0; t < 4; t++) {
            // A body with none of the known keys is rejected for all four method numbers 0 to 3.
            assertError("Invalid request body.", parse(t, ",\"Other\":{}"));
        }
        // Method number 4 has no mapping, so even a valid Content gives the parse error.
        assertError("Request could not be parsed.", parse(4, ",\"Content\":{}"));
        // Truncated JSON and a missing Uri only pin the type to ERROR, not the message.
        assertEquals(ERROR, WbResourceRequestBody.parse(1, "{\"Uri\":").getRequestType());
        assertEquals(ERROR, WbResourceRequestBody.parse(1, "{\"Content\":{}}").getRequestType());
    }

    private static void assertError(String message, WbResourceRequestBody body) {
        assertEquals(ERROR, body.getRequestType());
        assertEquals(message, body.getError());
        assertNull(body.getRequestUri());
    }
}
