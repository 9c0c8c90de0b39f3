/*
 * Holds the slow-interface alarm's title and a message template whose ${...} placeholders name the
 * API, its URL, the time taken and the threshold.
 */
package kd.bos.openapi.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * The default title and message template of an alarm kind.
 */
public enum DefaultAlarmMsgEnum {
    SLOWINTERFACE_MSG("慢接口告警", "接口 ${apiName}（${apiUrl}）耗时 ${costTime} 毫秒，超过阈值 ${threshold} 毫秒。");

    private final String title;
    private final String msg;

    DefaultAlarmMsgEnum(String title, String msg) {
        this.title = title;
        this.msg = msg;
    }

    public String getTitle() {
        // The stored text goes to ResManager with a fixed resource key and project.
        return ResManager.loadKDString(title, "DefaultAlarmMsgEnum_0", "bos-open-formplugin");
    }

    public String getMsg() {
        return ResManager.loadKDString(msg, "DefaultAlarmMsgEnum_1", "bos-open-formplugin");
    }
}
