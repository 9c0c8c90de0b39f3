/*
 * Supplies a single lazily created PDF base font and builds iText paragraphs, chapters and
 * sections that use it. The base font comes from an AWT font loaded by KDFont under a name looked
 * up through ResManager, converted by KDFontMapper, and cached in a volatile static field.
 * Creation uses double-checked locking so that concurrent first calls create it once. The text
 * builders apply only the formatting arguments that are not null, and leave the iText defaults for
 * the rest.
 */
package kd.bos.openapi.form.util.pdf;

import com.kingdee.bos.ctrl.print.io.KDFontMapper;
import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.Chapter;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Font;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 设置Pdf文本字体的工具类
 */
public class PdfFontUtils {

    private static final Log logger = LogFactory.getLog(PdfFontUtils.class);

    /**
     * This field is volatile so that a thread reading it without the lock sees either null or a
     * fully built font.
     */
    private volatile static BaseFont baseFont;

    public static BaseFont getBaseFont(){
        // The field is read once into a local, which avoids a second volatile read on the fast
        // path.
        BaseFont res = baseFont;
        if(res != null) {
            return res;
        }
        return createBaseFont();
    }

    private synchronized static BaseFont createBaseFont(){
        // The field is checked again under the lock, because another thread may have created the
        // font while this one was waiting.
        BaseFont res = baseFont;
        if(res != null) {
            return res;
        }
        Font awtFont = KDFont.loadFontFromJAR(ResManager.loadKDString("宋体","PdfFontUtils_0","bos-open-formplugin"), Font.PLAIN, 12);
        KDFontMapper kdFontMapper = new KDFontMapper();
        // The field is assigned only after the conversion has finished, so readers never see a
        // partly built font.
        baseFont = res = kdFontMapper.awtToPdf(awtFont);
        return res;
    }

    /**
     * 正文文本（Paragraph的汇总）
     *
     * @param text          文本
     * @param size          字号
     * @param style         字体样式
     * @param alignment     对齐方式
     * @param spacingBefore 段前空
     * @param spacingAfter  段后空
     */
    public static Paragraph getFont(String text, Float size, Integer style, Integer alignment, Float spacingBefore, Float spacingAfter) {
        // Each call makes a new Font on the shared base font, so size and style changes do not
        // leak between paragraphs.
        com.lowagie.text.Font font = new com.lowagie.text.Font(getBaseFont());
        if (size != null) {
            font.setSize(size);
        }
        if (style != null) {
            font.setStyle(style);
        }
        Paragraph paragraph = new Paragraph(text, font);
        if (alignment != null) {
            paragraph.setAlignment(alignment);
        }
        if (spacingBefore != null) {
            paragraph.setSpacingBefore(spacingBefore);
        }
        if (spacingAfter != null) {
            paragraph.setSpacingAfter(spacingAfter);
        }
        return paragraph;
    }

    /**
     * 章节标题
     */
    public static Chapter setChapter(String text, Float size, Integer style, Integer alignment, Float spacingBefore, Float spacingAfter) {
        Paragraph paragraph = getFont(text, size, style, alignment, spacingBefore, spacingAfter);
        Chapter chapter = new Chapter(paragraph, 1);
        // A number depth of 0 keeps iText from printing the chapter number before the title.
        chapter.setNumberDepth(0);
        return chapter;
    }

    /**
     * 章节内标题
     */
    public static Section setSectionChapter(Chapter chapter, String text, Float size, Integer style, Integer alignment, Float spacingBefore, Float spacingAfter) {
        Paragraph paragraph = getFont(text, size, style, alignment, spacingBefore, spacingAfter);
        // The section is attached to the chapter and returned, so the caller can add content under
        // it.
        Section section = chapter.addSection(paragraph);
        section.setNumberDepth(0);
        return section;
    }
}
