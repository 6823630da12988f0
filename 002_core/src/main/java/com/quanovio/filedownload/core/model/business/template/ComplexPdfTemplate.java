/*
 * Turns one JSON response from a business service into a PDF export through a FreeMarker HTML
 * template rendered by Flying Saucer, with an optional tiled text watermark. preHandle posts the
 * task's request to the service URL, can cap the row count, and hands back the whole response as a
 * single JSON object. generateFile takes that object and downloads the template and any image
 * addresses found in it into temp folders. It then renders the HTML to PDF and, when watermark
 * words are present in the data, stamps the first one over every page. Files sit under
 * <fileTmpDir>/<businessCenterId>/complex: the PDF and the template copy are named by task ID,
 * while images go into a <taskId>/images folder that is removed in finally; the PDF stays and its
 * path is returned.
 */
package com.quanovio.filedownload.core.model.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.quanovio.filedownload.core.common.Consts;
import com.quanovio.filedownload.core.config.PDFFontConfig;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.bo.Location;
import com.quanovio.filedownload.core.model.business.bo.PDFWatermarkConfig;
import com.quanovio.filedownload.core.model.business.bo.PreHandleResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.PageableResponse;
import com.quanovio.filedownload.core.util.SpringUtil;
import com.quanovio.plugin.file.FileClient;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.xhtmlrenderer.pdf.ITextRenderer;

/**
 * 复杂模板处理（个性化）
 */
public class ComplexPdfTemplate extends AbstractTemplate<JSONObject> {

    private static final Logger log = LoggerFactory.getLogger(ComplexPdfTemplate.class);

    /**
     * Resolved from Spring by the bean name fileClient each time an instance is constructed, and
     * used here only to fetch the template file.
     */
    FileClient fileClient = SpringUtil.getBean("fileClient", FileClient.class);

    private static final String CHINESE_FONT_PATH = PDFFontConfig.CHINESE_FONT_PATH;
    /**
     * Name of the per-task subfolder that holds downloaded images; both image path helpers append
     * it.
     */
    private static final String IMAGES_FILE = "images";
    /**
     * URL scheme prefix that turns the image folder into a base URL for the renderer.
     */
    private static final String FILE_ARG = "file:";

    public ComplexPdfTemplate(TemplatePO templatePo, TaskIdentity taskIdentity) {
        super(templatePo, taskIdentity);
    }

    @Override
    public PreHandleResult preHandle() throws Exception {
        String url = this.getTaskIdentity().getServiceUrl();
        JSONObject requestParam = this.getTaskIdentity().getServiceRequestParam();
        // putIfAbsent keeps any paging the caller already sent; otherwise the first page is
        // requested with the complex-template page size.
        requestParam.putIfAbsent("pageNo", START_PAGE);
        requestParam.putIfAbsent("pageSize", Consts.PAGE_SIZE_NUM_COMPLEX);

        // 复杂模板服务调用
        String body = this.postUrl(url, requestParam.toJSONString());

        // With the limit on, only the rows in this single response are counted. A body lacking
        // data or rows raises NullPointerException, which is reported together with the raw body.
        // Exactly complexMaxDataSize rows still passes; one more is rejected.
        if (Consts.maxDataSizeIsOn()) {
            PageableResponse pageableResponse = JSON.parseObject(body, PageableResponse.class);
            int dataSize;
            try {
                dataSize = pageableResponse.getData().getRows().size();
            } catch (NullPointerException e) {
                throw new TaskPreHandleException("开启了数据量限制，但出参格式未支持分页，出参如下：" + body);
            }
            if (Consts.complexMaxDataSize < dataSize) {
                log.error("当前导出任务数据量大于复杂样式最大数据量（" + Consts.complexMaxDataSize + "）限制");
                throw new TaskPreHandleException("当前导出任务数据量大于复杂样式最大数据量（" + Consts.complexMaxDataSize + "）限制");
            }
        }

        // The whole body, not just its rows, becomes the single element that generateFile later
        // reads at index 0.
        JSONObject jsonObject = JSON.parseObject(body);
        return PreHandleResult.builder().preHandleResult(Collections.singletonList(jsonObject)).build();
    }

