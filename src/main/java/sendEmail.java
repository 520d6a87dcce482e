/*
 * Sends the mails waiting in the queue_email table and removes each one that was sent. Only rows
 * from the last two weeks are read, newest first, and each becomes an Email from its from, to, cc,
 * bcc, subject and message columns. A row is deleted by its id only when send returns true, so
 * failed mails stay queued and are tried again on later runs while they are still within the two
 * weeks.
 */
import cn.Arguments;
import cn.DB;
import cn.Email;
import cn.Log;

import java.sql.ResultSet;

public class sendEmail {
    public static void main(String[] args){
        Arguments.handle(args);        
        Log.log("Ready to send emails in queue.");
        // Older rows are skipped here but never deleted by this code.
        ResultSet rs = DB.getData(
            "SELECT * " +   
            "FROM queue_email " +
            "WHERE `timestamp` >= DATE_SUB(NOW(), INTERVAL 2 WEEK) " +
            "ORDER BY `timestamp` DESC;"
        );
       // all counts every row tried; sentCount counts only those sent and deleted.
       int all = 0;
        int sentCount = 0;
        try {
            while(rs.next()){                
                all++;
                String from = rs.getString("from");
                String to = rs.getString("to");
                String cc = rs.getString("cc");
                String bcc = rs.getString("bcc");
                String subject = rs.getString("subject");
                String message = rs.getString("message");
                String timestamp = rs.getString("timestamp");
                Log.log(
                    "Creating email to: '" + to + "', from:'" + from + "'\n" +
                    "cc:'" + cc + "' bcc:'" + bcc + "'\n" +
                    "subject:'"+subject+"'\n" +
                    "message:'" + message + "'\n" +
                    "time:'" + timestamp
                );
                Email email = new Email(from, to, cc, bcc, subject, message);
                // Deleting right after each send means a failure later in the loop cannot make
                // mails already sent go out again.
                if(email.send()){
                    int id = rs.getInt("id");                    
                    DB.update("DELETE FROM queue_email WHERE id = " + id + ";");
                    sentCount++;
                }else{
                    Log.log(
                        "Failed to send email\n" +
                        "from: '" + from + "'\n" +
                        "to:   '" + to + "'\n" +
                        "cc:   '" + cc + "'\n" +
                        "bcc:  '" + bcc + "'\n" +
                        "subj: '" + subject + "'\n" +
                        "mess: '" + message + "'\n" +
                        "time: " + timestamp
                    );
                }
            }
        } catch (Exception e) {
            // An exception ends the loop; rows not yet reached stay in the queue for the next run.
            Log.log("Looping DB results failed!");
            Log.logException(e);
        }
        // Logs the counts only when at least one mail was sent, e.g. 3 of 5.
        if(sentCount > 0) Log.log(sentCount + " of " + all + " emails in queue were sent successfullly.");
        Log.log("Done sending emails in queue.");
        DB.close();
        Log.close();
    }
}
