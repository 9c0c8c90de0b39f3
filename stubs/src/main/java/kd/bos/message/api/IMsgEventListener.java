// Stand-in for the platform: hears the delivery result of a sent message; the host's message service calls it.
package kd.bos.message.api;

import java.util.Map;

public interface IMsgEventListener {

    default void subscribeSuccessMsgResult(Long msgId, Map<String, Object> data) {
    }

    default void subscribeFailMsgResult(Long msgId, Map<String, Object> data) {
    }
}
