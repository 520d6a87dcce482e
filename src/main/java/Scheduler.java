/*
 * Passes the command-line arguments to the shared argument handler and does nothing else.
 */
import cn.Arguments;

public class Scheduler {
    public static void main(String[] args){
        Arguments.handle(args);       
    }
}
