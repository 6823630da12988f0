/*
 * Drives the core Excel merge utilities directly on .xlsx files that the xlsx helper writes into a
 * temp directory, and reads every sheet back as text through sheets. The tests cover
 * MergeExcelUtils merging pages in batches, MergeExcelUtilsForComplex in multi-sheet and
 * single-sheet modes, MergeExcelUtilsOptimized applying column formats, and ExcelMergerNew failing
 * to save. ExcelMergeAndSerialNumberTest also builds its inputs with xlsx.
 */
package com.quanovio.filedownload.console;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quanovio.filedownload.core.util.ExcelMergerNew;
import com.quanovio.filedownload.core.util.MergeExcelUtils;
import com.quanovio.filedownload.core.util.MergeExcelUtilsForComplex;
import com.quanovio.filedownload.core.util.MergeExcelUtilsOptimized;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Excel merge utilities that no HTTP job reaches today, run directly on small files.
 */
class ExcelMergeUtilsTest {

    @TempDir
    Path dir;

    /** Writes an .xlsx whose first sheet holds the rows (numbers stay numbers, null leaves the cell out) and answers it. */
    static File xlsx(File file, CellRangeAddress region, Object[]... rows) throws Exception {
        // Making the parent folders lets callers place a file in a directory that does not exist
        // yet.
        file.getParentFile().mkdirs();
        try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // Numbers are stored as doubles, so 2024 reads back as "2024"; any value that
                    // is neither a Number nor null is cast to String.
                    if (rows[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else if (rows[r][c] != null) {
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            // The merged region is added only when given; it is added after the rows are written.
            if (region != null) {
                sheet.addMergedRegion(region);
            }
            workbook.write(out);
        }
        return file;
    }

    /** Every sheet's rows as text. */
    private static List<List<List<String>>> sheets(File file) throws Exception {
        // Unlike ExcelMergeAndSerialNumberTest.cells, this reads only the cells that exist, so a
        // gap shortens the line instead of giving "".
        List<List<List<String>>> sheets = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(file)) {
            for (Sheet sheet : workbook) {
                List<List<String>> rows = new ArrayList<>();
                for (Row row : sheet) {
                    List<String> line = new ArrayList<>();
                    row.forEach(cell -> line.add(formatter.formatCellValue(cell)));
                    rows.add(line);
                }
                sheets.add(rows);
            }
        }
        return sheets;
    }

    @Test
    void mergeInBatchesWritesEachGroupOfPagesInPageOrderIntoItsOwnFileInTheMergeDirectory() throws Exception {
        File source = dir.resolve("tmp").toFile();
        // Pages are written out of order, and t_10 sorts before t_2 as text, so the expected
        // layout shows the merge ordering by page number.
        for (int page : new int[] {10, 2, 1}) {
            xlsx(new File(source, "t_" + page + ".xlsx"), null, new Object[] {"a"}, new Object[] {"p" + page});
        }
        File mergeDir = dir.resolve("merge").toFile();
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            // With these arguments the expected files hold two pages each in page order: m0 gets
            // pages 1 and 2, m1 gets page 10, and each has header a once.
            new MergeExcelUtils(Collections.singletonList("a"), source.getPath(), null, 2, 1, "1", executor, mergeDir.getPath(), "m").mergeIntoMultipleFiles();
        } finally {
            // Shutting the pool down in finally stops its threads even when the merge throws.
            executor.shutdown();
        }
        assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("p1"), Arrays.asList("p2")), sheets(new File(mergeDir, "m0.xlsx")).get(0));
        assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("p10")), sheets(new File(mergeDir, "m1.xlsx")).get(0));
    }

    @Test
    void multiSheetMergeTakesLongAndRepeatedNamesAndNumberHeadsAndLeavesTheSourcesAsTheyWere() throws Exception {
        // Longer than Excel's 31-character sheet-name limit, and used by both files, so the merge
        // must shorten the name and also tell two equal names apart.
        String name = "a-file-name-longer-than-thirty-one-characters.xlsx";
        File first = xlsx(dir.resolve("one").resolve(name).toFile(), null, new Object[] {2024}, new Object[] {"x"});
        File second = xlsx(dir.resolve("two").resolve(name).toFile(), null, new Object[] {"head"}, new Object[] {"y"});
        // Bytes are taken before the merge to show that the source file is left unchanged.
        byte[] before = Files.readAllBytes(first.toPath());
        File target = dir.resolve("target.xlsx").toFile();
        // With true, the expectation is one sheet per source, each sheet keeping its own header
        // row, numeric or not.
        MergeExcelUtilsForComplex.mergeExcelFiles(Arrays.asList(first.getPath(), second.getPath()), target.getPath(), true);
        assertEquals(Arrays.asList(Arrays.asList(Arrays.asList("2024"), Arrays.asList("x")), Arrays.asList(Arrays.asList("head"), Arrays.asList("y"))), sheets(target));
        assertArrayEquals(before, Files.readAllBytes(first.toPath()));
    }

    @Test
    void singleSheetMergeStartsALaterFilesHeadRegionAtItsOwnFirstDataRow() throws Exception {
        List<String> files = new ArrayList<>();
        for (String file : new String[] {"one.xlsx", "two.xlsx"}) {
            // Each file has a merged region A1:A3, covering the head cell h and the column's two
            // data rows below it.
            files.add(xlsx(dir.resolve(file).toFile(), new CellRangeAddress(0, 2, 0, 0), new Object[] {"h", "g"},
                    new Object[] {"", file + "1"}, new Object[] {"", file + "2"}).getPath());
        }
        File target = dir.resolve("target.xlsx").toFile();
        // With false, everything goes into one sheet. The first file fills rows 1-3 and keeps
        // A1:A3. The second file's header row is dropped, its data lands in rows 4-5, and its
        // region therefore starts at A4 and ends at A5.
        MergeExcelUtilsForComplex.mergeExcelFiles(files, target.getPath(), false);
        try (Workbook workbook = WorkbookFactory.create(target)) {
            assertEquals(Arrays.asList("A1:A3", "A4:A5"), workbook.getSheetAt(0).getMergedRegions().stream()
                    .map(CellRangeAddress::formatAsString).collect(Collectors.toList()));
        }
    }

    @Test
    void optimizedMergeRoundsAValueByTheFormatOfTheColumnItIsWrittenTo() throws Exception {
        File source = dir.resolve("tmp").toFile();
        // Both data values are written as strings, not numbers.
        xlsx(new File(source, "t_1.xlsx"), null, new Object[] {"金额", "名称"}, new Object[] {"1.234", "2.345"});
        File target = dir.resolve("target.xlsx").toFile();
        // The format map is keyed by the output column index; only column 1 gets 0.00.
        new MergeExcelUtilsOptimized(Arrays.asList("金额", "名称"), source.getPath(), target.getPath(), 1000, "1",
                Collections.singletonMap(1, "0.00")).merge();
        // Output rows start with an extra cell "1", shifting the source columns right. 1.234 lands
        // in column 1 and is rounded to 1.23 by 0.00, while 2.345 lands in column 2, which has no
        // format.
        assertEquals(Arrays.asList("1", "1.23", "2.345"), sheets(target).get(0).get(1));
    }

    @Test
    void mergerNewFailsWhenItCannotSaveTheMergedWorkbook() throws Exception {
        xlsx(dir.resolve("in").resolve("a.xlsx").toFile(), null, new Object[] {"a"});
        // The output directory does not exist, so saving the merged workbook fails.
        ExcelMergerNew merger = new ExcelMergerNew(10, dir.resolve("missing").toString());
        assertThrows(RuntimeException.class, () -> merger.mergeExcelFiles(dir.resolve("in").toString(), "m"));
    }
}
