/*
 * Lists the authentication schemes an instance can use; Authorization.auth switches on these
 * values.
 */
package kd.ai.aicc.core;

/**
 * 接口鉴权类型
 */
public enum AuthorizationType {
    NONE,

    /**
     * 实例接口调用鉴权，使用平台的openapi进行身份认证
     */
    API2SIGN,

    /**
     * oAuth2的token身份认证
     */
    OAUTHTOKEN,

    /**
     * Apikey身份认证，azureOpenAI使用
     */
    APIKEY,

    /**
     * 百度身份认证,找百度要token。token是动态的
     */
    BAIDU,

    /**
     * XMINDAI身份认证
     */
    XMINDAI,

    /**
     * AWS v4签名认证，亚马逊大模型使用
     */
    AWS_SIGN_V4,

    /**
     * 腾讯混元大模型V1地址鉴权方式
     */
    TENCENT_HUNYUAN_V1,

    /**
     * 腾讯混元大模型V3协议鉴权方式
     */
    TENCENT_HUNYUAN_PRO_V3,

    /**
     * 讯飞星火
     */
    XUNFEI_SPARK;

    /**
     * Matches names case-insensitively, so "baidu" gives BAIDU; null or an unknown name falls back
     * to NONE instead of throwing.
     */
    public static AuthorizationType parse(String value) {
        for (AuthorizationType type : values()) {
            if (type.toString().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return AuthorizationType.NONE;
    }
}
