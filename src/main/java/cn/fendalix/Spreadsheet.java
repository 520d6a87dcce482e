/*
 * Builds spreadsheet and CSV reports with Apache POI, in two ways. An instance wraps one in-memory
 * workbook: addSheet picks the active sheet, writeHeaders puts translated labels on row 0, the
 * writeRow methods append below the last written row counted in currentRow, and save writes the
 * file and closes the workbook. The static methods each run one SQL statement through DB.getData
 * and stream its result set into a new workbook or CSV file in a single call, returning false if
 * reading or saving failed. The static CELLSTYLE_BOLD is shared by writeExcelHeaders and
 * writeReportFront, so it must come from the workbook being written before either is called.
 */
package cn.fendalix;

import cn.DB;
import cn.Log;
import cn.Memory;
import cn.Translator;
import cn.Utils;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Instance methods other than the constructor and createCellStyle write to activeSheet, so
 * addSheet has to be called before any of them.
 */
public class Spreadsheet {
    /**
     * Row count limit of the .xlsx format; writeRow compares currentRow against it and reports
     * when the sheet is full.
     */
    public static final int MAX_ROWS = 1048576;

    private final XSSFWorkbook workbook;
    private final XSSFFont boldFont;
    private final CellStyle boldStyle;
    private final Translator translator;
    private XSSFSheet activeSheet;
    /**
     * Zero-based index of the last row written on the active sheet; 0 is the header row, and the
     * append methods pre-increment it, so the first data row lands on index 1.
     */
    private int currentRow=0;

    /**
     * CELLSTYLE_BOLD is static, so each new instance, and each static ExcelFromStatement call,
     * replaces it with a style owned by its own workbook; the static helpers that read it use
     * whichever workbook set it last. An instance keeps its own bold style in boldStyle and sets it
     * again before writing headers; the other two styles belong to the instance.
     */
    public Spreadsheet(Translator translator) {
        this.translator = translator;
        workbook = new XSSFWorkbook();
        boldFont = workbook.createFont();
        boldFont.setBold(true);

        CELLSTYLE_BOLD = workbook.createCellStyle();
        CELLSTYLE_BOLD.setFont(boldFont);
        boldStyle = CELLSTYLE_BOLD;

        CELLSTYLE_VERTICAL = workbook.createCellStyle();
        CELLSTYLE_VERTICAL.setFont(boldFont);
        // A rotation of 90 turns the text to read upwards; writeRowVertically applies this style
        // to every column from index 2 on.
        CELLSTYLE_VERTICAL.setRotation((short) 90);
        CELLSTYLE_VERTICAL.setVerticalAlignment(VerticalAlignment.BOTTOM);
        CELLSTYLE_VERTICAL.setAlignment(HorizontalAlignment.CENTER);

        // Bold and centred; writeRowSpan applies it to the first cell of each span, which is the
        // cell a merged region displays.
        CELLSTYLE_HORISONTAL = workbook.createCellStyle();
        CELLSTYLE_HORISONTAL.setFont(boldFont);
        CELLSTYLE_HORISONTAL.setAlignment(HorizontalAlignment.CENTER);

    }

    /**
     * The title goes through the translator first. currentRow is not reset here, only in
     * writeHeaders, so rows written to a new sheet without headers continue from the previous
     * sheet's index.
     */
    public XSSFSheet addSheet(String title) {
        activeSheet = workbook.createSheet(translator.getText(title));
        return activeSheet;
    }

    public void writeHeaders(String[] headers) {
        String[] translatedHeaders = new String[headers.length];
        int i = 0;
        for (String header : headers) {
            translatedHeaders[i++] = translator.getText(header);
        }
        // Headers always go on row 0, and resetting the counter here makes the next writeRow
        // create row 1.
        currentRow=0;
        CELLSTYLE_BOLD = boldStyle;
        writeExcelHeaders(translatedHeaders,activeSheet);
    }

