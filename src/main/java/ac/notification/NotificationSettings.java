package ac.notification;

import ac.workflow.Workflow;

import cn.DB;
import cn.Language;
import cn.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

//Class for gathering the Email notification settings entered in the UI, as well as the sender Email address / language displayed in the Email.
class NotificationSettings {
    
    private String wf_email, wf_language;
    private ArrayList<Boolean> wf_notice;
    /**
     * Statement prepared once per class and shared by every call, so loads are synchronized.
     * ORDER BY updated DESC LIMIT 1 keeps only the newest settings row for a system/client pair.
     */
    private static final PreparedStatement PS_getACSettings = DB.prepareStatement("SELECT workflow_notifications, workflow_notifications_email, workflow_notifications_language, approver_minimum AS workflow_approver_minimum FROM settings_sod WHERE `system` = ? AND client = ?"
                                                                                + " ORDER BY updated DESC LIMIT 1");
    /**
     * Indexes into wf_notice, which follows the character order of the workflow_notifications
     * string: request, approved, rejected, each for approver, user and admin. Changing a value
     * changes which stored character is read.
     */
    public static final int mailRequestApprover = 0;
    public static final int mailRequestUser = 1;
    public static final int mailRequestAdmin = 2;
    public static final int mailApprovedApprover = 3;
    public static final int mailApprovedUser = 4;
    public static final int mailApprovedAdmin = 5;
    public static final int mailRejectedApprover = 6;
    public static final int mailRejectedUser = 7;
    public static final int mailRejectedAdmin = 8;
   
    
    //Constructor for NotificationSettings class
    private NotificationSettings(ArrayList<Boolean> wf_notice, String wf_email, String wf_language, Integer wf_approve_min, String system, String client) {
        this.wf_notice = wf_notice;
        this.wf_email = wf_email;
        this.wf_language = wf_language;
    }
    
    //Instance Methods
    
    //Do we have to send an approval mail to the approver?
    public boolean mailRequestApprover() {
        return checkRecipient(mailRequestApprover);
    }

    //Do we have to send an approval mail to the user?
    public boolean mailRequestUser() {
        return checkRecipient(mailRequestUser);
    }

    //Do we have to send an approval mail to the admin?
    public boolean mailRequestAdmin() {
        return checkRecipient(mailRequestAdmin);
    }

    //Do we have to send an mail notifying that a request was approved to the approver?
    public boolean mailApprovedApprover() {
        return checkRecipient(mailApprovedApprover);
    }

    //Do we have to send an mail notifying that a request was approved to the user?
    public boolean mailApprovedUser() {
        return checkRecipient(mailApprovedUser);
    }

    //Do we have to send an mail notifying that a request was approved to the admin?
    public boolean mailApprovedAdmin() {
        return checkRecipient(mailApprovedAdmin);
    }

    //Do we have to send an mail notifying that a request was rejected to the approver?
    public boolean mailRejectedApprover() {
        return checkRecipient(mailRejectedApprover);
    }

    //Do we have to send an mail notifying that a request was rejected to the user?
    public boolean mailRejectedUser() {
        return checkRecipient(mailRejectedUser);
    }

    //Do we have to send an mail notifying that a request was rejected to the admin?
    public boolean mailRejectedAdmin() {
        return checkRecipient(mailRejectedAdmin);
    }
    
    //method is called in AC/Notifications/NotificationTaskHandler, to determine if a user should receive email content or not
    public boolean userRequested(int workflowStatus) {
        if(this.mailRejectedUser()) {
            Log.log("ac.notification.NotificationSettings user requested for rejected email");
            switch(workflowStatus) {
                case Workflow.STATUS_REJECTED:
                case Workflow.STATUS_CANCELLED:
                case Workflow.STATUS_AUTO_CANCELLED:
                    return true;
            }
        }
        if(this.mailApprovedUser()) {
            Log.log("ac.notification.NotificationSettings user requested for approved email ");
            switch(workflowStatus) {
                case Workflow.STATUS_APPROVED:
                    return true;
            }
        }
        if(this.mailRequestUser()) {
            Log.log("ac.notification.NotificationSettings user requested for pending email");
            switch(workflowStatus) {
                case Workflow.STATUS_PENDING:
                    return true;
            }
        }
        Log.log("ac.notification.NotificationSettings status was not in settings for user");
        return false;
    }
    
