// Stand-in for the platform: loads a font by name; every name maps to a CJK-capable TrueType file (or collection) on this machine.
package com.kingdee.bos.ctrl.swing;

import java.awt.Font;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KDFont {

    /** Where a CJK font is looked for; setting pdf.font names another file. */
    private static final String[] CJK_FONTS = {"/usr/share/fonts/truetype/wqy/wqy-microhei.ttc"};

    private static final Map<String, String> FILES = new ConcurrentHashMap<>();

    public static Font loadFontFromJAR(String name, int style, int size) {
        String file = System.getProperty("pdf.font");
        for (int i = 0; file == null && i < CJK_FONTS.length; i++) {
            file = new File(CJK_FONTS[i]).isFile() ? CJK_FONTS[i] : null;
        }
        if (file == null) {
            throw new IllegalStateException("no CJK font for " + name + ": install fonts-wqy-microhei or set pdf.font");
        }
        try {
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(file)).deriveFont(style, (float) size);
            FILES.put(font.getFontName(), file);
            return font;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load font " + file, e);
        }
    }

    /** The file a loaded font came from (stand-in only). */
    public static String fileOf(Font font) {
        return FILES.get(font.getFontName());
    }
}
