/*
 * Converts a SpreadsheetML XML file into an xlsx workbook with Apache POI, keeping cell text,
 * numbers and merged ranges but not styles. xmlToExcel parses the file with namespaces enabled and
 * creates one sheet per Worksheet element. fillSheet then walks each Table's Row and Cell elements
 * and tracks the zero-based row and column positions from ss:Index, ss:Span and the merge widths.
 * writeCell turns each cell's first Data element into a numeric or text cell. children and attr
 * accept both the SpreadsheetML namespace and no namespace, so unprefixed input converts too.
 */
package com.quanovio.filedownload.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 文件类型转换
 * FreeMarker 模板渲染出的 Excel 2003 XML 表格（SpreadsheetML）转换为 xlsx 文件。
 * 只转换内容：工作表（ss:Name）、行和单元格位置（ss:Index、ss:Span）、
 * 文本和数字（ss:Type String / Number）、合并单元格（ss:MergeAcross / ss:MergeDown），不转换样式。
 */
public class FileTypeConverter {

    // 日志
    private static final Logger log = LoggerFactory.getLogger(FileTypeConverter.class);

    // SpreadsheetML 命名空间（元素和 ss: 前缀的属性都在其中）
    private static final String SS_NS = "urn:schemas-microsoft-com:office:spreadsheet";

    private FileTypeConverter() {
    }

    /**
     * xml（Excel 2003 XML 表格）转 excel（xlsx）
     *
     * @param xmlPath  FreeMarker 生成的 xml 文件路径
     * @param xlsxPath 目标 xlsx 文件路径
     * @throws Exception xml 解析失败、没有工作表或写文件失败时抛出
     */
    public static void xmlToExcel(String xmlPath, String xlsxPath) throws Exception {
        long start = System.currentTimeMillis();
        Document document = parse(new File(xmlPath));
        List<Element> worksheets = children(document.getDocumentElement(), "Worksheet");
        if (worksheets.isEmpty()) {
            throw new IllegalArgumentException("xml文件中没有工作表(Worksheet): " + xmlPath);
        }

        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            for (Element worksheet : worksheets) {
                // POI refuses a repeated sheet name, so two Worksheets with the same ss:Name make
                // the conversion fail.
                Sheet sheet = workbook.createSheet(attr(worksheet, "Name"));
                // Several Tables in one Worksheet all write into the same sheet, and each one
                // starts again at row 0.
                for (Element table : children(worksheet, "Table")) {
                    fillSheet(sheet, table);
                }
            }
            // The target file is opened only after every sheet has been filled, so a parse or
            // number error leaves no output file behind.
            try (OutputStream os = new FileOutputStream(xlsxPath)) {
                workbook.write(os);
            }
        }
        log.info("xml转excel完成: {} -> {}, 工作表数: {}, 耗时: {}ms", xmlPath, xlsxPath, worksheets.size(),
                System.currentTimeMillis() - start);
    }

    /**
     * 解析 xml（命名空间敏感）
     */
    private static Document parse(File xmlFile) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because children matches on getLocalName and
        // getNamespaceURI; without it DOM gives a null local name and no element would match.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(xmlFile);
    }

    /**
     * 把一个 Table 的行和单元格写入 sheet
     */
    private static void fillSheet(Sheet sheet, Element table) {
        // 行号、列号均从 0 开始；ss:Index 从 1 开始
        int rowIndex = 0;
        for (Element rowElement : children(table, "Row")) {
            Integer index = intAttr(rowElement, "Index");
            // A row without ss:Index continues from the previous position. For example, after two
            // plain rows (0 and 1), a Row with ss:Index="5" lands on row 4.
            if (index != null && index > 0) {
                rowIndex = index - 1;
            }
            Row row = getOrCreateRow(sheet, rowIndex);
            int colIndex = 0;
            for (Element cellElement : children(rowElement, "Cell")) {
                Integer cellIndex = intAttr(cellElement, "Index");
                if (cellIndex != null && cellIndex > 0) {
                    colIndex = cellIndex - 1;
                }
                // The cell is written before the merge is recorded; the other cells of a merge
                // stay empty.
                writeCell(row, colIndex, cellElement);

                int mergeAcross = nonNegative(intAttr(cellElement, "MergeAcross"));
                int mergeDown = nonNegative(intAttr(cellElement, "MergeDown"));
                if (mergeAcross > 0 || mergeDown > 0) {
                    // Example: a cell at row 3, column 2 with MergeAcross=2 and MergeDown=1 gives
                    // the region rows 3–4, columns 2–4, and the next cell starts at column 5.
                    sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex + mergeDown,
                            colIndex, colIndex + mergeAcross));
                }
                // 合并单元格占据的列同时后移
                colIndex += 1 + mergeAcross;
            }
            // ss:Span：其后还有 Span 个相同的（空）行
            rowIndex += 1 + nonNegative(intAttr(rowElement, "Span"));
        }
    }

    /**
     * 写一个单元格：Number 为数字单元格（去掉 FreeMarker 默认数字格式的千分位逗号，
     * 如 fscimportinvoicetemplate.ftl 的 ${item?counter}），其余类型按文本
     */
    private static void writeCell(Row row, int colIndex, Element cellElement) {
        List<Element> dataList = children(cellElement, "Data");
        // A Cell with no Data creates no POI cell, but it still takes up its column position in
        // fillSheet.
        if (dataList.isEmpty()) {
            // 没有数据的单元格（例如合并单元格的占位）不创建
            return;
        }
        // Only the first Data child is read, and any further ones are ignored.
        Element data = dataList.get(0);
        String type = attr(data, "Type");
        // getTextContent 也包含 ss:Data 内部 html:Font 等富文本标签里的文字
        String text = data.getTextContent();
        Cell cell = row.createCell(colIndex);
        if ("Number".equals(type)) {
            // "1,234" becomes 1234.0. Blank or non-numeric text under Type Number throws
            // NumberFormatException, which stops the whole conversion.
            cell.setCellValue(Double.parseDouble(text.trim().replace(",", "")));
        } else if (text != null) {
            cell.setCellValue(text);
        }
    }

    private static Row getOrCreateRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        // Reusing an existing row keeps the cells already written when a row is reached again, for
        // example through ss:Index or a second Table.
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /**
     * SpreadsheetML 命名空间（或无命名空间）下指定本地名称的直接子元素
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are checked, so nested elements of the same name further down
            // are not returned.
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
                    && (node.getNamespaceURI() == null || SS_NS.equals(node.getNamespaceURI()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * 读取 ss: 属性，兼容不带前缀的写法
     */
    private static String attr(Element element, String localName) {
        // When both a prefixed and an unprefixed attribute exist, the ss: one wins.
        if (element.hasAttributeNS(SS_NS, localName)) {
            return element.getAttributeNS(SS_NS, localName);
        }
        return element.hasAttribute(localName) ? element.getAttribute(localName) : null;
    }

    private static Integer intAttr(Element element, String localName) {
        String value = attr(element, localName);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed. A value such as "2a" logs a warning and returns
            // null, which callers treat as if the attribute were missing.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            log.warn("属性ss:{}不是整数，已忽略: {}", localName, value);
            return null;
        }
    }

    private static int nonNegative(Integer value) {
        // Null or negative values become 0, so a bad Span or Merge value never moves positions
        // backwards.
        return value == null || value < 0 ? 0 : value;
    }
}
