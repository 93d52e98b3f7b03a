/*
 * Holds one large-model configuration record as plain mutable state with no validation.
 * LlmService.getList creates one per aicc_llm row and fills every field through the setters. It
 * maps the factory and knowledge-base columns to the LlmFactory and KnowledgeBase enums and keeps
 * the remaining values as the strings read.
 */
package kd.ai.aicc.core.domain;

import kd.ai.aicc.core.domain.enuz.KnowledgeBase;
import kd.ai.aicc.core.domain.enuz.LlmFactory;

public class Llm {
    // 编码
    private String number;
    // 名称
    private String name;
    // 大模型厂家
    private LlmFactory llmFactory;
    // 参数示例
    private String paramDemo;
    // mark
    private String mark;
    // 最大输入token
    private int maxInputToken;
    // 流式解析json
    private String streamJson;
    // 非流式解析json
    private String noStreamJson;
    // 创造性
    private String creativity;
    // 精确性
    private String precision;
    // 平衡
    private String balance;
    // 知识库
    private KnowledgeBase knowledgeBase;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When loaded by getList this is never null, because an empty factory column becomes
     * LlmFactory.OTHER.
     */
    public LlmFactory getLlmFactory() {
        return llmFactory;
    }

    public void setLlmFactory(LlmFactory llmFactory) {
        this.llmFactory = llmFactory;
    }

    public String getParamDemo() {
        return paramDemo;
    }

    public void setParamDemo(String paramDemo) {
        this.paramDemo = paramDemo;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    /**
     * This is a primitive int, so an object whose setter was never called reports 0; getList fills
     * it with the row's integer value.
     */
    public int getMaxInputToken() {
        return maxInputToken;
    }

    public void setMaxInputToken(int maxInputToken) {
        this.maxInputToken = maxInputToken;
    }

    public String getStreamJson() {
        return streamJson;
    }

    public void setStreamJson(String streamJson) {
        this.streamJson = streamJson;
    }

    public String getNoStreamJson() {
        return noStreamJson;
    }

    public void setNoStreamJson(String noStreamJson) {
        this.noStreamJson = noStreamJson;
    }

    /**
     * Creativity, precision and balance are kept as raw strings, and nothing here parses or
     * range-checks them.
     */
    public String getCreativity() {
        return creativity;
    }

    public void setCreativity(String creativity) {
        this.creativity = creativity;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * When loaded by getList this is never null, because an empty column becomes
     * KnowledgeBase.DEFAULT.
     */
    public KnowledgeBase getKnowledgeBase() {
        return knowledgeBase;
    }

    public void setKnowledgeBase(KnowledgeBase knowledgeBase) {
        this.knowledgeBase = knowledgeBase;
    }
}
