/*
 * Batch job that keeps monthly top-10 program counts for one system and client, once for regular
 * programs and once for Fiori links. Each part reads a raw usage table whose name is built from
 * the lowercased system and client, and logs and skips when that table is absent. If the save
 * table already exists, the current month's top 10 is replaced. Otherwise the save table is
 * created and filled with twelve past months. The months are keyed by their last day, and (month,
 * program) is the save table's primary key.
 */
package um.dashboard;

import cn.Arguments;
import cn.Config;
import cn.DB;
import cn.Log;

import java.sql.PreparedStatement;

class Dashboard_ProgramUsage {
	
	static String getExecutionString(){
		// Appends this class's path to the configured Java includes so another process can launch
		// main.
		return Config.getJavaStandardIncludes() + " um/dashboard/Dashboard_ProgramUsage ";
	}
	
	public static void main(final String[] args){
		final Arguments myArgs = Arguments.handle(args);
		final String system = myArgs.get("system");
		final String client = myArgs.get("client");
		
		Log.log("ProgramUsage for "+system+" / "+client);
		
		regularProgramUsage(system, client);
		fioriProgramUsage(system, client);
		
		Log.log("ProgramUsage for "+system+" / "+client+" done.\n");
		
		DB.close();
		Log.close();
	}
	
	/**
	 * Saves the top 10 programs of the current month from the usage table.
	 * On the first run the save table is created and filled for the past year.
	 */
	private static void regularProgramUsage(final String system, final String client){
		Log.log("Regular ProgramUsage for "+system+" / "+client);
		
		// Example: system PRD, client 100 give um_usage_prd_100.
		final String tablename = "um_usage_"+system.toLowerCase()+"_"+client.toLowerCase();
		if(DB.isTable(tablename)){
			final String savetablename = "um_dash_program_usage_"+system.toLowerCase()+"_"+client.toLowerCase();
			if(DB.isTable(savetablename)){//not the first run
				// Every run in the same month writes the same LAST_DAY key, so REPLACE refreshes
				// the counts. A program that later drops out of the top 10 keeps its earlier row
				// for that month.
				final String sql = "REPLACE INTO `"+savetablename+"` (`month`, `count`, `program`) "
						+ "SELECT "
						+ "LAST_DAY(NOW()) AS `month`, "
						+ "count(program) AS `count`, "
						+ "`program` "
						+ "FROM `"+tablename+"` "
						+ "WHERE MONTH(`date`) = MONTH(NOW()) AND YEAR(`date`) = YEAR(NOW()) "
						+ "GROUP BY `program` "
						+ "ORDER BY `count` DESC, `program` ASC LIMIT 10;";
				DB.update(sql);
			} else {// first run
				firstRunRegular(tablename, savetablename);
			}
		} else {
			Log.log("Regular ProgramUsage found NO usage table for "+system+" / "+client+" `"+tablename+"`");
		}
		Log.log("Regular ProgramUsage for "+system+" / "+client+" done.");
	}
	
	private static void fioriProgramUsage(final String system, final String client){
		Log.log("Fiori ProgramUsage for "+system+" / "+client);
		// Example: system PRD, client 100 give um_usage_fiori_prd_100.
		final String tablename = "um_usage_fiori_"+system.toLowerCase()+"_"+client.toLowerCase();
		
		if(DB.isTable(tablename)){
			final String savetablename = "um_dash_fiori_usage_"+system.toLowerCase()+"_"+client.toLowerCase();
				
			if(DB.isTable(savetablename)){// Not the first run
				// Same scheme as the regular usage, but counts fiorilink values and stores them in
				// the program column.
				final String sql = "REPLACE INTO `"+savetablename+"` (`month`, `count`, `program`) "
						+ "SELECT "
						+ "LAST_DAY(NOW()) AS `month`, "
						+ "COUNT(fiorilink) AS `count`, "
						+ "`fiorilink` AS `program` "
						+ "FROM `"+tablename+"` "
						+ "WHERE MONTH(`timestamp`) = MONTH(NOW()) AND YEAR(`timestamp`) = YEAR(NOW()) "
						+ "GROUP BY `program` "
						+ "ORDER BY `count` DESC, `program` ASC LIMIT 10;";
				DB.update(sql);
			} else {// first run
				firstRunFiori(tablename, savetablename);
			}
		} else {
			Log.log("Fiori usage found NO fiori usage table for "+system+" / "+client+" `"+tablename+"`");
		}
		Log.log("Fiori ProgramUsage for "+system+" / "+client+" done.");
	}
	
