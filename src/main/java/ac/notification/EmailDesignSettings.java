package ac.notification;

import ac.workflow.Workflow;

import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Translator;
import cn.Utils;

import java.sql.ResultSet;

/**
 * A simple record structure to deliver colors for CSS.
 *
 *
 */
class EmailDesignSettings extends TaskParameters {
    String logo;
    String color_back,customsubject ,color_text,email_text,email_align;
    /**
     * Boxed flags are unboxed in getSubject, so each must be non-null there or the subject build
     * throws a NullPointerException.
     */
    Boolean includeCompliance;
    Boolean includeAC ;
    /**
     * This initializer runs after super(data, system, client) returns and before the constructor
     * body, so it reads the already parsed settings like the other flags do.
     */
    Boolean includeClient = getBoolean("email_subject_client");
    /**
     * This method is used to get design data from DB.
     * @param system String the system of interest
     * @param client String the client of interest
     * @return return data structure containing design data
     */
    static EmailDesignSettings getDesignSettings(String system, String client) {
        return getData(system, client);
    }
    /**
     * A simple constructor for this little data structure
     * @param data String the stringified JSON design settings
     * @param system String the system of the design
     * @param client String the client of the data
     */
    private EmailDesignSettings(String data, String system, String client){
        // The parent parses the JSON settings first, and every getString/getBoolean call below
        // reads from that parsed data.
        super(data, system, client);
        this.color_text =  getString("email_color1");
        this.color_back =  getString("email_color2");
        this.email_text = getString("email_text");
        this.email_align = getString("email_logo_loc");
        this.includeCompliance = getBoolean("email_subject_cn");
        this.includeAC = getBoolean("email_subject_ac");
        this.customsubject = getString("email_subject");
        
        
    }
    /**
     * set the subject text from the status
     * @param status
     * @return string subject text corresponding to the status
     */
    public static String setSubjectText(int status){
        
        return switch(status){
            // Queued and overridden runs have no subject text, so the subject ends with only the
            // prefix and ": ".
            case Workflow.STATUS_QUEUED -> "";
            case Workflow.STATUS_PENDING -> "New Access request pending action";
            case Workflow.STATUS_APPROVED -> "Access request approved";
            case Workflow.STATUS_REJECTED -> "Access request rejected";
            case Workflow.STATUS_CANCELLED -> "Access request cancelled";
            case Workflow.STATUS_AUTO_CANCELLED -> "Access request cancelled by system";
            case Workflow.STATUS_OVERRIDDEN -> "";
            // Unknown codes still produce text and are passed to the translator like the known
            // ones.
            default -> "Invalid status code: " + status;
        };
    }
    /**
     * set the subject text from the status
     * @param status
     * @return string subject text corresponding to the status
     */
    public static String setNoticeSubjectText(int status){

        return switch(status){
            case Workflow.STATUS_QUEUED -> "";
            case Workflow.STATUS_PENDING -> "Notice: New pending request"; 
            case Workflow.STATUS_APPROVED -> "Notice: Access request approved";
            case Workflow.STATUS_REJECTED -> "Notice: Access request rejected";
            case Workflow.STATUS_CANCELLED -> "Notice: Access request cancelled";
            case Workflow.STATUS_AUTO_CANCELLED -> "Notice: access request cancelled by system";
            case Workflow.STATUS_OVERRIDDEN -> "";
            default -> "Invalid status code: " + status;
        };
    }
    
    /**
     * Create the subject line with design settings data
     *
     * @param forApprover
     * @param status
     * @return the subject line
     */
    public static StringBuilder getSubject(EmailDesignSettings settings, Boolean forApprover, int status, Translator translator) {
        StringBuilder subject = new StringBuilder();
        Log.log("EmailDesignSettings.java getSubject called, setting subject");
        
        Boolean isSet = false;
        
        //add compliance subject to subject line if true.
        if (settings.includeCompliance) {
            subject.append("ComplianceNow");
            subject.append(" ");
            isSet = true;
        }
        //add risk subject if for AC
        if (settings.includeAC) {
            subject.append("Access Control");
            subject.append(" ");
            isSet = true;
        }
        //add system/client to subject if for client
        if (settings.includeClient) {
            subject.append(String.format("%s/%s", settings.system, settings.client));
            subject.append(" ");
            isSet = true;
        }
        //if the custom subject is set append it to the subject line
        if (!Utils.isEmpty(settings.customsubject)) {
            
            subject.append(settings.customsubject);
            subject.append(" ");
            isSet = true;
        }
        // The trailing space of the last prefix part is swapped for ": ". For example, with AC and
        // client flags on and system "PRD", client "100", the subject is "Access Control PRD/100:
        // Access request approved".
        if (isSet){
            subject.deleteCharAt(subject.length()-1);
            subject.append(": ");
        }
        // Approver mails use the action wording and all other recipients get the "Notice:"
        // wording. Unboxing forApprover needs it to be non-null.
        subject.append(translator.getText(forApprover?setSubjectText(status):setNoticeSubjectText(status)));
        
        
        return subject;
    }
    /**
     * Inner method to actually get data from DB
     * @param system
     * @param client
     * @return data in new object, the standard settings if not found in DB
     */
    private static EmailDesignSettings getData(String system, String client){

        EmailDesignSettings eds = null;
        Log.log("EmailDesignSettings looking for settings for " + system + ";"+client);
        // System and client are put inside quoted literals, so they go through escapeLiteral.
        // Backslashes are doubled so one cannot escape the closing quote.
        String queryString = "SELECT email_settings, email_settings_logo FROM settings_sod  WHERE\t`system` = '%s' AND \t\t`client` = '%s';"
                .formatted(escapeLiteral(system), escapeLiteral(client));
        ResultSet rs = DB.getData(queryString);
        try{
            // If several rows match, the last one wins. An empty settings column falls back to the
            // standard settings, but the logo is still read from the row.
            while (rs.next()) {
                String settings = rs.getString("email_settings");
                if(Utils.isEmpty(settings)){
                    settings = getStandardSettings();
                }
                eds = new EmailDesignSettings(settings, system, client);
                eds.logo = rs.getString("email_settings_logo");
                Log.log("EmailDesignSettings found some settings.");
            }
        } catch(Exception e) {
            Log.log("ac.notification.EmailDesignSettings.getData FAILED TO GET DATA!");
            Log.logException(e);
        }
        // With no matching row, logo stays null, so mailFinalize renders no logo.
        if (eds == null) eds = new EmailDesignSettings(getStandardSettings(), system, client);
        return eds;
    }
    /**
     * Escapes a value for use inside a single quoted SQL string literal.
     * @param value the raw value
     * @return the escaped value, null if the value is null
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
    /**
     * method to return standard settings if nothing has been assigned 
     * @return standard settings as stringified JSON
     */
    private static String getStandardSettings() {
        // Colors are bare hex without '#', because makeTableHeaderWithDesign adds the '#'. The
        // defaults turn on the AC and system/client subject prefixes, turn off the compliance
        // prefix, and align the logo left.
        return  """
                {"email_subject":"","email_subject_cn":"0","email_subject_ac":"1","email_subject_client":"1","email_logo_loc":"left","email_text":"","email_color1":"63bda1","email_color2":"06041F"}""";
    }
}