    @Override
    public String generateFile(List<JSONObject> resultList, TaskProgress taskProgress) throws Exception {
        // Only the first element is used, matching the single-element list built by preHandle.
        JSONObject body = resultList.get(0);
        // 临时文件存放文件夹：通过业务中心ID隔离
        String businessCenterId = this.getTemplatePO().getBusinessCenterId();
        // For example fileTmpDir /tmp and business center 7 give /tmp/7/complex. The PDF and the
        // template copy sit here, outside the task folder deleted in finally, so the returned PDF
        // survives cleanup.
        String tempFileDir = String.format("%s/%s/complex", this.getTaskIdentity().getFileTmpDir(), businessCenterId);
        // 图片临时文件夹：通过任务ID隔离，任务结束时删除
        File targetFileParent = new File(tempFileDir + File.separator + this.getTaskIdentity().getTaskId());
        File imageTempFile = new File(targetFileParent, IMAGES_FILE);
        // 如果文件夹不存在，则递归创建文件夹
        if (!imageTempFile.exists()) {
            try {
                // forceMkdir creates the task folder and its images child in one call.
                FileUtils.forceMkdir(imageTempFile);
            } catch (Exception e) {
                log.error("## 创建目标文件夹失败: {}", tempFileDir);
                throw new FDSException("创建文件夹失败: " + e.getMessage());
            }
        }

        // 目标文件路径：通过任务ID隔离
        String targetFilePath = tempFileDir + File.separator + this.getTaskIdentity().getTaskId() + ".pdf";
        log.info("目标文件文件路径：{}", targetFilePath);

        // 模板文件相关信息 s
        TemplatePO templatePo = this.getTaskIdentity().getTemplatePO();
        // Keeps the text after the last slash and prefixes the task ID. Task 99 with template path
        // tpl/a/report.ftl gives 99_report.ftl, so tasks sharing this folder do not overwrite each
        // other's template copy; a path with no slash is used whole.
        String templateName = this.getTaskIdentity().getTaskId() + "_" + templatePo.getFileTemplateName().split("/")[templatePo.getFileTemplateName().split("/").length - 1];
        String downloadTemplateUrl = templatePo.getFileTemplateName();
        log.info("## 模板文件下载路径：{}", downloadTemplateUrl);
        // 模板文件本地缓存地址（临时，文件名带任务ID）
        String tempTemplateFilePath = tempFileDir + File.separator + templateName;
        // 模板文件相关信息 e

        // 下载模板文件到本地临时文件夹
        try (InputStream inputStream = fileClient.downLoadToInputStream(downloadTemplateUrl);
             FileOutputStream fileOutputStream = new FileOutputStream(tempTemplateFilePath)) {
            int read;
            byte[] bytes = new byte[1024];
            // Copies in 1 KB chunks until read returns -1; any failure, including opening the
            // local file, becomes an FDSException.
            while (-1 != (read = inputStream.read(bytes))) {
                fileOutputStream.write(bytes, 0, read);
            }
        } catch (Exception e) {
            throw new FDSException("下载模板文件异常：" + e.getMessage());
        }

        Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
        // The template was just saved into this folder, which lets getTemplate find it by
        // templateName alone.
        configuration.setDirectoryForTemplateLoading(new File(tempFileDir));
        ITextRenderer renderer = new ITextRenderer();
        // 文件输出流（将渲染后的Html字符串输出成pdf文件）
        FileOutputStream fos = new FileOutputStream(targetFilePath);

        List<String> imageList = new ArrayList<>(16);
        List<String> imageLocalList = new ArrayList<>(16);
        List<String> waterWordList = new ArrayList<>(16);
        try {
            // itext支持中文
            renderer.getFontResolver().addFont(CHINESE_FONT_PATH + ",0", "SimSun", BaseFont.IDENTITY_H, false, null);
            configuration.setEncoding(Locale.CHINA, Consts.UTF_8);

            Template template = configuration.getTemplate(templateName, Consts.UTF_8);
            StringWriter writer = new StringWriter();
            //处理模板数据，将HTML内容输出到out
            template.process(body, writer);
            writer.flush();
            // 渲染后的Html字符串
            String html = writer.toString();

            renderer.setDocumentFromString(html);

            // 解析图片和水印
            dealImageAndWater(body, targetFileParent.getPath(), imageList, imageLocalList, waterWordList);

            // 解析html生成pdf，并写到输出流
            renderer.getSharedContext().setBaseURL(this.getImageTempPathOfArg(targetFileParent.getPath()));

            // Layout and PDF creation run only after the images have been downloaded and the base
            // URL set. createPDF with false leaves the document open, and finishPDF then completes
            // it.
            renderer.layout();
            renderer.createPDF(fos, false);
            renderer.finishPDF();
            fos.flush();
            // Closing here finishes the file on disk before renderLayer reads it back and writes
            // over the same path.
            fos.close();

            // 渲染透明文字水印（加载生成的pdf）
            if (!CollectionUtils.isEmpty(waterWordList)) {
                try {
                    // Only the first collected watermark word is applied, using the fixed settings
                    // from getDefaultWaterConfig. On failure the partly written PDF is deleted and
                    // the error is rethrown to the outer catch.
                    renderLayer(targetFilePath, targetFilePath, getDefaultWaterConfig(waterWordList.get(0)));
                } catch (Exception e) {
                    deleteTargetFile(targetFilePath);
                    throw e;
                }
            }
        } catch (Exception e) {
            // Every failure above, watermark errors included, surfaces as an FDSException carrying
            // the original message.
            log.error("生成个性化模板文件异常。ex: {}", e.getMessage());
            throw new FDSException("生成个性化模板文件异常: " + e.getMessage());
        } finally {
            // 删除模板文件local
            deleteTempFile(tempTemplateFilePath);
            // Images are deleted one by one before the whole task folder. deleteTempFile and
            // deleteFile throw on failure; an exception thrown here replaces any exception already
            // leaving the try block and skips the folder removal below.
            deleteLocalImages(imageLocalList);
            // deleteQuietly removes the task folder with whatever is left in it and ignores
            // errors.
            FileUtils.deleteQuietly(targetFileParent);
        }
        return targetFilePath;
    }