    /**
     * Appends one row after currentRow and returns whether another row may follow; callers stop
     * writing once it returns false. Example: with currentRow at 5, the row is created at index 6
     * and true is returned.
     */
    public boolean writeRow(String[] rowData) {
        if(currentRow <=MAX_ROWS) {
            XSSFRow row = activeSheet.createRow(++currentRow);
            XSSFCell cell = null;
            for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++) {
                String content = rowData[columnIndex];
                cell = row.createCell(columnIndex);
                // Numbers become number cells; values with a leading zero stay text, as in
                // csvToExcel.
                if (Utils.isNumeric(content) && (content.length() == 1 || content.charAt(0) != '0')) {
                    // Example: "0" and "42" are stored as numbers 0.0 and 42.0, while "042" fails
                    // the leading-zero test and is stored as the text 042.
                    double d = Double.parseDouble(content);
                    cell.setCellValue(d);
                } else {
                    cell.setCellValue(content);
                }
            }
            return currentRow<MAX_ROWS;
        }
        return false;
    }
    /**
     * Appends a row with every cell in this instance's bold style. Unlike writeRow there is no
     * leading-zero check and no row-limit result, so numeric text such as 007 that Utils.isNumeric
     * accepts is stored as the number 7.
     */
    public void writeRowBold(String[] rowData) {
        XSSFRow row = activeSheet.createRow(++currentRow);
        XSSFCell cell = null;
        for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++) {
            String content = rowData[columnIndex];
            cell = row.createCell(columnIndex);
            cell.setCellStyle(boldStyle);
            if (Utils.isNumeric(content)) {
                double d = Double.parseDouble(content);
                cell.setCellValue(d);
            } else {
                cell.setCellValue(content);
            }
        }
    }

    /**
     * Rotated bold style owned by this instance and created in the constructor.
     */
    private CellStyle CELLSTYLE_VERTICAL = null;
    /**
     * Appends a row in which columns 0 and 1 are bold and upright, and every later column uses the
     * rotated style; values are typed as number or text the same way as writeRowBold.
     */
    public void writeRowVertically(String[] rowData) {
        XSSFRow row = activeSheet.createRow(++currentRow);
        XSSFCell cell = null;
        for (int columnIndex = 0; columnIndex < rowData.length; columnIndex++) {
            String content = rowData[columnIndex];
            cell = row.createCell(columnIndex);
            if(columnIndex <2){
                cell.setCellStyle(boldStyle);
            }else{
                cell.setCellStyle(CELLSTYLE_VERTICAL);
            }
            if (Utils.isNumeric(content)) {
                double d = Double.parseDouble(content);
                cell.setCellValue(d);
            } else {
                cell.setCellValue(content);
            }
        }
    }

    public void addAutoFilter(int numberOfColumns) {
        Log.log("Adding Autofilter.");
        // The range runs from header row 0 to the last written row, with zero-based inclusive
        // columns. Example: headers plus 10 rows leave currentRow at 10, and 4 columns give rows 0
        // to 10 and columns 0 to 3, which is A1:D11.
        CellRangeAddress cra = new CellRangeAddress(0, currentRow, 0, numberOfColumns-1);
        activeSheet.setAutoFilter(cra);
    }
    /**
     * Parameters come column first, while CellRangeAddress takes rows first, so they are reordered
     * below; all four are zero-based and inclusive.
     */
    public void setAutoFilter(int firstColumnIndex, int firstRowIndex, int lastColumnIndex, int lastRowIndex){
        CellRangeAddress cra = new CellRangeAddress(firstRowIndex, lastRowIndex, firstColumnIndex, lastColumnIndex);
        activeSheet.setAutoFilter(cra);
    }

    /**
     * Centred bold style owned by this instance and created in the constructor.
     */
    private CellStyle CELLSTYLE_HORISONTAL = null;
    /**
     * Writes on the current row index without advancing it. Each entry takes columnSpan columns,
     * merged across when it is more than 1. For example, spans {A,1},{B,3},{C,2} put A in column
     * 0, B merged over columns 1 to 3, and C merged over columns 4 to 5.
     */
    public void writeRowSpan(SpanData[] spanData)
    {
        XSSFRow row = activeSheet.createRow(currentRow);
        XSSFCell cell =null;
        int columnIndex=0;
        for(int i=0;i<spanData.length;i ++)
        {
            SpanData sd = spanData[i];
            cell = row.createCell(columnIndex);
            cell.setCellValue(sd.text);

            // Only the first cell of a span gets a value and the style; the other columns of the
            // span stay empty and are covered by the merged region.
            cell.setCellStyle(CELLSTYLE_HORISONTAL);

            // A span of 1 needs no merge, and a merged region of a single cell is not added.
            if(sd.columnSpan>1)
            {
                CellRangeAddress cra = new CellRangeAddress(currentRow, currentRow, columnIndex, columnIndex+sd.columnSpan-1);
                activeSheet.addMergedRegion(cra);
            }
            // The next entry starts right after this span. A span of 0 leaves the index unchanged,
            // so the next entry is written to the same column.
            columnIndex+=sd.columnSpan;
        }
    }

    /**
     * Writes the workbook to filename and then closes it, so this instance cannot write further
     * after saving. Errors are logged and not thrown, and nothing tells the caller whether the
     * file was written.
     */
    public void save(String filename) {
        Log.log("Spreadsheet start saving to " + filename);
        try {
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        } catch (Exception e) {
            Log.log("Spreadsheet Save FAILED!");
            Log.logException(e);
        }
    }

    public XSSFSheet getActiveSheet() {
        return activeSheet;
    }
    /**
     * Zero-based index of the last row written; it is 0 right after writeHeaders.
     */
    public int getCurrentRowIndex()
    {
        return currentRow;
    }
    /**
     * Styles belong to the workbook that created them, so a style for this instance's cells has to
     * come from here.
     */
    public CellStyle createCellStyle()
    {
        return workbook.createCellStyle();
    }
    /** Gets ready to create report
     *
     * @param filename
     * @param statement
     * @return true if all was successful
     */
    public static boolean CSVFromStatement(String filename, String statement) {
        boolean success = true;

        // The writer is opened before the query runs, so an unusable filename returns false
        // without touching the database.
        FileWriter myWriter = null;
        try {
            myWriter = new FileWriter(filename);
        } catch (Exception e) {
            Log.log("CSVFromStatement failed to open writer.");
            Log.logException(e);
            return false;
        }

        ResultSet rs = DB.getData(statement);
        ResultSetMetaData rsmd;
        try {
            rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            // One array is reused for the header and every record; each pass overwrites all
            // columnCount entries, so no value carries over from the previous row.
            String[] line = new String[columnCount];

            for (int i = 0; i < columnCount; i++) {
                // JDBC columns are numbered from 1, while the array is numbered from 0; a null
                // label becomes an empty field.
                String header = rsmd.getColumnLabel(i + 1);
                line[i] = header == null ? "" : header;
            }
            // A failed header or record write is only logged and the loop goes on; it does not
            // change the returned value, which turns false only when reading the result set or
            // closing the file fails.
            try {
                boolean headercheck = writeCSVLine(line, myWriter);
                if (!headercheck) {
                    Log.log("writeCSVLine header check returned false. " + String.join("\t", line));
                }
            } catch (Exception e) {
                Log.log("CSVFromStatement: writing to file failed headers: " + String.join("\t", line));
                Log.logException(e);
            }

            Log.log("CSVFromStatement: Headers done: " + String.join("\t", line));


            while (rs.next()) {
                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    String data = rs.getString(columnIndex + 1);
                    // SQL NULL is written as an empty field rather than the text null.
                    line[columnIndex] = data == null ? "" : data;
                }
                try {
                    boolean check = writeCSVLine(line, myWriter);
                    if (!check) {
                        Log.log("CSVFromStatement: writeCSVLine check returned false.");
                    }
                } catch (Exception e) {
                    Log.log("CSVFromStatement: writing to file failed! Failed data: " + String.join("\t", line));
                    Log.logException(e);
                }
            }

            Log.log("CSVFromStatement: Data done.");

            rs.close();
        } catch (Exception e) {
            Log.log("ResultSet next failed in CSVFromStatement!");
            Log.logException(e);
            success = false;
        }
        Log.log("Closing file "+ filename);
        // The writer is closed even after a read failure, so whatever lines were already written
        // stay in the file.
        try {
            myWriter.close();
        } catch (Exception e) {
            Log.log("Save failed in CSVFromStatement!");
            Log.logException(e);
            success = false;
        }
        return success;
    }

    /**
     * Shared bold style read by writeExcelHeaders and writeReportFront; the constructor,
     * writeHeaders and each static Excel export assign it.
     */
    private static CellStyle CELLSTYLE_BOLD = null;
    /**
     * Gets a report done if data source is a SQL statement
     *
     * @param filename
     * @param statement
     * @param sheetTitle
     * @param translator
     * @param params the values of the statement's placeholders, in order
     * @return true if all was successful
     */
    public static boolean ExcelFromStatement(String filename, String statement, String sheetTitle, Translator translator, String... params) {
        boolean success = true;
        XSSFCell cell = null;
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);

        // Must be set from this method's own workbook before writeExcelHeaders runs, because that
        // method applies whichever style this field holds.
        CELLSTYLE_BOLD=workbook.createCellStyle();
        CELLSTYLE_BOLD.setFont(boldFont);

        XSSFSheet sheet = workbook.createSheet(sheetTitle);
        Log.log(Memory.statement("ExcelFromStatement: Workbook started."));

        // The params are handed to DB.getData together with the statement.
        ResultSet rs = DB.getData(statement, params);
        ResultSetMetaData rsmd;
        try {
            rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String[] headers = new String[columnCount];

            for (int i = 0; i < columnCount; i++) {
                // Column labels pass through the translator, so the sheet shows translated headers
                // while the query keeps its own names.
                headers[i] = translator.getText(rsmd.getColumnLabel(i + 1));
            }

            writeExcelHeaders(headers,sheet);

            Log.log(Memory.statement("ExcelFromStatement: Headers done."));

            while (rs.next()) {
                // getRow is the result set's 1-based position, so the first record goes to sheet
                // row 1, under the header row 0.
                XSSFRow row = sheet.createRow(rs.getRow());

                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    String content  = rs.getString(columnIndex + 1);
                    cell = row.createCell(columnIndex);

                    // Unlike writeRow there is no leading-zero check here, so numeric text with
                    // leading zeros that Utils.isNumeric accepts loses them.
                    if (Utils.isNumeric(content)) {
                        double d = Double.parseDouble(content);
                        cell.setCellValue(d);
                    } else {
                        cell.setCellValue(content);
                    }
                }
            }

            Log.log(Memory.statement("ExcelFromStatement: Data done."));

            rs.close();

            // cell stays null when the query returned no records, so an empty result gets headers
            // only, with no filter, sizing or frozen row.
            if (cell != null) {
                Log.log(Memory.statement("Adding Autofilter."));

                // The last cell created sits in the last record's row and the last column, so the
                // range covers headers and all data. Example: 3 columns and 5 records give rows 0
                // to 5 and columns 0 to 2, which is A1:C6.
                CellRangeAddress cra = new CellRangeAddress(0, cell.getRowIndex(), 0, cell.getColumnIndex());
                sheet.setAutoFilter(cra);

                Log.log(Memory.statement("Autofilter added."));

                for (int column = 0; column < headers.length; column++) {
                    sheet.autoSizeColumn(column);
                }

                Log.log(Memory.statement("Columns autosized."));
                Log.log(Memory.statement("1st row freeze."));
                // Freezes the header row so it stays visible while scrolling; no columns are
                // frozen.
                sheet.createFreezePane(0, 1);
            }
        } catch (Exception e) {
            Log.log("ResultSet next failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }
        Log.log(Memory.statement("Starting to saving to " + filename));
        try {
            // Saving runs even after a read failure, so a partly filled workbook is still written
            // and the method returns false.
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        } catch (Exception e) {
            Log.log("Save failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }
        return success;
    }

    /**
     * Same steps as the overload above, but the statement runs without params and the column
     * labels are used untranslated.
     */
    public static boolean ExcelFromStatement(String filename, String statement, String sheetTitle) {
        boolean success = true;
        XSSFCell cell=null;
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);

        CELLSTYLE_BOLD=workbook.createCellStyle();
        CELLSTYLE_BOLD.setFont(boldFont);

        XSSFSheet sheet = workbook.createSheet(sheetTitle);
        Log.log(Memory.statement("ExcelFromStatement: Workbook started."));

        ResultSet rs = DB.getData(statement);
        ResultSetMetaData rsmd;
        try {
            rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String[] headers = new String[columnCount];

            for (int i = 0; i < columnCount; i++) {
                headers[i] = rsmd.getColumnLabel(i + 1);
            }

            writeExcelHeaders(headers,sheet);

            Log.log(Memory.statement("ExcelFromStatement: Headers done."));

            while (rs.next()) {
                XSSFRow row = sheet.createRow(rs.getRow());

                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    String content  = rs.getString(columnIndex + 1);
                    cell = row.createCell(columnIndex);
                    if (Utils.isNumeric(content)) {
                        double d = Double.parseDouble(content);
                        cell.setCellValue(d);
                    } else {
                        cell.setCellValue(content);
                    }
                }
            }

            Log.log(Memory.statement("ExcelFromStatement: Data done."));

            rs.close();

            if (cell != null) {
                Log.log(Memory.statement("Adding Autofilter."));

                CellRangeAddress cra = new CellRangeAddress(0, cell.getRowIndex(), 0, cell.getColumnIndex());
                sheet.setAutoFilter(cra);

                Log.log(Memory.statement("Autofilter added."));

                for (int column = 0; column < headers.length; column++) {
                    sheet.autoSizeColumn(column);
                }

                Log.log(Memory.statement("Columns autosized."));
                Log.log(Memory.statement("1st row freeze."));
                sheet.createFreezePane(0, 1);
            }
        } catch (Exception e) {
            Log.log("ResultSet next failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }
        Log.log(Memory.statement("Starting to saving to " + filename));
        try {
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        } catch (Exception e) {
            Log.log("Save failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }

        return success;
    }

    /**
     * Like ExcelFromStatement, but includes a front page and different sheet titles
     *
     * @param filename
     * @param statement
     * @param frontPage
     * @param sheetTitle
     * @param frontTitle
     * @return true if all was successful
     */
    public static boolean ExcelFromStatementNew(String filename, String statement, String[] frontPage, String sheetTitle, String frontTitle) {
        // The front sheet is created first, so it is the first tab of the workbook. Unlike
        // ExcelFromStatement, the data sheet gets no frozen header row.
        boolean success = true;
        XSSFCell cell=null;
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);

        CELLSTYLE_BOLD=workbook.createCellStyle();
        CELLSTYLE_BOLD.setFont(boldFont);

        XSSFSheet sheetFront = workbook.createSheet(frontTitle);
        Log.log(Memory.statement("ExcelFromStatementNew: creating front page"));
        // writeReportFront bolds its first row with CELLSTYLE_BOLD, which is why the style is
        // assigned just above.
        writeReportFront(frontPage,sheetFront);

        XSSFSheet sheet = workbook.createSheet(sheetTitle);
        Log.log(Memory.statement("ExcelFromStatement: Workbook started."));

        ResultSet rs = DB.getData(statement);
        ResultSetMetaData rsmd;
        try {
            rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            String[] headers = new String[columnCount];

            for (int i = 0; i < columnCount; i++) {
                headers[i] = rsmd.getColumnLabel(i + 1);
            }

            writeExcelHeaders(headers,sheet);

            Log.log(Memory.statement("ExcelFromStatement: Headers done."));

            while (rs.next()) {
                XSSFRow row = sheet.createRow(rs.getRow());

                for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                    String content  = rs.getString(columnIndex + 1);
                    cell = row.createCell(columnIndex);
                    if (Utils.isNumeric(content)) {
                        double d = Double.parseDouble(content);
                        cell.setCellValue(d);
                    } else {
                        cell.setCellValue(content);
                    }
                }
            }

            Log.log(Memory.statement("ExcelFromStatement: Data done."));

            rs.close();

            if (cell != null) {
                Log.log(Memory.statement("Adding Autofilter."));

                CellRangeAddress cra = new CellRangeAddress(0, cell.getRowIndex(), 0, cell.getColumnIndex());
                sheet.setAutoFilter(cra);

                Log.log(Memory.statement("Autofilter added."));

                for (int column = 0; column < headers.length; column++) {
                    sheet.autoSizeColumn(column);
                }

                Log.log(Memory.statement("Columns autosized."));
            }
        } catch (Exception e) {
            Log.log("ResultSet next failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }
        Log.log(Memory.statement("Starting to saving to " + filename));
        try {
            FileOutputStream fileOut = new FileOutputStream(filename);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        } catch (Exception e) {
            Log.log("Save failed in ExcelFromStatement!");
            Log.logException(e);
            success = false;
        }

        return success;
    }
    /**
     * Each entry is split on semicolons into a label for column 0 and a value for column 1, one
     * sheet row per entry starting at row 0, and row 0 is bold. Example: Owner;Sales puts Owner in
     * A and Sales in B. Parts after the second are ignored, and an entry without a semicolon
     * leaves column 1 as an empty cell.
     */
    public static void writeReportFront(String[] data, XSSFSheet sheet)
    {
        XSSFCell cell = null;
        for(int line=0;line<data.length;line++) {
            String[] parts = data[line].split(";");
            XSSFRow row = sheet.createRow(line);
            if(line==0)row.setRowStyle(CELLSTYLE_BOLD);

            cell = row.createCell(0);
            if(line==0)cell.setCellStyle(CELLSTYLE_BOLD);
            cell.setCellValue(parts[0]);
            // Both columns are autosized again after every line, so their final widths fit the
            // widest text written.
            sheet.autoSizeColumn(0);
            cell= row.createCell(1);
            if(line==0)cell.setCellStyle(CELLSTYLE_BOLD);
            if(parts.length>1)cell.setCellValue(parts[1]);
            sheet.autoSizeColumn(1);
            if(parts.length>1)Log.log("Wrote line "+parts[0]+" - "+parts[1]);

        }

        Log.log("wrote "+data.length+" Excel front lines");
    }
    /**
     * Writes the labels on row 0 with the shared bold style, which the caller must have taken from
     * the same workbook as this sheet. Each column is autosized to its header here, before any
     * data is written.
     */
    public static void writeExcelHeaders(String[] headers,XSSFSheet sheet) {
        XSSFRow row = sheet.createRow(0);
        row.setRowStyle(CELLSTYLE_BOLD);
        XSSFCell cell = null;
        for(int column=0;column<headers.length;column++) {
            cell = row.createCell(column);
            cell.setCellStyle(CELLSTYLE_BOLD);
            cell.setCellValue(headers[column]);
            sheet.autoSizeColumn(column);
            Log.log("Wrote header "+headers[column]+" in column "+column);
        }
        Log.log("Set "+headers.length+" Excel column headers.");
    }
    /**
     * Every field is escaped and followed by a semicolon, including the last one, and the line
     * ends with the platform separator. Example: fields a and b;c give a;"b;c"; followed by the
     * line break. A write failure is logged and reported as false rather than thrown.
     */
    public static boolean writeCSVLine(String[] data,FileWriter fileWriter)
    {
        boolean success=true;
        String line="";
        for(String field : data)
        {
            line = line + escapeSpecialCharacters(field)+";";
        }
        line+= System.lineSeparator();

        try {
            fileWriter.write(line);
        } catch (Exception e) {
            Log.log("writeCSVLine: fileWriter failed.");
            Log.logException(e);
            success=false;
        }
        return success;
    }
    private static String escapeSpecialCharacters(String data) {
        // \R matches any line break, including a \r\n pair as one, so each break becomes a single
        // space and a record stays on one CSV line.
        String escapedData = data.replaceAll("\\R", " ");
        escapedData =escapedData.replaceAll("\\n"," ");
        // Fields holding the separator or a quote character are wrapped in double quotes, with
        // inner double quotes doubled. Example: say "hi" becomes "say ""hi""", and O'Neil becomes
        // "O'Neil".
        if (escapedData.contains(";") || escapedData.contains("\"") || escapedData.contains("'")) {
            escapedData = "\"" + escapedData.replace("\"", "\"\"") + "\"";
        }

        return escapedData;
    }
    /**
     * Autosizes the first numberOfColumns columns of the active sheet, then caps each width at
     * 12000. POI measures widths in 1/256 of a character, so the cap is about 46 characters.
     */
    public void autoSizeAllColumns(int numberOfColumns)
    {
        for(int i=0;i<numberOfColumns;i++)
        {
            activeSheet.autoSizeColumn(i);
            int columnWidth=activeSheet.getColumnWidth(i);
            if(columnWidth>12000)
            {
                activeSheet.setColumnWidth(i,12000);
            }
        }
    }
}
