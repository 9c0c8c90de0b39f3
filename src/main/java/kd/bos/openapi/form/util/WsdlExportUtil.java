/*
 * Validates the webservice settings and exports an API's WSDL as a downloadable file. exportWsdl
 * fetches the URL with the access_token header, re-encodes the text as UTF-8 bytes and saves them
 * in the temporary file cache. It then opens the cache URL in the view.
 */
package kd.bos.openapi.form.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;

public class WsdlExportUtil {
    private static Log log = LogFactory.getLog(WsdlExportUtil.class);

    /**
     * All missing-field messages are joined into one exception, so the user sees every gap at once
     * instead of one per attempt.
     */
    public static void checkWebserviceInfo(String nameSpace, String wsInputParam, String wsOutputParam) {
        String message = "";
        if(StringUtil.isEmpty(nameSpace)){
            message += ResManager.loadKDString("请配置命名空间。","OpenApiFormPlugin_95", ResSystemType.FORM_PLUGIN.getType());
        }
        if(StringUtil.isEmpty(wsInputParam)){
            message += ResManager.loadKDString("请配置输入参数。","OpenApiFormPlugin_96", ResSystemType.FORM_PLUGIN.getType());
        }
        if(StringUtil.isEmpty(wsOutputParam)){
            message += ResManager.loadKDString("请配置输出参数。","OpenApiFormPlugin_97", ResSystemType.FORM_PLUGIN.getType());
        }
        if(StringUtil.isNotEmpty(message)){
            throw new OpenApiException(ApiErrorCode.Data_Invalid,message);
        }
    }

    /**
     *  webservice导出wsdl文件
     * */
    public static void exportWsdl(IFormView view, String url, String accessToken, String apiNumber) {
        Map<String, String> header = new HashMap<>();
        header.put("access_token", accessToken);
        // The HTTP call is outside the try block, so its exceptions propagate unwrapped. Failures
        // after it are wrapped as ERROR.
        String result = HttpClientOpenUtils.get(url, header,null);
        // The response text is encoded as UTF-8, the encoding its XML declaration names.
        try(ByteArrayOutputStream  output = new ByteArrayOutputStream() ; Writer  writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);) {
            writer.write(result);
            // The writer buffers, so it must be flushed before toByteArray or the bytes may be
            // incomplete. A null result makes write throw, and that is wrapped below.
            writer.flush();
            byte[] bytes = output.toByteArray();
            try(InputStream inputStream = new ByteArrayInputStream(bytes);){
                // File name pattern is <apiNumber>_<yyyyMMddHHmmss>.xml, and the cache entry is
                // given an expiry of 30 * 60 = 1800.
                String fileName = apiNumber+"_"+ DateUtil.convertToStr("yyyyMMddHHmmss",new Date()) +".xml";
                String fileUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 30 * 60);
                view.openUrl(fileUrl);
            }
        } catch (Exception e){
            throw new OpenApiException(e, ApiErrorCode.ERROR,ResManager.loadKDString("导出失败，原因：%s","ExportUtil_1", ResSystemType.FORM_PLUGIN.getType(),e.getMessage()));
        }
    }
}