	private static void firstRunRegular(final String tablename, final String savetablename){
		Log.log("firstRunRegular: creating table "+ savetablename);
		// The (month, program) primary key is what lets REPLACE overwrite rows; program holds up
		// to 40 characters.
		DB.update("CREATE TABLE IF NOT EXISTS `"+savetablename+"` ("
				+ "	`month` DATE NOT NULL, "
				+ "	`program` VARCHAR(40) NOT NULL, "
				+ "	`count` INT NOT NULL DEFAULT '0', "
				+ "PRIMARY KEY (`month`, `program`));");
		
		Log.log("firstRunRegular: calculating from "+tablename+" for 12 months.");
		// One batch entry per calendar month; its value binds the single parameter.
		final int usageMonths[] = {1,2,3,4,5,6,7,8,9,10,11,12};
		
		// The window reaches back one year from now. Run in mid-March, month 3 covers both the
		// second half of last March and the first half of this one. Grouping by month keeps the
		// two apart, but LIMIT 10 applies to their combined result.
		final String sql = 
				"REPLACE INTO `"+savetablename+"` (`month`, `count`, `program`) "
				+ "SELECT "
				+ "LAST_DAY(`date`) AS `month`, "
				+ "count(program) AS `count`, "
				+ "`program` "
				+ "FROM `"+tablename+"` "
				+ "WHERE `date` >= SUBDATE(NOW(), INTERVAL 1 YEAR) AND MONTH(`date`) = ? "
				+ "GROUP BY `month`, program "
				+ "ORDER BY `count` DESC, `program` ASC LIMIT 10;";
		
		final PreparedStatement insertProgramUsage = DB.prepareStatementInsert(sql);
		
		try {
			for(final int usageMonth : usageMonths){
				insertProgramUsage.setInt(1, usageMonth);
				insertProgramUsage.addBatch();
			}
			Log.log("firstRunRegular: saving to "+ savetablename +" for 12 months.");
			// All twelve month statements run in one batch.
			insertProgramUsage.executeBatch();
		}catch (final Exception e){
			Log.log("firstRunRegular: updating program usage failed!");
			Log.logException(e);
		}
		Log.log("firstRunRegular: done!");
		
	}
	
	private static void firstRunFiori(final String tablename, final String savetablename){
		Log.log("firstRunFiori: creating table "+ savetablename);
		// Here program holds Fiori links of up to 512 characters.
		DB.update("CREATE TABLE IF NOT EXISTS `"+savetablename+"` ("
				+ "	`month` DATE NOT NULL, "
				+ "	`program` VARCHAR(512) NOT NULL, "
				+ "	`count` INT NOT NULL DEFAULT '0', "
				+ "PRIMARY KEY (`month`, `program`));");
		
		Log.log("firstRunFiori: calculating from "+tablename+" for 12 months.");
		final int usageMonths[] = {1,2,3,4,5,6,7,8,9,10,11,12};
		
		final String sql = 
				"REPLACE INTO `"+savetablename+"` (`month`, `count`, `program`) "
				+ "SELECT "
				+ "LAST_DAY(`timestamp`) AS `month`, "
				+ "COUNT(fiorilink) AS `count`, "
				+ "`fiorilink` AS `program` "
				+ "FROM `"+tablename+"` "
				+ "WHERE `timestamp` >= SUBDATE(NOW(), INTERVAL 1 YEAR) AND MONTH(`timestamp`) = ? "
				+ "GROUP BY `month`, `program` "
				+ "ORDER BY `count` DESC, `program` ASC LIMIT 10;";
		// Same twelve-month backfill as firstRunRegular, on the timestamp column.
		final PreparedStatement insertFioriUsage = DB.prepareStatementInsert(sql);
		
		try {
			for(final int usageMonth : usageMonths){
				insertFioriUsage.setInt(1, usageMonth);
				insertFioriUsage.addBatch();
			}
			Log.log("firstRunFiori: saving to "+ savetablename +" for 12 months.");
			insertFioriUsage.executeBatch();
		}catch (final Exception e){
			Log.log("firstRunFiori: updating program usage failed!");
			Log.logException(e);
		}
		Log.log("firstRunFiori: done!");
	}
}
