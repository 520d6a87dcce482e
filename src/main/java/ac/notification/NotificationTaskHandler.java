package ac.notification;

import ac.workflow.Workflow;
import ac.workflow.WorkflowRun;

import cn.Arguments;
import cn.DB;
import cn.Email;
import cn.Log;
import cn.Translator;
import cn.Utils;
import cn.rallalin.Task;
import cn.rallalin.TaskType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

//This class provides an entry point to the E-Mail notification system. The function "createEmailChain" is used to process the workflows automatically send by "WorkflowAutoStarter" and
//The function is also capable of handling user generated requests via "processAndSend".
public class NotificationTaskHandler {
    
    /**
     * Static, so the total only adds up across calls within one JVM. In a single main run it is
     * logged as 0 before the first addition.
     */
    private static long timeSpentTotal = 0;
    
    //Main method used by user generated requests, run for a task whose parameters hold the workflows to notify about.
    public static void main(String[] args) {
        long start = System.nanoTime();
        Arguments myArgs = Arguments.handle(args);
        int task_id = myArgs.getInt("taskid");
        Task task = Task.getById(task_id);

        // Only the first workflow's system and client are read. processAndSend ignores them in
        // favour of each run's own admin settings.
        JSONObject workflowsObject = new JSONObject(task.getParameters().toString());
        JSONArray workflowsJSON = new JSONArray(workflowsObject.getJSONArray("workflows"));
        // An empty "workflows" array throws here, before any mail is built.
        JSONObject firstWorkflow = workflowsJSON.getJSONObject(0);
        String system = firstWorkflow.getString("system");
        String client = firstWorkflow.getString("client");
        
        Log.log("ac.notification.NotificationTaskHandler timeSpent: " + timeSpentTotal);
        
        // Only task type 11 sends anything. Every other type just logs the timing and closes DB
        // and Log.
        switch (task.type) {
            //workflow email notification task
            case TaskType.AC_NOTIFICATION: {
                processAndSend(workflowsJSON, system, client);
                break;
            }
        }
        timeSpentTotal += System.nanoTime() - start;
        Log.log("ac.notification NotificationTaskHandler total type spend on notification: " + TimeUnit.NANOSECONDS.toMillis(timeSpentTotal) + " ms.");
        // Closes the shared DB and log after the task, so main is meant to run once per process.
        DB.close();
        Log.close();
    }
    
    //public access to create Email chain by WorkflowAutoStarter
    public static void publicEmailHandler(ArrayList<WorkflowRun> workflowRuns, String system, String client) {
        Log.log("ac.notification.NotificationTaskHandler.publicEmailHandler() called by WorkflowAutoStarter.java to send automatic notifications: ");
        createEmailChain(workflowRuns, system, client);
    }
    
    //Method used by task service and to generate Email data.
    //It processes a JSON-Array, instantiates the WorkflowRun objects based on the JSON data,
    //and sends them to createEmailChain() which processes the Email.
    private static boolean processAndSend(JSONArray jsonWorkflows, String system, String client) {
        //Collects the workflow runs referenced in the JSON data.
        ArrayList<WorkflowRun> workflowRunsArray = new ArrayList<WorkflowRun>();

        for (int i = 0; i < jsonWorkflows.length(); i++) {

            JSONObject jsonObject = jsonWorkflows.getJSONObject(i);
            
            int workflow_id = jsonObject.getInt("workflow_id");
            int run_id = jsonObject.getInt("id");
                       
            Workflow workflow = Workflow.getById(workflow_id);
            // getRunbyId is called on the Workflow's result without a null check, so an unknown
            // workflow_id stops the whole batch.
            WorkflowRun workflowRun = workflow.getRunbyId(run_id);
            workflowRunsArray.add(workflowRun);
        }
        return createEmailChain(workflowRunsArray, system, client);
    }
    