    /**
     * 生成pdf文件的透明水印
     *
     * @param filePath
     * @param outFilePath
     * @param pdfWatermarkConfig
     */
    public void renderLayer(String filePath, String outFilePath, PDFWatermarkConfig pdfWatermarkConfig) {
        log.info("渲染文件,filePath:{},outFilePath:{}", filePath, outFilePath);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            PdfReader reader = new PdfReader(inputStream);
            // The stamper copies the reader's pages to the output, and closing the stamper writes
            // the finished file; generateFile passes the same path for input and output.
            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(outFilePath));
            // 透明字体水印
            if (Objects.nonNull(pdfWatermarkConfig) && pdfWatermarkConfig.getGenerate()) {
                log.info("添加水印,pdfWatermarkConfig:{}", pdfWatermarkConfig);
                watermark(reader, stamper, pdfWatermarkConfig);
            }
            stamper.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new FDSException("添加水印异常: " + e.getMessage());
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 删除模板文件local
     *
     * @param tempTemplateFilePath
     */
    private void deleteTempFile(String tempTemplateFilePath) {
        try {
            // Runs from generateFile's finally, so a failure here replaces whatever the render
            // step threw.
            FileUtils.forceDelete(new File(tempTemplateFilePath));
            log.info("## 本地临时模板文件已删除：tempTemplateFilePath:{}", tempTemplateFilePath);
        } catch (IOException e) {
            log.error("## 删除本地临时模板文件异常。ex: {}", e);
            throw new FDSException("## 删除本地临时模板文件异常: " + e.getMessage());
        }
    }

