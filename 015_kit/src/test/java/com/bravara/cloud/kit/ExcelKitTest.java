/*
 * Builds workbooks in memory, turns them into upload files and reads them back through
 * ExcelKit.build, checking the title row, value rows, the dropping of blank rows, how typed cells
 * come back as text, formula results and a sheet without a title row. Every workbook passes
 * through the file helper, so ExcelKit only ever sees bytes plus an original file name.
 */
package com.bravara.cloud.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import static org.assertj.core.api.Assertions.assertThat;

class ExcelKitTest {
    /**
     * Serialises the workbook and wraps the bytes as a multipart file with the given original name
     * and no content type.
     */
    private static MockMultipartFile file(String name, Workbook workbook) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        workbook.write(os);
        // Closed once its bytes are captured; the workbook is not used again after this.
        workbook.close();
        return new MockMultipartFile("file", name, null, os.toByteArray());
    }

    @Test
    void exportedSheetReadsBack() throws IOException {
        List<Object[]> rows = Arrays.asList(
                new Object[]{"pen", 2},
                new Object[]{null, ""},
                new Object[]{null, 5});
        // export writes a title array and one row per Object[]; the result is saved as items.xls
        // and read back, so export and import are checked together.
        ExcelKit excel = ExcelKit.build(file("items.xls", new ExcelKit().export("items", new String[]{"name", "qty"}, rows)));
        assertThat(excel.getSheetCellTitle(0)).containsExactly("name", "qty");
        // The all-blank row is dropped; a blank first cell reads as "".
        assertThat(excel.getSheetCellValue(1, 0, 0)).containsExactly(new Object[]{"pen", "2"}, new Object[]{"", "5"});
        // Changing the second argument from 0 to 1 drops the name column, leaving only qty;
        // numbers come back as the text "2" and "5".
        assertThat(excel.getSheetCellValue(1, 1, 0)).containsExactly(new Object[]{"2"}, new Object[]{"5"});
    }

    @Test
    void xlsxCellsAreReadAsText() throws IOException {
        Date date = DateKit.parse("2020-03-01 10:20:30");
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        Row title = sheet.createRow(0);
        title.createCell(0).setCellValue("num");
        title.createCell(1).setCellValue("flag");
        title.createCell(2).setCellValue("when");
        Row row = sheet.createRow(2);
        // Expected back as "3.14": this number is read as text rounded to two decimals.
        row.createCell(0).setCellValue(3.14159);
        row.createCell(1).setCellValue(true);
        CellStyle dateStyle = workbook.createCellStyle();
        // Without a date format a date is stored as a plain number; the style makes the cell read
        // back as a date string in this pattern.
        dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
        row.createCell(2).setCellValue(date);
        row.getCell(2).setCellStyle(dateStyle);

        // Row 1 is missing, yet the last row is still reached.
        List<Object[]> values = ExcelKit.build(file("data.xlsx", workbook)).getSheetCellValue(1, 0, 0);
        // The boolean reads as "true" and the date in its cell's pattern, all as strings.
        assertThat(values).containsExactly(new Object[]{"3.14", "true", "2020-03-01 10:20:30"});
    }

    @Test
    void formulaCellReadsAsItsValue() throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet();
        Row title = sheet.createRow(0);
        title.createCell(0).setCellValue("a");
        title.createCell(1).setCellValue("b");
        Row row = sheet.createRow(1);
        row.createCell(0).setCellValue(1);
        row.createCell(1).setCellFormula("A2+1");
        // The expected "2" is the 1 in A2 plus 1, so the reader yields the formula's value, not
        // its text.
        workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
        assertThat(ExcelKit.build(file("sum.xlsx", workbook)).getSheetCellValue(1, 0, 0)).containsExactly(new Object[]{"1", "2"});
    }

    @Test
    void missingTitleRowGivesNoTitle() throws IOException {
        XSSFWorkbook workbook = new XSSFWorkbook();
        workbook.createSheet().createRow(1).createCell(0).setCellValue("a");
        ExcelKit excel = ExcelKit.build(file("untitled.xlsx", workbook));
        // Row 0 does not exist, so there is no title and getSheetCellTitle gives null.
        assertThat(excel.getSheetCellTitle(0)).isNull();
        // Even though row 1 holds a cell, no value rows come back when the title row is missing.
        assertThat(excel.getSheetCellValue(1, 0, 0)).isEmpty();
    }
}
