/*
 * Sends an alarm as an HTML email. The incoming SendMessage supplies recipients, subject, content
 * and request tags, which fill a FreeMarker model rendered through the template inherited from
 * BaseEmailHandler before the mail sender delivers it. Any failure is logged and swallowed, so
 * callers never see it.
 */
package com.bravara.cloud.monitor.handlers.sender;

import com.bravara.cloud.core.handler.BaseEmailHandler;
import com.bravara.cloud.dto.message.SendMessage;
import com.bravara.cloud.helpers.SystemConfigHelper;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Component
public class SenderEmailHandler extends BaseEmailHandler {
    private static final Logger log = LoggerFactory.getLogger(SenderEmailHandler.class);

    public SenderEmailHandler(JavaMailSender mailSender, FreeMarkerConfigurer configurer) {
        super(mailSender, configurer);
    }

    @Override
    public void handle(Object message) {
        SendMessage sendMessage = (SendMessage) message;
        MimeMessage mimeMessage = mailSender.createMimeMessage();
        try {
            // The true flag makes the message multipart; setText below marks the rendered body as
            // HTML.
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true);
            // The mail.from system setting is looked up with the mailFrom value from the base
            // class as its fallback.
            helper.setFrom(SystemConfigHelper.get("mail.from", mailFrom));
            helper.setTo(sendMessage.getTo());
            helper.setSubject(sendMessage.getSubject());

            Map<String, Object> model = new HashMap<>();
            model.put("ctx", SystemConfigHelper.get("mail.ctx"));
            model.put("message", sendMessage.getContent());
            // Path and method come from the http.path and http.method tags; a message without tags
            // fails here and lands in the catch block.
            model.put("path", sendMessage.getTags().get("http.path"));
            model.put("method", sendMessage.getTags().get("http.method"));
            helper.setText(FreeMarkerTemplateUtils.processTemplateIntoString(template, model), true);
            mailSender.send(mimeMessage);
            log.debug(">>> email has been send with: {}", mimeMessage);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