    /**
     * 添加水印失败时删除目标文件
     *
     * @param targetFilePath
     */
    private void deleteTargetFile(String targetFilePath) {
        try {
            // Errors are only logged, so the caller's original watermark exception is the one
            // rethrown.
            FileUtils.forceDelete(new File(targetFilePath));
        } catch (IOException e) {
            log.error("插入图片异常时，删除表格文件失败：{}", e.getMessage());
        }
    }

    /**
     * 给pdf文件加水印
     *
     * @param reader
     * @param stamper
     */
    private void watermark(PdfReader reader, PdfStamper stamper, PDFWatermarkConfig pdfWatermarkConfig) {
        // Returns without drawing when the config is null or switched off.
        if (Objects.isNull(pdfWatermarkConfig) || !pdfWatermarkConfig.getGenerate()) {
            return;
        }
        // 默认使用SimSun字体
        BaseFont font = PDFFontConfig.FONT_MAP.get("SimSun");
        String fontFamily = pdfWatermarkConfig.getFontFamily();
        // SimSun from the shared font map is the fallback; a family name is used only if the map
        // holds it, so an unknown name still draws in SimSun.
        if (StringUtils.isNotBlank(fontFamily) && PDFFontConfig.FONT_MAP.containsKey(fontFamily)) {
            font = PDFFontConfig.FONT_MAP.get(fontFamily);
        }
        int pageCount = reader.getNumberOfPages();
        // 设置透明度为0.1
        PdfGState gs = new PdfGState();
        gs.setFillOpacity(0.1f);
        // A new Document has the default A4 size, about 595 by 842 points. The tiling grid is
        // sized from it, not from each page's real size.
        Document document = new Document();
        float documentWidth = document.getPageSize().getWidth();
        float documentHeight = document.getPageSize().getHeight();

        Location location = pdfWatermarkConfig.getLocation();
        if (Objects.isNull(location)) {
            location = new Location();
        }

        float xStart = 0, yStart = 0;
        // Missing intervals and a missing font size each fall back to 38.
        float xInterval = Objects.nonNull(location.getXInterval()) ? location.getXInterval() : 38;
        float yInterval = Objects.nonNull(location.getYInterval()) ? location.getYInterval() : 38;
        float rotation = 45;
        float fontSize = Objects.isNull(pdfWatermarkConfig.getFontSize()) ? 38 : pdfWatermarkConfig.getFontSize();
        String watermarkWord = pdfWatermarkConfig.getWatermarkWord();
        int red = -1, green = -1, blue = -1;
        // The color is an "r,g,b" string such as "200,0,0". With fewer than three parts, red stays
        // -1 and the text is drawn gray; Integer.parseInt throws on non-numeric parts.
        String[] colorArray = pdfWatermarkConfig.getWatermarkColor().split(",");
        if (colorArray.length >= 3) {
            red = Integer.parseInt(colorArray[0]);
            green = Integer.parseInt(colorArray[1]);
            blue = Integer.parseInt(colorArray[2]);
        }

        PdfContentByte content;
        for (int i = 1; i <= pageCount; i++) {
            // overContent为true时水印在文字之上
            if (Objects.nonNull(location.getOverContent()) && location.getOverContent()) {
                content = stamper.getOverContent(i);
            } else {
                content = stamper.getUnderContent(i);
            }
            content.beginText();
            if (red >= 0) {
                content.setColorFill(new Color(red, green, blue));
            } else {
                content.setColorFill(Color.GRAY);
            }
            content.setFontAndSize(font, fontSize);
            // The graphics state applies the 0.1 fill opacity set above.
            content.setGState(gs);
            content.setTextMatrix(0, 0);
            if (StringUtils.isNotBlank(watermarkWord)) {
                // The loops run one interval past the page edge so tiles also cover the border.
                // With 200-point spacing on A4, x takes 0, 200, 400 and 600 (800 exceeds 795), and
                // y takes six values from 0 to 1000, so each page gets 24 copies.
                for (float x = xStart; x <= documentWidth + xInterval; x += xInterval) {
                    for (float y = yStart; y <= documentHeight + yInterval; y += yInterval) {
                        // Each copy is centered on (x, y) and rotated 45 degrees.
                        content.showTextAligned(Element.ALIGN_CENTER, watermarkWord, x, y, rotation);
                    }
                }
            }
            content.endText();
        }
    }

