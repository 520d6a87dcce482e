/*
 * Builds HTML mail bodies that list checks for the different notification roles. Each builder
 * writes a translated heading, a table header from its headline array, then one row per check, and
 * closes the table. Some builders then add a role-specific instruction line or a spacer.
 * appendCommentTable finishes each body by querying ic_response once per listed check and adding a
 * second table only when at least one comment exists. All visible text goes through the
 * Translator, and cells are produced by EmailContent helpers.
 */
package ic;

import cn.DB;
import cn.EmailContent;
import cn.Log;
import cn.Translator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

class NotificationContent {
	
	private static final String breakString = "<br>";
	private static final String boldStart = "<b>";
	private static final String boldEnd = "</b>";
	
	private static final String trStart = "<tr>";
	private static final String trEnd = "</tr>";
	private static final String tableEnd = "</table> <br>";
	
	private static final String italics = "font-style: italic;";

	/**
	 * Creates mail content listing newly created checks.
	 */
	static String createdEmail ( ArrayList<Check> checks, Translator translator, int userType) {

		// Header count must equal the cells per row; a null id list gives an empty role cell.
		String[] headlines = {"Due date", "ID", "Name",
				"Approver", "AC REPORT",
				"SAP REPORT", "Auto approved", "Returned",
				"Created by"};
		
		StringBuilder content = new StringBuilder();
		
		// Heading text is passed through the translator before it is placed in the h3.
		content.append("<h3>" + translator.getText("Controls to Execute") + "</h3>");
		content.append(EmailContent.makeTableHeader(headlines, translator));
		
		Log.log("ic.NotificationContent ExecutorContent looping " + checks.size() +" checks.");
		
		for ( Check check : checks ) {
			content.append(trStart);
			// Every check must be non-null and have a due date, because there is no null guard
			// here, unlike approverContent.
			content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
			// The ID cell joins the control and check ids, for example control 12 and check 345
			// give "12-345".
			content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
			content.append(EmailContent.makeTableCell(check.name, null));
			content.append(check.approver_ids == null ? EmailContent.makeTableCell(null, null) : EmailContent.makeTableCell(Approver.idsToText(check.approver_ids), null));
			content.append(EmailContent.makeTableCell(check.ac_auto_report ? translator.getText("Yes") : translator.getText("No"), null));
			content.append(EmailContent.makeTableCell(check.abap_report ? translator.getText("Yes") : translator.getText("No"), null));
			content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
			// Shows "Yes" only when the check's own status equals STATUS_RETURNED.
			content.append(EmailContent.makeTableCell((check.status == Check.STATUS_RETURNED ? translator.getText("Yes") : translator.getText("No")), null));
			content.append(EmailContent.makeTableCell(check.created_by, null));
			content.append(trEnd);
			
		}
		//close table
		content.append("</table>");
		
		// Only the executor user type gets the instruction line, and other types get no spacer
		// either, unlike the Boolean-flag builders.
		if(userType == Notifications.EXECUTOR) {
			content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICCONTROL in SAP to preview the Controls ready to be executed.") + "</h3>");
		}
		
		// Appends to the same builder and returns it, so the comment table always follows the main
		// table.
		content = appendCommentTable(checks, translator, content); 
		
		return content.toString();
	}
	
	/**
	 * A single shared statement that returns every response row for one check id.
	 */
	private static final PreparedStatement PS_getComment = DB.prepareStatement(
			  "SELECT "
			+ "check_id, user, comment "
			+ "FROM ic_response WHERE ic_response.check_id = ?"
			);
	
	/**
	 * Produces one three-cell row per response. The result is empty when there are no responses or
	 * when the query throws, and that case is only logged.
	 */
	private static StringBuilder getCheckComment ( Check check, Translator translator ) {
		StringBuilder content = new StringBuilder();
		
		try {
			PS_getComment.setInt(1, check.id);
			
			ResultSet rs = PS_getComment.executeQuery();
			
			while ( rs.next() ) {
				content.append(trStart);
				
					content.append(EmailContent.makeTableCell(rs.getString("check_id"), null));
					content.append(EmailContent.makeTableCell(rs.getString("user"), null));
					content.append(EmailContent.makeTableCell(rs.getString("comment"), null));    
	
				content.append(trEnd);
			}
			rs.close();
			
		} catch (Exception e) {
			Log.log("ic.NotificationSender FAILED to comment.");
			Log.logException(e);
		}
		return content;
	}
	
