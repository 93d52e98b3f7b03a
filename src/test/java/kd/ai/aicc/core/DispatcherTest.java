/*
 * Stops and restarts the shared Dispatcher and checks that a task queued while it is stopped stays
 * WAITING, then runs after start together with a task added later. Both tasks push their results
 * to Fixture's collector, and the two SUCCESS pushes are counted without tying either one to a
 * task.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.client.LocalClient;
import kd.ai.aicc.core.dao.TaskDao;
import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

class DispatcherTest {

    @Test
    void startAfterStopRunsTheWaitingAndNewTasks() throws Exception {
        Fixture.newAccount();
        DynamicObject service = Fixture.service(false);
        Fixture.instance(service, "/v1/chat/completions", 1);
        Dispatcher dispatcher = Dispatcher.getInstance();
        // The dispatcher is a singleton shared with every other test, so it must already be
        // running here.
        assertTrue(dispatcher.isStarted());

        dispatcher.stop();
        assertFalse(dispatcher.isStarted());
        // the new task wakes the loop, which ends without running it
        LocalClient client = new LocalClient();
        long taskId = client.asyncService(Fixture.notified(Fixture.request(service, "after stop"))).getId();
        // The pause gives the woken loop time to act before the stored status is read.
        Thread.sleep(300);
        assertEquals(TaskStatusEnum.WAITING.getValue(), TaskDao.queryTaskResult(new long[]{taskId}).get(0).getStatus());

        dispatcher.start();
        assertTrue(dispatcher.isStarted());
        client.asyncService(Fixture.notified(Fixture.request(service, "after start")));
        // Two pushes are expected: the task left waiting while stopped, and the one added after
        // start.
        for (int i = 0; i < 2; i++) {
            assertEquals(TaskStatusEnum.SUCCESS.getValue(), Fixture.PUSHED.poll(10, TimeUnit.SECONDS).get(Constant.RESULT_STATUS));
        }
    }
}
