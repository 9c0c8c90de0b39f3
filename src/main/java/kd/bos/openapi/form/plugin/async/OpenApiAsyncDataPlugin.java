/*
 * Fills a form's request and response preview fields from the t_openapi_asyncdata row whose fid
 * matches the form's id. On the querydetail operation it exports that row's full request and
 * response as a downloadable JSON file. Both paths read the same row through the queue database
 * route. The preview reads only the first 500 characters of each column, while the export reads
 * the columns whole.
 */
package kd.bos.openapi.form.plugin.async;

import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;

public class OpenApiAsyncDataPlugin extends AbstractFormPlugin {

	private static final Log LOG = LogFactory.getLog(OpenApiAsyncDataPlugin.class);
	/**
	 * Operation key that triggers the full-log export in beforeDoOperation.
	 */
	public static final String QUERYDETAIL = "querydetail";

	@Override
	public void afterBindData(final EventObject e) {
		// An id of zero or below means no saved record is bound, so there is no row to read.
		long id = DataUtil.l(getModel().getValue("id"));
		if (id <= 0L) {
			return;
		}
		// LEFT(...,500) caps each preview at 500 characters; the full text is fetched only on
		// export.
		String sql = "select LEFT(finputpara,500) as inputpara,LEFT(foutputpara,500) as outputpara  FROM t_openapi_asyncdata WHERE fid=?;";
		SqlParameter[] paras = new SqlParameter[] { new SqlParameter(":fid", Types.BIGINT, id) };
		try (DataSet dataSet = DB.queryDataSet("openapi.asyncdata", ApiConstant.QUEUE_DB_ROUTE, sql, paras)) {
			// If several rows matched, the last one's values would remain; with no row, the
			// preview fields keep their current values.
			for (Row row : dataSet) {
				getModel().setValue("inputpara", row.getString("inputpara"));
				getModel().setValue("outputpara", row.getString("outputpara"));
			}
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof AbstractOperate) {
			final AbstractOperate operate = (AbstractOperate) args.getSource();
			final String operateKey = operate.getOperateKey();
			if (QUERYDETAIL.equals(operateKey)) {
				final long id = DataUtil.l(this.getModel().getValue("id"));
				if (id <= 0L) {
					this.getView().showTipNotification("No log info exists.");
					return;
				}
				final String sql = "select finputpara as inputpara,foutputpara as outputpara  FROM t_openapi_asyncdata WHERE fid=?;";
				final SqlParameter[] paras = { new SqlParameter(":fid", Types.BIGINT, id) };
				try (final DataSet dataSet = DB.queryDataSet("openapi.asyncdata", ApiConstant.QUEUE_DB_ROUTE, sql, paras)) {
					for (final Row row : dataSet) {
						// Null or empty columns become an empty string before parsing, so the JSON
						// parser is never handed null.
						final String inputpara = StringUtil.isNotEmpty(row.getString("inputpara")) ? row.getString("inputpara") : "";
						final String outputpara = StringUtil.isNotEmpty(row.getString("outputpara")) ? row.getString("outputpara") : "";
						final Map<Object, Object> map = new HashMap<Object, Object>();
						// The export wraps the parsed input under "request" and the parsed output
						// under "response", e.g. {"request":{...},"response":{...}}.
						map.put("request", OpenJsonUtil.fromJson(inputpara));
						map.put("response", OpenJsonUtil.fromJson(outputpara));
						final String txt = ExportUtil.createTxt(JacksonUtil.writeValueAsString(map));
						// For id 42 the downloaded file is asyncapi_log_42.json.
						final String fileName = "asyncapi_log_" + id + ".json";
						// A failed download is logged and shown to the user.
						try {
							ExportAndDownloadUtil.download(this.getView(), txt, fileName);
						} catch (Exception ex) {
							OpenApiAsyncDataPlugin.LOG.error("export log error.", ex);
							this.getView().showTipNotification("Export of the log failed: " + ex.getMessage());
						}
					}
				}
			}
		}
	}
}
