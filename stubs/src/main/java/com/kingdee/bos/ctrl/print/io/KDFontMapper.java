// Stand-in for the platform: maps a loaded font to a PDF font, embedded with Identity-H so any character shows.
package com.kingdee.bos.ctrl.print.io;

import java.awt.Font;

import com.kingdee.bos.ctrl.swing.KDFont;
import com.lowagie.text.pdf.BaseFont;

public class KDFontMapper {

    public BaseFont awtToPdf(Font font) {
        try {
            String file = KDFont.fileOf(font);
            return BaseFont.createFont(file.toLowerCase().endsWith(".ttc") ? file + ",0" : file, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
        } catch (Exception e) {
            throw new IllegalStateException("cannot map font " + font.getFontName(), e);
        }
    }
}
