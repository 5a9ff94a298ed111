/*
 * Builds a zipped Java SDK for one API group. run creates sdk, lib and doc folders under the
 * upload location and copies a bundled LICENSE, README and SDK jar from the classpath. It then
 * loads the group's top-level APIs and cleans them for display. One model map feeds a Markdown
 * document and four Java sources rendered from FreeMarker templates, and both render helpers write
 * through writeToFile. Last, run zips the folder and deletes it.
 */
package com.bravara.cloud.admin.support;

import com.bravara.cloud.admin.domain.apis.Api;
import com.bravara.cloud.admin.domain.apis.ApiGroup;
import com.bravara.cloud.admin.service.apis.IApi;
import com.bravara.cloud.core.properties.FileProperties;
import com.bravara.cloud.data.jpa.specification.bean.Condition;
import com.bravara.cloud.domain.enums.Stage;
import com.bravara.cloud.dto.apis.ParameterDTO;
import com.bravara.cloud.exception.ServiceException;
import com.bravara.cloud.helpers.SystemConfigHelper;
import com.bravara.cloud.kit.FileKit;
import com.bravara.cloud.kit.HttpKit;

import freemarker.template.Template;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Component
public class SDKGenerator {
    private static final Logger log = LoggerFactory.getLogger(SDKGenerator.class);
    /**
     * File name of the jar read from /static/lib/ on the classpath and copied into the lib folder
     * under the same name.
     */
    private static final String SDK_JAR = "bravara-gateway-sdk-2.3.3.RELEASE.jar";
    /**
     * Character class of ASCII and full-width punctuation removed from API names, for example "Get
     * User（v2）!" becomes "Get Userv2". Spaces are kept, and only the ends are trimmed.
     */
    private static final String REGEX = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
    @Value("${gateway.domain}")
    private String gatewayDomain;
    @Resource
    private FreeMarkerConfigurer freeMarker;
    @Resource
    private FileProperties properties;
    @Resource
    private IApi apiService;

    /**
     * 生成SDK
     *
     * @param apiGroup SDK组信息
     * @param sdkDir   生成的SDK目录名称
     * @param type     (目前仅支持生成java的SDK)
     */
    public void run(ApiGroup apiGroup, String sdkDir, String type) {
        // Runs before any folder is created. It throws IllegalStateException for any type other
        // than "java" in any letter case, null included, and that exception escapes run unwrapped.
        Assert.state("java".equalsIgnoreCase(type), "Currently only supports generating java sdk");

        // The root folder comes from system config "upload.folder.root", which AdminCacheRunner
        // loads at startup, falling back to the file-properties prefix.
        String contextPath = SystemConfigHelper.get("upload.folder.root", properties.getPrefix());
        // Joined with no separator after the location: location "/data/", prefix "upload" and
        // sdkDir "g1" give "/data/upload/g1", so the separator must come from the location or the
        // prefix.
        String sdkPath = properties.getLocation() + contextPath + File.separator + sdkDir;
        File sdkFile = new File(sdkPath + File.separator + "sdk");
        File libFile = new File(sdkPath + File.separator + "lib");
        File docFile = new File(sdkPath + File.separator + "doc");
        // mkdirs results are not checked. A folder that could not be made surfaces later as a
        // write failure inside the try.
        if (!sdkFile.exists()) sdkFile.mkdirs();
        if (!libFile.exists()) libFile.mkdirs();
        if (!docFile.exists()) docFile.mkdirs();

        try {
            FileKit.uploadFile(SDKGenerator.class.getResourceAsStream("/static/LICENSE"),
                    sdkPath + File.separator + "LICENSE");
            FileKit.uploadFile(SDKGenerator.class.getResourceAsStream("/static/README.md"),
                    sdkPath + File.separator + "README.md");
            FileKit.uploadFile(SDKGenerator.class.getResourceAsStream("/static/lib/" + SDK_JAR),
                    libFile + File.separator + SDK_JAR);

            // 查询组下面的所有顶级API
            List<Api> apis = apiService.findAll(Condition.build()
                    .eq("parentId", "-1").eq("group.id", apiGroup.getId()));
            // Each API is changed in place before it goes into the model, so the templates see
            // cleaned names, resolved test paths and filtered parameter lists.
            apis.forEach(api -> {
                api.setName(Pattern.compile(REGEX)
                        .matcher(api.getName())
                        .replaceAll("").trim());

                // 如果路径中包含#，则返回测试环境的实际路径
                if (api.getPath().contains("#"))
                    api.setPath(HttpKit.combineEnvTemplate(api.getPath(),
                            Api.convertEnvParams.apply(api.getGroup().getGroupStages(), Stage.TEST)));

                // Only doc-visible parameters reach the templates, in ascending docOrder. Ties
                // keep their stored order because List.sort is stable.
                api.getRequestParams().removeIf(param -> !param.isDocVisible());
                api.getResponseParams().removeIf(param -> !param.isDocVisible());
                api.getRequestParams().sort(Comparator.comparingInt(ParameterDTO::getDocOrder));
                api.getResponseParams().sort(Comparator.comparingInt(ParameterDTO::getDocOrder));
            });

            Map<String, Object> model = new HashMap<>();
            model.put("group", apiGroup.getName());
            model.put("apis", apis);
            // Only one trailing slash is removed, so "host:8080/" becomes "host:8080" and "host//"
            // becomes "host/".
            model.put("host", gatewayDomain.endsWith("/") ? gatewayDomain.substring(0, gatewayDomain.length() - 1) : gatewayDomain);

            // 生成API文档
            createDocument(apiGroup, model, docFile);
            // 生成java SDK
            createJavaSDK(apiGroup, model, sdkFile);

            // 压缩并删除初始目录
            FileKit.ZIP(sdkPath);
            // Runs only after ZIP returns. If any earlier step throws, the working folder stays on
            // disk.
            FileKit.deleteFiles(sdkPath, null);
        } catch (Exception e) {
            // Only the cause's message is carried into the ServiceException.
            throw new ServiceException("Generator sdk files exception: " + e.getMessage());
        }
    }

