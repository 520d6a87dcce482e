/*
 * Builds the subject and HTML body of one notification mail about access-request workflows. A
 * caller creates the object with a workflow status and design settings, registers the run ids with
 * addWorkflowId, and calls createWorkflowSegment once per workflow run; each call appends a block
 * of tables, ended by a rule, to contentText. mailFinalize then builds the subject and returns the
 * full HTML: logo, custom text and the collected segments. The mail-level status picks the
 * headings and the approval rows queried, while each run's own status picks which approver and
 * role tables appear. The makeTableHeaderWithDesign helper colours every table header from the
 * design settings.
 */
package ac.notification;

import ac.report.RiskOutputHelper;
import ac.risk.Approver;
import ac.risk.Risk;
import ac.workflow.Workflow;
import ac.workflow.WorkflowRun;

import cn.DB;
import cn.EmailContent;
import cn.Log;
import cn.Role;
import cn.SapUser;
import cn.Translator;
import cn.Utils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class builds the subject and HTML content of a notification mail about workflows.
 */
class NotificationEmail {

    /**
     * HTML fragments shared by the table builders; tableEnd also adds a line break so consecutive
     * tables stay apart.
     */
    private final static String breakString = "<br>";
    private final static String boldStart = "<b>";
    private final static String boldEnd = "</b>";
    private final static String trStart = "<tr>";
    private final static String trEnd = "</tr>";
    private final static String tableEnd = "</table> <br>";
    private final static String italics = "font-style: italic;";

    /**
     * Never appended to in this class, so returnContent gives back whatever it holds; the mail
     * body comes from mailFinalize.
     */
    private StringBuilder emailContent ;
    /**
     * Stays null until mailFinalize runs, so getSubjectText must only be called after it.
     */
    private StringBuilder subject;
    /**
     * Accumulates the segments from every createWorkflowSegment call; mailFinalize appends it
     * after the logo block.
     */
    private StringBuilder contentText;
    private String from;
    private int status;
    private EmailDesignSettings design;
    private Translator translator;
    /**
     * Created lazily by addWorkflowId; addStatusChange uses these ids as the run_id filter when
     * looking up recorded approvals.
     */
    private ArrayList<Integer> workflowIds;
    
    static final String pendingTextRequest = "Please proceed with the approval process through one of the following:";

    /**
     * The Integer status is unboxed into the int field, so passing null throws a
     * NullPointerException here.
     */
    public NotificationEmail(Integer status , EmailDesignSettings design, String from, Translator translator){
        this.emailContent =  new StringBuilder();
        this.contentText = new StringBuilder();
        this.status = status;
        this.design = design;
        this.translator = translator;
        this.from = from;
    }
    /**
     * setup the worflowIds for which to use when getting approver information out of DB
     * @param id workflowId
     */
    public void addWorkflowId(Integer id){
        // The list is made on first use, so a mail with no registered ids keeps workflowIds null.
        if (this.workflowIds == null) {
            this.workflowIds = new ArrayList<>();
        }
        this.workflowIds.add(id);
    }
    /**
     * Getter method for the sender of this mail.
     * @return the sender
     */
    public String getSender(){
        return from;
    }
    /**
     * Method to create a new NotificationEmail component to send.
     * @param status
     * @param design
     * @param from
     * @param translator
     * @return the new NotificationEmail
     */
    public static NotificationEmail create(Integer status , EmailDesignSettings design, String from, Translator translator) {
        // Plain factory around the constructor; it adds no state.
        return new NotificationEmail(status, design, from, translator);
    }
    /**
     * Adds a complete StringBuilder to an existing one.
     *
     * @param fromBuilder
     * @param toBuilder
     */
    public void addBuilderToBuilder(StringBuilder fromBuilder, StringBuilder toBuilder) {
        toBuilder.append(fromBuilder);
    }
    
    /**
     * get the complete email contennt.
     * @return
     */
    public String returnContent(){
       return emailContent.toString(); 
    }