    //method is called in AC/Notifications/NotificationTaskHandler, to determine if a approver should receive email content or not
    public boolean approverRequested(int workflowStatus) {
        if(this.mailRejectedApprover()) {
            Log.log("ac.notification.NotificationSettings approver requested for rejected email");
            switch(workflowStatus) {
                case Workflow.STATUS_REJECTED:
                case Workflow.STATUS_CANCELLED:
                case Workflow.STATUS_AUTO_CANCELLED:
                    return true;
            }
        }
        if(this.mailApprovedApprover()) {
            Log.log("ac.notification.NotificationSettings approver requested for approved email");
            switch(workflowStatus) {
                case Workflow.STATUS_APPROVED:
                    return true;
            }
        }
        if(this.mailRequestApprover()) {
            Log.log("ac.notification.NotificationSettings approver requested for pending email");
            switch(workflowStatus) {
                case Workflow.STATUS_PENDING:
                    return true;
            }
        }
        Log.log("ac.notification.NotificationSettings status was not in settings for approver");
        return false;
    }
    
    //method is called in AC/Notifications/NotificationTaskHandler, to determine if a admin should receive email content or not
    public boolean adminRequested(int workflowStatus) {
        if(this.mailRejectedAdmin()) {
            Log.log("ac.notification.NotificationSettings admin requested for rejected email");
            switch(workflowStatus) {
                case Workflow.STATUS_REJECTED:
                case Workflow.STATUS_AUTO_CANCELLED:
                    return true;
            }
        }
        if(this.mailApprovedAdmin()) {
            Log.log("ac.notification.NotificationSettings admin requested for approved email");
            switch(workflowStatus) {
                case Workflow.STATUS_APPROVED:
                    return true;
            }
        }
        if(this.mailRequestAdmin()) {
            Log.log("ac.notification.NotificationSettings admin requested for pending email");
            switch(workflowStatus) {
                case Workflow.STATUS_PENDING:
                    return true;
            }
        }
        Log.log("ac.notification.NotificationSettings status was not in settings for admin");
        return false;
    }
    
    //Method reads a specific index of the wf_notice array list, determining if an Email should be sent to a specific recipient type.
    private Boolean checkRecipient(Integer check) {
        return this.wf_notice.get(check);
    }
    
    //Returns the Email send from wf_email in sod settings, can be blank.
    public String getSenderEmail() {
        return this.wf_email;
    }
    
    //Gets the user selected language to be displayed in the Email
    public String getWfLanguage() {
        return this.wf_language;
    }
    
    //Returns all entered notification settings for a client / system, if empty standard settings are used
    public static synchronized NotificationSettings loadNotificationSettings(String system, String client) {
        ArrayList<Boolean> notice = new ArrayList<Boolean>();
        // Nine entries, one for each index from mailRequestApprover (0) to mailRejectedAdmin (8).
        for (int i = 0; i < 9; i++) {
            notice.add(true);
        }
        NotificationSettings settings = new NotificationSettings(notice, "", String.valueOf(Language.getFallbackLanguage()), 1, system, client);
        try {
            PS_getACSettings.setString(1, system);
            PS_getACSettings.setString(2, client);
            try (ResultSet rs = PS_getACSettings.executeQuery()){
                if(rs.next()){
                    ArrayList<Boolean> EmailRecipients = new ArrayList<Boolean>();
                    String notice_list = rs.getString("workflow_notifications");
                    
                    // Only the character '1' enables a flag, and any other character disables it.
                    // The list is as long as the stored string, so "110" gives [true, true, false]
                    // and a later check of index 3 throws. A null column throws here and the
                    // defaults are kept.
                    for (int i = 0; i < notice_list.length(); i++) {
                        EmailRecipients.add(notice_list.charAt(i) == '1');
                    }
                    // The email and language columns are taken as stored and may be null. A null
                    // approver minimum reads as 0 through getInt.
                    settings = new NotificationSettings(EmailRecipients, rs.getString("workflow_notifications_email"), rs.getString("workflow_notifications_language"), rs.getInt("workflow_approver_minimum"), system, client);
                }
                rs.close();
            }
        } catch (Exception e) {
            Log.log("AC/Notfification Settings Workflow settings not found");
            Log.logException(e);
       }
        return settings;
    }
}
