/*
 * Builds an Excel export from a business service's response. preHandle posts the task's request
 * parameters to the service URL and keeps the parsed response. generateFile then downloads the
 * configured template, appends header and placeholder columns to it, fills the placeholders with
 * EasyExcel into a temporary file, and reopens that file with POI to attach drop-down list
 * validations before saving the target file. The two instance maps carry state between these
 * steps: the template-building pass fills them and the validation pass reads them, so
 * buildTemplate must run before setDataValidation on the same instance. Only XLSX templates are
 * handled.
 */
package com.quanovio.filedownload.core.model.business.template;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSONObject;
import com.quanovio.filedownload.core.dao.entity.TemplatePO;
import com.quanovio.filedownload.core.exception.FDSException;
import com.quanovio.filedownload.core.exception.TaskPreHandleException;
import com.quanovio.filedownload.core.model.business.bo.PreHandleResult;
import com.quanovio.filedownload.core.model.business.bo.TaskIdentity;
import com.quanovio.filedownload.core.model.business.bo.TaskProgress;
import com.quanovio.filedownload.core.model.business.vo.NimbleColumnInfo;
import com.quanovio.filedownload.core.model.business.vo.NimbleExcelInfo;
import com.quanovio.filedownload.core.model.business.vo.NimbleResponse;
import com.quanovio.filedownload.core.model.business.vo.NimbleRuleInfo;
import com.quanovio.filedownload.core.model.business.vo.NimbleSheetInfo;
import com.quanovio.filedownload.core.util.DataValidateFormulaUtil;
import com.quanovio.filedownload.core.util.SpringUtil;
import com.quanovio.plugin.file.FileClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 灵活表格复杂导出类型
 *
 * 最复杂的灵活表格类型处理模式，基于指定模板文件完成自定义内容填充
 */
public class ComplexNimbleTemplate extends AbstractTemplate<NimbleResponse>{


    private final static Logger log = LoggerFactory.getLogger(ComplexNimbleTemplate.class);

    /**
     * Hutool format pattern whose {} is replaced by a field name, so a field price yields
     * {.price}, the list placeholder that EasyExcel fill expands row by row; the same text keys
     * fieldFormulaMap and forms the values of sheetColumnRuleMap.
     */
    private final static String KEY_FORMAT = "{.{}}";

    /**
     * A sheet whose ruleFlag equals this value is treated as a rule sheet: its added columns get
     * list formulas, and it is filled from ruleInfos instead of tableData.
     */
    private final static String SHEET_RULE_FLAG_TRUE = "1";

    /**
     * Validations cover zero-based rows DATA_START_ROW_NUM through MAX_ROW_NUM, that is rows 2 to
     * 30000, of each validated column; rows written beyond that range get no drop-down.
     */
    private final static int MAX_ROW_NUM = 30000;

    private final static int DATA_START_ROW_NUM = 2;

    /**
     * key为字段标识， value为存储公式
     * **/

    private Map<String, String> fieldFormulaMap = new HashMap<>(16);

    /**
     * 每个sheet表需要数据校验的列，组成结构  sheetName,{列索引,字段标识} 来取得列数据校验规则
     * */
    private Map<String, Map<Integer, String>> sheetColumnRuleMap = new HashMap<>(16);

    /**
     * Looked up from the Spring context when the instance is built, and used only to download the
     * template file.
     */
    FileClient fileClient = SpringUtil.getBean("fileClient", FileClient.class);

    public ComplexNimbleTemplate(TemplatePO templatePo, TaskIdentity taskIdentity) {
        super(templatePo, taskIdentity);
    }