    /**
     * This method is used to make headers for the format of the mail. These headers use the color settings from the settings in frontend
     * 
     * @param headers
     * @return
     */
    public static  String makeTableHeaderWithDesign(String[] headers, Translator translator, EmailDesignSettings design) {
        // Opens the table and its header row but does not close the table, so the caller must
        // append data rows and then tableEnd.
        String html = "<table style='border-collapse: collapse;' >";
        // Design colours are stored as bare hex digits and the '#' is added here, e.g. color_text
        // "63bda1" gives "color: #63bda1" and color_back "06041F" gives
        // "background-color:#06041F".
        html += "<tr style='font-family: sans-serif; color: #" +design.color_text+"; "
                + "font-size:.95em; background-color:#" +design.color_back+";'>";

        for (String header : headers) {
            // Each header label is passed through the translator, so the header array holds the
            // untranslated keys.
            html += "<th style='border: 1px solid lightgrey; padding: 2px 8px;'>" + translator.getText(header) + "</th>";
        }
        html += "</tr>";
        return html;
    }
    public String getSubjectText(){
        // Only valid after mailFinalize has set subject.
        return subject.toString();
    }
    /**
     * Creates the segment of the email for a workflow.
     * 
     * This method is choppy to deal with the fact that actions and information should be given by user and admin
     * 
     * @param workflowRun
     * @param design
     * @param forApprover
     */
    public void createWorkflowSegment(Translator translator, WorkflowRun workflowRun, EmailDesignSettings design, boolean forApprover) {
        Log.log("ac.notification.NotificationEmail.java creating email segment regarding workflow: "+workflowRun.getId());
        // The approval instructions are shown only to approvers and only when the mail concerns a
        // pending request; other readers go straight to the tables.
        if(forApprover){
            if(status == Workflow.STATUS_PENDING){
                contentText.append(translator.getText(pendingTextRequest)+breakString+"&nbsp;"+breakString).append(
                boldStart+translator.getText("SAP GUI:")+boldEnd+" "+translator.getText("Transaction /n/APPLISOL/ACRAPPROVE")+breakString).append(
                boldStart+translator.getText("FIORI Tile:")+boldEnd+" "+translator.getText("Access Control - Approvals")
                );
            }
        }
        // Segment order is fixed: risk table, affected user, roles, status heading, approver table
        // and a closing rule; the status heading must come right before returnApproverTable
        // because it labels that table.
        contentText.append(returnRiskTable(translator, workflowRun, design));
        //most info assigned to useres of the workflowrun.
        contentText.append(returnAffectedUserTable(translator, workflowRun, design));
        contentText.append(returnRoleTable(translator, workflowRun, design));
        // registeredRoles holds role ids already printed by affectedRoles; clearing it after each
        // role table lets the next workflow segment list the same roles again.
        registeredRoles.clear();
        // Switches on the mail's status, not the run's, so every segment in one mail gets the same
        // heading.
        switch (status) {
                case Workflow.STATUS_PENDING -> {
                    // The run count fills the {1} placeholder, e.g. a run value of 2 is passed as
                    // "2" to give a text saying approval was requested 2 time(s).
                    contentText.append(boldStart+translator.getText("Approvers/substitutes:")+boldEnd).append(
                    breakString+translator.getText("Approval has been requested to user {1} time(s)",new String[]{String.valueOf(workflowRun.getRun())})
                    );
                }
                //statuses for admins/requester when request is completed.
                case Workflow.STATUS_APPROVED ->{
                    contentText.append(boldStart+translator.getText("Access request has been approved by:")+boldEnd);
                }
                case Workflow.STATUS_REJECTED -> {
                    contentText.append(boldStart+translator.getText("Access request has been rejected by:")+boldEnd);
                }
                case Workflow.STATUS_CANCELLED -> {
                    contentText.append(boldStart+translator.getText("Access request has been cancelled by user administrator:")+boldEnd);
                
                }
                case Workflow.STATUS_AUTO_CANCELLED -> {
                    contentText.append(boldStart+translator.getText("Access request has been auto cancelled:")+boldEnd).append(
                    breakString+translator.getText("Cancelled due to risk is no longer available")
                    );
                }
                default -> 
                    {
                        // Unknown statuses get no heading but still get the approver table and
                        // rule below.
                        Log.log("ac.notification NotificationEmail Workflow Status does match known status pattern: "+ status);
                    }
            }
        // Each segment ends with an hr so several workflows in one mail are visually separated.
        contentText.append(returnApproverTable(translator, workflowRun, design)).append(
                "<hr>"
        );
        Log.log("ac.notification.NotificationEmail.java finished email segment regarding workflow: "+workflowRun.getId());
    }  
    
    
    /**
     * Method for compiling the content for the mail.
     * 
     * @param forApprover
     * @return
     */
    public String mailFinalize(boolean forApprover) {
        // The subject is rebuilt on each call, so calling mailFinalize twice does not duplicate
        // it.
        subject = new StringBuilder();
        
        StringBuilder content = new StringBuilder();
        //make subject 
        subject.append(EmailDesignSettings.getSubject(design, forApprover, status, translator));
        // to get the logo in email with specified alignment and specializable settings
        content.append("<div style=\"width: auto; height: auto;\">");
        // The logo is only embedded when one was stored; it is written as a base64 PNG data URI so
        // the mail needs no external image.
        if(!Utils.isEmpty(design.logo)){
            String alignmentStyle;
            // A centred logo gets 61.8% width as a block with auto margins; left and right use
            // 38.2% width and float so the custom text can wrap beside it.
            switch (design.email_align.toLowerCase()) {
                case "center" -> alignmentStyle = "width: 61.8%; display: block; margin-right:auto; margin-left:auto; margin-bottom:3px;";
                case "right" -> alignmentStyle = "width: 38.2%;float: right; margin-left: 5px; margin-bottom:3px; ";
                case "left" -> alignmentStyle = "width: 38.2%;float: left; margin-right: 5px; margin-bottom:3px;";
                // Any unrecognised alignment value is treated like left.
                default -> alignmentStyle = "width: 38.2%;float: left; margin-right: 5px; margin-bottom:3px;";
            }
            content.append("<img src=\"data:image/png;base64,").append(
                    design.logo).append("\" alt=\"UploadedLogo\" style=\"height: auto; "+alignmentStyle+"\"/>");
        }
        // Custom text is inserted as is apart from newline conversion, so any HTML in it is kept.
        if (!Utils.isEmpty(design.email_text)) {
            //handle optional custom text, replacing new lines from text with br to retain line breaks.
            content.append(design.email_text.replace("\n", "<br />"));
        }
        content.append("</div>");
        // Segments follow the logo div, so createWorkflowSegment calls must be made before
        // mailFinalize for them to appear.
        content.append(contentText);
        content.append(breakString);
        String emailText = content.toString();
        Log.log("ac.notification.NotificationEmail.java email content setup & finalized.");
        return emailText;
    }
    /**
     * Method for creating a table to display approvers.
     * 
     * @param translator
     * @param workflowRun
     * @param design
     * @return table containing approvers.
     */
    private StringBuilder returnApproverTable(Translator translator, WorkflowRun workflowRun, EmailDesignSettings design){
        Log.log("ac.notification.NotificationEmail.java getting related approvers for email");
        // Deduplicates by approver name within this one table, so an approver listed several times
        // in the risk's multi approvers gets one row.
        HashSet<String> registeredApprovers = new HashSet<>();
        StringBuilder relatedApprovers = new StringBuilder();
        
        // Uses the run's own status: a pending run lists who may approve, with substitutes, while
        // any other status lists the recorded decisions from the approval table.
        if (workflowRun.status == Workflow.STATUS_PENDING) {
            String[] header = new String[]{"Approver", "Username", "Substitute", "System","Client"};
            relatedApprovers.append(NotificationEmail.makeTableHeaderWithDesign(header, translator, design));

            for (Approver approver : workflowRun.getWorkflow().getRisk().getMultiApprovers()) {
                //Add a row for each approver not yet listed
                if (!registeredApprovers.contains(approver.approver)) {
                    registeredApprovers.add(approver.approver);
                    relatedApprovers.append("<tr>");
                    relatedApprovers.append(EmailContent.makeTableCell(approver.approver, ""));
                    relatedApprovers.append(EmailContent.makeTableCell(approver.user, ""));
                    String substitute = approver.substitute;
                    // A missing substitute becomes an empty cell rather than the text "null".
                    relatedApprovers.append(EmailContent.makeTableCell((substitute == null) ? "" : substitute, ""));
                    relatedApprovers.append(EmailContent.makeTableCell(approver.system, ""));
                    relatedApprovers.append(EmailContent.makeTableCell(approver.client, ""));
                    relatedApprovers.append("</tr>");
                }
            }
        } else {
            String[] header = new String[]{"Approver", "Username","System","Client","Comments"};
            relatedApprovers.append(NotificationEmail.makeTableHeaderWithDesign(header, translator, design));
            //Add the recorded status changes
            relatedApprovers.append(addStatusChange(workflowRun));
        }
        // Closes the table opened by makeTableHeaderWithDesign in either branch.
        relatedApprovers.append(tableEnd);
        return relatedApprovers;
    }
    /**
     * Insert the row too be added to approver table for workflow.
     * 
     * @param workflowRun
     * @return the row containing information for comments.
     */
    private StringBuilder addStatusChange(WorkflowRun workflowRun) {
        StringBuilder relatedApprovers = new StringBuilder();
        try {
            
            Log.log("""
                    SELECT * FROM `%s`
                    WHERE\tstatus = %s AND
                    \t\trun_id IN (%s)
                    ORDER BY created;"
                    """.formatted(WorkflowRun.getApprovalTable(workflowRun.getWorkflow().user.system, workflowRun.getWorkflow().user.client),
                    status, Utils.integerListToString(workflowIds))+"\n NotificationEmail approver table");
            // The approval table name comes from the affected user's system and client; rows are
            // filtered by this mail's status and the registered run ids and sorted by creation
            // time so decisions appear in order.
            ResultSet rs = DB.getData("""
                    SELECT * FROM `%s`
                    WHERE\tstatus = %s AND
                    \t\trun_id IN (%s)
                    ORDER BY created;
                    """.formatted(WorkflowRun.getApprovalTable(workflowRun.getWorkflow().user.system, workflowRun.getWorkflow().user.client),
                    status, Utils.integerListToString(workflowIds)));
            // Each record becomes one row: the deciding user from the record, then the affected
            // user's username, system and client, then the comment styled in italics.
            while (rs.next()) {

                relatedApprovers.append(trStart);
                relatedApprovers.append(EmailContent.makeTableCell(rs.getString("username"), ""));
                relatedApprovers.append(EmailContent.makeTableCell(workflowRun.getWorkflow().user.username, ""));
                relatedApprovers.append(EmailContent.makeTableCell(workflowRun.getWorkflow().user.system, ""));
                relatedApprovers.append(EmailContent.makeTableCell(workflowRun.getWorkflow().user.client, ""));
                relatedApprovers.append(EmailContent.makeTableCell(rs.getString("comment"),italics));
                relatedApprovers.append("</tr>");
            }
               rs.close();
        } catch (Exception e) {
            Log.log("ac.notification.NotificationEmail.java approved Query problem in approved");
            Log.logException(e);
        }
        return relatedApprovers;
    }
    /**
     * 
     * @param translator
     * @param workflowRun
     * @param design
     * @return the table of users affected by the request
     */
    private StringBuilder returnAffectedUserTable (Translator translator, WorkflowRun workflowRun, EmailDesignSettings design){
        Log.log("ac.notification.affectedUserTable creating affected users table");
        // The set is local and only one user is checked, so the user row is always written once
        // per call.
        HashSet<Integer> registeredUsers = new HashSet<>();
        StringBuilder affectedUsers = new StringBuilder();
        affectedUsers.append(boldStart+translator.getText("Users affected by request")+":"+boldEnd);
        String[] headers = {"Username","First name","Last name","System","Client"};
        affectedUsers.append(NotificationEmail.makeTableHeaderWithDesign(headers, translator, design));
        SapUser user = workflowRun.getWorkflow().user;

        if (!registeredUsers.contains(user.getId())) {
            registeredUsers.add(user.getId());
            affectedUsers.append(trStart);
            affectedUsers.append(EmailContent.makeTableCell(user.username,""));
            // Missing first or last names are shown as NotAssigned instead of an empty cell.
            affectedUsers.append(EmailContent.makeTableCell(user.getFirstName()!=null? user.getFirstName() : "NotAssigned","")); 
            affectedUsers.append(EmailContent.makeTableCell(user.getLastName()!=null? user.getLastName(): "NotAssigned",""));
            affectedUsers.append(EmailContent.makeTableCell(user.system,""));
            affectedUsers.append(EmailContent.makeTableCell(user.client,""));
            affectedUsers.append(trEnd);
        }
        affectedUsers.append(tableEnd);
        return affectedUsers;
    }
    /**
     * Returns the table to be implemented in email, constructed for client via frontend.
     * 
     * @param translator
     * @param workflowRun
     * @param design
     * @return table containing risks
     */
    private StringBuilder returnRiskTable(Translator translator, WorkflowRun workflowRun, EmailDesignSettings design) {
        Log.log("ac.notification.NotificationEmail.java getting risks for email");
        HashSet<Integer> registeredRisks = new HashSet<>();
        
         StringBuilder relatedRisks = new StringBuilder();
        // The admin who started the run is shown first, using its full string form, followed by
        // two line breaks.
        relatedRisks.append(boldStart+breakString+translator.getText("Requested by")+": "+boldEnd
                +workflowRun.getAdmin().toFullString()+breakString+breakString);
        //The admin comment is only shown when one was written.
        if (!Utils.isEmpty(workflowRun.getMessage())) {
            relatedRisks.append(boldStart+translator.getText("Admin Comment")+": "+boldEnd
                    +workflowRun.getMessage()+breakString+breakString);
        }
        
        
        relatedRisks.append(boldStart+translator.getText("Risks related to approval")+":"+boldEnd);
        String[] header = new String[]{"Risk", "Name", "Description", "Approver", "Reaction"};
        relatedRisks.append(NotificationEmail.makeTableHeaderWithDesign(header, translator, design));

        // A run has a single risk, so the table gets exactly one data row.
        Risk risk = workflowRun.getWorkflow().getRisk();

        if (!registeredRisks.contains(risk.id)) {
            registeredRisks.add(risk.id);
            relatedRisks.append(trStart);
            relatedRisks.append(EmailContent.makeTableCell(risk.signature, ""));
            relatedRisks.append(EmailContent.makeTableCell(risk.name, ""));
            relatedRisks.append(EmailContent.makeTableCell(risk.description, ""));
            ArrayList<String> approvers = new ArrayList<>();
            // multi_approver holds approver ids; each is resolved with Approver.getById and the
            // results joined with commas, e.g. two ids give "A, B" in one cell. A null list leaves
            // the cell empty.
            if (risk.multi_approver != null) {
                for (int approver : risk.multi_approver) {
                    Approver approverObj = Approver.getById(approver);
                    approvers.add(approverObj.stringFormatNotification());
                    
                }
            }
            relatedRisks.append(EmailContent.makeTableCell(String.join(", ", approvers), ""));
            // The risk's warning value is mapped to a label by RiskOutputHelper and then
            // translated for the Reaction column.
            relatedRisks.append(EmailContent.makeTableCell(translator.getText(RiskOutputHelper.warningLookUp(risk.warning)), ""));
            relatedRisks.append(trEnd);
        }
        relatedRisks.append(tableEnd);
        return relatedRisks;
    }
    /**
     * Shared between affectedRoles calls and cleared by createWorkflowSegment after each role
     * table.
     */
    HashSet<Integer> registeredRoles = new HashSet<>();
    /**
     * 
     * @param translator
     * @param workflowRun
     * @param design
     * @return the html content for the role table that is to be implemented in email.
     */
      private StringBuilder returnRoleTable(Translator translator, WorkflowRun workflowRun, EmailDesignSettings design) {
        Log.log("ac.notification.NotificationEmail.java getting roles assigned for email");
        
        StringBuilder relatedRoles = new StringBuilder();

        // Non-legacy runs list the roles newly assigned by the request; legacy runs list roles
        // already held. Both use the same four-column layout.
        if (!workflowRun.isLegacy()) {

            // Statuses not covered here get no heading line but still get the role table.
            switch (workflowRun.status) {
                case Workflow.STATUS_PENDING -> {
                    relatedRoles.append(breakString+boldStart+translator.getText("New role assignments involved in risks")+":"+boldEnd);
                }
                case Workflow.STATUS_APPROVED -> {
                    relatedRoles.append(translator.getText("Roles have been assigned in SAP.")+":"+boldEnd);
                }
                case Workflow.STATUS_REJECTED, Workflow.STATUS_CANCELLED, Workflow.STATUS_AUTO_CANCELLED -> {
                    relatedRoles.append(translator.getText("No roles will be assigned in SAP.")+":"+boldEnd);
                }
            }
            
            String[] header = new String[]{"Role", "Composite of", "System", "Client"};
            relatedRoles.append(NotificationEmail.makeTableHeaderWithDesign(header, translator, design));
            relatedRoles.append(affectedRoles(workflowRun.getNewlyAssignedRoles(),translator));

            relatedRoles.append(tableEnd); 
            return relatedRoles;
        } else {

            // In the legacy branch cancelled statuses have no heading; only pending, approved and
            // rejected add text.
            switch (workflowRun.status) {
                case Workflow.STATUS_PENDING -> {
                    relatedRoles.append(breakString+boldStart+translator.getText("Old role assignments involved in risks")+":"+boldEnd);
                }
                case Workflow.STATUS_APPROVED -> {
                    relatedRoles.append(translator.getText("Roles are already assigned in SAP.")+":"+boldEnd);
                }
                case Workflow.STATUS_REJECTED -> {
                    relatedRoles.append(translator.getText("Roles are already assigned in SAP.")+":"+boldEnd);
                }
            }
            String[] header = new String[]{"Role", "Composite of", "System", "Client"};
            relatedRoles.append(NotificationEmail.makeTableHeaderWithDesign(header, translator, design));
            relatedRoles.append(affectedRoles(workflowRun.getOldAssignedRoles(),translator));

            relatedRoles.append(tableEnd); 
            return relatedRoles;
        }
    }
    /**
     * The method used for adding affected roles. Runs through the hashmap of roles.
     * @param roles
     * @param translator
     * @return the table rows for the roles
     */
    private StringBuilder affectedRoles(HashMap<Role, Role> roles, Translator translator) {
        Log.log("ac.notification.NotificationEmail.java getting affected roles for email");
        StringBuilder body = new StringBuilder();
        
        if (!roles.isEmpty()) {
            for (Role role : roles.keySet()) {
                // Null keys are skipped so a missing role does not stop the table.
                if (role == null) 
                    {
                    continue;
                }
                
                // Rows are deduplicated by role id rather than by object, so two Role objects with
                // the same id give one row.
                if (registeredRoles.contains(role.id)) {
                    continue;
                }                
                
                registeredRoles.add(role.id);
                body.append(trStart);
                body.append(EmailContent.makeTableCell(role.name,""));
                // A composite role with no mapped value and a role with no mapped value both get
                // an empty cell; the first case is also logged.
                if (roles.get(role) == null && role.isComposite) {
                    Log.log("ac.notification.NotificationEmail.java composite flag true but not assigned a value");
                    body.append(EmailContent.makeTableCell("",""));  
                } else if (roles.get(role) == null) {
                    body.append(EmailContent.makeTableCell("",""));
                } else {
                    body.append(EmailContent.makeTableCell(roles.get(role).name,""));
                }
                body.append(EmailContent.makeTableCell(role.system,""));
                body.append(EmailContent.makeTableCell(role.client,""));
                body.append(trEnd);
            }
        }
        return body;
    }
}
