/*
 * Tests that start the csvToExcel program as a separate JVM and read the workbook it writes with
 * Apache POI. Each test writes quoted, semicolon-separated CSV files into its own folder under
 * target and runs the converter. It then checks the exit code, whether the CSV files still exist,
 * and the sheet names, cell types, values and column widths.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

/** Job 4: csvToExcel logfile=L a.csv TitleA b.csv TitleB puts the CSV files into the sheets of b.xlsx. */
class CsvToExcelTest {

	@Test
	void csvFilesBecomeSheetsOfOneWorkbookWithNumbersAsNumbersAndLeadingZerosAsText() throws Exception {
		Path dir = Files.createDirectories(Path.of("target/csvToExcel"));
		// The row ends with a semicolon after its last cell; "12" must become a number and "007"
		// must stay text.
		Path a = Files.writeString(dir.resolve("a.csv"), "\"Name\";\"Count\";\"Code\";\n\"x\";\"12\";\"007\";\n");
		// The semicolon inside the quoted cell must not split it into two cells.
		Path b = Files.writeString(dir.resolve("b.csv"), "\"Id\";\"Text\";\n\"1\";\"semi;colon\";\n");

		// The relative classpath resolves against the test's own working directory, and ':' is the
		// Unix path separator.
		Process converter = new ProcessBuilder("java", "-cp", "target/classes:target/lib/*", "csvToExcel",
				"logfile=" + dir.resolve("csvToExcel.log"), a.toString(), "First", b.toString(), "Second").inheritIO().start();
		assertEquals(0, converter.waitFor());

		// A successful conversion removes every input CSV.
		assertFalse(Files.exists(a) || Files.exists(b));
		// The workbook is named after the last CSV given, so a.csv and b.csv end up in b.xlsx.
		try (Workbook workbook = WorkbookFactory.create(dir.resolve("b.xlsx").toFile())) {
			assertEquals(2, workbook.getNumberOfSheets());
			Sheet first = workbook.getSheet("First");
			assertEquals("Count", first.getRow(0).getCell(1).getStringCellValue());
			assertEquals(12, first.getRow(1).getCell(1).getNumericCellValue());
			// If "007" were stored as a number it would read back as 7, so the cell type is
			// checked as well as the text.
			assertEquals(CellType.STRING, first.getRow(1).getCell(2).getCellType());
			assertEquals("007", first.getRow(1).getCell(2).getStringCellValue());
			Sheet second = workbook.getSheet("Second");
			assertEquals(1, second.getRow(1).getCell(0).getNumericCellValue());
			assertEquals("semi;colon", second.getRow(1).getCell(1).getStringCellValue());
		}
	}

	/** Starts csvToExcel in the folder dir with these arguments after the log file; answers its exit code. */
	static int convert(Path dir, String... csvAndTitles) throws Exception {
		// The paths are absolute because the process runs in dir; the log file and bare CSV names
		// are resolved there.
		List<String> command = new ArrayList<>(List.of("java", "-cp", Path.of("target/classes").toAbsolutePath() + ":"
				+ Path.of("target/lib").toAbsolutePath() + "/*", "csvToExcel", "logfile=csvToExcel.log"));
		command.addAll(List.of(csvAndTitles));
		return new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor();
	}

	@Test
	void aBareFileNameWithALastLineWithoutLineBreakKeepsEveryCellAndSizesTheLastColumn() throws Exception {
		Path dir = Files.createDirectories(Path.of("target/csvToExcel/bare"));
		StringBuilder csv = new StringBuilder("\"Id\";\"Text\";\n");
		// Writes data rows 1 to 19 after the header.
		for (int i = 1; i < 20; i++) csv.append("\"" + i + "\";\"A text as long as a sentence\";\n");
		// The last row has neither a trailing semicolon nor a line break, so it becomes row index
		// 20.
		Files.writeString(dir.resolve("c.csv"), csv + "\"20\";\"last\"");

		assertEquals(0, convert(dir, "c.csv", "Only"));

		try (Workbook workbook = WorkbookFactory.create(dir.resolve("c.xlsx").toFile())) {
			Sheet sheet = workbook.getSheet("Only");
			assertEquals("last", sheet.getRow(20).getCell(1).getStringCellValue());
			// POI measures column widths in 1/256 of a character, so this requires more than 20
			// characters.
			assertTrue(sheet.getColumnWidth(1) > 20 * 256, "width " + sheet.getColumnWidth(1));
		}
	}

	@Test
	void aCsvThatCannotBeReadIsKeptAndTheConversionFails() throws Exception {
		Path dir = Files.createDirectories(Path.of("target/csvToExcel/latin1"));
		// In ISO-8859-1 the ü is the single byte 0xFC, which is not valid UTF-8.
		Path csv = Files.writeString(dir.resolve("d.csv"), "\"Name\";\n\"M\u00fcller\";\n", StandardCharsets.ISO_8859_1);

		assertEquals(1, convert(dir, csv.toAbsolutePath().toString(), "Data"));

		// A failed conversion leaves its input in place.
		assertTrue(Files.exists(csv));
	}
}
