/*
 * Body of a mail or SMS send request: subject, recipient array, content, an optional redirect link
 * with its text, creation time as a string, and a tags map that starts empty.
 */
package com.bravara.cloud.dto.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 邮件、短信发送消息
 */
@Data
@Accessors(chain = true)
public class SendMessage implements Serializable {
    private static final long serialVersionUID = -2740367389462745186L;

    private String subject;                 // 标题
    private String[] to;                    // 接收人
    private String content;                 // 内容
    private String redirectUri;             // 跳转地址
    private String redirectText;            // 跳转文字
    private String createdDate;             // 创建时间
    private Map<String, String> tags = new HashMap<>();
}
