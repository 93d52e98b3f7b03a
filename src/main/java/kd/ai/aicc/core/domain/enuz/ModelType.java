package kd.ai.aicc.core.domain.enuz;

/**
 * Model type of a service, stored as the constant's name.
 */
public enum ModelType {
    LLM,        //大语言模型
    EMBEDDING   //向量模型
}
