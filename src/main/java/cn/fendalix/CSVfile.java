/*
 * Writes semicolon-separated report lines to one file under the configured report path, and can
 * zip a finished CSV. Callers pass either raw cell values to writeUnformattedLine, which quotes
 * them through CSVline, or a ready line to writeFormattedLine. writeFormattedLine checks a byte
 * budget or a row cap, appends through writeDirectlyToFile, and latches continueWriting to false
 * once a check or a write fails. All instances add their write time to one static counter, which
 * close logs. compressToZipFile is static and takes a path, so it works on a file after its writer
 * is closed.
 */
package cn.fendalix;

import cn.Config;
import cn.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CSVfile {
	/**
	 * Once false it stays false: every later write call is refused and returns false.
	 */
	private boolean continueWriting = true; //true as long as we are writing to the file

	private final BufferedWriter output;
	private final String filename;
	private int lineCount = 0;
	/**
	 * Running total of content.length() for every line passed to writeFormattedLine, counted in
	 * chars rather than encoded bytes.
	 */
	private long filesize = 0;

	private final boolean setExcelLineLimit;
	private final long csvFileSizeLimit;

	/**
	 * The writer is opened before the limit fields are set; if opening fails, output stays null
	 * and each write reports false.
	 */
	public CSVfile(String filename, boolean setExcelLineLimit) {
		this.filename = Config.getReportPath() + filename;
		output = getWriter();
		
		this.setExcelLineLimit = setExcelLineLimit;
		this.csvFileSizeLimit = Config.getCSVlimit();
		Log.log("Created CSV file '" + filename + "' with " + csvFileSizeLimit + "B size limit.");
	}
	
	private BufferedWriter getWriter() {
		Path path = Paths.get(filename);
		try {
			return Files.newBufferedWriter(path, StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.log("CSVfile constructor FAILED! " + filename);
			Log.logException(e);
			return null;
		}
	}

	public void close() {
		Log.log("timeSpentWritingToFile: " + CSVfile.timeSpentWritingToFile + " ms.");
		Log.log("Closing file " + filename + ". Size " + filesize + " / " + csvFileSizeLimit + ".");
		
		try {
		    output.close();
		} catch (IOException e) {
		    Log.log("CSVfile closing file FAILED! " + filename);
		    Log.logException(e);
		}
	}

	public String getFilename() {
		return filename;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	/**
	 * Quotes each value through CSVline.formatCSVcontent before joining, so raw cells cannot break
	 * the separator or line layout.
	 */
	public boolean writeUnformattedLine(String[] content) {
		String[] data = new String[content.length];
		for (int i = 0 ; i < content.length ; i++) {
			data[i] = CSVline.formatCSVcontent(content[i]);
		}
		return writeFormattedLine(CSVline.formatCSVline(data));
	}

	public boolean writeFormattedLine(String content) {
		if (continueWriting) {
			long start = System.currentTimeMillis();
			//Check if this string will bring us over the size limit, or over the Excel line limit.
			continueWriting = (this.setExcelLineLimit == false && csvFileSizeLimit > filesize + content.length())
					|| (this.setExcelLineLimit == true && lineCount <= Spreadsheet.MAX_ROWS); //1048577 Excel max number of lines including first line = column header line
			if (continueWriting) {
				continueWriting = writeDirectlyToFile(this, content);

				// The counters advance even when the append failed, but continueWriting is then
				// false, so no further line is taken.
				filesize += content.length();
				lineCount++;
			} else {
				Log.log("writeLine: " + filename + " has been set to not write any further. Either the file is full or an error happened during write.");
				Log.log("writeLine: " + filename + " has " + lineCount + " lines, sizing " + filesize + " of " + csvFileSizeLimit + "B.");
			}
			CSVfile.timeSpentWritingToFile += (System.currentTimeMillis() - start);
		} else {
			Log.log("addLine: " + filename + " has been set to not write any further. Either the file is full or an error happened during write.");
			Log.log("addLine: This method call should not have been made as method has already returned FALSE on last call.");
			continueWriting = false;
		}
		return continueWriting;
	}

	private static long timeSpentWritingToFile = 0;
	/**
	 * Any exception from the append, including one raised by a null writer, is logged and turned
	 * into a false result.
	 */
	public static boolean writeDirectlyToFile(CSVfile csvFile, String data) {
		boolean success = true;
		try {
			csvFile.output.append(data);
		} catch (Exception e) {
			Log.log("CSVfile writeLinePreprocessed FAILED to write data to file " + csvFile.filename);
			Log.logException(e);
			success = false;
		}
		return success;
	}

	public static String compressToZipFile(String csvFilename) {
		// The name must contain ".csv"; the zip name replaces everything from the last ".csv" on,
		// so "r.csv" becomes "r.zip".
		int index = csvFilename.lastIndexOf(".csv");
		String name = csvFilename.substring(0, index);
		String zipfilename = name + ".zip";

		File csvFile = new File(csvFilename);
		try {
			Log.log("Creating file '" + zipfilename + "'.");
			FileOutputStream fout = new FileOutputStream(zipfilename);
			ZipOutputStream zout = new ZipOutputStream(fout);

			zout.setLevel(9); //Compression level. Max is 9. 0 is none.

			// Only the base name goes into the entry, so the archive holds no directory path.
			ZipEntry ze = new ZipEntry(csvFile.getName());
			ze.setMethod(ZipOutputStream.DEFLATED);
			zout.putNextEntry(ze);

			FileInputStream csvData = new FileInputStream(csvFile);
			csvData.transferTo(zout);
			csvData.close();
			zout.closeEntry();
			zout.close();
		} catch (IOException e) {
			Log.log("cn.CSVfile was unable to create " + zipfilename);
			Log.logException(e);
			// The CSV is kept and its name returned when zipping failed.
			return csvFilename;
		}

		Log.log("Deleting file '" + csvFilename + "'.");
		// Reached only after the zip was written and closed; the original CSV is then removed and
		// the zip name is returned instead.
		csvFile.delete();

		return zipfilename;
	}
}
