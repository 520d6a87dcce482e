/*
 * Converts one or more semicolon-separated CSV files into sheets of a single .xlsx workbook and
 * deletes each CSV afterwards. main reads the arguments as (file, sheet name) pairs from args[1],
 * creates a shared bold style, and calls convertToSheet for each pair. convertToSheet streams the
 * file character by character, splitting cells on ';' and rows on line breaks unless inside
 * quotes, and hands each cell to writeCellContent. The style and the current cell live in static
 * fields, so boldstyle must be set before any conversion runs. Sheets stop early on low memory or
 * at the row limit, and main reports this through its exit code.
 */
import cn.Arguments;
import cn.Log;
import cn.Memory;
import cn.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class csvToExcel {
    /**
     * Bold style for the header row and the notice rows; it is created in main from the same
     * workbook, since a POI cell style belongs to one workbook.
     */
    private static CellStyle boldstyle = null;
    /** Set when an input CSV could not be read; that CSV is kept and the exit code is 1. */
    private static boolean readFailed = false;
    
    public static void main(String[] args) {       
        
        Arguments.handle(args);
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        // With at most three arguments the output is named after args[1], otherwise after args[3],
        // the second CSV; e.g. args x, a.csv, S1, b.csv, S2 give b.xlsx in the folder of b.csv.
        String filenamecsv = (args.length <=3 ) ? args[1] : args[3];       
        // Made absolute, so a bare file name has the current folder as its parent.
        Path p = Paths.get(filenamecsv).toAbsolutePath();
        if(p.getParent() == null){
            Log.log("Something went horribly wrong. " + p.toString());
        }
        String folder = p.getParent().toString();
        String filename = p.getFileName().toString();        
        String filenamexlsx = folder + File.separator + filename.substring(0, filename.lastIndexOf('.')) + ".xlsx";
        
        XSSFWorkbook workbook = new XSSFWorkbook();
        XSSFFont boldFont = workbook.createFont();
        boldFont.setBold(true);
        boldstyle = workbook.createCellStyle();
        boldstyle.setFont(boldFont);
        
        boolean partial = false;
        // From args[1].
        for(int i = 1 ; i < args.length ; i++){
            // i advances twice per pass, so each pass takes one file name and the sheet name after
            // it.
            filenamecsv = args[i++];
            String sheetName = args[i];
            Log.log("Putting " + filenamecsv + " into sheet " + sheetName);
            XSSFSheet sheet = workbook.createSheet(sheetName);            
            // i now points at the sheet name: with at most three arguments the only sheet (i == 2)
            // gets a filter; with more, the first sheet (i == 2) gets none and every later one (i
            // = 4, 6, ...) does.
            boolean addFilter = ((args.length <= 3 && i == 2) || i >= 3);
            // partial is OR-ed after the call, so every sheet is still converted once one of them
            // has been cut short.
            partial = convertToSheet(filenamecsv, sheet, addFilter) || partial;
            try {
                // Each source CSV is deleted after conversion, whether or not it was cut short,
                // unless one could not be read.
                if(readFailed){
                    // readFailed is never reset, so once one CSV fails, every later CSV is kept
                    // too.
                    Log.log("Keeping file '" + filenamecsv + "'");
                }else if(Files.deleteIfExists(Paths.get(filenamecsv))){
                    Log.log("Deleted file '" + filenamecsv + "'");
                }else{
                    Log.log("Failed to delete file '" + filenamecsv + "'");
                }                
            } catch (Exception e) {
                Log.log("Failed to delete file '" + filenamecsv + "'");
                Log.logException(e);
            }
            
            
        }
        // Runs before writing, because XSSFWorkbook holds the whole workbook in memory until
        // write.
        Memory.garbageCollector();
        Log.log(Memory.statement("Starting to saving to " + filenamexlsx));        
        // Write the output to a file        
        try{
            // Any failure while writing exits with 1 at once, skipping Log.close and the
            // readFailed and partial checks below.
            FileOutputStream fileOut = new FileOutputStream(filenamexlsx);
            workbook.write(fileOut);
            fileOut.close();
            workbook.close();
        }catch(Exception e){
            Log.log("Trouble saving file " + filenamexlsx);
            Log.logException(e);
            System.exit(1);
        }
                
        Log.log(Memory.statement("Save complete"));
        Log.close();
        // Exit code 2 signals a complete file with at least one truncated sheet; 1 means the save
        // failed or an input CSV could not be read.
        if(readFailed) System.exit(1);
        if(partial) System.exit(2); // Indicate partial reports.
    }
    
    /**
     * Fills sheet from one CSV and returns true if rows were left out; row 0 is created bold up
     * front, so the first line becomes the header, and each later line break opens the next row.
     */
    private static boolean convertToSheet(String filenamecsv, XSSFSheet sheet, boolean addFilter){
        // Two below the xlsx limit of 1048576 rows: the loop creates rows up to index 1048573,
        // which leaves room for the notice row at 1048574.
        final int MAX_ROWS = 1048574;
        // Checked before the first character and again after each one, so low memory can end the
        // loop at any character.
        boolean memOK = Memory.ok4Analysis();
        boolean excelHasSpace = true;
        
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Log.log(filenamecsv + " startet at: " + sdf.format(cal.getTime()));
        
        int rowCount = 0;                     

        try{
            BufferedReader buffReader = Files.newBufferedReader(
                Paths.get(filenamecsv), StandardCharsets.UTF_8
            );
            
            // Create header row and style
            boolean setColumns = true;           
            XSSFRow row = sheet.createRow(rowCount++);
            row.setRowStyle(boldstyle);

            // Autofilter and autosize run early, at row 15, from the first rows; logInterval then
            // becomes 100000 so only progress is logged afterwards.
            int logInterval = 15;
            int columnCount = 0;
            int columnMax = 0;

            StringBuilder cellContent = new StringBuilder();
            
            char currentChar;
            // Every '"' toggles this and is itself never stored, so "a;b" gives the single cell
            // a;b and a doubled quote adds nothing.
            boolean enclosed = false;

            while(buffReader.ready() && memOK && excelHasSpace){
                // The read int is cast straight to char, so the loop relies on ready() rather than
                // -1 to stop.
                currentChar = (char) buffReader.read();
                switch (currentChar) {
                    case '"':
                        enclosed = !enclosed;
                        break;
                    case ';':
                        if(!enclosed){
                            writeCellContent(row, columnCount, cellContent.toString());
                            columnCount++;
                            cellContent.delete(0, cellContent.length());
                        }else{
                            cellContent.append(currentChar);
                        }
                        break;
                    // A line break inside quotes stays in the cell; outside quotes it closes the
                    // last cell and, below MAX_ROWS, opens a new row.
                    case '\n':
                    case '\r':
                        if(!enclosed){
                            writeCellContent(row, columnCount, cellContent.toString());
                            columnCount++;
                            cellContent.delete(0, cellContent.length());
                            // Below MAX_ROWS a new row is made; at the limit a bold notice row is
                            // added instead, and excelHasSpace ends the loop.
                            if(rowCount < MAX_ROWS){
                                row = sheet.createRow(rowCount++);
                                if(rowCount % logInterval == 0){
                                    Log.log(Memory.statement("Converted " + rowCount + " lines."));
                                    if(setColumns){                                
                                        if(addFilter){
                                            Log.log("Adding autofilter.");
                                            // Covers only the rows read so far; the filter set
                                            // after the loop replaces it with one over all rows.
                                            CellRangeAddress cra = new CellRangeAddress(0, rowCount, 0, columnMax);
                                            sheet.setAutoFilter(cra);
                                        }

                                        Log.log("Adding autosize.");
                                        for(int i = 0 ; i <= columnMax ; i++)
                                            sheet.autoSizeColumn(i);
                                        setColumns = false;
                                        logInterval = 100000;
                                    }
                                }
                                // columnMax follows the widest line as its cell count minus two: a
                                // line of five cells sets it to 3, and lines of up to two cells
                                // never change it.
                                if(columnMax < columnCount - 2 && ( columnCount - 2 > 0))
                                    columnMax = columnCount - 2;
                                // Reset only when a new row was made; past the limit the loop ends
                                // anyway.
                                columnCount = 0;
                            }else{         
                                Log.log(Memory.statement("Conversion stopped due to excel row limitations."));
                                row = sheet.createRow(rowCount++);
                                row.setRowStyle(boldstyle);
                                // cell is the static field shared with writeCellContent; the
                                // notice goes in the second column.
                                cell = row.createCell(1);
                                cell.setCellValue("Excel file stopped due to excel row limitations. Use CSV format if more rows are needed.");
                                    excelHasSpace = false;
                            }
                        }else{
                            cellContent.append(currentChar);
                        }
                        break;
                    default:
                        cellContent.append(currentChar);
                        break;
                }
                memOK = Memory.ok4Analysis();
            }        
            // A last line without a line break still holds its last field.
            if(cellContent.length() > 0)
                writeCellContent(row, columnCount, cellContent.toString());
            // rowCount counts every row created, including the header and the empty row opened by
            // a trailing line break.
            Log.log(Memory.statement("Converted " + rowCount + " lines."));
            buffReader.close();

            // The memory notice is added only after the reader is closed, as a new row below the
            // last one.
            if(!memOK){
                Log.log(Memory.statement("Conversion stopped due to memory limitations."));
                row = sheet.createRow(rowCount++);
                row.setRowStyle(boldstyle);
                cell = row.createCell(1);
                cell.setCellValue("Excel file stopped due to memory limitations. Select fewer detail columns or use CSV format if all rows are needed.");
            }
            
            // Filtered sheets get a frozen header but no final autosize, so they are sized only
            // from the row-15 pass, if the file got that far; unfiltered sheets are autosized here
            // over columns 0 to columnMax.
            if(addFilter){
                Log.log("Adding autofilter.");
                CellRangeAddress cra = new CellRangeAddress(0, rowCount, 0, columnMax);
                sheet.setAutoFilter(cra);
                Log.log("Autofilter added.");

                Log.log("Freezing top row.");
                sheet.createFreezePane(0, 1);
                Log.log("Top row freezed.");
            }else{     
                Log.log("Autosize columns.");
                for(int i = 0 ; i <= columnMax ; i++)
                    sheet.autoSizeColumn(i);
            }
        }catch(Exception e){
            Log.log("COULD NOT READ FILE!!! " + filenamecsv);
            Log.logException(e);
            // Sets the shared flag rather than returning true, so main keeps this CSV and exits
            // with 1; the sheet keeps whatever rows were already written.
            readFailed = true;
        }
        // True means this sheet was truncated; a read exception sets readFailed instead.
        return (!memOK || !excelHasSpace);
    }
        
    private static final char ZEROCHAR = "0".charAt(0);
    /**
     * Last cell written, shared by writeCellContent and the notice rows in convertToSheet.
     */
    private static XSSFCell cell;
        
    /**
     * Writes one CSV field into column columnCount of row: text with a leading zero stays text,
     * numeric text becomes a number, and anything else is text capped at the cell length limit.
     */
    private static void writeCellContent(XSSFRow row, int columnCount, String content){
        cell = row.createCell(columnCount);
        // Cells of row 0, the header, are made bold.
        if(row.getRowNum() == 0) cell.setCellStyle(boldstyle);
        if(content.length() > 0){
            // Keeps leading zeros, e.g. 0042 stays the string 0042 rather than the number 42; a
            // lone 0 falls through to the numeric branch.
            if(content.charAt(0) == ZEROCHAR && content.length() > 1 && content.length() < 32767){
                cell.setCellValue(content);
            }else if(Utils.isNumeric(content)){
                // Utils.isNumeric decides the branch, and parseDouble then turns e.g. "12.5" into
                // 12.5.
                double d = Double.parseDouble(content);
                cell.setCellValue(d);
            }else{                        
                if(content.length() >= 32767){ // Hard limit of Excel.
                    content = content.substring(0, 32766);
                }
                cell.setCellValue(content);
            }
        }else{
            // An empty field still gets a cell, holding an empty string.
            cell.setCellValue("");
        }    
    }
}
