/*
 * Shows one API call log record. On load it marks long request and response text. The querydetail
 * operation reads the full request and response parameters from the log store by record id. It
 * writes them to a text file via createTxt and downloads it as "<opname>_<traceid>.txt". When no
 * detail row exists it tells the user instead.
 */
package kd.bos.openapi.form.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EventObject;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.orm.query.QFilter;

public class OpenApiLogFormPlugin extends AbstractBasePlugIn {

    private static final Log LOG = LogFactory.getLog(OpenApiLogFormPlugin.class);
    public static final String QUERYDETAIL = "querydetail";
    public static final String OPENAPI_LOG_DETAIL = "openapi_log_detail";
    public static final String REQPARA_TAG = "reqpara_tag";
    public static final String RESPPARA_TAG = "resppara_tag";
    String ID = "id";

    @Override
    public void afterLoadData(EventObject e) {
        String req = getModel().getValue("request").toString();
        String resp = getModel().getValue("response").toString();
        // Text of 2000 characters or more gets "..." appended without being cut, e.g. 2000
        // characters become 2003. Both values must be non-null, since toString is called on them.
        getModel().setValue("request", req.length() >= 2000 ? req + "..." : req);
        getModel().setValue("response", resp.length() >= 2000 ? resp + "..." : resp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object obj = args.getSource();
        if (!(obj instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate operate = (AbstractOperate)obj;
        String operateKey = operate.getOperateKey();
        String reqStr = null;
        String respStr = null;
        if (QUERYDETAIL.equals(operateKey)) {
            boolean exists = false;
            LogORM logORM = LogORM.create();
            QFilter qFilter = QFilter.of("id = ?", getModel().getValue(ID));
            // Reads at most 100 rows, and the dataset is closed by the try block. If several rows
            // match, the last one's values are kept.
            try (
                DataSet ds = logORM.queryDataSet(OPENAPI_LOG_DETAIL, REQPARA_TAG + "," + RESPPARA_TAG,
                    new QFilter[] {qFilter}, 100, 0);) {
                while (ds.hasNext()) {
                    exists = true;
                    Row row = ds.next();
                    // Columns are read by position in the select list: 0 is reqpara_tag, 1 is
                    // resppara_tag.
                    reqStr = row.getString(0);
                    respStr = row.getString(1);
                }
            }

            if (exists) {
                // An OpenApiException from createTxt is thrown outside the try below, so only
                // download failures get the tip.
                String fp = createTxt(reqStr, respStr);
                String fileName = getModel().getValue("opname").toString() + '_'
                    + getModel().getValue("traceid").toString() + ".txt";
                try {
                    // A failed download is logged and shown to the user.
                    ExportAndDownloadUtil.download(getView(), fp, fileName);
                } catch (Exception ex) {
                    LOG.error("export log error", ex);
                    this.getView().showTipNotification(ResManager.loadKDString("导出详细日志失败：%s", "OpenApiLogFormPlugin_2",
                        "bos-open-formplugin", new Object[] {ex.getMessage()}));
                }
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("没有找到详细日志。", "OpenApiLogFormPlugin_1", "bos-open-formplugin", new Object[] {}));
            }

        }

    }

    /**
     * Writes a "request:" block and a "response:" block to a new file and returns its relative
     * path for the download. The file is not deleted here.
     */
    public String createTxt(String req, String resp) {
        // The file sits in the working directory and is named after the current milliseconds and a
        // random UUID, so two exports in the same millisecond get their own paths.
        String fp = "." + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt";
        File file = new File(fp);
        try {
            // FileWriter creates or truncates the file when opened, so the existence check below
            // normally finds it.
            try (FileWriter fw = new FileWriter(file); BufferedWriter bufferedWriter = new BufferedWriter(fw)) {
                if (file.exists() || file.createNewFile()) {
                    bufferedWriter.write("request:\n");
                    bufferedWriter.write(req);
                    bufferedWriter.write("\n");
                    bufferedWriter.write("response:\n");
                    bufferedWriter.write(resp);
                } else {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while creating the file");
                }

            }
        } catch (IOException e) {
            // The IOException is logged and thrown on, so no path of a failed write is returned.
            LOG.error("export log error", e);
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while writing the file", e);
        }
        return fp;
    }

}
