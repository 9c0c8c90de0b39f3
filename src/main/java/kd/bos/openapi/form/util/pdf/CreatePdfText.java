/*
 * Renders the documentation of one open API record into a PDF with basic information, request
 * headers, a request parameter table, a request JSON sample, a response parameter table, a
 * response JSON sample and, for version-two APIs, an error-code table. createPdf runs first: it
 * creates the parent directory and opens an A4 Document bound to the caller's stream. createFile
 * then appends the sections in that fixed order, and neither method closes the document. Parameter
 * entries form trees linked by a pid field, with root rows at pid 0; getLevel measures a row's
 * depth, setPdfParamRow walks rows depth-first from a pid-to-children map, and getPrefix draws the
 * indentation. Column counts, widths and sample shapes switch on the API's version, service type,
 * HTTP method code and operation.
 */
package kd.bos.openapi.form.util.pdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lowagie.text.Chapter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.util.Pair;

public class CreatePdfText {
    private static Log log = LogFactory.getLog(CreatePdfText.class);
    /**
     * Relative column proportions for the four-column request-header table; setWidths needs each
     * array's length to equal its table's column count.
     */
    private static final float[] COLUMN_WIDTHS = {50f, 200f, 200f, 400f};
    /**
     * Seven columns for the request parameter table without the multi-value column, used only when
     * a version-two API is neither custom nor script.
     */
    private static final float[] QUERYCOLUMN_WIDTHS = {50f, 330f, 100f,50f, 190f, 80f, 190f};
    /**
     * Five columns for the response table when the API is neither custom nor script.
     */
    private static final float[] RESPONSECOLUMN_WIDTHS = {50f, 350f, 100f, 200f, 200f};
    /**
     * Two columns for the error-code table: code and message.
     */
    private static final float[] ERRORCODECOLUMN_WIDTHS = {50f, 350f};
    /**
     * Eight columns for the request table, with the multi-value column inserted after the type
     * column.
     */
    private static final float[] QUERYCOLUMN_WIDTHS_CUS = {50f, 330f, 100f,50f, 50f, 190f, 80f, 190f};
    /**
     * Six columns for the response table of custom or script APIs, with the multi-value column
     * after the type column.
     */
    private static final float[] RESPONSECOLUMN_WIDTHS_CUS = {50f, 350f, 100f,50f, 200f, 200f};


    /**
     * Point size for body cells; header cells use the larger HEADER_FONT_SIZE.
     */
    private static final float FONT_SIZE = 8f;
    private static final float HEADER_FONT_SIZE = 10f;
    /**
     * Field key whose value is compared with Version.TWO to pick version-two layouts.
     */
    private static final String VERSION = "version";

    /**
     * Opens the PDF for writing; content can be added only after open, so the returned Document is
     * ready for createFile. outpath is used only to create missing parent directories, and the
     * bytes go to fileOutputStream.
     */
    public static Document createPdf(String outpath, FileOutputStream fileOutputStream) throws DocumentException {
        //Rectangle（指定纸张大小）
        Rectangle rect = new Rectangle(PageSize.A4);
        // Only the directory of outpath is created; the file itself is neither opened nor created
        // here.
        File saveDir = new File(outpath);
        File dir = saveDir.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        //第一步：建立Document
        Document doc = new Document(rect);
        //第二步：得到Pdf的生成器。
        PdfWriter.getInstance(doc, fileOutputStream);
        //第三步：设置属性
        //设置文档页边空白
        doc.setMargins(30.0f, 30.0f, 20.0f, 20.0f);
        //第四步，打开Document
        doc.open();
        // The document is returned open, so the caller must close it once createFile is done to
        // finish the PDF.
        return doc;
    }