    @Override
    public PreHandleResult preHandle() throws Exception {
        // 获取业务服务URL，URL参数
        String url = getTaskIdentity().getServiceUrl();
        JSONObject requestParam = getTaskIdentity().getServiceRequestParam();
        // 发送post请求，获取返回值，解析
        String body = postUrl(url, requestParam.toString());
        NimbleResponse response;
        try {
            // An empty body parses to null and is reported as unparseable data.
            response = Objects.requireNonNull(JSONObject.parseObject(body, NimbleResponse.class));
        }catch (Exception e) {
           throw new TaskPreHandleException("灵活表格导出接口返回数据解析异常，出参如下："+body);
        }
        // Any code other than the string 0 counts as failure, and the service message is carried
        // into the exception.
        if (!"0".equals(response.getCode())) {
            throw new TaskPreHandleException("灵活表格导出接口调用失败：" + response.getMessage());
        }
        // The single-element list is what generateFile later reads through resultList.get(0).
        return PreHandleResult.builder()
                .preHandleResult(Collections.singletonList(response))
                .build();
    }

    @Override
    public String generateFile(List<NimbleResponse> resultList, TaskProgress taskProgress) {

        // 定义excel信息
        NimbleExcelInfo excelInfo = resultList.get(0).getData();
        // 定义文件存储路径
        String businessCenterId = getTemplatePO().getBusinessCenterId();
        // Files land under fileTmpDir/businessCenterId/complex; for example, task 42 of center c1
        // ends up as .../c1/complex/42.xlsx.
        String tempFileDir = String.format("%s/%s/complex", getTaskIdentity().getFileTmpDir(), businessCenterId);

        // 初始化文件输出目录
        File targetFileParent = new File(tempFileDir);
        // forceMkdir also creates missing parent directories, and a failure stops generation
        // before the template is downloaded.
        if (!targetFileParent.exists()) {
            try {
                FileUtils.forceMkdir(targetFileParent);
            } catch (Exception e) {
                log.error("## 创建目标文件夹失败: {}", tempFileDir);
                throw new FDSException("创建文件夹失败: " + e.getMessage());
            }
        }
        // 根据接口信息，构建excel模板,头部行、关联字段行、数据校验规则
        String templatePath = this.buildTemplate(tempFileDir, excelInfo.getSheetInfos());
        // 构建目标文件存储路径
        String targetFilePath = tempFileDir + File.separator + getTaskIdentity().getTaskId() + ".xlsx";
        // Fill output goes to a separate temp file because the validation pass reads it and writes
        // the final workbook to targetFilePath.
        String tempFilePath = tempFileDir + File.separator + getTaskIdentity().getTaskId() + "_temp.xlsx";
        log.info("##目标文件文件路径：{}", targetFilePath);

        // 使用模板路径，向模板写入数据
        this.doDataFill(tempFilePath,templatePath, excelInfo.getSheetInfos());

        // The finally removes the template copy and the filled temp file whether or not adding
        // validations succeeds; the returned path points at the file setDataValidation wrote.
        try {
            // 重新打开写入后的文件，使用sheetColumnRuleMap构建数据验证规则
            this.setDataValidation(targetFilePath, tempFilePath);
        } finally {
            // 删除临时模板文件和临时数据文件
            this.deleteTempFile(templatePath, tempFilePath);
        }

        return targetFilePath;
    }

    /**
     * 构建模板文件
     *      需要将excel的头信息全部进行写入
     * @param tempFileDir 文件保存目录
     * @param sheetInfos nimbleExcel模板sheet信息
     *
     * @return 本地的模板文件
     * **/
    private String buildTemplate(String tempFileDir, List<NimbleSheetInfo> sheetInfos) {

        // 远程文件下载路径
        TemplatePO templatePo = getTaskIdentity().getTemplatePO();
        // Keeps the text after the last slash as the local file name, so a template path
        // a/b/tpl.xlsx yields tpl.xlsx, and a name without slashes is used whole.
        String templateName = templatePo.getFileTemplateName().split("/")[
                templatePo.getFileTemplateName().split("/").length-1];
        // The task id keeps concurrent tasks of the same template off each other's local copy.
        String templateFilePath = tempFileDir + File.separator + getTaskIdentity().getTaskId() + "_" + templateName ;

        String downloadTemplateUrl = templatePo.getFileTemplateName();
        log.info("## 模板文件下载路径：{}", downloadTemplateUrl);
        // try-with-resources closes the downloaded stream once the workbook is built or the build
        // fails; the name's suffix decides the format, and anything other than xlsx goes to the
        // branch that always throws.
        try (InputStream templateIs = fileClient.downLoadToInputStream(downloadTemplateUrl)) {
            // 判断是否为XLSX
            if (ExcelTypeEnum.XLSX.name().equalsIgnoreCase(FileNameUtil.getSuffix(templateName))) {
                this.buildTemplateForXlsx(templateIs, templateFilePath, sheetInfos);
            } else {
                this.buildTemplateForXls(templateIs, templateFilePath, sheetInfos);
            }
            return templateFilePath;

        } catch (IOException e) {
            throw new FDSException("构建灵活表格模板文件异常: "+e.getMessage());
        }
    }

