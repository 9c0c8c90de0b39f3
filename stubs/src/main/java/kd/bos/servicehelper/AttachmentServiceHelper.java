// Stand-in for the platform: attachments; a one-time URL leads once to the path it was made for.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;

public class AttachmentServiceHelper {

    private static final Map<String, DisposableUrlParam> ONE_TIME = new LinkedHashMap<>();

    public static synchronized String genCustomAttachUrl(DisposableUrlParam param) {
        String url = RequestContext.get().getClientFullContextPath() + "attachment/download.do?onetime=" + UUID.randomUUID();
        ONE_TIME.put(url, param);
        return url;
    }

    /** The parameter a one-time URL was made for; the URL is used up (stand-in only). Other URLs give null. */
    public static synchronized DisposableUrlParam take(String url) {
        return ONE_TIME.remove(url);
    }
}
