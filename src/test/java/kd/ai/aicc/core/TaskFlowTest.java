/*
 * Runs tasks end to end through LocalClient and the dispatcher: async calls push their results to
 * Fixture's collector, sync calls return them, and every finished task must give back its instance
 * slot and task lock. The cases cover a model error and a refused connection, streamed replies
 * pushed line by line, stop flags set in the cache before or during a run, priority among queued
 * tasks, and choosing the instance with the most idle slots. PUSHED is cleared before each test,
 * so each poll sees only that test's pushes.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TaskFlowTest {

    private final LocalClient client = new LocalClient();

    @BeforeEach
    void setUp() {
        Fixture.PUSHED.clear();
    }

    private static Map<String, Object> push() throws InterruptedException {
        // Waits up to ten seconds, then fails instead of hanging when nothing arrives.
        Map<String, Object> pushed = Fixture.PUSHED.poll(10, TimeUnit.SECONDS);
        assertNotNull(pushed, "nothing pushed");
        return pushed;
    }

    private static TaskResult stored(long taskId) {
        return TaskDao.queryTaskResult(new long[]{taskId}).get(0);
    }

    /**
     * The instance's slot and the task's lock are given back once the task ends.
     */
    private static void assertReleased(DynamicObject instance, long taskId) throws InterruptedException {
        // Each instance's running count is kept in the cache under this prefix plus the instance
        // id.
        String slots = Constant.INSTANCE_RUNNING_TASKCOUNT + instance.getLong("id");
        // The slot may be given back just after the push, so this polls for up to five seconds
        // (100 × 50 ms) before asserting.
        for (int i = 0; i < 100 && !"0".equals(CacheHelper.getString(slots)); i++) {
            Thread.sleep(50);
        }
        assertEquals("0", CacheHelper.getString(slots));
        // This is the key that Task.releaseLock deletes.
        assertNull(CacheHelper.getString(Constant.TASK_LOCK_FLAG + taskId));
    }

    @Test
    void asyncCallReturnsAtOnceAndPushesTheResult() throws Exception {
        DynamicObject service = Fixture.service(false);
        DynamicObject instance = Fixture.instance(service, "/v1/chat/completions", 2);

        TaskResult accepted = client.asyncService(Fixture.notified(Fixture.request(service, "async hello")));
        // Error code "0" means the task was accepted; its result arrives later by push.
        assertEquals("0", accepted.getErrCode());

        Map<String, Object> pushed = push();
        assertEquals(accepted.getId(), pushed.get(Constant.RESULT_ID));
        assertEquals(TaskStatusEnum.SUCCESS.getValue(), pushed.get(Constant.RESULT_STATUS));
        assertTrue(pushed.get(Constant.RESULT_RESULT).toString().contains("Reply to: async hello"));
        TaskResult stored = stored(accepted.getId());
        assertEquals(TaskStatusEnum.SUCCESS.getValue(), stored.getStatus());
        // The pushed and stored results must be the same text.
        assertEquals(pushed.get(Constant.RESULT_RESULT), stored.getResult());
        assertReleased(instance, accepted.getId());
    }

    @Test
    void failingInstancesEndFailedAndPushTheError() throws Exception {
        DynamicObject failing = Fixture.service(false);
        DynamicObject failingInstance = Fixture.instance(failing, "/v1/fail", 1);
        int closedPort;
        // A socket opened on port 0 and closed at once leaves a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        DynamicObject unreachable = Fixture.service(false);
        DynamicObject unreachableInstance = Fixture.instance(unreachable, "/v1/chat", 1, "port", closedPort);
        long failed = client.asyncService(Fixture.notified(Fixture.request(failing, "x"))).getId();

        Map<String, Object> pushed = push();
        assertEquals(TaskStatusEnum.FAILED.getValue(), pushed.get(Constant.RESULT_STATUS));
        // The model server's HTTP status and message become the task's error code and message.
        assertEquals("500", pushed.get(Constant.RESULT_ERROR_CODE));
        assertEquals("no model behind /v1/fail", pushed.get(Constant.RESULT_ERROR_MSG));
        assertEquals("500", stored(failed).getErrCode());
        assertReleased(failingInstance, failed);

        long refused = client.asyncService(Fixture.notified(Fixture.request(unreachable, "x"))).getId();

        pushed = push();
        assertEquals(TaskStatusEnum.FAILED.getValue(), pushed.get(Constant.RESULT_STATUS));
        // A refused connection is reported with the generic HTTP error code, since there is no
        // status to pass on.
        assertEquals(Constant.httpError("", "").getCode(), pushed.get(Constant.RESULT_ERROR_CODE));
        assertEquals(TaskStatusEnum.FAILED.getValue(), stored(refused).getStatus());
        assertReleased(unreachableInstance, refused);
    }

    @Test
    void streamPushesNumberedLinesAndReturnsTheWholeText() throws Exception {
        DynamicObject service = Fixture.service(true);
        Fixture.instance(service, "/v1/chat/completions", 1);
        // The non-ASCII character checks that the stream is decoded correctly.
        RequestParameter parameter = Fixture.streamed(Fixture.notified(Fixture.request(service, "a 好")));

        TaskResult result = client.syncService(parameter);

        assertEquals(TaskStatusEnum.SUCCESS.getValue(), result.getStatus());
        StringBuilder text = new StringBuilder();
        // "Reply to: a 好" comes as four word lines, then the done line
        for (int seqNo = 1; seqNo <= 5; seqNo++) {
            Map<String, Object> pushed = push();
            // Sequence numbers start at 1 and rise by one per push; only the last line, the done
            // line, carries SUCCESS.
            assertEquals(seqNo, pushed.get(Constant.RESULT_STREAM_SEQNO));
            assertEquals(true, pushed.get(Constant.RESULT_STREAM));
            assertEquals(seqNo < 5 ? TaskStatusEnum.RUNNING.getValue() : TaskStatusEnum.SUCCESS.getValue(), pushed.get(Constant.RESULT_STATUS));
            text.append(pushed.get(Constant.RESULT_RESULT));
        }
        assertTrue(text.toString().endsWith(Constant.DONE));
        // The sync result is every pushed line joined, the done marker included.
        assertEquals(text.toString(), result.getResult());
        // The tests run with a Latin-1 default charset: the stream is read as UTF-8 all the same
        assertTrue(result.getResult().contains("好"), result.getResult());
        // Nothing is pushed after the done line.
        assertTrue(Fixture.PUSHED.isEmpty());
    }

    @Test
    void streamOnServiceWithoutSupportRunsPlainAndClearsTheFlag() {
        DynamicObject service = Fixture.service(false);
        Fixture.instance(service, "/v1/chat/completions", 1);
        RequestParameter parameter = Fixture.request(service, "plain");
        // The string "true" counts as a stream request, but the service has no stream support, so
        // the task runs plain and its result's stream flag reads false.
        parameter.getContext().put(Constant.CONTEXT_KEY_STREAM, "true");

        TaskResult result = client.syncService(parameter);

        assertEquals(TaskStatusEnum.SUCCESS.getValue(), result.getStatus());
        assertTrue(result.getResult().contains("Reply to: plain"), result.getResult());
        assertEquals(false, result.isStream());
    }

    @Test
    void stopBeforeRunEndsStoppedAndWakesTheSyncCaller() throws Exception {
        DynamicObject service = Fixture.service(false);
        DynamicObject instance = Fixture.instance(service, "/v1/never", 1);
        RequestParameter parameter = Fixture.notified(Fixture.request(service, "stop me"));
        // Taking an id up front lets the stop flag be set before the call starts.
        long taskId = TaskDao.genTaskID();
        parameter.getContext().setTaskId(taskId);
        CacheHelper.putString(Constant.STOP_TASK_PREFIX + taskId, Constant.STOP_TASK_FLAG);

        TaskResult result = client.syncService(parameter);

        assertEquals(taskId, result.getId());
        assertEquals(TaskStatusEnum.STOPPED.getValue(), result.getStatus());
        Map<String, Object> pushed = push();
        assertEquals(Constant.USER_STOPPED.getCode(), pushed.get(Constant.RESULT_ERROR_CODE));
        assertEquals(TaskStatusEnum.STOPPED.getValue(), pushed.get(Constant.RESULT_STATUS));
        // The stop takes effect before any request is sent, so the model server never sees this
        // path.
        assertTrue(Fixture.MODEL.requests().stream().noneMatch(request -> request.uri.equals("/v1/never")));
        // Stopping the task also removes its flag.
        assertNull(CacheHelper.getString(Constant.STOP_TASK_PREFIX + taskId));
        assertReleased(instance, taskId);
    }

    @Test
    void stopMidStreamKeepsTheTextReadSoFar() throws Exception {
        // This target sets the stop flag from inside the first push, so the stop arrives
        // mid-stream after a single line.
        DispatchServiceHelper.register("cloud", "app", "stopper", new Object() {
            public void receive(Map<String, Object> result) {
                CacheHelper.putString(Constant.STOP_TASK_PREFIX + result.get(Constant.RESULT_ID), Constant.STOP_TASK_FLAG);
            }
        });
        DynamicObject service = Fixture.service(true);
        DynamicObject instance = Fixture.instance(service, "/v1/chat/completions", 1);
        RequestParameter parameter = Fixture.streamed(Fixture.notified(Fixture.request(service, "one two three")));
        parameter.getContext().put(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, "stopper");

        TaskResult result = client.syncService(parameter);

        assertEquals(TaskStatusEnum.STOPPED.getValue(), result.getStatus());
        // Only the first streamed line, carrying "Reply ", is kept as the result.
        assertEquals("data: {\"choices\":[{\"delta\":{\"content\":\"Reply \"}}]}", result.getResult());
        assertReleased(instance, result.getId());
    }

    @Test
    void queuedTasksWaitForTheSlotAndHigherPriorityRunsFirst() throws Exception {
        // entered signals that the holding task has reached its push, and finish lets that push
        // return.
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        DispatchServiceHelper.register("cloud", "app", "holder", new Object() {
            public void receive(Map<String, Object> result) throws InterruptedException {
                entered.countDown();
                // Blocking inside the push keeps the holding task, and with it the single slot,
                // busy.
                finish.await(10, TimeUnit.SECONDS);
            }
        });
        DynamicObject service = Fixture.service(false);
        DynamicObject instance = Fixture.instance(service, "/v1/chat/completions", 1);
        RequestParameter holding = Fixture.notified(Fixture.request(service, "holding"));
        holding.getContext().put(Constant.CONTEX_KEY_NOTIFY_MS_SERVICE_NAME, "holder");
        client.asyncService(holding);
        assertTrue(entered.await(10, TimeUnit.SECONDS));

        RequestParameter low = Fixture.notified(Fixture.request(service, "low"));
        // Low is queued first, but its priority of 1 is below high's 5, which is expected to run
        // first.
        low.getContext().put(Constant.CONTEXT_KEY_PRIORITY, 1);
        long lowId = client.asyncService(low).getId();
        RequestParameter high = Fixture.notified(Fixture.request(service, "high"));
        high.getContext().put(Constant.CONTEXT_KEY_PRIORITY, 5);
        long highId = client.asyncService(high).getId();
        // While the slot is held, both tasks must still be WAITING.
        Thread.sleep(300);
        assertEquals(TaskStatusEnum.WAITING.getValue(), stored(lowId).getStatus());
        assertEquals(TaskStatusEnum.WAITING.getValue(), stored(highId).getStatus());

        finish.countDown();
        assertEquals(highId, push().get(Constant.RESULT_ID));
        assertEquals(lowId, push().get(Constant.RESULT_ID));
        assertReleased(instance, lowId);
    }

    @Test
    void instanceWithMoreIdleSlotsIsUsedFirst() {
        DynamicObject service = Fixture.service(false);
        Fixture.instance(service, "/v1/small", 1);
        // With nothing running, the three-slot instance has more idle slots than the one-slot
        // instance, so it takes the call.
        Fixture.instance(service, "/v1/large", 3);

        assertEquals(TaskStatusEnum.SUCCESS.getValue(), client.syncService(Fixture.request(service, "which")).getStatus());
        assertEquals("/v1/large", Fixture.MODEL.requests().get(Fixture.MODEL.requests().size() - 1).uri);
    }
}