    private void buildTemplateForXlsx(InputStream is, String filePath,
                                      List<NimbleSheetInfo> sheetInfos)
            throws IOException {
        // The template is read from the stream, and the modified copy is written to filePath only
        // after every sheet has been processed.
        try (XSSFWorkbook workBook = new XSSFWorkbook(is);
            FileOutputStream outputStream = new FileOutputStream(filePath);) {
            // 轮询所有sheet

            for (NimbleSheetInfo sheetItem : sheetInfos) {
                // 没有新增列时跳过
                if (CollectionUtil.isEmpty(sheetItem.getAddColumnInfos())) {
                    // Sheets without added columns get no entry in sheetColumnRuleMap, so
                    // setDataValidation never touches them, though doDataFill still fills them.
                    continue;
                }
                // 取得页签信息
                Sheet sheet = workBook.getSheet(sheetItem.getSheetName());

                // 取得指定行，并且在最后面添加列,获取最后一列作为数据样式模板
                Row headRow = sheet.getRow(sheetItem.getHeadRowNo());
                // 最后一个单元格的索引加一，等于列数
                int lastColumnNum = headRow.getLastCellNum();
                // New cells reuse the style of the current last header cell; for example, a head
                // row with cells 0 to 4 gives lastColumnNum 5 and style from cell 4, and two added
                // columns land in cells 5 and 6.
                CellStyle cellStyle = headRow.getCell(lastColumnNum - 1).getCellStyle();
                // 字段行
                Row fieldRow = sheet.getRow(sheetItem.getHeadRowNo() + 1);

                // 该sheet页上符合条件的所有列(数据校验)
                Map<Integer, String> columnRuleMap = new HashMap<>(16);
                // 开关为1的情况下，要处理的数据列初始化
                Map<String,List<String>> ruleValueMap = null;
                // Collectors.toMap throws IllegalStateException when two rule infos share a
                // filedCode, so rule codes must be unique within a sheet.
                if (SHEET_RULE_FLAG_TRUE.equals(sheetItem.getRuleFlag())) {

                    ruleValueMap = sheetItem.getRuleInfos().stream().collect(Collectors
                            .toMap(NimbleRuleInfo::getFiledCode,NimbleRuleInfo::getRuleValues));
                }

                for (NimbleColumnInfo columnItem : sheetItem.getAddColumnInfos()) {
                    //最后一列增加新的列
                    Cell cell = headRow.createCell(lastColumnNum);
                    //样式复制
                    cell.setCellStyle(cellStyle);
                    //设置标题
                    cell.setCellValue(columnItem.getHeaderName());
                    /**
                     * 增加字段，并且根据开关指定是静态值或公式
                     * **/
                    Cell dataFieldCell = fieldRow.createCell(lastColumnNum);
                    //设置字段标识
                    dataFieldCell.setCellValue(StrUtil.format(KEY_FORMAT, columnItem.getFieldName()));

                    /**
                     * 具体按照字段进行动态数据的填充
                     * **/
                    // 1、开关为1-生效，存入公式map中
                    if (SHEET_RULE_FLAG_TRUE.equals(sheetItem.getRuleFlag()) &&
                            CollectionUtil.isNotEmpty(ruleValueMap)) {

                        // The formula is built from the sheet name, this column, the placeholder
                        // row index and the count of the field's rule values; each added column's
                        // fieldName must have a rule entry, because size() is called on the list
                        // looked up for it.
                        String formula = DataValidateFormulaUtil.builder()
                                .sheetName(sheetItem.getSheetName())
                                .columnNum(lastColumnNum)
                                .startRowNum(fieldRow.getRowNum())
                                .valueSize(ruleValueMap.get(columnItem.getFieldName()).size())
                                .build().buildFormula();

                        // Stored under the placeholder text so that columns on other sheets can
                        // refer to it through dataRuleField; lookups happen only in
                        // setDataValidation, after every sheet is processed, so sheet order does
                        // not matter.
                        fieldFormulaMap.put(StrUtil.format(KEY_FORMAT, columnItem.getFieldName()),
                                formula);
                    } else if (StrUtil.isNotEmpty(columnItem.getDataRuleField())) {
                        // 2、开关未生效的情况下，如果dataRuleField不为空，记录列数据
                        // Keyed by the rule sheet field that dataRuleField names, whose formula
                        // fieldFormulaMap holds.
                        columnRuleMap.put(cell.getColumnIndex(),
                                StrUtil.format(KEY_FORMAT, columnItem.getDataRuleField()));
                    }

                    // Advancing the index places each added column in its own cell to the right of
                    // the previous one, in both the head row and the field row.
                    lastColumnNum++;
                }
                // Rule sheets store an empty map here, and a repeated sheet name replaces the
                // earlier entry.
                sheetColumnRuleMap.put(sheetItem.getSheetName(), columnRuleMap);
            }
            workBook.write(outputStream);
        }
    }