    /**
     * 本地临时图片文件夹路径（file:协议形式）
     *
     * @param targetFileParentPath：target文件的上级目录路径
     * @return
     */
    public String getImageTempPathOfArg(String targetFileParentPath) {
        // An absolute path gives "file:/dir/images/"; the trailing separator lets relative image
        // names resolve inside it.
        String path = FILE_ARG + new File(targetFileParentPath, IMAGES_FILE).getAbsolutePath() + File.separator;
        // Backslashes become forward slashes so a Windows path still forms a usable file: URL.
        return path.replaceAll("\\\\", "/");
    }

    /**
     * Fixed settings for watermarks found in the data: SimSun at size 35, repeated every 200
     * points. The text is drawn under the page content, since overContent is left unset.
     */
    private static PDFWatermarkConfig getDefaultWaterConfig(String waterWord) {
        PDFWatermarkConfig pdfWatermarkConfig = new PDFWatermarkConfig();
        pdfWatermarkConfig.setGenerate(true);
        pdfWatermarkConfig.setFontSize(35);
        pdfWatermarkConfig.setWatermarkWord(waterWord);
        pdfWatermarkConfig.setFontFamily("SimSun");

        Location location = new Location();
        location.setXInterval(200f);
        location.setYInterval(200f);
        pdfWatermarkConfig.setLocation(location);
        return pdfWatermarkConfig;
    }

