package kd.ai.aicc.core.domain.enuz;

/**
 * LlmService maps stored strings to these constants with valueOf, so the names must match the
 * stored text exactly. DEFAULT is used when the text is empty.
 */
public enum KnowledgeBase {
    GPT35,      //GPT-3.5
    BAIDU_PRO,
    GPT4,       //GPT-4
    DEFAULT     //默认
}