    /**
     * 暂不支持XLS格式的模板文件
     * **/
    @SuppressWarnings("all")
    private void buildTemplateForXls(InputStream is,String filePath,
                                     List<NimbleSheetInfo> sheetInfos) {

        log.error("暂未支持XLS格式");
        // Any non-xlsx suffix ends the task here, before the local template copy is written.
        throw new FDSException("暂未支持XLS格式");
    }

    /**
     * 填充文件内容
     * **/
    private void doDataFill(String tempFilePath, String templatePath,
                            List<NimbleSheetInfo> sheetInfos) {

        // The writer copies the template to tempFilePath, and each fill call expands the {.field}
        // placeholders of one sheet over the supplied rows.
        ExcelWriter excelWriter = EasyExcel.write(tempFilePath).withTemplate(templatePath).build();
        try {
            // 依次遍历每个sheet,
            for (NimbleSheetInfo sheetItem : sheetInfos) {
                WriteSheet writeSheet = EasyExcel.writerSheet(sheetItem.getSheetName()).build();
                // 当开关为1时，key为fileCode ,按索引逐行填充，没有值的索引数据为空
                if (SHEET_RULE_FLAG_TRUE.equals(sheetItem.getRuleFlag())) {
                    List<NimbleRuleInfo> ruleInfos = sheetItem.getRuleInfos();
                    // 统计RuleValue最大值
                    int maxRuleValueCount = ruleInfos.stream().mapToInt(item -> item.getRuleValues().size()).max().orElse(0);
                    List<JSONObject> ruleDataRows = buildRuleDataRows(maxRuleValueCount, ruleInfos);
                    excelWriter.fill(ruleDataRows,writeSheet);
                } else {
                    excelWriter.fill(sheetItem.getTableData(), writeSheet);
                }
            }

        } catch (Exception e) {
            log.error("灵活表格数据填充异常：{}", e.getMessage());
            e.printStackTrace();
            throw new FDSException("灵活表格数据填充异常: "+e.getMessage());
        } finally {
            // finish runs even after a failure so the writer closes its output; the temp file is
            // complete only when no exception was raised.
            excelWriter.finish();
        }
    }

