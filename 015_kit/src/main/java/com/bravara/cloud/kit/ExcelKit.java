/*
 * Reads an uploaded .xls or .xlsx spreadsheet into rows of trimmed strings, and writes lists of
 * rows out as a bordered .xls workbook. build parses the upload once into wb. The read methods
 * then walk either the sheet chosen by setSheetIndex or every sheet, converting each cell through
 * getCellValue. The sheet, row and objs fields are overwritten on every read call, so one instance
 * holds the state of one reader at a time. export builds its own new workbook and does not touch
 * wb.
 */
package com.bravara.cloud.kit;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * excel解析工具类
 */
public class ExcelKit {
    /**
     * Compared with equals, so the case must match what FileKit.getFileExt returns.
     */
    public static String EXCEL03 = "xls";
    public static String EXCEL07 = "xlsx";
    private Workbook wb;
    private Sheet sheet;
    private Row row;
    private Object[] objs;
    /**
     * Zero-based sheet used by getSheetCellTitle and getSheetCellValue; it defaults to the first
     * sheet.
     */
    private int sheetIndex = 0;

    /**
     * Any extension other than the two constants leaves wb null, so later reads fail. A stream
     * error is rethrown unchecked.
     */
    public static ExcelKit build(MultipartFile file) {
        ExcelKit excel = new ExcelKit();
        Assert.notNull(file.getOriginalFilename(), "文件名不能为空");
        InputStream in;
        try {
            in = file.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException("文件读取失败", e);
        }
        try {
            String ext = FileKit.getFileExt(file.getOriginalFilename());
            if (EXCEL03.equals(ext)) {
                excel.builHSSF(in);
            } else if (EXCEL07.equals(ext)) {
                excel.builXSSF(in);
            }
        } finally {
            // Closing here is fine because both workbook constructors read the whole stream into
            // memory; a failure to close is ignored.
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return excel;
    }

    private void builXSSF(InputStream inputStream) {
        try {
            this.wb = new XSSFWorkbook(inputStream);
        } catch (Exception e) {
            throw new RuntimeException("文件解析失败", e);
        }
    }

    private void builHSSF(InputStream inputStream) {
        try {
            this.wb = new HSSFWorkbook(inputStream);
        } catch (Exception e) {
            throw new RuntimeException("文件解析失败", e);
        }
    }

    /**
     * A missing cell gives "". A formula cell is read by its cached result type and is not
     * re-evaluated. Numbers use the pattern #.##, so 3.14159 becomes "3.14" and 2.0 becomes "2";
     * date-formatted numbers go through DateKit.format instead. An error cell gives its code, such
     * as #DIV/0!.
     */
    private static String getCellValue(Row row, int index) {
        Cell cell = row.getCell((short) index);
        String value = "";
        if (cell != null) {
            CellType cellType = cell.getCellTypeEnum();
            if (CellType.FORMULA.equals(cellType)) {
                cellType = cell.getCachedFormulaResultTypeEnum();
            }
            if (CellType.NUMERIC.equals(cellType)) {
                value = DateUtil.isCellDateFormatted(cell) ? DateKit.format(cell.getDateCellValue()) :
                        new DecimalFormat("#.##").format(cell.getNumericCellValue());
            } else if (CellType.BOOLEAN.equals(cellType)) {
                value = String.valueOf(cell.getBooleanCellValue());
            } else if (CellType.ERROR.equals(cellType)) {
                value = FormulaError.forInt(cell.getErrorCellValue()).getString();
            } else {
                value = cell.getStringCellValue();
            }
        }
        return value.trim();
    }

    /**
     * The width is the count of cells that exist, not the last column, so a row with cells only in
     * columns 0 and 2 yields two entries, read from columns 0 and 1. If the row is absent, objs is
     * returned as it stands.
     */
    public Object[] getSheetCellTitle(int startRow) {
        this.sheet = this.wb.getSheetAt(this.sheetIndex);
        this.row = this.sheet.getRow(startRow);
        if (null != this.row) {
            int cellIndex = this.row.getPhysicalNumberOfCells();
            objs = new Object[cellIndex];
            for (int i = 0; i < cellIndex; i++) {
                objs[i] = getCellValue(this.row, i);
            }
        }
        return objs;
    }

    public List<Object[]> getSheetCellValue() {
        // Row 0 is both the first data row and the width source, so the header row is returned too
        // when it has any value.
        return getSheetCellValue(0, 0, 0);
    }

    public List<Object[]> getSheetCellValue(int startRow, int startCell, int titleRow) {
        List<Object[]> resultList = new ArrayList<>();
        this.sheet = this.wb.getSheetAt(this.sheetIndex);
        // The physical count covers only rows that exist. Each missing row met below raises the
        // bound by one, so a sheet with rows 0 and 2 (count 2) still reaches row 2.
        int rowIndex = this.sheet.getPhysicalNumberOfRows();
        // Every row gets the title row's width, 0 if that row is missing; startCell must not
        // exceed it, or the array size is negative.
        Row t = this.sheet.getRow(titleRow);
        int cellIndex = t == null ? 0 : t.getPhysicalNumberOfCells();
        for (int i = startRow; i < rowIndex; i++) {
            this.row = this.sheet.getRow(i);
            if (null != this.row) {
                objs = new Object[cellIndex - startCell];
                // Stays true while every value so far is empty, so a row is kept only when at
                // least one column has text.
                boolean isExist = true;
                for (int j = startCell; j < cellIndex; j++) {
                    String value = getCellValue(this.row, j);
                    objs[j - startCell] = value;
                    if (isExist) isExist = StringUtils.isEmpty(value);
                }
                if (!isExist) resultList.add(objs);
                objs = null;
            } else {
                rowIndex++;
            }
        }
        return resultList;
    }

    /**
     * Walks every sheet, taking startRow[n] and startCell[n] for sheet n, so both arrays need an
     * entry for each sheet. A sheet with no kept rows is left out, so list positions can differ
     * from sheet numbers.
     */
    public List<List<Object[]>> getMuiltSheetCellValue(Integer[] startRow, Integer[] startCell) {
        boolean flag = false;
        List<List<Object[]>> tables = new ArrayList<>();
        for (int numSheet = 0; numSheet < wb.getNumberOfSheets(); numSheet++) {
            List<Object[]> rows = new ArrayList<>();
            sheet = wb.getSheetAt(numSheet);
            for (int numRow = startRow[numSheet]; numRow <= sheet.getLastRowNum(); numRow++) {
                row = sheet.getRow(numRow);
                if (null != row) {
                    // getLastCellNum is one past the last cell, or -1 for a row without cells. The
                    // extra index cellTotalNum has no cell, so it yields "" and is never stored.
                    // Empty cells stay null in the array.
                    int cellTotalNum = row.getLastCellNum();
                    objs = new Object[Math.max(cellTotalNum - startCell[numSheet], 0)];
                    for (int numCell = startCell[numSheet]; numCell <= cellTotalNum; numCell++) {
                        String value = getCellValue(row, numCell);
                        if (!"".equals(value)) {
                            objs[numCell - startCell[numSheet]] = value;
                            flag = true;
                        }
                    }
                    if (flag) {
                        rows.add(objs);
                    }
                    objs = null;
                    flag = false;
                }
            }
            if (rows.size() > 0) {
                tables.add(rows);
            }
        }
        return tables;
    }

    /**
     * 导出工具类
     */
    public HSSFWorkbook export(String title, String[] rowName, List<Object[]> dataList) {
        // 声明一个工作薄
        HSSFWorkbook workbook = new HSSFWorkbook();
        // 生成一个表格
        HSSFSheet sheet = workbook.createSheet(title);
        // 生成一个样式
        HSSFCellStyle columnTopStyle = getColumnTopStyle(workbook);
        // One data style is shared by every data cell, and one header style by every header cell.
        HSSFCellStyle style = getStyle(workbook);
        // 表格行
        HSSFRow row;
        // 数据-标题
        int columnNum = rowName.length;
        // 在表格中创建一行
        row = sheet.createRow(0);
        // 将列头设置到sheet的单元格中
        for (int n = 0; n < columnNum; n++) {
            // 创建列
            HSSFCell cellRowName = row.createCell(n);
            // 设置列中写入内容为String类型
            cellRowName.setCellType(CellType.STRING);
            HSSFRichTextString text = new HSSFRichTextString(rowName[n]);
            // 写入列名
            cellRowName.setCellValue(text);
            // 设置列样式
            cellRowName.setCellStyle(columnTopStyle);
        }
        // 将查询到的数据设置到sheet对应的单元格中
        for (int i = 0; i < dataList.size(); i++) {
            // 遍历每个对象
            Object[] obj = dataList.get(i);
            // 创建所需的行数
            row = sheet.createRow(i + 1);
            // Each data row gets obj.length cells, whatever the header's width.
            for (int j = 0; j < obj.length; j++) {
                // A cell stays blank until a value is set; a STRING cell without one breaks autoSizeColumn.
                HSSFCell cell = row.createCell(j);
                // null, empty strings, and empty arrays, collections and maps count as empty and
                // leave the cell blank; any other value is stored as its toString text.
                if (!ObjectUtils.isEmpty(obj[j])) {
                    // 设置单元格的值
                    cell.setCellValue(obj[j].toString());
                }
                cell.setCellStyle(style);
            }
        }
        // 让第一列的列宽自动适应内容
        sheet.autoSizeColumn(0);
        return workbook;
    }

    /**
     * Each call adds a new style and a new 12-point bold font to the workbook, on top of the
     * bordered, centered base from getStyle.
     */
    public HSSFCellStyle getColumnTopStyle(HSSFWorkbook workbook) {
        HSSFCellStyle style = getStyle(workbook);
        // 单元格字体加大加粗
        HSSFFont font = workbook.createFont();
        font.setFontHeightInPoints((short) 12);
        font.setBold(true);
        style.setFont(font);
        return style;
    }

    // 生成单元格样式的函数
    public HSSFCellStyle getStyle(HSSFWorkbook workbook) {
        // 设置单元格的样式：边框、水平对齐、垂直对齐
        HSSFCellStyle style = workbook.createCellStyle();
        // 定义单元格字体
        HSSFFont font = workbook.createFont();
        // 设置字体名称
        font.setFontName("Courier New");
        // 将字体增加到样式中
        style.setFont(font);
        //设置底边框;
        style.setBorderBottom(BorderStyle.THIN);
        //设置底边框颜色
        style.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        //设置左边框;
        style.setBorderLeft(BorderStyle.THIN);
        //设置左边框颜色;
        style.setLeftBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        //设置右边框;
        style.setBorderRight(BorderStyle.THIN);
        //设置右边框颜色;
        style.setRightBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        //设置顶边框;
        style.setBorderTop(BorderStyle.THIN);
        //设置顶边框颜色;
        style.setTopBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
        // 不自动换行
        style.setWrapText(false);
        // 设置单元格的水平对齐类型
        style.setAlignment(HorizontalAlignment.CENTER);
        // 设置单元格的垂直对齐类型
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * Affects only later getSheetCellTitle and getSheetCellValue calls. The index is not checked
     * here; an index out of range fails when getSheetAt runs.
     */
    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }
}
