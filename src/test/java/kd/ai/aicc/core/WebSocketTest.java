/*
 * Tests LocalClient's calls to a websocket chat service against a local SparkServer, which is
 * started once for the whole class and checks the key and secret it was started with. Each test
 * builds a service row with one signed instance through Fixture and calls syncService or
 * asyncService. Async and stream results arrive on Fixture.PUSHED, a shared queue, so a test
 * clears it before reading. The cases cover the joined text result, numbered stream frames, server
 * error frames, unreachable servers and an unsupported protocol.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.client.LocalClient;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;

import org.junit.jupiter.api.Test;

import stubs.SparkServer;

class WebSocketTest {

    private static final SparkServer SPARK;

    static {
        try {
            // This runs in a static initializer because SIGNED, the next field, needs the port; a
            // static initializer cannot throw a checked exception, so InterruptedException is
            // wrapped.
            SPARK = SparkServer.start("spark-key", "spark-secret");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * These are field name and value pairs. The secrets are stored Encrypters-encoded and match
     * the key and secret given to the server, so an instance built only from these pairs succeeds.
     */
    private static final Object[] SIGNED = {"protocol", "ws", "port", SPARK.getPort(), "authtype", "XUNFEI_SPARK",
            "clientid", Encrypters.encode("app-1"), "secretkey", Encrypters.encode("spark-key"), "usersecretkey", Encrypters.encode("spark-secret")};

    private final LocalClient client = new LocalClient();

    /**
     * A service with one signed ws instance on the stand-in; extra pairs override its fields.
     */
    private static RequestParameter ask(String text, Object... extra) {
        DynamicObject service = Fixture.service(false);
        Fixture.instance(service, "/v3.5/chat", 2, Fixture.concat(SIGNED, extra));
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(service.getString("number"));
        // The text is spliced raw into the JSON, so a quote or backslash in it would break the
        // request body.
        parameter.setRequestBody("{\"payload\":{\"message\":{\"text\":[{\"role\":\"user\",\"content\":\"" + text + "\"}]}}}");
        return parameter;
    }

    private static void assertFailed(TaskResult result, String errCode, String errMsg) {
        assertEquals(TaskStatusEnum.FAILED.getValue(), result.getStatus());
        assertEquals(errCode, result.getErrCode());
        // The actual message is also passed as the assertion message, so a failed contains check
        // shows what came back.
        assertTrue(result.getErrMsg().contains(errMsg), result.getErrMsg());
    }

    @Test
    void syncAndAsyncCallsEndWithTheJoinedText() throws Exception {
        TaskResult result = client.syncService(ask("hello ws"));
        assertEquals(TaskStatusEnum.SUCCESS.getValue(), result.getStatus());
        assertEquals("Spark says: hello ws", result.getResult());

        // Clearing the queue first keeps a push left over from another test from being polled as
        // this one's result.
        Fixture.PUSHED.clear();
        client.asyncService(Fixture.notified(ask("async ws")));
        // If nothing arrives within 10 s, poll gives null and the next line throws.
        Map<String, Object> pushed = Fixture.PUSHED.poll(10, TimeUnit.SECONDS);
        assertEquals(TaskStatusEnum.SUCCESS.getValue(), pushed.get(Constant.RESULT_STATUS));
        assertEquals("Spark says: async ws", pushed.get(Constant.RESULT_RESULT));
    }

    @Test
    void streamPushesEachFrameNumberedAndDoneTakesTheNextNumber() throws Exception {
        Fixture.PUSHED.clear();
        RequestParameter parameter = Fixture.notified(ask("a"));
        parameter.getContext().put(Constant.CONTEXT_KEY_STREAM, true);

        assertEquals("Spark says: a", client.syncService(parameter).getResult());
        // The stream is expected as three text pieces and then DONE. Numbering starts at 1, so
        // DONE takes number 4, which is frames.length.
        String[] frames = {"Spark ", "says: ", "a", Constant.DONE};
        for (int seqNo = 1; seqNo <= frames.length; seqNo++) {
            Map<String, Object> pushed = Fixture.PUSHED.poll(10, TimeUnit.SECONDS);
            assertEquals(seqNo, pushed.get(Constant.RESULT_STREAM_SEQNO));
            assertEquals(frames[seqNo - 1], pushed.get(Constant.RESULT_RESULT));
        }
        // This checks that nothing was pushed beyond the four frames.
        assertTrue(Fixture.PUSHED.isEmpty());
    }

    @Test
    void errorFrameEndsFailedWithItsCodeAndMessage() {
        // A null clientid drops the app id, and the server answers error code 10005. A wrong user
        // secret breaks the signature, which gives 11200.
        assertFailed(client.syncService(ask("x", "clientid", null)), "10005", "header.app_id is missing");
        assertFailed(client.syncService(ask("x", "usersecretkey", Encrypters.encode("wrong"))), "11200", "does not match");
    }

    @Test
    void unreachableServerAndOtherProtocolsFail() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a free port with no listener, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFailed(client.syncService(ask("x", "port", closedPort)), Constant.connectXfError("").getCode(), "ws://localhost:" + closedPort);
        // A server that never answers the handshake: after the 10 s wait the connection is closed
        try (ServerSocket silent = new ServerSocket(0)) {
            // This accepts the client's one connection and reads until the client closes it.
            CompletableFuture<Long> untilClosed = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = silent.accept()) {
                    return ByteStreams.exhaust(socket.getInputStream());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertFailed(client.syncService(ask("x", "port", silent.getLocalPort())), Constant.connectXfError("").getCode(), "ws://localhost:");
            // The test fails unless the client closes the silent connection within 5 s of
            // reporting the failure.
            untilClosed.get(5, TimeUnit.SECONDS);
        }
        // The protocol check fails with the same code for any protocol; only the message carries
        // the name, here "ftp".
        assertFailed(client.syncService(ask("x", "protocol", "ftp")), Constant.notSupportProtocol("").getCode(), Constant.notSupportProtocol("ftp").getMessage());
    }
}