    /**
     * 填充excel格式规则集合
     *
     * @param maxRuleValueCount 规则值的最大数量
     * @param ruleInfos 规则信息，结构为{filedCode,[sell1,sell2,sell3...]}
     * @return List<JSONObject>核心属性为填充动态数据的规则，而key为fileCode
     */
    private static List<JSONObject> buildRuleDataRows(int maxRuleValueCount,
                                                     List<NimbleRuleInfo> ruleInfos) {

        List<JSONObject> ruleDataRows = new ArrayList<>(maxRuleValueCount);
        // Turns per-field value lists into rows: A=[x,y,z] and B=[p] give {A:x,B:p}, {A:y,B:""}
        // and {A:z,B:""}, padding shorter lists with empty strings.
        for (int index = 0;index<maxRuleValueCount;index++) {
            JSONObject jsonObject = new JSONObject();
            for (NimbleRuleInfo ruleItem : ruleInfos) {
                jsonObject.put(ruleItem.getFiledCode(),
                        index < ruleItem.getRuleValues().size() ?
                                ruleItem.getRuleValues().get(index):
                                "");
            }
            ruleDataRows.add(jsonObject);
        }
        return ruleDataRows;
    }

    /**
     * 设置数据校验规则
     *
     * @param targetFilePath 目标文件路径
     * @param tempFilePath 临时文件路径
     * */
    private void setDataValidation(String targetFilePath, String tempFilePath) {

        File file = FileUtil.file(tempFilePath);
        // For the path generateFile passes, the suffix is always xlsx; with any other suffix
        // nothing would be written to targetFilePath.
        if (ExcelTypeEnum.XLSX.name().equalsIgnoreCase(FileNameUtil.getSuffix(file))) {
            // The workbook is read from the temp file and saved to a separate target path, so its
            // source is never written over while it is open.
            try(Workbook workbook = new XSSFWorkbook(file);
                FileOutputStream outputStream = new FileOutputStream(targetFilePath);) {

                // 轮询 sheetColumnRuleMap
                for (Map.Entry<String, Map<Integer, String>> sheetEntry : sheetColumnRuleMap.entrySet()) {
                    // 需要设置数据校验的列信息
                    Map<Integer, String> validateColumn = sheetEntry.getValue();
                    Sheet sheet = workbook.getSheet(sheetEntry.getKey());
                    // A rule map entry whose sheet name is absent from the filled workbook is
                    // skipped.
                    if (null == sheet ) {
                        continue;
                    }
                    // 构建数据校验规则
                    DataValidationHelper validationHelper = sheet.getDataValidationHelper();
                    for (Map.Entry<Integer, String> columnEntry : validateColumn.entrySet()) {
                        log.info(StrUtil.format("{}页第{}列规则为：{}",
                                sheetEntry.getKey(), columnEntry.getKey(), fieldFormulaMap.get(columnEntry.getValue())));

                        // The list source is the formula recorded for the rule field that this
                        // column's dataRuleField names, looked up by its placeholder text.
                        DataValidationConstraint constraint = validationHelper
                                .createFormulaListConstraint(fieldFormulaMap.get(columnEntry.getValue()));

                        // The range spans a single column, the entry's key, from row 2 to row
                        // 30000.
                        CellRangeAddressList addressList =
                                new CellRangeAddressList(DATA_START_ROW_NUM,
                                        MAX_ROW_NUM, columnEntry.getKey(), columnEntry.getKey());

                        // 绑定验证至指定sheet
                        DataValidation validation =
                                validationHelper.createValidation(constraint, addressList);

                        sheet.addValidationData(validation);
                    }
                }
                workbook.write(outputStream);
            } catch (IOException | InvalidFormatException e) {
                log.error("设置数据校验规则异常：{}", e.getMessage());
                e.printStackTrace();
                throw new FDSException("设置数据校验规则异常: " + e.getMessage());
            }
        }
    }

    /**
     * 删除生成的临时文件
     * */
    private void deleteTempFile(String... filePath) {

        List<String> filePathList = Arrays.asList(filePath);

        try {
            for (String file : filePathList) {
                // forceDelete throws when a file cannot be removed; because one try wraps the
                // loop, the first failure skips the remaining paths, and the error is only logged,
                // so generateFile still returns its path.
                FileUtils.forceDelete(new File(file));
                log.info("## 本地临时xml文件已删除：{}", file);
            }
        } catch (IOException e) {
            log.error("## 删除本地临时xml文件异常。ex: {}", e);
        }
    }
}
