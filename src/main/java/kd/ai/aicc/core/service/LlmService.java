/*
 * Loads every aicc_llm record with a positive id, highest id first, and converts each row into an
 * Llm. The public constants name the entity's fields and are used both to build the select list
 * and to read each column. A new column therefore needs a constant, an entry in
 * QUERY_4_LIST_FIELDS and a setter call in getList. The id is selected but not copied into Llm.
 */
package kd.ai.aicc.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.aicc.core.domain.Llm;
import kd.ai.aicc.core.domain.enuz.KnowledgeBase;
import kd.ai.aicc.core.domain.enuz.LlmFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 大模型列表服务
 */
public class LlmService {
    public static final String LLM_FORM_ID = "aicc_llm";
    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String LLM_FACTORY = "llmfactory";
    public static final String PARAM_DEMO = "paramdemo";
    public static final String MARK = "mark";
    public static final String MAX_INPUT_TOKEN = "maxinputtoken";
    public static final String STREAM_JSON = "streamjson";
    public static final String NO_STREAM_JSON = "nostreamjson";
    public static final String CREATIVITY = "creativity";
    public static final String PRECISION = "precision";
    public static final String BALANCE = "balance";
    public static final String KNOWLEDGE_BASE = "knowledgebase";

    /**
     * This is the comma-separated select list passed to QueryServiceHelper.query, and every field
     * read in getList must appear in it.
     */
    private static final String QUERY_4_LIST_FIELDS = ID + "," + NUMBER + "," + NAME + "," + LLM_FACTORY + ","
            + PARAM_DEMO + "," + MARK + "," + MAX_INPUT_TOKEN + "," + STREAM_JSON + ","  + NO_STREAM_JSON + ","
            + CREATIVITY + "," + PRECISION + "," + BALANCE + "," + KNOWLEDGE_BASE;

    public static List<Llm> getList() {
        // The only condition is id > 0, with no enable or status filter applied.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", ">", 0L),
        };
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(LLM_FORM_ID, QUERY_4_LIST_FIELDS, qFilters, "id desc ");
        List<Llm> llms = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Llm llm = new Llm();
            String number = dynamicObject.getString(NUMBER);
            String name = dynamicObject.getString(NAME);
            String llmFactoryString = dynamicObject.getString(LLM_FACTORY);
            // An empty column becomes OTHER. A non-empty value must match an enum constant name
            // exactly, case included, or valueOf throws IllegalArgumentException and the whole
            // list load fails.
            LlmFactory llmFactory = StringUtils.isEmpty(llmFactoryString) ? LlmFactory.OTHER : LlmFactory.valueOf(llmFactoryString);
            String paramDemo = dynamicObject.getString(PARAM_DEMO);
            String mark = dynamicObject.getString(MARK);
            int maxInputToken = dynamicObject.getInt(MAX_INPUT_TOKEN);
            String streamJson = dynamicObject.getString(STREAM_JSON);
            String noStreamJson = dynamicObject.getString(NO_STREAM_JSON);
            String creativity = dynamicObject.getString(CREATIVITY);
            String precision = dynamicObject.getString(PRECISION);
            String balance = dynamicObject.getString(BALANCE);
            String knowledgeBaseString = dynamicObject.getString(KNOWLEDGE_BASE);
            // The same rule applies to the knowledge base, with DEFAULT as the fallback for an
            // empty column.
            KnowledgeBase knowledgeBase = StringUtils.isEmpty(knowledgeBaseString) ? KnowledgeBase.DEFAULT : KnowledgeBase.valueOf(knowledgeBaseString);
            llm.setNumber(number);
            llm.setName(name);
            llm.setLlmFactory(llmFactory);
            llm.setParamDemo(paramDemo);
            llm.setMark(mark);
            llm.setMaxInputToken(maxInputToken);
            llm.setStreamJson(streamJson);
            llm.setNoStreamJson(noStreamJson);
            llm.setCreativity(creativity);
            llm.setPrecision(precision);
            llm.setBalance(balance);
            llm.setKnowledgeBase(knowledgeBase);
            llms.add(llm);
        }
        return llms;
    }
}