    /**
     * Appends the whole API description to an open document. getEntity or postEntity supplies
     * request parameters, headEntity supplies version-two headers, and responseEntity supplies
     * response parameters. Level fields are written onto entry rows on the version-one paths, so
     * the passed collections are modified.
     */
    public static void createFile(Document doc, String httpmethod, DynamicObjectCollection headEntity
            , DynamicObjectCollection getEntity, DynamicObjectCollection postEntity
            , DynamicObjectCollection responseEntity, DynamicObject api) throws DocumentException {
        //第五步：添加文档内容
        //表格行号(每一个表对象生成前都需要设置该值)
        int rowIndex = 1;
        // When getEntity is null, postEntity becomes the request-parameter source. For version-one
        // GET the source is replaced by the reloaded URL parameters further down.
        getEntity = null != getEntity ? getEntity : postEntity;
        /*基本信息*/
        OrmLocaleValue nameMap = (OrmLocaleValue) api.get("name");
        // The chapter title always uses the zh_CN name and becomes empty when the name is missing.
        // The same chapter is the parent of every section heading added below.
        Chapter chapter = PdfFontUtils.setChapter(nameMap == null ? "" : nameMap.get("zh_CN"), 25f, 1, 1, 10.0f, 10.0f);
        doc.add(chapter);
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("基本信息", "createPdf_0", "bos-open-formplugin"),
                20f, 1, Element.ALIGN_JUSTIFIED, 10.0f, 10.0f));

        // The description uses getLocaleValue, so unlike the title it follows the current locale
        // rather than a fixed one.
        OrmLocaleValue discriptionMap = (OrmLocaleValue) api.get("discription");
        doc.add(PdfFontUtils.getFont(String.format(ResManager.loadKDString("用途说明：%s", "createPdf_1", "bos-open-formplugin"),
                        discriptionMap == null ? "" : discriptionMap.getLocaleValue()), 11f, Font.NORMAL, Element.ALIGN_LEFT, 5.0f, 5.0f));

        StringBuilder httpmethodSB = new StringBuilder(ResManager.loadKDString("请求方式：", "createPdf_2", "bos-open-formplugin"));
        // An unknown method code gives null, and the request-method line then ends with nothing
        // after its label.
        HttpMethod method = HttpMethod.fromCode(httpmethod);
        httpmethodSB.append(method != null ? method.getName() : "");

        String urlformat = api.getString("urlformat");
        // The URL is plain concatenation of the client context path, "kapi" and urlformat, with no
        // separators added between the parts.
        String finalUrl = RequestContext.get().getClientFullContextPath() + "kapi" + urlformat;
        doc.add(PdfFontUtils.getFont(httpmethodSB.toString(), 11f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 5.0f));
        doc.add(PdfFontUtils.getFont(String.format(ResManager.loadKDString("请求地址：%s", "createPdf_3", "bos-open-formplugin"), finalUrl), 11f, Font.NORMAL, Element.ALIGN_LEFT, 5.0f, 5.0f));

        /*请求头部*/
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("请求头部", "createPdf_4", "bos-open-formplugin"),
                20f, 1, Element.ALIGN_JUSTIFIED, 30.0f, 10.0f));
        // Four cells per row: sequence number, header name, value and description.
        PdfPTable table = new PdfPTable(4);
        table.getDefaultCell().setBorder(Rectangle.BOTTOM);
        //设置每列宽度比例
        table.setWidths(COLUMN_WIDTHS);
        //表格占页面水平宽度 90%
        table.setWidthPercentage(90f);
        //设置表格的对其方式
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        //表头背景色灰色
        addCellHeader(table, ResManager.loadKDString("序号", "createPdf_5", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(table, ResManager.loadKDString("参数名称", "createPdf_6", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(table, ResManager.loadKDString("参数值", "createPdf_7", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(table, ResManager.loadKDString("说明", "createPdf_8", "bos-open-formplugin"), HEADER_FONT_SIZE);
        //表内容区
        boolean isVersionTwoApi = Version.TWO.getVer().equals(api.getString(VERSION));
        if (isVersionTwoApi && headEntity.size() > 0) {
            for (int i = 0; i < headEntity.size(); i++) {
                //序号
                addCell(table, String.valueOf(i + 1), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
                //参数名
                addCell(table, headEntity.get(i).getString("headername"), FONT_SIZE);
                //参数值
                addCell(table, headEntity.get(i).getString("headervalue"), FONT_SIZE);
                //说明
                addCell(table, headEntity.get(i).getString("headerdes"), FONT_SIZE);
            }

        } else {
            //序号
            addCell(table, String.valueOf(rowIndex++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //参数名
            addCell(table, "Content-Type", FONT_SIZE);
            //参数值
            addCell(table, "application/json", FONT_SIZE);
            //说明
            addCell(table, ResManager.loadKDString("内容格式", "createPdf_9", "bos-open-formplugin"), FONT_SIZE);
            //序号
            addCell(table, String.valueOf(rowIndex++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //参数名
            addCell(table, "accesstoken", FONT_SIZE);
            //参数值
            addCell(table, ResManager.loadKDString("获取的accesstoken值", "createPdf_10", "bos-open-formplugin"), FONT_SIZE);
            //说明
            addCell(table, ResManager.loadKDString("请求令牌", "createPdf_11", "bos-open-formplugin"), FONT_SIZE);

            // A version-two API with no header rows also gets an Idempotency-Key row, numbered 3
            // after the two fixed rows.
            if (isVersionTwoApi) {
                addCell(table, String.valueOf(rowIndex++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
                addCell(table, "Idempotency-Key", FONT_SIZE);
                addCell(table, ResManager.loadKDString("唯一的requestId", "createPdf_38", "bos-open-formplugin"), FONT_SIZE);
                addCell(table, ResManager.loadKDString("非必传参数，防止接口被重复调用", "createPdf_39", "bos-open-formplugin"), FONT_SIZE);
            }
        }

        // The header table is added even when it holds only its title row.
        doc.add(table);

        //底部提示文字
        doc.add(PdfFontUtils.getFont(ResManager.loadKDString("获取token详见:", "createPdf_12", "bos-open-formplugin"), 14f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 10.0f, 10.0f));
        doc.add(PdfFontUtils.getFont("https://docs.example/openapi/token", 10f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 10.0f, 10.0f));

        /*请求参数说明
         * */
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("请求参数说明", "createPdf_13", "bos-open-formplugin")
                , 20f, 1, Element.ALIGN_JUSTIFIED, 30.0f, 10.0f));
        // Custom and script service types need the extra multi-value column, giving 8 columns; all
        // others get 7.
        int querytableSize = ApiServiceType.CUSTOM.ordinal() != api.getInt("apiservicetype")
                && ApiServiceType.SCRIPT.ordinal() != api.getInt("apiservicetype") ? 7 : 8;
        // Version-one APIs always use 8 columns, because both the flat URL-parameter rows and the
        // tree rows emit a multi-value cell.
        querytableSize = isVersionTwoApi ? querytableSize : 8;
        PdfPTable querytable = new PdfPTable(querytableSize);
        querytable.getDefaultCell().setBorder(Rectangle.BOTTOM);
        //设置每列宽度比例
        querytable.setWidths(querytableSize == 7 ? QUERYCOLUMN_WIDTHS : QUERYCOLUMN_WIDTHS_CUS);
        //表格占页面水平宽度 90%
        querytable.setWidthPercentage(90f);
        //设置表格的对其方式
        querytable.setHorizontalAlignment(Element.ALIGN_LEFT);
        //表头背景灰色
        addCellHeader(querytable, ResManager.loadKDString("序号", "createPdf_5", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(querytable, ResManager.loadKDString("参数名称", "createPdf_6", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(querytable, ResManager.loadKDString("参数类型", "createPdf_14", "bos-open-formplugin"), HEADER_FONT_SIZE);
        // This condition must stay equivalent to the column count chosen above. Otherwise the
        // header cells and the data cells fall out of step across rows.
        if (!isVersionTwoApi || ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype") ||
                ApiServiceType.SCRIPT.ordinal() == api.getInt("apiservicetype")) {
            addCellHeader(querytable, ResManager.loadKDString("多值", "createPdf_35", "bos-open-formplugin"), HEADER_FONT_SIZE);
        }
        addCellHeader(querytable, ResManager.loadKDString("必填", "createPdf_15", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(querytable, ResManager.loadKDString("说明", "createPdf_8", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(querytable, ResManager.loadKDString("候选键", "createPdf_16", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(querytable, ResManager.loadKDString("示例", "createPdf_17", "bos-open-formplugin"), HEADER_FONT_SIZE);
        //1.0  获取请求参数
        if (!isVersionTwoApi) {
            // Version-one GET reloads the service record by primary key to read its URL-parameter
            // entries. Other version-one methods compute body_level on each body entry so that
            // setPdfParamRow can indent them.
            if ("0".equals(httpmethod))
            {
                DynamicObject object = BusinessDataServiceHelper.loadSingle("open_apiservice_new",
                        new QFilter[]{new QFilter("id", "=", api.getPkValue())});
                getEntity = object.getDynamicObjectCollection("urlparamentryentity");
            } else {
                postEntity = api.getDynamicObjectCollection("bodyentryentity");
                DynamicObjectCollection finalPostEntity = postEntity;
                // The lambda needs an effectively final reference because postEntity was
                // reassigned just above. getLevel rescans the whole collection for each row.
                postEntity.forEach(it -> it.set("body_level", getLevel(finalPostEntity, it.getLong("id"))));
            }
        }


        // With no request parameters, the section heading stays but the table and the request
        // sample are both skipped.
        if (!getEntity.isEmpty()) {
            // Version-two APIs and method code "1" render the parameters as a tree. Version-one
            // GET renders flat URL parameters.
            if (isVersionTwoApi || ("1".equals(httpmethod))) {
                // groupingBy keeps encounter order inside each list, so siblings print in
                // collection order. Root rows sit under the key "0".
                Map<String, List<DynamicObject>> pidMap = getEntity.stream()
                        .collect(Collectors.groupingBy(it -> it.getString("pid")));
                // 是否为操作类查询API
                setPdfParamRow(querytable, 1, "0", pidMap, "bodyentryentity",
                        ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation")), isVersionTwoApi);
            } else {
                List<DynamicObject> bodyList = new ArrayList<DynamicObject>(getEntity);
                // The flat list is numbered from 1 and fills all 8 columns of the version-one
                // table.
                setPdfParamRow(querytable, bodyList);
            }

            doc.add(querytable);
            // Only method code "1" gets a request JSON sample.
            if ("1".equals(httpmethod)) {
                doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("请求结构示例", "createPdf_18", "bos-open-formplugin")
                        , 20f, 1, Element.ALIGN_JUSTIFIED, 30.0f, 10.0f));
                String jsonData;
                // Operation APIs, and version-one custom APIs, build the sample from the entries'
                // type, name and example fields. Version-two custom APIs use transferToMap, and
                // the remaining types build it from the API's own body entries.
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") ||
                        (!isVersionTwoApi && ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype"))) {
                    Map<String, Object> resultData = OpenApiDataToJsonFormatUtils.getResultData(postEntity, "paramtype", "paramname", "example");
                    Map<String, Object> map = new HashMap<>();
                    map.put("data", resultData);
                    //操作类接口请求参数添加pageSize和pageNo属性
                    if (isVersionTwoApi && ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                        map.put("pageSize", 10);
                        map.put("pageNo", 1);
                    }
                    //暂存接口的data为列表集合
                    if (isVersionTwoApi && ApiOperationType.SAVE.getOp().equalsIgnoreCase(api.getString("operation"))) {
                        // A version-two save replaces data with a one-element list, giving
                        // {"data":[{...}]}.
                        map.put("data", Collections.singletonList(resultData));
                    }
                    // Version-one APIs print the bare field map without the data wrapper. Tabs
                    // from pretty printing become four spaces, and circular-reference detection is
                    // off so repeated objects print in full instead of as $ref markers.
                    jsonData = JSON.toJSONString(isVersionTwoApi ? map : resultData, SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect).replaceAll("\t", "    ");
                } else if (ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype")) {
                    Map<String, Object> map = OpenApiDataToJsonFormatUtils.transferToMap(postEntity, "bodyentryentity");
                    jsonData = JSON.toJSONString(map, SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue,
                            SerializerFeature.WriteDateUseDateFormat).replaceAll("\t", "    ");
                } else {
                    DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
                    Object obj = CustomApiUtil.getCustomParams("bodyentryentity", bodyentryentity);
                    jsonData = JSON.toJSONString(obj, SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue,
                            SerializerFeature.WriteDateUseDateFormat).replaceAll("\t", "    ");
                }

                // The JSON is added as one text block at 10pt, keeping its line breaks.
                doc.add(PdfFontUtils.getFont(jsonData, 10f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 10.0f));
            }
        }

        /*返回参数说明
         * */
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("返回参数说明", "createPdf_19", "bos-open-formplugin")
                , 20f, 1, Element.ALIGN_JUSTIFIED, 30.0f, 10.0f));
        // The response column count depends only on service type, unlike the request table, which
        // also depends on version.
        int responsetableSize = ApiServiceType.CUSTOM.ordinal() != api.getInt("apiservicetype")
                && ApiServiceType.SCRIPT.ordinal() != api.getInt("apiservicetype") ? 5 : 6;
        PdfPTable responsetable = new PdfPTable(responsetableSize);
        responsetable.getDefaultCell().setBorder(Rectangle.BOTTOM);
        //设置每列宽度比例
        responsetable.setWidths(responsetableSize == 5 ? RESPONSECOLUMN_WIDTHS : RESPONSECOLUMN_WIDTHS_CUS);
        //表格占页面水平宽度 90%
        responsetable.setWidthPercentage(90f);
        //设置表格的对其方式
        responsetable.setHorizontalAlignment(Element.ALIGN_LEFT);
        //表头背景灰色
        addCellHeader(responsetable, ResManager.loadKDString("序号", "createPdf_5", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(responsetable, ResManager.loadKDString("参数名称", "createPdf_6", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(responsetable, ResManager.loadKDString("参数类型", "createPdf_14", "bos-open-formplugin"), HEADER_FONT_SIZE);

        // Must match the column count above, for the same reason as the request header row.
        if (ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype") ||
                ApiServiceType.SCRIPT.ordinal() == api.getInt("apiservicetype")) {
            addCellHeader(responsetable, ResManager.loadKDString("多值", "createPdf_35", "bos-open-formplugin"), HEADER_FONT_SIZE);
        }
        addCellHeader(responsetable, ResManager.loadKDString("说明", "createPdf_8", "bos-open-formplugin"), HEADER_FONT_SIZE);

        addCellHeader(responsetable, ResManager.loadKDString("示例", "createPdf_17", "bos-open-formplugin"), HEADER_FONT_SIZE);

        //获取返回参数描述、前处理
        Map<String, List<DynamicObject>> pidMap;
        // When there are no response entries, only the header row remains, plus the fixed rows for
        // version-two non-query operations.
        if (!responseEntity.isEmpty()) {
            if (!isVersionTwoApi) {
                // Version-one rows get resp_level computed here. Version-two rows are rendered
                // with whatever resp_level they already carry.
                responseEntity.forEach(it -> it.set("resp_level", getLevel(responseEntity, it.getLong("id"))));
                pidMap = responseEntity.stream()
                        .collect(Collectors.groupingBy(it -> it.getString("pid")));
            } else {
                if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") &&
                        ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
                    // A version-two query operation expands the response entries through
                    // buildQueryEntryData before grouping, so the table shows that expanded tree.
                    DynamicObjectCollection respentry = ApiPluginUtil.buildQueryEntryData("query", responseEntity);
                    pidMap = respentry.stream()
                            .collect(Collectors.groupingBy(it -> it.getString("pid")));
                } else {
                    pidMap = responseEntity.stream()
                            .collect(Collectors.groupingBy(it -> it.getString("pid")));
                }
            }
            // Response rows skip the required and candidate-key columns, giving 5 or 6 cells to
            // match responsetableSize. isOpQueryApi is false, so no page rows are added.
            setPdfParamRow(responsetable, 1, "0", pidMap, "respentryentity", false, true);
        }


        //增加返回结构默认：返回状态、总数、成功数量、失败数量，结果
        if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype") &&
                Version.TWO.getVer().equals(api.getString(VERSION)) &&
                !ApiOperationType.QUERY.getOp().equalsIgnoreCase(api.getString("operation"))) {
            // These fixed envelope rows restart numbering at 1 after any configured rows. Each row
            // has 5 cells, which fits because an operation API always gets the 5-column table.
            int num = 1;
            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "status", FONT_SIZE);
            addCell(responsetable, "Boolean", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("接口访问是否成功", "createPdf_20", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, "true/false", FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "errorCode", FONT_SIZE);
            addCell(responsetable, "String", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("错误码", "createPdf_21", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("成功时为0，失败时返回错误码如400", "createPdf_22", "bos-open-formplugin"), FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "message", FONT_SIZE);
            addCell(responsetable, "String", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("接口调用错误信息", "createPdf_23", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("成功时为空，失败时返回错误信息", "createPdf_24", "bos-open-formplugin"), FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "data", FONT_SIZE);
            addCell(responsetable, "Object", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("结果数据", "createPdf_25", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, "", FONT_SIZE);
            // Save omits filter and totalCount, so its rows number 1 to 7; other non-query
            // operations number 1 to 9.
            if (!ApiOperationType.SAVE.getOp().equalsIgnoreCase(api.getString("operation"))) {
                addCell(responsetable, String.valueOf(num++), FONT_SIZE);
                addCell(responsetable, "  ├filter", FONT_SIZE);
                addCell(responsetable, "String", FONT_SIZE);
                addCell(responsetable, ResManager.loadKDString("过滤条件", "createPdf_26", "bos-open-formplugin"), FONT_SIZE);
                addCell(responsetable, ResManager.loadKDString("操作执行的过滤条件，如：billno in ('CGSQ-220228-000258','CGSQ-220228-000259')", "createPdf_27", "bos-open-formplugin"), FONT_SIZE);

                addCell(responsetable, String.valueOf(num++), FONT_SIZE);
                addCell(responsetable, "  ├totalCount", FONT_SIZE);
                addCell(responsetable, "int", FONT_SIZE);
                addCell(responsetable, ResManager.loadKDString("总数", "createPdf_28", "bos-open-formplugin"), FONT_SIZE);
                addCell(responsetable, "2", FONT_SIZE);
            }

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "  ├successCount", FONT_SIZE);
            addCell(responsetable, "int", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("操作成功数量", "createPdf_29", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, "2", FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "  ├failCount", FONT_SIZE);
            addCell(responsetable, "int", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("操作失败数量", "createPdf_30", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, "2", FONT_SIZE);

            addCell(responsetable, String.valueOf(num++), FONT_SIZE);
            addCell(responsetable, "  └result", FONT_SIZE);
            addCell(responsetable, "Array", FONT_SIZE);
            addCell(responsetable, ResManager.loadKDString("返回结果", "createPdf_31", "bos-open-formplugin"), FONT_SIZE);
            addCell(responsetable, "[]", FONT_SIZE);

        }
        // The response table is added even when it holds only its header row.
        doc.add(responsetable);

        //返回结构示例
        doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("返回结构示例", "createPdf_32", "bos-open-formplugin")
                , 20f, 1, Element.ALIGN_JUSTIFIED, 30.0f, 10.0f));
        // Version-one samples serialize the response field map directly, with no result envelope.
        if (!isVersionTwoApi) {
            Map<String, Object> resultData = OpenApiDataToJsonFormatUtils.getResultData(responseEntity, "respparamtype", "respparamname", "respexample");
            String json = JSON.toJSONString(resultData
                    , SerializerFeature.PrettyFormat
                    , SerializerFeature.WriteMapNullValue
                    , SerializerFeature.WriteDateUseDateFormat
            ).replaceAll("\t", "    ");
            doc.add(PdfFontUtils.getFont(json, 10f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 10.0f));
        } else {
            if (ApiServiceType.OPERATION.ordinal() == api.getInt("apiservicetype")) {
                String json;
                // This is a case-sensitive match, so only a lowercase "query" takes the preview
                // path. Elsewhere in this method the comparisons ignore case.
                if ("query".equals(api.getString("operation"))) {
                    // Only the map half of the pair is printed; the Boolean is ignored.
                    Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair("", "respentryentity", responseEntity, api.getString("operation"), api.getInt("httpmethod"));
                    json = JSON.toJSONString(result.getKey(),
                            SerializerFeature.PrettyFormat,
                            SerializerFeature.WriteMapNullValue,
                            SerializerFeature.WriteDateUseDateFormat
                    ).replaceAll("\t", "    ");
                } else {
                    // Non-query operations show a success result wrapping the sample result type
                    // registered for that operation.
                    Object data = ApiService.getTypeByOp(api.getString("operation")).getResultType();
                    OpenApiResult openApiResult = OpenApiResult.builder().success(data);
                    json = JSON.toJSONString(openApiResult
                                    , SerializerFeature.PrettyFormat
                                    , SerializerFeature.WriteMapNullValue
                                    , SerializerFeature.WriteDateUseDateFormat
                            ).replaceAll("\t", "    ");
                }
                doc.add(PdfFontUtils.getFont(json, 10f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 10.0f));
            } else if (ApiServiceType.CUSTOM.ordinal() == api.getInt("apiservicetype")) {
                // Custom APIs print the response tree as produced by transferToMap, without an
                // added envelope.
                Map<String, Object> map = OpenApiDataToJsonFormatUtils.transferToMap(responseEntity, "respentryentity");
                String json = JSON.toJSONString(map, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat).replaceAll("\t", "    ");

                doc.add(PdfFontUtils.getFont(json, 10f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 10.0f));
            } else {
                // The remaining service types wrap the API's own response-entry parameters in a
                // result with error code "0" and an empty message.
                DynamicObjectCollection respentryentity = api.getDynamicObjectCollection("respentryentity");
                Object obj = CustomApiUtil.getCustomParams("respentryentity", respentryentity);
                OpenApiResult result = new OpenApiResult();
                result.setData(obj);
                result.setErrorCode("0");
                result.setMessage("");
                String json = JSON.toJSONString(result, SerializerFeature.PrettyFormat,
                        SerializerFeature.WriteMapNullValue,
                        SerializerFeature.WriteDateUseDateFormat).replaceAll("\t", "    ");

                doc.add(PdfFontUtils.getFont(json, 10f, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 10.0f));
            }
        }

        // The heading appears for every version-two API, but the table is added only when
        // error-code entries exist.
        if (Version.TWO.getVer().equals(api.getString(VERSION))) {
            doc.add(PdfFontUtils.setSectionChapter(chapter, ResManager.loadKDString("错误码解释", "createPdf_33", "bos-open-formplugin")
                    , 20f, 1, Element.ALIGN_JUSTIFIED, 30.0f, 10.0f));
            PdfPTable errorCodeTable = new PdfPTable(2);
            errorCodeTable.getDefaultCell().setBorder(Rectangle.BOTTOM);
            errorCodeTable.setWidths(ERRORCODECOLUMN_WIDTHS);
            errorCodeTable.setWidthPercentage(90f);
            errorCodeTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            addCellHeader(errorCodeTable, ResManager.loadKDString("错误码", "createPdf_21", "bos-open-formplugin"), HEADER_FONT_SIZE);
            addCellHeader(errorCodeTable, ResManager.loadKDString("错误消息", "createPdf_34", "bos-open-formplugin"), HEADER_FONT_SIZE);
            if (CollectionUtil.isNotEmpty(api.getDynamicObjectCollection("errorcodeentity"))) {
                // Each entry fills the two columns with its code and its description, both
                // centred.
                api.getDynamicObjectCollection("errorcodeentity").stream().forEach(it -> {
                    addCell(errorCodeTable, it.getString("errorcode"), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
                    addCell(errorCodeTable, it.getString("errorcodedesc"), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
                });
                doc.add(errorCodeTable);
            }
        }
    }


    /**
     * Header cells are centred both ways and get the grey background.
     */
    private static void addCellHeader(PdfPTable table, String text, float size) {
        addCell(table, text, size, true, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
    }

    /**
     * Body cells are left-aligned and vertically centred, with no background.
     */
    private static void addCell(PdfPTable table, String text, float size) {
        addCell(table, text, size, false, Element.ALIGN_LEFT, Element.ALIGN_CENTER);
    }


    /**
     * PdfPTable wraps added cells into rows by column count, so every caller must add exactly one
     * cell per column, in column order, for rows to line up. The text is rendered through
     * PdfFontUtils.getFont and wrapped in a Phrase.
     */
    private static void addCell(PdfPTable table, String text, float size, boolean bgColor, int horizontalAlignment, int verticalAlignment) {
        PdfPCell cell = new PdfPCell(new Phrase(PdfFontUtils.getFont(text, size, Font.NORMAL, Element.ALIGN_JUSTIFIED, 5.0f, 5.0f)));
        //合并一行中的一列（该方法的参数是要合并的列数）

        cell.setColspan(1);
        //水平对齐
        cell.setHorizontalAlignment(horizontalAlignment);
        //垂直对齐
        cell.setVerticalAlignment(verticalAlignment);
        //表头背景色灰色
        if (bgColor) {
            // RGB 211,211,211 is a light grey used only for header cells.
            cell.setBackgroundColor(new Color(211, 211, 211));
        }
        table.addCell(cell);
    }

    /**
     * Writes the children of pid as rows, descending into each child's own children right after
     * its row. rowNumber is the running row number, not the depth. The method returns the next free
     * number so later siblings keep counting. Example: root A with children A1 and A2, then root
     * B, gives A=1, A1=2, A2=3, B=4.
     */
    private static int setPdfParamRow(PdfPTable querytable, int rowNumber, String pid, Map<String, List<DynamicObject>> pidMap,
                                      String entryKey, boolean isOpQueryApi, boolean isVersionTwoApi) {
        // A missing or empty child list returns rowNumber unchanged, which is what stops the
        // recursion at leaves.
        List<DynamicObject> list = pidMap.get(pid);
        if (CollectionUtil.isEmpty(list)) {
            return rowNumber;
        }
        for (int i = 0; i < list.size(); i++) {
            //序号
            addCell(querytable, String.valueOf(rowNumber++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            DynamicObject entry = list.get(i);
            //参数名称
            String levelName = "bodyentryentity".equals(entryKey) ? "body_level" : "resp_level";
            int level = entry.getInt(levelName);
            // The last sibling gets the closing └ marker and earlier siblings get ├. Level 1 rows
            // get no prefix.
            String prefix = getPrefix(level, list.size() == i + 1);
            String paramName = "bodyentryentity".equals(entryKey) ? "paramname" : "respparamname";
            String paramValue = prefix + (entry.get(paramName) == null ? "" : (String) entry.get(paramName));
            addCell(querytable, paramValue, FONT_SIZE);
            //参数类型
            String paramTypeName = "bodyentryentity".equals(entryKey) ? "paramtype" : "respparamtype";
            String paramType = (String) entry.get(paramTypeName);
            addCell(querytable, paramType, FONT_SIZE);
            // The multi-value cell is written only when the table has that column: 8 columns for
            // request rows and 6 for response rows. && binds tighter than ||, so each side is
            // checked as a pair.
            if ("bodyentryentity".equals(entryKey) && querytable.getNumberOfColumns() == 8 || !"bodyentryentity".equals(entryKey) && querytable.getNumberOfColumns() == 6) {
                String is_mul_value = "bodyentryentity".equals(entryKey) ? "is_req_mul_value" : "is_resp_mul_value";
                String mulValue = entry.getBoolean(is_mul_value) ? "Y" : "";
                addCell(querytable, mulValue, FONT_SIZE);
            }
            //必填
            if ("bodyentryentity".equals(entryKey)) {
                // The required flag is stored as the string "1". Anything else leaves the cell
                // empty.
                String mustFill = "1".equals(entry.get("must")) ? "Y" : "";
                addCell(querytable, mustFill, FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            }
            //说明
            String desc = "bodyentryentity".equals(entryKey) ? "bodyparamdes" : "respdes";
            addCell(querytable, entry.getString(desc), FONT_SIZE);

            if ("bodyentryentity".equals(entryKey)) {
                String is_unique_key = entry.getBoolean("is_unique_key") ? "Y" : "";
                addCell(querytable, is_unique_key, FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            }
            //示例
            String example = "bodyentryentity".equals(entryKey) ? "example" : "respexample";
            addCell(querytable, entry.getString(example), FONT_SIZE);
            // Children are keyed by the parent's id as a string, matching the pid strings used for
            // grouping. The returned number carries on so later siblings keep counting.
            if (pidMap.containsKey(entry.getString("id"))) {
                rowNumber = setPdfParamRow(querytable, rowNumber, entry.getString("id"), pidMap, entryKey, false, isVersionTwoApi);
            }
        }
        // 如果是操作类查询添加pageSize和pageNo
        if (isVersionTwoApi && "bodyentryentity".equals(entryKey) && isOpQueryApi) {
            // addPageParamCell advances its own copy of the number, so the value returned below
            // does not count the two page rows.
            addPageParamCell(querytable, entryKey, rowNumber);
        }
        return rowNumber;
    }

    private static void setPdfParamRow(PdfPTable querytable, List<DynamicObject> bodyList) {
        // A null or empty list adds no rows, leaving only the header.
        if (CollectionUtil.isEmpty(bodyList)) {
            return;
        }
        int rowNumber = 1;
        for (int i = 0; i < bodyList.size(); i++) {
            //序号
            addCell(querytable, String.valueOf(rowNumber++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            DynamicObject entry = bodyList.get(i);
            //参数名称

            int level = 1;
            // Flat rows are fixed at level 1, so getPrefix returns an empty string and names print
            // without indentation.
            String prefix = getPrefix(level, bodyList.size() == i + 1);
            String paramName = "urlparamname";
            String paramValue = prefix + (entry.get(paramName) == null ? "" : (String) entry.get(paramName));
            addCell(querytable, paramValue, FONT_SIZE);
            //参数类型
            String paramTypeName = "urlparamtype";
            String paramType = (String) entry.get(paramTypeName);
            addCell(querytable, paramType, FONT_SIZE);

            // The multi-value column stays blank for URL parameters, which keeps the row at 8
            // cells.
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //必填
            String mustFill = "1".equals(entry.get("urlparammust")) ? "Y" : "";
            addCell(querytable, mustFill, FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //说明
            String desc = "urlparamdes";
            addCell(querytable, entry.getString(desc), FONT_SIZE);

            // The candidate-key column stays blank for URL parameters.
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //示例
            String example = "urlparamdes";
            addCell(querytable, entry.getString(example), FONT_SIZE);
        }
    }

    //子节点前缀展示
    private static String getPrefix(int currLevel, boolean isLast) {
        // Example: level 3 as the last child gives six spaces, then └, then a space. Level 2 as a
        // middle child gives three spaces, then ├, then a space.
        if (currLevel == 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < currLevel - 1; i++) {
            sb.append("   ");
        }
        if (isLast) {
            sb.append('└');
        } else {
            sb.append('├');
        }
        sb.append(' ');
        return sb.toString();
    }

    /**
     * Depth is 1 plus the number of parent links followed until a row whose pid is 0. Example: ids
     * 5→pid 0, 7→pid 5, 9→pid 7 give id 9 a level of 3. The walk relies on every pid chain
     * reaching a pid of 0 within the same collection.
     */
    private static int getLevel(DynamicObjectCollection responseEntity, Long id) {
        //层级关系
        int level = 1;
        Map<Long, Long> map = new HashMap<>();
        responseEntity.stream().forEach(it -> map.put(it.getLong("id"), it.getLong("pid")));
        //当前pid
        Long currentId = id;
        // map.get returns a Long that is unboxed to compare with 0, so the loop stops at the first
        // ancestor whose pid is 0.
        while (map.get(currentId) != 0) {
            level += 1;
            currentId = map.get(currentId);
        }
        return level;
    }

    /**
     * Writes the pageSize and pageNo rows with 7 cells each, matching the 7-column table of a
     * version-two operation query. pageSize is marked required and pageNo is not, and other entry
     * keys add nothing.
     */
    private static void addPageParamCell(PdfPTable querytable, String entryKey, int rowNumber) {
        if ("bodyentryentity".equals(entryKey)) {
            //序号
            addCell(querytable, String.valueOf(rowNumber++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //参数名
            addCell(querytable, "pageSize", FONT_SIZE);
            //参数类型
            addCell(querytable, DataType.INTEGER.type(), FONT_SIZE);
            //必填
            addCell(querytable, "Y", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //说明
            addCell(querytable, ResManager.loadKDString("分页参数，分页数量", "createPdf_36", "bos-open-formplugin"), FONT_SIZE);
            //候选键
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //示例
            addCell(querytable, "10", FONT_SIZE);

            //序号
            addCell(querytable, String.valueOf(rowNumber++), FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //参数名
            addCell(querytable, "pageNo", FONT_SIZE);
            //参数类型
            addCell(querytable, DataType.INTEGER.type(), FONT_SIZE);
            //必填
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //说明
            addCell(querytable, ResManager.loadKDString("分页参数，查询页码", "createPdf_37", "bos-open-formplugin"), FONT_SIZE);
            //候选键
            addCell(querytable, "", FONT_SIZE, false, Element.ALIGN_CENTER, Element.ALIGN_CENTER);
            //示例
            addCell(querytable, "1", FONT_SIZE);
        }
    }
}
