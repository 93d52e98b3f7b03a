package kd.ai.aicc.core.domain.enuz;

/**
 * Stored llmfactory text is matched to these names with valueOf. OTHER is used when the column is
 * empty.
 */
public enum LlmFactory {
    KINGDEE,    //金蝶
    BAIDU,      //百度
    TENCENT,    //腾讯
    AZURE,      //微软
    MOONSHOT,   //月之暗面
    XUNFEI,    //讯飞
    COSMIC,
    BYTEDANCE,  //字节跳动
    OTHER
}