    /**
     * 解析imgHolders
     * 递归解析JSONObject里面所有图片地址
     *
     * @param objJson
     */
    private void analysisImagesAndWaterFromJson(Object objJson, List<String> imageUrlList, List<String> waterWordList) {
        // Walks arrays element by element and objects key by key. Scalar object values are
        // collected only when their key starts with imgHolders or waterHolders, so imgHolders1 and
        // imgHolders2 both count. Any scalar that is itself an array element, such as each string
        // in a list, is taken as an image address wherever the array sits.
        if (objJson instanceof JSONArray) {
            JSONArray objArray = (JSONArray) objJson;
            for (int i = 0; i < objArray.size(); i++) {
                this.analysisImagesAndWaterFromJson(objArray.get(i), imageUrlList, waterWordList);
            }
        } else if (objJson instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) objJson;
            Iterator it = jsonObject.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                Object value = jsonObject.get(key);
                if (value instanceof JSONArray) {
                    analysisImagesAndWaterFromJson(value, imageUrlList, waterWordList);
                } else if (value instanceof JSONObject) {
                    analysisImagesAndWaterFromJson(value, imageUrlList, waterWordList);
                } else {
                    if (key.startsWith("imgHolders")) {
                        imageUrlList.add(value.toString());
                    }
                    if (key.startsWith("waterHolders")) {
                        waterWordList.add(value.toString());
                    }
                }
            }
        } else {
            // 其余字符串则是图片地址
            imageUrlList.add(objJson.toString());
        }
    }

    /**
     * 下载图片到临时文件夹
     *
     * @param imageUrl
     * @param imageTempPath
     */
    private void downloadImage(String imageUrl, String imageTempPath) {
        // 这里是将网络url资源文件保存到服务器上
        try {
            // Only the connect timeout is set, at 20 seconds.
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            //设置超时间为20秒
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20 * 1000);
            //得到输入流
            InputStream is = conn.getInputStream();
            //获取字节数组
            byte[] data = readInputStream(is);
            // 根据产生的文件路径，生成一个输出流对象
            File imageFile = new File(imageTempPath);
            // The whole image is held in memory before being written; an existing file with the
            // same name is overwritten.
            FileOutputStream outStream = new FileOutputStream(imageFile);
            //把数据写入到文件中
            outStream.write(data);
            outStream.close();
        } catch (Exception e) {
            // Any failure becomes an FDSException naming the address; dealImageAndWater catches it
            // and moves on to the next image.
            throw new FDSException("图片下载异常: " + "图片下载地址: " + imageUrl + "异常信息： " + e.getMessage());
        }
    }

    public byte[] readInputStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Reads in 6024-byte chunks (6 × 1004) until end of stream, then closes the stream it was
        // given.
        byte[] buffer = new byte[6 * 1004];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * 生成临时图片文件路径（服务器本地）
     *
     * @param imageUrl
     * @param targetFileParent
     * @return
     */
    private String generateTempImageFilePath(String imageUrl, String targetFileParent) {
        // Empty input yields null; for an empty address the download then fails on URL parsing and
        // the image is skipped.
        if (StringUtils.isEmpty(imageUrl) || StringUtils.isEmpty(targetFileParent)) {
            return null;
        }
        String fileName = FilenameUtils.getName(imageUrl);

        String imageTempPath = this.getImageTempPath(targetFileParent);

        return imageTempPath + File.separator + fileName;
    }

    /**
     * 图片处理
     */
    private void dealImageAndWater(JSONObject body, String targetFileParent, List<String> imageList, List<String> imageLocalList, List<String> waterWordList) {

        // 图片地址List和水印文字List赋值
        analysisImagesAndWaterFromJson(body, imageList, waterWordList);
        // Even with no image addresses, watermark words have already been collected by the walk
        // above.
        if (CollectionUtils.isEmpty(imageList)) {
            return;
        }

        for (String imageUrl : imageList) {
            String imageLocalPath = generateTempImageFilePath(imageUrl, targetFileParent);
            try {
                // A failed download is printed and skipped, and its path is left out of
                // imageLocalList so cleanup does not try to delete it.
                downloadImage(imageUrl, imageLocalPath);
                // An address or file name seen before maps to the same local file, which is listed once.
                if (!imageLocalList.contains(imageLocalPath)) {
                    imageLocalList.add(imageLocalPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除本地文件
     */
    private void deleteLocalImages(List<String> imageLocalList) {
        if (CollectionUtils.isEmpty(imageLocalList)) {
            return;
        }
        log.info("开始删除图片文件，文件数：{}", imageLocalList.size());
        // 删除图片文件
        for (String filePath : imageLocalList) {
            // The first failed deletion throws from deleteFile, which stops the loop and
            // propagates to the caller.
            this.deleteFile(filePath);
        }
        log.info("图片文件删除完成");
    }

    /**
     * 删除文件
     *
     * @param filePath
     */
    private void deleteFile(String filePath) {
        try {
            // forceDelete throws if the file is missing or cannot be removed; here that becomes an
            // FDSException.
            FileUtils.forceDelete(new File(filePath));
        } catch (Exception e) {
            log.error("删除文件异常");
            throw new FDSException("删除文件异常, 文件路径：{}", filePath);
        }
    }

    /**
     * 本地临时图片文件夹路径
     *
     * @param targetFileParentPath
     * @return
     */
    public String getImageTempPath(String targetFileParentPath) {
        // Plain path without the file: prefix, used to name downloaded images; backslashes are
        // normalized as in getImageTempPathOfArg.
        String path = targetFileParentPath + File.separator + IMAGES_FILE;
        return path.replaceAll("\\\\", "/");
    }
}