    //Generates the Email content per recipient for each workflow run.
    //The generated Email content is send to sendEmails() which distributes the Email to the respective people involved in the process. 
    private static boolean createEmailChain(ArrayList<WorkflowRun> workflowRuns, String system, String client) {
        // Each map is keyed by recipient address, so one NotificationEmail collects a segment for
        // every run that reaches that address. Its status, sender and language come from the first
        // run that created it.
        HashMap<String, NotificationEmail> approverEmails = new HashMap<String, NotificationEmail>();
        HashMap<String, NotificationEmail> adminEmails = new HashMap<String, NotificationEmail>();
        HashMap<String, NotificationEmail> userEmails = new HashMap<String, NotificationEmail>();
        HashMap<String, String[]> substituteEmails = new HashMap<String, String[]>();
        
        for (WorkflowRun workflowRun : workflowRuns) {
            Workflow workflow = workflowRun.getWorkflow();
            // Settings and design are reloaded from the database for every run, even when several
            // runs share a system and client.
            NotificationSettings settings = NotificationSettings.loadNotificationSettings(workflowRun.getAdmin().system, workflowRun.getAdmin().client);
            Translator translator = Translator.getInstance(settings.getWfLanguage());
            EmailDesignSettings design = EmailDesignSettings.getDesignSettings(workflowRun.getAdmin().system, workflowRun.getAdmin().client);

            Log.log("ac.notification.NotificationTaskHandler status for workflow: " + workflowRun.getStatus());
            
            String from = settings.getSenderEmail();
            //if admin has been selected in E-Mail settings for workflow status (pending / rejected / approved) admin will receive notifications
            if (settings.adminRequested(workflowRun.getStatus())) {
                String adminEmail = workflowRun.getAdmin().getEmail();
                //if the admin has an email address, a notification Email to admin will be initiated. Only one Email per user is generated, even if several workflows prompted notifications.
                if (!Utils.isEmpty(adminEmail)) {
                    Log.log("ac.notification NotificationTaskHandler admin has email address, creating content");
                    // An address seen before reuses the existing email and just adds this run's
                    // segment to it.
                    if (adminEmails.get(adminEmail) == null) {
                        NotificationEmail newEmail = NotificationEmail.create(workflowRun.getStatus(), design, from, translator);
                        adminEmails.put(adminEmail, newEmail);
                    }
                    adminEmails.get(adminEmail).addWorkflowId(workflowRun.getId());
                    adminEmails.get(adminEmail).createWorkflowSegment(translator, workflowRun, design, false);
                }
            }
            //if user has been selected in E-Mail settings for workflow status (pending / rejected / approved) the user will receive notifications
            if (settings.userRequested(workflowRun.getStatus())) {
                String userEmail = workflow.user.getEmail();
                //if the user has an email address, a notification Email to the user will be initiated. Only one Email per user is generated, even if several workflows prompted notifications.
                if (!Utils.isEmpty(userEmail)) {
                    Log.log("ac.notification NotificationTaskHandler user has email address, creating content");
                    if (userEmails.get(userEmail) == null) {
                        NotificationEmail newEmail = NotificationEmail.create(workflowRun.getStatus(), design, from, translator);
                        userEmails.put(userEmail, newEmail);
                    }
                    userEmails.get(userEmail).addWorkflowId(workflowRun.getId());
                    userEmails.get(userEmail).createWorkflowSegment(translator, workflowRun, design, false);
                }
            }
            //if approver has been selected in E-Mail settings for workflow status (pending / rejected / approved) approvers will receive notifications
            if (settings.approverRequested(workflowRun.getStatus())) {
                for (String approverEmail : workflow.getApproverEmails()) {
                    //If the approver has an email address, a notification Email to the approver will be initiated. Only one Email per user is generated, even if several workflows prompted notifications.
                    if (!Utils.isEmpty(approverEmail)) {
                        Log.log("ac.notification NotificationTaskHandler approver has email address, creating content");
                        if (approverEmails.get(approverEmail) == null) {
                            NotificationEmail newEmail = NotificationEmail.create(workflowRun.getStatus(), design, from, translator);
                            approverEmails.put(approverEmail, newEmail);
                            // Substitutes come from the first workflow that names this approver.
                            // Substitutes on that approver's later workflows are not added to the
                            // CC.
                            substituteEmails.put(approverEmail, workflow.getSubstituteEmails());

                        }
                        approverEmails.get(approverEmail).addWorkflowId(workflowRun.getId());
                        // The true argument marks an approver segment, while user and admin
                        // segments pass false.
                        approverEmails.get(approverEmail).createWorkflowSegment(translator, workflowRun, design, true);
                    }
                }
            }
        }
        
        //Send approver emails. Substitute addresses are put in the "CC" field of the email
        Log.log("ac.notification NotificationTaskHandler email content finished generating, sending now.");
        // Approvers are the only group that gets CC addresses, taken from the substitute map.
        boolean approverStatus = sendEmails(approverEmails, substituteEmails, true);
        //Send user emails. Only valid email addresses will be sent mails.
        boolean userStatus = sendEmails(userEmails, null, false);
        //Send admin mails
        boolean adminStatus = sendEmails(adminEmails, null, false);
        //returns false only if none of the recipient groups had anything to send
        if(!adminStatus && !userStatus && !approverStatus){
            return false;
        }
        else {
            return true;
        }
    }
    
    //Distributes the Emails to the respective people involved in the Workflow process. 
    public static boolean sendEmails(HashMap<String, NotificationEmail> emails, HashMap<String, String[]> substituteEmails, Boolean forApprover) {
        //if there are no emails, nothing is sent
        if(!emails.isEmpty() && !emails.keySet().isEmpty()) {
        
        for (Map.Entry<String, NotificationEmail> mapElement : emails.entrySet()){
            String cc = "";
            NotificationEmail email = emails.get(mapElement.getKey());
            // The body is built before the address is validated, so this also runs for invalid
            // addresses that are then skipped.
            String finalEmail = email.mailFinalize(forApprover);

            if (Email.isValidEmail(mapElement.getKey())) {
                if(substituteEmails != null)
                {
                    if(substituteEmails.containsKey(mapElement.getKey())) {
                        String[] ccArray = substituteEmails.get(mapElement.getKey());
                        if (ccArray != null && !Utils.isEmpty(ccArray)) {
                            // CC keeps only the substitute addresses that pass validation. The
                            // same address can show up in both To and CC.
                            ccArray = Email.isValidEmails(ccArray);
                            cc = arrayToString(ccArray);
                        }
                    }
                }
                Log.log("ac.notification NotificationTaskHandler sending email to " + mapElement.getKey());
                // The fourth argument is passed as empty, and sender is the settings value, which
                // may be blank or null.
                Email newEmail = new Email(email.getSender(), mapElement.getKey(), cc, "", email.getSubjectText(), finalEmail);
                newEmail.send();
            }
            else
            {
                Log.log("ac.notification NotificationTaskHandler " + mapElement.getKey() + " was not valid, will send nothing");
            }
            }
        }
        else {
            Log.log("ac.notification NotificationTaskHandler nothing to send, email data structure empty");
            return false;
        }
        return true;
    }
    
    //Used to display the cc addresses in the Email CC field.
    public static String arrayToString(String[] array) {
        if (array == null || array.length == 0) {
            return "";
        }
        // Joins addresses with ", ", so {"a@x","b@y"} becomes "a@x, b@y".
        return String.join(", ", array);
    }
}
