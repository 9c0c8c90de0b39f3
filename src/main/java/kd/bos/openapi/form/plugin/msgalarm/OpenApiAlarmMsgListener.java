/*
 * Receives message-channel delivery results and writes them onto the matching alarm log record,
 * which is found by channel message id. Success and failure callbacks share one routine that reads
 * "state" and "errorinfo" from the result map. If no log with that id exists yet, it waits once
 * for three seconds and then loads. If there is still no match, nothing is updated.
 */
package kd.bos.openapi.form.plugin.msgalarm;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.IMsgEventListener;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiAlarmMsgListener implements IMsgEventListener {
    private static Log logger = LogFactory.getLog(OpenApiAlarmMsgListener.class);
    private static final String OPENAPI_ALARMLOG = "openapi_alarmlog";
    private static final String CHANNELMSGID = "channelmsgid";
    public void subscribeSuccessMsgResult(Long msgId, Map<String, Object> data) {
        logger.debug("OpenApi subscribeSuccessMsgResult:" + data);
        this.reWriteAlarmLog(msgId, data);
    }

    public void subscribeFailMsgResult(Long msgId, Map<String, Object> data) {
        logger.debug("OpenApi subscribeFailMsgResult:" + data);
        this.reWriteAlarmLog(msgId, data);
    }

    private void reWriteAlarmLog(Long msgId, Map<String, Object> retMsg) {
        // A null or empty result map writes nothing and skips the query altogether.
        if(retMsg!=null && retMsg.size()>0) {
            boolean exists = QueryServiceHelper.exists(OPENAPI_ALARMLOG,new QFilter[]{new QFilter(CHANNELMSGID, QCP.equals,msgId)});
            if(!exists){
                // the alarm log may not be saved yet, give it a moment
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; it is only logged, and the load still
                    // runs.
                    logger.error("Thread.sleep error:"+e.getMessage(),e);
                }
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(OPENAPI_ALARMLOG, "status,remark", new QFilter[]{new QFilter(CHANNELMSGID, QCP.equals, msgId)});
            if(dynamicObjects!=null && dynamicObjects.length>0){
                if(retMsg.containsKey("state")){
                    // Status is "0" only when state equals "fail"; any other value, such as
                    // "success", gives "1". Only the first matching record gets new values, though
                    // all loaded records are passed to update.
                    dynamicObjects[0].set("status","fail".equals(retMsg.get("state"))?"0":"1");
                }
                if(retMsg.containsKey("errorinfo")){
                    // The error text is cut to 500 characters to fit the remark. A null errorinfo
                    // value would throw on toString.
                    dynamicObjects[0].set("remark", StringUtil.substring(retMsg.get("errorinfo").toString(),500));
                }
                SaveServiceHelper.update(dynamicObjects);
            }
        }
    }
}