	/**
	 * Collects comment rows for all checks first, so the header and closing tag are written only
	 * when there is at least one row. For example, with three checks where only the first has two
	 * responses, one table with two rows is appended. With no responses at all, nothing is
	 * appended.
	 */
	private static StringBuilder appendCommentTable ( ArrayList<Check> checks, Translator translator , StringBuilder content ) {
		StringBuilder comments = new StringBuilder();
		
		for ( Check check : checks) {
			comments.append(getCheckComment( check, translator ));
		}
		
		if ( comments.length() > 0 ) {
			String[] headlines = {"Check Id", "User", "Comment"};
			content.append(EmailContent.makeTableHeader(headlines, translator));
			content.append(comments.toString());
			content.append("</table>");
		}
		
		return content;
	}
	
	/**
	 * Unlike the other builders, this one lists executers and mitigators and shows the translated
	 * status text and the finding flag.
	 */
	static String approverContent( ArrayList<Check> checks, Translator translator, Boolean isApprover) {
		String[] headlines = {"Due date", "ID", "Name",
				"Executer", "Compliance manager", "Status",
				"Finding", "Auto approved" };
			
		StringBuilder content = new StringBuilder();
		
		content.append("<h3>" + translator.getText("Control(s) for approval") + "</h3>");
		content.append(EmailContent.makeTableHeader(headlines, translator));
		
		Log.log("ic.NotificationContent approverContent looping " + checks.size() +" checks.");
		
		for ( Check check : checks ) {
			// Null entries are skipped with a log line. appendCommentTable also receives them, and
			// their lookup fails inside getCheckComment's try, where it is logged and adds no
			// rows.
			if ( check != null ) {
				content.append(trStart);
					content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
					content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
					content.append(EmailContent.makeTableCell(check.name, null));
					content.append(check.executer_ids == null ? EmailContent.makeTableCell(null, null) : EmailContent.makeTableCell(Approver.idsToText(check.executer_ids), null));
					// The mitigator ids fill the column headed "Compliance manager".
					content.append(check.mitigator_ids == null ? EmailContent.makeTableCell(null, null) : EmailContent.makeTableCell(Approver.idsToText(check.mitigator_ids), null));
					content.append(EmailContent.makeTableCell(Check.getStatusText(check.status, translator), null));
					content.append(EmailContent.makeTableCell(check.finding ? translator.getText("Yes") : translator.getText("No"), null));
					content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(trEnd);
			} else {
				Log.log("ic.NotificationContent approverContent received NULL check.");
			}
		}
	
		content.append("</table>");
		
		// isApprover must not be null, because it is unboxed here.
		if(isApprover) {
			content.append("<h3>" +translator.getText("Please go to transaction /n/APPLISOL/ICAPPROVE in SAP to preview the Controls ready for approval.") + "</h3>");
		} else {
			content.append("<br>");
		}
		
		content = appendCommentTable(checks, translator, content); 
		
		return content.toString();
	}
	
