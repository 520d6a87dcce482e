/*
 * Holds the mail notification settings for one system/client pair, read from
 * config_issue_notification. A missing row yields an inactive config with null sender and
 * receivers, so callers only need to check active; null comes back only when reading the row
 * throws.
 */
package apm.notification;

import cn.Config;
import cn.DB;
import cn.Log;
import cn.Translator;

import java.sql.ResultSet;

class NotificationConfig {

    final String system, client, from;
    final String[] toList;
    final boolean active;
    final Translator translator;

    NotificationConfig(String system, String client, String from, String[] toList, boolean active) {

        this.system = system;
        this.client = client;
        this.from = from;
        this.toList = toList;
        this.active = active;

        // Every config uses the fallback language, whatever its system or client.
        this.translator = Translator.getInstance(Config.getFallbackLanguageISO());
    }

    static NotificationConfig getBySystemClient(String system, String client) {

        NotificationConfig cfg = null;

        ResultSet rs = DB.getData("SELECT * FROM config_issue_notification WHERE `system` = '" + system + "' AND `client` = '" + client + "';");

        try {

            if (rs.next()) {
                cfg = new NotificationConfig(system, client, rs.getString("from"), rs.getString("toList").split(","), rs.getBoolean("active"));
            } else {
                cfg = new NotificationConfig(system, client, null, null, false);
            }

            rs.close();

        } catch (Exception e) {
            Log.log("IssueNotificationConfig getBySystemClient FAILED!");
            Log.logException(e);
        }

        return cfg;
    }
}
