/*
 * Runs the core Excel merge and serial-number utilities directly on small .xlsx files, built with
 * ExcelMergeUtilsTest.xlsx in a per-test temp directory. Results are read back through cells,
 * which flattens the first sheet to text. The tests check four things: Excel2MergerUtil copies
 * only data rows, autoFillSerialNumber appends a numbered column, MergePartition keeps a blank
 * cell in its column, and SXSSFExcelMergeUtil fails on a missing file.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanovio.filedownload.core.model.business.bo.MergePartition;
import com.quanovio.filedownload.core.util.Excel2MergerUtil;
import com.quanovio.filedownload.core.util.ExcelAutoFillOptimizer;
import com.quanovio.filedownload.core.util.SXSSFExcelMergeUtil;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Excel merge and serial-number utilities that no HTTP input reaches, called directly on
 * small files.
 */
class ExcelMergeAndSerialNumberTest extends WebTestBase {

    @TempDir
    Path dir;

    /** The first sheet's rows as text, each cell at its column ("" for a missing one). */
    private static List<List<String>> cells(File file) throws Exception {
        // getLastCellNum is one past the last cell index, or -1 for a row without cells, which
        // yields an empty line; getCell gives null for a gap, which DataFormatter formats as "".
        List<List<String>> cells = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(file)) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> line = new ArrayList<>();
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    line.add(formatter.formatCellValue(row.getCell(c)));
                }
                cells.add(line);
            }
        }
        return cells;
    }

    @Test
    void excel2MergerCopiesEveryDataRowOfTheHeaderedFiles() throws Exception {
        File source = dir.resolve("source").toFile();
        // Both sources start with the header 名称; the expected result holds only r1, r2 and r3, so
        // no header row is copied.
        ExcelMergeUtilsTest.xlsx(new File(source, "a_1.xlsx"), null, new Object[] {"名称"}, new Object[] {"r1"}, new Object[] {"r2"});
        ExcelMergeUtilsTest.xlsx(new File(source, "a_2.xlsx"), null, new Object[] {"名称"}, new Object[] {"r3"});
        // The merged output is expected as m_1.xlsx in the temp directory.
        Excel2MergerUtil.merge(source.getPath(), dir.toString(), "m");
        List<List<String>> merged = cells(dir.resolve("m_1.xlsx").toFile());
        // the row opened for a next source row stays without cells
        merged.removeIf(List::isEmpty);
        assertEquals(Arrays.asList(Arrays.asList("r1"), Arrays.asList("r2"), Arrays.asList("r3")), merged);
    }

    @Test
    void serialNumbersGoToANewColumnBesideANumericHeader() throws Exception {
        // The header starts with the number 2024 and already has two cells; the expected 序号 column
        // goes to index 2, numbering the data rows 1 and 2.
        File file = ExcelMergeUtilsTest.xlsx(dir.resolve("a_1.xlsx").toFile(), null, new Object[] {2024, "名称"}, new Object[] {7, "a"}, new Object[] {8, "b"});
        ExcelAutoFillOptimizer.autoFillSerialNumber(dir.toString());
        assertEquals(Arrays.asList(Arrays.asList("2024", "名称", "序号"), Arrays.asList("7", "a", "1"), Arrays.asList("8", "b", "2")), cells(file));
    }

    @Test
    void mergePartitionKeepsCellsInTheirColumnsAcrossAnEmptyCell() throws Exception {
        // The null middle value leaves no cell at column 1 of the data row.
        File source = ExcelMergeUtilsTest.xlsx(dir.resolve("a_1.xlsx").toFile(), null, new Object[] {"甲", "乙", "丙"}, new Object[] {"x", null, "z"});
        // call() answers the path of the merged file.
        String merged = MergePartition.builder().filesToMerge(Collections.singletonList(source)).mergedDirectoryPath(dir.toString())
                .groupIndex(1).isFirstGroup(true).functionName("m").mergeFlag(true).build().call();
        // The gap comes back as "" at column 1, so z stays at column 2 instead of moving left.
        assertEquals(Arrays.asList(Arrays.asList("甲", "乙", "丙"), Arrays.asList("x", "", "z")), cells(new File(merged)));
    }

    @Test
    void sxssfMergeOfAMissingFileFails() {
        // A source path that does not exist surfaces as UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> SXSSFExcelMergeUtil.mergeExcelFiles(
                Collections.singletonList(dir.resolve("missing_1.xlsx").toString()), dir.resolve("m_1.xlsx").toString()));
    }
}
