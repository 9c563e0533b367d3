/*
 * Static logging that prints each message to standard output with the current thread id in front,
 * and also appends it to a file once initialize has set a directory. Every message gets a suffix
 * with the time of day and the class and line of the first caller outside Logger. File names
 * combine level, host, user, process id, week of year and the class that called initialize, so
 * these values split messages across separate files. initialize also installs a default uncaught
 * exception handler and removes old .log files. Before initialize, log_path is null and messages
 * only reach the console.
 */
package logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.jar.Manifest;

public abstract class Logger {   
    /**
     * Gets the same text printStackTrace would print, including causes, as a string.
     */
    private static String stack_to_string(Throwable e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }
    
    /**
     * Returns at the first manifest that can be read, even if it lacks Implementation-Version, in
     * which case the result is null. The fallback text is returned only when no manifest opens.
     */
    private static String version_from_manifest(Class<?> clazz){
        try {
            Enumeration<URL> resources = clazz.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                try {
                    Manifest manifest = new Manifest(resources.nextElement().openStream());
                    return manifest.getMainAttributes().getValue("Implementation-Version");
                } catch (IOException e) {
                    // Silently ignore wrong manifests on classpath?
                }
            }
        } catch (IOException e1) {
        }
        return "no version specified";
    }
    
    
    /**
     * Null until init_dir succeeds; add_log then skips the file write.
     */
    private static String log_path;
    private static String user;
    private static String station;
    /**
     * Last part of every file name; stays "unknown" until initialize runs.
     */
    private static String initializer = "unknown";
    
    private static void init_dir(String log_path) throws IOException {
        Files.createDirectories(Paths.get(log_path));
        // The trailing separator lets add_log append the file name directly; if createDirectories
        // throws, this assignment is skipped.
        Logger.log_path = log_path.endsWith(File.separator) ? log_path : log_path + File.separator;
    }
    
    public static void initialize(String log_path) {  
        try {
            // A failure is only printed, so log_path keeps its previous value, which is null on a
            // first call, and logging stays console-only.
            init_dir(log_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            station = InetAddress.getLocalHost().getHostName();  
        } catch (UnknownHostException e) {
            station = "unknown";
            e.printStackTrace();
        }
        user = System.getProperty("user.name");
        
        // The first non-Logger class on the stack, i.e. whoever called initialize or the
        // two-argument overload.
        initializer = get_first_caller();
         
        Thread.UncaughtExceptionHandler uncaught_handler = (t, e) -> add_log(e, Log_level.Uncaught);
        Thread.setDefaultUncaughtExceptionHandler(uncaught_handler);
        
        // Uses the raw argument, which need not end with a separator.
        delete_old_logs(log_path);
    }
    
    public static void initialize(String log_path, Class<?> clazz){
        initialize(log_path);
        add_log(String.format("initialized version: %s, User: %s", version_from_manifest(clazz), System.getProperty("user.name")));
    }
     
    /**
     * Threshold in whole days, read on each delete_old_logs call.
     */
    public static int DELETE_LOGS_OLDER_THAN_DAYS = 30;
    
    public static void delete_old_logs(String log_path){
        File[] files = (new File(log_path)).listFiles();
        if(files == null){
            return;
        }
        for(int i = 0; i < files.length; i++){
            File file = files[i];
            String file_name = file.getName();
            if(!file_name.endsWith(".log")){
                continue;
            }
            
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                // until with DAYS truncates: a file created 29 days 23 hours ago gives 29, so it
                // is kept at the default 30.
                long days_since_creation = attributes.creationTime().toInstant().until(Instant.now(), ChronoUnit.DAYS);
                if(days_since_creation >= DELETE_LOGS_OLDER_THAN_DAYS) {
                    file.delete();
                }
            } catch (IOException e) {
                // A failure on one file is logged as Error and the loop moves on to the next file.
                add_log(e);
            }
        }
    }
    
    /**
     * Log the name of the calling class in a trace message.
     */
    public static void log_calling_method(){
        add_log(get_first_caller());
    }
    
    /**
     * Walks from the innermost frame, skipping every frame whose class is exactly Logger; returns
     * null only if all frames are Logger's.
     */
    private static StackTraceElement get_first_caller_stack_trace(){
        String logger_class_name = Logger.class.getName();
        StackTraceElement[] stes = new Exception().getStackTrace();
        for(int i = 0; i < stes.length; i++) {
            StackTraceElement ste = stes[i];
            String stack_trace_class_name = ste.getClassName();
            if(!stack_trace_class_name.equals(logger_class_name)){
                return ste;
            }
        }
        
        return null;
    }
    
    private static String get_first_caller(){
        StackTraceElement ste = get_first_caller_stack_trace();
        return ste == null ? "CallerNotFound" : ste.getClassName();
    }
    
    

    private static String get_logfile_name(Log_level ll) {
        // Example: level Trace, week 7, initializer app.Main gives
        // "Trace;HOST@USER-4242-7_app.Main.log"; week of year follows the default Calendar, so a
        // new file starts each week.
        return String.format("%s;%s@%s-%s-%s_%s.log", 
                ll.toString(),
                station, 
                user, 
                getPID(), 
                Calendar.getInstance().get(Calendar.WEEK_OF_YEAR),
                initializer);
    }

    private static long getPID() {
        String process_name = 
              ManagementFactory.getRuntimeMXBean().getName();
        // Takes the text before the first @ of the runtime name as the process id; a non-numeric
        // prefix makes parseLong throw.
        return Long.parseLong(process_name.split("@")[0]);
    }

    public static void add_log(String log_text, Throwable e, Log_level ll){
        add_log(log_text + System.lineSeparator() + stack_to_string(e), ll);
    }
    
    public static void add_log(String log_text, Throwable e){
        add_log(log_text + System.lineSeparator() + stack_to_string(e), Log_level.Error);
    }
    
    public static void add_log(Throwable e, Log_level ll){
        add_log(stack_to_string(e), ll);
    }
    
    public static void add_log(Throwable e){
        add_log(stack_to_string(e), Log_level.Error);
    }
    
    public static void add_log(String log_text, Log_level ll){
        // Every overload ends here; the file name is rebuilt per message, so the level and current
        // week choose the file.
        write_log(log_text + get_addendum(), log_path == null ? null : log_path + get_logfile_name(ll));
    }
    
    private static String get_addendum(){
        StackTraceElement caller = get_first_caller_stack_trace();
        return String.format(" (" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + ", %s line %s)", 
                caller != null ? caller.getClassName() : "None", caller != null ? caller.getLineNumber() : "Unknown");
    }
    
    public static void add_log(String log_text){
        add_log(log_text, Log_level.Trace);
    }
    
    /**
     * Serializes file appends within this JVM only; console printing happens outside it.
     */
    private static final Object lock = new Object();
    
    private static void write_log(String log, String file_path) {     
        String message = Thread.currentThread().getId() + ": " + log;
        System.out.println(message);
        
        if(file_path == null) return;
        synchronized(lock){
            File file = new File(file_path);
            try {
                // Opens the file in append mode for each message; the newline is written before
                // the message, so each entry starts on its own line.
                BufferedWriter output = new BufferedWriter(new FileWriter(file, true));
    
                output.newLine();
                output.write(message);
                output.close();
    
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }
    
}
