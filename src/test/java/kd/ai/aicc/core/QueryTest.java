/*
 * Seeds rows straight into storage with Seed.row and checks the read side: AiccService's instance
 * and service queries, LlmService's model list, ServiceDao's service lists per model type, and
 * DataManager's cached look-ups of services and tenants. Each test uses its own numbers, and list
 * asserts filter to those numbers wherever rows from other tests can appear. The DataManager tests
 * pin down its caching: rows added after the first look-up stay unseen until the matching changed
 * call is made, a few milliseconds later.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.domain.Llm;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.enuz.KnowledgeBase;
import kd.ai.aicc.core.domain.enuz.LlmFactory;
import kd.ai.aicc.core.service.AiccService;
import kd.ai.aicc.core.service.LlmService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.Test;

import stubs.Seed;

class QueryTest {

    /**
     * An enabled service whose name equals its number; the extra pairs come after the defaults, so
     * they can override enable.
     */
    private static DynamicObject service(String number, Object... fields) {
        return Seed.row("aicc_service", Fixture.concat(new Object[]{"number", number, "name", number, "enable", "1"}, fields));
    }

    /**
     * createTime sets the newest-first order checked below; no port is set because these tests
     * never call the instance.
     */
    private static DynamicObject instance(DynamicObject service, String number, String enable, String status, long createTime) {
        return Seed.row("aicc_instance", "number", number, "name", number, "service", service, "enable", enable, "status", status,
                "createtime", createTime, "maxparallel", 1, "protocol", "http", "host", "localhost");
    }

    private static List<Object> numbers(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("number")).collect(Collectors.toList());
    }

    @Test
    void queryInstanceKeepsUsableInstancesNarrowedByEachArgumentNewestFirst() {
        DynamicObject group = Seed.row("aicc_group", "number", "group-q");
        DynamicObject service = service("svc-q", "group", group);
        // Only q-old and q-new are enabled, in status C and under svc-q; each of the other three
        // misses one of those rules.
        instance(service, "q-old", "1", "C", 1L);
        instance(service, "q-new", "1", "C", 2L);
        instance(service, "q-disabled", "0", "C", 3L);
        instance(service, "q-unaudited", "1", "A", 4L);
        instance(service("svc-other"), "q-other", "1", "C", 5L);

        // A null or empty group, service or instance argument adds no filter, as the first two
        // queries show.
        List<Map<String, Object>> byService = AiccService.queryInstance(null, "svc-q", null);
        assertEquals(Arrays.asList("q-new", "q-old"), numbers(byService));
        assertEquals("svc-q", byService.get(0).get("service.number"));
        assertEquals(Arrays.asList("q-new", "q-old"), numbers(AiccService.queryInstance("group-q", "", null)));
        assertEquals(Arrays.asList("q-old"), numbers(AiccService.queryInstance("group-q", "svc-q", "q-old")));
        // An instance number from another service gives an empty list, so the filters combine
        // rather than widen the result.
        assertEquals(Collections.emptyList(), numbers(AiccService.queryInstance(null, "svc-other", "q-old")));
    }

    @Test
    void llmServiceQueriesMarkInstancesAndTheLinkedModel() {
        DynamicObject llm = Seed.row("aicc_llm", "number", "ernie-4");
        // Two svc-used rows share a number; only the older one has an instance, yet both come back
        // marked hasInstance.
        instance(service("svc-used", "createtime", 1L), "used-1", "1", "C", 1L);
        service("svc-used", "createtime", 2L, "llmtype", llm, "desc", "newest");
        instance(service("svc-idle", "enable", "0"), "idle-1", "0", "C", 1L);

        // Keys join number and createtime so that the two svc-used rows stay apart; svc-idle was
        // seeded without createtime, hence its null suffix.
        Map<String, Boolean> hasInstance = AiccService.queryLlmAiccServiceList().stream()
                .collect(Collectors.toMap(row -> (String) row.get("number") + row.get("createtime"), row -> (Boolean) row.get("hasInstance")));
        assertTrue(hasInstance.get("svc-used1"));
        assertTrue(hasInstance.get("svc-used2"));
        assertFalse(hasInstance.get("svc-idlenull"));

        // Of two rows with one number, the one with the later createtime is returned, with its
        // description and the linked model's number.
        Map<String, Object> newest = AiccService.queryLlmAiccService("svc-used");
        assertEquals("newest", newest.get("desc"));
        assertEquals(true, newest.get("hasInstance"));
        assertEquals("ernie-4", newest.get("llm"));
        // With no linked model there is no llm key; an empty or unknown number gives an empty map,
        // not null.
        assertFalse(AiccService.queryLlmAiccService("svc-idle").containsKey("llm"));
        assertTrue(AiccService.queryLlmAiccService("").isEmpty());
        assertTrue(AiccService.queryLlmAiccService("no-such").isEmpty());
    }

    @Test
    void llmListIsNewestIdFirstWithDefaultsForEmptyValues() {
        Seed.row("aicc_llm", "number", "llm-a", "llmfactory", "BAIDU", "knowledgebase", "GPT4", "maxinputtoken", 4096);
        Seed.row("aicc_llm", "number", "llm-b", "llmfactory", "", "knowledgebase", null);

        List<Llm> llms = LlmService.getList();
        // Newest id first, so llm-b, seeded last, comes first; the filter drops models seeded by
        // other tests.
        assertEquals(Arrays.asList("llm-b", "llm-a"), llms.stream().map(Llm::getNumber).filter(n -> n.startsWith("llm-")).collect(Collectors.toList()));
        Llm b = llms.get(0);
        // Empty or null enum columns fall back to OTHER and DEFAULT instead of failing.
        assertEquals(LlmFactory.OTHER, b.getLlmFactory());
        assertEquals(KnowledgeBase.DEFAULT, b.getKnowledgeBase());
        Llm a = llms.stream().filter(l -> l.getNumber().equals("llm-a")).findFirst().get();
        assertEquals(LlmFactory.BAIDU, a.getLlmFactory());
        assertEquals(KnowledgeBase.GPT4, a.getKnowledgeBase());
        assertEquals(4096, a.getMaxInputToken());
    }

    @Test
    void serviceListsKeepEnabledServicesOfTheirModelTypeWithEnabledInstances() {
        DynamicObject llm = Seed.row("aicc_llm", "number", "gpt-x");
        DynamicObject chat = service("svc-llm", "modeltype", "LLM", "llmtype", llm);
        instance(chat, "llm-on", "1", "C", 1L);
        instance(chat, "llm-off", "0", "C", 2L);
        instance(service("svc-embed", "modeltype", "EMBEDDING"), "embed-on", "1", "C", 1L);
        service("svc-embed-off", "modeltype", "EMBEDDING", "enable", "0");

        Service found = ServiceDao.getLlmList().stream().filter(s -> s.getNumber().equals("svc-llm")).findFirst().get();
        assertEquals("gpt-x", found.getLlmType());
        // Only the enabled instance is attached to the service.
        assertEquals(Arrays.asList("llm-on"), found.getInstances().stream().map(i -> i.getName()).collect(Collectors.toList()));
        List<Service> embeddings = ServiceDao.getEmbeddingList();
        // svc-embed-off is disabled and has no instance, and svc-llm has another model type, so
        // only svc-embed is listed.
        assertEquals(Arrays.asList("svc-embed"), embeddings.stream().map(Service::getNumber).collect(Collectors.toList()));
        assertEquals("EMBEDDING", embeddings.get(0).getModelType());
        assertEquals(1, embeddings.get(0).getInstances().size());
    }

    @Test
    void servicesReloadOnlyAfterANewerChangeStamp() throws Exception {
        // DataManager is a singleton, so the account name keeps this test's cached data apart from
        // that of other tests.
        DataManager data = DataManager.getInstance();
        service("svc-first");
        // Service numbers are matched ignoring case.
        assertEquals("svc-first", data.findServiceByNumber("reload-account", "SVC-FIRST").getNumber());

        service("svc-later");
        // svc-later was seeded after this account's services were cached, so it is not found yet.
        assertThrows(KDBizException.class, () -> data.findServiceByNumber("reload-account", "svc-later"));
        // The change stamp has to be newer than the last load, so the sleep makes sure the
        // millisecond clock has moved.
        Thread.sleep(5);
        data.serviceInstanceDataChanged("reload-account");
        assertEquals("svc-later", data.findServiceByNumber("reload-account", "svc-later").getNumber());
    }

    @Test
    void tenantsAreFoundIgnoringCaseAndReloadAfterAChange() throws Exception {
        DataManager data = DataManager.getInstance();
        long id = Seed.row("aicc_tenant", "cqtenantid", "Tenant-1", "prodinstid", "Prod-1", "enable", "1").getLong("id");
        Seed.row("aicc_tenant", "cqtenantid", "tenant-off", "prodinstid", "p", "enable", "0");

        // Both keys match ignoring case; a disabled tenant and an unknown id give null rather than
        // an error.
        assertEquals(id, data.findTenantByCqTenantIdAndProdInstId("tenant-account", "tenant-1", "PROD-1").getId());
        assertEquals("Tenant-1", data.findTenantById("tenant-account", id).getCqTenantId());
        assertNull(data.findTenantByCqTenantIdAndProdInstId("tenant-account", "tenant-off", "p"));
        assertNull(data.findTenantById("tenant-account", -1L));

        long later = Seed.row("aicc_tenant", "cqtenantid", "tenant-2", "prodinstid", "p2", "enable", "1").getLong("id");
        // As with services, a tenant seeded after loading is not seen until tenantDataChanged
        // runs.
        assertNull(data.findTenantById("tenant-account", later));
        Thread.sleep(5);
        data.tenantDataChanged("tenant-account");
        assertEquals(later, data.findTenantById("tenant-account", later).getId());
    }
}