    /**
     * 生成API文档
     *
     * @param apiGroup API组信息
     * @param model    模板参数
     * @param sdkFile  文档目录
     */
    private void createDocument(ApiGroup apiGroup, Map<String, Object> model, File sdkFile) throws IOException {
        // Templates come from the FreeMarker configuration's loader, and a missing template throws
        // IOException.
        Template documentTemplate = freeMarker.getConfiguration().getTemplate("sdk/api_document.ftl");
        // The group name goes into the file name unchanged: group "Orders" gives
        // "ApiDocument_Orders.md".
        File documentFile = new File(sdkFile, "ApiDocument_" + apiGroup.getName() + ".md");
        log.debug("ApiDocument：{}", documentFile.getCanonicalPath());
        writeToFile(documentTemplate, model, documentFile);
    }

    /**
     * 生成JavaSDK文件
     *
     * @param apiGroup API组信息
     * @param model    模板参数
     * @param sdkFile  SDK目录
     */
    private void createJavaSDK(ApiGroup apiGroup, Map<String, Object> model, File sdkFile) throws IOException {
        // All four templates are loaded before any file is written, so a missing template stops
        // the method before any Java file is created.
        Template synClientTemplate = freeMarker.getConfiguration().getTemplate("sdk/sync_api_client.ftl");
        Template asynClientTemplate = freeMarker.getConfiguration().getTemplate("sdk/async_api_client.ftl");
        Template syncDemoTemplate = freeMarker.getConfiguration().getTemplate("sdk/sync_demo.ftl");
        Template asyncDemoTemplate = freeMarker.getConfiguration().getTemplate("sdk/async_demo.ftl");

        File synClientFile = new File(sdkFile, "SyncApiClient_" + apiGroup.getName() + ".java");
        File asynClientFile = new File(sdkFile, "AsyncApiClient_" + apiGroup.getName() + ".java");
        File syncDemoFile = new File(sdkFile, "SyncDemo_" + apiGroup.getName() + ".java");
        File asyncDemoFile = new File(sdkFile, "AsyncDemo_" + apiGroup.getName() + ".java");

        log.debug("SyncApiClient：{}", synClientFile.getCanonicalPath());
        writeToFile(synClientTemplate, model, synClientFile);

        log.debug("AsyncApiClient：{}", asynClientFile.getCanonicalPath());
        writeToFile(asynClientTemplate, model, asynClientFile);

        log.debug("SyncDemo：{}", syncDemoFile.getCanonicalPath());
        writeToFile(syncDemoTemplate, model, syncDemoFile);

        log.debug("AsyncDemo：{}", asyncDemoFile.getCanonicalPath());
        writeToFile(asyncDemoTemplate, model, asyncDemoFile);
    }

    /**
     * SneakyThrows lets IOException and template errors escape undeclared, and run's catch wraps
     * them. FileWriter uses the default charset.
     */
    @SneakyThrows
    private void writeToFile(Template template, Map<String, Object> model, File file) {
        try (Writer writer = new FileWriter(file)) {
            template.process(model, writer);
            writer.flush();
        }
    }
}
