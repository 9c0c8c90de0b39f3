/*
 * Offers a file on local disk as a browser download. The file is streamed into the temp-file
 * cache, the returned URL is turned into a one-time link by ExportUtil, and that link is opened in
 * the form view. Only after the link has been opened is the local file removed through delete.
 * delete removes a path only when it is not a directory, and it reports the result instead of
 * throwing.
 */
package kd.bos.openapi.form.util.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.form.util.ExportUtil;

/**
 * pdf导出和下载工具类
 */
public class ExportAndDownloadUtil {

    private static Log logger = LogFactory.getLog(ExportAndDownloadUtil.class);


    /**
     * 下载文件
     */
    public static void download(IFormView view, String fp, String fileName, boolean isBindPriorityItem) throws Exception {
        FileInputStream in = null;
        // This flag is set only after openUrl succeeds, so the finally block deletes the source
        // file only on success and leaves it on disk after any failure.
        boolean downloaded = false;
        try {
            in = new FileInputStream(fp);
            // The cache reads the file from the open stream, and 1800 (30 * 60) is passed as the
            // lifetime of the cached entry.
            final String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 30 * 60);
            final String oneTimeUrl = ExportUtil.genCustomAttachUrl(url, isBindPriorityItem);
            view.openUrl(oneTimeUrl);
            downloaded = true;
        } catch (IOException ioe) {
            // Only an IOException, for example from a missing path, is wrapped with a localized
            // message that names the path. Other exceptions pass through unchanged, and the file
            // is kept.
            throw new Exception(String.format(ResManager.loadKDString("从%1$s地址下载文件失败！",
                    "ExportAndDownloadUtil_0", "bos-open-formplugin"), fp), ioe);
        } finally {
            // Errors on close are only logged at debug level, so they never replace an exception
            // already being thrown or undo a completed download.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.debug("export failed", e);
                }
            }
            if (downloaded) {
                // A failed delete is only logged, and the caller is not told about it.
                boolean deleted = delete(fp);
                if (deleted) {
                    logger.debug(String.format(ResManager.loadKDString("成功删除缓存文件%1$s,当前时间：%2$s",
                            "ExportAndDownloadUtil_1", "bos-open-formplugin"), fp, LocalDate.now()));
                } else {
                    logger.debug(String.format(ResManager.loadKDString("未能删除缓存文件%1$s,当前时间：%2$s",
                            "ExportAndDownloadUtil_2", "bos-open-formplugin"), fp, LocalDate.now()));

                }
            }
        }

    }

    /**
     * 下载文件,不绑定优先项
     */
    public static void download(IFormView view, String fp, String fileName) throws Exception {
            // Delegates with isBindPriorityItem set to false.
            download(view, fp, fileName, false);
    }

    /**
     * 删除文件
     */
    public static synchronized boolean delete(String fp) {
        // A null path is reported as not deleted, and no exception is thrown.
        if (fp == null) {
            return false;
        }
        File file = new File(fp);
        boolean result = false;
        // listFiles returns null for a plain file, or for a path that cannot be listed, so a
        // directory, even an empty one, is never removed here.
        if (file.listFiles() == null) {
            result = file.delete();
        }

        if (!result) {
            logger.debug("delete " + fp + "failed!");
        }
        return result;
    }
}
