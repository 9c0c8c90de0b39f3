/*
 * Writes API definitions from openapi_apilist into a PDF through CreatePdfText. The body-parameter
 * rows are placed in a GET or a POST collection according to httpmethod. All three build methods
 * create a file named by the current milliseconds in the working directory and return its path.
 * build logs write errors, buildSingle rethrows them as an OpenApiException, and batchBuild writes
 * several APIs into one document. build and buildSingle use the fields filled by the fid
 * constructor. The no-argument constructor leaves those fields null and is only used with
 * batchBuild.
 */
package kd.bos.openapi.form.util.pdf;

import com.lowagie.text.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 创建API生成PDF服务
 */
public class OpenApiPdfBuilder {

    private static final Log logger = LogFactory.getLog(OpenApiPdfBuilder.class);

    private String httpmethod;

    private DynamicObject api;

    private DynamicObjectCollection headEntity;

    /**
     * Exactly one of getEntity and postEntity is set by the fid constructor, depending on
     * httpmethod, and the other stays null.
     */
    private DynamicObjectCollection getEntity;

    private DynamicObjectCollection postEntity;

    private DynamicObjectCollection responseEntity;

    /**
     * The same field list is used for the constructor load and for each load in batchBuild, so a
     * field that CreatePdfText reads must be listed here.
     */
    String queryFields = "apiservicetype,operation,name,discription,httpmethod,urlformat,filterparam,headerentryentity.id,headerentryentity.headername,headerentryentity.headervalue,headerentryentity.headerdes,bodyentryentity.id,bodyentryentity.pid,bodyentryentity.paramname," +
            "objpropname,is_unique_key,body_level,is_body_custom,paramtype,must,example,bodyparamdes,respentryentity.pid,respparamname,respobjpropname,respparamtype,respparammust," +
            "respexample,resp_level,is_resp_custom,respdes,version,errorcodeentity.errorcode,errorcodeentity.errorcodedesc,appid,classname,methodname,urlformat,bodyentryentity.is_req_mul_value," +
            "respentryentity.is_resp_mul_value";

    public OpenApiPdfBuilder() {
    }

    public OpenApiPdfBuilder(Long fid) {
        //加载api的数据
        api = BusinessDataServiceHelper.loadSingle(fid, "openapi_apilist", queryFields);
        httpmethod = (String) api.get("httpmethod");
        headEntity = (DynamicObjectCollection) api.get("headerentryentity");
        //根据请求方式分类请求参数
        if (httpmethod.equals("0")) {
            //get
            getEntity = (DynamicObjectCollection) api.get("bodyentryentity");
        } else {
            //post
            postEntity = (DynamicObjectCollection) api.get("bodyentryentity");
        }
        responseEntity = (DynamicObjectCollection) api.get("respentryentity");
    }

    public String build() {
        Document pdf = null;
        // For example, a call at 1700000000000 ms writes to ./1700000000000_tmp.
        String timeStamp = System.currentTimeMillis() + "_tmp";
        String fp = "." + File.separator + timeStamp;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fp);
            pdf = CreatePdfText.createPdf(fp, fileOutputStream);
            // 写入pdf
            CreatePdfText.createFile(pdf, httpmethod, headEntity, getEntity, postEntity, responseEntity, api);
        } catch (Exception e) {
            // The document is left unclosed after a failed write: closing one without pages throws
            // and would hide this error. The stream is still closed below.
            pdf = null;
            // The error is only logged, and the path is still returned, so the caller may receive
            // an incomplete file.
            logger.info("导出失败", e);
        } finally {
            // The document is closed before the stream so it can finish writing through it.
            try {
                if (pdf != null) {
                    pdf.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                logger.info("导出失败", e);
            }
        }
        return fp;
    }

    public String buildSingle() throws Exception {
        Document pdf = null;
        String timeStamp = System.currentTimeMillis() + "_tmp";
        String fp = "." + File.separator + timeStamp;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fp);
            pdf = CreatePdfText.createPdf(fp, fileOutputStream);
            // 写入pdf
            CreatePdfText.createFile(pdf, httpmethod, headEntity, getEntity, postEntity, responseEntity, api);
        } catch (Exception e) {
            // The document is left unclosed after a failed write: closing one without pages throws
            // and would hide this error. The stream is still closed below.
            pdf = null;
            // The message combines the API name with the cause's message, and the cause is kept on
            // the exception.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("【%1$s】该API%2$s", "OpenApiPdfBuilder_0",
                    "bos-open-formplugin"), api.getString("name"), e.getMessage()));
        } finally {
            // Unlike build, an exception from closing here propagates to the caller.
            if (pdf != null) {
                pdf.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return fp;
    }

    public String batchBuild(Object[] ids) throws Exception {
        Document pdf = null;
        String timeStamp = System.currentTimeMillis() + "_tmp";
        String fp = "." + File.separator + timeStamp;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(fp);
            pdf = CreatePdfText.createPdf(fp, fileOutputStream);
            // Each id is loaded on its own, and its rows are split with the same GET/POST rule as
            // the constructor, into locals that shadow the fields.
            for (Object id : ids) {
                DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "openapi_apilist", queryFields);
                String httpmethod = (String) api.get("httpmethod");
                DynamicObjectCollection headEntity = (DynamicObjectCollection) api.get("headerentryentity");
                DynamicObjectCollection getEntity = null;
                DynamicObjectCollection postEntity = null;

                if (httpmethod.equals("0")) {
                    getEntity = (DynamicObjectCollection) api.get("bodyentryentity");
                } else {
                    postEntity = (DynamicObjectCollection) api.get("bodyentryentity");
                }
                DynamicObjectCollection responseEntity = (DynamicObjectCollection) api.get("respentryentity");
                // 写入pdf
                try {
                    // Every API is appended to the same open document, so the output is one PDF
                    // covering all the ids in array order.
                    CreatePdfText.createFile(pdf, httpmethod, headEntity, getEntity, postEntity, responseEntity, api);
                } catch (Exception e) {
                    // The first failing API aborts the whole batch. The document is left unclosed,
                    // since closing one without pages throws and would hide this error; the finally
                    // block still closes the file, but no path is returned.
                    pdf = null;
                    throw new OpenApiException(e, ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("【%1$s】该API%2$s", "OpenApiPdfBuilder_0",
                            "bos-open-formplugin"), api.getString("name"), e.getMessage()));
                }
            }
        } finally {
            if (pdf != null) {
                pdf.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return fp;
    }


}
