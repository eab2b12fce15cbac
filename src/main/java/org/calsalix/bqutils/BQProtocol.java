/*
 * Holds the shared strings of the client-server exchange: error message texts, section markers,
 * the field delimiter, and the keys and action names that name a request and its outcome. The
 * class has no behavior beyond declaring these values.
 */
package org.calsalix.bqutils;

/**
 * This class holds all necessary protocol terms used in communication between BQ Client and Server
 */
public final class BQProtocol {
    //default overall description of error
    public static String ERROR_MESSAGE_HEADER = "Server Error: ";
    /**
     * These message strings are not final, so they are read at run time and can be reassigned. The
     * final constants below are compile-time constants copied into the classes that use them, so
     * changing one means rebuilding those classes.
     */
    public static String INVALID_QUERY_OBJECT = "Server did not receive a valid Query object.";
    public static String QUERY_RETURNED_NULL = "No items returned.";
    public static String QUERYPROTOCOL_ERROR = "Invalid Query Protocol.\n"
            +"Server does not understand what action is requested for this Query.";
    
    public static final String BEGIN_QUERYLINE_DATA = "beginquerylinedata";
    public static final String BEGIN_QUERYLINE_RESULTS = "beginquerylineresults";
    /**
     * Unlike the other markers, this one is upper case and contains a space, and it must be
     * matched exactly as written.
     */
    public static final String BEGIN_RESULT_TEXT = "BEGIN RESULTS";
    public static final String QUERY_ERROR = "queryerror";
    /**
     * A single tab, so a field split on it cannot itself contain a tab.
     */
    public static final String DELIMITER = "\t";
    public static final String FILE_METHOD = "filemethod";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String CREATE_NEW_ACCOUNT = "createnewaccount";
    public static final String UPDATE_FILE_LIST = "updatefilelist";
    public static final String OPEN_FILE = "openfile";
    public static final String CREATE_DIRECTORY = "createdirectory";
    public static final String SAVE_FILE = "savefile";
    public static final String DELETE_FILE = "deletefile";
    public static final String MOVE_FILE = "movefile";
    public static final String COPY_FILE = "copyfile";
    public static final String RENAME_FILE = "renamefile";
    public static final String SEND_FEEDBACK = "sendfeedback";
    public static final String STOP_EMAIL = "stopemail";
    public static final String FILE_PATH = "pathname";
    public static final String NEW_FILE = "newfile";
    public static final String USER = "org.calsalix.query.bquser";
    /**
     * Outcomes are plain lower-case words that both sides compare as strings, not booleans.
     */
    public static final String SUCCESS = "operationsucceeded";
    public static final String FAILURE = "operationfailed";
    public static final String QUERY_METHOD = "querymethod";
    public static final String GET_QUERY_DATA = "getquerydata";
    public static final String GET_QUERY_RESULTS = "getqueryresults";
    
}
