/*
 * Produces a translated copy of an English dashboard CSV report for each active non-English
 * language. For each language, a translated selection sheet is written first. The English file is
 * then read line by line: the header row is translated in full and decides which columns are
 * value-translated, and later rows translate only those columns. Output lines collect in a buffer
 * that is flushed to the language's CSV every 50000 lines and once more at the end.
 */
package ac.dashboard;

import ac.report.standard.Report;

import cn.Config;
import cn.Language;
import cn.Log;
import cn.Memory;
import cn.Translator;
import cn.Utils;
import cn.fendalix.CSVfile;
import cn.fendalix.CSVline;
import cn.rallalin.Task;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public final class TranslateReport
{
	/**
	 * Cells end with a quote and a semicolon, so splitting on this pair leaves each cell with only
	 * its leading quote.
	 */
	private static final String TERMINATOR = "\";";
	
	public static void translateReport(Task task, String baseFilename, DashboardSettings settings)
	{
		Log.log( Memory.statement( "Starting translation of dashboard role analysis reports." ) );
		
		final String englishFile = Config.getReportPath() + baseFilename +"en.csv";
		ArrayList<String> outputBuffer = new ArrayList<String>();
		
		for( Language language : Language.getAvailableLanguages() )
		{
			// English is the source text, so it is skipped along with inactive languages.
			if ( !settings.isLanguageActive( language.isoString ) || language.isoString.contentEquals( "en" ) )
			{
				Log.log( Memory.statement( "Skipping language " + language.title ) );
				continue;
			}
			
			Log.log( Memory.statement( "Translating to " + language.title ));
			
			Translator translator = Translator.getInstance( language.isoString );
			
			/* Translate the selection sheet */
			settings.reportParams.setLanguageISO(language.isoString);
			CSVfile selectionsCSV = new CSVfile ( baseFilename + language.isoString + "_selections.csv", true );
			CSVline selectionLines = new CSVline(selectionsCSV, 2);
			Report.makeSelectionSheet(translator, task, settings.reportParams, selectionLines );
			selectionsCSV.close();
			
			/* Open the translated content file */
			CSVfile contentCSV = new CSVfile( baseFilename + language.isoString + ".csv", true );
			
			int lineNumber = 0;
			ArrayList<Integer> columnsToTranslate = new ArrayList<>();
			
			/* Read base file */
			Log.log( "Reading file." );

			try
			{
				BufferedReader buffReader = Files.newBufferedReader( Paths.get( englishFile ), StandardCharsets.UTF_8 );
				while ( buffReader.ready() )
				{
					String line = buffReader.readLine();
					// For the line "Risk type";"User"; the split gives "Risk type and "User,
					// because split drops the trailing empty piece.
					String[] lineContent = line.split( TERMINATOR );
					
					// The header line decides which columns get translated
					if ( lineNumber == 0 )
					{
						for ( int i = 0; i < lineContent.length; i++ )
						{
							String text = lineContent[i].replace("\"", "");
							// Quotes are stripped before lookup and a leading quote is put back,
							// because the separator restores the closing one.
							lineContent[i] = "\"" + translator.getText(text);

							// The decision uses the English title before translation, so
							// translationColumns must hold English titles.
							if ( shouldBeTranslated(text) )
							{
								columnsToTranslate.add(i);
								Log.debug( "Translator will translate column " + i + ", " + text );
							}
						}
					}
					else
					{
						for( int column : columnsToTranslate )
						{
							// Rows shorter than the header keep their untranslated cells and are
							// only logged.
							if ( column < lineContent.length )
							{
								lineContent[column] = "\"" + translator.getText(lineContent[column].replace("\"", ""));
							}
							else
							{
								Log.debug( "Translator is trying to translate column " + column + ", but column does not exist. Line: " + line );
							}
						}
					}
					
					// Rejoining and appending the terminator restores the cell ending lost by the
					// split, which gives "Risk type";"User"; again.
					String data = String.join( TERMINATOR, lineContent ) + TERMINATOR + "\n";
					outputBuffer.add( data );
					lineNumber++;

					// Flushing every 50000 lines bounds the buffer size for large reports.
					if ( lineNumber % 50000 == 0 ) 
					{
						Log.log( "Translated " + lineNumber + " lines. Writing... " );
						CSVfile.writeDirectlyToFile( contentCSV, String.join( "", outputBuffer.toArray( Utils.EMPTYSTRINGARRAY ) ) );
						outputBuffer.clear();
					}
				}
				buffReader.close();	
			}
			catch (IOException e)
			{
				Log.log( "ac.dashboard.roleanalysis.TranslateReports FAILED to read file." );
				Log.logException(e);
			}
			
			Log.log( "Translated " + lineNumber + " lines. Writing... " );
			// Also runs after a read failure, so lines translated before the error are still
			// written.
			CSVfile.writeDirectlyToFile( contentCSV, String.join( "", outputBuffer.toArray( Utils.EMPTYSTRINGARRAY ) ) );
			outputBuffer.clear();

			Log.log(Memory.statement("Closing csv file with " + lineNumber + " lines."));
			
			contentCSV.close();
		}
	}
	
	// Column titles whose values are translated
	private static String[] translationColumns = {
			"Risk type",
			"Risk level",
			"System reaction",
			"Origin",
			"Approved",
			"Reference User",
			"Lock Status",
			};
	
	/**
	 * Needs an exact, case-sensitive match against a title with its quotes removed.
	 */
	private static boolean shouldBeTranslated( String text )
	{
		for ( String s : translationColumns )
		{
			if ( s.contentEquals( text ) )
			{
				return true;
			}
		}
		return false;
	}
}
