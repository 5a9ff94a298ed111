/*
 * Extends IBase for ApiStage entities with four operations, each taking an id and a Stage: setting
 * an enable flag, publishing with a tag, unpublishing, and switching to a named stage.
 */
package com.bravara.cloud.admin.service.apis;

import com.bravara.cloud.admin.domain.apis.ApiStage;
import com.bravara.cloud.data.jpa.IBase;
import com.bravara.cloud.domain.enums.Stage;

public interface IApiStage extends IBase<ApiStage, String> {
    void updateApiStage(String id, Stage stage, boolean enable);

    void publish(String id, Stage stage, String publishTag);

    void unPublish(String id, Stage stage);

    void switchStage(String id, Stage stage, String toStage);
}