	/**
	 * Uses the same columns and row layout as createdEmail. It differs in its heading and in
	 * taking a Boolean flag, which also adds a spacer when false.
	 */
	static String executerContent( ArrayList<Check> checks, Translator translator, Boolean isExectutor) {
		String[] headlines = {"Due date", "ID", "Name",
				"Approver", "AC REPORT",
				"SAP REPORT", "Auto approved", "Returned",
				"Created by" };
		
		StringBuilder content = new StringBuilder();
		
		content.append("<h3>" + translator.getText("Control(s) to Execute") + "</h3>");
		content.append(EmailContent.makeTableHeader(headlines, translator));
		
		Log.log("ic.NotificationContent ExecutorContent looping " + checks.size() +" checks.");
		
		for ( Check check : checks ) {
			content.append(trStart);
				content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
				content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
				content.append(EmailContent.makeTableCell(check.name, null));
				content.append(check.approver_ids == null ? EmailContent.makeTableCell(null, null) : EmailContent.makeTableCell(Approver.idsToText(check.approver_ids), null));
				content.append(EmailContent.makeTableCell(check.ac_auto_report ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell(check.abap_report ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell((check.status == Check.STATUS_RETURNED ? translator.getText("Yes") : translator.getText("No")), null));
				content.append(EmailContent.makeTableCell(check.created_by, null));
			content.append(trEnd);
		}
		//close table
		content.append("</table>");
		
		// isExectutor must not be null, because it is unboxed here.
		if(isExectutor) {			
			content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICCONTROL in SAP to preview the Controls ready to be executed.") + "</h3>");
		} else {
			content.append("<br>");
		}
		
		content = appendCommentTable(checks, translator, content); 
		
		return content.toString();
	}
	
	/**
	 * status only selects the heading, while the Returned column still uses each check's own
	 * status.
	 */
	static String finishedContent ( ArrayList<Check> checks, Translator translator, int status) {
		String[] headlines = {"Due date", "ID", "Name",
				"Approver", "AC REPORT",
				"SAP REPORT", "Auto approved", "Returned",
				"Created by" };
		
		StringBuilder content = new StringBuilder();
		
		// Only approved and canceled have a heading. Any other status produces the table with no
		// heading.
		if (Check.STATUS_APPROVED == status)
		{
			content.append("<h3>" + translator.getText("Control(s) approved") + "</h3>");
		}
		if (Check.STATUS_CANCELED == status)
		{
			content.append("<h3>" + translator.getText("Control(s) cancelled") + "</h3>");
		}
		
		content.append(EmailContent.makeTableHeader(headlines, translator));
		
		Log.log("ic.NotificationContent cancelContent looping " + checks.size() +" checks.");
		
		for ( Check check : checks ) {
			content.append(trStart);
				content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
				content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
				content.append(EmailContent.makeTableCell(check.name, null));
				content.append(check.approver_ids == null ? EmailContent.makeTableCell(null, null) : EmailContent.makeTableCell(Approver.idsToText(check.approver_ids), null));
				content.append(EmailContent.makeTableCell(check.ac_auto_report ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell(check.abap_report ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell((check.status == Check.STATUS_RETURNED ? translator.getText("Yes") : translator.getText("No")), null));
				content.append(EmailContent.makeTableCell(check.created_by, null));
			content.append(trEnd);
		}
		//close table
		content.append("</table>");
		
		// The spacer is always added here, because this builder has no instruction line.
		content.append("<br>");
		content = appendCommentTable(checks, translator, content); 
		
		return content.toString();
	}
	
	/**
	 * Same columns as executerContent. Only the heading, the log text and the instruction line
	 * differ.
	 */
	static String mitigatorContent( ArrayList<Check> checks, Translator translator, Boolean isMitigator) {
		String[] headlines = {"Due date", "ID", "Name",
				"Approver", "AC REPORT",
				"SAP REPORT", "Auto approved", "Returned",
				"Created by" };
		
		StringBuilder content = new StringBuilder();
		
		content.append("<h3>" + translator.getText("Control(s) to mitigate") + "</h3>");
		content.append(EmailContent.makeTableHeader(headlines, translator));
		
		Log.log("ic.NotificationContent MitigatorContent looping " + checks.size() +" checks.");
		
		for ( Check check : checks ) {
			content.append(trStart);
				content.append(EmailContent.makeTableCell(check.due_date.toString(), null));
				content.append(EmailContent.makeTableCell(check.control_id + "-" + check.id, null));
				content.append(EmailContent.makeTableCell(check.name, null));
				content.append(check.approver_ids == null ? EmailContent.makeTableCell(null, null) : EmailContent.makeTableCell(Approver.idsToText(check.approver_ids), null));
				content.append(EmailContent.makeTableCell(check.ac_auto_report ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell(check.abap_report ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell(check.approval_not_required ? translator.getText("Yes") : translator.getText("No"), null));
				content.append(EmailContent.makeTableCell((check.status == Check.STATUS_RETURNED ? translator.getText("Yes") : translator.getText("No")), null));
				content.append(EmailContent.makeTableCell(check.created_by, null));
			content.append(trEnd);
		}
		//close table
		content.append("</table>");
		
		// isMitigator must not be null, because it is unboxed here. When false, a spacer stands in
		// for the instruction line.
		if(isMitigator) {			
			content.append("<h3>" + translator.getText("Please go to transaction /n/APPLISOL/ICFINDINGS in SAP to preview the Controls ready to be reviewed.") + "</h3>");
		} else {
			content.append("<br>");
		}
		
		content = appendCommentTable(checks, translator, content); 
		
		return content.toString();
	}
}
