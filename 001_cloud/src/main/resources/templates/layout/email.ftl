<#-- 邮件布局: message 正文(HTML), redirectUri/redirectText 可选的跳转链接 -->
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
</head>
<body style="font-family: Arial, sans-serif; color: #333;">
<div style="max-width: 600px; margin: 0 auto; padding: 20px;">
    <p>${message!}</p>
    <#if redirectUri?has_content>
    <p><a href="${redirectUri}" target="_blank">${redirectText!redirectUri}</a></p>
    </#if>
</div>
</body>
</html>
