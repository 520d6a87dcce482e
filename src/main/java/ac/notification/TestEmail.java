/*
 * Builds a sample HTML notification email from one system/client's stored email design and
 * notification settings, and sends it to a single address so the design can be previewed. main
 * takes the task id from the command arguments, loads that task, reads the recipient from the
 * task's parameters, and passes it to createEmail together with the system and client arguments.
 * createEmail loads the design and settings, picks a translator for the workflow language, builds
 * the subject, and has getDemoBody render the logo, the text and fixed sample tables in the
 * design's colours. Two static counters add up elapsed nanoseconds, which are logged in
 * milliseconds.
 */
package ac.notification;

import ac.report.tools.Settings;
import ac.workflow.Workflow;

import cn.Arguments;
import cn.Email;
import cn.Log;
import cn.SapUser;
import cn.Translator;
import cn.Utils;
import cn.rallalin.Task;

import java.util.concurrent.TimeUnit;

public class TestEmail {
    
    /**
     * Nanoseconds for the whole run of main, including loading the task; it is static and added
     * to, so repeated calls in one JVM would report a running total.
     */
    private static long timeSpentTotal = 0L;
    /**
     * Nanoseconds spent in createEmail, covering both building and sending; like the total, it is
     * added to on each call rather than reset.
     */
    private static long timeSpentOnSending = 0L;

    /**
	 * Sends a preview email built from the current email design and notification settings
	 * of the given system/client, filled with dummy data, to the address given in the task parameters.
	 */
	public static void main(String[] args) {
		// Taken first so the reported total also covers argument parsing and task loading.
		long start = System.nanoTime();
		
		Arguments myArgs = Arguments.handle(args);
		
		// The "taskid" argument selects the stored task; its params text holds the recipient, and
		// its username, system and client identify the requesting user.
		int task_id = myArgs.getInt("taskid");
		Task task = Task.getById(task_id);
		Settings params = new Settings(task.params);
		// The user comes from the task's system and client, while the design and settings below
		// use the "system" and "client" command arguments, so the two can differ.
		SapUser user = new SapUser(task.username, task.system, task.client);
		
		String email = params.getString("email");

		// The requesting user is only used to fill the "Requested by" line of the demo body.
		createEmail(email, myArgs.get("system"), myArgs.get("client"), user);
		
		// The total is added to before it is logged, so the logged figure includes this run.
		timeSpentTotal += (System.nanoTime() - start);
		Log.log(TestEmail.class.getName() + " total type spend on preview demo email: " + 
		TimeUnit.NANOSECONDS.toMillis(timeSpentTotal) + " ms.");
	}
	
	/**
	 * Builds the demo email and sends it to the given address.
	 * @param email
	 * @param system
	 * @param client
	 * @param user
	 */
	private static void createEmail(String email, String system, String client, SapUser user) {
		// Measures from here to the end of the method, so a slow send is counted as well as body
		// building.
		Long startEmail = System.nanoTime();

			Log.log(TestEmail.class.getName() + " Preview demo email to " + email);

			EmailDesignSettings design = EmailDesignSettings.getDesignSettings(system, client);
			if (design == null) {
				Log.log(TestEmail.class.getName() + " createEmail Email Design Settings object is still NULL for " 
						+ system + "/" + client + "!");
			}
			// The sender address and the workflow language both come from these settings, not from
			// the design.
			NotificationSettings settings 
				= NotificationSettings.loadNotificationSettings(system, client);
			
			// Every label in the subject and body goes through this translator, so the preview
			// appears in the configured workflow language.
			Translator translator = Translator.getInstance(settings.getWfLanguage());
			// The preview uses the subject built for the pending status.
			String subject = EmailDesignSettings.getSubject(design,true,Workflow.STATUS_PENDING, translator).toString();
			// The body is built before the sender check, so it is rendered and timed even when no
			// mail goes out.
			String body = getDemoBody(design, translator, user);
			String notificationEmail = settings.getSenderEmail();

			// A mail is sent only when both a sender and a recipient are non-empty; otherwise the
			// reason is logged and nothing is sent.
			if (!Utils.isEmpty(notificationEmail) && !Utils.isEmpty(email)) {
				Log.log(TestEmail.class.getName() + " Sending preview email to " + email);
				// The third and fourth arguments are passed as empty strings.
				Email newEmail = new Email(notificationEmail, 
									   email, 
									   "", 
									   "", 
									   subject, 
									   body);
				newEmail.send();
			}
			else {
				Log.log(TestEmail.class.getName() + " Either no sender or no recipients for mail"
					+ " - no mails will be sent!\n");
			}
			
			// Runs whether or not a mail was sent, because both branches of the check above fall
			// through to here.
			timeSpentOnSending += (System.nanoTime() - startEmail);
			Log.log(TestEmail.class.getName()
				+ " timeSpent on sending & creating email: " + TimeUnit.NANOSECONDS.toMillis(timeSpentOnSending) + " ms.");
	}
	
