package ac.report;

import cn.Arguments;
import cn.DB;
import cn.Log;
import cn.TaskParameters;
import cn.Utils;

/**
 * Reads its arguments and logs start and end; no report content is written between the two log
 * lines.
 */
class WorkflowHistory
{
  public static void main(String[] args)
  {
    // ARG version: system=[SID] client=xxx filename=xxx filter=xxx
    Arguments myArgs = Arguments.handle(args);

    String system = myArgs.get("system");
    String client = myArgs.get("client");
    String filename = myArgs.get("filename");
    String rawfilter = myArgs.get("filter");

    // The filter argument arrives URL-encoded and is decoded before being parsed into parameters.
    TaskParameters filters = new TaskParameters(Utils.decodeUrlValue(rawfilter));
    
    Log.log("Starting workflow history report for " + system + " / " + client + " " + filename + " with the params " + filters.toString());

    Log.log("Ending workflow history report for " + system + " / " + client + " " + filename);
    DB.close();
    Log.close();
  }
  
}
