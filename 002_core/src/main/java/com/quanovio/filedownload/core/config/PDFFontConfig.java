/*
 * Prepares the Chinese font once, when the class is loaded. Static initialisation first copies the
 * bundled resource to a temp file, then, only if that gave a path, builds a BaseFont from the
 * collection's first face and stores it under SimSun. Failures are logged, not thrown, leaving
 * CHINESE_FONT_PATH null or FONT_MAP empty for callers to check.
 */
package com.quanovio.filedownload.core.config;

import com.lowagie.text.pdf.BaseFont;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF字体配置
 * 中文字体以类路径资源 font/simsun.ttc 随程序发布（TrueType 字体集合，内容为文泉驿微米黑，Apache-2.0 许可）。
 * 首次使用时复制到一个临时文件，使其不依赖工作目录，也能从 jar 包中加载；
 * HTML 转 PDF 的渲染器和 PDF 水印都使用这个文件。
 */
public class PDFFontConfig {

    private static final Logger log = LoggerFactory.getLogger(PDFFontConfig.class);

    private static final String CHINESE_FONT_RESOURCE = "font/simsun.ttc";

    /**
     * 中文字体文件（.ttc）的本地路径；复制失败时为 null
     */
    public static final String CHINESE_FONT_PATH = copyFontToTempFile();

    /**
     * 水印字体，key 为字体名（默认 "SimSun"）
     */
    public static final Map<String, BaseFont> FONT_MAP = new HashMap<>();

    static {
        // Static initialisers run in textual order, so CHINESE_FONT_PATH is already set here; if
        // copying failed the map stays empty.
        if (CHINESE_FONT_PATH != null) {
            try {
                // TTC 字体集合需要用 ",序号" 指定其中的字体
                FONT_MAP.put("SimSun", BaseFont.createFont(CHINESE_FONT_PATH + ",0", BaseFont.IDENTITY_H, BaseFont.EMBEDDED));
            } catch (Exception e) {
                log.error("加载PDF中文字体失败: {}", CHINESE_FONT_PATH, e);
            }
        }
    }

    private PDFFontConfig() {
    }

    /**
     * 把类路径中的字体复制到临时文件（文件名保留 .ttc 后缀，渲染器按后缀识别字体类型）
     */
    private static String copyFontToTempFile() {
        try (InputStream inputStream = PDFFontConfig.class.getClassLoader().getResourceAsStream(CHINESE_FONT_RESOURCE)) {
            if (inputStream == null) {
                log.error("类路径中没有PDF中文字体: {}", CHINESE_FONT_RESOURCE);
                return null;
            }
            File fontFile = File.createTempFile("simsun", ".ttc");
            // The copy is deleted when the JVM exits normally, so each run makes its own temp
            // file.
            fontFile.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(inputStream, fontFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.info("PDF中文字体已复制到: {}", fontFile.getAbsolutePath());
            return fontFile.getAbsolutePath();
        } catch (Exception e) {
            log.error("复制PDF中文字体失败: {}", CHINESE_FONT_RESOURCE, e);
            return null;
        }
    }
}
