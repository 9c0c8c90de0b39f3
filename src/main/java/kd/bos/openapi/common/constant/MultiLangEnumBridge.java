package kd.bos.openapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * The text of an enum constant, loaded in the current language from its resource key.
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resKey;
    private final String project;

    public MultiLangEnumBridge(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resKey, project);
    }
}
