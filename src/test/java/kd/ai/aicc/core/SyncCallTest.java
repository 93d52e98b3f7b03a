/*
 * Covers the sync path through LocalClient: a model reply comes back as SUCCESS with error code
 * "0", while an unknown service number or a service with no instance makes the call throw
 * KDBizException. Error codes are compared with freshly built Constant errors, so their values are
 * not hard-coded here.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.ai.aicc.core.client.LocalClient;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

class SyncCallTest {

    @Test
    void syncCallReturnsTheModelsReply() {
        DynamicObject service = Fixture.service(false);
        Fixture.instance(service, "/v1/chat/completions", 2);

        TaskResult result = new LocalClient().syncService(Fixture.request(service, "good morning"));

        assertEquals(TaskStatusEnum.SUCCESS.getValue(), result.getStatus());
        assertEquals("0", result.getErrCode());
        // The model server answers "Reply to: " plus the message, and the result holds its raw
        // JSON.
        assertTrue(result.getResult().contains("\"content\":\"Reply to: good morning\""), result.getResult());
    }

    @Test
    void unknownServiceNumberFailsWithServiceNotFound() {
        // A fresh account, so no cached service list can hold the number.
        Fixture.newAccount();
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber("no-such-service");

        KDBizException e = assertThrows(KDBizException.class, () -> new LocalClient().syncService(parameter));
        assertEquals(Constant.serviceDataError("no-such-service").getCode(), e.getErrorCode().getCode());
    }

    @Test
    void serviceWithoutInstanceFails() {
        DynamicObject service = Fixture.service(false);

        KDBizException e = assertThrows(KDBizException.class, () -> new LocalClient().syncService(Fixture.request(service, "hi")));
        assertEquals(Constant.serviceNoInstanceDataError("").getCode(), e.getErrorCode().getCode());
    }
}