	/**
     * Generates a demo email body
     * @param design
     * @param translator
     * @param user
     */
    private static String getDemoBody(EmailDesignSettings design, Translator translator, SapUser user) {
    	// Produces two divs: one with the logo and free text, then one with fixed sample tables
    	// that use the design's colours and system/client.
    	StringBuilder body = new StringBuilder();
    	String alignment = design.email_align;
    	String alignmentStyle;
    	
    	//set alignment of logo
		body.append("<div style=\"width: auto height: auto;\">");
		// Alignment is read only when a logo is present; with no logo the first div holds only the
		// text.
		if (!Utils.isEmpty(design.logo)) {
			// The match ignores case, so "Left" and "LEFT" give the same style; a centred logo is
			// made wider than a floated one.
			switch (alignment.toLowerCase()) {
	    	case "left":
	    		alignmentStyle = "width: 38.2%;float: left; margin-right: 5px; margin-bottom:3px;";
	    		break;
	    	case "right":
	    		alignmentStyle = "width: 38.2%;float: right; margin-left: 5px; margin-bottom:3px; ";
	    		break;
	    	case "center":
	    		alignmentStyle = "width: 61.8%;display: block; margin-right:auto; margin-left:auto; margin-bottom:3px;";
	    		break;
	    	// Any value other than left, right or center gets the same style as left.
	    	default:
	    		alignmentStyle = "width: 38.2%;float: left; margin-right: 5px; margin-bottom:3px;";
	    	}
	    	
			//Insert logo
			body.append("<img src=\"data:image/png;base64,").append(design.logo).append("\" alt=\"UploadedLogo\" style=\"height: auto; " + alignmentStyle+ "\"/>");
			// A centred logo is a block, so a line break is added to start the text on its own
			// line below it.
			if (alignment.toLowerCase().contentEquals("center")) {
				body.append("<br />");
			}
		}
		//insert text
		if (!Utils.isEmpty(design.email_text)) {
			// Line feeds in the stored text become <br /> tags, so the paragraphs entered in the
			// design survive in HTML.
			body.append(design.email_text.replace("\n", "<br />"));
		}
        body.append("</div>");
    	//Insert dummy data
		body.append("<div><br>");
		// The only line built from real data; every row in the tables below is fixed sample
		// content.
		body.append(translator.getText("Requested by") + ": " + user.toFullString() + "<br>");
		
		// Approver comments
		body.append("<b>" + translator.getText("Access request has been approved by:") + "</b>");
		body.append("<table style='border-collapse: collapse;'>");
		body.append("<tbody>");
		// The colours are written after a "#" in CSS, so color_text and color_back must be stored
		// as hex digits without the "#"; the header rows of all four tables use the same style.
		body.append("<tr style='font-family: sans-serif; color: #" + design.color_text 
					+ "; font-size:.95em; background-color:#" + design.color_back + ";'>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Approver") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Username") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("System") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Client") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Comments") + "</th>");
		body.append("</tr>");
		body.append("<tr>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Jane Doe</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>JANEDOE</td>");
		// The sample rows show the design's own system and client, so the preview matches the
		// selected system.
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.system + "</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.client + "</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; font-style: italic;'>Approved for test purposes</td>"); 
		body.append("</tr>");
		body.append("</tbody>");
		body.append("</table><br>");
		
		//Users affected by request
		body.append("<b>" + translator.getText("Users affected by request") + ":</b>");
		body.append("<table style='border-collapse: collapse;'>");
		body.append("<tbody>");
		body.append("<tr style='font-family: sans-serif; color: #" + design.color_text 
					+ "; font-size:.95em; background-color:#" + design.color_back + ";'>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Username") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("First name") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Last name") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("System") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Client") + "</th>");
		body.append("</tr>");
		body.append("<tr>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>JOHNSMITH</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>John</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Smith</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.system + "</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.client + "</td>"); 
		body.append("</tr>");
		body.append("</tbody>");
		body.append("</table><br>");
			
		//Risks Involved in Request
		body.append("<b>" + translator.getText("Risks related to approval") + ":</b>");
		body.append("<table style='border-collapse: collapse;'>");
		body.append("<tbody>");
		body.append("<tr style='font-family: sans-serif; color: #" + design.color_text
					+ "; font-size:.95em; background-color:#" + design.color_back + ";'>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Risk") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Name") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Description") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Approver") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Reaction") + "</th>");
		body.append("</tr>");
		body.append("<tr>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Workflow</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Risk for workflow</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '></td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>"
		+ " Jane Doe (" + design.system + "/" + design.client + ")</td>");
		// Sample reaction text for the first risk row, kept as it stands rather than passed
		// through the translator.
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Godkendelsesworkflow</td>"); 
		body.append("</tr>");
		
		body.append("<tr>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Message</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Risk for message</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '></td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '></td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>Vis besked</td>"); 
		body.append("</tr>");
		body.append("</tbody>");
		body.append("</table><br>");
		
		//New Role Assignments involved in Risks
		body.append("<b>" + translator.getText("New role assignments involved in risks") + "</b>");
		body.append("<table style='border-collapse: collapse;'>");
		body.append("<tbody>");
		body.append("<tr style='font-family: sans-serif; color: #" + design.color_text
					+ "; font-size:.95em; background-color:#" + design.color_back + ";'>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Name") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Composite of") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("System") + "</th>");
		body.append("<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText("Client") + "</th>");
		body.append("</tr>");
		body.append("<tr>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>APM3445_MESSAGE</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '></td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.system + "</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.client + "</td>"); 
		body.append("</tr>");
		
		body.append("<tr>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>APM3445_WORKLFOW</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '></td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.system + "</td>");
		body.append("<td style='border: 1px solid lightgrey; padding: 2px 5px; '>" + design.client + "</td>"); 
		body.append("</tr>");
		
		body.append("</tbody>");
		body.append("</table><br>");

		//Identifying code of the email
		body.append("<span style='font-size: 9px;'>ID<span style='color: #" + design.color_text + ";'>'B674D37DB2C11EDF9690D74EA434F772'</span></span><br>");
		
		// The result is one HTML string used as the mail body as-is.
		return body.toString();
	}
}
