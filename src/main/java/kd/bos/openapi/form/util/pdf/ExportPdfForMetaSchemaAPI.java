/*
 * Static entry points for the online API screen's PDF export. Each one delegates to an
 * OpenApiPdfBuilder and returns the path of the temporary file it wrote. generatePdf only logs a
 * write error and still returns the path, while generateSinglePdf and batchGeneratePdf throw an
 * OpenApiException.
 */
package kd.bos.openapi.form.util.pdf;

/**
 * 在线API界面pdf导出功能
 */
public class ExportPdfForMetaSchemaAPI {

    /**
     * 单个API的导出
     */
    public static String generatePdf(Long fid) throws Exception {
        OpenApiPdfBuilder pdfBuilder = new OpenApiPdfBuilder(fid);
        return pdfBuilder.build();
    }

    /**
     * 批量导出API
     */
    public static String batchGeneratePdf(Object[] ids) throws Exception {
        // The no-argument builder is used because batchBuild loads every API from ids itself.
        OpenApiPdfBuilder pdfBuilder = new OpenApiPdfBuilder();
        return pdfBuilder.batchBuild(ids);
    }

    /**
     * 单个API的导出,失败时抛出异常
     */
    public static String generateSinglePdf(Long fid) throws Exception{
        OpenApiPdfBuilder pdfBuilder = new OpenApiPdfBuilder(fid);
        return pdfBuilder.buildSingle();
    }
}
